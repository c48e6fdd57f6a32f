package com.fentetor.SECuRETSpyCamLib;

/**
 * Runs the engine on the newest preview frame, away from the camera's callback thread; a frame
 * that arrives while one is being processed replaces any frame still waiting.
 */
public class jcamthread extends Thread {

    public jcamengine ae;
    private byte[] mNext;
    private boolean mRunning = true;

    jcamthread(jcamengine ae) {
        this.ae = ae;
    }

    synchronized void post(byte[] frame) {
        mNext = frame;
        notify();
    }

    synchronized void finish() {
        mRunning = false;
        notify();
    }

    @Override
    public void run() {
        while (true) {
            byte[] frame;
            synchronized (this) {
                while (mRunning && mNext == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!mRunning)
                    return;
                frame = mNext;
                mNext = null;
            }
            ae.frame(frame);
        }
    }
}
