/*
 * A snapshot taken on demand. Each call returns a new object and reads through YLActivity's
 * instance, so the activity must already be created.
 */
package com.taltarex.unity.model;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.taltarex.unity.YLActivity;

public class DeviceState
{
	// Percentage 0..100, -1 when unknown.
	public int batteryLevel = -1;

	public static DeviceState GetCurrentState()
	{
		DeviceState state = new DeviceState();
		// The battery broadcast is sticky: registering no receiver returns its last value.
		Intent battery = YLActivity.GetInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null)
		{
			int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level >= 0 && scale > 0)
			{
				// Integer division truncates: level 45 of scale 50 gives 90, and level 1 of scale
				// 3 gives 33.
				state.batteryLevel = level * 100 / scale;
			}
		}
		return state;
	}
}
