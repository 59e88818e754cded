/*
 * Looks up food products in Open Food Facts, either one product by barcode or a Russian name
 * search, and returns the outcome as a JSON string instead of throwing. fetch checks the barcode,
 * reads the product endpoint with a size cap, picks a display name and copies per-100 g nutrients.
 * search cleans the query and limits it to Russian products, then filters hits by calorie range,
 * word match and duplicates, keeping at most 30. The private helpers are used by search to clean
 * text, match words and read brand or store fields. Any failure is caught and reported through a
 * false flag plus an error message.
 */
package ru.pritelix.fit;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads public product data from Open Food Facts. */
final class ProductLookup {
  private ProductLookup() {}

  /**
   * Puts the raw code in the reply before validation, so even an error reply echoes it; success
   * adds name, brand, quantity, found=true and whichever nutrients exist.
   */
  static String fetch(String code) {
    JSONObject out = new JSONObject();
    try {
      out.put("code", code);
      // A barcode must be 8 to 14 digits and nothing else, so "12-34" or a 15-digit string fails
      // here without any network call.
      if (code == null || !code.matches("[0-9]{8,14}")) throw new IllegalArgumentException("Некорректный штрихкод");
      URL url = new URL("https://world.openfoodfacts.org/api/v2/product/" + code
          + ".json?fields=code,product_name,product_name_ru,brands,nutriments,quantity");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(9000); c.setReadTimeout(9000);
      c.setRequestProperty("User-Agent", "KORS-FIT/0.7.0 (https://app.example)");
      c.setRequestProperty("Accept", "application/json");
      int st = c.getResponseCode();
      // Disconnects before throwing, because the finally below only covers the body read.
      if (st != 200) { c.disconnect(); throw new IllegalStateException("Справочник продуктов недоступен (" + st + ")"); }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
        byte[] buf = new byte[4096]; int n;
        // The body is buffered in memory and the read aborts once it passes 500000 bytes; the
        // check runs after each chunk, so up to one extra buffer may be held.
        while ((n = in.read(buf)) != -1) { b.write(buf, 0, n); if (b.size() > 500000) throw new IllegalStateException("Слишком большой ответ справочника"); }
      } finally { c.disconnect(); }
      JSONObject root = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
      // A missing product is reported by a status value other than 1 inside a 200 response, not by
      // an HTTP error.
      if (root.optInt("status") != 1) throw new IllegalArgumentException("Продукт не найден. Внеси его вручную.");
      JSONObject p = root.optJSONObject("product");
      if (p == null) throw new IllegalArgumentException("Нет данных о продукте");
      String name = p.optString("product_name_ru");
      if (name.isEmpty()) name = p.optString("product_name");
      // The name falls back from the Russian name to the generic name, then to the brands field,
      // and to a label built from the barcode only when that field is absent.
      if (name.isEmpty()) name = p.optString("brands", "Продукт " + code);
      JSONObject nut = p.optJSONObject("nutriments");
      out.put("name", name); out.put("brand", p.optString("brands")); out.put("quantity", p.optString("quantity"));
      if (nut != null) {
        String[][] keys = {{"kcal","energy-kcal_100g"},{"protein","proteins_100g"},{"fat","fat_100g"},{"carbs","carbohydrates_100g"}};
        // Only nutrients that are present and non-null are copied, under the short keys kcal,
        // protein, fat and carbs, so absent values are omitted rather than written as zero.
        for (String[] k : keys) if (nut.has(k[1]) && !nut.isNull(k[1])) out.put(k[0], nut.optDouble(k[1]));
      }
      out.put("found", true);
    } catch (Exception e) {
      // put is wrapped because JSONObject.put declares a checked exception; the error text is the
      // exception message.
      try { out.put("found", false); out.put("error", e.getMessage()); } catch (Exception ignored) {}
    }
    return out.toString();
  }

  /** Russian product-name search on Open Food Facts. */
  static String search(String raw) {
    JSONObject out = new JSONObject();
    try {
      // Characters other than letters, digits, percent and space become spaces, then runs
      // collapse: "Milk 3,2%!" becomes "Milk 3 2%".
      String q = raw == null ? "" : raw.replaceAll("[^\\p{L}\\p{N}% ]+", " ").replaceAll("\\s+", " ").trim();
      if (q.length() < 2 || q.length() > 60) throw new IllegalArgumentException("Слишком короткий запрос");
      String country = "countries_tags:\"en:russia\"";
      // The country clause travels inside the q text; URLEncoder emits "+" for spaces, which is
      // rewritten to %20.
      String query = URLEncoder.encode(q + " " + country, "UTF-8").replace("+", "%20");
      URL url = new URL("https://search.openfoodfacts.org/search?q=" + query
          + "&langs=ru,en&page_size=100&fields=code,product_name,product_name_ru,brands,stores,nutriments,quantity");
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(9000); c.setReadTimeout(12000);
      c.setRequestProperty("User-Agent", "KORS-FIT/0.26 (https://app.example)");
      c.setRequestProperty("Accept", "application/json");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // This finally disconnects on every path, including a non-200 status.
      try {
        int st = c.getResponseCode();
        if (st != 200) throw new IllegalStateException("Open Food Facts недоступна (" + st + ")");
        try (InputStream in = c.getInputStream()) {
          byte[] buf = new byte[8192]; int n;
          while ((n = in.read(buf)) != -1) { b.write(buf, 0, n); if (b.size() > 2000000) throw new IllegalStateException("Слишком большой ответ базы"); }
        }
      } finally { c.disconnect(); }
      JSONArray hits = new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8)).optJSONArray("hits");
      if (hits == null) throw new IllegalStateException("Open Food Facts вернула неверный формат");
      JSONArray items = new JSONArray(); Set<String> seen = new HashSet<>();
      // Every requested word must match the product name, brand, quantity or store before the product is shown.
      for (int i = 0; i < hits.length() && items.length() < 30; i++) {
        JSONObject p = hits.optJSONObject(i); if (p == null) continue;
        JSONObject n = p.optJSONObject("nutriments"); if (n == null) continue;
        // Without a kcal value, energy in kJ is converted: 418.4 kJ gives 100 kcal; if both are
        // missing the result is NaN.
        double kcal = n.optDouble("energy-kcal_100g", n.optDouble("energy-kj_100g") / 4.184);
        // The negated range test keeps only 0 to 950 kcal per 100 g and also drops NaN.
        if (!(kcal >= 0 && kcal <= 950)) continue;
        String name = displayText(p.optString("product_name_ru"));
        if (name.isEmpty()) name = displayText(p.optString("product_name"));
        if (name.isEmpty()) continue;
        String brand = displayText(brandOf(p.opt("brands"))), size = displayText(p.optString("quantity"));
        // The store field helps matching but is never shown in the result.
        String matchable = name + " " + brand + " " + size + " " + brandOf(p.opt("stores"));
        if (!matchesWords(q, matchable)) continue;
        // Duplicates are judged on the normalized name, brand and size; the first hit wins.
        if (!seen.add(normalize(name + " " + brand + " " + size))) continue;
        JSONObject r = new JSONObject();
        r.put("code", p.optString("code")); r.put("name", name); r.put("brand", brand);
        r.put("quantity", size); r.put("kcal", round(kcal));
        String[][] keys = {{"p","proteins_100g"},{"f","fat_100g"},{"c","carbohydrates_100g"}};
        for (String[] k : keys) {
          double v = n.optDouble(k[1]);
          // optDouble gives NaN for a missing macro, which fails this range test, so the key is
          // left out.
          if (v >= 0 && v <= 100) r.put(k[0], round(v));
        }
        items.put(r);
      }
      out.put("ok", true); out.put("items", items);
    } catch (Exception e) {
      try { out.put("ok", false); out.put("error", e.getMessage()); } catch (Exception ignored) {}
    }
    return out.toString();
  }

  /**
   * The literal text "null" counts as empty; HTML tags and entities become plain text and
   * whitespace collapses.
   */
  private static String displayText(String raw) {
    if ("null".equals(raw)) return "";
    String text = Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString();
    return text.replaceAll("\\s+", " ").trim();
  }

  private static String normalize(String text) {
    // Lower-cases, folds ё to е and turns punctuation into spaces: "Ёлка-Мол." becomes "елка мол".
    return text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  /**
   * Each request word must occur as a whole product word; otherwise a word longer than 4 letters
   * loses trailing Russian vowels and soft or short signs, and that stem, if at least 3 letters
   * and not starting with a digit, must begin some product word, so "молоко" (stem "молок")
   * matches "молока".
   */
  private static boolean matchesWords(String request, String product) {
    String normalizedProduct = " " + normalize(product) + " ";
    for (String word : normalize(request).split("\\s+")) {
      String stem = word.length() > 4 ? word.replaceFirst("[аяыиоеуюьй]+$", "") : word;
      if (!normalizedProduct.contains(" " + word + " ")
          && (stem.length() < 3 || !normalizedProduct.contains(" " + stem)
              || Character.isDigit(stem.charAt(0)))) return false;
    }
    return true;
  }

  private static String brandOf(Object raw) {
    // Takes the first array element, or the text before the first comma: "A, B" gives "A", while a
    // leading comma keeps the whole text.
    if (raw instanceof JSONArray array) return array.length() > 0 ? array.optString(0).trim() : "";
    String text = raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw);
    int comma = text.indexOf(',');
    return (comma > 0 ? text.substring(0, comma) : text).trim();
  }

  /**
   * Rounds to one decimal: 12.345 times 10 is 123.45, rounded to 123, giving 12.3.
   */
  private static double round(double value) { return Math.round(value * 10.0) / 10.0; }
}
