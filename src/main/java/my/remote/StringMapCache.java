/*
 * Caches string values in a static two-level map, first by entry and then by key, and calls a
 * loader on a miss. get passes the entry's inner map to the loader, so storing the loaded value is
 * left to the loader or to put. Nothing is synchronized, and clearCache drops every entry at once.
 */
package my.remote;

import java.io.IOException;
import java.util.HashMap;

public abstract class StringMapCache
{
	private static HashMap cache=new HashMap();
	public static void clearCache()
	{
		cache.clear();
	}

	static interface MapLoader
	{
		public String load(HashMap map, String key) throws IOException;
	}

	/**
	 * A missing entry creates an empty inner map, and a null cached value counts as a miss. An
	 * IOException from the loader yields null.
	 */
	public static String get(String entry, String key, MapLoader loader)
	{
		HashMap m=(HashMap)cache.get(entry);
		String ret=null;
		if (m == null)
		{
			m = new HashMap();
			cache.put(entry, m);
		}
		else
		{
			ret = (String)m.get(key);
		}
		if (ret != null) return ret;
		try
		{
			return loader.load(m, key);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static void put(String entry, String key, String value)
	{
		HashMap m=(HashMap)cache.get(entry);
		if (m == null)
		{
			m = new HashMap();
			cache.put(entry, m);
		}
		m.put(key, value);
	}

}
