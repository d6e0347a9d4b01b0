/*
 * Lists the image files directly inside a cloud folder, sums their sizes and passes both to
 * ListDownloadUiRunnable on the UI thread, which opens one file or downloads them all.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;
import app.jaltetia.EntryFilter;

import java.io.File;
import java.util.List;

class ListDownloadRunnable implements Runnable {

	final CloudFile folder; final Activity activity; final File targetDir; final int[] state; final Runnable onDone;

	ListDownloadRunnable(CloudFile folder, Activity activity, File targetDir, int[] state, Runnable onDone) {
		super();
		this.folder = folder;
		this.activity = activity;
		this.targetDir = targetDir;
		this.state = state;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		// Only plain files with an image extension pass; subfolders are skipped.
		List entries = folder.listFiltered(new EntryFilter() {
			@Override
			public boolean accept(String name, boolean directory, boolean file) {
				return file && AppUtils.isImageExtension(AppUtils.getFileExtension(name));
			}
		});
		long sum = 0;
		for (CloudFile entry : (List<CloudFile>) entries) {
			sum += entry.size();
		}
		// The summed size is the expected total for the download progress.
		activity.runOnUiThread(new ListDownloadUiRunnable(this, entries, sum));
	}
}
