package my.adbanner;

import android.app.Activity;

/**
 * Asks again for access to the storage that holds the file.
 */
class SettingsRetryDialog extends PermissionDialog {

    final FileCallbackHandler handler;
    final String path;

    @Override
    public void onCancelled() {
        // Clear the pending dialog and fall back to the plain delete dialog.
        MainActivity.infoDialog = null;
        handler.owner.showDeleteDialog(handler.resId);
    }

    @Override
    public void onConfirmed() {
        MainActivity.infoDialog = null;
        // The slot is cleared before the tree request. Nothing else is deleted or shown from here.
        UsbStorageHelper.requestTreeAccess(handler.owner.activity, UsbStorageHelper.buildTreeUriFromPath(path), 44);
    }

    SettingsRetryDialog(FileCallbackHandler handler, Activity activity, String path) {
        super(activity);
        this.handler = handler;
        this.path = path;
    }
}
