/*
 * Tests the system-facing AndroidPlugin calls one at a time. Each test launches a fresh game that
 * has accepted the agreement, plants state through Robolectric shadows, test resources or the
 * package's mutable PackageInfo, and then checks the return value, the last Unity message or what
 * was started or broadcast. Own hands back the PackageInfo the package manager serves, so changes
 * to its signatures and metadata are what the plugin reads. UidTrafficStats replaces TrafficStats
 * only in the test whose Config names it.
 */
package com.taltarex.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.taltarex.unity.UnityHost;
import com.taltarex.unity.YLActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest
{
	@Test
	public void quitFinishesTheGame()
	{
		YLActivity activity = UnityHost.Launch();
		// Quit finishes the game's activity.
		AndroidPlugin.Quit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uniqueIdIsAnMd5AfterTheAgreement()
	{
		YLActivity activity = UnityHost.Launch();
		// The phone state permission is withdrawn, and the ID is still produced.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		String id = AndroidPlugin.GetUniqueID();
		// 32 uppercase hex characters, the length of an MD5 digest; on failure the ID is shown in
		// the message.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
	}

	@Test
	public void clipboardTextGoesRoundToUnity()
	{
		UnityHost.Launch();
		// The text mixes ASCII and CJK so the test shows it survives the trip unchanged.
		AndroidPlugin.SetClipboardText("copied 文本");
		// The text comes back through a callback, not a return value, so the looper must be
		// drained first.
		AndroidPlugin.GetClipboardText();
		UnityHost.Idle();
		assertEquals("AndroidPluginCallback.OnGetClipboardText(copied 文本)", UnityHost.LastMessage());
	}

	@Test
	public void packageInfoParsesTheCertificate() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		byte[] certificate = Files.readAllBytes(Paths.get(getClass().getResource("/test-cert.der").toURI()));
		// The signatures are replaced on the served PackageInfo, so GetPackageInfo parses this
		// certificate.
		Own(activity).signatures = new Signature[] {new Signature(certificate)};
		JSONObject info = new JSONObject(AndroidPlugin.GetPackageInfo());
		assertEquals("com.taltarex.unity", info.getString("packageName"));
		// Each signature entry is JSON text of its own, so it is parsed a second time.
		JSONObject parsed = new JSONObject(info.getJSONArray("signatures").getString(0));
		assertEquals("CN=YL Test", parsed.getString("Subject"));
		assertEquals("SHA256withECDSA", parsed.getString("SigAlgName"));

		JSONArray all = new JSONArray(AndroidPlugin.GetAllPackageInfos());
		// The game's own package is first in the list.
		assertEquals("com.taltarex.unity", all.getJSONObject(0).getString("packageName"));
	}

	@Test
	public void metaDataIsReadAsText()
	{
		YLActivity activity = UnityHost.Launch();
		Bundle metaData = new Bundle();
		metaData.putString("channel", "store");
		metaData.putInt("build", 5);
		Own(activity).applicationInfo.metaData = metaData;
		assertEquals("store", AndroidPlugin.GetAppMetaData("channel"));
		// An int metadata value comes back as the text "5".
		assertEquals("5", AndroidPlugin.GetAppMetaData("build"));
		// A missing key gives null.
		assertNull(AndroidPlugin.GetAppMetaData("absent"));
	}

	@Test
	public void permissionsAreCheckedAndRequested()
	{
		YLActivity activity = UnityHost.Launch();
		// This stays false until the permission is granted.
		assertFalse(AndroidPlugin.CheckPermission(Manifest.permission.CAMERA));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(AndroidPlugin.CheckPermission(Manifest.permission.CAMERA));

		AndroidPlugin.RequestPermission("{\"permissions\":[\"android.permission.READ_PHONE_STATE\"]}");
		// Reads the first permission from the most recent request.
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void storagePathsAreTheAppsAndTheMountedCards()
	{
		YLActivity activity = UnityHost.Launch();
		// The internal path is the app's files directory.
		assertEquals(activity.getFilesDir().getAbsolutePath(), AndroidPlugin.GetInternalStoragePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), AndroidPlugin.GetExternalStoragePath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// When storage is not mounted, the external path is null.
		assertNull(AndroidPlugin.GetExternalStoragePath());
	}

	// Robolectric counts no traffic: this one counts for the game's own uid alone.
	@Implements(TrafficStats.class)
	public static class UidTrafficStats
	{
		@Implementation
		protected static long getUidRxBytes(int uid)
		{
			// Other uids get -1, so only a plugin that asks for its own uid sees 1000 and 2000.
			return uid == Process.myUid() ? 1000 : -1;
		}

		@Implementation
		protected static long getUidTxBytes(int uid)
		{
			return uid == Process.myUid() ? 2000 : -1;
		}
	}

	/**
	 * Config swaps in UidTrafficStats for this test only.
	 */
	@Test
	@Config(shadows = UidTrafficStats.class)
	public void trafficIsThatOfTheGamesUid()
	{
		UnityHost.Launch();
		assertEquals(1000, AndroidPlugin.GetReceiveByteNum());
		assertEquals(2000, AndroidPlugin.GetTransmitByteNum());
	}

	@Test
	public void memoryAndProcessesAreRead() throws Exception
	{
		UnityHost.Launch();
		JSONObject memory = new JSONObject(AndroidPlugin.GetMemoryInfo());
		assertTrue(memory.has("totalMem") && memory.has("availMem") && memory.has("usedMem"));
		// The first process name is the package name.
		assertEquals("com.taltarex.unity", new JSONArray(AndroidPlugin.GetProcessNames()).getString(0));
	}

	@Test
	public void launchInfoHoldsTheLaunchExtras() throws Exception
	{
		// One string extra and one int extra.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("room", "42").putExtra("level", 3);
		UnityHost.Launch(launch, true);
		JSONObject info = new JSONObject(AndroidPlugin.GetAppLaunchInfo());
		assertEquals("42", info.getString("room"));
		// The int extra stays a number in the JSON.
		assertEquals(3, info.getInt("level"));
	}

	@Test
	public void openUrlStartsTheBrowser()
	{
		YLActivity activity = UnityHost.Launch();
		AndroidPlugin.OpenUrl("https://example.com/a");
		UnityHost.Idle();
		// The started intent carries the URL as its data.
		assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
	}

	/**
	 * xxhdpi is density 3.0, and 3.0 / 2 = 1.5.
	 */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void screenScaleIsRelativeToDensityTwo()
	{
		UnityHost.Launch();
		assertEquals(1.5f, AndroidPlugin.GetScreenScale(), 0.001f);
	}

	@Test
	public void vibrateLastsHalfASecond()
	{
		YLActivity activity = UnityHost.Launch();
		AndroidPlugin.Vibrate();
		UnityHost.Idle();
		// The vibration lasts 500 ms.
		assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void savingAMissingImageDoesNothing()
	{
		YLActivity activity = UnityHost.Launch();
		AndroidPlugin.SaveImageToPhotoAlbum(new File(activity.getCacheDir(), "missing.png").getPath());
		// A missing file sends no broadcast.
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void zipEntryCommentIsReadFromTheApk() throws Exception
	{
		YLActivity activity = UnityHost.Launch();
		File apk = new File(activity.getCacheDir(), "game.apk");
		// Writes a small zip with one empty entry whose comment is set.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			ZipEntry entry = new ZipEntry("META-INF/channel");
			entry.setComment("store-7");
			zip.putNextEntry(entry);
			zip.closeEntry();
		}
		// Pointing sourceDir at the zip makes the plugin read it as the game's APK.
		activity.getApplicationInfo().sourceDir = apk.getPath();
		assertEquals("store-7", AndroidPlugin.GetZipEntryComment("META-INF/channel"));
		// An entry that does not exist gives null.
		assertNull(AndroidPlugin.GetZipEntryComment("absent"));
	}

	private static PackageInfo Own(YLActivity activity)
	{
		// The mutable copy the package manager hands out, so edits show in later queries.
		return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
	}
}
