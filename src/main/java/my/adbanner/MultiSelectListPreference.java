/*
 * A list preference that stores several choices as one '|'-joined string of entry values. The
 * selected array mirrors which entry values occur in the stored value. It is rebuilt when entries
 * or value change and again just before the dialog is built, and checkbox clicks update it in
 * place. Only a positive close joins the checked values and saves them, and only if the change
 * listener agrees.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiSelectListPreference extends ListPreference {
    public interface Marker {}

    /**
     * Index-aligned with getEntryValues(); null until a sync runs while entry values exist.
     */
    private boolean[] selected;
	String helpUrl;

    public MultiSelectListPreference(Context context) {
        super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
		// Read from the app-namespace attribute helpurl2; the one-argument constructor leaves it
		// null, so the info button then only closes the dialog.
		helpUrl=attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "helpurl2");
    }

    public static String[] splitValues(String value) {
        // Null or empty gives an empty array; otherwise splits on a literal '|' (escaped for the
        // regex), so "a|b" gives [a, b] and trailing empty parts are dropped.
        return (value != null) && (value.length() != 0) ? value.split("\\|") : new String[0];
    }

    /**
     * Inverse of splitValues: [a, b] becomes "a|b", and no values give an empty string, which
     * splitValues reads back as no values.
     */
    public static String joinValues(CharSequence... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i < values.length - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    private void syncSelection() {
        CharSequence[] vals = getEntryValues();
        if (vals == null) {
            return;
        }
        selected = new boolean[vals.length];

        String value = getValue();
        if (value != null) {
            Set<String> svals = new HashSet<>(Arrays.asList(splitValues(value)));
            for (int i = 0; i < vals.length; i++) {
                selected[i] = svals.contains(vals[i]);
            }
        }
    }

	public void openDialog() {
		super.showDialog(null);
	}

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        syncSelection();
    }

	@Override
    protected View onCreateView(ViewGroup parent) {
		LinearLayout root = (LinearLayout) super.onCreateView(parent);
		View llDialogMessage = root.findViewById(android.R.id.title);
		TextView title = (TextView) llDialogMessage;
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        for (int i = 0; i < root.getChildCount(); i++) {
			// Keeps visible only the child of root that directly contains the title and sets every
			// other child to GONE.
			if (llDialogMessage.getParent() != root.getChildAt(i)) {
				root.getChildAt(i).setVisibility(View.GONE);
			}
		}
        return root;
    }

	@Override
    public void setValue(String value) {
        super.setValue(value);
        syncSelection();
    }

	@Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            CharSequence[] vals = getEntryValues();
            List<CharSequence> checkedVals = new ArrayList<>();
            // Walks in entry order, so with entries a, b, c, checking c and then a saves "a|c",
            // not "c|a".
            for (int i = 0; i < vals.length; i++) {
                if (selected[i]) {
                    checkedVals.add(vals[i]);
                }
            }
            String newValue = joinValues(checkedVals.toArray(new CharSequence[checkedVals.size()]));
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// super is not called, so no single-choice list is added; the negative button is removed
		// and the neutral button carries the help link.
		builder.setNegativeButton(null, null);
        // Resyncs so the checkboxes start from the stored value rather than from clicks left in
        // place by a dialog closed without saving.
        syncSelection();
        builder.setMultiChoiceItems(getEntries(), selected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selected[which] = isChecked;
            }
        });
		builder.setNeutralButton(ResourceIds.info, new DialogInterface.OnClickListener() {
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
		// In adMode 1 an ad container becomes the dialog's custom view, but only when the context
		// is an Activity.
		if (MainActivity.adMode==1) {
			Context context=getContext();
			if (context instanceof Activity) builder.setView(BackupUtils.createAdContainer((Activity) context));
		}
    }
}
