/*
 * Confirmation for the return action. Confirming shows a waiting dialog, and ReturnOnShow and
 * ReturnRunnable then pass the file to callback.onListsChanged in the background.
 */
package my.adbanner;

import android.app.Activity;

import java.io.File;

class ReturnFileDialog extends MessageDialog {

  final MainActivity activity;
  final Callback callback;
  final File file;

  @Override
  public void onConfirmed() {
    AppUtils.showWaitingDialog(activity, new ReturnOnShow(this));
  }

  ReturnFileDialog(Activity aActivity, CharSequence aTitle, CharSequence aMessage, MainActivity aThis, Callback aCallback, File aFile) {
    super(aActivity, aTitle, aMessage);
    activity = aThis;
    callback = aCallback;
    file = aFile;
  }
}
