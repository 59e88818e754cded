/*
 * Stand-in for the app's update server (www.updates.example), on StandInServers. It holds one
 * release: this app's own build with a higher version, made by the build from the project's
 * manifest and resources and signed with stubs/updates/signer.p12 (target/stubs), described by
 * stubs/updates/release.json. /releases.json gives its versionCode, versionName, minVersionCode,
 * apkUrl and the SHA-256 of the file held now; /download/KORS-FIT-v<name>.apk serves that file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class UpdateServer {
    private static final String HOST = "https://www.updates.example";
    private static JSONObject descriptor;
    private static File held;

    private UpdateServer() {}

    /** The release file the server holds; a run may replace it, as a server's file may change. */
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

    static void handle(HttpExchange exchange) throws Exception {
        String name = descriptor().getString("versionName");
        String apk = "/download/KORS-FIT-v" + name + ".apk";
        String path = exchange.getRequestURI().getPath();
        if ("/releases.json".equals(path)) {
            byte[] file = Files.readAllBytes(held().toPath());
            JSONObject release = new JSONObject(descriptor().toString())
                    .put("apkUrl", HOST + apk)
                    .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)));
            StandInServers.reply(exchange, 200, "application/json", release.toString());
        } else if (apk.equals(path)) {
            StandInServers.reply(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(held().toPath()));
        } else {
            StandInServers.reply(exchange, 404, "text/plain", "Not found");
        }
    }
}
