// A local replacement of the Dropbox API v2 (api.dropboxapi.com and content.dropboxapi.com, one address here) for tests
// and tries: serves a folder of this machine through the calls the app's DropboxFile, DropboxSession and AccountLoader
// make with dropbox-core-sdk: files/list_folder(+continue, with shared_link), get_metadata, download (Range), delete_v2,
// users/get_current_account, sharing/list_folders, list_received_files, get_shared_link_metadata, get_shared_link_file,
// list_file_members, list_folder_members, and oauth2/token (refresh). The folders at the top of the shared folder are
// shared folders (namespace ids for Dropbox-API-Path-Root), its files received files. A shared link is
// https://www.dropbox.com/s/<id>/<name> (a folder: /sh/); <id> is any item's id. Other tokens than "local-token" get
// the 401 expired_access_token answer. The app reaches it through -Dmaru.dropbox.url=<what start returns>.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer extends CloudServer {
	static final int PAGE = 100;
	static final Pattern LINK = Pattern.compile("^https://www\\.dropbox\\.com/(?:s|sh|scl/fi|scl/fo)/([-_0-9A-Za-z]+)");

	DropboxServer(File folder, File shared) throws IOException {
		super(folder, shared);
	}

	/** Serves folder; returns the value for maru.dropbox.url. */
	public static String start(File folder) throws IOException {
		return start(folder, null);
	}

	public static String start(File folder, File shared) throws IOException {
		return new DropboxServer(folder, shared).listen();
	}

	@Override
	void serve(HttpExchange ex) throws IOException {
		String route = ex.getRequestURI().getPath();
		// The token endpoint only looks for the accepted refresh token in the form body; unlike
		// the Dropbox service, which requires grant_type and the app's client id, it checks
		// neither.
		if (route.equals("/oauth2/token")) {
			// A refresh hands out the accepted token again for the refresh token the sign-in stand-in gave.
			if (new String(body(ex), StandardCharsets.UTF_8).contains("refresh_token=" + TOKEN))
				json(ex, 200, obj("access_token", TOKEN, "token_type", "bearer", "expires_in", 14400));
			else json(ex, 400, obj("error", "invalid_grant", "error_description", "refresh token is invalid or revoked"));
			return;
		}
		if (!authorized(ex)) {
			// Any token other than the accepted one gets expired_access_token here, whereas the
			// Dropbox service keeps that tag for expired tokens and answers unknown ones with
			// invalid_access_token.
			json(ex, 401, obj("error_summary", "expired_access_token/", "error", obj(".tag", "expired_access_token")));
			return;
		}
		String a = route.endsWith("/download") || route.endsWith("/get_shared_link_file") ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body(ex), StandardCharsets.UTF_8);
		JsonElement parsed = a == null || a.isEmpty() ? null : JsonParser.parseString(a);
		JsonObject arg = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		File root = pathRoot(ex.getRequestHeaders().getFirst("Dropbox-API-Path-Root"));
		if (root == null) {
			json(ex, 422, obj("error_summary", "no_permission/", "error", obj(".tag", "no_permission")));
			return;
		}
		File f;
		switch (route) {
		case "/2/users/get_current_account":
			json(ex, 200, obj("account_id", accountId(EMAIL), "name", obj("given_name", NAME, "surname", "", "familiar_name", NAME, "display_name", NAME, "abbreviated_name", NAME.substring(0, 1)),
				"email", EMAIL, "email_verified", true, "disabled", false, "locale", "en", "referral_link", base, "is_paired", false, "account_type", obj(".tag", "basic"),
				"root_info", obj(".tag", "user", "root_namespace_id", id(own), "home_namespace_id", id(own))));
			return;
		case "/2/files/list_folder":
			File dir, view = root;
			if (arg.has("shared_link")) {
				dir = child(link(str(arg.getAsJsonObject("shared_link"), "url")), str(arg, "path"));
				view = null;
			} else dir = path(root, str(arg, "path"));
			if (dir == null || !dir.isDirectory()) {
				fail(ex, "path", dir != null && dir.exists() ? "not_folder" : "not_found");
				return;
			}
			page(ex, dir, view, 0, arg.has("limit") ? arg.get("limit").getAsInt() : PAGE);
			return;
		case "/2/files/list_folder/continue":
			String[] c = String.valueOf(unb64(str(arg, "cursor"))).split("\n", -1);
			dir = c.length == 4 ? fromId(c[0]) : null;
			if (dir == null || !dir.isDirectory()) {
				json(ex, 409, obj("error_summary", "reset/", "error", obj(".tag", "reset")));
				return;
			}
			page(ex, dir, c[1].isEmpty() ? null : fromId(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]));
			return;
		case "/2/files/get_metadata":
			f = path(root, str(arg, "path"));
			if (f == null || !f.exists()) fail(ex, "path", "not_found");
			else json(ex, 200, meta(f, root));
			return;
		case "/2/files/delete_v2":
			f = path(root, str(arg, "path"));
			if (f == null || !f.exists() || f.equals(root)) {
				fail(ex, "path_lookup", "not_found");
				return;
			}
			JsonObject m = meta(f, root);
			delete(f);
			json(ex, 200, obj("metadata", m));
			return;
		case "/2/files/download":
			f = path(root, str(arg, "path"));
			if (f == null || !f.isFile()) fail(ex, "path", f != null && f.exists() ? "not_file" : "not_found");
			else download(ex, f, meta(f, root));
			return;
		case "/2/sharing/list_folders":
		case "/2/sharing/list_received_files":
			boolean folders = route.endsWith("list_folders");
			JsonArray l = new JsonArray();
			if (shared != null) for (File e : list(shared)) {
				if (e.isDirectory() != folders) continue;
				JsonObject policy = obj("acl_update_policy", obj(".tag", "owner"), "shared_link_policy", obj(".tag", "anyone"));
				l.add(folders ? obj("access_type", obj(".tag", "editor"), "is_inside_team_folder", false, "is_team_folder", false, "name", e.getName(), "policy", policy,
					"preview_url", url(e), "shared_folder_id", id(e), "time_invited", time(e.lastModified()))
					: obj("id", "id:" + id(e), "name", e.getName(), "policy", policy, "preview_url", url(e), "time_invited", time(e.lastModified())));
			}
			// The whole list comes back in one answer with no cursor, while the Dropbox service
			// may split these lists into pages with a cursor.
			json(ex, 200, obj("entries", l));
			return;
		case "/2/sharing/get_shared_link_metadata":
		case "/2/sharing/get_shared_link_file":
			f = child(link(str(arg, "url")), str(arg, "path"));
			if (f == null || !f.exists()) json(ex, 409, obj("error_summary", "shared_link_not_found/", "error", obj(".tag", "shared_link_not_found")));
			else if (route.endsWith("metadata")) json(ex, 200, linkMeta(f, str(arg, "url")));
			else if (f.isDirectory()) json(ex, 409, obj("error_summary", "shared_link_is_directory/", "error", obj(".tag", "shared_link_is_directory")));
			else download(ex, f, linkMeta(f, str(arg, "url")));
			return;
		case "/2/sharing/list_file_members":
		case "/2/sharing/list_folder_members":
			String fid = str(arg, route.endsWith("file_members") ? "file" : "shared_folder_id");
			f = fromId(fid.startsWith("id:") ? fid.substring(3) : fid);
			if (f == null) {
				json(ex, 409, obj("error_summary", "access_error/invalid_id/", "error", obj(".tag", "access_error", "access_error", obj(".tag", "invalid_id"))));
				return;
			}
			JsonArray users = new JsonArray();
			// The members are fixed: the owner that owner gives, plus the local user as editor
			// only inside the shared folder; the Dropbox service lists the item's real members,
			// groups and invitees.
			users.add(member(owner(f), "owner"));
			if (inShared(f)) users.add(member(new String[] {NAME, EMAIL}, "editor"));
			json(ex, 200, obj("users", users, "groups", new JsonArray(), "invitees", new JsonArray()));
			return;
		default:
			send(ex, 400, "text/plain", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The folder a Dropbox-API-Path-Root header names (the user's folder when absent), or null. */
	File pathRoot(String h) {
		if (h == null) return own;
		JsonObject o = JsonParser.parseString(h).getAsJsonObject();
		String tag = str(o, ".tag");
		if (tag.equals("home")) return own;
		File f = fromId(str(o, tag));
		return f != null && f.isDirectory() ? f : null;
	}

	/** A Dropbox path ("", "/a/b" or "id:...") below root. */
	File path(File root, String p) {
		return p.startsWith("id:") ? fromId(p.substring(3)) : child(root, p);
	}

	/** The item a shared link names, or null. */
	File link(String url) {
		Matcher m = LINK.matcher(url == null ? "" : url);
		return m.find() ? fromId(m.group(1)) : null;
	}

	String url(File f) {
		return "https://www.dropbox.com/" + (f.isDirectory() ? "sh/" : "s/") + id(f) + "/" + urlEncode(f.getName());
	}

	void page(HttpExchange ex, File dir, File view, int from, int limit) throws IOException {
		File[] l = list(dir);
		JsonArray entries = new JsonArray();
		int to = Math.min(l.length, from + Math.max(1, limit));
		for (int i = from; i < to; i++) entries.add(meta(l[i], view));
		String cursor = b64(id(dir) + "\n" + (view == null ? "" : id(view)) + "\n" + to + "\n" + limit);
		json(ex, 200, obj("entries", entries, "cursor", cursor, "has_more", to < l.length));
	}

	/** File or folder metadata; paths are given relative to view (none when view is null, as for shared links). */
	JsonObject meta(File f, File view) {
		String p = view == null ? null : rel(view, f);
		JsonObject m = obj(".tag", f.isDirectory() ? "folder" : "file", "name", f.getName(), "id", "id:" + id(f),
			"path_lower", p == null ? null : p.toLowerCase(), "path_display", p);
		if (f.isFile()) fileFields(m, f);
		return m;
	}

	JsonObject linkMeta(File f, String url) {
		// The link's permissions are always public and downloadable here, whatever the item; the
		// Dropbox service reports the link's own settings.
		JsonObject m = obj(".tag", f.isDirectory() ? "folder" : "file", "url", url, "id", "id:" + id(f), "name", f.getName(),
			"link_permissions", obj("can_revoke", false, "visibility_policies", new JsonArray(), "can_set_expiry", false, "can_remove_expiry", false,
				"allow_download", true, "can_allow_download", true, "can_disallow_download", false, "allow_comments", false, "team_restricts_comments", false,
				"resolved_visibility", obj(".tag", "public")));
		if (f.isFile()) fileFields(m, f);
		return m;
	}

	static void fileFields(JsonObject m, File f) {
		// client_modified is the file's time on disk, the same as server_modified, while the
		// Dropbox service keeps the time the uploading client sent.
		m.addProperty("client_modified", time(f.lastModified()));
		m.addProperty("server_modified", time(f.lastModified()));
		m.addProperty("rev", String.format("%012x", f.lastModified()));
		m.addProperty("size", f.length());
		m.addProperty("is_downloadable", true);
	}

	JsonObject member(String[] who, String access) {
		return obj("access_type", obj(".tag", access), "user", obj("account_id", accountId(who[1]), "email", who[1], "display_name", who[0], "same_team", false), "is_inherited", false);
	}

	/** A 40-character account id made from the e-mail. */
	static String accountId(String email) {
		try {
			StringBuilder sb = new StringBuilder("dbid:");
			for (byte b : MessageDigest.getInstance("SHA-1").digest(email.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.substring(0, 40);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Content with its metadata in the Dropbox-API-Result header (non-ASCII escaped as the service does). */
	static void download(HttpExchange ex, File f, JsonObject m) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (char ch : m.toString().toCharArray()) sb.append(ch < 0x7f ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
		ex.getResponseHeaders().set("Dropbox-API-Result", sb.toString());
		sendFile(ex, f);
	}

	static void fail(HttpExchange ex, String tag, String sub) throws IOException {
		json(ex, 409, obj("error_summary", tag + "/" + sub + "/", "error", obj(".tag", tag, tag, obj(".tag", sub))));
	}

	static String str(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
	}
}
