/*
 * Test helpers built on Robolectric. Launch builds and sets up the game's activity, clicks a
 * button on the newest alert dialog, then drains the main looper so the activity's response is
 * finished. Start and HandBack are used as a pair: Start builds the screen from the intent the
 * game started, and HandBack delivers that screen's stored result back to the game. LastMessage
 * and ImageSize read what the code under test left behind: the log entries under the "Unity" tag
 * and a file's pixel size.
 */
package com.taltarex.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

// Does Unity's and the user's part for the tests and the example: starts the game's activity, answers its user
// agreement and hands results back to it.
public class UnityHost
{
	public static YLActivity Launch(Intent intent, boolean agree)
	{
		YLActivity activity = Robolectric.buildActivity(YLActivity.class, intent).setup().get();
		// This assumes setup showed the agreement as the newest alert dialog; with no dialog
		// shown, the click has nothing to act on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the tasks the click posted, so the accept or refuse handling is done before the
		// caller looks at the activity.
		Idle();
		return activity;
	}

	public static YLActivity Launch()
	{
		return Launch(null, true);
	}

	public static void Idle()
	{
		// Runs every task now due on the main looper; tests call this after plugin calls that post
		// their work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Starts the screen that the game asked for, as Android does, once it is the one expected.
	public static <T extends Activity> T Start(Intent started, Class<T> expected)
	{
		// The test fails here if the game started a different screen.
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup().get();
	}

	// Hands the result of a screen that the game started back to the game, as Android does.
	public static void HandBack(YLActivity game, Intent started, Activity finished)
	{
		// The result code and intent are the ones the finished screen stored with setResult.
		shadowOf(game).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	// The view that a window's content was set to.
	public static View Content(Window window)
	{
		// The content frame's first child is the view that was passed to setContentView.
		return ((ViewGroup)window.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static String ImageSize(String path)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are read and no pixels are decoded, so large files cost little.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth + "x" + options.outHeight;
	}

	// The newest UnitySendMessage line, as "Receiver.Method(message)".
	public static String LastMessage()
	{
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		// Returns null when nothing has been logged under the tag.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
	}
}
