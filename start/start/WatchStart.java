package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.health.services.client.ExerciseClient;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pritelix.fit.WatchActivity;

/**
 * The watch start (README): runs WatchActivity on the Robolectric host as the watch's launcher
 * does, with the stand-ins of stubs/, and draws its screen with real graphics into
 * target/watch-screen.png. With the phone start's session (see PhoneStart) it also shows the
 * pulse that the watch's heart sensor gives. It does the host's part and no more.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w225dp-h225dp-round-xhdpi")
public class WatchStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allowed the pulse and activity on the watch.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACTIVITY_RECOGNITION);
        Intent opened = PhoneStart.sendSession();
        Intent launcher = opened != null ? opened : new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, WatchActivity.class.getName());
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, launcher).setup().get();
        // The system starts the foreground service the screen asked for.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            PhoneStart.startService(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ExerciseClient.deliverReading(128, 42.5);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        View screen = watch.findViewById(android.R.id.content);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/watch-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        ((android.view.ViewGroup) ((android.view.ViewGroup) screen).getChildAt(0)).getChildAt(0)
                .onInitializeAccessibilityNodeInfo(info);
        System.out.println("KORS FIT watch: " + watch.getClass().getSimpleName() + " "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(watch)
                + (opened != null ? ", opened by the phone's session" : ""));
        System.out.println("  screen: " + info.getContentDescription());
        System.out.println("  drawn: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }
}
