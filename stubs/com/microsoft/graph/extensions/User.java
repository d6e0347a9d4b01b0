// Stand-in for the Microsoft Graph SDK's User (msgraph-sdk-android is not served): the fields OneDriveFile reads.
package com.microsoft.graph.extensions;

public class User {
	public String displayName;
	public String userPrincipalName;
}
