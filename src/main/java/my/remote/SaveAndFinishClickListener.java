/*
 * Close-button handler after a successful add-mode authentication, so closing also saves. It
 * repeats the action button's validation and saveStorage call and registers the
 * GoogleDriveSession, but finishes without setting a result, so the caller gets no URL back. A
 * failed validation or a null from saveStorage keeps the screen open with the message in the log.
 */
package my.remote;

import android.view.View;

import app.jaltetia.GoogleDriveSession;
import app.resources.ResourceIds;
import my.adbanner.BackupUtils;

class SaveAndFinishClickListener implements View.OnClickListener {
	final AuthSuccessRunnable parent;

	SaveAndFinishClickListener(AuthSuccessRunnable runnable) {
		parent = runnable;
	}

	@Override
	public void onClick(View view) {
		String basePath = "/";
		String scheme = parent.parent.activity.getSelectedScheme();
		if (scheme.equals("gdr3://")) {
			basePath = parent.parent.activity.pubAddressField.getText().toString();
			if (!basePath.startsWith("https://drive.google.com/")) {
				String errorMsg = parent.parent.activity.getString(ResourceIds.isempty2)
						.replace("{0}", parent.parent.activity.getString(ResourceIds.folderid));
				parent.parent.activity.logView.setText(errorMsg);
				return;
			}
		}
		String encodedPath = BackupUtils.encodePath(basePath);
		String resultUrl = parent.parent.activity.saveStorage(scheme, encodedPath, parent.parent.activity.authToken);
		if (resultUrl == null) {
			return;
		}
		GoogleDriveSession.putSession(parent.parent.activity.email, parent.parent.activity.authToken);
		parent.parent.activity.finish();
	}
}
