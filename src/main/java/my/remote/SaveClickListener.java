/*
 * Confirm-button handler that UiUpdater installs in add mode. It requires a public-folder address
 * to begin with the Dropbox share-link prefix, encodes the folder id, and saves through saveDrop
 * with the activity's accountKey.
 */
package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import my.adbanner.BackupUtils;
import app.resources.ResourceIds;

class SaveClickListener implements View.OnClickListener {
    final UiUpdater updater;
    SaveClickListener(UiUpdater updater) { this.updater = updater; }
    public void onClick(View v) {
        String scheme = updater.loader.activity.getStorageScheme();
        String folderId = "/";
        if(scheme.equals("db3://")) {
            folderId = updater.loader.activity.pubAddrField.getText().toString();
            if(!folderId.startsWith("https://www.dropbox.com/")) {
                updater.loader.activity.logView.setText(
                        updater.loader.activity.getString(ResourceIds.isempty2).replace("{0}", updater.loader.activity.getString(ResourceIds.folderid)));
                return ;
            }
        }

        String result = updater.loader.activity.saveDrop(scheme, BackupUtils.encodePath(folderId), updater.loader.activity.accountKey);
        if(result == null)
            return;
        // Only a successful save returns RESULT_OK with the new URL; on null, saveDrop has already
        // shown the reason.
        Intent intent = new Intent();
        intent.putExtra("url", result);
        updater.loader.activity.setResult(Activity.RESULT_OK, intent);
        updater.loader.activity.finish();
    }
}
