/*
 * Given to runAsyncTask alongside the copy task: it closes the waiting dialog, then opens
 * MainActivity's restore dialog with the copied file, the listener's label and flags, and the
 * picker's chosen index.
 */
package my.adbanner;

import android.content.DialogInterface;

import app.resources.ResourceIds;

import java.io.File;

class RestoreRunnable implements Runnable {
	final File file;
	final DialogInterface dialog;
	final DownloadShowListener showListener;
	RestoreRunnable(DownloadShowListener showListener, DialogInterface dialog, File file) {
		this.showListener=showListener;
		this.dialog=dialog;
		this.file=file;
	}
	@Override
	public void run() {
		AppUtils.dismissQuietly(dialog);
		MainActivity activity=showListener.picker.activity;
		activity.showRestoreDialog(activity.getString(ResourceIds.remoterestore), file, showListener.label, showListener.flags, showListener.picker.selectedIndex);
	}
}
