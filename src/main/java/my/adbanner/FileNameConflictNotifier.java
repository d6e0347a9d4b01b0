/*
 * Shown on the UI thread when TransferWorker's conflict check returns a negative value. It runs
 * onDone, closes the progress dialogs, and shows a warning naming the entry, followed by the
 * file2folder text.
 */
package my.adbanner;

import app.resources.ResourceIds;

class FileNameConflictNotifier implements Runnable {
	public void run() {
		// onDone runs before the warning appears, so the caller is released even though no
		// transfer happens.
		if (worker.outer.onDone != null) worker.outer.onDone.run();
		ProgressDialogs.dismissAll();
		new MessageDialog(worker.outer.mainActivity, worker.outer.mainActivity.getString(ResourceIds.warning), AppUtils.formatDoubleNewline(worker.outer.mainActivity.getString(ResourceIds.sameexist4) + "\n\n" +
			name + " (" + worker.outer.mainActivity.getString(ResourceIds.file2folder) + ")"), false, false).resizeDialog();
	}
	final TransferWorker worker;
	final String name;
	FileNameConflictNotifier(TransferWorker o, String s) {
		worker = o;
		name = s;
	}
}
