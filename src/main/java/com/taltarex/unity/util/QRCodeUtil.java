/*
 * Encodes text with ZXing into a bit matrix, copies that into a Bitmap pixel by pixel, then draws
 * an optional logo decoded through BitmapUtil over the centre. The output is always SIZE pixels
 * square, and the caller owns it.
 */
package com.taltarex.unity.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QRCodeUtil
{
	/**
	 * Output side in pixels; the logo is held within a fifth of it, 512 / 5 = 102 px.
	 */
	private static final int SIZE = 512;

	// A square black-on-white QR code of content; the image at logoPath, when readable, is drawn small in its
	// centre, which the high error correction level survives. Null on failure.
	public static Bitmap CreateQRImage(String content, String logoPath)
	{
		try
		{
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			// UTF-8 lets non-ASCII text be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			// The white border is one module wide.
			hints.put(EncodeHintType.MARGIN, 1);
			// Asking for SIZE x SIZE makes ZXing scale the modules up, so the matrix covers every
			// output pixel.
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);

			int[] pixels = new int[SIZE * SIZE];
			for (int y = 0; y < SIZE; y++)
			{
				for (int x = 0; x < SIZE; x++)
				{
					// Row-major: index y * SIZE + x matches the stride SIZE passed to setPixels.
					pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);

			// Fitted, not cropped, so the logo keeps its shape inside a 102x102 box.
			Bitmap logo = ParamValidator.IsParamInvalid(logoPath) ? null : BitmapUtil.GetThumbnail(logoPath, SIZE / 5, SIZE / 5, false, false);
			if (logo != null)
			{
				// Centred; the logo is freed once drawn, since the QR bitmap now holds its pixels.
				new Canvas(bitmap).drawBitmap(logo, (SIZE - logo.getWidth()) / 2f, (SIZE - logo.getHeight()) / 2f, null);
				logo.recycle();
			}
			return bitmap;
		}
		catch (Throwable e)
		{
			Logger.Error("QRCodeUtil.CreateQRImage " + e.toString());
		}

		return null;
	}
}
