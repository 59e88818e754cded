/*
 * Runs reminders through the app under Robolectric. Page-bridge calls save the state and schedule
 * alarms, the test fires those alarms through ShadowAlarmManager, and then it checks the posted
 * notifications. It also covers re-arming on boot, a licence lock that posts nothing, and
 * cancelling one reminder. Alarms are told apart by the "id" string extra of their saved intent,
 * and notifications by that id's hashCode.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Reminders set by the page, posted when their alarm fires, re-armed after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Today's ISO date in the system zone, the same form as the date strings kept in the saved
     * state.
     */
    static String today() {
        return LocalDate.now(ZoneId.systemDefault()).toString();
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    /**
     * Fires the first scheduled alarm whose pending intent carries this id, waits with Phone.idle
     * so the receiver's work is done before the caller asserts, and returns. If nothing matches,
     * it throws AssertionError.
     */
    private static void fire(Context context, String id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getStringExtra("id").equals(id)) {
                alarms(context).fireAlarm(alarm);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + id);
    }

    @Test public void firedAlarmsPostTheStatesMessageAndBootRearmsThem() throws Exception {
        Phone phone = Phone.start();
        Context context = phone.activity;
        // Grants POST_NOTIFICATIONS so that posting is not refused for lack of the permission.
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Water and food are both switched on. There is a meal dated today but the water log list
        // is empty, so only water has something to remind about.
        phone.call("saveState", new JSONObject()
            .put("reminders", new JSONObject().put("enabled", new JSONObject().put("water", true).put("food", true)))
            .put("meals", new JSONArray().put(new JSONObject().put("date", today())))
            .put("waterLogs", new JSONArray()).toString());
        // Schedules water at 16:00 and food at 13:00, each with its notification title.
        phone.call("reminder", "water", 16, 0, "KORS FIT · Вода");
        phone.call("reminder", "food", 13, 0, "KORS FIT · Еда");
        // One alarm per reminder id.
        assertEquals(2, alarms(context).getScheduledAlarms().size());

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        fire(context, "water");
        // The notification is looked up under "water".hashCode(), the id it was posted with.
        Notification water = shadowOf(notifications).getNotification("water".hashCode());
        assertEquals("Сегодня вода ещё не записана. Добавь выпитый объём.",
            water.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The water notification carries three action buttons.
        assertEquals(3, water.actions.length);
        fire(context, "food");
        // Food already has a meal today, so its alarm fires without posting anything.
        assertNull(shadowOf(notifications).getNotification("food".hashCode()));
        // Firing does not remove either alarm; both are still scheduled.
        assertEquals(2, alarms(context).getScheduledAlarms().size());

        // A reboot drops every alarm; BootReceiver sets them again.
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        // Cancels each alarm by its pending intent, as a reboot would clear them.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) manager.cancel(alarm.operation);
        assertTrue(alarms(context).getScheduledAlarms().isEmpty());
        // Sends the boot broadcast to this app's package only.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        Phone.idle();
        assertEquals(2, alarms(context).getScheduledAlarms().size());

        // While the licence locks the app, nothing is posted but the alarms stay.
        notifications.cancelAll();
        // Stores minVersionCode 99999 in the "license" preferences. commit() writes synchronously,
        // so the lock is in place before the alarm fires.
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putInt("minVersionCode", 99999).commit();
        fire(context, "water");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Under the lock nothing is posted, yet the alarms remain.
        assertEquals(2, alarms(context).getScheduledAlarms().size());

        // Cancelling water leaves exactly one alarm, and its id extra is "food".
        phone.call("cancelReminder", "water");
        assertEquals(List.of("food"), List.of(shadowOf(alarms(context).getScheduledAlarms().get(0).operation)
            .getSavedIntent().getStringExtra("id")));
    }
}
