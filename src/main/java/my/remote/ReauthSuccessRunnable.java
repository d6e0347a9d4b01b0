/*
 * Runs on the UI thread after ReauthTask finishes without an exception. It shows the re-auth hint
 * and, only when a token was returned, fills in the e-mail and turns the buttons into confirm and
 * cancel.
 */
package my.remote;

import app.resources.ResourceIds;

class ReauthSuccessRunnable implements Runnable {
	final ReauthTask parent;

	ReauthSuccessRunnable(ReauthTask task) {
		parent = task;
	}

	@Override
	public void run() {
		parent.activity.logView.setText(ResourceIds.reauth_desc3);
		if (parent.activity.authToken != null) {
			parent.usernameField.setText(parent.activity.email);
			parent.activity.actionButton.setOnClickListener(new ReauthConfirmClickListener(this));
			parent.activity.closeButton.setText(ResourceIds.cnl);
			parent.activity.closeButton.setOnClickListener(new ReauthCancelClickListener(this));
		}
	}
}
