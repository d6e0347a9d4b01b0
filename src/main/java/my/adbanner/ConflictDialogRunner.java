/*
 * Runs on the UI thread to ask how to handle name conflicts before a copy or move. It first closes
 * any progress dialogs. It then builds a ConflictDialog whose title and button texts depend on
 * whether request.mode is 3. The fields are copied into the constructor so the dialog's callbacks
 * can read them later through its outer reference.
 */
package my.adbanner;

import app.resources.ResourceIds;

import java.util.ArrayList;

class ConflictDialogRunner implements Runnable {

	final boolean silent;
	final MainActivity.Clipboard request;
	final MainActivity mainActivity;
	final ArrayList files;
	/**
	 * Only index 0 is read, and it is shown as the number of conflicting entries.
	 */
	final int[] conflictCount;
	final String conflictName;
	final String targetPath;
	final boolean rememberChoice;
	final ArrayList sources;
	final ArrayList targets;
	final Runnable onDone;
	final long totalSize;

	public void run() {
		ProgressDialogs.dismissAll();
		// This stays null when silent, so the dialog gets no second button text and onDismissed
		// never starts a task.
		String copyThruText = null;
		// mode 3 is a move
		if (!silent) copyThruText = mainActivity.getString(request.mode == 3 ? ResourceIds.justdoit2 : ResourceIds.justdoit);
		// With several files the message fills {0} with the conflict count and {1} with the file
		// total, for example "3" and "10". With a single file it shows the generic text, a blank
		// line, and conflictName.
		MessageDialog dialog = new ConflictDialog(this, mainActivity, mainActivity.getString((request.mode == 3 ? ResourceIds.movefile6 : ResourceIds.movefile4)), files.size() > 1 ?
				mainActivity.getString(ResourceIds.sameexist2).replace("{0}", String.valueOf(conflictCount[0])).replace("{1}", String.valueOf(files.size())) :
				AppUtils.formatDoubleNewline(mainActivity.getString(ResourceIds.sameexist) + "\n\n" + conflictName), mainActivity.getString(ResourceIds.overwrite), copyThruText);
		if (!silent) dialog.onReady();
		if (rememberChoice) {
			dialog.setShowAgainVisible(true);
			// The check box starts ticked when option bit 0x40000 is already set.
			dialog.setShowAgain(mainActivity.getString(ResourceIds.copythanopen2), (MainActivity.optionFlags & 0x40000) != 0);
		}
		dialog.resizeDialog();
	}

	ConflictDialogRunner(boolean s, MainActivity.Clipboard req, MainActivity ma, ArrayList f2, int[] cc, String cn, String tp, boolean rc, ArrayList src, ArrayList tgt, Runnable c, long ts) {
		silent = s;
		request = req;
		mainActivity = ma;
		files = f2;
		conflictCount = cc;
		conflictName = cn;
		targetPath = tp;
		rememberChoice = rc;
		sources = src;
		targets = tgt;
		onDone = c;
		totalSize = ts;
	}
}
