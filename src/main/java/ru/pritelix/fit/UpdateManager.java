/*
 * Checks a JSON release manifest fetched over HTTPS from one fixed host, stores in the "update"
 * SharedPreferences whether a minimum version makes an update mandatory, and then either offers an
 * APK download or, for a mandatory one, starts it. check parses and validates the manifest on a
 * worker thread, then moves to the UI thread to choose between a toast, a dialog and a download.
 * download streams the APK into the cache directory and verifies its length, SHA-256, package
 * name, version code and first signer against the installed app before handing it to the system
 * installer through UpdateProvider. A static flag allows one download at a time, and MainActivity
 * receives gate refreshes and progress values.
 */
package ru.pritelix.fit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateManager {
    static final String MANIFEST = "https://www.updates.example/releases.json";
    /**
     * 300 shifted left by 20 is 300 × 1,048,576 = 314,572,800 bytes. Both the announced
     * Content-Length and the bytes actually read are held to this cap.
     */
    private static final long MAX_APK = 300L << 20;
    /**
     * Set by compareAndSet at the start of download and cleared in its finally block, so a second
     * call made while a download runs returns at once.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Read and written only inside runOnUiThread, and kept so that a second showUpdate call while
     * the dialog is visible does not stack another dialog.
     */
    private static AlertDialog updateDialog;
    /**
     * Version code whose mandatory download an automatic check has already started, guarded by the
     * class lock. It is reset to 0 when that download fails, so the next automatic check tries
     * again.
     */
    private static int autoStartedVersion;

    private UpdateManager() {}

    /**
     * Accepts only https on the fixed host with no explicit port; getPort returns -1 only when no
     * port is written, so even ":443" is refused. With redirects off, any 3xx fails the 200 check,
     * so requests stay on the checked host. The caller owns the returned connection and must
     * disconnect it.
     */
    private static HttpURLConnection open(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol())
                || !"www.updates.example".equals(url.getHost())
                || url.getPort() != -1) {
            throw new IllegalArgumentException("Обновление должно быть на сайте KORS");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        // getResponseCode sends the request. check matches the resulting "404" message text
        // exactly to show a "not published" toast instead of a raw error.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IllegalArgumentException("Сервер ответил " + code);
        }
        return connection;
    }

    /**
     * A manual check reports both "up to date" and any failure in a toast.
     */
    static void check(Activity activity) {
        check(activity, false);
    }

    /** Checks at most once an hour, or at once while a required update is pending. */
    static void autoCheck(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("update", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        int installed = installedVersion(activity);
        // When a stored minimum is above the installed code, the gate is refreshed from stored
        // values before any network call, and the hourly limit is skipped.
        boolean blocked = prefs.getInt("requiredMinCode", 0) > installed;
        if (blocked) refreshGate(activity);
        if (!blocked && now - prefs.getLong("lastCheck", 0) < 3_600_000L) return;
        // The timestamp is written before the check runs, so a check that fails still waits an
        // hour unless an update is blocking.
        prefs.edit().putLong("lastCheck", now).apply();
        check(activity, true);
    }

    /**
     * Returns 0 when the lookup fails, which makes any positive stored minimum count as blocking.
     */
    private static int installedVersion(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Uses the minimum saved by the last successful check. For example, with a stored 42 and
     * installed 40 it returns true, and after installing 42 it turns false without a new check.
     */
    static boolean required(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("update", Activity.MODE_PRIVATE);
        return prefs.getInt("requiredMinCode", 0) > installedVersion(activity);
    }

    /**
     * Empty when no mandatory update is stored, because check removes this key once the minimum is
     * met.
     */
    static String requiredName(Activity activity) {
        return activity.getSharedPreferences("update", Activity.MODE_PRIVATE)
                .getString("requiredName", "");
    }

    private static void refreshGate(Activity activity) {
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshUpdateGate();
            }
        });
    }

    private static void showUpdate(Activity activity, String versionName,
                                   String apkUrl, String sha256, int versionCode) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (updateDialog != null && updateDialog.isShowing()) return;
            updateDialog = new AlertDialog.Builder(activity)
                    .setTitle("Вышла новая версия KORS FIT " + versionName)
                    .setMessage("Скачать обновление с сайта KORS? Тренировки, профиль и записи сохранятся.")
                    .setPositiveButton("Обновить приложение", (d, w) ->
                            download(activity, apkUrl, sha256, versionCode))
                    .setNegativeButton("Позже", null)
                    .create();
            updateDialog.show();
        });
    }

    /**
     * Throttling is handled by autoCheck; auto only silences toasts and errors and switches the
     * download and offer rules below.
     */
    private static void check(Activity activity, boolean auto) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = open(MANIFEST);
                String text;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int read;
                    int total = 0;
                    while ((read = in.read(buf)) != -1) {
                        total += read;
                        // The size is counted before the chunk is written, so an oversized
                        // response is never buffered past 32,000 bytes.
                        if (total > 32_000) {
                            throw new IllegalArgumentException("Ответ сервера слишком большой");
                        }
                        out.write(buf, 0, read);
                    }
                    // The bytes are decoded only after the whole body is read, so a multi-byte
                    // UTF-8 character split across two buffer reads still decodes correctly.
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    connection.disconnect();
                }
                JSONObject release = new JSONObject(text);
                int latest = release.getInt("versionCode");
                String name = release.optString("versionName", "");
                String apkUrl = release.getString("apkUrl");
                // Lowercased so that uppercase hex in the manifest still matches the regex and the
                // lowercase output of digest.
                String sha256 = release.getString("sha256")
                        .toLowerCase(Locale.ROOT);
                int minimum = release.optInt("minVersionCode", 0);
                // The URL prefix limits downloads to the release path; open later checks the
                // scheme and host again when connecting.
                if (!sha256.matches("[a-f0-9]{64}")
                        || !apkUrl.startsWith("https://www.updates.example/download/KORS-FIT-v")
                        || !apkUrl.endsWith(".apk")) {
                    throw new IllegalArgumentException("Некорректный файл обновления");
                }
                // The minimum must lie in 0..latest. For example, latest 40 with minimum 41 is
                // rejected, because no listed release could satisfy it.
                if (minimum < 0 || minimum > latest) {
                    throw new IllegalArgumentException("Некорректная минимальная версия");
                }

                int installed = installedVersion(activity);
                SharedPreferences prefs = activity.getSharedPreferences("update",
                        Activity.MODE_PRIVATE);
                // Mandatory details are saved so the gate survives restarts. The other branch
                // still stores the minimum but removes the details, and required then becomes
                // false.
                if (minimum > installed) {
                    prefs.edit()
                            .putInt("requiredMinCode", minimum)
                            .putInt("requiredVersion", latest)
                            .putString("requiredName", name)
                            .putString("requiredUrl", apkUrl)
                            .putString("requiredSha", sha256)
                            .apply();
                } else {
                    prefs.edit()
                            .putInt("requiredMinCode", minimum)
                            .remove("requiredVersion")
                            .remove("requiredName")
                            .remove("requiredUrl")
                            .remove("requiredSha")
                            .apply();
                }

                // The order of the branches matters: an installed build at or above latest gets
                // nothing offered, then the mandatory case, then the optional offer.
                activity.runOnUiThread(() -> {
                    if (latest <= installed) {
                        refreshGate(activity);
                        if (!auto) {
                            Toast.makeText(activity, "Установлена актуальная версия",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if (minimum > installed) {
                        refreshGate(activity);
                        if (!auto) download(activity, apkUrl, sha256, latest);
                        else synchronized (UpdateManager.class) {
                            if (autoStartedVersion != latest) {
                                autoStartedVersion = latest;
                                download(activity, apkUrl, sha256, latest);
                            }
                        }
                    } else if (!auto || latest > prefs.getInt("lastOfferedCode", 0)) {
                        prefs.edit().putInt("lastOfferedCode", latest).apply();
                        showUpdate(activity, name, apkUrl, sha256, latest);
                    }
                });
            } catch (Exception exception) {
                // Automatic failures stay silent, but a gate still blocking from stored values is
                // refreshed.
                if (!auto) {
                    message(activity, "Сервер ответил 404".equals(exception.getMessage())
                                    ? "Обновления пока не опубликованы"
                                    : "Не удалось проверить обновления: "
                                    + exception.getMessage());
                } else if (required(activity)) {
                    refreshGate(activity);
                }
            }
        }, "KorsUpdateCheck").start();
    }

    private static void message(Activity activity, String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    private static void progress(Activity activity, int value) {
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).updateDownloadProgress(value);
            }
        });
    }

    /**
     * Produces two lowercase hex characters per byte, 64 in all, in the same form as the
     * manifest's sha256.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buf)) != -1) {
                digest.update(buf, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte item : digest.digest()) {
            // The mask turns a signed byte into 0..255; a negative byte would otherwise print as
            // eight hex digits.
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signatures(PackageInfo info) {
        // Matches the flag chosen in download: signingInfo on API 28 and above, otherwise the
        // older signatures array.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
    }

    @SuppressWarnings("deprecation")
    private static void download(Activity activity, String apkUrl, String sha256, int version) {
        if (!downloading.compareAndSet(false, true)) return;
        message(activity, "Загружаем обновление…");
        // Progress values sent: -1 when starting, 0..99 while streaming, 100 after verification,
        // and -2 on failure.
        progress(activity, -1);
        new Thread(() -> {
            File apk = new File(activity.getCacheDir(), "KORS-FIT-update.apk");
            File temp = new File(activity.getCacheDir(), "KORS-FIT-update.apk.part");
            try {
                // A cached APK whose hash already matches is reused without touching the network.
                if (!apk.isFile() || !sha256.equals(digest(apk))) {
                    HttpURLConnection connection = open(apkUrl);
                    long announced = connection.getContentLengthLong();
                    // An unknown (-1) or zero length is rejected, which also keeps the percent
                    // division below from dividing by zero.
                    if (announced <= 0 || announced > MAX_APK) {
                        connection.disconnect();
                        throw new IllegalArgumentException("Неверный размер APK");
                    }
                    byte[] buf = new byte[65536];
                    long total = 0;
                    int read;
                    int lastProgress = -1;
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(temp)) {
                        while ((read = in.read(buf)) != -1) {
                            total += read;
                            if (total > MAX_APK) {
                                throw new IllegalArgumentException("APK слишком большой");
                            }
                            out.write(buf, 0, read);
                            // Capped at 99 until verification. For example, 13,000,000 of
                            // 20,000,000 bytes gives 65. Updates go out only in steps of 5 or
                            // more, so the first one is at 4 percent or higher.
                            int percent = (int) Math.min(99, total * 100 / announced);
                            if (percent >= lastProgress + 5) {
                                lastProgress = percent;
                                progress(activity, percent);
                            }
                        }
                        // Flushes the file to disk before it is hashed and renamed.
                        out.getFD().sync();
                    } finally {
                        connection.disconnect();
                    }
                    // The length and hash are checked on the .part file, so a short or altered
                    // download never takes the final name.
                    if (total != announced || !sha256.equals(digest(temp))) {
                        throw new IllegalArgumentException("Контрольная сумма APK не совпала");
                    }
                    // Removes the stale cached APK whose hash did not match before the rename.
                    if (apk.exists() && !apk.delete()) {
                        throw new IllegalArgumentException("Не удалось заменить старую загрузку");
                    }
                    if (!temp.renameTo(apk)) {
                        throw new IllegalArgumentException("Не удалось сохранить обновление");
                    }
                }

                PackageManager pm = activity.getPackageManager();
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                PackageInfo update = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
                PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
                // The archive must carry this app's package name and exactly the manifest's
                // version code, and that code must be newer than the installed one.
                if (update == null || !activity.getPackageName().equals(update.packageName)
                        || update.versionCode != version
                        || update.versionCode <= installed.versionCode) {
                    throw new IllegalArgumentException("Файл не обновляет KORS FIT");
                }
                Signature[] currentSignatures = signatures(installed);
                Signature[] updateSignatures = signatures(update);
                // Requires the same number of signers and compares only the first certificate byte
                // for byte.
                if (currentSignatures == null || updateSignatures == null
                        || currentSignatures.length != updateSignatures.length
                        || currentSignatures.length == 0
                        || !Arrays.equals(currentSignatures[0].toByteArray(),
                        updateSignatures[0].toByteArray())) {
                    throw new IllegalArgumentException(
                            "Подпись APK отличается от установленного приложения");
                }
                progress(activity, 100);
                activity.runOnUiThread(() -> {
                    // The installer reads the APK through UpdateProvider's content URI, with read
                    // permission granted on the intent.
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setData(UpdateProvider.uriFor(activity));
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    install.putExtra(Intent.EXTRA_RETURN_RESULT, false);
                    try {
                        activity.startActivity(install);
                    } catch (Exception exception) {
                        progress(activity, -2);
                        message(activity, "Не удалось открыть установку: "
                                + exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                // Only the partial file is removed; a previously cached APK stays and is rechecked
                // by hash on the next try.
                temp.delete();
                progress(activity, -2);
                message(activity, "Не удалось скачать обновление: " + exception.getMessage());
                synchronized (UpdateManager.class) {
                    if (autoStartedVersion == version) autoStartedVersion = 0;
                }
            } finally {
                // Runs once the worker finishes, so the flag can clear before the posted installer
                // launch has run.
                downloading.set(false);
            }
        }, "KorsUpdateDownload").start();
    }
}
