/*
 * Preference screen for file-open options, each stored as one bit of MainActivity.openFlags. The
 * switches map to bits 1, 2, 4, 8 and 0x100, and a list picks one of 0x20, 0x40 or 0x80 as the
 * last-file mode. onCreate copies the flags into the widgets, and onPreferenceChange writes each
 * change back and saves it. In ad mode (adMode 1), dialogs from createDialogBuilder carry an ad
 * container and are counted in pendingDialogCount; the banner starts on focus gain only while the
 * count is zero, or when the last of those dialogs is dismissed.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.XmlIds;

@SuppressLint("NewApi")
public class OpenPopupActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener {
	ViewGroup adContainer;
	AdBanner adManager;
	boolean configChanged;
	String popupName;
	String className;
	/**
	 * Raised when an ad-mode builder is created and lowered each time one of its dialogs is
	 * dismissed; startAd runs when it returns to zero.
	 */
	int pendingDialogCount;

	/**
	 * In ad mode, returns a builder whose view is an ad container and whose show() adds a dismiss
	 * listener; the count is raised here, when the builder is created, not when it is shown.
	 */
	public AlertDialog.Builder createDialogBuilder() {
		if(MainActivity.adMode == 1) {
			final AlertDialog.Builder bld = new AlertDialog.Builder(this) {
				@Override
				public AlertDialog show () {
			    		final AlertDialog d = super.show();
			    		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								--pendingDialogCount;
								// The ad is restarted only when the last counted dialog closes,
								// because onWindowFocusChanged skips startAd while the count is
								// positive.
								if(pendingDialogCount == 0) startAd();
							}
			    		});
					return d;
				}
			};
			bld.setView(BackupUtils.createAdContainer(this));
			++pendingDialogCount;
			return bld;
		}
		return new AlertDialog.Builder(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocaleToActivity(this);
		if(configChanged) {
				// Deferred through runOnLayout on the decor view; all banners are released first
				// only while runCount is below 10.
				AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
					public void run() {
						if(MainActivity.runCount < 10)
							AdBanner.releaseAll();
						startAd();
					}
				});
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MainActivity.initAppState(this);
		// Flags must be loaded before the widgets below read MainActivity.openFlags.
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyEdgeToEdgeTheme(this, false);
        setContentView(LayoutIds.setuplayout);
        popupName = getIntent().getStringExtra("popup");
        className = getIntent().getStringExtra("class");
        if(MainActivity.fullscreenMode > 0)getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addPreferencesFromResource(XmlIds.pref_openpop);
        // Any failure while binding preferences, such as a missing key or a wrong preference type,
        // is sent as an error report instead of ending the activity.
        try {
    		SwitchPreference p = (SwitchPreference) findPreference("dorvitra_openpopup_bright");
    		p.setChecked((MainActivity.openFlags & 1) != 0);
    		p.setOnPreferenceChangeListener(this);
    		p = (SwitchPreference) findPreference("dorvitra_openpopup_orient");
    		p.setChecked((MainActivity.openFlags & 2) != 0);
    		p.setOnPreferenceChangeListener(this);
    		p = (SwitchPreference) findPreference("dorvitra_openpopup_rewind");
    		p.setChecked((MainActivity.openFlags & 0x100) != 0);
    		p.setOnPreferenceChangeListener(this);
            p = (SwitchPreference) findPreference("dorvitra_openpopup_pageorder");
    		p.setChecked((MainActivity.openFlags & 4) != 0);
    		p.setOnPreferenceChangeListener(this);
            // The list value is the decimal string of the active last-file bit.
            ListPreference l = (MyListPreference) findPreference("dorvitra_openpopup_lastfile2");
            l.setValue(lastFileModeValue(MainActivity.openFlags));
    		l.setOnPreferenceChangeListener(this);
    		p = (SwitchPreference) findPreference("dorvitra_openpopup_charset");
    		p.setChecked((MainActivity.openFlags & 8) != 0);
    		p.setOnPreferenceChangeListener(this);
    		adContainer = ViewGroup.class.cast(findViewById(ViewIds.adbox));
    		if(MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
        	AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
        }
    }

    // last-file mode is kept in bits 0x20 / 0x40 / 0x80, the list values name the bit
    static String lastFileModeValue(int mode) {
        // Checks 0x80 before 0x40 and falls back to "32", so mode 0xC1 gives "128" and a mode with
        // none of the three bits gives "32".
        return (mode & 0x80) != 0 ? "128" : (mode & 0x40) != 0 ? "64" : "32";
    }

    @Override
    public void onDestroy() { 
    	super.onDestroy();
		// Cancels any pending ad request when the activity is destroyed.
		if(adManager != null) adManager.cancelPending();
    }

	/**
	 * Clears the other two last-file bits and sets the chosen one before the isFinishing check, so
	 * the flag changes even when no dialog can be shown; any value other than "32" or "128" is
	 * treated as "64".
	 */
	private void showLastFileDialog(String mode) {
		final AlertDialog.Builder alertBld;
		final int msgId;
		if("32".equals(mode)) {
	    	MainActivity.openFlags &= ~(0x40 | 0x80);
	    	MainActivity.openFlags |= 0x20;
	    	if(isFinishing()) return;
	    	alertBld = createDialogBuilder().setTitle(ResourceIds.lastfile2);
	    	msgId = ResourceIds.imagelastopen_popup;
		} else if("128".equals(mode)) {
	    	MainActivity.openFlags &= ~(0x20 | 0x40);
	    	MainActivity.openFlags |= 0x80;
	    	if(isFinishing()) return;
	    	alertBld = createDialogBuilder().setTitle(ResourceIds.lastfile2);
	    	msgId = ResourceIds.imagelastopen_nopop;
		} else {
	    	MainActivity.openFlags &= ~(0x20 | 0x80);
	    	MainActivity.openFlags |= 0x40;
	    	if(isFinishing()) return;
	    	alertBld = createDialogBuilder().setTitle(ResourceIds.lastfile2);
	    	msgId = ResourceIds.imagelastopen_nopop2;
		}
		// OK has no listener, so it only closes the dialog; in ad mode that dismissal lowers
		// pendingDialogCount.
		alertBld.setMessage(AppUtils.highlightHashTextPlain(getString(msgId))).setPositiveButton(ResourceIds.ook, null).show();
	}

    /**
     * Each switch sets or clears one bit: turning orient on with openFlags 0x21 gives 0x23, and
     * turning it off gives 0x21 again. The flags are saved after every change, and returning true
     * lets the widget keep its new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	if(preference.getKey().equals("dorvitra_openpopup_lastfile2")) {
    		showLastFileDialog(String.valueOf(newValue));
    	} else if(preference.getKey().equals("dorvitra_openpopup_bright"))
    		MainActivity.openFlags = ((Boolean)newValue) ? (MainActivity.openFlags | 1) : (MainActivity.openFlags & ~1);
    	else if(preference.getKey().equals("dorvitra_openpopup_orient"))
    		MainActivity.openFlags = ((Boolean)newValue) ? (MainActivity.openFlags | 2) : (MainActivity.openFlags & ~2);
        else if(preference.getKey().equals("dorvitra_openpopup_rewind"))
    		MainActivity.openFlags = ((Boolean)newValue) ? (MainActivity.openFlags | 0x100) : (MainActivity.openFlags & ~0x100);
        else if(preference.getKey().equals("dorvitra_openpopup_pageorder"))
    		MainActivity.openFlags = ((Boolean)newValue) ? (MainActivity.openFlags | 4) : (MainActivity.openFlags & ~4);
    	else if(preference.getKey().equals("dorvitra_openpopup_charset"))
    		MainActivity.openFlags = ((Boolean)newValue) ? (MainActivity.openFlags | 8) : (MainActivity.openFlags & ~8);
    	MainActivity.savePreferences(this);
        return true;
    }

    @Override
    public void onResume() {  // After a pause OR at startup
    	super.onResume();
    	// An orientation value of 4 becomes full-sensor rotation; any other value goes straight to
    	// setRequestedOrientation.
    	setRequestedOrientation(MainActivity.orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
    	AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// Starts the ad only when no counted dialog is open; a negative count is reset to zero
			// first.
			if(pendingDialogCount <= 0) {
				pendingDialogCount = 0;
				startAd();
			}
		} else {
			// Losing focus, for example to a dialog, cancels the banner and drops it; a later
			// startAd creates a new one.
			if(adManager != null) {
				adManager.cancelPending();
				adManager = null;
			}
		}
	}

	/**
	 * Cancels any earlier banner request, then in ad mode gets an instance sized to the
	 * container's height and runs it.
	 */
	public void startAd() {
		if(adManager != null) adManager.cancelPending();
		if(MainActivity.adMode == 1) {
				adManager = AdBanner.getInstanceForHeight(adContainer, this);
				adManager.refreshAndRun();
		}
	}
    
}
