package com.fentetor.SECuRETSpyCamLib;

import android.graphics.Bitmap;

/**
 * The frame data of the camera screen: the source it comes from, the latest frame as the camera
 * gave it, and the flag that makes the engine take the effect values again.
 */
public class jcam05 {

    jcamsource jcamSource;
    Bitmap bp_timeline;
    public volatile boolean resetConfig = true;

    jcam05(jcamsource source, int width, int height) {
        jcamSource = source;
        bp_timeline = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
}
