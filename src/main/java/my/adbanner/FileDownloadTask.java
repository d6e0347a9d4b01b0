/*
 * Downloads one cloud file as an AsyncTask into tempFile beside target, renaming it on success and
 * optionally opening it. A local copy with matching length and modification time short-circuits
 * the transfer. Otherwise the file is read as one stream or, for large entries with bit 0x200 set,
 * as up to three byte ranges written in parallel into one RandomAccessFile. The state array is
 * shared with the cancel listeners bound on the UI thread and with the part workers; its final
 * value picks the cleanup here and the message shown in onPostExecute.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;

import app.resources.ColorIds;
import app.resources.ResourceIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;

class FileDownloadTask extends AsyncTask<CloudFile, Long, Integer> {

	/**
	 * startTime is set when the transfer begins and is the base for the speed shown; isBatch,
	 * showDownloading4 and showDownloading5 only choose the status text.
	 */
	final File target; final int[] state; final CloudFile file; final Activity activity; final NumberProgressBar progressBar; final boolean ignoreCache; final boolean openAfter; final long[] startTime; final File tempFile; final Button cancelButton; final Dialog dialog; final boolean isBatch; final TextView statusView; final boolean showDownloading4; final boolean showDownloading5; final TextView sizeView; final Runnable onDone;
	/**
	 * threadCount and totalSize are written in downloadFile before any worker starts and read by
	 * the workers and by the progress scaling.
	 */
	int threadCount;
	long totalSize;

	FileDownloadTask(File target, int[] state, CloudFile file, Activity activity, NumberProgressBar progressBar, boolean ignoreCache, boolean openAfter, long[] startTime, File tempFile, Button cancelButton, Dialog dialog, boolean isBatch, TextView statusView, boolean showDownloading4, boolean showDownloading5, TextView sizeView, Runnable onDone) {
		super();
		this.target = target;
		this.state = state;
		this.file = file;
		this.activity = activity;
		this.progressBar = progressBar;
		this.ignoreCache = ignoreCache;
		this.openAfter = openAfter;
		this.startTime = startTime;
		this.tempFile = tempFile;
		this.cancelButton = cancelButton;
		this.dialog = dialog;
		this.isBatch = isBatch;
		this.statusView = statusView;
		this.showDownloading4 = showDownloading4;
		this.showDownloading5 = showDownloading5;
		this.sizeView = sizeView;
		this.onDone = onDone;
	}

	protected Integer downloadFile(CloudFile... d) {
		File targetDir = target.getParentFile();
		// A missing parent directory that cannot be created fails at once; state[0] receives the
		// result as well.
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			return state[0] = PathUtil.STATE_ERROR;
		}

		totalSize = file.size();
		// Non-zero low 16 bits in the kind mean the lookup failed: with STATUS_OK set the result
		// is not found, otherwise an error.
		if ((file.getKind() & 0xffff) > 0) {
			if ((file.getKind() & DavConstants.STATUS_OK) != 0) {
				return state[0] = PathUtil.STATE_NOT_FOUND;
			} else {
				return state[0] = PathUtil.STATE_ERROR;
			}
		}
		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The bar's maximum uses the same scaling as each update, so progress and max
					// share units.
					progressBar.setMax(toBarUnits(totalSize));
				}
			});
		// The local copy is reused only when ignoreCache is false, it exists, and both its length
		// and modification time equal the remote ones; the modification time set after a
		// successful download below is what lets this match.
		if (!ignoreCache && target.exists() && target.length() == totalSize && file.getLastModified() == target.lastModified()) {
			publishProgress(totalSize);
			if (openAfter) {
				PathUtil.openInOrder(Collections.singletonList(target), targetDir, activity);
			}
			return state[0] = PathUtil.STATE_DONE;
		}
		// The kind is checked again before any transfer starts.
		if ((file.getKind() & 0xffff) > 0) {
			return state[0] = PathUtil.STATE_ERROR;
		}
		if (DavConstants.isFolderFlags(file.type()) && (MainActivity.fileFlags2 & 0x200) != 0) {
			// Parts are ceil(size / 8 MiB), at most 3. Example: 20 MiB gives 2 with a remainder,
			// so 3; 10 MiB gives 1 plus a remainder, so 2; exactly 8 MiB gives 1, which takes the
			// single-stream path.
			threadCount = (int) (totalSize / 8388608L);
			if (totalSize % 8388608 > 0) {
				threadCount++;
			}
			if (threadCount > 3) {
				threadCount = 3;
			}
		} else {
			threadCount = 1;
		}
		try {
			startTime[0] = SystemClock.uptimeMillis();
			if (threadCount >= 2) {
				// All parts write into one RandomAccessFile, so each part seeks to its own offset
				// inside a lock on that file.
				final RandomAccessFile outputFile = new RandomAccessFile(tempFile, "rw");
				try {
				final ThreadPoolExecutor executor = PathUtil.createExecutor(5, 5);
				// Binding the cancel button happens on the UI thread and hands over the executor
				// and output file for cleanup.
				activity.runOnUiThread(new ChunkBindRunnable(this, executor, outputFile));
				// One flag per part; when every part reports done, the executor is shut down so
				// the wait below returns.
				final boolean[] finished = new boolean[threadCount];
				final long[] progress = new long[1];
				final long[] lastUpdate = new long[1];
				// Every part gets size / threadCount bytes and the last part also takes the
				// remainder. Example: 10,000,001 bytes in 2 parts give offsets 0 and 5,000,000
				// with sizes 5,000,000 and 5,000,001.
				final long chunk = totalSize / threadCount;
				for (int i = 0; i < threadCount; i++) {
					final int part = i;
					executor.submit(new Runnable() {
							@Override
							public void run() {
								long size = part == threadCount - 1 ? totalSize - part * chunk : chunk;
								long offset = part * chunk;
								InputStream is = null;
								try {
									is = file.openInputStream2(offset, size);
									// Each part requests its own range and reads in blocks of at
									// most 128 KiB, never past its size.
									if (is != null) {
										byte[] buf = new byte[131072];
										long written = 0;
										int len = (int) (Math.min(131072L, size));
										while (state[0] != PathUtil.STATE_CANCELLED && state[0] != PathUtil.STATE_ERROR && len > 0) {
											int read = is.read(buf, 0, len);
											if (read > 0) {
												// Seek and write happen together under the lock so
												// another part cannot move the file pointer between
												// them.
												synchronized (outputFile) {
													outputFile.seek(offset + written);
													outputFile.write(buf, 0, read);
													written += read;
												}
												// Progress is the sum over all parts and is posted
												// at most once per 100 ms.
												synchronized (progress) {
													progress[0] += read;
													if (SystemClock.uptimeMillis() - lastUpdate[0] > 100) {
														publishProgress(progress[0]);
														lastUpdate[0] = SystemClock.uptimeMillis();
													}
												}
											} else {
												break;
											}
											len = (int) Math.min(131072L, size - written);
										}
										// A part that read its full size sets STATE_DONE; a short
										// read sets an error, which makes the other parts leave
										// their loops.
										if (state[0] == PathUtil.STATE_CANCELLED || state[0] == PathUtil.STATE_ERROR) {
											return;
										} else {
											if (state[0] != PathUtil.STATE_CANCELLED) {
												state[0] = written < size ? PathUtil.STATE_ERROR : PathUtil.STATE_DONE;
											}
										}
									} else {
										state[0] = PathUtil.STATE_ERROR;
									}
								} catch (Exception e) {
									if (state[0] != PathUtil.STATE_CANCELLED) {
										state[0] = PathUtil.STATE_ERROR;
									}
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (Exception ignore) {
										}
									}
									// On error or cancel the first part to notice calls
									// shutdownNow, interrupting the rest.
									if (state[0] == PathUtil.STATE_ERROR || state[0] == PathUtil.STATE_CANCELLED) {
										if (!executor.isShutdown()) {
											executor.shutdownNow();
										}
										return;
									} else if (state[0] == PathUtil.STATE_DONE) {
										// Done parts mark their slot, and the last one shuts the
										// executor down.
										synchronized (finished) {
											finished[part] = true;
											boolean allFinished = true;
											for (boolean finish : finished) {
												allFinished &= finish;
											}
											if (allFinished && !executor.isShutdown()) {
												executor.shutdown();
											}
										}
									}
								}
								try {
									Thread.sleep(100);
								} catch (Exception e) {
									//ignore
								}
							}
						});
					// Submitting stops early if a part has already failed or been cancelled.
					if (state[0] == PathUtil.STATE_ERROR || state[0] == PathUtil.STATE_CANCELLED) {
						break;
					}
				}
				// Waits up to 30 minutes for the parts; the output file is closed whatever
				// happens.
				executor.awaitTermination(30, TimeUnit.MINUTES);
				} finally {
				outputFile.close();
				}
			} else {
				long sum = 0;
				// The single-stream path asks for the whole file from offset 0.
				InputStream is = file.openInputStream2(0, -1);
				OutputStream os = new FileOutputStream(tempFile);
				try {
				// A zero-length file just leaves an empty temp file.
				if (totalSize == 0) {
					os.close();
				} else if (is != null) {
					// The cancel listener is bound with these streams so it can close them.
					activity.runOnUiThread(new BindCancelRunnable(this, is, os));
					byte[] buf = new byte[131072];
					int len;
					long now = 0;
					// The loop stops on cancel, once totalSize bytes have arrived, or when read
					// returns zero or less; progress is posted at most once per 100 ms.
					while (state[0] != PathUtil.STATE_CANCELLED && sum < totalSize && (len = is.read(buf)) > 0) {
						sum += len;
						if (SystemClock.uptimeMillis() - now > 100) {
							publishProgress(sum);
							now = SystemClock.uptimeMillis();
						}
						os.write(buf, 0, len);
					}
					os.close();
					// A short read is an error, a full one is done; a cancel is never overwritten.
					if (state[0] != PathUtil.STATE_CANCELLED) {
						state[0] = sum < totalSize ? PathUtil.STATE_ERROR : PathUtil.STATE_DONE;
					}
				} else {
					try {
						os.close();
					} catch (IOException e) {
						//ignore
					}
					tempFile.delete();
					if (state[0] != PathUtil.STATE_CANCELLED) {
						// Without a stream the kind decides: with STATUS_OK set the result is not
						// found and returns at once, otherwise an error that the checks below
						// clean up.
						if ((file.getKind() & DavConstants.STATUS_OK) == 0) {
							state[0] = PathUtil.STATE_ERROR;
						} else {
							return state[0] = PathUtil.STATE_NOT_FOUND;
						}
					}
				}
				} finally {
					// Closing os here also covers exits by exception; the earlier closes cover the
					// normal paths.
					os.close();
				}
			}
		} catch (Exception e) {
			if (state[0] != PathUtil.STATE_CANCELLED) {
				state[0] = PathUtil.STATE_ERROR;
			}
		} finally {
			try {
				// writeFrom(null) returning false turns any result but a cancel into an error; the
				// cloud file is closed in every case.
				if (!file.writeFrom(null)) {
					if (state[0] != PathUtil.STATE_CANCELLED) {
						state[0] = PathUtil.STATE_ERROR;
					}
				}
			} catch (Exception e) {
				//ignore
			}
			file.close();
		}
		// Errors and cancels delete the partial temp file.
		if (state[0] == PathUtil.STATE_ERROR) {
			tempFile.delete();
			return PathUtil.STATE_ERROR;
		} else if (state[0] == PathUtil.STATE_CANCELLED) {
			tempFile.delete();
			// cancel(true) makes AsyncTask skip onPostExecute, so the dialogs are dismissed here.
			cancel(true);
			ProgressDialogs.dismissAll();
			return PathUtil.STATE_CANCELLED;
		} else if (state[0] == PathUtil.STATE_DONE) {
			// On success the temp file replaces the target and takes the remote modification time,
			// which the cache check above relies on.
			tempFile.renameTo(target);
			target.setLastModified(file.getLastModified());
			if (openAfter) {
				PathUtil.openInOrder(Collections.singletonList(target), targetDir, activity);
			}
		}
		return state[0];
	}

	protected void showResult(Integer result) {
		// Cancelled results only dismiss the dialogs.
		if (result == PathUtil.STATE_CANCELLED) {
			ProgressDialogs.dismissAll();
			return;
		}
		// Failures show not-found or cannot-download in warning colour, then after one second
		// dismiss the dialogs and run onDone.
		if (result != PathUtil.STATE_DONE) {
			try {
				if (result == PathUtil.STATE_NOT_FOUND) {
					statusView.setText(ResourceIds.notfound);
				} else {
					statusView.setText(ResourceIds.cannotdownload2);
				}
				statusView.setTextColor(activity.getResources().getColor(ColorIds.warn_text));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ProgressDialogs.dismissAll();
						if (onDone != null) {
							onDone.run();
						}
					}
				}, 1000);
				return;
			} catch (Exception e) {
				// A failing view call marks STATE_UI_ERROR, which silences later progress updates,
				// and falls through to dismissing the dialogs.
				state[0] = PathUtil.STATE_UI_ERROR;
			}
		} else {
			try {
				sizeView.setText(ResourceIds.downloadend);
				if (onDone != null) {
					onDone.run();
				}
				return;
			} catch (Exception e) {
				state[0] = PathUtil.STATE_UI_ERROR;
			}
		}
		ProgressDialogs.dismissAll();
	}

	protected void showProgress(Long... p) {
		if (state[0] == PathUtil.STATE_UI_ERROR) {
			return;
		}

		try {
			// The batch label takes precedence over downloading4, then downloading5, then the
			// default.
			if (isBatch) {
				statusView.setText(ResourceIds.downloading3);
			} else if (showDownloading4) {
				statusView.setText(ResourceIds.downloading4);
			} else if (showDownloading5) {
				statusView.setText(ResourceIds.downloading5);
			} else {
				statusView.setText(ResourceIds.downloading2);
			}
			// Speed is bytes so far times 1000 over elapsed milliseconds; Math.max(1, ...) avoids
			// a zero divisor right after start.
			sizeView.setText(AppUtils.formatFileSize(p[0]) + "/" + AppUtils.formatFileSize(totalSize) + " (" + AppUtils.formatFileSize(p[0] * 1000 / Math.max(1, SystemClock.uptimeMillis() - startTime[0])) + "/s)");
			progressBar.setProgress(toBarUnits(p[0]));
		} catch (Exception e) {
			state[0] = PathUtil.STATE_UI_ERROR;
		}
	}

	/**
	 * Scales byte counts into int range for the progress bar. Example: totalSize 5,000,000,000
	 * gives divisor 5,000,000,000 / 2,147,483,647 + 1 = 3, so the max is 1,666,666,666; any
	 * totalSize below Integer.MAX_VALUE gives divisor 1.
	 */
	private int toBarUnits(long bytes) {
		long divisor = totalSize / Integer.MAX_VALUE + 1;
		return (int) (bytes / divisor);
	}

	@Override
	protected Integer doInBackground(CloudFile... files) {
		return downloadFile(files);
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		showProgress(values);
	}

}
