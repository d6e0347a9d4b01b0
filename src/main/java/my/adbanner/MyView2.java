/*
 * Paints one page of a paged document and turns touches into reader actions. onDraw shows a fitted
 * bitmap when the document is in mode 1, an error notice chosen by errorState, or else
 * setView(Canvas), which clears to the background, runs drawPage from topLine and then calls
 * speakOrAdvance. drawPage reads rows from the activity's textPages while holding its lock, and
 * routes image-tag rows, selected rows and plain or justified rows to separate painters.
 * onTouchEvent schedules handler message 2 for some bookmarkMode values; unless a move past
 * touchSlop or a lift changes touchState first, handleMessage then runs the long-press action that
 * bookmarkMode selects.
 */
package my.adbanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import app.resources.ResourceIds;
import app.resources.ColorIds;

public class MyView2 extends View {
	/**
	 * Host activity, taken from the context in init; most methods read layout metrics, the shared
	 * paint and the textPages row model from it.
	 */
	TextRecycleViewActivity activity;
	/**
	 * Together with errorState, decides in onDraw whether an error notice is painted instead of
	 * the page.
	 */
	private boolean drawingImage;
	/**
	 * Zero means no error; onDraw picks the notice text for values 1 to 4, and sets 1 itself when
	 * a mode-1 render yields no bitmap.
	 */
	int errorState;
	/**
	 * Supplied through setViewSize; image scaling, the column split and isTouchOnRight all depend
	 * on them, so they must be set before the first draw.
	 */
	private int viewHeight, viewWidth;
	/**
	 * setView(int) keeps topLine equal to pageIndex times rowsPerPage; touchState holds one of the
	 * TOUCH_ constants, written by onTouchEvent and read by handleMessage.
	 */
	int pageIndex, topLine, touchState;

	/**
	 * Row and character range of the highlighted text; drawPage treats rows from startIndex to
	 * endIndex as selected, and after reset both are -1, so no row on a page matches.
	 */
	SelectionState selection = new SelectionState();
	/**
	 * Loaded from resources in init; bookmarkCurrentLine refuses a row equal to this text.
	 */
	String suppressImageText;

	/**
	 * While this and the activity's ttsMode are both true, onTouchEvent ignores every event but
	 * still consumes it.
	 */
	boolean menuEnabled;

	/**
	 * Acts only on message 2, which ACTION_DOWN sends as the delayed long-press timer. The
	 * touchState check drops the message when the gesture has already moved past touchSlop or
	 * ended, and the destroyed check stops it from acting on a finished activity.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (activity.destroyed)
				return;
			// Switching to TOUCH_LONG_PRESS makes later ACTION_MOVE events return early, so
			// sliding the finger after the long press fires does not turn it into a move.
			if (msg.what == 2 && touchState == TOUCH_ANIM) {
				touchState = TOUCH_LONG_PRESS;
				activity.longPressed = true;
				// Order matters: modes 1 and 4 are checked first, then a visible TTS button takes
				// precedence over every later mode, including 5 and 256.
				if (MainActivity.bookmarkMode == 1) {
					AppUtils.vibrateShort(activity);
					bookmarkCurrentLine();
				} else if (MainActivity.bookmarkMode == 4) {
					AppUtils.vibrateShort(activity);
					Toast.makeText(activity, ResourceIds.arrowwarn, Toast.LENGTH_SHORT).show();
				} else if (activity.ttsButtonVisible) {
					AppUtils.vibrateShort(activity);
					activity.resetTtsButton();
				} else if (MainActivity.bookmarkMode == 16) {
					AppUtils.vibrateShort(activity);
					showSearchDialog(false);
				} else if (MainActivity.bookmarkMode == 32) {
					AppUtils.vibrateShort(activity);
					// Bits 8 to 15 of menuButton decide the menu: values 2 and 3 open
					// showOptionsMenu, any other value opens showSlideOptionsMenu.
					if ((MainActivity.menuButton >> 8 & 0xFF) == 2
							|| (MainActivity.menuButton >> 8 & 0xFF) == 3)
						showOptionsMenu();
					else {
						showSlideOptionsMenu();
					}
				} else if (MainActivity.bookmarkMode == 64) {
					AppUtils.vibrateShort(activity);
					// startReadAloud takes an array of page numbers; here it holds only the
					// current page.
					int[] pages = new int[1];
					pages[0] = pageIndex;
					activity.startReadAloud(false, pages);
				} else if (MainActivity.bookmarkMode == 128) {
					AppUtils.vibrateShort(activity);
					openEditorForCurrentLine(false);
				} else if (MainActivity.bookmarkMode == 5) {
					AppUtils.vibrateShort(activity);
					// A running slideshow is stopped before the slideshow dialog opens at the
					// current page.
					if (activity.slideRunning) {
						activity.slideRunning = false;
						activity.stopSlide();
					}
					SlideshowController controller = new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2);
					controller.resizeDialog();
				} else if (MainActivity.bookmarkMode == 256) {
					AppUtils.vibrateShort(activity);
					Toast.makeText(activity, ResourceIds.fastskip_desc2, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Reused by onDraw for the mode-1 bitmap; setScale replaces the whole matrix, so translations
	 * from earlier draws do not accumulate.
	 */
	Matrix matrix = new Matrix();

	/**
	 * Shared by every decode in drawImageLine; the colour config and sample size are set again
	 * before each call.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	/**
	 * init overwrites both with sizes scaled by screen density, 30 and 5 times the density.
	 */
	int lineSpacing = 60, touchSlop = 6;

	/**
	 * downPoint and currentPoint are raw screen coordinates used for the slop test; localDownPoint
	 * is in view coordinates and locates the touched row, column and character.
	 */
	private PointF localDownPoint = new PointF(), downPoint = new PointF(), currentPoint = new PointF();

	/**
	 * When true, onTouchEvent ignores events; drawPage clears it when called with true and either
	 * startLine is negative or drawing finishes without an exception.
	 */
	private boolean touchLocked;

	/**
	 * Scratch buffer for per-word widths in drawJustifiedText; it grows when a row has more words
	 * than its length and never shrinks.
	 */
	int[] lineWidths = new int[100];
	/**
	 * Scratch storage for splitWords, replaced by an array of the line's length when the line is
	 * longer than the current buffer.
	 */
	String[] wordBuffer = new String[500];

	/**
	 * Holder of the selection bounds: startIndex and endIndex are row numbers compared against
	 * drawPage's row index, startOffset and endOffset are character positions within those rows,
	 * and -1 marks a field as unset.
	 */
	static class SelectionState {
		int endIndex;
		int endOffset;
		int lineEnd;
		int lineStart;
		int pendingIndex;
		int prevIndex;
		int prevOffset;
		int startIndex;
		int startOffset;

		/**
		 * Copies all nine fields into the given object, overwriting what it held; the argument
		 * must not be null.
		 */
		public void copyTo(SelectionState selectionState) {
			selectionState.startIndex = this.startIndex;
			selectionState.endIndex = this.endIndex;
			selectionState.startOffset = this.startOffset;
			selectionState.endOffset = this.endOffset;
			selectionState.lineStart = this.lineStart;
			selectionState.lineEnd = this.lineEnd;
			selectionState.prevIndex = this.prevIndex;
			selectionState.prevOffset = this.prevOffset;
			selectionState.pendingIndex = this.pendingIndex;
		}

