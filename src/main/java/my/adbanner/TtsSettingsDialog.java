/*
 * Builds and runs the text-to-speech settings dialog that the two reader activities open before
 * reading aloud: speed, language and start position, plus a settings menu and an optional ad
 * banner. The constructor builds the inner TtsDialog first, which fills the shared view fields,
 * and then hands a ListLoadListener to the activity. When the language list arrives, the listener
 * enables the action buttons and fills the language chooser. The execute buttons call
 * saveSettings, which writes MainActivity.ttsPrefs as "speed:startPos:skipSpecial:flags" and
 * starts speech on whichever activity type is hosting. Choosers are either spinners or buttons
 * that open popup choice dialogs, picked by useButtons.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.ColorIds;

public class TtsSettingsDialog {

	/**
	 * listItems holds the language names from the last loaded list and stays empty until then, so
	 * its size tells whether loading has finished; startPosItems mirrors the start-position labels
	 * in button mode so a label can be turned back into an index.
	 */
	private ArrayList listItems, startPosItems;
	TextView descText, autoNextLabel, speedLabel, actionText;
	ViewGroup adBox;
	View mainButton;
	View autoNextView;
	Spinner langSpinner, startPosSpinner;
	Button langButton, startPosButton;
	SeekBar speedBar;
	/**
	 * popupDialog is the open choice popup in button mode; each opener dismisses the previous one
	 * first, so at most one is tracked.
	 */
	Dialog dialog, popupDialog;
	View bottomButton;
	View faqView;
	View.OnClickListener faqListener;
	String title;
	boolean useButtons;
	Activity activity;


	/**
	 * Return the index of the language that matches the app locale
	 * @param list the list of available TTS languages
	 * @param context used to resolve the language names
	 * @return index into list of the matching language, or 0
	 */
	static int findLanguageIndex(List list, Context context) {
		int lix;

		// Picks a language by app country: KR maps to Korean, JP to Japanese, CN or TW to Chinese,
		// and anything else to English; each is found by its localized name in the list.
		String currentCountry = AppUtils.getAppLocale().getCountry();
		// Locks on the list itself, the same lock the load listener holds while it reads the list.
		synchronized (list) {
			String matchKorean = Locale.KOREA.getCountry();
			String matchJapan = Locale.JAPAN.getCountry();
			String matchChinese = Locale.CHINA.getCountry();
			if (matchKorean.equals(currentCountry)) {
				lix = list.indexOf(context.getString(ResourceIds.korean));
			} else if (matchJapan.equals(currentCountry)) {
				lix = list.indexOf(context.getString(ResourceIds.japanese));
			} else if (matchChinese.equals(currentCountry) || Locale.TAIWAN.getCountry().equals(currentCountry)) {
				lix = list.indexOf(context.getString(ResourceIds.chinese));
			} else {
				lix = list.indexOf(context.getString(ResourceIds.english));
			}

			// A missing name gives indexOf -1, which falls back to the first entry.
			if (lix < 0) lix = 0;
		}

		return lix;
	}

	/**
	 * Returns the integer before the first dot of the package's versionName, e.g. "25.1.2" gives
	 * 25; a missing package, a name without a dot (substring end -1 throws) or a non-numeric
	 * prefix is caught and gives 0.
	 */
	static int getPackageMajorVersion(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			String vn = info.versionName;
			if (vn != null) {
				vn = vn.substring(0, vn.indexOf('.'));
				return Integer.parseInt(vn);
			}
		} catch (Exception ignored) {}

		return 0;
	}

	/**
	 * Shows the stored speed, then keeps the speed field in step with the bar so saveSettings can
	 * write it.
	 */
	private void initSpeedBar() {
		updateSpeedLabel();
		speedBar.setProgress(speed);
		speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				speed = progress;
				updateSpeedLabel();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void updateSpeedLabel() {
		// Shown rate is (speed + 2) / 5, e.g. progress 3 gives 1.0 and progress 0 gives 0.4.
		speedLabel.setText(activity.getString(ResourceIds.speed_suffix).replace("{0}", String.valueOf((float) (speed + 2) / 5)));
	}

	/**
	 * Seek bar progress, read from field 0 of ttsPrefs in the constructor and written back there
	 * by saveSettings.
	 */
	private int speed;
	/**
	 * Index into the start-position labels; the spinner listener updates it in spinner mode, and
	 * saveSettings derives it from the button text in button mode.
	 */
	private int  startPos;
	/**
	 * Zero-based positions offered as start points; labels show each value plus one.
	 */
	private int[]  startPosValues;

    /**
     * Shows an information dialog only when the default engine is the Google TTS package with
     * major version above 24 and BackupUtils.languageIndex maps the current voice language to 0;
     * any exception while checking skips the dialog.
     */
    static void checkGoogleTtsVersion(final Activity activity, TextToSpeech tts) {
		try {
			String engine = tts.getDefaultEngine();
			if (!"com.google.android.tts".equals(engine) || getPackageMajorVersion(activity, engine) <= 24) {
				return;
			}
			if (BackupUtils.languageIndex(tts.getLanguage()) != 0) {
				return;
			}
		} catch (Exception ignored) {
			return;
		}

		MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.ttsvoice),
				activity.getString(ResourceIds.ttsvoice_desc),
				activity.getString(ResourceIds.info),false, true, true,
				null, false) {
			// Both handlers set bit 0x80000 in shownFlags unless the show-again box is unchecked,
			// and both callers in saveSettings skip this check once that bit is set.
			@Override
			public void onDismissed() {
				if (!isShowAgainUnchecked()) {
					MainActivity.shownFlags |= 0x80000;
					MainActivity.savePreferences(activity);
				}
			}

			@Override
			public void onConfirmed() {
				if (!isShowAgainUnchecked()) {
					MainActivity.shownFlags |= 0x80000;
					MainActivity.savePreferences(activity);
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/222292364802"));
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP|
						Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(i);
			}
		};
		dialog.resizeDialog();
	}

	/**
	 * Cancels any pending ad work, closes the popup chooser, then closes the main dialog; used by
	 * the cancel paths and by load failures.
	 */
	public void dismissAll() {
		if (adHelper != null) {
			adHelper.cancelPending();
			adHelper = null;
		}

		if (popupDialog != null) {
			AppUtils.dismissQuietly(popupDialog);
		}
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Callback the host activity invokes with the list of available TTS language names once the
	 * engine check finishes.
	 */
	interface ListLoadListener {
		void onLoaded(ArrayList list);
	}

	/**
	 * Button mode reads the language by finding the button's text in listItems, so a text not in
	 * the list stores -1.
	 */
	void saveSettings() {
		// Language
		MainActivity.lastLang = useButtons?listItems.indexOf(langButton.getText().toString()):langSpinner.getSelectedItemPosition();

		// Start position
		Object startPosObj;
		// ttsPrefs is "speed:startPos:skipSpecial:flags"
		String[] prefs = MainActivity.ttsPrefs.split(":");

		// Keeps only the flag bits that the 0x1e mask leaves, e.g. flags 0x41f become 0x401, so
		// the lock-screen bits survive; with fewer than four fields the flags become 0.
		int unused = 0;
		if (prefs.length>3) {
			int flags = Integer.parseInt(prefs[3]);
			unused = flags & ~0x1e; // ~(0x2 | 0xC | 0x10)
		}

		if (useButtons) {
			startPosObj = startPosButton.getText().toString();
			startPos = startPosItems.indexOf(startPosObj);
		} else {
			startPosObj = startPosSpinner.getSelectedItem();
		}

		// Field 2 is copied unchanged, so ttsPrefs must already have at least three fields here.
		MainActivity.ttsPrefs = speed + ":" + startPos + ":" + prefs[2] + ":" + unused;
		MainActivity.savePreferences(activity);

		// The startpos5 label starts from the top of the visible page or line, startpos4 starts
		// without the true flag, and every other label starts at its listed position.
		boolean matchBeginning = false;
		if (activity.getString(ResourceIds.startpos5).equals(startPosObj)) {
			matchBeginning = true;
		}
		if (activity instanceof TextViewActivity) {
			TextViewActivity tva = (TextViewActivity) activity;
			// Speech starts only when the activity reports that TTS is ready; otherwise the saved
			// preferences are the only effect.
			if (tva.prepareTts()) {
				tva.ttsPlaying = true;
				tva.ttsPaused = false;
				if (matchBeginning) {
					tva.savedPage = tva.pageView.getVisibleFirst();
					tva.savedLine = 0;
				} else {
					if (activity.getString(ResourceIds.startpos4).equals(startPosObj)) {
						tva.pageView.startSpeech(false, null);
					} else {
						tva.pageView.startSpeech(true, null);
					}
				}
				tva.startTts();
				// Clears the pending touch action after speech starts.
				tva.touchAction = null;

				if ((MainActivity.shownFlags & 0x80000) == 0) {
                    checkGoogleTtsVersion(activity, TextPageView.tts);
				}
			}
		} else if (activity instanceof TextRecycleViewActivity) {
			TextRecycleViewActivity tra = (TextRecycleViewActivity) activity;
			if (tra.prepareTts()) {
				tra.ttsMode = true;
				tra.ttsRequested = true;
				tra.ttsPaused = false;
				if (matchBeginning) {
					// Begins at the first visible line with offset 0, passing -1 as the position.
					tra.ttsStartLine = tra.getVisibleFirst();
					tra.ttsStartOffset = 0;
					tra.startTtsReading(false, -1, null);
				} else {
					if (activity.getString(ResourceIds.startpos4).equals(startPosObj)) {
						tra.startTtsReading(false, startPosValues[0], null);
					} else {
						tra.startTtsReading(true, startPosValues[startPos], null);
					}
				}
				tra.startTts();
				// Drops the activity's reference to this settings dialog once reading has started.
				tra.ttsSettings = null;

				if ((MainActivity.shownFlags & 0x80000) == 0) {
					checkGoogleTtsVersion(activity, TextRecycleViewActivity.tts);
				}
			}
		}
	}

	void populateLangSpinner(String[] finalArr, int currentLanguage) {
		ArrayAdapter dataAdapter;

		dataAdapter = new ArrayAdapter<>(activity, LayoutIds.simple_spinner, ViewIds.text1, finalArr);

		// When the second byte of themeFlags is 0x01, the alternate dropdown layout is used
		// instead of the default one.
		dataAdapter.setDropDownViewResource((MainActivity.themeFlags & 0xff00)==0x0100?LayoutIds.simple_spinner_dropdown_w:
				LayoutIds.simple_spinner_dropdown);

		langSpinner.setAdapter(dataAdapter);

		// Out-of-range indices, including the -1 a failed lookup can give, fall back to the first
		// language.
		if (currentLanguage<0 || currentLanguage>=finalArr.length) {
			currentLanguage = 0;
		}
		langSpinner.setSelection(currentLanguage);
	}

	/**
	 * Closes the dialog before saving and starting speech; spacingUnit is set by the caller to
	 * tell which button was used.
	 */
	void applyAndDismiss() {
		AppUtils.dismissQuietly(dialog);
		saveSettings();
	}

	/**
	 * With enabled true, turns the main button into execute (spacingUnit 1), shows the settings
	 * button and, if allowed, an auto-next button (spacingUnit 2); with false, the main button
	 * becomes a close button that dismisses everything.
	 */
	void setupActionButtons(boolean enabled) {
		if (enabled) {

			actionText.setText(ResourceIds.execute);
			View.OnClickListener listener1 =
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextViewView.spacingUnit = 1;
							applyAndDismiss();
						}
					};
			mainButton.setOnClickListener(listener1);

			bottomButton.setVisibility(View.VISIBLE);

			// Auto-next needs a negative autoNextBlocker and autoNextState with bit 31 clear
			// (masking with ~0xffff00 keeps the sign bit), and needs the full layout, since the
			// multi-window layout has no auto-next view.
			if (MainActivity.autoNextBlocker < 0 && (MainActivity.autoNextState & ~0xffff00) >= 0 && autoNextView != null) {
				autoNextView.setVisibility(View.VISIBLE);
				autoNextView.setBackgroundResource(AppUtils.getAccentDrawable());
				autoNextLabel.setText(ResourceIds.autonext);
				autoNextLabel.setTypeface(null, Typeface.BOLD);
				autoNextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextViewView.spacingUnit = 2;
						applyAndDismiss();
					}
				});
			} else {
				if (autoNextView != null) {
					autoNextView.setVisibility(View.GONE);
				}
				// With auto-next hidden, the settings button gets weight 2 so it takes the freed
				// width in its row.
				LinearLayout.LayoutParams mParam=(LinearLayout.LayoutParams)bottomButton.getLayoutParams();
				mParam.weight = 2;
				bottomButton.setLayoutParams(mParam);
			}

		} else {
			actionText.setText(ResourceIds.closefile);
			View.OnClickListener listener1 =
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAll();
						}
					};
			mainButton.setOnClickListener(listener1);
		}
	}

	/**
	 * Builds labels from startPosValues, then adds startpos4 unless listEntire, then startpos5
	 * last; e.g. values {4, 9} without listEntire give labels for 5 and 10, then startpos4, then
	 * startpos5.
	 */
	void populateStartPos(boolean listEntire) {
		String[] finalArr2;
		if (listEntire) {
			finalArr2 = new String[1+startPosValues.length];
			for (int i=0; i<startPosValues.length; i++) {
				finalArr2[i] = activity.getString(ResourceIds.startpos3).replace("{0}",
						String.valueOf(startPosValues[i] + 1));
			}
			finalArr2[finalArr2.length - 1] = activity.getString(ResourceIds.startpos5);
		} else {
			finalArr2 = new String[2+startPosValues.length];
			for (int i=0; i<startPosValues.length; i++) {
				finalArr2[i] = activity.getString(ResourceIds.startpos3).replace("{0}",
						String.valueOf(startPosValues[i] + 1));
			}
			finalArr2[finalArr2.length - 2] = activity.getString(ResourceIds.startpos4);
			finalArr2[finalArr2.length - 1] = activity.getString(ResourceIds.startpos5);
		}

		int lastPos = 0;
		if (MainActivity.ttsPrefs != null) {
			// The last chosen index comes from field 1 of ttsPrefs and is reset to 0 when it falls
			// outside the new label list.
			lastPos = Integer.parseInt(MainActivity.ttsPrefs.split(":")[1]);
			if (lastPos < 0 || lastPos >= finalArr2.length) {
				lastPos = 0;
			}
		}

		if (useButtons) {
			startPosItems.clear();
			for (String item : finalArr2) {
				startPosItems.add(item);
			}

			// The popup chooser receives the label array and the button, and is expected to write
			// the chosen label into the button, which saveSettings reads back.
			final String[] captured = finalArr2;
			startPosButton.setText(finalArr2[lastPos]);
			startPosButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDialog != null) {
						AppUtils.dismissQuietly(popupDialog);
					}
					popupDialog = BackupUtils.showChoiceDialog(activity, captured, startPosButton);
				}
			});

		} else {
			ArrayAdapter dataAdapter;
			dataAdapter = new ArrayAdapter<>(activity, LayoutIds.simple_spinner, ViewIds.text1, finalArr2);

			dataAdapter.setDropDownViewResource((MainActivity.themeFlags & 0xff00)==0x0100?LayoutIds.simple_spinner_dropdown_w:
					LayoutIds.simple_spinner_dropdown);

			startPosSpinner.setAdapter(dataAdapter);
			startPosSpinner.setSelection(lastPos);

			startPosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView adapterView, View view, int pos, long l) {
					startPos = pos;
				}

				@Override
				public void onNothingSelected(AdapterView adapterView) {
				}
			});
		}
	}

	/**
	 * Button mode clamps the index itself; spinner mode relies on populateLangSpinner to clamp it.
	 */
	void setupLanguage(final String[] finalArr, int currentLanguage) {
		// Language
		if (useButtons) {
			if (currentLanguage<0 || currentLanguage>=finalArr.length) {
				currentLanguage = 0;
			}
			langButton.setText(finalArr[currentLanguage]);
			langButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDialog != null) {
						AppUtils.dismissQuietly(popupDialog);
					}
					popupDialog = BackupUtils.showChoiceDialog(activity, finalArr, langButton);
				}
			});

		} else
			populateLangSpinner(finalArr, currentLanguage);
	}

	/**
	 * Rebuilds the dialog with listEntire true and mode as the only start position, but only while
	 * it is showing and languages have loaded, so the new dialog can fill its choosers at once.
	 */
	void reshowDialog(int mode) {
		if (dialog.isShowing()) {
			if (listItems.size()>0) {
				AppUtils.dismissQuietly(dialog);
				dialog = new TtsDialog(true, new int[]{mode});
				// The new dialog inflated a new faq view, so the saved listener has to be attached
				// again.
				faqView.setOnClickListener(faqListener);
				showDialogSized();
			}
		}
	}

	void showTtsWarning(Context context) {
		// Joins the description and the warning with a newline and a colon so styleAfterColon can
		// color the part after the colon with the warning color at 0.9 scale.
		descText.setText(AppUtils.styleAfterColon(
				context.getString(ResourceIds.tts_desc) + "\n:" + context.getString(ResourceIds.notsearch3),
				context.getResources().getColor(ColorIds.warn_text), .9f));
	}


	/**
	 * Inflates the dialog layout and assigns the outer class's view fields; the outer constructor
	 * and reshowDialog use those fields right after building it, so it must be created first.
	 */
	class TtsDialog extends AlertDialog {
		View dialogView;

		public TtsDialog(boolean listEntire, int[] startPos) {
			super(activity, 2);
			setCancelable(true);

			final ViewGroup panel;
			View child;
			dialogView = View.inflate(
					activity, LayoutIds.mydialog_layout, null);
			setView(dialogView);

			int color2 = AppUtils.getThemeBackgroundColor();
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(color2);
			TextView title = dialogView.findViewById(ViewIds.alertTitle);
			title.setTextColor(color2);
			title.setText(ResourceIds.tts);

			panel = dialogView.findViewById(ViewIds.customPanel);
			// Multi-window mode uses the compact layout, which has no auto-next view, so
			// autoNextView is only looked up in the full layout.
			if (activity.isInMultiWindowMode()) {
				child = View.inflate(activity, LayoutIds.tts_dialog_min, null);
			} else {
				child = View.inflate(activity, LayoutIds.tts_dialog, null);
				autoNextView = child.findViewById(ViewIds.bg5);
			}
			descText = child.findViewById(ViewIds.desc);
			panel.addView(child);

			bottomButton = child.findViewById(ViewIds.bg6);
			bottomButton.setVisibility(View.VISIBLE);
			bottomButton.setBackgroundResource(AppUtils.getAccentDrawable());
			// Settings button closes this dialog and opens the TTS settings menu.
			bottomButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAll();
					openSettingsMenu();
				}
			});

			speedBar = child.findViewById(ViewIds.sb1);
			speedLabel = child.findViewById(ViewIds.lvl1);

			mainButton = child.findViewById(ViewIds.bg3);
			actionText = child.findViewById(ViewIds.detail4);

			mainButton.setBackgroundResource(AppUtils.getMainButtonResource());
			actionText.setTextColor(AppUtils.getSecondaryTextColor());

			// Until the language list loads, the main button reads initing and only closes the
			// dialog.
			actionText.setText(ResourceIds.initing);
			mainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAll();
				}
			});

			// TTS
			langSpinner = child.findViewById(ViewIds.lang);
			langButton = child.findViewById(ViewIds.lang2);

			startPosSpinner = child.findViewById(ViewIds.startpos);
			startPosButton = child.findViewById(ViewIds.startpos2);

			faqView = child.findViewById(ViewIds.faq);

			// A full list resets the remembered start index to the first entry.
			if (listEntire) TtsSettingsDialog.this.startPos = 0;

			// Cleared here so only the execute buttons set it, to 1 or 2, before saving.
			TextViewView.spacingUnit = 0;
			MainActivity.ttsPrefs.split(":");

			autoNextLabel = child.findViewById(ViewIds.detail5);

			initSpeedBar();

			// When a language list is already loaded (the reshow path), the choosers are filled at
			// once; otherwise a single initing entry stands in until the listener runs.
			if (listItems.size() > 0) {
				setupActionButtons(true);
				if (MainActivity.lastLang < 0) {
					MainActivity.lastLang = findLanguageIndex(listItems, activity);
				}
				// A negative lastLang means no language was chosen yet, so the app-locale match is
				// stored as the choice.
				setupLanguage((String[])listItems.toArray(new String[listItems.size()]), MainActivity.lastLang);
			} else {
				setupLanguage(new String[]{activity.getString(ResourceIds.initing)}, 0);
			}

			// Must be set before populateStartPos, which builds the labels from these values.
			startPosValues = startPos;

			if (useButtons) {
				langSpinner.setVisibility(View.GONE);
				langButton.setVisibility(View.VISIBLE);

				startPosSpinner.setVisibility(View.GONE);
				startPosButton.setVisibility(View.VISIBLE);
				if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
					langButton.setBackgroundResource(DrawableIds.q_dark2_w);
					startPosButton.setBackgroundResource(DrawableIds.q_dark2_w);
				} else {
					langButton.setBackgroundResource(DrawableIds.q_dark2);
					startPosButton.setBackgroundResource(DrawableIds.q_dark2);
				}

				// Closing the dialog also closes any popup chooser left open.
				setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (popupDialog != null)
                            AppUtils.dismissQuietly(popupDialog);
					}
				});
			}

			populateStartPos(listEntire);

			// The ad container is only looked up and shown in ad mode 1, the same mode startAd
			// checks before using adBox.
			if (MainActivity.adMode == 1) {
				adBox = child.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}

			// In multi-window mode the title is set to 50dp and the button rows to 40dp.
			if (activity.isInMultiWindowMode()) {
				int h1 = AppUtils.dpToPx(activity, 40);

				ViewGroup.LayoutParams p = title.getLayoutParams();
				p.height = AppUtils.dpToPx(activity, 50);
				title.setLayoutParams(p);

				p = mainButton.getLayoutParams();
				p.height = h1;
				mainButton.setLayoutParams(p);

				if (autoNextView!=null) {
					p = autoNextView.getLayoutParams();
					p.height = h1;
					autoNextView.setLayoutParams(p);
				}

				p = bottomButton.getLayoutParams();
				p.height = h1;
				bottomButton.setLayoutParams(p);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// With fullscreen mode 2 the dialog window is made not focusable and copies the
			// activity's system UI visibility onto its own decor view.
			if (MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(
						activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each time focus returns, any existing banner helper is cancelled and a new one is
			// started through startAd.
			if (hasFocus) {
				mainButton.requestFocus();
				if (adHelper != null) {
					adHelper.cancelPending();
					adHelper = null;
				}
				startAd();
			}
		}
	}

	/**
	 * Creates the banner helper bound to adBox once, then refreshes it; only active in ad mode 1.
	 */
	public void startAd() {
		if (MainActivity.adMode == 1) {
			if (adHelper == null) {
				adHelper = AdBanner.getInstance(activity, adBox, true);
			}
			adHelper.refreshAndRun();
		}
	}

	AdBanner adHelper;

	/**
	 * Landscape screens and MainActivity.orientation values 0 or 8 get a fixed width of 700dp when
	 * screenSize is above 7, else 560dp; other cases wrap content.
	 */
	public void showDialogSized() {
		int w = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (activity.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation == 0 ||
				MainActivity.orientation == 8) {
			w = AppUtils.dpToPx(activity, MainActivity.screenSize>7?700:560);
		}

		BackupUtils.showDialogWithWidth(dialog, activity, w);
	}


	void openSettingsMenu() {
		ListMenuDialog dlg = new ListMenuDialog(activity, activity.getString(ResourceIds.tts) + " " +
				activity.getString(ResourceIds.settings),
				new String[]{
						activity.getString(ResourceIds.ttsengines),
						activity.getString(ResourceIds.moveplay),
						activity.getString(ResourceIds.skipspecial),
						activity.getString(ResourceIds.lockscreen),
						activity.getString(ResourceIds.textopt)
				}, -1) {
			@Override
			public void onItemSelected() {
				// Entries by index: 0 opens system TTS settings, 1 refreshes the activity's
				// playback controls, 2 asks about skipping special text, 3 picks a lock-screen
				// option, 4 opens text display preferences.
				if (selectedIndex == 0) {
					// engine
					Intent intent = new Intent();
					intent.setAction("com.android.settings.TTS_SETTINGS");
					activity.startActivity(intent);
				} else if (selectedIndex == 1) {
					if (activity instanceof TextViewActivity) {
						((TextViewActivity) activity).showMenuPopup();
					} else if (activity instanceof  TextRecycleViewActivity) {
						((TextRecycleViewActivity) activity).refreshTtsButtons();
					}
				} else if (selectedIndex == 2) {
					MessageDialog dlg1 = new MessageDialog(activity, activity.getString(ResourceIds.skipspecial),
							activity.getString(ResourceIds.skipspecial_desc),
							activity.getString(ResourceIds.ook),
							activity.getString(ResourceIds.noo)) {
						@Override
						public void onDismissed() {
							// The neutral answer stores 1 in field 2 and confirm stores 0; both
							// rebuild the string from four fields, so ttsPrefs must already have
							// four.
							if (neutralClicked) {
								String[] prefs = MainActivity.ttsPrefs.split(":");
								prefs[2] = "1";
								MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":"+prefs[3];
								MainActivity.savePreferences(activity);
							}
						}

						@Override
						public void onConfirmed() {
							String[] prefs = MainActivity.ttsPrefs.split(":");
							prefs[2] = "0";
							MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":"+prefs[3];
							MainActivity.savePreferences(activity);
						}
					};
					dlg1.resizeDialog();
				} else if (selectedIndex == 3) {
					// lock option
					final String[] prefs = MainActivity.ttsPrefs.split(":");
					// Describes the current choice: bit 1 of the flags means lockscreen2, else bit
					// 0x400 means lockscreen3, else notuseit.
					String flagRet = "- "+
							activity.getString(ResourceIds.notuseit);
					if (prefs.length>3) {
						if ((Integer.parseInt(prefs[3])&1)!=0) {
							flagRet = "- "+
									activity.getString(ResourceIds.lockscreen2);
						} else {
							if ((Integer.parseInt(prefs[3]) & 0x400)!=0) {
								flagRet = "- "+
										activity.getString(ResourceIds.lockscreen3);
							}
						}
					}

					PromptDialog dlg1 = new PromptDialog(activity, activity.getString(ResourceIds.lockscreen),
							AppUtils.formatDoubleNewline(activity.getString(ResourceIds.lockscreen_desc)+"\n\n"+flagRet),
							activity.getString(ResourceIds.lockscreen2),
							activity.getString(ResourceIds.lockscreen3),
							activity.getString(ResourceIds.notuseit),
							false, true) {
						@Override
						public void onOtherDismiss() {
							// The extra button clears both lock bits; with no flags field it
							// writes 0.
							if (extraPressed) {
								if (prefs.length > 3) {
									prefs[3] = String.valueOf(Integer.parseInt(prefs[3]) & (~1) & (~0x400));
									MainActivity.ttsPrefs = prefs[0] + ":" + prefs[1] + ":" + prefs[2] + ":" + prefs[3];
								} else {
									MainActivity.ttsPrefs = prefs[0] + ":" + prefs[1] + ":" + prefs[2] + ":0";
								}
								MainActivity.savePreferences(activity);
							}
						}

						@Override
						public void onConfirmed() {
							// Confirm sets bit 1; with no flags field it writes 1.
							if (prefs.length>3) {
								prefs[3] = String.valueOf((Integer.parseInt(prefs[3])|1));
								MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":"+prefs[3];
							} else {
								MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":1";
							}
							MainActivity.savePreferences(activity);
						}

						@Override
						public void onDeclined() {
							// Decline clears bit 1 and sets 0x400, so the two lock options never
							// stay set together.
							if (prefs.length>3) {
								prefs[3] = String.valueOf((Integer.parseInt(prefs[3])&(~1))|0x400);
								MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":"+prefs[3];
							} else {
								MainActivity.ttsPrefs = prefs[0]+":"+prefs[1]+":"+prefs[2]+":"+0x400;
							}
							MainActivity.savePreferences(activity);
						}
					};
					dlg1.widenButton();
					dlg1.resizeDialog();
				} else if (selectedIndex == 4) {
					// display pref
					Intent in = new Intent(activity, PrefActivity.class);
					in.putExtra("popup", "dorvitra_textopt");
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(in);
				}
			}
		};
		dlg.show();
	}

	/**
	 * Reads the speed from ttsPrefs, builds the dialog, then asks the host activity to check TTS
	 * and deliver languages through the listener; a failed check runs the Runnable, which
	 * dismisses everything.
	 */
	public TtsSettingsDialog(Activity act, String title, boolean listEntire, int[] startPos, boolean useButtons) {
		this.activity = act;
		this.title = title;
		this.useButtons = useButtons;

		startPosItems = new ArrayList();
		listItems = new ArrayList();
		String[] prefs = MainActivity.ttsPrefs.split(":");
		speed = Integer.parseInt(prefs[0]);

		dialog = new TtsDialog(listEntire, startPos);

		// faqView is set by the TtsDialog constructor just above; the listener is kept so
		// reshowDialog can reattach it.
		faqView.setOnClickListener(faqListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/221807478599"));
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
				activity.startActivity(i);
			}
		});

		final ListLoadListener listener = new ListLoadListener() {
			public void onLoaded(ArrayList list) {
				try {
					synchronized (list) {
						// An empty list or any throwable while filling the choosers closes the
						// dialog and shows the TTS error; listItems is refreshed either way unless
						// an exception cut the block short.
						if (list.size() == 0) {
							dismissAll();
							BackupUtils.showTtsInitError(activity);
						} else {
							setupActionButtons(true);
							if (MainActivity.lastLang < 0) {
								MainActivity.lastLang = findLanguageIndex(list, activity);
							}
							setupLanguage((String []) list.toArray(new String[list.size()]), MainActivity.lastLang);
						}
						listItems.clear();
						listItems.addAll(list);
					}

				} catch (Throwable e) {
					dismissAll();
					BackupUtils.showTtsInitError(activity);
				}
			}
		};

		// Auto-next and settings buttons stay hidden until the list loads, when setupActionButtons
		// makes them visible again.
		if (autoNextView!=null) autoNextView.setVisibility(View.GONE);
		bottomButton.setVisibility(View.GONE);

		if (activity instanceof TextViewActivity) {
			TextViewActivity tva = (TextViewActivity) activity;

			// An active embedded font triggers the warning text in the description before speech
			// is set up.
			if (tva.isEmbeddedFontActive()) {
				showTtsWarning(activity);
			}

			tva.pageView.runAfterCheck(activity, listener,
					new Runnable() {
						public void run() {
							dismissAll();
						}
					});
		} else if (activity instanceof TextRecycleViewActivity) {
			TextRecycleViewActivity tra = (TextRecycleViewActivity) activity;
			if (tra.isEmbedTypeface()) {
				showTtsWarning(activity);
			}
			tra.runAfterCheck(activity, listener,
					new Runnable() {
						public void run() {
							dismissAll();
						}
					});
		}
	}
}
