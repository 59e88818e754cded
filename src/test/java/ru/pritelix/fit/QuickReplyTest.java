/*
 * Covers replies from a reminder notification to the page. ReminderReceiver posts the
 * notification, and its actions send PendingIntents that QuickReplyReceiver stores as queued
 * entries. The page is told through Kors.applyQuick, and takeQuickEntries hands the queue over.
 * Notifications are found by the hash code of the reminder id.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quick replies typed or tapped under a reminder reach the page. */
@RunWith(RobolectricTestRunner.class)
public class QuickReplyTest {
    private static String text(NotificationManager manager, String id) {
        return shadowOf(manager).getNotification(id.hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The user types an answer under the notification's action. */
    private static void type(Context context, Notification.Action action, String text) throws Exception {
        // The text goes in as RemoteInput results under QuickReplyReceiver.KEY. It is sent as the
        // fill-in intent of the action's PendingIntent, as the system does.
        Intent typed = new Intent();
        Bundle answer = new Bundle();
        answer.putCharSequence(QuickReplyReceiver.KEY, text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, answer);
        action.actionIntent.send(context, 0, typed);
        Phone.idle();
    }

    @Test public void repliesAreQueuedConfirmedAndApplied() throws Exception {
        Phone phone = Phone.start();
        Context context = phone.activity;
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        phone.call("saveState", "{\"reminders\":{\"enabled\":{\"water\":true}}}");
        new ReminderReceiver().onReceive(context, new Intent().putExtra("id", "water"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Action[] actions = shadowOf(manager).getNotification("water".hashCode()).actions;

        // Action 2 takes typed text, and the notification text is replaced by the confirmation.
        type(context, actions[2], "330");
        assertEquals("Записал: 330 мл воды", text(manager, "water"));
        // Tapping action 0 queues 250 ml without typing.
        actions[0].actionIntent.send();
        Phone.idle();

        // Each stored reply calls Kors.applyQuick once.
        assertEquals(2, phone.page.calls("Kors.applyQuick").size());
        JSONArray entries = new JSONArray((String) phone.call("takeQuickEntries"));
        assertEquals(330, entries.getJSONObject(0).getInt("ml"));
        assertEquals(250, entries.getJSONObject(1).getInt("ml"));
        // Taking the entries empties the queue.
        assertEquals("[]", phone.call("takeQuickEntries"));

        type(context, actions[2], "много");
        assertEquals("Не понял ответ. Открой приложение и запиши вручную.", text(manager, "water"));
        // An unreadable answer keeps all three actions for another try.
        assertEquals(3, shadowOf(manager).getNotification("water".hashCode()).actions.length);
    }

    @Test public void storeParsesAndBoundsReplies() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Two glasses count as 500 ml, and "1,5" gives 1500 ml. "5 литров" and a bare 15 are
        // refused, and null means nothing was queued.
        assertEquals("500 мл воды", QuickReplyReceiver.store(c, "water", "2 стакана"));
        assertEquals("1500 мл воды", QuickReplyReceiver.store(c, "water", "1,5"));
        assertNull(QuickReplyReceiver.store(c, "water", "5 литров"));
        assertNull(QuickReplyReceiver.store(c, "water", "15"));
        assertEquals("вес 82,4 кг", QuickReplyReceiver.store(c, "weight", "82,4"));
        assertNull(QuickReplyReceiver.store(c, "weight", "34"));
        assertNull(QuickReplyReceiver.store(c, "weight", "351"));
        // Food refuses a single character and 301 characters. A 41-character entry is confirmed as
        // its first 39 characters and an ellipsis.
        assertNull(QuickReplyReceiver.store(c, "food", "я"));
        assertNull(QuickReplyReceiver.store(c, "food", "щ".repeat(301)));
        assertEquals("«" + "б".repeat(39) + "…»", QuickReplyReceiver.store(c, "food", "б".repeat(41)));
        assertNull(QuickReplyReceiver.store(c, "sleep", "8"));
        // Only accepted replies were queued, so index 2 is the weight, after the two water
        // entries.
        JSONObject weight = new JSONArray(QuickReplyReceiver.take(c)).getJSONObject(2);
        assertEquals(82.4, weight.getDouble("kg"), 0);

        for (int i = 0; i < 200; i++) QuickReplyReceiver.store(c, "water", "300");
        // The queue, emptied by the take above, holds 200 entries. The 201st is refused.
        assertNull(QuickReplyReceiver.store(c, "water", "300"));
        assertEquals(200, new JSONArray(QuickReplyReceiver.take(c)).length());
    }
}
