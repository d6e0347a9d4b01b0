/*
 * Switch preference that labels its toggle ON and OFF and enlarges the title to 18sp. Below API 30
 * it also hides those child groups of the row that hold neither a switch nor text.
 */
package my.adbanner;

import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class MySwitch extends SwitchPreference {
	public MySwitch(Context context) {
		super(context);
		initSwitchText();
	}

	/**
	 * Looks only at direct children, scanning from last to first, so views nested deeper are never
	 * inspected.
	 */
	private boolean containsSwitchOrText(ViewGroup container) {
	    for (int i = container.getChildCount() - 1; i >= 0; i--) {
	        View v = container.getChildAt(i);
	        if (v instanceof Switch) return true;
	        if (v instanceof TextView) return true;
	    }
	    return false;
	}

	private void initSwitchText() {
		setSwitchTextOff("OFF");
		setSwitchTextOn("ON");
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSwitchText();
	}

	public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSwitchText();
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout view = (LinearLayout) super.onCreateView(parent);
		View titleView = view.findViewById(android.R.id.title);
		((TextView) titleView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		if(Build.VERSION.SDK_INT < 30) {
		  for(int i = 0; i < view.getChildCount(); ++i) {
		    View v = view.getChildAt(i);
		    // Keeps the group that contains the title, every Switch, and every group that has a
		    // direct Switch or TextView child; any other child group is set to GONE so it takes no
		    // space.
		    if(titleView.getParent() != v && !(v instanceof Switch) && v instanceof ViewGroup && !containsSwitchOrText((ViewGroup)v)) view.getChildAt(i).setVisibility(View.GONE);
		  }
		}
		return view;
	}

}
