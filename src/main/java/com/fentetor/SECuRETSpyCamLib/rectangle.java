/*
 * Analyses one rectangular region of each camera frame for motion and paints diagnostics into
 * frame-sized overlays. master_all_data runs first for a frame. It decides from shared jcam05
 * flags which computations are needed, allocates or releases buffers, and copies the region out of
 * the newest frame. It then computes luma gradients (plain or smoothed), optional edge thinning
 * and frame differences, rotates three gradient buffers, gathers change counts and a centre of
 * gravity, and draws pixel overlays. master_all_pr then passes those buffers and statistics to
 * whichever activity, mover-count, linger and background processors exist and are enabled, and
 * draws their images onto the shared canvas. Region bounds are inclusive frame coordinates, and
 * region buffers are row-major with stride W.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.graphics.Color;
import android.graphics.Rect;

/**
 * One instance per region, identified by rect. Its gradient, edge and difference buffers persist
 * between calls, so frame-to-frame comparisons rely on master_all_data being called once per new
 * frame.
 */
public class rectangle {

    /**
     * pending and set form a one-shot switch: the first master_all_data call turns set on and
     * pending off, and nothing in this class turns them back.
     */
    boolean pending = true;
    boolean set = false;
    /**
     * Shared settings and frame data, read on each call, so a change to its flags takes effect at
     * the next frame.
     */
    jcam05 jcamData;
    /**
     * Region number. In the constructor it picks the outline colour; 9 gives a transparent
     * outline, which drawRectangle skips.
     */
    int rect;
    /**
     * Inclusive bounds in frame pixels. The constructor derives W and H from them, so rx0 10 and
     * rx1 19 give W = 10.
     */
    int rx0,ry0,rx1,ry1;
    /**
     * Selects gaussianDoubleGradients instead of the unsmoothed doubleGradients for each gradient
     * pass of this instance.
     */
    boolean gaussian;
    /**
     * WxH is the length of the full-region arrays; fidgetx_grad and fidgety_grad use W and H.
     */
    int W,H,WxH;
    /**
     * Optional processors. Each is created only when jcam05 reports it available and otherwise
     * stays null, which master_all_data checks before enabling it.
     */
    activity proc_activity;
    movercounter proc_movercounter;
    lingers proc_linger;
    background proc_background;

    /**
     * Per-column and per-row counts of changed pixels, of lengths W and H, filled by
     * gaussianGradientsData.
     */
    int[] fidgetx_grad;
    int[] fidgety_grad;
    /**
     * Total changed pixels in the region for the latest frame. It is reset to 0 at the start of
     * each processing master_all_data call.
     */
    int fids_grad;
    /**
     * Centre of gravity of the changed pixels, in frame coordinates rather than region
     * coordinates.
     */
    int cogx_grad;
    int cogy_grad;

    int fidsmax;
    long fidsmaxtime;

    /**
     * Three rotating gradient buffers: after holds the newest frame, timeline the one before it,
     * and before the oldest. Values are luma gradients times 20.
     */
    short[] gradients_after;
    short[] gradients_timeline;
    short[] gradients_before;
    /**
     * Edge masks that rotate in step with the gradient buffers. They exist only while set_edges is
     * on.
     */
    boolean[] edges_after;
    boolean[] edges_timeline;
    boolean[] edges_before;
    /**
     * Signed derivatives and their larger magnitude from the latest gradient pass, kept for
     * gaussianEdges.
     */
    private int[] derivative_x;
    private int[] derivative_y;
    private int[] hypotenuse;
    /**
     * Kept all false and copied over an edge mask to clear it in a single arraycopy.
     */
    public boolean[] falseArray;
    /**
     * Change masks for the previous frame (0) and the current frame (1). gaussianDifferences swaps
     * them before each gradient pass writes mask 1.
     */
    public boolean[] gaussiandifferences0;
    public boolean[] gaussiandifferences1;
    /**
     * Current (Gr1) and previous (Gr0) luma per pixel, or with smoothing the luma scaled by 1024.
     * Gr1 is written by each gradient pass; Gr0 exists only while differences are on.
     */
    int[] gaussianpixelsGr1;
    int[] gaussianpixelsGr0;
    /**
     * Vertical smoothing results, which are the input to the horizontal pass in
     * gaussianDoubleGradients.
     */
    int[] gsmoothGr_x;

    /**
     * Region copy of the newest frame with stride W. For a full-frame region it is a reference to
     * the frame array itself.
     */
    int[] pixelsRect_after;

    /**
     * Builds the available processors with the region origin and size. They are not rebuilt later
     * in this class, so availability is fixed at construction.
     */
    rectangle(jcam05 jcd,int rect,int rx0,int ry0,int rx1,int ry1,boolean gaussian) {
        this.jcamData = jcd;
        this.rect = rect;
        this.rx0 = rx0;
        this.ry0 = ry0;
        this.rx1 = rx1;
        this.ry1 = ry1;
        this.gaussian = gaussian;

        W = rx1-rx0+1;
        H = ry1-ry0+1;
        WxH = W * H;

        if (jcamData.availableActivity) {
            proc_activity = new activity(jcd,rect,rx0,ry0,W,H);
        }
        if (jcamData.availableCount) {
            proc_movercounter = new movercounter(jcd,rect,rx0,ry0,W,H);
        }
        if (jcamData.availableLinger) {
            proc_linger = new lingers(jcd,rect,rx0,ry0,W,H);
        }
        if (jcamData.availableBackground) {
            proc_background = new background(jcd,rect,rx0,ry0,W,H);
        }
        // Outline colour per region number. Numbers outside 1 to 9 fall through to cyan.
        switch (rect) {
            case 1: Lcol = Color.BLUE; break;
            case 2: Lcol = Color.GREEN; break;
            case 3: Lcol = Color.MAGENTA; break;
            case 4: Lcol = Color.DKGRAY; break;
            case 5: Lcol = Color.LTGRAY; break;
            case 6: Lcol = Color.RED; break;
            case 7: Lcol = Color.WHITE; break;
            case 8: Lcol = Color.YELLOW; break;
            case 9: Lcol = Color.TRANSPARENT; break;
            default: Lcol = Color.CYAN; break;
        }
    }

