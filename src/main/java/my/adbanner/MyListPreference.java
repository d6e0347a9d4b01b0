/*
 * Single-choice list preference that keeps the standard list but reworks the dialog buttons: the
 * negative slot becomes an info button that opens helpUrl, the neutral slot only closes the
 * dialog, and adMode 1 adds an ad view. Its row view is trimmed the same way as MyPreference's.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ResourceIds;

public class MyListPreference extends ListPreference {
	String helpUrl;
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Comes from the app-namespace attribute helpurl, unlike helpurl2 in
		// MultiSelectListPreference.
		helpUrl=attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl");
	}
	public MyListPreference(Context context) {
		// Passes no attributes, so helpUrl stays null and the info button only dismisses.
		super(context, null);
	}
	public void openDialog() {
		super.showDialog(null);
	}
	@Override
    protected View onCreateView(ViewGroup parent) {
		LinearLayout root = (LinearLayout) super.onCreateView(parent);
		View llDialogMessage = root.findViewById(android.R.id.title);
		TextView title = (TextView) llDialogMessage;
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        for (int i = 0; i < root.getChildCount(); i++) {
			if (llDialogMessage.getParent() != root.getChildAt(i)) {
				root.getChildAt(i).setVisibility(View.GONE);
			}
		}
        return root;
    }
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Must run first: the standard list setup fills in the choices, and the buttons set after
		// it replace the ones it or DialogPreference put there.
		super.onPrepareDialogBuilder(builder);
		builder.setNegativeButton(ResourceIds.info, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.dismissQuietly(dialog);
				if (helpUrl!=null) {
					Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					getContext().startActivity(i);
				}
			}
		});
		builder.setNeutralButton(ResourceIds.cnl, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing without a positive result leaves the stored value as it was.
				AppUtils.dismissQuietly(dialog);
			}
		});
		if (MainActivity.adMode==1) {
			Context context=getContext();
			if (context instanceof Activity) builder.setView(BackupUtils.createAdContainer((Activity) context));
		}
    }
}// class end
