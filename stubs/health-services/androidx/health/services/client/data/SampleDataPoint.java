/* Stand-in for Health Services (see client.HealthServices): a reading at one moment. */
package androidx.health.services.client.data;

public final class SampleDataPoint<T> extends DataPoint<T> {
    private final T value;

    SampleDataPoint(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
