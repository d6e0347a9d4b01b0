/*
 * Background task that asks FilesystemFragmentV21.checkCacheState for a count and, when it is zero
 * or more, hands that count to a LoadCallback on the UI thread.
 */
package my.adbanner;

import app.jaltetia.CloudFile;

import java.io.File;

class FileLoader implements Runnable {
		final MainActivity activity;
		final File file;
		final CloudFile cloudFile;
		final boolean checkFirst;
		final Runnable done;

		FileLoader(MainActivity activity, File file, CloudFile cloudFile, boolean checkFirst, Runnable done) {
			this.activity = activity;
			this.file = file;
			this.cloudFile = cloudFile;
			this.checkFirst = checkFirst;
			this.done = done;
		}

		@Override public void run() {
			int flags = FilesystemFragmentV21.checkCacheState(activity, file, cloudFile);
			// A negative result posts nothing, so neither the open path nor done is reached from
			// here.
			if (flags >= 0) {
				activity.runOnUiThread(new LoadCallback(this, flags));
			}
		}
	}
