/*
 * Receives data items and messages from the phone and keeps the watch workout in step with the
 * phone's session. Theme items go to WatchTheme. Finish items, and the finishedSession field of
 * session messages, both reach finish. finish records the session in the "phone-session"
 * preferences, then either asks WatchWorkoutService to stop or closes the session in
 * WorkoutEnergyJournal. Session messages replace the stored "state" JSON unless they are older,
 * then stop, sync or open the workout as the change requires. reconcile replays every stored
 * finish item.
 */
package ru.pritelix.fit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class WatchSessionListener extends WearableListenerService {
    /**
     * Only changed items are handled. A theme item must be at most 256 bytes; every other item
     * goes to finishData, which ignores paths it does not know.
     */
    @Override public void onDataChanged(DataEventBuffer events) {
        for (DataEvent event : events) {
            if (event.getType() != DataEvent.TYPE_CHANGED) continue;
            DataItem item = event.getDataItem();
            String path = item.getUri().getPath();
            byte[] data = item.getData();
            if (WatchTheme.PATH.equals(path) && data != null && data.length <= 256) {
                WatchTheme.store(this, new String(data, StandardCharsets.UTF_8));
            } else {
                finishData(this, path, data);
            }
        }
    }

    /** Дочитывает сохранённые завершения тренировок и повторяет отправку результатов. */
    static void reconcile(Context context) {
        try {
            // Буфер элементов нужно освободить явно.
            Wearable.getDataClient(context).getDataItems(
                    Uri.parse("wear://*/korsfit/workout-finish/"),
                    DataClient.FILTER_PREFIX)
                    .addOnSuccessListener(items -> {
                        try {
                            for (DataItem item : items) {
                                finishData(context, item.getUri().getPath(), item.getData());
                            }
                        } finally {
                            items.release();
                        }
                    });
            // Runs as soon as the request is queued, not after the items above are processed.
            WorkoutEnergyJournal.get(context).retrySavedResults();
        } catch (RuntimeException e) {
            Log.w("KorsWatch", "Wear data reconciliation unavailable", e);
        }
    }

    static void finishData(Context context, String path, byte[] data) {
        if (path == null || !path.startsWith("/korsfit/workout-finish/")
                || data == null || data.length > 160) return;
        try {
            JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
            long session = message.getLong("session");
            // The JSON session must match the path's last segment: path /korsfit/workout-finish/42
            // needs "session":42. A mismatch is silently ignored; bad JSON or missing keys are
            // logged.
            if (!path.equals("/korsfit/workout-finish/" + session)) return;
            finish(context, session, message.getLong("end"));
        } catch (Exception e) {
            Log.w("KorsWatch", "Unreadable phone workout finish", e);
        }
    }

    private static void finish(Context context, long session, long end) {
        long now = System.currentTimeMillis();
        // session is compared as a start time in milliseconds. end must come after it and at most
        // 30 s past this clock: end 90 000 passes only once now is at least 60 000.
        if (session > 0 && end > session && end <= now + 30_000L) {
            markPhoneWorkoutFinished(context, session, end);
            // Marking first makes later active messages for this session get rejected.
            // startService can throw IllegalStateException, for example when background starts are
            // not allowed, and that case falls through to the journal close.
            if (WatchWorkoutService.isBoundTo(session)) {
                try {
                    context.startService(new Intent(context, WatchWorkoutService.class)
                            .setAction("ru.pritelix.fit.STOP_WATCH_WORKOUT")
                            .putExtra("session", session)
                            .putExtra("endedAt", end));
                    return;
                } catch (IllegalStateException ignored) {
                }
            }
            // Сервис не принял остановку — закрываем тренировку в журнале напрямую.
            WorkoutEnergyJournal.get(context).close(session, end);
        }
    }

    /**
     * synchronized serializes this read-modify-write of the shared preferences within the process.
     * finishedSession only grows, so an older finish cannot lower it.
     */
    private static synchronized void markPhoneWorkoutFinished(
            Context context, long sessionId, long finishedAt) {
        SharedPreferences prefs = context.getSharedPreferences("phone-session", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (sessionId > prefs.getLong("finishedSession", 0)) {
            editor.putLong("finishedSession", sessionId);
        }
        try {
            // Сохранённое состояние больше не считает завершённую тренировку активной.
            JSONObject current = new JSONObject(prefs.getString("state", "{}"));
            // Replaced only when the stored state is active for exactly this session. ts keeps the
            // larger value, so the timestamp check in onMessageReceived still rejects older
            // messages.
            if (current.optBoolean("active")
                    && current.optLong("startedAt") == sessionId) {
                editor.putString("state", new JSONObject()
                        .put("active", false)
                        .put("ts", Math.max(finishedAt, current.optLong("ts")))
                        .toString());
            }
        } catch (Exception ignored) {
        }
        // Still runs when the state JSON cannot be parsed, so the finishedSession update is kept.
        editor.apply();
    }

    @Override public void onMessageReceived(MessageEvent event) {
        // Accepts only session messages of up to 3000 bytes; the raw text is what gets stored as
        // state.
        if (!"/korsfit/session".equals(event.getPath())
                || event.getData() == null || event.getData().length > 3000)
            return;
        try {
            String text = new String(event.getData(), StandardCharsets.UTF_8);
            JSONObject message = new JSONObject(text);
            SharedPreferences prefs =
                    getSharedPreferences("phone-session", MODE_PRIVATE);
            JSONObject oldState = new JSONObject(prefs.getString("state", "{}"));
            boolean oldActive = oldState.optBoolean("active");
            boolean active = message.optBoolean("active");
            long oldSession = oldState.optLong("startedAt");
            long newSession = message.optLong("startedAt");
            long finishedSession = message.optLong("finishedSession");
            // Handled before the checks below, so the finishedSession marker is already raised.
            // apply updates the in-memory preferences at once, so the getLong below sees the new
            // value.
            if (finishedSession > 0) {
                finish(this, finishedSession, message.optLong("finishedAt"));
            }
            // Drops an active message for a session no newer than the last finished one. With
            // stored finishedSession 500, startedAt 500 or 400 is dropped but 501 is not.
            if (active && newSession <= prefs.getLong("finishedSession", 0)) return;
            long oldUpdate = oldState.optLong("ts");
            long newUpdate = message.optLong("ts");
            // Сообщение без метки времени принимаем; более старое состояние не перезаписывает новое.
            if (newUpdate > 0 && oldUpdate > newUpdate) return;
            prefs.edit().putString("state", text).apply();
            // The phone went inactive without naming the old session as finished (finish would
            // already have handled that), so the running or starting service is stopped. return
            // skips opening the screen and syncing.
            if (oldActive && !active && finishedSession != oldSession
                    && (WatchWorkoutService.running
                    || WatchWorkoutService.starting)) {
                startService(new Intent(this, WatchWorkoutService.class)
                        .setAction("ru.pritelix.fit.STOP_WATCH_WORKOUT")
                        .putExtra("session", oldSession));
                return;
            }
            // Телефон начал другую сессию — закрываем старую тренировку на часах.
            if (active && oldSession != newSession
                    && WatchWorkoutService.isBoundTo(oldSession)) {
                // Unlike the branch above, execution continues, so the screen for the new session
                // still opens below.
                startService(new Intent(this, WatchWorkoutService.class)
                        .setAction("ru.pritelix.fit.STOP_WATCH_WORKOUT")
                        .putExtra("session", oldSession));
            }
            // Opens only when the session becomes active or changes, not on every update of the
            // same session.
            if (active && (!oldActive || oldSession != newSession)) openWatchScreen();
            if (WatchWorkoutService.running) {
                Intent sync = new Intent(this, WatchWorkoutService.class)
                        .setAction("ru.pritelix.fit.SYNC_WATCH_SESSION");
                // Sent on every accepted message while the service runs; restUntil is 0 when the
                // message has none.
                sync.putExtra("restUntil", message.optLong("restUntil", 0));
                startService(sync);
            }
        } catch (Exception e) {
            Log.w("KorsWatch", "session message", e);
        }
    }

    private void openWatchScreen() {
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP reuses an instance
        // already on top.
        Intent intent = new Intent(this, WatchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(intent);
            Log.i("KorsWatch", "workout screen opened");
        } catch (Exception error) {
            Log.w("KorsWatch", "open screen", error);
        }
        try {
            // Уведомление дублирует открытие экрана и снимается через две минуты.
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Posted even if the activity started. The fixed id 2 replaces an earlier alert, and
            // re-creating an existing channel leaves its importance unchanged.
            manager.createNotificationChannel(new NotificationChannel(
                    "workout-start", "Начало тренировки",
                    NotificationManager.IMPORTANCE_HIGH));
            manager.notify(2, new Notification.Builder(this, "workout-start")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("KORS FIT · тренировка началась")
                    .setContentText("Нажми — включим пульс и калории")
                    .setContentIntent(PendingIntent.getActivity(
                            this, 0, new Intent(this, WatchActivity.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .setTimeoutAfter(120_000)
                    .build());
        } catch (Exception error) {
            Log.w("KorsWatch", "start alert", error);
        }
    }
}
