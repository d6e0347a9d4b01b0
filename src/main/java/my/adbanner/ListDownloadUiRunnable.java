/*
 * UI-thread step after ListDownloadRunnable: a single image is opened directly after checking its
 * local path stays inside the target directory; any other count, including an empty list, goes to
 * the batch download with the precomputed total size.
 */
package my.adbanner;

import android.widget.Toast;

import app.jaltetia.CloudFile;

import app.resources.ResourceIds;

import java.io.File;
import java.io.IOException;
import java.util.List;

class ListDownloadUiRunnable implements Runnable {

	final ListDownloadRunnable task;
	final List files;
	final long totalSize;

	ListDownloadUiRunnable(ListDownloadRunnable task, List files, long totalSize) {
		this.task = task;
		this.files = files;
		this.totalSize = totalSize;
	}

	/**
	 * Canonical paths resolve "..", and appending the separator keeps a base of /data/img from
	 * accepting /data/imgs/x; a path error counts as outside.
	 */
	private static boolean isWithin(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		if (files.size() == 1) {
			final CloudFile entry = (CloudFile) files.get(0);
			final File target = new File(task.targetDir, entry.getValue2());
			// An escaping name dismisses the dialogs and shows the no-file toast instead of
			// opening.
			if (!isWithin(task.targetDir, target)) {
				ProgressDialogs.dismissAll();
				Toast.makeText(task.activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
				return;
			}
			PathUtil.openFile(task.activity, entry, target, task.state, task.onDone, true);
		} else {
			// Bit 0x200 of MainActivity.fileFlags2 chooses downloadFilesAsync over downloadFiles.
			if ((MainActivity.fileFlags2 & 0x200) != 0) {
				PathUtil.downloadFilesAsync(task.activity, task.state, totalSize, files, task.targetDir, task.onDone, false);
			} else {
				PathUtil.downloadFiles(task.activity, task.state, totalSize, files, task.targetDir, task.onDone, 1);
			}
		}
	}
}
