// Stand-in for play-services-auth's GoogleSignInAccount. It shadows the class in the AAR: stubs/ come before the jars on
// the class path at compile and run time. The local account: its e-mail is the system property maru.google.user
// (default "user@localhost").
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	GoogleSignInAccount() {
	}

	public String getEmail() {
		return System.getProperty("maru.google.user", "user@localhost");
	}
}
