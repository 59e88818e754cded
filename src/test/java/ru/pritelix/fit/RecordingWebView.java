package ru.pritelix.fit;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the WebView, whose JavaScript does not run on Robolectric: it keeps every
 * script the Java evaluates, so a test reads what reached window.Kors and answers as the page.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    final List<ValueCallback<String>> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The arguments of every call of Kors.<name>, in order, as JSON values. */
    List<JSONArray> calls(String name) {
        List<JSONArray> found = new ArrayList<>();
        for (String script : scripts) {
            int at = script.indexOf(name + "(");
            if (at < 0) at = script.indexOf(name + "?.(");
            if (at < 0) continue;
            String args = script.substring(script.indexOf('(', at) + 1, script.lastIndexOf(')'));
            try { found.add(new JSONArray("[" + args + "]")); }
            catch (Exception e) { throw new AssertionError(script, e); }
        }
        return found;
    }
}
