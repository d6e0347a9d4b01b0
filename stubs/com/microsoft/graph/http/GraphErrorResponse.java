// Stand-in for the Microsoft Graph SDK's GraphErrorResponse (msgraph-sdk-android is not served): a Graph error body.
package com.microsoft.graph.http;

public class GraphErrorResponse {
	public GraphError error;

	public static class GraphError {
		public String code;
		public String message;
	}
}
