package my.adbanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import app.resources.ResourceIds;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public abstract class TextPageView extends View {
    static Typeface boldTypeface;
    static Typeface fontDefaultJp;
    static Typeface serifTypeface;
    static Typeface monoTypeface;
    static String embedName;
    static TextToSpeech tts;
    static AudioManager audioManager;
    static Paint infoPaint;
    static int lastLargeHeight;
    static int dpi = 160;
    static int defaultStep = 1;
    static int defaultFlags = 1310740;
    final static String recordSeparator = String.valueOf((char) 0x1e);
    static int defaultPadding = 70;
    static HashMap bitmapCache = new HashMap<>();
    static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    static long animDuration = 800L;
    ReadableSource book;
    int verticalOffset;
    float pageProgress;
    private boolean animating;
    int flingVelocity;
    private boolean pendingRedraw;
    long downTime;
    private boolean dragging;
    boolean autoScroll;
    boolean twoColumn;
    boolean needsRedraw;
    protected boolean hasFocusFlag;
    boolean autoScroll2;
    TextViewActivity activity;
    private boolean drawShadow;
    private String clockText;
    Bookmark autoBookmark;
    private boolean busy;
    boolean contentOk;
    private boolean scrollBlocked;
    private int bgcolor;
    boolean dirty2;
    boolean busy3;
    int lineHeight;
    int linesPerPage;
    private float touchStartY;
    int errorState;
    private float touchStartX;
    int pageCount;
    int margin5;
    int bookHeight;
    private int viewHeight;
    private int width;
    int pageIndex;
    Runnable pendingAction;
    boolean busy2;
    int firstLine;
    boolean movePlay;
    ImageView coverImage;
    boolean hasFocus3;
    int lastHeight;
    String lastText;
    final Paint textPaint = new Paint();
    private final Paint backPaint = new Paint();
    float[] drawOffsets = new float[3];
    int highlightStart = -1;
    FloatPoint anchor = new FloatPoint();
    FloatPoint backPoint = new FloatPoint();
    int pageTurnState;
    ArrayList bookmarks;
    final Handler uiHandler;
    Matrix matrix;
    int flipCount;
    final ArrayList pageParts;
    int flingThreshold;
    int flingLimit;
    String[] lineTexts;
    private final Rect contentRect;
    private final Rect backRect;
    int columnStart;
    int columnEnd;
    int columnIndex;
    private Date openDate;
    private PointF touchPoint;
    private PointF movePoint;
    long animStartTime;
    long animEndTime;
    TextLines book2;
    private InvalidateHandler invalidateHandler;
    private Path clipPath2;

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
            if (text != null && text.trim().length() > 0 && text.charAt(0) != TextMarks.REPLACEMENT_CHAR) {
                int paragraphNo = book2.getLineNumber(i);
                int section = countCharsBefore(book2, paragraphNo, firstLine + y);
                rs = new SearchActivity2.SearchResult(text, i, paragraphNo, section, String.valueOf(y + 1), null);
                results.add(rs);
            }
            ++y;
        }
        return results;
    }

    /**
     * Typefaces are matched by identity, so only the shared static instances are recognised. Any
     * typeface held in bitmapCache counts as embedded.
     */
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
        if (bitmapCache.containsValue(tf)) {
            if (embedName != null) {
                return "embed" + embedName;
            }
            return "embed";
        }
        return "custom";
    }

    /**
     * pageProgress goes negative as the page scrolls up. Once more than a quarter line is hidden,
     * the next line counts as first. Integer division applies, so a lineHeight of 30 gives 7 px.
     */
    int getVisibleFirst() {
        int i = this.firstLine;
        if (-this.pageProgress > (float) (this.lineHeight / 4)) {
            ++i;
        }

        return i;
    }

    /**
     * drawOffsets holds the HSV of the background as set in setBackgroundColor. For example,
     * saturation 0.5 becomes (50+80)%100, which is 0.3.
     */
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
        // Mode 1 draws a single bitmap, scaled to fit below the status bar and centred. For
        // example, with a 1080 px width and a 540 px bitmap, r1 is 2.0. With 1800 px of free
        // height and a 1200 px bitmap, r2 is 1.5. The scale is 1.5, so the bitmap is offset
        // (1080-810)/2 = 135 px.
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
                if ((MainActivity.headerStyle & 0xff) != 0) {
                    drawStatus(canvas, 0);
                }
                return;
            } else {
                // A failed render falls through to the error screen with the invalidimage3
                // message.
                contentOk = false;
                errorState = 1;
            }
        }
        // Error screens replace the page. Any errorState without a case here draws only the
        // background.
        if (!contentOk && errorState > 0) {
            String msg1;
            if (infoPaint == null) {
                initTextPaint(activity);
            }
            canvas.drawColor(AppUtils.getBackgroundColor());
            if (errorState == 3) {
                msg1 = activity.getString(ResourceIds.notext);
                ImageViewView.drawCenteredMessage(activity, book.getName(), infoPaint,
                        canvas, width, this.viewHeight, msg1, null);
            } else if (errorState == 2) {
                msg1 = activity.getString(ResourceIds.toobigfile);
                String msg2 = activity.getString(ResourceIds.usesplit);
                ImageViewView.drawCenteredMessage(activity, book.getName(), infoPaint,
                        canvas, width, this.viewHeight, msg1, msg2);
            } else {
                if (errorState == 4) {
                    msg1 = activity.getString(ResourceIds.invalidimage4);
                    ImageViewView.drawCenteredMessage(activity, book.getName(), infoPaint, canvas, width, viewHeight, msg1, null);
                } else if (errorState == 1) {
                    msg1 = activity.getString(ResourceIds.invalidimage3);
                    ImageViewView.drawCenteredMessage(activity, book.getName(), infoPaint, canvas, width,
                            this.viewHeight, msg1, null);
                } else if (errorState == 6) {
                    msg1 = activity.getString(ResourceIds.getready);
                    ImageViewView.drawCenteredMessage(activity, book.getName(), infoPaint, canvas, width, viewHeight, null, msg1);
                }
            }
            return;
        }
        // State 3 is animated only when tapFlags is at least 16 and TTS is not playing. If the
        // canvas cannot run the animation, a toast is shown and the static page is drawn.
        if (this.pageTurnState == 3) {
            int flags = MainActivity.tapFlags;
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
        // States 5 and 8 advance their fling or page turn once per drawn frame.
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
            // In TTS mode, once a height is known, a resize outside multi-window is ignored. In
            // multi-window it stops TTS and relays out.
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
            width = newWidth;
            contentRect.right = newWidth;
            backRect.right = newWidth;
            viewHeight = newHeight;
            contentRect.bottom = newHeight;
            backRect.bottom = newHeight;
            twoColumn = ((MainActivity.layoutFlags & 0x20) != 0) && !multi
                    && (!activity.embeddedFonts || (MainActivity.layoutFlags & 0x8000) == 0);
            // The swipe threshold scales with the short side and has a floor of 25 px. For
            // example, 1080 gives 50, 720 gives 33, and 480 gives 22, which is raised to 25.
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
            int header = MainActivity.headerStyle & 0xff;
            if (header != 0) {
                this.clockText = buildTitle(getClock(), header);
            }
            if ((MainActivity.menuFlags & 0x100) != 0) {
                recalcLineSpacingSmall();
            } else {
                recalcLineSpacing();
            }

            setMeasuredDimension(this.width, this.viewHeight);
            // Layout is redone only when nothing valid is shown yet or the size really changed.
            if (!contentOk || oldWidth != newWidth || oldHeight != newHeight) {
                // Content that was valid shows the getready message (state 6) while the text is
                // laid out again.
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
                    // State 6 lays out on a background task, then resetState runs. The other path
                    // lays out synchronously on this thread.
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
                // Saved positions are cleared because they refer to the old layout.
                activity.savedPage = -1;
                activity.savedLine = -1;
            }
        } catch (IOException ex) {
            contentOk = false;
            errorState = 1;
        } catch (OutOfMemoryError ex3) {
            contentOk = false;
            errorState = 2;
        } catch (Throwable ex) {
            if (!activity.isFinishing()) {
                AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(ex), ResourceIds.errormail_title);
                final Handler handler = new Handler();
                handler.post(new Runnable() {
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
        // Kept in its own try so that a failure here does not undo the layout state set above.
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
        // The touch time is recorded before the busy check, so even swallowed touches count as
        // activity.
        if (busy) {
            return true;
        }
        // While TTS auto-scroll plays, touches only bring back the button bar and never move the
        // page.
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
                // A touch during a fling (state 5) becomes state 7. That stops the fling, and the
                // matching release is consumed without a tap or swipe.
                if (this.pageTurnState == 5) {
                    this.pageTurnState = 7;
                } else {
                    if (MainActivity.touchFlags == 1 || MainActivity.touchFlags == 0x4 ||
                            MainActivity.touchFlags == 0x10 || MainActivity.touchFlags == 0x20
                            || MainActivity.touchFlags == 0x40 || MainActivity.touchFlags == 0x80
                            || MainActivity.touchFlags == 0x5 || MainActivity.touchFlags == 0x100) {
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
                // Drags are ignored while state 6 or 8 runs, in two-column layout, and for touches
                // that start above columnIndex.
                if (pageTurnState != 6 && pageTurnState != 8 && !twoColumn
                        && !(touchPoint.y < columnIndex)) {
                    float deltaX = this.movePoint.x - this.touchPoint.x;
                    float actualDelta = this.movePoint.y - this.touchPoint.y;
                    if (activity.slideshowMode && !activity.timerPaused
                            && (Math.abs(deltaX) > columnEnd || Math.abs(actualDelta) > columnEnd)) {
                        activity.toggleTimerPause();
                        pageTurnState = 0;
                    } else if (pageTurnState == 2 ||
                            ((MainActivity.swipeMode & 0xff) > 0 && (Math.abs(actualDelta) > Math.abs(deltaX))
                                    && (Math.abs(actualDelta) > columnEnd))) {
                        if (scrollBlocked) {
                            break;
                        }
                        pageTurnState = 2;
                        animEndTime = SystemClock.uptimeMillis();
                        // recent scroll speeds (px/s) for the fling on release
                        if ((MainActivity.swipeMode & 0xff) == 2 && animStartTime > 0) {
                            int currentSpeed = Math.round((movePoint.y - touchPoint.y) * 1000.0F
                                    / (animEndTime - animStartTime));
                            if (currentSpeed != 0) {
                                // The sample list is locked the same way here and at release.
                                synchronized (pageParts) {
                                    if (pageParts.size() == 5) {
                                        pageParts.remove(0);
                                    }
                                    pageParts.add(currentSpeed);
                                }
                            }
                        }
                        // The touch origin is moved to the current point so the next delta and
                        // speed are measured from here, not from the first down.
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
                    // On release the newest speed sample is dropped and the fling uses the ones
                    // before it. It flings when the last speed is above flingLimit, equals the one
                    // before, or is still growing in the same direction. Otherwise the samples are
                    // cleared and no fling starts.
                    if ((MainActivity.swipeMode & 0xff) == 2) {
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
                                    // Velocity is the mean of the last two kept samples. For
                                    // example, 1800 and 1400 px/s give 1600.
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
                    // Movement of at least columnStart pixels on either axis counts as a swipe;
                    // anything smaller is a tap.
                    if (dx >= columnStart || dy >= columnStart) {
                        this.pageTurnState = 0;
                        // needsRedraw is used here so the two-column warning is shown only once.
                        if (twoColumn && dx < dy && (MainActivity.swipeMode & 0x00ff) > 0) {
                            if (!this.needsRedraw) {
                                this.needsRedraw = true;
                                Toast.makeText(activity, ResourceIds.widewarn, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // swipe turns the page
                        if ((MainActivity.tapFlags & 2) != 0 ||
                                (MainActivity.tapFlags & 0x10) != 0 ||
                                (MainActivity.tapFlags & 0x80) != 0 ||
                                (MainActivity.tapFlags & 0x400) != 0) {
                            boolean direction;
                            if (dx < dy && (MainActivity.swipeFlags & 2) != 0) {
                                // Vertical swipes that start or end within 50 px of the top are
                                // ignored.
                                if (!(movePoint.y > 50 && touchPoint.y > 50)) {
                                    break;
                                }
                                // true means the finger moved up (or left, below), which is what
                                // turnPage receives as its direction.
                                direction = touchPoint.y > movePoint.y;
                            } else {
                                if (dx < dy || (MainActivity.swipeFlags & 1) == 0) {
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
                                && (MainActivity.centerTapMode & 0xff) == 0x04) {
                            if (movePoint.y >= viewHeight / 3 && movePoint.y <= viewHeight * 2 / 3
                                    && movePoint.x >= width / 3 && movePoint.x <= width * 2 / 3) {
                                activity.showOpt(null);
                                this.pageTurnState = 0;
                                break;
                            }
                        }
                        this.pageTurnState = 0;

                        boolean left;
                        if ((MainActivity.tapFlags & 1) != 0 || (MainActivity.tapFlags & 0x2000) != 0
                                || (MainActivity.tapFlags & 0x4000) != 0 || (MainActivity.tapFlags & 0x8000) != 0) {
                            // Tap zone modes: 1 always calls turnPage(true). 2 passes true for the
                            // lower half and 4 for the upper half. 0 passes true for the right
                            // half and 3 for the left half. Any other mode does nothing.
                            if (MainActivity.tapZoneMode == 1) {
                                turnPage(true);
                                break;
                            }
                            if (MainActivity.tapZoneMode == 2) {
                                left = movePoint.y > viewHeight / 2;
                            } else if (MainActivity.tapZoneMode == 4) {
                                left = movePoint.y < viewHeight / 2;
                            } else if (MainActivity.tapZoneMode == 0) {
                                left = movePoint.x > width / 2;
                            } else if (MainActivity.tapZoneMode == 3) {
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
        // Darkening pure black would leave it black, so a fixed dark grey is used instead. In that
        // case drawOffsets keeps its previous value.
        if (color != 0xff000000) {
            Color.colorToHSV(color, drawOffsets);
            // The back paint is the background with its HSV value reduced to 90%.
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

    private class FloatPoint {
        float x;
        float y;

        public FloatPoint() {
        }

        void set(float a, float b) {
            x = a;
            y = b;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof FloatPoint && ((FloatPoint) o).x == x
                    && ((FloatPoint) o).y == y);
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + ")";
        }
    }

    /**
     * Static handlers hold the view only through an explicit field, not through an implicit outer
     * reference.
     */
    private static class InvalidateHandler extends Handler {
        TextPageView view;
        private long lastRepaintTime;

        InvalidateHandler(final TextPageView view) {
            super();
            this.view = view;
        }

        // repaints at most once per defaultPadding milliseconds
        void scheduleInvalidate() {
            long now = SystemClock.uptimeMillis();
            // A request 30 ms after the previous one is sent after the remaining 40 ms with the
            // default 70. A message still pending is removed first, so a burst collapses into one.
            long delay = now - this.lastRepaintTime;
            long repaintDelay = TextPageView.defaultPadding;
            this.lastRepaintTime = now;
            removeMessages(0);
            if (delay < repaintDelay) {
                sendMessageDelayed(obtainMessage(0), TextPageView.defaultPadding - delay);
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            view.invalidate();
        }
    }

    private static class PageTurnHandler extends Handler {
        TextPageView view;
        private long lastTime;

        PageTurnHandler(final TextPageView view) {
            super();
            this.view = view;
        }

        // steps the animation at most once per defaultPadding milliseconds
        void scheduleScroll() {
            long now = SystemClock.uptimeMillis();
            // Same throttle as InvalidateHandler, measured from the previous request.
            long delay = now - lastTime;
            long repaintDelay = TextPageView.defaultPadding;
            lastTime = now;
            removeMessages(0);
            if (delay < repaintDelay) {
                sendMessageDelayed(obtainMessage(0), TextPageView.defaultPadding - delay);
            } else {
                sendMessage(obtainMessage(0));
            }
        }

        @Override
        public void handleMessage(final Message msg) {
            view.stepAnimation();
        }
    }
}
