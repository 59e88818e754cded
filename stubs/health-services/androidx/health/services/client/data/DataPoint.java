/* Stand-in for Health Services (see client.HealthServices): one reading of a data type. */
package androidx.health.services.client.data;

public abstract class DataPoint<T> {
    DataPoint() {}
}
