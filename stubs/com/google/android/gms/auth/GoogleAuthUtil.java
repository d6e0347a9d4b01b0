// Stand-in for play-services-auth-base's GoogleAuthUtil (Play Services cannot hand out tokens here). It shadows the class
// in the AAR: stubs/ come before the jars on the class path at compile and run time. getToken answers at once with the
// token of the system property maru.google.token (default "local-token", the token the local Drive replacement accepts),
// for any account and scope. While the system property maru.google.withdrawn is set the account's grant is withdrawn:
// getToken throws UserRecoverableAuthException, as Play Services does when the user must sign in again, until
// GoogleSignIn.getSignedInAccountFromIntent signs the account in again.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		if (System.getProperty("maru.google.withdrawn") != null) throw new UserRecoverableAuthException("sign in again", new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN"));
		return System.getProperty("maru.google.token", "local-token");
	}
}
