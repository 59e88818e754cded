/* Stand-in for Health Services (see client.HealthServices): one update of the running exercise. */
package androidx.health.services.client.data;

import java.time.Instant;
import java.util.List;

public final class ExerciseUpdate {
    private final boolean ended;
    private final Instant startTime;
    private final Metrics metrics;

    /** A null reading is one the exercise does not track or the sensors did not give. */
    public ExerciseUpdate(boolean ended, Instant startTime, Instant at, Double heartRateBpm,
            Double caloriesTotal) {
        this.ended = ended;
        this.startTime = startTime;
        this.metrics = new Metrics(
                heartRateBpm == null ? List.of() : List.of(new SampleDataPoint<>(heartRateBpm)),
                caloriesTotal == null ? null
                        : new CumulativeDataPoint<>(caloriesTotal, startTime, at));
    }

    public StateInfo getExerciseStateInfo() {
        return new StateInfo();
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Metrics getLatestMetrics() {
        return metrics;
    }

    public final class StateInfo {
        private StateInfo() {}

        public State getState() {
            return new State();
        }
    }

    public final class State {
        private State() {}

        public boolean isEnded() {
            return ended;
        }
    }

    /** The readings of this update. */
    public static final class Metrics {
        private final List<SampleDataPoint<Double>> heartRate;
        private final CumulativeDataPoint<Double> calories;

        Metrics(List<SampleDataPoint<Double>> heartRate, CumulativeDataPoint<Double> calories) {
            this.heartRate = heartRate;
            this.calories = calories;
        }

        @SuppressWarnings("unchecked")
        public <T, D extends DataPoint<T>> List<D> getData(DataType.Delta<T, D> type) {
            // Heart rate and total calories are the only readings this stub carries. Every other
            // delta type gives an empty list and every other aggregate gives null, unlike Health
            // Services, whose updates carry every metric the exercise tracks.
            return type == DataType.HEART_RATE_BPM ? (List<D>) heartRate : List.of();
        }

        @SuppressWarnings("unchecked")
        public <T extends Number, D extends DataPoint<T>> D getData(DataType.Aggregate<T, D> type) {
            return type == DataType.CALORIES_TOTAL ? (D) calories : null;
        }
    }
}
