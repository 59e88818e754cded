/*
 * Stand-in for Open Food Facts (world.openfoodfacts.org and search.openfoodfacts.org), on
 * StandInServers, for machines that reach no internet. It holds the products of
 * stubs/foodfacts/products.json and answers what ProductLookup asks:
 * /api/v2/product/<code>.json with status 1 and the requested fields, or status 0 for an unknown
 * code, and /search?q=&page_size=&fields= with the hits whose texts hold every word of the query,
 * after the query's field:"value" filters, at most page_size of them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class FoodFacts {
    private static final Pattern PRODUCT = Pattern.compile("/api/v2/product/([0-9]+)\\.json");
    private static final Pattern FILTER = Pattern.compile("(\\w+):\"([^\"]*)\"");

    private FoodFacts() {}

    private static JSONArray products() throws Exception {
        return new JSONObject(Files.readString(Path.of("stubs/foodfacts/products.json")))
                .getJSONArray("products");
    }

    static void handle(HttpExchange exchange) throws Exception {
        Map<String, String> query = StandInServers.query(exchange);
        String path = exchange.getRequestURI().getPath();
        Matcher product = PRODUCT.matcher(path);
        JSONObject answer;
        if (product.matches()) {
            answer = new JSONObject().put("code", product.group(1)).put("status", 0)
                    .put("status_verbose", "product not found");
            JSONArray all = products();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("code").equals(product.group(1))) {
                    answer.put("status", 1).put("status_verbose", "product found")
                            .put("product", fields(all.getJSONObject(i), query.get("fields")));
                }
            }
        } else if ("/search".equals(path)) {
            answer = search(query.getOrDefault("q", ""), query.get("fields"),
                    Integer.parseInt(query.getOrDefault("page_size", "10")));
        } else {
            StandInServers.reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        StandInServers.reply(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject search(String q, String fields, int pageSize) throws Exception {
        List<String[]> filters = new ArrayList<>();
        Matcher filter = FILTER.matcher(q);
        while (filter.find()) filters.add(new String[]{filter.group(1), filter.group(2)});
        String[] words = normal(filter.replaceAll(" ")).split("\\s+");
        JSONArray hits = new JSONArray();
        JSONArray all = products();
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            boolean match = true;
            for (String[] f : filters) match &= String.valueOf(item.opt(f[0])).contains("\"" + f[1] + "\"");
            String text = normal(item.optString("product_name_ru") + " " + item.optString("product_name")
                    + " " + item.optString("brands") + " " + item.optString("stores") + " " + item.optString("quantity"));
            for (String word : words) match &= text.contains(word);
            if (!match) continue;
            count++;
            if (hits.length() < pageSize) hits.put(fields(item, fields));
        }
        // The page is always 1, and any page parameter in the query is ignored. The real search
        // service pages through its hits, so a query with more than page_size hits can never reach
        // them here.
        return new JSONObject().put("hits", hits).put("count", count).put("page", 1)
                .put("page_size", pageSize);
    }

    private static String normal(String text) {
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
    }

    private static JSONObject fields(JSONObject item, String fields) throws Exception {
        if (fields == null || fields.isEmpty()) return item;
        JSONObject out = new JSONObject();
        for (String name : fields.split(",")) if (item.has(name)) out.put(name, item.get(name));
        return out;
    }
}
