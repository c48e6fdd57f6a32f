// Stand-in push server for runs and tests: receives the frames StreamingWebServer.initpush sends.
package pushserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1 and stores each frame it gets (a 4-byte big-endian length, then the JPEG)
 * as frame-N.jpg in its folder. Run: java pushserver.PushReceiver PORT FOLDER
 */
public class PushReceiver extends Thread {

    private final ServerSocket mSocket;
    private final File mFolder;
    private int mCount;

    public PushReceiver(int port, File folder) throws IOException {
        mSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        mFolder = folder;
        mFolder.mkdirs();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public synchronized int getCount() {
        return mCount;
    }

    public void close() throws IOException {
        mSocket.close();
    }

    @Override
    public void run() {
        while (!mSocket.isClosed()) {
            try {
                final Socket s = mSocket.accept();
                new Thread() {
                    public void run() {
                        receive(s);
                    }
                }.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] jpeg = new byte[in.readInt()];
                in.readFully(jpeg);
                synchronized (this) {
                    FileOutputStream out = new FileOutputStream(new File(mFolder, "frame-" + (mCount + 1) + ".jpg"));
                    try {
                        out.write(jpeg);
                    } finally {
                        out.close();
                    }
                    mCount++;
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PushReceiver r = new PushReceiver(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("receiving frames on 127.0.0.1:" + r.getPort() + " into " + args[1]);
        r.start();
    }
}
