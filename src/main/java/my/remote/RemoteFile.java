/*
 * Represents one file or folder on an SMB disk share behind the CloudFile interface, using the
 * smbj client. Every instance shares one static SMBClient and DiskShare. Network operations first
 * call ensureConnected, which builds the client and connects the share when none is live. Paths
 * are split on DavConstants.SEPARATOR_RS, and their fourth part is the path inside the share. Size
 * and modification time are cached and refetched by refreshAttributes when missing or stale, and
 * listing, deleting and refreshing move to a worker thread with a bounded wait when called on the
 * main looper.
 */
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

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.mssmb.SMB1NotSupportedException;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.ntlm.messages.WindowsVersion;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.connection.NegotiatedProtocol;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import my.adbanner.PathUtil;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;

import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;

public class RemoteFile implements CloudFile {
   String path;
   Long size;
   Long lastModified;
   Boolean isDirectory;
   boolean valid;
   /**
    * Network operations overwrite this with STATUS_OK or a combination of flags describing the
    * outcome, and getKind hands it to callers unchanged.
    */
   int status = DavConstants.FLAG_INITIAL;
   /**
    * Used twice: as the SMB client timeout in seconds, and as the window after which cached
    * attributes count as stale in refreshIfStale.
    */
   final int maxAgeSeconds = 120;
   final int retryCount = 10;
   final int retryDelay = 5;
   /**
    * Milliseconds from SystemClock.uptimeMillis, compared against the same clock in
    * refreshIfStale.
    */
   long lastAccess;
   /**
    * Set only by this instance's own connect, so it stays null on instances that never connected
    * themselves, and describeConnection then returns null.
    */
   Session fileHandle;
   

	
	/**
	 * Fills out with one RemoteFile per entry of this folder, or of the share root when the path
	 * has fewer than four parts, and reports the outcome through status.
	 */
	private void listChildren(ArrayList out, EntryFilter f) {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try {
			status = DavConstants.STATUS_OK;
			List<FileIdBothDirectoryInformation> entries;
			// Locks the share object so listings from several instances do not interleave requests
			// on the one shared DiskShare.
			synchronized (tree) {
				if (parts.length < 4) entries = tree.list(null);
				else entries = tree.list(toRemotePath(parts[3]));
			}
			// An empty result is ambiguous, so folderExists tells a missing folder apart from an
			// empty one, and only a missing one gets the flag.
			if (entries == null || entries.size() == 0) {
				if (parts.length >= 4 && !tree.folderExists(toRemotePath(parts[3]))) status = DavConstants.FLAG_ENCODE; // Not Found
				release();
				return;
			}
			for (FileIdBothDirectoryInformation entry : entries) {
				String name = entry.getFileName();
				// Servers report the self and parent entries, and listing them as children would
				// let callers descend into the same folder again.
				if (".".equals(name) || "..".equals(name)) continue;
				boolean isDir = EnumWithValue.EnumUtils.isSet(entry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
				// The filter sees the name, true, and whether the entry is a file. Rejected
				// entries are skipped and never built into objects.
				if (f != null && !f.accept(name, true, !isDir)) continue;
				// For parts[3] "/docs" and entry "x.txt" the child's fourth part is "/docs/x.txt",
				// and at the root it is "/x.txt". The third part of the child path is always "-".
				String childRelPath = parts.length < 4 ? "/" + entry.getFileName() : parts[3] + "/" + entry.getFileName();
				// Write times are cut to whole seconds, so 1234567 ms becomes 1234000, matching
				// how refreshAttributes stores them.
				out.add(new RemoteFile(parts[0] + DavConstants.SEPARATOR_RS + parts[1] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + childRelPath, isDir, entry.getEndOfFile(), entry.getLastWriteTime().toEpochMillis()/1000 * 1000L));
			}
		} catch (SMBApiException e) {
			// A missing name adds the same flag that refreshAttributes and openInputStream2 use
			// for a missing object, and any other failure adds FLAG_BIT64.
			if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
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

	/**
	 * Opens an existing file with shared read, write and delete access and marks it
	 * delete-on-close. Leaving the try block closes the handle, and the server then removes the
	 * file. FILE_OPEN makes a missing file throw instead of creating one.
	 */
	private void createFileAt(String fileRelPath) {
		try (DiskEntry fd = tree.open(fileRelPath, EnumSet
							.of(AccessMask.MAXIMUM_ALLOWED), EnumSet
							.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), EnumSet
							.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ),
					SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));) {
			fd.deleteOnClose();
		}
	}

