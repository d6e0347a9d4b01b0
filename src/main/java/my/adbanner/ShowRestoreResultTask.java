/*
 * Follows ReadSingleFileTask: it puts the ProgressDialog in its success state, showing
 * restore_suc, a blank line and result[0], and sets the button to restartme so the next press
 * applies settings.
 */
package my.adbanner;

import app.resources.ResourceIds;

class ShowRestoreResultTask implements Runnable {
    @Override
    public void run() {
        flow.dialog.descText.setText(AppUtils.formatDoubleNewline(flow.dialog.activity.getString(ResourceIds.restore_suc) + "\n\n" + result[0]));
        flow.dialog.setTheme(true, flow.dialog.theme);
        flow.dialog.yesText.setText(flow.dialog.activity.getString(ResourceIds.restartme));
    }

    ShowRestoreResultTask(RestoreFlowTask restoreFlowTask, String[] stringArray) {
        flow = restoreFlowTask;
        result = stringArray;
    }

    final RestoreFlowTask flow;
    final String[] result;
}
