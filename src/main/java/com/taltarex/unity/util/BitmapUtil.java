/*
 * The path overload checks the file, reads its bounds, decodes at a power-of-two reduction, then
 * hands the result to the bitmap overload for exact scaling and can mask it to a circle. Each
 * intermediate bitmap it creates is recycled, so the caller owns only the returned one. SaveBitmap
 * writes a bitmap to a file as PNG or JPEG.
 */
package com.taltarex.unity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil
{
	// Source scaled to fit inside width x height, or with crop to cover it and cut around the centre; a new bitmap.
	public static Bitmap GetThumbnail(Bitmap source, int width, int height, boolean crop)
	{
		// E.g. a 1000x500 source into 200x200: scaleX 0.2, scaleY 0.4. Fitting takes 0.2 for a
		// 200x100 result; cropping takes 0.4, a 400x200 image drawn at left -100 on a 200x200
		// bitmap.
		float scaleX = (float)width / source.getWidth();
		float scaleY = (float)height / source.getHeight();
		float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
		// Max with 1 keeps a tiny scale from giving a zero size, which createBitmap rejects.
		int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));

		Bitmap result = Bitmap.createBitmap(crop ? width : scaledWidth, crop ? height : scaledHeight, Bitmap.Config.ARGB_8888);
		float left = (result.getWidth() - scaledWidth) / 2f;
		float top = (result.getHeight() - scaledHeight) / 2f;
		// Filtering smooths the scaled pixels. The source is left for the caller to free.
		new Canvas(result).drawBitmap(source, null, new RectF(left, top, left + scaledWidth, top + scaledHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	// The file as above, with circle transparent outside the circle; null when it can't be decoded.
	public static Bitmap GetThumbnail(String path, int width, int height, boolean crop, boolean circle)
	{
		// Checked first, so a missing path returns null without calling BitmapFactory.
		if (!new File(path).isFile())
		{
			return null;
		}

		// Decodes at the largest power-of-two reduction that still covers the size asked.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A bound below 1 means BitmapFactory can't read the file as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0)
		{
			return null;
		}
		options.inSampleSize = 1;
		// E.g. 4000x3000 asked at 500x500: 2000x1500 and 1000x750 still cover it but 500x375
		// doesn't, so inSampleSize ends at 4 and a 1000x750 bitmap is decoded.
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
		{
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap source = BitmapFactory.decodeFile(path, options);
		if (source == null)
		{
			return null;
		}

		Bitmap thumbnail = GetThumbnail(source, width, height, crop);
		source.recycle();
		if (!circle)
		{
			return thumbnail;
		}

		// The circle is drawn opaque first, and SRC_IN then keeps thumbnail pixels only where it
		// lies. Its diameter is the shorter side, so a non-square thumbnail also loses the strips
		// beside the circle.
		Bitmap result = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(result.getWidth() / 2f, result.getHeight() / 2f, Math.min(result.getWidth(), result.getHeight()) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(thumbnail, 0, 0, paint);
		thumbnail.recycle();
		return result;
	}

	public static boolean SaveBitmap(String path, Bitmap bitmap)
	{
		// JPEG by default.
		return SaveBitmap(path, bitmap, false);
	}

	// Writes PNG or JPEG, creating missing parent folders.
	public static boolean SaveBitmap(String path, Bitmap bitmap, boolean isPng)
	{
		File file = new File(path);
		File parent = file.getParentFile();
		// Only a missing parent that can't be created stops the write; a null parent means a bare
		// file name.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
		{
			return false;
		}

		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Quality 90 applies to JPEG; PNG is lossless and ignores it. compress's own result is
			// returned, and the stream is closed either way.
			return bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (Throwable e)
		{
			// Failures to open or write are logged and give false.
			Logger.Error("BitmapUtil.SaveBitmap " + e.toString());
		}

		return false;
	}
}
