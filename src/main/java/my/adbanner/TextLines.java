package my.adbanner;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.SparseArray;

import util.BooleanList;
import util.IntList;
import util.StringList;

import java.io.IOException;
import java.io.InputStream;

/**
 * Breaks the text lines of a source into lines that fit the screen width
 * and keeps the results in parallel lists.
 *
 * Terms:
 *   - wordWrap: if false, a too long line is cut after the last break point before the limit;
 *     if true, it is cut exactly at the width limit
 *   - available: marks whether this instance can be reused
 *   - widthCache: maps char code → width (×100) to avoid repeated paint.measureText calls
 */
public class TextLines {
	int minPageHeight;
	boolean available;
	ReadableSource source;
	int pageHeight;
	boolean wordWrap;
	int maxWidth;
	int spacing;
	int lineHeight;
	/**
	 * Shared instance handed out by obtain().
	 */
	private static TextLines instance;
	int lineCount;
	char lastChar;
	// One entry per laid-out line; tells which source line it came from
	private IntList lineNumbers = new IntList(10000);
	private StringList texts = new StringList(10000);
	// One flag per laid-out line: true = line was cut at the width limit instead of a break point
	private BooleanList breaks = new BooleanList(10000);
	// Character widths (×100) measured so far
	SparseArray widthCache = new SparseArray();
	int mode;
	/**
	 * True once the current piece of a long line was cut at a break point.
	 */
	boolean lineBroken = false;
	BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	// Platform APIs require caller-provided arrays (out-params)
	float[] measureOut = new float[1];
	// Pre-allocated char[1] to pass to measureText() without creating a new array per character
	char[] charBuffer = new char[1];
	char currentChar;
	char scanChar;
	// Width of the last measured character, in hundredths
	Integer cachedWidth;
	// Width of chars in the current measurement, accumulated during layout
	int accumulatedWidth;
	int position;
	int offset;
	private int length;
	int measured;
	/**
	 * The source as a BookReader, used to open images.
	 */
	BookReader resources;

	/**
	 * Returns how many chars of 'text' from start fit into the maximum width.
	 * Wide characters count with the fixed width, the rest is measured with the paint.
	 */
	private int fitCharsMono(Paint paint, String text, int start) {
		this.accumulatedWidth = 0;
		this.position = start;
		while (position < length) {
			scanChar = text.charAt(position);

			// Chars from 128 up count as wide, except the four special spaces and the range 0x2001
			// to 0x206E. spacing is added unscaled, so it must be in the same hundredths as
			// maxWidth.
			if ((scanChar < 0 || scanChar >= 128) && scanChar != 0x00A0 && scanChar != 0x2002 && scanChar != 0x2003
					&& scanChar != 0x2009 && (scanChar <= 0x2000 || scanChar >= 0x206F)) {
				// Wide characters all take the configured fixed width
				accumulatedWidth += spacing;
			} else {
				cachedWidth = (Integer) widthCache.get(scanChar);

				if (cachedWidth == null) {
					charBuffer[0] = scanChar;
					cachedWidth = (int)(paint.measureText(charBuffer, 0, 1) * 100);
					widthCache.put(scanChar, cachedWidth);
				}

				accumulatedWidth += cachedWidth;
			}

			// With maxWidth 1000 and chars 450 wide, the sum runs 450, 900, then 1350 at the third
			// char, so 2 is returned. An exact fit at 1000 keeps the char.
			if (accumulatedWidth > maxWidth) {
				// The last char no longer fits
				return position - start;
			}

			if (accumulatedWidth == maxWidth) {
				return position - start + 1;
			}

			position++;
		}
		return length - start;
	}

	/**
	 * Returns how many chars of 'text' from start fit into the maximum width.
	 * Every character is measured with the paint, widths are cached (×100).
	 */
	private int fitChars(Paint paint, String text, int start) {
		this.accumulatedWidth = 0;
		this.position = start;

		while (position < length) {
			lastChar = text.charAt(position);

			cachedWidth = (Integer) widthCache.get(lastChar);

			if (cachedWidth == null) {
				charBuffer[0] = lastChar;
				cachedWidth = (int)(paint.measureText(charBuffer, 0, 1) * 100);
				widthCache.put(lastChar, cachedWidth);
			}

			accumulatedWidth += cachedWidth;

			if (accumulatedWidth > maxWidth) {
				return position - start;
			}

			if (accumulatedWidth == maxWidth) {
				return position - start + 1;
			}

			position++;
		}

		return length - start;
	}

	/**
	 * Returns the number of characters in 'text' from start that fit into the maximum width,
	 * measured by Paint.breakText.
	 */
	private int fitByBreakText(Paint paint, String text, int start) {
		int count = paint.breakText(text, start, length, true, maxWidth, measureOut);
		// breakText reports pixels, and they are truncated here, so mode 2 keeps maxWidth
		// unscaled.
		this.accumulatedWidth = (int)measureOut[0];
		return count;
	}

