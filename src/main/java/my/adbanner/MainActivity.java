/*
 * Runs the app's main screen: a three-page pager with a file browser, a recent-files list and a
 * search page, plus a bar of storage shortcuts and a floating add-storage menu. Most persisted
 * settings live in static fields. loadPreferences fills them from the "guelga-pref" preferences,
 * saveSettings writes them back, and viewers, dialogs and fragments read and change them directly.
 * onCreate loads the settings, then initialize builds the views and restores the last folder.
 * Opening a file runs through openFile or openWithType to openViewer or startTextViewer, which
 * start viewer activities for result, and onActivityResult request 0 decides what opens next.
 * Fragments register themselves in static fields through onAttachFragment, and page handlers check
 * those fields before using them.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DavFile;
import app.jaltetia.Item;
import my.remote.OneDriveFile;
import app.jaltetia.StorageFile;
import app.jaltetia.BookContent;

import my.remote.DriveFile;
import my.remote.DropboxFile;
import my.remote.FtpFile;
import my.remote.RemoteFile;
import my.remote.RemoteFile2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;

import my.dorvitra.ext.AppInfo;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import app.jaltetia.DavUtil;
import app.jaltetia.GoogleDriveSession;
import layout.ViewPositioner;
import app.resources.DimenIds;
import app.resources.ViewIds;
import app.resources.ResourceIds;
import util.StringUtils;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.google.android.gms.auth.GoogleAuthUtil;
import app.jaltetia.DropboxSession;
import my.remote.StringMapCache;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import java.util.StringTokenizer;

import android.widget.AdapterView;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import java.text.SimpleDateFormat;
import java.util.Date;
import my.remote.AddDropActivity;
import my.remote.AddFtpActivity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import my.remote.AddGDriveActivity;
import my.remote.AddMSOnedriveActivity;
import my.remote.AddSftpActivity;
import my.remote.AddSmbActivity;
import app.jaltetia.DocumentEntry;
import my.remote.OneDriveAuth;
import app.resources.SettingIds;

import android.os.Bundle;
import android.view.Menu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import android.Manifest;
import android.provider.Settings;
import android.view.FocusFinder;
import android.view.KeyEvent;
import androidx.core.app.ActivityCompat;
import java.util.Locale;
import app.resources.LayoutIds;

/**
 * Static fields hold settings and state for the whole process, shared with the viewer activities
 * and fragments, and survive a new instance of this activity. Instance fields hold the views and
 * per-window state built by initialize.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Loaded from the "ad" preference together with adMode: a stored -1 turns both to 0 and a
     * stored 2 turns both to 1. Written back under the same key.
     */
    public static int adEnabled;

    /**
     * False while the lock step is still pending. initialize sets it true only when lastPath
     * ("lockpass") is null. onResume, seeing false, sets it true, starts the lock screen and
     * returns, and onWindowFocusChanged does nothing until it is true. Viewer results under
     * request codes 0 and 100 also set it.
     */
    static boolean pendingRefresh;
    /**
     * Computed once per process by initScreenWidth; 0 means not yet computed.
     * onConfigurationChanged releases every ad banner when it is below 10.
     */
    public static int screenSize;

    /**
     * The orientation requested when initialize ran; onDestroy puts it back.
     */
    public static int lockMode;
    /**
     * Loaded from "fullscreen2" (default 1) and forced to 0 when the old boolean key "fullscreen"
     * is false; any value above 0 makes initialize set FLAG_FULLSCREEN on the window.
     */
    public static int fullscreenMode;
    public static int screenTimeout;
    /**
     * The low two bits store the selected page: saveSettings writes the pager's current item into
     * them and initialize selects page recentFileFlags & 3, so 131089 opens page 1. Bit 134217728
     * is a one-shot switch cleared by onPreferencesChanged.
     */
    public static int recentFileFlags;
    public static int themeIndex;
    /**
     * State of the storage panel: setPanelVisible sets 1, setBottomBarShown sets -1.
     * onResumeRefresh shows the panel without animation for 0 or 1 and hides it for anything else,
     * and changeStorageView toggles on whether it equals 1.
     */
    public static int expand;
    public static int textColor;
    public static int backColor;
    public static int linkColor;
    /**
     * Loaded from "showlast". When its second byte equals 1 (themeFlags & 0xff00 == 256),
     * initialize and addEntryButton use the light selector drawables and colours; otherwise the
     * dark ones.
     */
    public static int themeFlags;

    static int fontSize;
    static int paragraphSpacing;
    static int leftMargin;
    static int rightMargin;
    static int topMargin;
    static int bottomMargin;
    static int indentSize;
    static int letterSpacing;
    static int textAlign;
    static int pageEffect;
    static int pageEffectSpeed;
    static int volumeKeyMode;
    static int tapZoneMode;
    static int autoScrollSpeed;
    static int autoScrollMode;
    static int orientationPref;
    static int statusBarMode;
    static int navBarMode;
    static int brightnessLevel;
    static int nightBrightness;
    static int encodingIndex;
    static int listViewMode;
    static int thumbnailSize;
    static int imageScaleMode;
    static int imageBackground;
    static int imageFilter;
    static int pageTurnDirection;
    static int doublePageMode;
    static int cropMode;
    static int zoomLevel;
    static int slideInterval;
    static int recentLimit;
    // low byte selects the image viewer: 1 or 255 vertical list, 2 horizontal list, else single page
    static int ani2;
    static int historySize;
    static int vibrationLength;
    static int ttsSpeed;

    /**
     * The boolean fields from here to deferredRefresh are process-wide flags. listChanged and
     * deferredRefresh tell a page to reload when it next becomes visible.
     */
    static boolean showHidden;
    static boolean showThumbnails;
    static boolean keepScreenOn;
    static boolean useFullPath;
    static boolean confirmExit;
    static boolean autoBackup;
    static boolean autoResume;
    public static boolean nightMode;
    static boolean permissionAsked;
    /**
     * Set after a viewer starts or items change, so that page 0 reloads its folder
     * (setCurrentDir(null)) on the next page selection or resume instead of keeping the old
     * listing.
     */
    static boolean listChanged;
    static boolean reloadNeeded;
    /**
     * When set, the search page clears and redraws its results the next time it is shown; the
     * page-change listener, onResumeRefresh and deleteAll set or consume it.
     */
    static boolean deferredRefresh;

    /**
     * Set to the current time when initialize finds it 0 and reset to 0 in onDestroy, so each new
     * activity run stamps it again.
     */
    static long lastModified;
    static long lastBackupTime;

    static String fontPath;
    /**
     * Holds the "lockpass" preference; a null value means no lock step, which initialize reflects
     * in pendingRefresh.
     */
    static String lastPath;
    static String lastFile;
    static String encoding;
    static String backgroundImage;
    static String searchKeyword;
    /**
     * Loaded from "currver". Compared with the installed version in initialize to run upgrade
     * steps, then overwritten and saved. loadPreferences uses it to migrate settings from older
     * versions.
     */
    static String currVersion;
    static String fontName;
    public static String appLanguage;
    public static String dateFormat;
    public static String themeName;
    public static String userAgent;

    static File downloadDir;
    /**
     * A file the next selection of page 0 should open or reveal; the page-change listener reads
     * it, clears it and then acts, so it is consumed once.
     */
    static File pendingFile;
    /**
     * Loaded from "homedir", or the primary external storage when unset; initialize also falls
     * back to the external storage root when it cannot be read. resolveFolder returns it as the
     * last resort.
     */
    static File homeDir;

    /**
     * Items waiting to be pasted. pasteAll consumes and clears it, and Back or cancelDelete drop
     * it.
     */
    static Clipboard clipboard;
    /**
     * Work postponed until the user grants folder access. It is set before a tree-access request
     * under code 42, onActivityResult stores the granted uri in it, and onWindowFocusChanged runs
     * and clears it.
     */
    static PendingAction pendingAction;
    static Activity currentViewer;
    static Uri pendingUri;
    static LayoutInflater inflater;
    /**
     * Set by openViewer for archives so the image viewer can take the prepared document;
     * openWithType clears it before each open.
     */
    static ContentSource pendingTask;
    static Intent pendingResultIntent;
    /**
     * The recent-files page fragment, set by onAttachFragment; code checks it for null because the
     * page may not be attached yet.
     */
    static Callback folderFragment;
    static Typeface normalTypeface;
    static Typeface boldTypeface;

    int menuIndex;
    ViewGroup rootLayout;
    boolean resumed;
    boolean restarted;
    private Object pendingResult;
    boolean menuShown;
    /**
     * True while storage permission has not been granted; onResume then runs the permission flow
     * instead of refreshing, and resolveFolder and initialize suppress their "folder missing"
     * toasts.
     */
    boolean awaitingPermission;
    boolean storageShown;
    boolean exitPending;
    View decorView;
    ViewGroup buttonContainer;
    /**
     * Stays false until initialize has selected the saved page, so the page-change listener
     * ignores the selection made during startup.
     */
    boolean pageEventsEnabled;

    View contentView;
    private MainPagerAdapter pagerAdapter;
    static ViewPager pager;
    SlidingTabLayout tabLayout;
    /**
     * When set, the next window focus shows the update notice once and clears it.
     */
    private boolean destroyed2;
    /**
     * The viewer kind last chosen by openWithType: 1 for the image viewer, 2 for the text viewer.
     * openFile reuses it for archives when its external flag is set.
     */
    int openMode;
    FloatingActionsMenu fabMenu;
    /**
     * Resizes the storage panel between lastIndex and 0 pixels over 200 ms; state 0 opens it and
     * state 1 closes it.
     */
    ResizeAnimation anim;

    /**
     * Height of the storage panel in pixels, read from a dimension resource in initialize; also
     * used to place the floating menu.
     */
    int lastIndex;

    /**
     * Folders counted as camera folders: DCIM/Camera on the primary storage and on each storage
     * root. onResumeRefresh rebuilds the list under its own lock and isFileMarked reads it under
     * the same lock.
     */
    static List cameraDirs = new ArrayList();
     
    /**
     * Items chosen for a later paste, with a mode int; pasteAll and a postponed PendingAction hand
     * it to UsbStorageHelper.handleCopyRequest.
     */
    static class Clipboard {
        List paths;
        int mode;
        
        Clipboard(List paths, int mode) {
            this.paths = paths;
            this.mode = mode;
        }
    }
    
    /**
     * Holds the "force-launch" extra, which applySettingsChange puts on the relaunch intent.
     */
    boolean flagR;
   
    /**
     * When true, releaseResources does not save; onResume resets it to false each time.
     */
    boolean canceled;
    
    /**
     * Maps an app package name to its shortcut icon bitmap. initialize and addAppShortcut fill it,
     * and addEntryButton reads it before loading the icon again.
     */
    HashMap bitmapCache = new HashMap();
	
    /**
     * Hides the storage panel. The animated path hides the floating menu and runs the resize
     * animation in state 1; the other path sets the height to 0 at once. Either way expand becomes
     * -1, which marks the panel as closed for changeStorageView and onResumeRefresh.
     */
    private void setBottomBarShown(boolean animate) {
        if (animate) {
            fabMenu.setVisibility(View.GONE);
            anim.setState(1);
            contentView.startAnimation(anim);
        } else {        
            ViewGroup.LayoutParams lp = contentView.getLayoutParams();
            lp.height = 0;
            contentView.setLayoutParams(lp);
            
            fabMenu.setVisibility(View.GONE);
        }
                
        expand = -1;
    }
    
    /**
     * Builds the whole screen and restores the last location. onCreate calls it, and onResume
     * calls it again when a page fragment is missing or a NullPointerException occurs. Any
     * Throwable in the body only shows a "cannot load" toast, so a failure part way leaves the
     * later steps undone.
     */
    private void initialize(SharedPreferences prefs) {
        try {
            // Stored in a static field so code without an activity reference can inflate layouts.
            inflater = ((LayoutInflater)getSystemService("layout_inflater"));            
            Resources resources = getResources();
            initScreenWidth(this);
             
            Intent intent = getIntent();
            // True only when the activity was restarted by applySettingsChange.
            flagR = intent.getBooleanExtra("force-launch", false);
            
            decorView = getWindow().getDecorView();
                                    
            if (currVersion == null || AppUtils.compareVersions(currVersion, "3.3.0") < 0) {
                List apps = PathUtil.findInstalledApps(this, new String[] {"com.nhn.android.ndrive", "com.google.android.apps.docs", "com.dropbox.android", "com.microsoft.skydrive"});
                int okCount = apps.size();
                if (okCount > 0) {
                    for (Iterator iter = apps.iterator(); iter.hasNext(); ) {
                        AppInfo appInfo = (AppInfo) iter.next();
                        bitmapCache.put(appInfo.pkg, PathUtil.loadAppIcon(this, appInfo.pkg, getStorageItemHeight()));
                        PathUtil.addStorage(appInfo.name, "app://" + appInfo.pkg);
                    }
                }
            }

            // The boolean passed as false here is a parameter of AppUtils.applyEdgeToEdgeTheme.
            AppUtils.applyEdgeToEdgeTheme(this, false);
    
            // An unreadable home folder is replaced by the external storage root. The toast is
            // skipped while permission is still awaited, because every folder is unreadable then.
            if (!homeDir.canRead()) {
                if (!awaitingPermission) {
                    String msg = getString(ResourceIds.homeerror).replace("{0}", homeDir.getAbsolutePath());
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                homeDir = Environment.getExternalStorageDirectory();
            }
            
            // No stored lock value means no lock screen, so resumes may go straight to refreshing.
            pendingRefresh = lastPath == null;
           
            // The layout must be set before the findViewById calls below, which would otherwise
            // return null.
            setContentView(LayoutIds.mainlayout);
        
            normalTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    	           
            TextPageView.loadFonts(this);
    			
            // contentView is the storage panel whose height the animation and setPanelVisible
            // change; buttonContainer holds its shortcut buttons.
            contentView = findViewById(ViewIds.storages);
            buttonContainer = (ViewGroup) contentView.findViewById(ViewIds.storages2);
            Button btn = (Button) buttonContainer.findViewById(ViewIds.sdcard1);
            btn.setPadding(0, 0, 0, 0);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(resources, 
                    PathUtil.scaleIcon(PathUtil.loadSdIcon(resources), getStorageItemHeight())), null, null);
    		        
            // The SD-card button is kept when refreshShortcuts rebuilds the bar, and
            // loadStorageList shows it only while storage roots exist.
            placeholderView = btn;
            // This button cannot be moved, so a long press only vibrates and explains that in a
            // toast.
            btn.setOnLongClickListener(new View.OnLongClickListener() {
    		        
                @Override
                public boolean onLongClick(View v) {
                    AppUtils.vibrateShort(MainActivity.this);
                    Toast.makeText(MainActivity.this, ResourceIds.notmove2, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
    	           
            // Listens for storage being mounted and unmounted.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            // Media mount broadcasts carry a file: uri as data, and a filter without a data scheme
            // does not match intents that have data, so the scheme is required.
            intentFilter.addDataScheme("file");
            // From API 34 a receiver registered at runtime must state whether it is exported;
            // older versions use the two-argument call.
            if (Build.VERSION.SDK_INT > 33)
                registerReceiver(mediaReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(mediaReceiver, intentFilter);
        			    	    
            pager = (ViewPager)findViewById(ViewIds.pager);
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            // With three pages, a limit of 2 keeps every page fragment alive, so the static
            // fragment fields stay valid while switching tabs.
            pager.setOffscreenPageLimit(2);
    	        	       		        	        			
            tabLayout = (SlidingTabLayout) findViewById(ViewIds.tabs);
            // Second byte of themeFlags equal to 1 selects the light tab and button style;
            // anything else selects the dark style.
            if ((themeFlags & 0x0000ff00) == 0x00000100) {
                findViewById(ViewIds.menubtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans2);
                findViewById(ViewIds.storagebtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans2);
                
                tabLayout.setCustomTabView(LayoutIds.tab_indicator, ViewIds.text1, app.resources.DrawableIds.list_selector3);
                tabLayout.setSelectedIndicatorColors(getResources().getColor(app.resources.ColorIds.mycharcol));
            } else {
                findViewById(ViewIds.menubtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans);
                findViewById(ViewIds.storagebtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans);
                
                tabLayout.setCustomTabView(LayoutIds.tab_indicator, ViewIds.text1, app.resources.DrawableIds.list_selector2);
                tabLayout.setSelectedIndicatorColors(getResources().getColor(app.resources.ColorIds.myyellow));
            }
                            		        			
            tabLayout.setViewPager(pager);
    		        
            // Each page selection refreshes the page that became visible, using flags other code
            // set while that page was hidden.
            pager.setOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {          
                    @Override
                    public void onPageSelected(final int position) {
                        // Ignores the selection made by initialize before it sets
                        // pageEventsEnabled.
                        if (!pageEventsEnabled)
                            return;
    			            
                        Runnable task = null;
                        // Page 0: a pending list change reloads the current folder; otherwise a
                        // pending file is opened as a known storage entry if findEntry finds one,
                        // else its path becomes the current folder.
                        if (position == 0) {
                            if (fileListFragment == null) {
                                // Not attached yet (onAttachFragment stores it): nothing to act on.
                                return;
                            }
    							            
                            if (listChanged) {
                                fileListFragment.setCurrentDir(null);
                            } else if (pendingFile != null) {
                                // The field is cleared before the delayed task runs, so a second
                                // selection does not act on the same file again.
                                File file = pendingFile;
                                pendingFile = null;
    								                
                                CloudFile result = PathUtil.findEntry(MainActivity.this, file.getAbsolutePath());
                                if (result == null) {
                                    task = new Runnable() { public void run() { fileListFragment.setCurrentDir(file); }};
                                } else {
                                    task = new Runnable() { public void run() { fileListFragment.showOptions(result, true, false, true); }};
                                }
                            }
    							           
                        } else if (position == 1) {
                            
                            // Page 1 always rebuilds its lists on selection.
                            if (folderFragment == null) {
                                return;
                            }
                                
                            task = new Runnable() { public void run() { folderFragment.onListsChanged(null, null); }};
                        } else if (position == 2) {
                            // Page 2: when a deferred refresh is pending, results are cleared and
                            // redrawn in the background and then paused; otherwise only a pause
                            // runs after 100 ms.
                            if (bookmarkFragment == null) {
                                return;
                            }
    							            
                            if (deferredRefresh) {
                                deferredRefresh = false;
    							            				
                                AppUtils.runAsyncTask(new Runnable() {
								
                                    public void run() {
                                        bookmarkFragment.clear();
                                        bookmarkFragment.setVisible(true);
                                    }
                                },
                                new Runnable() {
								
                                    public void run() {
                                        bookmarkFragment.pause();
                                    }
                                }, MainActivity.this);
                            } else {
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        bookmarkFragment.pause();
                                    }
                                }, 100);
                            }
                        } 
    
                        // Tasks for pages 0 and 1 start after 200 ms through
                        // AppUtils.runWithDelayAndReport.
                        if (task != null) {
                            AppUtils.runWithDelayAndReport(task, MainActivity.this, 200);
                        }
                    }
                    @Override
                    public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
    				    	        
                    }
                    @Override            
                    public void onPageScrollStateChanged(int state) {
                        // When selectMode is set, every scroll-state change refreshes the
                        // current page.
                        if (selectMode) {
                            refreshCurrentPage();
                        }
                    }
                });

            // A fullscreenMode above 0 hides the status bar through the window flag.
            if (fullscreenMode > 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            
            // Saved so onDestroy can restore the requested orientation.
            lockMode = getRequestedOrientation();
            
            lastIndex = (int)getResources().getDimension(app.resources.DimenIds.maru_storage_height);
            // When the animation ends in state 0 (opened), the floating menu becomes visible again
            // under the rule in the comment inside onEnd.
            anim = new ResizeAnimation(contentView, 200, lastIndex, 0, false) {
            
                @Override
                public void onEnd() {
                    int state = getState();
                    if (state == 0) {                    
                        // When the animation ends in state 0, the FAB is shown unless bit 8 of
                        // dialogFlags2 is set or the activity is in multi-window mode.
                        fabMenu.setVisibility((fileFlags2 & 8) != 0 || MainActivity.this.isInMultiWindowMode() ? View.GONE: View.VISIBLE);                   
                    }
                }
            };

            // Only the first initialize after onDestroy reset it stamps a new time; later calls
            // keep it.
            if (lastModified == 0) {
                lastModified = System.currentTimeMillis();
            }
            
            // The comparator must exist before any listing or next-file search sorts with it.
            createFileComparator();
            
            String path = prefs.getString("mydir", null);
            if (path != null) {
                if (path.startsWith("ftp://")) {
                    currentLocation = new FtpFile(path, true);
                } else if (path.startsWith("ssh://")) {
                    currentLocation = new RemoteFile2(path, true);
                } else if (path.startsWith("smb://")) {
                    currentLocation = new RemoteFile(path, true);
                } else if (path.startsWith("dbx://") || path.startsWith("db2://") || path.startsWith("db3://")) {
                    currentLocation = new DropboxFile(path, true);
                } else if (path.startsWith("gdrv://") || path.startsWith("gdr2://") || path.startsWith("gdr3://")) {
                    currentLocation = new DriveFile(path, true, this);
                } else if (path.startsWith("odrv://")) {
                    currentLocation = new OneDriveFile(path, true, this);
                } else if (path.startsWith("mso://") || path.startsWith("ms2://") || path.startsWith("ms3://") || path.startsWith("ms5://") || path.startsWith("ms6://")) {
                    currentLocation = new OneDriveFile(path, true, this);
                } else if (path.startsWith("dav://")) {
                    currentLocation = new DavFile(path, true, this);
                } else if (BookContent.isInUsbRoot(path)) {
                    currentLocation = BookContent.findDocument(new File(path), false);
                } else {
                    // resolveFolder swaps an unreadable saved folder for its parent or the home
                    // folder.
                    currentLocation = new StorageFile(resolveFolder(new File(path)));
                }
            }
            
            // Covers no saved location and a failed lookup.
            if (currentLocation == null) {
                currentLocation = new StorageFile(homeDir);
            }
            
            // The saved list position is stored in pageStates under the restored location, for the
            // file list to read back.
            String filePath = prefs.getString("mydir-pos", null);
            if (filePath != null) {
                pageStates.put(currentLocation, filePath);
            }
   
            // For example, a stored recentFileFlags of 131090 gives 131090 & 3 = 2 and opens the
            // search page.
            pager.setCurrentItem(recentFileFlags & 3);
            pageEventsEnabled = true;
            
            // Ad setup needs the layout above and adMode from loadPreferences.
            setupAdBox();
            
            // Upgrade steps run only when the installed version differs from the stored one; a
            // first run (currVersion null) skips both.
            String version = AppUtils.getAppVersionName(this);
            if (!version.equals(currVersion)) {
                // Remote storage folders are moved once, for an upgrade from a version before
                // 1.14.0 to 1.14.0 or later.
                if (currVersion != null && AppUtils.compareVersions(version, "1.14.0") >= 0) {
                    if (AppUtils.compareVersions(currVersion, "1.14.0") < 0) {                
                        BackupUtils.relocateRemoteFolders(this);                    
                    }
                }
                
                // Old backups are pruned only when write permission is granted; 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (currVersion != null && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    BackupUtils.pruneBackups();
                }                
            }
            // The new version is saved at once so the upgrade steps do not run again.
            currVersion = version;
            
            savePreferences(this);
            
            fabMenu = (FloatingActionsMenu) findViewById(ViewIds.fab);
            // Expanding the floating menu opens the add-storage list instead of showing the menu's
            // own buttons.
            fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    showAddMenu();
                }   
                
                @Override
                public void onMenuCollapsed() {
                
                }
            });
           
            // The floating menu's position depends on measured sizes, so it is set after the next
            // layout pass.
            AppUtils.runOnLayout(contentView, new Runnable() {
                public void run() {
                    updateFabPosition();
                }
            });
            
        } catch (Throwable e) {
            // A failure anywhere in initialize ends here with a short toast; nothing is rethrown.
            Toast.makeText(this, ResourceIds.cannotload, Toast.LENGTH_SHORT).show();
        }
    }
    
    static String savedVersion;
    
    /**
     * Loads settings in order: loadPreferences fills the static fields, onPreferencesChanged runs
     * the migrations that need those fields, then refreshStorageState restores the read cache.
     */
    private SharedPreferences loadSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        
        loadPreferences(prefs);
        onPreferencesChanged(prefs);
        
        refreshStorageState();
        return prefs;
    }

    /**
     * Computes screenSize only once per process, as the larger of a resource integer and the
     * display diagonal in inches from AppUtils.
     */
    static void initScreenWidth(Activity act) {
        if (screenSize == 0) {
            screenSize = Math.max(act.getResources().getInteger(app.resources.DimenIds2.sSize), AppUtils.getScreenDiagonalInches(act.getWindowManager().getDefaultDisplay()));
        }
    }
    
    /**
     * Reacts to storage mount changes while the activity is registered (initialize to onDestroy).
     */
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override    		    
        public void onReceive(final Context ctx, Intent intent) {
            // Unmount: after two seconds a toast is shown and the storage roots are reloaded. If
            // the file list shows a local folder that is no longer readable, it moves to the home
            // folder; otherwise a visible recent page is refreshed.
            if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Below API 30 the older message strings are used.
                        Toast.makeText(ctx, Build.VERSION.SDK_INT < 30? ResourceIds.usbremove: ResourceIds.usbremove2, Toast.LENGTH_SHORT).show();
                        loadStorageList(true);
		                        
                        // The file list leaves a vanished local folder only if the fragment is
                        // still added, so a detached fragment is not touched.
                        if (pager.getCurrentItem() == 0 && currentLocation != null && currentLocation.type() == DavConstants.ONE && !((File)currentLocation).canRead() && fileListFragment != null && ((Fragment) fileListFragment).isAdded()) {
                            fileListFragment.setCurrentDir(homeDir);
                            return;
                        } 
		        
                        if (pager.getCurrentItem() == 1 && folderFragment != null && ((Fragment) folderFragment).isAdded()) {
                            folderFragment.onListsChanged(null, null);
                        }      	
                    }
                }, 2000);
            } else {
                // Mount: reloads the roots and compares them with the old list. When there are
                // more roots, the first root absent from the old list is opened, with a delay of
                // 400 passed to navigateTo. Example: old [A], new [A, B] gives diff [B], so B
                // opens.
                Toast.makeText(ctx, Build.VERSION.SDK_INT < 30? ResourceIds.usbadded: ResourceIds.usbadded2, Toast.LENGTH_SHORT).show();
                
                List old = loadStorageList(true);
                if (old != null && DriveChooser.files.size() > old.size()) {
                    List diff = new ArrayList();
                    diff.addAll(DriveChooser.files);
                    diff.removeAll(old);
                    
                    fileListFragment.navigateTo((File) diff.get(0), true, 400);                
                }
            }
        }
    };
    
    boolean ftpVisible;
    private Comparator fileComparator;
    
    /**
     * Newline-separated shortcut lines of the form "name\tpath"; showShortcuts, changeFolder and
     * removeShortcut split them on tabs.
     */
    static String favorites; 
    /**
     * The folder or remote entry the file list shows. releaseResources saves it as "mydir",
     * initialize restores it, and deletions of a storage reset it to the home folder.
     */
    static Item currentLocation;
    /**
     * Set in onCreate to the latest instance.
     */
    public static MainActivity instance;

    /**
     * Set the first time the bookmark sort choice with index 2 is picked in showSort.
     */
    static boolean sortByDate;
        
    /**
     * Files sort before directories, because a directory on the left compares greater. Entries of
     * the same kind are ordered by DorvitraHelper.compareNames. Any non-File element causes a
     * ClassCastException.
     */
    private void createFileComparator() {
        fileComparator = new Comparator() {
            private int compareFiles(File f1, File f2) {
                boolean dir2 = f2.isDirectory();
                if (f1.isDirectory()) {
                    if (!dir2) {
                        return 1;
                    }
                } else if (dir2) {
                    return -1;
                }
                    
                return AppUtils.compareNames(f1.getName(), f2.getName());
            }
        
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareFiles((File)obj1, (File)obj2);
            }
        };
    }
    /**
     * The search page fragment, set by onAttachFragment; null until attached.
     */
    static DialogCallback bookmarkFragment;
    static boolean showBookmark;
    static int sortOrder;
    static boolean webDavShown;
    public static int orientation;
    static int pagingStyle;
    static int expandInfo;
    static int cache;
    public static int resolution;
    
    
    /**
     * Tells whether a folder is one of the camera folders, by comparing absolute paths with every
     * entry of cameraDirs. Returns false for null, so a file with no parent gives false.
     * openViewer sends the result as the "dcim" extra.
     */
    static boolean isFileMarked(File file) {
        if (file == null) {
            return false;
        }
        
        String path = file.getAbsolutePath();
        if (path == null) {
            return false;
        }

        // onResumeRefresh clears and refills the list under this lock, so a reader never sees it
        // half rebuilt.
        synchronized (cameraDirs) {
            for (Iterator iterator = cameraDirs.iterator(); iterator.hasNext(); ) {
                File savedGallery = (File)iterator.next();
                if (path.equals(savedGallery.getAbsolutePath())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Passed to the viewers as "autonext" and reset to 0 after each launch.
     */
    int autoNextCount;
    
    /**
     * Records an action that waits for folder access. action holds the operation code: 0 delete, 1
     * rename, 2 and 3 move or copy, 4 create, 5 paste, 6 open as text. mode holds the item
     * position or menu mode, uri the granted tree, and payload the clipboard or "txt".
     */
    static class PendingAction {
        File file;
        int mode;
        int action;
        Uri uri;
        Object payload;
        
        PendingAction(File file, int mode, int action) {
            this.file = file;
            this.mode = mode;
            this.action = action;
        }
    }
    
    /**
     * Starts the image viewer for a file; callers pass the file type as mode. For archives (type
     * 4) it first builds a BitmapDocument into pendingTask; this runs on a background thread when
     * openWithType starts it, so errors dismiss the progress dialogs and show a toast on the UI
     * thread and the method returns without starting a viewer.
     */
    private void openViewer(final File start, final String targetName, boolean forceLast, boolean jumpNext, int mode, boolean exactMatch, final Dialog dialog) {
        Intent intent;
        
        if (mode == 4) {
            try {
                // A low ani2 byte of 255 wraps the document in ReorderedContentSource; other
                // viewer modes use the BitmapDocument directly.
                pendingTask = (ani2 & 0xff) == 255? new ReorderedContentSource(new BitmapDocument(start, this, dialog, false)): new BitmapDocument(start, this, dialog, false);
            } catch (ZipException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialogs.dismissAll();
                        Toast.makeText(MainActivity.this, getString(ResourceIds.ziperror), Toast.LENGTH_LONG).show();
                    }
                });					
                return;
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialogs.dismissAll();
                        Toast.makeText(MainActivity.this, getString(ResourceIds.nofile), Toast.LENGTH_LONG).show();
                    }
                });
                return;            
            }
        }

        // Any progress dialog shown by the caller is dismissed before the viewer starts.
        ProgressDialogs.dismissAll();
            
        switch (ani2 & 0xff) {
        case 255:
        case 1:
            intent = new Intent(this, ImageRecycleViewActivity.class);
            break;
        case 2:
            intent = new Intent(this, ImageRecycleViewHorizontal.class);
            break;
        default:
            intent = new Intent(this, ImageViewActivity.class);            
        }
            
        // CLEAR_TOP reuses an existing viewer instance and NO_ANIMATION skips the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);            
        intent.putExtra("file", start);
        intent.putExtra("start", targetName);
        intent.putExtra("fromMain", true);
        intent.putExtra("width", decorView.getWidth());
            
        // "force-last" is only sent when the type passed as mode is 1, an image according to
        // fileType.
        if (forceLast) {
            if (mode == 1) {
                intent.putExtra("force-last", true);
            }
        }
            
        // Tells the viewer whether the file sits in a camera folder.
        intent.putExtra("dcim", isFileMarked(start.getParentFile()));
            
        // "landscape" is set when the orientation setting is landscape or reverse landscape, or
        // when AppUtils.isNaturalOrientation returns true.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || AppUtils.isNaturalOrientation(this)) {
            intent.putExtra("landscape", true);
        }
        intent.putExtra("next", jumpNext);
        intent.putExtra("autonext", autoNextCount);
        if (exactMatch) {
            intent.putExtra("match-exact", true);
        }
            
        // The auto-next counter applies to one launch only.
        autoNextCount = 0;
        
        // When the launch throws a NullPointerException, applySettingsChange keeps the intent in
        // pendingIntent, finishes this activity and relaunches the app.
        try {
            startActivityForResult(intent, 0);
        } catch (NullPointerException e) {
            applySettingsChange(intent);
            return;
        }
        
        // Remembers the list position for the current location and marks the list for reloading
        // when the user returns.
        pageStates.put(currentLocation, fileListFragment.getCurrentPath());
        listChanged = true;
    }
	static int backupPrefCount3;
	static String latestVersion;
	static int showProgress;
	static String latestAd;
	static int colorIndex;
	static int fontIndex;
	static int invert;
	static int moveInImage;
	static String lastFiles;
	/**
	 * Bit flags saved as "fileopt". Bit 0x2000000 enables reopening the last file on start, 0x100
	 * asks which viewer opens an archive, 0x80 makes the text viewer the default, and 0x04000000
	 * and 0x08000000 pick the temporary-file option. Bits 2 and 8 are dropped when saving.
	 */
	public static int optionFlags;
	/**
	 * Next-file setting saved as "nextalg". The mode is nextAlgorithm & ~0xFFFF00, so 0, 1 and 2
	 * select the matching rules in buildPathFromList and findAdjacentFile; a value with the sign
	 * bit set gives a negative mode, and openLastFiles and request 0 then skip looking for a next
	 * file.
	 */
	static int nextAlgorithm;
	static int batteryStyle;
	static int openMode2;
	public static int backspace;
	static int expandBarFlags;
	public static int menuButton;
	public static int fullScreenSnapshot;
	static int applyTheme;
	static int showStartEnd;
	public static int tipFlags;
	/**
	 * Bit flags that record which one-time guides have run: 1<<16 shortcut explanation, 1<<17
	 * update notice, 0x800000 move guide, 1<<24 help screen, 1<<25 storage help, 0x40000000
	 * backup-file restore offer.
	 */
	static int guide;
	public static int openFlags;
	static int arrowType;
	static int lastLang;
	public static int sdkVersion;
	static int arrangeImage;
	static boolean estimated;
	static int brightness;
	static boolean isActive;
	static int keyboard;
	static boolean aniSound;
	static int textScroll;
	static int backgroundColor;
	static boolean showPath;
	static boolean showDriveWarn;
	static boolean warnCircle;
	static int searchType;
	static int lockBrightness;
	static long timestamp;
	public static int adMode;
	public static int adSize;
	static String cpuAbi;
	static String ttsPrefs;
	/**
	 * Bit flags saved as "fileopt2". Bit 8 hides the floating menu, 1024 downloads remote images
	 * through PathUtil.downloadAndOpen, and 0x10000 stops the plugin check in onStart.
	 * loadPreferences clears 1024 when the viewer mode is 255.
	 */
	public static int fileFlags2;
	static String brightSet;
	static int textPaging;
	static String searchFolder;
	static int imagePaging;
	static int statusBar;
	static String lastDest;
	static int minSize;
	/**
	 * Newline-separated storage shortcut lines "label\turl"; refreshShortcuts makes one button per
	 * line and drops lines whose button cannot be built.
	 */
	public static String remoteInfo;
	static int bookmarkMode;
	static int longPressAction;
	static int runCount;
	/**
	 * Backup account as "accountPath\t-\t-\tfolder", written by fetchDriveToken. showBackupDialog
	 * shows the third SEPARATOR_RS field of its first tab field as the account name.
	 */
	public static String backupAccount;
	static int leftRight;
	static int leftRight3;
	static int sortOrder2;
	// Settings and state the viewers, dialogs and settings screens share through MainActivity.
	static int adVariant;
	static int aniOptions;
	// No setting of its own: the auto backup switch is fileopt2 bit 0x80, which BackupUtil checks first.
	static int autoBackupMode = 1;
	static int autoNextBlocker;
	static int autoNextSetting;
	static int autoNextState;
	static int batteryColor;
	static int batteryLevel;
	static int batteryScale;
	static int batteryStatus;
	static int bookmarkPanelFlags;
	static int closeButtonAction;
	static int colorOptions;
	static int colorPageFlags;
	static int configFlags;
	static int confirmMode;
	static int cropState;
	static int decodeOption;
	static int featureFlags;
	static int fitMode;
	static int flipMode;
	static int flipperPage;
	static int flipperState;
	static int fontSetupPage;
	static int imageOptions;
	static int imageTapSide;
	static int textTapSide;
	static int imageViewFlags;
	static int keyboardNoticeShown;
	static int labelStyle;
	static int lastAction;
	static int memoryMode;
	static int pageDirection;
	static int pageModePref;
	static int panelFlags;
	static int panelState;
	static int pdfLibStatus;
	static int pendingIndex = -1;
	static int premiumLevel;
	static int premiumState;
	static int renderOptions;
	static int seekMode;
	static int shownFlags;
	static int textOptions;
	static int thumbAlign;
	static int timerMinutes;
	static int touchFlags;
	static int wheelFlags;
	static int drawFlags;
	static int statusBarPosition;
	static boolean statusBarDirty;
	static boolean appActive;
	static boolean batteryChanged;
	static boolean batteryKnown;
	static boolean batteryUpdated;
	static boolean deleted;
	static boolean evaluated;
	static boolean evaluationShown;
	static boolean nameSortChosen;
	static boolean nameSortUsed;
	static boolean needResort;
	static boolean reopenRequested;
	static boolean silentModeOn;
	static long lastOpenTime;
	static long openTime;
	static long viewStartTime;
	static long startTime;
	static Uri currentUri;
	static File storageRoot;
	static Runnable pendingSync;
	ViewGroup adBox;
	/**
	 * Set once openLastFiles has run, and by checkDailyNotice and every onActivityResult, so the
	 * last file is offered at most once per activity instance.
	 */
	boolean created;
	/**
	 * The orientation at the last onPause; onConfigurationChanged resets it to 0 when the
	 * orientation changed and drops multi-select.
	 */
	int lastOrientation;
	boolean warnExtDir;
	boolean useStoragePermission;
	boolean openingFile;

	/**
	 * Offers to reopen the first entry of the recent list at start. It runs only when option bit
	 * 0x2000000 is set, a list exists and nothing has set created. If the entry's position parses
	 * to 0 or more and the file exists, it asks to reopen that file; otherwise, when the next-file
	 * mode is not negative, it looks for the following file and asks to open that instead.
	 */
	private void openLastFiles() {
		if((this.optionFlags & 33554432) == 0 || this.lastFiles == null || this.created) {
			return;
		}
		// Marked before any work so a second call in the same instance does nothing.
		this.created = true;
		int k;
		File localFile2;
		// Only the first line of the recent list is considered.
		String lastEntry = StringUtils.firstLine(this.lastFiles, '\n');
		final File localFile1;
		// Older entries have no prefix and store "path\tpos:…"; "v2:" and "v3:" entries store
		// "path\tpos/…" and are handled in the else branch.
		if(!lastEntry.startsWith("v2:") && !lastEntry.startsWith("v3:")) {
			// Fewer than two tab fields means no position, so nothing is offered.
			String[] arrayOfString = lastEntry.split("\t");
			if(arrayOfString.length <= 1) {
				return;
			}
			localFile1 = new File(arrayOfString[0]);
			// Example: "/s/a.txt\t120:4" gives path "/s/a.txt" and position 120, which leads to
			// the "last open" question if the file exists.
			arrayOfString = arrayOfString[1].split(":");
			try {
				k = Integer.parseInt(arrayOfString[0]);
			} catch(Exception e7) {
				return;
			}
			// A non-negative position on an existing file offers to continue that file.
			if(k >= 0 && localFile1.exists()) {
				this.openQuestion(localFile1, null, this.getString(ResourceIds.lastopen), false);
				return;
			}
			// The & ~0xffff00 mask keeps the sign bit, so a negative nextAlgorithm ends here
			// without looking further.
			if((this.nextAlgorithm & ~0xffff00) >= 0) {
				// For a server path the next-file lookup runs in the background under a "reading
				// next" dialog, and the question is asked from there only if a file was found.
				if(PathUtil.isServerPath(this, localFile1.getAbsolutePath())) {
					ProgressDialogs.getReadingNextDialog(this);
					AppUtils.runInBackground(new Runnable() {
						public void run() {
							File resolved = MainActivity.this.resolveFile(localFile1, AppUtils.getFileExtension(localFile1.getName()), null, true, true);
							ProgressDialogs.dismissAll();
							if(resolved != null) {
								MainActivity.this.openQuestion(localFile1, resolved, MainActivity.this.getString(ResourceIds.nextopen2), false);
							}
						}
					}, null);
					return;
				}
				// Local paths are resolved on the calling thread with buildPath rules; null means
				// no following file, so nothing is offered.
				localFile2 = this.resolveFile(localFile1, AppUtils.getFileExtension(localFile1.getName()), null, true, false);
				if(localFile2 == null) {
					return;
				}
			} else {
				return;
			}
		} else {
			// substring(3) drops the "v2:" or "v3:" prefix.
			String[] arrayOfString = lastEntry.substring(3).split("\t");
			if(arrayOfString.length <= 1) {
				return;
			}
			localFile1 = new File(arrayOfString[0]);
			// Example: "v3:/s/a.zip\t37/0/0/-" gives position field "37/0/0/-", which splits to
			// "37", so k is 37.
			arrayOfString = arrayOfString[1].split("/")[0].split(":");
			try {
				k = Integer.parseInt(arrayOfString[0]);
			} catch(Exception e6) {
				return;
			}
			if(k >= 0 && localFile1.exists()) {
				this.openQuestion(localFile1, null, this.getString(ResourceIds.lastopen), false);
				return;
			}
			if((this.nextAlgorithm & ~0xffff00) >= 0) {
				if(PathUtil.isServerPath(this, localFile1.getAbsolutePath())) {
					ProgressDialogs.getReadingNextDialog(this);
					AppUtils.runInBackground(new Runnable() {
						public void run() {
							File resolved = MainActivity.this.resolveFile(localFile1, AppUtils.getFileExtension(localFile1.getName()), null, true, true);
							ProgressDialogs.dismissAll();
							if(resolved != null) {
								MainActivity.this.openQuestion(localFile1, resolved, MainActivity.this.getString(ResourceIds.nextopen2), false);
							}
						}
					}, null);
					return;
				}
				localFile2 = this.resolveFile(localFile1, AppUtils.getFileExtension(localFile1.getName()), null, true, false);
				if(localFile2 == null) {
					return;
				}
			} else {
				return;
			}
		}
		// Reached only when a local next file was found: the question names both the finished file
		// and the next one.
		this.openQuestion(localFile1, localFile2, this.getString(ResourceIds.nextopen2), false);
	}

	/**
	 * Opens a file that belongs to a non-local storage entry. USB-type entries open directly.
	 * Images and other files go through a preparation step first (a download when fileFlags2 bit
	 * 1024 is set, FilesystemFragmentV21.handleFileAction otherwise), which runs openFile when
	 * done.
	 */
	final void openFileWithInfo(File file, CloudFile cf, boolean newTab) {
		if(BookContent.isUsbType(cf)) {
			this.openFile(file, null, false, newTab);
			return;
		}

		String ext = AppUtils.getFileExtension(file.getName());
		// image
		if(AppUtils.isImageExtension(ext)) {
			// The saved reading position is looked up first so the download can start from it.
			Integer id = BackupUtils.findSavedPosition(file.getAbsolutePath(), false);
			Runnable command = new Runnable() {
				public void run() {
					MainActivity.this.openFile(file, null, false, newTab);
				}
			};
			if((fileFlags2 & 1024) != 0) {
				int[] iArr = new int[1];
				// When opening in a new tab, the one-element array carries PathUtil.FLAG_DEFAULT;
				// otherwise it stays 0.
				if(newTab) {
					iArr[0] = PathUtil.FLAG_DEFAULT;
				}
				PathUtil.downloadAndOpen(this, cf, id, file.getParentFile(), iArr, command);
			} else {
				// The two true arguments here differ from the non-image call below only in the
				// image flag.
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

	/**
	 * Starts the text viewer; callers pass the file type in orientation and the base mode in q2.
	 * For archives (4) an EpubSource and for epub (16) a BookReader is stored in archiveReader
	 * first; a BookReader that fails to open leaves archiveReader null. A base mode of 4 opens the
	 * file for editing.
	 */
	private void startTextViewer(File file, String start, boolean set, int orientation, int q2) {
		if(orientation == 4) {
			this.archiveReader = new EpubSource(file, this);
		} else if(orientation == 16) {
			try{ this.archiveReader = new BookReader(file, this, -1);}
			catch(Exception e2) { }
		}
		ProgressDialogs.dismissAll();
		Intent ins;
		// textPaging bit 1048576 selects the RecyclerView-based text viewer.
		if((this.textPaging & 1048576) != 0) {
			ins = new Intent(this, TextRecycleViewActivity.class);
		} else {
			ins = new Intent(this, TextViewActivity.class);
		}
		ins.setFlags(67174400);
		ins.putExtra("file", file);
		ins.putExtra("start", start);
		ins.putExtra("fromMain", true);
		ins.putExtra("next", set);
		ins.putExtra("autonext", this.autoNextCount);
		// "archive" tells the viewer that archiveReader holds an EpubSource for this file.
		ins.putExtra("archive", orientation == 4);
		ins.putExtra("edit", q2 == 4);
		ins.putExtra("width", this.decorView.getWidth());
		this.autoNextCount = 0;
		// Same fallback as openViewer: a NullPointerException here relaunches the app with the
		// intent kept in pendingIntent.
		try {
			this.startActivityForResult(ins, 0);
		} catch(NullPointerException e3) {
			this.applySettingsChange(ins);
			return;
		}
		// Remembers where the list was and marks it for reload, as openViewer does.
		MainActivity.pageStates.put(this.currentLocation, this.fileListFragment.getCurrentPath());
		this.listChanged = true;
	}

	/**
	 * Shows a waiting dialog that runs OptionsTask; addOther passes true for its first choice and
	 * false for its second.
	 */
	private void showOptionsDialog(boolean val2) {
		AppUtils.showWaitingDialog(this, new OptionsTask(this, val2));
	}

	/**
	 * Places the floating menu so its centre lies on the panel's lower edge: top margin = tops
	 * height + panel height − half the button size. Example: 56 + 80 − 28 = 108 pixels.
	 */
	private void updateFabPosition() {
		int iconSize = this.getResources().getDimensionPixelSize(DimenIds.fab_size);
		int tops = this.getResources().getDimensionPixelSize(DimenIds.maru_tops_height);
		ViewPositioner.setTopMargin(this.fabMenu, tops + this.lastIndex - iconSize / 2);
	}

	/**
	 * True when the pager is gone or the fragment field of the visible page is still null;
	 * onResume then runs initialize again before refreshing.
	 */
	static boolean isFragmentMissing() {
		if(MainActivity.pager == null) {
			return true;
		}
		int curr = MainActivity.pager.getCurrentItem();
		if(curr == 0 && MainActivity.fileListFragment == null) {
			return true;
		} else if(curr == 1 && MainActivity.folderFragment == null) {
			return true;
		} else if(curr == 2 && MainActivity.bookmarkFragment == null) {
			return true;
		}
		return false;
	}

	/**
	 * Reports an unreadable backup, adding the path when given. The neutral button opens the
	 * file-option settings in PrefActivity.
	 */
	private void showRestoreError(File source) {
		CharSequence message = source != null ? AppUtils.formatDoubleNewline(this.getString(ResourceIds.norestorfile) + "\n\n" + source.getAbsolutePath()) : this.getString(ResourceIds.norestorfile);
		((MessageDialog) new MessageDialog(this, this.getString(ResourceIds.restore), message, this.getString(ResourceIds.ook), this.getString(ResourceIds.settings)) {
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
	 * Reads every persisted setting into the static fields, applying defaults and converting keys
	 * written by older versions. Where an old and a new key both exist, the old key is read last
	 * and wins; saveSettings removes the old keys so that happens once.
	 */
	static void loadPreferences(SharedPreferences prefs) {
		MainActivity.orientation = prefs.getInt("orientation", 1);
		// The ABI name has '-' replaced by '_' and any armeabi_v7 variant is shortened, so
		// "armeabi-v7a" becomes "armeabi_v7".
		String abi = Build.CPU_ABI.replace('-', '_');
		if(abi.startsWith("armeabi_v7")) {
			abi = "armeabi_v7";
		}
		MainActivity.cpuAbi = abi;
		MainActivity.imagePaging = prefs.getInt("paging3", 3);
		// Text paging defaults to 17 when sdkVersion is below 7 and to 3 otherwise.
		if(MainActivity.sdkVersion < 7) {
			MainActivity.textPaging = prefs.getInt("paging2", 17);
		} else {
			MainActivity.textPaging = prefs.getInt("paging2", 3);
		}
		MainActivity.leftRight = prefs.getInt("leftright", 1);
		MainActivity.leftRight3 = prefs.getInt("leftright3", 1);
		MainActivity.brightness = prefs.getInt("bright2", 256);
		MainActivity.textScroll = prefs.getInt("tscroll2", 0);
		// The old boolean sets the low byte of textScroll to 1 and keeps the upper bits: 0x0205
		// becomes 0x0201.
		if(prefs.getBoolean("tscroll", false)) {
			MainActivity.textScroll = (MainActivity.textScroll & -256) | 1;
		}
		MainActivity.themeFlags = prefs.getInt("showlast", 1);
		MainActivity.adEnabled = MainActivity.adMode = prefs.getInt("ad", 1);
		MainActivity.textTapSide = prefs.getInt("division", 1);
		MainActivity.imageTapSide = prefs.getInt("division3", 0);
		MainActivity.backspace = prefs.getInt("backspace", 2);
		// A stored -1 turns ads off and sets Back to mode 1; a stored 2 is treated as 1.
		if(adMode == -1) {
			adMode = 0;
			adEnabled = 0;
			MainActivity.backspace = 1;
		} else if(MainActivity.adMode == 2) {
			MainActivity.adEnabled = MainActivity.adMode = 1;
		}
		// The old "bookmark" boolean maps to 1 or 0; otherwise "longclickT" is used, with 8 turned
		// into 0.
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
		// The old "lockbright" boolean overrides: true gives -1, false gives 0.
		if(prefs.contains("lockbright")) {
			MainActivity.lockBrightness = (prefs.getBoolean("lockbright", true)) ? -1 : 0;
		}
		// Merges the old pair of status bar keys. Equal values are kept; when they differ,
		// "statusbar" wins unless it is 8, in which case "statusbar2" is used. Example: 8 and 264
		// give 264; 300 and 264 give 300.
		int statusbar = prefs.getInt("statusbar", 264);
		if(prefs.contains("statusbar2")) {
			int statusbar2 = prefs.getInt("statusbar2", 8);
			MainActivity.statusBar = 8;
			if(statusbar != statusbar2) {
				MainActivity.statusBar = (statusbar == 8) ? ((statusbar2 == 8) ? MainActivity.statusBar : statusbar2) : statusbar;
			} else {
				MainActivity.statusBar = statusbar;
			}
		} else {
			MainActivity.statusBar = statusbar;
		}
		// Same conversion as the bookmark setting: old "magnifier" if present, else "longclickM"
		// with 8 read as 0.
		if(prefs.contains("magnifier")) {
			MainActivity.longPressAction = prefs.getInt("magnifier", 1);
		} else {
			MainActivity.longPressAction = prefs.getInt("longclickM", 32);
			if(MainActivity.longPressAction == 8) {
				MainActivity.longPressAction = 0;
			}
		}
		MainActivity.minSize = prefs.getInt("imagemin", 0);
		MainActivity.runCount = prefs.getInt("runcount", 0);
		MainActivity.estimated = prefs.getBoolean("estimated", false);
		MainActivity.resolution = prefs.getInt("resolution", 2);
		MainActivity.fullscreenMode = prefs.getInt("fullscreen2", 1);
		// The old boolean switched off turns full screen off whatever "fullscreen2" holds.
		if(!prefs.getBoolean("fullscreen", true)) {
			MainActivity.fullscreenMode = 0;
		}
		// A copy of the loaded full screen mode kept apart from fullscreenMode.
		MainActivity.fullScreenSnapshot = MainActivity.fullscreenMode;
		MainActivity.sortOrder2 = prefs.getInt("sort", 16777222);
		MainActivity.pageModePref = prefs.getInt("oneway2", 0);
		MainActivity.backupPrefCount3 = prefs.getInt("oneway3", 0);
		MainActivity.expand = prefs.getInt("expand2", 0);
		if(prefs.getBoolean("expand", false)) {
			MainActivity.expand = 1;
		}
		// Newer installs store the flags directly, with a default that differs above API 27. Older
		// ones only had a boolean: true gives 131089, whose low bits select page 1, and false
		// gives 131088, plus bit 128 above API 28.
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
		// Old boolean "showdelete" maps to 1 or 0, else "showdelete2" is read.
		if(prefs.contains("showdelete")) {
			MainActivity.closeButtonAction = (prefs.getBoolean("showdelete", true)) ? 1 : 0;
		} else {
			MainActivity.closeButtonAction = prefs.getInt("showdelete2", 0);
		}
		String path = prefs.getString("homedir", null);
		MainActivity.homeDir = (path == null) ? Environment.getExternalStorageDirectory() : new File(path);

		MainActivity.menuButton = prefs.getInt("menubutton", 1);
		// A menu button value of 0 becomes 1.
		if(MainActivity.menuButton == 0) {
			MainActivity.menuButton = (MainActivity.menuButton & -256) | 1;
		}
		MainActivity.seekMode = prefs.getInt("fstype", 3);
		MainActivity.colorIndex = prefs.getInt("coloridx", 0);
		MainActivity.fontIndex = prefs.getInt("fontidx", 0);
		MainActivity.invert = prefs.getInt("invert2", 0);
		// A nonzero low byte in the old "invert" key replaces invert2, with the whole values 5 and
		// 2 swapped; for example 5 is loaded as 2, while 0x105 is loaded unchanged.
		int invert = prefs.getInt("invert", 0);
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
		// Crop margins are kept as static fields of CropImageActivity.
		CropImageActivity.cropLeft = prefs.getInt("cropwrate", 0);
		CropImageActivity.cropTop = prefs.getInt("crophrate", 0);
		CropImageActivity.cropRight = prefs.getInt("cropright", 0);
		CropImageActivity.cropBottom = prefs.getInt("cropbottom", 0);
		MainActivity.isActive = prefs.getBoolean("showarar", true);
		MainActivity.imageOptions = prefs.getInt("keepratio", 200);
		MainActivity.imageViewFlags = prefs.getInt("imageopt", 0);
		MainActivity.moveInImage = prefs.getInt("moveinimage", 3);
		MainActivity.optionFlags = prefs.getInt("fileopt", 465635077);
		// Bit 64 is replaced by bit 1024; when neither 2048 nor 4096 is set, 1024 is added.
		// Example: 0x40 becomes 0x400.
		if((MainActivity.optionFlags & 64) != 0) {
			MainActivity.optionFlags = (MainActivity.optionFlags & -65) | 1024;
		} else if((MainActivity.optionFlags & 2048) == 0 && (MainActivity.optionFlags & 4096) == 0) {
			MainActivity.optionFlags |= 1024;
		}
		MainActivity.nextAlgorithm = prefs.getInt("nextalg", 2);
		MainActivity.batteryStyle = prefs.getInt("batterstype", 1);
		MainActivity.cache = prefs.getInt("cache", 1);
		// A zero second byte is filled by ORing in 7680, which puts 30 in that byte.
		MainActivity.applyTheme = prefs.getInt("slide", 5);
		if(((MainActivity.applyTheme >> 8) & 255) == 0) {
			MainActivity.applyTheme |= 7680;
		}
		MainActivity.showStartEnd = prefs.getInt("showstartend", 257);
		MainActivity.guide = prefs.getInt("guide", 256);
		MainActivity.arrowType = prefs.getInt("arrowtype", 0);
		MainActivity.ttsPrefs = prefs.getString("speechinfo", "2:0:0:1");
		// Option bit 8 adds 1048592 and option bit 2 adds 0x200000 to the file filter;
		// findAdjacentFile includes dot-folders only when 0x200000 is set.
		MainActivity.fileFilter2 = prefs.getInt("filefilter", 47);
		if((MainActivity.optionFlags & 8) != 0) {
			MainActivity.fileFilter2 |= 1048592;
		}
		if((MainActivity.optionFlags & 2) != 0) {
			MainActivity.fileFilter2 |= 2097152;
		}
		MainActivity.lastLang = prefs.getInt("lastlang", -1);
		MainActivity.arrangeImage = prefs.getInt("arrangeimage", 0);
		MainActivity.tipFlags = prefs.getInt("textguide", 0);
		MainActivity.openFlags = prefs.getInt("openpopup", 292);
		// At least one of the bits 32, 64 and 128 must be set; when none is, 32 is added.
		if((MainActivity.openFlags & 32) == 0 && (MainActivity.openFlags & 128) == 0 && (MainActivity.openFlags & 64) == 0) {
			MainActivity.openFlags |= 32;
		}
		MainActivity.brightSet = prefs.getString("brightset", null);
		MainActivity.keyboard = prefs.getInt("keyboard", 0);
		MainActivity.backgroundColor = prefs.getInt("bordercolor", -16777216);
		// The stored colour -52 is loaded as -3375.
		if(MainActivity.backgroundColor == -52) {
			MainActivity.backgroundColor = -3375;
		}
		MainActivity.expandInfo = prefs.getInt("expandinfo", 0);
		MainActivity.ani2 = prefs.getInt("ani2", 0);
		MainActivity.aniOptions = prefs.getInt("aniopt", 0);
		MainActivity.scrollFlags = prefs.getInt("scrollopt", 0);
		// List viewer mode 1 turns minSize 0 or 2 into 3; horizontal mode 2 turns minSize 1 into
		// 0.
		if((MainActivity.ani2 & 255) == 1) {
			if(MainActivity.minSize == 0 || MainActivity.minSize == 2) {
				MainActivity.minSize = 3;
			}
		} else if((MainActivity.ani2 & 255) == 2 && MainActivity.minSize == 1) {
			MainActivity.minSize = 0;
		}
		MainActivity.searchType = prefs.getInt("searchtype", 0);
		MainActivity.searchFolder = prefs.getString("searchfolder", null);
		MainActivity.favorites = prefs.getString("favorites", null);
		MainActivity.currVersion = prefs.getString("currver", null);
		MainActivity.remoteInfo = prefs.getString("remoteinfo", null);
		MainActivity.backupAccount = prefs.getString("backupacc", null);
		MainActivity.lastDest = prefs.getString("lastdest", null);
		MainActivity.fileFlags2 = prefs.getInt("fileopt2", 1214096);
		MainActivity.textOptions = prefs.getInt("textopt", 0);
		// Viewer mode 255 clears fileFlags2 bit 1024.
		if(((MainActivity.ani2 & 255) == 255) && (MainActivity.fileFlags2 & 1024) != 0) {
			MainActivity.fileFlags2 &= -1025;
		}
		// migrate settings saved by older versions
		if(MainActivity.currVersion != null && AppUtils.compareVersions(MainActivity.currVersion, "2.0.0") < 0) {
			// The migrations nest by version, so an older install runs every deeper step. A stored
			// "1.7.0" runs the blocks for 2.0.0, 1.14.5, 1.11.0, 1.9.11 and 1.8.0 but not 1.6.0 or
			// 1.2.0.
			if(prefs.getInt("softacc", 0) > 0) {
				MainActivity.recentFileFlags |= 268435456;
			}
			if(AppUtils.compareVersions(MainActivity.currVersion, "1.14.5") < 0) {
				// Before 1.14.5, a status bar second byte above 1 keeps the low byte and sets
				// 135424 on top of it; a second byte of exactly 1 gains bit 65536.
				if((MainActivity.statusBar & 65280) > 256) {
					MainActivity.statusBar = (MainActivity.statusBar & 255) | 135424;
				} else if((MainActivity.statusBar & 65280) == 256) {
					MainActivity.statusBar = MainActivity.statusBar | 65536;
				}
				if(AppUtils.compareVersions(MainActivity.currVersion, "1.11.0") < 0) {
					MainActivity.recentFileFlags |= 16;
					if(AppUtils.compareVersions(MainActivity.currVersion, "1.9.11") < 0) {
						MainActivity.fileFlags2 |= 128;
						if(AppUtils.compareVersions(MainActivity.currVersion, "1.8.0") < 0) {
							if((MainActivity.themeFlags & 255) > 0) {
								MainActivity.optionFlags |= 33554432;
							}
							if(AppUtils.compareVersions(MainActivity.currVersion, "1.6.0") < 0) {
								if(MainActivity.ani2 > 0) {
									MainActivity.imagePaging |= 10;
								}
								if((MainActivity.textPaging & 1048576) != 0) {
									MainActivity.textPaging |= 9;
								}
								if((MainActivity.openFlags & 32) == 0 && (MainActivity.openFlags & 128) == 0 && (MainActivity.openFlags & 64) == 0) {
									MainActivity.openFlags |= 32;
								}
								MainActivity.optionFlags |= 4194304;
								if(AppUtils.compareVersions(MainActivity.currVersion, "1.2.0") < 0) {
									MainActivity.fileFilter2 |= 32;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs after loadPreferences. recentFileFlags bit 134217728 is a one-shot switch: it is
	 * cleared, the encoding flags are enabled and the settings saved. Above API 29 stored USB
	 * grants are restored, then the recent list and bookmark keys are migrated.
	 */
	private void onPreferencesChanged(SharedPreferences prefs) {
		if((MainActivity.recentFileFlags & 134217728) != 0) {
			MainActivity.recentFileFlags &= -134217729;
			DavUtil.enableEncodingFlags();
			MainActivity.saveSettings(prefs.edit());
		}
		if(Build.VERSION.SDK_INT > 29) {
			UsbStorageHelper.restoreGrants(this, prefs);
		}
		MainActivity.migrateBookmarks(prefs, false, this);
	}

	/**
	 * Sets up the ad area. With adMode other than 1 the box stays visible but with height 0,
	 * otherwise adSize takes the height AdBanner fits to it.
	 */
	private void setupAdBox() {
		this.adBox = (ViewGroup) this.findViewById(ViewIds.adbox);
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

	/**
	 * The low byte of sortOrder2 holds the sort choice; picking the current choice does nothing. A
	 * change is saved, the comparator rebuilt and the current folder reloaded.
	 */
	final void setSortOrder(int which) {
		if((MainActivity.sortOrder2 & 255) == which) {
			return;
		}
		MainActivity.sortOrder2 = (MainActivity.sortOrder2 & -256) | which;
		MainActivity.savePreferences(this);
		this.createFileComparator();
		fileListFragment.setCurrentDir(null);
	}

	/**
	 * Reloads the visible page: page 1 rebuilds its lists and page 0 reloads its folder; page 2 is
	 * left alone.
	 */
	static void refreshCurrentFragment() {
		if(MainActivity.pager.getCurrentItem() == 1) {
			folderFragment.onListsChanged(null, null);
		} else if(MainActivity.pager.getCurrentItem() == 0) {
			fileListFragment.setCurrentDir(null);
		}
	}

	/**
	 * Confirms a backup. For a remote backup with a stored account the message also names the
	 * account and a neutral button starts a new sign-in under request 31. Confirming runs
	 * runBackup with async set.
	 */
	final void showBackupDialog(String text, boolean drive) {
		CharSequence message = text;
		String btn2 = null;
		boolean useBtn22 = false;
		if(drive && backupAccount != null) {
			// The account name is the third SEPARATOR_RS field of the first tab field of
			// backupAccount.
			message = AppUtils.formatDoubleNewline(text + "\n\n" + this.getString(ResourceIds.backupacc) + ": " + backupAccount.split("\t")[0].split(DavConstants.SEPARATOR_RS)[2] + "\n \n" + this.getString(ResourceIds.remoteback_warn));
			btn2 = this.getString(ResourceIds.changeacc);
			useBtn22 = true;
		}
		final boolean finalDrive = drive;
		final boolean finalUseBtn2 = useBtn22;
		((MessageDialog) new MessageDialog(this, this.getString((drive) ? ResourceIds.remotebackup : ResourceIds.backup), message, this.getString(ResourceIds.ook), btn2) {
			public void onConfirmed() {
				MainActivity.runBackup(finalDrive, MainActivity.this, true);
			}

			public void onDismissed() {
				if(this.neutralClicked && finalUseBtn2) {
					GoogleDriveSession.startSignIn(MainActivity.this, 31);
				}
			}
		}).resizeDialog();
	}

	/**
	 * Saves the settings, then writes the backup through BackupUtil.writeBackup. Returns true on
	 * success, and false with a toast when writing fails or anything throws.
	 */
	static boolean runBackup(boolean drive, Activity context, boolean async) {
		try {
			MainActivity.savePreferences(context);
			final File destFile = new File(Environment.getExternalStorageDirectory(), BackupUtil.backupFileName);
			// True only for a local backup whose file did not exist yet; only such a new file is
			// passed to UsbStorageHelper.scanFile in the background afterwards.
			boolean exists = (!drive && !destFile.exists()) ? true : false;
			if(BackupUtil.writeBackup(context, true, drive, async)) {
				if(exists) {
					Activity trunContext = context;
					AppUtils.runInBackground(new Runnable() {
						public void run() {
							UsbStorageHelper.scanFile(trunContext, destFile);
						}
					}, context);
				}
				return true;
			}
			Toast.makeText(context, ResourceIds.backup_fail, Toast.LENGTH_SHORT).show();
		} catch(Throwable e2) {
			Toast.makeText(context, ResourceIds.backup_fail, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	static int sortMode;
	static String currentPath;
	public static int displayMode;
	static Intent pendingIntent;
	public static int listMode;
	static boolean adLoaded;
	static int tabIndex;
	static boolean autoRotate;
	static boolean volumeKeys;
	static long installTime;
	public static boolean dropRequested;
	public static int lineSpacing;
	static String lastFolder;
	static String searchQuery;
	static int margin;
	private Object focusedView;
	boolean destroyed;
	private boolean stopped;
	ActionDialog adapter;
	boolean paused;
	boolean startPending;
	private Comparator comparator;
	DriveChooser driveChooser;
	boolean selecting;

	/**
	 * Accepts regular files with a text extension; buildPath uses it when looking for the next
	 * text file in another folder.
	 */
	private FileFilter archiveFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isFile()
					&& AppUtils.isTextExtension(AppUtils.getFileExtension(f
							.getName()));
		}
	};

	/**
	 * Lists restore choices. Indexes 0 to 5 restore that part from the fixed backup file in
	 * external storage, passing the index as the restore type; index 6 lists older backups through
	 * showRestoreMenu. An unreadable backup file shows the error dialog.
	 */
	private void showRestoreDialog() {
		String[] buttons = { getString(ResourceIds.restore_settings),
				getString(ResourceIds.restore_history),
				getString(ResourceIds.restore_history2),
				getString(ResourceIds.restore_history3),
				getString(ResourceIds.restore_history4),
				getString(ResourceIds.restore_all),
				getString(ResourceIds.restore2) };

		final ListMenuDialog dlg = new ListMenuDialog(this,
				getString(ResourceIds.backtype), buttons, -1) {
			public void onItemSelected() {
				if (selectedIndex == 6)
					showRestoreMenu();
				else {
					File file = new File(Environment
							.getExternalStorageDirectory(),
							BackupUtil.backupFileName);

					if (!file.canRead())
						showRestoreError(file);
					else
						runRestore(file, MainActivity.this.getString(ResourceIds.restore),
								selectedIndex);
				}
			}
		};
		
		dlg.setHelpUrl("https://blog.example/app/222209343222");
		dlg.show();
	}

	/**
	 * Adds one shortcut button to the storage bar and returns false when no icon can be made, so
	 * refreshShortcuts drops the entry. App shortcuts (type ZERO) use the cached or freshly loaded
	 * app icon and fail when it cannot be loaded. Other storages get an icon by type, exact types
	 * checked before bit tests, and fail for unknown types.
	 */
	private boolean addEntryButton(final Item item, String text,
			Resources res, int width, int height, float textSize, int icon,
			int menu) {
		Bitmap bitmap;

		if (item.type() == DavConstants.ZERO) {
			bitmap = (Bitmap) bitmapCache.get(item.getValue2());

			if (bitmap == null) {
				bitmap = PathUtil.loadAppIcon(this, item.getValue2(),
						getStorageItemHeight());

				if (bitmap == null)
					return false;
			}
		} else {
			if (item.type() == DavConstants.FLAG_BIT512_B)
				bitmap = PathUtil.createDavIcon(res);
			else if (item.type() == DavConstants.FLAG_BIT8192)
				bitmap = PathUtil.createSftpIcon(res);
			else if (item.type() == DavConstants.FLAG_BIT256_B)
				bitmap = PathUtil.createSmbIcon(res);
			else if ((item.type() & DavConstants.FLAG_BIT1024_B) != 0)
				bitmap = PathUtil.createDropIcon(res);
			else if ((item.type() & DavConstants.FLAG_BIT2048_B) != 0)
				bitmap = PathUtil.createGDriveIcon(res);
			else if ((item.type() & DavConstants.FLAG_FOLDER) != 0
					|| (item.type() & DavConstants.FLAG_BIT16384) != 0)
				bitmap = PathUtil.createOneDriveIcon(res);
			else if ((item.type() & DavConstants.TYPE_FILE) != 0)
				bitmap = PathUtil.createFtpIcon(res);
			else
				return false;

			// Generated icons are scaled to the same height as app icons.
			bitmap = PathUtil.scaleIcon(bitmap,
					getStorageItemHeight());
		}

		// Text size is given in pixels because it comes from getDimensionPixelSize in
		// refreshShortcuts.
		Button b = new Button(this);
		b.setPadding(0, 0, 0, 0);
		b.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(res,
				bitmap), null, null);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		b.setSingleLine();
		b.setText(text);

		// The second byte of showLast must equal 1 to pick the white style. For example, 0x0105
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
		// A click on an app shortcut opens that app; a remote storage switches to page 0 and opens
		// there in the background.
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
		// The long-click handler gets the line index and line count of remoteInfo, passed here as
		// menu and icon.
		b.setOnLongClickListener(new ItemLongClickListener(this, item, menu,
				icon, text));
		return true;
	}

	/**
	 * Shows the exit dialog as a full-width ActionDialog; Back in onKeyDown ends here. Its confirm
	 * choice clears cached files and the string map cache. The second choice leads to a message
	 * whose buttons both clear caches and finish the activity. The third lets the user change the
	 * temporary-file option and then shows this dialog again.
	 */
	private void dismissDialogs() {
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
						MainActivity.this.getString(ResourceIds.showarar),
						MainActivity.this.getString(ResourceIds.buyguide_desc),
						MainActivity.this.getString(ResourceIds.buyguide),
						MainActivity.this.getString(ResourceIds.buyguide2)) {
					public void onDismissed() {
						if (neutralClicked)
							AppUtils.openAdFreeStorePage(MainActivity.this);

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
				// Maps the option bits to the list index: bit 0x04000000 gives 0, bit 0x08000000
				// gives 1, neither gives 2.
				int currentSelection = (optionFlags & 0x04000000) != 0 ? 0
						: (optionFlags & 0x08000000) != 0 ? 1
								: 2;
				new ListMenuDialog(MainActivity.this, MainActivity.this.getString(ResourceIds.tempopt),
						MainActivity.this.getResources().getStringArray(SettingIds.filecache),
						currentSelection) {
					@Override
					public void onItemSelected() {
						// Both bits are cleared before the chosen one is set, so at most one stays
						// set; index 2 leaves both cleared.
						optionFlags &= 0xfbffffff;
						optionFlags &= 0xf3ffffff;

						if (selectedIndex == 0)
							optionFlags |= 0x04000000;
						else if (selectedIndex == 1)
							optionFlags |= 0x08000000;

						savePreferences(MainActivity.this);
						// The dialog is rebuilt so it reflects the new choice.
						MainActivity.this.dismissDialogs();
					}
				}.show();
			}
		};

		adapter.showFullWidth();
	}

	/**
	 * Lists the six backup kinds; BackupPicker handles the choice.
	 */
	final void showBackupDialog() {
		String[] buttons = { getString(ResourceIds.restore_settings),
				getString(ResourceIds.restore_history),
				getString(ResourceIds.restore_history2),
				getString(ResourceIds.restore_history3),
				getString(ResourceIds.restore_history4),
				getString(ResourceIds.restore_all) };

		final ListMenuDialog dlg = new BackupPicker(this, this,
				getString(ResourceIds.backtype), buttons, -1);
		
		dlg.setHelpUrl("https://blog.example/app/222209343222");
		dlg.show();
	}

	/**
	 * Asks about folder previews and compares the result with the caller's old values. p is
	 * compared with bits 24 to 27 of sortOrder2 and q with its top four bits; a change in the
	 * first turns multi-select on in the file list, a change in the second turns it off. Example:
	 * with q = 0, confirming sets 0x10000000, so q differs and multi-select goes off.
	 */
	final void applyRotation(final int p, final int q) {
		new MessageDialog(this, getString(ResourceIds.preview),
				getString(ResourceIds.previewfolder_desc), getString(ResourceIds.previewfolder_yes),
				false, true, false, getString(ResourceIds.noo), false) {
			@Override
			public void onDismissed() {
				savePreferences(MainActivity.this);

				// Declining only saves the settings and runs the same comparison.
				if (p != ((sortOrder2 >> 24) & 0xf))
					fileListFragment.setMultiSelect(true);
				else if (q != (sortOrder2 & 0xf0000000))
					fileListFragment.setMultiSelect(false);
			}

			@Override
			public void onConfirmed() {
				// Confirming turns on bit 0x10000000 before comparing.
				sortOrder2 |= 0x10000000;
				savePreferences(MainActivity.this);

				if (p != ((sortOrder2 >> 24) & 0xf))
					fileListFragment.setMultiSelect(true);
				else if (q != (sortOrder2 & 0xf0000000))
					fileListFragment.setMultiSelect(false);
			}
		}.resizeDialog();
	}

	/**
	 * Creates a folder in dir. Paths on external storage use StorageFile.fromFile, other paths a
	 * plain StorageFile. A null result from mkdirIn shows an error; success shows a toast and
	 * opens the new folder.
	 */
	private void showCreateFolderDialog(final File dir) {
		FileTransferDialog dlg = new FileTransferDialog(this,
				getString(ResourceIds.createfolder),
				getString(ResourceIds.createfolder_desc), dir, null, "", true) {
			@Override
			public void onFileConfirmed(File value, boolean checked) {
				File file = (UsbStorageHelper.isExternalPath(dir.getAbsolutePath()) ? StorageFile
						.fromFile(dir, MainActivity.this) : new StorageFile(
						dir)).mkdirIn(value.getName());

				if (file == null) {
					new MessageDialog(MainActivity.this,
							MainActivity.this.getString(ResourceIds.createfolder),
							MainActivity.this.getString(ResourceIds.foldererror), false, false)
							.resizeDialog();
				} else {
					Toast.makeText(MainActivity.this,
							MainActivity.this.getString(ResourceIds.foldercreated),
							Toast.LENGTH_SHORT).show();
					fileListFragment.setCurrentDir(file);
				}
			}
		};
		dlg.hideContinueCheck();
		dlg.showDialog();
	}

	/**
	 * Brings the screen up to date on each resume. It applies orientation and brightness, notices
	 * removed storages and rebuilds the camera folders and shortcut buttons. On the first resume
	 * it runs setup, a pending intent or the last-file offer; on later resumes it refreshes the
	 * visible page.
	 */
	private void onResumeRefresh() {
		destroyed = false;
		// Orientation setting 4 means rotating with the sensor; other values are platform
		// orientation constants.
		setRequestedOrientation(orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
				: orientation);
		AppUtils.applyBrightnessValue(getWindow(), brightness);

		// loadStorageList returns the roots from before the reload; removing the current roots
		// leaves the ones that disappeared. Example: old [A, B], now [A] gives [B], which is
		// passed to onUsbRemoved before the list is loaded again.
		List list = loadStorageList(true);

		if (list != null) {
			list.removeAll(DriveChooser.files);

			if (list.size() > 0) {
				UsbStorageHelper.onUsbRemoved(this, (File) list.get(0));
				loadStorageList(false);
			}
		}

		// Rebuilt under the lock isFileMarked uses: DCIM/Camera on primary storage, then
		// DCIM/Camera under each storage root.
		synchronized (cameraDirs) {
			cameraDirs.clear();
			cameraDirs.add(new File(Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					"Camera"));

			if (DriveChooser.files.size() > 0) {
				for (File dir : (List<File>) DriveChooser.files) {
					cameraDirs.add(new File(dir, Environment.DIRECTORY_DCIM
							+ File.separator + "Camera"));
				}
			}
		}

		refreshShortcuts();

		// expand 0 or 1 shows the panel without animation; any other value hides it.
		if (expand == 1 || expand == 0)
			setPanelVisible(false);
		else
			setBottomBarShown(false);

		// resumed stays set for this instance, so the start-up choices below run once.
		if (!resumed) {
			resumed = true;

			// The first resumes run the setup guide instead of reopening files.
			if (runCount < 3)
				showSetupOnce();
			else if (startPending) {
				// An intent kept from a failed launch is started once and cleared.
				startPending = false;

				if (pendingIntent != null) {
					Intent intent = pendingIntent;
					pendingIntent = null;
					startActivityForResult(intent, 0);
				}
			} else if (pendingRefresh) {
				// the help screen is shown once; afterwards the last files are reopened
				if ((guide & 0x1000000) == 0) {
					// The help screen is shown once; its result under request 30 later calls
					// openLastFiles.
					guide |= 0x1000000;
					savePreferences(this);
					openHelpScreen();
				} else
					openLastFiles();
			}

			// Cleared on every first resume, whichever branch ran.
			startPending = false;
		} else {
			// Set by addDrop before the authorisation flow; coming back opens the add-Dropbox
			// dialog once.
			if (dropRequested) {
				dropRequested = false;
				DropboxSession.openAddDialog(MainActivity.this);
			}

			// Only the visible page reloads, and only when its flag asks for it (page 1 always).
			if (pager.getCurrentItem() == 0 && fileListFragment != null) {
				if (listChanged)
					fileListFragment.setCurrentDir(null);
			} else if (pager.getCurrentItem() == 1
					&& folderFragment != null) {
				folderFragment.onListsChanged(null, null);
			} else if (pager.getCurrentItem() == 2
					&& bookmarkFragment != null) {
				// The search page takes its deferred reload here without animation.
				if (deferredRefresh) {
					deferredRefresh = false;
					bookmarkFragment.clear();
					bookmarkFragment.setVisible(false);
					bookmarkFragment.pause();
				}
			}

			// Later resumes also show the help screen once if it was never shown.
			if ((guide & 0x1000000) == 0) {
				guide |= 0x1000000;
				savePreferences(this);
				openHelpScreen();
			}
		}
	}

	/**
	 * Removes every favorites line whose name field (before the first tab) equals path, with a
	 * toast for each line removed. An empty result becomes null. The settings are saved and the
	 * file list reloaded. Example: "A\t/x\nB\t/y" without "A" becomes "B\t/y".
	 */
	static void removeShortcut(String path, Context context) {
		if (favorites != null) {
			String[] lines = favorites.split("\n");
			StringBuilder b = new StringBuilder();

			for (String line : lines) {
				if (path.equals(line.substring(0, line.indexOf('\t')))) {
					Toast.makeText(context, ResourceIds.shortcut_deleted,
							Toast.LENGTH_SHORT).show();
				} else {
					b.append("\n");
					b.append(line);
				}
			}

			// b starts each kept line with '\n', so substring(1) drops only the leading newline.
			favorites = b.length() == 0 ? null : b.substring(1);
			savePreferences(context);

			if (fileListFragment != null)
				fileListFragment.reload();
		}
	}

	/**
	 * Removes recent entries and their bookmark keys. With text false the stored path must equal
	 * path; with text true every path starting with path is removed, which covers everything under
	 * a folder. Kept entries are rewritten in order and the whole change is applied through one
	 * editor.
	 */
	static void removeBookmarks(SharedPreferences p, String path, boolean text) {
		if (lastFiles != null && lastFiles.length() > 0) {
			StringBuilder path2 = new StringBuilder();
			SharedPreferences.Editor e = p.edit();
			String[] values;

			for (StringTokenizer t = new StringTokenizer(lastFiles, "\n"); t
					.hasMoreTokens();) {
				String value = t.nextToken();

				// Entries with a "v2:" or "v3:" prefix have it stripped before the path is
				// compared.
				if (value.startsWith("v2:") || value.startsWith("v3:"))
					values = value.substring(3).split("\t");
				else
					values = value.split("\t");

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
			// saveSettings writes lastFiles into the same editor, so one apply stores both the
			// removals and the shortened list.
			saveSettings(e);
			e.apply();
		}
	}

	/**
	 * Creates the remote backup account: gets an OAuth token for the account and makes sure the
	 * backup folder exists. GoogleAuthUtil.getToken blocks, so this must run off the main thread.
	 * Any failure leaves backupAccount null, and the settings are saved in every case.
	 */
	static void fetchDriveToken(Context context, String account) {
		try {
			String token = GoogleAuthUtil.getToken(context.getApplicationContext(), new Account(account, "com.google"), "oauth2:profile email");
			String accountPath = "gdrv:///" + DavConstants.SEPARATOR_RS + token + DavConstants.SEPARATOR_RS + account;

			DriveFile file = new DriveFile(accountPath, true, context);
			String subdirPath = file.ensureFolder(BackupUtil.host, null);

			// The two "-" fields are placeholders in the backup account format; the last field is
			// the folder returned by ensureFolder.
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

	/**
	 * Drops navigation history that points into a storage being replaced. The file list's selected
	 * items double as the Back history (see onKeyDown), so cloud entries that match path are
	 * removed through the iterator, which allows removal during iteration.
	 */
	public static void consumeReplacement(String path) {
		FileBrowserCallback fragment = fileListFragment;

		if (fragment == null)
			return;

		Iterator selectedItems = fragment.getSelectedItems().iterator();

		while (selectedItems.hasNext()) {
			Object item = selectedItems.next();

			if (item instanceof CloudFile) {
				CloudFile f = (CloudFile) item;

				// FLAG_BIT32_B entries match any USB-root path; entries above FLAG_BIT16_B match
				// through PathUtil.matchesLocation.
				if ((f.type() == DavConstants.FLAG_BIT32_B 
						&& BookContent.isInUsbRoot(path))
						|| (f.type() > DavConstants.FLAG_BIT16_B
								&& PathUtil.matchesLocation(f.type(), path,
										f.getAbsolutePath())))
					selectedItems.remove();
			}
		}
	}

	/**
	 * Writes all settings to the same preference file loadPreferences reads; apply stores the
	 * change without waiting for the disk.
	 */
	public static void savePreferences(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("guelga-pref", 0).edit();
		saveSettings(editor);
		editor.apply();
	}

	// Drops the storage whose URL (the second tab field of a remoteInfo line) is entry. The
	// caller saves the preferences.
	static void removeRemoteEntry(String entry) {
		if (remoteInfo == null || entry == null) return;
		StringBuilder sb = new StringBuilder();
		for (String line : remoteInfo.split("\n")) {
			String[] info = line.split("\t");
			// Lines without a tab are kept unchanged.
			if (info.length > 1 && entry.equals(info[1])) continue;
			sb.append('\n').append(line);
		}
		remoteInfo = sb.length() > 0 ? sb.substring(1) : null;
	}

	// The drive list of the main menu; kept in cloudHelper so a configuration change rebuilds it.
	void openDriveList() {
		cloudHelper = new DriveChooser(this);
		cloudHelper.show();
	}

	/**
	 * Asks to remove a storage shortcut. For a storage with a known URL, a background task removes
	 * its local cache folder data, backup entry and read marks, and leaves it if it is being
	 * browsed. For another app's shortcut or an unknown URL only the buttons are rebuilt.
	 */
	final void confirmDeleteStorage(final String name, final boolean otherApp) {
		MessageDialog dlg = new MessageDialog(this,
				getString(otherApp ? ResourceIds.delotherapp : ResourceIds.delstorage3),
				getString(otherApp ? ResourceIds.delotherapp_desc : ResourceIds.delstorage3_desc)
						.replace("{0}", name), null, false, true) {
			@Override
			public void onConfirmed() {
				final String url = PathUtil.getLocationUrl(name);

				if (!otherApp && url != null) {
					AppUtils.runInBackground(new Runnable() {
						public void run() {
							File file;

							// The URL prefix picks the class whose getLocalFile gives the
							// storage's local folder; an unknown prefix stops the task before any
							// cleanup.
							if (url.startsWith("smb://"))
								file = new RemoteFile(url, true).getLocalFile(MainActivity.this);
							else if (url.startsWith("ftp://"))
								file = new FtpFile(url, true).getLocalFile(MainActivity.this);
							else if (url.startsWith("ssh://"))
								file = new RemoteFile2(url, true).getLocalFile(MainActivity.this);
							else if (url.startsWith("dbx://") || url.startsWith("db2://")
									|| url.startsWith("db3://"))
								file = new DropboxFile(url, true).getLocalFile(MainActivity.this);
							else if (url.startsWith("gdrv://") || url.startsWith("gdr2://")
									|| url.startsWith("gdr3://"))
								file = new DriveFile(url, true, MainActivity.this).getLocalFile(MainActivity.this);
							else if (url.startsWith("odrv://"))
								file = new OneDriveFile(url, true, MainActivity.this).getLocalFile(MainActivity.this);
							else if (url.startsWith("mso://") || url.startsWith("ms2://")
									|| url.startsWith("ms3://") || url.startsWith("ms5://")
									|| url.startsWith("ms6://")) {
								file = new OneDriveFile(url, true, MainActivity.this).getLocalFile(MainActivity.this);
								// Microsoft storages also drop their cached sign-in entries, keyed
								// by the third SEPARATOR_RS field of the URL.
								OneDriveAuth.removeCacheEntries(MainActivity.this,
										url.split(DavConstants.SEPARATOR_RS)[2]);
							} else if (url.startsWith("dav://")) {
								file = new DavFile(url, true, MainActivity.this).getLocalFile(MainActivity.this);
								SharedPreferences.Editor editor = MainActivity.this
										.getSharedPreferences("guelga-pref", 0).edit();
								// WebDAV storages also remove a preference whose key is the sixth
								// SEPARATOR_RS field of the URL.
								editor.remove(url.split(DavConstants.SEPARATOR_RS)[5]);
								editor.apply();
							} else
								return;

							// Backup lists and read marks for the storage's local folder are
							// removed for every known type.
							BackupUtils.deleteBackupEntry(MainActivity.this, url);
							ReadCache.unmark(file.getAbsolutePath(), true);

							if (folderFragment != null)
								folderFragment.onListsChanged(null, null);

							// leave the deleted storage if it is the one being browsed
							if (currentLocation.type() > DavConstants.FLAG_BIT16_B
									&& PathUtil.matchesLocation(currentLocation.type(), url,
											((CloudFile) currentLocation).getAbsolutePath())) {
								currentLocation = new StorageFile(homeDir);

								if (fileListFragment != null)
									fileListFragment.setCurrentDir(null);
							}
						}
					}, MainActivity.this);
				}

				// Runs at once, before the background task finishes.
				MainActivity.this.refreshShortcuts();
			}
		};
		dlg.resizeDialog();
	}
	static Activity activity;
	static Uri uri;
	static boolean fileListActive;
	static String latestInstaller;
	/**
	 * Storage root path followed by "usb"; usbPathPrefix adds a trailing slash for prefix checks.
	 */
	public static String usbPath;
	public static String usbPathPrefix;
	boolean destroying;
	boolean adShowing;
	boolean adVisible;
	boolean adRequested;
	boolean openMain;
	
	/**
	 * Writes every persisted setting into editor without applying it; callers call apply. Old keys
	 * that loadPreferences still checks are removed here, so the conversion they trigger happens
	 * only once.
	 */
	static void saveSettings(SharedPreferences.Editor editor) {
		editor.putInt("orientation", orientation);
		editor.putInt("paging3", imagePaging);
		editor.putInt("paging2", textPaging);
		editor.putInt("leftright", leftRight);
		editor.putInt("leftright3", leftRight3);
		// Keys like "bright" are removed here, and loadPreferences reads only the newer keys for
		// these settings.
		editor.remove("bright");
		editor.putInt("bright2", brightness);
		// loadPreferences prefers the old "bookmark" and "magnifier" keys when present, so
		// removing them makes the saved longclick values take effect.
		editor.remove("bookmark");
		editor.remove("magnifier");
		editor.putBoolean("anisound", aniSound);
		editor.remove("lockbright");
		editor.putInt("lockbright2", lockBrightness);
		editor.remove("tscroll");
		editor.putInt("tscroll2", textScroll);
		editor.putInt("statusbar", statusBar);
		editor.remove("statusbar2");
		editor.putInt("imagemin", minSize);
		editor.putInt("longclickT", bookmarkMode);
		editor.putInt("longclickM", longPressAction);
		editor.putInt("runcount", runCount);
		editor.putBoolean("estimated", estimated);
		editor.putInt("showlast", themeFlags);
		editor.putInt("ad", adEnabled);
		editor.putInt("division", textTapSide);
		editor.putInt("division3", imageTapSide);
		editor.putInt("resolution", resolution);
		editor.remove("fullscreen");
		editor.putInt("fullscreen2", fullscreenMode);
		editor.putInt("sort", sortOrder2);
		editor.putInt("oneway2", pageModePref);
		editor.putInt("oneway3", backupPrefCount3);
		editor.remove("expand");
		editor.putInt("expand2", expand);
		editor.putString("lastfiles", lastFiles);
		editor.remove("recentfile");
		// the low two bits hold the current page
		if (pager != null)
			editor.putInt("recentfile2", (recentFileFlags & ~3) | pager.getCurrentItem());
		// Always written as false.
		editor.putBoolean("firststart2", false);
		editor.putBoolean("showpath", showPath);
		editor.putBoolean("showbookmark", showBookmark);
		editor.putInt("showprogress", showProgress);
		editor.putBoolean("showdrivewarn", showDriveWarn);
		editor.putInt("backspace", backspace);
		// No home folder means the key keeps its last stored value.
		if (homeDir != null)
			editor.putString("homedir", homeDir.getAbsolutePath());
		editor.putInt("menubutton", menuButton);
		editor.putInt("fstype", seekMode);
		editor.remove("showdelete");
		editor.putInt("showdelete2", closeButtonAction);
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
		editor.putInt("keepratio", imageOptions);
		editor.putInt("imageopt", imageViewFlags);
		editor.putInt("moveinimage", moveInImage);
		editor.remove("iconcolor");
		// Bits 2 and 8 are cleared before saving, since loadPreferences turns them into file
		// filter bits; for example 0x0B is stored as 0x01.
		editor.putInt("fileopt", optionFlags & 0xFFFFFFF5);
		editor.putInt("nextalg", nextAlgorithm);
		editor.putInt("batterstype", batteryStyle);
		editor.putInt("cache", cache);
		editor.putInt("slide", applyTheme);
		editor.putInt("showstartend", showStartEnd);
		editor.putInt("guide", guide);
		editor.putInt("arrowtype", arrowType);
		editor.putString("speechinfo", ttsPrefs);
		editor.putInt("lastlang", lastLang);
		editor.putInt("arrangeimage", arrangeImage);
		editor.putInt("textguide", tipFlags);
		editor.putInt("openpopup", openFlags);
		editor.putString("brightset", brightSet);
		editor.putInt("keyboard", keyboard);
		editor.putInt("bordercolor", backgroundColor);
		editor.putInt("expandinfo", expandInfo);
		editor.putInt("ani2", ani2);
		editor.putInt("aniopt", aniOptions);
		editor.putInt("scrollopt", scrollFlags);
		editor.putInt("filefilter", fileFilter2);
		editor.putInt("searchtype", searchType);
		editor.putString("searchfolder", searchFolder);
		editor.putString("favorites", favorites);
		editor.putString("currver", currVersion);
		editor.putString("remoteinfo", remoteInfo);
		editor.putString("backupacc", backupAccount);
		editor.putInt("fileopt2", fileFlags2);
		editor.putInt("textopt", textOptions);
		editor.putInt("showlast", themeFlags);
		editor.putString("lastdest", lastDest);
		// Bitmap size limits are stored only after the image view has measured one above 0.
		if (ImageViewView.maxBitmapSize > 0)
			editor.putInt("transient-bitmap-max", ImageViewView.maxBitmapSize);
		if (ImageViewView.maxSoftBitmapSize > 0)
			editor.putInt("transient-bitmap-soft", ImageViewView.maxSoftBitmapSize);
	}

	/**
	 * Sets the search scope and redraws the search page; a running search stops only when the
	 * scope changed, with null compared as a value. Example: null to "/x" stops it, "/x" to "/x"
	 * does not.
	 */
	private void setSearchFolder(String searchFolder0) {
		String folder = searchFolder;
		searchFolder = searchFolder0;
		bookmarkFragment.refresh();
		if (folder == null ? searchFolder != null : !folder.equals(searchFolder))
			bookmarkFragment.stop();
	}

	/**
	 * Records the activity and builds the USB path strings from the storage root.
	 */
	static void initAppState(Activity a) {
		activity = a;
		uri = null;
		usbPath = PathUtil.getStorageRoot(a) + "usb";
		usbPathPrefix = usbPath + "/";
	}

	/**
	 * Backup menu: index 0 confirms a local backup, 1 lists restore choices, 2 and 3 only show an
	 * install prompt for remote backup or restore.
	 */
	private void openAboutScreen() {
		String[] items = {getString(ResourceIds.backup),
			getString(ResourceIds.restore),
			getString(ResourceIds.remotebackup),
			getString(ResourceIds.remoterestore),
		};
		new ListMenuDialog(this, getString(ResourceIds.managebackup), items, -1) {
			// The message warns when a local backup file already exists and overwrite is false.
			private void promptBackup(boolean overwrite) {
				showBackupDialog(getString(!overwrite && new File(Environment.getExternalStorageDirectory(), BackupUtil.backupFileName).exists()
						? ResourceIds.backup_exists : ResourceIds.will_backup), overwrite);
			}

			@Override
			public void onItemSelected() {
				if (selectedIndex > 1)
					BackupUtils.promptInstall(MainActivity.this, getString(selectedIndex == 2 ? ResourceIds.remotebackup
							: ResourceIds.remoterestore));
				else if (selectedIndex == 1)
					showRestoreDialog();
				else
					promptBackup(false);
			}
		}.show();
	}
	
	/**
	 * Lets the user pick the search folder; the result comes back under request 52 as the "home"
	 * extra.
	 */
	private void startFolderSearch() {
		Intent intent = new Intent(this, SelectDirActivity.class);
		intent.putExtra("title", getString(ResourceIds.changefolder3));
		intent.putExtra("action", "search");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 52);
	}

	/**
	 * Lists at most the last five backup files from BackupUtils.listBackupFiles and restores the
	 * chosen one completely (type 5). A null list shows the restore error.
	 */
	private void showRestoreMenu() {
		List<File> restoreFiles = BackupUtils.listBackupFiles();
		if (restoreFiles == null)
			showRestoreError(null);
		else {
			int fileSize = restoreFiles.size();
			// Example: with 8 files, entries 3 to 7 are offered.
			final List<File> recent = fileSize > 5 ? restoreFiles.subList(fileSize - 5, fileSize) : restoreFiles;
			String[] items = new String[recent.size()];
			for (int i = 0; i < recent.size(); i++) {
				// The version shown is the file name after its first 13 characters; a match with
				// currVersion is labelled as the current settings.
				String name = recent.get(i).getName().substring(13);
				if (name.equals(currVersion))
					items[i] = name + " Version (" + getString(ResourceIds.currentsettings) + ')';
				else
					items[i] = name + " Version";
			}
			new ListMenuDialog(this, getString(ResourceIds.restore2), items, -1) {
				@Override
				public void onItemSelected() {
					runRestore(recent.get(selectedIndex), getString(ResourceIds.restore2), 5);
				}
			}.show();
		}
	}
	
	/**
	 * Opens a settings page named by className, passing the window width.
	 */
	static void openPrefActivity(Activity activity, String className) {
		Intent intent = new Intent(activity, PrefActivity.class);
		intent.putExtra("class", className);
		intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	/**
	 * Opens the move or copy dialog for the file list's checked items (cutAll passes 3, copyAll
	 * 2). It works only while the file list is active on page 0 and something is checked. Remote
	 * locations pass CloudFile objects; local ones pass StorageFile objects.
	 */
	private void showPopupList(int menuId) {
		if (!fileListActive || pager.getCurrentItem() != 0) return;
		HashMap<Integer, File> map = fileListFragment.getCache();
		int size = map.size();
		if (size > 0 && currentLocation != null) {
			if (currentLocation.type() > DavConstants.FLAG_BIT16_B) {
				List<Integer> iconList = new ArrayList<>();
				List<CloudFile> cf = new ArrayList<>();
				for (Map.Entry<Integer, File> entry : map.entrySet()) {
					File file = entry.getValue();
					iconList.add(entry.getKey());
					cf.add(PathUtil.toCloudFile(this, file.getAbsolutePath(), file.isDirectory()));
				}
				FileActions.showMoveDialog(iconList, cf, menuId, this);
			} else {
				List<Integer> iconList = new ArrayList<>();
				List<StorageFile> stf = new ArrayList<>();
				// Below API 30, items on external storage use StorageFile.fromFile; otherwise a
				// plain StorageFile wraps each file.
				boolean checkUsb = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && UsbStorageHelper.isExternalPath(((File)currentLocation).getAbsolutePath());
				for (Map.Entry<Integer, File> entry : map.entrySet()) {
					iconList.add(entry.getKey());
					if (checkUsb)
						stf.add(StorageFile.fromFile(entry.getValue(), this));
					else {
						stf.add(new StorageFile(entry.getValue()));
					}
				}
				FileActions.showMoveDialog(iconList, stf, menuId, this);
			}
		}
	}
	
	/**
	 * Prefixes every tab-separated field with a comma: "a\tb" builds "\t,a\t,b" and substring(1)
	 * returns ",a\t,b". An empty input returns ",".
	 */
	private static String joinTabSeparated(String fileSizeInfo) {
		String[] sizeSplit = fileSizeInfo.split("\t");
		StringBuilder builder = new StringBuilder();
		for (String size : sizeSplit)
			builder.append("\t,").append(size);
		return builder.substring(1);
	}

	/**
	 * Shows the storage panel. With visible true it grows by animation, and the floating menu
	 * reappears when the animation ends. With false it takes its full height at once, which
	 * onResumeRefresh uses to restore it without motion. Both paths set expand to 1.
	 */
	private void setPanelVisible(boolean visible) {
		if (visible) {
			anim.setState(0);
			contentView.startAnimation(anim);
		} else {
    		ViewGroup.LayoutParams params = contentView.getLayoutParams();
    		params.height = lastIndex;
    		contentView.setVisibility(View.VISIBLE);
    		contentView.setLayoutParams(params);
    		// The floating menu stays hidden when fileFlags2 bit 8 is set or in multi-window mode.
    		if ((fileFlags2 & 8) == 0 && !isInMultiWindowMode())
    			fabMenu.setVisibility(View.VISIBLE);
    		else
    			fabMenu.setVisibility(View.GONE);
		}
		expand = 1;
	}

	// the next-file mode is kept outside bits 8..23 of nextAlgorithm
	private File buildPath(File file, String ext, String param) {
		// Finds the file to open after file. It first looks in the file's own listing through
		// buildPathFromList, then (when allowed) at the first match in the next sibling folder.
		File dir;
		FileFilter filter;
		// Non-image files: a match in the same listing wins. Without one, only mode 0 goes on to
		// the next folder, and any other mode returns null here.
		if (!AppUtils.isImageExtension(ext)) {
			ArrayList<File> list = PathUtil.listDir(file);
			Collections.sort(list, fileComparator);
			File nextPath = buildPathFromList(file, list, ext);
			if (nextPath != null || (nextAlgorithm & ~0xFFFF00) != 0)
				return nextPath;
			dir = file.getParentFile();
			// The filter for the next folder comes from param, else from the file's type: text
			// files look for text, everything else for images.
			if ("text".equals(param))
				filter = archiveFilter;
			else if ("image".equals(param))
				filter = fileFilter;
			else if (fileType(file.getName()) == 2)
				filter = archiveFilter;
			else
				filter = fileFilter;
		} else {
			// For images only mode 0 checks the same listing; the other modes move straight to the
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
	 * Returns a type code: 4 archive, 2 text, 8 pdf, 16 epub, 1 image, 0 other. Archive extensions
	 * are tested first. Example: "a.zip" gives 4, "a.epub" 16, "a.doc" 0.
	 */
	static int fileType(String fileName) {
		String ext = AppUtils.getFileExtension(fileName);
		return AppUtils.isArchiveExtension(ext) ? 4
				: (AppUtils.isTextExtension(ext) ? 2
				: "pdf".equals(ext) ? 8
				: "epub".equals(ext) ? 16
				: (AppUtils.isImageExtension(ext) ? 1 : 0));
	}

	/**
	 * Picks the entry after file among the listed regular files that match the next-file mode. The
	 * candidates plus file itself are sorted with fileComparator, and the element after file is
	 * returned; null when there is none, when the name has no extension, or in mode 2 when the
	 * base name is shorter than two characters.
	 */
	private File buildPathFromList(File file, List<File> list, String ext) {
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		if (dot > 0) {
			String fn = fileName.substring(0, dot);
			if ((nextAlgorithm & ~0xFFFF00) == 2 && fn.length() < 2) return null;
			// fm is the first half of the base name, used by mode 2 as a series prefix: "vol01"
			// gives "vo".
			String fm = fn.substring(0, fn.length() / 2);
			// val holds the base name as an int when it is purely numeric, so mode 2 can also
			// accept numerically larger names.
			Integer val = null;
			try {
				val = Integer.parseInt(fn);
			} catch (Exception e) {}
			ArrayList<File> nextLocs = new ArrayList<>();
			for (File f : list) {
				if (f.isFile()) {
					String fName = f.getName();
					String fExt = AppUtils.getFileExtension(fName);
					// Modes other than 0 skip files without an extension.
					if ((nextAlgorithm & ~0xFFFF00) != 0) {
						int dotPos = fName.lastIndexOf('.');
						if (dotPos <= 0)
							continue;
						// Mode 2 with the same extension: a name sharing the prefix, with a dot
						// position within 2 of the original, is a candidate. Other names count
						// only when numeric and larger. Example: "vol01.txt" accepts "vol02.txt";
						// "12.txt" accepts "15.txt" but not "9.txt".
						if ((nextAlgorithm & ~0xFFFF00) == 2 && ext.equals(fExt)) {
							if (!fName.startsWith(fm) || Math.abs(dotPos - dot) >= 3) {
								try {
									if (val != null && Integer.parseInt(fName.substring(0, dotPos)) - val > 0)
										nextLocs.add(f);
								} catch (Exception e) {}
								continue;
							}
						}
						else if ((nextAlgorithm & ~0xFFFF00) != 1 || !AppUtils.isSameFileKind(ext, fExt))
							continue;
					}
					else if ((!AppUtils.isImageExtension(ext) && !"pdf".equals(ext) && !AppUtils.isArchiveExtension(ext) ||
						!AppUtils.isImageExtension(fExt) && !"pdf".equals(fExt) && !AppUtils.isArchiveExtension(fExt)) &&
						(!AppUtils.isTextExtension(ext) && !AppUtils.isArchiveExtension(ext) && !"epub".equals(ext) ||
							!AppUtils.isTextExtension(fExt) && !AppUtils.isArchiveExtension(fExt) && !"epub".equals(fExt)))
						continue;
					// Mode 0 keeps a file when both it and file fall in the image/pdf/archive
					// group, or both in the text/archive/epub group: "a.jpg" keeps "b.zip" but not
					// "b.txt".
					nextLocs.add(f);
				}
			}
			if (nextLocs.size() > 0) {
				// file itself is added so its index can be found after sorting.
				if (!nextLocs.contains(file))
					nextLocs.add(file);
				// A failing sort is ignored and the list keeps its listing order.
				try {
					Collections.sort(nextLocs, fileComparator);
				} catch (Exception e) {}
				// indexOf + 1 is the next entry; when file is last, the bound check returns null.
				dot = nextLocs.indexOf(file) + 1;
				if (dot < nextLocs.size()) return nextLocs.get(dot);
			}
		}
		return null;
	}

	/**
	 * Height for storage icons: the icon box height minus the label text size minus 4 dp. Example:
	 * 72 − 14 − 8 = 50 pixels.
	 */
	private int getStorageItemHeight() {
		Resources res = getResources();
		return res.getDimensionPixelSize(DimenIds.maru_storage_icon_h) - res.getDimensionPixelSize(DimenIds.maru_icon_text_size) - AppUtils.dpToPx(this, 4.0F);
	}

	/**
	 * Rewrites arr[1] into the position format: image files through
	 * BitmapDocument.toPositionString, others by appending "/0/0/-", so "120" becomes "120/0/0/-".
	 */
	static void resolveRemotePath(String[] arr) {
		int fileType = fileType(arr[0]);
		if (fileType == 1)
			arr[1] = BitmapDocument.toPositionString(new File(arr[0]), arr[1]);
		else
			arr[1] = arr[1] + "/0/0/-";
	}

	/**
	 * Opens the shortcut list, or goes straight to the home folder when there are no favorites.
	 * Row 0 is always the home folder; the other rows show each favorite's display path when one
	 * is known. Long pressing a favorite offers to delete it; row 0 cannot be deleted.
	 */
	private void showShortcuts() {
		if (favorites == null) {
			fileListFragment.setCurrentDir(homeDir);
			return;
		}
		// comps keeps the raw lines, so a selection reads the stored path even when a display path
		// is shown.
		String[] comps = favorites.split("\n");
		String[] values = new String[comps.length + 1];
		values[0] = getString(ResourceIds.gohome) + '\t' + homeDir.getAbsolutePath();
		int i = 1;
		for (String entry : comps) {
			String[] parts = entry.split("\t");
			String path = PathUtil.getDisplayPath(this, parts[1]);
			if (path != null)
				values[i] = parts[0] + '\t' + path;
			else
				values[i] = entry;
			i++;
		}
		new ListMenuDialog(this, getString(ResourceIds.shortcut), values, 0, null, false, true) {
			@Override
			public void onItemSelected() {
				// A remote favorite opens in the background; everything else, home included, opens
				// as a local folder through resolveFolder.
				if (selectedIndex > 0) {
					String[] parts = comps[selectedIndex - 1].split("\t");
					CloudFile target = PathUtil.toCloudFile(MainActivity.this, parts[1], true);
					if (target.type() > DavConstants.FLAG_BIT16_B) {
						AppUtils.runInBackground(new Runnable() {
							@Override
							public void run() {
								fileListFragment.showOptions(target, true, false, true);
							}
						}, MainActivity.this);
						return;
					}
				}
				fileListFragment.setCurrentDir(resolveFolder(new File(values[selectedIndex].split("\t")[1])));
			}

			@Override
			public void onListCreated() {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						AppUtils.vibrateShort(MainActivity.this);
						// Row 0 only explains in a toast that it cannot be deleted.
						if (position == 0)
							Toast.makeText(MainActivity.this, ResourceIds.shortcut_warn, Toast.LENGTH_SHORT).show();
						else {
							close();
							// The key passed to removeShortcut is the name field, the same field
							// removeShortcut compares.
							final String key = values[position].split("\t")[0];
							new MessageDialog(MainActivity.this, getString(ResourceIds.shortcut_del2), getString(ResourceIds.shortcut_del).replace("{0}", key)) {
								@Override
								public void onConfirmed() {
									removeShortcut(key, MainActivity.this);
								}
							}.resizeDialog();
						}
						return true;
					}
				});
			}
		}.show();
	}

	/**
	 * Returns the file to open after file, or null. Remote storages are searched through their
	 * listing, with an image looking at the next item in its parent and other files at the next
	 * item in their own listing. A found entry is revealed in the file list and returned as its
	 * local file. Local files go through buildPath.
	 */
	final File resolveFile(File file, String ext, String param, boolean multi, boolean remote) {
		if (remote) {
			CloudFile cfile0 = PathUtil.toCloudFile(this, file.getAbsolutePath(), false);
			if (cfile0 == null) return null;
			CloudFile cfile;
			if (AppUtils.isImageExtension(ext)) {
				cfile = PathUtil.findNextInParent(cfile0.parent(), null);
			} else {
				ArrayList<CloudFile> fileList = new ArrayList<>();
				int reason = PathUtil.listChildren(cfile0, fileList);
				// A nonzero low byte from listChildren means the listing failed; the toast is
				// posted to the UI thread because this may run in the background.
				if ((reason & 0xFF) > 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, ResourceIds.cannotconnect2, Toast.LENGTH_SHORT).show();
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
		// param is only used on this local path.
		return buildPath(file, ext, param);
	}

	/**
	 * Builds a "v3:" recent entry from a split older entry: the path, the position converted by
	 * BitmapDocument.toPositionString, then the remaining fields unchanged.
	 */
	private static String encodeRemoteInfo(String[] arr) {
		StringBuilder builder = new StringBuilder("v3:" + arr[0] + '\t' + BitmapDocument.toPositionString(new File(arr[0]), arr[1]));
		int length = arr.length;
		for (int i = 2; i < length; i++)
			builder.append('\t').append(arr[i]);
		return builder.toString();
	}

	/**
	 * Returns the first matching file in the folder that follows file among its siblings. Siblings
	 * are filtered by mode, sorted together with file, and the one after it is listed with filter.
	 * It returns null when there is no parent, no following folder, or that folder has no match;
	 * further folders are not tried.
	 */
	private File findAdjacentFile(File file, final FileFilter filter) {
		if (file == null) return null;
		File parent = file.getParentFile();
		if (parent == null) return null;
		final String filePath = file.getName();
		// Mode 2 needs at least two characters in the folder name, since half of it becomes the
		// prefix.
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
				// Mode 2 accepts folders with names under 4 characters, or sharing the first-half
				// prefix with a length within 2, and entries whose numeric name is larger.
				// Example: "vol2" accepts "vol3".
				if ((nextAlgorithm & ~0xFFFF00) == 2) {
					boolean isDir = f.isDirectory();
					String fName = f.getName();
					if (isDir && (fName.length() < 4 || fName.startsWith(fn) && Math.abs(fName.length() - filePath.length()) < 3))
						return true;
					if (val2 != null) {
						try {
							return Integer.parseInt(fName) - val2 > 0;
						} catch (Exception e) {}
					}
				} else {
					// Other modes accept every folder, dot-folders only when fileFilter2 bit
					// 0x200000 is set.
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
			// file is added so its position is known after sorting.
			if (!fileArray.contains(file))
				fileArray.add(file);
			try {
				Collections.sort(fileArray, fileComparator);
			} catch (Exception e) {}
			final int pos = fileArray.indexOf(file) + 1;
			// pos 0 would mean file was not found; pos at the end means file was last.
			if (pos < fileArray.size() && pos != 0) {
				file = fileArray.get(pos);
				fileList = file.listFiles(filter);
				if (fileList != null && fileList.length > 0) {
					List<File> fileArray2 = Arrays.asList(fileList);
					try {
						Collections.sort(fileArray2, fileComparator);
					} catch (Exception e) {}
					// On page 0 the list moves to the folder the next file comes from.
					if (pager.getCurrentItem() == 0)
						fileListFragment.setCurrentDir(file);
					return fileArray2.get(0);
				}
			}
		}
		return null;
	}
    /**
     * The SD-card button, kept across shortcut rebuilds and shown only while storage roots exist.
     */
    private static View placeholderView;
    /**
     * Saved as "filefilter"; bit 0x200000 lets folder searches include dot-folders.
     */
    public static int fileFilter2;
    /**
     * Reader for the archive or epub handed to the text viewer; openWithType clears it and
     * startTextViewer sets it.
     */
    static ReadableSource archiveReader;
    static boolean reloadPending;
    static boolean restartPending;
    static boolean firstLaunch;
    static boolean storageChanged;
    static long lastCheckMillis;
    public static String restoreName;
    public static String marubakPath;
    /**
     * Maps a location to its saved list position string; filled before a viewer starts and from
     * "mydir-pos" at start.
     */
    static HashMap pageStates = new HashMap<>();
    /**
     * Highest backup format version a restore accepts; showRestoreDialog refuses backups with a
     * larger number.
     */
    static int minBackupVersion = 3;
    int lastOffset;

    /**
     * Builds a "v3:" entry from split parts: the path, the position with "/0/0/-" appended, then
     * the other fields. Example: ["/a.txt","120","x"] gives "v3:/a.txt\t120/0/0/-\tx".
     */
    private static String formatV3Entry(String[] parts) {
        StringBuilder sb = new StringBuilder("v3:" + parts[0] + "\t" + parts[1] + "/0/0/-");
        for(int x=2;x<parts.length;x++) sb.append('\t').append(parts[x]);
        return sb.toString();
    }

    // 1: stored with a v2:/v3: prefix, 2: stored without prefix, 0: not in the recent list
    static int findBookmarkKind(String key) {
        if(lastFiles != null) {
            for(StringTokenizer st = new StringTokenizer(lastFiles,"\n");st.hasMoreTokens();) {
                String entry = st.nextToken();
                // Only the first tab field, the path with any prefix, is compared.
                entry = entry.split("\t")[0];
                if((entry.startsWith("v2:") || entry.startsWith("v3:")) && key.equals(entry.substring(3))) return 1;
                if(key.equals(entry)) return 2;
            }
        }
        return 0;
    }

    // Converts old recent entries and bookmark keys; entries whose files are gone are removed and grouped for the backup lists
    static void migrateBookmarks(SharedPreferences prefs, boolean resume, Context context) {
        // Rewrites the recent list. Entries whose file exists (non-zero length) or lies on a
        // server are kept up to the recent limit, "v2:" entries becoming "v3:". Bookmarks stored
        // under the file name move to keys under the full path. Entries whose file is gone lose
        // their bookmarks and read marks and are grouped per storage for the backup lists.
        if(lastFiles != null) {
            StringBuilder newLastFiles = new StringBuilder();
            SharedPreferences.Editor edit = prefs.edit();
            // Entries beyond this count are still processed for their bookmarks but are not kept
            // in the list.
            int count = ImageViewActivity.maxRecentCount();
            HashMap remoteGroups = new HashMap();
            ArrayList<File> remoteFiles = new ArrayList<>();
            int kept = 0;
            for(StringTokenizer st = new StringTokenizer(lastFiles,"\n");st.hasMoreTokens();) {
                String token = st.nextToken(); String[] sp;
                // Only "v2:" entries are rewritten; "v3:" and unprefixed entries are kept as they
                // are.
                boolean v2 = token.startsWith("v2:");
                if(v2 || token.startsWith("v3:")) sp = token.substring(3).split("\t");
                else sp = token.split("\t");
                File bm = new File(sp[0]);
                String filename = bm.getName();
                int ft = fileType(filename);
                String data;
                long size = bm.length();
                // File.length returns 0 for a missing file, so a local entry survives only if its
                // file exists and is not empty.
                if(size > 0 || PathUtil.isServerPath(context, sp[0])) {
                    if (v2) {
                        data = ft == 1 ? encodeRemoteInfo(sp) : formatV3Entry(sp);
                    } else data = token;
                    if (kept < count) newLastFiles.append('\n').append(data);

                    // An old image bookmark takes precedence over an old text bookmark; each is
                    // converted with joinTabSeparated.
                    String img = prefs.getString("bookmark4-" + filename, null);
                    if (img != null) edit.putString("bm-img-" + sp[0], joinTabSeparated(img));
                    else {
                        String txt = prefs.getString("bookmark-" + filename, null);
                        if (txt != null) edit.putString("bm-txt-" + sp[0], joinTabSeparated(txt));
                    }
                    kept++;
                } else {
                    // A missing file loses its bookmarks and read mark, and its cached copy is
                    // deleted in the background below.
                    edit.remove("bm-img-" + sp[0]);
                    edit.remove("bm-txt-" + sp[0]);
                    ReadCache.unmark(sp[0], true);
                    remoteFiles.add(new File(sp[0]));
                    // Missing entries on a known storage are collected per storage key for
                    // BackupUtils.writeBackupFiles.
                    String groupKey = BackupUtils.findMissingStorage(sp[0]);
                    if(groupKey != null) {
                        ArrayList group = (ArrayList) remoteGroups.get(groupKey);
                        if(group == null) {
                            group = new ArrayList();
                            remoteGroups.put(groupKey, group);
                        }
                        if (v2) {
                            data = ft == 1 ? encodeRemoteInfo(sp) : formatV3Entry(sp);
                        } else data = token;
                        if(data.startsWith("v3:")) group.add("(i)" + data.substring(21));
                        else group.add("(t)" + data.substring(18));
                    }
                }
                // The old per-name bookmark keys are removed for every entry, kept or not.
                edit.remove("bookmark4-" + filename);
                edit.remove("bookmark-" + filename);
            }
            // The rewritten list is saved in the same editor.
            lastFiles = newLastFiles.length() > 0 ? newLastFiles.substring(1) : null;
            saveSettings(edit);
            edit.apply();
            // Backup lists and cache deletion run in the background only when something was
            // removed.
            if(remoteGroups.size() > 0 || remoteFiles.size() > 0) {
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        BackupUtils.writeBackupFiles(remoteGroups);
                        for(File remoteFile:remoteFiles) AppUtils.deleteCacheFor(remoteFile, context);
                    }
                },null);
            }
        }
    }

    /**
     * Back mode 3 for a local folder: finds the storage root the path lies under (the primary
     * external storage if none matches). A path below the root moves the list to its parent; at
     * the root the exit dialog opens instead.
     */
    private void openParentFolder(File file) {
        String defPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String p = file.getAbsolutePath();
        if(DriveChooser.files != null && DriveChooser.files.size() > 0) {
            for(File root:(List<File>) DriveChooser.files) {
                if (p.startsWith(root.getAbsolutePath())) {
                    defPath = root.getAbsolutePath();
                    break;
                }
            }
        }

        // Example: root "/storage/X" and path "/storage/X/a" give the parent "/storage/X"; path
        // "/storage/X" itself gives the exit dialog.
        if(p.length() > defPath.length()) AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                fileListFragment.navigateTo(new File(p).getParentFile(), false, 400);
            }
        },MainActivity.this);
        else dismissDialogs();
    }

    /**
     * Passes the sign-in result to SignInSuccessListener; backup is true for request 31 and false
     * for 32.
     */
    private void handlePickResult(Intent data,boolean backup) {
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new SignInSuccessListener(this, backup));
    }
    /**
     * Offers once to restore from "marubak.txt" in the external storage root. When the file is
     * readable, the guide bit is set and a full restore (type 5) is offered. Otherwise, after more
     * than 10 counted runs, the bit is set anyway and the check stops.
     */
    private void checkMarubakRestore() {
        if((guide & 0x40000000) == 0) {
            final File marubakFile;
            marubakFile = new File(Environment.getExternalStorageDirectory(),"marubak.txt");
            if(marubakFile.canRead()) {
                guide |= 0x40000000;
                savePreferences(MainActivity.this);
                new MessageDialog(MainActivity.this,getString(ResourceIds.restore),
                        getString(ResourceIds.restore_maru), getString(ResourceIds.execute)){
                    @Override
                    public void onConfirmed() {
                        runRestore(marubakFile, getString(ResourceIds.restore_all), 5);
                    }
                }.resizeDialog();
            } else if (runCount > 10) {
                guide |= 0x40000000;
                savePreferences(this);
            }
        }
    }

    /**
     * Returns the installed plugin packages among two fixed names, or null when neither is
     * installed. getPackageInfo throws NameNotFoundException for a missing package, which counts
     * as not installed.
     */
    static String[] findPluginPackages(Activity activity) {
        boolean pa1 = false, pa2 = false;
        try {
            pa1 = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi",0) != null;
        } catch(PackageManager.NameNotFoundException ne) {
        }
        try {
            pa2 = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi_v7",0) != null;
        } catch(PackageManager.NameNotFoundException ne) {

        }
        if(pa1 && pa2) return new String[] {"plugin.dorvitra.armeabi","plugin.dorvitra.armeabi_v7"};
        else if(pa1) return new String[] {"plugin.dorvitra.armeabi"};
        else if(pa2) return new String[] {"plugin.dorvitra.armeabi_v7"};
        return null;
    }

    /**
     * Asks through QuestionActivity whether to open a file, under request 0. For a non-local
     * parent it returns silently when the storage is unavailable or has no known entry. The
     * optional second file and the final flag are sent as "file2" and "next".
     */
    void openQuestion(File firstOrSelectedFile, File secondFile, String message, boolean detectEncoding) {
        File file = firstOrSelectedFile.getParentFile();
        Item item = PathUtil.toCloudFile(this, file.getAbsolutePath(), true);
        if(item.type() > DavConstants.TYPE_LAST_LOCAL) {
            if (item.type() == DavConstants.TYPE_UNAVAILABLE) return;
            if (PathUtil.findEntry(this, file.getAbsolutePath()) == null) return;
        }

        Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
        // NO_HISTORY keeps the question out of the back stack once it closes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file",firstOrSelectedFile.getAbsolutePath());
        if(secondFile != null) intent.putExtra("file2",secondFile.getAbsolutePath());
        intent.putExtra("msg",message);
        intent.putExtra("next",detectEncoding);
        intent.putExtra("width", decorView.getWidth());

        startActivityForResult(intent,0);
    }

    /**
     * Chooses a viewer by file type: text and epub go to the text viewer, images and pdf to the
     * image viewer, other types to an external app. Archives use the last viewer when external is
     * set; otherwise the viewer their recent entry points to, the user's answer, or the stored
     * default.
     */
    void openFile(File file, String ft, boolean checkBookmark, boolean external) {
        int type = fileType(file.getName());
        if(type == 2 || type == 16) {
            openWithType(file, ft, checkBookmark, external, type, 2, false);
        } else if(type == 1 || type == 8) {
            openWithType(file, ft, checkBookmark, external, type, 1, false);
        } else if(type == 0) {
            openWithType(file, ft, checkBookmark, external, type, 0, false);
        } else if(external) {
            // openMode still holds the viewer used last.
            openWithType(file, ft, checkBookmark, external, type, openMode, false);
        } else {
            // a file already in the recent list opens in the viewer it was stored with
            int i = findBookmarkKind(file.getAbsolutePath());
            int useJson;
            if(i == 2) useJson = 2;
            else if(i == 1) useJson = 1;
            else if((optionFlags & 0x100) != 0) {
                // Option bit 0x100 asks each time: the confirm button opens the image viewer,
                // decline the text viewer, and the extra button the structure view.
                ProgressDialogs.dismissAll();
                // ask which viewer to use
                new PromptDialog(this, getString(ResourceIds.askviewer), getString(ResourceIds.askviewer_desc), getString(ResourceIds.imageviewer), getString(ResourceIds.textviewer), getString(ResourceIds.extract), true, true) {
                    @Override
                    public void onOtherDismiss() {
                        // The extra button opens StructureActivity for the file without choosing a
                        // viewer.
                        if(extraPressed) {
                            Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                            intent.putExtra("file", file);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("width", MainActivity.this.decorView.getWidth());
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    @Override
                    public void onConfirmed() {
                        // With "show again" unchecked, the image choice is stored by clearing both
                        // 0x100 and 0x80.
                        if(!isShowAgainChecked()) {
                            optionFlags &= ~0x100;
                            optionFlags &= ~0x80;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, ResourceIds.selectviewer, Toast.LENGTH_SHORT).show();
                        }
                        openWithType(file, ft, checkBookmark, external, type, 1, false);
                    }

                    @Override
                    public void onDeclined() {
                        // The text choice clears 0x100 and sets 0x80, which the else branch below
                        // then follows.
                        if(!isShowAgainChecked()) {
                            optionFlags = (optionFlags & ~0x100) | 0x80;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, ResourceIds.selectviewer, Toast.LENGTH_SHORT).show();
                        }
                        openWithType(file, ft, checkBookmark, external, type, 2, false);
                    }
                }.resizeDialog();
                return;
            } else useJson = (optionFlags & 0x80) != 0 ? 2 : 1;
            // Without asking, bit 0x80 selects the text viewer (2) and its absence the image
            // viewer (1).
            openWithType(file, ft, checkBookmark, external, type, useJson, false);
        }
    }
    /**
     * Opens a file with base mode 1 (image viewer), 2 or 4 (text viewer, 4 for editing) or
     * anything else (another app). Archives, and epub for the text viewer, are prepared on a
     * background thread behind a progress dialog; other files open on the calling thread.
     */
    public void openWithType(final File file, final String ft, final boolean checkBookmark, final boolean external, final int type, final int baseMode, final boolean initPage) {
        // State left from an earlier open is dropped before a new one starts.
        pendingTask = null;
        archiveReader = null;
        // openViewer receives checkBookmark as forceLast, external as jumpNext, type as mode and
        // initPage as exactMatch.
        if(baseMode == 1) {
            openMode = 1;
            if (type == 4) {
                final Dialog dialog = ProgressDialogs.getPleaseOrExternal(this);
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        openViewer(file, ft, checkBookmark, external, type, initPage, dialog);
                    }
                },MainActivity.this);
            } else openViewer(file, ft, checkBookmark, external, type, initPage, null);
        } else if(baseMode == 2 || baseMode == 4) {
            // Base mode 4 also records the text viewer.
            openMode = 2;
            if(type == 4 || type == 16) {
                ProgressDialogs.getPleaseOrExternal(this);
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        startTextViewer(file, ft, external, type, baseMode);
                    }
                },this);
            } else startTextViewer(file, ft, external, type, baseMode);
        } else {
            // hand the file to another app
            ProgressDialogs.dismissAll();
            // The MIME type comes from the extension and may be null; the content uri comes from
            // the ".files" FileProvider under the package name.
            try {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String newMimeType = mime.getMimeTypeFromExtension(AppUtils.getFileExtension(file.getName()));
                // FLAG_GRANT_READ_URI_PERMISSION lets the other app read the content uri.
                intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".files", file), newMimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
                // The list position is remembered only when the other app started.
                pageStates.put(currentLocation, fileListFragment.getCurrentPath());
            } catch(Throwable th) {
                Toast.makeText(MainActivity.this, ResourceIds.cannotexpress, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Adds a shortcut to another app. The icon is loaded first, and PathUtil.addStorage returns
     * false when the app was already added, which shows a warning instead.
     */
    void addAppShortcut(AppInfo selectInfo) {
        Bitmap bmp = PathUtil.loadAppIcon(this, selectInfo.pkg, getStorageItemHeight());
        if (PathUtil.addStorage(selectInfo.name, "app://" + selectInfo.pkg)) {
            bitmapCache.put(selectInfo.pkg, bmp);
            refreshShortcuts();
            Toast.makeText(MainActivity.this, getString(ResourceIds.addotherapp2).replace("{0}", selectInfo.name), Toast.LENGTH_SHORT).show();
            reloadPages();
        } else new MessageDialog(this, getString(ResourceIds.warning), getString(ResourceIds.alreadyadded).replace("{0}", selectInfo.name), false, false).resizeDialog();
    }
    /**
     * Shows the guide about moving shortcuts until it is marked shown. The mark is set only when
     * needsStoragePermission returns false, so in portrait, where it opens its help screen, the
     * guide comes back next time.
     */
    void reloadPages() {
        if((guide & 0x800000) == 0) {
            MessageDialog md = new MessageDialog(MainActivity.this, getString(ResourceIds.guide), getString(ResourceIds.moveguide),null,false,false,true,null,false) {
                @Override
                public void onConfirmed() {
                    if (!needsStoragePermission()) {
                        guide |= 0x800000;
                        savePreferences(MainActivity.this);
                    }
                }
            };
            md.resizeDialog();
        }
    }
    void refreshStorageState() {
        // Restores the read cache when adShowing is false, or when recent files exist but the
        // cache is empty; adShowing then holds whether the restore succeeded.
        if(!adShowing || lastFiles != null && ReadCache.cacheSize() == 0) adShowing = ReadCache.restore(this);
    }

    /**
     * Rebuilds the shortcut buttons from remoteInfo. Lines whose button cannot be built are
     * removed from remoteInfo, which is saved, and their labels are listed in a warning.
     */
    void refreshShortcuts() {
        // Removing from the end keeps the indexes of the children not yet visited; the SD-card
        // button stays.
        for (int a = buttonContainer.getChildCount() - 1; a >= 0; a--) {
            View c = buttonContainer.getChildAt(a);
            if (c != placeholderView) buttonContainer.removeView(c);
        }
        if(remoteInfo != null) {
            Resources res = getResources();
            int w = res.getDimensionPixelSize(DimenIds.maru_storage_icon_w);
            int h = res.getDimensionPixelSize(DimenIds.maru_storage_icon_h);
            float textSize = res.getDimensionPixelSize(DimenIds.maru_icon_text_size);

            String[] pl = remoteInfo.split("\n");
            ArrayList als = new ArrayList();
            ArrayList alf = new ArrayList();
            for (int a = 0; a < pl.length; a++) {
                String[] info = pl[a].split("\t");
                // Lines without a tab are skipped but stay in remoteInfo.
                if(info.length < 2) continue;
                Item item = PathUtil.findItem(info[1], this);
                if(addEntryButton(item, info[0], res, w, h, textSize, a, pl.length)) als.add(pl[a]);
                else alf.add(info[0]);
            }
            if(alf.size() > 0) {
                // keep only the shortcuts that could be added and report the rest
                String newRemoteInfo = null;
                StringBuilder sb = new StringBuilder();
                // When nothing could be added, remoteInfo becomes null.
                if(als.size() > 0) {
                    for(String s:(ArrayList<String>) als) sb.append('\n').append(s);
                    newRemoteInfo = sb.substring(1);
                }
                MainActivity.remoteInfo = newRemoteInfo;
                savePreferences(MainActivity.this);
                sb.setLength(0);
                for(String s:(ArrayList<String>) alf) sb.append('\n').append(s);
                new MessageDialog(this, getString(ResourceIds.warning), AppUtils.formatDoubleNewline(getString(ResourceIds.shortcutnotadd) + "\n\n" + sb.substring(1)), getString(ResourceIds.ook), getString(ResourceIds.info)) {
                    @Override
                    public void onDismissed() {
                        if(neutralClicked) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/notice/222852614784"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                }.resizeDialog();
            }
        }
    }
    // Returns a readable folder for f: f itself, its parent, or the home folder
    File resolveFolder(File f) {
        // An unreadable or null folder is replaced. A folder that is an ancestor of the external
        // storage path (its path starts that path) is returned as is. A USB-root path is returned
        // only if BookContent finds a document for it, else null. Otherwise a readable parent is
        // returned, or the home folder. The toasts are posted to the UI thread.
        if(f == null || !f.canRead()) {
            String fn;
            if(f != null) {
                String p = f.getAbsolutePath();
                if(f.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(p) == 0) return f;
                if(BookContent.isInUsbRoot(p)) {
                    if(BookContent.findDocument(f, false) != null) return f;
                    else return null;
                }
                fn = f.getName();
                f = f.getParentFile();
                // Example: "/s/Books/gone" with a readable "/s/Books" returns the parent and names
                // "gone" in a toast. While permission is awaited the parent is not used and the
                // home folder is returned.
                if(f != null && f.canRead() && !awaitingPermission) {
                    final String label = fn;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(ResourceIds.notexist).replace("{0}", label), Toast.LENGTH_LONG).show();
                        }
                    });
                    return f;
                }
            } else fn = "?";

            final String label = fn;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(ResourceIds.moveinitial).replace("{0}", label), Toast.LENGTH_LONG).show();
                }
            });
            // Null input shows "?" as the name.
            return homeDir;
        } else return f;
    }
    /**
     * Restarts the app. The intent is kept in pendingIntent, this activity finishes, and after 300
     * ms the launch intent of a fixed package name starts with CLEAR_TOP. A non-null intent adds
     * "force-launch", which initialize reads into flagR.
     */
    void applySettingsChange(Intent intent) {
        pendingIntent = intent;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage("neo.maru");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if(intent != null) launchIntent.putExtra("force-launch",true);
                startActivity(launchIntent);
            }
        },300);
        finish();
    }

    // shows the notice at most once a day
    void checkDailyNotice() {
        // The day key is the date in yyyyMMdd format; currentPath holds the day of the last
        // notice.
        String df = new SimpleDateFormat("yyyyMMdd").format(new Date(BackupUtils.now()));
        // The notice needs more than two counted runs; the day key changes at most once per day.
        if(!df.equals(currentPath) && runCount > 2) {
            currentPath = df;
            // Also blocks openLastFiles for this instance.
            created = true;
            BackupUtils.showBackupMoveDialog(MainActivity.this, getString(ResourceIds.maruviewerend2), AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5)), false, false);
        }
    }
    /**
     * Runs a restore behind a waiting dialog; type is the restore kind, 5 meaning everything.
     */
    void runRestore(File onlineFile, String title, int type) {
        AppUtils.showWaitingDialog(this, new BackupShowListener(this, onlineFile, type, title));
    }

    /**
     * Shows the outcome of reading a backup before restoring. A null err shows the read failure. A
     * backup format version vdt[1] above minBackupVersion is refused with both numbers shown.
     * Otherwise a ProgressDialog summarises the kind, version, vdt[0] labelled AOS and the text in
     * err, and runs the restore.
     */
    void showRestoreDialog(String verAndDate, final File bopFile, String err, final int[] vdt, final int resType) {
        // A file named like the fixed local backup counts as local, which selects the local or
        // remote titles.
        final boolean localFile = bopFile.getName().equals(BackupUtil.backupFileName);
        if(err == null) {
            MessageDialog md = new MessageDialog(this, getString(localFile? ResourceIds.restore : ResourceIds.remoterestore), getString(ResourceIds.restore_fail2), getString(ResourceIds.ook), false, false);
            md.resizeDialog();
        } else {
            if(minBackupVersion < vdt[1]) {
                // backup made by a newer version
                MessageDialog md = new MessageDialog(this, getString(localFile ? ResourceIds.restore : ResourceIds.remoterestore), getString(ResourceIds.restore_fail4).replace("{0}", String.valueOf(vdt[1])).replace("{1}", String.valueOf(minBackupVersion)), getString(ResourceIds.ook), false, false);
                md.resizeDialog();
            } else {
                // Restore types 0 to 4 name their parts; any other value names the full restore.
                String resTypeStr = getString(resType == 0 ? ResourceIds.restore_settings : resType == 1 ? ResourceIds.restore_history : resType == 2 ? ResourceIds.restore_history2 : resType == 3 ? ResourceIds.restore_history3 : resType == 4 ? ResourceIds.restore_history4 : ResourceIds.restore_all);
                // The second byte of themeFlags is passed on for the dialog style.
                final int ls = themeFlags & 0xFF00;
                final MessageDialog pd = new ProgressDialog(this, this, verAndDate, AppUtils.formatDoubleNewline(getString(ResourceIds.restorestart) + "\n\n" + getString(ResourceIds.backtype) + ": " + resTypeStr + "\n" + getString(ResourceIds.backuver) + ": " + vdt[1] + ".0\nAOS: " + vdt[0] + "\n" + err), getString(ResourceIds.execute), false, false, true, null,false, ls,  bopFile, resType, localFile, vdt, verAndDate);
                // Adds a check option labelled with the restoresdcard string, initially unchecked.
                pd.setShowAgain(getString(ResourceIds.restoresdcard),false);
                pd.resizeDialog();
            }
        }
    }

    /**
     * Leaves select mode: page 0 dismisses its selection, page 1 gets onResume2.
     */
    void refreshCurrentPage() {
        selectMode = false;
        if(pager.getCurrentItem() == 0) {
            if(fileListFragment != null) fileListFragment.dismiss();
        } else if(pager.getCurrentItem() == 1) {
            if(folderFragment != null) folderFragment.onResume2();
        }
    }


    /**
     * Only shows the install prompt for WebDAV; uri is not used.
     */
    void openWebDav(String uri) {
        BackupUtils.promptInstall(this, "WebDAV");
    }

    // returns the storage list from before the reload
    List loadStorageList(boolean force) {
        // Storage roots are listed only the first time or when forced; the old list is returned
        // even when replaced.
        List dl = DriveChooser.files;
        if(dl == null || force) DriveChooser.files = UsbStorageHelper.listStorageRoots(this);
        // The SD-card button is visible only while at least one root exists.
        if(placeholderView != null) placeholderView.setVisibility(DriveChooser.files.size() > 0 ? View.VISIBLE : View.GONE);
        return dl;
    }

    /**
     * Adding a storage is refused in multi-window mode. The add screen returns the new URL under
     * request 22 (Dropbox); openAddFtp below uses request 20.
     */
    void openAddDrop(String preloadName) {
        if(isInMultiWindowMode()) Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(MainActivity.this, AddDropActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("name", preloadName);
            startActivityForResult(intent, 22);
        }
    }
    void openAddFtp(String preloadName) {
        if(isInMultiWindowMode()) Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(MainActivity.this, AddFtpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("name",preloadName);
            startActivityForResult(intent, 20);
        }
    }
	/**
	 * The folder-access dialog on screen, if any; onConfigurationChanged dismisses it.
	 */
	static PermissionDialog infoDialog;
	public static int dialogFlags;
	static int lockOrientation;
	/**
	 * Set while a page is in selection mode; Back, onPause, onResume and refreshCurrentPage clear
	 * it.
	 */
	static boolean selectMode;
	static int lastTab;
	static long lastSaveMillis;
	public static int columnCount;
	public static int viewMode;
	ViewGroup panelBox;
	boolean saved;
	boolean awakened;
	boolean dialogShown;
	/**
	 * The open drive list, rebuilt by onConfigurationChanged when it is showing.
	 */
	DriveChooser cloudHelper;
	boolean searchShown;
	int scrollOffset;

	void openAddGDrive(String path) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddGDriveActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 24);
	}
	/**
	 * Group-type Microsoft accounts (bit FLAG_BIT134M or FLAG_BIT268M on parent) only get an
	 * install prompt; others open the add screen under request 27.
	 */
	void openAddOneDrive(String path, CloudFile parent) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isGroup = (parent.type() & DavConstants.FLAG_BIT134M) != 0 || (parent.type() & DavConstants.FLAG_BIT268M) != 0;
		if (isGroup) {
			BackupUtils.promptInstall(this, getString(ResourceIds.unsupportms));
			return;
		}
		Intent i = new Intent(this, AddMSOnedriveActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 27);
	}
	/**
	 * Lists the eight storage kinds with icons in the same order; the index picks the add method,
	 * with any index above 6 adding another app.
	 */
	void showAddMenu() {
		final Resources res = getResources();
		final Bitmap[] icons = new Bitmap[8];
		final String title = getString(ResourceIds.addotherapp);
		final String[] menuItems = new String[] {getString(ResourceIds.addftp), getString(ResourceIds.addsftp), getString(ResourceIds.addsmb),
			getString(ResourceIds.adddav), getString(ResourceIds.adddrop), getString(ResourceIds.addgdr), getString(ResourceIds.addoned),
			getString(ResourceIds.addapp)};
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
			public void onItemSelected() {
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
	/**
	 * Asks for sign-in again for the storage of path, using the FLAG_BIT16384 type.
	 */
	void openCloudFolder(String path) {
		OneDriveAuth.showReauthDialog(this, PathUtil.getStorageUrl(path), null, DavConstants.FLAG_BIT16384);
	}
	void openAddSftp(String path) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddSftpActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("name", path);
		startActivityForResult(i, 25);
	}
	/**
	 * Runs first the help screen (guide bit 24), then on a later call the storage help (bit 25).
	 */
	void showSetupOnce() {
		if ((guide & 1<<24) == 0) {
			guide |= 1<<24;
			MainActivity.savePreferences(this);
			openHelpScreen();
		} else if ((guide & 1<<25) == 0) {
			// The return value is not needed here; needsStoragePermission marks bit 25 itself.
			needsStoragePermission();
		}
	}
	void openAddSmb(String path) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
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
	/**
	 * Opens the first-run settings under request 30; a result with "changed" restarts the app,
	 * otherwise the last file may be offered.
	 */
	void openHelpScreen() {
		Intent i = new Intent(this, InitSettings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 30);
	}
	// Stores the current folder and list position so they can be restored on the next start.
	void releaseResources() {
		// A canceled instance does not overwrite the stored state.
		if (canceled) return;
		try {
			SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
			saveSettings(editor);
			Item location = currentLocation;
			if (location != null) {
				// The type of the current location decides which class it is cast to for its path;
				// exact types are checked first, then flag bits, and local folders fall through to
				// File.
				editor.putString("mydir",
					location.type() == DavConstants.TYPE_FTP ? ((FtpFile) currentLocation).getAbsolutePath()
					: currentLocation.type() == DavConstants.TYPE_SFTP ? ((RemoteFile2) currentLocation).getAbsolutePath()
					: currentLocation.type() == DavConstants.TYPE_SMB ? ((RemoteFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DAV) != 0 ? ((DavFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DOCUMENT) != 0 ? ((DocumentEntry) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_BIT16384) != 0 ? ((OneDriveFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_NDRIVE) != 0 ? ((OneDriveFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_DROPBOX) != 0 ? ((DropboxFile) currentLocation).getAbsolutePath()
					: (currentLocation.type() & DavConstants.FLAG_GDRIVE) != 0 ? ((DriveFile) currentLocation).getAbsolutePath()
					: ((File) currentLocation).getAbsolutePath());
			}
			// Without a file list the old "mydir-pos" is kept.
			FileBrowserCallback list = fileListFragment;
			if (list != null) {
				editor.putString("mydir-pos", list.getCurrentPath());
			}
			editor.apply();
			// Marks that the state has been stored.
			saved = true;
		} catch (Exception e) {
			// Any failure while saving is sent as an error report.
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}
	/**
	 * Marks guide bit 25 as shown and saves, then in portrait only opens a help image sized to the
	 * storage panel and returns true; in landscape it returns false.
	 */
	boolean needsStoragePermission() {
		guide |= 1<<25;
		savePreferences(this);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent i = new Intent(this, HelpActivity.class);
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
	/**
	 * Same as openAddSmb but without a preset name.
	 */
	public void addSmb(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, AddSmbActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, 21);
	}
	public void addDav(View source) {
		BackupUtils.promptInstall(this, getString(ResourceIds.adddav));
	}
	/**
	 * Starts the Dropbox authorisation and sets dropRequested, so the next resume opens the add
	 * dialog.
	 */
	public void addDrop(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		DropboxSession.startAuth(this);
		dropRequested = true;
	}
	/**
	 * The result comes back under request 23, where a successful sign-in reaches
	 * GoogleDriveSession.onSignedIn.
	 */
	public void addGDrive(View source) {
		GoogleDriveSession.startSignIn(this, 23/*GDRIVE_REQUEST*/);
	}
	/**
	 * Private accounts get a token in the background; the group choice only shows an install
	 * prompt.
	 */
	public void addOneDrive(View source) {
		if (isInMultiWindowMode()) {
			Toast.makeText(this, ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
			return;
		}
		MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.addoned), getString(ResourceIds.selectaccounttype),
			getString(ResourceIds.account_private), getString(ResourceIds.account_group)) {
			@Override
			public void onConfirmed() {
				OneDriveAuth.acquireTokenInBackground(MainActivity.this, false);
			}
			@Override
			public void onDismissed() {
				if (neutralClicked) BackupUtils.promptInstall(MainActivity.this, MainActivity.this.getString(ResourceIds.account_group));
			}
		};
		dialog.onReady();
		dialog.resizeDialog();
	}
	/**
	 * Offers system apps or downloaded apps through showOptionsDialog; the extra button opens a
	 * help page.
	 */
	public void addOther(View source) {
		PromptDialog dlg = new PromptDialog(this, getString(ResourceIds.addapp), getString(ResourceIds.addotherapp_desc),
			getString(ResourceIds.systemapp), getString(ResourceIds.downloadapp), getString(ResourceIds.info), false, true) {

			@Override
			public void onConfirmed() {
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

	/**
	 * Deletes the checked items of page 0. On a remote location they are converted to storage
	 * entries for a delete confirmation. Items on a listed USB storage first need write access.
	 * Local items get the file delete dialog. Nothing happens outside select mode or with nothing
	 * checked.
	 */
	public void deleteAll(View source) {
		if (selectMode && pager.getCurrentItem() == 0) {
			List<File> files = fileListFragment.getCheckedFiles();
			if (files.size() == 0) return;
			else if (currentLocation != null && currentLocation.type() > DavConstants.FLAG_BIT4) {
				List<Item> refs = new ArrayList<>();
				for (File temp : files) refs.add(PathUtil.toCloudFile(this, temp.getAbsolutePath(), temp.isDirectory()));
				FileActions.showDeleteConfirm(refs, MainActivity.this, null);
				return;
			}
			// Only the first item is checked for USB access.
			if (UsbStorageHelper.isInStorageList(files.get(0))) {
				UsbStorageHelper.checkWritePermission(files.get(0), this, 0, new UsbStorageHelper.PathResultCallback() {
					@Override
					public void onPathResolved(Uri uri, String docId) {
						// With access granted, the uri goes to fileListFragment.shareUri and the
						// search page is marked for a deferred refresh.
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
	/**
	 * Page 1 in select mode: onClose on the recent page, then the file list reloads when next
	 * shown.
	 */
	public void deleteFile(View source) {
		if (selectMode && pager.getCurrentItem() == 1) {
			folderFragment.onClose();
			listChanged = true;
		}
	}
	/**
	 * Drops the clipboard and leaves select mode.
	 */
	public void cancelDelete(View source) {
		clipboard = null;
		refreshCurrentPage();
	}
	public void excludeAll(View source) {
		if (selectMode && pager.getCurrentItem() == 1) {
			folderFragment.onReset();
			listChanged = true;
		}
	}
	/**
	 * Creates a folder in the current local folder. Remote locations show a warning. On a listed
	 * USB storage, write access is checked first; without it, a PermissionDialog can request tree
	 * access and stores a PendingAction with action 4 for onWindowFocusChanged.
	 */
	public void createFolder(View source) {
		if (currentLocation.type() > DavConstants.FLAG_BIT4) {
			MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.warning), getString(ResourceIds.copyerror3), false, false);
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
					infoDialog = new PermissionDialog(MainActivity.this, ResourceIds.info) {
						@Override
						public void onConfirmed() {
							infoDialog = null;
							// The request code 42 result stores the granted uri in this action,
							// and onWindowFocusChanged then opens the create-folder dialog.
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
					infoDialog.resizeDialog();
				}
			});
			return;
		}
		showCreateFolderDialog(src);
	}

	/**
	 * Opens the view options dialog with sort, extension filter and preview entries.
	 */
	public void changeView(View source) {
		String[] items = new String[] {getString(ResourceIds.selectsort2), getString(ResourceIds.extfilter), getString(ResourceIds.preview)};
		new OptionsDialog(MainActivity.this, MainActivity.this, getString(ResourceIds.viewsetup), items, -1).show();
	}
	/**
	 * In select mode, page 0 calls refresh and page 1 calls onCancel on their fragments.
	 */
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
	/**
	 * Reloads storage roots if not yet listed, then toggles the panel with animation: a closed
	 * panel opens, an open one closes.
	 */
	public void changeStorageView(View source) {
		loadStorageList(false);
		if (expand != 1) setPanelVisible(true);
		else setBottomBarShown(true);
		if (selectMode) refreshCurrentPage();
	}
	public void changeSearchOpt(View source) {
		// Search options cannot change while isReady reports a running search.
		if (bookmarkFragment.isReady()) {
			Toast.makeText(this, ResourceIds.pleasestopsearch, Toast.LENGTH_SHORT).show();
			return;
		}
		String title = getString(ResourceIds.searchopt);
		String[] items = getResources().getStringArray(SettingIds.searchopt);
		// Bits 18 and 19 are stored inverted (set means unchecked); bits 20 and 23 are stored as
		// checked.
		boolean[] checks = {(optionFlags & 1<<18) == 0, (optionFlags & 1<<19) == 0, (optionFlags & 1<<20) != 0, (optionFlags & 1<<23) != 0};
		new ItemListDialog(this, title, items, checks) {
			@Override
			public void onConfirmed(boolean[] items) {
				optionFlags = items[0] ? optionFlags & ~(1<<18) : optionFlags | 1<<18;
				optionFlags = items[1] ? optionFlags & ~(1<<19) : optionFlags | 1<<19;
				optionFlags = items[2] ? optionFlags | 1<<20 : optionFlags & ~(1<<20);
				optionFlags = items[3] ? optionFlags | 1<<23 : optionFlags & ~(1<<23);
				savePreferences(MainActivity.this);
			}
		}.show();
	}
	/**
	 * Picks the search result order. When results exist they are cleared in the background under a
	 * waiting dialog and redrawn when that ends; the finally block hides the dialog even if
	 * clearing fails.
	 */
	public void changeSort2(View source) {
		final String[] menuItems = new String[] {getString(ResourceIds.sort_name_up2), getString(ResourceIds.sort_name_dw2), getString(ResourceIds.sort_path_up),
			getString(ResourceIds.sort_path_dw), getString(ResourceIds.sort_date_up), getString(ResourceIds.sort_date_dw)};
		new ListMenuDialog(this, getString(ResourceIds.selectsort2), menuItems, sortOrder) {
			@Override
			public void onItemSelected() {
				sortOrder = selectedIndex;
				savePreferences(MainActivity.this);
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
	/**
	 * Picks the search folder: every folder (null), a shortcut, or one folder chosen in
	 * SelectDirActivity. Without favorites the shortcut choice is left out.
	 */
	public void changeFolder(View source) {
		if (bookmarkFragment.isReady()) {
			Toast.makeText(this, ResourceIds.pleasestopsearch, Toast.LENGTH_SHORT).show();
			return;
		}
		if (favorites != null) {
			new PromptDialog(this, getString(ResourceIds.changefolder3), getString(ResourceIds.changefolder3_desc),
				getString(ResourceIds.allfolder), getString(ResourceIds.shortcut), getString(ResourceIds.onefolder), false, true) {
				@Override
				public void onConfirmed() {
					setSearchFolder(null);
				}
				@Override
				public void onDeclined() {
					final String[] l = favorites.split("\n");
					String[] m = new String[l.length + 1];
					m[0] = MainActivity.this.getString(ResourceIds.gohome) + "\t" + homeDir.getAbsolutePath();
					int pos = 1;
					for (String line : l) {
						String[] array = line.split("\t");
						String name = PathUtil.getDisplayPath(MainActivity.this, array[1]);
						m[pos++] = name != null ? array[0] + "\t" + name : line;
					}
					new ListMenuDialog(MainActivity.this, MainActivity.this.getString(ResourceIds.shortcut), m, 0, null, false, true) {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Remote shortcuts cannot be searched and are refused with a toast;
							// row 0 is the home folder.
							if (position > 0 && PathUtil.toCloudFile(MainActivity.this, l[position - 1].split("\t")[1],
								true).type() > DavConstants.FLAG_BIT4) {
								Toast.makeText(MainActivity.this, ResourceIds.unsupportremote, Toast.LENGTH_SHORT).show();
								return;
							}
							close();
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
			MessageDialog dlg = new MessageDialog(this, getString(ResourceIds.changefolder3), getString(ResourceIds.changefolder3_desc),
				getString(ResourceIds.allfolder), getString(ResourceIds.onefolder)) {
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

	/**
	 * Page 0 only. The first use explains shortcuts (guide bit 16) and then opens the list
	 * whichever way the dialog closes.
	 */
	public void goHome(View source) {
		if (pager.getCurrentItem() == 0) {
			if ((guide & 1<<16) == 0) {
				guide |= 1<<16;
				savePreferences(MainActivity.this);
				new MessageDialog(this, getString(ResourceIds.gohome) + "/" + getString(ResourceIds.shortcut), getString(ResourceIds.shortcut_desc), false, false) {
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

	/**
	 * Moves the file list to the parent folder; ignored off page 0, in select mode or without a
	 * location. A remote entry whose parent equals itself is a root and stays.
	 */
	public void goParent(View source) {
		if (pager.getCurrentItem() != 0 || selectMode) return;
		else if (currentLocation == null) return;
		else if (currentLocation.type() == DavConstants.ONE) {
			File parent = ((File) currentLocation).getParentFile();
			if (parent != null) fileListFragment.setCurrentDir(resolveFolder(parent));
		} else if (currentLocation.type() > DavConstants.FLAG_BIT4) {
			final CloudFile parent = ((CloudFile) currentLocation).parent();
			if (((CloudFile) currentLocation).equals(parent)) return;
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					fileListFragment.showOptions(parent, true, false, true);
				}
			}, this);
		}
	}

	/**
	 * Lists the storage roots again before DriveChooser.openSelected.
	 */
	public void goSDCard(View source) {
		DriveChooser.files = UsbStorageHelper.listStorageRoots(this);
		DriveChooser.openSelected(this);
	}

	public void goGDrive(View source) {
		DriveChooser.openGoogleDriveWithWarning(this);
	}

	public void goNDrive(View source) {
		DriveChooser.openNdriveWithWarning(this);
	}

	public void goOneDrive(View source) {
		DriveChooser.openOneDriveWithWarning(this);
	}

	public void goDropbox(View source) {
		DriveChooser.openDropboxWithWarning(this);
	}
    static File currentFile;
    public static int readMode;
    public static int textSize;
    static boolean adLoading;
    static boolean adRequestSent;
    static boolean replacementConsumed;
    /**
     * The file-list page fragment, set by onAttachFragment; null until attached.
     */
    static FileBrowserCallback fileListFragment;
    static int pageMode;
    /**
     * Accepts regular files with an image name; used for next-image folder searches.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && AppUtils.isImageFileName(file.getName());
        }
    };
    /**
     * Created with the activity on the main thread, so posted tasks run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Handles results of the activities this screen starts, by request code. Any Throwable is
     * swallowed. The finally block sets created, so openLastFiles calls made inside the switch
     * run, but later ones in this instance do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // Requests 20, 21, 22, 24, 25, 28 and 27 come from the add-storage screens. Each
                // returns the new storage URL and, when editing, the replaced URL. The list
                // switches to page 0, history entries of the replaced storage are dropped, and the
                // storage opens in the background.
                case 20:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            // Computed before the page switch: whether the replaced storage is the
                            // location currently shown.
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    // The second argument is true unless the replaced storage was
                                    // being shown.
                                    fileListFragment.showOptions(new FtpFile(fileUrl, true), !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                case 21:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new RemoteFile(fileUrl, true), !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                case 22:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new DropboxFile(fileUrl, true), !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                case 24:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new DriveFile(fileUrl, true, MainActivity.this),
                                            !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                case 25:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new RemoteFile2(fileUrl, true), !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                case 28:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new DavFile(fileUrl, true, MainActivity.this),
                                            !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                // Reopens the last file after a result from request 100.
                case 100:
                    if (data != null && resultCode == RESULT_OK) {
                        pendingRefresh = true;
                        openLastFiles();
                    }
                    return;

                case 27:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            // A rename pending from the sign-in flow is applied once: both fields
                            // are cleared before PathUtil.updateStorage and
                            // BackupUtils.applyBackupChange run with their old values.
                            if (OneDriveAuth.accountKey != null && OneDriveAuth.accountName != null) {
                                final String name = OneDriveAuth.accountKey;
                                final String key = OneDriveAuth.accountName;
                                OneDriveAuth.accountName = null;
                                OneDriveAuth.accountKey = null;
                                PathUtil.updateStorage(key, fileUrl);
                                BackupUtils.applyBackupChange(this, name, fileUrl, true);
                            }
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new OneDriveFile(fileUrl, true,
                                            MainActivity.this), !current, false, true);
                                }
                            }, this);
                            reloadPages();
                        }
                    }
                    return;

                // A sign-in failure is ignored.
                case 23:
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                            .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                                @Override
                                public void onSuccess(GoogleSignInAccount account) {
                                    GoogleDriveSession.onSignedIn(MainActivity.this, account);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                }
                            });
                    return;

                // A granted USB tree uri is kept as a persistable permission, then its root opens
                // in the file list.
                case 44:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri uri = data.getData();
                        if (uri != null && UsbStorageHelper.takePersistablePermission(this, uri)) {
                            fileListFragment.showOptions(BookContent.setRoot(this, uri), true, false, true);
                            BookContent.showOtgDialog(this);
                        }
                    }
                    return;

                // Stores the granted tree uri in the pending action. Below API 30 the uri must
                // also pass UsbStorageHelper.validateVolume for the action's file.
                // onWindowFocusChanged then runs the action.
                case 42:
                    if (data != null && resultCode == RESULT_OK) {
                        int sdkInt = Build.VERSION.SDK_INT;
                        Uri validVolume = data.getData();
                        if (validVolume != null) {
                            PendingAction action = pendingAction;
                            if (action != null && (sdkInt > 29 || UsbStorageHelper.validateVolume(this, validVolume, action.file.getAbsolutePath()))) {
                                pendingAction.uri = validVolume;
                                UsbStorageHelper.updateUriPermission(this, validVolume, true);
                            }
                        }
                    }
                    return;

                // Menu actions from V14MenuActivity: 6 backup menu, 5 orientation choice, 7 help
                // screen, 9 help page.
                case 11:
                    if (data != null) {
                        int action = data.getIntExtra("action", 0);
                        if (action == 6) {
                            openAboutScreen();
                        } else if (action == 5) {
                            V14MenuActivity.showOrientationDialog(this, new Runnable() {
                                @Override
                                public void run() {
                                    int o = orientation;
                                    // 4 stands for automatic rotation
                                    if (o == 4) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                    } else {
                                        setRequestedOrientation(o);
                                    }
                                }
                            });
                        } else if (action == 7) {
                            openHelpScreen();
                        } else if (action == 9) {
                            openHelpPage();
                        }
                    }
                    return;

                // A folder chosen elsewhere opens on page 0 through resolveFolder.
                case 2:
                    if (data != null && resultCode == RESULT_OK) {
                        String location = data.getStringExtra("dir");
                        if (pager != null && pager.getCurrentItem() == 0 && location != null) {
                            fileListFragment.setCurrentDir(resolveFolder(new File(location)));
                        }
                    }
                    return;

                // A new search folder redraws page 2; the search stops when exactly one of the old
                // and new values is null or both differ. Example: null to "/x" stops it.
                case 52:
                    if (data != null) {
                        String lastHome = searchFolder;
                        searchFolder = data.getStringExtra("home");
                        if (pager != null && pager.getCurrentItem() == 2) {
                            bookmarkFragment.refresh();
                            boolean oldMissing = lastHome == null;
                            boolean newMissing = searchFolder == null;
                            if ((oldMissing ^ newMissing) || lastHome != null && !lastHome.equals(searchFolder)) {
                                bookmarkFragment.stop();
                            }
                        }
                    }
                    return;

                // A viewer or the question screen returned. A forced viewer switch reopens the
                // same file; a closed viewer may lead to the next file; otherwise the named file
                // opens.
                case 0:

                    if (data != null && resultCode == RESULT_OK) {
                        // Unlocks further resumes and focus handling, as the lock result does.
                        pendingRefresh = true;
                        String fileName = data.getStringExtra("file");
                        boolean next = data.getBooleanExtra("next", false);
                        boolean closed = data.getBooleanExtra("closed", false);
                        if (fileName != null) {
                            File file = new File(fileName);
                            String extension = AppUtils.getFileExtension(file.getName());
                            boolean forceImage = data.getBooleanExtra("force-imageviewer", false);
                            boolean forceText = data.getBooleanExtra("force-textviewer", false);
                            boolean forceLast = data.getBooleanExtra("force-last", false);
                            // Switching viewers keeps the list as it is and starts the other
                            // viewer directly.
                            if (forceImage) {
                                listChanged = false;
                                openWithType(file, null, forceLast, false, fileType(file.getName()),
                                        1, false);
                                return;
                            } else if (forceText) {
                                listChanged = false;
                                openWithType(file, null, false, false, fileType(file.getName()),
                                        2, false);
                                return;
                            } else {
                                autoNextCount = 0;
                                // After a closed file the position is saved and the next file is
                                // searched in the background, unless the next-file mode is
                                // negative.
                                if (closed) {
                                    PathUtil.saveClosedFile(file, this);
                                    // A negative mode ends here, leaving the list marked for
                                    // reload.
                                    if ((nextAlgorithm & ~0xffff00) < 0) {
                                        listChanged = true;
                                        return;
                                    }
                                    // "lastfile" names the file the viewer ended on, in the same
                                    // folder.
                                    String lastFileName = data.getStringExtra("lastfile");
                                    if (lastFileName != null) {
                                        file = new File(file.getParentFile(), lastFileName);
                                    }
                                    String openWith = data.getStringExtra("viewer");
                                    int nextAuto = data.getIntExtra("autonext", 0);

                                    // Finished files get a "reading next" dialog while
                                    // FileOpenTask looks in the background.
                                    boolean readToEnd = PathUtil.isReadToEnd(this, file.getAbsolutePath());
                                    if (readToEnd) {
                                        ProgressDialogs.getReadingNextDialog(this);
                                    }
                                    listChanged = false;
                                    AppUtils.runInBackground(new FileOpenTask(this, file, extension, openWith, readToEnd, nextAuto), this);
                                } else {
                                    // Files on a non-local storage go through openFileWithInfo;
                                    // local images open with checkBookmark set.
                                    CloudFile info = PathUtil.toCloudFile(this, file.getAbsolutePath(), false);
                                    boolean isImage = AppUtils.isImageExtension(extension);
                                    if (info.type() > DavConstants.TYPE_LAST_LOCAL) {
                                        listChanged = false;
                                        openFileWithInfo(file, info, next);
                                    } else {
                                        listChanged = false;
                                        if (isImage) {
                                            openFile(file, null, true, next);
                                        } else {
                                            openFile(file, null, false, next);
                                        }
                                    }
                                }
                            }
                        } else if (closed) {
                            // No file name: the list reloads only when the viewer reports closed.
                            listChanged = true;
                        }
                        // Viewer statics are reset after every accepted result.
                        ImageViewView.autoNextMode = 0;
                        TextViewView.spacingUnit = 0;
                    }

                    return;

                // The help screen result: a settings change restarts the app. Otherwise the last
                // file is offered once the storage help is done, or when needsStoragePermission
                // returns false.
                case 30:
                    if (resultCode == RESULT_OK) {
                        if (data != null && data.getBooleanExtra("changed", false)) {
                            applySettingsChange(null);
                        } else if ((guide & 0x2000000) != 0 || !needsStoragePermission()) {
                            openLastFiles();
                        }
                    }
                    return;

                case 31:
                    handlePickResult(data, true);
                    return;

                case 32:
                    handlePickResult(data, false);
                    return;

                default:
                    return;
            }
        } catch (Throwable t) {
        } finally {
            // Also blocks openLastFiles for the rest of this instance.
            created = true;
        }
    }

    /**
     * Keeps a static reference to each page fragment by the interface it implements; the first
     * matching check wins.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FileBrowserCallback) {
            fileListFragment = (FileBrowserCallback) fragment;
        } else if (fragment instanceof Callback) {
            folderFragment = (Callback) fragment;
        } else if (fragment instanceof DialogCallback) {
            bookmarkFragment = (DialogCallback) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable t) {
        }
    }

    /**
     * Reapplies the app locale, then adjusts to the new configuration. Dialogs whose layout
     * depends on it (drive list, exit dialog) are rebuilt and the permission dialog dismissed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocaleToActivity(this);
        // When adVisible is set, multi-select is dropped and, after layout, the floating menu is
        // placed again; on screens under 10 inches all banners are released before startAd.
        if (adVisible) {
            if (fileListFragment != null) {
                fileListFragment.setMultiSelect(false);
            }
            AppUtils.runOnLayout(contentView, new Runnable() {
                @Override
                public void run() {
                    updateFabPosition();
                    if (screenSize < 10) {
                        AdBanner.releaseAll();
                    }
                    startAd();
                }
            });
        } else {
            // Otherwise multi-select is dropped only when the orientation differs from the one
            // saved in onPause; lastOrientation is then reset to 0.
            int oldOrient = lastOrientation;
            if (oldOrient > 0) {
                int newOrient = getResources().getConfiguration().orientation;
                if (oldOrient != newOrient) {
                    lastOrientation = 0;
                    if (fileListFragment != null) {
                        fileListFragment.setMultiSelect(false);
                    }
                }
            }
        }
        if (cloudHelper != null && cloudHelper.isShowing()) {
            cloudHelper.close();
            // A visible DriveChooser is dismissed and rebuilt, so the new instance is created under
            // the new configuration.
            cloudHelper = new DriveChooser(this);
            cloudHelper.show();
        }
        if (adapter != null && adapter.isShowing()) {
            AppUtils.dismissQuietly(adapter);
            dismissDialogs();
        }
        if (infoDialog != null && infoDialog.dialog.isShowing()) {
            infoDialog.dismissDialog();
        }
    }

    /**
     * Checks storage access, stores this instance and the app paths, loads the settings, then
     * builds the screen; loading must come first because initialize reads the static settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 30 a missing write permission marks the permission as awaited, so onResume
        // asks for it.
        if (sdkInt < 30 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            awaitingPermission = true;
        } else if (sdkInt > 29 && Environment.isExternalStorageManager()) {
            // From API 30, with all-files access, the USB receiver is registered at once.
            UsbStorageHelper.registerUsbReceiver(this);
        }

        instance = this;
        startTime = System.currentTimeMillis(); // the time in use, which the readers' status lines show, counts from here
        initAppState(this);

        SharedPreferences preferences = loadSharedPreferences();
        initialize(preferences);
    }

    /**
     * Returns true so the system keeps calling onPrepareOptionsMenu, which replaces the menu with
     * an activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Saves state and releases resources on destruction. Settings and location are saved unless
     * canceled, a backup is made, the read cache is saved unless destroyed is set, and receivers,
     * ads, PDF documents, TTS and caches are released.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // A destroying instance skips all cleanup.
        if (destroying) {
            return;
        }

        if (!canceled) {
            releaseResources();
        }

        BackupUtil.backup(this, false, false);

        if (!destroyed) {
            ReadCache.saveAsync(this);
        }

        // Exceptions while restoring the orientation are ignored.
        try {
            setRequestedOrientation(lockMode);
        } catch (Exception e) {
        }
        // Unregistering a receiver that is not registered throws, so the exception is ignored.
        try {
            unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
        }

        UsbStorageHelper.unregisterUsbReceiver(this);

        // Lets the next initialize stamp a new time.
        lastModified = 0L;

        AdBanner.release();
        PdfDocument.closeAll();
        TextPageView.shutdownTts();
        my.remote.StringMapCache.clearCache();

        System.gc();
    }
	static int startFlags;
	public static int layoutMode;
	static int fontFlags;
	static boolean autoOpen;
	static int colorFlags;
	public static boolean debugMode;
	public static int adOption;
	static int readFlags;
	static int scrollFlags;
	static int pageFlags;
	View topView;
	/**
	 * Whether the window has focus, as last reported to onWindowFocusChanged.
	 */
	boolean windowFocused;

	/**
	 * Back: in select mode or with a clipboard it only cancels those. Otherwise backspace decides:
	 * 1 exits at once after clearing caches, 2 returns to the previous location in the file list,
	 * 3 moves to the parent folder, and any other value or an empty history opens the exit dialog.
	 * Also handles Delete as parent folder and Tab for focus.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While selectMode is set or a clipboard is pending, Back cancels the
			// clipboard and refreshes the page instead of navigating.
			if (!selectMode && clipboard == null) {
				if(backspace == 1){
					BackupUtils.clearUnusedCache(this, null, null);
					my.remote.StringMapCache.clearCache();
					finish();
				}else{
					// Mode 2 uses the file list's selected items as a history stack and pops the
					// last one.
					if(backspace == 2 && pager.getCurrentItem() == 0){
						ArrayList selectedItems = fileListFragment.getSelectedItems();
						if(selectedItems.size() != 0){
							Object removed = selectedItems.remove(selectedItems.size() - 1);
							// When the popped entry is the current location and nothing is left,
							// there is no earlier place, so the exit dialog opens.
							if(selectedItems.size() == 0 && removed.equals(currentLocation)){
								dismissDialogs();
								return true;
							}
							final Object last = removed;
							AppUtils.runInBackground(new Runnable() {
								@Override
								public void run() {
									if(last instanceof File){
										fileListFragment.navigateTo((File)last, false, 400);
									} else if(last instanceof CloudFile){
										CloudFile cloudFile = (CloudFile)last;
										if (cloudFile.type() > DavConstants.FLAG_BIT16_B) {
											fileListFragment.showOptions(cloudFile, false, false, true);
										}
									}
								}
							}, this);
							
							return true;
						}
					}else if(backspace == 3 && pager.getCurrentItem() == 0){
						// With no location Back is consumed and nothing happens.
						if(currentLocation == null){
							return true;
						}
						// Local types: a local folder moves to its parent or opens the exit dialog
						// at a storage root; other local types do nothing.
						if(currentLocation.type() <= DavConstants.FLAG_BIT16_B){
							if(currentLocation.type() == DavConstants.ONE){
								File file = (File) currentLocation;
								openParentFolder(file);
							}
							return true;
						}
						CloudFile cfile = (CloudFile) currentLocation;
						final CloudFile parent = cfile.parent();
						// A remote root is its own parent and falls through to the exit dialog.
						if(!parent.equals(currentLocation)){
							AppUtils.runInBackground(new Runnable() {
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
		
		// AppUtils.handleKeyboardNotice may consume the key, and then the keys below are not
		// handled.
		if(AppUtils.handleKeyboardNotice(this, event, ResourceIds.keyboarddesc_main)){
			return true;
		}
		
		// Delete on page 0 first passes the key code to setViewMode, then goes to the parent
		// folder.
		if(keyCode == KeyEvent.KEYCODE_DEL){
			if(pager.getCurrentItem() == 0){
				fileListFragment.setViewMode(keyCode);
			}
			goParent(null);
			return true;
		}
		// Ctrl+Tab opens the options menu; Tab and Shift+Tab move focus forward or backward
		// through the window.
		if(keyCode == KeyEvent.KEYCODE_TAB) {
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
	
	/**
	 * Three fixed pages: 0 file system, 1 recent files, 2 search. Every page check in this class
	 * uses these indexes.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if(position == 1){
				return getString(ResourceIds.recentopen);
			}else if(position == 2){
				return getString(ResourceIds.search);
			}else{
				return getString(ResourceIds.filesystem);
			}
		}

		@Override
		public Fragment getItem(int position) {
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
	
	/**
	 * Leaves select mode and saves settings and location on every pause, and remembers the
	 * orientation for onConfigurationChanged.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(destroying){
			return;
		}
		if (selectMode) {
			refreshCurrentPage();
		}
		releaseResources();
		lastOrientation = getResources().getConfiguration().orientation;
	}
	
	/**
	 * Starts the custom menu activity under request 11 and returns false, so the platform menu
	 * itself never shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Intent intent = new Intent(this, V14MenuActivity.class);
		intent.putExtra("layout", LayoutIds.mainmenu_bottom);
		intent.putExtra("class", "MainActivity");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
		return false;
	}
	
	/**
	 * Request 1 is the write permission request from onResume. Granting it refreshes the storage
	 * views; refusing it ends the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					awaitingPermission = false;
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
						UsbStorageHelper.registerUsbReceiver(this);
					}
					onResumeRefresh();
					refresh2(null);
				} else {
					Toast.makeText(this, ResourceIds.nopermission, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}

	}
	
	/**
	 * On resume: the first pass after a lock requirement starts the lock screen and returns. Above
	 * API 29, missing all-files access shows a guide and returns. An awaited permission is
	 * requested or, once present, leads to a refresh. Otherwise the screen is rebuilt if needed
	 * and refreshed, and runCount goes up.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!pendingRefresh){
			pendingRefresh = true;
			AppUtils.startLockScreen(this);
			return;
		}
		selectMode = false;
		canceled = false;
		decorView = getWindow().getDecorView();
		// The guide reappears on each resume until all-files access is granted; confirming sets
		// awaitingPermission, so the resume after granting takes the refresh path below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !Environment.isExternalStorageManager()) {
			(new MessageDialog(MainActivity.this, getString(ResourceIds.guide), AppUtils.highlightHashTextPlain(getString(ResourceIds.permissionguide2)),
							getString(ResourceIds.ook), getString(ResourceIds.info)) {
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
					awaitingPermission = true;
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
								Uri.parse("package:" + MainActivity.this.getPackageName()));
						MainActivity.this.startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, ResourceIds.nopermission, Toast.LENGTH_SHORT).show();
						MainActivity.this.finish();
					}
				}
			}).resizeDialog();
			return;
		}
		if(awaitingPermission){
			// Above API 29, reaching here means all-files access is now granted, so the awaited
			// state ends and the views refresh on page 0.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				awaitingPermission = false;
				UsbStorageHelper.registerUsbReceiver(this);
				pager.setCurrentItem(0);
				onResumeRefresh();
				refresh2(null);
			} else {
				// Below API 30 a rationale is shown first when the platform asks for one; closing
				// it without confirming ends the activity.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					new MessageDialog(MainActivity.this, getString(ResourceIds.guide), getString(ResourceIds.permissionguide), getString(ResourceIds.ook), null){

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
		
		// A missing fragment, or a NullPointerException during refresh, runs initialize again with
		// the stored settings.
		try{
			if (isFragmentMissing()) {
				initialize(getSharedPreferences("guelga-pref", 0));
			} 
			onResumeRefresh();
		} catch (NullPointerException e) {
			initialize(getSharedPreferences("guelga-pref", 0));
			onResumeRefresh();
		}
		// Counts resumes that reach a full refresh; saved as "runcount". Setup runs below 3, the
		// daily notice above 2, the restore-file check stops above 10.
		runCount++;
	}

	/**
	 * Saves a backup and the read cache whenever the platform saves instance state.
	 */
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
		// Shows the daily notice when its conditions hold.
		checkDailyNotice();
		// at most once a day
		if(lastCheckMillis == 0 || System.currentTimeMillis() - lastCheckMillis > 1000 * 60 * 60 * 24){
			// lastCheckMillis is a static field, so the check repeats at most every 86,400,000 ms
			// within one process.
			lastCheckMillis = System.currentTimeMillis();
			// Once no plugin is found, bit 0x10000 is saved and the check never runs again.
			if((fileFlags2 & 0x10000) == 0){
				final String[] plugins = findPluginPackages(this);
				if(plugins != null){
					new MessageDialog(this, getString(ResourceIds.info), AppUtils.highlightHashTextPlain(getString(ResourceIds.del_plugin)),
							getString(ResourceIds.deleteall), false, true){

								@Override
								public void onConfirmed() {
									// Opens the system app details page of each plugin so the user
									// can remove it.
									for(String pl : plugins){
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										Uri uri = Uri.fromParts("package", pl, null);
										intent.setData(uri);
										MainActivity.this.startActivity(intent);
									}
								}
					}.resizeDialog();
				} else {
					fileFlags2 |= 0x10000;
					savePreferences(this);
				}
			}
		}
		
	}

	/**
	 * On gaining focus after the lock step: starts the ad, checks for a restore file, runs a
	 * pending folder-access action for the visible page, hands the remembered focus back to that
	 * page, shows the update notice if pending and collapses the floating menu. On losing focus:
	 * remembers the focused view or its tag and cancels pending ad work.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(destroying){
			return;
		}
		// windowFocused follows window focus rather than the activity lifecycle.
		windowFocused = hasFocus;
		if(hasFocus){
			if(!pendingRefresh){
				return;
			}
			startAd();
			checkMarubakRestore();
			
			if(pager.getCurrentItem() == 0 && fileListFragment != null){
				final int version = Build.VERSION.SDK_INT;
				PendingAction action = pendingAction;
				// An action runs only once its uri has been granted; it is cleared first so it
				// runs once.
				if(action != null && action.uri != null){
					pendingAction = null;
					String path = UsbStorageHelper.uriToPath(action.uri);
					if(path != null){
						// Page 0 action codes: 1 rename, 6 open as text for editing, 5 paste the
						// stored clipboard, 4 create a text file ("txt" payload) or a folder;
						// other codes go to the list menu when option bit 4 is set, else 0 deletes
						// and 2 or 3 move or copy.
						if(action.action == 1){
							// Above API 29 a plain StorageFile wraps the file; below,
							// StorageFile.fromFile is used.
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
						}else if((optionFlags & 0x4) != 0){
							selectMode = true;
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
				// Hands the view or tag remembered when focus was lost back to the file list.
				fileListFragment.handleResult(focusedView);
			}else if(pager.getCurrentItem() == 1 && folderFragment != null){
				PendingAction action = pendingAction;
				if(action != null && action.uri != null){
					pendingAction = null;
					String path = UsbStorageHelper.uriToPath(action.uri);
					if(path != null){
						if(action.action == 0){
							UsbStorageHelper.confirmDelete(this, action.file, false, action.uri, path, new Runnable(){

								@Override
								public void run() {
									// The recent list is updated only if the file was actually
									// deleted.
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
									// The search page drops the file only after a confirmed
									// deletion.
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
				msg = new MessageDialog(MainActivity.this, getString(ResourceIds.guide), AppUtils.highlightHashTextPlain(getString(ResourceIds.updated)), null, 
						false, true, true, getString(ResourceIds.restore), false){
					@Override
					public void onDismissed() {
						// Unchecking "show again" stores guide bit 17.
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
						// Picks one of two help pages by whether the app locale's country matches
						// Locale.KOREA.
						if(Locale.KOREA.getCountry().equals(AppUtils.getAppLocale().getCountry())){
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
			// Keeps the focused view's tag when it has one, otherwise the view itself, for
			// handleResult and onResult later.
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
	
	/**
	 * Lists the storage roots again, then reloads the read cache and the visible page in the
	 * background.
	 */
	public void refresh2(View view){
		loadStorageList(true);
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				ReadCache.reload(MainActivity.this);
				refreshCurrentFragment();
			}
		}, this);
	}

	/**
	 * Page 1 only: byte 1 of showProgress holds the file sort and byte 2 the bookmark sort.
	 * Choosing the current index changes nothing; otherwise the byte is replaced, the lists
	 * redrawn and the settings saved.
	 */
	public void showSort(View view){
		if(pager.getCurrentItem() == 1){
			MessageDialog msg = new MessageDialog(MainActivity.this, getString(ResourceIds.selectsort), getString(ResourceIds.align_desc), getString(ResourceIds.filesort), getString(ResourceIds.bmsort)){
				@Override
				public void onDismissed() {
					if(neutralClicked){
						String[] bmSort = new String[]{MainActivity.this.getString(ResourceIds.sort_add), MainActivity.this.getString(ResourceIds.bm_pos_up2), MainActivity.this.getString(ResourceIds.bm_name_up2)};
						final int selected = (showProgress>>16)&0xff;
						new ListMenuDialog(MainActivity.this, MainActivity.this.getString(ResourceIds.bmsort), bmSort, selected){
							@Override
							public void onItemSelected() {
								if(selectedIndex == selected){
									return;
								}
								// Example: index 2 clears byte 2 and sets 2 << 16 = 0x20000.
								showProgress &= ~(0xff0000);
								showProgress |= (selectedIndex<<16);
								folderFragment.onListsChanged(null, null);
								savePreferences(MainActivity.this);
								
								// The bookmark choice with index 2 also sets sortByDate the first
								// time.
								if(selectedIndex == 2 && !sortByDate){
									sortByDate = true;
								}
							}
						}.show();	
					}
				}

				@Override
				public void onConfirmed() {
					String[] fileSort = new String[]{MainActivity.this.getString(ResourceIds.sort_add), MainActivity.this.getString(ResourceIds.file_path_up2), MainActivity.this.getString(ResourceIds.file_path_dw2)};
					final int selected = (showProgress>>8)&0xff;
					new ListMenuDialog(MainActivity.this, MainActivity.this.getString(ResourceIds.filesort), fileSort, selected){
						@Override
						public void onItemSelected() {
							if(selectedIndex == selected){
								return;
							}
							showProgress &= ~0xff00;
							showProgress |= (selectedIndex<<8);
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

	/**
	 * Page 1 only: cycles the low byte of showProgress 0 → 1 → 2 → 0 and labels the button with
	 * the mode just set (size, date, rate).
	 */
	public void showRate(View view){
		if(pager.getCurrentItem() == 1){
			Button button = (Button)view;
			int buttonContent = ResourceIds.showrate;
			if((showProgress&0xff) == 0){
				showProgress &= ~0xff;
				showProgress |= 1;
				buttonContent = ResourceIds.showsize;
			}else if((showProgress&0xff) == 1){
				showProgress &= ~0xff;
				showProgress |= 2;
				buttonContent = ResourceIds.moddate;
			}else{
				showProgress &= ~0xff;
			}
			button.setText(buttonContent);
			folderFragment.onListsChanged(null, null);
			savePreferences(MainActivity.this);
		}	
	}

	/**
	 * Page 1 only: toggles showing paths, then redraws and saves.
	 */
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
		intent.putExtra("layout", LayoutIds.mainmenu);
		intent.putExtra("class", "MainActivity");
		intent.putExtra("width", decorView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 11);
	}

	/**
	 * Page 1 only: toggles showing bookmarks, then redraws and saves.
	 */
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

	/**
	 * Starts the search on page 2.
	 */
	public void searchFile(View view){
		bookmarkFragment.setRunning(true);
	}

	/**
	 * Page 1 in select mode: calls onRefresh on the recent page and marks the file list for
	 * reload.
	 */
	public void rewindAll(View view){
		if(selectMode && pager.getCurrentItem() == 1){
			folderFragment.onRefresh();
			listChanged = true;
		}
	}

	/**
	 * Pastes the clipboard into the current local folder. FLAG_BIT32_B locations and remote
	 * locations show a warning. A listed USB storage needs write access first, and without it a
	 * PendingAction with the clipboard as payload waits for the grant. Otherwise the copy starts
	 * at once.
	 */
	public void pasteAll(View view){
		if(clipboard != null){
			if(currentLocation.type() == DavConstants.FLAG_BIT32_B){
				new MessageDialog(this, getString(ResourceIds.warning), getString(ResourceIds.notsupportbelow29), false, false).resizeDialog();
				return;
			}
			if(currentLocation.type() > DavConstants.FLAG_BIT16_B){
				new MessageDialog(this, getString(ResourceIds.warning), getString(ResourceIds.copyerror3), false, false).resizeDialog();
				return;
			}
			
			final File target = (File)currentLocation;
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
						(MainActivity.infoDialog = new PermissionDialog(MainActivity.this, ResourceIds.info){
							@Override
							public void onConfirmed() {
								infoDialog = null;
								// The clipboard travels as payload because the field itself may
								// change before access is granted.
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
				// The clipboard is cleared and the selection dismissed even if the copy throws.
				try{
					UsbStorageHelper.handleCopyRequest(this, clipboard, target, true, false, null);
				}finally{
					clipboard = null;
					fileListFragment.dismiss();
				}
			}
		}
	}
	
	/**
	 * Shows the banner when adMode is 1; any pending banner action is cancelled first.
	 */
	public void startAd(){
		if(adBanner != null){
			adBanner.cancelPending();
		}
		if(adMode == 1){
			adBanner = AdBanner.getInstanceForWidth(adBox, MainActivity.this, adSize);
			// Only the first call per instance registers a pending action that refreshes the
			// shared banner instance.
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
	
	/**
	 * The banner for this window; startAd sets it and focus loss cancels its pending work.
	 */
	my.adbanner.AdBanner adBanner;
}
