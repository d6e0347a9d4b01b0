/*
 * Drives the text reader end to end under Robolectric. Most tests open a file (plain text, EPUB,
 * ZIP or another charset) through the TextReaderHost helpers. They step the page view with frames
 * or waitFor and check what it shows through pageText and TextPageView fields. Screens that the
 * reader starts, such as search, fast seek, font and colour setup, the editor and the lock screen,
 * are taken from the next started intent and built with start, so the chain of activities runs as
 * it does in use. Options shared between screens live in static MainActivity fields, which is why
 * setUp resets panelState before each test.
 */
package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The text reader's jobs, each started as MainActivity.startTextViewer starts the reader. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {
	@Before
	public void setUp() {
		AppHost.prepare();
		MainActivity.panelState = 0; // the fast-seek panel a fresh start has (kept only in memory)
	}

	@Test
	public void opensTxtAndTurnsPages() throws Exception {
		TextViewActivity a = open(write("book.txt", story(400).getBytes("UTF-8")), null);
		TextPageView v = a.pageView;
		frames(v);
		// More than five pages are needed so that the two forward turns and the step back stay
		// inside the book.
		assertTrue(v.pageCount > 5);
		assertEquals("Line number 0 of the story.", pageText(v).get(0));
		a.nextButton.performClick();
		frames(v);
		a.nextButton.performClick();
		frames(v);
		assertEquals(2, v.pageIndex);
		assertEquals("Line number " + 2 * v.linesPerPage + " of the story.", pageText(v).get(0));
		a.prevButton.performClick();
		frames(v);
		assertEquals(1, v.pageIndex);
	}

	@Test
	public void backwardCurlLeavesNoPieceOfTheNextPage() throws Exception {
		TextViewActivity a = open(write("curl.txt", story(400).getBytes("UTF-8")), null);
		assertEquals("curl", PrefActivity.aniTypeName(MainActivity.textPaging)); // the default page turn
		TextPageView v = a.pageView;
		frames(v);
		// A turn forward and then back, so page 0 is reached by a backward curl.
		a.nextButton.performClick();
		frames(v);
		a.prevButton.performClick();
		frames(v);
		// page 0 at rest: the curl's front, where the next page is drawn, is clipped to nothing inside the view
		android.graphics.RectF front = new android.graphics.RectF();
		// The Canvas override stores the bounds of each clip path; computeBounds overwrites front
		// each time, so only the last clip made during the draw is left to check.
		v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean clipPath(android.graphics.Path path) {
				path.computeBounds(front, true);
				return super.clipPath(path);
			}
		});
		assertEquals(0, v.pageIndex);
		// A left edge at or beyond the view width puts the clip wholly to the right of the view,
		// so none of the next page shows. The bounds are printed if it fails.
		assertTrue(front.toString(), front.left >= v.getWidth());
	}

	@Test
	public void opensEpubChapterAndNextChapter() throws Exception {
		TextViewActivity a = open(write("tiny.epub", epub("Tiny", "Chapter One", "<p>It was a dark night.</p>", "Chapter Two", "<p>Morning came.</p>")), null);
		frames(a.pageView);
		// An EPUB is read through BookReader, and the page shows the chapter title line before the
		// chapter text.
		assertTrue(a.pageView.book instanceof BookReader);
		assertEquals("[Chapter One, It was a dark night.]", pageText(a.pageView).toString());
		a.nextButton.performClick();
		// The next chapter is awaited rather than checked after a fixed number of frames.
		waitFor(() -> pageText(a.pageView).contains("Morning came."));
	}

	/** A chapter whose text ends with the object replacement character (U+FFFC) still opens. */
	@Test
	public void epubChapterEndingWithObjectCharacterOpens() throws Exception {
		TextViewActivity a = open(write("obj.epub", epub("Obj", "Chapter One", "Figure \ufffc")), null);
		frames(a.pageView);
		assertEquals("[Chapter One, Figure]", pageText(a.pageView).toString());
	}

	@Test
	public void opensTextInsideZipPartByPart() throws Exception {
		TextViewActivity a = open(write("parts.zip", zip("a.txt", "Alpha part.\n", "b.txt", "Beta part.\n")), null);
		frames(a.pageView);
		// Only the first ZIP entry is on the page; the next button moves on to the entry b.txt.
		assertEquals("[Alpha part.]", pageText(a.pageView).toString());
		a.nextButton.performClick();
		waitFor(() -> pageText(a.pageView).contains("Beta part."));
	}

	@Test
	public void reopenResumesAtSavedPage() throws Exception {
		File f = write("resume.txt", story(400).getBytes("UTF-8"));
		TextViewActivity a = open(f, null);
		frames(a.pageView);
		a.nextButton.performClick();
		frames(a.pageView);
		a.nextButton.performClick();
		frames(a.pageView);
		// The reader is closed through its full lifecycle before the same File is opened again,
		// and the new reader must start on page 2.
		controller.pause().stop().destroy();
		TextViewActivity b = open(f, null);
		frames(b.pageView);
		assertEquals(2, b.pageView.pageIndex);
	}

	@Test
	public void searchInTextMovesToMatch() throws Exception {
		TextViewActivity a = open(write("find.txt", story(400).getBytes("UTF-8")), null);
		frames(a.pageView);
		// With searchType 1 the reader's search starts SearchActivity; the tests below that set 2
		// and 3 get SearchActivity2 instead.
		MainActivity.searchType = 1;
		a.pageView.showSearchOptions(true);
		SearchActivity s = start(next(a), SearchActivity.class).get();
		s.searchInput.setText("number 250 ");
		s.searchNext(null);
		idle();
		assertTrue(pageText(a.pageView).contains("Line number 250 of the story."));
	}

	@Test
	public void scrollingReaderBackwardSearchGoesOnFromTheEnd() throws Exception {
		MainActivity.textPaging |= 0x100000;
		// The scrolling reader is started directly with its own intent, and waitFor holds the test
		// until it has paged the text.
		TextRecycleViewActivity r = start(intent(TextRecycleViewActivity.class, write("back.txt", story(400).getBytes("UTF-8")), null), TextRecycleViewActivity.class).get();
		waitFor(() -> r.pageCount > 5);
		MainActivity.searchType = 1;
		((MyView2) r.pageList.getChildAt(0).findViewById(ViewIds.textview)).showSearchDialog(true);
		SearchActivity s = start(next(r), SearchActivity.class).get();
		s.searchInput.setText("number 250");
		s.searchPrev(null); // nothing before the top: the prompt offers to go on from the end
		// Taps the prompt's bg3 button, which the test takes as the answer that goes on from the
		// end.
		Screens.tap(ViewIds.bg3);
		waitFor(() -> r.selection.startIndex == 250);
		s.searchInput.setText("number 99");
		s.searchPrev(null); // the page moved: back from the page shown
		idle();
		assertEquals(99, r.selection.startIndex);
		s.searchInput.setText("number 9");
		s.searchPrev(null); // again: on back from the match, not the same one
		idle();
		assertEquals(98, r.selection.startIndex);
	}

	@Test
	public void searchWholeBookListsHitsAndOpensOne() throws Exception {
		TextViewActivity a = open(write("two.epub", epub("Two", "One", "<p>Plain words.</p>", "Two", "<p>The hidden key.</p>")), null);
		frames(a.pageView);
		// searchType 3 gives the whole-book search in SearchActivity2.
		MainActivity.searchType = 3;
		a.pageView.showSearchOptions(true);
		SearchActivity2 s = start(next(a), SearchActivity2.class).get();
		s.searchEdit.setText("hidden");
		s.searchAll(null);
		waitFor(() -> s.getString(app.resources.ResourceIds.search).equals(s.searchAllButton.getText().toString())); // the search has ended
		// "hidden" is only in the second chapter, so exactly one hit is listed.
		assertEquals(1, s.resultList.getAdapter().getCount());
		ListView list = s.resultList;
		View row = list.getAdapter().getView(0, null, list);
		// The row's click listener is called directly with position 0, and the test waits for the
		// reader to move to that chapter.
		list.getOnItemClickListener().onItemClick(list, row, 0, 0);
		waitFor(() -> pageText(a.pageView).contains("The hidden key."));
	}

	/** The case box changed after a search of the whole text keeps the word searched, so the hit opened is marked. */
	@Test
	public void caseBoxChangedAfterASearchStillMarksTheHitOpened() throws Exception {
		TextViewActivity a = open(write("case.txt", story(400).getBytes("UTF-8")), null);
		frames(a.pageView);
		MainActivity.searchType = 2;
		a.pageView.showSearchOptions(true);
		SearchActivity2 s = start(next(a), SearchActivity2.class).get();
		s.searchEdit.setText("number 250 ");
		s.searchAll(null);
		waitFor(() -> s.getString(app.resources.ResourceIds.search).equals(s.searchAllButton.getText().toString())); // the search has ended
		// The case box is toggled only after the search has ended; the hit opened must still be
		// found and marked.
		s.ignoreCaseBox.toggle();
		ListView list = s.resultList;
		list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertTrue(pageText(a.pageView).contains("Line number 250 of the story."));
		// A highlightLine of 0 or more means a line on the page is marked.
		assertTrue(a.pageView.highlightLine >= 0);
	}

	@Test
	public void scrollOptionOpensScrollingReader() throws Exception {
		MainActivity.textPaging |= 0x100000;
		TextRecycleViewActivity r = start(intent(TextRecycleViewActivity.class, write("scroll.txt", story(400).getBytes("UTF-8")), null), TextRecycleViewActivity.class).get();
		waitFor(() -> r.pageCount > 5);
		assertEquals("Line number 0 of the story.", r.textPages.getPage(0));
		// Jumps to the fourth page; after idle it must be the first item the list shows.
		r.scrollToPage(3);
		idle();
		assertEquals(3, r.firstVisibleItem());
	}

	@Test
	public void tableOfContentsOpensChapter() throws Exception {
		TextViewActivity a = open(write("toc.epub", epub("Toc", "First", "<p>Start here.</p>", "Second", "<p>Later on.</p>")), null);
		ActivityController<FSTextActivity> c = fastSeek(a);
		FSTextActivity fs = c.get();
		fs.chaptersButton.performClick();
		idle();
		ListView list = fs.getListView();
		// Each of the EPUB's two chapters is one row of the contents.
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second chapter, whose text is "Later on.".
		Shadows.shadowOf(list).performItemClick(1);
		waitFor(() -> pageText(a.pageView).contains("Later on."));
		// Picking a chapter also closes the fast-seek screen.
		assertTrue(fs.isFinishing());
	}

	@Test
	public void addsBookmarkFromFastSeek() throws Exception {
		File f = write("bm.txt", story(100).getBytes("UTF-8"));
		TextViewActivity a = open(f, null);
		ActivityController<FSTextActivity> c = fastSeek(a);
		FSTextActivity fs = c.get();
		fs.bookmarkButton.performClick();
		idle();
		// The bookmark list is shown first; its add button then starts AddBookActivity, taken from
		// the fast-seek screen's next intent.
		fs.addBookButton.performClick();
		AddBookActivity ab = start(next(fs), AddBookActivity.class).get();
		ListView lines = ab.listView;
		lines.getOnItemClickListener().onItemClick(lines, lines.getAdapter().getView(1, null, lines), 1, 0);
		idle();
		// Confirms the bookmark dialog through its bg3 button.
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		idle();
		assertEquals(1, fs.getListAdapter().getCount());
		// Bookmarks are stored under "bm-txt-" plus the file's absolute path in the guelga-pref
		// preferences.
		assertTrue(a.getSharedPreferences("guelga-pref", 0).getString("bm-txt-" + f.getAbsolutePath(), "").endsWith("Line number 1 of the story."));
	}

	@Test
	public void charsetChangeReloadsText() throws Exception {
		TextViewActivity a = open(write("kr.txt", "\ud55c\uad6d\uc5b4 \ubb38\uc7a5\uc785\ub2c8\ub2e4. \uc548\ub155\ud558\uc138\uc694.\n".getBytes("EUC-KR")), null);
		frames(a.pageView);
		assertEquals("EUC-KR", a.pageView.book.getCharset());
		assertEquals("\ud55c\uad6d\uc5b4 \ubb38\uc7a5\uc785\ub2c8\ub2e4. \uc548\ub155\ud558\uc138\uc694.", pageText(a.pageView).get(0));
		a.openCharsetOptions();
		idle();
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// The offset of one means row 0 of the list is not an entry of fontCharsets, so the row
		// for a charset is its index plus one.
		Shadows.shadowOf(list).performItemClick(1 + TextViewView.fontCharsets.indexOf("ISO-8859-1"));
		// The wait ends only once the reload is done (contentOk) and the first line shows EUC-KR
		// bytes read as ISO-8859-1. The first two Korean characters take 2 bytes each, so they
		// become 4 characters, compared with the first 4 of the line.
		waitFor(() -> "ISO-8859-1".equals(a.pageView.book.getCharset()) && a.pageView.contentOk
				&& new String("\ud55c\uad6d".getBytes(java.nio.charset.Charset.forName("EUC-KR")), java.nio.charset.StandardCharsets.ISO_8859_1).equals(pageText(a.pageView).get(0).substring(0, 4)));
	}

	@Test
	public void fontAndColourSetupApplyToPage() throws Exception {
		TextViewActivity a = open(write("fc.txt", story(50).getBytes("UTF-8")), null);
		frames(a.pageView);
		float size = a.pageView.textPaint.getTextSize();
		a.openFontSetup();
		FontSetupActivity font = start(next(a), FontSetupActivity.class).get();
		// plusSize raises the page's text size by one, which the next assertion checks against the
		// size read before.
		font.plusSize(null);
		idle();
		assertEquals(size + 1, a.pageView.textPaint.getTextSize(), 0.01);
		a.openColorSetup();
		ColorSetupActivity colour = start(next(a), ColorSetupActivity.class).get();
		android.widget.GridView grid = colour.findViewById(ViewIds.gridview);
		grid.getAdapter().getView(1, null, grid).performClick(); // black text on white
		idle();
		// Opaque black in ARGB; the background is kept as the string colorSpec.
		assertEquals(0xff000000, a.pageView.textPaint.getColor());
		assertEquals("#ffffffff", a.pageView.colorSpec);
	}

	@Test
	public void readsAloudFromPage() throws Exception {
		TextViewActivity a = open(write("tts.txt", story(100).getBytes("UTF-8")), null);
		frames(a.pageView);
		// The shadow must report a language as available, or the reader has none to speak with.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		a.ttsButton.performClick();
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null); // the engine is built on a worker thread
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		idle();
		// The main button of the touch actions starts reading from the page shown.
		a.touchAction.mainButton.performClick();
		// Frames are run up to 20 times until the engine has been given some text.
		for (int i = 0; i < 20 && Shadows.shadowOf(tts).getSpokenTextList().isEmpty(); i++) frames(a.pageView);
		// The line is spoken without its closing full stop.
		assertEquals("Line number 0 of the story", Shadows.shadowOf(tts).getSpokenTextList().get(0));
		assertTrue(a.ttsPlaying);
	}

	@Test
	public void editorSavesTextAndReaderReloads() throws Exception {
		File f = write("ed.txt", story(30).getBytes("UTF-8"));
		TextViewActivity a = open(f, null);
		controller.windowFocusChanged(true); // the first focus shows the help once
		// Takes the started help screen's intent, so that the next call gets the editor's.
		next(a);
		frames(a.pageView);
		a.pageView.showEditDialog(true);
		EditActivity e = start(next(a), EditActivity.class).get();
		assertTrue(e.editText.getText().toString().startsWith("Line number 0 of the story.\n"));
		e.editText.setText("Edited text.\n");
		e.saveClose(null);
		waitFor(e::isFinishing);
		// A leading U+FEFF and surrounding whitespace are stripped before the comparison, so a BOM
		// or a final newline written by the editor does not fail it.
		assertEquals("Edited text.", new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("\ufeff", "").trim());
		// Delivers the editor's OK result to the reader as the system would, and the focus is lost
		// and regained after it.
		a.onActivityResult(15, android.app.Activity.RESULT_OK, null);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		waitFor(() -> pageText(a.pageView).contains("Edited text."));
	}

	@Test
	public void opensFileFromAnotherAppBehindThePin() throws Exception {
		// A lockpass is stored, so opening the file requires the PIN first.
		AppHost.prepare().getSharedPreferences("guelga-pref", 0).edit().putString("lockpass", "2468").commit();
		File f = write("sent.txt", "Sent by another app.\n".getBytes("UTF-8"));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(f), "text/plain").setClassName(AppHost.prepare(), TextViewLauncher.class.getName());
		TextViewLauncher launcher = org.robolectric.Robolectric.buildActivity(TextViewLauncher.class, view).setup().get();
		// The launcher starts the reader only after work that the test waits for.
		waitFor(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
		// controller is replaced by the reader the launcher started, so later helper calls act on
		// it.
		controller = start(next(launcher), TextViewActivity.class);
		TextViewActivity a = controller.get();
		Intent lock = next(a); // not opened from the main screen: the PIN comes first
		assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
		// An OK result from the lock screen lets the reader load the file.
		Shadows.shadowOf(a).receiveResult(lock, android.app.Activity.RESULT_OK, new Intent());
		frames(a.pageView);
		assertEquals("[Sent by another app.]", pageText(a.pageView).toString());
	}

	@Test
	public void launcherTakesAnEpubSentByAnotherApp() throws Exception {
		File f = write("sent.epub", epub("Sent", "Chapter One", "<p>It was a dark night.</p>"));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(f), "application/epub+zip");
		// The package manager must resolve an EPUB view intent to TextViewLauncher.
		assertEquals(TextViewLauncher.class.getName(), AppHost.prepare().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		TextViewLauncher launcher = org.robolectric.Robolectric.buildActivity(TextViewLauncher.class, view.setClassName(AppHost.prepare(), TextViewLauncher.class.getName())).setup().get();
		waitFor(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
		controller = start(next(launcher), TextViewActivity.class);
		frames(controller.get().pageView);
		assertEquals("[Chapter One, It was a dark night.]", pageText(controller.get().pageView).toString());
	}

	@Test
	public void fastSeekBarJumpsToThePage() throws Exception {
		TextViewActivity a = open(write("seek.txt", story(400).getBytes("UTF-8")), null);
		ActivityController<FSTextActivity> c = fastSeek(a);
		android.widget.SeekBar bar = c.get().fastSeekBar;
		// The bar's range is 0 to pageCount - 1, so a progress value is a page index. Progress 5
		// is the sixth page, index 5.
		assertEquals(a.pageView.pageCount - 1, bar.getMax());
		Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true); // dragged to page 6
		frames(a.pageView);
		assertEquals(5, a.pageView.pageIndex);
		c.pause().stop().destroy(); // ends its polling thread, which would go on moving later tests' readers
	}

	/**
	 * Lists the title of each bookmark entry in list order, as a bracketed string for comparison.
	 */
	static String bookmarkRows(FSTextActivity fs) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < fs.getListAdapter().getCount(); i++) out.add(((FileEntry) fs.getListAdapter().getItem(i)).getTitle().toString());
		return out.toString();
	}

	/** The fast-seek screen's bookmark list: sort (as added, by position, by name), name one from its long-press menu, delete one. */
	@Test
	public void bookmarkListSortsNamesAndDeletes() throws Exception {
		File f = write("marks.txt", story(400).getBytes("UTF-8"));
		android.content.SharedPreferences prefs = AppHost.prepare().getSharedPreferences("guelga-pref", 0);
		prefs.edit().putString("bm-txt-" + f.getAbsolutePath(), ",30,0 Line 30\t,300,0 Line 300\tzz,10,0 Line 10").commit();
		TextViewActivity a = open(f, null);
		ActivityController<FSTextActivity> c = fastSeek(a);
		FSTextActivity fs = c.get();
		fs.bookmarkButton.performClick();
		idle();
		// Entries are shown in the order they were stored.
		assertEquals("[30,0 Line 30, 300,0 Line 300, 10,0 zz]", bookmarkRows(fs));
		fs.sortButton.performClick();
		Screens.tapRow(1); // by position
		// By position: 10, 30, 300.
		assertEquals("[10,0 zz, 30,0 Line 30, 300,0 Line 300]", bookmarkRows(fs));
		ListView list = fs.getListView();
		// A long press on row 2, which after the sort is the bookmark at 300.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		Screens.tapRow(0); // add a name
		Dialog d = ShadowDialog.getLatestDialog();
		find(d.getWindow().getDecorView(), android.widget.EditText.class).setText("aa");
		d.findViewById(ViewIds.bg3).performClick();
		idle();
		fs.sortButton.performClick();
		// The expected order puts the named ones, aa then zz, ahead of the unnamed one.
		Screens.tapRow(2); // by name: the named ones first
		assertEquals("[300,0 aa, 10,0 zz, 30,0 Line 30]", bookmarkRows(fs));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		Screens.tapRow(1); // delete
		// Confirms the deletion.
		Screens.tap(ViewIds.bg3);
		assertEquals("[300,0 aa, 10,0 zz]", bookmarkRows(fs));
		// What is saved follows the current order and keeps names and text: the 300 entry is
		// written with its new name aa.
		assertEquals("aa,300,0 Line 300\tzz,10,0 Line 10", prefs.getString("bm-txt-" + f.getAbsolutePath(), null));
		// Row 2, the by-name choice, is kept as 2 shifted into bits 16 to 23 of showProgress.
		assertEquals(2 << 16, MainActivity.showProgress & 0xff0000); // the sort choice is kept
		c.pause().stop().destroy();
	}

	/** The fast-seek screen the reader's file-info button starts, shown and focused. */
	private static ActivityController<FSTextActivity> fastSeek(TextViewActivity a) throws Exception {
		// The page is laid out before the file-info button is used.
		frames(a.pageView);
		a.openFileInfo();
		ActivityController<FSTextActivity> c = start(next(a), FSTextActivity.class);
		// The screen is given focus, so the tests work with it as shown and focused.
		c.windowFocusChanged(true);
		return c;
	}
}
