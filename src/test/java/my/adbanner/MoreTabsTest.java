/*
 * Robolectric tests for the recent tab's select-mode actions (rewind, trim, back key) and its
 * column toggles, and for the search tab's image filter and content search inside EPUB, ZIP and
 * RAR files. Recent-tab tests start from RecentTest.recentTab, whose list holds a.txt, b.txt and
 * c.txt. They act through buttons and dialogs, then check MainActivity.lastFiles, the laid-out row
 * views and the saved preferences. Search tests write files into SearchTest.dir, run
 * SearchTest.search with a mode number, and inspect the fragment's result lists and maps. After
 * each test the pending thumbnail work is drained.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recent tab's rewind, trim and column toggles; the search tab's image mode and content search in EPUBs and archives. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabsTest {
	/**
	 * Gives the absolute path in the recent fixture's folder, the form used in lastFiles entries
	 * and in bookmark keys.
	 */
	static String path(String name) {
		return new File(RecentTest.dir(), name).getAbsolutePath();
	}

	/** The row view of the recent tab that shows file name (laid out by the RecyclerView). */
	static View row(RecentOpenFragment recent, String name) {
		RecyclerView list = recent.getView().findViewById(ViewIds.list);
		// The row's position comes from the names the tab shows; findViewHolderForAdapterPosition
		// gives null for a row that is not laid out, so only rows on screen can be fetched.
		return list.findViewHolderForAdapterPosition(RecentTest.rows(recent).indexOf(name)).itemView;
	}

	static void click(RecentOpenFragment recent, int id) {
		recent.getView().findViewById(id).performClick();
		// Runs posted work, so the list and buttons are redrawn before the caller's assertions.
		Screens.idle();
	}

	@After
	public void finishThumbnails() throws Exception {
		// Finishes thumbnail loading begun by a test, so that it cannot run on into the next one.
		SearchTest.drainThumbnails();
	}

	@Test
	public void rewindSelectedRows() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(true);
		RecentTest.longPressRow(recent, "a.txt");
		// Row 0 of the long-press menu enters select mode with a.txt chosen, which shows the
		// rewind button.
		Screens.tapRow(0);
		assertEquals(View.VISIBLE, recent.getView().findViewById(ViewIds.rewindall).getVisibility());
		click(recent, ViewIds.rewindall);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> !Screens.lastDialog().isShowing()); // the waiting dialog closes after the list is redrawn
		// lastFiles entries are the path plus three tab-separated numbers; a.txt is reset to all
		// zeros, while b.txt keeps its last number 10, so only the selected row is rewound.
		assertTrue(MainActivity.lastFiles.contains(path("a.txt") + "\t0\t0\t0"));
		assertTrue(MainActivity.lastFiles.contains(path("b.txt") + "\t0\t0\t10"));
		assertEquals("0%", ((TextView) row(recent, "a.txt").findViewById(ViewIds.size)).getText().toString());
	}

	@Test
	public void trimDropsSelectedFilesThatAreGone() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(true);
		RecentTest.longPressRow(recent, "c.txt");
		// Row 2 of the long-press menu is expected to show the trim button for c.txt.
		Screens.tapRow(2);
		Button trim = recent.getView().findViewById(ViewIds.excludeall);
		assertEquals(recent.getString(ResourceIds.trimlist), trim.getText().toString());
		row(recent, "b.txt").performClick();
		// b.txt is added to the selection, then c.txt is deleted, so of two selected files one is
		// gone.
		new File(path("c.txt")).delete();
		trim.performClick();
		// With {0} as 2 selected and {1} as 1 missing, only the first line of the filled text is
		// compared with the dialog.
		String asked = recent.getString(ResourceIds.trimlist_desc2).replace("{0}", "2").replace("{1}", "1");
		Screens.waitFor(() -> Screens.lastDialog().findViewById(ViewIds.desc) != null
			&& ((TextView) Screens.lastDialog().findViewById(ViewIds.desc)).getText().toString().startsWith(asked.trim().split("\n")[0]));
		Screens.tap(ViewIds.bg3);
		// After bg3 confirms, c.txt is gone from the rows and from lastFiles, while b.txt and
		// a.txt stay.
		assertEquals(List.of("b.txt", "a.txt"), RecentTest.rows(recent));
		assertFalse(MainActivity.lastFiles.contains("c.txt"));
	}

	@Test
	public void rateButtonCyclesTheRightColumn() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(false);
		click(recent, ViewIds.showrate);
		assertEquals(recent.getString(ResourceIds.showsize), ((Button) recent.getView().findViewById(ViewIds.showrate)).getText().toString());
		// One click switches the right column to sizes: the button now offers the next mode, a.txt
		// shows its 4-byte size, and the low byte of showprogress is saved as 1.
		assertEquals(AppUtils.formatFileSize(4), ((TextView) row(recent, "a.txt").findViewById(ViewIds.size)).getText().toString());
		assertEquals(1, AppHost.prepare().getSharedPreferences("guelga-pref", 0).getInt("showprogress", 0) & 0xff);
	}

	@Test
	public void pathButtonShowsTheFolderUnderTheName() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(false);
		assertEquals(View.GONE, row(recent, "a.txt").findViewById(ViewIds.grp).getVisibility());
		click(recent, ViewIds.showpath);
		View row = row(recent, "a.txt");
		assertEquals(View.VISIBLE, row.findViewById(ViewIds.grp).getVisibility());
		// The folder line under the name shows the file's folder, and the choice is saved as
		// showpath.
		assertTrue(((TextView) row.findViewById(ViewIds.fullpath)).getText().toString().endsWith("books"));
		assertTrue(AppHost.prepare().getSharedPreferences("guelga-pref", 0).getBoolean("showpath", false));
	}

	@Test
	public void bookmarkButtonListsBookmarksUnderTheirFile() throws Exception {
		Context c = AppHost.prepare();
		// The stored value starts with a comma; the listed title is expected without it.
		c.getSharedPreferences("guelga-pref", 0).edit().putString("bm-txt-" + path("a.txt"), ",1,0 the marked line").commit();
		RecentOpenFragment recent = RecentTest.recentTab(false);
		assertEquals(3, recent.visibleItems.size());
		click(recent, ViewIds.showbookmark);
		// Turning bookmarks on adds one row for the single bookmark, and the list grows from 3 to
		// 4 items.
		Screens.waitFor(() -> recent.visibleItems.size() == 4);
		assertEquals("1,0 the marked line", ((FileEntry) recent.visibleItems.get(2)).getTitle().toString());
		assertTrue(c.getSharedPreferences("guelga-pref", 0).getBoolean("showbookmark", false));
	}

	/**
	 * Builds a minimal EPUB in memory: the mimetype entry first, a container pointing at
	 * content.opf, and one spine chapter whose paragraph holds the given text.
	 */
	static byte[] epub(String body) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			String[][] parts = {{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>T</dc:title><dc:identifier id=\"id\">x</dc:identifier></metadata>"
					+ "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>"},
				{"c1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>C</title></head><body><p>" + body + "</p></body></html>"}};
			for (String[] p : parts) {
				z.putNextEntry(new ZipEntry(p[0]));
				z.write(p[1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void imageModeListsOnlyImages() throws Exception {
		SearchTest.makeFile("cat.jpg", "jpeg");
		SearchTest.makeFile("cat.txt", "text");
		SearchTest.makeFile("sub/cat2.png", "png");
		SearchFragment search = SearchTest.searchTab();
		// Search mode 2, with the image filter, must list both image files, the one in the
		// subfolder too, and leave out cat.txt.
		SearchTest.search(search, 2, "cat");
		List<String> shown = new ArrayList<>();
		// Entries that are not files are recorded by their class name, so any header row would
		// make the list comparison fail.
		for (Object e : search.displayList) shown.add(e instanceof FileEntry.ObjectEntry ? ((File) ((FileEntry) e).get()).getName() : e.getClass().getSimpleName());
		assertEquals(List.of("cat.jpg", "cat2.png"), shown);
		// Within mask 0x220000, bit 0x200000 is expected set and bit 0x20000 clear after this
		// search.
		assertEquals(0x200000, AppHost.prepare().getSharedPreferences("guelga-pref", 0).getInt("fileopt", 0) & 0x220000);
	}

	@Test
	public void contentSearchReadsEpubChaptersAndArchiveEntries() throws Exception {
		SearchTest.dir().mkdirs();
		java.nio.file.Files.write(new File(SearchTest.dir(), "book.epub").toPath(), epub("under the golden lantern"));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(SearchTest.dir(), "texts.zip")))) {
			zip.putNextEntry(new ZipEntry("story.txt"));
			zip.write("a lantern in the dark\nnothing".getBytes("UTF-8"));
		}
		SearchFragment search = SearchTest.searchTab();
		Screens.tapText(search.getActivity(), ResourceIds.searchopt);
		// Row 2 of the search options is chosen and confirmed with bg3 to turn on searching inside
		// file contents.
		Screens.tapRow(2);
		Screens.tap(ViewIds.bg3);
		SearchTest.search(search, 1, "lantern");
		assertEquals(List.of("book.epub"), SearchTest.names(search.epubFiles));
		assertEquals("under the golden lantern", ((FileEntry) ((List<?>) search.epubResults.values().iterator().next()).get(0)).getTitle().toString());
		assertEquals(List.of("texts.zip"), SearchTest.names(search.compressedFiles));
		// Hits inside archive entries are kept in the imageResults map, one line per hit.
		assertEquals("a lantern in the dark", ((FileEntry) ((List<?>) search.imageResults.values().iterator().next()).get(0)).getTitle().toString());
	}

	@Test
	public void contentSearchReadsRarEntries() throws Exception {
		// The helper builds a RAR holding an image and a text entry; the expected title is that
		// entry's text.
		Images.rar("findme/texts.rar", "p.png", "notes.txt");
		SearchFragment search = SearchTest.searchTab();
		Screens.tapText(search.getActivity(), ResourceIds.searchopt);
		Screens.tapRow(2);
		Screens.tap(ViewIds.bg3);
		SearchTest.search(search, 1, "notes");
		assertEquals(List.of("texts.rar"), SearchTest.names(search.compressedFiles));
		assertEquals("Text of notes.txt.", ((FileEntry) ((List<?>) search.imageResults.values().iterator().next()).get(0)).getTitle().toString());
	}
	@Test
	public void backInSelectModeLeavesSelectModeAndKeepsTheScreen() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(true);
		RecentTest.longPressRow(recent, "a.txt");
		Screens.tapRow(1);
		assertTrue(MainActivity.selectMode);
		MainActivity main = (MainActivity) recent.getActivity();
		// Sends the key-down event directly, since select mode has to catch back before the screen
		// would close.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Screens.idle();
		assertFalse(main.isFinishing());
		assertFalse(MainActivity.selectMode);
		assertEquals(View.GONE, recent.getView().findViewById(ViewIds.excludeall).getVisibility());
		// Leaving select mode hides the trim button and brings back the path toggle.
		assertEquals(View.VISIBLE, recent.getView().findViewById(ViewIds.showpath).getVisibility());
	}
}
