/*
 * Chooses how to run a deferred transfer on the UI thread. Several sources go to runExecutorTask
 * when either the first source's type is above FLAG_BIT16_B with option bit 0x200 set, or the
 * total size exceeds 1048576. Everything else goes to runTaskDialog.
 */
package my.adbanner;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;

class TransferDispatchRunner implements Runnable {
	public void run() {
		// && binds tighter than ||, so the size test pairs with the type-and-option test, and both
		// sit under the requirement of more than one source.
		if (outer.sources.size() > 1 && (((CloudFile)outer.sources.get(0)).type() > DavConstants.FLAG_BIT16_B && (MainActivity.optionFlags & 0x200) != 0 || outer.totalSize > 1048576)) {
			UsbStorageHelper.runExecutorTask(outer.activity, outer.sources, outer.targets, outer.mode, outer.showProgress, outer.totalSize, outer.onDone);
		} else {
			UsbStorageHelper.runTaskDialog(outer.activity, outer.sources, outer.targets, outer.mode, outer.showProgress, outer.totalSize, outer.onDone);
		}
	}
	final DeferredTransferRunner outer;
	TransferDispatchRunner(DeferredTransferRunner o) {
		outer = o;
	}
}
