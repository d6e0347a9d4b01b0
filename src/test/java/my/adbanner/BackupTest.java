package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import my.remote.AddMSOnedriveActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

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

	@Test
	public void backupFileRoundTrip() throws Exception {
		Context c = AppHost.prepare();
		SharedPreferences prefs = c.getSharedPreferences("guelga-pref", 0);
		prefs.edit().putInt("backspace", 3).putBoolean("showpath", true).putLong("installtime", 1L << 40).putFloat("rate", 1.5f)
			.putString("favorites", "B\u00fccher\t/sdcard/b\nDocs\t/sdcard/d").putString("remoteinfo", "Home\tftp://u:secret@localhost/")
			.putString("license", "paid").putString("transient-x", "t").commit();
		MainActivity main = Screens.startMain(c);
		assertTrue(BackupUtil.writeBackup(main, true, false, false));
		File bak = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
		String text = new String(Files.readAllBytes(bak.toPath()), "UTF-8");
		assertFalse(text.contains("transient-x"));
		assertFalse(text.contains("secret"));

		int[] info = new int[3];
		String header = BackupUtil.readBackup(main, bak, true, info, 5);
		assertTrue(header, header.endsWith(c.getString(ResourceIds.app_name)));
		assertEquals(MainActivity.minBackupVersion, info[1]);

		prefs.edit().clear().putString("license", "free").commit();
		assertNull(BackupUtil.readBackup(main, bak, false, null, 5));
		assertEquals(3, prefs.getInt("backspace", 0));
		assertTrue(prefs.getBoolean("showpath", false));
		assertEquals(1L << 40, prefs.getLong("installtime", 0));
		assertEquals(1.5f, prefs.getFloat("rate", 0), 0);
		assertEquals("B\u00fccher\t/sdcard/b\nDocs\t/sdcard/d", prefs.getString("favorites", null));
		assertEquals("Home\tftp://u:secret@localhost/", prefs.getString("remoteinfo", null));
		assertNull("the backup's licence is not taken", prefs.getString("license", null));
	}

	@Test
	public void restoreTypesTreatTheRecentListApart() throws Exception {
		Context c = AppHost.prepare();
		String[] f = new String[3];
		for (int i = 0; i < 3; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), "abc".charAt(i) + ".txt");
			Files.write(file.toPath(), "x".getBytes());
			f[i] = file.getAbsolutePath();
		}
		SharedPreferences prefs = c.getSharedPreferences("guelga-pref", 0);
		prefs.edit().putInt("backspace", 3).putString("lastfiles", f[0] + "\t0\t0\t50\n" + f[1] + "\t0\t0\t10").commit();
		MainActivity main = Screens.startMain(c);
		BackupUtil.writeBackup(main, true, false, false);
		File bak = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
		String a = f[0] + "\t0\t0\t50", b = f[1] + "\t0\t0\t10", b90 = f[1] + "\t0\t0\t90", cc = f[2] + "\t0\t0\t1";
		// type: 0 settings only, 1 history only, 2 history appended, 3 history put first, 4 the further read of each file
		String[] kept = {cc, cc, cc, cc, b90};
		String[] restored = {cc, a + "\n" + b, cc + "\n" + a + "\n" + b, a + "\n" + b + "\n" + cc, b90 + "\n" + a};
		for (int type = 0; type < 5; type++) {
			prefs.edit().putInt("backspace", 1).putString("lastfiles", kept[type]).commit();
			assertNull(BackupUtil.readBackup(main, bak, false, null, type));
			assertEquals("type " + type, restored[type], prefs.getString("lastfiles", null));
			assertEquals("type " + type, type == 0 ? 3 : 1, prefs.getInt("backspace", 0));
		}
	}

	@Test
	public void restoreRefusesAnUnreadableOrNewerBackup() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		File bak = new File(Environment.getExternalStorageDirectory(), "marubak.txt");
		String newer = android.util.Base64.encodeToString("9 0 X".getBytes(), android.util.Base64.NO_WRAP);
		String[] files = {"maker\nmodel\n", "maker\nmodel\n1700000000000\n30\nbackup-meta\nS" + newer + "\n"};
		String[] said = {c.getString(ResourceIds.restore_fail2), c.getString(ResourceIds.restore_fail4).replace("{0}", "9").replace("{1}", "3")};
		for (int i = 0; i < 2; i++) {
			Files.write(bak.toPath(), files[i].getBytes());
			openBackupManager(main);
			Screens.tapRow(1);
			Screens.tapRow(0);
			Screens.waitFor(() -> Screens.lastDialog().findViewById(ViewIds.desc) != null);
			assertEquals(said[i], ((android.widget.TextView) Screens.lastDialog().findViewById(ViewIds.desc)).getText().toString());
			Screens.tap(ViewIds.bg3);
		}
		assertFalse(main.isFinishing());
	}

	/** A marubak.txt found at the start is offered for restore once. */
	@Test
	public void backupFileFoundAtTheStartIsOfferedOnce() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		BackupUtil.writeBackup(Screens.startMain(c), true, false, false);
		MainActivity main = Screens.startMain(c);
		main.onWindowFocusChanged(true);
		Screens.idle();
		assertEquals(c.getString(ResourceIds.restore_maru), ((android.widget.TextView) Screens.lastDialog().findViewById(ViewIds.desc)).getText().toString());
		android.app.Dialog offer = Screens.lastDialog();
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> Screens.lastDialog() != offer && Screens.lastDialog().findViewById(ViewIds.yes) != null); // the restore's confirmation
		android.app.Dialog offered = Screens.lastDialog();
		Screens.startMain(c).onWindowFocusChanged(true);
		Screens.idle();
		assertSame(offered, Screens.lastDialog());
	}

	/** A OneDrive sign-in (MSAL's token cache) goes into the backup; deleting the storage drops only its account; a restore brings both back. */
	@Test
	public void oneDriveSignInIsBackedUpAndDroppedWithItsStorage() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage("neo.maru")).setup();
		MainActivity main = screen.get();
		main.addOneDrive(null);
		Screens.idle();
		Screens.tap(ViewIds.bg3); // personal account: signs in
		Intent[] started = new Intent[1];
		Screens.waitFor(() -> started[0] != null || (started[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null);
		AddMSOnedriveActivity add = Robolectric.buildActivity(AddMSOnedriveActivity.class, started[0]).setup().get();
		((TextView) add.findViewById(ViewIds.name)).setText("one");
		add.findViewById(ViewIds.bg3).performClick();
		main.onActivityResult(27, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
		screen.pause().resume();
		SharedPreferences cache = c.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", 0);
		cache.edit().putString("other-account", "another sign-in").commit();
		Map<String, ?> signedIn = new HashMap<>(cache.getAll());
		String storages = MainActivity.remoteInfo;
		assertTrue(storages, storages.startsWith("one\tmso://"));
		openBackupManager(main);
		Screens.tapRow(0);
		Screens.tap(ViewIds.bg3);

		main.findViewById(ViewIds.storagebtn).performClick();
		MainActivityTest.storageButton(main, "one").performLongClick();
		Screens.tapRow(1); // remove
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> cache.getAll().size() == 1);
		assertEquals("another sign-in", cache.getString("other-account", null));
		assertNull(MainActivity.remoteInfo);

		openBackupManager(main);
		Screens.tapRow(1);
		Screens.tapRow(0);
		Screens.waitFor(() -> Screens.lastDialog().findViewById(ViewIds.yes) != null);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> storages.equals(MainActivity.remoteInfo));
		assertEquals(signedIn, cache.getAll());
	}
}
