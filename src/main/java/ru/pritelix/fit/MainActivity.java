/*
 * Hosts a web interface loaded from the app's assets in a WebView and exposes a native object
 * named "Native" through which the page reaches local state, photos, backups, timers, calls,
 * notifications, watch, health and Bluetooth features. The page calls Bridge methods on a WebView
 * background thread, so view work is posted to the UI thread, and native code answers by
 * evaluating window.Kors callbacks in the page, mostly guarded so a missing handler does nothing.
 * Static entry points reach the current activity through the weak watchTarget reference set in
 * onResume. Activity results are dispatched by request code, with pending callbacks, URIs and text
 * kept in fields between launch and result.
 */
package ru.pritelix.fit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Caps the running sum of decompressed entry sizes while readBackup walks an archive (1 GiB),
     * independent of the per-entry limits below.
     */
    private static final long MAX_BACKUP_BYTES = 1024L * 1024 * 1024;
    /**
     * MAX_STATE_BYTES (64 MiB) bounds the state JSON everywhere it is loaded, saved, exported or
     * restored; MAX_PHOTO_BYTES (5 MiB) bounds one stored, read, archived or restored photo.
     */
    private static final int MAX_STATE_BYTES = 64 * 1024 * 1024, MAX_PHOTO_BYTES = 5 * 1024 * 1024;
    /**
     * Activity request codes must stay distinct from each other because onActivityResult
     * dispatches on them alone; REQUEST_MEDIA is instead a permission request code and must not
     * clash with 10 and 11, which onRequestPermissionsResult also checks.
     */
    private static final int REQUEST_MEDIA = 21, FILE_PICKER = 301, BACKUP_SAVE = 302, BACKUP_OPEN = 303;
    private static final int CONTEXT_SAVE = 304, FILE_CAMERA = 305, VOICE_INPUT = 306;

    /**
     * Static and weak so listeners and services can reach the resumed activity without keeping a
     * destroyed one alive; volatile because it is replaced on the main thread and read from other
     * threads.
     */
    private static volatile WeakReference<MainActivity> watchTarget = new WeakReference<>(null);
    /**
     * True between onResume and onPause; updateWorkoutService only starts the foreground service
     * while this is set.
     */
    static volatile boolean foreground = false;
    /**
     * The watch command the page is currently applying; while non-null, drainWatchCommands sends
     * nothing else, so commands reach the page one at a time and in queue order.
     */
    private JSONObject watchCommandInFlight;

    private WebView web;
    private FrameLayout windowRoot;
    private boolean lightUi;
    /**
     * Kept as a field so the very same listener instance that onResume adds can be removed again
     * in onPause.
     */
    private final MessageClient.OnMessageReceivedListener liveWatchListener = event -> WatchHeartListener.accept(this, event);
    /**
     * Main-looper handler shared by the rest timer, the beep sequence and the watch-command
     * timeout, so all of their runnables run on the UI thread.
     */
    private final Handler restHandler = new Handler(Looper.getMainLooper());
    private Runnable restAlarm;
    /**
     * Serialises loadState and saveState, which the page may call concurrently from WebView's
     * bridge thread, so a read never sees a half-finished AtomicFile write sequence.
     */
    private final Object stateLock = new Object();
    /**
     * pageReady is set once the asset page finishes loading and is never cleared;
     * workoutServiceRequested stops repeated startForegroundService calls while a workout stays
     * active.
     */
    private boolean pageReady = false, workoutServiceRequested;
    /**
     * Script for the latest incoming call, held until the page is ready; a newer call replaces an
     * unsent older one.
     */
    private String pendingCallJs = null;
    private OpenAiCoach ai;
    private BleHeart ble;
    /**
     * Set when the POST_NOTIFICATIONS dialog is launched and cleared when result code 10 arrives,
     * so reminder asks at most once per open dialog and requestNotifications can tell a first
     * request from a repeat.
     */
    private boolean notificationRequestStarted;
    private HealthMetrics health;
    private Ringtone ringtone;
    /**
     * Stops whatever ring started; ring posts it 45 s after starting and removes it on every call,
     * so only the most recent ring can time out.
     */
    private final Runnable ringTimeout = () -> {
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.cancel();
    };
    /**
     * The WebView file-chooser callback; it must receive onReceiveValue once, so an older one is
     * answered with null before replacement and the field is cleared after each answer.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * Content URI handed to the camera app; the FILE_CAMERA result reads and clears it.
     */
    private Uri pendingCapture;
    /**
     * A WebView media request waiting on the runtime permission dialog; only one is kept, and an
     * older one is denied when a new one arrives.
     */
    private PermissionRequest pendingMedia;
    /**
     * Text kept while the system document picker chooses where to save it; consumed by the
     * CONTEXT_SAVE and BACKUP_SAVE results.
     */
    private String pendingContext, pendingBackup;
    /**
     * Staging folder holding photos unpacked by the last readBackup; commitRestorePhotos moves
     * them into photoDir, while discardRestorePhotos or the next readBackup deletes them.
     */
    private File pendingRestoreDir;

    /**
     * Recreates the folder on each call when it is missing; the mkdirs result is not checked, so a
     * failure only shows up when a later file operation on the returned path fails.
     */
    private File photoDir() {
        File dir = new File(getFilesDir(), "photos");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A fresh AtomicFile wrapper each call; startWrite and finishWrite replace the file as a
     * whole, and failWrite leaves the previous content in place.
     */
    private AtomicFile stateFile() {
        return new AtomicFile(new File(getFilesDir(), "korsfit-state.json"));
    }

    // Сигнал окончания отдыха: серия звуковых сигналов и вибрация.
    // Если звук воспроизвести не удалось, показываем toast.
    private void playRestAlert() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            // Five 650 ms beeps start at 0, 900, 1800, 2700 and 3600 ms; the last ends at 4250 ms,
            // so releasing the generator at 4800 ms comes after every tone has finished.
            for (int i = 0; i < 5; i++) {
                restHandler.postDelayed(() -> tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 650), i * 900L);
            }
            restHandler.postDelayed(tone::release, 4800);
        } catch (RuntimeException ignored) { toast("Отдых окончен — следующий подход"); }
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The waveform waits 0 ms, then alternates 260 ms on and 640 ms off five times, so
            // each pulse starts 900 ms after the previous one, in step with the beeps; -1 plays it
            // once without repeating.
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 260, 640, 260, 640, 260, 640, 260, 640, 260}, -1));
        } catch (RuntimeException ignored) { }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Camera captures in the cache older than one hour (60 × 60 × 1000 ms) are deleted on each
        // create; listFiles returns null when the folder does not exist yet, hence the check.
        File[] staleCaptures = new File(getCacheDir(), "camera").listFiles();
        if (staleCaptures != null) for (File staleCapture : staleCaptures)
            if (staleCapture.lastModified() < System.currentTimeMillis() - 60L * 60L * 1000L) staleCapture.delete();
        web = new WebView(this);
        web.setBackgroundColor(0xFF050A0D);
        windowRoot = new FrameLayout(this);
        windowRoot.setBackgroundColor(0xFF050A0D);
        windowRoot.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= 35) {
            // Не затемняем панель навигации: её фон совпадает с фоном окна.
            getWindow().setNavigationBarContrastEnforced(false);
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // The root is padded by the system bars and display cutout so the WebView lays out
            // inside the safe area, and the returned insets have those types zeroed so the WebView
            // does not add the same space a second time.
            windowRoot.setOnApplyWindowInsetsListener((view, insets) -> {
                int barsAndCutout = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                Insets safe = insets.getInsets(barsAndCutout);
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                return new WindowInsets.Builder(insets).setInsets(barsAndCutout, Insets.NONE).build();
            });
        } else windowRoot.setFitsSystemWindows(true);
        setContentView(windowRoot);
        // Posted so the inset request runs once the root is attached and the listener above gets a
        // first pass.
        windowRoot.post(windowRoot::requestApplyInsets);
        // On API 33 and later back gestures arrive through the dispatcher, on older versions
        // through onBackPressed; both end in handleAppBack, so the page decides what back does.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleAppBack);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Registered before loadUrl so the "Native" object already exists when the page's script
        // first runs.
        web.addJavascriptInterface(new Bridge(), "Native");
        ai = new OpenAiCoach(this, web);
        health = new HealthMetrics(this, web);
        ble = new BleHeart(this, web);
        web.setWebViewClient(new WebViewClient() {
            // Only the bundled asset page counts; pageReady must be set before flushCallIntent and
            // resumeWatchWorkout because both return early while it is false.
            @Override public void onPageFinished(WebView view, String url) {
                if (url.startsWith("file:///android_asset/")) {
                    sendCachedWatchHeart();
                    pageReady = true;
                    flushCallIntent();
                    resumeWatchWorkout();
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Asset URLs keep loading in the WebView, https links go to an external app, and
                // every other scheme is blocked by returning true without opening anything.
                if ("file".equals(target.getScheme()) && "android_asset".equals(target.getHost())) return false;
                if ("https".equals(target.getScheme()))
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Each page dialog becomes a themed AlertDialog, and every path out of it resolves the
            // JsResult once; dismissing the confirm dialog by back counts as "No", while
            // dismissing an alert counts as acknowledged.
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this, dialogTheme()).setTitle("KORS FIT").setMessage(message)
                    .setPositiveButton("Да", (dialog, button) -> result.confirm())
                    .setNegativeButton("Нет", (dialog, button) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this, dialogTheme()).setTitle("KORS FIT").setMessage(message)
                    .setPositiveButton("Понятно", (dialog, button) -> result.confirm())
                    .setOnCancelListener(dialog -> result.confirm()).show();
                return true;
            }
            @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) {
                EditText input = new EditText(new ContextThemeWrapper(MainActivity.this, dialogTheme()));
                input.setSingleLine(true);
                // A null default value is shown as an empty field; the typed text is returned on
                // confirm, and cancel or dismissal returns no value.
                input.setText(value == null ? "" : value);
                new AlertDialog.Builder(MainActivity.this, dialogTheme()).setTitle("KORS FIT").setMessage(message)
                    .setView(input)
                    .setPositiveButton("Отправить", (dialog, button) -> result.confirm(input.getText().toString()))
                    .setNegativeButton("Отмена", (dialog, button) -> result.cancel())
                    .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Only requests from file: origins are considered. With both runtime
                    // permissions already granted every requested resource is granted at once;
                    // otherwise the request waits in pendingMedia while both CAMERA and
                    // RECORD_AUDIO are asked for together.
                    if (!String.valueOf(request.getOrigin()).startsWith("file:")) { request.deny(); return; }
                    if (mediaAllowed()) { request.grant(request.getResources()); return; }
                    if (pendingMedia != null) pendingMedia.deny();
                    pendingMedia = request;
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_MEDIA);
                });
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier chooser that never got an answer is closed with null so its page
                // input does not stay blocked.
                if (upload != null) upload.onReceiveValue(null);
                upload = callback;
                try {
                    if (params.isCaptureEnabled()) {
                        // The capture target is a content URI named by a random UUID; ClipData
                        // plus the read and write grant flags pass access to that URI to the
                        // camera app, and the FILE_CAMERA result later checks the matching staged
                        // file in the cache.
                        pendingCapture = CaptureProvider.uriFor(MainActivity.this, UUID.randomUUID().toString());
                        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        capture.putExtra(MediaStore.EXTRA_OUTPUT, pendingCapture);
                        capture.setClipData(ClipData.newRawUri("photo", pendingCapture));
                        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(capture, FILE_CAMERA);
                    } else startActivityForResult(params.createIntent(), FILE_PICKER);
                } catch (Exception e) {
                    // If no camera or picker app can be launched, the pending state is reset and
                    // the page gets null straight away so its file input is released.
                    upload = null; pendingCapture = null; callback.onReceiveValue(null);
                    toast("Не удалось открыть камеру или галерею");
                }
                return true;
            }
        });
        web.loadUrl("file:///android_asset/index.html");
        // Covers a launch from a call notification; pageReady is still false here, so the call
        // script waits in pendingCallJs until onPageFinished.
        handleCallIntent(getIntent());
        // The push token is fetched asynchronously and stored in the "push" preferences, so
        // pushToken returns "" until it arrives; any exception from messaging setup is swallowed.
        try { FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply()); }
        catch (Exception ignored) { }
    }

    /**
     * Runs on a named background thread; the page is told to re-read the license when checkin
     * reports a change, and always after an explicit refresh so a refresh request always gets a
     * callback.
     */
    private void licenseCheckin(boolean refresh) {
        new Thread(() -> {
            boolean changed = LicenseManager.checkin(getApplicationContext(), refresh);
            if ((changed || refresh) && web != null) runOnUiThread(() -> web.evaluateJavascript(
                "window.Kors&&Kors.licenseChanged&&Kors.licenseChanged()", null));
        }, "license-checkin").start();
    }

    /**
     * Called by other classes; WebView calls belong on the UI thread, so callers need to already
     * be on it.
     */
    void refreshUpdateGate() {
        if (web != null) web.evaluateJavascript(
            "window.Kors&&Kors.licenseChanged&&Kors.licenseChanged()", null);
    }

    /**
     * The percentage is an int concatenated directly into the script, so no quoting is needed.
     */
    void updateDownloadProgress(int percent) {
        if (web != null) web.evaluateJavascript(
            "window.Kors&&Kors.updateProgress&&Kors.updateProgress(" + percent + ")", null);
    }

    /**
     * Order of effects: mark foreground, check license and updates, become the static watch
     * target, listen to live watch messages, resync the workout (a no-op until the page is ready),
     * reconcile results, then resend the cached heart rate after 1 s and refresh AI status and
     * quick entries after 450 and 600 ms.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        licenseCheckin(false);
        UpdateManager.autoCheck(this);
        // A new weak reference on each resume, so static callbacks always reach the most recently
        // resumed instance.
        watchTarget = new WeakReference<>(this);
        Wearable.getMessageClient(this).addListener(liveWatchListener);
        resumeWatchWorkout();
        WatchWorkoutResults.reconcile(this);
        web.postDelayed(this::sendCachedWatchHeart, 1_000);
        if (ai != null) ai.refreshIfNeeded();
        if (web != null) web.postDelayed(() -> web.evaluateJavascript(
            "window.Kors&&Kors.refreshAiStatus&&Kors.refreshAiStatus()", null), 450);
        // Применяем быстрые записи, накопленные, пока приложение было в фоне.
        if (web != null) web.postDelayed(() -> web.evaluateJavascript(
            "window.Kors&&Kors.applyQuick&&Kors.applyQuick()", null), 600);
    }

    // Применяет быстрые записи в уже открытой странице без перезапуска.
    static void applyQuickEntries() {
        // Callable from any thread; it does nothing when no activity has been resumed or the
        // referenced one has been collected.
        MainActivity activity = watchTarget.get();
        if (activity != null && activity.web != null) activity.runOnUiThread(() ->
            activity.web.evaluateJavascript("window.Kors&&Kors.applyQuick&&Kors.applyQuick()", null));
    }

    @Override protected void onPause() {
        // Cleared before super so the service rule sees the change at once; watchTarget is kept
        // until onDestroy, so static paths still reach a paused activity while the live listener
        // stops.
        foreground = false;
        super.onPause();
        Wearable.getMessageClient(this).removeListener(liveWatchListener);
    }

    @Override protected void onDestroy() {
        if (ble != null) ble.disconnect();
        // Cleared only when this instance is still the target, since a newer instance may already
        // have replaced it.
        if (watchTarget.get() == this) watchTarget.clear();
        super.onDestroy();
    }

    /**
     * Static entry for heart-rate events arriving off the UI thread; it hops to the UI thread
     * before touching the WebView.
     */
    static void acceptWatchHeart(int bpm, long timestamp, double energy, long start, long session) {
        MainActivity activity = watchTarget.get();
        if (activity != null) activity.runOnUiThread(() ->
            activity.showWatchHeart(bpm, timestamp, energy, start, session));
    }

    static void onWatchWorkoutResult() {
        MainActivity activity = watchTarget.get();
        if (activity != null) activity.runOnUiThread(activity::refreshWatchResults);
    }

    private void refreshWatchResults() {
        // The optional-chaining call evaluates to undefined without error when the page has no
        // such handler.
        if (pageReady && web != null) web.evaluateJavascript("window.Kors?.refreshWatchResults?.()", null);
    }

    private void resumeWatchWorkout() {
        if (!pageReady || web == null) return;
        // Сверяем тренировку с часами, затем применяем накопленные команды и результаты.
        web.evaluateJavascript("window.Kors?.syncWorkoutWithWatch?.()",
            value -> drainWatchCommands());
        // Issued right after the sync call rather than in its callback, so results refresh without
        // waiting for the sync to finish.
        refreshWatchResults();
    }

    private void updateWorkoutService(boolean active) {
        if (web == null || isDestroyed()) return;
        // During an active workout the renderer keeps important priority even when not visible;
        // when inactive that priority is waived while hidden.
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !active);
        Intent service = new Intent(this, WorkoutConnectionService.class);
        // Inactive always stops the service and resets the flag; active starts it only while in
        // the foreground and not already requested, and a refused start is logged, leaving the
        // flag false so a later call can try again.
        if (!active) {
            stopService(service);
            workoutServiceRequested = false;
        } else if (foreground && !workoutServiceRequested) {
            try {
                startForegroundService(service);
                workoutServiceRequested = true;
            } catch (RuntimeException error) {
                Log.w("KorsWatch", "Could not start workout connection", error);
            }
        }
    }

    static void dispatchWatchCommands() {
        MainActivity activity = watchTarget.get();
        if (activity != null) activity.runOnUiThread(activity::drainWatchCommands);
    }

    /**
     * Takes the head of the queue with peek, so nothing is removed until the page confirms it; the
     * guard keeps one command in flight at a time.
     */
    private void drainWatchCommands() {
        if (!pageReady || web == null || isDestroyed() || watchCommandInFlight != null) return;
        JSONObject command = WatchCommandListener.peek(this);
        if (command == null) return;
        watchCommandInFlight = command;
        // A non-counted partial wake lock held for at most 10 s keeps the CPU awake while the page
        // processes the command; because it is not counted, one release in the callback is enough.
        android.os.PowerManager.WakeLock wake = getSystemService(android.os.PowerManager.class)
            .newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "KORS FIT:watch-command");
        wake.setReferenceCounted(false);
        wake.acquire(10_000);
        // If the page never answers, the in-flight slot frees itself after 10 s; the identity
        // check stops this timeout from clearing a newer command.
        restHandler.postDelayed(() -> {
            if (watchCommandInFlight == command) watchCommandInFlight = null;
        }, 10_000);
        // The action is quoted as a JS string literal and the session appended as a number, e.g.
        // action "pause" with session 1700 gives window.Kors?.watchAction?.("pause",1700).
        String call = "window.Kors?.watchAction?.(" + JSONObject.quote(command.optString("action"))
            + "," + command.optLong("session") + ")";
        // The callback value is the script result as JSON text: true arrives as "true", a missing
        // handler as "null". Only "true" acknowledges and drains the next command; any other value
        // leaves the command queued until the next drain trigger.
        web.evaluateJavascript(call, value -> {
            if (wake.isHeld()) wake.release();
            if (watchCommandInFlight != command) return;
            watchCommandInFlight = null;
            // Команда часов подтверждается только после того, как интерфейс её применил;
            // иначе она остаётся в очереди.
            if ("true".equals(value)) {
                WatchCommandListener.acknowledge(this, command);
                drainWatchCommands();
            }
        });
    }

    /**
     * The web check runs on the caller's thread and the evaluate runs on the UI thread.
     */
    static void acceptWatchMotion(long ts, double slow, double fast) {
        MainActivity activity = watchTarget.get();
        if (activity == null || activity.web == null) return;
        try {
            // The payload is serialised and then quoted again, so the page receives a JSON string
            // it has to parse itself rather than an object literal.
            JSONObject payload = new JSONObject().put("ts", ts).put("slow", slow).put("fast", fast);
            String json = payload.toString();
            activity.runOnUiThread(() -> activity.web.evaluateJavascript(
                "window.Kors&&Kors.motionEvent&&Kors.motionEvent(" + JSONObject.quote(json) + ")", null));
        } catch (Exception ignored) { }
    }

    /**
     * Replays the last stored watch heart rate if it is positive and under 120 s old, e.g. a
     * reading from 90 s ago is shown and one from 130 s ago is skipped; energy -1 keeps the
     * workout fields out of the event.
     */
    private void sendCachedWatchHeart() {
        int bpm = getSharedPreferences("watch-heart", MODE_PRIVATE).getInt("bpm", 0);
        long timestamp = getSharedPreferences("watch-heart", MODE_PRIVATE).getLong("ts", 0);
        if (bpm > 0 && System.currentTimeMillis() - timestamp < 120_000)
            showWatchHeart(bpm, timestamp, -1, 0, 0);
    }

    private void showWatchHeart(int bpm, long timestamp, double energy, long start, long session) {
        if (web == null) return;
        try {
            JSONObject payload = new JSONObject().put("bpm", bpm).put("ts", timestamp);
            // The kcal, since and session fields are added only when energy is non-negative and a
            // start time is positive, so cached replays send just bpm and ts.
            if (energy >= 0 && start > 0) payload.put("kcal", energy).put("since", start).put("session", session);
            String json = payload.toString();
            web.evaluateJavascript(
                "window.Kors&&Kors.watchEvent&&Kors.watchEvent(" + JSONObject.quote(json) + ")", null);
        } catch (Exception ignored) { }
    }

    /**
     * Follows lightUi, which only Bridge.uiTheme sets; until the page reports a theme, dialogs use
     * the dark style.
     */
    private int dialogTheme() {
        return lightUi ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                       : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    private void handleAppBack() {
        // When the page has no Kors.back handler the expression yields null and back does nothing.
        if (web != null) web.evaluateJavascript("window.Kors && Kors.back ? Kors.back() : null", null);
    }

    /**
     * super is not called, so the back button never finishes the activity directly.
     */
    @Override public void onBackPressed() { handleAppBack(); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Code 10 is the notification permission dialog; the flag is reset so a later request can
        // ask again, and an empty result (dialog interrupted) is treated like a denial.
        if (code == 10) {
            notificationRequestStarted = false;
            if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
                toast("Уведомления отключены в Android. Включи разрешение в настройках телефона, если они нужны.");
        }
        // Code 11 results are handed to health, which then refreshes its data when its permissions
        // are now held.
        if (code == 11 && health != null) {
            health.event("healthPermissions", true);
            if (health.hasPermissions()) health.refresh();
        }
        // Grants only the subset of requested WebView resources whose Android permission is now
        // held, e.g. camera granted and microphone denied grants only video capture; other
        // resource types are never granted here.
        if (code == REQUEST_MEDIA && pendingMedia != null) {
            PermissionRequest granted = pendingMedia; pendingMedia = null;
            java.util.List<String> allowed = new java.util.ArrayList<>();
            for (String resource : granted.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) allowed.add(resource);
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) allowed.add(resource);
            }
            if (allowed.isEmpty()) {
                granted.deny();
                toast("Без доступа к камере и микрофону тренер тебя не увидит. Разрешение можно дать в настройках телефона.");
            } else {
                granted.grant(allowed.toArray(new String[0]));
            }
        }
        // Any REQUEST_MEDIA result also starts a BLE scan once ble.allowed() is true,
        // independently of the media branch above.
        if (code == REQUEST_MEDIA && ble != null && ble.allowed()) ble.scan();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleCallIntent(intent);
    }

    private void handleCallIntent(Intent intent) {
        // The "incomingCall" extra carries the call id; it is removed after reading so handling
        // the same Intent object again does nothing.
        if (intent == null || !intent.hasExtra("incomingCall")) return;
        // Убираем уведомление о звонке и показываем экран поверх блокировки.
        CallPushService.cancel(this);
        // On API 27 and later the activity shows over the lock screen and wakes the display;
        // callAudio(false) turns both off again.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        String callId = intent.getStringExtra("incomingCall");
        boolean answer = intent.getBooleanExtra("answerCall", false);
        intent.removeExtra("incomingCall");
        // A null id becomes an empty string, e.g. id "c1" answered gives
        // window.Kors&&Kors.incomingCall&&Kors.incomingCall("c1",true).
        pendingCallJs = "window.Kors&&Kors.incomingCall&&Kors.incomingCall("
            + JSONObject.quote(callId == null ? "" : callId) + "," + answer + ")";
        flushCallIntent();
    }

    // Передаёт отложенный звонок странице, когда она загружена, с задержкой 1.2 с.
    private void flushCallIntent() {
        if (!pageReady || pendingCallJs == null || web == null) return;
        // The script is taken and cleared before posting, so a second flush cannot deliver the
        // same call twice.
        String js = pendingCallJs;
        pendingCallJs = null;
        web.postDelayed(() -> web.evaluateJavascript(js, null), 1200);
    }

    /**
     * True only when both permissions are granted; with either missing, the media request goes
     * through the permission dialog.
     */
    private boolean mediaAllowed() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts to the UI thread, so it can be called from background threads and bridge methods.
     */
    private void toast(String value) {
        runOnUiThread(() -> Toast.makeText(this, value, Toast.LENGTH_LONG).show());
    }

    /**
     * Reads in 8 KiB chunks and throws as soon as the collected size exceeds limit, so exactly
     * limit bytes is accepted and at most limit plus one chunk is buffered. The stream is not
     * closed here, which lets readBackup read one zip entry without ending the archive.
     */
    private byte[] readAll(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            if (out.size() > limit) throw new IllegalArgumentException("Превышен лимит размера");
        }
        return out.toByteArray();
    }

    private boolean isJpeg(byte[] data) {
        // Accepts data of at least four bytes whose first three are 255, 216, 255, the start
        // sequence of JPEG files; nothing beyond that is checked.
        return data.length >= 4 && (data[0] & 255) == 255 && (data[1] & 255) == 216 && (data[2] & 255) == 255;
    }

    private void writeZip(OutputStream raw, String state) throws Exception {
        java.util.Set<String> referenced = new java.util.HashSet<>();
        // Collects file names from every quoted "photo:<36 characters>" value in the state text,
        // the form storePhoto returns; e.g. "photo:<uuid>" adds "<uuid>.jpg" to the set.
        java.util.regex.Matcher match = java.util.regex.Pattern
            .compile("\\\"photo:([a-f0-9-]{36})\\\"").matcher(state);
        while (match.find()) referenced.add(match.group(1) + ".jpg");
        // Проверяем все ссылки ДО записи архива: нельзя записать неполный .zip
        // и только потом обнаружить, что одно фото отсутствует или повреждено.
        for (String name : referenced) {
            // A referenced photo that is missing, shorter than four bytes or over the size limit
            // aborts the backup before any archive bytes are written.
            File photo = new File(photoDir(), name);
            if (!photo.isFile() || photo.length() < 4 || photo.length() > MAX_PHOTO_BYTES)
                throw new IllegalArgumentException("Не найдено фото для резервной копии: " + name);
        }
        try (ZipOutputStream zip = new ZipOutputStream(raw)) {
            // state.json is always the first entry, which readBackup does not depend on but keeps
            // archives in a fixed layout.
            zip.putNextEntry(new ZipEntry("state.json"));
            zip.write(state.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            File[] photos = photoDir().listFiles();
            // Listing the folder and filtering by the set writes each referenced photo once and
            // leaves out unreferenced files.
            if (photos != null) for (File photo : photos) {
                // Копируем только фотографии, на которые действительно ссылается
                // текущее состояние.
                if (!photo.isFile() || !referenced.contains(photo.getName()) ||
                    photo.length() > MAX_PHOTO_BYTES) continue;
                zip.putNextEntry(new ZipEntry("photos/" + photo.getName()));
                try (InputStream in = new FileInputStream(photo)) {
                    byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) != -1) zip.write(buf, 0, n);
                }
                zip.closeEntry();
            }
        }
    }

    private String readBackup(InputStream raw) throws Exception {
        // Marks the start, reads two bytes and resets, so the full stream is still read
        // afterwards; "PK" marks a zip archive, anything else is read as plain JSON text up to
        // MAX_STATE_BYTES.
        BufferedInputStream in = new BufferedInputStream(raw); in.mark(8);
        int a = in.read(), b = in.read(); in.reset();
        if (a != 'P' || b != 'K') return new String(readAll(in, MAX_STATE_BYTES), StandardCharsets.UTF_8);
        // Photos are unpacked into a randomly named cache folder so nothing in photoDir changes
        // until commitRestorePhotos.
        File stage = new File(getCacheDir(), "restore-" + UUID.randomUUID());
        if (!stage.mkdirs()) throw new IllegalArgumentException("Не удалось подготовить восстановление");
        String state = null;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            long total = 0; ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                int limit = "state.json".equals(name) ? MAX_STATE_BYTES : MAX_PHOTO_BYTES;
                // Only state.json and photos/ followed by 8 to 70 letters, digits or hyphens plus
                // .jpg are allowed; any other entry, including directories, aborts the whole
                // restore, and the accepted names contain no further separator.
                if (!"state.json".equals(name) && !name.matches("photos/[a-zA-Z0-9-]{8,70}\\.jpg"))
                    throw new IllegalArgumentException("Недопустимый файл в архиве");
                // Each entry is capped by its own limit and all entries together by
                // MAX_BACKUP_BYTES, e.g. a 5 MiB photo passes while 5 MiB plus one byte throws.
                byte[] data = readAll(zip, limit); total += data.length;
                if (total > MAX_BACKUP_BYTES) throw new IllegalArgumentException("Архив слишком большой");
                // The state text is parsed once only to reject invalid JSON; if the archive holds
                // several state.json entries, the last one wins.
                if ("state.json".equals(name)) { state = new String(data, StandardCharsets.UTF_8); new JSONObject(state); }
                else {
                    if (!isJpeg(data)) throw new IllegalArgumentException("Повреждённое фото в архиве");
                    // Распаковываем только внутрь временной папки, которая затем будет удалена.
                    // Настоящие фотографии в photoDir() не изменяются до явного подтверждения.
                    File photo = new File(stage, name.substring("photos/".length()));
                    try (FileOutputStream out = new FileOutputStream(photo)) { out.write(data); }
                }
                zip.closeEntry();
            }
        } catch (Exception e) {
            // On any failure the staging folder is removed and the exception rethrown, so the
            // caller reports it and pendingRestoreDir keeps the earlier staged restore.
            deleteStage(stage);
            throw e;
        }
        // An archive with photos but no state.json is rejected and its staged photos deleted.
        if (state == null) {
            deleteStage(stage);
            throw new IllegalArgumentException("Не найден state.json");
        }
        // Only one restore can be pending; an older staged folder is deleted when a new one takes
        // its place.
        deleteStage(pendingRestoreDir);
        pendingRestoreDir = stage;
        return state;
    }

    private void deleteStage(File stage) {
        // Deletes one level only, which is enough because readBackup writes flat files into the
        // stage.
        if (stage == null) return;
        File[] files = stage.listFiles();
        if (files != null) for (File file : files) file.delete();
        stage.delete();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Voice, picker and camera results are handled before the RESULT_OK check, because a
        // cancelled chooser still has to be answered with null.
        if (code == VOICE_INPUT) {
            if (result == RESULT_OK && data != null) {
                java.util.ArrayList<String> items =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Берём первый, основной вариант распознавания.
                if (items != null && !items.isEmpty() && web != null)
                    web.evaluateJavascript("window.Kors&&Kors.voiceResult("
                        + JSONObject.quote(items.get(0)) + ")", null);
            }
            return;
        }
        if (code == FILE_PICKER && upload != null) {
            Uri[] files = null;
            // Из множественного выбора передаём не больше четырёх файлов.
            if (result == RESULT_OK && data != null && data.getClipData() != null) {
                ClipData clip = data.getClipData();
                int count = Math.min(4, clip.getItemCount());
                files = new Uri[count];
                for (int i = 0; i < count; i++) files[i] = clip.getItemAt(i).getUri();
            } else files = WebChromeClient.FileChooserParams.parseResult(result, data);
            upload.onReceiveValue(files);
            upload = null;
            return;
        }
        if (code == FILE_CAMERA) {
            // The capture URI is cleared first so it is never reused; an OK result counts only
            // when the staged file cache/camera/<last path segment>.jpg exists and is non-empty,
            // otherwise the page gets null.
            Uri capture = pendingCapture; pendingCapture = null;
            if (upload == null) return;
            boolean ready = result == RESULT_OK && capture != null;
            if (ready) try {
                File stagedPhoto = new File(new File(getCacheDir(), "camera"),
                    capture.getLastPathSegment() + ".jpg");
                ready = stagedPhoto.isFile() && stagedPhoto.length() > 0;
            } catch (Exception ignored) { ready = false; }
            upload.onReceiveValue(ready ? new Uri[]{capture} : null);
            upload = null;
            return;
        }
        if (result != RESULT_OK || data == null) return;
        // The backup text is taken and cleared before the thread starts; writing the zip runs off
        // the UI thread, and each outcome is reported by toast.
        if (code == BACKUP_SAVE && pendingBackup != null) {
            String state = pendingBackup; pendingBackup = null;
            Uri target = data.getData();
            new Thread(() -> {
                try (OutputStream out = getContentResolver().openOutputStream(target)) {
                    if (out == null) throw new IllegalArgumentException("Файл недоступен"); writeZip(out, state);
                    toast("Копия данных и фотографий сохранена");
                } catch (Exception e) { toast("Ошибка резервного копирования: " + e.getMessage()); }
            }).start();
            return;
        }
        if (code == CONTEXT_SAVE && pendingContext != null) {
            // Written on the UI thread; pendingContext is cleared in finally so it goes away on
            // success and failure alike.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out == null) throw new IllegalArgumentException("Файл недоступен");
                out.write(pendingContext.getBytes(StandardCharsets.UTF_8)); toast("Контекст тренера сохранён");
            } catch (Exception e) { toast("Ошибка экспорта: " + e.getMessage()); }
            finally { pendingContext = null; }
            return;
        }
        if (code == BACKUP_OPEN) {
            Uri source = data.getData();
            // The backup is read and validated off the UI thread; only the state text goes to the
            // page, while photos stay staged until the page calls commitRestorePhotos or
            // discardRestorePhotos.
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    if (in == null) throw new IllegalArgumentException("Не удалось открыть копию");
                    String state = readBackup(in); new JSONObject(state);
                    runOnUiThread(() -> web.evaluateJavascript("window.Kors.importBackup(" + JSONObject.quote(state) + ")", null));
                } catch (Exception e) { toast("Ошибка восстановления: " + e.getMessage()); }
            }).start();
        }
    }

    /**
     * Exposed to the page as "Native"; its methods run on a WebView background thread, so anything
     * touching views is posted with runOnUiThread, and return values go back to the script
     * synchronously.
     */
    private class Bridge {
        @JavascriptInterface public void uiTheme(boolean light, String background) {
            // Only a #RRGGBB colour is accepted, otherwise a fallback for the light or dark theme
            // is used, e.g. "#fff" falls back; light themes also switch the bar icons to the dark
            // appearance.
            int fallback = light ? 0xFFFAFAFA : 0xFF07111D;
            int color = background != null && background.matches("#[0-9a-fA-F]{6}")
                ? android.graphics.Color.parseColor(background) : fallback;
            runOnUiThread(() -> {
                lightUi = light;
                windowRoot.setBackgroundColor(color);
                web.setBackgroundColor(color);
                if (Build.VERSION.SDK_INT < 35) {
                    getWindow().setStatusBarColor(color);
                    getWindow().setNavigationBarColor(color);
                }
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller != null) controller.setSystemBarsAppearance(
                        light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                } else {
                    android.view.View decor = getWindow().getDecorView();
                    // Before API 30 both light flags are cleared and then set again only for light
                    // themes, leaving other visibility flags untouched.
                    decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                        & ~(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                        | (light ? android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
                }
            });
        }
        @JavascriptInterface public String appVersion() {
            // A fixed version string is returned when package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return "0.15.5"; }
        }
        @JavascriptInterface public void startRest(int seconds) {
            runOnUiThread(() -> {
                // Any running timer is cancelled first, so a value outside 1 to 600 seconds, such
                // as 0, only cancels; e.g. 90 fires the alert after 90 000 ms.
                if (restAlarm != null) restHandler.removeCallbacks(restAlarm);
                restAlarm = null;
                if (seconds < 1 || seconds > 600) return;
                restAlarm = () -> { playRestAlert(); restAlarm = null; };
                restHandler.postDelayed(restAlarm, seconds * 1000L);
            });
        }
        @JavascriptInterface public void playRestSignal() {
            runOnUiThread(MainActivity.this::playRestAlert);
        }
        @JavascriptInterface public void haptic(String kind) {
            runOnUiThread(() -> {
                if (web == null) return;
                // CONFIRM is used only for "confirm" on API 30 and later; every other kind, and
                // older versions, get the keyboard-press effect.
                int effect = "confirm".equals(kind) && Build.VERSION.SDK_INT >= 30
                    ? android.view.HapticFeedbackConstants.CONFIRM
                    : android.view.HapticFeedbackConstants.KEYBOARD_PRESS;
                web.performHapticFeedback(effect);
            });
        }
        @JavascriptInterface public void syncWatchTheme(String payload) {
            // Payloads over 256 characters are ignored; the theme goes to the watch as an urgent
            // data item, and a failure is only logged.
            if (payload == null || payload.length() > 256) return;
            try {
                PutDataRequest data = PutDataRequest.create("/korsfit/theme")
                    .setData(payload.getBytes(StandardCharsets.UTF_8))
                    .setUrgent();
                Wearable.getDataClient(MainActivity.this).putDataItem(data);
            } catch (RuntimeException error) {
                Log.w("KorsWatch", "Could not sync the phone theme", error);
            }
        }
        @JavascriptInterface public String watchWorkoutResults() {
            return WatchWorkoutResults.stored(MainActivity.this);
        }
        @JavascriptInterface public void finishWatchWorkout(long session, long end) {
            WatchWorkoutResults.requestFinish(MainActivity.this, session, end);
        }
        @JavascriptInterface public void syncWatch(String payload) {
            // Accepts up to 3000 characters of JSON; an active workout sets the watch session to
            // startedAt and an inactive one to 0, the service is updated on the UI thread, and the
            // raw text is sent to every connected node.
            if (payload == null || payload.length() > 3000) return;
            JSONObject state;
            try { state = new JSONObject(payload); } catch (Exception ignored) { return; }
            boolean active = state.optBoolean("active");
            WatchCommandListener.setSession(MainActivity.this, active ? state.optLong("startedAt") : 0L);
            runOnUiThread(() -> updateWorkoutService(active));
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            Wearable.getNodeClient(MainActivity.this).getConnectedNodes().addOnSuccessListener(nodes -> {
                for (Node node : nodes) Wearable.getMessageClient(MainActivity.this)
                    .sendMessage(node.getId(), "/korsfit/session", data);
            });
        }
        @JavascriptInterface public void openFeedback() {
            runOnUiThread(() -> {
                // Falls back to a toast with the address when no mail app handles the mailto
                // intent.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@fitapp.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Идея для KORS FIT");
                try { startActivity(intent); }
                catch (Exception e) { toast("Нет почтового приложения. Адрес: feedback@fitapp.example"); }
            });
        }
        @JavascriptInterface public void composeEmail(String subject, String body) {
            // Subject and body are limited to 200 and 20 000 characters and supplied both
            // URL-encoded in the mailto URI and as intent extras.
            if (subject == null || body == null || subject.length() > 200 || body.length() > 20000) return;
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
                    "mailto:feedback@fitapp.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                try { startActivity(intent); }
                catch (Exception e) { toast("Нет почтового приложения. Адрес: feedback@fitapp.example"); }
            });
        }
        @JavascriptInterface public void shareText(String title, String body) {
            // Same limits as composeEmail; the title serves as both subject and chooser heading.
            if (title == null || body == null || title.length() > 200 || body.length() > 20_000) return;
            runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                send.putExtra(Intent.EXTRA_TEXT, body);
                try { startActivity(Intent.createChooser(send, title)); }
                catch (Exception e) { toast("Не удалось открыть отправку"); }
            });
        }
        @JavascriptInterface public void openLink(String url) {
            // Во внешнем приложении открываем только HTTPS-ссылки.
            if (url == null || url.length() > 2000 || !url.startsWith("https://")) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) { toast("Не удалось открыть ссылку"); }
            });
        }
        /**
         * Each health query returns false when health has not been created.
         */
        @JavascriptInterface public boolean healthAvailable() {
            return health != null && health.available();
        }
        @JavascriptInterface public boolean healthAllowed() {
            return health != null && health.hasPermissions();
        }
        @JavascriptInterface public boolean healthExerciseAllowed() {
            return health != null && health.hasExercisePermission();
        }
        /**
         * Permission requests and reads go to health on the UI thread; results reach the page
         * through health itself.
         */
        @JavascriptInterface public void healthConnect() {
            runOnUiThread(() -> { if (health != null) health.request(); });
        }
        @JavascriptInterface public void healthRead() {
            runOnUiThread(() -> { if (health != null) health.refresh(); });
        }
        @JavascriptInterface public void bleScan() {
            // The BLE calls are posted to the UI thread and do nothing when ble is null.
            runOnUiThread(() -> { if (ble != null) ble.scan(); });
        }
        @JavascriptInterface public void bleConnect(String address, String name) {
            runOnUiThread(() -> { if (ble != null) ble.connect(address, name); });
        }
        @JavascriptInterface public void bleConnectSaved() {
            runOnUiThread(() -> { if (ble != null) ble.connectSaved(); });
        }
        @JavascriptInterface public void bleDisconnect() {
            runOnUiThread(() -> { if (ble != null) ble.disconnect(); });
        }
        @JavascriptInterface public void bleForget() {
            runOnUiThread(() -> { if (ble != null) ble.forget(); });
        }
        @JavascriptInterface public String bleSaved() {
            // Returns "" when ble has not been created.
            return ble == null ? "" : ble.savedName();
        }
        @JavascriptInterface public void healthWorkout(long start, long end) {
            runOnUiThread(() -> { if (health != null) health.readWorkout(start, end); });
        }
        // Забирает накопленные быстрые записи.
        @JavascriptInterface public String takeQuickEntries() {
            return QuickReplyReceiver.take(MainActivity.this);
        }
        // Отсчёты пульса с часов начиная с отметки since.
        @JavascriptInterface public String watchHeartSamples(long since) {
            return WatchHeartListener.samplesSince(MainActivity.this, since);
        }
        @JavascriptInterface public String decodeBarcode(String fileUrl) {
            return BarcodeReader.decode(fileUrl);
        }
        // Ищем продукт по отсканированному штрихкоду и отдаём ответ странице.
        // Режим: food или shop.
        @JavascriptInterface public void lookupProduct(String barcode, String mode) {
            // Barcodes must be 8 to 14 digits, and any mode other than "shop" becomes "food"; the
            // fetch runs on a background thread and a null body is quoted as an empty string.
            if (barcode == null || !barcode.matches("[0-9]{8,14}")) return;
            final String m = "shop".equals(mode) ? "shop" : "food";
            new Thread(() -> {
                String body = ProductLookup.fetch(barcode);
                runOnUiThread(() -> web.evaluateJavascript("window.Kors&&Kors.barcodeResult("
                    + JSONObject.quote(m) + "," + JSONObject.quote(body) + ")", null));
            }, "food-lookup").start();
        }
        // Поиск продукта по названию.
        @JavascriptInterface public void searchFoods(String query, String mode) {
            if (query == null || query.trim().length() < 2 || query.length() > 60) return;
            // The query needs at least two non-blank characters and at most 60 in total; the mode
            // is stripped to letters, digits, underscore and hyphen, e.g. "shop list" becomes
            // "shoplist" and null becomes "".
            final String scope = mode == null ? "" : mode.replaceAll("[^A-Za-z0-9_-]", "");
            new Thread(() -> {
                final String body = ProductLookup.search(query);
                runOnUiThread(() -> web.evaluateJavascript(
                    "window.Kors&&Kors.foodSearchResult&&Kors.foodSearchResult("
                    + JSONObject.quote(scope) + "," + JSONObject.quote(body) + ")", null));
            }, "food-search").start();
        }
        @JavascriptInterface public String licenseState() { return LicenseManager.state(MainActivity.this); }
        /**
         * A refresh always notifies the page when the checkin finishes, even without a change.
         */
        @JavascriptInterface public void licenseRefresh() { licenseCheckin(true); }
        @JavascriptInterface public void ring(boolean start) {
            runOnUiThread(() -> {
                // Every call first stops the current timeout, ringtone and vibration, so
                // ring(false) is a plain stop and ring(true) always restarts from a clean state.
                web.removeCallbacks(ringTimeout);
                if (ringtone != null) { ringtone.stop(); ringtone = null; }
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null) v.cancel();
                if (!start) return;
                // Следуем режиму звонка: рингтон играет только в обычном режиме,
                // вибрация — в обычном и «вибро», в «тихом» — ничего.
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                int mode = am.getRingerMode();
                if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    try {
                        ringtone = RingtoneManager.getRingtone(MainActivity.this,
                            RingtoneManager.getActualDefaultRingtoneUri(MainActivity.this,
                                RingtoneManager.TYPE_RINGTONE));
                        if (ringtone != null) {
                            // Looping exists only from API 28; on older versions the ringtone
                            // plays once while vibration keeps repeating.
                            if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
                            ringtone.play();
                        }
                    } catch (Exception ignored) { }
                }
                if (mode != AudioManager.RINGER_MODE_SILENT && v != null && v.hasVibrator()) {
                    // Повтор ритма до явного ответа/отклонения; отсчёт всё равно закрывает всё через 45 с.
                    v.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 800}, 0));
                }
                web.postDelayed(ringTimeout, 45000);
            });
        }
        @JavascriptInterface public boolean notificationsAllowed() {
            NotificationManager manager = getSystemService(NotificationManager.class);
            boolean runtimeAllowed = Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            // Returns false when the runtime permission is missing on API 33 and later or app
            // notifications are off; a missing "kors" channel counts as allowed.
            if (!runtimeAllowed || manager == null || !manager.areNotificationsEnabled()) return false;
            // Пользователь мог отключить только наш канал уведомлений внутри приложения.
            NotificationChannel channel = manager.getNotificationChannel("kors");
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        @JavascriptInterface public void requestNotifications() {
            runOnUiThread(() -> {
                // Does nothing when notifications already work; the system dialog is shown only on
                // API 33 and later while the permission is missing, and only when a rationale is
                // due or no request has been started yet.
                if (notificationsAllowed()) return;
                // Сначала показываем системный запрос разрешения Android.
                if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    && (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                        || !notificationRequestStarted)) {
                    notificationRequestStarted = true;
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
                    return;
                }
                // Иначе ведём пользователя в системные настройки уведомлений приложения или канала.
                try {
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    NotificationChannel channel = manager == null ? null : manager.getNotificationChannel("kors");
                    // A blocked "kors" channel opens that channel's settings; any other case opens
                    // the app's notification settings.
                    Intent settings = channel != null
                        && channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                        ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "kors")
                        : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    startActivity(settings.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                } catch (Exception ignored) { }
            });
        }
        @JavascriptInterface public String pushToken() {
            return getSharedPreferences("push", MODE_PRIVATE).getString("token", "");
        }
        // На Android 14+ полноэкранное уведомление о звонке требует отдельного разрешения.
        @JavascriptInterface public boolean fullScreenCallsAllowed() {
            // Below API 34 no separate permission exists, so it reports true.
            if (Build.VERSION.SDK_INT < 34) return true;
            return getSystemService(NotificationManager.class).canUseFullScreenIntent();
        }
        @JavascriptInterface public void openFullScreenCallSettings() {
            runOnUiThread(() -> {
                try {
                    // Opens the full-screen intent setting for this package, falling back to app
                    // notification settings when that screen is unavailable.
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception fallback) {
                    // Запасной путь — общие настройки уведомлений приложения.
                    try {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    } catch (Exception ignored) { }
                }
            });
        }
        @JavascriptInterface public String remoteConfig() { return LicenseManager.config(MainActivity.this); }
        @JavascriptInterface public void callAudio(boolean active) {
            runOnUiThread(() -> {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Active switches to communication mode, routes audio to the built-in speaker and
                // keeps the screen on; inactive undoes each step and also ends the lock-screen
                // display set by handleCallIntent.
                if (active) {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    if (Build.VERSION.SDK_INT >= 31) {
                        // Выводим звук на встроенный динамик, если он доступен.
                        for (android.media.AudioDeviceInfo device : audio.getAvailableCommunicationDevices())
                            if (device.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                audio.setCommunicationDevice(device);
                                break;
                            }
                    } else audio.setSpeakerphoneOn(true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
                    else audio.setSpeakerphoneOn(false);
                    audio.setMode(AudioManager.MODE_NORMAL);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Сбрасываем разбудку экрана входящим звонком
                    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(false); setTurnScreenOn(false); }
                }
            });
        }
        // Вызов API тренера в фоновом потоке; ответ уходит в Kors.trainerResult(callId, json).
        @JavascriptInterface public void trainerApi(String method, String data, String callId) {
            if (method == null || data == null || data.length() > 300_000) return;
            // Data above 300 000 characters is ignored, and the call id keeps only letters,
            // digits, underscore and hyphen, e.g. "a.b" comes back as "ab", so the page must use
            // ids of that form to match results.
            final String id = callId == null ? "" : callId.replaceAll("[^A-Za-z0-9_-]", "");
            new Thread(() -> {
                String response = LicenseManager.trainerCall(getApplicationContext(), method, data);
                runOnUiThread(() -> web.evaluateJavascript(
                    "window.Kors&&Kors.trainerResult&&Kors.trainerResult(" + JSONObject.quote(id)
                    + "," + JSONObject.quote(response) + ")", null));
            }, "trainer-api").start();
        }
        @JavascriptInterface public String activateLicense(String key) {
            // Keys longer than 400 characters get a fixed failure reply without contacting
            // LicenseManager.
            if (key == null || key.length() > 400) return "{\"ok\":false}";
            return LicenseManager.activate(MainActivity.this, key);
        }
        /**
         * These delegate directly to ai, which onCreate creates before the page loads.
         */
        @JavascriptInterface public String aiStatus() { return ai.status(); }
        @JavascriptInterface public void aiRefresh() { ai.refreshIfNeeded(); }
        @JavascriptInterface public void aiSignIn() { ai.signIn(); }
        @JavascriptInterface public void aiCheckNetwork() { ai.checkNetwork(); }
        @JavascriptInterface public void aiModels() { ai.listModels(); }
        @JavascriptInterface public void aiAsk(String payloadJson) {
            // Payloads of 6 000 000 characters or more are ignored.
            if (payloadJson != null && payloadJson.length() < 6_000_000) ai.ask(payloadJson);
        }
        @JavascriptInterface public void aiDictate() {
            // Launches free-form Russian speech recognition; the text returns through the
            // VOICE_INPUT result, and a missing recogniser is reported by toast.
            runOnUiThread(() -> {
                try {
                    Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
                    voice.putExtra(RecognizerIntent.EXTRA_PROMPT, "Расскажи ИИ-тренеру о тренировке");
                    startActivityForResult(voice, VOICE_INPUT);
                } catch (ActivityNotFoundException missing) {
                    toast("На телефоне нет распознавания речи. Используй клавиатуру.");
                }
            });
        }
        @JavascriptInterface public void aiSignOut() { ai.signOut(); }
        // Состояние приложения хранится в файле korsfit-state.json.
        @JavascriptInterface public String loadState() {
            // A missing file, an oversize file and a read error all return "", so the page cannot
            // tell them apart; only the error shows a toast.
            synchronized (stateLock) {
                try {
                    AtomicFile file = stateFile();
                    if (file.getBaseFile().exists()) {
                        byte[] bytes = file.readFully();
                        return bytes.length > MAX_STATE_BYTES ? "" : new String(bytes, StandardCharsets.UTF_8);
                    }
                    return "";
                } catch (Exception e) { toast("Не удалось прочитать данные: " + e.getMessage()); return ""; }
            }
        }
        @JavascriptInterface public boolean saveState(String json) {
            // Character length is checked first as a cheap bound, then the UTF-8 byte length,
            // since non-ASCII text grows, e.g. 40 million Cyrillic characters become 80 million
            // bytes and are rejected.
            if (json == null || json.length() > MAX_STATE_BYTES) return false;
            byte[] raw = json.getBytes(StandardCharsets.UTF_8);
            if (raw.length > MAX_STATE_BYTES) return false;
            synchronized (stateLock) {
                AtomicFile file = stateFile();
                FileOutputStream out = null;
                // The JSON is validated before startWrite, so invalid text never touches the file;
                // on a write error failWrite keeps the previous state.
                try { new JSONObject(json); out = file.startWrite(); out.write(raw); file.finishWrite(out); return true; }
                catch (Exception e) {
                    if (out != null) file.failWrite(out);
                    toast("Ошибка сохранения данных"); return false;
                }
            }
        }
        @JavascriptInterface public boolean commitRestorePhotos() {
            // Returns true when nothing is staged. Each file is moved, or copied when rename
            // fails, overwriting a photo of the same name; on error the stage stays pending so the
            // call can be repeated, and files already moved remain.
            File stage = pendingRestoreDir;
            if (stage == null) return true;
            try {
                File[] files = stage.listFiles();
                if (files != null) for (File source : files) {
                    File target = new File(photoDir(), source.getName());
                    // Сначала пробуем переместить файл, иначе копируем его.
                    if (source.renameTo(target)) continue;
                    try (InputStream in = new FileInputStream(source);
                         FileOutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    }
                }
                deleteStage(stage); pendingRestoreDir = null;
                return true;
            } catch (Exception e) {
                toast("Фото из копии не восстановлены: " + e.getMessage());
                return false;
            }
        }
        @JavascriptInterface public void discardRestorePhotos() {
            // deleteStage accepts null, so calling this with nothing pending is harmless.
            deleteStage(pendingRestoreDir); pendingRestoreDir = null;
        }
        // Фотографии тренировок хранятся файлами в папке приложения, а не в состоянии страницы.
        @JavascriptInterface public String storePhoto(String dataUrl) {
            try {
                // Base64 text is capped at twice MAX_PHOTO_BYTES characters and the decoded bytes
                // at MAX_PHOTO_BYTES; each accepted photo gets a new UUID file and the reference
                // "photo:<uuid>", the form writeZip and readPhoto recognise; rejection returns "".
                if (dataUrl == null || !dataUrl.startsWith("data:image/jpeg;base64,") ||
                    dataUrl.length() > MAX_PHOTO_BYTES * 2) return "";
                byte[] data = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
                if (!isJpeg(data) || data.length > MAX_PHOTO_BYTES) return "";
                String id = UUID.randomUUID().toString();
                try (OutputStream out = new FileOutputStream(new File(photoDir(), id + ".jpg"))) { out.write(data); }
                return "photo:" + id;
            } catch (Exception e) { toast("Фото не сохранилось"); return ""; }
        }
        @JavascriptInterface public String readPhoto(String ref) {
            try {
                // The reference must be "photo:" plus 36 lowercase hex digits or hyphens, the
                // shape UUID.toString produces; substring(6) drops the six-character prefix.
                if (ref == null || !ref.matches("photo:[a-f0-9-]{36}")) return "";
                File file = new File(photoDir(), ref.substring(6) + ".jpg");
                if (!file.isFile() || file.length() > MAX_PHOTO_BYTES) return "";
                try (InputStream in = new FileInputStream(file)) {
                    return "data:image/jpeg;base64," + Base64.encodeToString(readAll(in, MAX_PHOTO_BYTES), Base64.NO_WRAP);
                }
            } catch (Exception e) { return ""; }
        }
        @JavascriptInterface public boolean deletePhoto(String ref) {
            if (ref == null || !ref.matches("photo:[a-f0-9-]{36}")) return false;
            File file = new File(photoDir(), ref.substring(6) + ".jpg");
            // Also returns true when the file is already gone, so repeated deletes succeed.
            return !file.exists() || file.delete();
        }
        // Копируем текст через системный буфер обмена.
        @JavascriptInterface public void copyText(String text) {
            // Text over 100 000 characters is ignored.
            if (text == null || text.length() > 100000) return;
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("KORS FIT", text));
                toast("Текст скопирован");
            });
        }
        @JavascriptInterface public void reminder(String id, int hour, int minute, String text) {
            // The id must be 1 to 32 letters, digits, underscores or hyphens and the time a valid
            // hour and minute; null text becomes the default label and longer text is cut to 140
            // characters.
            if (id == null || !id.matches("[a-zA-Z0-9_-]{1,32}") || hour < 0 || hour > 23 || minute < 0 || minute > 59) return;
            Reminders.set(MainActivity.this, id, hour, minute, text == null ? "Напоминание" : text.substring(0, Math.min(text.length(), 140)));
            if (Build.VERSION.SDK_INT >= 33) runOnUiThread(() -> {
                // On API 33 and later the notification dialog is requested once while no request
                // is pending; the reminder is saved and confirmed whether or not it is granted.
                if (!notificationRequestStarted && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    notificationRequestStarted = true;
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10);
                }
            });
            toast("Напоминание сохранено");
        }
        @JavascriptInterface public void scheduleTrainingReminder() {
            // A fixed daily slot at 10:00 under the id "training".
            Reminders.set(MainActivity.this, "training", 10, 0, "KORS FIT");
        }
        // Разовое напоминание о восстановлении: время принимается, если оно не позже
        // чем через минуту и не раньше чем 15 минут назад.
        @JavascriptInterface public void scheduleRecoveryReminder(long at) {
            long now = System.currentTimeMillis();
            // Accepts times from 15 minutes ago up to one minute ahead, e.g. now plus 30 s is
            // scheduled while now plus 2 minutes is ignored.
            if (at <= now + 60_000 && at >= now - 15 * 60 * 1000L)
                Reminders.scheduleRecovery(MainActivity.this, at);
        }
        @JavascriptInterface public void cancelReminder(String id) {
            // Uses the same id rule as reminder, so any id reminder accepted can be cancelled.
            if (id != null && id.matches("[a-zA-Z0-9_-]{1,32}")) Reminders.cancel(MainActivity.this, id);
        }
        @JavascriptInterface public void exportContext(String text) {
            if (text == null || text.length() > MAX_STATE_BYTES) { toast("Контекст слишком большой"); return; }
            // The text waits in pendingContext until the CONTEXT_SAVE result writes it to the
            // chosen document.
            pendingContext = text;
            runOnUiThread(() -> { Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("text/markdown"); intent.putExtra(Intent.EXTRA_TITLE, "KORS-FIT-trainer-context.md"); startActivityForResult(intent, CONTEXT_SAVE); });
        }
        @JavascriptInterface public void exportBackup(String json) {
            if (json == null || json.length() > MAX_STATE_BYTES) { toast("Слишком много данных для архива"); return; }
            // The state waits in pendingBackup until the BACKUP_SAVE result writes it, with its
            // photos, as a zip.
            pendingBackup = json;
            runOnUiThread(() -> { Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/zip"); intent.putExtra(Intent.EXTRA_TITLE, "KORS-FIT-backup.zip"); startActivityForResult(intent, BACKUP_SAVE); });
        }
        @JavascriptInterface public void importBackup() {
            // Zip, JSON and generic binary types are offered; readBackup decides the format from
            // the content, not the type.
            runOnUiThread(() -> { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/json", "application/octet-stream"}); startActivityForResult(intent, BACKUP_OPEN); });
        }
        @JavascriptInterface public void checkUpdate(String onlyIfNewer) {
            // Delegates to UpdateManager.check, which reports back through the activity's update
            // methods.
            UpdateManager.check(MainActivity.this);
        }
        @JavascriptInterface public boolean updateRequired() {
            // Delegates to UpdateManager; together with updateRequiredName it lets the page gate
            // use on a required update.
            return UpdateManager.required(MainActivity.this);
        }
        @JavascriptInterface public String updateRequiredName() {
            return UpdateManager.requiredName(MainActivity.this);
        }
    }
}
