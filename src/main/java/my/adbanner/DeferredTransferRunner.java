/*
 * Hands a transfer request over to the UI thread. TransferDispatchRunner then chooses between
 * UsbStorageHelper.runExecutorTask and runTaskDialog, reading all of its arguments back from the
 * fields here.
 */
package my.adbanner;

import android.app.Activity;

import java.util.List;

class DeferredTransferRunner implements Runnable {
	public void run() {
		activity.runOnUiThread(new TransferDispatchRunner(this));
	}
	final Activity activity;
	final List sources;
	final long totalSize;
	final List targets;
	final int mode;
	final boolean showProgress;
	final Runnable onDone;
	DeferredTransferRunner(Activity a, List s, long ts, List t, int m, boolean sp, Runnable d) {
		activity = a;
		sources = s;
		totalSize = ts;
		targets = t;
		mode = m;
		showProgress = sp;
		onDone = d;
	}
}
