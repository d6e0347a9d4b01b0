/*
 * Runs on the UI thread when ReauthTask's token request throws, and shows the not-a-Drive-account
 * warning in the warning color.
 */
package my.remote;

import app.resources.ColorIds;
import app.resources.ResourceIds;

class ReauthFailedRunnable implements Runnable {
	final ReauthTask parent;

	ReauthFailedRunnable(ReauthTask task) {
		parent = task;
	}

	@Override
	public void run() {
		parent.activity.logView.setTextColor(parent.activity.getResources().getColor(ColorIds.warn_text));
		parent.activity.logView.setText(ResourceIds.addnotgdrive);
	}
}
