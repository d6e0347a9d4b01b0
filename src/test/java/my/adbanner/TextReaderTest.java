package my.adbanner;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	static String story(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) sb.append("Line number ").append(i).append(" of the story.\n");
		return sb.toString();
	}

	@Test
	public void opensTxtAndPages() throws Exception {
		File f = TextReaderHost.write("book.txt", story(400).getBytes("UTF-8"));
		TextViewActivity a = TextReaderHost.open(f, null);
		TextPageView v = a.pageView;
		TextReaderHost.frames(v);
		assertTrue(v.contentOk);
		assertTrue(v.pageCount > 5);
		assertEquals("Line number 0 of the story.", TextReaderHost.pageText(v).get(0));
		a.nextButton.performClick();
		TextReaderHost.frames(v);
		assertEquals(1, v.pageIndex);
		assertEquals("Line number " + v.linesPerPage + " of the story.", TextReaderHost.pageText(v).get(0));
		a.nextButton.performClick();
		TextReaderHost.frames(v);
		a.prevButton.performClick();
		TextReaderHost.frames(v);
		assertEquals(1, v.pageIndex);
	}

	@Test
	public void opensEpub() throws Exception {
		File f = TextReaderHost.write("tiny.epub", TextReaderHost.epub("Tiny Book", "Chapter One", "<p>It was a dark night.</p><p>The end.</p>"));
		TextViewActivity a = TextReaderHost.open(f, null);
		TextPageView v = a.pageView;
		TextReaderHost.frames(v);
		System.out.println("epub: " + v.book + " ok " + v.contentOk + " err " + v.errorState + " lines " + TextReaderHost.pageText(v) + " contents " + v.book.getContents());
	}

	@Test
	public void resumesAtSavedPage() throws Exception {
		File f = TextReaderHost.write("resume.txt", story(400).getBytes("UTF-8"));
		TextViewActivity a = TextReaderHost.open(f, null);
		TextReaderHost.frames(a.pageView);
		a.nextButton.performClick();
		TextReaderHost.frames(a.pageView);
		a.nextButton.performClick();
		TextReaderHost.frames(a.pageView);
		TextReaderHost.controller.pause().stop().destroy();
		System.out.println("lastFiles: " + MainActivity.lastFiles);
		TextViewActivity b = TextReaderHost.open(f, null);
		TextReaderHost.frames(b.pageView);
		System.out.println("resume idx " + b.pageView.pageIndex);
	}

	@Test
	public void searchesText() throws Exception {
		File f = TextReaderHost.write("find.txt", story(400).getBytes("UTF-8"));
		TextViewActivity a = TextReaderHost.open(f, null);
		TextReaderHost.frames(a.pageView);
		MainActivity.searchType = 1;
		a.pageView.showSearchOptions(true);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		System.out.println("search intent " + next);
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		TextReaderHost.idle();
		s.searchInput.setText("number 250");
		s.searchNext(null);
		TextReaderHost.idle();
		System.out.println("search idx " + a.pageView.pageIndex + " first " + TextReaderHost.pageText(a.pageView));
	}

	@Test
	public void scrollingReader() throws Exception {
		File f = TextReaderHost.write("scroll.txt", story(400).getBytes("UTF-8"));
		MainActivity.textPaging |= 0x100000;
		TextRecycleViewActivity r = Robolectric.buildActivity(TextRecycleViewActivity.class, TextReaderHost.intent(TextRecycleViewActivity.class, f, null)).setup().get();
		TextReaderHost.idle();
		System.out.println("scroll: pages " + r.pageCount + " doc " + r.document);
	}

	@Test
	public void fastSeekChapters() throws Exception {
		File f = TextReaderHost.write("fs.txt", story(400).getBytes("UTF-8"));
		TextViewActivity a = TextReaderHost.open(f, null);
		TextReaderHost.frames(a.pageView);
		a.openFileInfo();
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		FSTextActivity fs = Robolectric.buildActivity(FSTextActivity.class, next).setup().get();
		TextReaderHost.idle();
		System.out.println("fst " + fs);
	}
}
