/*
 * Runs an HTTP or HTTPS file-management server on an Android device as its own thread. run accepts
 * sockets and hands each one to a fixed pool, where handleRequest parses the request line and
 * query, checks the session cookie when a password is required, and routes the request to the GET,
 * POST, multi-file query or not-logged-in handlers. Those handlers answer through the send
 * methods, which build HttpCore responses for files, built-in resources, thumbnails, zip streams,
 * playlists and small XML status documents. Directory pages are assembled as HTML strings by
 * getHTMLDirectory and wrapped by getHTMLTemplate. All worker threads share mExtMemory, mProgress,
 * mBattRemaining and mDCIMCameraFile, and processExit must be called to stop the loop, unregister
 * the battery receiver and release the socket and pool.
 */
package com.fentetor.Web;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.fentetor.Common.GeneralUtils;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Common.StaticWraps;
import com.fentetor.Fentetor.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;

/**
 * The object is both the thread that accepts connections and the owner of the state that every
 * request thread reads. Construct it, which opens the socket, then start it so run begins
 * accepting, and end it with processExit.
 */
public class WebServer extends Thread {

    // icon dimensions and quality
    public static final int ICON_WIDTH = 20;
    public static final int ICON_HEIGHT = 20;
    /**
     * Bitmap.compress takes quality on a 0 to 100 scale. The 20 by 20 size and quality 100 apply
     * when sendThumbnailContent is asked for an icon, and the 180 by 120 size with quality 80
     * applies to the larger thumbnails.
     */
    public static final int ICON_QUALITY = 100;
    // thumbnail dimensions and quality
    public static final int THUMBNAIL_WIDTH = 180;
    public static final int THUMBNAIL_HEIGHT = 120;
    /**
     * Thumbnails are always encoded as JPEG at this quality, whatever format the source image has.
     */
    public static final int THUMBNAIL_QUALITY = 80;
    // thumbnail dimensions and quality for apps
    public static final int APP_THUMBNAIL_WIDTH = 72;
    public static final int APP_THUMBNAIL_HEIGHT = 72;
    /**
     * App icons taken from apk files use their own 72 by 72 size and full quality, separate from
     * the picture and film thumbnail settings.
     */
    public static final int APP_THUMBNAIL_QUALITY = 100;
    // default and maximum details per page
    public static final float DETAILS_PER_PAGE = 100;
    /**
     * Both are floats so that files.length / itemsPerPage in getHTMLDirectory divides in floating
     * point before Math.ceil. MAX_DETAILS_PER_PAGE replaces the default only for folder listings
     * that hold more entries than it while paging is off in the preferences.
     */
    public static final float MAX_DETAILS_PER_PAGE = 250;
    // colors
    private static final String S_HEADER_COLOR = "#FFA81E";
    /**
     * Starting values of mHeaderColor and mSubHeaderColor. getGradientStyle places each one as the
     * CSS background color under the shared gradient image.
     */
    private static final String S_SUB_HEADER_COLOR = "#B2B2B2";
    // web accessible resources
    public static final String R_LOGIN = "x99_fentetor_login";
    /**
     * Resource paths are matched as substrings of the request URI by
     * handleGetRequest(serverConnection, requestUri). Many of them are also written into the
     * generated HTML as literal strings, for example the parent folder and download icons in
     * getHTMLDirectory, so a changed constant must be changed in those literals too.
     */
    public static final String R_DOOB_RES = "/x99_fentetor_res/";
    public static final String R_COMMON_CSS = "/x99_fentetor_res/x99_fentetor_common_css.css";
    public static final String R_COMMON_JS = "/x99_fentetor_res/x99_fentetor_common_js.js";
    public static final String R_JQUERY_JS = "/x99_fentetor_res/x99_fentetor_jquery_latest.js";
    public static final String R_ONLOAD_JS = "/x99_fentetor_res/x99_fentetor_onload.js";
    public static final String R_HANDLERS_JS = "/x99_fentetor_res/x99_fentetor_handlers.js";
    public static final String R_SEARCH = "/x99_fentetor_res/x99_fentetor_search.png";
    public static final String R_WALLPAPER = "/x99_fentetor_res/x99_fentetor_wallpaper.png";
    public static final String R_RINGTONE = "/x99_fentetor_res/x99_fentetor_ringtone.png";
    public static final String R_INSTALL = "/x99_fentetor_res/x99_fentetor_install.png";
    public static final String R_HELP = "/x99_fentetor_res/x99_fentetor_help.png";
    public static final String R_GRID = "/x99_fentetor_res/x99_fentetor_grid.png";
    public static final String R_ANDROIDPIT = "/x99_fentetor_res/x99_fentetor_androidpit.png";
    public static final String R_SLIDEME = "/x99_fentetor_res/x99_fentetor_slideme.png";
    public static final String R_ANDROID_MARKET = "/x99_fentetor_res/x99_fentetor_android_market.png";
    public static final String R_AMAZON_APPSTORE = "/x99_fentetor_res/x99_fentetor_amazon_appstore.png";
    /**
     * These names carry no leading resource folder and are requested relative to the current page.
     * Because matching is a substring test, a request such as
     * "/sdcard/Music/x99_fentetor_progress.xml" still matches from any folder depth.
     */
    public static final String R_BATT_REMAINING = "x99_fentetor_batt_remaining.xml";
    public static final String R_WIFI_SIGNAL_STRENGTH = "x99_fentetor_wifi_signal_strength.xml";
    public static final String R_PLAYLIST = "/x99_fentetor_res/x99_fentetor_playlist.png";
    public static final String R_RESCAN_MEDIA = "x99_fentetor_rescan_media.xml";
    public static final String R_POP_CSS = "/x99_fentetor_res/x99_fentetor_pop.css";
    public static final String R_POP_JS = "/x99_fentetor_res/x99_fentetor_jquery_pop.js";
    public static final String R_MULTIFILE_JS = "/x99_fentetor_res/x99_fentetor_jquery_multifile.js";
    public static final String R_BACKGROUND = "/x99_fentetor_res/x99_fentetor_background.png";
    public static final String R_DOWNLOAD = "/x99_fentetor_res/x99_fentetor_download.png";
    public static final String R_SHADOW = "/x99_fentetor_res/x99_fentetor_shadow.png";
    public static final String R_UPLOAD = "/x99_fentetor_res/x99_fentetor_upload.png";
    public static final String R_CAMERA = "/x99_fentetor_res/x99_fentetor_camera.png";
    public static final String R_SWFUPLOAD_SWF = "/x99_fentetor_res/x99_fentetor_swfupload.swf";
    public static final String R_SWFUPLOAD_CSS = "/x99_fentetor_res/x99_fentetor_swfupload.css";
    public static final String R_SWFUPLOAD_JS = "/x99_fentetor_res/x99_fentetor_swfupload.js";
    public static final String R_SWFUPLOAD_QUEUE_JS = "/x99_fentetor_res/x99_fentetor_swfupload.queue.js";
    public static final String R_SWFUPLOAD_OBJECT_JS = "/x99_fentetor_res/x99_fentetor_swfupload.swfobject.js";
    public static final String R_PROGRESS = "x99_fentetor_progress.xml";
    public static final String R_PROGRESS_1 = "x99_fentetor_progress_1.png";
    public static final String R_PROGRESS_2 = "x99_fentetor_progress_2.png";
    /**
     * Browsers fetch favicon.ico on their own. It is sent with cache set to false, so the response
     * carries no Cache-Control header.
     */
    public static final String R_FAVICON = "favicon.ico";
    public static final String R_CLOSE = "/x99_fentetor_res/x99_fentetor_close.png";
    public static final String R_PARENTDIR = "/x99_fentetor_res/x99_fentetor_parentdir.png";
    public static final String R_FOLDER = "/x99_fentetor_res/x99_fentetor_folder.png";
    public static final String R_PICTURE = "/x99_fentetor_res/x99_fentetor_picture.png";
    public static final String R_FILM = "/x99_fentetor_res/x99_fentetor_film.png";
    public static final String R_MUSIC = "/x99_fentetor_res/x99_fentetor_music.png";
    public static final String R_PDF = "/x99_fentetor_res/x99_fentetor_pdf.png";
    public static final String R_WORD = "/x99_fentetor_res/x99_fentetor_word.png";
    public static final String R_EXCEL = "/x99_fentetor_res/x99_fentetor_excel.png";
    public static final String R_POWERPOINT = "/x99_fentetor_res/x99_fentetor_powerpoint.png";
    public static final String R_CSV = "/x99_fentetor_res/x99_fentetor_csv.png";
    public static final String R_ZIP = "/x99_fentetor_res/x99_fentetor_zip.png";
    public static final String R_PAGE = "/x99_fentetor_res/x99_fentetor_page.png";
    public static final String R_MINI_FACEBOOK = "/x99_fentetor_res/x99_fentetor_mini_facebook.png";
    public static final String R_MINI_TWITTER = "/x99_fentetor_res/x99_fentetor_mini_twitter.png";
    public static final String R_MINI_BLOGGER = "/x99_fentetor_res/x99_fentetor_mini_blogger.png";
    public static final String R_WEB = "/x99_fentetor_res/x99_fentetor_web.png";
    public static final String R_ASC = "/x99_fentetor_res/x99_fentetor_asc.png";
    public static final String R_DESC = "/x99_fentetor_res/x99_fentetor_desc.png";
    public static final String R_DELETE = "/x99_fentetor_res/x99_fentetor_delete.png";
    public static final String R_COPY = "/x99_fentetor_res/x99_fentetor_copy.png";
    public static final String R_COMPRESS = "/x99_fentetor_res/x99_fentetor_compress.png";
    public static final String R_UNCOMPRESS = "/x99_fentetor_res/x99_fentetor_uncompress.png";
    public static final String R_THUMBNAILS = "/x99_fentetor_res/x99_fentetor_thumbnails.png";
    public static final String R_RENAME = "/x99_fentetor_res/x99_fentetor_rename.png";
    public static final String R_FILE_PROGRESS_JS = "/x99_fentetor_res/x99_fentetor_fileprogress.js";
    public static final String R_GRADIENT = "/x99_fentetor_res/x99_fentetor_gradient.png";
    public static final String R_EXPAND = "/x99_fentetor_res/x99_fentetor_expand.png";
    public static final String R_PRETTY_PHOTO_CSS = "/x99_fentetor_res/x99_fentetor_pretty_photo.css";
    public static final String R_PRETTY_PHOTO_JS = "/x99_fentetor_res/x99_fentetor_jquery_pretty_photo.js";
    public static final String R_BREADCRUMB = "/x99_fentetor_res/x99_fentetor_breadcrumb.jpg";
    public static final String R_SIZE = "/x99_fentetor_res/x99_fentetor_size.png";
    public static final String R_COLLAPSE = "/x99_fentetor_res/x99_fentetor_collapse.png";
    public static final String R_DETAILS = "/x99_fentetor_res/x99_fentetor_details.png";
    public static final String R_CANCEL_BUTTON = "/x99_fentetor_res/x99_cancelbutton.gif";
    // themed sprite sheets and images
    public static final String R_DEFAULT_SPRITE = "/x99_fentetor_res/default/sprite.png";
    public static final String R_DEFAULT_LOADER = "/x99_fentetor_res/default/loader.gif";
    public static final String R_DEFAULT_SPRITE_X = "/x99_fentetor_res/default/sprite_x.png";
    public static final String R_DEFAULT_SPRITE_Y = "/x99_fentetor_res/default/sprite_y.png";
    public static final String R_DEFAULT_SPRITE_PREV = "/x99_fentetor_res/default/sprite_prev.png";
    public static final String R_DEFAULT_SPRITE_NEXT = "/x99_fentetor_res/default/sprite_next.png";
    public static final String R_DEFAULT_DEFAULT_THUMB = "/x99_fentetor_res/default/default_thumb.png";
    public static final String R_LIGHT_SQUARE_SPRITE = "/x99_fentetor_res/light_square/sprite.png";
    public static final String R_LIGHT_SQUARE_LOADER = "/x99_fentetor_res/light_square/loader.gif";
    public static final String R_LIGHT_SQUARE_BTN_PREVIOUS = "/x99_fentetor_res/light_square/btnPrevious.png";
    public static final String R_LIGHT_SQUARE_BTN_NEXT = "/x99_fentetor_res/light_square/btnNext.png";
    public static final String R_LIGHT_SQUARE_DEFAULT_THUMBNAIL = "/x99_fentetor_res/light_square/default_thumbnail.gif";
    public static final String R_DARK_SQUARE_SPRITE = "/x99_fentetor_res/dark_square/sprite.png";
    public static final String R_DARK_SQUARE_LOADER = "/x99_fentetor_res/dark_square/loader.gif";
    public static final String R_DARK_SQUARE_BTN_PREVIOUS = "/x99_fentetor_res/dark_square/btnPrevious.png";
    public static final String R_DARK_SQUARE_BTN_NEXT = "/x99_fentetor_res/dark_square/btnNext.png";
    public static final String R_DARK_SQUARE_CONTENT_PATTERN = "/x99_fentetor_res/dark_square/contentPattern.png";
    public static final String R_DARK_SQUARE_DEFAULT_THUMBNAIL = "/x99_fentetor_res/dark_square/default_thumbnail.gif";
    public static final String R_LIGHT_ROUNDED_SPRITE = "/x99_fentetor_res/light_rounded/sprite.png";
    public static final String R_LIGHT_ROUNDED_LOADER = "/x99_fentetor_res/light_rounded/loader.gif";
    public static final String R_LIGHT_ROUNDED_BTN_PREVIOUS = "/x99_fentetor_res/light_rounded/btnPrevious.png";
    public static final String R_LIGHT_ROUNDED_BTN_NEXT = "/x99_fentetor_res/light_rounded/btnNext.png";
    public static final String R_LIGHT_ROUNDED_DEFAULT_THUMBNAIL = "/x99_fentetor_res/light_rounded/default_thumbnail.gif";
    public static final String R_DARK_ROUNDED_SPRITE = "/x99_fentetor_res/dark_rounded/sprite.png";
    public static final String R_DARK_ROUNDED_LOADER = "/x99_fentetor_res/dark_rounded/loader.gif";
    public static final String R_DARK_ROUNDED_BTN_PREVIOUS = "/x99_fentetor_res/dark_rounded/btnPrevious.png";
    public static final String R_DARK_ROUNDED_BTN_NEXT = "/x99_fentetor_res/dark_rounded/btnNext.png";
    public static final String R_DARK_ROUNDED_CONTENT_PATTERN = "/x99_fentetor_res/dark_rounded/contentPattern.png";
    public static final String R_DARK_ROUNDED_DEFAULT_THUMBNAIL = "/x99_fentetor_res/dark_rounded/default_thumbnail.gif";
    public static final String R_FACEBOOK_SPRITE = "/x99_fentetor_res/facebook/sprite.png";
    public static final String R_FACEBOOK_LOADER = "/x99_fentetor_res/facebook/loader.gif";
    public static final String R_FACEBOOK_BTN_PREVIOUS = "/x99_fentetor_res/facebook/btnPrevious.png";
    public static final String R_FACEBOOK_BTN_NEXT = "/x99_fentetor_res/facebook/btnNext.png";
    public static final String R_FACEBOOK_DEFAULT_THUMBNAIL = "/x99_fentetor_res/facebook/default_thumbnail.gif";
    public static final String R_FACEBOOK_CONTENT_PATTERN_BOTTOM = "/x99_fentetor_res/facebook/contentPatternBottom.png";
    public static final String R_FACEBOOK_CONTENT_PATTERN_LEFT = "/x99_fentetor_res/facebook/contentPatternLeft.png";
    public static final String R_FACEBOOK_CONTENT_PATTERN_TOP = "/x99_fentetor_res/facebook/contentPatternTop.png";
    public static final String R_FACEBOOK_CONTENT_PATTERN_RIGHT = "/x99_fentetor_res/facebook/contentPatternRight.png";
    // queries
    public static final String Q_DELETE = "1";
    public static final String Q_COPY = "2";
    public static final String Q_ZIP = "3";
    public static final String Q_UNZIP = "4";
    public static final String Q_ZIP_DOWNLOAD = "5";
    public static final String Q_OVERWRITE = "6";
    /**
     * The name of the query key that carries the numeric action codes. QueryManager.getValue
     * returns "" when the key is absent, so a request without it has an empty action.
     */
    public static final String Q_ACTION = "action";
    /**
     * Order codes come in descending and ascending pairs. The active column header in
     * getHTMLDirectory links to the other member of its pair, so clicking the same header twice
     * reverses the sort.
     */
    public static final String Q_LAST_MOD_DESC = "7";
    public static final String Q_LAST_MOD_ASC = "8";
    public static final String Q_NAME_DESC = "9";
    public static final String Q_NAME_ASC = "10";
    public static final String Q_SIZE_DESC = "11";
    public static final String Q_SIZE_ASC = "12";
    public static final String Q_MULTI_DELETE = "13";
    public static final String Q_MULTI_ZIP = "14";
    public static final String Q_TYPE_DESC = "15";
    public static final String Q_TYPE_ASC = "16";
    public static final String Q_NEW_FOLDER = "17";
    public static final String Q_MULTI_DOWNLOAD = "18";
    /**
     * Sends the file as a download and then deletes it from the device.
     */
    public static final String Q_DELETE_AFTER = "19";
    public static final String Q_STREAM_MEDIA = "20";
    public static final String Q_RENAME = "21";
    public static final String Q_INSTALL = "22";
    public static final String Q_DETAILS = "23";
    public static final String Q_THUMBS = "24";
    public static final String Q_THUMBNAIL = "25";
    public static final String Q_SIZE = "26";
    public static final String Q_EXPLORE = "27";
    public static final String Q_PICTURE = "28";
    public static final String Q_VIDEO = "29";
    public static final String Q_MUSIC = "30";
    public static final String Q_SEARCHING = "31";
    public static final String Q_RINGTONE = "32";
    public static final String Q_GALLERY = "33";
    public static final String Q_MULTI_UNZIP = "34";
    public static final String Q_MULTI_COPY = "35";
    public static final String Q_HIDE_MEDIA = "36";
    public static final String Q_UNHIDE_MEDIA = "37";
    public static final String Q_GRID = "38";
    public static final String Q_WALLPAPER = "39";
    public static final String Q_ICON_THUMBNAIL = "40";
    /**
     * Keys, not codes: homedir, view, search, mode, page, order and name are looked up by name in
     * QueryManager. A homedir value from a logged-in client changes the root for all later
     * requests.
     */
    public static final String Q_HOME_DIR = "homedir";
    public static final String Q_VIEW = "view";
    public static final String Q_SEARCH = "search";
    public static final String Q_MODE = "mode";
    public static final String Q_PAGE = "page";
    public static final String Q_ORDER = "order";
    public static final String Q_FIRST = "A";
    public static final String Q_NAME = "name";
    // wifi signal strength xml template
    public static final String XML_WIFI_SIGNAL_STRENGTH_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><WIFISIGNALSTRENTH>%s</WIFISIGNALSTRENTH></DOCUMENT>";
    // batt remaining xml template
    public static final String XML_BATT_REMAINING_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><BATTREMAINING>%s</BATTREMAINING></DOCUMENT>";
    // directory size template
    public static final String XML_DIRECTORY_SIZE_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><SIZE>%s</SIZE></DOCUMENT>";
    // progress xml template
    public static final String XML_PROGRESS_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><PROGRESS>%d</PROGRESS></DOCUMENT>";
    /**
     * Each XML template has one placeholder for String.format. XML_PROGRESS_TEMPLATE uses %d for
     * the int mProgress, while the others take a string argument.
     */
    public static final String XML_RESCAN_MEDIA_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><STATUS>%s</STATUS></DOCUMENT>";
    /**
     * A TrustManager that logs and delegates to the platform's default trust manager.
     */
    private static TrustManager[] trustAllManager = new TrustManager[]{new X509TrustManager() {

        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            Log.i("fentetor", "getAcceptedIssuers");
            return defaultTrustManager().getAcceptedIssuers();
        }

        public void checkClientTrusted(
                java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
            Log.i("fentetor", "checkClientTrusted" + certs.length + " authtype" + authType);
            for (int i = 0; i < certs.length; i++) {
                Log.i("fentetor", "Certificate [" + i + "] =>" + certs[i].toString());
            }
            defaultTrustManager().checkClientTrusted(certs, authType);
        }

        public void checkServerTrusted(
                java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
            Log.i("fentetor", "checkServerTrusted" + " certs count" + certs.length);
            defaultTrustManager().checkServerTrusted(certs, authType);
        }
    }};

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No default X509TrustManager");
    }
    // comparators for the various sort modes
    /**
     * Comparator for <code>long</code> date - sorts newest to oldest
     */
    Comparator<File> mLastModDesc = new Comparator<File>() {

        // Long.valueOf(...).compareTo compares the two timestamps without subtracting them, so no
        // long result has to be narrowed to int. Passing f2 before f1 gives newest first.
        public int compare(File f1, File f2) {
            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
        }
    };
    /**
     * Comparator for <code>long</code> date - sorts oldest to newest
     */
    Comparator<File> mLastModAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Same comparison with f1 first, so the oldest timestamp comes first.
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        }
    };
    /**
     * Comparator for <code>long</code> length - sorts largest to smallest
     */
    Comparator<File> mSizeDesc = new Comparator<File>() {

        // File.length returns 0 for a file that does not exist, so such entries sort as if they
        // were empty.
        public int compare(File f1, File f2) {
            return Long.valueOf(f2.length()).compareTo(f1.length());
        }
    };
    /**
     * Comparator for <code>long</code> length - sorts smallest to largest
     */
    Comparator<File> mSizeAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Smallest first, using the same boxed comparison as the descending version.
            return Long.valueOf(f1.length()).compareTo(f2.length());
        }
    };
    /**
     * Comparator for <code>String</code> name - sorts Z to A
     */
    Comparator<File> mNameDesc = new Comparator<File>() {

        // compareToIgnoreCase ignores case, so "apple" sorts before "Banana" even though
        // upper-case letters come first in plain string order. The swapped arguments give Z to A.
        public int compare(File f1, File f2) {
            return f2.getName().compareToIgnoreCase(f1.getName());
        }
    };
    /**
     * Comparator for <code>String</code> name - sorts A to Z
     */
    Comparator<File> mNameAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Case-insensitive A to Z. This is also the fallback order wherever no order code or
            // an unknown one is given.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };
    /**
     * Comparator for <code>String</code> file type - sorts Z to A
     */
    Comparator<File> mTypeDesc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Directories keep the "-" placeholder even when their names contain a dot, and files
            // without a dot also get "-", so both group together. For "report.PDF" the extension
            // is "PDF", compared without regard to case.
            String f1Ext = "-", f2Ext = "-";
            String f1St = f1.getName(), f2St = f2.getName();
            if (f1.isFile()) {
                f1Ext = (f1St.lastIndexOf(".") == -1) ? "-" : f1St.substring(f1St.lastIndexOf(".") + 1, f1St.length());
            }
            if (f2.isFile()) {
                f2Ext = (f2St.lastIndexOf(".") == -1) ? "-" : f2St.substring(f2St.lastIndexOf(".") + 1, f2St.length());
            }
            // The swapped operands put the later extension first, so "txt" files come before "png"
            // files.
            return f2Ext.compareToIgnoreCase(f1Ext);
        }
    };
    /**
     * Comparator for <code>String</code> file type - sorts A to Z
     */
    Comparator<File> mTypeAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            String f1Ext = "-", f2Ext = "-";
            String f1St = f1.getName(), f2St = f2.getName();
            if (f1.isFile()) {
                f1Ext = (f1St.lastIndexOf(".") == -1) ? "-" : f1St.substring(f1St.lastIndexOf(".") + 1, f1St.length());
            }
            if (f2.isFile()) {
                f2Ext = (f2St.lastIndexOf(".") == -1) ? "-" : f2St.substring(f2St.lastIndexOf(".") + 1, f2St.length());
            }
            // Example: "b.png" and "a.TXT" give "png" and "TXT". Since p comes before t when case
            // is ignored, "b.png" sorts first.
            return f1Ext.compareToIgnoreCase(f2Ext);
        }
    };
    // battery receiver
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // The values of the last battery broadcast. Both are -1 until the first broadcast arrives
        // and are kept only so onReceive can compute the share.
        int level = -1, scale = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra("level", -1);
            scale = intent.getIntExtra("scale", -1);
            // The share is computed in float before scaling, so level 50 on scale 100 gives 0.5 *
            // 100 = 50 and the string "50", where integer division would give 0. The text is what
            // sendXMLBattRemaining puts into its template.
            mBattRemaining = Integer.toString((int) ((level / (float) scale) * 100));
        }
    };
    // persistent vars
    protected Context mContext;
    /**
     * Holds either a plain ServerSocket or an SSLServerSocket, chosen in the constructor. run
     * loops while it is open, and processExit closes it to release a blocked accept.
     */
    protected ServerSocket mServerSocket;
    /**
     * Set to true by run and to false by processExit. run tests it together with the socket's
     * closed state each time around the loop.
     */
    protected boolean mServing;
    /**
     * Holds the MediaScannerConnection created by setRingtone, so its callbacks can reach the
     * connection to scan the file and later disconnect.
     */
    protected MediaScannerConnection mScanner;
    // preferences
    protected String mIP;
    /**
     * Used with mIP to build the absolute URLs written into media playlists.
     */
    protected int mPort;
    /**
     * Chooses the socket type in the constructor, the URL scheme in playlists, and whether
     * handleRequest closes or shuts down each connection.
     */
    protected boolean mSSL;
    /**
     * The session value compared against the browser's id cookie. It starts empty, and while it is
     * empty no client counts as logged in when a password is required.
     */
    protected String mCookie;
    // password protection
    protected boolean mRequirePassword;
    /**
     * Compared exactly and with case by handleLoginRequest against the decoded form value.
     */
    protected String mPassword;
    // multi-select file upload
    protected boolean mMultiSelectUpload;
    // action icons
    protected boolean mActionIcons;
    // pagination
    protected boolean mPaginate;
    // thumbs per page
    protected float mThumbsPerPage;
    /**
     * The root that URL paths are taken relative to in getWithoutRoot, getParentWithoutRoot and
     * the breadcrumbs. A logged-in homedir query replaces it for every later request of every
     * client. A homedir of "/" stores the empty string, which also makes isWithinRoot accept any
     * path.
     */
    protected String mExtMemory;
    /**
     * A copy of the starting root. homedir changes to mExtMemory leave it untouched.
     */
    protected String mOrigExtMemory;
    // image thumbs
    protected boolean mThumbIcons;
    // grid mode
    protected boolean mModesEnabled;
    // search icon
    protected boolean mSearchEnabled;
    // progress
    protected volatile int mProgress;
    // battery remaining
    protected String mBattRemaining;
    // threadpool
    protected ExecutorService mThreadPool;
    // show footer
    protected boolean mShowFooter;
    // colors
    protected String mHeaderColor;
    /**
     * Sub-header color for column headers, pagination rows, the footer and the mode bar.
     */
    protected String mSubHeaderColor;
	// This will be used to store the location
	// of the DCIM camera folder
	protected File mDCIMCameraFile;

	/**
	 * The socket is opened here rather than in run, so a busy port or an unreadable key store
	 * makes the constructor throw before the thread is ever started. Preferences are read once at
	 * this point, so later changes to them take effect only in a new instance.
	 */
	public WebServer(final Context context, final String prefsName, final String ip, final int port, final boolean ssl) throws IOException, 
		NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		
		// Run the server at the highest thread priority
		setPriority(Thread.MAX_PRIORITY);
		
		mContext = context;
		mIP = ip;
		mPort = port;
		
		mSSL = ssl;
		
		if(!mSSL) {
			
			// If SSL is not enabled, we create a ServerSocket instead
			// of a SSLServerSocket
			mServerSocket = new ServerSocket(mPort);
			
		}else {
			
			// The TLS context is built from a key store in the app's raw resources. The same fixed
			// password string unlocks both the store and the key inside it.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			// The raw resource must be in the platform's default key store format, or load throws
			// and the constructor fails.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream keyStoreIS = mContext.getResources().openRawResource(R.raw.fentetor);
			keyStore.load(keyStoreIS, "KEYSTORE_PASSWORD".toCharArray());
			keyStoreIS.close();
			
			String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultAlgorithm);
			kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
			
			// The key managers present the server certificate to connecting browsers.
			KeyManager [] kms = kmf.getKeyManagers();
			
			// Default trust managers
			sslContext.init(kms, null, new SecureRandom());
			
			SSLServerSocketFactory sslssf = sslContext.getServerSocketFactory();
			// Passing null as the trust managers above makes SSLContext use the platform defaults.
			// This side acts as the server, so they matter only if a client presents a
			// certificate.
			mServerSocket = (SSLServerSocket) sslssf.createServerSocket(mPort);
			
		}
		
		// Allows the server to bind to the port again right away
		// if terminated
		mServerSocket.setReuseAddress(true);
		
		mScanner = null;
		
		// Each preference falls back to the default held in the app resources when its key is
		// absent.
		SharedPreferences settings = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		mRequirePassword = settings.getBoolean(mContext.getResources().getString(R.string._requirePasswordKey),
			mContext.getResources().getBoolean(R.bool._requirePasswordDef));
		mPassword = settings.getString(mContext.getResources().getString(R.string._passwordKey), 
			mContext.getResources().getString(R.string._passwordDef));
		mMultiSelectUpload = settings.getBoolean(mContext.getResources().getString(R.string._multiSelectUploadKey),
			mContext.getResources().getBoolean(R.bool._multiSelectUploadDef));
		mActionIcons = settings.getBoolean(mContext.getResources().getString(R.string._actionIconsKey),
			mContext.getResources().getBoolean(R.bool._actionIconsDef));
		mPaginate = settings.getBoolean(mContext.getResources().getString(R.string._alwaysPaginateKey),
			mContext.getResources().getBoolean(R.bool._alwaysPaginateDef));
		// The page size is stored as a string, so a non-numeric value makes Float.parseFloat throw
		// NumberFormatException out of the constructor.
		mThumbsPerPage = Float.parseFloat(settings.getString(mContext.getResources().getString(R.string._thumbsPerPageKey),
			mContext.getResources().getString(R.string._thumbsPerPageDef)));
		mThumbIcons = settings.getBoolean(mContext.getResources().getString(R.string._thumbIconsKey),
			mContext.getResources().getBoolean(R.bool._thumbIconsDef));
		
		// When the WebServer is started, these will always be true
		mModesEnabled = true;
		// Both flags only ever receive the value true here, so the mode icons and the search form
		// always appear on directory pages.
		mSearchEnabled = true;
		
		// This will be the cookie we supply or request from
		// the browser
		mCookie = "";
		
		// Representation of upload progress
		mProgress = 0;
		
		// Allows up to 50 threads to serve up to 50 clients
		// at once
		mThreadPool = Executors.newFixedThreadPool(50);
		
		// By default will show the general purpose
		// footer
		mShowFooter = true;
		
		// Captured once at start. handleRequest may later overwrite mExtMemory, while
		// mOrigExtMemory keeps this first value.
		mExtMemory = MemoryUtils.externalMemoryName();
		mOrigExtMemory = mExtMemory;
		
		mHeaderColor = S_HEADER_COLOR;
		mSubHeaderColor = S_SUB_HEADER_COLOR;
		
		// This will point to the DCIM camera folder
		mDCIMCameraFile = null;
		
		// The receiver will handle battery change events...
		mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
	}
	
	// Stops serving, unregisters the battery receiver and releases
	// the socket and thread pool
	public void processExit() {
		
		// The flag is cleared first, so that once the socket close below wakes run, the loop does
		// not accept again.
		mServing = false;
		
		// Unregister the battery receiver
		mContext.unregisterReceiver(batteryReceiver);
		
		// mContext is cleared only after unregistering, because unregisterReceiver needs it.
		mContext = null;
		
		// Closing makes a blocked accept in run throw, which run catches. run then leaves its loop
		// because the socket reports closed. Any error from close is ignored.
		try {
			
			// Also shut down the server socket
			mServerSocket.close();
			
		}catch(Exception e) {}
		
		// Shutdown the thread pool as well
		mThreadPool.shutdown();
		
	}
	
	@Override 
	public void run() {
		
		// The server will continuously listen on the port, until processExit closes it
		mServing = true;
		
		// Exceptions from accept are printed and the loop carries on, so one failed accept does
		// not stop the server. Only a closed socket or a cleared flag ends the loop.
		while(mServing && !mServerSocket.isClosed()) {
			
			try {
				
				// Services incoming HTTP requests
				final Socket socket = mServerSocket.accept();
				
				// Each connection is handled on a pool thread, so a slow client does not hold up
				// accept. When all 50 threads are busy, new tasks wait in the fixed pool's
				// unbounded queue while accept keeps running.
				mThreadPool.execute(new Runnable() {
					
					@Override
					public void run() {
				
						try {
							
							// handleRequest closes or shuts down its HttpCore connection on the
							// normal path. Closing the raw socket here as well covers the case
							// where it threw before reaching that point.
							handleRequest(socket);
							socket.close();
							
						}catch(Exception e) {
							
							e.printStackTrace();
							
							// The close is retried on the failure path so the client is not left
							// waiting. An error from this second close is only printed.
							try {
								socket.close();
							}catch(Exception e2) {
								e2.printStackTrace();
							}
							
						}
						
					}
				});
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	// Looks up the DCIM camera directory on a background thread
	// and stores it in mDCIMCameraFile
	public void locateDCIMCameraDirectory() {
		
		// The lookup runs off the calling thread. Until it finishes, mDCIMCameraFile is null, and
		// getHTMLDirectory leaves out the camera link and does not open that folder as thumbnails
		// automatically.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mDCIMCameraFile = MemoryUtils.getDCIMCameraDirectory(mContext);
				
			}
			
		}).start();
		
	}
	
	/**
	 * Serves one request per connection. The connection is flushed and closed at the end, so
	 * keep-alive is never used, and every handler must write its complete response before
	 * returning.
	 */
	public void handleRequest(Socket socket) throws Exception {
		
		// Binding wraps the accepted socket in HttpCore's parser and writer with default
		// parameters.
		DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
		serverConnection.bind(socket, new BasicHttpParams());
		// Only the header is read here. Handlers that need the body, such as uploads, logins and
		// multi-file actions, read it later from the same connection, which is why
		// serverConnection is passed down.
		HttpRequest request = serverConnection.receiveRequestHeader();
		RequestLine requestLine = request.getRequestLine();
		
		String path = requestLine.getUri();
		try {
			// The whole URI is decoded, query included, before the "?" is looked for. A decoding
			// failure, such as a "%" not followed by two hex digits, falls back to the root path
			// and drops the query entirely.
			path = fullyDecodeString(path);
		}catch(Exception e) {
			e.printStackTrace();
			path = "/";
		}
		// Defaults for a request with no query: no action, no home directory change, and nothing
		// to carry into later links.
		String action = "";
		String homeDir = "";
		String persistantQuery = "";
		
		// Strip the leading slash
		if(path.substring(0, 1).equals("/")) {
			// Without the leading slash, path is relative, for example "Music/a.mp3". modifyPath
			// later puts a slash back in front to make it absolute.
			path = path.substring(1);
		}
		
		// Example: "Music/?view=24&page=2" gives the action text "view=24&page=2", and after
		// trimming the path is "Music/".
		int qu = path.indexOf("?");
		QueryManager queryManager = null;
		if(qu != -1) {
			
			action = path.substring(qu + 1);
			// QueryManager splits the text at "&" and "="; the values are not decoded again,
			// because the whole URI already was.
			queryManager = new QueryManager(action);
			
			if(queryManager.hasValues()) {
				
				// Both values become "" when their keys are missing, so later equals calls never
				// see null.
				action = queryManager.getValue(Q_ACTION);
				homeDir = queryManager.getValue(Q_HOME_DIR);
				
				// Query values can be added at this point
				// and will be added to some of the links
				// on the webserver pages for persistance... 
				String order = queryManager.getValue(Q_ORDER);
				// persistantQuery collects order, view, page and mode with "&amp;" separators so
				// it can be placed inside HTML attributes as it is. For order=10 and view=24 it
				// becomes "order=10&amp;view=24".
				if(!order.equals("")) {
					persistantQuery += Q_ORDER + "=" + order;
				}
				
				String view = queryManager.getValue(Q_VIEW);
				if(!view.equals("")) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + Q_VIEW + "=" + view;
				}
				
				String page = queryManager.getValue(Q_PAGE);
				if(!page.equals("")) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + Q_PAGE + "=" + page;
				}
				
				String mode = queryManager.getValue(Q_MODE);
				// The search mode is not carried forward, so links built from persistantQuery
				// leave the search results instead of repeating the search.
				if(!mode.equals("") && !mode.equals(Q_SEARCHING)) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + Q_MODE + "=" + mode;
				}
				
			}
			
			// We want to chop off the question mark
			// and everything after it
			path = path.substring(0, qu);
			
		}
		
		// curDir keeps the root-relative path, before modifyPath adds the slash. The handlers use
		// it to build redirects, breadcrumbs and form targets.
		String curDir = path;
		
		// Every request, whatever its method, must carry the
		// session cookie when a password is required
		boolean loggedIn;
		// When no password is required every request counts as logged in, and no cookie is read.
		if(mRequirePassword) {
			
			Header cookiesHeader = request.getFirstHeader("Cookie");
			// An empty mCookie means no session has been issued yet, so the check fails even if
			// the browser sends an id cookie.
			if(cookiesHeader != null && !mCookie.equals("")) {
				
				String cookies = cookiesHeader.getValue();
				// Everything after the first "id=" up to the end of the header, including any
				// cookies that follow it, is the text tested for the session value.
				String cookie = cookies.substring(cookies.indexOf("id=") + "id=".length());
				loggedIn = cookie.contains(mCookie);
				
			}else {
				loggedIn = false;
			}
			
		}else {
			loggedIn = true;
		}
		
		// If the home directory is set by a logged in client, it
		// becomes the external memory root
		if(loggedIn && !homeDir.equalsIgnoreCase("")) {
			// "/" is stored as the empty string, which makes the file-system root the listing
			// root. Any other value is stored exactly as sent.
			if(homeDir.equalsIgnoreCase("/")) {
				mExtMemory = "";
			}else {
				mExtMemory = homeDir;
			}
		}
		
		// Turn into full path with respect to external directory
		path = modifyPath(path);
		
		// Clients that are not logged in go to one handler whatever their method is, and it
		// receives the request line so it can tell a login POST from a plain page request.
		if(!loggedIn) {
			
			handleNotLoggedInGetRequest(serverConnection, path, curDir, persistantQuery, request, requestLine, loggedIn);
			
		}else {
			
			// HEAD is handled by the same code as GET, so it builds its response in the same way.
			if(requestLine.getMethod().equals("GET") || requestLine.getMethod().equals("HEAD")) {
				
				handleGetRequest(serverConnection, path, action, queryManager, curDir, persistantQuery, loggedIn);
				
			}else if(requestLine.getMethod().equals("POST")) {
				
				// The POST target is re-encoded segment by segment, so the redirect after a
				// multi-file action carries a valid Location.
				curDir = formatForMovedPermanently(curDir);
				
				// These five actions are processed as query requests,
				// all other posts go to the post handler
				if(action.equalsIgnoreCase(Q_MULTI_DELETE) || action.equalsIgnoreCase(Q_MULTI_ZIP) || action.equalsIgnoreCase(Q_MULTI_DOWNLOAD) || 
						action.equalsIgnoreCase(Q_MULTI_UNZIP) || action.equalsIgnoreCase(Q_MULTI_COPY)) {
					
					// These actions read their own multipart body and answer with a redirect, a
					// download or an error page.
					handleQueryRequest(serverConnection, request, path, action, queryManager, curDir, persistantQuery, loggedIn);
					
				}else {
					
					// Every other POST, such as an upload or the login form, receives the raw
					// socket as well as the connection.
					handlePostRequest(serverConnection, socket, request, path, action, curDir, persistantQuery, loggedIn);
					
				}
				
			}else {
				
				// Methods other than GET, HEAD and POST get a 404 reply.
				sendNotFound(serverConnection);
				
			}
			
		}
		
		// Flush the socket
		serverConnection.flush();
		
		// Pause briefly for Chrome and Safari clients
		Header userAgentHeader = request.getFirstHeader("User-Agent");
		// When the request has no User-Agent header, both the pause and the logging are skipped.
		if(userAgentHeader != null) {
			
			String userAgent = userAgentHeader.getValue();
			if(userAgent.toUpperCase().contains("CHROME") || userAgent.toUpperCase().contains("SAFARI")) {
				Thread.sleep(50);
				Thread.yield();
			}
			
			// Each User-Agent is printed to standard output, which Android routes to the system
			// log.
			System.out.println(userAgent);
			
		}
		
		// Close plain connections, shut down SSL ones
		if(!mSSL) {
			// close flushes and then closes gracefully; shutdown closes at once without flushing,
			// which is why the explicit flush above comes first.
			serverConnection.close();
		}else {
			serverConnection.shutdown();
		}
		
	}
	
	// Called when a client that is not logged in makes a request
	protected void handleNotLoggedInGetRequest(DefaultHttpServerConnection serverConnection, String path, String curDir, String persistantQuery, HttpRequest request,
			RequestLine requestLine, boolean loggedIn) throws IOException, HttpException {
		
	}
	
	// Handles the log out request
	protected void handleLogoutRequest(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
	}
	
	// Used to handle post requests that are not handled as query requests
	protected void handlePostRequest(DefaultHttpServerConnection serverConnection, Socket socket, HttpRequest request, String path, String query, String curDir,
			String persistantQuery, boolean loggedIn) throws IOException, HttpException, UnsupportedEncodingException {
		
	}
	
	// The GET request handler
	protected void handleGetRequest(DefaultHttpServerConnection serverConnection, String path, String action, QueryManager queryManager, String curDir,
			String persistantQuery, boolean loggedIn) throws IOException, HttpException, UnsupportedEncodingException {
		
	}
	
	// Gets a string resource, optionally escaped for HTML or JavaScript
	protected String gS(int id, boolean escapeHTML, boolean escapeJS) {
		// Strings are read from resources at call time, so they follow the device locale.
		String s = mContext.getResources().getString(id);
		s = s.replace("'", "'");
		if(escapeHTML) {
			// escapeHTML takes precedence: if both flags are set, only HTML escaping is applied.
			// With escapeJS alone, "Don't" becomes "Don\'t", ready to sit inside a single-quoted
			// script string.
			s = StringEscapeUtils.escapeHtml(s);
		}else if(escapeJS) {
			s = StringEscapeUtils.escapeJavaScript(s);
		}
		return s;
	}
	
	// Unescapes HTML entities, turns %27 and %20 into their characters
	// and then URL-decodes the result
	protected String fullyDecodeString(String encodedString) throws UnsupportedEncodingException {
		
		// Order matters: HTML entities are undone first, so "&amp;" in a link becomes "&" before
		// URL decoding. URLDecoder then also turns "+" into a space, so "My+Docs/a%20b" becomes
		// "My Docs/a b".
		encodedString = StringEscapeUtils.unescapeHtml(encodedString);
		
		encodedString = encodedString.replace("%27", "'");
		encodedString = encodedString.replace("%20", " ");
		// URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz".
		// handleRequest catches it and falls back to the root, while other callers let it
		// propagate.
		encodedString = URLDecoder.decode(encodedString, "utf8");
		
		return encodedString;
		
	}
	
	////////////////////
	// RESPONSE-BASED //
	////////////////////
	
	protected void sendOKNoContent(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		// A 200 reply with no entity. sendResponseEntity writes nothing when the response has
		// none.
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendFileContent(DefaultHttpServerConnection serverConnection, File file) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		// The extension is the text after the last dot, so "song.mp3" gives "mp3". A name without
		// a dot gives "-", which has no MIME mapping and so takes the fallback type below.
		String s = (file.getName().lastIndexOf(".") == -1 ? "-" : file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()));
		
		String contType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
		if(contType == null) {
			// Every extension without a mapping is sent with this one fixed type.
			contType = "application/x-fentetor";
		}
		
		response.setHeader("Content-Type", contType);
		// Content-Length comes from File.length, so the client knows where the body ends on this
		// connection.
		response.setHeader("Content-Length", "" + file.length());
		FileInputStream input = new FileInputStream(file);
		response.setEntity(new InputStreamEntity(input, file.length()));
		
		// The stream is closed in finally, whether the send succeeds or the client breaks off
		// partway through.
		try {
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		} finally {
			input.close();
		}
		
	}
	
	/**
	 * Works like sendFileContent, except that the Content-Disposition header makes the browser
	 * save the body under the file's own name instead of displaying it.
	 */
	protected void sendFileDownloadContent(DefaultHttpServerConnection serverConnection, File file) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		String s = (file.getName().lastIndexOf(".") == -1 ? "-" : file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()));
		
		String contType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
		if(contType == null) {
			contType = "application/x-fentetor";
		}
		
		response.setHeader("Content-Type", contType);
		
		// The important part...
		response.setHeader("Content-Disposition", "attachment; filename=" + "\"" + file.getName() + "\"");
		
		response.setHeader("Content-Length", "" + file.length());
		FileInputStream input = new FileInputStream(file);
		response.setEntity(new InputStreamEntity(input, file.length()));
		
		try {
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		} finally {
			input.close();
		}
		
	}
	
	/**
	 * Both Content-Length and the entity length come from available at the moment of the call, so
	 * the response is only as long as that value. With cache set, must-revalidate makes the
	 * browser check back once the 600 seconds have passed.
	 */
	protected void sendResourceContent(DefaultHttpServerConnection serverConnection, int resID, String mimeType, boolean cache) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		InputStream input = mContext.getResources().openRawResource(resID);
		
		if(cache) {
			// 60 * 10 = 10 minutes
			response.setHeader("Cache-Control", "max-age=600, must-revalidate");
		}
		
		// The length header is set before the type header, but the order of the two makes no
		// difference to the reply.
		response.setHeader("Content-Length", "" + input.available());
		response.setHeader("Content-Type", mimeType);
		response.setEntity(new InputStreamEntity(input, input.available()));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	// This sends arbitrary HTML to the server connection wrapped in the HTML template
	// for Fentetor
	protected void sendHTMLContent(DefaultHttpServerConnection serverConnection, String html, boolean loggedIn) throws IOException, HttpException {
		
		// no-store keeps generated listings out of the browser cache, so a page reflects a delete
		// or upload as soon as the redirect reloads it.
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Content-Type", "text/html");
		// The page body is the single argument to String.format, so "%" characters inside html are
		// copied unchanged. Only the template text is parsed as a format string.
		response.setEntity(new StringEntity(String.format(getHTMLTemplate(loggedIn), html)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	/**
	 * Same headers as sendHTMLContent, but the html is sent as it is, without the page template
	 * around it.
	 */
	protected void sendRawHTMLContent(DefaultHttpServerConnection serverConnection, String html) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Content-Type", "text/html");
		response.setEntity(new StringEntity(html));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendNotFound(DefaultHttpServerConnection serverConnection) throws UnsupportedEncodingException, HttpException, IOException {
		
		// The body is the plain text "NOT FOUND", with no template and no Content-Type header set
		// here.
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 404, "NOT FOUND");
		StringEntity entity = new StringEntity("NOT FOUND");
		response.setEntity(entity);
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendMovedPermanently(DefaultHttpServerConnection serverConnection, String location) throws UnsupportedEncodingException, HttpException, IOException {
		
		// Only a header is sent: this response has no entity, so sendResponseEntity is not called.
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 301, "Moved Permanently");
		response.setHeader("Cache-Control", "no-cache");
		// Location is used as given, so callers pass a path that is already encoded, such as one
		// built by formatForMovedPermanently and getRedirectLocation.
		response.setHeader("Location", location);
		response.setHeader("Content-Type", "text/html");
		serverConnection.sendResponseHeader(response);
		
	}
	
	protected void sendXMLProgress(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		// mProgress is read once while formatting. The upload listener updates it on the thread
		// that receives the upload, so a polling client sees the latest percentage from 0 to 100.
		response.setEntity(new StringEntity(String.format(XML_PROGRESS_TEMPLATE, mProgress)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendXMLBattRemaining(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		// mBattRemaining holds the text last set by the battery receiver.
		response.setEntity(new StringEntity(String.format(XML_BATT_REMAINING_TEMPLATE, mBattRemaining)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	@SuppressWarnings("deprecation")
	protected void sendWiFiSignalStrength(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		// A failure to get the service is printed, and rssi then stays 0.
		WifiManager wifiManager = null;
		
		try {
			wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// getRssi reports the signal in dBm, which is a negative number for a real connection.
		int rssi = 0;
		if(wifiManager != null) {
			rssi = wifiManager.getConnectionInfo().getRssi();
		}
		
		// The ladder maps dBm to percent in 5-point steps, each 2.25 dBm wide, from -97.75 and
		// below as 0 up to above -55 as 100. Example: -70 is above -70.75 and at most -68.5, so it
		// gives 65.
		String percentage = "N/A";
		if(rssi <= -97.75d) {
			percentage = "0";
		}else if(rssi > -97.75d && rssi <= -95.5d) {
			percentage = "5";
		}else if(rssi > -95.5d && rssi <= -93.25d) {
			percentage = "10";
		}else if(rssi > -93.25d && rssi <= -91d) {
			percentage = "15";
		}else if(rssi > -91d && rssi <= -88.75d) {
			percentage = "20";
		}else if(rssi > -88.75d && rssi <= -86.5d) {
			percentage = "25";
		}else if(rssi > -86.5d && rssi <= -84.25d) {
			percentage = "30";
		}else if(rssi > -84.25d && rssi <= -82d) {
			percentage = "35";
		}else if(rssi > -82d && rssi <= -79.75d) {
			percentage = "40";
		}else if(rssi > -79.75d && rssi <= -77.5d) {
			percentage = "45";
		}else if(rssi > -77.5d && rssi <= -75.25d) {
			percentage = "50";
		}else if(rssi > -75.25d && rssi <= -73d) {
			percentage = "55";
		}else if(rssi > -73d && rssi <= -70.75d) {
			percentage = "60";
		}else if(rssi > -70.75d && rssi <= -68.5d) {
			percentage = "65";
		}else if(rssi > -68.5d && rssi <= -66.25d) {
			percentage = "70";
		}else if(rssi > -66.25d && rssi <= -64d) {
			percentage = "75";
		}else if(rssi > -64d && rssi <= -61.75d) {
			percentage = "80";
		}else if(rssi > -61.75d && rssi <= -59.5d) {
			percentage = "85";
		}else if(rssi > -59.5d && rssi <= -57.25d) {
			percentage = "90";
		}else if(rssi > -57.25d && rssi <= -55d) {
			percentage = "95";
		}else if(rssi > -55d) {
			percentage = "100";
		}
		
		response.setEntity(new StringEntity(String.format(XML_WIFI_SIGNAL_STRENGTH_TEMPLATE, percentage)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}

	/**
	 * The zip archive is built from files with base as its reference folder. No Content-Length is
	 * set, so the body is whatever StreamingZIPEntity writes, and the download is named after a
	 * timestamp from MemoryUtils.
	 */
	protected void sendZipFiles(
			final DefaultHttpServerConnection serverConnection,
			File[] files, File base) throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ MemoryUtils.getTimestamp() + ".zip\"");
		// The entity is handed to the connection as it is, and the zip content is produced when
		// sendResponseEntity writes it.
		response.setEntity(new StreamingZIPEntity(files, base));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	/**
	 * The download is named after the last element of dir, so "/sdcard/DCIM" is saved as
	 * "DCIM.zip".
	 */
	protected void sendZipDirectory(
			final DefaultHttpServerConnection serverConnection, String dir)
			throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/zip");
		// Like sendZipFiles, no Content-Length is set for the zip.
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ (new File(dir)).getName() + ".zip\"");
		response.setEntity(new StreamingZIPEntity(dir));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	/**
	 * Chooses the image by file type. Pictures and films get a 20 by 20 icon when icon is true and
	 * a 180 by 120 thumbnail otherwise, and apk files get their app icon at icon size or at 72 by
	 * 72. Where no bitmap can be made, a built-in PNG is sent instead.
	 */
	protected void sendThumbnailContent(
			final DefaultHttpServerConnection serverConnection, File file,
			boolean icon) throws IOException, HttpException {
		if (icon
				&& MemoryUtils.checkExtInList(file, mContext.getResources()
						.getStringArray(R.array.picture))) {
			Bitmap rbm = null;
			// Build.VERSION.SDK is the API level as a string. Below level 5 rbm stays null, so
			// picture icons fall back to the built-in picture image.
			if (Integer.parseInt(Build.VERSION.SDK) >= 5)
				rbm = StaticWraps.PicThumbnailWrap.getMicroThumbnail(
						mContext, file.getAbsolutePath(), ICON_HEIGHT, ICON_WIDTH);
			if (rbm == null) {
				sendResourceContent(serverConnection, R.raw.picture,
						"image/png", false);
			} else {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// Icons are encoded as JPEG even when the source is a PNG, so any transparency is
				// lost. Content-Length comes from the encoded bytes.
				rbm.compress(Bitmap.CompressFormat.JPEG, ICON_QUALITY, output);
				HttpResponse response = new BasicHttpResponse(
						new HttpVersion(1, 1), 200, "OK");
				response.setHeader("Content-Type", "image/jpeg");
				response.setHeader("Content-Length", output.size() + "");
				response.setEntity(new ByteArrayEntity(output.toByteArray()));
				serverConnection.sendResponseHeader(response);
				serverConnection.sendResponseEntity(response);
			}
		} else if (MemoryUtils.checkExtInList(file, mContext.getResources()
				.getStringArray(R.array.picture))) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Decoding only the bounds reads the header without allocating pixels. A width or
			// height of -1 means the file could not be decoded, and the IOException makes the
			// caller send a generic image.
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (options.outWidth == -1 || options.outHeight == -1)
				throw new IOException();
			// When needsScaling returns false, the original file is sent unchanged and without
			// re-encoding.
			if (!GeneralUtils.needsScaling(file.getAbsolutePath(),
					THUMBNAIL_HEIGHT,
					THUMBNAIL_WIDTH))
				sendFileContent(serverConnection, file);
			else {
				Bitmap rbm;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
					rbm = StaticWraps.PicThumbnailWrap.getMiniThumbnail(
							mContext, file.getAbsolutePath(),
							THUMBNAIL_HEIGHT,
							THUMBNAIL_WIDTH);
				} else {
					// Below API level 5 the bitmap comes from GeneralUtils, scaled by
					// THUMBNAIL_HEIGHT in the first step and fitted to both dimensions in the
					// second.
					rbm = GeneralUtils.getTargetBitmap(GeneralUtils
							.getScaledBitmap(file.getAbsolutePath(),
									THUMBNAIL_HEIGHT),
							THUMBNAIL_HEIGHT,
							THUMBNAIL_WIDTH);
				}
				// A null bitmap from either route gets the built-in picture image instead of an
				// error.
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.picture,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, output);
					HttpResponse response = new BasicHttpResponse(
							new HttpVersion(1, 1), 200, "OK");
					response.setHeader("Content-Type", "image/jpeg");
					response.setHeader("Content-Length", output.size() + "");
					response.setEntity(new ByteArrayEntity(output.toByteArray()));
					serverConnection.sendResponseHeader(response);
					serverConnection.sendResponseEntity(response);
				}
			}
		} else if (!MemoryUtils.checkExtInList(
				file,
				mContext.getResources().getStringArray(R.array.music))) {
			// Films follow the same pattern as pictures through the video thumbnail wrapper, again
			// only from API level 5.
			if (icon
					&& MemoryUtils.checkExtInList(file, mContext.getResources()
							.getStringArray(R.array.film))) {
				Bitmap rbm = null;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5)
					rbm = StaticWraps.VidThumbnailWrap.getMicroThumbnail(
							mContext, file.getAbsolutePath(), ICON_HEIGHT, ICON_WIDTH);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.film,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, ICON_QUALITY, output);
					HttpResponse response = new BasicHttpResponse(
							new HttpVersion(1, 1), 200, "OK");
					response.setHeader("Content-Type", "image/jpeg");
					response.setHeader("Content-Length", output.size() + "");
					response.setEntity(new ByteArrayEntity(output.toByteArray()));
					serverConnection.sendResponseHeader(response);
					serverConnection.sendResponseEntity(response);
				}
			} else if (MemoryUtils.checkExtInList(file, mContext.getResources()
					.getStringArray(R.array.film))) {
				// A film thumbnail uses the larger size and quality 80, with the built-in film
				// image as its fallback.
				Bitmap rbm = null;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5)
					rbm = StaticWraps.VidThumbnailWrap.getMiniThumbnail(
							mContext, file.getAbsolutePath(),
							THUMBNAIL_HEIGHT,
							THUMBNAIL_WIDTH);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.film,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, output);
					HttpResponse response = new BasicHttpResponse(
							new HttpVersion(1, 1), 200, "OK");
					response.setHeader("Content-Type", "image/jpeg");
					response.setHeader("Content-Length", output.size() + "");
					response.setEntity(new ByteArrayEntity(output.toByteArray()));
					serverConnection.sendResponseHeader(response);
					serverConnection.sendResponseEntity(response);
				}
			} else if (icon
					&& MemoryUtils.getExtension(file).equalsIgnoreCase("apk")) {
				// App icons are fetched without an API-level check, unlike pictures and films, and
				// the zip image is the fallback.
				Bitmap rbm = StaticWraps.AppThumbnailWrap.getThumbnail(mContext,
						file.getAbsolutePath(), ICON_HEIGHT, ICON_WIDTH);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.zip,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, ICON_QUALITY, output);
					HttpResponse response = new BasicHttpResponse(
							new HttpVersion(1, 1), 200, "OK");
					response.setHeader("Content-Type", "image/jpeg");
					response.setHeader("Content-Length", output.size() + "");
					response.setEntity(new ByteArrayEntity(output.toByteArray()));
					serverConnection.sendResponseHeader(response);
					serverConnection.sendResponseEntity(response);
				}
			} else if (MemoryUtils.getExtension(file).equalsIgnoreCase("apk")) {
				Bitmap rbm = StaticWraps.AppThumbnailWrap.getThumbnail(mContext,
						file.getAbsolutePath(),
						APP_THUMBNAIL_HEIGHT,
						APP_THUMBNAIL_WIDTH);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.zip,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					// APP_THUMBNAIL_QUALITY is 100, while picture and film thumbnails use 80.
					rbm.compress(Bitmap.CompressFormat.JPEG, APP_THUMBNAIL_QUALITY, output);
					HttpResponse response = new BasicHttpResponse(
							new HttpVersion(1, 1), 200, "OK");
					response.setHeader("Content-Type", "image/jpeg");
					response.setHeader("Content-Length", output.size() + "");
					response.setEntity(new ByteArrayEntity(output.toByteArray()));
					serverConnection.sendResponseHeader(response);
					serverConnection.sendResponseEntity(response);
				}
			}
		}
	}

	protected void sendGalleryContent(
			final DefaultHttpServerConnection serverConnection, File file)
			throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Content-Type", "image/jpeg");
		// The gallery view gets a copy re-encoded at quality 60 from a bitmap scaled with 400 as
		// its size argument, rather than the original bytes.
		Bitmap bm = GeneralUtils.getScaledBitmap(file.getAbsolutePath(),
				400);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, output);
		response.setHeader("Content-Length", output.size() + "");
		response.setEntity(new ByteArrayEntity(output.toByteArray()));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected void sendDirectorySize(
			final DefaultHttpServerConnection serverConnection, File file)
			throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		String dirSize = "N/A";
		// Any exception while summing the folder leaves "N/A" in the reply instead of producing an
		// error status.
		try {
			dirSize = MemoryUtils.formatSize(MemoryUtils
					.getDirectorySize(file));
		} catch (Exception e) {
		}
		response.setEntity(new StringEntity(
				String.format(XML_DIRECTORY_SIZE_TEMPLATE, dirSize)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected void sendRescanMedia(
			final DefaultHttpServerConnection serverConnection)
			throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		try {
			// ACTION_MEDIA_MOUNTED is broadcast for the external storage path. If sending it
			// throws, the failure text is sent instead, still with status 200.
			mContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri
							.parse("file://"
									+ MemoryUtils.externalMemoryName())));
			response.setEntity(new StringEntity(String.format(XML_RESCAN_MEDIA_TEMPLATE,
					gS(R.string.rescanning_media, false, true))));
		} catch (Exception e) {
			response.setEntity(new StringEntity(String.format(XML_RESCAN_MEDIA_TEMPLATE,
					gS(R.string.rescanning_media_failed, false, true))));
		}
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected void sendMediaPlaylist(
			final DefaultHttpServerConnection serverConnection, String dir,
			String order) throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		// The playlist starts with the extended M3U header. Each entry is an EXTINF line with
		// duration -1 and a display title, then the absolute URL of the file on this server, then
		// a blank line.
		String playlist = "#EXTM3U\n\n";
		String http = "http://";
		if (mSSL)
			http = "https://";
		// Example: with port 8080, root "/sdcard" and file "/sdcard/Music/a.mp3", each URL is the
		// scheme, mIP, ":8080" and "/Music/a.mp3". Because mIP is written into the file, it must
		// be an address the client can reach.
		String url = http + mIP + ":" + mPort;
		ContentResolver resolver = mContext.getContentResolver();
		String[] selection = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE };
		File d1 = new File(dir);
		try {
			File[] files = d1.listFiles();
			// listFiles returns null for a path that is not a readable directory, and the playlist
			// then holds only its header.
			if (files != null && files.length > 0) {
				Comparator<File> comp = null;
				// Unknown order codes fall back to name ascending, the same default the directory
				// page uses, so the tracks play in the order shown on the page.
				if (order.equalsIgnoreCase(Q_LAST_MOD_DESC))
					comp = mLastModDesc;
				else if (order.equalsIgnoreCase(Q_LAST_MOD_ASC))
					comp = mLastModAsc;
				else if (order.equalsIgnoreCase(Q_SIZE_DESC))
					comp = mSizeDesc;
				else if (order.equalsIgnoreCase(Q_SIZE_ASC))
					comp = mSizeAsc;
				else if (order.equalsIgnoreCase(Q_NAME_DESC))
					comp = mNameDesc;
				else if (order.equalsIgnoreCase(Q_NAME_ASC))
					comp = mNameAsc;
				else if (order.equalsIgnoreCase(Q_TYPE_DESC))
					comp = mTypeDesc;
				else if (order.equalsIgnoreCase(Q_TYPE_ASC))
					comp = mTypeAsc;
				else
					comp = mNameAsc;
				Arrays.sort(files, comp);
				for (File file : files) {
					// Files with both music and film extensions are listed, and the title lookup
					// queries the audio table for either kind.
					if (MemoryUtils.checkExtInList(file, mContext
							.getResources().getStringArray(R.array.music))
							|| MemoryUtils.checkExtInList(file, mContext
									.getResources().getStringArray(R.array.film))) {
						String extInf;
						try {
							Cursor cursor = resolver.query(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									selection, MediaStore.Audio.Media.DATA
											+ "=?",
									new String[] { file.getAbsolutePath() }, null);
							// The artist and title of the first matching row form the title. With
							// no row, or on any error, the title is "Unknown Artist - " followed
							// by the file name.
							if (cursor != null && cursor.getCount() > 0) {
								cursor.moveToFirst();
								extInf = "#EXTINF:-1,"
										+ cursor.getString(cursor
												.getColumnIndex(MediaStore.Audio.Media.ARTIST))
										+ " - "
										+ cursor.getString(cursor
												.getColumnIndex(MediaStore.Audio.Media.TITLE))
										+ "\n";
								cursor.close();
							}
							else {
								if (cursor != null)
									cursor.close();
								extInf = "#EXTINF:-1,Unknown Artist - "	+ file.getName() + "\n";
							}
						} catch (Exception e) {
							extInf = "#EXTINF:-1,Unknown Artist - "	+ file.getName() + "\n";
						}
						playlist += extInf + url + getWithoutRoot(file) + "\n\n";
					}
				}
			}
		} catch (Exception e) {
			// An error while listing or sorting resets the playlist to the bare header, so the
			// client still receives a valid empty list.
			playlist = "#EXTM3U\n\n";
		}
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Length", playlist.length() + "");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ d1.getName() + "_playlist.m3u\"");
		response.setHeader("Content-Type", "audio/x-mpegurl");
		response.setEntity(new StringEntity(playlist));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected String extractCurDir(String curDir) {
		// Keeps everything up to and including the last slash, giving the folder part of a
		// relative file path: "Music/a.mp3" gives "Music/", and "a.mp3" gives "".
		return curDir.indexOf("/") > -1 ? curDir.substring(0,curDir.lastIndexOf("/") + 1) : "";
	}

	protected String getParentWithoutRoot(File dir) {
		String result = "";
		try {
			// The root prefix is cut off by length alone. For a file at the file-system root
			// getParent returns null, and the swallowed NullPointerException leaves "". Example:
			// root "/sdcard" and "/sdcard/Music/Rock" give "/Music".
			result = dir.getParent().substring(mExtMemory.length());
		} catch (Exception e) {
		}
		return result;
	}

	protected String getWithoutRoot(File file) {
		// Assumes the absolute path starts with mExtMemory and cuts that many characters. With
		// root "/sdcard", "/sdcard/Music/a.mp3" becomes "/Music/a.mp3"; with an empty root the
		// full path is returned.
		return file.getAbsolutePath().substring(mExtMemory.length());
	}

	protected String getCreateCopyPath(File file, QueryManager queryManager) throws IOException {
		// The default target is the item's own folder with a trailing slash. Callers compare
		// against exactly this string to decide whether to add the "Copy of " prefix.
		String newPath = file.getParent() + "/";
		if (queryManager != null) {
			String name = queryManager.getValue(Q_NAME);
			if (!name.equalsIgnoreCase("")) {
				// A trailing slash is added so the caller can append a file name directly:
				// "/sdcard/dest" becomes "/sdcard/dest/".
				if (name.lastIndexOf("/") != name.length() - 1)
					name += "/";
				File newDir = new File(name);
				// The requested folder must lie inside the current root, or IOException is thrown
				// with the localized message.
				if (!isWithinRoot(newDir))
					throw new IOException(gS(R.string.directory_could_not_be_created, true, false));
				// An existing folder is accepted as it is; otherwise mkdirs creates it together
				// with any missing parents. If neither works, the same message is thrown.
				if (newDir.exists() || newDir.mkdirs())
					newPath = name;
				else
					throw new IOException(gS(R.string.directory_could_not_be_created, true, false));
			}
		}
		return newPath;
	}

	private boolean isWithinRoot(File file) throws IOException {
		// A null or empty root means everything counts as inside, which is the state a homedir of
		// "/" leaves behind.
		if (mExtMemory == null || mExtMemory.length() == 0)
			return true;
		// Canonical paths resolve ".." and symbolic links before the comparison, so
		// "/sdcard/a/../../etc" is not taken as lying inside "/sdcard".
		String root = new File(mExtMemory).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/sdcard2" is not taken as inside
		// "/sdcard". The root itself is accepted too.
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.equals(root) || path.startsWith(prefix);
	}

	protected String modifyPath(String path) {
		// Only a slash is prepended, so the relative URL path is read from the file-system root:
		// "sdcard/Music/" becomes "/sdcard/Music/".
		return "/" + path;
	}

	protected String getRedirectLocation(String curDir, String persistantQuery) {
		// Example: curDir "Music/" and query "order=10" give "/Music/?order=10". An empty query
		// adds no "?", and any "&amp;" separators pass through unchanged.
		return "/"
				+ curDir
				+ (!persistantQuery.equals("") ? "?" + persistantQuery
						: persistantQuery);
	}
	
	protected String formatForMovedPermanently(String path){
		String result = "";
		// Splits on "/" and encodes each segment, so the slashes survive while spaces become "+"
		// and other unsafe characters become %XX. "My Docs/a&b" gives "My+Docs/a%26b/". Empty
		// segments vanish, a leading slash is dropped and a trailing slash is always added, but an
		// empty path gives "".
		StringTokenizer tokens = new StringTokenizer(path, "/", false);
		while(tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			try {
				result = result + URLEncoder.encode(token, "utf8") + "/";
			} catch (UnsupportedEncodingException e) {
				// On an encoding error the whole result is discarded, and "" is returned.
				result = "";
				break;
			}
		}
		return result;
	}

	/**
	 * Receives the login POST with its body still unread. On a correct password it answers with a
	 * 302 to the root that sets the id cookie to cookieID for the whole site; otherwise it sends a
	 * 401 with the login form and an error line.
	 */
	protected void handleLoginRequest(
			final DefaultHttpServerConnection serverConnection,
			final HttpRequest request, final RequestLine requestLine,
			String cookieID, String title, boolean loggedIn)
			throws HttpException, IOException {
		BasicHttpEntityEnclosingRequest enclosingRequest = new BasicHttpEntityEnclosingRequest(
				request.getRequestLine());
		// the body's length is read from the request's own headers
		enclosingRequest.setHeaders(request.getAllHeaders());
		// The header was already parsed by handleRequest, so only the body is received here and
		// attached to enclosingRequest.
		serverConnection.receiveRequestEntity(enclosingRequest);
		InputStream input = enclosingRequest.getEntity().getContent();
		InputStreamReader reader = new InputStreamReader(input);
		StringBuffer form = new StringBuffer();
		// The body is read one character at a time, in the platform default charset, until the end
		// of the stream.
		for (int c; (c = reader.read()) != -1;)
			form.append((char) c);
		// Everything after the first "=" is taken as the password, so the body "password=a%3Db"
		// yields "a=b" after decoding. A body without any "=" yields the whole body, because
		// indexOf returns -1 and -1 + 1 is 0.
		String password = form.substring(form.indexOf("=") + 1);
		password = fullyDecodeString(password);
		// The comparison is exact and case-sensitive against the stored preference.
		if (password.equals(mPassword)) {
			HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
					302, "Found");
			response.addHeader("Location", "/");
			// The cookie path "/" sends the id back on every request, including resource and
			// status requests, which the cookie check in handleRequest needs.
			response.addHeader("Set-Cookie", "id=" + cookieID + "; path=/");
			response.setEntity(new StringEntity("<html><head><title>" + title
					+ "</title></head><body>Correct!</body></html>"));
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		} else {
			HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
					401, "Unauthorized");
			// The failure page is the full template holding the login form and the error line,
			// built the same way sendHTMLContent builds its pages.
			response.setEntity(new StringEntity(String.format(getHTMLTemplate(loggedIn), getLoginFormWithError())));
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		}
	}

    /**
     * Serves a built-in asset when requestUri contains one of the known fragments. Returns true
     * once a reply has been sent, and false when nothing matched and nothing was written. Matching
     * is a case-sensitive substring test, so a path prefix or a query string still matches:
     * "/a/x99_fentetor_res/x99_fentetor_zip.png?v=2" serves R.raw.zip, while
     * "/X99_FENTETOR_RES/x99_fentetor_zip.png" matches nothing. A null requestUri throws
     * NullPointerException at the first test. IOException and HttpException from the send methods
     * pass straight out, and then no result is returned.
     */
    protected boolean handleGetRequest(DefaultHttpServerConnection serverConnection, final String requestUri) throws IOException, HttpException {
        // Starts as true so each matched branch needs only its send call. The final else is the
        // one place that clears it.
        boolean foundResource = true;
        //
        // res/raw
        //
        if(requestUri.contains(R_COMMON_CSS)) {
            // Every fragment tested here includes its own distinct file name, so no earlier test
            // catches a request meant for a later branch.
            sendResourceContent(serverConnection, R.raw.common_css, "text/css", true);
        } else if(requestUri.contains(R_COMMON_JS)) {
            sendResourceContent(serverConnection, R.raw.common_js, "application/javascript", true);
        } else if(requestUri.contains(R_JQUERY_JS)) {
            sendResourceContent(serverConnection, R.raw.jquery_latest, "application/javascript", true);
        } else if(requestUri.contains(R_MULTIFILE_JS)) {
            sendResourceContent(serverConnection, R.raw.jquery_multifile, "application/javascript", true);
        } else if(requestUri.contains(R_SWFUPLOAD_CSS)) {
            sendResourceContent(serverConnection, R.raw.swfupload_css, "text/css", true);
        } else if(requestUri.contains(R_SWFUPLOAD_JS)) {
            sendResourceContent(serverConnection, R.raw.swfupload_js, "application/javascript", true);
        } else if(requestUri.contains(R_SWFUPLOAD_OBJECT_JS)) {
            sendResourceContent(serverConnection, R.raw.swfupload_swfobject_js, "application/javascript", true);
        } else if(requestUri.contains(R_SWFUPLOAD_QUEUE_JS)) {
            sendResourceContent(serverConnection, R.raw.swfupload_queue_js, "application/javascript", true);
        } else if(requestUri.contains(R_FILE_PROGRESS_JS)) {
            sendResourceContent(serverConnection, R.raw.fileprogress, "application/javascript", true);
        } else if(requestUri.contains(R_HANDLERS_JS)) {
            sendResourceContent(serverConnection, R.raw.handlers, "application/javascript", true);
        } else if(requestUri.contains(R_SWFUPLOAD_SWF)) {
            sendResourceContent(serverConnection, R.raw.swfupload_swf, "application/x-shockwave-flash", true);
        } else if(requestUri.contains(R_ONLOAD_JS)) {
            sendResourceContent(serverConnection, R.raw.onload, "application/javascript", true);
        } else if(requestUri.contains(R_CANCEL_BUTTON)) {
            sendResourceContent(serverConnection, R.raw.cancelbutton, "image/gif", true);
        } else if(requestUri.contains(R_PRETTY_PHOTO_CSS)) {
            sendResourceContent(serverConnection, R.raw.pretty_photo, "text/css", true);
        } else if(requestUri.contains(R_PRETTY_PHOTO_JS)) {
            sendResourceContent(serverConnection, R.raw.jquery_pretty_photo, "application/javascript", true);
        } else if(requestUri.contains(R_DARK_ROUNDED_BTN_NEXT)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_btn_next, "image/png", true);
        } else if (requestUri.contains(R_DARK_ROUNDED_BTN_PREVIOUS)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_btn_previous, "image/png", true);
        } else if (requestUri.contains(R_DARK_ROUNDED_CONTENT_PATTERN)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_content_pattern, "image/png", true);
        } else if (requestUri.contains(R_DARK_ROUNDED_DEFAULT_THUMBNAIL)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains(R_DARK_ROUNDED_LOADER)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_loader, "image/gif", true);
        } else if (requestUri.contains(R_DARK_ROUNDED_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_sprite, "image/png", true);
        } else if (requestUri.contains(R_DARK_SQUARE_BTN_NEXT)) {
            sendResourceContent(serverConnection, R.raw.dark_square_btn_next, "image/png", true);
        } else if (requestUri.contains(R_DARK_SQUARE_BTN_PREVIOUS)) {
            sendResourceContent(serverConnection, R.raw.dark_square_btn_previous, "image/png", true);
        } else if (requestUri.contains(R_DARK_SQUARE_CONTENT_PATTERN)) {
            sendResourceContent(serverConnection, R.raw.dark_square_content_pattern, "image/png", true);
        } else if (requestUri.contains(R_DARK_SQUARE_DEFAULT_THUMBNAIL)) {
            sendResourceContent(serverConnection, R.raw.dark_square_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains(R_DARK_SQUARE_LOADER)) {
            sendResourceContent(serverConnection, R.raw.dark_square_loader, "image/gif", true);
        } else if (requestUri.contains(R_DARK_SQUARE_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.dark_square_sprite, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_DEFAULT_THUMB)) {
            sendResourceContent(serverConnection, R.raw.default_default_thumb, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_LOADER)) {
            sendResourceContent(serverConnection, R.raw.default_loader, "image/gif", true);
        } else if (requestUri.contains(R_DEFAULT_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.default_sprite, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_SPRITE_NEXT)) {
            sendResourceContent(serverConnection, R.raw.default_sprite_next, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_SPRITE_PREV)) {
            sendResourceContent(serverConnection, R.raw.default_sprite_prev, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_SPRITE_X)) {
            sendResourceContent(serverConnection, R.raw.default_sprite_x, "image/png", true);
        } else if (requestUri.contains(R_DEFAULT_SPRITE_Y)) {
            sendResourceContent(serverConnection, R.raw.default_sprite_y, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_BTN_NEXT)) {
            sendResourceContent(serverConnection, R.raw.facebook_btn_next, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_BTN_PREVIOUS)) {
            sendResourceContent(serverConnection, R.raw.facebook_bt_previous, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_CONTENT_PATTERN_RIGHT)) {
            sendResourceContent(serverConnection, R.raw.facebook_conten_pattern_right, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_CONTENT_PATTERN_BOTTOM)) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_bottom, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_CONTENT_PATTERN_LEFT)) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_left, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_CONTENT_PATTERN_TOP)) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_top, "image/png", true);
        } else if (requestUri.contains(R_FACEBOOK_DEFAULT_THUMBNAIL)) {
            sendResourceContent(serverConnection, R.raw.facebook_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains(R_FACEBOOK_LOADER)) {
            sendResourceContent(serverConnection, R.raw.facebook_loader, "image/gif", true);
        } else if (requestUri.contains(R_FACEBOOK_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.facebook_sprite, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_ROUNDED_BTN_NEXT)) {
            sendResourceContent(serverConnection, R.raw.light_rounded_btn_next, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_ROUNDED_BTN_PREVIOUS)) {
            sendResourceContent(serverConnection, R.raw.light_rounded_btn_previous, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_ROUNDED_DEFAULT_THUMBNAIL)) {
            sendResourceContent(serverConnection, R.raw.light_rounded_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains(R_LIGHT_ROUNDED_LOADER)) {
            sendResourceContent(serverConnection, R.raw.light_rounded_loader, "image/gif", true);
        } else if (requestUri.contains(R_LIGHT_ROUNDED_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.light_rounded_sprite, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_SQUARE_BTN_NEXT)) {
            sendResourceContent(serverConnection, R.raw.light_square_btn_next, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_SQUARE_BTN_PREVIOUS)) {
            sendResourceContent(serverConnection, R.raw.light_square_btn_previous, "image/png", true);
        } else if (requestUri.contains(R_LIGHT_SQUARE_DEFAULT_THUMBNAIL)) {
            sendResourceContent(serverConnection, R.raw.light_square_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains(R_LIGHT_SQUARE_LOADER)) {
            sendResourceContent(serverConnection, R.raw.light_square_loader, "image/gif", true);
        } else if (requestUri.contains(R_LIGHT_SQUARE_SPRITE)) {
            sendResourceContent(serverConnection, R.raw.light_square_sprite, "image/png", true);
        } else if (requestUri.contains(R_POP_CSS)) {
            sendResourceContent(serverConnection, R.raw.pop, "text/css", true);
        } else if (requestUri.contains(R_POP_JS)) {
            sendResourceContent(serverConnection, R.raw.jquery_pop, "application/javascript", true);
        } else if (requestUri.contains(R_ASC)) {
            sendResourceContent(serverConnection, R.raw.asc, "image/png", true);
        } else if (requestUri.contains(R_DESC)) {
            sendResourceContent(serverConnection, R.raw.desc, "image/png", true);
        } else if (requestUri.contains(R_CSV)) {
            sendResourceContent(serverConnection, R.raw.csv, "image/png", true);
        } else if (requestUri.contains(R_EXCEL)) {
            sendResourceContent(serverConnection, R.raw.excel, "image/png", true);
        } else if (requestUri.contains(R_FILM)) {
            sendResourceContent(serverConnection, R.raw.film, "image/png", true);
        } else if (requestUri.contains(R_FOLDER)) {
            sendResourceContent(serverConnection, R.raw.folder, "image/png", true);
        } else if (requestUri.contains(R_MUSIC)) {
            sendResourceContent(serverConnection, R.raw.music, "image/png", true);
        } else if (requestUri.contains(R_CAMERA)) {
            sendResourceContent(serverConnection, R.raw.camera_mode, "image/png", true);
        } else if (requestUri.contains(R_PAGE)) {
            sendResourceContent(serverConnection, R.raw.page, "image/png", true);
        } else if (requestUri.contains(R_PDF)) {
            sendResourceContent(serverConnection, R.raw.pdf, "image/png", true);
        } else if (requestUri.contains(R_PICTURE)) {
            sendResourceContent(serverConnection, R.raw.picture, "image/png", true);
        } else if (requestUri.contains(R_PLAYLIST)) {
            sendResourceContent(serverConnection, R.raw.playlist, "image/png", true);
        } else if (requestUri.contains(R_POWERPOINT)) {
            sendResourceContent(serverConnection, R.raw.powerpoint, "image/png", true);
        } else if (requestUri.contains(R_WEB)) {
            sendResourceContent(serverConnection, R.raw.web, "image/png", true);
        } else if (requestUri.contains(R_WORD)) {
            sendResourceContent(serverConnection, R.raw.word, "image/png", true);
        } else if (requestUri.contains(R_ZIP)) {
            sendResourceContent(serverConnection, R.raw.zip, "image/png", true);
        } else if (requestUri.contains(R_COMPRESS)) {
            sendResourceContent(serverConnection, R.raw.compress, "image/png", true);
        } else if (requestUri.contains(R_UNCOMPRESS)) {
            sendResourceContent(serverConnection, R.raw.uncompress, "image/png", true);
        } else if (requestUri.contains(R_DOWNLOAD)) {
            sendResourceContent(serverConnection, R.raw.download, "image/png", true);
        } else if (requestUri.contains(R_UPLOAD)) {
            sendResourceContent(serverConnection, R.raw.upload, "image/png", true);
        } else if (requestUri.contains(R_COPY)) {
            sendResourceContent(serverConnection, R.raw.copy, "image/png", true);
        } else if (requestUri.contains(R_DELETE)) {
            sendResourceContent(serverConnection, R.raw.delete, "image/png", true);
        } else if (requestUri.contains(R_RENAME)) {
            sendResourceContent(serverConnection, R.raw.rename, "image/png", true);
        } else if (requestUri.contains(R_INSTALL)) {
            sendResourceContent(serverConnection, R.raw.install, "image/png", true);
        } else if (requestUri.contains(R_RINGTONE)) {
             sendResourceContent(serverConnection, R.raw.ringtone, "image/png", true);
        //
        // res/drawable
        //
        } else if(requestUri.contains(R_BACKGROUND)) {
            // The background is read from the drawable resources rather than the raw ones, and
            // like the favicon it is sent without cache headers.
            sendResourceContent(serverConnection, R.drawable.background, "image/png", false);
        } else if(requestUri.contains(R_SHADOW)) {
                sendResourceContent(serverConnection, R.raw.shadow, "image/png", true);
        } else if(requestUri.contains(R_BREADCRUMB)) {
            sendResourceContent(serverConnection, R.raw.breadcrums, "image/jpeg", true);
        } else if(requestUri.contains(R_HELP)) {
            sendResourceContent(serverConnection, R.raw.help, "image/png", true);
        } else if(requestUri.contains(R_CLOSE)) {
            sendResourceContent(serverConnection, R.raw.close, "image/png", true);
        } else if(requestUri.contains(R_EXPAND)) {
            sendResourceContent(serverConnection, R.raw.expand, "image/png", true);
        } else if(requestUri.contains(R_COLLAPSE)) {
            sendResourceContent(serverConnection, R.raw.collapse, "image/png", true);
        } else if(requestUri.contains(R_WALLPAPER)) {
            sendResourceContent(serverConnection, R.raw.wallpaper, "image/png", true);
        } else if(requestUri.contains(R_PARENTDIR)) {
            sendResourceContent(serverConnection, R.raw.parentdir, "image/png", true);
        } else if(requestUri.contains(R_DETAILS)) {
            sendResourceContent(serverConnection, R.raw.details, "image/png", true);
        } else if(requestUri.contains(R_THUMBNAILS)) {
            sendResourceContent(serverConnection, R.raw.thumbnails, "image/png", true);
        } else if(requestUri.contains(R_GRID)) {
            sendResourceContent(serverConnection, R.raw.grid, "image/png", true);
        } else if(requestUri.contains(R_SIZE)) {
            sendResourceContent(serverConnection, R.raw.drive, "image/png", true);
        } else if(requestUri.contains(R_SEARCH)) {
            sendResourceContent(serverConnection, R.raw.search, "image/png", true);
        } else if(requestUri.contains(R_GRADIENT)) {
            sendResourceContent(serverConnection, R.raw.gradient, "image/png", true);
        } else if(requestUri.contains(R_MINI_BLOGGER)) {
            sendResourceContent(serverConnection, R.raw.blogger_16, "image/png", true);
        } else if(requestUri.contains(R_MINI_TWITTER)) {
            sendResourceContent(serverConnection, R.raw.twitter_16, "image/png", true);
        } else if(requestUri.contains(R_MINI_FACEBOOK)) {
            sendResourceContent(serverConnection, R.raw.facebook_16, "image/png", true);
        } else if(requestUri.contains(R_ANDROID_MARKET)) {
            sendResourceContent(serverConnection, R.raw.android_market, "image/png", true);
        } else if(requestUri.contains(R_AMAZON_APPSTORE)) {
            sendResourceContent(serverConnection, R.raw.amazon_appstore, "image/png", true);
        } else if(requestUri.contains(R_SLIDEME)) {
            sendResourceContent(serverConnection, R.raw.slideme, "image/png", true);
        } else if(requestUri.contains(R_ANDROIDPIT)) {
            sendResourceContent(serverConnection, R.raw.androidpit, "image/png", true);
        } else if(requestUri.contains(R_FAVICON)) {
                // The favicon is served without a Cache-Control header, so browsers may request it
                // again.
                sendResourceContent(serverConnection, R.raw.favicon, "image/x-icon", false);
        } else if(requestUri.contains(R_PROGRESS_1)) {
             sendResourceContent(serverConnection, R.raw.progress1, "image/png", true);
        } else if(requestUri.contains(R_PROGRESS_2)) {
             sendResourceContent(serverConnection, R.raw.progress2, "image/png", true);
        } else if(requestUri.contains(R_PROGRESS)) {
             // The progress, battery, Wi-Fi and rescan replies are built on each request. The
             // rescan branch also sends the broadcast, so every matching request starts a new
             // rescan.
             sendXMLProgress(serverConnection);
        } else if(requestUri.contains(R_BATT_REMAINING)) {
             sendXMLBattRemaining(serverConnection);
        } else if(requestUri.contains(R_WIFI_SIGNAL_STRENGTH)) {
             sendWiFiSignalStrength(serverConnection);
        } else if(requestUri.contains(R_RESCAN_MEDIA)) {
            sendRescanMedia(serverConnection);
        } else {
            foundResource = false;
        }
        return foundResource;
    }

	// handles the single file/directory actions selected by the numeric query
	protected void handleGetFileManagementRequest(DefaultHttpServerConnection serverConnection, String path,
			String query, QueryManager queryManager, String curDir, String persistantQuery, boolean isPro,
			String proURL, boolean linkBreadcrumb, String backText, boolean loggedIn, int disChan) throws IOException,
			HttpException {
		// path is the absolute path of the target and query is the action code. Most branches
		// answer with a 301 back to a listing or with an HTML error page.
		File file = new File(path);
		// a new folder and a rename are handled apart
		if (!query.equalsIgnoreCase(Q_NEW_FOLDER) && !query.equalsIgnoreCase(Q_RENAME)) {
			// A path that is neither a file nor a directory, for example one that does not exist,
			// gets an error page naming the path.
			if (!file.isDirectory() && !file.isFile()) {
				sendHTMLContent(serverConnection,
						getHTMLMessage(gS(R.string.error, true, false),
								gS(R.string.cannot_find_file_or_directory, true, false) + " " + path, "",
								persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
			} else if (file.isDirectory()) {
				// parent is the encoded root-relative parent folder, used as the redirect target
				// after folder actions such as delete and zip.
				String parent = getParentWithoutRoot(file);
				parent = formatForMovedPermanently(parent);
				String order = "";
				String view = "";
				String page = "";
				String mode = "";
				String search = "";
				// Without a query every listing option stays empty, and the page uses its
				// defaults.
				if (queryManager != null) {
					order = queryManager.getValue(Q_ORDER);
					view = queryManager.getValue(Q_VIEW);
					page = queryManager.getValue(Q_PAGE);
					mode = queryManager.getValue(Q_MODE);
					search = queryManager.getValue(Q_SEARCH);
				}
				// The folder is deleted with everything in it before the redirect, so the request
				// lasts until the delete returns.
				if (query.equalsIgnoreCase(Q_DELETE)) {
					try {
						MemoryUtils.deleteDirectory(mContext, file);
						sendMovedPermanently(serverConnection, getRedirectLocation(parent, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_deleted, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_COPY)) {
					try {
						String newPath = getCreateCopyPath(file, queryManager);
						String copyOf = "";
						// Copying into the same folder adds "Copy of " so the copy does not take
						// the original's name, as in "/sdcard/Pics/" plus "Copy of " plus "Trip".
						if (newPath.equalsIgnoreCase(file.getParent() + "/")) {
							copyOf = "Copy of ";
						}
						MemoryUtils.copyDirectory(mContext, file, newPath + copyOf + file.getName());
						// The redirect goes to the target folder, so after a copy to another place
						// the browser shows the copy.
						sendMovedPermanently(serverConnection,
								getRedirectLocation(formatForMovedPermanently(getWithoutRoot(new File(newPath))),
										persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_copied, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_ZIP)) {
					try {
						// The redirect is sent only after zipDirectory returns.
						MemoryUtils.zipDirectory(path, null, null);
						sendMovedPermanently(serverConnection, getRedirectLocation(parent, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_zipped, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_ZIP_DOWNLOAD)) {
					try {
						sendZipDirectory(serverConnection, path);
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_zipped_download, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_STREAM_MEDIA)) {
					// The playlist uses the listing's order, so tracks play in the order they are
					// shown.
					sendMediaPlaylist(serverConnection, path, order);
				} else if (query.equalsIgnoreCase(Q_SIZE)) {
					sendDirectorySize(serverConnection, file);
				} else if (query.equalsIgnoreCase(Q_HIDE_MEDIA)) {
					// For hide and unhide, curDir names the listing page, so only its folder part
					// is kept for the redirect.
					curDir = extractCurDir(curDir);
					curDir = formatForMovedPermanently(curDir);
					try {
						// The last argument is true to hide media and false to unhide it.
						MemoryUtils.manageNomediaFileRescan(mContext, file, true);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_copied, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_UNHIDE_MEDIA)) {
					curDir = extractCurDir(curDir);
					curDir = formatForMovedPermanently(curDir);
					try {
						MemoryUtils.manageNomediaFileRescan(mContext, file, false);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_deleted, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else {
					// Any other code, including none, shows the directory listing. An exception
					// while building it is printed, and an error page linking to the parent is
					// shown.
					try {
						sendHTMLContent(serverConnection,
								getHTMLDirectory(curDir, persistantQuery, file, order, view, page, mode, search, isPro,
										proURL, linkBreadcrumb, backText, disChan), loggedIn);
					} catch (Exception e) {
						e.printStackTrace();
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_dispalyed, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				}
			} else if (file.isFile()) {
				// For files, curDir is the file's relative path, so it is cut back to its folder
				// for every redirect below.
				curDir = extractCurDir(curDir);
				curDir = formatForMovedPermanently(curDir);
				if (query.equalsIgnoreCase(Q_DELETE)) {
					try {
						MemoryUtils.deleteFile(mContext, file);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_deleted, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_COPY)) {
					try {
						String newPath = getCreateCopyPath(file, queryManager);
						String copyOf = "";
						if (newPath.equalsIgnoreCase(file.getParent() + "/")) {
							copyOf = "Copy of ";
						}
						MemoryUtils.copyFile(mContext, file, newPath + copyOf + file.getName());
						sendMovedPermanently(serverConnection,
								getRedirectLocation(formatForMovedPermanently(getWithoutRoot(new File(newPath))),
										persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_copied, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_UNZIP)) {
					try {
						MemoryUtils.unzipFile(mContext, file);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_unzipped, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase(Q_ZIP_DOWNLOAD)) {
					// Q_ZIP_DOWNLOAD on a single file sends the file itself as an attachment,
					// without zipping it.
					sendFileDownloadContent(serverConnection, file);
				} else if (query.equalsIgnoreCase(Q_DELETE_AFTER)) {
					// download, then delete the file
					sendFileDownloadContent(serverConnection, file);
					try {
						// The file is deleted only after the body has been sent. File.delete
						// reports failure by returning false, which is ignored.
						file.delete();
					} catch (Exception e) {
					}
				} else if (query.equalsIgnoreCase(Q_INSTALL)) {
					// open the package installer for the apk
					try {
						// ACTION_VIEW with the package archive type hands the file to the
						// installer on the device screen. FLAG_ACTIVITY_NEW_TASK lets a
						// non-activity context start the activity, and the redirect is sent either
						// way.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (query.equalsIgnoreCase(Q_RINGTONE)) {
					try {
						// setRingtone returns before the scan finishes, so the redirect does not
						// wait for the ringtone to change.
						setRingtone(path, RingtoneManager.TYPE_RINGTONE);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (query.equalsIgnoreCase(Q_WALLPAPER)) {
					try {
						// Wallpaper needs API level 5. On older levels the redirect is sent and
						// nothing changes.
						if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
							StaticWraps.WallpaperWrap.setWallpaper(mContext, file);
						}
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (!query.equalsIgnoreCase(Q_THUMBNAIL) && !query.equalsIgnoreCase(Q_ICON_THUMBNAIL)) {
					// Gallery requests get the original file, just like a plain open.
					if (query.equalsIgnoreCase(Q_GALLERY)) {
						try {
							sendFileContent(serverConnection, file);
						} catch (Exception e) {
							sendFileContent(serverConnection, file);
						}
					} else {
						sendFileContent(serverConnection, file);
					}
				} else {
					// thumbnail or icon, falling back to a generic image by file type
					try {
						// Q_ICON_THUMBNAIL asks for the small icon and Q_THUMBNAIL for the larger
						// thumbnail. On any exception a built-in image is chosen by type, with the
						// page image for types that match no list.
						sendThumbnailContent(serverConnection, file, query.equalsIgnoreCase(Q_ICON_THUMBNAIL));
					} catch (Exception e) {
						if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.picture))) {
							sendResourceContent(serverConnection, R.raw.picture, "image/png", false);
						} else if (MemoryUtils.checkExtInList(file,
								mContext.getResources().getStringArray(R.array.music))) {
							sendResourceContent(serverConnection, R.raw.music, "image/png", false);
						} else if (MemoryUtils.checkExtInList(file,
								mContext.getResources().getStringArray(R.array.film))) {
							sendResourceContent(serverConnection, R.raw.film, "image/png", false);
						} else if (MemoryUtils.getExtension(file).equalsIgnoreCase("apk")) {
							sendResourceContent(serverConnection, R.raw.zip, "image/png", false);
						} else {
							sendResourceContent(serverConnection, R.raw.page, "image/png", false);
						}
					}
				}
			}
		} else {
			// New folder and rename are handled apart from the existence checks, and curDir
			// becomes the folder to return to.
			if (query.equalsIgnoreCase(Q_NEW_FOLDER)) {
				curDir = extractCurDir(curDir);
			} else if (query.equalsIgnoreCase(Q_RENAME)) {
				curDir = getParentWithoutRoot(file);
			}
			curDir = formatForMovedPermanently(curDir);
			if (queryManager != null) {
				String name = queryManager.getValue(Q_NAME);
				if (!name.equalsIgnoreCase("")) {
					try {
						if (query.equalsIgnoreCase(Q_NEW_FOLDER)) {
							// The name is appended to path as it is. isWithinDirectory rejects "."
							// and "..", and names that lead outside path such as "x/../../y",
							// while nested names such as "a/b" are allowed. The accepted name then
							// passes through getUniqueFileName before the folder is created.
							if (!isWithinDirectory(new File(path), new File(path + name))) {
								throw new IOException(gS(R.string.create_directory_failed, true, false));
							}
							if (!MemoryUtils.createDirectory(MemoryUtils.getUniqueFileName(path + name))) {
								throw new IOException(gS(R.string.create_directory_failed, true, false));
							}
						} else if (query.equalsIgnoreCase(Q_RENAME)
								&& (!isWithinDirectory(new File(file.getParent()), new File(file.getParent() + "/" + name))
										|| !MemoryUtils.renameFile(mContext, path, file.getParent() + "/" + name))) {
							// Rename first requires the new name to stay under the same parent.
							// Because of the short-circuit, renameFile runs only after that check
							// passes, and either failure gives the rename message.
							throw new IOException(gS(R.string.rename_failed, true, false));
						}
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						// New-folder and rename failures both show the folder-creation message,
						// with the exception text below it.
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_created, true, false) + "<BR>"
												+ e.toString(), curDir, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else {
					// An empty name and a missing query get two different messages.
					sendHTMLContent(serverConnection,
							getHTMLMessage(gS(R.string.error, true, false),
									gS(R.string.no_name_found_create_directory, true, false), curDir, persistantQuery,
									gS(R.string.back_to_files, true, false)), loggedIn);
				}
			} else {
				sendHTMLContent(serverConnection,
						getHTMLMessage(gS(R.string.error, true, false),
								gS(R.string.no_parameters_found_create_directory, true, false), curDir,
								persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
			}
		}
	}

	protected void handleQueryRequest(DefaultHttpServerConnection serverConnection, HttpRequest request, String path,
			String action, QueryManager queryManager, String curDir, String persistantQuery, boolean loggedIn)
			throws IOException, HttpException, UnsupportedEncodingException {
		try {
			// A true result means the action finished without sending anything, so the browser is
			// redirected back. False means a download has already been sent, and nothing more may
			// be written.
			if (processQuery(path, action, queryManager, request, serverConnection)) {
				sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
			}
		} catch (Exception e) {
			// Exceptions from reading the body, from a copy target or from zipping all show one
			// generic multi-file error.
			sendHTMLContent(serverConnection,
					getHTMLMessage(gS(R.string.error, true, false),
							gS(R.string.could_not_complete_multiple_files, true, false) + "<BR>" + e.toString(),
							curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
		}
	}

	// applies a multi-file action to the ';'-separated file names posted as multipart data
	protected boolean processQuery(String path, String query, QueryManager queryManager, HttpRequest request,
			DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		// The boundary is everything after "boundary=" in Content-Type; for example,
		// "multipart/form-data; boundary=abc" gives "abc".
		String contentType = request.getFirstHeader("Content-Type").getValue();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		// A request that carries the body is built from the original request line and headers, so
		// HttpCore can attach the body stream to it.
		BasicHttpEntityEnclosingRequest enclosingRequest = new BasicHttpEntityEnclosingRequest(
				request.getRequestLine());
		// the body's length is read from the request's own headers
		enclosingRequest.setHeaders(request.getAllHeaders());
		serverConnection.receiveRequestEntity(enclosingRequest);
		InputStream input = enclosingRequest.getEntity().getContent();
		MultipartStream multipartStream = new MultipartStream(input, boundary.getBytes());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Without skipPreamble, this first read runs from the start of the body up to the
		// delimiter that ends the first part, so output holds that part's boundary line, its
		// headers and its value together. The page form puts the hidden fileNames field first, so
		// that value is the file list.
		multipartStream.readBodyData(output);
		String files = output.toString();
		output.close();
		// The marker is searched in lower case, so "fileNames" matches, and trimming removes the
		// blank line before the value. Example: the value "a.txt;My%20Dir" yields the tokens
		// "a.txt" and "My Dir".
		int index = files.toLowerCase().indexOf("name=\"filenames\"") + "name=\"filenames\"".length();
		files = files.substring(index).trim();
		StringTokenizer tokens = new StringTokenizer(files, ";", false);
		Vector<File> fileList = new Vector<File>();
		while (tokens.hasMoreTokens()) {
			String token = fullyDecodeString(tokens.nextToken().trim());
			// Names are joined to path directly, so path must end with a slash, as folder URLs do.
			// The check below skips any name that is ".", ".." or leads outside path.
			String filename = path + token;
			File selectedFile = new File(filename);
			if (!isWithinDirectory(new File(path), selectedFile)) {
				continue;
			}
			// Delete, unzip and copy act on each name as it comes and ignore failures of single
			// entries, so one bad entry does not stop the rest.
			if (query.equalsIgnoreCase(Q_MULTI_DELETE)) {
				// delete
				if (selectedFile.isDirectory()) {
					try {
						MemoryUtils.deleteDirectory(mContext, selectedFile);
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				if (selectedFile.isFile()) {
					try {
						MemoryUtils.deleteFile(mContext, selectedFile);
					} catch (Exception e) {
					}
				}
				continue;
			}
			if (query.equalsIgnoreCase(Q_MULTI_UNZIP)) {
				// unzip
				if (selectedFile.isFile() && MemoryUtils.getExtension(selectedFile).equalsIgnoreCase("zip")) {
					try {
						MemoryUtils.unzipFile(mContext, selectedFile);
					} catch (Exception e) {
					}
				}
				continue;
			}
			if (query.equalsIgnoreCase(Q_MULTI_COPY)) {
				// copy
				String newPath = getCreateCopyPath(selectedFile, queryManager);
				String copyOf = "";
				if (newPath.equalsIgnoreCase(selectedFile.getParent() + "/")) {
					copyOf = "Copy of ";
				}
				if (selectedFile.isDirectory()) {
					try {
						MemoryUtils.copyDirectory(mContext, selectedFile, newPath + copyOf + selectedFile.getName());
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				if (selectedFile.isFile()) {
					try {
						MemoryUtils.copyFile(mContext, selectedFile, newPath + copyOf + selectedFile.getName());
					} catch (Exception e) {
					}
				}
				continue;
			}
			// Only the zip and download codes get past this test, and selections that no longer
			// exist are skipped; everything else is collected.
			if (!query.equalsIgnoreCase(Q_MULTI_ZIP) && !query.equalsIgnoreCase(Q_MULTI_DOWNLOAD)
					|| !selectedFile.isFile() && !selectedFile.isDirectory()) {
				continue;
			}
			fileList.add(selectedFile);
		}
		if ((query.equalsIgnoreCase(Q_MULTI_ZIP) || query.equalsIgnoreCase(Q_MULTI_DOWNLOAD)) && fileList.size() > 0) {
			if (query.equalsIgnoreCase(Q_MULTI_DOWNLOAD)) {
				// A single selected file is sent as it is, and a single folder as its own zip. Two
				// or more items go into one zip with path as the base.
				if (fileList.size() == 1) {
					if (fileList.firstElement().isDirectory()) {
						sendZipDirectory(serverConnection, fileList.firstElement().getAbsolutePath());
					} else {
						sendFileDownloadContent(serverConnection, fileList.firstElement());
					}
				} else {
					sendZipFiles(serverConnection, fileList.toArray(new File[fileList.size()]), new File(path));
				}
			} else {
				// Q_MULTI_ZIP writes the archive on the device with path as the base and sends
				// nothing, so a redirect follows.
				MemoryUtils.zipFiles(fileList.toArray(new File[fileList.size()]), new File(path), null);
			}
		}
		// a download has already been sent as the reply: no redirect follows it
		return !query.equalsIgnoreCase(Q_MULTI_DOWNLOAD) || fileList.size() == 0;
	}

	// true if the file is an entry located inside the given directory
	private static boolean isWithinDirectory(File base, File file) throws IOException {
		// A final element of "." or ".." is refused outright, because only the parent is resolved
		// below and such an element would lead somewhere else unseen.
		String name = file.getName();
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		// A bare name with no parent part is refused.
		File parent = file.getParentFile();
		if (parent == null) {
			return false;
		}
		// Nested entries such as "a/b.txt" are accepted because their parent lies inside base.
		String basePath = base.getCanonicalPath();
		String parentPath = parent.getCanonicalPath();
		// Example: with base "/sdcard/Music", the parent "/sdcard/Music2" fails, while
		// "/sdcard/Music" and "/sdcard/Music/Rock" pass.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return parentPath.equals(basePath) || parentPath.startsWith(prefix);
	}

	//********************************    FILE & IMAGE UPLOAD   **********************************
	protected boolean processFileUpload(String path, String action, HttpRequest request, DefaultHttpServerConnection conn) throws IOException, HttpException {
		// result turns false only when a plain field named "301" holds "false". Every file part is
		// written regardless of it.
		boolean result = true;
		// Progress is reset at the start of each upload, so the poller does not still see the
		// previous upload's 100.
		mProgress = 0;
		
		String rawContentType = request.getFirstHeader(HTTP.CONTENT_TYPE).getValue();
		String b = "boundary=";
		String boundary = rawContentType.substring(rawContentType.indexOf(b) + b.length());
		
		// Content-Length covers the whole multipart body, with boundaries and all fields, so the
		// space check and the percentage both use a total slightly larger than the file data.
		long size = Long.parseLong(request.getFirstHeader(HTTP.CONTENT_LEN).getValue());
		
		// The check compares against free external space only and runs before any byte of the body
		// is read.
		if(size > MemoryUtils.getAvailableExternalMemorySize()){
			throw new IOException(gS(R.string.not_enough_space, true, false));
		}
		
		BasicHttpEntityEnclosingRequest enclRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
		enclRequest.setHeaders(request.getAllHeaders());
		conn.receiveRequestEntity(enclRequest);
		InputStream istream = enclRequest.getEntity().getContent();
		MultipartStream multipartStream = new MultipartStream(istream, boundary.getBytes());
		
		// skipPreamble moves past the first boundary. False means the body holds no part, and the
		// loop does not run.
		boolean nextPart = multipartStream.skipPreamble();
		
		long bytesWritten = 0;
		while (nextPart) {
			String header = multipartStream.readHeaders();
			String filename = null;
			// The part header is split on ";", so 'form-data; name="file"; filename="a.jpg"' gives
			// trimmed tokens starting with "name=" and "filename=". The quotes are cut off by
			// position, and lastIndexOf finds the closing quote even when a Content-Type line
			// follows in the same token.
			StringTokenizer st = new StringTokenizer(header, ";", false);
			
			String varName = null;
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				
				if(token.startsWith("filename=")) {
					String fnPartialName = token.substring("filename=\"".length(), token.lastIndexOf("\"")).trim();
					// The name sent by the client goes through getFileName before it is validated.
					filename = MemoryUtils.getFileName(fnPartialName);
				}
				
				else if(token.startsWith("name=")) {
					varName = token.substring("name=\"".length(), token.lastIndexOf("\"")).trim();
				}
			}
			
			// A part with an empty file name (a file input left blank) carries no file.
			if (filename != null && filename.length() > 0) {
				// Names holding a separator, "." and ".." are rejected, so the file
				// stays directly inside path.
				if(filename.length() <= 0 || filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0
						|| filename.equals(".") || filename.equals("..")) {
					throw new IOException(gS(R.string.filename_not_valied, true, false) + " " + filename);
				}
				// The overwrite action writes to the exact name and may replace an existing file. Other
				// actions get a unique name.
				if(action.equalsIgnoreCase(Q_OVERWRITE)) {
					// With overwrite, an upload named like an existing file replaces it. Otherwise
					// getUniqueFileName picks the target name.
					filename = path + filename;
				}
				else {
					filename = MemoryUtils.getUniqueFileName(path + filename);
				}
				File file = new File(filename);
				
				// initialize progress tracking
				FileOutputStreamListener listener = new FileOutputStreamListener(size, bytesWritten);
				MonitoredFileOutputStream ostream = new MonitoredFileOutputStream(file, listener);
				try {
					// The part is streamed into the file through the monitored stream. The stream
					// is closed in finally even if the client stops partway through a part, and
					// the partial file then stays on disk.
					multipartStream.readBodyData(ostream);
					bytesWritten = listener.getBytesWritten();
				} finally {
					ostream.close();
				}
				
				try {
					// A failed media scan is ignored and does not fail the upload.
					MemoryUtils.scanFile(mContext, filename, null);
				} catch (Exception e) {
				}
			} else {
				// Fields without a file name are read fully into memory, and only the one named
				// "301" is inspected.
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				multipartStream.readBodyData(ostream);
				if(varName != null && varName.equalsIgnoreCase("301") && ostream.toString().trim().equalsIgnoreCase("false")) {
					result = false;
				}
				ostream.close();
			}
			
			nextPart = false;
			// readBoundary returns false after the closing delimiter. An exception there, such as
			// one from a truncated body, also ends the loop.
			try { nextPart = multipartStream.readBoundary(); } catch(Exception e){}
		}
		return result;
	}
	
	protected void setRingtone(final String filename, final int type) {
		try {
			// The work happens in callbacks: connecting triggers scanFile, and when the scan of
			// this file completes, its content URI becomes the default for the given type and the
			// connection is closed.
			mScanner = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected() {
					try{
						mScanner.scanFile(filename, null);
					}catch (Exception e){
					}
				}
				@Override
				public void onScanCompleted(String path, Uri uri) {
					// Only the completed scan of filename sets the ringtone, and the connection
					// stays open until that callback arrives.
					if(path.equals(filename)) {
							try{
							RingtoneManager.setActualDefaultRingtoneUri(mContext, type, uri);
							}catch(Exception e){ e.printStackTrace(); }
						
						// Disconnecting only after the matching scan keeps the connection alive
						// long enough for the URI to be reported.
						mScanner.disconnect();
					}
				}
				});
				// connect returns at once, so setRingtone returns before the ringtone has been
				// set.
				mScanner.connect();
		} catch(Exception e){
		}
	}

  // Builds the HTML page for a directory listing, including the column headers,
  // the mode bar with breadcrumbs, the statistics panel and the upload panel.
  protected String getHTMLDirectory(String aCurDir, String aPersistantQuery,  
                                    File aDir, String aOrder, String aView, String aPage, String aMode, String aSearch, 
                                    boolean aIsPro, String aProURL, boolean aEnableLinks, String aBackText, int aDisChan)
  {
    // nonExploreMode is true for any mode code other than Q_EXPLORE, such as the picture, video,
    // music and search codes, whose lists come from across storage rather than from one folder. An
    // empty mode means a folder listing.
    boolean nonExploreMode = !aMode.equalsIgnoreCase(Q_EXPLORE);
    if (aMode.equals(""))
      nonExploreMode = false;
    
    // The prefix lets the persistent query follow an action code directly, as in
    // "?action=1&amp;order=10".
    if (!aPersistantQuery.equals(""))
      aPersistantQuery = "&amp;" + aPersistantQuery;
    
    // Each of the three link sets leaves out the key its own links change. View links carry order,
    // page, mode and search; order links carry view, page, mode and search; and page links carry
    // order, view, mode and search.
    String persistantQueryView = "";
    if (!aOrder.equals(""))
      persistantQueryView += "&amp;" + Q_ORDER + "=" + StringEscapeUtils.escapeHtml(aOrder);
    if (!aPage.equals(""))
      persistantQueryView += "&amp;" + Q_PAGE + "=" + StringEscapeUtils.escapeHtml(aPage);
    if (!aMode.equals(""))
      persistantQueryView += "&amp;" + Q_MODE + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryView += "&amp;" + Q_SEARCH + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    String persistantQueryOrder = "";
    if (!aView.equals(""))
      persistantQueryOrder += "&amp;" + Q_VIEW + "=" + StringEscapeUtils.escapeHtml(aView);
    if (!aPage.equals(""))
      persistantQueryOrder += "&amp;" + Q_PAGE + "=" + StringEscapeUtils.escapeHtml(aPage);
    if (!aMode.equals(""))
      persistantQueryOrder += "&amp;" + Q_MODE + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryOrder += "&amp;" + Q_SEARCH + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    String persistantQueryPage = "";
    if (!aOrder.equals(""))
      persistantQueryPage += "&amp;" + Q_ORDER + "=" + StringEscapeUtils.escapeHtml(aOrder);
    if (!aView.equals(""))
      persistantQueryPage += "&amp;" + Q_VIEW + "=" + StringEscapeUtils.escapeHtml(aView);
    if (!aMode.equals(""))
      persistantQueryPage += "&amp;" + Q_MODE + "=" + StringEscapeUtils.escapeHtml(aMode);
    if (!aSearch.equals(""))
      persistantQueryPage += "&amp;" + Q_SEARCH + "=" + StringEscapeUtils.escapeHtml(aSearch);
    
    // Without an explicit view, the camera folder opens as thumbnails.
    if ((mDCIMCameraFile != null) && aView.equals(""))
    {
      if (mDCIMCameraFile.getAbsolutePath().equalsIgnoreCase(aDir.getAbsolutePath()))
        aView = Q_THUMBS;
    }

    String imageSpace = "&nbsp;&nbsp;&nbsp;&nbsp;";
    StringBuilder directory = new StringBuilder(""); 
    // The nested tables draw a one-pixel black frame around the white listing table.
    directory.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"100%\"><tr><td>");
    directory.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
    directory.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
    
    // Grid view has four columns and the other views five, and every full-width row uses the
    // matching colspan.
    if (aView.equalsIgnoreCase(Q_GRID))
      directory.append("<td colspan=4>");
    else
      directory.append("<td colspan=5>");
    
    directory.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td style=\"white-space: nowrap;vertical-align:middle\">");
    
    // Media and grid pages show only the parent link. Folder listings in other views show the
    // select-all box and the multi-select buttons, which fill in the multiSelect form and submit
    // it.
    if (nonExploreMode || aView.equalsIgnoreCase(Q_GRID))
    {
      directory.append("<span class=\"doob_small_text_bold\">");
      // Below the root, a "../" link goes up one folder. At the root itself, the link instead sets
      // homedir to the root's parent, moving the root up. At "/" no link is shown, and media lists
      // never show one.
      if (!(aDir.getAbsolutePath().equalsIgnoreCase(mExtMemory) || aDir.getAbsolutePath().equalsIgnoreCase("/")) && !nonExploreMode)
        directory.append("&nbsp;<a href=\"../\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
      else
      {
        if (!aDir.getAbsolutePath().equalsIgnoreCase("/") && !nonExploreMode)
          directory.append("&nbsp;<a href=\"?homedir=" + aDir.getParent() + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
        else
          directory.append("&nbsp;");
      }
      directory.append("</span>");
    }
    else
    {
      directory.append("<input value=\"\" type=\"checkbox\" name=\"selectAll\" onClick=\"setCheckAll();\">&nbsp;&nbsp;");
      // The codes in these scripts are Q_MULTI_DOWNLOAD, Q_MULTI_DELETE, Q_MULTI_COPY, Q_MULTI_ZIP
      // and Q_MULTI_UNZIP, written as literals and followed by the persistent query.
      directory.append(getButton(gS(R.string.download_zip, true, false), "javascript:setMultiSelect('" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '18" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
      directory.append(getButton(gS(R.string.delete, true, false), "javascript:setMultiSelectConfirm('" + gS(R.string.sure_delete, false, true) + "', '" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '13" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
      // Without aIsPro, the copy, zip and unzip buttons link to aProURL instead of acting.
      if (aIsPro)
      {
        // This button's script uses double-quoted JavaScript strings, so getButton is asked for
        // single quotes around the href.
        directory.append(getButton(gS(R.string.create_copy, true, false), "javascript:setMultiSelectPromptQuery(\"" + gS(R.string.create_copy, false, true) + "\", \"" + StringEscapeUtils.escapeHtml(aDir.getAbsolutePath() + "/") + "\", \"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\", \"action\", \"35" + aPersistantQuery + "\", \"name\");javascript:document.multiSelect.submit();", "", false) + "&nbsp;");
        directory.append(getButton(gS(R.string.zip, true, false), "javascript:setMultiSelect('" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '14" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.unzip, true, false), "javascript:setMultiSelectConfirm('" + gS(R.string.sure_unzip, false, true) + "', '" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "', 'action', '34" + aPersistantQuery + "');javascript:document.multiSelect.submit();", "", true));
      }
      else
      {
        directory.append(getButton(gS(R.string.create_copy, true, false), aProURL, "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.zip, true, false), aProURL, "", true) + "&nbsp;");
        directory.append(getButton(gS(R.string.unzip, true, false), aProURL, "", true));
      }
    }
    directory.append("</td>");
    directory.append("<td align=\"right\" style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\">");
    // The view links use 23 for Q_DETAILS, 24 for Q_THUMBS and 38 for Q_GRID.
    directory.append("<a href=\"?view=23" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_details.png\" alt=\"img\" title=\"" + gS(R.string.details, true, false) + "\"></a>" + imageSpace);
    directory.append("|" + imageSpace + "<a href=\"?view=24" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_thumbnails.png\" alt=\"img\" title=\"" + gS(R.string.thumbnails, true, false) + "\"></a>" + imageSpace);
    directory.append("|" + imageSpace + "<a href=\"?view=38" + persistantQueryView + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_grid.png\" alt=\"img\" title=\"" + gS(R.string.thumbnails, true, false) + "\"></a>" + imageSpace);
    directory.append("</span></td>");
    directory.append("</tr></table>");
    
    directory.append("</tr>");
    
    Comparator<File> sort;
        
    StringBuilder header = new StringBuilder("");
    // Grid view has no column headers and always sorts by name ascending, whatever aOrder says.
    if (aView.equalsIgnoreCase(Q_GRID))
      sort = mNameAsc;
    else
    {
      header.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
      header.append("<td style=\"vertical-align:middle; width: 24px\"><span class=\"doob_small_text_bold\">");
      if (!(aDir.getAbsolutePath().equalsIgnoreCase(mExtMemory) || aDir.getAbsolutePath().equalsIgnoreCase("/")) && !nonExploreMode)
        header.append("&nbsp;<a href=\"../\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
      else
      {
        if (!aDir.getAbsolutePath().equalsIgnoreCase("/") && !nonExploreMode)
          header.append("&nbsp;<a href=\"?homedir=" + aDir.getParent() + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_parentdir.png\" alt=\"img\" title=\"" + aBackText + "\"></a>");
        else
          header.append("&nbsp;");
      }
      header.append("</span></td>");
             
      // The active sort column shows an arrow and links to the reverse order. The other columns
      // link to their ascending order: 10 for name, 16 for type, 12 for size and 8 for date.
      if (aOrder.equalsIgnoreCase(Q_LAST_MOD_DESC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        sort = mLastModDesc;
      }
      else if (aOrder.equalsIgnoreCase(Q_LAST_MOD_ASC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=7" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        sort = mLastModAsc;
      }
      else if (aOrder.equalsIgnoreCase(Q_SIZE_DESC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mSizeDesc;
      }
      else if (aOrder.equalsIgnoreCase(Q_SIZE_ASC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=11" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mSizeAsc;
      }
      else if (aOrder.equalsIgnoreCase(Q_NAME_DESC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameDesc;
      }
      else if (aOrder.equalsIgnoreCase(Q_NAME_ASC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=9" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameAsc;
      }
      else if (aOrder.equalsIgnoreCase(Q_TYPE_DESC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_desc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mTypeDesc;
      }
      else if (aOrder.equalsIgnoreCase(Q_TYPE_ASC))
      {
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=10" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=15" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mTypeAsc;
      }
      else
      {
        // An empty or unknown order is shown and sorted as name ascending.
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=9" + persistantQueryOrder + "\">" + gS(R.string.name, true, false) + "</a></span></span><img style=\"vertical-align:middle\" src=\"/x99_fentetor_res/x99_fentetor_asc.png\" alt=\"img\"></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=16" + persistantQueryOrder + "\">" + gS(R.string.type, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=12" + persistantQueryOrder + "\">" + gS(R.string.size, true, false) + "</a></span></span></td>");
        header.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_small_text_bold\"><span class=\"doob_link_header\"><a href=\"?order=8" + persistantQueryOrder + "\">" + gS(R.string.date_modified, true, false) + "</a></span></span></td>");
        sort = mNameAsc;
      }
      header.append("</tr>");
    }
    directory.append(header.toString());
    
    // Counts and totals for the footer. fileSizeTotal sums file lengths only, because folder sizes
    // are fetched on demand through the size icon.
    long fileCount = 0;
    long dirCount = 0;
    long objectCount = 0;
    long colCount = 0;
    long searchResults = 0;
    long fileSizeTotal = 0;
    // The default page size. It is replaced by MAX_DETAILS_PER_PAGE for large unpaged folders, and
    // by mThumbsPerPage in thumbnail and grid views.
    float itemsPerPage = DETAILS_PER_PAGE;
    boolean hasMedia = false;
    boolean hasNomediaFile = false;
    
    // Comma-separated items for the slideshow script's three arrays, filled in as pictures are
    // listed.
    String picturePaths = "";
    String pictureTitles = "";
    String pictureDescs = "";
    
    // listFiles returns null for an unreadable folder. Media and search modes still go on, because
    // their lists are not taken from this call.
    if ((aDir.listFiles() != null) || nonExploreMode)
    {
      // count is the raw number of entries, hidden files included.
      long count = aDir.listFiles() == null ? 0 : aDir.listFiles().length;
      if ((count > 0) || nonExploreMode)
      {
        File[] tempfiles = aDir.listFiles();
        
        Vector<File> fileList = new Vector<File>();
        Vector<File> dirList = new Vector<File>();
        boolean paginate = mPaginate;
        
        // Explore Mode
        if (!nonExploreMode)
        {
          for(File file : tempfiles)
          {
            if (file.isDirectory())
              dirList.add(file);
            else
              fileList.add(file);
          }
          
          // Folder listings are forced into pages of MAX_DETAILS_PER_PAGE once they exceed that
          // count, even with paging off. With paging on, the smaller default page size stays.
          if (!paginate && (count > MAX_DETAILS_PER_PAGE))
          {
            paginate = true;
            itemsPerPage = MAX_DETAILS_PER_PAGE;
          }
        }
        
        // Media Modes
        else
        {
          // search mode
          if (aMode.equalsIgnoreCase(Q_SEARCHING))
          {
            FilenameFilter filter;
            // A "*" in the search text switches to wildcard matching without regard to case, so
            // "*.jpg" finds names ending in .jpg. Otherwise MemoryUtils.FilenameContainsFilter
            // decides which names match.
            if (aSearch.contains("*"))
              filter = new WildcardFileFilter(aSearch, IOCase.INSENSITIVE);
            else
              filter = new MemoryUtils.FilenameContainsFilter(aSearch);
            fileList.addAll(MemoryUtils.searchFiles(aDir, filter, true));
            // searchResults is shown after the search text in the breadcrumbs. Search and media
            // modes always paginate.
            searchResults = fileList.size();
            paginate = true;
          }
          else
          {
            // Each media mode reads only file paths from the platform's external media table for
            // its type.
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
          
            // picture mode
            if (aMode.equalsIgnoreCase(Q_PICTURE))
              cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // video mode
            else if (aMode.equalsIgnoreCase(Q_VIDEO))
              cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            // audio mode
            else if (aMode.equalsIgnoreCase(Q_MUSIC))
              cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            
            // cursor stays null for a mode code that is none of the three. Rows whose file no
            // longer exists are skipped.
            if (cursor != null)
            {
              if (cursor.getCount() > 0)
              {
                while (cursor.moveToNext()) 
                {
                  File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                  if (file.exists())
                    fileList.add(file);
                }
              }
              cursor.close();
            }
            paginate = true;
          }
        }
        // The folder list stays empty in media and search modes, so those lists hold only what
        // fileList collected.
        File[] dirListArray = dirList.toArray(new File[dirList.size()]);
        File[] fileListArray = fileList.toArray(new File[fileList.size()]);
        // Folders and files are sorted separately and then joined.
        Arrays.sort(dirListArray, sort);
        Arrays.sort(fileListArray, sort);
  
        // descending orders list the files before the directories
        File[] files;
        // Descending orders put files first, and all other orders put folders first.
        if (aOrder.equalsIgnoreCase(Q_LAST_MOD_DESC)   || 
            aOrder.equalsIgnoreCase(Q_NAME_DESC)   || 
            aOrder.equalsIgnoreCase(Q_SIZE_DESC)  || 
            aOrder.equalsIgnoreCase(Q_TYPE_DESC))
          files = (File[])ArrayUtils.addAll(fileListArray, dirListArray);
        else
          files = (File[])ArrayUtils.addAll(dirListArray, fileListArray);
        
        int start = 0;
        StringBuilder pagination = new StringBuilder("");
        // Thumbnail and grid views always paginate, using mThumbsPerPage from the preferences as
        // the page size.
        boolean usePagination = paginate || (aView.equalsIgnoreCase(Q_THUMBS)) || (aView.equalsIgnoreCase(Q_GRID));
        if (usePagination)
        {
          int pageNo = 1;
          if (!aPage.equalsIgnoreCase(""))
            try {
              // A page value that is not a number leaves page 1.
              pageNo = Integer.parseInt(aPage);
            } catch (Exception ignore) {}
          
          if (aView.equalsIgnoreCase(Q_THUMBS) || (aView.equalsIgnoreCase(Q_GRID)))
            itemsPerPage = mThumbsPerPage;
          
          // Example: 260 entries at 250 per page gives ceil(1.04) = 2 pages. With one page or
          // none, no links are drawn and every file is shown.
          int pages = (int)Math.ceil(files.length / itemsPerPage);
          
          // A page number past the end falls back to the first page.
          if (pageNo > pages)
            pageNo = 1;
            
          if (pages > 1)
          {
            pagination.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
            if (aView.equalsIgnoreCase(Q_GRID))
              pagination.append("<td colspan=4 align=\"center\"><span class=\"doob_tiny_text\">");
            else
              pagination.append("<td colspan=5 align=\"center\"><span class=\"doob_tiny_text\">");
              
            for(int page = 1; page <= pages; page++)
            {
              String pageName = Integer.toString(page);
              if (page == pageNo)
                pageName = "[" + pageName + "]"; 
              pagination.append("<span class=\"doob_link_file\"><a href=\"?page=" + Integer.toString(page) + persistantQueryPage + "\">" + pageName + "</a></span>&nbsp;");
            }
            pagination.append("</span></td>");
            pagination.append("</tr>");
            
            // keep only the files of the selected page
            start = (pageNo-1) * (int)itemsPerPage;
            // Page 2 at 250 per page keeps entries 250 to 499. ArrayUtils.subarray clamps the end,
            // so the last page may be shorter.
            int end = start + (int)itemsPerPage;
            files = (File[])ArrayUtils.subarray(files, start, end);
          }
        }
        
        // The page links appear both above and below the list.
        if (!pagination.toString().equals(""))
          directory.append(pagination.toString());
        
        for(File file : files)
        {
          objectCount++;
          if (aView.equalsIgnoreCase(Q_GRID))
            colCount++;
          
          String fileName = file.getName();
          
          // A .nomedia file in the listing switches the panel button from hide media to unhide
          // media.
          if (fileName.equalsIgnoreCase(".nomedia"))
            hasNomediaFile = true;          
          
          String escapedFileName;
          // Folder listings link each entry by its name relative to the page URL. Media and search
          // lists link by the path from the root instead, because their entries come from many
          // folders.
          if (!nonExploreMode)
            escapedFileName = fileName;
          else
          {
            escapedFileName = file.getAbsolutePath();
            escapedFileName = escapedFileName.substring(escapedFileName.indexOf(mExtMemory) + mExtMemory.length());
          }
          // "%" is escaped first, so the later "%20", "%2B", "%27" and "%23" are not escaped a
          // second time: "a b#1.txt" becomes "a%20b%231.txt". "+" has to be escaped because
          // fullyDecodeString would read it as a space.
          escapedFileName = escapedFileName.replace("%", "%25");
          escapedFileName = escapedFileName.replace(" ", "%20");
          escapedFileName = escapedFileName.replace("+", "%2B");
          escapedFileName = escapedFileName.replace("'", "%27");
          escapedFileName = escapedFileName.replace("#", "%23");
          
          String fileNameHTML = StringEscapeUtils.escapeHtml(fileName);
          String fileNameHTMLEncoded = StringEscapeUtils.escapeHtml(escapedFileName);
          
          String parentFileName = file.getParent() + "/";
          String escapedParentFileName = parentFileName;
          // The parent's path relative to the root, escaped the same way, links media and search
          // results to their folders.
          escapedParentFileName = escapedParentFileName.substring(escapedParentFileName.indexOf(mExtMemory) + mExtMemory.length());
          escapedParentFileName = escapedParentFileName.replace("%", "%25");
          escapedParentFileName = escapedParentFileName.replace(" ", "%20");
          escapedParentFileName = escapedParentFileName.replace("+", "%2B");
          escapedParentFileName = escapedParentFileName.replace("'", "%27");
          escapedParentFileName = escapedParentFileName.replace("#", "%23");
          
          final String parentFileNameHTML = StringEscapeUtils.escapeHtml(parentFileName);
          final String parentFileNameHTMLEncoded = StringEscapeUtils.escapeHtml(escapedParentFileName);
          
          String fileSize;
          // Folders show a size icon that requests the size through Q_SIZE ("26") instead of a
          // size value, so deep folders are not summed while the page is built.
          if (file.isDirectory())
          {
            dirCount++;
            fileNameHTML += "/";
            fileNameHTMLEncoded += "/";
            fileSize = "<a href='javascript:sendDirectorySizeRequest(\"" + fileNameHTMLEncoded + "?action=26\")'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_size.png\" alt=\"img\" title=\"" + gS(R.string.size, true, false) + "\"></a>&nbsp;";              
          }
          else
          {
            fileCount++;
            fileSize = MemoryUtils.formatSize(file.length());
            fileSizeTotal += file.length();
          }
          
          // need to handle the start of a row
          if (!aView.equalsIgnoreCase(Q_GRID))
          {
            // even row
            if (objectCount % 2 == 0)
              directory.append("<tr style=\"background-color:#EBEBEB;\" onMouseOver=\"this.className='tr_highlight'\" onMouseOut=\"this.className='tr_even'\">");
            // odd row
            else
              directory.append("<tr style=\"background-color:white;\" onMouseOver=\"this.className='tr_highlight'\" onMouseOut=\"this.className='tr_odd'\">");
          }
          else
          {
            // In list views, rows alternate white for odd positions and grey for even ones,
            // counted within the page. In grid view, a row opens at the first of every four cells.
            if (colCount == 1)
                directory.append("<tr style=\"background-color:#EBEBEB;\">");
          }
          
          // default image info
          String image = "";
          
          boolean isPicture = false;
          boolean isMusic = false;
          boolean isFilm = false;
          boolean isApp = false;
  
          // Only regular files get a type image; anything else is drawn as a folder.
          if (file.isFile())
          {
            // get the image for picture type files
            if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.picture)))
            {
              // With thumbnail icons on, pictures and films show a generated icon through
              // Q_ICON_THUMBNAIL instead of the generic image. Music never does.
              if (mThumbIcons)
                image = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_ICON_THUMBNAIL;
              else
                image = "/x99_fentetor_res/x99_fentetor_picture.png";
              isPicture = true;
            }
            // get the image for music type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.music)))
            {
              image = "/x99_fentetor_res/x99_fentetor_music.png";
              isMusic = true;
              hasMedia = true;
            }
            // get the image for movie type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.film)))
            {
              if (mThumbIcons)
                image = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_ICON_THUMBNAIL;
              else
                image = "/x99_fentetor_res/x99_fentetor_film.png";
              isFilm = true;
              hasMedia = true;
            }
            // get the image for zip type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.zip)))
              image = "/x99_fentetor_res/x99_fentetor_zip.png";
            // get the image for playlist type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.playlist)))
              image = "/x99_fentetor_res/x99_fentetor_playlist.png";
            // get the image for pdf type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.pdf)))
              image = "/x99_fentetor_res/x99_fentetor_pdf.png";
            // get the image for csv type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.csv)))
              image = "/x99_fentetor_res/x99_fentetor_csv.png";
            // get the image for excel type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.excel)))
              image = "/x99_fentetor_res/x99_fentetor_excel.png";
            // get the image for powerpoint type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.powerpoint)))
              image = "/x99_fentetor_res/x99_fentetor_powerpoint.png";
            // get the image for web type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.web)))
              image = "/x99_fentetor_res/x99_fentetor_web.png";
            // get the image for word type files
            else if (MemoryUtils.checkExtInList(file, mContext.getResources().getStringArray(R.array.word)))
              image = "/x99_fentetor_res/x99_fentetor_word.png";
            else
              image = "/x99_fentetor_res/x99_fentetor_page.png";
            
            // apk files get their app icon only when thumbnail icons are on, and isApp is set only
            // then, so without the option the install action is not offered either.
            if (mThumbIcons)
            {
              if (MemoryUtils.getExtension(file).equalsIgnoreCase("apk"))
              {
                image = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_ICON_THUMBNAIL;
                isApp = true;
              }
            }
          }
          // get the image for folder 
          else
            image = "/x99_fentetor_res/x99_fentetor_folder.png";
          
          if (!aView.equalsIgnoreCase(Q_GRID))
          {
            directory.append("<td style=\"vertical-align:middle\"><span class=\"doob_tiny_text\">");
            // Folder listings get a checkbox named after the encoded file name for the
            // multi-select script to collect. Media lists show the running number across pages
            // instead.
            if (!nonExploreMode)
              directory.append("<input value=\"\" type=\"checkbox\" id=\"id_chk" + objectCount + "\" class=\"chkbox\" name=\"" + fileNameHTMLEncoded + "\">");
            else
              directory.append(start + objectCount);
            directory.append("</span></td>");
          }
          
          if (aView.equalsIgnoreCase(Q_GRID))
            directory.append("<td width=\"25%\" onMouseOver=\"this.className='td_highlight'\" onMouseOut=\"this.className='td_even'\"><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
          else
            directory.append("<td><table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
          
          directory.append("<td style=\"vertical-align:middle;padding-left:2px;padding-right:8px;\">");
          // The first action link downloads: Q_ZIP_DOWNLOAD sends a file as an attachment and a
          // folder as a zip.
          String action = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_ZIP_DOWNLOAD;
          directory.append("<a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_download.png\" alt=\"img\" title=\"" + gS(R.string.download_zip, true, false) + "\"></a>");
          directory.append("</td>");
  
          // Detail view puts a small icon before the name. Thumbnail and grid views put a large
          // image or icon above it.
          if (!aView.equalsIgnoreCase(Q_THUMBS) && !aView.equalsIgnoreCase(Q_GRID))
          {
            directory.append("<td width=\"100%\" align=\"left\" style=\"vertical-align:middle\"><img style=\"vertical-align:middle\" src=\"" + image + "\" alt=\"img\"><span class=\"doob_small_text\">&nbsp;<span class=\"doob_link_file\">");
          }
          else
          {
            directory.append("<td width=\"100%\" style=\"vertical-align:middle\" align=\"center\">");
            // Pictures open in the picture viewer through the gallery code 33 and show the
            // Q_THUMBNAIL (25) image. Films open in a new window.
            if (isPicture)
              directory.append("<a href=\"" + fileNameHTMLEncoded + "?action=33\" rel=\"prettyPhoto[pp_gal1]\" title=\"\"><img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"" + fileNameHTML + "\"></a><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else if (isFilm)
              directory.append("<a href=\"" + fileNameHTMLEncoded + "\" target=\"_blank\"><img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"" + fileNameHTML + "\"></a><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else if (isApp)
              directory.append("<img class=\"thumbImage\" src=\"" + fileNameHTMLEncoded + "?action=25\" alt=\"img\"><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
            else
              directory.append("<img style=\"vertical-align:middle\" src=\"" + image + "\" alt=\"img\"><span class=\"doob_small_text\"><br><span class=\"doob_link_file\">");
          }
          
          // if file name is a file
          if (file.isFile())
          {
            if (isPicture)
            {
              directory.append("<a href=\"" + fileNameHTMLEncoded + "?action=33\" rel=\"prettyPhoto[pp_gal2]\" title=\"" + fileNameHTML + "\">" + fileNameHTML + "</a></span></span>");
              // Paths are percent-encoded once more for the slideshow script. The first entry
              // writes its code as "?action=33", and later ones use Q_GALLERY, which has the same
              // value.
              if (picturePaths.equalsIgnoreCase(""))
                picturePaths = "'" + fileNameHTMLEncoded.replace("%", "%25") + "?action=33'";
              else
                picturePaths += ", '" + fileNameHTMLEncoded.replace("%", "%25") + "?" + Q_ACTION + "=" + Q_GALLERY + "'";
              
              if (pictureTitles.equalsIgnoreCase(""))
                pictureTitles = "'" + StringEscapeUtils.escapeJavaScript(fileNameHTML) + "'";
              else
                pictureTitles += ", '" + StringEscapeUtils.escapeJavaScript(fileNameHTML) + "'";
              
              if (pictureDescs.equalsIgnoreCase(""))
                pictureDescs = "''";
              else
                pictureDescs += ", ''";
            }
            else
              directory.append("<a href=\"" + fileNameHTMLEncoded + "\" target=\"_blank\">" + fileNameHTML + "</a></span></span>");
          }
          else
            directory.append("<a href=\"" + fileNameHTMLEncoded + "\">" + fileNameHTML + "</a></span></span>");
          
          // Media and search entries show their folder below the name, as a link.
          if (nonExploreMode)
            directory.append("<span class=\"doob_tiny_text\"><span class=\"doob_link_header\"><br>[<a href=\"" + parentFileNameHTMLEncoded + "\">" + parentFileNameHTML + "</a>]</span></span>");

          directory.append("</td>");

          directory.append("<td style=\"vertical-align:middle;padding-right:16px;\">");
                    
          // jsParam goes as the last argument to the confirm and prompt scripts and is true only
          // in media and search lists.
          boolean jsParam = false;
          if (nonExploreMode)
            jsParam = true;
          directory.append("<div class='pop'><div class='pop_content'><span class=\"doob_tiny_text\">");
          
          directory.append("<br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_download.png\" alt=\"img\" title=\"" + gS(R.string.download_zip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.download_zip, true, false) + "</a></span>");
          
          // Delete (1), rename (21) and copy (2) carry the persistent query, so the redirect
          // returns to the listing with the same order and view.
          action = "javascript:confirmAction(\"" + gS(R.string.sure_delete, false, true) + "\", \"" + fileNameHTMLEncoded + "?action=1" + aPersistantQuery + "\", " + jsParam + ")";
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_delete.png\" alt=\"img\" title=\"" + gS(R.string.delete, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.delete, true, false) + "</a></span>");

          action = "javascript:promptQuery(\"" + gS(R.string.rename, false, true) + "\", \"" + fileNameHTMLEncoded + "\", \"" + fileNameHTMLEncoded + "?action=21" + aPersistantQuery + "\", \"name\", " + jsParam + ")";
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_rename.png\" alt=\"img\" title=\"" + gS(R.string.rename, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.rename, true, false) + "</a></span>");
          
          // action is reset to aProURL here, so without aIsPro the copy, unzip and zip links below
          // all go there.
          action = aProURL;
          
          if (aIsPro)
          {
            // The parent path is escaped for JavaScript and then for HTML, and single quotes
            // become "&#39;" because this href is single-quoted.
            action = "javascript:promptQuery(\"" + gS(R.string.create_copy, false, true) + "\", \"" + StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(parentFileName)).replace("'", "&#39;") + "\", \"" + fileNameHTMLEncoded + "?action=2" + aPersistantQuery + "\", \"name\", " + jsParam + ")";
          }
          directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_copy.png\" alt=\"img\" title=\"" + gS(R.string.create_copy, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.create_copy, true, false) + "</a></span>");

          if (file.isFile())
          {
            if (MemoryUtils.getExtension(file).equalsIgnoreCase("zip"))
            {
              if (aIsPro)
              {
                action = "javascript:confirmAction(\"" + gS(R.string.sure_unzip, false, true) + "\", \"" + fileNameHTMLEncoded + "?action=4" + aPersistantQuery + "\", " + jsParam + ")";
              }
              directory.append("<br><br><a href='" + action + "'><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_uncompress.png\" alt=\"img\" title=\"" + gS(R.string.unzip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href='" + action + "'>" + gS(R.string.unzip, true, false) + "</a></span>");
            }
            
            // Install appears only for apk files whose app icon was requested, and it uses
            // Q_INSTALL with the persistent query.
            if (isApp)
            {
              action = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_INSTALL + aPersistantQuery;
              directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_install.png\" alt=\"img\" title=\"" + gS(R.string.install, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.install, true, false) + "</a></span>");
            }
            
            if (isMusic)
            {
              action = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_RINGTONE + aPersistantQuery;
              directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_ringtone.png\" alt=\"img\" title=\"" + gS(R.string.ringtone, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.ringtone, true, false) + "</a></span>");
            }

            // Wallpaper needs API level 5, matching the check in the request handler.
            if (Integer.parseInt(Build.VERSION.SDK) >= 5)
            {
              if (isPicture)
              {
                action = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_WALLPAPER + aPersistantQuery;
                directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_wallpaper.png\" alt=\"img\" title=\"" + gS(R.string.wallpaper, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.wallpaper, true, false) + "</a></span>");
              }
            }
          }
          else
          {
            // Folders get a zip action in place of the file-only actions, using Q_ZIP when aIsPro
            // is set.
            if (aIsPro)
              action = fileNameHTMLEncoded + "?" + Q_ACTION + "=" + Q_ZIP + aPersistantQuery;
            directory.append("<br><br><a href=\"" + action + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_compress.png\" alt=\"img\" title=\"" + gS(R.string.zip, true, false) + "\"></a>&nbsp;<span class=\"doob_link_file\"><a href=\"" + action + "\">" + gS(R.string.zip, true, false) + "</a></span>");
          }
          
          directory.append("</span></div></div><span class=\"doob_small_text\">&nbsp;</span>");
          directory.append("</td></tr></table>");
          
          directory.append("</td>");
          
          if (!aView.equalsIgnoreCase(Q_GRID))
          {
            String type;
            if (file.isFile())
            {
              // The type column shows the upper-cased text after the last dot of the escaped name.
              // Folders and names without a dot show "-".
              if (fileNameHTML.lastIndexOf(".") == -1)
                type = "-";
              else
                type = fileNameHTML.substring(fileNameHTML.lastIndexOf(".") + 1, fileNameHTML.length());
            }
            else
              type = "-";
            
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + type.toUpperCase() + "</span></td>");
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + fileSize + "</span></td>");
            directory.append("<td style=\"white-space: nowrap;vertical-align:middle\"><span class=\"doob_tiny_text_grey\">" + MemoryUtils.getTimestamp(file) + "</span></td>");
            directory.append("</tr>");
          }
          else
          {
            // A grid row closes after four cells, and the counter starts again.
            if (colCount == 4)
            {
              directory.append("</tr>");
              colCount = 0;
            }
          }
        } // for
        
        if (aView.equalsIgnoreCase(Q_GRID))
        {
          // Pads the last grid row with empty cells: six items leave two in the second row, and
          // two blank cells complete it.
          while (colCount != 0)
          {
            colCount++;
            directory.append("<td width=\"25%\" onMouseOver=\"this.className='td_highlight'\" onMouseOut=\"this.className='td_even'\">&nbsp;</td>");
            
            if (colCount == 4)
            {
              directory.append("</tr>");
              colCount = 0;
            }
          }
        }
        
        if (!pagination.toString().equals(""))
          directory.append(pagination.toString());
      }
    }
     
    // repeat the column headers below a non-empty listing
    if (objectCount > 0)
      directory.append(header.toString());

    // The footer shows the total size of the listed files, then the counts of objects, files and
    // folders, all for the current page only.
    directory.append("<tr style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
    
    if (aView.equalsIgnoreCase(Q_GRID))
      directory.append("<td colspan=4 align=\"right\">");
    else
      directory.append("<td colspan=5 align=\"right\">");
    // Folders add nothing to the size total, because only file lengths were summed.
    directory.append("<span class=\"doob_tiny_text_grey\">" + MemoryUtils.formatSize(fileSizeTotal) + " - " + objectCount + " " + gS(R.string.objects, true, false) + " (" + fileCount + " " + gS(R.string.files, true, false) + ", " + dirCount + " " + gS(R.string.directories, true, false) + ")</span></td>");
    
    directory.append("</tr>");
    
    directory.append("</table>");
    directory.append("</td></tr></table>");
    
    StringBuilder current = new StringBuilder("");
    current.append("<table border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mSubHeaderColor) + "\">");
    current.append("<tr>");
    
    String exploreStyle = "";
    String pictureStyle = "";
    String videoStyle = "";
    String musicStyle = "";
    
    String text = "";
    // The mode bar highlights the current mode. Anything other than picture, video and music
    // highlights explore, search included.
    if (aMode.equalsIgnoreCase(Q_PICTURE))
    {
      pictureStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.pictures, true, false);
    }
    else if (aMode.equalsIgnoreCase(Q_VIDEO))
    {
      videoStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.videos, true, false);
    }
    else if (aMode.equalsIgnoreCase(Q_MUSIC))
    {
      musicStyle = getGradientStyle(mHeaderColor);
      text = gS(R.string.music, true, false);
    }
    else
      exploreStyle = getGradientStyle(mHeaderColor);
    
    String cameraStyle = "";
    // The camera icon is highlighted only while the camera folder itself is being browsed.
    if ((mDCIMCameraFile != null) && !nonExploreMode)
    {
      if (mDCIMCameraFile.getAbsolutePath().equalsIgnoreCase(aDir.getAbsolutePath()))
        cameraStyle = getGradientStyle(mHeaderColor);
    }
    
    // Mode links use 27 for explore, 28 and 29 for pictures and videos in grid view (38), and 30
    // for music.
    current.append("<td style=\"white-space: nowrap;" + exploreStyle + "\"><a href=\"/?mode=27\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_folder.png\" alt=\"img\" title=\"" + gS(R.string.explore, true, false) + "\"></a></td>");
    if (mModesEnabled)
    {
      current.append("<td style=\"white-space: nowrap;" + pictureStyle + "\"><a href=\"/?mode=28&amp;view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_picture.png\" alt=\"img\" title=\"" + gS(R.string.pictures, true, false) + "\"></a></td>");
      current.append("<td style=\"white-space: nowrap;" + videoStyle + "\"><a href=\"/?mode=29&amp;view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_film.png\" alt=\"img\" title=\"" + gS(R.string.videos, true, false) + "\"></a></td>");
      current.append("<td style=\"white-space: nowrap;" + musicStyle + "\"><a href=\"/?mode=30\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_music.png\" alt=\"img\" title=\"" + gS(R.string.music, true, false) + "\"></a></td>");
      // The camera link is root-relative and opens that folder in grid view.
      if (mDCIMCameraFile != null)
        current.append("<td style=\"white-space: nowrap;" + cameraStyle + "\"><a href=\"" + getWithoutRoot(mDCIMCameraFile) + "/?view=38\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_camera.png\" alt=\"img\" title=\"" + gS(R.string.camera_mode, true, false) + "\"></a></td>");
    }
    current.append("<td style=\"white-space: nowrap;\" width=\"100%\"><span class=\"doob_large_text\"><span class=\"doob_link_file\">");
    current.append("<ul id=\"breadcrumbs\">");
    
    // Media modes show only the mode name as their breadcrumb, while folder listings and search
    // results show the path.
    if (nonExploreMode && !aMode.equalsIgnoreCase(Q_SEARCHING))
      current.append("<li>" + text + "</li>");
    else
    {
      // With aEnableLinks, each crumb is a link: the root crumbs set homedir, and the crumbs below
      // the root are ordinary page links.
      if (aEnableLinks)
        current.append("<li><a href=\"/?homedir=/\">/</a></li>");
      else
        current.append("<li>/</li>");
      
      // The root path is split into crumbs first, each linking to homedir set to the path so far.
      // With "/sdcard/Music" as the root, this gives links for "/sdcard" and "/sdcard/Music".
      StringTokenizer tokens = new StringTokenizer(StringEscapeUtils.escapeHtml(mExtMemory), "/", false);
      String dirLink = "";
      
      while(tokens.hasMoreTokens())
      {
        String token = tokens.nextToken();
        dirLink += "/" + token;
        if (aEnableLinks)
          current.append("<li><a href=\"/?homedir=" + dirLink + "\">" + token + "/</a></li>");
        else
          current.append("<li>" + token + "/</li>");
      }
      
      // The relative folder path then adds one crumb per segment, each linking to that folder
      // under the current root.
      tokens = new StringTokenizer(StringEscapeUtils.escapeHtml(aCurDir), "/", false);
      dirLink = "";
      
      while(tokens.hasMoreTokens())
      {
        String token = tokens.nextToken();
        dirLink += token + "/";
        if (aEnableLinks)
          current.append("<li><a href=\"" + getRedirectLocation(dirLink, "") + "\">" + token + "/</a></li>");
        else
          current.append("<li>" + token + "/</li>");
      }
      // Search results end the breadcrumbs with the quoted search text and the number of hits.
      if (aMode.equalsIgnoreCase(Q_SEARCHING))
        current.append("<li>\"" + StringEscapeUtils.escapeHtml(aSearch) + "\" (" + searchResults + ")" + "</li>");
    }
    current.append("</ul>");
    current.append("</span></span></td>");
    
    // The search form appears in folder listings and on search results. It submits by GET to the
    // current folder with mode 31 and the search text.
    if (mSearchEnabled && (!nonExploreMode || aMode.equalsIgnoreCase(Q_SEARCHING)))
    {
      current.append("<td align=\"right\" style=\"white-space: nowrap;\">");
      current.append("<form onSubmit=\"return setSearchFiles();\" name=\"searchFiles\" style=\"margin: 0px; padding: 0px;\" ");
      current.append("action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"GET\">");
      current.append("<input type=\"hidden\" name=\"mode\" value=\"31\">");
      current.append("<input type=\"text\" name=\"search\" value=\"" + StringEscapeUtils.escapeHtml(aSearch) + "\">&nbsp;");
      current.append("<input type=\"image\" style=\"vertical-align:middle; border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_search.png\" alt=\"img\" title=\"" + gS(R.string.search, true, false) + "\">");
      current.append("</form>");
      current.append("</td>");
    }
    current.append("</tr>");
    
    current.append("</table>");
    
    StringBuilder stats = new StringBuilder("");
    if (!nonExploreMode && !aView.equalsIgnoreCase(Q_GRID)) 
    {
      stats.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"380\"><tr><td>");
      stats.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
      
      stats.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
      stats.append("<td colspan=2 style=\"white-space: nowrap;\"><span class=\"doob_small_text_bold\">" + gS(R.string.stats_and_actions, true, false) + "</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.space, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\">");
      
      // the progress image is shifted by its background position to show the used share
      float used = (float)MemoryUtils.getTotalExternalMemorySize() - MemoryUtils.getAvailableExternalMemorySize();
      float storage = (used / MemoryUtils.getTotalExternalMemorySize()) * 100;
      // Example: 40 percent used gives pos = -(int)(1.23 * 60) = -73 pixels. A full disk gives 0
      // and an empty one -123.
      int pos = 0 - (int)(1.23F * (100 - storage));
      text = "Ext.: " + MemoryUtils.formatSize(MemoryUtils.getAvailableExternalMemorySize()) + " / " + MemoryUtils.formatSize(MemoryUtils.getTotalExternalMemorySize());
      stats.append("<img src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle; background-position: " + pos + "px 0pt;\" alt=\"img\" title=\"" + text + "\"><br><span class=\"doob_tiny_text\">" + text + "</span>"); 
      
      // The internal storage bar uses the same formula with the internal memory sizes.
      used = (float)MemoryUtils.getTotalInternalMemorySize() - MemoryUtils.getAvailableInternalMemorySize();
      storage = (used / MemoryUtils.getTotalInternalMemorySize()) * 100;
      pos = 0 - (int)(1.23F * (100 - storage));
      text = "Int.: " + MemoryUtils.formatSize(MemoryUtils.getAvailableInternalMemorySize()) + " / " + MemoryUtils.formatSize(MemoryUtils.getTotalInternalMemorySize());
      stats.append("<br><img src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle; background-position: " + pos + "px 0pt;\" alt=\"img\" title=\"" + text + "\"><br><span class=\"doob_tiny_text\">" + text + "</span>"); 
      stats.append("</td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.battery, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\"><img id='doob_batt' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle\" alt=\"img\"><br><span class=\"doob_tiny_text\" id=\"doob_batt_remaining\">&nbsp;</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.wifi_strength, true, false) + "</span></td>");
      stats.append("<td align=\"center\" style=\"white-space: nowrap;\"><img id='doob_wifi' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"vertical-align: middle\" alt=\"img\"><br><span class=\"doob_tiny_text\" id=\"doob_wifi_strength\">&nbsp;</span></td>");
      stats.append("</tr>");
      
      stats.append("<tr>");
      stats.append("<td style=\"white-space: nowrap; " + getGradientStyle(mSubHeaderColor) + "\"><span class=\"doob_small_text_bold\">" + gS(R.string.actions_2, true, false) + "</span></td>");

      // Stream media links to Q_STREAM_MEDIA ("20") with the current order, or shows an alert when
      // the page listed no music or film.
      String mediaOrder = "";
      if (!aOrder.equalsIgnoreCase(""))
        mediaOrder = "&amp;order=" + StringEscapeUtils.escapeHtml(aOrder);
      String mediaButton = "?action=20" + mediaOrder;
      if (!hasMedia)
        mediaButton = "javascript:alert('" + gS(R.string.no_media, false, true) + "')";
        
      // The slideshow button passes the three collected lists to prettyPhoto.open, or shows an
      // alert when the page has no pictures.
      String galleryButton = "javascript:$.prettyPhoto.open([" + picturePaths + "],[" + pictureTitles + "],[" + pictureDescs + "]);";
      if (picturePaths.equalsIgnoreCase(""))
        galleryButton = "javascript:alert('" + gS(R.string.no_pictures, false, true) + "')";

      stats.append("<td align=\"center\" style=\"white-space: nowrap;\">");
      stats.append("<div style=\"padding: 0px 0px\">");
      // Create folder prompts for a name and sends Q_NEW_FOLDER ("17") to the current folder.
      // Without aIsPro it goes to aProURL instead.
      if (aIsPro)
        stats.append(getWideButton(gS(R.string.create_directory, true, false), "javascript:promptQuery(\"" + gS(R.string.enter_directory_name, false, true) + "\", \"" + gS(R.string.new_folder, false, false) + "\", \"?action=17" + aPersistantQuery + "\", \"name\", false)", "width: 100%", false));      
      else
        stats.append(getWideButton(gS(R.string.create_directory, true, false), aProURL, "width: 100%", true));                  
      stats.append(getLineDiv() + getWideButton(gS(R.string.stream_media, true, false), mediaButton, "width: 100%", true));
      stats.append(getLineDiv() + getWideButton(gS(R.string.slideshow, true, false), galleryButton, "width: 100%", true));      
      stats.append(getLineDiv() + getWideButton(gS(R.string.rescan_media, true, false), "javascript:sendRescanMediaRequest('x99_fentetor_rescan_media.xml');", "width: 100%", true));

      // The hide and unhide buttons need API level 8. 37 unhides and 36 hides, matching
      // Q_UNHIDE_MEDIA and Q_HIDE_MEDIA.
      if (Integer.parseInt(Build.VERSION.SDK) >= 8)
      {
        if (hasNomediaFile)
          stats.append(getLineDiv() + getWideButton(gS(R.string.unhide_media, true, false), "javascript:alertAction(\"" + gS(R.string.unhiding_media, false, true) + " " + gS(R.string.may_take_several_minutes, false, true) + "\", \"?action=37" + aPersistantQuery + "\")", "width: 100%", false));      
        else
          stats.append(getLineDiv() + getWideButton(gS(R.string.hide_media, true, false), "javascript:alertAction(\"" + gS(R.string.hiding_media, false, true) + " " + gS(R.string.may_take_several_minutes, false, true) + "\", \"?action=36" + aPersistantQuery + "\")", "width: 100%", false));
      }
        
      stats.append("</div>");
      stats.append("</td>");
      stats.append("</tr>");
              
      stats.append("</table>");
      stats.append("</td></tr></table><br>");
    }

    StringBuilder upload = new StringBuilder("");
    if (!nonExploreMode && !aView.equalsIgnoreCase(Q_GRID))
    {
      upload.append("<table bgcolor=\"#000000\" border=\"0\" cellspacing=\"0\" cellpadding=\"1\" width=\"380\"><tr><td>");
      upload.append("<table bgcolor=\"#FFFFFF\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\">");
      
      upload.append("<tr style=\"" + getGradientStyle(mHeaderColor) + "\">");
      upload.append("<td style=\"white-space: nowrap;\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td><span class=\"doob_small_text_bold\">" + gS(R.string.upload_a_file, true, false) + "&nbsp;</span><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_upload.png\" alt=\"img\" title=\"" + gS(R.string.upload, true, false) + "\"></td></tr></table></td>");
      upload.append("</tr>");
      
      upload.append("<tr>");
      upload.append("<td style=\"white-space: nowrap;\">");
      upload.append("<form name=\"uploadFile\" style=\"margin: 0px; padding: 0px;\" ");
      
      // With aIsPro the form posts multipart data to the current folder. Otherwise it only sends a
      // GET to aProURL.
      if (aIsPro)
        upload.append("action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"POST\">");
      else
        upload.append("action=\"" + aProURL + "\" enctype=\"multipart/form-data\" method=\"GET\">");
 
      upload.append("<span class=\"doob_small_text\">");
      // Multi-select upload adds a Flash-based uploader, and the plain file input then sits in
      // divAlternateContent, hidden at first.
      if (mMultiSelectUpload)
      {
        upload.append("<div id=\"divSWFUploadUI\">");
        upload.append("<span id=\"spanButtonPlaceHolder\"></span>");
        upload.append("<span class=\"doob_small_text_bold\"><span class=\"doob_link_select_files\"><a href=\"#\">Select Files</a></span></span>");
        upload.append("<div id=\"fsUploadProgress\"></div>");
        if (aIsPro)
          upload.append("<br>" + getButton(gS(R.string.upload, true, false), "javascript:setOverwriteStartUpload('action', '6" + aPersistantQuery + "');", "", true));
        else
          upload.append("<br>" + getButton(gS(R.string.upload, true, false), "javascript:document.uploadFile.submit();", "", true));
        
        upload.append("<input type=\"checkbox\" name=\"overwriteSWF\">" + gS(R.string.overwrite, true, false));
        upload.append("</div>");
        upload.append("<div id=\"divAlternateContent\" style=\"display: none;\">");
      }
      upload.append("<input name=\"file\" type=\"file\" class=\"multi\" maxlength=\"500\" size=\"0\">");
      // Submitting calls setOverwrite with "action" and code 6 and starts polling
      // x99_fentetor_progress.xml, which the resource handler answers from mProgress.
      if (aIsPro)
        upload.append("<br><input type=\"submit\" value=\"" + gS(R.string.upload, true, false) + "\" onClick=\"setOverwrite('action', '6" + aPersistantQuery + "'); pollingProgressStart('x99_fentetor_progress.xml');\">");
      else
        upload.append("<br><input type=\"submit\" value=\"" + gS(R.string.upload, true, false) + "\">");
      // The overwrite checkbox is a plain form field; this method does not read it.
      upload.append("<input type=\"checkbox\" name=\"overwrite\">" + gS(R.string.overwrite, true, false));
      upload.append("&nbsp;&nbsp;&nbsp;<img id='doob_prog' src=\"x99_fentetor_progress_1.png\" class=\"progress\" style=\"visibility: hidden; vertical-align: middle\" alt=\"img\">");
      if (mMultiSelectUpload)
        upload.append("</div>");
      upload.append("</span></form></td>");      
      
      upload.append("</tr>");      
      upload.append("</table>");
      upload.append("</td></tr></table><br>");
    }

    StringBuilder layout = new StringBuilder("");

    layout.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"8\" width=\"100%\">");
    layout.append("<tr><td colspan=2 style=\"vertical-align:top;\">");
    layout.append(current.toString());
    layout.append("</td></tr>");
    layout.append("<tr><td width=\"100%\" style=\"vertical-align:top;\">");
    // The multiSelect form wraps the listing, and its hidden fileNames input comes first, which
    // processQuery relies on to find the list in the first part.
    layout.append("<form name=\"multiSelect\" style=\"margin: 0px; padding: 0px;\" action=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(aCurDir), "") + "\" enctype=\"multipart/form-data\" method=\"POST\">");
    layout.append("<input type=\"hidden\" name=\"fileNames\" value=\"\">");
    layout.append(directory.toString() + "</form>");
    layout.append("</td>");

    // The statistics, upload and extras panel appears only beside folder listings outside grid
    // view.
    if (!nonExploreMode && !aView.equalsIgnoreCase(Q_GRID)) 
    {
      layout.append("<td style=\"vertical-align:top;\">");
      layout.append(stats.toString() + upload.toString() + getExtras(aDisChan, "http://social.example/pages/example-app"));
      layout.append("</td>");
    }
    layout.append("</tr></table><br>");
    
    return layout.toString();
  }  

	/**
	 * Tracks the bytes written for one uploaded file against the total length of the request,
	 * starting from the bytes of earlier files, and publishes the percentage to mProgress.
	 */
	public class FileOutputStreamListener
	{
		// data
		private volatile int percentage = 0;
		private volatile long length = 0;
		private volatile long bytesWritten = 0;
		
		// constructor
		public FileOutputStreamListener(long length, long bytesWritten)
		{
			// length is the whole request body and bytesWritten the bytes already written by
			// earlier parts, both set once here.
			this.length = length;
			this.bytesWritten = bytesWritten;
		}
		
		// update
		public void update(long byteCount)
		{
			bytesWritten += byteCount;
			// Example: length 2000 and bytesWritten 500 give 500 / 2000 * 100 = 25. The float
			// division keeps the result from being 0.
			percentage = (int)(((float)bytesWritten / length) * 100);
			// Writing the outer mProgress is what makes the value visible to sendXMLProgress on
			// other threads.
			mProgress = percentage;
		}
		
		// percentage
		public long getPercentage()
		{
			// Returns the int percentage widened to long.
			return percentage;
		}
		
		// bytes written
		public long getBytesWritten()
		{
			return bytesWritten;
		}
		
	}
	
	///////////////////
	
	public class MonitoredFileOutputStream extends FileOutputStream 
	{
		// Constructor
		// --------------------------------------------------------------------------------------------
		private FileOutputStreamListener listener;
		/**
		 * Opening with FileOutputStream(File) starts writing at the beginning and replaces any
		 * earlier content.
		 */
		public MonitoredFileOutputStream(File file, FileOutputStreamListener listener) throws FileNotFoundException {
			super( file );		
			this.listener = listener;
		}

		// Methods
		// --------------------------------------------------------------------------------------------
		public void write (byte[] buffer, int byteOffset, int byteCount) throws IOException {
			super.write( buffer, byteOffset, byteCount );
			// The listener is told only after the write succeeds, so a failed write is not
			// counted.
			listener.update( byteCount );
		}
		public void write (byte[] buffer) throws IOException {
			super.write(buffer);
			// Reports the full array length after the superclass write.
			listener.update( buffer.length );		
		}
		public void write (int oneByte) throws IOException {
			super.write( oneByte );	
			listener.update( 1 );
		}
		public void close () throws IOException {
			super.close();
		}
		public void flush () throws IOException {
			super.flush();
		}	
	}	
	
	///////////////////
	
	public class QueryKeyValuePair
	{
		// data
		private String mKey = "";
		private String mValue = "";
		
		// constructor
		public QueryKeyValuePair(String key, String value)
		{
			// Key and value are kept exactly as given, with no decoding and no trimming.
			mKey = key;
			mValue = value;
		}
		
		// key
		public String getKey() {return mKey;}
		// value
		public String getValue() {return mValue;}
		
	} // QueryKeyValuePair
	
	///////////////////
	
	public class QueryManager
	{
		// data
		private String mQuery = "";
		private Vector<QueryKeyValuePair> mQueryParams = null;

		// constructor
		public QueryManager(String query)
		{
			// The original text is kept for getQuery, while the pairs are parsed once here.
			mQuery = query;
			mQueryParams = new Vector<QueryKeyValuePair>();
			
	        // StringTokenizer skips empty pieces, so "a=1&&b=2" yields two pairs.
	        StringTokenizer query_tokenizer = new StringTokenizer(query, "&", false);
	        while (query_tokenizer.hasMoreTokens()) {
				String query_param = query_tokenizer.nextToken();
				// Each piece is split at its first "=": "name=a=b" gives name "a=b", and a piece
				// such as "flag" with no "=" is dropped.
				int equal_pos = query_param.indexOf("=");
				if (equal_pos != -1)
				{
					String key = query_param.substring(0, equal_pos);
					String value = query_param.substring(equal_pos + 1);
					mQueryParams.add(new QueryKeyValuePair(key, value));
				}
	        }			
		}

		// has values
		public boolean hasValues() {return !mQueryParams.isEmpty();}
		// get query
		public String getQuery() {return mQuery;}
		
		// get value by key
		public String getValue(String key)
		{
			// A missing key gives "" rather than null, which callers rely on when they call equals
			// on the result.
			String value = "";
			
			Iterator<QueryKeyValuePair> i = mQueryParams.iterator();
			while (i.hasNext())
			{
				QueryKeyValuePair kvp = i.next();
				// Keys match without regard to case, and the first match wins, so a repeated key
				// keeps its first value.
				if (kvp.getKey().equalsIgnoreCase(key))
				{
					value = kvp.getValue();
					break;
				}
			}
			return value;
		}
		
	} // QueryManager
	
	///////////////////

	///////////////////
	
    // links to other apps and social pages
    protected String getExtras(int disChan, String facebookProfile)
    {
    	// extras
    	StringBuilder extras = new StringBuilder("");
    	// Two-column rows of an icon and a text link. The store row depends on disChan, and the
    	// rows after it are fixed.
    	extras.append("<table border=\"0\" cellspacing=\"3\" cellpadding=\"3\"><tr>");
    	// Only the Amazon distribution gets the Amazon store link. Any other value of disChan
    	// gets the Android Market link.
    	if (disChan == mContext.getResources().getInteger(R.integer._disAmazon))
    	{
        	extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&node=2350149011&field-brandtextbin=Exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" alt=\"img\" width=\"16\" height=\"16\"></a></td>");
           	extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">Get more apps by <span class=\"doob_link\"><a href=\"http://www.amazon.com/s/ref=bl_sr_mobile-apps?_encoding=UTF8&node=2350149011&field-brandtextbin=Exampledev\">exampledev</a></span></span></td>");
    	}
    	else
    	{
            extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://market.android.com/developer?pub=exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_android_market.png\" alt=\"img\" width=\"16\" height=\"16\"></a></td>");
            extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">Get more apps by <span class=\"doob_link\"><a href=\"http://market.android.com/developer?pub=exampledev\">exampledev</a></span></span></td>");
    	}
       	// Each later row holds one fixed icon and text pair.
       	extras.append("</tr><tr>");
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://exampledev.example/\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_blogger.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\"><span class=\"doob_link\"><a href=\"http://exampledev.example/\">exampledev.example</a></span> - new, updates and FAQs</span></td>");
       	extras.append("</tr><tr>");
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"http://twitter.com/exampledev\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_twitter.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">follow <span class=\"doob_link\"><a href=\"http://twitter.com/exampledev\">exampledev</a></span> on Twitter</span></td>");
       	extras.append("</tr><tr>");
        // facebookProfile goes into both href attributes exactly as given.
        extras.append("<td style=\"vertical-align:middle; padding-left:8px; padding-right:8px;\"><a href=\"" + facebookProfile + "\"><img style=\"vertical-align:middle;border-style: none\" src=\"/x99_fentetor_res/x99_fentetor_mini_facebook.png\" alt=\"img\"></a></td>");
        extras.append("<td style=\"vertical-align:middle; padding-right:8px;\"><span class=\"doob_small_text_bold_white\">interact on <span class=\"doob_link\"><a href=\"" + facebookProfile + "\">Facebook</a></span></span></td>");
       	extras.append("</tr></table>");
        	
       	return extras.toString();
    }
    
    ///////////////////
    
    // login parts
    protected String getLoginForm(String msgData)
    {
	    // message part 1
	    String msgPart1 = "<span class=\"doob_small_text_bold_white\">" + gS(R.string.enter_password, true, false) + "</span><BR>";

	    // message part 2
	    String msgPart2 = "<input type=\"submit\" class=\"doob_button\" value=\"" + gS(R.string.login, true, false) +"\"/></form>";
	    
	    // message complete
	    String msg = 
	    "<table border=\"0\" cellspacing=\"0\" cellpadding=\"16\" width=\"100%\"><tr><td style=\"vertical-align:top;\">" +
	    msgPart1 +
	    "<form method=\"POST\" style=\"margin: 0px; padding: 0px;\" action=\"/x99_fentetor_login\" enctype=\"application/x-www-form-urlencoded\"/>" +
	    "<input type=\"password\" name=\"password\"/>" +
	    msgPart2 + 
	    msgData +
	    "</td></tr></table><br>";
	    
	    // The password field is posted as "password" to /x99_fentetor_login. msgData is placed
	    // after the closing form tag, still inside the same cell.
	    return msg;
    }
    
    protected String getLoginFormWithError()
    {
    	// The error line is appended after the form through msgData.
    	return getLoginForm("<BR><span class=\"doob_small_text_bold_red\">" + gS(R.string.password_incorect, true, false) + "</span><BR>\r\n");
    }
    
    ///////////////////
    
    // message parts
    protected String getHTMLMessage(String title, String message, String curDir, String persistentQuery, String redirectMsg)
    {
    	// html
    	String msgPart1 = "<table width=\"700\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mHeaderColor) + "\">";
	    // title and message are inserted as they are, so callers pass text that is already
	    // escaped, as the gS calls with escapeHTML do. Only curDir is escaped here, for the link.
	    String msgPart2 = "<td><center><span class=\"doob_large_text\">" + title + "</span></center></td>";
	    String msgPart3 = "<table width=\"700\" border=\"0\" cellspacing=\"3\" cellpadding=\"5\" width=\"100%\" style=\"" + getGradientStyle(mSubHeaderColor) + "\">";
	    String msgPart4 = "<td><span class=\"doob_medium_text\">" + message + "</span></td>";
	    // The back link goes to curDir with the persistent query, through getRedirectLocation.
	    String msgPart5 = "<span class=\"doob_medium_text\"><span class=\"doob_link\">&nbsp;&nbsp;<a href=\"" + getRedirectLocation(StringEscapeUtils.escapeHtml(curDir), persistentQuery) + "\">&gt;&gt;&nbsp;" + redirectMsg + "&nbsp;&gt;&gt;</a></span></span><BR>";
		
	    // message complete
	    String msg = 
	    "<table border=\"0\" cellspacing=\"0\" cellpadding=\"16\" width=\"100%\"><tr><td style=\"vertical-align:top;\">" +
	    msgPart1 +
	    "<tr>" +
	    msgPart2 +
	    "</tr>" +
	    "</table><br>" + 
	    msgPart3 +
	    "<tr>" +
	    msgPart4 +
	    "</tr>" +
	    "</table><br>" + 
	    msgPart5 +	    
	    "</td></tr></table><br>";
	    
	    return msg;
    }
    
    ///////////////////
    
    // upgrade choice
    protected String getUpgradeChoice(int disChan, String cssClass, String upgradeText, String marketPackage, String slideMeApp, boolean multiLineFormat)
    {
    	// Amazon builds list only the Amazon store, and all others list Android Market, Amazon,
    	// SlideMe and AndroidPIT. In multi-line form each store gets its own row with an icon at
    	// natural size and a label. Otherwise a single row starts with upgradeText and shows
    	// 24x24 icons without labels. cssClass is used only in multi-line form, and upgradeText
    	// only in single-line form.
    	String upgradeChoice = "<table border=\"0\" cellspacing=\"2\" cellpadding=\"6\">";
    	// Multi-line form swaps in the medium text class and drops the fixed 24 by 24 icon size.
    	String cssForMarketIcons = "doob_tiny_text_white"; 
    	String cssForMarketIconsMulti = "doob_medium_text";
    	String imagesFormat = " width=\"24\" height=\"24\"";
    	String imageFormatMulti = "";
    	if (multiLineFormat)
    		cssForMarketIcons = cssForMarketIconsMulti;
    	if (multiLineFormat)
    		imagesFormat = imageFormatMulti;

    	if (disChan == mContext.getResources().getInteger(R.integer._disAmazon))
    	{
        	if (!multiLineFormat)
        		upgradeChoice += "<tr><td><span class=\"" + cssForMarketIcons + "\">" + upgradeText + "...</span></td>";
        	else
        		upgradeChoice += "<tr>";
        	// marketPackage is appended to a fixed package prefix in each store link, so it must
        	// be only the last part of the package name.
        	upgradeChoice += "<td><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + marketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		upgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + marketPackage + "\">" + gS(R.string.amazon_appstore, true, false) + "</a></span></span></td>";
    	}
    	else
    	{
        	if (!multiLineFormat)
            	upgradeChoice += "<tr><td><span class=\"" + cssForMarketIcons + "\">" + upgradeText + "...</span></td>";
        	else
        		upgradeChoice += "<tr>";
        	upgradeChoice += "<td><a href=\"http://market.android.com/details?id=com.exampledev." + marketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_android_market.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		upgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://market.android.com/details?id=com.exampledev." + marketPackage + "\">" + gS(R.string.android_market, true, false) + "</a></span></span></td>";
        	if (multiLineFormat)
        		upgradeChoice += "</tr><tr>";
        	upgradeChoice += "<td><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + marketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_amazon_appstore.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		upgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.amazon.com/gp/mas/dl/android?p=com.exampledev." + marketPackage + "\">" + gS(R.string.amazon_appstore, true, false) + "</a></span></span></td>";
        	if (multiLineFormat)
        		upgradeChoice += "</tr><tr>";
        	upgradeChoice += "<td><a href=\"http://slideme.org/application/" + slideMeApp + "\"><img src=\"/x99_fentetor_res/x99_fentetor_slideme.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		upgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://slideme.org/application/" + slideMeApp + "\">" + gS(R.string.slideme, true, false) + "</a></span></span></td>";
        	if (multiLineFormat)
        		upgradeChoice += "</tr><tr>";
        	upgradeChoice += "<td><a href=\"http://www.androidpit.com/en/android/market/apps/app/com.exampledev." + marketPackage + "\"><img src=\"/x99_fentetor_res/x99_fentetor_androidpit.png\" style=\"border-style: none\" alt=\"img\"" + imagesFormat + "></a></td>";
        	if (multiLineFormat)
        		upgradeChoice += "<td><span class=\"" + cssForMarketIcons + "\"><span class=\"" + cssClass + "\"><a href=\"http://www.androidpit.com/en/android/market/apps/app/com.exampledev." + marketPackage + "\">" + gS(R.string.androidpit, true, false) + "</a></span></span></td>";
    	}
    	upgradeChoice += "</tr>";
    	upgradeChoice += "</table>";
        	
    	return upgradeChoice;
    }
    
    ///////////////////
    
    // convenience functions
    protected String getGradientStyle(String headerColor)
    {
    	// The given color shows under the gradient image, which repeats across from the top. The
    	// same image serves every header and sub-header row.
    	return "background-color: "+headerColor+"; background-image: url(/x99_fentetor_res/x99_fentetor_gradient.png); background-repeat: repeat-x; background-position:top;";
    }
    
    protected String getButton(String label, String href, String style, boolean double_quotes)
    {
    	// The quote must differ from the quotes used inside href: an href containing double quotes
    	// needs double_quotes set to false. label and style are inserted as given.
    	String quote = "'";
    	if (double_quotes)
    		quote = "\"";
    	
    	return "<a class=\"" + "doob_button" + "\"" + " " + "href=" + quote + href + quote + " " + "style=\"" + style + "\"" + ">" + label + "</a>";
    }

    protected String getWideButton(String label, String href, String style, boolean double_quotes)
    {
    	// Same as getButton, but with the wide button class used in the side panel.
    	String quote = "'";
    	if (double_quotes)
    		quote = "\"";
    	
    	return "<a class=\"" + "doob_button_wide" + "\"" + " " + "href=" + quote + href + quote + " " + "style=\"" + style + "\"" + ">" + label + "</a>";
    }

    protected String getLineDiv() 
	{
		// A spacer about 6 pixels tall between the wide buttons.
		return "<div style=\"line-height: 6px\">&nbsp;</div>";
	}
    
    // template parts
    protected String getHTMLTitle() 
    {
    	return "exampledev Web Server";
    }
    
    protected String getHTMLStyle() 
    { 
    	// The upload stylesheet is linked only when multi-select upload is on, matching the extra
    	// scripts in getHTMLScript.
    	String swfupload_css = "";
    	if (mMultiSelectUpload)
    		swfupload_css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_swfupload.css\">\r\n";
    	// getHTMLStyleExtra comes last, so anything it returns follows the standard links in the
    	// head.
    	return 
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_common_css.css\">\r\n" +
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_pretty_photo.css\" media=\"screen\">\r\n" +
    	"<link rel=\"stylesheet\" type=\"text/css\" href=\"/x99_fentetor_res/x99_fentetor_pop.css\" media=\"screen\">\r\n" +
    	swfupload_css +
    	getHTMLStyleExtra();
    }
    
    protected String getHTMLStyleExtra() 
    { 
    	// Returns only a line break, so the head gets nothing extra.
    	return "\r\n"; 
    }
    
    protected String getHTMLScript() 
    {
    	String swfupload_script = "";
    	if (mMultiSelectUpload)
    	{
    		swfupload_script +=
            "<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.swfobject.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_swfupload.queue.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_fileprogress.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
    		"<script src=\"/x99_fentetor_res/x99_fentetor_handlers.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_onload.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n";
    	}
    	// jQuery loads after the common script and before the plugins that need it; the uploader
    	// scripts and getHTMLScriptExtra follow.
    	return 
    	"<script src=\"/x99_fentetor_res/x99_fentetor_common_js.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
        "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_latest.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
        "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_multifile.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_pretty_photo.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            "<script src=\"/x99_fentetor_res/x99_fentetor_jquery_pop.js\" type=\"text/javascript\" language=\"javascript\"></script>\r\n" +
            swfupload_script +
            getHTMLScriptExtra();
    }

    protected String getHTMLScriptExtra() 
    { 
    	// Returns only a line break.
    	return "\r\n"; 
    }

    protected String getHTMLBodyStart() 
    {
    	return "<BODY bgcolor=\"#575757\" style=\"margin-left:0px; margin-top:0px; margin-right:0px; margin-bottom:0px; background-image: url(/x99_fentetor_res/x99_fentetor_background.png); background-repeat: repeat; background-position:top;\">\r\n";
    }
    
    protected String getHTMLBodyHelp()
    {
    	// Returns only a line break, so the page gets no help block.
    	return "\r\n";
    }
    
    protected String getHTMLBodyHeader(boolean loggedIn)
    {
    	// Returns only a line break, whether or not the client is logged in.
    	return "\r\n";
    }

    protected String getHTMLBodyFooter() 
    {
    	// Returns only a line break, so showing the footer adds nothing else.
    	return "\r\n";
    }
	
    protected String getHTMLTemplate(boolean loggedIn) 
    {
    	// The template holds a single %s, where sendHTMLContent and handleLoginRequest put the
    	// page body through String.format. None of the parts may contain another "%", or format
    	// would throw or put the body in the wrong place.
    	String htmlTemplate = 
    	"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n" +
    	"<HTML>\r\n" +
    	"<HEAD>\r\n" +
    	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\r\n" + 
    	"<TITLE>"+getHTMLTitle()+"</TITLE>\r\n" +
    	getHTMLScript() +
    	getHTMLStyle() +
    	"</HEAD>\r\n" +
    	getHTMLBodyStart() +
    	getHTMLBodyHelp() +
    	getHTMLBodyHeader(loggedIn) +
    	"%s\r\n";
    	
    	// The footer is added only when mShowFooter is set, which the constructor makes true.
    	if (mShowFooter)
    		htmlTemplate += getHTMLBodyFooter();
    	
        // The closing script starts the picture viewer for links whose rel starts with
        // prettyPhoto, toggles the help block, starts the pop menus, and makes a shift-click set
        // every checkbox between the last one clicked and this one.
        htmlTemplate += 
        "<script type=\"text/javascript\" charset=\"utf-8\">" +
          "  $(document).ready(function(){" +
            "    $(\"a[rel^='prettyPhoto']\").prettyPhoto({" +
            "        overlay_gallery: false," +
            "        slideshow: 12000," +
            "        theme: 'pp_default'," +
            "        social_tools: false" +
            "      });" +
          "  });" +
          "  $(document).ready(function(){" +
          "    $(\"#openHelp\").click(function () {" +
          "      $(\"#helpDiv\").slideToggle('fast');" +
          "      return false;" +
          "    });" +
          "    $(\"#closeHelp\").click(function () {" +
          "      $(\"#helpDiv\").slideToggle('fast');" +
          "      return false;" +
          "    });" +
          "  });" +
          "  $(document).ready(function(){" +
          "    $.pop();" +
          "  });" +
          "  var lastChecked = null;" +
          "  $(document).ready(function() {" +
          "    var $chkboxes = $(\".chkbox\");" +
          "    $chkboxes.click(function(event) {" +
          "      if(!lastChecked) {" +
          "        lastChecked = this;" +
          "        return;" +
          "      }" +
          "      if(event.shiftKey) {" +
          "        var start = $chkboxes.index(this);" +
          "        var end = $chkboxes.index(lastChecked);" +
          "        $chkboxes.slice(Math.min(start,end), Math.max(start,end)+ 1).attr('checked', lastChecked.checked);" +
          "      }" +
          "      lastChecked = this;" +
          "    });" +
          "  });" +
        "</script>" +
      "</BODY>" +
    "\r\n" + 
    "</HTML>" +
    "\r\n";
    	
    	// Built again on every call, so changes to mMultiSelectUpload or mShowFooter show up on
    	// the next page.
    	return htmlTemplate;
    }
	
}
