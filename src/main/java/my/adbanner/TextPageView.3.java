package my.adbanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import app.resources.ResourceIds;
import app.resources.DimenIds;

public abstract class TextPageView extends View
{
	private class FloatPoint {
		float x;
		float y;
		void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
		public FloatPoint() {}
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof FloatPoint)) return false;
			FloatPoint point = (FloatPoint)other;
			return point.x == x && point.y == y;
		}
		@Override
		public String toString() {
			return "("+x+","+y+")";
		}
	}
	

	static boolean dirty;
	static int pageMode = 1;

	private final Rect contentRect;
	private final Rect backRect;
	private final Paint bgPaint = new Paint();
	int firstLine;
	int lineHeight;
	int pageIndex;
	int charOffset;
	private int viewHeight;
	private int viewWidth;
	int marginTop;
	int margin;
	BitmapPool forePage;
	BitmapPool backBuffer;
	ArrayList bookmarks;
	int columnStart;
	int columnEnd;
	int columnIndex;
	int dragDistance;
	static int columnCount = 3;
	int linesPerPage;
	static float defaultTextSize = 24;
	boolean fastSkipRight;
	static StringBuilder formatBuffer = new StringBuilder();
	boolean hasImage;
	ImageView coverImage;
	final Paint textPaint = new Paint();
	final Paint statusPaint = new Paint();
	boolean animating;
	boolean pageLoaded;
	TextViewActivity activity;
	String pageText;
	ReadableSource book;
	private boolean animating2;
	private PageTurnHandler animHandler;
	private InvalidateHandler invalidateHandler;
	private Date clockDate;
	private SimpleDateFormat clockFormat;
	private String clockText;

	private Path clipPath;
	private Path clipPath2;

	private float dragStartY;
	int errorState;
	private int lastLineIndex;
	private float touchStartY;

	private Path backPath;
	TextLines book2;
	boolean contentOk;
	boolean dirty2;
	private PointF touchPoint;
	boolean flipForward;
	int endOffset;
	int highlightLine;
	int highlightWidth;
	int highlightStart = -1;
	int highlightEnd;
	int highlightStart2 = -1;
	int highlightEnd2;
	int markStart2 = -1;
	int markEnd2 = -1;
	private boolean busy;
	final float scale;
	int turnCount;
	
    FloatPoint cornerPoint = new FloatPoint();
    FloatPoint anchor = new FloatPoint();
    FloatPoint curveSup = new FloatPoint();
    FloatPoint bottomPoint = new FloatPoint();
    FloatPoint curveInf = new FloatPoint();
    FloatPoint topPoint = new FloatPoint();
    FloatPoint curveSup2 = new FloatPoint();
    int flingThreshold;
    int flingLimit;
	
	/**
	 * '%' also counts as a symbol so that percentages stay attached to their number.
	 */
	static boolean isCurrencySymbol(char ch) {
		return ch == '¥' || ch == '₩' || ch == '$' || ch == '%' || ch == '£' || ch == '¢' || ch == 0xFE69 || ch == 0xFF04 || ch == 0xFFE1 || ch == 0xFFE0 || ch == 0x20AC || ch == 0xFFE6 || ch == 0xFFE5;
	}

    // Rebuilds the text with numbers kept together with their signs, units and currency symbols.
    static String formatText(boolean format, String str, Context context) {
    	// The buffer is static and shared by every call, so it is emptied first and its contents
    	// are only valid until the next call.
    	formatBuffer.setLength(0);
    	char[] chars = str.toCharArray();
    	char pendingSymbol = '\0';
    	char lastCh = '\0';
    	int numStart = -1;
    	for (int i = 0; i < chars.length; i++) {
    		char ch = chars[i];
			if (ch >= '0' && ch <= '9') {
				// numStart is where the open number began in formatBuffer, or -1 when no number is
				// open.
				if (numStart < 0) numStart = formatBuffer.length();
				formatBuffer.append(ch);
				lastCh = ch;
				continue;
			}
			if (isCurrencySymbol(ch)) {
				// A symbol before any digit leaves a placeholder space and is held in
				// pendingSymbol until the number ends.
				if (numStart < 0) {
					formatBuffer.append(' ');
					pendingSymbol = ch;
					lastCh = ' ';
					continue;
				}
				appendCurrency(numStart, ch, ch);
				numStart = -1;
				lastCh = ch;
				continue;
			}
			// A comma between digits is dropped, so "1,000" becomes "1000".
			if (ch == ',' && numStart >= 0) {
				if (i + 1 < chars.length) {
					char nextCh = chars[i + 1];
					if (nextCh >= '0' && nextCh <= '9') {
						continue;
					}
				}
			}
			// The first non-digit after a held prefix symbol flushes it.
			if (isCurrencySymbol(pendingSymbol)) {
				appendCurrency(numStart, pendingSymbol, pendingSymbol);
				pendingSymbol = '\0';
			}
			// With bit 0x4000 of MainActivity.optionFlags set, CJK characters are replaced by a
			// space.
			if ((MainActivity.optionFlags & 0x4000) != 0 && BackupUtils.isCjkCodePoint(ch)) {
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
							numStart = formatBuffer.length();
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
			formatBuffer.append(ch);
			numStart = -1;
			lastCh = ch;
		}
    	// A prefix symbol still held when the input ends inside a number is flushed here.
    	if (numStart >= 0 && isCurrencySymbol(pendingSymbol)) {
    		appendCurrency(numStart, pendingSymbol, pendingSymbol);
    	}
    	// Trim removes placeholder spaces left at either end.
    	return formatBuffer.toString().trim();
    }
    
    private int[] parseHighlight(String str) {
    	// Expected form is the marker, then a line and a length separated by spaces, optionally
    	// followed by a second pair. A missing marker, fewer than two fields or a bad number gives
    	// null; a lone third field is ignored.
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

    private Path buildFrontPath()
    {
    	clipPath.reset();
    	clipPath.moveTo(anchor.x, anchor.y);
        clipPath.lineTo(curveSup.x, curveSup.y);
        clipPath.lineTo(bottomPoint.x, bottomPoint.y);
        clipPath.lineTo(curveInf.x, curveInf.y);
        clipPath.lineTo(anchor.x, anchor.y);
    	return clipPath;
    }
    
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

    private Path buildClipPath() {
    	clipPath2.reset();
		if ((MainActivity.pageFlags & 0x8000) != 0 || (MainActivity.pageFlags & 0x400) != 0 || (MainActivity.pageFlags & 0x800) != 0 || (MainActivity.pageFlags & 0x1000) != 0) {
			// With side-by-side flags the clip reaches a full view width past contentRect.right,
			// covering a back page placed at [w, 2w].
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

    private void stepAnimation()
    {
    	if (!animating) return;
    	// Each step moves the corner by dragDistance, to the left for a backward turn.
    	float step = dragDistance;
    	if (!flipForward) step *= -1.0f;
        cornerPoint.x = cornerPoint.x + step;
        updateCurlPoints();
        // The turn ends once the anchor comes within 1 px of either edge; otherwise another step
        // is scheduled.
        if (anchor.x < 1.0f || anchor.x > (viewWidth - 1))
        {
        	dragStartY = touchStartY;
            if (flipForward)
            {
            	updatePageFromOffset();
            	// Swap the front and back buffers and clear inUse on the old front so it is
            	// redrawn for the next page.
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
            animating2 = false;
            turnCount = 0;
        } else {
    		animHandler.scheduleScroll();
        }
        // Highlights are cleared on every step, not only when the turn ends.
        highlightEnd = highlightLine = -1;
        highlightStart2 = highlightStart = -1;
        markEnd2 = markStart2 = -1;
        invalidate();
    }
    
    private void loadPage(boolean format) {
    	// Any Throwable, including errors, marks the content as not ok with errorState 1. dirty2
    	// is cleared before layout, so it stays cleared even on failure.
    	try {
			activity.loadEmbeddedFonts(format, format);
			dirty2 = false;
	    	contentOk = layoutText(book2);
    	} catch (Throwable e) {
    		contentOk = false;
    		errorState = 1;
    	}
	}
    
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
    		// With these flags the back page sits beside the front at [w, 2w]; otherwise it
    		// overlays it. With none of the flags set, backRect keeps its previous bounds.
    		if ((MainActivity.pageFlags & 0x4000) != 0 || (MainActivity.pageFlags & 0x80) != 0 || (MainActivity.pageFlags & 0x100) != 0 || (MainActivity.pageFlags & 0x200) != 0) {
    			backRect.left = 0;
    			backRect.right = w;
    		} else if ((MainActivity.pageFlags & 0x8000) != 0 || (MainActivity.pageFlags & 0x400) != 0 || (MainActivity.pageFlags & 0x800) != 0 || (MainActivity.pageFlags & 0x1000) != 0) {
    			backRect.left = w;
    			backRect.right = w * 2;
    		}
    	}
    	else
    	{
    		// A backward turn starts with the content one width to the left.
    		contentRect.left = -w;
    		contentRect.right = 0;
    		if ((MainActivity.pageFlags & 0x4000) != 0 || (MainActivity.pageFlags & 0x80) != 0 || (MainActivity.pageFlags & 0x100) != 0 || (MainActivity.pageFlags & 0x200) != 0 || (MainActivity.pageFlags & 0x8000) != 0 || (MainActivity.pageFlags & 0x400) != 0 || (MainActivity.pageFlags & 0x800) != 0 || (MainActivity.pageFlags & 0x1000) != 0) {
    			backRect.left = 0;
    			backRect.right = w;
    		}
    	}
    	contentRect.top = 0;
    	contentRect.bottom = viewHeight;
    	invalidate();
    }
    
	private void resetState()
    {
    	// The content is reloaded before the saved page and line are cleared and the view is
    	// refreshed.
    	loadContent();
    	activity.savedPage = -1;
    	activity.savedLine = -1;
    	refreshAfterLayout();
    }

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
	
	private void shareText(final boolean pdf, String text)
	{
		try {
			book.setLinkTarget(text);
			AppUtils.showWaitingDialog(activity, new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
		    		// Unless pdf is set, the waiting dialog is cancelled as soon as it shows.
		    		// Exceptions from the whole call are ignored.
		    		if (!pdf) dialog.cancel();
				}
			});
		} catch (Exception e) {}
	}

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
    		if ((MainActivity.pageFlags & 0x8000) != 0 || (MainActivity.pageFlags & 0x400) != 0 || (MainActivity.pageFlags & 0x800) != 0 || (MainActivity.pageFlags & 0x1000) != 0) {
        		start = findPageStart(true);
        		padding = contentRect.right + getPaddingLeft();
        	} else {
        		start = findPageStart(true);
        		padding = getPaddingLeft();
        	}
        	showShadow = false;
    	} else {
    		if ((MainActivity.pageFlags & 0x8000) != 0 || (MainActivity.pageFlags & 0x400) != 0 || (MainActivity.pageFlags & 0x800) != 0 || (MainActivity.pageFlags & 0x1000) != 0) {
        		start = firstLine;
        		padding = contentRect.right + getPaddingLeft();
        	} else {
        		start = firstLine;
        		padding = getPaddingLeft();
        	}
        	// Only a backward turn draws the back page from firstLine with a shadow.
        	showShadow = true;
    	}
    	drawLines(canvas, start, false, padding, showShadow);
    	canvas.restore();
    }

	private void openSearch(int type, boolean query)
    {
    	String word = "";
    	int index = 0;
    	if (query) {
    		String savedQuery = book.getUri().toString();
    		// The last query is reused only when this book's URI matches the saved one.
    		if (savedQuery.equals(SearchActivity.savedQuery)) savedQuery = SearchActivity.lastQuery;
    		else savedQuery = null;
    		if (savedQuery != null) {
    			word = savedQuery;
    		}
    	} else {
	    	// Line index under the touch, clamped to 0..linesPerPage-1. For example, 95 px below
	    	// the start with lineHeight 30 gives ceil(3.17) = 4.
	    	index = Math.max(0, Math.min(linesPerPage - 1, (int)Math.ceil((touchPoint.y - touchStartY) / lineHeight)));
	    	float x0 = touchPoint.x;
	    	if ((firstLine + index) >= 0 && (firstLine + index) < book2.getCount()) {
		    	String line = book2.getPage(firstLine + index).trim();
		    	int length = line.length();
				if (length > 0) {
					int offset = getPaddingLeft();
					// Find the first prefix whose width reaches the touch x. A touch past the end
					// of the line leaves word empty.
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
    
    private void drawCachedPage(Canvas canvas) {
    	int start = findPageStart(true);
    	BitmapPool map = obtainForeMap(start);
    	// The page is rendered into the bitmap only while inUse is false; after that the cached
    	// bitmap is reused until stepAnimation clears the flag.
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
	
	private void drawJustifiedLine(Canvas canvas, String line, int index, int x, float y, int origColor, int targetWidth) {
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
    	
    	// Highlight offsets are shifted by the leading characters trimmed off. A highlight that
    	// ends inside the trimmed part is dropped with -1.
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
			// Integer division, so leftover pixels are dropped. For example, targetWidth 300, sum
			// 270 and 4 words give 10 px per gap; 31 px over 3 gaps also gives 10.
			wordSpacing = (targetWidth - sum) / (words.length - 1);
		}
		float drawX = x;
    	if (index == highlightLine) {
    		if (start >= 0) {
    			if (start > line.length()) start = line.length();
	    		String leftPart = line.substring(0, start);
	    		drawX = drawWrapped(canvas, leftPart, drawX, y, wordSpacing);
	    		line = line.substring(start);
    		}
    		// On a line that both starts and ends the highlight, end becomes relative to the text
    		// left after the start.
    		if (index == highlightEnd) end -= start;
    	}
		textPaint.setColor(getYellowColor());
		// An end equal to the length means the rest is highlighted, so it is drawn in one pass.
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
		defaultTextSize = TextViewActivity.density * 8;
		flingThreshold = (int)(10 * TextViewActivity.density);
		// flingLimit is five times the threshold; at density 2 these are 20 and 100 px.
		flingLimit = flingThreshold * 5;
	}

	private void drawTextSegment(Canvas canvas, String line, int index, int x, float y, int origColor, boolean compat) {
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
        anchor.x = w - cornerPoint.x;
        anchor.y = h;
        curveInf.x = 0.0f;
        curveInf.y = 0.0f;
        // In the right half the fold meets the right edge. For example, w 400, h 800 and anchor.x
        // 300 give curveInf.y = 800 - 100*800/300, about 533. Otherwise the fold meets the top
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
        // Angle of the fold line; doubling it reflects the corner across the fold. In the lower
        // branch the divisor equals anchor.x, so at anchor.x 0 float division gives infinity and
        // atan yields a right angle rather than throwing.
        double rad = Math.atan((h - curveInf.y) / (curveInf.x + cornerPoint.x - w));
        double cos = Math.cos(rad * 2);
        double sin = Math.sin(rad * 2);
        curveSup2.x = (float)(w - cornerPoint.x + (cornerPoint.x * cos));
        curveSup2.y = (float)(h - (cornerPoint.x * sin));
        if (anchor.x > (w / 2))
        {
        	topPoint.x = curveInf.x;
        	topPoint.y = curveInf.y;
        } else {
        	topPoint.x = (float)(curveInf.x + ((w - curveInf.x) * cos));
        	topPoint.y = (float)(-((w - curveInf.x) * sin));
        }
	}

	private void setPage(boolean first, int offset) {
		// Ignored while a turn is animating.
		if (animating) return;
		if (first) {
			cornerPoint.x = 20;
		} else {
			firstLine = offset;
	    	// linesPerPage must be nonzero here or the integer division throws.
	    	pageIndex = firstLine / linesPerPage;
	    	charOffset = book2.getLineNumber(firstLine);
			cornerPoint.x = viewWidth;
		}
		cornerPoint.y = 20;
	}
}
