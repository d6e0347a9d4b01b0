/*
 * Represents one file or folder on a WebDAV server, named by a string whose fields are joined with
 * SEPARATOR_RS. Listing sends PROPFIND with Depth 1, parses the multistatus XML with Jsoup and
 * turns each response element into a child DavFile; size and date are fetched lazily by listing
 * the parent folder and picking the matching entry. Reads use GET with an optional Range and
 * removal uses DELETE, each building a client through DavUtil and recording its outcome in status,
 * which getKind returns. Listing and property lookups started on the Android main thread run on a
 * worker thread that is waited on for a bounded time.
 */
package app.jaltetia;

import android.content.Context;
import android.os.Looper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import my.adbanner.PathUtil;

public class DavFile implements CloudFile {
	/**
	 * Child paths are formed by appending to this string, which extends its last field; in strings
	 * built by parent() that is field 6.
	 */
	String path;
	Context context;
	/**
	 * 0 or FLAG_INITIAL before any request, STATUS_OK possibly with extra bits after one, or an
	 * error code set by propfind.
	 */
	int status;
	boolean isDirectory;
	/**
	 * Boxed so null means not loaded yet; size() and getLastModified() call loadProperties when
	 * they see null.
	 */
	Long length;
	String serverName;
	/**
	 * Created in propfind and read by applyProperties for getlastmodified values, parsed in GMT.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Body of the last GET, kept so close() can release the stream handed out by openInputStream2.
	 */
	private ResponseBody responseBody;
	Long lastModified;

	static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Used for children found in a listing; the folder flag, size and date stay unset until
	 * applyProperties fills them.
	 */
	private DavFile(String path, Context context) {
		this.path = path;
		this.context = context;
		status = 0;
	}

	/**
	 * Lists the folder made of everything before the last '/' and keeps only a file entry whose
	 * name equals the last segment; e.g. a path ending "/docs/a.txt" lists ".../docs" and accepts
	 * "a.txt". With no match the zeros set by loadProperties remain.
	 */
	private void fetchProperties() {
		int spos = path.lastIndexOf('/');
		if (spos < 0) return;
		final String fileName = path.substring(spos + 1);
		List list = new DavFile(path.substring(0, spos), true, context).listFiltered(
				new EntryFilter(
			) {
			
			@Override
			public boolean accept(String name, boolean exists, boolean isFile) {
				return isFile && fileName.equals(name);
			}});
		if (list.size() > 0) {
			CloudFile item = (CloudFile) list.get(0);
			length = item.size();
			lastModified = item.getLastModified();
		}
	}

	static final MediaType XML_MEDIA_TYPE = MediaType.parse("text/xml");

	/**
	 * Drops a prefix up to the first ':', so "D:href" and "href" compare alike; a name without ':'
	 * is returned unchanged.
	 */
	private String stripNamespace(String input) {
		if (input == null)
			return null;
		int spos = input.indexOf(':');
		if (spos >= 0) {
			input = input.substring(spos + 1);
		}
		return input;
	}

