// A local replacement of the Microsoft Graph v1.0 drive API (OneDrive) for tests and tries: serves a folder of this
// machine through the calls the app's GraphClient and OneDriveFile make: /users/{id} and /me, drive items addressed as
// /me/drive, /groups/{id}/drive or /drives/{driveId} + /root, /root/children, /root:/{path}:[/children|/content],
// /items/{id}[/children|/content] (GET; DELETE), /drive/microsoft.graph.sharedwithme, /shares/u!{link}/driveitem,
// $top/$skiptoken paging with @odata.nextLink, Range on content, and @microsoft.graph.downloadUrl. Drive "o" is the
// folder, drive "s" the shared folder, whose top entries are "shared with me". A share link is
// https://1drv.ms/f/s!<id> (any item's id). Other tokens than "local-token" get the 401 InvalidAuthenticationToken
// answer. The app reaches it through -Dmaru.graph.url=<what start returns>.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphServer extends CloudServer {
	static final Pattern DRIVE = Pattern.compile("^(/me/drive|/groups/[^/]+/drive|/drives/([^/]+))(/.*)?$");
	static final Pattern LINK = Pattern.compile("^https://1drv\\.ms/.*s!([-_0-9A-Za-z]+)");

	GraphServer(File folder, File shared) throws IOException {
		super(folder, shared);
	}

	/** Serves folder; returns the value for maru.graph.url (ending in /v1.0). */
	public static String start(File folder) throws IOException {
		return start(folder, null);
	}

	public static String start(File folder, File shared) throws IOException {
		return new GraphServer(folder, shared).listen() + "/v1.0";
	}

	@Override
	void serve(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath();
		raw = raw.startsWith("/v1.0") ? raw.substring(5) : raw;
		if (raw.startsWith("/_download/")) {
			// The pre-authenticated address handed as @microsoft.graph.downloadUrl.
			File f = fromId(raw.substring(11));
			if (f != null && f.isFile()) sendFile(ex, f);
			else error(ex, 404, "itemNotFound", "The resource could not be found.");
			return;
		}
		if (!authorized(ex)) {
			error(ex, 401, "InvalidAuthenticationToken", "Access token validation failure. Invalid audience.");
			return;
		}
		boolean get = ex.getRequestMethod().equals("GET");
		Matcher m = DRIVE.matcher(raw);
		if (raw.equals("/me") || raw.startsWith("/users/")) {
			json(ex, 200, obj("id", raw.equals("/me") ? "1" : raw.substring(7), "displayName", NAME, "userPrincipalName", EMAIL, "mail", EMAIL));
		} else if (raw.equals("/drive/microsoft.graph.sharedwithme") || raw.equals("/me/drive/sharedWithMe")) {
			JsonArray l = new JsonArray();
			if (shared != null) for (File f : list(shared)) l.add(obj("id", id(f), "name", f.getName(), "remoteItem", item(f)));
			json(ex, 200, obj("value", l));
		} else if (raw.startsWith("/shares/u!") && raw.toLowerCase().endsWith("/driveitem")) {
			Matcher lm = LINK.matcher(String.valueOf(unb64(raw.substring(10, raw.lastIndexOf('/')))));
			File f = lm.find() ? fromId(lm.group(1)) : null;
			if (f == null) error(ex, 404, "itemNotFound", "The sharing link no longer exists, or you do not have permission to access it.");
			else json(ex, 200, item(f));
		} else if (m.matches()) {
			File root = m.group(2) == null || m.group(2).equals("o") ? own : m.group(2).equals("s") ? shared : null;
			String r = m.group(3) == null ? "" : m.group(3), action;
			File f;
			if (r.startsWith("/root:")) {
				// Path-addressed: /root:/{path}:{action}; the app encodes "/" inside the path as %2F, so it is cut before decoding.
				String rest = r.substring(6);
				int c = rest.indexOf(':');
				f = child(root, URLDecoder.decode((c < 0 ? rest : rest.substring(0, c)).replace("+", "%2B"), StandardCharsets.UTF_8));
				action = c < 0 ? "" : rest.substring(c + 1);
			} else if (r.startsWith("/root")) {
				f = root;
				action = r.substring(5);
			} else if (r.startsWith("/items/")) {
				int s = r.indexOf('/', 7);
				f = fromId(r.substring(7, s < 0 ? r.length() : s));
				action = s < 0 ? "" : r.substring(s);
			} else {
				f = null;
				action = "";
			}
			if (f == null || root == null || !f.exists() || inShared(f) != (root == shared)) error(ex, 404, "itemNotFound", "The resource could not be found.");
			else if (get && action.isEmpty()) json(ex, 200, item(f));
			else if (get && action.equals("/children") && f.isDirectory()) children(ex, f, raw);
			else if (get && action.equals("/content") && f.isFile()) sendFile(ex, f);
			else if (ex.getRequestMethod().equals("DELETE") && action.isEmpty() && !f.equals(root)) {
				delete(f);
				send(ex, 204, null, new byte[0]);
			} else error(ex, 400, "invalidRequest", "Invalid request.");
		} else error(ex, 400, "BadRequest", "Resource not found for the segment '" + raw + "'.");
	}

	void children(HttpExchange ex, File dir, String raw) throws IOException {
		Map<String, String> q = query(ex);
		File[] l = list(dir);
		int top = (int) Math.max(1, Math.min(Integer.MAX_VALUE, Long.parseLong(q.getOrDefault("$top", "200"))));
		int from = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
		int to = (int) Math.min(l.length, (long) from + top);
		JsonArray v = new JsonArray();
		for (int i = from; i < to; i++) v.add(item(l[i]));
		String next = to < l.length ? base + "/v1.0" + raw + "?$top=" + top + "&$skiptoken=" + to : null;
		json(ex, 200, obj("value", v, "@odata.nextLink", next));
	}

	JsonObject item(File f) {
		boolean s = inShared(f);
		File root = s ? shared : own;
		String[] o = owner(f);
		String p = rel(root, f.equals(root) ? f : f.getParentFile());
		return obj("id", id(f), "name", f.equals(root) ? "root" : f.getName(), "size", f.isFile() ? f.length() : 0L,
			"lastModifiedDateTime", time(f.lastModified()), "createdDateTime", time(f.lastModified()),
			"file", f.isFile() ? obj("mimeType", "application/octet-stream") : null,
			"folder", f.isDirectory() ? obj("childCount", list(f).length) : null,
			"root", f.equals(root) ? new JsonObject() : null,
			"parentReference", obj("driveId", s ? "s" : "o", "driveType", "personal", "id", f.equals(root) ? null : id(f.getParentFile()), "path", "/drive/root:" + p),
			"shared", s ? obj("owner", obj("user", obj("displayName", o[0], "email", o[1]))) : null,
			"@microsoft.graph.downloadUrl", f.isFile() ? base + "/v1.0/_download/" + id(f) : null);
	}

	static void error(HttpExchange ex, int code, String c, String message) throws IOException {
		json(ex, code, obj("error", obj("code", c, "message", message)));
	}
}
