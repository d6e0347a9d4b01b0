package my.adbanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import app.jaltetia.CloudFile;
import app.jaltetia.DavFile;
import jaltetia.FileTypes;
import app.jaltetia.GoogleDriveSession;
import app.jaltetia.Item;
import app.jaltetia.UsbStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import my.remote.DriveFile;
import my.remote.DropboxFile;
import my.remote.FtpFile;
import my.remote.OneDriveAuth;
import my.remote.OneDriveFile;
import my.remote.RemoteFile;
import my.remote.SambaFile;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.HashMap;

public class MainActivity extends FragmentActivity {
    static int openMode;
    static int applyTheme;
    static PendingAction pendingAction;
    static int fileTypeCode;
    static File currentFile;
    static int bookmarkMode;
    static Item currentLocation;
    static int showProgress;
    public static int lockMode;
    static int nextAlgorithm;
    public static int orientation;
    static PermissionDialog infoDialog;
    static int brightness;
    static boolean listChanged;
    public static int readMode;
    static int cacheFlags;
    public static int sortOrder;
    public static int textSize;
    static int guide;
    public static int adThreshold;
    static boolean showBookmark;
    static int colorIndex;
    static boolean adLoading;
    static boolean adRequestSent;
    static boolean estimated;
    static boolean replacementConsumed;
    static long lastModified;
    /**
     * These fragment references are static, so they outlive a single activity instance. They are
     * reassigned in onAttachFragment as fragments attach.
     */
    static FileBrowserCallback fileListFragment;
    public static MainActivity instance;
    static Callback folderFragment;
    static BookmarkFragment bookmarkFragment;
    static String lastDest;
    static String lastPath;
    static String searchFolder;
    static int leftRight;
    static String brightSet;
    static int themeIndex;
    static boolean pendingRefresh;
    static int pageMode;
    static ViewPager pager;
    ResizeAnimation anim;
    boolean adLoaded;
    boolean created;
    private MainPagerAdapter pagerAdapter;
    private Object focusedView;
    boolean destroyed;
    private boolean stopped;
    int lastOrientation;
    View contentView;
    ViewGroup buttonContainer;
    ActionDialog adapter;
    boolean canceled;
    boolean ftpVisible;
    boolean awaitingPermission;
    boolean destroying;
    boolean flagR;
    boolean resumed;
    View decorView;
    private Comparator fileComparator;
    CloudHelper cloudHelper;
    boolean adShowing;
    int autoNextCount;
    int lastIndex;
    HashMap bitmapCache = new HashMap<>();
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Only regular files whose names pass the image-name check are accepted. Directories
            // are always rejected.
            return file.isFile() && AppUtils.isImageFileName(file.getName());
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, which is the main
     * thread for an activity.
     */
    Handler handler = new Handler();

