/*
 * Represents one file or folder on an SSH server and reaches it over SFTP through JSch. Each
 * instance carries one path string whose fields, split on DavConstants.SEPARATOR_RS, hold the
 * server address in field 0 and the remote path in field 5. ServerUrl turns that string into host,
 * port and credentials when a session is opened. Every remote operation first goes through
 * ensureConnected, which reuses or opens this instance's session and channel, and listing and stat
 * refreshes disconnect again when they finish. Calls made on the Android main thread run on a
 * short-lived worker thread that is joined for at most DavConstants.THREAD_JOIN_MS, and outcomes
 * are reported through the status code returned by getKind.
 */
package my.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;
import app.resources.ResourceIds;
import my.adbanner.PathUtil;

public class RemoteFile2 implements CloudFile
{ 
	Boolean directory;
	/**
	 * Null until a constructor or refreshStat sets it; size() and getLastModified() treat null as
	 * a cue to fetch the value from the server.
	 */
	Long size;
	Long modifiedTime;
	/**
	 * Stat data older than (120 - 2) * 1000 = 118000 ms of uptime is fetched again by ensureFresh.
	 */
	final int refreshSeconds = 120;
	final int retryCount = 10;
	final int maxRetries = 5;
	String path;

	/**
	 * A plain file whose size and time are already known, so statValid is true and no server round
	 * trip is needed for them.
	 */
	public RemoteFile2(String path, long size, long modifiedTime)
	{
		this.path = path;
		this.size = size;
		this.modifiedTime = modifiedTime;
		lastAccess = System.currentTimeMillis();
		this.directory = false;
		this.statValid = true;
		status=0;
	}
	
	/**
	 * Leaves size and modifiedTime null and statValid false, so the first size() or
	 * getLastModified() call fetches them from the server.
	 */
	public RemoteFile2(String path, boolean directory)
	{
		this.path = path;
		this.directory = directory;
	}
	
	/**
	 * Used for listing results, which carry both the entry type and the stat data from the server.
	 */
	public RemoteFile2(String path, boolean directory, long size, long modifiedTime)
	{
		this.path = path;
		this.directory = directory;
		this.modifiedTime = modifiedTime;
		this.size=size;
		statValid=true;
		status=0;
	}
	
