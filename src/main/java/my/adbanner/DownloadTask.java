/*
 * Downloads a list of cloud files into one directory as an AsyncTask, giving each file to a
 * FileCopyRunnable on the supplied executor. Workers add bytes to the shared bytesDone counters
 * and post progress through reportProgress; the last worker to finish shuts the executor down,
 * which ends the wait here. The shared state array carries cancel and error signals between the
 * cancel button, the workers and this task, and at the end the copied images are opened in order
 * and the result shown on the UI thread.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;

import app.resources.ColorIds;
import app.resources.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;

class DownloadTask extends AsyncTask<Dialog, Long, Integer> {

	final File targetDir;
	final int[] state;
	final Button cancelButton;
	final ThreadPoolExecutor executor;
	final List files;
	final boolean keepOrder;
	final Activity activity;
	final boolean isBatch;
	final TextView statusView;
	final TextView sizeView;
	final long expectedSize;
	final NumberProgressBar progressBar;
	final Runnable onDone;

	/**
	 * startTime and the bytesDone counters are shared with the workers; every access to bytesDone
	 * synchronizes on that array.
	 */
	final long[] startTime = new long[1];
	/**
	 * Slot 0 counts all bytes accounted for, including files already cached; slot 1 counts only
	 * bytes actually read, so the speed shown reflects transfer alone.
	 */
	final long[] bytesDone = new long[2];

	DownloadTask(File targetDir, int[] state, Button cancelButton, ThreadPoolExecutor executor, List files, boolean keepOrder, Activity activity, boolean isBatch, TextView statusView, TextView sizeView, long expectedSize, NumberProgressBar progressBar, Runnable onDone) {
		super();
		this.targetDir = targetDir;
		this.state = state;
		this.cancelButton = cancelButton;
		this.executor = executor;
		this.files = files;
		this.keepOrder = keepOrder;
		this.activity = activity;
		this.isBatch = isBatch;
		this.statusView = statusView;
		this.sizeView = sizeView;
		this.expectedSize = expectedSize;
		this.progressBar = progressBar;
		this.onDone = onDone;
	}

	// lets the copy workers post progress through this task
	void reportProgress(long bytes) {
		publishProgress(bytes);
	}

	protected Integer downloadFiles(Dialog... d) {
		// If the directory cannot be created, the dialogs are dismissed one second later and the
		// error is returned before any worker starts.
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			state[0] = PathUtil.STATE_ERROR;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					ProgressDialogs.dismissAll();
				}
			}, 1000);
			return PathUtil.STATE_ERROR;
		}
		// From here the cancel button stops this executor instead of its earlier action.
		cancelButton.setOnClickListener(new CancelClickListener(this));
		ArrayList copied = new ArrayList();
		int[] count = new int[1];
		CloudFile[] folder = new CloudFile[1];
		// One flag per file; a worker sets its slot when done, and the executor is shut down once
		// every slot is true.
		boolean[] finished = new boolean[files.size()];
		long[] lastUpdate = new long[1];
		startTime[0] = SystemClock.uptimeMillis();
		for (int i = 0; i < files.size(); i++) {
			// The state is checked before and after each submit so a cancel or error stops queuing
			// further files.
			if (state[0] == PathUtil.STATE_CANCELLED || state[0] == PathUtil.STATE_ERROR) {
				break;
			}
			CloudFile entry = (CloudFile) files.get(i);
			// Entries whose type equals one of these three flags are remembered; only the last
			// such entry is closed after all workers end.
			boolean isFolder = entry.type() == DavConstants.FLAG_BIT256_B || entry.type() == DavConstants.FLAG_BIT512_B || entry.type() == DavConstants.FLAG_BIT8192;
			if (isFolder) {
				folder[0] = entry;
			}
			executor.submit(new FileCopyRunnable(this, entry, lastUpdate, copied, count, finished, i));
			if (state[0] == PathUtil.STATE_CANCELLED || state[0] == PathUtil.STATE_ERROR) {
				break;
			}
		}
		try {
			// The wait ends when a worker shuts the executor down and all tasks end, or after 30
			// minutes, where a timeout simply falls through; an interrupt becomes an error unless
			// the user already cancelled.
			executor.awaitTermination(30, TimeUnit.MINUTES);
		} catch (Exception e) {
			if (state[0] != PathUtil.STATE_CANCELLED) {
				state[0] = PathUtil.STATE_ERROR;
			}
		}
		// A final progress update reports the exact byte total, since workers post at most once
		// per 100 ms.
		synchronized (bytesDone) {
			publishProgress(bytesDone[0]);
		}
		if (folder[0] != null) {
			folder[0].close();
		}
		if (state[0] == PathUtil.STATE_ERROR) {
			return PathUtil.STATE_ERROR;
		} else if (state[0] == PathUtil.STATE_CANCELLED) {
			// cancel(true) makes AsyncTask skip onPostExecute, so the dialogs are dismissed here.
			cancel(true);
			ProgressDialogs.dismissAll();
			return PathUtil.STATE_CANCELLED;
		} else {
			// With keepOrder the images go in the order the workers added them; otherwise they are
			// sorted with FileSortFilter.fileComparator() first.
			if (keepOrder) {
				PathUtil.openInOrder(copied, targetDir, activity);
			} else {
				Collections.sort(copied, FileSortFilter.fileComparator());
				PathUtil.openInOrder(copied, targetDir, activity);
			}
			// Success is set only after the images have been handed to openInOrder.
			state[0] = PathUtil.STATE_DONE;
		}
		return state[0];
	}

	protected void showResult(Integer result) {
		// Cancelled runs only dismiss the dialogs.
		if (result == PathUtil.STATE_CANCELLED) {
			ProgressDialogs.dismissAll();
			return;
		}
		// Failures show the not-found or cannot-download message in warning colour for one second
		// before dismissing and running onDone.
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
				// A failing view call marks STATE_UI_ERROR, which stops showProgress from touching
				// the views, and falls through to dismissing the dialogs.
				state[0] = PathUtil.STATE_UI_ERROR;
			}
		} else {
			try {
				sizeView.setText(ResourceIds.downloadend);
				ProgressDialogs.dismissAll();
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
		// Once a view call has failed, later progress updates are ignored.
		if (state[0] == PathUtil.STATE_UI_ERROR) {
			return;
		}

		try {
			if (isBatch) {
				statusView.setText(ResourceIds.downloading3);
			} else {
				statusView.setText(ResourceIds.downloading2);
			}
			synchronized (bytesDone) {
				// Speed is bytes read times 1000 over elapsed milliseconds, giving bytes per
				// second; Math.max(1, ...) avoids dividing by zero right after start. Example:
				// 3,000,000 bytes in 1,500 ms show as 2,000,000 bytes per second.
				sizeView.setText(AppUtils.formatFileSize(bytesDone[0]) + "/" + AppUtils.formatFileSize(expectedSize) + " (" + AppUtils.formatFileSize(bytesDone[1] * 1000 / Math.max(1, SystemClock.uptimeMillis() - startTime[0])) + "/s)");
				// The divisor keeps the progress within int range: for 5,000,000,000 expected
				// bytes it is 5,000,000,000 / 2,147,483,647 + 1 = 3; for anything below
				// Integer.MAX_VALUE bytes it is 1.
				progressBar.setProgress((int) (bytesDone[0] / (expectedSize / Integer.MAX_VALUE + 1)));
			}
		} catch (Exception e) {
			state[0] = PathUtil.STATE_UI_ERROR;
		}
	}

	@Override
	protected Integer doInBackground(Dialog... dialogs) {
		return downloadFiles(dialogs);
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