    /**
     * Recomputed on each processing master_all_data call. master_all_pr reads them without
     * recomputing.
     */
    boolean set_doActivity, set_doMovercounter, set_doLingers, set_doBackground;
    /**
     * The shared computations this region needs for the frame, derived by set_dataFunctionCalls.
     */
    boolean set_gaussianDifferences, set_gaussianGradients, set_edges;

    /**
     * Prepares one frame, and the steps must run in this order. Array sizing reads the flags, the
     * region copy depends on both, the gradient passes need the arrays and the copy, and the
     * overlays read the gradients.
     */
    public void master_all_data() {

        // Only the first call changes the switch. From then on set stays true and each call
        // processes.
        if (pending && !set) {
            set = true;
            pending = false;
        }
        if (pending) {
        }
        if (set) {
            int where = -1;
            // Cleared before any pass, so a frame without gradient work reports no changed pixels.
            fids_grad = 0;
            set_doActivity = false;
            set_doMovercounter = false;
            set_doLingers = false;
            set_doBackground = false;
            // A processor is enabled only if it exists and its do-flag is on. A processor dropped
            // by remove_All is therefore disabled at the next call.
            if (proc_activity != null) {
                if (jcamData.doActivity) {
                    set_doActivity = true;
                }
            }
            if (proc_movercounter != null) {
                if (jcamData.doMovercounter) {
                    set_doMovercounter = true;
                }
            }
            if (proc_linger != null) {
                if (jcamData.doLingers) {
                    set_doLingers = true;
                }
            }
            if (proc_background != null) {
                if (jcamData.doBackground) {
                    set_doBackground = true;
                }
            }
            try {
                int tD = jcamData.edgetol;
                // Converts the percentage tolerance to the gradient scale. For example, edgetol 10
                // gives 10*20*255/100 = 510. Gradients step by 20, so a luma step must be at least
                // 26 to exceed it.
                int tDtol = tD * 20 * 255 / 100;
                where = 0;
                set_dataFunctionCalls();
                where = 2;
                set_dataArrayInstances();
                where = 3;
                set_dataPixelRects();
                where = 4;
                call_dataFunctions(tDtol);
                where = 5;
                call_dataApplications_overlay(tDtol);
            } catch (Exception e) {
                System.out.println("master_all_data " + where + " " + e);
            }
        } //end if set
    }

    /**
     * Must follow master_all_data for the same frame, because it uses the buffers, counts and
     * set_do flags that call leaves behind.
     */
    public void master_all_pr() {
        int where = -1;
        try {
            int tD = jcamData.edgetol;
            // Same formula as master_all_data, so processors and overlays share one threshold.
            int tDtol = tD * 20 * 255 / 100;
            where = 6;
            // Activity receives all three gradient frames, so it can compare the newest, middle
            // and oldest.
            if (set_doActivity)
                proc_activity.do_activity(gradients_after, gradients_timeline, gradients_before);
            where = 7;
            if (set_doMovercounter)
                proc_movercounter.do_movercounter(fidgetx_grad, fidgety_grad);
            where = 8;
            // Lingers receive only summary values: the change count, the centre of gravity and the
            // threshold.
            if (set_doLingers)
                proc_linger.do_lingers(fids_grad, cogx_grad, cogy_grad, tDtol);
            where = 9;
            // Background also reads edges_timeline, which is why set_dataFunctionCalls turns edges
            // on whenever background is enabled.
            if (set_doBackground)
                proc_background.do_background(fids_grad, tDtol, gradients_timeline, edges_timeline);
            where = 10;
            // Drawn after the processors run, so the canvas shows their latest images.
            processImageOverlay();
        } catch (Exception e) {
            System.out.println("master_all_pr " + where + " " + e);
        }
    }

