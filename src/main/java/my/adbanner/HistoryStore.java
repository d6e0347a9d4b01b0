package my.adbanner;

import android.content.Context;

/**
 * Keeps the list of recently viewed files in the preferences.
 */
class HistoryStore {
	/**
	 * Writes the recent list, which already holds entry at its top, so the entry survives the
	 * process, and marks it in the file lists' read colours as the newest read (ReadCache).
	 */
	static void save(String entry, Context context) {
		if (entry == null) return;
		context.getSharedPreferences("guelga-pref", 0).edit().putString("lastfiles", MainActivity.lastFiles).apply();
		ReadCache.updateRead(entry, context);
	}
}
