/*
 * Provides a brightness preference row whose view has a sync checkbox and a 0–100 seek bar placed
 * under the summary text, with the title reused as a live "brightness N%" label. All state lives
 * in the static MainActivity.brightness: the low byte holds the level and bit 8 (value 256) marks
 * sync mode. The checkbox and seek bar listeners route through refreshState, which writes that
 * flag, applies the value to the window and redraws the label and bar. onCreateView must run
 * before onBindView and syncWithWindow, because it creates the controls they use.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import app.resources.ResourceIds;

public class SeekbarPreference extends Preference {
    /**
     * Set from the context in onCreateView; null until then.
     */
    Activity activity;
    TextView valueText;
    SeekBar seekBar;
    CheckBox syncCheckBox;
    public SeekbarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public CharSequence getTitle() {
        return getContext().getString(ResourceIds.bright);
    }

    /**
     * Nothing is read from or written to shared preferences; the value is kept only in
     * MainActivity.brightness.
     */
    @Override protected Object onGetDefaultValue(TypedArray a, int index) {
        return 0;
    }

    @Override protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {    }

    @Override protected View onCreateView(ViewGroup parent) {
        // Assumes the preference is shown inside an Activity, otherwise the cast throws.
        activity = (Activity) getContext();
        // The casts here and below depend on the platform's preference layout: a LinearLayout root
        // and a RelativeLayout holding title and summary.
        LinearLayout topView = (LinearLayout) super.onCreateView(parent);
        valueText = topView.findViewById(android.R.id.title);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        RelativeLayout titleView = (RelativeLayout) valueText.getParent();
        // hide unnecessary controls
        for (int i=0; i < topView.getChildCount(); i++) {
            View w = topView.getChildAt(i);
            // Keeps only the child holding title and summary, so icon and widget areas vanish.
            if (valueText.getParent() != w)
                w.setVisibility(View.GONE);
        }

        Context context = getContext();
        LinearLayout brightlayout = new LinearLayout(context);
        brightlayout.setOrientation(LinearLayout.HORIZONTAL);
        // Used as the seek bar's side padding, not for the row.
        int pad = AppUtils.dpToPx(activity, 17);
        brightlayout.setPadding(0, 0, 0, 0);
        TextView desc = topView.findViewById(android.R.id.summary);
        desc.setText(context.getString(ResourceIds.bright_desc));
        syncCheckBox = new CheckBox(context);
        syncCheckBox.setText(context.getString(ResourceIds.syncbright));
        syncCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc.getTextSize());
        syncCheckBox.setTextColor(desc.getTextColors());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = Gravity.CENTER;
        brightlayout.addView(syncCheckBox, clp);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        seekBar.setPadding(pad, 0, pad, 0);
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // take brightness over from the window
                MainActivity.brightness = (int) (AppUtils.getScreenBrightness(activity.getWindow()) * 100);
                refreshState(activity, seekBar, valueText, isChecked);
            }
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.CENTER;
        brightlayout.addView(seekBar, slp);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, android.R.id.summary);
        titleView.addView(brightlayout, lp);
        return topView;
    }

    @Override public void onBindView(View view) {
        // Rebinds on every bind, so listeners and control state follow the current
        // MainActivity.brightness.
        bindControls(activity, syncCheckBox, seekBar, valueText);
    }

    // apply the change
    static void applyBrightness(Activity activity, TextView valueText, int x0, boolean autoBright) {
        MainActivity.brightness = x0;
        // Passes no seek bar, so the bar the user is dragging is not reset by setProgress.
        refreshState(activity, null, valueText, autoBright);
    }

    static void bindControls(final Activity activity, final CheckBox syncCheckBox, final SeekBar seekBar, final TextView valueText) {
        // Bit 8 set means sync mode, e.g. 296 is level 40 with sync on.
        if ((MainActivity.brightness & (1<<8)) != 0) {
            syncCheckBox.setChecked(true);
            refreshState(activity, seekBar, valueText, true);
        } else {
            refreshState(activity, seekBar, valueText, false);
            // CompoundButton only notifies on a real state change, so unchecking a checked box
            // here runs the listener, which takes over the window value.
            syncCheckBox.setChecked(false);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Programmatic setProgress calls from refreshState and syncWithWindow arrive with
                // fromUser false, so they do not loop back into applyBrightness.
                if (fromUser)
                    applyBrightness(activity, valueText, progress, syncCheckBox.isChecked());
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
            }
        });
    }

    /** Refresh controls with screen brightness and MainActivity.brightnessSetting value */
    static void refreshState(Activity activity, SeekBar seekBar, TextView valueText, boolean autoBright) {
        Window window = activity.getWindow();
        // Clearing keeps the low eight bits: 296 & 0xff gives 40; setting gives 40 | 256 = 296.
        MainActivity.brightness = autoBright ? MainActivity.brightness | (1<<8) :
                                       MainActivity.brightness & 0xff;
        int brightnessPercent = AppUtils.applyBrightnessValue(window, MainActivity.brightness);
        valueText.setText(activity.getString(ResourceIds.bright) + " " + brightnessPercent + "%");
        if (seekBar != null) {
            // In sync mode the bar only displays the level and cannot be dragged.
            seekBar.setEnabled(!autoBright);
            seekBar.setProgress(brightnessPercent);
        }
    }

    /** sync brightness from the window */
    void syncWithWindow(Window window) {
        // Returns quietly when the view has not been created yet.
        if (window == null || syncCheckBox == null || seekBar == null || valueText == null)
            return;
        // Updates only the label and bar; MainActivity.brightness is left unchanged.
        if (syncCheckBox.isChecked()) {
            int brightnessPercent = (int) (AppUtils.getScreenBrightness(window) * 100);
            seekBar.setProgress(brightnessPercent);
            valueText.setText(activity.getString(ResourceIds.bright) + " " + brightnessPercent + "%");
        }
    }
}
