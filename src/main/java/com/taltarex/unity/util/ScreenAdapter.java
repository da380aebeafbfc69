/*
 * Each getter asks GetSafeInsets afresh, so the values follow rotation and window changes at the
 * cost of a new query per edge. The getters need YLActivity created, and every edge reads 0 before
 * Android P or while insets are unavailable.
 */
package com.taltarex.unity.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.taltarex.unity.YLActivity;

// The safe-area insets of YLActivity's window, in pixels: what its display cutout covers, 0 where there is none.
public class ScreenAdapter
{
	public static int GetScreenLeftEdge()
	{
		return GetSafeInsets().left;
	}

	public static int GetScreenRightEdge()
	{
		return GetSafeInsets().right;
	}

	public static int GetScreenTopEdge()
	{
		return GetSafeInsets().top;
	}

	public static int GetScreenBottomEdge()
	{
		return GetSafeInsets().bottom;
	}

	private static Rect GetSafeInsets()
	{
		Rect rect = new Rect();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// getRootWindowInsets is null until the decor view is attached; the check below covers
			// that.
			WindowInsets insets = YLActivity.GetInstance().getWindow().getDecorView().getRootWindowInsets();
			DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
			if (cutout != null)
			{
				// Used only as four numbers, the inset on each side, not as coordinates.
				rect.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
			}
		}
		return rect;
	}
}
