/*
 * Lets the user change how TextViewActivity.instance.pageView draws text: font family, size, line
 * spacing, letter width, padding, and bold, italic, shadow and underline, with labels echoing the
 * current values. Most buttons show a waiting dialog; once it is shown they post the change to
 * handler, which updates the page view, refreshes the labels and dismisses the dialog. Choosing a
 * custom font goes through a confirm dialog, a background scan of external storage, a sorted
 * FontPickerDialog and finally ApplyFontRunnable. The screen shares static state with TextPageView
 * and MainActivity, such as the typefaces, flipperPage, fullscreenMode and adMode.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class FontSetupActivity extends Activity {

	/**
	 * Created with no Looper argument while the activity is being built on the main thread, so
	 * every posted task runs on the UI thread after the current message, which is after the
	 * waiting dialog's show callback returns.
	 */
	Handler handler = new Handler();

	TextView fontSizeText;
	TextView lineSpaceText;
	TextView letterWidthText;
	TextView paddingText;
	TextView hPaddingText;

	RadioButton sserifButton;
	RadioButton huiButton;
	RadioButton penButton;
	RadioButton customButton;
	RadioButton embedButton;

	ViewFlipper flipper;

	View decorView;

	AdBanner adBanner;
	ViewGroup adBox;

	/**
	 * Each label is its resource text followed by the current value in parentheses, so a value of
	 * 12 is shown as "(12)" after the text.
	 */
	private void updateLetterWidthLabel() {
		letterWidthText.setText(getText(app.resources.ResourceIds.fontw) + "(" + TextViewActivity.instance.pageView.getMyLetterWidth() + ")");
	}

	void updateLineSpaceLabel() {
		lineSpaceText.setText(getText(app.resources.ResourceIds.linespace) + "(" + TextViewActivity.instance.pageView.getMyLineSpace() + ")");
	}

	private void updatePaddingLabels() {
		paddingText.setText(getText(app.resources.ResourceIds.padding) + "(" + TextViewActivity.instance.pageView.getMyPadding() + ")");
		hPaddingText.setText(getText(app.resources.ResourceIds.hpadding) + "(" + TextViewActivity.instance.pageView.getHPadding() + ")");
	}

	void updateFontSizeLabel() {
		fontSizeText.setText(getText(app.resources.ResourceIds.fontsize) + "(" + TextViewActivity.instance.pageView.getMyFontSize() + ")");
	}

	// Recursively collects the files whose lower-cased name ends with either extension.
	static void collectFontFiles(File folder, String ext1, String ext2, ArrayList outlist) {
		// listFiles returns null for a folder that cannot be read or is not a directory; that
		// branch is then skipped rather than failing the whole scan.
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// Recurses into every subdirectory at any depth and adds to the same list, so
				// results come out in directory walk order until they are sorted.
				collectFontFiles(child, ext1, ext2, outlist);
				continue;
			}
			// Lower-casing lets "A.TTF" match ".ttf", so the extensions passed in must already be
			// lower case.
			String name = child.getName().toLowerCase();
			if (name.endsWith(ext1) || name.endsWith(ext2)) {
				outlist.add(child);
			}
		}
	}

	/**
	 * Any type except "custom" resets customTypeface to defaultTypeface; the sans, hui and pen
	 * handlers pass "", so they always reset it.
	 */
	private void applyDefaultTypeface(String typeface) {
		if (!typeface.equals("custom")) {
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}
	}

	/**
	 * Looks the radios up again on every call and stores them in fields; selectCurrentRadio relies
	 * on those fields, so this must run first, as onCreate does.
	 */
	void initRadioButtons() {
		String type = TextViewActivity.instance.pageView.getTypeFace();

		sserifButton = (RadioButton) findViewById(app.resources.ViewIds.sserif);
		sserifButton.setTypeface(TextPageView.sansTypeface);

		huiButton = (RadioButton) findViewById(app.resources.ViewIds.hui);
		penButton = (RadioButton) findViewById(app.resources.ViewIds.pen);
		customButton = (RadioButton) findViewById(app.resources.ViewIds.custom);
		embedButton = (RadioButton) findViewById(app.resources.ViewIds.embed);

		// The embed radio is only ever made visible here, when fontMap holds at least one entry;
		// it is never hidden again.
		if (TextPageView.fontMap.size() > 0) {
			embedButton.setVisibility(View.VISIBLE);
		}

		RadioButton activeRadio = null;

		// TextPageView.dirty picks which pair the two middle radios stand for: hui and pen when
		// false, serif and mono when true; the hui and pen handlers branch on the same flag.
		if (!TextPageView.dirty) {
			huiButton.setTypeface(TextPageView.fontDefaultJp);
			huiButton.setText(getString(app.resources.ResourceIds.hui));
			penButton.setTypeface(TextPageView.boldTypeface);
			penButton.setText(getString(app.resources.ResourceIds.pen));
		} else {
			huiButton.setTypeface(TextPageView.serifTypeface);
			huiButton.setText(getString(app.resources.ResourceIds.serif));
			penButton.setTypeface(TextPageView.monoTypeface);
			penButton.setText(getString(app.resources.ResourceIds.mono));
			penButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

		// Compares by reference: if either loaded typeface is the very same object as
		// defaultTypeface, the fontloadfail2 message is shown.
		if (TextPageView.fontDefaultJp == TextPageView.defaultTypeface || TextPageView.boldTypeface == TextPageView.defaultTypeface) {
			Toast.makeText(this, getString(app.resources.ResourceIds.fontloadfail2), Toast.LENGTH_LONG).show();
		}
		applyDefaultTypeface(type);

		// Maps the page view's type name to a radio; "embed" is matched by prefix, so a name like
		// "embed2" checks the embed radio, and any unmatched name, including "", falls back to the
		// sans-serif radio.
		if (type.equals("pen") || type.equals("mono")) {
			activeRadio = penButton;
		} else if (type.equals("hui") || type.equals("serif")) {
			activeRadio = huiButton;
		} else if (type.equals("custom")) {
			activeRadio = customButton;
		} else if (type.startsWith("embed")) {
			activeRadio = embedButton;
		}

		if (activeRadio == null) {
			activeRadio = sserifButton;
		}
		activeRadio.setChecked(true);
	}

	private void onNoCustomFont() {
		customButton.setChecked(false);
		selectCurrentRadio();
		Toast.makeText(this, getString(app.resources.ResourceIds.nocustom), Toast.LENGTH_SHORT).show();
	}

	private void showFontList(ArrayList list) {
		showCustomFontDialog(list);
	}

	/**
	 * Called from the task handed to AppUtils.runInBackground, and all UI work goes back through
	 * runOnUiThread.
	 */
	private void scanFontFiles(final DialogInterface di) {
		ArrayList fontFiles = new ArrayList();
		try {
			File storage = Environment.getExternalStorageDirectory();
			collectFontFiles(storage, ".ttf", ".otf", fontFiles);
		} finally {
			// Dismissing in finally closes the waiting dialog even if walking the storage tree
			// throws.
			AppUtils.dismissQuietly(di);
		}
		// With no .ttf or .otf files found, onNoCustomFont unchecks the custom radio, restores the
		// current one and shows a short toast.
		if (fontFiles.size() == 0) {
			runOnUiThread(() -> onNoCustomFont());
			return;
		} else {
			// Sorted newest first, so the most recently modified font is listed right after the
			// basic-font entry.
			Collections.sort(fontFiles, new FileDateComparator(this));
		}
		runOnUiThread(() -> showFontList(fontFiles));
	}

	private void scanFontFilesWithDialog(final DialogInterface di) {
		AppUtils.runInBackground(() -> scanFontFiles(di), this);
	}

	void selectCurrentRadio() {

		String t = TextViewActivity.instance.pageView.getTypeFace();

		RadioButton selectedRadio = null;
		if (t.equals("pen") || t.equals("mono")) {
			selectedRadio = penButton;
		} else if (t.equals("hui") || t.equals("serif")) {
			selectedRadio = huiButton;
		} else if (t.equals("custom")) {
			selectedRadio = customButton;
		} else if (t.startsWith("embed")) {
			selectedRadio = embedButton;
		}

		if (selectedRadio == null) {
			selectedRadio = sserifButton;
		}

		selectedRadio.setChecked(true);
	}

	private void showCustomFontDialog(final List fontfiles) {

		// One slot more than there are files, because slot 0 holds the basic font; two files give
		// three items.
		String[] items = new String[fontfiles.size() + 1];

		String basicFont = "(" + getString(app.resources.ResourceIds.basicfont) + ")";

		items[0] = basicFont;

		int i = 1;
		for (Iterator iter = fontfiles.iterator(); iter.hasNext(); i++) {
			File file = (File) iter.next();
			items[i] = file.getName();
		}

		// The picker always opens with the basic-font entry selected, whatever custom font is in
		// use.
		int initialSelection = 0;

		FontPickerDialog d = new FontPickerDialog(this, this, getString(app.resources.ResourceIds.customfont), items, initialSelection, fontfiles);
		d.show();
	}

	public void cls(View view) {
		finish();
	}

	/**
	 * Checks only the custom radio by hand; if the description dialog is dismissed, the radio goes
	 * back to the one matching the page view's current type.
	 */
	public void custom(View view) {
		sserifButton.setChecked(false);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(true);
		embedButton.setChecked(false);

		MessageDialog d = new MessageDialog(this, getString(app.resources.ResourceIds.customfont), getString(app.resources.ResourceIds.custom_desc), getString(app.resources.ResourceIds.cont), true, true) {
			@Override
			public void onDismissed() {
				customButton.setChecked(false);
				selectCurrentRadio();
			}

			@Override
			public void onConfirmed() {
				// Confirming starts the scan only once the waiting dialog is shown, so the dialog
				// is visible while the scan runs and the scan closes it.
				AppUtils.showWaitingDialog(FontSetupActivity.this, new android.content.DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface di) {
						scanFontFilesWithDialog(di);
					}
				});
			}
		};
		d.resizeDialog();
	}

	/**
	 * The embed radio never applies a font itself; with embedded fonts present it only shows the
	 * install prompt.
	 */
	public void embed(View view) {
		if (TextPageView.fontMap.size() > 0) {
			BackupUtils.promptInstall(this, getString(app.resources.ResourceIds.embedfont2));
		}

		// After 300 ms the embed radio is unchecked and the radio for the actual current type is
		// checked again, so the buttons keep matching the page view.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				embedButton.setChecked(false);
				selectCurrentRadio();
			}
		}, 300);
	}

	/**
	 * Landscape uses the "_y" animations, portrait the plain ones; the page index saved afterwards
	 * is what onCreate passes to setDisplayedChild next time.
	 */
	public void fontSetup(View view) {

		Animation in = null;
		Animation out = null;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipin_reverse_y);
			out = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipout_reverse_y);
		} else {
			in = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipin_reverse);
			out = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipout_reverse);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();

		MainActivity.flipperPage = 0;
	}

	public void fontWM(View view) {
		// Waiting-dialog pattern shared by most buttons below: once the dialog is shown, post the
		// change so it runs in a later UI message, refresh the affected label, then dismiss the
		// dialog.
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// Narrows letters by a step of 0.05; fontWP widens them by the same step.
						TextViewActivity.instance.pageView.adjustLetterWidth(-0.05f);
						updateLetterWidthLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void fontWP(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.adjustLetterWidth(0.05f);
						updateLetterWidthLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void goHelp(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/fontsetup"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void hui(View view) {
		sserifButton.setChecked(false);
		huiButton.setChecked(true);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);

		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// Applies serif when dirty is set and hui otherwise, matching the label
						// initRadioButtons gave this radio.
						if (TextPageView.dirty) {
							TextViewActivity.instance.pageView.setSerifFont();
						} else {
							TextViewActivity.instance.pageView.setHuiFont();
						}
						applyDefaultTypeface("");
						// Only the size and line-space labels are refreshed after a font change;
						// letter width and padding keep their text.
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void lineSetup(View view) {

		Animation in = null;
		Animation out = null;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipin_y);
			out = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipout_y);
		} else {
			in = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipin);
			out = AnimationUtils.loadAnimation(this, app.resources.AnimationIds.flipout);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();
		MainActivity.flipperPage = 1;
	}

	public void minusPadding(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// The argument is a signed step of one padding_unit in pixels, so a 10 px
						// unit passes -10; plusPadding passes +10.
						int deltaLeft = -1 * getResources().getDimensionPixelSize(app.resources.DimenIds.padding_unit);
						TextViewActivity.instance.pageView.setLeftPadding(deltaLeft);
						updatePaddingLabels();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void minusPaddingH(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						int deltaTop = -1 * getResources().getDimensionPixelSize(app.resources.DimenIds.padding_unit);
						// This vertical variant changes top padding but refreshes the same two
						// padding labels.
						TextViewActivity.instance.pageView.setTopPadding(deltaTop);
						updatePaddingLabels();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void minusSize(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// One step down; plusSize passes 1 for one step up.
						TextViewActivity.instance.pageView.adjustTextSize(-1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void minusSpace(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// false shrinks the line spacing one step; plusSpace passes true to grow
						// it.
						TextViewActivity.instance.pageView.adjustLineSpace(false);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextViewActivity parent = TextViewActivity.instance;
		// Everything on this screen reads and writes the text activity's page view, so without it
		// the screen shows a toast and finishes before any layout is set.
		if (parent == null || parent.pageView == null) {
			Toast.makeText(this, app.resources.ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		AppUtils.applyEdgeToEdgeTheme(this, true);

		setContentView(app.resources.LayoutIds.fontactivity);

		decorView = getWindow().getDecorView();

		// fullscreenMode 1 only hides the status bar; mode 2 also hides navigation again, in
		// immersive sticky mode, each time the navigation bit shows up as cleared.
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		// Fallbacks run after loadFonts so that the sans, default and custom typefaces are never
		// null when initRadioButtons and the font handlers use them.
		TextPageView.loadFonts(this);

		if (TextPageView.sansTypeface == null) {
			TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		}

		if (TextPageView.defaultTypeface == null) {
			TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		}

		if (TextPageView.customTypeface == null) {
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}

		fontSizeText = (TextView) findViewById(app.resources.ViewIds.fontSize);
		lineSpaceText = (TextView) findViewById(app.resources.ViewIds.lineS);
		letterWidthText = (TextView) findViewById(app.resources.ViewIds.letterW);
		paddingText = (TextView) findViewById(app.resources.ViewIds.wpadding);
		hPaddingText = (TextView) findViewById(app.resources.ViewIds.hpadding);

		// Only for English text on a screenSize below 10, all five labels are squeezed to 80%
		// width.
		if (AppUtils.getAppLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			if (MainActivity.screenSize < 10) {
				fontSizeText.setTextScaleX(0.8f);
				lineSpaceText.setTextScaleX(0.8f);
				letterWidthText.setTextScaleX(0.8f);
				paddingText.setTextScaleX(0.8f);
				hPaddingText.setTextScaleX(0.8f);
			}
		}

		// Labels and radios are filled before the checkboxes, and every one reads its state from
		// the page view rather than from saved instance state.
		updateFontSizeLabel();
		updateLineSpaceLabel();
		updateLetterWidthLabel();
		updatePaddingLabels();

		initRadioButtons();

		if (TextViewActivity.instance.pageView.isBold()) {
			((CheckBox) findViewById(app.resources.ViewIds.bold)).setChecked(true);
		}
		if (TextViewActivity.instance.pageView.isItalic()) {
			((CheckBox) findViewById(app.resources.ViewIds.italic)).setChecked(true);
		}
		if (TextViewActivity.instance.pageView.isShadow()) {
			((CheckBox) findViewById(app.resources.ViewIds.shadow)).setChecked(true);
		}
		if (TextViewActivity.instance.pageView.isUnderline()) {
			((CheckBox) findViewById(app.resources.ViewIds.underline)).setChecked(true);
		}

		View root = findViewById(app.resources.ViewIds.flipper2);
		// The flipper field is set only when the view really is a ViewFlipper, and it is then
		// restored to the last page chosen by fontSetup or lineSetup.
		if (root instanceof ViewFlipper) {
			flipper = (ViewFlipper) root;
			flipper.setDisplayedChild(MainActivity.flipperPage);
		}

		View move = findViewById(app.resources.ViewIds.move);
		if (move != null) {
			move.setBackgroundResource(AppUtils.getMainButtonResource());
		}

		move = findViewById(app.resources.ViewIds.move2);
		if (move != null) {
			move.setBackgroundResource(AppUtils.getAccentDrawable());
		}

		// adBox is looked up only when adMode is 1, which is also the only case in which startAd
		// uses it.
		if (MainActivity.adMode == 1) {
			adBox = (ViewGroup) findViewById(app.resources.ViewIds.adbox);
			adBox.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending ad work when the screen is torn down and drops the reference.
		if (adBanner != null) {
			adBanner.cancelPending();
			adBanner = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Preferences are saved on every pause, so changes made here persist even if the activity
		// is never resumed.
		MainActivity.savePreferences(this);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Orientation, brightness and immersive flags are applied again on each resume, because
		// another screen may have changed them in the meantime.
		BackupUtils.applyOrientation(this, TextViewActivity.instance);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		if (MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Ads run only while the window has focus; losing focus cancels the banner and clears the
		// field, so the next focus gain builds a new one.
		if (hasFocus) {
			startAd();
		} else {

			if (adBanner != null) {
				adBanner.cancelPending();
				adBanner = null;
			}
		}
	}

	public void pen(View view) {
		sserifButton.setChecked(false);
		huiButton.setChecked(false);
		penButton.setChecked(true);
		customButton.setChecked(false);
		embedButton.setChecked(false);

		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// Applies mono when dirty is set and pen otherwise, matching the label
						// initRadioButtons gave this radio.
						if (TextPageView.dirty) {
							TextViewActivity.instance.pageView.setMonoFont();
						} else {
							TextViewActivity.instance.pageView.setPenFont();
						}
						applyDefaultTypeface("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void plusPadding(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						int deltaLeft = getResources().getDimensionPixelSize(app.resources.DimenIds.padding_unit);
						TextViewActivity.instance.pageView.setLeftPadding(deltaLeft);
						updatePaddingLabels();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void plusPaddingH(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						int deltaTop = getResources().getDimensionPixelSize(app.resources.DimenIds.padding_unit);
						TextViewActivity.instance.pageView.setTopPadding(deltaTop);
						updatePaddingLabels();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void plusSize(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.adjustTextSize(1);
						updateFontSizeLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void plusSpace(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.adjustLineSpace(true);
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void setBold(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					public void run() {
						// The checkbox state is read when the posted task runs, after the tap has
						// already toggled it, so the new state is what gets applied.
						TextViewActivity.instance.pageView.setBoldText(((CheckBox) view).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setItalic(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.setItalic(((CheckBox) view).isChecked(), true);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setShadow(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.setShadow(((CheckBox) view).isChecked(), -1.0f);
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void setUnderline(View view) {
		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface di) {
				handler.post(new Runnable() {
					public void run() {
						TextViewActivity.instance.pageView.setUnderline(((CheckBox) view).isChecked());
						AppUtils.dismissQuietly(di);
					}
				});
			}
		});
	}

	public void sserif(View view) {
		sserifButton.setChecked(true);
		huiButton.setChecked(false);
		penButton.setChecked(false);
		customButton.setChecked(false);
		embedButton.setChecked(false);

		AppUtils.showWaitingDialog(this, new android.content.DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// Unlike hui and pen, this has no dirty branch and always applies the sans
						// font.
						TextViewActivity.instance.pageView.setSansFont();
						applyDefaultTypeface("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissQuietly(dialog);
					}
				});
			}
		});
	}

	public void startAd() {

		// Cancels any banner that is still active before building a new one, so at most one banner
		// is held at a time.
		if (adBanner != null) {
			adBanner.cancelPending();
		}

		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.getInstance(this, adBox, true);
			adBanner.refreshAndRun();
		}
	}
}
