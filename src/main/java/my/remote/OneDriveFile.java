/*
 * Represents one Microsoft Graph drive entry as a CloudFile, addressed by a path string that
 * splits on SEPARATOR_RS into up to four parts: a root carrying a scheme prefix, a second part, a
 * part passed to token acquisition and user lookup, and a slash path. The prefix sets flags in
 * parseFlags, and those flags route each operation to the personal drive, a group drive, the
 * shared-with-me list or a single share. Network operations first call authenticate, which creates
 * the GraphClient on first use, and they record their outcome in status, which getKind exposes.
 * Ids of shared and group items are resolved through StringMapCache, which the listing methods
 * fill and the two resolvers also load on demand. When called on the main looper thread, delete,
 * listing and metadata loading run their work on a worker thread joined for at most
 * THREAD_JOIN_MS.
 */
package my.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.User;
import com.microsoft.graph.generated.BaseDownloadUrl;
import com.microsoft.graph.generated.BaseDriveItemCollectionResponse;
import com.microsoft.graph.generated.BaseDriveSharedWithMeCollectionResponse;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;
import my.adbanner.PathUtil;

public class OneDriveFile implements CloudFile {
	/**
	 * After splitting on SEPARATOR_RS: [0] is the root with its scheme prefix, [2] goes to
	 * authentication, [3] is a slash path such as /docs/a.txt; fewer than four parts means the
	 * drive root.
	 */
	String path;
	/**
	 * Boxed, but both constructors set it, so the unboxing in isFolder does not meet null.
	 */
	Boolean directory;
	/**
	 * Null while unknown; size() and getLastModified() call ensureLoaded only while the value is
	 * still null, so once it is set (even to 0 after a failed load) no further request is made.
	 */
	Long modified;
	Long size;
	/**
	 * True once metadata came from a listing or from a successful loadMetadata; ensureLoaded makes
	 * a request only while this is false.
	 */
	boolean loaded;
	/**
	 * Computed once from the scheme prefix of path, returned by type() and tested by every request
	 * method to choose its endpoint.
	 */
	int flags;
	/**
	 * Outcome of the last operation, read through getKind; authenticate and each request method
	 * overwrite it, so it reflects only the most recent call.
	 */
	int status = DavConstants.FLAG_INITIAL;
	/**
	 * Set by authenticate on first use and then kept; also serves as the lock around most Graph
	 * requests.
	 */
	GraphClient client;
	Activity activity;

	/**
	 * Used by the listing methods, which already know size and time, so the entry starts loaded
	 * with status 0 and needs no metadata request.
	 */
	public OneDriveFile(String path, boolean dir, long sz, long mdf, Activity activity) {
		this.path = path;
		directory = dir;
		modified = mdf;
		size = sz;
		loaded = true;
		status = 0;
		this.activity = activity;
		flags = parseFlags();
	}

	/**
	 * Size and time stay null and loaded stays false, so the first size or time query triggers
	 * loadMetadata.
	 */
	public OneDriveFile(String path, boolean dir, Activity activity) {

		this.path = path;
		this.activity = activity;
		this.directory = dir;
		flags = parseFlags();
	}

	@Override
	public void close() {

	}
	
