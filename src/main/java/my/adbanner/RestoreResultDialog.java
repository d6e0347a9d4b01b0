/*
 * Final success dialog built by RestoreSuccessTask. Pressing its button closes it and calls
 * applySettingsChange(null) on the activity, reached through the selection dialog and the restore
 * flow.
 */
package my.adbanner;

import android.app.Activity;

class RestoreResultDialog extends MessageDialog {
    @Override
    public void onPrimaryClick() {
        dismiss();
        task.selectDialog.flow.dialog.activity.applySettingsChange(null);
    }

    RestoreResultDialog(RestoreSuccessTask restoreSuccessTask, Activity activity, CharSequence title, CharSequence msg, CharSequence btn1, boolean html, boolean hasNeutral) {
        super(activity, title, msg, btn1, html, hasNeutral);
        task = restoreSuccessTask;
    }

    final RestoreSuccessTask task;
}
