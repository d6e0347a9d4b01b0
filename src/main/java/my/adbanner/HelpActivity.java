/*
 * Shows a help picture whose drawable id comes in the "src" extra, optionally scaled to the "w" by
 * "h" extras. The picture id also picks which activity's orientation is copied, with
 * MainActivity.instance as the fallback. MainActivity.fullscreenMode and adMode decide whether the
 * status bar, the navigation bar and the banner are shown. The banner runs only while the window
 * has focus. An OutOfMemoryError during setup closes the screen.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;

@SuppressLint("NewApi")
public class HelpActivity extends Activity{

	int resId;
	Bitmap helpBitmap;
	View decorView;
	boolean immersive = true;
	ViewGroup adBox;
	AdBanner helpAd;

	public void closeHelp(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyNavigationBarColor(this);
		try
		{
			setContentView(LayoutIds.helpview);
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			resId = extras.getInt("src");
			int w = extras.getInt("w", 0);
			int h = extras.getInt("h", 0);
			// Only when both sizes are positive is the bitmap decoded at its unscaled pixel size
			// and resized to exactly w by h; otherwise the ImageView loads the resource itself.
			if(w > 0 && h > 0) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.outHeight = h;
				opt.outWidth = w;
				opt.inScaled = false;
				helpBitmap = BitmapFactory.decodeResource(getResources(), resId, opt);
				helpBitmap = Bitmap.createScaledBitmap(helpBitmap, w, h, true);
				((ImageView)findViewById(ViewIds.helpview)).setImageBitmap(helpBitmap);
			}
			else {
				((ImageView)findViewById(ViewIds.helpview)).setImageResource(resId);
			}
			// The main help keeps the navigation bar, so immersive false skips the hiding here and
			// in onResume.
			if(resId == DrawableIds.help_main) {
				immersive = false;
			}

			BackupUtils.applyOrientation(this,
				resId == DrawableIds.help_image
					? ImageViewActivity.instance
					: resId == DrawableIds.help_imagescroll
					? ImageRecycleViewActivity.instance
					: resId == DrawableIds.help_imagescroll_horizontal
					? ImageRecycleViewHorizontal.instance
					: resId == DrawableIds.help_text
					? TextViewActivity.instance
					: resId == DrawableIds.help_textscroll
					? TextRecycleViewActivity.instance
					: MainActivity.instance
			);

			decorView = getWindow().getDecorView();
			if (MainActivity.fullscreenMode > 0) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Mode 2 also hides the navigation bar; the listener puts it back into sticky
				// immersive mode whenever the system shows it again.
				if(immersive && MainActivity.fullscreenMode == 2) {
					int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					decorView.setOnSystemUiVisibilityChangeListener
						(
						new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									decorView.setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
								}
							}
						}
					);
				}
			}
			adBox = (ViewGroup)findViewById(ViewIds.adbox);
			if(MainActivity.adMode == 1) {
				adBox.setVisibility(View.VISIBLE);
			}
		}
		catch(OutOfMemoryError e)
		{
			// Running out of memory while decoding or laying out closes the help instead of
			// crashing.
			System.gc();
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		helpBitmap = null;
		if(helpAd != null) {
			helpAd.cancelPending();
			helpAd = null;
		}
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		// Reapplied on every resume, not only at creation, so returning to the help hides the
		// navigation bar again.
		if(immersive && MainActivity.fullscreenMode == 2) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			startAd();
		} else {
			if(helpAd != null) {
				helpAd.cancelPending();
				helpAd = null;
			}
		}
	}

	public void startAd() {
		// A previous banner is cancelled first, so at most one stays pending; if adMode is no
		// longer 1, helpAd still points at the cancelled one.
		if(helpAd != null) {
			helpAd.cancelPending();
		}
		if(MainActivity.adMode == 1) {
			helpAd = AdBanner.getInstanceForHeight(adBox, this);
			helpAd.refreshAndRun();
		}
	}
}
