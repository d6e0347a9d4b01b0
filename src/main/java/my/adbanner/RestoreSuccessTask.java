/*
 * Runs after ReadFileTask for the SD-card choice. It builds a RestoreResultDialog titled with the
 * ProgressDialog's title, showing restore_suc, a blank line and result[0], with a restartme
 * button, then calls resizeDialog on it.
 */
package my.adbanner;

import app.resources.ResourceIds;

class RestoreSuccessTask implements Runnable {

    @Override
    public void run() {
        RestoreResultDialog restoreResultDialog = new RestoreResultDialog(this, selectDialog.flow.dialog.activity, selectDialog.flow.dialog.title, AppUtils.formatDoubleNewline(selectDialog.flow.dialog.activity.getString(ResourceIds.restore_suc) + "\n\n" + result[0]),
            selectDialog.flow.dialog.activity.getString(ResourceIds.restartme), false, false);
        restoreResultDialog.resizeDialog();
    }

    RestoreSuccessTask(SelectSdCardDialog selectSdCardDialog, String[] stringArray) {
        selectDialog = selectSdCardDialog;
        result = stringArray;
    }

    final SelectSdCardDialog selectDialog;
    final String[] result;
}
