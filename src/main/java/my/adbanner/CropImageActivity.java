/*
 * Lets the user set crop margins and a manual rotation for the image shown by one of three viewer
 * screens, picked by the "class" intent extra. The margins are public static fields, so they
 * outlive any one instance. Each plus or minus button changes one margin, clamps it to 0..20,
 * copies it to the other margins when the fixed-rate box is checked, and then calls refreshCrop,
 * which makes the source screen redraw and relabels the sides. A ViewFlipper switches between the
 * crop page and the rotate page. The page index and the number of quarter turns are packed into
 * MainActivity.cropState and saved through savePreferences. The ad banner is started when the
 * window gains focus and cancelled when it loses focus or is destroyed.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.resources.AnimationIds;
import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * The handlers reach the source screen through its static instance field. onCreate finishes before
 * inflating the layout when that instance is absent, so the handlers run only after the check has
 * passed.
 */
@SuppressLint("NewApi")
public class CropImageActivity extends Activity {
    /**
     * Margins are shown as percentages by updateLabels and kept within 0..20 by the plus and minus
     * handlers. cropCenter stands in for the left or right margin in center-cut mode (way > 2),
     * depending on part.
     */
    public static int cropLeft, cropRight, cropTop, cropBottom, cropCenter;
    /**
     * Set to 1 or 0 by fixRate. onCreate only unchecks the box when this is 0, so a value of 1
     * leaves the box in the state the layout gives it.
     */
    public static int fixRateOn;
    /**
     * Each mode makes updateDescription colour exactly one rotation warning line. Mode 0 colours
     * none.
     */
    static int modeAnimated = 1, modeOverflow = 2, modeUnderflow = 3, modeList = 4, modeHidden = 5;

    TextView titleView, topView, leftView, rightView, bottomView, centerDescView, descView, rotateTitleView;
    CheckBox fixRateBox;
    View decorView;
    ViewFlipper flipper;
    // 회전
    int rotation; // 0, 90, 180, 270
    /**
     * Any value other than the two recycle-view names, including null, selects ImageViewActivity.
     */
    String sourceClass;
    /**
     * In center-cut mode, part 1 makes the right-hand controls edit cropCenter and part 2 makes
     * the left-hand controls edit it. position is used only in the center-cut description text.
     */
    int way, part, position; // way>2이면 센터컷
    
    /**
     * adBox is looked up only when ads are enabled; ad is created by startAd.
     */
    ViewGroup adBox;
    AdBanner ad;

