/*
 * Second half of the pair that SignInDialogListener passes to AppUtils.runAsyncTask with
 * ShowEmailTask; it closes that dialog and then acts on MainActivity.backupAccount.
 */
package my.adbanner;

import android.content.DialogInterface;
import android.widget.Toast;

import app.resources.ResourceIds;

class BackupDialogTask implements Runnable {

    final SignInDialogListener listener;

    @Override
    public void run() {
        AppUtils.dismissQuietly(dialog);

        if (MainActivity.backupAccount != null) {
            SignInSuccessListener s = listener.successListener;
            // With backup set, the will_backup text is shown in a backup dialog; otherwise
            // MainActivity.runBackup is called directly. A null backupAccount gives only the
            // nobackupacc toast.
            if (s.backup) s.activity.showBackupDialog(s.activity.getString(ResourceIds.will_backup), true);
            else MainActivity.runBackup(true, s.activity, true);
        } else
            Toast.makeText(listener.successListener.activity, ResourceIds.nobackupacc, Toast.LENGTH_SHORT).show();
    }

    BackupDialogTask(SignInDialogListener signInDialogListener, DialogInterface dialogInterface) {
        listener = signInDialogListener;
        dialog = dialogInterface;
    }

    final DialogInterface dialog;
}
