/*
 * Builds and runs a slideshow settings dialog over one of three image-viewing activities. The
 * inner dialog class inflates its layout in its constructor, filling the outer fields (seek bar,
 * check boxes, buttons) and seeding them from bit fields in MainActivity's static settings. A
 * start button sets the host activity's auto-advance flag. saveSettings then writes the controls
 * back into those bits, persists them and dismisses. The dismiss listener registered in the
 * constructor sees that flag and schedules the activity to resume. An ad banner controller is
 * created on window focus and cancelled on save, dismiss or refocus.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class SlideshowDialog {
	TextView contentView;
	ViewGroup adContainer;
	SeekBar secondsBar;
	View slideButton;
	TextView detailLabel;
	Activity activity;
	CheckBox showMessageCheck;
	CheckBox smoothCheck;
	/**
	 * Set in onCreate from MainActivity.fullscreenMode == 2; it picks the window flags there and
	 * the 200 versus 2000 argument passed on dismiss.
	 */
	boolean isLandscape;
	boolean smoothEnabled;
    boolean duplicateEnabled;
	Display display;
    Dialog dialog;

    /**
     * Created lazily by startAd, and cancelled then cleared in saveSettings, the dismiss listener
     * and onWindowFocusChanged, so each focus gain starts with a fresh controller.
     */
    AdBanner adController;

	/**
	 * Cancels any ad, rewrites the check box bits of MainActivity.showStartEnd, persists
	 * preferences and dismisses the dialog, which fires the dismiss listener.
	 */
	private void saveSettings() {
		if (adController != null) {
			adController.cancelPending();
			adController = null;
		}

		// The low byte holds the show-message flag, bit 0x100 the smooth flag and bit 0x10000 the
		// duplicate flag. E.g. 0x0101ff with message unchecked and smooth checked becomes
		// 0x010100: the low byte clears, 0x100 is set and the duplicate bit is kept.
		MainActivity.showStartEnd &= ~0xff;
		if (showMessageCheck.isChecked())
			MainActivity.showStartEnd |= 0x01;
		if (smoothCheck != null) {
			// Only the role chosen for the second check box in the constructor is written back, so
			// the other feature's bits stay as they were.
			if (smoothEnabled) {
				if (smoothCheck.isChecked())
					MainActivity.showStartEnd |= 0x100;
				else
					MainActivity.showStartEnd &= 0xffff00FF;
			} else if (duplicateEnabled) {
				if (smoothCheck.isChecked())
					MainActivity.showStartEnd |= 0x010000;
				else
					MainActivity.showStartEnd &= 0xff00FFFF;
			}
		}

		MainActivity.savePreferences(activity);
        AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Shows the stored delay and wires the seek bar. The low byte of MainActivity.applyTheme holds
	 * the seconds as progress + 1, so progress 0..179 maps to 1..180 and stays within the byte.
	 */
	private void updateSecondsLabel() {
		contentView.setText(String.valueOf(MainActivity.applyTheme & 0xff) + activity.getString(ResourceIds.sec));
		// Three-digit values are squeezed horizontally to 85% so they fit the label.
		contentView.setTextScaleX((MainActivity.applyTheme & 0xff) > 99 ? 0.85f : 1.0f);
		// E.g. a stored 5 puts the thumb at progress 4.
		secondsBar.setProgress((MainActivity.applyTheme & 0xff) - 1);
		secondsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int d = progress + 1;

				// Only the low byte is replaced; the upper 24 bits of applyTheme keep their other
				// settings.
				MainActivity.applyTheme &= 0xffffff00;
				MainActivity.applyTheme |= d;

				contentView.setText(String.valueOf(d) + activity.getString(ResourceIds.sec));
				contentView.setTextScaleX(d > 99 ? 0.85f : 1.0f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Sets the auto-advance flag on whichever of the three activity types hosts the dialog and
	 * records its position. This must happen before saveSettings dismisses, because the dismiss
	 * listener returns early unless that flag is set.
	 */
	public void startSlideshow() {
		if (activity instanceof ImageViewActivity) {
			ImageViewActivity pivA = (ImageViewActivity) activity;
			pivA.slideshow = true;
		} else if (activity instanceof ImageRecycleViewActivity) {
			ImageRecycleViewActivity pivA = (ImageRecycleViewActivity) activity;
			pivA.autoNext = true;
			pivA.saveScrollPosition();
		} else if (activity instanceof ImageRecycleViewHorizontal) {
			ImageRecycleViewHorizontal pivA = (ImageRecycleViewHorizontal) activity;
			pivA.autoAdvance = true;
			pivA.captureVisiblePosition();
		}

		saveSettings();
	}

    /** Opens the web page linked from the dialog. */
	void openBlogPost() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/slideshow-help"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

    /** Applies the dialog width for the current orientation. */
	public void sizeDialog() {
        // A landscape configuration, or an orientation setting of 0 or 8, gets a fixed width: 700
        // dp when MainActivity.screenSize exceeds 7, else 560 dp. Otherwise the dialog wraps its
        // content.
        int screenSize;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                || MainActivity.orientation == 0 || MainActivity.orientation == 8) {
            screenSize = MainActivity.screenSize > 7 ? AppUtils.dpToPx(activity, 700) : AppUtils.dpToPx(activity, 560);
        } else
            screenSize = ViewGroup.LayoutParams.WRAP_CONTENT;
		BackupUtils.showDialogWithWidth(dialog, activity, screenSize);
	}

	public SlideshowDialog(Activity activity, boolean smoothEnabled, boolean duplicateEnabled, int descrip, String ext) {
		this.activity = activity;
		display = activity.getWindowManager().getDefaultDisplay();
		this.smoothEnabled = smoothEnabled;
        this.duplicateEnabled = duplicateEnabled;

        // The inner dialog's constructor assigns the outer view fields, so they are usable only
        // after this line.
        dialog  = new SlideshowAlertDialog(descrip, ext);

		// Runs on every dismissal, including cancel. It drops the ad, then resumes auto-advance in
		// the background only if a start button set the host's flag, passing 200 when isLandscape
		// and 2000 otherwise.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (adController != null) {
					adController.cancelPending();
					adController = null;
				}
				if (SlideshowDialog.this.activity instanceof ImageViewActivity) {
					final ImageViewActivity pivA = (ImageViewActivity) (SlideshowDialog.this.activity);
					if (!pivA.slideshow)
						return;
					AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            pivA.waitForUi(isLandscape ? 200 : 2000);
                        }
                    }, pivA);
				} else if (SlideshowDialog.this.activity instanceof ImageRecycleViewActivity) {
					final ImageRecycleViewActivity pivA = (ImageRecycleViewActivity) (SlideshowDialog.this.activity);
					if (!pivA.autoNext)
						return;
					AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            pivA.waitAndStartTimer(isLandscape ? 200 : 2000);
                        }
                    }, pivA);
				} else if (SlideshowDialog.this.activity instanceof ImageRecycleViewHorizontal) {
					final ImageRecycleViewHorizontal pivA = (ImageRecycleViewHorizontal) (SlideshowDialog.this.activity);
					if (!pivA.autoAdvance)
						return;
					AppUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            pivA.resumeSlideshowLater(isLandscape ? 200 : 2000);
                        }
                    }, pivA);
				}
			}
		});
	}

    /** Shows the ad banner when ads are enabled. */
	public void startAd() {
		// Ads run only in viewMode 1, the only mode in which the dialog constructor assigns
		// adContainer.
		if (MainActivity.viewMode != 1) {
			return;
		} else if (adContainer == null)
			return;

        // Reuses an existing controller; onWindowFocusChanged clears it first, so each focus gain
        // creates a new one.
        if (adController == null)
            adController = AdBanner.getInstance(activity, adContainer, true);
        adController.refreshAndRun();
	}

    /** Custom dialog that displays slideshow settings. */
	class SlideshowAlertDialog extends AlertDialog {
		View dialogView;

		/**
		 * Builds the view tree and binds the outer class's fields; saveSettings and
		 * updateSecondsLabel depend on these assignments. The descripId string has its {0}
		 * replaced by extension.
		 */
		public SlideshowAlertDialog(int descripId, String extension) {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			this.setCancelable(true);

			dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			this.setView(dialogView);

			int themeColor = AppUtils.getThemeBackgroundColor();
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(themeColor);
			TextView title = ((TextView) dialogView.findViewById(ViewIds.alertTitle));
			title.setTextColor(themeColor);
			title.setText(ResourceIds.slide);

			ViewGroup customView = (ViewGroup) dialogView.findViewById(ViewIds.customPanel);
			View slideLayout = View.inflate(activity, LayoutIds.slideshow_dialog, null);
			customView.addView(slideLayout);

			TextView desc = ((TextView) slideLayout.findViewById(ViewIds.desc));
			desc.setText(AppUtils.formatDoubleNewline(activity.getString(descripId).replace("{0}", extension)));

			secondsBar = (SeekBar) slideLayout.findViewById(ViewIds.sb1);
            // Max 179 plus the +1 offset applied in the listener gives 1 to 180 seconds.
            secondsBar.setMax(179);
			contentView = ((TextView) slideLayout.findViewById(ViewIds.lvl1));
            slideButton = slideLayout.findViewById(ViewIds.bg3);
            detailLabel = (TextView) slideLayout.findViewById(ViewIds.detail4);

            slideButton.setBackgroundResource(AppUtils.getMainButtonResource());
            detailLabel.setTextColor(AppUtils.getSecondaryTextColor());

			showMessageCheck = (CheckBox) slideLayout.findViewById(ViewIds.showslidemsg);
			// Any nonzero low byte of showStartEnd checks the message box.
			if ((MainActivity.showStartEnd & 0xff) > 0)
				showMessageCheck.setChecked(true);

			smoothCheck = (CheckBox) slideLayout.findViewById(ViewIds.smooth);

			// The second check box serves as the smooth toggle (bits 0xff00) or, failing that, as
			// the duplicate toggle (bits 0xff0000). When neither is enabled its visibility is left
			// as laid out and saveSettings ignores it.
			if (smoothEnabled) {
				showMessageCheck.setText(ResourceIds.showslidemsg2);
				smoothCheck.setVisibility(View.VISIBLE);
				if ((MainActivity.showStartEnd & 0xff00) <= 0)
					smoothCheck.setChecked(false);
				else
					smoothCheck.setChecked(true);
			} else if (duplicateEnabled) {
                showMessageCheck.setText(ResourceIds.showslidemsg2);
                smoothCheck.setVisibility(View.VISIBLE);
                smoothCheck.setText(ResourceIds.duplicate);
                if ((MainActivity.showStartEnd & 0xff0000) <= 0)
                    smoothCheck.setChecked(false);
                else
                    smoothCheck.setChecked(true);
            }

			// Reset on each dialog build; only a start button sets a mode, 3 for the main button
			// and 4 for the auto-next variant below.
			ImageViewView.autoNextMode = 0;
			slideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageViewView.autoNextMode = 3;
					startSlideshow();
				}
			});

			View openBlog = slideLayout.findViewById(ViewIds.bg5);
            openBlog.setBackgroundResource(AppUtils.getAccentDrawable());

			View.OnClickListener blogLink;

			// The second button saves, dismisses and opens the help page when autoNextSetting is 0
			// or more, when the masked textPaging is negative (bit 31 set, so the top byte is at
			// least 0x80), or when viewMode is 2 or more. Otherwise it becomes a second start
			// button labelled autonext.
			if (MainActivity.autoNextSetting >= 0 || (MainActivity.textPaging & 0xff0000ff) < 0x00 || MainActivity.viewMode >= 2) {
				blogLink = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveSettings();
						openBlogPost();
					}
				};
			} else {
                // Zero width with weight 1 lets the start button share the row width by weight.
                slideButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

				TextView autoNextLabel = (TextView) (slideLayout.findViewById(ViewIds.detail5));
				autoNextLabel.setText(ResourceIds.autonext);
				autoNextLabel.setTypeface(null, Typeface.BOLD);

                blogLink = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageViewView.autoNextMode = 4;
                        startSlideshow();
                    }
                };
			}

            openBlog.setOnClickListener(blogLink);

			// Called after the fields above are bound, since it reads contentView and secondsBar.
			updateSecondsLabel();

			// The ad box is made visible here, but startAd fills it only after the window gains
			// focus.
			if (MainActivity.viewMode == 1) {
				adContainer = (ViewGroup) slideLayout.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
            }

			// In multi-window mode the title is set to 50 dp tall and both buttons to 40 dp.
			if (activity.isInMultiWindowMode()) {
                int largeHeight = AppUtils.dpToPx(activity, 40);

                ViewGroup.LayoutParams params = title.getLayoutParams();
                params.height = AppUtils.dpToPx(activity, 50);
                title.setLayoutParams(params);
				
				params = slideButton.getLayoutParams();
				params.height = largeHeight;
                slideButton.setLayoutParams(params);

                params = openBlog.getLayoutParams();
                params.height = largeHeight;
				openBlog.setLayoutParams(params);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// fullscreenMode 2 sets isLandscape, which the dismiss listener reads later.
			isLandscape = MainActivity.fullscreenMode == 2;

			if (isLandscape) {
				// The window is made non-focusable and given the activity's system UI visibility
				// flags, so the dialog's window carries the same bar state as the activity.
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

				int oop = activity.getWindow().getDecorView().getSystemUiVisibility();
				dialog.getWindow().getDecorView().setSystemUiVisibility(oop);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each focus gain moves focus to the start button and restarts the ad from a new
			// controller.
			if (hasFocus) {
                slideButton.requestFocus();

                if (adController != null) {
                    adController.cancelPending();
                    adController = null;
                }

				startAd();
			}
		}
	}
}
