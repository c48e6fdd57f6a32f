package com.fentetor.SECuRETSpyCamLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.fentetor.Fentetor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start, not a test (the plain test run leaves it out): runs the app that the build
 * made (-Dproduct, -Ddemo) under Robolectric as a user and the device would, for -Dseconds
 * seconds, writing a PNG of each screen it reaches into target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartRun {

	private int shots;

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's other parts: the storage's real space, a full battery, Wi-Fi at this machine, a flash, media playback
		// the data folder ("/data") is not on the host, so its space is that of the app's data folder, which Robolectric makes
		Context app = RuntimeEnvironment.getApplication();
		File[][] stores = { { Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory() }, { Environment.getDataDirectory(), app.getDataDir() } };
		for (File[] store : stores)
			ShadowStatFs.registerStats(store[0], (int) (store[1].getTotalSpace() / ShadowStatFs.BLOCK_SIZE), (int) (store[1].getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (store[1].getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeWiFi");
		shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
		shadowOf(wifi).setRssi(-50);
		shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		shadowOf(wm).setConnectionInfo(wifi);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// the lullaby that MediaPlayer.create(context, R.raw.lullaby) opens, under the host "android.resource://PACKAGE/ID";
		// it loops until stopped, so it gets no end: at each end of a looping round the host's player posts the next one twice
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.lullaby), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		if (System.getProperty("port") != null)
			RuntimeEnvironment.getApplication().getSharedPreferences("SECuRETCamBETASettings", 0).edit().putString("port", System.getProperty("port")).commit();
		ActivityController<Start> sc = Robolectric.buildActivity(Start.class).setup();
		Start start = sc.get();
		settle();
		shot(start.getWindow().getDecorView(), "start");
		// the licence, EULA and update-notes dialogs, each answered with its first button
		pressDialogs();
		Button bt = (Button) start.findViewById(R.id.start_bt_start);
		if (!bt.isEnabled()) {
			shot(start.getWindow().getDecorView(), "start_refused");
			System.out.println("Start: Start stays disabled, the licence was refused");
			return;
		}
		bt.performClick();
		settle();
		pressDialogs(); // the warning
		Intent i = shadowOf(start).getNextStartedActivityForResult().intent;
		// the camera screen comes over Start, as on the device
		ActivityController<camtest01> ctl = Robolectric.buildActivity(camtest01.class, i).create().start();
		sc.pause();
		ctl.postCreate(null).resume().visible();
		sc.stop();
		camtest01 cam = ctl.get();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		System.out.println("Start: the camera screen runs until " + new java.util.Date(end)
				+ "; the live stream (streaming products) is on http://127.0.0.1:"
				+ start.getSharedPreferences("SECuRETCamBETASettings", 0).getString("port", "8080") + "/");
		for (int n = 0; System.currentTimeMillis() < end && !cam.isFinishing(); n++) {
			if (cam.mCamera != null)
				shadowOf(cam.mCamera).invokePreviewCallback(frame(cam.cWidth, cam.cHeight, n));
			settle();
			if (n == 20)
				shot(cam.getWindow().getDecorView(), "camera");
		}
		if (!cam.isFinishing())
			cam.onBackPressed();
		ctl.pause();
		shadowOf(start).receiveResult(i, shadowOf(cam).getResultCode(), null);
		sc.restart().resume();
		ctl.stop().destroy();
		for (int n = 0; n < 10; n++)
			settle();
		shot(start.getWindow().getDecorView(), "start_after_camera");
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) // end of a demo
			shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "dialog");
	}

	/** An NV21 preview frame: stripes of colour that move along with n. */
	private static byte[] frame(int w, int h, int n) {
		byte[] f = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				f[y * w + x] = (byte) (((x + y + 4 * n) & 0x7f) + 64);
		for (int y = 0; y < h / 2; y++)
			for (int x = 0; x < w; x += 2) {
				f[w * h + y * w + x] = (byte) (((x + n) * 255 / w) & 0xff);
				f[w * h + y * w + x + 1] = (byte) ((y * 510 / h) & 0xff);
			}
		return f;
	}

	private void pressDialogs() throws Exception {
		Dialog d;
		while ((d = ShadowDialog.getLatestDialog()) != null && d.isShowing()) {
			shot(d.getWindow().getDecorView(), "dialog");
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		}
	}

	private long clock = System.currentTimeMillis();

	/** Lets the main looper run what the app's threads posted to it, its clock keeping up with real time. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			Thread.sleep(20);
		}
	}

	private void shot(View v, String name) throws Exception {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		String file = String.format("target/start-%02d-%s.png", ++shots, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: wrote " + file);
	}
}
