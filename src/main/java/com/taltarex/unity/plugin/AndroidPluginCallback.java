/*
 * Every callback goes through Send, which delivers one string to the method of the same name on
 * RECEIVER. Send turns null into "", so on the Unity side null and empty arrive the same. The
 * calls return nothing to this side.
 */
package com.taltarex.unity.plugin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

import java.util.Arrays;

// Sends the asynchronous results of AndroidPlugin to Unity, each to the method of the same name.
public class AndroidPluginCallback
{
	// The game object in Unity's scene that receives every callback.
	public static final String RECEIVER = "AndroidPluginCallback";

	public static void OnGetClipboardText(String text)
	{
		Send("OnGetClipboardText", text);
	}

	// The files go as a JSON array of paths, null as "".
	public static void OnSelectImage(String[] files)
	{
		// An empty selection gives "[]".
		Send("OnSelectImage", files == null ? null : new JSONArray(Arrays.asList(files)).toString());
	}

	public static void OnScanQRCode(String text)
	{
		Send("OnScanQRCode", text);
	}

	public static void OnCropImage(String json)
	{
		Send("OnCropImage", json);
	}

	public static void OnPhotograph(String json)
	{
		Send("OnPhotograph", json);
	}

	public static void OnEditTextChanged(String text)
	{
		Send("OnEditTextChanged", text);
	}

	public static void OnEditTextDone(String text)
	{
		Send("OnEditTextDone", text);
	}

	private static void Send(String method, String message)
	{
		// A game object named RECEIVER must exist in the loaded scene for the message to arrive.
		UnityPlayer.UnitySendMessage(RECEIVER, method, message == null ? "" : message);
	}
}
