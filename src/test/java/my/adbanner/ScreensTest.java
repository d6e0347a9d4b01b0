/*
 * Starts the main screen under Robolectric and follows it into the screens it launches: PIN lock,
 * settings, main menu, reopen question, help picture, folder picker, system settings pages and the
 * next file's viewer. Each test seeds preferences, builds every started activity from the intent
 * its parent recorded, and hands child results back with Screens.returnResult, so the main
 * screen's result handling runs as on a device. Static fields of MainActivity carry state between
 * these activities, and some tests reset a static before checking that the value comes back.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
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

/** The screens around the main one: PIN lock, settings, main menu, reopen question, help picture, folder picker. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	static File makeFile(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The settings screen, opened the way the main screen opens it. */
	static ActivityController<PrefActivity> openSettings(MainActivity main) {
		MainActivity.openPrefActivity(main, "MainActivity");
		// openPrefActivity only records a start intent on main; the settings activity is then
		// built from that intent and brought up.
		return Robolectric.buildActivity(PrefActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void pinSetInSettingsGuardsTheStart() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<PrefActivity> settings = openSettings(main);
		Screens.tapPreference(settings.get(), "dorvitra_lockscreen");
		LockScreenActivity lock = Screens.follow(settings.get(), LockScreenActivity.class);
		// Typing the same four digits twice sets the PIN; the second entry finishes the lock
		// screen and saves the digits as lockpass.
		Screens.typePin(lock, "2468");
		Screens.typePin(lock, "2468");
		assertTrue(lock.isFinishing());
		settings.pause().stop().destroy();
		assertEquals("2468", c.getSharedPreferences("guelga-pref", 0).getString("lockpass", null));

		// MainActivity statics live on after the first main screen, so lastPath is cleared before
		// the second start, which the test expects to ask for the saved PIN.
		MainActivity.lastPath = null;
		main = Screens.startMain(c);
		lock = Screens.follow(main, LockScreenActivity.class);
		// A wrong PIN leaves the lock screen open; the right one finishes it with RESULT_OK.
		Screens.typePin(lock, "1111");
		assertFalse(lock.isFinishing());
		Screens.typePin(lock, "2468");
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lock).getResultCode());
	}

	@Test
	public void pinEntryRules() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<PrefActivity> settings = openSettings(main);
		Screens.tapPreference(settings.get(), "dorvitra_lockscreen");
		LockScreenActivity lock = Screens.follow(settings.get(), LockScreenActivity.class);
		Screens.typePin(lock, "1234");
		Screens.typePin(lock, "4321");
		assertFalse("a second entry that differs starts over", lock.isFinishing());
		// C is a keypad key that removes the last digit: 1, 2, C leaves 1, then 3, 4 and 5 make
		// 1345, which the next entry confirms. The new PIN is then also left in
		// MainActivity.lastPath.
		Screens.typePin(lock, "12C345");
		Screens.typePin(lock, "1345");
		assertTrue(lock.isFinishing());
		assertEquals("C takes the last digit back", "1345", MainActivity.lastPath);

		// Pause then resume brings the settings screen back to the front after the lock screen
		// finished, before its preference is tapped again.
		settings.pause().resume();
		Screens.tapPreference(settings.get(), "dorvitra_lockscreen");
		lock = Screens.follow(settings.get(), LockScreenActivity.class);
		// With a PIN set, the same preference asks for it in order to remove the lock; a wrong
		// entry keeps the screen open, the right one clears lastPath.
		Screens.typePin(lock, "1111");
		assertFalse("removing the lock takes the PIN", lock.isFinishing());
		Screens.typePin(lock, "1345");
		assertTrue(lock.isFinishing());
		assertNull(MainActivity.lastPath);
	}

	@Test
	public void backOnTheLockScreenClosesTheMainScreen() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).putString("lockpass", "2468").commit();
		MainActivity main = Screens.startMain(c);
		LockScreenActivity lock = Screens.follow(main, LockScreenActivity.class);
		// Back is sent straight to onKeyDown, and the test expects the main screen under the lock
		// to finish.
		lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void mainMenuOrientationEntryReportsTheChosenRow() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		Screens.tapText(menu, ResourceIds.orientation);
		// The menu's result goes back to main, which then shows a list dialog of orientations; row
		// 2 is portrait.
		Screens.returnResult(main, menu);
		Screens.tapRow(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, MainActivity.orientation);
		// The choice is kept in the static MainActivity.orientation and is also applied to the
		// activity.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
	}

	@Test
	public void settingChangedInSettingsIsSavedAndReadByTheMainScreen() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		Screens.tapText(menu, ResourceIds.setup);
		// Here the settings are started by the menu activity, so the built intent is the one it
		// recorded.
		ActivityController<PrefActivity> settings = Robolectric.buildActivity(PrefActivity.class, Shadows.shadowOf(menu).getNextStartedActivity()).setup();
		assertTrue(settings.get().getListView().getAdapter().getCount() > 20);
		Screens.tapPreference(settings.get(), "dorvitra_back");
		ListView choices = ((AlertDialog) Screens.lastDialog()).getListView();
		// Picks choice 3 in the list dialog that the preference opened.
		choices.performItemClick(null, 3, 3);
		settings.pause().stop().destroy();
		// Zeroing the static first shows that the new main screen reads 3 back from the saved
		// preferences.
		MainActivity.backspace = 0;
		Screens.startMain(c);
		assertEquals(3, MainActivity.backspace);
	}

	@Test
	public void startAsksToReopenTheLastFileAndOpensIt() throws Exception {
		Context c = AppHost.prepare();
		File book = makeFile(new File(Environment.getExternalStorageDirectory(), "books"), "last.txt", "once upon a time");
		Screens.returningUser(c).putString("lastfiles", book.getAbsolutePath() + "\t5\t0\t10").commit();
		Screens.startMain(c); // the day's first start shows the service-end notice and asks nothing
		MainActivity main = Screens.startMain(c);
		QuestionActivity question = Screens.follow(main, QuestionActivity.class);
		assertEquals("last.txt", ((TextView) question.findViewById(ViewIds.detail2)).getText().toString());
		// A click on bg answers the question; once its result is returned, main starts the viewer
		// for last.txt, a TextViewActivity.
		question.findViewById(ViewIds.bg).performClick();
		Screens.returnResult(main, question);
		Intent viewer = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(TextViewActivity.class.getName(), viewer.getComponent().getClassName());
	}

	@Test
	public void helpPictureAfterTheSetupClosesOnTap() throws Exception {
		Context c = AppHost.prepare();
		// Run count 1 with this guide value, unlike returningUser's 5 and 256 | 3 << 24, brings up
		// the help picture after the main screen starts.
		c.getSharedPreferences("guelga-pref", 0).edit().putInt("runcount", 1).putInt("guide", 256 | 1 << 24).commit();
		MainActivity main = Screens.startMain(c);
		HelpActivity help = Screens.follow(main, HelpActivity.class);
		assertNotNull(((ImageView) help.findViewById(ViewIds.helpview)).getDrawable());
		help.findViewById(ViewIds.helpview).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void searchFolderPickedInTheFolderPicker() throws Exception {
		Context c = AppHost.prepare();
		File home = new File(Environment.getExternalStorageDirectory(), "home");
		// comics/old is nested, so home has two direct subfolders, comics and novels, the two rows
		// the picker lists.
		new File(home, "comics/old").mkdirs();
		new File(home, "novels").mkdirs();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		// Page 2 of the pager is the search tab, held in MainActivity.bookmarkFragment; bg5 is the
		// other button of the dialog its desc opens.
		MainActivity.pager.setCurrentItem(2);
		Screens.idle();
		((SearchFragment) MainActivity.bookmarkFragment).getView().findViewById(ViewIds.desc).performClick();
		Screens.tap(ViewIds.bg5);
		SelectDirActivity picker = Screens.follow(main, SelectDirActivity.class);
		ListView rows = picker.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// Row 0 is comics; bg30 then confirms it as the picked folder.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		picker.findViewById(ViewIds.bg30).performClick();
		Screens.returnResult(main, picker);
		assertEquals(new File(home, "comics").getAbsolutePath(), MainActivity.searchFolder);
		// The picked folder is kept in MainActivity.searchFolder and shown at the end of the tab's
		// desc text.
		assertTrue(((TextView) ((SearchFragment) MainActivity.bookmarkFragment).getView().findViewById(ViewIds.desc)).getText().toString().endsWith(new File(home, "comics").getAbsolutePath()));
	}

	/** Daily check for the old plug-ins: either one alone is offered for removal. */
	@Test
	public void oldPluginOfferedForRemovalEvenWhenOnlyTheSecondIsInstalled() {
		Context c = AppHost.prepare();
		android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
		plugin.packageName = "plugin.dorvitra.armeabi_v7";
		// Only the second plug-in package is installed in the shadow package manager.
		Shadows.shadowOf(c.getPackageManager()).installPackage(plugin);
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d.findViewById(ViewIds.alertTitle) != null && ((TextView) d.findViewById(ViewIds.alertTitle)).getText().toString().equals(c.getString(ResourceIds.info)))
				d.findViewById(ViewIds.bg3).performClick();
		// Yes on the info dialog, found by its title among every dialog shown, starts the system's
		// details page for the package named in the intent's data.
		Screens.idle();
		Intent details = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("plugin.dorvitra.armeabi_v7", details.getData().getSchemeSpecificPart());
	}

	@Test
	public void allFilesAccessIsAskedForFirst() {
		Context c = AppHost.prepare();
		// With app-op 92 set to MODE_ERRORED for this app, the test expects the first dialog to
		// show permissionguide2 and its yes button to open the all-files access settings.
		c.getSystemService(android.app.AppOpsManager.class).setMode(92, c.getApplicationInfo().uid, c.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		assertEquals(c.getString(ResourceIds.permissionguide2), ((TextView) Screens.lastDialog().findViewById(ViewIds.desc)).getText().toString());
		Screens.tap(ViewIds.bg3);
		assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Shadows.shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void closingAtTheEndOfAFileOpensTheNextOne() throws Exception {
		Context c = AppHost.prepare();
		File dir = new File(Environment.getExternalStorageDirectory(), "vol");
		File first = makeFile(dir, "ch1.txt", "one page.\n");
		File second = makeFile(dir, "ch2.txt", "two page.\n");
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		main.openFile(first, null, false, false);
		Screens.idle();
		TextViewActivity reader = Screens.follow(main, TextViewActivity.class);
		// The next button is pressed only once the reader's pageView reports ready.
		TextReaderHost.waitFor(() -> reader.pageView.isReady());
		// The one-line file fills a single page, so next at its end brings up the close question
		// instead of turning a page.
		reader.nextButton.performClick();
		Screens.idle();
		Screens.tap(ViewIds.bg3); // close the file
		Screens.returnResult(main, reader);
		// Main picks the next file only after the reader's result arrives, so the test waits until
		// a start intent is recorded.
		Screens.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
		// The started viewer's file extra is ch2.txt, the other file in the same folder.
		assertEquals(second, Shadows.shadowOf(main).getNextStartedActivity().getSerializableExtra("file"));
	}

	/** The menu key opens the main menu at the bottom; its help entry opens the online help. */
	@Test
	public void menuKeyOpensTheMenuWhoseHelpEntryOpensTheOnlineHelp() {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		main.openOptionsMenu();
		Screens.idle();
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		// The menu key asks for the bottom layout of the main menu through the layout extra.
		assertEquals(app.resources.LayoutIds.mainmenu_bottom, menu.getIntent().getIntExtra("layout", 0));
		menu.showHelp(null);
		Screens.returnResult(main, menu);
		// showHelp sets the menu's result; once main receives it, main starts an ACTION_VIEW
		// intent.
		assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(main).getNextStartedActivity().getAction());
	}
}
