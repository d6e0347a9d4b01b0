package my.adbanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import jaltetia.DriveFile;
import my.remote.DropboxFile;
import app.jaltetia.DropboxSession;
import app.jaltetia.GoogleDriveSession;
import app.jaltetia.Item;
import my.remote.OneDriveFile;
import my.dorvitra.ext.FloatingActionsMenu;
import my.remote.AddGDriveActivity;
import my.remote.AddMSOnedriveActivity;
import my.remote.AddSftpActivity;
import my.remote.AddSmbActivity;
import my.remote.AppDocumentFile;
import app.jaltetia.DavFile;
import my.remote.FtpFile;
import my.remote.NDriveFile;
import my.remote.OneDriveAuth;
import my.remote.SftpFile;
import my.remote.SmbFile;
import app.resources.DrawableIds;
import app.resources.SettingIds;
import res.Strings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends FragmentActivity {

	/**
	 * Accepts regular files with an image file name; directories are never accepted.
	 */
	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && AppUtils.isImageFileName(pathname.getName());
		}
	};
	/**
	 * Accepts regular files whose extension counts as a text extension.
	 */
	private FileFilter archiveFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && AppUtils.isTextExtension(AppUtils.getFileExtension(pathname.getName()));
		}
	};

	/**
	 * The constructor stores option into mode and type into action.
	 */
	static class PendingAction {
		PendingAction(File file, int option, int type) {
			this.file = file;
			this.mode = option;
			this.action = type;
		}

		File file;
		int mode, action;
		Uri uri;
		Object payload;
	}

	/**
	 * Static state is shared by every instance and survives recreation of the activity while the
	 * process lives.
	 */
	static int lastIndex;
	static int sortOrder;
	static Clipboard clipboard;
	static PendingAction pendingAction;
	static Item currentLocation;
	static int cacheFlags;
	static String favorites;
	static File homeDir;
	public static int orientation;
	static int backupPrefCount3;
	static PermissionDialog infoDialog;
	static boolean listChanged;
	public static int recentFileFlags;
	public static int lockBrightness;
	static boolean deferredRefresh;
	public static int dialogFlags;
	static int guide;
	public static int expand;
	public static int dialogFlags2;
	static boolean showDriveWarn;
	static boolean estimated;
	static int lockOrientation;
	static boolean adLoaded;
	static boolean selectMode;
	static int lastTab;
	static long lastCheckMillis;
	static long lastSaveMillis;
	public static boolean dropRequested;
	static FileBrowserCallback fileListFragment;
	public static MainActivity instance;
	static Callback folderFragment;
	public static int columnCount;
	static SearchFragment bookmarkFragment;
	public static int textGuide;
	static String lastPath;
	public static int fileFilter2;
	static String lastDest;
	public static int showLast;
	static String brightSet;
	public static int viewMode;
	static String speechInfo;
	static String lastModified;
	static String currVersion;
	static ViewPager pager;
	ActionDialog adapter;
	ViewGroup panelBox;
	boolean resumed;
	boolean created;
	private Object focusedView;
	boolean canceled;
	private boolean awaitingPermission;
	int lastOrientation;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	View decorView;
	ViewGroup buttonContainer;
	ResizeAnimation anim;
	boolean saved;
	boolean destroying;
	boolean destroyed;
	boolean ftpVisible;
	boolean awakened;
	boolean dialogShown;
	View contentView;
	private Comparator fileComparator;
	DriveChooser cloudHelper;
	boolean searchShown;
	int autoNextCount;
	int scrollOffset;
	Handler handler = new Handler();

	void openAddGDrive(String path) {
		// Adding an account is refused in multi-window mode with a toast; the same check guards
		// the other add screens.
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddGDriveActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		// Request codes used in this class are 21, 23, 24, 25, 27, 30 and 42; a new one must stay
		// distinct so results can be told apart.
		startActivityForResult(i, 24);
	}
	void openAddOneDrive(String path, CloudFile parent) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		// Either bit marks a group account, which is turned away with the install dialog instead
		// of the sign-in screen.
		boolean isGroup = (parent.type() & DavConstants.FLAG_BIT134M) != 0 || (parent.type() & DavConstants.FLAG_BIT268M) != 0;
		if (isGroup) {
			BackupUtils.showInstallDialog(this, getString(Strings.unsupportms));
			return;
		}
		Intent i = new Intent(this, AddMSOnedriveActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 27);
	}
	void showAddMenu() {
		final Resources res = getResources();
		final Bitmap[] icons = new Bitmap[8];
		final String title = getString(Strings.addotherapp);
		final String[] menuItems = new String[] {getString(Strings.addftp), getString(Strings.addsftp), getString(Strings.addsmb),
			getString(Strings.adddav), getString(Strings.adddrop), getString(Strings.addgdr), getString(Strings.addoned),
			getString(Strings.addapp)};
		// Icon indices must follow the order of menuItems, which onChosen maps by selectedIndex;
		// any index past 6 opens addOther.
		icons[0] = PathUtil.createFtpIcon(res);
		icons[1] = PathUtil.createSftpIcon(res);
		icons[2] = PathUtil.createSmbIcon(res);
		icons[3] = PathUtil.createDavIcon(res);
		icons[4] = PathUtil.createDropIcon(res);
		icons[5] = PathUtil.createGDriveIcon(res);
		icons[6] = PathUtil.createOneDriveIcon(res);
		icons[7] = PathUtil.createAppIcon(res);
		new ListMenuDialog(this, title, menuItems, icons) {
			@Override
			public void onChosen() {
				if (selectedIndex == 0) {
					addFtp(null);
				} else if (selectedIndex == 1) {
					addSftp(null);
				} else if (selectedIndex == 2) {
					addSmb(null);
				} else if (selectedIndex == 3) {
					addDav(null);
				} else if (selectedIndex == 4) {
					addDrop(null);
				} else if (selectedIndex == 5) {
					addGDrive(null);
				} else if (selectedIndex == 6) {
					addOneDrive(null);
				} else {
					addOther(null);
				}
			}
		}.show();
	}
	void openCloudFolder(String path) {
		OneDriveAuth.showReauthDialog(this, PathUtil.toCloudUri(path), null, DavConstants.FLAG_BIT16384);
	}
	void openAddSftp(String path) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddSftpActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 25);
	}
	/**
	 * One-time sequence kept in guide: the first call shows the setup screen (bit 24), the next
	 * shows the storage guide (bit 25), later calls do nothing. Each bit is saved before its
	 * screen opens, so an interrupted screen is not shown again.
	 */
	void showSetupOnce() {
		if ((guide & 1<<24) == 0) {
			guide |= 1<<24;
			MainActivity.savePreferences(this);
			openHelpScreen();
		} else if ((guide & 1<<25) == 0) {
			needsStoragePermission();
		}
	}
	void openAddSmb(String path) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddSmbActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 21);
	}
	// Opens the online help page that belongs to the current tab.
	void openHelpPage() {
		int page = pager.getCurrentItem();
		Intent i;
		if (page != 1) {
			if (page != 2) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/helpdesk/221807464748"));
			} else {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/helpdesk/221059259664"));
			}
		} else {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/helpdesk/221059251943"));
		}
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	void openHelpScreen() {
		Intent i = new Intent(this, InitSettings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 30);
	}
	// Stores the current folder and list position so they can be restored on the next start.
	void saveLocation() {
		// A cancelled session keeps the previously stored location instead of overwriting it.
		if (canceled) return;
		try {
			SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
			saveSettings(editor);
			Item location = currentLocation;
			if (location != null) {
				// The first matching branch decides the cast, so exact FTP, SFTP and SMB types are
				// tested before the flag bits. Anything matching none of them is cast to File; a
				// failing cast throws and ends up in the catch below, so the location is not
				// saved.
				editor.putString("mydir",
					location.type() == DavConstants.TYPE_FTP ? ((FtpFile) currentLocation).getAbsolutePath()
					: currentLocation.type() == DavConstants.TYPE_SFTP ? ((SftpFile) currentLocation).getAbsolutePath()
					: currentLocation.type() == DavConstants.TYPE_SMB ? ((SmbFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DAV) != 0 ? ((DavFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DOCUMENT) != 0 ? ((AppDocumentFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_BIT16384) != 0 ? ((OneDriveFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_NDRIVE) != 0 ? ((NDriveFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DROPBOX) != 0 ? ((DropboxFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_GDRIVE) != 0 ? ((DriveFile) currentLocation).getAbsolutePath()
					: ((File) currentLocation).getAbsolutePath());
			}
			FileBrowserCallback list = fileListFragment;
			if (list != null) {
				editor.putString("mydir-pos", list.getSavedPosition());
			}
			// apply() writes in the background; saved is set once the edit is queued, not once it
			// is on disk.
			editor.apply();
			saved = true;
		} catch (Exception e) {
			AppUtils.sendErrorMail(this, AppUtils.getStackTrace(e), Strings.errormail_title);
		}
	}
	/**
	 * Bit 25 is set and saved before the orientation check, so in landscape the guide is skipped
	 * for good. Returns true only when the guide screen was started.
	 */
	boolean needsStoragePermission() {
		guide |= 1<<25;
		savePreferences(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent i = new Intent(this, HelpActivity.class);
			// The guide is sized from the current size of contentView.
			i.putExtra("w", contentView.getWidth());
			i.putExtra("h", contentView.getHeight());
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("src", DrawableIds.help_main);
			i.putExtra("width", contentView.getWidth());
			startActivity(i);
			return true;
		}
		return false;
	}
	public void addFtp(View source) {
		openAddFtp(null);
	}
	public void addSftp(View source) {
		openAddSftp(null);
	}
	public void addSmb(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddSmbActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 21);
	}
	public void addDav(View source) {
		BackupUtils.showInstallDialog(this, getString(Strings.adddav));
	}
	public void addDrop(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		DropboxSession.startAuth(this);
		// Static so the flag outlives recreation of this activity while the sign-in flow runs.
		dropRequested = true;
	}
	public void addGDrive(View source) {
		GoogleDriveSession.startSignIn(this, 23/*GDRIVE_REQUEST*/);
	}
	public void addOneDrive(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		MessageDialog dialog = new MessageDialog(this, getString(Strings.addoned), getString(Strings.selectaccounttype),
			getString(Strings.account_private), getString(Strings.account_group)) {
			@Override
			public void onConfirmed() {
				// The positive button signs in a private account; the neutral button (group
				// account) only shows the install dialog.
				OneDriveAuth.acquireTokenInBackground(MainActivity.this, false);
			}
			@Override
			public void onDismissed() {
				if (neutralClicked) BackupUtils.showInstallDialog(MainActivity.this, MainActivity.this.getString(Strings.account_group));
			}
		};
		dialog.onReady();
		dialog.resizeDialog();
	}
	public void addOther(View source) {
		PromptDialog dlg = new PromptDialog(this, getString(Strings.addapp), getString(Strings.addotherapp_desc),
			getString(Strings.systemapp), getString(Strings.downloadapp), getString(Strings.info), false, true) {

			@Override
			public void onConfirmed() {
				// true offers system apps, false offers apps to download.
				showOptionsDialog(true);
			}
			@Override
			public void onDeclined() {
				showOptionsDialog(false);
			}
			@Override
			public void onOtherDismiss() {
				if (extraPressed) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/helpdesk/222852614784"));
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					MainActivity.this.startActivity(i);
				}
			}
		};
		dlg.widenButton();
		dlg.resizeDialog();
	}

	public void deleteAll(View source) {
		// Acts only in select mode on the first tab; an empty selection does nothing.
		if (selectMode && pager.getCurrentItem() == 0) {
			List<File> files = fileListFragment.getCheckedFiles();
			if (files.size() == 0) return;
			else if (currentLocation != null && currentLocation.type() > DavConstants.FLAG_BIT4) {
				List<Item> refs = new ArrayList<>();
				for (File temp : files) refs.add(PathUtil.resolveItem(this, temp.getAbsolutePath(), temp.isDirectory()));
				FileActions.showDeleteConfirm(refs, MainActivity.this, null);
				return;
			}
			// Only the first checked file decides whether the USB storage path is taken.
			if (UsbStorageHelper.isInStorageList(files.get(0))) {
				UsbStorageHelper.checkWritePermission(files.get(0), this, 0, new UsbStorageHelper.PathResultCallback() {
					@Override
					public void onPathResolved(Uri uri, String docId) {
						fileListFragment.shareUri(uri, docId);
						deferredRefresh = true;
					}
					@Override
					public void onPathUnresolved(String docId) {
					}
				});
				return;
			}
			FileActions.showDeleteFilesDialog(files, this, false, null);
		}
	}
	public void deleteFile(View source) {
		if (selectMode && pager.getCurrentItem() == 1) {
			folderFragment.onClose();
			// Marks the folder list as changed after the fragment handles the action.
			listChanged = true;
		}
	}
	public void cancelDelete(View source) {
		// Dropping the clipboard discards the pending copy or cut before the page is redrawn.
		clipboard = null;
		refreshCurrentPage();
	}
	public void excludeAll(View source) {
		if (selectMode && pager.getCurrentItem() == 1) {
			folderFragment.onReset();
			listChanged = true;
		}
	}
	public void createFolder(View source) {
		// Types above FLAG_BIT4 are treated as remote here and below; the cast to File further
		// down needs a local location. currentLocation must not be null.
		if (currentLocation.type() > DavConstants.FLAG_BIT4) {
			MessageDialog dialog = new MessageDialog(this, getString(Strings.warning), getString(Strings.copyerror3), false, false);
			dialog.resizeDialog();
			return;
		}
		final File src = (File) currentLocation;
		if (UsbStorageHelper.isInStorageList(src)) {
			UsbStorageHelper.checkWritePermission(src, this, 4, new UsbStorageHelper.PathResultCallback() {
				@Override
				public void onPathResolved(Uri uri, String docId) {
					showCreateFolderDialog(src);
				}
				@Override
				public void onPathUnresolved(final String docId) {
					infoDialog = new PermissionDialog(MainActivity.this, Strings.info) {
						@Override
						public void onConfirmed() {
							// Cleared in both handlers so the static field does not hold the
							// dialog after it closes.
							infoDialog = null;
							// Remembers the folder and action 4 so creation can resume after the
							// tree-access request with code 42 returns; action 4 matches the code
							// passed to checkWritePermission.
							pendingAction = new PendingAction(src, 0, 4);
							Uri uri = UsbStorageHelper.buildTreeUriFromPath(docId);
							UsbStorageHelper.requestTreeAccess(MainActivity.this, uri, 42);
						}
						@Override
						public void onCancelled() {
							infoDialog = null;
							if (enabled) UsbStorageHelper.openHelpLink(MainActivity.this);
						}
					};
					infoDialog.show();
				}
			});
			return;
		}
		showCreateFolderDialog(src);
	}

	public void changeView(View source) {
		String[] items = new String[] {getString(Strings.selectsort2), getString(Strings.extfilter), getString(Strings.preview)};
		new OptionsDialog(MainActivity.this, MainActivity.this, getString(Strings.viewsetup), items, -1).show();
	}
	public void checkAll(View source) {
		if (selectMode) {
			if (pager.getCurrentItem() == 0) {
				fileListFragment.refresh();
			} else if (pager.getCurrentItem() == 1) {
				folderFragment.onCancel();
			}
		}
	}

	public void cutAll(View source) {
		showPopupList(3);
	}
	public void copyAll(View source) {
		showPopupList(2);
	}
	public void changeStorageView(View source) {
		loadStorageList(false);
		// With expand set to 1 the bottom bar is shown instead of the panel.
		if (expand != 1) setPanelVisible(true);
		else setBottomBarShown(true);
		if (selectMode) refreshCurrentPage();
	}
	public void changeSearchOpt(View source) {
		if (bookmarkFragment.isReady()) {
			Toast.makeText(this, Strings.pleasestopsearch, Toast.LENGTH_SHORT).show();
			return;
		}
		String title = getString(Strings.searchopt);
		String[] items = getResources().getStringArray(SettingIds.searchopt);
		// Bits 18 and 19 are stored inverted (checked when clear) while 20 and 23 are checked when
		// set. The order must match the searchopt string array.
		boolean[] checks = {(cacheFlags & 1<<18) == 0, (cacheFlags & 1<<19) == 0, (cacheFlags & 1<<20) != 0, (cacheFlags & 1<<23) != 0};
		new ItemListDialog(this, title, items, checks) {
			@Override
			public void onConfirmed(boolean[] items) {
				cacheFlags = items[0] ? cacheFlags & ~(1<<18) : cacheFlags | 1<<18;
				cacheFlags = items[1] ? cacheFlags & ~(1<<19) : cacheFlags | 1<<19;
				cacheFlags = items[2] ? cacheFlags | 1<<20 : cacheFlags & ~(1<<20);
				cacheFlags = items[3] ? cacheFlags | 1<<23 : cacheFlags & ~(1<<23);
				savePreferences(MainActivity.this);
			}
		}.show();
	}
	public void changeSort2(View source) {
		final String[] menuItems = new String[] {getString(Strings.sort_name_up2), getString(Strings.sort_name_dw2), getString(Strings.sort_path_up),
			getString(Strings.sort_path_dw), getString(Strings.sort_date_up), getString(Strings.sort_date_dw)};
		new ListMenuDialog(this, getString(Strings.selectsort2), menuItems, sortOrder) {
			@Override
			public void onChosen() {
				sortOrder = selectedIndex;
				savePreferences(MainActivity.this);
				// Only existing results are touched. The finally block dismisses the waiting
				// dialog on the UI thread even if clear() throws.
				if (bookmarkFragment.getItems().size() > 0) {
					AppUtils.showWaitingDialog(MainActivity.this, new DialogInterface.OnShowListener() {
						@Override
						public void onShow(final DialogInterface dialog) {
							bookmarkFragment.start();
							AppUtils.runInBackground(new Runnable() {
								@Override
								public void run() {
									try {
										bookmarkFragment.clear();
									} finally {
										MainActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AppUtils.dismissQuietly(dialog);
												bookmarkFragment.setVisible(false);
												bookmarkFragment.pause();
											}
										});
									}
								}
							}, MainActivity.this);
						}
					});
				}
			}
		}.show();
	}
	public void changeFolder(View source) {
		if (bookmarkFragment.isReady()) {
			Toast.makeText(this, Strings.pleasestopsearch, Toast.LENGTH_SHORT).show();
			return;
		}
		if (favorites != null) {
			new PromptDialog(this, getString(Strings.changefolder3), getString(Strings.changefolder3_desc),
				getString(Strings.allfolder), getString(Strings.shortcut), getString(Strings.onefolder), false, true) {
				@Override
				public void onConfirmed() {
					setSearchFolder(null);
				}
				@Override
				public void onDeclined() {
					// favorites holds one "name\tpath" entry per line. m[0] is the home entry, so
					// m[position] corresponds to l[position - 1].
					final String[] l = favorites.split("\n");
					String[] m = new String[l.length + 1];
					m[0] = MainActivity.this.getString(Strings.gohome) + "\t" + homeDir.getAbsolutePath();
					int pos = 1;
					for (String line : l) {
						String[] array = line.split("\t");
						String name = PathUtil.findMountPath(MainActivity.this, array[1]);
						m[pos++] = name != null ? array[0] + "\t" + name : line;
					}
					new ListMenuDialog(MainActivity.this, MainActivity.this.getString(Strings.shortcut), m, 0, null, false, true) {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The home entry skips the remote check. A remote shortcut shows a
							// toast and leaves the list open.
							if (position > 0 && PathUtil.resolveItem(MainActivity.this, l[position - 1].split("\t")[1],
								true).type() > DavConstants.FLAG_BIT4) {
								Toast.makeText(MainActivity.this, Strings.unsupportremote, Toast.LENGTH_SHORT).show();
								return;
							}
							dismiss();
							// The path comes from m, which holds the mount path when findMountPath
							// found one, otherwise the stored line.
							setSearchFolder(m[position].split("\t")[1]);
						}
					}.show();
				}
				@Override
				public void onOtherDismiss() {
					if (extraPressed) {
						startFolderSearch();
					}
				}
			}.resizeDialog();
		} else {
			MessageDialog dlg = new MessageDialog(this, getString(Strings.changefolder3), getString(Strings.changefolder3_desc),
				getString(Strings.allfolder), getString(Strings.onefolder)) {
				@Override
				public void onConfirmed() {
					setSearchFolder(null);
				}
				@Override
				public void onDismissed() {
					if (neutralClicked) {
						startFolderSearch();
					}
				}
			};
			dlg.onReady();
			dlg.resizeDialog();
		}
	}

	public void goHome(View source) {
		if (pager.getCurrentItem() == 0) {
			// Bit 16 makes the shortcut explanation appear once; confirming or dismissing it both
			// go on to the shortcuts.
			if ((guide & 1<<16) == 0) {
				guide |= 1<<16;
				savePreferences(MainActivity.this);
				new MessageDialog(this, getString(Strings.gohome) + "/" + getString(Strings.shortcut), getString(Strings.shortcut_desc), false, false) {
					@Override
					public void onConfirmed() {
						showShortcuts();
					}
					@Override
					public void onDismissed() {
						showShortcuts();
					}
				}.resizeDialog();
			} else showShortcuts();
		}
	}

	public void goParent(View source) {
		// Works only on the first tab outside select mode.
		if (pager.getCurrentItem() != 0 || selectMode) return;
		else if (currentLocation == null) return;
		else if (currentLocation.type() == DavConstants.FLAG_BIT64) {
			File parent = ((File) currentLocation).getParentFile();
			// getParentFile() is null at the file system root, which leaves the list unchanged.
			if (parent != null) fileListFragment.setCurrentDir(resolveFolder(parent));
		} else if (currentLocation.type() > DavConstants.FLAG_BIT4) {
			final CloudFile parent = ((CloudFile) currentLocation).parent();
			// A cloud folder that is its own parent is the root, so there is nowhere to go up to.
			if (((CloudFile) currentLocation).equals(parent)) return;
			// Listing a cloud folder runs off the UI thread.
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					fileListFragment.showOptions(parent, true, false, true);
				}
			}, this);
		}
	}

	public void goSDCard(View source) {
		// The storage roots are re-read on every call, so media mounted since the last call show
		// up.
		DriveChooser.storageRoots = UsbStorageHelper.listStorageRoots(this);
		DriveChooser.openStorage(this);
	}

	public void goGDrive(View source) {
		DriveChooser.openGoogleDrive(this);
	}

	public void goNDrive(View source) {
		DriveChooser.openNDrive(this);
	}

	public void goOneDrive(View source) {
		DriveChooser.openOneDrive(this);
	}

	public void goDropbox(View source) {
		DriveChooser.openDropbox(this);
	}

}
