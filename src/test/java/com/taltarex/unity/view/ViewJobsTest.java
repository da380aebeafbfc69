/*
 * Exercises the AndroidPlugin static calls for on-screen UI, each against a YLActivity that
 * UnityHost.Launch starts under Robolectric. Edit and web dialogs are found as ShadowDialog's
 * latest dialog, and their content view through UnityHost.Content. What Unity would receive is
 * read back with UnityHost.LastMessage, in the same object.method(message) form that the
 * UnityPlayer stub logs. Web view and status bar effects are checked only after UnityHost.Idle,
 * while edit dialog effects are checked at once.
 */
package com.taltarex.unity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest
{
	@Test
	public void typedTextReachesUnityUntilDone()
	{
		UnityHost.Launch();
		UnityEditTextStyle style = AndroidPlugin.NewEditTextStyle();
		style.hint = "昵称";
		// The limit of 5 is what cuts "abc" plus "defg" (7 characters) down to the "abcde"
		// reported to Unity below.
		style.maxLength = 5;
		AndroidPlugin.ShowEditDialog("abc", style);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = (EditText)UnityHost.Content(dialog.getWindow());
		assertEquals("abc", edit.getText().toString());
		assertEquals("昵称", edit.getHint().toString());

		edit.append("defg");
		assertEquals("AndroidPluginCallback.OnEditTextChanged(abcde)", UnityHost.LastMessage());
		// SetEditText replaces the whole field; "xy" fits within the limit, so nothing is cut.
		AndroidPlugin.SetEditText("xy");
		assertEquals("xy", edit.getText().toString());
		// Pressing Done sends the current text to Unity and dismisses the dialog.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("AndroidPluginCallback.OnEditTextDone(xy)", UnityHost.LastMessage());
		assertFalse(dialog.isShowing());

		// An empty text with a null style still opens a dialog, and HideEditDialog dismisses it.
		AndroidPlugin.ShowEditDialog("", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AndroidPlugin.HideEditDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void keyboardHeightIsWhatTheVisibleFrameLoses()
	{
		YLActivity activity = UnityHost.Launch();
		// With the whole frame visible, no height is reported.
		assertEquals(0, AndroidPlugin.GetKeyboardHeight());
		// Robolectric's visible frame is the display: shrinking it is what the keyboard does to the frame.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(activity.getWindow().getDecorView().getHeight() - 300);
		// 300 is the decor view height minus the shrunken display height.
		assertEquals(300, AndroidPlugin.GetKeyboardHeight());
	}

	@Test
	public void webPageOpensWithItsQueryAndCloses()
	{
		UnityHost.Launch();
		AndroidPlugin.OpenWebView("https://example.com/p", "a=1&b=2");
		UnityHost.Idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView)UnityHost.Content(dialog.getWindow());
		assertTrue(dialog.isShowing());
		// The URL has no query of its own, so the query is joined with "?".
		assertEquals("https://example.com/p?a=1&b=2", shadowOf(webView).getLastLoadedUrl());

		// This URL already has a query, so "y=2" is joined with "&". The same dialog and the same
		// WebView are reused.
		AndroidPlugin.OpenWebView("https://example.com/q?x=1", "y=2");
		UnityHost.Idle();
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("https://example.com/q?x=1&y=2", shadowOf(webView).getLastLoadedUrl());

		AndroidPlugin.CloseWebView();
		UnityHost.Idle();
		assertFalse(dialog.isShowing());
		// After a close, an empty URL still leaves the old dialog as the latest one, so no new
		// dialog is made.
		AndroidPlugin.OpenWebView("", "a=1");
		UnityHost.Idle();
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void statusBarShowsHidesAndTakesAColour()
	{
		Window window = UnityHost.Launch().getWindow();
		AndroidPlugin.SetStatusBarVisible(true);
		UnityHost.Idle();
		// The mask keeps other window flags from affecting the check; a visible bar means
		// FLAG_FULLSCREEN is clear.
		assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AndroidPlugin.SetStatusBarVisible(false);
		UnityHost.Idle();
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AndroidPlugin.SetStatusBarColor("#FF3366");
		UnityHost.Idle();
		// A six-digit colour gets full alpha, so #FF3366 becomes 0xFFFF3366.
		assertEquals(0xFFFF3366, window.getStatusBarColor());
		// A string that cannot be parsed leaves the previous colour in place.
		AndroidPlugin.SetStatusBarColor("pink-ish");
		UnityHost.Idle();
		assertEquals(0xFFFF3366, window.getStatusBarColor());
	}
}
