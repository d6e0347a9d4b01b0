/*
 * Runnable that uploads the backup file held by an UploadShowListener to the remote account, and
 * passes the dialog along so uploadBackup can dismiss it.
 */
package my.adbanner;

import android.content.DialogInterface;

class BackupShowRunnable implements Runnable {
    final UploadShowListener listener;
    final DialogInterface dialog;

    BackupShowRunnable(UploadShowListener backupShowListener, DialogInterface dialogInterface) {
        this.listener = backupShowListener;
        this.dialog = dialogInterface;
    }

    @Override
    public void run() {
        BackupUtil.uploadBackup(this.listener.active, this.listener.backfile, this.dialog);
    }
}
