/*
 * Background restore: it reads dialog.backupFile with BackupUtil.readBackup, stores the error text
 * or null in result[0], and deletes the file unless keepFile is set.
 */
package my.adbanner;

import app.resources.ResourceIds;

class RestoreTask implements Runnable {
    @Override
    public void run() {

        result[0] = BackupUtil.readBackup(dialog.activity, dialog.backupFile, false, null, dialog.pendingSaves);
        if (!dialog.keepFile) dialog.backupFile.delete();
        // Only on success, it marks the activity canceled, sets bit 0x40000000 of
        // MainActivity.guide and reloads preferences. It relocates remote folders when
        // minBackupVersion is at least 3 and attempts[1] is under 3, and with pending saves it
        // reloads and saves ReadCache.
        if (result[0] == null) {
            dialog.activity.canceled = true;
            MainActivity.guide |= 0x40000000;
            MainActivity.loadPreferences(dialog.activity.getSharedPreferences("guelga-pref", 0));
            if (MainActivity.minBackupVersion >= 3 && dialog.attempts[1] < 3) {
                BackupUtils.relocateRemoteFolders(dialog.activity);
            }
            if (dialog.pendingSaves > 0) {
                ReadCache.reloadWithProgress(dialog.activity, dialog.yesText, dialog.activity.getString(ResourceIds.showing));
                ReadCache.save(dialog.activity);
            }
        }
    }

    RestoreTask(ProgressDialog progressDialog, String[] stringArray2) {
        dialog = progressDialog;
        result = stringArray2;
    }

    final ProgressDialog dialog;
    final String[] result;
}
