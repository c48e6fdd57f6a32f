package com.fentetor.SECuRETSpyCamLib;

/**
 * Where the frames come from: the camera screen (ct, which knows the frame size) and the surface
 * the frames are drawn on.
 */
public class jcamsource {

    camtest01 ct;
    jcamdraw drawot;

    jcamsource(camtest01 ct, jcamdraw drawot) {
        this.ct = ct;
        this.drawot = drawot;
    }
}
