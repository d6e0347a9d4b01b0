package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import app.jaltetia.DavConstants;
import app.jaltetia.Item;
import app.jaltetia.UsbStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import my.dorvitra.ext.AppInfo;
import my.dorvitra.ext.FloatingActionsMenu;
import my.remote.AddDropActivity;
import my.remote.AddFtpActivity;
import app.resources.DimenIds;
import res.Strings;

/**
 * Activity state is mostly static, so it is shared by every instance and outlives a finished
 * activity; instance methods rely on the static fragments and pager being set.
 */
public class MainActivity extends FragmentActivity {
    private static View placeholderView;
    static int lastLang;
    static String currentPath;
    static int pagingMode3;
    static int sortOrder2;
    static int expandInfo;
    static String lastFiles;
    static Item currentLocation;
    static int cacheFlags;
    static File homeDir;
    static int guideTarget;
    public static int fileFilter2;
    public static int showBookmark;
    static int guide;
    static ContentSource pendingTask;
    static ReadableSource archiveReader;
    static int fileTypeCode;
    static Intent pendingIntent;
    static int textGuide;
    static boolean reloadPending;
    static int iconSize;
    static boolean restartPending;
    static boolean permissionAsked;
    static int moveInImage;
    static boolean firstLaunch;
    static int leftRight;
    static int leftRight3;
    static boolean consumeReplacement;
    static int recentFileFlags;
    static long lastModified;
    static boolean storageChanged;
    static long lastCheckMillis;
    public static boolean dropRequested;
    static FileBrowserCallback fileListFragment;
    public static MainActivity instance;
    static Callback folderFragment;
    static String lastPath;
    public static int showLast;
    static int keepRatio;
    static int batteryStyle;
    static int estimated;
    public static String remoteInfo;
    public static String backupAccount;
    public static String restoreName;
    static int runCount;
    public static String marubakPath;
    static int invert;
    static int arrangeImage;
    static int oneWay2;
    static int tapScroll;
    static ViewPager pager;
    /**
     * Maps a location to the list path that was shown when a file was handed to another app.
     */
    static HashMap pageStates = new HashMap<>();
    /**
     * showRestoreDialog refuses backups whose version number is above this value.
     */
    static int minBackupVersion = 3;

    int openMode;
    boolean resumed;
    boolean created;
    private boolean webDavShown;
    int lastOrientation;
    SlidingTabLayout tabLayout;
    FloatingActionsMenu fabMenu;
    View contentView;
    ViewGroup buttonContainer;
    ActionDialog adapter;
    boolean adShowing;
    boolean awaitingPermission;
    View decorView;
    private Comparator fileComparator;
    boolean ftpVisible;
    int lastIndex;
    int lastOffset;
    HashMap bitmapCache = new HashMap<>();
    Handler handler = new Handler();

    /**
     * parts needs at least two fields or this throws. Example: {"/a.zip","5","x"} gives
     * "v3:/a.zip\t5/0/0/-\tx".
     */
    private static String formatV3Entry(String[] parts) {
        StringBuilder sb = new StringBuilder("v3:" + parts[0] + "\t" + parts[1] + "/0/0/-");
        for(int x=2;x<parts.length;x++) sb.append('\t').append(parts[x]);
        return sb.toString();
    }

    // 1: stored with a v2:/v3: prefix, 2: stored without prefix, 0: not in the recent list
    static int findBookmarkKind(String key) {
        // With a non-empty list, key must not be null.
        if(lastFiles != null) {
            // Only the first tab field of each line is compared. A prefixed match returns before
            // the plain comparison is tried.
            for(StringTokenizer st = new StringTokenizer(lastFiles,"\n");st.hasMoreTokens();) {
                String entry = st.nextToken();
                entry = entry.split("\t")[0];
                if((entry.startsWith("v2:") || entry.startsWith("v3:")) && key.equals(entry.substring(3))) return 1;
                if(key.equals(entry)) return 2;
            }
        }
        return 0;
    }

