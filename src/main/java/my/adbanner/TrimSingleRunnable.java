/*
 * Background work for trimming one entry: calls BookmarkManager.trimList with just this item,
 * which posts its own dialogs to the UI thread, and then closes the waiting dialog.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.Collections;

class TrimSingleRunnable implements Runnable {
  final TrimSingleOnShow onShow;
  final DialogInterface dialog;

  TrimSingleRunnable(TrimSingleOnShow onShow0, DialogInterface dialog0) {
    onShow = onShow0;
    dialog = dialog0;
  }

  @Override
  public void run() {
    BookmarkManager.trimList(onShow.callback, Collections.singletonList(onShow.item),
        onShow.activity);
    AppUtils.dismissQuietly(dialog);
  }
}
