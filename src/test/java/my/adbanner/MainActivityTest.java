package my.adbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The main screen's jobs, through the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private File home;
	private ActivityController<MainActivity> main;

	/** Starts the app from its launcher intent as a returning user (setup done, 5 runs) whose home folder holds books/. */
	private MainActivity start(String... files) throws Exception {
		Application app = AppHost.prepare();
		home = new File(Environment.getExternalStorageDirectory(), "books");
		new File(home, "sub").mkdirs();
		for (String f : files) new FileOutputStream(new File(home, f)).close();
		app.getSharedPreferences("guelga-pref", 0).edit().putInt("runcount", 5).putInt("guide", 256 | 3 << 24)
				.putString("homedir", home.getPath()).putString("mydir", home.getPath()).apply();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage("neo.maru");
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor(() -> MainActivity.fileListFragment != null && MainActivity.fileListFragment.getFiles().size() > 0);
		return main.get();
	}

	/** Runs the main looper until done holds (background listing and loading take a moment). */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The texts of the visible TextViews under v. */
	private static List<String> texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** Taps the row of the files page that shows name. */
	private static void tapRow(MainActivity a, String name) {
		RecyclerView list = ((FilesystemFragmentV21) MainActivity.fileListFragment).recyclerView;
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i), new ArrayList<>()).contains(name)) {
				list.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no row " + name);
	}

	private static String location() {
		return String.valueOf(MainActivity.currentLocation);
	}

	@Test
	public void opensWithThreePages() throws Exception {
		MainActivity a = start();
		assertEquals(3, a.pager.getAdapter().getCount());
		List<String> tabs = texts(a.findViewById(ViewIds.tabs), new ArrayList<>());
		assertTrue(tabs.toString(), tabs.contains(a.getString(ResourceIds.filesystem)));
		assertTrue(tabs.toString(), tabs.contains(a.getString(ResourceIds.recentopen)));
		assertTrue(tabs.toString(), tabs.contains(a.getString(ResourceIds.search)));
	}

	@Test
	public void filesPageOpensSubfolderAndParent() throws Exception {
		MainActivity a = start("a.txt");
		List<String> rows = texts(((FilesystemFragmentV21) MainActivity.fileListFragment).recyclerView, new ArrayList<>());
		assertTrue(rows.toString(), rows.contains("sub") && rows.contains("a.txt"));
		tapRow(a, "sub");
		waitFor(() -> location().equals(new File(home, "sub").getPath()));
		a.findViewById(ViewIds.goparent).performClick();
		waitFor(() -> location().equals(home.getPath()));
	}

	@Test
	public void tapOnTextStartsTextReader() throws Exception {
		MainActivity a = start("a.txt");
		tapRow(a, "a.txt");
		waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(TextViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(new File(home, "a.txt"), next.getSerializableExtra("file"));
	}

	/** A file of a type the app doesn't read goes to another app as a content link it may read: Android refuses plain file links. */
	@Test
	public void otherTypeGoesToAnotherAppAsContentLink() throws Exception {
		MainActivity a = start("a.mp3");
		try (FileOutputStream out = new FileOutputStream(new File(home, "a.mp3"))) {
			out.write("tune".getBytes("UTF-8"));
		}
		a.openFile(new File(home, "a.mp3"), null, false, false); // as a row tap does, with other files shown
		waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("content", next.getData().getScheme());
		assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (java.io.InputStream in = a.getContentResolver().openInputStream(next.getData())) {
			assertEquals("tune", new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void tapOnImageStartsImageViewer() throws Exception {
		MainActivity a = start("p.png");
		tapRow(a, "p.png");
		waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName()); // the default viewer (ani2 0)
		assertEquals(new File(home, "p.png"), next.getSerializableExtra("file"));
	}

	@Test
	public void recentPageListsOpenedFile() throws Exception {
		MainActivity a = start("a.txt");
		try (FileOutputStream out = new FileOutputStream(new File(home, "a.txt"))) {
			out.write("Hello recent\nsecond line\n".getBytes("UTF-8"));
		}
		readAndComeBack(a, "a.txt");
		a.pager.setCurrentItem(1);
		RecentOpenFragment recent = (RecentOpenFragment) MainActivity.folderFragment;
		waitFor(() -> texts(recent.getView(), new ArrayList<>()).contains("a.txt"));
	}

	@Test
	public void freshInstallShowsSetupScreen() {
		Application app = AppHost.prepare();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage("neo.maru")).setup().get();
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(InitSettings.class.getName(), next.getComponent().getClassName());
	}

	/** resolveFile (buildPath, buildPathFromList, findAdjacentFile): the file a viewer opens after this one. */
	@Test
	public void nextFileLookup() throws Exception {
		MainActivity a = start();
		File vol1 = new File(home, "vol1"), vol2 = new File(home, "vol2");
		vol1.mkdirs();
		vol2.mkdirs();
		for (String f : new String[] {"vol1/ch1.txt", "vol1/ch2.txt", "vol1/ch10.txt", "vol1/p1.png", "vol1/p2.png", "vol2/a.txt", "vol2/b.png"})
			new FileOutputStream(new File(home, f)).close();
		// default mode 2: the same extension in natural order; the last text file has no next
		assertEquals(new File(vol1, "ch10.txt"), a.resolveFile(new File(vol1, "ch2.txt"), "txt", null, false, false));
		assertEquals(null, a.resolveFile(new File(vol1, "ch10.txt"), "txt", null, false, false));
		// an image is followed by the first image of the next folder (the viewer pages within its own)
		assertEquals(new File(vol2, "b.png"), a.resolveFile(new File(vol1, "p1.png"), "png", null, false, false));
		// mode 0: the next file of the same family, and after the last one the next folder's first
		MainActivity.nextAlgorithm = 0;
		assertEquals(new File(vol1, "ch2.txt"), a.resolveFile(new File(vol1, "ch1.txt"), "txt", null, false, false));
		assertEquals(new File(vol2, "a.txt"), a.resolveFile(new File(vol1, "ch10.txt"), "txt", null, false, false));
		assertEquals(new File(vol1, "p2.png"), a.resolveFile(new File(vol1, "p1.png"), "png", null, false, false));
	}

	/** FileSortFilter's order and filter for the files page, with NaturalStringOrder for names. */
	@Test
	public void sortOrderAndFilter() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "sort");
		String[] names = {"sub", ".hidden", "x10.txt", "x9.txt", "x 1.txt", "B.txt", "a.png"};
		for (String n : names) {
			File f = new File(dir, n);
			if (n.indexOf('.') <= 0) f.mkdirs();
			else try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[n.length()]);
			}
		}
		MainActivity.fileFlags2 = 0;
		MainActivity.fileFilter2 = 1; // text files only; hidden folders stay out
		// 6 (default): folders first, names in natural order (spaces skipped, digit runs by value)
		assertEquals("[sub, B.txt, x 1.txt, x9.txt, x10.txt]", sorted(dir, 6).toString());
		// 1: names descending, folders last; 4: by size, equal sizes by name
		assertEquals("[x10.txt, x9.txt, x 1.txt, B.txt, sub]", sorted(dir, 1).toString());
		assertEquals("[B.txt, x9.txt, x 1.txt, x10.txt, sub]", sorted(dir, 4).toString());
		MainActivity.fileFilter2 = 3 | 0x200000; // text and images, and hidden folders
		assertEquals("[.hidden, sub, B.txt, a.png, x 1.txt, x9.txt, x10.txt]", sorted(dir, 6).toString());
		MainActivity.fileFlags2 = 0x2000; // names ignore case
		assertEquals("[.hidden, sub, a.png, B.txt, x 1.txt, x9.txt, x10.txt]", sorted(dir, 6).toString());
	}

	private static List<String> sorted(File dir, int order) {
		MainActivity.sortOrder2 = order;
		List<File> files = new ArrayList<>(Arrays.asList(dir.listFiles(FileSortFilter.fileFilter())));
		files.sort(FileSortFilter.fileComparator());
		List<String> out = new ArrayList<>();
		for (File f : files) out.add(f.getName());
		return out;
	}

	/** The storage button with the given label in the storage panel. */
	static View storageButton(MainActivity a, String label) {
		ViewGroup box = a.findViewById(ViewIds.storages2);
		for (int i = 0; i < box.getChildCount(); i++)
			if (box.getChildAt(i) instanceof TextView && label.equals(((TextView) box.getChildAt(i)).getText().toString())) return box.getChildAt(i);
		return null;
	}

	@Test
	public void storageButtonMovesAndIsRemovedFromItsLongPressMenu() throws Exception {
		Application app = AppHost.prepare();
		app.getSharedPreferences("guelga-pref", 0).edit().putString("remoteinfo", "one\tftp://u@127.0.0.1:1/\ntwo\tftp://v@127.0.0.1:2/").commit();
		MainActivity a = start();
		a.findViewById(ViewIds.storagebtn).performClick();
		storageButton(a, "one").performLongClick();
		Screens.tapRow(2); // move right
		assertTrue(MainActivity.remoteInfo, MainActivity.remoteInfo.startsWith("two\t"));
		storageButton(a, "one").performLongClick();
		Screens.tapRow(1); // remove
		Screens.tap(ViewIds.bg3);
		waitFor(() -> storageButton(a, "one") == null);
		assertEquals("two\tftp://v@127.0.0.1:2/", MainActivity.remoteInfo);
	}

	/** Add menu, another app: the chosen app gets a storage button that starts it. */
	@Test
	public void otherAppAddedAsAStorageButton() throws Exception {
		Application app = AppHost.prepare();
		android.content.ComponentName reader = new android.content.ComponentName("com.example.reader", "com.example.reader.Main");
		org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = reader.getPackageName();
		pm.installPackage(info);
		pm.addActivityIfNotPresent(reader);
		android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(reader, launcher);
		pm.setApplicationIcon(reader.getPackageName(), new android.graphics.drawable.ColorDrawable(0xff00ff00));
		MainActivity a = start();
		a.showAddMenu();
		Screens.tapRow(7);
		Screens.tap(ViewIds.bg4); // apps to download, not system ones
		Screens.waitFor(() -> Screens.lastDialog().findViewById(ViewIds.dlist) != null);
		android.widget.ListView apps = Screens.lastDialog().findViewById(ViewIds.dlist);
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		Screens.idle();
		storageButton(a, "com.example.reader.Main").performClick();
		assertEquals(reader.getPackageName(), Shadows.shadowOf(a).getNextStartedActivity().getPackage());
	}

	@Test
	public void mediaMountAndRemovalAreAnnounced() throws Exception {
		MainActivity a = start();
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(Environment.getExternalStorageDirectory())));
		Screens.idle();
		assertEquals(a.getString(ResourceIds.usbadded2), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, android.net.Uri.fromFile(Environment.getExternalStorageDirectory())));
		Screens.later(2100);
		assertEquals(a.getString(ResourceIds.usbremove2), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lastFolderIsSavedWhenTheScreenPauses() throws Exception {
		MainActivity a = start();
		((FilesystemFragmentV21) MainActivity.fileListFragment).setCurrentDir(new File(home, "sub"));
		waitFor(() -> location().equals(new File(home, "sub").getPath()));
		main.pause();
		assertEquals(new File(home, "sub").getPath(), a.getSharedPreferences("guelga-pref", 0).getString("mydir", null));
	}

	/** The colour of the name of a row of the files page. */
	private static int labelColour(String name) {
		RecyclerView list = ((FilesystemFragmentV21) MainActivity.fileListFragment).recyclerView;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(ViewIds.label);
			if (name.equals(label.getText().toString())) return label.getCurrentTextColor();
		}
		return 1;
	}

	/** Taps the row name, reads it in the reader the main screen starts, closes it and comes back as the system returns. */
	private void readAndComeBack(MainActivity a, String name) throws Exception {
		tapRow(a, name);
		waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		main.pause().stop();
		ActivityController<TextViewActivity> reader = Robolectric.buildActivity(TextViewActivity.class, next).setup();
		waitFor(() -> reader.get().pageView != null && reader.get().pageView.isReady());
		reader.get().finish();
		reader.pause().stop().destroy();
		Shadows.shadowOf(a).receiveResult(next, Shadows.shadowOf(reader.get()).getResultCode(), Shadows.shadowOf(reader.get()).getResultIntent());
		main.restart().resume();
	}

	/** Read-state colours (the file option on by default): back from the reader, the file just read is tinted as the newest read. */
	@Test
	public void fileJustReadIsTintedAsRecentInTheList() throws Exception {
		MainActivity a = start("a.txt", "b.txt");
		java.nio.file.Files.write(new File(home, "a.txt").toPath(), TextReaderHost.story(100).getBytes("UTF-8"));
		readAndComeBack(a, "a.txt");
		waitFor(() -> labelColour("a.txt") == 0xffffb2b2); // the recent tint
		assertEquals(0xffffffff, labelColour("b.txt")); // not read: plain
	}

	/** Read-state colours: a folder of pictures read through, then a text read after it; the folder above the pictures' stays partly read. */
	@Test
	public void folderAboveAPictureFolderReadThroughStaysPartlyRead() throws Exception {
		MainActivity a = start("a.txt");
		File vol = new File(home, "comics/vol1");
		vol.mkdirs();
		for (String n : new String[] {"p1.png", "p2.png"}) new FileOutputStream(new File(vol, n)).close();
		ReadCache.updateRead("v3:" + new File(vol, "p1.png") + "\t0:0:0/0/-1/-\t0:0\t100", a); // the viewer's line, whole folder shown
		ReadCache.updateRead(new File(home, "a.txt") + "\t0\t0\t10", a); // then a text: the newest read
		assertEquals(3, ReadCache.getReadState(vol.getPath(), true));
		assertEquals(2, ReadCache.getReadState(new File(home, "comics").getPath(), true));
	}

	/** EPUB cover thumbnail: in the detail preview an EPUB's row shows its cover, labelled with the book's title. */
	@Test
	public void epubRowShowsItsCoverInTheDetailPreview() throws Exception {
		AppHost.prepare().getSharedPreferences("guelga-pref", 0).edit().putInt("sort", 6 | 9 << 24).commit(); // preview: detail
		File book = new File(Environment.getExternalStorageDirectory(), "books/tale.epub");
		book.getParentFile().mkdirs();
		java.io.ByteArrayOutputStream cover = new java.io.ByteArrayOutputStream();
		Images.write(cover, "cover.png", 60, 90);
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new FileOutputStream(book))) {
			String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>A Tale</dc:title>"
				+ "<meta name=\"cover\" content=\"cov\"/></metadata><manifest><item id=\"cov\" href=\"cover.png\" media-type=\"image/png\"/></manifest><spine/></package>";
			String[][] parts = {{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"}, {"content.opf", opf}};
			for (String[] p : parts) {
				z.putNextEntry(new java.util.zip.ZipEntry(p[0]));
				z.write(p[1].getBytes("UTF-8"));
			}
			z.putNextEntry(new java.util.zip.ZipEntry("cover.png"));
			z.write(cover.toByteArray());
		}
		start();
		RecyclerView list = ((FilesystemFragmentV21) MainActivity.fileListFragment).recyclerView;
		View row = list.getChildAt(MainActivity.fileListFragment.getFiles().size() - 1);
		waitFor(() -> ((TextView) row.findViewById(ViewIds.label2)).getText().toString().endsWith(":A Tale"));
		android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(ViewIds.icon)).getDrawable()).getBitmap();
		assertEquals("60x90", shown.getWidth() + "x" + shown.getHeight()); // the cover, whole (the default keeps it uncut)
	}

	/** Upgrading from before 3.3.0: installed cloud storage apps become storage buttons (AppInfo entries). */
	@Test
	public void upgradeAddsInstalledCloudAppsAsStorageButtons() throws Exception {
		Application app = AppHost.prepare();
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = "com.dropbox.android";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "Dropbox";
		Shadows.shadowOf(app.getPackageManager()).installPackage(info);
		Shadows.shadowOf(app.getPackageManager()).setApplicationIcon(info.packageName, new android.graphics.drawable.ColorDrawable(0xff0000ff));
		app.getSharedPreferences("guelga-pref", 0).edit().putString("currver", "3.2.0").commit();
		MainActivity a = start();
		assertEquals("Dropbox\tapp://com.dropbox.android", MainActivity.remoteInfo);
		assertTrue(storageButton(a, "Dropbox") != null);
	}
}
