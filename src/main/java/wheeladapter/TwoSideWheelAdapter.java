package wheeladapter;

import android.content.Context;

/**
 * Two-page spreads: each number from min to max is given once for each side, so item i is
 * number min + i / sides.length with the side label sides[i % sides.length] ("1L", "1R", "2L").
 */
public class TwoSideWheelAdapter extends WheelAdapterBase {
	private final int min;
	private final int max;
	private final String[] sides;

	public TwoSideWheelAdapter(Context context, int min, int max, String[] sides) {
		super(context);
		this.min = min;
		this.max = max;
		this.sides = sides;
	}

	@Override
	public CharSequence getItemText(int index) {
		return (min + index / sides.length) + sides[index % sides.length];
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, max - min + 1) * sides.length;
	}
}
