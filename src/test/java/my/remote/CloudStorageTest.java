package my.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.jaltetia.GoogleDriveSession;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import my.adbanner.BackupUtils;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Dropbox, Google Drive and OneDrive storages against the local replacements of their services (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
	@Before
	public void start() throws Exception {
		RemoteHost.cloud();
	}

	@Test
	public void dropboxAddBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addDrop(null);
		RemoteHost.resumeMain();
		AddDropActivity add = RemoteHost.started(main, AddDropActivity.class);
		RemoteHost.until("the account", () -> "user@localhost".equals(RemoteHost.text(add, ViewIds.username)));
		RemoteHost.type(add, ViewIds.name, "drop");
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 22);
		assertTrue(PathUtil.getStorageUrl("drop").startsWith("dbx://"));
		RemoteHost.listed(main, "drop", "sub", "notes.txt");
		RemoteHost.openNotes(main, new DropboxFile(PathUtil.getStorageUrl("drop"), true));
	}

	/** A Dropbox storage whose saved token can't be read lists none of the files of the account used before it. */
	@Test
	public void unreadableDropboxTokenShowsNoOtherAccountsFiles() throws Exception {
		my.adbanner.AppHost.prepare();
		app.jaltetia.DropboxSession.createClient(new com.dropbox.core.oauth.DbxCredential("local-token"));
		String other = "dbx://\u001Ev2:unreadable\u001Eother@localhost";
		PathUtil.addStorage("other", other);
		assertEquals(0, new DropboxFile(other, true).listFiltered(null).size());
	}

	/** Re-authorising a Dropbox public-link storage (the screen DropboxSession opens after sign-in) keeps its link and saves. */
	@Test
	public void dropboxPublicLinkReauthorises() throws Exception {
		String link = BackupUtils.encodePath("https://www.dropbox.com/sh/pub");
		MainActivity main = RemoteHost.main("pub\tdb3://" + link + "\u001Ev2:old\u001Euser@localhost", android.os.Environment.getExternalStorageDirectory().getPath());
		com.dropbox.core.android.Auth.startOAuth2PKCE(main, "key", null, null);
		Intent i = new Intent(main, AddDropActivity.class).putExtra("name", "pub").putExtra("replace", true);
		AddDropActivity add = org.robolectric.Robolectric.buildActivity(AddDropActivity.class, i).setup().get();
		RemoteHost.click(add, ViewIds.bg3);
		assertTrue(add.isFinishing());
		assertTrue(PathUtil.getStorageUrl("pub").startsWith("db3://" + link + "\u001Ev2:"));
	}

	@Test
	public void googleDriveAddBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addGDrive(null);
		RemoteHost.idle();
		Intent signIn = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
		main.onActivityResult(23, Activity.RESULT_OK, new Intent());
		AddGDriveActivity add = RemoteHost.started(main, AddGDriveActivity.class);
		RemoteHost.until("the account", () -> "user@localhost".equals(RemoteHost.text(add, ViewIds.username)));
		RemoteHost.type(add, ViewIds.name, "drive");
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 24);
		assertTrue(PathUtil.getStorageUrl("drive").startsWith("gdrv://"));
		RemoteHost.listed(main, "drive", "sub", "notes.txt");
		RemoteHost.openNotes(main, new DriveFile(PathUtil.getStorageUrl("drive"), true, main));
	}

	@Test
	public void oneDriveAddBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addOneDrive(null);
		RemoteHost.idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		AddMSOnedriveActivity add = RemoteHost.started(main, AddMSOnedriveActivity.class);
		RemoteHost.until("the account", () -> "user@localhost".equals(RemoteHost.text(add, ViewIds.username)));
		RemoteHost.type(add, ViewIds.name, "one");
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 27);
		assertTrue(PathUtil.getStorageUrl("one").startsWith("mso://"));
		RemoteHost.listed(main, "one", "sub", "notes.txt");
		RemoteHost.openNotes(main, new OneDriveFile(PathUtil.getStorageUrl("one"), true, main));
	}

	/** With "fast download" set, a Google Drive file of over 16 MiB comes in three ranged parts, put together whole. */
	@Test
	public void largeFileDownloadsInRangedParts() throws Exception {
		File cloud = RemoteHost.cloud();
		byte[] big = new byte[(16 << 20) + 7];
		new java.util.Random(7).nextBytes(big);
		Files.write(new File(cloud, "big.txt").toPath(), big);
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("fileopt2", 1214096 | 0x200).commit();
			String url = "gdrv://" + BackupUtils.encodePath("/") + "\u001Elocal-token\u001Euser@localhost";
			GoogleDriveSession.putSession("user@localhost", "local-token");
			MainActivity main = RemoteHost.main("drive\t" + url, url);
			RemoteHost.listed(main, "drive", "sub", "big.txt", "notes.txt");
			File local = new File(new DriveFile(url, true, main).getLocalFile(main), "big.txt");
			RemoteHost.open(main, "big.txt");
			RemoteHost.opened(main, local);
			assertArrayEquals(big, Files.readAllBytes(local.toPath()));
		} finally {
			new File(cloud, "big.txt").delete();
		}
	}
}
