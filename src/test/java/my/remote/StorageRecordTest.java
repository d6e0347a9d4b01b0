/*
 * Checks the storage registry in MainActivity.remoteInfo and the PathUtil lookups built on it. A
 * password or token of "-" in a child path is filled back in from the storage it matches, while a
 * different user or host matches none. Other tests map a remote file's local copy back to its
 * record, check that the add menu's WebDAV row stores nothing, and that an old backup's WebDAV
 * records gain the escape flag at start.
 */
package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import app.jaltetia.CloudFile;
import java.io.File;
import my.adbanner.AppHost;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage registry (MainActivity.remoteInfo, one "name\turl" line a storage) the remote jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRecordTest {
	/**
	 * U+001E, the ASCII record separator, splits the fields of a stored URL.
	 */
	static final String RS = "\u001E";
	static final String FTP = "ftp://ftp.example:2121/" + RS + "user" + RS + "secret" + RS + "true" + RS + "UTF-8" + RS + "/";
	static final String DBX = "dbx://" + RS + "v2:token" + RS + "user@localhost";

	@Before
	public void empty() {
		AppHost.prepare();
	}

	@Test
	public void addUpdateAndLookup() {
		assertTrue(PathUtil.addStorage("box", FTP));
		assertTrue(PathUtil.addStorage("drop", DBX));
		// Duplicates are found by URL, not by name: box2 is refused because FTP is already stored
		// under box.
		assertFalse("the same URL twice", PathUtil.addStorage("box2", FTP));
		assertEquals(FTP, PathUtil.getStorageUrl("box"));
		// A path below the storage, with "-" in place of the password, belongs to it; so does a fresh token of the account.
		assertEquals("box", PathUtil.findStorageName(FTP.replace("secret", "-").replace(RS + "/", RS + "/sub/notes.txt")));
		assertEquals("drop", PathUtil.findStorageName(DBX.replace("v2:token", "v2:other") + RS + "/sub"));
		assertNull(PathUtil.findStorageName(FTP.replace("user", "other")));
		String moved = FTP.replace(":2121/", ":2121/pub");
		PathUtil.updateStorage("box", moved);
		assertEquals("box\t" + moved + "\ndrop\t" + DBX, MainActivity.remoteInfo);
		// getLocationUrl still returns the URL, but the next assertion shows the drop line is gone
		// from remoteInfo afterwards.
		assertEquals(DBX, PathUtil.getLocationUrl("drop"));
		assertEquals("box\t" + moved, MainActivity.remoteInfo);
	}

	@Test
	public void credentialsOfChildPaths() {
		PathUtil.addStorage("box", FTP);
		PathUtil.addStorage("drop", DBX);
		String child = FTP.replace("secret", "-").replace(RS + "/", RS + "/sub/notes.txt");
		// The "-" placeholder is replaced by the stored password, while the child's own path is
		// kept.
		assertEquals(FTP.replace(RS + "/", RS + "/sub/notes.txt"), PathUtil.resolveCredentials(child));
		assertEquals(DBX + RS + "/sub", PathUtil.resolveCredentials("dbx://" + RS + "-" + RS + "user@localhost" + RS + "/sub"));
		assertNull("a server no storage names", PathUtil.resolveCredentials(child.replace("ftp.example", "other.example")));
	}

	@Test
	public void localCopiesMapBackToTheirRemoteFile() {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		PathUtil.addStorage("box", FTP);
		String child = FTP.replace("secret", "-").replace(RS + "/", RS + "/sub/notes.txt");
		// A remote file's local copy sits at the same relative path below the local folder of the
		// storage root.
		File local = new FtpFile(child, false).getLocalFile(a);
		assertEquals(new File(new FtpFile(FTP, true).getLocalFile(a), "sub/notes.txt"), local);
		assertEquals("box:/sub/notes.txt", PathUtil.getDisplayPath(a, local.getPath()));
		CloudFile back = PathUtil.findEntry(a, local.getPath());
		assertTrue(back instanceof FtpFile);
		// The entry is rebuilt from the local path with the very URL it came from, password still
		// "-".
		assertEquals(child, back.getAbsolutePath());
	}

	/** The main screen's add menu (its + button): WebDAV is no longer added here; the row only points to the new app. */
	@Test
	public void addMenuWebDavRowPointsToTheNewApp() throws Exception {
		MainActivity main = RemoteHost.main();
		addMenuRow(main, 3);
		String notice = ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.desc)).getText().toString();
		assertEquals(main.getString(app.resources.ResourceIds.installmaru).replace("{0}", main.getString(app.resources.ResourceIds.adddav)), notice);
		assertNull(MainActivity.remoteInfo);
	}

	/** Opens the add menu of the main screen's + button and taps row i. */
	private static void addMenuRow(MainActivity main, int i) {
		((com.getbase.floatingactionbutton.FloatingActionsMenu) main.findViewById(app.resources.ViewIds.fab)).expand();
		RemoteHost.idle();
		android.widget.ListView rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.mylist);
		// performItemClick fires the list's item listener as a tap would, with a view the adapter
		// builds for position i.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		RemoteHost.idle();
	}

	/** A backup from an old version marks its WebDAV records for escaping once, at the next start. */
	@Test
	public void davRecordsGetTheEscapeFlagOnceAtStart() {
		String dav = "dav://localhost:1/" + RS + "user" + RS + "secret" + RS + "0" + RS + "-" + RS + "-" + RS + "/";
		android.content.Context c = AppHost.prepare();
		// Bit 0x8000000 is set in recentfile2 alongside the other bits; the last assertion checks
		// that the start clears it.
		c.getSharedPreferences("guelga-pref", 0).edit().putInt("recentfile2", 131472 | 0x8000000).commit();
		RemoteHost.main("web\t" + dav + "\nbox\t" + FTP, "/");
		// Only the WebDAV record changes: its fourth field, 0, becomes DavConstants.FLAG_ENCODE,
		// and the FTP record is kept as it was.
		String marked = "web\t" + dav.replace(RS + "0" + RS, RS + app.jaltetia.DavConstants.FLAG_ENCODE + RS) + "\nbox\t" + FTP;
		assertEquals(marked, c.getSharedPreferences("guelga-pref", 0).getString("remoteinfo", null));
		assertEquals(0, c.getSharedPreferences("guelga-pref", 0).getInt("recentfile2", 0) & 0x8000000);
	}
}
