package my.remote;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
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
		port = RemoteHost.port(server);
	}

	@After
	public void stop() {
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
		RemoteHost.until("the connection test", () -> log.getText().toString().startsWith(ok));
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 20);
		assertTrue(PathUtil.getStorageUrl("box").startsWith("ftp://127.0.0.1:" + port + "/"));
		RemoteHost.listed(main, "box", "sub", "notes.txt");
		RemoteHost.openNotes(main, new FtpFile(PathUtil.getStorageUrl("box"), true));
	}
}
