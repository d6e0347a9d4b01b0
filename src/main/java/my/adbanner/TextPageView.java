/*
 * Paginated text view: layoutText has TextLines (book2) break the book into display lines,
 * layoutLines turns the free height into linesPerPage and pageCount, and positions then live in
 * shared fields (firstLine, pageIndex, charOffset and the highlight range) that turns, scrolling,
 * search, bookmarks and speech all rewrite. onDraw draws a resting page through drawLines, or a
 * slide or curl frame paced by two throttled handlers, while onTouchEvent drives pageTurnState.
 * Speech uses one static TextToSpeech engine: advanceSpeech picks a range, the redraw speaks it
 * and onDoneTask continues. Layout must run before any page math, which divides by linesPerPage.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.DrawableIds;
import app.resources.RawIds;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.Drawable;
import app.resources.DimenIds;
import android.graphics.Color;
import java.io.File;
import java.io.InputStream;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;
import app.resources.ColorIds;
import android.os.Build;
import android.speech.tts.UtteranceProgressListener;
import java.util.Locale;
import android.util.AttributeSet;
import java.io.IOException;
import android.view.MotionEvent;
import android.app.NotificationManager;
import my.adbanner.AppUtils;
import my.adbanner.BackupUtils;
import my.adbanner.TtsSettingsDialog.ListLoadListener;

public abstract class TextPageView extends View {
	/**
	 * Mutable point for the page-curl geometry; set reuses the object, and equals compares both
	 * coordinates exactly.
	 */
	private class FloatPoint {
		void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
		public FloatPoint() {}
		public boolean equals(Object o) {
			if (!(o instanceof FloatPoint)) return false;
			FloatPoint p = (FloatPoint) o;
			return p.x == x && p.y == y;
		}
		@Override
		public String toString() {
			return "(" + x + "," + y + ")";
		}
		float x, y;
	}
	/**
	 * The typefaces below are shared by all instances. loadFonts fills them lazily, and
	 * getTypeFace and layoutText recognise each one by reference, so replacing one makes text that
	 * still uses the old object fall through to "custom" in getTypeFace.
	 */
	static Typeface boldTypeface;
	static Typeface fontDefaultJp;
	static Typeface customTypeface;
	static Typeface serifTypeface;
	static Typeface monoTypeface;
	static String embedName;
	/**
	 * The one speech engine for every instance; TtsSetup stores it only after initialisation and
	 * language collection succeed, and shutdownTts sets it back to null.
	 */
	static TextToSpeech tts;
	/**
	 * Resources in the speech language, chosen in speakText; appendCurrency reads unit names from
	 * it, so it has to be set before formatText meets a currency, percent or degree sign.
	 */
	static Resources resources;
	static AudioManager audioManager;
	/**
	 * Chooses what loadFonts creates: false loads the two asset fonts, true creates the platform
	 * serif and monospace faces.
	 */
	static boolean dirty;
	static Paint infoPaint;
	/**
	 * Largest height that onSizeChanged saw grow; isReady reports the layout settled once the
	 * current viewHeight matches it.
	 */
	static int lastLargeHeight;
	private static SoundPool soundPool;
	/**
	 * Stays 0 until the pool reports a loaded sample, and turnPage plays only a nonzero id, so
	 * turns made before loading finishes are silent.
	 */
	private static int soundId;
	static int dpi = 160;
	static int lineGap = 0x14;
	static int columnCount = 3;
	static int fontStyle = 1;
	static int bgColorDefault = 1310740;
	static float defaultTextSize = 24f;
	/**
	 * Used as the minimum gap in milliseconds between two messages of InvalidateHandler or
	 * PageTurnHandler; recalcLineSpacing sets 70 and recalcLineSpacingSmall 24.
	 */
	static int defaultPadding = 70;
	static HashMap<String, Typeface> fontMap = new HashMap<>();
	static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
	/**
	 * Static scratch buffer that formatText clears and rebuilds and appendCurrency writes into;
	 * since every instance shares it, two formatText calls must not run at the same time.
	 */
	static StringBuilder formatBuffer = new StringBuilder();
	/**
	 * Paragraph number, as given by book2.getLineNumber, of the first shown line; a negative value
	 * makes layoutLines take the paragraph at the start of the last page.
	 */
	int charOffset;
	boolean speaking;
	/**
	 * Character offset of the first shown line inside its paragraph: computeCharOffset adds up the
	 * earlier pieces of that paragraph, getFileLine saves it, and the no-argument loadContent
	 * passes it to seekToCharOffset, or calls updateStartPage when it is negative.
	 */
	int batteryLevel;
	float touchStartX;
	/**
	 * Fling speed in pixels per second; continueFling scrolls by it and shrinks it by
	 * flingThreshold on every frame until it is no longer above the threshold.
	 */
	int flingVelocity;
	private boolean flagH;
	boolean needsRedraw;
	long lastTouchTime;
	/**
	 * Set by speakText from the speech preferences; while speech plays with it on, onTouchEvent
	 * swallows every touch and only shows the second button bar.
	 */
	boolean autoScroll;
	boolean autoScroll2;
	protected boolean hasFocusFlag;
	/**
	 * True while a slide or curl turn runs; startFlip and turnPage set it, animateSlide and
	 * stepAnimation clear it once the page has fully moved.
	 */
	boolean animating;
	/**
	 * Pixels a turn advances per frame: stepAnimation moves the curl corner by it, animateSlide by
	 * four thirds of it.
	 */
	int dragDistance;
	boolean flipForward;
	TextViewActivity activity;
	Bitmap arrowIcon;
	private boolean drawShadow;
	private SimpleDateFormat clockFormat;
	boolean closed;
	boolean pageLoaded;
	/**
	 * Blocks turnPage while a turn is in progress; drawLines clears it when called with its
	 * animating flag, as setView does, and stepAnimation clears it at the end of a curl.
	 */
	private boolean turning;
	boolean flipBackward;
	private int backgroundImageId;
	boolean dragging;
	/**
	 * Line advance in pixels, textSize times lineSpacing, set by layoutText; every row lookup from
	 * a touch y divides by it.
	 */
	int lineHeight;
	String bookTitle;
	/**
	 * Lines per page, twice the lines of one column in two-column mode; page indexes are computed
	 * as firstLine divided by it, so it must be nonzero before any page math.
	 */
	int linesPerPage;
	Window window;
	/**
	 * In two-column mode the line count of one column: drawLines, addBookmarkAtTouch and
	 * startSpeech move to the right column after this many lines.
	 */
	int columnLine;
	private float touchStartY;
	int marginTop;
	String pageText;
	/**
	 * Height left under the last whole line plus any extra from lineSpacing above 1.2; two fifths
	 * of it go above the first line, and drawMargins uses the same share for the bottom strip.
	 */
	private float bottomMargin;
	long downTime;
	int backgroundColor;
	/**
	 * Baseline of the first line as drawn in forward mode; scrollBy shifts it above touchStartY by
	 * the scrolled part of a line, and page jumps reset it to touchStartY.
	 */
	private float dragStartY;
	int pageCount;
	int margin;
	/**
	 * Current horizontal offset of the slide animation, running from 0 towards plus or minus
	 * viewWidth.
	 */
	private int lastLineIndex;
	int sortType;
	boolean pageVertical;
	private int viewHeight;
	private int viewWidth;
	/**
	 * onTurnDone and pendingAction are built once by prepareFastSkip; turnPage2 runs the 150 ms
	 * wait in the background and then the page jump, which reads the direction flag only when it
	 * runs.
	 */
	Runnable onTurnDone;
	Runnable pendingAction;
	int pageIndex;
	boolean animating3;
	/**
	 * Index in book2 of the first shown line; usually a multiple of linesPerPage, but scrolling
	 * and speech can leave it between page starts.
	 */
	int firstLine;
	boolean bold;
	boolean movePlay;
	/**
	 * Highlight range for search and speech: highlightLine with endOffset is the start line and
	 * character, highlightEnd with highlightWidth the end line and the character just after the
	 * end; -1 means none.
	 */
	int highlightLine;
	ImageView coverImage;
	int endOffset;
	int highlightEnd;
	/**
	 * How the last speech range ended: buildLineText sets 2 when it stopped at a break inside the
	 * range and 1 when it ran to the last line given, which makes onDoneTask turn the page before
	 * going on.
	 */
	int pageSegment;
	int highlightWidth;
	boolean flipForward2;
	boolean page2Vertical;
	/**
	 * Scroll steps since the touch began; scrollBy uses 0 to let only the first overscroll at
	 * either end change part.
	 */
	int flipCount;
	String pageTitle;
	String lastText;
	final Paint textPaint = new Paint();
	final Paint statusPaint = new Paint();
	private final Paint backPaint = new Paint();
	private final Paint bgPaint = new Paint();
	/**
	 * Background colour as hue, saturation and value, filled by setBackgroundColor; three floats
	 * are what Color.colorToHSV expects.
	 */
	float[] drawOffsets = new float[3];
	/**
	 * Curl geometry points: resetCurves puts them at rest positions, and updateCurlPoints derives
	 * anchor, curveInf and the reflected corners from cornerPoint.
	 */
	FloatPoint pageCorner = new FloatPoint(), anchor = new FloatPoint(), curveBottomEdge = new FloatPoint(),
			bottomPoint = new FloatPoint(), curveTopLeft = new FloatPoint(), backPoint = new FloatPoint(),
			curveCorner = new FloatPoint();
	final float baseline;
	/**
	 * Touch and turn state: 0 idle, 1 waiting for a long press, 2 dragging a scroll, 3 turn
	 * animation, 4 possible tap or swipe, 5 fling, 6 long press handled, 7 finger down during a
	 * fling, 8 fast skip.
	 */
	int pageTurnState;
	ArrayList lineCache;
	/**
	 * Speech parameters passed to tts.speak; speakText puts the audio stream and the utterance id
	 * in it.
	 */
	HashMap fontCache;
	/**
	 * Run on the UI thread when an utterance finishes; it moves the speech start to where the last
	 * range ended.
	 */
	Runnable onDoneTask;
	Matrix matrix;
	int columnStart;
	/**
	 * Up to five recent scroll speeds as Integers for the fling on release; the touch code reads
	 * and writes it inside synchronized blocks.
	 */
	final ArrayList pageParts;
	/**
	 * flingThreshold is both the slowest speed that keeps a fling going and its slowdown per
	 * frame; flingLimit, five times the value set in initSizes, is the speed a single sample needs
	 * to start one.
	 */
	int flingThreshold;
	int flingLimit;
	private BitmapFactory.Options bitmapOptions;
	/**
	 * Reusable buffers: lineOffsets holds word widths for drawJustified and lineTexts the pieces
	 * for splitWords; both grow when a line needs more room.
	 */
	int[] lineOffsets;
	String[] lineTexts;
	private final Rect contentRect;
	private final Rect backRect;
	private final Rect centerRect;
	int columnEnd;
	int lastHeight;
	int lastLineIndex2;
	private Date clockDate;
	private PointF touchPoint;
	private PointF movePoint;
	/**
	 * The laid-out lines; getPage gives a line's text and getLineNumber the paragraph it belongs
	 * to, so consecutive lines can share one number.
	 */
	TextLines book2;
	/**
	 * Measures and shortens status text in hundredths of a pixel; applyTextStyle ties it to
	 * statusPaint.
	 */
	TextEllipsizer fontHelper;
	private InvalidateHandler invalidateHandler;
	private PageTurnHandler animHandler;
	private Path clipPath2;
		private void updateStartPage() {
			int line = 0;
			firstLine = 0;
			if (charOffset > 0) {
				int pageStart = 0;
				final int count = book2.getCount();
				for (; line < count; ++line) {
					int n = book2.getLineNumber(line);
					if (n > charOffset)
						break;
					if (line % linesPerPage == 0)
						pageStart = line;
				}
				line = pageStart;
			}
			this.firstLine = line;
			pageIndex = line / linesPerPage;
		}
		/**
		 * Opens paragraph charOffset at character curCharOffset and highlights the first curQuery
		 * from there. Pieces of the paragraph are appended to buffer until it passes
		 * curCharOffset; that piece becomes highlightLine and endOffset the position inside it,
		 * e.g. pieces of 10 and 12 characters with offset 15 give 12 - (22 - 15) = 5. The buffer
		 * then restarts at that piece so the search can run into later pieces, and highlightWidth
		 * becomes an offset in the piece where the match ends.
		 */
		private void findMatch(int curCharOffset, String curQuery) {
			firstLine = 0;
			highlightWidth = -1;
			endOffset = -1;
			highlightEnd = -1;
			highlightLine = -1;
			highlightEnd2 = -1;
			highlightStart = -1;
			markEnd = -1;
			markStart = -1;
			StringBuilder buffer = new StringBuilder();
			int lastPageStart = 0;
			final int count = book2.getCount();
			for (int i = 0; i < count; ++i) {
				if (i % linesPerPage == 0)
					lastPageStart = i;
				int lineNumber = book2.getLineNumber(i);
				if (lineNumber == charOffset) {
					firstLine = lastPageStart;
					String s = book2.getPage(i).replace('\t', ' ');
					buffer.append(s);
					if (highlightLine < 0 && curCharOffset < buffer.length()) {
						highlightLine = i;
						endOffset = s.length() - (buffer.length() - curCharOffset);
						buffer = new StringBuilder(s);
					}
					if (highlightLine >= 0) {
						highlightEnd = i;
						int start = endOffset;
						int found;
						// Start 0 uses the plain indexOf; the search runs again after each
						// appended piece, so a match crossing a piece boundary is still found.
						found = (start > 0) ? buffer.indexOf(curQuery, start) :  buffer.indexOf(curQuery);
						if (found >= 0) {
							// The characters after the match, taken from the piece length, give
							// the end offset inside the piece just appended, which is the tail of
							// buffer.
							int right = buffer.length() - (found + curQuery.length());
							highlightWidth = s.length() - right;
							break;
						}
					}
				} else if (lineNumber > charOffset){
					if (charOffset > 0) {
						if (firstLine == 0)
							firstLine = lastPageStart;
					}
					break;
				}
			}
			pageIndex = firstLine / linesPerPage;
		}
		/**
		 * Shows the arrow-setting dialog: confirm opens PrefActivity at the paging popup with the
		 * decor width, neutral opens a help page in the browser.
		 */
		private void showArrowTip() {
			new MessageDialog(activity, activity.getString(ResourceIds.arrowsetting), activity.getString(ResourceIds.needarrow_t), activity.getString(ResourceIds.showsetting), activity.getString(ResourceIds.info)) {
				public void onDismissed() {
					if (neutralClicked) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/post/arrow-guide"));
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
						TextPageView.this.activity.startActivity(intent);
					}
				}
				public void onConfirmed() {
					Intent intent = new Intent(TextPageView.this.activity, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_paging2");
					intent.putExtra("class", "TextViewActivity");
					intent.putExtra("width", TextPageView.this.activity.decorView.getWidth());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					TextPageView.this.activity.startActivity(intent);
				}
			}.resizeDialog();
		}
		/**
		 * Like findMatch without a query: walks the pieces of paragraph charOffset, adding their
		 * lengths until the sum passes cutCharIndex, and opens the page holding that piece. Pieces
		 * of 10 and 12 characters with cutCharIndex 15 stop at the second piece. All highlight
		 * fields are cleared first.
		 */
		private void seekToCharOffset(int cutCharIndex) {
			firstLine = 0;
			highlightWidth = -1;
			endOffset = -1;
			highlightEnd = -1;
			highlightLine = -1;
			highlightEnd2 = -1;
			highlightStart = -1;
			markEnd = -1;
			markStart = -1;
			int curCharIndex = 0;
			int lastLineNo = 0;
			final int count = book2.getCount();
			for (int i = 0; i < count; ++i) {
				if (i % linesPerPage == 0)
					lastLineNo = i;
				int lineNumber = book2.getLineNumber(i);
				if (lineNumber == charOffset) {
					firstLine = lastLineNo;
					curCharIndex += book2.getPage(i).length();
					if (curCharIndex > cutCharIndex) {
						break;
					}
				} else if (lineNumber > charOffset){
					if (charOffset > 0) {
						if (firstLine == 0)
							firstLine = lastLineNo;
					}
					break;
				}
			}
			pageIndex = firstLine / linesPerPage;
		}
		/**
		 * Derives the page shape from the laid-out lines; lineHeight must already be set by
		 * layoutText. Example in one column: 1000 px of text area at 40 px per line gives 25
		 * lines, and 120 lines in book2 give 5 pages.
		 */
		private void layoutLines() {
			final float textSize = textPaint.getTextSize();
			final int total = book2.getCount();
			final float h = viewHeight - (getPaddingTop() * 2 + getStatusBarPos());
			int lines = (int) (h / lineHeight);
			linesPerPage = lines;
			if (twoColumn) {
				columnLine = lines;
				linesPerPage = lines * 2;
			} else {
				columnLine = lines / 2;
			}
			// Ceiling division; at least one line has to fit, or this divides by zero.
			pageCount = total / linesPerPage;
			if ((total % linesPerPage) > 0) pageCount++;
			// columns is the first line of the last page and bounds every forward move: 100 in the
			// example above.
			columns = linesPerPage * (pageCount - 1);
			if (charOffset < 0) {
				charOffset = book2.getLineNumber(columns);
			}
			// Example: 1010 px at 40 px per line leaves 10, and textSize 30 with lineSpacing 1.6
			// adds 30 * 0.4 = 12, so bottomMargin is 22.
			bottomMargin = h % lineHeight + Math.max(0f, textSize * (lineSpacing - 1.2f));
			// Baseline of the first text line
			dragStartY = touchStartY = getPaddingTop() + getStatusBarPos() +  (2 * bottomMargin / 5) + textSize;
			
		}
		/**
		 * Hides both menu buttons when they exist.
		 */
		private void hideFastSkip() {
			View fmenuButton = activity.menuButton;
			if (fmenuButton != null)
				fmenuButton.setVisibility(View.GONE);
			fmenuButton = activity.menuButton2;
			if (fmenuButton != null)
				fmenuButton.setVisibility(View.GONE);
		}
		/**
		 * Builds the status title. errorState here is the status bar type: from 4 on it is a line
		 * of the title, the book name and the chapter after '#', shortened to the width left by
		 * the margins, the arrow icon and the widest progress text; lower types show the title
		 * alone.
		 */
		private String buildTitle(String title, int errorState) {
			if (errorState >= 4) {
				String s = book.getName();
				String chapterName = book.getCurrentChapter();
				if (chapterName != null && !chapterName.equals(s))
					s += "#" + chapterName;
				if (arrowIcon != null) {
					// The icon takes its own width plus a 5 dp gap.
					int n = AppUtils.dpToPx(activity, 5f) + arrowIcon.getWidth();
					return fontHelper.buildLine(title, getMaxSuffix(), s, viewWidth - (margin*2+n));
				} else
					return fontHelper.buildLine(title, getMaxSuffix(), s, viewWidth - margin*2);
			} else {
				return title != null ? title : "";
			}
		}
		/**
		 * Creates the shared typefaces once each; a font that fails to load falls back to
		 * defaultTypeface instead of failing the view.
		 */
		static void loadFonts(Activity activity) {
			if (!dirty) {
				try {
					if(boldTypeface == null)
					boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumBrush.ttf");
				} catch (Throwable th) {
					boldTypeface = defaultTypeface;
				}
				try {
					if(fontDefaultJp == null)
					fontDefaultJp = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
				} catch (Throwable th) {
					fontDefaultJp = defaultTypeface;
				}
			} else {
				if (serifTypeface == null)
					serifTypeface = Typeface.create(Typeface.SERIF, 0);
				if (monoTypeface == null)
					monoTypeface = Typeface.create(Typeface.MONOSPACE, 0);
			}
		}
		/**
		 * Shows the bottom menu button, placed 50 dp up when adMode is 1 and 100 dp otherwise.
		 */
		private void showBottomControl() {
			activity.menuButton2.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)activity.menuButton2.getLayoutParams();
			if(MainActivity.adMode==1)
			lp.bottomMargin = AppUtils.dpToPx(activity, 50f);
			else
			lp.bottomMargin = AppUtils.dpToPx(activity, 100f);
			activity.menuButton2.setLayoutParams(lp);
		}
		/**
		 * Prepares the shared paint for error messages: 14 dp, slanted by the -0.25 skew,
		 * anti-aliased.
		 */
		static void initTextPaint(Context context) {
			if (infoPaint == null)
				infoPaint = new Paint();
			final float sz = AppUtils.dpToPx(context, 14f);
			final Paint tpaint = infoPaint;
			tpaint.setTextSize(sz);
			tpaint.setTypeface(MainActivity.normalTypeface);
			tpaint.setTextSkewX(-.25f);
			tpaint.setAntiAlias(true);
		}
		/**
		 * Starts a fast skip: state 8, then the direction from where the finger is, by the same
		 * textTapSide rules as taps, with 1 always forward. The matching arrow image, mirrored for
		 * backward and gray for one theme, covers the page until turnPage2 hides it.
		 */
		private void prepareFastSkip() {
			pageTurnState = 8;
			boolean flip_tmp;
			switch (MainActivity.textTapSide) {
			case 0:
				flip_tmp = movePoint.x > viewWidth / 2; 
				break;
			case 1:
				flip_tmp = true;
				break;
			case 2:
				flip_tmp = movePoint.y > viewHeight / 2;
				break; 
			case 4:
				flip_tmp = movePoint.y < viewHeight / 2;
				break;
			case 3:
				flip_tmp = movePoint.x < viewWidth / 2;
				break;
			default:
				flip_tmp = movePoint.x > viewWidth / 2;
				break;
			}

			bold = flip_tmp;
			// The image view is looked up once and kept.
			if (coverImage == null)
				coverImage = (ImageView) activity.findViewById(ViewIds.fastskip);
			coverImage.setVisibility(View.VISIBLE);
			if (bold) {
				if ((MainActivity.themeFlags & 0xff00) == 256) {
					coverImage.setImageBitmap(IconCache2.getGrayFastSkip(activity));
				} else {
					coverImage.setImageBitmap(IconCache.getFastSkip(activity));
				}
			} else {
				if ((MainActivity.themeFlags & 0xff00) == 256) {
					coverImage.setImageBitmap(IconCache2.getGrayFastSkipMirrored(activity));
				} else {
					coverImage.setImageBitmap(IconCache.getFlippedFastSkip(activity));
				}
			}
			// Both runnables are made once and reused; the jump reads bold when it runs, so a
			// later skip in the other direction still goes the right way.
			if (pendingAction == null)
				pendingAction = new Runnable() {
					public void run() {
						try {
							Thread.sleep(150L);
						} catch (Exception th) {
						}
					}
				};
			if (onTurnDone == null)
				onTurnDone = new Runnable() {
					public void run() {
						jumpToPage(bold ? pageIndex + 1 : pageIndex - 1, false, false, true);
					}
				};
		}
		/**
		 * Offers to open the text options in PrefActivity.
		 */
		static void showTtsTip(final Activity activity) {
			new MessageDialog(activity, activity.getString(ResourceIds.showttsbutton), activity.getString(ResourceIds.needttsbtn), activity.getString(ResourceIds.showsetting), false, false) {
				public void onConfirmed() {
					Intent intent = new Intent(activity, PrefActivity.class);
					intent.putExtra("popup", "dorvitra_textopt");
					intent.putExtra("class", "TextViewActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(intent);
				}
			}.resizeDialog();
		}
		/**
		 * Stops and releases the shared engine; the field is cleared in finally, so even a failing
		 * shutdown leaves no engine behind.
		 */
		static void shutdownTts() {
			if (tts != null) {
				try {
					tts.stop();
					tts.shutdown();
				} catch(Exception th) {
				} finally {
					tts = null;
				}
			}
		}
		/**
		 * Reloads the page-turn sound for the current paging type. The old pool is released first,
		 * and with sound off no pool is kept. curl and curl2 load RawIds.flip, slide RawIds.slide,
		 * push RawIds.door; any other type loads nothing, so soundId stays 0 and turns play
		 * nothing.
		 */
		static void loadSoundEffect(Context context) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			if (!MainActivity.aniSound)
				return;
			String type = PrefActivity.aniTypeName(MainActivity.textPaging);
			if (soundPool == null) {
				// At most one sound plays at a time.
				soundPool = new SoundPool(1, 3, 0);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
						soundId = sampleId;
						}
				});
			}
			int res;
			soundId = 0;
			if ("curl".equals(type) || "curl2".equals(type))
				res = RawIds.flip;
			else if ("slide".equals(type))
				res = RawIds.slide;
			else
			{
				if("push".equals(type))
				res = RawIds.door; else return;
			}
			soundPool.load(context, res, 1);
		}
		/**
		 * One frame of the slide turn. lastLineIndex moves by four thirds of dragDistance, 40 px
		 * for a step of 30, clamped to one view width, and contentRect follows it; in the push
		 * modes backRect sits right beside it. After a full width the page change is committed,
		 * forward with updatePageFromOffset and backward with seekPrevPage, and the highlight
		 * dropped; otherwise InvalidateHandler schedules the next frame.
		 */
		private void animateSlide(final Canvas canvas) {
			// Without a running turn a plain page is drawn.
			if (!animating) {
				setView(canvas);
				return;
			}
			if (flipForward) {
				int left = lastLineIndex - dragDistance * 4/3;
				if (left < -viewWidth)
					left = -viewWidth;
				lastLineIndex = left;
				contentRect.left = left;
				contentRect.right = left + viewWidth;
				if ((MainActivity.textPaging & (0x8000 | 0x400 | 0x800 | 0x1000)) != 0) {
					backRect.left = left + viewWidth;
					backRect.right = left + 2 * viewWidth;
				}
			} else {
				int left = lastLineIndex + dragDistance * 4/3;
				if (left > viewWidth)
					left = viewWidth;
				lastLineIndex = left;
				contentRect.left = left - viewWidth;
				contentRect.right = left;
				if ((MainActivity.textPaging & (0x8000 | 0x400 | 0x800 | 0x1000)) != 0) {
					backRect.left = left;
					backRect.right = left + viewWidth;
				}
			}
			drawStaticPage(canvas);
			drawBack(canvas);
			// Done once the offset reaches a full width in the turn's direction.
			if ((flipForward && -lastLineIndex >= viewWidth) || (!flipForward && lastLineIndex >= viewWidth)) {
				// Animation ended here
				dragStartY = touchStartY;
				animating = false;
				lastLineIndex = 0;
				contentRect.left = 0;
				contentRect.right = viewWidth;
				if(flipForward)
				updatePageFromOffset();
				else
				{
					seekPrevPage();
				}
				highlightEnd = highlightLine = -1;
				highlightStart = highlightEnd2 = -1;
				markStart = markEnd = -1;
				invalidate();
			} else {
				invalidateHandler.scheduleInvalidate();
			}
		}
		/**
		 * Speaks text that advanceSpeech left in lastText, once the page showing it has been
		 * drawn. Text that formats to nothing goes straight to onDoneTask to move on. With nothing
		 * pending and no speech running after a range that ended at a break, speech restarts at
		 * the highlight, or at the top of the page if the highlight lies above it.
		 */
		private void speakCurrentPage() {
			final TextViewActivity parent = activity;
			if (!parent.ttsPlaying || !parent.ttsMode)
				return;
			if (lastText != null) {
				String texts = lastText;
				lastText = null;
				texts = formatText(flagH, texts, parent);
				if (texts.length() == 0) { //speech가 없는 페이지 체크
					speaking = false;
					parent.runOnUiThread(onDoneTask);
				} else if (tts != null) {
					// QUEUE_FLUSH replaces whatever the engine still had queued.
					tts.speak(texts, TextToSpeech.QUEUE_FLUSH, fontCache);
				}
			} else if (!speaking && pageSegment == 2) {
				int searchOffset;
				if (highlightLine >= firstLine) {
					searchOffset = endOffset;
					scrollToPage(highlightLine, searchOffset);
				} else {
					searchOffset = 0;
					scrollToPage(firstLine, searchOffset);
				}
			}
		}
		/**
		 * Marks play-button moving mode on the owner that holds the flag, then explains it;
		 * onConfirmed sets the movable button images and onDismissed the plain ones.
		 */
		static void showMovePlayTip(final Activity activity, final View watcher, final View playButton, final View setupButton) {
			if (activity instanceof TextRecycleViewActivity)
				((TextRecycleViewActivity) activity).movePlay = true;
			else if (watcher instanceof TextPageView)
				((TextPageView) watcher).movePlay = true;
			new MessageDialog(activity, activity.getString(ResourceIds.moveplay), activity.getString(ResourceIds.moveplay_desc), false, false) {
				public void onConfirmed() {
					playButton.setBackgroundResource(DrawableIds.tts_play2_m);
					setupButton.setBackgroundResource(DrawableIds.tts_setup2_m);
				}
				public void onDismissed() {
					playButton.setBackgroundResource(DrawableIds.tts_playx);
					setupButton.setBackgroundResource(DrawableIds.tts_setupx);
				}
			}.resizeDialog();
		}
		/**
		 * Starts a fling when one speed sample is faster than flingLimit. It returns true for any
		 * such speed, whether or not continueFling found it still above flingThreshold; slower
		 * samples return false and leave the state to the caller.
		 */
		boolean flingBy(int velocity) {
			if (Math.abs(velocity) > flingLimit) {
				flingVelocity = velocity;
				pageParts.clear();
				if (continueFling(true))
					return true;
				pageTurnState = 0;
				return true;
			}
			return false;
		}
	static int pageMode = 1;
	BitmapPool forePage;
	BitmapPool backBuffer;
	ArrayList bookmarks;
	int columnIndex;
	boolean fastSkipRight;
	boolean hasImage;
	ReadableSource book;

	private Path clipPath;
	int errorState;

	private Path backPath;
	boolean contentOk;
	boolean dirty2;
	int highlightStart = -1;
	int highlightStart2 = -1;
	int markStart2 = -1;
	int markEnd2 = -1;
	int turnCount;
	
    FloatPoint cornerPoint = new FloatPoint();
    FloatPoint curveSup = new FloatPoint();
    FloatPoint curveInf = new FloatPoint();
    FloatPoint topPoint = new FloatPoint();
    FloatPoint curveSup2 = new FloatPoint();
	
	/**
	 * Characters read out as units; '%' counts too, so formatText handles it like a currency sign.
	 */
	static boolean isCurrencySymbol(char ch) {
		return ch == '¥' || ch == '₩' || ch == '$' || ch == '%' || ch == '£' || ch == '¢' || ch == 0xFE69 || ch == 0xFF04 || ch == 0xFFE1 || ch == 0xFFE0 || ch == 0x20AC || ch == 0xFFE6 || ch == 0xFFE5;
	}

    // Rebuilds the text with numbers kept together with their signs, units and currency symbols.
    static String formatText(boolean format, String str, Context context) {
    	// The buffer is static, so each call starts by emptying it.
    	formatBuffer.setLength(0);
    	char[] chars = str.toCharArray();
    	// A sign met before any digits waits here until the number after it ends.
    	char pendingSymbol = '\0';
    	char lastCh = '\0';
    	// Buffer index where the current number begins, or -1 outside a number; appendCurrency
    	// needs it to attach a unit and to insert a temperature scale in front.
    	int numStart = -1;
    	for (int i = 0; i < chars.length; i++) {
    		char ch = chars[i];
			if (ch >= '0' && ch <= '9') {
				if (numStart < 0) numStart = formatBuffer.length();
				formatBuffer.append(ch);
				lastCh = ch;
				continue;
			}
			// A sign before digits appends a space and waits: "$5 " becomes "5" with the dollar
			// word once the space ends the number.
			if (isCurrencySymbol(ch)) {
				if (numStart < 0) {
					formatBuffer.append(' ');
					pendingSymbol = ch;
					lastCh = ' ';
					continue;
				}
				// A sign right after digits is spoken at once: "5$" gives "5" and the dollar word.
				appendCurrency(numStart, ch, ch);
				numStart = -1;
				lastCh = ch;
				continue;
			}
			// A comma between digits is dropped, so "1,000" reads as one number.
			if (ch == ',' && numStart >= 0) {
				if (i + 1 < chars.length) {
					char nextCh = chars[i + 1];
					if (nextCh >= '0' && nextCh <= '9') {
						continue;
					}
				}
			}
			// The first non-digit flushes a waiting sign; if no number followed it, appendCurrency
			// writes nothing, so a lone sign vanishes.
			if (isCurrencySymbol(pendingSymbol)) {
				appendCurrency(numStart, pendingSymbol, pendingSymbol);
				pendingSymbol = '\0';
			}
			// With bit 0x4000 of MainActivity.textOptions set, CJK characters are replaced by a
			// space.
			if ((MainActivity.textOptions & 0x4000) != 0 && BackupUtils.isCjkCodePoint(ch)) {
				formatBuffer.append(' ');
				numStart = -1;
				lastCh = ch;
				continue;
			} else if (ch == '\u2103') {
				appendCurrency(numStart, '\u00b0', 'C');
				numStart = -1;
				lastCh = 'C';
				continue;
			} else if (ch == '\u2109') {
				appendCurrency(numStart, '\u00b0', 'F');
				numStart = -1;
				lastCh = 'F';
				continue;
			} else if (ch == '\u00ba' || ch == '\u00b0') {
				if (i + 1 < chars.length) {
					char nextCh = chars[i + 1];
					if (nextCh == 'C') {
						appendCurrency(numStart, '\u00b0', 'C');
						numStart = -1;
						i++;
						lastCh = 'C';
						continue;
					} else if (nextCh == 'F') {
						appendCurrency(numStart, '\u00b0', 'F');
						numStart = -1;
						i++;
						lastCh = 'F';
						continue;
					}
				}
				appendCurrency(numStart, '\u00b0', '\u00b0');
				numStart = -1;
				lastCh = '\u00b0';
				continue;
			} else if (!format && BackupUtils.isBreakChar(ch)) {
				if (ch == '.' && lastCh >= '0' && lastCh <= '9') {
					if (i + 1 < chars.length) {
						char nextCh = chars[i + 1];
						if (nextCh >= '0' && nextCh <= '9') {
							if (numStart < 0) numStart = formatBuffer.length();
							formatBuffer.append(ch);
							formatBuffer.append(nextCh);
							lastCh = nextCh;
							i++;
							continue;
						}
					}
				} else if (ch == '%' && lastCh >= '0' && lastCh <= '9') {
					formatBuffer.append(ch);
					numStart = -1;
					continue;
				} else if ((ch == '+' || ch == '-') && i + 1 < chars.length) {
					char nextCh = chars[i + 1];
					if (nextCh >= '0' && nextCh <= '9') {
						numStart = formatBuffer.length();
						formatBuffer.append(ch);
						formatBuffer.append(nextCh);
						lastCh = nextCh;
						i++;
						continue;
					}
				} else if (ch != '\'') {
					formatBuffer.append(' ');
				}
				numStart = -1;
				lastCh = ch;
				continue;
			}
			// Any other character is copied and ends the number.
			formatBuffer.append(ch);
			numStart = -1;
			lastCh = ch;
		}
    	// At the end a waiting sign still gets its word if its number ran to the end: "$5" gives
    	// "5" with the dollar word.
    	if (numStart >= 0 && isCurrencySymbol(pendingSymbol)) {
    		appendCurrency(numStart, pendingSymbol, pendingSymbol);
    	}
    	// trim removes the spaces left where signs stood at the edges.
    	return formatBuffer.toString().trim();
    }
    
    /**
     * Reads an image marker line: the replacement character, then space-separated integers. Four
     * or more fields give the first four, e.g. the marker with "12 2 5 0" yields 12, 2, 5, 0; two
     * or three fields give two values. Other lines, fewer than two fields or a non-number give
     * null.
     */
    private int[] parseHighlight(String str) {
    	if (str.length() > 0 && str.charAt(0) == BookReader.REPLACEMENT_CHAR) {
    		String[] parts = str.split(" ");
    		if (parts.length < 2) return null;
    		try {
	    		int line = Integer.parseInt(parts[0].substring(1));
	    		int len = Integer.parseInt(parts[1]);
	    		if (parts.length > 3) {
	    			int line2 = Integer.parseInt(parts[2]);
	    			int len2 = Integer.parseInt(parts[3]);
	    			return new int[] {line, len, line2, len2};
	    		}
	    		return new int[] {line, len};
    		} catch (Exception e) {
    			return null;
    		}
    	}
    	return null;
    }

    /**
     * Outline of the turning page's front: anchor, curveBottomEdge, bottomPoint, curveInf and back
     * to anchor. The Path object is reused, so each call replaces the previous outline.
     */
    private Path buildFrontPath()
    {
    	clipPath.reset();
    	clipPath.moveTo(anchor.x, anchor.y);
        clipPath.lineTo(curveBottomEdge.x, curveBottomEdge.y);
        clipPath.lineTo(bottomPoint.x, bottomPoint.y);
        clipPath.lineTo(curveInf.x, curveInf.y);
        clipPath.lineTo(anchor.x, anchor.y);
    	return clipPath;
    }
    
    /**
     * Outline of the folded-over back: anchor, curveInf, topPoint, the reflected corner curveSup2
     * and back; drawSelectionPath fills it with backPaint.
     */
    private Path buildBackPath()
    {
    	backPath.reset();
    	backPath.moveTo(anchor.x, anchor.y);
    	backPath.lineTo(curveInf.x, curveInf.y);
    	backPath.lineTo(topPoint.x, topPoint.y);
    	backPath.lineTo(curveSup2.x, curveSup2.y);
    	backPath.lineTo(anchor.x, anchor.y);
    	return backPath;
    }

    /**
     * Area right of the sliding page: in the push modes one view width beyond contentRect.right,
     * where the next page travels along, otherwise only up to the view's right edge.
     */
    private Path buildClipPath() {
    	clipPath2.reset();
		if ((MainActivity.textPaging & 0x8000) != 0 || (MainActivity.textPaging & 0x400) != 0 || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x1000) != 0) {
			clipPath2.moveTo(contentRect.right, 0);
			clipPath2.lineTo(contentRect.right + viewWidth, 0);
	    	clipPath2.lineTo(contentRect.right + viewWidth, viewHeight);
	    	clipPath2.lineTo(contentRect.right, viewHeight);
	    	clipPath2.lineTo(contentRect.right, 0);
		} else {
			clipPath2.moveTo(contentRect.right, 0);
			clipPath2.lineTo(viewWidth, 0);
	    	clipPath2.lineTo(viewWidth, viewHeight);
	    	clipPath2.lineTo(contentRect.right, viewHeight);
	    	clipPath2.lineTo(contentRect.right, 0);
		}
    	return clipPath2;
    }

    /**
     * One curl frame, driven by PageTurnHandler. cornerPoint.x grows by dragDistance going forward
     * and shrinks going back, and updateCurlPoints puts anchor at viewWidth minus it. Once anchor
     * is within a pixel of either side edge the turn ends: a forward turn commits the next page
     * and swaps the two page bitmaps, the old front marked for repainting; a backward turn changed
     * page already in setPage.
     */
    private void stepAnimation()
    {
    	if (!animating) return;
    	float step = dragDistance;
    	if (!flipForward) step *= -1.0f;
        cornerPoint.x = cornerPoint.x + step;
        updateCurlPoints();
        if (anchor.x < 1.0f || anchor.x > (viewWidth - 1))
        {
        	dragStartY = touchStartY;
            if (flipForward)
            {
            	updatePageFromOffset();
            	if (backBuffer != null && forePage != null) {
            		BitmapPool oldFore = forePage;
                	forePage = backBuffer;
                	backBuffer = oldFore;
                	oldFore.inUse = false;
                }
            }
            resetCurves();
            updateCurlPoints();
            animating = false;
            turning = false;
            turnCount = 0;
        } else {
    		animHandler.scheduleScroll();
        }
        // Every frame drops the highlight so stale marks are not drawn on the turning page.
        highlightEnd = highlightLine = -1;
        highlightStart2 = highlightStart = -1;
        markEnd2 = markStart2 = -1;
        invalidate();
    }
    
    /**
     * Re-lays the text off the UI thread after a size change; any failure, out of memory included,
     * leaves contentOk false with errorState 1 for onDraw to report.
     */
    private void loadPage(boolean format) {
    	try {
			activity.loadEmbeddedFonts(format, format);
			dirty2 = false;
	    	contentOk = layoutText(book2);
    	} catch (Throwable e) {
    		contentOk = false;
    		errorState = 1;
    	}
	}
    
    /**
     * Places the rectangles for a slide turn. Forward, the current page starts in place; with bits
     * 0x4000, 0x80, 0x100 or 0x200 the next page lies under it, with 0x8000, 0x400, 0x800 or
     * 0x1000 it waits one width to the right. Backward, the incoming page starts one width to the
     * left and in those modes the current page sits in place. A running turn is not restarted.
     */
    private void startFlip(boolean forward)
    {
    	if (animating) return;
    	flipForward = forward;
    	animating = true;
    	lastLineIndex = 0;
    	int w = viewWidth;
    	int h = viewHeight;
    	if (forward)
    	{
    		contentRect.left = 0;
    		contentRect.right = w;
    		if ((MainActivity.textPaging & 0x4000) != 0 || (MainActivity.textPaging & 0x80) != 0 || (MainActivity.textPaging & 0x100) != 0 || (MainActivity.textPaging & 0x200) != 0) {
    			backRect.left = 0;
    			backRect.right = w;
    		} else if ((MainActivity.textPaging & 0x8000) != 0 || (MainActivity.textPaging & 0x400) != 0 || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x1000) != 0) {
    			backRect.left = w;
    			backRect.right = w * 2;
    		}
    	}
    	else
    	{
    		contentRect.left = -w;
    		contentRect.right = 0;
    		if ((MainActivity.textPaging & 0x4000) != 0 || (MainActivity.textPaging & 0x80) != 0 || (MainActivity.textPaging & 0x100) != 0 || (MainActivity.textPaging & 0x200) != 0 || (MainActivity.textPaging & 0x8000) != 0 || (MainActivity.textPaging & 0x400) != 0 || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x1000) != 0) {
    			backRect.left = 0;
    			backRect.right = w;
    		}
    	}
    	contentRect.top = 0;
    	contentRect.bottom = viewHeight;
    	invalidate();
    }
    
	/**
	 * Runs on the UI thread after loadPage: finds the position, drops any saved speech position,
	 * and refreshes the margins and the page.
	 */
	private void resetState()
    {
    	loadContent();
    	activity.savedPage = -1;
    	activity.savedLine = -1;
    	refreshAfterLayout();
    }

	/**
	 * Draws the next page, clipped to the front outline of the curl.
	 */
	private void drawFront(Canvas canvas)
	{
		Path path = buildFrontPath();
		canvas.save();
		canvas.clipPath(path);
		Drawable contentDrawable = getBackground();
		contentDrawable.setBounds(contentRect);
		contentDrawable.draw(canvas);
		int start = findPageStart(true);
		drawLines(canvas, start, false, getPaddingLeft(), !flipForward);
		canvas.restore();
	}
	
	/**
	 * Reloads the book after it moved to another part, behind a waiting dialog. text goes to
	 * setLinkTarget; callers pass the charset for a single-part book, else null.
	 * ToggleOnShowListener opens the new part at its start when pdf is true or at its last page
	 * when false; going back, the dialog is cancelled at once while loading goes on in the
	 * background. If setLinkTarget throws, nothing is shown.
	 */
	private void shareText(final boolean pdf, String text)
	{
		try {
			book.setLinkTarget(text);
			AppUtils.showWaitingDialog(activity, new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					new ToggleOnShowListener(TextPageView.this, pdf).onShow(dialog); // loads the part moved to, from its start (pdf) or end
		    		if (!pdf) dialog.cancel();
				}
			});
		} catch (Exception e) {}
	}

    /**
     * Draws the second page of a slide turn inside buildClipPath: going forward the next page,
     * going back the current one. In the push modes its text shifts with the moving edge;
     * otherwise it stays put and is only uncovered.
     */
    private void drawBack(Canvas canvas)
    {
    	Path path = buildClipPath();
        canvas.save();
        canvas.clipPath(path);
    	Drawable contentDrawable = getBackground();
    	contentDrawable.setBounds(backRect);
    	contentDrawable.draw(canvas);
    	int start;
    	int padding;
    	boolean showShadow;
    	if (flipForward) {
    		if ((MainActivity.textPaging & 0x8000) != 0 || (MainActivity.textPaging & 0x400) != 0 || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x1000) != 0) {
        		start = findPageStart(true);
        		padding = contentRect.right + getPaddingLeft();
        	} else {
        		start = findPageStart(true);
        		padding = getPaddingLeft();
        	}
        	showShadow = false;
    	} else {
    		if ((MainActivity.textPaging & 0x8000) != 0 || (MainActivity.textPaging & 0x400) != 0 || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x1000) != 0) {
        		start = firstLine;
        		padding = contentRect.right + getPaddingLeft();
        	} else {
        		start = firstLine;
        		padding = getPaddingLeft();
        	}
        	showShadow = true;
    	}
    	drawLines(canvas, start, false, padding, showShadow);
    	canvas.restore();
    }

	/**
	 * Opens a search screen. With query the last search text is reused only when it was saved for
	 * this book's Uri. Otherwise the word under the last touch is taken: the row is ceil((y -
	 * touchStartY) / lineHeight) clamped to the page, so a first baseline at 100, 40 px lines and
	 * a touch at 150 give row 2, and the word starts at the first character whose prefix width
	 * reaches the touch x.
	 */
	private void search(int type, boolean query)
    {
    	String word = "";
    	int index = 0;
    	if (query) {
    		String savedQuery = book.getUri().toString();
    		if (savedQuery.equals(SearchActivity.savedQuery)) savedQuery = SearchActivity.lastQuery;
    		else savedQuery = null;
    		if (savedQuery != null) {
    			word = savedQuery;
    		}
    	} else {
	    	index = Math.max(0, Math.min(linesPerPage - 1, (int)Math.ceil((touchPoint.y - touchStartY) / lineHeight)));
	    	float x0 = touchPoint.x;
	    	if ((firstLine + index) >= 0 && (firstLine + index) < book2.getCount()) {
		    	String line = book2.getPage(firstLine + index).trim();
		    	int length = line.length();
				if (length > 0) {
					int offset = getPaddingLeft();
					// The scan stops one character short of the end, so a touch past that point
					// finds no word and sends an empty one.
					for (int i = 1; i < length; i++) {
				    	if (offset + textPaint.measureText(line, 0, i) >= x0) {
				    		word = extractWord(line, i - 1, 20);
				    		break;
				    	}
			    	}
				}
	    	}
    	}
    	Intent intent;
    	// Types 2 and 3 open SearchActivity2, type 3 also setting showfrg; other types open
    	// SearchActivity.
    	if (type > 1) {
	    	intent = new Intent(activity, SearchActivity2.class);
	    	if (type == 3) intent.putExtra("showfrg", true);
    	} else {
	    	intent = new Intent(activity, SearchActivity.class);
    	}
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	intent.putExtra("text", word);
    	intent.putExtra("line", firstLine + index);
    	intent.putExtra("height", getHeight());
    	activity.startActivity(intent);
    }
    
    /**
     * Curl with cached bitmaps: the next page is painted into backBuffer once per start line,
     * which obtainForeMap keeps as its key, and later frames only copy the bitmap through the
     * front outline.
     */
    private void drawCachedPage(Canvas canvas) {
    	int start = findPageStart(true);
    	BitmapPool map = obtainForeMap(start);
    	if (!map.inUse) {
	    	Drawable content = getBackground();
			content.setBounds(contentRect);
			map.canvas.save();
			content.draw(map.canvas);
			int offset = getPaddingLeft();
			drawLines(map.canvas, start, false, offset, !flipForward);
	    	map.canvas.restore();
	    	map.inUse = true;
    	}
		canvas.save();
		Path path = buildFrontPath();
		canvas.clipPath(path);
    	canvas.drawBitmap(map.bitmap, null, contentRect, null);
    	canvas.restore();
	}
	
	/**
	 * Draws a highlighted justified line. Edge whitespace is cut and the range moved by the
	 * leading count: with 2 leading spaces a range 5 to 9 becomes 3 to 7, and a range that began
	 * inside the cut starts at 0. The word gap is the spare width shared among the gaps in whole
	 * pixels: 600 px, 540 px of words and 4 words give 20.
	 */
	private void drawSelectedJustified(Canvas canvas, String line, int index, int x, float y, int origColor, int targetWidth) {
    	int length = line.length();
    	int j = 0;
    	while (j < length && line.charAt(j) <= ' ') j++;
    	while (j < length && line.charAt(length - 1) <= ' ') length--;
    	if (j > 0 || length < line.length()) {
    		line = line.substring(j, length);
    	}
    	if (line.length() == 0) return;
    	
    	int start = endOffset;
    	int end = highlightWidth;
    	
    	if (j > 0) {
    		if (j < start) {
    			start -= j;
    			end -= j;
    		} else if (j < end) {
    			end -= j;
    			start = 0;
    		} else {
    			start = end = -1;
    		}
    	}
    	String[] words = splitWords(line);
		float wordSpacing = 0.0f;
		if (words.length > 1) {
			int sum = 0;
			for (String word : words) {
				if (word.length() > 0) sum += book2.measureLine(word);
			}
			wordSpacing = (targetWidth - sum) / (words.length - 1);
		}
		float drawX = x;
    	// On the start line the text before the highlight is drawn in the normal colour first; on
    	// the end line the end offset is then made relative to what is left.
    	if (index == highlightLine) {
    		if (start >= 0) {
    			if (start > line.length()) start = line.length();
	    		String leftPart = line.substring(0, start);
	    		drawX = drawWrapped(canvas, leftPart, drawX, y, wordSpacing);
	    		line = line.substring(start);
    		}
    		if (index == highlightEnd) end -= start;
    	}
		// From the start point on text is in the highlight colour; only on the end line does it
		// switch back after the end offset.
		textPaint.setColor(getYellowColor());
		if (index == highlightEnd && end >= 0 && end != line.length()) {
			if (end > line.length()) end = line.length();
			float after = drawWrapped(canvas, line.substring(0, end), drawX, y, wordSpacing); 
			textPaint.setColor(origColor);
			drawWrapped(canvas, line.substring(end), after, y, wordSpacing);
		} else {
			drawWrapped(canvas, line, drawX, y, wordSpacing);
			textPaint.setColor(origColor);
		}
	}

	/**
	 * Sizes from screen density: columnStart, 30 dp, is the swipe distance, columnEnd, 5 dp, the
	 * movement that counts as a drag, and columnIndex, 10 dp, a top strip where drags are ignored.
	 * The context has to be a TextViewActivity.
	 */
	private void initSizes() {
		Context context = getContext();
		activity = (TextViewActivity)context;
		pageText = activity.getString(ResourceIds.surpressimage);
		columnStart = (int)(30 * TextViewActivity.density);
		columnEnd = (int)(5 * TextViewActivity.density);
		columnIndex = columnEnd * 2;
		margin = (int)(3 * TextViewActivity.density);
		marginTop = (int)(2 * TextViewActivity.density);
		float size = getResources().getDimension(DimenIds.maru_small_text_size);
		statusPaint.setTextSize(size);
		// flingThreshold set here is replaced in onSizeChanged; flingLimit keeps five times this
		// value.
		defaultTextSize = TextViewActivity.density * 8;
		flingThreshold = (int)(10 * TextViewActivity.density);
		flingLimit = flingThreshold * 5;
	}

	/**
	 * Draws a highlighted line without justification, measuring each piece to place the next after
	 * it. compat trims edge whitespace and moves the range as drawSelectedJustified does.
	 */
	private void drawSelectedLine(Canvas canvas, String line, int index, int x, float y, int origColor, boolean compat) {
		int start = endOffset;
    	int end = highlightWidth;
    	if (compat) {
	    	int length = line.length();
	    	int j = 0;
	    	while (j < length && line.charAt(j) <= ' ') j++;
	    	while (j < length && line.charAt(length - 1) <= ' ') length--;
	    	
	    	if (j > 0 || length < line.length()) {
	    		line = line.substring(j, length);
	    	}
	    	if (j > 0) {
	    		if (j < start) {
	    			start -= j;
	    			end -= j;
	    		} else if (j < end) {
	    			end -= j;
	    			start = 0;
	    		} else {
	    			start = end = -1;
	    		}
	    	}
    	}
    	float drawX = x;
    	if (index == highlightLine) {
    		if (start >= 0) {
    			if (start > line.length()) start = line.length();
	    		String leftPart = line.substring(0, start);
	    		canvas.drawText(leftPart, drawX, y, textPaint);
	    		float width = textPaint.measureText(leftPart);
	    		drawX += width;
	    		line = line.substring(start);
    		}
    		if (index == highlightEnd) end -= start;
    	}
    	
		textPaint.setColor(getYellowColor());
		// The end is only split off when it falls inside the line; an end at or past the line end
		// leaves the rest highlighted.
		if (index == highlightEnd && end >= 0 && end < line.length()) {
			canvas.drawText(line.substring(0, end), drawX, y, textPaint);
			textPaint.setColor(origColor);
			float width = textPaint.measureText(line.substring(0, end));
			canvas.drawText(line.substring(end), drawX + width, y, textPaint);
		} else {
			canvas.drawText(line, drawX, y, textPaint);
			textPaint.setColor(origColor);
		}
	}

	// Computes the fold geometry of the page curl from the dragged corner.
	private void updateCurlPoints() {
		int w = viewWidth;
    	int h = viewHeight;
        // The fold meets the bottom edge at anchor, viewWidth minus cornerPoint.x from the left.
        anchor.x = w - cornerPoint.x;
        anchor.y = h;
        curveInf.x = 0.0f;
        curveInf.y = 0.0f;
        // With anchor in the right half the fold reaches the right edge: width 1000, height 1600
        // and anchor.x 800 give y = 1600 - 200 * 1600 / 800 = 1200. Otherwise it reaches the top
        // edge at twice anchor.x.
        if (anchor.x > (w / 2))
        {
        	curveInf.x = w;
        	float right = (w - anchor.x) * h;
        	float w2 = anchor.x;
        	curveInf.y = h - right / w2;
        } else {
        	curveInf.x = anchor.x * 2;
        }
        // curveInf.x + cornerPoint.x - w equals curveInf.x - anchor.x, so rad is the fold's angle;
        // turning by twice it reflects the bottom-right corner across the fold into curveSup2.
        double rad = Math.atan((h - curveInf.y) / (curveInf.x + cornerPoint.x - w));
        double cos = Math.cos(rad * 2);
        double sin = Math.sin(rad * 2);
        curveSup2.x = (float)(w - cornerPoint.x + (cornerPoint.x * cos));
        curveSup2.y = (float)(h - (cornerPoint.x * sin));
        // When the fold ends on the right edge its end is also the top of the back; otherwise the
        // top-right corner is reflected the same way.
        if (anchor.x > (w / 2))
        {
        	topPoint.x = curveInf.x;
        	topPoint.y = curveInf.y;
        } else {
        	topPoint.x = (float)(curveInf.x + ((w - curveInf.x) * cos));
        	topPoint.y = (float)(-((w - curveInf.x) * sin));
        }
	}

	/**
	 * Sets the curl start. Forward, the corner starts at 20 so the fold sits near the right edge
	 * and the page changes only when the turn ends. Backward, the target page is committed at once
	 * and the corner starts at viewWidth, so the fold opens from the left edge. Ignored while a
	 * turn runs.
	 */
	private void setPage(boolean first, int offset) {
		if (animating) return;
		if (first) {
			cornerPoint.x = 20;
		} else {
			firstLine = offset;
	    	pageIndex = firstLine / linesPerPage;
	    	charOffset = book2.getLineNumber(firstLine);
			cornerPoint.x = viewWidth;
		}
		cornerPoint.y = 20;
	}
    boolean twoColumn;
    String chapterName;
    boolean justified;
    boolean loaded;
    final Paint dialogPaint = new Paint();
    int highlightEnd2 = -1;
    int markStart = -1;
    int markEnd = -1;
    FloatPoint frontCorner = new FloatPoint();
    final Handler uiHandler;
    private BitmapFactory.Options decodeOptions;
    long animEndTime;

    /**
     * One curl frame: the first frame, or the first after recycleBitmaps, sets up the curve,
     * drawFlags bit 256 selects bitmap-cached drawing, and the folded back is filled last over
     * both pages.
     */
    private void drawPage(Canvas canvas) {
        if (!pageLoaded) {
            pageLoaded = true;
            prepareLayout();
        }
        if ((MainActivity.drawFlags & 256) != 0) {
            drawForeMapPage(canvas);
            drawCachedPage(canvas);
        } else {
            drawBackground(canvas);
            drawFront(canvas);
        }
        drawSelectionPath(canvas);
    }

    /**
     * Looks for query in line idx; image marker lines are never searched and optionFlags bit
     * 524288 makes it case-insensitive. Forward searches from startPos; backward searches the part
     * before startPos, or the whole line when startPos is negative. A hit moves to the page of idx
     * and marks a one-line range with markStart and markEnd both idx.
     */
    private boolean searchLine(boolean forward, int idx, int startPos, String query) {
        String text = book2.getPage(idx);
        if (text != null && (text.length() <= 0 || text.charAt(0) != BookReader.REPLACEMENT_CHAR)) {
            if ((MainActivity.optionFlags & 524288) != 0) {
                query = query.toLowerCase();
                text = text.toLowerCase();
            }

            int foundIdx;
            if (forward) {
                foundIdx = text.indexOf(query, startPos);
            } else if (startPos < 0) {
                foundIdx = text.lastIndexOf(query);
            } else {
                String prefix = text.substring(0, startPos);
                foundIdx = prefix.lastIndexOf(query);
            }

            if (foundIdx >= 0) {
                int perPage = linesPerPage;
                // firstLine is the page start of idx, clamped to the last line.
                firstLine = Math.min((pageIndex = idx / perPage) * perPage, book2.getCount() - 1);
                charOffset = book2.getLineNumber(idx);
                dragStartY = touchStartY;
                highlightLine = idx;
                endOffset = foundIdx;
                highlightStart = foundIdx;
                highlightEnd = idx;
                markEnd = idx;
                markStart = idx;
                highlightEnd2 = highlightWidth = foundIdx + query.length();
                return true;
            }

            // Look for a match that spans two display lines of the same paragraph
            int nextLine;
            int leftLen;
            String combined;
            // Forward pairs the line with the next one, backward with the previous one, and only
            // when both belong to the same paragraph; backward, startPos and idx are moved onto
            // the joined text and its first line.
            if (forward && (nextLine = idx + 1) < book2.getCount()
                    && book2.getLineNumber(idx) == book2.getLineNumber(nextLine)) {
                leftLen = text.length();
                String b;
                if ((MainActivity.optionFlags & 524288) != 0) {
                    b = book2.getPage(nextLine).toLowerCase();
                } else {
                    b = book2.getPage(nextLine);
                }
                combined = text + b;
            } else {
                if (forward || idx <= 0 || book2.getLineNumber(idx) != book2.getLineNumber(idx - 1)) {
                    return false;
                }
                int prevLine = idx - 1;
                String a = book2.getPage(prevLine);
                if ((MainActivity.optionFlags & 524288) != 0) {
                    a = a.toLowerCase();
                }
                combined = a + text;
                leftLen = a.length();
                if (startPos >= 0) {
                    startPos += leftLen;
                }
                nextLine = idx;
                idx = prevLine;
            }

            int f;
            if (forward) {
                f = combined.indexOf(query, startPos);
            } else if (startPos < 0) {
                f = combined.lastIndexOf(query);
            } else {
                f = combined.substring(0, startPos).lastIndexOf(query);
            }
            // Only a match crossing the join counts. Example: "abc de" and "f gh" with query "def"
            // match at 4 with leftLen 6, so the highlight ends at 4 + 3 - 6 = 1 in the second
            // line.
            if (f >= 0 && f < leftLen && query.length() + f > leftLen) {
                int perPage = linesPerPage;
                firstLine = Math.min((pageIndex = idx / perPage) * perPage, book2.getCount() - 1);
                charOffset = book2.getLineNumber(idx);
                dragStartY = touchStartY;
                highlightLine = idx;
                endOffset = f;
                highlightStart = f;
                highlightEnd = nextLine;
                highlightEnd2 = highlightWidth = f + query.length() - leftLen;
                markStart = idx;
                markEnd = nextLine;
                return true;
            }
        }
        return false;
    }

    private void drawSelectionPath(Canvas canvas) {
        canvas.drawPath(buildBackPath(), backPaint);
    }

    /**
     * Opens EditActivity for result code 15 at a line and character. atStart uses the first shown
     * line at character 0; otherwise the touched row, clamped to book2, and the index
     * findBreakIndex gives for the touch x.
     */
    private void openEditor(boolean atStart, File filePath) {
        TextViewActivity act = this.activity;
        int lineIdx = 0;
        int breakIdx = 0;

        if (book2.getCount() > 0) {
            if (atStart) {
                lineIdx = firstLine;
            } else {
                float clickY = touchStartY;
                int lineOffset = Math.max(0,
                        Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - clickY) / lineHeight)));
                lineIdx = firstLine + lineOffset;
                if (lineIdx < 0) lineIdx = 0;
                else if (lineIdx >= book2.getCount()) lineIdx = book2.getCount() - 1;
                String line = book2.getPage(lineIdx);
                breakIdx = book2.findBreakIndex(line, touchPoint.x, getPaddingLeft());
            }
        }

        Intent intent = new Intent(act, EditActivity.class);
        intent.putExtra("line", lineIdx);
        intent.putExtra("index", breakIdx);
        intent.putExtra("file", filePath);
        intent.putExtra("width", act.decorView.getWidth());
        intent.setFlags(67174400);
        act.startActivityForResult(intent, 15);
    }

    /**
     * Draws the current page over the whole view for the curl.
     */
    private void drawBackground(Canvas canvas) {
        canvas.save();
        Drawable bg = getBackground();
        bg.setBounds(contentRect);
        bg.draw(canvas);
        drawLines(canvas, firstLine, false, getPaddingLeft(), flipForward);
        canvas.restore();
    }

    /**
     * True when TextViewView is in page mode 2 and layoutMode is negative; stopTts then keeps the
     * shared engine alive.
     */
    private boolean isSplitMode() {
        return TextViewView.pageMode == 2 && MainActivity.layoutMode < 0;
    }

    /**
     * Curl with cached bitmaps: the current page is painted into forePage once per firstLine and
     * then copied whole.
     */
    private void drawForeMapPage(Canvas canvas) {
        BitmapPool fm = getForeMap();
        if (!fm.inUse) {
            Drawable bg = getBackground();
            bg.setBounds(contentRect);
            fm.canvas.save();
            bg.draw(fm.canvas);
            drawLines(fm.canvas, firstLine, false, getPaddingLeft(), flipForward);
            fm.canvas.restore();
            fm.inUse = true;
        }
        canvas.save();
        Rect offRect = contentRect;
        canvas.drawBitmap(fm.bitmap, (Rect) null, offRect, (Paint) null);
        canvas.restore();
    }

    /**
     * Moves one page forward when a next page exists; on the last page nothing changes.
     */
    private void updatePageFromOffset() {
        int nextPageStart = findPageStart(true);
        if (nextPageStart >= 0 && nextPageStart < book2.getCount()) {
            firstLine = nextPageStart;
            pageIndex = nextPageStart / linesPerPage;
            charOffset = book2.getLineNumber(nextPageStart);
        }
    }

    /**
     * Draws the moving page of a slide turn at contentRect's offset: going forward the current
     * page, going back the previous one.
     */
    private void drawStaticPage(Canvas canvas) {
        canvas.save();
        Drawable bg = getBackground();
        bg.setBounds(contentRect);
        bg.draw(canvas);
        int startLine;
        int left;
        boolean forward;
        if (this.flipForward) {
            startLine = firstLine;
            left = contentRect.left + getPaddingLeft();
            forward = true;
        } else {
            startLine = findPageStart(false);
            left = contentRect.left + getPaddingLeft();
            forward = false;
        }
        drawLines(canvas, startLine, false, left, forward);
        canvas.restore();
    }

    private void prepareLayout() {
        resetCurves();
        updateCurlPoints();
    }

    /**
     * Draws the image of a marker line, decoded from book2's resources as RGB_565 at the given
     * sample size; the stream is closed even if decoding throws. A bitmap under a third of the
     * content width and view height is zoomed three times, under half twice: 200x150 with 900 px
     * content and 1600 px height gives 3. It is centred over the rows it spans, and ty lifts it by
     * contentLines rows so a page starting inside an image shows its lower part at the right
     * height.
     */
    private boolean drawImage(Canvas canvas, int resourceIdx, int contentLines, int totalLines,
                              float dx, float dy, int inSampleSize) {
        InputStream dis = book2.resources.openPageStream(resourceIdx);
        Bitmap bmp;
        try {
            BitmapFactory.Options opts = decodeOptions;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inSampleSize = inSampleSize;
            bmp = BitmapFactory.decodeStream(dis, (Rect) null, opts);
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }

        if (bmp != null) {
            int cw = viewWidth - getPaddingLeft() * 2;
            float ty = contentLines * -1 * lineHeight + dy;
            int bmpW = bmp.getWidth();
            int bmpH = bmp.getHeight();
            float zoom;
            if (bmpW < cw / 3 && bmpH < viewHeight / 3) {
                zoom = 3.0f;
            } else if (bmpW < cw / 2 && bmpH < viewHeight / 2) {
                zoom = 2.0f;
            } else {
                zoom = 1.0f;
            }
            float vertPad = (lineHeight * totalLines - bmpH * zoom) / 2.0f;
            Matrix m = new Matrix();
            m.setScale(zoom, zoom);
            m.postTranslate(dx + (viewWidth - bmpW * zoom) / 2.0f, ty + vertPad);
            canvas.drawBitmap(bmp, m, textPaint);
            return true;
        }
        return false;
    }

    /**
     * Draws the status bar: the progress text right-aligned, measured by fontHelper in hundredths
     * of a pixel, and the clock at the left margin, or 5 dp after the arrow icon when one is
     * shown.
     */
    private void drawStatus(Canvas canvas, int lineIdx) {
        String text;
        if (linesPerPage == 0) {
            text = formatProgress(0);
        } else {
            text = formatProgress(lineIdx / linesPerPage);
        }
        float charWidth = fontHelper.measureWidth(text) / 100.0f;
        float y = getStatusBarPos();
        int m = margin;
        float x = viewWidth - charWidth - m;
        Bitmap arrow = arrowIcon;
        if (arrow != null) {
            canvas.drawBitmap(arrow, m, marginTop, dialogPaint);
            String clock = clockText;
            if (clock != null) {
                float clockX = margin + (TextViewActivity.density * 5.0f) + arrowIcon.getWidth();
                canvas.drawText(clock, clockX, y, dialogPaint);
            }
        } else {
            String clock = clockText;
            if (clock != null) {
                canvas.drawText(clock, m, y, dialogPaint);
            }
        }
        canvas.drawText(text, x, y, dialogPaint);
    }

    /**
     * Justifies a line: word widths go to lineOffsets, grown when there are more words than slots,
     * and the spare width is shared among the gaps in whole pixels, an empty word from a double
     * space still taking its gap. A single word is drawn as it is.
     */
    private float drawJustified(Canvas canvas, String text, float x, float y, int targetWidth) {
        if (text.length() == 0) return 0;
        String[] words = splitWords(text);
        float startX = x;

        if (words.length > 1) {
            if (words.length > lineOffsets.length) {
                lineOffsets = new int[words.length];
            }
            int totalWidth = 0;
            for (int i = 0; i < words.length; i++) {
                String w = words[i];
                int wLen = w.length();
                if (wLen > 0) {
                    totalWidth += lineOffsets[i] = book2.measureLine(w);
                } else {
                    lineOffsets[i] = 0;
                }
            }
            float spacing = (targetWidth - totalWidth) / (words.length - 1);
            float cx = x;
            int idx = 0;
            for (String w2 : words) {
                int wLen = w2.length();
                if (wLen > 0) {
                    canvas.drawText(w2, cx, y, textPaint);
                }
                idx++;
                if (idx < words.length) {
                    cx += lineOffsets[idx - 1] + spacing;
                } else if (idx == words.length) {
                    cx += lineOffsets[idx - 1];
                }
            }
            startX = cx;
        } else {
            canvas.drawText(text, x, y, textPaint);
            startX = book2.measureLine(text);
        }
        return startX;
    }

    /**
     * Draws up to one page of lines from startIdx with x as the left edge of the first column; a
     * negative start, meaning no page there, draws nothing. Image marker lines draw their picture
     * once and skip the rows it covers, lines in the highlight range go to the selection drawers,
     * and the margins and status bar are painted last. animating true also clears turning.
     */
    private void drawLines(Canvas canvas, int startIdx, boolean animating, int x, boolean forward) {
        if (startIdx < 0) {
            if (animating) {
                this.turning = false;
            }
            return;
        }
        if (startIdx > 0) {
            lastHeight = -1;
        }
        int endIdx = Math.min(book2.getCount(), linesPerPage + startIdx);
        int lastIdx = endIdx - 1;
        // Forward drawing starts at dragStartY, which scrollBy lifts by the scrolled part of a
        // line; that is how the extra line below the page comes into view.
        float curY = forward ? dragStartY : touchStartY;
        // one line past the page is drawn too when flipping forward or when that line holds an image
        if (endIdx >= book2.getCount() || !forward && (!activity.embeddedFonts
                || (MainActivity.textOptions & 32768) == 0
                || parseHighlight(book2.getPage(endIdx)) == null)) {
            endIdx = lastIdx;
        }

        int halfW = (viewWidth / 2) + getPaddingLeft();
        int savedColor = textPaint.getColor();

        // Rules under each line in a colour halfway between text and background; yOffset is 4
        // times max(1, density / 2 truncated), so density 3 gives 4 px and density 4 gives 8.
        if (drawShadow) {
            int r1 = Color.red(savedColor) + Color.red(backgroundColor);
            int g1 = Color.green(savedColor) + Color.green(backgroundColor);
            int b1 = Color.blue(savedColor) + Color.blue(backgroundColor);
            textPaint.setColor(Color.rgb(r1 / 2, g1 / 2, b1 / 2));
            float px = TextViewActivity.density / 2.0f;
            int yOffset = Math.max(1, (int) px) * 4;

            int rightBound;
            if (twoColumn) {
                rightBound = (viewWidth / 2) - getPaddingLeft();
            } else {
                rightBound = viewWidth - getPaddingLeft();
            }

            int drawX = x;
            float drawY = curY;
            for (int idx = startIdx; idx <= endIdx; idx++) {
                // In two columns the rules restart at the top of the right column after columnLine
                // rows.
                if (twoColumn && idx - startIdx == columnLine) {
                    rightBound = viewWidth - getPaddingLeft();
                    drawY = curY;
                    drawX = halfW;
                }
                float lineY = drawY + yOffset;
                canvas.drawLine(drawX, lineY, rightBound, lineY, textPaint);
                drawY += lineHeight;
            }
            textPaint.setColor(savedColor);
        }

        // Justification width: each column loses the left padding on both of its sides.
        int lineWidth;
        if (twoColumn) {
            lineWidth = (viewWidth - getPaddingLeft() * 4) / 2;
        } else {
            lineWidth = viewWidth - getPaddingLeft() * 2;
        }

        float baseTextSize = textPaint.getTextSize();
        int curX = x;
        // Resource of the image drawn last, so later marker rows of the same image are skipped
        // instead of drawn again.
        int drawnResIdx = Integer.MAX_VALUE;
        int currentLine = startIdx;
        float y = curY;
        while (currentLine <= endIdx) {
            if (twoColumn && currentLine - startIdx == columnLine) {
                y = curY;
                curX = halfW;
            }
            String line = book2.getPage(currentLine);
            if (line == null) {
                y += lineHeight;
                currentLine++;
                continue;
            }
            // image info: [0] resource, [1] sample size, [2] line count, [3] line within the image
            int[] imageInfo = parseHighlight(line);
            if (imageInfo != null) {
                try {
                    // A zero sample size or fewer than four fields cannot be drawn, so the error
                    // text takes the row.
                    if (imageInfo[1] == 0 || imageInfo.length <= 3) {
                        canvas.drawText(activity.getString(ResourceIds.image_err), curX, y, textPaint);
                        currentLine++;
                        y += lineHeight;
                        continue;
                    }
                    if (imageInfo[0] == drawnResIdx) {
                        currentLine++;
                        y += lineHeight;
                        continue;
                    }
                    if (!drawImage(canvas, imageInfo[0], imageInfo[3], imageInfo[2],
                            x - getPaddingLeft(), y - baseTextSize, imageInfo[1])) {
                        canvas.drawText(activity.getString(ResourceIds.image_err), curX, y, textPaint);
                    }
                    // Jumps past the rest of the image's rows: 5 rows with this one at index 2
                    // skip 3.
                    int skipped = imageInfo[2] - imageInfo[3];
                    currentLine += skipped;
                    y += skipped * lineHeight;
                    drawnResIdx = imageInfo[0];
                    continue;
                } catch (Exception e) {
                    // falls back to drawing the raw line
                }
                canvas.drawText(line, curX, y, textPaint);
                y += lineHeight;
                currentLine++;
            } else {
                // Rows from highlightLine to highlightEnd carry part of the highlight; justified
                // break rows use the justified drawer, other justified rows the trimmed plain one.
                if (currentLine >= highlightLine && currentLine <= highlightEnd) {
                    if (justified) {
                        if (book2.isBreak(currentLine)) {
                            drawSelectedJustified(canvas, line, currentLine, curX, y, savedColor, lineWidth);
                        } else {
                            drawSelectedLine(canvas, line, currentLine, curX, y, savedColor, true);
                        }
                    } else {
                        drawSelectedLine(canvas, line, currentLine, curX, y, savedColor, false);
                    }
                } else if (justified) {
                    String trimmed = line.trim();
                    if (book2.isBreak(currentLine)) {
                        drawJustified(canvas, trimmed, curX, y, lineWidth);
                    } else {
                        canvas.drawText(trimmed, curX, y, textPaint);
                    }
                } else {
                    canvas.drawText(line, curX, y, textPaint);
                }
                currentLine++;
                y += lineHeight;
            }
        }
        // Margins are painted after the text so partial rows from scrolling are covered.
        drawMargins(canvas, startIdx);
        if (animating) {
            this.turning = false;
        }
        if (startIdx == 0 && curY == touchStartY) {
            lastHeight = startIdx;
        }
    }

    /**
     * Draws words with a fixed gap; maxWidth is that gap, not a limit. An empty word from a double
     * space adds one gap. Returns the x after the last word: "a", "" and "b" with gap 10 end at x
     * + width(a) + 10 + 10 + width(b).
     */
    private float drawWrapped(Canvas canvas, String text, float x, float y, float maxWidth) {
        if (text.length() == 0) {
            return x;
        }
        String[] words = splitWords(text);
        float startX = x;
        int len = words.length;
        float spacing = maxWidth;

        for (int i = 0; i < len; i++) {
            String w = words[i];
            int wordLen = w.length();
            if (wordLen > 0) {
                canvas.drawText(w, startX, y, textPaint);
                int nextIdx = i + 1;
                if (nextIdx < len) {
                    startX += book2.measureLine(w) + spacing;
                } else if (nextIdx == len) {
                    startX += book2.measureLine(w);
                }
            } else {
                int nextIdx = i + 1;
                if (nextIdx < len) {
                    startX += spacing;
                }
            }
        }
        return startX;
    }

    private void resetCurves() {
        // Only one coordinate of cornerPoint is set, and which one depends on direction. The other
        // keeps its value.
        if (flipForward) {
            cornerPoint.x = 20.0f;
        } else {
            cornerPoint.y = viewWidth;
        }
        // Rest positions of the other curl points, the same for both directions.
        anchor.set(20.0f, 0.0f);
        curveBottomEdge.set((float) viewWidth, (float) getHeight());
        bottomPoint.set((float) viewWidth, 0.0f);
        curveTopLeft.set(0.0f, 0.0f);
        backPoint.set(0.0f, 0.0f);
        curveCorner.set(0.0f, 0.0f);
    }

    /**
     * Covers the strip above the first row's text and the strip below the last row with the
     * background colour, so rows shifted by scrolling do not show in the margins, then draws the
     * status bar when it is on.
     */
    private void drawMargins(Canvas canvas, int fromLine) {
        centerRect.left = 0;
        centerRect.right = viewWidth;
        centerRect.top = 0;
        float topBound = touchStartY - textPaint.getTextSize();
        centerRect.bottom = (int) topBound;

        bgPaint.setColor(backgroundColor);
        Paint paint = bgPaint;
        canvas.drawRect(centerRect, paint);

        // The bottom strip is as high as the top padding plus the two fifths of bottomMargin that
        // sit above the first row.
        topBound = viewHeight;
        float bottomStartF = getPaddingTop() + bottomMargin * 2.0f / 5.0f;
        centerRect.top = (int) (topBound - bottomStartF);
        Rect rect1 = centerRect;
        rect1.bottom = viewHeight;
        paint = bgPaint;
        canvas.drawRect(rect1, paint);

        if ((MainActivity.statusBar & 255) != 0) {
            drawStatus(canvas, fromLine);
        }
    }

    /**
     * Returns backBuffer sized like backRect; the int is stored as the cache key, so a different
     * key marks the bitmap for repainting.
     */
    private BitmapPool obtainForeMap(int scale) {
        BitmapPool fm = backBuffer;
        if (fm == null) {
            backBuffer = new BitmapPool(backRect.width(), backRect.height(), scale);
        } else {
            if (fm.sampleSize != scale) {
                fm.sampleSize = scale;
                fm.inUse = false;
            }
        }
        return backBuffer;
    }

    /**
     * One step of the fast skip. With false it goes on unless it reached the last page with
     * fastSkipRight set or page 0 without it: the 150 ms wait runs in the background, onTurnDone
     * jumps, and the redraw calls this again. Otherwise the skip ends: state 0, the image hidden,
     * and speech restarted at the page or the slideshow timer reset.
     */
    private void turnPage2(boolean isForward) {
        if (!isForward) {
            boolean skipRight = fastSkipRight;
            if ((!skipRight || pageIndex < pageCount - 1) && (skipRight || pageIndex != 0)) {
                AppUtils.runAsyncTask(pendingAction, onTurnDone, activity);
                return;
            }
        }
        pageTurnState = 0;
        coverImage.setVisibility(8);
        TextViewActivity act = activity;
        if (act.ttsPlaying) {
            scrollToPage(firstLine, 0);
        } else if (act.slideshowMode && !act.timerPaused) {
            if (pageIndex >= pageCount - 1) {
                // On the last page the slideshow ends as tickTimer ends it.
                act.stopSlideshow();
                act.saveProgress(true);
            } else {
                act.resetTimer();
            }
        }
    }

    /**
     * Collects speech text from line fromLine at character fromChar up to line toLine, joining
     * lines with a space and skipping lines equal to pageText and image marker lines. It returns
     * null when a line is missing and "" when the first used line is blank. The end reached goes
     * to highlightEnd and highlightWidth, and pageSegment records whether the text stopped early
     * (2) or at toLine (1).
     */
    private String buildLineText(int fromLine, int fromChar, int toLine) {
        StringBuilder sb = new StringBuilder();
        String acc = null;
        char lastCh = 0;
        String text = null;

        for (int i = fromLine; i <= toLine; i++) {
            text = book2.getPage(i);
            if (text == null) return null;
            if (pageText.equals(text)) continue;
            if (text.length() > 0 && text.charAt(0) == BookReader.REPLACEMENT_CHAR) continue;

            if (sb.length() > 0) {
                sb.append(' ');
            } else if (text.trim().length() == 0) {
                return "";
            }
            int len = text.length();
            int m = (i == fromLine) ? fromChar : 0;

            for (; m < len; m++) {
                char ch = text.charAt(m);
                sb.append(ch);
                // The dots below skip the stop check further down, so a decimal point, a known
                // abbreviation or an initial does not end the text there.
                if (ch == '.') {
                    // a dot between digits is a decimal point
                    if (lastCh > '/' && lastCh < ':' && m + 1 < len) {
                        // Example: in "3.14" the dot and the 1 are added together.
                        char next = text.charAt(m + 1);
                        if (next > '/' && next < ':') {
                            sb.append(next);
                            m++;
                            lastCh = next;
                            continue;
                        }
                    }
                    if (BackupUtils.expandAbbreviation(sb)) {
                        lastCh = '.';
                        continue;
                    }
                    // a single capital letter followed by a dot is an initial
                    if (lastCh > '@' && lastCh < '[') {
                        // Example: "J." at the very start, or a capital after a space or dot as in
                        // "J. R.", is taken as an initial.
                        if (sb.length() == 2) {
                            lastCh = '.';
                            continue;
                        } else if (sb.length() > 2) {
                            char p = sb.charAt(sb.length() - 3);
                            if (p == ' ' || p == '.') {
                                lastCh = '.';
                                continue;
                            }
                        }
                    }
                }
                // A character from Delimiters.quoteChars, or a space once over 1000 characters are
                // collected, ends the text right after it.
                if (Delimiters.quoteChars.contains(ch) || sb.length() > 1000 && ch == ' ') {
                    highlightEnd = i;
                    highlightWidth = m + 1;
                    pageSegment = 2;
                    return sb.toString();
                }
                lastCh = ch;
            }
            // A line that added only whitespace, a blank line, also ends the text there.
            if (acc != null && sb.toString().trim().equals(acc.trim())) {
                highlightEnd = i;
                highlightWidth = m;
                pageSegment = 2;
                return sb.toString();
            }
            acc = sb.toString();
        }
        if (text == null) {
            return null;
        }
        // toLine was reached without a break; pageSegment 1 lets getNextSpeech widen the range.
        highlightEnd = toLine;
        highlightWidth = text.length();
        pageSegment = 1;
        return sb.toString();
    }
    // Separates the chapter from the rest of a bookmark entry.
    static final String recordSeparator = String.valueOf('\u001e');
    int charIndex;
    boolean busy;
    private boolean dirty3;
    /**
     * First line of the last page, set by layoutLines; forward moves stop there.
     */
    int columns;
    boolean busy2;
    boolean busy3;
    /**
     * Status title built in onSizeChanged; drawStatus draws it as the clock text.
     */
    String clockText;
    final Paint paintLine = new Paint();
    final Paint paintString = new Paint();
    int highlightLine3 = -1;
    int highlightLine2 = -1;
    FloatPoint pointA = new FloatPoint();
    FloatPoint point2 = new FloatPoint();
    /**
     * Times for the scroll speed samples in onTouchEvent: animStartTime is the previous sample's
     * time and animEndTime the current one.
     */
    long animStartTime;

	// Offers to bookmark the line under the last touch.
	private void addBookmarkAtTouch() {
		if (book2.getCount() == 0) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Same row rule as search: ceil of the distance below the first baseline in line heights,
		// clamped to the page.
		int lineOffset = (int) Math.ceil((touchPoint.y - touchStartY) / lineHeight);
		int clampedLine = Math.max(0, Math.min(linesPerPage - 1, lineOffset));
		
		if (firstLine + clampedLine < 0 || (firstLine + clampedLine) > book2.getCount()) {
			Toast.makeText(activity, activity.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// On the right column of a two-column page the lines follow after columnLine.
		int targetLine = twoColumn && touchPoint.x > viewWidth / 2 ?
		    firstLine + clampedLine + columnLine : firstLine + clampedLine;
		
		String selectedText = book2.getPage(targetLine);
		if (selectedText == null || selectedText.trim().length() == 0 || pageText.equals(selectedText)) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The bookmark position is the paragraph number plus the characters of that paragraph
		// before this line.
		int lineNumber = book2.getLineNumber(targetLine);
		int charPos = countCharsBefore(book2, lineNumber, targetLine);
		
		addBookmark(activity, getTextInterface(), selectedText, lineNumber, charPos,
		    activity.isEmbeddedFontActive(), null);
	}

	// Counts the characters of the earlier pieces that belong to the same line number.
    static int countCharsBefore(TextLines lines, int lineNumber, int targetLine) {
        int count = 0;
        // Walks back until the paragraph changes; pieces of 10 and 12 characters before the target
        // add up to 22.
        for (int i = targetLine - 1; i >= 0; i--) {
            if (lineNumber != lines.getLineNumber(i)) {
                break;
            }
            String text = lines.getPage(i);
            count += text.replace('\t', ' ').length();
        }
        return count;
    }

    /**
     * Keeps a page from going before the one holding highlightLine: with 20 lines per page and
     * highlightLine 45, page 1 becomes 2.
     */
    private int clampPage(int value) {
        return Math.max(highlightLine / linesPerPage, value);
    }

    /**
     * Asks for a name and saves a bookmark in the preferences under "bm-txt-" plus the book's
     * path. An entry reads name,paragraph,offset, a space and the line text, with the chapter and
     * the record separator in front when there is a chapter; entries are joined by tabs, which is
     * why tabs and separators in the text become spaces. callback, when given, replaces the
     * confirmation toast.
     */
    static void addBookmark(final Activity activity, final ReadableSource bookInterface,
                            final String lineText, final int lineNumber,
                            final int charPosition, final boolean useEmbedded, final Runnable callback) {
        final String sanitized = lineText.replace('\t', ' ').replace(recordSeparator.charAt(0), ' ');
        final String message = activity.getString(ResourceIds.addbookmark) + "\n\n" +
                activity.getString(ResourceIds.lineno) + " " + lineNumber + "," + charPosition + "\n" +
                activity.getString(ResourceIds.content) + " " + sanitized;
        // Length of the part before the optional extra note; indentDetailsWithTail gets it
        // together with the warning colour.
        final int headerLength = message.length();
        final String bookmarkText = useEmbedded ?
                message + "\n\n" + activity.getString(ResourceIds.notsearch3) : message;
        final String bookPath = AppUtils.uriToPath(bookInterface.getUri());
		final String bookmarkKey = "bm-txt-" + bookPath;
        final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", 0);
        final int color = activity.getResources().getColor(ColorIds.warn_text);
        final String existingBookmarks = prefs.getString(bookmarkKey, null);
        final String currentChapter = bookInterface.getCurrentChapter();
		
		final RenameDialog renameDialog = new RenameDialog(activity, activity.getString(ResourceIds.bookmark),
                AppUtils.indentDetailsWithTail(bookmarkText, headerLength, color), null) {
            @Override
            public void onNameConfirmed(String name) {
                String newEntry;
                if (name != null && name.length() != 0) {
                    newEntry = name + "," + lineNumber + "," + charPosition + " " + sanitized;
                } else {
                    newEntry = "," + lineNumber + "," + charPosition + " " + sanitized;
                }
                if (currentChapter != null) {
                    newEntry = currentChapter + recordSeparator + newEntry;
                }
                // updateRecentList merges the new entry into the split list, and the merged string
                // replaces the stored value.
                String merged = (existingBookmarks != null) ?
                        AppUtils.updateRecentList(existingBookmarks.split("\t"), newEntry, true) :
                        newEntry;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(bookmarkKey, merged);
                editor.apply();
                if (callback != null) {
                    callback.run();
                } else {
                    Toast.makeText(activity, ResourceIds.bookmarkadded, 0).show();
                }
            }
        };
        // Names may hold no space or comma and must not repeat an existing bookmark.
        renameDialog.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView inputTextView, String name) {
                // A missing name has nothing to check.
                if (name == null) {
                    return true;
                }
                if (name.indexOf(' ') >= 0) {
                    inputTextView.setText(ResourceIds.invalidname5);
                    return false;
                }
                if (name.indexOf(',') >= 0) {
                    inputTextView.setText(ResourceIds.invalidname6);
                    return false;
                }
                // With no saved bookmarks there is nothing to clash with.
                if (existingBookmarks == null) {
                    return true;
                }
                String[] records = existingBookmarks.split("\t");
                for (String record : records) {
                    // The name is what precedes the first comma, after any chapter prefix ended by
                    // the record separator.
                    String bmName = record.substring(0, record.indexOf(','));
                    int separatorIdx = bmName.indexOf(TextPageView.recordSeparator.charAt(0));
                    if (separatorIdx > 0) {
                        bmName = bmName.substring(separatorIdx + 1);
                    }
                    if (name.equals(bmName)) {
                        inputTextView.setText(ResourceIds.invalidname2);
                        return false;
                    }
                }
                return true;
            }
        });
        renameDialog.resizeDialog();
    }

    /**
     * Finds the starting position after a layout. If layout failed, an error is drawn and the
     * margins refreshed. Otherwise, without a chapterName query, the position comes from
     * charOffset alone when batteryLevel is negative and from the character offset batteryLevel
     * otherwise; with one, findMatch searches for it. dirty2 then allows computeCharOffset.
     */
    private void loadContent() {
        if (!contentOk) {
            if (errorState > 0) {
                invalidate();
			}
			
			// Posted so the margins are updated after the current layout pass.
			new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateBottomMargin2(false);
						handleTapZone();
						updateBottomMargin(false);
					}});
			
            return;
        }
        layoutLines();
        if (chapterName == null) {
            if (batteryLevel < 0) {
                updateStartPage();
            } else {
                seekToCharOffset(batteryLevel);
            }
        } else {
            findMatch(batteryLevel, chapterName);
        }
        dirty2 = true;
    }

    /**
     * Progress text for a page index. In percent mode the page is counted from 1 and shown to a
     * tenth: page index 2 of 7 gives 1000 * 3 / 7 = 428, shown as 42.8%, and the last page is
     * exactly 100%. Otherwise it reads "3/7".
     */
    private String formatProgress(int page) {
        // Mode 4 shows the progress as a percentage with one decimal.
        if ((MainActivity.statusBar & 0xff) == 4) {
            if (pageCount == 0) {
                return "0%";
            }
            ++page;
            if (page == pageCount) {
                return "100%";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(1000 * page / pageCount / 10.0f);
            String ret = sb.append("%").toString();
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(page + 1);
        sb.append("/");
        String ret = sb.append(pageCount).toString();
        return ret;
    }

    /**
     * Posts the margin and button updates for after the current layout pass, reopening any speech
     * dialog at the page, then redraws.
     */
    private void refreshAfterLayout() {
		new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateBottomMargin2(false);
					handleTapZone();
					updateBottomMargin(false);
					if (activity.touchAction != null) {
						activity.touchAction.reshowDialog(pageIndex);
					}
			}});

		invalidate();
	}

	// Returns the word around tapPos, cut to maxLen characters, or "" on a delimiter.
	private String extractWord(String text, int tapPos, int maxLen) {
		int textLen = text.length();
		int max = 0;
		char c = text.charAt(tapPos);
		if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
			return "";
		}

		// The word ends at the next character from FileActions.emptySet or sentenceEnders after
		// the tap, or at the end of the text, and starts after the last such character before it.
		for (int i = tapPos + 1; i < textLen; i++) {
			c = text.charAt(i);
			if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
				max = i;
				break;
			}
		}
		if (max == 0) {
			max = textLen;
		}

		int min = 0;
		for (int i = tapPos - 1; i >= 0; i--) {
			c = text.charAt(i);
			if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
				min = i + 1;
				break;
			}
		}

		// Too long a word is cut to maxLen from its start.
		if (max - min > maxLen) {
			max = min + maxLen;
		}

		String word = text.substring(min, max);
		return word;
	}

	// Appends the spoken name of a currency, percent or degree sign to formatBuffer.
    private static boolean appendCurrency(int pos, char current, char prev) {
		// Without a number before it nothing is written and false returned, so the sign is
		// dropped.
		boolean flag = pos >= 0;
		if (!flag) {
			return false;
		}

		if (current == '₩' || current == '￦') {
			formatBuffer.append(resources.getString(ResourceIds.won));
		} else if (current == '¥' || current == '￥') {
			formatBuffer.append(resources.getString(ResourceIds.yen));
		} else if (current == '$' || current == '﹩' || current == '＄') {
			formatBuffer.append(resources.getString(ResourceIds.dollar));
		} else if (current == '%') {
			formatBuffer.append(resources.getString(ResourceIds.percent));
		} else if (current == '£' || current == '￡') {
			formatBuffer.append(resources.getString(ResourceIds.pound));
		} else if (current == '¢' || current == '￠') {
			formatBuffer.append(resources.getString(ResourceIds.cent));
		} else if (current == '€') {
			formatBuffer.append(resources.getString(ResourceIds.euro));
		} else if (current == '°') {
			// With C or F the scale's name goes in at pos.
			if (prev == 'C') {
				formatBuffer.insert(pos, resources.getString(ResourceIds.c2) + " ");
			} else if (prev == 'F') {
				formatBuffer.insert(pos, resources.getString(ResourceIds.f2) + " ");
			}

			formatBuffer.append(resources.getString(ResourceIds.do2));
			return true;
		} else {
			// Any other character is written as it is.
			formatBuffer.append(current);
			return false;
		}

		return flag;
    }

    /**
     * Moves to a position that may be in another part. For another fragment the book switches
     * chapter, keeps the charset only when it has a single part, and reloads behind a waiting
     * dialog, InitOnShowListener setting charOffset to line and loading at charPos with chars as
     * the query; a failing setLinkTarget only adds a toast. In the same part jumpTo works
     * directly.
     */
    void setCharsetAndReload(final String fragment, final int line, final int charPos, final String chars) {
        if (fragment != null && !fragment.equals(book.getCurrentChapter())) {
            String useCharset = null;
            if (book.getProgressTotal() == 1) {
                useCharset = book.getCharset();
            }
            book.gotoChapterIndex(fragment);
            try {
                book.setLinkTarget(useCharset);
            } catch (Exception e) {
                // The chapter has already moved, so it is still reloaded, after a toast.
                Toast.makeText(activity, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
            }
            AppUtils.showWaitingDialog(activity,
                    new InitOnShowListener(this, line, charPos, chars));
        } else {
            jumpTo(line, charPos, chars);
        }
    }

    void jumpToPage(int targetPage, boolean playNoteDurat, boolean animated, boolean forceUpdate) {
        // A new page, or a first line that no longer starts a page.
        if (pageIndex != targetPage || (linesPerPage != 0 && animated && firstLine % linesPerPage != 0)) {
			pageIndex = targetPage;
			firstLine = Math.min(targetPage * this.linesPerPage, book2.getCount() - 1);
			charOffset = book2.getLineNumber(firstLine);
			if (!playNoteDurat) {
				highlightLine = -1;
				highlightEnd = -1;
			}
			highlightLine3 = -1;
			highlightWidth = -1;
			highlightLine2 = -1;
			highlightEnd2 = -1;
			dragStartY = this.touchStartY;
		}

		boolean redrawn = updateClock(null);
		if (forceUpdate) {
			if (!redrawn) {
				invalidate();
			}
		} else {
			if (!redrawn) {
				invalidate();
			}
			if (activity.slideshowMode) {
				activity.resetTimer();
			}
		}
    }

    /**
     * Moves to the chapter titled word and reloads it from its start in the background. Returns
     * false if no chapter has that title or setLinkTarget fails; the charset is kept only for a
     * book with a single part.
     */
    boolean tryPassword(String word) {
        String useCharset = null;
        if (book.getProgressTotal() == 1) {
            useCharset = book.getCharset();
        }

        if (!book.gotoChapterByTitle(word)) {
            return false;
        }
        try {
            book.setLinkTarget(useCharset);
        } catch (Exception e) {
            return false;
        }

        charOffset = 0;
        dragStartY = this.touchStartY;

        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {

					AppUtils.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									book.init();
								} catch (Exception e) {
									return;
								}
								activity.loadEmbeddedFonts(true, activity.isEmbeddedFontActive());
								loadContent(0, null);
								AppUtils.dismissQuietly(dialog);
							}}, activity);
				}
			};
        AppUtils.showWaitingDialog(activity, onShowListener);
        return true;
    }

    /**
     * Jumps to the last page and returns the last line index, or returns 0 when there are no
     * pages.
     */
    int previousPage() {
        if (pageCount > 0) {
			int prev = pageCount - 1;
            setView(prev); 
			return book2.getCount() - 1;
        } else {
            return 0;
        }
    }

    /**
     * Opens the editor only for an editable file: a file Uri, outside the cache directory, with a
     * text extension; anything else gets a warning dialog. A file in the USB storage list first
     * needs write access: if its path resolves the editor opens, if not a dialog asks for tree
     * access, its cancel with enabled opening the help link.
     */
    void showEditDialog(final boolean remote) {
        Uri uri = getTextInterface().getUri();
        String scheme = uri.getScheme();
        MessageDialog d;

        if (!"file".equals(scheme)) {
            d = new MessageDialog(activity,
					activity.getString(ResourceIds.warning), activity.getString(ResourceIds.edittext_unsupport1), false, false);
			
        } else {
            String path = uri.getPath();
            final String dir = activity.getCacheDir().getAbsolutePath();
            if (path.startsWith(dir)) {
                d = new MessageDialog(activity, activity.getString(ResourceIds.warning),
										activity.getString(ResourceIds.edittext_unsupport2), false, false);
				
            } else {
                final File file = new File(path);
                String fileExt = AppUtils.getFileExtension(file.getName());
				
                if (!AppUtils.isTextExtension(fileExt)) {
                    d = new MessageDialog(activity, activity.getString(ResourceIds.warning),
											activity.getString(ResourceIds.editwarn2), false, false);
                } else {
                    if (UsbStorageHelper.isInStorageList(file)) {
                        // Writing there needs granted access first.
                        UsbStorageHelper.checkWritePermission(file, activity, 6, new UsbStorageHelper.PathResultCallback() {

                                @Override
                                public void onPathResolved(Uri uri, String path) {
									openEditor(remote, file);
								}

                                @Override
                                public void onPathUnresolved(final String path) {
									new PermissionDialog(activity, ResourceIds.info) {
										@Override
										public void onCancelled() {
											// The help button dismisses the prompt with the help page.
											if (enabled) {
												UsbStorageHelper.openHelpLink(activity);
											}
										}

										@Override
										public void onConfirmed() {
											UsbStorageHelper.requestTreeAccess(activity, UsbStorageHelper.buildTreeUriFromPath(path), 42);
										}
									}.resizeDialog();
								}
							});

                        return;
                    }
					openEditor(remote, file);
					return;
                }
            }
        }

        d.resizeDialog();
    }
		
    /**
     * Builds the item menu. Image-mode books get three items; others six, or seven with the edit
     * item for text extensions other than "met", the last being the menu from a long press and
     * help otherwise. The switch follows these layouts, so one index means different actions per
     * mode; the two arrow-option entries break out of it to the code after it.
     */
    void showSelectMenu(final boolean fromLongPress) {
        if (activity.slideshowMode) {
            activity.slideshowMode = false;
            activity.stopSlideshow();
        }
        final Resources res = activity.getResources();
		
        String fileExt = AppUtils.getFileExtension(book.getName());
		
        final boolean showLineInfo = book.getMode() == 1;
        final boolean isText = AppUtils.isTextExtension(fileExt) && !"met".equals(fileExt);
        String[] items1;
		Bitmap[] icons;

        if (showLineInfo) {
			items1 = new String[3];
			String showmenu = activity.getString(ResourceIds.selectact2);
			if (fromLongPress) {
				items1[0] = showmenu;
				items1[1] = activity.getString(ResourceIds.slide);
				items1[2] = activity.getString(ResourceIds.showmenu);
				icons = new Bitmap[] {
					IconCache.getArrowsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)};
			} else {
				items1[0] = showmenu;
				items1[1] = activity.getString(ResourceIds.slide);
				items1[2] = activity.getString(ResourceIds.info);
				icons = new Bitmap[] {
					IconCache.getArrowsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getHelpBitmap(res)};
			}
        } else if (fromLongPress) {
			if (isText) {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.edittext),
					activity.getString(ResourceIds.showmenu)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getEditBitmap(res),
					IconCache.getMenuBitmap(res)};
			} else {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.showmenu)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)};
			}
        } else {
			if (isText) {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.edittext),
					activity.getString(ResourceIds.info)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),			
					IconCache.getEditBitmap(res),
					IconCache.getHelpBitmap(res)};
			} else {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.info)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),			
					IconCache.getHelpBitmap(res)};
			}
        }

        final String[] items2 = items1;
        new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), items2, icons) {

            @Override
            public void onItemSelected() {
                switch (selectedIndex) {
					case 0: {
						// Text mode: a long press bookmarks the touched line, otherwise
						// AddBookActivity opens for result code 10.
						if (!showLineInfo) {
							if (fromLongPress) {
								addBookmarkAtTouch();
							} else {
								Intent intent = new Intent(activity, AddBookActivity.class);
								intent.putExtra("class", "TextViewActivity");
								intent.setFlags(67174400);
								intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
								activity.startActivityForResult(intent, 10);
							}
							return;
						}
						break;
					}
					case 1: {
						if (showLineInfo) {
							SlideshowController sd = new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2);
							sd.resizeDialog();
							return;
						}
						break;
					}
					case 2: {
						if (!showLineInfo) {
							showSearchOptions(!fromLongPress);
						} else if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					case 3: {
						openBookDialog(!fromLongPress);
						return;
					}
					case 4: {
						SlideshowController sd;
						if (fromLongPress) {
							// From a long press the slideshow starts at the page of the touched
							// row.
							int charHeight = (int) Math.ceil((touchPoint.y - touchStartY) / lineHeight);
							int pos = Math.max(0, Math.min(linesPerPage - 1, charHeight));
							if (pos < 0) {
								pos = 0;
							}
							sd = new SlideshowController(activity, (pos + firstLine) / linesPerPage, ResourceIds.slideshow_desc2);
						} else {
							sd = new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2);
						}
						sd.resizeDialog();
						return;
					}
					case 5: {
						if (isText) {
							showEditDialog(!fromLongPress);
						} else if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					case 6: {
						if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					default:
						return;
                }
                // Both "selectact2" entries end here.
                if (activity.isControlsShown()) {
                    // With the controls shown the arrow options open, unless the control bar is
                    // being placed, in which case that placing ends; without controls the setting
                    // tip appears.
                    if (!busy2) {
                        ImageViewView.showArrowOptions(activity, TextPageView.this,
                                activity.prevButton, activity.nextButton, activity.buttonsBar);
                        return;
                    }
                    clearPendingSpeech();
                    return;
                }
                showArrowTip();
            }			
        }.show();
    }
	
    // Recomputes the line number and the character offset of the first shown line.
    boolean computeCharOffset() {
        boolean found = false;
        // Only after a layout finished (dirty2). batteryLevel becomes the characters of the same
        // paragraph before firstLine, e.g. 22 after pieces of 10 and 12; the result says whether
        // it was recomputed.
        if (this.book2 != null && dirty2) {

            batteryLevel = 0;
            found = true;
			charOffset = book2.getLineNumber(firstLine);

			for (int line = firstLine - 1; line > -1; line--) {
				if (book2.getLineNumber(line) == charOffset) {
					String tmp = book2.getPage(line);
					if (tmp != null) {
						batteryLevel += tmp.length();
					}
				}
			}
		}
        return found;
    }

	static int borderWidth = 8;
	static HashMap cache = new HashMap<>();
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	int speechIndex;
	/**
	 * Scrolled part of a line, between minus lineHeight and 0; scrollBy keeps it and
	 * getVisibleFirst reads it.
	 */
	float pageProgress;
	private boolean canZoom;
	int first;
	private boolean showHeaderImage;
	private boolean speechFlag;
	/**
	 * Holds whether fake bold is on; setBoldText writes it, and isBold and isPageLocked return it.
	 */
	boolean pendingRedraw;
	boolean hasTimer;
	protected boolean isPaused;
	boolean loadedCache;
	boolean enableFontCache;
	private int bitmapCount;
	int swipeState;
	int readingX;
	float[] colorValues = new float[3];
	long swipeStartTime;

	/**
	 * Applies font settings and the document before the first layout. A fontName starting with
	 * "custom" holds a font file path after those 6 characters; a path that fails to load shows a
	 * toast and uses the default face. It also stores the document, charOffset as the paragraph to
	 * open and the window, then reloads the turn sound.
	 */
	void applyFontSettings(ReadableSource document, int pageIdx, Window win, String fontName)
	{
		bookTitle = "";
		if(sansTypeface == null)
			sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		if(defaultTypeface == null)
			defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

		loadFonts(activity);

		if(fontName.startsWith("custom"))
		{
			bookTitle = fontName.substring(6);
			if(bookTitle != null && bookTitle.length() > 0)
				try
				{
					customTypeface = null;
					customTypeface = Typeface.createFromFile(bookTitle);
				}
				catch(Exception exception)
				{
					Toast.makeText(activity, activity.getString(ResourceIds.nocustom2), Toast.LENGTH_LONG).show();
					bookTitle = "";
					customTypeface = defaultTypeface;	
				}
			else
				customTypeface = defaultTypeface;
		}
		book = document;
		charOffset = pageIdx;
		window = win;

		statusPaint.setAntiAlias(true);
		statusPaint.setTypeface(sansTypeface);
		updateAntiAlias();
		loadSoundEffect(activity);
	}
	/**
	 * Second menu layout, chosen by the long-press handler when the second byte of menuButton is 2
	 * or 3. Image mode has two items, other books six or seven; the switch reads positions by the
	 * same mode flags, with font, colour and charset options at 2 to 4.
	 */
	void showActionMenu(final boolean showMenu)
	{
		if(activity.slideshowMode)
		{
			activity.slideshowMode = false;
			activity.stopSlideshow();
		}
		
		Resources localResources = activity.getResources();
		String str1 = AppUtils.getFileExtension(book.getName());
		boolean isImageMode = book.getMode() == 1;
		boolean isTextFile = AppUtils.isTextExtension(str1) && !"met".equals(str1);

		final boolean showOverlay = isImageMode;
		final boolean showAction = isTextFile;

		String[] menuItems;
		Bitmap[] icons;
		if(isImageMode)
		{
			menuItems = new String[2];
			String str3 = activity.getString(ResourceIds.selectact2);
			if(showMenu)
			{
				menuItems[0] = str3;
				menuItems[1] = activity.getString(ResourceIds.showmenu);
				Bitmap[] bArray = new Bitmap[2];
				bArray[0] = IconCache.getArrowsBitmap(localResources);
				bArray[1] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
			else
			{
				menuItems[0] = str3;
				menuItems[1] = activity.getString(ResourceIds.info);
				Bitmap[] bArray = new Bitmap[2];
				bArray[0] = IconCache.getArrowsBitmap(localResources);
				bArray[1] = IconCache.getHelpBitmap(localResources);
				icons = bArray;
			}
		}
		else if(showMenu)
		{
			if(isTextFile)
			{
				String[] sArray = new String[7];
				sArray[0] = activity.getString(ResourceIds.selectact1);
				sArray[1] = activity.getString(ResourceIds.selectact2);
				sArray[2] = activity.getString(ResourceIds.font_effect);
				sArray[3] = activity.getString(ResourceIds.colorsettings);
				sArray[4] = activity.getString(ResourceIds.charset);
				sArray[5] = activity.getString(ResourceIds.edittext);
				sArray[6] = activity.getString(ResourceIds.showmenu);
				menuItems = sArray;
				Bitmap[] bArray = new Bitmap[7];
				bArray[0] = IconCache.getSlideshowBitmap(localResources);
				bArray[1] = IconCache.getArrowsBitmap(localResources);
				bArray[2] = IconCache.getSetupBitmap(localResources);
				bArray[3] = IconCache.getColorBitmap(localResources);
				bArray[4] = IconCache.getEncodingBitmap(localResources);
				bArray[5] = IconCache.getEditBitmap(localResources);
				bArray[6] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
			else
			{
				String[] sArray = new String[6];
				sArray[0] = activity.getString(ResourceIds.selectact1);
				sArray[1] = activity.getString(ResourceIds.selectact2);
				sArray[2] = activity.getString(ResourceIds.font_effect);
				sArray[3] = activity.getString(ResourceIds.colorsettings);
				sArray[4] = activity.getString(ResourceIds.charset);
				sArray[5] = activity.getString(ResourceIds.showmenu);
				menuItems = sArray;
				Bitmap[] bArray = new Bitmap[6];
				bArray[0] = IconCache.getSlideshowBitmap(localResources);
				bArray[1] = IconCache.getArrowsBitmap(localResources);
				bArray[2] = IconCache.getSetupBitmap(localResources);
				bArray[3] = IconCache.getColorBitmap(localResources);
				bArray[4] = IconCache.getEncodingBitmap(localResources);
				bArray[5] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
		}
		else if(isTextFile)
		{
			String[] sArray = new String[7];
			sArray[0] = activity.getString(ResourceIds.selectact1);
			sArray[1] = activity.getString(ResourceIds.selectact2);
			sArray[2] = activity.getString(ResourceIds.font_effect);
			sArray[3] = activity.getString(ResourceIds.colorsettings);
			sArray[4] = activity.getString(ResourceIds.charset);
			sArray[5] = activity.getString(ResourceIds.edittext);
			sArray[6] = activity.getString(ResourceIds.info);
			menuItems = sArray;
			Bitmap[] bArray = new Bitmap[7];
			bArray[0] = IconCache.getSlideshowBitmap(localResources);
			bArray[1] = IconCache.getArrowsBitmap(localResources);
			bArray[2] = IconCache.getSetupBitmap(localResources);
			bArray[3] = IconCache.getColorBitmap(localResources);
			bArray[4] = IconCache.getEncodingBitmap(localResources);
			bArray[5] = IconCache.getEditBitmap(localResources);
			bArray[6] = IconCache.getHelpBitmap(localResources);
			icons = bArray;
		}
		else
		{
			String[] sArray = new String[6];
			sArray[0] = activity.getString(ResourceIds.selectact1);
			sArray[1] = activity.getString(ResourceIds.selectact2);
			sArray[2] = activity.getString(ResourceIds.font_effect);
			sArray[3] = activity.getString(ResourceIds.colorsettings);
			sArray[4] = activity.getString(ResourceIds.charset);
			sArray[5] = activity.getString(ResourceIds.info);
			menuItems = sArray;
			Bitmap[] bArray = new Bitmap[6];
			bArray[0] = IconCache.getSlideshowBitmap(localResources);
			bArray[1] = IconCache.getArrowsBitmap(localResources);
			bArray[2] = IconCache.getSetupBitmap(localResources);
			bArray[3] = IconCache.getColorBitmap(localResources);
			bArray[4] = IconCache.getEncodingBitmap(localResources);
			bArray[5] = IconCache.getHelpBitmap(localResources);
			icons = bArray;
		}

		new my.adbanner.ListMenuDialog(activity, activity.getString(ResourceIds.selectact), menuItems, icons)
		{
			@Override
			public void onItemSelected()
			{
				switch(selectedIndex)
				{
					case 0:
					{
						if(showOverlay)
						{
							if(activity.isControlsShown())
							{
								if(!busy2)
									ImageViewView.showArrowOptions(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.buttonsBar);
								else clearPendingSpeech();
							}
							else
								showArrowTip();
						}
						else
						{
							if(showMenu)
								addBookmarkAtTouch();
							else 
							{
								Intent intent = new Intent(activity, AddBookActivity.class);
								intent.putExtra("class", "TextViewActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
								activity.startActivityForResult(intent, 10);
							}
						}
						break;
					}
					case 1:
					{
						if(showOverlay)
						{
							if(showMenu)
								activity.showOpt(null);
							else TextViewActivity.openBlog(activity);
						}
						else
						{
							if(activity.isControlsShown())
							{
								if(!busy2)
									ImageViewView.showArrowOptions(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.buttonsBar);
								else clearPendingSpeech();
							}
							else
								showArrowTip();
						}
						break;
					}
					case 2:
					{
						activity.openFontSetup();
						break;
					}
					case 3:
					{
						activity.openColorSetup();
						break;
					}
					case 4:
					{
						activity.openCharsetOptions();
						break;
					}
					case 5:
					{
						if(showAction)
							showEditDialog(!showMenu);
						else if(showMenu)
							activity.showOpt(null);
						else TextViewActivity.openBlog(activity);
						break;
					}
					case 6:
					{
						if(showMenu)
							activity.showOpt(null);
						else TextViewActivity.openBlog(activity);
						break;
					}
				}
			}
		}
		.show();
	}
	/**
	 * Puts the top menu button 5 dp below the status bar's baseline.
	 */
	void updateTopBarMargin()
	{
		activity.menuButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.menuButton.getLayoutParams();
		layout.topMargin = ((int)Math.ceil(getStatusBarPos())) + AppUtils.dpToPx(activity, 5.0f);
		activity.menuButton.setLayoutParams(layout);
	}
	/**
	 * Sets the turn step dragDistance and a 70 ms frame gap. The step is 25 dp, doubled above
	 * density 3 except with bits 0x2000, 0x10, 0x20 or 0x40; screens of size 7 or more scale it by
	 * size / 4, and a landscape view by width / height. Example: density 2 gives 50 px, and a 2000
	 * by 1000 px view makes it 100.
	 */
	void recalcLineSpacing()
	{
		float mult = ((MainActivity.textPaging & 0x2000) != 0 || (MainActivity.textPaging & 0x10) != 0
		|| (MainActivity.textPaging & 0x20) != 0 || (MainActivity.textPaging & 0x40) != 0
		|| TextViewActivity.density <= 3) ? TextViewActivity.density : TextViewActivity.density*2;
		dragDistance = (int)(25 * mult);
		if(MainActivity.screenSize >= 7)
			dragDistance = dragDistance * MainActivity.screenSize / 4;
		if(viewWidth > viewHeight)
			dragDistance = dragDistance * viewWidth / viewHeight;
		defaultPadding = 70;
	}
	/**
	 * Text anti-aliasing: above API level 29 with aniOptions bit 0x100 and textPaging exactly
	 * 0x10, 0x2000, 0x40 or 0x20 it is on; otherwise it is on at density 3 or less or for
	 * textPaging below 0x10, and off in the other cases.
	 */
	void updateAntiAlias()
	{
		if(Build.VERSION.SDK_INT > 29 && (MainActivity.aniOptions & 0x100) != 0)//antiAlias
		{
			if(MainActivity.textPaging == 0x10 || MainActivity.textPaging == 0x2000 || MainActivity.textPaging == 0x40 || MainActivity.textPaging == 0x20)
			{
				textPaint.setAntiAlias(true);
				return;
			}
		}
		if(TextViewActivity.density <= 3 || MainActivity.textPaging < 0x10)
			textPaint.setAntiAlias(true);
		else textPaint.setAntiAlias(false);
	}
    /**
     * Smaller turn step: 18, 16 or 12 dp by aniOptions bits 0x400 and 0x200, scaled by size / 6 on
     * screens of size 7 or more and by width / height in landscape, with a 24 ms frame gap.
     */
    void recalcLineSpacingSmall()
	{
		int wid = (MainActivity.aniOptions & 0x400) != 0 ? 18 : ((MainActivity.aniOptions & 0x200) != 0 ? 16 : 12);
		dragDistance = (int)(wid * TextViewActivity.density);
		if(MainActivity.screenSize >= 7)
			dragDistance = dragDistance * MainActivity.screenSize / 6;
		if(viewWidth > viewHeight)
			dragDistance = dragDistance * viewWidth / viewHeight;

		defaultPadding = 24;
	}
    
	/**
	 * Opens the speech settings dialog after stopping speech and forgetting the saved position;
	 * the current page is passed only when the view is not scrolled past a quarter line.
	 */
	void openBookDialog(final boolean playFirstPage)
	{
		if(book2.getCount() == 0)
		{
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}

		TextViewView.spacingUnit = 0;
		stopTts();
		activity.savedPage = -1;
		activity.savedLine = -1;
		if(getVisibleFirst() == firstLine)
		{
			activity.touchAction = new my.adbanner.TtsSettingsDialog(activity, book2.source.getName(), playFirstPage, new int[]{pageIndex}, activity.uiHidden);
		}
		else
		{
			activity.touchAction = new my.adbanner.TtsSettingsDialog(activity, book2.source.getName(), playFirstPage, new int[0], activity.uiHidden);
		}
		activity.touchAction.showDialogSized();
	}
	/**
	 * Ends placing the control bar and shows the controls again.
	 */
	void clearPendingSpeech()
	{
		busy2 = false;
		activity.updateArrowIcons();
		activity.showControls(true);
	}

	/**
	 * arrowIcon becomes the battery icon in colour n; 0 lets getIconBitmap pick the colour.
	 */
	void loadPageBitmap(int n)
	{
		arrowIcon = getIconBitmap(n);
	}

	/**
	 * Refills the language list kept in the bookmarks field with the names of the four languages
	 * the engine has; synchronized because speakText reads the list on another thread.
	 */
	void collectLanguages(TextToSpeech instance)
	{
		synchronized(bookmarks)
		{
			bookmarks.clear();
			if(instance.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.korean));

			if(instance.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.english));

			if(instance.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.japanese));

			if(instance.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.chinese));
		}
	}

	/**
	 * Places the second button bar from playBottom, a height share in parts per 10000: 2500 in a
	 * 1600 px view is 400 px. The first time it centres the bar and stores about 5000.
	 */
	void updateBottomMargin(final boolean forceShow)
	{
		if(activity.isButtonsShown() || forceShow)
		{
			final int playBottom;
			if(activity.playBottom < 0)
			{
				playBottom = viewHeight/2;
				activity.playBottom = playBottom * 10000 / viewHeight;
			}
			else playBottom = activity.playBottom * viewHeight / 10000;
			RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar2.getLayoutParams();
			layout.bottomMargin = playBottom;
			activity.buttonsBar2.setLayoutParams(layout);
		}
	}

	void resetPlayButtons()
	{
		movePlay = false;
		activity.playButton.setBackgroundResource(DrawableIds.tts_playx);
		activity.ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
	}

	/**
	 * Starts reading aloud once; with busy3 or speech mode already on it only dismisses the
	 * dialog. The start is the saved line and character when that line is on the current page
	 * before its last row, else the page top; without a saved position it is the page top, or the
	 * touched row, in the right column when touched there. Below 20 percent music volume a warning
	 * replaces the start toast, and speakText runs on a new thread.
	 */
	void startSpeech(final boolean keepDialogOpen, final DialogInterface dialog)
	{
		if(busy3|| activity.ttsMode)
		{
			AppUtils.dismissQuietly(dialog);
			return;
		}

		busy3 = true;
		loaded = keepDialogOpen;
		final int pos;
		final int charIndex;
		if(activity.savedPage >= 0 && activity.savedLine >= 0)
		{
			if(activity.savedPage >= firstLine && activity.savedPage < Math.min(book2.getCount(), firstLine + linesPerPage) - 1)
			{
				pos = activity.savedPage;
				charIndex = activity.savedLine;
				activity.savedPage = -1;
				activity.savedLine = -1;
			}
			else
			{
				pos = firstLine;
				charIndex = 0;
			}
		}
		else
		{
			if(!keepDialogOpen)
			{
				int sel = Math.max(0, Math.min(linesPerPage - 1, (int)Math.ceil(((touchPoint.y - touchStartY)/lineHeight))));
				if(firstLine + sel < 0 || firstLine + sel > book2.getCount())
				{
					AppUtils.dismissQuietly(dialog);
					Toast.makeText(activity, activity.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
					activity.ttsPlaying = false;
					return;
				}
				// 두 단 보기에서 오른쪽 단을 누르면 그 단의 줄부터 읽음
				if(twoColumn && touchPoint.x > viewWidth/2)
					pos = firstLine + sel + columnLine;
				else pos = firstLine + sel;
			}
			else
				pos = firstLine;
			charIndex = 0;
		}

		if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) < 20)
			Toast.makeText(activity, ResourceIds.lowvolume, Toast.LENGTH_SHORT).show();
		else Toast.makeText(activity, ResourceIds.ttsstart, Toast.LENGTH_SHORT).show();
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					speakText(pos, charIndex, dialog);
				}
				catch(NullPointerException e)
				{
				}
			}
		}).start();
	}
	/**
	 * startSpeech에서 별도 스레드로 호출됨
	 */
	void speakText(int pos, int charIndex, final DialogInterface dialog)
	{
		if(tts == null)
		{
			AppUtils.dismissQuietly(dialog);
			return;
		}
		// Speech parameters: the music stream and this class's name as the utterance id.
		pageSegment = 0;
		fontCache.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		fontCache.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getClass().getCanonicalName());

		// The language index is looked up once; when none is found the start ends here.
		if(MainActivity.lastLang < 0)
		{
			MainActivity.lastLang = TtsSettingsDialog.findLanguageIndex(bookmarks, activity);
			if(MainActivity.lastLang < 0)
			{
				AppUtils.dismissQuietly(dialog);
				return;
			}
		}
		
		String lang;
		synchronized(bookmarks)
		{
			// An index past the list gives "", which falls through to the app locale below.
			lang = MainActivity.lastLang < bookmarks.size() ?(String)bookmarks.get(MainActivity.lastLang) : "";
		}

		try
		{
			if(lang.equals(activity.getString(ResourceIds.korean)))
			{
				tts.setLanguage(Locale.KOREAN);
				resources = BackupUtils.localizedResources(activity, 0);
			}
			else if(lang.equals(activity.getString(ResourceIds.english)))
			{
				tts.setLanguage(Locale.ENGLISH);
				resources = BackupUtils.localizedResources(activity, 1);
			}
			else if(lang.equals(activity.getString(ResourceIds.japanese)))
			{
				tts.setLanguage(Locale.JAPANESE);
				resources = BackupUtils.localizedResources(activity, 2);
			}
			else if(lang.equals(activity.getString(ResourceIds.chinese)))
			{
				tts.setLanguage(Locale.CHINESE);
				resources = BackupUtils.localizedResources(activity, 3);
			}
			else 
			{
				Locale sysLocale = AppUtils.getAppLocale();
				tts.setLanguage(sysLocale);
				resources = BackupUtils.localizedResources(activity, BackupUtils.languageIndex(sysLocale));
			}
		}
		catch(IllegalArgumentException error)
		{
			AppUtils.dismissQuietly(dialog);
			busy3 = false;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					BackupUtils.showTtsInitError(activity);
				}
			});
			return;
		}
		// ttsPrefs fields by colon: the first is the rate, (n + 2) / 5, so 3 gives 1.0; in the
		// fourth, bit 1 sets hasTimer, and hasTimer or bit 0x400 sets autoScroll, both off without
		// that field; a third field of 0 or less clears speechFlag.
		String[] values = MainActivity.ttsPrefs.split(":");
		final float rate = (Integer.parseInt(values[0])+2) / 5.0f;
		tts.setSpeechRate(rate);

		highlightLine = pos;
		endOffset = charIndex;
		if(values.length > 3)
		{
			int mode = Integer.parseInt(values[3]);
			hasTimer = (mode & 1) != 0;
			autoScroll = hasTimer || (mode & 0x400) != 0;
		}
		else autoScroll = hasTimer = false;

		speechFlag = values.length >= 3 && Integer.parseInt(values[2]) <= 0 ? false : true;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.applyFullscreen(!hasTimer, true);
			}
		});
		
		speechIndex = 0;
		lastTouchTime = 0;
		// onDone marks speech idle and posts onDoneTask; an error with a code stops speech and
		// shows a dialog whose confirm opens a help page.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onDone(String utteranceId) 
			{
				speaking = false;
				activity.runOnUiThread(onDoneTask);
			}

			@Override
			public void onStart(String utteranceId) 
			{
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted)
			{
				speaking = false;
			}

			@Override
			public void onError(String utteranceId)
			{
				speaking = false;
			}

			@Override
			public void onError(String utteranceId, final int errorCode) 
			{
				speaking = false;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						stopTts();
						activity.applyFullscreen(true, false);
						new MessageDialog(activity, activity.getString(ResourceIds.err)+"("+activity.getString(ResourceIds.errcode)+":"+errorCode+")", activity.getString(ResourceIds.ttserror), activity.getString(ResourceIds.info))
						{
							@Override
							public void onConfirmed()
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/tts-help"));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								activity.startActivity(intent);
							}
						}
						.resizeDialog();
					}
				});
			}
		});
		// Back on the UI thread the dialog closes and advanceSpeech picks the first range.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AppUtils.dismissQuietly(dialog);
				activity.showTtsPaused(autoScroll);
				advanceSpeech();
			}
		});
	}
	/**
	 * Moves the button bar so its middle is at y, kept 10 px from both edges, adds the ad
	 * container height, and saves the position as parts per 10000 of the view height. Example: a
	 * 1600 px view, a 100 px bar and y 400 give 1150 px.
	 */
	void placeControlBar(int y)
	{
		int height = activity.buttonsBar.getHeight();//getMeasuredHeight() is 0...
		final RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar.getLayoutParams();
		layout.bottomMargin = Math.max(10, Math.min(viewHeight - (height+10), viewHeight - (y + height/2))) + (activity.adManager != null ? activity.adManager.getContainerHeight() : 0);
		activity.buttonsBar.setLayoutParams(layout);
		activity.arrowId = layout.bottomMargin * 10000 / viewHeight;
		activity.savePreferences();
	}
	/**
	 * Creates the speech engine in the background; listener gets the language list, runnable runs
	 * if initialisation fails.
	 */
	void runAfterCheck(final Activity context, final TtsSettingsDialog.ListLoadListener listener, final Runnable runnable)
	{
		AppUtils.runInBackground(new TtsSetup(this, context, listener, runnable), context);
	}
	/**
	 * Scrolls by n pixels as a drag: scrollBy only acts in states 2 and 5, so the state is 2 for
	 * the call. Speech and slideshow stop first.
	 */
	void jumpToLine(int n)
	{
		pageTurnState = 2;//jump
		flipCount = 0;
		if(activity.ttsPlaying)
		{
			activity.keepPlaying = false;
			stopTts();
		}
		if(activity.slideshowMode)
			activity.stopSlideshow();
		scrollBy(n, true);
		pageTurnState = 0;
	}
	
	/**
	 * Same as placeControlBar for the second button bar, stored in playBottom.
	 */
	void placeSeekBar(int y)
	{
		int height = activity.buttonsBar2.getHeight();//getMeasuredHeight() is 0...
		final RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar2.getLayoutParams();
		layout.bottomMargin = Math.max(10, Math.min(viewHeight - (height+10), viewHeight - (y + height/2))) + (activity.adManager != null ? activity.adManager.getContainerHeight() : 0);
		activity.buttonsBar2.setLayoutParams(layout);
		activity.playBottom = layout.bottomMargin * 10000 / viewHeight;
		activity.savePreferences();
	}
   static int playCount;
   static int lineUnit = 1;
   static int defaultStyle = 1310740;
   /**
    * Divides the text size in setShadow's radius.
    */
   static float shadowDivisor = 24.0F;
   /**
    * Long-press delay in milliseconds.
    */
   static long animDuration = 800L;
   int extraOffset;
   private boolean shadowEnabled;
   boolean imageMode;
   boolean verticalMode;
   boolean scrollMode;
   protected boolean rawMode;
   boolean hideStatus;
   int padding;
   private String lastTime;
   private boolean layoutDone;
   boolean fullScreen;
   private float scrollOffset;
   private float scrollY;
   int statusBarTop;
   boolean needsLayout;
   int leftMargin;
   private final Paint linePaint = new Paint();
   protected float lineSpacing = 1.6F;
   FloatPoint scrollPoint = new FloatPoint();
   int chunkSize;
   int cacheLimit;
   private final Rect srcRect;
   private final Rect dstRect;
   int columnGap;
   int columnPadding;
   private PointF lastTouchPoint;

   // Coalesces redraw requests so the view is invalidated at most once per defaultPadding ms.
   private static class InvalidateHandler extends Handler {
      private long lastRepaintTime;
      TextPageView book;

      void scheduleInvalidate() {
         long now = SystemClock.uptimeMillis();
         long elapsed = now - lastRepaintTime;
         long time = TextPageView.defaultPadding;
         // The request time is stored and any waiting message replaced, so a burst ends in one
         // redraw: with a 70 ms gap, a request 30 ms after the last waits 40 ms.
         lastRepaintTime = now;
         removeMessages(0);
         if (elapsed < time) {
            sendMessageDelayed(obtainMessage(0), TextPageView.defaultPadding - elapsed);
         } else {
            sendMessage(obtainMessage(0));
         }
      }

      InvalidateHandler(TextPageView view) {
         book = view;
      }

      @Override
      public void handleMessage(Message msg) {
         book.invalidate();
      }
   }

   // Same throttling as InvalidateHandler, but advances the page-turn animation.
   private static class PageTurnHandler extends Handler {
      private long lastTime;
      TextPageView android2;

      void scheduleScroll() {
         long now = SystemClock.uptimeMillis();
         long elapsed = now - lastTime;
         long time = TextPageView.defaultPadding;
         lastTime = now;
         removeMessages(0);
         if (elapsed < time) {
            sendMessageDelayed(obtainMessage(0), TextPageView.defaultPadding - elapsed);
         } else {
            sendMessage(obtainMessage(0));
         }
      }

      PageTurnHandler(TextPageView view) {
         android2 = view;
      }

      @Override
      public void handleMessage(Message msg) {
         // Each message runs one curl step, and stepAnimation schedules the next until the turn
         // ends.
         android2.stepAnimation();
      }
   }

   /**
    * Moves back one page; on the first page nothing changes.
    */
   void seekPrevPage() {
      int n = findPageStart(false);
      if (n < 0 || n >= book2.getCount()) return;
      firstLine = n;
      pageIndex = n / linesPerPage;
      charOffset = book2.getLineNumber(n);
   }

   /**
    * Drops the search marks and hands the cached page bitmaps back through clearMapCaches before
    * redrawing.
    */
   void resetHighlight() {
      highlightEnd2 = -1;
      highlightStart = -1;
      markEnd = -1;
      markStart = -1;
      highlightEnd = -1;
      highlightLine = -1;
      clearMapCaches();
      invalidate();
   }

   /**
    * Frees both page bitmaps; pageLoaded false makes the next curl frame set the curve up again.
    */
   void recycleBitmaps() {
      pageLoaded = false;
      pageTurnState = 0;
      if (forePage != null && forePage.bitmap != null) forePage.bitmap.recycle();
      forePage = null;
      if (backBuffer != null && backBuffer.bitmap != null) backBuffer.bitmap.recycle();
      backBuffer = null;
   }

   void refreshPage() {
      prepareLayout();
   }

   void reloadPage() {
      loadContent(batteryLevel, null);
   }

   void resetPlayCount() {
      playCount = 0;
   }

   /**
    * @param nextPage &lt;0 restores the stored position; otherwise the offset to show
    * @param regexp text to find at that offset, or null
    */
   void loadContent(int nextPage, String regexp) {
      try {
         // Java rejects catching IOException when the try block cannot throw it; this unreachable
         // throw keeps that catch valid.
         if (false) {
            throw (IOException) null;
         }
         TextLines lines = book2;
         if (lines != null) lines.reset();
         // Mode 2 content is laid out into lines; any other mode counts as one page.
         if (book.getMode() == 2) {
            dirty2 = false;
            contentOk = layoutText(book2);
            if (!contentOk) {
               if (errorState > 0) {
                  activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        invalidate();
                     }
                  });
               }
               if (activity.ttsPlaying) stopTts();
               return;
            }
            errorState = 0;
            layoutLines();
            // A negative request opens the last page and records its position through
            // computeCharOffset.
            if (nextPage < 0) {
               firstLine = columns;
               computeCharOffset();
               highlightWidth = -1;
               endOffset = -1;
               highlightEnd = -1;
               highlightLine = -1;
               highlightEnd2 = -1;
               highlightStart = -1;
               markEnd = -1;
               markStart = -1;
               pageIndex = firstLine / linesPerPage;
            } else
               if (regexp == null) seekToCharOffset(nextPage);
               else
                  findMatch(nextPage, regexp);
            dirty2 = true;
         } else {
            contentOk = true;
            errorState = 0;
            pageCount = 1;
            pageIndex = 0;
         }
      } catch (IOException e) {
         contentOk = false;
         errorState = 1;
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (activity.ttsPlaying) stopTts();
               invalidate();
            }
         });
      } catch (OutOfMemoryError e) {
         contentOk = false;
         errorState = 2;
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (activity.ttsPlaying) stopTts();
               invalidate();
            }
         });
         return;
      } catch (Throwable t) {
         // IOException/OOM handled separately; anything else is unexpected → report
         final String trace = AppUtils.stackTraceToString(t);
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (activity.ttsPlaying) stopTts();
               AppUtils.sendErrorReport(activity, trace, ResourceIds.errormail_title);
            }
         });
         return;
      }
      // Finishing on the UI thread: during speech reading goes on at firstLine, in a slideshow the
      // page is shown and the timer restarted, otherwise the status and page are redrawn.
      activity.runOnUiThread(activity.ttsPlaying ? new Runnable() {
         @Override
         public void run() {
            updateClock(null);
            if (book.getMode() == 2) scrollToPage(firstLine, 0);
            else
               invalidate();
         }
      } : (activity.slideshowMode ? new Runnable() {
         @Override
         public void run() {
            jumpToPage(activity.currentPage = pageIndex, false, true, false);
            activity.resetTimer();
         }
      } : new Runnable() {
         @Override
         public void run() {
            updateClock(null);
            invalidate();
         }
      }));
   }

   void clearMapCaches() {
      if (forePage != null) forePage.markAvailable();
      if (backBuffer != null) backBuffer.markAvailable();
   }

   /**
    * Sets the speech start to line p at character r3 and moves speech on.
    */
   void scrollToPage(int p, int r3) {
      pageSegment = 0;
      highlightLine = p;
      endOffset = r3;
      advanceSpeech();
   }

   void setView(int page) {
      jumpToPage(page, false, false, false);
   }

   /**
    * First line of the next or previous page, or -1 at either end. Forward it is at most columns,
    * back at least 0: with 20 lines per page and firstLine 45 they are 65 and 25.
    */
   int findPageStart(boolean isForward) {
      if (isForward) {
         if (firstLine >= columns) return -1;
         return Math.min(columns, firstLine + linesPerPage);
      }
      if (firstLine == 0) return -1;
      return Math.max(0, firstLine - linesPerPage);
   }

   /**
    * Moves speech to the next range. Past the last line, or at the end of the last line, it either
    * tries the next part through nextPage or stops. Otherwise getNextSpeech fixes the range and
    * its text waits in lastText; the page holding the highlight is shown, or highlightLine at the
    * top if the range ends past that page, and the redraw speaks it through speakCurrentPage.
    */
   void advanceSpeech() {
      if (!activity.ttsPlaying) return;
      if (highlightLine > book2.getCount() - 1) {
         if (pageIndex + 1 >= pageCount) {
            nextPage(true);
         } else {
            stopTts();
            activity.applyFullscreen(true, false);
         }
         return;
      }
      if (highlightLine == book2.getCount() - 1 && endOffset >= book2.getPage(highlightLine).length()) {
         if (pageIndex + 1 < pageCount && getNextSpeech() != null) {
            stopTts();
            activity.applyFullscreen(true, false);
         } else {
            nextPage(true);
         }
         return;
      }
      activity.ttsMode = true;
      busy3 = false;
      if (highlightLine < 0) return;
      String line = getNextSpeech();
      if (line == null) {
         stopTts();
         activity.applyFullscreen(true, false);
         return;
      }
      lastText = line.trim();
      speaking = true;
      int page = pageIndex = clampPage(pageIndex);
      int perPage = linesPerPage;
      int first = firstLine = page * perPage;
      if (highlightEnd >= first + perPage) {
         firstLine = highlightLine;
      }
      invalidate();
   }

   /**
    * Finds query from the current match or the page and returns the found line's y, or -1. With no
    * match marked and no start given, forward starts at firstLine and backward at the last shown
    * line; with a match, its own line is searched past its end or before its start first. getLineY
    * runs after searchLine moved firstLine.
    */
   int searchText(String query, boolean forward, int startLine) {
      int startLine2 = markStart;
      if (startLine2 < 0) {
         if (startLine < 0) {
            if (forward) {
               startLine = firstLine;
            }
            else startLine = Math.min(book2.getCount(), firstLine + linesPerPage) - 1;
         }
      } else if (forward) {
         // continue after the current match
         int endLine = markEnd;
         if (searchLine(true, endLine, highlightEnd2, query)) {
            invalidate();
            return getLineY(endLine);
         }
         startLine = endLine + 1;
      } else {
         if (searchLine(false, startLine2, highlightStart, query)) {
            invalidate();
            return getLineY(startLine2);
         }
         startLine = startLine2 - 1;
      }
      if (forward) {
         for (; startLine < book2.getCount(); startLine++) {
            if (searchLine(true, startLine, 0, query)) {
               invalidate();
               return getLineY(startLine);
            }
         }
      } else {
         for (; startLine >= 0; startLine--) {
            if (searchLine(false, startLine, -1, query)) {
               invalidate();
               return getLineY(startLine);
            }
         }
      }
      return -1;
   }

   /**
    * Fake bold on or off; a change is stored, relaid when w is set, and redrawn.
    */
   void setBoldText(boolean v, boolean w) {
      if (v) {
         textPaint.setFakeBoldText(true);
      }
      else textPaint.setFakeBoldText(false);
      if (pendingRedraw != v) {
         pendingRedraw = v;
         if (w) loadContent(0, null);
         invalidate();
      }
   }

   /**
    * Rebuilds the status title when the status bar is on and redraws only if it changed or the
    * status bar is marked dirty, marking the cached front page for repainting. Returns whether it
    * redrew, so callers skip a second invalidate.
    */
   boolean updateClock(String overrideText) {
      if (!hideStatus && viewWidth > 0) {
         int type = MainActivity.statusBar & 0xff;
         if (type != 0 && book != null) {
            String clockText = buildTitle(overrideText == null ? getClock() : overrideText, type);
            if (!clockText.equals(lastTime) || MainActivity.statusBarDirty) {
               if (MainActivity.statusBarDirty && MainActivity.statusBarPosition != 0) {
                  MainActivity.statusBarDirty = false;
                  loadPageBitmap(0);
               }
               lastTime = clockText;
               if (forePage != null) {
                  forePage.inUse = false;
               }
               invalidate();
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Slants the text by -0.25 or straightens it, relaying if asked; no change does nothing.
    */
   void setItalic(boolean italic, boolean reload) {
      if (italic && !isItalic()) {
         textPaint.setTextSkewX(-0.25f);
         if (reload) loadContent(0, null);
      } else if (!italic && isItalic()) {
         textPaint.setTextSkewX(0);
         if (reload) loadContent(0, null);
      } else return;
      invalidate();
   }

   /**
    * Opens paragraph nextBookmark at character bookmarkIndex, highlighting queryStr when given;
    * scrollY keeps the scroll baseline left behind.
    */
   void jumpTo(int nextBookmark, int bookmarkIndex, String queryStr) {
      charOffset = nextBookmark;
      scrollY = dragStartY;
      dragStartY = touchStartY;
      if (queryStr == null) seekToCharOffset(bookmarkIndex);
      else
         findMatch(bookmarkIndex, queryStr);
      invalidate();
   }

   /**
    * Shadow radius is three quarters of the size, less 8 for the custom face, over shadowDivisor:
    * 48 gives 1.5, and the offset is the same in x and y. A negative size means the current text
    * size.
    */
   void setShadow(boolean enabled, float size) {
      if (enabled) {
         if (size < 0.0F) {
            size = textPaint.getTextSize();
         }
         float radius = (textPaint.getTypeface() == customTypeface ? size - 8.0F : size) * 3.0F / 4.0F / shadowDivisor;
         int color = textPaint.getColor();
         int shadowColor = -16777216;
         // a black text gets a slightly lighter shadow
         if (color == -16777216) {
            shadowColor = -14671840;
         }
         textPaint.setShadowLayer(radius, radius, radius, shadowColor);
      } else {
         textPaint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
      }
      if (shadowEnabled != enabled) {
         shadowEnabled = enabled;
         invalidate();
      }
   }

   private void setView(Canvas canvas) {
      Rect rect = contentRect;
      rect.left = 0;
      rect.right = viewWidth;
      rect.top = 0;
      rect.bottom = viewHeight;
      Drawable background = getBackground();
      background.setBounds(contentRect);
      background.draw(canvas);
      drawLines(canvas, firstLine, true, getPaddingLeft(), true);
      onPageDrawn();
   }

   public TextPageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      baseline = 20.0F;
      pageTurnState = 0;
      bookmarks = new ArrayList<>();
      fontHelper = TextEllipsizer.forLocale(AppUtils.getAppLocale());
      uiHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            TextViewActivity act = activity;
            if (act.finished) return;
            if (msg.what == 2 && pageTurnState == 1) {
               pageTurnState = 6;
               int action = MainActivity.bookmarkMode;
               if (action == 1) {
                  AppUtils.vibrateShort(act);
                  addBookmarkAtTouch();
               } else if (action != 4 && !busy2) {
                  if (movePlay) {
                     AppUtils.vibrateShort(act);
                     if (activity.isButtonsShown()) {
                        movePlay = false;
                        resetPlayButtons();
                     }
                  } else if (action == 16) {
                     AppUtils.vibrateShort(act);
                     showSearchOptions(false);
                  } else if (action == 32) {
                     AppUtils.vibrateShort(act);
                     int settings = MainActivity.menuButton;
                     if ((settings >> 8 & 0xff) != 2 && (settings >> 8 & 0xff) != 3) {
                        showSelectMenu(true);
                     } else showActionMenu(true);
                  } else if (action == 64) {
                     AppUtils.vibrateShort(act);
                     openBookDialog(false);
                  } else if (action == 128) {
                     AppUtils.vibrateShort(act);
                     showEditDialog(false);
                  } else if (action == 5) {
                     AppUtils.vibrateShort(act);
                     TextViewActivity act2 = activity;
                     if (act2.slideshowMode) {
                        act2.slideshowMode = false;
                        act2.stopSlideshow();
                     }
                     // row under the touch point, clamped to the page
                     int row = Math.max(0,
                           Math.min(linesPerPage - 1, (int) Math.ceil((touchPoint.y - dragStartY) / lineHeight)));
                     new SlideshowController(activity, (row + firstLine) / linesPerPage, ResourceIds.slideshow_desc2).resizeDialog();
                  } else if (action == 256) {
                     AppUtils.vibrateShort(act);
                     TextViewActivity act2 = activity;
                     if (act2.ttsPlaying) act2.navigateAuto(1);
                     else
                        if (act2.slideshowMode && !act2.timerPaused) act2.toggleTimerPause();
                     prepareFastSkip();
                     turnPage2(false);
                  }
               } else {
                  AppUtils.vibrateShort(act);
                  if (activity.isControlsShown()) {
                     if (!busy2) {
                        TextViewActivity act2 = activity;
                        ImageViewView.showArrowOptions(act2, TextPageView.this, act2.prevButton, act2.nextButton, act2.buttonsBar);
                     } else clearPendingSpeech();
                  } else {
                     showArrowTip();
                  }
               }
            }
         }
      };
      fontCache = new HashMap<>();
      fontHelper = TextEllipsizer.forLocale(AppUtils.getAppLocale());
      onDoneTask = new Runnable() {
         @Override
         public void run() {
            highlightLine = highlightEnd;
            endOffset = highlightWidth;
            highlightWidth = -1;
            highlightEnd = -1;
            if (pageSegment == 1) {
               pageSegment = 2;
               int next = clampPage(pageIndex + 1);
               if (next < pageCount) jumpToPage(next, true, false, false);
               else
                  nextPage(true);
            } else
               advanceSpeech();
         }
      };
      matrix = new Matrix();
      flipCount = 0;
      pageParts = new ArrayList<>(5);
      chunkSize = 50;
      cacheLimit = 50 * 5;
      bitmapOptions = new BitmapFactory.Options();
      lineOffsets = new int[100];
      lineTexts = new String[500];
      contentRect = new Rect();
      srcRect = new Rect();
      dstRect = new Rect();
      backRect = new Rect();
      centerRect = new Rect();
      movePoint = new PointF();
      columnStart = 60;
      columnGap = 5;
      columnPadding = 10;
      clockDate = new Date();
      touchPoint = new PointF();
      lastTouchPoint = new PointF();
      lastTouchTime = 0L;
      downTime = 0L;
      book2 = TextLines.obtain();
      clipPath = new Path();
      clipPath2 = new Path();
      invalidateHandler = new InvalidateHandler(this);
      animHandler = new PageTurnHandler(this);
      backPath = new Path();
      initSizes();
   }

   private String getElapsed() {
      long elapsed = System.currentTimeMillis() - MainActivity.startTime;
      StringBuilder builder;
      if (elapsed >= 3600000L) {
         long hours = elapsed / 3600000L;
         long minutes = elapsed % 3600000L / 60000L;
         builder = new StringBuilder();
         builder.append(hours > 9L ? String.valueOf(hours) : "0" + hours);
         builder.append(":");
         builder.append(minutes > 9L ? String.valueOf(minutes) : "0" + minutes);
      } else {
         if (elapsed < 60000L) {
            return null;
         }
         builder = new StringBuilder();
         builder.append(elapsed / 60000L);
         builder.append(activity.getString(ResourceIds.minute));
      }
      return builder.toString();
   }

   private BitmapPool getForeMap() {
      BitmapPool pool = forePage;
      if (pool == null) {
         forePage = new BitmapPool(contentRect.width(), contentRect.height(), firstLine);
      } else if (pool.line != firstLine) {
         pool.line = firstLine;
         pool.inUse = false;
      }
      return forePage;
   }

   private String getMaxSuffix() {
      if ((MainActivity.statusBar & 255) == 4) return "99.9%";
      return pageCount + "/" + pageCount;
   }

   // Collects speech text, widening the range page by page (up to ten pages) when needed.
   private String getNextSpeech() {
      String str = null;
      int pages = 1;
      while (pages < 11) {
         str = buildLineText(highlightLine, endOffset, Math.min(book2.getCount(), highlightLine + linesPerPage * pages) - 1);
         if (str == null) {
            return null;
         }
         if (str.length() == 0) {
            highlightLine++;
            endOffset = 0;
            continue;
         }
         if (pageSegment == 2 || pageSegment == 0 || highlightEnd >= book2.getCount() - 1) {
            break;
         }
         pages++;
      }
      return str;
   }

   private float getStatusBarPos() {
      if ((MainActivity.statusBar & 0xff) == 0) {
         return 0.0F;
      }
      return statusBarTop + statusPaint.getTextSize();
   }

   int getBGColor() {
      return backgroundColor;
   }

   String getClock() {
      int type = MainActivity.statusBar & 0xff;
      String text = null;
      if (type == 0) {
         return null;
      }
      if (type != 1 && type != 8) {
         if (type == 2 || type == 16) {
            String elapsed = getElapsed();
            text = elapsed == null ? activity.getString(ResourceIds.below1m) : elapsed + " " + activity.getString(ResourceIds.using);
         }
      } else {
         clockDate.setTime(System.currentTimeMillis());
         if (clockFormat == null) {
            clockFormat = AppUtils.createTimeFormat();
         }
         text = clockFormat.format(clockDate);
      }
      return text;
   }

   int getColor() {
      return textPaint.getColor();
   }

   int getCurrentPage() {
      return pageIndex;
   }

   String getFileLine() {
      TextLines lines = book2;
      if (lines != null && firstLine < lines.getCount()) {
         StringBuilder builder = new StringBuilder();
         if (rawMode) {
            builder.append("-1:");
         } else {
            builder.append(charOffset).append(":");
         }
         return builder.append(batteryLevel).toString();
      }
      return "0:0";
   }

   // drawOffsets holds the background colour as HSV.
   int getHeaderColor() {
      float[] hsv = drawOffsets;
      if (hsv[2] > 0.6F) {
         float hue = hsv[0];
         if (hue < 200.0F || hue > 280.0F || hsv[1] < 0.4F) {
            return -13421773;
         }
      }
      return -11385;
   }

   int getLastLine() {
      int last;
      int end;
      if (firstLine % linesPerPage != 0) {
         last = book2.getCount() - 1;
         end = (firstLine / linesPerPage + 1) * linesPerPage;
      } else {
         last = book2.getCount() - 1;
         end = firstLine + linesPerPage;
      }
      end--;
      return Math.min(last, end);
   }

   float getLineSpace() {
      return lineSpacing;
   }

   int getPageCount() {
      return pageCount;
   }

   ReadableSource getTextInterface() {
      return book;
   }

   float getTextSize() {
      return textPaint.getTextSize();
   }
    static int defaultStep = 1;
    static int defaultFlags = 1310740;
    int verticalOffset;
    private boolean scrollBlocked;
    private int bgcolor;
    int margin5;
    int bookHeight;
    private int width;
    boolean hasFocus3;
    private Date openDate;

    ArrayList<SearchActivity2.SearchResult> getTextsInPage() {
        ArrayList<SearchActivity2.SearchResult> results = new ArrayList<>();
        String text;
        int last = firstLine + linesPerPage - 1;
        if (book2.getCount() < last + 1) {
            last = book2.getCount() - 1;
        }
        SearchActivity2.SearchResult rs;
        int y = 0;
        for (int i = firstLine; i <= last; ++i) {
            text = book2.getPage(i);
            if (text != null && text.trim().length() > 0 && text.charAt(0) != BookReader.REPLACEMENT_CHAR) {
                int paragraphNo = book2.getLineNumber(i);
                int section = countCharsBefore(book2, paragraphNo, firstLine + y);
                rs = new SearchActivity2.SearchResult(text, i, paragraphNo, section, String.valueOf(y + 1), null);
                results.add(rs);
            }
            ++y;
        }
        return results;
    }

    String getTypeFace() {
        Typeface tf = textPaint.getTypeface();
        if (tf == boldTypeface) {
            return "pen";
        }
        if (tf == fontDefaultJp) {
            return "hui";
        }
        if (tf == sansTypeface) {
            return "sans-serif";
        }
        if (tf == monoTypeface) {
            return "mono";
        }
        if (tf == serifTypeface) {
            return "serif";
        }
        if (fontMap.containsValue(tf)) {
            if (embedName != null) {
                return "embed" + embedName;
            }
            return "embed";
        }
        return "custom";
    }

    int getVisibleFirst() {
        int i = this.firstLine;
        if (-this.pageProgress > (float) (this.lineHeight / 4)) {
            ++i;
        }

        return i;
    }

    int getYellowColor() {
        if (getHeaderColor() == -11385) {
            return -11385;
        }
        // opposite hue of the background, with shifted saturation and value
        float color[] = new float[3];
        color[0] = ((int) this.drawOffsets[0] + 180) % 360;
        color[1] = ((int) (this.drawOffsets[1] * 100.0F) + 80) % 100 / 100f;
        color[2] = ((int) (this.drawOffsets[2] * 100.0F) + 80) % 100 / 100f;
        return Color.HSVToColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (book == null) {
            return;
        }
        if (book.getMode() == 1) {
            ContentSource.ImageItem result = book.render();
            if (result != null && result.bitmap != null) {
                canvas.save();
                canvas.drawColor(bgcolor);
                float top = this.getStatusBarPos();
                top += AppUtils.dpToPx(activity, 5.0F);
                float r1 = width * 1.0f / result.bitmap.getWidth();
                float r2 = this.viewHeight - top;
                r2 = r2 * 1.0f / result.bitmap.getHeight();
                float ratio = Math.min(r1, r2);
                matrix.setScale(ratio, ratio);
                float h = this.width - ratio * result.bitmap.getWidth();
                float v = this.viewHeight - top - ratio * result.bitmap.getHeight();
                matrix.postTranslate(h / 2, v / 2 + top);
                canvas.drawBitmap(result.bitmap, matrix, textPaint);
                canvas.restore();
                if ((MainActivity.statusBar & 0xff) != 0) {
                    drawStatus(canvas, 0);
                }
                return;
            } else {
                contentOk = false;
                errorState = 1;
            }
        }
        if (!contentOk && errorState > 0) {
            String msg1;
            if (infoPaint == null) {
                initTextPaint(activity);
            }
            canvas.drawColor(AppUtils.getBackgroundColor());
            if (errorState == 3) {
                msg1 = activity.getString(ResourceIds.notext);
                ImageViewView.drawInfoText(activity, book.getName(), infoPaint,
                        canvas, width, this.viewHeight, msg1, null);
            } else if (errorState == 2) {
                msg1 = activity.getString(ResourceIds.toobigfile);
                String msg2 = activity.getString(ResourceIds.usesplit);
                ImageViewView.drawInfoText(activity, book.getName(), infoPaint,
                        canvas, width, this.viewHeight, msg1, msg2);
            } else {
                if (errorState == 4) {
                    msg1 = activity.getString(ResourceIds.invalidimage4);
                    ImageViewView.drawInfoText(activity, book.getName(), infoPaint, canvas, width, viewHeight, msg1, null);
                } else if (errorState == 1) {
                    msg1 = activity.getString(ResourceIds.invalidimage3);
                    ImageViewView.drawInfoText(activity, book.getName(), infoPaint, canvas, width,
                            this.viewHeight, msg1, null);
                } else if (errorState == 6) {
                    msg1 = activity.getString(ResourceIds.getready);
                    ImageViewView.drawInfoText(activity, book.getName(), infoPaint, canvas, width, viewHeight, null, msg1);
                }
            }
            return;
        }
        // State 3 is animated only when textPaging is at least 16 and TTS is not playing. If the
        // canvas cannot run the animation, a toast is shown and the static page is drawn.
        if (this.pageTurnState == 3) {
            int flags = MainActivity.textPaging;
            if (flags >= 16 && !activity.ttsPlaying) {
                try {
                    if ((flags & 0x2000) == 0 && (flags & 0x10) == 0 && (flags & 0x20) == 0
                            && (flags & 0x40) == 0) {
                        animateSlide(canvas);
                        return;
                    }
                    drawPage(canvas);
                    return;
                } catch (UnsupportedOperationException e) {
                    Toast.makeText(activity, ResourceIds.cannotani, Toast.LENGTH_SHORT).show();
                    setView(canvas);
                    return;
                }
            }
        }

        setView(canvas);
        if (this.pageTurnState == 5) {
            continueFling(false);
        } else if (this.pageTurnState == 8) {
            turnPage2(false);
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        try {
            boolean multi = activity.isInMultiWindowMode();
            if (activity.ttsMode && this.viewHeight > 0) {
                if (!multi) {
                    return;
                }
                stopTts();
            }
            this.pageTurnState = 0;
            scrollBlocked = false;
            if (!multi) {
                // a size change that keeps the orientation keeps the current layout
                if (activity.uiHidden) {
                    if (contentOk) {
                        if ((newHeight > newWidth) & (oldHeight > oldWidth)
                                && viewHeight >= newHeight && width == newWidth) {
                            return;
                        }
                        if ((newHeight < newWidth) & (oldHeight < oldWidth)
                                && width >= newWidth && viewHeight == newHeight) {
                            return;
                        }
                    }
                } else if (contentOk) {
                    boolean h1 = oldWidth > 0 && oldHeight > 0 && (
                            ((newHeight > newWidth) & (oldHeight > oldWidth)) ||
                                    ((newHeight < newWidth) & (oldHeight < oldWidth)));
                    if (h1) {
                        return;
                    }
                }
            }
            if (newHeight > 0 && newHeight > oldHeight) {
                TextPageView.lastLargeHeight = newHeight;
            }
            contentRect.left = 0;
            backRect.left = 0;
            contentRect.top = 0;
            backRect.top = 0;
            viewWidth = width = newWidth;
            contentRect.right = newWidth;
            backRect.right = newWidth;
            viewHeight = newHeight;
            contentRect.bottom = newHeight;
            backRect.bottom = newHeight;
            twoColumn = ((MainActivity.textOptions & 0x20) != 0) && !multi
                    && (!activity.embeddedFonts || (MainActivity.textOptions & 0x8000) == 0);
            flingThreshold = (newWidth < newHeight ? newWidth : newHeight) * 50 / 1080;
            flingThreshold = Math.max(25, flingThreshold);
            if (AppUtils.needsLegacyWorkaround()) {
                if (this.width > viewHeight) {
                    this.margin5 = (int) (TextViewActivity.density * 30);
                } else {
                    margin5 = (int) (TextViewActivity.density * 15);
                }
            } else {
                margin5 = (int) (TextViewActivity.density * 3);
            }
            int header = MainActivity.statusBar & 0xff;
            if (header != 0) {
                this.clockText = buildTitle(getClock(), header);
            }
            if ((MainActivity.menuButton & 0x100) != 0) {
                recalcLineSpacingSmall();
            } else {
                recalcLineSpacing();
            }

            setMeasuredDimension(this.width, this.viewHeight);
            if (!contentOk || oldWidth != newWidth || oldHeight != newHeight) {
                if (contentOk) {
                    this.contentOk = false;
                    this.errorState = 6;
                    activity.charsetMode = 3;
                    this.invalidate();
                } else {
                    this.errorState = 0;
                    if (book == null) {
                        return;
                    }
                }
                if (book.getMode() == 2) {
                    if (this.errorState == 6) {
                        boolean embedded = activity.isEmbeddedFontActive();
                        AppUtils.runAsyncTask(() -> TextPageView.this.loadPage(embedded), () -> TextPageView.this.resetState(), activity);
                        return;
                    }
                    boolean embedded = activity.isEmbeddedFontActive();
                    activity.loadEmbeddedFonts(embedded, embedded);
                    this.dirty2 = false;
                    this.contentOk = layoutText(this.book2);
                    loadContent();
                } else {
                    this.contentOk = true;
                    this.dirty2 = true;
                    errorState = 0;
                    pageCount = 1;
                    pageIndex = 0;
                }
                activity.savedPage = -1;
                activity.savedLine = -1;
            }
        } catch (java.io.UncheckedIOException ex) {
            contentOk = false;
            errorState = 1;
        } catch (OutOfMemoryError ex3) {
            contentOk = false;
            errorState = 2;
        } catch (Throwable ex) {
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(ex), ResourceIds.errormail_title);
                final Handler handler = new Handler();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateBottomMargin2(false);
                        handleTapZone();
                        updateBottomMargin(false);
                    }
                });
            }
            return;
        }
        try {
            refreshAfterLayout();
        } catch (Exception ex) {
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(ex), ResourceIds.errormail_title);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        activity.lastTouchTime = SystemClock.uptimeMillis();
        if (busy) {
            return true;
        }
        if (activity.ttsPlaying && autoScroll) {
            if (!activity.isMenuHidden()) {
                activity.buttonsBar2.setVisibility(View.VISIBLE);
                activity.lastInteractionTime = System.currentTimeMillis();
            }
            return true;
        }
        activity.showControls(true);
        movePoint.set(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.scrollBlocked = false;
                this.flipCount = 0;
                touchPoint.set(event.getX(), event.getY());
                this.uiHandler.removeMessages(2);
                if (this.pageTurnState == 5) {
                    this.pageTurnState = 7;
                } else {
                    if (MainActivity.bookmarkMode == 1 || MainActivity.bookmarkMode == 0x4 ||
                            MainActivity.bookmarkMode == 0x10 || MainActivity.bookmarkMode == 0x20
                            || MainActivity.bookmarkMode == 0x40 || MainActivity.bookmarkMode == 0x80
                            || MainActivity.bookmarkMode == 0x5 || MainActivity.bookmarkMode == 0x100) {
                        pageTurnState = 1;
                        // long press is detected by message 2
                        uiHandler.sendEmptyMessageAtTime(2, event.getDownTime() + TextPageView.animDuration);
                    } else {
                        pageTurnState = 4;
                    }
                }
                flingVelocity = 0;
                animEndTime = 0;
                downTime = animEndTime;
                animStartTime = SystemClock.uptimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (pageTurnState != 6 && pageTurnState != 8 && !twoColumn
                        && !(touchPoint.y < columnIndex)) {
                    float deltaX = this.movePoint.x - this.touchPoint.x;
                    float actualDelta = this.movePoint.y - this.touchPoint.y;
                    if (activity.slideshowMode && !activity.timerPaused
                            && (Math.abs(deltaX) > columnEnd || Math.abs(actualDelta) > columnEnd)) {
                        activity.toggleTimerPause();
                        pageTurnState = 0;
                    } else if (pageTurnState == 2 ||
                            ((MainActivity.textScroll & 0xff) > 0 && (Math.abs(actualDelta) > Math.abs(deltaX))
                                    && (Math.abs(actualDelta) > columnEnd))) {
                        if (scrollBlocked) {
                            break;
                        }
                        pageTurnState = 2;
                        animEndTime = SystemClock.uptimeMillis();
                        // recent scroll speeds (px/s) for the fling on release
                        if ((MainActivity.textScroll & 0xff) == 2 && animStartTime > 0) {
                            int currentSpeed = Math.round((movePoint.y - touchPoint.y) * 1000.0F
                                    / (animEndTime - animStartTime));
                            if (currentSpeed != 0) {
                                synchronized (pageParts) {
                                    if (pageParts.size() == 5) {
                                        pageParts.remove(0);
                                    }
                                    pageParts.add(currentSpeed);
                                }
                            }
                        }
                        touchPoint.x = movePoint.x;
                        touchPoint.y = movePoint.y;
                        animStartTime = animEndTime;
                        scrollBy(actualDelta, true);
                    } else if (Math.abs(actualDelta) > columnEnd || Math.abs(deltaX) > columnEnd) {
                        if (pageTurnState != 2) {
                            pageTurnState = 4;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                this.scrollBlocked = false;
                if (this.busy2) {
                    this.pageTurnState = 0;
                    placeControlBar((int) movePoint.y);
                    return true;
                }
                if (movePlay) {
                    pageTurnState = 0;
                    placeSeekBar((int) movePoint.y);
                    return true;
                }
                if (pageTurnState == 6 || pageTurnState == 7) {
                    pageTurnState = 0;
                } else if (this.pageTurnState == 2) {
                    if ((MainActivity.textScroll & 0xff) == 2) {
                        synchronized (pageParts) {
                            // the last sample is dropped; the fling uses the ones before it
                            if (pageParts.size() > 2) {
                                pageParts.remove(pageParts.size() - 1);
                                int lastSpeed = (Integer) pageParts.get(pageParts.size() - 1);
                                int speed2 = (Integer) pageParts.get(pageParts.size() - 2);
                                if (Math.abs(lastSpeed) > flingLimit || lastSpeed == speed2
                                        || lastSpeed > 0 && lastSpeed > speed2
                                        || lastSpeed < 0 && lastSpeed < speed2
                                ) {
                                    this.flingVelocity = (lastSpeed + speed2) / 2;
                                    pageParts.clear();
                                    if (continueFling(true)) {
                                        return true;
                                    }
                                    this.pageTurnState = 0;
                                    return true;
                                }
                            } else if (pageParts.size() > 1) {
                                pageParts.remove(pageParts.size() - 1);
                                if (flingBy((Integer) pageParts.get(pageParts.size() - 1))) {
                                    return true;
                                }
                            } else if (pageParts.size() > 0) {
                                if (flingBy((Integer) pageParts.get(pageParts.size() - 1))) {
                                    return true;
                                }
                            }
                            pageParts.clear();
                        }
                    }
                    this.pageTurnState = 0;
                } else if (this.pageTurnState == 8) {
                    turnPage2(true);
                } else if (pageTurnState != 0) {
                    int dx = (int) Math.abs(movePoint.x - touchPoint.x);
                    int dy = (int) Math.abs(movePoint.y - touchPoint.y);
                    if (dx >= columnStart || dy >= columnStart) {
                        this.pageTurnState = 0;
                        if (twoColumn && dx < dy && (MainActivity.textScroll & 0x00ff) > 0) {
                            if (!this.needsRedraw) {
                                this.needsRedraw = true;
                                Toast.makeText(activity, ResourceIds.widewarn, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // swipe turns the page
                        if ((MainActivity.textPaging & 2) != 0 ||
                                (MainActivity.textPaging & 0x10) != 0 ||
                                (MainActivity.textPaging & 0x80) != 0 ||
                                (MainActivity.textPaging & 0x400) != 0) {
                            boolean direction;
                            if (dx < dy && (MainActivity.leftRight & 2) != 0) {
                                if (!(movePoint.y > 50 && touchPoint.y > 50)) {
                                    break;
                                }
                                direction = touchPoint.y > movePoint.y;
                            } else {
                                if (dx < dy || (MainActivity.leftRight & 1) == 0) {
                                    break;
                                }
                                direction = touchPoint.x > movePoint.x;
                            }
                            turnPage(direction);
                        }
                    } else {
                        if (activity.slideshowMode) {
                            activity.toggleTimerPause();
                            this.pageTurnState = 0;
                            break;
                        }
                        // a tap in the middle third opens the options
                        if ((pageTurnState == 4 || pageTurnState == 1)
                                && (MainActivity.menuButton & 0xff) == 0x04) {
                            if (movePoint.y >= viewHeight / 3 && movePoint.y <= viewHeight * 2 / 3
                                    && movePoint.x >= width / 3 && movePoint.x <= width * 2 / 3) {
                                activity.showOpt(null);
                                this.pageTurnState = 0;
                                break;
                            }
                        }
                        this.pageTurnState = 0;

                        boolean left;
                        if ((MainActivity.textPaging & 1) != 0 || (MainActivity.textPaging & 0x2000) != 0
                                || (MainActivity.textPaging & 0x4000) != 0 || (MainActivity.textPaging & 0x8000) != 0) {
                            if (MainActivity.textTapSide == 1) {
                                turnPage(true);
                                break;
                            }
                            if (MainActivity.textTapSide == 2) {
                                left = movePoint.y > viewHeight / 2;
                            } else if (MainActivity.textTapSide == 4) {
                                left = movePoint.y < viewHeight / 2;
                            } else if (MainActivity.textTapSide == 0) {
                                left = movePoint.x > width / 2;
                            } else if (MainActivity.textTapSide == 3) {
                                left = movePoint.x < width / 2;
                            } else {
                                break;
                            }
                            turnPage(left);
                        }
                    }
                }
                break;
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        bgcolor = color;
        if (color != 0xff000000) {
            Color.colorToHSV(color, drawOffsets);
            drawOffsets[2] = drawOffsets[2] * 9 / 10;
            backPaint.setColor(Color.HSVToColor(drawOffsets));
        } else {
            backPaint.setColor(0xff202020);
        }
    }

    void setUnderline(boolean enable) {
        drawShadow = enable;
        invalidate();
    }
    static boolean useFontMetrics;
    int topOffset;
    int flags;
    private boolean scrollEnded;
    boolean containsText;
    private int iconSize;
    long eventTime;
    boolean autoScrolling;
    String spokenText;
    FloatPoint pagePoint = new FloatPoint();
    int lastCheckedRow;

    void showSearchDialog() {
        if (this.book2.getCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(ResourceIds.notext), 0).show();
            return;
        }
        this.stopTts();
        if (!this.activity.checkSilentMode()) {
            return;
        }

        if (this.activity.uiHidden) {
            for (int i = 0; i < 50 && !this.isReady(); ++i) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }

        AppUtils.showWaitingDialog(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                runAfterCheck(activity, new TtsSettingsDialog.ListLoadListener() {
                    @Override
                    public void onLoaded(final ArrayList list) {
                        synchronized (list) {
                            if (list.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                BackupUtils.showTtsInitError(activity);
                                return;
                            }
                        }

                        activity.ttsPlaying = true;
                        activity.ttsSetup = false;
                        if (activity.savedPage < 0) {
                            activity.savedPage = TextPageView.this.getVisibleFirst();
                            TextPageView.this.activity.savedLine = 0;
                        }
                        TextViewView.spacingUnit = 2;
                        TextPageView.this.startSpeech(false, dialog);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    // True once a page was drawn while reading aloud is on, so an automatic start knows the layout.
    boolean speakPending;

    void onPageDrawn() {
        speakPending = activity.ttsPlaying;
        speakCurrentPage();
    }

    /** An automatic start that is given up drops what the shared engine still had queued. */
    static void cancelAutoStart() {
        if (tts != null) {
            tts.stop();
        }
    }

    /** Reading aloud starts again where stopTts left it, when an engine exists. */
    void resumeTts() {
        if (!activity.prepareTts()) {
            return;
        }
        activity.ttsPlaying = true;
        activity.ttsPaused = false;
        activity.startTts();
    }

    void stopTts() {
        this.busy3 = false;
        if (activity.ttsPlaying) {
            if (tts != null) {
                tts.stop();
            }
            activity.ttsPlaying = false;
            activity.ttsMode = false;
            speaking = false;
            activity.savedPage = this.charOffset;
            activity.savedLine = this.columnLine;
            this.charIndex = this.charOffset = this.columnEnd = this.columnLine = -1;
            this.spokenText = null;
            if (activity.ttsSetup) {
                Toast.makeText(activity, ResourceIds.ttspaused, 0).show();
                SoundPlayer ph = this.activity.curlHelper;
                if (ph != null) {
                    ph.pause();
                }
            } else {
                Toast.makeText(activity, ResourceIds.ttsstop, 0).show();
                SoundPlayer ph = this.activity.curlHelper;
                if (ph != null) {
                    ph.stop();
                    this.activity.curlHelper.release();
                    activity.curlHelper = null;
                }
            }
            this.invalidate();
            if (TextViewActivity.silentModeState != null) {
                if (TextViewActivity.silentModeState.intValue() !=
                        NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    NotificationManager nm = (NotificationManager) activity
                            .getSystemService("notification");
                    nm.setInterruptionFilter(
                            TextViewActivity.silentModeState.intValue());
                }
                TextViewActivity.silentModeState = null;
            }
            activity.showTtsPlaying(true);
        } else {
            activity.showTtsPlaying(false);
        }

        if (!isSplitMode()) {
            TextPageView.shutdownTts();
        }
    }

    void applyTextStyle(Typeface font, float size, float spacing, int padding,
                        int lineAdj, float kern, boolean flag) {
        if (this.textPaint.getTypeface() != font ||
                this.lineSpacing != spacing ||
                this.textPaint.getTextSize() != size ||
                padding != this.getPaddingLeft() || lineAdj != this.getPaddingTop() ||
                kern != this.textPaint.getTextScaleX()) {

            this.setPadding(padding, lineAdj, padding, lineAdj);
            this.textPaint.setTypeface(font);
            this.textPaint.setTextSize(size);

            this.textPaint.setTextScaleX(kern);
            this.fontHelper.init(this.activity, this.statusPaint);

            this.lineSpacing = spacing;

            if (flag) {
                this.refreshAfterLayout();
                this.loadContent(0, null);
            }
        }
    }

    boolean isPageLocked() {
        return this.pendingRedraw;
    }

    void finishWithResult(Uri uri, boolean closed) {
        if (closed) {
            this.closed = true;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("file", uri.getPath());
        resultIntent.putExtra("viewer", "text");
        resultIntent.putExtra("closed", true);
        int autoNext = TextViewView.spacingUnit;
        if (autoNext == 2 || autoNext == 6) {
            resultIntent.putExtra("autonext", autoNext);
        }
        this.activity.setResult(-1, resultIntent);
        this.activity.finish();
        if (closed) {
            BackupUtils.deleteLocalFile(uri, this.activity);
        }
    }

    boolean isReady() {
        int height = lastLargeHeight;
        return height > 0 && height == this.viewHeight;
    }

    void nextPage(boolean last) {
        if (this.busy) {
            return;
        }
        String charset = this.book.getProgressTotal() == 1 ?
                this.book.getCharset() : null;
        if (this.book.next()) {
            this.shareText(true, charset);
        } else {
            this.busy = true;

            if (this.activity.ttsMode) {
                this.stopTts();
                if (MainActivity.closeButtonAction >= 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextPageView.this.activity.applyFullscreen(true, false);
                        }
                    });
                }
            }
            if (activity.slideshowMode) {
                activity.slideshowMode = false;
                activity.stopSlideshow();
            }
            final Uri uri = this.book.getUri();
            if (MainActivity.closeButtonAction >= 0) {
                // With volume-key paging (any of 0x40, 0x200, 0x1000 or 8) the dialog holds the volume keys.
                boolean showOptions = (MainActivity.textPaging & 0x40) != 0 ||
                        (MainActivity.textPaging & 0x200) != 0 ||
                        (MainActivity.textPaging & 0x1000) != 0 ||
                        (MainActivity.textPaging & 8) != 0;
                if ("file".equalsIgnoreCase(uri.getScheme()) &&
                        MainActivity.closeButtonAction > 0) {
                    String path = uri.getPath();
                    File file = new File(path);
                    new PageFileActionDialog(this, activity, file,
                            showOptions, uri, file).applyDialogSize();
                } else {
                    String okText = MainActivity.labelStyle > 0 ?
                            this.activity.getString(ResourceIds.closefile2) :
                            this.activity.getString(ResourceIds.closefile);
                    String neutralText = MainActivity.labelStyle > 0 ?
                            this.activity.getString(ResourceIds.setup2) :
                            this.activity.getString(ResourceIds.setup);
                    new MessageDialog(this.activity,
                            this.activity.getString(ResourceIds.fileclose),
                            this.activity.getString(ResourceIds.islast), okText,
                            false, true, false,
                            neutralText, showOptions) {
                        @Override
                        public void onDismissed() {
                            if (neutralClicked) {
                                FileActionDialog.showOptionsDialog(
                                        TextPageView.this.activity, false);
                            }
                            TextPageView.this.busy = false;
                        }

                        @Override
                        public void onConfirmed() {
                            TextPageView.this.finishWithResult(uri, true);
                            TextPageView.this.busy = false;
                        }
                    }.resizeDialog();
                }
            } else {
                if (last) {
                    if (MainActivity.closeButtonAction == -2) {
                        this.firstLine = this.pageIndex = 0;
                        this.finishWithResult(uri, false);
                    } else this.finishWithResult(uri, true);
                }
            }
        }
    }

    boolean isItalic() {
        return this.textPaint.getTextSkewX() != 0F;
    }

    boolean isScrolling() {
        return this.pageTurnState == 2 ||
                this.pageTurnState == 5 && this.flingVelocity != 0;
    }

    boolean isMarked() {
        return dragging;
    }

    boolean isBold() {
        return pendingRedraw;
    }

    boolean isShadow() {
        return shadowEnabled;
    }

    void releaseResources() {
        this.uiHandler.removeMessages(2);
        SoundPool pool = soundPool;
        if (pool != null) {
            pool.release();
            soundPool = null;
        }
        if (this.activity.ttsPlaying) {
            this.stopTts();
        }
        BitmapPool page = this.forePage;
        if (page != null) {
            BitmapPool.recycle(page.bitmap);
        }
        BitmapPool buffer = this.backBuffer;
        if (buffer != null) {
            BitmapPool.recycle(buffer.bitmap);
        }
    }

    boolean isUnderline() {
        return this.drawShadow;
    }

    void turnPage(boolean forward) {
        ReadableSource doc = this.book;
        if (doc == null) {
            return;
        }
        int mode = doc.getMode();
        String charset = null;
        if (mode == 1) {
            if (forward) {
                this.nextPage(true);
            } else {
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
            }
            return;
        }
        if (this.animating || this.turning || this.busy2) {
            return;
        }
        this.stopTts();
        this.pageTurnState = 3;
        this.flipForward = forward;
        this.turning = true;
        int target = this.findPageStart(forward);
        // With textPaging of 16 or more the turn is animated. Otherwise the view jumps straight
        // to the target line.
        if (MainActivity.textPaging >= 16) {
            if (forward) {
                if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                    this.nextPage(true);
                    this.turning = false;
                    return;
                }
            } else if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                this.turning = false;
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
                return;
            }
            int options = MainActivity.textPaging;
            if ((options & 0x2000) == 0 && (options & 0x10) == 0
                    && (options & 0x20) == 0 && (options & 0x40) == 0) {
                SoundPool pool = soundPool;
                if (pool != null) {
                    int id = soundId;
                    if (id != 0) {
                        pool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                }
                this.startFlip(forward);
            } else {
                this.setPage(forward, target);
                this.animating = true;
                SoundPool pool = soundPool;
                if (pool != null) {
                    int id = soundId;
                    if (id != 0) {
                        pool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                }
                this.stepAnimation();
            }
        } else {
            if (forward) {
                if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                    this.nextPage(true);
                    return;
                }
            } else if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                this.turning = false;
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
                return;
            }
            this.firstLine = target;
            this.pageIndex = target / this.linesPerPage;
            this.dragStartY = this.touchStartY;
            this.topOffset = this.book2.getLineNumber(this.firstLine);
            this.invalidate();
        }
        if (this.activity.slideshowMode) {
            this.activity.resetTimer();
        }
    }

    void showSearchOptions(final boolean forward) {
        if (this.book2.getCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(ResourceIds.notext), 0).show();
            return;
        }
        int type = MainActivity.searchType;
        if (type == 3) {
            ReadableSource doc = this.book;
            if (!(doc instanceof EpubSource) && !(doc instanceof BookReader)) {
                type = 2;
            }
        }
        if (type > 0) {
            this.search(type, forward);
        } else {
            ReadableSource doc = this.book;
            if (!(doc instanceof EpubSource) && !(doc instanceof BookReader)) {
                MessageDialog dialog = new MessageDialog(this.activity,
                        this.activity.getString(ResourceIds.selectact3),
                        this.activity.getString(ResourceIds.searchtext_desc),
                        this.activity.getString(ResourceIds.searchtype1), false, true, true,
                        this.activity.getString(ResourceIds.searchtype2), false) {
                    @Override
                    public void onDismissed() {
                        if (neutralClicked) {
                            if (isShowAgainUnchecked()) {
                                MainActivity.searchType = 2;
                                MainActivity.savePreferences(TextPageView.this.activity);
                            }
                            TextPageView.this.search(2, forward);
                        }
                    }

                    @Override
                    public void onConfirmed() {
                        if (isShowAgainUnchecked()) {
                            MainActivity.searchType = 1;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(1, forward);
                    }
                };
                dialog.setShowAgainVisible(true);
                dialog.resizeDialog();
            } else {
                ThreeChoiceDialog dialog = new ThreeChoiceDialog(this.activity,
                        this.activity.getString(ResourceIds.selectact3),
                        this.activity.getString(ResourceIds.searchtext_desc),
                        this.activity.getString(ResourceIds.searchtype1),
                        this.activity.getString(ResourceIds.searchtype2),
                        this.activity.getString(ResourceIds.wholeepub), true, true) {
                    @Override
                    public void onDismissed() {
                        if (thirdClicked) {
                            if (isShowAgainUnchecked()) {
                                MainActivity.searchType = 3;
                                MainActivity.savePreferences(TextPageView.this.activity);
                            }
                            TextPageView.this.search(3, forward);
                        }
                    }

                    @Override
                    public void onFirstChoice() {
                        if (isShowAgainUnchecked()) {
                            MainActivity.searchType = 1;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(1, forward);
                    }

                    @Override
                    public void onSecondChoice() {
                        if (isShowAgainUnchecked()) {
                            MainActivity.searchType = 2;
                            MainActivity.savePreferences(TextPageView.this.activity);
                        }
                        TextPageView.this.search(2, forward);
                    }
                };
                dialog.setShowAgainVisible(true);
                dialog.resizeDialog();
            }
        }
    }

    Bitmap getIconBitmap(int color) {
        if (color == 0) {
            if ((MainActivity.statusBar & 0x1000000) != 0) {
                color = this.textPaint.getColor();
            } else {
                color = this.getHeaderColor();
            }
        }
        return IconCache.composeBatteryIcon(this.activity, color, this.iconSize);
    }

    void updateBottomMargin2(boolean force) {
        if (this.activity.isButtonsShown() || force) {
            TextViewActivity viewActivity = this.activity;
            int position = viewActivity.playBottom;
            int margin;
            if (position < 0) {
                int height = this.viewHeight;
                margin = height / 2;
                viewActivity.playBottom = margin * 10000 / height;
            } else {
                margin = position * this.viewHeight / 10000;
            }
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) viewActivity.buttonsBar2.getLayoutParams();
            layoutParams.bottomMargin = margin;
            this.activity.buttonsBar2.setLayoutParams(layoutParams);
        }
    }

    void handleTapZone() {
        // Only the low byte of menuButton selects the mode. Modes 1 and 3 hide a panel only when
        // both panels exist.
        int mode = MainActivity.menuButton & 0xff;
        if (mode == 1) {
            if (this.activity.menuButton != null) {
                View bottom = this.activity.menuButton2;
                if (bottom != null) {
                    bottom.setVisibility(8);
                    this.updateTopBarMargin();
                }
            }
        } else if (mode == 2 || mode == 4) {
            this.hideFastSkip();
        } else if (mode == 3) {
            View top = this.activity.menuButton;
            if (top != null && this.activity.menuButton2 != null) {
                top.setVisibility(8);
                this.showBottomControl();
            }
        }
    }

    boolean layoutText(TextLines lines) {
        if (this.book == null) {
            return false;
        }
        int padding = this.twoColumn ? (this.viewWidth - this.getPaddingLeft() * 4) / 2 :
                this.viewWidth - this.getPaddingLeft() * 2;
        Typeface typeFace;
        int layoutMode;
        int textHeight;
        if (fontMap.values().contains(typeFace = this.textPaint.getTypeface())) {
            textHeight = 0;
            layoutMode = 2;
        } else if (typeFace == fontDefaultJp
                || typeFace == sansTypeface
                || typeFace == serifTypeface
                || typeFace == monoTypeface) {
            textHeight = useFontMetrics ? TextEllipsizer.measureSampleWidth(this.activity, this.textPaint)
                    : (int) (this.textPaint.measureText("\uac00") * 100.0F);
            layoutMode = 1;
        } else {
            textHeight = layoutMode = 0;
        }

        lines.reset();
        this.hasImage = (MainActivity.textScroll >> 8 & 0xFF) == 2;
        lines.configure(this.book, this.textPaint, layoutMode, textHeight,
                padding, (MainActivity.textScroll >> 8 & 0xFF) > 0);

        if (this.book instanceof EpubSource && ((EpubSource) this.book).state == 2) {
            this.errorState = 4;
            return false;
        }

        float cachedY = this.textPaint.getTextSize();
        this.lineHeight = (int) (this.textPaint.getTextSize() * this.lineSpacing);

        if (this.activity.embeddedFonts && (MainActivity.textOptions & 0x8000) != 0) {
            int totalHeight = this.viewHeight - (this.getPaddingTop()
                    * 2 + (int) this.getStatusBarPos());
            lines.setPageSize(padding, totalHeight,
                    (int) cachedY, this.lineHeight);
        }

        try {
            lines.paginate();
        } catch (Exception e) {
            lines.reset();
            if (this.book2 != lines) {
                return false;
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = TextPageView.this.activity;
                    Toast.makeText(context,
                            context.getString(ResourceIds.cannotexpress), 1).show();
                }
            });
            this.activity.finish();
            return false;
        }

        if (lines.getCount() == 0) {
            this.errorState = 3;
            return false;
        }
        return true;
    }

    synchronized void scrollBy(float delta, boolean enable) {
        if (this.pageTurnState != 2 && this.pageTurnState != 5) {
            return;
        }
        this.downTime = SystemClock.uptimeMillis();

        if (this.firstLine == 0 && delta > 0F && this.marginTop == 0) {
            if (this.flipCount == 0) {
                this.flipCount = -1;
                String charset = this.book.getProgressTotal() == 1 ?
                        this.book.getCharset() : null;

                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
            } else {
                this.scrollEnded = true;
                this.pageTurnState = 0;
            }
            return;
        }

        if (this.firstLine == this.columns && delta < 0F) {
            if ((int) this.dragStartY <= (int) this.touchStartY && MainActivity.closeButtonAction >= 0) {
                this.scrollEnded = true;
                this.pageTurnState = 0;
                this.stopTts();
                if (enable && this.flipCount == 0) {
                    this.nextPage(true);
                }
            }
            return;
        }

        this.stopTts();
        float total = delta + this.pageProgress;
        int line = (int) (total / this.lineHeight);

        this.pageProgress = total % this.lineHeight;
        if (this.pageProgress > 0F) {
            this.pageProgress -= this.lineHeight;
            line++;
        }
        int newFirstLine = Math.max(0, Math.min(this.columns, this.firstLine - line));

        float sum = delta + this.pageProgress;
        if (sum >= 0F && newFirstLine == 0 || sum <= 0F && newFirstLine == this.columns) {
            this.dragStartY = this.touchStartY;
        } else {
            this.dragStartY = this.touchStartY + this.pageProgress;
        }

        int first = this.firstLine;
        if (newFirstLine <= first + this.linesPerPage
                && (first <= this.linesPerPage || newFirstLine >= first - this.linesPerPage)) {
            this.firstLine = newFirstLine;
        } else {
            this.firstLine = first + (delta < 0F ? 1 : -1);
        }

        this.topOffset = this.book2.getLineNumber(this.firstLine);
        this.pageIndex = this.firstLine / this.linesPerPage;
        this.charIndex = this.charOffset = this.highlightEnd =
                this.highlightStart = this.markEnd = this.markStart = -1;
        this.activity.savedPage = this.activity.savedLine = -1;

        this.flipCount++;
        this.invalidate();
    }

    boolean continueFling(boolean enable) {
        if (Math.abs(this.flingVelocity) > this.flingThreshold && this.downTime != 0L) {
            this.pageTurnState = 5;
            this.scrollBy(this.flingVelocity *
                    (SystemClock.uptimeMillis() - this.downTime) / 1000L, enable);
            this.flingVelocity = this.flingVelocity > 0 ? this.flingVelocity -
                    this.flingThreshold : this.flingVelocity + this.flingThreshold;
            return true;
        }
        this.flingVelocity = 0;
        this.animEndTime = this.animStartTime = this.downTime = 0L;
        synchronized (this.pageParts) {
            this.pageParts.clear();
        }
        this.pageTurnState = 0;
        return false;
    }

    String[] splitWords(String str) {
        if (str.length() == 0) {
            return new String[]{""};
        }
        // a line of n characters yields at most n + 1 words
        if (str.length() >= this.lineTexts.length) {
            this.lineTexts = new String[str.length() + 1];
        }

        String[] result;
        int prevPos = 0, i = 0;
        while (true) {
            int spacePos = str.indexOf(' ', prevPos);

            if (spacePos == prevPos) {
                this.lineTexts[i] = "";
            } else if (spacePos > prevPos) {
                this.lineTexts[i] = str.substring(prevPos, spacePos);
            } else {
                this.lineTexts[i++] = str.substring(prevPos);
                break;
            }
            prevPos = spacePos + 1;
            i++;
        }
        result = new String[i];
        System.arraycopy(this.lineTexts, 0, result, 0, i);
        return result;
    }

    // get line y-position
    int getLineY(int line) {
        return (int) (this.getPaddingTop() + this.getStatusBarPos() +
                this.bottomMargin * 2F / 5F +
                (line - this.firstLine) * this.lineHeight);
    }
	class PageFileActionDialog extends FileActionDialog {
		private final TextPageView self;
		private final File file;
		private final Uri uri;

		PageFileActionDialog(TextPageView page, Activity activity, File target, boolean reverse, Uri uri, File file) {
			super(activity, target, reverse);
			
			self = page;
			this.uri = uri;
			this.file = file;
		}
		
		@Override
		public void onSettingsClosed(boolean reopenOptions) {
			if (reopenOptions) FileActionDialog.showOptionsDialog(self.activity,false);
			self.autoScroll2 = false;
			self.busy = false;
		}

		@Override
		public void onDelete() {
			self.finishWithResult(uri, true);
			self.autoScroll2 = false;
		}

		@Override
		public void onCancel() {
			AppUtils.runWithWaitingDialog(self.activity, new DeleteTask(this));
			self.autoScroll2 = false;
		}

		@Override
		public void onRewind() {
			self.firstLine = 0;
			self.pageIndex = 0;
			self.finishWithResult(uri, false);
			self.autoScroll2 = false;
		}

		/** 파일 즉시 삭제 루틴을 실행시키는 태스크 클래스 */
		class DeleteTask implements Runnable {
			final PageFileActionDialog dlg;
		
			DeleteTask(PageFileActionDialog dlg) {
				this.dlg = dlg;
			}

			@Override
			public void run() {
				if (AppUtils.removeBookmarksFor(dlg.file, dlg.self.activity)) {
					dlg.self.hasFocusFlag = true;
					MainActivity.listChanged = true;
				} else {
					// 삭제 실패시 메시지 표시
					dlg.self.activity.runOnUiThread(new NotDeletedToast(this));
				}
				dlg.self.finishWithResult(dlg.uri, true);
			}
			
			/** 파일 삭제 실패시 팝업 메시지를 구현한 태스크 클래스 */
			class NotDeletedToast implements Runnable {
				final DeleteTask task; 
				NotDeletedToast(DeleteTask task) {
					this.task = task;
				}
				public void run() {
					Toast.makeText(task.dlg.self.activity, self.activity.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/** TTS 엔진을 생성하는 태스크 클래스 */
	class TtsSetup implements Runnable {
		TextToSpeech tts;
		final TextPageView self;
		final Activity activity;
		final ListLoadListener listener;
		final Runnable callback;
	
		/**
		 * TTS 생성 및 언어 목록 설정을 하는 태스크 클래스
		 * @param activity    액티비티 객체
		 * @param listener    TTS 완료 시 호출할 리스너
		 * @param callback    TTS 초기화 실패 시 실행할 작업
		 */
		TtsSetup(TextPageView page, Activity activity, ListLoadListener listener, Runnable callback)
		{
			this.self = page;
			this.activity = activity;
			this.listener = listener;
			this.callback = callback;
		}
	
		@Override
		public void run() {
			audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
			tts = new TextToSpeech(activity.getApplicationContext(), new TtsInitListener(this));
		}
	
		/** 실제 TTS 초기화 과정을 담당하는 클래스 */
		class TtsInitListener implements TextToSpeech.OnInitListener {
			final TtsSetup setup;
	
			TtsInitListener(TtsSetup setup) {
				this.setup = setup;
			}
	
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					try {
						if (setup.tts == null) {
							final int TIMEOUT = 2000;
							final int INTERVAL = 100;
							final int LIMIT = TIMEOUT/INTERVAL;
							for (int i=0; i < LIMIT; i++) {
								try {
									Thread.sleep(INTERVAL);
								} catch (Exception ignored) { }
								// read changes if tts not yet set
								if (setup.tts != null) break;
							}
						}
						setup.self.collectLanguages(setup.tts);
					} catch (Exception e) {
						setup.activity.runOnUiThread(new TtsInitErrorToast(this, e));
						return;
					}
					if (setup.listener!=null) {
						setup.activity.runOnUiThread(new TtsReadyCallback(this));
					}
					TextPageView.tts = setup.tts;
				} else {
					// TTS init failed, toast it
					setup.activity.runOnUiThread(new TtsFailCallback(this));
				}
			}
	
			class TtsInitErrorToast implements Runnable {
				final TtsInitListener listener;
				final Exception error;

				TtsInitErrorToast(TtsInitListener listener, Exception error) {
					this.listener = listener;
					this.error = error;
				}
				@Override public void run() {
					Toast.makeText(listener.setup.activity, ResourceIds.tts_initerror, Toast.LENGTH_SHORT).show();
					AppUtils.sendErrorReport(listener.setup.activity, 
							"tts=" + listener.setup.tts + "\n" +
							AppUtils.stackTraceToString(error), ResourceIds.errormail_title);
				}
			}

			class TtsReadyCallback implements Runnable {
				final TtsInitListener listener;

				TtsReadyCallback(TtsInitListener listener) {
					this.listener = listener;
				}
				
				@Override public void run() {
					listener.setup.listener.onLoaded(listener.setup.self.bookmarks);
				}
			}

			class TtsFailCallback implements Runnable {
				final TtsInitListener listener;

				TtsFailCallback(TtsInitListener listener) {
					this.listener = listener;
				}

				@Override
				public void run() {
					if (listener.setup.callback != null) {
						listener.setup.callback.run();
					}
					BackupUtils.showTtsInitError(listener.setup.activity);
				}
			}
		}
	}
	class InitOnShowListener implements DialogInterface.OnShowListener {
		final TextPageView self;
		final int kind, index;
		final String name;

		InitOnShowListener(TextPageView self, int kind, int index, String name) {
			this.self = self;
			this.kind = kind;
			this.index = index;
			this.name = name;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			self.handleTapZone();
			AppUtils.runInBackground(new DialogInitTask(this, dialog), self.activity);
		}

		class DialogInitTask implements Runnable {
			final InitOnShowListener listener;
			final DialogInterface dialog;

			DialogInitTask(InitOnShowListener listener, DialogInterface dialog) {
				this.listener = listener;
				this.dialog = dialog;
			}

			@Override
			public void run() {
				try {
					listener.self.book.init();
				} catch (Exception ignored) { return; }
				listener.self.activity.loadEmbeddedFonts(true,listener.self.activity.isEmbeddedFontActive());
				listener.self.charOffset = listener.kind;
				listener.self.loadContent(listener.index, listener.name);
				AppUtils.dismissQuietly(dialog);
			}
		}
	}
	class ToggleOnShowListener implements DialogInterface.OnShowListener {
		final TextPageView self;
		final boolean reverse;

		ToggleOnShowListener(TextPageView self, boolean reverse) {
			this.self = self;
			this.reverse = reverse;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			self.handleTapZone();
			AppUtils.runInBackground(new ToggleDialogTask(this, dialog), self.activity);
		}

		class ToggleDialogTask implements Runnable {
			final ToggleOnShowListener listener;
			final DialogInterface dialog;

			ToggleDialogTask(ToggleOnShowListener listener, DialogInterface dialog) {
				this.listener = listener;
				this.dialog = dialog;
			}

			@Override
			public void run() {
				try {
					listener.self.book.init();
				} catch (Exception ignored) { return; }
				listener.self.activity.loadEmbeddedFonts(true,listener.self.activity.isEmbeddedFontActive());
				listener.self.charOffset = listener.reverse ? 0 : -1;
				if (listener.reverse) listener.self.activity.ttsMode = false;
				listener.self.loadContent(listener.reverse ? 0 : -1, null);
				AppUtils.dismissQuietly(dialog);
			}
		}
	}
}
