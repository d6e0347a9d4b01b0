/*
 * When a dialog is shown, runs a BackupShowRunnable for it in the background, passing this
 * listener so the runnable reaches the activity and file.
 */
package my.adbanner;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

class UploadShowListener implements DialogInterface.OnShowListener {
    final Activity active;
    final File backfile;

    UploadShowListener(Activity activity, File file) {
        this.active = activity;
        this.backfile = file;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        AppUtils.runInBackground(new BackupShowRunnable(this, dialogInterface), active);
    }
}
