/*
 * Checks the device-facing AndroidPlugin getters against values planted in Robolectric shadows
 * after a fresh launch. The first test shows that refusing the agreement withholds all device
 * data. The others plant the phone model, network type, Android ID, active Wi-Fi network, battery
 * broadcast and display cutout, and then read them back from the JSON each getter returns. The
 * values are planted after launch, so the getters must read them at call time and not cache them.
 */
package com.taltarex.unity.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
	@Test
	public void refusingTheAgreementFinishesAndWithholdsDeviceData()
	{
		// Refusing the agreement finishes the game.
		YLActivity activity = UnityHost.Launch(null, false);
		assertTrue(activity.isFinishing());
		// After a refusal, every device data getter returns null.
		assertNull(AndroidPlugin.GetDeviceInfo());
		assertNull(AndroidPlugin.GetNetworkInfo());
		assertNull(AndroidPlugin.GetDeviceState());
		assertNull(AndroidPlugin.GetUniqueID());
	}

	@Test
	public void deviceInfoCarriesBuildTelephonyAndAndroidId() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		// Set after launch, so GetDeviceInfo must read Build when it is called.
		ShadowBuild.setModel("YL-9");
		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		JSONObject info = new JSONObject(AndroidPlugin.GetDeviceInfo());
		assertEquals("YL-9", info.getString("model"));
		// LTE is reported as "4G".
		assertEquals("4G", info.getString("networkClass"));
		assertEquals("a1b2c3", info.getString("androidId"));
		shadowOf(tm).setReadPhoneStatePermission(false);
		// The Android ID is still reported without the phone state permission.
		assertTrue(AndroidPlugin.GetDeviceInfo().contains("a1b2c3"));
	}

	@Test
	public void networkInfoReadsTheActiveNetworkAndWifiSignal() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// The active network is a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// Robolectric's calculateSignalLevel answers this share of the levels, whatever the RSSI.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);

		JSONObject info = new JSONObject(AndroidPlugin.GetNetworkInfo());
		assertTrue(info.getBoolean("available"));
		assertEquals(ConnectivityManager.TYPE_WIFI, info.getInt("networkType"));
		// 2 is the level that the planted share of one half produces for the number of levels
		// GetNetworkInfo asks for.
		assertEquals(2, info.getInt("rssiLevel"));
		assertEquals(WifiManager.WIFI_STATE_ENABLED, info.getInt("wifiState"));
	}

	@Test
	public void batteryLevelIsAPercentageOfTheStickyBroadcast() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		// Before any battery broadcast, the level is -1.
		assertEquals(-1, new JSONObject(AndroidPlugin.GetDeviceState()).getInt("batteryLevel"));
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// Example: level 30 on a scale of 50 gives 30 * 100 / 50 = 60.
		assertEquals(60, new JSONObject(AndroidPlugin.GetDeviceState()).getInt("batteryLevel"));
	}

	@Test
	public void screenEdgesAreTheCutoutSafeInsets() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		// With no cutout, all four edges are 0.
		assertEquals("{\"left\":0,\"right\":0,\"top\":0,\"bottom\":0}", AndroidPlugin.GetScreenEdges());
		// The safe insets are 80 at the top and 20 at the bottom; the bounding rectangle sits
		// along the top edge.
		DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 20), null, new Rect(100, 0, 220, 80), null, null);
		Object viewRoot = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
		// The insets are planted in the view root's private last-insets field so the decor view
		// reports this cutout.
		ReflectionHelpers.setField(viewRoot, "mLastWindowInsets", new WindowInsets.Builder().setDisplayCutout(cutout).build());
		// This is a plain string comparison, so the key order left, right, top, bottom matters.
		assertEquals("{\"left\":0,\"right\":0,\"top\":80,\"bottom\":20}", AndroidPlugin.GetScreenEdges());
	}
}
