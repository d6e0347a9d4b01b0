package my.adbanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import app.resources.ResourceIds;

public abstract class TextPageView extends View {
    static int dpi = 160;
    int charOffset;
    boolean twoColumn;
    boolean flipForward;
    TextViewActivity activity;
    Bitmap arrowIcon;
    private boolean busy;
    private String clockText;
    LayoutHelper backBuffer;
    boolean pageLoaded;
    private boolean animating2;
    private boolean drawShadow;
    private int backgroundColor;
    int lineHeight;
    String bookTitle;
    int linesPerPage;
    Window window;
    int columnLine;
    private float touchStartY;
    String chapterName;
    private float bottomMargin;
    int columnStart;
    private float dragStartY;
    int pageCount;
    int margin;
    int marginTop;
    boolean justified;
    private int viewHeight;
    private int viewWidth;
    Runnable onTurnDone;
    int pageIndex;
    Runnable pendingAction;
    int firstLine;
    boolean fastSkipRight;
    boolean loaded;
    int highlightLine;
    ImageView coverImage;
    int endOffset;
    int highlightEnd;
    int pageSegment;
    int highlightWidth;
    int lastHeight;
    boolean hasImage;
    String pageText;
    final Paint textPaint = new Paint();
    final Paint dialogPaint = new Paint();
    private final Paint backPaint = new Paint();
    private final Paint bgPaint = new Paint();
    int highlightStart = -1;
    int highlightEnd2 = -1;
    int markStart = -1;
    int markEnd = -1;
    TouchState frontCorner = new TouchState();
    TouchState anchor = new TouchState();
    TouchState curveBottomEdge = new TouchState();
    TouchState bottomPoint = new TouchState();
    TouchState curveTopLeft = new TouchState();
    TouchState backPoint = new TouchState();
    TouchState curveCorner = new TouchState();
    final float baseline;
    int pageTurnState;
    ArrayList bookmarks;
    final Handler uiHandler;
    HashMap fontCache;
    private BitmapFactory.Options decodeOptions;
    int[] lineOffsets;
    private final Rect contentRect;
    private final Rect backRect;
    private final Rect centerRect;
    int batteryLevel;
    private PointF touchPoint;
    long animEndTime;
    TextLines book2;
    TextEllipsizer fontHelper;
    private InvalidateHandler invalidateHandler;

