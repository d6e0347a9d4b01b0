package com.microsoft.graph.generated;

import com.google.gson.annotations.SerializedName;

/**
 * The item's short-lived download address, as Graph returns it for
 * "$select=@microsoft.graph.downloadUrl".
 */
public class BaseDownloadUrl {
	@SerializedName("@microsoft.graph.downloadUrl")
	public String downloadUrl;
}
