/*
 * Applies the AccountLoader result on the UI thread. With an email it fills the account field,
 * installs the add-mode save handlers, and warns if a private root entry for this account already
 * exists. Without an email it shows a warning instead.
 */
package my.remote;

import my.adbanner.PathUtil;

import app.resources.ColorIds;
import app.resources.ResourceIds;

class UiUpdater implements Runnable {
    final AccountLoader loader;

    UiUpdater(AccountLoader loader) {
        this.loader = loader;
    }

    public void run() {
        loader.activity.logView.setText("");
        if(loader.activity.userEmail != null) {
            loader.emailField.setText(loader.activity.userEmail);
            loader.activity.confirmButton.setOnClickListener(new SaveClickListener(this));
            loader.activity.cancelButton.setOnClickListener(new SaveAndFinishListener(this));
            // Checks only the URL the private root selection would give; other types are checked
            // later by checkFolderConflict.
            String existing = PathUtil.findStorageName(loader.activity.buildStorageUrl("dbx://", "/", loader.activity.accountKey));
            if(!loader.activity.isEditMode && existing != null) {
                loader.activity.logView.setTextColor(loader.activity.getResources().getColor(ColorIds.warn_text));
                loader.activity.logView.setText(loader.activity.getString(ResourceIds.samestorage3).replace("{0}", existing));
            }
            else
                loader.activity.logView.setText("");
        }
        else {
            loader.activity.logView.setTextColor(loader.activity.getResources().getColor(ColorIds.warn_text));
            loader.activity.logView.setText(ResourceIds.addnotdrop);
        }
    }
}
