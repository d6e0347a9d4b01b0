package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import app.resources.ViewIds;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The files tab's file operations: select, copy, cut, paste, delete, create, rename, the row menu and the bar buttons. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {
	static File dir(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ops/" + name);
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	/** A returning user whose last folder is ops/src (a.txt, b.txt) beside an empty ops/dst, on the files tab. */
	static MainActivity filesTab() throws Exception {
		Context c = AppHost.prepare();
		write(new File(dir("src"), "a.txt"), "aaa");
		write(new File(dir("src"), "b.txt"), "bb");
		dir("dst").mkdirs();
		Screens.returningUser(c).putString("mydir", dir("src").getPath()).putInt("recentfile2", 0).commit();
		MainActivity a = Screens.startMain(c);
		assertEquals(0, MainActivity.pager.getCurrentItem());
		Screens.waitFor(() -> rows().contains("b.txt"));
		return a;
	}

	static FilesystemFragmentV21 files() {
		return (FilesystemFragmentV21) MainActivity.fileListFragment;
	}

	static List<String> rows() {
		List<String> names = new ArrayList<>();
		for (Object f : files().getFiles()) names.add(((app.jaltetia.CloudFile) f).getValue2());
		return names;
	}

	static View row(String name) {
		int i = rows().indexOf(name);
		files().recyclerView.scrollToPosition(i);
		Screens.idle();
		return files().recyclerView.findViewHolderForAdapterPosition(i).itemView;
	}

	static void open(File folder) throws Exception {
		files().setCurrentDir(folder);
		Screens.waitFor(() -> String.valueOf(MainActivity.currentLocation).equals(folder.getPath()));
	}

	static void bar(int id) {
		View v = files().getView().findViewById(id);
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
		Screens.idle();
	}

	/** The texts shown by the dialog on top. */
	static String dialogText() {
		StringBuilder out = new StringBuilder();
		texts(Screens.lastDialog().getWindow().getDecorView(), out);
		return out.toString();
	}

	static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
	}

	/** Types name into the name field of the dialog on top and confirms it. */
	static void typeName(String name) {
		((android.widget.EditText) Screens.lastDialog().findViewById(ViewIds.newname)).setText(name);
		Screens.tap(ViewIds.bg3);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** Waits for the app's dialog with buttons (the paste checks run off the UI thread). */
	static void awaitDialog() throws InterruptedException {
		Screens.waitFor(() -> Screens.lastDialog() != null && Screens.lastDialog().isShowing() && Screens.lastDialog().findViewById(ViewIds.bg3) != null);
	}

	/** Selects the rows, puts them on the clipboard with the bar button (copyall/cutall), pastes them into ops/dst. */
	static void pasteIntoDst(int button, String... names) throws Exception {
		for (String n : names) row(n).performLongClick();
		bar(button);
		open(dir("dst"));
		bar(ViewIds.pasteall);
		awaitDialog();
	}

	@Test
	public void copySelectedAndPaste() throws Exception {
		filesTab();
		pasteIntoDst(ViewIds.copyall, "a.txt", "b.txt");
		assertTrue(dialogText(), dialogText().contains("2 files, 5B"));
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().size() == 2);
		assertEquals("aaa", read(new File(dir("dst"), "a.txt")));
		assertTrue(new File(dir("src"), "b.txt").exists());
		assertNull(MainActivity.clipboard);
	}

	@Test
	public void cutAndPasteMoves() throws Exception {
		filesTab();
		pasteIntoDst(ViewIds.cutall, "b.txt");
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().equals(List.of("b.txt")));
		assertEquals("bb", read(new File(dir("dst"), "b.txt")));
		assertFalse(new File(dir("src"), "b.txt").exists());
	}

	@Test
	public void pasteOverAnExistingFileAsksFirst() throws Exception {
		MainActivity a = filesTab();
		write(new File(dir("dst"), "a.txt"), "old");
		pasteIntoDst(ViewIds.copyall, "a.txt", "b.txt");
		assertTrue(dialogText(), dialogText().contains(a.getString(app.resources.ResourceIds.sameexist)));
		Screens.tap(ViewIds.bg5);
		Screens.waitFor(() -> rows().size() == 2);
		assertEquals("old", read(new File(dir("dst"), "a.txt")));
		assertEquals("bb", read(new File(dir("dst"), "b.txt")));
	}

	@Test
	public void pasteOverwritesWhenTold() throws Exception {
		filesTab();
		write(new File(dir("src"), "c.txt"), "c");
		write(new File(dir("dst"), "a.txt"), "old");
		write(new File(dir("dst"), "b.txt"), "old");
		files().reload();
		Screens.waitFor(() -> rows().size() == 3);
		pasteIntoDst(ViewIds.copyall, "a.txt", "b.txt", "c.txt");
		assertTrue(dialogText(), dialogText().contains("2 of 3 files already exist"));
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().size() == 3);
		assertEquals("aaa", read(new File(dir("dst"), "a.txt")));
	}

	@Test
	public void deleteSelectedAfterConfirm() throws Exception {
		filesTab();
		row("a.txt").performLongClick();
		bar(ViewIds.deleteall);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().equals(List.of("b.txt")));
		assertFalse(new File(dir("src"), "a.txt").exists());
		assertFalse(MainActivity.selectMode);
	}

	@Test
	public void createFolder() throws Exception {
		filesTab();
		bar(ViewIds.createf);
		typeName("new");
		Screens.waitFor(() -> String.valueOf(MainActivity.currentLocation).equals(new File(dir("src"), "new").getPath()));
		assertTrue(new File(dir("src"), "new").isDirectory());
	}

	@Test
	public void renameFromTheRowMenu() throws Exception {
		filesTab();
		row("a.txt").findViewById(ViewIds.icon).performClick();
		Screens.tapRow(1);
		typeName("c");
		Screens.waitFor(() -> rows().equals(List.of("b.txt", "c.txt")));
		assertEquals("aaa", read(new File(dir("src"), "c.txt")));
	}

	/** A file on a memory card (API 30+ grants it without a document tree), multi-select off: the row menu deletes it. */
	@Test
	public void deleteOnACardFromTheRowMenu() throws Exception {
		filesTab();
		DriveChooser.files = new ArrayList<>(List.of(dir("src"))); // the host has no /storage/<card>: the card is this folder
		MainActivity.optionFlags &= ~4;
		row("a.txt").findViewById(ViewIds.icon).performClick();
		Screens.tapRow(0);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().equals(List.of("b.txt")));
		assertFalse(new File(dir("src"), "a.txt").exists());
		DriveChooser.files = null;
	}

	@Test
	public void copyFromTheRowMenu() throws Exception {
		filesTab();
		row("b.txt").findViewById(ViewIds.icon).performClick();
		Screens.tapRow(2);
		open(dir("dst"));
		bar(ViewIds.pasteall);
		awaitDialog();
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().equals(List.of("b.txt")));
	}

	@Test
	public void refreshShowsNewFiles() throws Exception {
		filesTab();
		write(new File(dir("src"), "c.txt"), "c");
		bar(ViewIds.refresh);
		Screens.waitFor(() -> rows().size() == 3);
	}

	@Test
	public void pathLineGoesHomeAfterItsOneTimeNote() throws Exception {
		filesTab();
		bar(ViewIds.currpath_name);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> String.valueOf(MainActivity.currentLocation).equals(MainActivity.homeDir.getPath()));
		bar(ViewIds.currpath_name);
		assertFalse(Screens.lastDialog().isShowing());
	}

	// The rules the jobs rest on.

	@Test
	public void pasteIntoTheSameFolderAsksANameAndKeepsTheExtension() throws Exception {
		MainActivity a = filesTab();
		row("a.txt").performLongClick();
		bar(ViewIds.copyall);
		bar(ViewIds.pasteall);
		typeName("a copy");
		Screens.waitFor(() -> rows().size() == 3);
		assertEquals("aaa", read(new File(dir("src"), "a copy.txt")));
		row("a.txt").performLongClick();
		row("b.txt").performLongClick();
		bar(ViewIds.cutall);
		bar(ViewIds.pasteall);
		assertTrue(dialogText(), dialogText().contains(a.getString(app.resources.ResourceIds.copyerror1)));
	}

	@Test
	public void folderTreesCopyWholeAndDeleteWhole() throws Exception {
		write(new File(dir("src"), "sub/deep/x.txt"), "xx");
		dir("src/sub/empty").mkdirs();
		filesTab();
		pasteIntoDst(ViewIds.copyall, "sub");
		assertTrue(dialogText(), dialogText().contains("1 files"));
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().equals(List.of("sub")));
		assertEquals("xx", read(new File(dir("dst"), "sub/deep/x.txt")));
		assertTrue(new File(dir("dst"), "sub/empty").isDirectory());
		row("sub").performLongClick();
		bar(ViewIds.deleteall);
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> rows().isEmpty());
		assertFalse(new File(dir("dst"), "sub").exists());
	}

	@Test
	public void viewSettingsSortTheList() throws Exception {
		filesTab();
		bar(ViewIds.sort);
		Screens.tapRow(0); // sort order
		Screens.tapRow(1); // name, Z to A
		Screens.tap(ViewIds.bg3); // the preview size that follows
		Screens.waitFor(() -> rows().equals(List.of("b.txt", "a.txt")));
	}

	/** A move of an empty file whose target cannot be made says so and keeps the file (it was deleted and "moved" was shown). */
	@Test
	public void emptyFileMoveThatCannotWriteKeepsTheFile() throws Exception {
		MainActivity a = filesTab();
		File empty = new File(dir("src"), "e.txt");
		write(empty, "");
		write(new File(dir("dst"), "taken"), "x"); // a file where the target's folder should be
		UsbStorageHelper.runExecutorTask(a, List.of(new app.jaltetia.StorageFile(empty.getPath())),
				List.of(new app.jaltetia.StorageFile(new File(dir("dst"), "taken/e.txt").getPath())), 3, true, 0, null);
		TextView status = Screens.lastDialog().findViewById(ViewIds.txt);
		Screens.waitFor(() -> a.getString(app.resources.ResourceIds.noperm).equals(status.getText().toString()));
		assertTrue(empty.exists());
	}

	/** Back by the setting: 3 the parent folder, 2 the folder before, otherwise the exit dialog. */
	@Test
	public void backKeyFollowsTheBackSetting() throws Exception {
		MainActivity a = filesTab();
		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
		MainActivity.backspace = 2;
		open(dir("dst"));
		a.onKeyDown(back.getKeyCode(), back);
		Screens.waitFor(() -> String.valueOf(MainActivity.currentLocation).equals(dir("src").getPath()));
		MainActivity.backspace = 3;
		a.onKeyDown(back.getKeyCode(), back);
		Screens.waitFor(() -> String.valueOf(MainActivity.currentLocation).equals(dir("src").getParent()));
		MainActivity.backspace = 0;
		a.onKeyDown(back.getKeyCode(), back);
		Screens.idle();
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(a::isFinishing);
	}
}
