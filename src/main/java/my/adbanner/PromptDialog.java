/*
 * Builds a dark-themed prompt with yes, no and extra buttons, optional detail text and show-again
 * box, and an ad area in ad mode 1, then turns the user's choice into a callback. The constructor
 * stores the activity before building the inner dialog, which inflates the layouts and wires the
 * buttons. Clicks set a flag and dismiss; the dismiss listener maps the flags to onConfirmed,
 * onDeclined or onOtherDismiss and drops the ad helper. Each focus gain focuses the yes button and
 * restarts the ad.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.resources.ViewIds;
import app.resources.LayoutIds;

/**
 * Subclasses must implement onConfirmed and onDeclined; onOtherDismiss is an empty hook the
 * dismiss listener calls when neither flag is set, as after the extra button or the back key.
 */
public abstract class PromptDialog {

    /**
     * The PromptAlertDialog built in the constructor; the inner onCreate reaches its own window
     * through this field, which is set by the time the dialog is shown.
     */
    Dialog dialog;
    /**
     * Set by the click handlers just before dismissal and read once by the dismiss listener; when
     * both are true, confirmed wins.
     */
    private boolean confirmed;
    private boolean declined;
    private Activity activity;

    View yesButton, extraButton;
    private TextView detailView;
    private Display display;
    private TextView descView;
    private CheckBox showAgainBox;
    private ViewGroup adBox;
    /**
     * Created by startAd only in ad mode 1; cancelled and dropped on dismissal and each time the
     * window regains focus.
     */
    AdBanner adHelper;
    private TextView yesView;
    private TextView noView;

    /**
     * Requires the extra button's parent to be a LinearLayout, since its params are cast; weight 2
     * gives it twice the spare width of a sibling with weight 1.
     */
    public void widenButton() {
        if (extraButton != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    extraButton.getLayoutParams();
            lp.weight = 2.0f;
            extraButton.setLayoutParams(lp);
        }
    }


    class PromptAlertDialog extends AlertDialog {
        View contentView;

