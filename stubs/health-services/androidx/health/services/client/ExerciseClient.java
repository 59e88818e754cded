/*
 * Stand-in for Health Services (see HealthServices): the watch's one exercise service. It runs at
 * most one exercise of this app, reports it as tracked (2) while it runs, another app's exercise
 * (otherAppExercise) as 1 and none as 3, and hands each reading to the registered callback on the
 * main looper, as the real service does.
 */
package androidx.health.services.client;

import android.os.Handler;
import android.os.Looper;

import androidx.health.services.client.data.BatchingMode;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseCapabilities;
import androidx.health.services.client.data.ExerciseConfig;
import androidx.health.services.client.data.ExerciseInfo;
import androidx.health.services.client.data.ExerciseType;
import androidx.health.services.client.data.ExerciseUpdate;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Instant;
import java.util.Set;

public final class ExerciseClient {
    static final ExerciseClient DEVICE = new ExerciseClient();

    private ExerciseConfig running;
    private Instant startedAt;
    private ExerciseUpdateCallback callback;
    private Double lastCalories;
    private boolean otherApp;

    private ExerciseClient() {}

    public synchronized ListenableFuture<ExerciseInfo> getCurrentExerciseInfoAsync() {
        return Futures.immediateFuture(new ExerciseInfo(running != null ? 2 : otherApp ? 1 : 3));
    }

    /** Another app on the watch starts (true) or ends (false) its own exercise. */
    public static void otherAppExercise(boolean running) {
        synchronized (DEVICE) { DEVICE.otherApp = running; }
    }

    public ListenableFuture<ExerciseCapabilities> getCapabilitiesAsync() {
        return Futures.immediateFuture(new ExerciseCapabilities(Set.of(ExerciseType.STRENGTH_TRAINING),
                Set.of(DataType.HEART_RATE_BPM, DataType.CALORIES_TOTAL),
                Set.of(BatchingMode.HEART_RATE_5_SECONDS)));
    }

    public synchronized ListenableFuture<Void> startExerciseAsync(ExerciseConfig config) {
        running = config;
        startedAt = Instant.now();
        lastCalories = null;
        return Futures.immediateFuture(null);
    }

    public synchronized ListenableFuture<Void> endExerciseAsync() {
        if (running != null) {
            running = null;
            // The last update carries the final total, as the real service's does.
            post(new ExerciseUpdate(true, startedAt, Instant.now(), null, lastCalories));
        }
        return Futures.immediateFuture(null);
    }

    public synchronized void setUpdateCallback(ExerciseUpdateCallback callback) {
        this.callback = callback;
        new Handler(Looper.getMainLooper()).post(callback::onRegistered);
    }

    public synchronized ListenableFuture<Void> clearUpdateCallbackAsync(ExerciseUpdateCallback callback) {
        if (this.callback == callback) this.callback = null;
        return Futures.immediateFuture(null);
    }

    /**
     * What the sensors read now: a heart rate and the calories burned since the exercise began.
     * Data types the running exercise did not ask for are left out; nothing runs, nothing is sent.
     */
    public static void deliverReading(double heartRateBpm, double caloriesTotal) {
        synchronized (DEVICE) {
            if (DEVICE.running == null) return;
            Set<DataType<?, ?>> wanted = DEVICE.running.getDataTypes();
            if (wanted.contains(DataType.CALORIES_TOTAL)) DEVICE.lastCalories = caloriesTotal;
            DEVICE.post(new ExerciseUpdate(false, DEVICE.startedAt, Instant.now(),
                    wanted.contains(DataType.HEART_RATE_BPM) ? heartRateBpm : null,
                    DEVICE.lastCalories));
        }
    }

    private void post(ExerciseUpdate update) {
        ExerciseUpdateCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onExerciseUpdateReceived(update));
        }
    }
}
