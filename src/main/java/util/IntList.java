package util;

import java.util.Arrays;

/**
 * A growable list of ints without boxing. clear(capacity) empties it and, when the array grew
 * past the given capacity, goes back to an array of that size.
 */
public class IntList {
	private int[] items;
	private int count;

	public IntList(int capacity) {
		items = new int[Math.max(1, capacity)];
	}

	public void add(int value) {
		if (count == items.length)
			items = Arrays.copyOf(items, items.length * 2);
		items[count++] = value;
	}

	public int get(int index) {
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
			items = new int[Math.max(1, capacity)];
	}
}
