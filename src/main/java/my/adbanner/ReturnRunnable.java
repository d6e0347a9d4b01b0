/*
 * Background step of the return action: passes the file as the second list to
 * callback.onListsChanged, sets MainActivity.listChanged and then closes the waiting dialog.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.Collections;

class ReturnRunnable implements Runnable {
  final ReturnOnShow onShow;
  final DialogInterface dialog;

  ReturnRunnable(ReturnOnShow onShow0, DialogInterface dialog0) {
    onShow = onShow0;
    dialog = dialog0;
  }

  @Override
  public void run() {
    onShow.dialog.callback.onListsChanged(null, Collections.singletonList(onShow.dialog.file));
    MainActivity.listChanged = true;
    AppUtils.dismissQuietly(dialog);
  }
}
