/*
 * Runs on the UI thread, posted by the multi-part path of FileDownloadTask, to bind the cancel
 * button to a ChunkCancelListener that knows the part executor and the shared RandomAccessFile
 * being written.
 */
package my.adbanner;

import java.io.RandomAccessFile;
import java.util.concurrent.ThreadPoolExecutor;

class ChunkBindRunnable implements Runnable {

	final FileDownloadTask task;

	final ThreadPoolExecutor executor;

	final RandomAccessFile outputFile;

	ChunkBindRunnable(FileDownloadTask task, ThreadPoolExecutor executor, RandomAccessFile outputFile) {
		super();
		this.task = task;
		this.executor = executor;
		this.outputFile = outputFile;
	}

	@Override
	public void run() {
		task.cancelButton.setOnClickListener(new ChunkCancelListener(this));
	}
}
