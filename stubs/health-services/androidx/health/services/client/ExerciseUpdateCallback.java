/* Stand-in for Health Services (see HealthServices): the exercise update listener. */
package androidx.health.services.client;

import androidx.health.services.client.data.Availability;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseLapSummary;
import androidx.health.services.client.data.ExerciseUpdate;

/**
 * Of these methods, ExerciseClient invokes only onRegistered and onExerciseUpdateReceived, on the
 * main looper.
 */
public interface ExerciseUpdateCallback {
    void onRegistered();

    void onRegistrationFailed(Throwable error);

    void onExerciseUpdateReceived(ExerciseUpdate update);

    void onLapSummaryReceived(ExerciseLapSummary summary);

    void onAvailabilityChanged(DataType<?, ?> type, Availability availability);
}
