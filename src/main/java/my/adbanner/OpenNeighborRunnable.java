/*
 * Builds the small set of images to fetch around a position chosen by OpenNextFileTask: the file
 * at that position, the next one and, when the low byte of MainActivity.sortMode is negative, the
 * previous one, plus the same group around secondIndex when given. It then calls
 * PathUtil.prepareNeighbors on the full list and downloads the set with mode 0.
 */
package my.adbanner;

import android.widget.Toast;

import app.jaltetia.CloudFile;

import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

class OpenNeighborRunnable implements Runnable {

	final OpenNextFileTask task;
	final int position;
	final List files;

	OpenNeighborRunnable(OpenNextFileTask task, int position, List files) {
		this.task = task;
		this.position = position;
		this.files = files;
	}

	@Override
	public void run() {
		if (position < 0) {
			ProgressDialogs.dismissAll();
			Toast.makeText(task.activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList entries = new ArrayList();
		CloudFile entry = (CloudFile) files.get(position);
		entries.add(entry);
		long sum = entry.size();
		// The next file is added only when it exists.
		if (position + 1 < files.size()) {
			entry = (CloudFile) files.get(position + 1);
			entries.add(entry);
			sum += entry.size();
		}
		// Casting to byte keeps the low 8 bits as a signed value, so 0x81 gives -127 and adds the
		// previous file, while 0x01 does not.
		if (((byte) MainActivity.sortMode) < 0 && position > 0) {
			entry = (CloudFile) files.get(position - 1);
			entries.add(entry);
			sum += entry.size();
		}
		if (task.secondIndex != null) {
			int index = task.secondIndex;
			// An out-of-range secondIndex is clamped to the last index. Example: 15 with 10 files
			// gives 9, which has no next file, so only 9 and possibly 8 are added.
			if (index < 0 || index >= files.size()) {
				index = files.size() - 1;
			}
			entry = (CloudFile) files.get(index);
			entries.add(entry);
			sum += entry.size();
			if (index + 1 < files.size()) {
				entry = (CloudFile) files.get(index + 1);
				entries.add(entry);
				sum += entry.size();
			}
			if (((byte) MainActivity.sortMode) < 0 && index > 0) {
				entry = (CloudFile) files.get(index - 1);
				entries.add(entry);
				sum += entry.size();
			}
		}
		// prepareNeighbors gets the whole sorted list, not just the entries to download.
		PathUtil.prepareNeighbors(files, task.targetDir, task.activity);
		PathUtil.downloadFiles(task.activity, task.state, sum, entries, task.targetDir, task.onDone, 0);
	}
}
