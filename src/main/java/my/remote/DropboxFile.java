package my.remote;

import android.os.Looper;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.a0_2;
import com.dropbox.core.v2.files.c0_2;
import com.dropbox.core.v2.files.n_2;
import com.dropbox.core.v2.files.w_2;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DropboxSession;
import app.jaltetia.EntryFilter;

import d2.a1_2;
import d2.e1_2;
import d2.h1_2;
import d2.i1_2;
import d2.j1_2;
import d2.l_2;
import d2.p1_2;
import d2.r1_2;
import d2.r_2;

import i1.o_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.adbanner.BackupUtils;
import my.adbanner.PathUtil;

public class DropboxFile implements CloudFile
{
	String path;
	com.dropbox.core.v2.DbxClientV2 client;
	Boolean folder;
	boolean loaded;
	Long modified;
	Long size;
	int status = DavConstants.FLAG_INITIAL;
	int kind;

	
	public DropboxFile(String path, boolean folder)
	{
		this.path = path;
		this.folder = folder;
		kind = detectKind();
	}
	
	/**
	 * Listings use this constructor so entries start loaded with status 0 and need no metadata
	 * request.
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
	
	

	@Override
	public boolean delete()
	{
		final  boolean[] ret = new boolean[1];
	
		// Network calls are not allowed on the Android main thread, so the check runs on a worker
		// and waits at most THREAD_JOIN_MS. On timeout ret[0] stays false.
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
		if (!ensureClient()) return false;
		status = DavConstants.STATUS_OK;
		try {
			String[] nodes = path.split(DavConstants.SEPARATOR_RS);
			
			// The account root (fewer than four nodes) always reports false.
			if (nodes.length < 4) return false;
			
			// Entries of the FLAG_BIT1073M kind always report false.
			if ((kind & DavConstants.FLAG_BIT1073M) != 0)  return false;
			
			com.dropbox.core.v2.files.e_2 op;
			
			if ((kind & DavConstants.FLAG_BIT536M) != 0) {
			
				// nodes[3] starts with '/', so searching from index 1 splits off the first segment
				// as the shared name: "/Team/docs/a.txt" gives indx 5, name "/Team" and rest
				// "/docs/a.txt". -1 means a single segment.
				int indx = nodes[3].indexOf('/', 1);
				
				if (indx <= 0) return false;
				
				String a = nodes[3].substring(indx);
				
				// The cache key joins nodes[0] and nodes[2] with a tab, so names resolved under
				// one of those pairs are never reused for another.
				String id = StringMapCache.get(nodes[0] +"\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);
				
				if (id == null) {
					status = DavConstants.FLAG_BIT64;
					return false;
				}
				
				op = client.withPathRoot(
					v1.a_2.c(id)
					).files().b(a);
				
			} else {
				String a = normalizePath(nodes[3]);
				
				op = client.files().b(a);
			}
			
			if (op != null) {
				if (folder && op.a() instanceof n_2){
					return true;
				} else if (! folder && op.a() instanceof FileMetadata) {
					return true;
				} else {
					return false;
				}
			} else return false;
			
		} catch (Exception e) {
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		}
		return false;
	}
	private String normalizePath(String path){
		// "." maps to null before it is used as the request path.
		return  ".".equals(path) ? null : path;
	}

	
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
	
	private void loadMetadata()
	{
		
		
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		 
    	 if (!ensureClient()) return;
    	 try {
				 
        	 // An account root has no metadata request and is treated as an empty folder.
        	 if (nodes.length < 4) {
        	 	folder = true;
        	 	this.modified = 0l;
        	 	this.size = 0l;
        	 	
        	 } else {
	
                 synchronized (client) {

					String a = normalizePath(nodes[3]);



					if ((kind & DavConstants.FLAG_BIT1073M) != 0) {

						String rootId = PathUtil.stripScheme(nodes[0]);
						rootId = BackupUtils.decodePath(rootId);

						j1_2 fe;


						int indx = nodes[3].indexOf('/', 1);

						if (indx > 0) {
							fe = client.sharing().f(rootId).b(nodes[3].substring(indx)).a();

						} else {
							fe = client.sharing().f(rootId).a();

						}

						if (fe instanceof l_2) {
							l_2 flfe = (l_2) fe;

							// Times are truncated to whole seconds: 1234567 ms becomes 1234000.
							// Every listing does the same, so values compare equal across code
							// paths.
							this.modified = flfe.d().getTime() / 1000l * 1000l;
							this.size = flfe.e();
						} else {
							this.modified = 0l;
							this.size = 0l;
						}
					} else {

						a0_2 me;

						if ((kind & DavConstants.FLAG_BIT536M) != 0) {

							int indx = nodes[3].indexOf('/', 1);

							if (indx <= 0) {
								String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);

								if (id == null) {
									status = DavConstants.FLAG_BIT64;
									loaded = false;
									return;
								}

								j1_2 fe = client.sharing().f(id).a();

								if (fe instanceof l_2) {
									l_2 lfe = (l_2) fe;

									this.modified = lfe.d().getTime() / 1000l * 1000l;
									this.size = lfe.e();
									loaded = true;
								} else {
									status = DavConstants.FLAG_BIT64;
									loaded = false;
								}
								return;
							}

							String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);

							if (id == null) {
								status = DavConstants.FLAG_BIT64;

								loaded = false;
								return;
							}

							me = client.withPathRoot(
								v1.a_2.c(id)
								).files().g(
								nodes[3].substring(indx)
							);

						} else {
							me = client.files().g(a);
						}

						if (folder) {
							// If the metadata is of the other kind, this cast throws and the
							// general catch records FLAG_BIT64 with loaded left false.
							n_2 fder = (n_2) me;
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
        	
			// The client is released only on success; the failure branches keep it for the next
			// call.
			loaded = true;
			clearClient();
			 
		 }  catch (z1.d_2 de) {
			this.modified = 0l;
			this.size = 0l;
			 status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			 loaded = false;
		 } catch (Exception e) {
			this.modified = 0l;
			this.size = 0l;
			status = DavConstants.STATUS_OK
			| DavConstants.FLAG_BIT64
			;
			loaded = false;
		}
	}

	@Override
	public int getKind()
	{
		// Returns the status flags of the last request, not the kind; type() returns the kind.
		return status;
	}
	
	@Override
	public long size()
	{
	
		// A cached value wins; 0 is returned when loading fails or times out.
		if (size != null) return size.longValue();
		ensureLoaded();
		if (size != null ) return size.longValue();
		return 0l;
	}
	
	private boolean ensureLoaded()
	{
		if (!loaded) {
			// The wait is bounded, so loaded may still be false on return and callers fall back to
			// defaults.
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
			if ((kind & DavConstants.FLAG_BIT536M) != 0) {
				String k = key.substring(1);


				try {
					List<e1_2> fel = client.sharing().k().a();
					for (e1_2 fe : fel) {
						if (fe.a().equals(k)) {
							map.put(key, fe.b());
							return fe.b();
						}
					}

					List<a1_2> lfl = client.sharing().m().a();
					for (a1_2 fe : lfl) {
						if (fe.a().equals(k)) {
							map.put(key, fe.b());
							return fe.b();
						}
					}


				} catch (Exception e) {
				}
			}
			return null;
		} 
	};
	
	private void clearClient()
	{
		client = null;
		
	}
	
	

	@Override
	public String getValue2()
	{
		String nodes[] = path.split(DavConstants.SEPARATOR_RS);
		
		if (nodes.length < 4) return "";
		String k  = nodes[3]; 
		
		// Returns the last segment: "/a/b.txt" gives "b.txt". The root gives "".
		return k.substring(k.lastIndexOf('/')+1);
		
		
	}


	@Override
	public long getLastModified()
	{
		if (modified != null) return modified;
		ensureLoaded();
		if (modified != null) return modified; 
		return 0l;
		
	}

	@Override
	public java.io.File getLocalFile(android.content.Context ctx)
	{
		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		// nodes[1] is overwritten with "-" so the local file does not depend on that node; the
		// path needs at least two nodes.
		nodes[1] = "-";
		return PathUtil.localFile(ctx, nodes);
		
	}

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

	@Override
	public java.io.InputStream openInputStream2(final long begin, final long length)
	{
		if (!ensureClient()) return null;
		if (client == null) return null;
		status = DavConstants.STATUS_OK;
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		try {

			if ((kind & DavConstants.FLAG_BIT536M) != 0) {

				int indx = nodes[3].indexOf('/', 1);

				if (indx > 0) {

					String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);

					if (id == null) {
						status = DavConstants.FLAG_BIT64;
						return null;
					}

					// A ranged read needs begin >= 0 and length > 0; anything else downloads the
					// whole entry.
					if (begin >= 0L && length > 0l) {

						com.dropbox.core.v2.files.a_2 s = client.withPathRoot(
							v1.a_2.c(id)
							).files();

						return s.e(
							nodes[3].substring(indx)
						).b(begin, length).c().getInputStream();


					}

					return client.withPathRoot(
						v1.a_2.c(id)
						).files().d(
						nodes[3].substring(indx)
					).getInputStream();

				}

				String id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);

				if (id == null) {
					status = DavConstants.FLAG_BIT64;
					return null;
				}

				r_2 fder = client.sharing().c(id);

				if (begin >= 0L && length > 0l) {
					return fder.b(begin, length).c().getInputStream();
				} else {
					return fder.c().getInputStream();
				}

			} else if ((kind & DavConstants.FLAG_BIT1073M) != 0) {

				String rootId = PathUtil.stripScheme(nodes[0]);
				rootId = BackupUtils.decodePath(rootId);

				r_2 fder;

				int indx = nodes[3].indexOf('/', 1);

				if (indx > 0) {
					fder = client.sharing().c(rootId).d(nodes[3].substring(indx));
				} else {
					fder = client.sharing().c(rootId);
				}

				if (begin >= 0L && length > 0l) {
					return fder.b(begin, length).c().getInputStream();
				} else {
					return fder.c().getInputStream();
				}


			} else {
				String a = normalizePath(nodes[3]);

				if (begin >= 0L && length > 0l) {
					return client.files().e(a).b(begin, length).c().getInputStream();
				} else {
					return client.files().d(a).getInputStream();
				}
			}

		} catch (Exception e) {
			status =DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
			return null;
		}
	}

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
	
	
	@Override
	public String getMimeType()
	{
		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		
		// The plain kind answers from the path with no request; shared kinds return their owners.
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
				if (!(folder) && indx < 0) {
					j1_2 selector = client.sharing().e(id);
					if (selector != null) {
						List<p1_2> users = client.sharing().h(
							selector.a()).a();
						StringBuilder sb = new StringBuilder();
						for (p1_2 user : users) {
							if (user.a() == d2.b_2.OWNER) 
								sb.append('\n').append(user.b().a()).append('(').append(user.b().b()).append(')');	
						}

						// Owners are joined by newlines as "x(y)" and the leading newline is
						// dropped, so two owners give "x1(y1)\nx2(y2)". null when none match.
						if (sb.length() > 0) return sb.substring(1);
					}
				}
				else  {

				List<r1_2> users = client.sharing().j(
					id).a();
				StringBuilder sb = new StringBuilder();
				for (r1_2 user : users) {
					if (user.a() == d2.b_2.OWNER) 
						sb.append('\n').append(user.b().a()).append('(').append(user.b().b()).append(')');	
				}

				if (sb.length() > 0) return sb.substring(1);
					}
			} catch (Exception e) {}
		}
		
		return null;
	}


	@Override
	public List listFiltered(final EntryFilter ef)
	{
		final ArrayList result = new ArrayList();
		final String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		
		// After a timed-out join the partial list filled so far is returned while the worker may
		// still be adding to it.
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
							listSharedRoot(nodes, result, ef);
						} else if ((kind & DavConstants.FLAG_BIT1073M) != 0) {
							listSharedPath(nodes, result, ef);
						} else {
							listFiles(nodes, result, ef);
						}
					}
				});

				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
			} catch (InterruptedException ie) {}
		} else {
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

	private void listSharedRoot(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {
			
		synchronized (client) {
								
				// Fewer than four nodes is the share root: folders are listed first, then files,
				// each fetched once more for its size and time.
				if (nodes.length < 4) {
							
						List<e1_2> fel = client.sharing().k().a();
							for (e1_2 fe : fel) {
								if (ef != null && !ef.accept(fe.a(), true, false)) continue;
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + fe.a(),
									true													,
									0l
									, 0l));
									// Caching each name with its id here lets later calls skip the
									// linkResolver round trip.
									StringMapCache.put(nodes[0] + "\t" + nodes[2], "/" + fe.a(), fe.b());
								
							}
							
							List<a1_2> lfl = client.sharing().m().a();
							for (a1_2 fe : lfl) {
								l_2 succ = (l_2) client.sharing().b(fe.b()).getResult();
								if (succ != null && (ef == null || ef.accept(succ.b(), true, true))) {
								result.add(new DropboxFile(
									nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + succ.b(),
									false,
									succ.e(),
									succ.d().getTime() / 1000l * 1000l
								));

								StringMapCache.put(nodes[0] + "\t" + nodes[2], "/" + fe.a(), fe.b());
								}
							}
				 } else if (nodes.length == 4) {
				 	int indx = nodes[3].indexOf('/', 1);
					String id;
					String a;

					 if (indx > 0) {
						 a = nodes[3].substring(indx);
						 id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3].substring(0, indx), linkResolver);
					} else {
						 // A single-segment path lists the shared folder's own root, so the
						 // relative path is empty.
						 a = "";
						 id = StringMapCache.get(nodes[0] + "\t" + nodes[2], nodes[3], linkResolver);
					}

					if (id == null) {
						status = DavConstants.FLAG_BIT64;
						return;
					}
				 	
				 	com.dropbox.core.v2.files.a_2 s = client.withPathRoot(
						v1.a_2.c(id)
					).files();
								
					String purged = a;
					
					w_2 re = s.i(purged);
					
					while (true) {
						List<a0_2> chds = re.b();
						for (a0_2 fe : chds) {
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
						
						// Repeats until re.c() is false; each pass appends one batch of children.
						if (!re.c()) break;
						re = s.l(re.a());
						
					}
				}
				
				
		}
		} catch (i1_2 me) {
				// Denied shared-link access is reported as FLAG_ENCODE; every other i1_2 as
				// FLAG_BIT64.
				if (me.c == h1_2.SHARED_LINK_ACCESS_DENIED) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			} else {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
		} catch (Exception e) {
				String msg = e.getMessage();
				// Only an o_2 whose message contains "expired_access_token" past index 0 maps to
				// FLAG_BIT256, the same flag ensureClient sets for an unsupported account.
				if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof o_2) {
					status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
				} else {
					status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
				}
		}
		clearClient();
	}
	
	private void listSharedPath(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {

			synchronized (client) {

				String rootId = BackupUtils.decodePath(nodes[0].substring(6));


				if (nodes.length < 4) {

					j1_2 me =client.sharing().e(rootId);

					if (me instanceof l_2) {
						l_2 flmd = (l_2) me;
						DropboxFile fe = new DropboxFile(
							nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + me.b(),
							false,
							flmd.e(),
							flmd.d().getTime() / 1000l * 1000l
						);
						result.add(fe);

					} else {

						DropboxFile fe = new DropboxFile(
							nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + "/" + me.b(),
							true
							, 0l
							, 0l);
						result.add(fe);

					}
				} else 	if (nodes.length == 4) {

					int indx = nodes[3].indexOf('/', 1);

					String a = indx > 0 ?  nodes[3].substring(indx) : "";

					w_2 re = client.files().j(a)
						.b(
							new c0_2(
								rootId
							))
						.a();


					while (true) {
						List<a0_2> chds = re.b();
						for (a0_2 fe : chds) {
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

						if (!re.c()) break;
						re = client.files().l(re.a());

					}
				}
			}
		} catch (i1_2 me) {
			if (me.c == h1_2.SHARED_LINK_ACCESS_DENIED) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			} else {

				status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof o_2) {
				status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
			} else {
				status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
			}
		}
		clearClient();
	}

	private void listFiles(String[] nodes, ArrayList result, EntryFilter ef)
	{
		try {
			w_2 re;
			synchronized (client) {
				
				if (nodes.length < 4) {
					re = client.files().i("");
				} else {
  					re = client.files().i(normalizePath(nodes[3]));
				}
			}
			List<a0_2> chds;
			chds = re.b();

				if (chds == null || chds.size() == 0) {
					// an empty listing is checked against the folder's own metadata
					if (nodes.length >= 4 && client.files().g(nodes[3]) == null) status = DavConstants.FLAG_ENCODE;
				} else do {
					for (a0_2 fe : chds) {
						String nam = fe.getName();
						// "." and ".." are skipped so the listing never yields itself or its
						// parent.
						if (".".equals(nam) || "..".equals(nam)) continue;
						// Here fil is true for folders, the reverse of the other listing methods,
						// so the filter gets !fil as its third argument and folders are built
						// without size or time.
						boolean fil = fe instanceof n_2;
							if (ef != null && !ef.accept(nam, true, !fil)) continue;
							// Children of the root get "/name"; deeper ones get nodes[3] +
							// "/name".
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

					if (!re.c()) break;
					re = client.files().l(re.a());
					chds = re.b();

				} while (true);
				
		} catch (Exception e) {

				String msg = e.getMessage();
				if (msg != null && msg.indexOf("expired_access_token") > 0 && e instanceof o_2) {
					status = DavConstants.FLAG_BIT256 | DavConstants.STATUS_OK;
				} else {
				status = DavConstants.FLAG_BIT64 | DavConstants.STATUS_OK;
				}
    	}
    	clearClient();
	}
	

	boolean ensureClient()
	{

		if (client != null) {
			status = DavConstants.STATUS_OK;
			return true;
		}

		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
		String[] usr = DropboxSession.findSavedRecord(nodes);

		// No saved record returns false yet leaves status as STATUS_OK.
		if (usr == null) {
			status = DavConstants.STATUS_OK;
			return false;
		}

		if (! DropboxSession.isSupported(usr[1])) {
			status = DavConstants.FLAG_BIT256;
			return false;
		}

		// One retry follows a failed restore; only a second failure sets STATUS_ERROR.
		boolean r = (client = DropboxSession.restoreClient(usr)) != null;

		if (!r) {
			client = DropboxSession.restoreClient(usr);

			r =  client != null;
			status =  r ? DavConstants.STATUS_OK : DavConstants.STATUS_ERROR;
		} else {
			status = DavConstants.STATUS_OK;
		}

		return r;
	}

	@Override
 	public CloudFile parent()
 	{
 		String[] nodes = path.split(DavConstants.SEPARATOR_RS);
 		
 		// The root is its own parent.
 		if (nodes.length < 4) return this;
 		
 		int indx =  nodes[3].lastIndexOf('/');
 		
 		// indx 0 means a direct child of the root, whose parent is the three-node root path
 		// keeping nodes[1] as it is.
 		if (indx == 0) return new DropboxFile(nodes[0] + DavConstants.SEPARATOR_RS + nodes[1] + DavConstants.SEPARATOR_RS + nodes[2], true);
 		
 		// "/a/b" gives the parent "/a", with nodes[1] reset to "-".
 		String fnod = nodes[3].substring(0, indx);
		return new DropboxFile(nodes[0] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + nodes[2] + DavConstants.SEPARATOR_RS + fnod, true);
	}
	
	
}