    private void drawPage(Canvas canvas) {
        // Layout is prepared once, on the first draw.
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
     * Looks for query in display line idx from startPos and, on a hit, moves the view to the page
     * holding it and records the highlight. Forward search starts at startPos. Backward search
     * covers the whole line when startPos is negative, otherwise only the text before startPos.
     * Null lines and lines starting with SKIP_MARK never match.
     */
    private boolean searchLine(boolean forward, int idx, int startPos, String query) {
        String text = book2.getPage(idx);
        if (text != null && (text.length() <= 0 || text.charAt(0) != TextMarkers.SKIP_MARK)) {
            // When this search flag bit is set, query and text are both lowercased, so the match
            // ignores case.
            if ((MainActivity.searchFlags & 524288) != 0) {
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
                // firstLine is the first line of the page holding idx, clamped to the last line.
                // With 20 lines per page, idx 47 gives pageIndex 2 and firstLine 40.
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
            // A forward match may run into the next line, but only when both display lines come
            // from the same paragraph.
            if (forward && (nextLine = idx + 1) < book2.getCount()
                    && book2.getLineNumber(idx) == book2.getLineNumber(nextLine)) {
                leftLen = text.length();
                String b;
                if ((MainActivity.searchFlags & 524288) != 0) {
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
                if ((MainActivity.searchFlags & 524288) != 0) {
                    a = a.toLowerCase();
                }
                combined = a + text;
                leftLen = a.length();
                // combined begins with the previous line, so a backward limit measured in this
                // line moves right by that line's length.
                if (startPos >= 0) {
                    startPos += leftLen;
                }
                nextLine = idx;
                // The highlight now starts on the previous line and ends on the line that was
                // searched.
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
            // Only a match that starts in the left line and ends in the right one is taken here,
            // because a match inside one line belongs to that line's own search. With leftLen 10,
            // a 5-char query at f 8 covers chars 8-9 of the first line and 0-2 of the second, so
            // the highlight ends at 8 + 5 - 10 = 3.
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
        // The result comes back with request code 15.
        act.startActivityForResult(intent, 15);
    }

    private void drawBackground(Canvas canvas) {
        canvas.save();
        Drawable bg = getBackground();
        bg.setBounds(contentRect);
        bg.draw(canvas);
        drawLines(canvas, firstLine, false, getPaddingLeft(), flipForward);
        canvas.restore();
    }

    private boolean isSplitMode() {
        return TextViewView.pageMode == 2 && MainActivity.layoutMode < 0;
    }

    private void drawForeMapPage(Canvas canvas) {
        LayoutHelper fm = getForeMap();
        // The page is rendered into the buffer only when it is not yet in use. Later draws copy
        // the bitmap.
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

    private void updatePageFromOffset() {
        int nextPageStart = findPageStart(true);
        // Out-of-range page starts leave the position unchanged.
        if (nextPageStart >= 0 && nextPageStart < book2.getCount()) {
            firstLine = nextPageStart;
            pageIndex = nextPageStart / linesPerPage;
            charOffset = book2.getLineNumber(nextPageStart);
        }
    }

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
     * Decodes one page image as RGB_565 with the given sample size and returns false when decoding
     * yields no bitmap.
     */
    private boolean drawImage(Canvas canvas, int resourceIdx, int contentLines, int totalLines,
                              float dx, float dy, int inSampleSize) {
        InputStream dis = book2.resources.openPageStream(resourceIdx);
        BitmapFactory.Options opts = decodeOptions;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = inSampleSize;
        Bitmap bmp = BitmapFactory.decodeStream(dis, (Rect) null, opts);

        if (bmp != null) {
            int cw = viewWidth - getPaddingLeft() * 2;
            float ty = contentLines * -1 * lineHeight + dy;
            int bmpW = bmp.getWidth();
            int bmpH = bmp.getHeight();
            float zoom;
            // Small images are enlarged: 3x when under a third of the content width and view
            // height, 2x when under half. A 200x300 bitmap on 900x1500 gets 3x.
            if (bmpW < cw / 3 && bmpH < viewHeight / 3) {
                zoom = 3.0f;
            } else if (bmpW < cw / 2 && bmpH < viewHeight / 2) {
                zoom = 2.0f;
            } else {
                zoom = 1.0f;
            }
            // Centres the image in the height of its lines, e.g. 10 lines of 40 px and a 100 px
            // bitmap at 3x leave 50 px above it.
            float vertPad = (lineHeight * totalLines - bmpH * zoom) / 2.0f;
            Matrix m = new Matrix();
            m.setScale(zoom, zoom);
            m.postTranslate(dx + (viewWidth - bmpW * zoom) / 2.0f, ty + vertPad);
            canvas.drawBitmap(bmp, m, textPaint);
            return true;
        }
        return false;
    }

    private void drawStatus(Canvas canvas, int lineIdx) {
        String text;
        // With no lines per page, progress is shown as page 0 rather than dividing by zero.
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
                // With the icon shown, the clock sits after it plus a 5 dp gap.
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

    private float drawJustified(Canvas canvas, String text, float x, float y, int targetWidth) {
        if (text.length() == 0) return 0;
        String[] words = splitWords(text);
        float startX = x;

        if (words.length > 1) {
            // lineOffsets is reused across calls and only grown, never shrunk.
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
            // The gap is computed in integer arithmetic, so 88 spare pixels over 3 gaps gives 29
            // each. Empty words add no width but still take a gap.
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

    private void drawLines(Canvas canvas, int startIdx, boolean animating, int x, boolean forward) {
        if (startIdx < 0) {
            if (animating) {
                this.animating2 = false;
            }
            return;
        }
        if (startIdx > 0) {
            lastHeight = -1;
        }
        int endIdx = Math.min(book2.getCount(), linesPerPage + startIdx);
        int lastIdx = endIdx - 1;
        float curY = forward ? dragStartY : touchStartY;
        // one line past the page is drawn too when flipping forward or when that line holds an image
        if (endIdx >= book2.getCount() || !forward && (!activity.embeddedFonts
                || (MainActivity.imageFlags & 32768) == 0
                || parseHighlight(book2.getPage(endIdx)) == null)) {
            // The loop below includes endIdx, so this decides whether the line after the page is
            // drawn too.
            endIdx = lastIdx;
        }

        int halfW = (viewWidth / 2) + getPaddingLeft();
        int savedColor = textPaint.getColor();

        // Rule lines are drawn in the colour halfway between text and background, e.g. black on
        // white gives (127,127,127). Their offset below the baseline is 4 px for densities under 4
        // and 8 px at density 4.
        if (busy) {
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
                // In two-column mode, line columnLine of the page starts the right column, back at
                // the top.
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

        int lineWidth;
        if (twoColumn) {
            // Each column loses two paddings, e.g. (1000 - 80) / 2 = 460 for a 1000 px view with
            // 20 px padding.
            lineWidth = (viewWidth - getPaddingLeft() * 4) / 2;
        } else {
            lineWidth = viewWidth - getPaddingLeft() * 2;
        }

        float baseTextSize = textPaint.getTextSize();
        int curX = x;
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
                    // A sample size of 0 or fewer than four fields cannot be drawn, so only an
                    // error text takes the line.
                    if (imageInfo[1] == 0 || imageInfo.length <= 3) {
                        canvas.drawText(activity.getString(ResourceIds.image_err), curX, y, textPaint);
                        currentLine++;
                        y += lineHeight;
                        continue;
                    }
                    if (imageInfo[0] == drawnResIdx) {
                        continue;
                    }
                    // The image is shifted up by the lines of it already passed, so a picture
                    // begun on an earlier page lines up. y - baseTextSize turns the baseline into
                    // a top edge.
                    if (!drawImage(canvas, imageInfo[0], imageInfo[3], imageInfo[2],
                            x - getPaddingLeft(), y - baseTextSize, imageInfo[1])) {
                        canvas.drawText(activity.getString(ResourceIds.image_err), curX, y, textPaint);
                    }
                    // Skips the rest of the lines the image covers. With a count of 5 and this
                    // line at position 2, three lines are skipped and y moves down three line
                    // heights.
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
                // Lines inside the highlight range go through the selection drawers. When
                // justifying, only wrapped lines are stretched, and a paragraph's last line is
                // drawn as is.
                if (currentLine >= highlightLine && currentLine <= highlightEnd) {
                    if (justified) {
                        if (book2.isWrapped(currentLine)) {
                            drawSelectedJustified(canvas, line, currentLine, curX, y, savedColor, lineWidth);
                        } else {
                            drawSelectedLine(canvas, line, currentLine, curX, y, savedColor, true);
                        }
                    } else {
                        drawSelectedLine(canvas, line, currentLine, curX, y, savedColor, false);
                    }
                } else if (justified) {
                    String trimmed = line.trim();
                    if (book2.isWrapped(currentLine)) {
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
        drawMargins(canvas, startIdx);
        if (animating) {
            this.animating2 = false;
        }
        // lastHeight is 0 only after drawing from the book's first line at the normal top. Any
        // later start resets it to -1.
        if (startIdx == 0 && curY == touchStartY) {
            lastHeight = startIdx;
        }
    }

    /**
     * maxWidth is used as a fixed gap between words, not as a limit. Empty words still add a gap.
     * Returns the x after the last word, or x for empty text.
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
        // Only one coordinate of frontCorner is set, and which one depends on direction. The other
        // keeps its value.
        if (flipForward) {
            frontCorner.x = 20.0f;
        } else {
            frontCorner.y = viewWidth;
        }
        anchor.set(20.0f, 0.0f);
        curveBottomEdge.set((float) viewWidth, (float) getHeight());
        bottomPoint.set((float) viewWidth, 0.0f);
        curveTopLeft.set(0.0f, 0.0f);
        backPoint.set(0.0f, 0.0f);
        curveCorner.set(0.0f, 0.0f);
    }

    private void drawMargins(Canvas canvas, int fromLine) {
        centerRect.left = 0;
        centerRect.right = viewWidth;
        centerRect.top = 0;
        // Background is painted above the first line's top and over the bottom strip, covering
        // lines that spill into the margins.
        float topBound = touchStartY - textPaint.getTextSize();
        centerRect.bottom = (int) topBound;

        bgPaint.setColor(backgroundColor);
        Paint paint = bgPaint;
        canvas.drawRect(centerRect, paint);

        topBound = viewHeight;
        // The bottom strip is paddingTop plus two fifths of bottomMargin tall, e.g. 10 + 20 = 30
        // px from the bottom.
        float bottomStartF = getPaddingTop() + bottomMargin * 2.0f / 5.0f;
        centerRect.top = (int) (topBound - bottomStartF);
        Rect rect1 = centerRect;
        rect1.bottom = viewHeight;
        paint = bgPaint;
        canvas.drawRect(rect1, paint);

        // The status line is drawn only when any of the low eight status bits is set.
        if ((MainActivity.statusFlags & 255) != 0) {
            drawStatus(canvas, fromLine);
        }
    }

    private LayoutHelper obtainForeMap(int scale) {
        LayoutHelper fm = backBuffer;
        if (fm == null) {
            backBuffer = new LayoutHelper(backRect.width(), backRect.height(), scale);
        } else {
            // A new scale marks the buffer stale so its page is drawn again at that scale.
            if (fm.sampleSize != scale) {
                fm.sampleSize = scale;
                fm.inUse = false;
            }
        }
        return backBuffer;
    }

    private void turnPage2(boolean isForward) {
        if (!isForward) {
            boolean skipRight = fastSkipRight;
            // A backward turn away from the end fastSkipRight picks (last page if set, first page
            // if not) only runs pendingAction in the background. Other turns end the turn and
            // continue auto reading or scrolling.
            if ((!skipRight || pageIndex < pageCount - 1) && (skipRight || pageIndex != 0)) {
                AppUtils.runAsyncTask(pendingAction, onTurnDone, activity);
                return;
            }
        }
        pageTurnState = 0;
        coverImage.setVisibility(8);
        TextViewActivity act = activity;
        if (act.autoRead) {
            act.readNext(1);
        } else if (act.autoNext && act.autoNextEnabled) {
            if (pageIndex >= pageCount - 1) {
                // autoNext is cleared first so the next book is opened only once.
                act.autoNext = false;
                act.openNextBook();
            } else {
                act.resumeAutoScroll();
            }
        }
    }

    private String buildLineText(int fromLine, int fromChar, int toLine) {
        StringBuilder sb = new StringBuilder();
        String acc = null;
        char lastCh = 0;
        String text = null;

        for (int i = fromLine; i <= toLine; i++) {
            text = book2.getPage(i);
            if (text == null) return null;
            if (pageText.equals(text)) continue;
            if (text.length() > 0 && text.charAt(0) == TextMarkers.SKIP_MARK) continue;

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
                if (ch == '.') {
                    // a dot between digits is a decimal point
                    if (lastCh > '/' && lastCh < ':' && m + 1 < len) {
                        char next = text.charAt(m + 1);
                        if (next > '/' && next < ':') {
                            sb.append(next);
                            m++;
                            lastCh = next;
                            continue;
                        }
                    }
                    // These continues skip the stop check below, so an abbreviation or initial dot
                    // never ends the text.
                    if (BackupUtils.expandAbbreviation(sb)) {
                        lastCh = '.';
                        continue;
                    }
                    // a single capital letter followed by a dot is an initial
                    if (lastCh > '@' && lastCh < '[') {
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
                // Stops after a quote character, or at a space once past 1000 chars.
                // highlightWidth is then one past the stopping char.
                if (Delimiters.quoteChars.contains(ch) || sb.length() > 1000 && ch == ' ') {
                    highlightEnd = i;
                    highlightWidth = m + 1;
                    pageSegment = 2;
                    return sb.toString();
                }
                lastCh = ch;
            }
            // A line that added only whitespace ends the text at the end of that line.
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
        // Running out of lines ends the text at the whole last line, with segment 1 instead of 2.
        highlightEnd = toLine;
        highlightWidth = text.length();
        pageSegment = 1;
        return sb.toString();
    }
}
