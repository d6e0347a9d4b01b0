/*
 * Builds and runs a themed choice dialog. It holds a list whose row taps end the dialog, plus a
 * show-again checkbox that reveals three radio buttons whose choice is kept as bits in
 * MainActivity.optionFlags. The outer constructor first creates the inner OptionDialog, whose
 * constructor inflates the layout and fills the widget fields that the outer constructor then
 * wires up. Subclasses get the outcome through onOptionSelected, or through onCancelled when the
 * dialog closes with no row picked and no radio changed. OptionAdapter draws the rows, and the ad
 * banner is restarted whenever the dialog window regains focus.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class OptionDialogBase implements AdapterView.OnItemClickListener {

	String title;
	int defaultIndex;
	private ViewGroup adBox;
    private Dialog dialog;
    private String[] options; 
    private ListView listView; 
    private Activity activity;

	/**
	 * Stays -1 until a list row is tapped; the dismiss listener uses a negative value to tell a
	 * cancel from a pick.
	 */
	protected int selectedIndex = -1;
	protected CheckBox showAgainCheckBox;
	AdBanner adView;
	protected RadioButton option1Button;
	protected RadioButton option2Button;
	protected RadioButton option3Button;
	protected View optionsView;
	protected View faqView;
	private TextView titleView;
	/**
	 * Set by any radio listener, so closing without a row tap counts as choosing defaultIndex
	 * instead of cancelling.
	 */
	boolean optionChanged;
	/**
	 * True when the device or the app's forced orientation is landscape; it selects the wide
	 * layout and capped width.
	 */
	boolean fixedHeight;
	
	/**
	 * Caps the dialog width at 560 dp and lets it fill the screen below that. Example: 1440 px at
	 * density 2.0 is 720 dp, above 560, so width = 1120 px; 720 px at density 2.0 is 360 dp, so
	 * MATCH_PARENT is used. Height always wraps content.
	 */
	public static android.view.WindowManager.LayoutParams createLayoutParams(Activity activity, Dialog dedialog){
    	int deviceWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	    float density = activity.getResources().getDisplayMetrics().density;
		
		final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dedialog.getWindow().getAttributes());
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.width = deviceWidth / density > 560 ? (int)(560 * density) : ViewGroup.LayoutParams.MATCH_PARENT;
		return lp;

	}

	public void onCancelled(){

	}
	/**
	 * Checks the first radio whose bit is set, testing 0x400, then 0x800, then 0x1000; with none
	 * set nothing is checked.
	 */
	private void selectSavedOption(){
		CompoundButton button =
		(MainActivity.optionFlags & 0x400) != 0 ? option1Button :
			(MainActivity.optionFlags & 0x800) != 0 ? option2Button :
				(MainActivity.optionFlags & 0x1000) != 0 ? option3Button : null;
		if (button != null)
			button.setChecked(true);
	}
	
	/**
	 * Returns early for a finishing activity, and any exception from showing the window is
	 * swallowed, so a failed show is silent.
	 */
	public void showDialog(){
		
		if (this.activity.isFinishing())
			return;
		WindowManager.LayoutParams lp = null;
		if (MainActivity.screenSize >= 7 || fixedHeight)
			lp = createLayoutParams(this.activity, this.dialog);
		try{
			// In this mode onCreate marks the window non-focusable and copies the activity's
			// system UI visibility before it appears; the flag is cleared after show so the list
			// and buttons can take input.
			if (MainActivity.fullscreenMode == 2){
				this.dialog.show();
				this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}else
				this.dialog.show();
			// Custom params only on large screens or in landscape; the transparent background lets
			// the capped width show without the default frame.
			if (lp != null){
				this.dialog.getWindow().setAttributes(lp);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
		}catch(Throwable e){
		}
	}
	
	public OptionDialogBase(Activity activity, String title, String[] options, int defaultIndex, boolean showOptions){
		this.activity = activity;
		this.title = title;
		this.options = options;
		this.defaultIndex = defaultIndex;
        fixedHeight = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
				MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // Must come first: the OptionDialog constructor assigns showAgainCheckBox, optionsView,
        // the radios and faqView, which the lines below dereference.
        dialog = new OptionDialog(defaultIndex);
        showAgainCheckBox.setChecked(showOptions);
        if (showOptions){
	        optionsView.setVisibility(View.VISIBLE);
    	}
		// On screens under size 7, a label longer than 5 characters is squeezed to 80% width.
		if (MainActivity.screenSize < 7){
			if (option1Button.getText().length() > 5)
				option1Button.setTextScaleX(0.8f);
			if (option2Button.getText().length() > 5)
				option2Button.setTextScaleX(0.8f);
			if (option3Button.getText().length() > 5)
				option3Button.setTextScaleX(0.8f);
		}
		faqView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq"));
				browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(browserIntent);
			}
		});
        // Checked reveals the radios, restores the saved choice and sets bit 0x200; unchecked
        // hides them, clears the bit and shows the FAQ link. The preferences are saved on every
        // toggle.
        showAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					selectSavedOption();
					optionsView.setVisibility(View.VISIBLE);
					MainActivity.optionFlags |= 0x200;
					// Hides the FAQ link on small landscape screens under 300 ydpi.
					if (MainActivity.screenSize < 7 && fixedHeight && OptionDialogBase.this.activity.getResources().getDisplayMetrics().ydpi < 300)
						faqView.setVisibility(View.GONE);
				}else {
					optionsView.setVisibility(View.GONE);
					MainActivity.optionFlags &= ~0x200;
					faqView.setVisibility(View.VISIBLE);
				}
				MainActivity.savePreferences(OptionDialogBase.this.activity);
			}
		});
		
		// Runs before the radio listeners are attached, so restoring the saved choice neither sets
		// optionChanged nor saves preferences.
		selectSavedOption();
        
        // The three radio listeners each clear the other two bits and set their own, so only one
        // of 0x400, 0x800 and 0x1000 stays set. Here 0x1800 = 0x800 | 0x1000.
        option1Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				optionChanged = true;
				if (isChecked){
					MainActivity.optionFlags &= ~0x1800;
					MainActivity.optionFlags |= 0x400;
					MainActivity.savePreferences(OptionDialogBase.this.activity);
				}
					
			}
		});

        option2Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				optionChanged = true;
				if (isChecked){
					// 0x1400 = 0x400 | 0x1000.
					MainActivity.optionFlags &= ~0x1400;
					MainActivity.optionFlags |= 0x800;
					MainActivity.savePreferences(OptionDialogBase.this.activity);
				}
			}
		});

        option3Button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				optionChanged = true;
				if (isChecked) {
					// 0x0C00 = 0x400 | 0x800.
					MainActivity.optionFlags &= ~0x0C00;
					MainActivity.optionFlags |= 0x1000;
					MainActivity.savePreferences(OptionDialogBase.this.activity);
				}
			}
		});
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		selectedIndex = position;
		
		AppUtils.dismissQuietly(dialog);

		onOptionSelected();
	}
	public abstract void onOptionSelected();

	/**
	 * Creates the banner lazily in adBox, which is only found when adMode is 1, then refreshes it
	 * on each call.
	 */
	public void startAd() {
		if (MainActivity.adMode == 1){
			if (this.adView == null)
				this.adView = AdBanner.getInstance(this.activity, this.adBox, true);
			this.adView.refreshAndRun();
		}
	}
	class OptionDialog extends AlertDialog{
		View dialogView;
		
		/**
		 * selectedIndex here is the row that the adapter highlights; the outer class passes
		 * defaultIndex.
		 */
		public OptionDialog(int selectedIndex) {
			super(activity,AlertDialog.THEME_HOLO_DARK);
			
			this.setCancelable(true);
			
			this.setView(
					dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null)
			    );
			int themeColor = AppUtils.getThemeBackgroundColor();
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(themeColor);
			titleView = dialogView.findViewById(ViewIds.alertTitle);
			titleView.setTextColor(themeColor);
			final ViewGroup customPanel = (ViewGroup) dialogView.findViewById(ViewIds.customPanel);
			final boolean multiWindow = activity.isInMultiWindowMode();


            // The wide layout is used only for small, landscape, non-multi-window cases.
            View customPanel_view = View.inflate(activity, MainActivity.screenSize < 7 && fixedHeight && !multiWindow ? LayoutIds.questionactivity10_w : LayoutIds.questionactivity10, null);

            customPanel.addView(customPanel_view);

			titleView.setText(title);
			showAgainCheckBox = (CheckBox) customPanel_view.findViewById(ViewIds.showagain);
			optionsView = customPanel_view.findViewById(ViewIds.options);
			option1Button = (RadioButton) optionsView.findViewById(ViewIds.option1);
			option2Button = (RadioButton) optionsView.findViewById(ViewIds.option2);
			option3Button = (RadioButton) optionsView.findViewById(ViewIds.option3);
			faqView = customPanel_view.findViewById(ViewIds.faq);

			listView = (ListView) customPanel_view.findViewById(ViewIds.mylist);
			listView.setOnItemClickListener(OptionDialogBase.this);
			listView.setAdapter(new OptionAdapter(activity, options, selectedIndex));

			// In multi-window mode the title is pinned to 50 dp and the option and checkbox rows
			// to 40 dp.
			if (multiWindow) {
				int height = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
				layoutParams.height = AppUtils.dpToPx(activity, 50);
				titleView.setLayoutParams(layoutParams);

				layoutParams = optionsView.getLayoutParams();
				layoutParams.height = height;
				optionsView.setLayoutParams(layoutParams);

				View view = customPanel_view.findViewById(ViewIds.chk);
				layoutParams = view.getLayoutParams();
				layoutParams.height = height;
				view.setLayoutParams(layoutParams);
			}
			if (MainActivity.adMode == 1){
				adBox = (ViewGroup) customPanel_view.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}
            
            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					if (adView != null){
						adView.cancelPending();
						adView = null;
					}
					// Without a row tap, a changed radio is reported as a selection of
					// defaultIndex; otherwise the close counts as a cancel.
					if (OptionDialogBase.this.selectedIndex < 0){
						if (optionChanged){
							OptionDialogBase.this.selectedIndex = defaultIndex;
							onOptionSelected();
						}else
							onCancelled();
					}
				}
			});
		}
		

	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (MainActivity.fullscreenMode == 2){
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
			
		}
		

	    @Override
	    public boolean onKeyDown(int key, KeyEvent event) {
	    	// Back is consumed and closes the dialog quietly rather than going through the default
	    	// cancel handling.
	    	if (key == KeyEvent.KEYCODE_BACK){
	    		AppUtils.dismissQuietly(dialog);
	    		return true;
	    	}
	    	
	    	return super.onKeyDown(key, event);
	    }		


	    @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	    	// Each regain of focus drops the previous banner and starts a new one.
	    	if (hasFocus){
	    		if (adView != null){
	    			adView.cancelPending();
		    		adView = null;
	    		}
	    		startAd();
	    	}
	    	
	    }
	    
		
	}
	
    /**
     * Renders each option as a TextView row and gives the row at checkedPosition the selected
     * background; -1 highlights nothing.
     */
    public class OptionAdapter extends ArrayAdapter{
    	
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	private int checkedPosition;
    	
        public OptionAdapter(Context context, String[] items, int checkedPosition) {
            super(context, 0, items);
            this.checkedPosition = checkedPosition;
        }
        
        
    	
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows keep whichever layout they were first inflated with; only new rows
                // follow the current multi-window state.
                convertView = (activity.isInMultiWindowMode() ? inflater.inflate(LayoutIds.myrow_min, null) : inflater.inflate(LayoutIds.myrow, null));
            }	            TextView label = (TextView) convertView;
            
            
            label.setBackgroundResource(position == checkedPosition ? AppUtils.getListSelectorDrawable() : AppUtils.getDialogListSelector());
            
            label.setText((CharSequence) getItem(position)); 
            return label;
        }
    }
}
