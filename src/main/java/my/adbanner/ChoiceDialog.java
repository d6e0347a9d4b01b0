/*
 * Three-choice prompt shown by OpenListRunnable when the opened image is not first in its sorted
 * folder list; the picked row decides whether only this file, the whole list, or this file and
 * those after it are fetched, using the task data held by the OpenListRunnable.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;

import java.util.List;

class ChoiceDialog extends ListMenuDialog {

	final OpenListRunnable listRunnable;

	@Override
	public void onItemSelected() {
		// Row 2 takes the sublist from the opened file to the end; with sizes 100, 200, 300 and
		// index 1 it holds the last two files and sum is 500.
		if (selectedIndex == 2) {
			List files = listRunnable.files.subList(listRunnable.index, listRunnable.files.size());
			long sum = 0;
			for (CloudFile entry : (List<CloudFile>) files) {
				sum += entry.size();
			}
			// Bit 0x200 of MainActivity.fileFlags2 selects downloadFilesAsync over downloadFiles,
			// here with true or mode 2 where the whole-list branch passes false or mode 1.
			if ((MainActivity.fileFlags2 & 0x200) != 0) {
				PathUtil.downloadFilesAsync(listRunnable.task.activity, listRunnable.task.state, sum, files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, true);
			} else {
				PathUtil.downloadFiles(listRunnable.task.activity, listRunnable.task.state, sum, files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, 2);
			}
		} else if (selectedIndex == 1) {
			// Row 1 sums every entry of the sorted folder list and downloads all of them into the
			// opened file's directory.
			long sum = 0;
			for (CloudFile entry : (List<CloudFile>) listRunnable.files) {
				sum += entry.size();
			}
			if ((MainActivity.fileFlags2 & 0x200) != 0) {
				PathUtil.downloadFilesAsync(listRunnable.task.activity, listRunnable.task.state, sum, listRunnable.files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, false);
			} else {
				PathUtil.downloadFiles(listRunnable.task.activity, listRunnable.task.state, sum, listRunnable.files, listRunnable.task.target.getParentFile(), listRunnable.task.onDone, 1);
			}
		} else {
			// Any other row, including the default 0, opens only the tapped file.
			PathUtil.openFile(listRunnable.task.activity, listRunnable.task.file, listRunnable.task.target, listRunnable.task.state, listRunnable.task.onDone, true);
		}
	}

	ChoiceDialog(OpenListRunnable listRunnable, Activity activity, String message, String[] options, int defaultIndex) {
		super(activity, message, options, defaultIndex);
		this.listRunnable = listRunnable;
	}
}
