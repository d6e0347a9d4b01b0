/*
 * Image-viewing settings screen. onCreate loads the saved preferences into MainActivity's static
 * fields and checks each switch from its bit. onPreferenceChange computes the new bit and, when
 * the bit really changes, asks any open viewer (ImageViewActivity, ImageRecycleViewActivity or
 * ImageRecycleViewHorizontal) to redraw or reopen; then it saves. Some switches open a follow-up
 * dialog whose buttons change more static state. A banner runs while the window has focus and is
 * rebuilt after a configuration change.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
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

/**
 * Each switch here mirrors one bit of MainActivity.imageOptions, imageViewFlags, recentFileFlags or optionFlags.
 * Every change is saved immediately.
 */
@SuppressLint("NewApi")
public class ImageOptActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener
{
	/**
	 * className holds the "class" extra; when it equals "ImageRecycleViewActivity", reopen
	 * requests go to that viewer instead of the single-image one.
	 */
	String popupName, className;
	/**
	 * Fixed from adMode at creation, so a later adMode change has no effect on
	 * configuration-change restarts.
	 */
	boolean adsEnabled;

	public AlertDialog.Builder createDialogBuilder() {
		return new AlertDialog.Builder(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Android calls this instead of recreating the activity only for changes it handles
		// itself, so the locale must be applied again here.
		AppUtils.applyLocaleToActivity(this);

		if(adsEnabled) {
			AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					// On screens whose MainActivity.screenSize is below 10, all banners are
					// released before this screen's banner restarts.
					if(MainActivity.screenSize < 10) {
						AdBanner.releaseAll();
					}
					startAd();
				}
			});
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Loads the static settings that the switches below read their checked state from.
		MainActivity.initAppState(this);
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", 0));
		AppUtils.applyEdgeToEdgeTheme(this, false);

