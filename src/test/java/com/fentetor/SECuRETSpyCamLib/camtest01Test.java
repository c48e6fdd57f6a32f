/*
 * Drives camtest01 and the HTTP server it runs through Robolectric. Synthetic NV21 preview frames
 * go to the shadow camera, and raw HTTP/1.1 requests go over loopback sockets. start writes the
 * product and demo metadata and a free TCP port into preferences before building the activity.
 * close tears the activity down before a restart and after each test. Frames reach the server's
 * images off the main thread, so awaitFrameChange polls /jpg while idling the looper until the
 * served centre colour moves. The other helpers build requests, decode JPEG bodies and compare
 * colours within a tolerance.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.Spinner;

import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import com.fentetor.View.SeekBarWithValue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import pushserver.PushReceiver;

/** The camera screen with its live-stream server, driven as the camera and a browser would. */
@RunWith(RobolectricTestRunner.class)
public class camtest01Test {

    /**
     * Replaced on each start(). close() uses it to end the previous activity.
     */
    private ActivityController<camtest01> ctl;
    private camtest01 cam;
    private int port;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SECuRETCamBETASettings", 0);
    }

    @Before
    public void storage() {
        // Captures, uploads and listings need external storage to report itself as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void close() {
        // The isDestroyed check skips an activity that has already been destroyed, so calling
        // close twice does no harm.
        if (ctl != null && !cam.isDestroyed())
            ctl.pause().stop().destroy();
    }

    private camtest01 start(String product, boolean demo) throws Exception {
        // Several tests start twice, for example with a different product or demo flag, so the
        // previous activity is ended first.
        close();
        android.os.Bundle md = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        md.putString("product", product);
        // The demo flag is stored as the text "true" or "false".
        md.putString("demo", "" + demo);
        // Port 0 gives a free port. The try block closes the socket so that the activity's server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        prefs().edit().putString("port", "" + port).commit();
        ctl = Robolectric.buildActivity(camtest01.class, new Intent().putExtra("bundle_ip", "127.0.0.1")).setup();
        return cam = ctl.get();
    }

    /** A frame of one colour, as the camera delivers it (NV21). */
    private void frame(int y, int u, int v) {
        frame(y, y, u, v);
    }

    /** A frame whose left half has the brightness left, so that an edge runs down its centre. */
    private void frame(int left, int y, int u, int v) {
        // NV21 stores w×h luma bytes followed by w×h/2 chroma bytes. For example, a 4×2 frame has
        // 8 luma bytes and 4 chroma bytes, 12 in all.
        int w = cam.cWidth, h = cam.cHeight;
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, 0, w * h, (byte) y);
        // Each pass starts a row and sets its first w/2 luma bytes to left. With w of 4, pixels 0
        // and 1 of every row take left and pixels 2 and 3 keep y.
        for (int i = 0; i < w * h; i += w)
            Arrays.fill(f, i, i + w / 2, (byte) left);
        // Each chroma pair is stored V first and then U, which is the NV21 order.
        for (int i = w * h; i < f.length; i += 2) {
            f[i] = (byte) v;
            f[i + 1] = (byte) u;
        }
        // Hands the frame to the preview callback that the activity registered on its camera.
        shadowOf(cam.mCamera).invokePreviewCallback(f);
    }

    private String http(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // ISO-8859-1 maps each char to one byte and back, so binary bodies such as JPEGs
            // survive the conversion to a String and back to bytes.
            s.getOutputStream().write(request.getBytes("ISO-8859-1"));
            // Reads until the server closes the connection. A response therefore only ends when
            // the server closes the socket.
            return new String(IOUtils.toByteArray(s.getInputStream()), "ISO-8859-1");
        }
    }

    private String get(String path, String... headers) throws Exception {
        // Each header passed in must end with \r\n. The final \r\n is the blank line that ends the
        // headers.
        return http("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + String.join("", headers) + "\r\n");
    }

    private String post(String path, String type, String body, String... headers) throws Exception {
        // body.length() counts chars, which equals the byte count here because ISO-8859-1 uses one
        // byte per char.
        return http("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length() + "\r\n" + String.join("", headers) + "\r\n" + body);
    }

    private Bitmap jpeg(String path) throws Exception {
        String r = get(path);
        assertTrue(r, r.startsWith("HTTP/1.1 200") && r.contains("image/jpeg"));
        // The image bytes are everything after the first blank line, which ends the headers.
        byte[] b = r.substring(r.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static boolean near(int colour, int r, int g, int b) {
        // Each channel must be within 11 of the expected value. For example, 0xFF8490 is near
        // (255, 132, 150) but not near (255, 132, 170).
        return Math.abs(((colour >> 16) & 0xff) - r) < 12 && Math.abs(((colour >> 8) & 0xff) - g) < 12 && Math.abs((colour & 0xff) - b) < 12;
    }

    private static int centre(Bitmap bm) {
        // At x = w/2 this pixel is the first one of the right half, so for an edged frame it shows
        // the y brightness right beside the edge.
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    /** Runs the main looper until the condition holds (background threads post to it), for about 10 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Gives up after about 500 rounds of 20 ms, roughly 10 s. Idling on each round delivers
        // what background threads posted.
        for (int i = 0; !done.call(); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 500)
                fail("timed out");
        }
    }

    private int awaitFrameChange(final int before) throws Exception {
        final int[] now = new int[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Requires both a different value and a colour that is not near the old one, so
                // that small JPEG differences between encodings do not count as a change. Passing
                // 0 waits for anything other than near-black.
                return (now[0] = centre(jpeg("/jpg?0.9"))) != before && !near(now[0], before >> 16 & 0xff, before >> 8 & 0xff, before & 0xff);
            }
        });
        return now[0];
    }

    private File[] captures(final String ext) {
        // listFiles returns null when the folder does not exist, and that case becomes an empty
        // array.
        File[] f = new File(MemoryUtils.externalMemoryName() + Settings.getFolder(cam)).listFiles();
        return f == null ? new File[0] : Arrays.stream(f).filter(x -> x.getName().endsWith(ext)).toArray(File[]::new);
    }

    @Test
    public void aFrameComesBackFromJpgAtItsSizeAndFromJpegAtTheAskedSize() throws Exception {
        start("livestream", false);
        frame(180, 128, 200);
        int c = awaitFrameChange(0);
        // A frame of Y 180, U 128 and V 200 should come back with its centre near (255, 132, 190).
        assertTrue(Integer.toHexString(c), near(c, 255, 132, 190));
        Bitmap full = jpeg("/jpg?0.9");
        assertEquals(cam.cWidth, full.getWidth());
        assertEquals(cam.cHeight, full.getHeight());
        // The query packs width and height together: 320240 gives 320×240, and 1280720 gives an
        // image 720 high.
        Bitmap small = jpeg("/jpeg?320240");
        assertEquals(320, small.getWidth());
        assertEquals(240, small.getHeight());
        assertEquals(720, jpeg("/jpeg?1280720").getHeight());
        // Waiting for a change from c guarantees the new frame is the one being read before its
        // centre is checked against red.
        frame(81, 90, 240);
        assertTrue(near(awaitFrameChange(c), 255, 0, 0));
    }

    @Test
    public void indexPageOfEachStreamingProductWithItsTitleAndScript() throws Exception {
        // Each row lists a product, its page title, its title image and one control that only that
        // product's page contains.
        String[][] products = { { "livestream", "camhouse SECuRET LiveStream", "x99_live_stream_title.png", "Resizable Window" },
                { "groovycam", "camhouse GroovyCam LiveStream", "x99_groovy_cam_title.png", "setRemoteControlJustPhoto" },
                { "babycam", "camhouse BabyCam Monitor", "x99_baby_cam_title.png", "Play Lullaby" } };
        for (String[] p : products) {
            start(p[0], false);
            String index = get("/");
            assertTrue(p[0], index.startsWith("HTTP/1.1 200") && index.contains(p[1]) && index.contains(p[2]) && index.contains(p[3]));
            assertTrue(index.contains("camsvr05.jar") && index.contains(StreamingWebServer.R_SECURET_JS));
            // The body has to begin with the PNG signature directly after the headers.
            assertTrue(get("/x99_fentetor_res/" + p[2]).contains("\r\n\r\n\u0089PNG"));
            assertTrue(get(StreamingWebServer.R_SECURET_JS).contains("function setRemoteControl("));
            assertTrue(get("/x99_camres.htm").contains("/jpg?"));
            assertTrue(get("/x99_not_available.html").contains("Feature Not Available In This Mode"));
        }
    }

    @Test
    public void passwordLoginThenLogout() throws Exception {
        prefs().edit().putBoolean("require_password", true).putString("password", "s3cret").commit();
        start("livestream", false);
        String form = get("/");
        assertFalse(form.contains("Camera Remote Control"));
        assertTrue(form.contains("x99_fentetor_login"));
        // A wrong password is refused with 401. The right one redirects with 302 and sets the id
        // cookie.
        assertTrue(post("/x99_fentetor_login", "application/x-www-form-urlencoded", "password=wrong").startsWith("HTTP/1.1 401"));
        String ok = post("/x99_fentetor_login", "application/x-www-form-urlencoded", "password=s3cret");
        assertTrue(ok, ok.startsWith("HTTP/1.1 302") && ok.contains("Set-Cookie: id=x99_fentetor_securet_cookie"));
        String in = get("/", "Cookie: id=x99_fentetor_securet_cookie\r\n");
        assertTrue(in.contains("Camera Remote Control") && in.contains("deleteCookie("));
        // logging out drops the cookie, and without it the page asks again
        assertFalse(get("/").contains("Camera Remote Control"));
    }

    @Test
    public void remoteUrlsReachTheCameraScreen() throws Exception {
        // Turning the flash feature on lets the torch toggle take effect.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Every data source is given a 1000 ms duration and no preparation delay, so the lullaby
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("babycam", false);
        assertTrue(get("/").contains("Toggle Night Light"));
        get("/x99_torch_toggle.xml");
        await(() -> "torch".equals(cam.mCamera.getParameters().getFlashMode()));
        get("/x99_torch_toggle.xml");
        await(() -> "off".equals(cam.mCamera.getParameters().getFlashMode()));
        get("/x99_screen_dim_toggle.xml");
        await(() -> cam.getWindow().getAttributes().screenBrightness == 0.01f);
        get("/x99_screen_dim_toggle.xml");
        // A negative screenBrightness is the platform's "no override" value, so this waits for the
        // dim to be undone.
        await(() -> cam.getWindow().getAttributes().screenBrightness < 0);
        get("/x99_play_lullaby.xml");
        await(() -> cam.mPlayer != null && cam.mPlayer.isPlaying() && cam.mPlayer.isLooping());
        get("/x99_stop_lullaby.xml");
        await(() -> cam.mPlayer == null);

        // motion detection on: a frame that differs from the one before saves a photo
        get("/x99_toggle_motion.xml");
        frame(60, 128, 128);
        int dark = awaitFrameChange(0);
        // The first frame after motion detection is switched on has nothing earlier to compare
        // with, so no photo is saved yet.
        assertEquals(0, captures(".jpg").length);
        frame(200, 128, 128);
        awaitFrameChange(dark);
        await(() -> captures(".jpg").length > 0);

        get("/x99_remote_off.xml");
        await(() -> cam.isFinishing());
        // Turning the remote off finishes the screen with result code 3.
        assertEquals(3, shadowOf(cam).getResultCode());
    }

    @Test
    public void postedCaptureFormSavesAPhotoRecordsAVideoAndReportsAnythingElse() throws Exception {
        start("livestream", false);
        frame(120, 128, 128);
        awaitFrameChange(0);
        // The server answers a capture command with a 301 redirect. The photo is expected to be
        // saved by the time the reply arrives.
        assertTrue(post("/?A1PHOTO", "text/plain", "").startsWith("HTTP/1.1 301"));
        File[] photos = captures(".jpg");
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(cam.cWidth, photo.getWidth());
        // A uniform Y of 120 with neutral chroma should decode to a grey near 121 once JPEG
        // rounding is allowed for.
        assertTrue(near(centre(photo), 121, 121, 121));

        // %20 is a space, so the command reads "VIDEO 2". The recorder must be gone after two
        // seconds of looper time.
        assertTrue(post("/?A1VIDEO%202", "text/plain", "").startsWith("HTTP/1.1 301"));
        await(() -> cam.mRecorder != null);
        ShadowMediaRecorder rec = shadowOf(cam.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertTrue(rec.getOutputPath(), rec.getOutputPath().startsWith(MemoryUtils.externalMemoryName() + "/SECuRETLiveStream/"));
        assertTrue(rec.getOutputPath().endsWith(".mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(cam.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        frame(200, 128, 128);
        // Checks that frames are served again once the recording has ended.
        awaitFrameChange(centre(photo));

        assertTrue(post("/?A1SHOUT", "text/plain", "").contains("Remote control could not be processed!"));
        // Both an unknown command and a video length that is not a number are rejected with the
        // same message.
        assertTrue(post("/?A1VIDEO%20x", "text/plain", "").contains("Remote control could not be processed!"));
    }

    @Test
    public void fileManagerListsDeletesAndUploadsThroughTheServer() throws Exception {
        start("livestream", false);
        File folder = new File(MemoryUtils.externalMemoryName() + "/SECuRETLiveStream");
        folder.mkdirs();
        File old = new File(folder, "old_notes.txt");
        FileUtils.writeStringToFile(old, "old", "UTF-8");
        assertTrue(get("/SECuRETLiveStream/").contains("old_notes.txt"));
        get("/SECuRETLiveStream/old_notes.txt?action=1");
        assertFalse(old.exists());
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"new_notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n";
        // Gives the external path 1000 total, free and available blocks for the upload that
        // follows.
        ShadowStatFs.registerStats(MemoryUtils.externalMemoryName(), 1000, 1000, 1000);
        // A multipart POST to the folder URL stores the file part under its filename in that
        // folder.
        post("/SECuRETLiveStream/", "multipart/form-data; boundary=XyZ", body);
        assertEquals("uploaded", FileUtils.readFileToString(new File(folder, "new_notes.txt"), "UTF-8"));
        assertTrue(get("/SECuRETLiveStream/").contains("new_notes.txt"));
    }

    @Test
    public void viewCapturesOpensAListingThatLinksEachCaptureWhereItIs() throws Exception {
        start("livestream", false);
        frame(120, 128, 128);
        awaitFrameChange(0);
        post("/?A1PHOTO", "text/plain", "");
        String name = captures(".jpg")[0].getName();
        // The capture listing is reached through the View Captures link on the index page,
        // resolved against the page's own URL.
        Matcher button = Pattern.compile("href=\"([^\"]*)\"[^>]*>View Captures<").matcher(get("/"));
        assertTrue(button.find());
        URI listing = URI.create("http://127.0.0.1:" + port + "/").resolve(button.group(1));
        // its download, view and thumbnail links
        Matcher links = Pattern.compile("(?:href|src)=\"(" + Pattern.quote(name.replace(" ", "%20")) + "\\?action=(?:5|25|33))\"")
                .matcher(get(listing.getRawPath() + "?" + listing.getRawQuery()));
        // Counts every download, view and thumbnail link found for the photo. Each one must answer
        // 200 without the missing-file text, and there must be at least three.
        int n = 0;
        for (; links.find(); n++) {
            URI link = listing.resolve(links.group(1));
            String r = get(link.getRawPath() + (link.getRawQuery() == null ? "" : "?" + link.getRawQuery()));
            assertTrue(link + ": " + r.substring(0, Math.min(200, r.length())), r.startsWith("HTTP/1.1 200") && !r.contains("Cannot find the file"));
        }
        assertTrue(n >= 3);
    }

    @Test
    public void pushSendsEachFrameToThePushServer() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pushed");
        // Port 0 lets the receiver pick a free port. The saved push_server preference then points
        // the camera at that port.
        final PushReceiver receiver = new PushReceiver(0, dir);
        receiver.start();
        prefs().edit().putString("push_server", "127.0.0.1:" + receiver.getPort()).commit();
        start("livestream", false);
        frame(120, 128, 128);
        await(() -> receiver.getCount() > 0);
        // frame-1.jpg is the first frame the receiver wrote, and it must match the camera's width
        // and grey level.
        Bitmap pushed = BitmapFactory.decodeFile(new File(dir, "frame-1.jpg").getPath());
        assertEquals(cam.cWidth, pushed.getWidth());
        assertTrue(near(centre(pushed), 121, 121, 121));
        frame(200, 128, 128);
        await(() -> receiver.getCount() > 1);
        receiver.close();
    }

    @Test
    public void backGivesOneAndADemoSessionEndsWithFour() throws Exception {
        start("spycam", false);
        cam.onBackPressed();
        assertTrue(cam.isFinishing());
        // Back finishes the screen with result code 1.
        assertEquals(1, shadowOf(cam).getResultCode());
        start("spycam", true);
        // A demo session must still be running after 2 minutes of looper time and must have
        // finished with result 4 by 3 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(cam.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(cam.isFinishing());
        assertEquals(4, shadowOf(cam).getResultCode());
    }

    private AlertDialog effects() {
        // Menu.FIRST is the item that opens the effects list, and the click returns the dialog it
        // shows.
        assertNotNull(shadowOf(cam).getOptionsMenu().findItem(Menu.FIRST));
        shadowOf(cam).clickMenuItem(Menu.FIRST);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void groovyPresetStoresItsValuesAndChangesTheFrames() throws Exception {
        start("groovycam", false);
        frame(120, 100, 150);
        int groovy = awaitFrameChange(0);
        shadowOf(effects()).clickOnItem(GroovySettings.GE_MYSTIC_ID);
        assertEquals(-62, prefs().getInt(GroovySettings.SATURATION_KEY, 0));
        assertEquals(92, prefs().getInt(GroovySettings.CONTRAST_KEY, 0));
        assertEquals(-18, prefs().getInt(GroovySettings.BRIGHTNESS_KEY, 0));
        assertEquals(GroovySettings.GE_MYSTIC_ID, prefs().getInt(GroovySettings.GROOVY_EFFECT_KEY, 0));
        // Besides the saturation, contrast and brightness values, the Mystic preset switches the
        // mini preview display to embossed.
        assertEquals("embossed", prefs().getString("mini_preview_display", null));
        frame(120, 100, 150);
        awaitFrameChange(groovy);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void customDoneStoresTheBarsAndDefaultResetsThem() throws Exception {
        start("groovycam", false);
        shadowOf(effects()).clickOnItem(GroovySettings.GE_CUSTOM_ID);
        Dialog custom = ShadowDialog.getLatestDialog();
        SeekBarWithValue sat = (SeekBarWithValue) custom.findViewById(R.id.groovy_settings_sb_saturation);
        assertEquals(131, sat.getProgress());
        // the bar takes most of the dialog's width
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sat.getChildAt(0).getWidth() + " of " + custom.getWindow().getDecorView().getWidth(),
                sat.getChildAt(0).getWidth() > custom.getWindow().getDecorView().getWidth() / 2);
        // 150 on the saturation bar is stored as 50, which is also the value the activity reads
        // into satAdj.
        sat.setProgress(150);
        ((SeekBarWithValue) custom.findViewById(R.id.groovy_settings_sb_outline_adj)).setProgress(70);
        custom.findViewById(R.id.groovy_settings_bt_done).performClick();
        assertEquals(50, prefs().getInt(GroovySettings.SATURATION_KEY, 0));
        assertEquals(70, prefs().getInt(GroovySettings.OUTLINE_ADJ_KEY, 0));
        assertEquals(GroovySettings.GE_CUSTOM_ID, prefs().getInt(GroovySettings.GROOVY_EFFECT_KEY, -1));
        assertEquals(50, cam.satAdj);

        shadowOf(effects()).clickOnItem(GroovySettings.GE_CUSTOM_ID);
        custom = ShadowDialog.getLatestDialog();
        // Default takes every bar back to its normal value. Saturation and contrast become 0 and
        // outline becomes 40, and Done then stores those values.
        custom.findViewById(R.id.groovy_settings_bt_default).performClick();
        custom.findViewById(R.id.groovy_settings_bt_done).performClick();
        assertEquals(0, prefs().getInt(GroovySettings.SATURATION_KEY, -1));
        assertEquals(0, prefs().getInt(GroovySettings.CONTRAST_KEY, -1));
        assertEquals(40, prefs().getInt(GroovySettings.OUTLINE_ADJ_KEY, -1));
        assertEquals("normal_frame", prefs().getString("mini_preview_display", null));
    }

    /** Custom with the normal defaults but for the values given, then the frame with an edge. */
    private int custom(int overlay, int colour, int primary, int outline, int before) throws Exception {
        shadowOf(effects()).clickOnItem(GroovySettings.GE_CUSTOM_ID);
        Dialog custom = ShadowDialog.getLatestDialog();
        // Default is pressed first so that only the values passed in differ from the normal
        // settings.
        custom.findViewById(R.id.groovy_settings_bt_default).performClick();
        ((Spinner) custom.findViewById(R.id.groovy_settings_sp_overlay_effect)).setSelection(overlay);
        ((SeekBarWithValue) custom.findViewById(R.id.groovy_settings_sb_colour_adj)).setProgress(colour);
        ((SeekBarWithValue) custom.findViewById(R.id.groovy_settings_sb_primary_adj)).setProgress(primary);
        ((SeekBarWithValue) custom.findViewById(R.id.groovy_settings_sb_outline_adj)).setProgress(outline);
        custom.findViewById(R.id.groovy_settings_bt_done).performClick();
        // The left half has brightness 140 and the right half 180, so the centre pixel samples the
        // right side of the edge.
        frame(140, 180, 100, 160);
        return awaitFrameChange(before);
    }

    @Test
    public void theNormalDefaultsLeaveTheFrameAndOverlayColourPrimaryAndOutlineEachChangeIt() throws Exception {
        start("groovycam", false);
        // the edge runs down the centre; each step changes one value of the one before
        int normal = custom(0, 0, 0, 40, 0);
        assertTrue(Integer.toHexString(normal), near(normal, 241, 175, 134));
        int colour = custom(0, 50, 0, 40, normal);
        int primary = custom(0, 50, 80, 40, colour);
        int embossed = custom(2, 50, 80, 40, primary);
        int cartoon = custom(1, 50, 80, 40, embossed);
        custom(1, 50, 80, 100, cartoon);
    }

    @Test
    public void customOnADemoOffersTheUpgrade() throws Exception {
        start("groovycam", true);
        shadowOf(effects()).clickOnItem(GroovySettings.GE_CUSTOM_ID);
        CharSequence message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        assertTrue(message.toString().startsWith(cam.getString(R.string.groovy_beta)));
        // On a demo, choosing Custom shows the upgrade message and stores no effect.
        assertFalse(prefs().contains(GroovySettings.GROOVY_EFFECT_KEY));
    }
}
