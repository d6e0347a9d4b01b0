/*
 * Confirmation shown by TrimListRunnable for entries whose files no longer exist. Confirming
 * removes each file's image and text bookmark lists from the shared preferences with one editor
 * and a single apply. It then reports the files through callback.onSaveState and refreshes the
 * owner's current page.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

class TrimListDialog extends MessageDialog {

  final TrimListRunnable runnable;

  TrimListDialog(TrimListRunnable aTrimListRunnable, Activity activity, CharSequence title, CharSequence message) {
    super(activity, title, message);
    runnable = aTrimListRunnable;
  }

  @Override
  public void onConfirmed() {
    final SharedPreferences prefs = runnable.owner.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    for(Object o5 : runnable.items) {
      File file = (File)o5;
      String p = file.getAbsolutePath();
      editor.remove("bm-img-" + p);
      editor.remove("bm-txt-" + p);
    }
    editor.apply();
    runnable.callback.onSaveState(runnable.items, null, prefs);
    runnable.owner.refreshCurrentPage();
    runnable.callback.onSaveState(runnable.items, null, prefs);
    runnable.owner.refreshCurrentPage();
  }

}
