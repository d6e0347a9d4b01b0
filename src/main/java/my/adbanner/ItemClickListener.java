/*
 * Handles a tap on a file-list row by taking the first matching route: in select mode it toggles
 * the row's check box; for a folder it shows options in the background; for a USB-type entry it
 * opens the file directly. Other files go through handleFileAction or PathUtil.downloadAndOpen,
 * with OpenRunner opening the local file afterwards.
 */
package my.adbanner;

import android.view.View;

import app.jaltetia.CloudFile;
import app.jaltetia.BookContent;

import java.io.File;

class ItemClickListener implements View.OnClickListener {
		final FilesystemFragmentV21.FileListAdapter adapter;
		final CloudFile cloudFile;
		final File file;
		private final String name;
		private final FilesystemFragmentV21.FileListAdapter.ListHolder holder;
		private final int position;

		ItemClickListener(FilesystemFragmentV21.FileListAdapter adapter, CloudFile cloudFile, File file, String name, FilesystemFragmentV21.FileListAdapter.ListHolder holder, int position) {
			this.adapter = adapter;
			this.cloudFile = cloudFile;
			this.file = file;
			this.name = name;
			this.holder = holder;
			this.position = position;
		}

		@Override public void onClick(View v) {
			if (MainActivity.selectMode) {
				adapter.owner.toggleCheck(holder.checkBox, position);
				return;
			}
			// Folder options run off the UI thread through RefreshRunner.
			if (cloudFile.isFolder()) {
				AppUtils.runInBackground(new RefreshRunner(this), adapter.owner.mainActivity);
				return;
			}
			if (BookContent.isUsbType(cloudFile)) {
				adapter.owner.mainActivity.openFile(file, null, false, false);
				return;
			}
			OpenRunner openRunner = new OpenRunner(this);
			if (AppUtils.isImageExtension(AppUtils.getFileExtension(cloudFile.getValue2()))) {
				Integer bookmarkIdx = BackupUtils.findSavedPosition(name, false);
				// With bit 0x400 of fileFlags2 set, images go through downloadAndOpen together
				// with any saved position found for the name. pathResult is a one-element slot the
				// call can write into.
				if ((MainActivity.fileFlags2 & 0x400) != 0) {
					int[] pathResult = new int[1];
					PathUtil.downloadAndOpen(adapter.owner.mainActivity, cloudFile, bookmarkIdx, file.getParentFile(), pathResult, openRunner);
					return;
				}
				// The only difference from the non-image call below is the fifth argument, which
				// is true here.
				FilesystemFragmentV21.handleFileAction(adapter.owner.mainActivity, cloudFile, file, false, true, false, openRunner);
				return;
			}
			FilesystemFragmentV21.handleFileAction(adapter.owner.mainActivity, cloudFile, file, false, false, false, openRunner);
		}
	}
