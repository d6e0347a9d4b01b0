/*
 * Shown on the UI thread when TransferWorker's conflict check returns a positive value. It runs
 * onDone, closes the progress dialogs, and warns about the named entry, followed by the
 * folder2file text.
 */
package my.adbanner;

import app.resources.ResourceIds;

class FolderNameConflictNotifier implements Runnable {
	public void run() {
		if (worker.outer.onDone != null) worker.outer.onDone.run();
		ProgressDialogs.dismissAll();
		new MessageDialog(worker.outer.mainActivity, worker.outer.mainActivity.getString(ResourceIds.warning), AppUtils.formatDoubleNewline(worker.outer.mainActivity.getString(ResourceIds.sameexist4) + "\n\n" +
			name + " (" + worker.outer.mainActivity.getString(ResourceIds.folder2file) + ")"), false, false).resizeDialog();
	}
	final TransferWorker worker;
	final String name;
	FolderNameConflictNotifier(TransferWorker o, String s) {
		worker = o;
		name = s;
	}
}
