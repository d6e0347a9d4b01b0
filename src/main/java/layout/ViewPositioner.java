package layout;

import android.view.View;
import android.view.ViewGroup;

/**
 * Places a view inside its parent by its top margin.
 */
public class ViewPositioner {
	public static void setTopMargin(View view, int topMargin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.topMargin = topMargin;
		view.setLayoutParams(params);
	}
}
