/*
 * Starts a JDK HttpServer on a loopback port that serves the folder RemoteHost.folder fills,
 * behind Basic authentication. It answers PROPFIND with a depth-one multistatus listing, and GET
 * with the whole file or a single byte range. The test stores a dav record pointing at that port
 * and opens the main screen on it. It waits for the rows sub and notes.txt, then opens notes.txt
 * through its local copy. start and stop run around each test, so every test gets its own server
 * and folder.
 */
package my.remote;

import app.jaltetia.DavFile;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import my.adbanner.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebDAV storages (records that come with a restored backup) against a small WebDAV server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DavStorageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	File served;

	/** PROPFIND (depth 1) and GET (with Range) over the folder, behind Basic authentication for user/secret. */
	@Before
	public void start() throws Exception {
		served = RemoteHost.folder(tmp.getRoot());
		// Port 0 lets the system choose a free port; the test reads it back through getAddress so
		// the storage record matches it.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve).setAuthenticator(new BasicAuthenticator("dav") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals("user") && password.equals("secret");
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange ex) throws java.io.IOException {
		// The leading "." makes the request path relative, so "/sub/" resolves to served/sub; a
		// path with no file behind it gets 404 with an empty body.
		File f = served.toPath().resolve("." + ex.getRequestURI().getPath()).normalize().toFile();
		byte[] body;
		int code = 200;
		if (!f.exists()) {
			code = 404;
			body = new byte[0];
		} else if (ex.getRequestMethod().equals("PROPFIND")) {
			SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("GMT"));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
			// A plain file has no children, so its listing holds only itself.
			File[] list = f.isDirectory() ? f.listFiles() : new File[0];
			// listFiles gives no fixed order, so sorting keeps the listing stable between runs.
			Arrays.sort(list);
			for (File e : f.isDirectory() ? concat(f, list) : new File[] {f}) {
				// The href is the path after served, with "/" for the root and a trailing slash on
				// folders, so served/sub becomes "/sub/".
				String href = e.equals(served) ? "/" : e.getPath().substring(served.getPath().length()) + (e.isDirectory() ? "/" : "");
				sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop><D:getlastmodified>")
					.append(date.format(e.lastModified())).append("</D:getlastmodified>")
					.append(e.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/><D:getcontentlength>" + e.length() + "</D:getcontentlength>")
					.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
			}
			body = sb.append("</D:multistatus>").toString().getBytes(StandardCharsets.UTF_8);
			code = 207;
			ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		} else {
			body = Files.readAllBytes(f.toPath());
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				// For "bytes=0-99", substring(6) leaves "0-99"; on the 12-byte notes.txt, "to" is
				// clamped to 11, giving "bytes 0-11/12" and status 206.
				String[] r = range.substring(6).split("-");
				int from = Integer.parseInt(r[0]), to = Math.min(body.length - 1, Integer.parseInt(r[1]));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				body = Arrays.copyOfRange(body, from, to + 1);
				code = 206;
			}
		}
		// A length of -1 tells HttpServer that no body follows; this covers the 404 and empty
		// files.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The folder goes first, ahead of its children, as the root entry of a depth-one listing.
	 */
	static File[] concat(File self, File[] children) {
		File[] all = new File[children.length + 1];
		all[0] = self;
		System.arraycopy(children, 0, all, 1, children.length);
		return all;
	}

	@Test
	public void browseAndOpen() throws Exception {
		// The user and secret fields of the record match the credentials checkCredentials accepts.
		String url = "dav://127.0.0.1:" + server.getAddress().getPort() + "/\u001Euser\u001Esecret\u001E0\u001E-\u001E-\u001E/";
		// The record is stored under the name web, and the same URL is the last folder, so the
		// main screen opens on this storage.
		MainActivity main = RemoteHost.main("web\t" + url, url);
		RemoteHost.listed(main, "web", "sub", "notes.txt");
		RemoteHost.openNotes(main, new DavFile(url, true, main));
	}
}
