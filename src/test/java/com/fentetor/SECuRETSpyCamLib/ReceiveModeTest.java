package com.fentetor.SECuRETSpyCamLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentetor.Fentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReceiveModeTest {

    /** A remote camera on 127.0.0.1 that answers every request with one JPEG. */
    private static ServerSocket camera(int port, final byte[] jpeg) throws Exception {
        // Binding to the loopback address with a backlog of 5 lets a few retried connections queue
        // while one is being answered.
        final ServerSocket ss = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                while (true) {
                    try (Socket s = ss.accept()) {
                        InputStream in = s.getInputStream();
                        // Only the request line, up to the first newline, is read. The rest of the
                        // request is ignored and the socket is closed after each reply, so every
                        // fetch is a new connection.
                        while (in.read() != '\n') { }
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                        out.write(jpeg);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }.start();
        return ss;
    }

    /**
     * Polls the status TextView every 20 ms, running the main looper each time so that statuses
     * posted by the app's threads appear. After 500 rounds, about ten seconds, the test fails with
     * the current text.
     */
    private static void await(camtest01 cam, String status) throws Exception {
        TextView tv = (TextView) cam.findViewById(R.id.camtest01_tv_status);
        for (int i = 0; !tv.getText().toString().startsWith(status); i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 500)
                fail("status: " + tv.getText());
        }
    }

    @Test
    public void webcamModeAndTheReceiverShowTheRemotePictureAndKeepTryingWhileUnreachable() throws Exception {
        // A 40×30 solid red picture, encoded as a JPEG at quality 90, so the colour survives
        // nearly unchanged.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        int port;
        // Opening port 0 and closing it again yields a port that was free, so nothing answers on
        // it until the fake camera starts.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        // This is the settings file and these are the keys the app reads. false selects webcam,
        // meaning receiving, rather than phonecam.
        RuntimeEnvironment.getApplication().getSharedPreferences("SECuRETCamBETASettings", 0).edit()
                .putBoolean("phonecam_or_webcam", false).putString("remote_camera_port", "" + port).commit();

        ActivityController<camtest01> c = Robolectric.buildActivity(camtest01.class).setup();
        camtest01 cam = c.get();
        // In receive mode no camera is opened.
        assertNull(cam.mCamera);
        await(cam, "Cannot reach the camera at 127.0.0.1:" + port);
        // The camera starts only after the unreachable status has been seen, so this wait proves
        // that the app retries.
        ServerSocket remote = camera(port, jpeg.toByteArray());
        await(cam, "Receiving from 127.0.0.1:" + port);
        Bitmap shown = ((BitmapDrawable) ((ImageView) cam.findViewById(R.id.camtest01_iv_picture)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        // JPEG is lossy, so the red channel of the centre pixel (20, 15) is only required to
        // exceed 0xe0 rather than equal 0xff.
        assertTrue(Integer.toHexString(shown.getPixel(20, 15)), (shown.getPixel(20, 15) & 0xff0000) > 0xe00000);
        c.pause().stop().destroy();

        // the receiver product receives whatever the phonecam choice says
        RuntimeEnvironment.getApplication().getSharedPreferences("SECuRETCamBETASettings", 0).edit()
                .putBoolean("phonecam_or_webcam", true).commit();
        // Setting the package's "product" metadata to babycam_receiver makes the next activity a
        // receiver, even though phonecam is now chosen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putString("product", "babycam_receiver");
        c = Robolectric.buildActivity(camtest01.class).setup();
        assertNull(c.get().mCamera);
        await(c.get(), "Receiving from 127.0.0.1:" + port);
        c.pause().stop().destroy();
        // Closing the socket ends the fake camera's thread.
        remote.close();
    }
}
