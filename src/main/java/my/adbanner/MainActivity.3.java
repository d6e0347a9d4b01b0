package my.adbanner;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GoogleAuthUtil;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DavFile;
import app.jaltetia.DropboxSession;
import app.jaltetia.Item;
import my.remote.OneDriveFile;
import app.jaltetia.StorageFile;
import app.jaltetia.UsbStorage;
import my.remote.DriveFile;
import my.remote.DropboxFile;
import my.remote.FtpFile;
import my.remote.MicrosoftAuth;
import my.remote.MicrosoftFile;
import my.remote.SambaFile;
import my.remote.SshFile;
import my.remote.StringMapCache;
import resources.ArrayIds;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import resources.StringIds;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MainActivity extends FragmentActivity {

	static int sortMode;
	static String currentPath;
	static String lastFiles;
	static Item currentLocation;
	static int cacheFlags;
	static String favorites;
	static File homeDir;
	public static int orientation;
	public static int displayMode;
	static int viewMode;
	static boolean listChanged;
	static boolean deferredRefresh;
	static int guide;
	public static int expand;
	static Intent pendingIntent;
	public static int listMode;
	static int columnCount;
	static int brightness;
	static int textSize;
	static boolean showHidden;
	static boolean adLoaded;
	static boolean keepScreenOn;
	static boolean fullScreen;
	static int fontSize;
	static boolean confirmExit;
	static boolean showThumbnails;
	static int tabIndex;
	static int optionFlags;
	static boolean autoRotate;
	static boolean volumeKeys;
	static long lastBackupTime;
	static long installTime;
	public static boolean dropRequested;
	static FileBrowserFragment fileListFragment;
	static FolderFragment folderFragment;
	public static int lineSpacing;
	static BookmarkFragment bookmarkFragment;
	public static int themeFlags;
	static String lastFolder;
	static int sortOrder;
	static String searchQuery;
	static String encoding;
	static int margin;
	static int runCount;
	public static String backupAccount;
	static boolean pendingRefresh;
	static int previewFlags;
	static ViewPager pager;

	static List cameraDirs = new ArrayList();

	ResizeAnimation anim;
	int openMode;
	boolean resumed;
	boolean canceled;
	private MainPagerAdapter pagerAdapter;
	private Object focusedView;
	boolean destroyed;
	private boolean stopped;
	SlidingTabLayout tabLayout;
	View contentView;
	ViewGroup buttonContainer;
	ActionDialog adapter;
	boolean paused;
	boolean menuShown;
	boolean startPending;
	View decorView;
	private Comparator comparator;
	DriveChooser driveChooser;
	boolean selecting;
	int autoNextCount;
	int lastIndex;

	HashMap bitmapCache = new HashMap();

	private FileFilter fileFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isFile() && AppUtils.isImageFileName(f.getName());
		}
	};

	/**
	 * This accepts plain files whose extension counts as text.
	 */
	private FileFilter archiveFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isFile()
					&& AppUtils.isTextExtension(AppUtils.getFileExtension(f
							.getName()));
		}
	};

	Handler handler = new Handler();

	static class Clipboard {
		List paths;
		int mode;

		Clipboard(List paths, int mode) {
			this.paths = paths;
			this.mode = mode;
		}
	}

	private void showRestoreDialog() {
		String[] buttons = { getString(StringIds.restore_settings),
				getString(StringIds.restore_history),
				getString(StringIds.restore_history2),
				getString(StringIds.restore_history3),
				getString(StringIds.restore_history4),
				getString(StringIds.restore_all),
				getString(StringIds.restore2) };

		final ListMenuDialog dlg = new ListMenuDialog(this,
				getString(StringIds.backtype), buttons, -1) {
			public void onItemSelected() {
				// Index 6 is the last entry, which opens a separate menu. Indices 0 to 5 restore
				// from the backup file at the storage root, and the index gives the restore type.
				if (selectedIndex == 6)
					showRestoreMenu();
				else {
					File file = new File(Environment
							.getExternalStorageDirectory(),
							BackupUtil.backupFileName);

					if (!file.canRead())
						showRestoreError(file);
					else
						runRestore(file, MainActivity.this.getString(StringIds.restore),
								selectedIndex);
				}
			}
		};
		
		dlg.setHelpUrl("https://blog.example/app/222209343222");
		dlg.show();
	}

	private boolean addEntryButton(final Item item, String text,
			Resources res, int width, int height, float textSize, int icon,
			int menu) {
		Bitmap bitmap;

		// Shortcut items take their icon from the cache, or load it by value; with no icon, no
		// button is added and false is returned.
		if (item.type() == DavConstants.ZERO) {
			bitmap = (Bitmap) bitmapCache.get(item.getValue2());

			if (bitmap == null) {
				bitmap = PathUtil.loadShortcutIcon(this, item.getValue2(),
						getStorageItemHeight());

				if (bitmap == null)
					return false;
			}
		} else {
			// Exact type matches are checked before the bit tests. A type carrying several flags
			// gets the icon of the first test it passes.
			if (item.type() == DavConstants.FLAG_BIT512_B)
				bitmap = PathUtil.getBit512Icon(res);
			else if (item.type() == DavConstants.FLAG_BIT8192)
				bitmap = PathUtil.getBit8192Icon(res);
			else if (item.type() == DavConstants.FLAG_BIT256_B)
				bitmap = PathUtil.getBit256Icon(res);
			else if ((item.type() & DavConstants.FLAG_BIT1024_B) != 0)
				bitmap = PathUtil.getBit1024Icon(res);
			else if ((item.type() & DavConstants.FLAG_BIT2048_B) != 0)
				bitmap = PathUtil.getBit2048Icon(res);
			else if ((item.type() & DavConstants.FLAG_FOLDER) != 0
					|| (item.type() & DavConstants.FLAG_BIT16384) != 0)
				bitmap = PathUtil.getFolderIcon(res);
			else if ((item.type() & DavConstants.TYPE_FILE) != 0)
				bitmap = PathUtil.getFileIcon(res);
			else
				return false;

			bitmap = PathUtil.scaleIcon(bitmap,
					getStorageItemHeight());
		}

		Button b = new Button(this);
		b.setPadding(0, 0, 0, 0);
		b.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(res,
				bitmap), null, null);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		b.setSingleLine();
		b.setText(text);

		// The second byte of themeFlags must equal 1 to pick the white style. For example, 0x0105
		// masks to 0x0100, which is 256.
		if ((themeFlags & 0xff00) == 256) {
			b.setTextColor(getResources().getColor(ColorIds.mytextgrey));
			b.setBackgroundResource(DrawableIds.list_selector_white);
		} else {
			b.setTextColor(getResources().getColor(
					ColorIds.mylightgrey2));
			b.setBackgroundResource(DrawableIds.list_selector_black);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.leftMargin = res.getDimensionPixelSize(DimenIds.maru_storage_icon_space);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		buttonContainer.addView(b, lp);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (item.type() == DavConstants.ZERO)
					PathUtil.openShortcut(MainActivity.this, item.getValue2());
				else if (item.type() > DavConstants.FLAG_BIT16_B) {
					pager.setCurrentItem(0);

					AppUtils.runInBackground(new Runnable() {
						public void run() {
							fileListFragment
									.showOptions((CloudFile) item, true, false,
											true);
						}
					}, MainActivity.this);
				}
			}
		});
		b.setOnLongClickListener(new ItemLongClickListener(this, item, menu,
				icon, text));
		return true;
	}

	private void dismissDialogs() {
		// The dialog is sized to the decor view's width, so the view must already be laid out.
		adapter = new ActionDialog(this, decorView.getWidth()) {
			public void onConfirm() {
				BackupUtils.clearUnusedCache(MainActivity.this, getLogView(),
						this);
				StringMapCache.clearCache();
			}

			public void onFirstChoice() {
				AppUtils.showEvaluationDialog(MainActivity.this, true);
			}

			public void onSecondChoice() {
				new MessageDialog(MainActivity.this,
						MainActivity.this.getString(StringIds.showarar),
						MainActivity.this.getString(StringIds.buyguide_desc),
						MainActivity.this.getString(StringIds.buyguide),
						MainActivity.this.getString(StringIds.buyguide2)) {
					public void onDismissed() {
						if (neutralClicked)
							AppUtils.openAdFreeStorePage(MainActivity.this);

						// Both exit paths clear the caches before finishing the activity.
						BackupUtils.clearUnusedCache(MainActivity.this, null,
								null);
						StringMapCache.clearCache();
						MainActivity.this.finish();
					}

					public void onConfirmed() {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://blog.example/app/221059307749"));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NO_ANIMATION);
						MainActivity.this.startActivity(intent);
						BackupUtils.clearUnusedCache(MainActivity.this, null,
								null);
						StringMapCache.clearCache();
						MainActivity.this.finish();
					}
				}.resizeDialog();
			}

			public void onThirdChoice() {
				// Bit 0x04000000 maps to choice 0 and bit 0x08000000 to choice 1; when neither is
				// set the choice is 2. Bit 26 is tested first, so it wins if both bits are set.
				int currentSelection = (cacheFlags & 0x04000000) != 0 ? 0
						: (cacheFlags & 0x08000000) != 0 ? 1
								: 2;
				new ListMenuDialog(MainActivity.this, MainActivity.this.getString(StringIds.tempopt),
						MainActivity.this.getResources().getStringArray(ArrayIds.filecache),
						currentSelection) {
					@Override
					public void onItemSelected() {
						// The first mask clears only bit 26; the second clears bits 26 and 27, so
						// both options are off before one is set. For example, 0x0C000001 becomes
						// 0x00000001, and choosing index 2 leaves both bits clear.
						cacheFlags &= 0xfbffffff;
						cacheFlags &= 0xf3ffffff;

						if (selectedIndex == 0)
							cacheFlags |= 0x04000000;
						else if (selectedIndex == 1)
							cacheFlags |= 0x08000000;

						savePreferences(MainActivity.this);
						// The dialog is rebuilt so it shows the new cache setting.
						MainActivity.this.dismissDialogs();
					}
				}.show();
			}
		};

		adapter.display();
	}

	final void showBackupDialog() {
		String[] buttons = { getString(StringIds.restore_settings),
				getString(StringIds.restore_history),
				getString(StringIds.restore_history2),
				getString(StringIds.restore_history3),
				getString(StringIds.restore_history4),
				getString(StringIds.restore_all) };

		// The same six choices as the restore dialog, minus the last entry, so the indices line
		// up.
		final ListMenuDialog dlg = new BackupPicker(this, this,
				getString(StringIds.backtype), buttons, -1);
		
		dlg.setHelpUrl("https://blog.example/app/222209343222");
		dlg.show();
	}

	final void applyRotation(final int p, final int q) {
		new MessageDialog(this, getString(StringIds.preview),
				getString(StringIds.previewfolder_desc), getString(StringIds.previewfolder_yes),
				false, true, false, getString(StringIds.noo), false) {
			@Override
			public void onDismissed() {
				savePreferences(MainActivity.this);

				// p is compared with bits 24 to 27 shifted down, while q is compared with the top
				// four bits left in place. With previewFlags 0x13000000, p must be 3 and q must be
				// 0x10000000 for neither branch to run.
				if (p != ((previewFlags >> 24) & 0xf))
					fileListFragment.setMultiSelect(true);
				else if (q != (previewFlags & 0xf0000000))
					fileListFragment.setMultiSelect(false);
			}

			@Override
			public void onConfirmed() {
				// This bit is set before the comparison below, so a q that lacks 0x10000000 will
				// switch multi-select off.
				previewFlags |= 0x10000000;
				savePreferences(MainActivity.this);

				if (p != ((previewFlags >> 24) & 0xf))
					fileListFragment.setMultiSelect(true);
				else if (q != (previewFlags & 0xf0000000))
					fileListFragment.setMultiSelect(false);
			}
		}.resizeDialog();
	}

	private void showCreateFolderDialog(final File dir) {
		NameDialog dlg = new NameDialog(this,
				getString(StringIds.createfolder),
				getString(StringIds.createfolder_desc), dir, null, "", true) {
			@Override
			public void onFileConfirmed(File value, boolean checked) {
				// Paths on external volumes go through StorageFile.fromFile; mkdirIn returns null
				// when the folder cannot be made.
				File file = (UsbStorageHelper.isExternalPath(dir.getAbsolutePath()) ? StorageFile
						.fromFile(dir, MainActivity.this) : new StorageFile(
						dir)).mkdirIn(value.getName());

				if (file == null) {
					new MessageDialog(MainActivity.this,
							MainActivity.this.getString(StringIds.createfolder),
							MainActivity.this.getString(StringIds.foldererror), false, false)
							.resizeDialog();
				} else {
					Toast.makeText(MainActivity.this,
							MainActivity.this.getString(StringIds.foldercreated),
							Toast.LENGTH_SHORT).show();
					fileListFragment.setCurrentDir(file);
				}
			}
		};
		dlg.hideContinueCheck();
		dlg.showDialog();
	}

	private void onResumeRefresh() {
		destroyed = false;
		// Value 4 means full sensor rotation; any other value is passed as the requested
		// orientation itself.
		setRequestedOrientation(orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
				: orientation);
		AppUtils.applyBrightnessValue(getWindow(), brightness);

		List list = loadStorageList(true);

		// Entries left after removing the known external roots count as removed USB storage. Only
		// the first is reported, and then the list is reloaded.
		if (list != null) {
			list.removeAll(DriveChooser.externalRoots);

			if (list.size() > 0) {
				UsbStorageHelper.onUsbRemoved(this, (File) list.get(0));
				loadStorageList(false);
			}
		}

		// cameraDirs is rebuilt under its own lock on each resume: the primary DCIM/Camera first,
		// then one per external root.
		synchronized (cameraDirs) {
			cameraDirs.clear();
			cameraDirs.add(new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"Camera"));

			if (DriveChooser.externalRoots.size() > 0) {
				for (File dir : (List<File>) DriveChooser.externalRoots) {
					cameraDirs.add(new File(dir, Environment.DIRECTORY_DCIM
							+ File.separator + "Camera"));
				}
			}
		}

		refreshShortcuts();

		// Expand values 0 and 1 hide the panel; any other value hides the bottom bar.
		if (expand == 1 || expand == 0)
			setPanelVisible(false);
		else
			setBottomBarShown(false);

		// This runs on the first resume only. Setup is shown while runCount is below 3; otherwise
		// one pending start or refresh is handled.
		if (!resumed) {
			resumed = true;

			if (runCount < 3)
				showSetupOnce();
			else if (startPending) {
				startPending = false;

				if (pendingIntent != null) {
					// The intent is cleared before it is started, so a later resume cannot launch
					// it again.
					Intent intent = pendingIntent;
					pendingIntent = null;
					startActivityForResult(intent, 0);
				}
			} else if (pendingRefresh) {
				// the help screen is shown once; afterwards the last files are reopened
				if ((guide & 0x1000000) == 0) {
					guide |= 0x1000000;
					savePreferences(this);
					openHelpScreen();
				} else
					openLastFiles();
			}

			// This is reset on every first-resume path, including setup.
			startPending = false;
		} else {
			if (dropRequested) {
				dropRequested = false;
				DropboxSession.openAddDialog(MainActivity.this);
			}

			// On later resumes only the page currently shown is refreshed.
			if (pager.getCurrentItem() == 0 && fileListFragment != null) {
				if (listChanged)
					fileListFragment.setCurrentDir(null);
			} else if (pager.getCurrentItem() == 1
					&& folderFragment != null) {
				folderFragment.onListsChanged(null, null);
			} else if (pager.getCurrentItem() == 2
					&& bookmarkFragment != null) {
				if (deferredRefresh) {
					deferredRefresh = false;
					bookmarkFragment.clear();
					bookmarkFragment.setVisible(false);
					bookmarkFragment.pause();
				}
			}

			// The help screen is still shown on a later resume if its bit was never set.
			if ((guide & 0x1000000) == 0) {
				guide |= 0x1000000;
				savePreferences(this);
				openHelpScreen();
			}
		}
	}

	static void removeShortcut(String path, Context context) {
		if (favorites != null) {
			String[] lines = favorites.split("\n");
			StringBuilder b = new StringBuilder();

			for (String line : lines) {
				// Every favorites line must hold a tab before which the path sits. All matching
				// lines are dropped, with one toast for each.
				if (path.equals(line.substring(0, line.indexOf('\t')))) {
					Toast.makeText(context, StringIds.shortcut_deleted,
							Toast.LENGTH_SHORT).show();
				} else {
					b.append("\n");
					b.append(line);
				}
			}

			// Each kept line was prefixed with a newline, so the first character is dropped; an
			// empty result is stored as null.
			favorites = b.length() == 0 ? null : b.substring(1);
			savePreferences(context);

			if (fileListFragment != null)
				fileListFragment.reload();
		}
	}

	static void removeBookmarks(SharedPreferences p, String path, boolean text) {
		if (lastFiles != null && lastFiles.length() > 0) {
			StringBuilder path2 = new StringBuilder();
			SharedPreferences.Editor e = p.edit();
			String[] values;

			for (StringTokenizer t = new StringTokenizer(lastFiles, "\n"); t
					.hasMoreTokens();) {
				String value = t.nextToken();

				// Entries with a "v2:" or "v3:" prefix have it stripped, and the first tab field
				// is the path.
				if (value.startsWith("v2:") || value.startsWith("v3:"))
					values = value.substring(3).split("\t");
				else
					values = value.split("\t");

				// In text mode a prefix match drops every entry under a folder; otherwise only the
				// exact path is dropped, along with its bookmark keys.
				if ((!text && values[0].equals(path))
						|| (text && values[0].startsWith(path))) {
					e.remove("bm-img-" + values[0]);
					e.remove("bm-txt-" + values[0]);
					ReadCache.unmark(values[0], true);
				} else {
					path2.append('\n');
					path2.append(value);
				}
			}

			lastFiles = path2.length() > 0 ? path2.substring(1) : null;
			// The settings go into the same editor, so the key removals and the new lastFiles are
			// applied in one write.
			saveSettings(e);
			e.apply();
		}
	}

	static void fetchDriveToken(Context context, String account) {
		try {
			// GoogleAuthUtil.getToken blocks and must not run on the main thread.
			String token = GoogleAuthUtil.getToken(context.getApplicationContext(), new Account(account, "com.google"), "oauth2:profile email");
			String accountPath = "gdrv:///" + DavConstants.SEPARATOR_RS + token + DavConstants.SEPARATOR_RS + account;

			DriveFile file = new DriveFile(accountPath, true, context);
			String subdirPath = file.ensureFolder(BackupUtil.host, null);

			// The stored value is the account path, two "-" fields and the backup folder, all
			// tab-separated.
			if (subdirPath != null)
				backupAccount = accountPath + "\t-\t-\t" + subdirPath;
			else
				backupAccount = null;
		} catch (Exception e) {
			backupAccount = null;
		} finally {
			savePreferences(context);
		}
	}

	public static void consumeReplacement(String path) {
		FileBrowserFragment fragment = fileListFragment;

		if (fragment == null)
			return;

		Iterator selectedItems = fragment.getSelectedItems().iterator();

		// Removal goes through the iterator so the selection can shrink while it is being walked.
		while (selectedItems.hasNext()) {
			Object item = selectedItems.next();

			if (item instanceof CloudFile) {
				CloudFile f = (CloudFile) item;

				if ((f.type() == DavConstants.FLAG_BIT32_B 
						&& UsbStorage.isInUsbRoot(path))
						|| (f.type() > DavConstants.FLAG_BIT16_B
								&& PathUtil.matchesLocation(f.type(), path,
										f.getAbsolutePath())))
					selectedItems.remove();
			}
		}
	}

	public static void savePreferences(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("guelga-pref", 0).edit();
		saveSettings(editor);
		// The write is applied in the background; nothing waits for it.
		editor.apply();
	}

	final void confirmDeleteStorage(final String name, final boolean otherApp) {
		MessageDialog dlg = new MessageDialog(this,
				getString(otherApp ? StringIds.delotherapp : StringIds.delstorage3),
				getString(otherApp ? StringIds.delotherapp_desc : StringIds.delstorage3_desc)
						.replace("{0}", name), null, false, true) {
			@Override
			public void onConfirmed() {
				final String url = PathUtil.getLocationUrl(name);

				if (!otherApp && url != null) {
					AppUtils.runInBackground(new Runnable() {
						public void run() {
							File file;

							// The URL scheme selects the file class. An unknown scheme returns
							// before the location is removed.
							if (url.startsWith("smb://"))
								file = new SambaFile(url, true).toFile(MainActivity.this);
							else if (url.startsWith("ftp://"))
								file = new FtpFile(url, true).toFile(MainActivity.this);
							else if (url.startsWith("ssh://"))
								file = new SshFile(url, true).toFile(MainActivity.this);
							else if (url.startsWith("dbx://") || url.startsWith("db2://")
									|| url.startsWith("db3://"))
								file = new DropboxFile(url, true).toFile(MainActivity.this);
							else if (url.startsWith("gdrv://") || url.startsWith("gdr2://")
									|| url.startsWith("gdr3://"))
								file = new DriveFile(url, true, MainActivity.this).toFile(MainActivity.this);
							else if (url.startsWith("odrv://"))
								file = new OneDriveFile(url, true, MainActivity.this).toFile(MainActivity.this);
							else if (url.startsWith("mso://") || url.startsWith("ms2://")
									|| url.startsWith("ms3://") || url.startsWith("ms5://")
									|| url.startsWith("ms6://")) {
								file = new MicrosoftFile(url, true, MainActivity.this).toFile(MainActivity.this);
								// For these schemes the third separator field names the account to
								// remove.
								MicrosoftAuth.removeAccount(MainActivity.this,
										url.split(DavConstants.SEPARATOR_RS)[2]);
							} else if (url.startsWith("dav://")) {
								file = new DavFile(url, true, MainActivity.this).toFile(MainActivity.this);
								SharedPreferences.Editor editor = MainActivity.this
										.getSharedPreferences("guelga-pref", 0).edit();
								// For dav URLs the sixth separator field is used as a preferences
								// key and removed.
								editor.remove(url.split(DavConstants.SEPARATOR_RS)[5]);
								editor.apply();
							} else
								return;

							BackupUtils.removeLocation(MainActivity.this, url);
							ReadCache.unmark(file.getAbsolutePath(), true);

							if (folderFragment != null)
								folderFragment.onListsChanged(null, null);

							// leave the deleted storage if it is the one being browsed
							if (currentLocation.type() > DavConstants.FLAG_BIT16_B
									&& PathUtil.matchesLocation(currentLocation.type(), url,
											((CloudFile) currentLocation).getAbsolutePath())) {
								// If the storage being browsed was deleted, browsing falls back to
								// the home directory.
								currentLocation = new StorageFile(homeDir);

								if (fileListFragment != null)
									fileListFragment.setCurrentDir(null);
							}
						}
					}, MainActivity.this);
				}

				// This runs right away, even for other-app entries and before the background
				// removal ends.
				MainActivity.this.refreshShortcuts();
			}
		};
		dlg.resizeDialog();
	}
}
