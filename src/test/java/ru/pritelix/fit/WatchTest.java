/*
 * Checks the watch side end to end under Robolectric: a phone started through Phone pushes
 * sessions by calling syncWatch, and each test watches what WatchActivity and WatchWorkoutService
 * do in response. phoneAndPermissions must run before each test because the journal, the service
 * flags and the exercise device are static and outlive a test. session and nextService are used as
 * a pair: session pushes a live workout and runs the queued work, then nextService finds the
 * service start that this caused. Button taps are checked by the action strings the phone
 * receives. The workout service is checked by the pulse events, vibration and stored result it
 * produces.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import androidx.health.services.client.ExerciseClient;
import androidx.health.services.client.HealthServices;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The watch's screen, workout and sync, with the phone at the Data Layer's other end. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;
    private long started;

    @Before public void phoneAndPermissions() {
        // A fresh process: no journal, workout or exercise of an earlier test.
        ReflectionHelpers.setStaticField(WorkoutEnergyJournal.class, "instance", null);
        WatchWorkoutService.running = false;
        WatchWorkoutService.starting = false;
        // Ends any exercise still running on the device object, which is static and shared by all
        // tests. The next line clears the flag for another app's exercise.
        HealthServices.getClient(app).getExerciseClient().endExerciseAsync();
        ExerciseClient.otherAppExercise(false);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION);
        phone = Phone.start();
        // Set a minute in the past so the session is already under way. The same value is the
        // session key that pulse events, stop intents and isBoundTo are compared with.
        started = System.currentTimeMillis() - 60_000;
        // Drops activity starts made during setup, so getNextStartedActivity in a test returns the
        // start its own session caused.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Pushes an active session keyed by started, with 1 of 4 sets done and ts set to now. It then
     * idles so the watch has handled the session before the test checks anything.
     */
    private void session(String phase, String stage) throws Exception {
        phone.call("syncWatch", new JSONObject().put("active", true).put("startedAt", started).put("phase", phase)
            .put("stage", stage).put("name", "Жим лёжа").put("sets", 4).put("done", 1).put("resultProtocol", 1)
            .put("ts", System.currentTimeMillis()).toString());
        Phone.idle();
    }

    private static void second() {
        // Advances the main looper's clock by one second, so work posted with a delay of up to a
        // second runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The next start of WatchWorkoutService with this action. */
    private Intent nextService(String action) {
        // Drains recorded service starts in order and skips other services and other actions.
        // Skipped starts are consumed, so a later call cannot find them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(WatchWorkoutService.class.getName())
                && action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("no " + action);
    }

    private static Button button(WatchActivity watch) {
        // Takes the second child of the first view in the content frame. If WatchActivity moves
        // its controls, every test that uses this breaks.
        ViewGroup controls = (ViewGroup) ((ViewGroup) watch.findViewById(android.R.id.content)).getChildAt(0);
        return (Button) controls.getChildAt(1);
    }

    @Test public void screenButtonDrivesThePhoneOrThePulse() throws Exception {
        session("warmup", "ready");
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, shadowOf(app).getNextStartedActivity())
            .setup().get();
        // Opening the screen on a live session records a start of the workout service. Robolectric
        // only records this start and does not run the service.
        nextService(WatchWorkoutService.START);
        assertEquals("Дальше", button(watch).getText().toString());
        button(watch).performClick();
        Phone.idle();
        // The tap reaches the phone as a watchAction call whose first argument is end_warmup.
        assertEquals("end_warmup", phone.awaitKors("watchAction", 1).getString(0));
        WatchLinkTest.answerWatchAction(phone, "true");

        // Two milliseconds pass, so the next sync carries a later ts than the first one.
        Thread.sleep(2);
        session("strength", "set");
        // A second passes before the label is read, so the screen's delayed update for the new set
        // stage can run.
        second();
        assertEquals("Стоп", button(watch).getText().toString());
        button(watch).performClick();
        Phone.idle();
        assertEquals("finish_set", phone.awaitKors("watchAction", 2).getString(0));

        // An inactive sync with no finished session leaves the button as a pulse-only start.
        // Tapping it still records a START of the workout service.
        phone.call("syncWatch", "{\"active\":false,\"ts\":" + System.currentTimeMillis() + "}");
        Phone.idle();
        second();
        assertEquals("Пульс", button(watch).getText().toString());
        button(watch).performClick();
        nextService(WatchWorkoutService.START);
    }

    /** The workout service, started as the screen starts it. */
    private ServiceController<WatchWorkoutService> workout() {
        // Creates and starts the service directly, because Robolectric only records startService
        // calls. isBoundTo(started) confirms the service joined the session pushed just before.
        ServiceController<WatchWorkoutService> service = Robolectric.buildService(WatchWorkoutService.class,
            new Intent(app, WatchWorkoutService.class).setAction(WatchWorkoutService.START)).create().startCommand(0, 1);
        Phone.idle();
        assertTrue(WatchWorkoutService.isBoundTo(started));
        return service;
    }

    @Test public void workoutSendsPulseAndCaloriesAndItsResult() throws Exception {
        session("strength", "ready");
        ServiceController<WatchWorkoutService> service = workout();
        // 131.6 bpm arrives as 132 and 55.54 kcal as 55.5, so the pulse event rounds beats to a
        // whole number and calories to one decimal.
        ExerciseClient.deliverReading(131.6, 55.54);
        Phone.idle();
        JSONObject pulse = new JSONObject(phone.awaitKors("Kors.watchEvent", 1).getString(0));
        assertEquals(132, pulse.getInt("bpm"));
        assertEquals(55.5, pulse.getDouble("kcal"), 0);
        assertEquals(started, pulse.getLong("session"));

        // The rest ends in five seconds, and after six seconds the vibrator has played its
        // pattern. The pattern is buzzes of 350, 350 and 600 ms, with pauses of 0, 250 and 250 ms
        // before them.
        service.get().onStartCommand(new Intent(WatchWorkoutService.SYNC)
            .putExtra("restUntil", System.currentTimeMillis() + 5_000), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertArrayEquals(new long[]{0, 350, 250, 350, 250, 600}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        long end = System.currentTimeMillis();
        // Stopping with the session key and end time closes the result the phone keeps. The total
        // keeps the unrounded 55.54, unlike the pulse event.
        service.get().onStartCommand(new Intent(WatchWorkoutService.STOP).putExtra("session", started)
            .putExtra("endedAt", end), 0, 3);
        Phone.idle();
        JSONObject result = new JSONArray((String) phone.call("watchWorkoutResults")).getJSONObject(0);
        assertEquals("closed", result.getString("status"));
        assertEquals(end, result.getLong("end"));
        assertEquals(55.54, result.getDouble("total"), 0);
    }

    @Test public void refusedStartKeepsItsReason() {
        // While another app's exercise runs, the start is refused. After destroy, both service
        // flags are down and status holds the refusal text.
        ExerciseClient.otherAppExercise(true);
        Robolectric.buildService(WatchWorkoutService.class, new Intent(app, WatchWorkoutService.class)
            .setAction(WatchWorkoutService.START)).create().startCommand(0, 1).destroy();
        assertFalse(WatchWorkoutService.running || WatchWorkoutService.starting);
        assertEquals("Другая тренировка уже запущена на часах", WatchWorkoutService.status);
    }

    @Test public void sessionOpensTheScreenAndFinishOrReplacementStopsTheWorkout() throws Exception {
        session("strength", "set");
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, shadowOf(app).getNextStartedActivity())
            .setup().get();
        // The first child of the controls container, beside the button. It is drawn into a 450 by
        // 450 bitmap before its accessibility description is read.
        View dashboard = ((ViewGroup) ((ViewGroup) watch.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        dashboard.draw(new Canvas(Bitmap.createBitmap(450, 450, Bitmap.Config.ARGB_8888)));
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        dashboard.onInitializeAccessibilityNodeInfo(info);
        // With 1 of 4 sets done, the description counts the current set as 2 / 4. The assertion
        // message prints the whole description on failure.
        assertTrue(info.getContentDescription().toString(), info.getContentDescription().toString()
            .contains("Жим лёжа. СИЛОВАЯ Готов. 2 / 4"));

        ServiceController<WatchWorkoutService> first = workout();
        long end = System.currentTimeMillis();
        // A finish for the running session makes the watch record a STOP carrying that session and
        // end time. The test then hands that intent to the service itself.
        phone.call("syncWatch", new JSONObject().put("active", false).put("finishedSession", started)
            .put("finishedAt", end).put("ts", end).toString());
        Phone.idle();
        Intent stop = nextService(WatchWorkoutService.STOP);
        assertEquals(started, stop.getLongExtra("session", 0));
        assertEquals(end, stop.getLongExtra("endedAt", 0));
        first.get().onStartCommand(stop, 0, 2);
        Phone.idle();

        // A new session keyed by end starts a second workout. Pushing another session one
        // millisecond later, while it runs, must record a STOP for the replaced workout's key.
        started = end;
        session("strength", "ready");
        workout();
        long replaced = started;
        started = end + 1;
        session("strength", "ready");
        assertEquals(replaced, nextService(WatchWorkoutService.STOP).getLongExtra("session", 0));
    }
}
