/*
 * Exercises the local licence rules through the bridge methods on a started Phone and through
 * LicenseManager's static helpers. State lives in the "license" shared preferences. The
 * lock-reason test writes those preferences directly to force each reason. Robolectric gives each
 * test a fresh application, so these values do not carry over between tests.
 */
package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServers;

/** The licence, its local part: the trial, the lock and the activation codes. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final long DAY = 86_400_000L;

    @Test public void stateShowsTheTrialAndRefusesABadCode() throws Exception {
        Phone phone = Phone.start();
        JSONObject state = new JSONObject((String) phone.call("licenseState"));
        long installed = phone.activity.getPackageManager().getPackageInfo(phone.activity.getPackageName(), 0).firstInstallTime;
        // The trial ends three calendar months after install, counted at UTC+3.
        long end = Instant.ofEpochMilli(installed).atOffset(ZoneOffset.ofHours(3)).plusMonths(3).toInstant().toEpochMilli();
        assertTrue(installed > System.currentTimeMillis() - 60_000);
        assertEquals(installed, state.getLong("trialStart"));
        assertEquals(end, state.getLong("trialEnds"));
        // Rounded up: 1.2 days left gives 2.
        assertEquals((int) Math.ceil((end - System.currentTimeMillis()) / (double) DAY), state.getInt("daysLeft"));
        assertEquals("", state.getString("reason"));
        assertFalse(state.getBoolean("licensed"));

        JSONObject refused = new JSONObject((String) phone.call("activateLicense", "ABCD-1234"));
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Код не распознан. Скопируй его из письма целиком.", refused.getString("error"));
        assertEquals("{}", phone.call("remoteConfig"));
    }

    @Test public void checkinIsRefusedByTheLicenceServer() throws Exception {
        StandInServers.start();
        Phone phone = Phone.start();
        // Waits until the startup check-in has recorded an attempt before refreshing by hand.
        Phone.until(() -> prefs().getLong("lastAttempt", 0) > 0);
        String before = (String) phone.call("licenseState");
        phone.call("licenseRefresh");
        phone.awaitKors("Kors.licenseChanged", 1);
        // A refusal still sends licenseChanged once but leaves the state unchanged and lastCheckin
        // at 0.
        assertEquals(before, phone.call("licenseState"));
        assertEquals(0, new JSONObject(before).getLong("lastCheckin"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    @Test public void lockReasonsComeInOrder() {
        Context c = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Each step adds one more condition, and the newest one wins. This fixes the order: update
        // over offline over revoked, with a grant of -1 lifting an expired trial but not a
        // revocation.
        assertEquals("", LicenseManager.lockReason(c));
        prefs().edit().putLong("trialEnds", now - 1000).commit();
        assertEquals("trial", LicenseManager.lockReason(c));
        prefs().edit().putLong("grant", -1).commit();
        assertEquals("", LicenseManager.lockReason(c));
        prefs().edit().putBoolean("revoked", true).commit();
        assertEquals("revoked", LicenseManager.lockReason(c));
        prefs().edit().putLong("leaseStart", now - 8 * DAY).putLong("lastCheckin", now - 8 * DAY).commit();
        assertEquals("offline", LicenseManager.lockReason(c));
        prefs().edit().putInt("minVersionCode", 1506).commit();
        assertEquals("update", LicenseManager.lockReason(c));
    }

    @Test public void codesThatAreUnreadableOrBadlySignedAreRefused() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A 75-byte code built by hand: format byte 1, the first six device bytes, two 0xFF bytes,
        // two zero bytes and 64 bytes of 0x41. It reads as a code for this device but is refused
        // as not matching.
        byte[] blob = new byte[75];
        blob[0] = 1;
        System.arraycopy(LicenseManager.deviceBytes(c), 0, blob, 1, 6);
        blob[7] = (byte) 0xFF;
        blob[8] = (byte) 0xFF;
        Arrays.fill(blob, 11, 75, (byte) 0x41);
        String forged = LicenseManager.base32(blob);
        assertEquals("Код не подходит. Проверь, что скопировал его без ошибок.",
            new JSONObject(LicenseManager.activate(c, forged)).getString("error"));
        // Changing only the first byte makes the code unreadable rather than wrong.
        blob[0] = 2;
        assertEquals("Код не распознан. Скопируй его из письма целиком.",
            new JSONObject(LicenseManager.activate(c, LicenseManager.base32(blob))).getString("error"));
        // Dropping the first five characters also makes it unreadable.
        assertEquals("Код не распознан. Скопируй его из письма целиком.",
            new JSONObject(LicenseManager.activate(c, forged.substring(5))).getString("error"));
        // No refused code sets a licence expiry.
        assertEquals(0, LicenseManager.licenseUntil(c));
    }
}
