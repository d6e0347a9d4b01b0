/*
 * Runs on the UI thread after LoadListTask. A non-empty account list opens an AppChooser with it,
 * while a null or empty list shows the noaddother toast.
 */
package my.adbanner;

import android.widget.Toast;

import app.resources.ResourceIds;

import java.util.List;

class ShowAddOtherTask implements Runnable {

    @Override
    public void run() {
        if (accounts != null && accounts.size() != 0) new AppChooser(task.listener.activity, accounts).show();
        else Toast.makeText(task.listener.activity, ResourceIds.noaddother, Toast.LENGTH_SHORT).show();
    }

    ShowAddOtherTask(LoadListTask loadListTask, List list) {
        task = loadListTask;
        accounts = list;
    }

    final LoadListTask task;
    final List accounts;
}
