/* Stand-in for Health Services (see client.HealthServices): a data type's availability. */
package androidx.health.services.client.data;

public interface Availability {
}
