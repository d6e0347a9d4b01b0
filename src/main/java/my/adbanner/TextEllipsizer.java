package my.adbanner;

import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;

import app.resources.ResourceIds;

import java.util.Locale;

/** 한 줄 보여줄 수 있는 텍스트를 잘라주는 역할을 하는 클래스 */
public class TextEllipsizer {
	/** 해당 언어로 말줄임 클래스를 생성해줌 */
	static TextEllipsizer forLocale(Locale locale) {
		String lang = locale.getLanguage();
		if (lang.equals(Locale.CHINESE.getLanguage())) {
			return new TextEllipsizer(new ChineseCharClassifier());
		} else if (lang.equals(Locale.JAPANESE.getLanguage())) {
			return new TextEllipsizer(new JapaneseCharClassifier());
		} else if (isLatinLanguage(lang)) {
			return new TextEllipsizer(new LatinCharClassifier());
		} else {
			return new TextEllipsizer(new DefaultCharClassifier());
		}
	}
	/** Latin 언어인지 판별 */
	public static boolean isLatinLanguage(String lang) {
		// Matches language codes case-insensitively; any language not listed gets the default
		// classifier.
		return  lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) ||
				lang.equalsIgnoreCase("da") || // Danish
				lang.equalsIgnoreCase("nl") || // Dutch
				lang.equalsIgnoreCase(Locale.FRENCH.getLanguage()) ||
				lang.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ||
				lang.equalsIgnoreCase("fi") || // Finnish
				lang.equalsIgnoreCase("is") || // Icelandic
				lang.equalsIgnoreCase("ga") || // Irish
				lang.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ||
				lang.equalsIgnoreCase("es") || // Spanish
				lang.equalsIgnoreCase("no") || // Norwegian Bokmål
				lang.equalsIgnoreCase("pt");   // Portuguese
	}

	char currentChar;
	int currentWidth;
	int index, length;
	/**
	 * These scan fields are shared by every measuring method, so one instance must not be used by
	 * two threads at once.
	 */
	char charBuffer[] = new char[1];
	Integer cachedWidth;
	/**
	 * Caches widths per character, but only for ASCII and characters the classifier accepts; every
	 * other character uses fallbackWidth.
	 */
	SparseArray widthCache = new SparseArray();
	CharClassifier charFilter;
	int ellipsisWidth, fallbackWidth, gapWidth;
	Paint paint;
	StringBuilder reverseBuffer = new StringBuilder();
	
	/** 문자 판별기를 지정하여 생성 */
	private TextEllipsizer(CharClassifier charFilter) {
		this.charFilter = charFilter;
	}
	/** 해당 언어의 샘플 문자열의 폭을 측정 */
	static int measureSampleWidth(Context context, Paint paint)
	{
		// 한국어 샘플은 '가'를 사용
		String lang = AppUtils.getAppLocale().getLanguage();
		String sample;
		if (lang.equals(Locale.KOREAN.getLanguage()) ||
			lang.equals(Locale.ENGLISH.getLanguage()))
			sample = "\uac00";
		else if ("TH".equalsIgnoreCase(lang))
			sample = "\u0e01";
		else if ("RU".equalsIgnoreCase(lang) || "VI".equalsIgnoreCase(lang))
			sample = "\u00C9";
		else
			sample = context.getString(ResourceIds.a);
		// Widths are kept in hundredths of a pixel, truncated to int; 12.345 px becomes 1234.
		return (int) (paint.measureText(sample) * 100f);
	}
	/**
	 * 문자열을 지정한 폭으로 ellipsize
	 * @param str 보여질 문자열
	 * @param pixels 보여질 총 폭 (100배 단위)
	 * @param showEllipsis 잘린 뒤에 "..."을 붙일지 여부
	 * @return 처리된 문자열
	 */
	private String truncateText(String str, int pixels, boolean showEllipsis) {
		// A single-character string comes back unchanged for any nonzero width, because the last
		// character never triggers truncation.
		if (pixels == 0) return "";
		currentWidth = 0;
		length = str.length();
		for (index=0; index<length; index++) {
			currentChar = str.charAt(index);
			if ((currentChar >= 0 && currentChar < 128) || charFilter.isWide(currentChar))
			{
				cachedWidth = (Integer) widthCache.get(currentChar);
				if (cachedWidth == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer,0,1)*100);
					widthCache.put(currentChar,cachedWidth);
				}
			}
			else
			{
				// 그 밖의 문자는 샘플 문자의 폭으로 처리
				cachedWidth = fallbackWidth;
			}
			currentWidth += cachedWidth;

			// 맨 뒷 글자에서 말줄임 처리 방지
			if (showEllipsis) {
				// Keeps going while the text plus room for "..." still fits. On overflow at index
				// i, characters 0..i-1 are kept and "..." is appended; overflow on the first
				// character yields "".
				if (currentWidth + ellipsisWidth < pixels
						|| length-index<=1) continue;
			} else if (currentWidth < pixels
						|| length-index<=1) continue;
			if (index == 0) str = "";
			else if (showEllipsis) str = str.substring(0,index) + "...";
			else str = str.substring(0,index);
			break;
		}
		return str;
	}
	/**
	 * 문자열을 지정한 폭으로 가운데를 줄이고 앞뒤를 남김
	 * @param str 보여질 문자열
	 * @param pixels 보여질 총 폭 (100배 단위)
	 * @return 처리된 문자열
	 */
	private String truncateMiddle(String str, int pixels) {
		if (pixels == 0) return "";
		currentWidth = 0;
		length = str.length();
		int lastIndex = length -1;
		for (index=0; index<length; index++) {
			currentChar = str.charAt(index);
			if ((currentChar >= 0 && currentChar < 128) || charFilter.isWide(currentChar))
			{
				cachedWidth = (Integer) widthCache.get(currentChar);
				if (cachedWidth == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer,0,1)*100);
					widthCache.put(currentChar,cachedWidth);
				}
			}
			else
			{
				// 그 밖의 문자는 샘플 문자의 폭으로 처리
				cachedWidth = fallbackWidth;
			}
			currentWidth += cachedWidth;
			// Overflow is checked after each front character and again after its mirrored back
			// character. For "abcdefgh" with overflow when adding 'c', the result is "ab...gh".
			if (currentWidth + ellipsisWidth >= pixels)
			{
				// overflown
				if (index == 0)
				{
					str = "";
				} else
				{
					StringBuilder sb = new StringBuilder();
					sb.append(str.substring(0,index));
					sb.append("...");
					sb.append(str.substring(lastIndex,length));
					str = sb.toString();
				}
			}
			else
			{
				int frontIndex = index;
				int backIndex = length-index-2;
				// 앞쪽 글자와 대칭되는 뒤쪽 글자의 폭도 더함
				lastIndex = length-index-1;
				if (lastIndex > frontIndex) {
					currentChar = str.charAt(lastIndex);
					if ((currentChar >= 0 && currentChar < 128) || charFilter.isWide(currentChar))
					{
						cachedWidth = (Integer) widthCache.get(currentChar);
						if (cachedWidth == null) {
							charBuffer[0] = currentChar;
							cachedWidth = (int) (paint.measureText(charBuffer,0,1)*100);
							widthCache.put(currentChar,cachedWidth);
						}
					}
					else
					{
						// 그 밖의 문자는 샘플 문자의 폭으로 처리
						cachedWidth = fallbackWidth;
					}
					currentWidth += cachedWidth;
				}

				// The two ends have met, so every character is counted; if the total fits without
				// "...", the whole string is returned.
				if (frontIndex == lastIndex || frontIndex == backIndex)
				{
					if (currentWidth <= pixels) break;
				}

				if (currentWidth + ellipsisWidth < pixels)
				{
					continue;
				}
				if (index == 0)
				{
					str = "";
				} else
				{
					StringBuilder sb = new StringBuilder();
					sb.append(str.substring(0,index));
					sb.append("...");
					sb.append(str.substring(lastIndex,length));
					str = sb.toString();
				}
			}
			break;
		}
		return str;
	}
	/** Truncator 설정 */
	void init(Context context, Paint paint) {
		this.paint = paint;
		this.fallbackWidth = measureSampleWidth(context, paint);
		this.ellipsisWidth = (int) (this.paint.measureText("...")*100);
		this.gapWidth = (int) (this.paint.measureText("   ")*100);
	}
	/**
	 * 실제 보여지는 폭을 측정
	 * @param content 텍스트 표시할 문자열
	 */
	int measureWidth(String content) {
		currentWidth = 0;
		length = content.length();
		for (index=0; index<length; index++) {
			currentChar = content.charAt(index);
			if ((currentChar >= 0 && currentChar < 128) || charFilter.isWide(currentChar))
			{
				cachedWidth = (Integer) widthCache.get(currentChar);
				if (cachedWidth == null) {
					charBuffer[0] = currentChar;
					cachedWidth = (int) (paint.measureText(charBuffer,0,1)*100);
					widthCache.put(currentChar,cachedWidth);
				}
			}
			else
			{
				// 그 밖의 문자는 샘플 문자의 폭으로 처리
				cachedWidth = fallbackWidth;
			}
			currentWidth += cachedWidth;
		}
		return currentWidth;
	}

	/**
	 * 한 줄에 보여줄 문자열을 구성
	 * @param header 헤더, null이면 생략
	 * @param subheader 서브헤더, null 불가
	 * @param content 본문
	 * @param width 보여줄 줄의 폭
	 */
	String buildLine(String header, String subheader, String content, int width) {
		if (content == null) return "";
		// Width is given in pixels and scaled by 100 to match the measured widths.
		int lineWidth = width * 100;
		// gapWidth is the width of the three spaces joined between header and content.
		int headerWidth = ((header != null)? measureWidth(header) + gapWidth:0);
		// subheader is not part of the returned line; it only reserves width, and it must not be
		// null because measureWidth reads its length. contentWidth can go negative when header and
		// subheader are wider than the line.
		int subheaderWidth = measureWidth(subheader) + gapWidth;
		int contentWidth = lineWidth - (headerWidth + subheaderWidth);
		if ((MainActivity.recentFileFlags & 0x800)!=0 || (MainActivity.recentFileFlags & 0x20000) != 0)
		{
			reverseBuffer.setLength(0);
			reverseBuffer.append(content);
			// 길이 측정을 위해 앞에서부터 루프를 돌기 때문에
			// 본문 콘텐츠는 반드시 반전시켜서 전달하는 것이 필요
			String s = truncateText(reverseBuffer.reverse().toString(), contentWidth, true);
			// 잘려진 텍스트는 다시 반전시켜주어야 원래대로 복원
			reverseBuffer.setLength(0);
			reverseBuffer.append(s);
			// Now return which reversed text
			if (header!=null)
				return header + "   " + reverseBuffer.reverse().toString();
			else
				return reverseBuffer.reverse().toString();
		}
		else
		{
			if((MainActivity.recentFileFlags & 0x1000) != 0)
			{
				content = truncateMiddle(content, contentWidth);
				if (header!=null)
				{
					content = header +  "   " + content;
				}
			}
			else
			{
				// always left to right
				if (header!=null)
				{
					content = truncateText(content, contentWidth, (MainActivity.recentFileFlags & 0x2000) != 0);
					content = header +  "   " + content;
				}
				else
				{
					content = truncateText(content, contentWidth, (MainActivity.recentFileFlags & 0x2000) != 0);
				}
			}
		}
		return content;
	}
	/** 언어별 문자 처리 클래스 */
	interface CharClassifier {
		boolean isWide(char ch);
	}
	static class ChineseCharClassifier implements CharClassifier {
		@Override
		public boolean isWide(char ch) {
			// Treats CJK symbols and punctuation plus halfwidth and fullwidth forms as measurable.
			return (ch >= 0x3000 && ch <= 0x303f) ||
					(ch >= 0xff00 && ch <= 0xffef);
		}
	}
	static class DefaultCharClassifier implements CharClassifier {
		@Override public boolean isWide(char ch) { return false; }
	}
	static class JapaneseCharClassifier implements CharClassifier {
		@Override
		public boolean isWide(char ch) {
			// Same as Chinese, but also covers Hiragana and Katakana up to 0x30ff.
			return (ch >= 0x3000 && ch <= 0x30ff) ||
					(ch >= 0xff00 && ch <= 0xffef);
		}
	}
	static class LatinCharClassifier implements CharClassifier {
		@Override
		public boolean isWide(char ch) {
			// Covers Latin-1 from NBSP through Latin Extended-B, and part of Latin Extended
			// Additional.
			return (ch >= 0xa0 && ch <= 0x24f) ||
					(ch >= 0x1e02 && ch <= 0x1ef3);
		}
	}
}
