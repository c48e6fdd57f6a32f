package com.fentetor.Web;
import com.fentetor.Fentetor.R;
import java.io.IOException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpServerConnection;

/**
 * A server thread. The GET handler below maps fixed URI fragments either to files bundled in the
 * package or to XML replies built on request. Anything it does not recognise is reported back to
 * the caller through the return value.
 */
public class WebServer extends Thread {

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
        // Starts true and is cleared only by the final else, so each branch only has to send its
        // reply.
        boolean foundResource = true;
        //
        // res/raw
        //
        if(requestUri.contains("/x99_fentetor_res/x99_fentetor_common_css.css")) {
            // The MIME type is given per entry, not derived from the URI's extension, so it has to
            // be kept in step with the format of the resource it is paired with.
            sendResourceContent(serverConnection, R.raw.common_css, "text/css", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_common_js.js")) {
            sendResourceContent(serverConnection, R.raw.common_js, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_jquery_latest.js")) {
            sendResourceContent(serverConnection, R.raw.jquery_latest, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_jquery_multifile.js")) {
            sendResourceContent(serverConnection, R.raw.jquery_multifile, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_swfupload.css")) {
            sendResourceContent(serverConnection, R.raw.swfupload_css, "text/css", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_swfupload.js")) {
            sendResourceContent(serverConnection, R.raw.swfupload_js, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_swfupload.swfobject.js")) {
            sendResourceContent(serverConnection, R.raw.swfupload_swfobject_js, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_swfupload.queue.js")) {
            sendResourceContent(serverConnection, R.raw.swfupload_queue_js, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_fileprogress.js")) {
            sendResourceContent(serverConnection, R.raw.fileprogress, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_handlers.js")) {
            sendResourceContent(serverConnection, R.raw.handlers, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_swfupload.swf")) {
            sendResourceContent(serverConnection, R.raw.swfupload_swf, "application/x-shockwave-flash", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_onload.js")) {
            sendResourceContent(serverConnection, R.raw.onload, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_cancelbutton.gif")) {
            sendResourceContent(serverConnection, R.raw.cancelbutton, "image/gif", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_pretty_photo.css")) {
            sendResourceContent(serverConnection, R.raw.pretty_photo, "text/css", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_jquery_pretty_photo.js")) {
            sendResourceContent(serverConnection, R.raw.jquery_pretty_photo, "application/javascript", true);
        } else if(requestUri.contains("/x99_fentetor_res/dark_rounded/btnNext.png")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_btn_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_rounded/btnPrevious.png")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_btn_previous, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_rounded/contentPattern.png")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_content_pattern, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_rounded/default_thumbnail.gif")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_rounded/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_rounded/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.dark_rounded_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/btnNext.png")) {
            sendResourceContent(serverConnection, R.raw.dark_square_btn_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/btnPrevious.png")) {
            sendResourceContent(serverConnection, R.raw.dark_square_btn_previous, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/contentPattern.png")) {
            sendResourceContent(serverConnection, R.raw.dark_square_content_pattern, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/default_thumbnail.gif")) {
            sendResourceContent(serverConnection, R.raw.dark_square_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.dark_square_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/dark_square/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.dark_square_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/default_thumb.png")) {
            sendResourceContent(serverConnection, R.raw.default_default_thumb, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.default_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.default_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/sprite_next.png")) {
            sendResourceContent(serverConnection, R.raw.default_sprite_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/sprite_prev.png")) {
            sendResourceContent(serverConnection, R.raw.default_sprite_prev, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/sprite_x.png")) {
            sendResourceContent(serverConnection, R.raw.default_sprite_x, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/default/sprite_y.png")) {
            sendResourceContent(serverConnection, R.raw.default_sprite_y, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/btnNext.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_btn_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/btnPrevious.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_bt_previous, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/contentPatternRight.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_conten_pattern_right, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/contentPatternBottom.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_bottom, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/contentPatternLeft.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_left, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/contentPatternTop.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_content_pattern_top, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/default_thumbnail.gif")) {
            sendResourceContent(serverConnection, R.raw.facebook_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.facebook_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/facebook/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_rounded/btnNext.png")) {
            sendResourceContent(serverConnection, R.raw.light_rounded_btn_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_rounded/btnPrevious.png")) {
            sendResourceContent(serverConnection, R.raw.light_rounded_btn_previous, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_rounded/default_thumbnail.gif")) {
            sendResourceContent(serverConnection, R.raw.light_rounded_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_rounded/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.light_rounded_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_rounded/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.light_rounded_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_square/btnNext.png")) {
            sendResourceContent(serverConnection, R.raw.light_square_btn_next, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_square/btnPrevious.png")) {
            sendResourceContent(serverConnection, R.raw.light_square_btn_previous, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_square/default_thumbnail.gif")) {
            sendResourceContent(serverConnection, R.raw.light_square_default_thumbnail, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_square/loader.gif")) {
            sendResourceContent(serverConnection, R.raw.light_square_loader, "image/gif", true);
        } else if (requestUri.contains("/x99_fentetor_res/light_square/sprite.png")) {
            sendResourceContent(serverConnection, R.raw.light_square_sprite, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_pop.css")) {
            sendResourceContent(serverConnection, R.raw.pop, "text/css", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_jquery_pop.js")) {
            sendResourceContent(serverConnection, R.raw.jquery_pop, "application/javascript", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_asc.png")) {
            sendResourceContent(serverConnection, R.raw.asc, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_desc.png")) {
            sendResourceContent(serverConnection, R.raw.desc, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_csv.png")) {
            sendResourceContent(serverConnection, R.raw.csv, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_excel.png")) {
            sendResourceContent(serverConnection, R.raw.excel, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_film.png")) {
            sendResourceContent(serverConnection, R.raw.film, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_folder.png")) {
            sendResourceContent(serverConnection, R.raw.folder, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_music.png")) {
            sendResourceContent(serverConnection, R.raw.music, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_camera.png")) {
            sendResourceContent(serverConnection, R.raw.camera_mode, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_page.png")) {
            sendResourceContent(serverConnection, R.raw.page, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_pdf.png")) {
            sendResourceContent(serverConnection, R.raw.pdf, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_picture.png")) {
            sendResourceContent(serverConnection, R.raw.picture, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_playlist.png")) {
            sendResourceContent(serverConnection, R.raw.playlist, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_powerpoint.png")) {
            sendResourceContent(serverConnection, R.raw.powerpoint, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_web.png")) {
            sendResourceContent(serverConnection, R.raw.web, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_word.png")) {
            sendResourceContent(serverConnection, R.raw.word, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_zip.png")) {
            sendResourceContent(serverConnection, R.raw.zip, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_compress.png")) {
            sendResourceContent(serverConnection, R.raw.compress, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_uncompress.png")) {
            sendResourceContent(serverConnection, R.raw.uncompress, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_download.png")) {
            sendResourceContent(serverConnection, R.raw.download, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_upload.png")) {
            sendResourceContent(serverConnection, R.raw.upload, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_copy.png")) {
            sendResourceContent(serverConnection, R.raw.copy, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_delete.png")) {
            sendResourceContent(serverConnection, R.raw.delete, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_rename.png")) {
            sendResourceContent(serverConnection, R.raw.rename, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_install.png")) {
            sendResourceContent(serverConnection, R.raw.install, "image/png", true);
        } else if (requestUri.contains("/x99_fentetor_res/x99_fentetor_ringtone.png")) {
             sendResourceContent(serverConnection, R.raw.ringtone, "image/png", true);
        //
        // res/drawable
        //
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_background.png")) {
            // This is the only R.drawable entry. Together with the favicon, it is one of only two
            // calls passing false as the last argument. The remaining entries under this heading
            // still come from R.raw, so copy the flag from a neighbouring branch of the same kind.
            sendResourceContent(serverConnection, R.drawable.background, "image/png", false);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_shadow.png")) {
                sendResourceContent(serverConnection, R.raw.shadow, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_breadcrumb.jpg")) {
            // This is the only JPEG in the table, hence image/jpeg. The URI says "breadcrumb"
            // while the resource is R.raw.breadcrums; look files up through this table rather than
            // by name.
            sendResourceContent(serverConnection, R.raw.breadcrums, "image/jpeg", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_help.png")) {
            sendResourceContent(serverConnection, R.raw.help, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_close.png")) {
            sendResourceContent(serverConnection, R.raw.close, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_expand.png")) {
            sendResourceContent(serverConnection, R.raw.expand, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_collapse.png")) {
            sendResourceContent(serverConnection, R.raw.collapse, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_wallpaper.png")) {
            sendResourceContent(serverConnection, R.raw.wallpaper, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_parentdir.png")) {
            sendResourceContent(serverConnection, R.raw.parentdir, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_details.png")) {
            sendResourceContent(serverConnection, R.raw.details, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_thumbnails.png")) {
            sendResourceContent(serverConnection, R.raw.thumbnails, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_grid.png")) {
            sendResourceContent(serverConnection, R.raw.grid, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_size.png")) {
            // URI names and resource names do not always agree: the size icon is served from
            // R.raw.drive.
            sendResourceContent(serverConnection, R.raw.drive, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_search.png")) {
            sendResourceContent(serverConnection, R.raw.search, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_gradient.png")) {
            sendResourceContent(serverConnection, R.raw.gradient, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_mini_blogger.png")) {
            sendResourceContent(serverConnection, R.raw.blogger_16, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_mini_twitter.png")) {
            sendResourceContent(serverConnection, R.raw.twitter_16, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_mini_facebook.png")) {
            sendResourceContent(serverConnection, R.raw.facebook_16, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_android_market.png")) {
            sendResourceContent(serverConnection, R.raw.android_market, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_amazon_appstore.png")) {
            sendResourceContent(serverConnection, R.raw.amazon_appstore, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_slideme.png")) {
            sendResourceContent(serverConnection, R.raw.slideme, "image/png", true);
        } else if(requestUri.contains("/x99_fentetor_res/x99_fentetor_androidpit.png")) {
            sendResourceContent(serverConnection, R.raw.androidpit, "image/png", true);
        } else if(requestUri.contains("favicon.ico")) {
                sendResourceContent(serverConnection, R.raw.favicon, "image/x-icon", false);
        } else if(requestUri.contains("x99_fentetor_progress_1.png")) {
             sendResourceContent(serverConnection, R.raw.progress1, "image/png", true);
        } else if(requestUri.contains("x99_fentetor_progress_2.png")) {
             sendResourceContent(serverConnection, R.raw.progress2, "image/png", true);
        } else if(requestUri.contains("x99_fentetor_progress.xml")) {
             // These four replies are built on each request instead of read from a stored
             // resource, so they take no resource id, MIME type or flag here.
             sendXMLProgress(serverConnection);
        } else if(requestUri.contains("x99_fentetor_batt_remaining.xml")) {
             sendXMLBattRemaining(serverConnection);
        } else if(requestUri.contains("x99_fentetor_wifi_signal_strength.xml")) {
             sendWiFiSignalStrength(serverConnection);
        } else if(requestUri.contains("x99_fentetor_rescan_media.xml")) {
            sendRescanMedia(serverConnection);
        } else {
            // Nothing has been sent on this path. The false result tells the caller that the
            // request is still unanswered.
            foundResource = false;
        }
        return foundResource;
    }
}
