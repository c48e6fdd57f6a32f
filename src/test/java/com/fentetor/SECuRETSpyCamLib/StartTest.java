/*
 * Drives the Start launcher under Robolectric, choosing the product and demo flag through the
 * package's metadata and presetting behaviour in SECuRETCamBETASettings. open builds the activity
 * and then runs the main looper until the licence check answers. Helpers press dialog buttons,
 * read the intents Start fires, and read menu titles. The tests cover the panels per product, the
 * licence, EULA and trial flow, the warning and quick start before camtest01, the webcam choice,
 * the Wi-Fi panel, the mini gallery, the menu per channel, and the result codes returned by the
 * camera screen.
 */
package com.fentetor.SECuRETSpyCamLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import com.fentetor.ValidateCopy.ValidateCopy;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The launcher, driven as a user would, for each product it concerns. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Start as a build for another distribution channel (R.integer._disChannel) would be. */
	public static class ChannelStart extends Start {
		/**
		 * This field is static so that a test can set it before open builds the activity, and it
		 * is read on each getInteger call.
		 */
		static int channel;
		private Resources res;

		/**
		 * The wrapper is built once per activity over the real assets, metrics and configuration.
		 * Only getInteger of _disChannel is answered from channel, and every other integer comes
		 * from the real resources.
		 */
		@Override
		public Resources getResources() {
			final Resources b = super.getResources();
			if (res == null)
				res = new Resources(b.getAssets(), b.getDisplayMetrics(), b.getConfiguration()) {
					@Override
					public int getInteger(int id) {
						return id == R.integer._disChannel ? channel : b.getInteger(id);
					}
				};
			return res;
		}
	}

	/**
	 * Holds the controller of the Start opened last, which resume() and the tests use to pause,
	 * resume or destroy it.
	 */
	private ActivityController<? extends Start> ctl;

	/**
	 * Start creates its capture folders on external storage, which counts only as mounted when set
	 * so.
	 */
	@org.junit.Before
	public void storage() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("SECuRETCamBETASettings", 0);
	}

	private static int integer(int id) {
		return app().getResources().getInteger(id);
	}

	private static String string(int id) {
		return app().getResources().getString(id);
	}

	/**
	 * Start reads the "product" and "demo" metadata of its own package, so these must be set
	 * before open. demo is stored as the text "true" or "false".
	 */
	private static void product(String product, boolean demo) {
		Bundle md = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
		md.putString("product", product);
		md.putString("demo", "" + demo);
	}

	/** Opens Start and waits for the licence check's answer (Start enabled, or a dialog). */
	private Start open(Class<? extends Start> c, Intent i) throws Exception {
		// A dialog still showing from an earlier open would satisfy the wait below at once.
		if (dialog() != null)
			dialog().dismiss();
		ctl = Robolectric.buildActivity(c, i).setup();
		final Start s = ctl.get();
		// The licence answer reaches the main looper from another thread. The answer is either
		// Start being enabled or a dialog appearing.
		await(() -> startButton(s).isEnabled() || dialog() != null);
		// A few more rounds let the dialogs that follow the answer, such as the EULA, show.
		idle();
		return s;
	}

	/** Opens Start for the product, with the EULA accepted and the update notes seen before. */
	private Start open(String product, boolean demo) throws Exception {
		product(product, demo);
		// The update-notes flag is keyed by the key plus the version name "1.0". Clearing both
		// flags means open shows no dialog.
		prefs().edit().putBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, false).putBoolean(ValidateCopy.UPDATES_ON_STARTUP_KEY + "1.0", false).commit();
		return open(Start.class, null);
	}

	/** Runs the main looper, to which the app's threads post, until the condition holds. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Waits in 20 ms steps and fails after 250 rounds, about five seconds.
		for (int i = 0; !done.call(); i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (i > 250)
				fail("timed out");
		}
	}

	/**
	 * Five rounds 20 ms apart give work posted by the app's threads during that time a chance to
	 * run.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 5; i++, Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The latest dialog is kept even after it is dismissed, so only a showing one counts.
	 */
	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The click's effects, such as the next dialog or a started activity, appear only once the
	 * looper has run.
	 */
	private static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		idle();
	}

	private Intent started(Start s) {
		// Each call takes the next started intent off the queue, so repeated calls see successive
		// starts.
		Intent i = shadowOf(s).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	private static Button startButton(Start s) {
		return (Button) s.findViewById(R.id.start_bt_start);
	}

	private void resume() throws Exception {
		ctl.pause().resume();
		idle();
	}

	@Test
	public void opensEachProductsPanel() throws Exception {
		// These are parallel arrays by index. A title of 0 means no title drawable, and a panel
		// entry lists the panel names that must be visible. remote_control, at p == 6, is the only
		// product opened as a demo.
		String[] products = { "spycam", "spycam_wildlife", "livestream", "groovycam", "babycam", "babycam_receiver", "remote_control" };
		int[] titles = { 0, 0, R.drawable.title_live_stream, R.drawable.title_groovy_cam, R.drawable.title_baby_cam, R.drawable.title_baby_cam_receiver, R.drawable.title_remote_control };
		String panels[] = { "choice", "choice", "wifi", "wifi", "wifi", "wifi receiver", "remote" };
		for (int p = 0; p < products.length; p++) {
			Start s = open(products[p], p == 6);
			// Each product's folder is created. The manifest and notification folders are created
			// only for spycam_wildlife, at p == 1.
			String folder = MemoryUtils.externalMemoryName() + Settings.getFolder(s);
			assertTrue(products[p], new File(folder).isDirectory());
			assertEquals(p == 1, new File(MemoryUtils.externalMemoryName() + Settings.getManifestFolder(s)).isDirectory());
			assertEquals(p == 1, new File(MemoryUtils.externalMemoryName() + Settings.getNotificationFolder(s)).isDirectory());
			Drawable title = ((ImageView) s.findViewById(R.id.start_iv_title)).getDrawable();
			// An absent drawable counts as 0, matching the two products without a title.
			assertEquals(titles[p], title == null ? 0 : shadowOf(title).getCreatedFromResId());
			int[] ids = { R.id.start_rg_phonecam_or_webcam, R.id.start_ll_wifi_status, R.id.start_ll_babycam_receiver_wrap, R.id.start_ll_remote_control };
			String[] names = { "choice", "wifi", "receiver", "remote" };
			// A panel is visible exactly when its name occurs in panels[p]. For example,
			// babycam_receiver's "wifi receiver" shows the Wi-Fi and receiver panels but neither
			// the choice nor the remote panel.
			for (int v = 0; v < ids.length; v++)
				assertEquals(products[p] + " " + names[v], panels[p].contains(names[v]), s.findViewById(ids[v]).getVisibility() == View.VISIBLE);
			// The fourth Wi-Fi status row is hidden only for babycam_receiver.
			assertEquals(p != 5, s.findViewById(R.id.start_ll_wifi_status_row_4).getVisibility() == View.VISIBLE);
			// beta texts only for a demo (remote_control is opened as one here)
			assertEquals(p == 6, s.findViewById(R.id.start_tv_beta).getVisibility() == View.VISIBLE);
			// Both beta texts follow the demo flag.
			assertEquals(p == 6, s.findViewById(R.id.start_tv_beta_sub).getVisibility() == View.VISIBLE);
			// The receiver product labels the button Receive, and every other product labels it
			// Start.
			assertEquals(string(p == 5 ? R.string.receive : R.string.start), startButton(s).getText().toString());
			assertEquals("SECuRET Camera", s.getActionBar().getTitle());
			// Each product must be destroyed before the next is opened in the same test.
			ctl.pause().stop().destroy();
		}
	}

	@Test
	public void licenceFlowEnablesStart() throws Exception {
		// Without ChannelStart the default channel applies, whose check allows the copy while the
		// EULA is still showing.
		product("livestream", false);
		Start s = open(Start.class, null);
		// store channel: allowed, then the EULA, then the product's update notes, once
		assertTrue(startButton(s).isEnabled());
		assertEquals(string(R.string.eula_text), message(dialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		// The notes begin with the product's own update text, and further text may follow.
		assertTrue(message(dialog()).startsWith(string(R.string.update_text_live_stream)));
		press(AlertDialog.BUTTON_POSITIVE);
		// Once both dialogs have been accepted, a new open shows neither.
		s = open(Start.class, null);
		assertTrue(startButton(s).isEnabled());
		assertNull(dialog());
		// a demo needs no licence; declining the EULA closes Start
		product("spycam", true);
		// Forcing the EULA back on shows that a demo still gets it even though it skips the
		// licence check.
		prefs().edit().putBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, true).commit();
		s = open(Start.class, null);
		assertTrue(startButton(s).isEnabled());
		// Negative declines the EULA.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
	}

	@Test
	public void trialRefusalKeepsStartDisabled() throws Exception {
		product("spycam", false);
		// The trial channel, with nine days of use already counted.
		ChannelStart.channel = integer(R.integer._disTrial);
		prefs().edit().putBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, false).putInt(ValidateCopy.TRIAL_PERIOD_COUNT_KEY, 9).commit();
		// With no day stored, this open counts the tenth day and still allows the copy.
		assertTrue(startButton(open(ChannelStart.class, null)).isEnabled());
		// the tenth day of use was counted; another day is refused
		prefs().edit().putString(ValidateCopy.TRIAL_PERIOD_DAY_KEY, "01/01/01").commit();
		// A different stored last day makes this open a new day, and with ten days already counted
		// it is refused.
		Start s = open(ChannelStart.class, null);
		assertFalse(startButton(s).isEnabled());
		TextView beta = (TextView) s.findViewById(R.id.start_tv_beta);
		assertEquals(View.VISIBLE, beta.getVisibility());
		assertEquals(string(R.string.invalid_license), beta.getText().toString());
		assertEquals(string(R.string.end_of_trial_license), message(dialog()));
		// A refused open does not raise the count.
		assertEquals(10, prefs().getInt(ValidateCopy.TRIAL_PERIOD_COUNT_KEY, 0));
	}

	@Test
	public void startGoesThroughTheWarning() throws Exception {
		Start s = open("spycam", false);
		startButton(s).performClick();
		// The first click asks for the warning first, and Negative cancels without starting
		// anything.
		assertEquals(string(R.string.warning), shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(s).getNextStartedActivity());
		// This time the box in the warning is checked before Positive, which stores that the
		// warning is not to be shown.
		startButton(s).performClick();
		((android.widget.CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.show_again_cb_show_again)).setChecked(true);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean(string(R.string._showWarningOnStartKey), true));
		Intent i = started(s);
		assertEquals(camtest01.class.getName(), i.getComponent().getClassName());
		// A normal start passes quick start false, and the IP extra is "-" because no Wi-Fi
		// address is set in this test.
		assertFalse(i.getBooleanExtra(string(R.string._quickStartKey), true));
		assertEquals("-", i.getStringExtra(Start.BUNDLE_IP));
		// the stored choice: no warning the next time
		resume();
		startButton(s).performClick();
		assertNull(dialog());
		assertEquals(camtest01.class.getName(), started(s).getComponent().getClassName());
	}

	@Test
	public void quickStartOnlyWhenEnabled() throws Exception {
		Start s = open("spycam", false);
		// A long click is quick start. It does nothing while the quick-start key is false, and
		// once the key is enabled it starts the camera with no warning.
		startButton(s).performLongClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		prefs().edit().putBoolean(string(R.string._quickStartKey), true).commit();
		resume();
		startButton(s).performLongClick();
		Intent i = started(s);
		assertEquals(camtest01.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(string(R.string._quickStartKey), false));
		assertNull(dialog());
	}

	@Test
	public void autoStartOpensTheCameraAtOnce() throws Exception {
		product("babycam", false);
		prefs().edit().putBoolean(string(R.string._autoScreenDimKey), true).commit();
		// The auto-start extra makes open start the camera straight away, passing on both flags,
		// with no licence check or EULA.
		Start s = open(Start.class, new Intent().putExtra(string(R.string._autoStartModeKey), true));
		Intent i = started(s);
		assertEquals(camtest01.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(string(R.string._autoStartModeKey), false));
		assertTrue(i.getBooleanExtra(string(R.string._autoScreenDimKey), false));
		assertTrue(startButton(s).isEnabled());
		assertNull(dialog()); // no licence check, no EULA
	}

	@Test
	public void phonecamOrWebcamIsStored() throws Exception {
		Start s = open("spycam", false);
		((RadioButton) s.findViewById(R.id.start_rb_webcam)).performClick();
		// Picking webcam stores false, explains receiving in a dialog, and relabels the button. A
		// reopened Start restores the choice, and phonecam stores true again.
		assertFalse(prefs().getBoolean(string(R.string._phonecamOrWebcamKey), true));
		assertEquals(string(R.string.remote_cam_info), message(dialog()));
		assertEquals(string(R.string.receive), startButton(s).getText().toString());
		s = open(Start.class, null);
		assertTrue(((RadioButton) s.findViewById(R.id.start_rb_webcam)).isChecked());
		assertEquals(string(R.string.receive), startButton(s).getText().toString());
		((RadioButton) s.findViewById(R.id.start_rb_phonecam)).performClick();
		assertTrue(prefs().getBoolean(string(R.string._phonecamOrWebcamKey), false));
		assertEquals(string(R.string.start), startButton(s).getText().toString());
	}

	@Test
	public void wifiPanelFromTheStatusThread() throws Exception {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(info);
		// Wi-Fi starts off, with auto on and auto off both set and the port set to 8090.
		wm.setWifiEnabled(false);
		prefs().edit().putBoolean(string(R.string._autoWifiOnKey), true).putBoolean(string(R.string._autoWifiOffKey), true).putString(string(R.string._portKey), "8090").commit();
		final Start s = open("livestream", false);
		// Opening Start switches Wi-Fi on.
		assertTrue(wm.isWifiEnabled()); // auto Wi-Fi on
		// The panel is filled from a status thread, so the test waits until the IP shows.
		await(() -> ((TextView) s.findViewById(R.id.start_tv_ip_data)).getText().toString().equals("127.0.0.1"));
		assertEquals("home", ((TextView) s.findViewById(R.id.start_tv_ssid_data)).getText().toString());
		// The panel shows the port and the audio port, which is 8081 by default, joined by " & ".
		assertEquals("8090 & 8081", ((TextView) s.findViewById(R.id.start_tv_port_data)).getText().toString());
		for (int id : new int[] { R.id.start_iv_wifi_enabled, R.id.start_iv_wifi_connected })
			assertEquals(R.drawable.on, shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId());
		// the address goes to the camera screen
		prefs().edit().putBoolean(string(R.string._showWarningOnStartKey), false).commit();
		resume();
		startButton(s).performClick();
		assertEquals("127.0.0.1", started(s).getStringExtra(Start.BUNDLE_IP));
		ctl.pause().stop().destroy();
		// Destroying Start switches Wi-Fi back off, because Start was the one that switched it on.
		assertFalse(wm.isWifiEnabled()); // auto Wi-Fi off, as Start switched it on
	}

	@Test
	public void galleryShowsTheNewestCaptures() throws Exception {
		product("spycam", false);
		File dir = new File(MemoryUtils.externalMemoryName() + Settings.getFolder(app()));
		dir.mkdirs();
		// Modification times are one minute apart in array order, so notes.txt is the newest file
		// but not a capture. The two newest captures are c.jpg and then b.mp4.
		String[] names = { "a.jpg", "b.mp4", "c.jpg", "notes.txt" };
		for (int n = 0; n < names.length; n++) {
			File f = new File(dir, names[n]);
			f.createNewFile();
			f.setLastModified(1000000000000L + n * 60000);
		}
		// A setting of 2 caps the gallery at two slots.
		prefs().edit().putString(string(R.string._miniGalleryItemsKey), "2").commit();
		final Start s = open("spycam", false);
		final Gallery gl = (Gallery) s.findViewById(R.id.start_gl_gallery);
		assertEquals(2, gl.getAdapter().getCount());
		// Thumbnails load in the background, so the test retries until slot 0 holds a capture and
		// View opens c.jpg.
		await(() -> view(s, gl, 0) && started(s).getData().getPath().endsWith("c.jpg"));
		assertTrue(view(s, gl, 1));
		Intent i = started(s);
		assertTrue(i.getData().getPath().endsWith("b.mp4"));
		assertEquals("video/*", i.getType());
		// Delete removes the capture and the gallery moves up
		gl.performItemClick(null, 0, 0);
		assertEquals(string(R.string.capture_conf), message(dialog()));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(new File(dir, "c.jpg").exists());
		// After c.jpg is deleted, b.mp4 moves up to slot 0.
		await(() -> view(s, gl, 0) && started(s).getData().getPath().endsWith("b.mp4"));
		// an empty slot shows help
		gl.performItemClick(null, 0, 0);
		// Deleting b.mp4 leaves only a.jpg, so slot 1 is empty. The gallery reloads in the
		// background, so the click is retried until the help text appears.
		press(AlertDialog.BUTTON_NEUTRAL);
		await(() -> {
			gl.performItemClick(null, 1, 1);
			return dialog() != null && message(dialog()).equals(string(R.string.images_will_appear_here));
		});
	}

	/** Presses View on the gallery's item; false when the item holds no capture yet. */
	private static boolean view(Start s, Gallery gl, int position) throws Exception {
		gl.performItemClick(null, position, position);
		AlertDialog d = dialog();
		// A dialog with another message, such as the help text, is dismissed so that a retry
		// starts clean.
		if (d == null || !message(d).equals(string(R.string.capture_conf))) {
			if (d != null)
				d.dismiss();
			return false;
		}
		press(AlertDialog.BUTTON_POSITIVE);
		return true;
	}

	/**
	 * Titles are joined in menu order, each followed by ';'.
	 */
	private static String menu(Start s) {
		Menu m = shadowOf(s).getOptionsMenu();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < m.size(); i++)
			b.append(m.getItem(i).getTitle()).append(';');
		return b.toString();
	}

	@Test
	public void menuPerProductAndChannel() throws Exception {
		Start s = open("livestream", false);
		assertEquals("Settings;Help;About;More Apps;", menu(s));
		// Item ids are fixed whether or not Upgrade is present: FIRST is Settings, +1 Upgrade, +2
		// Help, +3 About and +4 More Apps. Livestream lacks Upgrade, yet FIRST + 2 is still Help.
		shadowOf(s).clickMenuItem(Menu.FIRST);
		assertEquals(Settings.class.getName(), started(s).getComponent().getClassName());
		shadowOf(s).clickMenuItem(Menu.FIRST + 2);
		assertEquals(string(R.string.instruction_live_stream_text), message(dialog()));
		shadowOf(s).clickMenuItem(Menu.FIRST + 3);
		// About shows the version and, in brackets, the store of the channel.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("1.0\n[" + string(R.string.android_market) + "]"));
		shadowOf(s).clickMenuItem(Menu.FIRST + 4);
		assertEquals("market://search?q=pub:fentetor", started(s).getDataString());
		// a demo offers the upgrade; another channel leaves out More Apps
		s = open("remote_control", true);
		assertEquals("Settings;Upgrade;Help;About;More Apps;", menu(s));
		shadowOf(s).clickMenuItem(Menu.FIRST + 1);
		assertEquals(string(R.string.get_pro_version), message(dialog()));
		shadowOf(s).clickMenuItem(Menu.FIRST + 2);
		assertEquals(string(R.string.instruction_remote_control_text), message(dialog()));
		ChannelStart.channel = integer(R.integer._disAmazon);
		s = open(ChannelStart.class, null);
		// The Amazon channel drops More Apps and names its own store in About.
		assertEquals("Settings;Upgrade;Help;About;", menu(s));
		shadowOf(s).clickMenuItem(Menu.FIRST + 3);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("[" + string(R.string.amazon_appstore) + "]"));
	}

	@Test
	public void remoteControlFormatDialogs() throws Exception {
		Start s = open("remote_control", false);
		// These are parallel arrays: each button shows the text at the same index.
		int[] buttons = { R.id.start_bt_photo_sms_format, R.id.start_bt_photo_sms_example, R.id.start_bt_video_sms_format, R.id.start_bt_video_sms_example };
		int[] texts = { R.string.photo_sms_format, R.string.photo_sms_example, R.string.video_sms_format, R.string.video_sms_example };
		for (int b = 0; b < buttons.length; b++) {
			s.findViewById(buttons[b]).performClick();
			assertEquals(string(texts[b]), message(dialog()));
			press(AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void receiverRowsOpenTheWebcamSettings() throws Exception {
		// The stored remote camera appears in the receiver panel, with the audio port 8081 added
		// to the ports. Tapping either row opens Settings at the webcam sub-screen.
		prefs().edit().putString(string(R.string._remoteCameraIPKey), "127.0.0.1").putString(string(R.string._remoteCameraPortKey), "8200").commit();
		Start s = open("babycam_receiver", false);
		assertEquals("127.0.0.1", ((TextView) s.findViewById(R.id.start_tv_receiving_from_ip)).getText().toString());
		assertEquals("8200 & 8081", ((TextView) s.findViewById(R.id.start_tv_receiving_from_ports)).getText().toString());
		// The receiver shows no gallery.
		assertEquals(View.GONE, s.findViewById(R.id.start_gl_gallery).getVisibility());
		for (int id : new int[] { R.id.start_ll_receiving_from_ip, R.id.start_ll_receiving_from_ports }) {
			s.findViewById(id).performClick();
			Intent i = started(s);
			assertEquals(Settings.class.getName(), i.getComponent().getClassName());
			assertEquals(string(R.string._webcamSettingsKey), i.getStringExtra("prefScreen"));
		}
	}

	@Test
	public void resultsFromTheCameraScreen() throws Exception {
		// With the warning disabled, a click starts the camera directly.
		prefs().edit().putBoolean(string(R.string._showWarningOnStartKey), false).commit();
		Start s = open("groovycam", true);
		startButton(s).performClick();
		Intent i = started(s);
		// The codes passed here stand for the camera screen's results. Start stays open for 1
		// while exit on back is off, and finishes for 3.
		shadowOf(s).receiveResult(i, 1, null); // Back, exit-on-back off
		assertFalse(s.isFinishing());
		shadowOf(s).receiveResult(i, 4, null); // end of demo: Restart starts again
		assertEquals(string(R.string.end_of_demo), shadowOf(dialog()).getTitle().toString());
		// On the end-of-demo dialog, Negative is Restart and starts camtest01 again, while
		// Positive offers the upgrade.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(camtest01.class.getName(), started(s).getComponent().getClassName());
		shadowOf(s).receiveResult(i, 4, null); // or offers the upgrade
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.get_pro_version), message(dialog()));
		shadowOf(s).receiveResult(i, 3, null); // switched off
		assertTrue(s.isFinishing());
		// With exit on back set, a reopened Start finishes on result 1.
		prefs().edit().putBoolean(string(R.string._exitOnBackKey), true).commit();
		s = open(Start.class, null);
		startButton(s).performClick();
		shadowOf(s).receiveResult(started(s), 1, null);
		assertTrue(s.isFinishing());
	}
}
