/*
 * Exercises the phone's side of the watch link. Messages sent from the peer node through the
 * Wearable MessageClient reach the phone's listeners, and the test awaits the page calls they
 * trigger with awaitKors. The page in turn calls syncWatch, syncWatchTheme and finishWatchWorkout.
 * The run covers heart and motion events, starting and stopping WorkoutConnectionService, watch
 * commands answered by the page, theme storage, and workout results arriving as data items.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WearableHost;

/** The phone's side of the watch link, through the Data Layer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    /** What the watch sends to the phone. */
    static void fromWatch(Context context, String path, JSONObject message) {
        // Sends the JSON as UTF-8 bytes from WearableHost.PEER's node id, then waits with
        // Phone.idle.
        Wearable.getMessageClient(context).sendMessage(WearableHost.PEER.getId(), path,
            message.toString().getBytes(StandardCharsets.UTF_8));
        Phone.idle();
    }

    static void answerWatchAction(Phone phone, String value) {
        // page.scripts and page.callbacks are matched by index, so every evaluated script that
        // mentions watchAction gets this value as its answer.
        for (int i = 0; i < phone.page.scripts.size(); i++) {
            if (phone.page.scripts.get(i).contains("watchAction")) phone.page.callbacks.get(i).onReceiveValue(value);
        }
        Phone.idle();
    }

    @Test public void pulseCommandsSessionThemeAndResultsCross() throws Exception {
        Phone phone = Phone.start();
        Context context = phone.activity;
        long now = System.currentTimeMillis();
        fromWatch(context, "/korsfit/hr", new JSONObject().put("bpm", 121).put("ts", now));
        fromWatch(context, "/korsfit/motion", new JSONObject().put("ts", now).put("slow", 1.2).put("fast", 3.4));
        // The first argument of Kors.watchEvent is the sample as a JSON string.
        assertEquals(121, new JSONObject(phone.awaitKors("Kors.watchEvent", 1).getString(0)).getInt("bpm"));
        assertEquals(3.4, new JSONObject(phone.awaitKors("Kors.motionEvent", 1).getString(0)).getDouble("fast"), 0);
        // watchHeartSamples(since) returns [[ts, bpm]] pairs newer than since; here that is the
        // one sample sent at now.
        assertEquals("[[" + now + ",121]]", phone.call("watchHeartSamples", now - 1000));

        long started = now - 60_000;
        // An active strength session that started a minute ago.
        phone.call("syncWatch", new JSONObject().put("active", true).put("startedAt", started).put("phase", "strength")
            .put("stage", "ready").put("resultProtocol", 1).toString());
        Phone.idle();
        // An active sync starts WorkoutConnectionService.
        assertEquals(WorkoutConnectionService.class.getName(),
            shadowOf(phone.activity.getApplication()).getNextStartedService().getComponent().getClassName());
        fromWatch(context, "/korsfit/action", new JSONObject().put("action", "start_set").put("ts", now + 1));
        JSONArray action = phone.awaitKors("watchAction", 1);
        assertEquals("start_set", action.getString(0));
        // The page receives the action name followed by the session's start time.
        assertEquals(started, action.getLong(1));
        answerWatchAction(phone, "true");
        // Once the page answers "true", the command queue is empty.
        assertNull(WatchCommandListener.peek(context));

        phone.call("syncWatchTheme", "{\"base\":\"#FAFAFA\",\"accent\":\"#0A6E8C\",\"light\":true}");
        Phone.idle();
        // The theme JSON is stored exactly as given.
        assertEquals("{\"base\":\"#FAFAFA\",\"accent\":\"#0A6E8C\",\"light\":true}", WatchTheme.saved(context));

        String result = new JSONObject().put("session", started).put("status", "closed").put("end", now)
            .put("from", started).put("to", now).put("total", 212.5).toString();
        // The result is put at WatchWorkoutResults.RESULT plus the session start, with the same
        // fields that WatchRulesTest accepts as closed.
        Wearable.getDataClient(context).putDataItem(PutDataRequest.create(WatchWorkoutResults.RESULT + started)
            .setData(result.getBytes(StandardCharsets.UTF_8)));
        Phone.idle();
        // The page is told to refresh, and watchWorkoutResults then returns the stored result
        // inside an array.
        phone.awaitKors("refreshWatchResults", 1);
        assertEquals("[" + result + "]", phone.call("watchWorkoutResults"));

        phone.call("finishWatchWorkout", started, now);
        phone.call("syncWatch", new JSONObject().put("active", false).put("finishedSession", started)
            .put("finishedAt", now).toString());
        Phone.idle();
        // The inactive sync stores finishedSession in the "phone-session" preferences and stops
        // the service.
        assertEquals(started, context.getSharedPreferences("phone-session", Context.MODE_PRIVATE).getLong("finishedSession", 0));
        Intent stopped = shadowOf(phone.activity.getApplication()).getNextStoppedService();
        assertEquals(WorkoutConnectionService.class.getName(), stopped.getComponent().getClassName());
    }
}
