package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltetia.BookContent;
import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DavFile;
import app.jaltetia.EntryFilter;
import app.jaltetia.Item;
import app.jaltetia.StorageFile;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.dorvitra.ext.AppInfo;
import com.daimajia.numberprogressbar.NumberProgressBar;
import my.remote.DropboxFile;
import my.remote.FtpFile;
import my.remote.OneDriveFile;
import my.remote.RemoteFile;
import my.remote.RemoteFile2;

/**
 * Locations of remote storages and their local cache, the registry of storages kept in
 * MainActivity.remoteInfo (one "name\turl" line per storage), the download launchers and the
 * storage icons.
 *
 * A remote file is known to the rest of the app by its local cache path:
 * cache/maru_remote/&lt;entry folder&gt;/&lt;path on the server&gt;. Child paths of a storage
 * carry "-" in the secret field (the password for ftp/ssh/smb/dav, the token for the cloud
 * schemes); the stored record holds the real value.
 */
public abstract class PathUtil {

	// states shared by FileDownloadTask, DownloadTask, FileCopyRunnable and ArchiveImageSource;
	// 0 is the state of a fresh int[1]
	public static final int STATE_NONE = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_NOT_FOUND = 3;
	public static final int STATE_CANCELLED = 4;
	public static final int STATE_UI_ERROR = 5;
	public static final int STATE_FAILED = 6;
	public static final int STATE_SKIPPED = 7;
	// start values a caller may put into the state array
	public static final int MODE_SILENT = 8;
	public static final int FLAG_DEFAULT = 9;

	// ---------------------------------------------------------------- records

	/**
	 * Index of the secret field: the password for ftp, ssh, smb and dav, the token for the cloud
	 * schemes.
	 */
	private static int secretIndex(String url) {
		return url.startsWith("ftp://") || url.startsWith("ssh://") || url.startsWith("smb://") || url.startsWith("dav://") ? 2 : 1;
	}

	/**
	 * Index of the path field, which a storage record may leave out (smb and the cloud schemes at
	 * their root).
	 */
	private static int pathIndex(String url) {
		if (url.startsWith("ftp://") || url.startsWith("ssh://")) return 5;
		if (url.startsWith("dav://")) return 6;
		return 3;
	}

