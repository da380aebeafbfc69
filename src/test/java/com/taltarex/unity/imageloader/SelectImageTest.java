/*
 * Puts three images into Robolectric's MediaStore, asks for at most two, and uses the picker
 * screen to select them. The test checks that a third selection is refused with a toast, that the
 * callback lists the paths in the order they were clicked, and that backing out sends the callback
 * with no argument.
 */
package com.taltarex.unity.imageloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectImageTest
{
	@Test
	public void chosenImagesReachUnityAndBackSendsNone()
	{
		YLActivity activity = UnityHost.Launch();
		// Three images in Robolectric's MediaStore.
		for (int i = 0; i < 3; i++)
		{
			ContentValues image = new ContentValues();
			// Only a name and a type are stored; no file is written.
			image.put(MediaStore.Images.Media.DISPLAY_NAME, "image" + i + ".png");
			image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		}

		// Two is the most the picker will accept.
		AndroidPlugin.SelectImage(2);
		Intent select = shadowOf(activity).getNextStartedActivity();
		MainActivity picker = UnityHost.Start(select, MainActivity.class);
		ViewGroup layout = (ViewGroup)UnityHost.Content(picker.getWindow());
		GridView grid = (GridView)layout.getChildAt(0);
		Adapter images = grid.getAdapter();
		assertEquals(3, images.getCount());
		// Items 2 and 0 are taken; the click on 1 goes over the limit and is refused.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The limit message names the 2 passed to SelectImage.
		assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
		// The layout's second child is the confirm control.
		layout.getChildAt(1).performClick();

		UnityHost.HandBack(activity, select, picker);
		// The expected order follows the clicks (2 before 0), not the grid; the JSON writer
		// escapes "/" as "\/".
		String files = "[\"" + images.getItem(2) + "\",\"" + images.getItem(0) + "\"]";
		assertEquals("AndroidPluginCallback.OnSelectImage(" + files.replace("/", "\\/") + ")", UnityHost.LastMessage());

		AndroidPlugin.SelectImage(1);
		select = shadowOf(activity).getNextStartedActivity();
		picker = UnityHost.Start(select, MainActivity.class);
		// Backing out leaves no OK result.
		picker.onBackPressed();
		UnityHost.HandBack(activity, select, picker);
		// With no selection, the callback carries no argument at all.
		assertEquals("AndroidPluginCallback.OnSelectImage()", UnityHost.LastMessage());
	}
}
