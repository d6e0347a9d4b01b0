// Stand-in for MSAL's StorageHelper (com.microsoft.identity.client:msal is not built here): the stand-in cache stores
// its entries as they are, so the helper only carries the context.
package com.microsoft.identity.common.adal.internal.cache;

import android.content.Context;

public class StorageHelper {
	public StorageHelper(Context context) {
	}
}
