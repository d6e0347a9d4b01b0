package my.adbanner;

import android.content.DialogInterface;

class BackupShowRunnable implements Runnable {
    final BackupShowListener listener;
    final DialogInterface dialog;

    BackupShowRunnable(BackupShowListener backupShowListener, DialogInterface dialogInterface) {
        this.listener = backupShowListener;
        this.dialog = dialogInterface;
    }

    @Override
    public void run() {
        BackupUtil.uploadBackup(this.listener.active, this.listener.backfile, this.dialog);
    }
}
