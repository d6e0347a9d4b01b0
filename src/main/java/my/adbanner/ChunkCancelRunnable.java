/*
 * Delayed cleanup for a multi-part cancel: closes the cloud file and the shared output file,
 * ignoring close errors on the latter, then deletes the partial temp file.
 */
package my.adbanner;

class ChunkCancelRunnable implements Runnable {

	final ChunkCancelListener listener;

	ChunkCancelRunnable(ChunkCancelListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.outer.task.file.close();
		try {
			listener.outer.outputFile.close();
		} catch (Exception e) {
			//ignore
		}
		listener.outer.task.tempFile.delete();
	}
}
