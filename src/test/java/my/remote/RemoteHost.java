package my.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.jaltetia.CloudFile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import my.adbanner.AppHost;
import my.adbanner.MainActivity;
import my.adbanner.PathUtil;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What the remote storage tests share: a returning user's main screen, the screens it starts, a bounded wait, the files page. */
final class RemoteHost {
	static ActivityController<MainActivity> mainScreen;

	/** The main screen as a returning user sees it (setup and storage guide already seen, last in shared storage). */
	static MainActivity main() {
		return main(null, Environment.getExternalStorageDirectory().getPath());
	}

	/** The same with the storages of records (lines "name\turl"), last in folder lastDir. */
	static MainActivity main(String records, String lastDir) {
		Context c = AppHost.prepare();
		c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().putInt("guide", 256 | 3 << 24)
			.putString("remoteinfo", records).putString("mydir", lastDir).commit();
		mainScreen = Robolectric.buildActivity(MainActivity.class, c.getPackageManager().getLaunchIntentForPackage("neo.maru"));
		return mainScreen.setup().get();
	}

	/** The main screen comes back to the front, as after a sign-in screen. */
	static void resumeMain() {
		mainScreen.pause().resume();
		idle();
	}

	/**
	 * The folder the local Dropbox, Google Drive and Graph replacements serve, started once for the whole run (the
	 * clients read the addresses once) with the settings that point the app at them.
	 */
	static File cloud() throws Exception {
		if (System.getProperty("maru.dropbox.url") == null) {
			File d = folder(Files.createTempDirectory("cloud").toFile());
			System.setProperty("maru.dropbox.url", cloud.DropboxServer.start(d));
			System.setProperty("maru.drive.url", cloud.DriveServer.start(d));
			System.setProperty("maru.graph.url", cloud.GraphServer.start(d));
			System.setProperty("maru.cloud.dir", d.getPath());
		}
		return new File(System.getProperty("maru.cloud.dir"));
	}

	/** The activity of the given type that `from` starts (for a result or not), built the way the system builds it. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent[] found = new Intent[1];
		until(type.getSimpleName(), () -> {
			for (Intent i; found[0] == null && (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Hands a finished screen's result to the main screen, as the system does on return. */
	static void returnTo(MainActivity main, Activity done, int requestCode) {
		Assert.assertTrue(done.isFinishing());
		ShadowActivity s = Shadows.shadowOf(done);
		main.onActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps the main looper until cond holds (at most 15 s). */
	static void until(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void click(Activity a, int id) {
		Assert.assertTrue(a.findViewById(id).performClick());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The files page's list. */
	static RecyclerView list(MainActivity main) {
		return (RecyclerView) main.findViewById(app.resources.ViewIds.list);
	}

	/** Waits until the files page shows the folder of the storage named storage with the rows names. */
	static void listed(MainActivity main, String storage, String... names) {
		Assert.assertNotNull(PathUtil.getStorageUrl(storage));
		until(storage + " listed", () -> text(main, app.resources.ViewIds.currpath_name).startsWith(storage + ":/") && names(main).equals(Arrays.asList(names)));
	}

	/** The names in the files page's rows. */
	static List<String> names(MainActivity main) {
		RecyclerView rv = list(main);
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 1920);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rv.getChildCount(); i++)
			out.add(((TextView) rv.getChildAt(i).findViewById(app.resources.ViewIds.label)).getText().toString());
		return out;
	}

	/** Clicks the files page's row named name. */
	static void open(MainActivity main, String name) {
		RecyclerView rv = list(main);
		for (int i = 0; i < rv.getChildCount(); i++)
			if (((TextView) rv.getChildAt(i).findViewById(app.resources.ViewIds.label)).getText().toString().equals(name)) {
				rv.getChildAt(i).performClick();
				return;
			}
		Assert.fail("no row " + name + " in " + names(main));
	}

	/** Opens notes.txt of the folder root shows: it is fetched into its local copy, which a viewer then shows. */
	static void openNotes(MainActivity main, CloudFile root) throws Exception {
		File local = new File(root.getLocalFile(main), "notes.txt");
		open(main, "notes.txt");
		until("the download", () -> local.length() == 12);
		Assert.assertEquals("remote text\n", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		opened(main, local);
	}

	/** Waits until the main screen starts a viewer on file (the local copy); gives its intent. */
	static Intent opened(MainActivity main, File file) {
		Intent[] found = new Intent[1];
		until("a viewer on " + file, () -> {
			Intent i = Shadows.shadowOf(main).getNextStartedActivity();
			if (i != null && i.getExtras() != null && file.getAbsolutePath().equals(String.valueOf(i.getExtras().get("file")))) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Apache FtpServer on a free loopback port (passive data on loopback) serving home to user/secret. */
	static FtpServer ftp(File home) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("user");
		u.setPassword("secret");
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		sf.getUserManager().save(u);
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	static int port(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/** A folder with a text file and a sub folder holding another, the content every server serves. */
	static File folder(File root) throws Exception {
		File d = new File(root, "served");
		new File(d, "sub").mkdirs();
		Files.write(new File(d, "notes.txt").toPath(), "remote text\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(d, "sub/inner.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
		return d;
	}
}