	private void propfind(String url, String path, String host,
			String certKey, ArrayList candidates, EntryFilter filter) {
		String[] parameters;
		Response response = null;
		// Must exist before any response is parsed, because applyProperties reads it.
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
					Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		try {
			// url is the string from PathUtil.resolveCredentials; its fields 1 and 2 authenticate
			// and field 3 holds the flag bits.
			parameters = url.split(DavConstants.SEPARATOR_RS);
			OkHttpClient.Builder client = DavUtil
					.buildClient(host, certKey, context);
			DavUtil.applyAuth(client, parameters[1],
					parameters[2]);
			OkHttpClient clientObj = client.build();
			if (clientObj == null) {
				if (!"-".equals(host)) {
					status = DavConstants.STATUS_CERT_ERROR;
				}
				return;
			}
			// Set before the request; the HTTP-code branch and the catch block overwrite it on
			// failure.
			status = DavConstants.STATUS_OK;
			// Depth 1 returns the collection and its direct children; the collection's own entry
			// is dropped in parseResponse.
			Request.Builder request = DavUtil.buildRequest(parameters, path)
					.header("Depth", "1");
			response = clientObj.newCall(request.method("PROPFIND", RequestBody.create(
					XML_MEDIA_TYPE,
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
							+ "<D:propfind xmlns:D=\"DAV:\">"
							+ "<D:prop>"
							+ "<D:getcontentlength/>"
							+ "<D:getcontenttype/>"
							+ "<D:getlastmodified/>"
							+ "<D:resourcetype/>"
							+ "</D:prop>"
							+ "</D:propfind>")).build()).execute();
			int code = response.code();
			if (code / 100 == 2) {
				String serverHeader = response.header("Server");
				if (serverHeader != null)
					serverName = serverHeader;
				ResponseBody body = response.body();
				MediaType mediaType = body.contentType();
				// The charset from Content-Type, else UTF-8, is used both to parse the XML and to
				// URL-decode each href.
				String encoding = UTF8.name();
				Charset charset = mediaType == null ? null : mediaType.charset();
				if (charset != null)
					encoding = charset.name();
				Element topNode = Jsoup.parse(body.byteStream(), encoding,
						".", Parser.xmlParser()).children().first();
				// Only a multistatus root is walked; any other root yields no entries while status
				// stays STATUS_OK.
				if ("multistatus".equals(stripNamespace(topNode.tagName()))) {
					Elements children = topNode.children();
					// With FLAG_ENCODE set, '+' in an href is literal, so parseResponse escapes it
					// before URLDecoder would turn it into a space.
					boolean plusEncoded = (Integer.parseInt(parameters[3]) & 2) != 0;
					for (int i = 0; i < children.size(); i++) {
						Element child = children.get(i);
						if ("response".equals(stripNamespace(child.tagName()))) {
							DavFile candidate = parseResponse(
									child, path, encoding, plusEncoded);
							// The filter gets the child's last path segment, exists as true and
							// isFile as the negation of isFolder; a null filter keeps every entry.
							if (candidate != null
									&& (filter == null || filter
											.accept(candidate.getValue2(), true,
													!candidate.isFolder()))) {
								candidates.add(candidate);
							}
						}
					}
				}
			} else {
				// 401 maps to STATUS_UNAUTHORIZED, 404 to FLAG_ENCODE when path differs from the
				// last field of the resolved string, 403 and 405 to STATUS_METHOD_DENIED, any
				// other non-2xx code to STATUS_ERROR.
				status = code == 401 ? DavConstants.STATUS_UNAUTHORIZED
						: code == 404
								&& !path.equals(parameters[parameters.length - 1]) ? DavConstants.FLAG_ENCODE
								: code == 405 || code == 403 ? DavConstants.STATUS_METHOD_DENIED
										: DavConstants.STATUS_ERROR;
			}
		} catch (Exception error) {
			String message = error.getMessage();
			// A message naming CertPathValidatorException after index 0, or an
			// SSLHandshakeException, counts as a certificate error; every other exception, parse
			// errors included, becomes STATUS_ERROR.
			status = ((message != null && message
					.indexOf("CertPathValidatorException") > 0) || error instanceof SSLHandshakeException) ? DavConstants.STATUS_CERT_ERROR
					: DavConstants.STATUS_ERROR;
		} finally {
			// Closing the response also releases the body stream Jsoup read from.
			if (response != null)
				response.close();
		}
	}

