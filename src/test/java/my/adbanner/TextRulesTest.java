package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.graphics.Paint;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules the text reader rests on: charset detection, line breaking, EPUB structure, the end of a book. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
	@Before
	public void setUp() {
		AppHost.prepare();
		MainActivity.initAppState(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).create().get()); // as every screen does first
	}

	static String text(android.view.View v) {
		StringBuilder sb = new StringBuilder(v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + "\n" : "");
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String detect(String name, byte[] data) throws Exception {
		FileTextSource src = new FileTextSource(write(name, data));
		src.setLinkTarget(null);
		return src.getCharset();
	}

	@Test
	public void charsetDetection() throws Exception {
		String korean = "\ud55c\uad6d\uc5b4 \ubb38\uc7a5\uc785\ub2c8\ub2e4. \uc548\ub155\ud558\uc138\uc694. \ub458\uc9f8 \uc904\uc785\ub2c8\ub2e4.\n";
		assertEquals("UTF-8", detect("bom.txt", ("\ufeff" + "plain").getBytes("UTF-8")));
		assertEquals("UTF-16LE", detect("le.txt", ("\ufeff" + korean).getBytes("UTF-16LE")));
		assertEquals("UTF-8", detect("u8.txt", korean.getBytes("UTF-8")));
		assertEquals("EUC-KR", detect("kr.txt", korean.getBytes("EUC-KR")));
		assertEquals(AppUtils.getDefaultCharset(), detect("ascii.txt", "only plain ascii words\n".getBytes("US-ASCII")));
	}

	static List<String> layout(String text, String fits, boolean wordWrap) throws Exception {
		Paint paint = new Paint();
		paint.setTextSize(20);
		TextLines lines = new TextLines();
		FileTextSource src = new FileTextSource(write("layout.txt", text.getBytes("UTF-8")));
		src.setLinkTarget(null); // as resolveIntent does
		lines.configure(src, paint, 0, 0, (int) Math.ceil(paint.measureText(fits)), wordWrap);
		lines.paginate();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lines.getCount(); i++) out.add(lines.getPage(i) + (lines.isBreak(i) ? "|" : ""));
		return out;
	}

	@Test
	public void lineBreaking() throws Exception {
		// a line too long breaks after the last space that fits
		assertEquals("[alpha beta , gamma]", layout("alpha beta gamma\n", "alpha beta g", false).toString());
		// never at a '.' between digits
		assertEquals("[pi is , 3.14159 , exactly]", layout("pi is 3.14159 exactly\n", "pi is 3.14", false).toString());
		// a word with no break point is cut at the width and marked as cut (|)
		assertEquals("[abcdefgh|, ijklmnop]", layout("abcdefghijklmnop\n", "abcdefgh", false).toString());
		// with word wrap off (the option set) every line is cut at the width
		assertEquals("[alpha beta g|, amma]", layout("alpha beta gamma\n", "alpha beta g", true).toString());
		// an empty line stays a line
		assertEquals("[a, , b]", layout("a\n\nb\n", "abc", false).toString());
	}

	@Test(timeout = 60000)
	public void lineNarrowerThanOneCharStillEnds() throws Exception {
		// before the view has a width not even one char fits: each char takes a line of its own
		assertEquals("[a|, b|, c]", layout("abc\n", "", false).toString());
	}

	@Test
	public void missingImageKeepsLinesInStep() throws Exception {
		MainActivity.textOptions |= 32768; // pictures shown in the text
		BookReader book = new BookReader(write("gone.epub", epub("Pics", "One", "<p>Before.</p><p><img src=\"gone.png\"/></p><p>After.</p>")), AppHost.prepare(), -1);
		Paint paint = new Paint();
		paint.setTextSize(20);
		TextLines lines = new TextLines();
		lines.configure(book, paint, 0, 0, 1000, false);
		lines.setPageSize(1000, 1000, 0, 20);
		lines.paginate();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lines.getCount(); i++) out.add(lines.getPage(i));
		// the image that cannot be opened takes one line, marked "0 0 0", and the text after it stays
		assertEquals("After.", out.get(out.size() - 1));
		assertTrue(out.get(out.size() - 2).endsWith(" 0 0 0"));
	}

	@Test
	public void epubStructure() throws Exception {
		BookReader book = new BookReader(write("s.epub", epub("Spine", "First", "<p>One.</p>", "Second", "<p>Two.</p>", "Third", "<p>Three.</p>")), AppHost.prepare(), -1);
		// the NCX gives the contents (depth, title, href); the OPF spine the chapter order
		assertEquals("[0\tFirst\ttext/c0.xhtml, 0\tSecond\ttext/c1.xhtml, 0\tThird\ttext/c2.xhtml]", book.getContents().toString());
		assertEquals("[First, One.]", chapter(book));
		assertFalse(book.previous());
		assertTrue(book.next());
		assertEquals("[Second, Two.]", chapter(book));
		assertTrue(book.gotoChapterIndex("2"));
		assertEquals("[Third, Three.]", chapter(book));
		assertFalse(book.next());
	}

	static String chapter(BookReader book) throws Exception {
		book.init();
		List<String> lines = new ArrayList<>();
		for (String l; (l = book.readLine()) != null; ) lines.add(l);
		return lines.toString();
	}

	@Test
	public void nextOnLastPageAsksToClose() throws Exception {
		TextViewActivity a = open(write("short.txt", "Just one page.\n".getBytes("UTF-8")), null);
		frames(a.pageView);
		a.nextButton.performClick();
		idle();
		assertTrue(a.pageView.busy);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(app.resources.ResourceIds.islast)));
	}

	@Test
	public void backOnTheCloseFileDialogKeepsTheReaderWorking() throws Exception {
		AppHost.prepare().getSharedPreferences("guelga-pref", 0).edit().putInt("showdelete2", 1).commit(); // the dialog that offers to delete the file
		TextViewActivity a = open(write("end.txt", "Just one page.\n".getBytes("UTF-8")), null);
		frames(a.pageView);
		a.nextButton.performClick();
		idle();
		android.app.Dialog first = ShadowDialog.getLatestDialog();
		first.cancel(); // Back: stay in the book
		idle();
		a.nextButton.performClick();
		idle();
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
