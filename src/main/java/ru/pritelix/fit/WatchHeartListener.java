/*
 * Validates heart-rate and motion samples from the watch, plus heart rate handed in through
 * acceptExternal, and passes them to MainActivity. Heart samples are deduplicated by timestamp
 * through the shared lastAcceptedAt. Each is saved as the latest value in the "watch-heart"
 * preferences and appended as a CSV line to a file that samplesSince reads back as a JSON array.
 * Motion samples are only range-checked and forwarded, never stored.
 */
package ru.pritelix.fit;

import android.content.Context;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchHeartListener extends WearableListenerService {
    static final String PATH = "/korsfit/hr";
    static final String MOTION_PATH = "/korsfit/motion";
    /**
     * Held in memory only, so it starts at 0 in each new process and is shared by both heart-rate
     * entry points.
     */
    private static long lastAcceptedAt;

    @Override
    public void onMessageReceived(MessageEvent event) {
        accept(this, event);
    }

    // Synchronized with acceptExternal; a sample with the last accepted timestamp is accepted once.
    static synchronized void accept(Context context, MessageEvent event) {
        // Motion goes first because acceptMotion applies its own size check.
        if (MOTION_PATH.equals(event.getPath())) { acceptMotion(event); return; }
         if (!PATH.equals(event.getPath())
                || event.getData() == null || event.getData().length > 256) return;
        try {
            JSONObject object = new JSONObject(new String(event.getData(), StandardCharsets.UTF_8));
            int bpm = object.getInt("bpm");
            long ts = object.getLong("ts");
            long now = System.currentTimeMillis();
            // Accepts bpm from 30 to 240 inclusive and a ts within 120 s of the phone clock either
            // way.
            if (bpm < 30 || bpm > 240 || Math.abs(now - ts) > 120000L) return;
            if (ts == lastAcceptedAt) return;
            lastAcceptedAt = ts;
            double calories = object.optDouble("kcal", -1.0);
            long caloriesFrom = object.optLong("since", 0);
            long caloriesSession = object.optLong("session", 0);
            // Calories count only if they lie in [0, 20000) and since is positive and not after
            // ts; otherwise -1 and 0 mark them absent. Example: kcal 150 with since missing
            // becomes -1.
            if (!(calories >= 0.0 && calories < 20000.0 && caloriesFrom > 0 && caloriesFrom <= ts)) {
                calories = -1.0;
                caloriesFrom = 0;
            }
            // A timestamp up to 120 s ahead is clamped to now, so the saved time is never later
            // than the phone clock.
            long displayedAt = Math.min(now, ts);
            context.getSharedPreferences("watch-heart", MODE_PRIVATE).edit()
                    .putInt("bpm", bpm).putLong("ts", displayedAt).apply();
            // The sample is written to disk before MainActivity is notified.
            recordSample(context, displayedAt, bpm, calories, caloriesFrom, caloriesSession);
            MainActivity.acceptWatchHeart(bpm, displayedAt, calories, caloriesFrom, caloriesSession);
        } catch (Exception ignored) {
        }
    }

    // Heart rate from another source; a timestamp equal to the last accepted one is ignored.
    static synchronized void acceptExternal(Context context, int bpm, long ts) {
        if (ts == lastAcceptedAt) return;
        lastAcceptedAt = ts;
        context.getSharedPreferences("watch-heart", MODE_PRIVATE).edit()
                .putInt("bpm", bpm).putLong("ts", ts).apply();
        // No calorie data comes from this source, so -1.0 and zeros mark it absent.
        recordSample(context, ts, bpm, -1.0, 0, 0);
        MainActivity.acceptWatchHeart(bpm, ts, -1.0, 0, 0);
    }

    private static void acceptMotion(MessageEvent event) {
        if (event.getData() == null || event.getData().length > 256) return;
        try {
            JSONObject object = new JSONObject(new String(event.getData(), StandardCharsets.UTF_8));
            long ts = object.getLong("ts");
            double slow = object.getDouble("slow");
            double fast = object.getDouble("fast");
            // Motion is kept only within 60 s of now, with slow and fast each from 0 to 80
            // inclusive.
            if (Math.abs(System.currentTimeMillis() - ts) > 60000L
                    || slow < 0 || slow > 80 || fast < 0 || fast > 80) return;
            MainActivity.acceptWatchMotion(ts, slow, fast);
        } catch (Exception ignored) {
        }
    }

    private static void recordSample(Context context, long ts, int bpm, double kcal,
                                     long since, long session) {
        File file = new File(context.getFilesDir(), "watch-heart.csv");
        try {
            // Example: a 2,000,100-byte file starts at offset 1,000,050 and moves forward until
            // the previous byte is a newline, then the tail is rewritten.
            if (file.length() > 2000000L) {
                // Keep roughly the newer half, starting at a line boundary.
                byte[] bytes = Files.readAllBytes(file.toPath());
                int newline = bytes.length / 2;
                while (newline < bytes.length && bytes[newline - 1] != '\n') newline++;
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    // If no later newline exists, newline equals the length and the file is
                    // truncated to empty.
                    out.write(bytes, Math.min(newline, bytes.length), bytes.length - Math.min(newline, bytes.length));
                }
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                // Lines are "ts,bpm", or "ts,bpm,kcal,since,session" when calories are present.
                String row = ts + "," + bpm + (kcal >= 0.0 ? "," + kcal + "," + since + "," + session : "");
                out.write((row + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
            // A local write failure must not prevent the Activity from caching the live sample.
        }
    }

    static synchronized String samplesSince(Context context, long since) {
        JSONArray out = new JSONArray();
        // A since that is zero, negative or in the future gives "[]".
        if (since <= 0 || since > System.currentTimeMillis()) return out.toString();
        File file = new File(context.getFilesDir(), "watch-heart.csv");
        if (!file.isFile()) return out.toString();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(",");
                if (parts.length < 2) continue;
                long ts = Long.parseLong(parts[0]);
                int bpm = Integer.parseInt(parts[1]);
                // Rows become [ts, bpm], or [ts, bpm, kcal, since, session] for calorie lines.
                if (ts >= since && bpm >= 30 && bpm <= 240) {
                    JSONArray row = new JSONArray().put(ts).put(bpm);
                    if (parts.length >= 4) {
                        row.put(Double.parseDouble(parts[2])).put(Long.parseLong(parts[3]));
                    }
                    if (parts.length >= 5) row.put(Long.parseLong(parts[4]));
                    out.put(row);
                }
            }
        } catch (Exception ignored) {
            // Return the samples read before the error.
        }
        return out.toString();
    }
}
