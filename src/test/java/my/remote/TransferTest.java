package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** Downloads of several files and copies/moves/deletes between an FTP storage and a local folder, through the files page and its row menu. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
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

	/**
	 * With "fetch the neighbours" set, opening a picture of a remote folder downloads it with the next one, then shows it;
	 * the viewer fetches the rest of the folder while it shows them.
	 */
	@Test
	public void pictureDownloadsWithNeighbours() throws Exception {
		File pics = new File(served, "pics");
		pics.mkdir();
		for (String n : new String[] {"a.jpg", "b.jpg", "c.jpg"})
			Files.write(new File(pics, n).toPath(), n.getBytes(StandardCharsets.UTF_8));
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().putInt("fileopt2", 1214096 | 0x400).commit();
		MainActivity main = RemoteHost.main("box\t" + url, url);
		RemoteHost.listed(main, "box", "pics", "sub", "notes.txt");
		RemoteHost.open(main, "pics");
		RemoteHost.until("the pictures", () -> RemoteHost.names(main).equals(java.util.Arrays.asList("a.jpg", "b.jpg", "c.jpg")));
		File local = new File(new FtpFile(url, true).getLocalFile(main), "pics");
		RemoteHost.open(main, "b.jpg");
		RemoteHost.until("b and c", () -> new File(local, "b.jpg").length() == 5 && new File(local, "c.jpg").length() == 5);
		android.content.Intent viewer = RemoteHost.opened(main, new File(local, "b.jpg"));
		assertFalse(new File(local, "a.jpg").exists());
		org.robolectric.android.controller.ActivityController<?> shown = org.robolectric.Robolectric.buildActivity(my.adbanner.ImageViewActivity.class, viewer).setup();
		RemoteHost.until("a", () -> new File(local, "a.jpg").length() == 5);
		shown.pause().stop().destroy();
	}

	/** Copying a file and a folder over a local file that has the same name: the conflict prompt, overwrite, both arrive. */
	@Test
	public void copyToLocalOverConflict() throws Exception {
		File dest = tmp.newFolder("dest");
		Files.write(new File(dest, "notes.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		MainActivity main = home(dest);
		select(main, "notes.txt", "sub");
		main.copyAll(null);
		paste(main, dest);
		confirm(main.getString(ResourceIds.sameexist));
		RemoteHost.until("the copy", () -> new File(dest, "sub/inner.txt").length() == 5 && new File(dest, "notes.txt").length() == 12);
		assertTrue(new File(served, "notes.txt").exists());
	}

	/** Moving a remote file to an empty local folder: the summary prompt, then the file is here and gone from the server. */
	@Test
	public void moveToLocal() throws Exception {
		File dest = tmp.newFolder("dest");
		MainActivity main = home(dest);
		select(main, "notes.txt");
		main.cutAll(null);
		paste(main, dest);
		confirm(main.getString(ResourceIds.sameexist3).replace("{0}", main.getString(ResourceIds.movefile6)));
		RemoteHost.until("the move", () -> new File(dest, "notes.txt").length() == 12 && !new File(served, "notes.txt").exists());
		assertEquals("remote text\n", new String(Files.readAllBytes(new File(dest, "notes.txt").toPath()), StandardCharsets.UTF_8));
	}

	/** The main screen on the FTP storage's root, with dest as the home folder. */
	MainActivity home(File dest) {
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().putString("homedir", dest.getPath()).commit();
		MainActivity main = RemoteHost.main("box\t" + url, url);
		RemoteHost.listed(main, "box", "sub", "notes.txt");
		return main;
	}

	/** Checks the rows named: a long press on the first starts select mode, a click on each other one checks it. */
	static void select(MainActivity main, String first, String... more) {
		RemoteHost.names(main);
		row(main, first).performLongClick();
		for (String n : more) {
			RemoteHost.names(main);
			row(main, n).performClick();
		}
	}

	static View row(MainActivity main, String name) {
		RecyclerView rv = RemoteHost.list(main);
		for (int i = 0; i < rv.getChildCount(); i++)
			if (((TextView) rv.getChildAt(i).findViewById(ViewIds.label)).getText().toString().equals(name)) return rv.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/** Waits for the prompt whose message holds text and confirms it. */
	static void confirm(String text) {
		RemoteHost.until("a prompt with " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView v = d == null ? null : d.findViewById(ViewIds.desc);
			return v != null && d.isShowing() && v.getText().toString().contains(text);
		});
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
	}

	/** Goes home (the local folder dest), past the shortcut explanation, and pastes there. */
	static void paste(MainActivity main, File dest) {
		main.goHome(null);
		confirm(main.getString(ResourceIds.shortcut_desc));
		RemoteHost.until("the local folder", () -> RemoteHost.text(main, ViewIds.currpath_name).equals(dest.getPath()));
		main.pasteAll(null);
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
		paste(main, dest);
		confirm(main.getString(ResourceIds.sameexist3).replace("{0}", main.getString(ResourceIds.movefile6)));
		RemoteHost.until("the move", () -> new File(dest, "notes.txt").length() == 12 && !new File(served, "notes.txt").exists());
		MainActivity.backspace = 2;
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RemoteHost.listed(main, "box", "sub");
		rowMenu(main, "sub", 2);
		main.goHome(null);
		RemoteHost.until("the local folder", () -> RemoteHost.text(main, ViewIds.currpath_name).equals(dest.getPath()));
		main.pasteAll(null);
		confirm(main.getString(ResourceIds.sameexist3).replace("{0}", main.getString(ResourceIds.movefile4)));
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
		confirm(main.getString(ResourceIds.willdeleteinserver));
		RemoteHost.until("the delete", () -> !new File(served, "empty").exists());
	}

	/** Taps the row's icon and the menu's row i (0 delete, 1 rename, 2 copy, 3 move). */
	static void rowMenu(MainActivity main, String name, int i) {
		RemoteHost.names(main);
		row(main, name).findViewById(ViewIds.icon).performClick();
		RemoteHost.idle();
		ListView rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		RemoteHost.idle();
	}
}
