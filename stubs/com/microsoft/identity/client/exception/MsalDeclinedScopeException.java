// Stand-in for MSAL's MsalDeclinedScopeException (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client.exception;

public class MsalDeclinedScopeException extends MsalException {
	public MsalDeclinedScopeException(String errorCode, String message) {
		super(errorCode, message);
	}
}
