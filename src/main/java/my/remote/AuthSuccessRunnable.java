/*
 * Runs on the UI thread once AuthTask's token request returned. With a token it shows the account
 * e-mail, points the action button at DriveSaveClickListener and the close button at
 * SaveAndFinishClickListener, and in add mode warns when this account's private root URL is
 * already stored under a name. A null token gets the same warning as a failed request.
 */
package my.remote;

import app.resources.ColorIds;
import app.resources.ResourceIds;
import my.adbanner.PathUtil;

class AuthSuccessRunnable implements Runnable {
	final AuthTask parent;

	AuthSuccessRunnable(AuthTask task) {
		parent = task;
	}

	@Override
	public void run() {
		parent.activity.logView.setText("");
		if (parent.activity.authToken != null) {
			parent.usernameField.setText(parent.activity.email);
			parent.activity.actionButton.setOnClickListener(new DriveSaveClickListener(this));
			parent.activity.closeButton.setOnClickListener(new SaveAndFinishClickListener(this));
			String rootUrl = parent.activity.buildStoragePath("gdrv://", "/", parent.activity.authToken);
			String duplicateName = PathUtil.findStorageName(rootUrl);
			if (!parent.activity.isEditMode && duplicateName != null) {
				parent.activity.logView.setTextColor(parent.activity.getResources().getColor(ColorIds.warn_text));
				parent.activity.logView.setText(parent.activity.getString(ResourceIds.samestorage3).replace("{0}", duplicateName));
				return;
			}
			parent.activity.logView.setText("");
			return;
		}
		parent.activity.logView.setTextColor(parent.activity.getResources().getColor(ColorIds.warn_text));
		parent.activity.logView.setText(ResourceIds.addnotgdrive);
	}
}
