/* Stand-in for Health Services (see client.HealthServices): the kinds of readings. */
package androidx.health.services.client.data;

public abstract class DataType<T, D extends DataPoint<T>> {
    public static final Delta<Double, SampleDataPoint<Double>> HEART_RATE_BPM = new Delta<>();
    public static final Aggregate<Double, CumulativeDataPoint<Double>> CALORIES_TOTAL =
            new Aggregate<>();

    DataType() {}

    /** Readings that come as samples. */
    public static final class Delta<T, D extends DataPoint<T>> extends DataType<T, D> {
        private Delta() {}
    }

    /** Readings that come as a running total. */
    public static final class Aggregate<T extends Number, D extends DataPoint<T>>
            extends DataType<T, D> {
        private Aggregate() {}
    }
}
