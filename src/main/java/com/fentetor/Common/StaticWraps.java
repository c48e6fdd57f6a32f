/*
 * Thin static helpers grouped by concern: the action bar title and menu placement, thumbnails of
 * pictures, videos and APK files, the public DCIM folder, and setting the wallpaper from a file.
 * The nested classes share no state, and each call stands alone. Each of the three thumbnail
 * helpers returns a Bitmap of the asked size, or null when the source can't be read.
 */
package com.fentetor.Common;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.view.MenuItem;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Small wrappers around platform calls, so that callers stay short.
 */
public class StaticWraps {

	public static class ActionBarWrap {
		public static void setTitle(Activity activity, String title) {
			// getActionBar() is null when the activity's theme has no action bar; the window title
			// is set instead.
			if (activity.getActionBar() != null)
				activity.getActionBar().setTitle(title);
			else
				activity.setTitle(title);
		}

		public static void setShowAsActionIfRoom(MenuItem item) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	/** Picture thumbnails: the picture scaled to about height x width, null where it can't be read. */
	public static class PicThumbnailWrap {
		public static Bitmap getMiniThumbnail(Context ctx, String path, int height, int width) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size and allocates no pixels; a size that isn't
			// positive means the file is no decodable image.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;
			opts.inJustDecodeBounds = false;
			// Subsamples by the smaller ratio so the decoded bitmap stays at least as large as the
			// target on both sides, e.g. 4000x3000 to width 200, height 100: min(20, 30) = 20,
			// which the decoder may round down to a power of two, 16. Width and height must be
			// positive.
			opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
			Bitmap bm = BitmapFactory.decodeFile(path, opts);
			// extractThumbnail scales and centre-crops to exactly width x height.
			return bm == null ? null : ThumbnailUtils.extractThumbnail(bm, width, height);
		}

		public static Bitmap getMicroThumbnail(Context ctx, String path, int height, int width) {
			return getMiniThumbnail(ctx, path, height, width);
		}
	}

	/** Video thumbnails: a frame of the video scaled to about height x width, null where none can be had. */
	public static class VidThumbnailWrap {
		public static Bitmap getMiniThumbnail(Context ctx, String path, int height, int width) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// setDataSource and getFrameAtTime throw RuntimeException for unreadable or
				// unsupported files, which becomes null.
				retriever.setDataSource(path);
				Bitmap bm = retriever.getFrameAtTime();
				return bm == null ? null : ThumbnailUtils.extractThumbnail(bm, width, height);
			} catch (RuntimeException e) {
				return null;
			} finally {
				// A failure of release is swallowed so it can't replace the bitmap or null
				// returned above.
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
		}

		public static Bitmap getMicroThumbnail(Context ctx, String path, int height, int width) {
			return getMiniThumbnail(ctx, path, height, width);
		}
	}

	/** The icon of an APK file, height x width, null where the file is no readable package. */
	public static class AppThumbnailWrap {
		public static Bitmap getThumbnail(Context ctx, String path, int height, int width) {
			PackageManager pm = ctx.getPackageManager();
			// Parses the archive without installing it; flags 0 asks for no extra parts.
			PackageInfo info = pm.getPackageArchiveInfo(path, 0);
			if (info == null || info.applicationInfo == null)
				return null;
			ApplicationInfo app = info.applicationInfo;
			// Pointing both source paths at the archive lets loadIcon read the icon from the APK
			// file itself.
			app.sourceDir = path;
			app.publicSourceDir = path;
			Drawable icon = app.loadIcon(pm);
			if (icon == null)
				return null;
			// A bitmap icon is scaled directly; any other drawable is drawn onto a new canvas of
			// the target size.
			if (icon instanceof BitmapDrawable)
				return Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), width, height, true);
			Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, width, height);
			icon.draw(new Canvas(bm));
			return bm;
		}
	}

	public static class ExternalStoragePublicDirectoryWrap {
		public static File getDirectoryDCIM() {
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		}
	}

	public static class WallpaperWrap {
		public static void setWallpaper(Context ctx, File file) throws IOException {
			// The stream is closed in finally even when setStream throws; that IOException reaches
			// the caller.
			FileInputStream in = new FileInputStream(file);
			try {
				WallpaperManager.getInstance(ctx).setStream(in);
			} finally {
				in.close();
			}
		}
	}
}
