package util;

import java.util.ArrayList;

/**
 * A list of strings; clear(capacity) empties it and trims the backing array when it grew past
 * the given capacity.
 */
public class StringList {
	private ArrayList<String> items;
	private final int initial;

	public StringList(int capacity) {
		initial = capacity;
		items = new ArrayList<>(capacity);
	}

	public void add(String value) {
		items.add(value);
	}

	public String get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public void clear(int capacity) {
		if (items.size() > capacity)
			items = new ArrayList<>(Math.max(capacity, initial));
		else
			items.clear();
	}
}
