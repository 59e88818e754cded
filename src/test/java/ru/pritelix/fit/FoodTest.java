package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServers;

/** Food by barcode photo and by name. */
@RunWith(RobolectricTestRunner.class)
public class FoodTest {
    /** A photo of a barcode: the code drawn black on white, upright or turned a quarter. */
    static String photo(String code, boolean turned) {
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 380, 160);
        int w = bars.getWidth(), h = bars.getHeight();
        BufferedImage image = new BufferedImage(turned ? h : w, turned ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int rgb = bars.get(x, y) ? 0 : 0xFFFFFF;
            if (turned) image.setRGB(h - 1 - y, x, rgb); else image.setRGB(x, y, rgb);
        }
        return Jpeg.dataUrl(Jpeg.of(image));
    }

    @Before public void servers() throws Exception {
        StandInServers.start();
    }

    @Test public void productAndSearchResultsReachThePage() throws Exception {
        Phone phone = Phone.start();
        phone.call("lookupProduct", "4601234000017", "shop");
        JSONArray result = phone.awaitKors("Kors.barcodeResult", 1);
        assertEquals("shop", result.getString(0));
        JSONObject product = new JSONObject(result.getString(1));
        assertEquals("Гречка ядрица", product.getString("name"));
        assertEquals("Увелка", product.getString("brand"));
        assertEquals(313, product.getDouble("kcal"), 0);
        assertEquals(12.6, product.getDouble("protein"), 0);

        phone.call("lookupProduct", "4600000000000", "food");
        JSONObject unknown = new JSONObject(phone.awaitKors("Kors.barcodeResult", 2).getString(1));
        assertEquals("Продукт не найден. Внеси его вручную.", unknown.getString("error"));

        phone.call("searchFoods", "гречка", "food");
        JSONArray found = phone.awaitKors("Kors.foodSearchResult", 1);
        JSONArray items = new JSONObject(found.getString(1)).getJSONArray("items");
        assertEquals("food", found.getString(0));
        assertEquals("Гречка ядрица", items.getJSONObject(0).getString("name"));
        assertEquals("Гречка с курицей", items.getJSONObject(1).getString("name"));
        assertEquals(2, items.length());
    }

    private static JSONArray search(String query) throws Exception {
        JSONObject result = new JSONObject(ProductLookup.search(query));
        assertTrue(result.toString(), result.getBoolean("ok"));
        return result.getJSONArray("items");
    }

    @Test public void searchMatchesWordsAndKeepsNutrientsInBounds() throws Exception {
        JSONObject rice = search("рис басмати").getJSONObject(0);
        assertEquals(353.7, rice.getDouble("kcal"), 0);
        assertEquals("Молоко «Деревенское» 3,2%", search("молоко").getJSONObject(0).getString("name"));
        assertEquals(0, search("масло").length());
        JSONArray flakes = search("хлопья");
        assertEquals(2, flakes.length());
        assertTrue(flakes.getJSONObject(0).has("p"));
        assertFalse(flakes.getJSONObject(1).has("p"));
        assertEquals(1, search("гречка 250").length());
        assertEquals(0, search("гречка 25").length());
        assertFalse(new JSONObject(ProductLookup.search("я")).getBoolean("ok"));
    }

    @Test public void barcodePhotoGivesItsDigits() {
        Phone phone = Phone.start();
        assertEquals("4601234000017", phone.call("decodeBarcode", photo("4601234000017", false)));
        assertEquals("4601234000048", phone.call("decodeBarcode", photo("4601234000048", true)));
        assertEquals("", phone.call("decodeBarcode", Jpeg.dataUrl(Jpeg.plain(200, 100, 0xFFFFFF))));
    }
}
