/*
 * Delayed second half of a single-stream cancel: closes the input, the cloud file and the temp
 * output, deletes the partial temp file and dismisses the task's dialog.
 */
package my.adbanner;

class CancelDownloadRunnable implements Runnable {

	final CancelDownloadListener listener;

	CancelDownloadRunnable(CancelDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// Failures closing the input, and the output below, are ignored so the temp file is still
		// deleted.
		try {
			listener.outer.input.close();
		} catch (Exception e) {
			//ignore
		}
		listener.outer.task.file.close();
		try {
			listener.outer.output.close();
		} catch (Exception e) {
			//ignore
		}
		listener.outer.task.tempFile.delete();
		AppUtils.dismissQuietly(listener.outer.task.dialog);
	}
}
