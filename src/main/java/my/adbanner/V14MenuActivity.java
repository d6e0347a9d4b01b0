/*
 * Shows a menu over the main screen or over a text or image reader, and turns button presses into
 * actions. onCreate chooses the layout from the "layout" extra, adjusts it for multi-window mode
 * and the menu-position setting, applies the fullscreen settings and shows or hides buttons. It
 * also wires a brightness control to the reader window named by the "class" extra. Most buttons
 * finish with a result Intent whose "action" extra tells the caller what to do; the rest finish
 * and call a method on a static activity instance. Ads start on each focus gain and are cancelled
 * on focus loss and in onDestroy.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Silences lint warnings for platform calls newer than the minimum API level, such as
 * isInMultiWindowMode.
 */
@SuppressLint("NewApi")
public class V14MenuActivity extends Activity {

	int layoutRes;
	String className;
	boolean isTextMenu;
	boolean isImageMenu;
	View decorView;

	SeekBar brightSeek;
	CheckBox brightCheck;
	TextView brightTitle;
	/**
	 * True once the brightness controls reflect the current window. It is cleared when focus is
	 * lost, so the next focus gain re-reads the window brightness into the seek bar.
	 */
	boolean brightnessSynced;
	/**
	 * The reader or main activity whose window brightness the check box changes. It is chosen in
	 * onCreate from the menu type and class name, and may be null.
	 */
	Activity brightnessActivity;

    AdBanner adController;
    ViewGroup adBox;

	private void applyWarnColor(TextView text) {
		text.setTextColor(getResources().getColor(app.resources.ColorIds.warn_text));
	}

	/**
	 * Briefly switches the text to another colour and posts a restore to the warning colour 100 ms
	 * later as click feedback, then opens the dialog. The message body is chosen by comparing the
	 * current time against a fixed cutoff.
	 */
	private void showEndDialog(final TextView text, View view) {
		text.setTextColor(getResources().getColor(app.resources.ColorIds.color_readrecent90));
		// restore the warning colour after a short delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() { public void run() {applyWarnColor(text); }}, 100);

		long currentTime = BackupUtils.now();
		String msgTitle = currentTime > 1685545200000L ?
				getString(app.resources.ResourceIds.maruviewerend2) : getString(app.resources.ResourceIds.maruviewerend2);

		int msgRes = currentTime > 1685545200000L ?
				app.resources.ResourceIds.installmaru4 : app.resources.ResourceIds.installmaru5;

		BackupUtils.showBackupMoveDialog(this, msgTitle, AppUtils.formatDoubleNewline(getString(msgRes)), false, true);
	}

	/**
	 * Maps the stored orientation to a list index and back: 4, 1, 0, 9 and 8 become indexes 1 to
	 * 5, and any other value becomes index 0. Picking index 4 stores 9 again, and index 0 stores
	 * -1. Choosing index 1 (value 4) also asks an open TextViewActivity for full-sensor rotation
	 * (10) directly, before the orientation is applied to owner and afterSet runs.
	 */
	static void showOrientationDialog(final Activity owner, final Runnable afterSet) {
		String[] orientArray = owner.getResources().getStringArray(app.resources.SettingIds.orient);
		int curIdx = MainActivity.orientation == 4 ? 1 : MainActivity.orientation == 1 ? 2 :
					(MainActivity.orientation == 0 ? 3 : MainActivity.orientation == 9 ? 4 :
							 MainActivity.orientation == 8 ? 5 : 0);

		ListMenuDialog menu = new ListMenuDialog(owner,
												 owner.getString(app.resources.ResourceIds.orientation),
                                                 orientArray,
                                                 curIdx) { public void onItemSelected() {
			if(selectedIndex == 1) MainActivity.orientation = 4;
            else if(selectedIndex == 2) MainActivity.orientation = 1;
			else MainActivity.orientation = selectedIndex == 3 ? 0 : selectedIndex == 4 ? 9 : selectedIndex == 5 ? 8 : -1;
            if(MainActivity.orientation == 4 && TextViewActivity.instance != null)
				TextViewActivity.instance.setRequestedOrientation(10);
			BackupUtils.applyOrientation(owner, owner);
            if(afterSet != null) afterSet.run();
        }};
		menu.setHelpUrl("https://help.example/orientation");
		menu.show();
	}

