/*
 * Tests the image tools through AndroidPlugin. A created QR code is decoded again with ZXing and
 * must give back its text. Thumbnails are checked for size both when cropped to cover the asked
 * size and when scaled to fit inside it, and bad requests must be rejected. Photograph is driven
 * through the camera intent's result, once with a returned bitmap and once cancelled, and the test
 * checks both the callback and the saved size.
 */
package com.taltarex.unity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest
{
	@Test
	public void qrCodeImageDecodesBackToItsText() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		// The "new" folder does not exist yet, so CreateQRCode has to create it.
		File file = new File(activity.getCacheDir(), "new/qr.png");
		// Mixing CJK with a URL checks that the text survives the encoding.
		assertTrue(AndroidPlugin.CreateQRCode("{\"savePath\":\"" + file + "\",\"text\":\"扫码 https://example.com\"}"));

		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The ARGB pixels are turned into the luminance ZXing reads.
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		assertEquals("扫码 https://example.com", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	@Test
	public void thumbnailsFitOrCoverTheAskedSize()
	{
		YLActivity activity = UnityHost.Launch();
		String source = new File(activity.getCacheDir(), "source.png").getPath();
		// A 2:1 source image, 400x200.
		assertTrue(BitmapUtil.SaveBitmap(source, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), true));
		String saved = new File(activity.getCacheDir(), "thumb.jpg").getPath();
		// The JSON is left open so each call can add its own options and the closing brace.
		String param = "{\"sourcePath\":\"" + source + "\",\"savePath\":\"" + saved + "\",\"width\":100,\"height\":100";

		assertTrue(AndroidPlugin.SaveThumbnail(param + ",\"crop\":true}"));
		// Cropping covers the box: 400x200 is scaled to 200x100, and the centre 100x100 is cut
		// out.
		assertEquals("100x100", UnityHost.ImageSize(saved));
		assertTrue(AndroidPlugin.SaveThumbnail(param + ",\"circle\":true,\"alpha\":true}"));
		// Without crop the image fits inside the box: 400x200 scaled by a quarter is 100x50.
		// Circle and alpha leave the size unchanged.
		assertEquals("100x50", UnityHost.ImageSize(saved));

		// A missing source is rejected.
		assertFalse(AndroidPlugin.SaveThumbnail(param.replace(source, source + ".missing") + "}"));
		// An empty save path is rejected.
		assertFalse(AndroidPlugin.SaveThumbnail(param.replace(saved, "") + "}"));
		// A zero width is rejected.
		assertFalse(AndroidPlugin.SaveThumbnail(param.replace("\"width\":100", "\"width\":0") + "}"));
	}

	@Test
	public void photographSavesTheCameraImageOrReportsTheCancel()
	{
		YLActivity activity = UnityHost.Launch();
		File saved = new File(activity.getCacheDir(), "photo.jpg");
		AndroidPlugin.Photograph("{\"savePath\":\"" + saved + "\",\"width\":60,\"height\":60,\"crop\":true}");
		UnityHost.Idle();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		// The camera's result carries a 160x120 bitmap under "data".
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, photo);
		assertEquals("AndroidPluginCallback.OnPhotograph({\"result\":true})", UnityHost.LastMessage());
		// Example: 160x120 scaled by 0.5 gives 80x60, and the centre 60x60 is cut out.
		assertEquals("60x60", UnityHost.ImageSize(saved.getPath()));

		AndroidPlugin.Photograph("{\"savePath\":\"" + saved + "\"}");
		UnityHost.Idle();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A cancel reports false with the result code; RESULT_CANCELED is 0.
		assertEquals("AndroidPluginCallback.OnPhotograph({\"result\":false,\"msg\":\"resultCode=0\"})", UnityHost.LastMessage());
	}
}
