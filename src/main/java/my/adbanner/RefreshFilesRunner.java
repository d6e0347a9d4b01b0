/*
 * Selects the copied entry by name and reloads the file list in its parent folder; it runs as the
 * completion callback of TransferWorker's transfer.
 */
package my.adbanner;

class RefreshFilesRunner implements Runnable {
	public void run() {
		FilesystemFragmentV21.pendingSelectName = worker.child.getValue2();
		MainActivity.fileListFragment.setCurrentDir(worker.parent);
	}
	final TransferWorker worker;
	RefreshFilesRunner(TransferWorker o) {
		worker = o;
	}
}
