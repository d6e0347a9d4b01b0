// Stand-in for play-services-auth's GoogleSignInClient. It shadows the class in the AAR: stubs/ come before the jars on
// the class path at compile and run time. The sign-in intent names Google's sign-in action; whatever result comes back,
// GoogleSignIn.getSignedInAccountFromIntent signs the local account in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	GoogleSignInClient() {
	}

	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
	}

	public Task<Void> signOut() {
		return Tasks.forResult(null);
	}
}
