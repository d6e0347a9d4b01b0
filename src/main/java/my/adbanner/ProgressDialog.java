/*
 * Restore dialog whose primary button text doubles as its state. A first press switches the text
 * to copying and runs RestoreTask with RestoreFlowTask. The later texts restartme and ook apply
 * settings or just close, and presses are ignored while the text is showing or copying. Dismissing
 * it with yes_close text finishes the activity.
 */
package my.adbanner;

import android.app.Activity;

import app.resources.ResourceIds;

import java.io.File;

class ProgressDialog extends MessageDialog {
    @Override
    public void onDismissed() {
        if (yesText.getText().toString().equals(activity.getString(ResourceIds.yes_close))) {
            dismiss();
            activity.finish();
        }
    }

    @Override
    public void onPrimaryClick() {
        // A press with restartme text dismisses and calls applySettingsChange(null). With copying
        // or showing text nothing happens, so a second press cannot start another restore.
        String text = yesText.getText().toString();

        if (text.equals(activity.getString(ResourceIds.restartme))) {
            dismiss();
            activity.applySettingsChange(null);
        } else if (text.equals(activity.getString(ResourceIds.ook))) {
            dismiss();
        } else if (!text.equals(activity.getString(ResourceIds.showing)) && !text.equals(activity.getString(ResourceIds.copying))) {
            yesText.setText(ResourceIds.copying);
            setTheme(false, theme);
            // The one-slot array carries RestoreTask's error text, or null on success, to
            // RestoreFlowTask.
            String[] temp = new String[1];
            AppUtils.runAsyncTask(new RestoreTask(this, temp), new RestoreFlowTask(this, temp), activity);
        }
    }

    ProgressDialog(MainActivity activity, Activity owner, CharSequence dialogTitle, CharSequence msg, CharSequence btn1, boolean html, boolean hasNeutral, boolean showAgain, CharSequence btn2, boolean blockVolumeKeys, int theme, File backupFile, int pendingSaves, boolean keepFile, int[] attempts, String title) {
        super(owner, dialogTitle, msg, btn1, html, hasNeutral, showAgain, btn2, blockVolumeKeys);
        this.activity = activity;
        this.theme = theme;
        this.backupFile = backupFile;
        this.pendingSaves = pendingSaves;
        this.keepFile = keepFile;
        this.attempts = attempts;
        this.title = title;
    }

    final MainActivity activity;
    final File backupFile;
    final int pendingSaves;
    final boolean keepFile;
    final int[] attempts;
    final String title;
    final int theme;
}