        PromptAlertDialog(CharSequence title, CharSequence desc,
                          CharSequence yesText, CharSequence noText, CharSequence detail,
                          boolean showAgain, boolean extraHighlight) {
            // activity is already set here because the outer constructor assigns it before
            // creating this dialog.
            super(activity, THEME_HOLO_DARK);
            setCancelable(true);
            contentView = android.view.View.inflate(
                    activity,
                    LayoutIds.mydialog_layout,
                    null);
            setView(contentView);
            int c = AppUtils.getThemeBackgroundColor();
            contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(c);
            TextView titleView = contentView.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(c);

            ViewGroup custom = contentView.findViewById(ViewIds.customPanel);
            View questionView = android.view.View.inflate(activity,
                    LayoutIds.questionactivity9,
                    null);
            custom.addView(questionView);

            display = activity.getWindowManager().
                    getDefaultDisplay();
            descView = questionView.findViewById(ViewIds.desc);
            descView
                    .setFocusable(false);
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
            showAgainBox = questionView.findViewById(ViewIds.showagain);
            if (showAgain)
                showAgainBox.setVisibility(View.VISIBLE);

            descView.setText(desc);
            // adSpace reserves 50 dp for the ad row only in ad mode 1. The cast truncates the
            // float before the integer division: if the display is 2000 px tall and dpToPx gives
            // 290, 125 and 45 px for 116, 50 and 18 dp, then (1600 - 290 - 125) / 45 = 1185 / 45 =
            // 26, and the cap lowers it to 20 lines.
            int adSpace = MainActivity.adMode == 1 ?
                    AppUtils.dpToPx(activity, 50) : 0;
            int numLines = (int) (display.getHeight() * 0.8f
                    - AppUtils.dpToPx(activity, 116) - adSpace)
                    / AppUtils.dpToPx(activity, 18);
            descView
                    .setMaxLines(Math.min(20, numLines));
            descView
                    .setMovementMethod(LinkMovementMethod.getInstance());
            yesButton = questionView.findViewById(ViewIds.bg3);
            View noButton = questionView.findViewById(ViewIds.bg4);
            extraButton = questionView.findViewById(ViewIds.bg5);
            yesView = questionView.findViewById(ViewIds.yes);
            noView = questionView.findViewById(ViewIds.no);
            yesView.setTextColor(AppUtils.getSecondaryTextColor());
            noView.setTextColor(AppUtils.getSecondaryTextColor());
            if (yesText != null)
                yesView.setText(yesText);
            if (noText != null)
                noView.setText(noText);
            // The detail text and extra-button highlight apply only when detail is non-null;
            // extraHighlight alone changes nothing.
            if (detail != null) {
                detailView = questionView.findViewById(ViewIds.detail5);
                detailView.setText(detail);
                if (extraHighlight)
                    extraButton.setBackgroundResource(AppUtils.getAccentDrawable());
            }

            yesButton.setBackgroundResource(AppUtils.getMainButtonResource());
            noButton.setBackgroundResource(AppUtils.getMainButtonResource());
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirmClicked();
                }
            });
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeclineClicked();
                }
            });
            extraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExtraClicked();
                }
            });
            if (MainActivity.adMode == 1) {
                adBox = questionView.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }
            // Runs for every dismissal: it picks one result callback from the flags, then cancels
            // and drops the ad helper.
            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (confirmed) {
                        onConfirmed();
                    } else if (declined) {
                        onDeclined();
                    } else {
                        onOtherDismiss();
                    }
                    if (adHelper != null) {
                        adHelper
                                .cancelPending();
                        adHelper = null;
                    }
                }

            });
            // In multi-window mode the title is fixed at 50 dp and all three buttons at 40 dp.
            if (activity.isInMultiWindowMode()) {
                int buttonHeight = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                params.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(params);
                params = yesButton.getLayoutParams();
                params.height = buttonHeight;
                yesButton.setLayoutParams(params);
                params = noButton.getLayoutParams();
                params.height = buttonHeight;
                noButton.setLayoutParams(params);
                params = extraButton.getLayoutParams();
                params.height = buttonHeight;
                extraButton.setLayoutParams(params);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // In fullscreen mode 2 the dialog window is made non-focusable and takes the
            // activity's system UI visibility flags, so the dialog shows the same system bar state
            // as the activity beneath it.
            if (MainActivity.fullscreenMode == 2) {
                dialog.getWindow()
                        .setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow()
                        .getDecorView()
                        .setSystemUiVisibility(
                                activity.getWindow()
                                        .getDecorView()
                                        .getSystemUiVisibility());
            }

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed and dismisses without setting a flag, so the listener calls
            // onOtherDismiss.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                AppUtils.dismissQuietly(this);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each focus gain moves focus to the yes button and cancels any existing ad helper
            // before startAd creates a fresh one in ad mode 1.
            if (hasFocus) {
                PromptDialog.this.yesButton.requestFocus();
                if (adHelper != null) {
                    adHelper
                            .cancelPending();
                    adHelper = null;
                }
                startAd();
            }
        }


    }

    /**
     * Returns the inverse of the box: true when it is left unchecked, false when checked.
     */
    public boolean isShowAgainChecked() {
        return !showAgainBox.isChecked();
    }

    public PromptDialog(Activity a, CharSequence title, CharSequence desc,
                        CharSequence yesText, CharSequence noText, CharSequence detail,
                        boolean showAgain, boolean highlightExtra) {
        // activity must be set before the dialog is built, because the inner constructor passes it
        // to super and uses it to inflate and measure.
        activity = a;
        dialog = new PromptAlertDialog(title, desc, yesText, noText, detail,
                showAgain, highlightExtra);
        if (showAgain) {
            showAgainBox.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Landscape is chosen by the configuration or by MainActivity.orientation 0 or 8. In landscape
     * the width is 700 dp when screenSize exceeds 7, otherwise 560 dp; in portrait it is
     * WRAP_CONTENT, so screenSize 10 in landscape gives dpToPx(700).
     */
    public void resizeDialog() {
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation == 0 ||
                MainActivity.orientation == 8;
        int w = landscape ? AppUtils.dpToPx(activity, MainActivity.screenSize > 7 ? 700 : 560) :
                ViewGroup.LayoutParams.WRAP_CONTENT;

        BackupUtils.showDialogWithWidth(dialog, activity, w);
    }

    /**
     * Does nothing unless ad mode is 1; an existing helper is reused and refreshed rather than
     * replaced.
     */
    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (adHelper == null)
                adHelper = AdBanner.getInstance(activity, adBox, true);
            adHelper
                    .refreshAndRun();
        }
    }

    public abstract void onConfirmed();

    public abstract void onDeclined();

    public void onOtherDismiss() {

    }

    /**
     * extraPressed is set before dismissing so subclasses can check it in onOtherDismiss, the
     * callback this path ends in.
     */
    public void onExtraClicked() {
        extraPressed = true;
        AppUtils.dismissQuietly(dialog);
    }

    protected boolean extraPressed;

    public void onConfirmClicked() {
        confirmed = true;
        AppUtils.dismissQuietly(dialog);
    }

    public void onDeclineClicked() {
        declined = true;
        AppUtils.dismissQuietly(dialog);
    }

}
