/*
 * Displays pages from a ContentSource as a zoomable, pannable Android View: one page, one half of
 * a page, or two pages side by side. Touch gestures, taps and long presses become paging, zooming
 * and menu actions. setContent stores the source and settings. showPage loads the bitmap into
 * result, or both bitmaps into pageSlot. updateLayout and layoutContent then call fitImage to
 * build imageMatrix and, for a pair, displayMatrix, and onDraw paints them or an error screen.
 * Paging goes through goNext/goPrevious, which first scroll inside a page larger than the view,
 * then through setView, which picks the target with navigate, moveToPage or findNeighborPage and
 * ends in showPage or handleFileEnd. The touch listener, the pinch listener and the long-press
 * handler share touchMode, zoom, the two matrices and the matrixValues scratch array, and a
 * slideshow countdown kept in slideTimerOn, autoSlideRunning and slideEndTime calls goNext when it
 * runs out.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import filters.AccelChecker;
import filters.ImageFilter;
import app.resources.ViewIds;
import app.resources.ResourceIds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageViewView extends View {
	/**
	 * Largest bitmap side the hardware canvas reports, read by checkBitmapMax on the first draw; 0
	 * means not yet known, and getBitmapMax then answers 4096.
	 */
	public static int maxBitmapSize;
	/**
	 * Same limit for a software layer (layerType 1), filled by checkBitmapMax; while it is 0,
	 * getSoftMax answers 32766.
	 */
	public static int maxSoftBitmapSize;
	/**
	 * Only the value 4 is read: finishWithResult then adds an autonext extra of 4 to the result
	 * intent.
	 */
	static int autoNextMode;
	/**
	 * Direction passed to showPage to reload the same page in place. showPage then keeps the
	 * result object and copies the new bitmap into it, and it saves the current pan offset instead
	 * of resetting it. updateLayout also keeps the zoom of a still image for this value.
	 */
	static int NO_DIRECTION = -99;
	/** PageListener.mode of a slot that shows pages as they are, not a spread mode. */
	static final int PAGE_MODE = 0;
	/**
	 * Direction for re-choosing the current spread: setView reduces it with % 10 to a step of 0,
	 * so no page is passed, and in pair modes outside portrait single view resolveSplitPage
	 * re-picks pageIndex.
	 */
	static int DIR_RESELECT = 10;
	static int DIR_KEEP = 0;
	/**
	 * Steps added to the current page index by setView and fastSkipAction; DIR_KEEP (0) reloads
	 * the chosen page with a fresh layout and a new result object, unlike NO_DIRECTION.
	 */
	static int DIR_NEXT = 1;
	static int DIR_PREV = -1;
	/**
	 * Color matrix that maps each of red, green and blue to 255 minus its value and keeps alpha;
	 * applyColorFilter uses it for color mode 1.
	 */
	static final float[] invertMatrixArray = new float[] {
			-1.0F, 0.0F, 0.0F, 0.0F, 255.0F,
			0.0F, -1.0F, 0.0F, 0.0F, 255.0F,
			0.0F, 0.0F, -1.0F, 0.0F, 255.0F,
			0.0F, 0.0F, 0.0F, 1.0F, 0.0F
	};
	/**
	 * Fed only while a page is ready, so a pinch on the info screen does nothing.
	 */
	ScaleGestureDetector scaleDetector;
	ImageViewActivity activity;
	ContentSource content;
	/**
	 * Display mode reduced to its last digit by setContent. Negative values are pair (spread)
	 * modes and 0 is plain. Positive modes let goNext and goPrevious scroll inside a page larger
	 * than the view first, and 3 and 4 also show one half of a page at a time.
	 */
	int viewMode;
	/**
	 * Current page; in a pair view showPage replaces it with pageSlot.firstPage after each load.
	 */
	PageIndex pageIndex;
	/**
	 * Part of the page shown: 0 the whole page, 1 the left half and 2 the right half, matching the
	 * L and R of sideLabel; showPage passes it to loadRegion together with the crop flags.
	 */
	int partIndex;
	/**
	 * When set, the first layout after a size change scrolls one step horizontally and then clears
	 * the flag.
	 */
	boolean pendingFit;
	/**
	 * Set by setView when the source reports a negative size; showPage then loads nothing and
	 * onDraw shows the reopen button.
	 */
	boolean needReopen;
	/** Set when a setting changed the layout; the activity re-lays the page out on resume. */
	boolean layoutChanged;
	/**
	 * Set by finishWithResult(…, true); closeContent then calls BackupUtils.deleteLocalFile on the
	 * source, and getLastInfo passes it as buildSaveInfo's relativePath argument.
	 */
	boolean pendingCleanup;
	/**
	 * True for an archive source (kind 1) whose content type is a multiple of 100; setView then
	 * asks through handleFileEnd before a forward step lands on index 0.
	 */
	boolean singleArchive;
	/**
	 * While true, a touch-up moves the arrow button bar to the finger and goNext/goPrevious do
	 * nothing; clearArrowAdjust and resumeSlide reset it.
	 */
	boolean adjustingArrows;
	/**
	 * True once showPage has a bitmap that passed the size checks; showError and a needed reopen
	 * clear it, and onDraw then draws the info screen instead of the page.
	 */
	boolean ready;
	/**
	 * True while showPage loads, during which the touch listener consumes every event without
	 * acting on it.
	 */
	boolean busy;
	int viewWidth;
	int viewHeight;
	/**
	 * Size of the shown bitmap in its own pixels; scaledWidth and scaledHeight below are that size
	 * at the fit scale, and multiplying them by zoom gives the size on screen.
	 */
	float imageWidth;
	float imageHeight;
	float scaledWidth;
	float scaledHeight;
	/**
	 * True while the slideshow is paused: toggleAutoSlide sets it and turns slideTimerOn off in
	 * the same step, and clears it on resume.
	 */
	boolean autoSlideRunning; // for auto slide
	boolean slideTimerOn;
	/**
	 * While the countdown runs, this is the wall-clock end of the current slide in ms; while
	 * paused it holds the ms that were left. For example, 3000 ms left at the pause is stored as
	 * 3000 and becomes now + 3000 on resume.
	 */
	long slideEndTime;
	/**
	 * Scale that fits the page at zoom 1, computed by fitImage; fitScaleY differs from it only in
	 * minSize mode 4.
	 */
	float fitScale;
	float fitScaleY;
	/**
	 * Extra vertical scale for the second page of a pair so that its height matches the first: a
	 * 1000 px first page beside an 800 px second gives 1.25.
	 */
	float secondScale;
	/**
	 * Pan offset that fitImage restores instead of computing a fresh position; null, after
	 * resetSavedPosition, means place the page anew.
	 */
	Float savedX;
	Float savedY;
	/**
	 * Width in bitmap pixels of the second page of a pair, or 0 when one page is shown; most
	 * layout code branches on it being above 0.
	 */
	float pairWidth;
	/**
	 * Maps the single (or first) bitmap to the view; displayMatrix maps the second page of a pair
	 * and is rebuilt from this one after pans and clamps.
	 */
	Matrix imageMatrix = new Matrix();
	Matrix displayMatrix = new Matrix();
	final float minScale = 1.0F;
	final float minZoom = 0.95F;
	float maxZoom = 5.0F;
	/**
	 * Scratch array shared by all matrix reads; each user fills it with getValues before reading
	 * it.
	 */
	float[] matrixValues = new float[9];
	/**
	 * Zoom relative to fitScale; the pinch listener keeps it between 0.95 and maxZoom and snaps it
	 * back to 1 when a pinch ends below 1.
	 */
	float zoom = 1.0F;
	float density = 1.0F;
	/**
	 * Gesture state: 0 idle, 1 dragging, 2 pinching, 3 magnifier, 4 finger down with a long press
	 * pending, 5 finger down without a long-press action, 6 long press handled, 7 fast skip
	 * running.
	 */
	int touchMode = 0;
	/**
	 * Thresholds in px, rescaled by density in setContent: the slop separates a tap from a drag,
	 * overscrollLimit is the tolerance at a scroll edge, and swipeThreshold is the shortest swipe.
	 */
	int touchSlop = 5;
	int overscrollLimit = -1;
	int swipeThreshold = 60;
	int edgeMargin = 1; // gap between the two pages of a pair
	/**
	 * Holds both pages of a spread in pair view: firstPage and secondPage, their items image and
	 * nextImage, and whether the spread is paired.
	 */
	ContentSource.PageListener pageSlot = new ContentSource.PageListener();
	/**
	 * Item currently drawn; its state code becomes errorState when loading fails, and in pair view
	 * it is the same object as pageSlot.image.
	 */
	ContentSource.ImageItem result = new ContentSource.ImageItem();
	/**
	 * Code set by showError that onDraw turns into a title, a detail text and a button; 2, 3, 5,
	 * 6, 7, 8 and 9 have their own texts.
	 */
	int errorState;
	/**
	 * startPoint is moved to the finger after each drag step, so drag deltas are incremental;
	 * downPoint keeps where the gesture began, for the swipe and tap checks.
	 */
	PointF startPoint = new PointF();
	PointF downPoint = new PointF();
	/**
	 * Set once a drag actually pans the page; the touch-up then does not treat the gesture as a
	 * swipe.
	 */
	boolean panning;
	boolean removeIfMissing;
	Bitmap thumbnail;
	/**
	 * Bitmap filter for color modes 5 and 6, created by setFilter; null in every other mode, where
	 * applyColorFilter sets a Paint color filter instead.
	 */
	AccelChecker colorFilterHelper;
	private ColorFilter darkenFilter;
	private ColorFilter sepiaFilter;
	private ColorFilter invertFilter;
	private ColorFilter overlayFilter;
	private ColorFilter grayFilter;
	/**
	 * High-resolution render of the visible area for content type 11 when zoomed past 1.2, made by
	 * updateTile; its index holds the color mode it was filtered for.
	 */
	BitmapTile cachedTile;
	Matrix tmpMatrix;
	/**
	 * Layer type in use; 1 is View.LAYER_TYPE_SOFTWARE, for which fitsBitmapMax skips the size
	 * check and checkBitmapMax records the separate software limit.
	 */
	int layerType;
	private SimpleDateFormat dateFormat;
	/**
	 * Guards handleFileEnd so the end-of-file handling does not start twice; the two dialogs built
	 * there clear it when answered.
	 */
	boolean dialogShowing;
	final Paint textPaint = new Paint();
	final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	final Paint circlePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Date date = new Date();
	/**
	 * Last texts written to the activity's clock and file views, compared so that setText runs
	 * only on a change.
	 */
	String clockText;
	String nameText;
	boolean fastSkipForward;
	/**
	 * Each warned flag lets its toast appear once per view.
	 */
	boolean warnedShowMag;
	boolean warnedGif;
	boolean warnedEnlarge;
	boolean warnedSplitAni;
	boolean warnedFilter;
	boolean closingForReopen;
	ImageView fastSkipView;
	/**
	 * Pair that advanceSlide hands to AppUtils.runAsyncTask during fast skip: sleepAction only
	 * sleeps 100 ms, and fastSkipAction then moves one page; prepareFastSkip builds both once.
	 */
	Runnable sleepAction;
	Runnable fastSkipAction;
	/**
	 * True after onDraw placed the error panel; the next successful page draw hides the panel and
	 * clears it.
	 */
	boolean buttonsShown;
	String pageInfoText = "";
	/**
	 * Latest finger position, also read after the gesture by the magnifier, bookmarkCurrent and
	 * getCurrentLabel to tell which page of a pair was touched.
	 */
	PointF touchPoint = new PointF();
	/**
	 * The long-press message is sent for the down time plus this many ms.
	 */
	long longPressDelay = 800L;
	ProgressBar timerBar;
	/**
	 * Direction of the last showPage call. computeOffsetX uses its sign to choose which end of a
	 * wide page to show first, and updateLayout resets zoom only when it is above NO_DIRECTION.
	 */
	int lastDirection;
	/**
	 * Runs the long press. Message 2 is posted on a finger down and removed on the next down and
	 * by closeContent. It acts only if touchMode is still 4, i.e. the finger has neither moved
	 * past the slop nor been lifted.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			ImageViewActivity u1 = activity;
			if (u1.closing) return;
			if (message.what == 2 && touchMode == 4) {
				// Mode 6 makes the following move and up events ignore the rest of this gesture.
				touchMode = 6;
				int mode = MainActivity.longPressAction;
				// longPressAction 3 bookmarks, 5 opens the slideshow dialog, 32 the menu, 256
				// starts fast skip, and 1 or 2 start the magnifier; 4, or any action while the
				// arrows are being adjusted, goes to the arrow branch below.
				if (mode != 4 && !adjustingArrows) {
					if (mode == 3) {
						if (!ready) return;
						AppUtils.vibrateShort(u1);
						ImageViewActivity u2 = activity;
						ImageViewView.bookmarkCurrent(u2, u2, null);
						return;
					}

					if (mode != 1 && mode != 2) {
						if (mode == 5) {
							if (!ready) return;
							AppUtils.vibrateShort(u1);
							if (activity.slideshow) {
								activity.slideshow = false;
								stopSlideshow();
							}

							new SlideshowDialog(activity, false, false, ResourceIds.slide_desc, getCurrentLabel()).sizeDialog();
							return;
						}

						if (mode == 32) {
							AppUtils.vibrateShort(u1);
							showMenuDialog(true);
							return;
						}

						if (mode == 256) {
							AppUtils.vibrateShort(u1);
							// Fast skip pauses a running slideshow first; advanceSlide restarts
							// its countdown when the skip ends before the last page.
							if (activity.slideshow && !autoSlideRunning) {
								toggleAutoSlide();
							}

							prepareFastSkip();
							// Starts the skip loop: advanceSlide schedules one step, the step
							// loads and redraws, and onDraw calls advanceSlide again while
							// touchMode stays 7.
							advanceSlide(false, false);
						}

						return;
					}

					if (!ready) return;
					AppUtils.vibrateShort(u1);
					// The magnifier does not work on an animated image, so a one-time toast names
					// the feature instead.
					if (isAnimatedGif() && !warnedShowMag) {
						warnedShowMag = true;
						Context u3 = activity;
						Toast.makeText(u3, u3.getString(ResourceIds.animatedgif_error2).replace("{0}", activity.getString(ResourceIds.showmag_title)), Toast.LENGTH_LONG).show();
						return;
					}

					startMagnifier();
					return;
				}

				AppUtils.vibrateShort(u1);
				// A long press with arrows present opens their options, or ends an arrow
				// adjustment already in progress; without arrows the user is offered the arrow
				// settings.
				if (activity.hasArrows()) {
					if (!adjustingArrows) {
						ImageViewActivity u5 = activity;
						ImageViewView.showArrowOptions(u5, ImageViewView.this, u5.prevButton, u5.nextButton, u5.buttonsBar);
					} else {
						resumeSlide();
					}
				} else {
					showNeedArrowDialog();
				}
			}

		}
	};

	public ImageViewView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initView(context);
	}

	static int getBitmapMax() {
		return maxBitmapSize == 0 ? 4096 : maxBitmapSize;
	}

	/**
	 * Dialog with three arrow choices (move, position, type); the two arrow buttons and their bar
	 * are handed to it so that it can change them.
	 */
	static void showArrowOptions(final Activity aa, View vClicked, View buttonL, View buttonR, View pageButtons) {
		new ArrowOptionDialog(aa, aa.getString(ResourceIds.arrowsetting), new String[] {
				aa.getString(ResourceIds.movearrow),
				aa.getString(ResourceIds.arrowpos),
				aa.getString(ResourceIds.arrowtype)
		}, -1, vClicked, aa, buttonL, buttonR, pageButtons).show();
	}

	/**
	 * Places the top bar below the header when the status-bar setting is on, otherwise 5 dp from
	 * the top.
	 */
	private void showTopBar() {
		activity.topBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) activity.topBar.getLayoutParams();
		p.topMargin = (MainActivity.statusBar & 0xff) != 0 ? activity.headerBar.getHeight() + AppUtils.dpToPx(activity, 5.0F) : AppUtils.dpToPx(activity, 5.0F);
		activity.topBar.setLayoutParams(p);
	}

	/**
	 * Lays out the previous/next buttons inside their bar, using fresh LayoutParams so that rules
	 * from an earlier arrangement are dropped. The rule numbers are RelativeLayout verbs: 9 align
	 * parent left, 11 align parent right, 12 align parent bottom, 14 center horizontally, 1 right
	 * of, 2 above. Orientation 1 stacks the buttons at the left and 2 at the right, 3 puts them
	 * side by side in the center, and any other value spreads them to both edges. Nothing changes
	 * if a view or its params are missing.
	 */
	static void arrangeButtons(int orientation, View btnLeft, View btnRight, View btnStack, Context context) {
		if (btnLeft != null && btnRight != null && btnStack != null) {
			RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) btnLeft.getLayoutParams();
			RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) btnRight.getLayoutParams();

			if (leftParams != null && rightParams != null) {
				RelativeLayout.LayoutParams leftCopy = new RelativeLayout.LayoutParams(leftParams.width, leftParams.height);
				RelativeLayout.LayoutParams rightCopy = new RelativeLayout.LayoutParams(rightParams.width, rightParams.height);
				RelativeLayout.LayoutParams stackParams;
				int gap = AppUtils.dpToPx(context, 10.0F);
				if (orientation != 1) {
					if (orientation != 2) {
						if (orientation == 3) {
							stackParams = new RelativeLayout.LayoutParams(-2, -2);
							stackParams.addRule(14);
							leftCopy.addRule(9);
							rightCopy.addRule(1, btnLeft.getId());
							leftCopy.rightMargin = gap * 2;
						} else {
							stackParams = new RelativeLayout.LayoutParams(-1, -2);
							stackParams.addRule(14);
							leftCopy.addRule(9);
							rightCopy.addRule(11);
						}
					} else {
						leftCopy.bottomMargin = gap;
						// A stacked bar is exactly both buttons plus the gap tall, for example 48
						// + 48 + 20 = 116 px at a 20 px gap.
						stackParams = new RelativeLayout.LayoutParams(-2, leftParams.height + rightParams.height + gap);
						stackParams.addRule(11);
						rightCopy.addRule(11);
						rightCopy.addRule(12);
						leftCopy.addRule(11);
						leftCopy.addRule(2, btnRight.getId());
					}
				} else {
					leftCopy.bottomMargin = gap;
					stackParams = new RelativeLayout.LayoutParams(-2, leftParams.height + rightParams.height + gap);
					stackParams.addRule(9);
					rightCopy.addRule(9);
					rightCopy.addRule(12);
					leftCopy.addRule(9);
					leftCopy.addRule(2, btnRight.getId());
				}

				stackParams.addRule(12);
				// The bar keeps its current bottom margin, which updateArrowPosition and
				// updateSlideBar set.
				stackParams.bottomMargin = ((RelativeLayout.LayoutParams) btnStack.getLayoutParams()).bottomMargin;
				btnLeft.setLayoutParams(leftCopy);
				btnRight.setLayoutParams(rightCopy);
				btnStack.setLayoutParams(stackParams);
			}

		}
	}

	/**
	 * Raises the bottom bar by 20 dp when adMode is 1, otherwise by 70 dp.
	 */
	private void showBottomBar() {
		activity.bottomBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) activity.bottomBar.getLayoutParams();
		p.bottomMargin = AppUtils.dpToPx(activity, MainActivity.adMode == 1 ? 20.0F : 70.0F);
		activity.bottomBar.setLayoutParams(p);
	}

	/**
	 * False when the item's longer side exceeds the hardware bitmap limit; a software layer
	 * (layerType 1) is not checked. showPage turns false into error 3.
	 */
	private boolean fitsBitmapMax(ContentSource.ImageItem item) {
		final int imgMax = Math.max(item.width, item.height);
		if (layerType != 1) {
			final int bmpMax = getBitmapMax();
			if (bmpMax > 0 && imgMax > bmpMax) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called at the start of each onDraw; the first draw on each kind of layer stores that
	 * canvas's limit, and later calls change nothing.
	 */
	public static void checkBitmapMax(int renderType, Canvas canvas) {
		if (maxBitmapSize == 0 && renderType != 1) {
			maxBitmapSize = canvas.getMaximumBitmapWidth();
		} else if (maxSoftBitmapSize == 0 && renderType == 1) {
			maxSoftBitmapSize = canvas.getMaximumBitmapWidth();
		}
	}

	/**
	 * Asks the PdfDocument source to render only the visible area at the current on-screen scale
	 * and keeps the result in cachedTile. In color modes 5 and 6 the tile is filtered as a bitmap.
	 * tile.index records the color mode the tile now matches, so setFilter can tell whether it
	 * must be rendered again. onDraw calls this only for content type 11.
	 */
	private void updateTile(boolean invalidate) {
		imageMatrix.getValues(matrixValues);
		PdfDocument pdf = (PdfDocument) content;
		BitmapTile tile = pdf.renderTile(pageIndex,
				matrixValues[Matrix.MTRANS_X],
				matrixValues[Matrix.MTRANS_Y],
				scaledWidth * zoom,
				scaledHeight * zoom,
				viewWidth, viewHeight, partIndex);
		cachedTile = tile;
		if (tile != null) {
			if (colorFilterHelper != null) {
				if (applyFilterToTile(tile)) {
					cachedTile.index = MainActivity.invert & 0xff;
				}
			} else {
				tile.index = MainActivity.invert & 0xff;
			}
			if (invalidate) {
				invalidate();
			}
		}
	}

	/**
	 * Brings pageIndex.index in line with the source size and warns on a change. If the page is
	 * past the end, the last page's fields are copied into the caller's PageIndex object and the
	 * last-shown split part for that mode is returned.
	 */
	static int checkPageCount(PageIndex pageIndex, int part, ContentSource dataSource, final Activity activity, int direction) {
		// Both branches leave pageIndex.index equal to dataSource.size(). A larger stored value
		// warns with filechanged when the source still has pages. A smaller non-zero value warns
		// with filechanged2 unless a parent source exists with exactly that size.
		if (pageIndex.index > dataSource.size()) {
			pageIndex.index = dataSource.size();
			if (pageIndex.index > 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, ResourceIds.filechanged, Toast.LENGTH_LONG).show();
					}
				});
			}
		} else if (pageIndex.index < dataSource.size()) {
			ContentSource previous = dataSource.getParentSource();
			if ((previous == null || pageIndex.index != previous.size()) && pageIndex.index > 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, ResourceIds.filechanged2, Toast.LENGTH_LONG).show();
					}
				});
			}

			pageIndex.index = dataSource.size();
		}

		// A position with major >= 0 that still lies inside the source keeps the requested part;
		// otherwise the last page's fields are copied into the caller's object.
		if (pageIndex.major >= 0 && dataSource.indexOf(pageIndex) < pageIndex.index) {
			return part;
		}

		PageIndex lastPageIndex = dataSource.get(pageIndex.index - 1);
		pageIndex.major = lastPageIndex.major;
		pageIndex.minor = lastPageIndex.minor;
		pageIndex.tag = lastPageIndex.tag;
		pageIndex.index = lastPageIndex.index;
		return toSplitIndex(direction);
	}

	/**
	 * Draws up to three blocks centered in the view, one lineHeight apart, starting just above the
	 * vertical middle: the title, then text1 shortened to the width, then each newline-separated
	 * line of errorMsg in the yellow theme color. It returns the y just below one spare line after
	 * the last line, where onDraw places the error buttons. With a 24 px padding (lineHeight 36)
	 * in a 1000 px tall view, yPos is 482, and a title, a file name and one error line give 482 +
	 * 36 × 4 = 626.
	 */
	static int drawInfoText(Context context, String text1, Paint textPaint, Canvas canvas, int displayWidth, int displayHeight, String title, String errorMsg) {
		int textColor = AppUtils.invertColorBrightness(AppUtils.getBackgroundColor());
		textPaint.setColor(textColor);
		int padding = AppUtils.dpToPx(context, 12.0F);
		int lineHeight = padding * 3 / 2;
		int totalLines = 0;
		float yPos = (displayHeight - lineHeight) / 2;
		if (title != null) {
			float x = (displayWidth - textPaint.measureText(title)) / 2.0F;
			canvas.drawText(title, x, yPos, textPaint);
			++totalLines;
		}

		if (text1 != null) {
			String displayText = AppUtils.ellipsizeStart(text1, displayWidth, textPaint);
			float textX = (displayWidth - textPaint.measureText(displayText)) / 2.0F;
			float textY = yPos + (float) (lineHeight * totalLines);
			canvas.drawText(displayText, textX, textY, textPaint);
			++totalLines;
		}

		textPaint.setColor(getYellowColor());
		if (errorMsg != null) {
			String[] parts = errorMsg.split("\n");
			int partsLength = parts.length;

			for (int i = 0; i < partsLength; ++i) {
				String part = parts[i];
				float partX = (displayWidth - textPaint.measureText(part)) / 2.0F;
				float partY = yPos + (float) (lineHeight * totalLines);
				canvas.drawText(part, partX, partY, textPaint);
				++totalLines;
			}
		}

		return (int) (yPos + (float) (lineHeight * (totalLines + 1)));
	}

	static String sideLabel(int pageIndex) {
		if (pageIndex == 1) {
			return "L";
		} else {
			return pageIndex == 2 ? "R" : "";
		}
	}

	/**
	 * Time since MainActivity.startTime. From one hour it is shown as zero-padded hours:minutes,
	 * e.g. 2 h 5 min gives "02:05". From one minute it is the minute count plus the localized
	 * unit. Under a minute it is null, which updateInfoTexts replaces with its own text.
	 */
	static String getElapsedText(Context context) {
		long diff = System.currentTimeMillis() - MainActivity.startTime;
		if (diff >= 3600000L) {
			long hours = diff / 3600000L;
			long minutes = diff % 3600000L / 60000L;
			return "" + (hours > 9L ? hours : "0" + hours) + ":" + (minutes > 9L ? minutes : "0" + minutes);
		} else if (diff >= 60000L) {
			return "" + diff / 60000L + context.getString(ResourceIds.minute);
		} else {
			return null;
		}
	}

	/**
	 * Split part shown last in a split mode: 3 gives 2 (right), 4 gives 1 (left), and anything
	 * else 0; navigate shows mode 3 as part 1 then 2 and mode 4 as part 2 then 1.
	 */
	static int toSplitIndex(int index) {
		if (index == 3) {
			return 2;
		}

		if (index == 4) {
			return 1;
		}

		return 0;
	}

	/**
	 * Maps a mode to a side index: 3 gives 1, 2 or 4 give 2, and other values 0.
	 */
	static int toSideIndex(int index) {
		if (index == 3) {
			return 1;
		}

		if (index != 4 && index != 2) {
			return 0;
		}

		return 2;
	}

	private void hideButtons() {
		activity.topBar.setVisibility(View.GONE);
		activity.bottomBar.setVisibility(View.GONE);
	}

	/**
	 * The context must be an ImageViewActivity, or the cast below throws. Sets up the paints, the
	 * pinch detector and the single touch listener through which all gestures pass.
	 */
	private void initView(Context context) {
		activity = (ImageViewActivity) context;
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(AppUtils.dpToPx(activity, 12.0F));
		textPaint.setColor(-1);
		textPaint.setTypeface(MainActivity.normalTypeface);
		textPaint.setTextSkewX(-0.25F);
		textPaint.setAntiAlias(true);
		bitmapPaint.setAntiAlias(true);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(-15724528);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		imageMatrix.setTranslate(1.0F, 1.0F);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Every event counts as user activity, even one swallowed while busy.
				activity.lastInteraction = SystemClock.uptimeMillis();
				if (isBusy()) return true;
				// The detector sees events only while a page is ready; its onScaleBegin may switch
				// touchMode to 2 before the switch below runs.
				if (ready) scaleDetector.onTouchEvent(motionEvent);

				// Translation before this event, used by the drag clamp below.
				imageMatrix.getValues(matrixValues);
				float currentX = matrixValues[Matrix.MTRANS_X];
				float currentY = matrixValues[Matrix.MTRANS_Y];
				touchPoint.set(motionEvent.getX(), motionEvent.getY());
				// Action codes: 0 down, 1 up, 2 move, 6 pointer up.
				switch (motionEvent.getAction()) {
					case 0: {
						activity.setControlsAlpha(true);
						startPoint.set(motionEvent.getX(), motionEvent.getY());
						downPoint.set(startPoint);
						panning = false;
						handler.removeMessages(2);
						int t = MainActivity.longPressAction;
						// Only these long-press actions schedule the message; with any other
						// setting the press is mode 5 and never becomes a long press.
						if (t == 1 || t == 2 || t == 3 || t == 4 || t == 5 || t == 32 || t == 256) {
							handler.sendEmptyMessageAtTime(2, motionEvent.getDownTime() + longPressDelay);
							touchMode = 4;
						} else {
							touchMode = 5;
						}
						break;
					}
					// While the arrow bar is being adjusted, lifting the finger moves the bar
					// there and nothing else happens.
					case 1: {
						if (adjustingArrows) {
							updateSlideBar((int) touchPoint.y);
							touchMode = 0;
							return true;
						}

						int upMode = touchMode;
						if (upMode == 3) {
							touchMode = 0;
							invalidate();
							return true;
						}

						if (upMode == 6) {
							touchMode = 0;
							return true;
						}

						// End of a drag. If the drag never panned and swipe paging is on
						// (imagePaging bit 1), it is judged as a swipe: leftRight3 bit 1 enables
						// horizontal swipes, bit 4 reverses them and bit 2 enables vertical
						// swipes.
						if (upMode == 1) {
							touchMode = 0;
							boolean wasPanning = panning;
							if (!wasPanning && (MainActivity.imagePaging & 1) != 0) {
								int distX = (int) Math.abs(touchPoint.x - downPoint.x);
								int distY = (int) Math.abs(touchPoint.y - downPoint.y);
								int swipe = MainActivity.leftRight3;
								int direction = -1;
								if ((swipe & 1) != 0 || (swipe & 4) != 0) {
									if (Math.abs(distX) >= swipeThreshold && distX > distY) {
										int pageMode = MainActivity.moveInImage;
										// With moveInImage 1, or above 1 while zoomed, a swipe
										// pages at once through setView and skips the in-page
										// scroll; otherwise goNext/goPrevious scroll inside a
										// larger page first. A swipe to the left, or to the right
										// when reversed, goes forward.
										if (pageMode != 0 && (pageMode <= 1 || zoom != 1.0F)) {
											if ((MainActivity.leftRight3 & 4) != 0 ? downPoint.x < touchPoint.x : downPoint.x > touchPoint.x) {
												direction = 1;
											}
											setView(direction);
										} else if ((MainActivity.leftRight3 & 4) != 0 ? !(touchPoint.x - downPoint.x < 0.0F) : touchPoint.x - downPoint.x < 0.0F) {
											goNext();
										} else {
											goPrevious();
										}
										// break leaves the switch, so a horizontal swipe is never
										// also judged as a vertical one.
										break;
									}
								}

								// A vertical swipe up goes forward; when paging through setView,
								// both points must lie more than 50 px below the top.
								if ((MainActivity.leftRight3 & 2) != 0 && Math.abs(distY) >= swipeThreshold && distY > distX) {
									int pageMode = MainActivity.moveInImage;
									if (pageMode == 0 || pageMode > 1 && zoom == 1.0F) {
										if (touchPoint.y - downPoint.y < 0.0F) {
											goNext();
										} else {
											goPrevious();
										}
									} else if (touchPoint.y > 50.0F && downPoint.y > 50.0F) {
										if (downPoint.y > touchPoint.y) {
											direction = 1;
										}
										setView(direction);
									}
								}
							} else if (wasPanning) {
								// Below API 28 an animated item is marked as not needing a redraw
								// when a pan ends, and its pan offset is saved.
								panning = false;
								if (Build.VERSION.SDK_INT < 28 && result.isAnimated()) {
									result.needsRedraw = false;
									savePosition();
									invalidate();
								}
							}
						} else {
							if (upMode == 7) {
								advanceSlide(true, false);
								return true;
							}

							// A touch that stayed within the slop on both axes is a tap.
							int distX = (int) Math.abs(touchPoint.x - downPoint.x);
							int distY = (int) Math.abs(touchPoint.y - downPoint.y);
							int slop = touchSlop;
							if (distX < slop && distY < slop) {
								ImageViewActivity act = activity;
								// During a slideshow a tap only pauses or resumes it.
								if (act.slideshow) {
									toggleAutoSlide();
									touchMode = 0;
									return true;
								}

								int tapMode = touchMode;
								// With menu button mode 4, a tap in the middle ninth of the view
								// opens the options instead of paging.
								if ((tapMode == 5 || tapMode == 4) && (MainActivity.menuButton & 0xff) == 4
										&& touchPoint.y >= viewHeight / 3 && touchPoint.y <= viewHeight * 2 / 3
										&& touchPoint.x >= viewWidth / 3 && touchPoint.x <= viewWidth * 2 / 3) {
									act.showOpt(null);
									touchMode = 0;
									return true;
								}
							}

							touchMode = 0;
							// Tap paging (imagePaging bit 2) by imageTapSide: 0 pages back on the
							// left half and forward on the right half, and 3 the reverse. 1 pages
							// forward anywhere. 2 pages back on the top half and forward on the
							// bottom half, and 4 the reverse. Other values consume the tap without
							// paging.
							if ((MainActivity.imagePaging & 2) != 0 && distX < slop && distY < slop) {
								performClick();
								int area = MainActivity.imageTapSide;
								if (area == 1) {
									goNext();
								} else if (area == 2) {
									if (touchPoint.y < viewHeight / 2) {
										goPrevious();
									} else {
										goNext();
									}
								} else if (area == 4) {
									if (!(touchPoint.y < viewHeight / 2)) {
										goPrevious();
									} else {
										goNext();
									}
								} else if (area == 0) {
									if (touchPoint.x < viewWidth / 2) {
										goPrevious();
									} else {
										goNext();
									}
								} else if (area == 3) {
									if (touchPoint.x > viewWidth / 2) {
										goPrevious();
									} else {
										goNext();
									}
								}
								return true;
							}
						}
						break;
					}
					// Move. Modes 6 and 7 ignore movement; in mode 3 the magnifier only follows
					// the finger.
					case 2: {
						int moveMode = touchMode;
						if (moveMode == 6 || moveMode == 7) return true;

						if (moveMode == 3) {
							invalidate();
							return true;
						}

						float dx = touchPoint.x - startPoint.x;
						float dy = touchPoint.y - startPoint.y;
						float absDx = Math.abs(dx);
						float absDy = Math.abs(dy);
						// Moving past the slop pauses a running slideshow; later moves find it
						// already paused.
						if (activity.slideshow && !autoSlideRunning
								&& (absDx > touchSlop || absDy > touchSlop)) {
							toggleAutoSlide();
						}

						// A press becomes a drag only after passing the slop; the switch to mode 1
						// also disarms the long-press message, which acts only in mode 4.
						int dragMode = touchMode;
						if (dragMode != 1) {
							if (dragMode != 5 && dragMode != 4) break;
							if (!(absDx > touchSlop) && !(absDy > touchSlop)) break;
						}

						touchMode = 1;
						if (ready) {
							// On-screen content width; for a pair it covers both pages at the
							// current scale plus the gap.
							float scaledWidthNow;
							if (pairWidth == 0.0F) {
								scaledWidthNow = scaledWidth * zoom;
							} else {
								imageMatrix.getValues(matrixValues);
								float scale = matrixValues[Matrix.MSCALE_X];
								scaledWidthNow = imageWidth * scale + scale * pairWidth + edgeMargin;
							}
							float scaledHeightNow = scaledHeight * zoom;
							float maxDx = scaledWidthNow - viewWidth;
							float maxDy = scaledHeightNow - viewHeight;
							float dxMove = 0.0F;
							float dyMove = 0.0F;
							// Each axis moves only when the content overflows it, clamped to
							// [-(content - view), 0]. With a 1000 px view, 1500 px of content, x
							// at -400 and dx -200, newX -600 passes -500, so dxMove becomes -100
							// and x lands at -500.
							if (scaledWidthNow > viewWidth) {
								float newX = currentX + dx;
								if (newX > 0.0F) {
									dxMove = -currentX;
								} else if (newX < -maxDx) {
									currentX += maxDx;
									dxMove = -currentX;
								} else {
									dxMove = dx;
								}
							}

							if (scaledHeightNow > viewHeight) {
								float newY = currentY + dy;
								if (newY > 0.0F) {
									dyMove = -currentY;
								} else if (newY + maxDy < 0.0F) {
									currentY += maxDy;
									dyMove = -currentY;
								} else {
									dyMove = dy;
								}
							}

							if (dxMove != 0.0F || dyMove != 0.0F) {
								boolean scroll = true;
								// With swipe paging on, panning is allowed for moveInImage 1, or
								// for higher values when zoomed. Otherwise only moveInImage 3
								// pans, and then only for a vertical drag over an image more than
								// three times as tall as wide, or taller than the view while
								// vertical swipes are off.
								if ((MainActivity.imagePaging & 1) != 0) {
									int pageMode = MainActivity.moveInImage;
									if (pageMode != 1 && (pageMode <= 1 || !(zoom > 1.0F))) {
										scroll = pageMode == 3 && absDy > absDx && result.bitmap != null
												&& (result.height > result.width * 3
												|| (MainActivity.leftRight3 & 2) == 0 && scaledHeight > viewHeight);
									}
								}

								if (scroll) {
									int swipe = MainActivity.leftRight3;
									// A horizontal drag against the horizontal edge with
									// horizontal swipes on does not set panning, so the touch-up
									// can still read it as a swipe; a vertical drag at a vertical
									// edge is left unmarked the same way when vertical swipes are
									// on.
									boolean horizontalSwipe = dxMove == 0.0F && dx != 0.0F && absDx > absDy
											&& ((swipe & 1) != 0 || (swipe & 4) != 0);
									if (!horizontalSwipe && (dyMove != 0.0F || dy == 0.0F || !(absDx < absDy) || (MainActivity.leftRight3 & 2) == 0)) {
										panning = true;
										result.needsRedraw = true;
									}

									imageMatrix.postTranslate(dxMove, dyMove);
									if (pairWidth > 0.0F) {
										imageMatrix.getValues(matrixValues);
										// Rebuilds the second page's matrix from the first:
										// shifted right by the first page's on-screen width plus
										// the gap, and scaled vertically by secondScale.
										matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X] * imageWidth + edgeMargin;
										matrixValues[Matrix.MSCALE_Y] *= secondScale;
										displayMatrix.setValues(matrixValues);
									}
									setPageNo(true);
								}
							}
							// Resetting the start makes the next move's delta relative to this
							// event.
							startPoint.set(touchPoint.x, touchPoint.y);
						}
						break;
					}
					// Pointer up. While the slideshow is paused it only resets the mode; leaving
					// the magnifier redraws once.
					case 6: {
						if (activity.slideshow && autoSlideRunning) {
							touchMode = 0;
							return true;
						}

						int lastMode = touchMode;
						touchMode = 0;
						if (lastMode == 3) {
							invalidate();
							return true;
						}

						if (lastMode == 6) return true;
						break;
					}
					default:
						break;
				}

				if (ready) invalidate();
				return true;
			}
		});
	}

	/**
	 * Prepares a fast skip started by a long press. The direction follows the same imageTapSide
	 * areas as tap paging, and the skip icon is shown mirrored for backward. The two runnables are
	 * created on first use; fastSkipAction repeats setView's page choice for one step and then
	 * calls showPage.
	 */
	private void prepareFastSkip() {
		touchMode = 7;
		boolean skipForward;
		if (MainActivity.imageTapSide == 1) {
			skipForward = true;
		} else if (MainActivity.imageTapSide == 2) {
			skipForward = touchPoint.y > viewHeight / 2;
		} else if (MainActivity.imageTapSide == 4) {
			skipForward = touchPoint.y < viewHeight / 2;
		} else if (MainActivity.imageTapSide == 0) {
			skipForward = touchPoint.x > viewWidth / 2;
		} else if (MainActivity.imageTapSide == 3) {
			skipForward = touchPoint.x < viewWidth / 2;
		} else {
			skipForward = touchPoint.x > viewWidth / 2;
		}

		fastSkipForward = skipForward;
		if (fastSkipView == null) {
			fastSkipView = (ImageView) activity.findViewById(ViewIds.fastskip);
		}

		fastSkipView.setVisibility(View.VISIBLE);
		ImageView imageView;
		Bitmap bitmap;
		if (fastSkipForward) {
			// A second byte of 1 in themeFlags picks the gray icon set.
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				imageView = fastSkipView;
				bitmap = IconCache2.getGrayFastSkip(activity);
			} else {
				imageView = fastSkipView;
				bitmap = IconCache.getFastSkip(activity);
			}
		} else if ((MainActivity.themeFlags & 0xff00) == 256) {
			imageView = fastSkipView;
			bitmap = IconCache2.getGrayFastSkipMirrored(activity);
		} else {
			imageView = fastSkipView;
			bitmap = IconCache.getFlippedFastSkip(activity);
		}

		imageView.setImageBitmap(bitmap);
		if (sleepAction == null) {
			sleepAction = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(100L);
					} catch (Exception e1) {}
				}
			};
		}

		if (fastSkipAction == null) {
			fastSkipAction = new Runnable() {
				@Override
				public void run() {
					final int direction = fastSkipForward ? DIR_NEXT : DIR_PREV;
					final int currentIndex = content.indexOf(pageIndex);
					int mode = viewMode;
					// In modes -3 and -4 a paired spread does not step back onto index 0.
					if ((mode == -3 || mode == -4) && pageSlot.paired && direction != 0 && currentIndex + direction == 0) {
						return;
					}

					int newIndex = currentIndex + direction;
					// Before the first page only a split mode with a half left to show continues:
					// mode 3 stops on part 1, mode 4 on part 2, and other modes stop.
					if (newIndex < 0) {
						if (mode == 3) {
							if (partIndex == 1) return;
						} else if (mode != 4 || partIndex == 2) {
							return;
						}
					}

					// Pair modes in portrait use findNeighborPage for -2 and -4 and the plain
					// neighbour otherwise; in landscape pageIndex stays, and showPage moves the
					// pageSlot by the direction.
					if (mode < 0) {
						partIndex = 0;
						if (viewHeight > viewWidth) {
							if (direction != 0 && (mode == -2 || mode == -4)) {
								PageIndex nextPage = findNeighborPage(direction > 0, pageIndex, currentIndex);
								if (nextPage == null) {
									handleFileEnd(true, null);
									return;
								}

								pageIndex = nextPage;
								showPage(direction);
								return;
							}

							if (direction == 0) {
								if (newIndex >= 0 && newIndex < content.size()) {
									pageIndex = content.get(newIndex);
								} else {
									pageIndex = content.get(currentIndex);
								}
							} else {
								moveToPage(direction >= 0, currentIndex);
							}
						}
					} else {
						// Other modes step through split halves or pages with navigate.
						navigate(direction > 0, currentIndex);
					}

					showPage(direction);
				}
			};
		}
	}

	/**
	 * Computes the zoom-1 scale for the current minSize and rebuilds both matrices. It does
	 * nothing until the view has a width, and it only repositions the buttons while no page is
	 * ready.
	 */
	private void fitImage() {
		// Before the first layout the view has no width, so nothing can be fitted.
		if (viewWidth == 0) return;
		updateArrowPosition(false);
		updateButtonVisibility();
		if (!ready) return;

		// Candidate scales that fit the width (of both pages plus the gap in a pair) and the
		// height.
		float widthSum = pairWidth > 0.0F ? viewWidth * 1.0F / (imageWidth + pairWidth + edgeMargin) : viewWidth * 1.0F / imageWidth;
		float heightSum = viewHeight * 1.0F / imageHeight;
		float sharpFactor = (MainActivity.imageOptions & 2) != 0 ? 1.97F : 2.0F;
		if (MainActivity.minSize == 1) { // width fit
			heightSum = widthSum;
		} else if (MainActivity.minSize == 2) { // height fit
			widthSum = heightSum;
		} else if (MainActivity.minSize == 3) {
			widthSum = Math.min(widthSum, heightSum);
			heightSum = widthSum;
		} else if (MainActivity.minSize == 4) {
			// Mode 4 scales the axes separately. In landscape a portrait single page keeps the
			// width fit but multiplies the height fit by sharpFactor. In portrait a landscape page
			// does the same with the width fit. A 2000×1000 view and a 500×1000 page give 4 across
			// and 2 down.
			if (viewWidth > viewHeight) {
				if (imageWidth < imageHeight && pairWidth == 0.0F) heightSum *= sharpFactor;
			} else if (imageWidth > imageHeight) {
				widthSum *= sharpFactor;
			}
		} else {
			// A page smaller than a third of the view both ways starts at 2×; for a pair, the pair
			// must be under half the width and both pages under a third of the height.
			if ((MainActivity.imageOptions & 0x80) != 0) { // zoom up small images
				boolean increaseSize;
				if (pairWidth > 0.0F) {
					increaseSize = imageWidth + pairWidth + edgeMargin < viewWidth / 2
							&& imageHeight < viewHeight / 3
							&& pageSlot.nextImage.bitmap.getHeight() < viewHeight / 3;
				} else {
					increaseSize = imageWidth < viewWidth / 3 && imageHeight < viewHeight / 3;
				}

				if (increaseSize) {
					widthSum = 2.0F;
					heightSum = 2.0F;
				}
			}

			// A single page is fit inside the view, with two exceptions that leave it to scroll. A
			// portrait page in a landscape view may fill the width up to about twice the height
			// fit. A landscape page in a portrait view may fill the height up to about twice the
			// width fit. For a 2000×1000 view and an 800×1600 page: width fit 2.5, height fit
			// 0.625, cap 2 × 1000 / 1600 = 1.25, so the page shows at 1000×2000.
			if (!isPairView()) {
				if (viewWidth > viewHeight) { // landscape
					if (!(imageWidth > imageHeight)) {
						widthSum = Math.min(widthSum, sharpFactor * viewHeight / imageHeight);
					} else {
						widthSum = Math.min(heightSum, widthSum);
					}
				} else { // portrait
					if (imageWidth > imageHeight) {
						widthSum = Math.min(heightSum, sharpFactor * viewWidth / imageWidth);
					} else {
						widthSum = Math.min(heightSum, widthSum);
					}
				}
			} else {
				// A pair is fit inside the view on both axes.
				widthSum = Math.min(heightSum, widthSum);
			}

			heightSum = widthSum;
		}

		// fitScale, fitScaleY and the scaled sizes describe zoom 1; the matrices below carry the
		// current zoom on top of them.
		fitScale = widthSum;
		fitScaleY = heightSum;
		scaledWidth = imageWidth * widthSum;
		scaledHeight = imageHeight * heightSum;
		widthSum *= zoom;
		heightSum *= zoom;
		imageMatrix.reset();
		imageMatrix.setScale(widthSum, heightSum);
		displayMatrix.reset();
		secondScale = 1.0F;
		// secondScale makes the second page as tall as the first.
		if (pairWidth > 0.0F && pageSlot.nextImage.bitmap.getHeight() > 0) {
			secondScale = imageHeight / pageSlot.nextImage.bitmap.getHeight();
		}

		displayMatrix.setScale(widthSum, secondScale * heightSum);
		// A saved pan offset, kept by a same-page reload, is restored, and the second page is
		// placed one first-page width plus the gap further right.
		if (savedX != null && savedY != null) {
			imageMatrix.postTranslate(savedX, savedY);
			if (pairWidth > 0.0F) {
				displayMatrix.postTranslate(savedX + scaledWidth * zoom + edgeMargin, savedY);
			}
		} else {
			// Without a saved offset the page is placed by computeOffsetX/Y, and the second page
			// starts right after the first.
			float offsetX = computeOffsetX(widthSum);
			imageMatrix.postTranslate(offsetX, computeOffsetY(heightSum));
			displayMatrix.postTranslate(computeTranslateX(offsetX, widthSum), computeOffsetY(heightSum));
		}
	}

	/**
	 * Re-lays out after a page load. With a bitmap it ends any arrow adjustment, picks the Paint
	 * color filter and fits the page. Zoom is reset for animated images and, when imageOptions bit
	 * 1 is clear, after a real page change, so a NO_DIRECTION reload keeps the zoom of a still
	 * image. Without a bitmap only the size and the buttons are refreshed.
	 */
	private void updateLayout() {
		if (result.bitmap != null) {
			clearArrowAdjust();
			applyColorFilter();
			layoutContent(isAnimatedGif() || (MainActivity.imageOptions & 1) == 0 && lastDirection > NO_DIRECTION);
		} else {
			invalidate();
			viewWidth = getWidth();
			viewHeight = getHeight();
			if (viewWidth == 0) return;
			updateArrowPosition(false);
			updateButtonVisibility();
		}
	}

	/**
	 * Switches to the info screen for the given code and also stops any slideshow.
	 */
	private void showError(int errorState) {
		this.errorState = errorState;
		ready = false;
		updateLayout();
		setPageNo(true);
		ImageViewActivity u1 = activity;
		if (u1.slideshow) {
			u1.slideshow = false;
			stopSlideshow();
		}

	}

	/**
	 * Mode 3 makes onDraw overlay the magnifier at touchPoint until the finger lifts.
	 */
	private void startMagnifier() {
		touchMode = 3;
		invalidate();
	}

	/**
	 * Moves a page taller than the view by one view height, or by the rest up to the edge, and
	 * returns true. It returns false at the edge, in mode 0 or when nothing overflows, so the
	 * caller pages instead. With a 1000 px view and 2500 px content (overflow 1500), going down
	 * from 0 moves to -1000, then by the remaining 500 to -1500. The next call returns false,
	 * since 1500 - 1500 = 0 is not below overscrollLimit (about -density).
	 */
	private boolean scrollVertical(boolean down) {
		int overflow = (int) (scaledHeight * zoom - viewHeight);
		if (overflow <= 0 || viewMode == 0) return false;

		imageMatrix.getValues(matrixValues);
		int curY = (int) matrixValues[Matrix.MTRANS_Y];
		if (!down && curY >= 0 || down && curY * -1 - overflow >= overscrollLimit) {
			return false;
		}

		if (!down) {
			if (curY + viewHeight < 0) {
				imageMatrix.postTranslate(0.0F, viewHeight);
				if (pairWidth > 0.0F) displayMatrix.postTranslate(0.0F, viewHeight);
			} else {
				float move = curY * -1;
				imageMatrix.postTranslate(0.0F, move);
				if (pairWidth > 0.0F) displayMatrix.postTranslate(0.0F, move);
			}
		} else {
			if (curY - viewHeight > overflow * -1) {
				imageMatrix.postTranslate(0.0F, -viewHeight);
				if (pairWidth > 0.0F) displayMatrix.postTranslate(0.0F, -viewHeight);
			} else {
				float move = (overflow + curY) * -1;
				imageMatrix.postTranslate(0.0F, move);
				if (pairWidth > 0.0F) displayMatrix.postTranslate(0.0F, move);
			}
		}

		savePosition();
		invalidate();
		setPageNo(true);
		return true;
	}

	static void addBookmark(final Activity activity, final Uri uri, final String fileName, final int lineIndex, final int sideIndex, final Runnable andThen) {
		final String pageInfo = activity.getString(ResourceIds.addbookmark) + "\n\n" + activity.getString(ResourceIds.lineno) + " " + AppUtils.getOrdinalLabel(activity, lineIndex + 1) + sideLabel(sideIndex) + "\n" + activity.getString(ResourceIds.file) + " " + fileName;
		final String bmKey = "bm-img-" + AppUtils.uriToPath(uri);
		final SharedPreferences pref = activity.getSharedPreferences("guelga-pref", 0);
		final String existingBookmarks = pref.getString(bmKey, null);
		RenameDialog inputDialog = new RenameDialog(activity, activity.getString(ResourceIds.bookmark), AppUtils.formatDoubleNewline(pageInfo), null) {
			@Override
			public void onNameConfirmed(String bookmarkName) {
				String entry;
				if (bookmarkName != null && bookmarkName.length() != 0) {
					entry = bookmarkName + "," + String.valueOf(lineIndex + 1) + ":" + sideIndex;
				} else {
					entry = "," + String.valueOf(lineIndex + 1) + ":" + sideIndex;
				}

				String value = existingBookmarks != null ? AppUtils.updateRecentList(existingBookmarks.split("\t"), entry, true) : entry;
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(bmKey, value);
				editor.apply();
				if (andThen != null) {
					andThen.run();
				} else {
					Toast.makeText(activity, ResourceIds.bookmarkadded, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onCancel() {
				// When the dialog reports cancelled, a help page is opened with an ACTION_VIEW
				// intent.
				if (cancelled) {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://guide.example/bookmark"));
					intent.setFlags(67174400);
					activity.startActivity(intent);
				}

			}
		};
		inputDialog.setDetail(activity.getString(ResourceIds.info));
		// Validation applies only when bookmarks already exist: a name containing a space is
		// rejected, as is a name equal to the text before the comma of an existing entry.
		inputDialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView errorView, String name) {
				if (existingBookmarks != null && name != null) {
					if (name.indexOf(32) >= 0) {
						errorView.setText(ResourceIds.invalidname5);
						return false;
					}

					String[] bookmarks = existingBookmarks.split("\t");
					int bookmarksLength = bookmarks.length;

					for (int j = 0; j < bookmarksLength; ++j) {
						String bookmark = bookmarks[j];
						if (name.equals(bookmark.substring(0, bookmark.indexOf(44)))) {
							errorView.setText(ResourceIds.invalidname2);
							return false;
						}
					}
				}

				return true;
			}
		});
		inputDialog.resizeDialog();
	}

	/**
	 * Clamps a single page's pan, e.g. after a pinch. Each overflowing axis is kept in [-(content
	 * - view), 0], and an axis that fits is re-centered with computeOffsetX/Y. It returns whether
	 * the matrix was rewritten, and re-centering counts as a change.
	 */
	private boolean clampTranslateY() {
		imageMatrix.getValues(matrixValues);
		float maxScrollX = scaledWidth * zoom - viewWidth;
		boolean changedX;
		if (maxScrollX > 0.0F) {
			float scrollXValue = matrixValues[Matrix.MTRANS_X];
			if (scrollXValue > 0.0F) {
				matrixValues[Matrix.MTRANS_X] = 0.0F;
				changedX = true;
			} else if (scrollXValue < -maxScrollX) {
				matrixValues[Matrix.MTRANS_X] = -maxScrollX;
				changedX = true;
			} else {
				changedX = false;
			}
		} else {
			matrixValues[Matrix.MTRANS_X] = computeOffsetX(zoom * fitScale);
			changedX = true;
		}

		boolean changed = true;
		float maxScrollY = scaledHeight * zoom - viewHeight;
		if (maxScrollY > 0.0F) {
			float scrollYValue = matrixValues[Matrix.MTRANS_Y];
			if (scrollYValue > 0.0F) {
				matrixValues[Matrix.MTRANS_Y] = 0.0F;
			} else if (scrollYValue < -maxScrollY) {
				matrixValues[Matrix.MTRANS_Y] = -maxScrollY;
			} else {
				changed = changedX;
			}
		} else {
			matrixValues[Matrix.MTRANS_Y] = computeOffsetY(zoom * fitScaleY);
		}

		if (changed) imageMatrix.setValues(matrixValues);

		return changed;
	}

	/**
	 * Bookmarks the shown page of an archive or PDF only; other sources get an info dialog. In a
	 * paired spread the page under the last touch is chosen, and the stored side is the current
	 * partIndex.
	 */
	static void bookmarkCurrent(ImageViewActivity activity, Activity a, Runnable andThen) {
		ContentSource content = activity.viewer.content;
		if (!AppUtils.isArchiveOrPdf(AppUtils.getFileExtension(content.getName()))) {
			new MessageDialog(a, a.getString(ResourceIds.info), a.getString(ResourceIds.notzip), false, false).resizeDialog();
			return;
		}

		int index = content.indexOf(activity.viewer.pageIndex);
		// An index at or past the size means there is no page to bookmark.
		if (index >= content.size()) {
			Toast.makeText(a, a.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}

		PageIndex pageIndex;
		if (activity.viewer.isPairView()) {
			ImageViewView view = activity.viewer;
			if (view.pageSlot.paired && view.isTouchOnSecond()) {
				index = content.indexOf(activity.viewer.pageSlot.secondPage);
				pageIndex = activity.viewer.pageSlot.secondPage;
			} else {
				index = content.indexOf(activity.viewer.pageSlot.firstPage);
				pageIndex = activity.viewer.pageSlot.firstPage;
			}
		} else {
			pageIndex = activity.viewer.pageIndex;
		}

		String imagePath = content.getPageName(pageIndex);
		addBookmark(a, content.getUri(), imagePath, index, activity.viewer.partIndex, andThen);
	}

	/**
	 * Pair version of clampTranslateY: the width covers both pages plus the gap, and displayMatrix
	 * is rebuilt from the clamped first-page values even when nothing moved.
	 */
	private boolean clampTranslateX() {
		imageMatrix.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		float scrollXMax = imageWidth * scale + scale * pairWidth + edgeMargin - viewWidth;
		boolean changedX;
		if (scrollXMax > 0.0F) {
			float scrollXValue = matrixValues[Matrix.MTRANS_X];
			if (scrollXValue > 0.0F) {
				matrixValues[Matrix.MTRANS_X] = 0.0F;
				changedX = true;
			} else if (scrollXValue < -scrollXMax) {
				matrixValues[Matrix.MTRANS_X] = -scrollXMax;
				changedX = true;
			} else {
				changedX = false;
			}
		} else {
			matrixValues[Matrix.MTRANS_X] = computeOffsetX(zoom * fitScale);
			changedX = true;
		}

		boolean translateNeedAdjust = true;
		float scrollYMax = scaledHeight * zoom - viewHeight;
		if (scrollYMax > 0.0F) {
			float scrollYValue = matrixValues[Matrix.MTRANS_Y];
			if (scrollYValue > 0.0F) {
				matrixValues[Matrix.MTRANS_Y] = 0.0F;
			} else if (scrollYValue < -scrollYMax) {
				matrixValues[Matrix.MTRANS_Y] = -scrollYMax;
			} else {
				translateNeedAdjust = changedX;
			}
		} else {
			matrixValues[Matrix.MTRANS_Y] = computeOffsetY(zoom * fitScaleY);
		}

		if (translateNeedAdjust) imageMatrix.setValues(matrixValues);

		// the second page starts right after the first one
		matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X] * imageWidth + edgeMargin;
		matrixValues[Matrix.MSCALE_Y] *= secondScale;
		displayMatrix.setValues(matrixValues);

		return translateNeedAdjust;
	}

	/**
	 * Replaces a page bitmap with its filtered copy for color modes 5 and 6 and releases the
	 * original; when filtering returns null, the original stays and a toast reports it.
	 */
	private void applyFilter(ContentSource.ImageItem frame) {
		Bitmap original = frame.bitmap;
		Bitmap filtered = colorFilterHelper.filter(original, false);
		if (filtered == null) {
			Toast.makeText(activity, ResourceIds.filter_error, Toast.LENGTH_SHORT).show();
			return;
		}

		frame.bitmap = filtered;
		BitmapDocument.releaseBitmap(original, frame.rotation);
		frame.rotation = 60;
	}

	/**
	 * Tile counterpart of applyFilter; the original goes back to BitmapPool2, and the result tells
	 * updateTile and setFilter whether tile.index may be updated.
	 */
	private boolean applyFilterToTile(BitmapTile tile) {
		Bitmap original = tile.bitmap;
		Bitmap filtered = colorFilterHelper.filter(original, true);
		if (filtered == null) {
			Toast.makeText(activity, ResourceIds.filter_error, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			tile.bitmap = filtered;
			BitmapPool2.recycle(original);
			return true;
		}
	}

	/**
	 * x of the second page of a pair: the first page's x plus its scaled width plus the gap.
	 */
	private float computeTranslateX(float baseX, float zoomValue) {
		return baseX + zoomValue * imageWidth + edgeMargin;
	}

	/**
	 * Horizontal start of the page(s) at a given scale. Content narrower than the view is
	 * centered. A wider pair is left-aligned unless arrangeImage > 0, which centers it; a wider
	 * single page in modes ≤ 0 is handled the same way. Mode 2 shows the right end when paging
	 * forward, and other positive modes show the right end only when paging back. With a 1000 px
	 * view and a 1600 px page, the right end means x = -600.
	 */
	private float computeOffsetX(float pageImageWidth) {
		if (pairWidth > 0.0F) {
			if (MainActivity.arrangeImage <= 0 && !((imageWidth + pairWidth) * pageImageWidth + edgeMargin < viewWidth)) {
				return 0.0F;
			}
			return (viewWidth - (pageImageWidth * (imageWidth + pairWidth) + edgeMargin)) / 2.0F;
		} else {
			float freeWidth = viewWidth - pageImageWidth * imageWidth;
			if (freeWidth > 0.0F) {
				return freeWidth / 2.0F;
			} else if (viewMode <= 0) {
				return MainActivity.arrangeImage > 0 ? freeWidth / 2.0F : 0.0F;
			} else if (2 == viewMode) {
				return lastDirection <= 0 ? 0.0F : freeWidth;
			} else {
				return lastDirection < 0 ? freeWidth : 0.0F;
			}
		}
	}

	/**
	 * Vertical start: shorter content is centered and taller content starts at its top, except
	 * that modes ≤ 0 with arrangeImage > 0 center it even when taller, giving a negative offset.
	 */
	private float computeOffsetY(float pageImageHeight) {
		float viewHeightDiff = viewHeight - pageImageHeight * imageHeight;
		if (viewMode <= 0 && MainActivity.arrangeImage > 0) {
			return viewHeightDiff / 2.0F;
		} else {
			return Math.max(0.0F, viewHeightDiff) / 2.0F;
		}
	}

	/**
	 * Builds the saved-position line: "v3:" and the path, a tab, then page index text/range
	 * start/range end/page number or "-". Then come a tab, mode:part, a tab, the percent, a tab
	 * and the crop settings. It returns null without a URI or page. A missing local file also
	 * gives null; for a server path it is kept unless removeMissing is set, which drops its
	 * bookmarks and gives null. Percent is the 1-based page times 100 over the size, e.g. page 5
	 * of 20 gives 25.
	 */
	static String buildSaveInfo(ContentSource dataSource, PageIndex pageIndex, int partIndex, int mode, int pageNumber, boolean relativePath, boolean removeMissing) {
		Uri uri = dataSource.getUri();
		if (uri != null && pageIndex != null) {
			int size = dataSource.size();
			String path;
			if ("file".equals(uri.getScheme())) {
				path = uri.getPath();
				if (!new File(path).exists()) {
					if (!PathUtil.isServerPath(dataSource.getContext(), path)) {
						return null;
					}

					if (removeMissing) {
						MainActivity.removeBookmarks(dataSource.getContext().getSharedPreferences("guelga-pref", 0), path, false);
						return null;
					}
				}
			} else {
				path = uri.toString();
			}

			String percentStr = "0";
			String[] relParts = new String[] {"0", "0"};
			int number;
			// Archive sources (kind 1) report a "start/end" range text; with a negative pageNumber
			// the percent counts from the default page plus the range's second field.
			if (dataSource.getKind() == 1) {
				relParts = dataSource.getRangeText().split("/");
				if (size != 0) {
					number = pageNumber < 0 ? dataSource.getDefaultPage() + Integer.parseInt(relParts[1]) + 1 : pageNumber + 1;
					percentStr = String.valueOf(number * 100 / size);
				}
			} else if (size != 0) {
				number = pageNumber < 0 ? dataSource.indexOf(pageIndex) + 1 : pageNumber + 1;
				percentStr = String.valueOf(number * 100 / size);
			}

			String trailingVal = pageNumber >= 0 ? String.valueOf(pageNumber) : "-";
			return "v3:" + path + "\t" + pageIndex.format(relativePath) + "/" + relParts[0] + "/" + relParts[1] + "/" + trailingVal + "\t" + mode + ":" + partIndex + "\t" + percentStr + "\t" + CropImageActivity.cropLeft + ":" + CropImageActivity.cropTop + ":" + CropImageActivity.cropRight + ":" + CropImageActivity.cropBottom + ":" + CropImageActivity.cropCenter + ":" + CropImageActivity.fixRateOn;
		} else {
			return null;
		}
	}

	/**
	 * Stores the current translation so that fitImage restores it on the next layout.
	 */
	private void savePosition() {
		imageMatrix.getValues(matrixValues);
		savedX = matrixValues[Matrix.MTRANS_X];
		savedY = matrixValues[Matrix.MTRANS_Y];
	}

	/**
	 * Steps one page and stays put at either end, always returning to the whole page (part 0).
	 */
	private void moveToPage(boolean forward, int currentLabelIndex) {
		if (forward && currentLabelIndex + 1 < content.size()) {
			pageIndex = content.get(currentLabelIndex + 1);
		} else if (!forward && currentLabelIndex > 0) {
			pageIndex = content.get(currentLabelIndex - 1);
		} else {
			pageIndex = content.get(currentLabelIndex);
		}

		partIndex = 0;
	}

	/**
	 * Fast-skip loop and its end. Until done, while a page remains in the skip direction, it runs
	 * sleepAction and then fastSkipAction through AppUtils.runAsyncTask, and the new page's onDraw
	 * calls this again. When done or at the end, it hides the skip icon. A paused slideshow
	 * restarts its countdown, unless keepStopped is set or the last page is reached, in which case
	 * the slideshow stops.
	 */
	private void advanceSlide(boolean done, boolean keepStopped) {
		if (!done && (!fastSkipForward || content.indexOf(pageIndex) < content.size() - 1) && (fastSkipForward || content.indexOf(pageIndex) != 0)) {
			AppUtils.runAsyncTask(sleepAction, fastSkipAction, activity);
			return;
		}

		touchMode = 0;
		if (fastSkipView != null) {
			fastSkipView.setVisibility(View.GONE);
		}

		if (activity.slideshow && autoSlideRunning) {
			if (!keepStopped && content.indexOf(pageIndex) < content.size() - 1) {
				startSlideTimer();
			} else {
				activity.slideshow = false;
				stopSlideshow();
			}
		}
	}

	/**
	 * Chooses the neighbour page in portrait split modes -2 and -4 from each page's position
	 * Position 0 pages and odd/even parity decide whether one
	 * or two entries are skipped. Returns null past the end going forward, or before index 0 going
	 * back.
	 */
	private PageIndex findNeighborPage(boolean forward, PageIndex basePage, int currentLabelIndex) {
		int position = basePage.major;
		int target;
		if (forward) {
			// Forward from a position-0 page goes two entries ahead if that entry's position is
			// non-zero, else to the next entry; when two ahead equals the size it goes to the next
			// entry, and beyond that it returns null.
			if (position == 0) {
				int skip = currentLabelIndex + 2;
				if (skip != content.size()) {
					if (skip >= content.size()) return null;

					PageIndex next = content.get(skip);
					if ((next.major) != 0) return next;
				}

				target = currentLabelIndex + 1;
			} else if (position % 2 == 0) {
				// Forward from an even non-zero position moves to the previous entry.
				target = currentLabelIndex - 1;
			} else {
				// Forward from an odd position goes to i+1 when its position is 0. Otherwise it
				// goes to i+3 when i+2 and i+3 both have non-zero positions, and to i+2 in the
				// other cases. When i+3 equals the size it goes to i+2, and beyond that it returns
				// null.
				int skip = currentLabelIndex + 3;
				if (skip != content.size()) {
					if (skip < content.size()) {
						PageIndex next = content.get(currentLabelIndex + 1);
						if ((next.major) != 0) {
							next = content.get(currentLabelIndex + 2);
							if ((next.major) != 0) {
								PageIndex next3 = content.get(skip);
								if ((next3.major) != 0) {
									return next3;
								}
							}
						}

						return next;
					}

					return null;
				}

				target = currentLabelIndex + 2;
			}
		} else if (position != 0) {
			// Backward from a non-zero position other than 2, one candidate is tried first: three
			// back for even positions, one ahead for odd ones, taken when its position is
			// non-zero; otherwise it goes two back.
			if (position != 2) {
				if (position % 2 == 0) {
					PageIndex prev = content.get(currentLabelIndex - 3);
					if ((prev.major) != 0) return prev;
				} else if (currentLabelIndex + 1 != content.size()) {
					PageIndex next = content.get(currentLabelIndex + 1);
					if ((next.major) != 0) return next;
				}
			}

			target = currentLabelIndex - 2;
		} else {
			// Backward from position 0 gives null at index 0, the previous entry when its position
			// is odd or nothing lies two back, and two back otherwise.
			if (currentLabelIndex - 1 < 0) return null;

			PageIndex prev = content.get(currentLabelIndex - 1);
			target = currentLabelIndex - 2;
			if ((prev.major) % 2 != 0 || target < 0) {
				return prev;
			}
		}

		return content.get(target);
	}

	/**
	 * The positive button opens the paging preference popup with the current window width; the
	 * neutral button opens a help page with ACTION_VIEW.
	 */
	private void showNeedArrowDialog() {
		new MessageDialog(activity, activity.getString(ResourceIds.arrowsetting), activity.getString(ResourceIds.needarrow), activity.getString(ResourceIds.showsetting), activity.getString(ResourceIds.info)) {
			@Override
			public void onDismissed() {
				if (neutralClicked) {
					Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("https://guide.example/arrows"));
					intent2.setFlags(67174400);
					ImageViewView.this.activity.startActivity(intent2);
				}

			}

			@Override
			public void onConfirmed() {
				ImageViewActivity owner = ImageViewView.this.activity;
				Intent intent2 = new Intent(owner, PrefActivity.class);
				intent2.putExtra("popup", "dorvitra_paging3");
				intent2.putExtra("class", "ImageViewActivity");
				intent2.putExtra("width", owner.getWindow().getDecorView().getWidth());
				intent2.setFlags(67174400);
				owner.startActivity(intent2);
			}
		}.resizeDialog();
	}

	/**
	 * Handles reaching the end. A negative closeButtonAction with no next file closes at once: -2
	 * first resets the page to the source default and leaves pendingCleanup unset, and other
	 * values set it. A positive action on a local non-archive file, or action 2 on any local file,
	 * goes to ImageDeleteTask. With nextFile a dialog offers closing or continuing; otherwise a
	 * dialog offers closing or the file options. Apart from the immediate close, any running
	 * slideshow is stopped at the end.
	 */
	void handleFileEnd(boolean allowClose, final Runnable nextFile) {
		if (dialogShowing) return;
		dialogShowing = true;

		final Uri contentUri = content.getUri();
		int endAction = MainActivity.closeButtonAction;
		if (endAction < 0 && nextFile == null) {
			if (allowClose) {
				if (endAction == -2) {
					pageIndex.major = content.getDefaultPage();
					pageIndex.minor = 0;
					finishWithResult(contentUri, false);
				} else {
					finishWithResult(contentUri, true);
				}
			}
			return;
		}

		final boolean autoNext = (MainActivity.touchFlags & 8) != 0;
		String filePath = contentUri.getPath();
		File file = new File(filePath);
		final boolean zipFile = content.getKind() == 1;
		if ("file".equalsIgnoreCase(contentUri.getScheme()) && (!zipFile || MainActivity.closeButtonAction == 2) && MainActivity.closeButtonAction > 0 && nextFile == null) {
			new ImageDeleteTask(this, activity, file, autoNext, contentUri, file, zipFile).applyDialogSize();
		} else if (nextFile != null) {
			final boolean wasRunning = activity.slideshow;
			// wasRunning is captured before the stop at the end of this method, so choosing to
			// continue can restart the slideshow.
			MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.fileclose), activity.getString(ResourceIds.islast3), activity.getString(ResourceIds.closefile), false, true, false, activity.getString(ResourceIds.continue2), autoNext) {
				@Override
				public void onConfirmed() {
					ImageViewView.this.finishWithResult(contentUri, false);
					ImageViewView.this.dialogShowing = false;
				}

				@Override
				public void onDismissed() {
					if (neutralClicked) {
						nextFile.run();
						if (wasRunning) {
							ImageViewView.this.activity.slideshow = true;
							ImageViewView.this.startSlide();
						}
					}

					ImageViewView.this.dialogShowing = false;
				}
			};
			dialog.onReady();
			dialog.resizeDialog();
		} else {
			int positiveText;
			int neutralText;
			if (MainActivity.nextAlgorithm > 0) {
				positiveText = ResourceIds.closefile2;
				neutralText = ResourceIds.setup2;
			} else {
				positiveText = ResourceIds.closefile;
				neutralText = ResourceIds.setup;
			}
			new MessageDialog(activity, activity.getString(ResourceIds.fileclose), activity.getString(ResourceIds.islast), activity.getString(positiveText), false, true, false, activity.getString(neutralText), autoNext) {
				@Override
				public void onConfirmed() {
					ImageViewView.this.finishWithResult(contentUri, true);
					ImageViewView.this.dialogShowing = false;
				}

				@Override
				public void onDismissed() {
					if (neutralClicked) {
						FileActionDialog.showOptionsDialog(ImageViewView.this.activity, zipFile);
					}

					ImageViewView.this.dialogShowing = false;
				}
			}.resizeDialog();
		}

		if (activity.slideshow) {
			activity.slideshow = false;
			stopSlideshow();
		}
	}

	/**
	 * Rebuilds the battery icon from the two background colors; a null icon hides the view.
	 */
	void updateBatteryIcon() {
		thumbnail = IconCache.composeBatteryIcon(activity, ImageViewActivity.backgroundColor(), MainActivity.backgroundColor);
		if (thumbnail == null) {
			activity.batteryIcon.setVisibility(View.GONE);
		} else {
			activity.batteryIcon.setVisibility(View.VISIBLE);
			activity.batteryIcon.setImageBitmap(thumbnail);
		}
	}

	/**
	 * Shows the action menu, stopping any slideshow first. When ready it lists bookmark, arrows,
	 * slideshow (or color settings when the second byte of menuButton is 2 or 3) and a last item.
	 * When not ready it lists only arrows and the last item. info makes the last item open the
	 * options menu; otherwise it opens the help post.
	 */
	void showMenuDialog(final boolean info) {
		if (activity.slideshow) {
			activity.slideshow = false;
			stopSlideshow();
		}

		Resources res = activity.getResources();
		String[] text;
		Bitmap[] icon;
		boolean autoSplit = false;
		if ((MainActivity.menuButton >> 8 & 0xff) == 2 || (MainActivity.menuButton >> 8 & 0xff) == 3) {
			autoSplit = true;
		}

		if (ready) {
			text = new String[4];
			text[0] = activity.getString(ResourceIds.selectact1);
			if (autoSplit) {
				if (info) {
					text[1] = activity.getString(ResourceIds.selectact2);
					text[2] = activity.getString(ResourceIds.colorsettings);
					text[3] = activity.getString(ResourceIds.showmenu);
					icon = new Bitmap[] {IconCache.getBookmarkMenuBitmap(res), IconCache.getArrowsBitmap(res), IconCache.getColorBitmap(res), IconCache.getMenuBitmap(res)};
				} else {
					text[1] = activity.getString(ResourceIds.selectact2);
					text[2] = activity.getString(ResourceIds.colorsettings);
					text[3] = activity.getString(ResourceIds.info);
					icon = new Bitmap[] {IconCache.getBookmarkMenuBitmap(res), IconCache.getArrowsBitmap(res), IconCache.getColorBitmap(res), IconCache.getHelpBitmap(res)};
				}
			} else if (info) {
				text[1] = activity.getString(ResourceIds.selectact2);
				text[2] = activity.getString(ResourceIds.slide);
				text[3] = activity.getString(ResourceIds.showmenu);
				icon = new Bitmap[] {IconCache.getBookmarkMenuBitmap(res), IconCache.getArrowsBitmap(res), IconCache.getSlideshowBitmap(res), IconCache.getMenuBitmap(res)};
			} else {
				text[1] = activity.getString(ResourceIds.selectact2);
				text[2] = activity.getString(ResourceIds.slide);
				text[3] = activity.getString(ResourceIds.info);
				icon = new Bitmap[] {IconCache.getBookmarkMenuBitmap(res), IconCache.getArrowsBitmap(res), IconCache.getSlideshowBitmap(res), IconCache.getHelpBitmap(res)};
			}
		} else {
			text = new String[2];
			text[0] = activity.getString(ResourceIds.selectact2);
			if (info) {
				text[1] = activity.getString(ResourceIds.showmenu);
				icon = new Bitmap[] {IconCache.getArrowsBitmap(res), IconCache.getMenuBitmap(res)};
			} else {
				text[1] = activity.getString(ResourceIds.info);
				icon = new Bitmap[] {IconCache.getArrowsBitmap(res), IconCache.getHelpBitmap(res)};
			}
		}

		final boolean finalAutoSplit = autoSplit;
		new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), text, icon) {
			@Override
			public void onItemSelected() {
				// Indices depend on which list was built above, so the ready and not-ready cases
				// are decoded separately; the last item without info falls through to
				// openBlogPostFor.
				ImageViewView view = ImageViewView.this;
				if (view.ready) {
					int index = selectedIndex;
					if (index == 0) {
						ImageViewActivity u1 = view.activity;
						ImageViewView.bookmarkCurrent(u1, u1, null);
						return;
					}

					if (index == 1) {
						if (view.activity.hasArrows()) {
							if (!view.adjustingArrows) {
								ImageViewActivity u5 = view.activity;
								ImageViewView.showArrowOptions(u5, view, u5.prevButton, u5.nextButton, u5.buttonsBar);
								return;
							}

							view.resumeSlide();
							return;
						}

						view.showNeedArrowDialog();
						return;
					}

					if (index == 2) {
						if (finalAutoSplit) {
							view.activity.openColorSetup();
							return;
						}

						new SlideshowDialog(view.activity, false, false, ResourceIds.slide_desc, view.getCurrentLabel()).sizeDialog();
						return;
					}

					if (index != 3) {
						return;
					}

					if (info) {
						view.activity.showOpt(null);
						return;
					}
				} else {
					int index = selectedIndex;
					if (index == 0) {
						if (view.activity.hasArrows()) {
							if (!view.adjustingArrows) {
								ImageViewActivity u5 = view.activity;
								ImageViewView.showArrowOptions(u5, view, u5.prevButton, u5.nextButton, u5.buttonsBar);
								return;
							}

							view.resumeSlide();
							return;
						}

						view.showNeedArrowDialog();
						return;
					}

					if (index != 1) {
						return;
					}

					if (info) {
						view.activity.showOpt(null);
						return;
					}
				}

				ImageViewActivity.openBlogPostFor(view.activity);
			}
		}.show();
	}

	/**
	 * Moves the arrow bar so its middle follows the finger, at least 10 px from the bottom and the
	 * top. It then adds the ad container height and stores the margin in ten-thousandths of the
	 * view height. In a 2000 px view with a 100 px bar and the finger at y 500, the margin is 2000
	 * - 550 = 1450, stored as 7250.
	 */
	void updateSlideBar(int touchY) {
		int barHeight = activity.buttonsBar.getHeight();
		RelativeLayout.LayoutParams barLayoutParams = (RelativeLayout.LayoutParams) activity.buttonsBar.getLayoutParams();
		int maxBottom = viewHeight - (barHeight + 10);
		int proposedBottom = viewHeight - (touchY + barHeight / 2);
		int newBottomMargin = Math.max(10, Math.min(maxBottom, proposedBottom));
		if (activity.adHelper != null) {
			newBottomMargin += activity.adHelper.getContainerHeight();
		}

		barLayoutParams.bottomMargin = newBottomMargin;
		activity.buttonsBar.setLayoutParams(barLayoutParams);
		activity.lastArrow = newBottomMargin * 10000 / viewHeight;
		activity.saveState();
	}

	/**
	 * The second page starts at displayMatrix's x translation, so a touch at or right of it is on
	 * that page.
	 */
	boolean isTouchOnSecond() {
		if (touchPoint == null) return false;
		displayMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MTRANS_X] <= touchPoint.x;
	}

	/**
	 * Hides the timer bar and turns the countdown and the slideshow off; the stop toast appears
	 * only if activity.slideshow is still set when this is called and start/end notices are on.
	 */
	void stopSlideshow() {
		if (timerBar != null) timerBar.setVisibility(View.GONE);
		if (activity.slideshow && (MainActivity.showStartEnd & 0xff) > 0) {
			Toast.makeText(activity, ResourceIds.slide_stop, Toast.LENGTH_SHORT).show();
		}

		slideTimerOn = false;
		activity.slideshow = false;
	}

	/**
	 * Returns the file path, plus the last page's name for archives, to the caller with RESULT_OK
	 * (-1) and finishes; preserveTransition sets pendingCleanup, so closeContent later calls
	 * BackupUtils.deleteLocalFile.
	 */
	void finishWithResult(Uri lastUri, boolean preserveTransition) {
		if (preserveTransition) {
			pendingCleanup = true;
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("file", lastUri.getPath());
		if (content.getKind() == 1) {
			PageIndex lastPageIndex = content.get(content.size() - 1);
			resultIntent.putExtra("lastfile", content.getPageName(lastPageIndex));
		}

		if (autoNextMode == 4) {
			resultIntent.putExtra("autonext", 4);
		}

		resultIntent.putExtra("viewer", "image");
		resultIntent.putExtra("closed", true);
		activity.setResult(-1, resultIntent);
		activity.finish();
	}

	/**
	 * Re-picks the page a spread starts from when reselecting. In mode -2, a position-0 page, the
	 * last page, or a page followed by position 0 stays; otherwise an odd position moves to the
	 * next page and an even one to the previous. In mode -4 the last page stays; an even position
	 * moves to the next page, position 1 stays, and other odd positions move to the previous.
	 */
	PageIndex resolveSplitPage(PageIndex page, int realPage) {
		if (viewMode == -2) {
			int pos = page.major;
			if (pos == 0) return page;

			if (realPage + 1 == content.size()) return page;

			PageIndex next = content.get(realPage + 1);
			if ((next.major) == 0) return page;

			return pos % 2 == 1 ? next : content.get(realPage - 1);
		} else if (viewMode == -4) {
			if (realPage + 1 == content.size()) return page;

			int pos = page.major;
			return pos % 2 == 0 ? content.get(realPage + 1) : (pos == 1 ? page : content.get(realPage - 1));
		} else {
			return page;
		}
	}

	/**
	 * Releases the shown bitmap(s), closes the source and, with pendingCleanup, removes the local
	 * copy; the long-press message is dropped even without content.
	 */
	void closeContent() {
		if (content != null) {
			if (isPairView() && pageSlot.paired) {
				pageSlot.clear(true);
			} else {
				result.takeBitmap();
			}

			result.release();
			content.close();
			if (pendingCleanup) {
				BackupUtils.deleteLocalFile(content.getUri(), activity);
			}
		}

		handler.removeMessages(2);
	}

	ContentSource.ImageItem loadRegionBitmap(int index, int flags, int width, int height) {
		ContentSource dataSource = this.content;
		return dataSource.loadRegion(dataSource.get(index), width, height, flags);
	}

	/**
	 * Installs a new source and resets per-source state. Thresholds scale with density: at density
	 * 2 a swipe needs 60 px, the slop is 10 px, overscrollLimit is -2 and the pair gap 4 px. mode
	 * % 10 keeps the last digit, e.g. 13 gives 3, while checkPageCount receives the full mode.
	 * Color modes 5 and 6 install a bitmap filter, and other modes clear it.
	 */
	void setContent(ContentSource dataSource, PageIndex pageIndex, int mode, int partIndex, boolean pendingFit) {
		if ((MainActivity.recentFileFlags & 0x10000000) != 0) {
			// recentFileFlags bit 0x10000000 forces a software layer (type 1).
			this.setLayerType(1, null);
			this.layerType = 1;
		} else {
			this.layerType = this.getLayerType();
		}

		this.content = dataSource;
		this.singleArchive = dataSource.getKind() == 1 && this.content.getContentType() % 100 == 0;
		setZoomMax(MainActivity.imageOptions);
		this.viewMode = mode % 10;
		this.pageIndex = pageIndex;
		this.partIndex = partIndex;
		this.pendingFit = pendingFit;
		this.swipeThreshold = (int) (30.0F * this.density);
		this.touchSlop = (int) (5.0F * this.density);
		this.overscrollLimit = Math.round(this.density * -1.0F);
		this.edgeMargin = (int) (this.density * 2.0F);
		if (this.pageIndex != null) {
			this.activity.positionUnknown = this.pageIndex.major < 0;
			this.partIndex = checkPageCount(this.pageIndex, this.partIndex, this.content,
					this.activity, mode);
		}

		int colorFilter = MainActivity.invert;
		if ((colorFilter & 0xff) != 5 && (colorFilter & 0xff) != 6) {
			this.setFilter(null, false);
		} else {
			this.setFilter(ColorSetupActivity2.createFilter(colorFilter & 0xff), false);
		}

		this.activity.updateViews();
		this.updateBatteryIcon();
	}

	/**
	 * Reads the view and bitmap sizes and fits the page; with needReopen it only drops ready.
	 * resetZoom returns to zoom 1, warning once when an animated image was zoomed. A failing
	 * fitImage is retried once after a garbage-collection request.
	 */
	void layoutContent(boolean resetZoom) {
		if (resetZoom) {
			if (this.isAnimatedGif() && this.zoom != 1.0F && !this.warnedGif) {
				this.warnedGif = true;
				Context context = this.activity;
				Toast.makeText(context, context.getString(ResourceIds.animatedgif_error2)
						.replace("{0}", this.activity.getString(ResourceIds.enlargeimage)), Toast.LENGTH_SHORT).show();
			}

			this.zoom = 1.0F;
		}

		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();
		if (this.needReopen) {
			this.ready = false;
			this.activity.showAnimation(null);
		} else {
			Bitmap bitmap = this.result.bitmap;
			if (bitmap == null) {
				return;
			}

			this.imageWidth = (float) bitmap.getWidth();
			this.imageHeight = (float) this.result.bitmap.getHeight();
			float value;
			if (this.isPairView() && this.pageSlot.paired) {
				value = (float) this.pageSlot.nextImage.bitmap.getWidth();
			} else {
				value = 0.0F;
			}

			this.pairWidth = value;

			try {
				this.fitImage();
			} catch (Throwable ex) {
				System.gc();
				this.fitImage();
			}
		}

		this.invalidate();
	}

	/**
	 * Shows the timer bar and starts the first slide. The interval is the low byte of applyTheme
	 * in seconds, tracked in tenths, so 5 s gives a bar maximum of 49.
	 */
	void startSlide() {
		if (timerBar == null) {
			timerBar = (ProgressBar) activity.findViewById(ViewIds.timer);
		}

		timerBar.setVisibility(View.VISIBLE);
		timerBar.setMax((MainActivity.applyTheme & 0xff) * 10 - 1);
		if ((MainActivity.showStartEnd & 0xff) > 0) {
			Toast.makeText(activity, ResourceIds.slide_start, Toast.LENGTH_SHORT).show();
		}

		startSlideTimer();
	}

	/**
	 * Animated images play only in modes below 3 and on the whole page.
	 */
	boolean isAnimatedGif() {
		return result.isAnimated() && viewMode < 3 && partIndex == 0;
	}

	/**
	 * True when a page wider than the view is scrolled so that its midpoint lies left of the
	 * view's midpoint, so mostly its right part shows. With a 1000 px view, a 1600 px page at x =
	 * -600 gives -600 + 800 = 200 < 500, so true.
	 */
	boolean isLeftAligned() {
		boolean aligned = false;
		int shownWidth = (int) (scaledWidth * zoom);
		if (shownWidth > viewWidth) {
			imageMatrix.getValues(matrixValues);
			if (matrixValues[Matrix.MTRANS_X] + shownWidth / 2 < viewWidth / 2) {
				aligned = true;
			}
		}

		return aligned;
	}

	/**
	 * Page indicator. Percent mode 4 gives one decimal from integer math: page 3 of 7 is 3000 / 7
	 * = 428, shown as "42.8%", and the last page is exactly "100%". Otherwise it shows "n/total",
	 * or "a-b/total" for a paired spread, and modes above 2 append L or R. An empty source shows
	 * dashes.
	 */
	String buildPageText(int percentMode) {
		if (content.size() == 0) {
			return percentMode == 4 ? "-%" : "-/-";
		} else {
			String side = viewMode > 2 ? sideLabel(partIndex) : "";
			if (pageIndex != null) {
				if (percentMode == 4) {
					int done = getPageNo();
					if (done == content.size()) {
						return "100" + side + "%";
					}
					return done * 1000 / content.size() / 10.0F + side + "%";
				} else if (isPairView()) {
					if (pageSlot.paired) {
						return content.indexOf(pageSlot.firstPage) + 1 + "-" + (content.indexOf(pageSlot.secondPage) + 1) + "/" + content.size();
					} else {
						return content.indexOf(pageSlot.firstPage) + 1 + "/" + content.size();
					}
				} else {
					return content.indexOf(pageIndex) + 1 + side + "/" + content.size();
				}
			} else {
				return percentMode == 4 ? "-%" : "-/" + content.size();
			}
		}
	}

	/**
	 * Pair view needs a negative mode and either a landscape view or recentFileFlags bit 0x400000.
	 */
	boolean isPairView() {
		return viewMode < 0 && (viewWidth > viewHeight || (MainActivity.recentFileFlags & 0x400000) != 0);
	}

	boolean isBusy() {
		return busy;
	}

	/**
	 * Places the arrow bar from lastArrow, kept in ten-thousandths of the view height; a negative
	 * value means unset, which centers the bar and stores about 5000. force applies this even
	 * without arrows.
	 */
	void updateArrowPosition(boolean force) {
		if (this.activity.hasArrows() || force) {
			ImageViewActivity activity = this.activity;
			int position = activity.lastArrow;
			int value;
			if (position < 0) {
				value = viewHeight / 2;
				activity.lastArrow = value * 10000 / viewHeight;
			} else {
				value = position * viewHeight / 10000;
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.buttonsBar.getLayoutParams();
			params.bottomMargin = value;
			this.activity.buttonsBar.setLayoutParams(params);
		}

	}

	/**
	 * Loads the page at pageIndex (moved by direction in pair view) and then chooses between a
	 * ready page and the info screen. It shares the object lock with goNext and goPrevious, and
	 * busy is set during the load so that touches are swallowed.
	 */
	synchronized void showPage(int direction) {
		activity.showAnimation(null);
		if (this.content == null) return;
		lastDirection = direction;
		if (!this.needReopen) {
			if (this.isPairView()) {
				// Pair view: both old bitmaps are released before the slot moves and drawRegion
				// fills it again; result then points at slot.image.
				ContentSource.ImageItem tempResult = this.pageSlot.image;
				if (tempResult != null) {
					BitmapDocument.releaseBitmap(tempResult.takeBitmap(), this.pageSlot.image.rotation);
					this.pageSlot.image.release();
				}

				tempResult = this.pageSlot.nextImage;
				if (tempResult != null) {
					BitmapDocument.releaseBitmap(tempResult.takeBitmap(), this.pageSlot.nextImage.rotation);
					this.pageSlot.nextImage.release();
				}

				try {
					this.busy = true;
					this.result.release();
					releaseCachedTile();

					if (direction != NO_DIRECTION) {
						this.pageSlot.move(direction, this.pageIndex);
					}

					this.content.drawRegion(pageSlot, viewWidth, viewHeight, viewMode);
					ContentSource.PageListener slot = this.pageSlot;
					if (slot.image != null) {
						result = slot.image;
					}

					this.pageIndex = slot.firstPage;
				} finally {
					this.busy = false;
				}
			} else {
				// Single page: the old bitmap is taken out of result first and released in
				// finally, after the new one has loaded. A real direction swaps in the new item;
				// NO_DIRECTION copies bitmap, rotation and state into the existing one.
				Bitmap savedBitmap = this.result.takeBitmap();
				int oldTag = this.result.rotation;

				try {
					this.busy = true;
					// The part index is combined with the crop flags, which are non-zero only for
					// modes 0 to 2.
					ContentSource.ImageItem newResult = this.content.loadRegion(this.pageIndex, this.viewWidth,
							this.viewHeight, this.partIndex | this.partFlags(this.viewMode));
					if (newResult != null) {
						if (direction != NO_DIRECTION) {
							this.result.release();
							releaseCachedTile();
							this.result = newResult;
						} else {
							this.result.bitmap = newResult.bitmap;
							this.result.rotation = newResult.rotation;
							this.result.state = newResult.state;
							newResult.release();
						}
					} else {
						this.result.release();
						this.releaseCachedTile();
					}
				} finally {
					this.busy = false;
					BitmapDocument.releaseBitmap(savedBitmap, oldTag);
				}
			}
		} else {
			this.result.release();
			releaseCachedTile();
		}

		// A same-page reload keeps the pan offset; any real move lets fitImage place the page
		// fresh.
		if (direction == NO_DIRECTION) {
			savePosition();
		} else {
			resetSavedPosition();
		}

		// State 3, or a bitmap larger than the hardware limit, ends at the bottom with error 3.
		if (this.result.state != 3 && fitsBitmapMax(this.result)) {
			if (this.result.bitmap != null && !this.needReopen) {
				this.ready = true;
				// For an animated image, a non-zero state is reported once and cleared; otherwise
				// the pair-view and bitmap-filter limits are warned about, each once.
				if (this.isAnimatedGif()) {
					if (this.result.state > 0) {
						Toast.makeText(this.activity, ResourceIds.gifani_error, Toast.LENGTH_SHORT).show();
						this.result.state = 0;
					} else {
						Toast toast;
						if (this.isPairView() && !this.warnedSplitAni) {
							this.warnedSplitAni = true;
							toast = Toast.makeText(this.activity, ResourceIds.animatedgif_error3, Toast.LENGTH_SHORT);
							toast.show();
						} else if (this.colorFilterHelper != null && !this.warnedFilter) {
							this.warnedFilter = true;
							Context context = this.activity;
							toast = Toast.makeText(context, context.getString(ResourceIds.animatedgif_error).replace("{0}",
									this.activity.getString(ColorSetupActivity2.filterNames[MainActivity.invert & 0xff])), Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				} else if (this.colorFilterHelper != null) {
					// Color modes 5 and 6 filter the bitmap itself, for both pages of a pair; a
					// single page with a cached tile is left alone.
					if (this.isPairView() && this.pageSlot.paired) {
						this.applyFilter(this.pageSlot.image);
						this.applyFilter(this.pageSlot.nextImage);
					} else if (this.cachedTile == null) {
						this.applyFilter(this.result);
					}
				}

				this.updateLayout();
				this.setPageNo(true);
				// A running slideshow restarts its countdown for the new page, except during fast
				// skip.
				if (activity.slideshow && touchMode != 7) startSlideTimer();

				ContentSource.PageListener slot = this.pageSlot;
				// In a spread where either page is still downloading (state 7), a reload is
				// scheduled with the source for when that page is ready; it runs only if the same
				// page is still shown and the view is attached.
				if (slot.paired) {
					ContentSource.ImageItem first = slot.image;
					if ((first != null && first.state == 7) || (slot.nextImage != null && slot.nextImage.state == 7)) {
						// wait until the download finishes, then reload if still on the same page
						final int key = this.pageIndex.major;
						((ArchiveImageSource) this.content).schedule((first.state == 7 ? slot.firstPage : slot.secondPage).major, new Runnable() {
							@Override
							public void run() {
								if (key == pageIndex.major && isAttachedToWindow()) {
									showPage(DIR_KEEP);
								}
							}
						});
						return;
					}
				}

				// Animated images are handed to the activity's player in modes below 3 on the
				// whole page; the warned flags keep the pair and filter toasts from repeating the
				// ones above.
				if (this.isAnimatedGif()) {
					Toast toast;
					if (this.isPairView() && !this.warnedSplitAni) {
						this.warnedSplitAni = true;
						toast = Toast.makeText(this.activity, ResourceIds.animatedgif_error3, Toast.LENGTH_SHORT);
						toast.show();
					} else if (this.colorFilterHelper != null && !this.warnedFilter) {
						this.warnedFilter = true;
						Context context = this.activity;
						toast = Toast.makeText(context, context.getString(ResourceIds.animatedgif_error2)
								.replace("{0}", this.activity.getString(ColorSetupActivity2.filterNames[MainActivity.invert & 0xff])), Toast.LENGTH_SHORT);
						toast.show();
					}

					if (this.viewMode < 3 && this.partIndex == 0) {
						this.activity.showAnimation(this.result);
					}
				}
			} else {
				// Without a bitmap, the item's state is shown as the error, or the source's status
				// when the state is 0. A download in progress (7) also ends any fast skip and
				// schedules a reload like the pair case.
				int state = this.result.state;
				if (state != 0) {
					showError(state);
					if (this.result.state == 7) {
						advanceSlide(true, true);
						final int markPage = (this.isPairView() ? this.pageSlot.firstPage : this.pageIndex).major;
						((ArchiveImageSource) this.content).schedule(markPage, new Runnable() {
							@Override
							public void run() {
								int currentMarkPage = (isPairView() ? pageSlot.firstPage : pageIndex).major;
								if (markPage == currentMarkPage && isAttachedToWindow()) {
									showPage(DIR_KEEP);
								}

							}
						});
					}
				} else {
					showError(this.content.getStatus());
				}
			}
			return;
		}

		// The rejected bitmap is released because the info screen replaces it.
		BitmapDocument.releaseBitmap(this.result.bitmap, this.result.rotation);
		showError(3);
	}

	/**
	 * The low byte of menuButton decides the bars: 1 shows only the top bar, 3 only the bottom
	 * bar, 2 and 4 hide both, and other values leave them as they are.
	 */
	void updateButtonVisibility() {
		int uiMode = MainActivity.menuButton & 0xff;
		if (uiMode == 1) {
			activity.bottomBar.setVisibility(View.GONE);
			showTopBar();
		} else if (uiMode == 2 || uiMode == 4) {
			hideButtons();
		} else if (uiMode == 3) {
			activity.topBar.setVisibility(View.GONE);
			showBottomBar();
		}

	}

	/**
	 * Horizontal counterpart of scrollVertical: it moves by one view width, or by the rest, toward
	 * the left end (down false) or the right end (down true), and returns false at that end or
	 * when nothing overflows.
	 */
	boolean scrollHorizontal(boolean down) {
		int overflow = (int) (scaledWidth * zoom - viewWidth);
		if (overflow > 0) {
			imageMatrix.getValues(matrixValues);
			int curX = (int) matrixValues[Matrix.MTRANS_X];
			if (!down && curX >= 0 || down && curX * -1 - overflow >= overscrollLimit) {
				return false;
			}

			if (!down) {
				if (curX + viewWidth >= 0) {
					imageMatrix.postTranslate(curX * -1, 0.0F);
				} else {
					imageMatrix.postTranslate(viewWidth, 0.0F);
				}
			} else {
				int target = (overflow + curX) * -1;
				if (curX - viewWidth <= overflow * -1) {
					imageMatrix.postTranslate(target, 0.0F);
				} else {
					imageMatrix.postTranslate(-viewWidth, 0.0F);
				}
			}

			savePosition();
			invalidate();
			setPageNo(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In positive modes a page larger than the view is scrolled first. In portrait a wide page
	 * scrolls horizontally (rightward in mode 1, leftward otherwise) and a tall one vertically; in
	 * landscape it scrolls only vertically. A successful scroll restarts a running slideshow's
	 * countdown. When the scroll reports the edge, or in every other case, setView pages forward.
	 */
	synchronized void goNext() {
		if (adjustingArrows) return;

		if (ready && !isAnimatedGif()) {
			int mode = viewMode;
			if (mode > 0) {
				if (viewWidth < viewHeight) {
					if ((!(scaledWidth >= scaledHeight) || scrollHorizontal(1 == mode)) && (!(scaledWidth < scaledHeight) || scrollVertical(true))) {
						if (!activity.slideshow || autoSlideRunning) return;
						startSlideTimer();
						return;
					}
				} else if (scrollVertical(true)) {
					if (!activity.slideshow || autoSlideRunning) return;
					startSlideTimer();
					return;
				}
			}
			setView(DIR_NEXT);
			return;
		}

		setView(DIR_NEXT);
	}

	/**
	 * Pauses or resumes the slideshow. Pausing turns slideEndTime into the remaining ms, and
	 * resuming turns it back into an end time. For example, an end at T0 + 5000 paused at T0 +
	 * 2000 stores 3000, and resuming at T1 gives T1 + 3000.
	 */
	void toggleAutoSlide() {
		if (!autoSlideRunning) {
			slideTimerOn = false;
			autoSlideRunning = true;
			if ((MainActivity.showStartEnd & 0xff) > 0) {
				Toast.makeText(activity, ResourceIds.slide_pause, Toast.LENGTH_SHORT).show();
			}

			slideEndTime -= System.currentTimeMillis();
		} else {
			slideEndTime += System.currentTimeMillis();
			slideTimerOn = true;
			autoSlideRunning = false;
		}

	}

	/**
	 * 1-based number of the shown page (or, in a spread, of the touched page) plus the L/R side
	 * letter.
	 */
	String getCurrentLabel() {
		int displayedPage = content.indexOf(pageIndex);
		if (isPairView()) {
			if (pageSlot.paired && isTouchOnSecond()) {
				displayedPage = content.indexOf(pageSlot.secondPage);
			} else {
				displayedPage = content.indexOf(pageSlot.firstPage);
			}
		}

		return displayedPage + 1 + sideLabel(partIndex);
	}

	/**
	 * Crop flags (bits 8 to 11 of cropState), only for modes 0 to 2 and when the item's rotation
	 * field is not 2; showPage ORs them with partIndex for loadRegion.
	 */
	int partFlags(int mode) {
		return mode >= 0 && mode <= 2 && this.result.rotation != 2 ? MainActivity.cropState & 0xf00 : 0;
	}

	/**
	 * Mirror of goNext that scrolls back toward the start; unlike goNext it does not restart the
	 * slideshow countdown after a scroll.
	 */
	synchronized void goPrevious() {
		if (adjustingArrows) return;

		if (ready && !isAnimatedGif()) {
			int mode = viewMode;
			if (mode > 0) {
				if (viewWidth < viewHeight) {
					if ((!(scaledWidth >= scaledHeight) || scrollHorizontal(2 == mode)) && (!(scaledWidth < scaledHeight) || scrollVertical(false))) {
						return;
					}
				} else if (scrollVertical(false)) {
					return;
				}
			}
			setView(DIR_PREV);
			return;
		}

		setView(DIR_PREV);
	}

	static int getSoftMax() {
		return maxSoftBitmapSize == 0 ? 32766 : maxSoftBitmapSize;
	}

	/**
	 * Text color for error lines, a darker value when the gray theme flag is set.
	 */
	static int getYellowColor() {
		return (MainActivity.themeFlags & 0xff00) == 256 ? -10075904 : -11385;
	}

	/**
	 * Clamps the pan after a pinch with the pair or the single version, and invalidates only when
	 * asked and something changed.
	 */
	void applyFilterAndRefresh(boolean invalidate) {
		if (pairWidth > 0.0F) {
			if (clampTranslateX() && invalidate) {
				invalidate();
			}
		} else if (clampTranslateY() && invalidate) {
			invalidate();
		}

	}

	/**
	 * Saved position string for the current page; in modes 1 and 2 a page scrolled to its right
	 * part is saved with part 2.
	 */
	String getLastInfo() {
		if (this.content == null) return null;

		int firstVisiblePartIndex = partIndex;
		if ((this.viewMode == 1 || this.viewMode == 2) && isLeftAligned()) {
			firstVisiblePartIndex = 2;
		}

		return buildSaveInfo(this.content, this.pageIndex, firstVisiblePartIndex, this.viewMode, -1, this.pendingCleanup, this.removeIfMissing);
	}

	/**
	 * Returns the tile bitmap to BitmapPool2 and forgets the tile.
	 */
	void releaseCachedTile() {
		if (cachedTile != null) {
			BitmapPool2.recycle(cachedTile.bitmap);
			cachedTile = null;
		}

	}

	/**
	 * Applies color modes 1, 2, 3, 4 and 7 through bitmapPaint, creating each filter once;
	 * animated images shown by the activity's viewer2 get the same filter. Every other mode clears
	 * both, including 5 and 6, which filter the bitmaps instead.
	 */
	void applyColorFilter() {
		int filterType = MainActivity.invert & 0xff;
		if (filterType == 1) { // invert colors
			if (invertFilter == null) {
				invertFilter = new ColorMatrixColorFilter(invertMatrixArray);
			}

			bitmapPaint.setColorFilter(invertFilter);
			if (!isAnimatedGif()) return;

			activity.viewer2.setColorFilter(invertFilter);
		} else if (filterType == 2) { // grayscale
			if (grayFilter == null) {
				ColorMatrix grayMatrix = new ColorMatrix();
				grayMatrix.setSaturation(0.0F);
				grayFilter = new ColorMatrixColorFilter(grayMatrix);
			}

			bitmapPaint.setColorFilter(grayFilter);
			if (!isAnimatedGif()) return;

			activity.viewer2.setColorFilter(grayFilter);
		} else if (filterType == 3) { // overlay
			if (overlayFilter == null) {
				overlayFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.OVERLAY);
			}

			bitmapPaint.setColorFilter(overlayFilter);
			if (!isAnimatedGif()) return;

			activity.viewer2.setColorFilter(overlayFilter);
		} else if (filterType == 4) { // darken
			if (darkenFilter == null) {
				darkenFilter = new PorterDuffColorFilter(1862270976, PorterDuff.Mode.DARKEN);
			}

			bitmapPaint.setColorFilter(darkenFilter);
			if (!isAnimatedGif()) return;

			activity.viewer2.setColorFilter(darkenFilter);
		} else if (filterType == 7) { // sepia
			if (sepiaFilter == null) {
				ColorMatrix graymatrix = new ColorMatrix();
				graymatrix.setSaturation(0.0F);
				ColorMatrix sepiaMatrix = new ColorMatrix();
				sepiaMatrix.setScale(1.0F, 0.95F, 0.82F, 1.0F);
				// setConcat(sepia, gray) applies the gray matrix first, then scales green by 0.95
				// and blue by 0.82.
				graymatrix.setConcat(sepiaMatrix, graymatrix);
				sepiaFilter = new ColorMatrixColorFilter(graymatrix);
			}

			bitmapPaint.setColorFilter(sepiaFilter);
			if (!isAnimatedGif()) return;

			activity.viewer2.setColorFilter(sepiaFilter);
		} else {
			bitmapPaint.setColorFilter(null);
			activity.viewer2.setColorFilter(null);
		}
	}

	/**
	 * Shows the other horizontal end of a page wider than the view: the left end while the right
	 * one is shown, else the right end.
	 */
	void swapPart(boolean redraw) {
		// Scrolls one view width at a time until scrollHorizontal reports the end.
		boolean toRight = !isLeftAligned();
		while (scrollHorizontal(toRight)) {
		}
		if (redraw) invalidate();
	}

	/**
	 * Sliced long pages (content type 2) are cut from the whole page, so the crop setting does not
	 * reach them.
	 */
	boolean cropUnsupported() {
		return content == null || content.getContentType() == 2;
	}

	void resetSavedPosition() {
		savedX = null;
		savedY = null;
	}

	/**
	 * Restarts the current slide's countdown; it does nothing until startSlide has found the timer
	 * bar.
	 */
	void startSlideTimer() {
		if (timerBar == null) return;

		slideTimerOn = true;
		autoSlideRunning = false;
		// The bar counts in tenths: a 5 s interval starts the progress at 49.
		slideEndTime = (MainActivity.applyTheme & 0xff) * 1000 + System.currentTimeMillis();
		timerBar.setProgress((MainActivity.applyTheme & 0xff) * 10 - 1);
	}

	/**
	 * Refreshes the page indicator text unless the status display is off (0).
	 */
	void updatePageInfo() {
		int infoDisplay = MainActivity.statusBar & 0xff;
		if (infoDisplay == 0) return;

		pageInfoText = buildPageText(infoDisplay);
	}

	/**
	 * Countdown tick: while the countdown runs, the bar shows the remaining tenths, and goNext is
	 * called when time is up; activity.slideshow is set again on each tick.
	 */
	void updateSlideProgress() {
		if (!slideTimerOn) return;

		activity.slideshow = true;
		long remaining = slideEndTime - System.currentTimeMillis();
		if (remaining <= 0L) {
			slideTimerOn = false;
			goNext();
		} else {
			timerBar.setProgress(Math.max(0, (int) (remaining / 100L)));
		}

	}

	/**
	 * Status texts by the low byte of statusBar: 1 or 8 show the clock, and 2 or 16 show the time
	 * in use, or the under-a-minute text. Other non-zero values leave the clock empty. Values from
	 * 4 up also show a name: the source name, except that kind 1, and kind 0 with imageOptions bit
	 * 0x10, show the page name or both names of a spread. The battery icon is rebuilt when it has
	 * changed.
	 */
	void updateInfoTexts() {
		String text;
		int infoDisplay = MainActivity.statusBar & 0xff;
		if (infoDisplay != 1 && infoDisplay != 8) {
			if (infoDisplay == 2 || infoDisplay == 16) {
				String elapsed = getElapsedText(activity);
				text = elapsed == null ? activity.getString(ResourceIds.below1m) : elapsed + " " + activity.getString(ResourceIds.using);
			} else {
				if (infoDisplay == 0) return;
				text = "";
			}
		} else {
			date.setTime(System.currentTimeMillis());
			if (dateFormat == null) {
				dateFormat = AppUtils.createTimeFormat();
			}

			text = dateFormat.format(date);
		}

		if (!text.equals(clockText)) {
			clockText = text;
			activity.timeText.setText(text);
		}

		if (infoDisplay >= 4 && content != null) {
			String fileName;
			if (content.getKind() != 1 && ((MainActivity.imageOptions & 0x10) == 0 || content.getKind() != 0)) {
				fileName = content.getName();
			} else if (isPairView() && pageSlot.paired) {
				fileName = content.getPageName(pageSlot.firstPage) + " " + activity.getString(ResourceIds.circleplus) + " " + content.getPageName(pageSlot.secondPage);
			} else if (isPairView()) {
				fileName = content.getPageName(pageSlot.firstPage);
			} else {
				fileName = content.getPageName(pageIndex);
			}

			if (fileName != null && !fileName.equals(nameText)) {
				nameText = fileName;
				activity.fileText.setText(fileName);
			}
		}

		if (MainActivity.batteryChanged && MainActivity.batteryStyle != 0) {
			updateBatteryIcon();
			MainActivity.batteryChanged = false;
		}

	}

	/**
	 * Steps one unit in a split mode or one page otherwise. Mode 3 shows part 1 then part 2, and
	 * mode 4 part 2 then part 1. Forward from the first part goes to the other half of the same
	 * page, and forward from the second part to the next page's first part, staying put on the
	 * last page. Backward mirrors this and ends on the first part at index 0. E.g. mode 3, page 5
	 * part 2, forward gives page 6 part 1.
	 */
	void navigate(boolean forward, int currentLabelIndex) {
		if (viewMode == 3) {
			if (partIndex != 2) {
				if (forward) {
					partIndex = 2;
					return;
				}

				if (currentLabelIndex > 0) {
					pageIndex = content.get(currentLabelIndex - 1);
					partIndex = 2;
					return;
				}

				partIndex = 1;
				return;
			}

			if (forward) {
				if (currentLabelIndex + 1 >= content.size()) return;

				pageIndex = content.get(currentLabelIndex + 1);
			}

			partIndex = 1;
		} else if (viewMode == 4) {
			if (partIndex != 1) {
				if (forward) {
					partIndex = 1;
					return;
				}

				if (currentLabelIndex > 0) {
					pageIndex = content.get(currentLabelIndex - 1);
					partIndex = 1;
					return;
				}

				partIndex = 2;
				return;
			}

			if (forward) {
				if (currentLabelIndex + 1 >= content.size()) return;

				pageIndex = content.get(currentLabelIndex + 1);
			}

			partIndex = 2;
		} else {
			moveToPage(forward, currentLabelIndex);
		}

	}

	/**
	 * Swaps the bitmap filter helper. With applyNow, a cached tile is rendered again when it was
	 * filtered in mode 5 or 6, retagged when the new mode does not filter bitmaps, or filtered in
	 * place. The page then reloads with NO_DIRECTION so that the new filter reaches it at the same
	 * pan.
	 */
	void setFilter(ImageFilter filter, boolean applyNow) {
		if (colorFilterHelper != null) {
			colorFilterHelper.stop();
			colorFilterHelper.release();
		}

		if (filter == null) {
			colorFilterHelper = null;
		} else {
			colorFilterHelper = new AccelChecker(activity);
			colorFilterHelper.init(filter);
		}

		if (applyNow) {
			int nowMode = MainActivity.invert & 0xff;
			if (cachedTile != null && cachedTile.index != nowMode) {
				if (cachedTile.index == 5 || cachedTile.index == 6) {
					updateTile(false);
				} else if (nowMode != 5 && nowMode != 6) {
					cachedTile.index = nowMode;
				} else if (applyFilterToTile(cachedTile)) {
					cachedTile.index = nowMode;
				}
			}

			showPage(NO_DIRECTION);
			result.needsRedraw = true;
		}

	}

	/**
	 * Like partFlags but zero for animated images; setPageNo reads the rotation from it.
	 */
	int getFilterFlag(int viewMode) {
		return viewMode >= 0 && viewMode <= 2 && !isAnimatedGif() && result.rotation != 2 ? MainActivity.cropState & 0xf00 : 0;
	}

	/**
	 * Jumps to pageNumber with splitIndex. A split part requested in a non-split mode brings a
	 * dialog that shows the whole page instead, and a whole page in modes 3 or 4 brings a choice
	 * of left (part 1) or right (part 2). Pair modes reselect the spread, and other modes reload
	 * only when the page or part changed.
	 */
	void selectPage(int pageNumber, int splitIndex) {
		final PageIndex targetPage = content.get(pageNumber);
		int mode = viewMode;
		if (mode != 3 && mode != 4) {
			if ((splitIndex == 1 || splitIndex == 2) && mode != 3 && mode != 4) {
				MessageDialog dlg = new MessageDialog(activity, activity.getString(ResourceIds.pageorder), activity.getString(ResourceIds.onemode), false, false) {
					@Override
					public void onConfirmed() {
						ImageViewView view = ImageViewView.this;
						view.pageIndex = targetPage;
						view.partIndex = 0;
						view.showPage(DIR_KEEP);
					}
				};
				dlg.resizeDialog();
				return;
			}
		} else if (splitIndex == 0) {
			MessageDialog dlg = new MessageDialog(activity, activity.getString(ResourceIds.pageorder), activity.getString(ResourceIds.selectpart), activity.getString(ResourceIds.left), activity.getString(ResourceIds.right)) {
				@Override
				public void onDismissed() {
					if (neutralClicked) {
						ImageViewView view = ImageViewView.this;
						view.pageIndex = targetPage;
						view.partIndex = 2;
						view.showPage(DIR_KEEP);
					}

				}

				@Override
				public void onConfirmed() {
					ImageViewView view = ImageViewView.this;
					view.pageIndex = targetPage;
					view.partIndex = 1;
					view.showPage(DIR_KEEP);
				}
			};
			dlg.onReady();
			dlg.resizeDialog();
			return;
		}

		if (mode < 0) {
			pageIndex = targetPage;
			partIndex = splitIndex;
			setView(DIR_RESELECT);
		} else if (!targetPage.equals(pageIndex) || partIndex != splitIndex) {
			pageIndex = targetPage;
			partIndex = splitIndex;
			showPage(DIR_KEEP);
		}

	}

	void clearArrowAdjust() {
		adjustingArrows = false;
	}

	/**
	 * Ends arrow adjustment and restores the normal controls.
	 */
	void resumeSlide() {
		adjustingArrows = false;
		activity.updateViews();
		activity.setControlsAlpha(true);
	}

	/**
	 * Draws the magnifier for the finger at touchPoint. The finger is mapped back into bitmap
	 * coordinates through the matrix, and the area around it that covers 100 screen px is drawn
	 * enlarged. The radius is 140 px for views under 500 px, otherwise minDim × 200 / 720, e.g.
	 * 300 for 1080.
	 */
	void drawMagnifier(Canvas canvas, Bitmap bitmap, Matrix matrix) {
		matrix.getValues(matrixValues);
		int minDim = Math.min(viewWidth, viewHeight);
		int magnifierRadius;
		if (minDim < 500) {
			magnifierRadius = 140;
		} else {
			magnifierRadius = minDim * 200 / 720;
		}

		float bitmapCenterX = (touchPoint.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
		float bitmapCenterY = (touchPoint.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
		canvas.save();
		// Action 1 draws a circle up and to the left of the finger (down or right near the edges),
		// clipped to its rim; the 100 px source fills the circle's diameter, so a 300 px radius
		// magnifies about 6×.
		if (MainActivity.longPressAction == 1) {
			float radius = magnifierRadius;
			float circleX;
			float circleY;
			if (touchPoint.x > radius) {
				circleX = touchPoint.x - radius + 40.0F;
			} else {
				circleX = touchPoint.x + radius - 40.0F;
			}

			if (touchPoint.y > radius) {
				circleY = touchPoint.y - radius + 40.0F;
			} else {
				circleY = touchPoint.y + radius - 40.0F;
			}

			canvas.drawCircle(circleX, circleY, radius, circlePaint);
			Path path = new Path();
			path.addCircle(circleX, circleY, magnifierRadius - 4, Path.Direction.CCW);
			canvas.clipPath(path);
			float bitmapHalfSize = (int) (50.0F / matrixValues[Matrix.MSCALE_X]);
			canvas.drawBitmap(bitmap,
					new Rect((int) (bitmapCenterX - bitmapHalfSize),
							(int) (bitmapCenterY - bitmapHalfSize),
							(int) (bitmapCenterX + bitmapHalfSize),
							(int) (bitmapCenterY + bitmapHalfSize)),
					new Rect((int) (circleX - radius - 4.0F),
							(int) (circleY - radius - 4.0F),
							(int) (circleX + radius - 4.0F),
							(int) (circleY + radius - 4.0F)), circlePaint);
		} else {
			// Action 2 draws a band across the half of the view away from the finger, with the
			// same 100 px source height stretched over that half.
			int height = viewHeight;
			float halfAreaHeight = (height - 100) / 2;
			int bitmapHalfHeight = (int) (50.0F / matrixValues[Matrix.MSCALE_Y]);
			int bitmapHalfWidth = (int) (viewWidth * bitmapHalfHeight / halfAreaHeight);
			canvas.drawRect(touchPoint.y < height / 2
					? new Rect(0, (int) (100.0F + halfAreaHeight), viewWidth, viewHeight)
					: new Rect(0, 0, viewWidth, (int) halfAreaHeight), circlePaint);
			float halfW = bitmapHalfWidth;
			float halfH = bitmapHalfHeight;
			canvas.drawBitmap(bitmap,
					new Rect((int) (bitmapCenterX - halfW),
							(int) (bitmapCenterY - halfH),
							(int) (bitmapCenterX + halfW),
							(int) (bitmapCenterY + halfH)),
					touchPoint.y < viewHeight / 2
							? new Rect(3, (int) halfAreaHeight + 103, viewWidth - 3, viewHeight - 3)
							: new Rect(3, 3, viewWidth - 3, (int) halfAreaHeight - 3), circlePaint);
		}

		canvas.restore();
	}

	/**
	 * Draws the page, the magnifier or the info screen. A cached tile is drawn alone when zoom is
	 * above 1.2, its bounds still match the current matrix and no drag or pinch is running; a tile
	 * that fails these checks is released.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		checkBitmapMax(layerType, canvas);
		if (ready && this.result.bitmap != null) {
			if (this.buttonsShown) {
				this.activity.errorPanel.setVisibility(View.GONE);
				this.buttonsShown = false;
			}

			if (this.cachedTile != null) {
				this.imageMatrix.getValues(this.matrixValues);
				if (this.zoom > 1.2F) {
					if (this.cachedTile.matchesBounds(this.matrixValues[Matrix.MTRANS_X],
							this.matrixValues[Matrix.MTRANS_Y],
							this.scaledWidth * this.zoom,
							this.scaledHeight * this.zoom)) {
						int mode = this.touchMode;
						if (mode != 2 && mode != 1) {
							if (this.tmpMatrix == null) {
								this.tmpMatrix = new Matrix();
							} else {
								this.tmpMatrix.reset();
							}

							this.tmpMatrix.setScale(1.0F, 1.0F);
							this.tmpMatrix.postTranslate(this.cachedTile.left, this.cachedTile.top);
							canvas.save();
							canvas.drawColor(MainActivity.backgroundColor);
							canvas.drawBitmap(this.cachedTile.bitmap, this.tmpMatrix, this.bitmapPaint);
							if (this.touchMode == 3) {
								int action = MainActivity.longPressAction;
								if (action == 1 || action == 2) {
									this.drawMagnifier(canvas, this.cachedTile.bitmap, this.tmpMatrix);
								}
							}

							canvas.restore();
							return;
						}
					} else {
						this.releaseCachedTile();
					}
				} else {
					this.releaseCachedTile();
				}
			}

			canvas.save();
			canvas.drawColor(MainActivity.backgroundColor);
			Bitmap drawnBitmap;
			Matrix drawnMatrix;
			// A pair draws its first page with imageMatrix here and its second page through the
			// shared call below with displayMatrix.
			if (this.pairWidth > 0.0F) {
				canvas.drawBitmap(this.pageSlot.image.bitmap, this.imageMatrix, this.bitmapPaint);
				drawnBitmap = this.pageSlot.nextImage.bitmap;
				drawnMatrix = this.displayMatrix;
			} else {
				drawnBitmap = this.result.bitmap;
				drawnMatrix = this.imageMatrix;
			}

			canvas.drawBitmap(drawnBitmap, drawnMatrix, this.bitmapPaint);
			if (this.touchMode == 3) {
				int action = MainActivity.longPressAction;
				if (action == 1 || action == 2) {
					// The magnifier is not offered on spreads; a toast says so once.
					if (this.pairWidth > 0.0F) {
						if (!this.warnedEnlarge) {
							this.warnedEnlarge = true;
							Context currentFrame = this.activity;
							Toast.makeText(currentFrame, currentFrame.getString(ResourceIds.noenlarge), Toast.LENGTH_SHORT).show();
						}
					} else {
						this.drawMagnifier(canvas, this.result.bitmap, this.imageMatrix);
					}
				}
			}

			canvas.restore();
			// Fast skip continues from each drawn page. Otherwise a zoomed single page of content
			// type 11 with imageOptions bit 8, at rest, gets a sharper tile from updateTile, which
			// invalidates so the next pass draws it.
			if (this.touchMode == 7) {
				this.advanceSlide(false, false);
			} else if (this.content.getContentType() == 11
					&& (MainActivity.imageOptions & 8) != 0
					&& this.pairWidth == 0.0F
					&& this.zoom > 1.2F) {
				int mode = this.touchMode;
				if (mode != 1 && mode != 2) {
					this.updateTile(true);
				}
			}
		} else {
			// Info screen: the title and detail come from needReopen or errorState, with the page
			// name (for error 8 the source name) between them.
			canvas.drawColor(AppUtils.getBackgroundColor());
			if (activity == null) {
				return;
			}

			String title;
			if (this.needReopen) {
				title = null;
			} else if (this.errorState == 2) {
				title = activity.getString(ResourceIds.invalidimage4);
			} else if (this.errorState == 3) {
				title = activity.getString(ResourceIds.longimage);
			} else if (this.errorState == 6) {
				title = activity.getString(ResourceIds.pdfliberror);
			} else if (this.errorState == 7) {
				title = activity.getString(ResourceIds.downloading2);
			} else if (this.errorState == 8) {
				title = activity.getString(ResourceIds.filenamelong);
			} else if (this.errorState == 9) {
				title = activity.getString(ResourceIds.webpani_err);
			} else if (this.content == null) {
				return;
			} else if (this.content.size() == 0) {
				title = activity.getString(ResourceIds.noimage);
			} else if (this.errorState == 5) {
				title = activity.getString(ResourceIds.toolowmem);
			} else if ("pdf".equals(AppUtils.getFileExtension(this.content.getName())) && PdfDocument.accessDenied) {
				// When PdfDocument.accessDenied is set for a pdf file, errorState becomes 6 here,
				// so the guide button appears below.
				title = activity.getString(ResourceIds.pdfliberror);
				this.errorState = 6;
			} else {
				title = activity.getString(ResourceIds.invalidimage6);
			}

			String detailMessage;
			if (this.needReopen) {
				detailMessage = activity.getString(ResourceIds.needreopen);
			} else if (this.errorState == 2) {
				detailMessage = null;
			} else if (this.errorState == 3) {
				detailMessage = activity.getString(ResourceIds.longimage2);
			} else if (this.errorState == 6) {
				detailMessage = activity.getString(ResourceIds.pdfliberror2);
			} else if (this.errorState == 7) {
				detailMessage = activity.getString(ResourceIds.showafterdone);
			} else if (this.errorState == 8) {
				detailMessage = activity.getString(ResourceIds.changenameshort);
			} else if (this.errorState == 9) {
				detailMessage = activity.getString(ResourceIds.webpani_err2);
			} else if (this.content.size() == 0 || this.errorState != 5) {
				detailMessage = null;
			} else if (MainActivity.memoryMode == 3) {
				detailMessage = activity.getString(ResourceIds.toolowmem2);
			} else {
				detailMessage = activity.getString(ResourceIds.image_error);
			}

			PageIndex displayedPage;
			if (isPairView()) {
				displayedPage = this.pageSlot.firstPage;
			} else {
				displayedPage = this.pageIndex;
			}

			String extrainfo = null;
			if (this.content != null) {
				if (this.errorState == 8) {
					extrainfo = this.content.getName();
				} else if (displayedPage != null) {
					extrainfo = this.content.getPageName(displayedPage);
				}
			}

			// The button panel goes just below the drawn text.
			int buttonTop = drawInfoText(activity, extrainfo, textPaint, canvas, this.getWidth(), this.getHeight(), title, detailMessage);
			RelativeLayout.LayoutParams lp;
			if (this.needReopen) {
				this.activity.errorPanel.setVisibility(View.VISIBLE);
				this.activity.errorButton.setVisibility(View.VISIBLE);
				this.activity.errorButton2.setVisibility(View.GONE);
				this.activity.errorButton.setText(ResourceIds.reopen);
				// Reopen saves state and closes a type 11 source first, then returns the file path
				// to the caller, asking for the last page of an archive.
				this.activity.errorButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (content.getContentType() == 11) {
							activity.saveState();
							closingForReopen = true;
							content.close();
						}

						Intent returnIntent = new Intent();
						returnIntent.putExtra("file", content.getUri().getPath());
						if (content.getKind() == 1) {
							returnIntent.putExtra("force-last", true);
						}

						activity.setResult(-1, returnIntent);
						activity.finish();
					}
				});
				lp = (RelativeLayout.LayoutParams) this.activity.errorPanel.getLayoutParams();
				buttonTop += AppUtils.dpToPx(activity, 5.0F);
			} else {
				// Error 2 returns before the panel is touched.
				if (this.errorState == 2) {
					return;
				}

				// Errors 3, 5, 6 and 7 each get a button: animation settings, resolution settings,
				// the guide (which also closes the viewer) and a reload; other errors hide the
				// panel.
				if (this.errorState == 3) {
					this.activity.errorPanel.setVisibility(View.VISIBLE);
					this.activity.errorButton.setText(ResourceIds.ani);
					this.activity.errorButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.openAniPrefs();
						}
					});
					this.activity.errorButton2.setVisibility(View.VISIBLE);
				} else if (this.errorState == 5) {
					this.activity.errorPanel.setVisibility(View.VISIBLE);
					this.activity.errorButton2.setVisibility(View.GONE);
					this.activity.errorButton.setText(ResourceIds.reslvl);
					this.activity.errorButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.openReslevelPrefs();
						}
					});
				} else if (this.errorState == 6) {
					this.activity.errorPanel.setVisibility(View.VISIBLE);
					this.activity.errorButton2.setVisibility(View.GONE);
					this.activity.errorButton.setText(ResourceIds.guide);
					this.activity.errorButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.openBlogPost();
							activity.finish();
						}
					});
				} else if (this.errorState == 7) {
					this.activity.errorPanel.setVisibility(View.VISIBLE);
					this.activity.errorButton2.setVisibility(View.GONE);
					this.activity.errorButton.setText(ResourceIds.refresh);
					this.activity.errorButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPage(DIR_KEEP);
						}
					});
				} else {
					this.activity.errorPanel.setVisibility(View.GONE);
				}

				lp = (RelativeLayout.LayoutParams) this.activity.errorPanel.getLayoutParams();
			}

			lp.setMargins(0, buttonTop, 0, 0);
			this.activity.errorPanel.setLayoutParams(lp);
			this.buttonsShown = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// ignore a plain rotation that keeps the orientation outside multi-window mode
		if (!activity.isInMultiWindowMode() && oldw > 0 && oldh > 0
				&& ((h > w & oldh > oldw) || (oldh < oldw & h < w))) {
			return;
		}

		viewWidth = w;
		viewHeight = h;
		// In landscape the slot gets the aspect of one half of the view: 2000×1000 with a 4 px gap
		// gives 998 / 1000 = 0.998.
		if (h > 0 && w > h) {
			pageSlot.setScale((w - edgeMargin) / 2.0F / h);
		}

		// The page and the header it sets (page number, menu buttons) wait for the end of this
		// layout pass, which would otherwise leave them laid out at their old sizes.
		post(new Runnable() {
			@Override
			public void run() {
				showPage(DIR_KEEP);
				if (pendingFit) {
					scrollHorizontal(true);
					pendingFit = false;
				}
			}
		});
	}

	/**
	 * Header text: the rotation from the crop flags, (flags >> 8) × 90 mod 360 (e.g. 0x200 gives
	 * 180°), or a play sign for animations. Then comes the zoom truncated to one decimal (1.57
	 * shows as x1.5), then the page indicator.
	 */
	void setPageNo(boolean updateInfo) {
		int rotate = (this.getFilterFlag(this.viewMode) >> 8) * 90 % 360;
		String zoomStr = "";
		String rotDeg = rotate > 0 ? rotate + "\u00b0 " : this.isAnimatedGif() ? "\u25b6 " : "";
		if (this.ready && this.zoom != 1.0F) {
			zoomStr = "x" + (int) (this.zoom * 10.0F) / 10.0F + " ";
		}

		if (updateInfo) {
			this.updatePageInfo();
		}

		this.activity.pageText.setText(rotDeg + zoomStr + this.pageInfoText);
	}

	/**
	 * Pages by direction with step = direction % 10. It computes the target, handles the start and
	 * end of the source and the spread rules, then lets navigate or the pageSlot make the move and
	 * showPage load it.
	 */
	void setView(int direction) {
		ContentSource source = this.content;
		if (source != null) {
			if (direction == NO_DIRECTION) {
				this.showPage(direction);
				return;
			}

			final int currentLabelIndex = source.indexOf(this.pageIndex);
			final int step = direction % 10;
			int mode = this.viewMode;
			// Modes -3 and -4 do not step a paired spread back onto index 0.
			if ((mode == -3 || mode == -4) && this.pageSlot.paired && step != 0 && currentLabelIndex + step == 0) {
				return;
			}

			int realPage = currentLabelIndex + step;
			// A spread ends at its higher page: paging on from the last spread reaches the end of the file.
			if (this.isPairView() && this.pageSlot.paired && step > 0) realPage = Math.max(source.indexOf(this.pageSlot.firstPage), source.indexOf(this.pageSlot.secondPage)) + step;
			// Before the first page only a split mode with its other half still to show goes on.
			if (realPage < 0) {
				if (mode == 3) {
					if (this.partIndex == 1) return;
				} else if (mode != 4 || this.partIndex == 2) {
					return;
				}
			}

			if (mode < 0) {
				this.partIndex = 0;
				// Pair modes shown as single pages in portrait: -2 and -4 walk spreads with
				// findNeighborPage, where null means the end of the file; the others take the
				// plain neighbour, and a zero step re-takes realPage or the current page.
				if (this.viewHeight > this.viewWidth && !this.isPairView()) {
					if (step != 0 && (this.viewMode == -2 || this.viewMode == -4)) {
						PageIndex nextPage = this.findNeighborPage(step > 0, this.pageIndex, currentLabelIndex);
						if (nextPage == null) {
							this.handleFileEnd(true, null);
							return;
						}

						this.pageIndex = nextPage;
						this.showPage(step);
						return;
					}

					if (step != 0) {
						this.moveToPage(step >= 0, currentLabelIndex);
					} else if (realPage >= 0 && realPage < this.content.size()) {
						this.pageIndex = this.content.get(realPage);
					} else {
						this.pageIndex = this.content.get(currentLabelIndex);
					}
				} else if (direction == DIR_RESELECT) {
					this.pageIndex = this.resolveSplitPage(this.pageIndex, currentLabelIndex);
				}
			}

			int currentMode = this.viewMode;
			// Only the last part of a page may end the file: modes up to 2 always, mode 3 on part
			// 2, mode 4 on part 1.
			boolean lastPart = currentMode <= 2
					|| currentMode == 3 && this.partIndex == 2
					|| currentMode == 4 && this.partIndex == 1;
			int totalPages = this.content.size();
			if (totalPages < 0) {
				this.needReopen = true;
				this.invalidate();
				return;
			}

			if (realPage >= totalPages && lastPart) {
				this.handleFileEnd(true, null);
				return;
			}

			// In a single archive, a forward step that lands on index 0 goes through handleFileEnd
			// with a continuation; continuing then performs the move held back here.
			if (this.singleArchive && step == 1 && realPage == 0 && lastPart) {
				this.handleFileEnd(true, new Runnable() {
					@Override
					public void run() {
						if (viewMode >= 0) {
							navigate(step > 0, currentLabelIndex);
						}

						showPage(step);
					}
				});
				return;
			}

			// Non-negative modes move pageIndex and partIndex here; pair modes either moved
			// pageIndex above or leave the move to the pageSlot in showPage.
			if (this.viewMode >= 0) {
				this.navigate(step > 0, currentLabelIndex);
			}

			this.showPage(step);
		}
	}

	/**
	 * Allows 8× for content type 11 with imageOptions bit 8, the same condition under which onDraw
	 * renders tiles, and 5× otherwise; content must already be set.
	 */
	void setZoomMax(int flags) {
		this.maxZoom = this.content.getContentType() == 11 && (flags & 8) != 0 ? 8.0F : 5.0F;
	}

	/**
	 * 1-based number of the shown page, the higher one in a paired spread; buildPageText's percent
	 * uses it.
	 */
	private int getPageNo() {
		return this.isPairView() && this.pageSlot.paired ? Math.max(this.content.indexOf(this.pageSlot.firstPage), this.content.indexOf(this.pageSlot.secondPage)) + 1 : this.content.indexOf(this.pageIndex) + 1;
	}

	/**
	 * Pinch zoom about the fingers' focus point, with zoom and the matrix scale changed together.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * Clamps zoom to 0.95…maxZoom and shrinks the step factor to match, so the matrix stays in
		 * step with zoom. At zoom 4.8 a factor of 1.1 would give 5.28, so zoom becomes 5 and the
		 * matrix scales by 5 / 4.8 ≈ 1.042.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (ready && !isAnimatedGif()) {
				float scale = detector.getScaleFactor();
				float oldZoom = zoom;
				float newZoom = oldZoom * scale;
				zoom = newZoom;
				float limit = maxZoom;
				if (newZoom > limit) {
					zoom = limit;
					scale = limit / oldZoom;
				} else if (newZoom < 0.95F) {
					zoom = 0.95F;
					scale = 0.95F / oldZoom;
				}

				imageMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
				applyFilterAndRefresh(false);
				setPageNo(false);
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = 2;
			if (isAnimatedGif() && !warnedGif) {
				warnedGif = true;
				Context u1 = activity;
				Toast.makeText(u1, u1.getString(ResourceIds.animatedgif_error2).replace("{0}", activity.getString(ResourceIds.enlargeimage)), Toast.LENGTH_SHORT).show();
			}

			return true;
		}

		/**
		 * A pinch that ends below 1 scales back to zoom 1 about the origin, and the clamp then
		 * re-centers the page.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			touchMode = 0;
			if (zoom < 1.0F) {
				float scale = 1.0F / zoom;
				imageMatrix.postScale(scale, scale);
				zoom = 1.0F;
				applyFilterAndRefresh(false);
			}

			setPageNo(false);
		}
	}
}