	@Override
	public boolean delete() {
		// The one-element array carries the worker's result back; it stays false if the join times
		// out, so a slow delete reports false while the worker keeps running.
		final boolean[] r = new boolean[1];
		if(Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						r[0] = removeRemote();		
					}
				});
				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
			} catch(Exception e) {} 
		}else {
			r[0] = removeRemote();
		}
		return (r[0]);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashCode both use path alone, so two instances for one path are
		// interchangeable in sets and maps whatever their metadata or status.
		if(obj == null) return false;
		if(!(obj instanceof OneDriveFile)) return false;
		return path.equals(((OneDriveFile)obj).path);
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public String getValue2() {
		// Returns the last name of the slash path, e.g. part [3] /docs/a.txt gives a.txt; the root
		// has no part [3] and yields an empty string.
		String[] lst = path.split(DavConstants.SEPARATOR_RS);
		if(lst.length < 4) return "";
		return lst[3].substring(lst[3].lastIndexOf((int) '/') + 1);
	}

	@Override
	public File getLocalFile(Context context) {
		String[] paths = path.split(DavConstants.SEPARATOR_RS);
		// The second part is replaced with -, the value every listed child carries, so an entry
		// maps to the same local file however it was created.
		paths[1] = "-";
		return PathUtil.localFile(context, paths);
	}

	@Override
	public int getKind() {
		return status;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}


	@Override
	public boolean isFolder() {
		return directory;
	}
	
	@Override
	public InputStream openInputStream2(long offset, long length) {
		// authenticate returns true only with a non-null client, which the synchronized block
		// below needs.
		if (!authenticate()) return null;
		status = DavConstants.STATUS_OK;
		try {
			String[] lst = path.split(DavConstants.SEPARATOR_RS);
			synchronized(client) {
				GraphRequestParams req;
				// Shared and single-share entries resolve drive and item ids through
				// driveResolver; group entries fetch a download URL; every other entry addresses
				// the personal drive by path.
				if((flags & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) == 0) {
					if((flags & DavConstants.FLAG_BIT268M) != 0){
						String[] lst2 = lst[0].split(DavConstants.SEPARATOR_US);
						// The key is the group id, a tab, then the slash path, the same form
						// listGroupDrive stores and groupResolver loads.
						String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst2[1] + "\t" + lst[3], groupResolver);
						if(itemid == null)
							return null;
						req = new GraphRequestParams("/groups/" + lst2[1] + "/drive/items/" + itemid, BaseDownloadUrl.class);

						// Only the downloadUrl property is requested; the content is then read
						// from that URL on a separate connection, so the Range header must be set
						// on that connection rather than on the request.
						if(client.getWithQuery(req, "$select=@microsoft.graph.downloadUrl") == 200) {
							HttpURLConnection httpc = (HttpURLConnection) new URL(((BaseDownloadUrl)req.tag).downloadUrl).openConnection();

							// The range end is inclusive: offset 100 and length 50 ask for
							// bytes=100-149. A negative offset or a length of 0 or less reads the
							// whole file.
							if(offset >= 0 && length > 0) {
								httpc.setRequestProperty("Range", "bytes=" + offset + "-" + (offset+length-1));
							}

							httpc.setUseCaches(false);
							httpc.setDoInput(true);
							// Every 2xx code passes, so a 206 partial reply is accepted; any other
							// code closes the connection and gives null.
							if((httpc.getResponseCode() / 100) != 2) {
								httpc.disconnect();
								return null;
							}
							return httpc.getInputStream();
						}else 
							return null;
					}
					// The leading slash of part [3] is dropped because the path follows root:/ in
					// the URL, so /a/b.txt is sent as the encoded form of a/b.txt.
					req = new GraphRequestParams("/me/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)) + ":/content", null);
				}else {
					// The cached value is driveId, a tab, then itemId, split below into the two
					// URL segments.
					String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst[3], driveResolver);
					if(itemid == null) {
						status = DavConstants.FLAG_BIT64;
						return null;
					}
					String[] dc = itemid.split("\t");
					req = new GraphRequestParams("/drives/" + dc[0] + "/items/" + dc[1] + "/content", null);
				}
				if(offset >= 0 && length > 0){
					req.addHeader("Range", "bytes=" + offset + "-" + (offset+length-1));
				}
				return client.getStream(req);
			}
		}catch(Exception e) {
			// Any exception, including I/O on the download connection, leaves STATUS_OK plus
			// FLAG_BIT64 and a null stream.
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			return null;
		}
	}

	@Override
	public long size() {
		// A known size is returned without a request; otherwise ensureLoaded may fetch it, and 0
		// comes back while it is still unknown, e.g. after the worker's join timed out.
		if(size != null)
			return size;
		ensureLoaded();
		if(size != null)
			return size;
		return 0;
	}

	@Override
	public long getLastModified() {
		if(modified != null) return modified.longValue();
		ensureLoaded();
		if(modified != null)
			return modified.longValue();
		return 0;
	}

	@Override
	public void setSize(long size2) {
		size = size2;
	}

	@Override
	public void setLastModifiedTime(long modified2) {
		modified = modified2;
	}

	@Override
	public boolean writeFrom(InputStream openInputStream) {
		return true;
	}

	@Override
	public int type() {
		return flags;
	}

	@Override
	public CloudFile parent() {
		// The root is its own parent. For /a the slash index is 0 and the parent is the three-part
		// root, keeping this path's second part; for /a/b the parent is /a with the second part
		// set to -.
		String[] lst = path.split(DavConstants.SEPARATOR_RS);
		if(lst.length < 4) return this;
		int rdx = lst[3].lastIndexOf((int)'/');
		if(rdx == 0) {
			return new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + lst[1]+ DavConstants.SEPARATOR_RS + lst[2], true, activity);
		}
		return new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + lst[3].substring(0, rdx), true, activity);
	}

	@Override
	public String getMimeType() {
		String[] lst = path.split(DavConstants.SEPARATOR_RS);
		// Returns the token provider's username when flags equal FLAG_BIT16384 exactly, the
		// sharing owner's display name for shared entries, and otherwise display and principal
		// names of the user given by part [2].
		if(!authenticate()) return null;
		if(flags == DavConstants.FLAG_BIT16384) {
			return client.tokenProvider.username;
		}
		if((flags & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) != 0){
			String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst[3], driveResolver);
			if(itemid == null) {
				status = DavConstants.FLAG_BIT64;
				return null;
			}
			String[] dc = itemid.split("\t");
			try {
				GraphRequestParams r = new GraphRequestParams("/drives/" + dc[0] + "/items/" + dc[1], DriveItem.class);
				client.get(r);
				// A null anywhere along shared.owner.user throws, is caught, and yields null.
				return ((DriveItem)r.tag).shared.owner.user.displayName;
			}catch(Exception e) {
				return null;
			}

		}
		GraphRequestParams req = new GraphRequestParams("/users/" + OneDriveAuth.normalizeId(lst[2]), User.class);
		client.get(req);
		if(req.tag == null) return null;
		// Formatted as name(principal), e.g. N and U give N(U); without a display name only (U) is
		// returned.
		if(((User)req.tag).displayName != null) {
			return ((User)req.tag).displayName + "(" + ((User)req.tag).userPrincipalName + ")";
		}else
			return	"(" + ((User)req.tag).userPrincipalName + ")";
	}
	
	@Override
	public List listFiltered(EntryFilter filter) {
		final ArrayList result = new ArrayList();
		final String[] lst = path.split(DavConstants.SEPARATOR_RS);

		// On the main thread the network work runs on a worker, and the wait is capped at
		// THREAD_JOIN_MS. If the worker has not finished when the wait ends, an empty list is
		// returned instead.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {	
						// The single-share root test comes before the general shared test because
						// FLAG_BIT1073M matches both; this order must match the off-main-thread
						// branch below.
						if(lst.length < 4 && (flags & DavConstants.FLAG_BIT1073M) != 0) {
							listShareRoot(lst, result, filter);
							return;
						}
						int tp = flags;
						if((tp & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) != 0){ // shared items
							listSharedDrive(lst, result, filter);
							return;
						}
						if((tp & DavConstants.FLAG_BIT268M) != 0){ // group drive
							listGroupDrive(lst, result, filter);
							return;
						}
						listMyDrive(lst, result, filter);
					}
				});
				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
				if(t.isAlive()) return new ArrayList();
			} catch(InterruptedException ie) {}
		}else {
			// Same dispatch as in the worker above, so a change to one branch has to be made in
			// both.
			if(lst.length < 4 && (flags & DavConstants.FLAG_BIT1073M) != 0) {
				listShareRoot(lst, result, filter);
				return result;
			}
			int tp = flags;
			if((tp & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) != 0){ // shared items
				listSharedDrive(lst, result, filter);
				return result;
			}
			if((tp & DavConstants.FLAG_BIT268M) != 0){ // group drive
				listGroupDrive(lst, result, filter);
				return result;
			}
			listMyDrive(lst, result, filter);
		}

		return result;
	}
	
	/**
	 * Cache loader for group items, keyed groupId, tab, /dir/name. It lists the parent folder (the
	 * drive root when the only slash is the first) and matches a file by name, so folders are
	 * never found here. E.g. g\t/docs/a.txt lists docs and looks for a.txt.
	 */
	final StringMapCache.MapLoader groupResolver = new StringMapCache.MapLoader() {
		@Override
		public String load(HashMap maps, String key) {
			// Without a client from authenticate there is nothing to query, so the lookup simply
			// fails.
			if(client == null) return null;
			try {
				String[] lst = key.split("\t");

				GraphRequestParams req;
				String fname;
				status = DavConstants.STATUS_OK;;
				synchronized(client) {
					int ridx = lst[1].lastIndexOf((int)'/');
					if(ridx == 0)
						req = new GraphRequestParams("/groups/" + lst[0] + "/drive/root/children", BaseDriveItemCollectionResponse.class);
					else
						req = new GraphRequestParams("/groups/" + lst[0] + "/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[1].substring(1, ridx)) + ":/children", BaseDriveItemCollectionResponse.class);
					fname = lst[1].substring(ridx+1);
					client.listAll(req);
				}
				if(req.getTag() == null)
					return null;
				for(DriveItem a: ((BaseDriveItemCollectionResponse)req.getTag()).value) {
					if(a.file == null || !fname.equals(a.name))
						continue;
					// The hit goes into the map passed in, so later lookups of this key need no
					// request.
					maps.put(key, a.id);
					return a.id;
				}

				return null;
			}catch(Exception e) {
				return null;
			}

		}

	};

	/**
	 * Cache loader for shared items, keyed by slash path, with driveId, tab, itemId as value. A
	 * top-level /name is searched in the shared-with-me list for FLAG_BIT536M, or compared with
	 * the one shared item for FLAG_BIT1073M; a deeper path resolves its parent first, then lists
	 * that parent's children and matches by name.
	 */
	final StringMapCache.MapLoader driveResolver = new StringMapCache.MapLoader() {
		@Override
		public String load(HashMap maps, String key) {
			if(client == null) return null;
			int ridx = key.lastIndexOf((int)'/');
			if(ridx != 0) {
				// A key without any slash cannot be resolved.
				if(ridx <= 0) return null;
				if((flags & DavConstants.FLAG_BIT536M) == 0 && (flags & DavConstants.FLAG_BIT1073M) == 0) return null;

				// The parent may already be in the map from a listing; otherwise this recurses, so
				// /a/b/c resolves /a/b, which resolves /a, each step costing one children request.
				String dc = (String) maps.get(key.substring(0, ridx)); 
				if(dc == null) {
					dc = load(maps, key.substring(0, ridx));
					if(dc == null) return null;
				}
				String[] lst = dc.split("\t");
				GraphRequestParams req = new GraphRequestParams("/drives/" + lst[0] + "/items/" + lst[1] + "/children", BaseDriveSharedWithMeCollectionResponse.class);
				if(client.listAll(req)/100 != 2) return null;
				String fname = key.substring(ridx + 1);
				for(DriveItem a: ((BaseDriveSharedWithMeCollectionResponse)req.getTag()).value) {
					if(!a.name.equals(fname))
						continue;
					// Children of a resolved folder carry their own parentReference, unlike
					// shared-with-me entries, whose ids come from remoteItem.
					maps.put(key, a.parentReference.driveId + "\t" + a.id);
					return a.parentReference.driveId + "\t" + a.id;
				}
				return null;
			}
			if((flags & DavConstants.FLAG_BIT536M) != 0) {
				GraphRequestParams req = new GraphRequestParams("/drive/microsoft.graph.sharedwithme", BaseDriveSharedWithMeCollectionResponse.class);
				if(client.listAll(req)/100 != 2) return null;
				String fname = key.substring(1);
				for(DriveItem a: ((BaseDriveSharedWithMeCollectionResponse)req.getTag()).value) {
					if(!a.name.equals(fname))
						continue;
					maps.put(key, a.remoteItem.parentReference.driveId + "\t" + a.remoteItem.id);
					return a.remoteItem.parentReference.driveId + "\t" + a.remoteItem.id;
				}
			}else if((flags & DavConstants.FLAG_BIT1073M) != 0) {
				// Drops the six-character scheme prefix of part [0]; the rest is placed after u!
				// in the shares URL.
				String sharekey = path.split(DavConstants.SEPARATOR_RS)[0].substring(6);
				GraphRequestParams req = new GraphRequestParams("/shares/u!" + sharekey + "/driveitem", DriveItem.class);
				if(client.get(req)/100 != 2) return null;
				// The share points to a single item, so only a key naming that item can match.
				if(!((DriveItem)req.tag).name.equals(key.substring(1)))
					return null;
				maps.put(key, ((DriveItem)req.tag).parentReference.driveId + "\t" + ((DriveItem)req.tag).id);
				return ((DriveItem)req.tag).parentReference.driveId + "\t" + ((DriveItem)req.tag).id;
			}else
				return null;
			return null;
		}
	};

	private int parseFlags() {
		int flag = 0;
		if(path.startsWith("mso://")){
			flag = DavConstants.FLAG_FOLDER;
		}else if(path.startsWith("ms2://")){
			flag = DavConstants.FLAG_BIT536M | DavConstants.FLAG_FOLDER;
		}else if(path.startsWith("ms3://")) {
			flag = DavConstants.FLAG_BIT1073M | DavConstants.FLAG_FOLDER;
		}else if(path.startsWith("ms5://")){
			flag = DavConstants.FLAG_BIT134M | DavConstants.FLAG_FOLDER;
		}else if(path.startsWith("ms6://")){
			flag = DavConstants.FLAG_BIT268M | DavConstants.FLAG_FOLDER;
		}else
			flag = DavConstants.FLAG_FOLDER;
		return flag;
	}

	/**
	 * On the main thread the worker may still be running when the join ends, so this can return
	 * false while the fields are filled in later.
	 */
	private boolean ensureLoaded() {
		if(loaded == false) {
			if(Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							loadMetadata();
							if(loaded == false) 
								return;
						}
					});
					t.start();
					t.join(DavConstants.THREAD_JOIN_MS);
				}catch(Exception e) {}

			}else {
				loadMetadata();
			}
		}
		return loaded;
	}

	private boolean removeRemote() {
		if(!authenticate()) return false;
		status = DavConstants.STATUS_OK;

		try {
			String[] lst = path.split(DavConstants.SEPARATOR_RS);
			// Fewer than four parts is the drive root, which is never deleted here.
			if(lst.length < 4)
				return false;

			GraphRequestParams req = null;
			// Shared entries are deleted by drive and item id, group and personal entries by path.
			if((flags & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) != 0){ 
				String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst[3], driveResolver);
				if(itemid == null) {
					status = DavConstants.FLAG_BIT64;
					return false;
				}
				String[] dc = itemid.split("\t");
				req = new GraphRequestParams("/drives/" + dc[0] + "/items/" + dc[1], null);
			}else if((flags & DavConstants.FLAG_BIT268M) != 0) {
				String[] lst2 = lst[0].split(DavConstants.SEPARATOR_US);
				req = new GraphRequestParams("/groups/" + lst2[1] + "/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)), DriveItem.class);
			}else
				req = new GraphRequestParams("/me/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)), DriveItem.class);

			return client.delete(req);
		}catch(Exception e) {
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			return false;
		}
	}

	/**
	 * Lists the root of a single share, which yields at most one entry, the item the share points
	 * to. Its ids are cached under /name so driveResolver finds them without a request.
	 */
	private void listShareRoot(String[] lst, ArrayList result, EntryFilter filter) {
		if(!authenticate()) return;
		status = DavConstants.STATUS_OK;
		int sts = 0;
		try {
			synchronized(client) {
				String sharekey = lst[0].substring(6);
				GraphRequestParams req = new GraphRequestParams("/shares/u!" + sharekey + "/driveitem", DriveItem.class);
				sts = client.get(req);
				
				if(req.tag == null) {
					// Without a result, a negative code gives STATUS_ERROR, 404 gives STATUS_OK
					// with FLAG_ENCODE, any other code STATUS_OK with FLAG_BIT64; the same mapping
					// recurs in the other listings.
					if(sts < 0)
						status = DavConstants.STATUS_ERROR;
					else status = (sts == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
					loaded = false;
					return;
				}
				DriveItem a = (DriveItem)req.tag;
				boolean dir = (a.folder != null);
				boolean fileof = (a.file != null);
				if(filter == null || filter.accept(a.name, true, fileof)) {
					String cpath = "/" + a.name;
					// Times are cut to whole seconds, e.g. 1234567 ms becomes 1234000. An item
					// that is neither file nor folder is not added, yet its ids are still cached
					// below.
					if(fileof) 
						result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, false, a.size.longValue(), (a.lastModifiedDateTime.getTime().getTime()/1000)*1000, activity));
					else if(dir)
						result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, true, 0, 0, activity));
					
					StringMapCache.put(lst[0] + "\t" + lst[2], cpath, a.parentReference.driveId+"\t"+a.id);
				}
			}
		}catch(Exception e) {
			// sts keeps the request's code when the exception came after it, so a 404 still maps
			// to FLAG_ENCODE here.
			status = DavConstants.STATUS_OK | (sts == 404 ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
			return;
		}
	}

	/**
	 * Lists the personal drive by path: root children for the root, otherwise children of part
	 * [3]. No ids are cached, since personal items are always addressed by path.
	 */
	private void listMyDrive(String[] lst, ArrayList result, EntryFilter filter) {
		if(!authenticate()) return;
		status = DavConstants.STATUS_OK;;
		GraphRequestParams req = null;
		int r = 0;
		try {
			synchronized(client) {
				if(lst.length < 4)
					req = new GraphRequestParams("/me/drive/root/children", BaseDriveItemCollectionResponse.class);
				else
					req = new GraphRequestParams("/me/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)) + ":/children", BaseDriveItemCollectionResponse.class);

				r = client.listAll(req);
			}
			if(req.getTag() == null){
				if(r < 0)
					status = DavConstants.STATUS_ERROR;
				else status = (r == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
				return;
			}
			for(DriveItem a: ((BaseDriveItemCollectionResponse)req.getTag()).value) {
				String n = a.name;
				// . and .. are skipped; entries that are neither file nor folder pass the filter
				// but are never added.
				if(".".equals(n)) continue;
				if("..".equals(n)) continue;
				boolean dir = (a.folder != null);
				boolean fileof = (a.file != null);
				if(filter != null && !filter.accept(n, true, fileof)) 
					continue;
				String cpath;
				// The child path extends part [3], e.g. /docs plus a.txt gives /docs/a.txt, while
				// children of the root get /a.txt.
				if(lst.length < 4)
					cpath = "/" + a.name;
				else cpath = lst[3] + "/" + a.name;

				if(fileof) 
					result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, false, a.size.longValue(), (a.lastModifiedDateTime.getTime().getTime()/1000)*1000, activity));
				else if(dir)
					result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, true, 0, 0, activity));
			}
		}catch(Exception e) {
			status = DavConstants.STATUS_OK | (r == 404 ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
		}
	}

	/**
	 * At the root it lists items shared with the user, reading type, size and ids from remoteItem
	 * and skipping entries without one; below the root it resolves the folder's ids through
	 * driveResolver and lists its children by id. Ids of each child passing the filter are cached
	 * under its path for later lookups.
	 */
	private void listSharedDrive(String[] lst, ArrayList result, EntryFilter filter) {
		if(!authenticate()) return;
		status = DavConstants.STATUS_OK;;
		GraphRequestParams req = null;
		int sts = 0;
		try {
			synchronized(client) {

				if(lst.length < 4) {
					req = new GraphRequestParams("/drive/microsoft.graph.sharedwithme", BaseDriveSharedWithMeCollectionResponse.class);
					sts = client.listAll(req);

					if(req.getTag() == null) {
						if(sts < 0)
							status = DavConstants.STATUS_ERROR;
						else status = (sts == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
						loaded = false;
						return;
					}
					for(DriveItem a: ((BaseDriveSharedWithMeCollectionResponse)req.getTag()).value) {
						String n = a.name;
						if(".".equals(n)) continue;
						if("..".equals(n)) continue;
						if(a.remoteItem == null) continue;
						boolean dir = (a.remoteItem.folder != null);
						boolean fileof = (a.remoteItem.file != null);
						if(filter != null && !filter.accept(n, true, fileof)) 
							continue;
						String cpath;
						cpath = "/" + a.name;

						OneDriveFile coo = null;
						if(fileof) 
							result.add(coo = new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, false, a.remoteItem.size, (a.remoteItem.lastModifiedDateTime.getTime().getTime()/1000)*1000, activity));
						else if(dir)
							result.add(coo = new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, true, 0, 0, activity));
						
						StringMapCache.put(lst[0] + "\t" + lst[2], cpath, a.remoteItem.parentReference.driveId+"\t"+a.remoteItem.id);
					}
					return;
				}
				String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst[3], driveResolver);
				if(itemid == null) {
					// An unresolved path sets only FLAG_BIT64, without STATUS_OK, as the other
					// resolver failures do.
					status = DavConstants.FLAG_BIT64;
					return;
				}

				String[] dc = itemid.split("\t");
				req = new GraphRequestParams("/drives/" + dc[0] + "/items/" + dc[1] + "/children", BaseDriveSharedWithMeCollectionResponse.class);
				sts = client.listAll(req);
				
				if(req.getTag() == null) {
					if(sts < 0)
						status = DavConstants.STATUS_ERROR;
					else status = (sts == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
					return;
				}
				for(DriveItem a: ((BaseDriveSharedWithMeCollectionResponse)req.getTag()).value) {
					String n = a.name;
					if(".".equals(n)) continue;
					if("..".equals(n)) continue;
					boolean dir = (a.folder != null);
					boolean fileof = (a.file != null);
					if(filter != null && !filter.accept(n, true, fileof)) 
						continue;
					String cpath;

					cpath = lst[3] + "/" + a.name;
					if(fileof) 
						result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, false, a.size.longValue(), (a.lastModifiedDateTime.getTime().getTime()/1000)*1000, activity));
					else if(dir)
						result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, true, 0, 0, activity));
					
					StringMapCache.put(lst[0] + "\t" + lst[2], cpath, a.parentReference.driveId+"\t"+a.id);
				}
			}
		}catch(Exception e) {
			status = DavConstants.STATUS_OK | (sts == 404 ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
		}
	}

	/**
	 * Group drives are listed by path like the personal drive, but each child's item id is cached
	 * under groupId, tab, path, the key form that groupResolver and openInputStream2 use.
	 */
	private void listGroupDrive(String[] lst, ArrayList result, EntryFilter filter) {
		if(!authenticate()) return;
		int sts = 0;
		try {
			GraphRequestParams req = null;
			status = DavConstants.STATUS_OK;;
			// Part [0] split on SEPARATOR_US holds the group id at index 1.
			String[] lst2 = lst[0].split(DavConstants.SEPARATOR_US);
			synchronized(client) {
				if(lst.length < 4) {
					req = new GraphRequestParams("/groups/" + lst2[1] + "/drive/root/children", BaseDriveItemCollectionResponse.class);
				}else {
					req = new GraphRequestParams("/groups/" + lst2[1] + "/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)) + ":/children", BaseDriveItemCollectionResponse.class);
				}
				sts = client.listAll(req);
			}
			if(req.getTag() == null) {
				if(sts < 0)
					status = DavConstants.STATUS_ERROR;
				else status = (sts == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
				return;
			}
			for(DriveItem a: ((BaseDriveItemCollectionResponse)req.getTag()).value) {
				String n = a.name;
				if(".".equals(n)) continue;
				if("..".equals(n)) continue;
				boolean dir = (a.folder != null);
				boolean fileof = (a.file != null);
				if(filter != null && !filter.accept(n, true, fileof)) 
					continue;
				String cpath;
				if(lst.length < 4)
					cpath = "/" + a.name;
				else cpath = lst[3] + "/" + a.name;
				if(fileof) 
					result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, false, a.size.longValue(), (a.lastModifiedDateTime.getTime().getTime()/1000)*1000, activity));
				else if(dir)
					result.add(new OneDriveFile(lst[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + lst[2] + DavConstants.SEPARATOR_RS + cpath, true, 0, 0, activity));
				
				StringMapCache.put(lst[0] + "\t" + lst[2], lst2[1] + "\t" + cpath, a.id);
			}
		}catch(Exception e) {
			status = DavConstants.STATUS_OK | (sts == 404 ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
		}
	}
	
	/**
	 * Fills directory, size and modified for this entry; the root needs no request. A type
	 * mismatch, an expected folder that is not one or an expected file that is not one, still
	 * counts as loaded, with zero values and FLAG_ENCODE in status.
	 */
	private void loadMetadata() {
		String[] lst = path.split(DavConstants.SEPARATOR_RS);
		if(!authenticate()) return;

		try {

			GraphRequestParams req = null;
			int r = 0;
			if(lst.length < 4) {
				directory = true;
				modified = 0l;
				size = 0l;
			}else {
				synchronized(client) {
					if((flags & (DavConstants.FLAG_BIT536M | DavConstants.FLAG_BIT1073M)) != 0){ // shared
						String itemid = StringMapCache.get(lst[0] + "\t" + lst[2], lst[3], driveResolver);
						if(itemid == null) {
							status = DavConstants.FLAG_BIT64;
							loaded = false;
							return;
						}
						String[] dc = itemid.split("\t");
						
						req = new GraphRequestParams("/drives/" + dc[0] + "/items/" + dc[1], DriveItem.class);
					}else if((flags & DavConstants.FLAG_BIT268M) != 0){
						String[] lst2 = lst[0].split(DavConstants.SEPARATOR_US);
						String id = StringMapCache.get(lst[0] + "\t" + lst[2], lst2[1] + "\t" + lst[3], groupResolver);
						// An unresolved group item returns without touching status or loaded, so
						// size stays null and the next size query tries again.
						if(id == null) return ;
						req = new GraphRequestParams("/groups/" + lst2[1] + "/drive/items/" + id, DriveItem.class);
					} else 
						req = new GraphRequestParams("/me/drive/root:/" + GraphRequestParams.encodeUrlComponent(lst[3].substring(1)) + ":", DriveItem.class);
					r = client.get(req);
				}
				DriveItem a = (DriveItem)req.tag; 
				if(a == null) {
					if(r < 0)
						status = DavConstants.STATUS_ERROR;
					else status = (r == 404 ? DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE : DavConstants.STATUS_OK | DavConstants.FLAG_BIT64);
					loaded = false;
					return;
				}
				if(directory) {
					if(a.folder != null) {
						modified = 0l;
					}else{
						modified = 0l;
						status = DavConstants.FLAG_ENCODE;
					}
					size = 0l;
				}else {
					if(a.file != null) {
						// Cut to whole seconds like listed entries, so both sources give equal
						// times for one item.
						modified = (a.lastModifiedDateTime.getTimeInMillis() / 1000) * 1000;
						size = a.size;
					}else {
						status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
						modified = 0l;
						size = 0l;
					}
				}

			}
			loaded = true;
		}catch(Exception e) {
			// The zeros make size() and getLastModified() return 0 from now on without retrying.
			size = 0l;
			modified = 0l;
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			loaded = false;
			return;
		}
	}

	/**
	 * Returns true only when client is set. The first attempt reports through the one-element
	 * array; FLAG_BIT256 there, a UI-required error or a no_account_found client error all set
	 * status FLAG_BIT256, other failures STATUS_ERROR.
	 */
	boolean authenticate() {
		String[] lst = path.split(DavConstants.SEPARATOR_RS);
		boolean ok = (client != null);
		boolean interact = ((flags & DavConstants.FLAG_BIT134M) != 0 || (flags & DavConstants.FLAG_BIT268M) != 0);
		try {
			if(ok) {
				status = DavConstants.STATUS_OK;
				return ok;
			}
			int[] NCode = new int[1];
			// Part [2] of the path is passed on to token acquisition.
			client = OneDriveAuth.acquireTokenSilently(lst[2], interact, activity, NCode);
			if(NCode[0] == DavConstants.FLAG_BIT256) {
				status = DavConstants.FLAG_BIT256;
				return false;
			}
			ok = (client != null);
			if(ok){
				status = DavConstants.STATUS_OK;
				return ok;
			}
			client = OneDriveAuth.acquireTokenSilently(lst[2], interact, activity, null);
			status = (client != null ? DavConstants.STATUS_OK : DavConstants.STATUS_ERROR);
			// a client from this second attempt is only used from the next call on
			return false;
		} catch(MsalUiRequiredException x) {
			status = DavConstants.FLAG_BIT256;
		} catch(MsalClientException x) {
			if("no_account_found".equals(x.getErrorCode())){
				status = DavConstants.FLAG_BIT256;
			}else 
				status = DavConstants.STATUS_ERROR;
		} catch(Exception e){
			status = DavConstants.STATUS_ERROR;
		}
		return ok;
	}
}
