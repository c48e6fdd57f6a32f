package com.fentetor.SECuRETSpyCamLib;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Pushes the live stream: while the server is pushing, each new frame goes to ip:port as a JPEG,
 * sent as its length (a 4-byte big-endian int) and its bytes. svrNotifyThrs wakes it when a frame
 * comes; it ends when pushing stops or the connection fails.
 */
public class pushThreadJ extends Thread {

    private static final int QUALITY = 60;

    private StreamingWebServer mServer;
    private String mIP;
    private int mPort;

    public pushThreadJ(StreamingWebServer server, String ip, int port) {
        mServer = server;
        mIP = ip;
        mPort = port;
    }

    @Override
    public void run() {
        mServer.vectThrs.add(this);
        Socket socket = null;
        try {
            socket = new Socket(mIP, mPort);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap last = null;
            while (mServer.pushing) {
                Bitmap img = mServer.svrGetData();
                if (img != null && img != last) {
                    last = img;
                    jpeg.reset();
                    img.compress(Bitmap.CompressFormat.JPEG, QUALITY, jpeg);
                    out.writeInt(jpeg.size());
                    jpeg.writeTo(out);
                    out.flush();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // a new frame
                }
            }
        } catch (IOException e) {
        } finally {
            mServer.vectThrs.remove(this);
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }
        }
    }
}
