/*
 * Runs on the UI thread to show a one-button summary before a copy or move starts. It reuses the
 * action title as {0} in the lead text and lists the item count and formatted total size. The
 * fields are kept for SummaryDialog and SummaryRunner, which pass them on to
 * UsbStorageHelper.continueCopy when the user confirms.
 */
package my.adbanner;

import app.resources.ResourceIds;

import java.util.ArrayList;

class MoveSummaryRunner implements Runnable {

	final MainActivity.Clipboard request;
	final MainActivity mainActivity;
	/**
	 * Only index 0 is read, and it is shown as the item count.
	 */
	final int[] counts;
	final long totalSize;
	final boolean rememberChoice;
	final ArrayList sources;
	final ArrayList targets;
	final String targetPath;
	final Runnable onDone;
	final boolean isMove;

	public void run() {
		ProgressDialogs.dismissAll();
		// mode 3 is a move
		String actionText = mainActivity.getString(request.mode == 3 ? ResourceIds.movefile6 : ResourceIds.movefile4);
		// copysum gets {0} from counts[0] and {1} from AppUtils.formatFileSize(totalSize). For
		// example, it might read 12 items and the formatted size of 52,428,800 bytes.
		MessageDialog dialog = new SummaryDialog(this, mainActivity, actionText, AppUtils.formatDoubleNewline(
				mainActivity.getString(ResourceIds.sameexist3).replace("{0}", actionText) + "\n\n" + 
				mainActivity.getString(ResourceIds.copysum).replace("{0}", String.valueOf(counts[0])).replace("{1}", AppUtils.formatFileSize(totalSize))),
				mainActivity.getString(ResourceIds.execute));
		// The check box appears only when rememberChoice is set, and starts ticked if bit 0x40000
		// is on.
		if (rememberChoice) {
			dialog.setShowAgainVisible(true);
			dialog.setShowAgain(mainActivity.getString(ResourceIds.copythanopen2), (MainActivity.optionFlags & 0x40000) != 0);
		}
		dialog.resizeDialog();
	}

	MoveSummaryRunner(MainActivity.Clipboard req, MainActivity ma, int[] c, long ts, boolean rc, ArrayList sources, ArrayList targets, String tp, Runnable onDone, boolean im) {
		request = req;
		mainActivity = ma;
		counts = c;
		totalSize = ts;
		rememberChoice = rc;
		this.sources = sources;
		this.targets = targets;
		targetPath = tp;
		this.onDone = onDone;
		isMove = im;
	}
}
