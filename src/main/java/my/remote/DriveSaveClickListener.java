/*
 * Action-button handler after a successful add-mode authentication. It takes the scheme from the
 * radios, requires a public address to start with the Drive web address prefix, encodes the base
 * path and passes it with the token to saveStorage, which reports its own failures by returning
 * null. On success it registers the e-mail and token with GoogleDriveSession, returns the URL as
 * an OK result and closes the screen.
 */
package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.jaltetia.GoogleDriveSession;
import app.resources.ResourceIds;
import my.adbanner.BackupUtils;

class DriveSaveClickListener implements View.OnClickListener {
	final AuthSuccessRunnable parent;

	DriveSaveClickListener(AuthSuccessRunnable runnable) {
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
		// Private and shared modes always encode the root path "/".
		String encodedPath = BackupUtils.encodePath(basePath);
		String resultUrl = parent.parent.activity.saveStorage(scheme, encodedPath, parent.parent.activity.authToken);
		if (resultUrl == null) {
			return;
		}
		GoogleDriveSession.putSession(parent.parent.activity.email, parent.parent.activity.authToken);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("url", resultUrl);
		parent.parent.activity.setResult(Activity.RESULT_OK, resultIntent);
		parent.parent.activity.finish();
	}
}
