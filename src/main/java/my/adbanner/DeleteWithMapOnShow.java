/*
 * Holds the files and the map from image files to their related files, both built in
 * DeleteDialog.onDismissed. Once the waiting dialog is shown, it starts DeleteWithMapRunnable on a
 * background thread.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.HashMap;
import java.util.List;

class DeleteWithMapOnShow implements DialogInterface.OnShowListener {
  final DeleteDialog dialog;
  final List items;
  final HashMap map;

  DeleteWithMapOnShow(DeleteDialog dialog0, List items0, HashMap map0) {
    dialog = dialog0;
    items = items0;
    map = map0;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    // 삭제 작업 진행 후 마무리
    AppUtils.runInBackground(new DeleteWithMapRunnable(this, dialog), null);
  }
}
