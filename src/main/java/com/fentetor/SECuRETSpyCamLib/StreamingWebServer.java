/*
 * Serves a camera device's live view and controls over HTTP on top of the inherited WebServer. It
 * builds an index page that embeds viewer applets, action buttons and a remote-control form, and
 * it answers requests for still JPEG frames, bundled resources, remote actions and file management
 * under external storage. Frames arrive through svrSetData, which stores the latest bitmap and
 * raises a volatile flag, and svrGetData hands that bitmap to the JPEG path. Clients without a
 * session go through handleNotLoggedInGetRequest, which offers only login and a few page assets;
 * logged-in GET, POST and query requests go through the other handlers, which match paths by
 * substring in a fixed order. The static helpers choose cookie name, title image, header colour
 * and background from the product variant that Settings reports.
 */
package com.fentetor.SECuRETSpyCamLib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.fentetor.Common.GeneralUtils;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import com.fentetor.Web.WebServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;

/**
 * Most request paths dereference jcamData.jcamSource, so it must be set before requests arrive;
 * processExit clears it, and after that the frame and remote-control paths cannot be served.
 */
public class StreamingWebServer extends WebServer
{
    /**
     * Page opened in a popup by the Resizable Window button, which is only offered when mWidth is
     * at most 400.
     */
    private static final String R_RESIZABLE_WINDOW  = "x99_camres.htm";
    /**
     * Prefix that marks a POST action as a remote-control command; handlePostRequest strips these
     * two characters before passing the rest on.
     */
    private static final String Q_REMOTE_CONTROL    = "A1";

    /**
     * These names double as request paths: the index page's buttons request them through
     * sendSimpleRequest, and handleGetRequest matches them by substring to trigger the matching
     * device action.
     */
    public static final String R_TORCH_TOGGLE       = "x99_torch_toggle.xml";
    public static final String R_DIM_SCREEN         = "x99_screen_dim_toggle.xml";
    private static final String R_TOGGLE_MOTION      = "x99_toggle_motion.xml";

    /**
     * Requested by the Switch Off button; handleGetRequest turns it into a remoteOff call on the
     * control object.
     */
    private static final String R_REMOTE_OFF        = "x99_remote_off.xml";

    /**
     * Query key read by getHTMLIndex; its values 0 to 3 back the rotation links labelled 0, 90,
     * 180 and 270 degrees and are forwarded to the viewer applet as its rot parameter.
     */
    public static final String Q_ROTATION           = "rotation";
    private static final String Q_ROTATION_0        = "0";
    private static final String Q_ROTATION_1        = "1";
    private static final String Q_ROTATION_2        = "2";
    private static final String Q_ROTATION_3        = "3";

    /**
     * Title image paths; getTitle picks one for the page header, while both GET handlers answer
     * all three with bundled drawables whatever the variant.
     */
    private static final String R_TITLE_SECURET     = "/x99_fentetor_res/x99_live_stream_title.png";
    private static final String R_TITLE_GROOVY      = "/x99_fentetor_res/x99_groovy_cam_title.png";
    private static final String R_TITLE_BABY        = "/x99_fentetor_res/x99_baby_cam_title.png";

    /**
     * Cookie names per variant; getCookieID picks one, so the variants use distinct cookie names.
     */
    private static final String R_COOKIE_ID_SECURET = "x99_fentetor_securet_cookie";
    private static final String R_COOKIE_ID_GROOVY  = "x99_fentetor_groovy_cookie";
    private static final String R_COOKIE_ID_BABY    = "x99_fentetor_baby_cookie";

    /**
     * Header gradient colours, chosen by getColour and stored in mHeaderColor by the constructor.
     */
    private static final String S_COLOUR_SECURET    = "#7F9BFF";
    private static final String S_COLOUR_GROOVY     = "#FF00DC";
    private static final String S_COLOUR_BABY       = "#FF84E0";

    /**
     * Background for the header bar; only the baby variant uses the second value, through
     * getBackground.
     */
    private static final String S_BACKGROUND_COLOR = "#353535";
    private static final String S_BACKGROUND_COLOR_BABY = "#7FBDFF";

    /**
     * Page titles returned by getHTMLTitle, which is also passed to the login handler.
     */
    private static final String S_TITLE_SECURET     = "camhouse SECuRET LiveStream";
    private static final String S_TITLE_GROOVY      = "camhouse GroovyCam LiveStream";
    private static final String S_TITLE_BABY        = "camhouse BabyCam Monitor";

    /**
     * Path of the full-version message page; demo builds of the Groovy variant point their
     * still-image and capture buttons here.
     */
    private static final String R_GROOVY_FULL_VERSION = "x99_groovy_full_version.html";

    /**
     * Path of the message shown instead of the resizable window when the stream is wider than 400
     * px.
     */
    private static final String R_NOT_AVAILABLE = "x99_not_available.html";

    /**
     * Script path linked from getHTMLScriptExtra and served to clients with or without a session.
     */
    public static final String R_SECURET_JS         = "/x99_fentetor_res/x99_fentetor_securet_js.js";

    /**
     * Index page path; a request for "/" renders the same page.
     */
    private static final String R_INDEX             = "x99_index.htm";

    /**
     * Path of the message page about file management, also passed on to
     * handleGetFileManagementRequest.
     */
    private static final String R_WIFI_FILE_EXPLORER = "x99_wifi_file_explorer.html";

    /**
     * Compared with the characters right after the leading slash: /jpg takes the action as a
     * quality fraction, /jpeg takes it as a width-then-height digit string.
     */
    private static final String R_JPG = "jpg";
    private static final String R_JPEG = "jpeg";

    /**
     * Lullaby control paths; the matching buttons are only built for the baby variant.
     */
    public static final String R_PLAY_LULLABY = "x99_play_lullaby.xml";
    public static final String R_STOP_LULLABY = "x99_stop_lullaby.xml";

