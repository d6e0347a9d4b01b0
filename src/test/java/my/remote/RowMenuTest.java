package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.ListView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import my.adbanner.MainActivity;
import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The files page's row menu on an FTP storage, and its path bar. */
@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	FtpServer server;
	File served;
	String url;

	@Before
	public void start() throws Exception {
		served = RemoteHost.folder(tmp.getRoot());
		server = RemoteHost.ftp(served);
		url = "ftp://127.0.0.1:" + RemoteHost.port(server) + "/\u001Euser\u001Esecret\u001Etrue\u001EUTF-8\u001E/";
	}

	@After
	public void stop() {
		FtpFile.disconnectAll();
		server.stop();
	}

	/** The path bar names the storage, not its record; the row menu's move takes the file off the server, its copy brings a folder whole. */
	@Test
	public void moveAndCopyFromTheRowMenu() throws Exception {
		File dest = tmp.newFolder("dest");
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().putString("homedir", dest.getPath()).commit();
		MainActivity main = RemoteHost.main("box\t" + url, url);
		RemoteHost.listed(main, "box", "sub", "notes.txt");
		assertEquals("box:/", RemoteHost.text(main, ViewIds.currpath_name));
		rowMenu(main, "notes.txt", 3);
		TransferTest.paste(main, dest);
		TransferTest.confirm(main.getString(ResourceIds.sameexist3).replace("{0}", main.getString(ResourceIds.movefile6)));
		RemoteHost.until("the move", () -> new File(dest, "notes.txt").length() == 12 && !new File(served, "notes.txt").exists());
		MainActivity.backspace = 2;
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RemoteHost.listed(main, "box", "sub");
		rowMenu(main, "sub", 2);
		main.goHome(null);
		RemoteHost.until("the local folder", () -> RemoteHost.text(main, ViewIds.currpath_name).equals(dest.getPath()));
		main.pasteAll(null);
		TransferTest.confirm(main.getString(ResourceIds.sameexist3).replace("{0}", main.getString(ResourceIds.movefile4)));
		RemoteHost.until("the copy", () -> new File(dest, "sub/inner.txt").length() == 5);
		assertTrue(new File(served, "sub/inner.txt").exists());
	}

	/** The row menu's delete of a remote folder removes it on the server, though its local copy was never made. */
	@Test
	public void deleteFromTheRowMenu() throws Exception {
		new File(served, "empty").mkdir();
		MainActivity main = RemoteHost.main("box\t" + url, url);
		RemoteHost.listed(main, "box", "empty", "sub", "notes.txt");
		rowMenu(main, "empty", 0);
		TransferTest.confirm(main.getString(ResourceIds.willdeleteinserver));
		RemoteHost.until("the delete", () -> !new File(served, "empty").exists());
	}

	/** Taps the row's icon and the menu's row i (0 delete, 1 rename, 2 copy, 3 move). */
	static void rowMenu(MainActivity main, String name, int i) {
		RemoteHost.names(main);
		TransferTest.row(main, name).findViewById(ViewIds.icon).performClick();
		RemoteHost.idle();
		ListView rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		RemoteHost.idle();
	}
}