	private DavFile parseResponse(Element node, String path, String encoding,
			boolean plusEncoded) {
		Elements responseChildren = node.children();
		Element href = responseChildren.first();
		if ("href".equals(stripNamespace(href.tagName()))) {
			String ref = textOf(href.childNode(0));
			if (plusEncoded)
				ref = ref.replace("+", "%2B");
			try {
				ref = URLDecoder.decode(ref, encoding);
			} catch (UnsupportedEncodingException error) {
				try {
					ref = URLDecoder.decode(ref, UTF8.name());
				} catch (Exception ignore) {
				}
			}
			// Collection hrefs end in '/'; removing it lets the folder's own entry equal path and
			// keeps child names free of a slash.
			if (ref.charAt(ref.length() - 1) == '/') {
				ref = ref.substring(0, ref.length() - 1);
			}
			int spos = ref.indexOf("://");
			if (spos > 0) {
				spos = ref.indexOf('/', spos + 3);
				if (spos <= 0)
					return null;
				ref = ref.substring(spos);
			}
			if (!path.equals(ref) && ref.length() != 0) {
				if (ref.startsWith(path))
					ref = ref.substring(path.length());
				DavFile candidate = new DavFile(this.path + ref,
						context);
				// Only the second child is checked for propstat and only its first prop element is
				// applied; without them the child keeps its defaults.
				if (responseChildren.size() > 1) {
					Element props = responseChildren
							.get(1);
					if ("propstat".equals(stripNamespace(props.tagName()))) {
						Elements children = props.children();
						for (int i = 0; i < children.size(); i++) {
							Element node2 = children.get(i);
							if ("prop".equals(stripNamespace(node2.tagName()))) {
								applyProperties(node2, candidate);
								return candidate;
							}
						}
						return candidate;
					}
				}
				return candidate;
			}
		}
		return null;
	}

