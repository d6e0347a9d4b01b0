/*
 * Receives a successful Google sign-in result and casts it to GoogleSignInAccount. It then shows
 * AppUtils.showWaitingDialog with a SignInDialogListener that starts the token and backup steps;
 * backup chooses between the backup dialog and an immediate backup.
 */
package my.adbanner;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

class SignInSuccessListener implements OnSuccessListener {

    @Override
    public void onSuccess(Object o) {
        onSignedIn((GoogleSignInAccount) o);
    }

    public void onSignedIn(GoogleSignInAccount account) {
        AppUtils.showWaitingDialog(activity, new SignInDialogListener(this, account));
    }

    SignInSuccessListener(MainActivity mainActivity, boolean backup) {
        activity = mainActivity;
        this.backup = backup;
    }

    final MainActivity activity;
    final boolean backup;
}
