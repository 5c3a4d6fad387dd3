/*
 * Encodes text with ZXing's QRCodeWriter into a module matrix, then copies the matrix cell by cell
 * into a bitmap, black for set modules and white for the rest.
 */
package com.dralenia.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square black-on-white QR code.
 */
public class QRGenerator {

	private static final String CHARSET = "UTF-8";

	public static Bitmap generate(String text, int size) throws UnsupportedEncodingException, WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, CHARSET);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		// The size is read back from the matrix because the writer may return a larger matrix when
		// size is too small for the code.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The index is row-major: in a 200-wide matrix, cell (3, 2) goes to 2 * 200 + 3 =
				// 403.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
