package com.fentetor.Web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.util.Log;
import java.io.File;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Thread subclass holding the resource paths, query codes, XML templates, file sort comparators
 * and per-instance settings.
 */
public class WebServer extends Thread {

    // icon dimensions and quality
    public static final int ICON_WIDTH = 20;
    public static final int ICON_HEIGHT = 20;
    public static final int ICON_QUALITY = 100;
    // thumbnail dimensions and quality
    public static final int THUMBNAIL_WIDTH = 180;
    public static final int THUMBNAIL_HEIGHT = 120;
    public static final int THUMBNAIL_QUALITY = 80;
    // thumbnail dimensions and quality for apps
    public static final int APP_THUMBNAIL_WIDTH = 72;
    public static final int APP_THUMBNAIL_HEIGHT = 72;
    public static final int APP_THUMBNAIL_QUALITY = 100;
    // default and maximum details per page
    public static final float DETAILS_PER_PAGE = 100;
    /**
     * Float like DETAILS_PER_PAGE, so an item count divided by either keeps its fraction: 250
     * items at 100 per page gives 2.5, not 2.
     */
    public static final float MAX_DETAILS_PER_PAGE = 250;
    // colors
    private static final String S_HEADER_COLOR = "#FFA81E";
    private static final String S_SUB_HEADER_COLOR = "#B2B2B2";
    // web accessible resources
    public static final String R_LOGIN = "x99_fentetor_login";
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
     * Like R_WIFI_SIGNAL_STRENGTH, R_RESCAN_MEDIA and R_PROGRESS, this is a bare name with no
     * slash or resource directory. The XML templates below hold the documents of that form.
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
     * Bare file name with no resource directory, unlike the other images.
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
    public static final String R_FACEBOOK_BTN_NEXT = "/x99_fentetor_res/facebook/btnPrevious.png";
    public static final String R_FACEBOOK_BT_PREVIOUS = "/x99_fentetor_res/facebook/btnNext.png";
    public static final String R_FACEBOOK_DEFAULT_THUMBNAIL = "/x99_fentetor_res/facebook/default_thumbnail.gif";
    public static final String R_FACEBOOK_CONTENT_PATTERN_BOTTOM = "/x99_fentetor_res/facebook/contentPatternBottom.png";
    public static final String R_FACEBOOK_CONTENT_PATTERN_LEFT = "/x99_fentetor_res/facebook/contentPatternLeft.png";
    public static final String R_FACEBOOK_CONTENT_PATTERN_TOP = "/x99_fentetor_res/facebook/contentPatternTop.png";
    public static final String R_FACEBOOK_CONTEN_PATTERN_RIGHT = "/x99_fentetor_res/facebook/contentPatternRight.png";
    // queries
    public static final String Q_DELETE = "1";
    public static final String Q_COPY = "2";
    public static final String Q_ZIP = "3";
    public static final String Q_UNZIP = "4";
    public static final String Q_ZIP_DOWNLOAD = "5";
    public static final String Q_OVERWRITE = "6";
    /**
     * A parameter name, not a code. Unlike the numbered values, it names where a code is carried.
     */
    public static final String Q_ACTION = "action";
    public static final String Q_LAST_MOD_DESC = "7";
    public static final String Q_LAST_MOD_ASC = "8";
    public static final String Q_NAME_DESC = "9";
    /**
     * Codes are compared as strings, so "10" is a code of its own and unrelated to "1". Each
     * numeric value appears once in this list and must stay distinct.
     */
    public static final String Q_NAME_ASC = "10";
    public static final String Q_SIZE_DESC = "11";
    public static final String Q_SIZE_ASC = "12";
    public static final String Q_MULTI_DELETE = "13";
    public static final String Q_MULTI_ZIP = "14";
    public static final String Q_TYPE_DESC = "15";
    public static final String Q_TYPE_ASC = "16";
    public static final String Q_NEW_FOLDER = "17";
    public static final String Q_MULTI_DOWNLOAD = "18";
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
    public static final String Q_HOME_DIR = "homedir";
    public static final String Q_VIEW = "view";
    public static final String Q_SEARCH = "search";
    public static final String Q_MODE = "mode";
    public static final String Q_PAGE = "page";
    public static final String Q_ORDER = "order";
    /**
     * A letter rather than a number, so it cannot collide with the numeric codes.
     */
    public static final String Q_FIRST = "A";
    public static final String Q_NAME = "name";
    // wifi signal strength xml template
    public static final String XML_WIFI_SIGNAL_STRENTH_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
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
     * Like the templates above, the prolog declares ISO-8859-1, so bytes sent with these must use
     * that encoding. %s accepts any text. The progress template's %d needs an integer argument and
     * throws IllegalFormatConversionException for a String.
     */
    public static final String XML_RESCAN_MEDIA_TEMPLATE = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
            + "<DOCUMENT><STATUS>%s</STATUS></DOCUMENT>";
    /**
     * A TrustManager that logs and delegates to the platform's default trust manager.
     */
    private static TrustManager[] trustAllManager = new TrustManager[]{new X509TrustManager() {

        // Reports exactly the issuers the platform trust store accepts, fetched anew on each call.
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            Log.i("fentetor", "getAcceptedIssuers");
            return defaultTrustManager().getAcceptedIssuers();
        }

        public void checkClientTrusted(
                java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
            // A null certs array throws NullPointerException here, before the delegate is asked.
            // Every certificate in the chain is logged in full at info level.
            Log.i("fentetor", "checkClientTrusted" + certs.length + " authtype" + authType);
            for (int i = 0; i < certs.length; i++) {
                Log.i("fentetor", "Certificate [" + i + "] =>" + certs[i].toString());
            }
            // The platform manager has the final say: its CertificateException propagates
            // unchanged, so a chain it rejects is rejected here too.
            defaultTrustManager().checkClientTrusted(certs, authType);
        }

        public void checkServerTrusted(
                java.security.cert.X509Certificate[] certs, String authType)
                throws CertificateException {
            Log.i("fentetor", "checkServerTrusted" + " certs count" + certs.length);
            // Logs only the chain length, then defers entirely to the platform check.
            defaultTrustManager().checkServerTrusted(certs, authType);
        }
    }};

    /**
     * Builds a fresh factory on every call, so each certificate check reloads the platform trust
     * store. It returns the first X509TrustManager the factory offers.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors instead
            // of an app-supplied store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // A factory failure turns into an unchecked IllegalStateException. Callers of the
            // check methods then get that instead of a CertificateException.
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returned no X509TrustManager at all.
        throw new IllegalStateException("No default X509TrustManager");
    }
    // comparators for the various sort modes
    /**
     * Comparator for <code>long</code> date - sorts newest to oldest
     */
    Comparator<File> mLastModDesc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Long.compareTo avoids the overflow of subtracting and casting to int. A
            // 3,000,000,000 ms gap would not fit in an int. A missing file reports 0 here, so it
            // sorts as the oldest.
            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
        }
    };
    /**
     * Comparator for <code>long</code> date - sorts oldest to newest
     */
    Comparator<File> mLastModAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Same overflow-free comparison as above, with the operands swapped for ascending
            // order.
            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
        }
    };
    /**
     * Comparator for <code>long</code> length - sorts largest to smallest
     */
    Comparator<File> mSizeDesc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Compared as long for the same overflow reason. A missing file reports length 0, so
            // it sorts as the smallest.
            return Long.valueOf(f2.length()).compareTo(f1.length());
        }
    };
    /**
     * Comparator for <code>long</code> length - sorts smallest to largest
     */
    Comparator<File> mSizeAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            return Long.valueOf(f1.length()).compareTo(f2.length());
        }
    };
    /**
     * Comparator for <code>String</code> name - sorts Z to A
     */
    Comparator<File> mNameDesc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // Case-insensitive, so "a.txt" and "A.txt" compare equal. Their relative order is left
            // to the sort.
            return f2.getName().compareToIgnoreCase(f1.getName());
        }
    };
    /**
     * Comparator for <code>String</code> name - sorts A to Z
     */
    Comparator<File> mNameAsc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    };
    /**
     * Comparator for <code>String</code> file type - sorts Z to A
     */
    Comparator<File> mTypeDesc = new Comparator<File>() {

        public int compare(File f1, File f2) {
            // "-" is the key for directories and for files with no dot. All of those tie with each
            // other. In ascending order they come before any extension starting with a letter or
            // digit.
            String f1Ext = "-", f2Ext = "-";
            String f1St = f1.getName(), f2St = f2.getName();
            if (f1.isFile()) {
                // The key is the text after the last dot: "photo.JPG" gives "JPG",
                // "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc". Only regular files get a
                // key this way. A directory keeps "-" even if its name has a dot.
                f1Ext = (f1St.lastIndexOf(".") == -1) ? "-" : f1St.substring(f1St.lastIndexOf(".") + 1, f1St.length());
            }
            if (f2.isFile()) {
                f2Ext = (f2St.lastIndexOf(".") == -1) ? "-" : f2St.substring(f2St.lastIndexOf(".") + 1, f2St.length());
            }
            // Operands are swapped for Z-to-A order. The comparison ignores case, so "JPG" and
            // "jpg" group together.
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
                // Same extraction as the descending comparator; keep the two in step.
                f1Ext = (f1St.lastIndexOf(".") == -1) ? "-" : f1St.substring(f1St.lastIndexOf(".") + 1, f1St.length());
            }
            if (f2.isFile()) {
                f2Ext = (f2St.lastIndexOf(".") == -1) ? "-" : f2St.substring(f2St.lastIndexOf(".") + 1, f2St.length());
            }
            // Ascending counterpart; files of different types with equal keys keep the order the
            // sort leaves them in.
            return f1Ext.compareToIgnoreCase(f2Ext);
        }
    };
    // battery receiver
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Start at -1 and are overwritten on every broadcast, so they hold only the latest
        // reading.
        int level = -1, scale = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no such extra.
            level = intent.getIntExtra("level", -1);
            scale = intent.getIntExtra("scale", -1);
            // The float cast keeps the fraction that int division would drop. Level 45 of scale 50
            // gives 0.9, then "90". Level 2 of scale 3 gives 66.66…, truncated to "66".
            mBattRemaining = Integer.toString((int) ((level / (float) scale) * 100));
        }
    };
    // persistent vars
    protected Context mContext;
    /**
     * The listening socket; with mSSL set, connections are expected over TLS.
     */
    protected ServerSocket mServerSocket;
    protected boolean mServing;
    protected MediaScannerConnection mScanner;
    // preferences
    protected String mIP;
    protected int mPort;
    protected boolean mSSL;
    /**
     * Kept with the other preferences; its value is read from settings, not derived here.
     */
    protected String mCookie;
    // password protection
    protected boolean mRequirePassword;
    /**
     * Paired with mRequirePassword; it matters only when that flag is set.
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
    protected String mExtMemory;
    /**
     * Kept next to mExtMemory so that the starting value stays known after mExtMemory is changed.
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
     * CSS colour string, as in S_SUB_HEADER_COLOR above.
     */
    protected String mSubHeaderColor;
}