    /**
     * Each request code is handled in its own case, and unknown codes are ignored. Most cases act
     * only on RESULT_OK with non-null data, and a missing "url" extra leaves everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 20:
                    if (data != null && resultCode == RESULT_OK) {
                        final String fileUrl = data.getStringExtra("url");
                        if (fileUrl != null) {
                            final String replaced = data.getStringExtra("replaced");
                            // This is evaluated here, before the background task starts, and
                            // captured by value. It reflects the location as it was when the
                            // result arrived. When it is true, showOptions gets false as its
                            // second argument.
                            final boolean current = PathUtil.isCurrentLocation(currentLocation, replaced);
                            pager.setCurrentItem(0);
                            // Inside the task, consumeReplacement runs before showOptions.
                            // reloadPages below is called right after scheduling and does not wait
                            // for the task to finish.
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (replaced != null) {
                                        MainActivity.consumeReplacement(replaced);
                                    }
                                    fileListFragment.showOptions(new DriveFile(fileUrl, true), !current, false, true);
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
                                    fileListFragment.showOptions(new FtpFile(fileUrl, true, MainActivity.this),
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
                                    fileListFragment.showOptions(new SambaFile(fileUrl, true), !current, false, true);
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
                            // The pending OneDrive account is used at most once. Both statics are
                            // cleared before the path and account are saved, so a later result
                            // does not save them again.
                            if (OneDriveAuth.accountKey != null && OneDriveAuth.accountName != null) {
                                final String name = OneDriveAuth.accountKey;
                                final String key = OneDriveAuth.accountName;
                                OneDriveAuth.accountName = null;
                                OneDriveAuth.accountKey = null;
                                PathUtil.putAccountPath(key, fileUrl);
                                DialogUtils.saveAccount(this, name, fileUrl, true);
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

                case 44:
                    if (data != null && resultCode == RESULT_OK) {
                        Uri uri = data.getData();
                        // The root is set and the dialog shown only if a persistable permission
                        // could be taken for the URI.
                        if (uri != null && UsbStorageHelper.takePersistablePermission(this, uri)) {
                            fileListFragment.showOptions(UsbStorage.setRoot(this, uri), true, false, true);
                            UsbStorage.showOtgDialog(this);
                        }
                    }
                    return;

                case 42:
                    if (data != null && resultCode == RESULT_OK) {
                        int sdkInt = Build.VERSION.SDK_INT;
                        Uri validVolume = data.getData();
                        if (validVolume != null) {
                            PendingAction action = pendingAction;
                            // On SDK 30 and above the returned volume is accepted without
                            // validation. Below that, it must match the pending action's file. The
                            // URI is stored only while a PendingAction exists.
                            if (action != null && (sdkInt > 29 || UsbStorageHelper.validateVolume(this, validVolume, action.file.getAbsolutePath()))) {
                                pendingAction.uri = validVolume;
                                UsbStorageHelper.updateUriPermission(this, validVolume, true);
                            }
                        }
                    }
                    return;

                case 11:
                    if (data != null) {
                        int action = data.getIntExtra("action", 0);
                        if (action == 9) {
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
                                        // Any other stored value goes straight to
                                        // setRequestedOrientation, so it must be an ActivityInfo
                                        // orientation constant.
                                        setRequestedOrientation(o);
                                    }
                                }
                            });
                        } else if (action == 6) {
                            openHelpScreen();
                        } else if (action == 7) {
                            openHelpBlog();
                        }
                    }
                    return;

                case 2:
                    if (data != null && resultCode == RESULT_OK) {
                        String location = data.getStringExtra("dir");
                        // The directory is applied only while the file list page (index 0) is
                        // showing.
                        if (pager != null && pager.getCurrentItem() == 0 && location != null) {
                            fileListFragment.setCurrentDir(resolveFolder(new File(location)));
                        }
                    }
                    return;

                case 52:
                    if (data != null) {
                        String lastHome = searchFolder;
                        searchFolder = data.getStringExtra("home");
                        // The refresh applies only while page 2 is showing. searchFolder is
                        // updated regardless of the current page.
                        if (pager != null && pager.getCurrentItem() == 2) {
                            bookmarkFragment.refresh();
                            boolean oldMissing = lastHome == null;
                            boolean newMissing = searchFolder == null;
                            // The bookmark page is stopped only when the home folder actually
                            // changed. The XOR catches a change between null and non-null, and
                            // equals catches two different non-null paths.
                            if ((oldMissing ^ newMissing) || lastHome != null && !lastHome.equals(searchFolder)) {
                                bookmarkFragment.stop();
                            }
                        }
                    }
                    return;

                case 0:

                    if (data != null && resultCode == RESULT_OK) {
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
                            if (forceImage) {
                                listChanged = false;
                                openWithType(file, null, forceLast, false, fileType(file.getName()),
                                        1, false);
                                // The forced viewer branches return here, so pendingPage and
                                // spacingUnit are not reset on these paths. The argument 1 selects
                                // the image viewer and 2 the text viewer.
                                return;
                            } else if (forceText) {
                                listChanged = false;
                                openWithType(file, null, false, false, fileType(file.getName()),
                                        2, false);
                                return;
                            } else {
                                autoNextCount = 0;
                                if (closed) {
                                    PathUtil.saveClosedFile(file, this);
                                    // ~0xffff00 is 0xff0000ff, so the masked value is negative
                                    // exactly when bit 31 of nextAlgorithm is set. For example,
                                    // 0x80000000 gives a negative result and 0x7fffffff does not.
                                    // On that path only listChanged is set, and the method returns
                                    // before the viewer-state resets at the end of this case.
                                    if ((nextAlgorithm & ~0xffff00) < 0) {
                                        listChanged = true;
                                        return;
                                    }
                                    String lastFileName = data.getStringExtra("lastfile");
                                    if (lastFileName != null) {
                                        // The viewer may report a different last file. It is
                                        // resolved in the same directory as the file that was
                                        // closed.
                                        file = new File(file.getParentFile(), lastFileName);
                                    }
                                    String openWith = data.getStringExtra("viewer");
                                    int nextAuto = data.getIntExtra("autonext", 0);

                                    boolean readToEnd = PathUtil.isReadToEnd(this, file.getAbsolutePath());
                                    if (readToEnd) {
                                        ReadingNotice.getReadingNextDialog(this);
                                    }
                                    listChanged = false;
                                    AppUtils.runInBackground(new FileOpenTask(this, file, extension, openWith, readToEnd, nextAuto), this);
                                } else {
                                    CloudFile info = PathUtil.getFileInfo(this, file.getAbsolutePath(), false);
                                    boolean isImage = AppUtils.isImageExtension(extension);
                                    // Types above LAST_PLAIN_TYPE go through openFileWithInfo. All
                                    // others open directly, with the boolean telling openFile
                                    // whether the file is an image.
                                    if (info.type() > FileTypes.LAST_PLAIN_TYPE) {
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
                            listChanged = true;
                        }
                        // These two resets run only on the paths that reach the end of this case
                        // with an OK result.
                        ImageViewView.pendingPage = 0;
                        TextViewView.spacingUnit = 0;
                    }

                    return;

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
            // This runs on every path, including the early returns inside the switch.
            created = true;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The first matching type wins. A fragment that is both a FileBrowserCallback and a
        // Callback is stored only as fileListFragment.
        if (fragment instanceof FileBrowserCallback) {
            fileListFragment = (FileBrowserCallback) fragment;
        } else if (fragment instanceof Callback) {
            folderFragment = (Callback) fragment;
        } else if (fragment instanceof BookmarkFragment) {
            bookmarkFragment = (BookmarkFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocaleToActivity(this);
        if (adShowing) {
            if (fileListFragment != null) {
                fileListFragment.setMultiSelect(false);
            }
            AppUtils.runOnLayout(contentView, new Runnable() {
                @Override
                public void run() {
                    updateFabPosition();
                    // Below a threshold of 10, all banners are released before startAd requests a
                    // new one.
                    if (adThreshold < 10) {
                        AdBanner.releaseAll();
                    }
                    startAd();
                }
            });
        } else {
            int oldOrient = lastOrientation;
            // lastOrientation is cleared after the first mismatch. Later changes skip this check
            // until it is set to a positive value again.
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
            cloudHelper.dismiss();
            // A visible CloudHelper is dismissed and rebuilt, so the new instance is created under
            // the new configuration.
            cloudHelper = new CloudHelper(this);
            cloudHelper.show();
        }
        if (adapter != null && adapter.isShowing()) {
            AppUtils.dismissQuietly(adapter);
            dismissDialogs();
        }
        // The PermissionDialog is static and can outlive this activity, so its inner dialog is
        // checked before dismissing.
        if (infoDialog != null && infoDialog.dialog.isShowing()) {
            infoDialog.dismissDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int sdkInt = Build.VERSION.SDK_INT;
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Below SDK 30, missing write
        // permission only sets awaitingPermission. On SDK 30 and above, the USB receiver is
        // registered only when all-files access is granted.
        if (sdkInt < 30 && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            awaitingPermission = true;
        } else if (sdkInt > 29 && Environment.isExternalStorageManager()) {
            UsbStorageHelper.registerUsbReceiver(this);
        }

        // The static instance is set before initAppState and initialize run.
        instance = this;
        initAppState(this);

        SharedPreferences preferences = loadPreferences();
        initialize(preferences);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // When destroying is set, none of the cleanup below runs.
        if (destroying) {
            return;
        }

        // releaseResources is skipped when canceled is set. The backup below still runs in that
        // case.
        if (!canceled) {
            releaseResources();
        }

        BackupUtil.backup(this, false, false);

        // The read cache is saved only when destroyed is not set.
        if (!destroyed) {
            ReadCache.saveAsync(this);
        }

        try {
            setRequestedOrientation(lockMode);
        } catch (Exception e) {
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is ignored.
        try {
            unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
        }

        UsbStorageHelper.unregisterUsbReceiver(this);

        // This static keeps its value across activity instances, so it is zeroed for the next one.
        lastModified = 0L;

        AdBanner.release();
        DocumentCache.closeAll();
        TextPageView.shutdownTts();
        PathUtil.clearCache();

        System.gc();
    }

    /**
     * Holds a file operation waiting for a storage grant. uri stays unset until a request-42
     * result passes the volume check.
     */
    static class PendingAction {
        Uri uri;
        int mode;
        int action;
        Object payload;
        File file;

        PendingAction(File file, int mode, int action) {
            this.file = file;
            this.mode = mode;
            this.action = action;
        }
    }
}
