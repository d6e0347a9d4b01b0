/*
 * Runs a real smbd on a loopback port for each test and drives the app's add-SMB screen against
 * it. start writes an smb.conf that keeps Samba's state, lock, pid, cache, private, password and
 * log files in the temporary folder, registers the current user with password secret, launches
 * smbd and waits for its port. The test fills in the add screen, then lists and opens a file
 * through the saved storage; stop closes the remote session before killing the server.
 */
package my.remote;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMB storages against Debian's smbd, run by the test with a private configuration on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SmbStorageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Process smbd;
	int port;
	/**
	 * smbpasswd -a only adds an account that also exists as a Unix user, so the share is used as
	 * whoever runs the test.
	 */
	String user = System.getProperty("user.name");

	@Before
	public void start() throws Exception {
		File served = RemoteHost.folder(tmp.getRoot());
		File d = tmp.newFolder("samba");
		// Port 0 lets the kernel choose a free port; the socket is closed at once so smbd can bind
		// the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StringBuilder conf = new StringBuilder("[global]\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = " + port
			+ "\ndisable netbios = yes\nload printers = no\nprintcap name = /dev/null\nserver role = standalone server\n"
			+ "passdb backend = tdbsam:" + d + "/passdb.tdb\nlog file = " + d + "/log\n");
		for (String dir : new String[] {"state", "lock", "pid", "cache", "private"}) {
			new File(d, dir).mkdir();
			// The private folder's key is "private dir", while the others take "<name> directory",
			// e.g. "lock directory = <d>/lock".
			conf.append(dir.equals("private") ? "private dir" : dir + " directory").append(" = ").append(d).append('/').append(dir).append('\n');
		}
		conf.append("ncalrpc dir = ").append(d).append("/state/ncalrpc\n[data]\npath = ").append(served).append("\nread only = no\n");
		File cf = new File(d, "smb.conf");
		Files.write(cf.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
		Process p = new ProcessBuilder("smbpasswd", "-c", cf.getPath(), "-s", "-a", user).redirectErrorStream(true).start();
		// With -s, smbpasswd reads the new password and its repetition from standard input, one
		// per line; closing the stream ends the input.
		p.getOutputStream().write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		assertTrue(p.waitFor() == 0);
		// in a session of its own: smbd signals its whole process group when it ends
		smbd = new ProcessBuilder("setsid", "smbd", "-F", "--no-process-group", "-s", cf.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(d, "out")).start();
		// smbd comes up asynchronously, so this polls until a TCP connect to the port succeeds.
		RemoteHost.until("smbd on port " + port, () -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void stop() throws Exception {
		RemoteFile.closeSession();
		smbd.destroy();
		smbd.waitFor();
	}

	@Test
	public void addBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addSmb(null);
		AddSmbActivity add = RemoteHost.started(main, AddSmbActivity.class);
		RemoteHost.type(add, ViewIds.name, "share");
		RemoteHost.type(add, ViewIds.host, "127.0.0.1:" + port + "/data");
		RemoteHost.type(add, ViewIds.username, user);
		RemoteHost.type(add, ViewIds.passwd, "secret");
		RemoteHost.click(add, ViewIds.bg4);
		TextView log = add.findViewById(ViewIds.log);
		String ok = add.getString(ResourceIds.connect_read);
		RemoteHost.until("the connection test", () -> log.getText().toString().startsWith(ok));
		// The bg4 click starts a connection test, and saving with bg3 waits until the log begins
		// with the connect_read text.
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 21);
		assertTrue(PathUtil.getStorageUrl("share").startsWith("smb://127.0.0.1:" + port + "/data"));
		RemoteHost.listed(main, "share", "sub", "notes.txt");
		RemoteHost.openNotes(main, new RemoteFile(PathUtil.getStorageUrl("share"), true));
	}
}
