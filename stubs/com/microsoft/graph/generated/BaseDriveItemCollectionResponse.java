// Stand-in for the Microsoft Graph SDK's BaseDriveItemCollectionResponse (msgraph-sdk-android is not served): one page of items.
package com.microsoft.graph.generated;

import com.microsoft.graph.extensions.DriveItem;

import java.util.List;

public class BaseDriveItemCollectionResponse {
	public List<DriveItem> value;
}
