/*
 * Applies a reader's display settings to a text page view and formats them back as short labels:
 * background and text colors, typeface, text size, line spacing, letter width and padding. Most
 * setters change one value and pass the others, read back from the text paint and padding, to
 * applyTextStyle, so the current settings are kept. Text colors are also given to the book when it
 * is a BookReader. With option flag 0x1000000 set, the status paint and page bitmap take the text
 * color, otherwise the header color. getLastInfo builds a tab-separated record of the open book's
 * location and progress.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.DimenIds;

public class TextViewView extends TextPageView
{
	static int spacingUnit;

	/**
	 * A fixed-size list from Arrays.asList: items can be replaced but not added or removed.
	 */
	public static List fontCharsets = Arrays.asList(new String[] {
		org.mozilla.universalchardet.Constants.CHARSET_UTF_8,
		org.mozilla.universalchardet.Constants.CHARSET_EUC_KR,
		org.mozilla.universalchardet.Constants.CHARSET_SHIFT_JIS,
		org.mozilla.universalchardet.Constants.CHARSET_EUC_JP,
		org.mozilla.universalchardet.Constants.CHARSET_GB18030,
		org.mozilla.universalchardet.Constants.CHARSET_BIG5,
		org.mozilla.universalchardet.Constants.CHARSET_WINDOWS_1252,
		org.mozilla.universalchardet.Constants.CHARSET_WINDOWS_1251,
		org.mozilla.universalchardet.Constants.CHARSET_UTF_16LE,
		"ISO-8859-1"
	});

	/**
	 * Holds the last background spec in the form setHexColor parses: either "hsv#" or a
	 * one-character prefix, followed by hex digits.
	 */
	String colorSpec;

	/**
	 * Shows x as a percent and appends the reader's own progress for x only when the two differ.
	 * For example, x=40 with progress 38.7 truncates to 38 and gives "40%/(38%)".
	 */
	static String formatPercent(ReadableSource reader, int x) {
         int progress = (int)reader.getProgress(x);
         if (x == progress) return String.valueOf(x) + "%";
         return x + "%/(" + progress + "%)";
	}

	/**
	 * Scales the spacing by 10/9 or 9/10, so a step up undoes a step down. For example, 1.8
	 * becomes 2.0 up or 1.62 down. The pen font stores its spacing at 9/10, and the other font
	 * setters use the step up to convert it back.
	 */
	float lineSpaceStep(boolean increase) {
	      if (increase) return 10*lineSpacing/9;
	      return 9*lineSpacing/10;
	}

	// With 0x1000000 set in the option flags the header follows the text color.
	void refreshColor() {
	
		int color = (0x1000000 & MainActivity.optionFlags) == 0? getHeaderColor(): textPaint.getColor();
		statusPaint.setColor(color);
		// The page bitmap gets the same color as the status paint, so the header and the page
		// image match.
		loadPageBitmap(color);
		invalidate();
	}

	/**
	 * The hex is parsed as a long because eight ARGB digits such as "ff202020" exceed the int
	 * range for Integer.parseInt. The cast back to int keeps the bits. Input that is not hex
	 * throws NumberFormatException. When doInvalidate is false, the caller can redraw once after
	 * more changes.
	 */
	void setHexColor(int textColor, String strColor, boolean doInvalidate)
	{
			colorSpec = strColor;
			int len = strColor.startsWith("hsv#") ? 4 : 1;
			int bgColor = (int)Long.parseLong(strColor.substring(len), 16);
			setBackgroundColor(bgColor);
			textPaint.setColor(textColor);
			// drawOffsets ends up holding the background's hue, saturation and value, the same
			// array that setHsvColor fills.
			Color.colorToHSV(bgColor, drawOffsets);
			if (book instanceof BookReader) ((BookReader)book).setTextColor(textColor);
			int backColor = ((0x1000000 & MainActivity.optionFlags) == 0? getHeaderColor(): textColor);

				statusPaint.setColor(backColor);
				loadPageBitmap(backColor);
				if (doInvalidate) invalidate();
	}

	/**
	 * Changes only the text color. The status paint and bitmap follow only when flag 0x1000000 is
	 * set, otherwise they keep the header color.
	 */
	void setRgbColor(int red, int green, int blue)
	{
				int color = Color.rgb(red, green, blue);
				textPaint.setColor(color);
				if (book instanceof BookReader) ((BookReader)book).setTextColor(color);
				if ((0x1000000 & MainActivity.optionFlags) != 0) {
				   statusPaint.setColor(color);
				   loadPageBitmap(color);
				}
				invalidate();
	}

	/**
	 * With splitRgb false, r is the hue in degrees and g and b are saturation and value in
	 * percent. For example, (120, 50, 100) gives HSV 120, 0.5, 1.0. The resulting color is stored
	 * as "hsv#" plus hex, which setHexColor reads back by skipping four characters.
	 */
	void setHsvColor(int textColor, int r, int g, int b, boolean splitRgb)
	{
		int c = 0;
		if (splitRgb) {
			c = Color.rgb(r, g, b);
			Color.colorToHSV(c, drawOffsets);
		}
		else {
			drawOffsets[0] = r;
			drawOffsets[1] = g / 100.0f;
			drawOffsets[2] = b / 100.0f;
			c = Color.HSVToColor(drawOffsets);
		}
		colorSpec = "hsv#"+Integer.toHexString(c);
		setBackgroundColor(c);
		textPaint.setColor(textColor);
		int backColor = (0x1000000 & MainActivity.optionFlags) == 0? getHeaderColor(): textColor;
			statusPaint.setColor(backColor);
			loadPageBitmap(backColor);
			invalidate();
	}

	/**
	 * Uses the same percent mapping as setHsvColor, but with a fresh array, so drawOffsets keeps
	 * the background's HSV.
	 */
	void setRgbOrHsvColor(int first, int second, int third, boolean doRgbSetting)
	{
			int col;
			if (doRgbSetting) col = Color.rgb(first, second, third);
			else col = Color.HSVToColor(new float[]{first,second/100.0f,third/100.0f});
			textPaint.setColor(col);
			if (book instanceof BookReader) ((BookReader)book).setTextColor(col);
			if ((0x1000000 & MainActivity.optionFlags) != 0) {
			    statusPaint.setColor(col);
			    loadPageBitmap(col);
			}
			invalidate();
	}

	/**
	 * bookTitle keeps the font file path. An empty name selects the default typeface, and a file
	 * that fails to load shows a toast and falls back to the default.
	 */
	void setFontFile(String name)
	{
		bookTitle = name;
		try {
			customTypeface = name.length() > 0? Typeface.createFromFile(bookTitle): defaultTypeface;
		}
		catch (Exception e) {
			Toast.makeText(activity, ResourceIds.fontloadfail, Toast.LENGTH_SHORT).show();
			customTypeface = defaultTypeface;
		}
		// Relayout happens only on an actual typeface change. Leaving the pen font takes 8 off the
		// size and steps the spacing back up.
		if (textPaint.getTypeface() != customTypeface) {
			embedName = null;
			// the pen font is drawn 8 units larger with its own line spacing
			applyTextStyle(customTypeface,
				textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
				textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	void setFontByName(String name)
	{
		bookTitle = "";
			Typeface local = textPaint.getTypeface();
			if (local != fontMap.get(name)) {
				embedName = name;
				applyTextStyle(
					local == boldTypeface? fontMap.get(name): fontMap.get(name),
					textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
					textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
					getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
			}
	}
	
	/**
	 * The colors are set without a redraw, because applyTextStyle runs at the end. Typefaces are
	 * created on first use and cached in fields, so later font setters compare against the same
	 * instances.
	 */
	void restoreSettings(ReadableSource book, int paddingLeft, int textColor, String strColor,
		float textSize, float letterScale, float lineSpacingVal, String typefaceName,
		int padLeft, int padTop, boolean bold, boolean italic, boolean dropShadow, boolean underline, Window win)
	{

		applyFontSettings(book, paddingLeft, win, typefaceName);
		setHexColor(textColor, strColor, false);
		activity.updateArrowIcons();
		setBoldText(bold, false);
		setItalic(italic, false);
		setShadow(dropShadow, textSize);
		setUnderline(underline);
		Typeface currentTypeface;
		if (typefaceName.startsWith("embed")) {
			activity.charsetMode = 3;
			// A name such as "embedAbc" leaves "Abc" as embedName. A bare "embed" keeps the
			// existing embedName.
			if (typefaceName.length() > 5) embedName = typefaceName.substring(5);
			currentTypeface = this.getDefaultFont();
		}
		else if (typefaceName.startsWith("custom") && customTypeface != null) {
			currentTypeface = customTypeface;
		}
		else {
			if ("serif".equals(typefaceName)) {
				if (serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, 0);
				currentTypeface = serifTypeface;
			}
			else if ("mono".equals(typefaceName)) {
				if (monoTypeface == null) monoTypeface = Typeface.create(Typeface.MONOSPACE, 0);
				currentTypeface = monoTypeface;
			}
			else if ("pen".equals(typefaceName)) {
				if (boldTypeface == null) boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumBrush.ttf");
				currentTypeface = boldTypeface;
			}
			else if ("hui".equals(typefaceName)) {
				if (fontDefaultJp == null) fontDefaultJp = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
				currentTypeface = fontDefaultJp;
			}
			else {
				if (sansTypeface == null) sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0);
				currentTypeface = sansTypeface;
			}
		}
		applyTextStyle(currentTypeface, textSize, lineSpacingVal, padLeft, padTop, letterScale, false);
	}

	void setMonoFont()
	{
		bookTitle = "";
		if (textPaint.getTypeface() != monoTypeface) {
			embedName = null;
			applyTextStyle(monoTypeface, textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
				textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	void setHuiFont()
	{
		bookTitle = "";
		if (textPaint.getTypeface() != fontDefaultJp) {
			embedName = null;
			applyTextStyle(fontDefaultJp, textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
				textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	/**
	 * The change is relative and is clamped between 2 dp and the padding_max dimension. For
	 * example, at density 2, padding 10 with a request of -8 gives 2, which is raised to 4.
	 */
	void setLeftPadding(int reqPadding)
	{
		int newPadding = getPaddingLeft() + reqPadding;
		newPadding = Math.max((int)(2*TextViewActivity.density), Math.min(newPadding, activity.getResources().getDimensionPixelSize(DimenIds.padding_max)));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing,
			newPadding, getPaddingTop(), textPaint.getTextScaleX(), true);
	}

	void setTopPadding(int n)
	{
		int paddingTop = getPaddingTop() + n;
		paddingTop = Math.max((int)(2*TextViewActivity.density), Math.min(paddingTop, activity.getResources().getDimensionPixelSize(DimenIds.padding_max)));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), lineSpacing,
			getPaddingLeft(), paddingTop, textPaint.getTextScaleX(), true);
	}

	/**
	 * Unless dirty is set, the pen font is drawn 8 larger with spacing stepped down by 9/10. This
	 * is the inverse of what the other font setters apply when leaving it.
	 */
	void setPenFont()
	{
		bookTitle = "";
		if (textPaint.getTypeface() != boldTypeface) {
			embedName = null;
			applyTextStyle(boldTypeface,
				dirty? textPaint.getTextSize(): textPaint.getTextSize()+8,
				dirty? lineSpacing: lineSpaceStep(false),
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	/**
	 * The size moves by steps times fontStyle and is clamped between borderWidth and dpi. For
	 * example, 30 with 2 steps of 2 becomes 34 when inside those bounds.
	 */
	void adjustTextSize(int steps)
	{
		float t = Math.max(borderWidth, Math.min(textPaint.getTextSize() + steps * fontStyle, dpi));
		applyTextStyle(textPaint.getTypeface(), t, lineSpacing, getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
	}

	void setSerifFont()
	{
		bookTitle = "";
		if (textPaint.getTypeface() != serifTypeface) {
			embedName = null;
			applyTextStyle(serifTypeface, textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
				textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	void setBookmark(int level, String name)
	{
		this.batteryLevel = level;
		this.chapterName = name;
	}

	/**
	 * Spacing is handled as a whole percent to avoid float drift. The pen font steps by 9 within
	 * 90..315, which is 9/10 of the others' steps of 10 within 100..350. For example, 1.5 becomes
	 * 150, then 160, giving 1.6.
	 */
	void adjustLineSpace(boolean i)
	{
		float m = Math.round(100 * lineSpacing);
		float s = textPaint.getTypeface() == boldTypeface?
			Math.max(90, Math.min(m + (i? 9: -9), 315)):
			Math.max(100, Math.min(m + (i? 10: -10), 350));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(), s/100,
			getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
	}

	void setSansFont()
	{
		bookTitle = "";
		if (textPaint.getTypeface() != sansTypeface) {
			embedName = null;
			applyTextStyle(sansTypeface, textPaint.getTypeface() == boldTypeface? textPaint.getTextSize()-8: textPaint.getTextSize(),
				textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing,
				getPaddingLeft(), getPaddingTop(), textPaint.getTextScaleX(), true);
		}
	}

	/**
	 * Width is handled as a whole percent clamped to 50..150. For example, scale 1.0 with d 0.05
	 * gives 105, so 1.05.
	 */
	void adjustLetterWidth(float d)
	{
		int t = Math.max(50, Math.min(Math.round(100 * textPaint.getTextScaleX()) + Math.round(100 * d), 150));
		applyTextStyle(textPaint.getTypeface(), textPaint.getTextSize(),
			lineSpacing, getPaddingLeft(), getPaddingTop(), t/100.0f, true);
	}

	public TextViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * dirty picks the serif font. Otherwise the same asset font as "hui" is used, loaded on first
	 * call.
	 */
	Typeface getDefaultFont()
	{
		if (dirty) {
			if (serifTypeface == null) serifTypeface = Typeface.create(Typeface.SERIF, 0);
			return serifTypeface;
		}
		else {
			if (fontDefaultJp == null) fontDefaultJp = Typeface.createFromAsset(activity.getAssets(), "fonts/NanumMyeongjo.ttf");
			return fontDefaultJp;
		}
	}

	/**
	 * Top padding is converted to dp and gets a "+" only when positive, so 0 shows as "0".
	 */
	String getHPadding()
	{
		int padding = (int)(getPaddingTop()/TextViewActivity.density);
		return padding > 0? "+"+padding: String.valueOf(padding);
	}

	/**
	 * Returns null when there is no book or URI. A missing local file also returns null unless it
	 * is a server path. With hasFocusFlag set, a missing server-path file also has its bookmarks
	 * removed before returning null. The fields are path, line, the charset or "-", the percent
	 * and the chapter.
	 */
	String getLastInfo()
	{
		if (book != null) {
			Uri uri = book.getUri();
			String line = getFileLine();
			if (uri != null) {
				String path;
				if ("file".equals(uri.getScheme())) {
					path = uri.getPath();
					if (!new File(path).exists()) {
						if (!PathUtil.isServerPath(activity, path)) return null;
						if (hasFocusFlag) {
							MainActivity.removeBookmarks(activity.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), path, false);
							return null;
						}
					}
				}
				else {
					path = uri.toString();
				}
				String currentChapter = book.getCurrentChapter();
				String lastbook;
				if (book.getMode() != 1) {
					int nPages = getPageCount();
					int nCurPage = getCurrentPage() + 1;
					// nPages of 0 is guarded to avoid integer division by zero. For example, page
					// index 4 of 10 gives 5*100/10 = 50.
					String percent = nPages == 0? String.valueOf(0):
						formatPercent(book, nCurPage*100/nPages);
					lastbook = path + "\t" +
						line + "\t" +
						(book.getProgressTotal() == 1? book.getCharset() + "\t":
						"-\t") +
						percent;
					if (currentChapter != null) lastbook = lastbook + "\t" + currentChapter;
				}
				else {
					// In mode 1 the percent is fixed at 100, and the chapter is appended even when
					// it is null.
					lastbook = path + "\t" + line + "\t-\t" + formatPercent(book, 100) + "\t" + currentChapter;
				}
				return lastbook;
			}
		}
		return null;
	}

	/**
	 * The pen font's extra 8 is removed before dividing by columnCount. The remainder becomes one
	 * decimal digit. For example, 45 with 4 columns gives whole 11 and remainder 1, so 10*1/4 = 2,
	 * shown as "+11.2".
	 */
	String getMyFontSize()
	{
		int size = (int)textPaint.getTextSize();
		if (textPaint.getTypeface() == boldTypeface) size = size-8;
		int whole = size/columnCount;
		int fraction = size%columnCount; 
		return fraction > 0?
			"+"+whole+"."+(10*fraction/TextPageView.columnCount):
			"+"+whole;
	}

	String getMyLetterWidth()
	{
		return (Math.round(100 * textPaint.getTextScaleX())) + "%";
	}

	/**
	 * Shows the spacing above 1.0 as a percent, after undoing the pen scaling. For example, 1.5
	 * gives (1500-1000)/10 = 50, shown as "50%".
	 */
	String getMyLineSpace()
	{
		float spacing = textPaint.getTypeface() == boldTypeface? lineSpaceStep(true): lineSpacing;
		return Math.round((1000*spacing - 1000)/10f) + "%";
	}

	/**
	 * Left padding is shown in dp, with a "+" only when positive.
	 */
	String getMyPadding()
	{
		int padding = (int)(getPaddingLeft()/TextViewActivity.density);
		return padding > 0? "+"+padding: String.valueOf(padding);
	}
}
