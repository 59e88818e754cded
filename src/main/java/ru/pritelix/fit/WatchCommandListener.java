/*
 * Takes small JSON action messages from the watch and keeps the accepted ones in a persistent
 * queue in SharedPreferences, tied to the current workout session. setSession must record a
 * session start before anything is accepted, and a new start clears the queue. Each stored command
 * triggers MainActivity.dispatchWatchCommands. peek reads the oldest live command and acknowledge
 * removes it, so a command stays queued until handled or expired. All queue access is synchronized
 * on the class.
 */
package ru.pritelix.fit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchCommandListener extends WearableListenerService {
    private static final String PATH = "/korsfit/action";
    private static final long MAX_AGE_MS = 120000L;
    private static final long CLOCK_SKEW_MS = 30000L;
    private static final int MAX_PENDING = 16;

    @Override public void onMessageReceived(MessageEvent event) {
        receive(this, event.getPath(), event.getData());
    }

    static void receive(Context context, String path, byte[] payload) {
        // Other paths, null payloads and payloads over 128 bytes are dropped silently.
        if (!PATH.equals(path) || payload == null || payload.length > 128) return;
        try {
            JSONObject object = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String action = object.optString("action");
            // The whole string must be one of the five actions, and a missing action reads as ""
            // and is rejected.
            if (!action.matches("start_set|finish_set|skip_rest|end_warmup|next_exercise")) return;
            // Replayed or reordered commands are rejected by their timestamp in enqueue.
            if (enqueue(context, action, object.optLong("ts"))) MainActivity.dispatchWatchCommands();
        } catch (JSONException ignored) {
            // Malformed payloads are ignored.
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("watch-commands", MODE_PRIVATE);
    }

    /**
     * Calling again with the same start keeps the queue, while a different start wipes pending
     * commands and lastSent.
     */
    static synchronized void setSession(Context context, long startedAt) {
        SharedPreferences sp = preferences(context);
        if (sp.getLong("session", 0) != startedAt) {
            sp.edit().clear().putLong("session", startedAt).apply();
        }
    }

    private static JSONArray pending(SharedPreferences sp) throws JSONException {
        return new JSONArray(sp.getString("pending", "[]"));
    }

    private static synchronized boolean enqueue(Context context, String action, long sentAt)
            throws JSONException {
        SharedPreferences sp = preferences(context);
        long session = sp.getLong("session", 0);
        long now = System.currentTimeMillis();
        // Example with session 1,000,000 and now 1,100,000: sentAt must be above lastSent and in
        // the range 980,000 to 1,130,000. A missing ts reads as 0 and always fails.
        if (session == 0 || sentAt <= sp.getLong("lastSent", 0)
                || sentAt < session - CLOCK_SKEW_MS
                || sentAt < now - MAX_AGE_MS
                || sentAt > now + CLOCK_SKEW_MS) return false;
        JSONArray queue = pending(sp);
        // Entries expire 120 s after enqueue, and trimming stops at the first entry still alive.
        while (queue.length() > 0 && queue.getJSONObject(0).getLong("until") < now) {
            queue.remove(0);
        }
        // A full queue refuses the command without advancing lastSent.
        if (queue.length() >= MAX_PENDING) return false;
        queue.put(new JSONObject().put("action", action).put("sentAt", sentAt)
                .put("session", session).put("until", now + MAX_AGE_MS));
        // Commit synchronously so the command is stored before success is reported.
        return sp.edit().putString("pending", queue.toString()).putLong("lastSent", sentAt).commit();
    }

    static synchronized JSONObject peek(Context context) {
        SharedPreferences sp = preferences(context);
        try {
            JSONArray queue = pending(sp);
            long now = System.currentTimeMillis();
            int before = queue.length();
            while (queue.length() > 0 && queue.getJSONObject(0).getLong("until") < now) {
                queue.remove(0);
            }
            // The queue is written back only when expired entries were removed.
            if (queue.length() != before) sp.edit().putString("pending", queue.toString()).apply();
            // Returns null when the queue is empty.
            return queue.optJSONObject(0);
        } catch (JSONException e) {
            Log.w("KorsWatch", "Could not read pending watch commands", e);
            // Drop a corrupt queue so it does not block later commands.
            sp.edit().remove("pending").apply();
            return null;
        }
    }

    static synchronized void acknowledge(Context context, JSONObject command) {
        SharedPreferences sp = preferences(context);
        try {
            JSONArray queue = pending(sp);
            JSONObject first = queue.optJSONObject(0);
            // Removes the head only if it is still the command that was peeked; if it expired or
            // the session changed, nothing is removed.
            if (first != null && first.optLong("sentAt") == command.optLong("sentAt")
                    && first.optLong("session") == command.optLong("session")) {
                queue.remove(0);
                sp.edit().putString("pending", queue.toString()).apply();
            }
        } catch (JSONException e) {
            Log.w("KorsWatch", "Could not acknowledge watch command", e);
            // The command stays queued.
        }
    }
}