    // Converts old recent entries and bookmark keys; entries whose files are gone are removed and grouped for the backup lists
    static void migrateBookmarks(SharedPreferences prefs, boolean resume, Context context) {
        if(lastFiles != null) {
            StringBuilder newLastFiles = new StringBuilder();
            SharedPreferences.Editor edit = prefs.edit();
            // All kept entries migrate their bookmark keys, but only the first count of them are
            // written back to the recent list.
            int count = ImageViewActivity.maxRecentCount();
            HashMap remoteGroups = new HashMap();
            ArrayList<File> remoteFiles = new ArrayList<>();
            int kept = 0;
            for(StringTokenizer st = new StringTokenizer(lastFiles,"\n");st.hasMoreTokens();) {
                String token = st.nextToken(); String[] sp;
                boolean v2 = token.startsWith("v2:");
                if(v2 || token.startsWith("v3:")) sp = token.substring(3).split("\t");
                else sp = token.split("\t");
                File bm = new File(sp[0]);
                String filename = bm.getName();
                int ft = fileType(filename);
                String data;
                long size = bm.length();
                // An entry is kept if its file has data or the path is still reachable through
                // PathUtil, which covers locations where length() reports 0.
                if(size > 0 || PathUtil.canAccess(context, sp[0])) {
                    if (v2) {
                        // Old v2 entries are rewritten: type 1 through encodeRemoteInfo, other
                        // types into the v3 layout.
                        data = ft == 1 ? encodeRemoteInfo(sp) : formatV3Entry(sp);
                    } else data = token;
                    if (kept < count) newLastFiles.append('\n').append(data);

                    // The old keys are per file name, so files with the same name in different
                    // folders read the same value. Reads go to the stored values, not this
                    // editor's pending removals, so each of them receives the migrated copy.
                    String img = prefs.getString("bookmark4-" + filename, null);
                    // An image bookmark takes precedence, so the text bookmark is migrated only
                    // when there is no image one.
                    if (img != null) edit.putString("bm-img-" + sp[0], joinTabSeparated(img));
                    else {
                        String txt = prefs.getString("bookmark-" + filename, null);
                        if (txt != null) edit.putString("bm-txt-" + sp[0], joinTabSeparated(txt));
                    }
                    kept++;
                } else {
                    // A dropped entry loses its new-style bookmarks and read mark. Its path is
                    // queued for cache deletion and, when BackupUtils gives it a group key, for
                    // the backup lists.
                    edit.remove("bm-img-" + sp[0]);
                    edit.remove("bm-txt-" + sp[0]);
                    ReadCache.unmark(sp[0], true);
                    remoteFiles.add(new File(sp[0]));
                    String groupKey = BackupUtils.getRemoteKey(sp[0]);
                    if(groupKey != null) {
                        ArrayList group = (ArrayList) remoteGroups.get(groupKey);
                        if(group == null) {
                            group = new ArrayList();
                            remoteGroups.put(groupKey, group);
                        }
                        if (v2) {
                            data = ft == 1 ? encodeRemoteInfo(sp) : formatV3Entry(sp);
                        } else data = token;
                        // The entry must be longer than the fixed offset used here (21 or 18
                        // characters), or substring throws.
                        if(data.startsWith("v3:")) group.add("(i)" + data.substring(21));
                        else group.add("(t)" + data.substring(18));
                    }
                }
                // Old name-keyed bookmarks are removed for every entry, whether it is kept or
                // dropped.
                edit.remove("bookmark4-" + filename);
                edit.remove("bookmark-" + filename);
            }
            // An empty result becomes null, not an empty string, so later null checks treat the
            // list as absent.
            lastFiles = newLastFiles.length() > 0 ? newLastFiles.substring(1) : null;
            // Whatever saveSettings puts into this editor is written by the same apply call as the
            // key changes.
            saveSettings(edit);
            edit.apply();
            if(remoteGroups.size() > 0 || remoteFiles.size() > 0) {
                // Backup writing and cache deletion run off the calling thread; the lists are not
                // changed after this point.
                DorvitraHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        BackupUtils.writeBackupFiles(remoteGroups);
                        for(File remoteFile:remoteFiles) DorvitraHelper.deleteCacheFor(remoteFile, context);
                    }
                },null);
            }
        }
    }

    private void openParentFolder(File file) {
        String defPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        final String p = file.getAbsolutePath();
        // The first storage root that is a string prefix of the path is used; without roots the
        // external storage directory is the default.
        if(DriveChooser.storageRoots != null && DriveChooser.storageRoots.size() > 0) {
            for(File root:(List<File>) DriveChooser.storageRoots) {
                if (p.startsWith(root.getAbsolutePath())) {
                    defPath = root.getAbsolutePath();
                    break;
                }
            }
        }

        // Navigates to the parent only when the file lies below that root. A file at the root
        // itself just closes the dialogs.
        if(p.length() > defPath.length()) DorvitraHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                fileListFragment.navigateTo(new File(p).getParentFile(), false, 400);
            }
        },MainActivity.this);
        else dismissDialogs();
    }

    private void handleSignInResult(Intent data,boolean backup) {
            // Only success is handled; on failure nothing further runs here.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(new SignInSuccessListener(this, backup));
    }
    private void checkMarubakRestore() {
        // The bit is set before the dialog is shown, so the offer appears at most once even if it
        // is declined.
        if((guide & 0x40000000) == 0) {
            final File marubakFile;
            marubakFile = new File(Environment.getExternalStorageDirectory(),"marubak.txt");
            if(marubakFile.canRead()) {
                guide |= 0x40000000;
                savePreferences(MainActivity.this);
                new MessageDialog(MainActivity.this,getString(Strings.restore),
                        getString(Strings.restore_maru), getString(Strings.execute)){
                    @Override
                    public void onConfirmed() {
                        // Type 5 is outside 0..4, so showRestoreDialog labels it as a full
                        // restore.
                        runRestore(marubakFile, getString(Strings.restore_all), 5);
                    }
                }.resizeDialog();
            } else if (runCount > 10) {
                guide |= 0x40000000;
                savePreferences(this);
            }
        }
    }

    static String[] findPluginPackages(Activity activity) {
        boolean pa1 = false, pa2 = false;
        try {
            pa1 = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi",0) != null;
            pa2 = activity.getPackageManager().getPackageInfo("plugin.dorvitra.armeabi_v7",0) != null;
        } catch(PackageManager.NameNotFoundException ne) {

        }
        if(pa1 && pa2) return new String[] {"plugin.dorvitra.armeabi","plugin.dorvitra.armeabi_v7"};
        else if(pa1) return new String[] {"plugin.dorvitra.armeabi"};
        else if(pa2) return new String[] {"plugin.dorvitra.armeabi_v7"};
        // Returns null when neither plugin package is found.
        return null;
    }

    void openQuestion(File firstOrSelectedFile, File secondFile, String message, boolean detectEncoding) {
        // The file must have a parent, or getParentFile returns null and getAbsolutePath throws.
        File file = firstOrSelectedFile.getParentFile();
        Item item = PathUtil.getItemInfo(this, file.getAbsolutePath(), true);
        // For non-local locations the screen opens only if the location is available and PathUtil
        // has an entry for it; otherwise it returns silently.
        if(item.type() > DavConstants.TYPE_LAST_LOCAL) {
            if (item.type() == DavConstants.TYPE_UNAVAILABLE) return;
            if (PathUtil.findEntry(this, file.getAbsolutePath()) == null) return;
        }

        Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("file",firstOrSelectedFile.getAbsolutePath());
        if(secondFile != null) intent.putExtra("file2",secondFile.getAbsolutePath());
        intent.putExtra("msg",message);
        intent.putExtra("next",detectEncoding);
        intent.putExtra("width", decorView.getWidth());

        // Request code 0 identifies this result.
        startActivityForResult(intent,0);
    }

    void openFile(File file, String ft, boolean checkBookmark, boolean external) {
        // Mode 1 opens the image viewer, mode 2 the text viewer, mode 0 another app. Types 2 and
        // 16 use text, 1 and 8 use image, 0 goes outside. An external request for any other type
        // reuses the last openMode.
        int type = fileType(file.getName());
        if(type == 2 || type == 16) {
            openWithType(file, ft, checkBookmark, external, type, 2, false);
        } else if(type == 1 || type == 8) {
            openWithType(file, ft, checkBookmark, external, type, 1, false);
        } else if(type == 0) {
            openWithType(file, ft, checkBookmark, external, type, 0, false);
        } else if(external) {
            openWithType(file, ft, checkBookmark, external, type, openMode, false);
        } else {
            // a file already in the recent list opens in the viewer it was stored with
            int i = findBookmarkKind(file.getAbsolutePath());
            int useJson;
            // Prefixed recent entries open in the image viewer and plain ones in the text viewer.
            if(i == 2) useJson = 2;
            else if(i == 1) useJson = 1;
            else if((cacheFlags & 0x100) != 0) {
                ProgressDialogs.dismissAll();
                // ask which viewer to use
                new PromptDialog(this, getString(Strings.askviewer), getString(Strings.askviewer_desc), getString(Strings.imageviewer), getString(Strings.textviewer), getString(Strings.extract), true, true) {
                    @Override
                    public void onOtherDismiss() {
                        if(extraPressed) {
                            Intent intent = new Intent(MainActivity.this, StructureActivity.class);
                            // This extra is the File object, not a path string as in the other
                            // intents.
                            intent.putExtra("file", file);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("width", MainActivity.this.decorView.getWidth());
                            MainActivity.this.startActivity(intent);
                        }
                    }
                    @Override
                    public void onConfirmed() {
                        // Unchecking "show again" stops the question and stores the choice: image
                        // clears 0x80, text sets it.
                        if(!isShowAgainChecked()) {
                            cacheFlags &= ~0x100;
                            cacheFlags &= ~0x80;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, Strings.selectviewer, Toast.LENGTH_SHORT).show();
                        }
                        openWithType(file, ft, checkBookmark, external, type, 1, false);
                    }

                    @Override
                    public void onDeclined() {
                        if(!isShowAgainChecked()) {
                            cacheFlags = (cacheFlags & ~0x100) | 0x80;
                            savePreferences(MainActivity.this);
                            Toast.makeText(MainActivity.this, Strings.selectviewer, Toast.LENGTH_SHORT).show();
                        }
                        openWithType(file, ft, checkBookmark, external, type, 2, false);
                    }
                }.resizeDialog();
                // The dialog callbacks open the file, so this path must not fall through to the
                // call below.
                return;
            } else useJson = (cacheFlags & 0x80) != 0 ? 2 : 1;
            openWithType(file, ft, checkBookmark, external, type, useJson, false);
        }
    }
    void openWithType(final File file, final String ft, final boolean checkBookmark, final boolean external, final int type, final int baseMode, final boolean initPage) {
        // Cleared first so a task from a previous file cannot be applied to this one.
        pendingTask = null;
        archiveReader = null;
        if(baseMode == 1) {
            openMode = 1;
            if (type == 4) {
                // Type 4 opens in the background. The progress dialog is passed on so openViewer
                // can close it.
                final Dialog dialog = ProgressDialogs.getPleaseOrExternal(this);
                DorvitraHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        openViewer(file, ft, checkBookmark, external, type, initPage, dialog);
                    }
                },MainActivity.this);
            } else openViewer(file, ft, checkBookmark, external, type, initPage, null);
        } else if(baseMode == 2 || baseMode == 4) {
            openMode = 2;
            if(type == 4 || type == 16) {
                ProgressDialogs.getPleaseOrExternal(this);
                DorvitraHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        startTextViewer(file, ft, external, type, baseMode);
                    }
                },this);
            } else startTextViewer(file, ft, external, type, baseMode);
        } else {
            // hand the file to another app
            ProgressDialogs.dismissAll();
            try {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from the extension only; an unknown extension gives a null
                // type.
                String newMimeType = mime.getMimeTypeFromExtension(DorvitraHelper.getFileExtension(file.getName()));
                intent.setDataAndType(Uri.fromFile(file), newMimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The list position is recorded only after startActivity succeeds; any failure
                // shows a toast.
                pageStates.put(currentLocation, fileListFragment.getCurrentPath());
            } catch(Throwable th) {
                Toast.makeText(MainActivity.this, Strings.cannotexpress, Toast.LENGTH_SHORT).show();
            }
        }
    }


    void addAppShortcut(AppInfo selectInfo) {
        // The icon is loaded before adding but cached only when the entry is new. A duplicate
        // shows a warning.
        Bitmap bmp = PathUtil.loadAppIcon(this, selectInfo.pkg, getStorageItemHeight());
        if (PathUtil.addAppEntry(selectInfo.name, "app://" + selectInfo.pkg)) {
            bitmapCache.put(selectInfo.pkg, bmp);
            refreshShortcuts();
            Toast.makeText(MainActivity.this, getString(Strings.addotherapp2).replace("{0}", selectInfo.name), Toast.LENGTH_SHORT).show();
            reloadPages();
        } else new MessageDialog(this, getString(Strings.warning), getString(Strings.alreadyadded).replace("{0}", selectInfo.name), false, false).resizeDialog();
    }
    void reloadPages() {
        // The guide bit is set only when it is confirmed and no storage permission is needed, so
        // otherwise it shows again next time.
        if((guide & 0x800000) == 0) {
            MessageDialog md = new MessageDialog(MainActivity.this, getString(Strings.guide), getString(Strings.moveguide),null,false,false,true,null,false) {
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
        // Reads as !adShowing || (lastFiles != null && cacheSize() == 0).
        if(!adShowing || lastFiles != null && ReadCache.cacheSize() == 0) adShowing = ReadCache.restore(this);
    }

    void refreshShortcuts() {
        // Runs backwards because removing a child shifts the later indices. The placeholder is
        // never removed.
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
                // Lines with fewer than two fields are skipped. They stay in remoteInfo only when
                // no shortcut fails, because a rewrite keeps only the lines that were added.
                if(info.length < 2) continue;
                Item item = PathUtil.findItem(info[1], this);
                if(addEntryButton(item, info[0], res, w, h, textSize, a, pl.length)) als.add(pl[a]);
                else alf.add(info[0]);
            }
            if(alf.size() > 0) {
                // keep only the shortcuts that could be added and report the rest
                String newRemoteInfo = null;
                StringBuilder sb = new StringBuilder();
                if(als.size() > 0) {
                    for(String s:(ArrayList<String>) als) sb.append('\n').append(s);
                    // Becomes null when no shortcut could be added.
                    newRemoteInfo = sb.substring(1);
                }
                MainActivity.remoteInfo = newRemoteInfo;
                savePreferences(MainActivity.this);
                sb.setLength(0);
                for(String s:(ArrayList<String>) alf) sb.append('\n').append(s);
                new MessageDialog(this, getString(Strings.warning), DorvitraHelper.formatDoubleNewline(getString(Strings.shortcutnotadd) + "\n\n" + sb.substring(1)), getString(Strings.ook), getString(Strings.info)) {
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
        // Only the USB branch can return null. Every other unreadable case returns the parent or
        // the home folder.
        if(f == null || !f.canRead()) {
            String fn;
            if(f != null) {
                String p = f.getAbsolutePath();
                // An unreadable directory that is the external storage path or one of its
                // ancestors is returned as is.
                if(f.isDirectory() && Environment.getExternalStorageDirectory().getAbsolutePath().indexOf(p) == 0) return f;
                if(UsbStorage.isInUsbRoot(p)) {
                    if(UsbStorage.findDocument(f, false) != null) return f;
                    else return null;
                }
                fn = f.getName();
                f = f.getParentFile();
                if(f != null && f.canRead() && !awaitingPermission) {
                    final String label = fn;
                    // Toasts are posted to the UI thread, so this method can run from a background
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(Strings.notexist).replace("{0}", label), Toast.LENGTH_LONG).show();
                        }
                    });
                    return f;
                }
            } else fn = "?";

            final String label = fn;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, getString(Strings.moveinitial).replace("{0}", label), Toast.LENGTH_LONG).show();
                }
            });
            return homeDir;
        } else return f;
    }
    void applySettingsChange(Intent intent) {
        // Kept in a static field so it outlives finish().
        pendingIntent = intent;
        // The launch is posted 300 ms ahead and finish() runs at once, so the activity closes
        // before the new launch intent starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage("neo.maru");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The extra is set only when there is an intent to apply.
                if(intent != null) launchIntent.putExtra("force-launch",true);
                startActivity(launchIntent);
            }
        },300);
        finish();
    }

    // shows the notice at most once a day
    void checkDailyNotice() {
        // The day string uses the default time zone. Comparing it with the stored one limits the
        // notice to one per calendar day, and only after more than 2 runs.
        String df = new SimpleDateFormat("yyyyMMdd").format(new Date(BackupUtils.now()));
        if(!df.equals(currentPath) && runCount > 2) {
            // currentPath holds the last shown day here, not a file path.
            currentPath = df;
            created = true;
            BackupUtils.showBackupMoveDialog(MainActivity.this, getString(Strings.maruviewerend2), DorvitraHelper.formatDoubleNewline(getString(Strings.installmaru5)), false, false);
        }
    }
    void runRestore(File onlineFile, String title, int type) {
        DorvitraHelper.showWaitingDialog(this, new BackupShowListener(this, onlineFile, type, title));
    }

    void showRestoreDialog(String verAndDate, final File bopFile, String err, final int[] vdt, final int resType) {
        final boolean localFile = bopFile.getName().equals(BackupUtil.backupFileName);
        // A null err means the backup could not be read. Otherwise err holds details that are
        // appended to the confirmation text.
        if(err == null) {
            MessageDialog md = new MessageDialog(this, getString(localFile? Strings.restore : Strings.remoterestore), getString(Strings.restore_fail2), getString(Strings.ook), false, false);
            md.resizeDialog();
        } else {
            // vdt[1] is the backup version and vdt[0] is shown as the AOS value.
            if(minBackupVersion < vdt[1]) {
                // backup made by a newer version
                MessageDialog md = new MessageDialog(this, getString(localFile ? Strings.restore : Strings.remoterestore), getString(Strings.restore_fail4).replace("{0}", String.valueOf(vdt[1])).replace("{1}", String.valueOf(minBackupVersion)), getString(Strings.ook), false, false);
                md.resizeDialog();
            } else {
                // Types 0 to 4 have their own labels; any other value is shown as a full restore.
                String resTypeStr = getString(resType == 0 ? Strings.restore_settings : resType == 1 ? Strings.restore_history : resType == 2 ? Strings.restore_history2 : resType == 3 ? Strings.restore_history3 : resType == 4 ? Strings.restore_history4 : Strings.restore_all);
                // Keeps only bits 8 to 15, e.g. 0x1234 gives 0x1200.
                final int ls = showLast & 0xFF00;
                final MessageDialog pd = new RestoreConfirmDialog(this, this, verAndDate, DorvitraHelper.formatDoubleNewline(getString(Strings.restorestart) + "\n\n" + getString(Strings.backtype) + ": " + resTypeStr + "\n" + getString(Strings.backuver) + ": " + vdt[1] + ".0\nAOS: " + vdt[0] + "\n" + err), getString(Strings.execute), false, false, true, null,false, ls,  bopFile, resType, localFile, vdt, verAndDate);
                pd.setShowAgain(getString(Strings.restoresdcard),false);
                pd.resizeDialog();
            }
        }
    }

    void refreshCurrentPage() {
        consumeReplacement = false;
        // Page 0 closes the file list's pending state and page 1 resumes the folder page. Other
        // pages are left alone.
        if(pager.getCurrentItem() == 0) {
            if(fileListFragment != null) fileListFragment.dismiss();
        } else if(pager.getCurrentItem() == 1) {
            if(folderFragment != null) folderFragment.onResume2();
        }
    }


    void openWebDav(String uri) {
        BackupUtils.showInstallDialog(this, "WebDAV");
    }

    // returns the storage list from before the reload
    List loadStorageList(boolean force) {
        // Rebuilt only when there is no list yet or force is set.
        List dl = DriveChooser.storageRoots;
        if(dl == null || force) DriveChooser.storageRoots = UsbStorageHelper.listStorageRoots(this);
        // The placeholder is visible only while at least one storage root exists.
        if(placeholderView != null) placeholderView.setVisibility(DriveChooser.storageRoots.size() > 0 ? View.VISIBLE : View.GONE);
        return dl;
    }

    void openAddDrop(String preloadName) {
        // Both add screens are refused in multi-window mode.
        if(isInMultiWindowMode()) Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(MainActivity.this, AddDropActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("name", preloadName);
            // Request code 22 identifies this result, and 20 the FTP screen below.
            startActivityForResult(intent, 22);
        }
    }
    void openAddFtp(String preloadName) {
        if(isInMultiWindowMode()) Toast.makeText(this, Strings.notsupportinmulti, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(MainActivity.this, AddFtpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("name",preloadName);
            startActivityForResult(intent, 20);
        }
    }

}
