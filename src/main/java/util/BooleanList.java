package util;

import java.util.Arrays;

/**
 * A growable list of booleans without boxing. clear(capacity) empties it and, when the array grew
 * past the given capacity, goes back to an array of that size.
 */
public class BooleanList {
	private boolean[] items;
	private int count;

	public BooleanList(int capacity) {
		items = new boolean[Math.max(1, capacity)];
	}

	public void add(boolean value) {
		if (count == items.length)
			items = Arrays.copyOf(items, items.length * 2);
		items[count++] = value;
	}

	public boolean get(int index) {
		if (index >= count)
			throw new IndexOutOfBoundsException(index + " >= " + count);
		return items[index];
	}

	public int size() {
		return count;
	}

	public void clear(int capacity) {
		count = 0;
		if (items.length > capacity)
			items = new boolean[Math.max(1, capacity)];
	}
}
