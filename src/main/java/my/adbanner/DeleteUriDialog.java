/*
 * Confirms a delete after the storage access check has resolved a document tree. Confirming
 * deletes the file and either runs AppUtils.deleteFileAndBookmarks on success or shows a toast on
 * failure. Both confirming and dismissing end in the owner's onDelete.
 */
package my.adbanner;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import app.resources.ResourceIds;

/**
 * Confirms deletion of the file, through the given document tree when one is set,
 * otherwise directly on the file.
 */
class DeleteUriDialog extends MessageDialog {

    final FileCallbackHandler handler;
    final Uri uri;
    final String path;

    @Override
    public void onDismissed() {
        handler.owner.onDelete();
    }

    @Override
    public void onConfirmed() {
        // A null tree uri or relative path means no tree was resolved, so java.io.File.delete is
        // used directly.
        if (uri == null || path == null) {
            if (!handler.owner.file.delete()) {
                Toast.makeText(handler.owner.activity, ResourceIds.notdeleted, Toast.LENGTH_SHORT).show();
            } else {
                AppUtils.deleteFileAndBookmarks(handler.owner.file, handler.owner.activity);
            }
        } else {
            DocumentFile docFile = UsbStorageHelper.findDocumentFile(handler.owner.activity, uri, path, handler.owner.file.getAbsolutePath());
            // If no document matches the path, nothing is deleted and no toast is shown, but
            // onDelete still runs below.
            if (docFile != null) {
                if (docFile.delete()) {
                    AppUtils.deleteFileAndBookmarks(handler.owner.file, handler.owner.activity);
                } else {
                    Toast.makeText(handler.owner.activity, ResourceIds.notdeleted, Toast.LENGTH_SHORT).show();
                }
            }
        }
        handler.owner.onDelete();
    }

    /**
     * uri and path come from FileCallbackHandler.onPathResolved; the other arguments go straight
     * to MessageDialog.
     */
    DeleteUriDialog(FileCallbackHandler handler, Activity activity, CharSequence title, CharSequence description, CharSequence buttonText, boolean showDoNotShowAgain, boolean countdown, boolean isResize, CharSequence extra, boolean showButton, Uri uri, String path) {
        super(activity, title, description, buttonText, showDoNotShowAgain, countdown, isResize, extra, showButton);
        this.handler = handler;
        this.uri = uri;
        this.path = path;
    }
}
