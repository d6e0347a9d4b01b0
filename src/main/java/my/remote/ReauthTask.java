/*
 * Background job for replace mode that requests a fresh profile and e-mail token for the account
 * taken from the intent. authInProgress is cleared in every case; a failure posts
 * ReauthFailedRunnable and returns, so only a request that did not throw reaches the success
 * callback.
 */
package my.remote;

import android.accounts.Account;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

class ReauthTask implements Runnable {
	final AddGDriveActivity activity;
	final EditText usernameField;

	ReauthTask(AddGDriveActivity activity, EditText usernameField) {
		this.activity = activity;
		this.usernameField = usernameField;
	}

	@Override
	public void run() {
		try {
			activity.authToken = GoogleAuthUtil.getToken(activity.getApplicationContext(),
					new Account(activity.email, "com.google"), "oauth2:profile email");
		} catch (Exception e) {
			activity.runOnUiThread(new ReauthFailedRunnable(this));
			return;
		} finally {
			activity.authInProgress = false;
		}
		// the flag is cleared before the success callback is posted
		activity.runOnUiThread(new ReauthSuccessRunnable(this));
	}
}
