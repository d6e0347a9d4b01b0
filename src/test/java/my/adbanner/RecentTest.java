/*
 * Drives the recent tab for a returning user whose recent list names three text files, and checks
 * sorting, deleting, excluding, rewinding and select-all through the row menu and the app's
 * dialogs. recentTab() writes the files and the lastfiles preference, then starts the main screen
 * on that tab. rows() reads the names the fragment shows, and longPressRow() maps a name back to
 * an adapter position, so both rely on visibleItems keeping the list's order.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recent tab: its list of opened files, sort, and the long-press actions on a row. */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "books");
	}

	/** A returning user who opened b.txt, a.txt and c.txt (in that order), on the recent tab; tapSelects: file option bit 4. */
	static RecentOpenFragment recentTab(boolean tapSelects) throws Exception {
		Context c = AppHost.prepare();
		StringBuilder last = new StringBuilder();
		for (String n : new String[] {"b.txt", "a.txt", "c.txt"}) {
			File f = new File(dir(), n);
			dir().mkdirs();
			Files.write(f.toPath(), "text".getBytes());
			// Each recent entry is a tab-separated line holding the absolute path, then 0, 0 and
			// 10; trim() drops the final newline so exactly three lines remain.
			last.append(f.getAbsolutePath()).append("\t0\t0\t10\n");
		}
		Screens.returningUser(c).putString("lastfiles", last.toString().trim()).putInt("recentfile2", 131472 | 1)
			.putInt("fileopt", tapSelects ? 465635077 : 465635077 & ~4).commit();
		Screens.startMain(c);
		Screens.idle();
		// Page 1 of the pager is the recent tab, and MainActivity.folderFragment holds its
		// fragment.
		assertEquals(1, MainActivity.pager.getCurrentItem());
		return (RecentOpenFragment) MainActivity.folderFragment;
	}

	static List<String> rows(RecentOpenFragment recent) {
		List<String> names = new ArrayList<>();
		// A bookmark entry's get() also yields its file, so a bookmark row adds that file's name a
		// second time.
		for (Object e : recent.visibleItems) names.add(((File) ((FileEntry) e).get()).getName());
		return names;
	}

	static void longPressRow(RecentOpenFragment recent, String name) {
		RecyclerView list = recent.getView().findViewById(ViewIds.list);
		// The name must be on a row with a bound view holder; its index in rows() is used as the
		// adapter position.
		list.findViewHolderForAdapterPosition(rows(recent).indexOf(name)).itemView.performLongClick();
		Screens.idle();
	}

	@Test
	public void sortByPathDescending() throws Exception {
		RecentOpenFragment recent = recentTab(false);
		assertEquals(List.of("b.txt", "a.txt", "c.txt"), rows(recent));
		recent.getView().findViewById(ViewIds.sort).performClick();
		Screens.tap(ViewIds.bg3);
		Screens.tapRow(2);
		assertEquals(List.of("c.txt", "b.txt", "a.txt"), rows(recent));
		// The chosen sort is kept in bits 8 to 15 of showprogress; after row 2 the test expects
		// the value 2 there, that is 0x200.
		assertEquals(0x200, AppHost.prepare().getSharedPreferences("guelga-pref", 0).getInt("showprogress", 0) & 0xff00);
	}

	@Test
	public void deleteFromTheRowMenu() throws Exception {
		RecentOpenFragment recent = recentTab(false);
		longPressRow(recent, "a.txt");
		Screens.tapRow(3);
		Screens.tap(ViewIds.bg3);
		// The delete finishes after the dialog closes, so the test waits until two rows remain
		// before it checks the file is gone from storage.
		Screens.waitFor(() -> rows(recent).size() == 2);
		assertEquals(List.of("b.txt", "c.txt"), rows(recent));
		assertFalse(new File(dir(), "a.txt").exists());
	}

	@Test
	public void excludeSelectedRowsKeepsTheFiles() throws Exception {
		RecentOpenFragment recent = recentTab(true);
		longPressRow(recent, "c.txt");
		Screens.tapRow(1);
		View exclude = recent.getView().findViewById(ViewIds.excludeall);
		assertEquals(View.VISIBLE, exclude.getVisibility());
		exclude.performClick();
		Screens.tap(ViewIds.bg3);
		assertEquals(List.of("b.txt", "a.txt"), rows(recent));
		assertTrue(new File(dir(), "c.txt").exists());
		// Exclude drops only the entry from MainActivity.lastFiles; the file itself stays on
		// storage.
		assertFalse(MainActivity.lastFiles.contains("c.txt"));
	}

	/** In select mode a tap on a bookmark row (it shows no check box) selects nothing, so exclude takes only the files chosen. */
	@Test
	public void tapOnABookmarkRowInSelectModeSelectsNothing() throws Exception {
		AppHost.prepare().getSharedPreferences("guelga-pref", 0).edit().putBoolean("showbookmark", true)
			.putString("bm-txt-" + new File(dir(), "b.txt").getAbsolutePath(), "12 Intro").commit();
		RecentOpenFragment recent = recentTab(true);
		assertEquals(3, ((FileEntry) recent.visibleItems.get(1)).getType()); // b.txt's bookmark, under it
		longPressRow(recent, "a.txt");
		Screens.tapRow(1);
		RecyclerView list = recent.getView().findViewById(ViewIds.list);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		recent.getView().findViewById(ViewIds.excludeall).performClick();
		Screens.tap(ViewIds.bg3);
		// b.txt appears twice because its bookmark row maps to the same file; only a.txt, the
		// single row chosen, is gone.
		assertEquals(List.of("b.txt", "b.txt", "c.txt"), rows(recent));
	}

	@Test
	public void rewindOneFileFromTheRowMenu() throws Exception {
		RecentOpenFragment recent = recentTab(false);
		longPressRow(recent, "a.txt");
		Screens.tapRow(0);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> !Screens.lastDialog().isShowing());
		// Rewind resets the last field of a.txt's entry from 10 to 0, while b.txt's entry keeps
		// its 10.
		assertTrue(MainActivity.lastFiles.contains(new File(dir(), "a.txt").getAbsolutePath() + "\t0\t0\t0"));
		assertTrue(MainActivity.lastFiles.contains(new File(dir(), "b.txt").getAbsolutePath() + "\t0\t0\t10"));
	}

	@Test
	public void selectAllThenRemoveTakesEveryRow() throws Exception {
		RecentOpenFragment recent = recentTab(true);
		longPressRow(recent, "a.txt");
		Screens.tapRow(1);
		recent.getView().findViewById(ViewIds.checkall).performClick();
		recent.getView().findViewById(ViewIds.excludeall).performClick();
		Screens.idle();
		Screens.tap(ViewIds.bg3);
		assertEquals(List.of(), rows(recent));
	}
}
