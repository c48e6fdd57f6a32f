package com.fentetor.SECuRETSpyCamLib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fentetor.Fentetor.R;

/**
 * The preference screen, and the product this build is: the application's meta-data
 * "product" and "demo" in AndroidManifest.xml, which the build fills in.
 */
public class Settings extends PreferenceActivity {

	private static Bundle getMetaData(Context ctx) {
		try {
			Bundle b = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return b == null ? new Bundle() : b;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	private static String getProduct(Context ctx) {
		return getMetaData(ctx).getString("product", "spycam");
	}

	public static boolean isSpyCamWildlifeProduct(Context ctx) {
		return getProduct(ctx).equals("spycam_wildlife");
	}

	public static boolean isLiveStreamProduct(Context ctx) {
		return getProduct(ctx).equals("livestream");
	}

	public static boolean isGroovyCamProduct(Context ctx) {
		return getProduct(ctx).equals("groovycam");
	}

	public static boolean isBabyCamProduct(Context ctx) {
		return getProduct(ctx).equals("babycam");
	}

	public static boolean isBabyCamReceiverProduct(Context ctx) {
		return getProduct(ctx).equals("babycam_receiver");
	}

	public static boolean isRemoteControlProduct(Context ctx) {
		return getProduct(ctx).equals("remote_control");
	}

	public static boolean isDemoProduct(Context ctx) {
		Object demo = getMetaData(ctx).get("demo");
		return demo != null && Boolean.parseBoolean(demo.toString());
	}

	public static int getAppIcon(Context ctx) {
		if (isLiveStreamProduct(ctx))
			return R.drawable.icon_livestream;
		if (isGroovyCamProduct(ctx))
			return R.drawable.icon_groovycam;
		if (isBabyCamProduct(ctx) || isBabyCamReceiverProduct(ctx))
			return R.drawable.icon_babycam;
		if (isRemoteControlProduct(ctx))
			return R.drawable.icon_remote_control;
		return R.drawable.icon_spycam;
	}
}
