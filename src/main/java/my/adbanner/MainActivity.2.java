package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DavUtil;
import app.jaltetia.GoogleDriveSession;
import jaltetia.PreferencesBackup;
import app.jaltetia.UsbStorage;
import layout.ViewPositioner;
import my.dorvitra.ext.FloatingActionsMenu;
import app.resources.DimenIds;
import res.Ids;
import res.Strings;
import text.StringUtils;

import java.io.File;
import java.util.HashMap;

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
	static int keepRatio;
	static int moveInImage;
	static String lastFiles;
	static PreferencesBackup currentLocation;
	static int cacheFlags;
	static String favorites;
	static int nextAlgorithm;
	static File homeDir;
	public static int orientation;
	static int batteryStyle;
	static int division;
	public static int resolution;
	static int openMode2;
	public static int backspace;
	static int expandBarFlags;
	public static int menuButton;
	static int dialogFlags;
	public static int fullScreen;
	static int cache;
	static boolean listChanged;
	public static int fullScreenSnapshot;
	static int applyTheme;
	public static int recentFileFlags;
	static int showStartEnd;
	public static int textGuide;
	static int guide;
	public static int openPopup;
	static int arrowType;
	static ArchiveReader archiveReader;
	public static int expand;
	static int lastLang;
	public static int sdkVersion;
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
	static int lockBrightness;
	static long timestamp;
	static FileListFragment fileListFragment;
	static FolderFragment folderFragment;
	public static int adMode;
	static BookmarkFragment bookmarkFragment;
	public static int adEnabled;
	static String lastPath;
	public static int adSize;
	static String cpuAbi;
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
	static int longClickMenu;
	static int runCount;
	public static String backupAccount;
	static int leftRight;
	static int leftRight3;
	static int sortOrder2;
	static int oneWay2;
	static ViewPager pager;
	static HashMap pageStates = new HashMap();
	ViewGroup adBox;
	boolean resumed;
	boolean created;
	private boolean destroyed2;
	int lastOrientation;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	View contentView;
	MenuPanel adapter;
	boolean warnExtDir;
	boolean useStoragePermission;
	View decorView;
	int autoNextCount;
	int lastIndex;

	private void openLastFiles() {
		// Runs at most once per instance, because created is set before any parsing, so a failed
		// attempt is not retried. Nothing happens unless cacheFlags bit 33554432 is set and
		// lastFiles is non-null.
		if((this.cacheFlags & 33554432) == 0 || this.lastFiles == null || this.created) {
			return;
		}
		this.created = true;
		int k;
		File localFile2;
		// Only the first line of lastFiles is read. It is either "path\tk:..." or the same with a
		// "v2:" or "v3:" prefix, where the field after the tab is also cut at its first "/". For
		// example, "v3:/sdcard/a.txt\t12:5/7" and "/sdcard/a.txt\t12:5" both give the path
		// /sdcard/a.txt and k = 12.
		String str2 = StringUtils.firstLine(this.lastFiles, '\n');
		final File localFile1;
		if(!str2.startsWith("v2:") && !str2.startsWith("v3:")) {
			String[] arrayOfString = str2.split("\t");
			if(arrayOfString.length <= 1) {
				return;
			}
			localFile1 = new File(arrayOfString[0]);
			arrayOfString = arrayOfString[1].split(":");
			try {
				k = Integer.parseInt(arrayOfString[0]);
			} catch(Exception e7) {
				return;
			}
			// A non-negative k with an existing file asks to reopen that file; otherwise the next
			// file is looked up. A line without a tab or with a non-numeric k ends silently.
			if(k >= 0 && localFile1.exists()) {
				this.openQuestion(localFile1, null, this.getString(Strings.lastopen), false);
				return;
			}
			// The mask keeps bit 31, so this is false exactly when the top bit of nextAlgorithm is
			// set, and then no next file is sought.
			if((this.nextAlgorithm & ~0xffff00) >= 0) {
				// When the path needs document access, the lookup runs in the background behind a
				// reading dialog. The dialog is dismissed before the result is checked, and a null
				// result opens nothing.
				if(PathUtil.needsDocumentAccess(this, localFile1.getAbsolutePath())) {
					ProgressDialogs.getReadingNextDialog(this);
					DorvitraHelper.runInBackground(new Runnable() {
						public void run() {
							File resolved = MainActivity.this.resolveFile(localFile1, DorvitraHelper.getFileExtension(localFile1.getName()), null, true, true);
							ProgressDialogs.dismissAll();
							if(resolved != null) {
								MainActivity.this.openQuestion(localFile1, resolved, MainActivity.this.getString(Strings.nextopen2), false);
							}
						}
					}, null);
					return;
				}
				localFile2 = this.resolveFile(localFile1, DorvitraHelper.getFileExtension(localFile1.getName()), null, true, false);
				if(localFile2 == null) {
					return;
				}
			} else {
				return;
			}
		} else {
			String[] arrayOfString = str2.substring(3).split("\t");
			if(arrayOfString.length <= 1) {
				return;
			}
			localFile1 = new File(arrayOfString[0]);
			arrayOfString = arrayOfString[1].split("/")[0].split(":");
			try {
				k = Integer.parseInt(arrayOfString[0]);
			} catch(Exception e6) {
				return;
			}
			if(k >= 0 && localFile1.exists()) {
				this.openQuestion(localFile1, null, this.getString(Strings.lastopen), false);
				return;
			}
			if((this.nextAlgorithm & ~0xffff00) >= 0) {
				if(PathUtil.needsDocumentAccess(this, localFile1.getAbsolutePath())) {
					ProgressDialogs.getReadingNextDialog(this);
					DorvitraHelper.runInBackground(new Runnable() {
						public void run() {
							File resolved = MainActivity.this.resolveFile(localFile1, DorvitraHelper.getFileExtension(localFile1.getName()), null, true, true);
							ProgressDialogs.dismissAll();
							if(resolved != null) {
								MainActivity.this.openQuestion(localFile1, resolved, MainActivity.this.getString(Strings.nextopen2), false);
							}
						}
					}, null);
					return;
				}
				localFile2 = this.resolveFile(localFile1, DorvitraHelper.getFileExtension(localFile1.getName()), null, true, false);
				if(localFile2 == null) {
					return;
				}
			} else {
				return;
			}
		}
		this.openQuestion(localFile1, localFile2, this.getString(Strings.nextopen2), false);
	}

	final void openCloudFile(File file, CloudFile cf, boolean newTab) {
		// USB files open directly, skipping the handling below.
		if(UsbStorage.isUsbType(cf)) {
			this.openFile(file, null, false, newTab);
			return;
		}

		String ext = DorvitraHelper.getFileExtension(file.getName());
		// image
		if(DorvitraHelper.isImageExtension(ext)) {
			Integer id = BackupUtils.findBookmarkIndex(file.getAbsolutePath(), false);
			Runnable command = new Runnable() {
				public void run() {
					MainActivity.this.openFile(file, null, false, newTab);
				}
			};
			// With bit 1024 set, images go through openWithPermission. The one-element array holds
			// FLAG_DEFAULT for a new tab and stays 0 otherwise.
			if((dialogFlags2 & 1024) != 0) {
				int[] iArr = new int[1];
				if(newTab) {
					iArr[0] = PathUtil.FLAG_DEFAULT;
				}
				PathUtil.openWithPermission(this, cf, id, file.getParentFile(), iArr, command);
			} else {
				FilesystemFragmentV21.handleFileAction(this, cf, file, true, true, newTab, command);
			}
		} else {
			FilesystemFragmentV21.handleFileAction(this, cf, file, true, false, newTab, new Runnable() {
				public void run() {
					MainActivity.this.openFile(file, null, false, newTab);
				}
			});
		}
	}

	private void startTextViewer(File file, String start, boolean set, int orientation, int q2) {
		// This parameter hides the static orientation field. 4 creates an EpubSource and 16 a
		// BookReader, whose failure is swallowed; any other value leaves archiveReader as it was.
		if(orientation == 4) {
			this.archiveReader = new EpubSource(file, this);
		} else if(orientation == 16) {
			try{ this.archiveReader = new BookReader(file, this, -1);}
			catch(Exception e2) { }
		}
		ProgressDialogs.dismissAll();
		Intent ins;
		// Bit 1048576 picks TextRecycleViewActivity over TextViewActivity.
		if((this.dialogCount & 1048576) != 0) {
			ins = new Intent(this, TextRecycleViewActivity.class);
		} else {
			ins = new Intent(this, TextViewActivity.class);
		}
		ins.setFlags(67174400);
		ins.putExtra("file", file);
		ins.putExtra("start", start);
		ins.putExtra("fromMain", true);
		ins.putExtra("next", set);
		// The count is handed over once and then reset, so only this launch sees it.
		ins.putExtra("autonext", this.autoNextCount);
		ins.putExtra("archive", orientation == 4);
		ins.putExtra("edit", q2 == 4);
		ins.putExtra("width", this.decorView.getWidth());
		this.autoNextCount = 0;
		try {
			this.startActivityForResult(ins, 0);
		} catch(NullPointerException e3) {
			this.applySettingsChange(ins);
			return;
		}
		// Stores the file list state under the current location before the list is flagged as
		// changed.
		MainActivity.pageStates.put(this.currentLocation, this.fileListFragment.getState());
		this.listChanged = true;
	}

	private void showOptionsDialog(boolean val2) {
		DorvitraHelper.showWaitingDialog(this, new OptionsTask(this, val2));
	}

	private void updateFabPosition() {
		int iconSize = this.getResources().getDimensionPixelSize(DimenIds.fab_size);
		int tops = this.getResources().getDimensionPixelSize(DimenIds.maru_tops_height);
		// Centres the button on the line at tops + lastIndex. With tops 56, lastIndex 0 and a 56
		// px button, the margin is 28; an odd size rounds the half down.
		ViewPositioner.setTopMargin(this.fabMenu, tops + this.lastIndex - iconSize / 2);
	}

	static boolean isFragmentMissing() {
		if(MainActivity.pager == null) {
			return true;
		}
		int curr = MainActivity.pager.getCurrentItem();
		// Pages 0, 1 and 2 map to the file list, folder and bookmark fragments, and any other page
		// counts as present.
		if(curr == 0 && MainActivity.fileListFragment == null) {
			return true;
		} else if(curr == 1 && MainActivity.folderFragment == null) {
			return true;
		} else if(curr == 2 && MainActivity.bookmarkFragment == null) {
			return true;
		}
		return false;
	}

	private void showRestoreError(File source) {
		CharSequence message = source != null ? DorvitraHelper.formatDoubleNewline(this.getString(Strings.norestorfile) + "\n\n" + source.getAbsolutePath()) : this.getString(Strings.norestorfile);
		((MessageDialog) new MessageDialog(this, this.getString(Strings.restore), message, this.getString(Strings.ook), this.getString(Strings.settings)) {
			public void onDismissed() {
				if(this.neutralClicked) {
					Intent intent = new Intent(MainActivity.this, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_fileopt");
					intent.setFlags(67174400);
					MainActivity.this.startActivity(intent);
				}
			}
		}).resizeDialog();
	}

	/**
	 * Fills the static settings from prefs and folds legacy keys into the newer ones, so the order
	 * of the steps below matters.
	 */
	static void loadPreferences(SharedPreferences prefs) {
		MainActivity.orientation = prefs.getInt("orientation", 1);
		// Dashes become underscores and every armeabi_v7 variant collapses, so "armeabi-v7a"
		// becomes "armeabi_v7".
		String abi = Build.CPU_ABI.replace('-', '_');
		if(abi.startsWith("armeabi_v7")) {
			abi = "armeabi_v7";
		}
		MainActivity.cpuAbi = abi;
		MainActivity.pagingMode3 = prefs.getInt("paging3", 3);
		// sdkVersion has to be set before this runs; while it is still 0 the default of 17 is
		// taken.
		if(MainActivity.sdkVersion < 7) {
			MainActivity.dialogCount = prefs.getInt("paging2", 17);
		} else {
			MainActivity.dialogCount = prefs.getInt("paging2", 3);
		}
		MainActivity.leftRight = prefs.getInt("leftright", 1);
		MainActivity.leftRight3 = prefs.getInt("leftright3", 1);
		MainActivity.brightness = prefs.getInt("bright2", 256);
		MainActivity.tapScroll = prefs.getInt("tscroll2", 0);
		if(prefs.getBoolean("tscroll", false)) {
			MainActivity.tapScroll = (MainActivity.tapScroll & -256) | 1;
		}
		MainActivity.showLast = prefs.getInt("showlast", 1);
		MainActivity.adEnabled = MainActivity.adMode = prefs.getInt("ad", 1);
		MainActivity.division = prefs.getInt("division", 1);
		MainActivity.backspace = prefs.getInt("backspace", 2);
		// -1 turns ads off in both fields and sets backspace to 1, and 2 is read as 1.
		if(adMode == -1) {
			adMode = 0;
			adEnabled = 0;
			MainActivity.backspace = 1;
		} else if(MainActivity.adMode == 2) {
			MainActivity.adEnabled = MainActivity.adMode = 1;
		}
		// The legacy boolean key, when present, takes precedence over the int key, and the int
		// value 8 is stored as 0.
		if(prefs.contains("bookmark")) {
			MainActivity.bookmarkMode = (prefs.getBoolean("bookmark", true)) ? 1 : 0;
		} else {
			MainActivity.bookmarkMode = prefs.getInt("longclickT", 32);
			if(MainActivity.bookmarkMode == 8) {
				MainActivity.bookmarkMode = 0;
			}
		}
		MainActivity.aniSound = prefs.getBoolean("anisound", false);
		MainActivity.lockBrightness = prefs.getInt("lockbright2", -1);
		// The legacy boolean overrides lockbright2: true gives -1 and false gives 0.
		if(prefs.contains("lockbright")) {
			MainActivity.lockBrightness = (prefs.getBoolean("lockbright", true)) ? -1 : 0;
		}
		int statusbar = prefs.getInt("statusbar", 264);
		// When both keys exist and differ, whichever is not 8 wins, with statusbar checked first.
		// For example, statusbar 8 with statusbar2 264 gives 264, and 300 with 264 gives 300.
		if(prefs.contains("statusbar2")) {
			int statusbar2 = prefs.getInt("statusbar2", 8);
			MainActivity.fileTypeCode = 8;
			if(statusbar != statusbar2) {
				MainActivity.fileTypeCode = (statusbar == 8) ? ((statusbar2 == 8) ? MainActivity.fileTypeCode : statusbar2) : statusbar;
			} else {
				MainActivity.fileTypeCode = statusbar;
			}
		} else {
			MainActivity.fileTypeCode = statusbar;
		}
		if(prefs.contains("magnifier")) {
			MainActivity.longClickMenu = prefs.getInt("magnifier", 1);
		} else {
			MainActivity.longClickMenu = prefs.getInt("longclickM", 32);
			if(MainActivity.longClickMenu == 8) {
				MainActivity.longClickMenu = 0;
			}
		}
		MainActivity.iconSize = prefs.getInt("imagemin", 0);
		MainActivity.runCount = prefs.getInt("runcount", 0);
		MainActivity.estimated = prefs.getBoolean("estimated", false);
		MainActivity.resolution = prefs.getInt("resolution", 2);
		MainActivity.fullScreen = prefs.getInt("fullscreen2", 1);
		if(!prefs.getBoolean("fullscreen", true)) {
			MainActivity.fullScreen = 0;
		}
		// Taken after the legacy fullscreen flag has been applied.
		MainActivity.fullScreenSnapshot = MainActivity.fullScreen;
		MainActivity.sortOrder2 = prefs.getInt("sort", 16777222);
		MainActivity.oneWay2 = prefs.getInt("oneway2", 0);
		MainActivity.backupPrefCount3 = prefs.getInt("oneway3", 0);
		MainActivity.expand = prefs.getInt("expand2", 0);
		if(prefs.getBoolean("expand", false)) {
			MainActivity.expand = 1;
		}
		if(prefs.contains("recentfile2")) {
			MainActivity.recentFileFlags = prefs.getInt("recentfile2", Build.VERSION.SDK_INT > 27 ? 131472 : 131216);
		} else if(prefs.getBoolean("recentfile", false)) {
			MainActivity.recentFileFlags = 131089;
		} else {
			MainActivity.recentFileFlags = 131088;
			if(Build.VERSION.SDK_INT > 28) {
				MainActivity.recentFileFlags |= 128;
			}
		}
		MainActivity.lastFiles = prefs.getString("lastfiles", null);
		MainActivity.showPath = prefs.getBoolean("showpath", false);
		MainActivity.showBookmark = prefs.getBoolean("showbookmark", false);
		MainActivity.showProgress = prefs.getInt("showprogress", 0);
		MainActivity.showDriveWarn = prefs.getBoolean("showdrivewarn", true);
		if(prefs.contains("showdelete")) {
			MainActivity.guideTarget = (prefs.getBoolean("showdelete", true)) ? 1 : 0;
		} else {
			MainActivity.guideTarget = prefs.getInt("showdelete2", 0);
		}
		String path = prefs.getString("homedir", null);
		MainActivity.homeDir = (path == null) ? Environment.getExternalStorageDirectory() : new File(path);

		MainActivity.menuButton = prefs.getInt("menubutton", 1);
		// 0 becomes 1, and other values are kept.
		if(MainActivity.menuButton == 0) {
			MainActivity.menuButton = (MainActivity.menuButton & -256) | 1;
		}
		MainActivity.fsType = prefs.getInt("fstype", 3);
		MainActivity.colorIndex = prefs.getInt("coloridx", 0);
		MainActivity.fontIndex = prefs.getInt("fontidx", 0);
		MainActivity.invert = prefs.getInt("invert2", 0);
		int invert = prefs.getInt("invert", 0);
		// A legacy invert value with a non-zero low byte replaces invert2, and only the exact
		// values 5 and 2 are swapped. A value like 261 is taken as it is.
		if((invert & 255) > 0) {
			if(invert == 5) {
				invert = (invert & -256) | 2;
			} else if(invert == 2) {
				invert = (invert & -256) | 5;
			}
			MainActivity.invert = invert;
		}
		MainActivity.lastPath = prefs.getString("lockpass", null);
		MainActivity.latestVersion = prefs.getString("latestver", null);
		MainActivity.latestAd = prefs.getString("latestad", null);
		MainActivity.warnCircle = prefs.getBoolean("warncircle", true);
		CropImageActivity.cropLeft = prefs.getInt("cropwrate", 0);
		CropImageActivity.cropTop = prefs.getInt("crophrate", 0);
		CropImageActivity.cropRight = prefs.getInt("cropright", 0);
		CropImageActivity.cropBottom = prefs.getInt("cropbottom", 0);
		MainActivity.isActive = prefs.getBoolean("showarar", true);
		MainActivity.keepRatio = prefs.getInt("keepratio", 200);
		MainActivity.moveInImage = prefs.getInt("moveinimage", 3);
		MainActivity.cacheFlags = prefs.getInt("fileopt", 465635077);
		// Afterwards bit 64 is clear and at least one of 1024, 2048 and 4096 is set. Bit 64 is
		// moved to 1024, and 1024 is added when neither of the other two is present.
		if((MainActivity.cacheFlags & 64) != 0) {
			MainActivity.cacheFlags = (MainActivity.cacheFlags & -65) | 1024;
		} else if((MainActivity.cacheFlags & 2048) == 0 && (MainActivity.cacheFlags & 4096) == 0) {
			MainActivity.cacheFlags |= 1024;
		}
		MainActivity.nextAlgorithm = prefs.getInt("nextalg", 2);
		MainActivity.batteryStyle = prefs.getInt("batterstype", 1);
		MainActivity.cache = prefs.getInt("cache", 1);
		MainActivity.applyTheme = prefs.getInt("slide", 5);
		// A zero second byte gets 7680, which puts 30 in that byte, so the default 5 becomes 7685.
		if(((MainActivity.applyTheme >> 8) & 255) == 0) {
			MainActivity.applyTheme |= 7680;
		}
		MainActivity.showStartEnd = prefs.getInt("showstartend", 257);
		MainActivity.guide = prefs.getInt("guide", 256);
		MainActivity.arrowType = prefs.getInt("arrowtype", 0);
		MainActivity.speechInfo = prefs.getString("speechinfo", "2:0:0:1");
		MainActivity.fileFilter2 = prefs.getInt("filefilter", 47);
		if((MainActivity.cacheFlags & 8) != 0) {
			MainActivity.fileFilter2 |= 1048592;
		}
		if((MainActivity.cacheFlags & 2) != 0) {
			MainActivity.fileFilter2 |= 2097152;
		}
		MainActivity.lastLang = prefs.getInt("lastlang", -1);
		MainActivity.arrangeImage = prefs.getInt("arrangeimage", 0);
		MainActivity.textGuide = prefs.getInt("textguide", 0);
		MainActivity.openPopup = prefs.getInt("openpopup", 292);
		// Keeps at least one of bits 32, 64 and 128 set, adding 32 when none is.
		if((MainActivity.openPopup & 32) == 0 && (MainActivity.openPopup & 128) == 0 && (MainActivity.openPopup & 64) == 0) {
			MainActivity.openPopup |= 32;
		}
		MainActivity.brightSet = prefs.getString("brightset", null);
		MainActivity.keyboard = prefs.getInt("keyboard", 0);
		MainActivity.borderColor = prefs.getInt("bordercolor", -16777216);
		if(MainActivity.borderColor == -52) {
			MainActivity.borderColor = -3375;
		}
		MainActivity.expandInfo = prefs.getInt("expandinfo", 0);
		MainActivity.ani2 = prefs.getInt("ani2", 0);
		// The low byte of ani2 adjusts iconSize: 1 lifts 0 or 2 to 3, and 2 lowers 1 to 0.
		if((MainActivity.ani2 & 255) == 1) {
			if(MainActivity.iconSize == 0 || MainActivity.iconSize == 2) {
				MainActivity.iconSize = 3;
			}
		} else if((MainActivity.ani2 & 255) == 2 && MainActivity.iconSize == 1) {
			MainActivity.iconSize = 0;
		}
		MainActivity.searchType = prefs.getInt("searchtype", 0);
		MainActivity.searchFolder = prefs.getString("searchfolder", null);
		MainActivity.favorites = prefs.getString("favorites", null);
		MainActivity.currVersion = prefs.getString("currver", null);
		MainActivity.remoteInfo = prefs.getString("remoteinfo", null);
		MainActivity.backupAccount = prefs.getString("backupacc", null);
		MainActivity.lastDest = prefs.getString("lastdest", null);
		MainActivity.dialogFlags2 = prefs.getInt("fileopt2", 1214096);
		// A low byte of 255 in ani2 clears bit 1024, the bit openCloudFile checks before sending
		// images through openWithPermission.
		if(((MainActivity.ani2 & 255) == 255) && (MainActivity.dialogFlags2 & 1024) != 0) {
			MainActivity.dialogFlags2 &= -1025;
		}
		// migrate settings saved by older versions
		if(MainActivity.currVersion != null && DorvitraHelper.compareVersions(MainActivity.currVersion, "2.0.0") < 0) {
			if(prefs.getInt("softacc", 0) > 0) {
				MainActivity.recentFileFlags |= 268435456;
			}
			if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.14.5") < 0) {
				// Reads the second byte: above 1 only the low byte is kept and 135424 is set,
				// while exactly 1 just gains 65536.
				if((MainActivity.fileTypeCode & 65280) > 256) {
					MainActivity.fileTypeCode = (MainActivity.fileTypeCode & 255) | 135424;
				} else if((MainActivity.fileTypeCode & 65280) == 256) {
					MainActivity.fileTypeCode = MainActivity.fileTypeCode | 65536;
				}
				if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.11.0") < 0) {
					MainActivity.recentFileFlags |= 16;
					if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.9.11") < 0) {
						MainActivity.dialogFlags2 |= 128;
						if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.8.0") < 0) {
							if((MainActivity.showLast & 255) > 0) {
								MainActivity.cacheFlags |= 33554432;
							}
							if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.6.0") < 0) {
								if(MainActivity.ani2 > 0) {
									MainActivity.pagingMode3 |= 10;
								}
								if((MainActivity.dialogCount & 1048576) != 0) {
									MainActivity.dialogCount |= 9;
								}
								if((MainActivity.openPopup & 32) == 0 && (MainActivity.openPopup & 128) == 0 && (MainActivity.openPopup & 64) == 0) {
									MainActivity.openPopup |= 32;
								}
								MainActivity.cacheFlags |= 4194304;
								if(DorvitraHelper.compareVersions(MainActivity.currVersion, "1.2.0") < 0) {
									MainActivity.fileFilter2 |= 32;
								}
							}
						}
					}
				}
			}
		}
	}

	private void onPreferencesChanged(SharedPreferences prefs) {
		// One-shot step: the flag is cleared and saved right after the encoding flags are enabled,
		// so it does not repeat on later calls.
		if((MainActivity.recentFileFlags & 134217728) != 0) {
			MainActivity.recentFileFlags &= -134217729;
			DavUtil.enableEncodingFlags();
			MainActivity.saveSettings(prefs.edit());
		}
		if(Build.VERSION.SDK_INT > 29) {
			UsbStorageHelper.migrateGrants(this, prefs);
		}
		MainActivity.migrateBookmarks(prefs, false, this);
	}

	private void setupAdBox() {
		this.adBox = (ViewGroup) this.findViewById(Ids.adbox);
		// 0 is View.VISIBLE. With ads off the box stays visible but gets zero height.
		this.adBox.setVisibility(0);
		AdBanner.initialize(this);
		if(MainActivity.adMode != 1) {
			ViewGroup.LayoutParams layoutParams = this.adBox.getLayoutParams();
			layoutParams.height = 0;
			this.adBox.setLayoutParams(layoutParams);
		} else {
			MainActivity.adSize = AdBanner.fitLayoutHeight(this.adBox, this);
		}
	}

	final void setSortOrder(int which) {
		// The low byte holds the sort kind and the upper bits are kept. An unchanged choice
		// returns before saving; otherwise the comparator is rebuilt before the list reloads.
		if((MainActivity.sortOrder2 & 255) == which) {
			return;
		}
		MainActivity.sortOrder2 = (MainActivity.sortOrder2 & -256) | which;
		MainActivity.savePreferences(this);
		this.createFileComparator();
		fileListFragment.setCurrentDir(null);
	}

	static void refreshCurrentFragment() {
		// Needs pager to be set, and only pages 0 and 1 are refreshed.
		if(MainActivity.pager.getCurrentItem() == 1) {
			folderFragment.onListsChanged(null, null);
		} else if(MainActivity.pager.getCurrentItem() == 0) {
			fileListFragment.setCurrentDir(null);
		}
	}

	final void showBackupDialog(String text, boolean drive) {
		CharSequence message = text;
		String btn2 = null;
		boolean useBtn22 = false;
		if(drive && backupAccount != null) {
			// Shows the third field, split by DavConstants.SEPARATOR_RS, of the first
			// tab-separated part of backupAccount.
			message = DorvitraHelper.formatDoubleNewline(text + "\n\n" + this.getString(Strings.backupacc) + ": " + backupAccount.split("\t")[0].split(DavConstants.SEPARATOR_RS)[2] + "\n \n" + this.getString(Strings.remoteback_warn));
			btn2 = this.getString(Strings.changeacc);
			useBtn22 = true;
		}
		final boolean finalDrive = drive;
		final boolean finalUseBtn2 = useBtn22;
		((MessageDialog) new MessageDialog(this, this.getString((drive) ? Strings.remotebackup : Strings.backup), message, this.getString(Strings.ook), btn2) {
			public void onConfirmed() {
				MainActivity.runBackup(finalDrive, MainActivity.this, true);
			}

			public void onDismissed() {
				// Only the drive dialog with an account has the neutral button, which starts
				// sign-in with request code 31.
				if(this.neutralClicked && finalUseBtn2) {
					GoogleDriveSession.startSignIn(MainActivity.this, 31);
				}
			}
		}).resizeDialog();
	}

	static boolean runBackup(boolean drive, Activity context, boolean async) {
		try {
			// Preferences are saved first so the backup holds the current values.
			MainActivity.savePreferences(context);
			final File destFile = new File(Environment.getExternalStorageDirectory(), BackupUtil.backupFileName);
			// True only for a local backup whose file did not exist yet, so after a successful
			// write that new file is scanned in the background.
			boolean exists = (!drive && !destFile.exists()) ? true : false;
			if(BackupUtil.writeBackup(context, true, drive, async)) {
				if(exists) {
					Activity trunContext = context;
					DorvitraHelper.runInBackground(new Runnable() {
						public void run() {
							UsbStorageHelper.scanFile(trunContext, destFile);
						}
					}, context);
				}
				return true;
			}
			// A false result and any Throwable both show the failure toast and return false.
			Toast.makeText(context, Strings.backup_fail, Toast.LENGTH_SHORT).show();
		} catch(Throwable e2) {
			Toast.makeText(context, Strings.backup_fail, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

}
