/*
 * Copies or moves a list of sources onto matching targets as an AsyncTask. It hands each pair to a
 * CopyFileWorker on a shared ThreadPoolExecutor. Results from all workers meet in resultCodes[0],
 * and progress counters meet in progressBytes, which is locked on itself while read here. When the
 * task finishes, the UI shows a status text, the progress dialogs are dismissed, and onDone runs
 * on a new thread. In move mode, emptied source folders are also deleted, deepest first.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.StorageFile;

import app.resources.ColorIds;
import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.daimajia.numberprogressbar.NumberProgressBar;

class CopyProgressTask extends AsyncTask {
	
	/**
	 * Index i in sources is paired with index i in targets, so both lists must be the same length.
	 * dontOverwrite has one slot per source and is shared by every worker.
	 */
	protected Integer copyInBackground(Dialog... sParam) {
		final long[] totalTaken = new long[1];
		final ArrayList foldersToDelete = new ArrayList();
		final boolean[] dontOverwrite = new boolean[sources.size()];
		boolean ret;
		// The start time feeds the bytes-per-second figure in showCopyProgress.
		sourceTimes[0] = SystemClock.uptimeMillis();
		for (int i = 0; i < sources.size(); i++) {
			final CloudFile from = (CloudFile)sources.get(i);
			StorageFile to = (StorageFile)targets.get(i);
			if (from.type() == DavConstants.FLAG_BIT256_B || from.type() == DavConstants.FLAG_BIT512_B || from.type() == DavConstants.FLAG_BIT8192) 
				lastFile[0] = from;
			executor.execute(new CopyFileWorker(this, from, to, totalTaken, foldersToDelete, dontOverwrite, i));
			// A cancel recorded by a running worker stops further submissions and returns at once,
			// without waiting or closing lastFile.
			if (resultCodes[0] == UsbStorageHelper.RESULT_CANCELLED) return UsbStorageHelper.RESULT_CANCELLED;
		}
		try {
			// Blocks until the executor terminates or 30 minutes pass. An interrupt lands in the
			// catch and becomes ERROR_CODE_9 unless a cancel was already recorded.
			executor.awaitTermination(30, TimeUnit.MINUTES);
		} catch (Exception e) {
			if (resultCodes[0] != UsbStorageHelper.RESULT_CANCELLED) resultCodes[0] = UsbStorageHelper.ERROR_CODE_9;
		}
		synchronized (progressBytes) {
			// A final update under the progressBytes lock makes the last byte count visible.
			publishProgress(new Long[]{progressBytes[0]});
		}
		CloudFile f = lastFile[0];
		if (f != null) f.close();
		if (resultCodes[0] == UsbStorageHelper.ERROR_CODE_9) {
			return UsbStorageHelper.ERROR_CODE_9;
		} else if (resultCodes[0] == UsbStorageHelper.RESULT_CANCELLED) {
			cancel(true);
			ProgressDialogs.dismissAll();
			return UsbStorageHelper.RESULT_CANCELLED;
		} else if (resultCodes[0] == UsbStorageHelper.ERROR_CODE_5 || resultCodes[0] == UsbStorageHelper.ERROR_CODE_10 || resultCodes[0] == UsbStorageHelper.ERROR_CODE_11) {
			return resultCodes[0];
		} else {
			ret = false;
			if (mode == 3) { // MOVE mode
				if (foldersToDelete.size() > 0) {
					// Paths are split on "/" and the segment counts are compared in descending
					// order. For example, /a/b/c gives 4 segments and /a/b gives 3, so the child
					// is removed before its parent.
					foldersToDelete.sort(new Comparator() {
						
						public int compare(CloudFile a, CloudFile b) { // deeper i.e. the longer, the earlier, so children go before their parents
							int alen = a.getAbsolutePath().split("/").length;
							int blen = b.getAbsolutePath().split("/").length;
							return blen - alen;
						}
						@Override
						public int compare(Object a, Object b) {
							CloudFile src1 = (CloudFile)a;
							CloudFile src2 = (CloudFile)b;
							return compare(src1, src2);
						}
						
					});
					for (CloudFile x : (ArrayList<CloudFile>)foldersToDelete) {
						// Deletion stops at the first folder that still lists entries or whose
						// delete() fails, and the move then reports ERROR_CODE_12.
						ret = x.listFiltered(null).size() > 0 || !x.delete();
						if (ret) break; 
					}
				}
				if (ret) return (resultCodes[0] = UsbStorageHelper.ERROR_CODE_12);
			}
			// On success MODE_DEFAULT is also stored in the shared slot.
			return (resultCodes[0] = UsbStorageHelper.MODE_DEFAULT);
		}
	}
	// publishProgress is protected in AsyncTask; the copy workers report through this.
	void reportProgress(long bytes) {
		publishProgress(new Long[] {bytes});
	}

	/**
	 * Runs on the UI thread. Error codes show their message in the warning color, and the dialogs
	 * close after 1000 ms so the message can be read. If updating a view throws, ERROR_CODE_6 is
	 * recorded and the dialogs close immediately without running onDone.
	 */
	protected void showCopyResult(Integer result) {
		if (result == UsbStorageHelper.RESULT_CANCELLED) {
			ProgressDialogs.dismissAll();
			if (onDone != null) (new Thread(onDone)).start();
			return;
		}
		if (result != UsbStorageHelper.MODE_DEFAULT) {
			try {
				if (result == UsbStorageHelper.ERROR_CODE_5) {
					statusView.setText(ResourceIds.notfound);
				} else if (result == UsbStorageHelper.ERROR_CODE_10) {
					statusView.setText(ResourceIds.noperm);
				} else if (result == UsbStorageHelper.ERROR_CODE_11) {
					statusView.setText(ResourceIds.sameexist4);
				} else if (result == UsbStorageHelper.ERROR_CODE_12) {
					statusView.setText(ResourceIds.movefail);
				} else {
					statusView.setText(ResourceIds.err);
				}
				statusView.setTextColor(activity.getResources().getColor(ColorIds.warn_text));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ProgressDialogs.dismissAll();
						if (onDone != null) (new Thread(onDone)).start();
					}
				}, 1000);
				return;
			} catch (Exception e) {
				resultCodes[0] = UsbStorageHelper.ERROR_CODE_6;
			}
		} else {
			try {
				if (isDownload) {
					statusView.setText(ResourceIds.downloadend);
				} else if (mode == 3) {
					detailView.setText(ResourceIds.moveend);
				} else {
					detailView.setText(ResourceIds.copyend);
				}
				ProgressDialogs.dismissAll();
				if (onDone != null) (new Thread(onDone)).start();
				return;
			} catch (Exception e) {
				resultCodes[0] = UsbStorageHelper.ERROR_CODE_6;
			}
		}
		ProgressDialogs.dismissAll();
	}
	/**
	 * Uses the shared progressBytes rather than the values passed in n. For example,
	 * progressBytes[1] = 5,000,000 after 2000 ms shows 2,500,000 per second. Math.max(1, …) keeps
	 * a zero elapsed time from dividing by zero. With scaleKb set, 3,145,728 bytes sets the bar to
	 * 3072.
	 */
	protected void showCopyProgress(Long... n) {
		// Once a view update has failed, all later updates are skipped.
		if (resultCodes[0] != UsbStorageHelper.ERROR_CODE_6) {
			try {
				if (isDownload) {
					statusView.setText(ResourceIds.downloading);
				} else if (mode == 3) {
					statusView.setText(ResourceIds.moving);
				} else {
					statusView.setText(ResourceIds.copying);
				}
				synchronized (progressBytes) {
					detailView.setText(AppUtils.formatFileSize(progressBytes[0]) + "/" + AppUtils.formatFileSize(totalBytes) + 
						" (" + AppUtils.formatFileSize(progressBytes[1] * 1000 / Math.max(1, SystemClock.uptimeMillis() - sourceTimes[0])) + "/s)");
					progressBar.setProgress((int)(scaleKb ? (progressBytes[0] / 1024) : progressBytes[0]));
				}
			} catch (Exception e) {
				resultCodes[0] = UsbStorageHelper.ERROR_CODE_6;
			}
		}
	}
	final long[] sourceTimes = new long[1];
	/**
	 * Index 0 holds the bytes shown as done and index 1 the bytes used for the rate. Both are read
	 * only while holding this array's lock.
	 */
	final long[] progressBytes = new long[2];
	final CloudFile[] lastFile = new CloudFile[1];
	final List sources;
	final List targets;
	final ThreadPoolExecutor executor;
	/**
	 * This array is shared with the workers, and slot 0 is the single result code for the whole
	 * task.
	 */
	final int[] resultCodes;
	final int mode;
	final boolean flagValue;
	final boolean isDownload;
	final TextView statusView;
	final TextView detailView;
	final long totalBytes;
	final boolean scaleKb;
	final NumberProgressBar progressBar;
	final Runnable onDone;
	final Activity activity;
	CopyProgressTask(List s, List t, ThreadPoolExecutor e, int[] r, int m, boolean f, boolean id, TextView sv, TextView dv, long tb, boolean sk, NumberProgressBar pb, Runnable c, Activity a) {
		sources = s;
		targets = t;
		executor = e;
		resultCodes = r;
		mode = m;
		flagValue = f;
		isDownload = id;
		statusView = sv;
		detailView = dv;
		totalBytes = tb;
		scaleKb = sk;
		progressBar = pb;
		onDone = c;
		activity = a;
	}
	protected Object doInBackground(Object[] p1) {
		return copyInBackground();
	}
	protected void onPostExecute(Object n) {
		showCopyResult((Integer)n);
	}
	protected void onProgressUpdate(Object[] n) {
		showCopyProgress((Long[])n);
	}
}
