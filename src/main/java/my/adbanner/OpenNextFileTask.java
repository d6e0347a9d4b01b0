/*
 * Lists the image files in the parent folder of the given cloud file, reports a failed listing
 * with a toast, sorts by name and locates the given file, as CloudImageListTask does. Instead of
 * prompting, it passes the position and list to OpenNeighborRunnable on the UI thread, which
 * downloads that file and its neighbours plus those around secondIndex.
 */
package my.adbanner;

import android.app.Activity;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;

import app.resources.ResourceIds;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class OpenNextFileTask implements Runnable {

	final CloudFile file; final Activity activity; final Integer secondIndex; final File targetDir; final int[] state; final Runnable onDone;

	OpenNextFileTask(CloudFile file, Activity activity, Integer secondIndex, File targetDir, int[] state, Runnable onDone) {
		super();
		this.file = file;
		this.activity = activity;
		this.secondIndex = secondIndex;
		this.targetDir = targetDir;
		this.state = state;
		this.onDone = onDone;
	}

	@Override
	public void run() {
		final CloudFile parent = file.parent();
		// Folders are dropped; only files with an image extension remain.
		List entries = parent.listFiltered(new EntryFilter() {
			@Override
			public boolean accept(String name, boolean directory, boolean file) {
				return file && AppUtils.isImageExtension(AppUtils.getFileExtension(name));
			}
		});
		// Non-zero low 16 bits of the parent's kind mean the listing failed; the flag bits then
		// pick the no-file, cannot-download or cannot-connect toast.
		if ((parent.getKind() & 0xffff) > 0) {
			ProgressDialogs.dismissAll();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((parent.getKind() & DavConstants.FLAG_ENCODE) != 0) {
						Toast.makeText(activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
					} else if ((parent.getKind() & DavConstants.STATUS_OK) != 0) {
						Toast.makeText(activity, ResourceIds.cannotdownload2, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, ResourceIds.cannotconnect2, Toast.LENGTH_SHORT).show();
					}
				}
			});
			return;
		}
		// The raw Comparator's Object overload casts and delegates to the typed one, which orders
		// by the getValue2 names through AppUtils.compareNames.
		Collections.sort(entries, new Comparator() {
			public int compare(CloudFile entryL, CloudFile entryR) {
				return AppUtils.compareNames(entryL.getValue2(), entryR.getValue2());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compare((CloudFile) o1, (CloudFile) o2);
			}
		});
		// indexOf relies on CloudFile equality; -1 leads OpenNeighborRunnable to show the no-file
		// toast.
		int index = entries.indexOf(file);
		activity.runOnUiThread(new OpenNeighborRunnable(this, index, entries));
	}
}
