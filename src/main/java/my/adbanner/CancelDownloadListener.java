/*
 * Cancel handler for a single-stream FileDownloadTask: flags STATE_CANCELLED, disables the button,
 * shows the cancelling text, then schedules CancelDownloadRunnable to release the streams.
 */
package my.adbanner;

import android.os.Handler;
import android.view.View;

import app.resources.ResourceIds;

class CancelDownloadListener implements View.OnClickListener {

	final BindCancelRunnable outer;

	CancelDownloadListener(BindCancelRunnable outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(View p1) {
		outer.task.state[0] = PathUtil.STATE_CANCELLED;
		outer.task.cancelButton.setEnabled(false);
		outer.task.cancelButton.setText(ResourceIds.cnling);
		// The Handler is created on the click's thread, so the cleanup runs there one second
		// later; until then the read loop can see STATE_CANCELLED and leave on its own.
		new Handler().postDelayed(new CancelDownloadRunnable(this), 1000);
	}
}
