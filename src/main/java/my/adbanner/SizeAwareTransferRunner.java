/*
 * Starts TransferWorker's transfer on the UI thread, choosing the executor runner or the dialog
 * runner. Both get the refresh callback as their completion action.
 */
package my.adbanner;

class SizeAwareTransferRunner implements Runnable {
	public void run() {
		// 1048576 is 1024 × 1024. Two sources with a size of 2,000,000 use runExecutorTask, while
		// one source of any size uses runTaskDialog.
		if (worker.sources.size() > 1 && size > 1048576) {
			UsbStorageHelper.runExecutorTask(worker.outer.mainActivity, worker.sources, worker.targets, worker.outer.request.mode, true, size, refresh);
		} else {
			UsbStorageHelper.runTaskDialog(worker.outer.mainActivity, worker.sources, worker.targets, worker.outer.request.mode, true, size, refresh);
		}
	}
	final TransferWorker worker;
	final long size;
	final Runnable refresh;
	SizeAwareTransferRunner(TransferWorker o, long s, Runnable r) {
		worker = o;
		size = s;
		refresh = r;
	}
}
