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

public abstract class TextPageView extends View {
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
	private static class InvalidateHandler extends Handler {
		TextPageView view;
		/**
		 * removeMessages drops any pending request, so at most one invalidate is queued.
		 */
		void scheduleInvalidate() {
			long t = SystemClock.uptimeMillis();
			long dt = t - mLastTime;
			long ch = defaultPadding;
			mLastTime = t;
			removeMessages(0);
			if (dt < ch) {
				sendMessageDelayed(obtainMessage(0), defaultPadding - (t - mLastTime));
			} else
				sendMessage(obtainMessage(0));
		}
		InvalidateHandler(TextPageView view) {
			this.view = view;
		}

		public void handleMessage(Message msg) {
			view.invalidate();
		}
		private long mLastTime;
	}
	static Typeface boldTypeface;
	static Typeface fontDefaultJp;
	static Typeface customTypeface;
	static Typeface serifTypeface;
	static Typeface monoTypeface;
	static String embedName;
	static TextToSpeech tts;
	static Resources resources;
	static AudioManager audioManager;
	static boolean dirty;
	static Paint infoPaint;
	static int lastLargeHeight;
	private static SoundPool soundPool;
	private static int soundId;
	static int dpi = 160;
	static int borderWidth = 0x8; 
	static int lineGap = 0x14;
	static int columnCount = 3;
	static int fontStyle = 1;
	static int bgColorDefault = 1310740;
	/**
	 * ASCII record separator, char 30.
	 */
	static final String recordSeparator = String.valueOf((char) 30);
	static float defaultTextSize = 24f;
	static int defaultPadding = 70;
	static HashMap bitmapCache = new HashMap();
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
	static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
	static long animDuration = 800;
	static StringBuilder formatBuffer = new StringBuilder();
	Document book;
	int charOffset;
	boolean speaking;
	int batteryLevel;
	float touchStartX;
	private boolean busy;
	int flingVelocity;
	private boolean busy2;
	private boolean flagH;
	boolean needsRedraw;
	boolean twocolumns;
	long lastTouchTime;
	boolean autoScroll;
	boolean autoScroll2;
	protected boolean hasFocusFlag;
	protected boolean hasTimer;
	boolean animating;
	int dragDistance;
	boolean flipForward;
	TextViewActivity activity;
	Bitmap arrowIcon;
	private boolean drawShadow;
	private SimpleDateFormat clockFormat;
	private String clockText;
	LayoutHelper backBuffer;
	LayoutHelper forePage;
	boolean closed;
	private boolean busy3;
	boolean pageLoaded;
	private boolean animating2;
	boolean flipBackward;
	private int backgroundImageId;
	boolean dragging;
	int lineHeight;
	String bookTitle;
	int linesPerPage;
	Window window;
	int columnLine;
	private float touchStartY;
	int marginTop;
	String pageText;
	private float bottomMargin;
	long downTime;
	int backgroundColor;
	private float dragStartY;
	int pageCount;
	int margin;
	private int lastLineIndex;
	int lastPageStart;
	int sortType;
	boolean pageVertical;
	private int viewHeight;
	private int viewWidth;
	Runnable onTurnDone;
	Runnable pendingAction;
	int pageIndex;
	boolean animating3;
	int firstLine;
	boolean bold;
	boolean movePlay;
	int highlightLine;
	ImageView coverImage;
	int endOffset;
	int highlightEnd;
	int pageSegment;
	int highlightWidth;
	boolean flipForward2;
	boolean page2Vertical;
	int flipCount;
	String pageTitle;
	String lastText;
	final Paint textPaint = new Paint();
	final Paint statusPaint = new Paint();
	private final Paint backPaint = new Paint();
	private final Paint bgPaint = new Paint();
	protected float lineSpacing = 1.6f;
	float[] drawOffsets = new float[3];
	int highlightStart = -1, highlightEnd2 = -1;
	int markStart = -1, markEnd = -1;
	FloatPoint pageCorner = new FloatPoint(), anchor = new FloatPoint(), curveBottomEdge = new FloatPoint(),
			bottomPoint = new FloatPoint(), curveTopLeft = new FloatPoint(), backPoint = new FloatPoint(),
			curveCorner = new FloatPoint();
	final float baseline;
	int pageTurnState;
	ArrayList lineCache;
	final Handler handler;
	HashMap fontCache;
	Runnable onDoneTask;
	Matrix matrix;
	int columnStart;
	final ArrayList pageParts;
	int flingThreshold;
	int flingLimit;
	private BitmapFactory.Options bitmapOptions;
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
	long animStartTime, animEndTime;
	TextLines book2;
	TextEllipsizer fontHelper;
	private Path backPath, clipPath;
	private InvalidateHandler invalidateHandler;
	private PageTurnHandler animHandler;
	private Path clipPath2;

