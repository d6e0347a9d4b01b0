/*
 * Builds a dialog with a confirm button and a second button whose label and action depend on the
 * app's evaluation and promotion state, and an optional ad banner. Subclasses supply the four
 * callbacks. The confirm button installs a dismiss listener and then calls onConfirm. The second
 * button records a choice flag, installs a dismiss listener that runs the matching callback once
 * the dialog closes, then dismisses it. Each time the window regains focus the current banner is
 * cancelled and a new one is started, so the dialog holds at most one banner.
 */
package my.adbanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public abstract class ActionDialog extends Dialog {
	/**
	 * Choice flags are set only by the second button's click and are read by the dismiss listener
	 * it installs; at most one is set per click.
	 */
	boolean chosenFirst, chosenSecond, chosenThird;
    View bgButton;
	ViewGroup adBox;
    int mode;
    /**
     * Created in startAd; both dismiss listeners and each focus gain cancel it and clear it.
     */
    AdBanner adHolder;

    TextView getLogView() {
		return logView;
	}
	TextView logView;
	MainActivity activity;
	public void showFullWidth() {
		show();
		Window window = getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawableResource(android.R.color.transparent);

	}
	public abstract void onConfirm();
	public abstract void onSecondChoice();
	public abstract void onFirstChoice();
	public abstract void onThirdChoice();
	/**
	 * Empty override, so cancel() calls do not close this dialog; the back key closes it through
	 * dismissQuietly in onKeyDown instead.
	 */
	@Override
	public void cancel() {

	}
	public ActionDialog(MainActivity activity, int mode) {
		super(activity);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 this.mode = mode;
			 this.activity = activity;
			 setContentView(LayoutIds.questionactivity6);
			 logView = (TextView)findViewById(ViewIds.log);
			 bgButton = findViewById(ViewIds.bg3);
			 View bg = bgButton;
			 TextView y = (TextView)findViewById(ViewIds.yes);
			 bg.setBackgroundResource(AppUtils.getMainButtonResource());

			 y.setTextColor(AppUtils.getSecondaryTextColor());
			 // The listener is installed before onConfirm runs, so the banner is released whenever
			 // the subclass later dismisses the dialog.
			 bg.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 setOnDismissListener(new OnDismissListener() {

						 @Override
						 public void onDismiss(DialogInterface dialog) {
							 if (adHolder != null) {
								 adHolder.cancelPending();
								 adHolder = null;
							 }
						 }
					 });
					 onConfirm();

				 }
			 });
			 bg = findViewById(ViewIds.bg5);
		// Both flags are read once here and captured by the click listener, so later changes to
		// them do not affect this dialog.
		final boolean showEvaluation = AppUtils.shouldShowEvaluation();
		final boolean promo = AppUtils.isPromotionRun();
			 y = (TextView)bg.findViewById(ViewIds.detail5);
			 y.setTextColor(AppUtils.getSecondaryTextColor());

			 // The label checks promo first: promo true gives showarar whatever showEvaluation is;
			 // otherwise showEvaluation true gives est_close, and both false gives tempopt.
			 y.setText(promo? ResourceIds.showarar:showEvaluation? ResourceIds.est_close:ResourceIds.tempopt);

			 bg.setBackgroundResource(AppUtils.getAccentDrawable());

			 bg.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 // The flag order differs from the label order: when both showEvaluation and
					 // promo are true, chosenFirst is set.
					 if (showEvaluation) {
						 chosenFirst = true;
					 } else if (promo) {
						 chosenSecond = true;
					 } else {
						 chosenThird = true;
					 }
					 // the chosen action runs once the dialog is gone
					 setOnDismissListener(new OnDismissListener() {

						 @Override
						 public void onDismiss(DialogInterface dialog) {
							 if (chosenFirst) {
								 onFirstChoice();
							 } else if (chosenSecond){
								 onSecondChoice();
							 } else if (chosenThird) {
								 onThirdChoice();
							 } else {
								 cancel();
							 }
							if (adHolder != null) {
								 adHolder.cancelPending();
								 adHolder = null;
							 }
						 }
					 });
					 AppUtils.dismissQuietly(ActionDialog.this);
				 }
			 });

			 adBox = (ViewGroup)findViewById(ViewIds.adbox);
				// The ad box stays hidden unless adMode is 1, matching the check in startAd.
				if (MainActivity.adMode == 1) {
					adBox.setVisibility(View.VISIBLE);
				}
	}


		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed here and closes the dialog; every other key keeps the default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(ActionDialog.this);
				return true;
			} else {
				return super.onKeyDown(keyCode, event);

			}
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			if (hasFocus) {
				bgButton.requestFocus();
				 if (adHolder != null) {
					 adHolder.cancelPending();
					 adHolder = null;
				 }

				startAd();
			}
		}
		public void startAd() {
			if (MainActivity.adMode == 1) {
				  // The banner is sized to 90dp, converted to pixels for this activity.
				  adHolder = AdBanner.getInstanceForWidth(adBox, activity, AppUtils.dpToPx(activity, 90));
				  adHolder.refresh(true);
				}
		}

}
