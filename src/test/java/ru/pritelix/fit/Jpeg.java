/*
 * Builds JPEG test inputs: plain fills an image with one colour, of encodes any image through
 * ImageIO, and dataUrl wraps the bytes in a base64 data URL.
 */
package ru.pritelix.fit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Real JPEG files for the tests, made with the JDK's encoder. */
final class Jpeg {
    private Jpeg() {}

    static byte[] of(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            // Encoding errors become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static byte[] plain(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha, so any alpha bits in rgb are dropped.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        return of(image);
    }

    static String dataUrl(byte[] jpeg) {
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg);
    }
}
