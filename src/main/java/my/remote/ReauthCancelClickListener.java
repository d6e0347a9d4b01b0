/*
 * Close-button handler after re-authentication that leaves the screen without saving anything.
 */
package my.remote;

import android.view.View;

class ReauthCancelClickListener implements View.OnClickListener {
	final ReauthSuccessRunnable parent;

	ReauthCancelClickListener(ReauthSuccessRunnable runnable) {
		parent = runnable;
	}

	@Override
	public void onClick(View view) {
		parent.parent.activity.finish();
	}
}
