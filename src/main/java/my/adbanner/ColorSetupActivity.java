/*
 * Edits two colors of the page view held by TextViewActivity.instance through two slider panels.
 * The first panel reads pageView.getBGColor() and writes through setHsvColor/setHexColor; the
 * second reads pageView.getColor() and writes through setRgbOrHsvColor/setRgbColor. Each panel has
 * RGB mode, HSV mode and a single-slider gray mode. The panels share state with MainActivity:
 * colorFlags bit 4 marks HSV for the second panel, bit 8 and bit 0x10 mark gray mode for the first
 * and second panel, colorPageFlags keeps the page shown last, and a "hsv#" prefix on
 * pageView.colorSpec marks HSV for the first panel. Slider listeners push the color and refresh
 * only the labels, while checkbox and page handlers also rescale the sliders; preferences are
 * saved on pause and back, and the ad banner follows window focus.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.AnimationIds;

@SuppressLint("NewApi")
public class ColorSetupActivity extends Activity {

	/**
	 * First-panel sliders; in HSV mode the "red", "green" and "blue" bars carry hue (0..360),
	 * saturation (0..100) and value (0..100) instead of channels.
	 */
	SeekBar redSeek;
	SeekBar greenSeek;
	SeekBar blueSeek;
	/**
	 * Second-panel sliders with the same ranges, applied to getColor() rather than getBGColor().
	 */
	SeekBar redSeek2;
	SeekBar greenSeek2;
	SeekBar blueSeek2;
	/**
	 * Gray sliders (0..255) that set all three channels of one panel to the same value; shown only
	 * in gray mode.
	 */
	SeekBar bwSeek;
	SeekBar bwSeek2;
	ViewFlipper flipper;
	View decorView;
	/**
	 * Rows of the first panel; gray mode hides the three channel rows and shows the bw row.
	 */
	View redRow;
	View greenRow;
	View blueRow;
	View bwRow;
	View redRow2;
	View greenRow2;
	View blueRow2;
	View bwRow2;
	/**
	 * First-panel HSV box; its state is persisted as the "hsv#" prefix on pageView.colorSpec,
	 * while hsvCheck2 is persisted in colorFlags bit 4.
	 */
	CheckBox hsvCheck;
	CheckBox hsvCheck2;
	/**
	 * Gray-mode boxes, persisted in colorFlags bit 8 (first panel) and bit 0x10 (second panel).
	 */
	CheckBox bwCheck;
	CheckBox bwCheck2;
	/**
	 * Channel labels of the first panel, rewritten by updateBackgroundLabels.
	 */
	TextView redText;
	TextView greenText;
	TextView blueText;
	TextView redLabel2;
	TextView greenLabel2;
	TextView blueLabel2;
	/**
	 * Black/white labels show the HSV value scaled to 0..255, the same number the gray slider
	 * holds.
	 */
	TextView blackLabel;
	TextView whiteLabel;
	TextView blackLabel2;
	TextView whiteLabel2;

	Resources resources;
	/**
	 * Current banner; null while the window has no focus, so onDestroy and startAd only cancel a
	 * live one.
	 */
	AdBanner ad;
	/**
	 * Assigned only when adMode is 1, the same condition startAd checks before using it.
	 */
	ViewGroup adContainer;
	final int maxChannel = 255;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every handler below dereferences pageView, so without a text activity the screen closes
		// at once; the return keeps the rest of onCreate from running on a finishing activity.
		if ( TextViewActivity.instance == null || TextViewActivity.instance.pageView == null ) {
			Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT ).show();
			finish();
			return;
		}
		AppUtils.applyEdgeToEdgeTheme(this, true);
		int id;
		// Picks the layout by screen size: 10 or more uses the sw720dp layout, 7 to below 10 (for
		// example 8) the sw600dp layout, anything smaller the default.
		if ( MainActivity.screenSize >= 10 )
			id = LayoutIds.colorsheme_sw720dp;
		else if ( MainActivity.screenSize >= 7 ) {
			id = LayoutIds.colorsheme_sw600dp;
		}
		else {
			id = LayoutIds.colorsheme;
		}
		setContentView(id);
		resources = getResources();
		// HSV mode of the first panel is derived from the stored spec, of the second from
		// colorFlags bit 4; both fix the initial slider maxima below.
		final boolean hsvChecked = TextViewActivity.instance.pageView.colorSpec.startsWith( "hsv#" );
		final boolean hsvChecked2 = (MainActivity.colorFlags & 4) != 0;
		decorView = getWindow().getDecorView();
		// Mode 1 or higher hides the status bar; mode 2 also re-hides the navigation bar whenever
		// the system shows it again.
		if ( MainActivity.fullscreenMode > 0 ) 
		{
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
			if ( MainActivity.fullscreenMode == 2 )
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		            @Override
		            public void onSystemUiVisibilityChange(int flags) {
		                // hide the navigation bar again once it shows up
		                if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
		                	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		            }
		        });
		}
		((GridView)findViewById(ViewIds.gridview)).setAdapter(new ColorSwatchAdapter());

		// Hue needs 0..360, a channel 0..255; updateBackgroundLabels resets these maxima whenever
		// the mode changes.
		redSeek = (SeekBar) findViewById(ViewIds.redsk);
		if ( hsvChecked )
			redSeek.setMax(360);
		else
			redSeek.setMax(255);
		redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				// Programmatic setProgress calls from the label updaters arrive with fromUser
				// false; ignoring them keeps a slider refresh from writing the color back.
				if (!fromUser)  return;
				if (TextViewActivity.instance == null) return;
				// o is the current getColor() value, passed through unchanged to the setter along
				// with the new first-panel components.
				final int o = TextViewActivity.instance.pageView.getColor();
				if ( hsvCheck.isChecked() ) {
					TextViewActivity.instance.pageView.setHsvColor(o, progress, greenSeek.getProgress(), blueSeek.getProgress(), false);
					// Only labels are refreshed (second argument false) so the bar being dragged
					// is not reset under the finger.
					updateBackgroundLabels( true, false );
				}
				else {
					// Builds an opaque "#ff" hex spec from this bar's new progress plus the other
					// two bars' current positions, in red, green, blue order.
					final String s1 =   "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(greenSeek.getProgress()) + AppUtils.toHexByte(blueSeek.getProgress());
					TextViewActivity.instance.pageView.setHexColor( o, s1, true);
					updateBackgroundLabels( false, false );
				}
			}}
		);
		// Saturation bar in HSV mode (0..100 percent), green channel otherwise.
		greenSeek = (SeekBar) findViewById(ViewIds.greensk);
		if ( hsvChecked )
			greenSeek.setMax(100);
		else
			greenSeek.setMax(255);
		greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					final int o = TextViewActivity.instance.pageView.getColor();
					if ( hsvCheck.isChecked() ) {
						TextViewActivity.instance.pageView.setHsvColor(o, redSeek.getProgress(), progress, blueSeek.getProgress(), false);
						updateBackgroundLabels( true, false );
					} else {
						final String s1 =   "#ff" + AppUtils.toHexByte(redSeek.getProgress()) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(blueSeek.getProgress());
						TextViewActivity.instance.pageView.setHexColor( o, s1, true);
						updateBackgroundLabels( false, false );
					}
				} 
			}}
		);
		// Value bar in HSV mode (0..100 percent), blue channel otherwise.
		blueSeek = (SeekBar) findViewById(ViewIds.bluesk);
		if ( hsvChecked )
			blueSeek.setMax(100);
		else
			blueSeek.setMax(255);
		blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					final int o = TextViewActivity.instance.pageView.getColor();
					if ( hsvCheck.isChecked() )
					{
						TextViewActivity.instance.pageView.setHsvColor(o, redSeek.getProgress(), greenSeek.getProgress(), progress, false);
						updateBackgroundLabels( true, false );
					}
					else {
						final String s1 =   "#ff" + AppUtils.toHexByte(redSeek.getProgress()) + AppUtils.toHexByte(greenSeek.getProgress()) + AppUtils.toHexByte(progress);
						TextViewActivity.instance.pageView.setHexColor( o, s1, true);
						updateBackgroundLabels( false, false );
					}
				} 
			}}
		);
		bwSeek = (SeekBar) findViewById(ViewIds.bwsk);
		// Gray slider is always 0..255, independent of HSV mode.
		bwSeek.setMax(255);
		bwSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					final int o = TextViewActivity.instance.pageView.getColor();
					// Repeats one progress value for all three channels, so progress 128 gives
					// red, green and blue of 128.
					final String s1 =   "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress);
					TextViewActivity.instance.pageView.setHexColor( o, s1, true);
					updateBackgroundLabels( false, false );
				} 
			}}
		);
		// Second panel mirrors the first but takes its HSV state from colorFlags bit 4 instead of
		// colorSpec.
		redSeek2 = (SeekBar) findViewById(ViewIds.redsk2);
		if ( hsvChecked2 )
			redSeek2.setMax(360);
		else
			redSeek2.setMax(255);
		redSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (!fromUser)  return;
				if (TextViewActivity.instance == null) return;
				if ( hsvCheck2.isChecked() ) {
					// HSV branch passes hue, saturation and value positions with the flag false;
					// the RGB branch passes raw channels.
					TextViewActivity.instance.pageView.setRgbOrHsvColor(progress, greenSeek2.getProgress(), blueSeek2.getProgress(), false);
					updateTextLabels( true, false );
				}
				else {
					TextViewActivity.instance.pageView.setRgbColor(progress, greenSeek2.getProgress(), blueSeek2.getProgress());
					updateTextLabels( false, false );
				}
			}}
		);
		greenSeek2 = (SeekBar) findViewById(ViewIds.greensk2);
		if ( hsvChecked2 )
			greenSeek2.setMax(100);
		else
			greenSeek2.setMax(255);
		greenSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					if ( hsvCheck2.isChecked() ) {
						TextViewActivity.instance.pageView.setRgbOrHsvColor(redSeek2.getProgress(), progress, blueSeek2.getProgress(), false);
						updateTextLabels( true, false );
					}
					else {
						TextViewActivity.instance.pageView.setRgbColor(redSeek2.getProgress(), progress, blueSeek2.getProgress());
						updateTextLabels( false, false );
					}
				} 
			}}
		);
		blueSeek2 = (SeekBar) findViewById(ViewIds.bluesk2);
		if ( hsvChecked2 )
			blueSeek2.setMax(100);
		else
			blueSeek2.setMax(255);
		blueSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					if ( hsvCheck2.isChecked() )
					{
						TextViewActivity.instance.pageView.setRgbOrHsvColor(redSeek2.getProgress(), greenSeek2.getProgress(), progress, false);
						updateTextLabels( true, false );
					}
					else {
						TextViewActivity.instance.pageView.setRgbColor(redSeek2.getProgress(), greenSeek2.getProgress(), progress);
						updateTextLabels( false, false );
					}
				} 
			}}
		);
		bwSeek2 = (SeekBar) findViewById(ViewIds.bwsk2);
		bwSeek2.setMax(255);
		bwSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				if (fromUser) {
					if (TextViewActivity.instance == null) return;
					// Gray for the second panel: one value in all three channels through
					// setRgbColor.
					TextViewActivity.instance.pageView.setRgbColor(progress, progress, progress);
					updateTextLabels( false, false );
				} 
			}}
		);
		redRow = findViewById(ViewIds.redll);
		redRow2 = findViewById(ViewIds.redll2);
		greenRow = findViewById(ViewIds.greenll);
		greenRow2 = findViewById(ViewIds.greenll2);
		blueRow = findViewById(ViewIds.bluell);
		blueRow2 = findViewById(ViewIds.bluell2);
		bwRow = findViewById(ViewIds.bwll);
		bwRow2 = findViewById(ViewIds.bwll2);
		redText = (TextView) findViewById(ViewIds.redn);
		greenText = (TextView) findViewById(ViewIds.greenn);
		blueText = (TextView) findViewById(ViewIds.bluen);
		// Checkbox and row lookups come after the slider listeners are attached; that order works
		// because the listeners only read these fields when the user drags, after onCreate has
		// finished.
		hsvCheck = (CheckBox)findViewById(ViewIds.hsvck);
		redLabel2 = (TextView) findViewById(ViewIds.redn2);
		greenLabel2 = (TextView) findViewById(ViewIds.greenn2);
		blueLabel2 = (TextView) findViewById(ViewIds.bluen2);
		hsvCheck2 = (CheckBox)findViewById(ViewIds.hsvck2);
		bwCheck = (CheckBox)findViewById(ViewIds.bwck);
		bwCheck2 = (CheckBox)findViewById(ViewIds.bwck2);
		blackLabel = (TextView) findViewById(ViewIds.blackLabel);
		blackLabel2 = (TextView) findViewById(ViewIds.blackLabel2);
		whiteLabel = (TextView) findViewById(ViewIds.whiteLabel);
		whiteLabel2 = (TextView) findViewById(ViewIds.whiteLabel2);
		// The box is checked before its listener is attached, so restoring the saved state does
		// not fire the toggle logic.
		hsvCheck.setChecked( hsvChecked );
		hsvCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rescales and repositions the sliders for the new mode first, then records the
				// mode in colorSpec.
				updateBackgroundLabels( isChecked, true );
				if (TextViewActivity.instance == null) return;
				String o = TextViewActivity.instance.pageView.colorSpec;
				// Adds or strips a leading "hsv": "#ff112233" becomes "hsv#ff112233" and back
				// again; a null spec or one already in the wanted form is left alone, so the
				// prefix is never doubled.
				if ( isChecked )
				{
					if ( o == null || o.startsWith("hsv#"))
						return;
					TextViewActivity.instance.pageView.colorSpec = "hsv" + o;
				}
				else
				{
					if ( o == null || ! o.startsWith("hsv#"))
						return;
					TextViewActivity.instance.pageView.colorSpec = o.substring(3);
				}
			}
		});
		hsvCheck2.setChecked( hsvChecked2 );
		hsvCheck2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateTextLabels( isChecked, true );
				// Sets or clears bit 4 only, for example 0x18 becomes 0x1C when checked and
				// returns to 0x18 when unchecked.
				MainActivity.colorFlags = isChecked ? (MainActivity.colorFlags | 4 ) : (MainActivity.colorFlags & ~4);
			}
		});
		// Restores gray mode from the saved bits before the listeners are attached, so no toast or
		// color change fires during setup.
		if ( (MainActivity.colorFlags & 8) != 0 )
		{
			bwCheck.setChecked(true);
			hsvCheck.setVisibility( View.INVISIBLE);
			setBwRowsVisible(true);
		}
		else
			setBwRowsVisible(false);
		if ( (MainActivity.colorFlags & 0x10) != 0 )
		{
			bwCheck2.setChecked(true);
			hsvCheck2.setVisibility( View.INVISIBLE);
			setBwRows2Visible(true);
		}
		else
			setBwRows2Visible(false);
		bwCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if ( isChecked ) {
					// Snaps the background to a gray at its brightest channel, so in RGB mode (10,
					// 200, 50) becomes (200, 200, 200). The toast shows unless red, green and blue
					// all equal that maximum.
					int clr =TextViewActivity.instance.pageView.getBGColor(); 
					int r =Color.red(clr);
					int g = Color.green(clr);
					int b = Color.blue(clr);
					int max = Math.max(Math.max(r, g), b);
					if ( r != g || r != max || g != max || b != max )
						Toast.makeText(ColorSetupActivity.this, ResourceIds.bgisbw, Toast.LENGTH_SHORT ).show();
					applyGrayBackground(max);
				}
				else {
					// Leaving gray mode shows the HSV box and channel rows again, resyncs the
					// sliders in the current mode and clears bit 8.
					hsvCheck.setVisibility( View.VISIBLE);
					setBwRowsVisible(false);
					updateBackgroundLabels( hsvCheck.isChecked(), true );
					MainActivity.colorFlags &= ~8;
				}
			}
		});
		bwCheck2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Shows the gray row as soon as the box is checked; applyGrayText below sets it
				// again along with the color.
				setBwRows2Visible(isChecked);
				if ( isChecked ) {
					// Same snap as the first panel but on getColor(): (10, 200, 50) becomes gray
					// 200, and the toast appears because the channels differ.
					int clr =TextViewActivity.instance.pageView.getColor(); 
					int r = Color.red(clr);
					int g = Color.green(clr);
					int b = Color.blue(clr);
					int max = Math.max(Math.max(r, g), b);
					if ( r != g || r != max || g != max || b != max )
						Toast.makeText(ColorSetupActivity.this, ResourceIds.textisbw, Toast.LENGTH_SHORT ).show();
					applyGrayText(max);
				}
				else {
					hsvCheck2.setVisibility(View.VISIBLE);
					setBwRows2Visible(false);
					updateTextLabels( hsvCheck2.isChecked(), true );
					MainActivity.colorFlags &= ~0x10;
				}
			}
		});
		// The view is a ViewFlipper only in layouts that page the panels; otherwise flipper stays
		// null and the page handlers are not used.
		View v = findViewById(ViewIds.flipper);
		if ( v instanceof ViewFlipper ) {
			flipper = (ViewFlipper)v;
			// the low four bits keep the page shown last time
			flipper.setDisplayedChild(MainActivity.colorPageFlags & 0x0f);
			// In a portrait multi-window split the flipper is capped at 150 dp so the swatch grid
			// stays visible.
			if ( isInMultiWindowMode() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE )
			{
				final ViewGroup.LayoutParams params = v.getLayoutParams();
				params.height = AppUtils.dpToPx( this, 150.0F );
				v.setLayoutParams( params );
			}
		}
		// Initial sync of both panels, with sliders repositioned to the stored colors.
		updateBackgroundLabels( hsvChecked, true );
		updateTextLabels( hsvChecked2, true );
		// These buttons exist only in some layouts, hence each null check; they alternate between
		// the main button background and the accent drawable.
		v = findViewById( ViewIds.move );
		if ( v != null )
			v.setBackgroundResource( AppUtils.getMainButtonResource());
		v = findViewById( ViewIds.move2 );
		if ( v != null )
			v.setBackgroundResource( AppUtils.getAccentDrawable());
		v = findViewById( ViewIds.move3 );
		if ( v != null )
			v.setBackgroundResource( AppUtils.getMainButtonResource());
		v = findViewById( ViewIds.move4 );
		if ( v != null )
			v.setBackgroundResource( AppUtils.getAccentDrawable());
		
		// Only ad mode 1 shows the container; startAd fills it once the window gains focus.
		if ( MainActivity.adMode == 1 ) {
			adContainer = (ViewGroup)findViewById( ViewIds.adbox );
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending banner work so it does not outlive the activity.
		if ( ad != null )
			ad.cancelPending();
	}

	@Override
	public void onBackPressed() {
		// Saves before super, which finishes the activity; onPause saves again on every other way
		// out.
		MainActivity.savePreferences(this);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		MainActivity.savePreferences(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies orientation, brightness and, in mode 2, the immersive flags, since another
		// screen may have changed them while this one was hidden.
		BackupUtils.applyOrientation(this, TextViewActivity.instance);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		if ( MainActivity.fullscreenMode == 2 )
			decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A banner runs only while the window is focused; losing focus cancels it and drops the
		// reference so the next focus builds a fresh one.
		if ( hasFocus )
			startAd();
		else {
			if ( ad != null ) {
				ad.cancelPending();
				ad = null;
			}
		}
	}

	/**
	 * Plays the reverse flip animation, using the _y variants in landscape, and needs flipper to
	 * be non-null.
	 */
	private void flipPrevious()
	{
		final Animation in;
		final Animation out;
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			in = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse_y);
			out = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse_y);
		}
		else
		{
			in = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse);
			out = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showPrevious();
	}

	/**
	 * Forward counterpart of flipPrevious with the same orientation choice.
	 */
	private void flipNext()
	{
		final Animation in;
		final Animation out;
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			in = AnimationUtils.loadAnimation(this, AnimationIds.flipin_y);
			out = AnimationUtils.loadAnimation(this, AnimationIds.flipout_y);
		}
		else
		{
			in = AnimationUtils.loadAnimation(this, AnimationIds.flipin);
			out = AnimationUtils.loadAnimation(this, AnimationIds.flipout);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();
	}

	/**
	 * Takes a View, the signature Android uses for onClick handlers declared in layouts, like adv,
	 * adv2, prev, prev2 and goHelp.
	 */
	public void cls(View view)
	{
		finish();
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden rows give up their space to the single gray row.
	 */
	private void setBwRowsVisible(boolean bwMode) {
		if (bwMode) {
			redRow.setVisibility(View.GONE);
			greenRow.setVisibility(View.GONE);
			blueRow.setVisibility(View.GONE);
			bwRow.setVisibility(View.VISIBLE);
		} else {
			redRow.setVisibility(View.VISIBLE);
			greenRow.setVisibility(View.VISIBLE);
			blueRow.setVisibility(View.VISIBLE);
			bwRow.setVisibility(View.GONE);
		}
	}

	private void setBwRows2Visible(boolean bwMode) {
		if (bwMode) {
			redRow2.setVisibility(View.GONE);
			greenRow2.setVisibility(View.GONE);
			blueRow2.setVisibility(View.GONE);
			bwRow2.setVisibility(View.VISIBLE);
		} else {
			redRow2.setVisibility(View.VISIBLE);
			greenRow2.setVisibility(View.VISIBLE);
			blueRow2.setVisibility(View.VISIBLE);
			bwRow2.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes value into all three components: in HSV mode that is hue, saturation and value alike,
	 * for example setHsvColor(o, 200, 200, 200, true); in RGB mode it is an opaque gray spec.
	 */
	private void applyGrayBackground(int value) {
		int o = TextViewActivity.instance.pageView.getColor();
		if (hsvCheck.isChecked()) {
			TextViewActivity.instance.pageView.setHsvColor(o, value, value, value,
					true);
			updateBackgroundLabels(true, true);
		} else {
			final String s1 = "#ff" + AppUtils.toHexByte(value) + AppUtils.toHexByte(value)
					+ AppUtils.toHexByte(value);
			TextViewActivity.instance.pageView.setHexColor(o, s1,
					true);
			updateBackgroundLabels(false, true);
		}
		// After the color is set the panel enters gray mode: HSV box hidden, gray row shown and
		// bit 8 set, the same state onCreate restores from the flags.
		hsvCheck.setVisibility(View.INVISIBLE);
		setBwRowsVisible(true);
		MainActivity.colorFlags |= 8;
	}

	/**
	 * Second-panel gray: equal components through the HSV or RGB setter by hsvCheck2, then gray
	 * rows shown and bit 0x10 set.
	 */
	private void applyGrayText(int value) {
		if (hsvCheck2.isChecked()) {
			TextViewActivity.instance.pageView.setRgbOrHsvColor(value, value,
					value, true);
			updateTextLabels(true, true);
		} else {
			TextViewActivity.instance.pageView.setRgbColor(value, value, value);
			updateTextLabels(false, true);
		}
		hsvCheck2.setVisibility(View.INVISIBLE);
		setBwRows2Visible(true);
		MainActivity.colorFlags |= 0x10;
	}
	
	/**
	 * Resyncs the second panel in the mode stored in bit 4 before flipping, then stores page 2 in
	 * the low four bits, so 0x35 becomes 0x32.
	 */
	public void adv2(View view)
	{
		if ( (MainActivity.colorFlags & 4) != 0 )
			updateTextLabels(true, true);
		else
			updateTextLabels(false, true);
		flipNext();
		MainActivity.colorPageFlags = ( MainActivity.colorPageFlags & 0xfffffff0 ) | 2;
	}

	/**
	 * Moves from page 0 to page 1 after resyncing the first panel in the mode given by the
	 * colorSpec prefix.
	 */
	public void adv(View view)
	{
		if ( TextViewActivity.instance.pageView.colorSpec.startsWith( "hsv#" ) )
			updateBackgroundLabels(true, true);
		else
			updateBackgroundLabels(false, true);
		flipNext();
		MainActivity.colorPageFlags = ( MainActivity.colorPageFlags & 0xfffffff0 ) | 1;
	}
	
	/**
	 * Opens the help page in an external viewer through ACTION_VIEW.
	 */
	public void goHelp(View v)
	{
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/colorsetup"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	
	/**
	 * Going back from page 2 stores page 1; prev stores page 0 by clearing the low four bits.
	 */
	public void prev2(View view) {
		flipPrevious();
		MainActivity.colorPageFlags = (MainActivity.colorPageFlags & 0xfffffff0) | 1;
	}

	public void prev(View view)
	{
		flipPrevious();
		MainActivity.colorPageFlags = MainActivity.colorPageFlags & 0xfffffff0;
	}

	/**
	 * Resyncs the second panel from getColor(). colorToHSV yields hue 0..360 and saturation and
	 * value 0..1, scaled here to 0..100; pure red 0xffff0000 gives 0, 100 and 100, with 255 on the
	 * gray bar.
	 */
	void updateTextLabels( boolean inHsvMode, boolean updateSeekBar )
	{
		final int o = TextViewActivity.instance.pageView.getColor();
		final float [] v = new float[3];
		if ( inHsvMode )
		{
			// With updateSeekBar false only the labels change, which is how the slider listeners
			// call this.
			Color.colorToHSV(o, v);
			if ( updateSeekBar )
			{
				redSeek2.setMax(360);
				redSeek2.setProgress((int) v[0]);
				greenSeek2.setMax(100);
				greenSeek2.setProgress((int) (v[1] * 100));
				blueSeek2.setMax(100);
				blueSeek2.setProgress((int) (v[2] * 100));
				bwSeek2.setProgress((int) (v[2] * 255));
			}
			int clr1, clr2;
			// Theme check on the second byte: themeFlags 0x0105 masks to 0x0100, which is 256, and
			// selects the dark-on-light palette; any other value selects the light-on-dark one.
			if ( (0xff00 & MainActivity.themeFlags) == 256 )
			{
				clr1 = 0xff3f3f3f;
				clr2 = 0xffe5e5e5;
			}
			else
			{
				clr1 = 0xffffffff;
				clr2 =  0xff333333;
			}
			redLabel2.setTextColor( clr1 );
			greenLabel2.setTextColor( clr1 );
			blueLabel2.setTextColor( clr1 );
			redLabel2.setText( AppUtils.highlightColonText( resources.getString(ResourceIds.hsv1) + "\n:#" + (int) v[0]
					, clr1 ) );
			greenLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.hsv2) + "\n:#" + (int)(v[1] * 100), clr1 ));
			blueLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.hsv3) + "\n:#" + (int)(v[2] * 100), clr1 ));
			redLabel2.setBackgroundColor( clr2 );
			greenLabel2.setBackgroundColor( clr2 );
			blueLabel2.setBackgroundColor( clr2 );
			// Black and white labels always show the HSV value times 255, truncated by the int
			// cast.
			blackLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.black) + "\n:#" + (int)(v[2] * 255), 0xff000000 ));
			whiteLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.white) + "\n:#" + (int)(v[2] * 255), 0xffffffff ));
		}
		else
		{
			int clr1, clr2, clr3, clr4, clr5, clr6;
			// HSV is computed in RGB mode as well because the gray slider and black/white labels
			// use the value component, which equals the brightest channel over 255.
			Color.colorToHSV(o, v);
			if ( updateSeekBar )
			{
				redSeek2.setMax(255);
				greenSeek2.setMax(255);
				blueSeek2.setMax(255);
				redSeek2.setProgress(Color.red( o ));
				greenSeek2.setProgress( Color.green( o ) );
				blueSeek2.setProgress( Color.blue( o ) );
				// For white, v is 1.0, so the gray bar gets 255.
				bwSeek2.setProgress((int)(v[2] * 255));
			}
			if ( (0xff00 & MainActivity.themeFlags) == 256 )
			{
				clr1 = 0xffa00000;
				clr2 = 0xff00a000;
				clr3 = 0xff0000a0;
				clr4 = 0xffffe5e5;
				clr5 = 0xffe5ffe5;
				clr6 = 0xffe5e5ff;
			}
			else
			{
				clr1 = 0xffff0000;
				clr2 = 0xff00ff00;
				clr3 = 0xff0000ff;
				clr4 = 0xff330000;
				clr5 = 0xff003300;
				clr6 = 0xff000033;
			}
			redLabel2.setTextColor( clr1 );
			greenLabel2.setTextColor( clr2 );
			blueLabel2.setTextColor( clr3 );
			redLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.red) + "\n:#" + Color.red(o), clr1 ));
			greenLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.green) + "\n:#" + Color.green(o), clr2 ));
			blueLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.blue) + "\n:#" + Color.blue(o), clr3 ));
			redLabel2.setBackgroundColor(clr4);
			greenLabel2.setBackgroundColor( clr5 );
			blueLabel2.setBackgroundColor(clr6);
			blackLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.black) + "\n:#" + (int)(v[2] * 255), 0xff000000 ));
			whiteLabel2.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.white) + "\n:#" + (int)(v[2] * 255), 0xffffffff ));
		}
	}
	
	/**
	 * Same steps as updateTextLabels, but reading getBGColor() and writing the first panel's
	 * sliders and labels.
	 */
	void updateBackgroundLabels( boolean inHsvMode, boolean updateSeekBar )
	{
		final int o = TextViewActivity.instance.pageView.getBGColor();
		final float [] v = new float[3];
		if ( inHsvMode )
		{
			Color.colorToHSV(o, v);
			if ( updateSeekBar )
			{
				redSeek.setMax(360);
				redSeek.setProgress((int) v[0]);
				greenSeek.setMax(100);
				greenSeek.setProgress((int) (v[1] * 100));
				blueSeek.setMax(100);
				blueSeek.setProgress((int) (v[2] * 100));
				bwSeek.setProgress((int) (v[2] * 255));
			}
			int clr1, clr2;
			if ( (0xff00 & MainActivity.themeFlags) == 256 )
			{
				clr1 = 0xff3f3f3f;
				clr2 = 0xffe5e5e5;
			}
			else
			{
				clr1 = 0xffffffff;
				clr2 =  0xff333333;
			}
			redText.setTextColor( clr1 );
			greenText.setTextColor( clr1 );
			blueText.setTextColor( clr1 );
			redText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.hsv1) + "\n:#" + (int) v[0], clr1 ));
			greenText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.hsv2) + "\n:#" + 
			(int)(v[1] * 100), clr1 ));
			blueText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.hsv3) + "\n:#" + (int)(v[2] * 100), clr1 ));
			redText.setBackgroundColor( clr2 );
			greenText.setBackgroundColor( clr2 );
			blueText.setBackgroundColor( clr2 );
			blackLabel.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.black) + "\n:#" + (int)(v[2] * 255), 0xff000000 ));
			whiteLabel.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.white) + "\n:#" + (int)(v[2] * 255), 0xffffffff ));
		}
		else
		{
			int clr1, clr2, clr3, clr4, clr5, clr6;
			Color.colorToHSV(o, v);
			if ( updateSeekBar )
			{
				redSeek.setMax(255);
				greenSeek.setMax(255);
				blueSeek.setMax(255);
				redSeek.setProgress(Color.red( o ));
				greenSeek.setProgress( Color.green( o ) );
				blueSeek.setProgress( Color.blue( o ) );
				bwSeek.setProgress((int)(v[2] * 255));
			}
			if ( (0xff00 & MainActivity.themeFlags) == 256 )
			{
				clr1 = 0xffa00000;
				clr2 = 0xff00a000;
				clr3 = 0xff0000a0;
				clr4 = 0xffffe5e5;
				clr5 = 0xffe5ffe5;
				clr6 = 0xffe5e5ff;
			}
			else
			{
				clr1 = 0xffff0000;
				clr2 = 0xff00ff00;
				clr3 = 0xff0000ff;
				clr4 = 0xff330000;
				clr5 = 0xff003300;
				clr6 = 0xff000033;
			}
			redText.setTextColor( clr1 );
			greenText.setTextColor( clr2 );
			blueText.setTextColor( clr3 );
			redText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.red) + "\n:#" + Color.red(o), clr1 ));
			greenText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.green) + "\n:#" + Color.green(o), clr2 ));
			blueText.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.blue) + "\n:#" + Color.blue(o), clr3 ));
			redText.setBackgroundColor(clr4);
			greenText.setBackgroundColor( clr5 );
			blueText.setBackgroundColor(clr6);
			blackLabel.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.black) + "\n:#" + (int)(v[2] * 255), 0xff000000 ));
			whiteLabel.setText(AppUtils.highlightColonText( resources.getString(ResourceIds.white) + "\n:#" + (int)(v[2] * 255), 0xffffffff ));
		}
	}

	/**
	 * Cancels any running banner before starting another, so at most one banner held in ad is
	 * active at a time.
	 */
	public void startAd() {
		if ( ad != null )
			ad.cancelPending();
		if ( MainActivity.adMode == 1 )
			(ad = AdBanner.getInstance(this, adContainer, true)).refreshAndRun();
	}

	/**
	 * Grid of twelve fixed swatches; fillColors and textColors are paired by position, and
	 * getCount uses fillColors, so textColors must be at least as long.
	 */
	class ColorSwatchAdapter extends BaseAdapter {
		/**
		 * Stays -1 except on small screens (size below 7) in landscape, where the width of the gpu
		 * drawable is used.
		 */
		int cellWidth = -1;
		
		private int [] fillColors = {0xff000000,0xffffffff,0xffffffff,0xff000000,0xff000032,0xffd9d9db,0xffebf3f6,0xff323232,0xff003200,
				0xffa4c6cf,0xfffeeaf3,0xff320032};
		
		private int [] textColors = {0xffffffff,0xff000000,0xff444444,0xffcccccc,0xffdddddd,0xff444444,0xff444444,0xffdddddd,0xffdddddd,
				0xff444444,0xff444444,0xffdddddd};

		public ColorSwatchAdapter() {
			if ( MainActivity.screenSize < 7 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
				cellWidth = BitmapFactory.decodeResource(getResources(), DrawableIds.gpu).getWidth();
		}
		@Override
		public int getCount() {
			return fillColors.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RoundButton button;
			// Recycles a passed-in button and builds a new one only when none is given; flipper !=
			// null is read at the moment each button is built.
			if ( view == null )
				button = new RoundButton( ColorSetupActivity.this, flipper != null, true, cellWidth, -1 ) {
				@Override
				public void onClick(View v) {
					if (TextViewActivity.instance != null) {
						// Splits the swatch fill into channels and applies them with the swatch's
						// text color, in HSV form if the first panel is in HSV mode.
						final int red = Color.red(fillColor);
						final int green = Color.green(fillColor); 
						final int blue = Color.blue(fillColor);
						if ( hsvCheck.isChecked() )
							TextViewActivity.instance.pageView.setHsvColor(textColor, red, green, blue, true);
						else
							TextViewActivity.instance.pageView.setHexColor(textColor, ("#ff" + AppUtils.toHexByte(red) + AppUtils.toHexByte(green)
								+ AppUtils.toHexByte(blue) ),
								true); 
						// A non-gray swatch such as 0xff000032 (0, 0, 50) ends first-panel gray
						// mode, while 0xff323232 (50, 50, 50) keeps it; setChecked(false) also
						// runs the bwCheck listener.
						if ( (MainActivity.colorFlags & 8) != 0 )
							if ( red != green || green != blue || red != blue )
							{
								bwCheck.setChecked(false);
								setBwRowsVisible(false);
								MainActivity.colorFlags = MainActivity.colorFlags & ~8;
								Toast.makeText(ColorSetupActivity.this, ResourceIds.bgiscolor, Toast.LENGTH_SHORT ).show();
							}
					}
					// Both panels are resynced with their sliders when isVertical is false.
					if ( ! isVertical ) 
					{
						updateBackgroundLabels(hsvCheck.isChecked(), true);
						updateTextLabels(hsvCheck2.isChecked(), true);
					}
				}
			};
			else
				button = (RoundButton) view;
			// Colors are set on every call, so a recycled button takes the colors of its new
			// position.
			button.setColors(fillColors[position], textColors[position]);
			return button;
		}
		
	}
}
