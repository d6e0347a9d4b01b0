/*
 * Builds the dialog that starts a slideshow from a given position, with a slide-message checkbox,
 * a smooth-scroll checkbox, a length slider and an optional ad banner. The constructor creates the
 * SlideshowDialog, whose own constructor fills this controller's view fields, and attaches a
 * dismiss listener. startSlideshow marks the hosting activity's slideshow state and then calls
 * saveSettings, which packs the choices into shared MainActivity bit fields, saves them and
 * dismisses the dialog. The dismiss listener starts the activity's timer or speech only when that
 * state was set, so closing the dialog any other way starts nothing.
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

public class SlideshowController {
    /**
     * Set in the dialog's onCreate and read by the dismiss listener to pick the start delay.
     */
    boolean fullScreen;
    Dialog dialog;
    ViewGroup adContainer;
    Activity activity;
    AdBanner adHelper;

    /**
     * Zero-based start position; shown to the user as slideIndex+1 and handed to the activity when
     * the slideshow starts.
     */
    int slideIndex;
    TextView textSizeLabel;
    SeekBar textSizeBar;
    View leftArea;
    TextView detailView;
    Display display;
    CheckBox slideMsgCheck;
    CheckBox smoothCheck;

    /**
     * Cancels any running ad first, then stores the checkbox states and dismisses, so the dismiss
     * listener always runs after the preferences are written.
     */
    private void saveSettings(){
        if(adHelper!=null){
            adHelper.cancelPending();
            adHelper=null;
        }
        // low byte: show slide message, second byte: smooth scrolling
        MainActivity.showStartEnd&=~0xffff;
        if(slideMsgCheck.isChecked()){
            MainActivity.showStartEnd|=1;
        }
        if(smoothCheck.isChecked()){
            MainActivity.showStartEnd|=256;
        }
        MainActivity.savePreferences(activity);
        AppUtils.dismissQuietly(dialog);
    }

    private void setupSeekBar(){
        // bits 8..15 of slideSettings hold the step count, each step is 20 characters
        textSizeLabel.setText(String.valueOf((MainActivity.applyTheme>>8&255)*20)+activity.getString(ResourceIds.chars));
        // Progress 0..190 maps to 10..200 steps, i.e. a label of 200..4000 characters; 200 still
        // fits in the 8 bits of the field.
        textSizeBar.setMax(190);
        // Example: a stored step count of 15 gives progress 5 and a label of 300.
        textSizeBar.setProgress((MainActivity.applyTheme>>8&255)-10);

        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress+=10;
                // Replaces only bits 8 to 15 of applyTheme with the step count; the other bits are
                // kept.
                MainActivity.applyTheme=MainActivity.applyTheme&~0xff00|(progress<<8);
                textSizeLabel.setText(String.valueOf(progress*20)+activity.getString(ResourceIds.chars));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * The flags must be set before saveSettings, because saveSettings dismisses the dialog and the
     * dismiss listener checks them to decide whether to start.
     */
    public void startSlideshow(){
        if (activity instanceof TextViewActivity) {
            TextViewActivity tv = (TextViewActivity)activity;
            tv.slideshowMode = true;
            tv.timerStart = slideIndex;
        }
        else if (activity instanceof TextRecycleViewActivity) {
            TextRecycleViewActivity rv = (TextRecycleViewActivity)activity;
            rv.slideMode = true;
            rv.slidePage = slideIndex;
        }
        saveSettings();
    }

    void openBlogLink() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/slideshow-help"));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(i);
    }

    public void resizeDialog() {
        int w;
        // Portrait with any viewMode other than 0 or 8 lets the dialog wrap its content; otherwise
        // it gets a fixed width.
        if(activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE && MainActivity.viewMode != 0 && MainActivity.viewMode != 8)
            w = ViewGroup.LayoutParams.WRAP_CONTENT;
        else
            w = AppUtils.dpToPx(activity, MainActivity.screenSize > 7 ? 700 : 560);

        BackupUtils.showDialogWithWidth(dialog, activity, w);
    }

    public SlideshowController(Activity activity, int i, int stringResId) {
        this.activity = activity;
        slideIndex = i;
        display = activity.getWindowManager().getDefaultDisplay();
        // The dialog's constructor assigns textSizeBar, the checkboxes and the other view fields,
        // so they are valid only once this line has run.
        dialog = new SlideshowDialog(slideIndex, stringResId);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Dismissal by back or outside touch also reaches here, so the ad is stopped on
                // every exit path.
                if (adHelper!=null) {
                    adHelper.cancelPending();
                    adHelper=null;
                }
                if (activity instanceof TextViewActivity) {
                    final TextViewActivity tv = (TextViewActivity) activity;
                    // Only startSlideshow sets this flag; the help-link button and cancellation
                    // leave it unset and return here without starting.
                    if (!tv.slideshowMode) return;
                    AppUtils.runInBackground(new Runnable() {
                        public void run() {
                            // Fullscreen starts after 200 ms, otherwise after 2000 ms.
                            tv.startTimerWhenFocused(fullScreen ? 200 : 2000);
                        }
                    }, tv);
                } else if (activity instanceof TextRecycleViewActivity) {
                    final TextRecycleViewActivity rv = (TextRecycleViewActivity) activity;
                    if (!rv.slideMode) return;
                    AppUtils.runInBackground(new Runnable() {
                        public void run() {
                            rv.waitAndStartTts(fullScreen ? 200 : 2000);
                        }
                    }, rv);
                }
            }
        });
    }

    class SlideshowDialog extends AlertDialog {
        View dialogLayout;

        public SlideshowDialog(int i, int stringResId) {
            super(activity, 2);
            setCancelable(true);
            dialogLayout = View.inflate(activity, LayoutIds.mydialog_layout, null);
            setView(dialogLayout);
            int color = AppUtils.getThemeBackgroundColor();
            dialogLayout.findViewById(ViewIds.titleDivider).setBackgroundColor(color);
            TextView titleView = (TextView)dialogLayout.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(color);
            titleView.setText(ResourceIds.slide);
            ViewGroup viewGroup = (ViewGroup)dialogLayout.findViewById(ViewIds.customPanel);
            View topLayout = View.inflate(activity, LayoutIds.slideshow_dialog, null);
            viewGroup.addView(topLayout);
            TextView desc = ((TextView)topLayout.findViewById(ViewIds.desc));
            // Replaces every "{0}" in the string resource with the one-based position, e.g.
            // slideIndex 0 shows as 1.
            desc.setText(AppUtils.formatDoubleNewline(activity.getString(stringResId).replace("{0}", String.valueOf(i+1))));
            textSizeBar = (SeekBar)topLayout.findViewById(ViewIds.sb1);
            textSizeLabel = ((TextView)topLayout.findViewById(ViewIds.lvl1));
            LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)textSizeLabel.getLayoutParams();
            // Fixed 60dp width keeps the slider from shifting as the label changes between 200 and
            // 4000.
            lparam.width = AppUtils.dpToPx(activity, 60f);
            textSizeLabel.setLayoutParams(lparam);

            leftArea = topLayout.findViewById(ViewIds.bg3);
            detailView = (TextView)topLayout.findViewById(ViewIds.detail4);
            leftArea.setBackgroundResource(AppUtils.getMainButtonResource());
            detailView.setTextColor(AppUtils.getSecondaryTextColor());
            slideMsgCheck = (CheckBox)topLayout.findViewById(ViewIds.showslidemsg);
            // Checked when any bit of the low byte is set; the box is left at its layout default
            // otherwise.
            if ((MainActivity.showStartEnd&255)>0)
                slideMsgCheck.setChecked(true);
            slideMsgCheck.setText(ResourceIds.showslidemsg2);
            smoothCheck = (CheckBox)topLayout.findViewById(ViewIds.smooth);
            smoothCheck.setVisibility(View.VISIBLE);
            if ((MainActivity.showStartEnd&65280)>0)
                smoothCheck.setChecked(true);
            // Reset to 0 each time the dialog is built, so it stays 0 unless one of the start
            // buttons sets 5 or 6 before starting.
            TextViewView.spacingUnit = 0;
            leftArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TextViewView.spacingUnit = 5;
                    startSlideshow();
                }
            });

            final View rightArea = topLayout.findViewById(ViewIds.bg5);
            rightArea.setBackgroundResource(AppUtils.getAccentDrawable());
            View.OnClickListener l ;
            // The right area becomes a second start button only when all three conditions hold;
            // the featureFlags mask keeps the sign bit, so a negative featureFlags value fails the
            // test.
            if (MainActivity.premiumState<0 && (MainActivity.featureFlags&~0xffff00)>=0 && MainActivity.adMode<2) {
                // Width 0 with weight 1 makes the left area share the row with the right area.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
                leftArea.setLayoutParams(p);
                TextView detailView1 = (TextView)topLayout.findViewById(ViewIds.detail5);
                detailView1.setText(ResourceIds.autonext);
                detailView1.setTypeface(null, Typeface.BOLD);
                l = new View.OnClickListener() {
                    public void onClick(View v) {
                        TextViewView.spacingUnit = 6;
                        startSlideshow();
                    }
                };
            }
            else {
                l = new View.OnClickListener() {
                    public void onClick(View v) {
                        // Saves and dismisses without setting the slideshow flag, so the dismiss
                        // listener starts nothing before the link opens.
                        saveSettings();
                        openBlogLink();
                    }
                };
            }
            rightArea.setOnClickListener(l);
            setupSeekBar();
            // adContainer stays null for any other adMode, which makes startAd do nothing.
            if(MainActivity.adMode==1) {
                adContainer = (ViewGroup)topLayout.findViewById(ViewIds.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }

            // In multi-window mode the title is shrunk to 50dp and both buttons to 40dp.
            if (activity.isInMultiWindowMode()) {
                int smallH = AppUtils.dpToPx(activity, 40f);
                ViewGroup.LayoutParams vlp = titleView.getLayoutParams();
                vlp.height = AppUtils.dpToPx(activity, 50f);
                titleView.setLayoutParams(vlp);
                ViewGroup.LayoutParams lparams = leftArea.getLayoutParams();
                lparams.height = smallH;
                leftArea.setLayoutParams(lparams);
                ViewGroup.LayoutParams lparams1 = rightArea.getLayoutParams();
                lparams1.height = smallH;
                rightArea.setLayoutParams(lparams1);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Computed here rather than in the constructor, so it reflects fullscreenMode at the
            // moment the dialog is created.
            fullScreen = MainActivity.fullscreenMode ==2;
            if(fullScreen){
                // The dialog window is made non-focusable and copies the activity's system UI
                // visibility flags onto its decor view.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if(hasFocus) {
                leftArea.requestFocus();
                // Each gain of focus drops the old helper so startAd builds a fresh one instead of
                // reusing it.
                if (adHelper!=null) {
                    adHelper.cancelPending();
                    adHelper=null;
                }
                startAd();
            }
        }
    }
    /**
     * Reuses an existing helper when one is held; otherwise it obtains one bound to adContainer
     * before refreshing.
     */
    public void startAd(){
        if(MainActivity.adMode==1 && adContainer!=null){
            if (adHelper==null)
                adHelper = AdBanner.getInstance(activity, adContainer, true);
            adHelper.refreshAndRun();
        }
    }
}
