/*
 * Keeps a static handle on the running game activity so that static plug-in code can reach it. It
 * also passes Android's callbacks onward: activity results go to AndroidPlugin.SetActivityResult
 * and permission results go to the RequestPermissionListener set last. GetInstance and
 * GetViewManager return null until onCreate has run. On the first start it asks for the user
 * agreement and records acceptance through SharedPreferenceUtil.
 */
package com.taltarex.unity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.taltarex.unity.plugin.AndroidPlugin;
import com.taltarex.unity.util.Logger;
import com.taltarex.unity.util.SharedPreferenceUtil;
import com.taltarex.unity.view.RequestPermissionListener;
import com.taltarex.unity.view.ViewManager;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

// The game's activity: Unity's player, plus what AndroidPlugin needs of it.
public class YLActivity extends UnityPlayerActivity
{
	/**
	 * The preference key; once it is stored as true, the agreement dialog is not shown again.
	 */
	public static final String USER_AGREEMENT = "userAgreementResult";

	private static YLActivity instance = null;

	private RequestPermissionListener permissionListener = null;
	private ViewManager viewManager = null;

	public static YLActivity GetInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so GetInstance returns null until this point; nothing here
		// clears it.
		instance = this;
		viewManager = new ViewManager(this);

		if (!SharedPreferenceUtil.getBooleanValue(this, USER_AGREEMENT))
		{
			// Not cancelable, so neither back nor an outside tap closes it. Agreeing stores the
			// flag, refusing finishes the activity, and the check runs again on the next onCreate.
			new AlertDialog.Builder(this)
					.setMessage("我们需要读取设备信息以提供服务，请阅读并同意用户协议。")
					.setCancelable(false)
					.setPositiveButton("同意", (dialog, which) -> SharedPreferenceUtil.setBooleanValue(this, USER_AGREEMENT, true))
					.setNegativeButton("拒绝", (dialog, which) -> finish())
					.show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored Intent so that GetLaunchInfo reads the extras of the latest launch
		// rather than the first.
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on after Unity's own handling, whatever its requestCode.
		AndroidPlugin.SetActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result that arrives with no listener set goes no further than super.
		if (permissionListener != null)
		{
			permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void SetPermissionListener(RequestPermissionListener listener)
	{
		permissionListener = listener;
	}

	public ViewManager GetViewManager()
	{
		return viewManager;
	}

	// The extras of the Intent that launched the game, as a JSON object; null when it has none.
	public String GetLaunchInfo()
	{
		Bundle extras = getIntent().getExtras();
		if (extras == null || extras.isEmpty())
		{
			return null;
		}

		try
		{
			JSONObject jsonObject = new JSONObject();
			for (String key : extras.keySet())
			{
				// wrap turns arrays and collections into JSON arrays, so {"id": 5, "from": "push"}
				// gives {"id":5,"from":"push"}; a value wrap returns null for leaves its key out,
				// because put with null removes the key.
				jsonObject.put(key, JSONObject.wrap(extras.get(key)));
			}
			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			// Any failure, JSONException included, is logged and gives null, the same result as an
			// empty Bundle.
			Logger.Error("YLActivity.GetLaunchInfo " + e.toString());
		}

		return null;
	}
}
