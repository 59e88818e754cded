package ru.pritelix.fit;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P9: food by barcode photo and by name. */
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

    @Test public void barcodePhotoGivesItsDigits() {
        Phone phone = Phone.start();
        assertEquals("4601234000017", phone.call("decodeBarcode", photo("4601234000017", false)));
        assertEquals("4601234000048", phone.call("decodeBarcode", photo("4601234000048", true)));
        assertEquals("", phone.call("decodeBarcode", Jpeg.dataUrl(Jpeg.plain(200, 100, 0xFFFFFF))));
    }
}
