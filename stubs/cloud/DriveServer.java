// A local replacement of the Google Drive API v3 for tests and tries: serves a folder of this machine through the calls
// the app's my.remote.DriveFile makes with google-api-services-drive: files.list (q with 'id' in parents, name=,
// trashed=, sharedWithMe=, mimeType=; pageSize/pageToken), files.get (metadata, alt=media with Range, also under /download), files.delete,
// files.create (folders and empty files) and resumable uploads for files.create/files.update (backups). "root" is
// the folder; the entries at the top of the shared folder are "shared with me". Nothing is ever trashed. Other
// tokens than "local-token" get the 401 answer. The app reaches it through -Dmaru.drive.url=<what start returns>.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DriveServer extends CloudServer {
	static final String FOLDER = "application/vnd.google-apps.folder";
	static final String STR = "'((?:[^'\\\\]|\\\\.)*)'";
	static final Pattern TERM = Pattern.compile(STR + "\\s+in\\s+parents|name\\s*=\\s*" + STR + "|trashed\\s*=\\s*(true|false)|sharedWithMe(?:\\s*=\\s*(true|false))?|mimeType\\s*(!?=)\\s*" + STR);
	final Map<String, Object[]> uploads = new ConcurrentHashMap<>();

	DriveServer(File folder, File shared) throws IOException {
		super(folder, shared);
	}

	/** Serves folder; returns the value for maru.drive.url (the root URL, ending in "/"). */
	public static String start(File folder) throws IOException {
		return start(folder, null);
	}

	public static String start(File folder, File shared) throws IOException {
		return new DriveServer(folder, shared).listen() + "/";
	}

	@Override
	void serve(HttpExchange ex) throws IOException {
		if (!authorized(ex)) {
			error(ex, 401, "Request had invalid authentication credentials.", "authError");
			return;
		}
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override") ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
		Map<String, String> q = query(ex);
		boolean upload = path.startsWith("/upload");
		if (upload) path = path.substring(7);
		else if (path.startsWith("/download/")) path = path.substring(9);
		if (!path.startsWith("/drive/v3/files")) {
			error(ex, 404, "Not Found", "notFound");
			return;
		}
		String fid = path.length() > 16 ? path.substring(16) : null;
		File f = fid == null ? null : fid.equals("root") ? own : fromId(fid);
		if (fid != null && f == null) {
			error(ex, 404, "File not found: " + fid + ".", "notFound");
			return;
		}
		if (upload && q.containsKey("upload_id")) {
			put(ex, q.get("upload_id"));
		} else if (upload || method.equals("POST") && fid == null) {
			// Creation (no id) or update (id) of a file: a folder or empty file at once, content through an upload session.
			JsonObject m = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			File target = f;
			if (target == null) {
				String pid = m.has("parents") ? m.getAsJsonArray("parents").get(0).getAsString() : "root";
				File parent = pid.equals("root") ? own : fromId(pid);
				target = parent == null || !m.has("name") ? null : child(parent, m.get("name").getAsString());
				if (target == null || !parent.isDirectory()) {
					error(ex, 404, "File not found: parent.", "notFound");
					return;
				}
			}
			Long mtime = m.has("modifiedTime") ? OffsetDateTime.parse(m.get("modifiedTime").getAsString()).toInstant().toEpochMilli() : null;
			if (upload) {
				String uid = b64(target.getPath() + "\n" + System.nanoTime());
				uploads.put(uid, new Object[] {target, mtime});
				ex.getResponseHeaders().set("Location", base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uid);
				send(ex, 200, null, new byte[0]);
				return;
			}
			if (FOLDER.equals(m.has("mimeType") ? m.get("mimeType").getAsString() : null)) target.mkdirs();
			else if (!target.exists()) Files.write(target.toPath(), new byte[0]);
			if (mtime != null) target.setLastModified(mtime);
			json(ex, 200, file(target));
		} else if (method.equals("GET") && fid == null) {
			list(ex, q);
		} else if (method.equals("GET")) {
			if (!"media".equals(q.get("alt"))) json(ex, 200, file(f));
			else if (f.isFile()) sendFile(ex, f);
			else error(ex, 403, "Only files with binary content can be downloaded.", "fileNotDownloadable");
		} else if (method.equals("DELETE") && !f.equals(own) && !f.equals(shared)) {
			delete(f);
			send(ex, 204, null, new byte[0]);
		} else if (method.equals("PATCH")) {
			JsonObject m = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
			if (m.has("modifiedTime")) f.setLastModified(OffsetDateTime.parse(m.get("modifiedTime").getAsString()).toInstant().toEpochMilli());
			json(ex, 200, file(f));
		} else error(ex, 403, "The user does not have sufficient permissions for this file.", "insufficientFilePermissions");
	}

	/** One PUT of an upload session: the whole content, or a chunk "Content-Range: bytes a-b/total" (308 until the last). */
	void put(HttpExchange ex, String uid) throws IOException {
		Object[] u = uploads.get(uid);
		if (u == null) {
			error(ex, 404, "Upload session not found.", "notFound");
			return;
		}
		File target = (File) u[0];
		byte[] b = body(ex);
		String cr = ex.getRequestHeaders().getFirst("Content-Range");
		long from = 0, total = b.length;
		Matcher m = cr == null ? null : Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)").matcher(cr);
		if (m != null && m.find()) {
			if (m.group(1) != null) from = Long.parseLong(m.group(1));
			total = m.group(2).equals("*") ? -1 : Long.parseLong(m.group(2));
		}
		try (RandomAccessFile r = new RandomAccessFile(target, "rw")) {
			if (from == 0) r.setLength(0);
			r.seek(from);
			r.write(b);
		}
		if (total < 0 || from + b.length < total) {
			ex.getResponseHeaders().set("Range", "bytes=0-" + (from + b.length - 1));
			send(ex, 308, null, new byte[0]);
			return;
		}
		uploads.remove(uid);
		if (u[1] != null) target.setLastModified((Long) u[1]);
		json(ex, 200, file(target));
	}

	void list(HttpExchange ex, Map<String, String> q) throws IOException {
		String parent = null, name = null, mime = null, mimeOp = null;
		boolean trashed = false, sharedWithMe = false;
		// Known terms all apply together: and, or and not between them are ignored, unlike Drive,
		// which evaluates the whole query. Other terms, such as modifiedTime comparisons, are
		// skipped without error.
		Matcher m = TERM.matcher(q.getOrDefault("q", ""));
		while (m.find()) {
			if (m.group(1) != null) parent = unquote(m.group(1));
			else if (m.group(2) != null) name = unquote(m.group(2));
			else if (m.group(3) != null) trashed = m.group(3).equals("true");
			else if (m.group(0).startsWith("sharedWithMe")) sharedWithMe = !"false".equals(m.group(4));
			else {
				mimeOp = m.group(5);
				mime = unquote(m.group(6));
			}
		}
		List<File> all = new ArrayList<>();
		if (trashed) {
		} else if (parent != null) {
			File d = parent.equals("root") ? own : fromId(parent);
			if (d != null && d.isDirectory() && (!sharedWithMe || d.equals(shared))) all.addAll(List.of(list(d)));
		} else if (sharedWithMe) {
			if (shared != null) all.addAll(List.of(list(shared)));
		} else {
			try (Stream<java.nio.file.Path> s = Files.walk(own.toPath())) {
				all = s.skip(1).map(java.nio.file.Path::toFile).sorted().collect(Collectors.toList());
			}
		}
		List<File> hits = new ArrayList<>();
		for (File f : all) {
			if (name != null && !name.equals(f.getName())) continue;
			if (mime != null && mime.equals(mime(f)) != mimeOp.equals("=")) continue;
			hits.add(f);
		}
		int size = Math.min(1000, Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
		String token = q.get("pageToken");
		int from = token == null ? 0 : Integer.parseInt(String.valueOf(unb64(token)));
		int to = Math.min(hits.size(), from + size);
		JsonArray files = new JsonArray();
		for (int i = from; i < to; i++) files.add(file(hits.get(i)));
		// Each entry carries all its fields whatever the fields parameter asks for, whereas Drive
		// returns only the requested fields, or a small default set without the parameter.
		json(ex, 200, obj("kind", "drive#fileList", "nextPageToken", to < hits.size() ? b64(String.valueOf(to)) : null, "incompleteSearch", false, "files", files));
	}

	static String unquote(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	static String mime(File f) {
		if (f.isDirectory()) return FOLDER;
		String t = URLConnection.guessContentTypeFromName(f.getName());
		return t == null ? "application/octet-stream" : t;
	}

	JsonObject file(File f) {
		String[] o = owner(f);
		JsonArray owners = new JsonArray();
		owners.add(obj("kind", "drive#user", "displayName", o[0], "emailAddress", o[1], "me", !inShared(f)));
		JsonArray parents = null;
		if (!f.equals(own) && !f.equals(shared) && !f.getParentFile().equals(shared)) {
			parents = new JsonArray();
			parents.add(id(f.getParentFile()));
		}
		return obj("kind", "drive#file", "id", id(f), "name", f.equals(own) ? "My Drive" : f.getName(), "mimeType", mime(f),
			"size", f.isFile() ? String.valueOf(f.length()) : null, "modifiedTime", time(f.lastModified()), "trashed", false,
			"parents", parents, "owners", owners, "shared", inShared(f));
	}

	static void error(HttpExchange ex, int code, String message, String reason) throws IOException {
		JsonArray errors = new JsonArray();
		errors.add(obj("message", message, "domain", "global", "reason", reason));
		json(ex, code, obj("error", obj("code", code, "message", message, "errors", errors)));
	}
}
