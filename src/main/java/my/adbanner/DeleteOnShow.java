/*
 * Starts the positive button's deletion only once the waiting dialog is shown, running a
 * DeleteDialogRunnable on a background thread.
 */
package my.adbanner;

import android.content.DialogInterface;

class DeleteOnShow implements DialogInterface.OnShowListener {
  final DeleteDialog dialog;

  DeleteOnShow(DeleteDialog dialog0) {
    dialog = dialog0;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // 삭제 작업 진행 후 마무리
    AppUtils.runInBackground(new DeleteDialogRunnable(this, dialog), null);
  }
}