	/**
	 * Removes children depth-first before the folder itself, because the folder's own
	 * delete-on-close handle is opened only after its contents are gone.
	 */
	private void deleteTree(String dirRelPath, boolean recursive) {
		if (recursive) {
			List<FileIdBothDirectoryInformation> entries = tree.list(dirRelPath);
			for (FileIdBothDirectoryInformation entry : entries) {
				if (entry.getFileName().equals(".") || entry.getFileName().equals("..")) {
					continue;
				}
				// Child paths inside the share are joined with a backslash, the separator SMB
				// uses.
				String path = dirRelPath + "\\" + entry.getFileName();
				boolean isDir = EnumWithValue.EnumUtils.isSet(entry.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
				if (isDir) { 
					deleteTree(path, true);
				}
				else {
					// Files are removed through createFileAt, which marks them delete-on-close.
					createFileAt(path);
				}
			}
			// The second call opens the now-emptied folder as a directory and marks it
			// delete-on-close.
			deleteTree(dirRelPath, false);
		} else {
			try (DiskEntry fd = tree.open(dirRelPath, EnumSet
						.of(AccessMask.MAXIMUM_ALLOWED), EnumSet
						.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY), EnumSet
						.of(SMB2ShareAccess.FILE_SHARE_DELETE, SMB2ShareAccess.FILE_SHARE_WRITE, SMB2ShareAccess.FILE_SHARE_READ),
						SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));) {
				fd.deleteOnClose();
			}
		}
	}

	private void release() {
	}

	@Override
	public void close() {
		release();
	}

   /**
    * Closes the shared client and drops both statics, so the next ensureConnected builds a new
    * client and share. Errors while closing are ignored.
    */
   public static void closeSession() {
		try {
			client.close();
		} catch (Exception ex) {
		}
		tree = null;
		client = null;
	}

	/**
	 * Follows getCause down to the innermost throwable. connect uses this to spot an
	 * SMB1NotSupportedException wrapped inside other exceptions.
	 */
	private Throwable rootCause(Throwable th) {
		if (th.getCause() == null) {
			return th;
		}
		return rootCause(th.getCause());
	}
	
	/**
	 * "." maps to null, which the share calls treat as the share root. A leading slash is dropped,
	 * so "/docs/a" becomes "docs/a".
	 */
	private String toRemotePath(String p) {
		if (".".equals(p)) return null;
		if (p.charAt(0) == '/')
			return p.substring(1);
		return p;
	}

   /**
    * Process-wide connection state shared by every RemoteFile. connect replaces both fields, and
    * closeSession clears them.
    */
   static SMBClient client;
   static DiskShare tree;
   // returns true if the share is connected after this call

	synchronized boolean connectWithProgress(TextView tv, Activity main, boolean deviceMatch) {
		// Holding the class lock makes the check-then-connect step atomic across all instances, so
		// only one thread builds a new client at a time.
		synchronized (RemoteFile.class) {
			DiskShare current = tree;
			boolean connected;
			// The liveness check locks the current share object, the same lock that listing and
			// refreshing hold while they use it.
			if (current != null) {
				synchronized (current) {
					connected = current.isConnected();
				}
			} else {
				connected = false;
			}
			if (!connected) { 
				// The general timeout is maxAgeSeconds (120 s), with 10 s read and transact
				// timeouts, a 5 s write timeout and 128 KiB (131072-byte) buffers.
				SmbConfig.Builder builder = SmbConfig.builder()
												.withTimeout(maxAgeSeconds, TimeUnit.SECONDS)
												.withReadTimeout(10L, TimeUnit.SECONDS)
												.withWriteTimeout(5L, TimeUnit.SECONDS)
												.withTransactTimeout(10L, TimeUnit.SECONDS)

												.withReadBufferSize(128 * 1024)
												.withWriteBufferSize(128 * 1024);
				// Multi-protocol negotiation is enabled only when the caller passes deviceMatch.
				// ensureConnected passes false.
				if (deviceMatch) {
					builder.withMultiProtocolNegotiate(true);
				}
				SmbConfig c = builder.build();
				client = new SMBClient(c);
				// A null tv means no progress display, and connect then resolves the path through
				// PathUtil.resolveCredentials; otherwise the path is used as it stands.
				boolean cancel = tv == null;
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
					// A single retry. The result of this second attempt is returned whether or not
					// it succeeds.
					st = connect(!cancel);
				}
				return st;
			}
			return true;
		}
	}

	/**
	 * Resolves the path, parses host, port, credentials and share name from it, then connects,
	 * authenticates and opens the share. On success it stores the session and the share.
	 */
	private boolean connect(boolean existingAttempts) {
		String resolvedPath = existingAttempts ? path : PathUtil.resolveCredentials(path);
		if (resolvedPath == null) {
			return false;
		}
		ServerUrl source = ServerUrl.parse(resolvedPath);
		status = DavConstants.FLAG_INITIAL;
		boolean hasConnectionError = false;
		boolean hasAuthError = false;
        synchronized (client) {
			try {
				Connection authenticatedSession = client.connect(source.host, source.port);
				// From here on, a failure counts as an authentication problem rather than a
				// connection problem.
				hasConnectionError = true;
				fileHandle = authenticatedSession.authenticate(source.anonymous ? AuthenticationContext.anonymous() : new AuthenticationContext(source.user, source.password.toCharArray(), null));
				hasAuthError = true;
				tree = (DiskShare)fileHandle.connectShare(toRemotePath(source.path));
				lastAccess = SystemClock.uptimeMillis();
				status = DavConstants.STATUS_OK;
				return true;
			} catch (Exception ex) {
				Throwable r = rootCause(ex);
				// Failure before the TCP connect maps to FLAG_BIT8 when the root cause is
				// SMB1NotSupportedException, otherwise to STATUS_ERROR. Failure during
				// authentication maps to STATUS_UNAUTHORIZED, and failure while opening the share
				// maps to STATUS_ERROR.
				if (!hasConnectionError) status = r.getClass().equals(SMB1NotSupportedException.class) ? DavConstants.FLAG_BIT8 : DavConstants.STATUS_ERROR;
				else if (!hasAuthError) status = DavConstants.STATUS_UNAUTHORIZED;
				else status = DavConstants.STATUS_ERROR;
				try {
					// The failed client is closed, but the static field still points at it until
					// the next connectWithProgress replaces it.
					client.close();
				} catch (Exception ex2) {
				}
				return false;
			}
		}
	}

	/**
	 * Returns the negotiated dialect, followed by a newline and the server's Windows version when
	 * the server reported one. Any exception yields null.
	 */
	String describeConnection() {
		try {
			Connection conn = fileHandle.getConnection();
			NegotiatedProtocol info = conn.getNegotiatedProtocol();
			WindowsVersion cred = conn.getConnectionContext().getWindowsVersion();
			if (cred != null) {
				return info.getDialect().toString() + "\n" + cred;
			}
			return info.getDialect().toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * A share root is never deleted. Folders go through deleteTree and files through createFileAt.
	 */
	private boolean deleteRemote() {
		if (!ensureConnected()) return false;
		status = DavConstants.STATUS_OK;
		try {
			String[] parts = path.split(DavConstants.SEPARATOR_RS);
			if (parts.length < 4) return false;
			if (isDirectory) deleteTree(toRemotePath(parts[3]), true);
			else createFileAt(toRemotePath(parts[3]));
			return true;
		} catch (SMBApiException e) {
			// An object that is already gone counts as deleted, and status stays STATUS_OK.
			if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
				return true;
			}
		}
		catch (Exception ex) {
		}
		status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		return false;
	}

   /**
    * Fetches the write time, and for files the end-of-file size, then marks the cache valid.
    * isDirectory decides whether the path is opened as a folder or as a file.
    */
   private void refreshAttributes() {
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try {
			// The share root is treated as a folder of size 0, with its write time read from the
			// root directory handle.
			if (parts.length < 4) { // share root
				isDirectory = true;
				DiskEntry rfp = tree.openDirectory(null, EnumSet
							.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
							SMB2CreateDisposition.FILE_OPEN, null);
				lastModified = rfp != null ? rfp.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000 * 1000L : 0L;
				if (rfp != null) rfp.close();
				size = 0L;
			} else {
				synchronized (tree) {
					String relPath = toRemotePath(parts[3]);
					if (isDirectory) {
						DiskEntry rfp = tree.openDirectory(relPath, EnumSet
									.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
									SMB2CreateDisposition.FILE_OPEN, null);
						if (rfp != null) {
							lastModified = rfp.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000 * 1000L;
							rfp.close();
							size = 0L;
						} else {
							status = DavConstants.FLAG_ENCODE;
							lastModified = 0L;
							size = 0L;
						}
					} else {
						DiskEntry rfp = tree.openFile(relPath, EnumSet
										.of(AccessMask.FILE_READ_ATTRIBUTES, AccessMask.FILE_READ_EA), null, SMB2ShareAccess.ALL,
										SMB2CreateDisposition.FILE_OPEN, null);
						if (rfp != null) {
							lastModified = rfp.getFileInformation(FileBasicInformation.class).getLastWriteTime().toEpochMillis()/1000L * 1000L;
							size = rfp.getFileInformation(FileStandardInformation.class).getEndOfFile();
							rfp.close();
						} else {
							status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
							lastModified = 0L;
							size = 0L;
						}
					}

				}
			}
			// Reached even when an open returned null, so valid becomes true with the zeroed
			// values.
			valid = true;
			release();
		} catch (SMBApiException e) {
			if (NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.equals(e.getStatus())) status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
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

   /**
    * Raw listing of the share root, or null when no connection could be made.
    */
   List listRaw() {
		if (!ensureConnected()) {
			return null;
		}
		synchronized (tree) {
			return tree.list(null);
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
		// Replacing the third part with "-" gives the same local file for this object and for the
		// children built in listChildren, which also carry "-".
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		parts[2] = "-";
		return PathUtil.localFile(ctx, parts);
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
		// A share root is its own parent. For "/docs" the parent is the share root with three
		// parts, and for "/docs/a" it is "/docs". The parent is always marked as a folder.
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (parts.length < 4) return this;
		int sep = parts[3].lastIndexOf('/');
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

	/**
	 * On the main looper the refresh runs on a worker, and the wait is capped at THREAD_JOIN_MS.
	 * If the worker is still running, the old valid value is returned.
	 */
	private boolean refreshIfStale() {
		// With maxAgeSeconds at 120 the limit is 118 seconds, compared against the uptime gap
		// since lastAccess.
		if (!valid || SystemClock.uptimeMillis() - lastAccess > ((long)maxAgeSeconds - 2L) * 1000L) { 
			if (Looper.myLooper() == Looper.getMainLooper()) {
				try {
					Thread th = new Thread(new Runnable() {
								@Override
								public void run() {
									refreshAttributes();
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
		// Only a null cache triggers a refresh. Values set by a constructor or by
		// setLastModifiedTime are returned without checking age.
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

	/**
	 * Opens the file for reading with shared read access and wraps it in a SmbInputStream. Missing
	 * objects set the not-found flag, and every other failure, including a path with no fourth
	 * part, sets FLAG_BIT64.
	 */
	@Override
	public InputStream openInputStream2(long offset, long size) {
		lastAccess = SystemClock.uptimeMillis();
		if (!ensureConnected()) return null;
		if (tree == null) {
			return null;
		}
		status = DavConstants.STATUS_OK;
		try {
			com.hierynomus.smbj.share.File rfp = tree.openFile(toRemotePath(path.split(DavConstants.SEPARATOR_RS)[3]), EnumSet
										.of(AccessMask.FILE_READ_DATA), null, EnumSet
										.of(SMB2ShareAccess.FILE_SHARE_READ), SMB2CreateDisposition.FILE_OPEN, null);
			if (rfp != null) {
				// The offset is honoured only when both offset and size are positive. Offset 100
				// with size 0 starts reading at 0.
				return offset > 0L && size > 0L ? new SmbInputStream(rfp, offset) : new SmbInputStream(rfp, 0L);
			}
			return null;
		} catch (SMBApiException e) {
			if (e.getStatus().equals(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)) {
				status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
				return null;

			}
		}
		catch (Exception ex) {
		}
		status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		return null;
	}

   /**
    * A null TextView makes connect resolve credentials through PathUtil, and deviceMatch false
    * leaves multi-protocol negotiation off.
    */
   boolean ensureConnected() {
		return connectWithProgress(null, null, false);
	}

	/**
	 * Builds a file entry with known attributes that counts as valid, so the getters use these
	 * values directly.
	 */
	public RemoteFile(String path, long size, long lastModified) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
		this.lastAccess = System.currentTimeMillis();
		this.isDirectory = false;
		this.valid = true;
		this.status = 0;
	}

	/**
	 * Used for listing results. Both attributes are set, so the getters never refresh, even though
	 * lastAccess stays 0.
	 */
	public RemoteFile(String path, boolean isDirectory, long size, long lastModified) { // listing
		this.path = path;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
		this.size = size;
		this.valid = true;
		this.status = 0;
	}

	/**
	 * Leaves size, lastModified and valid unset, so the first getter call runs refreshAttributes.
	 */
	public RemoteFile(String path, boolean isDirectory) {
		this.path = path;
		this.isDirectory = isDirectory;
	}

	@Override
	public boolean delete() {
		lastAccess = SystemClock.uptimeMillis();
		// A one-element array lets the worker's Runnable hand its result back. It stays false if
		// the worker outlasts THREAD_JOIN_MS.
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
		// After THREAD_JOIN_MS the list is returned empty if the worker has not finished filling
		// it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// The worker fills its own list, so a worker that is still running after the wait
			// cannot write into the list already returned.
			ArrayList<CloudFile> tmp = new ArrayList<CloudFile>();
			try {
				Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								listChildren(tmp, f);
							}
						}
					);

				th.start();
				th.join(DavConstants.THREAD_JOIN_MS);
				// Results are copied only when the worker has finished. A listing that is still
				// running yields an empty list.
				if (!th.isAlive()) out.addAll(tmp);
			} catch (InterruptedException ex) {
			}
		} else {
			listChildren(out, f);
		}
		return out;
	}

	@Override
	public String getValue2() {
		// Returns the last segment of the path inside the share, such as "a.txt" for
		// "/docs/a.txt", or an empty string for a share root.
		String[] parts = path.split(DavConstants.SEPARATOR_RS);
		if (parts.length < 4) return "";
		String s = parts[3];
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public int type() {
		return DavConstants.FLAG_BIT256_B;
	}

	/**
	 * Identity is the path string alone, consistent with equals, so cached attributes do not
	 * affect hashing.
	 */
	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public boolean equals(Object otherRaw) {
		if (otherRaw == null) return false;
		if (!(otherRaw instanceof RemoteFile)) return false;
		RemoteFile other = (RemoteFile)otherRaw;
		return path.equals(other.path);
	}

	/**
	 * Reads an open share file from an offset on; closing the stream closes the file.
	 */
	static class SmbInputStream extends InputStream {
		final com.hierynomus.smbj.share.File file;
		/**
		 * Byte offset in the file for the next read, advanced by the count each read returns.
		 */
		long position;

		SmbInputStream(com.hierynomus.smbj.share.File file, long offset) {
			this.file = file;
			position = offset;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			// Masking with 0xff returns 0 to 255, so a stored byte 0xFF is not mistaken for the -1
			// end marker.
			return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			try {
				int n = file.read(b, position, off, len);
				// A non-positive count from the share is reported as end of stream.
				if (n <= 0) return -1;
				position += n;
				return n;
			} catch (RuntimeException e) {
				// Runtime failures from smbj are rethrown as IOException to fit the InputStream
				// contract.
				throw new IOException(e);
			}
		}

		@Override
		public void close() {
			file.close();
		}
	}
}
