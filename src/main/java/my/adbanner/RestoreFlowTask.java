/*
 * Shows RestoreTask's outcome in the ProgressDialog, reading its error from result[0]. On failure
 * the error is shown with an ook button. On success, when isShowAgainUnchecked() is false and
 * DriveChooser.files is not empty, it gathers files outside a USB root as candidates and either
 * asks which one to use or restores from the single one. Other successful cases show restore_suc
 * with a restartme button.
 */
package my.adbanner;

import app.jaltetia.BookContent;
import app.resources.ResourceIds;

import java.io.File;
import java.util.ArrayList;

class RestoreFlowTask implements Runnable {

    @Override
    public void run() {
        if (result[0] == null) {
            if (!dialog.isShowAgainUnchecked() && DriveChooser.files.size() > 0) {
                ArrayList candidates = new ArrayList();
                ArrayList labels = new ArrayList();
                String[] volumeNames = UsbStorageHelper.getVolumeNames(dialog.activity, DriveChooser.files);
                int i = 0;
                // Walks volumeNames by index and pairs each name with the file at the same index.
                // Each label joins the path and the volume name with a tab, so a file /x with name
                // N gives "/x\tN".
                while (i < volumeNames.length) {
                    File file = (File) DriveChooser.files.get(i);
                    if (!BookContent.isInUsbRoot(file.getAbsolutePath())) {
                        candidates.add(file);
                        labels.add(file.getAbsolutePath() + "\t" + volumeNames[i]);
                    }
                    ++i;
                }
                // Two or more candidates close this dialog and open SelectSdCardDialog; one
                // candidate stays in this dialog and is read in the background.
                if (candidates.size() > 1) {
                    dialog.dismiss();
                    new SelectSdCardDialog(this, dialog.activity, dialog.activity.getString(ResourceIds.selectsdcard), (String[]) labels.toArray(new String[labels.size()]), -1, null, false, true, candidates).show();
                } else if (candidates.size() == 1) {
                    String[] temp2 = new String[1];
                    AppUtils.runAsyncTask(new ReadSingleFileTask(this, candidates, temp2), new ShowRestoreResultTask(this, temp2), dialog.activity);
                }
            } else {
                dialog.descText.setText(dialog.activity.getString(ResourceIds.restore_suc));
                dialog.setTheme(true, dialog.theme);
                String shortRestartText = dialog.activity.getString(ResourceIds.restartme);
                dialog.yesText.setText(shortRestartText);
            }
        } else {
            dialog.descText.setText(AppUtils.formatDoubleNewline(dialog.activity.getString(ResourceIds.restore_fail) + "\n\n" + result[0]));
            dialog.setTheme(true, dialog.theme);
            dialog.yesText.setText(dialog.activity.getString(ResourceIds.ook));
        }
        // Hides the show-again box on every path.
        dialog.setShowAgainVisible(false);
    }

    RestoreFlowTask(ProgressDialog progressDialog, String[] stringArray2) {
        dialog = progressDialog;
        result = stringArray2;
    }

    final ProgressDialog dialog;
    final String[] result;
}
