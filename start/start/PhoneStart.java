/*
 * Drives the phone app as a system host would, and WatchStart reuses its helpers. launch builds
 * MainActivity from a launcher intent, finds the WebView, reports the page load as finished and
 * drains the main looper. call reaches the page's Native bridge by reflection, so every helper
 * after launch depends on launch having set web. sendSession pushes a live strength session and
 * returns the WatchActivity intent it caused, and startService plays the system's part for
 * recorded service starts. The start test prints the page, bridge and licence, then feeds a Health
 * Connect reading and a barcode lookup and prints what the page receives.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import ru.pritelix.fit.MainActivity;
import ru.pritelix.fit.RecordingWebView;
import stubs.HealthConnectHost;
import stubs.StandInServers;

/**
 * The phone start (README): runs the app on the Robolectric host as the launcher does, with the
 * stand-ins of stubs/, and prints what came up. It does the host's part and no more: the
 * launcher's intent, the finished page load, and the services the system starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    /**
     * Set by launch and shared by the static helpers; each call to launch replaces both.
     */
    private static MainActivity activity;
    private static WebView web;

    static void launch() throws Exception {
        StandInServers.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        // Robolectric's WebView loads no real page, so the finished-load callback is invoked by
        // hand with the last loaded URL. This lets the app's own finished-load work run.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls Native.<name> as the page does. */
    static Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only. Among overloads with the same count, the first
        // in the unspecified getDeclaredMethods order wins. No match throws NoSuchMethodException.
        Object bridge = shadowOf(web).getJavascriptInterface("Native");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts a service the way the system does after startService or startForegroundService. */
    @SuppressWarnings("unchecked")
    static void startService(Intent intent) throws Exception {
        // Needs an explicit component, because a null component fails here. The service gets
        // create and then one onStartCommand with start id 1.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * A workout begins on the phone, as the page begins one: Native.syncWatch with the session.
     * Gives the intent with which the session opened the watch's screen.
     */
    static Intent sendSession() throws Exception {
        launch();
        // now serves as the session start, the set start and ts. The session has 1 of 4 sets done.
        long now = System.currentTimeMillis();
        call("syncWatch", "{\"active\":true,\"startedAt\":" + now + ",\"phase\":\"strength\","
                + "\"stage\":\"set\",\"setStartedAt\":" + now + ",\"sets\":4,\"done\":1,"
                + "\"name\":\"Жим лёжа\",\"weight\":62.5,\"ts\":" + now + ",\"resultProtocol\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // Drains recorded activity starts and returns the first WatchActivity. It returns null
        // when the session opened no watch screen, and WatchStart then falls back to a launcher
        // start.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith("WatchActivity")) return next;
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        launch();
        String url = shadowOf(web).getLastLoadedUrl();
        int size;
        try (InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            size = page.readAllBytes().length;
        }
        Object bridge = shadowOf(web).getJavascriptInterface("Native");
        int methods = 0;
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            // Counts only the methods the page can call, which are those marked
            // @JavascriptInterface.
            if (method.isAnnotationPresent(JavascriptInterface.class)) methods++;
        }
        System.out.println("KORS FIT phone: " + activity.getClass().getSimpleName() + " "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        System.out.println("  page loaded: " + url + " (" + size + " bytes from the app's assets)");
        System.out.println("  bridge bound: window.Native, " + methods + " methods, version "
                + call("appVersion"));
        System.out.println("  licence: " + call("licenseState"));

        // Other apps have written readings to Health Connect, and the user lets the app read them.
        long now = System.currentTimeMillis();
        // The reading is attributed to another app's package, so it counts as outside data. Its
        // single sample of 72 bpm lies a minute back.
        Metadata miFitness = new Metadata.Builder().setDataOrigin(
                new DataOrigin.Builder().setPackageName("com.mi.health").build()).build();
        HealthConnectHost.insert(new HeartRateRecord.Builder(miFitness, Instant.ofEpochMilli(now - 60_000),
                Instant.ofEpochMilli(now - 59_000), List.of(new HeartRateRecord.HeartRateSample(72,
                Instant.ofEpochMilli(now - 60_000)))).build());
        // Granted as the user would grant them, before healthRead is called.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.health.READ_HEART_RATE",
                "android.permission.health.READ_OXYGEN_SATURATION", "android.permission.health.READ_STEPS",
                "android.permission.health.READ_ACTIVE_CALORIES_BURNED");
        call("healthRead");
        call("lookupProduct", "4601234000017", "food");
        RecordingWebView page = Shadow.extract(web);
        // Polls for up to 20 seconds of wall time, idling the looper every 50 ms, until a run
        // script mentions barcodeResult. The lookup's answer may not be queued by a single idle.
        for (long end = now + 20_000; System.currentTimeMillis() < end
                && page.scripts.stream().noneMatch(s -> s.contains("barcodeResult")); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String script : page.scripts) {
            if (script.contains("healthEvent") || script.contains("barcodeResult")) {
                // Prints from the first "Kors." found at or after index 12, which drops the text
                // that wraps the call.
                System.out.println("  page got: " + script.substring(script.indexOf("Kors.", 12)));
            }
        }
    }
}
