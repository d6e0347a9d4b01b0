/*
 * Plain preference whose row enlarges the title to 18sp and hides every direct child of the row
 * except the one holding the title.
 */
package my.adbanner;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MyPreference extends Preference {
	public MyPreference(Context context) {
		super(context);
	}
    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	public MyPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }
	@Override
    protected View onCreateView(ViewGroup parent) {
		// Assumes the inflated row root is a LinearLayout; any other root throws
		// ClassCastException here.
		LinearLayout root = (LinearLayout) super.onCreateView(parent);
		View llDialogMessage = root.findViewById(android.R.id.title);
		TextView title = (TextView) llDialogMessage;
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Keeps visible only the child of root that directly contains the title; every other child
		// is set to GONE.
		for (int i = 0; i < root.getChildCount(); i++) {
			if (llDialogMessage.getParent() != root.getChildAt(i)) {
				root.getChildAt(i).setVisibility(View.GONE);
			}
		}
		return root;
	}
}// class end
