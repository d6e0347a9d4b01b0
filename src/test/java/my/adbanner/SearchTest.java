/*
 * Tests the search tab, page 2 of the main pager. Each test writes small files under findme in
 * external storage, types a query, presses search and reads the fragment's result lists.
 * searchTab() starts a returning user with that folder as the search folder and keeps the fragment
 * in shown; the @After hook then stops that fragment's executor, so thumbnail work ends before the
 * next test starts. The static abbreviateSnippet is also checked directly on a fixed line.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search tab (page 2): by name, by content, and the options that rule the matching. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "findme");
	}

	static File makeFile(String path, String text) throws Exception {
		File f = new File(dir(), path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The search tab of a returning user whose search folder is dir(). */
	static SearchFragment searchTab() {
		Context c = AppHost.prepare();
		Screens.returningUser(c).putString("searchfolder", dir().getAbsolutePath()).commit();
		Screens.startMain(c);
		MainActivity.pager.setCurrentItem(2);
		Screens.idle();
		return shown = (SearchFragment) MainActivity.bookmarkFragment;
	}

	static SearchFragment shown;

	@After
	public void finishThumbnails() throws InterruptedException {
		drainThumbnails();
	}

	/** The rows' thumbnails load on the tab's workers: they end in the test that showed them, not in the next one. */
	static void drainThumbnails() throws InterruptedException {
		if (shown == null) return;
		// shutdown lets queued thumbnail tasks finish but accepts no new ones; awaitTermination
		// waits up to 10 s, then idle runs whatever they posted to the main looper.
		shown.executor.shutdown();
		shown.executor.awaitTermination(10, TimeUnit.SECONDS);
		Screens.idle();
		shown = null;
	}

	/** Picks the mode (0 name, 1 content), types the query, presses search and waits for the end. */
	static void search(SearchFragment search, int mode, String query) throws Exception {
		((Spinner) search.getView().findViewById(ViewIds.condition)).setSelection(mode);
		Screens.idle();
		((EditText) search.getView().findViewById(ViewIds.searchtext)).setText(query);
		search.getView().findViewById(ViewIds.research).performClick();
		// A search counts as done once the fragment no longer reports ready and the button's text
		// is back to the dosearch string.
		Screens.waitFor(() -> !search.isReady() && ((TextView) search.getView().findViewById(ViewIds.research)).getText().toString().equals(search.getString(ResourceIds.dosearch)));
	}

	static List<String> names(List<?> files) {
		List<String> found = new ArrayList<>();
		for (Object f : files) found.add(((File) f).getName());
		return found;
	}

	@Test
	public void findsFilesByName() throws Exception {
		makeFile("alpha_report.txt", "x");
		makeFile("sub/notes_alpha.txt", "y");
		makeFile("beta.txt", "alpha");
		SearchFragment search = searchTab();
		search(search, 0, "alpha");
		// beta.txt holds alpha only in its text, so a name search skips it; the match under sub/
		// is found because subfolders are searched.
		assertEquals(List.of("alpha_report.txt", "notes_alpha.txt"), names(search.textFiles));
	}

	@Test
	public void findsTextByContent() throws Exception {
		makeFile("a.txt", "first line\nthe quick brown fox\nlast line");
		makeFile("b.txt", "nothing to see");
		SearchFragment search = searchTab();
		search(search, 1, "brown");
		assertEquals(List.of("a.txt"), names(search.textFiles));
		// The first value in textResults is the hit list for a.txt: one FileEntry whose title is
		// the whole matching line.
		List<?> hits = (List<?>) search.textResults.values().iterator().next();
		assertEquals(1, hits.size());
		assertEquals("the quick brown fox", ((FileEntry) hits.get(0)).getTitle().toString());
	}

	@Test
	public void nameMatchingFollowsTheSearchOptions() throws Exception {
		makeFile("Alpha.txt", "x");
		makeFile("sub/alpha2.txt", "x");
		makeFile(".hidden/alpha3.txt", "x");
		new File(dir(), "alpha_dir").mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir(), "arch.zip")))) {
			zip.putNextEntry(new ZipEntry("alpha4.txt"));
			zip.write('x');
		}
		SearchFragment search = searchTab();
		search(search, 0, "a");
		// A one-letter query is turned away with the tooshort text in desc.
		assertEquals(search.getString(ResourceIds.tooshort), ((TextView) search.getView().findViewById(ViewIds.desc)).getText().toString());

		// the defaults: subfolders, case as typed, folder names, no archive entries, no hidden folders
		search(search, 0, "alpha");
		// Matching case as typed drops Alpha.txt, and alpha3.txt in the hidden folder is skipped,
		// so only sub/alpha2.txt matches.
		assertEquals(List.of("alpha2.txt"), names(search.textFiles));
		assertEquals(List.of("alpha_dir"), names(search.folderFiles));
		assertEquals(List.of(), names(search.compressedFiles));

		// the options dialog: no subfolders, any case, archive entries, no folder names
		Screens.tapText(search.getActivity(), ResourceIds.searchopt);
		// Rows 0 to 3 each toggle one of the four options, and bg3 closes the dialog with them
		// applied.
		for (int row = 0; row < 4; row++) Screens.tapRow(row);
		Screens.tap(ViewIds.bg3);
		search(search, 0, "alpha");
		assertEquals(List.of("Alpha.txt"), names(search.textFiles));
		assertEquals(List.of(), names(search.folderFiles));
		assertEquals(List.of("arch.zip"), names(search.compressedFiles));
		// The zip's matching entry is listed under arch.zip, with the entry's name as its title.
		List<?> entries = (List<?>) search.compressedResults.values().iterator().next();
		assertEquals("alpha4.txt", ((FileEntry) entries.get(0)).getTitle().toString());
	}

	@Test
	public void snippetIsCutAroundTheMatch() {
		String line = "0123456789abcdefghijklmnopqrstuvwxyz";
		// A match at index 3 with width 10 keeps the first 10 characters and marks only the cut
		// end with dots.
		assertEquals("0123456789...", SearchFragment.abbreviateSnippet(line, 2, 3, 10, 0));
		// A match at 30 keeps the last 10 characters, q at index 26 to z, with dots in front.
		assertEquals("...qrstuvwxyz", SearchFragment.abbreviateSnippet(line, 2, 30, 10, 0));
		// A match at 19 with width 8 keeps g to n, indexes 16 to 23, with dots on both sides.
		assertEquals("...ghijklmn...", SearchFragment.abbreviateSnippet(line, 2, 19, 8, 0));
		// With 17 as the last argument the window starts at h, index 17, and still ends at n,
		// leaving 7 characters.
		assertEquals("...hijklmn...", SearchFragment.abbreviateSnippet(line, 2, 19, 8, 17));
	}

	@Test
	public void sortChoiceReordersTheResults() throws Exception {
		makeFile("alpha1.txt", "x");
		makeFile("b/alpha2.txt", "x");
		SearchFragment search = searchTab();
		search(search, 0, "alpha");
		assertEquals(List.of("alpha1.txt", "alpha2.txt"), names(search.textFiles));
		search.getView().findViewById(ViewIds.sort).performClick();
		Screens.idle();
		Screens.tapRow(3); // folder, Z to A
		// The test waits for the sort dialog to close before reading the reordered list.
		Screens.waitFor(() -> !Screens.lastDialog().isShowing());
		assertEquals(List.of("alpha2.txt", "alpha1.txt"), names(search.textFiles));
	}
}
