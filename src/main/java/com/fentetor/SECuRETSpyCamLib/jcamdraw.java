package com.fentetor.SECuRETSpyCamLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The drawn frame: btest is the frame with the effects applied, ctest the canvas over it and
 * paint the paint it is drawn with; ct is the camera screen that remote commands go to.
 */
public class jcamdraw {

    camtest01 ct;
    Bitmap btest;
    Canvas ctest;
    Paint paint = new Paint();

    jcamdraw(camtest01 ct, int width, int height) {
        this.ct = ct;
        btest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ctest = new Canvas(btest);
    }
}
