/*
 * Edits the image file mode and three switches, all stored as bits of the shared static
 * MainActivity.fileFlags2. onCreate loads the saved preferences, sets each control from its bits
 * and registers this activity as their change listener. onPreferenceChange then rewrites the
 * matching bits and saves after every change. When MainActivity.adMode is 1, an ad banner in
 * adContainer starts on window focus and is cancelled on focus loss or destroy, and dialogCount
 * keeps it from restarting while ad-bearing dialogs are open. An optional "popup" intent extra
 * opens the image file list once, on the first focus.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.XmlIds;

@SuppressLint("NewApi")
public class FileOpt2Activity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * popupApplied makes the "popup" extra act only on the first focus gain, not on every later
	 * one.
	 */
	boolean adsEnabled, popupApplied;

	ViewGroup adContainer;
	AdBanner adBanner;
	String popupExtra;
	/**
	 * Ad-bearing dialogs built by createAlertBuilder and not yet dismissed; it rises when a
	 * builder is created and falls in the dismiss listener.
	 */
	int dialogCount;

	// Maps the image file flags to the value of the image file list preference.
	private String imageFileValue(int imageFileFlags) {
		// Bits are tested in priority order 4, 0x400, 2, so flags 0x406 give "4" and flags 0x402
		// give "1024"; with none of them set the value is "2".
		if ((imageFileFlags & 4) != 0) return "4";
		else if ((imageFileFlags & 0x400) != 0) return "1024";
		else if ((imageFileFlags & 2) != 0) return "0";
		return "2";
	}

	private void applyImageFileSetting(String value, MyListPreference pref) {
		// All three mode bits are cleared first so at most one stays set; "2" or any unknown value
		// leaves none set, the inverse of imageFileValue.
		MainActivity.fileFlags2 &= ~0x406;
		if ("1024".equals(value)) {
			MainActivity.fileFlags2 |= 0x400;
		} else if ("4".equals(value)) {
			MainActivity.fileFlags2 |= 4;
		} else if ("0".equals(value)) {
			MainActivity.fileFlags2 |= 2;
		}
		// The warning shows only when fast open is selected and all eight low bits of ani2 (Guide view)
		// are set. The bit is cleared again only through the OK button. Saving and resetting the
		// list there overrides the value onPreferenceChange has already stored.
		if ((MainActivity.fileFlags2 & 0x400) != 0 && (MainActivity.ani2 & 0xFF) == 0xFF) {
			createAlertBuilder()
			.setTitle(ResourceIds.fastopen)
			.setMessage(ResourceIds.fastopenwarn)
			.setPositiveButton(ResourceIds.ook,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Drops fast open, persists the flags, then sets the list from the
							// remaining bits, so with no other mode bit the list shows "2".
							MainActivity.fileFlags2 &= ~0x400;
							MainActivity.savePreferences(FileOpt2Activity.this);
							pref.setValue(imageFileValue(MainActivity.fileFlags2));
						}
					}).show();
		}
	}

	/**
	 * With adMode 1 the builder carries an ad view and counts itself in dialogCount; its show
	 * hooks dismissal so the banner restarts once the last such dialog closes. Other modes return
	 * a plain builder that leaves the count untouched.
	 */
	public AlertDialog.Builder createAlertBuilder() {
		if (MainActivity.adMode == 1) {
			AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this) {
				@Override
				public android.app.AlertDialog show() {
					android.app.AlertDialog dlg = super.show();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (--dialogCount == 0) {
								startAd();
							}
						}
					});
					return dlg;
				}
			};
			View adView = BackupUtils.createAdContainer(this);
			ab.setView(adView);
			dialogCount += 1;
			return ab;
		} else
			return new AlertDialog.Builder(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocaleToActivity(this);
		if (adsEnabled) {
			// Deferred to AppUtils.runOnLayout on the decor view; when MainActivity.screenSize is
			// below 10, all banners are released before a new one starts.
			AppUtils.runOnLayout(
					getWindow().getDecorView(),
					new Runnable() {
						public void run() {
							if (MainActivity.screenSize < 10)
								AdBanner.releaseAll();
							startAd();
						}
					});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initAppState(this);
		// Shared flags must be loaded before the controls below read them.
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyEdgeToEdgeTheme(this, false);

		setContentView(LayoutIds.setuplayout);
		popupExtra = getIntent().getStringExtra("popup");

		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(XmlIds.pref_fileopt2);

		// A missing or mistyped preference throws; the error is sent as a report instead of
		// crashing, and adContainer may then stay null.
		try {
			MyListPreference records = (MyListPreference) findPreference("dorvitra_fileopt2_imagefile");
			records.setValue(imageFileValue(MainActivity.fileFlags2));
			records.setOnPreferenceChangeListener(this);

			SwitchPreference shortcut = (SwitchPreference) findPreference("dorvitra_fileopt2_shortcut");
			// Inverted: the switch is on when bit 8 is clear.
			shortcut.setChecked((MainActivity.fileFlags2 & 8) == 0);
			shortcut.setOnPreferenceChangeListener(this);

			SwitchPreference nocheck = (SwitchPreference) findPreference("dorvitra_fileopt2_nocheck");
			nocheck.setChecked((MainActivity.fileFlags2 & 0x10) != 0);
			nocheck.setOnPreferenceChangeListener(this);

			SwitchPreference fastdown = (SwitchPreference) findPreference("dorvitra_fileopt2_fastdown");
			fastdown.setChecked((MainActivity.fileFlags2 & 0x200) != 0);
			fastdown.setOnPreferenceChangeListener(this);

			adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			adsEnabled = MainActivity.adMode == 1;
			if (MainActivity.adMode == 1)
				adContainer.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			AppUtils.sendErrorReport(
					this,
					AppUtils.stackTraceToString(e),
					ResourceIds.errormail_title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adBanner != null)
			adBanner.cancelPending();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each branch changes only its own bits; any other key falls through and only saves.
		if (preference.getKey().equals("dorvitra_fileopt2_imagefile")) {
			applyImageFileSetting(String.valueOf(newValue), (MyListPreference) preference);
		} else if (preference.getKey().equals("dorvitra_fileopt2_shortcut")) {
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 & ~8)
					: (MainActivity.fileFlags2 | 8);
		} else if (preference.getKey().equals("dorvitra_fileopt2_nocheck")) {
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x10)
					: (MainActivity.fileFlags2 & ~0x10);
		} else if (preference.getKey().equals("dorvitra_fileopt2_fastdown")) {
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x200)
					: (MainActivity.fileFlags2 & ~0x200);
		}
		// Saves on every change; returning true lets the preference store newValue itself.
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored orientation of 4 becomes SCREEN_ORIENTATION_FULL_SENSOR, and any other value is
		// passed through as is.
		int orientType = MainActivity.orientation;
		if (orientType == 4)
			orientType = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		setRequestedOrientation(orientType);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// The banner restarts only when no ad dialog is open; a negative count is reset to
			// zero.
			if (dialogCount <= 0) {
				dialogCount = 0;
				startAd();
			}
			if (!popupApplied && popupExtra != null
					&& "dorvitra_fileopt2_imagefile".equals(popupExtra)) {
				MyListPreference pref = (MyListPreference) findPreference("dorvitra_fileopt2_imagefile");
				if (pref != null)
					pref.openDialog();
				popupApplied = true;
			}
		} else if (adBanner != null) {
			adBanner.cancelPending();
			adBanner = null;
		}
	}

	/**
	 * Cancels pending work of the current banner before getting one sized for adContainer; with
	 * adMode other than 1 the old reference is kept but cancelled.
	 */
	public void startAd() {
		if (adBanner != null)
			adBanner.cancelPending();
		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.getInstanceForHeight(adContainer, this);
			adBanner.refreshAndRun();
		}
	}

}
