/*
 * Static helpers for storage and file work on Android: they report free and total space, format
 * sizes and timestamps, build file names that do not clash, and copy, rename, delete, zip and
 * unzip files and directory trees. Operations that add, move or remove files keep the system media
 * index in step by calling scanFile or scanFileDelete. These open a MediaScannerConnection and
 * finish asynchronously through the two private client classes. Scan failures are swallowed
 * wherever the scan helpers are called here. The zip helpers share one stream across recursive
 * calls, and only the outermost call, which opens it, closes it.
 */
package com.fentetor.Common;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.fentetor.Fentetor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class MemoryUtils {

	/**
	 * Text that formatSize returns for negative sizes, including ERROR.
	 */
	public final static String NIL = "-";
	public final static String DCIM_NAME = "DCIM";
	public final static String CAMERA_NAME = "Camera";
	public final static String ONEHUNDREDMEDIA_NAME = "100MEDIA";
	public final static String ONEHUNDREDANDRO_NAME = "100ANDRO";
    /**
     * The external size queries return this when external storage is not mounted, and formatSize
     * turns it into NIL.
     */
    public final static int ERROR = -1;
    
    public static boolean externalMemoryAvailable(){
    	
		// Only the mounted state counts; a read-only mount and every other state give false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String externalMemoryName(){
		
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static String internalMemoryName(){
		
		return Environment.getDataDirectory().getAbsolutePath();
	}
	
	/**
	 * Free space on the data partition in bytes is available blocks times block size, so 1000
	 * blocks of 4096 bytes give 4,096,000. Both operands are long, so the product does not
	 * overflow int on large partitions.
	 */
	public static long getAvailableInternalMemorySize(){ 
	     
		File path = Environment.getDataDirectory(); 
	    StatFs stat = new StatFs(path.getAbsolutePath()); 
	    long blockSize = stat.getBlockSize(); 
	    long availableBlocks = stat.getAvailableBlocks(); 
	    
	    return availableBlocks*blockSize; 
	}
	
	/**
	 * Uses the same block arithmetic as above, with the total block count instead of the available
	 * one.
	 */
	public static long getTotalInternalMemorySize(){
		
		File path = Environment.getDataDirectory(); 
	    StatFs stat = new StatFs(path.getAbsolutePath()); 
	    long blockSize = stat.getBlockSize(); 
	    long totalBlocks = stat.getBlockCount(); 
	    
	    return totalBlocks*blockSize; 
	}
	
	/**
	 * Returns ERROR without querying StatFs when the card is not mounted, so callers must handle
	 * -1.
	 */
	public static long getAvailableExternalMemorySize() { 
		
		long result = ERROR;
		
		if (MemoryUtils.externalMemoryAvailable()){ 
			
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getAbsolutePath()); 
			long blockSize = stat.getBlockSize(); 
			long availableBlocks = stat.getAvailableBlocks(); 
	     
			result = availableBlocks*blockSize;
		} 
			
		return result; 
	}
	
	/**
	 * The total-size counterpart of getAvailableExternalMemorySize, with the same ERROR result
	 * when storage is unmounted.
	 */
	public static long getTotalExternalMemorySize() { 
		
		long result = ERROR;
		
		if (MemoryUtils.externalMemoryAvailable()){ 
			
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getAbsolutePath()); 
			long blockSize = stat.getBlockSize(); 
			long totalBlocks = stat.getBlockCount(); 
	     
			result = totalBlocks*blockSize;
		} 
			
		return result; 
	}
	
	/**
	 * Sums file lengths recursively. A plain file yields its own length, and an empty or
	 * unreadable directory adds 0. Directory entries themselves add nothing.
	 */
	public static long getDirectorySize(File path) {

		long result = 0;
		
	    if (path.isFile()) {
	    	
	        result = path.length();
	    }
	    else {
	    	
	        File[] subPathFiles = path.listFiles();
	        
	        // listFiles() returns null for unreadable directories
	        if (subPathFiles != null) {
	        	
	            for(File file : subPathFiles) {
	        	
	                if(file.isFile()) {
	            	
	                    result += file.length();
	                }
	                else {
	            	
	                    result += getDirectorySize(file);
	                }
	            }
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Divides by 1024 while the value stays at least 1024, rounding to two decimals at each step.
	 * For example, 1536 becomes 1.5 and gives "1.5 KB", and 500 gives "500.0 bytes" because the
	 * float is printed. Any size below zero, such as ERROR, gives NIL.
	 */
	public static String formatSize(long size) {
		
		String result = NIL;
		float fileSize;
		
		if (size > ERROR){
			
			fileSize = size;
			result = fileSize + " bytes";
			
			if (fileSize >= 1024){
				
				fileSize = Math.round(fileSize/1024f*100d)/100f;
				result = fileSize + " KB";
			
				if (fileSize >= 1024){
				
					fileSize = Math.round(fileSize/1024f*100f)/100f;
					result = fileSize + " MB";
			
					if (fileSize >= 1024){
					
						fileSize = Math.round(fileSize/1024f*100f)/100f;
						result = fileSize + " GB";
					}
				}
			}
		}
		return result;
	}
	
	public static String getTimestamp (File file) {
		
		// Formats the last-modified time on a 24-hour clock, with dots between the time fields. A
		// missing file has lastModified 0, so it formats the epoch in local time.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH.mm.ss"); 
		Date time = new Date (file.lastModified());

		return formatter.format(time);
	}

	/**
	 * Formats the current time in the same pattern; zipFiles uses it to name archives.
	 */
	public static String getTimestamp() {
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH.mm.ss"); 
		Date time = new Date();

		return formatter.format(time);
	}
	
	/**
	 * Adds milliseconds to the pattern and uses hh, the 12-hour hour field, unlike the two methods
	 * above.
	 */
	public static String getTimestampFilename() {
		
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd hh.mm.ss.SSS"); 
		Date time = new Date();

		return formatter.format(time);
	}
	
	/**
	 * Looks for a free name by putting a counter in front of the file name in the same folder. If
	 * /sdcard/a.jpg exists it tries /sdcard/(2) a.jpg, then (3) a.jpg, and so on. A path that does
	 * not exist comes back unchanged.
	 */
	public static String getUniqueFileName(String origPath) {
		
		String result = origPath;

		try {
			
			File tmpFile = new File(result);
			String fileName = tmpFile.getName();
			String fileDir = tmpFile.getParent()+"/";
			long i = 2;
			
			while (tmpFile.exists()) {
				
				result = fileDir+"("+i+") "+fileName;
				tmpFile = new File(result);
				i++;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns the text after the last dot, keeping its case. A directory, a name with no dot, a
	 * name whose only dot is leading (".nomedia") or a trailing dot ("file.") gives an empty
	 * string.
	 */
	public static String getExtension(File file) {
		
		String result="";
		
		try {
			
			String s = file.getName();
			int i = s.lastIndexOf('.');
			      
			if (file.isDirectory()) { 
				
				result = "";
			}
			else {
				
				if (i > 0 && i < s.length() - 1) 
					   
					result = s.substring(i + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Matches the extension against the list ignoring case and stops at the first hit, so
	 * "IMG.JPG" matches "jpg".
	 */
	public static boolean checkExtInList(File f,String[] ext) {
		
		boolean result = false;
		
		String extension = getExtension(f);
		
		for (String exts : ext) {
			
			if (extension.equalsIgnoreCase(exts)){
				
				result = true;
				break;
			}
		}
	
		return result;
	}
	
	public static boolean createDirectory(String path) {
		
		return createDirectory(new File(path));
	}
	
	/**
	 * True when the path already exists or mkdirs created it along with any missing parents; an
	 * exception becomes false.
	 */
	public static boolean createDirectory(File directory) {
		
		try{
			
			if (directory.exists()) {
			
				return true;
			}
			else {
			
				return directory.mkdirs();
			}
		}
		catch (Exception e) {
			
			return false;
		}
		
	}
	
	public static boolean renameFile(Context ct, String origPath, String newPath) {
		
		return renameFile(ct, new File(origPath), new File(newPath));
	}
	
	/**
	 * Paths that are equal ignoring case count as already renamed and return true with no change.
	 * Otherwise the old media entry is dropped first, an existing target gets a unique name from
	 * getUniqueFileName, and the new path is scanned. A missing source or any exception gives
	 * false.
	 */
	public static boolean renameFile(Context ct, File origFile, File newFile) {
		
		boolean result = false;
		
		try{
		
			if (origFile.exists()) {
				
				if (origFile.getAbsolutePath().equalsIgnoreCase(newFile.getAbsolutePath())){
					
					result = true;
				}
				else{
					
					try{scanFileDelete(ct, origFile.getAbsolutePath(), null);}catch(Exception e){}
					
					if (newFile.exists()) {
						
						newFile = new File(getUniqueFileName(newFile.getAbsolutePath()));
					}
			
					result = origFile.renameTo(newFile);
					
					// Runs even when renameTo failed; scanFile skips paths that do not exist.
					scanFile(ct, newFile.getAbsolutePath(), null);
				}
			}
		}
		catch (Exception e) {
		}
		
		return result;
	
	}

	/**
	 * Makes the target name unique before copying, so this overload never overwrites an existing
	 * file at newPath.
	 */
	public static String copyFile(Context ct, File origFile, String newPath) 
	throws IOException {
		
		return copyFile(ct, origFile, new File(getUniqueFileName(newPath)));
	}
	
	/**
	 * Copies bytes in 1024-byte chunks and returns the target's absolute path. Any failure closes
	 * both streams and is rethrown as a generic IOException. The new file is scanned only after a
	 * successful copy.
	 */
	public static String copyFile(Context ct, File origFile, File newFile) 
	throws IOException {
			
		String result = "";
		InputStream in = null;
		OutputStream out = null;
		
		try{
			
			result = newFile.getAbsolutePath();
		
			in = new FileInputStream(origFile);
			out = new FileOutputStream(newFile);

			byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) > 0) {
				
				out.write(buf, 0, len);
			}
			
			in.close();
			out.close();
		}
		catch (Exception e){
			
			// in or out may still be null here if opening failed; the inner catch absorbs that.
			try{in.close();}catch (Exception e2){}
			try{out.close();}catch (Exception e2){}
			throw new IOException("File copy failed!");
		}
		
		try{scanFile(ct, result, null);}catch(Exception e){}
		
		return result;	   
	}
	
	/**
	 * As with copyFile, only the top-level target name is made unique, and the contents keep their
	 * names.
	 */
	public static String copyDirectory(Context ct, File origFile, String newPath) 
	throws IOException {
		
		return copyDirectory(ct, origFile, new File(getUniqueFileName(newPath)));
	}
	
	/**
	 * Walks the source depth-first. Each target directory is created with mkdir, since its parent
	 * exists from the level above, and files go through copyFile(File, File), which overwrites.
	 * Every failure below, including those from nested calls, becomes one "Directory copy failed!"
	 * IOException.
	 */
	public static String copyDirectory(Context ct, File origFile, File newFile) 
	throws IOException{
		
		String result = newFile.getAbsolutePath();
		
		try{
			
			if (origFile.isDirectory()) {
			
				if (!newFile.exists()){
					
					if (!newFile.mkdir()){
						
						throw new IOException("Could not create directory!");
					}
				}
				
				String[] filenames = origFile.list();
				
				for (String file : filenames) {
					
					File source_tmp = new File(origFile, file);
					File target_tmp = new File(newFile, file);
					copyDirectory(ct, source_tmp, target_tmp);
				}
			}
			else {
			
				copyFile(ct, origFile, newFile);
			}
		}
		catch (Exception e){
			
			throw new IOException("Directory copy failed!");
		}
		
		return result;
	}
	
	public static void deleteFile(Context ct, File f)
	throws IOException{
		
		// A failed media rescan is ignored; a file that is not removed throws.
		try{scanFileDelete(ct, f.getAbsolutePath(), null);}catch (Exception e){}
		
		if (!f.delete()) throw new IOException("File delete failed!");
	}

	/**
	 * Deletes the children first, recursing into subdirectories, so the directory is empty when
	 * its own delete runs. Any failure, including a null listing, surfaces as "Directory delete
	 * failed!".
	 */
	public static void deleteDirectory(Context ct, File f)
	throws IOException{
		
		try{
		
			File[] files = f.listFiles();
			
			for(File file : files) {
			
				if(file.isDirectory()) {
			
					deleteDirectory(ct, file);}
				else {
				
					deleteFile(ct, file);} 
			} 
			
			if (!f.delete()) throw new IOException("Directory delete failed!");
		}
		catch (Exception e){
			
			throw new IOException("Directory delete failed!");
		}
	}
	
	/**
	 * After changing the marker, broadcasts ACTION_MEDIA_MOUNTED for the external storage root to
	 * ask for a rescan. A failed broadcast is only printed, while a failed marker change throws.
	 */
	public static void manageNomediaFileRescan(Context ct, File f, boolean createFile) 
	throws IOException{
		
		try{
			
			manageNomediaFile(ct, f, createFile);
			
			try{
			
				ct.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + externalMemoryName())));
			}
			catch (Exception e){
				
				e.printStackTrace();
			}
		}
		catch (Exception e){
			
			throw new IOException("Manage .nomedia and rescan failed!");
		}
	}
	
	/**
	 * A .nomedia file tells the media scanner to skip the directory. With createFile true the file
	 * is added if missing; with false it is removed if present. Paths that are not directories are
	 * left alone.
	 */
	public static void manageNomediaFile(Context ct, File f, boolean createFile) 
	throws IOException{
	
		try{
			
			if(f.isDirectory()) 
			{ 
				File nmfile = new File(f.getAbsolutePath()+"/.nomedia");
				
				if (createFile) {
				
					if (!nmfile.exists()){
					
						nmfile.createNewFile();
					}
				}
				else{
					
					if (nmfile.exists()){
						
						nmfile.delete();
					}
				}
			}
		}
		catch (Exception e){
			
			throw new IOException("Manage .nomedia failed!");
		}
	}
	
	/**
	 * Scans one path and disconnects when the scanner reports that same path. scanFile sets the
	 * connection field after construction and before connect, because the callbacks need it.
	 */
	private static final class ScanFileClient 
	implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection connection;
		
		private final String path;
		private final String mimeType;

		public ScanFileClient(String path, String mimeType) {
		      this.path = path;
		      this.mimeType = mimeType;
		  }

		public void onMediaScannerConnected() {
			
			try{connection.scanFile(path, mimeType);}catch(Exception e){}
		}

		public void onScanCompleted(String path, Uri uri) {
	       
	       // Compares against the requested path so that only the matching completion closes the
	       // connection.
	       if (path.equals(this.path)) {
	    	   
	    	   connection.disconnect();
	       }
	    }
	}
	
	/**
	 * Checks every ancestor up to the root for .nomedia; for /sdcard/a/b/c.jpg it looks in
	 * /sdcard/a/b, /sdcard/a, /sdcard and /. A missing file or a marked ancestor means no scan
	 * happens.
	 */
	public static void scanFile(Context context, String path, String mimeType) {
		
	       File file = new File(path);
	       
	       if (file.exists()) {
	    	   
	    	   // Files below a directory holding a .nomedia file are not scanned
	    	   File tmp = file.getParentFile();
	    	   boolean hasNomediaFile = false;
	    	   
	    	   while (tmp!=null && hasNomediaFile==false) {
	    		   
	    		   File nmfile = new File(tmp.getAbsolutePath()+"/.nomedia");
	    			
	    		   if (nmfile.exists()) {
				
	    			   hasNomediaFile = true;
	    		   }
	    		   
	    		   tmp = tmp.getParentFile();
	    	   }
	    	   
	    	   if (hasNomediaFile==false) {
	       
	    		   // Connection setup is asynchronous, so this method returns before the scan
	    		   // runs.
	    		   ScanFileClient client = new ScanFileClient(path, mimeType);
	    		   MediaScannerConnection connection = new MediaScannerConnection(context, client);
	    		   client.connection = connection;
	    		   connection.connect();
	    	   }
	       }
	}
	
	/**
	 * Scans the path to get its media content URI, then deletes that row through the content
	 * resolver once the scan completes; the stored context is used for that delete.
	 */
	private static final class ScanFileDeleteClient 
	implements MediaScannerConnection.MediaScannerConnectionClient {
		MediaScannerConnection connection;
		
		private final Context context;
		private final String path;
		private final String mimeType;

		public ScanFileDeleteClient(Context context, String path, String mimeType) {
		      
		      this.context = context;
		      this.path = path;
		      this.mimeType = mimeType;
		  }

		public void onMediaScannerConnected() {
			
			try{connection.scanFile(path, mimeType);}catch(Exception e){}
		}

		public void onScanCompleted(String path, Uri uri) {
	       
	       if (path.equals(this.path)) {
	    	   
	    	   connection.disconnect();
	          
	    	   try {
	    		   
	    		   // The scan runs asynchronously, so this may happen after the caller has already
	    		   // deleted or renamed the file; errors here are ignored.
	    		   context.getContentResolver().delete(uri, null, null);
	    	   }
	    	   catch (Exception e) {
	    		   
	    	   }
	       }
	    }
	}
		
	/**
	 * Unlike scanFile, it checks neither .nomedia nor whether the file exists.
	 */
	public static void scanFileDelete(Context context, String path, String mimeType) {
		
	       ScanFileDeleteClient client = new ScanFileDeleteClient(context, path, mimeType);
	       MediaScannerConnection connection = new MediaScannerConnection(context, client); 
	       client.connection = connection;
	       connection.connect();
	}
	
	/**
	 * Returns the part after the last backslash if there is one, otherwise after the last slash,
	 * otherwise the whole string. So "C:\dir\a.txt" gives "a.txt" and "/x/y.txt" gives "y.txt". A
	 * null name ends in IOException.
	 */
	public static String getFileName(String fileName) 
	throws IOException{
		
		String result = "";
		
		try{
		
			int i = fileName.lastIndexOf("\\");
		      
			if (i > -1) { 
		    	   
				result = fileName.substring(i + 1);
			}
			else {
	        
				i = fileName.lastIndexOf("/");
		    	   
				if (i > -1) {
					
					result = fileName.substring(i + 1);
				}
				else {
					
					result = fileName;
				}
			}
	    }
		catch (Exception e){
			
			throw new IOException("File name extraction failed!");
		}
		
		return result;
	}
	
	/**
	 * With zos null this is the top-level call: it opens a unique "<directory>.zip" beside the
	 * directory, closes it at the end and returns its path. Nested calls pass in the shared stream
	 * and return an empty string. Entry names are paths relative to base, which defaults to the
	 * directory, so base /sdcard/Pics and file /sdcard/Pics/sub/a.jpg give "sub/a.jpg".
	 */
	public static String zipDirectory(String directory, File base, ZipOutputStream zos) 
	throws IOException {
		
		String result = "";
		boolean closeStream = false;
		
		try {

			
			if (zos == null){
				
				closeStream = true;
			}
			
			File dir = new File(directory);
			
			if (closeStream){
			
				result = getUniqueFileName(dir.getAbsolutePath()+".zip");
				File dest = new File(result);
				zos = new ZipOutputStream(new FileOutputStream(dest));
			}
			
			if (base == null){
				
				base = dir;
			}
		
			byte[] readBuffer = new byte[1024];
			int bytesIn = 0;
			
			boolean emptyDir = false;
			File[] fileList = dir.listFiles();
			
			// Empty directories get a placeholder entry so they are kept in the archive
			if (fileList == null || fileList.length == 0){
				
				emptyDir = true;
				fileList = new File[1];
				// The placeholder does not exist on disk, so isDirectory is false and it takes the
				// file branch. There, emptyDir stops it from being read, and the archive gets an
				// empty entry.
				fileList[0] = new File(directory+"/empty.txt");
			}
			
			for (File f : fileList) {
				
				if (f.isDirectory()) {
					
					zipDirectory(f.getAbsolutePath(), base, zos);
				}
				else {

					// The +1 drops the separator that follows base.
					ZipEntry anEntry = new ZipEntry(f.getAbsolutePath().substring(base.getAbsolutePath().length()+1));
					zos.putNextEntry(anEntry);
					InputStream in = null;
					
					if (!emptyDir) {
						
						in = new FileInputStream(f);
						
						try {
						
							while((bytesIn = in.read(readBuffer)) > 0) {
							
								zos.write(readBuffer, 0, bytesIn);
							}
						}
						finally {
						
							in.close();
						}
					}

					zos.closeEntry();
				}
			}
			
			if (closeStream) {
				
				zos.close();
			}
		}
		catch (Exception e) {

			e.printStackTrace();
			
			// Only a stream opened by this call is closed here; a stream passed in by the caller
			// stays the caller's to close.
			if (closeStream && zos != null) try {zos.close();} catch (Exception e2) {}
			throw new IOException("Zip failed!");
		}
		
		return result;
	}
	
	/**
	 * Files must lie below base, since entry names are cut from their paths after base plus a
	 * separator; base /sdcard/x and /sdcard/x/d/f.txt give "d/f.txt". The top-level archive is
	 * written into base and named with the current timestamp. Directories go to zipDirectory with
	 * the same base and stream, so their entries keep the directory name as a prefix.
	 */
	public static String zipFiles(File[] files, File base, ZipOutputStream zos) 
	throws IOException {
		
		String result = "";
		boolean closeStream = false;
		
		try {
			
			
			if (zos == null){
				
				closeStream = true;
			}
			
			if (closeStream){
			
				result = base.getAbsolutePath()+"/"+getTimestamp()+".zip";
				File dest = new File(result);
				zos = new ZipOutputStream(new FileOutputStream(dest));
			}
			
			byte[] readBuffer = new byte[1024];
			int bytesIn = 0;
			
			for (File file : files) {
				
				if (!file.isDirectory()){
			
					ZipEntry anEntry = new ZipEntry(file.getAbsolutePath().substring(base.getAbsolutePath().length()+1));
					zos.putNextEntry(anEntry);
					InputStream in = new FileInputStream(file);
				
					try {
					
						while((bytesIn = in.read(readBuffer)) > 0) {
						
							zos.write(readBuffer, 0, bytesIn);
						}
					}
					finally {
					
						in.close();
					}
					zos.closeEntry();
				}
				else{
					
					zipDirectory(file.getAbsolutePath(), base, zos);
				}
			}
			
			if (closeStream) {
			
				zos.close();
			}
		} 
		catch (Exception e) {
		
			if (closeStream && zos != null) try {zos.close();} catch (Exception e2) {}
			throw new IOException("Zip failed!");
		}
		
		return result;
	}
	
	/**
	 * Extracts every entry into the archive's own folder, creating directories as needed and
	 * scanning each written file. Each target is first checked with isInsideDirectory, so an entry
	 * whose name leads outside that folder, such as "../x", aborts the extraction with "Unzip
	 * failed!"; files already written stay.
	 */
	public static void unzipFile(Context ct, File zipFile)
	throws IOException {
		
		ZipFile archive = null;
		
		try{
			
			archive = new ZipFile(zipFile);
			byte[] buf = new byte[1024];
			String parent = zipFile.getParent();
			// A null parent becomes the empty path, which resolves to the working directory when
			// canonicalized.
			File targetDir = new File(parent == null ? "" : parent);
			
			Enumeration<?> e = archive.getEntries();
			
			while (e.hasMoreElements()) {
				
				ZipEntry entry = (ZipEntry)e.nextElement();
				File file = new File(zipFile.getParent(), entry.getName());
				
				if (!isInsideDirectory(targetDir, file)) {
					
					throw new IOException("Unzip failed!");
				}
				
				// A directory entry that already exists falls through to the else branch, where
				// the isDirectory check skips it.
				if (entry.isDirectory() && !file.exists()) {
				    
					file.mkdirs();
				}
				else {
					
					if (!entry.isDirectory()) {
					
						if (!file.getParentFile().exists()) {
						   
							file.getParentFile().mkdirs();
						}
			    
						InputStream in = archive.getInputStream(entry);
						OutputStream out = new FileOutputStream(file);
						int len;
						
						try{
							
							while ( (len = in.read(buf)) > 0) {
								
								out.write(buf, 0, len);
							}
						}
						finally{
				    
							in.close();
							out.close();
						}
						
						try{scanFile(ct, file.getAbsolutePath(), null);}catch (Exception r){}
					}
				}
			}
		}
		catch (Exception e){
			
			e.printStackTrace();
			
			throw new IOException("Unzip failed!");
		}
		finally{
			
			// Closes the archive on every path, including the failure path.
			ZipFile.closeQuietly(archive);
		}
	}

	/**
	 * Compares canonical paths, which resolve ".", ".." and symbolic links. The separator is added
	 * before the prefix test so that base /sdcard/a does not accept /sdcard/ab.
	 */
	private static boolean isInsideDirectory(File dir, File file) 
	throws IOException {
		
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Filters by substring, ignoring case. The search text is lowered once in the constructor, and
	 * the directory argument is not used.
	 */
	public static class FilenameContainsFilter 
	implements FilenameFilter
	{
	    String text;

	    public FilenameContainsFilter(String text) {
	    	
	    	this.text = text.toLowerCase();
	    }

		@Override
		public boolean accept(File dir, String filename) {
			
			return filename.toLowerCase().contains(text);
		}    
	}
	
	/**
	 * Lists sourceLocation and keeps the entries the filter accepts, or all of them when the
	 * filter is null. With subDirectories set, it recurses into every subdirectory whether or not
	 * that directory passed the filter. Each match appears before the matches found inside it, and
	 * an unreadable directory adds nothing.
	 */
	public static Collection<File> searchFiles(File sourceLocation, FilenameFilter filter,boolean subDirectories) {
		
		Vector<File> tempList = new Vector<File>();
		
		File[] entries = sourceLocation.listFiles();
		
		if (entries != null){
			
			for(File file : entries) {
				
				if (filter == null){
					
					tempList.add(file);
				}
				else{
					
					if (filter.accept(sourceLocation, file.getName())){
						
						tempList.add(file);
					}
				}
				
				if (subDirectories) {
					
					if(file.isDirectory()) {
					
						tempList.addAll(searchFiles(file, filter, subDirectories));
					}
				}
			}
		}
		
		return tempList;
	}
	
	/**
	 * Picks the folder the camera saves pictures in. It prefers DCIM/Camera if it holds a file
	 * whose extension is in R.array.picture. Failing that, it takes the first non-hidden DCIM
	 * subdirectory, in listing order, that holds such a file, and otherwise the DCIM directory
	 * found here. Any exception gives null.
	 */
	public static File getDCIMCameraDirectory(Context ctx) {
	
		File result = null;
	
		try{
		
			Vector<File> dirList = new Vector<File>();
		
			File defaultDCIM = null;
		
			// Build.VERSION.SDK is the API level as a string. From level 8 the DCIM location comes
			// from StaticWraps; below that it is DCIM under the external storage root.
			if(Integer.parseInt(Build.VERSION.SDK)>=8){
			
				File test = StaticWraps.ExternalStoragePublicDirectoryWrap.getDirectoryDCIM();
			
				if (test.exists()&&test.isDirectory()) {
			
					// Only this branch sets the fallback, so on lower API levels a DCIM folder
					// with no pictures gives null.
					defaultDCIM = test;
					dirList.add(test);
				}
			}
			else {
			
				File dcim = new File(externalMemoryName()+"/"+DCIM_NAME);
			
				if (dcim.exists()&&dcim.isDirectory()) {
				
					dirList.add(dcim);
				}
			}
	    
			if (dirList.size()>0) {
			
				Iterator<File> i1 = dirList.iterator();
				Vector<File> dirList2 = new Vector<File>();
				Vector<File> fileList = new Vector<File>();
			
				while (i1.hasNext()&&result==null) {
			
					File dcim = i1.next();
					File camera = null;
					File file = null;
				
					if (dcim.exists()&&dcim.isDirectory()) {
			
						camera = new File(dcim.getAbsolutePath()+"/"+CAMERA_NAME);
				    
						if (camera.exists()&&camera.isDirectory()) {
				    	
							FilenameFilter filter = new WildcardFileFilter("*",IOCase.INSENSITIVE);
					    
							fileList.clear();
							fileList.addAll(searchFiles(camera, filter, false));
					    
							if (fileList.size()>0) {
					    	
								Iterator<File> i2 = fileList.iterator();
					 		
								while (i2.hasNext()&&result==null) {
						
									file = i2.next();
						    
									if (file.exists()&&file.isFile()) {
					    				
										if (checkExtInList(file, ctx.getResources().getStringArray(R.array.picture))) {
									    
											result = camera;
										}
									}
								}
							}
						}
				    
						// No pictures in DCIM/Camera: look for any visible DCIM subdirectory holding pictures
						if (result==null) {
				    	
							FilenameFilter filter = new WildcardFileFilter("*",IOCase.INSENSITIVE);
					    
							dirList2.clear();
							dirList2.addAll(searchFiles(dcim, filter, false));
					    
							if (dirList2.size()>0) {
					    	
								Iterator<File> i2 = dirList2.iterator();
					    
								while (i2.hasNext()&&result==null) {
						
									camera = i2.next();
						    
									// Hidden folders, whose names start with a dot, are skipped;
									// the loops stop as soon as result is set.
									if (camera.exists()&&camera.isDirectory()&&!camera.getName().startsWith(".")) {
					    		
										fileList.clear();
										fileList.addAll(searchFiles(camera, filter, false));
				
										if (fileList.size()>0) {
					    	
											Iterator<File> i3 = fileList.iterator();
		 			
											while (i3.hasNext()&&result==null) {

												file = i3.next();
							    
												if (file.exists()&&file.isFile()) {
					    			
													if (checkExtInList(file, ctx.getResources().getStringArray(R.array.picture))) {
						    					
														result = camera;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			    
				dirList2.clear();
				fileList.clear();
			}
			
			dirList.clear();
			
			if (result == null)
				result = defaultDCIM;
		}
		catch (Exception e){
			
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
}
