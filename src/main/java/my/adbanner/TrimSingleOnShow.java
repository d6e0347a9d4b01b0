/*
 * Once the waiting dialog is shown, runs TrimSingleRunnable on a background thread to trim a
 * single entry, passing it the callback and activity it needs.
 */
package my.adbanner;

import android.content.DialogInterface;

class TrimSingleOnShow implements DialogInterface.OnShowListener {
  final Callback callback;
  final FileEntry item;
  final MainActivity activity;

  TrimSingleOnShow(Callback callback0, FileEntry item0, MainActivity activity0) {
    callback = callback0;
    item = item0;
    activity = activity0;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    AppUtils.runInBackground(new TrimSingleRunnable(this, dialog), activity);
  }
}
