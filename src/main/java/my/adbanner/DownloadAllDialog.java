/*
 * Two-button prompt OpenListRunnable shows when the opened image is the first of several: confirm
 * opens only this file, the neutral button downloads the whole sorted list. When
 * isShowAgainUnchecked() is false, the choice is stored in MainActivity.fileFlags2 and saved, so
 * OpenListRunnable acts on it next time without asking.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;

import java.util.List;

class DownloadAllDialog extends MessageDialog {

	final OpenListRunnable listRunnable;

	@Override
	public void onDismissed() {
		if (neutralClicked) {
			// Remembering sets bits 2 and 4 and clears 0x400; since OpenListRunnable prompts only
			// while bit 4 is clear, later opens download the whole list directly.
			if (!isShowAgainUnchecked()) {
				MainActivity.fileFlags2 |= 6;
				MainActivity.fileFlags2 &= ~0x400;
				MainActivity.savePreferences(listRunnable.task.activity);
			}
			// The summed size is the expected total for the progress display.
			long sum = 0;
			for (CloudFile entry : (List<CloudFile>) listRunnable.files) {
				sum += entry.size();
			}
			if ((MainActivity.fileFlags2 & 0x200) != 0) {
				PathUtil.downloadFilesAsync(listRunnable.task.activity, listRunnable.task.state, sum, listRunnable.files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, false);
			} else {
				PathUtil.downloadFiles(listRunnable.task.activity, listRunnable.task.state, sum, listRunnable.files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, 1);
			}
		}
	}

	@Override
	public void onConfirmed() {
		// Remembering sets bit 2 and clears bits 4 and 0x400, so later opens go straight to the
		// single file through OpenListRunnable's bit-2 branch.
		if (!isShowAgainUnchecked()) {
			MainActivity.fileFlags2 |= 2;
			MainActivity.fileFlags2 &= ~4;
			MainActivity.fileFlags2 &= ~0x404;
			MainActivity.savePreferences(listRunnable.task.activity);
		}
		PathUtil.openFile(listRunnable.task.activity, listRunnable.task.file, listRunnable.task.target, listRunnable.task.state, listRunnable.task.onDone, true);
	}

	DownloadAllDialog(OpenListRunnable listRunnable, Activity activity, CharSequence title, CharSequence message, CharSequence de, boolean df, boolean oc, boolean kp, CharSequence showAgain, boolean showChecked) {
		super(activity, title, message, de, df, oc, kp, showAgain, showChecked);
		this.listRunnable = listRunnable;
	}
}
