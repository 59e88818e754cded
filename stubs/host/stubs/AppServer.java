/*
 * Stand-in for the app's own server (www.fitness-app.example and fitness-app.example), on
 * StandInServers. /v1/checkin is the licence server, which is not rebuilt: it always refuses.
 * /v1/trainer/join, /sync and /leave link this device (the "device" field the app adds) to a
 * trainer: join links it, sync answers {ok:true} for a linked device and 403 for another, leave
 * unlinks it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class AppServer {
    private static final Set<String> linked = new HashSet<>();

    private AppServer() {}

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServers.reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        JSONObject request = new JSONObject(StandInServers.body(exchange));
        String device = request.optString("device");
        int code = 200;
        JSONObject answer = new JSONObject().put("ok", true);
        synchronized (linked) {
            switch (path) {
                case "/v1/checkin" -> {
                    code = 403;
                    answer = new JSONObject().put("ok", false).put("error", "licence server stand-in refuses");
                }
                case "/v1/trainer/join" -> linked.add(device);
                case "/v1/trainer/sync" -> {
                    if (!linked.contains(device)) {
                        code = 403;
                        answer = new JSONObject().put("ok", false).put("error", "not linked");
                    }
                }
                case "/v1/trainer/leave" -> linked.remove(device);
                default -> {
                    code = 404;
                    answer = new JSONObject().put("ok", false).put("error", "unknown " + path);
                }
            }
        }
        StandInServers.reply(exchange, code, "application/json", answer.toString());
    }
}
