/*
 * GetDeviceInfo fills one DeviceInfo from Build constants, the sensor service, TelephonyManager
 * and the ANDROID_ID setting, and GetNetworkClass turns the network type into a generation label.
 * The public fields are the whole result, for the caller to read or serialize. A SecurityException
 * in the telephony calls skips the rest of that block and leaves those fields null or 0; any other
 * failure makes the whole call return null.
 */
package com.taltarex.unity.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taltarex.unity.util.Logger;

public class DeviceInfo
{
	/**
	 * Copied as they are from android.os.Build.
	 */
	public String device, display, manufacturer, model, product, hardware, host, brand, fingerprint, board;
	public String sdkVersion, deviceId, deviceSoftwareVersion, lineNumber, networkClass;
	public String networkOperator, networkOperatorName, simOperator, simOperatorName, androidId;
	public boolean hasLightSensor;
	/**
	 * sdk is Build.VERSION.SDK_INT; networkType and phoneType are TelephonyManager codes and stay
	 * 0 when telephony can't be read.
	 */
	public int sdk, networkType, phoneType;

	// Null when reading fails.
	public static DeviceInfo GetDeviceInfo(Context context)
	{
		try
		{
			DeviceInfo info = new DeviceInfo();
			info.device = Build.DEVICE;
			info.display = Build.DISPLAY;
			info.manufacturer = Build.MANUFACTURER;
			info.model = Build.MODEL;
			info.product = Build.PRODUCT;
			info.hardware = Build.HARDWARE;
			info.host = Build.HOST;
			info.brand = Build.BRAND;
			info.fingerprint = Build.FINGERPRINT;
			info.board = Build.BOARD;

			SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			// False when the sensor service or a light sensor is missing.
			info.hasLightSensor = sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
			info.sdkVersion = Build.VERSION.RELEASE;
			info.sdk = Build.VERSION.SDK_INT;

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// Order matters here: a SecurityException from any call skips every later assignment
			// in this block, deviceId last.
			try
			{
				info.deviceSoftwareVersion = tm.getDeviceSoftwareVersion();
				info.lineNumber = tm.getLine1Number();
				info.networkType = tm.getNetworkType();
				info.networkClass = GetNetworkClass(info.networkType);
				info.networkOperator = tm.getNetworkOperator();
				info.networkOperatorName = tm.getNetworkOperatorName();
				info.simOperator = tm.getSimOperator();
				info.simOperatorName = tm.getSimOperatorName();
				info.phoneType = tm.getPhoneType();
				info.deviceId = tm.getDeviceId();
			}
			catch (SecurityException e)
			{
			}

			// Read after the telephony block, so it is filled even when telephony access is
			// refused.
			info.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return info;
		}
		catch (Throwable e)
		{
			Logger.Error("DeviceInfo.GetDeviceInfo " + e.toString());
		}

		return null;
	}

	// The mobile generation that a TelephonyManager network type belongs to.
	private static String GetNetworkClass(int networkType)
	{
		// Any type not listed, NETWORK_TYPE_UNKNOWN (0) included, gives "unknown"; IWLAN is
		// counted with LTE.
		switch (networkType)
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return "2G";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return "3G";
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
				return "4G";
			case TelephonyManager.NETWORK_TYPE_NR:
				return "5G";
			default:
				return "unknown";
		}
	}
}