	void requestOrientation() {
        Intent ri = new Intent();
        ri.putExtra("action", 5);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void closeMe(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.applyEdgeToEdgeTheme(this, true);
		// The menu-type flags are taken from the requested layout before any substitution below,
		// so the later checks still know whether this is a text or image menu.
		layoutRes = getIntent().getIntExtra("layout", app.resources.LayoutIds.mainmenu_bottom);
		className = getIntent().getStringExtra("class");

		isTextMenu = layoutRes == app.resources.LayoutIds.textmenu ||
					 layoutRes == app.resources.LayoutIds.textmenu_bottom;
		isImageMenu = layoutRes == app.resources.LayoutIds.imagemenu ||
					 layoutRes == app.resources.LayoutIds.imagemenu_bottom;

        // In multi-window mode only the top-placed layouts get compact variants, chosen by the
        // current orientation. The bottom layouts, including the default mainmenu_bottom, are kept
        // as requested.
        if(isInMultiWindowMode()) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(layoutRes == app.resources.LayoutIds.imagemenu)
                    layoutRes = app.resources.LayoutIds.imagemenu_min;
                else if(layoutRes == app.resources.LayoutIds.textmenu)
                    layoutRes = app.resources.LayoutIds.textmenu_min;
                else if(layoutRes == app.resources.LayoutIds.mainmenu)
                    layoutRes = app.resources.LayoutIds.mainmenu_min;
            } else {
                if(layoutRes == app.resources.LayoutIds.imagemenu)
                    layoutRes = app.resources.LayoutIds.imagemenu_min_port;
                else if(layoutRes == app.resources.LayoutIds.textmenu)
                    layoutRes = app.resources.LayoutIds.textmenu_min_port;
                else if(layoutRes == app.resources.LayoutIds.mainmenu)
                    layoutRes = app.resources.LayoutIds.mainmenu_min_port;
            }
        } else {
            // menu placement from the settings
            int pos = (MainActivity.menuButton >> 16) & 0xff;
            // Bits 16 to 23 of menuButton: 1 forces the top layout and 2 the bottom one, for text
            // and image menus only; any other value keeps the requested layout. For menuButton
            // 0x020100, pos is 2.
            if(pos == 1) {
                if(isTextMenu)
                    layoutRes = app.resources.LayoutIds.textmenu;
                else if(isImageMenu)
                    layoutRes = app.resources.LayoutIds.imagemenu;
            } else if(pos == 2) {
                if(isTextMenu)
                    layoutRes = app.resources.LayoutIds.textmenu_bottom;
                else if(isImageMenu)
                    layoutRes = app.resources.LayoutIds.imagemenu_bottom;
            }
        }
		// fullscreen mode
		decorView = getWindow().getDecorView();
		// Any positive mode hides the status bar. Mode 2 in a text or image menu also hides
		// navigation and hides it again whenever the system shows it.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if(isTextMenu || isImageMenu) {
                if(MainActivity.fullscreenMode == 2) {
					// keep the navigation bar hidden
					decorView.setOnSystemUiVisibilityChangeListener (
						new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									decorView.setSystemUiVisibility(
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
										View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
								}
							}
						});
				}

			}
        }
		setContentView(layoutRes);

		// Bits 8 to 15 of menuButton: when they equal 2, the text menu swaps its font, colour and
		// charset buttons for search, TTS and slide, and the image menu swaps invert for slide.
		// With 0x020100 this byte is 1, so nothing changes.
		int dp = (MainActivity.menuButton >> 8) & 0xff;
		if (dp == 2) {
            if(isTextMenu) {
                findViewById(app.resources.ViewIds.fontId).setVisibility(View.GONE);
                findViewById(app.resources.ViewIds.colorsId).setVisibility(View.GONE);
                findViewById(app.resources.ViewIds.charsetId).setVisibility(View.GONE);

                findViewById(app.resources.ViewIds.textSearchId).setVisibility(View.VISIBLE);
                findViewById(app.resources.ViewIds.ttsId).setVisibility(View.VISIBLE);
                findViewById(app.resources.ViewIds.slideId).setVisibility(View.VISIBLE);
            } else if(isImageMenu) {
                findViewById(app.resources.ViewIds.invertId).setVisibility(View.GONE);
                findViewById(app.resources.ViewIds.slideId).setVisibility(View.VISIBLE);
            }
		}

		TextView desc = (TextView) findViewById(app.resources.ViewIds.desc);
		if(desc != null) {
			desc.setText(app.resources.ResourceIds.maruviewerend3);
			desc.setTypeface(null, Typeface.BOLD);
			desc.setGravity(Gravity.CENTER);
			desc.setTextColor(getResources().getColor(app.resources.ColorIds.warn_text));
			desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(app.resources.DimenIds.maru_big_text_size));
			final V14MenuActivity owner = this;
			desc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					owner.showEndDialog(desc, view);
				}
			});
		}

		// Brightness controls exist only in some layouts. The check box listener reads this
		// window's brightness as a percentage into MainActivity.brightness, applies it to the
		// target window with the checked state, and refreshes the seek bar and title.
		if((brightSeek = (SeekBar)findViewById(app.resources.ViewIds.bright_seek)) != null) {
			brightCheck = (CheckBox)findViewById(app.resources.ViewIds.bright_check);
			brightTitle = (TextView)findViewById(app.resources.ViewIds.bright_title);
			brightnessActivity = isTextMenu ? ("TextRecycleViewActivity".equals(className) ?
												TextRecycleViewActivity.instance : TextViewActivity.instance)
											: (isImageMenu ? ("ImageRecycleViewActivity".equals(className) ?
															  ImageRecycleViewActivity.instance :
															  "ImageRecycleViewHorizontal".equals(className) ?
															  ImageRecycleViewHorizontal.instance : ImageViewActivity.instance)
										   			   : MainActivity.instance);
			brightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton box, boolean isChecked) {
				MainActivity.brightness = (int)(AppUtils.getScreenBrightness(getWindow()) * 100f);
				if(brightnessActivity != null) AppUtils.setWindowBrightness(brightnessActivity.getWindow(), MainActivity.brightness, isChecked);
				SeekbarPreference.refreshState(V14MenuActivity.this, brightSeek, brightTitle, isChecked);
			}});
			SeekbarPreference.bindControls(this, brightCheck, brightSeek, brightTitle);
		}

		Button orient = (Button) findViewById(app.resources.ViewIds.orient);
		if(orient != null) {
            orient.setBackgroundResource(AppUtils.getMainButtonResource());
			orient.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
				requestOrientation();
			}});
		}

        // The ad box is shown only in ad mode 1, the same mode in which startAd creates a banner.
        adBox = (ViewGroup) findViewById(app.resources.ViewIds.adbox);
        if(MainActivity.adMode == 1) {
            adBox.setVisibility(View.VISIBLE);
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adController != null) {
			adController.cancelPending();
			adController = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
			return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting brightnessSynced here means the focus gain that follows a resume leaves the seek
		// bar as it is. Only a focus loss and regain without a resume re-reads the window
		// brightness.
		BackupUtils.applyOrientation(this, brightnessActivity);
        AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		brightnessSynced = true;

		if((isTextMenu || isImageMenu) && MainActivity.fullscreenMode == 2)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			startAd();

			if(!brightnessSynced) {
				if(brightCheck.isChecked()) {
					// A window brightness of 0.42 becomes progress 42 and a title of the bright
					// string followed by " 42%".
					int progress = (int)(AppUtils.getScreenBrightness(getWindow()) * 100f);
					brightSeek.setProgress(progress);
					brightTitle.setText(getString(app.resources.ResourceIds.bright) + " " + progress + "%");
				}
				brightnessSynced = true;
			}
		} else {
			brightnessSynced = false;
			// Losing focus cancels the banner, and startAd creates a fresh one on the next focus
			// gain.
			if(adController != null) {
				adController.cancelPending();
				adController = null;
			}
		}
    }

	/**
	 * Handlers of this form return RESULT_OK with an "action" code and close the menu, leaving the
	 * caller to act. The codes used are 1 image search, 2 crop, 3 invert, 4 page order, 5
	 * orientation, 6 backup, 7 theme, 9 help, 10 more, 11 TTS, 12 slide and 13 text search.
	 */
	public void showBackup(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 6);
        setResult(RESULT_OK, ri);
        finish();
    }

	/**
	 * Handlers of this form finish first and then call straight into the reader; finish only
	 * schedules the close, so the call still runs. For the recycle-view reader this opens book
	 * info; otherwise it opens charset options on TextViewActivity when one exists.
	 */
	public void showCharset(View view) {
		finish();
		if("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openBookInfo();
		} else {
			if (TextViewActivity.instance != null)
				TextViewActivity.instance.openCharsetOptions();
		}
	}

	public void showColor(View view) {
		finish();
		if("TextRecycleViewActivity".equals(className)) {
			TextRecycleViewActivity.instance.openColorSettings();
		} else {
			if (TextViewActivity.instance != null)
				TextViewActivity.instance.openColorSetup();
		}
	}

	public void showCropImage(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 2);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showDrives(View view) {
		finish();
		if(MainActivity.instance != null) MainActivity.instance.openDriveList();
	}

	public void showFonts(View view) {
		finish();
		if("TextRecycleViewActivity".equals(className)) {
				TextRecycleViewActivity.instance.openFontSettings(false);
		} else {
			if (TextViewActivity.instance != null)
				TextViewActivity.instance.openFontSetup();
		}
	}

	public void showHelp(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 9);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showImageSearch(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 1);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showInvert(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 3);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showMore(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 10);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showPageOrder(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 4);
        setResult(RESULT_OK, ri);
        finish();
	}

	/**
	 * For the recycle-view reader this opens fullscreen text; otherwise it opens file info on
	 * TextViewActivity.
	 */
	public void showSearch(View view) {
		finish();
		if("TextRecycleViewActivity".equals(className)) {
				TextRecycleViewActivity.instance.openFullscreenText();
		} else {
			if (TextViewActivity.instance != null) {
				TextViewActivity.instance.openFileInfo();
			}
		}
	}

	public void showSettings(View view) {
		finish();
		MainActivity.openPrefActivity(this, className);
	}

	public void showSlide(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 12);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showTextSearch(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 13);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showTheme(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 7);
        setResult(RESULT_OK, ri);
        finish();
	}

	public void showTts(View view) {
        Intent ri = new Intent();
        ri.putExtra("action", 11);
        setResult(RESULT_OK, ri);
        finish();
	}

	/**
	 * Cancels any existing banner first so only one is pending. Then, in ad mode 1, it builds a
	 * banner sized to the ad box and starts it. This runs on every focus gain.
	 */
	public void startAd() {
		if (adController != null)
			adController.cancelPending();
		if(MainActivity.adMode == 1) {
			adController = AdBanner.getInstanceForHeight(adBox, this);
			adController.refreshAndRun();
		}
	}

}
