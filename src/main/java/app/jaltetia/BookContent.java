/*
 * Holds a single static document-tree root for USB storage and maps files under
 * MainActivity.usbPath to document IDs below it. setRoot must run before findDocument returns
 * anything, and clear drops the root again. setRoot also records whether the volume's mount label
 * is vfat, which DocumentEntry checks before delete and rename.
 */
package app.jaltetia;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;

import my.adbanner.AppUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.UsbStorageHelper;
import app.resources.ResourceIds;

public abstract class BookContent {
    private static boolean notFat;
    private static DocumentEntry root;
    private static Context rootContext;

    /**
     * Drops the last character of the root document ID; returns null when no root is set.
     */
    public static String getRootPath() {
        return root != null && root.documentId != null ? root.documentId.substring(0, root.documentId.length() - 1) : null;
    }

    public static String toUsbPath(File f) {
        CloudFile cf = findDocument(f, false);
        return toUsbUri(cf != null ? cf.getAbsolutePath() : f.getAbsolutePath());
    }

    public static String toUsbUri(String p) {
        String s = p.substring(MainActivity.usbPath.length());
        return s.length() == 0 ? "usb://" : "usb:/" + s;
    }

    public static DocumentEntry getRoot() {
        return root;
    }

    public static DocumentEntry setRoot(Context context, Uri uri) {
        rootContext = context;
        root = new DocumentEntry(context, uri);
        try {
            // A null label also counts as not FAT; if the lookup throws, the previous value stays.
            notFat = !"vfat".equalsIgnoreCase(UsbStorageHelper.findMountLabel(getRootPath()));
        } catch (Exception ignored) {
        }
        return root;
    }

    public static boolean isInUsbRoot(String path) {
        return Build.VERSION.SDK_INT >= 30 && path != null && (path.startsWith(MainActivity.usbPathPrefix) || path.equals(MainActivity.usbPath));
    }

    public static boolean isNotFat() {
        return notFat;
    }

    public static boolean isUsbType(CloudFile f) {
        return f.type() == DavConstants.FLAG_BIT32_B;
    }

    public static synchronized DocumentEntry findDocument(File file, boolean childCursor) {
        DocumentEntry document = null;
        if (root != null && rootContext != null) {
            String path = file.getAbsolutePath();
            if (path.startsWith(MainActivity.usbPath)) {
                path = path.substring(MainActivity.usbPath.length());
            }
            // The usbPath root itself resolves to root unless childCursor forces a lookup, as does
            // a file whose name plus the separator equals the root ID.
            if (childCursor || !(path.equals("/") || path.length() == 0)) {
                if (childCursor || !root.documentId.equals(file.getName() + ":")) {
                    String documentId = root.documentId + (path.length() == 0 ? "" : path.substring(1));
                    if (!childCursor) {
                        // Built without a provider query, so the entry is always marked as a
                        // folder with zero size and date; childCursor instead queries and may
                        // return null.
                        return new DocumentEntry(rootContext, DocumentsContract.buildDocumentUriUsingTree(root.uri, documentId), documentId, path, 0L, 0L, true);
                    }
                    return DocumentEntry.findDocument(rootContext, root.uri, documentId, path);
                }
                document = root;
            } else {
                document = root;
            }
        }
        return document;
    }

    public static void showOtgDialog(final Activity context) {
        String path;
        // Shown only for non-FAT volumes and only while the option bit set in onConfirmed is still
        // clear.
        if (isNotFat() && (MainActivity.optionFlags & 262144) == 0) {
            path = getRootPath();
            String label = UsbStorageHelper.findMountLabel(path);
            if (label == null) {
                label = "?";
            }
            new MessageDialog(context, "USB OTG",
                AppUtils.highlightHashTextPlain(
                        context.getString(ResourceIds.otgadd_desc)
                                .replace("{0}", path)
                                .replace("{1}", label
                                        .toUpperCase()
                                )
                ),
                null, false, false, true, null, false
            ) {
                @Override
                public void onConfirmed() {
                    // When isShowAgainUnchecked returns false, the bit is set and saved, so later
                    // calls show nothing.
                    if (!this.isShowAgainUnchecked()) {
                        MainActivity.optionFlags |= 262144;
                        MainActivity.savePreferences(context);
                    }
                }
            }.resizeDialog();
        }
    }

    public static void clear() {
        root = null;
        rootContext = null;
    }
}
