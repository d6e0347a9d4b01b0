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
import androidx.fragment.app.z_2;
import androidx.viewpager.widget.ViewPager;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DavFile;
import app.jaltetia.Item;
import my.remote.OneDriveFile;
import app.jaltetia.StorageFile;
import app.jaltetia.UsbStorage;

import my.remote.DriveFile;
import my.remote.DropboxFile;
import my.remote.FtpFile;
import my.remote.MsoFile;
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
import my.dorvitra.ext.FloatingActionsMenu;

public class MainActivity extends FragmentActivity
{
    public static int adEnabled;
    static int menuButton;
    private static View storage3View;
    static String backupAccount;

    static boolean pendingRefresh;
    public static int adThreshold;

    public static int lockMode;
    public static int brightness;
    public static int fullScreen;
    public static int screenTimeout;
    public static int recentFileFlags;
    public static int themeIndex;
    public static int fontIndex;
    public static int expand;
    public static int textColor;
    public static int backColor;
    public static int linkColor;
    public static int showLast;
    public static int dialogHidden;

    static int fontSize;
    static int lineSpacing;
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
    static int searchFlags;
    static int historySize;
    static int vibrationLength;
    static int ttsSpeed;

    static boolean showHidden;
    static boolean showThumbnails;
    static boolean keepScreenOn;
    static boolean useFullPath;
    static boolean confirmExit;
    static boolean consumeReplacement;
    static boolean autoBackup;
    static boolean autoResume;
    public static boolean nightMode;
    static boolean permissionAsked;
    static boolean listChanged;
    static boolean reloadNeeded;
    static boolean deferredRefresh;

    static long lastModified;
    static long lastBackupTime;

    static String fontPath;
    static String lastPath;
    static String lastFile;
    static String encoding;
    static String backgroundImage;
    static String searchKeyword;
    static String currVersion;
    static String fontName;
    public static String appLanguage;
    public static String dateFormat;
    public static String themeName;
    public static String userAgent;

    static File downloadDir;
    static File pendingFile;
    static File homeDir;

    static Clipboard clipboard;
    static PendingAction pendingAction;
    static Activity currentViewer;
    static Uri pendingUri;
    static ReaderState readerState;
    static LayoutInflater inflater;
    static ContentSource pendingTask;
    static BackgroundTask backgroundTask;
    static Intent pendingResultIntent;
    static FileBrowserCallback fileFragment;
    static Callback folderFragment;
    static Typeface normalTypeface;
    static Typeface boldTypeface;
    static HashMap pageStates = new HashMap<>();

    int menuIndex;
    PanelController panelController;
    ViewGroup rootLayout;
    boolean resumed;
    boolean restarted;
    private Object pendingResult;
    MenuPopup menuPopup;
    boolean menuShown;
    boolean awaitingPermission;
    boolean storageShown;
    boolean exitPending;
    View decorView;
    ViewGroup buttonContainer;
    StorageList storageList;
    boolean pageEventsEnabled;

    View contentView;
    private MainPagerAdapter pagerAdapter;
    static ViewPager pager;
    SlidingTabLayout tabLayout;
    private boolean destroyed2;
    int openMode;
    Handler handler = new Handler();
    FloatingActionsMenu fabMenu;
    ResizeAnimation anim;

    int lastIndex;

    static List cameraDirs = new ArrayList();
   
