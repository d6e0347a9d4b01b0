/*
 * Posted by CheckTask when bookmark removal fails; shows the notdeleted message as a long toast on
 * the dialog's activity.
 */
package my.adbanner;

import android.widget.Toast;
import app.resources.ResourceIds;

class ToastTask implements Runnable {

    final CheckTask checkTask;

    ToastTask(CheckTask check) {
        checkTask = check;
    }

    @Override
    public void run() {
        Toast.makeText(checkTask.callback.activity, checkTask.callback.activity.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
    }
}
