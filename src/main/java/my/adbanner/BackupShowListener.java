/*
 * Holds the shared state for reading a backup file. When its dialog appears, BackupTask reads the
 * file into message and progress, and BackupDoneTask closes the dialog and shows the result; both
 * tasks hold this same listener.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.io.File;

class BackupShowListener implements DialogInterface.OnShowListener {

    final MainActivity activity;
    final String label;
    final File file;
    final int backupMode;
    String message;
    int[] progress;

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runAsyncTask(new BackupTask(this),
            new BackupDoneTask(this, dialog), activity);
    }

    BackupShowListener(MainActivity activity, File file, int backupMode, String label) {
        this.activity = activity;
        this.file = file;
        this.backupMode = backupMode;
        this.label = label;
        this.progress = new int[3];
    }
}
