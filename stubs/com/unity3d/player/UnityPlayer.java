// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer: a plain view, and UnitySendMessage writes
// one log line (tag "Unity") where the engine would call a method of a game object.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