	/**
	 * Server, user or account, start folder: everything but the secret and the path, which is
	 * what a record and the paths below it have in common.
	 */
	private static String identityOf(String url) {
		String[] f = url.split(DavConstants.SEPARATOR_RS);
		int s = secretIndex(url), p = pathIndex(url);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p && i < f.length; i++) {
			if (i > 0) sb.append(DavConstants.SEPARATOR_RS);
			sb.append(i == s ? "-" : f[i]);
		}
		return sb.toString();
	}

	private static String[] records() {
		String info = MainActivity.remoteInfo;
		return info == null ? new String[0] : info.split("\n");
	}

	private static void storeRecords(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) sb.append('\n').append(line);
		MainActivity.remoteInfo = sb.length() == 0 ? null : sb.substring(1);
	}

	/**
	 * The URL stored under name, or null.
	 */
	public static synchronized String getStorageUrl(String name) {
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (nv.length >= 2 && nv[0].equals(name)) return nv[1];
		}
		return null;
	}

	/**
	 * The name of the storage that url belongs to, or null. The secret and the path fields are
	 * not compared, so a fresh token or a path below the storage finds the same entry.
	 */
	public static synchronized String findStorageName(String url) {
		if (url == null) return null;
		String id = identityOf(url);
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (nv.length >= 2 && (nv[1].equals(url) || identityOf(nv[1]).equals(id))) return nv[0];
		}
		return null;
	}

	/**
	 * Appends a "name\turl" line. Returns false, adding nothing, when a line with that URL is
	 * already there.
	 */
	public static synchronized boolean addStorage(String name, String url) {
		List<String> lines = new ArrayList<>();
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (nv.length >= 2 && nv[1].equals(url)) return false;
			lines.add(line);
		}
		lines.add(name + "\t" + url);
		storeRecords(lines);
		return true;
	}

	/**
	 * Gives the storage called name the URL url, in place. Nothing happens when no storage has
	 * that name.
	 */
	public static synchronized void updateStorage(String name, String url) {
		String[] lines = records();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].split("\t")[0].equals(name)) {
				lines[i] = name + "\t" + url;
				ArrayList<String> list = new ArrayList<>();
				Collections.addAll(list, lines);
				storeRecords(list);
				return;
			}
		}
	}

	/**
	 * Takes the storage called name off the list and returns its URL (null when there is none).
	 */
	public static synchronized String getLocationUrl(String name) {
		String url = null;
		List<String> lines = new ArrayList<>();
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (url == null && nv.length >= 2 && nv[0].equals(name)) url = nv[1];
			else lines.add(line);
		}
		if (url != null) storeRecords(lines);
		return url;
	}

	/**
	 * Moves the line at src to dst, as the shortcut buttons are ordered.
	 */
	public static synchronized void reorderStorage(int src, int dst) {
		ArrayList<String> list = new ArrayList<>();
		Collections.addAll(list, records());
		if (src < 0 || src >= list.size() || dst < 0 || dst >= list.size()) return;
		list.add(dst, list.remove(src));
		storeRecords(list);
	}

	/**
	 * path with the secret of its storage record put back, or null when no record matches.
	 */
	public static synchronized String resolveCredentials(String path) {
		if (path == null) return null;
		String id = identityOf(path);
		int s = secretIndex(path);
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (nv.length < 2 || !identityOf(nv[1]).equals(id)) continue;
			String[] f = path.split(DavConstants.SEPARATOR_RS, -1);
			f[s] = nv[1].split(DavConstants.SEPARATOR_RS)[s];
			return join(f, f.length);
		}
		return null;
	}

	private static String join(String[] f, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(DavConstants.SEPARATOR_RS);
			sb.append(f[i]);
		}
		return sb.toString();
	}

	/**
	 * The scheme-specific part of a record's first field, e.g. the encoded shared link of a
	 * db3:// record.
	 */
	public static String stripScheme(String s) {
		return s.substring(s.indexOf("://") + 3);
	}

	/**
	 * True when path, a child of a storage of the given type, belongs to the storage record url.
	 */
	public static boolean matchesLocation(int type, String url, String path) {
		if (url == null || path == null) return false;
		String[] a = url.split(DavConstants.SEPARATOR_RS);
		String[] b = path.split(DavConstants.SEPARATOR_RS);
		// the cloud kinds keep the account in the third field, the servers the user in the second
		int user = DavConstants.isFolderFlags(type) || (type & DavConstants.FLAG_BIT16384) != 0 && !url.startsWith("ftp://") ? 2 : 1;
		return a.length > user && b.length > user && a[0].equals(b[0]) && a[user].equals(b[user]);
	}

	/**
	 * True when the location being browsed lies in the storage whose old URL is replaced.
	 */
	public static boolean isCurrentLocation(Item current, String replaced) {
		return replaced != null && current instanceof CloudFile && current.type() > DavConstants.FLAG_BIT16_B
			&& matchesLocation(current.type(), replaced, ((CloudFile) current).getAbsolutePath());
	}

	// ---------------------------------------------------------------- local cache

	/**
	 * Folder that holds the local copies of all remote storages.
	 */
	public static File getRemoteRoot(Context context) {
		return new File(context.getCacheDir(), "maru_remote");
	}

	/**
	 * Base of the app's own virtual locations (the USB tree is mounted at base + "usb").
	 */
	public static String getStorageRoot(Context context) {
		return context.getCacheDir().getAbsolutePath() + "/";
	}

	/**
	 * A file name made of any text.
	 */
	public static String folderNameOf(String s) {
		return BackupUtils.encodeBase64(s);
	}

	/**
	 * Name of the cache folder of a storage record. It leaves out the secret, so a new password or
	 * token keeps the folder.
	 */
	public static String entryFolderName(String entry) {
		return folderNameOf(identityOf(entry));
	}

	public static File getEntryCacheDir(Context context, String folder) {
		return new File(getRemoteRoot(context), folder);
	}

	/**
	 * Deletes the local copies and the folder listings of a storage record.
	 */
	public static void removeEntryCache(Context context, String entry) {
		String folder = entryFolderName(entry);
		AppUtils.deleteRecursively(getEntryCacheDir(context, folder));
		AppUtils.deleteRecursively(new File(new File(context.getFilesDir(), "maru_remote"), folder));
		my.remote.StringMapCache.clearCache();
	}

	/**
	 * Local copy of a remote path given as its fields (secret already set to "-").
	 */
	public static File localFile(Context context, String[] parts) {
		String url = join(parts, parts.length);
		int p = pathIndex(url);
		String path = parts.length > p ? parts[p] : "/";
		File dir = getEntryCacheDir(context, folderNameOf(identityOf(url)));
		return path.length() <= 1 ? dir : new File(dir, path.startsWith("/") ? path.substring(1) : path);
	}

	/**
	 * True when path lies in the app's cache folder.
	 */
	public static boolean isInCache(Context context, String path) {
		return path != null && path.startsWith(context.getCacheDir().getAbsolutePath() + "/");
	}

	/**
	 * For a local path in the remote cache: the record of its storage and the path on the server,
	 * or null.
	 */
	private static String[] findRecord(Context context, String path) {
		String root = getRemoteRoot(context).getAbsolutePath() + "/";
		if (path == null || !path.startsWith(root)) return null;
		String rest = path.substring(root.length());
		int slash = rest.indexOf('/');
		String folder = slash < 0 ? rest : rest.substring(0, slash);
		String sub = slash < 0 ? "" : rest.substring(slash);
		for (String line : records()) {
			String[] nv = line.split("\t");
			if (nv.length >= 2 && entryFolderName(nv[1]).equals(folder)) return new String[] {nv[0], nv[1], sub};
		}
		return null;
	}

	/**
	 * True when path is the local copy of a file of a known remote storage, so it can be fetched
	 * again even when the copy is gone.
	 */
	public static boolean isServerPath(Context context, String path) {
		return findRecord(context, path) != null;
	}

	/**
	 * "name:/path" for a file of a remote storage or of the USB tree, else null.
	 */
	public static String getDisplayPath(Context context, String path) {
		if (path == null) return null;
		String[] rec = findRecord(context, path);
		if (rec != null) return rec[0] + ":" + (rec[2].length() == 0 ? "/" : rec[2]);
		if (BookContent.isInUsbRoot(path)) {
			String rest = path.substring(MainActivity.usbPath.length());
			return "USB:" + (rest.length() == 0 ? "/" : rest);
		}
		return null;
	}

	/**
	 * The remote file behind a local cache path, or null when path is not one of a known storage.
	 */
	public static CloudFile findEntry(Activity activity, String path) {
		String[] rec = findRecord(activity, path);
		if (rec == null) return null;
		String url = rec[1];
		String[] f = identityOf(url).split(DavConstants.SEPARATOR_RS, -1);
		int p = pathIndex(url);
		String child = join(f, f.length);
		if (rec[2].length() > 0) child += DavConstants.SEPARATOR_RS + rec[2];
		else if (p != 3) child += DavConstants.SEPARATOR_RS + "/";
		return openUrl(activity, child, new File(path).isDirectory() || rec[2].length() == 0);
	}

	/**
	 * The CloudFile of a storage URL, chosen by its scheme, or null for an unknown scheme.
	 */
	private static CloudFile openUrl(Activity activity, String url, boolean dir) {
		if (url.startsWith("ftp://")) return new FtpFile(url, dir);
		if (url.startsWith("ssh://")) return new RemoteFile2(url, dir);
		if (url.startsWith("smb://")) return new RemoteFile(url, dir);
		if (url.startsWith("dbx://") || url.startsWith("db2://") || url.startsWith("db3://")) return new DropboxFile(url, dir);
		if (url.startsWith("gdrv://") || url.startsWith("gdr2://") || url.startsWith("gdr3://")) return new my.remote.DriveFile(url, dir, activity);
		if (url.startsWith("odrv://")) return new app.jaltetia.DriveFile(url, dir, activity);
		if (url.startsWith("mso://") || url.startsWith("ms2://") || url.startsWith("ms3://") || url.startsWith("ms5://") || url.startsWith("ms6://"))
			return new OneDriveFile(url, dir, activity);
		if (url.startsWith("dav://")) return new DavFile(url, dir, activity);
		return null;
	}

	/**
	 * The CloudFile for a path: the remote file for a local cache path (null when its storage is
	 * gone), the document for the USB tree, else the local file. A storage URL is opened by its
	 * scheme.
	 */
	public static CloudFile toCloudFile(Activity activity, String path, boolean isDir) {
		if (path.indexOf("://") > 0) return openUrl(activity, path, isDir);
		if (path.startsWith(getRemoteRoot(activity).getAbsolutePath() + "/")) return findEntry(activity, path);
		if (BookContent.isInUsbRoot(path)) return BookContent.findDocument(new File(path), false);
		return new StorageFile(new File(path));
	}

	/**
	 * Shortcut button of a storage line: the app's package for "app://" lines, else the root of
	 * the storage.
	 */
	public static Item findItem(String url, Activity activity) {
		if (url.startsWith("app://")) return new Item.TextItem(url.substring(6));
		CloudFile f = openUrl(activity, url, true);
		return f != null ? f : new Item.EmptyItem();
	}

	public static Uri resolveUri(Context context, String path, boolean isDir) {
		File file = new File(path);
		if (BookContent.isInUsbRoot(path)) return Uri.parse(BookContent.toUsbPath(file));
		return Uri.fromFile(file);
	}

	/**
	 * Where the listing of a remote folder is kept, beside the copies: files/maru_remote/&lt;entry
	 * folder&gt;/&lt;folder path&gt;/.list. Null for other folders, and without create when there
	 * is none.
	 */
	public static File getDirCacheFile(Context context, String dir, boolean create) {
		String root = getRemoteRoot(context).getAbsolutePath() + "/";
		if (dir == null || !dir.startsWith(root)) return null;
		File listDir = new File(new File(context.getFilesDir(), "maru_remote"), dir.substring(root.length()));
		File file = new File(listDir, ".list");
		if (create) listDir.mkdirs();
		else if (!file.exists()) return null;
		return file;
	}

	/**
	 * Writes the listing of a remote folder (name, size, time) so the viewer can page through
	 * files not fetched yet.
	 */
	public static void prepareNeighbors(List files, File dir, Activity activity) {
		File file = getDirCacheFile(activity, dir.getAbsolutePath(), true);
		if (file == null) return;
		try {
			FileWriter w = new FileWriter(file);
			try {
				for (Object o : files) {
					CloudFile f = (CloudFile) o;
					w.write(f.getValue2() + "\t" + f.size() + "\t" + f.getLastModified() + "\n");
				}
			} finally {
				w.close();
			}
		} catch (IOException e) {
			file.delete();
		}
	}

	/**
	 * The image files of the remote folder behind dir, from the listing saved by prepareNeighbors
	 * or else from the server, sorted by name.
	 */
	public static List listSources(File dir, Activity activity) {
		ArrayList list = new ArrayList();
		File cached = getDirCacheFile(activity, dir.getAbsolutePath(), false);
		if (cached != null) {
			try {
				BufferedReader r = new BufferedReader(new FileReader(cached));
				try {
					String line;
					while ((line = r.readLine()) != null) {
						String[] s = line.split("\t");
						if (s.length < 3) continue;
						CloudFile f = findEntry(activity, new File(dir, s[0]).getAbsolutePath());
						if (f == null) continue;
						f.setSize(Long.parseLong(s[1]));
						f.setLastModifiedTime(Long.parseLong(s[2]));
						list.add(f);
					}
				} finally {
					r.close();
				}
			} catch (Exception e) {
				list.clear();
			}
		}
		if (list.isEmpty()) {
			CloudFile folder = findEntry(activity, dir.getAbsolutePath());
			if (folder != null) {
				List found = folder.listFiltered(new EntryFilter() {
					@Override
					public boolean accept(String name, boolean readable, boolean file) {
						return file && AppUtils.isImageExtension(AppUtils.getFileExtension(name));
					}
				});
				if (found != null) list.addAll(found);
			}
		}
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return AppUtils.compareNames(((CloudFile) a).getValue2(), ((CloudFile) b).getValue2());
			}
		});
		return list;
	}

	/**
	 * Moves the stored paths under oldPath to newPath in every string preference.
	 */
	public static void renamePrefPaths(SharedPreferences pref, String oldPath, String newPath) {
		SharedPreferences.Editor editor = pref.edit();
		for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
			if (!(e.getValue() instanceof String)) continue;
			String v = (String) e.getValue();
			if (v.indexOf(oldPath) >= 0) editor.putString(e.getKey(), v.replace(oldPath + "/", newPath + "/").replace(oldPath + "\t", newPath + "\t"));
		}
		editor.apply();
	}

	// ---------------------------------------------------------------- next file

	/**
	 * The files beside file, without folders.
	 */
	public static ArrayList<File> listDir(File file) {
		ArrayList<File> list = new ArrayList<>();
		File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
		if (files != null) for (File f : files) if (f.isFile()) list.add(f);
		return list;
	}

	/**
	 * Lists the folder of file into out; returns the folder's getKind() (non-zero low byte: the
	 * listing failed).
	 */
	public static int listChildren(CloudFile file, List out) {
		CloudFile parent = file.parent();
		if (parent == null) return DavConstants.STATUS_ERROR;
		List list = parent.listFiltered(null);
		if (list != null) out.addAll(list);
		return parent.getKind();
	}

	private static final Comparator NAME_ORDER = new Comparator() {
		@Override
		public int compare(Object a, Object b) {
			return AppUtils.compareNames(((CloudFile) a).getValue2(), ((CloudFile) b).getValue2());
		}
	};

	/**
	 * The file that follows current in list by name and has the same extension kind, or null.
	 */
	public static CloudFile findNextInList(List<CloudFile> list, CloudFile current, String ext) {
		Collections.sort(list, NAME_ORDER);
		boolean image = AppUtils.isImageExtension(ext);
		boolean passed = false;
		for (CloudFile f : list) {
			if (passed) {
				if (f.isFolder()) continue;
				String e = AppUtils.getFileExtension(f.getValue2());
				if (image ? AppUtils.isImageExtension(e) : MainActivity.fileType(f.getValue2()) == MainActivity.fileType(current.getValue2())) return f;
			} else if (f.getValue2().equals(current.getValue2())) {
				passed = true;
			}
		}
		return null;
	}

	/**
	 * The first image (or file accepted by filter) of the folder that follows folder among its
	 * siblings, or null.
	 */
	public static CloudFile findNextInParent(CloudFile folder, EntryFilter filter) {
		if (folder == null || folder.parent() == null) return null;
		List siblings = folder.parent().listFiltered(null);
		if (siblings == null) return null;
		Collections.sort(siblings, NAME_ORDER);
		boolean passed = false;
		for (Object o : siblings) {
			CloudFile f = (CloudFile) o;
			if (!passed) {
				passed = f.getValue2().equals(folder.getValue2());
				continue;
			}
			if (!f.isFolder()) continue;
			List inner = f.listFiltered(filter != null ? filter : new EntryFilter() {
				@Override
				public boolean accept(String name, boolean readable, boolean file) {
					return file && AppUtils.isImageExtension(AppUtils.getFileExtension(name));
				}
			});
			if (inner != null && !inner.isEmpty()) {
				Collections.sort(inner, NAME_ORDER);
				return (CloudFile) inner.get(0);
			}
			return null;
		}
		return null;
	}

	/**
	 * True when the recent list records file as read to its end (a negative position).
	 */
	public static boolean isReadToEnd(Activity activity, String path) {
		Integer pos = BackupUtils.findSavedPosition(path, true);
		return pos != null && pos < 0;
	}

	/**
	 * Remembers the file a viewer closed on, so the file list shows it when page 0 is selected.
	 */
	public static void saveClosedFile(File file, Activity activity) {
		MainActivity.pendingFile = file;
	}

	// ---------------------------------------------------------------- downloads

	public static ThreadPoolExecutor createExecutor(int core, int max) {
		return createExecutor(core, max, 60);
	}

	/**
	 * A pool of core threads (idle ones end after keepAlive seconds) with an unbounded queue.
	 */
	public static ThreadPoolExecutor createExecutor(int core, int max, long keepAlive) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(core, Math.max(core, max), keepAlive, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	private static Dialog progressDialog(Activity activity, int[] state) {
		return state[0] == MODE_SILENT ? ProgressDialogs.getPleaseOrExternal(activity) : ProgressDialogs.getReadyDialog(activity);
	}

	/**
	 * Downloads file to target behind the progress dialog, then runs onDone; with openAfter the
	 * file is opened too. state receives the STATE_ result (MODE_SILENT in it keeps the dialog
	 * without progress bar).
	 */
	public static void openFile(Activity activity, CloudFile file, File target, int[] state, Runnable onDone, boolean openAfter) {
		Dialog dialog = progressDialog(activity, state);
		if (dialog == null) return;
		File temp = new File(target.getParentFile(), target.getName() + "." + SystemClock.uptimeMillis());
		new FileDownloadTask(target, state, file, activity, (NumberProgressBar) dialog.findViewById(ViewIds.prog), false, openAfter, new long[1], temp,
			(Button) dialog.findViewById(ViewIds.cnl), dialog, false, (TextView) dialog.findViewById(ViewIds.txt), false, false,
			(TextView) dialog.findViewById(ViewIds.desc), onDone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
	}

	/**
	 * Shown when an IIS WebDAV server answers 404 for a file it does not serve by its extension.
	 */
	public static void openFile(Activity activity, String ext) {
		new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.unsupportmime).replace("{0}", ext), false, false).resizeDialog();
	}

	private static void startDownload(Activity activity, int[] state, long size, List files, File dir, Runnable onDone, boolean keepOrder, int threads) {
		Dialog dialog = progressDialog(activity, state);
		if (dialog == null) return;
		NumberProgressBar bar = (NumberProgressBar) dialog.findViewById(ViewIds.prog);
		bar.setMax((int) (size / (size / Integer.MAX_VALUE + 1)));
		new DownloadTask(dir, state, (Button) dialog.findViewById(ViewIds.cnl), createExecutor(threads, threads), files, keepOrder, activity,
			files.size() > 1, (TextView) dialog.findViewById(ViewIds.txt), (TextView) dialog.findViewById(ViewIds.desc), size, bar, onDone)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dialog);
	}

	/**
	 * Downloads files into dir one at a time. mode 1 opens the images sorted; 0 (neighbours) and 2
	 * (from the chosen file on) open them in the given order.
	 */
	public static void downloadFiles(Activity activity, int[] state, long size, List files, File dir, Runnable onDone, int mode) {
		startDownload(activity, state, size, files, dir, onDone, mode != 1, 1);
	}

	/**
	 * Same as downloadFiles with several files in flight at once.
	 */
	public static void downloadFilesAsync(Activity activity, int[] state, long size, List files, File dir, Runnable onDone, boolean keepOrder) {
		startDownload(activity, state, size, files, dir, onDone, keepOrder, 3);
	}

	/**
	 * Lists the images beside an image of a remote folder, then fetches it with its neighbours
	 * (and those of the bookmarked index, when given) and runs onDone.
	 */
	public static void downloadAndOpen(Activity activity, CloudFile file, Integer index, File dir, int[] state, Runnable onDone) {
		ProgressDialogs.getPleaseOrExternal(activity);
		AppUtils.runInBackground(new OpenNextFileTask(file, activity, index, dir, state, onDone), activity);
	}

	/**
	 * After a download: the first image of files is the one the file list shows when page 0 is
	 * selected.
	 */
	public static void openInOrder(List files, File dir, Activity activity) {
		for (Object o : files) {
			File f = (File) o;
			if (AppUtils.isImageExtension(AppUtils.getFileExtension(f.getName()))) {
				MainActivity.pendingFile = f;
				return;
			}
		}
	}

	// ---------------------------------------------------------------- apps and icons

	/**
	 * Which of the given packages are installed, with their labels.
	 */
	public static List findInstalledApps(Activity activity, String[] packages) {
		PackageManager pm = activity.getPackageManager();
		ArrayList list = new ArrayList();
		for (String pkg : packages) {
			try {
				ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
				AppInfo info = new AppInfo(pkg);
				info.name = pm.getApplicationLabel(ai).toString();
				info.icon = pm.getApplicationIcon(ai);
				info.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
				list.add(info);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return list;
	}

	/**
	 * Launchable apps, either the system ones or the installed ones, sorted by label.
	 */
	public static List collectAccounts(Activity activity, boolean system) {
		PackageManager pm = activity.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList list = new ArrayList();
		ArrayList<String> seen = new ArrayList<>();
		for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
			ApplicationInfo ai = ri.activityInfo.applicationInfo;
			boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if (isSystem != system || seen.contains(ai.packageName) || ai.packageName.equals(activity.getPackageName())) continue;
			seen.add(ai.packageName);
			AppInfo info = new AppInfo(ai.packageName);
			info.name = ri.loadLabel(pm).toString();
			info.icon = ri.loadIcon(pm);
			info.system = isSystem;
			list.add(info);
		}
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return AppUtils.compareNames(((AppInfo) a).name, ((AppInfo) b).name);
			}
		});
		return list;
	}

	/**
	 * Starts the app of a shortcut button.
	 */
	public static void openShortcut(Activity activity, String pkg) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			Toast.makeText(activity, ResourceIds.cannotexpress, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	private static long lastShortcut;

	/**
	 * Ctrl+N and Ctrl+P arrive again while the key is held: a repeat within 300 ms is taken and
	 * dropped.
	 */
	public static synchronized boolean consumeShortcut(Activity activity) {
		long now = SystemClock.uptimeMillis();
		boolean repeat = now - lastShortcut < 300;
		lastShortcut = now;
		return repeat;
	}

	/**
	 * The launcher icon of an installed app at the given height, or null when it is not installed.
	 */
	public static Bitmap loadAppIcon(Context context, String pkg, int height) {
		try {
			Drawable d = context.getPackageManager().getApplicationIcon(pkg);
			int w = d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 ? d.getIntrinsicWidth() * height / d.getIntrinsicHeight() : height;
			return BackupUtils.drawableToBitmap(d, w, height);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * bitmap scaled to height, keeping its proportions.
	 */
	public static Bitmap scaleIcon(Bitmap bitmap, int height) {
		if (bitmap == null || bitmap.getHeight() == 0) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * height / bitmap.getHeight()), height, true);
	}

	public static Bitmap loadSdIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.sdcard3);
	}

	public static Bitmap createFtpIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.ftp3);
	}

	public static Bitmap createSftpIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.sftp3);
	}

	public static Bitmap createSmbIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.smb3);
	}

	public static Bitmap createDavIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.dav);
	}

	public static Bitmap createDropIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.dropbox3);
	}

	public static Bitmap createGDriveIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.gdrive3);
	}

	public static Bitmap createOneDriveIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.onedrive3);
	}

	public static Bitmap createAppIcon(Resources res) {
		return BitmapFactory.decodeResource(res, DrawableIds.apps);
	}
}
