/*
 * Runs the crop screen from start to end. The test writes a source image, asks
 * AndroidPlugin.CropImage for a crop using JSON, and starts CropImageActivity from the intent the
 * game sent. It then resizes and moves the frame with touch events, presses confirm, and hands the
 * result back. Finally it checks the Unity callback and the saved file's size. The second test
 * covers an unreadable source, which gets an error callback, and an empty one, where no screen is
 * started at all.
 */
package com.taltarex.unity.imagecrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;
import com.taltarex.unity.util.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest
{
	@Test
	public void theSizedFrameIsCutFromTheFullImage()
	{
		YLActivity activity = UnityHost.Launch();
		String source = new File(activity.getCacheDir(), "photo.jpg").getPath();
		// A blank 800x600 image, so the height of 600 sets the largest square.
		BitmapUtil.SaveBitmap(source, Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
		// The crop folder does not exist beforehand, so the save has to create it.
		String saved = new File(activity.getCacheDir(), "crop/avatar.png").getPath();
		Intent crop = StartCrop(activity, source, saved);
		CropImageActivity cropper = UnityHost.Start(crop, CropImageActivity.class);

		// The frame starts as the largest square of the shown image, which is the image's height. Dragging its
		// corner 180 pixels in and moving it keeps that share of the 600 pixels, under the 300 asked at most.
		ViewGroup layout = (ViewGroup)UnityHost.Content(cropper.getWindow());
		View cropView = layout.getChildAt(0);
		// This reads the private field by name, so the test breaks if the field is renamed.
		RectF frame = ReflectionHelpers.getField(cropView, "frame");
		// The frame's side in view pixels before any dragging.
		float shown = frame.height();
		// Pulling the bottom-right corner 180 pixels inward on both axes shrinks the square.
		Drag(cropView, frame.right, frame.bottom, -180, -180);
		// Dragging from the centre moves the frame without changing its size.
		Drag(cropView, frame.centerX(), frame.centerY(), -20, 20);
		((ViewGroup)layout.getChildAt(1)).getChildAt(1).performClick();

		UnityHost.HandBack(activity, crop, cropper);
		// A result of 1 marks success.
		assertEquals("AndroidPluginCallback.OnCropImage({\"result\":1})", UnityHost.LastMessage());
		// Example: if shown were 300, the side would be round(600 * 120 / 300) = 240, so the file
		// would be 240x240.
		int side = Math.round(600 * (shown - 180) / shown);
		assertEquals(side + "x" + side, UnityHost.ImageSize(saved));
	}

	@Test
	public void aMissingSourceEndsInAnErrorAndAnEmptyOneInNothing()
	{
		YLActivity activity = UnityHost.Launch();
		Intent crop = StartCrop(activity, "/no/such.jpg", new File(activity.getCacheDir(), "out.png").getPath());
		UnityHost.HandBack(activity, crop, UnityHost.Start(crop, CropImageActivity.class));
		// The error text starts with the reason the source could not be read.
		assertTrue(UnityHost.LastMessage().startsWith("AndroidPluginCallback.OnCropImage({\"result\":0,\"error\":\"can't read"));

		// An empty source path starts no screen, so there is no next started activity.
		assertNull(StartCrop(activity, "", "/tmp/out.png"));
	}

	private static Intent StartCrop(YLActivity activity, String source, String saved)
	{
		// Asks for a PNG of at most 300x300 pixels; the paths are placed into the JSON as they
		// are.
		AndroidPlugin.CropImage("{\"sourcePath\":\"" + source + "\",\"savePath\":\"" + saved + "\",\"isPng\":true,\"maxWidth\":300,\"maxHeight\":300}");
		UnityHost.Idle();
		// Taking the next started intent removes it from the queue; this gives null when nothing
		// was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void Drag(View view, float x, float y, float dx, float dy)
	{
		// Down, move and up at time 0 make a single drag from (x, y) to (x+dx, y+dy).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
