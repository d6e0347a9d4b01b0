/*
 * Continues the storage delete flow started by FileActionDialog.performFileAction. A resolved tree
 * uri and path open a DeleteUriDialog, and an unresolved one opens a SettingsRetryDialog that is
 * kept in MainActivity.infoDialog until it is confirmed or cancelled.
 */
package my.adbanner;

import android.net.Uri;

import app.resources.ResourceIds;

/**
 * Receives the result of the storage access check and continues the deletion.
 */
class FileCallbackHandler implements UsbStorageHelper.PathResultCallback {

    final FileActionDialog owner;
    /**
     * Confirm-button text resource chosen by performFileAction, reused by every dialog this
     * handler opens.
     */
    final int resId;

    @Override
    public void onPathResolved(Uri treeUri, String relativePath) {
        MessageDialog msg = new DeleteUriDialog(this, owner.activity, owner.activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(owner.activity.getString(ResourceIds.delete) + "\n\n" + owner.file.getName()), owner.activity.getString(resId), false, true, false, null, false, treeUri, relativePath);
        msg.animateDescription();
        msg.resizeDialog();
    }

    @Override
    public void onPathUnresolved(String treeUriString) {
        (MainActivity.infoDialog = new SettingsRetryDialog(this, owner.activity, treeUriString)).resizeDialog();
    }

    FileCallbackHandler(FileActionDialog owner, int resId) {
        this.owner = owner;
        this.resId = resId;
    }
}
