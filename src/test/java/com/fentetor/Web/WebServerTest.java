/*
 * Runs a real WebServer subclass on a free local port over Robolectric's shadowed external
 * storage, talks to it in raw HTTP/1.1 over sockets, and checks both the replies and the files
 * left on disk. setUp mounts storage, registers free-space figures, writes a.txt and sub/b.txt and
 * starts the server; tearDown stops it and waits for its thread. Routed sends each kind of request
 * to the WebServer handler that serves it, joining the storage name to the request path. Helpers
 * build multipart and zip bodies and read zip entry names back.
 */
package com.fentetor.Web;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import com.fentetor.Common.MemoryUtils;
import com.fentetor.Fentetor.R;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The file manager of WebServer, driven over a socket on 127.0.0.1 as a browser drives it. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

	/**
	 * Preference file the server is given; the login test writes the password settings into it.
	 */
	static final String PREFS = "SECuRETCamBETASettings";

	/** Routes requests to WebServer's handlers as StreamingWebServer does, without the camera. */
	static class Routed extends WebServer {
		Routed(Context c, int port) throws Exception {
			super(c, PREFS, "127.0.0.1", port, false);
			// A fixed cookie value lets the login test match the Set-Cookie header and send the
			// value back.
			mCookie = "x99_test_cookie";
		}

		@Override
		protected void handleNotLoggedInGetRequest(DefaultHttpServerConnection c, String path, String curDir, String pq,
				HttpRequest request, RequestLine line, boolean in) throws IOException, HttpException {
			// When the two-argument handleGetRequest returns false, a path naming R_LOGIN goes to
			// the login handler and any other path gets the login form.
			if (!handleGetRequest(c, path)) {
				if (path.contains(R_LOGIN)) handleLoginRequest(c, request, line, mCookie, getHTMLTitle(), in);
				else sendHTMLContent(c, getLoginForm(""), in);
			}
		}

		@Override
		protected void handleGetRequest(DefaultHttpServerConnection c, String path, String action, QueryManager qm,
				String curDir, String pq, boolean in) throws IOException, HttpException {
			// Paths the two-argument handler does not take go to the file manager, which works on
			// the storage name joined with the request path and reads the channel code from
			// resources.
			if (!handleGetRequest(c, path))
				handleGetFileManagementRequest(c, MemoryUtils.externalMemoryName() + path, action, qm, curDir, pq, true,
						"pro.html", false, "Back", in, mContext.getResources().getInteger(R.integer._disChannel));
		}

		@Override
		protected void handlePostRequest(DefaultHttpServerConnection c, Socket s, HttpRequest request, String path,
				String action, String curDir, String pq, boolean in) throws IOException, HttpException {
			try {
				// A true result ends in a 301 back to the folder; a false one gets an empty 200,
				// which the upload test expects when its "301" field is "false". Any exception
				// becomes an HTML error page.
				if (processFileUpload(MemoryUtils.externalMemoryName() + path, action, request, c))
					sendMovedPermanently(c, getRedirectLocation(curDir, pq));
				else
					sendOKNoContent(c);
			} catch (Exception e) {
				sendHTMLContent(c, getHTMLMessage("Error", e.toString(), curDir, pq, "Back"), in);
			}
		}

		@Override
		protected void handleQueryRequest(DefaultHttpServerConnection c, HttpRequest request, String path, String action,
				QueryManager qm, String curDir, String pq, boolean in) throws IOException, HttpException {
			// Only the path changes: it is joined to the storage name before the base multi-select
			// handling.
			super.handleQueryRequest(c, request, MemoryUtils.externalMemoryName() + path, action, qm, curDir, pq, in);
		}
	}

	Context ctx;
	File root;
	Routed server;
	int port;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = Environment.getExternalStorageDirectory();
		// Block counts for the storage root let the free-space checks pass; the upload test later
		// registers zero free blocks.
		ShadowStatFs.registerStats(root, 1000, 500, 500);
		write("a.txt", "hello");
		write("sub/b.txt", "bee");
		start();
	}

	static int freePort() throws IOException {
		// Port 0 makes the system pick an unused port, which is released when the socket closes
		// and then handed to the server.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	void start() throws Exception {
		port = freePort();
		server = new Routed(ctx, port);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.processExit();
		// Waits at most 5000 ms for the server thread to end.
		server.join(5000);
	}

	File file(String name) {
		return new File(root, name);
	}

	File write(String name, String text) throws IOException {
		File f = file(name);
		// Missing parent folders are created, so names such as sub/b.txt can be written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(ISO_8859_1));
		return f;
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()), ISO_8859_1);
	}

	/** Sends one request and returns the whole reply, head and body, as the server wrote it. */
	String http(String method, String uri, String headers, byte[] body) throws IOException {
		// Each header passed in must end in CRLF, and Content-Length is added only when there is a
		// body. readAllBytes reads until the server closes the connection.
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			String head = method + " " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers;
			if (body != null) head += "Content-Length: " + body.length + "\r\n";
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			req.write((head + "\r\n").getBytes(ISO_8859_1));
			if (body != null) req.write(body);
			out.write(req.toByteArray());
			out.flush();
			return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	String get(String uri) throws IOException {
		return http("GET", uri, "", null);
	}

	static String body(String reply) {
		// Everything after the first blank line. ISO-8859-1 maps each byte to one char, so binary
		// bodies such as zips survive the round trip.
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	static void assertRedirect(String reply, String location) {
		assertTrue(reply, reply.startsWith("HTTP/1.1 301"));
		// Matches the whole header line, so the Location must be exactly the given value.
		assertTrue(reply, reply.contains("\r\nLocation: " + location + "\r\n"));
	}

	static List<String> zipNames(byte[] zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
		}
		return names;
	}

	static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Arguments alternate name and text, so their count must be even.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(ISO_8859_1));
			}
		}
		return bytes.toByteArray();
	}

	static final String BOUNDARY = "----x99boundary";
	static final String MULTIPART = "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n";

	/** A form body: each part is {name, filename or null, value}. */
	static byte[] form(String[]... parts) {
		StringBuilder b = new StringBuilder();
		for (String[] p : parts) {
			b.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"");
			// A filename makes the part a file part typed application/octet-stream; otherwise it
			// is a plain field.
			if (p[1] != null) b.append("; filename=\"" + p[1] + "\"\r\nContent-Type: application/octet-stream");
			b.append("\r\n\r\n" + p[2] + "\r\n");
		}
		// The closing boundary carries the trailing "--" that ends the multipart body.
		return b.append("--" + BOUNDARY + "--\r\n").toString().getBytes(ISO_8859_1);
	}

	/** The multi-select form as the page's setMultiSelect sends it: the checked names, ';'-separated. */
	String multiSelect(String uri, String names) throws IOException {
		return http("POST", uri, MULTIPART, form(new String[] {"fileNames", null, names}, new String[] {"a.txt", null, ""}));
	}

	// ---- the file manager's single actions (handleGetFileManagementRequest)

	@Test
	public void listingShowsTheFolderWithItsActions() throws Exception {
		// The order value is carried into the links the page builds, as the delete link shows.
		String page = get("/?order=10");
		assertTrue(page, page.startsWith("HTTP/1.1 200"));
		assertTrue(page.contains("name=\"a.txt\""));
		assertTrue(page.contains("<a href=\"sub/\">sub/</a>"));
		assertTrue(page.contains("confirmAction(\"" + ctx.getString(R.string.sure_delete) + "\", \"a.txt?action=1&amp;order=10\", false)"));
		assertTrue(page.contains("1 files, 1 directories"));
		assertTrue(get("/nothing/").contains(ctx.getString(R.string.cannot_find_file_or_directory)));
		write("it's.jpg", "j");
		// A name with an apostrophe is percent-encoded twice in the link (the % of %27 becomes
		// %25) and escaped with a backslash in the JavaScript string.
		assertTrue(get("/").contains("prettyPhoto.open(['it%2527s.jpg?action=33'],['it\\'s.jpg'],[''])"));
		// a media mode over a folder that cannot be listed still lists the media
		assertTrue(server.getHTMLDirectory("", "", file("a.txt"), "", "", "", "28", "", true, "pro.html", false, "Back", 0).contains("<table"));
	}

	@Test
	public void viewSendsTheFile() throws Exception {
		String reply = get("/sub/b.txt");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
		// Viewing sends no Content-Disposition header, unlike the download action.
		assertFalse(reply.contains("Content-Disposition"));
		assertEquals("bee", body(reply));
	}

	@Test
	public void downloadSendsTheFileAsAttachment() throws Exception {
		String reply = get("/sub/b.txt?action=5");
		assertTrue(reply, reply.contains("Content-Disposition: attachment; filename=\"b.txt\""));
		assertEquals("bee", body(reply));
	}

	@Test
	public void deleteRemovesAFileOrAFolderAndGoesBackToTheFolder() throws Exception {
		// The redirect keeps the order value and points to the deleted file's folder. Deleting a
		// folder removes its contents too and returns to its parent.
		assertRedirect(get("/sub/b.txt?action=1&order=9"), "/sub/?order=9");
		assertFalse(file("sub/b.txt").exists());
		write("sub/deep/c.txt", "c");
		assertRedirect(get("/sub/?action=1"), "/");
		assertFalse(file("sub").exists());
	}

	@Test
	public void copyMakesACopyBesideOrInTheNamedFolder() throws Exception {
		// Without a name, the copy goes beside the original as "Copy of" plus its name. With a
		// name, it goes into that folder, and the redirect goes to that folder. A folder copied to
		// a folder that does not exist yet is placed inside it as sub.
		assertRedirect(get("/a.txt?action=2"), "/");
		assertEquals("hello", read("Copy of a.txt"));
		assertRedirect(get("/a.txt?action=2&name=" + root + "/sub"), "/sub/");
		assertEquals("hello", read("sub/a.txt"));
		get("/sub/?action=2&name=" + root + "/new");
		assertEquals("bee", read("new/sub/b.txt"));
	}

	@Test
	public void copyRefusesATargetOutsideTheStorage() throws Exception {
		// A sibling of the storage root lies outside it; the copy is refused with an error page
		// and nothing is created.
		File outside = new File(root.getParentFile(), "outside");
		String reply = get("/a.txt?action=2&name=" + outside);
		assertTrue(reply.contains(ctx.getString(R.string.file_could_not_be_copied)));
		assertFalse(outside.exists());
	}

	@Test
	public void zipWritesTheFolderZipBesideIt() throws Exception {
		// The zip is named after the folder and placed in its parent, with entry names relative to
		// the folder.
		assertRedirect(get("/sub/?action=3"), "/");
		assertEquals(List.of("b.txt"), zipNames(Files.readAllBytes(file("sub.zip").toPath())));
	}

	@Test
	public void unzipExtractsBesideTheZip() throws Exception {
		Files.write(file("sub/z.zip").toPath(), zip("in/c.txt", "sea", "d.txt", "dee"));
		// Entries are extracted into the zip's own folder, keeping their inner paths.
		assertRedirect(get("/sub/z.zip?action=4"), "/sub/");
		assertEquals("sea", read("sub/in/c.txt"));
		assertEquals("dee", read("sub/d.txt"));
	}

	@Test
	public void zipDownloadStreamsTheFolder() throws Exception {
		write("sub/in/c.txt", "sea");
		String reply = get("/sub/?action=5");
		assertTrue(reply, reply.contains("Content-Disposition: attachment; filename=\"sub.zip\""));
		// The zip arrives as the reply body; converting it back with ISO-8859-1 restores its
		// bytes.
		List<String> names = zipNames(body(reply).getBytes(ISO_8859_1));
		assertEquals(2, names.size());
		assertTrue(names.containsAll(List.of("b.txt", "in/c.txt")));
	}

	@Test
	public void newFolderIsMadeWithAUniqueNameInsideTheFolder() throws Exception {
		// The second request for the same name gets a "(2) " prefix. A name climbing out with ..
		// and a missing name both return error pages and create nothing.
		assertRedirect(get("/sub/?action=17&name=New"), "/sub/");
		assertRedirect(get("/sub/?action=17&name=New"), "/sub/");
		assertTrue(file("sub/New").isDirectory());
		assertTrue(file("sub/(2) New").isDirectory());
		assertTrue(get("/sub/?action=17&name=../Up").contains(ctx.getString(R.string.create_directory_failed)));
		assertFalse(file("Up").exists());
		assertTrue(get("/sub/?action=17").contains(ctx.getString(R.string.no_name_found_create_directory)));
	}

	@Test
	public void renameRenamesWithinTheFolderOnly() throws Exception {
		assertRedirect(get("/sub/b.txt?action=21&name=c.txt"), "/sub/");
		assertEquals("bee", read("sub/c.txt"));
		assertFalse(file("sub/b.txt").exists());
		// A new name with .. is refused and the file stays where it was.
		assertTrue(get("/sub/c.txt?action=21&name=../c.txt").contains(ctx.getString(R.string.rename_failed)));
		assertTrue(file("sub/c.txt").exists());
	}

	// ---- the multi-select actions (handleQueryRequest)

	@Test
	public void multiDeleteDeletesTheCheckedNamesOnly() throws Exception {
		// c%.txt is sent as c%25.txt and matched after decoding. The ../outside.txt entry points
		// above the folder and is left alone, and keep.txt, which is not listed, stays.
		write("c%.txt", "c");
		write("keep.txt", "k");
		// Written above the storage root, through a .. path relative to it.
		File outside = write("../outside.txt", "o");
		assertRedirect(multiSelect("/?action=13", "a.txt;sub/;c%25.txt;../outside.txt"), "/");
		assertFalse(file("a.txt").exists());
		assertFalse(file("sub").exists());
		assertFalse(file("c%.txt").exists());
		assertTrue(file("keep.txt").exists());
		assertTrue(outside.exists());
	}

	@Test
	public void multiZipZipsTheCheckedNamesIntoTheFolder() throws Exception {
		assertRedirect(multiSelect("/?action=14", "a.txt;sub/"), "/");
		// The zip's name is not fixed by the test, so the single .zip in the root is found by its
		// suffix.
		File[] zips = root.listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(1, zips.length);
		List<String> names = zipNames(Files.readAllBytes(zips[0].toPath()));
		assertTrue(names.toString(), names.containsAll(List.of("a.txt", "sub/b.txt")));
	}

	@Test
	public void multiZipDownloadSendsOneFileAsItselfAndSeveralAsAZip() throws Exception {
		// A single checked file comes back as itself, not zipped.
		assertEquals("hello", body(multiSelect("/?action=18", "a.txt")));
		String reply = multiSelect("/?action=18", "a.txt;sub/");
		assertTrue(reply, reply.contains("Content-Type: application/zip"));
		List<String> names = zipNames(body(reply).getBytes(ISO_8859_1));
		assertTrue(names.toString(), names.containsAll(List.of("a.txt", "sub/b.txt")));
	}

	@Test
	public void multiUnzipUnzipsTheCheckedZips() throws Exception {
		Files.write(file("z.zip").toPath(), zip("z/c.txt", "sea"));
		// The checked list mixes a zip with a text file; the redirect still comes back, and the
		// zip's contents are extracted beside it.
		assertRedirect(multiSelect("/?action=34", "z.zip;a.txt"), "/");
		assertEquals("sea", read("z/c.txt"));
	}

	@Test
	public void multiCopyCopiesIntoTheNamedFolder() throws Exception {
		// The target folder is given as an absolute path under the storage root, and folders are
		// copied with their contents.
		assertRedirect(multiSelect("/?action=35&name=" + root + "/to", "a.txt;sub/"), "/");
		assertEquals("hello", read("to/a.txt"));
		assertEquals("bee", read("to/sub/b.txt"));
	}

	// ---- upload (processFileUpload)

	@Test
	public void uploadSavesUnderAUniqueNameUnlessOverwriteIsAsked() throws Exception {
		// A Windows-style path as the filename: only its last segment, b.txt, is used. Because
		// sub/b.txt exists, the upload is saved as "(2) b.txt" unless the overwrite action is
		// given.
		String[] part = {"file", "C:\\Users\\me\\b.txt", "new bee"};
		assertRedirect(http("POST", "/sub/", MULTIPART, form(part)), "/sub/");
		assertEquals("bee", read("sub/b.txt"));
		assertEquals("new bee", read("sub/(2) b.txt"));
		assertRedirect(http("POST", "/sub/?action=6", MULTIPART, form(part)), "/sub/");
		assertEquals("new bee", read("sub/b.txt"));
		// With the "301" field set to "false", the upload still saves the file but answers 200
		// instead of redirecting.
		String reply = http("POST", "/sub/", MULTIPART, form(new String[] {"file", "up.txt", "u"}, new String[] {"301", null, "false"}));
		assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
		assertEquals("u", read("sub/up.txt"));
	}

	@Test
	public void uploadRefusesABadNameOrTooLittleSpace() throws Exception {
		// A filename of .. is refused. After zero free blocks are registered, even a one-byte
		// upload is refused for lack of space and leaves no file.
		assertTrue(http("POST", "/sub/", MULTIPART, form(new String[] {"file", "..", "x"})).contains(ctx.getString(R.string.filename_not_valied)));
		ShadowStatFs.registerStats(root, 1000, 0, 0);
		assertTrue(http("POST", "/sub/", MULTIPART, form(new String[] {"file", "big.txt", "x"})).contains(ctx.getString(R.string.not_enough_space)));
		assertFalse(file("sub/big.txt").exists());
	}

	// ---- login (handleLoginRequest)

	@Test
	public void loginWithThePasswordSetsTheCookieThatOpensThePages() throws Exception {
		assertTrue(get("/").contains("name=\"a.txt\""));
		// The password settings are written between stopping this server and starting a new one on
		// a new port.
		server.processExit();
		ctx.getSharedPreferences(PREFS, 0).edit().putBoolean(ctx.getString(R.string._requirePasswordKey), true)
				.putString(ctx.getString(R.string._passwordKey), "p&ss word").apply();
		start();
		// Without the cookie, a page request, here one carrying homedir, returns the login form.
		assertTrue(get("/?homedir=/").contains("action=\"/x99_fentetor_login\""));
		assertEquals(MemoryUtils.externalMemoryName(), server.mExtMemory);
		String form = "Content-Type: application/x-www-form-urlencoded\r\n";
		String wrong = http("POST", "/x99_fentetor_login", form, "password=nope".getBytes(ISO_8859_1));
		assertTrue(wrong, wrong.startsWith("HTTP/1.1 401") && wrong.contains(ctx.getString(R.string.password_incorect)));
		// The body is form-urlencoded: %26 is & and + is a space, giving "p&ss word".
		String right = http("POST", "/x99_fentetor_login", form, "password=p%26ss+word".getBytes(ISO_8859_1));
		assertTrue(right, right.startsWith("HTTP/1.1 302") && right.contains("Set-Cookie: id=x99_test_cookie; path=/"));
		// The head goes first and the 20-byte body (9 for "password=" plus 11 for "p%26ss+word")
		// follows after a pause, so the server must wait for the whole declared Content-Length.
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("POST /x99_fentetor_login HTTP/1.1\r\n" + form + "Content-Length: 20\r\n\r\n").getBytes(ISO_8859_1));
			Thread.sleep(300);
			s.getOutputStream().write("password=p%26ss+word".getBytes(ISO_8859_1));
			assertTrue(new String(s.getInputStream().readAllBytes(), ISO_8859_1).startsWith("HTTP/1.1 302"));
		}
		assertTrue(http("GET", "/", "Cookie: id=x99_test_cookie\r\n", null).contains("name=\"a.txt\""));
		// Without the cookie, a file's contents are not sent.
		assertFalse(get("/sub/b.txt").contains("bee"));
	}

	@Test
	public void aServerClosedBeforeItRunsEnds() throws Exception {
		// processExit runs before start, and the thread must still end within the two-second wait.
		Routed closed = new Routed(ctx, freePort());
		closed.processExit();
		closed.start();
		closed.join(2000);
		assertFalse(closed.isAlive());
	}

	// ---- the XML replies

	@Test
	public void xmlRepliesCarryTheirValues() throws Exception {
		// Level 45 of scale 50 is 90 percent, the value the battery reply must carry.
		ctx.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(get("/x99_fentetor_batt_remaining.xml").contains("<BATTREMAINING>90</BATTREMAINING>"));
		// sub holds only b.txt, which is three bytes.
		assertTrue(get("/sub/?action=26").contains("<SIZE>3.0 bytes</SIZE>"));
		// After a 4000-byte upload, the progress reply must be a value in the nineties; the
		// pattern leaves the last digit open.
		http("POST", "/", MULTIPART, form(new String[] {"file", "big.txt", "x".repeat(4000)}));
		assertTrue(get("/x99_fentetor_progress.xml").matches("(?s).*<PROGRESS>9\\d</PROGRESS>.*"));
		assertTrue(get("/x99_fentetor_wifi_signal_strength.xml").matches("(?s).*<WIFISIGNALSTRENTH>\\d+</WIFISIGNALSTRENTH>.*"));
		assertTrue(get("/x99_fentetor_rescan_media.xml").contains("<STATUS>" + ctx.getString(R.string.rescanning_media) + "</STATUS>"));
	}
}