	/**
	 * Returns the shared instance if it is free, else a new one.
	 */
	static TextLines obtain() {
		// A new instance keeps available false, so it counts as taken. Replacing the field means
		// obtain() no longer hands out the busy instance.
		if (instance == null || !instance.available) {
			instance = new TextLines();
			return instance;
		}
		instance.available = false;
		return instance;
	}

	/**
	 * Determines proper number of pages required for the given region dimensions.
	 */
	int countPages(int width, int height) {
		// A region wider than the page is scaled down to pageWidth, keeping its aspect ratio. 2000
		// x 3000 on pageWidth 1000 gives height 1500. With lineHeight 400 that is 3 full slices
		// plus 300 left over, so 4.
		if (width > pageWidth) {
			height = pageWidth * height / width;
		}

		if (height <= minPageHeight) {
			return 1;
		}

		// lineHeight must be nonzero whenever height exceeds minPageHeight.
		int pageCount = height / lineHeight;

		if (height - pageCount * lineHeight > 0) {
			// Add one extra page for the partial slice at the bottom
			pageCount++;
		}

		return pageCount;
	}

	/**
	 * Returns how many leading chars of the text reach the given width less the cut.
	 */
	int findBreakIndex(String text, float width, float cut) {
		int len = text.length();
		float threshold = width - cut;

		// The loop starts at one char, so texts of length 0 or 1 return their length without
		// measuring. Otherwise the result is the first prefix whose width reaches width minus cut.
		for (int i = 1; i < len; i++) {
			if (paint.measureText(text, 0, i) >= threshold) {
				return i;
			}
		}

		return len;
	}

	/**
	 * Clears the laid-out lines and the width cache.
	 */
	void reset() {
		lineNumbers.clear(10000);
		texts.clear(10000);
		breaks.clear(10000);
		// Cached widths belong to the paint they were measured with.
		widthCache.clear();
	}

	boolean isBreak(int index) {
		return breaks.get(index);
	}

	String getPage(int index) {
		return texts.get(index);
	}

	int getLineNumber(int index) {
		return lineNumbers.get(index);
	}

	void configure(ReadableSource source, Paint paint, int mode, int spacing, int viewportWidth, boolean wordWrap) {
		this.source = source;
		this.paint = paint;
		this.mode = mode;
		this.spacing = spacing;
		// Modes other than 2 measure in hundredths, so the limit is scaled as well
		this.maxWidth = mode != 2 ? viewportWidth * 100 : viewportWidth;
		this.wordWrap = wordWrap;
	}

	void paginate()
			throws IOException {
		source.init();
		try {
			String line;
			while ((line = source.readLine()) != null) {
				layoutLine(line, source.getLineNumber());
			}

			// Read after the loop, so it is one more than the number the source reports for its last
			// line.
			lineCount = source.getLineNumber() + 1;
		} finally {
			source.close();
		}
	}

	/**
	 * Breaks the given line into several lines if it's too long for the screen.
	 */
	private void layoutLine(String text, int lineNumber) {
		offset = 0;

		// length is the end index the fit helpers read, so it must be set for each line before
		// measuring.
		length = measured = text.length();

		while (true) {
			measured = mode == 1
					? fitCharsMono(paint, text, offset)
					: mode == 2
							? fitByBreakText(paint, text, offset)
							: fitChars(paint, text, offset);
			// Not even one char fits; take it anyway so the line advances
			if (measured == 0 && offset < length)
				measured = 1;

			// This is also true for an empty line: offset and length are 0 and the fit helpers
			// return 0, so one empty entry is added.
			if (measured == length - offset) {
				// The rest of the line fits — emit it and move to the next line
				if (measured > 0 && text.charAt(0) == BookReader.REPLACEMENT_CHAR && resources != null) {
					layoutImage(text, lineNumber);
				} else {
					lineNumbers.add(lineNumber);
					breaks.add(false);

					if (offset == 0) {
						texts.add(text);
					} else {
						texts.add(text.substring(offset, length));
					}
				}

				return;
			}

			lineBroken = false;

			if (!wordWrap) {
				// Line didn't fit — find the last break point before the cutoff so we don't break mid-word.
				position = offset + measured - 1;
				while (position >= offset) {
					currentChar = text.charAt(position);
					// Break at whitespace
					if (currentChar == ' ' || currentChar == '\t') {
						break;
					}

					if (currentChar == '.' || currentChar == ',' || currentChar == ':' || currentChar == ';') {
						// Don't break next to a digit (e.g., version numbers, decimal separators)
						if (!(position - 1 >= offset && Character.isDigit(text.charAt(position - 1))) &&
								!(position + 1 <= length - 1 && Character.isDigit(text.charAt(position + 1)))) {
							break;
						}
					}

					if (currentChar == '/' || currentChar == '-') {
						// Keep digits on the same line across separators (e.g., dates)
						if (!(position + 1 <= length - 1 && Character.isDigit(text.charAt(position + 1)))) {
							break;
						}
					}

					// A line may break between two CJK characters
					if (mode != 2 && currentChar >= 0x2E80 && AppUtils.isCjkChar(currentChar, true) &&
							position + 1 <= length - 1 && AppUtils.isCjkChar(text.charAt(position + 1), false)) {
						break;
					}

					// Break after the special space characters
					if (currentChar == 0x00A0 || currentChar == 0x2002 || currentChar == 0x2003 ||
							currentChar == 0x2009) {
						break;
					}

					position--;
				}

				// Only split when a break point was found
				if (position >= offset) {
					lineNumbers.add(lineNumber);
					breaks.add(false);
					texts.add(text.substring(offset, position + 1));
					offset = position + 1;
					lineBroken = true;
				}
			}

			// This is reached when wordWrap is set or no break point lies in the piece. The piece
			// is then cut hard after measured chars and flagged as a break.
			if (!lineBroken) {
				lineNumbers.add(lineNumber);
				breaks.add(true);
				texts.add(text.substring(offset, offset + measured));
				offset += measured;
			}
		}
	}

