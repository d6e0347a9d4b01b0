package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DocumentEntry;
import app.jaltetia.BookContent;
import app.jaltetia.StorageFile;
import androidx.documentfile.provider.DocumentFile;


import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.ResourceIds;

import util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * USB Storage Helper
 * <p>
 * This class provides utility methods related to USB storage devices,
 * including SAF (Storage Access Framework) permissions, storage-related operations
 * including file copy/delete and Receiver management.
 */

public class UsbStorageHelper {
    // USB receiver for handling USB device attachment/detachment
    static BroadcastReceiver usbReceiver;   // USB 장치 연결/분리 리시버

    // Map storing granted tree URIs for SAF access
    public static HashMap grantedUris = new HashMap<>();   // SAF tree URI 영구 권한 보유

    // Map from USB mount point to its filesystem type
    static HashMap usbMountLabels = new HashMap<>();

    // Constants for SAF Tree operations
    public static final String SAF_TREE_URL = "content://com.android.externalstorage.documents/tree/";  // SAF Tree 기본 접두사
    private static final String SAF_TREE_PREFIX = SAF_TREE_URL;   // SAF Tree URI 접두사

    // Status and error codes for storage operations
    public static int MODE_DEFAULT = 1;

    /**
     * RESULT_CANCELLED is what the cancel buttons write into the shared control array.
     */
    public static int RESULT_CANCELLED = -1;

    public static int ERROR_CODE_5 = -5;

    public static int ERROR_CODE_6 = -6;

    public static int ERROR_CODE_9 = -9;

    public static int ERROR_CODE_10 = -10;

    public static int ERROR_CODE_11 = -11;

    public static int ERROR_CODE_12 = -12;

    public static int ERROR_CODE_13 = -13;

    // Files deleted by deleteTracked()/deletePath() and their result
    HashMap resultMap = new HashMap<>();

    Activity activity;

    /**
     * Get list of valid storage roots (external + OTG if available).
     * Returns list of Files like /storage/35E9-... meaning USB root path.
     *
     * @param ctx Activity used for the volume lookups; may be null
     * @return List of storage root paths
     */
    public static List listStorageRoots(Activity ctx) {
        // Any exception ends the scan and returns what was collected so far. Secondary and USB
        // volumes are added only on API 30+ with a non-null Activity; otherwise only the /storage
        // scan runs.
        List roots = new ArrayList<>();
        int sdk;
        try {
            sdk = Build.VERSION.SDK_INT;
            // Primary /storage/* entries
            collectStorageDirs(roots);
            if (sdk > 29 && ctx != null) {
                addSecondaryVolumes(ctx, roots);
                addUsbVolumes(ctx, roots);
            }
        } catch (Exception ignored) {
        }
        return roots;
    }

    /**
     * Check write permission for the given path
     *
     * @param path                Target file path
     * @param activity            Context activity
     * @param mode                Operation mode
     * @param requestPermCallback Callback invoked with the resolved tree Uri, or when SAF permission is required
     * @return 2 if writable, 3 if a permission request is needed, 4 if writing is not possible
     */
    public static int checkWritePermission(File path, Activity activity, int mode, PathResultCallback requestPermCallback) {
        // Order matters. On API 30+ the Android/ rejection runs first, then modes 0 to 3 pass
        // without SAF, and only the other modes are refused at the volume root or /Download. Below
        // API 30 every mode under /storage/<id> goes on to the grant lookup.
        String parentPath;
        MessageDialog dlg;

        // Modes 4 and 5 check the path itself, all others its parent
        if (mode == 4 || mode == 5) {
            parentPath = path.getAbsolutePath();   // use itself
        } else {
            parentPath = path.getParent();   // use parent
        }

        // "/storage/ABCD-1234/Android/data" splits into "", "storage", "ABCD-1234", "Android",
        // "data". Length 3 is a volume root, and parts[3] is the first folder below it. The checks
        // below rely on this layout.
        String[] parts = parentPath.split("/");   // split path into segments

        // Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT > 29) {
            // Reject if not under /storage/<VolumeId>/... or inside Android/
            if (parts.length < 3 || (parts.length > 3 && parts[3].equals("Android"))) {
                // Show "write permission required" dialog
                dlg = new MessageDialog(activity, activity.getString(ResourceIds.writeperm), AppUtils.highlightHashTextPlain(activity.getString(ResourceIds.notrequestperm)), activity.getString(ResourceIds.info)) {
                    @Override
                    public void onConfirmed() {
                        openHelpLink(activity);   // open help page about write permission restriction
                    }
                };
                dlg.resizeDialog();
                return 4;
            }
            // These modes need no SAF permission
            if (mode == 0 || mode == 1 || mode == 3 || mode == 2) {
                if (requestPermCallback != null) {
                    requestPermCallback.onPathResolved(null, null);   // proceed with regular files
                }
                return 2;
            }
            // Volume root and /Download cannot be requested
            if (parts.length == 3 || (parts.length == 4 && parts[3].equals("Download"))) {
                dlg = new MessageDialog(
                        activity,
                        activity.getString(ResourceIds.writeperm),
                        AppUtils.highlightHashTextPlain(activity.getString(ResourceIds.notrequestperm)),
                        activity.getString(ResourceIds.info)) {
                    @Override
                    public void onConfirmed() {
                        openHelpLink(activity);
                    }
                };
                dlg.resizeDialog();
                return 4;
            }
        } else if (parts.length < 3) {
            // Below API 30, reject if not under /storage/<VolumeId>/...
            dlg = new MessageDialog(
                    activity,
                    activity.getString(ResourceIds.writeperm),
                    AppUtils.highlightHashTextPlain(activity.getString(ResourceIds.notrequestperm)),
                    activity.getString(ResourceIds.info)) {
                @Override
                public void onConfirmed() {
                    openHelpLink(activity);
                }
            };
            dlg.resizeDialog();
            return 4;
        }

        // Check if any granted SAF URI matches this path
        for (Uri uri : (Set<Uri>) grantedUris.keySet()) {
            String path2 = uriToPath(uri);   // convert SAF URI to file path
            // The "/" boundary keeps "/storage/V/Music" from matching a grant for
            // "/storage/V/Mus". Grants are scanned in HashMap order, so with nested grants either
            // one may be returned.
            if (parentPath.equals(path2) || parentPath.startsWith(path2 + "/")) {
                if (requestPermCallback != null) {
                    requestPermCallback.onPathResolved(uri, path2);   // return matched Uri and path
                }
                return 2;
            }
        }

        // Try to find Tree access permission that covers this path
        String curPath = parentPath;
        while (true) {
            // Build Tree Uri from current path segment
            Uri treeUri = buildTreeUriFromPath(curPath);
            if (treeUri == null) {
                break;   // no more valid parent paths
            }

            // Flag 3 is FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION.
            // takePersistableUriPermission throws SecurityException when this tree was never
            // granted, and that is the signal to try the parent.
            try {
                // Attempt to take persistable Uri permission
                activity.getContentResolver().takePersistableUriPermission(treeUri, 3);
                // Store granted Uri into memory map
                grantedUris.put(treeUri, Boolean.TRUE);
                if (requestPermCallback != null) {
                    requestPermCallback.onPathResolved(treeUri, curPath);
                }
                return 2;
            } catch (SecurityException se) {
                // No access to this path, try parent
                String[] parts2 = curPath.split("/");
                // Climbs one level per failed attempt and stops after the volume root has been
                // tried. "/storage/V/a/b" tries "/storage/V/a/b", then "/storage/V/a", then
                // "/storage/V", and gives up once the failed path has fewer than four segments.
                if (parts2.length < 4) {
                    break;   // reached /storage/<VolumeId>, stop climbing
                }
                curPath = new File(curPath).getParent();   // go to parent directory
            }
        }

