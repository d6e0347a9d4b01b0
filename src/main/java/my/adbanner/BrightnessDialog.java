/*
 * Lets the user preview day and night screen brightness on the activity window and save them into
 * MainActivity's preferences. Moving either seek bar changes the window brightness at once, and
 * dismissing without saving restores the brightness read when this object was built. When adMode
 * is 1 the dialog also hosts an ad banner, which is restarted on every window focus gain and
 * cancelled on dismiss. After dismissal, known activity types get their follow-up call.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class BrightnessDialog {
	CheckBox enableCheck;
	SeekBar daySeekBar,nightSeekBar;
	TextView dayLevelText,nightLevelText;
	Activity activity;
	Display display;
	Dialog dialog;
	ViewGroup adContainer;
	AdBanner adView;
	View saveButton;
	
	int mode;
	boolean hasSavedSetting;
	boolean fullscreen;
	/**
	 * Set by saveSettings before it dismisses; while false, the dismiss listener puts
	 * originalBrightness back.
	 */
	boolean saved;
	float originalBrightness;
	
	private void dismissDialog() {
		AppUtils.dismissQuietly(dialog);
	}
		
	/**
	 * Inflates the shared dialog layout, tints the title and divider with the theme colour and
	 * fills customPanel with the day/night controls, all in the constructor, so the control fields
	 * are set as soon as the dialog is built.
	 */
	class BrightnessAlertDialog extends AlertDialog {
		View contentView;
		public BrightnessAlertDialog() {
			super(BrightnessDialog.this.activity,2);
			setCancelable(true);
			setView(contentView=View.inflate(activity,LayoutIds.mydialog_layout,null));
			int color=AppUtils.getThemeBackgroundColor();
			contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(color);
			TextView titleText=(TextView)contentView.findViewById(ViewIds.alertTitle);
			titleText.setTextColor(color);
			titleText.setText(ResourceIds.daynight);
			ViewGroup container;
			container=(ViewGroup)contentView.findViewById(ViewIds.customPanel);
			{
				View view=View.inflate(activity,LayoutIds.brightness_daynight,null);
				container.addView(view);
				enableCheck=(CheckBox)view.findViewById(ViewIds.use);
				daySeekBar=(SeekBar)view.findViewById(ViewIds.sb1);
				dayLevelText=(TextView)view.findViewById(ViewIds.lvl1);
				nightSeekBar=(SeekBar)view.findViewById(ViewIds.sb2);
				nightLevelText=(TextView)view.findViewById(ViewIds.lvl2);
				saveButton=view.findViewById(ViewIds.bg3);
				saveButton.setBackgroundResource(AppUtils.getMainButtonResource());
				((TextView)saveButton.findViewById(ViewIds.detail3)).setTextColor(AppUtils.getSecondaryTextColor());
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						saveSettings();
					}
				});
				// initControls uses the check box, bars and labels looked up just above, so it
				// must stay after them.
				initControls();
				// adContainer is set only under this test, and startAd checks the same condition
				// before using it.
				if (MainActivity.adMode==1) {
					BrightnessDialog.this.adContainer=(ViewGroup)view.findViewById(ViewIds.adbox);
					BrightnessDialog.this.adContainer.setVisibility(View.VISIBLE);
				}
			}
            // In multi-window mode the title gets a fixed height of 50dp and the save button 40dp.
            if (activity.isInMultiWindowMode()) {
            	int height=AppUtils.dpToPx(activity,40);
            	ViewGroup.LayoutParams p;
            	(p=titleText.getLayoutParams()).height=AppUtils.dpToPx(activity,50);
            	titleText.setLayoutParams(p);
            	(p=saveButton.getLayoutParams()).height=height;
            	saveButton.setLayoutParams(p);
            }

		}
		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// fullscreen is recomputed on each create. In mode 2 the window is made unfocusable
			// and copies the activity's system UI visibility, so the dialog matches the activity's
			// bars.
			fullscreen=MainActivity.fullscreenMode==2;
			if (fullscreen) {
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
        }
			
		@Override
		public void onWindowFocusChanged (boolean hasFocus) {
			// Each focus gain cancels any earlier banner first, so startAd sees adView as null and
			// builds a fresh one.
			if (hasFocus) {
				saveButton.requestFocus();
				if (adView!=null) {
					adView.cancelPending();
					adView=null;
				}
				startAd();
			}
		}
	}
	
	/**
	 * Reads brightSet and the window's current brightness before building the dialog; nothing is
	 * shown here.
	 */
	public BrightnessDialog(final Activity act,int mode) {
		this.activity=act;
		this.mode=mode;
		hasSavedSetting=MainActivity.brightSet!=null;
		display=activity.getWindowManager().getDefaultDisplay();
		originalBrightness=activity.getWindow().getAttributes().screenBrightness;
		
		dialog=new BrightnessAlertDialog();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (!saved) {
					WindowManager.LayoutParams attr=activity.getWindow().getAttributes();
					attr.screenBrightness=originalBrightness;
					activity.getWindow().setAttributes(attr);
				}
				if (adView!=null) {
					adView.cancelPending();
					adView=null;
				}
				// Runs on both the save and cancel paths, after the brightness and banner cleanup;
				// activities of any other type get no follow-up.
				if (activity instanceof ImageViewActivity) {
					((ImageViewActivity)activity).showOrientDialog();
				} else if (activity instanceof ImageRecycleViewActivity) {
					((ImageRecycleViewActivity)activity).showSplitLimitDialog();
				} else if (activity instanceof TextViewActivity) {
					((TextViewActivity)activity).showFirstRunPrompts();
				}
			}
		});
	}
	
    /**
     * Divides progress by 100 with a floor of 0.009, so 0 gives 0.009 and 50 gives 0.5, then
     * labels the view as prefix, space, value and "%". It is static and shared by both seek bar
     * listeners.
     */
    static void applyBrightness(Window w,TextView v,String t,int value) {
        WindowManager.LayoutParams attr=w.getAttributes();
        attr.screenBrightness=Math.max(0.009f, value/100f);
        w.setAttributes(attr);
        v.setText(t+" "+value+"%");
    }
	
	/**
	 * brightSet holds "enabled,day,night". A missing set, or one starting with "0,", leaves both
	 * bars disabled and the labels skewed with no percentage.
	 */
	private void initControls() {
		if (MainActivity.brightSet!=null&&! MainActivity.brightSet.startsWith("0,")) {
			enableCheck.setChecked(true);
			String[] oo = MainActivity.brightSet.split(",");
			daySeekBar.setProgress(Integer.parseInt(oo[1]));
			nightSeekBar.setProgress(Integer.parseInt(oo[2]));
			dayLevelText.setText(activity.getString(ResourceIds.daytime_bright)+" "+daySeekBar.getProgress()+"%");
			nightLevelText.setText(activity.getString(ResourceIds.nighttime_bright)+" "+nightSeekBar.getProgress()+"%");
		} else {
			enableCheck.setChecked(false);
			daySeekBar.setEnabled(false);
			nightSeekBar.setEnabled(false);
			if (MainActivity.brightSet!=null) {
				String[] oo = MainActivity.brightSet.split(",");
				// The day field of a disabled set carries bit 0x100 from saveSettings, so only the
				// low byte is kept; a stored 306 (0x132) restores progress 50.
				daySeekBar.setProgress(Integer.parseInt(oo[1])&255);
				nightSeekBar.setProgress(Integer.parseInt(oo[2]));
			} else {
				daySeekBar.setProgress(MainActivity.brightness&255);
				nightSeekBar.setProgress(MainActivity.brightness&255);
			}
			dayLevelText.getPaint().setTextSkewX(-0.25f);
			dayLevelText.setText(activity.getString(ResourceIds.daytime_bright));
			nightLevelText.getPaint().setTextSkewX(-0.25f);
			nightLevelText.setText(activity.getString(ResourceIds.nighttime_bright));
		}
		// Toggling only enables the bars and restyles the labels; the window brightness changes
		// only when a bar moves.
		enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view,boolean b) {
				if (b) {
					daySeekBar.setEnabled(true);
					nightSeekBar.setEnabled(true);
					dayLevelText.getPaint().setTextSkewX(0f);
					dayLevelText.setText(activity.getString(ResourceIds.daytime_bright)+" "+daySeekBar.getProgress()+"%");
					nightLevelText.getPaint().setTextSkewX(0f);
					nightLevelText.setText(activity.getString(ResourceIds.nighttime_bright)+" "+nightSeekBar.getProgress()+"%");
				} else {
					daySeekBar.setEnabled(false);
					nightSeekBar.setEnabled(false);
					dayLevelText.getPaint().setTextSkewX(-0.25f);
					dayLevelText.setText(activity.getString(ResourceIds.daytime_bright));
					nightLevelText.getPaint().setTextSkewX(-0.25f);
					nightLevelText.setText(activity.getString(ResourceIds.nighttime_bright));
				} }
				});
        final Window w=activity.getWindow();
        final String ll1=activity.getString(ResourceIds.daytime_bright);
        final String ll2=activity.getString(ResourceIds.nighttime_bright);
		// These listeners are attached after the setProgress calls above, so restoring saved
		// values does not touch the window brightness.
		daySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar,int progress,boolean dragging) {
                applyBrightness(w,dayLevelText,ll1,progress);
			}
			public void onStartTrackingTouch(SeekBar seek) {}
			public void onStopTrackingTouch(SeekBar seek) {}
		});
		nightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean dragging) {
                applyBrightness(w,nightLevelText,ll2,progress);
			}
			public void onStartTrackingTouch(SeekBar seek) {}
			public void onStopTrackingTouch(SeekBar seek) {}
		});
	}

	/**
	 * Sets saved before dismissing, so the listener keeps the previewed brightness. Bit 0x100 on
	 * the day value marks the unchecked state: day 50 and night 30 give brightness 50 and
	 * brightSet "1,50,30" when checked, or 306 and "0,306,30" when unchecked.
	 */
	public void saveSettings() {
		saved=true;
		if (enableCheck.isChecked())
			MainActivity.brightness=daySeekBar.getProgress();
		else
			MainActivity.brightness=0x100 | daySeekBar.getProgress();
		MainActivity.brightSet=(enableCheck.isChecked()?"1,":"0,")+
		MainActivity.brightness+","+nightSeekBar.getProgress();
		MainActivity.savePreferences(activity);
		dismissDialog();
	}

    /**
     * In landscape the width passed on is 700dp when screenSize exceeds 7, else 560dp; portrait
     * passes WRAP_CONTENT.
     */
    public void resizeDialog() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BackupUtils.showDialogWithWidth(dialog, activity, AppUtils.dpToPx(activity, MainActivity.screenSize>7?700:560));
        } else
        	BackupUtils.showDialogWithWidth(dialog,activity,ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
	/**
	 * Refreshes the existing banner or creates one in adContainer.
	 */
	public void startAd() {
		if (MainActivity.adMode==1) {
			if (adView==null) {
				adView=AdBanner.getInstance(activity, adContainer, true);
			}
			adView.refreshAndRun();
		}
	}
}
