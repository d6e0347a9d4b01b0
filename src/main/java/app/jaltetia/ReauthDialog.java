/*
 * Warning dialog that, when confirmed, records its runnable's account path as the pending Google
 * Drive re-auth and starts sign-in with request code 23.
 */
package app.jaltetia;

import android.app.Activity;

import my.adbanner.MessageDialog;

class ReauthDialog extends MessageDialog {

  final ReauthRunnable runnable;

  public ReauthDialog(ReauthRunnable runnable, 
    Activity activity, CharSequence t, CharSequence mes, CharSequence yes) {
    super(activity, t, mes, yes);
    this.runnable = runnable;
  }

  @Override
  public void onConfirmed() {
    ReauthRunnable r = runnable;
    GoogleDriveSession.pendingAccount = r.account;
    GoogleDriveSession.startSignIn(r.activity, 23);
  }
}
