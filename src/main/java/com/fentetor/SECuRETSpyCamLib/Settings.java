package com.fentetor.SECuRETSpyCamLib;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.fentetor.Fentetor.R;

/**
 * The preference screen, and the product this build is: the application's meta-data
 * "product" and "demo" in AndroidManifest.xml, which the build fills in.
 */
public class Settings extends PreferenceActivity {

	/**
	 * Every key the code reads, over the one preferences file. The "prefScreen" extra names a
	 * sub-screen (the webcam settings) to open directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("SECuRETCamBETASettings");
		getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
	}

	/**
	 * Built anew on each return, so that values another screen stored (the UPnP scanner's
	 * remote camera) show, and are not written back over; a sub-screen still open shows the
	 * new one's entries.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String webcam = getString(R.string._webcamSettingsKey);
		Preference old = findPreference(webcam);
		Dialog open = old instanceof PreferenceScreen ? ((PreferenceScreen) old).getDialog() : null;
		setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.preferences);
		String screen = getIntent().getStringExtra("prefScreen");
		if (screen != null) {
			Preference p = findPreference(screen);
			if (p instanceof PreferenceScreen)
				setPreferenceScreen((PreferenceScreen) p);
		}
		if (open != null && open.isShowing())
			((PreferenceScreen) findPreference(webcam)).bind((ListView) open.findViewById(android.R.id.list));
	}

	/**
	 * Stores the default of each preference that has no stored value yet.
	 */
	public static void updateSettings(Context ctx) {
		PreferenceManager.setDefaultValues(ctx, "SECuRETCamBETASettings", Context.MODE_PRIVATE, R.xml.preferences, true);
	}

	/**
	 * The product's capture folder under external storage. It starts and ends with "/", as the
	 * web server also uses it as the folder's URL path.
	 */
	public static String getFolder(Context ctx) {
		String product = getProduct(ctx);
		if (product.equals("spycam_wildlife"))
			return "/SECuRETSpyCamWildlife/";
		if (product.equals("livestream"))
			return "/SECuRETLiveStream/";
		if (product.equals("groovycam"))
			return "/GroovyCam/";
		if (product.equals("babycam"))
			return "/BabyCam/";
		if (product.equals("babycam_receiver"))
			return "/BabyCamReceiver/";
		if (product.equals("remote_control"))
			return "/SECuRETRemoteControl/";
		return "/SECuRETSpyCam/";
	}

	public static String getManifestFolder(Context ctx) {
		return getFolder(ctx) + "Manifests";
	}

	public static String getNotificationFolder(Context ctx) {
		return getFolder(ctx) + "Notifications";
	}

	/**
	 * This build holds no SlideLock key, so the SlideMe check refuses.
	 */
	public static String getSlideLockKey(Context ctx) {
		return "";
	}

	/**
	 * The mini preview displays as {name, value} pairs; the values are stored under
	 * _miniPreviewDisplayKey.
	 */
	public static String[][] getMiniPreviewDisplays(Context ctx) {
		String[] names = ctx.getResources().getStringArray(R.array.mini_preview_display_names);
		String[] values = ctx.getResources().getStringArray(R.array.mini_preview_display_values);
		String[][] ss = new String[names.length][];
		for (int i = 0; i < names.length; i++)
			ss[i] = new String[] { names[i], values[i] };
		return ss;
	}

	public static String getMiniPreviewDisplayDef(Context ctx) {
		return ctx.getResources().getString(R.string._mpd_normal_frame);
	}

	public static void populateSpinner(Context ctx, String[][] ss, Spinner sp) {
		String[] names = new String[ss.length];
		for (int i = 0; i < ss.length; i++)
			names[i] = ss[i][0];
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
	}

	/**
	 * The position of the pair whose value is val, or -1.
	 */
	public static int getIndex(String[][] ss, String val) {
		for (int i = 0; i < ss.length; i++)
			if (ss[i][1].equals(val))
				return i;
		return -1;
	}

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
