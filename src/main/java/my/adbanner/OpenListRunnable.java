/*
 * Decides on the UI thread what happens after CloudImageListTask has listed the folder: open only
 * the tapped image, download the whole sorted list, or ask. The answer comes from the list size,
 * the tapped file's position, the force flag and bits 2 and 4 of MainActivity.fileFlags2, which
 * the prompt dialogs can set.
 */
package my.adbanner;

import android.widget.Toast;

import app.jaltetia.CloudFile;

import app.resources.ResourceIds;

import java.util.List;

class OpenListRunnable implements Runnable {

	final CloudImageListTask task;
	final List files;
	final int index;

	OpenListRunnable(CloudImageListTask task, List files, int index) {
		this.task = task;
		this.files = files;
		this.index = index;
	}

	@Override
	public void run() {
		// With a single image there is nothing else to fetch, so it is opened directly.
		if (files.size() == 1) {
			PathUtil.openFile(task.activity, task.file, task.target, task.state, task.onDone, true);
			return;
		} else if (index < 0) {
			ProgressDialogs.dismissAll();
			Toast.makeText(task.activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
			return;
		} else if ((MainActivity.fileFlags2 & 4) == 0 && !task.force) {
			if ((MainActivity.fileFlags2 & 2) != 0) {
				PathUtil.openFile(task.activity, task.file, task.target, task.state, task.onDone, true);
			} else {
				ProgressDialogs.dismissAll();
				// At position 0 the sublist from this file onward would equal the whole list, so
				// the two-choice dialog is used; elsewhere a three-choice list is shown with row 0
				// preselected.
				if (index == 0) {
					DownloadAllDialog downloadAllDialog = new DownloadAllDialog(this, task.activity, task.activity.getString(ResourceIds.downloadall), task.activity.getString(ResourceIds.downloadall_desc), task.activity.getString(ResourceIds.thisfile), false, true, true, task.activity.getString(ResourceIds.allfile), false);
					downloadAllDialog.onReady();
					downloadAllDialog.resizeDialog();
				} else {
					ChoiceDialog choiceDialog = new ChoiceDialog(this, task.activity, task.activity.getString(ResourceIds.downloadall), new String[]{task.activity.getString(ResourceIds.thisfile), task.activity.getString(ResourceIds.allfile), task.activity.getString(ResourceIds.thisfilenext)}, 0);
					choiceDialog.show();
				}
			}
			return;
		}
		// Total size of the whole list, used as the expected total for progress.
		long sum = 0;
		for (CloudFile entry : (List<CloudFile>) files) {
			sum += entry.size();
		}
		if ((MainActivity.fileFlags2 & 0x200) != 0) {
			PathUtil.downloadFilesAsync(task.activity, task.state, sum, files, task.target.getParentFile(), task.onDone, false);
		} else {
			PathUtil.downloadFiles(task.activity, task.state, sum, files, task.target.getParentFile(), task.onDone, 1);
		}
	}
}