    /**
     * Gates the audio visual applet in the Actions column for the baby variant; it starts true and
     * nothing here changes it.
     */
    private boolean mShowBaby = true;

    /**
     * Result of the install check made in the constructor, forwarded to
     * handleGetFileManagementRequest.
     */
    private boolean mIsWFEPROInstalled;

    public static String getCookieID(Context context)
    {
        // Checks Groovy first, then Baby, else the default, so if Settings reported both, the
        // Groovy value wins; getTitle, getColour and getHTMLTitle follow the same order.
        return  (Settings.isGroovyCamProduct(context)?R_COOKIE_ID_GROOVY:(
                 Settings.isBabyCamProduct(context)?R_COOKIE_ID_BABY:R_COOKIE_ID_SECURET));
    }

    public static String getTitle(Context context)
    {
        return  (Settings.isGroovyCamProduct(context)?R_TITLE_GROOVY:(
                 Settings.isBabyCamProduct(context)?R_TITLE_BABY:R_TITLE_SECURET));
    }

    public static String getColour(Context context)
    {
        return  (Settings.isGroovyCamProduct(context)?S_COLOUR_GROOVY:(
                 Settings.isBabyCamProduct(context)?S_COLOUR_BABY:S_COLOUR_SECURET));
    }

    public static String getBackground(Context context)
    {
        // Only the baby variant gets its own background; the other two share the dark default.
        return  Settings.isBabyCamProduct(context)?S_BACKGROUND_COLOR_BABY:S_BACKGROUND_COLOR;
    }

    /**
     * Whether audio is served; it controls both audio applets on the index page, and mAudPort and
     * mSampleRate are only forwarded to the audio applet as parameters.
     */
    private boolean mAudServe;
    private int mAudPort;
    /**
     * Frame and control source: jcamSource supplies the capture size for JPEGs and the drawot.ct
     * object that carries out remote actions. It is set to null by processExit.
     */
    jcam05 jcamData;
    /**
     * Stream frame size, used as the default JPEG size for /jpg, as the applet dimensions on the
     * index page and to decide whether the resizable window is offered.
     */
    private int mWidth;
    private int mHeight;
    private int mSampleRate;

    /**
     * Passes the connection details to WebServer, whose setup accounts for the key and certificate
     * exceptions, then stores the stream settings and configures the inherited page options.
     */
    public StreamingWebServer(Context ctx, String prefsName, String ip, int port, boolean ssl, boolean audServe, int audPort, jcam05 jcamd, int wid, int hgt, int sampleRate, String pushServer) throws
            IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException
    {
        super(ctx, prefsName, ip, port, ssl);

        // Chosen per variant; handleLoginRequest receives it when a client logs in.
        mCookie     = getCookieID(mContext);
        mAudServe   = audServe;
        mAudPort    = audPort;
        jcamData = jcamd;
        mWidth = wid;
        mHeight = hgt;
        mSampleRate = sampleRate;

        // Clears four inherited page options, then sets the header colour that getHTMLIndex uses
        // for its gradient rows.
        mActionIcons = false;
        mPaginate    = false;
        mModesEnabled = false;
        mSearchEnabled  = false;
        mHeaderColor    = getColour(mContext);

        // Checked once, at construction, so installing or removing that package while the server
        // runs is not seen until a new instance is made.
        mIsWFEPROInstalled = GeneralUtils.isAppInstalled(mContext, "com.fentetor.WiFiFileExplorerPRO");
    }

    /**
     * Starts a pushThreadJ for the given address. pushing is set before start(), so the new thread
     * already sees it as true; processExit clears it.
     */
    public void initpush(String ip, int port)
    {
        pushing = true;
        Thread pushThr = new pushThreadJ(this, ip, port);
        pushThr.start();
    }

    /**
     * Clears pushing and drops jcamData before the superclass shutdown; frame and remote-control
     * requests that come after this cannot be served, because they dereference jcamData.
     */
    public void processExit()
    {
        pushing = false;
        jcamData = null;
        super.processExit();
    }

