/* Stand-in for Health Services (see client.HealthServices): who runs the current exercise. */
package androidx.health.services.client.data;

public final class ExerciseInfo {
    private final int trackedStatus;

    /** 1: another app's exercise, 2: this app's, 3: none. */
    public ExerciseInfo(int trackedStatus) {
        this.trackedStatus = trackedStatus;
    }

    public int getExerciseTrackedStatus() {
        return trackedStatus;
    }
}
