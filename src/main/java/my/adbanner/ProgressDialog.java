package my.adbanner;

import android.app.Activity;

import app.resources.ResourceIds;

import java.io.File;

class ProgressDialog extends MessageDialog {
    @Override
    public void onDismissed() {
        // The activity finishes on dismiss only while the button reads yes_close.
        if (yesText.getText().toString().equals(activity.getString(ResourceIds.yes_close))) {
            dismiss();
            activity.finish();
        }
    }

    @Override
    public void onPrimaryClick() {
        // The button label acts as the state: restartme restarts, ook dismisses, showing and
        // copying ignore clicks, and anything else starts the restore.
        String text = yesText.getText().toString();

        if (text.equals(activity.getString(ResourceIds.restartme))) {
            dismiss();
            activity.applySettingsChange(null);
        } else if (text.equals(activity.getString(ResourceIds.ook))) {
            dismiss();
        } else if (!text.equals(activity.getString(ResourceIds.showing)) && !text.equals(activity.getString(ResourceIds.copying))) {
            // Setting copying first makes repeated clicks hit the ignore branch while the restore
            // runs.
            yesText.setText(ResourceIds.copying);
            setTheme(false, theme);
            // One-slot array carrying the error text, or null, from RestoreTask to
            // RestoreFlowTask.
            String[] temp = new String[1];
            AppUtils.runAsyncTask(new RestoreTask(this, temp), new RestoreFlowTask(this, temp), activity);
        }
    }

    ProgressDialog(MainActivity activity, Activity activity2, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, boolean z, boolean z2, boolean z3, CharSequence charSequence4, boolean z4, int i, File file, int i2, boolean z5, int[] iArr, String str) {
        super(activity2, charSequence, charSequence2, charSequence3, z, z2, z3, charSequence4, z4);
        this.activity = activity;
        theme = i;
        backupFile = file;
        pendingSaves = i2;
        keepFile = z5;
        attempts = iArr;
        title = str;
    }

    final MainActivity activity;
    final File backupFile;
    final int pendingSaves;
    final boolean keepFile;
    final int[] attempts;
    final String title;
    final int theme;
}
