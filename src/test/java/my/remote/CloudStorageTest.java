package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.resources.ViewIds;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		RemoteHost.until("the folder listed", () -> RemoteHost.names(main).equals(Arrays.asList("sub", "notes.txt")));
		RemoteHost.open(main, "notes.txt");
		File local = new File(new DropboxFile(PathUtil.getStorageUrl("drop"), true).getLocalFile(main), "notes.txt");
		RemoteHost.until("the download", () -> local.length() == 12);
		assertEquals("remote text\n", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		RemoteHost.opened(main, local);
	}
}
