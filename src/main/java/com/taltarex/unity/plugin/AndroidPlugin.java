/*
 * Exposes static entry points for device, package, memory, clipboard, permission, storage, image,
 * web and window features, each reaching the platform through the activity that
 * YLActivity.GetInstance() returns. Most methods catch every Throwable, log it, and return null,
 * false, 0 or -1 rather than throw. Camera, picker, scanner and crop flows start an activity with
 * one of the RC_ request codes and return at once. SetActivityResult later maps the result back by
 * that code and reports it through AndroidPluginCallback. Photograph and the capture branch of
 * SetActivityResult share state through photographParam, and GetUniqueID caches its result in
 * uniqueID. The device, network, state and ID queries return null until the "userAgreementResult"
 * preference reads true.
 */
package com.taltarex.unity.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.taltarex.unity.YLActivity;
import com.taltarex.unity.imagecrop.Crop;
import com.taltarex.unity.imageloader.MainActivity;
import com.taltarex.unity.model.DeviceInfo;
import com.taltarex.unity.model.DeviceState;
import com.taltarex.unity.model.NetworkInfo;
import com.taltarex.unity.util.BitmapUtil;
import com.taltarex.unity.util.Logger;
import com.taltarex.unity.util.ParamValidator;
import com.taltarex.unity.util.QRCodeUtil;
import com.taltarex.unity.util.ScreenAdapter;
import com.taltarex.unity.util.SharedPreferenceUtil;
import com.taltarex.unity.view.RequestPermissionListener;
import com.taltarex.unity.view.UnityEditTextStyle;
import com.taltarex.unity.view.WebViewDialog;
import com.taltarex.unity.zxing.ActivityCapture;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no instance state. Everything is static, so the cached ID and pending photograph settings
 * live as long as the class is loaded.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AndroidPlugin
{
	// SetActivityResult picks its branch by comparing against these same values, so each code must
	// stay distinct. The crop screen receives RC_CROP_IMAGE through Crop.start rather than
	// startActivityForResult.
	private static final int RC_SELECT_IMAGE = 1;
	private static final int RC_SCAN_QRCODE = 2;
	private static final int RC_CROP_IMAGE = 3;
	private static final int RC_CAPTURE_IMAGE = 4;

	private static AssetManager assetManager = null;
	private static boolean libLoaded = false;

	// Stays null until GetUniqueID first succeeds; after that it is returned as is on every call
	// that passes the agreement check.
	private static String uniqueID = null;

	// GetMemoryInfo has the platform refill these same two objects on every call instead of
	// allocating new ones, so all calls share them.
	private static ActivityManager.MemoryInfo activityMemInfo = new ActivityManager.MemoryInfo();
	private static Debug.MemoryInfo debugMemInfo = new Debug.MemoryInfo();

	// Photograph sets this just before launching the camera, and the RC_CAPTURE_IMAGE branch of
	// SetActivityResult reads it and then resets it to null. A second Photograph call before the
	// first result replaces the earlier settings.
	private static PhotographParam photographParam = null;

	public static boolean IsLibraryLoaded()
	{
		return libLoaded;
	}
	
	public static void SetAssetManager(AssetManager am)
	{
		assetManager = am;
	}

	public static void Quit()
	{
		YLActivity.GetInstance().finish();
	}

	/// 其他

	public static void SelectImage(int maxSelection)
	{
		// The selection limit travels in the "maxSelection" extra. The chosen paths come back
		// later through SetActivityResult under RC_SELECT_IMAGE, not as a return value.
		try
		{
			Intent intent = new Intent(YLActivity.GetInstance(), MainActivity.class);
			intent.putExtra("maxSelection", maxSelection);
			YLActivity.GetInstance().startActivityForResult(intent, RC_SELECT_IMAGE);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.SelectImage " + e.toString());
		}
	}

	public static void ScanQRCode()
	{
		Logger.Log("AndroidPlugin.ScanQRCode");

		try
		{
			// When the camera permission is already held, the scanner starts at once. Otherwise a
			// one-shot listener is installed first and the permission is requested. The scan
			// result itself arrives in SetActivityResult under RC_SCAN_QRCODE.
			if (!CheckPermission(Manifest.permission.CAMERA))
			{
				// The listener is installed before RequestOnePermission runs, so it is already in
				// place when the asynchronous answer comes back.
				YLActivity.GetInstance().SetPermissionListener(new RequestPermissionListener()
				{
					@Override
					public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
					{
						// Every returned entry is checked, matching the camera permission by name
						// without regard to case, rather than assuming it sits at index 0. A
						// denial shows a short toast and starts nothing.
						for (int i = 0; i < permissions.length; i++)
						{
							if (Manifest.permission.CAMERA.equalsIgnoreCase(permissions[i]))
							{
								if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
								{
									// 允许授权
									Intent intent = new Intent(YLActivity.GetInstance(), ActivityCapture.class);
									YLActivity.GetInstance().startActivityForResult(intent, RC_SCAN_QRCODE);
								}
								else
								{
									// 拒绝授权
									Toast.makeText(YLActivity.GetInstance(), "申请相机权限被拒绝，无法进行扫码", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
				RequestOnePermission(Manifest.permission.CAMERA);
			}
			else
			{
				// 已经授权
				Intent intent = new Intent(YLActivity.GetInstance(), ActivityCapture.class);
				YLActivity.GetInstance().startActivityForResult(intent, RC_SCAN_QRCODE);
			}
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.ScanQRCode " + e.toString());
		}
	}

	public static String GetMemoryInfo()
	{
		try
		{
			// Returns a JSON object with totalMem and availMem for the device and usedMem for this
			// process, all in megabytes. Any failure gives null.
			ActivityManager am = (ActivityManager)YLActivity.GetInstance().getSystemService(Context.ACTIVITY_SERVICE);
			am.getMemoryInfo(activityMemInfo);
			Debug.getMemoryInfo(debugMemInfo);
			JSONObject jsonObject = new JSONObject();
			// totalMem exists from API 16 on. Older devices get 0, so callers must treat 0
			// as unknown.
			if (Build.VERSION.SDK_INT >= 16)
			{
				// ActivityManager reports bytes, so two divisions by 1024 give megabytes. For
				// example, 4,294,967,296 bytes gives 4096, and integer division truncates, so
				// 1,610,612,735 bytes gives 1535.
				jsonObject.put("totalMem", activityMemInfo.totalMem / 1024 / 1024);
			}
			else
			{
				jsonObject.put("totalMem", 0);
			}
			jsonObject.put("availMem", activityMemInfo.availMem / 1024 / 1024);
			// These Debug.MemoryInfo figures are in kilobytes, so one division by 1024 gives
			// megabytes. For example, six values summing to 307,200 kB report 300.
			jsonObject.put("usedMem", (debugMemInfo.dalvikPss + debugMemInfo.nativePss +
					debugMemInfo.dalvikPrivateDirty + debugMemInfo.nativePrivateDirty + debugMemInfo.dalvikSharedDirty + debugMemInfo.nativeSharedDirty) / 1024);
			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetMemoryInfo " + e.toString());
		}

		return null;
	}

	private static PackageInfo GetCurrentPackageInfo()
	{
		// Looks up this app's own PackageInfo. GET_SIGNATURES is the flag that fills
		// packageInfo.signatures for ParseSignature. A null return means the lookup failed, and
		// GetPackageInfo and both traffic counters treat it as "no data".
		Logger.Log("AndroidPlugin.GetCurrentPackageInfo");

		try
		{
			return YLActivity.GetInstance().getPackageManager().getPackageInfo(
					YLActivity.GetInstance().getPackageName(),
					PackageManager.GET_SIGNATURES |
							PackageManager.GET_ACTIVITIES |
							PackageManager.GET_CONFIGURATIONS |
							PackageManager.GET_GIDS |
							PackageManager.GET_INSTRUMENTATION |
							PackageManager.GET_PERMISSIONS |
							PackageManager.GET_PROVIDERS |
							PackageManager.GET_RECEIVERS |
							PackageManager.GET_SERVICES |
							PackageManager.GET_UNINSTALLED_PACKAGES);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetCurrentPackageInfo " + e.toString());
		}

		return null;
	}

	private static String ParseSignature(Signature signature)
	{
		// Decodes one signing certificate as X.509 and returns a JSON string of its algorithm,
		// serial, version, issuer, subject and validity window. Null input or any parse failure
		// gives null.
		if (signature == null)
		{
			return null;
		}

		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("SigAlgName", cert.getSigAlgName());
			jsonObject.put("SigAlgOID", cert.getSigAlgOID());
			jsonObject.put("SerialNumber", cert.getSerialNumber());
			jsonObject.put("Version", cert.getVersion());
			jsonObject.put("Issuer", cert.getIssuerDN().toString());
			jsonObject.put("Subject", cert.getSubjectDN().toString());
			// The validity bounds are stored as epoch milliseconds rather than formatted dates.
			jsonObject.put("NotBefore", cert.getNotBefore().getTime());
			jsonObject.put("NotAfter", cert.getNotAfter().getTime());

			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.ParseSignature " + e.toString());
		}

		return null;
	}

	public static String GetPackageInfo()
	{
		// processName is added only when applicationInfo exists, and the "signatures" key only
		// when there is at least one signature.
		Logger.Log("AndroidPlugin.GetPackageInfo");

		try
		{
			PackageInfo packageInfo = GetCurrentPackageInfo();
			if (packageInfo == null)
			{
				return null;
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("packageName", packageInfo.packageName);
			if (packageInfo.applicationInfo != null)
			{
				jsonObject.put("processName", packageInfo.applicationInfo.processName);
			}
			jsonObject.put("firstInstallTime", packageInfo.firstInstallTime);
			jsonObject.put("lastUpdateTime", packageInfo.lastUpdateTime);
			jsonObject.put("versionCode", packageInfo.versionCode);
			jsonObject.put("versionName", packageInfo.versionName);
			if (packageInfo.signatures != null && packageInfo.signatures.length != 0)
			{
				JSONArray signatureArray = new JSONArray();
				for (int i = 0; i < packageInfo.signatures.length; i++)
				{
					// Each array element is the JSON string from ParseSignature, or null, not a
					// nested object, so readers must parse each element a second time.
					signatureArray.put(ParseSignature(packageInfo.signatures[i]));
				}
				jsonObject.put("signatures", signatureArray);
			}

			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetPackageInfo " + e.toString());
		}

		return null;
	}

	/**
	 * 将文本内容放到系统剪贴板里
	 * @param text	要复制的文本内容
	 */
	public static void SetClipboardText(final String text)
	{
		// A null text returns before any work is posted, while an empty string is still copied.
		if (text == null)
		{
			return;
		}

		// The copy runs later on the UI thread, so the method returns before the clipboard
		// changes.
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ClipboardManager clip = (ClipboardManager)YLActivity.GetInstance().getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setPrimaryClip(ClipData.newPlainText("CopyText", text));
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.SetClipboardText " + e.toString());
				}
			}
		});
	}

	public static void GetClipboardText()
	{
		// Returns nothing directly. The answer goes to AndroidPluginCallback.OnGetClipboardText
		// from the UI thread: the first item's text, or null when there is no clip, no items, or
		// the first item has no text. If an exception is thrown, the callback is never called.
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ClipboardManager clip = (ClipboardManager)YLActivity.GetInstance().getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = clip.getPrimaryClip();
					if (clipData != null && clipData.getItemCount() > 0)
					{
						ClipData.Item item = clipData.getItemAt(0);
						if (item != null && item.getText() != null)
						{
							AndroidPluginCallback.OnGetClipboardText(item.getText().toString());
							// Returning here stops the null callback below from also firing for
							// the same request.
							return;
						}
					}

					AndroidPluginCallback.OnGetClipboardText(null);
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.GetClipboardText " + e.toString());
				}
			}
		});
	}

	/**
	 * 显示编辑窗口。注意：一定要在UI线程调用此方法
	 * @param text	初始文本
	 */
	public static void ShowEditDialog(String text, UnityEditTextStyle style)
	{
		try
		{
			// Failures in the view manager are logged and swallowed, so the caller gets no sign
			// that the dialog did not appear.
			YLActivity.GetInstance().GetViewManager().ShowEditDialog(text, style);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.ShowEditDialog " + e.toString());
		}
	}

	public static void HideEditDialog()
	{
		try
		{
			YLActivity.GetInstance().GetViewManager().HideEditDialog();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.HideEditDialog " + e.toString());
		}
	}

	public static UnityEditTextStyle NewEditTextStyle()
	{
		// Gives callers a fresh default style to fill in and pass to ShowEditDialog.
		return new UnityEditTextStyle();
	}

	public static void SetEditText(String text)
	{
		try
		{
			YLActivity.GetInstance().GetViewManager().SetEditText(text);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.SetEditText " + e.toString());
		}
	}

	public static String GetDeviceInfo()
	{
		Logger.Log("AndroidPlugin.GetDeviceInfo");

		try
		{
			// Until the agreement preference reads true, DeviceInfo is not consulted and null is
			// returned. GetNetworkInfo, GetDeviceState and GetUniqueID apply the same gate.
			if (!SharedPreferenceUtil.getBooleanValue(YLActivity.GetInstance(), "userAgreementResult"))
			{
				Logger.Log("AndroidPlugin.GetDeviceInfo invalid");
				return null;
			}

			DeviceInfo deviceInfo = DeviceInfo.GetDeviceInfo(YLActivity.GetInstance());
			if (deviceInfo == null)
			{
				return null;
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("device", deviceInfo.device);
			jsonObject.put("display", deviceInfo.display);
			jsonObject.put("manufacturer", deviceInfo.manufacturer);
			jsonObject.put("model", deviceInfo.model);
			jsonObject.put("product", deviceInfo.product);
			jsonObject.put("hardware", deviceInfo.hardware);
			jsonObject.put("host", deviceInfo.host);
			jsonObject.put("brand", deviceInfo.brand);
			jsonObject.put("fingerprint", deviceInfo.fingerprint);
			jsonObject.put("board", deviceInfo.board);
			jsonObject.put("hasLightSensor", deviceInfo.hasLightSensor);
			jsonObject.put("sdkVersion", deviceInfo.sdkVersion);
			jsonObject.put("sdk", deviceInfo.sdk);
			jsonObject.put("deviceId", deviceInfo.deviceId);
			jsonObject.put("deviceSoftwareVersion", deviceInfo.deviceSoftwareVersion);
			jsonObject.put("lineNumber", deviceInfo.lineNumber);
			jsonObject.put("networkType", deviceInfo.networkType);
			jsonObject.put("networkClass", deviceInfo.networkClass);
			jsonObject.put("networkOperator", deviceInfo.networkOperator);
			jsonObject.put("networkOperatorName", deviceInfo.networkOperatorName);
			jsonObject.put("simOperator", deviceInfo.simOperator);
			jsonObject.put("simOperatorName", deviceInfo.simOperatorName);
			jsonObject.put("phoneType", deviceInfo.phoneType);
			// androidId is added only when present; without it the key is simply absent from the
			// output.
			if (deviceInfo.androidId != null)
			{
				jsonObject.put("androidId", deviceInfo.androidId);
			}

			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("GetDeviceInfo " + e.toString());
		}

		return null;
	}

	public static String GetNetworkInfo()
	{
		Logger.Log("AndroidPlugin.GetNetworkInfo");

		try
		{
			if (!SharedPreferenceUtil.getBooleanValue(YLActivity.GetInstance(), "userAgreementResult"))
			{
				Logger.Log("AndroidPlugin.GetNetworkInfo invalid");
				return null;
			}

			NetworkInfo networkInfo = NetworkInfo.GetNetworkInfo(YLActivity.GetInstance());
			if (networkInfo == null)
			{
				return null;
			}

			// Flattens the four NetworkInfo fields into one JSON object.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("available", networkInfo.available);
			jsonObject.put("networkType", networkInfo.networkType);
			jsonObject.put("rssiLevel", networkInfo.rssiLevel);
			jsonObject.put("wifiState", networkInfo.wifiState);

			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("GetNetworkInfo " + e.toString());
		}

		return null;
	}

	public static String GetDeviceState()
	{
		Logger.Log("AndroidPlugin.GetDeviceState");

		try
		{
			if (!SharedPreferenceUtil.getBooleanValue(YLActivity.GetInstance(), "userAgreementResult"))
			{
				Logger.Log("AndroidPlugin.GetDeviceState invalid");
				return null;
			}

			// Only the battery level is reported from the current device state.
			DeviceState deviceState = DeviceState.GetCurrentState();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("batteryLevel", deviceState.batteryLevel);

			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("GetDeviceState " + e.toString());
		}

		return null;
	}

	public static String GetScreenEdges()
	{
		try
		{
			// Each value comes straight from ScreenAdapter, so units and meaning follow its
			// definitions.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("left", ScreenAdapter.GetScreenLeftEdge());
			jsonObject.put("right", ScreenAdapter.GetScreenRightEdge());
			jsonObject.put("top", ScreenAdapter.GetScreenTopEdge());
			jsonObject.put("bottom", ScreenAdapter.GetScreenBottomEdge());
			return jsonObject.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("GetScreenEdges " + e.toString());
		}

		return null;
	}

	public static boolean CreateQRCode(String paramJson)
	{
		try
		{
			// Expects a JSON object with "savePath", "text" and optionally "imagePath". Input that
			// is not an object makes the cast throw, which returns false.
			JSONObject jsonObject = (JSONObject)new JSONTokener(paramJson).nextValue();
			String savePath = jsonObject.optString("savePath", "");
			String content = jsonObject.optString("text", "");
			String logoPath = jsonObject.optString("imagePath", "");

			if (!ParamValidator.IsParamInvalid(savePath) && !ParamValidator.IsParamInvalid(content))
			{
				// The logo path is passed as given, even when empty. Only savePath and text are
				// validated.
				Bitmap bitmap = QRCodeUtil.CreateQRImage(content, logoPath);
				if (bitmap == null)
				{
					return false;
				}

				// The bitmap is recycled after the save whether or not the save succeeded. The
				// result is true only when both building and saving worked.
				boolean result = BitmapUtil.SaveBitmap(savePath, bitmap, false);
				bitmap.recycle();

				return result;
			}
		}
		catch (Throwable e)
		{
			Logger.Error("CreateQRCode " + e.toString());
		}

		return false;
	}

	public static boolean SaveThumbnail(String paramJson)
	{
		try
		{
			JSONObject jsonObject = (JSONObject)new JSONTokener(paramJson).nextValue();
			String imagePath = jsonObject.optString("sourcePath", "");
			String savePath = jsonObject.optString("savePath", "");
			// Width and height default to 0, which fails the check below, so both must be given as
			// positive numbers for anything to be written.
			int width = jsonObject.optInt("width", 0);
			int height = jsonObject.optInt("height", 0);
			boolean crop = jsonObject.optBoolean("crop", false);
			// The "alpha" key chooses PNG output. For example,
			// {"sourcePath":"a.jpg","savePath":"b.png","width":128,"height":128,"alpha":true}
			// writes a 128x128 PNG thumbnail.
			boolean isPng = jsonObject.optBoolean("alpha", false);
			boolean isCircle = jsonObject.optBoolean("circle", false);

			if (!ParamValidator.IsParamInvalid(imagePath) &&
					!ParamValidator.IsParamInvalid(savePath) &&
					width > 0 &&
					height > 0)
			{
				Bitmap bitmap = BitmapUtil.GetThumbnail(imagePath, width, height, crop, isCircle);
				if (bitmap == null)
				{
					return false;
				}

				boolean result = BitmapUtil.SaveBitmap(savePath, bitmap, isPng);
				bitmap.recycle();

				return result;
			}
		}
		catch (Throwable e)
		{
			Logger.Error("SaveThumbnail " + e.toString());
		}

		return false;
	}

	public static void SaveImageToPhotoAlbum(String filePath)
	{
		try
		{
			// Null, empty and missing paths return silently with no log entry.
			if (filePath == null || "".equals(filePath))
			{
				return;
			}

			File file = new File(filePath);
			if (!file.exists())
			{
				// file don't exist
				return;
			}

			// Inserts a copy into the media store, then asks the media scanner to index the
			// original path, so the gallery can see the image either way.
			MediaStore.Images.Media.insertImage(YLActivity.GetInstance().getContentResolver(), file.getAbsolutePath(), file.getName(), null);

			YLActivity.GetInstance().sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.SaveImageToPhotoAlbum " + e.toString());
		}
	}

	public static String GetAppMetaData(String name)
	{
		try
		{
			Context ctx = YLActivity.GetInstance();
			// Reads the application's manifest meta-data. If the application has no meta-data
			// bundle, metaData is null, and the resulting exception is caught and returns null.
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (!appInfo.metaData.containsKey(name))
			{
				// undefined
				return null;
			}

			Object value = appInfo.metaData.get(name);
			// String.valueOf turns non-string values into text, so an integer 100 comes back as
			// "100". A key that is present but null also gives null.
			return value == null ? null : String.valueOf(value);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetAppMetaData " + e.toString());
		}

		return null;
	}

	private static boolean IsMicrophoneAvailable() {
		AudioRecord record = null;
		try {
			// Probes the microphone by actually starting a 44.1 kHz mono 16-bit recorder at the
			// minimum buffer size.
			record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					AudioRecord.getMinBufferSize(44100,
							AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT));
			record.startRecording();
			// A recorder whose state is still stopped after startRecording counts as unavailable.
			// The recorder is released on every path, including the exception path.
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				record.release();
				return false;
			}
			record.release();
			return true;
		} catch (Throwable e) {
			if (record != null) {
				record.release();
			}
			Logger.Error("AndroidPlugin.IsMicrophoneAvailable " + e.toString());
			return false;
		}
	}

	public static boolean CheckPermission(String permission)
	{
		try
		{
			// Null or empty names are reported as not granted.
			if (permission == null || "".equals(permission))
			{
				return false;
			}

			boolean result = ActivityCompat.checkSelfPermission(YLActivity.GetInstance(), permission) == PackageManager.PERMISSION_GRANTED;
			// 要进一步确认麦克风是否能用
			if(result && permission.equals(Manifest.permission.RECORD_AUDIO)){
				// A granted audio permission is not enough on its own. The microphone is also
				// probed, so this check briefly starts a recording.
				result = IsMicrophoneAvailable();
			}

			return result;
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.CheckPermission " + e.toString());
		}

		return false;
	}

	public static void RequestPermission(String paramJson)
	{
		Logger.Log("AndroidPlugin.RequestPermission");
		try
		{
			if (paramJson == null || "".equals(paramJson))
			{
				return;
			}

			JSONObject jsonObject = (JSONObject)new JSONTokener(paramJson).nextValue();
			// Expects {"permissions":[...]}. getJSONArray throws when the key is missing or is not
			// an array, and the exception is caught and logged.
			JSONArray jsonArray = jsonObject.getJSONArray("permissions");
			if (jsonArray == null || jsonArray.length() == 0)
			{
				return;
			}

			String[] permissions = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++)
			{
				permissions[i] = jsonArray.getString(i);
			}
			// The results arrive asynchronously with this request code. Nothing is returned to the
			// caller here.
			ActivityCompat.requestPermissions(YLActivity.GetInstance(), permissions, 0x1404);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.RequestPermission " + e.toString());
		}
	}

	private static void RequestOnePermission(String permission)
	{
		Logger.Log("AndroidPlugin.RequestOnePermission");
		try
		{
			if (TextUtils.isEmpty(permission))
			{
				return;
			}

			String[] permissions = {permission};
			// Uses a different request code from RequestPermission, so results from this
			// single-permission path can be told apart.
			ActivityCompat.requestPermissions(YLActivity.GetInstance(), permissions, 0x1405);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.RequestOnePermission " + e.toString());
		}
	}

	public static String GetInternalStoragePath()
	{
		try
		{
			// Returns the app's private files directory as an absolute path, or null on failure.
			File file = YLActivity.GetInstance().getFilesDir();
			if (file == null)
			{
				return null;
			}

			return file.getAbsolutePath();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetInternalStoragePath " + e.toString());
		}

		return null;
	}

	public static String GetExternalStoragePath()
	{
		try
		{
			// Returns null unless external storage is currently mounted.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				return null;
			}

			File file = Environment.getExternalStorageDirectory();
			if (file == null)
			{
				return null;
			}

			return file.getAbsolutePath();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetExternalStoragePath " + e.toString());
		}

		return null;
	}

	public static long GetReceiveByteNum()
	{
		try
		{
			PackageInfo packageInfo = GetCurrentPackageInfo();
			if (packageInfo == null)
			{
				return -1;
			}

			// Returns bytes received by this app's uid as counted by TrafficStats. -1 covers both
			// a failed package lookup and TrafficStats.UNSUPPORTED, which is also -1.
			return TrafficStats.getUidRxBytes(packageInfo.applicationInfo.uid);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetReceiveByteNum " + e.toString());
		}

		return -1;
	}

	public static long GetTransmitByteNum()
	{
		try
		{
			PackageInfo packageInfo = GetCurrentPackageInfo();
			if (packageInfo == null)
			{
				return -1;
			}

			// Returns bytes transmitted by this app's uid. It has the same -1 cases as
			// GetReceiveByteNum.
			return TrafficStats.getUidTxBytes(packageInfo.applicationInfo.uid);
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetTransmitByteNum " + e.toString());
		}

		return -1;
	}

	public static String GetProcessNames()
	{
		try
		{
			ActivityManager am = (ActivityManager)YLActivity.GetInstance().getSystemService(Context.ACTIVITY_SERVICE);
			// A null or empty process list gives null rather than "[]".
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
			if (runningAppProcesses == null || runningAppProcesses.size() == 0)
			{
				return null;
			}

			JSONArray processNamesArray = new JSONArray();
			for (int index = 0; index < runningAppProcesses.size(); ++index)
			{
				ActivityManager.RunningAppProcessInfo info = runningAppProcesses.get(index);
				processNamesArray.put(info.processName);
			}

			return processNamesArray.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetProcessNames" + e.toString());
		}

		return null;
	}

	public static String GetAllPackageInfos()
	{
		try
		{
			PackageManager pm = YLActivity.GetInstance().getPackageManager();
			// Builds one JSON object per installed package, with the same keys as GetPackageInfo
			// plus "appName".
			List<PackageInfo> packageList = pm.getInstalledPackages(0);
			if (packageList == null || packageList.size() == 0)
			{
				return null;
			}

			JSONArray jsonArray = new JSONArray();
			for (int index = 0; index < packageList.size(); ++index)
			{
				PackageInfo packageInfo = packageList.get(index);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("packageName", packageInfo.packageName);
				if (packageInfo.applicationInfo != null)
				{
					jsonObject.put("processName", packageInfo.applicationInfo.processName);
					// appName is the display label resolved through the package manager, converted
					// to plain text.
					jsonObject.put("appName", packageInfo.applicationInfo.loadLabel(pm).toString());
				}
				jsonObject.put("firstInstallTime", packageInfo.firstInstallTime);
				jsonObject.put("lastUpdateTime", packageInfo.lastUpdateTime);
				jsonObject.put("versionCode", packageInfo.versionCode);
				jsonObject.put("versionName", packageInfo.versionName);
				if (packageInfo.signatures != null && packageInfo.signatures.length != 0)
				{
					JSONArray signatureArray = new JSONArray();
					for (int i = 0; i < packageInfo.signatures.length; i++)
					{
						signatureArray.put(ParseSignature(packageInfo.signatures[i]));
					}
					jsonObject.put("signatures", signatureArray);
				}

				jsonArray.put(jsonObject);
			}

			return jsonArray.toString();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetAllPackageInfos " + e.toString());
		}

		return null;
	}

	public static void SetActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routes an activity result by request code. Any code not handled below is ignored.
		if (requestCode == RC_SELECT_IMAGE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Both a cancelled pick and an empty "Files" array are reported as null, so the
				// callback gets either null or a non-empty array.
				String[] files = data.getStringArrayExtra("Files");
				if (files.length == 0)
				{
					AndroidPluginCallback.OnSelectImage(null);
				}
				else
				{
					AndroidPluginCallback.OnSelectImage(files);
				}
			}
			else
			{
				AndroidPluginCallback.OnSelectImage(null);
			}
		}
		else if (requestCode == RC_SCAN_QRCODE)
		{
			// Only a successful scan is reported. A cancelled scan produces no callback at all.
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				String content = bundle.getString("result");
				AndroidPluginCallback.OnScanQRCode(content);
			}
		}
		else if (requestCode == RC_CROP_IMAGE) // crop image
		{
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("result", resultCode == Activity.RESULT_OK ? 1 : 0);	// 为-1时返回成功
				// Only the Crop error code adds an "error" message, taken from the Throwable that
				// the crop screen put in the "error" extra. Other non-OK codes report result 0
				// with no message.
				if (resultCode == Crop.RESULT_ERROR)
				{
					// 发生异常
					Serializable exception = data.getSerializableExtra("error");
					if (exception != null)
					{
						jsonObject.put("error", ((Throwable)exception).getMessage());
					}
				}
				AndroidPluginCallback.OnCropImage(jsonObject.toString());
			}
			catch (Exception e)
			{
				Logger.Error("SetActivityResult cropImage " + e.getMessage());
			}
		}
		else if (requestCode == RC_CAPTURE_IMAGE) // capture image
		{
			try
			{
				String error = null;
				JSONObject jsonObject = new JSONObject();
				// The checks run in order, and the first failing step sets the message. For
				// example, a cancelled camera (result code 0) produces
				// {"result":false,"msg":"resultCode=0"}.
				if (resultCode != Activity.RESULT_OK)
				{
					error = "resultCode=" + resultCode;
				}
				else
				{
					if (data == null || data.getExtras() == null)
					{
						error = "data is null";
					}
					else
					{
						// Without an output URI, the camera returns its image as a small bitmap in
						// the "data" extra, which is what is read here.
						Bitmap bitmap = (Bitmap)data.getExtras().get("data");
						if (bitmap == null)
						{
							error = "bitmap is null";
						}
						else
						{
							if (photographParam == null)
							{
								error = "photographParam is null ";
							}
							else
							{
								// The image is resized only when both target dimensions are
								// positive. Otherwise the camera bitmap is saved as returned. The
								// original is recycled once the thumbnail replaces it.
								if (photographParam.width > 0 && photographParam.height > 0)
								{
									Bitmap thumbnail = BitmapUtil.GetThumbnail(bitmap, photographParam.width, photographParam.height, photographParam.crop);
									bitmap.recycle();
									bitmap = thumbnail;
								}
								if (bitmap == null)
								{
									error = "get thumbnail fail";
								}
								else
								{
									boolean saveSuccess = BitmapUtil.SaveBitmap(photographParam.savePath, bitmap);
									bitmap.recycle();
									if (!saveSuccess)
									{
										error = "save bitmap fail";
									}
								}
							}
						}
					}
				}
				// The pending settings are cleared whether the capture succeeded or not, so they
				// cannot carry over to a later capture.
				photographParam = null;

				if (error == null)
				{
					jsonObject.put("result", true);	// 成功
				}
				else
				{
					jsonObject.put("result", false);	// 失败
					jsonObject.put("msg", error);
				}

				AndroidPluginCallback.OnPhotograph(jsonObject.toString());
			}
			catch (Exception e)
			{
				Logger.Error("SetActivityResult photograph " + e.getMessage());
			}
		}
	}
	
	public static String GetUniqueID()
	{
		Logger.Log("AndroidPlugin.GetUniqueID");

		try
		{
			// Results are cached only after the agreement check passes, and the cache is consulted
			// only after that check too.
			if (!SharedPreferenceUtil.getBooleanValue(YLActivity.GetInstance(), "userAgreementResult"))
			{
				Logger.Log("AndroidPlugin.GetUniqueID invalid");
				return null;
			}

			if (uniqueID != null)
			{
				return uniqueID;
			}

			TelephonyManager tm = (TelephonyManager)YLActivity.GetInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = null;
			// A SecurityException when reading the IMEI is swallowed, so a missing phone-state
			// permission simply leaves the IMEI out of the input.
			try
			{
				imei = tm.getDeviceId();
			}
			catch (SecurityException e)
			{
			}
			// Builds 12 digits, each being the length of one Build string modulo 10. For example,
			// a 14-character value contributes 4.
			String pseudoID = String.format("%d%d%d%d%d%d%d%d%d%d%d%d",
					Build.BOARD.length() % 10, 		Build.BRAND.length() % 10,
					Build.DEVICE.length() % 10, 	Build.DISPLAY.length() % 10, 		Build.HOST.length() % 10,
					Build.ID.length() % 10, 		Build.MANUFACTURER.length() % 10, 	Build.MODEL.length() % 10,
					Build.PRODUCT.length() % 10, 	Build.TAGS.length() % 10,			Build.TYPE.length() % 10,
					Build.USER.length() % 10);
			String androidID = Settings.Secure.getString(YLActivity.GetInstance().getContentResolver(),Settings.Secure.ANDROID_ID);
			WifiManager wifi = (WifiManager)YLActivity.GetInstance().getSystemService(Context.WIFI_SERVICE);
			String macAddress = wifi.getConnectionInfo().getMacAddress();

			// The parts are joined in a fixed order: IMEI, pseudo ID, Android ID, then MAC
			// address, skipping any that are null. Changing the parts or their order changes every
			// generated ID.
			String id = "";
			if (imei != null)
			{
				id += imei;
			}
			if (pseudoID != null)
			{
				id += pseudoID;
			}
			if (androidID != null)
			{
				id += androidID;
			}
			if (macAddress != null)
			{
				id += macAddress;
			}

			// The MD5 digest is 16 bytes, which becomes 32 hex characters below.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(id.getBytes(), 0, id.length());
			byte[] digestData = digest.digest();

			String idHex = "";
			for (int index = 0; index < digestData.length; index++)
			{
				// Masking maps signed bytes to 0–255, and values up to 15 get a leading zero. For
				// example, byte -1 becomes "ff" and byte 10 becomes "0a".
				int n = digestData[index] & 0xff;
				if (n <= 0xF)
				{
					idHex += "0";
				}
				idHex += Integer.toHexString(n);
			}
			// The uppercase form is what gets cached and returned, for example strings of 32
			// characters drawn from 0–9 and A–F.
			uniqueID = idHex.toUpperCase();

			return uniqueID;
		}
		catch (Throwable e)
		{
			// Any failure returns null and caches nothing. The next call computes again.
			Logger.Error("AndroidPlugin.GetUniqueID " + e.toString());
		}

		return null;
	}

	// 获取应用的预定义启动参数
	public static String GetAppLaunchInfo()
	{
		// Passes through whatever launch information the activity holds, without parsing it.
		return YLActivity.GetInstance().GetLaunchInfo();
	}

	public static void OpenUrl(final String url)
	{
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Null or empty URLs are ignored. A URL that no app can open throws, and the
					// exception is caught and logged.
					if (url == null || "".equals(url))
					{
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					YLActivity.GetInstance().startActivity(intent);
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.OpenUrl " + e.toString());
				}
			}
		});
	}

	public static void OpenWebView(final String url, final String params)
	{
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (url == null || "".equals(url))
					{
						return;
					}

					// params is handed to WebViewDialog unparsed. Only the URL is checked here.
					WebViewDialog.LoadUrl(url, params);
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.OpenWebView " + e.toString());
				}
			}
		});
	}

	public static void CloseWebView()
	{
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Closing is posted to the UI thread like opening, so the two run in the order
				// they were called.
				WebViewDialog.Close();
			}
		});
	}

	public static int GetKeyboardHeight()
	{
		try
		{
			// Returns 0 when the view manager throws, the same value the caller would see for a
			// hidden keyboard.
			return YLActivity.GetInstance().GetViewManager().GetKeyboardHeight();
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetKeyboardHeight " + e.toString());
		}

		return 0;
	}

	public static float GetScreenScale()
	{
		try
		{
			DisplayMetrics metrics = YLActivity.GetInstance().getResources().getDisplayMetrics();
			// Returns density relative to 2.0, floored at 1.0. For example, density 3.0 gives 1.5,
			// while 1.5 gives 1.0.
			if (metrics != null && metrics.density >= 2.0f)
			{
				return metrics.density / 2.0f;
			}
		}
		catch (Throwable e)
		{
			Logger.Error("AndroidPlugin.GetScreenScale " + e.toString());
		}

		return 1.0f;
	}

	public static void CropImage(final String param)
	{
		if (param == null || "".equals(param))
		{
			return;
		}
		YLActivity.GetInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(param).nextValue();
					// optString without a default yields an empty string for a missing key, and
					// that empty string is what ParamValidator then checks.
					String sourcePath = jsonObject.optString("sourcePath");
					String savePath = jsonObject.optString("savePath");
					boolean isPng = jsonObject.optBoolean("isPng", false);
					int maxWidth = jsonObject.optInt("maxWidth", 512);
					int maxHeight = jsonObject.optInt("maxHeight", 512);

					if (ParamValidator.IsParamInvalid(sourcePath))
					{
						Logger.Error("CropImage sourcePath can't be empty");
						return;
					}

					if (ParamValidator.IsParamInvalid(savePath))
					{
						Logger.Error("CropImage savePath can't be empty");
						return;
					}

					// The crop is forced square and capped at maxWidth by maxHeight, which default
					// to 512. The outcome arrives in SetActivityResult under RC_CROP_IMAGE.
					Crop.of(Uri.fromFile(new File(sourcePath)), Uri.fromFile(new File(savePath))).asSquare().asPng(isPng).withMaxSize(maxWidth, maxHeight).start(YLActivity.GetInstance(), RC_CROP_IMAGE);
				} catch (Throwable e) {
					Logger.Error("CropImage " + e.toString());
				}
			}
		});
	}

	// The annotation only silences the lint check. The manifest still needs the vibrate
	// permission.
	@SuppressLint("MissingPermission")
	public static void Vibrate()
	{
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Vibrator vibrator = (Vibrator)YLActivity.GetInstance().getSystemService(Service.VIBRATOR_SERVICE);
					// Vibrates once for 500 milliseconds.
					vibrator.vibrate(500);
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.Vibrate " + e.toString());
				}
			}
		});
	}

	public static void Photograph(final String param)
	{
		if (param == null || "".equals(param))
		{
			return;
		}
		YLActivity.GetInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(param).nextValue();
					// savePath is required. width, height and crop are optional, and 0 for either
					// dimension means no resize.
					String savePath = jsonObject.optString("savePath", null);
					if (ParamValidator.IsParamInvalid(savePath)) {
						Logger.Error("Photograph savePath can't be empty");
						return;
					}

					// The settings are stored before the camera starts because SetActivityResult
					// reads them when the result comes back.
					photographParam = new PhotographParam();
					photographParam.savePath = savePath;
					photographParam.width = jsonObject.optInt("width", 0);
					photographParam.height = jsonObject.optInt("height", 0);
					photographParam.crop = jsonObject.optBoolean("crop", false);

					Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					YLActivity.GetInstance().startActivityForResult(intentPhoto, RC_CAPTURE_IMAGE);
				} catch (Throwable e) {
					Logger.Error("AndroidPlugin.Photograph " + e.toString());
				}
			}
		});
	}

	public static String GetZipEntryComment(String entryName)
	{
		if (entryName == null || "".equals(entryName))
		{
			return null;
		}

		String result = null;
		// Reads the app's own installed package file as a zip archive.
		String apkFilePath = YLActivity.GetInstance().getApplicationInfo().sourceDir;

		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(apkFilePath);
			// Returns null for a missing entry, an entry without a comment, or an I/O error. The
			// archive is closed in the finally block on every path.
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry != null)
			{
				result = entry.getComment();
			}
		}
		catch (IOException e)
		{
			Logger.Error("AndroidPlugin.GetZipEntryComment " + e.getMessage());
		}
		finally
		{
			try
			{
				if (zipFile != null)
				{
					zipFile.close();
				}
			}
			catch (IOException e)
			{
				Logger.Error("AndroidPlugin.GetZipEntryComment " + e.getMessage());
			}
		}

		return result;
	}

	public static void SetStatusBarVisible(final boolean visible)
	{
		// Toggling FLAG_FULLSCREEN is window work, so it is posted to the UI thread.
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The status bar shows while the window is not full-screen.
				if (visible)
				{
					YLActivity.GetInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else
				{
					YLActivity.GetInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		});
	}

	// A colour string such as "#FF3366"; one that isn't a colour is logged and changes nothing.
	public static void SetStatusBarColor(final String color)
	{
		YLActivity.GetInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					int value = Color.parseColor(color);
					Window window = YLActivity.GetInstance().getWindow();
					// setStatusBarColor only takes effect when the window draws the system bar
					// backgrounds, so the flag is added first. On devices older than API 21 the
					// call fails and is caught below.
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.setStatusBarColor(value);
				}
				catch (Throwable e)
				{
					Logger.Error("AndroidPlugin.SetStatusBarColor " + e.toString());
				}
			}
		});
	}

	// Holds the settings Photograph records for the pending capture. A width or height of 0 means
	// the image is saved without resizing.
	private static class PhotographParam	// 调用拍照接口传入的参数
	{
		public String savePath;
		public int width;
		public int height;
		public boolean crop;
	}
}
