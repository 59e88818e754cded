/* Stand-in for Health Services (see client.HealthServices): what the watch can track. */
package androidx.health.services.client.data;

import java.util.Set;

/**
 * Keeps the three sets as given; every supported exercise type shares one data-type set, and any
 * other type gets an empty set.
 */
public final class ExerciseCapabilities {
    private final Set<ExerciseType> types;
    private final TypeCapabilities typeCapabilities;
    private final Set<BatchingMode> batchingModes;

    public ExerciseCapabilities(Set<ExerciseType> types, Set<DataType<?, ?>> dataTypes,
            Set<BatchingMode> batchingModes) {
        this.types = types;
        this.typeCapabilities = new TypeCapabilities(dataTypes);
        this.batchingModes = batchingModes;
    }

    public Set<ExerciseType> getSupportedExerciseTypes() {
        return types;
    }

    /** The same data types for every supported exercise type. */
    public TypeCapabilities getExerciseTypeCapabilities(ExerciseType type) {
        return types.contains(type) ? typeCapabilities : new TypeCapabilities(Set.of());
    }

    public Set<BatchingMode> getSupportedBatchingModeOverrides() {
        return batchingModes;
    }

    public static final class TypeCapabilities {
        private final Set<DataType<?, ?>> dataTypes;

        TypeCapabilities(Set<DataType<?, ?>> dataTypes) {
            this.dataTypes = dataTypes;
        }

        public Set<DataType<?, ?>> getSupportedDataTypes() {
            return dataTypes;
        }
    }
}
