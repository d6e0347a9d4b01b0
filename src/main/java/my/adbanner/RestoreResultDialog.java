package my.adbanner;

import android.app.Activity;

class RestoreResultDialog extends MessageDialog {
    @Override
    public void onPrimaryClick() {
        // The only action is to close and restart the app.
        dismiss();
        task.selectDialog.flow.dialog.activity.applySettingsChange(null);
    }

    RestoreResultDialog(RestoreSuccessTask restoreSuccessTask, Activity activity, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, boolean z, boolean z2) {
        super(activity, charSequence, charSequence2, charSequence3, z, z2);
        task = restoreSuccessTask;
    }

    final RestoreSuccessTask task;
}
