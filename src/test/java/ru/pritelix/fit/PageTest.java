/*
 * Cross-checks the bundled index.html against the Java side. Every Kors callback that the main
 * Java sources mention must be assigned on the page. Every bridge method marked
 * @JavascriptInterface must be called from it.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled page, read from the app's resource apk as the WebView reads it. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test public void definesEveryCallbackAndCallsEveryBridgeMethod() throws Exception {
        String page;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Set<String> callbacks = new TreeSet<>();
        // Matches both Kors.name and Kors?.name and captures the name.
        Pattern kors = Pattern.compile("Kors(?:\\?\\.|\\.)(\\w+)");
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            // Casting the stream's iterator method to Iterable lets a for-each walk it.
            for (Path source : (Iterable<Path>) sources.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher match = kors.matcher(Files.readString(source));
                while (match.find()) callbacks.add(match.group(1));
            }
        }
        // Guards against an empty scan, which would let every check below pass.
        assertTrue(callbacks.contains("aiEvent") && callbacks.contains("watchAction"));
        for (String callback : callbacks) {
            assertTrue("window.Kors." + callback, page.contains("Kors." + callback + " = "));
        }
        Class<?> bridge = Class.forName(MainActivity.class.getName() + "$Bridge");
        for (Method method : bridge.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            // The page reaches the bridge through the name N, so each method must appear as
            // N.name(.
            assertTrue("Native." + method.getName(), page.contains("N." + method.getName() + "("));
        }
    }
}
