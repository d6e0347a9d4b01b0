/*
 * Once the waiting dialog shows, a CopyStreamTask aimed at a new cache file and a RestoreRunnable
 * are handed together to AppUtils.runAsyncTask; both get this listener, whose label and three-slot
 * flags array reach the restore prompt.
 */
package my.adbanner;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.io.File;

class DownloadShowListener implements DialogInterface.OnShowListener {
	int[] flags;
	String label;
	final BackupPicker picker;
	DownloadShowListener(BackupPicker picker) {
		this.picker=picker;
		flags=new int[3];
	}
	@Override
	public void onShow(final DialogInterface dialog) {
		// The file is named by uptime in milliseconds and placed in the app cache directory.
		File dst=new File(picker.activity.getCacheDir(),String.valueOf(SystemClock.uptimeMillis()));
		AppUtils.runAsyncTask(new CopyStreamTask(this, dst), new RestoreRunnable(this, dialog, dst), picker.activity);
	}
}
