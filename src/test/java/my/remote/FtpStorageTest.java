/*
 * Tests the FTP storage against an Apache FtpServer that serves the RemoteHost folder to
 * user/secret on loopback. addBrowseAndOpen goes through the add screen: it types the fields,
 * ticks passive mode and runs the connection test. It then saves, hands the result to the main
 * screen, and checks the stored URL, the listing and the opened notes. downloadClientsStayApart
 * works on FtpFile directly: a download stays open while a folder lists, and a second server lists
 * only its own file.
 */
package my.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FTP storages against Apache FtpServer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class FtpStorageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	FtpServer server;
	int port;
	File served;

	@Before
	public void start() throws Exception {
		served = RemoteHost.folder(tmp.getRoot());
		server = RemoteHost.ftp(served);
		// The listener binds port 0, so the real port can be read only after RemoteHost.ftp has
		// started the server.
		port = RemoteHost.port(server);
	}

	@After
	public void stop() {
		// FtpFile's connections are dropped before the server stops, so none carries over into the
		// next test.
		FtpFile.disconnectAll();
		server.stop();
	}

	@Test
	public void addBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addFtp(null);
		AddFtpActivity add = RemoteHost.started(main, AddFtpActivity.class);
		RemoteHost.type(add, ViewIds.name, "box");
		RemoteHost.type(add, ViewIds.host, "127.0.0.1:" + port);
		RemoteHost.type(add, ViewIds.username, "user");
		RemoteHost.type(add, ViewIds.passwd, "secret");
		((android.widget.CheckBox) add.findViewById(ViewIds.passiv)).setChecked(true);
		RemoteHost.click(add, ViewIds.bg4);
		TextView log = add.findViewById(ViewIds.log);
		String ok = add.getString(ResourceIds.connect_read);
		// The connection test is done only when the log starts with the connect_read text; until
		// gives it at most 15 s.
		RemoteHost.until("the connection test", () -> log.getText().toString().startsWith(ok));
		RemoteHost.click(add, ViewIds.bg3);
		// 20 is the request code under which the main screen takes the add screen's result.
		RemoteHost.returnTo(main, add, 20);
		assertTrue(PathUtil.getStorageUrl("box").startsWith("ftp://127.0.0.1:" + port + "/"));
		RemoteHost.listed(main, "box", "sub", "notes.txt");
		RemoteHost.openNotes(main, new FtpFile(PathUtil.getStorageUrl("box"), true));
	}

	/**
	 * A download opened while a folder entry is connected runs on its own connection: the folder still lists and the
	 * file reads whole. Back in the pool, that client serves only its own server: a second FTP storage lists its files.
	 */
	@Test
	public void downloadClientsStayApart() throws Exception {
		File other = new File(tmp.getRoot(), "other");
		other.mkdirs();
		// An empty file, so the second server lists exactly one entry.
		new java.io.FileOutputStream(new File(other, "only.txt")).close();
		FtpServer second = RemoteHost.ftp(other);
		try {
			String url = "ftp://127.0.0.1:" + port + "/\u001Euser\u001Esecret\u001Etrue\u001EUTF-8\u001E/";
			String url2 = "ftp://127.0.0.1:" + RemoteHost.port(second) + "/\u001Euser\u001Esecret\u001Etrue\u001EUTF-8\u001E/";
			RemoteHost.main("box\t" + url + "\nbox2\t" + url2, android.os.Environment.getExternalStorageDirectory().getPath()); // the files page lists a local folder: no listing of its own closes the connections
			FtpFile folder = new FtpFile(url, true);
			assertTrue(folder.ensureConnected());
			FtpFile notes = new FtpFile(url + "notes.txt", false);
			// The stream is still open while the folder lists below, so the listing must use a
			// connection other than the download's.
			InputStream in = notes.openInputStream2(0, -1);
			assertNotNull(in);
			FTPFile[] fs = folder.listRaw();
			assertNotNull(fs);
			// Two entries: sub and notes.txt from RemoteHost.folder.
			assertEquals(2, fs.length);
			assertEquals("remote text\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			assertTrue(notes.writeFrom(in));
			FtpFile folder2 = new FtpFile(url2, true);
			assertTrue(folder2.ensureConnected());
			fs = folder2.listRaw();
			// If a client of the first server were reused here, the listing would show its two
			// entries instead of only.txt.
			assertEquals(1, fs.length);
			assertEquals("only.txt", fs[0].getName());
		} finally {
			// The second server is stopped even when an assertion fails; the first one is stopped
			// by stop.
			second.stop();
		}
	}
}
