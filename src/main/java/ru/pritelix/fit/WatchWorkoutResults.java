/*
 * Keeps the watch's workout results, stored in SharedPreferences under each session's start time,
 * and asks the watch to close sessions. Results arrive as DataItems under RESULT plus the session,
 * either pushed to onDataChanged or pulled by reconcile. Both go through receive, which validates,
 * never replaces a closed result, prunes entries older than 30 days and reports a change so
 * MainActivity.onWatchWorkoutResult runs. requestFinish sends a finish DataItem once per session,
 * tracked in the in-memory queued set, and at most daily prunes this device's old finish items.
 */
package ru.pritelix.fit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WatchWorkoutResults extends WearableListenerService {
    static final String RESULT = "/korsfit/workout-result/";
    private static final String FINISH = "/korsfit/workout-finish/";
    /**
     * 30 days is 2,592,000,000 ms, computed in long arithmetic because of 30L.
     */
    private static final long RETAIN_MS = 30L * 24 * 60 * 60 * 1000;
    private static long lastPrune;
    private static final Set<Long> queued = new HashSet<>();

    @Override public void onDataChanged(DataEventBuffer events) {
        boolean changed = false;
        for (DataEvent event : events) {
            // Deleted items are skipped, so a stored result stays when the watch removes its item.
            if (event.getType() != DataEvent.TYPE_CHANGED) continue;
            DataItem item = event.getDataItem();
            changed |= receive(this, item.getUri().getPath(), item.getData());
        }
        if (changed) MainActivity.onWatchWorkoutResult();
    }

    static void reconcile(Context context) {
        try {
            // The wildcard host with FILTER_PREFIX matches result items from every node, and the
            // buffer is released in finally.
            Wearable.getDataClient(context).getDataItems(
                    Uri.parse("wear://*" + RESULT), DataClient.FILTER_PREFIX)
                    .addOnSuccessListener(items -> {
                boolean changed = false;
                try {
                    for (DataItem item : items) {
                        changed |= receive(context, item.getUri().getPath(), item.getData());
                    }
                } finally {
                    items.release();
                }
                if (changed) MainActivity.onWatchWorkoutResult();
            });
        } catch (RuntimeException e) {
            Log.w("KorsWatch", "Wear data reconciliation unavailable", e);
        }
    }

    static synchronized boolean receive(Context context, String path, byte[] data) {
        if (path == null || !path.startsWith(RESULT) || data == null || data.length > 512) return false;
        try {
            String raw = new String(data, StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(raw);
            long session = object.getLong("session");
            long now = System.currentTimeMillis();
            // The session must be within the last 30 days and at most 30 s ahead, and the path
            // must end in that same number. For example, session 5000 needs path RESULT + "5000".
            if (session < now - RETAIN_MS || session > now + 30_000
                    || !path.equals(RESULT + session)) return false;
            String status = object.getString("status");
            if (!"recording".equals(status) && !"closed".equals(status)) return false;
            if ("closed".equals(status)) {
                long end = object.getLong("end");
                // A closed result needs end after session. If calories are given with session
                // 10,000 and end 70,000, total must be finite and 0 to 20,000, from must be in
                // [7,000, 70,000) and to in (from, 73,000].
                if (end <= session || end > now + 30_000) return false;
                if (object.has("total")) {
                    double calories = object.getDouble("total");
                    long caloriesStart = object.getLong("from");
                    long caloriesEnd = object.getLong("to");
                    if (!Double.isFinite(calories) || calories < 0 || calories > 20_000
                            || caloriesStart < session - 3_000 || caloriesStart >= end
                            || caloriesEnd <= caloriesStart || caloriesEnd > end + 3_000) return false;
                }
            }
            SharedPreferences sp = store(context);
            String key = Long.toString(session);
            String previous = sp.getString(key, "");
            // An identical payload is no change, so nothing is reported.
            if (raw.equals(previous)) return false;
            // A closed result is final and is not overwritten.
            if (!previous.isEmpty() && "closed".equals(
                    new JSONObject(previous).optString("status"))) return false;
            SharedPreferences.Editor editor = sp.edit().putString(key, raw);
            // Every key is a session number written above; any other key would make parseLong
            // throw, and the catch drops the whole update.
            for (String stored : sp.getAll().keySet()) {
                if (Long.parseLong(stored) < now - RETAIN_MS) editor.remove(stored);
            }
            // Commit synchronously so the result is stored before a change is reported.
            return editor.commit();
        } catch (Exception e) {
            Log.w("KorsWatch", "Could not read a watch workout result", e);
            return false;
        }
    }

    static String stored(Context context) {
        JSONArray out = new JSONArray();
        // Results come in the map's iteration order, not sorted by session.
        for (Object value : store(context).getAll().values()) {
            try { out.put(new JSONObject((String) value)); } catch (Exception ignored) {
                // Unreadable entries are skipped.
            }
        }
        return out.toString();
    }

    // Asks the watch to close a session through a finish DataItem; each session is requested
    // once unless the put fails.
    static synchronized void requestFinish(Context context, long session, long end) {
        long now = System.currentTimeMillis();
        // queued.add returns false for a session already requested, which stops a second put.
        if (session < now - RETAIN_MS || end <= session
                || end > now + 30_000 || !queued.add(session)) return;
        try {
            byte[] data = new JSONObject().put("session", session).put("end", end)
                    .toString().getBytes(StandardCharsets.UTF_8);
            Wearable.getDataClient(context).putDataItem(PutDataRequest
                    .create(FINISH + session).setData(data).setUrgent())
                    .addOnFailureListener(error -> unqueue(session));
            // lastPrune starts at 0, so the first request in a process prunes, and later ones only
            // after 24 hours.
            if (now - lastPrune > 24 * 60 * 60 * 1000) {
                lastPrune = now;
                prune(context, now - RETAIN_MS);
            }
        } catch (Exception error) {
            unqueue(session);
        }
    }

    /**
     * Synchronized because the failure listener runs outside the lock held by requestFinish.
     */
    private static synchronized void unqueue(long session) { queued.remove(session); }

    private static void prune(Context context, long expiredBefore) {
        Wearable.getNodeClient(context).getLocalNode().addOnSuccessListener(node -> {
            DataClient data = Wearable.getDataClient(context);
            // Limited to the local node, so only finish items this device put are considered.
            data.getDataItems(Uri.parse("wear://" + node.getId() + FINISH),
                    DataClient.FILTER_PREFIX).addOnSuccessListener(items -> {
                try {
                    for (DataItem item : items) {
                        Uri uri = item.getUri();
                        // The last segment is the session start, and items older than
                        // expiredBefore are deleted.
                        if (Long.parseLong(uri.getLastPathSegment()) < expiredBefore) {
                            data.deleteDataItems(uri);
                        }
                    }
                } finally {
                    items.release();
                }
            });
        });
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("watch-workout-results", Context.MODE_PRIVATE);
    }
}
