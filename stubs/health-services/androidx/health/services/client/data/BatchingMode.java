/* Stand-in for Health Services (see client.HealthServices): how often readings are batched. */
package androidx.health.services.client.data;

public final class BatchingMode {
    public static final BatchingMode HEART_RATE_5_SECONDS = new BatchingMode();

    private BatchingMode() {}
}
