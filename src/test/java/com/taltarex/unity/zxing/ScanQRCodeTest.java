/*
 * Covers the QR scan path, from AndroidPlugin.ScanQRCode through the camera permission to
 * ActivityCapture and back. With CAMERA granted, the scan starts ActivityCapture at once; without
 * it, the activity asks first and acts on the permission result. The started capture is run
 * through UnityHost.Start, fed preview frames through its camera's Robolectric shadow, and its
 * result is passed back with UnityHost.HandBack, after which Unity gets the decoded text.
 */
package com.taltarex.unity.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;
import com.taltarex.unity.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeTest
{
	@Test
	public void aFrameWithACodeFinishesTheScanWithItsText() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		// Granting first makes ScanQRCode start the scanner directly rather than ask, unlike the
		// next test.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AndroidPlugin.ScanQRCode();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		ActivityCapture capture = UnityHost.Start(scan, ActivityCapture.class);
		// The private camera field is read by reflection so its preview callback can be driven.
		Camera camera = ReflectionHelpers.getField(capture, "camera");

		// A 640x480 NV21 frame: the luminance plane, then the chroma.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		shadowOf(camera).invokePreviewCallback(frame);
		// A uniform frame holds no code, so the capture keeps running.
		assertFalse(capture.isFinishing());

		BitMatrix code = new QRCodeWriter().encode("table 12", BarcodeFormat.QR_CODE, 300, 300);
		for (int i = 0; i < 640 * 480; i++)
		{
			// The 300x300 code is placed at offset (170, 90), which centres it in 640x480:
			// (640-300)/2 = 170 and (480-300)/2 = 90. Dark modules get luminance 0 and the rest
			// 255.
			int x = i % 640 - 170, y = i / 640 - 90;
			frame[i] = (byte)(x >= 0 && y >= 0 && x < 300 && y < 300 && code.get(x, y) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		UnityHost.HandBack(activity, scan, capture);
		assertEquals("AndroidPluginCallback.OnScanQRCode(table 12)", UnityHost.LastMessage());
	}

	@Test
	public void theCameraPermissionIsAskedFirst()
	{
		YLActivity activity = UnityHost.Launch();
		AndroidPlugin.ScanQRCode();
		// Without the permission, scanning requests CAMERA instead of starting the scanner.
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		String[] camera = {Manifest.permission.CAMERA};
		activity.onRequestPermissionsResult(0x1405, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(ActivityCapture.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A denial shows this toast and does not start the scanner.
		activity.onRequestPermissionsResult(0x1405, camera, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("申请相机权限被拒绝，无法进行扫码", ShadowToast.getTextOfLatestToast());
	}
}
