/*
 * Runs the UPnP scanner screen end to end under Robolectric. Stub devices are started on a
 * loopback search port, the scanner is reached by clicking through the webcam settings, and the
 * tests check what it lists and what it saves. setUp picks a free UDP port and points the control
 * point's search address at it. It also registers the app's declared UPnP service, so the
 * scanner's bindService call receives a real binder. Each device is recorded as it is started, so
 * tearDown can stop all of them before it destroys the scanner, if one is open, and then the
 * service.
 */
package com.fentetor.SECuRETSpyCamLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentetor.Fentetor.R;
import com.fentetor.Stubs.StreamingDevice;
import com.fentetor.Web.FentetorUpnpService;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.teleal.cling.controlpoint.ControlPoint;

@RunWith(RobolectricTestRunner.class)
public class UPnPScannerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every device started through device(), so tearDown can stop each one even when an
	 * assertion fails partway through a test.
	 */
	private final List<StreamingDevice> devices = new ArrayList<StreamingDevice>();
	/**
	 * The loopback UDP port that searches go to and that each stub device is started on.
	 */
	private int searchPort;
	private ServiceController<? extends Service> service;
	/**
	 * Null when no scanner is open or a test has already destroyed it, which lets tearDown skip
	 * it.
	 */
	private ActivityController<UPnPScanner> scanner;

	@Before
	public void setUp() throws Exception {
		// Binding to port 0 lets the system choose a free port. The socket is closed at once so
		// that the port is free for the devices to use.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		searchPort = s.getLocalPort();
		s.close();
		System.setProperty(ControlPoint.SEARCH_ADDRESS_PROPERTY, "127.0.0.1:" + searchPort);
		// The host's part: the service the manifest declares is created and its binder handed to bindService.
		Intent intent = new Intent(app, FentetorUpnpService.class);
		// Resolving through the package manager gives the service class that the manifest
		// declares, and the next line builds that class rather than assuming the intent's class.
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
		// From here on, bindService calls for this component name receive the binder returned by
		// the created service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.serviceInfo.name),
				service.get().onBind(intent));
	}

	@After
	public void tearDown() throws Exception {
		for (StreamingDevice d : devices)
			d.stop();
		// Takes the activity through pause, stop and destroy in that order, as the platform would.
		if (scanner != null) scanner.pause().stop().destroy();
		service.destroy();
	}

	private StreamingDevice device(String name, String ip, String port, String audioPort) throws Exception {
		StreamingDevice d = new StreamingDevice(name, ip, port, audioPort);
		// The device is started on the search port before it is recorded, so tearDown only stops
		// devices whose start did not throw.
		d.start(searchPort);
		devices.add(d);
		return d;
	}

	/** Opens the scanner as a user does: from its entry in the webcam settings. */
	private UPnPScanner open(String product) {
		// The scanner decides what to save from the "product" metadata, so it is written into the
		// package's application info before any activity is built.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("product", product);
		// The extra opens Settings directly on the webcam sub-screen.
		Intent i = new Intent(app, Settings.class).putExtra("prefScreen", app.getString(R.string._webcamSettingsKey));
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, i).setup();
		UPnPScanner a = find(settings, settings.get().getListView());
		// Settings can go once the scanner is built, because the scanner stays reachable through
		// the scanner field.
		settings.stop().destroy();
		return a;
	}

	/** Presses the scanner's entry in the list of the webcam settings, and opens what it starts. */
	private UPnPScanner find(ActivityController<Settings> settings, ListView list) {
		// Clicks every preference that carries an intent. The assertion below then checks that the
		// activity actually started resolves to UPnPScanner.
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (((Preference) list.getAdapter().getItem(p)).getIntent() != null)
				shadowOf(list).performItemClick(p);
		Intent started = shadowOf(settings.get()).getNextStartedActivity();
		// Pauses Settings as the platform does when a started activity covers it.
		settings.pause();
		assertEquals(UPnPScanner.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
		// Kept in the field so tearDown destroys the scanner if the test does not.
		scanner = Robolectric.buildActivity(UPnPScanner.class, started).setup();
		return scanner.get();
	}

	/** Shows the first device's details, then Yes and OK. */
	private void saveFirst(UPnPScanner a) {
		shadowOf(a.getListView()).performItemClick(0);
		AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's handler posts its work to the main looper, so idling is needed before the
		// next dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog saved = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Proves that a second dialog opened rather than the details dialog being read twice.
		assertNotSame(details, saved);
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the second dialog is expected to finish the scanner.
		assertTrue(a.isFinishing());
	}

	private static List<String> listed(UPnPScanner a) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = a.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		return names;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Rounds are counted, as Robolectric's clock may stand still: about 10 s in all.
		for (int round = 0; !condition.getAsBoolean(); round++, Thread.sleep(20)) {
			assertTrue("timed out", round < 500);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void foundDeviceIsListedByNameAndYesSavesItAsTheProductsRemoteCamera() throws Exception {
		device("Nursery", "127.0.0.1", "8090", "8091");
		SharedPreferences prefs = app.getSharedPreferences("SECuRETCamBETASettings", 0);
		for (String[] productAndType : new String[][] { { "babycam_receiver", "babycam" }, { "spycam", "livestream" } }) {
			// Clearing first stops values saved by the previous product from satisfying this
			// product's assertions.
			prefs.edit().clear().commit();
			UPnPScanner a = open(productAndType[0]);
			waitFor(() -> listed(a).equals(Arrays.asList("Nursery")));

			shadowOf(a.getListView()).performItemClick(0);
			AlertDialog details = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("IP Address - 127.0.0.1\nPort - 8090\nAudio Port - 8091",
					((TextView) details.findViewById(R.id.viewing_details_tv_sub)).getText().toString());
			saveFirst(a);

			// The saved type depends on the product: babycam_receiver stores babycam, and spycam
			// stores livestream.
			assertEquals(productAndType[1], prefs.getString(a.getString(R.string._remoteCameraTypeKey), null));
			assertEquals("127.0.0.1", prefs.getString(a.getString(R.string._remoteCameraIPKey), null));
			assertEquals("8090", prefs.getString(a.getString(R.string._remoteCameraPortKey), null));
			assertEquals("8091", prefs.getString(a.getString(R.string._remoteCameraAudioPortKey), null));
			scanner.pause().stop().destroy();
			// Set to null after the explicit destroy, so the next round or tearDown does not
			// destroy the same scanner twice.
			scanner = null;
		}
	}

	@Test
	public void theWebcamSubScreenStillOpenInSettingsShowsTheRemoteCameraSavedThere() throws Exception {
		device("Nursery", "127.0.0.1", "8090", "8091");
		// Settings opens on its root screen here, so the webcam entry has to be clicked, and it
		// shows as a dialog.
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
		ListView root = settings.get().getListView();
		for (int p = 0; p < root.getAdapter().getCount(); p++)
			if (app.getString(R.string._webcamSettingsKey).equals(((Preference) root.getAdapter().getItem(p)).getKey()))
				shadowOf(root).performItemClick(p);
		Dialog open = ShadowDialog.getLatestDialog();
		ListView sub = (ListView) open.findViewById(android.R.id.list);
		UPnPScanner a = find(settings, sub);
		waitFor(() -> listed(a).equals(Arrays.asList("Nursery")));
		saveFirst(a);
		// Resuming Settings after the scanner finishes is what should refresh the sub-screen that
		// is still showing.
		settings.resume();
		assertTrue(open.isShowing());
		String shown = null;
		for (int p = 0; p < sub.getAdapter().getCount(); p++)
			if (app.getString(R.string._remoteCameraPortKey).equals(((Preference) sub.getAdapter().getItem(p)).getKey()))
				shown = ((EditTextPreference) sub.getAdapter().getItem(p)).getText();
		assertEquals("8090", shown);
		settings.pause().stop().destroy();
	}

	@Test
	public void deviceWhoseActionFailsIsNotListed() throws Exception {
		// The null audio port gives a device that the test expects the scanner to leave out.
		StreamingDevice broken = device("Broken", "127.0.0.1", "8090", null);
		UPnPScanner a = open("babycam_receiver");
		waitFor(() -> broken.getActionsAnswered() == 3);
		// Waits briefly, then idles, so that any late list update would arrive before the empty
		// list is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), listed(a));
	}

	@Test
	public void rescanFromTheMenuSearchesAgainAndADeviceRemovedLeavesTheList() throws Exception {
		StreamingDevice kitchen = device("Kitchen", "127.0.0.1", "8090", "8091");
		UPnPScanner a = open("spycam");
		waitFor(() -> listed(a).equals(Arrays.asList("Kitchen")));

		kitchen.stop();
		// Removed from the list so tearDown does not stop it a second time.
		devices.remove(kitchen);
		device("Garden", "127.0.0.1", "8092", "8093");
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The first menu item is the rescan entry. After the rescan only Garden should remain.
		a.onOptionsItemSelected(menu.getItem(0));
		waitFor(() -> listed(a).equals(Arrays.asList("Garden")));
	}
}
