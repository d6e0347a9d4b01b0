/*
 * When the waiting dialog appears, starts ReturnRunnable on a background thread and hands it that
 * dialog so it can close it afterwards.
 */
package my.adbanner;

import android.content.DialogInterface;

class ReturnOnShow implements DialogInterface.OnShowListener {
  final ReturnFileDialog dialog;

  ReturnOnShow(ReturnFileDialog aReturnFileDialog) {
    dialog = aReturnFileDialog;
  }

  @Override
  public void onShow(DialogInterface dialog0) {
    AppUtils.runInBackground(new ReturnRunnable(this, dialog0), dialog.activity);
  }
}
