package com.fentetor.Web;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.webkit.MimeTypeMap;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;

/**
 * This class implements WebServer, which is the
 * main web server implementation for Fentetor.
 * 
 */
public class WebServer extends Thread {
	
	// Whether the accept loop keeps running
	protected boolean mServing; 
	
	// The application context
	protected Context mContext; 
	protected String mIP;
	protected int mPort;
	protected boolean mSSL;
	protected ServerSocket mServerSocket;
	
	// Media scanner connection
	protected MediaScannerConnection mScanner; 
	
	// Global settings from preference
	protected boolean mRequirePassword;
	protected String mPassword;
	protected boolean mMultiSelectUpload;
	protected boolean mActionIcons;
	protected boolean mThumbIcons;
	protected boolean mPaginate;
	protected float mThumbsPerPage;
	
	// Global boolean for enabling/disabling password fields
	// and such
	protected boolean mModesEnabled;
	protected boolean mSearchEnabled;
	
	// The browser cookie
	protected String mCookie;
	
	// Upload progress
	protected volatile int mProgress;
	
	// We have a thread pool we use to execute client requests
	protected ExecutorService mThreadPool;
	
	// Should the general purpose footer be displayed on
	// the WebServer?
	protected boolean mShowFooter;
	
	// Current and original external memory roots
	protected String mExtMemory;
	protected String mOrigExtMemory;
	
	// The color in which headers will be rendered
	protected String mHeaderColor;
	
	// The color for the sub-header
	protected String mSubHeaderColor;
	
	// The batteries remaining 
	protected String mBattRemaining;
	
	// This will be used to store the location
	// of the DCIM camera folder
	protected File mDCIMCameraFile;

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
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream keyStoreIS = mContext.getResources().openRawResource(R.raw.fentetor);
			keyStore.load(keyStoreIS, "KEYSTORE_PASSWORD".toCharArray());
			
