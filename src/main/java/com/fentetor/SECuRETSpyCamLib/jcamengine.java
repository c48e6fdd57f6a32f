package com.fentetor.SECuRETSpyCamLib;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import com.fentetor.Fentetor.R;

import java.io.IOException;

/**
 * Turns each NV21 preview frame into the frame data: bp_timeline gets the frame as it came,
 * drawot.btest the frame through the screen's effect values (taken again whenever resetConfig is
 * set): the colour matrix of saturation, contrast, brightness and Colour, the Primary pull, then
 * the overlay (mini_preview_display) with its Outline. The matrix is applied to the pixels here,
 * as a canvas without native graphics ignores a paint's colour filter. With motion detection on,
 * a frame that differs enough from the one before saves a photo; each frame goes to the server.
 */
public class jcamengine {

    private static final int MOTION_THRESHOLD = 12;
    /** The brightness step between neighbours that makes a cartoon edge. */
    private static final int EDGE_TOL = 16;

    public jcam05 jcamData;
    private float[] mMatrix;
    private int mPrimary, mOutline;
    private boolean mCartoon, mEmbossed;
    private int[] mPixels;
    private int[] mFiltered;
    private int[] mLuma;
    private boolean mHadLuma;
    private Bitmap mFrame;

    jcamengine(jcam05 jcamData) {
        this.jcamData = jcamData;
    }

    void frame(byte[] nv21) {
        camtest01 ct = jcamData.jcamSource.ct;
        jcamdraw drawot = jcamData.jcamSource.drawot;
        int w = ct.cWidth, h = ct.cHeight;
        if (nv21.length < w * h * 3 / 2)
            return;
        if (jcamData.resetConfig) {
            jcamData.resetConfig = false;
            mMatrix = colourMatrix(ct.satAdj, ct.conAdj, ct.briAdj, ct.colAdj);
            mPrimary = ct.priAdj;
            mOutline = ct.mtAdj;
            mCartoon = ct.getString(R.string._mpd_cartoon).equals(ct.mini_preview_display);
            mEmbossed = ct.getString(R.string._mpd_embossed).equals(ct.mini_preview_display);
        }
        if (mPixels == null) {
            mPixels = new int[w * h];
            mFiltered = new int[w * h];
            mFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        decodeNV21(nv21, w, h, mPixels);
        jcamData.bp_timeline.setPixels(mPixels, 0, w, 0, 0, w, h);
        filter(nv21, w, mPixels, mFiltered);
        synchronized (drawot) {
            mFrame.setPixels(mFiltered, 0, w, 0, 0, w, h);
            drawot.ctest.drawBitmap(mFrame, 0, 0, drawot.paint);
        }
        if (ct.mMotion) {
            if (moved(nv21, w, h)) {
                try {
                    ct.savePhoto();
                } catch (IOException e) {
                }
            }
        }
        else
            mHadLuma = false;
        StreamingWebServer svr = ct.mServer;
        if (svr != null) {
            svr.svrSetData(false);
            svr.svrNotifyThrs();
        }
    }

    /**
     * Values run from -100 to 100, 0 leaving the frame as it is: saturation from grey to double,
     * contrast around mid-grey from flat to double, brightness adds up to half the range. col
     * (0 to 100) turns the hue by that share of the colour wheel, about the grey axis.
     */
    static float[] colourMatrix(int sat, int con, int bri, int col) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation((sat + 100) / 100f);
        float scale = (con + 100) / 100f;
        float shift = 128 * (1 - scale) + bri * 1.28f;
        cm.postConcat(new ColorMatrix(new float[] {
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0 }));
        double turn = 2 * Math.PI * col / 100;
        float cos = (float) Math.cos(turn), k = (1 - cos) / 3, s = (float) (Math.sin(turn) / Math.sqrt(3));
        cm.postConcat(new ColorMatrix(new float[] {
                cos + k, k - s, k + s, 0, 0,
                k + s, cos + k, k - s, 0, 0,
                k - s, k + s, cos + k, 0, 0,
                0, 0, 0, 1, 0 }));
        return cm.getArray();
    }

    /**
     * One pass over the pixels: the colour matrix; Primary pulls the weaker channels that share
     * of the way to 0, toward the strongest primary; cartoon flattens each channel to four levels
     * and darkens the edges of the brightness (the Y plane) by overlayGradient's soft rule in
     * rectangle.java, the gradient's tone capped at the Outline value (0: plain black); embossed
     * halves the colour toward grey and adds the relief of the brightness against the up-left
     * neighbour.
     */
    private void filter(byte[] lum, int w, int[] in, int[] out) {
        float[] m = mMatrix;
        for (int i = 0; i < in.length; i++) {
            int c = in[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int r2 = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * 255 + m[4]);
            int g2 = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * 255 + m[9]);
            int b2 = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * 255 + m[14]);
            int top = Math.max(r2, Math.max(g2, b2));
            boolean inner = i >= w && i < in.length - w && i % w != 0 && i % w != w - 1;
            int edge = inner ? Math.max(Math.abs((lum[i + 1] & 0xff) - (lum[i - 1] & 0xff)),
                    Math.abs((lum[i + w] & 0xff) - (lum[i - w] & 0xff))) : 0;
            int relief = inner ? 2 * ((lum[i] & 0xff) - (lum[i - w - 1] & 0xff)) : 0;
            out[i] = 0xff000000 | effect(r2, top, edge, relief) << 16 | effect(g2, top, edge, relief) << 8
                    | effect(b2, top, edge, relief);
        }
    }

    /** A channel v of a pixel whose strongest channel is top, with its edge and relief. */
    private int effect(int v, int top, int edge, int relief) {
        if (v < top)
            v -= v * mPrimary / 100;
        if (mCartoon) {
            v = (v & 0xc0) + 0x20;
            if (edge > EDGE_TOL)
                v = (255 - (mOutline == 0 ? 255 : Math.min(edge, mOutline) * 255 / mOutline)) * v / 255;
        }
        else if (mEmbossed)
            v = clamp((v + 128) / 2 + relief);
        return v;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    private static void decodeNV21(byte[] nv21, int w, int h, int[] argb) {
        int frameSize = w * h;
        for (int j = 0, yp = 0; j < h; j++) {
            int uvp = frameSize + (j >> 1) * w, u = 0, v = 0;
            for (int i = 0; i < w; i++, yp++) {
                int y = Math.max(0, (0xff & nv21[yp]) - 16);
                if ((i & 1) == 0) {
                    v = (0xff & nv21[uvp++]) - 128;
                    u = (0xff & nv21[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = Math.min(262143, Math.max(0, y1192 + 1634 * v));
                int g = Math.min(262143, Math.max(0, y1192 - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, y1192 + 2066 * u));
                argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /**
     * Compares every eighth pixel's brightness, in both directions, with the frame before.
     */
    private boolean moved(byte[] nv21, int w, int h) {
        int n = ((h + 7) / 8) * ((w + 7) / 8);
        if (mLuma == null || mLuma.length != n) {
            mLuma = new int[n];
            mHadLuma = false;
        }
        long diff = 0;
        int k = 0;
        for (int y = 0; y < h; y += 8) {
            for (int x = 0; x < w; x += 8) {
                int v = nv21[y * w + x] & 0xff;
                diff += Math.abs(v - mLuma[k]);
                mLuma[k++] = v;
            }
        }
        boolean had = mHadLuma;
        mHadLuma = true;
        return had && diff / k > MOTION_THRESHOLD;
    }
}
