package my.adbanner;

import java.nio.file.spi.FileSystemProvider;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Loads the JVM's file-system providers before a Robolectric sandbox does. Robolectric's native runtime copies its fonts
 * through a zip file system on its first start; were the providers first loaded there, sshd-sftp's provider (on the
 * test class path for the SFTP server) would resolve SSHD's security registrars through the sandbox's class loader and
 * fail to cast them, and the native runtime would not load in that JVM. Registered with surefire; Show calls it too.
 */
public class FileSystemProviders extends RunListener {
	@Override
	public void testRunStarted(Description description) {
		FileSystemProvider.installedProviders();
	}
}