			String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultAlgorithm);
			kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
			
			KeyManager [] kms = kmf.getKeyManagers();
			
			// Default trust managers
			sslContext.init(kms, null, new SecureRandom());
			
			SSLServerSocketFactory sslssf = sslContext.getServerSocketFactory();
			mServerSocket = (SSLServerSocket) sslssf.createServerSocket(mPort);
			
		}
		
		// Allows the server to bind to the port again right away
		// if terminated
		mServerSocket.setReuseAddress(true);
		
		mScanner = null;
		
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
		mThumbsPerPage = Float.parseFloat(settings.getString(mContext.getResources().getString(R.string._thumbsPerPageKey),
			mContext.getResources().getString(R.string._thumbsPerPageDef)));
		mThumbIcons = settings.getBoolean(mContext.getResources().getString(R.string._thumbIconsKey),
			mContext.getResources().getBoolean(R.bool._thumbIconsDef));
		
		// When the WebServer is started, these will always be true
		mModesEnabled = true;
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
		
		mExtMemory = MemoryUtils.externalMemoryName();
		mOrigExtMemory = mExtMemory;
		
		mHeaderColor = "#FFA81E";
		mSubHeaderColor = "#B2B2B2";
		
		// This will point to the DCIM camera folder
		mDCIMCameraFile = null;
		
		// The receiver will handle battery change events...
		mContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
	}
	
	// Stops serving, unregisters the battery receiver and releases
	// the socket and thread pool
	public void processExit() {
		
		mServing = false;
		
		// Unregister the battery receiver
		mContext.unregisterReceiver(batteryReceiver);
		
		mContext = null;
		
		try {
			
			// Also shut down the server socket
			mServerSocket.close();
			
		}catch(Exception e) {}
		
		// Shutdown the thread pool as well
		mThreadPool.shutdown();
		
	}
	
	@Override 
	public void run() {
		
		// The server will continuously listen on the port
		mServing = true;
		
		while(mServing) {
			
			try {
				
				// Services incoming HTTP requests
				final Socket socket = mServerSocket.accept();
				
				mThreadPool.execute(new Runnable() {
					
					@Override
					public void run() {
				
						try {
							
							handleRequest(socket);
							socket.close();
							
						}catch(Exception e) {
							
							e.printStackTrace();
							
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
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mDCIMCameraFile = MemoryUtils.getDCIMCameraDirectory(mContext);
				
			}
			
		}).start();
		
	}
	
	public void handleRequest(Socket socket) throws Exception {
		
		DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
		serverConnection.bind(socket, new BasicHttpParams());
		HttpRequest request = serverConnection.receiveRequestHeader();
		RequestLine requestLine = request.getRequestLine();
		
		String path = requestLine.getUri();
		try {
			path = fullyDecodeString(path);
		}catch(Exception e) {
			e.printStackTrace();
			path = "/";
		}
		String action = "";
		String homeDir = "";
		String persistantQuery = "";
		
		// Strip the leading slash
		if(path.substring(0, 1).equals("/")) {
			path = path.substring(1);
		}
		
		int qu = path.indexOf("?");
		QueryManager queryManager = null;
		if(qu != -1) {
			
			action = path.substring(qu + 1);
			queryManager = new QueryManager(action);
			
			if(queryManager.hasValues()) {
				
				action = queryManager.getValue("action");
				homeDir = queryManager.getValue("homedir");
				
				// Query values can be added at this point
				// and will be added to some of the links
				// on the webserver pages for persistance... 
				String order = queryManager.getValue("order");
				if(!order.equals("")) {
					persistantQuery += "order" + "=" + order;
				}
				
				String view = queryManager.getValue("view");
				if(!view.equals("")) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + "view" + "=" + view;
				}
				
				String page = queryManager.getValue("page");
				if(!page.equals("")) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + "page" + "=" + page;
				}
				
				String mode = queryManager.getValue("mode");
				if(!mode.equals("") && !mode.equals("31")) {
					String and = "";
					if(!persistantQuery.equals("")) {
						and = "&amp;";
					}
					persistantQuery += and + "mode" + "=" + mode;
				}
				
			}
			
			// We want to chop off the question mark
			// and everything after it
			path = path.substring(0, qu);
			
		}
		
		String curDir = path;
		
		// If the home directory is set, it becomes the
		// external memory root
		if(!homeDir.equalsIgnoreCase("")) {
			if(homeDir.equalsIgnoreCase("/")) {
				mExtMemory = "";
			}else {
				mExtMemory = homeDir;
			}
		}
		
		// Turn into full path with respect to external directory
		path = modifyPath(path);
		
		// Every request, whatever its method, must carry the
		// session cookie when a password is required
		boolean loggedIn;
		if(mRequirePassword) {
			
			Header cookiesHeader = request.getFirstHeader("Cookie");
			if(cookiesHeader != null && !mCookie.equals("")) {
				
				String cookies = cookiesHeader.getValue();
				String cookie = cookies.substring(cookies.indexOf("id=") + "id=".length());
				loggedIn = cookie.contains(mCookie);
				
			}else {
				loggedIn = false;
			}
			
		}else {
			loggedIn = true;
		}
		
		if(!loggedIn) {
			
			handleNotLogegdInGetRequest(serverConnection, path, curDir, persistantQuery, request, requestLine, loggedIn);
			
		}else {
			
			if(requestLine.getMethod().equals("GET") || requestLine.getMethod().equals("HEAD")) {
				
				handleGetRequest(serverConnection, path, action, queryManager, curDir, persistantQuery, loggedIn);
				
			}else if(requestLine.getMethod().equals("POST")) {
				
				curDir = formatForMovedPermanently(curDir);
				
				// These five actions are processed as query requests,
				// all other posts go to the post handler
				if(action.equalsIgnoreCase("13") || action.equalsIgnoreCase("14") || action.equalsIgnoreCase("18") || 
						action.equalsIgnoreCase("34") || action.equalsIgnoreCase("35")) {
					
					handleQueryRequest(serverConnection, request, path, action, queryManager, curDir, persistantQuery, loggedIn);
					
				}else {
					
					handlePostRequest(serverConnection, socket, request, path, action, curDir, persistantQuery, loggedIn);
					
				}
				
			}else {
				
				sendNotFound(serverConnection);
				
			}
			
		}
		
		// Flush the socket
		serverConnection.flush();
		
		// Pause briefly for Chrome and Safari clients
		Header userAgentHeader = request.getFirstHeader("User-Agent");
		if(userAgentHeader != null) {
			
			String userAgent = userAgentHeader.getValue();
			if(userAgent.toUpperCase().contains("CHROME") || userAgent.toUpperCase().contains("SAFARI")) {
				Thread.sleep(50);
				Thread.yield();
			}
			
			System.out.println(userAgent);
			
		}
		
		// Close plain connections, shut down SSL ones
		if(!mSSL) {
			serverConnection.close();
		}else {
			serverConnection.shutdown();
		}
		
	}
	
	// Called when a client that is not logged in makes a request
	protected void handleNotLogegdInGetRequest(DefaultHttpServerConnection serverConnection, String path, String curDir, String persistantQuery, HttpRequest request,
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
		String s = mContext.getResources().getString(id);
		s = s.replace("'", "'");
		if(escapeHTML) {
			s = StringEscapeUtils.escapeHtml(s);
		}else if(escapeJS) {
			s = StringEscapeUtils.escapeJavaScript(s);
		}
		return s;
	}
	
	// Unescapes HTML entities, turns %27 and %20 into their characters
	// and then URL-decodes the result
	protected String fullyDecodeString(String encodedString) throws UnsupportedEncodingException {
		
		encodedString = StringEscapeUtils.unescapeHtml(encodedString);
		
		encodedString = encodedString.replace("%27", "'");
		encodedString = encodedString.replace("%20", " ");
		encodedString = URLDecoder.decode(encodedString, "utf8");
		
		return encodedString;
		
	}
	
	////////////////////
	// RESPONSE-BASED //
	////////////////////
	
	protected void sendOKNoContent(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendFileContent(DefaultHttpServerConnection serverConnection, File file) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		String s = (file.getName().lastIndexOf(".") == -1 ? "-" : file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()));
		
		String contType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s);
		if(contType == null) {
			contType = "application/x-fentetor";
		}
		
		response.setHeader("Content-Type", contType);
		response.setHeader("Content-Length", "" + file.length());
		response.setEntity(new InputStreamEntity(new FileInputStream(file), file.length()));
		
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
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
		response.setEntity(new InputStreamEntity(new FileInputStream(file), file.length()));
		
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendResourceContent(DefaultHttpServerConnection serverConnection, int resID, String mimeType, boolean cache) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		InputStream input = mContext.getResources().openRawResource(resID);
		
		if(cache) {
			// 60 * 10 = 10 minutes
			response.setHeader("Cache-Control", "max-age=600, must-revalidate");
		}
		
		response.setHeader("Content-Length", "" + input.available());
		response.setHeader("Content-Type", mimeType);
		response.setEntity(new InputStreamEntity(input, input.available()));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	// This sends arbitrary HTML to the server connection wrapped in the HTML template
	// for Fentetor
	protected void sendHTMLContent(DefaultHttpServerConnection serverConnection, String html, boolean loggedIn) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Content-Type", "text/html");
		response.setEntity(new StringEntity(String.format(getHTMLTemplate(loggedIn), html)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendRawHTMLContent(DefaultHttpServerConnection serverConnection, String html) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.setHeader("Content-Type", "text/html");
		response.setEntity(new StringEntity(html));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendNotFound(DefaultHttpServerConnection serverConnection) throws UnsupportedEncodingException, HttpException, IOException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 404, "NOT FOUND");
		StringEntity entity = new StringEntity("NOT FOUND");
		response.setEntity(entity);
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendMovedPermanently(DefaultHttpServerConnection serverConnection, String location) throws UnsupportedEncodingException, HttpException, IOException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 301, "Moved Permanently");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Location", location);
		response.setHeader("Content-Type", "text/html");
		serverConnection.sendResponseHeader(response);
		
	}
	
	protected void sendXMLProgress(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		String out = "<?xml version=\"1.0\" encoding=\"" + "ISO-8859-1" + "\" ?><DOCUMENT><PROGRESS>%d</PROGRESS></DOCUMENT>";
		response.setEntity(new StringEntity(String.format(out, mProgress)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	protected void sendXMLBattRemaining(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		String out = "<?xml version=\"1.0\" encoding=\"" + "ISO-8859-1" + "\" ?><DOCUMENT><BATTREMAINING>%s</BATTREMAINING></DOCUMENT>";
		response.setEntity(new StringEntity(String.format(out, mBattRemaining)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
	@SuppressWarnings("deprecation")
	protected void sendWiFiSignalStrength(DefaultHttpServerConnection serverConnection) throws IOException, HttpException {
		
		HttpResponse response = new BasicHttpResponse(new HttpVersion(1, 1), 200, "OK");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Content-Type", "text/xml");
		WifiManager wifiManager = null;
		
		try {
			wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		int rssi = 0;
		if(wifiManager != null) {
			rssi = wifiManager.getConnectionInfo().getRssi();
		}
		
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
		
		String out = "<?xml version=\"1.0\" encoding=\"" + "ISO-8859-1" + "\" ?><DOCUMENT><WIFISIGNALSTRENTH>%s</WIFISIGNALSTRENTH></DOCUMENT>";
		response.setEntity(new StringEntity(String.format(out, percentage)));
		serverConnection.sendResponseHeader(response);
		serverConnection.sendResponseEntity(response);
		
	}
	
}
