/*
 * Prepares a single transfer off the UI thread. When checkConflicts is set, it first has
 * collectTree compare the source tree with the target. A positive or negative result posts the
 * matching folder or file warning and stops. It then checks free space and posts
 * SizeAwareTransferRunner with a RefreshFilesRunner as the completion step.
 */
package my.adbanner;

import app.jaltetia.StorageFile;

import java.util.ArrayList;

class TransferWorker implements Runnable {
	public void run() {
		if (outer.checkConflicts) {
			// collectTree receives the lists built by TransferCallback and may extend them.
			int conflictType = UsbStorageHelper.collectTree(outer.sourceFile, sources, child, targets, null, null);
			if (conflictType > 0) { // dirfile
				String fileName = outer.sourceFile.getValue2();
				outer.mainActivity.runOnUiThread(new FolderNameConflictNotifier(this, fileName));
				return;
			} else if (conflictType < 0) { // filedir
				String fileName = outer.sourceFile.getValue2();
				outer.mainActivity.runOnUiThread(new FileNameConflictNotifier(this, fileName));
				return;
			}
		}
		long checkResult = UsbStorageHelper.checkSpaceAvailable(outer.mainActivity, sources, outer.onDone, (StorageFile)targets.get(0));
		// A negative result stops the transfer; any other value is used as the total byte size.
		if (checkResult < 0) return;
		final long totalSize = checkResult;
		final Runnable refresh = new RefreshFilesRunner(this);
		outer.mainActivity.runOnUiThread(new SizeAwareTransferRunner(this, totalSize, refresh));
	}
	final TransferCallback outer;
	final ArrayList sources;
	final StorageFile child;
	final ArrayList targets;
	final StorageFile parent;
	TransferWorker(TransferCallback o, ArrayList s, StorageFile c, ArrayList t, StorageFile p) {
		outer = o;
		sources = s;
		child = c;
		targets = t;
		parent = p;
	}
}
