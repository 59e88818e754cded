/*
 * Checks the rest timer's signal through the bridge. startRest(seconds) schedules it, the test
 * moves the main looper's clock forward, and then it counts ShadowToneGenerator tones and reads
 * the Vibrator shadow's pattern.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** The rest timer's tones and vibration. */
@RunWith(RobolectricTestRunner.class)
public class RestTimerTest {
    /**
     * Moves the main looper clock forward and runs every task that falls due.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test public void signalsAfterTheRestAndZeroCancels() {
        Phone phone = Phone.start();
        Vibrator vibrator = phone.activity.getSystemService(Vibrator.class);
        phone.call("startRest", 90);
        // At 89 of 90 seconds no tone has played yet.
        wait(89);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        wait(6);
        // After 95 seconds in total, a single signal of five tones has played.
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(650, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
        // Standard off/on pattern: no delay, then five 260 ms pulses separated by 640 ms pauses.
        assertArrayEquals(new long[]{0, 260, 640, 260, 640, 260, 640, 260, 640, 260},
            shadowOf(vibrator).getPattern());

        phone.call("startRest", 30);
        wait(10);
        // startRest(0) drops the 30-second rest that was 10 seconds in; after another 60 seconds
        // the count is still 5.
        phone.call("startRest", 0);
        wait(60);
        assertEquals(5, ShadowToneGenerator.getPlayedTones().size());

        // playRestSignal plays the five tones at once, bringing the total to 10.
        phone.call("playRestSignal");
        wait(5);
        assertEquals(10, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test public void restOverSixHundredSecondsSchedulesNothing() {
        Phone phone = Phone.start();
        // 601 seconds schedules nothing even after 700 seconds, while 600 still fires, so 600 is
        // the largest rest allowed.
        phone.call("startRest", 601);
        wait(700);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        phone.call("startRest", 600);
        wait(605);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
