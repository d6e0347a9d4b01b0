/*
 * Lets the user pick an image filter and a background colour for the image viewer that opened it,
 * named by the "class" intent extra. Two grids sit on a flipper. The chosen filter position lives
 * in the low byte of MainActivity.invert and the shown flipper page in its top byte. The colour
 * goes into MainActivity.backgroundColor. Each change is saved with savePreferences and pushed
 * straight to the live viewer instance. Filters 5 and 6 are blocked in recycle views, for animated
 * GIFs, without hardware acceleration, or when bit 0x10000000 of recentFileFlags is set.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.resources.AnimationIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import filters.AccelChecker;
import filters.GammaFilter;
import filters.ImageFilter;
import filters.SketchFilter;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class ColorSetupActivity2 extends Activity {

	/**
	 * Icon drawn in place of a filter's own icon when that filter cannot be used here.
	 */
	private static final int invalidIcon = DrawableIds.gpu_invalid;

	/**
	 * Indexed by filter position, which is the value stored in invert's low byte; must keep the
	 * same order and length as filterNames, since FilterAdapter takes its count from this array.
	 */
	private static final int[] filterIcons = {
		DrawableIds.gpu,
		DrawableIds.gpu_invert,
		DrawableIds.gpu_grey,
		DrawableIds.gpu_contrast,
		DrawableIds.gpu_darken,
		DrawableIds.gpu_gama,
		DrawableIds.gpu_sharpen,
		DrawableIds.gpu_sepia
	};

	static final int[] filterNames = {
		ResourceIds.gpu_none,
		ResourceIds.invert,
		ResourceIds.gpu_grey,
		ResourceIds.gpu_contrast,
		ResourceIds.gpu_darken,
		ResourceIds.gpu_gama,
		ResourceIds.gpu_sketch,
		ResourceIds.gpu_sepia
	};

	/**
	 * Maps a filter position to a filter object for the single-image viewer; createFilter(6) gives
	 * a SketchFilter with 0.5f, while positions 0-4 and 7 all return null, and that null is what
	 * setFilter then receives.
	 */
	static ImageFilter createFilter(int type)
	{
		switch(type)
		{
		case 5:
			return new GammaFilter();

		case 6:
			return new SketchFilter(0.5f);
		}

		return null;
	}

	/**
	 * Background colour choices indexed by colour-grid position; a click copies the entry into
	 * MainActivity.backgroundColor.
	 */
	static final int[] colorValues = {
		0xff000000,
		0xff323232,
		0xff808080,
		0xffd9d9db,
		0xffffffff,
		0xffccffff,
		0xffffccff,
		0xfffff2d1
	};

	ViewFlipper flipper;
	View decorView;
	GridView filterGrid, colorGrid;
	/**
	 * Value of the "class" extra; every later branch uses it to decide which viewer instance to
	 * update.
	 */
	String className;
	boolean hardwareAccel;
	ViewGroup adBox;
	AdBanner adManager;
	/**
	 * recycleMode is set when launched from either recycle view; gifMode is only read from the
	 * single-image viewer, so it stays false in recycle mode.
	 */
	boolean recycleMode;
	boolean gifMode;

	void highlightSelection(int selected)
	{
		// Highlight the selected filter and reset the others
		int end = filterGrid.getChildCount();
		// getChildAt indexes only attached children, so the adapter position is shifted to a child
		// index: position 6 with first visible 4 becomes child 2; an off-screen selection matches
		// no child and nothing is highlighted.
		selected -= filterGrid.getFirstVisiblePosition();
		LinearLayout ll;
		TextView label;
		View icon;

		for(int i = 0; i < end; i++)
		{
			// Children are the layouts built by FilterAdapter.getView, icon at index 0 and label
			// at index 1; the casts depend on that order.
			ll = (LinearLayout)filterGrid.getChildAt(i);
			label = (TextView)ll.getChildAt(1);
			icon = ll.getChildAt(0);

			// A second byte of themeFlags equal to 1 picks the alternate palette; getView and
			// onCreate use the same test.
			if((MainActivity.themeFlags & 0xff00) == 0x100)
			{
				if(i == selected)
				{
					icon.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					label.setTextColor(0xff000000);
					label.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					icon.setBackgroundColor(0x00000000);
					label.setTextColor(0xff666666);
					label.setTypeface(null, Typeface.NORMAL);
				}
			}
			else
			{
				if(i == selected)
				{
					icon.setBackgroundResource(DrawableIds.gpu_bg_sel);
					label.setTextColor(0xffffd387);
					label.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					icon.setBackgroundColor(0x00000000);
					label.setTextColor(0xffffffff);
					label.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Advances the flipper to its other page, using the _y animation set in landscape and the
	 * plain set in portrait.
	 */
	public void border(View v) {
		Animation animin, animout;

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			animin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_y);
			animout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_y);
		}
		else {
			animin = AnimationUtils.loadAnimation(this, AnimationIds.flipin);
			animout = AnimationUtils.loadAnimation(this, AnimationIds.flipout);
		}

		flipper.setInAnimation(animin);
		flipper.setOutAnimation(animout);
		flipper.showNext();

		// The top byte of invert records which flipper page is showing, and onCreate
		// restores it through setDisplayedChild. The low 24 bits keep the filter choice, so
		// 0x00000005 becomes 0x01000005 (border page, filter 5 kept).
		MainActivity.invert = (MainActivity.invert & 0xffffff) | 0x1000000;
	}

	public void cls(View v)
	{
		finish();
	}

	/**
	 * Flips back with the reverse animations, then clears invert's top byte so onCreate reopens
	 * page 0; 0x01000005 becomes 0x00000005 with the filter kept.
	 */
	public void filter(View v) {
		Animation animin, animout;

		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			animin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse_y);
			animout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse_y);
		}
		else {
			animin = AnimationUtils.loadAnimation(this, AnimationIds.flipin_reverse);
			animout = AnimationUtils.loadAnimation(this, AnimationIds.flipout_reverse);
		}

		flipper.setInAnimation(animin);
		flipper.setOutAnimation(animout);
		flipper.showNext();

		MainActivity.invert = (MainActivity.invert & 0xffffff);
	}

	public void goHelp(View v)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/color-setup"));
		// CLEAR_TOP and NO_ANIMATION are set on the browser intent before it starts.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		className = getIntent().getStringExtra("class");

		// Each branch checks that the target viewer still exists and, if not, shows a toast and
		// finishes before setContentView; the return is needed so nothing below runs without a
		// target.
		if("ImageRecycleViewActivity".equals(className)) {
			if(ImageRecycleViewActivity.instance == null) {
				Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT)
					.show();
				finish();
				return;
			}
		}
		else if("ImageRecycleViewHorizontal".equals(className)) {
			if(ImageRecycleViewHorizontal.instance == null) {
				Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT)
					.show();
				finish();
				return;
			}
		}
		else {
			// The default branch covers any other or missing class name, including null, and also
			// requires the viewer field.
			if(ImageViewActivity.instance == null || ImageViewActivity.instance.viewer == null) {
				Toast.makeText(this, ResourceIds.noimageactivity, Toast.LENGTH_SHORT)
					.show();
				finish();
				return;
			}
		}

		AppUtils.applyEdgeToEdgeTheme(this, true);

		setContentView(LayoutIds.colorsheme2);

		recycleMode = "ImageRecycleViewActivity".equals(className) ||
			 "ImageRecycleViewHorizontal".equals(className);

		if(!recycleMode && ImageViewActivity.instance != null) {
			gifMode = ImageViewActivity.instance.viewer.isAnimatedGif();
		}

		// Remove filter modes that cannot be used here
		int t = MainActivity.invert & 0xff;
		hardwareAccel = AccelChecker.isHardwareAccelerated(this);

		// A stored filter 5 or 6 that is unusable here is reset to 0. The reason shown follows the
		// order recycle, GIF, no acceleration, then the flag bit. For example, 0x01000006 with a
		// GIF becomes 0x01000000, with the page byte kept.
		if(((MainActivity.recentFileFlags & 0x10000000) != 0 || recycleMode || gifMode || !hardwareAccel) && (t == 5 || t == 6))
		{
			int msgId;

			if(recycleMode)
			{
				msgId = ResourceIds.ani;
			}
			else if(gifMode)
			{
				msgId = ResourceIds.gifani;
			}
			else if(!hardwareAccel)
			{
				msgId = ResourceIds.hardware;
			}
			else
			{
				msgId = ResourceIds.softacc;
			}

			// filter_reset holds a "{0}" placeholder that is replaced by the reason string.
			String msg = getString(ResourceIds.filter_reset).replace("{0}", getString(msgId));

			Toast.makeText(this, msg, Toast.LENGTH_SHORT)
				.show();

			// Remove invalid filter mode
			MainActivity.invert &= ~0xff;
			MainActivity.savePreferences(this);

			if(ImageViewActivity.instance != null)
			{
				ImageViewActivity.instance.viewer.setFilter(null, true);
			}
		}


		decorView = getWindow().getDecorView();

		// Any positive fullscreenMode hides the status bar. Mode 2 also re-hides navigation
		// whenever the system shows it again; onResume applies the same flags.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if(MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
								decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							}
						}
					});
			}
		}

		filterGrid = (GridView)findViewById(ViewIds.gridview);
		filterGrid.setAdapter(new FilterAdapter(this));

		colorGrid = (GridView)findViewById(ViewIds.gridview2);
		colorGrid.setAdapter(new ColorAdapter(this));

		View v = findViewById(ViewIds.flipper);

		// The instanceof test leaves flipper null when the layout has no ViewFlipper; ColorAdapter
		// passes that state to RoundButton.
		if(v instanceof ViewFlipper) {
			flipper = (ViewFlipper)v;
			// Restores the page saved in invert's top byte.
			flipper.setDisplayedChild((MainActivity.invert >> 24) & 0xff);
		}

		if((MainActivity.themeFlags & 0xff00) == 0x100) {
			v = findViewById(ViewIds.filter);

			if(v != null)
			{
				v.setBackgroundResource(DrawableIds.greyb6_w);
			}

			v = findViewById(ViewIds.bordercolor);

			if(v != null)
			{
				v.setBackgroundResource(DrawableIds.greyb6_w);
			}
		}

		// adBox is assigned only here, so startAd can use it only in adMode 1, the same condition.
		if(MainActivity.adMode == 1) {
			adBox = (ViewGroup)findViewById(ViewIds.adbox);
			adBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(adManager != null)
		{
			// Drops any pending ad work when the activity ends.
			adManager.cancelPending();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists invert, backgroundColor and the other shared settings whenever the screen is
		// left.
		MainActivity.savePreferences(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Orientation follows the viewer that launched this screen, chosen by the same className
		// test as onCreate.
		BackupUtils.applyOrientation(
			this,
			"ImageRecycleViewActivity".equals(className)?ImageRecycleViewActivity.instance:
			"ImageRecycleViewHorizontal".equals(className)?ImageRecycleViewHorizontal.instance:
			ImageViewActivity.instance
		);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

		if(MainActivity.fullscreenMode == 2)
		{
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// An ad is started on each focus gain; on focus loss it is cancelled and the reference
		// dropped, so the next gain fetches a fresh instance.
		if(hasFocus) {
			startAd();
		}
		else if(adManager != null) {
			adManager.cancelPending();
			adManager = null;
		}
	}

	public void startAd() {
		// Cancels the previous manager's pending work before replacing it.
		if(adManager != null) {
			adManager.cancelPending();
		}
		
		if(MainActivity.adMode == 1) {
			adManager = AdBanner.getInstance(this, adBox, true);
			adManager.refreshAndRun();
		}
	}
	
	// Grid view related codes
	class FilterAdapter extends BaseAdapter {
		private ColorSetupActivity2 c;

		public FilterAdapter(ColorSetupActivity2 c) {
			this.c = c;
		}

		@Override
		public int getCount() {
			return filterIcons.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * convertView is ignored, so each call builds a new layout and decodes the icon bitmap
		 * again; the icon height is fixed to that bitmap's height.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LinearLayout l = new LinearLayout(c);
			l.setOrientation(LinearLayout.VERTICAL);
			l.setGravity(Gravity.CENTER);

			ImageView imageView = new ImageView(c);
			boolean allow;

			// The same four conditions as onCreate decide whether positions 5 and 6 are usable.
			if((MainActivity.recentFileFlags & 0x10000000) != 0 || ColorSetupActivity2.this.recycleMode ||
			   ColorSetupActivity2.this.gifMode || !ColorSetupActivity2.this.hardwareAccel)
			{
				allow = position != 5 && position != 6;
			}
			else
			{
				allow = true;
			}

			Resources r = this.c.getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(r, allow?filterIcons[position]:invalidIcon);

			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bitmap.getHeight()));

			l.addView(imageView);

			imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String errmsg;

						// A blocked 5 or 6 shows a dialog naming the filter and returns without
						// touching invert. Here the flag bit is checked before missing
						// acceleration, unlike onCreate; errmsg is null only when no condition
						// holds.
						if(position == 5 || position == 6)
						{
							if(recycleMode)
							{
								errmsg = ColorSetupActivity2.this.getString(ResourceIds.filterlimit2).replace("{0}", ColorSetupActivity2.this.getString(filterNames[position]));
							}
							else if(gifMode)
							{
								errmsg = ColorSetupActivity2.this.getString(ResourceIds.animatedgif_error).replace("{0}", ColorSetupActivity2.this.getString(filterNames[position]));
							}
							else if((MainActivity.recentFileFlags & 0x10000000) != 0)
							{
								errmsg = ColorSetupActivity2.this.getString(ResourceIds.filterlimit).replace("{0}", ColorSetupActivity2.this.getString(filterNames[position]));
							}
							else if(!hardwareAccel)
							{
								errmsg = ColorSetupActivity2.this.getString(ResourceIds.filterlimit4).replace("{0}", ColorSetupActivity2.this.getString(filterNames[position]));
							}
							else
							{
								errmsg = null;
							}

							if(errmsg != null)
							{
								MessageDialog mDlg = new MessageDialog(
									ColorSetupActivity2.this, ColorSetupActivity2.this.getString(ResourceIds.gpu_filter),
									errmsg,
									false, false
								);

								mDlg.resizeDialog();

								return;
							}
						}

						// Apply filter
						MainActivity.invert = (MainActivity.invert & ~0xff) | position;
						MainActivity.savePreferences(ColorSetupActivity2.this);

						// Recycle views refresh their adapters as a whole; the single viewer gets
						// the createFilter result and a leaf background update.
						if(recycleMode)
						{
							if("ImageRecycleViewHorizontal".equals(className))
							{
								ImageRecycleViewHorizontal.instance.refreshAdapter();
							}
							else if("ImageRecycleViewActivity".equals(className))
							{
								ImageRecycleViewActivity.instance.refreshAdapter();
							}
						}
						else
						{
							ImageViewActivity.instance.viewer.setFilter(createFilter(position), true);
							ImageViewActivity.instance.updateLeafBackground();
						}

						// Views are not rebuilt after a click, so the visible children are
						// repainted by hand.
						highlightSelection(position);
					}
				});

			TextView textView = new TextView(c);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			textView.setTextColor(0xffffffff);
			textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			l.addView(textView);

			// Blocked items get a plain label and no highlight; onCreate has already cleared a
			// stored 5 or 6, so no highlight would match anyway.
			if((((0x10000000 & MainActivity.recentFileFlags) != 0) || recycleMode || gifMode || !hardwareAccel) && (position == 5 || position == 6)) {
				textView.setText(getString(filterNames[position]));

				if((MainActivity.themeFlags & 0xff00) == 0x100)
				{
					textView.setTextColor(0xff666666);
				}
				else
				{
					textView.setTextColor(0xffffffff);
				}

				imageView.setBackgroundColor(0x00000000);

				return l;
			}

			textView.setText(filterNames[position]);

			// The item whose position equals the stored filter gets the selected background and a
			// bold label.
			if((MainActivity.themeFlags & 0xff00) == 0x100)
			{
				if((MainActivity.invert & 0xff) == position)
				{
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel_black);
					textView.setTextColor(0xff000000);
					textView.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					imageView.setBackgroundColor(0x00000000);
					textView.setTextColor(0xff666666);
				}
			}
			else
			{
				if((MainActivity.invert & 0xff) == position)
				{
					imageView.setBackgroundResource(DrawableIds.gpu_bg_sel);
					textView.setTextColor(0xffffd387);
					textView.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					imageView.setBackgroundColor(0x00000000);
					textView.setTextColor(0xffffffff);
				}
			}

			return l;
		}
	}

	/**
	 * Button sizes are computed once from the first filter icon, so colour buttons match the
	 * filter icons.
	 */
	class ColorAdapter extends BaseAdapter {
		private ColorSetupActivity2 c;
		private int width, height;

		public ColorAdapter(ColorSetupActivity2 c) {
			this.c = c;
			Resources r = ColorSetupActivity2.this.getResources();
			Bitmap b = BitmapFactory.decodeResource(r, filterIcons[0]);

			// Below screenSize 7, landscape uses the icon width and portrait passes -1, with
			// height at 1.2 times the icon (an icon 100 high gives 120); larger screens pass -1
			// and the icon height.
			if(MainActivity.screenSize < 7) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					width = b.getWidth();
				}
				else {
					width = -1;
				}

				height = (int)(b.getHeight() * 1.2f);
			}
			else {
				width = -1;
				height = b.getHeight();
			}
		}

		@Override
		public int getCount() {
			return colorValues.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// if it's not recycled, initialize some attributes
			RoundButton b;

			// Buttons are reused. The click handler looks up its position through
			// getPositionForView at click time instead of capturing position, because a recycled
			// button may be showing a different entry.
			if (convertView == null) {
				b = new RoundButton(c, flipper!=null, false, width, height) {
					@Override
					public void onClick(View v)
					{
						MainActivity.backgroundColor = colorValues[colorGrid.getPositionForView(this)];
						MainActivity.savePreferences(ColorSetupActivity2.this);

						if(recycleMode)
						{
							// The horizontal view refreshes its visible colours and header, the
							// vertical one its adapter and theme, and the single viewer its header
							// and backgrounds.
							if("ImageRecycleViewHorizontal".equals(className))
							{
								ImageRecycleViewHorizontal.instance.refreshVisibleColors();
								ImageRecycleViewHorizontal.instance.applyHeaderColors();
							}
							else if("ImageRecycleViewActivity".equals(className))
							{
								ImageRecycleViewActivity.instance.refreshAdapter();
								ImageRecycleViewActivity.instance.applyTheme();
							}
						}
						else
						{
							ImageViewActivity.instance.updateHeader();
							ImageViewActivity.instance.viewer.invalidate();
							ImageViewActivity.instance.viewer.setBackgroundColor(MainActivity.backgroundColor);

							// viewer2 is only recoloured while it is visible.
							if(ImageViewActivity.instance.viewer2.getVisibility() == View.VISIBLE)
							{
								ImageViewActivity.instance.viewer2.setBackgroundColor(MainActivity.backgroundColor);
							}
						}
					}
				};
			} else {
				b = (RoundButton)convertView;
			}

			// Colours are reapplied on every call so a recycled button shows its new position's
			// colour.
			b.setColors(colorValues[position], 0xffffffff);
			return b;
		}
	}
}
