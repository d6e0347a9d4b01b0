/*
 * Shows a message box built on a custom-layout AlertDialog, with a primary button, an optional
 * secondary button, an optional "show again" checkbox and, when the ad mode is 1, a banner strip.
 * Every constructor funnels into the nine-argument one, which builds the inner AlertPanel; that
 * panel inflates the layout, assigns the view fields and routes button clicks to onPrimaryClick
 * and onSecondaryClick. On dismissal the confirmed flag decides whether onConfirmed or onDismissed
 * runs. Each time the window gains focus the banner is cancelled and recreated, and it is
 * cancelled again on dismissal.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;
import app.resources.LayoutIds;
import app.resources.ViewIds;

public class MessageDialog
{
	TextView descText;
	TextView yesText;

	TextView detailText;

	View primaryBg;
	View secondaryBg;

	/**
	 * Set only by the secondary button and never cleared.
	 */
	protected boolean neutralClicked;
	private CheckBox showAgainBox;

	private Display display;
	private Activity activity;

	private boolean largeLayout;

	/**
	 * Read by the dismiss listener to choose onConfirmed over onDismissed; only onPrimaryClick
	 * sets it.
	 */
	private boolean confirmed;

	private ViewGroup adContainer;
	AdBanner ad;

	Dialog dialog;

	private boolean blockVolumeKeys;

	public MessageDialog(Activity activity, CharSequence title,
			CharSequence detail)
	{
		this(activity, title, detail, null, false, true, false, null, false);
	}

	public void onDismissed()
	{
	}

	public void onConfirmed()
	{
	}

	public void onReady()
	{
	}

	/**
	 * Leaves confirmed untouched, so the dismiss listener runs onDismissed unless the primary
	 * button was pressed earlier.
	 */
	public void dismiss()
	{
		AppUtils.dismissQuietly(dialog);
	}

	public void onPrimaryClick()
	{
		// Must be set before dismissing, because the dismiss listener reads it during the
		// dismissal.
		confirmed = true;

		AppUtils.dismissQuietly(dialog);
	}

	public void onSecondaryClick()
	{
		neutralClicked = true;

		// The secondary button does not count as a confirmation, so onDismissed runs after this.
		AppUtils.dismissQuietly(dialog);
	}

	public void animateDescription()
	{
		descText.setTextColor(AppUtils.getHighlightColor());
		descText.setTypeface(null, Typeface.BOLD);
		descText.setTextColor(AppUtils.getThemeBackgroundColor());

		// Fades between 20% and full opacity over 400 ms each way, after a 40 ms offset, reversing
		// forever until the view's animation is cleared.
		Animation anim = new AlphaAnimation(0.2f, 1.0f);
		anim.setDuration(400);
		anim.setStartOffset(40);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		descText.startAnimation(anim);
	}

	/**
	 * Needs the AlertPanel constructor to have assigned primaryBg and secondaryBg first.
	 */
	public void setTheme(boolean showBackground, int theme)
	{
		if(showBackground)
		{
			primaryBg.setBackgroundResource(AppUtils.getThemeDrawableRes(theme));
			secondaryBg.setBackgroundResource(AppUtils.getThemeDrawableRes(theme));
		}
		else
		{
			int color=0;
			
			// A theme value of 256 picks the lighter grey; any other value picks the near-black
			// one.
			if(theme==256)
			{
				color=0xFF606060;
			}
			else
			{
				color=0xFF101010;
			}
			
			primaryBg.setBackgroundColor(color);
			secondaryBg.setBackgroundColor(color);
			
			
		}
	}

	public void setShowAgain(String format, boolean state)
	{
		showAgainBox.setText(format);
		showAgainBox.setChecked(state);
	}

	public void resizeDialog()
	{
		// Only in the large layout is a fixed width used: 700 dp when screenSize is above 7,
		// otherwise 560 dp; the other layouts wrap their content.
		BackupUtils.showDialogWithWidth(
				dialog,
				activity,
				largeLayout ? AppUtils.dpToPx(activity, MainActivity.screenSize > 7 ? 700
						: 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setShowAgainVisible(boolean b)
	{
		showAgainBox.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the user left the box unchecked or cleared it.
	 */
	public boolean isShowAgainUnchecked()
	{
		return !showAgainBox.isChecked();
	}

	public MessageDialog(Activity act, CharSequence title, CharSequence msg,
			CharSequence btn1)
	{
		this(act, title, msg, btn1, false, true, false, null, false);
	}

	public MessageDialog(Activity act, CharSequence title, CharSequence msg,
			CharSequence btn1, CharSequence btn2)
	{
		this(act, title, msg, btn1, false, true, false, btn2, false);
	}

	public MessageDialog(Activity act, CharSequence title, CharSequence msg,
			CharSequence btn1, boolean html, boolean hasNeutral)
	{
		this(act, title, msg, btn1, html, hasNeutral, false, null, false);
	}

	public MessageDialog(Activity act, CharSequence title, CharSequence msg,
			CharSequence btn1, boolean html, boolean hasNeutral,
			boolean showAgain, CharSequence btn2, boolean blockVolumeKeys)
	{
		this.activity = act;
		this.blockVolumeKeys = blockVolumeKeys;

		// AlertPanel is an inner class whose constructor reads activity, so activity must be
		// assigned before this line.
		dialog = new AlertPanel(title, msg, btn1, html, hasNeutral, btn2);

		// showAgainBox is only assigned inside the AlertPanel constructor, so this must come after
		// the dialog is created.
		if(showAgain)
		{
			showAgainBox.setVisibility(View.VISIBLE);
		}
	}

	public MessageDialog(Activity act, CharSequence title, CharSequence msg,
			boolean html, boolean hasNeutral)
	{
		this(act, title, msg, null, html, hasNeutral, false, null, false);
	}

	/**
	 * Builds the whole view tree in its constructor, so every view field of MessageDialog is set
	 * once this returns.
	 */
	class AlertPanel extends AlertDialog
	{
		View root;

		AlertPanel(CharSequence title, CharSequence msg, CharSequence btn1,
				boolean html, boolean hasNeutral, CharSequence btn2)
		{
			super(activity, AlertDialog.THEME_HOLO_DARK);

			this.setCancelable(true);

			root = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(root);

			int color = AppUtils.getThemeBackgroundColor();

			root.findViewById(ViewIds.titleDivider).setBackgroundColor(color);

			TextView titleText = (TextView) root.findViewById(ViewIds.alertTitle);
			titleText.setTextColor(color);

			ViewGroup customPanel = (ViewGroup) root
					.findViewById(ViewIds.customPanel);

			final Resources res = activity.getResources();
			int orientation = res.getConfiguration().orientation;
			int layoutId = 0;

			// Landscape configuration, or a stored orientation of 0 or 8, selects the large
			// layout, which also affects resizeDialog.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE
					|| MainActivity.orientation == 0
					|| MainActivity.orientation == 8)
			{
				largeLayout = true;
			}

			boolean multiWindow = activity.isInMultiWindowMode();

			// The wide layout is used only on screens below 7, in the large layout and outside
			// multi-window mode.
			if(MainActivity.screenSize < 7)
			{
				if(largeLayout && !multiWindow)
					layoutId = LayoutIds.questionactivity4_w;
				else
					layoutId = LayoutIds.questionactivity4;
			}
			else
			{
				layoutId = LayoutIds.questionactivity4;
			}

			View view = View.inflate(activity, layoutId, null);
			customPanel.addView(view);

			display = activity.getWindowManager().getDefaultDisplay();

			descText = (TextView) view.findViewById(ViewIds.desc);
			descText.setFocusable(false);

			if(title != null)
			{
				titleText.setText(title);
			}
			else
			{
				titleText.setVisibility(View.GONE);
			}

			showAgainBox = (CheckBox) view.findViewById(ViewIds.showagain);

			if(msg != null)
			{
				if(html)
				{
					descText.setText(BackupUtils.fromHtml(msg.toString()));
					descText.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
					descText.setText(msg);

				int adHeight = MainActivity.adMode == 1 ? AppUtils.dpToPx(activity,
						50) : 0;

				// Limit the message to the lines that fit in 80% of the screen height
				int lines = (int) (display.getHeight() * 0.8f
						- AppUtils.dpToPx(activity, 116) - adHeight)
						/ AppUtils.dpToPx(activity, 18);

				descText.setMaxLines(Math.min(20, lines));
				// Applied to plain text as well, so links stay clickable and long text can scroll
				// within the line cap.
				descText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else
				descText.setVisibility(View.GONE);

			primaryBg = view.findViewById(ViewIds.bg3);
			secondaryBg = view.findViewById(ViewIds.bg5);

			yesText = (TextView) view.findViewById(ViewIds.yes);

			if(btn1 != null)
				yesText.setText(btn1);

			// With a secondary button but a null btn2, the button keeps the text and background
			// from its layout.
			if(!hasNeutral)
			{
				secondaryBg.setVisibility(View.GONE);
			}
			else if(btn2 != null)
			{
				secondaryBg.setBackgroundResource(AppUtils.getAccentDrawable());

				detailText = (TextView) view.findViewById(ViewIds.detail5);
				detailText.setText(btn2);
				detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}

			primaryBg.setBackgroundResource(AppUtils.getMainButtonResource());
			yesText.setTextColor(AppUtils.getSecondaryTextColor());

			primaryBg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPrimaryClick();
				}
			});

			secondaryBg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSecondaryClick();
				}
			});

			// adContainer stays null unless the ad mode is 1; startAd checks the same mode before
			// using it.
			if(MainActivity.adMode == 1)
			{
				adContainer = (ViewGroup) view.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);

			}

			setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if(confirmed)
						onConfirmed();
					else
						MessageDialog.this.onDismissed();

					// Releases the banner so it does not keep running after the dialog closes.
					if(ad != null)
					{
						ad.cancelPending();
						ad = null;
					}
				}
			});

			// In multi-window mode the title is shrunk to 50 dp and both button rows to 40 dp to
			// save height.
			if(activity.isInMultiWindowMode())
			{
				int px40 = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams p;

				p = titleText.getLayoutParams();
				p.height = AppUtils.dpToPx(activity, 50);
				titleText.setLayoutParams(p);

				p = primaryBg.getLayoutParams();
				p.height = px40;
				primaryBg.setLayoutParams(p);

				p = secondaryBg.getLayoutParams();
				p.height = px40;
				secondaryBg.setLayoutParams(p);
			}

		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// In fullscreen mode 2 the dialog window is made unfocusable and copies the activity's
			// system UI flags, so the dialog's decor view matches the activity's system bar state.
			if(MainActivity.fullscreenMode == 2)
			{
				MessageDialog.this.dialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				MessageDialog.this.dialog
						.getWindow()
						.getDecorView()
						.setSystemUiVisibility(
								MessageDialog.this.activity.getWindow()
										.getDecorView()
										.getSystemUiVisibility());
			}
		}

		@Override
		public boolean onKeyDown(int keycode, KeyEvent event)
		{
			// Consuming both key-down and key-up events for the volume keys stops them reaching
			// the default handling.
			if(blockVolumeKeys
					&& (keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP))
			{
				return true;
			}

			// Back dismisses without setting confirmed, so onDismissed runs.
			if(keycode == KeyEvent.KEYCODE_BACK)
			{
				AppUtils.dismissQuietly(this);
				return true;
			}

			return super.onKeyDown(keycode, event);
		}

		@Override
		public boolean onKeyUp(int keycode, KeyEvent event)
		{
			if(blockVolumeKeys
					&& (keycode == KeyEvent.KEYCODE_VOLUME_DOWN || keycode == KeyEvent.KEYCODE_VOLUME_UP))
			{
				return true;
			}

			return super.onKeyUp(keycode, event);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			// Every focus gain cancels any existing banner and starts a new one, so a dialog that
			// regains focus gets a fresh banner.
			if(hasFocus)
			{
				primaryBg.requestFocus();

				if(ad != null)
				{
					ad.cancelPending();
					ad = null;
				}

				startAd();
			}
		}
	}

	/**
	 * Does nothing unless the ad mode is 1; it reuses the current banner if one exists, otherwise
	 * it creates one in adContainer, then refreshes it.
	 */
	public void startAd()
	{
		if(MainActivity.adMode == 1)
		{
			if(ad == null)
			{
				ad = AdBanner.getInstance(activity, adContainer, true);
			}

			ad.refreshAndRun();
		}
	}

}
