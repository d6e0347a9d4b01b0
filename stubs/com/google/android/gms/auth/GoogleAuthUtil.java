// Stand-in for play-services-auth-base's GoogleAuthUtil (Play Services cannot hand out tokens here). It shadows the class
// in the AAR: stubs/ come before the jars on the class path at compile and run time. getToken answers at once with the
// token of the system property maru.google.token (default "local-token", the token the local Drive replacement accepts),
// for any account and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return System.getProperty("maru.google.token", "local-token");
	}
}
