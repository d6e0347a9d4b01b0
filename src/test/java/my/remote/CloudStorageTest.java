package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.resources.ViewIds;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
