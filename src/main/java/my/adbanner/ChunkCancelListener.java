/*
 * Cancel handler for a multi-part FileDownloadTask: it flags STATE_CANCELLED, disables the button
 * and shows the cancelling text.
 */
package my.adbanner;

import android.os.Handler;
import android.view.View;

import app.resources.ResourceIds;

class ChunkCancelListener implements View.OnClickListener {

	final ChunkBindRunnable outer;

	ChunkCancelListener(ChunkBindRunnable outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(View p1) {
		outer.task.state[0] = PathUtil.STATE_CANCELLED;
		outer.task.cancelButton.setEnabled(false);
		outer.task.cancelButton.setText(ResourceIds.cnling);
		// shutdownNow interrupts the part workers at once, while closing the files waits a second
		// in ChunkCancelRunnable.
		outer.executor.shutdownNow();
		new Handler().postDelayed(new ChunkCancelRunnable(this), 1000);
	}
}
