/*
 * Represents one remote FTP entry, named by a path string whose fields are split on
 * DavConstants.SEPARATOR_RS, and implements CloudFile on top of Apache Commons Net. Metadata is
 * filled lazily: the getters call refreshIfStale, which connects through a pooled client, lists
 * the parent folder and caches size, time and existence. Downloads use a separate pooled client,
 * kept in the static activeStreams map until writeFrom returns it to idleClients. Operations that
 * end with close() disconnect every client in both static collections, not just this entry's.
 * Blocking work started on the Android main thread runs in a worker thread with a bounded join.
 */
package my.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;
import app.resources.ResourceIds;
import my.adbanner.PathUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class FtpFile implements CloudFile
{

	String path;

	//entry built from a directory listing
	private FtpFile(String path2path, FTPFile f)
	{
		// Listing data counts as fresh, so lastChecked is set to now and the entry skips refreshes
		// for the next ten minutes.
		path=path2path;
		isDirectory=f.isDirectory();
		//truncate timestamp to whole seconds
		lastModified=(f.getTimestamp().getTimeInMillis()/1000)*1000;
		size=f.getSize();
		exists=true;
		lastChecked=System.currentTimeMillis();
		status=0;
	}

	/**
	 * Only the path and kind are known here. size and lastModified stay null and exists stays
	 * false, so the first getter call triggers a refresh.
	 */
	public FtpFile(String path, boolean isDirectory)
	{
		this.path=path;
		this.isDirectory = isDirectory;
	}

	/**
	 * Builds a file entry from known metadata, marked as existing and checked now.
	 */
	public FtpFile(String path, long size, long last)
	{
		this.path = path;
		this.size = size;
		this.lastModified = last;
		lastChecked = System.currentTimeMillis();
		isDirectory = false;
		exists = true;
		status = 0;
	}

	/**
	 * Connects without UI feedback, resolving credentials through PathUtil first. Returns false
	 * when they cannot be resolved or the connection fails.
	 */
	boolean ensureConnected()
	{
		return connectWithUi(null, null);
	}

	/**
	 * Takes a pooled client and registers it in activeStreams without a stream, so disconnectAll
	 * also closes it but the pool never hands it out. With a TextView the stored path is used
	 * unresolved. status and lastChecked always mirror the latest connect attempt.
	 */
	boolean connectWithUi(final TextView tv, final Activity activity)
	{
		// The first call per entry takes a client from the pool. Later calls reuse it even after
		// close() has disconnected it, and isConnected below decides whether to reconnect.
		if (client == null)
		{
			client = obtainClient(path);
			synchronized (activeStreams)
			{
				activeStreams.put(client, null);
			}	
		}
		// When the client is already connected, credentials are still resolved, but the method
		// then returns true without reconnecting or repeating the setup.
		boolean ret=client.isConnected();
		String path2path=path;
		if (tv == null)
		{
			path2path = PathUtil.resolveCredentials(path2path);
			if (path2path == null)
				return false;
		}
		// status2 and lastChecked2 are out-parameters that connectClient fills. lastChecked2 stays
		// 0 on failure, which makes the entry stale for refreshIfStale.
		String info[]=path2path.split(DavConstants.SEPARATOR_RS);
		int status2[]=new int[1];
		long[] lastChecked2=new long[1];
		if (!ret)
		{
			// First attempt. On failure the UI is told and exactly one retry follows.
			ret = connectClient(client, info, status2, lastChecked2);
			status=status2[0];
			lastChecked = lastChecked2[0];
			if (!ret)
			{
				if (tv != null && activity != null)
				{
					activity.runOnUiThread(new Runnable(){

							@Override
							public void run()
							{
								tv.setText(ResourceIds.connecting2);
							}

						});
				}
				// Second and last attempt. The setup below throws on a disconnected client, which
				// is ignored, and this attempt's result is returned.
				ret = connectClient(client, info, status2, lastChecked2);
				status=status2[0];
				lastChecked = lastChecked2[0];
				try
				{
					client.setFileType(FTP.BINARY_FILE_TYPE);
					useMlsd = client.hasFeature("MLSD");
				}
				catch (Exception e)
				{

				}
				return ret;
			}
			// Binary mode and MLSD support are set on the control connection. If these commands
			// throw, the session is treated as dead and reconnected once more.
			try
			{
				client.setFileType(FTP.BINARY_FILE_TYPE);
				useMlsd = client.hasFeature("MLSD");
				return ret;
			}
			catch (Exception e)
			{}

			ret = connectClient(client, info, status2, lastChecked2);
			status = status2[0];
			lastChecked = lastChecked2[0];
			try
			{
				client.setFileType(FTP.BINARY_FILE_TYPE);
				useMlsd = client.hasFeature("MLSD");
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Joins the server system type and the last connect reply, one per line. Either one alone is
	 * returned when the other is null; null is returned when both are missing, because the
	 * concatenation then throws into the catch.
	 */
	String getSystemInfo()
	{
		if (client == null) return null;
		try
		{
			String s=client.getSystemType();
			if (s == null)
			{
				if (lastReply != null)
					return lastReply;
			}
			else
			{
				if (lastReply == null)
					return s;
			}
			return s + '\n' + lastReply.trim();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Identity is the exact path string, so paths that differ in a trailing slash or in the
	 * password field are distinct.
	 */
	@Override
	public boolean equals(Object p2)
	{
		if (p2 == null)
			return false;
		if (!(p2 instanceof FtpFile))
			return false;
		FtpFile f2=(FtpFile) p2;
		return path.equals(f2.path);
	}

	/**
	 * A cached size is returned as is. Otherwise a refresh is tried, and the result is 0 when the
	 * size is still unknown.
	 */
	@Override
	public long size()
	{
		if (size != null) return size;
		refreshIfStale();
		if (size != null) return size;
		return 0;
	}

	/**
	 * Removes the entry by its remote path, using DELE or RMD according to isDirectory. Once
	 * connected, close() in finally runs on every outcome and also disconnects all pooled clients.
	 */
	private boolean deleteRemote()
	{
		if (!ensureConnected()) return false;
		try
		{
			status = DavConstants.STATUS_OK;
			synchronized (client)
			{
				if (!isDirectory)
					return client.deleteFile(path.split(DavConstants.SEPARATOR_RS)[5]);
				else
					return client.removeDirectory(path.split(DavConstants.SEPARATOR_RS)[5]);
			}
		}
		catch (Exception e)
		{
			// Only a thrown exception sets this status. A command the server refuses returns false
			// and leaves STATUS_OK.
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			return false;
		}
		finally
		{
			close();
		}
	}

	//starts a download and remembers which client serves the stream
	private static InputStream openStream(FTPClient client, String info[], long pos) throws IOException
	{
		if (client == null) return null;
		// A pos of 0 or less clears the restart offset, so the download starts at byte 0.
		if (pos > 0)
		{
			client.setRestartOffset(pos);
		}
		else
		{
			client.setRestartOffset(0);
		}
		InputStream ret=client.retrieveFileStream(info[5]);
		// Recording the stream lets writeFrom later find the client that serves it. A failed
		// retrieve registers nothing.
		if (ret != null)
		{
			synchronized (activeStreams)
			{
				activeStreams.put(client, ret);
			}
		}
		return ret;
	}

	/**
	 * Lists the entry's own folder on the current client without connecting, so connectWithUi must
	 * have set and connected client first. Returns null with FLAG_ENCODE when the folder cannot be
	 * entered.
	 */
	FTPFile[] listRaw() throws IOException
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		if (!client.changeWorkingDirectory(info[5]))
		{
			status = DavConstants.FLAG_ENCODE;
			return null;
		}
		FTPFile[] fs=null;
		synchronized (client)
		{
			fs = useMlsd ?client.mlistDir(null): client.listFiles(null);
			if (((PassiveHintClient) client).maybePassive)
				status = DavConstants.FLAG_BIT4;
		}
		return fs;
	}

	/**
	 * Re-reads metadata by entering the parent folder and listing only entries with this name and
	 * kind; exactly one match means the entry exists. Example: '/a/b/' becomes '/a/b', with parent
	 * '/a' and name 'b', while '/b' gives parent '/'. The root is taken as an existing folder
	 * without a server call.
	 */
	private void refresh()
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try
		{
			if (info[5].equals("/"))
			{
				isDirectory = true;
				lastModified = 0L;
				size = 0L;
				exists = true;
			}
			else
			{
				synchronized (client)
				{
					String seg5=info[5];
					if (seg5.charAt(seg5.length() - 1) == '/')
						seg5 = seg5.substring(0, seg5.length() - 1);
					
					int slashpos=seg5.lastIndexOf('/');
					final String lastn=seg5.substring(slashpos + 1);
					String upfolder=slashpos > 0 ?seg5.substring(0, slashpos): "/";
					if (!client.changeWorkingDirectory(upfolder))
					{
						status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
						lastModified = 0L;
						size = 0L;
						exists = false;
					}
					else
					{
						FTPFile[] fs=useMlsd ?client.mlistDir(null, new FTPFileFilter(){
								@Override
								public boolean accept(FTPFile p1)
								{
									return (isDirectory == p1.isDirectory()) && p1.getName().equals(lastn);
								}
							}): client.listFiles(null, new FTPFileFilter(){
								@Override
								public boolean accept(FTPFile p1)
								{
									return (isDirectory == p1.isDirectory()) && p1.getName().equals(lastn);
								}
							});
						// Zero matches or several matches both count as missing. An empty result
						// after a failed active data connection is flagged separately.
						if (fs == null || fs.length != 1)
						{
							if (((PassiveHintClient) client).maybePassive)
								status = DavConstants.FLAG_BIT4;
							else
								status = DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE;
							lastModified = 0L;
							size = 0L;
							exists = false;
						}
						else
						{
							//truncate timestamp to whole seconds
							lastModified = (fs[0].getTimestamp().getTimeInMillis() / 1000) * 1000;
							size = fs[0].getSize();
							exists = true;
						}
					}
				}
			}
			// Disconnects this client and empties both static pools once the metadata is read.
			close();
		}
		catch (Exception e)
		{
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
			exists = false;
		}
	}

	/**
	 * Disconnects this entry's client, then every registered and idle client of all entries. When
	 * client is null the lock throws, the catch absorbs it, and disconnectAll still runs.
	 */
	@Override
	public void close()
	{
		try
		{
			synchronized (client)
			{
				client.disconnect();
			}
		}
		catch (Exception e)
		{}
		disconnectAll();
	}

	/**
	 * Null until known. isFolder and the refresh filter both read it.
	 */
	Boolean isDirectory;
	boolean exists;
	/**
	 * Milliseconds, truncated to whole seconds when read from a listing. Null means not yet
	 * fetched.
	 */
	Long lastModified;
	Long size;
	/**
	 * Time of the last successful connect or listing, in milliseconds. It is 0 after a failed
	 * connect.
	 */
	long lastChecked;
	int status=DavConstants.FLAG_INITIAL;//no status
	/**
	 * Set for each connection from the server's FEAT reply. When true, MLSD listings are used
	 * instead of LIST.
	 */
	boolean useMlsd;
	private FTPClient client;
	/**
	 * Greeting reply of the latest connect by any instance. It is shared and cleared before each
	 * connect.
	 */
	static String lastReply;

	/**
	 * activeStreams maps a client to the download it serves, or to null for an entry's own client,
	 * and idleClients holds reusable clients. Each is guarded by locking the collection itself.
	 */
	public static HashMap activeStreams=new HashMap();
	public static ArrayList idleClients=new ArrayList();

	/**
	 * Disconnects and forgets every client in both static collections, including clients whose
	 * download streams are still open.
	 */
	public static void disconnectAll()
	{
		synchronized (activeStreams)
		{
			for (Object o:activeStreams.keySet())
			{
				FTPClient cli=(FTPClient)o;
				try
				{
					cli.disconnect();
				}
				catch (Exception e)
				{}
			}
			activeStreams.clear();
		}
		synchronized (idleClients)
		{
			for (Object o:idleClients)
			{
				FTPClient c=(FTPClient)o;
				try
				{
					c.disconnect();
				}
				catch (Exception e)
				{}
			}
			idleClients.clear();
		}
	}

	/**
	 * Returns the oldest pooled client last connected to the same server as the same user, which
	 * may still be connected, or else a new unconnected one.
	 */
	private static FTPClient obtainClient(String path)
	{
		// The key matches what connectClient stores in account: the url and user fields joined by
		// the separator.
		String[] info=path.split(DavConstants.SEPARATOR_RS);
		String account=info[0] + DavConstants.SEPARATOR_RS + info[1];
		synchronized (idleClients)
		{
			// Removing the client from the pool gives the caller sole use of it.
			for (int i=0; i < idleClients.size(); i++)
				if (account.equals(((PassiveHintClient) idleClients.get(i)).account))
					return (FTPClient)idleClients.remove(i);
		}
		return new PassiveHintClient();
	}

	//info: [0] url, [1] user, [2] password, [3] passive mode, [4] control encoding, [5] remote path
	private static boolean connectClient(FTPClient client, String[] info, int[] status2, long[] lastChecked2)
	{
		String ipaddr=info[0];
		int port;
		ipaddr = ipaddr.substring(6, ipaddr.indexOf('/', 7));
		String[] ipp=ipaddr.split(":");
		if (ipp.length > 1)
			port = Integer.parseInt(ipp[1]);
		else 
			port = 21;
		// account is stored before connecting, so the pool can match this client to its server and
		// user even after a failed attempt.
		status2[0] = DavConstants.FLAG_INITIAL;
		((PassiveHintClient) client).account = info[0] + DavConstants.SEPARATOR_RS + info[1];
		synchronized (client)
		{
			try
			{
				String cet=client.getControlEncoding();
				String cet2=info[4];
				// The control encoding is changed only when it differs, and UTF-8 autodetection is
				// turned off so the chosen encoding is kept.
				if (!cet2.equals(cet))
				{
					client.setControlEncoding(cet2);
					client.setAutodetectUTF8(false);
				}
				client.setConnectTimeout(DavConstants.TIMEOUT_MS_3000);
				lastReply = null;
				client.connect(ipp[0], port);
				lastReply = client.getReplyString();
				client.setSoTimeout(DavConstants.TIMEOUT_MS_5000);
				client.setControlKeepAliveTimeout(DavConstants.TIMEOUT_MS_300);
				client.setDataTimeout(DavConstants.TIMEOUT_MS_5000);
				client.setBufferSize(256 * 1024);
				// Passive mode is used only when the passive field is exactly 'true'. Otherwise
				// the client keeps its current data connection mode.
				if ("true".equals(info[3]))
					client.enterLocalPassiveMode();
				// A user and a password both equal to '-' log in anonymously, with a generated
				// address as the password.
				if ("-".equals(info[1]) && ("-".equals(info[2])))
				{
					if (!client.login("anonymous", "id" + System.currentTimeMillis() + "@google.com"))
					{
						status2[0] = DavConstants.STATUS_UNAUTHORIZED;
						try
						{
							client.disconnect();
						}
						catch (Exception e)
						{
						}
						return false;
					}
				}
				else
				{
					if (!client.login(info[1], info[2]))
					{
						status2[0] = DavConstants.STATUS_UNAUTHORIZED;
						try
						{
							client.disconnect();
						}
						catch (Exception e)
						{
						}
						return false;
					}
				}
				// lastChecked2 is set only on success, so a failure leaves it at the caller's
				// initial 0.
				lastChecked2[0] = System.currentTimeMillis();
				status2[0] = DavConstants.STATUS_OK;
				return true;
			}
			catch (Exception io)
			{
				try
				{
					client.disconnect();
				}
				catch (Exception ee4)
				{
				}
				// Any connect or login exception disconnects and reports STATUS_ERROR. A refused
				// login reports STATUS_UNAUTHORIZED instead.
				status2[0] = DavConstants.STATUS_ERROR;
			}
		}
		return false;
	}

	/**
	 * Downloads on a pooled client separate from the entry's own client. start becomes the restart
	 * offset only when both start and end are positive; for example, start 100 with end 0 reads
	 * from byte 0. end is otherwise unused. On failure the client is disconnected rather than
	 * pooled, and null is returned.
	 */
	@Override
	public InputStream openInputStream2(long start, long end)
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		FTPClient client2=obtainClient(path);
		try
		{
			if (client2.isConnected())
			{
				long p=0;
				if (start > 0 && end > 0) 
					p = start;
				InputStream ret=openStream(client2, info, p);
				if (ret != null)
					return ret;
			}
			else
			{
				final int[] status2=new int[1];
				final long[] lastChecked2=new long[1];
				// Child entries carry '-' as the password, so the real one is taken from PathUtil
				// before connecting.
				info[2] = PathUtil.resolveCredentials(path).split(DavConstants.SEPARATOR_RS)[2];
				boolean ret=connectClient(client2, info, status2, lastChecked2);
				if (ret)
				{
					lastChecked = lastChecked2[0];
					status = status2[0];
					client2.setFileType(FTP.BINARY_FILE_TYPE);
					long p=0;
					if (start > 0 && end > 0)
						p = start;
					InputStream ret2=openStream(client2, info, p);
					if (ret2 != null)
						return ret2;
				}
				lastChecked = lastChecked2[0];
				status = status2[0];
			}
		}
		catch (Exception e2)
		{}
		try
		{
			client2.disconnect();
		}
		catch (Exception e3)
		{}
		return null;
	}

	@Override
	public boolean delete()
	{
		final boolean[] result=new boolean[1];
		// Network calls are kept off the main thread, where Android rejects them. The result is
		// false if the worker has not finished within THREAD_JOIN_MS; the delete then continues in
		// the background.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			try
			{
				//run in a worker thread when called from the main thread
				Thread thread=new Thread(new Runnable(){

						@Override
						public void run()
						{
							result[0] = deleteRemote();
						}

					});
				thread.start();
				thread.join(DavConstants.THREAD_JOIN_MS);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			result[0] = deleteRemote();
		}
		return result[0];
	}

	/**
	 * Refreshes when the entry is not known to exist or was last checked more than 600000 ms (ten
	 * minutes) ago, then returns exists. From the main thread the wait is bounded by
	 * THREAD_JOIN_MS, after which the current value is returned.
	 */
	boolean refreshIfStale()
	{
		if ((!exists) || (System.currentTimeMillis() - lastChecked > 600000L))
			if (Looper.myLooper() == Looper.getMainLooper())
			{
				try
				{
					//run in a worker thread when called from the main thread
					Thread thread=new Thread(new Runnable(){

							@Override
							public void run()
							{
								refresh();
								boolean b=exists;
							}

						});
					thread.start();
					thread.join(DavConstants.THREAD_JOIN_MS);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				refresh();
			}
		return exists;
	}

	@Override
	public int getKind()
	{
		return status;
	}

	@Override
	public int type()
	{
		return DavConstants.FLAG_BIT512_B;
	}

	@Override
	public long getLastModified()
	{
		if (lastModified != null) return lastModified;
		refreshIfStale();
		if (lastModified != null) return lastModified;
		return 0;
	}

	@Override
	public void setLastModifiedTime(long lmod)
	{
		lastModified = lmod;
	}

	@Override
	public String getAbsolutePath()
	{
		return path;
	}

	@Override
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Drops the last path segment and keeps the other five fields, including the password.
	 * Example: '/a/b' gives '/a' and '/a' gives '/'. The root returns itself.
	 */
	@Override
	public CloudFile parent()
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		if (info[5].equals("/"))
		{
			return this;
		}
		int n=info[5].lastIndexOf('/');
		String npath;
		if (n != 0)
			npath = info[5].substring(0, n);
		else
			npath = "/";
		String npath2=info[0] + DavConstants.SEPARATOR_RS + info[1] + DavConstants.SEPARATOR_RS + info[2] + DavConstants.SEPARATOR_RS + info[3] + DavConstants.SEPARATOR_RS + info[4] + DavConstants.SEPARATOR_RS + npath;
		CloudFile ret= new FtpFile(npath2, true);
		return ret;
	}

	/**
	 * Finishes a download. The client serving src is removed from activeStreams, and
	 * completePendingCommand reads the transfer's final reply. On success the client goes back to
	 * idleClients for reuse; on failure it is disconnected. Streams not opened by openStream are
	 * ignored, and the result is true in every case.
	 */
	@Override
	public boolean writeFrom(InputStream src) throws IOException
	{
		if (src != null)
		{
			FTPClient client2=null;
			synchronized (activeStreams)
			{
				Iterator itr=activeStreams.keySet().iterator();
				while (itr.hasNext())
				{
					FTPClient c=(FTPClient)itr.next();
					if (src == activeStreams.get(c))
					{
						itr.remove();
						client2 = c;
						break;
					}
				}
			}
			if (client2 != null)
			{
				boolean ret=client2.completePendingCommand();
				if (ret)
					synchronized (idleClients)
					{
						idleClients.add(client2);
					}
				else
					try
					{
						client2.disconnect();
					}
					catch (Exception e)
					{}
			}
		}
		return true;
	}

	/**
	 * Uses the same bounded wait as delete; if the worker has not finished by then, an empty list
	 * is returned instead.
	 */
	@Override
	public List listFiltered(final EntryFilter f)
	{
		final ArrayList results=new ArrayList();
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			try
			{
				Thread thread=new Thread(new Runnable(){
						@Override
						public void run()
						{
							listInto(results, f);
						}

					});
				thread.start();
				thread.join(DavConstants.THREAD_JOIN_MS);
				if (thread.isAlive())
					return new ArrayList();
			}
			catch (InterruptedException e)
			{}
		}
		else
		{
			listInto(results, f);
		}
		return results;
	}

	/**
	 * Connects, enters the folder and lists it with the caller's filter, adding one FtpFile per
	 * entry except '.' and '..'. Children get '-' as their password, so credentials are resolved
	 * again when they connect. Ends with close(), which drops every pooled client.
	 */
	private void listInto(ArrayList result, final EntryFilter f)
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		if (!ensureConnected()) return;
		try
		{	
			status = DavConstants.STATUS_OK;
			FTPFile[] fs=null;
			synchronized (client)
			{
				if (!client.changeWorkingDirectory(info[5]))
				{
					status = DavConstants.FLAG_ENCODE;
				}
				else
					fs = useMlsd ?client.mlistDir(null, new FTPFileFilter(){
							@Override
							public boolean accept(FTPFile p1)
							{
								if (f == null) return true;
								return f.accept(p1.getName(), true, p1.isFile());
							}
						}): client.listFiles(null, new FTPFileFilter(){
							@Override
							public boolean accept(FTPFile p1)
							{
								if (f == null) return true;
								return f.accept(p1.getName(), true, p1.isFile());
							}
						});
			}
			if (fs != null && fs.length > 0)
			{
				for (int i = 0; i < fs.length; i++)
				{
					String fn=fs[i].getName();
					if (fn.equals(".") || fn.equals(".."))  continue;
					String dp;
					// Example: folder '/a' and name 'b' give '/a/b', while folder '/' gives '/b'.
					if (info[5].endsWith("/"))
						dp = info[5] + fn;
					else
						dp = info[5] + "/" + fn;
					String path2path=info[0] + DavConstants.SEPARATOR_RS + info[1] + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + info[3] + DavConstants.SEPARATOR_RS + info[4] + DavConstants.SEPARATOR_RS + dp;
					FtpFile dn=new FtpFile(path2path, fs[i]);
					result.add(dn);
				}
			}
			else//if null, maybe just passive connection
			{
				if (((PassiveHintClient) client).maybePassive)
					status = DavConstants.FLAG_BIT4;
			}
		}
		catch (Exception e)
		{
			status = DavConstants.STATUS_OK | DavConstants.FLAG_BIT64;
		}
		close();
	}

	/**
	 * Uses the known kind; otherwise it refreshes. When status equals FLAG_ENCODE exactly, as
	 * listInto and listRaw set it after a failed folder change, the answer is false.
	 */
	@Override
	public boolean isFolder()
	{
		if (isDirectory != null)
		{
			return isDirectory;
		}
		refreshIfStale();
		if (status == DavConstants.FLAG_ENCODE)
			return false;
		return isDirectory;
	}

	@Override
	public int hashCode()
	{
		return path.hashCode();
	}

	@Override
	public String getMimeType()
	{
		return null;
	}

	/**
	 * The password field is replaced by '-' before mapping, so entries that differ only in their
	 * password map to the same local file.
	 */
	@Override
	public File getLocalFile(Context ctx)
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		info[2] = "-";
		return PathUtil.localFile(ctx, info);
	}

	/**
	 * Returns the last path segment, for example 'b.txt' for '/a/b.txt', and an empty string for
	 * the root.
	 */
	@Override
	public String getValue2()
	{
		String info[]=path.split(DavConstants.SEPARATOR_RS);
		String ret;
		if (info[5].equals("/"))
			ret = "";
		else
		{
			String npath=info[5];
			int n=npath.lastIndexOf('/');
			ret = npath.substring(n + 1);
		}
		return ret;
	}


	/**
	 * Notes when a data connection could not be opened in active mode, where passive mode may help.
	 */
	static class PassiveHintClient extends FTPClient
	{
		boolean maybePassive;
		/**
		 * The server and user of its last connect, so that the pool hands it out only for them.
		 */
		String account;

		@Override
		protected java.net.Socket _openDataConnection_(String command, String arg) throws IOException
		{
			// maybePassive is reset for every data connection. It is set when active mode yields
			// no socket or throws, and listings read it as a hint that passive mode may work.
			boolean active = getDataConnectionMode() == ACTIVE_LOCAL_DATA_CONNECTION_MODE;
			maybePassive = false;
			try
			{
				java.net.Socket s = super._openDataConnection_(command, arg);
				maybePassive = active && s == null;
				return s;
			}
			catch (IOException e)
			{
				maybePassive = active;
				throw e;
			}
		}
	}
}