		void reset() {
			this.pendingIndex = -1;
			this.startIndex = -1;
			this.startOffset = -1;
			this.endIndex = -1;
			this.endOffset = -1;
			this.lineStart = -1;
			this.lineEnd = -1;
			this.prevIndex = -1;
			this.prevOffset = -1;
		}
	}

	/**
	 * The context must be a TextRecycleViewActivity; any other context fails this cast during
	 * construction.
	 */
	private void init() {
		activity = ((TextRecycleViewActivity) getContext());
		suppressImageText = activity.getString(ResourceIds.surpressimage);
		// Density scaling example: at density 2.0, lineSpacing becomes 60 and touchSlop 10 pixels.
		lineSpacing = (int) (TextRecycleViewActivity.screenDensity * 30.0F);
		touchSlop = (int) (5.0F * TextRecycleViewActivity.screenDensity);
	}

	/**
	 * Runs after every page draw. With TTS on and ready, queued pendingSpeech is formatted and
	 * spoken, consuming the queue; if formatting leaves nothing, speechDoneRunnable is posted on
	 * the UI thread instead. With nothing queued and speechState 2, speaking restarts from the row
	 * after selection.startIndex.
	 */
	static void speakOrAdvance(TextRecycleViewActivity activity, SelectionState selectionState) {
		// Cleared first so speechText only holds text handed to the engine in this call.
		activity.speechText = null;
		if ((activity.ttsMode) && (activity.ttsReady)) {
			if (activity.pendingSpeech != null) {
				activity.speechText = activity.pendingSpeech;
				activity.pendingSpeech = null;
				activity.speechText = TextPageView.formatText(activity.speechOptions, activity.speechText, activity);
				if (activity.speechText.length() == 0) {
					activity.runOnUiThread(activity.speechDoneRunnable);
					return;
				}
				// Queue mode 0 is TextToSpeech.QUEUE_FLUSH, so this replaces anything still being
				// spoken.
				TextRecycleViewActivity.tts.speak(activity.speechText, 0, activity.speechParams);
				return;
			}
			// With the selection reset, startIndex is -1 and speaking starts from row 0.
			if (activity.speechState == 2)
				activity.startSpeaking(selectionState.startIndex + 1);
		}
	}

	/**
	 * Hands the row, character index, caller name, window width and file to EditActivity and waits
	 * for its result under request code 15.
	 */
	private static void startEditActivity(TextRecycleViewActivity activity, int line, int index, File file) {
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("line", line);
		intent.putExtra("index", index);
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
		intent.putExtra("file", file);
		intent.setFlags(67174400);
		activity.startActivityForResult(intent, 15);
	}

	/**
	 * Finds the row under the last touch-down, moves it to the right column in two-column mode,
	 * rejects blank, suppressed-image and replacement-text rows, then opens the bookmark dialog
	 * with the source line number and the count of characters on earlier rows of that line.
	 */
	private void bookmarkCurrentLine() {
		int relativeLine;
		int lineIndex;

		if (activity.textPages.getCount() == 0) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}

		relativeLine = getRelativeLine();
		// Rejects touches that map to a negative row or to a row beyond the row count.
		if (topLine + relativeLine < 0 || topLine + relativeLine > activity.textPages.getCount()) {
			Toast.makeText(activity, activity.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}

		// Example: with topLine 40 and rowsPerColumn 20, a touch on page row 3 in the right half
		// bookmarks row 63.
		if (activity.twoColumns && isTouchOnRight())
			lineIndex = topLine + relativeLine + activity.rowsPerColumn;
		else
			lineIndex = topLine + relativeLine;
		String line = activity.textPages.getPage(lineIndex);
		if (line == null || line.trim().length() == 0 || suppressImageText.equals(line)
				|| line.startsWith(BookReader.REPLACEMENT_TEXT)) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}

