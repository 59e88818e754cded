/*
 * The Robolectric host's application (robolectric.properties): the app's package is installed
 * when the host sets the app up, as a phone records it at install time, so firstInstallTime is
 * this run's time and each run is a new user's fresh install. The app itself has no Application
 * class.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

public class InstalledApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).firstInstallTime =
            System.currentTimeMillis();
    }
}
