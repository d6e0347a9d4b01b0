/*
 * Shows one page image from either of two host activities as a framed bitmap fitted to the view,
 * or draws a centred text message when there is no image. showImage, onSizeChanged and setImage
 * lead to showScaledBitmap on success; on failure they clear the drawable and set messageState,
 * which onDraw reads to pick the message. imageIndex and imageVariant hold the pair last
 * requested, so a repeated request for the same pair loads nothing, and resetState puts imageIndex
 * back to -1 so the next request loads again.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import app.resources.ResourceIds;

public class FSImageView extends ImageView {
	/**
	 * Set after the first onSizeChanged; setImage does nothing until then, because the view size
	 * is not yet known.
	 */
	boolean hasSized;
	boolean sizingDisabled;
	
	Paint textPaint = new Paint();
	int imageIndex = -1;
	int imageVariant = -1;
	/**
	 * 0 draws no message, 1 the nobookmark text, 2 the invalidimage2 text, 3 the longimage6 text;
	 * 2 and 3 also draw the file name while imageIndex is at least 0.
	 */
	int messageState;
	Matrix imageMatrix = new Matrix();
	
	/**
	 * Returns true when the pair is unchanged or the host is neither activity type; otherwise
	 * returns the load result, using the current view size.
	 */
	public boolean showImage(int index, int variant) {
		if (imageIndex != index || imageVariant != variant) {
			imageIndex = index;
			imageVariant = variant;
			Context ctx = getContext();
			if (ctx instanceof FSImageActivity) {
				return loadFromImageActivity(getWidth(), getHeight());
			}
			if (ctx instanceof FSRecycleImageActivity) {
				return loadFromRecycleActivity(((FSRecycleImageActivity) ctx).viewer, getWidth(), getHeight());
			}
		}
		return true;
	}
	
	/**
	 * No item, or an item with no bitmap and a state other than 3, gives message 2; a bitmap whose
	 * larger side exceeds getBitmapMax is not shown and gives message 3.
	 */
	boolean loadFromImageActivity(int newWidth, int newHeight) {
		int pw1 = newWidth - getPaddingLeft() - getPaddingRight();
		int ph1 = newHeight - getPaddingTop() - getPaddingBottom();
		
		ContentSource.ImageItem item = ((FSImageActivity) getContext()).viewer.loadRegionBitmap(imageIndex, imageVariant, pw1, ph1);
		
		if (item == null) 
		{
			messageState = 2;
		} else if (item.bitmap == null) {
			if (item.state == 3) {
				messageState = 3;
			} else messageState = 2;
		} else {
			int maxSize = ImageViewView.getBitmapMax();
			if (Math.max(item.width, item.height) <= maxSize) {
				messageState = 0;
				showScaledBitmap(item.bitmap, pw1, ph1);
				return true;
			} else messageState = 3;
		}
		
		setImageDrawable(null);
		forceLayout();
		return false;
	}
	
	boolean loadFromRecycleActivity(PagedContent imgv, int newWidth, int newHeight) {
		int pw1 = newWidth - getPaddingLeft() - getPaddingRight();
		int ph1 = newHeight - getPaddingTop() - getPaddingBottom();
		// Unlike the other loader, an item state of 3 is checked before the bitmap, so it gives
		// message 3 even when a bitmap is present.
		ContentSource.ImageItem item = imgv.renderRegion(imageIndex, imageVariant, pw1, ph1);
		if (item != null) {
			if (item.state == 3) {
				messageState = 3;
			} else if (item.bitmap == null) {
				messageState = 2;
			} else {
				int maxSize = ImageViewView.getBitmapMax();
				if (Math.max(item.width, item.height) <= maxSize) {
					messageState = 0;
					showScaledBitmap(item.bitmap, pw1, ph1);
					return true;
				} else messageState = 3;
			}
		} else messageState = 2;
		
		setImageDrawable(null);
		forceLayout();
		return false;
	}
	
	void resetState()
	{
		messageState = 1;
		imageIndex = -1;
		setImageDrawable(null);
		forceLayout();
	}
	
	private void setupView()
	{
		// A long press opens the bookmark action of whichever host contains the view.
		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View srcView) {
				Context ctx = getContext();
				if (ctx instanceof FSImageActivity) 
				{
					((FSImageActivity) getContext()).openBookmark();
				} else if (ctx instanceof FSRecycleImageActivity) ((FSRecycleImageActivity) getContext()).openCurrentBookmark();
				return true;
			}
		});
		textPaint.setTextSize(AppUtils.dpToPx(getContext(), 10.0F));
		textPaint.setColor(0xFFC0C0C0);
		textPaint.setTypeface(MainActivity.normalTypeface);
		textPaint.setTextSkewX(-0.25f);
		textPaint.setAntiAlias(true);
	}
	
	public FSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();	
	}
	
	String getFileName() {
		Context ctx = getContext();
		if (ctx instanceof FSImageActivity) {
			ContentSource p = ((FSImageActivity) ctx).viewer.content;
			String rawName = p.getPageName(p.get(imageIndex));
			// For FSImageActivity only the last path segment of the page name is shown; the other
			// host supplies the page text as is.
			return rawName == null ? null : new java.io.File(rawName).getName();
		} else if (ctx instanceof FSRecycleImageActivity) return ((FSRecycleImageActivity) ctx).viewer.getPageText(imageIndex);
		else return null;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.messageState > 0) {
			// A masked theme value of 256 selects dark text, and any other value light text.
			int theme = MainActivity.themeFlags & 0xFF00;
			textPaint.setColor(theme == 256 ? 0xFF303030 : 0xFFD0D0D0);
			textPaint.setTextSize(AppUtils.dpToPx(getContext(), 12.0F));
			canvas.save();
			canvas.drawColor(0);
			
			// Integer arithmetic sets the message two fifths down; e.g. a height of 500 gives 200,
			// and the file name goes two text heights below that.
			float ypos = getHeight() * 2 / 5;

			if (messageState == 1) 
			{
				String message = getContext().getString(ResourceIds.nobookmark);
				canvas.drawText(message, (getWidth() - textPaint.measureText(message)) / 2, ypos, textPaint);
			} else {
				String message = (messageState == 3) ? getContext().getString(ResourceIds.longimage6) : getContext().getString(ResourceIds.invalidimage2);
				canvas.drawText(message, (getWidth() - textPaint.measureText(message)) / 2, ypos, textPaint);
				if (imageIndex >= 0) {
					String fileName = getFileName();
					if (fileName == null) fileName = "?";
					canvas.drawText(fileName, (getWidth() - textPaint.measureText(fileName)) / 2, ypos + textPaint.getTextSize() * 2, textPaint);
				}
			}
			canvas.restore();
		}
	}



	/**
	 * On every resize the host header and panel are set up again, and the host's current page is
	 * loaded at the new size if it differs from the shown pair; a host with no bookmarks resets
	 * the view to message 1.
	 */
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		if (!sizingDisabled) {
			Context ctx = getContext();
			if (ctx instanceof FSImageActivity) {
				FSImageActivity activity = (FSImageActivity) ctx;
				activity.showHeader();
				activity.setupBookmarkPanel();
				if (activity.bookmarks.size() > 0) {
					if (imageIndex != activity.targetPage || imageVariant != activity.pendingOffset) {
						imageIndex = activity.targetPage;
						imageVariant = activity.pendingOffset;
						loadFromImageActivity(w, h);
					}
				} else resetState();
			} else if (ctx instanceof FSRecycleImageActivity) {
				final FSRecycleImageActivity activity = (FSRecycleImageActivity) ctx;
				activity.showFileInfo();
				activity.setupSlidePanel();
				if (activity.bookmarks.size() > 0) {		
					if (this.imageIndex != activity.selectedPage || imageVariant != activity.subIndex) {
						imageIndex = activity.selectedPage;
						imageVariant = activity.subIndex;
						loadFromRecycleActivity(activity.viewer, w, h);
					}
				} else resetState();
			}
		}
		hasSized = true;
	}
	
	/**
	 * The image is inset by density pixels on each side of a frame two densities wide and centred
	 * horizontally at the top; e.g. pw 400, ph 600, a 200x100 bitmap and density 2 give a ratio of
	 * min(400/196, 600/96) ≈ 2.04, giving a 396x204 image inside a 400x208 frame with no shift.
	 */
	private void showScaledBitmap(Bitmap bitmap, int pw, int ph) {
		setVisibility(VISIBLE);
		setScaleType(ScaleType.MATRIX);
		
		imageMatrix.reset();
		int n0 = bitmap.getWidth();
		int m0 = bitmap.getHeight();
		// Density is truncated to an int, so a density of 1.5 gives a border of 2 pixels.
		int density = (int) (getContext().getResources().getDisplayMetrics().density);
		int border = density * 2;
		float ratio = Math.min(1.0f*pw / (n0-border), 1.0f*ph / (m0-border));
				
		// the bitmap is drawn into a framed bitmap scaled to the view, so a small image is enlarged as well
		int n1 = Math.min(pw - border, (int) (n0 * ratio));
		int m1 = Math.min(ph - border, (int) (m0 * ratio));	
		Bitmap.Config config = bitmap.getConfig();
		// getConfig can return null, so ARGB_8888 is used for the framed copy in that case.
		if (config == null) config = Bitmap.Config.ARGB_8888;
		Bitmap framedBitmap = Bitmap.createBitmap(n1 + border, m1 + border, config);
		Canvas frameCanvas = new Canvas(framedBitmap);
		frameCanvas.drawColor((MainActivity.themeFlags & 0xFF00) == 256 ? 0xFF101010 : 0xFFEFEFEF);
		frameCanvas.drawBitmap(bitmap, new Rect(0, 0, n0, m0), new Rect(density, density, n1 + density, m1 + density), null);
		imageMatrix.postTranslate(Math.max(0, (pw - framedBitmap.getWidth()) / 2), 0);
		super.setImageBitmap(framedBitmap);
		setImageMatrix(imageMatrix);
	}
	
	/**
	 * A null image shows message 2; a non-null one is fitted to the padded view size.
	 */
	public void setImage(Bitmap newImage) {
		if (hasSized) {
			if (newImage != null) {
				messageState = 0;
				showScaledBitmap(newImage, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
			} else {
				messageState = 2;
				setImageDrawable(null);
			}
		}
	}
	
	
}
