/*
 * Background work for the neutral-button deletion: runs performDelete with the files matched in
 * the history and their related-file map. It then posts DeleteWithMapDismissRunnable to the UI
 * thread, even if deletion throws.
 */
package my.adbanner;

import android.content.DialogInterface;

class DeleteWithMapRunnable implements Runnable {

  final DeleteWithMapOnShow onShow;
  final DialogInterface dialog;

  DeleteWithMapRunnable(DeleteWithMapOnShow aDeleteWithMapOnShow, DialogInterface dialog0) {
    onShow = aDeleteWithMapOnShow;
    dialog = dialog0;
  }

  @Override
  public void run() {
    try {
      onShow.dialog.performDelete(onShow.items, onShow.map);
    }
    finally {
      onShow.dialog.activity.runOnUiThread(new DeleteWithMapDismissRunnable(this));
    }
  }

}
