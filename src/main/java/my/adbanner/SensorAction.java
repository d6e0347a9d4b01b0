/*
 * Shows a brightness dialog that either offers preset levels parsed from MainActivity.brightSet or
 * a seek bar with an auto checkbox, plus a button that hands the seek bar level to a
 * BrightnessDialog. The constructor builds SensorDialog, which sets fixedHeight and fills the
 * widget fields, then attaches the dismiss listener. selectOption and confirmBrightness record a
 * choice in selectedOption before closing, so the dismiss listener only calls the subclass's
 * onDismissed when nothing was chosen. The static time_shown, set on show and cleared on dismiss
 * when show-again is off, drives isRecheckDue across instances.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class SensorAction {

    /**
     * Stays -1 until a button picks an option; the dismiss listener reads it.
     */
    private int selectedOption = -1;
	boolean fullscreen, presetsEnabled, fixedHeight;
	CheckBox showAgainCheckBox, autoCheckBox;
	SeekBar brightnessSeekBar;
	Activity activity;
    Dialog dialog;
    Display display;
	TextView levelLabel;
	ViewGroup adBox;
	AdBanner adView;
	View daytimeOption;
    View seekBarContainer;

    /**
     * Cancels any pending banner work before dismissing, so no ad keeps running after close.
     */
    private void closeDialog(){
		if (adView != null){
			adView.cancelPending();
			adView = null;
		}
		AppUtils.dismissQuietly(dialog);
	}
	
	static long time_shown;
	/**
	 * True once more than 3600000 ms (one hour) has passed since the last show; with time_shown
	 * reset to 0 it is due at once.
	 */
	public static boolean isRecheckDue(){
		return System.currentTimeMillis() - time_shown > 3600000;
	}
	public boolean isShowAgain(){
		return showAgainCheckBox.isChecked();
	}

	/**
	 * Only used when presets are off; the auto state comes from bit 0x100 of
	 * MainActivity.brightness.
	 */
	private void bindControls(){

        autoCheckBox.setChecked((MainActivity.brightness & 0x100) != 0);
		autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Overwrites MainActivity.brightness with the window's current brightness as a
				// percent, e.g. 0.5 gives 50, before the seek bar state is refreshed.
				MainActivity.brightness = (int) (AppUtils.getScreenBrightness(activity.getWindow()) * 100);
				SeekbarPreference.refreshState(activity, brightnessSeekBar, levelLabel, isChecked);
				
			}
		});

		SeekbarPreference.refreshState(activity, brightnessSeekBar, levelLabel, (MainActivity.brightness & 0x100) != 0);
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				SeekbarPreference.applyBrightness(activity, levelLabel, progress, autoCheckBox.isChecked());
			}
		});
	}

	public SensorAction(Activity activity){
		this.activity = activity;
		
		String presets = MainActivity.brightSet;		
		// Presets apply only when the setting string starts with "1,"; null disables them.
		this.presetsEnabled = presets != null && presets.startsWith("1,");
		
		this.display = activity.getWindowManager().getDefaultDisplay();
		

		
		dialog = new SensorDialog();				
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (adView != null){
					adView.cancelPending();
					adView = null;
				}
				// Clearing time_shown when show-again is off makes isRecheckDue true immediately.
				if (! showAgainCheckBox.isChecked())
					time_shown = 0;
				if (selectedOption < 0)
					onDismissed();
			}
		});

	}

	public abstract void onDismissed();

	public void showDialog(){

		// In landscape the width is fixed at 700 dp on screens above size 7, else 560 dp;
		// otherwise it wraps content.
		BackupUtils.showDialogWithWidth(dialog, this.activity, this.fixedHeight ? AppUtils.dpToPx(this.activity, MainActivity.screenSize > 7 ? 700 : 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
		time_shown = System.currentTimeMillis();
		
	}
	
	
	/**
	 * Entry 0 of brightSet is the "1" flag, so index 1 and 2 read the values after it. Example:
	 * "1,30,80" gives 30 for index 1 and 80 for index 2. A missing or non-numeric entry throws.
	 * With presets off only the preferences are saved.
	 */
	public void selectOption(int index){	
		selectedOption = index;
		if (presetsEnabled){
			String[] values = MainActivity.brightSet.split(",");
			int value = Integer.parseInt(values[index]);
			AppUtils.applyBrightnessValue(activity.getWindow(), value);
			MainActivity.brightness = value;
		}
		MainActivity.savePreferences(activity);
		
		closeDialog();
	}

	public void confirmBrightness(){	
		// Marks a choice so dismissal skips onDismissed, then opens the follow-up dialog with the
		// seek bar level.
		selectedOption = 0;
		closeDialog();
		new BrightnessDialog(activity,brightnessSeekBar.getProgress()).resizeDialog();
	}
	
	public void startAd() {

		if (MainActivity.adMode == 1){
			if (this.adView == null)
				this.adView = AdBanner.getInstance(activity, adBox, true);
			this.adView.refreshAndRun();
		}
	}


	class SensorDialog extends AlertDialog{
		View dialogView;
		
		public SensorDialog() {
			super(activity, AlertDialog.THEME_HOLO_DARK);
		
			this.setCancelable(true);
			
			
			// Computed here because the layout choice just below depends on it.
			fixedHeight = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ||
					MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			this.setView(
					dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null)
			    );
			int themeColor = AppUtils.getThemeBackgroundColor();
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(themeColor);
			final TextView title = (TextView) dialogView.findViewById(ViewIds.alertTitle);
			title.setTextColor(themeColor);
			title.setText(ResourceIds.bright);
			final ViewGroup customPanel = (ViewGroup) dialogView.findViewById(ViewIds.customPanel);
			final boolean multiWindow = activity.isInMultiWindowMode();

			View customPanel_view = View.inflate(activity, MainActivity.screenSize < 7 && fixedHeight && !multiWindow ? LayoutIds.brightness_w : LayoutIds.brightness, null);
			customPanel.addView(customPanel_view);

			seekBarContainer = customPanel_view.findViewById(ViewIds.sb);
			brightnessSeekBar = (SeekBar) customPanel_view.findViewById(ViewIds.sb1);

			daytimeOption = customPanel_view.findViewById(ViewIds.bg3);
			daytimeOption.setBackgroundResource(AppUtils.getMainButtonResource());
			TextView option1text = (TextView) daytimeOption.findViewById(ViewIds.detail3);
			option1text.setTextColor(AppUtils.getSecondaryTextColor());
			View option2 = customPanel_view.findViewById(ViewIds.bg4);
			
			View option3 = customPanel_view.findViewById(ViewIds.bg5);
            option3.setBackgroundResource(AppUtils.getAccentDrawable());

			showAgainCheckBox = (CheckBox) customPanel_view.findViewById(ViewIds.showagain);
			// Bit 0x10 of optionFlags starts the show-again box checked.
			if ((MainActivity.optionFlags & 0x10) != 0)
				showAgainCheckBox.setChecked(true);


			// Without presets the seek bar and auto box are bound. With presets the seek bar is
			// hidden and a second button applying preset index 2 is shown.
			if (!presetsEnabled){

				levelLabel = (TextView) seekBarContainer.findViewById(ViewIds.lvl1);
				autoCheckBox = (CheckBox) seekBarContainer.findViewById(ViewIds.auto);
				bindControls();

			}else{
				((TextView) customPanel_view.findViewById(ViewIds.desc)).setMinHeight(AppUtils.dpToPx(activity, 100));
				seekBarContainer.setVisibility(View.GONE);
				brightnessSeekBar.setVisibility(View.GONE);
				option1text.setText(ResourceIds.daytime);
				option2.setVisibility(View.VISIBLE);
				option2.setBackgroundResource(AppUtils.getMainButtonResource());
				option2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectOption(2);
					}
				});
			}

			TextView option3text = (TextView) option3.findViewById(ViewIds.detail5);
			
			// A label longer than 3 characters is set to 16 sp.
			if (option3text.getText().length() > 3)
				option3text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);	

			// This button always applies preset index 1; with presets off it only saves and
			// closes.
			daytimeOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectOption(1);
				}
			});
			option3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmBrightness();
				}
			});

			
			if (MainActivity.adMode == 1){
				adBox = (ViewGroup) customPanel_view.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}

			// Multi-window mode pins the title to 50 dp and each option button to 40 dp.
			if (multiWindow) {
				int height = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
				layoutParams.height = AppUtils.dpToPx(activity, 50);
				title.setLayoutParams(layoutParams);

				layoutParams = daytimeOption.getLayoutParams();
				layoutParams.height = height;
				daytimeOption.setLayoutParams(layoutParams);

				layoutParams = option2.getLayoutParams();
				layoutParams.height = height;
				option2.setLayoutParams(layoutParams);

				layoutParams = option3.getLayoutParams();
				layoutParams.height = height;
				option3.setLayoutParams(layoutParams);

			}
		}
		
		

	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Mode 2 keeps the window non-focusable when created and mirrors the activity's system
			// UI visibility.
			fullscreen = MainActivity.fullscreenMode == 2;
			if (fullscreen){
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}

		}
		
	    @Override
	    public boolean onKeyDown(int key, KeyEvent event) {
	    	if (key == KeyEvent.KEYCODE_BACK){
	    		AppUtils.dismissQuietly(this);
	    		return true;
	    	}
	    	
	    	return super.onKeyDown(key, event);
	    }		


	    @Override
	    public void onWindowFocusChanged(boolean hasFocus) {
	    	if (hasFocus){
	    		// Focus is moved to the first option on every focus gain, then the banner is
	    		// restarted.
	    		daytimeOption.requestFocus();
	    		if (adView != null){
	    			adView.cancelPending();
		    		adView = null;
	    		}
	    		startAd();
	    	}
	    	
	    }
		
	}
	
}
