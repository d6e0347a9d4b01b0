/*
 * Passes the confirmed summary's fields from MoveSummaryRunner to UsbStorageHelper.continueCopy on
 * a background thread.
 */
package my.adbanner;

class SummaryRunner implements Runnable {
	public void run() {
		UsbStorageHelper.continueCopy(dialog.outer.mainActivity, dialog.outer.isMove, dialog.outer.targetPath, dialog.outer.request, dialog.outer.sources, dialog.outer.totalSize, dialog.outer.targets, dialog.outer.onDone);
	}
	final SummaryDialog dialog;
	SummaryRunner(SummaryDialog d) {
		dialog = d;
	}
}
