/*
 * Runs on the UI thread, posted by the single-stream path of FileDownloadTask, to point the cancel
 * button at a CancelDownloadListener; it carries the open input and output streams so the cancel
 * path can close them later.
 */
package my.adbanner;

import java.io.InputStream;
import java.io.OutputStream;

class BindCancelRunnable implements Runnable {

	final FileDownloadTask task; final InputStream input; final OutputStream output;

	BindCancelRunnable(FileDownloadTask task, InputStream input, OutputStream output) {
		super();
		this.task = task;
		this.input = input;
		this.output = output;
	}

	@Override
	public void run() {
		task.cancelButton.setOnClickListener(new CancelDownloadListener(this));
	}
}
