// Stand-in for MSAL's IAccount (com.microsoft.identity.client:msal is not built here): the members OneDriveAuth calls.
package com.microsoft.identity.client;

public interface IAccount {
	String getId();
	String getUsername();
	String getAuthority();
}
