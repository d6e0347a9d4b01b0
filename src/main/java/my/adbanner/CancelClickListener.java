/*
 * Cancel handler bound by DownloadTask for multi-file downloads: setting STATE_CANCELLED stops the
 * copy workers' loops, and shutdownNow interrupts running workers and drops queued ones.
 */
package my.adbanner;

import android.view.View;

import app.resources.ResourceIds;

class CancelClickListener implements View.OnClickListener {

	final DownloadTask task;

	CancelClickListener(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(View v) {
		task.state[0] = PathUtil.STATE_CANCELLED;
		task.cancelButton.setEnabled(false);
		task.cancelButton.setText(ResourceIds.cnling);
		task.executor.shutdownNow();
	}
}
