package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import app.resources.ResourceIds;

public abstract class TextPageView extends View {
   static Typeface customTypeface;
   static Typeface fontDefaultJp;
   static Typeface boldTypeface;
   static AudioManager audioManager;
   static int playCount;
   static int dpi = 160;
   static int borderWidth = 8;
   static int lineGap = 20;
   static int columnCount = 3;
   static int lineUnit = 1;
   static int defaultStyle = 1310740;
   static final String recordSeparator = String.valueOf('\u001e');
   static float shadowDivisor = 24.0F;
   static int defaultPadding = 70;
   static HashMap fontCache = new HashMap<>();
   static long animDuration = 800L;
   TextInterface book;
   int charOffset;
   boolean speaking;
   int extraOffset;
   private boolean pendingRedraw;
   private boolean shadowEnabled;
   boolean imageMode;
   boolean verticalMode;
   boolean scrollMode;
   protected boolean rawMode;
   boolean hideStatus;
   int padding;
   TextViewActivity activity;
   private SimpleDateFormat clockFormat;
   private String lastTime;
   BitmapPool forePage;
   BitmapPool backBuffer;
   boolean pageLoaded;
   private boolean layoutDone;
   boolean contentOk;
   boolean dirty2;
   private int backgroundColor;
   boolean fullScreen;
   int lineHeight;
   int linesPerPage;
   private float dragStartY;
   int errorState;
   private float scrollOffset;
   int batteryLevel;
   private float scrollY;
   int pageCount;
   private int lastLineIndex;
   int columns;
   int statusBarTop;
   boolean needsLayout;
   private int viewHeight;
   private int viewWidth;
   Runnable pendingAction;
   int pageIndex;
   Runnable onTurnDone;
   boolean busy2;
   int firstLine;
   boolean movePlay;
   int highlightLine;
   ImageView coverImage;
   int endOffset;
   int highlightEnd;
   int pageSegment;
   int highlightWidth;
   boolean busy3;
   int leftMargin;
   String mostRecentPage;
   final Paint textPaint = new Paint();
   final Paint statusPaint = new Paint();
   private final Paint bgPaint = new Paint();
   private final Paint linePaint = new Paint();
   protected float lineSpacing = 1.6F;
   float[] drawOffsets = new float[3];
   int highlightStart = -1;
   int highlightEnd2 = -1;
   int markStart = -1;
   int markEnd = -1;
   FloatPoint scrollPoint = new FloatPoint();
   final float baseline;
   int pageTurnState;
   ArrayList bookmarks;
   final Handler uiHandler;
   HashMap bitmapCache;
   Runnable onDoneTask;
   Matrix matrix;
   int flipCount;
   final ArrayList pageParts;
   int chunkSize;
   int cacheLimit;
   private BitmapFactory.Options bitmapOptions;
   int[] lineOffsets;
   String[] lineTexts;
   private final Rect contentRect;
   private final Rect srcRect;
   private final Rect dstRect;
   int columnStart;
   int columnGap;
   int columnPadding;
   private Date clockDate;
   private PointF touchPoint;
   private PointF lastTouchPoint;
   long lastTouchTime;
   long downTime;
   TextLines book2;
   TextConfig textConfig;
   private Path clipPath;
   private Path clipPath2;
   private InvalidateHandler invalidateHandler;
   private PageTurnHandler animHandler;
   private Path backPath;

   // Coalesces redraw requests so the view is invalidated at most once per defaultPadding ms.
   private static class InvalidateHandler extends Handler {
      private long lastRepaintTime;
      TextPageView book;

      /**
       * Each call drops any pending message (removeMessages), so only the latest request survives.
       * With defaultPadding 70, a call 30 ms after the previous call is delayed 40 ms. Elapsed
       * time is measured from the previous call, not from the last repaint.
       */
      void scheduleInvalidate() {
         long now = SystemClock.uptimeMillis();
         long elapsed = now - lastRepaintTime;
         long time = TextPageView.defaultPadding;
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

      /**
       * Same timing rule as scheduleInvalidate. A call 30 ms after the previous one is delayed 40
       * ms, and any pending step is dropped first.
       */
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
         android2.stepAnimation();
      }
   }

