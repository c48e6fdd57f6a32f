package com.fentetor.Web;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;

public class WebServer extends Thread {
	protected Context mContext;
	protected MediaScannerConnection mScanner;
	
	//********************************    FILE & IMAGE UPLOAD   **********************************

	protected volatile int mProgress;
	public class FileOutputStreamListener {
		private volatile int percentage = 0;
		private volatile long length = 0;
		private volatile long bytesWritten = 0;

		public FileOutputStreamListener(long size, long bytes) {
			length = size;
			bytesWritten = bytes;
		}

		public void update(long bytes) {
			bytesWritten += bytes; 
			// Percentage is measured against the whole request's Content-Length, which also counts
			// boundaries, headers and form fields. So 5,000,000 bytes written of 10,000,000 reads
			// 50.
			percentage = (int)(((float)bytesWritten / (float)length) * 100.0F);
			mProgress = percentage;
		}
		
		public long getPercentage() {
			return percentage;
		}
		
		public long getBytesWritten() {
			return bytesWritten;
		}
	} 
	public class MonitoredFileOutputStream extends FileOutputStream {
		private FileOutputStreamListener listener;
		public MonitoredFileOutputStream(File file, FileOutputStreamListener listener) throws FileNotFoundException {
			super(file);
			this.listener = listener;
		}		
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
			listener.update(len);
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			super.write(b);
			listener.update(b.length);
		}
		
		@Override
		public void write(int oneByte) throws IOException {
			super.write(oneByte);
			listener.update(1);
		}
		
		@Override
		public void close() throws IOException {
			super.close();
		}
		
		@Override
		public void flush() throws IOException {
			super.flush();
		}
	}
	
	protected boolean processFileUpload(String path, String action, HttpRequest request, DefaultHttpServerConnection conn) throws IOException, HttpException {
		boolean result = true;
		mProgress = 0;
		
		String rawContentType = request.getFirstHeader(HTTP.CONTENT_TYPE).getValue();
		String b = "boundary=";
		// The boundary is everything after "boundary=" to the end of the header value.
		String boundary = rawContentType.substring(rawContentType.indexOf(b) + b.length());
		
		long size = Long.parseLong(request.getFirstHeader(HTTP.CONTENT_LEN).getValue());
		
		// The whole request length is checked against free external storage before any body is
		// read.
		if(size > MemoryUtils.getAvailableExternalMemorySize()){
			throw new IOException(gS(R.string.not_enough_space, true, false));
		}
		
		BasicHttpEntityEnclosingRequest enclRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
		conn.receiveRequestEntity(enclRequest);
		InputStream istream = enclRequest.getEntity().getContent();
		MultipartStream multipartStream = new MultipartStream(istream, boundary.getBytes());
		
		boolean nextPart = multipartStream.skipPreamble();
		
		long bytesWritten = 0;
		while (nextPart) {
			String header = multipartStream.readHeaders();
			String filename = null;
			StringTokenizer st = new StringTokenizer(header, ";", false);
			
			String varName = null;
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				
				if(token.startsWith("filename=")) {
					// The name is taken between the opening quote and the last quote, then reduced
					// by MemoryUtils.getFileName.
					String fnPartialName = token.substring("filename=\"".length(), token.lastIndexOf("\"")).trim();
					filename = MemoryUtils.getFileName(fnPartialName);
				}
				
				else if(token.startsWith("name=")) {
					varName = token.substring("name=\"".length(), token.lastIndexOf("\"")).trim();
				}
			}
			
			if (filename != null) {
				// Empty names, names holding a separator, "." and ".." are rejected, so the file
				// stays directly inside path.
				if(filename.length() <= 0 || filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0
						|| filename.equals(".") || filename.equals("..")) {
					throw new IOException(gS(R.string.filename_not_valied, true, false) + " " + filename);
				}
				// Action "6" writes to the exact name and may replace an existing file. Other
				// actions get a unique name.
				if(action.equalsIgnoreCase("6")) {
					// Path is joined by plain concatenation, so it must already end with a
					// separator.
					filename = path + filename;
				}
				else {
					filename = MemoryUtils.getUniqueFileName(path + filename);
				}
				File file = new File(filename);
				
				// initialize progress tracking
				FileOutputStreamListener listener = new FileOutputStreamListener(size, bytesWritten);
				MonitoredFileOutputStream ostream = new MonitoredFileOutputStream(file, listener);
				multipartStream.readBodyData(ostream);
				bytesWritten = listener.getBytesWritten();
				ostream.close();
				
				try {
					MemoryUtils.scanFile(mContext, filename, null);
				} catch (Exception e) {
				}
			} else {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				multipartStream.readBodyData(ostream);
				// A form field named "301" with the value "false" makes the method return false.
				// Files are still saved.
				if(varName != null && varName.equalsIgnoreCase("301") && ostream.toString().trim().equalsIgnoreCase("false")) {
					result = false;
				}
				ostream.close();
			}
			
			nextPart = false;
			// A failure to read the next boundary ends the loop instead of failing the upload.
			try { nextPart = multipartStream.readBoundary(); } catch(Exception e){}
		}
		return result;
	}
	
	protected void setRingtone(final String filename, final int type) {
		try {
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
					// Only the scan of this file sets the ringtone, and the connection is closed
					// only after that scan.
					if(path.equals(filename)) {
							try{
							RingtoneManager.setActualDefaultRingtoneUri(mContext, type, uri);
							}catch(Exception e){ e.printStackTrace(); }
						
						mScanner.disconnect();
					}
				}
				});
				mScanner.connect();
		} catch(Exception e){
		}
	}
}
