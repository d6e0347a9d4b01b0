/*
 * Draws a rounded button: a rectangle in a fixed dark colour, with a fill-coloured rectangle inset
 * by the integer density, and optional centred text. onMeasure derives any missing size, the
 * corner radius and the text size from the display size, scaled against a 480x800 reference screen
 * and halved unless the button is vertical. The view registers itself as its own click listener
 * and leaves onClick to subclasses. Sizes passed to the constructor are used as pixel sizes; zero
 * or less lets onMeasure compute them.
 */
package my.adbanner;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;

import app.resources.ResourceIds;

public abstract class RoundButton extends View implements View.OnClickListener {
	int fillColor, textColor;
	float cornerRadius;
	int textSize;
	/**
	 * Reference screen sides and the base values that are scaled against them in onMeasure.
	 */
	final int portraitLargeWidth = 85, portraitSmallHeight = 76, landscapeSmallWidth = 70, landscapeSmallHeight = 70,
			landscapeLargeWidth = 85, portraitLargeHeight = 85, refWidth = 480, refHeight = 800, cornerBase = 12, textBase = 30;
	public void setColors(int f, int t) {
		fillColor = f;
		textColor = t;
	}
	 final Paint paint = new Paint();
	 final RectF bounds = new RectF();
	 final Rect textBounds = new Rect();
	 final int backgroundColor = 0xff424242;
	 /**
	  * The display density is truncated to an int (2.625 becomes 2, 0.75 becomes 0) and used as
	  * the border width in pixels; 0 draws no visible border.
	  */
	 int density = 2;
	 Rect visibleFrame = new Rect();
	 int width, height;
	 /**
	  * Guards the multi-window width and height scaling so it applies once across repeated measure
	  * passes.
	  */
	 boolean multiWindowScaled;
	 boolean isVertical, showText;
	 Activity host;
	public RoundButton(Activity context, final boolean vertical, boolean showText, final int wDp, final int hDp) {
		super(context);
		setOnClickListener(this);
		this.isVertical = vertical;
		this.showText = showText;
		this.host = context;
		paint.setTypeface(TextPageView.defaultTypeface);
		paint.setAntiAlias(true);
		this.density = (int)host.getResources().getDisplayMetrics().density;
		this.width = wDp;
		this.height = hDp;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, width, height);
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		bounds.set(density, density, width - density, height - density);
		paint.setColor(fillColor);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		if (showText) {
			paint.setTextSize(textSize);
			paint.setColor(textColor);
			String text = getContext().getString(ResourceIds.a);
			paint.getTextBounds(text, 0, text.length(), textBounds);
			// Centres the text on the view. For width 100, height 60 and text bounds 40 wide and
			// 20 tall, x = (100-40)/2 = 30 and the baseline = 30+10 = 40.
			int widthText = (width - textBounds.right + textBounds.left)/2;
			int heightText = height/2 + (textBounds.bottom-textBounds.top)/2;
			canvas.drawText(text, widthText, heightText, paint);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored; setMeasuredDimension at the end overrides what
		// super sets.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Display display = host.getWindowManager().getDefaultDisplay();
		int wd = display.getWidth();
		int hd = display.getHeight();
		host.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		// The height available is reduced by the top of the visible frame.
		hd = hd-visibleFrame.top;
		// A divisor of 1 for vertical buttons and 2 otherwise, so non-vertical buttons get half of
		// every size.
		int isHorizontal = (isVertical)?1:2;
		// sizes scale from a 480x800 reference screen; in landscape the screen width is the long side
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  {
			if (MainActivity.screenSize >= 7 && MainActivity.screenSize < 10) {
				// Sizes are integer math and are kept once positive, so later passes do not
				// recompute them. For example, landscape wd 1600, vertical: width = 1600*85/800 =
				// 170, corner 24, text 60.
				if (width <= 0) width = wd*landscapeLargeWidth/refHeight/isHorizontal;
				if (height <= 0) 	height = hd*portraitLargeHeight/refWidth/isHorizontal;
				cornerRadius = wd*cornerBase/refHeight/isHorizontal;
				textSize = wd*textBase/refHeight/isHorizontal;
		} else {
			if (width <= 0) width = wd*landscapeSmallWidth/refHeight/isHorizontal;
			if (height <= 0)	height = hd*landscapeSmallHeight/refWidth/isHorizontal;
			cornerRadius = wd*cornerBase/refHeight/isHorizontal;
			textSize = wd*textBase/refHeight/isHorizontal;
			// textSize is recomputed on each pass just above, so the 1.8 text factor does not
			// compound, unlike width and height, which the flag limits to one scaling.
			if (host.isInMultiWindowMode()) {
				if (!multiWindowScaled) {
					width *= 1.8f;
					height *= 0.8f;
					multiWindowScaled = true;
				}
				textSize *= 1.8f;
			}
		}
	} else {
		// Portrait uses the screen width against 480. For example, wd 1080, hd 1848, non-vertical,
		// screenSize below 10: width = 1080*85/480/2 = 95 and height = 1848*76/800/2 = 87.
		if (MainActivity.screenSize >= 10) {
			if (width <= 0) width = wd*portraitLargeWidth/refWidth/isHorizontal;
			if (height <= 0) height = hd*portraitLargeHeight/refHeight/isHorizontal;
		} else {
			if (width <= 0) width = wd*portraitLargeWidth/refWidth/isHorizontal;
			if (height <= 0) height = hd*portraitSmallHeight/refHeight/isHorizontal;
		}
		cornerRadius = wd*cornerBase/refWidth/isHorizontal;
		textSize = wd*textBase/refWidth/isHorizontal;
	}
		setMeasuredDimension(width, height);
	}
}
