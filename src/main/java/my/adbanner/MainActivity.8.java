package my.adbanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.z_2;
import androidx.viewpager.widget.ViewPager;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.Item;
import app.jaltetia.StorageFile;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import my.dorvitra.ext.FloatingActionsMenu;

public class MainActivity extends FragmentActivity {
	private boolean destroyed2;

	static String lastPath;
	static int viewFlags;
	static File lastFile;
	static Item currentLocation;
	static int cacheFlags;
	public static int backspace;
	public static int themeMode;
	static int startFlags;
	public static int layoutMode;
	public static int listMode;
	static int guide;
	static int uiFlags;
	static boolean fullScreen;
	static boolean showBookmark;
	static int fontFlags;
	static boolean showPath;
	static boolean autoOpen;
	static int colorFlags;
	static int menuFlags;
	static boolean keepScreenOn;
	static boolean consumeReplacement;
	static int fileFlags;
	static boolean sortByDate;
	static long lastCheckMillis;
	public static boolean debugMode;
	public static int adMode;
	public static int adOption;
	public static int adSize;
	public static int dialogFlags2;
	static int runCount;
	static int readFlags;
	static int scrollFlags;
	static int pageFlags;

	ViewGroup adBox;
	SlidingTabLayout tabLayout;
	FloatingActionsMenu fabMenu;
	View topView;
	MainHelper mainHelper;
	boolean canceled;
	boolean adRequested;
	private Comparator fileComparator;
	boolean isActive;
	private FileFilter fileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile() && DorvitraHelper.isSupportedName(file.getName());
		}
	};
	Handler handler = new Handler();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown, so the activity only closes on this key through
		// finish() or whatever dismissDialogs() does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While consumeReplacement is set or a clipboard is pending, Back cancels the
			// clipboard and refreshes the page instead of navigating.
			if (!consumeReplacement && clipboard == null) {
				// backspace 1 clears caches and exits at once; 2 and 3 act only on page 0, and any
				// other value falls through to dismissDialogs().
				if(backspace == 1){
					BackupUtils.clearUnusedCache(this, null, null);
					my.remote.StringMapCache.clearCache();
					finish();
				}else{
					if(backspace == 2 && pager.getCurrentItem() == 0){
						ArrayList selectedItems = fileListFragment.getSelectedItems();
						// Mode 2 pops the last entry of the selection list and goes to it.
						if(selectedItems.size() != 0){
							Object removed = selectedItems.remove(selectedItems.size() - 1);
							// If that pop empties the list and the entry is the current location,
							// there is nowhere else to go, so Back falls back to dismissDialogs().
							if(selectedItems.size() == 0 && removed.equals(currentLocation)){
								dismissDialogs();
								return true;
							}
							final Object last = removed;
							DorvitraHelper.runInBackground(new Runnable() {
								@Override
								public void run() {
									if(last instanceof File){
										fileListFragment.navigateTo((File)last, false, 400);
									} else if(last instanceof CloudFile){
										CloudFile cloudFile = (CloudFile)last;
										// A CloudFile is opened only when its type is above
										// FLAG_BIT16_B; otherwise the pop is consumed without
										// moving.
										if (cloudFile.type() > DavConstants.FLAG_BIT16_B) {
											fileListFragment.showOptions(cloudFile, false, false, true);
										}
									}
								}
							}, this);
							
							return true;
						}
					}else if(backspace == 3 && pager.getCurrentItem() == 0){
						// Mode 3 goes to the parent of the current location; with no location the
						// key is consumed and nothing happens.
						if(currentLocation == null){
							return true;
						}
						// Types up to FLAG_BIT16_B are local, but only type ONE is cast to File;
						// other local types are consumed without moving.
						if(currentLocation.type() <= DavConstants.FLAG_BIT16_B){
							if(currentLocation.type() == DavConstants.ONE){
								File file = (File) currentLocation;
								openParentFolder(file);
							}
							return true;
						}
						CloudFile cfile = (CloudFile) currentLocation;
						final CloudFile parent = cfile.parent();
						// A cloud root is its own parent, so the equal case falls through to
						// dismissDialogs() instead of reloading the same folder.
						if(!parent.equals(currentLocation)){
							DorvitraHelper.runInBackground(new Runnable() {
								@Override
								public void run() {
									fileListFragment.showOptions(parent, false, false, true);
								}
							}, this);
							return true;
						}
					}

					dismissDialogs();
				}
			} else {
				clipboard = null;
				refreshCurrentPage();
			}
			return true;
		}
		
		if(DorvitraHelper.handleKeyboardNotice(this, event, Res.Strings.keyboarddesc_main)){
			return true;
		}
		
		if(keyCode == KeyEvent.KEYCODE_DEL){
			// On page 0 the view mode is updated before goParent; goParent runs on every page.
			if(pager.getCurrentItem() == 0){
				fileListFragment.setViewMode(keyCode);
			}
			goParent(null);
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_TAB) {
			// Ctrl+Tab opens the options menu; plain Tab and Shift+Tab move focus forward and
			// backward by hand, and only reach super when no next view exists.
			if(event.isCtrlPressed()){
				showOpt(null);
				return true;
			}
			
			View nextFocus = FocusFinder.getInstance().findNextFocus((ViewGroup) getWindow().getDecorView(), getCurrentFocus(), event.isShiftPressed() ? View.FOCUS_BACKWARD : View.FOCUS_FORWARD);
			if (nextFocus != null) {
				nextFocus.requestFocus();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	static boolean pendingRefresh;
	
	static Callback folderFragment;
	static DialogCallback bookmarkFragment;
	static FileBrowserCallback fileListFragment;
	static boolean listChanged;
	
	private MainPagerAdapter pagerAdapter;
	private Object focusedView;
	
	/**
	 * Three pages: 0 is the filesystem, 1 recent files, 2 search. Any position other than 1 or 2
	 * gets the filesystem page and title.
	 */
	private class MainPagerAdapter extends z_2 {

		@Override
		public int c() {
			return 3;
		}

		@Override
		public CharSequence e(int position) {
			if(position == 1){
				return getString(Res.Strings.recentopen);
			}else if(position == 2){
				return getString(Res.Strings.search);
			}else{
				return getString(Res.Strings.filesystem);
			}
		}

		@Override
		public Fragment n(int position) {
			if(position == 1){
				return new RecentOpenFragment();
			}else if(position == 2){
				return new SearchFragment();
			}else{
				return new FilesystemFragmentV21();
			}
		}
		
		public MainPagerAdapter(FragmentManager fm){
			super(fm);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Once teardown has started nothing more is saved or released here.
		if(destroying){
			return;
		}
		if (consumeReplacement) {
			refreshCurrentPage();
		}
		releaseResources();
		// Orientation is recorded on every pause that gets this far.
		lastOrientation = getResources().getConfiguration().orientation;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the system menu from showing; the menu key opens V14MenuActivity
		// with request code 11, as showOpt does.
		Intent intent = new Intent(this, V14MenuActivity.class);
		intent.putExtra("layout", Res.Layouts.mainmenu_bottom);
		intent.putExtra("class", "MainActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 matches the requestPermissions calls in onResume. An empty result array, as
			// from a cancelled request, counts as a denial and closes the activity.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					awaitingPermission = false;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
						UsbStorageHelper.registerUsbReceiver(this);
					}
					onResumeRefresh();
					refresh2(null);
				} else {
					Toast.makeText(this, Res.Strings.nopermission, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// pendingRefresh is static, so only the first resume in a process shows the lock screen
		// and skips the rest; later resumes run the full path.
		if(!pendingRefresh){
			pendingRefresh = true;
			DorvitraHelper.startLockScreen(this);
			return;
		}
		consumeReplacement = false;
		canceled = false;
		decorView = getWindow().getDecorView();
		// From API 30 all-files access is required; the dialog reappears on each resume until it
		// is granted, and nothing else runs meanwhile.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !Environment.isExternalStorageManager()) {
			(new MessageDialog(MainActivity.this, getString(Res.Strings.guide), DorvitraHelper.highlightHashTextPlain(getString(Res.Strings.permissionguide2)),
							getString(Res.Strings.ook), getString(Res.Strings.info)) {
				@Override
				public void onDismissed() {
					if (neutralClicked) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/posts/222800950004"));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						MainActivity.this.startActivity(intent);
					}
				}

				@Override
				public void onConfirmed() {
					// Set before leaving for the settings screen so that the next onResume, after
					// the grant, finishes setup in the awaitingPermission branch.
					awaitingPermission = true;
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
								Uri.parse("package:" + MainActivity.this.getPackageName()));
						MainActivity.this.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, Res.Strings.nopermission, Toast.LENGTH_SHORT).show();
						MainActivity.this.finish();
					}
				}
			}).resizeDialog();
			return;
		}
		if(awaitingPermission){
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				awaitingPermission = false;
				UsbStorageHelper.registerUsbReceiver(this);
				pager.setCurrentItem(0);
				onResumeRefresh();
				refresh2(null);
			} else {
				// Below API 30 the runtime permission is asked for, behind a rationale dialog if
				// the system wants one. The answer arrives in onRequestPermissionsResult with code
				// 1.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					new MessageDialog(MainActivity.this, getString(Res.Strings.guide), getString(Res.Strings.permissionguide), getString(Res.Strings.ook), null){

						@Override
						public void onDismissed() {
							MainActivity.this.finish();
						}

						@Override
						public void onConfirmed() {
							ActivityCompat.requestPermissions(MainActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
						}
					}.resizeDialog();
				}
				else {
					ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				}
			}
			return;
		}
		
		// Missing fragments, or a NullPointerException during the refresh, cause a full
		// re-initialize and one more refresh.
		try{
			if (isFragmentMissing()) {
				initialize(getSharedPreferences("guelga-pref", 0));
			} 
			onResumeRefresh();
		} catch (NullPointerException e) {
			initialize(getSharedPreferences("guelga-pref", 0));
			onResumeRefresh();
		}
		// Counts only resumes that got past the lock screen and permission checks.
		runCount++;
	}

	boolean awaitingPermission;

	View decorView;

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		BackupUtil
			.backup(this, false, false);
		ReadCache.saveAsync(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		checkDailyNotice();
		// at most once a day
		if(lastCheckMillis == 0 || System.currentTimeMillis() - lastCheckMillis > 1000 * 60 * 60 * 24){
			lastCheckMillis = System.currentTimeMillis();
			if((dialogFlags2 & 0x10000) == 0){
				final String[] plugins = findPluginPackages(this);
				if(plugins != null){
					new MessageDialog(this, getString(Res.Strings.info), DorvitraHelper.highlightHashTextPlain(getString(Res.Strings.del_plugin)),
							getString(Res.Strings.deleteall), false, true){

								@Override
								public void onConfirmed() {
									// One details screen is opened per plugin package found.
									for(String pl : plugins){
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										Uri uri = Uri.fromParts("package", pl, null);
										intent.setData(uri);
										MainActivity.this.startActivity(intent);
									}
								}
					}.resizeDialog();
				}
			} else {
				dialogFlags2 |= 0x10000;
				savePreferences(this);
			}
		}
		
	}
	
	boolean resumed, created;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(destroying){
			return;
		}
		// isActive follows window focus rather than the activity lifecycle.
		isActive = hasFocus;
		if(hasFocus){
			// Before the first full resume nothing is restored or shown.
			if(!pendingRefresh){
				return;
			}
			startAd();
			checkRestore();
			
			if(pager.getCurrentItem() == 0 && fileListFragment != null){
				final int version = Build.VERSION.SDK_INT;
				// pendingAction holds work saved before a tree-access request. It is cleared
				// before acting so it runs only once, and it is dropped with no message when the
				// URI maps to no path.
				PendingAction action = pendingAction;
				if(action != null && action.uri != null){
					pendingAction = null;
					String path = UsbStorageHelper.uriToPath(action.uri);
					if(path != null){
						// On page 0, action 1 renames, 6 opens, 5 pastes the saved clipboard, and
						// 4 creates a text file or a folder. Other actions go to onItemMenu when
						// bit 0x4 of cacheFlags is set, else 0 deletes and 2 or 3 move.
						if(action.action == 1){
							// Above API 29 the file is wrapped directly; older versions resolve it
							// through StorageFile.fromFile.
							FileActions.showRenameDialog(this, version > Build.VERSION_CODES.Q ? new StorageFile(action.file) : StorageFile.fromFile(action.file, this), action.file);
						}else if(action.action == 6){
							openWithType(action.file, null, false, false, 2, 4, false);
						}else if(action.action == 5){
							try{
								UsbStorageHelper.handleCopyRequest(this, ((Clipboard)action.payload), action.file, true, false, null);
							}finally{
								clipboard = null;
								fileListFragment.dismiss();
							}
						}else if(action.action == 4){
							if("txt".equals(action.payload)){
								FilesystemFragmentV21.createFileAt(this, fileListFragment, StorageFile.fromFile(action.file, this));
							}else{
								showCreateFolderDialog(action.file);
							}
						}else if((cacheFlags & 0x4) != 0){
							consumeReplacement = true;
							fileListFragment.onItemMenu(action.mode, null, action.action);
						}else{
							if(action.action == 0){
								UsbStorageHelper.confirmDelete(this, action.file, false, action.uri, path, new Runnable(){

									@Override
									public void run() {
										fileListFragment.setCurrentDir(null);
									}
								});
							}else if(action.action == 2 || action.action == 3){
								StorageFile storageFile = (UsbStorageHelper.isExternalPath(action.file.getAbsolutePath())) ?
									StorageFile.fromFile(action.file, this) : new StorageFile(action.file);

								FileActions.showMoveDialog(Collections.singletonList(action.mode), Collections.singletonList(storageFile), action.action, this);
							}
						}
					}
				}
				fileListFragment.handleResult(focusedView);
			}else if(pager.getCurrentItem() == 1 && folderFragment != null){
				// Pages 1 and 2 only handle a pending delete; their callbacks act only when the
				// file is really gone.
				PendingAction action = pendingAction;
				if(action != null && action.uri != null){
					pendingAction = null;
					String path = UsbStorageHelper.uriToPath(action.uri);
					if(path != null){
						if(action.action == 0){
							UsbStorageHelper.confirmDelete(this, action.file, false, action.uri, path, new Runnable(){

								@Override
								public void run() {
									if(!action.file.exists()){
										folderFragment.onListsChanged(Collections.singletonList(action.file), null);
									}
								}
							});
						}
					}
				}
				folderFragment.onResult(focusedView);
			}else if(pager.getCurrentItem() == 2 && bookmarkFragment != null){
				PendingAction action = pendingAction;
				if(action != null && action.uri != null){
					pendingAction = null;
					String path = UsbStorageHelper.uriToPath(action.uri);
					if(path != null){
						if(action.action == 0){
							UsbStorageHelper.confirmDelete(this, action.file, true, action.uri, path, new Runnable(){

								@Override
								public void run() {
									if(!action.file.exists()){
										bookmarkFragment.setItems(Collections.singletonList(action.file));
										bookmarkFragment.setVisible(true);
										bookmarkFragment.pause();
									}
								}
							});
						}
					}
				}
				bookmarkFragment.add(focusedView);
			}
			if(destroyed2){
				destroyed2 = false;
				MessageDialog msg = null;
				msg = new MessageDialog(MainActivity.this, getString(Res.Strings.guide), DorvitraHelper.highlightHashTextPlain(getString(Res.Strings.updated)), null, 
						false, true, true, getString(Res.Strings.restore), false){
					@Override
					public void onDismissed() {
						// Bit 17 of guide is set and saved unless isShowAgainUnchecked() returns
						// true.
						if(!isShowAgainUnchecked()){
							guide |= (1<<17);
							savePreferences(MainActivity.this);
						}
						if(neutralClicked){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/posts/221807458468"));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							MainActivity.this.startActivity(intent);
						}
					}

					@Override
					public void onConfirmed() {
						if(!isShowAgainUnchecked()){
							guide |= (1<<17);
							savePreferences(MainActivity.this);
						}
						Intent intent = null;
						// The help page opened depends on whether the app locale's country is
						// Korea.
						if(Locale.KOREA.getCountry().equals(DorvitraHelper.getAppLocale().getCountry())){
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/posts/221805855658"));
						} else {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/posts/221119719181"));
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						MainActivity.this.startActivity(intent);
					}
				};
				msg.onReady();
				msg.resizeDialog();
			}
			fabMenu.collapse();
		}else{
			// The focused view's tag, or the view itself if it has no tag, is kept and handed back
			// to the current page when focus returns.
			View focused = getCurrentFocus();
			if(focused != null){
				Object tag = focused.getTag();
				if(tag != null){
					focusedView = tag;
				}else{
					focusedView = focused;
				}
			}else{
				focusedView = null;
			}
			if(adBanner != null){
				adBanner.cancelPending();
			}
		}
	}

	int lastOrientation;
	boolean destroying, destroyed;
	ViewGroup buttonContainer;
	
	public void refresh2(View view){
		// The storage list loads on the calling thread; the cache reload and fragment refresh run
		// in the background.
		loadStorageList(true);
		DorvitraHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				ReadCache.reload(MainActivity.this);
				refreshCurrentFragment();
			}
		}, this);
	}

	public void showSort(View view){
		if(pager.getCurrentItem() == 1){
			MessageDialog msg = new MessageDialog(MainActivity.this, getString(Res.Strings.selectsort), getString(Res.Strings.align_desc), getString(Res.Strings.filesort), getString(Res.Strings.bmsort)){
				@Override
				public void onDismissed() {
					if(neutralClicked){
						String[] bmSort = new String[]{MainActivity.this.getString(Res.Strings.sort_add), MainActivity.this.getString(Res.Strings.bm_pos_up2), MainActivity.this.getString(Res.Strings.bm_name_up2)};
						// showProgress packs three bytes: bits 0-7 the rate/size/date column, bits
						// 8-15 the file sort, bits 16-23 the bookmark sort. For 0x020100 the
						// column is 0, the file sort 1 and the bookmark sort 2.
						final int selected = (showProgress>>16)&0xff;
						new ListMenuDialog(MainActivity.this, MainActivity.this.getString(Res.Strings.bmsort), bmSort, selected){
							@Override
							public void onItemSelected() {
								// Choosing the current entry again skips the relist and the save.
								if(checkedIndex == selected){
									return;
								}
								showProgress &= ~(0xff0000);
								showProgress |= (checkedIndex<<16);
								folderFragment.onListsChanged(null, null);
								savePreferences(MainActivity.this);
								
								if(checkedIndex == 2 && !sortByDate){
									sortByDate = true;
								}
							}
						}.show();	
					}
				}

				@Override
				public void onConfirmed() {
					String[] fileSort = new String[]{MainActivity.this.getString(Res.Strings.sort_add), MainActivity.this.getString(Res.Strings.file_path_up2), MainActivity.this.getString(Res.Strings.file_path_dw2)};
					final int selected = (showProgress>>8)&0xff;
					new ListMenuDialog(MainActivity.this, MainActivity.this.getString(Res.Strings.filesort), fileSort, selected){
						@Override
						public void onItemSelected() {
							if(checkedIndex == selected){
								return;
							}
							showProgress &= ~0xff00;
							showProgress |= (checkedIndex<<8);
							folderFragment.onListsChanged(null, null);
							savePreferences(MainActivity.this);
						}
					}.show();
				}
			};
			msg.onReady();
			msg.resizeDialog();
		}
	}

	public void showRate(View view){
		if(pager.getCurrentItem() == 1){
			Button button = (Button)view;
			int buttonContent = Res.Strings.showrate;
			// The column cycles 0, 1, 2, 0; any other low-byte value resets to 0. The label set is
			// the one for the next state.
			if((showProgress&0xff) == 0){
				showProgress &= ~0xff;
				showProgress |= 1;
				buttonContent = Res.Strings.showsize;
			}else if((showProgress&0xff) == 1){
				showProgress &= ~0xff;
				showProgress |= 2;
				buttonContent = Res.Strings.moddate;
			}else{
				showProgress &= ~0xff;
			}
			button.setText(buttonContent);
			folderFragment.onListsChanged(null, null);
			savePreferences(MainActivity.this);
		}	
	}

	public void showPath(View view){
		if(pager.getCurrentItem() == 1){
			if(showPath){
				showPath = false;
			}else{
				showPath = true;
			}
			folderFragment.onListsChanged(null, null);
			savePreferences(MainActivity.this);
		}	
	}

	public void showOpt(View view){
		Intent intent = new Intent(MainActivity.this, V14MenuActivity.class);
		intent.putExtra("layout", Res.Layouts.mainmenu);
		intent.putExtra("class", "MainActivity");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 11);
	}

	public void showBookmark(View view){
		if(pager.getCurrentItem() == 1){
			if(showBookmark){
				showBookmark = false;
			}else{
				showBookmark = true;
			}
			folderFragment.onListsChanged(null, null);
			savePreferences(MainActivity.this);
		}	
	}

	public void searchFile(View view){
		bookmarkFragment.setRunning(true);
	}

	public void rewindAll(View view){
		if(consumeReplacement && pager.getCurrentItem() == 1){
			folderFragment.onRefresh();
			listChanged = true;
		}
	}

	static ViewPager pager;

	public void pasteAll(View view){
		if(clipboard != null){
			// FLAG_BIT32_B is tested first to get its own message; any other type above
			// FLAG_BIT16_B is refused, so only local Files reach the cast.
			if(currentLocation.type() == DavConstants.FLAG_BIT32_B){
				new MessageDialog(this, getString(Res.Strings.warning), getString(Res.Strings.notsupportbelow29), false, false).resizeDialog();
				return;
			}
			if(currentLocation.type() > DavConstants.FLAG_BIT16_B){
				new MessageDialog(this, getString(Res.Strings.warning), getString(Res.Strings.copyerror3), false, false).resizeDialog();
				return;
			}
			
			final File target = (File)currentLocation;
			// Targets in the storage list need write permission first. An unresolved path saves
			// the paste as a PendingAction (action 5) and asks for tree access with code 42;
			// onWindowFocusChanged resumes it.
			if(UsbStorageHelper.isInStorageList(target)){
				UsbStorageHelper.checkWritePermission(target, this, 5, new UsbStorageHelper.PathResultCallback(){

					@Override
					public void onPathResolved(Uri uri, String path) {
						try{
							UsbStorageHelper.handleCopyRequest(MainActivity.this, clipboard, target, true, false, null);
						}finally{
							clipboard = null;
							fileListFragment.dismiss();
						}
					}

					@Override
					public void onPathUnresolved(final String path) {
						(MainActivity.infoDialog = new PermissionDialog(MainActivity.this, Res.Strings.info){
							@Override
							public void onConfirmed() {
								infoDialog = null;
								pendingAction = new PendingAction(target, 0, 5);
								pendingAction.payload = clipboard;
								UsbStorageHelper.requestTreeAccess(MainActivity.this, UsbStorageHelper.buildTreeUriFromPath(path), 42);
							}

							@Override
							public void onCancelled() {
								infoDialog = null;
								if(enabled){
									UsbStorageHelper.openHelpLink(MainActivity.this);
								}
							}
						}).resizeDialog();
					}

				});
			}else{
				try{
					UsbStorageHelper.handleCopyRequest(this, clipboard, target, true, false, null);
				}finally{
					clipboard = null;
					fileListFragment.dismiss();
				}
			}
		}
	}
	

	static PermissionDialog infoDialog;
	static PendingAction pendingAction;
	static class PendingAction{
		File file;
		int mode;
		int action;
		Object payload;
		Uri uri;
		
		PendingAction(File file, int mode, int action){
			this.file = file;
			this.mode = mode;
			this.action = action;
		}
	}
	
	public void startAd(){
		// The old banner's pending work is cancelled before another instance is fetched for this
		// width.
		if(adBanner != null){
			adBanner.cancelPending();
		}
		if(adMode == 1){
			adBanner = AdBanner.getInstanceForWidth(adBox, MainActivity.this, adSize);
			// Only the first request per activity queues the pending refresh; adRequested keeps it
			// from being queued again.
			if(!adRequested){
				adRequested = true;
				adBanner.setPendingAction(new Runnable(){

					@Override
					public void run() {
						AdBanner.getInstance(MainActivity.this, null, true).refreshAndRun();
					}
				});
			}
			adBanner.refreshAndRun();
		}
	}
	
	static Clipboard clipboard;
	
	static class Clipboard{
		List paths;
		int mode;
		
		Clipboard(List paths, int mode){
			this.paths = paths;
			this.mode = mode;
		}
	}
	
	static File pendingFile;
	
	boolean adShowing;
	
	my.adbanner.AdBanner adBanner;
	
	int openMode, autoNextCount;
}
