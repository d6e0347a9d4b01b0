/*
 * Builds the first file options screen from XML, sets each control from its bit and routes every
 * change through onPreferenceChange. That method snapshots optionFlags, runs the branch for the
 * changed key, then compares old and new optionFlags to decide whether the file list must be
 * marked changed or panels refreshed, and finally saves. Several switches also set reload flags on
 * the static instance fields of open viewer activities, and only when the value really flips. The
 * ad banner follows window focus: it starts on gain and is cancelled on loss or destroy. Choosing
 * "4" in the history list is never stored; it prompts an install and restores the previous choice.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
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

/**
 * Settings screen for the first group of file options. Each control maps to bits of
 * MainActivity.optionFlags (fileopt), fileFlags2 (fileopt2) or recentFileFlags (recentfile2). Every change is saved, and some changes also
 * mark open viewers for reload.
 */
@SuppressLint("NewApi")
public class FileOptActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/**
	 * Set in onCreate from adMode; onConfigurationChanged restarts the banner only when it is
	 * true.
	 */
	boolean adsEnabled;

	// Maps the viewer selection flags to the value of the viewer list preference.
	private int getSelectViewerFlags() {
		// Bit 0x100 wins over 0x80, so optionFlags 0x180 gives 256; with neither set the result is
		// 0.
		if ((MainActivity.optionFlags & 0x100) != 0) return 256;
		else if ((MainActivity.optionFlags & 0x80) != 0) return 128;
		return 0;
	}

	/**
	 * Shows "2" if bit 0x10 was set in the given flags, else "1"; the delayed reset in
	 * onPreferenceChange uses it.
	 */
	private static void setMoreHistoryValue(Preference morehistory, int oldFlags) {
		((ListPreference) morehistory).setValue((oldFlags & 0x10) != 0 ? "2" : "1");
	}

	/**
	 * Keeps bits 0x100 and 0x80 exclusive; any value other than "256" or "128" clears both.
	 */
	private void applySelectViewer(String value) {
		if ("256".equals(value)) {
			MainActivity.optionFlags |= 0x100;
			MainActivity.optionFlags &= ~0x80;
		} else if ("128".equals(value)) {
			MainActivity.optionFlags &= ~0x100;
			MainActivity.optionFlags |= 0x80;
		} else {
			MainActivity.optionFlags &= ~0x100;
			MainActivity.optionFlags &= ~0x80;
		}
	}

	ViewGroup adContainer;
	/**
	 * Current banner, or null after focus loss or before the first start.
	 */
	AdBanner adBanner;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocaleToActivity(this);
		if (adsEnabled) {
			// Same deferred restart as in onConfigurationChanged of the image file screen: banners
			// are released first on screens with screenSize below 10.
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
		// Window features must be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initAppState(this);
		// Loads the shared flags before any control reads them.
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyEdgeToEdgeTheme(this, false);

		setContentView(LayoutIds.setuplayout);

		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(XmlIds.pref_fileopt);

		try {
			SwitchPreference iconcolor = (SwitchPreference) findPreference("dorvitra_fileopt_iconcolor");
			iconcolor.setChecked((MainActivity.optionFlags & 1) != 0);
			iconcolor.setOnPreferenceChangeListener(this);

			SwitchPreference multiselect = (SwitchPreference) findPreference("dorvitra_fileopt_multiselect");
			multiselect.setChecked((MainActivity.optionFlags & 4) != 0);
			multiselect.setOnPreferenceChangeListener(this);

			ListPreference morehistory = (ListPreference) findPreference("dorvitra_fileopt_morehistory2");
			// The list has only "1" and "2" to show here, from bit 0x10; "4" is never stored as a
			// flag.
			if ((MainActivity.optionFlags & 0x10) != 0) morehistory.setValue("2");
			else morehistory.setValue("1");
			morehistory.setOnPreferenceChangeListener(this);

			ListPreference selectviewer = (ListPreference) findPreference("dorvitra_fileopt_selectviewer2");
			selectviewer.setValue(String.valueOf(getSelectViewerFlags()));
			selectviewer.setOnPreferenceChangeListener(this);

			SwitchPreference newfile = (SwitchPreference) findPreference("dorvitra_fileopt_newfile");
			newfile.setChecked((MainActivity.optionFlags & 0x4000) != 0);
			newfile.setOnPreferenceChangeListener(this);

			SwitchPreference vibrate = (SwitchPreference) findPreference("dorvitra_fileopt_vibrate");
			// Inverted: vibration is on when bit 0x10000 is clear.
			vibrate.setChecked((MainActivity.optionFlags & 0x10000) == 0);
			vibrate.setOnPreferenceChangeListener(this);

			SwitchPreference previewcenter = (SwitchPreference) findPreference("dorvitra_fileopt_previewcenter");
			previewcenter.setChecked((MainActivity.optionFlags & 0x400000) != 0);
			previewcenter.setOnPreferenceChangeListener(this);

			SwitchPreference lastopen = (SwitchPreference) findPreference("dorvitra_fileopt_lastopen");
			lastopen.setChecked((MainActivity.optionFlags & 0x2000000) != 0);
			lastopen.setOnPreferenceChangeListener(this);

			SwitchPreference fileinfo = (SwitchPreference) findPreference("dorvitra_fileopt_fileinfo");
			fileinfo.setChecked((MainActivity.optionFlags & 0x10000000) != 0);
			fileinfo.setOnPreferenceChangeListener(this);

			SwitchPreference backup = (SwitchPreference) findPreference("dorvitra_fileopt_autobackup");
			backup.setChecked((MainActivity.fileFlags2 & 0x80) != 0);
			backup.setOnPreferenceChangeListener(this);

			SwitchPreference scrollbar = (SwitchPreference) findPreference("dorvitra_fileopt_scrollbar");
			scrollbar.setChecked((MainActivity.fileFlags2 & 0x100) != 0);
			scrollbar.setOnPreferenceChangeListener(this);

			SwitchPreference winsort = (SwitchPreference) findPreference("dorvitra_fileopt_winsort");
			winsort.setChecked((MainActivity.fileFlags2 & 0x1000) != 0);
			winsort.setOnPreferenceChangeListener(this);

			SwitchPreference nocap = (SwitchPreference) findPreference("dorvitra_fileopt_nocap");
			nocap.setChecked((MainActivity.fileFlags2 & 0x2000) != 0);
			nocap.setOnPreferenceChangeListener(this);

			ListPreference trimend = (ListPreference) findPreference("dorvitra_fileopt_trimend");
			// Bits are checked in order 0x800, 0x1000, 0x2000, 0x20000, so recentFileFlags 0x3000
			// shows "2"; none set shows "0".
			if ((MainActivity.recentFileFlags & 0x800) != 0) trimend.setValue("1");
			else if ((MainActivity.recentFileFlags & 0x1000) != 0) trimend.setValue("2");
			else if ((MainActivity.recentFileFlags & 0x2000) != 0) trimend.setValue("3");
			else if ((MainActivity.recentFileFlags & 0x20000) != 0) trimend.setValue("-1");
			else trimend.setValue("0");
			trimend.setOnPreferenceChangeListener(this);

			SwitchPreference slash = (SwitchPreference) findPreference("dorvitra_fileopt_slash");
			slash.setChecked((MainActivity.fileFlags2 & 0x100000) != 0);
			slash.setOnPreferenceChangeListener(this);

			adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			adsEnabled = MainActivity.adMode == 1;
			if (MainActivity.adMode == 1)
				adContainer.setVisibility(View.VISIBLE);
		} catch (Throwable e) {
			// Any failure in the lookups or casts above is sent as an error report rather than
			// crashing the screen.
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
		// Snapshot used after the branches to detect which optionFlags bits actually changed.
		int oldFlags = MainActivity.optionFlags;
		if (preference.getKey().equals("dorvitra_fileopt_iconcolor")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 1)
					: (MainActivity.optionFlags & ~1);
		} else if (preference.getKey().equals("dorvitra_fileopt_multiselect")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 4)
					: (MainActivity.optionFlags & ~4);
		} else if (preference.getKey().equals("dorvitra_fileopt_morehistory2")) {
			// Kept for the delayed reset below, which reads it from the lambda.
			int oldFlags2 = MainActivity.optionFlags;
			// "2" sets bit 0x10, "1" leaves it clear, and "4" puts the old bit back, so the flags
			// never record "4".
			MainActivity.optionFlags = MainActivity.optionFlags & ~0x10;
			if ("2".equals(newValue)) {
				MainActivity.optionFlags |= 0x10;
			} else if ("4".equals(newValue)) {
				BackupUtils.promptInstall(this, getString(ResourceIds.history400));
				MainActivity.optionFlags |= oldFlags2 & 0x10;
				// Restores the previous selection shortly after the change is applied.
				Handler handler = new Handler();
				// Delayed because returning true makes the preference store "4" after this
				// listener returns, which would overwrite an immediate reset.
				handler.postDelayed(() -> setMoreHistoryValue(preference, oldFlags2), 500);
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_selectviewer2")) {
			applySelectViewer(String.valueOf(newValue));
		} else if (preference.getKey().equals("dorvitra_fileopt_newfile")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 0x4000)
					: (MainActivity.optionFlags & ~0x4000);
		} else if (preference.getKey().equals("dorvitra_fileopt_vibrate")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags & ~0x10000)
					: (MainActivity.optionFlags | 0x10000);
		} else if (preference.getKey().equals("dorvitra_fileopt_previewcenter")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 0x400000)
					: (MainActivity.optionFlags & ~0x400000);
		} else if (preference.getKey().equals("dorvitra_fileopt_lastopen")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 0x2000000)
					: (MainActivity.optionFlags & ~0x2000000);
		} else if (preference.getKey().equals("dorvitra_fileopt_fileinfo")) {
			MainActivity.optionFlags = ((Boolean) newValue) ? (MainActivity.optionFlags | 0x10000000)
					: (MainActivity.optionFlags & ~0x10000000);
		} else if (preference.getKey().equals("dorvitra_fileopt_autobackup")) {
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x80)
					: (MainActivity.fileFlags2 & ~0x80);
		} else if (preference.getKey().equals("dorvitra_fileopt_scrollbar")) {
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x100)
					: (MainActivity.fileFlags2 & ~0x100);
		} else if (preference.getKey().equals("dorvitra_fileopt_winsort")) {
			// The old state makes the follow-up run only on a real flip; switching true to true
			// marks nothing.
			boolean old = (MainActivity.fileFlags2 & 0x1000) != 0;
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x1000)
					: (MainActivity.fileFlags2 & ~0x1000);
			if (old ^ ((MainActivity.fileFlags2 & 0x1000) != 0)) {
				// Marks the list for rebuild and resort, then sets the reload flag of each viewer
				// that is open; instance fields are null when a viewer is not.
				MainActivity.listChanged = true;
				MainActivity.needResort = true;
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.helpMode = true;
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.needsReload = true;
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null)
					ImageViewActivity.instance.viewer.layoutChanged = true;
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.fromReopen = true;
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.needsReopen = true;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_nocap")) {
			// Same flip check and viewer marking as the winsort branch, for bit 0x2000.
			boolean old = (MainActivity.fileFlags2 & 0x2000) != 0;
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x2000)
					: (MainActivity.fileFlags2 & ~0x2000);
			if (old ^ ((MainActivity.fileFlags2 & 0x2000) != 0)) {
				MainActivity.listChanged = true;
				MainActivity.needResort = true;
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.helpMode = true;
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.needsReload = true;
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null)
					ImageViewActivity.instance.viewer.layoutChanged = true;
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.fromReopen = true;
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.needsReopen = true;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_trimend")) {
			// All four trim bits end up cleared before at most one is set; "0" or any unknown
			// value leaves none.
			MainActivity.recentFileFlags &= ~0x800;
			MainActivity.recentFileFlags &= ~(0x800 | 0x1000);
			MainActivity.recentFileFlags &= ~(0x800 | 0x1000 | 0x2000);
			MainActivity.recentFileFlags &= ~(0x800 | 0x1000 | 0x2000 | 0x20000);
			if ("1".equals(newValue)) {
				MainActivity.recentFileFlags |= 0x800;
			} else if ("2".equals(newValue)) {
				MainActivity.recentFileFlags |= 0x1000;
			} else if ("3".equals(newValue)) {
				MainActivity.recentFileFlags |= 0x2000;
			} else if ("-1".equals(newValue)) {
				MainActivity.recentFileFlags |= 0x20000;
			}
			// Every trim change marks the list and reapplies ellipsizing to the file name views of
			// open viewers, and the text viewer also gets a pending refresh and clears its page
			// map caches.
			MainActivity.listChanged = true;
			if (ImageViewActivity.instance != null && ImageViewActivity.instance.fileText != null)
				BackupUtils.applyEllipsize(ImageViewActivity.instance.fileText, true);
			if (ImageRecycleViewActivity.instance != null && ImageRecycleViewActivity.instance.fileText != null)
				BackupUtils.applyEllipsize(ImageRecycleViewActivity.instance.fileText, true);
			if (TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.fileView != null)
				BackupUtils.applyEllipsize(TextRecycleViewActivity.instance.fileView, true);
			if (TextViewActivity.instance != null) {
				TextViewActivity.instance.pendingRefresh = true;
				if (TextViewActivity.instance.pageView != null)
					TextViewActivity.instance.pageView.clearMapCaches();
			}
			if (ImageRecycleViewHorizontal.instance != null && ImageRecycleViewHorizontal.instance.fileView != null)
				BackupUtils.applyEllipsize(ImageRecycleViewHorizontal.instance.fileView, true);
		} else if (preference.getKey().equals("dorvitra_fileopt_slash")) {
			// A slash flip marks open viewers for reload but, unlike winsort and nocap, sets
			// neither listChanged nor needResort.
			boolean old = (MainActivity.fileFlags2 & 0x100000) != 0;
			MainActivity.fileFlags2 = ((Boolean) newValue) ? (MainActivity.fileFlags2 | 0x100000)
					: (MainActivity.fileFlags2 & ~0x100000);
			if (old ^ ((MainActivity.fileFlags2 & 0x100000) != 0)) {
				if (TextViewActivity.instance != null)
					TextViewActivity.instance.helpMode = true;
				if (TextRecycleViewActivity.instance != null)
					TextRecycleViewActivity.instance.needsReload = true;
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.viewer != null)
					ImageViewActivity.instance.viewer.layoutChanged = true;
				if (ImageRecycleViewActivity.instance != null)
					ImageRecycleViewActivity.instance.fromReopen = true;
				if (ImageRecycleViewHorizontal.instance != null)
					ImageRecycleViewHorizontal.instance.needsReopen = true;
			}
		}
		// XOR of two "bit clear" tests is true only when the bit changed: oldFlags 0 with new
		// 0x400000 gives true ^ false, so the list is marked.
		if ((oldFlags & 0x400000) == 0 ^ (MainActivity.optionFlags & 0x400000) == 0)
			MainActivity.listChanged = true;
		if ((oldFlags & 1) == 0 ^ (MainActivity.optionFlags & 1) == 0)
			MainActivity.listChanged = true;
		// Toggling file info clears the main panel's selection and updates the recent panel's status line, if
		// either exists.
		if ((oldFlags & 0x10000000) == 0 ^ (MainActivity.optionFlags & 0x10000000) == 0) {
			// Both fragments are static and may be null when their panels do not exist.
			if (MainActivity.fileListFragment != null)
				MainActivity.fileListFragment.clearSelection();
			if (MainActivity.folderFragment != null)
				MainActivity.folderFragment.updateStatus();
		}
		if ((oldFlags & 0x4000) == 0 ^ (MainActivity.optionFlags & 0x4000) == 0)
			MainActivity.listChanged = true;
		// Saves after every change, including keys that match no branch; returning true lets the
		// preference keep newValue.
		MainActivity.savePreferences(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		int orientType = MainActivity.orientation;
		// Stored orientation 4 maps to full sensor; other values go to setRequestedOrientation
		// unchanged.
		if (orientType == 4)
			orientType = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		setRequestedOrientation(orientType);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Unlike the image file screen, there is no dialog count here, so every focus gain
		// restarts the banner.
		if (hasFocus) {
			startAd();
		} else if (adBanner != null) {
			adBanner.cancelPending();
			adBanner = null;
		}
	}

	/**
	 * Cancels the current banner before requesting one sized for adContainer; nothing new starts
	 * unless adMode is 1.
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
