/*
 * Shows web pages in a single full-screen dialog whose Dialog and WebView live in shared static
 * fields. LoadUrl builds both on its first call; after that it only loads a new address into the
 * same view. Close and the dismiss listener both lead to Release, which destroys the view and
 * clears both fields, so the next LoadUrl starts over with a new dialog.
 */
package com.taltarex.unity.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltarex.unity.YLActivity;
import com.taltarex.unity.util.ParamValidator;

// One full-screen web page at a time over YLActivity. Called on the UI thread.
public class WebViewDialog
{
	private static Dialog dialog = null;
	private static WebView webView = null;

	// Loads url, with params as its query string when not empty, into the open dialog or a new one.
	public static void LoadUrl(String url, String params)
	{
		if (!ParamValidator.IsParamInvalid(params))
		{
			// The params are appended exactly as given, with no encoding; for example,
			// "a.html?x=1" with "y=2" becomes "a.html?x=1&y=2".
			url += (url.contains("?") ? "&" : "?") + params;
		}

		if (dialog == null)
		{
			webView = new WebView(YLActivity.GetInstance());
			webView.getSettings().setJavaScriptEnabled(true);
			// Links open inside the WebView, not in the browser.
			webView.setWebViewClient(new WebViewClient());
			dialog = new Dialog(YLActivity.GetInstance(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(webView);
			// The back key dismisses the dialog too.
			dialog.setOnDismissListener(WebViewDialog::Release);
			dialog.show();
		}
		// When a dialog is already open, only the address changes; the settings and client stay as
		// they were first set.
		webView.loadUrl(url);
	}

	public static void Close()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			// Fields are cleared here without waiting for the listener, so a LoadUrl right after
			// Close builds a new dialog. When the listener runs, Release finds that dialog no
			// longer matches and does nothing.
			Release(dialog);
		}
	}

	// Frees the WebView of the dialog that closed, unless another one has already taken its place.
	private static void Release(DialogInterface closed)
	{
		if (dialog == closed)
		{
			webView.destroy();
			webView = null;
			dialog = null;
		}
	}
}