	/**
	 * A 404 whose Server header contains the tested name (case-insensitive) is recorded as
	 * STATUS_OK plus FLAG_IIS_NOT_FOUND; any other code leaves status as it was.
	 */
	private void checkIis404(Response response) {
		if (response.code() == 404) {
			String serverName = response.header("server");
			if (serverName != null && serverName.toLowerCase().indexOf("microsoft-iis") >= 0) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_IIS_NOT_FOUND;
			}
		}
	}

	@Override
	public int getKind() {
		return status;
	}

	@Override
	public String getValue2() {
		// Last segment of field 6, or "" for the root "/"; e.g. "/docs/a.txt" gives "a.txt".
		String[] parameters = path.split(DavConstants.SEPARATOR_RS);
		if (parameters[6].equals("/"))
			return "";
		String sval = parameters[6];
		int spos = sval.lastIndexOf('/');
		return sval.substring(spos + 1);
	}

	@Override
	public File getLocalFile(Context context2) {
		String[] parameters = path.split(DavConstants.SEPARATOR_RS);
		// split returns a new array, so replacing field 2 with "-" changes only what
		// PathUtil.localFile receives, not path.
		parameters[2] = "-";
		return PathUtil.localFile(context2, parameters);
	}

	@Override
	public void close() {
		if (responseBody != null) {
			try {
				responseBody.close();
			} catch (Exception ignore) {
			}
			// Cleared so a second close() does nothing.
			responseBody = null;
		}
	}

	@Override
	public boolean writeFrom(InputStream input) {
		return true;
		
	}

	@Override
	public boolean delete() {
		// Sends DELETE for field 6 and returns true only on a 2xx reply; fields 4 and 5 choose
		// certificate handling, while the authentication values come from the string
		// PathUtil.resolveCredentials returns.
		String uri = path;
		String[] parameters = uri.split(DavConstants.SEPARATOR_RS);
		try {
			OkHttpClient.Builder client = DavUtil
					.buildClient(parameters[4], parameters[5], context);
			String parent = PathUtil.resolveCredentials(uri);
			String[] parentArray = parent
					.split(DavConstants.SEPARATOR_RS);
			DavUtil.applyAuth(client, parentArray[1],
					parentArray[2]);
			OkHttpClient clientObj = client.build();
			if (clientObj == null) {
				if (!"-".equals(parameters[4])) {
					status = DavConstants.STATUS_CERT_ERROR;
				}
				return false;
			}
			status = DavConstants.STATUS_OK;
			Response response = clientObj
					.newCall(DavUtil.buildRequest(parameters,
							parameters[6]).delete().build()).execute();
			boolean deleted = response.code() / 100 == 2;
			response.close();
			return deleted;
		} catch (Exception error) {
		}
		// Reached only through an exception: status becomes STATUS_OK with FLAG_BIT64 set.
		status = DavConstants.FLAG_BIT64
				| DavConstants.STATUS_OK;
		return false;
	}

	@Override
	public CloudFile parent() {
		String uri = path;
		String[] parameters = uri.split(DavConstants.SEPARATOR_RS);
		int hostOffset = 6;
		int spos = parameters[0].indexOf('/', hostOffset);
		String basePath = spos < 0 ? "/" : parameters[0]
				.substring(spos);
		if (parameters[6].equals(basePath)) {
			return this;
		}
		spos = parameters[6].lastIndexOf('/');
		// A last '/' at index 0 means the parent is the root "/".
		if (spos != 0) {
			basePath = parameters[6].substring(0, spos);
		} else {
			basePath = "/";
		}
		return new DavFile(parameters[0] + DavConstants.SEPARATOR_RS
				+ parameters[1] + DavConstants.SEPARATOR_RS
				+ parameters[2] + DavConstants.SEPARATOR_RS
				+ parameters[3] + DavConstants.SEPARATOR_RS
				+ parameters[4] + DavConstants.SEPARATOR_RS
				+ parameters[5] + DavConstants.SEPARATOR_RS
				+ basePath, true, context);
	}

	@Override
	public boolean equals(Object another) {
		// Only the full field string is compared, the same value hashCode uses, so objects with
		// equal strings are equal whatever their cached size or folder flag.
		if (another == null)
			return false;
		if (!(another instanceof DavFile))
			return false;
		DavFile fso = (DavFile) another;
		return path.equals(fso.path);
	}

	@Override
	public void setSize(long l) {
		length = l;
	}

	@Override
	public long getLastModified() {
		if (lastModified != null)
			return lastModified;
		loadProperties();
		return lastModified;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public InputStream openInputStream2(long offset, long len) {
		String[] parameters;
		String uri = path;
		parameters = uri.split(DavConstants.SEPARATOR_RS);
		try {
			OkHttpClient.Builder client = DavUtil
					.buildClient(parameters[4], parameters[5], context);
			String parent = PathUtil.resolveCredentials(uri);
			String[] parentArray = parent
					.split(DavConstants.SEPARATOR_RS);
			DavUtil.applyAuth(client, parentArray[1],
					parentArray[2]);
			OkHttpClient clientObj = client.build();
			status = DavConstants.STATUS_OK;
			if (clientObj == null) {
				if (!"-".equals(parameters[4])) {
					status = DavConstants.STATUS_CERT_ERROR;
				}
				return null;
			}
			Request.Builder request;
			if (offset >= 0 && len > 0) {
				request = DavUtil.buildRequest(parameters,
						parameters[6]).header("Range",
						"bytes=" + offset + "-" + (offset + len - 1));
			} else {
				request = DavUtil.buildRequest(parameters,
						parameters[6]);
			}
			request = request.get();
			Response response = clientObj.newCall(request.build()).execute();
			// Stored before the code check, so close() also releases a body from a non-2xx reply.
			responseBody = response.body();
			if (response.code() / 100 == 2) {
				return responseBody.byteStream();
			}
			checkIis404(response);
		} catch (Exception error) {
			// Any exception, such as a bad URL or a network error, is reported as STATUS_OK with
			// FLAG_BIT64.
			status = DavConstants.FLAG_BIT64
					| DavConstants.STATUS_OK;
		}
		return null;
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public List listFiltered(final EntryFilter filter) {
		// propfind also updates status on this object; off the main thread it runs inline and
		// fills candidates directly.
		final ArrayList candidates = new ArrayList();
		final String[] parameters = path.split(DavConstants.SEPARATOR_RS);

		// On the main thread, run the request on a worker thread and wait a bounded time
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread thread = new Thread(new Runnable(
				) {
				
				@Override
				public void run() {
					// Results go to a private list and are added under the lock in one step, so
					// the returned copy holds either none or all of them; a listing that ends
					// after the wait is not in it.
					ArrayList found = new ArrayList();
					propfind(PathUtil
									.resolveCredentials(path),
							parameters[6], parameters[4],
							parameters[5], found, filter);
					synchronized (candidates) {
						candidates.addAll(found);
					}
				}});
				thread.start();
				// Waits at most THREAD_JOIN_MS (5000 ms), then returns a copy of the list as it stands.
				thread.join(DavConstants.THREAD_JOIN_MS);
			} catch (InterruptedException e) {
			}
			synchronized (candidates) {
				return new ArrayList(candidates);
			}
		} else {
			propfind(PathUtil.resolveCredentials(path),
					parameters[6], parameters[4],
					parameters[5], candidates, filter);
		}
		return candidates;
	}

	@Override
	public boolean isFolder() {
		return isDirectory;
	}

	@Override
	public void setLastModifiedTime(long l) {
		lastModified = l;
	}

	/**
	 * A "#text" node is read through TextNode. Any other node yields its own name.
	 */
	String textOf(Node child) {
		if ("#text".equals(child.nodeName())) {
			return ((TextNode) child).text();
		}
		return child.nodeName();
	}

	void loadProperties() {
		// Zeroed first so size() and getLastModified() return 0 rather than unboxing null when the
		// entry is a folder or the lookup fails or times out.
		lastModified = length = 0L;
		status = 0;
		if (isDirectory)
			return;

		// On the main thread, run the request on a worker thread and wait a bounded time
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						fetchProperties();
					}
				});
				thread.start();
				// The worker keeps running after the wait and may still write length and
				// lastModified later.
				thread.join(DavConstants.THREAD_JOIN_MS);
			} catch (Exception e) {
			}
		} else {
			fetchProperties();
		}
	}

	@Override
	public long size() {
		if (length != null)
			return length;
		loadProperties();
		return length;
	}

	@Override
	public int type() {
		// Every DavFile reports TYPE_FILE, folders included; isFolder() tells them apart.
		return DavConstants.TYPE_FILE;
	}

	void applyProperties(Element parent, DavFile target) {
		// Either a content type "httpd/unix-directory" or a resourcetype with a collection child
		// marks a folder. A non-numeric length throws NumberFormatException, which propfind's
		// catch turns into STATUS_ERROR, while an unparsable date is skipped.
		if (parent == null)
			return;
		Elements props = parent.children();
		for (Element node : props) {
			String key = stripNamespace(node.tagName());
			if ("getcontenttype".equals(key)) {
				if (node.childNodeSize() > 0) {
					String ct = textOf(node.childNode(0));
					if ("httpd/unix-directory".equals(ct)) {
						target.isDirectory = true;
					}
				}
			} else if ("resourcetype".equals(key)) {
				Elements children = node.children();
				for (int i = 0; i < children.size(); i++) {
					String item = stripNamespace((children.get(i)).tagName());
					if ("collection".equals(item)) {
						target.isDirectory = true;
						break;
					}
				}
			} else if ("getcontentlength".equals(key)) {
				if (node.childNodeSize() > 0) {
					String length = textOf(node.childNode(0));
					target.length = Long.parseLong(length);
				}
			} else if ("getlastmodified".equals(key)) {
				try {
					if (node.childNodeSize() > 0) {
						String date = textOf(node.childNode(0));
						// Uses this object's dateFormat, the one propfind created before parsing
						// began.
						target.lastModified = dateFormat.parse(date).getTime();
					}
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * For entries whose size and date are known, so no lookup is made later; status ends at 0.
	 */
	public DavFile(String path, boolean isFolder, long length,
			long lastModified, Context context) {
		this.status = DavConstants.FLAG_INITIAL;
		this.path = path;
		isDirectory = isFolder;
		this.length = length;
		this.lastModified = lastModified;
		this.context = context;
		status = 0;
	}

	/**
	 * Size and date start null and are fetched on first access; status keeps FLAG_INITIAL until a
	 * request changes it.
	 */
	public DavFile(String path, boolean isFolder, Context context) {
		this.status = DavConstants.FLAG_INITIAL;
		this.path = path;
		isDirectory = isFolder;
		this.context = context;
	}


}