	private static class PageTurnHandler extends Handler {
		TextPageView view;
		/**
		 * Coalesces requests the same way, so loadContent runs once per burst.
		 */
		void scheduleScroll() {
			long t = SystemClock.uptimeMillis();
			long dt = t - mLastTime;
			long ch = defaultPadding;
			mLastTime = t;
			removeMessages(0);
			if (dt < ch) {
				sendMessageDelayed(obtainMessage(0), defaultPadding - (t - mLastTime));
			} else
				sendMessage(obtainMessage(0));
		}
		PageTurnHandler(TextPageView view) {
			this.view = view;
		}
		public void handleMessage(Message msg) {
				view.loadContent();
		}
		private long mLastTime;
	}
		private void updateStartPage() {
			int line = 0;
			firstLine = 0;
			if (charOffset > 0) {
				int pageStart = 0;
				final int count = book2.getCount();
				for (; line < count; ++line) {
					if (line % linesPerPage == 0)
						pageStart = line;
					int n = book2.getLineNumber(line);
					if (n > charOffset)
						break;
				}
				line = pageStart;
			}
			this.firstLine = line;
			pageIndex = line / linesPerPage;
		}
		/**
		 * Resets every highlight and mark field to -1, then scans only the lines of paragraph
		 * charOffset. It locates the line holding character curCharOffset and the end of the next
		 * curQuery match at or after it. Tabs become spaces first, so offsets count a tab as one
		 * character.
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
				int n2 = book2.getLineNumber(i);
				if (n2 == charOffset) {
					firstLine = lastPageStart;
					String s = book2.getPage(i).replace('\t', ' ');
					buffer.append(s);
					if (highlightLine < 0 && curCharOffset < buffer.length()) {
						highlightLine = i;
						// This is the position of curCharOffset within line s. With 25 characters
						// gathered, s of length 10 and curCharOffset 18, it is 10 - (25 - 18) = 3.
						// The buffer then restarts with s alone, so the search begins on this
						// line.
						endOffset = s.length() - (buffer.length() - curCharOffset);
						buffer = new StringBuilder(s);
					}
					if (highlightLine >= 0) {
						highlightEnd = i;
						int start = endOffset;
						int found;
						found = (start > 0) ? buffer.indexOf(curQuery, start) :  buffer.indexOf(curQuery);
						if (found >= 0) {
							// Counts the characters after the match, so the match end can be taken
							// relative to s even after later lines are appended. With buffer
							// length 10, a match at 3 and a query of length 4, right is 3 and
							// highlightWidth is 7.
							int right = buffer.length() - (found + curQuery.length());
							int wordEnd2 = s.length() - right;
							highlightWidth = wordEnd2;
							break;
						}
					}
				} else if (n2 > charOffset){
					if (charOffset > 0) {
						if (firstLine == 0)
							firstLine = lastPageStart;
					}
					break;
				}
			}
			pageIndex = firstLine / linesPerPage;
		}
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
			}.showDialog();
		}
		/**
		 * Sums line lengths within paragraph charOffset and stops on the line where the running
		 * total first exceeds cutCharIndex. firstLine is the start of that line's page.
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
				int n2 = book2.getLineNumber(i);
				if (n2 == charOffset) {
					firstLine = lastLineNo;
					curCharIndex += book2.getPage(i).length();
					if (curCharIndex > cutCharIndex) {
						break;
					}
				} else if (n2 > charOffset){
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
		 * Assumes the usable height holds at least one line, since linesPerPage is later a
		 * divisor. In two-column mode a page holds two columns of lines.
		 */
		private void layoutLines() {
			final float textSize = textPaint.getTextSize();
			final int total = book2.getCount();
			final float h = viewHeight - (getPaddingTop() * 2 + getStatusBarPos());
			int lines = (int) (h / lineHeight);
			linesPerPage = lines;
			if (twocolumns) {
				columnLine = lines;
				linesPerPage = lines * 2;
			} else {
				columnLine = lines / 2;
			}
			// Ceiling division: 95 lines at 20 per page give 5 pages, and lastPageStart is 80.
			pageCount = total / linesPerPage;
			if ((total % linesPerPage) > 0) pageCount++;
			lastPageStart = linesPerPage * (pageCount - 1);
			// A negative charOffset means open at the last page.
			if (charOffset < 0) {
				charOffset = book2.getLineNumber(lastPageStart);
			}
			// The pixels left over after whole lines, plus the spacing beyond 1.2 times the text
			// size. With h 1000, lineHeight 38, textSize 24 and lineSpacing 1.6, this is 12 + 9.6
			// = 21.6.
			bottomMargin = h % lineHeight + Math.max(0f, textSize * (lineSpacing - 1.2f));
			// Baseline of the first text line
			dragStartY = touchStartY = getPaddingTop() + getStatusBarPos() +  (2 * bottomMargin / 5) + textSize;
			
		}
		private void hideFastSkip() {
			// Either button may be absent, so each is checked separately.
			View fmenuButton = activity.menuButton;
			if (fmenuButton != null)
				fmenuButton.setVisibility(View.GONE);
			fmenuButton = activity.menuButton2;
			if (fmenuButton != null)
				fmenuButton.setVisibility(View.GONE);
		}
		private String buildTitle(String title, int errorState) {
			if (errorState >= 4) {
				String s = book.getName();
				String chapterName = book.getEntryName();
				if (chapterName != null && !chapterName.equals(s))
					s += "#" + chapterName;
				// Leaves room for the arrow icon plus a 5dp gap, and for a margin on both sides.
				if (arrowIcon != null) {
					int n = AppUtils.dpToPx(activity, 5f) + arrowIcon.getWidth();
					return fontHelper.buildLine(title, getMaxSuffix(), s, viewWidth - (margin*2+n));
				} else
					return fontHelper.buildLine(title, getMaxSuffix(), s, viewWidth - margin);
			} else {
				return title != null ? title : "";
			}
		}
		/**
		 * Asset fonts are loaded once. If loading fails, the default typeface is used so later
		 * font lookups stay non-null.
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
		private void showBottomControl() {
			activity.menuButton2.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)activity.menuButton2.getLayoutParams();
			// The button sits 50dp above the bottom when bottomBarMode is 1, and 100dp otherwise.
			if(MainActivity.bottomBarMode==1)
			lp.bottomMargin = AppUtils.dpToPx(activity, 50f);
			else
			lp.bottomMargin = AppUtils.dpToPx(activity, 100f);
			activity.menuButton2.setLayoutParams(lp);
		}
		/**
		 * Reuses one shared paint. The negative skew slants the text like italics.
		 */
		static void initTextPaint(Context context) {
			if (infoPaint == null)
				infoPaint = new Paint();
			final float sz = AppUtils.dpToPx(context, 14f);
			final Paint tpaint = infoPaint;
			tpaint.setTextSize(sz);
			tpaint.setTypeface(MainActivity.infoTypeface);
			tpaint.setTextSkewX(-.25f);
			tpaint.setAntiAlias(true);
		}
		private void prepareFastSkip() {
			pageTurnState = 8;
			boolean flip_tmp;
			// tapSideMode picks the tap region that means forward: the right half (0 and default),
			// always forward (1), the lower half (2), the upper half (4) or the left half (3).
			switch (MainActivity.tapSideMode) {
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

			// onTurnDone reads bold when it runs, so the runnable built once still follows the
			// latest direction.
			bold = flip_tmp;
			if (coverImage == null)
				coverImage = (ImageView) activity.findViewById(ViewIds.fastskip);
			coverImage.setVisibility(View.VISIBLE);
			if (bold) {
				// When the theme bits equal 256, the grayscale icon set is used instead of the
				// regular one.
				if ((MainActivity.themeFlags & 0xff00) == 256) {
					coverImage.setImageBitmap(IconCache2.getGrayscaleIcon(activity));
				} else {
					coverImage.setImageBitmap(IconCache.getFastSkip(activity));
				}
			} else {
				if ((MainActivity.themeFlags & 0xff00) == 256) {
					coverImage.setImageBitmap(IconCache2.getMirroredGrayscaleIcon(activity));
				} else {
					coverImage.setImageBitmap(IconCache.getFlippedFastSkip(activity));
				}
			}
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
		 * Opens the text options screen only when the dialog is confirmed.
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
			}.showDialog();
		}
		/**
		 * tts is cleared in finally, so it is dropped even if stop or shutdown throws.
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
		 * Any earlier pool is released first, so at most one pool exists. When page-turn sound is
		 * off, no pool remains.
		 */
		static void loadSoundEffect(Context context) {
			if (soundPool != null) {
				soundPool.release();
				soundPool = null;
			}
			if (!MainActivity.pageTurnSound)
				return;
			String type = PrefActivity.aniTypeName(MainActivity.pageAnimFlags);
			if (soundPool == null) {
				// One stream on AudioManager.STREAM_MUSIC (3).
				soundPool = new SoundPool(1, 3, 0);
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
						soundId = sampleId;
						}
				});
			}
			int res;
			// Stays 0 until the load-complete listener reports the sample. Animation types with no
			// sound return before anything is loaded.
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
		 * Each frame moves the page by 4/3 of dragDistance, limited to one view width. For
		 * example, a dragDistance of 30 moves it 40 pixels.
		 */
		private void animateSlide(final Canvas canvas) {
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
				// The incoming page is laid out beside the outgoing one only when one of these
				// animation bits is set.
				if ((MainActivity.pageAnimFlags & (0x8000 | 0x400 | 0x800 | 0x1000)) != 0) {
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
				if ((MainActivity.pageAnimFlags & (0x8000 | 0x400 | 0x800 | 0x1000)) != 0) {
					backRect.left = left;
					backRect.right = left + viewWidth;
				}
			}
			drawStaticPage(canvas);
			drawBack(canvas);
			// Once the page has moved a full width, the offsets and highlights are reset and the
			// page change is applied. Otherwise another frame is scheduled through the handler.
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
		private void speakCurrentPage() {
			final TextViewActivity parent = activity;
			if (!parent.ttsPlaying || !parent.ttsMode)
				return;
			// lastText is cleared before speaking so a page is spoken only once. QUEUE_FLUSH drops
			// whatever the engine still had queued.
			if (lastText != null) {
				String texts = lastText;
				lastText = null;
				texts = formatText(flagH, texts, parent);
				// A page with nothing to speak calls onDoneTask directly so playback moves on
				// instead of waiting for the engine.
				if (texts.length() == 0) { //speech가 없는 페이지 체크
					speaking = false;
					parent.runOnUiThread(onDoneTask);
				} else if (tts != null) {
					tts.speak(texts, TextToSpeech.QUEUE_FLUSH, fontCache);
				}
			} else if (!speaking && pageSegment == 2) {
				int searchOffset;
				// Resumes from the highlighted line when it is on or after the page start, and
				// otherwise from the page start.
				if (highlightLine >= firstLine) {
					searchOffset = endOffset;
					scrollToPage(highlightLine, searchOffset);
				} else {
					searchOffset = 0;
					scrollToPage(firstLine, searchOffset);
				}
			}
		}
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
			}.showDialog();
		}
		/**
		 * Only speeds beyond flingLimit count as a fling. A taken fling always returns true; if
		 * continueFling declines, the turn state is reset to 0.
		 */
		private boolean flingBy(int velocity) {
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
}
