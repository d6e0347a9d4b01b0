package my.adbanner;

import resources.Strings;

/**
 * Ends the pending operation through onDone, then warns that a folder clashes with a file of the
 * same name.
 */
class FolderNameConflictNotifier implements Runnable {
	public void run() {
		if (worker.outer.onDone != null) worker.outer.onDone.run();
		ProgressDialogs.dismissAll();
		new MessageDialog(worker.outer.mainActivity, worker.outer.mainActivity.getString(Strings.warning), DorvitraHelper.formatDoubleNewline(worker.outer.mainActivity.getString(Strings.sameexist4) + "\n\n" +
			name + " (" + worker.outer.mainActivity.getString(Strings.folder2file) + ")"), false, false).resizeDialog();
	}
	final TransferWorker worker;
	final String name;
	FolderNameConflictNotifier(TransferWorker o, String s) {
		worker = o;
		name = s;
	}
}