    /**
     * Layers processor images onto the shared canvas in a fixed order, so later draws cover
     * earlier ones. Full-frame images use the colour-array drawBitmap with stride jcamData.width
     * and alpha enabled.
     */
    public void processImageOverlay() {
        if (set_doMovercounter) {
            if (jcamData.img_movers && proc_movercounter.pixelsMovers != null) {
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_movercounter.pixelsMovers, 0, jcamData.width, 0f, 0f, jcamData.width, jcamData.height, true, jcamData.jcamSource.drawot.paint);
            }
        }
        if (set_doActivity) {
            if (jcamData.img_heatmap && proc_activity.pixelsHeatmap != null) {
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_activity.pixelsHeatmap, 0, jcamData.width, 0f, 0f, jcamData.width, jcamData.height, true, jcamData.jcamSource.drawot.paint);
            }
            // Scales the part of the timeline bitmap chosen by the activity processor into a box
            // at the region's top-left corner, sized by that processor's W and H.
            if (jcamData.img_magnify) {
                Rect magSrc = new Rect(proc_activity.leftx, proc_activity.topy, proc_activity.leftx + proc_activity.totalw, proc_activity.topy + proc_activity.totalh);
                Rect magDst = new Rect(rx0, ry0, rx0 + proc_activity.W, ry0 + proc_activity.H);
                jcamData.jcamSource.drawot.ctest.drawBitmap(jcamData.bp_pr_timeline, magSrc, magDst, jcamData.jcamSource.drawot.paint);
            }
            if (jcamData.img_chart && proc_activity.pixelsChart != null) {
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_activity.pixelsChart, 0, jcamData.width, 0f, 0f, jcamData.width, jcamData.height, true, jcamData.jcamSource.drawot.paint);
            }
        }
        // Linger images sit along the top at x = 0, a quarter and a half of the frame width.
        // Background images use the same columns at half the frame height. For example, width 640
        // gives x = 0, 160 and 320.
        if (set_doLingers) {
            if (proc_linger.imageStart != null) {
                int wp = 0; int hp = 0;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_linger.imageStart,wp,hp,jcamData.jcamSource.drawot.paint);
            }
            if (proc_linger.imageActive != null) {
                int wp = jcamData.width/4; int hp = 0;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_linger.imageActive,wp,hp,jcamData.jcamSource.drawot.paint);
            }
            if (proc_linger.imageFired != null) {
                int wp = jcamData.width*2/4; int hp = 0;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_linger.imageFired, wp, hp, jcamData.jcamSource.drawot.paint);
            }
        }
        if (set_doBackground) {
            if (proc_background.imageStart != null) {
                int wp = 0; int hp = jcamData.height/2;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_background.imageStart,wp,hp,jcamData.jcamSource.drawot.paint);
            }
            if (proc_background.imageActive != null) {
                int wp = jcamData.width/4; int hp = jcamData.height/2;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_background.imageActive,wp,hp,jcamData.jcamSource.drawot.paint);
            }
            if (proc_background.imageEnd != null) {
                int wp = jcamData.width*2/4; int hp = jcamData.height/2;
                jcamData.jcamSource.drawot.ctest.drawBitmap(proc_background.imageEnd, wp, hp, jcamData.jcamSource.drawot.paint);
            }
        }
    }


    /**
     * After the initial reset this only ever turns flags on, so the final flags are the union of
     * every requirement. Any enabled processor needs gradients, and background also needs edges.
     */
    public void set_dataFunctionCalls() {
        try {
            set_gaussianDifferences = false;
            set_gaussianGradients = false;
            set_edges = false;
            if (set_doActivity) {
                set_gaussianGradients = true;
            }
            if (set_doMovercounter) {
                set_gaussianGradients = true;
            }
            if (set_doLingers) {
                set_gaussianGradients = true;
            }
            if (set_doBackground) {
                set_gaussianGradients = true;
                set_edges = true;
            }
            if (jcamData.filt_grad ||
                    jcamData.mov_data ||
                    jcamData.mov_feat ||
                    jcamData.br_grads ||
                    jcamData.cog_cr ||
                    jcamData.cog_wire) {
                set_gaussianGradients = true;
            }
            if (jcamData.filt_edge ||
                    jcamData.filt_gred) {
                set_gaussianGradients = true;
                set_edges = true;
            }
            if (jcamData.filt_diff) {
                // the differences are computed inside the gradient pass
                set_gaussianDifferences = true;
                set_gaussianGradients = true;
            }
        } catch (Exception e) {
            System.out.println("set_dataFunctionCalls " + e);
        }
    }

    /**
     * Allocates each buffer the first time its computation is needed and drops it when not, so a
     * later need gets a fresh zeroed array. While needed, arrays keep their contents between
     * frames.
     */
    public void set_dataArrayInstances() {
        try {
            // gaussianpixelsGr1 is needed on both paths: differences read it, and the smoothed
            // gradient pass writes its result there.
            if (set_gaussianDifferences || set_gaussianGradients) {
                if (gaussianpixelsGr1 == null) {
                    gaussianpixelsGr1 = new int[WxH];
                }
            } else {
                gaussianpixelsGr1 = null;
            }

            if (set_gaussianDifferences) {
                if (gaussiandifferences0 == null)
                    gaussiandifferences0 = new boolean[WxH];
                if (gaussiandifferences1 == null)
                    gaussiandifferences1 = new boolean[WxH];
                if (gaussianpixelsGr0 == null)
                    gaussianpixelsGr0 = new int[WxH];
            } else {
                gaussiandifferences0 = null;
                gaussiandifferences1 = null;
                gaussianpixelsGr0 = null;
            }

            if (set_gaussianGradients) {
                if (fidgetx_grad == null)
                    fidgetx_grad = new int[W];
                if (fidgety_grad == null)
                    fidgety_grad = new int[H];
            } else {
                // The gradient buffers are created in doubleGradientsCircular, not here. Nulling
                // them makes that method start over when gradients are needed again.
                gradients_after = null;
                gradients_timeline = null;
                gradients_before = null;
                fidgetx_grad = null;
                fidgety_grad = null;
            }

            if (set_edges) {
                if (derivative_x == null)
                    derivative_x = new int[WxH];
                if (derivative_y == null)
                    derivative_y = new int[WxH];
                if (hypotenuse == null)
                    hypotenuse = new int[WxH];
                if (falseArray == null)
                    falseArray = new boolean[WxH];
            } else {
                derivative_x = null;
                derivative_y = null;
                hypotenuse = null;
                falseArray = null;
                // Nulling edges_before also makes doubleGradientsCircular rebuild all three
                // gradient buffers once edges turn back on.
                edges_after = null;
                edges_timeline = null;
                edges_before = null;
            }
        } catch (Exception e) {
            System.out.println("set_dataArrayInstances " + e);
        }
    }

    /**
     * A region the size of the frame takes the reference to pixels_next while its field is null,
     * without copying. Any other region is copied row by row on each call.
     */
    public void set_dataPixelRects() {
        try {
            if (set_gaussianDifferences || set_gaussianGradients) {
                if (W == jcamData.width && H == jcamData.height) {
                    if (pixelsRect_after == null)
                        pixelsRect_after = jcamData.pixels_next;
                } else {
                    if (pixelsRect_after == null)
                        pixelsRect_after = new int[WxH];
                    buildarray(pixelsRect_after, jcamData.pixels_next);
                }
            } else {
                pixelsRect_after = null;
            }
        } catch (Exception e) {
            System.out.println("set_dataPixelRects " + e);
        }
    }

    /**
     * Copies rows ry0 to ry0+H-1, each W pixels long starting at column rx0. For example, with
     * frame width 640, rx0 10 and ry0 20, the first row starts at 640*20+10 = 12810 and lands at
     * index 0; the next row lands at W.
     */
    void buildarray(int pixelsRect[],int pixels[]) {
        try {
            for (int y=ry0; y<ry0+H; y++) {
                int cindex = jcamData.width * y + rx0;
                System.arraycopy(pixels, cindex, pixelsRect, (y - ry0) * W, W);
            }
            // Yields after the copy so other threads can run. The later passes do the same between
            // stages.
            Thread.yield();
        } catch (Exception e) {
            System.out.println("buildarray " + e);
        }
    }

    /**
     * The difference buffers must be swapped before the gradient pass writes the current frame
     * into gaussiandifferences1 and gaussianpixelsGr1.
     */
    public void call_dataFunctions(int tDtol) {
        if (set_gaussianDifferences)
            gaussianDifferences(tDtol);
        if (set_gaussianGradients)
            doubleGradients(tDtol);
    }

    public void call_dataApplications_overlay(int tDtol) {
        overlayDrawing(jcamData.pixelsOverlayS,tDtol);
    }
    public void call_dataApplications_display() {
        // Gated by ynDisplayInfo, and passes the region's change count and fidspan.
        if (jcamData.ynDisplayInfo) drawsliders(fids_grad,jcamData.fidspan);
    }

    /**
     * Overlays are written in this order, so a later one overwrites pixels of an earlier one, and
     * the outline is drawn last, on top. Each overlay runs only if its buffers were computed this
     * frame.
     */
    public void overlayDrawing(int pixelsOverlay[],int tDtol) {
        if (jcamData.filt_grad && set_gaussianGradients) overlayGradient(pixelsOverlay,tDtol,true,false,jcamData.mtAdj);
        if (jcamData.filt_edge && set_edges) overlayGradient(pixelsOverlay,tDtol,false,true,jcamData.mtAdj);
        if (jcamData.filt_gred && set_gaussianGradients) overlayGradient(pixelsOverlay,tDtol,true,set_edges,jcamData.mtAdj);
        if (jcamData.mov_data && set_gaussianGradients) overlayMovingEdges(pixelsOverlay,tDtol,false);
        if (jcamData.mov_feat && set_gaussianGradients && set_edges) overlayMovingEdges(pixelsOverlay,tDtol,true);
        if (jcamData.br_grads && set_gaussianGradients) overlayBluesReds_fids(pixelsOverlay,fidgetx_grad,fidgety_grad,true,true);
        if (set_gaussianGradients) {
            if (jcamData.cog_cr) overlayCross_fids(pixelsOverlay,fids_grad,jcamData.fidspan,cogx_grad,cogy_grad);
            if (jcamData.cog_wire) overlayCrosswire_fids(pixelsOverlay, fids_grad, jcamData.fidspan, cogx_grad, cogy_grad);
        }
        if (jcamData.filt_diff && set_gaussianDifferences) overlayGaussianDifferences(pixelsOverlay);
        if (jcamData.show_rect) drawRectangle(pixelsOverlay);
    }

