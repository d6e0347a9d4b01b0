package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/** The main menu's backup entry, which opens the backup manager (a list of four). */
	static void openBackupManager(MainActivity main) {
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		Screens.tapText(menu, ResourceIds.managebackup);
		assertTrue(menu.isFinishing());
		Screens.returnResult(main, menu);
	}

	@Test
	public void backupToMarubakThenRestoreTheSettings() throws Exception {
		Context c = AppHost.prepare();
		SharedPreferences prefs = c.getSharedPreferences("guelga-pref", 0);
		Screens.returningUser(c).putInt("backspace", 3).putString("favorites", "Docs\t/sdcard/Docs").commit();
		MainActivity main = Screens.startMain(c);
		openBackupManager(main);
		Screens.tapRow(0);
		Screens.tap(ViewIds.bg3);
		File bak = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
		String text = new String(Files.readAllBytes(bak.toPath()), "UTF-8");
		assertTrue(text, text.contains("\nbackspace\nI3\n"));

		prefs.edit().putInt("backspace", 1).putString("favorites", null).commit();
		MainActivity.loadPreferences(prefs);
		openBackupManager(main);
		Screens.tapRow(1);
		Screens.tapRow(0);
		Screens.waitFor(() -> Screens.lastDialog().findViewById(ViewIds.yes) != null);
		Screens.tap(ViewIds.bg3);
		String restart = c.getString(ResourceIds.restartme);
		Screens.waitFor(() -> restart.equals(((android.widget.TextView) Screens.lastDialog().findViewById(ViewIds.yes)).getText().toString()));
		assertEquals(3, prefs.getInt("backspace", 0));
		assertEquals(3, MainActivity.backspace);
		assertEquals("Docs\t/sdcard/Docs", prefs.getString("favorites", null));
		Screens.tap(ViewIds.bg3);
		assertTrue(main.isFinishing());
	}
}
