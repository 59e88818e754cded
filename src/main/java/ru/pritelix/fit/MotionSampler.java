/*
 * Turns acceleration into slow and fast motion levels and sends them to connected Wear nodes about
 * every two seconds. start registers this object as a sensor listener. Each event adds squared
 * slow and fast motion to running sums. When a window closes, the RMS of each sum is sent as JSON.
 */
package ru.pritelix.fit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Раз в 2 с отправляет подключённым узлам медленную и быструю составляющие движения. */
final class MotionSampler implements SensorEventListener {
    static final String PATH = "/korsfit/motion";
    private static final long WINDOW_NS = 2_000_000_000L;
    private final Context context;
    private final SensorManager sensors;
    /**
     * Decided once, at construction. It picks the sensor that start registers and whether
     * onSensorChanged subtracts its own gravity estimate.
     */
    private final boolean linear;
    /**
     * The slow and gravity filter state is never cleared, so it carries over from one start to the
     * next.
     */
    private final float[] slow = new float[3];
    private final float[] gravity = new float[3];
    private boolean started;
    /**
     * Zero means the current window has no event yet; the next event sets it.
     */
    private long windowStart;
    private int count;
    private double slowSum;
    private double fastSum;

    MotionSampler(Context context) {
        this.context = context;
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        linear = sensors != null && sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null;
    }

    void start() {
        if (started || sensors == null) return;
        Sensor sensor = sensors.getDefaultSensor(
                linear ? Sensor.TYPE_LINEAR_ACCELERATION : Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) return;
        // Samples every 20 000 µs (50 Hz) and allows batching up to one second. started stays
        // false if registration fails, so a later start can retry.
        started = sensors.registerListener(this, sensor,
                20_000, 1_000_000);
        windowStart = 0;
        count = 0;
        slowSum = 0;
        fastSum = 0;
    }

    void stop() {
        if (!started) return;
        sensors.unregisterListener(this);
        started = false;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override public void onSensorChanged(SensorEvent event) {
        float[] move = new float[3];
        for (int i = 0; i < 3; i++) {
            if (linear) {
                move[i] = event.values[i];
            } else {
                gravity[i] = 0.9f * gravity[i] + 0.1f * event.values[i];
                move[i] = event.values[i] - gravity[i];
            }
        }
        double slowEnergy = 0;
        double fastEnergy = 0;
        for (int i = 0; i < 3; i++) {
            // The slow part is an exponential moving average that takes 9% of each new difference;
            // fast is what remains.
            slow[i] += 0.09f * (move[i] - slow[i]);
            float fast = move[i] - slow[i];
            slowEnergy += slow[i] * slow[i];
            fastEnergy += fast * fast;
        }
        slowSum += slowEnergy;
        fastSum += fastEnergy;
        count++;
        if (windowStart == 0) windowStart = event.timestamp;
        // A window closes only after 2 s and at least 10 events. At 50 Hz that is about 100
        // events.
        if (event.timestamp - windowStart < WINDOW_NS || count < 10) return;
        // Example: 100 events with slowSum 25 give slowRms = sqrt(0.25) = 0.5.
        double slowRms = Math.sqrt(slowSum / count);
        double fastRms = Math.sqrt(fastSum / count);
        // The next window starts at this event's time, not at the old start plus 2 s.
        windowStart = event.timestamp;
        count = 0;
        slowSum = 0;
        fastSum = 0;
        send(slowRms, fastRms);
    }

    private void send(double slowRms, double fastRms) {
        try {
            // Values are rounded to three decimals, so 0.12345 becomes 0.123. Any exception while
            // building or queuing the message is dropped.
            byte[] payload = new JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("slow", Math.round(slowRms * 1000) / 1000.0)
                    .put("fast", Math.round(fastRms * 1000) / 1000.0)
                    .toString().getBytes(StandardCharsets.UTF_8);
            Wearable.getNodeClient(context).getConnectedNodes()
                    .addOnSuccessListener(nodes -> {
                        for (Node node : nodes) {
                            Wearable.getMessageClient(context)
                                    .sendMessage(node.getId(), PATH, payload);
                        }
                    });
        } catch (Exception ignored) {}
    }
}
