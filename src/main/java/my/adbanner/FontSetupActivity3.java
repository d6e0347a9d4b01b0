/*
 * Settings screen for the reader's text appearance: typeface, size, line spacing, letter width,
 * padding, and bold, italic, shadow and underline. Every setting is read from and written to the
 * static TextRecycleViewActivity.instance, so onCreate closes the screen when that is null. Most
 * handlers first show a waiting dialog, then post the change to the main-thread handler so it runs
 * only after the dialog is visible. Each then refreshes the matching label and dismisses the
 * dialog. The custom font path scans external storage in the background, returns to the UI thread
 * to show a CustomFontDialog, and that dialog's ShowListener and ConfirmRunnable apply the pick. A
 * ViewFlipper switches between a font page and a line page, and the page index is kept in
 * MainActivity.fontSetupPage.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.AnimationIds;

@SuppressLint("NewApi")
public class FontSetupActivity3 extends Activity {
	TextView fontSizeView;
	/**
	 * Assigned in initFontButtons. The click handlers check and uncheck these by hand rather than
	 * relying on a group.
	 */
	RadioButton sserifButton, huiButton, penButton, customButton, embedButton;
	TextView lineSpaceView;
	TextView wordPaddingView;
	TextView hPaddingView;
	ViewFlipper flipper;
	/**
	 * Taken from the go-line intent extra and consumed on the first focus gain to open the line
	 * page.
	 */
	boolean goLine;

	View decorView;
	/**
	 * Replaced on each focus gain by startAd, and cancelled and cleared on focus loss and in
	 * onDestroy.
	 */
	AdBanner adController;
	/**
	 * Looked up only when adMode is 1, which is also the only mode in which startAd hands it to
	 * the banner.
	 */
	ViewGroup adBox;
	/**
	 * Created with the activity on the main thread. Waiting-dialog callbacks and ShowListener post
	 * through it, and embed uses it for its delayed reset.
	 */
	Handler handler = new Handler();

	TextView letterWidthView;

	/**
	 * Each label shows its resource text followed by the current value from the reader activity in
	 * parentheses.
	 */
	private void updateLetterWidthText() {
		letterWidthView.setText(getText(ResourceIds.fontw) + "("
				+ TextRecycleViewActivity.instance.textWidthLabel() + ")");
	}

	/**
	 * Package-private because ConfirmRunnable also refreshes it after a custom font is applied.
	 */
	final void updateLineSpaceText() {
		lineSpaceView.setText(getText(ResourceIds.linespace) + "("
				+ TextRecycleViewActivity.instance.lineSpacingLabel() + ")");
	}

	/**
	 * Both padding labels are refreshed together, because every padding handler calls only this
	 * method.
	 */
	private void updatePaddingText() {
		wordPaddingView.setText(getText(ResourceIds.padding) + "("
				+ TextRecycleViewActivity.instance.paddingLabel() + ")");
		hPaddingView.setText(getText(ResourceIds.hpadding) + "("
				+ TextRecycleViewActivity.instance.paddingText() + ")");
	}

	final void updateFontSizeText() {
		fontSizeView.setText(getText(ResourceIds.fontsize) + "("
				+ TextRecycleViewActivity.instance.textSizeLabel() + ")");
	}

	// Only the custom font keeps its own typeface; any other choice falls back to the default.
	private void resetTypefaceUnlessCustom(String font) {
		if (!font.equals("custom"))
			TextPageView.customTypeface = TextPageView.defaultTypeface;
	}

	/**
	 * Finds all five radio buttons, styles them from TextPageView's typefaces, and checks the one
	 * matching the current font name. ConfirmRunnable calls it again after a custom font is set,
	 * so the buttons are looked up afresh each time.
	 */
	final void initFontButtons() {
		String font = TextRecycleViewActivity.instance.fontName();
		sserifButton = (RadioButton) findViewById(ViewIds.sserif);
		sserifButton.setTypeface(TextPageView.sansTypeface);
		huiButton = (RadioButton) findViewById(ViewIds.hui);
		penButton = (RadioButton) findViewById(ViewIds.pen);
		customButton = (RadioButton) findViewById(ViewIds.custom);
		embedButton = (RadioButton) findViewById(ViewIds.embed);
		// The embed button is only made visible when embedded fonts exist; otherwise it keeps its
		// layout visibility.
		if (TextPageView.fontMap.size() > 0) {
			embedButton.setVisibility(View.VISIBLE);
		}
		// When TextPageView.dirty is false the two middle buttons offer the hui and pen fonts.
		// When it is true they become serif and mono, with the mono label fixed at 16sp.
		if (!TextPageView.dirty) {
			huiButton.setTypeface(TextPageView.fontDefaultJp);
			huiButton.setText(getString(ResourceIds.hui));
			penButton.setTypeface(TextPageView.boldTypeface);
			penButton.setText(getString(ResourceIds.pen));
		} else {
			huiButton.setTypeface(TextPageView.serifTypeface);
			huiButton.setText(getString(ResourceIds.serif));
			penButton.setTypeface(TextPageView.monoTypeface);
			penButton.setText(getString(ResourceIds.mono));
			penButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

		// If either loaded typeface is the very same object as the default, the fontloadfail2
		// warning is shown.
		if (TextPageView.fontDefaultJp == TextPageView.defaultTypeface
				|| TextPageView.boldTypeface == TextPageView.defaultTypeface) {
			Toast.makeText(this, getString(ResourceIds.fontloadfail2), Toast.LENGTH_LONG)
					.show();
		}
		resetTypefaceUnlessCustom(font);
		RadioButton currentButton;
		// pen and mono share one button, and hui and serif share another. A name such as embed2
		// selects the embed button, and any other name, including an empty one, selects sans
		// serif.
		if (font.equals("pen") || font.equals("mono"))
			currentButton = penButton;
		else if (font.equals("hui") || font.equals("serif"))
			currentButton = huiButton;
		else if (font.equals("custom"))
			currentButton = customButton;
		else if (font.startsWith("embed"))
			currentButton = embedButton;
		else
			currentButton = sserifButton;
		currentButton.setChecked(true);
	}

	/**
	 * Runs on the UI thread when the scan found no .ttf or .otf files. It reverts the tentative
	 * custom check to the current font's button before the toast.
	 */
	private void onCustomFontMissing() {
		customButton.setChecked(false);
		selectCurrentFontButton();
		Toast.makeText(this, getString(ResourceIds.nocustom), Toast.LENGTH_SHORT)
				.show();
	}

	private void showCustomFontList(ArrayList files) {
		showCustomFontPicker(files);
	}

	/**
	 * Runs on a background thread. It passes the external storage root and both suffixes to
	 * FontSetupActivity.collectFontFiles, which fills files.
	 */
	private void scanFontFiles(DialogInterface dialog) {
		ArrayList files = new ArrayList();
		try {
			File rootDir = Environment.getExternalStorageDirectory();
			FontSetupActivity.collectFontFiles(rootDir, ".ttf", ".otf", files);
		} finally {
			AppUtils.dismissQuietly(dialog);
		}

		// An empty result reports that there are no custom fonts. Otherwise the files are sorted
		// newest first before the picker is built.
		if (files.size() == 0) {
			runOnUiThread(() -> onCustomFontMissing());
			return;
		} else {
			Collections.sort(files, new FileModifiedComparator(this));
		}

		// The picker must be built on the UI thread, because this method runs off the main thread.
		runOnUiThread(() -> showCustomFontList(files));
	}

	/**
	 * Called from the waiting dialog's onShow, so the scan starts only after the dialog is on
	 * screen.
	 */
	private void scanFontFilesInBackground(final DialogInterface dialog) {
		AppUtils.runInBackground(() -> scanFontFiles(dialog), this);
	}

	/**
	 * Uses the same name-to-button mapping as initFontButtons but reuses the stored buttons, so it
	 * needs initFontButtons to have run. It undoes a tentative check when a dialog is cancelled or
	 * ends without a change.
	 */
	final void selectCurrentFontButton() {
		String font = TextRecycleViewActivity.instance.fontName();
		RadioButton currentButton;
		if (font.equals("pen") || font.equals("mono"))
			currentButton = penButton;
		else if (font.equals("hui") || font.equals("serif"))
			currentButton = huiButton;
		else if (font.equals("custom"))
			currentButton = customButton;
		else if (font.startsWith("embed"))
			currentButton = embedButton;
		else
			currentButton = sserifButton;
		currentButton.setChecked(true);
	}

	/**
	 * For found files a.ttf and b.otf, the entries are [(basic), a.ttf, b.otf], so dialog index n
	 * maps to files.get(n - 1) in ConfirmRunnable.
	 */
	private void showCustomFontPicker(List files) {
		// The first entry stands for the basic font; the found files follow.
		String[] fileNames = new String[files.size() + 1];
		fileNames[0] = "(" + getString(ResourceIds.basicfont) + ")";
		int i = 1;
		for (Object file : files)
			fileNames[i++] = ((File) file).getName();

		// An initial selection of 0 marks the basic font entry. The unshifted file list goes along
		// so ConfirmRunnable can resolve the chosen path.
		CustomFontDialog customFontDialog = new CustomFontDialog(this, this,
				getString(ResourceIds.customfont), fileNames, 0, files);
		customFontDialog.show();
	}

	/**
	 * Calls fitLinesToScreen and then refreshes both padding labels. onCreate makes this button
	 * visible only for the compact layout.
	 */
	public void autoHPadding(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.fitLinesToScreen();
						updatePaddingText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void cls(View v) {
		finish();
	}

	/**
	 * Checks the custom button tentatively and explains the feature. Dismissing the dialog
	 * restores the current font's button, while confirming starts the background font scan behind
	 * a waiting dialog.
	 */
	public void custom(View v) {
		sserifButton.setChecked(false);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(true);
		embedButton.setChecked(false);
		new MessageDialog(this, getString(ResourceIds.customfont),
				getString(ResourceIds.custom_desc), getString(ResourceIds.cont),
				true, true) {
			@Override
			public void onDismissed() {
				customButton.setChecked(false);
				selectCurrentFontButton();
			}

			@Override
			public void onConfirmed() {
				AppUtils.showWaitingDialog(FontSetupActivity3.this,
						new OnShowListener() {
							@Override
							public void onShow(final DialogInterface arg0) {
								scanFontFilesInBackground(arg0);
							}
						});
			}
		}.resizeDialog();

	}

	/**
	 * Does not change the font itself. When embedded fonts exist, it passes the embedfont2 text to
	 * BackupUtils.promptInstall. Then, after 300 ms, it unchecks embed and re-checks the current
	 * font's button.
	 */
	public void embed(View v) {
		if (TextPageView.fontMap.size() > 0) {
			BackupUtils.promptInstall(
					FontSetupActivity3.this,
					getString(ResourceIds.embedfont2));
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				embedButton.setChecked(false);
				selectCurrentFontButton();
			}
		}, 300);
	}

	/**
	 * In landscape the vertical reverse animations are used, and in portrait the horizontal ones.
	 */
	public void fontSetup(View v) {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipin_reverse_y));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipout_reverse_y));
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipin_reverse));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipout_reverse));
		}
		flipper.showNext();
		// onCreate restores this index with setDisplayedChild, so the screen reopens on the same
		// page.
		MainActivity.fontSetupPage = 0;
	}

	/**
	 * Each tap narrows letter width by a step of 0.05; fontWP widens it by the same step.
	 */
	public void fontWM(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustTextWidth(-0.05f);
						updateLetterWidthText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void fontWP(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustTextWidth(0.05f);
						updateLetterWidthText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	/**
	 * The help page opens with CLEAR_TOP and without a transition animation.
	 */
	public void goHelp(View v) {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/font-setup"));
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(in);
	}

	/**
	 * Unchecks the other buttons before the waiting dialog appears. The font applied depends on
	 * TextPageView.dirty, matching the labels chosen in initFontButtons.
	 */
	public void hui(View v) {
		sserifButton.setChecked(false);
		huiButton.setChecked(true);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (TextPageView.dirty)
							TextRecycleViewActivity.instance.setSerifFont();
						else
							TextRecycleViewActivity.instance.setHuiFont();
						// An empty name always takes the reset branch, so the custom typeface
						// falls back to the default whenever a built-in font is chosen.
						resetTypefaceUnlessCustom("");
						updateFontSizeText();
						updateLineSpaceText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void lineSetup(View v) {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipin_y));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipout_y));
		} else {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipin));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					AnimationIds.flipout));
		}
		flipper.showNext();
		// Page 1 is the line page. onWindowFocusChanged calls this for a go-line request only
		// while page 0 is recorded.
		MainActivity.fontSetupPage = 1;
	}

	/**
	 * Steps by negative TextPageView.columnCount through adjustTextSize and refreshes the padding
	 * labels; plusPadding uses the positive step.
	 */
	public void minusPadding(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance
								.adjustTextSize(-TextPageView.columnCount);
						updatePaddingText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	/**
	 * Steps adjustPadding by negative columnCount; plusPaddingH applies the positive step.
	 */
	public void minusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustPadding(-TextPageView.columnCount);
						updatePaddingText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});

	}

	/**
	 * Changes text size by one step down; plusSize mirrors it with +1.
	 */
	public void minusSize(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeTextSize(-1);
						updateFontSizeText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	/**
	 * Passing false to adjustLineSpacing narrows the spacing; plusSpace passes true.
	 */
	public void minusSpace(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustLineSpacing(false);
						updateLineSpaceText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every setting comes from this activity instance, so without it the screen shows a toast
		// and closes before any layout is set.
		if (TextRecycleViewActivity.instance == null) {
			Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		AppUtils.applyEdgeToEdgeTheme(this, true);
		setContentView(LayoutIds.fontactivity);
		decorView = getWindow().getDecorView();
		// A fullscreenMode above 0 hides the status bar. Mode 2 also hides navigation again each
		// time the system reveals it.
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2)
				decorView
						.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
								}
							}
						});
		}

		// Fonts are loaded first and missing typefaces are filled with platform defaults. This
		// gives the button styling and the custom-typeface fallback non-null values.
		TextPageView.loadFonts(this);
		if (TextPageView.sansTypeface == null)
			TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF,
					Typeface.NORMAL);
		if (TextPageView.defaultTypeface == null)
			TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT,
					Typeface.NORMAL);
		if (TextPageView.customTypeface == null) {
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}

		fontSizeView = (TextView) findViewById(ViewIds.fontSize);
		lineSpaceView = (TextView) findViewById(ViewIds.lineS);
		letterWidthView = (TextView) findViewById(ViewIds.letterW);
		wordPaddingView = (TextView) findViewById(ViewIds.wpadding);
		hPaddingView = (TextView) findViewById(ViewIds.hpadding);

		View autopadButton = findViewById(ViewIds.autopad);
		if (TextRecycleViewActivity.instance.usesCompactLayout()) {
			autopadButton.setVisibility(View.VISIBLE);
		}
		// Labels are squeezed to 80% width for English when MainActivity.screenSize is below 10.
		if (AppUtils.getAppLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())
				&& MainActivity.screenSize < 10) {
			fontSizeView.setTextScaleX(0.8f);
			lineSpaceView.setTextScaleX(0.8f);
			letterWidthView.setTextScaleX(0.8f);
			wordPaddingView.setTextScaleX(0.8f);
			hPaddingView.setTextScaleX(0.8f);
		}
		// The labels are filled before the buttons. Later refreshes go through the same update
		// methods.
		updateFontSizeText();
		updateLineSpaceText();
		updateLetterWidthText();
		updatePaddingText();

		// Must run before any click handler, since the handlers and selectCurrentFontButton use
		// the button fields it sets.
		initFontButtons();
		// Only flags that are true are applied; false flags leave each check box in its layout
		// state.
		if (TextRecycleViewActivity.instance.bold) {
			CheckBox bold = (CheckBox) findViewById(ViewIds.bold);
			bold.setChecked(true);
		}
		if (TextRecycleViewActivity.instance.italic) {
			CheckBox italic = (CheckBox) findViewById(ViewIds.italic);
			italic.setChecked(true);
		}
		if (TextRecycleViewActivity.instance.shadow) {
			CheckBox shadow = (CheckBox) findViewById(ViewIds.shadow);
			shadow.setChecked(true);
		}
		if (TextRecycleViewActivity.instance.underline) {
			CheckBox underline = (CheckBox) findViewById(ViewIds.underline);
			underline.setChecked(true);
		}

		// flipper is set and the saved page restored only when this view is a ViewFlipper.
		// onWindowFocusChanged checks it for null before flipping.
		final View fl = findViewById(ViewIds.flipper2);
		if (fl instanceof ViewFlipper) {
			flipper = (ViewFlipper) fl;
			int last = MainActivity.fontSetupPage;
			flipper.setDisplayedChild(last);
		}

		// Showing the box here lets startAd place the banner in it on focus gain.
		if (MainActivity.adMode == 1) {
			adBox = (ViewGroup) findViewById(ViewIds.adbox);
			adBox.setVisibility(View.VISIBLE);
		}
		View v = findViewById(ViewIds.move);
		if (v != null) {
			v.setBackgroundResource(AppUtils.getMainButtonResource());
		}
		v = findViewById(ViewIds.move2);
		if (v != null) {
			v.setBackgroundResource(AppUtils.getAccentDrawable());
		}
		// Read once here and cleared after use in onWindowFocusChanged.
		goLine = this.getIntent().getBooleanExtra("go-line", false);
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
	public void onPause() {
		super.onPause();
		// Preferences are saved whenever the screen loses the foreground, so changes persist
		// without an explicit save.
		MainActivity.savePreferences(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation, brightness and immersive flags are reapplied on each resume.
		BackupUtils.applyOrientation(this, TextRecycleViewActivity.instance);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		if (MainActivity.fullscreenMode == 2)
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

	}

	/**
	 * Focus gain restarts the banner and serves a pending go-line request once. Focus loss cancels
	 * and drops the banner.
	 */
	@Override
	public void onWindowFocusChanged(boolean f) {
		if (f) {
			startAd();
			if (goLine) {
				goLine = false;
				// Flips only from the font page, so a restored line page is not flipped away.
				if (MainActivity.fontSetupPage == 0 && flipper != null) {
					lineSetup(null);
				}
			}
		} else {
			if (adController != null) {
				adController.cancelPending();
				adController = null;
			}
		}
	}

	/**
	 * Like hui but without unchecking the other buttons; the dirty flag picks mono or pen.
	 */
	public void pen(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {

			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (TextPageView.dirty)
							TextRecycleViewActivity.instance.setMonoFont();
						else
							TextRecycleViewActivity.instance.setPenFont();
						resetTypefaceUnlessCustom("");
						updateFontSizeText();
						updateLineSpaceText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});

	}

	public void plusPadding(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustTextSize(TextPageView.columnCount);
						updatePaddingText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void plusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustPadding(TextPageView.columnCount);
						updatePaddingText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void plusSize(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.changeTextSize(1);
						updateFontSizeText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void plusSpace(View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.adjustLineSpacing(true);
						updateLineSpaceText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	/**
	 * v is captured so that the check box state is read when the posted runnable runs, after the
	 * dialog is shown.
	 */
	public void setBold(final View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setBold(((CheckBox) v).isChecked(), true);
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void setItalic(final View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setItalic(((CheckBox) v).isChecked(), true);
						AppUtils.dismissQuietly(arg0);

					}
				});
			}
		});
	}

	public void setShadow(final View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setShadow(((CheckBox) v).isChecked(), -1, true);
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	public void setUnderline(final View v) {
		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setUnderline(((CheckBox) v).isChecked(), true);
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});
	}

	/**
	 * Unchecks the other buttons before the waiting dialog, then applies sans serif and drops the
	 * custom typeface.
	 */
	public void sserif(View v) {
		sserifButton.setChecked(true);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);

		AppUtils.showWaitingDialog(this, new OnShowListener() {
			@Override
			public void onShow(DialogInterface arg0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextRecycleViewActivity.instance.setSansFont();
						resetTypefaceUnlessCustom("");
						updateFontSizeText();
						updateLineSpaceText();
						AppUtils.dismissQuietly(arg0);
					}
				});
			}
		});

	}

	/**
	 * Cancels any existing controller's pending work before replacing it. In any other adMode the
	 * old reference is kept but stays cancelled.
	 */
	public void startAd() {
		if (adController != null) {
			adController.cancelPending();
		}
		if (MainActivity.adMode == 1) {
			adController = AdBanner.getInstance(this, adBox, true);
			adController.refreshAndRun();
		}
	}
}
