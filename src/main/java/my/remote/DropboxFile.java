/*
 * Represents one Dropbox entry addressed by a path string whose SEPARATOR_RS-separated parts hold
 * a scheme root (nodes[0]), a second part that listings and getLocalFile replace with "-"
 * (nodes[1]), a key (nodes[2]) and an in-account path (nodes[3]). The scheme prefix picks the
 * request style: plain account files, shared folders and received files resolved to ids, or a
 * shared link. Metadata, listing, download, owner lookup and deletion each get a DbxClientV2
 * through ensureClient, choose the request from the kind bits, and record outcome flags in status,
 * which getKind returns. Size and time come from the listing constructor or are fetched lazily by
 * ensureLoaded. Work started on the Android main thread runs on a worker thread joined for at most
 * THREAD_JOIN_MS.
 */
package my.remote;

import android.os.Looper;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SharedLink;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DropboxSession;
import app.jaltetia.EntryFilter;

import com.dropbox.core.v2.sharing.AccessLevel;
import com.dropbox.core.v2.sharing.FileLinkMetadata;
import com.dropbox.core.v2.sharing.GetSharedLinkFileBuilder;
import com.dropbox.core.v2.sharing.SharedFileMetadata;
import com.dropbox.core.v2.sharing.SharedFolderMetadata;
import com.dropbox.core.v2.sharing.SharedLinkError;
import com.dropbox.core.v2.sharing.SharedLinkErrorException;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.UserFileMembershipInfo;
import com.dropbox.core.v2.sharing.UserMembershipInfo;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.adbanner.BackupUtils;
import my.adbanner.PathUtil;

public class DropboxFile implements CloudFile
{
	/**
	 * Full entry address; split on SEPARATOR_RS at every use, so fewer than four parts means the
	 * account or share root.
	 */
	String path;
	/**
	 * Set by ensureClient and nulled by clearClient after listings and successful loads, so later
	 * calls restore it again.
	 */
	com.dropbox.core.v2.DbxClientV2 client;
	Boolean folder;
	/**
	 * True once metadata has been filled, by a successful loadMetadata or by the four-argument
	 * constructor.
	 */
	boolean loaded;
	/**
	 * Null means not yet known; size() and getLastModified() then trigger a metadata load.
	 */
	Long modified;
	Long size;
	/**
	 * Outcome flags of the last remote call, reset to STATUS_OK at the start of most operations;
	 * getKind returns this value.
	 */
	int status = DavConstants.FLAG_INITIAL;
	/**
	 * Bits from detectKind; the FLAG_BIT536M and FLAG_BIT1073M bits select the shared-folder and
	 * shared-link request paths.
	 */
	int kind;

	
	/**
	 * Leaves size and modified null, so the first size() or getLastModified() call fetches
	 * metadata.
	 */
	public DropboxFile(String path, boolean folder)
	{
		this.path = path;
		this.folder = folder;
		kind = detectKind();
	}
	
	/**
	 * Used by the listing methods with values already taken from the listing, so no later metadata
	 * request is needed.
	 */
	public DropboxFile(String path, boolean folder, long size, long modified)
	{
		this.path = path;
		this.folder = folder;
		this.modified  = modified;
		this.size = size;
		loaded = true;
		status = 0;
		kind = detectKind();
	}
	
	

