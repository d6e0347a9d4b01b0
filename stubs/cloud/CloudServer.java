// A local replacement of the cloud storage services (Dropbox, Google Drive, Microsoft Graph) for tests and tries: the
// part DropboxServer, DriveServer and GraphServer share. Each serves a folder of this machine over HTTP on 127.0.0.1
// (an ephemeral port); an optional second folder, outside the first, holds what is "shared with me". Ids, sizes, times and paging cursors
// come from the files. Only the token "local-token" (what the sign-in stand-ins hand) is accepted.
// Start all three: java -cp <classes>:<libraries> cloud.CloudServer <folder> [<shared folder>]
package cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public abstract class CloudServer implements HttpHandler {
	static final String TOKEN = "local-token";
	static final String NAME = "Local User", EMAIL = "user@localhost";
	final File own, shared;
	HttpServer server;
	String base;

	CloudServer(File own, File shared) throws IOException {
		this.own = own.getCanonicalFile();
		this.shared = shared == null ? null : shared.getCanonicalFile();
		if (this.shared != null && (inShared(this.own) || (this.shared.getPath() + File.separator).startsWith(this.own.getPath() + File.separator)))
			throw new IllegalArgumentException("the shared folder must lie outside the folder, and the folder outside it");
	}

	/** Starts serving on 127.0.0.1 at a free port; returns http://127.0.0.1:port. */
	String listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	abstract void serve(HttpExchange ex) throws IOException;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			serve(ex);
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e2) {}
		} finally {
			ex.close();
		}
	}

	boolean authorized(HttpExchange ex) {
		return ("Bearer " + TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"));
	}

	// Ids: "o" (the folder) or "s" (the shared folder) followed by the path below it in URL-safe Base64.
	String id(File f) {
		boolean s = inShared(f);
		return (s ? "s" : "o") + Base64.getUrlEncoder().withoutPadding().encodeToString(rel(s ? shared : own, f).getBytes(StandardCharsets.UTF_8));
	}

	/** The file an id names, or null when the id is malformed or the file does not exist. */
	File fromId(String id) {
		if (id == null || id.isEmpty()) return null;
		File root = id.charAt(0) == 'o' ? own : id.charAt(0) == 's' ? shared : null;
		if (root == null) return null;
		try {
			File f = child(root, new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8));
			return f != null && f.exists() ? f : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	boolean inShared(File f) {
		return shared != null && (f.equals(shared) || f.getPath().startsWith(shared.getPath() + File.separator));
	}

	/** "" for dir itself, else "/a/b" below it. */
	static String rel(File dir, File f) {
		return f.equals(dir) ? "" : f.getPath().substring(dir.getPath().length()).replace(File.separatorChar, '/');
	}

	/** The file at path "/a/b" (or "a/b", "") below dir, or null when the path leaves dir. */
	static File child(File dir, String path) {
		if (dir == null || path == null) return null;
		File f = dir;
		for (String n : path.split("/")) {
			if (n.isEmpty() || n.equals(".")) continue;
			if (n.equals("..") || n.indexOf(File.separatorChar) >= 0) return null;
			f = new File(f, n);
		}
		return f;
	}

	/** The entries of a folder in name order, so that page offsets stay stable. */
	static File[] list(File dir) {
		File[] l = dir.listFiles();
		if (l == null) return new File[0];
		Arrays.sort(l);
		return l;
	}

	static String time(long ms) {
		return Instant.ofEpochSecond(ms / 1000).toString();
	}

	/** {owner name, e-mail}: the signed-in user for the folder, the file system owner for shared items. */
	String[] owner(File f) {
		if (!inShared(f)) return new String[] {NAME, EMAIL};
		try {
			String n = Files.getOwner(f.toPath()).getName();
			return new String[] {n, n + "@localhost"};
		} catch (IOException e) {
			return new String[] {"owner", "owner@localhost"};
		}
	}

	static void delete(File f) {
		File[] l = f.listFiles();
		if (l != null) for (File c : l) delete(c);
		f.delete();
	}

	static String b64(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String unb64(String s) {
		try {
			return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) for (String p : q.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		boolean gz = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
		(gz ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).transferTo(b);
		return b.toByteArray();
	}

	/** A JSON object from name/value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		Gson g = new Gson();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : g.toJsonTree(kv[i + 1]));
		return o;
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
	}

	static void json(HttpExchange ex, int code, JsonElement j) throws IOException {
		send(ex, code, "application/json", j.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a file's bytes, or the part a "Range: bytes=a-b" header asks for (206). */
	static void sendFile(HttpExchange ex, File f) throws IOException {
		long len = f.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String[] r = range.substring(6).trim().split("-", -1);
			try {
				if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
				else {
					from = Long.parseLong(r[0]);
					if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
				}
			} catch (NumberFormatException e) {
				from = 0;
			}
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, null, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		long n = to - from + 1;
		ex.sendResponseHeaders(code, n <= 0 ? -1 : n);
		if (n <= 0) return;
		try (InputStream in = new FileInputStream(f)) {
			in.skipNBytes(from);
			OutputStream out = ex.getResponseBody();
			byte[] buf = new byte[65536];
			while (n > 0) {
				int c = in.read(buf, 0, (int) Math.min(buf.length, n));
				if (c < 0) break;
				out.write(buf, 0, c);
				n -= c;
			}
		}
	}

	/** Starts the three services on the folder (and the shared folder) and prints the settings that point the app at them. */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: cloud.CloudServer <folder> [<shared folder>]");
			System.exit(2);
		}
		File f = new File(args[0]), s = args.length > 1 ? new File(args[1]) : null;
		System.out.println("-Dmaru.dropbox.url=" + DropboxServer.start(f, s));
		System.out.println("-Dmaru.drive.url=" + DriveServer.start(f, s));
		System.out.println("-Dmaru.graph.url=" + GraphServer.start(f, s));
		System.out.println("token: " + TOKEN + ", account: " + NAME + " <" + EMAIL + ">. Ctrl-C stops.");
		Thread.currentThread().join();
	}
}
