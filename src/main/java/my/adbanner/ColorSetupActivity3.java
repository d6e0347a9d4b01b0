/*
 * Lets the user edit two colors of the shared text screen held in
 * TextRecycleViewActivity.instance: its background (first panel) and its text color (second
 * panel). Each can be set from a preset grid, from red/green/blue or hue/saturation/value seek
 * bars, or from a single gray seek bar. Every user color change is pushed straight to that
 * instance through its apply methods, and refreshFirstPanel or refreshSecondPanel then reads the
 * resulting color back to relabel the panel and, when asked, reposition its bars. Mode choices
 * live in static MainActivity fields: colorOptions bits 0x4, 0x8 and 0x10, the low four bits of
 * flipperState for the visible page, and for the background's HSV mode an "hsv" prefix on
 * backgroundColorCode.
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

import app.resources.AnimationIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * Lint's API-level check is silenced for the whole class, which covers calls such as
 * isInMultiWindowMode and the immersive system UI flags.
 */
@SuppressLint("NewApi")
public class ColorSetupActivity3 extends Activity {
	
	/**
	 * Builds the screen in a fixed order: leave if the text screen is gone, pick a layout, wire
	 * the seek bars, look up labels and toggles, restore saved modes, then fill both panels from
	 * the current colors. The refresh methods touch nearly every view, so they run only after all
	 * lookups are done.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Everything below reads colors from this static instance, so without it the activity
		// shows a notice and closes before any layout is set.
		if(TextRecycleViewActivity.instance == null) {
			Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		AppUtils.applyEdgeToEdgeTheme(this, true);
        
        // Layout by screen size value: 10 or more uses the sw720dp layout, at least 7 but under 10
        // the sw600dp one, anything smaller the default.
        final int sw = MainActivity.screenSize;
        if(sw >= 10) {
        	setContentView(LayoutIds.colorsheme_sw720dp);
    	}
    	else if(sw >= 7) {
    		setContentView(LayoutIds.colorsheme_sw600dp);
    	}
    	else {
    		setContentView(LayoutIds.colorsheme);
    	}
        
		GridView gridview = (GridView) findViewById(ViewIds.gridview);
		gridview.setAdapter(new ColorAdapter());
		
        resources = getResources();
        // Starting modes: the background panel opens in HSV when its stored code starts with
        // "hsv#", the text panel when colorOptions bit 0x4 is set. These flags also pick the first
        // seek bar ranges below.
        final boolean hsv1 = (TextRecycleViewActivity.instance.backgroundColorCode.startsWith("hsv#"));
        final boolean hsv2 = ((MainActivity.colorOptions & 0x4) != 0);
        
		decorView = getWindow().getDecorView();
		// fullscreenMode 1 hides only the status bar; mode 2 also keeps the navigation bar hidden
		// through this listener and onResume.
		if(MainActivity.fullscreenMode > 0) { 
			// Hide the status bar.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			if(MainActivity.fullscreenMode == 2) { 
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		            @Override
		            public void onSystemUiVisibilityChange(int visibility) {
		                // Whenever the system brings the navigation bar back, hide it again in
		                // sticky immersive mode.
		                if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
		                	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
		                			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		                }
		            }
		        });
			}
			
        }
        

        this.redSeek = (SeekBar)this.findViewById(ViewIds.redsk);
        // Hue runs 0 to 360 in HSV mode; in RGB mode every channel bar runs 0 to maxChannel.
        if(hsv1) this.redSeek.setMax(360);
        else     this.redSeek.setMax(maxChannel);
        // All background bar listeners share one pattern: moves with fromUser false, which
        // refreshFirstPanel causes when it repositions bars, are ignored so a reset never
        // re-applies a color; a user move rebuilds the color from this bar's new progress plus the
        // other two bars' current progress.
        this.redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					final int textColor = TextRecycleViewActivity.instance.textColor;
					// In HSV mode the bars hold hue, saturation percent and value percent, passed
					// as they are with false as the last argument; refreshing with resetSeek false
					// updates the labels only, so the bar under the finger is not moved.
					if(hsvCheck.isChecked()) {
						TextRecycleViewActivity.instance.applyBackgroundHsv(textColor,
								progress, 
								greenSeek.getProgress(),
								blueSeek.getProgress(),
		        				false);
						refreshFirstPanel(true, false);
					}
					else {
				        // RGB mode builds an opaque code: "#ff" followed by toHexByte of red,
				        // green and blue in that order.
				        String text = "#ff" 
				        		+ AppUtils.toHexByte(progress)
				        		+ AppUtils.toHexByte(greenSeek.getProgress())
				        		+ AppUtils.toHexByte(blueSeek.getProgress());
				        
		        		TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
		        		refreshFirstPanel(false, false);
					}
				}
			}
		});
         
        this.greenSeek = (SeekBar)this.findViewById(ViewIds.greensk);
        // Saturation and value are percentages, so the green and blue bars top out at 100 in HSV
        // mode.
        if(hsv1) this.greenSeek.setMax(100);
        else     this.greenSeek.setMax(maxChannel);
        // Same pattern as the red bar, with this bar's progress as the second component.
        this.greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					
					final int textColor = TextRecycleViewActivity.instance.textColor;
					if(hsvCheck.isChecked()) {
						TextRecycleViewActivity.instance.applyBackgroundHsv(textColor, 
								redSeek.getProgress(),
								progress, 
								blueSeek.getProgress(),
		        				false);
						refreshFirstPanel(true, false);
					}
					else {
				        String text = "#ff" 
				        		+ AppUtils.toHexByte(redSeek.getProgress())
				        		+ AppUtils.toHexByte(progress)
				        		+ AppUtils.toHexByte(blueSeek.getProgress());
				        
		        		TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
		        		refreshFirstPanel(false, false);
					}
				}
			}
		});
     
        this.blueSeek = (SeekBar)this.findViewById(ViewIds.bluesk);
        if(hsv1) this.blueSeek.setMax(100);
        else     this.blueSeek.setMax(maxChannel);
        // Same pattern again, with this bar supplying the third component.
        this.blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					final int textColor = TextRecycleViewActivity.instance.textColor;

					if(hsvCheck.isChecked()) {
						TextRecycleViewActivity.instance.applyBackgroundHsv(textColor, 
									redSeek.getProgress(), 
									greenSeek.getProgress(), 
									progress,
			        				false);
						refreshFirstPanel(true, false);
					}
					else {

				        String text = "#ff" 
								+ AppUtils.toHexByte(redSeek.getProgress()) 
								+ AppUtils.toHexByte(greenSeek.getProgress())
								+ AppUtils.toHexByte(progress); // blue
				        
			        	TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
			        	refreshFirstPanel(false, false);
					}
				}
			}
		});
         
        // The gray bar always writes an RGB gray with all three channels equal to its progress,
        // whatever hsvCheck says, so its range stays 0 to maxChannel in both modes.
        this.bwSeek = (SeekBar)this.findViewById(ViewIds.bwsk);
        this.bwSeek.setMax(maxChannel);
        this.bwSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					final int textColor = TextRecycleViewActivity.instance.textColor;
					
                    String text = "#ff" 
                    		+ AppUtils.toHexByte(progress)
                    		+ AppUtils.toHexByte(progress)
                    		+ AppUtils.toHexByte(progress);
                    
                	TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
                	refreshFirstPanel(false, false);
				}
			}
		});
        
        
        // Text color bars mirror the background ones, except that they hand plain integers to
        // applyTextRgb instead of building a code string, and their HSV range follows colorOptions
        // bit 0x4.
        this.redSeek2 = (SeekBar)this.findViewById(ViewIds.redsk2);
        if(hsv2) this.redSeek2.setMax(360);
        else     this.redSeek2.setMax(maxChannel);
        // Moves from refreshSecondPanel arrive with fromUser false and are ignored; user moves
        // combine this hue or red value with the other two text bars.
        this.redSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					
					if(hsvCheck2.isChecked()) {
						
						TextRecycleViewActivity.instance.applyTextHsv(
								progress, 
								greenSeek2.getProgress(), 
								blueSeek2.getProgress(),
		        				false);
						refreshSecondPanel(true, false);
						
					}
					else {
						
				    	TextRecycleViewActivity.instance.applyTextRgb(
				    			progress, 
								greenSeek2.getProgress(), 
								blueSeek2.getProgress());
				    	
				    	refreshSecondPanel(false, false);						
			    	}
				}
			}
		});
         
        this.greenSeek2 = (SeekBar)this.findViewById(ViewIds.greensk2);
        if(hsv2) this.greenSeek2.setMax(100);
        else     this.greenSeek2.setMax(maxChannel);
        // Second component of the text color; same rules as the red text bar.
        this.greenSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					
					if(hsvCheck2.isChecked()) {
						
						TextRecycleViewActivity.instance.applyTextHsv(
								redSeek2.getProgress(),
								progress, 
								blueSeek2.getProgress(),
		        				false);
						refreshSecondPanel(true, false);
						
					}
					else {
						
				    	TextRecycleViewActivity.instance.applyTextRgb(
				    			redSeek2.getProgress(),
								progress, 
								blueSeek2.getProgress());
				    	refreshSecondPanel(false, false);	
			    	}
				}
			}
		});
     
        this.blueSeek2 = (SeekBar)this.findViewById(ViewIds.bluesk2);
        if(hsv2) this.blueSeek2.setMax(100);
        else     this.blueSeek2.setMax(maxChannel);
        // Third component of the text color; same rules as the red text bar.
        this.blueSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {

					if(hsvCheck2.isChecked()) {
						
						TextRecycleViewActivity.instance.applyTextHsv(
								redSeek2.getProgress(),
								greenSeek2.getProgress(), 
								progress,
		        				false);
						refreshSecondPanel(true, false);
						
					}
					else {
						
				    	TextRecycleViewActivity.instance.applyTextRgb(
				    			redSeek2.getProgress(),
								greenSeek2.getProgress(), 
								progress);
				    	
				    	refreshSecondPanel(false, false);	
			    	}
				}
			}
		});
         
        this.bwSeek2 = (SeekBar)this.findViewById(ViewIds.bwsk2);
        this.bwSeek2.setMax(maxChannel);
        // Sets the text to a gray with all three channels equal to the progress, using RGB
        // regardless of the HSV toggle.
        this.bwSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if(fromUser == true && TextRecycleViewActivity.instance != null) {
					
			    	TextRecycleViewActivity.instance.applyTextRgb(progress, progress, progress);
			    	refreshSecondPanel(false, false);	
				}
			}
		});
         
        
        // Row containers that setBwPanel and setBwPanel2 hide or show when switching between
        // three-channel and gray editing.
        this.redLayout = findViewById(ViewIds.redll);
        this.redLayout2 = findViewById(ViewIds.redll2);
        
        this.greenLayout = findViewById(ViewIds.greenll);
        this.greenLayout2 = findViewById(ViewIds.greenll2);
        
        this.blueLayout = findViewById(ViewIds.bluell);
        this.blueLayout2 = findViewById(ViewIds.bluell2);
        
        this.bwLayout = findViewById(ViewIds.bwll);
        this.bwLayout2 = findViewById(ViewIds.bwll2);
        
        this.redLabel = (TextView)findViewById(ViewIds.redn);
        this.greenLabel = (TextView)findViewById(ViewIds.greenn);
        this.blueLabel = (TextView)findViewById(ViewIds.bluen);
        
        this.hsvCheck = (CheckBox)findViewById(ViewIds.hsvck);
        
        this.redLabel2 = (TextView)findViewById(ViewIds.redn2);
        this.greenLabel2 = (TextView)findViewById(ViewIds.greenn2);
        this.blueLabel2 = (TextView)findViewById(ViewIds.bluen2);
        this.hsvCheck2 = (CheckBox)findViewById(ViewIds.hsvck2);
        
        this.bwCheck = (CheckBox)findViewById(ViewIds.bwck);
        this.bwCheck2 = (CheckBox)findViewById(ViewIds.bwck2);
        
        this.blackLabel = (TextView)findViewById(ViewIds.blackLabel);
        this.blackLabel2 = (TextView)findViewById(ViewIds.blackLabel2);
        this.whiteLabel = (TextView)findViewById(ViewIds.whiteLabel);
        this.whiteLabel2 = (TextView)findViewById(ViewIds.whiteLabel2);
        
        // Checked before the listener is attached, so restoring the saved state does not fire it.
        this.hsvCheck.setChecked(hsv1);
    	this.hsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshFirstPanel(isChecked, true);
				
				if(TextRecycleViewActivity.instance != null) {
					// The mode is recorded in the code's prefix: with the box ticked "#ff336699"
					// becomes "hsv#ff336699", and unticking strips it again with substring(3).
					// Null codes and codes already in the matching form are left unchanged.
					final String fontname = TextRecycleViewActivity.instance.backgroundColorCode;
					if(isChecked == true) {
						if(fontname != null && fontname.startsWith("hsv#") == false) {
							TextRecycleViewActivity.instance.backgroundColorCode = "hsv" + fontname;
						}
					}
					else {
						if(fontname != null && fontname.startsWith("hsv#") == true) {
							TextRecycleViewActivity.instance.backgroundColorCode = fontname.substring(3);
						}
					}
				}
			}
		});

        // The text panel's HSV mode is kept in colorOptions bit 0x4 rather than in a color code;
        // the box is again set before its listener exists.
        this.hsvCheck2.setChecked(hsv2);
    	this.hsvCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rescales and repositions the text bars for the new mode before the stored bit is
				// flipped.
				refreshSecondPanel(isChecked, true);
				if(isChecked == true) MainActivity.colorOptions |= 0x4;
				else                  MainActivity.colorOptions &= (~0x4);
			}
		});
    	
    	// Restores gray mode, bit 0x8 for the background and 0x10 for the text; the HSV toggle is
    	// hidden while gray mode is on, and ticking the box before its listener exists re-applies
    	// no color.
    	if((MainActivity.colorOptions & 0x8) != 0) {
        	this.bwCheck.setChecked(true);
        	this.hsvCheck.setVisibility(View.INVISIBLE);
        	setBwPanel(true);
    	}
    	else setBwPanel(false);
    	
    	if((MainActivity.colorOptions & 0x10) != 0) {
        	this.bwCheck2.setChecked(true);
        	this.hsvCheck2.setVisibility(View.INVISIBLE);
        	setBwPanel2(true);
    	}
    	else setBwPanel2(false);
        
    	// Ticking gray mode turns the current background into a gray whose level is its largest
    	// channel, the HSV value: 0xFF336699 has largest channel 153, so all three channels become
    	// 153. Unticking brings back the three channel rows, redraws them in the current HSV mode
    	// and clears bit 0x8.
    	this.bwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					
					final int fill = TextRecycleViewActivity.instance.bgColor;
					
					final int R = Color.red(fill);
					final int G = Color.green(fill);
					final int B = Color.blue(fill);
					
					int V = Math.max(Math.max(R, G), B);
					
					// Any two channels that differ mean the background was not gray and its hue is
					// being dropped, so the user is told.
					if(R != G || R != B || G != B) {
						Toast.makeText(ColorSetupActivity3.this, ResourceIds.bgisbw, Toast.LENGTH_SHORT).show();
					}
					
					applyBw(V);
				}
				else {
					hsvCheck.setVisibility(View.VISIBLE);
					setBwPanel(false);
					refreshFirstPanel(hsvCheck.isChecked(), true);
					
					MainActivity.colorOptions &= (~0x8);
				}
			}
		});
    	
    	// Same as the background gray toggle, but for the text color and bit 0x10; here the rows
    	// are swapped before either branch runs.
    	this.bwCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setBwPanel2(isChecked);
				
				if(isChecked == true) {
					
					final int line = TextRecycleViewActivity.instance.textColor;
					
					final int R = Color.red(line);
					final int G = Color.green(line);
					final int B = Color.blue(line);
					
					int V = Math.max(Math.max(R, G), B);
					
					if(R != G || R != B || G != B) {
						Toast.makeText(ColorSetupActivity3.this, ResourceIds.textisbw, Toast.LENGTH_SHORT).show();
					}
					
					applyBw2(V);
				}
				else {
					hsvCheck2.setVisibility(View.VISIBLE);
					setBwPanel2(false);
					refreshSecondPanel(hsvCheck2.isChecked(), true);
					
					MainActivity.colorOptions &= (~0x10);
				}
			}
		});
    	
        // Only layouts with a ViewFlipper page the panels; in others flipper stays null, and the
        // preset cells then redraw both panels after each tap.
        View v = findViewById(ViewIds.flipper);
        if(v instanceof ViewFlipper) {
        	flipper = (ViewFlipper)v;
        	// Reopens on the page recorded in the low four bits of flipperState.
        	flipper.setDisplayedChild(MainActivity.flipperState & 0xF); 		
        	
			// In a portrait multi-window pane the flipper is shrunk to 150dp tall.
			if(isInMultiWindowMode() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				final ViewGroup.LayoutParams params = v.getLayoutParams();
				params.height = AppUtils.dpToPx(this, 150.0f);
				v.setLayoutParams(params);			
			}

        }
        
        // Fills both panels from the current colors now that every view exists; resetSeek true
        // also sets bar ranges and positions.
        refreshFirstPanel(hsv1, true);
        refreshSecondPanel(hsv2, true);
        
        // Optional arrow views get their triangle backgrounds; the null checks allow layouts
        // without them.
        v = findViewById(ViewIds.move);
        if(v != null) v.setBackgroundResource(AppUtils.getTriangleBackground());
        v = findViewById(ViewIds.move2);
        if(v != null) v.setBackgroundResource(AppUtils.getTriangleBackground2());
        v = findViewById(ViewIds.move3);
        if(v != null) v.setBackgroundResource(AppUtils.getTriangleBackground());
        v = findViewById(ViewIds.move4);
        if(v != null) v.setBackgroundResource(AppUtils.getTriangleBackground2());
        
         
        // AD Banner
		if(MainActivity.adMode == 1) {
			// adContainer is only assigned in this ad mode, and startAd only uses it under the
			// same adMode check.
			adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			adContainer.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Top of an 8-bit color channel and the maximum of the RGB and gray bars.
	 */
	final int maxChannel = 255;
	