	/**
	 * Returns the result of exists(), which issues deleteV2; it is true only when the deleted
	 * entry's metadata type matches folder.
	 */
	@Override
	public boolean delete()
	{
		final  boolean[] ret = new boolean[1];
	
		// On the main thread the request runs on a worker; ret[0] stays false unless the worker
		// stored true before the read.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
					  ret[0] = exists();
					}
				});
				
				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
			} catch (Exception e) {
		}
	} else {
		ret[0] = exists();
	}
		
		return ret[0];
	}
	
	// Used by delete(): sends the request for this entry's path and reports
	// whether the returned metadata matches this entry's folder/file kind.
	private boolean exists() 
	{
		// Without a restored client nothing is sent and the result is false.
		if (!ensureClient()) return false;
		status = DavConstants.STATUS_OK;
		try {
			String[] nodes = path.split(DavConstants.SEPARATOR_RS);
			
			// A root address (fewer than four parts) is never deleted.
			if (nodes.length < 4) return false;
			
			// Shared-link entries are never deleted; false is returned without a request.
			if ((kind & DavConstants.FLAG_BIT1073M) != 0)  return false;
			
			DeleteResult op;
			
			if ((kind & DavConstants.FLAG_BIT536M) != 0) {
			
				// Searching from index 1 skips the leading '/': "/Team/docs/a.txt" gives indx 5,
				// so the share name "/Team" resolves the namespace id and "/docs/a.txt" is deleted
				// inside it.
				int indx = nodes[3].indexOf('/', 1);
				
				// No second '/' means the entry sits directly at the shared root, which is not
				// deleted here.
				if (indx <= 0) return false;
				
				String a = nodes[3].substring(indx);
				
				// The cache key joins nodes[0] and nodes[2] with a tab; linkResolver is passed to
				// resolve names not yet known.
				String id = StringMapCache.get(nodes[0] +"\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);
				
				if (id == null) {
					status = DavConstants.FLAG_BIT64;
					return false;
				}
				
				op = client.withPathRoot(
					PathRoot.namespaceId(id)
					).files().deleteV2(a);
				
			} else {
				// Plain account entries are deleted by their full path, with "." turned into null
				// first.
				String a = normalizePath(nodes[3]);
				
				op = client.files().deleteV2(a);
			}
			
			if (op != null) {
				if (folder && op.getMetadata() instanceof FolderMetadata){
					return true;
				} else if (! folder && op.getMetadata() instanceof FileMetadata) {
					return true;
				} else {
					return false;
				}
			} else return false;
			
		} catch (Exception e) {
			// Any request failure leaves STATUS_OK with FLAG_BIT64 set and the method reports
			// false.
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		}
		return false;
	}
	/**
	 * Maps "." to null and leaves every other string unchanged.
	 */
	private String normalizePath(String path){
		return  ".".equals(path) ? null : path;
	}

	
	/**
	 * Equality and hashCode depend only on path, so entries with equal paths match regardless of
	 * loaded state.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null) return false;
		
		if (!(o instanceof DropboxFile)) return  false;
		
		return path.equals(((DropboxFile) o).path);
		
	}
	
	@Override
	public String getAbsolutePath()
	{
		return path;
	}
	
	/**
	 * Fills modified and size for this entry; times are truncated to whole seconds, e.g. 1500 ms
	 * becomes 1000 ms.
	 */
	private void loadMetadata()
	{
		
		
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		 
    	 if (!ensureClient()) return;
    	 try {
				 
        	 // A root address is treated as a folder with zero time and size, without a request.
        	 if (nodes.length < 4) {
        	 	folder = true;
        	 	this.modified = 0l;
        	 	this.size = 0l;
        	 	
        	 } else {
	
                 // Requests are serialized on the shared client object.
                 synchronized (client) {

					String a = normalizePath(nodes[3]);



					// Shared-link entries read link metadata; rootId is nodes[0] without its
					// scheme, passed through BackupUtils.decodePath.
					if ((kind & DavConstants.FLAG_BIT1073M) != 0) {

						String rootId = PathUtil.stripScheme(nodes[0]);
						rootId = BackupUtils.decodePath(rootId);

						SharedLinkMetadata fe;


						// A '/' after index 0 means a path inside the link, sent through withPath;
						// otherwise the link target itself is read.
						int indx = nodes[3].indexOf('/', 1);

						if (indx > 0) {
							fe = client.sharing().getSharedLinkMetadataBuilder(rootId).withPath(nodes[3].substring(indx)).start();

						} else {
							fe = client.sharing().getSharedLinkMetadataBuilder(rootId).start();

						}

						if (fe instanceof FileLinkMetadata) {
							FileLinkMetadata flfe = (FileLinkMetadata) fe;

							this.modified = flfe.getClientModified().getTime() / 1000l * 1000l;
							this.size = flfe.getSize();
						} else {
							this.modified = 0l;
							this.size = 0l;
						}
					} else {

						Metadata me;

						// Shared-folder kind: an entry right under the shared root (no second '/')
						// is a received file read through its link metadata.
						if ((kind & DavConstants.FLAG_BIT536M) != 0) {

							int indx = nodes[3].indexOf('/', 1);

							// indexOf starts at 1, so indx is either -1 or at least 1;
							// non-positive means no second segment.
							if (indx <= 0) {
								String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);

								if (id == null) {
									status = DavConstants.FLAG_BIT64;
									loaded = false;
									return;
								}

								SharedLinkMetadata fe = client.sharing().getSharedLinkMetadataBuilder(id).start();

								if (fe instanceof FileLinkMetadata) {
									FileLinkMetadata lfe = (FileLinkMetadata) fe;

									this.modified = lfe.getClientModified().getTime() / 1000l * 1000l;
									this.size = lfe.getSize();
									loaded = true;
								} else {
									// Non-file link metadata here is reported as FLAG_BIT64 and
									// the entry stays unloaded.
									status = DavConstants.FLAG_BIT64;
									loaded = false;
								}
								return;
							}

							// Nested entries resolve the share name to an id and query the
							// remainder relative to that namespace root.
							String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);

							if (id == null) {
								status = DavConstants.FLAG_BIT64;

								loaded = false;
								return;
							}

							me = client.withPathRoot(
								PathRoot.namespaceId(id)
								).files().getMetadata(
								nodes[3].substring(indx)
							);

						} else {
							me = client.files().getMetadata(a);
						}

						// The metadata is cast by the folder flag; a type mismatch throws
						// ClassCastException, caught below as FLAG_BIT64.
						if (folder) {
							FolderMetadata fder = (FolderMetadata) me;
							if (fder == null) status = DavConstants.FLAG_ENCODE;
							this.modified = 0l;
							this.size = 0l;
						} else {
							FileMetadata fe = (FileMetadata) me;
							if (fe != null) {
								this.modified = fe.getClientModified().getTime() / 1000l * 1000l;
								this.size = fe.getSize();
							} else {
								status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
								this.modified = 0l;
								this.size = 0l;
							}
						}
					}
				}
        	}
        	
			// Reached only after success; the client is then dropped.
			loaded = true;
			clearClient();
			 
		 }  catch (GetMetadataErrorException de) {
			// GetMetadataErrorException is reported with FLAG_ENCODE and leaves the entry
			// unloaded, so a later call retries.
			this.modified = 0l;
			this.size = 0l;
			 status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			 loaded = false;
		 } catch (Exception e) {
			// Any other failure is reported with FLAG_BIT64 and zero time and size.
			this.modified = 0l;
			this.size = 0l;
			status = DavConstants.STATUS_OK
			| DavConstants.FLAG_BIT64
			;
			loaded = false;
		}
	}

	/**
	 * Returns the status flags, not the kind bits; type() returns kind.
	 */
	@Override
	public int getKind()
	{
		return status;
	}
	
	@Override
	public long size()
	{
	
		// A known size avoids any request; after a failed load the result is 0.
		if (size != null) return size.longValue();
		ensureLoaded();
		if (size != null ) return size.longValue();
		return 0l;
	}
	
	/**
	 * Returns loaded after one load attempt; on the main thread the load runs on a worker joined
	 * for at most THREAD_JOIN_MS, and a timed-out load reports false.
	 */
	private boolean ensureLoaded()
	{
		if (!loaded) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							loadMetadata();
						}
					});
					
					t.start();
					t.join(DavConstants.THREAD_JOIN_MS);
				} catch (Exception e) {
				
				}
			} else {
				loadMetadata();
			}
		}
			
		return loaded;
	}
	
	// Resolves a shared folder or file name (key with a leading '/') to its id.
	final StringMapCache.MapLoader linkResolver = new  StringMapCache.MapLoader() {
		@Override
		public String load(HashMap map, String key)
		{
			// Only shared-folder kind entries are resolved; every other kind yields null.
			if ((kind & DavConstants.FLAG_BIT536M) != 0) {
				// Drops the leading '/', so "/Team" is matched against the name "Team".
				String k = key.substring(1);


				try {
					// Shared folders are checked first and map to their shared folder id; the
					// first name match wins and is stored in the passed map.
					List<SharedFolderMetadata> fel = client.sharing().listFolders().getEntries();
					for (SharedFolderMetadata fe : fel) {
						if (fe.getName().equals(k)) {
							map.put(key, fe.getSharedFolderId());
							return fe.getSharedFolderId();
						}
					}

					// Received files map to their preview URL, which later calls pass to
					// getSharedLinkMetadata and getSharedLinkFileBuilder.
					List<SharedFileMetadata> lfl = client.sharing().listReceivedFiles().getEntries();
					for (SharedFileMetadata fe : lfl) {
						if (fe.getName().equals(k)) {
							map.put(key, fe.getPreviewUrl());
							return fe.getPreviewUrl();
						}
					}


				} catch (Exception e) {
				}
			}
			// Also reached when the listing requests fail, since exceptions are swallowed.
			return null;
		} 
	};
	
	/**
	 * Dropping the client makes the next ensureClient call restore it from the saved session
	 * record.
	 */
	private void clearClient()
	{
		client = null;
		
	}
	
	

	/**
	 * Returns the last segment of nodes[3], e.g. "/a/b.txt" gives "b.txt", and "" for a root
	 * address.
	 */
	@Override
	public String getValue2()
	{
		String nodes[] = path.split(DavConstants.SEPARATOR_RS);
		
		if (nodes.length < 4) return "";
		String k  = nodes[3]; 
		
		return k.substring(k.lastIndexOf('/')+1);
		
		
	}


	/**
	 * Same lazy pattern as size(): a failed load yields 0.
	 */
	@Override
	public long getLastModified()
	{
		if (modified != null) return modified;
		ensureLoaded();
		if (modified != null) return modified; 
		return 0l;
		
	}

	/**
	 * split yields a fresh array, so setting nodes[1] to "-" leaves path itself unchanged.
	 */
	@Override
	public java.io.File getLocalFile(android.content.Context ctx)
	{
		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		nodes[1] = "-";
		return PathUtil.localFile(ctx, nodes);
		
	}

	/**
	 * Setting size or time here stops size() and getLastModified() from triggering a load.
	 */
	@Override
	public void setSize(final long size)
	{
		this.size = size;
	}

	@Override
	public void setLastModifiedTime(final long time)
	{
		this.modified = time;
	}

	@Override
	public boolean isFolder()
	{
		return (folder);
	}
	
	@Override
	public int type()
	{
		return kind;
	}

	private int detectKind()
	{
		if (path.startsWith("dbx://")) return DavConstants.FLAG_BIT1024_B;
		else if (path.startsWith("db2://")) return DavConstants.FLAG_BIT1024_B | DavConstants.FLAG_BIT536M;
		else if (path.startsWith("db3://")) return DavConstants.FLAG_BIT1024_B | DavConstants.FLAG_BIT1073M;
		return DavConstants.FLAG_BIT1024_B;

	}
	
	@Override
	public boolean writeFrom(final java.io.InputStream is)
	{

		return true;
	}

	/**
	 * Returns a download stream or null on failure; a range is requested only when begin >= 0 and
	 * length > 0, so begin 0 with length 0 downloads the whole file.
	 */
	@Override
	public java.io.InputStream openInputStream2(final long begin, final long length)
	{
		if (!ensureClient()) return null;
		if (client == null) return null;
		status = DavConstants.STATUS_OK;
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		try {

			if ((kind & DavConstants.FLAG_BIT536M) != 0) {

				// Nested shared-folder entries download relative to the resolved namespace;
				// entries at the shared root download through the stored link.
				int indx = nodes[3].indexOf('/', 1);

				if (indx > 0) {

					String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);

					if (id == null) {
						status = DavConstants.FLAG_BIT64;
						return null;
					}

					if (begin >= 0L && length > 0l) {

						DbxUserFilesRequests s = client.withPathRoot(
							PathRoot.namespaceId(id)
							).files();

						return s.downloadBuilder(
							nodes[3].substring(indx)
						).range(begin, length).start().getInputStream();


					}

					return client.withPathRoot(
						PathRoot.namespaceId(id)
						).files().download(
						nodes[3].substring(indx)
					).getInputStream();

				}

				// The whole nodes[3] is the cache key here, since the entry sits directly under
				// the shared root.
				String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);

				if (id == null) {
					status = DavConstants.FLAG_BIT64;
					return null;
				}

				GetSharedLinkFileBuilder fder = client.sharing().getSharedLinkFileBuilder(id);

				if (begin >= 0L && length > 0l) {
					return fder.range(begin, length).start().getInputStream();
				} else {
					return fder.start().getInputStream();
				}

			} else if ((kind & DavConstants.FLAG_BIT1073M) != 0) {

				// Shared-link entries download through the decoded link, adding withPath for
				// nested entries.
				String rootId = PathUtil.stripScheme(nodes[0]);
				rootId = BackupUtils.decodePath(rootId);

				GetSharedLinkFileBuilder fder;

				int indx = nodes[3].indexOf('/', 1);

				if (indx > 0) {
					fder = client.sharing().getSharedLinkFileBuilder(rootId).withPath(nodes[3].substring(indx));
				} else {
					fder = client.sharing().getSharedLinkFileBuilder(rootId);
				}

				if (begin >= 0L && length > 0l) {
					return fder.range(begin, length).start().getInputStream();
				} else {
					return fder.start().getInputStream();
				}


			} else {
				// Plain account files are downloaded by their full path.
				String a = normalizePath(nodes[3]);

				if (begin >= 0L && length > 0l) {
					return client.files().downloadBuilder(a).range(begin, length).start().getInputStream();
				} else {
					return client.files().download(a).getInputStream();
				}
			}

		} catch (Exception e) {
			// Any failure gives null with FLAG_BIT64 and STATUS_OK in status.
			status =DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
			return null;
		}
	}

	/**
	 * Only drops the client; no stream or connection state is held here.
	 */
	@Override
	public void close()
	{
		clearClient();

	}
	
	
	@Override
	public int hashCode()
	{
		return path.hashCode();
	}
	
	
	/**
	 * Returns nodes[2] for plain kind and, for shared-folder kind, the owners as newline-separated
	 * "name(email)" entries; shared-link kind and failures give null.
	 */
	@Override
	public String getMimeType()
	{
		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		
		// Equality with FLAG_BIT1024_B means neither shared bit is set.
		if (kind == DavConstants.FLAG_BIT1024_B) return nodes[2];

		if (!ensureClient()) {
			return null;
		}


		if ((kind & DavConstants.FLAG_BIT536M) != 0) {

			int indx = nodes[3].indexOf('/', 1);

			String id;

			if (indx > 0) {
				id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);
			} else {
				id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);
			}

			if (id == null) {
				status = DavConstants.FLAG_BIT64;
				return null;
			}
			try {
				// A file directly under the shared root lists file members via its link metadata
				// id; everything else lists members of the resolved shared folder id.
				if (!(folder) && indx < 0) {
					SharedLinkMetadata selector = client.sharing().getSharedLinkMetadata(id);
					if (selector != null) {
						List<UserFileMembershipInfo> users = client.sharing().listFileMembers(
							selector.getId()).getUsers();
						StringBuilder sb = new StringBuilder();
						for (UserFileMembershipInfo user : users) {
							if (user.getAccessType() == AccessLevel.OWNER) 
								sb.append('\n').append(user.getUser().getDisplayName()).append('(').append(user.getUser().getEmail()).append(')');	
						}

						// substring(1) removes the newline put before the first owner; no owner
						// leaves null.
						if (sb.length() > 0) return sb.substring(1);
					}
				}
				else  {

				List<UserMembershipInfo> users = client.sharing().listFolderMembers(
					id).getUsers();
				StringBuilder sb = new StringBuilder();
				for (UserMembershipInfo user : users) {
					if (user.getAccessType() == AccessLevel.OWNER) 
						sb.append('\n').append(user.getUser().getDisplayName()).append('(').append(user.getUser().getEmail()).append(')');	
				}

				if (sb.length() > 0) return sb.substring(1);
					}
			} catch (Exception e) {}
		}
		
		return null;
	}


	/**
	 * Picks listSharedRoot, listSharedPath or listFiles from the kind bits; entries are filtered
	 * by ef when it is not null.
	 */
	@Override
	public List listFiltered(final EntryFilter ef)
	{
		final ArrayList result = new ArrayList();
		final ArrayList work = new ArrayList();
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		
		// After a timed-out join an empty list is returned; the worker fills its own list, which
		// is copied only once the worker has finished.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						if (!ensureClient()) return;
						status = DavConstants.STATUS_OK;
						if ((kind & DavConstants.FLAG_BIT536M) != 0) {
							listSharedRoot(nodes, work, ef);
						} else if ((kind & DavConstants.FLAG_BIT1073M) != 0) {
							listSharedPath(nodes, work, ef);
						} else {
							listFiles(nodes, work, ef);
						}
					}
				});

				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
				// Copying only a finished worker's list keeps a timed-out listing from returning
				// partial entries.
				if (!t.isAlive()) result.addAll(work);
			} catch (InterruptedException ie) {}
		} else {
			// Off the main thread the helpers fill result directly, and a missing client yields an
			// empty list.
			if (!ensureClient()) return result;
			status = DavConstants.STATUS_OK;
			if ((kind & DavConstants.FLAG_BIT536M) != 0) {
				listSharedRoot(nodes, result, ef);
			} else if ((kind & DavConstants.FLAG_BIT1073M) != 0) {
				listSharedPath(nodes, result, ef);
			} else {
				listFiles(nodes, result, ef);
			}
		}
		
		return result;
		
	}

	/**
	 * At the root lists shared folders and received files and records each name's id in
	 * StringMapCache; inside a share, pages through listFolder under that namespace.
	 */
	private void listSharedRoot(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {
			
		synchronized (client) {
								
				if (nodes.length < 4) {
							
						List<SharedFolderMetadata> fel = client.sharing().listFolders().getEntries();
							for (SharedFolderMetadata fe : fel) {
								// The filter receives the name, true, and whether the entry is a
								// file.
								if (ef != null && !ef.accept(fe.getName(), true, false)) continue;
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + fe.getName(),
									true													,
									0l
									, 0l));
									// Storing the id here lets later calls on the child address
									// skip linkResolver.
									StringMapCache.put(nodes[0] + "\t" + nodes[2], "/" + fe.getName(), fe.getSharedFolderId());
								
							}
							
							List<SharedFileMetadata> lfl = client.sharing().listReceivedFiles().getEntries();
							for (SharedFileMetadata fe : lfl) {
								// Each received file costs one more request for its link metadata,
								// which supplies name, size and time.
								FileLinkMetadata succ = (FileLinkMetadata) client.sharing().getSharedLinkMetadata(fe.getPreviewUrl());
								if (succ != null && (ef == null || ef.accept(succ.getName(), true, true))) {
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + succ.getName(),
									false,
									succ.getSize(),
									succ.getClientModified().getTime() / 1000l * 1000l
								));

								StringMapCache.put(nodes[0] + "\t" + nodes[2], "/" + fe.getName(), fe.getPreviewUrl());
								}
							}
				 } else if (nodes.length == 4) {
				 	// As elsewhere, the part before the second '/' names the share and the rest,
				 	// or "" at the share root, is listed inside it.
				 	int indx = nodes[3].indexOf('/', 1);
					String id;
					String a;

					 if (indx > 0) {
						 a = nodes[3].substring(indx);
						 id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);
					} else {
						 a = "";
						 id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);
					}

					// An unresolved share name ends the listing with FLAG_BIT64 and no entries.
					if (id == null) {
						status = DavConstants.FLAG_BIT64;
						return;
					}
				 	
				 	DbxUserFilesRequests s = client.withPathRoot(
						PathRoot.namespaceId(id)
					).files();
								
					String purged = a;
					
					ListFolderResult re = s.listFolder(purged);
					
					while (true) {
						List<Metadata> chds = re.getEntries();
						for (Metadata fe : chds) {
							boolean fil = fe instanceof FileMetadata;
							if (ef != null && !ef.accept(fe.getName(), true, fil)) continue;
							if (!fil) {
									result.add(new DropboxFile(
										nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + nodes[3] + "/" +  fe.getName(),
										true,
										0l,
										0l
										));
							} else {
								FileMetadata fmd = (FileMetadata) fe;
								
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + nodes[3] + "/" + fe.getName(),
									false,
									fmd.getSize(),
									fmd.getClientModified().getTime() / 1000l * 1000l
								));
							}
						}
						
						// Repeats until re.getHasMore() is false; each pass appends one batch of children.
						if (!re.getHasMore()) break;
						re = s.listFolderContinue(re.getCursor());
						
					}
				}
				
				
		}
		} catch (SharedLinkErrorException me) {
				// Denied shared-link access is reported as FLAG_ENCODE; every other SharedLinkErrorException as
				// FLAG_BIT64.
				if (me.errorValue == SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			} else {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
		} catch (Exception e) {
				String msg = e.getMessage();
				// Only an InvalidAccessTokenException whose message contains "expired_access_token" past index 0 maps to
				// FLAG_BIT256, the same flag ensureClient sets for an unsupported account.
				if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof InvalidAccessTokenException) {
					status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
				} else {
					status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
				}
		}
		clearClient();
	}
	
	/**
	 * Lists the contents of a shared link: at the root the link target itself is returned as one
	 * entry, deeper paths page through listFolder with the link.
	 */
	private void listSharedPath(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {

			synchronized (client) {

				String rootId = BackupUtils.decodePath(nodes[0].substring(6));


				if (nodes.length < 4) {

					SharedLinkMetadata me =client.sharing().getSharedLinkMetadata(rootId);

					if (me instanceof FileLinkMetadata) {
						FileLinkMetadata flmd = (FileLinkMetadata) me;
						DropboxFile fe = new DropboxFile(
							nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + me.getName(),
							false,
							flmd.getSize(),
							flmd.getClientModified().getTime() / 1000l * 1000l
						);
						result.add(fe);

					} else {

						DropboxFile fe = new DropboxFile(
							nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + me.getName(),
							true
							, 0l
							, 0l);
						result.add(fe);

					}
				} else 	if (nodes.length == 4) {

					int indx = nodes[3].indexOf('/', 1);

					// The part after the second '/' is the folder inside the link; "" lists the
					// link's top folder.
					String a = indx > 0 ?  nodes[3].substring(indx) : "";

					ListFolderResult re = client.files().listFolderBuilder(a)
						.withSharedLink(
							new SharedLink(
								rootId
							))
						.start();


					while (true) {
						List<Metadata> chds = re.getEntries();
						for (Metadata fe : chds) {
							boolean fil = fe instanceof FileMetadata;
							if (ef != null && !ef.accept(fe.getName(), true, fil)) continue;
							if (!fil) {
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + nodes[3] + "/" +  fe.getName(),
									true,
									0l,
									0l
								));
							} else {
								FileMetadata fmd = (FileMetadata) fe;

								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + nodes[3] + "/" + fe.getName(),
									false,
									fmd.getSize(),
									fmd.getClientModified().getTime() / 1000l * 1000l
								));
							}
						}

						// Each pass appends one batch; the cursor fetches the next until
						// getHasMore is false.
						if (!re.getHasMore()) break;
						re = client.files().listFolderContinue(re.getCursor());

					}
				}
			}
		} catch (SharedLinkErrorException me) {
			if (me.errorValue == SharedLinkError.SHARED_LINK_ACCESS_DENIED) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			} else {

				status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof InvalidAccessTokenException) {
				status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
			} else {
				status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
			}
		}
		clearClient();
	}

	/**
	 * Lists a plain account folder; the root uses "" and deeper addresses use nodes[3], with "."
	 * normalized to null.
	 */
	private void listFiles(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {
			ListFolderResult re;
			// Only the first request is serialized on the client; paging continues outside the
			// lock.
			synchronized (client) {
				
				if (nodes.length < 4) {
					re = client.files().listFolder("");
				} else {
  					re = client.files().listFolder(normalizePath(nodes[3]));
				}
			}
			List<Metadata> chds;
			chds = re.getEntries();

				if (chds == null || chds.size() == 0) {
					// an empty listing is checked against the folder's own metadata
					if (nodes.length >= 4 && client.files().getMetadata(nodes[3]) == null) status = DavConstants.FLAG_ENCODE;
				} else do {
					for (Metadata fe : chds) {
						String nam = fe.getName();
						// Entries named "." or ".." are skipped.
						if (".".equals(nam) || "..".equals(nam)) continue;
						// Here fil means folder, so the filter is passed !fil to report whether
						// the entry is a file.
						boolean fil = fe instanceof FolderMetadata;
							if (ef != null && !ef.accept(nam, true, !fil)) continue;
							// Root children get "/name"; deeper children append "/name" to
							// nodes[3].
							boolean firt = nodes.length < 4;
							String fnod = firt ?  "/" + fe.getName() : 
								nodes[3] + "/" + fe.getName();

							if (fil) {
								DropboxFile file = new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + fnod,
									fil,
									0l,
									0l
								);
								result.add(file);


							} else {
								FileMetadata fmd = (FileMetadata) fe;

								DropboxFile file = new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + fnod,
									fil,
									fmd.getSize(),
									fmd.getClientModified().getTime() / 1000l * 1000l
								);
								result.add(file);

							}

					}

					// Each loop pass handles one batch; the cursor requests the next while
					// getHasMore is true.
					if (!re.getHasMore()) break;
					re = client.files().listFolderContinue(re.getCursor());
					chds = re.getEntries();

				} while (true);
				
		} catch (Exception e) {

				String msg = e.getMessage();
				// An InvalidAccessTokenException mentioning "expired_access_token" past index 0
				// sets FLAG_BIT256; other failures set FLAG_BIT64.
				if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof InvalidAccessTokenException) {
					status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
				} else {
				status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
				}
    	}
    	clearClient();
	}
	

	/**
	 * Returns true with a usable client; an existing client is reused, otherwise one is restored
	 * from the saved session record for this path.
	 */
	boolean ensureClient()
	{

		if (client != null) {
			status = DavConstants.STATUS_OK;
			return true;
		}

		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		String[] usr = DropboxSession.findSavedRecord(nodes);

		// No saved record returns false while status still reads STATUS_OK.
		if (usr == null) {
			status = DavConstants.STATUS_OK;
			return false;
		}

		// An account rejected by isSupported is reported with FLAG_BIT256.
		if (! DropboxSession.isSupported(usr[1])) {
			status = DavConstants.FLAG_BIT256;
			return false;
		}

		boolean r = (client = DropboxSession.restoreClient(usr)) != null;

		// A failed restore is tried once more; a second failure sets STATUS_ERROR.
		if (!r) {
			client = DropboxSession.restoreClient(usr);

			r =  client != null;
			status =  r ? DavConstants.STATUS_OK : DavConstants.STATUS_ERROR;
		} else {
			status = DavConstants.STATUS_OK;
		}

		return r;
	}

	/**
	 * Builds the parent address as a folder; a root address returns this entry itself.
	 */
	@Override
 	public CloudFile parent()
 	{
 		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
 		
 		if (nodes.length < 4) return this;
 		
 		int indx =  nodes[3].lastIndexOf('/');
 		
 		// A single-segment path such as "/a" has its '/' at index 0, so the parent is the
 		// three-part root, keeping nodes[1] as it was.
 		if (indx == 0) return new DropboxFile(nodes[0] + DavConstants.SEPARATOR_RS + nodes[1] + DavConstants.SEPARATOR_RS + nodes[2], true);
 		
 		// Deeper paths drop the last segment: "/a/b/c" gives "/a/b".
 		String fnod = nodes[3].substring(0, indx);
		return new DropboxFile(nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + fnod, true);
	}
	
	
}