//  * Draw the rectangle as an overlay
    	int Lcol;
    /**
     * Paints the four sides of the inclusive rectangle into the frame array with Lcol, writing the
     * corners twice. A transparent colour (region 9) draws nothing.
     */
    public void drawRectangle(int pixelsFrame[]) {
        if (Lcol != Color.TRANSPARENT) {
            int colrgb = Lcol;

            for (int c = rx0; c <= rx1; c++) {
                pixelsFrame[ry0 * jcamData.width + c] = colrgb;
            }
            for (int c = rx0; c <= rx1; c++) {
                pixelsFrame[ry1 * jcamData.width + c] = colrgb;
            }
            for (int c = ry0; c <= ry1; c++) {
                pixelsFrame[c * jcamData.width + rx0] = colrgb;
            }
            for (int c = ry0; c <= ry1; c++) {
                pixelsFrame[c * jcamData.width + rx1] = colrgb;
            }
        }
    }

	void processExit() {
	}

	/**
	 * Drops the processor references. The next master_all_data call sees them as null and disables
	 * them.
	 */
	public void remove_All() {
        proc_activity = null;
        proc_movercounter = null;
        proc_linger = null;
        proc_background = null;
	}

	/**
	 * Walks the region row-major: rindex indexes the region buffers and cindex the frame.
	 */
	public void overlayGradient(int pixelsFrame[], int tDtol, boolean doGrads, boolean doEdges, int slider_mt) {
        int rindex = -1;
        int cGray = Color.LTGRAY;
        int cBlack = Color.BLACK;
        for (int j = 0; j < H; j++) {
            for (int i = 0; i < W; i++) {
                int cindex = (ry0+j) * jcamData.width + (rx0+i);
                rindex++;
                // Light grey marks each pixel whose middle-frame gradient exceeds the threshold.
                if (doGrads) {
                    if (gradients_timeline[rindex] > tDtol) {
                        pixelsFrame[cindex] = cGray;
                    }
                }
                if (doEdges && set_edges)
                    if (edges_timeline[rindex]) {
                        // Edge pixels are darkened in proportion to gradient strength, with
                        // slider_mt as the percentage of tDtol at which they turn fully black. A
                        // zero tDtol or slider gives plain black instead.
                        boolean soft = true;
                        if (soft && tDtol != 0 && slider_mt != 0) {
                            int tone = gradients_timeline[rindex]*100/tDtol;
                            int perc_mt = slider_mt;
                            if (tone > perc_mt)
                                tone = perc_mt;
                            // For example, tDtol 510, gradient 255 and slider_mt 80 give tone =
                            // 25500/510 = 50 and alpha = 50*255/80 = 159, so a red value of 200
                            // becomes 96*200/255 = 75.
                            int alpha = tone*255/perc_mt;
                            int pix = pixelsFrame[cindex];
                            int red = (pix >> 16) & 0xff;
                            int green = (pix >> 8) & 0xff;
                            int blue = (pix >> 0) & 0xff;
                            red = (255-alpha)*red/255;
                            green = (255-alpha)*green/255;
                            blue = (255-alpha)*blue/255;
                            // The result is forced to be opaque, whatever alpha the input pixel
                            // held.
                            int rgb = ((0xff<<24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | ((blue & 0xff) << 0));
                            pixelsFrame[cindex] = rgb;
                        } else {
                            pixelsFrame[cindex] = cBlack;
                        }
                    }
            }
        }
        Thread.yield();
	}

	/**
	 * Compares the three gradient frames per pixel: a change of more than tDtol from before to
	 * timeline, or from timeline to after. With frames false, each single change is painted (cyan
	 * or blue, dark grey or red). The double-change case is painted last, in green or yellow on
	 * edges, so it wins.
	 */
	public void overlayMovingEdges(int pixelsFrame[], int tDtol, boolean frames) {
        int rindex = 0;
        int cindex = ry0*jcamData.width+rx0;
        int cYellow = Color.YELLOW;
        int cRed = Color.RED;
        int cBlue = Color.BLUE;
        int cPink = Color.DKGRAY;
        int cCyan = Color.CYAN;
        int cGreen = Color.GREEN;
        for (int j=0; j<H; j++) {
            for (int i=0; i<W; i++) {
                if (!frames) {
                    if (Math.abs(gradients_timeline[rindex]-gradients_before[rindex]) > tDtol) {
                        if (gradients_timeline[rindex] > tDtol) pixelsFrame[cindex] = cCyan;
                        if (set_edges)
                            if (edges_timeline[rindex])
                                pixelsFrame[cindex] = cBlue;
                    }
                    if (Math.abs(gradients_after[rindex]-gradients_timeline[rindex]) > tDtol) {
                        if (gradients_timeline[rindex] > tDtol) pixelsFrame[cindex] = cPink;
                        if (set_edges)
                            if (edges_timeline[rindex])
                                pixelsFrame[cindex] = cRed;
                    }
                }
                if (Math.abs(gradients_after[rindex]-gradients_timeline[rindex]) > tDtol
                        && Math.abs(gradients_timeline[rindex]-gradients_before[rindex]) > tDtol) {
                    if (gradients_timeline[rindex] > tDtol) pixelsFrame[cindex] = cGreen;
                    if (set_edges)
                        if (edges_timeline[rindex])
                            pixelsFrame[cindex] = cYellow;
                }
                // cindex follows the frame; after each row it skips the width-W pixels that lie
                // outside the region.
                cindex++;
                rindex++;
            }
            cindex+=jcamData.width-W;
        }
        Thread.yield();
	}

/**
 * Draws the change histograms. Each column count is a blue bar rising from the region's bottom
 * edge, and each row count is a red bar running left from the right edge. For example, H 100 and
 * fidgetx[3] 30 fill rows 99 down to 70 of column 3.
 */
public void overlayBluesReds_fids(int pixelsFrame[],int[]fidgetx,int[]fidgety,boolean B,boolean R) {
    try {
        int i, j;
        int maxh, maxi, maxj, maxw;
        int cBlue = Color.BLUE;
        int cRed = Color.RED;
        int cYellow = Color.YELLOW;
        maxh = -1;
        maxi = 0;
        if (B) {
            for (i = 0; i < W; i++) {
                if (fidgetx[i] > maxh) {
                    maxh = fidgetx[i];
                    maxi = i;
                }
                for (j = H - 1; j >= H - fidgetx[i]; j--) {
                    pixelsFrame[(ry0 + j) * jcamData.width + (rx0 + i)] = cBlue;
                }
            }
            // The first column with the largest count is redrawn in yellow, one pixel shorter than
            // its bar. Ties keep the earliest column because the test is strict. maxh starts at
            // -1, so any count, even 0, replaces it.
            if (maxh != -1) {
                for (j = H - 1; j >= H - fidgetx[maxi] + 1; j--) {
                    pixelsFrame[(ry0 + j) * jcamData.width + (rx0 + maxi)] = cYellow;
                }
            }
            Thread.yield();
        }
        if (R) {
            maxw = -1;
            maxj = 0;
            for (j = 0; j < H; j++) {
                if (fidgety[j] > maxw) {
                    maxw = fidgety[j];
                    maxj = j;
                }
                for (i = W - 1; i >= W - fidgety[j]; i--) {
                    pixelsFrame[(ry0 + j) * jcamData.width + (rx0 + i)] = cRed;
                }
            }
            if (maxw != -1) {
                for (i = W - 1; i >= W - fidgety[maxj] + 1; i--) {
                    pixelsFrame[(ry0 + maxj) * jcamData.width + (rx0 + i)] = cYellow;
                }
            }
            Thread.yield();
        }
    } catch (Exception e) {
        System.out.println("overlayBluesReds_fids " + e);
    }
}

	/**
	 * Draws a plus of radius 2 at the centre of gravity, but only when changed pixels exceed
	 * fidtest hundredths of a percent of the region. For example, a 100x50 region with fidtest 50
	 * needs fids*10000 > 250000, so more than 25 pixels.
	 */
	public void overlayCross_fids(int pixelsFrame[], int fids, int fidtest, int cogx, int cogy) {
        int cindex = cogy*jcamData.width+cogx;
        int cGreen = Color.GREEN;
        int rad = 2;
        if (fids*10000 > WxH*fidtest) {
            for (int c=-rad; c<=rad; c++) {
                int hindex = cindex+c;
                int vindex = cindex+c*jcamData.width;
                if (hindex >= 0 && hindex < jcamData.wxh) {
                    pixelsFrame[hindex] = cGreen;
                }
                if (vindex >= 0 && vindex < jcamData.wxh) {
                    pixelsFrame[vindex] = cGreen;
                }
            }
        }
	}

	/**
	 * Uses the same threshold as overlayCross_fids, and draws horizontal and vertical lines
	 * through the centre of gravity across the full region.
	 */
	public void overlayCrosswire_fids(int pixelsFrame[], int fids, int fidtest, int cogx, int cogy) {
        int cGreen = Color.GREEN;
        if (fids*10000 > WxH*fidtest) {
            for (int c=rx0; c<=rx1; c++) {
                pixelsFrame[cogy*jcamData.width+c] = cGreen;
            }
        }
        if (fids*10000 > WxH*fidtest) {
            for (int c=ry0; c<=ry1; c++) {
                pixelsFrame[c*jcamData.width+cogx] = cGreen;
            }
        }
	}

	/**
	 * Where both of the last two masks flag a change, a pixel already white is restored from
	 * pixels_timeline, and any other value is left as earlier overlays set it. Everywhere else the
	 * pixel turns white.
	 */
	public void overlayGaussianDifferences(int pixelsFrame[]) {
	try {
        int i, j, rindex, cindex;
        rindex = 0;
        cindex = ry0 * jcamData.width + rx0;
        for (j = 0; j < H; j++) {
            for (i = 0; i < W; i++) {
                if (gaussiandifferences1[rindex] && gaussiandifferences0[rindex]) {
                    if (pixelsFrame[cindex] == Color.WHITE) {
                        pixelsFrame[cindex] = jcamData.pixels_timeline[cindex];
                    }
                } else {
                    pixelsFrame[cindex] = Color.WHITE;
                }
                cindex++;
                rindex++;
            }
            cindex += jcamData.width - W;
        }
        Thread.yield();
    } catch (Exception e) {
        System.out.println("overlayGaussianDifferences " + e);
    }
    }

	public void drawsliders(int fids, int fidtest) {
	}

	/**
	 * Swaps references instead of copying. Last frame's mask and luma become the 0 buffers, and
	 * the old 0 buffers become the 1 buffers, which the next gradient pass overwrites.
	 */
	public void gaussianDifferences(int tDtol) {
        boolean[] temp;
        temp = gaussiandifferences0;
        gaussiandifferences0 = gaussiandifferences1;
        gaussiandifferences1 = temp;
        int[] temp2;
        temp2 = gaussianpixelsGr0;
        gaussianpixelsGr0 = gaussianpixelsGr1;
        gaussianpixelsGr1 = temp2;
	}

	/**
	 * Prepares or rotates the three buffers, computes the newest gradients into gradients_after,
	 * then measures change between timeline and before. On the first call all three hold the same
	 * frame, so no change is reported.
	 */
	private void doubleGradients(int tDtol) {
        doubleGradientsCircular(tDtol);
        if (set_gaussianGradients) {
            if (gaussian) {
                gaussianDoubleGradients(tDtol, pixelsRect_after, gradients_after, set_edges,edges_after);
            } else {
                doubleGradients(tDtol, pixelsRect_after, gradients_after, set_edges,edges_after);
            }
            gaussianGradientsData(tDtol, gradients_timeline, gradients_before);
        }
	}

	/**
	 * Allocates when gradients were never built or edges were just enabled. It then fills timeline
	 * from the current region and copies it to before, so comparisons start from equal frames.
	 */
	public void doubleGradientsCircular(int tDtol) {
        if (gradients_before == null || (set_edges && edges_before == null)) {
            gradients_before = new short[WxH];
            gradients_timeline = new short[WxH];
            gradients_after = new short[WxH];
            if (set_edges) {
                edges_before = new boolean[WxH];
                edges_timeline = new boolean[WxH];
                edges_after = new boolean[WxH];
            }
            if (set_gaussianGradients) {
                if (gaussian) {
                    gaussianDoubleGradients(tDtol, pixelsRect_after, gradients_timeline, set_edges, edges_timeline);
                } else {
                    doubleGradients(tDtol, pixelsRect_after, gradients_timeline, set_edges, edges_timeline);
                }
            }
            System.arraycopy(gradients_timeline, 0, gradients_before, 0, WxH);
            if (set_edges) {
                System.arraycopy(edges_timeline, 0, edges_before, 0, WxH);
            }
        } else {
            // rotate the buffers: before <- timeline <- after <- (old before, reused)
            short[] temp = gradients_before;
            gradients_before = gradients_timeline;
            gradients_timeline = gradients_after;
            gradients_after = temp;
            if (set_edges) {
                boolean[] temp2 = edges_before;
                edges_before = edges_timeline;
                edges_timeline = edges_after;
                edges_after = temp2;
            }
        }
	}

/**
 * Unsmoothed pass. Luma is the mean of R, G and B, derivatives are central differences over the
 * four neighbours, and the gradient is the larger absolute derivative times 20 (at most 5100,
 * which fits a short). The one-pixel border is never written and stays zero. The set_edges
 * parameter shadows the field.
 */
public void doubleGradients(int tDtol,int[] yuvData,short[] gradients,boolean set_edges,boolean[]edges) {
        int i,j;
        int height = H;
        int width = W;
        int deriv_x,deriv_y,hypot;
        int pix,pixH,pixL;
        int gaussdiff;

        int Rindex = -1;
        for (j=0; j<height; j++) {
            for (i=0; i<width; i++) {
                Rindex++;
                if (j>=1 && j<height-1 && i>=1 && i<width-1) {

                    if (set_gaussianDifferences) {
                        pix = yuvData[Rindex];
                        gaussianpixelsGr1[Rindex] = (((pix>>16)&255) + ((pix>>8)&255) + (pix&255))/3;
                        gaussdiff = Math.abs(gaussianpixelsGr1[Rindex] - gaussianpixelsGr0[Rindex]);
                        // A pixel counts as changed when its luma moved by more than tDtol/20; at
                        // tDtol 510 that means by 26 or more.
                        if (gaussdiff*20 > tDtol) { gaussiandifferences1[Rindex] = true; } else { gaussiandifferences1[Rindex] = false; }
                    }

                    pixH = yuvData[Rindex+1];
                    pixL = yuvData[Rindex-1];
                    deriv_x = (((pixH>>16)&255) + ((pixH>>8)&255) + (pixH&255))/3 - (((pixL>>16)&255) + ((pixL>>8)&255) + (pixL&255))/3;
                    pixH = yuvData[Rindex+width];
                    pixL = yuvData[Rindex-width];
                    deriv_y = (((pixH>>16)&255) + ((pixH>>8)&255) + (pixH&255))/3 - (((pixL>>16)&255) + ((pixL>>8)&255) + (pixL&255))/3;
                    hypot = Math.abs(deriv_y);
                    if (Math.abs(deriv_x) > hypot) {
                        hypot = Math.abs(deriv_x);
                    }
                    // For example, horizontal neighbour lumas of 100 and 140 with equal vertical
                    // neighbours give deriv_x 40 and a gradient of 800, which is above a tDtol of
                    // 510.
                    gradients[Rindex] = (short)(hypot*20);
                    if (set_edges) {
                        derivative_x[Rindex] = deriv_x;
                        derivative_y[Rindex] = deriv_y;
                        hypotenuse[Rindex] = hypot;
                    }

                }
            }
        }
        Thread.yield();
        if (set_edges)
            gaussianEdges(tDtol, gradients, edges);
    }

/**
 * Smoothed pass. A flat luma of 100 becomes 100*32*32 = 102400 after both passes, and differences
 * and gradients divide by 32*32 to return to luma units. Gradients are written only for rows 2 to
 * H-3 and columns 2 to W-3.
 */
public void gaussianDoubleGradients(int tDtol,int[] yuvData,short[] gradients,boolean set_edges,boolean[]edges) {
        int i,j;
        int deriv_x,deriv_y,hypot;
        int gaussdiff;
        if (gsmoothGr_x == null)
            gsmoothGr_x = new int[WxH];

        // separable 9-14-9 smoothing kernel (sum 32); results carry a scale of 32 per pass
        int F = 1;
    int[] Gint = {14,9};

        int scale = 32;

        // The vertical pass skips the top and bottom rows, whose neighbours would fall outside the
        // region.
        for (j=F; j<H-F; j++) {
            for (i=0; i<W; i++) {
                int Rindex = W * j + i;
                int pix = yuvData[Rindex];
                int t1Gr = (((pix>>16)&255) + ((pix>>8)&255) + (pix&255))/3 * Gint[0];
                for (int k1=1; k1<=F; k1++) {
                    int pixL = yuvData[Rindex-W*k1];
                    int pixH = yuvData[Rindex+W*k1];

                    t1Gr += Gint[k1] * ((((pixL>>16)&255) + ((pixL>>8)&255) + (pixL&255))/3 +
                            (((pixH>>16)&255) + ((pixH>>8)&255) + (pixH&255))/3);

                }
                gsmoothGr_x[Rindex] = t1Gr;
            }
        }
        Thread.yield();
        // The horizontal pass covers all rows but skips the first and last column.
        for (j=0; j<H; j++) {
            for (i=F; i<W-F; i++) {
                int Rindex = W * j + i;
                int t1Grg = Gint[0] * gsmoothGr_x[Rindex];
                for (int k1=1; k1<=F; k1++) {
                    t1Grg += Gint[k1] * (gsmoothGr_x[Rindex-k1] + gsmoothGr_x[Rindex+k1]);
                }
                gaussianpixelsGr1[Rindex] = t1Grg;
                if (set_gaussianDifferences) {
                    // For example, smoothed values of 102400 and 133120 differ by 30720, which is
                    // 30 luma after dividing by 1024, and 30*20 = 600 exceeds a tDtol of 510.
                    gaussdiff = Math.abs(gaussianpixelsGr1[Rindex] - gaussianpixelsGr0[Rindex]) / scale / scale;
                    if (gaussdiff*20 > tDtol) { gaussiandifferences1[Rindex] = true; } else { gaussiandifferences1[Rindex] = false; }
                }
            }
        }
        Thread.yield();
        for (j=F+1; j<H-F-1; j++) {
            for (i=F+1; i<W-F-1; i++) {
                int Rindex = W * j + i;
                int txGr = gaussianpixelsGr1[Rindex+1] - gaussianpixelsGr1[Rindex-1];
                int tyGr = gaussianpixelsGr1[Rindex+W] - gaussianpixelsGr1[Rindex-W];
                deriv_x = Math.abs(txGr);
                deriv_y = Math.abs(tyGr);
                hypot = deriv_x;
                if (deriv_y > deriv_x) {
                    hypot = deriv_y;
                }
                // For example, smoothed neighbours of 102400 and 153600 give 51200, and
                // 51200*20/1024 = 1000. The derivatives for edges stay scaled by 1024, but
                // gaussianEdges only compares products of them, so the scale cancels.
                gradients[Rindex] = (short) (hypot * 20 / scale / scale);
                if (set_edges) {
                    derivative_x[Rindex] = txGr;
                    derivative_y[Rindex] = tyGr;
                    hypotenuse[Rindex] = hypot;
                }
            }
        }
        Thread.yield();
        if (set_edges)
            gaussianEdges(tDtol,gradients,edges);
    }

	/**
	 * Thins edges by non-maximum suppression along the gradient direction. A pixel above tDtol is
	 * kept only if its magnitude is not below the interpolated magnitude ahead and exceeds the one
	 * behind; the side neighbour closer in value is then marked too. Products are long because
	 * with smoothing the magnitudes reach 261120, and their products exceed int.
	 */
	public void gaussianEdges(int tDtol,short[] gradients,boolean[] edges) {
	try {
	int i,j;
        // Clears the whole mask first, so pixels skipped below, including the two-pixel border,
        // read false.
        System.arraycopy(falseArray, 0, edges, 0, WxH);

        long ux,uy,gc,gn,ge,gs,gw,gne,gse,gsw,gnw,g0,g_,_g;

        for (j=2; j<H-2; j++) {
            for (i=2; i<W-2; i++) {
                int Rindex = W * j + i;
                if (gradients[Rindex] > tDtol) {
                    int nindex = Rindex - W;
                    int sindex = Rindex + W;
                    int windex = Rindex - 1;
                    int eindex = Rindex + 1;
                    ux = derivative_x[Rindex];
                    uy = derivative_y[Rindex];
                    // The signs pick the diagonal; the interpolations below use the magnitudes.
                    boolean sameSigns = ux*uy > 0;
                    ux = Math.abs(ux);
                    uy = Math.abs(uy);
                    gc = hypotenuse[Rindex];
                    gn = hypotenuse[Rindex-W];
                    gs = hypotenuse[Rindex+W];
                    gw = hypotenuse[Rindex-1];
                    ge = hypotenuse[Rindex+1];
                    gne = hypotenuse[Rindex-W+1];
                    gse = hypotenuse[Rindex+W+1];
                    gsw = hypotenuse[Rindex+W-1];
                    gnw = hypotenuse[Rindex-W-1];
                    // Same-sign derivatives put the gradient along the north-west/south-east
                    // diagonal, and opposite signs along north-east/south-west. The smaller
                    // component sets how far to interpolate toward the diagonal neighbour.
                    if (sameSigns) {
                        // Mostly vertical gradient: uy*gc is compared with a blend of the south
                        // and south-east magnitudes, scaled by uy to avoid division. For example,
                        // ux 2, uy 6, gc 6, gse 4 and gs 5 give g0 36 and _g 28, so the pixel
                        // survives. With gnw 3 and gn 4, g_ is 22, and since 8 < 14 the south
                        // neighbour is also marked.
                        if (Math.abs(ux) < Math.abs(uy)) {
                            g0 = Math.abs(uy*gc);
                            _g = Math.abs(ux*gse + (uy-ux)*gs);
                            // A stronger interpolated neighbour ahead means this pixel is not a
                            // maximum; equality still passes on.
                            if (g0 < _g) { continue; }
                            g_ = Math.abs(ux*gnw + (uy-ux)*gn);
                            if (g0 > g_) {
                                if (Math.abs(g0-_g) < Math.abs(g0-g_)) {
                                    if (sindex > 0 && sindex < WxH) { edges[sindex] = true; };
                                } else {
                                    if (nindex > 0 && nindex < WxH) { edges[nindex] = true; };
                                }
                                edges[Rindex] = true;
                            }
                        } else {
                            g0 = Math.abs(ux*gc);
                            _g = Math.abs(uy*gse + (ux-uy)*ge);
                            if (g0 < _g) { continue; }
                            g_ = Math.abs(uy*gnw + (ux-uy)*gw);
                            if (g0 > g_) {
                                if (Math.abs(g0-_g) < Math.abs(g0-g_)) {
                                    if (eindex > 0 && eindex < WxH) { edges[eindex] = true; };
                                } else {
                                    if (windex > 0 && windex < WxH) { edges[windex] = true; };
                                }
                                edges[Rindex] = true;
                            }
                        }
                    } else {
                        if (Math.abs(ux) < Math.abs(uy)) {
                            g0 = Math.abs(uy*gc);
                            _g = Math.abs(ux*gne + (uy-ux)*gn);
                            if (g0 < _g) { continue; }
                            g_ = Math.abs(ux*gsw + (uy-ux)*gs);
                            if (g0 > g_) {
                                if (Math.abs(g0-_g) < Math.abs(g0-g_)) {
                                    if (nindex > 0 && nindex < WxH) { edges[nindex] = true; };
                                } else {
                                    if (sindex > 0 && sindex < WxH) { edges[sindex] = true; };
                                }
                                edges[Rindex] = true;
                            }
                        } else {
                            g0 = Math.abs(ux*gc);
                            _g = Math.abs(uy*gne + (ux-uy)*ge);
                            if (g0 < _g) { continue; }
                            g_ = Math.abs(uy*gsw + (ux-uy)*gw);
                            if (g0 > g_) {
                                if (Math.abs(g0-_g) < Math.abs(g0-g_)) {
                                    if (eindex > 0 && eindex < WxH) { edges[eindex] = true; };
                                } else {
                                    if (windex > 0 && windex < WxH) { edges[windex] = true; };
                                }
                                edges[Rindex] = true;
                            }
                        }
                    }
                }
            }
        }
        Thread.yield();
 	} catch (Exception e) {
        System.out.println("gaussianEdges " + e);
	}
	}

	/**
	 * Counts pixels whose gradient changed by more than tDtol between gradients1 and gradients0,
	 * per column, per row and in total, and averages their frame coordinates. For example, changes
	 * at region (0,0) and (4,2) with rx0 10 and ry0 20 give cogx (10+14)/2 = 12 and cogy (20+22)/2
	 * = 21.
	 */
	public void gaussianGradientsData(int tDtol,short[] gradients1,short[] gradients0) {
	try {
	int rindex = -1;
        int fids = 0;
	    int cogx,cogy,sumx,sumy;
        sumx = 0; sumy = 0;
        for (int j=0; j<H; j++) {
            for (int i=0; i<W; i++) {
                rindex++;
                // Counters are reset on their first visit: row 0 reaches every column before any
                // other row does, and column 0 starts each row.
                if (j==0) fidgetx_grad[i] = 0;
                if (i==0) fidgety_grad[j] = 0;
                if (Math.abs(gradients1[rindex]-gradients0[rindex]) > tDtol) {
                    fidgetx_grad[i]++;
                    fidgety_grad[j]++;
                    fids++;
                    sumx += rx0+i;	sumy += ry0+j;
                }
            }	}
        Thread.yield();
        if (fids != 0) {
            cogx = sumx/fids; cogy = sumy/fids;
        } else {
            // With no change the centre falls back to the region centre, which avoids dividing by
            // zero.
            cogx = rx0+W/2; cogy = ry0+H/2;
        }
        // fids_grad and the centre are written only at the end, so an exception leaves the
        // previous frame's values in place.
        fids_grad = fids; cogx_grad = cogx; cogy_grad = cogy;
	} catch (Exception e) {
        System.out.println("gaussianGradientsData " + e);
	}
    }

/**
 * Integer approximation of sqrt(x*x+y*y) for non-negative inputs. With h the larger value and l
 * the smaller, it returns (1 + 2h + l*l/h)/2, about h + l*l/(2h) rounded. For example, (3,4) gives
 * h 4, l 3, t = 1+8+2 = 11, and a result of 5. Both zero returns 0 before any division by h.
 */
public int hypotenuse(int x,int y) {
        int hyp;
        if (x == 0 && y == 0) {
            hyp = 0;
        } else {
            int h,l;
            h = x; l = y;
            if (y > h) { h = y; l = x; };
            int t;
            t = 1 + 2 * h + l*l/h;
            hyp = t/2;
        }
        return hyp;
    }

}
