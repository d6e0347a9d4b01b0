/*
 * Drives the app's picture viewers end to end under Robolectric: the single-page
 * ImageViewActivity, the vertical and horizontal RecyclerView viewers, and the menu, seek, crop,
 * option and launcher screens they work with. Each test builds a folder or archive of generated
 * pictures through the Images helper, starts a viewer on it and acts through button clicks, touch
 * events, menu results and dialog rows. After each act it checks the page name, bitmap size,
 * position or stored preference. Images.idle or idleUntil comes before each check so the viewer
 * has finished its pending work. Static MainActivity fields carry settings across activities, so
 * setUp clears the ones a new process would not have, and tearDown closes what a test left open.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.resources.SettingIds;
import app.resources.ViewIds;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	@org.junit.After
	public void tearDown() {
		// Runs after every test, whether it passed or failed.
		Images.closeAll();
	}

	@Before
	public void setUp() {
		AppHost.prepare();
		// a process started afresh (as after process death): the viewers set the storage paths themselves
		MainActivity.usbPath = MainActivity.usbPathPrefix = null;
		// settings the app keeps only in memory, left from the test before
		MainActivity.cropState = 0;
	}

	@Test
	public void singlePageViewerOpensImageAndPagesToNext() throws Exception {
		// The viewer orders names by the value of their numbers, so p1, p2, p10. The asserted
		// widths tell the decoded pictures apart.
		File dir = Images.folder("pics", "p2.png", "p10.jpg", "p1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "p1.png"));
		assertEquals("p1.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertNotNull(a.viewer.result.bitmap);
		assertEquals(60, a.viewer.result.bitmap.getWidth());
		// Next goes to p2 rather than p10, because 2 is less than 10 by value.
		a.nextButton.performClick();
		Images.idle();
		assertEquals("p2.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(40, a.viewer.result.bitmap.getWidth());
	}

	@Test
	public void zipArchivePagesInNaturalOrder() throws Exception {
		// Page names keep the folder inside the archive ("img/"). The three pages order 1, 2, 10.
		File cbz = Images.zip("book.cbz", "img/10.png", "img/2.jpg", "img/1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		assertEquals(3, a.viewer.content.size());
		assertEquals("img/1.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertNotNull(a.viewer.result.bitmap);
		a.nextButton.performClick();
		Images.idle();
		assertEquals("img/2.jpg", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(50, a.viewer.result.bitmap.getWidth());
	}

	@Test
	public void verticalViewerOpensFolderAndScrolls() throws Exception {
		File dir = Images.folder("vert", "a1.png", "a2.png", "a3.png", "a4.png");
		ImageRecycleViewActivity a = Images.start(ImageRecycleViewActivity.class, new File(dir, "a1.png"));
		assertEquals(4, a.recyclerView.getAdapter().getItemCount());
		assertTrue(Images.rowShowsImage(a.recyclerView, 0));
		// Asks for the third picture; getCurrentPosition and rowShowsImage then confirm the list
		// both moved and drew that row.
		a.setSelection(2, 0);
		Images.idle();
		assertEquals(2, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 2));
	}

	@Test
	public void horizontalViewerOpensFolderAndPages() throws Exception {
		File dir = Images.folder("horiz", "b1.png", "b2.png", "b3.png");
		// The viewer is opened on the middle file, so it starts at position 1 of the three folder
		// pictures, not at the first.
		ImageRecycleViewHorizontal a = Images.start(ImageRecycleViewHorizontal.class, new File(dir, "b2.png"));
		assertEquals(3, a.recyclerView.getAdapter().getItemCount());
		assertEquals(1, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 1));
		a.setSelection(2, 0);
		Images.idle();
		assertEquals(2, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 2));
	}

	@Test
	public void reopenedArchiveResumesAtSavedPage() throws Exception {
		File cbz = Images.zip("resume.cbz", "1.png", "2.png", "3.png", "4.png");
		// Built through a controller instead of Images.start, so the test can take this viewer
		// through pause, stop and destroy itself after leaving at page 3.
		org.robolectric.android.controller.ActivityController<ImageViewActivity> c = Images.build(ImageViewActivity.class, Images.intent(ImageViewActivity.class, cbz)).setup();
		Images.idle();
		c.get().nextButton.performClick();
		Images.idle();
		c.get().nextButton.performClick();
		Images.idle();
		assertEquals("3.png", c.get().viewer.content.getPageName(c.get().viewer.pageIndex));
		c.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		c.pause().stop().destroy();
		// Clearing this static drops the list held in memory, so the reopened viewer cannot take
		// page 3 from it.
		MainActivity.lastFiles = null;
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		assertEquals("3.png", a.viewer.content.getPageName(a.viewer.pageIndex));
	}

	/** Picks an entry of the viewer's menu screen (V14MenuActivity) by its action code. */
	static void menuAction(ImageViewActivity a, int action) {
		// showOpt starts V14MenuActivity for a result. The test never runs that screen; it hands
		// back a result carrying the chosen action code, as the menu would on a pick.
		a.showOpt(null);
		Intent menu = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(V14MenuActivity.class.getName(), menu.getComponent().getClassName());
		Shadows.shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("action", action));
		Images.idle();
	}

	@Test
	public void fastSeekMovesViewerAndBookmarkTakesItBack() throws Exception {
		File cbz = Images.zip("seek.cbz", "1.png", "2.png", "3.png", "4.png", "5.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		// Action 1 starts the fast seek screen with a plain start, which is then built from that
		// intent so it talks to the open viewer.
		menuAction(a, 1);
		Intent seek = Shadows.shadowOf(a).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<FSImageActivity> c = Images.build(FSImageActivity.class, seek).setup();
		FSImageActivity fs = c.get();
		Images.idle();
		Images.noErrorReport();
		// Progress counts from 0, so 3 is the fourth page, 4.png. idleUntil waits because the
		// viewer moves after the seek bar reports, not inside the call.
		Shadows.shadowOf(fs.seekBar).getOnSeekBarChangeListener().onProgressChanged(fs.seekBar, 3, true);
		assertTrue(Images.idleUntil(() -> "4.png".equals(a.viewer.content.getPageName(a.viewer.pageIndex))));
		fs.addbook(null);
		Images.idle();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(app.resources.ViewIds.newname)).setText("mark");
		d.findViewById(app.resources.ViewIds.bg3).performClick();
		Images.idle();
		assertEquals(1, fs.getListAdapter().getCount());
		// Moving away to page 1 before the bookmark is used proves that goTo really moves the
		// viewer.
		Shadows.shadowOf(fs.seekBar).getOnSeekBarChangeListener().onProgressChanged(fs.seekBar, 0, true);
		assertTrue(Images.idleUntil(() -> "1.png".equals(a.viewer.content.getPageName(a.viewer.pageIndex))));
		c.pause().stop().destroy();
		// A new seek screen is built from the same intent. It still lists one bookmark, so the
		// bookmark was kept beyond the first screen's life.
		c = Images.build(FSImageActivity.class, seek).setup();
		Images.idle();
		assertEquals(1, c.get().getListAdapter().getCount());
		// goTo returns the viewer to the bookmarked page, 4.png, which was shown when the bookmark
		// was added.
		c.get().goTo(null);
		Images.idle();
		assertEquals("4.png", a.viewer.content.getPageName(a.viewer.pageIndex));
	}

	@Test
	public void cropTrimsTheShownPageAndRotateTurnsIt() throws Exception {
		File dir = Images.folder("crop", "c1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "c1.png"));
		assertEquals(40, a.viewer.result.bitmap.getWidth());
		// Action 2 opens the crop screen for a result.
		menuAction(a, 2);
		Intent crop = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		CropImageActivity c = Images.build(CropImageActivity.class, crop).setup().get();
		// Ten left-edge steps narrow the shown page from 40 to 36 pixels. The check runs while the
		// crop screen is still open, so the viewer follows the trim at once.
		for (int i = 0; i < 10; i++) c.plusL(null);
		Images.idle();
		assertEquals(36, a.viewer.result.bitmap.getWidth());
		c.goRotate(null);
		c.rotateRight(null);
		c.finish();
		// Delivers RESULT_OK as the crop screen's close would. The viewer then shows the page
		// turned, 54 by 40.
		Shadows.shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		Images.idle();
		assertEquals(54, a.viewer.result.bitmap.getWidth());
		assertEquals(40, a.viewer.result.bitmap.getHeight());
	}

	@Test
	public void imageOptionsTurnJpegByItsExifOrientationOrNot() throws Exception {
		File dir = Images.folder("exif", "e1.jpg");
		android.media.ExifInterface exif = new android.media.ExifInterface(new File(dir, "e1.jpg").getAbsolutePath());
		// EXIF orientation 6 asks for a quarter turn clockwise. The picture is 40 wide as stored
		// and 60 wide once turned.
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		org.robolectric.android.controller.ActivityController<ImageViewActivity> c = Images.build(ImageViewActivity.class, Images.intent(ImageViewActivity.class, new File(dir, "e1.jpg"))).setup();
		Images.idle();
		assertEquals(60, c.get().viewer.result.bitmap.getWidth());
		Intent intent = new Intent(c.get(), ImageOptActivity.class).putExtra("class", "ImageViewActivity");
		ImageOptActivity opt = Images.build(ImageOptActivity.class, intent).setup().get();
		Images.noErrorReport();
		android.preference.SwitchPreference sw = (android.preference.SwitchPreference) opt.findPreference("dorvitra_imageopt_jpgrotation");
		// The switch starts checked, so the first decode is turned and 60 wide.
		assertTrue(sw.isChecked());
		// Finds the switch's row in the screen's root adapter and clicks it, so the preference's
		// own click handling runs as it would on a tap.
		android.widget.ListAdapter root = opt.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < root.getCount(); i++)
			if (root.getItem(i) == sw) opt.getPreferenceScreen().onItemClick(null, null, i, i);
		assertFalse(sw.isChecked());
		opt.finish();
		// The viewer takes up the changed option on resume and decodes the stored 40-pixel width
		// again.
		c.pause().resume();
		Images.idle();
		assertEquals(40, c.get().viewer.result.bitmap.getWidth());
	}

	@Test
	public void slideshowTurnsPagesAtTheChosenInterval() throws Exception {
		File dir = Images.folder("slides", "s1.png", "s2.png", "s3.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "s1.png"));
		// Action 12 opens the slideshow dialog. Its seek bar sets the interval before bg3 starts
		// the show.
		menuAction(a, 12);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.SeekBar seconds = d.findViewById(app.resources.ViewIds.sb1);
		Shadows.shadowOf(seconds).getOnSeekBarChangeListener().onProgressChanged(seconds, 1, true);
		long start = System.currentTimeMillis();
		d.findViewById(app.resources.ViewIds.bg3).performClick();
		// The show is checked only once the window has focus, as it would be after the dialog
		// closes.
		a.onWindowFocusChanged(true);
		assertTrue(a.slideshow);
		assertTrue(Images.idleUntil(() -> "s2.png".equals(a.viewer.content.getPageName(a.viewer.pageIndex))));
		// the dialog's 2 s start delay, then the 2 s chosen
		assertTrue(System.currentTimeMillis() - start >= 3500);
		// The back key ends the slideshow rather than closing the viewer.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(a.slideshow);
	}

	@Test
	public void pagingPastTheLastPageAsksToCloseTheFile() throws Exception {
		// Two pages: the first Next reaches 2.png, and the second asks whether to close. bg3 in
		// that prompt finishes the viewer.
		File cbz = Images.zip("end/last.cbz", "1.png", "2.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		a.nextButton.performClick();
		Images.idle();
		a.nextButton.performClick();
		Images.idle();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(app.resources.ResourceIds.islast), lastDialogText());
		d.findViewById(app.resources.ViewIds.bg3).performClick();
		Images.idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void sevenZipArchivePages() throws Exception {
		// The .cb7 archive lists b/1.jpg first, and its widths tell the pictures apart, as in the
		// zip test.
		File cb7 = Images.sevenZ("book.cb7", "b/3.png", "b/1.jpg", "b/2.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cb7);
		assertEquals(3, a.viewer.content.size());
		assertEquals("b/1.jpg", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(50, a.viewer.result.bitmap.getWidth());
		a.nextButton.performClick();
		Images.idle();
		assertEquals("b/2.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(60, a.viewer.result.bitmap.getWidth());
	}

	@Test
	public void rarArchivePagesInNaturalOrder() throws Exception {
		File cbr = Images.rar("book.cbr", "img/10.png", "img/2.jpg", "img/1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbr);
		assertEquals(3, a.viewer.content.size());
		assertEquals("img/1.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(60, a.viewer.result.bitmap.getWidth());
		// Each expected value joins page name and bitmap width, so one assertion checks both for
		// every Next.
		for (String next : new String[] {"img/2.jpg:50", "img/10.png:40"}) {
			a.nextButton.performClick();
			Images.idle();
			assertEquals(next, a.viewer.content.getPageName(a.viewer.pageIndex) + ":" + a.viewer.result.bitmap.getWidth());
		}
	}

	/** Taps row i of the list in the latest option dialog (OptionDialogBase). */
	static void pickOption(int i) {
		android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.mylist);
		// A real row view is taken from the adapter and passed with the click, rather than null.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Images.idle();
	}

	static String shown(ImageViewActivity a) {
		ContentSource c = a.viewer.content;
		ContentSource.PageListener slot = a.viewer.pageSlot;
		// For a spread both pages are named, lower slot first. Otherwise the name comes from
		// pageIndex.
		return slot.paired ? c.getPageName(slot.firstPage) + "+" + c.getPageName(slot.secondPage) : c.getPageName(a.viewer.pageIndex);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void pageOrderDialogSetsSpreadsInLandscape() throws Exception {
		File cbz = Images.zip("spread.cbz", "1.png", "2.png", "3.png", "4.png", "5.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		// The landscape qualifier lets the viewer show two-page spreads. Action 4 opens the page
		// order dialog.
		menuAction(a, 4);
		pickOption(1);
		pickOption(0);
		assertEquals("1.png", shown(a));
		a.nextButton.performClick();
		Images.idle();
		// The same pairing as order -1 in the page rules tests: 1 alone, then 2+3, then 4+5.
		assertEquals("2.png+3.png", shown(a));
		a.nextButton.performClick();
		Images.idle();
		assertEquals("4.png+5.png", shown(a));
		a.nextButton.performClick();
		Images.idle();
		assertEquals(a.getString(app.resources.ResourceIds.islast), lastDialogText());
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		Images.idle();
		// Paging back from 4+5 returns to the whole spread 2+3, not to a single page.
		a.prevButton.performClick();
		Images.idle();
		assertEquals("2.png+3.png", shown(a));
		menuAction(a, 4);
		// the dialog's third choice (apply the order only, leave the paging direction)
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.option3).performClick();
		pickOption(1);
		pickOption(3);
		// The new order pairs 1 with 2 and 3 with 4, higher page first, and leaves 5 alone at the
		// end.
		assertEquals("2.png+1.png", shown(a));
		for (String next : new String[] {"4.png+3.png", "5.png"}) {
			a.nextButton.performClick();
			Images.idle();
			assertEquals(next, shown(a));
		}
		a.nextButton.performClick();
		Images.idle();
		assertEquals(a.getString(app.resources.ResourceIds.islast), lastDialogText());
	}

	static String lastDialogText() {
		// Reads the text of the latest dialog's desc view, where the end-of-file prompt puts its
		// message.
		return ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.desc)).getText().toString();
	}

	@Test
	public void pinchZoomsThePageAndShowsTheFactor() throws Exception {
		File dir = Images.folder("zoom", "z1.png", "z2.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "z1.png"));
		// A spreading pinch zooms past 1.5. The page text then shows the factor cut to one
		// decimal; for example, 1.87 gives (int) 18.7 = 18, so "x1.8".
		Images.pinch(a.viewer, 50, 150);
		assertTrue(String.valueOf(a.viewer.zoom), a.viewer.zoom > 1.5f);
		assertTrue(a.pageText.getText().toString().startsWith("x" + (int) (a.viewer.zoom * 10) / 10f));
		// A closing pinch brings the zoom back to 1.
		Images.pinch(a.viewer, 300, 10);
		assertEquals(1f, a.viewer.zoom, 0.01f);
	}

	@Test
	public void splitHalvesShowEachHalfOfAWidePageInTurn() throws Exception {
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "halves");
		Images.png(dir, "w1.png", 80, 40);
		Images.png(dir, "w2.png", 100, 40);
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "w1.png"));
		menuAction(a, 4);
		// the dialog's third choice (apply at once), kept in the file options setting
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(app.resources.ViewIds.option3).performClick();
		// Each half of a wide page shows in turn: 80 and 100 wide pages give 40 and 50 wide
		// halves. partIndex goes 1 then 2 before Next moves to the following file.
		pickOption(4);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			if (i > 0) a.nextButton.performClick();
			Images.idle();
			shown.add(a.viewer.content.getPageName(a.viewer.pageIndex) + ":" + a.viewer.partIndex + ":" + a.viewer.result.bitmap.getWidth());
		}
		assertEquals(List.of("w1.png:1:40", "w1.png:2:40", "w2.png:1:50", "w2.png:2:50"), shown);
		// the page order picked is a saved setting
		assertEquals(3, a.getSharedPreferences("guelga-pref", 0).getInt("oneway2", 0));
	}

	@Test
	public void continuousViewersResumeArchiveAtSavedPage() throws Exception {
		File cbz = Images.zip("scroll.cbz", "1.png", "2.png", "3.png", "4.png", "5.png");
		org.robolectric.android.controller.ActivityController<ImageRecycleViewActivity> v = Images.build(ImageRecycleViewActivity.class, Images.intent(ImageRecycleViewActivity.class, cbz)).setup();
		Images.idle();
		// Closing the vertical viewer at position 3 stores that place for the archive.
		v.get().setSelection(3, 0);
		Images.idle();
		v.pause().stop().destroy();
		ImageRecycleViewActivity a = Images.start(ImageRecycleViewActivity.class, cbz);
		assertEquals(3, a.getCurrentPosition());
		org.robolectric.android.controller.ActivityController<ImageRecycleViewHorizontal> h = Images.build(ImageRecycleViewHorizontal.class, Images.intent(ImageRecycleViewHorizontal.class, cbz)).setup();
		Images.idle();
		// The horizontal strip opens at the same position 3, so both list viewers share the stored
		// place.
		assertEquals(3, h.get().getCurrentPosition());
		assertTrue(Images.rowShowsImage(h.get().recyclerView, 3));
		h.get().setSelection(1, 0);
		Images.idle();
		h.pause().stop().destroy();
		ImageViewActivity s = Images.start(ImageViewActivity.class, cbz);
		// Position 1 left by the strip is the second page, so the single-page viewer resumes at
		// 2.png.
		assertEquals("2.png", s.viewer.content.getPageName(s.viewer.pageIndex));
	}

	/** A long press held on the page past the viewer's delay. */
	static void longPress(ImageViewActivity a, float x) {
		long t = android.os.SystemClock.uptimeMillis();
		a.viewer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 100, 0));
		// No ACTION_UP follows, so the touch stays down while later(1000) lets the clock pass the
		// delay.
		Screens.later(1000);
	}

	@Test
	public void longPressQuickMenuBookmarksTheArchivePage() throws Exception {
		File cbz = Images.zip("quick.cbz", "1.png", "2.png", "3.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		a.nextButton.performClick();
		Images.idle();
		// the default long-press action (32) opens the quick menu; its first row bookmarks the page
		longPress(a, 100);
		Screens.tapRow(0);
		Screens.tap(app.resources.ViewIds.bg3);
		// The page shown when the long press began is 2.png, and the stored value names page 2.
		assertEquals(",2:0", a.getSharedPreferences("guelga-pref", 0).getString("bm-img-" + cbz.getAbsolutePath(), null));
	}

	@Test
	public void longPressMagnifiesOrSkipsAhead() throws Exception {
		File dir = Images.folder("lens", "k1.png", "k2.png", "k3.png");
		android.content.SharedPreferences.Editor prefs = Screens.returningUser(org.robolectric.RuntimeEnvironment.getApplication());
		// With longclickM 1, the long press switches the viewer to touchMode 3, which the
		// assertion labels the magnifier.
		prefs.putInt("longclickM", 1).commit();
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "k1.png"));
		longPress(a, 100);
		assertEquals("magnifier", 3, a.viewer.touchMode);
		a.finish();
		// A new viewer b is started after the setting changes.
		prefs.putInt("longclickM", 256).commit();
		ImageViewActivity b = Images.start(ImageViewActivity.class, new File(dir, "k1.png"));
		// held on the right half: fast skip forward
		longPress(b, b.viewer.getWidth() - 10);
		Images.idle();
		assertEquals("k2.png", b.viewer.content.getPageName(b.viewer.pageIndex));
	}

	@Test
	public void windowFocusPlacesTheArrowsAndAsksForBrightness() throws Exception {
		// a user who has seen the viewer's help
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("guide", 1).commit();
		File dir = Images.folder("focus", "f1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "f1.png"));
		// Gaining focus places the arrows and shows SensorAction.SensorDialog, so focus is given
		// by hand here.
		a.onWindowFocusChanged(true);
		Images.idle();
		android.widget.RelativeLayout.LayoutParams right = (android.widget.RelativeLayout.LayoutParams) a.nextButton.getLayoutParams();
		assertEquals(android.widget.RelativeLayout.TRUE, right.getRules()[android.widget.RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof SensorAction.SensorDialog);
	}

	@Test
	public void listViewersFastSeekMovesThemAndKeepsABookmark() throws Exception {
		File cbz = Images.zip("listseek.cbz", "1.png", "2.png", "3.png", "4.png");
		ImageRecycleViewActivity a = Images.start(ImageRecycleViewActivity.class, cbz);
		// The list viewer's menu screen is started from onPrepareOptionsMenu, not showOpt. Action
		// 1 again opens fast seek, here FSRecycleImageActivity.
		a.onPrepareOptionsMenu(null);
		Intent menu = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("action", 1));
		Images.idle();
		FSRecycleImageActivity fs = Images.build(FSRecycleImageActivity.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		Images.idle();
		Shadows.shadowOf(fs.seekBar).getOnSeekBarChangeListener().onProgressChanged(fs.seekBar, 2, true);
		assertTrue(Images.idleUntil(() -> a.getCurrentPosition() == 2));
		fs.addbook(null);
		Images.idle();
		// The bookmark is confirmed with bg3 and no name typed, and the bookmark list still gains
		// an entry.
		Screens.tap(app.resources.ViewIds.bg3);
		assertEquals(1, fs.getListAdapter().getCount());
		Shadows.shadowOf(fs.seekBar).getOnSeekBarChangeListener().onProgressChanged(fs.seekBar, 0, true);
		assertTrue(Images.idleUntil(() -> a.getCurrentPosition() == 0));
		fs.goTo(null);
		// goTo takes the list back to position 2, where the bookmark was added.
		assertTrue(Images.idleUntil(() -> a.getCurrentPosition() == 2));
	}

	@Test
	public void leftHandReversesTapDragAndArrowsAfterARestart() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		File dir = Images.folder("hand", "h1.png", "h2.png", "h3.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "h2.png"));
		menuAction(a, 4);
		// the page order dialog's second choice (ask about the paging direction), then right to left
		Screens.lastDialog().findViewById(ViewIds.option2).performClick();
		pickOption(3);
		// the prompt's left-hand button
		Screens.tap(ViewIds.bg3);
		// Everything is closed so nothing from this viewer remains when the process restarts.
		Images.closeAll();

		// After freshProcess the static settings start empty. Starting the main screen then loads
		// the stored choices again before the second viewer opens.
		AppHost.freshProcess();
		Screens.startMain(app);
		ImageViewActivity b = Images.start(ImageViewActivity.class, new File(dir, "h2.png"));
		long t = SystemClock.uptimeMillis();
		int y = b.viewer.getHeight() / 2;
		// A down and an up 50 ms apart, five pixels from the left edge at mid height, form a short
		// tap on the left half.
		b.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		b.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		Images.idle();
		// the left half turns forward, the drag runs right to left, the arrows are reversed
		assertEquals("h3.png", b.viewer.content.getPageName(b.viewer.pageIndex));
		assertEquals(4, MainActivity.leftRight3);
		// The shift and mask read bits 8 to 15 of arrowType.
		assertEquals(1, MainActivity.arrowType >> 8 & 0xff);
	}

	@Test
	public void pageNameSwitchPutsThePageInTheHeader() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).putInt("guide", 256 | 0x400000 | 3 << 24).commit(); // the strip's tutorial was seen
		File cbz = Images.zip("strip.cbz", "p1.png", "p2.png");
		// Without the switch, the header names the archive file.
		assertEquals("strip.cbz", header(cbz));
		ImageOptActivity opt = Robolectric.buildActivity(ImageOptActivity.class, new Intent(app, ImageOptActivity.class)).setup().get();
		// onPreferenceChange is called directly with the new value, as the screen calls it when
		// the switch is flipped.
		opt.onPreferenceChange(opt.findPreference("dorvitra_imageopt_showinner"), true);
		assertEquals("p1.png", header(cbz));
	}

	/** The header's name once the strip has opened the archive and got the window focus. */
	private static String header(File cbz) {
		ImageRecycleViewHorizontal a = Images.build(ImageRecycleViewHorizontal.class, Images.intent(ImageRecycleViewHorizontal.class, cbz)).setup().windowFocusChanged(true).get();
		Images.idle();
		String name = a.fileView.getText().toString();
		// Closing the strip after reading means the next call opens a new viewer that reads the
		// changed option.
		Images.closeAll();
		return name;
	}

	@Test
	public void eachViewModeOpensTheViewerItNames() throws Exception {
		Application app = AppHost.prepare();
		File dir = Images.folder("modes", "p.png");
		Screens.returningUser(app).putString("mydir", dir.getPath()).commit();
		MainActivity main = Screens.startMain(app);
		Screens.waitFor(() -> FileOpsTest.rows().contains("p.png"));
		PrefActivity settings = Images.build(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		String[] labels = app.getResources().getStringArray(SettingIds.ani2);
		// Page by page, Horizontal scroll, Vertical scroll
		Class<?>[] viewers = {ImageViewActivity.class, ImageRecycleViewHorizontal.class, ImageRecycleViewActivity.class};
		// Each pass picks choice i in the ani2 dialog, then taps the picture's row on the main
		// screen.
		for (int i = 0; i < viewers.length; i++) {
			Screens.tapPreference(settings, "dorvitra_ani2");
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
			Screens.idle();
			FileOpsTest.row("p.png").performClick();
			Screens.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
			// getNextStartedActivity takes the start off the queue, so the next pass waits for and
			// checks its own start.
			assertEquals(labels[i], viewers[i].getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void imageSizeFitsAWidePictureToTheScreensHeightOrWidth() throws Exception {
		Application app = AppHost.prepare();
		File wide = Images.png(new File(Environment.getExternalStorageDirectory(), "wide"), "w.png", 400, 100);
		PrefActivity settings = Images.build(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		// Fit height, then Fit width
		for (int i : new int[] {2, 1}) {
			Screens.tapPreference(settings, "dorvitra_setminsize");
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
			Screens.idle();
			ImageViewView v = Images.start(ImageViewActivity.class, wide).viewer;
			// Fit height must make the scaled height equal the view's height, and fit width the
			// width, within half a pixel.
			assertEquals(i == 2 ? v.viewHeight : v.viewWidth, i == 2 ? v.scaledHeight : v.scaledWidth, 0.5f);
		}
	}

	@Test
	public void stripsRightToLeftLastsIntoTheNextFileAfterARestart() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		ImageRecycleViewHorizontal a = Images.start(ImageRecycleViewHorizontal.class, Images.zip("rtl1.cbz", "1.png", "2.png", "3.png"));
		a.showOpt(null);
		Intent menu = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("action", 4));
		Images.idle();
		pickOption(1); // Right to left
		Images.closeAll();

		AppHost.freshProcess();
		Screens.startMain(app);
		ImageRecycleViewHorizontal b = Images.start(ImageRecycleViewHorizontal.class, Images.zip("rtl2.cbz", "1.png", "2.png", "3.png"));
		// A different archive, opened after a restart, pages right to left with a reversed layout.
		// So the choice is stored for all files, not only for rtl1.
		assertEquals(2, b.pagingMode);
		assertTrue(b.layoutManager.getReverseLayout());
	}

	/** A picture at the top of a USB tree: its siblings are listed through the tree's root document. */
	@Test
	public void usbRootPictureListsItsSiblings() {
		// Registers UsbTree under the authority "usb.tree". The static usbPath, the mount label
		// and the tree root given to BookContent set up what collectUsbSiblings reads for the path
		// /usb/b.png.
		Robolectric.setupContentProvider(UsbTree.class, "usb.tree");
		MainActivity.usbPath = "/usb";
		UsbStorageHelper.usbMountLabels.put("/mnt/media_rw/vol", "vfat");
		app.jaltetia.BookContent.setRoot(AppHost.prepare(), android.provider.DocumentsContract.buildTreeDocumentUri("usb.tree", "vol:"));
		try {
			List list = new ArrayList();
			int index = ArchiveUtils.collectUsbSiblings(new File("/usb/b.png"), list);
			assertEquals(2, list.size());
			// The index is compared with indexOf rather than a fixed number, so the test holds
			// whatever order the two siblings come in.
			assertEquals(list.indexOf(new File("/usb/b.png")), index);
		} finally {
			// Clears the tree root and mount labels so later tests run without them. setUp clears
			// usbPath for each test.
			app.jaltetia.BookContent.clear();
			UsbStorageHelper.usbMountLabels.clear();
		}
	}

	/** A document tree holding a.png and b.png at its top. */
	public static class UsbTree extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(android.net.Uri uri, String[] columns, String s, String[] a, String o) {
			// Rows are filled by position, so the values line up only when the caller asks for
			// columns in this order.
			android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
			// A path without "/children" asks for the root document itself and gets one directory
			// row. A children query gets the two pictures.
			if (!uri.getPath().endsWith("/children")) c.addRow(new Object[] {"vol:", "USB", 0L, 0L, "vnd.android.document/directory", 0});
			else for (String name : new String[] {"b.png", "a.png"}) c.addRow(new Object[] {"vol:" + name, name, 1L, 0L, "image/png", 0});
			return c;
		}
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void percentOfASpreadCountsItsHigherPage() throws Exception {
		// page info as a percentage (statusbar low byte 4)
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("statusbar", 0x100 | 4).commit();
		ImageViewActivity a = Images.start(ImageViewActivity.class, Images.zip("percent.cbz", "1.png", "2.png", "3.png", "4.png", "5.png"));
		menuAction(a, 4);
		pickOption(1);
		pickOption(0);
		// The percentage counts the spread's higher page: 3 of 5 is 60.0%, and 5 of 5 is 100%.
		for (String next : new String[] {"2.png+3.png:60.0%", "4.png+5.png:100%"}) {
			a.nextButton.performClick();
			Images.idle();
			assertEquals(next, shown(a) + ":" + a.pageText.getText());
		}
	}

	@Test
	public void unreadableContentUriClosesTheViewerWithANotice() throws Exception {
		// No stream is registered for this URI, so the viewer cannot read it.
		ImageViewActivity a = Images.build(ImageViewActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://other.app/shared/gone.zip"))).setup().get();
		Images.idle();
		Images.noErrorReport();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(app.resources.ResourceIds.nofile), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pictureSharedAsContentUriIsCopiedThenOpened() throws Exception {
		android.net.Uri uri = android.net.Uri.parse("content://other.app/shared/c1.png");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Images.write(png, "c1.png", 30, 20);
		// Serves a generated 30 by 20 PNG whenever the resolver opens this URI.
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
		ImageViewLauncher l = Images.build(ImageViewLauncher.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		// Waits until the launcher has finished, by which time it has started the next screen.
		assertTrue(Images.idleUntil(l::isFinishing));
		Images.noErrorReport();
		Intent next = Shadows.shadowOf(l).getNextStartedActivity();
		// The next screen gets a file URI for the copy, which keeps the shared name c1.png in the
		// app's cache folder.
		assertEquals(android.net.Uri.fromFile(new File(l.getCacheDir(), "c1.png")), next.getData());
	}
}