    /**
     * Builds a 200 response carrying the JPEG entity, then writes the header and the body; if
     * addJPEGEntity throws, nothing is sent and the IOException reaches the caller.
     */
    private void sendJPEGContent(DefaultHttpServerConnection serverConnection, String query_qc, String query_size) throws IOException, HttpException
    {
        HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), HttpStatus.SC_OK, "OK");
        addJPEGEntity(query_qc, query_size, response);
        serverConnection.sendResponseHeader(response);
        serverConnection.sendResponseEntity(response);
    }

    /**
     * Encodes the current frame as a JPEG at the requested quality and size. query_qc is a
     * fraction that defaults to 0.60 (quality 60); query_size is width digits followed by height
     * digits, with no separator, so it is split by its length.
     */
    private void addJPEGEntity(String query_qc, String query_size, HttpResponse response) throws IOException
    {
        // With no source there is no capture size to fall back on, so the request is refused.
        if(jcamData.jcamSource == null)                                              throw new IOException();

        float val = 0.60f;

        try
        {
            // A null value keeps the default; text that is not a float, such as "abc", ends as an
            // IOException.
            if(query_qc != null)                                                    val = Float.valueOf(query_qc);
        }
        catch (NumberFormatException e)                                             { throw new IOException(); }

        // Rounded to the nearest integer: 0.604 gives 60 and 0.995 gives 100, while 1.2 gives 120
        // and is rejected next, keeping the value within the 0 to 100 that Bitmap.compress takes.
        int qual = Math.round(100 * val);
        if ((qual < 0) || (qual > 100))                                             throw new IOException();
        // Without a size string the JPEG takes the source's capture size.
        int widpx = jcamData.jcamSource.ct.cWidth, hgtpx = jcamData.jcamSource.ct.cHeight;
        if(query_size != null)
        {
            // The split point comes from the total length. Four digits split 2+2 (9672 is 96x72);
            // five or six split after 3 (320240 is 320x240, 17672 is 176x72); seven or eight split
            // after 4 (1280720 is 1280x720). Any other length is refused.
            int qul = query_size.length();
            int wid;
            if (qul==6)                                                     wid = 3;
            else if (qul==5)                                                wid = 3;
            else if (qul==4)                                                wid = 2;
            else if ((qul==7)||(qul==8))                                    wid = 4;
            else                                                            throw new IOException();
            try
            {
                // Both halves must parse as integers; a letter in either half raises
                // NumberFormatException, which is turned into an IOException.
                widpx = Integer.valueOf(query_size.substring(0,wid));                    hgtpx = Integer.valueOf(query_size.substring(wid));
            }
            catch (NumberFormatException e)                                 { throw new IOException(); }
            // Zero or negative sizes cannot be used for createBitmap or for the scale factors, so
            // they are rejected here.
            if ((widpx <= 0) || (hgtpx <= 0))                               throw new IOException();
        }
        // Takes the latest frame. Before any frame has arrived this returns null, and a blank ARGB
        // bitmap of the requested size is encoded instead.
        Bitmap img = svrGetData();
        if(img == null)                                                             img = Bitmap.createBitmap(widpx, hgtpx, Bitmap.Config.ARGB_8888);
        // Rescales only when the size differs; for example, a 320x240 frame requested as 640x480
        // is scaled by 2.0 on each axis in scaleImage.
        if ((widpx != img.getWidth()) || (hgtpx != img.getHeight())) img = scaleImage(img, widpx, hgtpx);

        // The whole JPEG is buffered in memory so that its length is known for the Content-Length
        // header.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.JPEG, qual, out);
        InputStream input = new ByteArrayInputStream(out.toByteArray());
        response.addHeader("Content-Type",   "image/jpeg");
        // available() on a fresh ByteArrayInputStream equals the full byte count, so the header
        // and the entity length agree.
        response.addHeader("Content-Length", "" + input.available());
        response.setEntity(new InputStreamEntity(input, input.available()));
    }

    /**
     * Handles clients without a session. The inherited two-argument handleGetRequest is tried
     * first; only if it returns false are the login, the title images and the script offered, and
     * every other path gets the login form, so camera features stay behind login.
     */
    protected void handleNotLoggedInGetRequest(DefaultHttpServerConnection serverConnection, String path, String curDir, String persistantQuery, HttpRequest request, RequestLine requestLine, boolean loggedIn) throws IOException, HttpException
    {
        if(!handleGetRequest(serverConnection, path))
        {
            // Matching is by substring, so any path that contains a resource name gets that
            // resource; the login check is made first.
            if (path.contains(R_LOGIN))                           handleLoginRequest(serverConnection, request, requestLine, mCookie, getHTMLTitle(), loggedIn);
            else if (path.contains(R_TITLE_SECURET))                      sendResourceContent(serverConnection, R.drawable.title_live_stream,      "image/png", true);
            else if (path.contains(R_TITLE_GROOVY))                           sendResourceContent(serverConnection, R.drawable.title_groovy_cam,      "image/png", true);
            else if (path.contains(R_TITLE_BABY))                             sendResourceContent(serverConnection, R.drawable.title_baby_cam,        "image/png", true);
            else if(path.contains(R_SECURET_JS))                            sendResourceContent(serverConnection, R.raw.securet_js,                 "application/javascript", true);
            else                                                            sendHTMLContent(serverConnection, getLoginForm(""), loggedIn);
        }
    }

    /**
     * Routes logged-in GET requests: first still images by prefix, then the inherited handler,
     * then the script, then bundled resources and remote actions by substring in order.
     * Remote-action paths call torch, dim, lullaby, motion or off on jcamData's control object,
     * and anything left over is handled as a file path under external storage.
     */
    protected void handleGetRequest(DefaultHttpServerConnection serverConnection, String path, String action, QueryManager queryManager, String curDir, String persistantQuery, boolean loggedIn) throws IOException, HttpException, UnsupportedEncodingException
    {
        // "" + mWidth + mHeight joins the digits, so 320 and 240 give "320240", which
        // addJPEGEntity splits back into 320x240; action carries the quality, such as 0.75 from
        // the still-image button. /jpeg does not match here because its first three letters are
        // "jpe".
        if      ((path.length() >= R_JPG.length()+1)&&(path.substring(1, R_JPG.length()+1).equals(R_JPG)))                              sendJPEGContent(serverConnection, action, ""+mWidth+mHeight);
        else if ((path.length() >= R_JPEG.length()+1)&&(path.substring(1, R_JPEG.length()+1).equals(R_JPEG)))                          sendJPEGContent(serverConnection, null, action); // passing action as size
        else if(!handleGetRequest(serverConnection, path))
        {
            // Served by the same call as for logged-out clients, so the script is reachable either
            // way.
            if (path.contains(R_SECURET_JS))                          sendResourceContent(serverConnection, R.raw.securet_js,                 "application/javascript", true);
            else
            {
                // requests for .class files are refused
                if ((path.length() >= 1+".class".length()) && (path.substring(path.length()-".class".length()).equals(".class")))          throw new IOException();

                // "/" and any path containing the index name both render the generated page with
                // the current query, which supplies the rotation.
                if      ((path.equalsIgnoreCase("/"))||(path.contains(R_INDEX)))        sendHTMLContent(serverConnection, getHTMLIndex(curDir, queryManager), loggedIn);
                else if (path.contains(R_TITLE_SECURET))                      sendResourceContent(serverConnection, R.drawable.title_live_stream,      "image/png", true);
                else if (path.contains(R_TITLE_GROOVY))                           sendResourceContent(serverConnection, R.drawable.title_groovy_cam,      "image/png", true);
                else if (path.contains(R_TITLE_BABY))                             sendResourceContent(serverConnection, R.drawable.title_baby_cam,        "image/png", true);
                else if (path.contains(R_GROOVY_FULL_VERSION))                    {
                                                                                 String s = extractCurDir(curDir);
                                                                                 // Builds the purchase links for the distribution
                                                                                 // channel read from the resources.
                                                                                 String disChannels = getUpgradeChoice(mContext.getResources().getInteger(R.integer._disChannel), "doob_link_upgrade", gS(R.string.upgrade, true, false), gS(R.string._appLink, true, false), gS(R.string._slideMeLink, true, false), true);
                                                                                 // The footer is hidden for this one message page and
                                                                                 // restored right after it is sent, because
                                                                                 // mShowFooter is instance state that later responses
                                                                                 // use.
                                                                                 mShowFooter = false;
                                                                                 sendHTMLContent(serverConnection, getHTMLMessage("Feature Not Available In This Version", "To get high resolution images and unlimited live streaming, the ability to take photos from the device and remote control, and to fully customise the all Groovy Effects, please consider buying the Full Version, available via:" + "<BR><BR>" + disChannels + "<BR>", s, persistantQuery, "Back To LiveStream"), loggedIn);
                                                                                 mShowFooter = true;
                                                                             }
                else if (path.contains(R_NOT_AVAILABLE))                          sendHTMLContent(serverConnection, getHTMLMessage("Feature Not Available In This Mode", "When streaming a high resolution image, there is not enough memory availble on the device to also stream a Resizable LiveStream Window." + "<BR>" + "Please set the resolution back to Default in the application if you want to use the Resizable LiveStream  Window.", extractCurDir(curDir), persistantQuery, "Back To LiveStream"), loggedIn);
                else if (path.contains(R_WIFI_FILE_EXPLORER))                     {
                                                                                 String s = extractCurDir(curDir);
                                                                                 String disChannels = getUpgradeChoice(mContext.getResources().getInteger(R.integer._disChannel), "doob_link_upgrade", gS(R.string.upgrade, true, false), "WiFiFileExplorerPRO", "wifi-file-explorer-pro", true);
                                                                                 // The same footer suppression as on the full-version
                                                                                 // page.
                                                                                 mShowFooter = false;
                                                                                 sendHTMLContent(serverConnection, getHTMLMessage("Do You Like The Idea Of Being Able To Manage All Your Files Using Only A Web Browser?", "To delete, zip/unzip, rename, install and create copies of the files on your device's storage as well as perform batch uploads of multiple files, create streaming media playlists, make new folders, download entire directories or even backup absolutely everything with one click, then you need to buy 'WiFi File Explorer PRO' which is available via:" + "<BR><BR>" + disChannels + "<BR>" + "It's only &pound;0.99... now surely that's a good investment for never having to yank out your SD card or try to hunt down your USB cable again, right? ;)", s, persistantQuery, "Back To LiveStream"), loggedIn);
                                                                                 mShowFooter = true;
                                                                             }
                else if (path.contains("camsvr05.jar"))                     sendResourceContent(serverConnection, R.raw.camsvr05,                   "application/x-java-applet", false);
                else if (path.contains("audclient05.jar"))                    sendResourceContent(serverConnection, R.raw.audclient05,                "application/x-java-applet", false);
                else if (path.contains("baby_no_mouth.png"))                  sendResourceContent(serverConnection, R.drawable.baby_no_mouth,         "image/png", false);
                else if (path.contains("audclientplus.jar"))                  sendResourceContent(serverConnection, R.raw.audclientplus,              "application/x-java-applet", false);
                else if (path.contains(R_RESIZABLE_WINDOW))                       sendResourceContent(serverConnection, R.raw.camres,                     "text/html", false);
                else if (path.contains(R_TORCH_TOGGLE))						jcamData.jcamSource.drawot.ct.remoteFlash();
                else if (path.contains(R_DIM_SCREEN))						jcamData.jcamSource.drawot.ct.remoteScreenDim();
                else if (path.contains(R_PLAY_LULLABY))                                jcamData.jcamSource.drawot.ct.remotePlayLullaby();
                else if (path.contains(R_STOP_LULLABY))                                jcamData.jcamSource.drawot.ct.remoteStopLullaby();
                else if (path.contains(R_TOGGLE_MOTION))                      jcamData.jcamSource.drawot.ct.remoteMotion();
                else if (path.contains(R_REMOTE_OFF))						jcamData.jcamSource.drawot.ct.remoteOff();
                else if (path.contains("camres05.jar"))                     sendResourceContent(serverConnection, R.raw.camres05,                   "application/x-java-applet", false);
                else                                                            handleGetFileManagementRequest(serverConnection, MemoryUtils.externalMemoryName() + path, action, queryManager, curDir, persistantQuery, mIsWFEPROInstalled, R_WIFI_FILE_EXPLORER, false, "Back To LiveStream", loggedIn, mContext.getResources().getInteger(R.integer._disChannel));
            }
        }
    }

    /**
     * Handles two kinds of POST: a remote-control form whose action starts with the prefix, and
     * anything else, which is taken as a file upload to the external-storage path.
     */
    protected void handlePostRequest(DefaultHttpServerConnection serverConnection, Socket socket, HttpRequest request, String path, String action, String curDir, String persistantQuery, boolean loggedIn) throws IOException, HttpException, UnsupportedEncodingException
    {
        // length() > 1 ensures two characters exist before the prefix is taken, so a one-character
        // action falls through to the upload branch instead of throwing.
        if((action.length() > 1)&&(action.substring(0,Q_REMOTE_CONTROL.length()).equals(Q_REMOTE_CONTROL)))
        {
            try
            {
                // The command after the prefix is split at each whitespace character, so repeated
                // spaces yield empty entries; it is passed along with the client address text and
                // the unsplit command. For example, "A1PHOTO 10" gives ["PHOTO", "10"].
                jcamData.jcamSource.drawot.ct.processMessage(action.substring(Q_REMOTE_CONTROL.length()).split("[\\s]"), socket.getInetAddress().toString(), action.substring(Q_REMOTE_CONTROL.length()));
                // On success the browser is sent back to the page it came from, built from curDir
                // and the persistent query.
                sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
            }
            catch (Exception e)
            {
                // Any exception from the command, including one from a missing jcamData, becomes
                // an error page that shows the exception text.
                sendHTMLContent(serverConnection, getHTMLMessage("ERROR", "Remote control could not be processed!" + "<BR>" + e.toString(), curDir, persistantQuery,  "Back To LiveStream"), loggedIn);
            }
        }
        else
        {
            // Uploads land under external storage, with the request path appended to its name.
            String s = MemoryUtils.externalMemoryName() + path;

            try
            {
                // The result of processFileUpload chooses between a redirect back to the listing
                // and a no-content reply; without external storage an error page is sent instead.
                if (MemoryUtils.externalMemoryAvailable()) { if (processFileUpload(s, action, request, serverConnection)) sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery)); else sendOKNoContent(serverConnection); }
                else                                                    sendHTMLContent(serverConnection, getHTMLMessage(gS(R.string.error, true, false), gS(R.string.external_not_found, true, false), curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
            }
            catch(Exception e) { sendHTMLContent(serverConnection, getHTMLMessage(gS(R.string.error, true, false), gS(R.string.could_not_upload_file, true, false) + "<BR>" + e.toString(), curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn); }
        }
    }

    protected void handleQueryRequest(DefaultHttpServerConnection serverConnection, HttpRequest request, String path, String action, QueryManager queryManager, String curDir, String persistantQuery, boolean loggedIn) throws IOException, HttpException, UnsupportedEncodingException
    {
        // Query requests get the same external-storage prefix as uploads and file GETs before the
        // inherited handler runs.
        super.handleQueryRequest(serverConnection, request, MemoryUtils.externalMemoryName() + path, action, queryManager, curDir, persistantQuery, loggedIn);
    }

    /**
     * Builds the index body as nested tables. A LiveStream cell holds the viewer applet, plus the
     * audio applet when enabled, and the rotation links. An Actions column holds buttons chosen by
     * variant, followed by a remote-control form and an extras cell. The buttons call
     * sendSimpleRequest with the action paths that handleGetRequest matches.
     */
    private String getHTMLIndex(String curDir, QueryManager queryManager)
    {
        StringBuilder index = new StringBuilder("");

        // START MAIN TABLE
        index.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\"><tr><td>");
        index.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\">");
        // The header row uses a gradient of mHeaderColor, which the constructor set from
        // getColour.
        index.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
        // Battery and WiFi values are not written here; their spans carry only ids and a blank
        // placeholder.
        index.append("<td><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td><span class=\"doob_small_text_bold\">LiveStream</span></td><td style=\"text-align: right\"><span class=\"doob_tiny_text\">Batt:</span> <span id=\"doob_batt_remaining\" class=\"doob_tiny_text\">&nbsp;</span><span class=\"doob_tiny_text\">&nbsp;&nbsp;WiFi:</span> <span id=\"doob_wifi_strength\" class=\"doob_tiny_text\">&nbsp;</span></td></tr></table></td>");
        index.append("<td><span class=\"doob_small_text_bold\">Actions</span></td>");
        index.append("</tr>");
        index.append("<tr>");
        index.append("<td style=\"text-align:center\"><span class=\"doob_tiny_text\">");
        // The applet box is 10 px wider and 46 px taller than the frame, such as 330x286 for a
        // 320x240 stream; the wid and hgt params pass the frame size itself.
        index.append("<APPLET code=\"camsvr05\" archive=\"camsvr05.jar\" name=\"camsvr05\" width=\""+(mWidth+10)+"\" height=\""+(mHeight+46)+"\">");
        index.append("<param name = \"wid\" value = \""+mWidth+"\">");
        index.append("<param name = \"hgt\" value = \""+mHeight+"\">");
        String rotation = Q_ROTATION_0;
        // A null queryManager leaves rotation at 0.
        if (queryManager != null)       rotation = queryManager.getValue(Q_ROTATION);
        // A blank value, as in ?rotation=, falls back to 0 so the applet always receives a
        // parameter.
        if (rotation.trim().equalsIgnoreCase("")) rotation = Q_ROTATION_0;
        // the value comes from the request, so it is escaped before going into the page
        rotation = TextUtils.htmlEncode(rotation);
        index.append("<param name = \"rot\" value = \""+rotation+"\">");
        index.append("</APPLET>");
        // Added only while audio serving is on; its height param is fixed at 80, and its port is
        // mAudPort.
        if(mAudServe)
        {
            index.append("<br>");
            index.append("<APPLET code=\"audclient05\" archive=\"audclientplus.jar\" name=\"audclient05\" width=\""+(mWidth+10)+"\" height=\"126\">");
            index.append("<param name = \"wid\" value = \""+mWidth+"\">");
            index.append("<param name = \"hgt\" value = \"80\">");
            index.append("<param name = \"rate\" value = \""+mSampleRate+"\">");
            index.append("<param name = \"port\" value = \""+mAudPort+"\">");
            index.append("<param name = \"wave\" value = \"200\">");
            index.append("</APPLET>");
        }
        index.append("<br><br>");
        // Each link reloads the page with a rotation query, so the applet receives codes 0 to 3,
        // not degrees.
        index.append("Rotation (degrees): <span class=\"doob_link_header\"><a href=\"?rotation="+Q_ROTATION_0+"\">0</a></span> | ");
        index.append("<span class=\"doob_link_header\"><a href=\"?rotation="+Q_ROTATION_1+"\">90</a></span> | ");
        index.append("<span class=\"doob_link_header\"><a href=\"?rotation="+Q_ROTATION_2+"\">180</a></span> | ");
        index.append("<span class=\"doob_link_header\"><a href=\"?rotation="+Q_ROTATION_3+"\">270</a></span>");
        index.append("</span></td>");
        index.append("<td style=\"white-space: nowrap; vertical-align:top; text-align: center;\"><span class=\"doob_tiny_text\">");

        // Needs all three conditions: audio on, the baby variant and mShowBaby.
        if(mAudServe && Settings.isBabyCamProduct(mContext) && mShowBaby)
        {
            index.append("<APPLET code=\"audclientplus\" archive=\"audclientplus.jar\" name=\"audclientplus\" width=\"160\" height=\"160\">");
            index.append("<param name = \"col\" value = \"FF6D91\">");
            index.append("<param name = \"fill\" value = \"1\">");
            index.append("</APPLET><br><br>");
        }

        index.append("<div style=\"padding: 0px 0px\">");

        // Each action button calls sendSimpleRequest with a path that handleGetRequest maps to a
        // call on jcamData's control object.
        index.append(getWideButton("Dim Screen", "javascript:sendSimpleRequest('" + R_DIM_SCREEN +"');", "width: 100%", true) + getLineDiv());

        // The flag is read from the control object when the page is built, so the button appears
        // only if the flag is already set when the index is requested; only the label depends on
        // the variant.
        if((jcamData.jcamSource.drawot.ct.enable_flash_button))
        {
            if(Settings.isBabyCamProduct(mContext))                  index.append(getWideButton("Toggle Night Light", "javascript:sendSimpleRequest('" + R_TORCH_TOGGLE + "');", "width: 100%", true) + getLineDiv());
            else                                                        index.append(getWideButton("Toggle Torch", "javascript:sendSimpleRequest('" + R_TORCH_TOGGLE + "');", "width: 100%", true) + getLineDiv());
        }

        // Lullaby and motion buttons are baby-only; the two lullaby buttons share one row at 50%
        // each.
        if(Settings.isBabyCamProduct(mContext))
        {
            index.append(getWideButton("Play Lullaby", "javascript:sendSimpleRequest('" + R_PLAY_LULLABY + "');", "width: 50%", true) +
                    getWideButton("Stop Lullaby", "javascript:sendSimpleRequest('" + R_STOP_LULLABY + "');", "width: 50%", true) + getLineDiv());

            index.append(getWideButton("Toggle Motion Detection", "javascript:sendSimpleRequest('" + R_TOGGLE_MOTION +"');", "width: 100%", true) + getLineDiv());
        }

        if(!Settings.isBabyCamProduct(mContext))
        {
            // Above 400 px width the button opens the not-available page instead of the popup,
            // whose size is fixed at 176x144.
            if (mWidth>400)                 index.append(getWideButton("Resizable Window", R_NOT_AVAILABLE, "width: 100%", true) + getLineDiv());
            else                            index.append(getWideButton("Resizable Window", "javascript:window.open('"+R_RESIZABLE_WINDOW+"','_blank','toolbar=no,directories=no,status=no,menubar=no,scrollbars=no,resizable=yes,width=176,height=144');", "width: 100%", true) + getLineDiv());
        }
        // Demo builds of the Groovy variant send the still-image button to the full-version page;
        // every other build opens /jpg at quality 0.75 in a window 40 px wider and 80 px taller
        // than the frame.
        if(Settings.isGroovyCamProduct(mContext)&&(Settings.isDemoProduct(mContext)))
        {
            index.append(getWideButton("Get Still Image", R_GROOVY_FULL_VERSION, "width: 100%", true) + getLineDiv());
            index.append("<input value=\"Get Still Image\" type=\"button\" class=\"doob_button\" onClick=\"window.location.href='"+R_GROOVY_FULL_VERSION+"';\">" + "<br><br>");
        }
        else index.append(getWideButton("Get Still Image", "javascript:window.open('"+R_JPG+"?0.75','jpgqc','toolbar=no,directories=no,status=no,menubar=no,scrollbars=no,resizable=yes,width="+(mWidth+40)+",height="+(mHeight+80)+"');", "width: 100%", true) + getLineDiv());

        index.append(getWideButton("Switch Off", "javascript:sendSimpleRequest('" + R_REMOTE_OFF + "');", "width: 100%", true) + getLineDiv());
        index.append(getWideButton("Install Java*", "http://www.java.com/en/download/", "width: 100%", true) + "<br>*To view and listen to live stream" + getLineDiv());

        index.append("</div>");

        index.append("</span></td>");
        index.append("</tr>");
        index.append("</table>");

        index.append("</td></tr></table>" + "<br>");
        // END MAIN TABLE

        // START REMOTE CONTROL TABLE
        index.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td>");

        // && binds tighter than ||, so the form is opened for live-stream, baby or non-demo Groovy
        // builds; the closing tag below uses the identical condition, so opening and closing
        // always pair.
        if(Settings.isLiveStreamProduct(mContext)||(Settings.isBabyCamProduct(mContext))||Settings.isGroovyCamProduct(mContext)&&(!Settings.isDemoProduct(mContext)))
                index.append("<form name=\"remoteControl\" action=\"" + getRedirectLocation(curDir, "") + "\" method=\"POST\">");

        index.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\"><tr><td>");
        index.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\">");
        index.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");

        // Groovy rows have two cells (capture and view) and the others have four, so the header
        // spans 2 or 4 columns to match.
        if(Settings.isGroovyCamProduct(mContext))        index.append("<td colspan=\"2\"><span class=\"doob_small_text_bold\">Camera Remote Control</span></td>");
        else                                                index.append("<td colspan=\"4\"><span class=\"doob_small_text_bold\">Camera Remote Control</span></td>");

        index.append("</tr>");
        index.append("<tr>");

        if(!Settings.isGroovyCamProduct(mContext))
        {
            // The length list starts disabled and is tied to the Photo/Video choice through
            // disableRecLength on change.
            index.append("<td><select name=\"photoOrVideo\" onChange=\"disableRecLength();\"><option value=\"PHOTO\">Photo</option><option value=\"VIDEO\">Video</option></select><span class=\"doob_tiny_text\">*</span></td>");
            index.append("<td><select name=\"recLength\" DISABLED><option value=\"10\">10 secs</option><option value=\"30\">30 secs</option><option value=\"60\">60 secs</option><option value=\"120\">120 secs</option><option value=\"180\">180 secs</option><option value=\"240\">240 secs</option><option value=\"300\">300 secs</option><option value=\"600\">600 secs</option></select></td>");
            // Capture calls setRemoteControl with the prefix and then submits the form, which
            // posts to the current page, where handlePostRequest picks it up by that prefix.
            index.append("<td>" + getButton("Capture!", "javascript:setRemoteControl('" + Q_REMOTE_CONTROL + "');javascript:document.remoteControl.submit();", "", true) + "</td>");
            // Links to the capture folder from Settings with the view-as-thumbnails query.
            index.append("<td>" + getButton("View Captures", Settings.getFolder(mContext) + "?" + Q_VIEW + "=" + Q_THUMBS, "", true) + "</td>");
        }
        else
        {
            // Demo Groovy capture goes to the full-version page; the full Groovy build uses the
            // photo-only script call.
            if(Settings.isDemoProduct(mContext))          index.append("<td>" + getButton("Capture!", R_GROOVY_FULL_VERSION, "", true) + "</td>");
            else                                             index.append("<td>" + getButton("Capture!", "javascript:setRemoteControlJustPhoto('" + Q_REMOTE_CONTROL + "');javascript:document.remoteControl.submit();", "", true) + "</td>");
            index.append("<td>" + getButton("View Captures", Settings.getFolder(mContext) + "?" + Q_VIEW + "=" + Q_THUMBS, "", true) + "</td>");
        }
        index.append("</tr>");

        index.append("<tr>");
        // The video note is shown only where the Photo/Video choice exists.
        if(!Settings.isGroovyCamProduct(mContext))       index.append("<td colspan=\"4\"><span class=\"doob_tiny_text\">*Capturing a video will pause the live stream for the duration.</span></td>");
        index.append("</tr>");

        index.append("</table>");
        index.append("</td></tr></table>" + "<br>");

        if(Settings.isLiveStreamProduct(mContext)||(Settings.isBabyCamProduct(mContext))||Settings.isGroovyCamProduct(mContext)&&(!Settings.isDemoProduct(mContext)))
                index.append("</form>");
        // END REMOTE CONTROL TABLE

        // EXTRA TABLE
        index.append("</td><td style=\"vertical-align:top;\">");
        // The extras content depends on the distribution channel resource.
        index.append(getExtras(mContext.getResources().getInteger(R.integer._disChannel), "http://social.example/pages/app-page"));
        index.append("<tr><td>");
        // END EXTRA TABLE

        index.append("</table>");

        // The whole body is wrapped in one full-width outer table.
        return "<table border=\"0\" cellspacing=\"0\" cellpadding=\"8\" width=\"100%\"><tr><td style=\"vertical-align:top;\">" + index.toString() + "</td></tr></table>" + "<br>";
    }

    /**
     * Scale matrix created on first use and reused by later calls, so scaleImage keeps state
     * across requests.
     */
    Matrix	sM;
    /**
     * Scales the whole bitmap to widpx x hgtpx with separate x and y factors and no filtering; for
     * example, 640x480 to 320x240 gives 0.5 on both axes. The source must have a non-zero size.
     */
    Bitmap scaleImage(Bitmap bmp, int widpx, int hgtpx)
    {
        float	sW = (float) widpx / bmp.getWidth();
        float sH = (float) hgtpx / bmp.getHeight();
        if(sM == null)		                    sM  = new Matrix();
        sM.setScale(sW, sH);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), sM, false);
    }

    /**
     * Uses the same variant order as the static helpers: Groovy, then Baby, then the default
     * title.
     */
    protected String getHTMLTitle()                           { return Settings.isGroovyCamProduct(mContext)?S_TITLE_GROOVY:Settings.isBabyCamProduct(mContext)?S_TITLE_BABY:S_TITLE_SECURET; }
    /**
     * Adds the script tag; the script is served with or without a session, so the login page can
     * load it too.
     */
    protected String getHTMLScriptExtra()						{ return "<script src=\""+R_SECURET_JS+"\" type=\"text/javascript\" language=\"javascript\"></script>\r\n"; }
    /**
     * The help panel starts hidden; its links carry the ids closeHelp and openHelp, the second of
     * which is placed in the header bar.
     */
    protected String getHTMLBodyHelp()						{ return "<div id=\"helpDiv\" style=\"display:none\"><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%%\"><tr><td align=\"right\" style=\"vertical-align:middle; padding-left:8px; padding-top:10px; padding-bottom:10px; padding-right:16px;\"><a href=\"#\" id=\"closeHelp\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_close.png\" alt=\"img\" title=\"\"></a></td></tr><tr><td align=\"right\" style=\"vertical-align:middle; padding-left:8px; padding-top:10px; padding-bottom:10px; padding-right:16px;\"><span class=\"doob_small_text_bold_white\"><span class=\"doob_link\"><a href=\"http://blog.example/livestream-and-spycam.html\">SECuRET LiveStream & SECuRET SpyCam Working Together</a></span></span></td></tr><tr><td align=\"right\" style=\"vertical-align:middle; padding-left:8px; padding-top:10px; padding-bottom:10px; padding-right:16px;\"><span class=\"doob_small_text_bold_white\"><span class=\"doob_link\"><a href=\"http://blog.example/camera-shutter-sound.html\">Camera Shutter Sound In SECuRET</a></span></span></td></tr><tr><td align=\"right\" style=\"vertical-align:middle; padding-left:8px; padding-top:10px; padding-bottom:10px; padding-right:16px;\"><span class=\"doob_small_text_bold_white\"><span class=\"doob_link\"><a href=\"http://blog.example/port-forwarding.html\">Port Forwarding</a></span></span></td></tr></table></div>\r\n"; }
    /**
     * Builds the header bar: the title image linking to "/", an upgrade or companion-app link that
     * depends on the variant, a logout link and the help button.
     */
    protected String getHTMLBodyHeader(boolean loggedIn)
    {
        String logout = "&nbsp;";

        // Logout appears only when the client is logged in and a password is required; it calls
        // deleteCookie with this variant's cookie name.
        if(loggedIn&&mRequirePassword)          logout = "<span class=\"doob_small_text\"><span class=\"doob_link\"><a href='javascript:deleteCookie(\"" + getCookieID(mContext) + "\")'>" + gS(R.string.logout, true, false) + "</a></span></span>";

        String upgrade = "";
        // Demo builds and the trial channel get the upgrade link. Otherwise the baby and default
        // variants get a companion-app link, and full Groovy builds get none, so the cell is left
        // out.
        if(Settings.isDemoProduct(mContext)||(mContext.getResources().getInteger(R.integer._disChannel) == mContext.getResources().getInteger(R.integer._disTrial)))
                                                upgrade = "<td width=\"100%%\" align=\"right\" style=\"padding-right:14px;\">" + getUpgradeChoice(mContext.getResources().getInteger(R.integer._disChannel), "doob_link_upgrade", "Upgrade to full colour and hi-res with no time limits", gS(R.string._appLink, true, false), gS(R.string._slideMeLink, true, false), false) + "</td>";
        else
        {
            if(Settings.isBabyCamProduct(mContext))
                                                upgrade = "<td width=\"100%%\" align=\"right\" style=\"padding-right:14px;\">" + getUpgradeChoice(mContext.getResources().getInteger(R.integer._disChannel), "doob_link_upgrade", "Recieve this feed on another Android device using BabyCam Receiver", "BabyCamReceiver", "babycam-receiver", false) + "</td>";
            else if(!Settings.isGroovyCamProduct(mContext))
                                                upgrade = "<td width=\"100%%\" align=\"right\" style=\"padding-right:14px;\">" + getUpgradeChoice(mContext.getResources().getInteger(R.integer._disChannel), "doob_link_upgrade", "Recieve this feed on another Android device using SECuRET SpyCam", "SECuRETSpyCamBETA", "securet-spycam-demo", false) + "</td>";
        }

        // The background comes from getBackground and the title image from getTitle, so the header
        // follows the variant.
        return "<table bgcolor=\"" + getBackground(mContext) + "\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%%\"><tr><td style=\"padding-left:8px; padding-top:6px; padding-bottom:6px;\"><a href=\"/\"><img style=\"vertical-align:middle;border-style: none\" src=\""+getTitle(mContext)+"\" alt=\"img\"></a></td>" + upgrade + "<td align=\"right\" style=\"padding-right:14px;\">" + logout + "</td><td align=\"right\" style=\"padding-right:16px;\"><a href=\"#\" id=\"openHelp\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_help.png\" alt=\"img\" title=\""+gS(R.string.help, true, false)+"\"></a></td></tr></table><img width=\"100%%\" height=\"12\" style=\"vertical-align:top;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_shadow.png\" alt=\"img\">\r\n";
    }
    /**
     * No footer content is added to pages.
     */
    protected String getHTMLBodyFooter()                      { return ""; }

    /**
     * Frame handed over by svrSetData and not yet taken by svrGetData while newFrame is true.
     */
    Bitmap bmpPixels;
    volatile boolean newFrame;

    /**
     * Frame last returned by svrGetData; it is returned again until a newer one arrives.
     */
    Bitmap bMap;
    public void svrSetData(boolean resImg)
    {
        // With resImg the timeline bitmap is passed by reference; otherwise the drawing bitmap is
        // copied into an immutable ARGB_8888 bitmap, so later drawing into btest does not change
        // the frame being served.
        if (resImg)     bmpPixels = jcamData.bp_timeline;
        else            bmpPixels = jcamData.jcamSource.drawot.btest.copy(Bitmap.Config.ARGB_8888, false);

        // The flag is written after bmpPixels; because it is volatile, a reader that sees true
        // also sees the new bitmap.
        newFrame = true;
    }

    /**
     * Readers are serialised by the lock; the writer is not synchronized and relies on the
     * volatile flag instead.
     */
    public synchronized Bitmap svrGetData()
    {
        // Returns null until the first frame; if no new frame has come since the last call, the
        // previous one is returned again.
        if  (newFrame)
        {
            bMap = bmpPixels;
            newFrame = false;
        }

        return 	bMap;
    }

    /**
     * True between initpush and processExit.
     */
    boolean pushing = false;
    Vector<Thread> vectThrs = new Vector<Thread>();

    /**
     * Interrupts every thread in vectThrs. The size is read again on each pass, and any exception,
     * such as the vector shrinking mid-loop, is swallowed so the caller never sees it.
     */
    public void svrNotifyThrs()
    {
        try
        {
            for (int s = 0; s < vectThrs.size(); s++)
            {
                Thread t = vectThrs.elementAt(s);
                t.interrupt();
            }
        }
        catch(Exception e){}
    }
}
