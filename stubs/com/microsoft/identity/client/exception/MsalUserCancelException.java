// Stand-in for MSAL's MsalUserCancelException (com.microsoft.identity.client:msal is not built here).
package com.microsoft.identity.client.exception;

public class MsalUserCancelException extends MsalException {
	public MsalUserCancelException(String errorCode, String message) {
		super(errorCode, message);
	}
}
