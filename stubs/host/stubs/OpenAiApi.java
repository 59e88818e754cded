/*
 * Stand-in for the OpenAI API (https://api.openai.com/v1), on StandInServers: no registry serves
 * a language model. It answers the two calls OpenAiCoach makes. Every call needs
 * "Authorization: Bearer <key>" and the key must have the form of an OpenAI key ("sk-..."), or it
 * answers 401. /v1/models lists the models it holds; /v1/chat/completions answers in the API's
 * response shape with a reply made from the request: how many messages it read and the last one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAiApi {
    static final List<String> MODELS = List.of("gpt-4o-mini", "gpt-4o", "gpt-4.1-mini");

    private OpenAiApi() {}

    static void handle(HttpExchange exchange) throws Exception {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        if (!auth.startsWith("Bearer sk-")) {
            error(exchange, 401, "Incorrect API key provided.", "invalid_api_key");
        } else if ("GET".equals(exchange.getRequestMethod()) && "/v1/models".equals(path)) {
            JSONArray data = new JSONArray();
            for (String id : MODELS) {
                data.put(new JSONObject().put("id", id).put("object", "model").put("owned_by", "openai"));
            }
            json(exchange, 200, new JSONObject().put("object", "list").put("data", data));
        } else if ("POST".equals(exchange.getRequestMethod()) && "/v1/chat/completions".equals(path)) {
            complete(exchange, new JSONObject(StandInServers.body(exchange)));
        } else {
            error(exchange, 404, "Unknown request " + path, "unknown_url");
        }
    }

    private static void complete(HttpExchange exchange, JSONObject request) throws Exception {
        String model = request.optString("model");
        JSONArray messages = request.optJSONArray("messages");
        if (!MODELS.contains(model)) {
            error(exchange, 404, "The model `" + model + "` does not exist.", "model_not_found");
            return;
        }
        if (messages == null || messages.length() == 0) {
            error(exchange, 400, "'messages' must contain at least one message.", "invalid_value");
            return;
        }
        String last = messages.getJSONObject(messages.length() - 1).optString("content");
        String reply = "Прочитал сообщений: " + messages.length() + ". Последнее: «" + last + "».";
        JSONObject message = new JSONObject().put("role", "assistant").put("content", reply);
        json(exchange, 200, new JSONObject()
                .put("id", "chatcmpl-" + System.nanoTime())
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", model)
                .put("choices", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("message", message).put("finish_reason", "stop"))));
    }

    private static void error(HttpExchange exchange, int code, String message, String kind) throws Exception {
        json(exchange, code, new JSONObject().put("error", new JSONObject()
                .put("message", message).put("type", "invalid_request_error").put("code", kind)));
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws Exception {
        StandInServers.reply(exchange, code, "application/json", body.toString());
    }
}