		setContentView(LayoutIds.setuplayout);
		popupName = getIntent().getStringExtra("popup");
		className = getIntent().getStringExtra("class");
		if(MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(XmlIds.pref_imageopt);

		// Any Throwable while binding the switches or the ad box goes to AppUtils.sendErrorReport.
		// Switches bound before it keep their listeners.
		try {
			SwitchPreference anigifSw = (SwitchPreference)findPreference("dorvitra_imageopt_anigif");
			// API levels above 27 put "GIF/WEBP" into the {0} slot of the summary; older ones get
			// only "GIF".
			anigifSw.setSummary(Build.VERSION.SDK_INT > 27 ? getString(ResourceIds.animatedgif_desc).replace("{0}", "GIF/WEBP") : getString(ResourceIds.animatedgif_desc).replace("{0}", "GIF"));
			anigifSw.setChecked((MainActivity.imageViewFlags & 0x00000100) != 0);
			anigifSw.setOnPreferenceChangeListener(this);
			SwitchPreference keepRatioSw = (SwitchPreference)findPreference("dorvitra_imageopt_keepratio");
			keepRatioSw.setChecked((MainActivity.imageOptions & 0x00000001) != 0);
			keepRatioSw.setOnPreferenceChangeListener(this);
			SwitchPreference thumbnailSw = (SwitchPreference)findPreference("dorvitra_imageopt_duplicate");
			thumbnailSw.setChecked((MainActivity.imageOptions & 0x00000002) != 0);
			thumbnailSw.setOnPreferenceChangeListener(this);
			SwitchPreference refinePdfSw = (SwitchPreference)findPreference("dorvitra_imageopt_refinepdf");
			refinePdfSw.setChecked((MainActivity.imageOptions & 0x00000008) != 0);
			refinePdfSw.setOnPreferenceChangeListener(this);
			SwitchPreference showInnerSw = (SwitchPreference)findPreference("dorvitra_imageopt_showinner");
			showInnerSw.setChecked((MainActivity.imageOptions & 0x00000010) != 0);
			showInnerSw.setOnPreferenceChangeListener(this);
			SwitchPreference jpgRotSw = (SwitchPreference)findPreference("dorvitra_imageopt_jpgrotation");
			jpgRotSw.setChecked((MainActivity.imageOptions & 0x00000040) != 0);
			jpgRotSw.setOnPreferenceChangeListener(this);
			SwitchPreference twoPageSw = (SwitchPreference)findPreference("dorvitra_imageopt_twopageopt");
			// Inverted: the two-page switch is on while bit 0x00400000 of recentFileFlags is
			// clear.
			twoPageSw.setChecked((MainActivity.recentFileFlags & 0x00400000) == 0);
			twoPageSw.setOnPreferenceChangeListener(this);
			SwitchPreference softAccSw = (SwitchPreference)findPreference("dorvitra_imageopt_softacc2");
			softAccSw.setChecked((MainActivity.recentFileFlags & 0x10000000) != 0);
			softAccSw.setOnPreferenceChangeListener(this);

			adBox = (ViewGroup)findViewById(ViewIds.adbox);
			adsEnabled = MainActivity.adMode == 1;
			if(MainActivity.adMode == 1) {
				adBox.setVisibility(View.VISIBLE);
			}

		}
		catch (Throwable e) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			startAd();
		} else {
			if(optionAd != null) {
				optionAd.cancelPending();
				optionAd = null;
			}
		}
	}

	AdBanner optionAd;
	ViewGroup adBox;

	public void startAd() {
		if(optionAd != null) {
			optionAd.cancelPending();
		}
		if(MainActivity.adMode == 1) {
			optionAd = AdBanner.getInstanceForHeight(adBox, this);
			optionAd.refreshAndRun();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(optionAd != null) {
			optionAd.cancelPending();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// A stored orientation of 4 is requested as 10; any other value goes to
		// setRequestedOrientation unchanged.
		int s = MainActivity.orientation;
		setRequestedOrientation(s == 4 ? 10 : s);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
	}

	private void applyAnimatedGif(boolean on) {
		// prevOn tests the whole second byte, 0x0000ff00, not just bit 0x100, so any set bit there
		// counts as on.
		boolean prevOn = (MainActivity.imageViewFlags & 0x0000ff00) != 0;
		// Only a real change makes the open single-image viewer redraw, and not when its content
		// kind is 2.
		if(prevOn ^ on) {
			ImageViewActivity openColorSettings = ImageViewActivity.instance;
			if(openColorSettings != null && openColorSettings.viewer.content.getKind() != 2) {
				ImageViewActivity.instance.viewer.result.needsRedraw = true;
			}
		}
		if(on)
		{
			MainActivity.imageViewFlags |= 0x00000100;
			if(!isFinishing()) {
				// Setting optionFlags bit 0x00800000 and showing the limit dialog both happen only
				// while the screen is not finishing.
				MainActivity.optionFlags |= 0x00800000;
				createDialogBuilder()
					.setTitle(ResourceIds.gifani)
					.setMessage(ResourceIds.gifani_limit)
					.setPositiveButton(ResourceIds.ook, null)
					.show();
			}
		}
		else
		{
			// Turning it off keeps only the low byte, clearing the animation byte and everything
			// above it; for example, 0x0305 becomes 0x05.
			MainActivity.imageViewFlags &= 0x000000ff;
		}
	}

	/**
	 * Turning keep-ratio on asks how to arrange the image: the positive button sets arrangeImage
	 * to 1, the negative to 0, and dismissing the dialog leaves it unchanged. Turning it off
	 * resets it to 0 at once.
	 */
	private void showKeepRatioDialog(int newValue) {
		if((newValue & 0x00000001) != 0) {
			if(!isFinishing()) {
				createDialogBuilder()
					.setTitle(ResourceIds.keeprate)
					.setMessage(ResourceIds.arrangeimage_desc)
					.setPositiveButton(ResourceIds.arrangecenter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							MainActivity.arrangeImage = 1;
						}
					})
					.setNegativeButton(ResourceIds.arrangeleft, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							MainActivity.arrangeImage = 0;
						}
					})
					.show();
			}
		} else {
			MainActivity.arrangeImage = 0;
		}
	}

	/**
	 * Switching duplicate from off to on asks whether to also set detail bit 0x4. Each answer
	 * saves, and requests a reopen only if it changed that bit. Separately, any change of the
	 * duplicate bit requests a reopen: of the recycle viewer when className names it and it is
	 * open, otherwise of the single-image viewer if one is open.
	 */
	private void handleDuplicateOption(int newValue) {
		boolean prevDup = (MainActivity.imageOptions & 0x00000002) != 0;
		boolean prevDet = (MainActivity.imageOptions & 0x00000004) != 0;
		boolean nextDup = (newValue & 0x00000002) != 0;
		if(nextDup && !prevDup && !isFinishing()) {
			createDialogBuilder()
				.setTitle(ResourceIds.dividedetail)
				.setMessage(ResourceIds.dividedetail_desc2)
				.setNeutralButton(ResourceIds.dividedetail_yes, new DialogInterface.OnClickListener() {
					// The buttons run after onPreferenceChange has already stored the new value in
					// imageOptions, so this save includes the new duplicate bit too.
					@Override
					public void onClick(DialogInterface di, int i) {
						MainActivity.imageOptions |= 0x00000004;
						MainActivity.savePreferences(ImageOptActivity.this);
						if(!prevDet) {
							if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance != null) {
								ImageRecycleViewActivity.instance.fromReopen = true;
							} else if(ImageViewActivity.instance != null) {
								ImageViewActivity.instance.reopenPending = true;
							}
						}
					}
				})
				.setPositiveButton(ResourceIds.noo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						// 0xfffffffb clears only bit 0x4; for example, 0x07 becomes 0x03.
						MainActivity.imageOptions &= 0xfffffffb;
						MainActivity.savePreferences(ImageOptActivity.this);
						if(prevDet) {
							if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance != null) {
								ImageRecycleViewActivity.instance.fromReopen = true;
							} else if(ImageViewActivity.instance != null) {
								ImageViewActivity.instance.reopenPending = true;
							}
						}
					}
				})
				.show();
		}
		if(prevDup ^ nextDup) {
			if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance != null) {
				ImageRecycleViewActivity.instance.fromReopen = true;
			} else if(ImageViewActivity.instance != null) {
				ImageViewActivity.instance.reopenPending = true;
			}
		}
	}

	private void handleRefinePdfOption(int newValue) {
		// The cast keeps only the low byte of pdfLibStatus, so a low byte from 0x80 to 0xff reads
		// as negative and, when refine is turned on, shows the warning.
		if((newValue & 0x00000008) != 0 && (byte)MainActivity.pdfLibStatus < 0 && !isFinishing()) {
			createDialogBuilder()
				.setTitle(ResourceIds.refinepdf)
				.setMessage(ResourceIds.norefinepdf)
				.setPositiveButton(ResourceIds.ook, null)
				.show();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		// newI0 starts as the current imageOptions. Each branch edits this copy, compares it with
		// the still-unchanged field to detect a real change, and only then stores it.
		int newI0 = MainActivity.imageOptions;
		int prevFlip = MainActivity.flipMode;
		if(key.equals("dorvitra_imageopt_anigif")) {
			applyAnimatedGif((Boolean)newValue);
		}
		else if(key.equals("dorvitra_imageopt_keepratio")) {
			// Example: imageOptions 0x0A becomes 0x0B when switched on, and 0x0B goes back to 0x0A
			// when switched off.
			newI0 = ((Boolean)newValue) ? (newI0 | 0x00000001) : (newI0 & 0xfffffffe);
			showKeepRatioDialog(newI0);
			MainActivity.imageOptions = newI0;
		}
		else if(key.equals("dorvitra_imageopt_duplicate")) {
			newI0 = ((Boolean)newValue) ? (newI0 | 0x00000002) : (newI0 & 0xfffffffd);
			handleDuplicateOption(newI0);
			MainActivity.imageOptions = newI0;
		}
		else if(key.equals("dorvitra_imageopt_refinepdf")) {
			newI0 = ((Boolean)newValue) ? (newI0 | 0x00000008) : (newI0 & 0xfffffff7);
			if(((MainActivity.imageOptions & 0x00000008) == 0) ^ ((newI0 & 0x00000008) == 0)) {
				ImageViewActivity openColorSettings = ImageViewActivity.instance;
				// Only an open single-image viewer whose content type is 11 reacts.
				if(openColorSettings != null && openColorSettings.viewer.content.getContentType() == 11) {
					// Turning refine off drops the cached tile, then redraws when zoom is above
					// 5.0 and reopens otherwise; turning it on always reopens. Either way the zoom
					// limit is recomputed from the new options.
					if((newI0 & 0x00000008) == 0) {
						ImageViewActivity.instance.viewer.releaseCachedTile();
						if(ImageViewActivity.instance.viewer.zoom > 5.0f) ImageViewActivity.instance.viewer.result.needsRedraw = true;
						else ImageViewActivity.instance.reopenPending = true;
					} else {
						ImageViewActivity.instance.reopenPending = true;
					}
					ImageViewActivity.instance.viewer.setZoomMax(newI0);
				}
			}
			handleRefinePdfOption(newI0);
			MainActivity.imageOptions = newI0;
		}
		else if(key.equals("dorvitra_imageopt_showinner")) {
			newI0 = ((Boolean)newValue) ? (newI0 | 0x00000010) : (newI0 & 0xffffffef);
			MainActivity.imageOptions = newI0;
		}
		else if(key.equals("dorvitra_imageopt_jpgrotation")) {
			newI0 = ((Boolean)newValue) ? (newI0 | 0x00000040) : (newI0 & 0xffffffbf);
			// A flip of the JPEG rotation bit marks the file list changed and asks each open
			// viewer (single, vertical strip and horizontal strip) to reopen.
			if(((MainActivity.imageOptions & 0x00000040) == 0) ^ ((newI0 & 0x00000040) == 0)) {
				MainActivity.listChanged = true;
				if(ImageViewActivity.instance != null) ImageViewActivity.instance.reopenPending = true;
				if(ImageRecycleViewActivity.instance != null) ImageRecycleViewActivity.instance.fromReopen = true;
				if(ImageRecycleViewHorizontal.instance != null) ImageRecycleViewHorizontal.instance.needsReopen = true;
			}
			MainActivity.imageOptions = newI0;
		}
		else if(key.equals("dorvitra_imageopt_twopageopt")) {
			int prevPgOpt = MainActivity.recentFileFlags & 0x00400000;
			// Checked clears bit 0x00400000 and unchecked sets it. When the bit flips, the open
			// single-image viewer goes back to part 0 and relays out with no direction.
			MainActivity.recentFileFlags = ((Boolean)newValue) ? (MainActivity.recentFileFlags & 0xffbfffff) : (MainActivity.recentFileFlags | 0x00400000);
			if((prevPgOpt == 0) ^ ((MainActivity.recentFileFlags & 0x00400000) == 0)) {
				if(ImageViewActivity.instance != null) {
					ImageViewActivity.instance.viewer.partIndex = 0;
					ImageViewActivity.instance.viewer.setView(ImageViewView.NO_DIRECTION);
				}
			}
		}
		else if(key.equals("dorvitra_imageopt_softacc2")) {
			// Unlike the other branches, a redraw is requested even when the bit did not change.
			MainActivity.recentFileFlags = ((Boolean)newValue) ? (MainActivity.recentFileFlags | 0x10000000) : (MainActivity.recentFileFlags & 0xefffffff);
			if(ImageViewActivity.instance != null) {
				ImageViewActivity.instance.viewer.result.needsRedraw = true;
			}
		}

		// Saved after every branch, even for an unknown key; returning true lets the switch take
		// its new state.
		MainActivity.savePreferences(this);
		return true;
	}
}
