/*
 * Lists the image files in the opened cloud file's parent folder, sorts them by name and hands the
 * list and the opened file's position to OpenListRunnable on the UI thread. If the listing reports
 * an error in its status bits, it dismisses the progress dialogs and shows one toast instead. The
 * fields are read later by OpenListRunnable and the dialogs it creates.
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

class CloudImageListTask implements Runnable {

	final CloudFile file;
	final Activity activity;
	final File target;
	final int[] state;
	final Runnable onDone;
	/**
	 * When force is true, OpenListRunnable skips the prompt and the remembered choice and
	 * downloads the whole list.
	 */
	final boolean force;

	CloudImageListTask(CloudFile file, Activity activity, File target, int[] state, Runnable onDone, boolean force) {
		this.file = file;
		this.activity = activity;
		this.target = target;
		this.state = state;
		this.onDone = onDone;
		this.force = force;
	}

	@Override
	public void run() {
		final CloudFile parent = file.parent();
		// The filter keeps plain files whose extension AppUtils accepts as an image; folders are
		// dropped.
		List entries = parent.listFiltered(new EntryFilter() {
			@Override
			public boolean accept(String name, boolean directory, boolean file) {
				return file && AppUtils.isImageExtension(AppUtils.getFileExtension(name));
			}
		});
		// Any bit in the low 16 bits of the parent's kind is treated as a failed listing; the
		// flags then choose among the no-file, cannot-download and cannot-connect messages.
		if ((parent.getKind() & 0xffff) > 0) {
			ProgressDialogs.dismissAll();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((parent.getKind() & DavConstants.FLAG_ENCODE) != 0) {
						Toast.makeText(CloudImageListTask.this.activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
					} else if ((parent.getKind() & DavConstants.STATUS_OK) != 0) {
						Toast.makeText(CloudImageListTask.this.activity, ResourceIds.cannotdownload2, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CloudImageListTask.this.activity, ResourceIds.cannotconnect2, Toast.LENGTH_SHORT).show();
					}
				}
			});
			return;
		}
		// A raw Comparator is used for the raw list; the Object overload casts and delegates to
		// the typed one, which compares the entries' getValue2 names through
		// AppUtils.compareNames.
		Collections.sort(entries, new Comparator() {
			public int compare(CloudFile entryL, CloudFile entryR) {
				return AppUtils.compareNames(entryL.getValue2(), entryR.getValue2());
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compare((CloudFile) o1, (CloudFile) o2);
			}
		});
		// indexOf relies on CloudFile equality; -1, when the opened file is not in the list, makes
		// OpenListRunnable show the no-file toast.
		int index = entries.indexOf(file);
		activity.runOnUiThread(new OpenListRunnable(this, entries, index));
	}
}
