/* Stand-in for Health Services (see client.HealthServices): a total over a time span. */
package androidx.health.services.client.data;

import java.time.Instant;

public final class CumulativeDataPoint<T extends Number> extends DataPoint<T> {
    private final T total;
    private final Instant start;
    private final Instant end;

    CumulativeDataPoint(T total, Instant start, Instant end) {
        this.total = total;
        this.start = start;
        this.end = end;
    }

    public T getTotal() {
        return total;
    }

    public Instant getStart() {
        return start;
    }

    public Instant getEnd() {
        return end;
    }
}
