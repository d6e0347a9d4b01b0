package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sort switches of the file options reorder the lists: a switch flipped in its screen, the list as the user comes back to it. */
@RunWith(RobolectricTestRunner.class)
public class FileSortSwitchesTest {
	private ActivityController<MainActivity> main;

	/** A returning user on the files tab, in a folder holding the names given. */
	private MainActivity filesTab(String... names) throws Exception {
		Context c = AppHost.prepare();
		File dir = new File(Environment.getExternalStorageDirectory(), "sorted");
		dir.mkdirs();
		for (String n : names) new FileOutputStream(new File(dir, n)).close();
		Screens.returningUser(c).putString("mydir", dir.getPath()).commit();
		main = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage("neo.maru")).setup();
		Screens.waitFor(() -> MainActivity.fileListFragment != null && MainActivity.fileListFragment.getFiles().size() == names.length);
		return main.get();
	}

	private static List<String> fileNames() {
		List<String> out = new ArrayList<>();
		for (Object f : MainActivity.fileListFragment.getFiles()) out.add(((File) f).getName());
		return out;
	}

	/** Flips the switch in the file options screen, closes it and comes back to the main screen. */
	private void flip(String key) throws Exception {
		ActivityController<FileOptActivity> options = MoreScreensTest.openOptions(main.get(), "dorvitra_fileopt", FileOptActivity.class);
		Screens.tapPreference(options.get(), key);
		options.pause().stop().destroy();
		main.pause().resume();
		Screens.idle();
	}

	@Test
	public void ignoreCaseSwitchSortsCapitalsAmongTheOthers() throws Exception {
		filesTab("a2.txt", "a10.txt", "B.txt", "_c.txt");
		assertEquals(List.of("B.txt", "_c.txt", "a2.txt", "a10.txt"), fileNames());
		flip("dorvitra_fileopt_nocap");
		Screens.waitFor(() -> fileNames().equals(List.of("_c.txt", "a2.txt", "a10.txt", "B.txt")));
	}

	@Test
	public void symbolsFirstSwitchSortsSymbolsBeforeLetters() throws Exception {
		filesTab("a2.txt", "a10.txt", "B.txt", "_c.txt");
		flip("dorvitra_fileopt_winsort");
		Screens.waitFor(() -> fileNames().equals(List.of("_c.txt", "B.txt", "a2.txt", "a10.txt")));
	}

	/** The recent tab in name order compares whole paths: with the switch on (its default) a folder's own files come before a sibling folder's named alike. */
	@Test
	public void slashFirstSwitchSortsRecentPathsFolderByFolder() throws Exception {
		Context c = AppHost.prepare();
		StringBuilder last = new StringBuilder();
		for (String p : new String[] {"a-b/x.txt", "a/x.txt"}) {
			File f = new File(Environment.getExternalStorageDirectory(), "paths/" + p);
			f.getParentFile().mkdirs();
			java.nio.file.Files.write(f.toPath(), "text".getBytes());
			last.append(f.getAbsolutePath()).append("\t0\t0\t10\n");
		}
		Screens.returningUser(c).putString("lastfiles", last.toString().trim()).putInt("recentfile2", 131472 | 1).putInt("showprogress", 0x100).commit();
		main = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage("neo.maru")).setup();
		Screens.idle();
		RecentOpenFragment recent = (RecentOpenFragment) MainActivity.folderFragment;
		Screens.waitFor(() -> folders(recent).equals(List.of("a", "a-b")));
		flip("dorvitra_fileopt_slash");
		Screens.waitFor(() -> folders(recent).equals(List.of("a-b", "a")));
	}

	private static List<String> folders(RecentOpenFragment recent) {
		List<String> out = new ArrayList<>();
		for (Object e : recent.visibleItems) out.add(((File) ((FileEntry) e).get()).getParentFile().getName());
		return out;
	}
}