		// getLineNumber maps a display row to its source line; countPrecedingChars relies on
		// consecutive rows sharing the same number.
		int index = activity.textPages.getLineNumber(lineIndex);
		int precedingChars = countPrecedingChars(index, lineIndex);
		addBookmark(activity.document, line, index, precedingChars, null);
	}

	/**
	 * Paints a selected row stretched to availableWidth. The row is trimmed, the selection offsets
	 * are shifted by the trimmed leading count, and one gap width is computed from all the words
	 * so the pieces before, inside and after the selection keep the spacing of an unselected
	 * justified row.
	 */
	private void drawJustifiedSelectedText(Canvas canvas, String line, int lineIndex, int x, float y, int normalColor,
			int availableWidth) {
		String text = line;
		int start = 0;
		int end = text.length();

		// Trim leading whitespace/control chars
		while (start < end && text.charAt(start) <= 32)
			start++;
		// Trim trailing whitespace/control chars
		while (start < end && text.charAt(end - 1) <= 32)
			end--;

		if (start > 0 || end < text.length())
			text = text.substring(start, end);

		if (text.length() == 0)
			return;

		// Offsets refer to the untrimmed row. Example with two leading spaces: offsets 5..9 become
		// 3..7, offsets 1..9 become 0..7, and offsets 1..2, lying wholly inside the trimmed
		// prefix, both become -1.
		int adjustedStartOffset = selection.startOffset;
		int adjustedEndOffset = selection.endOffset;

		if (start > 0) {
			if (start < adjustedStartOffset) {
				adjustedStartOffset -= start;
				adjustedEndOffset -= start;
			} else if (start < adjustedEndOffset) {
				adjustedEndOffset -= start;
				adjustedStartOffset = 0;
			} else {
				adjustedStartOffset = -1;
				adjustedEndOffset = -1;
			}
		}

		String[] words = splitWords(text);
		float spaceWidth = 0.0F;
		// A single word gets no gap, so spaceWidth stays 0.
		if (words.length > 1) {
			int totalWidth = 0;
			for (String word : words) {
				if (word.length() > 0)
					totalWidth += activity.textPages.measureLine(word);
			}
			// The division is integer before the float assignment: 300 px available, 240 px of
			// words and 4 words give a gap of 20, while 250 px of words gives 16, dropping the
			// remainder.
			spaceWidth = (availableWidth - totalWidth) / (words.length - 1);
		}

		float currentX = x;
		// Handle selection start
		if (lineIndex == selection.startIndex) {
			if (adjustedStartOffset >= 0) {
				// Clamping keeps substring in range when the selection start lies past the trimmed
				// row, for example inside trailing spaces.
				if (adjustedStartOffset > text.length())
					adjustedStartOffset = text.length();
				String beforeSelection = text.substring(0, adjustedStartOffset);
				currentX = drawJustifiedWords(canvas, beforeSelection, currentX, y, spaceWidth);
				text = text.substring(adjustedStartOffset);
			}
			// On a row that both starts and ends the selection, the end offset becomes relative to
			// the text left after the prefix was cut; offsets 3..7 leave an end of 4.
			if (lineIndex == selection.endIndex)
				adjustedEndOffset -= adjustedStartOffset;
		}

		// Draw selected text with contrast color
		TextRecycleViewActivity act = activity;
		// When no selection end falls on this row, the contrast colour stays set and the rest of
		// the row is drawn highlighted.
		act.paint.setColor(act.contrastColor());
		if (lineIndex == selection.endIndex && adjustedEndOffset >= 0 && adjustedEndOffset != text.length()) {
			if (adjustedEndOffset > text.length())
				adjustedEndOffset = text.length();

			String selectedPart = text.substring(0, adjustedEndOffset);
			currentX = drawJustifiedWords(canvas, selectedPart, currentX, y, spaceWidth);
			activity.paint.setColor(normalColor);
			text = text.substring(adjustedEndOffset);
		}
		drawJustifiedWords(canvas, text, currentX, y, spaceWidth);
		// Restore normal color
		activity.paint.setColor(normalColor);
	}

	/**
	 * Same three-piece split as the justified version but with plain drawText and measureText;
	 * drawPage passes applyOffsets true only for justify-mode rows that cannot be justified, so
	 * only those are trimmed and have their offsets shifted.
	 */
	private void drawSelectableText(Canvas canvas, String line, int lineIndex, int x, float y, int normalColor,
			boolean applyOffsets) {
		float currentX = x;
		int adjustedStartOffset = selection.startOffset;
		int adjustedEndOffset = selection.endOffset;
		String text = line;

		if (applyOffsets) {
			int start = 0;
			int end = text.length();

			// Trim leading whitespace/control chars
			while (start < end && text.charAt(start) <= 32)
				start++;
			// Trim trailing whitespace/control chars
			while (start < end && text.charAt(end - 1) <= 32)
				end--;

			if (start > 0 || end < text.length())
				text = text.substring(start, end);

			if (start > 0) {
				if (start < adjustedStartOffset) {
					adjustedStartOffset -= start;
					adjustedEndOffset -= start;
				} else if (start < adjustedEndOffset) {
					adjustedEndOffset -= start;
					adjustedStartOffset = 0;
				} else {
					adjustedStartOffset = -1;
					adjustedEndOffset = -1;
				}
			}
		}

		// Draw text before selection
		if (lineIndex == selection.startIndex) {
			if (adjustedStartOffset >= 0) {
				// No clamp here: startOffset must lie within the row, otherwise substring throws
				// and drawPage's catch abandons the rest of the page.
				String beforeSelection = text.substring(0, adjustedStartOffset);
				canvas.drawText(beforeSelection, currentX, y, activity.paint);
				currentX += activity.paint.measureText(beforeSelection);
				text = text.substring(adjustedStartOffset);
			}
			if (lineIndex == selection.endIndex)
				adjustedEndOffset -= adjustedStartOffset;
		}

		// Draw selected text
		activity.paint.setColor(activity.contrastColor());
		// Unlike the justified version, an end offset equal to the row length takes the else path
		// and draws the whole remainder highlighted.
		if (lineIndex == selection.endIndex && adjustedEndOffset >= 0 && adjustedEndOffset < text.length()) {
			String selectedText = text.substring(0, adjustedEndOffset);
			canvas.drawText(selectedText, currentX, y, activity.paint);
			activity.paint.setColor(normalColor);

			String afterSelection = text.substring(adjustedEndOffset);
			canvas.drawText(afterSelection, currentX + activity.paint.measureText(text.substring(0, adjustedEndOffset)),
					y, activity.paint);
		} else {
			canvas.drawText(text, currentX, y, activity.paint);
			activity.paint.setColor(normalColor);
		}
	}

	/**
	 * Decodes image imageIndex from the page resources at the given sample size and draws it
	 * centred horizontally, enlarged 3x or 2x when small, and centred vertically in a block of
	 * imageHeight rows that begins lineOffset rows above y. Returns false when decoding yields no
	 * bitmap so the caller can print an error text.
	 */
	private boolean drawImageLine(Canvas canvas, int imageIndex, int lineOffset, int imageHeight, float y, int sampleSize) {

		Bitmap bitmap;

		InputStream inputStream = activity.textPages.resources.openPageStream(imageIndex);
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inSampleSize = sampleSize;
		bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
		try {
			// The stream is closed whether or not decoding produced a bitmap; close errors are
			// ignored.
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) {
		}
		if (bitmap != null) {
			int availableWidth = viewWidth - activity.horizontalPadding * 2;
			// Shifting up by lineOffset rows puts the image top where its first row would be, so a
			// page that starts partway through an image shows only its lower part.
			float adjustedY = y + (-1.0F) * lineOffset * activity.lineHeight;
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			// Example with 600 px available width and a 900 px view height: a 150x200 bitmap is
			// under a third on both sides and drawn 3x, 250x400 is under half and drawn 2x, and
			// anything larger stays 1x.
			float scale = bmpWidth < availableWidth / 3 && bmpHeight < viewHeight / 3 ? 3.0F
					: (bmpWidth < availableWidth / 2 && bmpHeight < viewHeight / 2) ? 2.0F : 1.0F;

			// Negative when the scaled bitmap is taller than its rows, moving it up so it stays
			// centred on them.
			float paddingY = (activity.lineHeight * imageHeight - bmpHeight * scale) / 2f;
			Matrix matrix1 = new Matrix();
			matrix1.setScale(scale, scale);
			matrix1.postTranslate((viewWidth - bmpWidth * scale) / 2f, adjustedY + paddingY);
			canvas.drawBitmap(bitmap, matrix1, activity.paint);
			return true;
		}
		return false;
	}

	/**
	 * Draws a row's words so the first starts at startX and the gaps fill maxWidth, returning the
	 * x after the last word; a single-word row is drawn as is and its width is returned rather
	 * than an end position.
	 */
	private float drawJustifiedText(Canvas canvas, String text, float startX, float y, int maxWidth) {
		if (text.length() == 0)
			return 0.0F;

		String[] words = splitWords(text);

		if (words.length > 1) {
			// Grows the shared width buffer; entries past words.length are left stale and not
			// read.
			if (words.length > lineWidths.length)
				lineWidths = new int[words.length];

			int totalWidth = 0;
			for (int i = 0; i < words.length; i++) {
				if (words[i].length() > 0) {
					lineWidths[i] = activity.textPages.measureLine(words[i]);
					totalWidth += lineWidths[i];
				} else {
					lineWidths[i] = 0;
				}
			}

			// Integer division as in drawJustifiedSelectedText; a row wider than maxWidth yields a
			// negative gap that pulls the words closer.
			float spaceWidth = (maxWidth - totalWidth) / (words.length - 1);
			float currentX = startX;

			for (int i = 0; i < words.length; i++) {
				if (words[i].length() > 0) {
					canvas.drawText(words[i], currentX, y, activity.paint);
				}
				if (i + 1 < words.length) {
					currentX += lineWidths[i] + spaceWidth;
				} else if (i + 1 == words.length) {
					currentX += lineWidths[i];
				}
			}
			return currentX;
		} else {
			canvas.drawText(text, startX, y, activity.paint);
			return activity.textPages.measureLine(text);
		}
	}

	/**
	 * Draws rows startLine through endLine of textPages. In two-column mode the first
	 * rowsPerColumn rows go left and the rest restart at firstBaseline in the right column. Image
	 * rows draw a whole image once and skip the rows it covers. Any exception ends drawing
	 * silently, keeping the rows already drawn.
	 */
	private void drawPage(Canvas canvas, int startLine, boolean touchLocked, int startX) {
		// A negative start draws nothing but still releases the touch lock.
		if (startLine < 0) {
			if (touchLocked)
				this.touchLocked = false;
			return;
		}
		try {
			// Locks textPages for the whole walk; countPrecedingChars takes the same lock.
			// Example: with 100 rows, rowsPerPage 30 and startLine 90, endLine is 99, so the last
			// page is short.
			synchronized (activity.textPages) {
				// endLine: last visible line
				// startY: baseline of the current row
				int endLine = Math.min(activity.textPages.getCount(), startLine + activity.rowsPerPage) - 1;

				int startY = activity.firstBaseline;
				int currentColor = activity.paint.getColor();
				// x of the right column in two-column mode
				int rightColumnX = viewWidth / 2 + activity.horizontalPadding;

				if (activity.showLines) {
					// The ruling colour is the per-channel average of text and background, so
					// black text on white gives grey (127, 127, 127).
					activity.paint.setColor(Color.rgb(
							(Color.red(currentColor) + Color.red(activity.bgColor)) / 2,
							(Color.green(currentColor) + Color.green(activity.bgColor)) / 2,
							(Color.blue(currentColor) + Color.blue(activity.bgColor)) / 2));
					// draw a ruled line under each row
					int lineOffset = 4 * Math.max(1, (int) (TextRecycleViewActivity.screenDensity / 2.0f));
					// Rules sit lineOffset pixels below each baseline: 4 px while half the density
					// floors to 1 or less, e.g. density 1, 2 or 3, and 8 px at density 4.
					int startX1 = startX;
					int endX;
					if (activity.twoColumns)
						endX = viewWidth / 2 - activity.horizontalPadding;
					else
						endX = viewWidth - activity.horizontalPadding;
					int startY1 = startY;
					for (int index = startLine; index <= endLine; index++) {
						// Crossing into the right column resets x, end x and y, mirroring the text
						// loop below.
						if (activity.twoColumns && index - startLine == activity.rowsPerColumn) {
							startX1 = rightColumnX;
							endX = viewWidth - this.activity.horizontalPadding;
							startY1 = activity.firstBaseline;
						}

						canvas.drawLine((float) startX1, (float) (startY1 + lineOffset), (float) endX,
								(float) (startY1 + lineOffset), activity.paint);
						startY1 += activity.lineHeight;
					}
					activity.paint.setColor(currentColor);
					startY = activity.firstBaseline;
				}

				int availableWidth;
				// Example: width 1080 and padding 20 give 1040 px per row, or (1080 - 80) / 2 =
				// 500 px per column in two-column mode.
				if (activity.twoColumns)
					availableWidth = (viewWidth - 4 * activity.horizontalPadding) / 2;
				else
					availableWidth = viewWidth - 2 * activity.horizontalPadding;

				// Holds the id of the last image drawn; a later row with the same id only advances
				// by one row.
				int previousImageId = Integer.MAX_VALUE;
				int lineIndex = startLine;
				while (lineIndex <= endLine) {
					if (activity.twoColumns && lineIndex - startLine == activity.rowsPerColumn) {
						startX = rightColumnX;
						startY = activity.firstBaseline;
					}

					String line = activity.textPages.getPage(lineIndex);
					// A null row keeps its slot blank so later rows stay aligned.
					if (line == null) {
						startY += activity.lineHeight;
						lineIndex++;
						continue;
					}

					int[] imageInfo = parseImageTag(line);
					if (imageInfo != null) {
						try {
							// imageInfo[0]: image number
							// imageInfo[1]: sample size, 0 if the image is unavailable
							// imageInfo[2]: image height in rows
							// imageInfo[3]: row offset of this line within the image
							if (imageInfo[1] == 0 || imageInfo.length <= 3) {
								// Reached for two-field tags or a sample size of 0; one error row
								// is printed in place of the image.
								canvas.drawText(activity.getString(ResourceIds.image_err), startX, startY,
										activity.paint);
								startY += activity.lineHeight;
								lineIndex++;
							} else {
								// Only the first row of an image met on this page draws it; the
								// rows it covers are then skipped.
								if (imageInfo[0] != previousImageId) {
									int imageId = imageInfo[0];
									int imageHeight = imageInfo[2];
									int lineOffset = imageInfo[3];
									int sampleSize = imageInfo[1];
									// The baseline minus textSize is passed as the top of this
									// row's slot.
									if (!drawImageLine(canvas, imageId, lineOffset, imageHeight, startY - activity.textSize, sampleSize))
										canvas.drawText(activity.getString(ResourceIds.image_err), startX, startY, activity.paint);
									// skip the remaining rows of the image
									int skipRows = Math.max(1, imageInfo[2] - imageInfo[3]);
									// Example: an image 10 rows tall whose page starts at its row
									// 4 skips 6 rows; max(1, ...) keeps the loop advancing when
									// the offset reaches the height.
									lineIndex += skipRows;
									startY += skipRows * activity.lineHeight;
									previousImageId = imageInfo[0];
								} else {
									startY += activity.lineHeight;
									lineIndex++;
								}
							}
						} catch (Exception e) {
							// Always continue drawing the rest of the page
							canvas.drawText(line, startX, startY, activity.paint);
							startY += activity.lineHeight;
							lineIndex++;
						}
					} else if (lineIndex >= selection.startIndex && lineIndex <= selection.endIndex) {
						if (activity.justify) {
							// In selection + justify mode
							if (activity.textPages.isBreak(lineIndex)) { // Can be justified
								drawJustifiedSelectedText(
										canvas, line, lineIndex, startX, startY, currentColor, availableWidth);
							} else { // Cannot be justified
								drawSelectableText(
										canvas, line, lineIndex, startX, startY, currentColor, true);
							}
						} else { // Selection without justify
							drawSelectableText(
									canvas, line, lineIndex, startX, startY, currentColor, false);
						}
						startY += activity.lineHeight;
						lineIndex++;
					} else if (activity.justify) { // not selected text, but justify mode
						// Trimmed so leading and trailing spaces do not become empty words during
						// justification; the non-justified branch below also draws the trimmed
						// text.
						line = line.trim();
						if (activity.textPages.isBreak(lineIndex)) { // Can be justified
							drawJustifiedText(canvas, line, startX, startY, availableWidth);
						} else { // Cannot be justified
							canvas.drawText(line, startX, startY, activity.paint);
						}
						startY += activity.lineHeight;
						lineIndex++;
					} else {
						canvas.drawText(line, startX, startY, activity.paint);
						startY += activity.lineHeight;
						lineIndex++;
					}
				}
			}
			// Reached only when drawing finished without an exception; a failure leaves
			// touchLocked as it was.
			if (touchLocked)
				this.touchLocked = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws one piece of a justified row with a fixed gap and returns the x just after it so the
	 * next piece can continue. Empty words from doubled spaces add one gap each, except at the
	 * end.
	 */
	private float drawJustifiedWords(Canvas canvas, String text, float x, float y, float spaceWidth) {
		if (text.length() == 0)
			return x;

		String[] words = splitWords(text);
		float currentX = x;

		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0) {
				canvas.drawText(words[i], currentX, y, activity.paint);
				if (i + 1 < words.length) {
					currentX += activity.textPages.measureLine(words[i]) + spaceWidth;
				} else if (i + 1 == words.length) {
					currentX += activity.textPages.measureLine(words[i]);
				}
			} else if (i + 1 < words.length) {
				currentX += spaceWidth;
			}
		}
		return currentX;
	}

	/**
	 * Returns the word around offset, bounded by characters in FileActions.emptySet or
	 * sentenceEnders and cut to maxLength characters; empty when the character at offset is itself
	 * a boundary. Assuming space and period are boundaries, offset 7 in "Hello world." gives start
	 * 6, end 11 and "world". offset must be below the text length.
	 */
	private String extractWord(String text, int offset, int maxLength) {
		int textLength = text.length();
		final char currentChar = text.charAt(offset);
		if (FileActions.emptySet.contains(currentChar) || FileActions.sentenceEnders.contains(currentChar))
			return "";

		int endOffset = textLength;
		for (int i = offset + 1; i < textLength; i++) {
			char ch = text.charAt(i);
			if (FileActions.emptySet.contains(ch) || FileActions.sentenceEnders.contains(ch)) {
				endOffset = i;
				break;
			}
		}

		int startOffset = 0;
		for (int i = offset - 1; i >= 0; i--) {
			char ch = text.charAt(i);
			if (FileActions.emptySet.contains(ch) || FileActions.sentenceEnders.contains(ch)) {
				startOffset = i + 1;
				break;
			}
		}

		return text.substring(startOffset, startOffset + Math.min(endOffset - startOffset, maxLength));
	}

	/**
	 * Shared by all instances and built lazily by initPaint for the error notices in onDraw.
	 */
	static Paint textPaint;

	/**
	 * Creates the paint once and refreshes its size, typeface, slant and anti-aliasing on every
	 * call; the negative skew slants glyphs to the right like italic.
	 */
	static void initPaint(Context context) {
		if (textPaint == null) {
			textPaint = new Paint();
		}
		textPaint.setTextSize(AppUtils.dpToPx(context, 14.0f));
		textPaint.setTypeface(MainActivity.normalTypeface);
		textPaint.setTextSkewX(-0.25F);
		textPaint.setAntiAlias(true);
	}

	/**
	 * Reads a row starting with BookReader.REPLACEMENT_CHAR as space-separated integers: the id
	 * after the marker, the sample size, then optionally height and offset. The marker plus "7 2
	 * 10 3" yields {7, 2, 10, 3}, while "7 2 10" yields {7, 2}. Returns null for other rows, fewer
	 * than two fields or any non-number.
	 */
	private int[] parseImageTag(String imageTag) {
		if (imageTag.length() > 0 && imageTag.charAt(0) == BookReader.REPLACEMENT_CHAR) {
			String[] parts = imageTag.split(" ");
			if (parts.length < 2)
				return null;
			try {
				int imageId = Integer.parseInt(parts[0].substring(1));
				int mode = Integer.parseInt(parts[1]);
				if (parts.length > 3) {
					int height = Integer.parseInt(parts[2]);
					int offset = Integer.parseInt(parts[3]);
					return new int[] { imageId, mode, height, offset };
				}
				return new int[] { imageId, mode };
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Chooses the initial query and opens a search screen. With searchSelected, the last query is
	 * reused only when SearchActivity.savedQuery equals this document's URI string; otherwise the
	 * word under the touch is taken from the touched row. A type above 1 opens SearchActivity2,
	 * and type 3 also sets showfrg.
	 */
	private void startSearch(int searchType, boolean searchSelected) {
		String searchText = "";
		int lineNumber = 0;

		if (searchSelected) {
			String lastQuery = null;
			if (activity.document.getUri().toString().equals(SearchActivity.savedQuery))
				lastQuery = SearchActivity.lastQuery;
			if (lastQuery != null)
				searchText = lastQuery;
		} else {
			lineNumber = getRelativeLine();
			float touchX = this.localDownPoint.x;
			if (topLine + lineNumber >= 0 && topLine + lineNumber < activity.textPages.getCount()) {
				String line = activity.textPages.getPage(topLine + lineNumber).trim();
				int lineLength = line.length();
				if (lineLength > 0) {
					int startX = activity.horizontalPadding;
					// Prefix widths grow until they reach the touch x, and the character before
					// that index is taken as touched. Example: padding 20 and a three-character
					// prefix of 30 px reach 50 >= 48 for a touch at 48, so the word around index 2
					// is used; a touch past the scanned prefix leaves the query empty.
					for (int i = 1; i < lineLength; i++) {
						if (startX + activity.paint.measureText(line, 0, i) >= touchX) {
							searchText = extractWord(line, i - 1, 20);
							break;
						}
					}
				}
			}
		}
		activity.selection.reset();
		Intent intent;
		if (searchType > 1) {
			intent = new Intent(activity, SearchActivity2.class);
			if (searchType == 3)
				intent.putExtra("showfrg", true);
		} else {
			intent = new Intent(activity, SearchActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("text", searchText);
		// Passes the absolute touched row; with searchSelected lineNumber stays 0, so this is
		// topLine.
		intent.putExtra("line", topLine + lineNumber);
		int listHeight = activity.pageList.getHeight() + activity.topBar.getHeight();
		intent.putExtra("height", listHeight);
		activity.startActivity(intent);
	}

	/**
	 * Only plain files outside the app cache with a text extension are editable; other URIs,
	 * cached copies and non-text files show a warning dialog. Files in UsbStorageHelper's storage
	 * list first pass its write-permission check, and the editor opens only when a path is
	 * resolved; otherwise a permission dialog offers tree access under request 42, and its cancel
	 * path may open the help link.
	 */
	static void openEditor(TextRecycleViewActivity activity, int line, int index) {
		final File file;
		Uri uri = activity.document.getUri();
		MessageDialog dialog;
		if (!"file".equals(uri.getScheme())) {
			dialog = new MessageDialog(activity, activity.getString(ResourceIds.warning),
					activity.getString(ResourceIds.edittext_unsupport1), false, false);
		} else if (uri.getPath().startsWith(activity.getCacheDir().getAbsolutePath())) {
			dialog = new MessageDialog(activity, activity.getString(ResourceIds.warning),
					activity.getString(ResourceIds.edittext_unsupport2), false, false);
		} else {
			file = new File(uri.getPath());
			if (AppUtils.isTextExtension(AppUtils.getFileExtension(file.getName()))) {
				if (UsbStorageHelper.isInStorageList(file)) {
					UsbStorageHelper.checkWritePermission(file, activity, 6, new UsbStorageHelper.PathResultCallback() {
						@Override
						public void onPathResolved(Uri path, String requestCode) {
							startEditActivity(activity, line, index, file);
						}

						@Override
						public void onPathUnresolved(String uriStr) {
							new PermissionDialog(activity, ResourceIds.info) {
								@Override
								public void onConfirmed() {
									UsbStorageHelper.requestTreeAccess(activity,
											UsbStorageHelper.buildTreeUriFromPath(uriStr), 42);
								}

								@Override
								public void onCancelled() {
									if (enabled)
										UsbStorageHelper.openHelpLink(activity);
								}
							}.resizeDialog();
						}
					});
					return;
				} else {
					startEditActivity(activity, line, index, file);
					return;
				}
			} else {
				dialog = new MessageDialog(activity, activity.getString(ResourceIds.warning),
						activity.getString(ResourceIds.editwarn2), false, false);
			}
		}
		dialog.resizeDialog();
	}

	/**
	 * Stops any slideshow, then for mode-1 documents offers only the full menu through a warning
	 * dialog. Otherwise it lists bookmark, font, colour, charset and full-menu items, adding an
	 * edit item only for text extensions other than met.
	 */
	void showOptionsMenu() {
		final boolean isTextFile;

		if (activity.slideRunning) {
			activity.slideRunning = false;
			activity.stopSlide();
		}
		if (activity.document.getMode() == 1) {
			new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.nomoremenu),
					activity.getString(ResourceIds.showmenu)) {
				@Override
				public void onConfirmed() {
					activity.showOpt(null);
				}
			}.resizeDialog();
		} else {
			String extension = AppUtils.getFileExtension(activity.document.getName());
			isTextFile = AppUtils.isTextExtension(extension) && !"met".equals(extension);

			String[] menuItems;
			Resources res = getResources();
			Bitmap[] menuIcons;
			if (isTextFile) {
				menuItems = new String[] { activity.getString(ResourceIds.selectact1), activity.getString(ResourceIds.font_effect),
						activity.getString(ResourceIds.colorsettings), activity.getString(ResourceIds.charset),
						activity.getString(ResourceIds.edittext), activity.getString(ResourceIds.showmenu) };
				menuIcons = new Bitmap[] {
						IconCache.getBookmarkMenuBitmap(res),
						IconCache.getSetupBitmap(res),
						IconCache.getColorBitmap(res),
						IconCache.getEncodingBitmap(res),
						IconCache.getEditBitmap(res),
						IconCache.getMenuBitmap(res)
				};
			} else {
				menuItems = new String[] { activity.getString(ResourceIds.selectact1), activity.getString(ResourceIds.font_effect),
						activity.getString(ResourceIds.colorsettings), activity.getString(ResourceIds.charset),
						activity.getString(ResourceIds.showmenu) };
				menuIcons = new Bitmap[] {
						IconCache.getBookmarkMenuBitmap(res),
						IconCache.getSetupBitmap(res),
						IconCache.getColorBitmap(res),
						IconCache.getEncodingBitmap(res),
						IconCache.getMenuBitmap(res)
				};
			}

			new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), menuItems, menuIcons) {
				@Override
				public void onItemSelected() {
					// Index 4 is the edit item for text files but the full menu for others, whose
					// list is one shorter; index 5 exists only for text files.
					if (selectedIndex == 0) {
						bookmarkCurrentLine();
					} else if (selectedIndex == 1) {
						activity.openFontSettings(false);
					} else if (selectedIndex == 2) {
						activity.openColorSettings();
					} else if (selectedIndex == 3) {
						// Item 3, labelled with the charset string, calls openBookInfo.
						activity.openBookInfo();
					} else if (selectedIndex == 4) {
						if (isTextFile) {
							openEditorForCurrentLine(false);
						} else {
							activity.showOpt(null);
						}
					} else if (selectedIndex == 5) {
						activity.showOpt(null);
					}
				}
			}.show();
		}
	}

	void addBookmark(final ReadableSource readableSource, String currentLine, final int lineNo, final int charOffset,
			final Runnable onSuccess) {
		final String cleanedLine = currentLine.replace('\t', ' ').replace('\u001e', ' ');
		String bookmarkMsg = activity.getString(ResourceIds.addbookmark) + "\n\n" + activity.getString(ResourceIds.lineno) + " "
				+ lineNo + "," + charOffset + "\n" + activity.getString(ResourceIds.content) + " " + cleanedLine;
		// Measured before the optional embedded-typeface note is appended; indentDetailsWithTail
		// receives this length along with a warning colour.
		final int bookmarkTextLength = bookmarkMsg.length();

		if (activity.isEmbedTypeface())
			bookmarkMsg += "\n\n" + activity.getString(ResourceIds.notsearch3);

		// The existing list is read when the dialog opens, not when the name is confirmed.
		final String prefKey = "bm-txt-" + AppUtils.uriToPath(readableSource.getUri());
		final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", 0);
		final String existingBookmarks = prefs.getString(prefKey, null);
		final String chapterTitle = readableSource.getCurrentChapter();

		final RenameDialog renameDialog = new RenameDialog(activity, activity.getString(ResourceIds.bookmark),
				AppUtils.indentDetailsWithTail(bookmarkMsg, bookmarkTextLength, activity.getResources().getColor(ColorIds.warn_text)), null) {
			@Override
			public void onNameConfirmed(String bookmarkName) {
				String bookmarkEntry;
				if (bookmarkName != null && bookmarkName.length() != 0) {
					bookmarkEntry = bookmarkName + "," + lineNo + "," + charOffset + " " + cleanedLine;
				} else {
					// An empty name leaves the entry starting with a comma, so its name field is
					// empty.
					bookmarkEntry = "," + lineNo + "," + charOffset + " " + cleanedLine;
				}

				if (chapterTitle != null)
					bookmarkEntry = chapterTitle + TextPageView.recordSeparator + bookmarkEntry;

				String updatedList;
				if (existingBookmarks != null) {
					// Merged through AppUtils.updateRecentList; the first bookmark for a document
					// becomes the whole list.
					updatedList = AppUtils.updateRecentList(
							existingBookmarks.split("\t"), bookmarkEntry, true);
				} else {
					updatedList = bookmarkEntry;
				}

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(prefKey, updatedList);
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				editor.apply();
				if (onSuccess != null) {
					onSuccess.run();
				} else {
					Toast.makeText(activity, ResourceIds.bookmarkadded, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Names with a space or comma are refused because the entry format uses both as
		// delimiters, and so are names already used, compared after stripping any chapter prefix.
		// With no existing list or a null name, every name passes.
		renameDialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView errorTextView, String name) {
				if (existingBookmarks != null && name != null) {
					int errorResId;
					if (name.indexOf(' ') >= 0) {
						errorResId = ResourceIds.invalidname5;
					} else if (name.indexOf(',') >= 0) {
						errorResId = ResourceIds.invalidname6;
					} else {
						String[] entries = existingBookmarks.split("\t");
						for(String entry : entries) {
							// Each entry's name is the text before its first comma; a chapter
							// prefix ends at recordSeparator, and a separator at position 0 is not
							// stripped.
							int commaIndex = entry.indexOf(',');
							String bookmarkName = entry.substring(0, commaIndex);
							int separatorIndex = bookmarkName.indexOf(TextPageView.recordSeparator);
							if (separatorIndex > 0)
								bookmarkName = bookmarkName.substring(separatorIndex + 1);

							if (name.equals(bookmarkName)) {
								errorResId = ResourceIds.invalidname2;
								errorTextView.setText(errorResId);
								return false;
							}
						}
						return true;
					}
					errorTextView.setText(errorResId);
					return false;
				}
				return true;
			}
		});
		renameDialog.resizeDialog();
	}

	/**
	 * Values of touchState: TOUCH_ANIM waits for the long-press message, TOUCH_STARTED is a touch
	 * with no timer, TOUCH_START a move beyond touchSlop, TOUCH_LONG_PRESS a fired long press.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_ANIM = 1;
	private static final int TOUCH_START = 2;
	private static final int TOUCH_STARTED = 4;
	private static final int TOUCH_LONG_PRESS = 6;

	int countPrecedingChars(int index, int currentLineRelativeIndex) {
		int count = 0;
		synchronized (activity.textPages) {
			for (int i = currentLineRelativeIndex - 1; i >= 0; i--) {
				if (index != activity.textPages.getLineNumber(i))
					break;
				String line = activity.textPages.getPage(i);
				count += line.replace('\t', ' ').length();
			}
		}
		return count;
	}

	void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Uses the down point in view coordinates; a touch exactly at the midpoint counts as left.
	 */
	boolean isTouchOnRight() {
		return localDownPoint.x > viewWidth / 2;
	}

	/**
	 * Each page is rowsPerPage rows, so page 3 with 30 rows per page starts at row 90; invalidate
	 * schedules onDraw.
	 */
	void setView(int index) {
		pageIndex = index;
		topLine = index * activity.rowsPerPage;
		invalidate();
	}

	/**
	 * A saved MainActivity.searchType above 0 starts that search directly; 0 asks with a dialog
	 * and, depending on its show-again box, saves the choice. Type 3 is kept only for EpubSource
	 * or BookReader documents, others fall back to 2, and only those two sources get the three-way
	 * dialog with the whole-book option.
	 */
	void showSearchDialog(final boolean searchSelected) {
		if (activity.textPages.getCount() == 0) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}

		int searchType = MainActivity.searchType;
		ReadableSource contentSource = activity.document;

		// Force epub search mode to 2 if file is not epub
		if (searchType == 3
				&& !(contentSource instanceof EpubSource)
				&& !((contentSource instanceof BookReader)))
			searchType = 2;
		if (searchType > 0) {
			startSearch(searchType, searchSelected);
			return;
		}

		if (!(contentSource instanceof EpubSource) && !(contentSource instanceof BookReader)) {
			MessageDialog messageDialog = new MessageDialog(
					activity,
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.searchtext_desc),
					activity.getString(ResourceIds.searchtype1),
					false,
					true,
					true,
					activity.getString(ResourceIds.searchtype2),
					false) {

				@Override
				public void onDismissed() {
					// Only the neutral button leads to type 2 here; any other dismissal does
					// nothing.
					if (neutralClicked) {
						if (!isShowAgainUnchecked()) {
							MainActivity.searchType = 2;
							MainActivity.savePreferences(activity);
						}
						startSearch(2, searchSelected);
					}
				}

				@Override
				public void onConfirmed() {
					if (!isShowAgainUnchecked()) {
						MainActivity.searchType = 1;
						MainActivity.savePreferences(activity);
					}
					startSearch(1, searchSelected);
				}
			};
			messageDialog.onReady();
			messageDialog.resizeDialog();

		} else {
			PromptDialog promptDialog = new PromptDialog(
					activity,
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.searchtext_desc),
					activity.getString(ResourceIds.searchtype1),
					activity.getString(ResourceIds.searchtype2),
					activity.getString(ResourceIds.wholeepub),
					true,
					true) {

				@Override
				public void onOtherDismiss() {
					if (extraPressed) {
						if (!isShowAgainChecked()) {
							MainActivity.searchType = 3;
							MainActivity.savePreferences(activity);
						}
						startSearch(3, searchSelected);
					}
				}

				@Override
				public void onConfirmed() {
					if (!isShowAgainChecked()) {
						MainActivity.searchType = 1;
						MainActivity.savePreferences(activity);
					}
					startSearch(1, searchSelected);
				}

				@Override
				public void onDeclined() {
					if (!isShowAgainChecked()) {
						MainActivity.searchType = 2;
						MainActivity.savePreferences(activity);
					}
					startSearch(2, searchSelected);
				}
			};
			promptDialog.widenButton();
			promptDialog.resizeDialog();
		}
	}

	/**
	 * Splits on single spaces, keeping an empty string for each extra space, like String.split("
	 * ", -1) but reusing wordBuffer. "a  b" gives {"a", "", "b"}, "a " gives {"a", ""}, and an
	 * empty line gives {""}.
	 */
	String[] splitWords(String line) {
		if (line.length() == 0) return new String[] { "" };
		if (line.length() > wordBuffer.length) wordBuffer = new String[line.length()];
		int start = 0, index = 0;
		while (true) {
			int spaceIndex = line.indexOf(' ', start);
			if (spaceIndex == start) {
				// consecutive spaces give empty words
				wordBuffer[index] = "";
			} else if (spaceIndex < start) {
				wordBuffer[index++] = line.substring(start);
				String[] words = new String[index];
				System.arraycopy(wordBuffer, 0, words, 0, index);
				return words;
			} else {
				wordBuffer[index] = line.substring(start, spaceIndex);
			}
			start = spaceIndex + 1;
			index++;
		}
	}

	/**
	 * Also cancels a pending long-press message so it cannot fire after the selection is dropped.
	 */
	void clearSelection() {
		selection.reset();
		handler.removeMessages(2);
	}

	/**
	 * Opens the editor at the touched row, clamped to the last row, and at the character index
	 * findBreakIndex gives for the touch x; with skipOffsetCalculation it uses the page's top row
	 * and index 0. An empty document opens at row 0, index 0.
	 */
	void openEditorForCurrentLine(boolean skipOffsetCalculation) {
		int lineNumber = 0, index = 0;
		if (activity.textPages.getCount() > 0) {
			if (!skipOffsetCalculation) {
				int relativeLine = getRelativeLine();
				int absoluteLine = topLine + relativeLine;
				if (absoluteLine >= 0) {
					lineNumber = absoluteLine >= activity.textPages.getCount()
							? activity.textPages.getCount() - 1 : absoluteLine;
				}
				String lineText = activity.textPages.getPage(lineNumber);
				index = activity.textPages.findBreakIndex(lineText, localDownPoint.x, getPaddingLeft());
			} else {
				lineNumber = topLine;
			}
		}
		openEditor(activity, lineNumber, index);
	}

	/**
	 * Mode-1 documents get only slideshow and full menu; text files get bookmark, search,
	 * read-aloud, slideshow, edit and full menu; other files the same without edit. The handler
	 * keys on position: in mode 1 only indexes 0 and 1 exist and each branches on mode to match,
	 * while indexes 2 to 5 follow the longer lists.
	 */
	void showSlideOptionsMenu() {
		boolean isTextFile; // Variable to store the check result

		if (activity.slideRunning) {
			activity.slideRunning = false;
			activity.stopSlide();
		}

		String extension = AppUtils.getFileExtension(activity.document.getName());
		isTextFile = AppUtils.isTextExtension(extension) && !"met".equals(extension);

		String[] recentMenuItems;
		Bitmap[] menuIcons;
		Resources res = getResources();
		if (activity.document.getMode() == 1) {
			recentMenuItems = new String[]{
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.showmenu)
			};
			menuIcons = new Bitmap[]{
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)
			};
		} else if (isTextFile) {
			recentMenuItems = new String[]{
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.edittext),
					activity.getString(ResourceIds.showmenu)
			};
			menuIcons = new Bitmap[]{
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getTextSearchBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getEditBitmap(res),
					IconCache.getMenuBitmap(res)
			};
		} else {
			recentMenuItems = new String[]{
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.showmenu)
			};
			menuIcons = new Bitmap[]{
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getTextSearchBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)
			};
		}

		final boolean textFile = isTextFile;
		new ListMenuDialog(activity, activity.getString(ResourceIds.selectact),
				recentMenuItems, menuIcons) {
			@Override
			public void onItemSelected() {
				if (selectedIndex == 0) {
					if (activity.document.getMode() != 1) {
						bookmarkCurrentLine();
					} else {
						new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2).resizeDialog();
					}
				} else if (selectedIndex == 1) {
					if (activity.document.getMode() != 1) {
						showSearchDialog(false);
					} else {
						activity.showOpt(null);
					}
				} else if (selectedIndex == 2) {
					int[] pages = new int[1];
					pages[0] = pageIndex;
					activity.startReadAloud(false, pages);
				} else if (selectedIndex == 3) {
					new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2).resizeDialog();
				} else if (selectedIndex == 4) {
					if (textFile) {
						openEditorForCurrentLine(false);
					} else {
						activity.showOpt(null);
					}
				} else if (selectedIndex == 5) {
					activity.showOpt(null);
				}
			}
		}.show();
	}

	/**
	 * Paints the text page: background, rows from topLine with the touch lock released, then
	 * speech continuation, so speech advances after each redraw.
	 */
	private void setView(Canvas canvas) {
		canvas.save();
		canvas.drawColor(activity.bgColor);
		drawPage(canvas, topLine, true, activity.horizontalPadding);
		canvas.restore();
		speakOrAdvance(activity, selection);
	}

	public MyView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Converts the touch-down y into a page row clamped to 0..rowsPerPage-1. With firstBaseline 50
	 * and lineHeight 40, y 130 gives ceil(2.0) = 2 and y 131 gives 3.
	 */
	int getRelativeLine() {
		return Math.max(0,
				Math.min(activity.rowsPerPage - 1,
						(int)Math.ceil((localDownPoint.y - activity.firstBaseline) / activity.lineHeight)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fits the rendered bitmap inside the view keeping its aspect ratio and centres it. A
		// 1000x2000 bitmap in a 500x800 view scales by min(0.5, 0.4) = 0.4 to 400x800 and shifts
		// right by 50.
		if (activity.document.getMode() == 1) {
			ContentSource.ImageItem image = activity.document.render();
			if (image == null || image.bitmap == null) {
				// A failed render sets errorState 1 and continues to the notice below.
				drawingImage = false;
				errorState = 1;
			} else {
				canvas.save();
				canvas.drawColor(activity.bgColor);
				float scaleX = (viewWidth * 1.0f) / (image.bitmap.getWidth());
				float scaleY = (viewHeight * 1.0f) / (image.bitmap.getHeight());
				float scale = Math.min(scaleX, scaleY);
				matrix.setScale(scale, scale);
				float dx = viewWidth - (image.bitmap.getWidth()) * scale;
				float dy = viewHeight - scale * (image.bitmap.getHeight());
				matrix.postTranslate(dx / 2.0f, dy / 2.0f);
				canvas.drawBitmap(image.bitmap, matrix, activity.paint);
				canvas.restore();
				return;
			}
			// Fall through to error handling
		}
		// Any positive errorState replaces the page with a notice; a value outside 1 to 4 leaves
		// only the background.
		if (!drawingImage && errorState > 0) {
			if (textPaint == null) initPaint(activity);
			canvas.drawColor(AppUtils.getBackgroundColor());
			if (errorState == 3) {
				ImageViewView.drawInfoText(activity, activity.document.getName(), textPaint, canvas, viewWidth, viewHeight,
						activity.getString(ResourceIds.notext), null);
			} else if (errorState == 2) {
				ImageViewView.drawInfoText(activity, activity.document.getName(), textPaint, canvas, viewWidth, viewHeight,
						activity.getString(ResourceIds.toobigfile), activity.getString(ResourceIds.usesplit));
			} else if (errorState == 4) {
				ImageViewView.drawInfoText(activity, activity.document.getName(), textPaint, canvas, viewWidth, viewHeight,
						activity.getString(ResourceIds.invalidimage4), null);
			} else if (errorState == 1) {
				ImageViewView.drawInfoText(activity, activity.document.getName(), textPaint, canvas, viewWidth, viewHeight,
						activity.getString(ResourceIds.invalidimage3), null);
			}
			return;
		}
		this.setView(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event stamps lastTouchTime, including ones ignored below.
		activity.lastTouchTime = SystemClock.uptimeMillis();
		if (!touchLocked && !(activity.ttsMode && menuEnabled)) {
			currentPoint.set(event.getRawX(), event.getRawY());
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 0
					downPoint.set(event.getRawX(), event.getRawY());
					localDownPoint.set(event.getX(), event.getY());
					handler.removeMessages(2);

					// The listed modes arm the long-press timer; every other mode records a touch
					// without one.
					if (MainActivity.bookmarkMode != 1
							&& MainActivity.bookmarkMode != 16
							&& MainActivity.bookmarkMode != 32
							&& MainActivity.bookmarkMode != 64
							&& MainActivity.bookmarkMode != 128
							&& MainActivity.bookmarkMode != 5
							&& MainActivity.bookmarkMode != 256) {
						touchState = TOUCH_STARTED;
					} else {
						touchState = TOUCH_ANIM;
						// Scheduled from the gesture's down time, so the delay is
						// TextPageView.animDuration from first contact.
						handler.sendEmptyMessageAtTime(2, event.getDownTime() + TextPageView.animDuration);
					}
					return true;
				case MotionEvent.ACTION_UP: // 1
				case MotionEvent.ACTION_CANCEL: // 3
					// Resetting to TOUCH_NONE makes a still-queued long-press message do nothing.
					touchState = TOUCH_NONE;
					activity.longPressed = false;
					return true;
				case MotionEvent.ACTION_MOVE: // 2
					// Once a long press has fired, further movement is ignored.
					if (touchState == TOUCH_LONG_PRESS) {
						return true;
					}
					float distY = currentPoint.y - downPoint.y;
					float distX = currentPoint.x - downPoint.x;
					// Distances use raw screen coordinates; with touchSlop 10, a move of 11 px on
					// either axis cancels the pending long press.
					if (Math.abs(distY) > touchSlop
							|| Math.abs(distX) > touchSlop) {
						touchState = TOUCH_START;
					}
					return true;
			}
		}
		// Every path returns true, so the view keeps receiving the rest of each gesture.
		return true;
	}
}
