/*
 * Robolectric tests of the archive structure screen on zip, 7z and rar archives built by the
 * Images helper. Each test reads the listing as "level:name" strings, taps rows to expand nested
 * archives or to launch the image viewer and text reader, and checks the toasts and started
 * intents. Before each test, setUp prepares AppHost and a MainActivity; open() starts the screen
 * from that activity and returns only once entries are listed. MainActivity's shadow collects
 * every activity the screen starts, so nextStarted reads them from there. The 7z document test
 * skips the screen and drives the archive class directly.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The archive structure screen (the "extract" choice of the ask-viewer prompt). */
@RunWith(RobolectricTestRunner.class)
public class StructureActivityTest {
	/**
	 * The launching activity: it is the context of every structure intent, and its shadow queues
	 * the activities the screen starts.
	 */
	MainActivity main;

	@org.junit.After
	public void tearDown() {
		Images.closeAll();
	}

	@Before
	public void setUp() {
		AppHost.prepare();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Images.idle();
	}

	/**
	 * The archive goes in the "file" extra and the row width in "width". Every test passes through
	 * here, so a listing that fails or shows an error report fails the test at this point.
	 */
	StructureActivity open(File archive) {
		Intent intent = new Intent(main, StructureActivity.class);
		intent.putExtra("file", archive);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", 480);
		StructureActivity a = Images.build(StructureActivity.class, intent).setup().get();
		// Listing runs in the background. The first row is the archive itself at level 0, so more
		// than one row means at least one entry has arrived.
		assertTrue(Images.idleUntil(() -> a.visibleEntries.size() > 1));
		Images.noErrorReport();
		return a;
	}

	/**
	 * A nested entry renders as, for example, "2:i1.png", so a whole tree can be compared as one
	 * list in display order.
	 */
	static List<String> names(StructureActivity a) {
		List<String> out = new ArrayList<>();
		for (StructureActivity.FileEntry e : a.visibleEntries) out.add(e.level + ":" + e.name);
		return out;
	}

	/**
	 * Only the first row whose name matches exactly is clicked, and the test fails if none
	 * matches. Duplicate names further down the list can't be reached this way.
	 */
	static void tap(StructureActivity a, String name) {
		for (int i = 0; i < a.visibleEntries.size(); i++) {
			if (!a.visibleEntries.get(i).name.equals(name)) continue;
			// performItemClick needs a row view, so a fresh one is built through the adapter, with
			// no recycled view, at the same position.
			View row = a.adapter.getView(i, null, a.listView);
			a.listView.performItemClick(row, i, i);
			Images.idle();
			return;
		}
		fail("no row " + name);
	}

