/*
 * Reads connectivity and wifi state into a new object on each call. Without an active network the
 * connectivity fields keep their defaults while the wifi fields are still read; any exception
 * yields null instead.
 */
package com.taltarex.unity.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.taltarex.unity.util.Logger;

public class NetworkInfo
{
	public boolean available;
	// The active network's ConnectivityManager type, -1 without one.
	public int networkType = -1;
	// The wifi signal on 0..4.
	public int rssiLevel;
	public int wifiState;

	// Null when reading fails.
	public static NetworkInfo GetNetworkInfo(Context context)
	{
		try
		{
			NetworkInfo info = new NetworkInfo();
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Fully qualified because this class shares the name.
			android.net.NetworkInfo active = cm.getActiveNetworkInfo();
			if (active != null)
			{
				// False both with no active network and while one is still connecting.
				info.available = active.isConnected();
				info.networkType = active.getType();
			}

			WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Read even when wifi isn't the active network.
			info.rssiLevel = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
			// One of WifiManager's WIFI_STATE_* codes.
			info.wifiState = wifi.getWifiState();
			return info;
		}
		catch (Throwable e)
		{
			Logger.Error("NetworkInfo.GetNetworkInfo " + e.toString());
		}

		return null;
	}
}
