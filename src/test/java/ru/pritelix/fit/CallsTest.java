package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServers;

/** A trainer's call pushed to the phone, answered or declined from its notification. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static void push(String type, String trainer) {
        CallPushService service = Robolectric.buildService(CallPushService.class).create().get();
        RemoteMessage.Builder message = new RemoteMessage.Builder("calls@fcm.googleapis.com").addData("type", type);
        if (trainer != null) message.addData("trainer", trainer);
        service.onMessageReceived(message.build());
    }

    @Test public void ringAudioTokenAndThePagesCameraRequest() {
        Phone phone = Phone.start();
        Vibrator vibrator = phone.activity.getSystemService(Vibrator.class);
        AudioManager audio = phone.activity.getSystemService(AudioManager.class);
        phone.call("ring", true);
        Phone.idle();
        assertArrayEquals(new long[]{0, 800, 800}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        phone.call("ring", false);
        phone.call("callAudio", true);
        Phone.idle();
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        phone.call("callAudio", false);
        Phone.idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        Robolectric.buildService(CallPushService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", phone.call("pushToken"));
        phone.call("openFullScreenCallSettings");
        Phone.idle();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            shadowOf(phone.activity).getNextStartedActivity().getAction());

        String[] granted = new String[1];
        PermissionRequest camera = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/index.html"); }
            @Override public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }
            @Override public void grant(String[] resources) { granted[0] = String.join(",", resources); }
            @Override public void deny() { granted[0] = "denied"; }
        };
        phone.page.getWebChromeClient().onPermissionRequest(camera);
        Phone.idle();
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            List.of(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.activity.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO}, new int[]{0, -1});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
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
