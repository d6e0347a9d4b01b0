package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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

/** A tap on a picture of a remote folder with several pictures: the prompt "this file / all / this and following", the downloads, the viewer. */
@RunWith(RobolectricTestRunner.class)
public class CloudImageTest {
	/** The "Opening an image file" setting (fileopt2) at "Ask each time": the default without fast open, 4 and 2. */
	static final int ASK = 1214096 & ~0x406;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	FtpServer server;
	File served;
	String url;
	File local;

	@Before
	public void start() throws Exception {
		served = RemoteHost.folder(tmp.getRoot());
		File pics = new File(served, "pics");
		pics.mkdir();
		for (String n : new String[] {"c.jpg", "a.jpg", "b.jpg"})
			Files.write(new File(pics, n).toPath(), n.getBytes(StandardCharsets.UTF_8));
		server = RemoteHost.ftp(served);
		url = "ftp://127.0.0.1:" + RemoteHost.port(server) + "/\u001Euser\u001Esecret\u001Etrue\u001EUTF-8\u001E/";
	}

	@After
	public void stop() {
		FtpFile.disconnectAll();
		server.stop();
	}

	@Test
	public void allPicturesOfTheFolder() {
		MainActivity main = pics(ASK);
		RemoteHost.open(main, "b.jpg");
		choose(main, 1);
		RemoteHost.until("a, b and c", () -> fetched("a.jpg") && fetched("b.jpg") && fetched("c.jpg"));
		RemoteHost.opened(main, new File(local, "b.jpg"));
	}

	/** The pictures in name order from the tapped one on: b and c, not a. */
	@Test
	public void thisAndFollowing() {
		MainActivity main = pics(ASK);
		RemoteHost.open(main, "b.jpg");
		choose(main, 2);
		RemoteHost.until("b and c", () -> fetched("b.jpg") && fetched("c.jpg"));
		RemoteHost.opened(main, new File(local, "b.jpg"));
		assertFalse(new File(local, "a.jpg").exists());
	}

	/** On the first picture the prompt has two buttons; "this file only", kept, is the answer for later taps too. */
	@Test
	public void firstPictureThisFileOnlyKept() {
		MainActivity main = pics(ASK);
		RemoteHost.open(main, "a.jpg");
		Dialog d = prompt(main.getString(ResourceIds.downloadall_desc));
		((CheckBox) d.findViewById(ViewIds.showagain)).setChecked(true);
		d.findViewById(ViewIds.bg3).performClick();
		RemoteHost.until("a", () -> fetched("a.jpg"));
		RemoteHost.opened(main, new File(local, "a.jpg"));
		assertNotEquals(0, prefs().getInt("fileopt2", 0) & 2);
		RemoteHost.open(main, "c.jpg");
		RemoteHost.until("c", () -> fetched("c.jpg"));
		RemoteHost.opened(main, new File(local, "c.jpg"));
		assertFalse(new File(local, "b.jpg").exists());
	}

	/** With "open the folder as a book" no prompt: every picture comes. */
	@Test
	public void folderAsBookSetting() {
		MainActivity main = pics(ASK | 4);
		RemoteHost.open(main, "c.jpg");
		RemoteHost.until("a, b and c", () -> fetched("a.jpg") && fetched("b.jpg") && fetched("c.jpg"));
		RemoteHost.opened(main, new File(local, "c.jpg"));
	}

	/** The main screen with the setting fileopt2, in the storage's folder pics. */
	MainActivity pics(int fileopt2) {
		prefs().edit().putInt("fileopt2", fileopt2).commit();
		MainActivity main = RemoteHost.main("box\t" + url, url);
		RemoteHost.listed(main, "box", "pics", "sub", "notes.txt");
		RemoteHost.open(main, "pics");
		RemoteHost.until("the pictures", () -> RemoteHost.names(main).equals(Arrays.asList("a.jpg", "b.jpg", "c.jpg")));
		local = new File(new FtpFile(url, true).getLocalFile(main), "pics");
		return main;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
	}

	boolean fetched(String name) {
		return new File(local, name).length() == 5;
	}

	/** Waits for the three-way list prompt and taps row i. */
	static void choose(MainActivity main, int i) {
		RemoteHost.until("the list prompt", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(ViewIds.mylist) != null;
		});
		ListView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(main.getString(ResourceIds.thisfilenext), list.getAdapter().getItem(2).toString());
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Waits for the prompt whose message is text. */
	static Dialog prompt(String text) {
		RemoteHost.until("a prompt with " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView v = d == null ? null : d.findViewById(ViewIds.desc);
			return v != null && d.isShowing() && v.getText().toString().equals(text);
		});
		return ShadowDialog.getLatestDialog();
	}
}
