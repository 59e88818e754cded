/*
 * Turns a fired reminder alarm into a notification. onReceive reads the intent's id, loads the
 * app's JSON state from internal storage, and asks message for the text. message returns null when
 * the reminder's toggle is off or today's entry already exists. Training and recovery texts come
 * from TrainingReminderPlanner, which is fed by trainingSamples built from completed sessions and
 * logged workouts. Once an id is present, every path through onReceive ends with
 * Reminders.restore, so the one-shot alarms are armed again.
 */
package ru.pritelix.fit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Passes endedAt 0, so a "recovery" id always gets null from this overload.
     */
    static String message(String id, JSONObject state) {
        return message(id, state, 0L, System.currentTimeMillis());
    }

    /**
     * Returns the notification text for the given id, or null to post nothing. The value of now
     * fixes "today" as an ISO local date (yyyy-MM-dd) in the system zone. That string is compared
     * with the entries' "date" fields.
     */
    static String message(String id, JSONObject state, long endedAt, long now) {
        if (state == null) return null;
        JSONObject reminders = state.optJSONObject("reminders");
        JSONObject enabled = reminders == null ? null : reminders.optJSONObject("enabled");
        // Recovery reminders follow the training toggle.
        String flag = "recovery".equals(id) ? "training" : id;
        // A missing reminders object, enabled object or key counts as switched off.
        if (enabled == null || !enabled.optBoolean(flag, false)) return null;
        // reminders is non-null here, because enabled can only be non-null when reminders is.
        boolean cheeky = "spicy".equals(reminders.optString("tone"));
        ZoneId zone = ZoneId.systemDefault();
        String today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toString();
        switch (id) {
            case "recovery": {
                JSONArray sessions = state.optJSONArray("completedSessions");
                // A recovery alarm carries the endedAt of the session it was scheduled for.
                if (sessions == null || sessions.length() == 0 || endedAt <= 0) return null;
                JSONObject last = sessions.optJSONObject(sessions.length() - 1);
                // The alarm speaks only if that session is still the last completed one, so a
                // stale alarm from an earlier session stays silent.
                if (last == null || last.optLong("endedAt") != endedAt) return null;
                JSONObject live = state.optJSONObject("session");
                // No recovery reminder while a workout is running.
                if (live != null && live.optBoolean("active", false)) return null;
                return TrainingReminderPlanner.recoveryMessage(trainingSamples(state),
                    reminders.optLong("trainingLearningStartedAt", 0), now, zone, cheeky,
                    new TrainingReminderPlanner.Recovery(endedAt, last.optInt("durationMinutes"),
                        last.optInt("sets")));
            }
            case "training": {
                JSONArray workouts = state.optJSONArray("workouts");
                JSONObject active = state.optJSONObject("session");
                JSONArray completed = state.optJSONArray("completedSessions");
                if (completed != null && completed.length() > 0) {
                    // Example: the last session ended at 20:00 and now is 10:00 the next day. The
                    // cutoff now - 18h is 16:00 the previous day, 20:00 is later than that, so the
                    // result is null.
                    JSONObject last = completed.optJSONObject(completed.length() - 1);
                    // No reminder within 18 hours after the last finished session.
                    if (last != null && last.optLong("endedAt") > now - 18L * 60 * 60 * 1000)
                        return null;
                }
                // Training today does not suppress the reminder here. It is handed to the planner
                // as a flag, and the planner decides the text.
                boolean trainedToday = hasDate(workouts, today) ||
                    hasSessionOn(completed, today, zone) ||
                    (active != null && active.optBoolean("active", false));
                return TrainingReminderPlanner.message(trainingSamples(state),
                    reminders.optLong("trainingLearningStartedAt", 0), now, zone, cheeky,
                    trainedToday);
            }
            case "food": {
                JSONArray meals = state.optJSONArray("meals");
                // Any meal whose date equals today suppresses the reminder. Water and weight
                // follow the same rule.
                if (hasDate(meals, today)) return null;
                return cheeky ? "Еда в дневник сама не прыгнет. Сфоткай тарелку."
                    : "Сегодня пока нет записей питания. Добавь приём пищи.";
            }
            case "water": {
                JSONArray water = state.optJSONArray("waterLogs");
                if (hasDate(water, today)) return null;
                return cheeky ? "Верблюдом стал? Если пил воду — запиши объём."
                    : "Сегодня вода ещё не записана. Добавь выпитый объём.";
            }
            case "weight": {
                JSONArray weights = state.optJSONArray("weights");
                if (hasDate(weights, today)) return null;
                return cheeky ? "Весы не кусаются. Запиши утренний вес — без драм."
                    : "Запиши утренний вес, если сегодня взвешивался.";
            }
            // Once enabled, the evening reminder always returns text, whatever the state holds.
            case "evening": {
                return cheeky ? "День почти всё. Еда, вода, тренировка — что забыл записать?"
                    : "Проверь дневник и итоги дня.";
            }
            // Unknown ids produce no notification.
            default:
                return null;
        }
    }

    /**
     * Merges completed sessions and logged workouts into one unsorted list, sessions first.
     * Sessions use startedAt as their time and workouts use loggedAt. Entries without a positive
     * time are skipped. A missing "part" becomes the empty string via optString.
     */
    private static List<TrainingReminderPlanner.Session> trainingSamples(JSONObject state) {
        List<TrainingReminderPlanner.Session> out =
            new ArrayList<>();
        JSONArray sessions = state.optJSONArray("completedSessions");
        if (sessions != null) for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.optJSONObject(i);
            if (item != null && item.optLong("startedAt") > 0)
                out.add(new TrainingReminderPlanner.Session(item.optLong("startedAt"),
                    item.optString("part")));
        }
        JSONArray workouts = state.optJSONArray("workouts");
        if (workouts != null) for (int i = 0; i < workouts.length(); i++) {
            JSONObject item = workouts.optJSONObject(i);
            if (item != null && item.optLong("loggedAt") > 0)
                out.add(new TrainingReminderPlanner.Session(item.optLong("loggedAt"),
                    item.optString("part")));
        }
        return out;
    }

    /**
     * Matches on the local date of startedAt, not endedAt. A session that crosses midnight
     * therefore counts for the day it began. The scan runs from the end, where the newest entries
     * are.
     */
    private static boolean hasSessionOn(JSONArray sessions, String date, ZoneId zone) {
        if (sessions == null) return false;
        for (int i = sessions.length() - 1; i >= 0; i--) {
            JSONObject item = sessions.optJSONObject(i);
            if (item != null && item.optLong("startedAt") > 0 && date.equals(Instant
                .ofEpochMilli(item.optLong("startedAt")).atZone(zone).toLocalDate().toString())) return true;
        }
        return false;
    }

    /**
     * Compares the "date" strings literally, so they must use the same ISO local-date format that
     * message builds.
     */
    private static boolean hasDate(JSONArray array, String date) {
        if (array == null) return false;
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && date.equals(item.optString("date"))) return true;
        }
        return false;
    }

    /**
     * A missing file, an unreadable file or invalid JSON all yield null, which message treats as
     * "no reminder".
     */
    private static JSONObject state(Context context) {
        try {
            File file = new File(context.getFilesDir(), "korsfit-state.json");
            if (!file.exists()) return null;
            byte[] data = new AtomicFile(file).readFully();
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        if (id == null) return;
        // Clears the stored recovery schedule first, even when locked, so the restore at the end
        // does not rearm the alarm that just fired.
        if ("recovery".equals(id)) Reminders.completeRecovery(context);
        // While locked, no notification is posted, but the alarms are still rescheduled.
        if (LicenseManager.locked(context)) {
            Reminders.restore(context); return;
        }
        // Daily alarms carry no endedAt extra, so they pass 0.
        String text = message(id, state(context), intent.getLongExtra("endedAt", 0L),
            System.currentTimeMillis());
        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (text != null && manager != null) {
            // Creating a channel with an existing id does not duplicate it, so this is repeated on
            // every delivery.
            manager.createNotificationChannel(new NotificationChannel(
                "kors", "KORS FIT Напоминания", NotificationManager.IMPORTANCE_DEFAULT));
            // From API 33 the POST_NOTIFICATIONS runtime permission is needed. Without it the text
            // is dropped silently.
            if (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
                PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder b =
                    new Notification.Builder(context, "kors")
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("recovery".equals(id)
                        ? "KORS FIT · восстановление" : "KORS FIT")
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).setContentIntent(open);
                QuickReplyReceiver.addActions(context, b, id);
                // Uses id.hashCode as the notification id, so a new reminder of the same kind
                // replaces the previous one.
                manager.notify(id.hashCode(), b.build());
            }
        }
        // Alarms are one-shot, and restore schedules the next day's daily reminders.
        Reminders.restore(context);
    }
}
