// Stand-in for play-services-auth's GoogleSignIn (Google sign-in cannot run off a device). It shadows the class in the
// AAR: stubs/ come before the jars on the class path at compile and run time. Every sign-in succeeds at once with the
// local account (GoogleSignInAccount), whatever the sign-in screen returned, and grants it again (clears
// maru.google.withdrawn, see GoogleAuthUtil).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		System.clearProperty("maru.google.withdrawn");
		return Tasks.forResult(new GoogleSignInAccount());
	}
}
