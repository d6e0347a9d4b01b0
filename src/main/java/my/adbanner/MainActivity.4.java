package my.adbanner;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.Item;
import app.jaltetia.StorageFile;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import my.dorvitra.ext.FloatingActionsMenu;
import app.resources.DimenIds;
import res.Strings;

public class MainActivity extends FragmentActivity {
	static int backupPrefCount3;
	static String latestVersion;
	static int showProgress;
	static String latestAd;
	static int fsType;
	static int colorIndex;
	static int fontIndex;
	static int invert;
	static int guideTarget;
	static Activity activity;
	static int keepRatio;
	static Uri uri;
	static int moveInImage;
	static String lastFiles;
	static Item currentLocation;
	static int cacheFlags;
	public static int lockMode;
	static int nextAlgorithm;
	static File homeDir;
	public static int orientation;
	static int batteryStyle;
	static int division;
	public static int resolution;
	public static int backspace;
	public static int menuButton;
	static int cache;
	public static int fullScreen;
	static int applyTheme;
	public static int recentFileFlags;
	static int showStartEnd;
	public static int textGuide;
	static int guide;
	public static int openPopup;
	static int arrowType;
	public static int expand;
	static int lastLang;
	static int arrangeImage;
	static boolean estimated;
	static int brightness;
	static boolean isActive;
	static int keyboard;
	static boolean aniSound;
	static int tapScroll;
	static boolean showBookmark;
	static int borderColor;
	static boolean showPath;
	static int expandInfo;
	static boolean showDriveWarn;
	static int ani2;
	static boolean warnCircle;
	static int fileFilter2;
	static int searchType;
	static boolean fileListActive;
	static int lockBrightness;
	static long lastModified;
	static FileBrowserCallback fileListFragment;
	static Callback folderFragment;
	static DialogCallback bookmarkFragment;
	public static int adEnabled;
	static String lastPath;
	static String latestInstaller;
	public static int showLast;
	static String speechInfo;
	public static int dialogFlags2;
	static String brightSet;
	static int dialogCount;
	static String searchFolder;
	static int pagingMode3;
	static String currVersion;
	static int fileTypeCode;
	static String lastDest;
	static int iconSize;
	public static String remoteInfo;
	static int bookmarkMode;
	public static String usbPath;
	static int longClickMenu;
	public static String usbPathPrefix;
	static int runCount;
	public static String backupAccount;
	static int leftRight;
	static int leftRight3;
	static int sortOrder2;
	static int oneWay2;
	static ViewPager pager;
	ResizeAnimation anim;
	boolean resumed;
	private MainPagerAdapter pagerAdapter;
	boolean destroyed;
	private boolean destroyed2;
	FloatingActionsMenu fabMenu;
	View contentView;
	ViewGroup buttonContainer;
	DocumentListener docListener;
	boolean awaitingPermission;
	boolean destroying;
	boolean adShowing;
	boolean adRequested;
	boolean openMain;
	View decorView;
	private Comparator fileComparator;
	int lastIndex;
	
	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.isFile() && DorvitraHelper.isImageFileName(f.getName());
		}
	};
	
	private FileFilter archiveFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.isFile() && DorvitraHelper.isTextExtension(DorvitraHelper.getFileExtension(f.getName()));
		}
	};
	Handler handler = new Handler();
	
	static void saveSettings(SharedPreferences.Editor editor) {
		editor.putInt("orientation", orientation);
		editor.putInt("paging3", pagingMode3);
		editor.putInt("paging2", dialogCount);
		editor.putInt("leftright", leftRight);
		editor.putInt("leftright3", leftRight3);
		// The key is removed before its numbered counterpart is written, so that only the numbered
		// key is left.
		editor.remove("bright");
		editor.putInt("bright2", brightness);
		editor.remove("bookmark");
		editor.remove("magnifier");
		editor.putBoolean("anisound", aniSound);
		editor.remove("lockbright");
		editor.putInt("lockbright2", lockBrightness);
		editor.remove("tscroll");
		editor.putInt("tscroll2", tapScroll);
		editor.putInt("statusbar", fileTypeCode);
		editor.remove("statusbar2");
		editor.putInt("imagemin", iconSize);
		editor.putInt("longclickT", bookmarkMode);
		editor.putInt("longclickM", longClickMenu);
		editor.putInt("runcount", runCount);
		editor.putBoolean("estimated", estimated);
		editor.putInt("showlast", showLast);
		editor.putInt("ad", adEnabled);
		editor.putInt("division", division);
		editor.putInt("resolution", resolution);
		editor.remove("fullscreen");
		editor.putInt("fullscreen2", fullScreen);
		editor.putInt("sort", sortOrder2);
		editor.putInt("oneway2", oneWay2);
		editor.putInt("oneway3", backupPrefCount3);
		editor.remove("expand");
		editor.putInt("expand2", expand);
		editor.putString("lastfiles", lastFiles);
		editor.remove("recentfile");
		// the low two bits hold the current page
		if (pager != null)
			editor.putInt("recentfile2", (recentFileFlags & ~3) | pager.getCurrentItem());
		editor.putBoolean("firststart2", false);
		editor.putBoolean("showpath", showPath);
		editor.putBoolean("showbookmark", showBookmark);
		editor.putInt("showprogress", showProgress);
		editor.putBoolean("showdrivewarn", showDriveWarn);
		editor.putInt("backspace", backspace);
		if (homeDir != null)
			editor.putString("homedir", homeDir.getAbsolutePath());
		editor.putInt("menubutton", menuButton);
		editor.putInt("fstype", fsType);
		editor.remove("showdelete");
		editor.putInt("showdelete2", guideTarget);
		editor.remove("showpageorder");
		editor.putInt("coloridx", colorIndex);
		editor.putInt("fontidx", fontIndex);
		editor.remove("invert");
		editor.putInt("invert2", invert);
		editor.putString("lockpass", lastPath);
		editor.putString("latestver", latestVersion);
		editor.putString("latestad", latestAd);
		editor.remove("autosearch");
		editor.remove("autosearchd");
		editor.putBoolean("warncircle", warnCircle);
		editor.putInt("cropwrate", CropImageActivity.cropLeft);
		editor.putInt("crophrate", CropImageActivity.cropTop);
		editor.putInt("cropright", CropImageActivity.cropRight);
		editor.putInt("cropbottom", CropImageActivity.cropBottom);
		editor.putBoolean("showarar", isActive);
		editor.putInt("keepratio", keepRatio);
		editor.putInt("moveinimage", moveInImage);
		editor.remove("iconcolor");
		// Bits 1 and 3 (values 2 and 8) of cacheFlags are cleared before saving, so they never
		// survive a restart; the other bits are stored as they are.
		editor.putInt("fileopt", cacheFlags & 0xFFFFFFF5);
		editor.putInt("nextalg", nextAlgorithm);
		editor.putInt("batterstype", batteryStyle);
		editor.putInt("cache", cache);
		editor.putInt("slide", applyTheme);
		editor.putInt("showstartend", showStartEnd);
		editor.putInt("guide", guide);
		editor.putInt("arrowtype", arrowType);
		editor.putString("speechinfo", speechInfo);
		editor.putInt("lastlang", lastLang);
		editor.putInt("arrangeimage", arrangeImage);
		editor.putInt("textguide", textGuide);
		editor.putInt("openpopup", openPopup);
		editor.putString("brightset", brightSet);
		editor.putInt("keyboard", keyboard);
		editor.putInt("bordercolor", borderColor);
		editor.putInt("expandinfo", expandInfo);
		editor.putInt("ani2", ani2);
		editor.putInt("filefilter", fileFilter2);
		editor.putInt("searchtype", searchType);
		editor.putString("searchfolder", searchFolder);
		editor.putString("favorites", favorites);
		editor.putString("currver", currVersion);
		editor.putString("remoteinfo", remoteInfo);
		editor.putString("backupacc", backupAccount);
		editor.putInt("fileopt2", dialogFlags2);
		editor.putInt("showlast", showLast);
		editor.putString("lastdest", lastDest);
		// Bitmap limits are written only when positive, so a zero never overwrites a stored limit.
		if (ImageViewView.maxBitmapSize > 0)
			editor.putInt("transient-bitmap-max", ImageViewView.maxBitmapSize);
		if (ImageViewView.maxSoftBitmapSize > 0)
			editor.putInt("transient-bitmap-soft", ImageViewView.maxSoftBitmapSize);
	}

	static String favorites;

	private void setSearchFolder(String searchFolder0) {
		String folder = searchFolder;
		searchFolder = searchFolder0;
		bookmarkFragment.refresh();
		// Null-safe comparison: stop() runs only when the folder actually changed, including a
		// change to or from null; refresh() runs every time.
		if (folder == null ? searchFolder != null : !folder.equals(searchFolder))
			bookmarkFragment.stop();
	}

	static void initAppState(Activity a) {
		activity = a;
		uri = null;
		usbPath = PathUtil.getStorageRoot(a) + "usb";
		usbPathPrefix = usbPath + "/";
	}

	private void openAboutScreen() {
		String[] items = {getString(Strings.backup),
			getString(Strings.restore),
			getString(Strings.remotebackup),
			getString(Strings.remoterestore),
		};
		new ListMenuDialog(this, getString(Strings.managebackup), items, -1) {
			private void promptBackup(boolean overwrite) {
				// With overwrite false, the message warns when a backup file already exists in
				// external storage.
				showBackupDialog(getString(!overwrite && new File(Environment.getExternalStorageDirectory(), BackupUtil.backupFileName).exists()
						? Strings.backup_exists : Strings.will_backup), overwrite);
			}

			@Override
			public void onItemSelected() {
				// Items 2 and 3 both open the install dialog; 1 restores and 0 asks for a
				// non-overwriting backup.
				if (selected > 1)
					BackupUtils.showInstallDialog(MainActivity.this, getString(selected == 3 ? Strings.remotebackup
							: Strings.remoterestore));
				else if (selected == 1)
					showRestoreDialog();
				else
					promptBackup(false);
			}
		}.display();
	}
	
	private void startFolderSearch() {
		Intent intent = new Intent(this, SelectDirActivity.class);
		intent.putExtra("title", getString(Strings.changefolder3));
		intent.putExtra("action", "search");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 52);
	}

	private void showRestoreMenu() {
		List<File> restoreFiles = BackupUtils.listBackupFiles();
		if (restoreFiles == null)
			showRestoreError(null);
		else {
			int fileSize = restoreFiles.size();
			// Only the last five entries are offered, e.g. eight files give indices 3 to 7;
			// selected indexes into this sublist.
			final List<File> recent = fileSize > 5 ? restoreFiles.subList(fileSize - 5, fileSize) : restoreFiles;
			String[] items = new String[recent.size()];
			for (int i = 0; i < recent.size(); i++) {
				// Backup file names must be at least 13 characters long; the version is what
				// follows them.
				String name = recent.get(i).getName().substring(13);
				if (name.equals(currVersion))
					items[i] = name + " Version (" + getString(Strings.currentsettings) + ')';
				else
					items[i] = name + " Version";
			}
			new ListMenuDialog(this, getString(Strings.restore2), items, -1) {
				@Override
				public void onItemSelected() {
					runRestore(recent.get(selected), getString(Strings.restore2), 5);
				}
			}.display();
		}
	}
	
	static void openPrefActivity(Activity activity, String className) {
		Intent intent = new Intent(activity, PrefActivity.class);
		intent.putExtra("class", className);
		intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	private void showPopupList(int menuId) {
		// Acts only while the file list is active and its page (0) is showing.
		if (!fileListActive || pager.getCurrentItem() != 0) return;
		HashMap<Integer, File> map = fileListFragment.getCache();
		int size = map.size();
		if (size > 0 && currentLocation != null) {
			// Types above FLAG_BIT16_B are handled as remote entries, the rest as local files,
			// where currentLocation must be a File.
			if (currentLocation.type() > DavConstants.FLAG_BIT16_B) {
				List<Integer> iconList = new ArrayList<>();
				List<CloudFile> cf = new ArrayList<>();
				for (Map.Entry<Integer, File> entry : map.entrySet()) {
					File file = entry.getValue();
					iconList.add(entry.getKey());
					cf.add(PathUtil.toCloudFile(this, file.getAbsolutePath(), file.isDirectory()));
				}
				FileActions.showRemoteActions(iconList, cf, this, menuId, null);
			} else {
				List<Integer> iconList = new ArrayList<>();
				List<StorageFile> stf = new ArrayList<>();
				// Below Android 11, files under an external path are built through
				// StorageFile.fromFile instead of the plain constructor.
				boolean checkUsb = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && UsbStorageHelper.isExternalPath(((File)currentLocation).getAbsolutePath());
				for (Map.Entry<Integer, File> entry : map.entrySet()) {
					iconList.add(entry.getKey());
					if (checkUsb)
						stf.add(StorageFile.fromFile(entry.getValue(), this));
					else {
						stf.add(new StorageFile(entry.getValue()));
					}
				}
				FileActions.showLocalActions(iconList, stf, menuId, this);
			}
		}
	}
	
	/**
	 * Prefixes every field with "\t," and drops the first tab, e.g. "a\tb" becomes ",a\t,b"; an
	 * empty string gives ",".
	 */
	private static String joinTabSeparated(String fileSizeInfo) {
		String[] sizeSplit = fileSizeInfo.split("\t");
		StringBuilder builder = new StringBuilder();
		for (String size : sizeSplit)
			builder.append("\t,").append(size);
		return builder.substring(1);
	}

	private void setPanelVisible(boolean visible) {
		if (visible) {
			anim.setState(0);
			contentView.startAnimation(anim);
		} else {
    		ViewGroup.LayoutParams params = contentView.getLayoutParams();
    		params.height = lastIndex;
    		contentView.setVisibility(View.VISIBLE);
    		contentView.setLayoutParams(params);
    		// The floating menu is hidden when bit value 8 of dialogFlags2 is set or in
    		// multi-window mode.
    		if ((dialogFlags2 & 8) == 0 && !isInMultiWindowMode())
    			fabMenu.setVisibility(View.VISIBLE);
    		else
    			fabMenu.setVisibility(View.GONE);
		}
		// expand is set to 1 on both branches.
		expand = 1;
	}

	// the next-file mode is kept outside bits 8..23 of nextAlgorithm
	private File buildPath(File file, String ext, String param) {
		File dir;
		FileFilter filter;
		if (!DorvitraHelper.isImageExtension(ext)) {
			ArrayList<File> list = PathUtil.listDir(file);
			Collections.sort(list, fileComparator);
			File nextPath = buildPathFromList(file, list, ext);
			// In modes 1 and 2 the listing result is final, even when null; only mode 0 falls back
			// to the next folder.
			if (nextPath != null || (nextAlgorithm & ~0xFFFF00) != 0)
				return nextPath;
			dir = file.getParentFile();
			// An explicit param picks the filter; otherwise text files (type 2) use the text
			// filter and everything else the image filter.
			if ("text".equals(param))
				filter = archiveFilter;
			else if ("image".equals(param))
				filter = fileFilter;
			else if (fileType(file.getName()) == 2)
				filter = archiveFilter;
			else
				filter = fileFilter;
		} else {
			// For images the listing is searched only in mode 0; every mode then falls back to the
			// next folder with the image filter.
			if ((nextAlgorithm & ~0xFFFF00) == 0) {
				ArrayList<File> fileList = PathUtil.listDir(file);
				Collections.sort(fileList, fileComparator);
				File nextPath = buildPathFromList(file, fileList, ext);
				if (nextPath != null) return nextPath;
			}
			dir = file.getParentFile();
			filter = fileFilter;
		}
		return findAdjacentFile(dir, filter);
	}

	/**
	 * Returns one bit per kind: 1 image, 2 text, 4 archive, 8 pdf, 16 epub, 0 otherwise. Archive
	 * is tested first, so an extension that is also text gets 4.
	 */
	static int fileType(String fileName) {
		String ext = DorvitraHelper.getFileExtension(fileName);
		return DorvitraHelper.isArchiveExtension(ext) ? 4
				: (DorvitraHelper.isTextExtension(ext) ? 2
				: "pdf".equals(ext) ? 8
				: "epub".equals(ext) ? 16
				: (DorvitraHelper.isImageExtension(ext) ? 1 : 0));
	}

	private File buildPathFromList(File file, List<File> list, String ext) {
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		// Names without a dot, or starting with one, yield null.
		if (dot > 0) {
			String fn = fileName.substring(0, dot);
			if ((nextAlgorithm & ~0xFFFF00) == 2 && fn.length() < 2) return null;
			// The prefix is the first half of the stem, e.g. "page12" gives "pag". val stays null
			// unless the whole stem is an integer.
			String fm = fn.substring(0, fn.length() / 2);
			Integer val = null;
			try {
				val = Integer.parseInt(fn);
			} catch (Exception e) {}
			ArrayList<File> nextLocs = new ArrayList<>();
			for (File f : list) {
				if (f.isFile()) {
					String fName = f.getName();
					String fExt = DorvitraHelper.getFileExtension(fName);
					if ((nextAlgorithm & ~0xFFFF00) != 0) {
						int dotPos = fName.lastIndexOf('.');
						if (dotPos <= 0)
							continue;
						// Mode 2 accepts only files with the same extension. A name sharing the
						// first half of the stem, with its dot within two places of the current
						// one, always qualifies; any other name qualifies only when its numeric
						// stem is larger than the current one.
						if ((nextAlgorithm & ~0xFFFF00) == 2 && ext.equals(fExt)) {
							if (!fName.startsWith(fm) || Math.abs(dotPos - dot) >= 3) {
								try {
									if (val != null && Integer.parseInt(fName.substring(0, dotPos)) - val > 0)
										nextLocs.add(f);
								} catch (Exception e) {}
								continue;
							}
						}
						else if ((nextAlgorithm & ~0xFFFF00) != 1 || !DorvitraHelper.sameFileCategory(ext, fExt))
							continue;
					}
					else if ((!DorvitraHelper.isImageExtension(ext) && !"pdf".equals(ext) && !DorvitraHelper.isArchiveExtension(ext) ||
						!DorvitraHelper.isImageExtension(fExt) && !"pdf".equals(fExt) && !DorvitraHelper.isArchiveExtension(fExt)) &&
						(!DorvitraHelper.isTextExtension(ext) && !DorvitraHelper.isArchiveExtension(ext) && !"epub".equals(ext) ||
							!DorvitraHelper.isTextExtension(fExt) && !DorvitraHelper.isArchiveExtension(fExt) && !"epub".equals(fExt)))
						continue;
					nextLocs.add(f);
				}
			}
			// The current file is added if missing so that the sort places it among the
			// candidates. The result is the entry right after it, or null when it sorts last.
			if (nextLocs.size() > 0) {
				if (!nextLocs.contains(file))
					nextLocs.add(file);
				try {
					Collections.sort(nextLocs, fileComparator);
				} catch (Exception e) {}
				// dot is reused here as the index after the current file.
				dot = nextLocs.indexOf(file) + 1;
				if (dot < nextLocs.size()) return nextLocs.get(dot);
			}
		}
		return null;
	}

	private int getStorageItemHeight() {
		Resources res = getResources();
		// Icon height minus the label text size and a 4dp margin, in pixels.
		return res.getDimensionPixelSize(DimenIds.maru_storage_icon_h) - res.getDimensionPixelSize(DimenIds.maru_icon_text_size) - DorvitraHelper.dpToPx(this, 4.0F);
	}

	/**
	 * Rewrites arr[1] in place: image files get a position string from BitmapDocument, others get
	 * "/0/0/-" appended.
	 */
	static void resolveRemotePath(String[] arr) {
		int fileType = fileType(arr[0]);
		if (fileType == 1)
			arr[1] = BitmapDocument.toPositionString(new File(arr[0]), arr[1]);
		else
			arr[1] = arr[1] + "/0/0/-";
	}

	private void showShortcuts() {
		if (favorites == null) {
			fileListFragment.setCurrentDir(homeDir);
			return;
		}
		// favorites holds one "label\tpath" entry per line. Index 0 of values is the home entry,
		// so dialog entry i maps to comps[i - 1].
		String[] comps = favorites.split("\n");
		String[] values = new String[comps.length + 1];
		values[0] = getString(Strings.gohome) + '\t' + homeDir.getAbsolutePath();
		int i = 1;
		for (String entry : comps) {
			String[] parts = entry.split("\t");
			String path = PathUtil.resolvePath(this, parts[1]);
			if (path != null)
				values[i] = parts[0] + '\t' + path;
			else
				values[i] = entry;
			i++;
		}
		new ListMenuDialog(this, getString(Strings.shortcut), values, 0, null, false, true) {
			@Override
			public void onItemSelected() {
				if (selected > 0) {
					String[] parts = comps[selected - 1].split("\t");
					CloudFile target = PathUtil.toCloudFile(MainActivity.this, parts[1], true);
					// Remote targets open their options in the background and skip the local
					// folder change.
					if (target.type() > DavConstants.FLAG_BIT16_B) {
						DorvitraHelper.runInBackground(new Runnable() {
							@Override
							public void run() {
								fileListFragment.showOptions(target, true, false, true);
							}
						}, MainActivity.this);
						return;
					}
				}
				fileListFragment.setCurrentDir(resolveFolder(new File(values[selected].split("\t")[1])));
			}

			@Override
			public void onListCreated() {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						DorvitraHelper.vibrateShort(MainActivity.this);
						// The home entry cannot be deleted; a long press on it only warns.
						if (position == 0)
							Toast.makeText(MainActivity.this, Strings.shortcut_warn, Toast.LENGTH_SHORT).show();
						else {
							close();
							// The shortcut is removed by its label.
							final String key = values[position].split("\t")[0];
							new MessageDialog(MainActivity.this, getString(Strings.shortcut_del2), getString(Strings.shortcut_del).replace("{0}", key)) {
								@Override
								public void onConfirm() {
									removeShortcut(key, MainActivity.this);
								}
							}.display();
						}
						return true;
					}
				});
			}
		}.display();
	}

	/**
	 * Local files go through buildPath; remote ones through the cloud listing, returning the local
	 * copy of the next file or null.
	 */
	final File resolveFile(File file, String ext, String param, boolean multi, boolean remote) {
		if (remote) {
			CloudFile cfile0 = PathUtil.toCloudFile(this, file.getAbsolutePath(), false);
			if (cfile0 == null) return null;
			CloudFile cfile;
			if (DorvitraHelper.isImageExtension(ext)) {
				// For images the next file comes from the parent, not from the current listing.
				cfile = PathUtil.findNextInParent(cfile0.parent(), null);
			} else {
				ArrayList<CloudFile> fileList = new ArrayList<>();
				int reason = PathUtil.listChildren(cfile0, fileList);
				// A nonzero low byte of the listing result means the listing failed. The toast
				// goes through runOnUiThread so it is shown on the main thread whatever thread
				// calls this method.
				if ((reason & 0xFF) > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, Strings.cannotconnect2, Toast.LENGTH_SHORT).show();
						}
					});
					return null;
				}
				cfile = PathUtil.findNextInList(fileList, cfile0, ext);
			}
			if (cfile != null) {
				if (pager.getCurrentItem() == 0 && fileListFragment != null)
					fileListFragment.showOptions(cfile.parent(), true, false, multi);
				return cfile.getLocalFile(this);
			}
			return null;
		}
		return buildPath(file, ext, param);
	}

	/**
	 * Builds "v3:" + path + tab + position, then appends the fields from index 2 on, each after a
	 * tab. arr[1] is replaced by its position string.
	 */
	private static String encodeRemoteInfo(String[] arr) {
		StringBuilder builder = new StringBuilder("v3:" + arr[0] + '\t' + BitmapDocument.toPositionString(new File(arr[0]), arr[1]));
		int length = arr.length;
		for (int i = 2; i < length; i++)
			builder.append('\t').append(arr[i]);
		return builder.toString();
	}

	/**
	 * Finds the sibling that sorts right after file and returns the first match of filter inside
	 * it, after sorting. Only that one sibling is tried; if it holds no match, null is returned.
	 */
	private File findAdjacentFile(File file, final FileFilter filter) {
		if (file == null) return null;
		File parent = file.getParentFile();
		if (parent == null) return null;
		final String filePath = file.getName();
		// In mode 2 a name under two characters gives null. val is set only when the whole name
		// parses as an integer.
		if ((nextAlgorithm & ~0xFFFF00) == 2 && filePath.length() < 2) return null;
		final String fn = filePath.substring(0, filePath.length() / 2);
		Integer val = null;
		try {
			val = Integer.parseInt(filePath);
		} catch (Exception e) {}
		final Integer val2 = val;
		File[] fileList = parent.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if ((nextAlgorithm & ~0xFFFF00) == 2) {
					boolean isDir = f.isDirectory();
					String fName = f.getName();
					// In mode 2 a sibling qualifies when it is a directory with a name under four
					// characters, or one sharing the first half of this name with a length within
					// two, or when its whole name is an integer larger than this one.
					if (isDir && (fName.length() < 4 || fName.startsWith(fn) && Math.abs(fName.length() - filePath.length()) < 3))
						return true;
					if (val2 != null) {
						try {
							return Integer.parseInt(fName) - val2 > 0;
						} catch (Exception e) {}
					}
				} else {
					// Outside mode 2 only directories count, and names starting with "." are
					// skipped unless bit 0x200000 of fileFilter2 is set.
					return f.isDirectory() && ((fileFilter2 & 0x200000) != 0 || !f.getName().startsWith("."));
				}
				return false;
			}
		});
		if (fileList == null || fileList.length == 0) return null;
		ArrayList<File> fileArray = new ArrayList<>();
		for (File sibFile : fileList)
			fileArray.add(sibFile);
		if (fileArray.size() > 0) {
			if (!fileArray.contains(file))
				fileArray.add(file);
			try {
				Collections.sort(fileArray, fileComparator);
			} catch (Exception e) {}
			final int pos = fileArray.indexOf(file) + 1;
			// pos is 0 only when indexOf returned -1.
			if (pos < fileArray.size() && pos != 0) {
				file = fileArray.get(pos);
				fileList = file.listFiles(filter);
				if (fileList != null && fileList.length > 0) {
					List<File> fileArray2 = Arrays.asList(fileList);
					try {
						Collections.sort(fileArray2, fileComparator);
					} catch (Exception e) {}
					// The browser follows into the new folder only while the file list page is
					// showing.
					if (pager.getCurrentItem() == 0)
						fileListFragment.setCurrentDir(file);
					return fileArray2.get(0);
				}
			}
		}
		return null;
	}
}
