/*
 * Starts an Apache MINA SSHD server on a loopback port that accepts user/secret, offers the SFTP
 * subsystem and roots its file system at the RemoteHost folder. The test adds the storage through
 * the add-SFTP screen and waits for the connection test. It then saves, and checks the stored ssh
 * URL, the listing and the opening of notes.txt.
 */
package my.remote;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.util.Collections;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SFTP storages against Apache MINA SSHD's SFTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SftpStorageTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	SshServer server;

	@Before
	public void start() throws Exception {
		File served = RemoteHost.folder(tmp.getRoot());
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		// A host key is generated for the server, so no key file has to be prepared.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> user.equals("user") && password.equals("secret"));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Every user's root is served, so the client's "/" lists sub and notes.txt.
		server.setFileSystemFactory(new VirtualFileSystemFactory(served.toPath()));
		server.start();
	}

	@After
	public void stop() throws Exception {
		// true stops the server at once, without waiting for open sessions.
		server.stop(true);
	}

	@Test
	public void addBrowseAndOpen() throws Exception {
		MainActivity main = RemoteHost.main();
		main.addSftp(null);
		AddSftpActivity add = RemoteHost.started(main, AddSftpActivity.class);
		RemoteHost.type(add, ViewIds.name, "shell");
		RemoteHost.type(add, ViewIds.host, "127.0.0.1:" + server.getPort());
		RemoteHost.type(add, ViewIds.username, "user");
		RemoteHost.type(add, ViewIds.passwd, "secret");
		RemoteHost.click(add, ViewIds.bg4);
		TextView log = add.findViewById(ViewIds.log);
		String ok = add.getString(ResourceIds.connect_read);
		RemoteHost.until("the connection test", () -> log.getText().toString().startsWith(ok));
		RemoteHost.click(add, ViewIds.bg3);
		// 25 is the request code under which the main screen takes the add-SFTP screen's result.
		RemoteHost.returnTo(main, add, 25);
		assertTrue(PathUtil.getStorageUrl("shell").startsWith("ssh://127.0.0.1:" + server.getPort()));
		RemoteHost.listed(main, "shell", "sub", "notes.txt");
		RemoteHost.openNotes(main, new RemoteFile2(PathUtil.getStorageUrl("shell"), true));
	}
}