	/**
	 * Inserts an image line into the lists, once for every page slice of the image.
	 * Each entry is the marker line followed by the sample size, the slice count and the slice index.
	 */
	private void layoutImage(String text, int lineNumber) {
		boundsOptions.inJustDecodeBounds = true;

		// Strip the marker prefix to get the image index
		InputStream stream = this.resources.openPageStream(
				Integer.parseInt(text.substring(1)));

		if (stream == null) {
			// Zero sample size, slice count and slice index mark an image that could not be opened
			// or measured.
			lineNumbers.add(lineNumber);
			breaks.add(false);
			texts.add(text + " 0 0 0");
			return;
		}

		try {
			BitmapFactory.decodeStream(stream, null, boundsOptions);
		} finally {
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}

		int inSampleSize;

		if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
			lineNumbers.add(lineNumber);
			breaks.add(false);
			texts.add(text + " 0 0 0");
			return;
		}
		else {
			int w = boundsOptions.outWidth;
			int h = boundsOptions.outHeight;

			// A 3000 x 2000 image on a 1000 x 1500 page gives max(3, 1) = 3, so its layout size is
			// 1000 x 666.
			inSampleSize = (w <= this.pageWidth && h <= this.pageHeight)
					? 1
					: Math.max(
							Math.round((float)w / (float)this.pageWidth),
							Math.round((float)boundsOptions.outHeight / (float)this.pageHeight)
					);

			int iw = boundsOptions.outWidth;
			int ih = boundsOptions.outHeight;

			if (inSampleSize > 1) {
				iw /= inSampleSize;
				ih /= inSampleSize;
			}
			else if (iw < this.pageWidth / 3 && ih < this.pageHeight / 3) {
				iw *= 3;
				ih *= 3;
			}
			else if (iw < this.pageWidth / 2 && ih < this.pageHeight / 2) {
				iw *= 2;
				ih *= 2;
			}

			int pageCount = this.countPages(iw, ih);
			int i = 0;

			while (i < pageCount) {
				lineNumbers.add(lineNumber);
				breaks.add(false);
				// Entry format is the marker line, sample size, slice count and slice index, such
				// as marker + " 3 4 0".
				texts.add(text + " " + inSampleSize + " " + pageCount + " " + i++);
			}
		}
	}

	int measureLine(String text) {
		length = text.length();
		if (mode == 1) {
			fitCharsMono(paint, text, 0);
			// Modes other than 2 measure in hundredths, so the pixel width is the sum divided by
			// 100. The fit helpers stop at maxWidth, so the width covers the text only up to that
			// limit.
			return accumulatedWidth / 100;
		}

		if (mode == 2) {
			fitByBreakText(paint, text, 0);
			return accumulatedWidth;
		}
		else {
			fitChars(paint, text, 0);
			return accumulatedWidth / 100;
		}
	}

	void setPageSize(int pageWidth, int pageHeight, int minPageHeight, int lineHeight) {
		// configure must run first, because the cast uses the configured source, and that source
		// must be a BookReader or null.
		this.resources = (BookReader)source;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.minPageHeight = minPageHeight;
		this.lineHeight = lineHeight;
	}

	/**
	 * Number of laid-out lines.
	 */
	int getCount() {
		return lineNumbers.size();
	}

	TextLines() {
	}

	Paint paint;
	int pageWidth;
}
