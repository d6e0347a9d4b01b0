/*
 * Robolectric tests that walk the app's settings sub-screens, overflow menu, folder picker, reader
 * and backup manager, then check what was saved in the shared preferences file or in
 * MainActivity's static fields. Each test prepares a context with AppHost.prepare and
 * Screens.returningUser and starts the main screen. It moves between screens by following the next
 * started activity and handing results back with Screens.returnResult. Where a second start must
 * prove that a value was reloaded, the static flag on MainActivity is overwritten first, so the
 * checked value cannot be left over from the first start. Files are created under the emulated
 * external storage directory.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The option screens under the settings, the bookmark picker, the menu's theme and drives entries, the home folder choice, automatic backup. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
	/**
	 * Every saved value in these tests is read through this named preferences file, opened with
	 * mode 0 (private).
	 */
	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("guelga-pref", 0);
	}

	/** Opens the settings from the main screen, taps the row key and builds the option screen it starts. */
	static <T extends PreferenceActivity> ActivityController<T> openOptions(MainActivity main, String key, Class<T> cls) {
		// Reuses the settings helper from ScreensTest, so the option screen is reached by the same
		// tap a user makes.
		ActivityController<PrefActivity> settings = ScreensTest.openSettings(main);
		Screens.tapPreference(settings.get(), key);
		// Takes the intent that the tap started; the assertion below fails if the row opened a
		// different screen.
		Intent next = Shadows.shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Builds the option screen from that same intent, so its extras arrive; setup runs create,
		// start and resume.
		ActivityController<T> screen = Robolectric.buildActivity(cls, next).setup();
		// Runs posted work so the preference list is filled before the caller taps a row.
		Screens.idle();
		return screen;
	}

	@Test
	public void fileOptionSwitchIsSavedAndShowsTheRecentStatusLine() throws Exception {
		RecentOpenFragment recent = RecentTest.recentTab(false);
		// Clears bit 0x10000000 in the stored option word before the first start, so the status
		// line starts hidden (checked next) and the one tap below must set that bit.
		prefs(recent.getContext()).edit().putInt("fileopt", 465635077 & ~0x10000000).commit();
		MainActivity main = Screens.startMain(recent.getContext());
		assertEquals(View.GONE, ((RecentOpenFragment) MainActivity.folderFragment).getView().findViewById(ViewIds.bottomstatus).getVisibility());
		ActivityController<FileOptActivity> options = openOptions(main, "dorvitra_fileopt", FileOptActivity.class);
		Screens.tapPreference(options.get(), "dorvitra_fileopt_fileinfo");
		// The check comes only after the screen has gone through pause, stop and destroy, so a
		// save made on any of these steps counts.
		options.pause().stop().destroy();
		assertNotEquals(0, prefs(main).getInt("fileopt", 0) & 0x10000000);
		// Zeroes the in-memory flags so that the restart must take the bit from preferences.
		MainActivity.optionFlags = 0;
		Screens.startMain(main);
		TextView status = ((RecentOpenFragment) MainActivity.folderFragment).getView().findViewById(ViewIds.bottomstatus);
		assertEquals(View.VISIBLE, status.getVisibility());
	}

	@Test
	public void fileOption2SwitchIsSavedAndHidesTheAddButton() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<FileOpt2Activity> options = openOptions(main, "dorvitra_fileopt2", FileOpt2Activity.class);
		Screens.tapPreference(options.get(), "dorvitra_fileopt2_shortcut");
		options.pause().stop().destroy();
		// One tap is expected to set bit 8 of the stored word, and the restarted main screen then
		// hides the add button.
		assertEquals(8, prefs(c).getInt("fileopt2", 0) & 8);
		MainActivity.fileFlags2 = 0;
		main = Screens.startMain(c);
		assertEquals(View.GONE, main.fabMenu.getVisibility());
	}

	@Test
	public void openPopupSwitchIsSavedAndReadAtTheNextStart() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		int before = MainActivity.openFlags;
		ActivityController<OpenPopupActivity> options = openOptions(main, "dorvitra_openpopup", OpenPopupActivity.class);
		Screens.tapPreference(options.get(), "dorvitra_openpopup_rewind");
		options.pause().stop().destroy();
		// The switch flips bit 0x100: if it was set before, (before ^ 0x100) & 0x100 is 0 and the
		// stored bit must be clear; if it was clear, the stored bit must be 0x100.
		assertEquals((before ^ 0x100) & 0x100, prefs(c).getInt("openpopup", 0) & 0x100);
		// Puts the old value back in memory, so the check after the restart only passes if the
		// start read the new value from preferences.
		MainActivity.openFlags = before;
		Screens.startMain(c);
		assertEquals((before ^ 0x100) & 0x100, MainActivity.openFlags & 0x100);
	}

	@Test
	public void homeFolderChosenInTheFolderPicker() throws Exception {
		Context c = AppHost.prepare();
		File home = new File(Environment.getExternalStorageDirectory(), "home");
		// Creates home/library on disk so that the picker has a row to choose.
		new File(home, "library").mkdirs();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<PrefActivity> settings = ScreensTest.openSettings(main);
		Screens.tapPreference(settings.get(), "dorvitra_default");
		SelectDirActivity picker = Screens.follow(settings.get(), SelectDirActivity.class);
		ListView rows = picker.getListView();
		// Clicks the picker's first row, then the bg30 button; the saved homedir is expected to be
		// the library folder.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		picker.findViewById(ViewIds.bg30).performClick();
		Screens.returnResult(settings.get(), picker);
		settings.pause().stop().destroy();
		assertEquals(new File(home, "library").getAbsolutePath(), prefs(c).getString("homedir", null));
	}

	@Test
	public void menuThemeEntryOpensTheThemeScreenAndRestartsWithTheTheme() throws Exception {
		Context c = AppHost.prepare();
		// showlast starts at 1; after picking theme entry 1 its second byte (mask 0xff00) is
		// expected to be 0x100.
		Screens.returningUser(c).putInt("showlast", 1).commit();
		MainActivity main = Screens.startMain(c);
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		Screens.tapText(menu, ResourceIds.colorsettings);
		Screens.returnResult(main, menu);
		InitSettings theme = Screens.follow(main, InitSettings.class);
		theme.themeSpinner.setSelection(1);
		Screens.idle();
		theme.confirm(null);
		Screens.returnResult(main, theme);
		assertEquals(0x100, prefs(c).getInt("showlast", 0) & 0xff00);
		// A finishing main screen is how the restart with the new theme shows in this test.
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuDrivesEntryLaunchesTheCloudApp() throws Exception {
		Context c = AppHost.prepare();
		ComponentName dropbox = new ComponentName("com.dropbox.android", "com.dropbox.android.activity.DropboxBrowser");
		// Registers the cloud app's activity with the shadow package manager so that the app can
		// resolve and start it.
		Shadows.shadowOf(c.getPackageManager()).addActivityIfNotPresent(dropbox);
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		menu.showDrives(null);
		Screens.idle();
		assertTrue(menu.isFinishing());
		ListView rows = Screens.lastDialog().findViewById(ViewIds.dlist);
		// Four rows are expected; row 2 is picked and confirmed with bg3, and the main screen must
		// then start exactly the registered component.
		assertEquals("no storage roots: four cloud apps", 4, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		Screens.idle();
		Screens.tap(ViewIds.bg3);
		assertEquals(dropbox, Shadows.shadowOf(main).getNextStartedActivity().getComponent());
	}

	@Test
	public void autoBackupWrittenWhenTheMainScreenClosesAndOfferedForRestore() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).putInt("backspace", 3).commit();
		// Built from the package launch intent and torn down in full, so the automatic backup made
		// while closing can be checked on disk.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage("neo.maru")).setup();
		Screens.idle();
		first.pause().stop().destroy();
		// The backup file name ends with the running version string.
		File auto = new File(Environment.getExternalStorageDirectory(), ".maruautobak_" + MainActivity.currVersion);
		assertTrue(auto.exists());

		MainActivity main = Screens.startMain(c);
		BackupTest.openBackupManager(main);
		// Rows 1 and then 6 lead through the backup manager's menus to the restore list checked
		// below.
		Screens.tapRow(1);
		Screens.tapRow(6);
		ListView rows = Screens.lastDialog().findViewById(ViewIds.mylist);
		assertEquals(1, rows.getAdapter().getCount());
		// The only entry offered is the backup just written, labelled with the current version.
		assertTrue(rows.getAdapter().getItem(0).toString().startsWith(MainActivity.currVersion + " Version"));
	}
	@Test
	public void bookmarkAddedFromALineOfTheReaderPage() throws Exception {
		Context c = AppHost.prepare();
		File book = ScreensTest.makeFile(new File(Environment.getExternalStorageDirectory(), "books"), "tale.txt", "first line\nsecond line\nthird line");
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		// Opens the three-line book in the reader; row 0 of the reader's "more" list opens the
		// line picker.
		main.openFile(book, null, false, false);
		Screens.idle();
		TextViewActivity reader = Screens.follow(main, TextViewActivity.class);
		reader.showMore(null);
		Screens.tapRow(0);
		AddBookActivity lines = Screens.follow(reader, AddBookActivity.class);
		ListView rows = lines.findViewById(ViewIds.list);
		assertTrue(rows.getAdapter().getCount() >= 3);
		View second = rows.getAdapter().getView(1, null, rows);
		rows.performItemClick(second, 1, 1);
		// Picking a line closes the picker, and bg3 confirms the bookmark in the dialog that
		// follows.
		assertTrue(lines.isFinishing());
		Screens.idle();
		Screens.tap(ViewIds.bg3);
		// Bookmarks are stored under "bm-txt-" plus the absolute path; the stored value must end
		// with the picked line's text.
		assertTrue(prefs(c).getString("bm-txt-" + book.getAbsolutePath(), "").endsWith(" second line"));
	}
	@Test
	public void autoBackupRules() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		File root = Environment.getExternalStorageDirectory();
		// Six fake backups, one of them older than the five newest.
		for (String v : new String[] {"1.2.0", "1.10.0", "1.9.0", "1.3.0", "2.0.1", "1.4.0"})
			java.nio.file.Files.write(new File(root, ".maruautobak_" + v).toPath(), "x".getBytes());
		// Clearing bit 0x80 turns automatic backup off, so backup returns false and writes no file
		// for the current version.
		MainActivity.fileFlags2 &= ~0x80;
		assertFalse("switched off: nothing written", BackupUtil.backup(main, false, false));
		assertFalse(new File(root, ".maruautobak_" + MainActivity.currVersion).exists());
		BackupTest.openBackupManager(main);
		Screens.tapRow(1);
		Screens.tapRow(6);
		ListView rows = Screens.lastDialog().findViewById(ViewIds.mylist);
		String[] offered = new String[rows.getAdapter().getCount()];
		for (int i = 0; i < offered.length; i++) offered[i] = rows.getAdapter().getItem(i).toString();
		// The order is by version number, not by text: as strings "1.10.0" would sort before
		// "1.2.0", but here it follows "1.9.0", and the oldest, "1.2.0", is left out.
		assertArrayEquals("the five newest, by version", new String[] {"1.3.0 Version", "1.4.0 Version", "1.9.0 Version", "1.10.0 Version", "2.0.1 Version"}, offered);
	}
}
