/*
 * Runs the update flow against local servers. UpdateServer describes a release manifest,
 * checkUpdate offers it in a dialog, and consent downloads the file, checks it and hands it to the
 * installer through a content URI. Other tests cover a held file that is refused, manifests that
 * fail validation with set toast texts, and a required release that starts at once. Setup and
 * teardown reset the described manifest and the held file, so each test starts from RELEASE and
 * the next test class starts from none.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServers;
import stubs.UpdateServer;

/** A newer release offered, downloaded, checked and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * versionCode 1600 with minVersionCode 0: a newer release that is offered but not required.
     */
    private static final String RELEASE = "{\"versionCode\":1600,\"versionName\":\"0.16.0\",\"minVersionCode\":0}";

    @Before public void server() throws Exception {
        StandInServers.start();
        UpdateServer.describe(new JSONObject(RELEASE));
        // Clears any replacement file an earlier test left held.
        UpdateServer.hold(null);
        // A fresh process: no update dialog of an earlier test's activity is open.
        ReflectionHelpers.setStaticField(UpdateManager.class, "updateDialog", null);
        UpdateServer.signInstalledApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Leaves no release described and no file held for whatever runs next.
     */
    @After public void back() {
        UpdateServer.describe(null);
        UpdateServer.hold(null);
    }

    /** The page's check offers the release; the automatic one has just run (and is skipped). */
    private static Phone offered() {
        // commit() writes synchronously, so lastCheck is stored before Phone.start runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).edit()
            .putLong("lastCheck", System.currentTimeMillis()).commit();
        Phone phone = Phone.start();
        phone.call("checkUpdate", "0");
        // Phone.dialog throws AssertionError until the offer dialog exists; here that becomes
        // false, so until keeps polling.
        Phone.until(() -> {
            try { Phone.dialog("Скачать обновление с сайта KORS? Тренировки, профиль и записи сохранятся."); return true; }
            catch (AssertionError notYet) { return false; }
        });
        return phone;
    }

    private static Intent installer(Phone phone) {
        // The installer is started by a second post after the 100, so both are waited for.
        Phone.until(() -> phone.page.calls("Kors.updateProgress").stream().anyMatch(c -> c.optInt(0) == 100)
            && shadowOf(phone.activity).peekNextStartedActivity() != null);
        return shadowOf(phone.activity).getNextStartedActivity();
    }

    @Test public void newerReleaseIsDownloadedCheckedAndInstalled() throws Exception {
        Phone phone = offered();
        Phone.dialog("Скачать обновление с сайта KORS? Тренировки, профиль и записи сохранятся.")
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = installer(phone);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is served under the app's update authority with a fixed file name.
        assertEquals("content://ru.pritelix.fit.update/KORS-FIT-update.apk", install.getDataString());
        // The installer is granted read access to the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the verified file through UpdateProvider.
        try (InputStream in = phone.activity.getContentResolver().openInputStream(install.getData())) {
            // The bytes read through the provider equal the held file's bytes.
            assertArrayEquals(Files.readAllBytes(UpdateServer.held().toPath()), in.readAllBytes());
        }
        // With minVersionCode 0 the release is not required.
        assertFalse((Boolean) phone.call("updateRequired"));
    }

    /** The file the server holds is replaced after the release was offered, or before. */
    private static String refused(File file, boolean afterOffer) {
        // afterOffer false holds the file before the offer as well, so the manifest check also
        // sees it. Either way it is held again before consent.
        if (!afterOffer) UpdateServer.hold(file);
        Phone phone = offered();
        UpdateServer.hold(file);
        Phone.dialog("Скачать обновление с сайта KORS? Тренировки, профиль и записи сохранятся.")
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress value -2 comes before the failure toast, and no installer is started.
        Phone.until(() -> phone.page.calls("Kors.updateProgress").stream().anyMatch(c -> c.optInt(0) == -2));
        Phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не удалось скачать"));
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void aFileThatDoesNotMatchItsReleaseIsRefused() throws Exception {
        File unsigned = new File("target/stubs/update-unsigned.apk");
        // The same unsigned file gives two different refusals: a checksum mismatch when held only
        // after the offer, and "does not update the app" when held from the start.
        assertEquals("Не удалось скачать обновление: Контрольная сумма APK не совпала", refused(unsigned, true));
        assertEquals("Не удалось скачать обновление: Файл не обновляет KORS FIT", refused(unsigned, false));
    }

    @Test public void manifestChecks() throws Exception {
        // Each manifest changes one field of RELEASE: apkUrl on another host and port, a malformed
        // sha256, and minVersionCode set above versionCode 1600 or below zero.
        JSONObject[] releases = {
            new JSONObject(RELEASE).put("apkUrl", "https://www.updates.example:8443/download/KORS-FIT-v0.16.0.apk"),
            new JSONObject(RELEASE).put("sha256", "not-a-digest"),
            new JSONObject(RELEASE).put("minVersionCode", 1601),
            new JSONObject(RELEASE).put("minVersionCode", -1),
        };
        // The first two fail with the file error text, the last two with the minimum-version text.
        String[] errors = {"Некорректный файл обновления", "Некорректный файл обновления",
            "Некорректная минимальная версия", "Некорректная минимальная версия"};
        for (int i = 0; i < releases.length; i++) {
            UpdateServer.describe(releases[i]);
            Phone phone = Phone.start();
            phone.call("checkUpdate", "0");
            // Toasts pile up across iterations, so the loop waits until the count passes the
            // number already shown before reading the latest toast.
            int shown = i;
            Phone.until(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("Не удалось проверить обновления: " + errors[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void requiredUpdateStartsAtOnceAndGatesThePage() throws Exception {
        // minVersionCode equal to versionCode 1600 makes the update required, so the installer
        // starts with no dialog click.
        UpdateServer.describe(new JSONObject(RELEASE).put("minVersionCode", 1600));
        Phone phone = Phone.start();
        Intent install = installer(phone);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue((Boolean) phone.call("updateRequired"));
        // updateRequiredName returns the release's versionName.
        assertEquals("0.16.0", phone.call("updateRequiredName"));
    }
}
