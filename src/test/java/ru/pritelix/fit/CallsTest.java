package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServers;

/** P13: a trainer's call pushed to the phone, answered or declined from its notification. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static void push(String type, String trainer) {
        CallPushService service = Robolectric.buildService(CallPushService.class).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("calls@fcm.googleapis.com").addData("type", type);
        if (trainer != null) message.addData("trainer", trainer);
        service.onMessageReceived(message.build());
    }

    @Test public void trainerLinkJoinsSyncsAndLeaves() throws Exception {
        StandInServers.start();
        Phone phone = Phone.start();
        String[][] calls = {{"join", "{\"code\":\"TRAINER1\"}"}, {"sync", "{\"sessions\":[]}"}, {"leave", "{}"},
            {"sync", "{}"}};
        for (int i = 0; i < calls.length; i++) {
            phone.call("trainerApi", calls[i][0], calls[i][1], "call-" + i);
            JSONArray result = phone.awaitKors("Kors.trainerResult", i + 1);
            assertEquals("call-" + i, result.getString(0));
            JSONObject answer = new JSONObject(result.getString(1));
            assertEquals(i < 3, answer.getBoolean("ok"));
            assertEquals(i == 3, answer.optBoolean("unlinked"));
        }
    }

    @Test public void callIsShownAnsweredAndDeclined() throws Exception {
        MainActivity.foreground = false; // no activity of an earlier test is in front
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        push("call", "Иван");
        Notification call = shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID);
        assertEquals("Иван", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Отклонить", call.actions[0].title.toString());
        assertEquals("Ответить", call.actions[1].title.toString());
        assertTrue(call.fullScreenIntent != null && (call.flags & Notification.FLAG_INSISTENT) != 0);

        call.actions[1].actionIntent.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        Phone phone = Phone.start(answer);
        assertNull(shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        JSONArray incoming = phone.page.calls("Kors.incomingCall").get(0);
        assertEquals("Иван", incoming.getString(0));
        assertTrue(incoming.getBoolean(1));

        phone.controller.pause();
        push("call", null);
        Notification second = shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID);
        assertEquals("Тренер", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        second.actions[0].actionIntent.send();
        Phone.idle();
        assertNull(shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID));

        push("call", "Иван");
        push("call_end", null);
        assertNull(shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID));
        phone.controller.resume();
        push("call", "Иван");
        assertNull(shadowOf(manager).getNotification(CallPushService.NOTIFICATION_ID));
    }
}
