/* Stand-in for Health Services (see client.HealthServices): what an exercise is to track. */
package androidx.health.services.client.data;

import java.util.Set;

public final class ExerciseConfig {
    private final Set<DataType<?, ?>> dataTypes;

    private ExerciseConfig(Set<DataType<?, ?>> dataTypes) {
        this.dataTypes = dataTypes;
    }

    /**
     * Drops the exercise type, the GPS flag and the batching overrides, which the real config
     * keeps.
     */
    public static Builder builder(ExerciseType type) {
        return new Builder();
    }

    public Set<DataType<?, ?>> getDataTypes() {
        return dataTypes;
    }

    public static final class Builder {
        private Set<DataType<?, ?>> dataTypes = Set.of();

        private Builder() {}

        public Builder setDataTypes(Set<DataType<?, ?>> dataTypes) {
            this.dataTypes = Set.copyOf(dataTypes);
            return this;
        }

        public Builder setIsGpsEnabled(boolean enabled) {
            return this;
        }

        public Builder setBatchingModeOverrides(Set<BatchingMode> modes) {
            return this;
        }

        public ExerciseConfig build() {
            return new ExerciseConfig(dataTypes);
        }
    }
}