	/**
	 * Cached in onCreate for the label strings built by the refresh methods.
	 */
	Resources resources;
	
	/**
	 * Background panel controls; in HSV mode the red, green and blue rows carry hue, saturation
	 * and value instead.
	 */
	View 		redLayout;
	TextView 	redLabel;
	SeekBar 	redSeek;
	
	View 		greenLayout;
	TextView 	greenLabel;
	SeekBar 	greenSeek;
	
	View 		blueLayout;
	TextView 	blueLabel;
	SeekBar 	blueSeek;
	
	/**
	 * Gray row for the background, shown in place of the three channel rows by setBwPanel(true).
	 */
	View 		bwLayout;
	SeekBar 	bwSeek;
	
	/**
	 * hsvCheck selects the background's HSV mode; bwCheck selects its gray mode, stored as
	 * colorOptions bit 0x8.
	 */
	CheckBox hsvCheck; 
	CheckBox bwCheck; 
	
	/**
	 * Text color panel controls, laid out like the background ones.
	 */
	View 		redLayout2;
	TextView 	redLabel2;
	SeekBar 	redSeek2;
	
	View 		greenLayout2;
	TextView 	greenLabel2;
	SeekBar 	greenSeek2;
	
	View 		blueLayout2;
	TextView 	blueLabel2;
	SeekBar 	blueSeek2;
	