	@Test
	public void listsEntriesSortedExpandsNestedArchiveAndWarns() throws Exception {
		File zip = Images.zip("structure.zip", "p10.png", "inner.zip", "p2.png", "notes.txt", "book.epub", "doc.pdf");
		StructureActivity a = open(zip);
		// Names sort by their numbers' values (p2 before p10), and doc.pdf is absent until all
		// extensions are shown.
		assertEquals(List.of("0:structure.zip", "1:book.epub", "1:inner.zip", "1:notes.txt", "1:p2.png", "1:p10.png"), names(a));
		tap(a, "inner.zip");
		// Six rows plus inner.zip's two images makes eight; they appear at level 2 directly below
		// inner.zip.
		assertTrue(Images.idleUntil(() -> a.visibleEntries.size() == 8));
		assertEquals(List.of("0:structure.zip", "1:book.epub", "1:inner.zip", "2:i1.png", "2:i2.png", "1:notes.txt", "1:p2.png", "1:p10.png"), names(a));
		tap(a, "book.epub");
		assertEquals(a.getString(app.resources.ResourceIds.epubwarn), ShadowToast.getTextOfLatestToast());
		// Showing all extensions brings doc.pdf into the list; tapping it then shows the pdf
		// warning.
		a.allExtCheck.setChecked(true);
		Images.idle();
		assertTrue(names(a).contains("1:doc.pdf"));
		tap(a, "doc.pdf");
		assertEquals(a.getString(app.resources.ResourceIds.pdfwarn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensImageEntryInViewerAndTextEntryInReader() throws Exception {
		File zip = Images.zip("structure2.zip", "p10.png", "p2.png", "notes.txt");
		StructureActivity a = open(zip);
		tap(a, "p10.png");
		Intent next = nextStarted();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
		ImageViewActivity v = Images.build(ImageViewActivity.class, next).setup().get();
		Images.idle();
		Images.noErrorReport();
		assertEquals("p10.png", v.viewer.content.getPageName(v.viewer.pageIndex));
		// A new structure screen for the text entry, opened from the same archive.
		a = open(zip);
		tap(a, "notes.txt");
		next = nextStarted();
		assertEquals(TextViewActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * A lambda can't assign a local variable, so a one-element array carries the intent out.
	 * getNextStartedActivity removes the intent from the queue, so each call returns the next
	 * launch.
	 */
	Intent nextStarted() {
		Intent[] next = new Intent[1];
		assertTrue(Images.idleUntil(() -> (next[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null));
		return next[0];
	}

	@Test
	public void listsSevenZipEntries() throws Exception {
		StructureActivity a = open(Images.sevenZ("structure.7z", "x10.png", "x9.png", "read.txt"));
		// Numbers sort by value here too: x9 comes before x10.
		assertEquals(List.of("0:structure.7z", "1:read.txt", "1:x9.png", "1:x10.png"), names(a));
	}

	/** A 7z read through its document (as on USB storage): an entry still extracts after the listing. */
	@Test
	public void sevenZipThroughItsDocumentExtractsAfterListing() throws Exception {
		File z = Images.sevenZ("doc.7z", "x1.png", "read.txt");
		// The constructor isn't public, so it is reached by reflection. The argument types must
		// match its declaration exactly, or getDeclaredConstructor throws.
		java.lang.reflect.Constructor<app.jaltetia.DocumentEntry> c = app.jaltetia.DocumentEntry.class.getDeclaredConstructor(android.content.Context.class,
			android.net.Uri.class, String.class, String.class, long.class, long.class, boolean.class);
		c.setAccessible(true);
		// The archive reads the file through this entry: a file Uri, two name strings, the file
		// length, 0 and false.
		my.dorvitra.z7.Zip7Archive a = new my.dorvitra.z7.Zip7Archive(z, c.newInstance(main, android.net.Uri.fromFile(z), "v:doc.7z", "/doc.7z", z.length(), 0L, false));
		my.dorvitra.z7.Zip7Entry text = a.getList().get(1);
		// Extracting after getList has run is the case under test; the extracted file must still
		// hold the entry's bytes.
		a.extractAll(main, List.of(text), null);
		assertEquals("text", new String(java.nio.file.Files.readAllBytes(a.getFile(text, main).toPath())));
		a.close();
	}

	@Test
	public void listsRarEntriesExpandsNestedArchiveAndOpensATextEntryInTheReader() throws Exception {
		StructureActivity a = open(Images.rar("structure.rar", "x10.png", "b.txt", "inner.zip", "a.txt"));
		assertEquals(List.of("0:structure.rar", "1:a.txt", "1:b.txt", "1:inner.zip", "1:x10.png"), names(a));
		tap(a, "inner.zip");
		// Five rows plus inner.zip's two children gives seven.
		assertTrue(Images.idleUntil(() -> a.visibleEntries.size() == 7));
		// Index 3 is inner.zip, and its children sit at 4 and 5, before x10.png.
		assertEquals(List.of("1:inner.zip", "2:i1.png", "2:i2.png"), names(a).subList(3, 6));
		tap(a, "b.txt");
		TextViewActivity r = TextReaderHost.start(nextStarted(), TextViewActivity.class).get();
		TextReaderHost.frames(r.pageView);
		assertEquals("[Text of b.txt.]", TextReaderHost.pageText(r.pageView).toString());
	}

	/**
	 * Taps the row, builds the viewer from the intent MainActivity received, and fails if the
	 * viewer shows an error report.
	 */
	ImageViewActivity openTapped(StructureActivity a, String name) {
		tap(a, name);
		ImageViewActivity v = Images.build(ImageViewActivity.class, nextStarted()).setup().get();
		Images.idle();
		Images.noErrorReport();
		return v;
	}

	@Test
	public void imageEntriesBesideAndInsideANestedArchiveOpenAtThemselves() throws Exception {
		File zip = Images.zip("nested.zip", "a.png", "inner.zip", "z.png");
		StructureActivity a = open(zip);
		ImageViewActivity v = openTapped(a, "z.png");
		assertEquals("z.png", v.viewer.content.getPageName(v.viewer.pageIndex));
		// Four pages: a.png, z.png and inner.zip's i1.png and i2.png. The viewer covers the nested
		// archive as well as the tapped entry's neighbours.
		assertEquals(4, v.viewer.content.size());
		StructureActivity b = open(zip);
		tap(b, "inner.zip");
		assertTrue(Images.idleUntil(() -> b.visibleEntries.size() == 6));
		v = openTapped(b, "i2.png");
		// Pages from a nested archive are named by their path inside the outer one. The next page
		// after inner.zip/i2.png is z.png, so nested pages come before z.png.
		assertEquals("inner.zip/i2.png", v.viewer.content.getPageName(v.viewer.pageIndex));
		v.nextButton.performClick();
		Images.idle();
		assertEquals("z.png", v.viewer.content.getPageName(v.viewer.pageIndex));
	}
}
