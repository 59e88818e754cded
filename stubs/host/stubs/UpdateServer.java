/*
 * Stand-in for the app's update server (www.updates.example), on StandInServers. It holds one
 * release: this app's own build with a higher version, made by the build from the project's
 * manifest and resources and signed with stubs/updates/signer.p12 (target/stubs), described by
 * stubs/updates/release.json. /releases.json publishes the descriptor (versionCode, versionName,
 * minVersionCode) with the apkUrl of the file and the SHA-256 of the file held now, unless the
 * descriptor gives its own; /download/KORS-FIT-v<name>.apk serves that file.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

public final class UpdateServer {
    private static final String HOST = "https://www.updates.example";
    private static JSONObject descriptor;
    private static File held;

    private UpdateServer() {}

    /** Publishes another release descriptor, as the server's owner would. */
    public static synchronized void describe(JSONObject release) {
        descriptor = release;
    }

    /** Replaces the release file the server holds, as a server's file may change. */
    public static synchronized void hold(File apk) {
        held = apk;
    }

    public static synchronized File held() throws Exception {
        if (held == null) held = new File("target/stubs/KORS-FIT-v" + descriptor().getString("versionName") + ".apk");
        return held;
    }

    private static synchronized JSONObject descriptor() throws Exception {
        if (descriptor == null) descriptor = new JSONObject(Files.readString(Path.of("stubs/updates/release.json")));
        return descriptor;
    }

    /**
     * The Robolectric host installs the app unsigned; this gives the installed app the release
     * signer's certificate, as an app installed from the same release key carries.
     */
    public static void signInstalledApp(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/updates/signer.p12")) {
            keys.load(in, "korsfit".toCharArray());
        }
        java.security.cert.Certificate certificate = keys.getCertificate("signer");
        Signature signer = new Signature(certificate.getEncoded());
        PackageInfo installed = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        installed.signatures = new Signature[]{signer};
        // A SigningInfo does not survive Robolectric's copy of the PackageInfo; without one,
        // readers take the signatures, as on releases before API 28.
        installed.signingInfo = null;
    }

    static void handle(HttpExchange exchange) throws Exception {
        JSONObject release = new JSONObject(descriptor().toString());
        String apk = "/download/KORS-FIT-v" + release.getString("versionName") + ".apk";
        String path = exchange.getRequestURI().getPath();
        if ("/releases.json".equals(path)) {
            if (!release.has("apkUrl")) release.put("apkUrl", HOST + apk);
            if (!release.has("sha256")) release.put("sha256", HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(held().toPath()))));
            StandInServers.reply(exchange, 200, "application/json", release.toString());
        } else if (apk.equals(path)) {
            StandInServers.reply(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(held().toPath()));
        } else {
            StandInServers.reply(exchange, 404, "text/plain", "Not found");
        }
    }
}