	View 		bwLayout2;
	SeekBar 	bwSeek2;
	
	/**
	 * Text panel toggles: HSV mode maps to colorOptions bit 0x4 and gray mode to bit 0x10.
	 */
	CheckBox hsvCheck2;
	CheckBox bwCheck2; 
	
	/**
	 * Labels of the gray row; both show the same brightness number, 0 to 255.
	 */
	TextView blackLabel;
	TextView whiteLabel;
	
	TextView blackLabel2;
	TextView whiteLabel2;
	
	/**
	 * Null when the chosen layout has no ViewFlipper, which the preset adapter reads as
	 * non-vertical cells.
	 */
	ViewFlipper flipper;
	
	/**
	 * Kept so the fullscreen listener and onResume can reapply the system UI flags.
	 */
	View decorView;
	
	/**
	 * Grid adapter over fixed preset pairs: each cell is a RoundButton painted with a fill and a
	 * text color, and tapping it applies the fill as the new background.
	 */
	class ColorAdapter extends BaseAdapter {

		/**
		 * Stays -1 unless the screen size value is under 7 and the device is in landscape, where
		 * cells take the width of a bundled drawable.
		 */
		int cellWidth = -1;

		/**
		 * Parallel arrays indexed by grid position: getCount uses fillColors.length while getView
		 * reads both, so the two must keep the same length, currently 12.
		 */
		private int[] fillColors = new int[] { 
				  0xFF000000
				, 0xFFFFFFFF
				, 0xFFFFFFFF
				, 0xFF000000
				, 0xFF000032
				
				, 0xFFD9D9DB
				, 0xFFEBF3F6
				, 0xFF323232
				, 0xFF003200
				, 0xFFA4C6CF
				
				, 0xFFFEEAF3
				, 0xFF320032
				};
			private int[] textColors = new int[] { 
				  0xFFFFFFFF 
				, 0xFF000000
				, 0xFF444444
				, 0xFFCCCCCC
				, 0xFFDDDDDD
				
				, 0xFF444444
				, 0xFF444444
				, 0xFFDDDDDD
				, 0xFFDDDDDD
				, 0xFF444444
				
				, 0xFF444444
				, 0xFFDDDDDD
			};
			
