/*
 * Paired with BackupTask, it closes the wait dialog and then passes the listener's fields to
 * showRestoreDialog, including the message and progress array that BackupTask fills in.
 */
package my.adbanner;

import android.content.DialogInterface;

class BackupDoneTask implements Runnable {

    final BackupShowListener listener;

    @Override
    public void run() {
        AppUtils.dismissQuietly(dialog);
        BackupShowListener l = listener;
        l.activity.showRestoreDialog(l.label, l.file, l.message, l.progress, l.backupMode);
    }

    BackupDoneTask(BackupShowListener BackupShowListener, DialogInterface dialogInterface) {
        listener = BackupShowListener;
        dialog = dialogInterface;
    }

    final DialogInterface dialog;
}
