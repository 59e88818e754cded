package ru.pritelix.fit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity started as the launcher starts it, its page loaded, and the page's bridge. */
final class Phone {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final RecordingWebView page;
    private final Object bridge;

    private Phone(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        page = Shadow.extract(web);
        bridge = page.getJavascriptInterface("Native");
    }

    static Phone start() {
        return start(null);
    }

    /** Started with this intent (null: the launcher's), then the page finishes loading. */
    static Phone start(Intent intent) {
        Phone phone = new Phone(Robolectric.buildActivity(MainActivity.class, intent).setup());
        phone.page.getWebViewClient().onPageFinished(phone.web, "file:///android_asset/index.html");
        idle();
        return phone;
    }

    /** Calls Native.<name> as the page does. */
    Object call(String name, Object... args) {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            try {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new AssertionError("No Native." + name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The open dialog with this message (the update check may show its own meanwhile). */
    static AlertDialog dialog(String message) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog alert && alert.isShowing()
                    && message.equals(String.valueOf(((ShadowAlertDialog) Shadow.extract(alert)).getMessage()))) {
                return alert;
            }
        }
        throw new AssertionError("No dialog " + message);
    }

    /** Waits for the count-th call of Kors.<name> and gives its arguments. */
    JSONArray awaitKors(String name, int count) {
        until(() -> page.calls(name).size() >= count);
        List<JSONArray> calls = page.calls(name);
        return calls.get(count - 1);
    }
}
