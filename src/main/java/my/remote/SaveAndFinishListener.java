/*
 * Click handler that UiUpdater installs on the add screen's cancel button. It checks that a
 * public-folder address starts with the Dropbox share-link prefix, then saves through saveDrop
 * with the activity's accountKey and finishes without setting a result. A failed check or save
 * keeps the screen open.
 */
package my.remote;

import android.view.View;

import my.adbanner.BackupUtils;
import app.resources.ResourceIds;

class SaveAndFinishListener implements View.OnClickListener {
    final UiUpdater updater;
    SaveAndFinishListener(UiUpdater updater) { this.updater = updater; }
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
        updater.loader.activity.finish();
    }
}
