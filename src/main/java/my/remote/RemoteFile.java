package my.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;
import app.resources.ResourceIds;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.adbanner.PathUtil;

import s4.m_2;
import s4.y_2;

import v4.r_2;
import v4.t_2;

public class RemoteFile implements CloudFile {
   String path;
   Long size;
   Long lastModified;
   Boolean isDirectory;
   boolean valid;
   int status = DavConstants.STATUS_NONE;
   final int maxAgeSeconds = 120;
   final int retryCount = 10;
   final int retryDelay = 5;
   long lastAccess;
   q5.c_2 fileHandle;
   

	
	private void listChildren(ArrayList out, EntryFilter f) {
		// Paths split into at least three parts; parts[3], when present, is the path under the
		// remote root, and fewer than four parts means the root itself.
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try {
			status = DavConstants.STATUS_OK;
			List<m_2> entries;
			synchronized (tree) {
				if (parts.length < 4) entries = tree.l0(null);
				else entries = tree.l0(toRemotePath(parts[3]));
			}
			if (entries == null || entries.size() == 0) {
				if (parts.length >= 4 && !tree.i0(parts[3])) status = DavConstants.FLAG_ENCODE; // Not Found
				release();
				return;
			}
			for (m_2 entry : entries) {
				String name = entry.a();
				// "." and ".." are never returned as children.
				if (".".equals(name) || "..".equals(name)) continue;
				boolean isDir = b5.c_2.a_2.c(entry.d(), r4.a_2.FILE_ATTRIBUTE_DIRECTORY);
				if (f != null && !f.accept(name, true, !isDir)) continue;
				// Children of the root get a leading "/", which toRemotePath strips again, e.g.
				// "a" becomes "/a" and deeper entries become "/a/b".
				String childRelPath = parts.length < 4 ? "/" + entry.a() : parts[3] + "/" + entry.a();
				// The third part is always rebuilt as "-", matching getLocalFile; the time is cut
				// to whole thousands, e.g. 12345 gives 12000.
				out.add(new RemoteFile(parts[0] + DavConstants.SEPARATOR_RS + parts[1] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + childRelPath, isDir, entry.c(), entry.e().g()/1000 * 1000L));
			}
		} catch (t_2 e) {
			if (e.a().equals(q4.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			} else {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
		}
		catch (Exception e) {
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		}
		release();
	}

	private void createFileAt(String fileRelPath) {
		try (r5.b_2 fd = tree.n0(fileRelPath, EnumSet
							.of(p4.a_2.MAXIMUM_ALLOWED), EnumSet
							.of(r4.a_2.FILE_ATTRIBUTE_NORMAL), EnumSet
							.of(r_2.FILE_SHARE_DELETE, r_2.FILE_SHARE_WRITE, r_2.FILE_SHARE_READ),
					v4.b_2.FILE_OPEN, EnumSet.of(v4.c_2.FILE_NON_DIRECTORY_FILE));) {
			fd.a();
		}
	}

	private void deleteTree(String dirRelPath, boolean recursive) {
		if (recursive) {
			List<m_2> entries = tree.l0(dirRelPath);
			for (m_2 entry : entries) {
				// Skipping "." and ".." keeps the recursion from revisiting this directory or its
				// parent.
				if (entry.a().equals(".") || entry.a().equals("..")) {
					continue;
				}
				// Children here are joined with a backslash, unlike the "/" used in listChildren.
				String path = dirRelPath + "\\" + entry.a();
				boolean isDir = b5.c_2.a_2.c(entry.d(), r4.a_2.FILE_ATTRIBUTE_DIRECTORY);
				if (isDir) { 
					deleteTree(path, true);
				}
				else {
					createFileAt(path);
				}
			}
			// Depth first: all children are handled before the directory itself, which is opened
			// with FILE_DIRECTORY_FILE.
			deleteTree(dirRelPath, false);
		} else {
			try (r5.b_2 fd = tree.n0(dirRelPath, EnumSet
						.of(p4.a_2.MAXIMUM_ALLOWED), EnumSet
						.of(r4.a_2.FILE_ATTRIBUTE_DIRECTORY), EnumSet
						.of(r_2.FILE_SHARE_DELETE, r_2.FILE_SHARE_WRITE, r_2.FILE_SHARE_READ),
						v4.b_2.FILE_OPEN, EnumSet.of(v4.c_2.FILE_DIRECTORY_FILE));) {
				fd.a();
			}
		}
	}

	private void release() {
	}

	@Override
	public void close() {
		release();
	}

   public static void closeSession() {
		try {
			client.close();
		} catch (Exception ex) {
		}
		// Both fields are cleared even if close throws, so the next ensureConnected builds a fresh
		// client.
		tree = null;
		client = null;
	}

	private Throwable rootCause(Throwable th) {
		if (th.getCause() == null) {
			return th;
		}
		return rootCause(th.getCause());
	}
	
	private String toRemotePath(String p) {
		// "." is treated like the root and maps to null.
		if (".".equals(p)) return null;
		if (p.charAt(0) == '/')
			return p.substring(1);
		return p;
	}

   static j5.c_2 client;
   static r5.c_2 tree;
   // returns true if the share is connected after this call

	synchronized boolean connectWithProgress(TextView tv, Activity main, boolean deviceMatch) {
			// The static field is read once so the lock is taken on a non-null object even if
			// closeSession clears tree meanwhile.
			r5.c_2 current = tree;
			boolean connected;
			if (current != null) {
				synchronized (current) {
					connected = tree.y();
				}
			} else {
				connected = false;
			}
			if (!connected) { 
				j5.d_2.b_2 builder = j5.d_2.s()
												.s(maxAgeSeconds, TimeUnit.SECONDS)
												.v(10L, TimeUnit.SECONDS)
												.o(5L, TimeUnit.SECONDS)
												.l(10L, TimeUnit.SECONDS)

												.r(128 * 1024)
												.k(128 * 1024);
				if (deviceMatch) {
					builder.i(true);
				}
				j5.d_2 c = builder.a();
				client = new j5.c_2(c);
				// A null tv means no progress display, and connect then resolves the path through
				// PathUtil.resolveRemote; otherwise the path is used as it stands.
				boolean cancel = tv == null;
				// At most two attempts; the second one first updates the progress text on the UI
				// thread.
				boolean st = connect(!cancel);
				if (!st) {
					// tell the user before the second attempt
					if (!cancel && main != null) {
						main.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tv.setText(ResourceIds.connecting2);
								}
							}
						);
					}
					st = connect(!cancel);
				}
				return st;
			}
			return true;
	}

	private boolean connect(boolean existingAttempts) {
		String resolvedPath = existingAttempts ? path : PathUtil.resolveRemote(path);
		if (resolvedPath == null) {
			return false;
		}
		ServerUrl source = ServerUrl.parse(resolvedPath);
		status = DavConstants.STATUS_NONE;
		boolean hasConnectionError = false;
		boolean hasAuthError = false;
        synchronized (client) {
			try {
				m5.a_2 authenticatedSession = client.b(source.host, source.port);
				// Each flag is set only after the step above it succeeds, so the catch can tell
				// the stage that failed: the connection stage, then the authentication stage
				// (reported as STATUS_UNAUTHORIZED), then anything later.
				hasConnectionError = true;
				fileHandle = authenticatedSession.f(source.anonymous ? k5.b_2.a() : new k5.b_2(source.user, source.password.toCharArray(), null));
				hasAuthError = true;
				tree = (r5.c_2)fileHandle.b(toRemotePath(source.path));
				lastAccess = SystemClock.uptimeMillis();
				status = DavConstants.STATUS_OK;
				return true;
			} catch (Exception ex) {
				Throwable r = rootCause(ex);
				// Only an exact class match on the innermost cause gives FLAG_BIT8; subclasses
				// fall through to STATUS_ERROR.
				if (!hasConnectionError) status = r.getClass().equals(t4.b_2.class) ? DavConstants.FLAG_BIT8 : DavConstants.STATUS_ERROR;
				else if (!hasAuthError) status = DavConstants.STATUS_UNAUTHORIZED;
				else status = DavConstants.STATUS_ERROR;
				// The client is closed on every failure, but the static field keeps pointing at it
				// until the next connect replaces it.
				try {
					client.close();
				} catch (Exception ex2) {
				}
				return false;
			}
		}
	}

	String describeConnection() {
		try {
			m5.a_2 conn = fileHandle.f();
			m5.c_2 info = conn.T();
			z4.g_2 cred = conn.R().e();
			if (cred != null) {
				return info.a().toString() + "\n" + cred.b();
			}
			return info.a().toString();
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean deleteRemote() {
		if (!ensureConnected()) return false;
		status = DavConstants.STATUS_OK;
		try {
			String[] parts = path.split(DavConstants.SEPARATOR_RS);
			// The root is never deleted; this returns false and status stays STATUS_OK.
			if (parts.length < 4) return false;
			if (isDirectory) deleteTree(toRemotePath(parts[3]), true);
			else createFileAt(toRemotePath(parts[3]));
			return true;
		} catch (t_2 e) {
			// An entry that is already gone counts as deleted.
			if (e.a().equals(q4.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				return true;
			}
		}
		catch (Exception ex) {
		}
		status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		return false;
	}

   private void refreshAttributes() {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try {
			if (parts.length < 4) { // share root
				isDirectory = true;
				r5.b_2 rfp = tree.o0(null, EnumSet
							.of(p4.a_2.FILE_READ_ATTRIBUTES, p4.a_2.FILE_READ_EA), null, r_2.e,
							v4.b_2.FILE_OPEN, null);
				lastModified = rfp != null ? rfp.b(s4.e_2.class).e().g()/1000 * 1000L : 0L;
				size = 0L;
			} else {
				synchronized (tree) {
					String relPath = toRemotePath(parts[3]);
					if (isDirectory) {
						r5.b_2 rfp = tree.o0(relPath, EnumSet
									.of(p4.a_2.FILE_READ_ATTRIBUTES, p4.a_2.FILE_READ_EA), null, r_2.e,
									v4.b_2.FILE_OPEN, null);
						if (rfp != null) {
							lastModified = rfp.b(s4.e_2.class).e().g()/1000 * 1000L;
							size = 0L;
						} else {
							status = DavConstants.FLAG_ENCODE;
							lastModified = 0L;
							size = 0L;
						}
					} else {
						r5.b_2 rfp = tree.p0(relPath, EnumSet
										.of(p4.a_2.FILE_READ_ATTRIBUTES, p4.a_2.FILE_READ_EA), null, r_2.e,
										v4.b_2.FILE_OPEN, null);
						if (rfp != null) {
							lastModified = rfp.b(s4.e_2.class).e().g()/1000L * 1000L;
							// Only plain files get a real size; directories and the root report 0.
							size = rfp.b(y_2.class).a();
						} else {
							status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
							lastModified = 0L;
							size = 0L;
						}
					}

				}
			}
			valid = true;
			release();
		} catch (t_2 e) {
			if (q4.a_2.STATUS_OBJECT_NAME_NOT_FOUND.equals(e.a())) status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
			else status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			valid = false;
			lastModified = 0L;
			size = 0L;
		}
		catch (Exception e) {
			lastModified = 0L;
			size = 0L;
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			valid = false;
		}
	}

   List listRaw() {
		if (!ensureConnected()) {
			return null;
		}
		synchronized (tree) {
			return tree.l0(null);
		}
	}

	@Override
	public int getKind() {
		return status;
	}

	@Override
	public String getAbsolutePath() {
		return path;
	}

	@Override
	public File getLocalFile(Context ctx) {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		// The third part is always "-" here, so the same entry maps to one local file whatever it
		// held.
		parts[2] = "-";
		return PathUtil.buildLocalFile(ctx, parts);
	}

	@Override
	public boolean isFolder() {
		return isDirectory;
	}

	@Override
	public boolean writeFrom(InputStream in) {
		return true;
	}

	@Override
	public CloudFile parent() {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (parts.length < 4) return this;
		int sep = parts[3].lastIndexOf('/');
		// A slash at index 0 means the parent is the root, e.g. "/a" gives the three-part root
		// path and "/a/b" gives "/a".
		if (sep == 0) return new RemoteFile(parts[0] + DavConstants.SEPARATOR_RS + parts[1] + DavConstants.SEPARATOR_RS + parts[2], true);
		return new RemoteFile(parts[0] + DavConstants.SEPARATOR_RS + parts[1] + DavConstants.SEPARATOR_RS + parts[2] + DavConstants.SEPARATOR_RS + parts[3].substring(0, sep), true);
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public void setLastModifiedTime(long lastModified) {
		this.lastModified = lastModified;
	}

	private boolean refreshIfStale() {
		// With maxAgeSeconds at 120 the limit is 118, compared against the uptime-millisecond gap
		// since lastAccess.
		if (!valid || SystemClock.uptimeMillis() - lastAccess > (long)maxAgeSeconds - 2L) { 
			// On the main thread the refresh runs on a worker and is awaited for at most
			// THREAD_JOIN_MS; after a timeout the worker may still update the fields later.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread th = new Thread(new Runnable() {
								@Override
								public void run() {
									refreshAttributes();
									boolean tmp = valid;
								}
							}
						);
					th.start();
					th.join(DavConstants.THREAD_JOIN_MS);
				} catch (Exception ex) {
				}
			} else {
				refreshAttributes();
			}
		}
		return valid;
	}

   @Override
   public long getLastModified() {
		// A cached value is returned without any refresh; only instances built without attributes
		// ever fetch them.
		if (lastModified != null) return lastModified;
		refreshIfStale();
		return lastModified != null ? lastModified : 0L;
	}

   @Override
   public long size() {
		if (size != null) return size;
		refreshIfStale();
		return size != null ? size : 0L;
	}

	@Override
	public InputStream openInputStream2(long offset, long size) {
		lastAccess = SystemClock.uptimeMillis();
		if (!ensureConnected()) return null;
		if (tree == null) {
			return null;
		}
		status = DavConstants.STATUS_OK;
		try {
			r5.d_2 rfp = tree.p0(toRemotePath(path.split(DavConstants.SEPARATOR_RS)[3]), EnumSet
										.of(p4.a_2.FILE_READ_DATA), null, EnumSet
										.of(r_2.FILE_SHARE_READ), v4.b_2.FILE_OPEN, null);
			if (rfp != null) {
				// The stream starts at offset only when both offset and size are positive,
				// otherwise at 0.
				return offset > 0L && size > 0L ? rfp.c(offset) : rfp.c(0L);
			}
			return null;
		} catch (t_2 e) {
			if (e.a().equals(q4.a_2.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
				return null;

			}
		}
		catch (Exception ex) {
		}
		status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		return null;
	}

   boolean ensureConnected() {
		return connectWithProgress(null, null, false);
	}

	public RemoteFile(String path, long size, long lastModified) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
		this.lastAccess = System.currentTimeMillis();
		this.isDirectory = false;
		this.valid = true;
		this.status = 0;
	}

	public RemoteFile(String path, boolean isDirectory, long size, long lastModified) { // listing
		this.path = path;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		this.size = size;
		this.valid = true;
		this.status = 0;
	}

	public RemoteFile(String path, boolean isDirectory) {
		this.path = path;
		this.isDirectory = isDirectory;
	}

	@Override
	public boolean delete() {
		lastAccess = SystemClock.uptimeMillis();
		// An array lets the worker hand back its result; if the join times out this returns false.
		boolean[] ret = new boolean[1];
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								ret[0] = deleteRemote();
							}
						}
					);
				th.start();
				th.join(DavConstants.THREAD_JOIN_MS);
			} catch (Exception ex) {
			}
		} else {
			ret[0] = deleteRemote();
		}
		return ret[0];
	}

	@Override
	public String getMimeType() {
		return null;
	}

	@Override
	public List listFiltered(EntryFilter f) {
		lastAccess = SystemClock.uptimeMillis();
		ArrayList<CloudFile> out = new ArrayList<CloudFile>();
		// After THREAD_JOIN_MS the list is returned even if the worker has not finished filling
		// it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								listChildren(out, f);
							}
						}
					);

				th.start();
				th.join(DavConstants.THREAD_JOIN_MS);
			} catch (InterruptedException ex) {
			}
		} else {
			listChildren(out, f);
		}
		return out;
	}

	@Override
	public String getValue2() {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (parts.length < 4) return "";
		String s = parts[3];
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public int type() {
		return DavConstants.FLAG_BIT256_B;
	}

	@Override
	public int hashCode() {
		// Hash and equality depend on path alone, so two instances for one path are equal whatever
		// their cached attributes.
		return path.hashCode();
	}

	@Override
	public boolean equals(Object otherRaw) {
		if (otherRaw == null) return false;
		if (!(otherRaw instanceof RemoteFile)) return false;
		RemoteFile other = (RemoteFile)otherRaw;
		return path.equals(other.path);
	}


}
