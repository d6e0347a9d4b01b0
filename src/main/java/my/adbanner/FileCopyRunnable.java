/*
 * Copies one cloud file into the batch target directory for DownloadTask. It writes to a
 * timestamped temp file in the same directory and renames it over the target only when the whole
 * size arrived, skips the transfer when a local copy with the same length and modification time
 * exists, and adds image targets to the shared copied list. Bytes are added to the task's counters
 * under a lock and progress is posted at most every 100 ms. Every exit path marks this worker
 * finished, and the last one shuts the executor down.
 */
package my.adbanner;

import android.os.SystemClock;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class FileCopyRunnable implements Runnable {

	final DownloadTask task;
	final CloudFile entry;
	final long[] lastUpdate;
	final ArrayList copied;
	/**
	 * This is the counter array the owning task passes in, separate from task.state; each worker
	 * subtracts one from it when it ends.
	 */
	final int[] state;
	/**
	 * Shared with the other workers; index is this worker's slot.
	 */
	final boolean[] finished;
	final int index;

	FileCopyRunnable(DownloadTask task, CloudFile entry, long[] lastUpdate, ArrayList copied, int[] state, boolean[] finished, int index) {
		this.task = task;
		this.entry = entry;
		this.lastUpdate = lastUpdate;
		this.copied = copied;
		this.state = state;
		this.finished = finished;
		this.index = index;
	}

	/**
	 * Canonical paths resolve "..", so a name that climbs out of dir fails; the separator is
	 * appended so that a base of /data/img does not accept /data/imgs/x. A path error counts as
	 * outside.
	 */
	private static boolean isWithin(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void run() {
		try {
			File target = new File(task.targetDir, entry.getValue2());
			// The uptime suffix gives the temp file a name distinct from the target.
			File temp = new File(task.targetDir, entry.getValue2() + "." + SystemClock.uptimeMillis());
			// A name that would land outside the target directory marks the whole batch as failed,
			// unless it was cancelled, and copies nothing.
			if (!isWithin(task.targetDir, target) || !isWithin(task.targetDir, temp)) {
				if (task.state[0] != PathUtil.STATE_CANCELLED) {
					task.state[0] = PathUtil.STATE_ERROR;
				}
				return;
			}
			if (target.exists() && target.length() == entry.size() && target.lastModified() == entry.getLastModified()) {
				//found in local cache
				if ((entry.getKind() & 0xffff) > 0) {
					if ((entry.getKind() & DavConstants.STATUS_OK) != 0) {
						task.state[0] = PathUtil.STATE_NOT_FOUND;
					} else {
						task.state[0] = PathUtil.STATE_ERROR;
					}
					return;
				}
				// A cached file still counts its full size toward overall progress but not toward
				// the speed counter in slot 1.
				synchronized (task.bytesDone) {
					task.bytesDone[0] += entry.size();
					if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
						task.reportProgress(task.bytesDone[0]);
						lastUpdate[0] = SystemClock.uptimeMillis();
					}
				}
				if (AppUtils.isImageExtension(AppUtils.getFileExtension(entry.getValue2()))) {
					synchronized (copied) {
						copied.add(target);
					}
				}
				return;
			}

			long size = entry.size();
			// A zero-length entry only creates an empty target; it is not added to the copied
			// list.
			if (size == 0) {
				try {
					new FileOutputStream(target).close();
				} catch (Exception e) {
					if (task.state[0] != PathUtil.STATE_CANCELLED) {
						task.state[0] = PathUtil.STATE_ERROR;
					}
				}
				return;
			}

			InputStream is = null;
			FileOutputStream fos = null;
			try {
				is = entry.openInputStream2(0, -1);
				// A null stream is a not-found result when the entry's STATUS_OK flag is set,
				// otherwise an error; a prior cancel is kept.
				if (is == null) {
					if (task.state[0] != PathUtil.STATE_CANCELLED) {
						if ((entry.getKind() & DavConstants.STATUS_OK) != 0) {
							task.state[0] = PathUtil.STATE_NOT_FOUND;
						} else {
							task.state[0] = PathUtil.STATE_ERROR;
						}
					}
					return;
				}
				fos = new FileOutputStream(temp);
				byte[] buf = new byte[131072];
				long written = 0;
				// Each read asks for at most 128 KiB and never more than the bytes still expected,
				// so the loop stops once size bytes are written. Example: 300,000 bytes are read
				// as 131,072, 131,072 and 37,856.
				int len = (int) Math.min(131072L, size - written);
				// Reading also stops when the task state turns cancelled or error, or when read
				// returns zero or less.
				while (task.state[0] != PathUtil.STATE_CANCELLED && task.state[0] != PathUtil.STATE_ERROR && len > 0) {
					int read = is.read(buf, 0, len);
					if (read > 0) {
						written += read;
						fos.write(buf, 0, read);
						synchronized (task.bytesDone) {
							task.bytesDone[0] += read;
							task.bytesDone[1] += read;
							if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
								task.reportProgress(task.bytesDone[0]);
								lastUpdate[0] = SystemClock.uptimeMillis();
							}
						}
					} else {
						break;
					}
					len = (int) Math.min(131072L, size - written);
				}
				fos.close();
				fos = null;

				try {
					is.close();
					// After closing the input, a cancel drops the temp file; a false writeFrom
					// result or a short read deletes it, marks an error and stops the remaining
					// workers with shutdownNow.
					if (task.state[0] == PathUtil.STATE_CANCELLED) {
						temp.delete();
						return;
					} else if (!entry.writeFrom(is) || written < size) {
						temp.delete();
						if (task.state[0] != PathUtil.STATE_CANCELLED) {
							task.state[0] = PathUtil.STATE_ERROR;
							if (!task.executor.isShutdown()) {
								task.executor.shutdownNow();
							}
						}
						return;
					}
				} catch (Exception e) {
					//ignore
				} finally {
					is = null;
				}
			} catch (Exception e) {
				// On a read or write failure the output is closed and the temp file deleted, then
				// the error state is set unless cancelled.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ignore) {
					}
				}
				temp.delete();
				if (task.state[0] != PathUtil.STATE_CANCELLED) {
					task.state[0] = PathUtil.STATE_ERROR;
				}

			} finally {
				// The stream is still non-null here only when an exception cut the path above
				// short, so the same close-and-check runs once more.
				if (is != null) {
					try {
						is.close();
						if (task.state[0] == PathUtil.STATE_CANCELLED) {
							temp.delete();
						} else if (!entry.writeFrom(is)) {
							temp.delete();
							if (task.state[0] != PathUtil.STATE_CANCELLED) {
								task.state[0] = PathUtil.STATE_ERROR;
								if (!task.executor.isShutdown()) {
									task.executor.shutdownNow();
								}
							}
						}
					} catch (Exception e) {
						//ignore
					}
				}
			}

			// Only a run that ends without cancel or error moves the temp file into place.
			if (task.state[0] == PathUtil.STATE_CANCELLED || task.state[0] == PathUtil.STATE_ERROR) {
				temp.delete();
			} else {
				temp.renameTo(target);
				// Copying the remote modification time lets the cache check above match this file
				// next time.
				target.setLastModified(entry.getLastModified());
				if (AppUtils.isImageExtension(AppUtils.getFileExtension(entry.getValue2()))) {
					synchronized (copied) {
						copied.add(target);
					}
				}
			}
		} finally {
			// This finally block runs on every exit, including the early returns, so each worker
			// is counted and marked once.
			synchronized (state) {
				state[0] -= 1;
			}
			synchronized (finished) {
				finished[index] = true;
				boolean allFinished = true;
				for (boolean b : finished) {
					allFinished &= b;
				}
				// Plain shutdown lets awaitTermination in DownloadTask return once this last task
				// completes.
				if (allFinished && !task.executor.isShutdown()) {
					task.executor.shutdown();
				}
			}
		}
	}
}
