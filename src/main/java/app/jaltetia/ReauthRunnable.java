/*
 * Posted to the UI thread by GoogleDriveSession.getDrive to show a token-invalid warning;
 * confirming it, through ReauthDialog, restarts sign-in for the stored account path.
 */
package app.jaltetia;

import android.app.Activity;

import app.resources.ResourceIds;

class ReauthRunnable implements Runnable {

  final Activity activity;
  final String account;

  ReauthRunnable(Activity ac, String account) {
    activity = ac;
    this.account = account;
  }

  @Override
  public void run() {
    new ReauthDialog(this, activity, activity.getString(ResourceIds.warning),
      activity.getString(ResourceIds.tokeninvalid),
      activity.getString(ResourceIds.reauth)).resizeDialog();
  }
}
