/*
 * Schedules reminders as one-shot AlarmManager alarms that may fire while the device is idle.
 * Daily reminders are kept in the "alarms" preferences as "hour:minute:text" keyed by id. restore
 * re-reads them and schedules each for its next occurrence. The recovery reminder is separate: it
 * is one alarm carrying endedAt, persisted in "recovery-alarm" and cleared once it fires or is
 * cancelled. Each PendingIntent uses the id's hashCode as its request code, so scheduling the same
 * id replaces the earlier alarm and cancel can find it.
 */
package ru.pritelix.fit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class Reminders {
    /**
     * Persists before scheduling so restore can rebuild the alarm. Text containing colons survives
     * because restore splits into at most three parts.
     */
    static void set(Context context, String id, int hour, int minute, String text) {
        SharedPreferences prefs =
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        prefs.edit().putString(id, hour + ":" + minute + ":" + text).apply();
        schedule(context, id, hour, minute, text);
    }

    /**
     * Example: at 21:30 a reminder for 8:00 goes to tomorrow 08:00, while at 07:00 it goes to
     * today 08:00. A time equal to now is also pushed to the next day.
     */
    static void schedule(Context context, String id, int hour, int minute, String text) {
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis())
            next.add(Calendar.DAY_OF_MONTH, 1);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("id", id); intent.putExtra("label", text);
        // Extras do not make PendingIntents distinct, so FLAG_UPDATE_CURRENT overwrites the extras
        // of an existing alarm for this id.
        PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null)
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                pending);
    }

    static void cancel(Context context, String id) {
        SharedPreferences prefs =
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        prefs.edit().remove(id).apply();
        Intent i = new Intent(context, ReminderReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching ignores
        // extras, so a bare intent with the same component and request code finds it.
        PendingIntent p = PendingIntent.getBroadcast(context, id.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (p != null) { if (alarm != null) alarm.cancel(p); p.cancel(); }
        // Recovery reminders follow the training toggle, so turning training off also drops a
        // pending recovery alarm.
        if ("training".equals(id)) cancelRecovery(context);
    }

    static void scheduleRecovery(Context context, long endedAt) {
        // Due one hour after the session ends. Example: an end at 21:30 gives 22:30, hour 22, so
        // the alarm moves to 10:00 the next day. An end at 07:00 gives 08:00, so it moves to 10:00
        // the same day.
        long due = endedAt + 60L * 60 * 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(due);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Outside 9:00–22:00 move the reminder to 10:00.
        if (hour < 9 || hour >= 22) {
            if (hour >= 22) calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 10);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            due = calendar.getTimeInMillis();
        }
        // Persisted so restore can rearm the alarm after the receiver runs or the alarms are
        // rescheduled.
        context.getSharedPreferences("recovery-alarm", Context.MODE_PRIVATE).edit()
            .putLong("endedAt", endedAt).putLong("dueAt", due).apply();
        scheduleRecoveryAt(context, endedAt, due);
    }

    private static void scheduleRecoveryAt(Context context, long endedAt, long due) {
        Intent i = new Intent(context, ReminderReceiver.class)
            .putExtra("id", "recovery").putExtra("endedAt", endedAt);
        // A single fixed request code means a newer session's recovery alarm replaces any earlier
        // one.
        PendingIntent p = PendingIntent.getBroadcast(context, "recovery".hashCode(),
            i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, p);
    }

    /**
     * Clears only the stored schedule. An armed alarm stays in AlarmManager.
     */
    static void completeRecovery(Context context) {
        context.getSharedPreferences("recovery-alarm", Context.MODE_PRIVATE).edit().clear().apply();
    }

    static void cancelRecovery(Context context) {
        completeRecovery(context);
        Intent i = new Intent(context, ReminderReceiver.class);
        PendingIntent p = PendingIntent.getBroadcast(context, "recovery".hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (p != null) { if (alarm != null) alarm.cancel(p); p.cancel(); }
    }

    /**
     * Stored values that do not split into three parts, or that have non-numeric hour or minute,
     * are skipped silently.
     */
    static void restore(Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
        for (String id : prefs.getAll().keySet()) {
            String[] parts = prefs.getString(id, "").split(":", 3);
            if (parts.length == 3) try {
                schedule(context, id, Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), parts[2]);
            } catch (NumberFormatException ignored) {}
        }
        SharedPreferences recovery = context.getSharedPreferences("recovery-alarm", Context.MODE_PRIVATE);
        long endedAt = recovery.getLong("endedAt", 0);
        long due = recovery.getLong("dueAt", 0);
        // The alarm is rearmed only if due lies in the future and less than 36 hours ahead. A past
        // or far-off due time discards the stored recovery instead.
        if (endedAt > 0 && due > System.currentTimeMillis() && due < System.currentTimeMillis() + 36L * 60 * 60 * 1000)
            scheduleRecoveryAt(context, endedAt, due);
        else if (endedAt > 0) completeRecovery(context);
    }
}
