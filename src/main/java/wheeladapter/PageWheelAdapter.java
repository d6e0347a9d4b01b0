/*
 * Supplies a wheel with consecutive integers, item index showing min + index, through
 * String.format when a format exists.
 */
package wheeladapter;

import android.content.Context;

/**
 * The numbers from min to max, written with the format when one is given.
 */
public class PageWheelAdapter extends WheelAdapterBase {
	private final int min;
	private final int max;
	private final String format;

	public PageWheelAdapter(Context context, int min, int max) {
		this(context, min, max, null);
	}

	public PageWheelAdapter(Context context, int min, int max, String format) {
		super(context);
		this.min = min;
		this.max = max;
		this.format = format;
	}

	@Override
	public CharSequence getItemText(int index) {
		int value = min + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// With min 3 and max 7 there are 5 items; max below min gives 0 rather than a negative
		// count.
		return Math.max(0, max - min + 1);
	}
}
