/*
 * Drives the Settings activity over the SECuRETCamBETASettings file. Opened plainly, it lists
 * every main and webcam key and writes changes straight to the file. Opened with the "prefScreen"
 * extra, it shows only the webcam_settings sub-screen and refreshes a value saved elsewhere when
 * it resumes. updateSettings adds defaults only for keys not yet stored.
 */
package com.fentetor.SECuRETSpyCamLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keys of the main screen, each of which must be findable from the root.
     */
    private static final String[] KEYS = { "port", "audio_port", "password", "require_password", "action_icons",
            "always_paginate", "multi_select_upload", "thumb_icons", "thumbs_per_page", "pre_cache_images", "mini_gallery",
            "mini_gallery_items", "auto_wifi_on", "auto_wifi_off", "show_warning_on_start", "quick_start", "auto_screen_dim",
            "exit_on_back", "phonecam_or_webcam", "mini_preview_display", "push_server" };
    /**
     * Keys that live on the webcam_settings sub-screen.
     */
    private static final String[] WEBCAM_KEYS = { "remote_camera_type", "remote_camera_ip", "remote_camera_port",
            "remote_camera_audio_port" };

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SECuRETCamBETASettings", 0);
    }

    @Test
    public void showsEveryPreferenceOverTheSettingsFileAndTheWebcamScreenOnRequest() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        for (String key : KEYS)
            assertNotNull(key, s.findPreference(key));
        for (String key : WEBCAM_KEYS)
            assertNotNull(key, s.findPreference(key));
        // Finding a preference does not prove it is shown. With 21 main keys, the list must show
        // more than 10 rows.
        assertTrue(s.getListView().getAdapter().getCount() > KEYS.length / 2);
        ((CheckBoxPreference) s.findPreference("require_password")).setChecked(true);
        // Checking the box writes to the settings file at once, with no save step.
        assertTrue(prefs().getBoolean("require_password", false));

        // The extra names the sub-screen by its preference key.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Settings.class).putExtra("prefScreen", "webcam_settings");
        ActivityController<Settings> wc = Robolectric.buildActivity(Settings.class, i).setup();
        Settings w = wc.get();
        PreferenceScreen screen = w.getPreferenceScreen();
        assertEquals("webcam_settings", screen.getKey());
        for (String key : WEBCAM_KEYS)
            assertNotNull(key, screen.findPreference(key));
        // "port" belongs only to the main screen, so the sub-screen must be the only root.
        assertNull(screen.findPreference("port"));
        // a remote camera that another screen saved (the UPnP scanner) shows on return
        prefs().edit().putString("remote_camera_ip", "localhost").commit();
        // Pausing and resuming must keep the sub-screen and reload the IP written behind its back.
        wc.pause().resume();
        assertEquals("webcam_settings", w.getPreferenceScreen().getKey());
        assertEquals("localhost", ((EditTextPreference) w.findPreference("remote_camera_ip")).getText());
    }

    @Test
    public void updateSettingsStoresOnlyTheDefaultsNotStoredYet() {
        prefs().edit().putString("port", "9999").putBoolean("quick_start", true).commit();
        Settings.updateSettings(RuntimeEnvironment.getApplication());
        assertEquals("9999", prefs().getString("port", null));
        assertTrue(prefs().getBoolean("quick_start", false));
        assertEquals("8081", prefs().getString("audio_port", null));
        assertEquals("127.0.0.1", prefs().getString("remote_camera_ip", null));
        assertTrue(prefs().getBoolean("show_warning_on_start", false));
        assertFalse(prefs().getBoolean("require_password", true));
    }
}
