/*
 * Runs a workout on the watch as a foreground service through the Health Services exercise client,
 * and sends the latest heart-rate reading of each update, with calorie totals when known, to every
 * connected node. A start command goes through a chain of asynchronous steps: checkExisting either
 * adopts this app's own running exercise, ends it, or moves on to checkCapabilities, which
 * registers the update callback and then calls startExercise. The static volatile fields expose
 * progress to other code, and clearWorkout returns them to idle values. A STOP command ends the
 * exercise and finishes when the callback sees the ended state or after an 8 second timeout. A
 * SYNC command reschedules the vibration for the end of a rest.
 */
package ru.pritelix.fit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.health.services.client.ExerciseClient;
import androidx.health.services.client.ExerciseUpdateCallback;
import androidx.health.services.client.HealthServices;
import androidx.health.services.client.data.Availability;
import androidx.health.services.client.data.BatchingMode;
import androidx.health.services.client.data.CumulativeDataPoint;
import androidx.health.services.client.data.DataType;
import androidx.health.services.client.data.ExerciseCapabilities;
import androidx.health.services.client.data.ExerciseConfig;
import androidx.health.services.client.data.ExerciseInfo;
import androidx.health.services.client.data.ExerciseLapSummary;
import androidx.health.services.client.data.ExerciseType;
import androidx.health.services.client.data.ExerciseUpdate;
import androidx.health.services.client.data.SampleDataPoint;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class WatchWorkoutService extends Service {
    /**
     * Intent actions this service handles. START is not checked directly: any command that is not
     * STOP or SYNC begins a workout.
     */
    static final String START = "ru.pritelix.fit.START_WATCH_WORKOUT";
    static final String STOP = "ru.pritelix.fit.STOP_WATCH_WORKOUT";
    static final String SYNC = "ru.pritelix.fit.SYNC_WATCH_SESSION";
    /**
     * starting is true from an accepted start command until the exercise runs or fail clears it.
     * The asynchronous listeners check it so they drop results that arrive after a stop or a
     * failure.
     */
    static volatile boolean running, starting;
    static volatile String status = "Нажми старт";
    /**
     * Last heart rate passed to sendHeart and the wall-clock time it was taken. Both are zero when
     * idle.
     */
    static volatile int currentBpm;
    static volatile long sampleTime;
    /**
     * A value of -1 means no calorie total has been received. kcalSince is the start of the
     * cumulative interval that the total covers.
     */
    static volatile double kcalTotal = -1;
    static volatile long kcalSince;
    /**
     * Start time in milliseconds of the phone session this workout is bound to, or 0 when it is
     * not bound.
     */
    private static volatile long kcalSession;
    private static final String CHANNEL = "watch-workout";
    /**
     * handler only carries the finish timeout, and restAlarm only carries the rest beep, so each
     * can be removed without touching the other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler restAlarm = new Handler(Looper.getMainLooper());
    private ExerciseClient exercise;
    private ExerciseUpdateCallback callback;
    private MotionSampler motion;
    /**
     * finishAt is the end time sent by the phone, used to close the journal entry. scheduledRest
     * is the epoch time of the pending beep, or 0.
     */
    private long finishAt, scheduledRest;
    private Runnable restBeep;
    /**
     * ending means the end of the exercise has been requested and is still awaited. durable means
     * the phone session uses result protocol 1. journaled means calorie checkpoints go to the
     * journal.
     */
    private boolean ending, durable, journaled;
    private WorkoutEnergyJournal journal;
    private final Runnable finishTimeout = this::finishWorkout;

    /**
     * Always false for session 0, and false once the workout is idle, even if the ids match.
     */
    static boolean isBoundTo(long session) {
        return session > 0 && session == kcalSession && (running || starting);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        exercise = HealthServices.getClient(this).getExerciseClient();
        journal = WorkoutEnergyJournal.get(this);
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "Тренировка KORS FIT", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP with session 0 or the bound session ends this workout. A STOP for another session
        // only closes that session's journal entry at its end time.
        if (intent != null && STOP.equals(intent.getAction())) {
            long session = intent.getLongExtra("session", 0);
            long endedAt = intent.getLongExtra("endedAt", 0);
            if (session == 0 || isBoundTo(session)) stopWorkout(endedAt);
            else if (endedAt > 0) journal.close(session, endedAt);
            // stopSelf with this startId keeps the service alive if a newer command has arrived
            // since.
            if (!running && !starting) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (intent != null && SYNC.equals(intent.getAction())) {
            scheduleRest(intent.getLongExtra("restUntil", 0));
            return START_NOT_STICKY;
        }
        // A repeated start while one is under way is ignored.
        if (running || starting) return START_NOT_STICKY;
        Log.i("KorsWatch", "start requested");
        // Per-workout state is reset before the session lookup, so a workout with no active phone
        // session stays unbound and does not write to the journal.
        starting = true;
        status = "Проверяю часы…";
        finishAt = 0;
        ending = false;
        journaled = false;
        kcalSession = 0;
        durable = false;
        try {                                             // привязка к активной сессии телефона
            JSONObject state = new JSONObject(getSharedPreferences("phone-session", MODE_PRIVATE).getString("state", "{}"));
            long active = state.optLong("startedAt");
            // A startedAt up to 5 seconds in the future is still accepted. A missing or
            // non-positive value leaves the workout unbound.
            if (state.optBoolean("active") && active > 0 && active <= System.currentTimeMillis() + 5000) {
                kcalSession = active;
                durable = state.optInt("resultProtocol") == 1;
            }
        } catch (Exception ignored) {}
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("KORS FIT · тренировка")
                .setContentText("Пульс передаётся на телефон")
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, WatchActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).build();
        // The service must be in the foreground with the health type before the exercise client is
        // used.
        startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        checkExisting();
        return START_NOT_STICKY;
    }

    private void scheduleRest(long until) {
        // The same deadline with a beep still pending changes nothing.
        if (until == scheduledRest && restBeep != null) return;
        // When the phone clears the rest (until 0) and the beep is due within 3 seconds or
        // overdue, it fires now instead of being dropped.
        if (until <= 0 && restBeep != null && scheduledRest - System.currentTimeMillis() < 3000) {
            Runnable run = restBeep;
            restAlarm.removeCallbacks(run);
            run.run();                                    // отдых почти закончился — сигнал сразу
            return;
        }
        if (restBeep != null) restAlarm.removeCallbacks(restBeep);
        restBeep = null;
        scheduledRest = 0;
        // Past deadlines and deadlines more than 10 minutes away schedule nothing. For example,
        // until = now + 90000 posts the beep 90 seconds later.
        if (until <= System.currentTimeMillis() || until - System.currentTimeMillis() > 600_000) return;
        scheduledRest = until;
        restBeep = () -> {
            // The beep clears its own bookkeeping first, so a later scheduleRest does not try to
            // remove a runnable that has already run.
            scheduledRest = 0;
            restBeep = null;
            if (!running) return;
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // The waveform is 350 ms on, 250 off, 350 on, 250 off, then 600 on. The repeat
                // index -1 plays it once, and the alarm usage attributes are applied.
                if (vibrator != null && vibrator.hasVibrator())
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 350, 250, 350, 250, 600}, -1),
                            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            } catch (Exception e) { log("restVibration", e); }
            status = "Отдых окончен · начни подход";
        };
        restAlarm.postDelayed(restBeep, until - System.currentTimeMillis());
    }

    private void checkExisting() {
        ListenableFuture<ExerciseInfo> info = exercise.getCurrentExerciseInfoAsync();
        info.addListener(() -> {
            // A stop or a failure during the query clears starting, so the late result is dropped.
            if (!starting) return;
            try {
                ExerciseInfo current = info.get();
                if (current.getExerciseTrackedStatus() == 1) {        // тренировка другого приложения
                    fail("Другая тренировка уже запущена на часах"); return;
                }
                if (current.getExerciseTrackedStatus() == 2) {        // собственная тренировка уже идёт
                    // In a durable session with no unfinished journal record, the leftover
                    // exercise is ended and a new one started, so its calories are not counted for
                    // this session.
                    if (durable && !journal.unfinished(kcalSession)) {
                        ListenableFuture<Void> ended = exercise.endExerciseAsync();     // нет незавершённой записи в журнале — начинаем заново
                        ended.addListener(() -> {
                            if (!starting) return;
                            try { ended.get(); checkCapabilities(); }
                            catch (Exception e){ log("endPreviousExercise", e); fail("Не удалось начать новую запись"); }
                        }, getMainExecutor());
                        return;
                    }
                    // Adoption: the running exercise is reused without a capability check, and
                    // journaling resumes only for durable sessions.
                    journaled = durable;
                    registerCallback();
                    running = true; starting = false; status = "Пульс на телефон";
                    restoreRestAlarm();
                    startMotion();
                    return;
                }
                if (current.getExerciseTrackedStatus() != 3) {        // 3 — тренировки нет
                    fail("Неизвестное состояние тренировки"); return;
                }
                checkCapabilities();
            } catch (Exception e) {
                log("checkExisting", e);
                fail("Не удалось проверить тренировку");
            }
        }, getMainExecutor());
    }

    private void checkCapabilities() {
        ListenableFuture<ExerciseCapabilities> caps = exercise.getCapabilitiesAsync();
        caps.addListener(() -> {
            if (!starting) return;
            try {
                ExerciseCapabilities capabilities = caps.get();
                // Both strength training and heart rate within it are required. Anything less is a
                // failure.
                if (!capabilities.getSupportedExerciseTypes().contains(ExerciseType.STRENGTH_TRAINING)
                        || !capabilities.getExerciseTypeCapabilities(ExerciseType.STRENGTH_TRAINING)
                        .getSupportedDataTypes().contains(DataType.HEART_RATE_BPM)) {
                    fail("Пульс в силовой тренировке не поддерживается"); return;
                }
                boolean lowLatency = capabilities.getSupportedBatchingModeOverrides()
                        .contains(BatchingMode.HEART_RATE_5_SECONDS);
                // Calories are requested only if the sensor supports them and activity recognition
                // permission is granted.
                boolean energy = capabilities.getExerciseTypeCapabilities(ExerciseType.STRENGTH_TRAINING)
                        .getSupportedDataTypes().contains(DataType.CALORIES_TOTAL)
                        && checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED;
                // The callback is registered before the exercise is started.
                registerCallback();
                startExercise(lowLatency, energy);
            } catch (Exception e){ log("capabilities", e); fail("Не удалось проверить датчик"); }
        }, getMainExecutor());
    }

    private void startExercise(boolean lowLatency, boolean energy) {
        Set<DataType<?, ?>> data = new HashSet<>();
        data.add(DataType.HEART_RATE_BPM);
        if (energy) data.add(DataType.CALORIES_TOTAL);
        ExerciseConfig.Builder config = ExerciseConfig.builder(ExerciseType.STRENGTH_TRAINING)
                .setDataTypes(data)
                .setIsGpsEnabled(false);
        if (lowLatency) config.setBatchingModeOverrides(Collections.singleton(BatchingMode.HEART_RATE_5_SECONDS));
        Log.i("KorsWatch", "startExercise quick=" + lowLatency + " calories=" + energy);
        ListenableFuture<Void> start = exercise.startExerciseAsync(config.build());
        start.addListener(() -> {
            try {
                start.get();
                // If a stop or a failure came while the start was pending, the exercise that has
                // just started is ended at once.
                if (!starting) { exercise.endExerciseAsync(); return; }
                running = true; starting = false; status = "Пульс на телефон";
                // journal.begin decides whether checkpoints are written, and only durable sessions
                // with calories try it.
                journaled = durable && energy && journal.begin(kcalSession);
                Log.i("KorsWatch", "exercise started");
                getSystemService(NotificationManager.class).cancel(2);
                restoreRestAlarm(); startMotion();
            } catch (Exception e) {
                log("startExercise calories=" + energy, e);
                // Calories are dropped on the retry, so there is at most one retry. A failure
                // while not starting goes straight to fail.
                if (energy && starting) startExercise(lowLatency, false);   // повтор без калорий
                else fail("Не удалось запустить датчик пульса");
            }
        }, getMainExecutor());
    }

    private void registerCallback() {
        callback = new ExerciseUpdateCallback() {
            @Override public void onRegistered() {}
            @Override public void onRegistrationFailed(Throwable error) { log("registration", error); fail("Датчик пульса недоступен"); }
            @Override public void onExerciseUpdateReceived(ExerciseUpdate update) {
                // Updates for a callback that has since been replaced or cleared, or that arrive
                // while idle, are ignored.
                if (this != callback || (!running && !starting)) return;
                boolean complete = update.getExerciseStateInfo().getState().isEnded();
                // In durable sessions, an exercise that began more than 3 seconds before the phone
                // session is ignored entirely. For example, a session at 100000 drops an exercise
                // that started at 96000.
                if (durable && update.getStartTime() != null && update.getStartTime().toEpochMilli() < kcalSession - 3000) return;
                try {   // ошибка калорий не мешает обработке завершения
                    CumulativeDataPoint<Double> data = update.getLatestMetrics().getData(DataType.CALORIES_TOTAL);
                    // The total is cumulative from kcalSince, so each update replaces the previous
                    // value rather than adding to it.
                    if (data != null && data.getTotal() >= 0) {
                        kcalTotal = data.getTotal();
                        kcalSince = data.getStart().toEpochMilli();
                        if (journaled) journal.checkpoint(kcalSession, kcalSince,
                                data.getEnd().toEpochMilli(), kcalTotal, complete);
                    }
                } catch (Exception e) { log("calories", e); }
                // The ended state finishes the workout only while running. During starting, the
                // start chain handles it.
                if (complete) { if (running) finishWorkout(); return; }
                // No heart rate is sent once the end has been requested.
                if (ending) return;
                List<SampleDataPoint<Double>> values = update.getLatestMetrics().getData(DataType.HEART_RATE_BPM);
                if (!values.isEmpty()) {
                    // Only the newest sample in a batch is used, rounded: 72.6 becomes 73 and is
                    // sent, while 250 is dropped as out of range.
                    int next = (int) Math.round(values.get(values.size() - 1).getValue());
                    if (next >= 30 && next <= 240) sendHeart(next);
                }
            }
            @Override public void onLapSummaryReceived(ExerciseLapSummary summary) {}
            @Override public void onAvailabilityChanged(DataType<?, ?> type, Availability availability) {}
        };
        exercise.setUpdateCallback(callback);
    }

    private void startMotion() {
        // The sampler is created once and reused across workouts.
        if (motion == null) motion = new MotionSampler(this);
        motion.start();
    }

    private void restoreRestAlarm() {
        // Reads the rest deadline the phone stored, so a rest begun before the exercise ran still
        // gets its beep.
        try { scheduleRest(new JSONObject(getSharedPreferences("phone-session", MODE_PRIVATE)
                .getString("state", "{}")).optLong("restUntil", 0)); }
        catch (Exception e) { log("restoreRest", e); }
    }

    private void sendHeart(int next) {
        // The reading is stored before sending, so local readers see it even if delivery fails.
        currentBpm = next; sampleTime = System.currentTimeMillis();
        try {
            JSONObject message = new JSONObject().put("bpm", next).put("ts", sampleTime);
            // Calories are rounded to one decimal, for example 123.456 becomes 123.5. They are
            // sent only once a total and its start are known, and session may be 0.
            if (kcalTotal >= 0 && kcalSince > 0) message.put("kcal", Math.round(kcalTotal * 10) / 10.0)
                    .put("since", kcalSince).put("session", kcalSession);
            byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
            Wearable.getNodeClient(this).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    if (nodes.isEmpty()) status = "Телефон не подключён";
                    // Each node's result overwrites status, so the last send to complete decides
                    // it.
                    for (Node node : nodes) Wearable.getMessageClient(this)
                        .sendMessage(node.getId(), "/korsfit/hr", payload)
                        .addOnSuccessListener(r -> status = "Пульс на телефон")
                        .addOnFailureListener(e -> status = "Нет связи с телефоном");
                })
                .addOnFailureListener(e -> status = "Нет связи с телефоном");
        } catch (Exception e) { status = "Ошибка передачи пульса"; }
    }

    private static void log(String action, Throwable error) {
        Log.w("KorsWatch", action + " failed", error);
    }

    /**
     * Called from any step of the start chain or the callback. Once starting is false, listeners
     * still pending drop their results.
     */
    private void fail(String message) {
        Log.w("KorsWatch", "fail: " + message);
        if (motion != null) motion.stop();
        // An exercise already running (adopted, or started before its callback failed) is ended
        // here, because onDestroy ends one only while running is still true.
        if (running && !ending) exercise.endExerciseAsync();
        status = message; running = false; starting = false;
        // This removes the notification and stops the service. The remaining cleanup runs in
        // onDestroy via clearWorkout, which keeps this message.
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    private void stopWorkout(long endedAt) {
        // A later STOP still updates finishAt while the end is pending.
        if (endedAt > 0) finishAt = endedAt;
        if (ending) return;
        // Not running yet: finish at once. Clearing starting there makes the pending start end its
        // exercise.
        if (!running) { finishWorkout(); return; }
        ending = true;
        if (motion != null) motion.stop();
        if (restBeep != null) restAlarm.removeCallbacks(restBeep);
        // If the ended state never reaches the callback, the timeout finishes the workout after 8
        // seconds.
        handler.postDelayed(finishTimeout, 8000);
        try {
            ListenableFuture<Void> end = exercise.endExerciseAsync();
            end.addListener(() -> {
                // ending is false again once clearWorkout has run, so a late completion does
                // nothing.
                if (!ending) return;
                try { end.get(); } catch (Exception e){ log("finishExercise", e); finishWorkout(); }
            }, getMainExecutor());
        } catch (Exception e) { log("finishExercise", e); finishWorkout(); }
    }

    private void finishWorkout() {
        clearWorkout();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Returning null means the service cannot be bound, only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private void clearWorkout() {
        // The journal entry is closed only when both the phone's end time and a bound session are
        // known.
        if (finishAt > 0 && kcalSession > 0) journal.close(kcalSession, finishAt);
        handler.removeCallbacks(finishTimeout);
        if (restBeep != null) restAlarm.removeCallbacks(restBeep);
        restBeep = null;
        scheduledRest = 0;
        if (motion != null) motion.stop();
        // All shared static state goes back to idle values for readers outside the service. The
        // status changes only when a workout was under way, so a failure's message stays.
        if (running || starting) status = "Тренировка остановлена";
        running = false; starting = false; ending = false; journaled = false; kcalSession = 0; finishAt = 0; currentBpm = 0; sampleTime = 0; kcalTotal = -1; kcalSince = 0;
        if (callback != null && exercise != null) {
            exercise.clearUpdateCallbackAsync(callback);
            // Setting callback to null makes any late update from the old callback fail the
            // identity check.
            callback = null;
        }
    }

    @Override public void onDestroy() {
        // Covers destruction without a STOP, such as the system stopping the service, so the
        // exercise does not keep running.
        if (running && !ending && exercise != null) exercise.endExerciseAsync();
        clearWorkout(); super.onDestroy();
    }
}
