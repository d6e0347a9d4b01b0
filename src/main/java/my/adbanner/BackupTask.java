/*
 * Background half of the backup read: it stores BackupUtil.readBackup's result on the shared
 * listener, where BackupDoneTask reads it.
 */
package my.adbanner;

class BackupTask implements Runnable {

    final BackupShowListener listener;

    @Override
    public void run() {
        BackupShowListener l = listener;
        l.message = BackupUtil.readBackup(l.activity, l.file, true, l.progress, l.backupMode);
    }

    BackupTask(BackupShowListener backupShowListener) {
        listener = backupShowListener;
    }
}
