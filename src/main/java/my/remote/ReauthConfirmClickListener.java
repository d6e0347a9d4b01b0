/*
 * Action-button handler installed once re-authentication succeeds. It follows the add-mode steps:
 * a public address must start with the Drive web address prefix, the base path is encoded, and
 * saveStorage, which in replace mode overwrites the entry under its existing name, stores the URL
 * with the new token. Unlike the add-mode handlers it registers no GoogleDriveSession before
 * returning the URL as an OK result.
 */
package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.resources.ResourceIds;
import my.adbanner.BackupUtils;

class ReauthConfirmClickListener implements View.OnClickListener {
	final ReauthSuccessRunnable parent;

	ReauthConfirmClickListener(ReauthSuccessRunnable runnable) {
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
		Intent resultIntent = new Intent();
		resultIntent.putExtra("url", resultUrl);
		parent.parent.activity.setResult(Activity.RESULT_OK, resultIntent);
		parent.parent.activity.finish();
	}
}
