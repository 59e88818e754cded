/*
 * Stand-in for the watch's Health Services (androidx.health.services.client), which no registry
 * serves: the exercise service and its heart-rate and calorie sensors, a device. Only the members
 * that WatchWorkoutService calls, plus ExerciseClient.deliverReading, through which a run hands in
 * what the sensors read.
 */
package androidx.health.services.client;

import android.content.Context;

public final class HealthServices {
    private HealthServices() {}

    public static Client getClient(Context context) {
        return new Client();
    }

    public static final class Client {
        private Client() {}

        public ExerciseClient getExerciseClient() {
            return ExerciseClient.DEVICE;
        }
    }
}
