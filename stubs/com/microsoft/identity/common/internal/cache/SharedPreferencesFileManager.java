// Stand-in for MSAL's SharedPreferencesFileManager (com.microsoft.identity.client:msal is not built here): the
// named shared preferences file as a map of strings.
package com.microsoft.identity.common.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.identity.common.adal.internal.cache.StorageHelper;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesFileManager {
	private final SharedPreferences prefs;

	/**
	 * The storage helper is ignored, so values are stored in plain text, unlike MSAL, which
	 * encrypts them with it.
	 */
	public SharedPreferencesFileManager(Context context, String name, StorageHelper storageHelper) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public Map<String, String> getAll() {
		Map<String, String> m = new HashMap<String, String>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			if (e.getValue() instanceof String) m.put(e.getKey(), (String) e.getValue());
		}
		return m;
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
