/*
 * Checks that Health Connect records written under other apps' package names reach the page. The
 * records are inserted into HealthConnectHost, MainActivity is started through Phone, and
 * permissions are granted on the shadow application. The test then reads the JSON strings the
 * native side passes to Kors.healthEvent. Events arrive only after the main looper is idled. A
 * workout query answers with one new event, so the helpers count the events before each call.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.ExerciseSessionType;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.StepsRecord;
import android.health.connect.datatypes.TotalCaloriesBurnedRecord;
import android.health.connect.datatypes.units.Energy;
import android.health.connect.datatypes.units.Percentage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.HealthConnectHost;

/** Readings that other apps wrote to Health Connect reach the page. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /**
     * The exact array the app must request, in this order. The second test compares the request
     * with it element by element.
     */
    private static final String[] ALL = {HealthMetrics.PERMISSIONS[0], HealthMetrics.PERMISSIONS[1],
        HealthMetrics.PERMISSIONS[2], HealthMetrics.PERMISSIONS[3], HealthMetrics.TOTAL_CALORIES,
        "android.permission.health.READ_EXERCISE"};

    /**
     * Sets the data origin that tells the records' apps apart. The tests rely on it to drop the
     * app's own records and to label sources.
     */
    static Metadata from(String app) {
        return new Metadata.Builder().setDataOrigin(new DataOrigin.Builder().setPackageName(app).build()).build();
    }

    /**
     * One sample per timestamp, at 100, 101 and so on, wrapping to 100 after 100 samples, so the
     * first sample is always 100. The record ends 1 ms past the last timestamp so that the end
     * follows the start even with one timestamp. The timestamps must be non-empty and ascending.
     */
    static HeartRateRecord heart(String app, long... at) {
        List<HeartRateRecord.HeartRateSample> samples = new ArrayList<>();
        for (int i = 0; i < at.length; i++) {
            samples.add(new HeartRateRecord.HeartRateSample(100 + i % 100, Instant.ofEpochMilli(at[i])));
        }
        return new HeartRateRecord.Builder(from(app), Instant.ofEpochMilli(at[0]),
            Instant.ofEpochMilli(at[at.length - 1] + 1), samples).build();
    }

    /**
     * Counting the events first makes the returned object the answer to this query, not an earlier
     * reading.
     */
    private static JSONObject workout(Phone phone, long from, long to) throws Exception {
        int before = phone.page.calls("Kors.healthEvent").size();
        phone.call("healthWorkout", from, to);
        Phone.idle();
        return events(phone).get(before).getJSONObject("workout");
    }

    private static ExerciseSessionRecord session(String app, long from, long to) {
        return new ExerciseSessionRecord.Builder(from(app), Instant.ofEpochMilli(from), Instant.ofEpochMilli(to),
            ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING).build();
    }

    /**
     * Energy.fromCalories takes calories, so 300 kcal becomes 300 000.
     */
    private static ActiveCaloriesBurnedRecord active(String app, long from, long to, double kcal) {
        return new ActiveCaloriesBurnedRecord.Builder(from(app), Instant.ofEpochMilli(from), Instant.ofEpochMilli(to),
            Energy.fromCalories(kcal * 1000)).build();
    }

    @Test public void workoutKeepsOtherAppsSamplesAndOnlyUnambiguousEnergy() throws Exception {
        long hour = 3_600_000, a = System.currentTimeMillis() - 10 * hour;
        long[] many = new long[7000];
        // 7000 samples, 100 ms apart, all inside the first window.
        for (int i = 0; i < many.length; i++) many[i] = a + 60_000 + i * 100L;
        String fitbit = "com.fitbit.FitbitMobile", zepp = "com.huami.watch.hmwatchmanager";
        // The first window also gets a heart record whose samples lie 1 ms outside it, a record
        // from this app, two conflicting active figures (300 and 310) and a 400 kcal total. The
        // second window gets sessions from two apps. The third gets a session that starts 6 s
        // early.
        HealthConnectHost.insert(heart(fitbit, many), heart(fitbit, a - 1, a + hour + 1),
            heart("ru.pritelix.fit", a + 10, a + 20),
            session(zepp, a, a + hour), active(zepp, a, a + hour, 300), active(zepp, a, a + hour, 310),
            new TotalCaloriesBurnedRecord.Builder(from(zepp), Instant.ofEpochMilli(a), Instant.ofEpochMilli(a + hour),
                Energy.fromCalories(400_000)).build(),
            session(zepp, a + 2 * hour, a + 3 * hour), active(zepp, a + 2 * hour, a + 3 * hour, 200),
            session(fitbit, a + 2 * hour + 1000, a + 3 * hour), active(fitbit, a + 2 * hour + 1000, a + 3 * hour, 250),
            session(zepp, a + 4 * hour - 6_000, a + 5 * hour), active(zepp, a + 4 * hour - 6_000, a + 5 * hour, 100));
        Phone phone = Phone.start();
        shadowOf(phone.activity.getApplication()).grantPermissions(ALL);

        JSONObject first = workout(phone, a, a + hour);
        // Only 3500 of the 7000 samples reach the page, starting with the first. None come from
        // the out-of-window or own-app records.
        assertEquals(3500, first.getJSONArray("heart").length());
        assertEquals(a + 60_000, first.getJSONArray("heart").getJSONArray(0).getLong(0));
        // The source is given by its display label, not its package name.
        assertEquals("[\"Fitbit\"]", first.getJSONArray("sources").toString());
        JSONObject energy = first.getJSONObject("energy");
        // Two different active figures for one span give no active value. The single total record
        // is used instead, 400 000 calories shown as 400.
        assertFalse(energy.has("active"));
        assertEquals(400, energy.getDouble("total"), 0);
        assertEquals("Zepp (Amazfit)", energy.getString("source"));

        // Two apps reporting the same session leave the energy out.
        assertFalse(workout(phone, a + 2 * hour, a + 3 * hour).has("energy"));
        // A session starting 6 s before the window does not match. The 2 s margins in the other
        // test still do.
        assertFalse(workout(phone, a + 4 * hour, a + 5 * hour).has("energy"));
    }

    private static List<JSONObject> events(Phone phone) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Each call's single argument is a string of JSON text, so it is parsed again. The list
        // keeps call order.
        for (JSONArray call : phone.page.calls("Kors.healthEvent")) events.add(new JSONObject(call.getString(0)));
        return events;
    }

    @Test public void readingsPermissionsAndWorkoutReachThePage() throws Exception {
        long now = System.currentTimeMillis();
        Instant midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant();
        // Today's steps and calories, and yesterday's workout from 21:00 to 22:00 (by the clock).
        Instant w0 = midnight.minusSeconds(3 * 3600), w1 = midnight.minusSeconds(2 * 3600);
        // Two heart samples: 100 at w0 + 30 min and 101 ten minutes ago. So the latest reading is
        // 101, and only the first sample is inside the workout. 123 456 calories must arrive as
        // 123 kcal.
        HealthConnectHost.insert(
            heart("com.mi.health", w0.toEpochMilli() + 1_800_000, now - 600_000),
            new OxygenSaturationRecord.Builder(from("com.mi.health"), Instant.ofEpochMilli(now - 900_000),
                Percentage.fromValue(97.0)).build(),
            new StepsRecord.Builder(from("com.mi.health"), midnight, midnight.plusSeconds(30), 4321).build(),
            new ActiveCaloriesBurnedRecord.Builder(from("com.mi.health"), midnight, midnight.plusSeconds(30),
                Energy.fromCalories(123_456)).build(),
            new ExerciseSessionRecord.Builder(from("com.garmin.android.apps.connectmobile"), w0, w1,
                ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING).build(),
            new ActiveCaloriesBurnedRecord.Builder(from("com.garmin.android.apps.connectmobile"), w0, w1,
                Energy.fromCalories(350_000)).build());
        // Frequent syncs the day before: more older records than one page holds.
        for (int i = 0; i < 1000; i++) HealthConnectHost.insert(heart("com.mi.health", now - 47 * 3_600_000L + i * 60_000L));
        Phone phone = Phone.start();
        assertTrue((Boolean) phone.call("healthAvailable"));
        // Health Connect is present, but nothing counts as allowed before the grant.
        assertFalse((Boolean) phone.call("healthAllowed"));

        phone.call("healthConnect");
        Phone.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertArrayEquals(ALL, request.requestedPermissions);
        // A real grant supplies both the shadow application's permissions and a result array of
        // zeros (PERMISSION_GRANTED).
        shadowOf(phone.activity.getApplication()).grantPermissions(ALL);
        int[] granted = new int[ALL.length];
        phone.activity.onRequestPermissionsResult(11, ALL, granted);
        Phone.idle();
        // After the grant the events come in a fixed order, 0 to 4: the permission flag, heart
        // rate, oxygen, steps and active calories.
        List<JSONObject> events = events(phone);
        assertTrue(events.get(0).getBoolean("healthPermissions"));
        assertEquals(101, events.get(1).getJSONObject("heart").getInt("value"));
        assertEquals(97.0, events.get(2).getJSONObject("oxygen").getDouble("value"), 0);
        assertEquals(4321, events.get(3).getLong("steps"));
        assertEquals(123, events.get(4).getLong("activeKcal"));

        // The window lies 2 s inside the session at each end and still matches it. Its answer is
        // event 5.
        phone.call("healthWorkout", w0.toEpochMilli() + 2_000, w1.toEpochMilli() - 2_000);
        Phone.idle();
        JSONObject workout = events(phone).get(5).getJSONObject("workout");
        // Pairs of [time, bpm], holding only the sample inside the window.
        assertEquals("[[" + (w0.toEpochMilli() + 1_800_000) + ",100]]", workout.getJSONArray("heart").toString());
        assertEquals(350, workout.getJSONObject("energy").getDouble("active"), 0);
        // The energy comes from the session's app, while the sources list names the app that gave
        // the heart samples.
        assertEquals("Garmin Connect", workout.getJSONObject("energy").getString("source"));
        assertEquals("[\"Mi Fitness\"]", workout.getJSONArray("sources").toString());
    }
}