        // No permission found → ask user
        if (requestPermCallback != null) {
            requestPermCallback.onPathUnresolved(parentPath);
        }
        // Reached when neither a cached grant nor any ancestor tree could be taken. The callback
        // gets the original parentPath, not the last path tried.
        return 3;
    }

    /**
     * External drive check — checks if the given path is in external storage.
     *
     * @param path Path to check
     * @return true if external (USB/Volume), false otherwise
     */
    public static boolean isExternalPath(String path) {
        if (path == null) {
            return false;
        }

        // Retrieve available external storage roots (OTG, SDcard, etc.)
        List roots = listStorageRoots(MainActivity.instance);
        // Rescans /storage and the volume lists on every call. Matching is a plain prefix.
        for (File root : (List<File>) roots) {
            if (path.startsWith(root.getAbsolutePath())) {
                return true;   // path is in external storage
            }
        }

        // Not found in external roots → internal
        return false;
    }

    /**
     * Open the help page when write permission is not available.
     *
     * @param activity The activity used to launch the browser.
     */
    public static void openHelpLink(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide/write-permission"));
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.startActivity(browserIntent);
    }

    /**
     * Convert a path string into a SAF tree Uri.
     * This is the reverse of uriToPath().
     *
     * @param path Path string e.g. "/storage/EE88-E723/ringtones/apppath/sub"
     * @return Uri or null if invalid
     */
    public static Uri buildTreeUriFromPath(String path) {
        String[] parts = path.split("/");   // split into segments

        // parts[0]="", parts[1]="storage", parts[2]="VolumeId", parts[3..]=subpath
        if (parts.length < 3) {
            return null;   // invalid path
        }

        String volumeId = parts[2];   // volume ID

        // Build subPath (skip storage/<volumeId>)
        StringBuilder subPath = new StringBuilder();
        for (int i = 3; i < parts.length; i++) {
            subPath.append('/').append(parts[i]);
        }

        String docId;
        // The document id is "<volume>:<sub/path>". "/storage/EE88-E723/ringtones/sub" gives
        // "EE88-E723:ringtones/sub", encoded as "EE88-E723%3Aringtones%2Fsub"; a volume root gives
        // "EE88-E723:". Fewer than three segments returns null above, which ends the climb in
        // checkWritePermission.
        if (subPath.length() > 0) {
            // Include subPath in docId
            docId = volumeId + ":" + subPath.substring(1);
        } else {
            // Only volume
            docId = volumeId + ":";
        }

        // Convert docId to URL-encoded string and parse
        return Uri.parse(SAF_TREE_URL + Uri.encode(docId));
    }

    /**
     * Get the tree URI of the storage root that contains the file
     *
     * @param file file on a storage root
     * @return tree URI, or null if the file is not on a known root
     */
    public static Uri getTreeUri(File file) {
        String path = file.getAbsolutePath();
        for (File usb : (List<File>) DriveChooser.files) {
            // Plain prefix match, and the first root in DriveChooser.files order wins. The result
            // always points at the volume root, not at the file's folder.
            if (path.startsWith(usb.getAbsolutePath())) {
                return buildTreeUri(usb.getName());
            }
        }
        // fallback
        return null;
    }

    /**
     * Re-register persisted Uri permissions from saved string.
     *
     * @param app           Application context
     * @param pref          SharedPreferences containing saved paths
     */
    static void restoreGrants(Context app, SharedPreferences pref) {
        // Read saved path list (tab-separated)
        String saved = pref.getString("allowedpath", null);
        // Entries are the encoded ids written by saveGrants, tab-separated and without the prefix.
        // Each is taken again only if not cached. One that throws is skipped and stays in the
        // preference string.
        if (saved != null) {
            // App-level ContentResolver for permission handling
            ContentResolver cr = app.getContentResolver();

            // Split saved list into individual path segments
            String[] paths = saved.split("\t");
            for (String p : paths) {
                try {
                    // Build corresponding content URI for each saved path
                    Uri uri = Uri.parse(SAF_TREE_URL + p);

                    // Only attempt if URI is not already cached
                    if (!grantedUris.containsKey(uri)) {
                        // Take persisted URI permission (read+write) in advance
                        cr.takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Cache the re-established URI
                        grantedUris.put(uri, Boolean.TRUE);
                    }
                } catch (Exception e) {
                    // Skip invalid or already-cleared entries
                }
            }
        }
    }

    /**
     * Checks whether the path is one of the known storage roots or inside one.
     *
     * @return boolean
     */
    public static boolean isInStorageList(File path) {
        List roots = DriveChooser.files;
        // False while roots are unset or empty. A path matches a root exactly or anywhere below
        // it.
        if (roots == null || roots.size() == 0) {
            return false;
        }

        String pathStr = path.getAbsolutePath();

        for (File mount : (List<File>) DriveChooser.files) {
            String mountPath = mount.getAbsolutePath();

            if (pathStr.equals(mountPath)
                    || pathStr.startsWith(mountPath + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update stored content URI permissions based on given URI.
     *
     * @param app          Activity
     * @param uri          SAF URI to update
     * @param takeOrRevoke true to take permission, false to revoke
     */
    static void updateUriPermission(Activity app, Uri uri, boolean takeOrRevoke) {
        try {
            // If requested, (re)acquire persistable URI permission and remember it
            if (takeOrRevoke) {
                // The Uri is cached only after the take succeeds. A SecurityException leaves the
                // cache untouched and shows notwritable. The addwritable toast also shows when
                // revoking.
                app.getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                grantedUris.put(uri, Boolean.TRUE);
            } else {
                // Otherwise, forget it
                grantedUris.remove(uri);
            }

            // Show success message
            Toast.makeText(app, app.getString(ResourceIds.addwritable), Toast.LENGTH_SHORT).show();

            // On API 30+, immediately persist updated URI set
            if (Build.VERSION.SDK_INT > 29) {
                // Saved only on API 30+; below that the change lives in memory only.
                SharedPreferences pref = app.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // Write all current URIs to shared storage
                saveGrants(editor);

                // Persist changes to disk
                editor.apply();
            }
        } catch (SecurityException e) {
            // Show error toast if failed
            Toast.makeText(app, app.getString(ResourceIds.notwritable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Save all granted tree URIs (tab-separated) into the preferences.
     */
    static void saveGrants(SharedPreferences.Editor editor) {
        StringBuilder builder = new StringBuilder();
        for (Uri uri : (Set<Uri>) grantedUris.keySet()) {
            String uriStr = uri.toString();
            if (uriStr.startsWith(SAF_TREE_URL)) {
                builder.append('\t');
                // 53 is the length of SAF_TREE_URL, so this keeps only the encoded document id,
                // e.g. "24D1-1102%3AMusic". restoreGrants puts the same prefix back, and uriToPath
                // and getVolumeIdFromUri cut at the same offset. If the prefix changes, all of
                // these must change with it.
                builder.append(uriStr.substring(53));
            }
        }
        // With no tree Uri cached, nothing is written, so an earlier "allowedpath" value remains.
        if (builder.length() > 0) {
            editor.putString("allowedpath", builder.substring(1));
        }
    }

    /**
     * Convert a SAF tree Uri to a file path.
     *
     * @param uri content://com.android.externalstorage.documents/tree/24D1-1102%3A
     * @return path string /storage/24D1-1102/, or null if not a tree Uri
     */
    public static String uriToPath(Uri uri) {
        String safuri = uri.toString();
        // Any Uri outside the tree prefix gives null.
        if (!safuri.startsWith(SAF_TREE_PREFIX)) {
            return null;
        }

        // e.g. 24D1-1102%3AMedia%2FDownload
        String encoded = safuri.substring(53);
        try {
            // e.g. 24D1-1102/Media/Download
            String path = encoded.replace("%3A", "/").replace("%2F", "/");
            return "/storage/" + URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param uri content://com.android.externalstorage.documents/tree/24D1-1102%3A
     * @return 24D1-1102
     */
    static String getVolumeIdFromUri(Uri uri) {
        String uriStr = uri.toString();
        String prefix = "content://com.android.externalstorage.documents/tree/";

        // Returns "" for anything not under the tree prefix.
        if (!uriStr.startsWith(prefix)) {
            return "";
        }

        // uriStr.substring(53) is 24D1-1102%3A~
        String encodedPart = uriStr.substring(53);

        // find %3A in UpperCase
        int idx = encodedPart.toUpperCase().indexOf("%3A");
        // idx > 0 also rejects an empty id. Without "%3A", or with it first, the whole encoded
        // part is returned. Matching ignores case, but the returned id keeps its original case.
        if (idx > 0) {
            return encodedPart.substring(0, idx); // Returns the VolumeId before %3A
        }
        return encodedPart; // Return if %3A does not exist
    }

    /**
     * @param filePath A Path String /storage/35E9-3234
     * @return String after last /
     */
    public static String lastPathSegment(String filePath) {
        // Inputs shorter than two characters, including "/", give "". One trailing slash is
        // dropped: "/storage/35E9-3234/" gives "35E9-3234". A string without '/' is returned
        // whole.
        if (filePath == null || filePath.length() < 2) {
            return "";
        }
        if (filePath.endsWith("/")) {
            filePath = filePath.substring(0, filePath.length() - 1);
        }

        int a = filePath.lastIndexOf('/');
        if (a == -1) {
            return filePath;
        }
        return filePath.substring(a + 1);
    }

    /**
     * Assumes df -k columns: words[1] is the total and words[2] the used size, both in KB.
     * Fractions are cut ("1234.5" gives "1234") and values multiplied by 1024, so total 30000 and
     * used 12000 show 12,288,000 of 30,720,000 bytes, formatted. Numbers that fail to parse are
     * shown raw. The first line containing the path's name is used; if it has fewer than three
     * words, the entry is left unchanged.
     */
    private static void fillUsageLabels(String[] res, List paths, Context ctx) {
        List lines = readDiskUsage();
        int len = res.length;
        try {
            for (int j = 0; j < len; j++) {
                File path = (File) paths.get(j);
                for (Object _line : lines) {
                    String line = (String) _line;
                    if (line.contains(path.getName())) {
                        String[] words = line.split(" ");
                        if (words.length > 2) {
                            try {
                                int idx = words[1].indexOf('.');
                                if (idx > 0) {
                                    words[1] = words[1].substring(0, idx);
                                }
                                idx = words[2].indexOf('.');
                                if (idx > 0) {
                                    words[2] = words[2].substring(0, idx);
                                }
                                res[j] = ctx.getString(ResourceIds.totalused) + ": " + AppUtils.formatFileSize(Long.parseLong(words[2]) * 1024L) + "/" + AppUtils.formatFileSize(Long.parseLong(words[1]) * 1024L);
                            } catch (Exception e) {
                                // Fallback to raw display if parsing fails
                                res[j] = ctx.getString(ResourceIds.totalused) + ": " + words[2] + "/" + words[1];
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    static void collectStorageDirs(List roots) {
        File[] subs;
        File sd = new File("/storage");
        subs = sd.listFiles();
        // listFiles returns null when /storage cannot be listed, and roots is then left unchanged.
        if (subs == null) {
            return;
        }
        for (File f : subs) {
            // Must be directory and executable; also reject well-known non-USB dirs
            if (f.isDirectory() && f.canExecute()) {
                String name = f.getName();
                // Skips emulated, enc_emulated, self and any sdcard* entry, as well as entries
                // already in roots.
                if (!name.equals("emulated") && !name.equals("enc_emulated") && !name.equals("self") && !name.startsWith("sdcard") && !roots.contains(f)) {
                    roots.add(f);
                }
            }
        }
    }

    /**
     * Registers a receiver for USB attach/detach events.
     */
    static void registerUsbReceiver(final MainActivity activity) {
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Detach: after 100 ms the roots are rescanned on this Handler's thread. Roots
                    // that vanished (old minus new) go to onUsbRemoved, and the storage list is
                    // refreshed once. old is the list just replaced, so removeAll does not touch
                    // DriveChooser.files.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            List old = DriveChooser.files;
                            DriveChooser.files = listStorageRoots(activity);
                            if (old != null) {
                                old.removeAll(DriveChooser.files);
                                int diff = old.size();
                                if (diff > 0) {
                                    for (File path : (List<File>) old) {
                                        onUsbRemoved(activity, path);
                                    }
                                    activity.loadStorageList(false);
                                }
                            }
                        }
                    }, 100L);
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // Attach: polls once a second for up to six seconds. It acts only when the
                    // root count has grown and a new root lies in the USB root. Growth without
                    // such a root keeps polling, and after six tries nothing happens.
                    AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            List old = DriveChooser.files;
                            if (old != null) {
                                // Wait up to six seconds for the new volume to appear
                                for (int tried = 0; tried < 6; tried++) {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {
                                    }
                                    DriveChooser.files = listStorageRoots(activity);
                                    if (DriveChooser.files.size() > old.size()) {
                                        for (File path : (List<File>) DriveChooser.files) {
                                            if (!old.contains(path)) {
                                                if (BookContent.isInUsbRoot(path.getAbsolutePath())) {
                                                    // Already browsing a USB root, so this attach is
                                                    // left alone.
                                                    if (MainActivity.currentLocation.type() == DavConstants.FLAG_BIT32_B) {
                                                        return;
                                                    }
                                                    if (grantUsbAccess(path, activity)) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(activity, ResourceIds.usbadded, Toast.LENGTH_SHORT).show();
                                                                activity.loadStorageList(false);
                                                            }
                                                        });
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }, activity);
                }
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 34 the export flag is passed explicitly. RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering these actions to this receiver.
        if (Build.VERSION.SDK_INT > 33) {
            activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * A second call finds usbReceiver null and does nothing. An unregister failure is ignored, but
     * the field is still cleared.
     */
    static void unregisterUsbReceiver(MainActivity activity) {
        BroadcastReceiver receiver = usbReceiver;
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            usbReceiver = null;
        }
    }

    /**
     * Take the tree permission for a newly attached USB volume and open it.
     * Shows the permission guide when the permission is not granted yet.
     */
    public static boolean grantUsbAccess(final File path, final MainActivity activity) {
        // Returns true once the volume root's permission is persisted and the root is loaded.
        // Otherwise it posts the guide to the UI thread and returns false.
        final Uri safUri;
        safUri = getTreeUri(path);

        // Try to take persistable permission
        boolean permitted = takePersistablePermission(activity, safUri);
        if (permitted) {
            try {
                // Blocks the calling thread for 500 ms before loading the new root. In the attach
                // handler that is the runnable given to AppUtils.runInBackground, so this should
                // not be called on the UI thread.
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            MainActivity.fileListFragment.showOptions(BookContent.setRoot(activity, safUri), true, false, true);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BookContent.showOtgDialog(activity);
                }
            });
            return true;
        }

        // Permission denied → show guide dialog on UI thread
        activity.runOnUiThread(new PermissionGuideRunner(activity, path, safUri));
        return false;
    }

    /**
     * Returns the byte total to copy, or -1 after posting a warning when the total is over the
     * limit or above the destination volume's available bytes.
     */
    static long checkSpaceAvailable(final Activity activity, List items, final Runnable finishTask, StorageFile destDir) {
        final long[] total_size = new long[1];
        for (CloudFile c : (List<CloudFile>) items) {
            if (!c.isFolder()) {
                total_size[0] += c.size();
            } else {
                // Folders count as one byte each, so a selection of only empty folders still gives
                // a positive total. Files of 100 and 200 bytes plus one folder give 301.
                total_size[0] += 1;
            }
        }
        // Totals above this fixed byte limit are refused before free space is measured. finishTask
        // runs and the warning shows on the UI thread.
        if (total_size[0] > 2199023254528L) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finishTask != null) {
                        finishTask.run();
                    }
                    new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.toobig).replace("{0}", AppUtils.formatFileSize(total_size[0])), false, false).resizeDialog();
                }
            });
            return -1L;
        }
        long freeBytes;
        StatFs stat;
        String path = destDir.getRootPath();
        if (path == null) {
            // cannot determine volume --> use external storage as fallback
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            String[] parts = path.split("/");
            // parts[0]="" parts[1]=storage parts[2]=volume parts[3]=..
            path = "/" + parts[1] + "/" + parts[2];
        }
        stat = new StatFs(path);
        freeBytes = stat.getAvailableBytes();
        if (total_size[0] > freeBytes) {
            final long free_size = freeBytes;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.nospace).replace("{0}", AppUtils.formatFileSize(total_size[0])).replace("{1}", AppUtils.formatFileSize(free_size)), false, false).resizeDialog();
                }
            });
            return -1L;
        }
        return total_size[0];
    }

    /**
     * Create SAF tree Uri for the root of a volume
     *
     * @param volumeId volume name, e.g. 24D1-1102
     * @return tree Uri
     */
    public static Uri buildTreeUri(String volumeId) {
        // Same id form as buildTreeUriFromPath for a root: "24D1-1102" gives
        // ".../tree/24D1-1102%3A".
        return Uri.parse(SAF_TREE_PREFIX + Uri.encode(volumeId + ":"));
    }

    /**
     * Return the parsed entries of /proc/mounts, or null if it cannot be opened
     */
    static List readMounts() throws IOException {
        BufferedReader reader;
        try {
            FileReader fileReader = new FileReader("/proc/mounts");
            reader = new BufferedReader(fileReader);
        } catch (Exception e) {
            return null;
        }
        List mounts = new ArrayList<>();
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    return mounts;
                }
                // Return a tokenized mount entry (device, mount point, fstype, etc.)
                MountEntry entry = parseMountLine(line);
                if (entry != null) {
                    mounts.add(entry);
                }
            }
        } finally {
            reader.close();
        }
    }

    public static String findMountLabel(String p) {
        if (p == null) {
            return null;
        }
        Set keys = usbMountLabels.keySet();
        for (Object _key : keys) {
            String key = (String) _key;
            // Substring match on the mount point. The fs type of the first key containing p is
            // returned, in HashMap order when several match. Only mounts added by addUsbVolumes
            // have labels.
            if (key.indexOf(p) >= 0) {
                return (String) usbMountLabels.get(key);
            }
        }
        return null;
    }

    static String[] getVolumeNames(Context ctx, List paths) {
        int len = paths.size();
        String[] res = new String[len];
        int i;
        // Every entry defaults to nodetail, so a path without a match keeps it.
        for (i = 0; i < len; i++) {
            res[i] = ctx.getString(ResourceIds.nodetail);
        }
        try {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            List volumes = sm.getStorageVolumes();
            Iterator it;
            for (i = 0; i < len; i++) {
                File path = (File) paths.get(i);
                // USB-root paths are named by their folder. Others take the description of the
                // non-primary volume with the same UUID.
                if (BookContent.isInUsbRoot(path.getAbsolutePath())) {
                    res[i] = path.getName();
                } else {
                    it = volumes.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        StorageVolume vm = (StorageVolume) it.next();
                        if (!vm.isPrimary() && vm.getUuid().equals(path.getName())) {
                            res[i] = vm.getDescription(ctx);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the lookup switches to df usage labels. These overwrite every
            // entry whose name appears in a df line, including entries named before the failure.
            fillUsageLabels(res, paths, ctx); // Shows Usage & Total
        }
        return res;
    }

    /**
     * Add non-primary storage volumes (by UUID) that are readable.
     */
    static void addSecondaryVolumes(Context ctx, List files) {
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        List volumes = sm.getStorageVolumes();
        for (Object _vol : volumes) {
            StorageVolume vol = (StorageVolume) _vol;
            String uuid = vol.getUuid();
            // Primary and UUID-less volumes are skipped. The path is /storage/<uuid> and is kept
            // only if readable and not already present.
            if (uuid != null && !vol.isPrimary()) {
                File path = new File("/storage", uuid);
                if (!files.contains(path) && path.canRead()) {
                    files.add(path);
                }
            }
        }
    }

    private static List readDiskUsage() {
        List result = new ArrayList<>();
        BufferedReader reader = null;
        Process process;
        InputStream in = null;
        try {
            process = Runtime.getRuntime().exec("df -k");
            in = process.getInputStream();
            // If nothing can be read yet from "df -k", plain "df" is run instead. Any failure
            // returns the lines read so far.
            if (in.available() == 0) {
                in.close();
                process.destroy();
                process = Runtime.getRuntime().exec("df");
                in = process.getInputStream();
            }

            reader = new BufferedReader(new InputStreamReader(in));

            String line;
            while ((line = reader.readLine()) != null) {
                // The header is skipped. Tabs become spaces and space runs collapse, so split(" ")
                // yields one column per word.
                if (line.startsWith("Filesystem")) {
                    continue;
                }
                line = line.replace('\t', ' ');
                result.add(collapseSpaces(line));
            }
            reader.close();
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    private static String collapseSpaces(String src) {
        StringBuffer buff = new StringBuffer();
        // last starts as a non-space, so a leading space survives. Only repeated spaces are
        // dropped: "a   b" becomes "a b".
        char last = 'a';
        char[] srcchars = src.toCharArray();
        for (char one : srcchars) {
            if (!(last == ' ' && one == ' ')) {
                buff.append(one);
                last = one;
            }
        }
        return buff.toString();
    }

    static void addUsbVolumes(Context ctx, List ret) throws IOException {
        UsbManager usbMng = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        // No attached USB device means /proc/mounts is not read at all.
        boolean usbPluggedIn = !usbMng.getDeviceList().isEmpty();
        // Matches devices whose name holds ':' followed by a digit, a non-digit and a digit, as in
        // "/dev/block/vold/public:8,1". A mount is kept only if it is also outside any "/asec"
        // path, and its mount point contains '-' or its device is a vold public block device.
        Pattern patUsb = Pattern.compile(".*:[0-9][^0-9][0-9].*");
        if (usbPluggedIn) {
            List mountLines = readMounts();
            // Labels are rebuilt on every scan that finds a USB device. With no device attached,
            // the previous labels stay.
            usbMountLabels.clear();

            for (MountEntry entry : (List<MountEntry>) mountLines) {
                // Keep vold-style devices, skip secure containers (asec)
                if (patUsb
                        .matcher(entry.device)
                        .matches() &&
                        entry.mountPoint
                                .indexOf("/asec") < 0 &&
                        (entry.mountPoint.contains("-") ||
                                entry.device.startsWith("/dev/block/vold/public")
                        )
                ) {
                    File dir = new File(MainActivity.storageRoot, entry.mountPoint);
                    // Dedup by last segment. containsPath uses endsWith, so a volume already found
                    // by collectStorageDirs or addSecondaryVolumes is not added again for another
                    // mount point ending in the same name. A label is recorded only for mounts
                    // added here.
                    if (!containsPath(ret, lastPathSegment(entry.mountPoint))) {
                        ret.add(dir);
                        usbMountLabels.put(entry.mountPoint, entry.fsType);
                    }
                }
            }
        }
    }

    public static MountEntry parseMountLine(String line) {
        String[] parts = line.split(" ");
        // Lines with fewer than five space-separated tokens give null, and readMounts skips them.
        if (parts.length < 5) {
            return null;
        }

        // Accepts both the /proc/mounts layout "dev mountpoint fstype opts 0 0" and the "dev on
        // mountpoint type fstype (opts)" layout. The optional "on" and "type" words shift the
        // indexes.
        int idx = 0;
        String device = parts[idx++];
        if (parts[idx].equals("on")) {
            idx++;
        }
        String mountPoint = parts[idx++];
        if (parts[idx].equals("type")) {
            idx++;
        }
        String fsType = parts[idx++];
        String opts = parts[idx];

        // Strips the "(" of the second layout so both read "rw,...". readWrite is true only when
        // the options start with "rw".
        if (opts.charAt(0) == '(') {
            opts = opts.substring(1);
        }
        boolean rw = opts.startsWith("rw");

        return new MountEntry(rw, device, mountPoint, fsType);
    }

    static void onUsbRemoved(MainActivity m, File path) {
        String pass = path.getName();
        Activity activity;
        DocumentEntry root = BookContent.getRoot();
        // A USB root's document id is "<volume name>:", so only removing the volume currently open
        // as the USB root triggers cleanup. Other removals return here.
        if (root == null || !root.getDocumentId().equals(pass + ":")) { // Removed volume is not the open USB root
            return;
        }

        // The root is cleared before any screen is touched. Each open screen still showing that
        // volume is moved home or finished. Exceptions from these screens are swallowed so the
        // rescan below always runs.
        BookContent.clear();
        try {
            activity = SelectDirActivity.instance;
            if (activity != null && !activity.isDestroyed()) {
                if (BookContent.isInUsbRoot(SelectDirActivity.instance.currentDir.getAbsolutePath())) {
                    SelectDirActivity.instance.pruneHistory();
                    SelectDirActivity.instance.navigateTo(MainActivity.homeDir);
                    SelectDirActivity.instance.updatePathText();
                }
            }

            // If the structure activity is showing content from that USB, close it
            activity = StructureActivity.instance;
            if (activity != null && !activity.isDestroyed()) {
                if (BookContent.isInUsbRoot(StructureActivity.instance.file.getAbsolutePath())) {
                    StructureActivity.instance.closeArchive();
                    StructureActivity.instance.finish();
                }
            }

            // Close any open viewer activity tied to this USB.
            activity = MainActivity.currentViewer;
            if (activity != null && !activity.isDestroyed()) {
                Uri viewerUri = MainActivity.pendingUri;
                if (viewerUri != null && BookContent.isInUsbRoot(viewerUri.getPath())) {
                    Activity viewer = MainActivity.currentViewer;
                    if (viewer instanceof ImageViewActivity) {
                        ((ImageViewActivity) viewer).closeFile();
                    } else if (viewer instanceof TextViewActivity) {
                        ((TextViewActivity) viewer).releaseDocument();
                    } else if (viewer instanceof ImageRecycleViewActivity) {
                        ((ImageRecycleViewActivity) viewer).closeContent();
                    } else if (viewer instanceof ImageRecycleViewHorizontal) {
                        ((ImageRecycleViewHorizontal) viewer).closeContent();
                    } else if (viewer instanceof TextRecycleViewActivity) {
                        ((TextRecycleViewActivity) viewer).closeDocument();
                    }
                    MainActivity.currentViewer.finish();
                }
            }
        } catch (Exception e) {
        }

        // Leave the USB root if it is the current folder, then rescan storages
        AppUtils.runAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.currentLocation.type() == DavConstants.FLAG_BIT32_B) {
                    MainActivity.fileListFragment.setCurrentDir(MainActivity.homeDir);
                }
                DriveChooser.files = listStorageRoots(m);
            }
        }, new Runnable() {
            @Override
            public void run() {
                MainActivity.fileListFragment.refresh(); // Invalidate the list not to show the removed usb
                Toast.makeText(m, ResourceIds.usbremove, Toast.LENGTH_SHORT).show();
            }
        }, m);
    }

    // Either rename in place or start the copy/move task
    static void continueCopy(final MainActivity m, boolean renameOnly, final String lastCheckedFolder, final MainActivity.Clipboard request, final List list, final long file_size, final List destFiles, final Runnable finishTask) {
        if (renameOnly) {
            // Renames run from last to first, so list and destFiles must be index-aligned.
            for (int j = list.size() - 1; j >= 0; j--) {
                ((StorageFile) list.get(j)).renameTo((File) destFiles.get(j));
            }

            MainActivity.lastFolder = lastCheckedFolder;
            m.releaseResources();
            finishTask.run();
            ProgressDialogs.dismissAll();
        } else {
            MainActivity.lastFolder = lastCheckedFolder;
            m.releaseResources();
            m.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // && binds tighter than ||, so this reads: size > 1 && ((remote && option bit
                    // 0x200) || file_size > 1 MiB). A single item always goes through
                    // runTaskDialog, whatever its size. Several items use the thread pool when
                    // their total is above 1048576 bytes, or when they are remote and that option
                    // bit is set.
                    if (list.size() > 1 && (((CloudFile) list.get(0)).type() > DavConstants.FLAG_BIT16_B && (MainActivity.optionFlags & 0x200) != 0 || file_size > 1048576L)) {
                        runExecutorTask(m, list, destFiles, request.mode, true, file_size, finishTask);
                    } else {
                        runTaskDialog(m, list, destFiles, request.mode, true, file_size, finishTask);
                    }
                }
            });
        }
    }

    /**
     * Run a copy/move task with a progress dialog.
     *
     * @param activity   Activity
     * @param list       List to copy
     * @param destFiles  Target Files
     * @param mode       copy or move
     * @param startTask  passed on to the task
     * @param total_size Files Size
     * @param finishTask Runs when the task finishes
     */
    static void runTaskDialog(final Activity activity, List list, final List destFiles, int mode, boolean startTask, long total_size, final Runnable finishTask) {
        final Dialog newDialog = ProgressDialogs.getReadyDialog(activity);
        final int[] control;

        final NumberProgressBar prog;
        final TextView txt;
        final TextView desc;
        final Button cnl;

        control = new int[1];
        final CopyBarTask task;
        prog = (NumberProgressBar) newDialog.findViewById(ViewIds.prog);
        txt = (TextView) newDialog.findViewById(ViewIds.txt);
        desc = (TextView) newDialog.findViewById(ViewIds.desc);
        cnl = (Button) newDialog.findViewById(ViewIds.cnl);

        txt.setText(ResourceIds.getready);
        // Whether the copy is remote is decided from the first item only.
        boolean isRemote = ((CloudFile) list.get(0)).type() > DavConstants.FLAG_BIT16_B;
        // Sizes beyond int range are shown in KB
        boolean islong = total_size > Integer.MAX_VALUE;
        // NumberProgressBar takes an int maximum, so totals above Integer.MAX_VALUE are scaled to
        // KB: 3,000,000,000 bytes gives a max of 2,929,687. islong is handed to CopyBarTask along
        // with the total.
        prog.setMax(islong ? (int) (total_size / 1024L) : (int) total_size);
        desc.setText("...");

        cnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling here only sets control[0] and disables the button; CopyBarTask holds
                // the same array.
                control[0] = RESULT_CANCELLED;
                cnl.setEnabled(false);
                cnl.setText(ResourceIds.cnling);
            }
        });

        task = new CopyBarTask(list, destFiles, control, mode, startTask,
                isRemote, txt, desc, total_size, islong, prog, finishTask, activity);
        task.execute();
    }

    /**
     * Take persistable URI permission safely.
     *
     * @param apkUri Content URI to persist.
     * @return true if permission granted.
     */
    public static boolean takePersistablePermission(Context context, Uri apkUri) {
        try {
            // Request read+write URI permission
            context
                    .getContentResolver()
                    .takePersistableUriPermission(apkUri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return true;
        } catch (SecurityException e) {
            // Permission not granted
            return false;
        }
    }

    /**
     * Request tree access for a given URI.
     *
     * @param activity
     * @param safuri   content://~~~
     * @param code     activity request code.
     */
    public static void requestTreeAccess(Activity activity, Uri safuri, int code) {
        // Below API 30 the initial location is cut back to the volume root, just after the first
        // "%3A": ".../tree/24D1-1102%3AMedia%2FDownload" becomes ".../tree/24D1-1102%3A". From API
        // 30 the full sub-folder is kept.
        if (Build.VERSION.SDK_INT < 30) {
            // Cut String to content://com.android.externalstorage.documents/tree/24D1-1102%3A
            String comp = safuri.toString();
            int idx = comp.indexOf("%3A");
            if (idx > 0) {
                idx += 3;
                safuri = Uri.parse(comp.substring(0, idx));
            }
        }
        Intent sdIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        sdIntent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // INITIAL_URI takes a document Uri, so the tree Uri is turned into the document for its
        // own tree id.
        sdIntent.putExtra("android.provider.extra.INITIAL_URI",
                DocumentsContract.buildDocumentUriUsingTree(safuri, DocumentsContract.getTreeDocumentId(safuri)));

        activity.startActivityForResult(sdIntent, code);
    }

    /**
     * Run the deferred transfer in the background
     *
     * @param activity
     * @param list       List to copy
     * @param total_size Files Size
     * @param destFiles  Target Files
     * @param mode       copy or move
     */
    static void startTaskAsync(Activity activity, List list, long total_size, List destFiles, int mode, boolean startTask, Runnable finishTask) {
        AppUtils.runInBackground(new DeferredTransferRunner(activity, list, total_size, destFiles, mode, startTask, finishTask), activity);
    }

    /**
     * Run a copy/move task on a thread pool with a progress dialog.
     *
     * @param activity   Activity
     * @param task       List to copy
     * @param destFiles  Target Files
     * @param mode       copy or move
     * @param startTask  passed on to the task
     * @param total_size Files Size
     * @param finishTask Runs when the task finishes or is cancelled
     */
    static void runExecutorTask(final Activity activity, List task,
                                final List destFiles, final int mode, boolean startTask,
                                long total_size, final Runnable finishTask) {
        final Dialog newDialog = ProgressDialogs.getReadyDialog(activity);
        final int[] control;
        final ThreadPoolExecutor executor;
        final NumberProgressBar prog;
        final TextView txt;
        final TextView desc;
        final Button cnl;

        control = new int[1];

        prog = (NumberProgressBar) newDialog.findViewById(ViewIds.prog);
        txt = (TextView) newDialog.findViewById(ViewIds.txt);
        desc = (TextView) newDialog.findViewById(ViewIds.desc);
        cnl = (Button) newDialog.findViewById(ViewIds.cnl);
        txt.setText(ResourceIds.getready);
        desc.setText("...");

        boolean isRemote = ((CloudFile) task.get(0)).type() > DavConstants.FLAG_BIT16_B;
        // Sizes beyond int range are shown in KB
        boolean islong = total_size > Integer.MAX_VALUE;
        prog.setMax(islong ? (int) (total_size / 1024L) : (int) total_size);

        final CopyProgressTask task2;
        executor = PathUtil.createExecutor(5, task.size());

        cnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                control[0] = RESULT_CANCELLED;
                cnl.setEnabled(false);
                cnl.setText(ResourceIds.cnling);
                // Cancelling sets the shared control flag and interrupts the pool at once.
                // finishTask runs 200 ms later on this Handler's thread, without waiting for the
                // task.
                executor.shutdownNow();
                if (finishTask != null) {
                    new Handler().postDelayed(finishTask, 200L);
                }
            }
        });

        task2 = new CopyProgressTask(task, destFiles, executor, control, mode, startTask,
                isRemote, txt, desc, total_size, islong, prog, finishTask, activity);
        task2.execute();
    }

    static void scanFile(Context ctx, File target) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(target);
        intent.setData(uri);
        ctx.sendBroadcast(intent);
    }

    /**
     * Check that the tree Uri belongs to the volume of the given path.
     *
     * @param activity          Activity for the toast
     * @param uri               granted tree Uri
     * @param lastCheckedFolder path on a volume
     * @return true if the volumes match, otherwise shows a toast and returns false
     */
    static boolean validateVolume(Activity activity, Uri uri, String lastCheckedFolder) {
        String vol = getVolumeIdFromUri(uri);
        String[] splits = lastCheckedFolder.split("/");
        // Compares the Uri's volume id with the third path segment: "/storage/A305-1CE2/Download"
        // needs a Uri whose id is A305-1CE2. Paths with fewer than three segments always fail, and
        // the toast then shows the whole path.
        if (splits.length > 2 && vol.equals(splits[2])) { // /storage/A305-1CE2/Download
            return true;
        }
        Toast.makeText(activity,
                activity.getString(ResourceIds.invalidperm).replace("{0}", vol)
                        .replace("{1}", splits.length > 2 ? splits[2] : lastCheckedFolder),
                Toast.LENGTH_SHORT).show();

        return false;
    }

    static void confirmDelete(final Activity activity, final File file, boolean isPhysical, final Uri uri, final String rootPath, final Runnable completion) {
        int okId = MainActivity.confirmMode > 0 ? ResourceIds.ook2 : ResourceIds.ook;
        final String msg = activity.getString(file.isDirectory() ? ResourceIds.delete3 : ResourceIds.delete);
        String deletefile = isPhysical ? file.getAbsolutePath() : file.getName();
        MessageDialog dlg = new MessageDialog(activity, activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(msg + "\n\n" + deletefile), activity.getString(okId), false, true, false, null, false) {
            @Override
            public void onConfirmed() {
                // If the document is not found, nothing is deleted and no toast shows, but
                // completion still runs. On success the file's bookmarks are removed and a refresh
                // is flagged.
                DocumentFile doc = findDocumentFile(activity, uri, rootPath, file.getAbsolutePath());
                if (doc != null) {
                    if (doc.delete()) {
                        AppUtils.deleteFileAndBookmarks(file, activity);
                        MainActivity.listChanged = true;
                    } else {
                        Toast.makeText(activity, ResourceIds.notdeleted, Toast.LENGTH_SHORT).show();
                    }
                }
                if (completion != null) {
                    completion.run();
                }
            }

            @Override
            public void onDismissed() {
                if (completion != null) {
                    completion.run();
                }
            }
        };
        dlg.animateDescription();
        dlg.resizeDialog();
    }

    private static boolean containsPath(List files, String lastPathSegment) {
        boolean ret = false;
        for (File file : (List<File>) files) {
            if (file.getPath().endsWith(lastPathSegment)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Delete directory entries recursively, tracking result in resultMap
     */
    void deleteTracked(File dir) {
        // Post-order: children first, then the folder. Only successful deletions are recorded. A
        // failed child leaves its folder non-empty, so that folder and its ancestors are not
        // recorded either. Entries that are neither file nor directory are skipped.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteTracked(file); // Recursively delete child files and directories
                }
            }
            // Attempt deletion of the directory after its contents have been removed
            if (!dir.delete()) {
                return; // Abort if deletion fails
            }
        } else if (dir.isFile()) {
            // Attempt deletion of the file with fallback to MediaStore if needed
            if (!deleteFile(dir)) {
                return; // Abort if file deletion fails
            }
        } else {
            return; // Not a valid file or directory entry
        }

        // Record successful deletion of this file or directory
        resultMap.put(dir, Boolean.TRUE);
    }

    public static boolean requestPermissionFor(final File originalFile, final MainActivity ctx) {
        // 권한 요청 URI 계산
        final Uri safeUri = getTreeUri(originalFile);

        // 권한이 이미 부여된 경우
        if (takePersistablePermission(ctx, safeUri)) {
            // Permission is already held: the root loads in the background while the guide dialog
            // shows at once.
            AppUtils.runInBackground(() -> {
                // setRoot로 새 외부 볼륨 연결 후 목록 갱신
                MainActivity.fileListFragment.showOptions(BookContent.setRoot(ctx, safeUri), true, false, true);
            }, ctx);

            // 사용자 가이드 제공
            BookContent.showOtgDialog(ctx);
            return true;
        }

        // 외부 저장소 접근 권한이 필요한 경우 - 권한 확인 다이얼로그
        MainActivity.infoDialog = new PermissionDialog(ctx,
                ctx.getString(ResourceIds.guide_needperm2).replace("{0}", originalFile.getName()),
                DrawableIds.perm_guide2,
                ResourceIds.cnl) {
            @Override
            public void onCancelled() {
                MainActivity.infoDialog = null;
            }

            @Override
            public void onConfirmed() {
                // The picker result returns to the activity with request code 44. The dialog
                // reference is cleared in both branches.
                MainActivity.infoDialog = null;
                requestTreeAccess(ctx, safeUri, 44);
            }
        };
        MainActivity.infoDialog.resizeDialog();
        return false;
    }

    private boolean deleteFile(File target) {
        boolean ok;
        // 1) Try java.io.File deletion first
        ok = target.delete();
        if (ok) {
            return true; // Success
        }

        // 2) Fallback only for external storage paths (SD/USB)
        if (isExternalPath(target.getAbsolutePath())) {
            // Tried only after File.delete() failed and the path lies under a listed storage root.
            // isExternalPath rescans the roots on each such failure.
            try {
                // MediaStore-based deletion as a secondary method
                ok = deleteViaMediaStore(target);
                return ok;
            } catch (Exception e) {
                ok = false; // Deletion failed
            }
        }
        return false;
    }

    private void deleteRecursive(File target) {
        File[] children;

        // Children go first so the folder is empty when its own delete runs. Results are ignored.
        if (target.isDirectory()) {
            children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child); // Recurse into child
                }
            }
        } else if (!target.isFile()) {
            return;
        }

        // Delete the file or empty directory
        target.delete();
    }

    /**
     * Delete file via MediaStore when java.io.File.delete() fails on external storage.
     * The record is deleted directly if present; otherwise it is inserted, retyped
     * and deleted again through MediaStore.
     *
     * @param target Target file to delete
     * @return true if deleted successfully, false otherwise
     */
    private boolean deleteViaMediaStore(File target) {
        String path;
        int count;
        String[] args;
        Cursor cur;
        Cursor cur2 = null;
        Uri uriFilesExt;
        Uri uriVideo;
        boolean exists;

        // If already deleted, return success
        if (!target.exists()) {
            // A missing file counts as deleted, so a repeat call returns true.
            return true;
        }

        path = target.getAbsolutePath();
        args = new String[]{path};

        // Uses the instance activity, so the helper must have been built with a non-null Activity.
        ContentResolver resolver = activity.getContentResolver();
        uriFilesExt = MediaStore.Files.getContentUri("external");
        uriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Check if the file is currently registered in MediaStore
        cur = resolver.query(uriFilesExt, new String[]{"_data"}, "_data=?", args, null);
        // A single existing row is deleted first, and success means the file is gone. Zero rows,
        // or a row whose deletion left the file in place, go on to the insert path. More than one
        // row for the path returns false with no changes.
        try {
            if (cur != null) {
                count = cur.getCount();
                if (count == 1) {
                    // Delete DB entry via direct MediaStore deletion
                    resolver.delete(uriFilesExt, "_data=?", args);
                    if (!target.exists()) {
                        return true; // Fully deleted
                    }
                } else if (count > 1) {
                    return false; // Failure state
                }
            }

            // Insert a MediaStore entry for the file
            ContentValues cv = new ContentValues();
            cv.put("_data", target.getAbsolutePath());
            // A row is inserted into the video table, its media_type is set to 4, and it is then
            // deleted through the files table. A failed update skips that delete. The result is
            // judged only by target.exists() afterwards.
            resolver.insert(uriVideo, cv);

            // Change the record's media type, then delete it through MediaStore
            cur2 = resolver.query(uriFilesExt, new String[]{"_data"}, "_data=?", args, null);
            if (cur2 != null && cur2.getCount() == 1) {
                cv.clear();
                cv.put("media_type", Integer.valueOf(4));
                if (resolver.update(uriVideo, cv, "_data=?", args) == 1) {
                    resolver.delete(uriFilesExt, "_data=?", args);
                }
            }
            exists = target.exists();
        } catch (Exception e) {
            return false; // Query, insert or delete failed
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (cur2 != null) {
                cur2.close();
            }
        }

        // If file still exists, deletion failed
        return !exists;
    }

    /**
     * Recursively check a folder being copied: collects sources and targets and
     * existing target files.
     *
     * @return 0 if fine, 1 if a folder would replace a file, -1 if a file would replace a folder
     */
    static int collectTree(CloudFile dir, ArrayList sources, StorageFile target, ArrayList targets, ArrayList existing, int[] fileCount) {
        // Appends to sources and targets in step, depth first, so they stay index-aligned. On a
        // conflict it returns at once, and both lists keep what was added so far. Here existing
        // receives the source child, while checkAndCopy adds the target for top-level files.
        // fileCount counts files only.
        List children = dir.listFiltered(null);
        // An empty folder adds nothing; the folder itself is already in the lists.
        if (children.size() == 0) {
            return 0;
        }
        for (CloudFile child : (List<CloudFile>) children) {
            CloudFile source;
            // For local folders the source is derived with StorageFile.child instead of being
            // taken from the listing.
            if (dir.type() == DavConstants.ONE) {
                source = ((StorageFile) dir).child(child.getValue2());
            } else {
                source = child;
            }
            sources.add(source);
            StorageFile dest = target.child(child.getValue2());
            targets.add(dest);
            if (child.isFolder()) {
                if (dest.exists() && dest.isFile()) {
                    return 1;
                }
                int result = collectTree(source, sources, dest, targets, existing, fileCount);
                if (result != 0) {
                    return result;
                }
                continue;
            }
            if (fileCount != null) {
                fileCount[0]++;
            }
            if (dest.exists()) {
                if (dest.isDirectory()) {
                    return -1;
                }
                if (existing != null) {
                    existing.add(child);
                }
            }
        }
        return 0;
    }

    // Open the first copied file (sorted by name) in the main activity
    private static void openFirstCopied(final MainActivity activity, List targets) {
        // Sorts the caller's targets list in place by name, then opens only the first entry, and
        // only if it is readable. For a folder copy this can be a file inside the folder.
        if (targets.size() > 1) {
            targets.sort(new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return AppUtils.compareNames(((StorageFile) o1).getName(), ((StorageFile) o2).getName());
                }
            });
        }
        final File first = new File(((StorageFile) targets.get(0)).getAbsolutePath());
        if (first.canRead()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.openFile(first, null, false, false);
                }
            });
        }
    }

    /**
     * Update the recent path list (and bookmarks) after items were moved to destPath.
     */
    public static void moveRecentEntries(SharedPreferences preferences, List items, boolean[] isFolder, String destPath) {
        String recent = MainActivity.lastFiles;
        if (recent != null && recent.length() > 0) {
            List entries = StringUtils.split(MainActivity.lastFiles, '\n', 100);
            SharedPreferences.Editor editor = preferences.edit();
            // Items go from last to first, with isFolder[idx] aligned to request.paths. Every
            // rewrite lands in the same in-memory entries list, which is joined back with '\n'.
            for (int idx = items.size() - 1; idx >= 0; idx--) {
                CloudFile item = (CloudFile) items.get(idx);
                moveRecentEntry(item, isFolder[idx], destPath + "/" + item.getValue2(), entries, preferences, editor);
            }
            StringBuilder builder = new StringBuilder();
            for (String entry : (List<String>) entries) {
                builder.append('\n');
                builder.append(entry);
            }
            MainActivity.lastFiles = builder.substring(1);
            MainActivity.saveSettings(editor);
            editor.apply();
        }
    }

    // Entries may carry a "v2:" or "v3:" prefix and tab-separated fields after the path
    private static void moveRecentEntry(CloudFile item, boolean isFolder, String newPath, List entries, SharedPreferences preferences,
            SharedPreferences.Editor editor) {
        String oldPath = item.getAbsolutePath();
        for (int idx = 0; idx < entries.size(); idx++) {
            String entry = (String) entries.get(idx);
            String[] fields;
            String prefix;
            // Entries may start with a three-character "v2:" or "v3:" tag. It is split off so
            // fields[0] is the path, and put back unchanged on rewrite.
            if (!entry.startsWith("v2:") && !entry.startsWith("v3:")) {
                fields = entry.split("\t");
                prefix = "";
            } else {
                prefix = entry.substring(0, 3);
                fields = entry.substring(3).split("\t");
            }
            int field = 1;
            // A file matches only its own entry and stops at the first match. A folder never
            // matches its own entry, only the entries below it, and all of those are rewritten.
            if (!isFolder && fields[0].equals(oldPath)) {
                StringBuilder builder = new StringBuilder();
                builder.append(prefix);
                builder.append(newPath);
                moveBookmark(preferences, editor, fields[0], newPath);
                for (; field < fields.length; field++) {
                    builder.append('\t');
                    builder.append(fields[field]);
                }
                entries.set(idx, builder.toString());
                return;
            }
            if (fields[0].startsWith(oldPath + "/") & isFolder) {
                StringBuilder builder = new StringBuilder();
                builder.append(prefix);
                // Keeps the part below the folder: oldPath "/a/b", entry "/a/b/c.txt" and newPath
                // "/d/b" give "/d/b/c.txt".
                String movedPath = newPath + fields[0].substring(oldPath.length());
                builder.append(movedPath);
                moveBookmark(preferences, editor, fields[0], movedPath);
                for (; field < fields.length; field++) {
                    builder.append('\t');
                    builder.append(fields[field]);
                }
                entries.set(idx, builder.toString());
            }
        }
    }

    private static void moveBookmark(SharedPreferences preferences, SharedPreferences.Editor editor, String oldPath, String newPath) {
        // Bookmarks are keyed by path with "bm-txt-" or "bm-img-". A text bookmark is moved first;
        // an image bookmark moves only when the path has no text one. Changes go through the
        // caller's editor and apply with it.
        String text = preferences.getString("bm-txt-" + oldPath, null);
        if (text != null) {
            editor.remove("bm-txt-" + oldPath);
            editor.putString("bm-txt-" + newPath, text);
        } else {
            String image = preferences.getString("bm-img-" + oldPath, null);
            if (image != null) {
                editor.remove("bm-img-" + oldPath);
                editor.putString("bm-img-" + newPath, image);
            }
        }
    }

    /**
     * Check conflicts and free space for a copy/move request, then start it.
     *
     * @return false if the request was refused
     */
    private static boolean checkAndCopy(final MainActivity activity, final MainActivity.Clipboard request, File destDir, boolean confirm, final boolean openAfter, final Runnable finishTask) {
        final ArrayList sources = new ArrayList<>();
        final ArrayList targets = new ArrayList<>();
        ArrayList existing = new ArrayList<>();
        int[] fileCount = new int[1];
        final boolean[] isFolder = new boolean[request.paths.size()];
        final String destPath = destDir.getAbsolutePath();
        boolean renameOnly;
        StorageFile target;
        // External destinations always copy through StorageFile.fromFile. renameOnly is possible
        // only for an internal destination, a local non-document first item, and mode 3.
        if (isExternalPath(destPath)) {
            target = StorageFile.fromFile(destDir, activity);
            renameOnly = false;
        } else {
            target = new StorageFile(destPath);
            CloudFile first = (CloudFile) request.paths.get(0);
            // A local move on the same storage is done by renaming
            if (first.type() == DavConstants.ONE && !((StorageFile) first).isSaf() && request.mode == 3) {
                renameOnly = true;
            } else {
                renameOnly = false;
            }
        }
        int index = 0;
        for (CloudFile item : (List<CloudFile>) request.paths) {
            sources.add(item);
            StorageFile dest = target.child(item.getValue2());
            targets.add(dest);
            if (!item.isFolder()) {
                isFolder[index] = false;
                fileCount[0]++;
                if (dest.exists()) {
                    if (!dest.isFile()) {
                        final String name = item.getValue2();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finishTask != null) {
                                    finishTask.run();
                                }
                                ProgressDialogs.dismissAll();
                                new MessageDialog(activity, activity.getString(ResourceIds.warning),
                                        AppUtils.formatDoubleNewline(activity.getString(ResourceIds.sameexist4) + "\n\n" + name + " ("
                                        + activity.getString(ResourceIds.file2folder) + ")"), false, false).resizeDialog();
                            }
                        });
                        return false;
                    }
                    existing.add(dest);
                }
            } else {
                isFolder[index] = true;
                // A folder cannot be copied into itself
                if (destPath.equals(item.getAbsolutePath()) || destPath.startsWith(item.getAbsolutePath() + "/")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finishTask != null) {
                                finishTask.run();
                            }
                            ProgressDialogs.dismissAll();
                            new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.copyerror2),
                                    false, false).resizeDialog();
                        }
                    });
                    return false;
                }
                CloudFile folder = item;
                int result;
                // An existing file where the folder would go is reported as folder-over-file
                // without walking the tree.
                if (dest.exists() && dest.isFile()) {
                    result = 1;
                } else {
                    result = collectTree(item, sources, dest, targets, existing, fileCount);
                }
                if (result > 0) {
                    final String name = folder.getValue2();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finishTask != null) {
                                finishTask.run();
                            }
                            ProgressDialogs.dismissAll();
                            new MessageDialog(activity, activity.getString(ResourceIds.warning),
                                    AppUtils.formatDoubleNewline(activity.getString(ResourceIds.sameexist4) + "\n\n" + name + " ("
                                    + activity.getString(ResourceIds.folder2file) + ")"), false, false).resizeDialog();
                        }
                    });
                    return false;
                }
                if (result < 0) {
                    final String name = folder.getValue2();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finishTask != null) {
                                finishTask.run();
                            }
                            ProgressDialogs.dismissAll();
                            new MessageDialog(activity, activity.getString(ResourceIds.warning),
                                    AppUtils.formatDoubleNewline(activity.getString(ResourceIds.sameexist4) + "\n\n" + name + " ("
                                    + activity.getString(ResourceIds.file2folder) + ")"), false, false).resizeDialog();
                        }
                    });
                    return false;
                }
            }
            index++;
        }
        final StorageFile destRoot = target;
        // sources now holds the top-level items and every collected descendant, so each file's
        // size counts once and each folder as one byte. targets.get(0) only locates the
        // destination volume.
        long totalSize = checkSpaceAvailable(activity, sources, finishTask, (StorageFile) targets.get(0));
        if (totalSize < 0L) {
            ProgressDialogs.dismissAll();
            return false;
        }
        // Computed after collection, so a single folder with contents is never singleRemote.
        final boolean singleRemote = sources.size() == 1 && ((CloudFile) sources.get(0)).type() > DavConstants.FLAG_BIT16_B;
        final Runnable onFinished = new Runnable() {
            @Override
            public void run() {
                FilesystemFragmentV21.lastName = ((CloudFile) sources.get(0)).getValue2();
                if (request.mode == 3) {
                    moveRecentEntries(activity.getSharedPreferences("guelga-pref", 0), request.paths, isFolder, destPath);
                    ReadCache.reload(activity);
                }
                MainActivity.fileListFragment.setCurrentDir(destRoot);
                // && binds tighter than ||. The file opens when asked, or when a single remote
                // item was copied and option bit 0x40000 is set.
                if (openAfter || singleRemote && (MainActivity.optionFlags & 0x40000) != 0) {
                    openFirstCopied(activity, targets);
                }
            }
        };
        if (existing.size() > 0) {
            // True when every file to be copied, including those inside folders, already exists at
            // the target. Folders are not counted.
            boolean allExisting = fileCount[0] == existing.size();
            String firstName = ((CloudFile) existing.get(0)).getValue2();
            activity.runOnUiThread(new ConflictDialogRunner(allExisting, request, activity, existing, fileCount, firstName, destPath, singleRemote, sources, targets, onFinished, totalSize));
        } else if (confirm) {
            activity.runOnUiThread(new MoveSummaryRunner(request, activity, fileCount, totalSize, singleRemote, sources, targets, destPath, onFinished, renameOnly));
        } else {
            if (sources.size() == 1) {
                final CloudFile single = (CloudFile) sources.get(0);
                // A single stream-type source above 8 MiB (8388608 bytes) going to a non-external
                // destination skips the task dialogs and uses copyLargeFile directly.
                if (isStreamType(single.type()) && single.size() > 8388608L && !isExternalPath(((StorageFile) targets.get(0)).getAbsolutePath())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.lastFolder = destPath;
                            activity.releaseResources();
                            int[] state = {ERROR_CODE_13};
                            PathUtil.openFile(activity, single, (File) targets.get(0), state, onFinished, false);
                        }
                    });
                    return true;
                }
            }
            continueCopy(activity, renameOnly, destPath, request, sources, totalSize, targets, onFinished);
        }
        return true;
    }

    /**
     * A type counts as stream when it equals TYPE_STREAM or shares any bit with either stream
     * mask.
     */
    public static boolean isStreamType(int type) {
        return type == DavConstants.FLAG_FOLDER || (DavConstants.FLAG_BIT1024_B & type) != 0 || (type & DavConstants.FLAG_BIT2048_B) != 0;
    }

    static void handleCopyRequest(final MainActivity activity, final MainActivity.Clipboard request, final File destDir, final boolean confirm, final boolean openAfter, final Runnable finishTask) {
        CloudFile first = (CloudFile) request.paths.get(0);
        // Only the first item's parent is compared with the destination. Copying one local item in
        // mode 2 within the same folder asks for a new name. Every other same-folder request is
        // refused with a mode-specific message, and finishTask runs.
        if (destDir.getAbsolutePath().equals(first.parent().getAbsolutePath())) {
            // Same folder: a single local item can be copied under a new name
            if (request.paths.size() == 1 && first.type() == DavConstants.ONE && request.mode == 2) {
                boolean folder = first.isFolder();
                String baseName = first.getValue2();
                String message = activity.getString(ResourceIds.copyerror4);
                String extension = "";
                if (!folder) {
                    // "photo.jpg" gives base "photo" and extension ".jpg". A name starting with a
                    // dot, such as ".nomedia", gives an empty base.
                    int dot = baseName.lastIndexOf('.');
                    if (dot >= 0) {
                        extension = baseName.substring(dot);
                        baseName = baseName.substring(0, dot);
                    }
                    message = message + activity.getString(ResourceIds.extadding);
                } else {
                    extension = "";
                }
                RenameDialog dialog = new RenameDialog(activity, activity.getString(ResourceIds.movefile4), message, (StorageFile) first, !folder, DavConstants.ONE, null, null) {
                    // The copy takes the confirmed name in the same folder; a cancel runs finishTask
                    // as a refusal does.
                    @Override
                    public void onFileConfirmed(final File newFile) {
                        ProgressDialogs.getPleaseOrExternal(activity);
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList sources = new ArrayList();
                                ArrayList targets = new ArrayList();
                                StorageFile dest = new StorageFile(newFile.getAbsolutePath());
                                sources.add(first);
                                targets.add(dest);
                                if (folder) {
                                    collectTree(first, sources, dest, targets, new ArrayList(), new int[1]);
                                }
                                long totalSize = checkSpaceAvailable(activity, sources, finishTask, dest);
                                if (totalSize < 0L) {
                                    ProgressDialogs.dismissAll();
                                    return;
                                }
                                continueCopy(activity, false, destDir.getAbsolutePath(), request, sources, totalSize, targets, finishTask != null ? finishTask : () -> MainActivity.fileListFragment.reload());
                            }
                        }, activity);
                    }

                    @Override
                    public void onCancel() {
                        if (finishTask != null) {
                            finishTask.run();
                        }
                    }
                };
                dialog.setConfirmText(activity.getString(ResourceIds.execute));
                dialog.resizeDialog();
            } else {
                (request.mode == 3
                        ? new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.copyerror1), false, false)
                        : new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.copyerror5), false, false))
                        .resizeDialog();
                if (finishTask != null) {
                    finishTask.run();
                }
            }
        } else {
            // The wait dialog shows before the checks move off the UI thread. Each refusal in
            // checkAndCopy dismisses it.
            ProgressDialogs.getPleaseOrExternal(activity);
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    checkAndCopy(activity, request, destDir, confirm, openAfter, finishTask);
                }
            }, activity);
        }
    }

    /**
     * With a null treeUri nothing runs, not even completion. A non-tree Uri skips the grant and
     * the delete but still runs completion. updateUriPermission also shows a toast and, on API
     * 30+, saves all grants.
     */
    static void deleteWithGrant(Uri treeUri, Activity activity, Uri fileUri, Runnable completion) {
        if (treeUri != null) {
            String path = fileUri.getPath();
            if (uriToPath(treeUri) != null) {
                updateUriPermission(activity, treeUri, true);
                StorageFile.fromFile(new File(path), activity).delete();
            }
            completion.run();
        }
    }

    /**
     * Find the document for a path below the tree Uri's root path.
     *
     * @return the document, or null if it is not found
     */
    public static DocumentFile findDocumentFile(Context context, Uri treeUri, String rootPath, String path) {
        // uriToPath returns volume roots with a trailing slash ("/storage/V/"), so it is trimmed
        // before comparing.
        boolean endsWith = rootPath.endsWith("/");
        if (endsWith) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        if (path.equals(rootPath)) {
            return DocumentFile.fromTreeUri(context, treeUri);
        }
        String volumeRoot = "/storage/" + getVolumeIdFromUri(treeUri);
        // Only paths on the Uri's own volume are resolved.
        if (path.startsWith(volumeRoot + "/")) {
            // path must start with rootPath. The segments after it are walked one findChild at a
            // time: rootPath "/storage/V/Music" and path "/storage/V/Music/a/b.mp3" give "a",
            // "b.mp3". Any missing segment yields null.
            String[] parts = path.substring(rootPath.length() + 1).split("/");
            DocumentFile doc = DocumentFile.fromTreeUri(context, treeUri);
            for (int idx = 0; idx < parts.length; idx++) {
                doc = doc.findFile(parts[idx]);
                if (doc == null) {
                    return null;
                }
            }
            return doc;
        }
        return null;
    }

    /**
     * Delete a file or folder and return the deletion results.
     */
    HashMap deletePath(File file) {
        // The returned map is this instance's resultMap. It is cleared here, so it is valid only
        // until the next deletePath call.
        resultMap.clear();
        CloudFile item = PathUtil.toCloudFile(activity, file.getAbsolutePath(), file.isDirectory());
        // Remote items (type above FLAG_BIT16_B) are deleted through CloudFile. After a remote delete
        // succeeds, the same path is also removed locally by deleteRecursive, whose results do not
        // enter resultMap. Local items go through deleteTracked.
        if (item.type() > DavConstants.FLAG_BIT16_B) {
            if (item.delete()) {
                resultMap.put(file, Boolean.TRUE);
                deleteRecursive(file);
            } else {
                HashMap results;
                Boolean deleted;
                // A failed remote delete still counts as success for an empty folder: size 0 and
                // attributes exactly ATTR_EMPTY | ATTR_FOLDER, not merely including those bits.
                if (item.size() == 0L && item.getKind() == (DavConstants.STATUS_OK | DavConstants.FLAG_ENCODE)) {
                    results = resultMap;
                    deleted = Boolean.TRUE;
                } else {
                    results = resultMap;
                    deleted = Boolean.FALSE;
                }
                results.put(file, deleted);
            }
        } else {
            deleteTracked(file);
        }
        return resultMap;
    }

    /**
     * deletePath and deleteViaMediaStore need this activity.
     */
    public UsbStorageHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fields are private, but the outer class reads them directly, which Java allows for nested
     * classes.
     */
    public static class MountEntry {
        private boolean readWrite;
        private String device;
        private String mountPoint;
        private String fsType;
        private boolean readOnly;

        public MountEntry(boolean readWrite, String device, String mountPoint, String fsType) {
            this.readWrite = readWrite;
            this.device = device;
            this.mountPoint = mountPoint;
            this.fsType = fsType;
            // readOnly is always the negation of readWrite.
            this.readOnly = !readWrite;
        }
    }

    /**
     * onPathResolved(null, null) means plain file access. Otherwise the Uri comes with the path it
     * covers. onPathUnresolved gets the path that still needs a grant.
     */
    public interface PathResultCallback {
        void onPathResolved(Uri uri, String path);

        void onPathUnresolved(String path);
    }
}
