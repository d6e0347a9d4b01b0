package my.adbanner;

import android.os.SystemClock;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.StorageFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

//@formatter:off
/**
 * Worker task for the copy operation, run on the owner's ExecutorService.
 */
//@formatter:on
class CopyFileWorker implements Runnable {

	private final CopyProgressTask owner;
	// Source file to copy.
	private final CloudFile source;
	// Target file to write contents into.
	private final StorageFile target;
	// Last time publishProgress() was called.
	private final long[] lastPublish;
	// Source folders collected during a move.
	private final ArrayList<CloudFile> moved;
	// Worker threads completion flag (set to true by each).
	private final boolean[] flags;
	// Index of this worker in flags[].
	private final int index;

	CopyFileWorker(CopyProgressTask owner, CloudFile source, StorageFile target, long[] publish, ArrayList<CloudFile> moved, boolean[] flags, int index) {
		this.owner = owner;
		this.source = source;
		this.target = target;
		this.lastPublish = publish;
		this.moved = moved;
		this.flags = flags;
		this.index = index;
	}

	@Override
	public void run() {
		try {
			// Progress counted for a copied folder.
			final long flushProgress = 1;
			// Small 128K block for reading from source and writing to target.
			byte[] buff = new byte[128 * 1024];
			// Are we copying a folder?
			if (source.isFolder()) {
				// Ensure target dirs exist.
				if (!StorageFile.ensureDirs(target)) {
					owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_10;
					return;
				}
				// Flush progress as if this were a 1 byte file.
				synchronized (owner.progressBytes) {
					// A folder counts as one unit: copying two folders and a 10-byte file brings
					// slot 0 to 12.
					owner.progressBytes[0] += flushProgress;
					// lastPublish is shared by all workers, so progress is published at most about
					// every 100 ms across the whole operation.
					if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
						owner.reportProgress(owner.progressBytes[0]);
						lastPublish[0] = SystemClock.uptimeMillis();
					}
				}
				// Are we moving a folder?
				if (owner.mode == 3) {
					// Only folders are collected here; a moved file's source is deleted below once
					// its copy completes.
					synchronized (moved) {
						moved.add(source);
					}
				}
				return;
			}
			// A destination file won't be overwritten by a folder.
			if (target.exists() && target.isDirectory()) {
				owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_11;
				return;
			}
			// Ensure dest parent dir exists.
			if (!StorageFile.ensureDirs((StorageFile) target.parent())) {
				owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_10;
				return;
			}
			// Get the total number of bytes of the file to copy.
			final long total = source.size();
			if (target.exists()) {
				// If owner.overwrite flag is false...
				if (!owner.flagValue) {
					// Flush progress as if file were fully copied.
					synchronized (owner.progressBytes) {
						// A skipped existing file still adds its full size, so progress reaches
						// the same total as a full copy.
						owner.progressBytes[0] += total;
						if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
							owner.reportProgress(owner.progressBytes[0]);
							lastPublish[0] = SystemClock.uptimeMillis();
						}
					}
					return;
				}
				// Otherwise, remove target file before overwrite.
				target.delete();
			}
			// Create an empty target if source is an empty file.
			if (total == 0) {
				try {
					// Opening and closing the stream creates a zero-length target; a failure
					// fails this file.
					target.openOutputStream2().close();
				} catch (Exception e) {
					if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
						owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_10;
					}
					return;
				}
			} else {
				// Copy contents from source to target.
				long currentOfs = 0;
				InputStream in = null;
				OutputStream out = null;
				try {
					// Open source for reading.
					in = source.openInputStream2(0, -1);
					if (in != null) {
						// Open target file for writing.
						out = target.openOutputStream2();
						// Couldn't create target, fail.
						if (out == null) {
							owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_10;
							return;
						}
						// Cancellation is checked once per 128K block, so a cancel stops the copy
						// within one block; the loop also ends once the source's reported size has
						// been read.
						while (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED && currentOfs < total) {
							// Read from source.
							int read = in.read(buff);
							if (read > 0) {
								// Increment source offset.
								currentOfs += read;
								// Flush partial progress regularly.
								synchronized (owner.progressBytes) {
									// Slot 0 is overall progress, including skipped files and
									// folders; slot 1 counts only bytes actually read from a
									// source.
									owner.progressBytes[0] += read;
									owner.progressBytes[1] += read;
									if (SystemClock.uptimeMillis() - lastPublish[0] > 100) {
										owner.reportProgress(owner.progressBytes[0]);
										lastPublish[0] = SystemClock.uptimeMillis();
									}
								}
								// Write to target.
								out.write(buff, 0, read);
							} else {
								// End of source reached.
								break;
							}
						}
						out.close();
					} else {
						// Couldn't open source, fail.
						if (target.delete()) {
							if ((source.getKind() & DavConstants.STATUS_OK) != 0) {
								// An error code never replaces RESULT_CANCELLED, so a cancel stays
								// the reported result.
								if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
									owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_5;
								}
							} else if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
								owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_9;
							}
						} else {
							if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
								owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_10;
							}
						}
						return;
					}
				} catch (Exception e) {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e2) {
						}
					}
					target.delete();
					if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
						owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_9;
					}
					return;
				} finally {
					try {
						if (in != null) {
							in.close();
							source.close();
							// On cancel, shutdownNow keeps queued workers from starting, and the
							// partial target is removed.
							if (owner.resultCodes[0] == UsbStorageHelper.RESULT_CANCELLED) {
								target.delete();
								if (!owner.executor.isShutdown()) {
									owner.executor.shutdownNow();
								}
								return;
							}
							if (!source.writeFrom(in) || currentOfs < total) {
								target.delete();
								if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
									owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_9;
								}
								if (!owner.executor.isShutdown()) {
									owner.executor.shutdownNow();
								}
								return;
							}
						}
					} catch (Exception e2) {
					}
				}
			}
			// A cancel that arrives after the copy loop also removes the written target.
			if (owner.resultCodes[0] == UsbStorageHelper.RESULT_CANCELLED) {
				target.delete();
				return;
			}
			if (owner.mode == 3 && !source.delete()) {
				if (owner.resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) {
					owner.resultCodes[0] = UsbStorageHelper.ERROR_CODE_9;
				}
				return;
			}
		} finally {
			// Runs on every exit path, including early error returns. Each worker marks its own
			// slot, and only the worker that finds every slot set shuts the executor down, so
			// queued workers still run until the last one finishes.
			int i;
			boolean done = true;
			synchronized (flags) {
				flags[index] = true;
				for (i = 0; i < flags.length; i++) {
					done &= flags[i];
				}
				if (done && !owner.executor.isShutdown()) {
					owner.executor.shutdown();
				}
			}
		}
	}

}
