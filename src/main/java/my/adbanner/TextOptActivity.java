/*
 * Shows the reader's text options as preference switches and a scroll list, each backed by bits in
 * static MainActivity fields. onCreate loads saved preferences, snapshots textOptions, and sets
 * every control from its bit. onPreferenceChange writes a changed control back into its bit and
 * saves. Some changes also update reader activities that are open. When adMode is 1, an ad banner
 * is shown in adBox, and dialogs built by createAlertBuilder hold their own ad container; the
 * banner restarts once the last of those dialogs is dismissed.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Toast;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.XmlIds;

@SuppressLint("NewApi")
public class TextOptActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Copy of textOptions taken in onCreate. The 2-column and epub-image handlers compare against
     * it so open readers are only flagged when a bit differs from its value when this screen
     * opened.
     */
    int originalFlags;
    /**
     * Set when the user is sent to the notification-policy settings screen. onResume checks this
     * flag, clears it, and finishes turning silent mode on if access was granted.
     */
    boolean waitingForPolicyAccess;
    /**
     * Applies a non-zero scroll mode y to the low byte of textScroll. If the second byte is 2, the
     * mode is refused: a dialog explains the limit, and its OK button clears the low byte and
     * resets the list to "0".
     */
    private void applyScrollMode(final Preference p, int y) {
        // Example: textScroll 0x0203 gives (0x0203 >> 8) & 0xff = 2, so the limit dialog is shown
        // instead of applying y.
        if (((MainActivity.textScroll >> 8) & 0xff) == 2) {
            if (!isFinishing()) {
                createAlertBuilder().setTitle(ResourceIds.scroll).setMessage(ResourceIds.textalign_limit).setPositiveButton(ResourceIds.ook, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when OK is pressed, so the stored low byte is left as it was
                        // if the dialog is dismissed some other way.
                        MainActivity.textScroll&= ~0xff;
                        MainActivity.savePreferences(TextOptActivity.this);
                        if (p != null)
                            ((ListPreference)p).setValue("0");
                    }
                }).show();
            }
        }
        else {
            MainActivity.textScroll&= ~0xff;
            // Example: textScroll 0x0103 with y = 2 becomes 0x0100, then 0x0102; the second byte
            // is kept.
            MainActivity.textScroll|= y;
            // Scrolling and bit 2 of leftRight cannot both be on, so turning on scroll clears that
            // bit and tells the user with a toast.
            if ((MainActivity.leftRight & 2) != 0) {
                MainActivity.leftRight&= ~2;
                Toast.makeText(this, ResourceIds.offupdown, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every dialog in this activity is built here. In ad mode the builder carries an ad container,
     * and adDialogCount goes up when the builder is created, not when the dialog is shown. Its
     * show() override adds a dismiss listener that lowers the count and calls startAd when it
     * reaches zero.
     */
    public AlertDialog.Builder createAlertBuilder() {
        if (MainActivity.adMode == 1) {
            AlertDialog.Builder builder = (new AlertDialog.Builder(this) {
                @Override
                public AlertDialog show() {
                    AlertDialog ad = super.show();
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dlg) {
                            if (--adDialogCount == 0) {
                                startAd();
                            }
                        }
                    });
                    return ad;
                }
            }).setView(BackupUtils.createAdContainer(this));
            adDialogCount++;
            return builder;
        }
        return new AlertDialog.Builder(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocaleToActivity(this);
        // The ad is rebuilt only after the decor view has been laid out, so the banner is sized
        // for the new configuration. On screenSize below 10, existing banners are released first.
        if (pendingViewUpdate) {
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                @Override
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
        // A window feature must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        MainActivity.initAppState(this);
        // Loads the static MainActivity fields that every control below reads. It must run before
        // originalFlags is copied.
        MainActivity.loadPreferences(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
        AppUtils.applyEdgeToEdgeTheme(this, false);
        setContentView(LayoutIds.setuplayout);
        if (MainActivity.fullscreenMode > 0)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addPreferencesFromResource(XmlIds.pref_textopt);

        // Taken after loadPreferences so it holds the saved value, not a default.
        originalFlags = MainActivity.textOptions;

        // If any lookup, cast or parse below throws, the remaining controls are left unset and an
        // error report is sent instead of crashing.
        try {

            ListPreference scp = (ListPreference)findPreference("dorvitra_textopt_scroll");
            // Only the low byte of textScroll is the list's value. Example: 0x0102 shows as "2".
            scp.setValue(String.valueOf(MainActivity.textScroll & 255));
            scp.setOnPreferenceChangeListener(this);

            SwitchPreference ttsbtn = (SwitchPreference)findPreference("dorvitra_textopt_ttsbutton");
            // colon-separated settings; the fourth field holds flag bits
            String[] s2d = MainActivity.ttsPrefs.split(":");
            // The TTS-button switch is on only when ttsPrefs has at least four fields and bit
            // 0x100 of the fourth is set.
            if (s2d.length > 3 && ((Integer.parseInt(s2d[3]) & 0x100) != 0))
                ttsbtn.setChecked(true);
            else
                ttsbtn.setChecked(false);
            ttsbtn.setOnPreferenceChangeListener(this);

            SwitchPreference nochn = (SwitchPreference)findPreference("dorvitra_textopt_nochinese");
            nochn.setChecked((MainActivity.textOptions & 0x4000) != 0);
            nochn.setOnPreferenceChangeListener(this);

            SwitchPreference mdbtn = (SwitchPreference)findPreference("dorvitra_textopt_mediabutton");
            mdbtn.setChecked((MainActivity.textOptions & 131072) != 0);
            mdbtn.setOnPreferenceChangeListener(this);

            SwitchPreference two = (SwitchPreference)findPreference("dorvitra_textopt_2column");
            two.setChecked((MainActivity.textOptions & 32) != 0);
            two.setOnPreferenceChangeListener(this);

            SwitchPreference wd = (SwitchPreference)findPreference("dorvitra_textopt_epubimage");
            wd.setChecked((MainActivity.textOptions & 0x8000) != 0);
            wd.setOnPreferenceChangeListener(this);

            SwitchPreference sil = (SwitchPreference)findPreference("dorvitra_textopt_silent");
            // Silent mode is bit 0x200 of the same fourth ttsPrefs field.
            if (s2d.length > 3 && ((Integer.parseInt(s2d[3]) & 0x200) != 0))
                sil.setChecked(true);
            else
                sil.setChecked(false);
            sil.setOnPreferenceChangeListener(this);

            adBox = (ViewGroup) findViewById(ViewIds.adbox);
            if (MainActivity.adMode == 1)
                adBox.setVisibility(View.VISIBLE);
        }
        catch (Throwable thr) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(thr), ResourceIds.errormail_title);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending ad work so it does not run after the activity is gone.
        if (adController != null)
            adController.cancelPending();
    }

    @Override
    public boolean onPreferenceChange(final Preference p, Object newValue) {
        String key = p.getKey();

        if (p.getKey().equals("dorvitra_textopt_scroll")) {
            // The list supplies its value as a string. Zero only clears the low byte, while a
            // positive value goes through the limit check in applyScrollMode.
            int y = Integer.parseInt(String.valueOf(newValue));
            if (y > 0)
                applyScrollMode(p, y);
            else
                MainActivity.textScroll&= ~0xff; //clear lsb

        }
        else if (key.equals("dorvitra_textopt_ttsbutton")) {
            String[] s2d = MainActivity.ttsPrefs.split(":");
            // Starts from the fourth field with bit 0x100 cleared, or 0 if there is no fourth
            // field. Example: "a:b:c:768" unchecked gives 768 & ~0x100 = 512, so "a:b:c:512".
            int x = s2d.length > 3 ? (Integer.parseInt(s2d[3]) & ~0x100) : 0;
            if ((Boolean)newValue) {
                x|= 0x100;
                // Open readers make room at the bottom for the button right away. Turning it off
                // changes only the stored bit.
                if (TextViewActivity.instance != null)
                    TextViewActivity.instance.pageView.updateBottomMargin(true);

                if (TextRecycleViewActivity.instance != null)
                    TextRecycleViewActivity.instance.updateBottomMargin(true);
            }

            // With exactly three fields, this adds the fourth field holding x.
            if (s2d.length > 2)
                MainActivity.ttsPrefs = s2d[0] + ":" + s2d[1] + ":" + s2d[2] + ":" + x;
        }
        else if (key.equals("dorvitra_textopt_nochinese")) {
            if ((Boolean)newValue)
                MainActivity.textOptions|= 0x4000;
            else
                MainActivity.textOptions&= ~0x4000;
        }
        else if (key.equals("dorvitra_textopt_mediabutton")) {
            if (!(Boolean)newValue) {
                MainActivity.textOptions&= ~0x20000;
                // Turning media buttons off also stops and releases the players in open readers
                // and sets them to null, so they hold no audio resources.
                if (TextViewActivity.instance != null && TextViewActivity.instance.curlHelper != null) {
                    TextViewActivity.instance.curlHelper.stop();
                    TextViewActivity.instance.curlHelper.release();
                    TextViewActivity.instance.curlHelper = null;
                }
                if (TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.autoPlayer != null) {
                    TextRecycleViewActivity.instance.autoPlayer.stop();
                    TextRecycleViewActivity.instance.autoPlayer.release();
                    TextRecycleViewActivity.instance.autoPlayer = null;
                }
            }
            else
                MainActivity.textOptions|= 131072;
        }
        else if (key.equals("dorvitra_textopt_epubimage")) {
            if ((Boolean)newValue)
                MainActivity.textOptions|= 0x8000;
            else
                MainActivity.textOptions&= ~0x8000;

            // The XOR is true only when the new epub-image bit differs from originalFlags. Readers
            // using embedded fonts are then marked to reload or set helpMode.
            if ((MainActivity.textOptions & 0x8000) != 0 ^ (originalFlags & 0x8000) != 0) {
                if (TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.embeddedFonts) {
                    TextRecycleViewActivity.instance.needsReload = true;
                }
                if (TextViewActivity.instance != null && TextViewActivity.instance.embeddedFonts)
                    TextViewActivity.instance.helpMode = true;
            }

        }
        else if (key.equals("dorvitra_textopt_2column")) {
            if ((Boolean)newValue)
                MainActivity.textOptions|= 32;
            else
                MainActivity.textOptions&= ~32;

            // n1 is the new 2-column state and n2 the state when this screen opened. A reader is
            // flagged only if both differ and its current layout does not already match n1.
            boolean n1 = (MainActivity.textOptions & 32) != 0, n2 = (originalFlags & 32) != 0;
            if (n1 ^ n2) {
                if (TextViewActivity.instance != null && n1 != TextViewActivity.instance.pageView.twoColumn) {
                    TextViewActivity.instance.helpMode = true;
                }
                if (TextRecycleViewActivity.instance != null && n1 != TextRecycleViewActivity.instance.twoColumns) {
                    TextRecycleViewActivity.instance.needsReload = true;
                }
            }

            if (n1 && !isFinishing()) {
                // Only one warning is shown. widewarn4 appears when statusBar's page-number bits 16-23
                // equal 2 or the epub image bit is set; otherwise widewarn2 appears when a scroll
                // mode is active.
                if ((MainActivity.statusBar & 0xff0000) == 0x20000 || (MainActivity.textOptions & 0x8000) != 0) {
                    createAlertBuilder().setTitle(ResourceIds.twocolumn).setMessage(ResourceIds.widewarn4)
                            .setPositiveButton(ResourceIds.ook, null).show();
                }
                else if ((MainActivity.textScroll & 255) > 0) {
                    createAlertBuilder().setTitle(ResourceIds.twocolumn).setMessage(ResourceIds.widewarn2)
                            .setPositiveButton(ResourceIds.ook, null).show();
                }
            }
        }
        else if (key.equals("dorvitra_textopt_silent")) {
            String[] s2d = MainActivity.ttsPrefs.split(":");
            // If ttsPrefs has fewer than four fields, the switch changes but no flag is stored.
            if (s2d.length > 3) {
                int flags = Integer.parseInt(s2d[3]);
                if ((Boolean) newValue) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Silent mode needs notification policy access. Without it, the user is
                    // offered the settings screen, and the switch is turned back off.
                    if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                        // The switch is unchecked after a delay because returning true lets the
                        // framework apply the checked state once this listener returns, and that
                        // would override an immediate setChecked(false).
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SwitchPreference ttsbtn = (SwitchPreference) p;
                                ttsbtn.setChecked(false);
                            }
                        }, 100);

                        createAlertBuilder().setTitle(ResourceIds.silentmode)
                                .setMessage(getString(ResourceIds.silentmodeperm_desc).replace("{0}", getString(ResourceIds.app_name)))
                                .setNeutralButton(ResourceIds.ook, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
//Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
                                        waitingForPolicyAccess = true;
                                        startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                                    }
                                })
                                .setPositiveButton(ResourceIds.cnl, null)
                                .show();
                        // Skips savePreferences, since no flag changed. onResume completes the
                        // change if access is granted later.
                        return true; //skip
                    }
                    else {
                        MainActivity.silentModeOn = true;
                        flags|= 0x200;
                    }
                }
                else
                    flags&= ~0x200;

                MainActivity.ttsPrefs = s2d[0] + ":" + s2d[1] + ":" + s2d[2] + ":" + flags;
            }
        }

        MainActivity.savePreferences(this);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation value 4 maps to full-sensor rotation. Any other value is passed to the
        // framework as it is.
        setRequestedOrientation(MainActivity.orientation == 4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
        AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
        if (waitingForPolicyAccess) {
            waitingForPolicyAccess = false;
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Repeats what the silent branch of onPreferenceChange does when access is already
            // granted: sets the flag, saves, and checks the switch. Parse or lookup failures are
            // ignored, so the switch stays off.
            if (mNotificationManager.isNotificationPolicyAccessGranted()) {
                MainActivity.silentModeOn = true;
                try {
                    String[] s2d = MainActivity.ttsPrefs.split(":");
                    if (s2d.length > 3) {
                        int flags = Integer.parseInt(s2d[3]);
                        flags |= 0x200;
                        MainActivity.ttsPrefs = s2d[0] + ":" + s2d[1] + ":" + s2d[2] + ":" + flags;
                        MainActivity.savePreferences(TextOptActivity.this);

                        SwitchPreference silentbtn = (SwitchPreference) findPreference("dorvitra_textopt_silent");
                        silentbtn.setChecked(true);
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The banner runs only while the window has focus. On focus loss the controller is
        // cancelled and dropped, so startAd builds a new one.
        if (hasFocus)
            startAd();
        else if (adController != null) {
            adController.cancelPending();
            adController = null;
        }
    }

    ViewGroup adBox;
    boolean pendingViewUpdate;
    AdBanner adController;
    /**
     * Any earlier controller is cancelled first, so only one banner request is pending at a time.
     * Outside ad mode, this only cancels.
     */
    public void startAd() {
        if (adController != null)
            adController.cancelPending();
        if (MainActivity.adMode == 1) {
            adController = AdBanner.getInstanceForHeight(adBox, this);
            adController.refreshAndRun();
        }
    }

    /**
     * Number of ad-mode dialog builders created whose dialogs are not yet dismissed. When it falls
     * to zero on a dismiss, the banner restarts.
     */
    int adDialogCount;

}
