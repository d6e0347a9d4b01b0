/*
 * Lists the restore candidates that RestoreFlowTask offers. Picking one runs ReadFileTask in the
 * background and RestoreSuccessTask with a shared one-slot result array. candidates holds the
 * files in the same order as the listed labels, so selectedIndex picks the matching file.
 */
package my.adbanner;

import android.app.Activity;

import java.util.ArrayList;

class SelectSdCardDialog extends ListMenuDialog {

    @Override
    public void onItemSelected() {
        String[] temp = new String[1];
        AppUtils.runAsyncTask(new ReadFileTask(this, temp), new RestoreSuccessTask(this, temp),
            flow.dialog.activity);
    }

    SelectSdCardDialog(RestoreFlowTask restoreFlowTask, Activity activity, String title, String[] items,
                int checked, String helpUrl, boolean wide, boolean twoLine, ArrayList candidates) {
        super(activity, title, items, checked, helpUrl, wide, twoLine);
        this.flow = restoreFlowTask;
        this.candidates = candidates;
    }

    final RestoreFlowTask flow;
    final ArrayList candidates;
}
