/* Stand-in for Health Services (see client.HealthServices): the kind of exercise. */
package androidx.health.services.client.data;

public final class ExerciseType {
    public static final ExerciseType STRENGTH_TRAINING = new ExerciseType();

    private ExerciseType() {}
}