   /**
    * Out-of-range starts are ignored, leaving the position unchanged. n 40 with 20 lines per page
    * gives pageIndex 2.
    */
   void seekPrevPage() {
      int n = findPageStart(false);
      if (n < 0 || n >= book2.getCount()) return;
      firstLine = n;
      pageIndex = n / linesPerPage;
      charOffset = book2.getLineNumber(n);
   }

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
    * Bitmaps are recycled before the pools are dropped. Either pool may be null.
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
         if (false) {
            throw (IOException) null;
         }
         TextLines lines = book2;
         // The line store is reset before layout so stale lines are not mixed with the new layout.
         if (lines != null) lines.reset();
         if (book.getMode() == 2) {
            dirty2 = false;
            contentOk = layoutText(book2);
            // On a failed layout only errorState > 0 triggers a redraw. Speech is stopped either
            // way.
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
            // A negative nextPage puts firstLine at columns and clears every highlight and mark
            // before deriving pageIndex.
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
            // dirty2 is true only after a successful layout and seek.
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
      // Priority is TTS first, then slideshow, then a plain redraw. The slideshow branch also
      // stores pageIndex into activity.currentPage.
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

   /**
    * Either pool may be null.
    */
   void clearMapCaches() {
      if (forePage != null) forePage.markAvailable();
      if (backBuffer != null) backBuffer.markAvailable();
   }

   /**
    * Speech restarts at line p, offset r3, segment 0.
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
    * Returns -1 when there is no page in that direction. Forward: firstLine 15, linesPerPage 20
    * and columns 30 give 30. Backward: firstLine 15 gives 0, so the result is not always
    * page-aligned.
    */
   int findPageStart(boolean isForward) {
      if (isForward) {
         if (firstLine >= columns) return -1;
         return Math.min(columns, firstLine + linesPerPage);
      }
      if (firstLine == 0) return -1;
      return Math.max(0, firstLine - linesPerPage);
   }

   void advanceSpeech() {
      if (!activity.ttsPlaying) return;
      // The order matters. A line past the end finishes the book or stops speech first. Then the
      // end of the last line is checked. Only after that is new text fetched.
      if (highlightLine > book2.getCount() - 1) {
         if (pageIndex + 1 >= pageCount) {
            handleEndOfBook(true);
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
            handleEndOfBook(true);
         }
         return;
      }
      activity.ttsMode = true;
      busy3 = false;
      // ttsMode is already set and busy3 cleared when a negative line returns here.
      if (highlightLine < 0) return;
      String line = getNextSpeech();
      if (line == null) {
         stopTts();
         activity.applyFullscreen(true, false);
         return;
      }
      mostRecentPage = line.trim();
      speaking = true;
      // The page is clamped, then firstLine is aligned to its start. pageIndex 3 with linesPerPage
      // 20 gives firstLine 60. If highlightEnd reaches 80 or beyond, the view starts at the spoken
      // line instead.
      int page = pageIndex = clampPage(pageIndex);
      int perPage = linesPerPage;
      int first = firstLine = page * perPage;
      if (highlightEnd >= first + perPage) {
         firstLine = highlightLine;
      }
      invalidate();
   }

   /**
    * Returns the y of the matching line, or -1. A negative markStart means there is no current
    * match. A negative startLine then means the scan begins at the visible page.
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
    * The paint is updated on every call. Reload and redraw happen only when the stored bold state
    * (pendingRedraw) changes.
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
    * Returns true only when the status text changed or statusBarDirty forced it. The low byte of
    * statusBar is the type, and 0 hides it.
    */
   boolean updateClock(String overrideText) {
      if (!hideStatus && viewWidth > 0) {
         int type = MainActivity.statusBar & 0xff;
         if (type != 0 && book != null) {
            String clockText = buildTitle(overrideText == null ? getClock() : overrideText, type);
            if (!clockText.equals(lastTime) || MainActivity.statusBarDirty) {
               // A dirty flag with a nonzero position reloads the page bitmap once and clears the
               // flag.
               if (MainActivity.statusBarDirty && MainActivity.statusBarPosition != 0) {
                  MainActivity.statusBarDirty = false;
                  loadPageBitmap(0);
               }
               lastTime = clockText;
               if (forePage != null) {
                  // Clearing inUse makes the fore page render again with the new text.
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
    * Skew -0.25 means italic. An unchanged state returns without reload or redraw.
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

   void jumpTo(int nextBookmark, int bookmarkIndex, String queryStr) {
      charOffset = nextBookmark;
      scrollY = dragStartY;
      if (queryStr == null) seekToCharOffset(bookmarkIndex);
      else
         findMatch(bookmarkIndex, queryStr);
      invalidate();
   }

   /**
    * A negative size means the current text size. Size 32 gives radius 32*3/4/24 = 1.0, or
    * (32-8)*3/4/24 = 0.75 with customTypeface. The layer is reapplied on every call, but a redraw
    * happens only when enabled changes.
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

   /**
    * Background bounds cover the whole view before the lines are drawn.
    */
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
      uiHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
            TextViewActivity act = activity;
            if (act.finished) return;
            // A long press (what 2) counts only while pageTurnState is 1. Setting it to 6 makes a
            // repeated message do nothing.
            if (msg.what == 2 && pageTurnState == 1) {
               pageTurnState = 6;
               int action = MainActivity.longPressAction;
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
                     int settings = MainActivity.touchSettings;
                     // Bits 8-15 of touchSettings choose the menu. Values 2 and 3 open the action
                     // menu, and anything else opens the select menu.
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
                     // The page number counts from firstLine. Row 3 with firstLine 40 and 20 lines
                     // per page gives page 2.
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
                        ImageViewView.showControls(act2, TextPageView.this, act2.prevButton, act2.nextButton, act2.buttonsBar);
                     } else clearPendingSpeech();
                  } else {
                     showArrowTip();
                  }
               }
            }
         }
      };
      bitmapCache = new HashMap<>();
      onDoneTask = new Runnable() {
         @Override
         public void run() {
            // Promotes the pending highlight range to the current one and clears the pending
            // values.
            highlightLine = highlightEnd;
            endOffset = highlightWidth;
            highlightWidth = -1;
            highlightEnd = -1;
            // Segment 1 means the page end was reached. It switches to segment 2 and turns the
            // page, or ends the book when no page is left.
            if (pageSegment == 1) {
               pageSegment = 2;
               int n2 = clampPage(pageIndex + 1);
               if (n2 < pageCount) jumpToPage(n2, true, false, false);
               else
                  handleEndOfBook(true);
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
      columnStart = 60;
      columnGap = 5;
      columnPadding = 10;
      clockDate = new Date();
      touchPoint = new PointF();
      lastTouchPoint = new PointF();
      lastTouchTime = 0L;
      downTime = 0L;
      book2 = TextLines.create();
      textConfig = TextConfig.from(AppUtils.getTextSettings());
      clipPath = new Path();
      clipPath2 = new Path();
      invalidateHandler = new InvalidateHandler(this);
      animHandler = new PageTurnHandler(this);
      backPath = new Path();
      initSizes();
   }

   /**
    * Returns null under one minute. 3,900,000 ms gives "01:05", and 600,000 ms gives "10" plus the
    * minute string.
    */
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

   /**
    * Created on first use with the content size. A different firstLine reuses the pool but clears
    * inUse so it is drawn again.
    */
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

   /**
    * The widest possible status text, used for sizing. pageCount 120 gives "120/120".
    */
   private String getMaxSuffix() {
      if ((MainActivity.statusBar & 255) == 4) return "99.9%";
      return pageCount + "/" + pageCount;
   }

   // Collects speech text, widening the range page by page (up to ten pages) when needed.
   private String getNextSpeech() {
      String str = null;
      int n2 = 1;
      while (n2 < 11) {
         str = buildLineText(highlightLine, endOffset, Math.min(book2.getCount(), highlightLine + linesPerPage * n2) - 1);
         if (str == null) {
            return null;
         }
         if (str.length() == 0) {
            highlightLine++;
            endOffset = 0;
            continue;
         }
         // Widening only continues while pageSegment is 1 and highlightEnd is before the last
         // line.
         if (pageSegment == 2 || pageSegment == 0 || highlightEnd >= book2.getCount() - 1) {
            break;
         }
         n2++;
      }
      return str;
   }

   /**
    * 0 when the status bar is off. Otherwise the text baseline below statusBarTop.
    */
   private float getStatusBarPos() {
      if ((MainActivity.statusBar & 0xff) == 0) {
         return 0.0F;
      }
      return statusBarTop + statusPaint.getTextSize();
   }

   int getBGColor() {
      return backgroundColor;
   }

   /**
    * Types 1 and 8 show the clock, and 2 and 16 show elapsed time. Any other nonzero type yields
    * null.
    */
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
            clockFormat = AppUtils.getClockFormat();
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

   /**
    * Format is "offset:batteryLevel", with -1 as offset in raw mode. "0:0" when firstLine is past
    * the last line.
    */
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

   /**
    * The end of firstLine's page, clamped to the last line. firstLine 25 or 20 with 20 lines per
    * page both give 39.
    */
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

   TextInterface getTextInterface() {
      return book;
   }

   float getTextSize() {
      return textPaint.getTextSize();
   }
}