	long lastAccess;
	/**
	 * One JSch instance is shared by all files, but each file opens its own Session from it.
	 */
	static JSch jsch = new JSch();
	// JSch keeps no public list of its sessions, so the ones opened here are kept for disconnectAll.
	static final Vector sessions = new Vector();
	/**
	 * Per-instance connection: connect fills both fields and disconnect clears both.
	 */
	private Session session;
	private ChannelSftp sftp;
	/**
	 * Result of the last operation, returned by getKind; operations set STATUS_OK before working
	 * and OR in a flag on failure.
	 */
	int status = DavConstants.FLAG_INITIAL;
	boolean statValid;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void listChildren(final ArrayList list, final EntryFilter ef)
	{ 
		final String[] sp = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) {
			return;
		}
		try {
			status=DavConstants.STATUS_OK;
			List l = sftp.ls(normalizePath(sp[5]));
			// An empty listing is ambiguous, so a stat call separates an existing empty folder
			// (status stays STATUS_OK) from a missing one (FLAG_ENCODE).
			if (l == null || l.size()==0) {
				try {
					sftp.stat(sp[5]);
				} catch (SftpException ex) {
					status = DavConstants.FLAG_ENCODE;
				}
			} else {
				Iterator it = l.iterator();
				while (it.hasNext()) {
					ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) it.next();
					String s = entry.getFilename();
					if (".".equals(s) || "..".equals(s)) {
						continue;
					}
					SftpATTRS attrs = entry.getAttrs();
					boolean isDir = attrs.isDir();   
					if (ef != null) {
						if ( !ef.accept(s, true, !isDir) ) {
							continue;
						}
					}
					// Avoids a doubled slash: parent "/" plus "a" gives "/a", parent "/home" plus
					// "a" gives "/home/a".
					String s1 = sp[5].endsWith("/")?(sp[5] + s):( sp[5] + "/" + s);
					// Child paths copy the parent's fields but put "-" in field 2, which ServerUrl
					// reads as the password; mtime arrives in seconds and is scaled to ms.
					list.add
					(
						new RemoteFile2
						( sp[0] + DavConstants.SEPARATOR_RS + sp[1] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + sp[3] + DavConstants.SEPARATOR_RS + sp[4] + DavConstants.SEPARATOR_RS + s1, 
							isDir, 
							attrs.getSize(),
							1000L * attrs.getMTime()
						)
					);
				}
			}
		} catch (Exception e) {
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		} 
		finally {
			disconnect();
		}
	}

	/**
	 * Errors while closing are ignored; the session is also dropped from the static list so
	 * disconnectAll does not touch it again.
	 */
	private void disconnect()
	{
		if (sftp!=null) {
			try {
				sftp.disconnect();
			} catch (Exception e) {
			}
			sftp=null;
		}

		if (session!=null) {
			try 
			{ 
				session.disconnect(); 
			} 
			catch (Exception e) 
			{
			}
			sessions.remove(session);
			session=null;
		}
	}
	
	/**
	 * An exception from one session ends the loop early, but the list is cleared in every case.
	 */
	public static void disconnectAll()
	{
		try
		{
			Vector sess = sessions;
			for ( Object s : sess )
			{
				((Session) s).disconnect();
			}
		}
		catch (Exception e) 
		{
		}
		
		sessions.clear();
	}

	/**
	 * Reuses a connected channel; otherwise opens a session if needed (3 s connect timeout, then a
	 * 30 s socket timeout) and a new sftp channel. On failure it returns false with
	 * STATUS_UNAUTHORIZED when the JSch message contains "Auth fail", else STATUS_ERROR.
	 */
	private boolean connect(boolean isVideo)
	{
		String p;
		// With isVideo the stored path is parsed as is; otherwise PathUtil.resolveCredentials
		// supplies the string, and a null from it ends the attempt.
		if (isVideo) {
			p = path;
		} else {
			p = PathUtil.resolveCredentials(path);
			if (p == null) {
				return false;
			}
		}
		ServerUrl ur = ServerUrl.parse(p);
		status = DavConstants.FLAG_INITIAL;
		try
		{  
			if (sftp==null || !sftp.isConnected()) {
				if (session==null || !session.isConnected()) {
					Session newSession = jsch.getSession(ur.user, ur.host, ur.port);
					newSession.setPassword(ur.password);
		
					Properties config = new Properties(); 
					config.put("StrictHostKeyChecking", "no");
					newSession.setConfig(config);
		
					newSession.connect(3000);
					newSession.setTimeout(30000);
					session = newSession;
					// Registered only after connect succeeds, so the list holds sessions that did
					// connect.
					sessions.add(newSession);
				}
				sftp = (ChannelSftp) session.openChannel("sftp");
				sftp.connect();
			}
			lastAccess = SystemClock.uptimeMillis();
			status = DavConstants.STATUS_OK;
			return true;
		}
		catch(JSchException e1)
		{
			String msg = String.valueOf(e1.getMessage());
			if (msg.indexOf("Auth fail") >= 0) {
				status = DavConstants.STATUS_UNAUTHORIZED;
			} else {
				status = DavConstants.STATUS_ERROR;
			}
			try {
				if (session!=null) session.disconnect();
			} catch (Exception ex) {
			}
			sessions.remove(session);
			return false;
		} catch (Exception e) {
			status = DavConstants.STATUS_ERROR;
			try {
				if (session!=null) session.disconnect();
			} catch (Exception ex) {
			}
			sessions.remove(session);
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void removeRecursive(ChannelSftp sftp, String path) throws SftpException 
	{
		Iterator<ChannelSftp.LsEntry> children = sftp.ls(path).iterator();
		while (children.hasNext()) {
			ChannelSftp.LsEntry entry = children.next();
			if (!entry.getAttrs().isDir()) {
				sftp.rm(path+"/"+entry.getFilename());
			} else {
				// . and .. are folders, so they are skipped only in this branch; recursing into
				// them would never end.
				if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) continue;
				try {
					sftp.rmdir(path+"/"+entry.getFilename());
				} catch (Exception e){
					removeRecursive(sftp, path+"/"+entry.getFilename());
				}
			}
		}
		sftp.rmdir(path);
	}

	/**
	 * Folders go through removeRecursive; any failure returns false with FLAG_BIT64 set.
	 */
	private boolean removeFile() 
	{
		if (!ensureConnected()) {
			return false;
		}
		status=DavConstants.STATUS_OK;
		
		try {
			String[] sp = path.split(DavConstants.SEPARATOR_RS);
			try {
				if (directory) {
					removeRecursive(sftp, normalizePath(sp[5]));
				} else {
					sftp.rm(normalizePath(sp[5]));
				}
			} catch (SftpException e) {
				status= DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
				return false;
			}
			return true;
		} catch (Exception e) {
			status= DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			return false;
		}
	}
	
	private String normalizePath(String path)
	{
		return path;
	}

	private void refreshStat()
	{
		String[] sp = path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) {
			return;
		}
		try
		{
			String path = normalizePath(sp[5]);
			SftpATTRS st = sftp.stat(path);
			if (st!=null) {
				modifiedTime = 1000L*st.getMTime();
				// Folders always get size 0, whatever the server reports.
				size = (directory) ? 0L : st.getSize();
			} else {
				modifiedTime = 0L;
				size = 0L;
				status = DavConstants.FLAG_ENCODE;
			}
			this.statValid = true;
			disconnect();
				
		} catch (SftpException e) {
			// SFTP status 2 means no such file and maps to FLAG_ENCODE, other SFTP errors to
			// FLAG_BIT64; time and size are zeroed so callers see 0, not stale data.
			status = DavConstants.STATUS_OK | ((2==e.id) ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
			statValid = false;
			modifiedTime=0L;
			size=0L;
		} catch (Exception e) {
			modifiedTime = 0L;
			size = 0L;
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			statValid = false;
		} finally {
			disconnect();
		}
	}

	/**
	 * From the main thread it waits at most THREAD_JOIN_MS; if the worker is still running, the
	 * current statValid is returned and the fields change later.
	 */
	private boolean ensureFresh()
	{
		if (!statValid ||  (SystemClock.uptimeMillis() - lastAccess)>(refreshSeconds-2)*1000L)
		{
			// network access is not allowed on the main thread
			if (Looper.myLooper()==Looper.getMainLooper()) {
				try {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							refreshStat();
						}
					});
					t.start();
					t.join(DavConstants.THREAD_JOIN_MS);
				}
				catch(Exception ex) {
				}
			} else
			{
				refreshStat();
			}
		}
		return statValid;
	}

	@Override
	public int type()
	{
		return DavConstants.FLAG_BIT8192;
	}

	@Override
	public boolean delete()
	{
		lastAccess = SystemClock.uptimeMillis();
		// result[0] stays false if the worker has not finished within the join timeout, even if
		// the delete succeeds afterwards.
		final boolean[] result = new boolean[1];
		if (Looper.myLooper()==Looper.getMainLooper()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						result[0] = removeFile();
					}
				});
				t.start();
				t.join(DavConstants.THREAD_JOIN_MS);
			}
			catch(Exception ex) {
			}
		} else {
			result[0] = removeFile();
		}
		return result[0]; 
	}

	@Override
	public boolean equals(Object o)
	{
		if (o== null) return false;
		if (!(o instanceof RemoteFile2)) return false;
		// equals and hashCode both use only the path string, so instances with the same address
		// and path are interchangeable as keys.
		return path.equals(((RemoteFile2)o).path);
	}


	@Override
	public String getAbsolutePath()
	{
		return path;
	}

	@Override
	public int getKind()
	{
		return status;
	}

	@Override
	public String getValue2()
	{
		// Returns the last path segment: "/home/a/b.txt" gives "b.txt", and the root "/" gives an
		// empty string.
		String[] sp = path.split(DavConstants.SEPARATOR_RS);
		if (sp[5].equals("/")) return "";
		String name = sp[5];
		return name.substring(name.lastIndexOf('/')+1);
	}

	@Override
	public File getLocalFile(Context context)
	{
		String[] sp = path.split(DavConstants.SEPARATOR_RS);
		// Field 2 is set to "-" before mapping, matching the child paths listChildren builds, so
		// both forms of a path give the same local file.
		sp[2]="-";
		return PathUtil.localFile(context, sp);
	}
	
	@Override
	public boolean writeFrom(InputStream local)
	{
		return true;
	}

	@Override
	public int hashCode()
	{
		return path.hashCode();
	}

	@Override
	public boolean isFolder() 
	{
		return directory;
	}


	@Override
	public CloudFile parent()
	{
		// Cuts the last segment: "/home/a/b.txt" gives "/home/a", "/b.txt" gives "/" because its
		// slash is at index 0, and the root is its own parent; the result is a folder with no stat
		// data.
		String[] sp = path.split(DavConstants.SEPARATOR_RS);
		if (sp[5].equals("/")) {
			return this;
		}

		int n = sp[5].lastIndexOf('/');
		String p = (n!=0) ? sp[5].substring(0, n) : "/";
		return new RemoteFile2(sp[0] + DavConstants.SEPARATOR_RS + sp[1] + DavConstants.SEPARATOR_RS + sp[2] + DavConstants.SEPARATOR_RS + sp[3] + DavConstants.SEPARATOR_RS + sp[4] + DavConstants.SEPARATOR_RS + p, true);
		
	}

	@Override
	public void setSize(long newSize) 
	{
		size = newSize; 
	}

	@Override
	public long size()
	{
		// A null size is fetched through ensureFresh; 0 is returned if it is still null, for
		// example after a timed-out refresh.
		if (size!=null) {
			return size;
		} else {
			ensureFresh();
			if (size!=null) {
				return size;
			}
		} 
		return 0L;
	}

	@Override
	public long getLastModified()
	{
		if (modifiedTime!=null) {
			return modifiedTime;
		} else {
			ensureFresh();
			if (modifiedTime!=null) {
				return modifiedTime;
			}
		}
	
		return 0L;
	}

	@Override
	public InputStream openInputStream2(final long offset, final long end)
		{    
			// The stream reads straight from the sftp channel, so the connection stays open until
			// close() is called.
			lastAccess = SystemClock.uptimeMillis();

			if (!ensureConnected()) {
				return null;
			}

			if (session==null) return null;

			status=DavConstants.STATUS_OK;
			try {

				// An offset is used only when end is also positive; end itself does not limit how
				// far the stream reads.
				if (offset>0
					&&
					end>0) 
					{
						return sftp.get(normalizePath(path.split(DavConstants.SEPARATOR_RS)[5]), null, offset);
					}
				else
					return sftp.get(normalizePath(path.split(DavConstants.SEPARATOR_RS)[5]));

			} catch (SftpException e) {
				status= DavConstants.STATUS_OK | ((2==e.id) ? DavConstants.FLAG_ENCODE : DavConstants.FLAG_BIT64);
			} catch (Exception e) {
				status= DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			}
			return null;
		}

		@Override
		public String getMimeType()
		{
			return null;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public List listFiltered(final EntryFilter filter)
		{
			lastAccess = SystemClock.uptimeMillis();
			
			final ArrayList list = new ArrayList();
			
			if (Looper.myLooper()==Looper.getMainLooper()) {
				try { 
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							listChildren(list, filter);
						}
					});
					t.start();
					t.join(DavConstants.THREAD_JOIN_MS);
					// A worker still running after the join is still filling the original list, so
					// a separate empty list is returned instead.
					if (t.isAlive()) return new ArrayList();
				}
				catch(InterruptedException ex) {
				}
			} else
			{
				listChildren(list, filter);	
			}

			return list;
		}

		@Override
		public void close()
		{
			disconnect();
		}

	@Override
	public void setLastModifiedTime(long newTime)
	{
		modifiedTime=newTime;
	}

	/**
	 * Lists "/" without disconnecting afterwards; returns null when connecting fails or the
	 * listing throws.
	 */
	List listRoot() 
	{
		if (!ensureConnected()) {
			return null;
		}
		List<ChannelSftp.LsEntry> files = null;
		try { 
			files = sftp.ls("/");
		} catch (Throwable e) {   
		}
		return files;
	} 

	boolean ensureConnected() 
	{
		return connectWithProgress(null, null);
	}

	/**
	 * Tries connect twice. A non-null progress view also selects connect's path-as-is branch, and
	 * between the attempts the view is set to ResourceIds.connecting2 on the UI thread.
	 */
	boolean connectWithProgress(final TextView progress, final Activity activity)
	{
		boolean connected = sftp!=null? sftp.isConnected() : false;
		if (!connected) {
			connected = connect(progress!=null);
			if (!connected) {
				if (progress!=null && activity!=null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							progress.setText(ResourceIds.connecting2);
						}
					});
				}
				connected = connect(progress!=null);
			}
		}
		return connected;
	}
	
	/**
	 * Combines the server version line with the host key fingerprint; null without a session or if
	 * either lookup throws.
	 */
	String getServerInfo()
	{ 
 		String remoteInfo;
		if (session==null) {
			remoteInfo = null;
		} else {
			try {
				remoteInfo = session.getServerVersion() + "\nmd5: "+keyHex(session.getHostKey());
			} catch (Exception e) {
				remoteInfo = null;
			}
		}
		return remoteInfo;
	}

	// The MD5 digest of the host key, as colon-separated hex pairs.
	static String keyHex(HostKey key) throws Exception {
		// The host key is held as Base64, so it is decoded before hashing; a 16-byte digest gives
		// 16 hex pairs, 47 characters in all.
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest(java.util.Base64.getDecoder().decode(key.getKey()));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.length; i++) {
			if (i > 0) sb.append(':');
			sb.append(String.format("%02x", d[i] & 0xff));
		}
		return sb.toString();
	}
 
}
