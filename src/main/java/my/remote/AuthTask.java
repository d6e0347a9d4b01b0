/*
 * Background job that asks GoogleAuthUtil for a profile and e-mail OAuth token for the activity's
 * account. It writes the token to the activity before posting AuthSuccessRunnable, posts
 * AuthFailedRunnable on any exception, and clears authInProgress in finally after posting.
 */
package my.remote;

import android.accounts.Account;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

class AuthTask implements Runnable {
	final AddGDriveActivity activity;
	final EditText usernameField;

	AuthTask(AddGDriveActivity activity, EditText usernameField) {
		this.activity = activity;
		this.usernameField = usernameField;
	}

	@Override
	public void run() {
		try {
			activity.authToken = GoogleAuthUtil.getToken(activity.getApplicationContext(),
					new Account(activity.email, "com.google"), "oauth2:profile email");
			activity.runOnUiThread(new AuthSuccessRunnable(this));
		} catch (Exception e) {
			activity.runOnUiThread(new AuthFailedRunnable(this));
		} finally {
			activity.authInProgress = false;
		}
	}
}
