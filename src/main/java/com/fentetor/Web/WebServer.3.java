package com.fentetor.Web;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.fentetor.Common.GeneralUtils;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Common.StaticWraps;
import com.fentetor.Fentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;

public class WebServer extends Thread {
	protected Context mContext;
	protected String mIP, mPassword, mExtMemory;
	protected int mPort;
	protected boolean mSSL;
	Comparator<File> mLastModDesc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return Long
					.valueOf(o2.lastModified())
					.compareTo(Long.valueOf(o1.lastModified()));
		}
	};
	Comparator<File> mLastModAsc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return Long
					.valueOf(o1.lastModified())
					.compareTo(Long.valueOf(o2.lastModified()));
		}
	};
	Comparator<File> mSizeDesc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return Long.valueOf(o2.length()).compareTo(
					Long.valueOf(o1.length()));
		}
	};
	Comparator<File> mSizeAsc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return Long.valueOf(o1.length()).compareTo(
					Long.valueOf(o2.length()));
		}
	};
	Comparator<File> mNameDesc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return o2.getName().compareToIgnoreCase(o1.getName());
		}
	};
	Comparator<File> mNameAsc = new Comparator<File>() {
		public int compare(final File o1, final File o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

	protected void sendZipFiles(
			final DefaultHttpServerConnection serverConnection,
			File[] files, File base) throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ MemoryUtils.getTimestamp() + ".zip\"");
		response.setEntity(new StreamingZIPEntity(files, base));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected void sendZipDirectory(
			final DefaultHttpServerConnection serverConnection, String dir)
			throws IOException, HttpException {
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
				200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ (new File(dir)).getName() + ".zip\"");
		response.setEntity(new StreamingZIPEntity(dir));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
	}

	protected void sendThumbnailContent(
			final DefaultHttpServerConnection serverConnection, File file,
			boolean icon) throws IOException, HttpException {
		if (icon
				&& MemoryUtils.checkExtInList(file, mContext.getResources()
						.getStringArray(R.array.picture))) {
			Bitmap rbm = null;
			if (Integer.parseInt(Build.VERSION.SDK) >= 5)
				rbm = StaticWraps.PicThumbnailWrap.getMicroThumbnail(
						mContext, file.getAbsolutePath(), 20, 20);
			if (rbm == null) {
				sendResourceContent(serverConnection, R.raw.picture,
						"image/png", false);
			} else {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				rbm.compress(Bitmap.CompressFormat.JPEG, 100, output);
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
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (options.outWidth == -1 || options.outHeight == -1)
				throw new IOException();
			if (!GeneralUtils.needsScaling(file.getAbsolutePath(),
					120,
					180))
				sendFileContent(serverConnection, file);
			else {
				Bitmap rbm;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
					rbm = StaticWraps.PicThumbnailWrap.getMiniThumbnail(
							mContext, file.getAbsolutePath(),
							120,
							180);
				} else {
					rbm = GeneralUtils.getTargetBitmap(GeneralUtils
							.getScaledBitmap(file.getAbsolutePath(),
									120),
							120,
							180);
				}
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.picture,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, 80, output);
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
			if (icon
					&& MemoryUtils.checkExtInList(file, mContext.getResources()
							.getStringArray(R.array.film))) {
				Bitmap rbm = null;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5)
					rbm = StaticWraps.VidThumbnailWrap.getMicroThumbnail(
							mContext, file.getAbsolutePath(), 20, 20);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.film,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, 100, output);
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
				Bitmap rbm = null;
				if (Integer.parseInt(Build.VERSION.SDK) >= 5)
					rbm = StaticWraps.VidThumbnailWrap.getMiniThumbnail(
							mContext, file.getAbsolutePath(),
							120,
							180);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.film,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, 80, output);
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
				Bitmap rbm = StaticWraps.AppThumbnailWrap.getThumbnail(mContext,
						file.getAbsolutePath(), 20, 20);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.zip,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, 100, output);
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
						72,
						72);
				if (rbm == null) {
					sendResourceContent(serverConnection, R.raw.zip,
							"image/png", false);
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					rbm.compress(Bitmap.CompressFormat.JPEG, 100, output);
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
		try {
			dirSize = MemoryUtils.formatSize(MemoryUtils
					.getDirectorySize(file));
		} catch (Exception e) {
		}
		response.setEntity(new StringEntity(
				String.format(
						"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>" +
						"<DOCUMENT>" +
						"<SIZE>%s</SIZE>" +
						"</DOCUMENT>", dirSize)));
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
			mContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri
							.parse("file://"
									+ MemoryUtils.externalMemoryName())));
			response.setEntity(new StringEntity(String.format(
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
							+ "<DOCUMENT>" + "<STATUS>%s</STATUS>"
							+ "</DOCUMENT>",
					gS(R.string.rescanning_media, false, true))));
		} catch (Exception e) {
			response.setEntity(new StringEntity(String.format(
					"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>"
							+ "<DOCUMENT>" + "<STATUS>%s</STATUS>"
							+ "</DOCUMENT>",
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
		String playlist = "#EXTM3U\n\n";
		String http = "http://";
		if (mSSL)
			http = "https://";
		String url = http + mIP + ":" + mPort;
		ContentResolver resolver = mContext.getContentResolver();
		String[] selection = { MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE };
		File d1 = new File(dir);
		try {
			File[] files = d1.listFiles();
			if (files != null && files.length > 0) {
				Comparator<File> comp = null;
				if (order.equalsIgnoreCase("7"))
					comp = mLastModDesc;
				else if (order.equalsIgnoreCase("8"))
					comp = mLastModAsc;
				else if (order.equalsIgnoreCase("11"))
					comp = mSizeDesc;
				else if (order.equalsIgnoreCase("12"))
					comp = mSizeAsc;
				else if (order.equalsIgnoreCase("9"))
					comp = mNameDesc;
				else if (order.equalsIgnoreCase("10"))
					comp = mNameAsc;
				else if (order.equalsIgnoreCase("15"))
					comp = mTypeDesc;
				else if (order.equalsIgnoreCase("16"))
					comp = mTypeAsc;
				else
					comp = mNameAsc;
				Arrays.sort(files, comp);
				for (File file : files) {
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
							else
								extInf = "#EXTINF:-1,Unknown Artist - "	+ file.getName() + "\n";
						} catch (Exception e) {
							extInf = "#EXTINF:-1,Unknown Artist - "	+ file.getName() + "\n";
						}
						playlist += extInf + url + getWithoutRoot(file) + "\n\n";
					}
				}
			}
		} catch (Exception e) {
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
		return curDir.indexOf("/") > -1 ? curDir.substring(0,curDir.lastIndexOf("/") + 1) : "";
	}

	protected String getParentWithoutRoot(File dir) {
		String result = "";
		try {
			result = dir.getParent().substring(mExtMemory.length());
		} catch (Exception e) {
		}
		return result;
	}

	protected String getWithoutRoot(File file) {
		return file.getAbsolutePath().substring(mExtMemory.length());
	}

	protected String getCreateCopyPath(File file, QueryManager queryManager) throws IOException {
		String newPath = file.getParent() + "/";
		if (queryManager != null) {
			String name = queryManager.getValue("name");
			if (!name.equalsIgnoreCase("")) {
				if (name.lastIndexOf("/") != name.length() - 1)
					name += "/";
				File newDir = new File(name);
				if (!isWithinRoot(newDir))
					throw new IOException(gS(R.string.directory_could_not_be_created, true, false));
				if (newDir.exists() || newDir.mkdirs())
					newPath = name;
				else
					throw new IOException(gS(R.string.directory_could_not_be_created, true, false));
			}
		}
		return newPath;
	}

	private boolean isWithinRoot(File file) throws IOException {
		if (mExtMemory == null || mExtMemory.length() == 0)
			return true;
		String root = new File(mExtMemory).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.equals(root) || path.startsWith(prefix);
	}

	protected String modifyPath(String path) {
		return "/" + path;
	}

	protected String getRedirectLocation(String curDir, String persistantQuery) {
		return "/"
				+ curDir
				+ (!persistantQuery.equals("") ? "?" + persistantQuery
						: persistantQuery);
	}
	
	protected String formatForMovedPermanently(String path){
		String result = "";
		StringTokenizer tokens = new StringTokenizer(path, "/", false);
		while(tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			try {
				result = result + URLEncoder.encode(token, "utf8") + "/";
			} catch (UnsupportedEncodingException e) {
				result = "";
				break;
			}
		}
		return result;
	}

	protected void handleLoginRequest(
			final DefaultHttpServerConnection serverConnection,
			final HttpRequest request, final RequestLine requestLine,
			String cookieID, String title, boolean loggedIn)
			throws HttpException, IOException {
		BasicHttpEntityEnclosingRequest enclosingRequest = new BasicHttpEntityEnclosingRequest(
				request.getRequestLine());
		serverConnection.receiveRequestEntity(enclosingRequest);
		InputStream input = enclosingRequest.getEntity().getContent();
		InputStreamReader reader = new InputStreamReader(input);
		StringBuffer form = new StringBuffer();
		while (reader.ready())
			form.append((char) reader.read());
		String password = form.substring(form.indexOf("=") + 1);
		password = fullyDecodeString(password);
		if (password.equals(mPassword)) {
			HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
					302, "Found");
			response.addHeader("Location", "/");
			response.addHeader("Set-Cookie", "id=" + cookieID + "; path=/");
			response.setEntity(new StringEntity("<html><head><title>" + title
					+ "</title></head><body>Correct!</body></html>"));
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		} else {
			HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1),
					401, "Unauthorized");
			response.setEntity(new StringEntity(String.format(getHTMLTemplate(loggedIn), getLoginFormWithError())));
			serverConnection.sendResponseHeader(response);
			serverConnection.sendResponseEntity(response);
		}
	}
}
