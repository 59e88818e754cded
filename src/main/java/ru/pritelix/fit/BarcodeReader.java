/*
 * Decodes a retail or shipping barcode from a JPEG data URL and returns its digits, or "" on any
 * failure. The input is checked, turned into a Bitmap, and then given to ZXing up to four times,
 * once at each quarter-turn. Each attempt builds a fresh reader from the same hints, so no state
 * is carried between calls.
 */
package ru.pritelix.fit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

final class BarcodeReader {
	private BarcodeReader() {}

	static String decode(String jpegDataUrl) {
		// Only base64 JPEG data URLs are taken, and input over 10,000,000 characters is refused
		// before it is decoded.
		if (jpegDataUrl == null || !jpegDataUrl.startsWith("data:image/jpeg;base64,")) return "";
		if (jpegDataUrl.length() > 10_000_000) return "";
		try {
			String encoded = jpegDataUrl.substring("data:image/jpeg;base64,".length());
			byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// A null bitmap means the bytes were not a decodable image. The 2400 px cap limits the
			// pixel buffer to at most 2400×2400 = 5,760,000 ints.
			if (bitmap == null || bitmap.getWidth() > 2400 || bitmap.getHeight() > 2400) return "";
			Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
				BarcodeFormat.EAN_13,
				BarcodeFormat.EAN_8,
				BarcodeFormat.UPC_A,
				BarcodeFormat.UPC_E,
				BarcodeFormat.CODE_128
			));
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			// Rotating covers barcodes photographed sideways or upside down. At 90 and 270 the
			// sides swap, so an 1600×900 photo is scanned as 900×1600.
			int[] rotations = new int[] { 0, 90, 180, 270 };
			for (int rotation : rotations) {
				Bitmap rotated = bitmap;
				if (rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				int width = rotated.getWidth();
				int height = rotated.getHeight();
				int[] pixels = new int[width * height];
				rotated.getPixels(pixels, 0, width, 0, 0, width, height);
				RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
				MultiFormatReader reader = new MultiFormatReader();
				reader.setHints(hints);
				try {
					Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
					String code = result.getText();
					// The first rotation that decodes ends the loop. If its text is not 8 to 14
					// digits, for example a CODE_128 value with letters, the result is "" and the
					// other rotations are not tried.
					return code != null && code.matches("[0-9]{8,14}") ? code : "";
				} catch (Exception ignored) {
				} finally {
					reader.reset();
					// Only the rotated copies are recycled; the original bitmap is reused by later
					// rotations.
					if (rotated != bitmap) rotated.recycle();
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}
}
