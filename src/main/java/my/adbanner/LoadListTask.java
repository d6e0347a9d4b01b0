/*
 * Background step started by OptionsTask: it collects accounts with PathUtil.collectAccounts and
 * posts ShowAddOtherTask with the list to the UI thread.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.List;

class LoadListTask implements Runnable {

    @Override
    public void run() {
        try {
            List list = PathUtil.collectAccounts(listener.activity, listener.withAccounts);
            listener.activity.runOnUiThread(new ShowAddOtherTask(this, list));
        } finally {
            AppUtils.dismissQuietly(dialog);
        }
    }

    LoadListTask(OptionsTask showListener, DialogInterface dialogInterface) {
        listener = showListener;
        dialog = dialogInterface;
    }

    final OptionsTask listener;
    final DialogInterface dialog;
}
