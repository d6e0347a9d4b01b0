// Stand-in for the Microsoft Graph SDK's DriveItem (msgraph-sdk-android is not served): the fields GraphClient's
// callers read, filled from the Graph JSON by DefaultSerializer.
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;

public class DriveItem {
	public String id;
	public String name;
	public Long size;
	public Calendar lastModifiedDateTime;
	public JsonObject file;
	public JsonObject folder;
	public ItemReference parentReference;
	public DriveItem remoteItem;
	public Shared shared;

	public static class ItemReference {
		public String driveId;
	}

	public static class Shared {
		public IdentitySet owner;
	}

	public static class IdentitySet {
		public User user;
	}
}
