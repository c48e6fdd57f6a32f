package com.fentetor.Web;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Common.StaticWraps;
import com.fentetor.Fentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class WebServer extends Thread {
	protected Context mContext;

	// handles the single file/directory actions selected by the numeric query
	protected void handleGetFileManagementRequest(DefaultHttpServerConnection serverConnection, String path,
			String query, QueryManager queryManager, String curDir, String persistantQuery, boolean isPro,
			String proURL, boolean linkBreadcrumb, String backText, boolean loggedIn, int disChan) throws IOException,
			HttpException {
		File file = new File(path);
		// 17 (create directory) and 21 (rename) are handled apart
		if (!query.equalsIgnoreCase("17") && !query.equalsIgnoreCase("21")) {
			if (!file.isDirectory() && !file.isFile()) {
				sendHTMLContent(serverConnection,
						getHTMLMessage(gS(R.string.error, true, false),
								gS(R.string.cannot_find_file_or_directory, true, false) + " " + path, "",
								persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
			} else if (file.isDirectory()) {
				String parent = getParentWithoutRoot(file);
				parent = formatForMovedPermanently(parent);
				String order = "";
				String view = "";
				String page = "";
				String mode = "";
				String search = "";
				if (queryManager != null) {
					order = queryManager.getValue("order");
					view = queryManager.getValue("view");
					page = queryManager.getValue("page");
					mode = queryManager.getValue("mode");
					search = queryManager.getValue("search");
				}
				if (query.equalsIgnoreCase("1")) {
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
				} else if (query.equalsIgnoreCase("2")) {
					try {
						String newPath = getCreateCopyPath(file, queryManager);
						String copyOf = "";
						if (newPath.equalsIgnoreCase(file.getParent() + "/")) {
							copyOf = "Copy of ";
						}
						MemoryUtils.copyDirectory(mContext, file, newPath + copyOf + file.getName());
						sendMovedPermanently(serverConnection,
								getRedirectLocation(formatForMovedPermanently(getWithoutRoot(new File(newPath))),
										persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_copied, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("3")) {
					try {
						MemoryUtils.zipDirectory(path, null, null);
						sendMovedPermanently(serverConnection, getRedirectLocation(parent, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_zipped, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("5")) {
					try {
						sendZipDirectory(serverConnection, path);
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_zipped_download, true, false) + "<BR>"
												+ e.toString(), parent, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("20")) {
					sendMediaPlaylist(serverConnection, path, order);
				} else if (query.equalsIgnoreCase("26")) {
					sendDirectorySize(serverConnection, file);
				} else if (query.equalsIgnoreCase("36")) {
					curDir = extractCurDir(curDir);
					curDir = formatForMovedPermanently(curDir);
					try {
						MemoryUtils.manageNomediaFileRescan(mContext, file, true);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_copied, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("37")) {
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
				curDir = extractCurDir(curDir);
				curDir = formatForMovedPermanently(curDir);
				if (query.equalsIgnoreCase("1")) {
					try {
						MemoryUtils.deleteFile(mContext, file);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_deleted, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("2")) {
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
				} else if (query.equalsIgnoreCase("4")) {
					try {
						MemoryUtils.unzipFile(mContext, file);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.file_could_not_be_unzipped, true, false) + "<BR>" + e.toString(),
										curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else if (query.equalsIgnoreCase("5")) {
					sendFileDownloadContent(serverConnection, file);
				} else if (query.equalsIgnoreCase("19")) {
					// download, then delete the file
					sendFileDownloadContent(serverConnection, file);
					try {
						file.delete();
					} catch (Exception e) {
					}
				} else if (query.equalsIgnoreCase("22")) {
					// open the package installer for the apk
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (query.equalsIgnoreCase("32")) {
					try {
						setRingtone(path, 1);
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (query.equalsIgnoreCase("39")) {
					try {
						if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
							StaticWraps.WallpaperWrap.setWallpaper(mContext, file);
						}
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						e.printStackTrace();
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					}
				} else if (!query.equalsIgnoreCase("25") && !query.equalsIgnoreCase("40")) {
					if (query.equalsIgnoreCase("33")) {
						try {
							sendFileContent(serverConnection, file);
						} catch (Exception e) {
							sendFileContent(serverConnection, file);
						}
					} else {
						sendFileContent(serverConnection, file);
					}
				} else {
					// thumbnail (25) or icon (40), falling back to a generic image by file type
					try {
						sendThumbnailContent(serverConnection, file, query.equalsIgnoreCase("40"));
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
			if (query.equalsIgnoreCase("17")) {
				curDir = extractCurDir(curDir);
			} else if (query.equalsIgnoreCase("21")) {
				curDir = getParentWithoutRoot(file);
			}
			curDir = formatForMovedPermanently(curDir);
			if (queryManager != null) {
				String name = queryManager.getValue("name");
				if (!name.equalsIgnoreCase("")) {
					try {
						if (query.equalsIgnoreCase("17")) {
							if (!isWithinDirectory(new File(path), new File(path + name))) {
								throw new IOException(gS(R.string.create_directory_failed, true, false));
							}
							if (!MemoryUtils.createDirectory(MemoryUtils.getUniqueFileName(path + name))) {
								throw new IOException(gS(R.string.create_directory_failed, true, false));
							}
						} else if (query.equalsIgnoreCase("21")
								&& (!isWithinDirectory(new File(file.getParent()), new File(file.getParent() + "/" + name))
										|| !MemoryUtils.renameFile(mContext, path, file.getParent() + "/" + name))) {
							throw new IOException(gS(R.string.rename_failed, true, false));
						}
						sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
					} catch (Exception e) {
						sendHTMLContent(serverConnection,
								getHTMLMessage(gS(R.string.error, true, false),
										gS(R.string.directory_could_not_be_created, true, false) + "<BR>"
												+ e.toString(), curDir, persistantQuery,
										gS(R.string.back_to_files, true, false)), loggedIn);
					}
				} else {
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
			if (processQuery(path, action, queryManager, request, serverConnection)) {
				sendMovedPermanently(serverConnection, getRedirectLocation(curDir, persistantQuery));
			}
		} catch (Exception e) {
			sendHTMLContent(serverConnection,
					getHTMLMessage(gS(R.string.error, true, false),
							gS(R.string.could_not_complete_multiple_files, true, false) + "<BR>" + e.toString(),
							curDir, persistantQuery, gS(R.string.back_to_files, true, false)), loggedIn);
		}
	}

	// applies a multi-file action to the ';'-separated file names posted as multipart data
	protected boolean processQuery(String path, String query, QueryManager queryManager, HttpRequest request,
			DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		String contentType = request.getFirstHeader("Content-Type").getValue();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		BasicHttpEntityEnclosingRequest enclosingRequest = new BasicHttpEntityEnclosingRequest(
				request.getRequestLine());
		serverConnection.receiveRequestEntity(enclosingRequest);
		InputStream input = enclosingRequest.getEntity().getContent();
		MultipartStream multipartStream = new MultipartStream(input, boundary.getBytes());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		multipartStream.readBodyData(output);
		String files = output.toString();
		output.close();
		int index = files.toLowerCase().indexOf("name=\"filenames\"") + "name=\"filenames\"".length();
		files = files.substring(index).trim();
		StringTokenizer tokens = new StringTokenizer(files, ";", false);
		Vector<File> fileList = new Vector<File>();
		while (tokens.hasMoreTokens()) {
			String token = fullyDecodeString(tokens.nextToken().trim());
			String filename = path + token;
			File selectedFile = new File(filename);
			if (!isWithinDirectory(new File(path), selectedFile)) {
				continue;
			}
			if (query.equalsIgnoreCase("13")) {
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
			if (query.equalsIgnoreCase("34")) {
				// unzip
				if (selectedFile.isFile() && MemoryUtils.getExtension(selectedFile).equalsIgnoreCase("zip")) {
					try {
						MemoryUtils.unzipFile(mContext, selectedFile);
					} catch (Exception e) {
					}
				}
				continue;
			}
			if (query.equalsIgnoreCase("35")) {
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
			if (!query.equalsIgnoreCase("14") && !query.equalsIgnoreCase("18")
					|| !selectedFile.isFile() && !selectedFile.isDirectory()) {
				continue;
			}
			fileList.add(selectedFile);
		}
		if ((query.equalsIgnoreCase("14") || query.equalsIgnoreCase("18")) && fileList.size() > 0) {
			if (query.equalsIgnoreCase("18")) {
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
				MemoryUtils.zipFiles(fileList.toArray(new File[fileList.size()]), new File(path), null);
			}
		}
		return true;
	}

	// true if the file is an entry located inside the given directory
	private static boolean isWithinDirectory(File base, File file) throws IOException {
		String name = file.getName();
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent == null) {
			return false;
		}
		String basePath = base.getCanonicalPath();
		String parentPath = parent.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return parentPath.equals(basePath) || parentPath.startsWith(prefix);
	}
}
