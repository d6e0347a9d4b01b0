/*
 * A list-choice dialog that, on selection, opens a waiting dialog whose show listener starts
 * copying and restoring the chosen backup for MainActivity.
 */
package my.adbanner;

import android.app.Activity;

class BackupPicker extends ListMenuDialog {
	final MainActivity activity;
	BackupPicker(MainActivity activity, Activity hostActivity, String title, String[] items, int initialSelection) {
		super(hostActivity, title, items, initialSelection);
		this.activity=activity;
	}
	@Override
	public void onItemSelected() {
		AppUtils.showWaitingDialog(activity, new DownloadShowListener(this));
	}
}// class end