    /**
     * Loads fresh animations on each call, using the y-axis variants in landscape. Used by
     * goRotate to move from the crop page to the rotate page.
     */
    private void flipNext() {
    	Animation inAnim;
    	Animation outAnim;
    	int ori = getResources().getConfiguration().orientation;
    	if (ori == Configuration.ORIENTATION_LANDSCAPE) {
    		inAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipin_y);
    		outAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipout_y);
    	} else {
    		inAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipin);
    		outAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipout);
    	}
    	
		// The animations must be set before showNext, or the transition would not use them.
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		
		flipper.showNext();
    }

    /**
     * Mirror of flipNext with the reverse animations; used by goCrop to return to the crop page.
     */
    private void flipPrevious() {
    	Animation inAnim;
    	Animation outAnim;
    	int ori = getResources().getConfiguration().orientation;
    	if (ori == Configuration.ORIENTATION_LANDSCAPE) {
    		inAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse_y);
    		outAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse_y);
    	} else {
    		inAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse);
    		outAnim = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse);
    	}

    	flipper.setInAnimation(inAnim);
    	flipper.setOutAnimation(outAnim);
    	
    	flipper.showPrevious();
    }
    
	/**
	 * Chooses the warning mode after a rotation change, checking in the same order as onCreate.
	 * The difference is the plain case (not type 11, viewMode in 0..2, not an animated GIF): here
	 * the viewer is redrawn with the new rotation and the slide timer is restarted instead of
	 * colouring a warning.
	 */
	private void pickWarningMode() {
		int mode;

		// Both recycle-view sources always show the list warning.
		if ("ImageRecycleViewActivity".equals(sourceClass) || "ImageRecycleViewHorizontal".equals(sourceClass)) 
			updateDescription(modeList);
		else {
			// The content-type test comes first, so viewMode is only looked at for other content.
			if (ImageViewActivity.instance.viewer.content.getContentType() == 11)
				mode = modeAnimated;
			else if (ImageViewActivity.instance.viewer.viewMode > 2)
				mode = modeOverflow;
			else if (ImageViewActivity.instance.viewer.viewMode < 0)
				mode = modeUnderflow;
			else {
				// Only this branch triggers a redraw. In the other modes the rotation is saved,
				// but the viewer is not asked to redraw.
				if (!ImageViewActivity.instance.viewer.isAnimatedGif()) {
					updateDescription(0);
					ImageViewActivity.instance.viewer
							.setView(ImageViewView.NO_DIRECTION);
					ImageViewActivity.instance.viewer.startSlideTimer(); 
					return;
				}
				
				mode = modeHidden;
			}
			
			updateDescription(mode);
		}
	}

	/**
	 * Builds the explanation text. The first bullet shows the EXIF angle. The second bullet shows
	 * manual rotation with five warning lines, and after each append the current length is
	 * recorded in warn1..warn5. Each colour span therefore covers one whole warning line, from its
	 * leading newline up to the next. For example, modeOverflow colours warn2..warn3, which is the
	 * rotate_warn2 line. modeHidden runs from warn5 to the end.
	 */
	private void updateDescription(int mode) {
		StringBuilder sb = new StringBuilder();
		int commentEndPos, angle = 0;
		boolean showRotate = false, highlightInfo = true;
		String ext = "";
				
		// For modeAnimated, ext stays empty and angle stays 0, so the first bullet shows the
		// not-applicable text.
		if (mode != modeAnimated) {
			if ("ImageRecycleViewActivity".equals(sourceClass)) {
				// Only the first visible item is read. Its angle and extension are used only when
				// the cache has the item and its icon already holds a bitmap.
				int positions[] = ImageRecycleViewActivity.instance.visiblePositions();
				ContentSource.ImageItem img = (ContentSource.ImageItem) ImageRecycleViewActivity.instance.itemCache.get(positions[0]);
				if (img != null && ((MyImageView) ((ItemViewHolder) ImageRecycleViewActivity.instance.recyclerView.findViewHolderForAdapterPosition(positions[0])).icon).hasBitmap()) {
					ext = AppUtils.getFileExtension(img.name);
					angle = ImageUtils.orientationToDegrees(img.orientation);
				}
				// With several items on screen their angles may differ, so a "..." suffix marks
				// the shown angle as only the first item's.
				if (positions.length > 1) showRotate = true;
			} else if ("ImageRecycleViewHorizontal".equals(sourceClass)) {
				int positions[] = ImageRecycleViewHorizontal.instance.visiblePositions();
				ContentSource.ImageItem img = (ContentSource.ImageItem) ImageRecycleViewHorizontal.instance.bitmapCache.get(positions[0]);
				if (img != null && ((MyImageView2) ((ItemViewHolder) ImageRecycleViewHorizontal.instance.recyclerView.findViewHolderForAdapterPosition(positions[0])).icon).hasBitmap()) {
					ext = AppUtils.getFileExtension(img.name);
					angle = ImageUtils.orientationToDegrees(img.orientation);
				}
				if (positions.length > 1) showRotate = true;
			} else {
				// In the single-image viewer the angle comes from the currently loaded result, and
				// only once its bitmap exists.
				ContentSource.ImageItem img = ImageViewActivity.instance.viewer.result;
				if (img != null && img.bitmap != null) {
					ext = AppUtils.getFileExtension(img.name);
					angle = ImageUtils.orientationToDegrees(img.orientation);
				}
			}
		}

		// For example, angle 90, rotation 180 and one visible item give the rotate label followed
		// by "(90", the degree label, "+180", the degree label and ")".
		rotateTitleView.setText(getString(ResourceIds.rotate) + " (" + angle + getString(ResourceIds.degree) + (showRotate ? "...+" : "+") + rotation + getString(ResourceIds.degree) + ")");
		
		sb.append("- ").append(getString(ResourceIds.alwaysextinfo2)).append('(');
		
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			// The EXIF angle is reported as applied only for jpg/jpeg files and only while bit
			// 0x40 of imageOptions is set. Otherwise the first bullet is not highlighted.
			if ((MainActivity.imageOptions & 0x40) != 0) {
				sb.append(angle).append(getString(ResourceIds.degree));
				if (showRotate)
					sb.append("...");
			} else {
				sb.append(getString(ResourceIds.notuseit));
				highlightInfo = false;
			}
		} else {
			sb.append(getString(ResourceIds.notapplicable));
			highlightInfo = false;
		}

		sb.append(')');
		
		// Marks the end of the EXIF bullet, which is the range the highlight at the end covers.
		commentEndPos = sb.length();
			
		sb.append("\n- ").append(getString(ResourceIds.manualrotation));
		int warn1 = sb.length();
		sb.append("\n   * ").append(getString(ResourceIds.rotate_warn));
		int warn2 = sb.length();
		sb.append("\n   * ").append(getString(ResourceIds.rotate_warn2));
		int warn3 = sb.length();
		sb.append("\n   * ").append(getString(ResourceIds.rotate_warn3));
		int warn4 = sb.length();
		sb.append("\n   * ").append(getString(ResourceIds.rotate_warn4));
		int warn5 = sb.length();
		sb.append("\n   * ").append(getString(ResourceIds.rotate_warn5));
		
		// The offsets recorded above are in characters of sb and stay valid here, because the
		// spannable copies that text unchanged.
		SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
		
		// Modes are tested one after another, so at most one warning span is added. Mode 0 adds
		// none.
		if (mode == modeAnimated)
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), warn1, warn2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		else if (mode == modeOverflow)
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), warn2, warn3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		else if (mode == modeUnderflow)
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), warn3, warn4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		else if (mode == modeList)
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), warn4, warn5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		else if (mode == modeHidden)
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(ColorIds.warn_text)), warn5, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// 자동 회전 정보가 적용될 때만 강조
		if (highlightInfo) {		
			// The EXIF span ends where the warning text begins, so both spans can be applied
			// without overlapping.
			ssb.setSpan(new ForegroundColorSpan(AppUtils.resolveThemeAttribute(this, AttributeIds.myMainColor)), 0, commentEndPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		descView.setText(ssb);
	}

    /**
     * Disables the fixed-rate box and the eight plus and minus buttons. The disable checkbox
     * itself stays enabled, so the user can turn the controls back on. Used by disableMe and by
     * onCreate when restoring the saved flag.
     */
    private void disableCropControls() {
		fixRateBox.setEnabled(false);
		findViewById(ViewIds.topM).setEnabled(false);
		findViewById(ViewIds.topP).setEnabled(false);
		findViewById(ViewIds.bottomM).setEnabled(false);
		findViewById(ViewIds.bottomP).setEnabled(false);
		findViewById(ViewIds.leftM).setEnabled(false);
		findViewById(ViewIds.leftP).setEnabled(false);
		findViewById(ViewIds.rightM).setEnabled(false);
		findViewById(ViewIds.rightP).setEnabled(false);
    }
    
    /**
     * Recycle sources redraw through their adapters. The single viewer resets its view, releases
     * its cached tile and restarts the slide timer. Labels are updated last in every case, so they
     * always match the static margins.
     */
    private void refreshCrop() {
		if ("ImageRecycleViewActivity".equals(sourceClass))
			ImageRecycleViewActivity.instance.refreshAdapter();
		else if ("ImageRecycleViewHorizontal".equals(sourceClass))
			ImageRecycleViewHorizontal.instance.refreshAdapter();
		else {
			ImageViewActivity.instance.viewer.setView(ImageViewView.NO_DIRECTION);
			ImageViewActivity.instance.viewer.releaseCachedTile();
			ImageViewActivity.instance.viewer.startSlideTimer();
		}
    	
    	updateLabels();
    }
    
    /**
     * Stores rotation as quarter turns in bits 8-11 of cropState and leaves the other bits
     * unchanged. For example, rotation 270 gives 3, stored as 0x300. It is saved immediately.
     */
    private void saveRotationState() {
    	int degrees = rotation / 90;
    	MainActivity.cropState = (MainActivity.cropState & ~0xf00) | (degrees << 8);
        MainActivity.savePreferences(this);
    }
    
    /**
     * In center-cut mode, the side whose controls edit cropCenter shows the center-cut label: the
     * right side for part 1, otherwise the left side. Top and bottom are always their own margins.
     */
    private void updateLabels() {
		if (way > 2) {
	    	if (part == 1) {
	    		leftView.setText(getString(ResourceIds.left) + "(" + cropLeft + "%)");
	    		rightView.setText(getString(ResourceIds.centercut) + "(" + cropCenter + "%)");
	    	} else {
	    		leftView.setText(getString(ResourceIds.centercut) + "(" + cropCenter + "%)");
	    		rightView.setText(getString(ResourceIds.right) + "(" + cropRight + "%)");
	    	}
		} else {
    		leftView.setText(getString(ResourceIds.left) + "(" + cropLeft + "%)");
    		rightView.setText(getString(ResourceIds.right) + "(" + cropRight + "%)");
		}

    	topView.setText(getString(ResourceIds.top) + "(" + cropTop + "%)");
        bottomView.setText(getString(ResourceIds.bottom) + "(" + cropBottom + "%)");
    }
    
	public void cls(View v) {
		finish();
	}

	/**
	 * v must be a CheckBox, since the cast is unchecked.
	 */
	public void disableMe(View v) {
        boolean check = ((CheckBox) v).isChecked();
        // Bit 0x20 of imageOptions stores the disabled state. It is saved immediately and restored by
        // onCreate, which disables the controls again.
        if (check) {
        	disableCropControls();
        	MainActivity.imageOptions |= 0x20;
        } else {
        	fixRateBox.setEnabled(true);
    		findViewById(ViewIds.topM).setEnabled(true);
    		findViewById(ViewIds.topP).setEnabled(true);
    		findViewById(ViewIds.bottomM).setEnabled(true);
    		findViewById(ViewIds.bottomP).setEnabled(true);
    		findViewById(ViewIds.leftM).setEnabled(true);
    		findViewById(ViewIds.leftP).setEnabled(true);
    		findViewById(ViewIds.rightM).setEnabled(true);
    		findViewById(ViewIds.rightP).setEnabled(true);
        	MainActivity.imageOptions &= ~(0x20);
        }

        // The flag is saved before refreshCrop, so the source screen redraws after the new state
        // has been stored.
        MainActivity.savePreferences(this);
    	refreshCrop();
    }

	/**
	 * When checked, every margin is set to the smallest of the four that are currently on screen.
	 * Normal mode uses left, right, top and bottom. Center-cut mode uses cropCenter in place of
	 * the side it replaces. For example, left 5, right 8, top 3 and bottom 10 in normal mode set
	 * all five to 3. Unchecking only clears fixRateOn, so the margins keep their shared value.
	 */
	public void fixRate(View v) {
        boolean check = ((CheckBox) v).isChecked();
        if (check) {
            fixRateOn = 1;
            // 가장 작은 값으로 적용
            int v1, v2, v3, v4;

            if (way > 2) {
	            if (part == 1) {
	            	v1 = cropCenter;
	            	v2 = cropBottom;
	            	v3 = cropLeft;
	            } else {
	            	v1 = cropCenter;
	            	v2 = cropBottom;
	            	v3 = cropRight;
	            }
            } else {
            	v1 = cropBottom;
            	v2 = cropRight;
            	v3 = cropLeft;
            }
            
            // Folds the four values into one minimum, step by step: v4 = min(v3, top), then v3 =
            // min(v2, v4), then v2 = min(v1, v3).
            v4 = Math.min(v3, cropTop);
            v3 = Math.min(v2, v4);
            v2 =  Math.min(v1, v3);
            cropTop = v2;
            cropLeft = v2;
            cropRight = v2;
            cropBottom = v2;
            cropCenter = v2;

            refreshCrop();
        } else fixRateOn = 0;		
	}

	/**
	 * Clearing bits 4-7 makes the next onCreate open the crop page. The state is written out later
	 * by onPause.
	 */
	public void goCrop(View v) {
		flipPrevious();
		MainActivity.cropState &= ~0xf0; // 회전 플래그 제거
	}
	
	/**
	 * Opens a help page in whatever app handles ACTION_VIEW for the link.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide1"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	public void goHelp2(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide2"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Puts 1 in bits 4-7, which onCreate reads back as page 1, the rotate page.
	 */
	public void goRotate(View v) {
		flipNext();
		MainActivity.cropState = (MainActivity.cropState & ~0xf0) | 0x10; // 회전플래그 설정
	}

	/**
	 * Decrements and clamps at 0. With fixed rate on, the new value is copied to every other
	 * margin, including cropCenter.
	 */
	public void minusB(View v) {
        cropBottom--;
        if (cropBottom <= 0) cropBottom = 0;
        if (fixRateBox.isChecked()) {
        	cropTop = cropBottom;
        	cropLeft = cropBottom;
        	cropRight = cropBottom;
        	cropCenter = cropBottom;
        }

        refreshCrop();
    }

    /**
     * In center-cut mode with part 2, the left control edits cropCenter, which matches the label
     * that updateLabels puts on the left.
     */
    public void minusL(View v) {
		if (way > 2 && part == 2) {
			cropCenter--;
			if (cropCenter <= 0) cropCenter = 0;
			if (fixRateBox.isChecked()) {
				cropLeft = cropCenter;
				cropTop = cropCenter;
				cropRight = cropCenter;
				cropBottom = cropCenter;
			}
		} else {
	        cropLeft--;
	        if (cropLeft <= 0) cropLeft = 0;
	        if (fixRateBox.isChecked()) {
	        	cropTop = cropLeft;
	        	cropRight = cropLeft;
	        	cropBottom = cropLeft;
	        	cropCenter = cropLeft;
	        }
		}

        refreshCrop();
    }

    /**
     * Mirror of minusL: with part 1 in center-cut mode, the right control edits cropCenter.
     */
    public void minusR(View v) {
		if (way > 2 && part == 1) {
			cropCenter--;
			if (cropCenter <= 0) cropCenter = 0;
			if (fixRateBox.isChecked()) {
				cropLeft = cropCenter;
				cropTop = cropCenter;
				cropRight = cropCenter;
				cropBottom = cropCenter;
			}
		} else {
	        cropRight--;
	        if (cropRight <= 0) cropRight = 0;
	        if (fixRateBox.isChecked()) {
	        	cropTop = cropRight;
	        	cropLeft = cropRight;
	        	cropBottom = cropRight;
	        	cropCenter = cropRight;
	        }
		}
		
		refreshCrop();
    }

    /**
     * Same pattern as minusB, applied to the top margin.
     */
    public void minusT(View v) {
        cropTop--;
        if (cropTop <= 0) cropTop = 0;

        if (fixRateBox.isChecked()) {
        	cropLeft = cropTop;
        	cropRight = cropTop;
        	cropBottom = cropTop;
        	cropCenter = cropTop;
        }

        refreshCrop();
    }

    /**
     * The source check runs before setContentView. When the check fails, the activity finishes
     * with no layout and no view fields set.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        sourceClass = getIntent().getStringExtra("class");
        if ("ImageRecycleViewActivity".equals(sourceClass)) {
        	if (null == ImageRecycleViewActivity.instance) {
        	    Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT).show();
        		finish();
        		return;
        	}
        } else if ("ImageRecycleViewHorizontal".equals(sourceClass)) {
        	if (null == ImageRecycleViewHorizontal.instance) {
        	    Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT).show();
        		finish();
        		return;
        	}
        } else {
            if (null == ImageViewActivity.instance || null == ImageViewActivity.instance.viewer) {
                Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        
        AppUtils.applyEdgeToEdgeTheme(this, true);

        setContentView(LayoutIds.cropviewactivity);

        // Missing extras default to 0, so the normal four-margin mode is the default.
        way = getIntent().getIntExtra("way", 0);
        part = getIntent().getIntExtra("part", 0);
        position = getIntent().getIntExtra("pos", 0); // way>2일때만 유효.

        decorView = getWindow().getDecorView();
        
        // Mode 1 only hides the status bar. Mode 2 also hides navigation again through the
        // listener each time the system shows it.
        if (MainActivity.fullscreenMode > 0) {
        	getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN
        	);
        	
        	if (MainActivity.fullscreenMode == 2) {
	        	decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		            @Override
		            public void onSystemUiVisibilityChange(int visibility) {
		                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
		                    decorView.setSystemUiVisibility(
		                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 
		                }
		            }
		        });
        	}
        }

        titleView = (TextView) findViewById(ViewIds.autocroptitle);
        fixRateBox = (CheckBox) findViewById(ViewIds.fixrate);
        topView = (TextView) findViewById(ViewIds.top);
        bottomView = (TextView) findViewById(ViewIds.bottom);
        leftView = (TextView) findViewById(ViewIds.left);
        rightView = (TextView) findViewById(ViewIds.right);
        centerDescView = (TextView) findViewById(ViewIds.centerdesc);
        descView = (TextView) findViewById(ViewIds.desc);
        rotateTitleView = (TextView) findViewById(ViewIds.rotatetitle);

        // Highlights the side that edits cropCenter. For the vertical recycle view, {0} becomes
        // the 1-based position plus the side label; for example, position 2 gives "3" followed by
        // sideLabel(part).
        if (way > 2) {
        	if (part == 1) {
        		rightView.setTextColor(AppUtils.getHighlightColor());
        		
        		if ("ImageRecycleViewActivity".equals(sourceClass))
        			centerDescView.setText(getString(ResourceIds.centercut2R).replace("{0}", (position+1) + ImageViewView.sideLabel(part)));
        		else centerDescView.setText(ResourceIds.centercutR);
        		
        		centerDescView.setGravity(Gravity.RIGHT);
        	} else {
        		leftView.setTextColor(AppUtils.getHighlightColor());
        		
        		if ("ImageRecycleViewActivity".equals(sourceClass))
        			centerDescView.setText(getString(ResourceIds.centercut2L).replace("{0}", (position+1) + ImageViewView.sideLabel(part)));
        		else centerDescView.setText(ResourceIds.centercutL);
        	}

        	centerDescView.setVisibility(View.VISIBLE);
        }
    
        // There is no matching setChecked(true), so when fixRateOn is 1 the box keeps its layout
        // default.
        if (fixRateOn == 0) {
            fixRateBox.setChecked(false);
        }

        // Restores the disabled state saved by disableMe as bit 0x20.
        if ((MainActivity.imageOptions & 0x20) != 0) {
        	((CheckBox) findViewById(ViewIds.disableme)).setChecked(true);
        	disableCropControls();
        }

        // viewFlipper
        View child = findViewById(ViewIds.flipper);
        if (child instanceof ViewFlipper) {
        	flipper = (ViewFlipper) child;
    		// Bits 4-7 hold the page. goRotate writes 1 there and goCrop writes 0.
    		int page = (MainActivity.cropState & 0xf0) >> 4;
    		flipper.setDisplayedChild(page); // 0=crop, 1=rotate

        	// In portrait multi-window mode the flipper is limited to 150 dp high.
        	if (isInMultiWindowMode() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        		ViewGroup.LayoutParams params = child.getLayoutParams();
        		params.height = AppUtils.dpToPx(this, 150.0F);
        		child.setLayoutParams(params);
        	}
        }

        updateLabels();
        
		// Reads bits 8-15, while saveRotationState writes only bits 8-11. The modulo keeps the
		// rotation within 0..270. For example, cropState 0x310 gives 3 quarter turns, so rotation
		// 270, and page 1.
		int degrees = (MainActivity.cropState & 0xff00) >> 8; // 회전값 가져오기
		rotation = (degrees * 90) % 360;

		int mode;
		// Same branching as pickWarningMode, except that the plain case here only passes mode 0
		// and does not redraw the viewer.
		if ("ImageRecycleViewActivity".equals(sourceClass) || "ImageRecycleViewHorizontal".equals(sourceClass)) 
    		updateDescription(modeList);
    	else {
		    if (ImageViewActivity.instance.viewer.content.getContentType() == 11)
		    	mode = modeAnimated;
		    else if (ImageViewActivity.instance.viewer.viewMode > 2)
		    	mode = modeOverflow;
		    else if (ImageViewActivity.instance.viewer.viewMode < 0)
		    	mode = modeUnderflow;
		    else if (!ImageViewActivity.instance.viewer.isAnimatedGif())
		    	mode = 0;
		    else
		    	mode = modeHidden;

		    updateDescription(mode);
    	}

		// These buttons may be missing from some layout variants, hence the null checks.
		View move = findViewById(ViewIds.move);
		if (move != null)
			move.setBackgroundResource(AppUtils.getMainButtonResource());
		
		View move2 = findViewById(ViewIds.move2);
		if (move2 != null)
			move2.setBackgroundResource(AppUtils.getAccentDrawable());
		
		// adBox stays null unless ads are enabled. startAd only uses it under the same condition.
		if (MainActivity.adEnabled == 1) {
			adBox = (ViewGroup) findViewById(ViewIds.adbox);			
			adBox.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Cancels pending ad work so it does not outlive the activity.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	
		if (ad != null) {
			ad.cancelPending();
			ad = null;
		}
    }   
    
	/**
	 * Saving here persists the page bits that goCrop and goRotate change without saving.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		MainActivity.savePreferences(this);
	}
    
    /**
     * Applies the source screen's orientation, the brightness setting and immersive mode again on
     * each resume. Any exception is sent as an error report instead of crashing the activity.
     */
    @Override
	public void onResume() {
		super.onResume();

		try {
			BackupUtils.applyOrientation(
				CropImageActivity.this,
				"ImageRecycleViewActivity".equals(sourceClass) ? 
					ImageRecycleViewActivity.instance : 
					"ImageRecycleViewHorizontal".equals(sourceClass) ? 
							ImageRecycleViewHorizontal.instance :
							ImageViewActivity.instance
				);

			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
			
			if (MainActivity.fullscreenMode == 2)
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} catch (Exception e) {
        	AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}
    
	/**
	 * Ties the ad to window focus: a new request on gaining focus, cancelled and released on
	 * losing it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			startAd();
		else {
			if (ad != null) {
				ad.cancelPending();
				ad = null;
			}
		}
	}
	
	
	/**
	 * Increments and clamps at 20. The other plus handlers clamp the same way, using >= instead of
	 * >.
	 */
	public void plusB(View v) {
        cropBottom++;
        if (cropBottom > 20) cropBottom = 20;
        if (fixRateBox.isChecked()) {
        	cropTop = cropBottom;
        	cropLeft = cropBottom;
        	cropRight = cropBottom;
        	cropCenter = cropBottom;
        }

        refreshCrop();
    }

    /**
     * In center-cut mode with part 2, this edits cropCenter, as minusL does.
     */
    public void plusL(View v) {
		if (way > 2 && part == 2) {
			cropCenter++;
			if (cropCenter >= 20) cropCenter = 20;
			if (fixRateBox.isChecked()) {
				cropLeft = cropCenter;
				cropTop = cropCenter;
				cropRight = cropCenter;
				cropBottom = cropCenter;
			}
		} else {
	        cropLeft++;
	        if (cropLeft >= 20) cropLeft = 20;
	        if (fixRateBox.isChecked()) {
	        	cropTop = cropLeft;
	        	cropRight = cropLeft;
	        	cropBottom = cropLeft;
	        	cropCenter = cropLeft;
	        }
		}

        refreshCrop();
    }

    /**
     * In center-cut mode with part 1, this edits cropCenter, as minusR does.
     */
    public void plusR(View v) {
		if (way > 2 && part == 1) {
			cropCenter++;
			if (cropCenter >= 20) cropCenter = 20;
			if (fixRateBox.isChecked()) {
				cropLeft = cropCenter;
				cropTop = cropCenter;
				cropRight = cropCenter;
				cropBottom = cropCenter;
			}
		} else {
	        cropRight++;
	        if (cropRight >= 20) cropRight = 20;
	        if (fixRateBox.isChecked()) {
	        	cropTop = cropRight;
	        	cropLeft = cropRight;
	        	cropBottom = cropRight;
	        	cropCenter = cropRight;
	        } 
		}

        refreshCrop();
    }

    /**
     * Same pattern as plusB, applied to the top margin.
     */
    public void plusT(View v) {
        cropTop++;
        if (cropTop > 20) cropTop = 20;
        if (fixRateBox.isChecked()) {
        	cropLeft = cropTop;
        	cropRight = cropTop;
        	cropBottom = cropTop;
        	cropCenter = cropTop;
        } 

        refreshCrop();
    }

	/**
	 * Wraps below zero: 0 - 90 = -90, which becomes 270. The state is saved before pickWarningMode
	 * can redraw.
	 */
	public void rotateLeft(View v) {
		rotation -= 90;
		if (rotation < 0) rotation += 360;
		saveRotationState();
		pickWarningMode();
	}
	
	/**
	 * Wraps at 360: 270 + 90 = 360, which becomes 0.
	 */
	public void rotateRight(View v) {
		rotation += 90; 
		rotation %= 360;
		saveRotationState();
		pickWarningMode();
	}
    
	/**
	 * Any previous banner's pending work is cancelled before a new one is requested, so repeated
	 * focus gains do not stack requests.
	 */
	public void startAd() {
		if (ad != null) {
			ad.cancelPending();
		}

		if (MainActivity.adEnabled == 1) {
			ad = AdBanner.getInstance(this, adBox, true);
			ad.refreshAndRun();
		}
	}
}