			public ColorAdapter() {
				final int sw = MainActivity.screenSize;
				if(sw < 7 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// 가로모드
					cellWidth = BitmapFactory.decodeResource(getResources(), DrawableIds.gpu).getWidth();
				}
			}
			
			/**
			 * The grid shows one cell per preset pair.
			 */
			@Override
			public int getCount() {
				return fillColors.length;
			}

			/**
			 * The grid never looks items up, so there is no item object and no stable id.
			 */
			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			/**
			 * Reuses a recycled cell when one is passed in, otherwise creates a RoundButton with
			 * the click handler below; either way setColors assigns this position's pair, so a
			 * recycled cell is repainted for its new slot.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				RoundButton colorv = null;
				
				if (convertView == null) {
					final boolean vertical = (flipper == null) ? false : true;
					// vertical is true only when the layout pages its panels through a flipper.
					colorv = new RoundButton((Activity)ColorSetupActivity3.this, vertical, true, cellWidth, -1) {
						@Override
						public void onClick(View v) {
							if(TextRecycleViewActivity.instance != null) {
								
					        	// Channels of the tapped cell's fill; in HSV mode they are passed
					        	// as R, G and B with true as the last argument, whereas the seek
					        	// bars pass hue, saturation and value with false.
					        	final int R = Color.red(fillColor);
					        	final int G = Color.green(fillColor);
					        	final int B = Color.blue(fillColor);
									
								if(hsvCheck.isChecked()) {
								
						        	TextRecycleViewActivity.instance.applyBackgroundHsv(textColor, R, G, B, true);
					        	
						        }
					        	else {
					        	
						        	String text = "#ff" + AppUtils.toHexByte(R) + AppUtils.toHexByte(G) + AppUtils.toHexByte(B);
						        	TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
						        	
					        	}
								
					        	if((MainActivity.colorOptions & 0x8) != 0) { // 흑백 모드
					        		// A preset with unequal channels cannot stay in gray mode: the
					        		// panel returns to three channels, bit 0x8 is cleared and a
					        		// notice is shown; unticking bwCheck also runs its own
					        		// listener.
					        		if(R != G || G != B || R != B) {
					        			bwCheck.setChecked(false);
					        			setBwPanel(false);
					        			MainActivity.colorOptions &= (~0x8);
					        			Toast.makeText(ColorSetupActivity3.this, ResourceIds.bgiscolor, Toast.LENGTH_SHORT).show();
					        		}
					        	}
							}
							// Without a flipper, adv and adv2 never run to redraw a panel on a
							// page change, so both panels are redrawn here after every tap.
							if(isVertical == false) {
								refreshFirstPanel(hsvCheck.isChecked(), true);
								refreshSecondPanel(hsvCheck2.isChecked(), true);
							}
						}
					};
					
				} 
				else {
					colorv = (RoundButton) convertView;
				}
				
				colorv.setColors(fillColors[position], textColors[position]);
				return colorv;
			}
	}

	/**
	 * Reads the current background color back from the text screen and redraws the first panel in
	 * the requested mode. With resetSeek true each bar's range is set before its position, because
	 * a SeekBar clamps progress to its max: a green of 200 would be cut to 100 if the HSV range
	 * were still in place. Callers pass false while the user drags so the dragged bar stays put.
	 */
	void refreshFirstPanel(final boolean hsv1, boolean resetSeek) {
		
    	int fill = TextRecycleViewActivity.instance.bgColor;
    	
    	final float[] hsv = new float[3];
    	
    	if(hsv1) {
    		
    		// Example: 0xFF336699 gives hue about 210, saturation about 0.667 and value about 0.6;
    		// the labels truncate to whole numbers such as 66 and 60, and the gray row shows value
    		// times 255, which is 153.
    		Color.colorToHSV(fill, hsv);
        	
        	if(resetSeek) {
            	this.redSeek.setMax(360);
            	this.redSeek.setProgress((int)hsv[0]); 
            	
            	this.greenSeek.setMax(100);
            	this.greenSeek.setProgress((int)(hsv[1] * 100));
            	
            	this.blueSeek.setMax(100);
            	this.blueSeek.setProgress((int)(hsv[2] * 100));
            	
            	this.bwSeek.setProgress((int)(hsv[2] * 255));
        	}
        	
        	final int labelColor; 
        	final int labelBg; 
        	
        	// Only exactly 0x01 in the second byte of themeFlags picks the light palette; every
        	// other value there uses the dark one.
        	if((MainActivity.themeFlags & 0xff00) == 0x100) { // light theme
        		labelColor = 0xFF3F3F3F;
        		labelBg = 0xFFE5E5E5;
        	}
        	else {
        		labelColor = 0xFFFFFFFF;
        		labelBg = 0xFF333333;
        	}
        	
        	this.redLabel.setTextColor(labelColor); 
        	this.greenLabel.setTextColor(labelColor);
        	this.blueLabel.setTextColor(labelColor);
        	
        	// Each label is the mode's name string, a line break, then ":#" and the number, handed
        	// with the label's color to highlightColonText.
        	this.redLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv1)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)hsv[0]), labelColor));
        	this.greenLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv2)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[1] * 100)), labelColor));
        	this.blueLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv3)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 100)), labelColor));
        	
        	this.redLabel.setBackgroundColor(labelBg);     		
        	this.greenLabel.setBackgroundColor(labelBg);
        	this.blueLabel.setBackgroundColor(labelBg);
        	
        	// The black and white labels both show the value scaled to 0..255, so they always read
        	// the same number.
        	this.blackLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.black)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFF000000));
        	
        	this.whiteLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.white)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFFFFFFFF));
    	}
    	else {
    		
    		// HSV is still computed in RGB mode because the gray bar and its labels show the value
    		// scaled to 0..255.
    		Color.colorToHSV(fill, hsv);
        	
        	// Ranges go to 255 first, then positions, so channel values above 100 are not clamped
        	// by ranges left from HSV mode.
        	if(resetSeek) {
            	this.redSeek.setMax(255);
            	this.greenSeek.setMax(255);
            	this.blueSeek.setMax(255);
            	
            	this.redSeek.setProgress(Color.red(fill)); 
            	this.greenSeek.setProgress(Color.green(fill));
            	this.blueSeek.setProgress(Color.blue(fill));
            	this.bwSeek.setProgress((int)(hsv[2] * 255));
        	}

        	final int labelR; 
        	final int labelG; 
        	final int labelB; 
        	final int labelBgR; 
        	final int labelBgG; 
        	final int labelBgB; 
        	
        	// Each RGB label shows its channel's color as text on a faint tint of it; the light
        	// palette uses darker text on paler tints.
        	if((MainActivity.themeFlags & 0xff00) == 0x100) { // light theme
        		labelR = 0xFFA00000;
        		labelG = 0xFF00A000;
        		labelB = 0xFF0000A0;
        		labelBgR = 0xFFFFE5E5;
        		labelBgG = 0xFFE5FFE5;
        		labelBgB = 0xFFE5E5FF;
        	}
        	else {
        		labelR = 0xFFFF0000;
        		labelG = 0xFF00FF00;
        		labelB = 0xFF0000FF;
        		labelBgR = 0xFF330000;
        		labelBgG = 0xFF003300;
        		labelBgB = 0xFF000033;
        	}
        	
        	this.redLabel.setTextColor(labelR); 
        	this.greenLabel.setTextColor(labelG);
        	this.blueLabel.setTextColor(labelB);
        	
        	
        	this.redLabel.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.red)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.red(fill)), labelR));
        	this.greenLabel.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.green)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.green(fill)), labelG));
        	this.blueLabel.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.blue)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.blue(fill)), labelB));
        	
        	this.redLabel.setBackgroundColor(labelBgR);     		
        	this.greenLabel.setBackgroundColor(labelBgG);
        	this.blueLabel.setBackgroundColor(labelBgB);
        	
        	this.blackLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.black)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFF000000));
        	
        	this.whiteLabel.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.white)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFFFFFFFF));
        	
    	}
	}
	

	/**
	 * Same as refreshFirstPanel, but for the text color and the second set of views.
	 */
	void refreshSecondPanel(final boolean hsv2, boolean resetSeek) {
		
    	int line = TextRecycleViewActivity.instance.textColor;
    	
    	final float[] hsv = new float[3];
    	
    	
    	if(hsv2) {

    		Color.colorToHSV(line, hsv);
        	
        	if(resetSeek) {
            	this.redSeek2.setMax(360);
            	this.redSeek2.setProgress((int)hsv[0]); 
            	
            	this.greenSeek2.setMax(100);
            	this.greenSeek2.setProgress((int)(hsv[1] * 100));
            	
            	this.blueSeek2.setMax(100);
            	this.blueSeek2.setProgress((int)(hsv[2] * 100));
            	
            	this.bwSeek2.setProgress((int)(hsv[2] * 255));
        	}
        	
        	final int labelColor; 
        	final int labelBg; 
        	
        	if((MainActivity.themeFlags & 0xff00) == 0x100) { // light theme
        		labelColor = 0xFF3F3F3F;
        		labelBg = 0xFFE5E5E5;
        	}
        	else {
        		labelColor = 0xFFFFFFFF;
        		labelBg = 0xFF333333;
        	}
        	
        	this.redLabel2.setTextColor(labelColor); 
        	this.greenLabel2.setTextColor(labelColor);
        	this.blueLabel2.setTextColor(labelColor);
        	
        	
        	this.redLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv1)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)hsv[0]), labelColor));
        	this.greenLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv2)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[1] * 100)), labelColor));
        	this.blueLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.hsv3)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 100)), labelColor));
        	
        	this.redLabel2.setBackgroundColor(labelBg);     		
        	this.greenLabel2.setBackgroundColor(labelBg);
        	this.blueLabel2.setBackgroundColor(labelBg);
        	
        	this.blackLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.black)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFF000000));
        	
        	this.whiteLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.white)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFFFFFFFF));
    	}
    	else {

    		Color.colorToHSV(line, hsv);
        	
    		if(resetSeek) {
            	this.redSeek2.setMax(255);
            	this.greenSeek2.setMax(255);
            	this.blueSeek2.setMax(255);
            	
            	this.redSeek2.setProgress(Color.red(line)); 
            	this.greenSeek2.setProgress(Color.green(line));
            	this.blueSeek2.setProgress(Color.blue(line));
            	this.bwSeek2.setProgress((int)(hsv[2] * 255));
        	}

        	final int labelR; 
        	final int labelG; 
        	final int labelB; 
        	final int labelBgR; 
        	final int labelBgG; 
        	final int labelBgB; 
        	
        	if((MainActivity.themeFlags & 0xff00) == 0x100) { // light theme
        		labelR = 0xFFA00000;
        		labelG = 0xFF00A000;
        		labelB = 0xFF0000A0;
        		labelBgR = 0xFFFFE5E5;
        		labelBgG = 0xFFE5FFE5;
        		labelBgB = 0xFFE5E5FF;
        	}
        	else {
        		labelR = 0xFFFF0000;
        		labelG = 0xFF00FF00;
        		labelB = 0xFF0000FF;
        		labelBgR = 0xFF330000;
        		labelBgG = 0xFF003300;
        		labelBgB = 0xFF000033;
        	}
        	
        	this.redLabel2.setTextColor(labelR); 
        	this.greenLabel2.setTextColor(labelG);
        	this.blueLabel2.setTextColor(labelB);
        	
        	this.redLabel2.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.red)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.red(line)), labelR));
        	this.greenLabel2.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.green)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.green(line)), labelG));
        	this.blueLabel2.setText(AppUtils.highlightColonText(resources.getString(ResourceIds.blue)
        			+ "\n:"
        			+ "#"
        			+ String.valueOf(Color.blue(line)), labelB));
        	
        	this.redLabel2.setBackgroundColor(labelBgR);     		
        	this.greenLabel2.setBackgroundColor(labelBgG);
        	this.blueLabel2.setBackgroundColor(labelBgB);
        	
        	this.blackLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.black)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFF000000));
        	
        	this.whiteLabel2.setText(
        			AppUtils.highlightColonText(resources.getString(ResourceIds.white)
        					+ "\n:"
        					+ "#"
        					+ String.valueOf((int)(hsv[2] * 255)), 0xFFFFFFFF));
    	}
	}
	
	/**
	 * Swaps the background panel between its three channel rows and the single gray row; GONE also
	 * frees the space of the hidden rows.
	 */
	private void setBwPanel(boolean set) {
		if(set == true) {
			this.redLayout.setVisibility(View.GONE);
			this.greenLayout.setVisibility(View.GONE);
			this.blueLayout.setVisibility(View.GONE);
			this.bwLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.redLayout.setVisibility(View.VISIBLE);
			this.greenLayout.setVisibility(View.VISIBLE);
			this.blueLayout.setVisibility(View.VISIBLE);
			this.bwLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Text panel counterpart of setBwPanel.
	 */
	private void setBwPanel2(boolean set) {
		if(set == true) {
			this.redLayout2.setVisibility(View.GONE);
			this.greenLayout2.setVisibility(View.GONE);
			this.blueLayout2.setVisibility(View.GONE);
			this.bwLayout2.setVisibility(View.VISIBLE);
		}
		else {
			this.redLayout2.setVisibility(View.VISIBLE);
			this.greenLayout2.setVisibility(View.VISIBLE);
			this.blueLayout2.setVisibility(View.VISIBLE);
			this.bwLayout2.setVisibility(View.GONE);				
		}
	}
	
	/**
	 * Turns the background into the gray of level V and puts the panel into gray mode. The color
	 * is applied first and the panel refreshed with resetSeek true so the gray bar lands on the
	 * new level, then the HSV toggle is hidden, the rows swapped and bit 0x8 set so the mode is
	 * restored on the next launch.
	 */
	private void applyBw(int V) {
		final int textColor = TextRecycleViewActivity.instance.textColor;
		
		
		
		// With HSV on, V is passed three times with true as the last argument, the same call shape
		// the preset cells use.
		if(hsvCheck.isChecked()) {
	    	TextRecycleViewActivity.instance.applyBackgroundHsv(textColor
	    			, V, V, V
    				, true);
	    	
	    	refreshFirstPanel(true, true);
    	
	    }
    	else {        	
    		String text = "#ff" + AppUtils.toHexByte(V) + AppUtils.toHexByte(V) + AppUtils.toHexByte(V);
    		
    		TextRecycleViewActivity.instance.applyBackgroundColor(textColor, text);
    		
    		refreshFirstPanel(false, true);
    	}
		
		hsvCheck.setVisibility(View.INVISIBLE);
		
		setBwPanel(true);
		
		MainActivity.colorOptions |= 0x8;
	}
	
	/**
	 * Text counterpart of applyBw; gray mode is recorded in bit 0x10.
	 */
	private void applyBw2(int V) {
    	
		if(hsvCheck2.isChecked()) {
	    	TextRecycleViewActivity.instance.applyTextHsv(
	    			V, V, V
    				, true);
	    	refreshSecondPanel(true, true);
    	
	    }
    	else {
	    	TextRecycleViewActivity.instance.applyTextRgb(
	    			V, V, V
    				);
	    	refreshSecondPanel(false, true);
    	}
		
		hsvCheck2.setVisibility(View.INVISIBLE);
		
		setBwPanel2(true);
		
		MainActivity.colorOptions |= 0x10;
	}
	
	/**
	 * Landscape uses the _y variants of the flip animations; the animations are set before
	 * showNext so this transition uses them.
	 */
	private void flipNext() {
		Animation fin;
		Animation fout;
		
		int orientation = getResources().getConfiguration().orientation;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_y);
			fout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_y);
		}
		else {
			fin = AnimationUtils.loadAnimation(this, AnimationIds.flipin);
			fout = AnimationUtils.loadAnimation(this, AnimationIds.flipout);
		}
		
		flipper.setInAnimation(fin);
		flipper.setOutAnimation(fout);
		flipper.showNext();
	}
	
	/**
	 * Reverse animations for going back one page.
	 */
	private void flipPrevious() {
		Animation fin;
		Animation fout;
		
		int orientation = getResources().getConfiguration().orientation;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse_y);
			fout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse_y);
		}
		else {
			fin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse);
			fout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse);
		}
		
		flipper.setInAnimation(fin);
		flipper.setOutAnimation(fout);
		flipper.showPrevious();
	}
	
	/**
	 * Moves from the preset page to the background page: the panel is redrawn in the mode stored
	 * in backgroundColorCode before it flips into view, and page 1 is recorded. Masking with
	 * 0xFFFFFFF0 keeps the upper bits, so 0x30 becomes 0x31.
	 */
	public void adv(View v) {
		
		if(TextRecycleViewActivity.instance.backgroundColorCode.startsWith("hsv#")) {
			refreshFirstPanel(true, true);
		}
		else {
			refreshFirstPanel(false, true);
		}
		
		flipNext();
		
		MainActivity.flipperState = (MainActivity.flipperState & 0xFFFFFFF0) | 0x1;
	}
	
	/**
	 * Moves on to the text color page, redrawn in the mode held by colorOptions bit 0x4, and
	 * records page 2.
	 */
	public void adv2(View v) {
		
    	if((MainActivity.colorOptions & 0x4) != 0) {
    		refreshSecondPanel(true, true);
    	}
    	else {
    		refreshSecondPanel(false, true);
		}
		
		flipNext();
		
		MainActivity.flipperState = (MainActivity.flipperState & 0xFFFFFFF0) | 0x2;
	}
	
	/**
	 * Closes the screen; onPause still saves preferences.
	 */
	public void cls(View v) {
		finish();
	}
	
	/**
	 * Back from the background page, recording page 0.
	 */
	public void prev(View v) {
		flipPrevious();
		
		MainActivity.flipperState = (MainActivity.flipperState & 0xFFFFFFF0) | 0x0;
	}
	
	/**
	 * Back from the text color page, recording page 1.
	 */
	public void prev2(View v) {
		flipPrevious();
		
		MainActivity.flipperState = (MainActivity.flipperState & 0xFFFFFFF0) | 0x1;
	}
	
	/**
	 * Opens the color scheme help page in a viewer app, with the CLEAR_TOP and NO_ANIMATION intent
	 * flags.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("https://help.example/colorscheme"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
			| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	/**
	 * Saves before the default back handling finishes the activity; onPause then saves again as
	 * the screen leaves.
	 */
	@Override
	public void onBackPressed() {
		MainActivity.savePreferences(this);
    	
		super.onBackPressed();
	}
	
	/**
	 * Preferences are written each time the screen leaves the foreground, after the superclass
	 * call.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
        MainActivity.savePreferences(this);
	}
	
	/**
	 * Each return to the foreground reapplies orientation from the text screen, window brightness
	 * and, in fullscreen mode 2, the hidden navigation bar.
	 */
	@Override
	public void onResume() {
		super.onResume();
        
        BackupUtils.applyOrientation(this, TextRecycleViewActivity.instance);

        // 밝기 설정
        AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

  		if(MainActivity.fullscreenMode == 2) { // 네비게이션 감춤.
        	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  		}
	}

	
	/**
	 * The ad follows window focus: gaining it starts a fresh banner, losing it cancels pending
	 * work and drops the helper so the next focus builds a new one.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			startAd();
		}
		else {
			if(adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			}
		}
	}
	
	/**
	 * Cancels any banner work still pending when the screen is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(adHelper != null) adHelper.cancelPending();
	}
	
	/**
	 * Current banner helper, null until focus first arrives in ad mode and again after focus is
	 * lost.
	 */
	AdBanner adHelper;
	ViewGroup adContainer;
	/**
	 * Cancels the previous helper before replacing it so its pending work does not continue; in
	 * other ad modes nothing starts and adContainer is never assigned.
	 */
	public void startAd() {
		if(adHelper != null) adHelper.cancelPending();
		if (MainActivity.adMode == 1) {
			adHelper = AdBanner.getInstance(this, adContainer, true);
			adHelper.refreshAndRun();
		}
	}
	
}