    /**
     * Accepts only regular files whose names are image names.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && DorvitraHelper.isImageFileName(f.getName());
        }        
    };

    /**
     * Accepts only regular files with a text extension.
     */
    private FileFilter archiveFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isFile() && DorvitraHelper.isTextExtension(DorvitraHelper.getFileExtension(f.getName()));
        }        
    };

    /**
     * Three fixed pages: 0 is the filesystem browser, 1 is recently opened files, and 2 is search.
     * c() returns the page count and e() the tab titles.
     */
    private class MainPagerAdapter extends z_2 {
    
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    
        @Override        
        public Fragment n(int position) {
            return position == 1? new RecentOpenFragment(): position == 2? new SearchFragment(): new FilesystemFragmentV21();
        }
    
        @Override
        public int c() {
            return 3;
        }
    
        @Override        
        public CharSequence e(int position) {
            return getString(position == 1? res.Strings.recentopen: position ==2 ? res.Strings.search:res.Strings.filesystem);
        }
    }
     
    /**
     * Holds the copied or cut paths together with the mode they were taken in.
     */
    static class Clipboard {
        List paths;
        int mode;
        
        Clipboard(List paths, int mode) {
            this.paths = paths;
            this.mode = mode;
        }
    }
    
    boolean flagR;
   
    boolean canceled;
    
    HashMap bitmapCache = new HashMap();
	
    /**
     * Hides the FAB and collapses the storage panel, either animated via state 1 or immediately by
     * setting its height to 0. Either way, expand becomes -1.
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
     * Builds the main screen from the loaded preferences. Order matters: the views must exist
     * before the pager, receiver and FAB are wired, and currentLocation is restored before its
     * saved position.
     */
    private void initialize(SharedPreferences prefs) {
        try {
            inflater = ((LayoutInflater)getSystemService("layout_inflater"));            
            Resources resources = getResources();
            initScreenWidth(this);
             
            Intent intent = getIntent();
            flagR = intent.getBooleanExtra("force-launch", false);
            
            decorView = getWindow().getDecorView();
                                    
            if (currVersion == null || DorvitraHelper.compareVersions(currVersion, "3.3.0") < 0) {
                List apps = PathUtil.findInstalledApps(this, new String[] {"com.nhn.android.ndrive", "com.google.android.apps.docs", "com.dropbox.android", "com.microsoft.skydrive"});
                int okCount = apps.size();
                if (okCount > 0) {
                    for (Iterator iter = apps.iterator(); iter.hasNext(); ) {
                        AppInfo appInfo = (AppInfo) iter.next();
                        bitmapCache.put(appInfo.pkg, PathUtil.loadAppIcon(this, appInfo.pkg, getStorageItemHeight()));
                        PathUtil.registerLink(appInfo.name, "app://" + appInfo.pkg);
                    }
                }
            }

            DorvitraHelper.applyEdgeToEdgeTheme(this, false);
    
            // An unreadable home folder falls back to external storage. The toast is suppressed
            // while a permission request is pending.
            if (!homeDir.canRead()) {
                if (!awaitingPermission) {
                    String msg = getString(res.Strings.homeerror).replace("{0}", homeDir.getAbsolutePath());
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
                homeDir = Environment.getExternalStorageDirectory();
            }
            
            // With no last path remembered, a refresh is marked as pending.
            pendingRefresh = lastPath == null;
           
            setContentView(res.Layouts.mainlayout);
        
            normalTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
            boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    	           
            TextPageView.loadFonts(this);
    			
            contentView = findViewById(res.Ids.storages);
            buttonContainer = (ViewGroup) contentView.findViewById(res.Ids.storages2);
            Button btn = (Button) buttonContainer.findViewById(res.Ids.sdcard1);
            btn.setPadding(0, 0, 0, 0);
            // The SD card icon is scaled to the storage item height and drawn above the button
            // text.
            btn.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(resources, 
                    PathUtil.scaleIcon(PathUtil.loadSdIcon(resources), getStorageItemHeight())), null, null);
    		        
            storage3View = btn;
            // Returning true consumes the long press, so no normal click follows it.
            btn.setOnLongClickListener(new View.OnLongClickListener() {
    		        
                @Override
                public boolean onLongClick(View v) {
                    DorvitraHelper.vibrateShort(MainActivity.this);
                    Toast.makeText(MainActivity.this, res.Strings.notmove2, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
    	           
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            // Media mount broadcasts carry a file: URI as data. A filter without this scheme would
            // not match them.
            intentFilter.addDataScheme("file");
            // On API 34 and above the receiver is registered with an explicit not-exported flag.
            if (Build.VERSION.SDK_INT > 33)
                registerReceiver(mediaReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(mediaReceiver, intentFilter);
        			    	    
            pager = (ViewPager)findViewById(res.Ids.pager);
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            // A limit of 2 keeps all three pages of the adapter alive while any one is shown.
            pager.setOffscreenPageLimit(2);
    	        	       		        	        			
            tabLayout = (SlidingTabLayout) findViewById(res.Ids.tabs);
            // Bits 8 to 15 of showLast equal to 1 select the alternate selector drawables and
            // indicator color. Any other value uses the default set.
            if ((showLast & 0x0000ff00) == 0x00000100) {
                findViewById(res.Ids.menubtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans2);
                findViewById(res.Ids.storagebtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans2);
                
                tabLayout.setCustomTabView(res.Layouts.tab_indicator, res.Ids.text1, app.resources.DrawableIds.list_selector3);
                tabLayout.setSelectedIndicatorColors(getResources().getColor(app.resources.ColorIds.mycharcol));
            } else {
                findViewById(res.Ids.menubtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans);
                findViewById(res.Ids.storagebtn).setBackgroundResource(app.resources.DrawableIds.list_selector_trans);
                
                tabLayout.setCustomTabView(res.Layouts.tab_indicator, res.Ids.text1, app.resources.DrawableIds.list_selector2);
                tabLayout.setSelectedIndicatorColors(getResources().getColor(app.resources.ColorIds.myyellow));
            }
                            		        			
            tabLayout.setViewPager(pager);
    		        
            pager.setOnPageChangeListener(
                new ViewPager.i_2() {          
                    @Override
                    public void c(final int position) {
                        // Page changes are ignored until pageEventsEnabled is set.
                        if (!pageEventsEnabled)
                            return;
    			            
                        Runnable task = null;
                        if (position == 0) {
                            if (fileFragment == null) {
                                // n() constructs a new fragment on each call, so the field is
                                // filled only when it is still null.
                                fileFragment = (FileBrowserCallback)pagerAdapter.n(0);
                            }
    							            
                            if (listChanged) {
                                fileFragment.setCurrentDir(null);
                            } else if (pendingFile != null) {
                                File file = pendingFile;
                                pendingFile = null;
    								                
                                CloudFile result = PathUtil.resolveFileAt(MainActivity.this, file.getAbsolutePath(), 0L, 0L);
                                if (result == null) {
                                    task = new Runnable() { public void run() { fileFragment.setCurrentDir(file); }};
                                } else {
                                    task = new Runnable() { public void run() { fileFragment.showOptions(result, true, false, true); }};
                                }
                            }
    							           
                        } else if (position == 1) {
                            
                            if (folderFragment == null) {
                                folderFragment = (Callback)pagerAdapter.n(1);
                            }
                                
                            task = new Runnable() { public void run() { folderFragment.onListsChanged(null, null); }};
                        } else if (position == 2) {
                            if (bookmarkFragment == null) {
                                bookmarkFragment = (DialogCallback)pagerAdapter.n(2);
                            }
    							            
                            // deferredRefresh is consumed once: the clear and show run
                            // asynchronously, then pause runs. Without it, pause alone runs after
                            // 100 ms.
                            if (deferredRefresh) {
                                deferredRefresh = false;
    							            				
                                DorvitraHelper.runAsyncTask(new Runnable() {
								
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
    
                        if (task != null) {
                            // The chosen action runs 200 ms after the page change.
                            DorvitraHelper.runWithDelayAndReport(task, MainActivity.this, 200);
                        }
                    }
                    @Override
                    public void a(int paramInt1, float paramFloat, int paramInt2) {
    				    	        
                    }
                    @Override            
                    public void b(int state) {
                        // When consumeReplacement is set, every scroll-state change refreshes the
                        // current page.
                        if (consumeReplacement) {
                            refreshCurrentPage();
                        }
                    }
                });

            if (fullScreen > 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            
            lockMode = getRequestedOrientation();
            
            // lastIndex holds the storage panel height in pixels. The animation collapses the
            // panel from that height to 0 over 200 ms.
            lastIndex = (int)getResources().getDimension(app.resources.DimenIds.maru_storage_height);
            anim = new ResizeAnimation(contentView, 200, lastIndex, 0, false) {
            
                @Override
                public void onEnd() {
                    int state = getState();
                    if (state == 0) {                    
                        // When the animation ends in state 0, the FAB is shown unless bit 8 of
                        // dialogHidden is set or the activity is in multi-window mode.
                        fabMenu.setVisibility((dialogHidden & 8) != 0 || MainActivity.this.isInMultiWindowMode() ? View.GONE: View.VISIBLE);                   
                    }
                }
            };

            // lastModified is set only once, on the first initialization where it is still 0.
            if (lastModified == 0) {
                lastModified = System.currentTimeMillis();
            }
            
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
                    currentLocation = new MsoFile(path, true, this);
                } else if (path.startsWith("dav://")) {
                    currentLocation = new DavFile(path, true, this);
                } else if (UsbStorage.isInUsbRoot(path)) {
                    currentLocation = UsbStorage.findDocument(new File(path), false);
                } else {
                    currentLocation = new StorageFile(resolveFolder(new File(path)));
                }
            }
            
            // Falls back to homeDir when no folder was saved, or when the USB lookup returned
            // null.
            if (currentLocation == null) {
                currentLocation = new StorageFile(homeDir);
            }
            
            // mydir-pos is the saved position inside the restored folder, keyed by that folder in
            // pageStates.
            String filePath = prefs.getString("mydir-pos", null);
            if (filePath != null) {
                pageStates.put(currentLocation, filePath);
            }
   
            // The low two bits of recentFileFlags pick the starting tab.
            pager.setCurrentItem(recentFileFlags & 3);
            
            setupAdBox();
            
            // A version change triggers one-time upgrade steps. These are skipped on a fresh
            // install because currVersion is null there.
            String version = DorvitraHelper.getAppVersionName(this);
            if (!version.equals(currVersion)) {
                // Remote folders are relocated only when crossing from below 1.14.0 to 1.14.0 or
                // later.
                if (currVersion != null && DorvitraHelper.compareVersions(version, "1.14.0") >= 0) {
                    if (DorvitraHelper.compareVersions(currVersion, "1.14.0") < 0) {                
                        BackupUtils.relocateRemoteFolders(this);                    
                    }
                }
                
                // Backups are pruned only on an upgrade, and only when the write-storage
                // permission check returns 0.
                if (currVersion != null && androidx.core.content.a_2.a(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    BackupUtils.pruneBackups();
                }                
            }
            // The new version is saved right away so the upgrade steps above do not repeat on the
            // next launch.
            currVersion = version;
            
            savePreferences(this);
            
            fabMenu = (FloatingActionsMenu) findViewById(res.Ids.fab);
            fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    showAddMenu();
                }   
                
                @Override
                public void onMenuCollapsed() {
                
                }
            });
           
            // The FAB position is computed after layout, once contentView has its measured size.
            DorvitraHelper.runOnLayout(contentView, new Runnable() {
                public void run() {
                    updateFabPosition();
                }
            });
            
        } catch (Throwable e) {
            Toast.makeText(this, res.Strings.cannotload, Toast.LENGTH_SHORT).show();
        }
    }
    
    static String savedVersion;
    
    static int minBackupVersion = 3;
    
    /**
     * Preferences are loaded before onPreferencesChanged applies them and the storage state is
     * refreshed.
     */
    private SharedPreferences loadSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences("guelga-pref", MODE_PRIVATE);
        
        loadPreferences(prefs);
        onPreferencesChanged(prefs);
        
        refreshStorageState();
        return prefs;
    }

    /**
     * adThreshold is computed once; 0 means not yet computed. It takes the larger of the sSize
     * resource integer and the screen diagonal in inches.
     */
    static void initScreenWidth(Activity act) {
        if (adThreshold == 0) {
            adThreshold = Math.max(act.getResources().getInteger(app.resources.DimenIds2.sSize), DorvitraHelper.getScreenDiagonalInches(act.getWindowManager().getDefaultDisplay()));
        }
    }
    
    BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override    		    
        public void onReceive(final Context ctx, Intent intent) {
            if (intent.getAction().equals("android.intent.action.MEDIA_UNMOUNTED")) {
                // Waits 2000 ms after the unmount broadcast before rebuilding the storage list and
                // refreshing the visible page.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, Build.VERSION.SDK_INT < 30? res.Strings.usbremove: res.Strings.usbremove2, Toast.LENGTH_SHORT).show();
                        loadStorageList(true);
		                        
                        // Falls back to homeDir only when page 0 is showing a DavConstants.ONE
                        // location that has become unreadable. The return then skips the page 1
                        // refresh.
                        if (pager.getCurrentItem() == 0 && currentLocation != null && currentLocation.type() == DavConstants.ONE && !((File)currentLocation).canRead() && fileFragment != null && ((Fragment) fileFragment).isAdded()) {
                            fileFragment.setCurrentDir(homeDir);
                            return;
                        } 
		        
                        if (pager.getCurrentItem() == 1 && folderFragment != null && ((Fragment) folderFragment).isAdded()) {
                            folderFragment.onListsChanged(null, null);
                        }      	
                    }
                }, 2000);
            } else {
                Toast.makeText(ctx, Build.VERSION.SDK_INT < 30? res.Strings.usbadded: res.Strings.usbadded2, Toast.LENGTH_SHORT).show();
                
                // loadStorageList returns the previous roots. When the new roots list is longer,
                // the fragment navigates to the first root that was not in the old list.
                List old = loadStorageList(true);
                if (old != null && StorageList.roots.size() > old.size()) {
                    List diff = new ArrayList();
                    diff.addAll(StorageList.roots);
                    diff.removeAll(old);
                    
                    fileFragment.navigateTo((File) diff.get(0), true, 400);                
                }
            }
        }
    };
    
    boolean ftpVisible;
    private Comparator fileComparator;
    
    static String favorites; 
    static Item currentLocation;
    public static MainActivity instance;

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
                    
                return DorvitraHelper.compareNames(f1.getName(), f2.getName());
            }
        
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareFiles((File)obj1, (File)obj2);
            }
        };
    }
    
    static int adMode;
    static DialogCallback bookmarkFragment;
    static boolean showBookmark;
    static int sortOrder;
    static boolean webDavShown;
    static String remoteInfo;
    public static int orientation;
    static int pagingStyle;
    static int expandInfo;
    static int cache;
    public static int resolution;
    
    
    /**
     * A null file or path returns false. Matching compares absolute path strings exactly. The lock
     * on cameraDirs guards the iteration, so writers must hold the same lock.
     */
    static boolean isFileMarked(File file) {
        if (file == null) {
            return false;
        }
        
        String path = file.getAbsolutePath();
        if (path == null) {
            return false;
        }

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
    
    int autoNextCount;
    
    /**
     * A file operation held until it can run. uri and payload are optional and left null by the
     * constructor.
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
     * Prepares and launches the image viewer for start. The passed options become intent extras.
     */
    private void openViewer(final File start, final String targetName, boolean forceLast, boolean jumpNext, int mode, boolean exactMatch, final Dialog dialog) {
        Intent intent;
        
        if (mode == 4) {
            try {
                // Only mode 4 builds pendingTask. A low byte of 255 wraps the BitmapDocument in
                // ReorderedContentSource; any other value uses it directly.
                pendingTask = (ani2 & 0xff) == 255? new ReorderedContentSource(new BitmapDocument(start, this, dialog, false)): new BitmapDocument(start, this, dialog, false);
            } catch (ZipException e) {
                // The toast and dismissal are posted with runOnUiThread because this method may be
                // called from a worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialogs.dismissAll();
                        Toast.makeText(MainActivity.this, getString(res.Strings.ziperror), Toast.LENGTH_LONG).show();
                    }
                });					
                return;
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialogs.dismissAll();
                        Toast.makeText(MainActivity.this, getString(res.Strings.nofile), Toast.LENGTH_LONG).show();
                    }
                });
                return;            
            }
        }

        ProgressDialogs.dismissAll();
            
        // Must match the ani2 field comment: 1 and 255 open the vertical list, 2 the horizontal
        // list, and any other low byte the single-page viewer.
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
            
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);            
        intent.putExtra("file", start);
        intent.putExtra("start", targetName);
        intent.putExtra("fromMain", true);
        intent.putExtra("width", decorView.getWidth());
            
        // force-last is sent only when forceLast is set and mode is 1.
        if (forceLast) {
            if (mode == 1) {
                intent.putExtra("force-last", true);
            }
        }
            
        // The null parent of a root file simply yields false here.
        intent.putExtra("dcim", isFileMarked(start.getParentFile()));
            
        // The landscape extra is set for a requested landscape or reverse-landscape orientation,
        // or when isNaturalOrientation reports true.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            || DorvitraHelper.isNaturalOrientation(this)) {
            intent.putExtra("landscape", true);
        }
        intent.putExtra("next", jumpNext);
        intent.putExtra("autonext", autoNextCount);
        if (exactMatch) {
            intent.putExtra("match-exact", true);
        }
            
        // autoNextCount is handed to the viewer once and then reset.
        autoNextCount = 0;
        
        // If startActivityForResult throws NullPointerException, the intent goes to
        // applySettingsChange instead. The early return also skips recording the page state below.
        try {
            startActivityForResult(intent, 0);
        } catch (NullPointerException e) {
            applySettingsChange(intent);
            return;
        }
        
        // Stores the folder's current path under currentLocation so the list position can be
        // restored. Setting listChanged makes the next selection of page 0 call
        // setCurrentDir(null).
        pageStates.put(currentLocation, fileFragment.getCurrentPath());
        listChanged = true;
    }
}
