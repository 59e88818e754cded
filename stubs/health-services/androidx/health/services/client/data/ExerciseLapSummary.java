/* Stand-in for Health Services (see client.HealthServices): a lap's summary (no laps here). */
package androidx.health.services.client.data;

public final class ExerciseLapSummary {
    private ExerciseLapSummary() {}
}
