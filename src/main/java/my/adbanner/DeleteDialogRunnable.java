/*
 * Background work for the positive button: performDelete runs over all of the dialog's items with
 * no related-file map. The finally block then posts DeleteDismissRunnable, so the waiting dialog
 * closes even when deletion throws.
 */
package my.adbanner;

import android.content.DialogInterface;

class DeleteDialogRunnable implements Runnable {

  final DeleteOnShow onShow;
  final DialogInterface dialog;

  DeleteDialogRunnable(DeleteOnShow aDeleteOnShow, DialogInterface dialog0) {
    onShow = aDeleteOnShow;
    dialog = dialog0;
  }

  @Override
  public void run() {
    try {
      onShow.dialog.performDelete(onShow.dialog.items, null);
    }
    finally {
      onShow.dialog.activity.runOnUiThread(new DeleteDismissRunnable(this));
    }
  }

}
