/*
 * When its dialog appears, runs ShowEmailTask with BackupDialogTask through AppUtils.runAsyncTask.
 * Both tasks read the account and SignInSuccessListener from this object, and BackupDialogTask
 * closes the dialog.
 */
package my.adbanner;

import android.content.DialogInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

class SignInDialogListener implements DialogInterface.OnShowListener {

    final SignInSuccessListener successListener;

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runAsyncTask(new ShowEmailTask(this),
            new BackupDialogTask(this, dialog), successListener.activity);
    }

    SignInDialogListener(SignInSuccessListener signInSuccessListener, GoogleSignInAccount account) {
        successListener = signInSuccessListener;
        this.account = account;
    }

    final GoogleSignInAccount account;
}
