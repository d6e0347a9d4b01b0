/*
 * Robolectric tests that work a settings control and then check that the choice reached the static
 * field on MainActivity that other screens read, the value saved under "guelga-pref", or the
 * screen that obeys it. Each test starts from AppHost.prepare(), and most first seed saved
 * preferences through Screens.returningUser(...).commit(). Tests that reload with
 * MainActivity.loadPreferences check that the value was written to storage and not only set in
 * memory. Dialogs, toasts and posted work are reached through Robolectric shadows, so the main
 * looper is idled after each action and before each assertion.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A setting changed in its screen reaches the field the rest of the app reads and the saved preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJoinTest {
	/**
	 * JUnit runs this after every test, including failed ones, so the next test does not inherit
	 * what Images still holds open.
	 */
	@After
	public void tearDown() {
		Images.closeAll();
	}

	@Test
	public void imageViewerTypeChosenInSettingsPicksTheViewerAndIsSaved() {
		Application app = AppHost.prepare();
		PrefActivity screen = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		Preference viewerType = screen.findPreference("dorvitra_ani2");
		// Calls the change handler directly with "2", the string a list preference would pass,
		// instead of tapping the list.
		screen.onPreferenceChange(viewerType, "2");
		// The handler may post work to the main looper; without idling it, the asserts could read
		// the field before it changes.
		ShadowLooper.idleMainLooper();
		// MainActivity.openViewer and ImageViewLauncher open the horizontal list for a low byte of 2.
		assertEquals(2, MainActivity.ani2 & 0xff);
		// Reloads the field from the saved preferences, so the second assert passes only if "2"
		// was written to storage and not just held in memory.
		MainActivity.loadPreferences(app.getSharedPreferences("guelga-pref", 0));
		assertEquals(2, MainActivity.ani2 & 0xff);
	}

	@Test
	public void scrollingReaderLongPressFollowsTheTextReadersSetting() throws Exception {
		Application app = AppHost.prepare();
		// the text reader's long press opens the search, the image viewer's does nothing
		Screens.returningUser(app).putInt("longclickT", 16).putInt("longclickM", 0).putInt("paging2", 0x100000 | 3).commit();
		TextRecycleViewActivity r = TextReaderHost.start(TextReaderHost.intent(TextRecycleViewActivity.class,
				TextReaderHost.write("press.txt", TextReaderHost.story(200).getBytes("UTF-8")), null), TextRecycleViewActivity.class).get();
		// Waits until the reader has laid out more than five pages, so child 0 of the list exists
		// and holds a laid-out line.
		TextReaderHost.waitFor(() -> r.pageCount > 5);
		MyView2 line = r.pageList.getChildAt(0).findViewById(ViewIds.textview);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, so the finger stays down while the looper advances
		// animDuration plus 50 ms; the test expects the long press to fire and a dialog to be
		// showing.
		line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		ShadowLooper.idleMainLooper(TextPageView.animDuration + 50, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(r.longPressed);
		assertTrue(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void guideViewTurnsFastOpenOffInTheStorageOptions() {
		Application app = AppHost.prepare();
		Screens.returningUser(app).putInt("fileopt2", 1214096 | 0x400).commit();
		PrefActivity screen = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		// Choosing "255" as the viewer type is expected to clear bit 0x400 of the seeded fileopt2,
		// both in the field and in storage, and to show the fastopenwarn2 toast.
		screen.onPreferenceChange(screen.findPreference("dorvitra_ani2"), "255");
		ShadowLooper.idleMainLooper();
		assertEquals(0, MainActivity.fileFlags2 & 0x400);
		assertEquals(0, app.getSharedPreferences("guelga-pref", 0).getInt("fileopt2", 0) & 0x400);
		assertEquals(app.getString(ResourceIds.fastopenwarn2), ShadowToast.getTextOfLatestToast());
	}

	/** A returning user who pages by volume keys with the keys swapped (text reader's paging list, image paging list). */
	private static Application volumeSwapped() {
		Application app = AppHost.prepare();
		// Seeds both paging lists so either viewer reads the swapped volume keys; callers here
		// ignore the returned app.
		Screens.returningUser(app).putInt("paging3", 8).putInt("paging2", 0x1000000 | 8).commit();
		return app;
	}

	private static void press(android.app.Activity a, int key) {
		// Sends down then up, a full key press; Images.idle() then lets the page turn finish
		// before the caller asserts.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		Images.idle();
	}

	@Test
	public void singlePageViewerTurnsByTheSavedVolumeKeySetting() throws Exception {
		volumeSwapped();
		File dir = Images.folder("vol1", "v1.png", "v2.png", "v3.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "v1.png"));
		// With the keys swapped, VOLUME_UP is expected to move forward, from v1.png (page 0) to
		// v2.png.
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("v2.png", a.viewer.content.getPageName(a.viewer.pageIndex));
	}

	@Test
	public void verticalViewerTurnsByTheSavedVolumeKeySetting() throws Exception {
		volumeSwapped();
		File dir = Images.folder("vol2", "w1.png", "w2.png", "w3.png");
		ImageRecycleViewActivity a = Images.start(ImageRecycleViewActivity.class, new File(dir, "w1.png"));
		assertEquals(0, a.getCurrentPosition());
		press(a, KeyEvent.KEYCODE_VOLUME_UP);
		// The vertical list scrolls asynchronously, so the test polls; the result is asserted so a
		// timeout fails instead of passing silently.
		assertTrue(Images.idleUntil(() -> a.getCurrentPosition() == 1));
	}

	@Test
	public void cropScreenShowsTheSavedDisabledCrop() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).putInt("keepratio", 200 | 0x20).commit();
		File dir = Images.folder("crop2", "k1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "k1.png"));
		// Menu action 2 is expected to start the crop screen for a result; its intent is taken
		// from the shadow and built by hand.
		ImageViewerTest.menuAction(a, 2);
		Intent crop = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
		CropImageActivity c = Images.build(CropImageActivity.class, crop).setup().get();
		assertTrue(((android.widget.CheckBox) c.findViewById(ViewIds.disableme)).isChecked());
		assertFalse(c.findViewById(ViewIds.topP).isEnabled());
	}

	@Test
	public void centerPreviewsOptionKeepsThumbnailsWhole() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		File wide = Images.png(new File(android.os.Environment.getExternalStorageDirectory(), "thumbs"), "wide.png", 60, 40);
		FileOptActivity opt = Images.build(FileOptActivity.class, new Intent(app, FileOptActivity.class)).setup().get();
		SwitchPreference center = (SwitchPreference) opt.findPreference("dorvitra_fileopt_previewcenter");
		assertTrue(center.isChecked());
		// The image is 60x40. With the option on, decoding it toward 30x30 is expected to keep the
		// full 60 px width; after switching it off, the bitmap comes back 40 wide.
		assertEquals(60, BitmapDocument.decodeBitmap(wide, 30, 30, 1).bitmap.getWidth());
		tapSwitch(opt, center);
		assertFalse(center.isChecked());
		assertEquals(40, BitmapDocument.decodeBitmap(wide, 30, 30, 1).bitmap.getWidth());
	}

	/**
	 * Clicks the preference's row through the PreferenceScreen, as a tap would, so the switch
	 * toggles through its own click handling and change listeners run; it does nothing if the
	 * preference is not in the root adapter.
	 */
	private static void tapSwitch(PreferenceActivity screen, Preference sw) {
		android.widget.ListAdapter root = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < root.getCount(); i++)
			if (root.getItem(i) == sw) screen.getPreferenceScreen().onItemClick(null, null, i, i);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void curlSpeedChosenInSettingsSetsTheOpenReadersDragDistance() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		TextViewActivity reader = TextReaderHost.open(TextReaderHost.write("curl.txt", TextReaderHost.story(200).getBytes("UTF-8")), null);
		PrefActivity screen = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		// Indexed by speed, so only slots 0 and 2 are filled; slot 1 stays 0.
		int[] distance = new int[3];
		for (int speed : new int[] {0, 2}) {
			// Each pass picks "curl2" again, which opens the speed dialog; the next click chooses
			// that pass's speed.
			screen.onPreferenceChange(screen.findPreference("dorvitra_ani"), "curl2");
			ShadowLooper.idleMainLooper();
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(speed);
			ShadowLooper.idleMainLooper();
			// Reads the drag distance from the reader opened before the settings screen, which
			// shows that the change reaches a reader that is already open. For example, 12 at
			// speed 0 gives 12 * 3 / 2 = 18 expected at speed 2, within 2.
			distance[speed] = reader.pageView.dragDistance;
		}
		// very fast is 18 units against normal's 12
		assertEquals(distance[0] * 3 / 2, distance[2], 2);
	}

	@Test
	public void animatedGifStaysStillWhileTheImageOptionIsOff() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "gifs");
		dir.mkdirs();
		byte[] frame = {0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0};
		try (FileOutputStream out = new FileOutputStream(new File(dir, "g1.gif"))) {
			out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF});
			out.write(frame);
			out.write(frame);
			out.write(0x3B);
		}
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "g1.gif"));
		// With the option left at its saved default, the viewer is expected to hold a still bitmap
		// and no drawable.
		assertNotNull(a.viewer.result.bitmap);
		assertNull(a.viewer.result.drawable);
	}

	@Test
	public void imageFilterChosenInItsScreenIsSavedUnderTheNameTheViewersRead() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		File dir = Images.folder("filter", "f1.png", "f2.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "f1.png"));
		// Menu action 3 is expected to start ColorSetupActivity2, which is built from the intent
		// the shadow recorded.
		ImageViewerTest.menuAction(a, 3);
		ColorSetupActivity2 screen = Images.build(ColorSetupActivity2.class, Shadows.shadowOf(a).getNextStartedActivity()).setup().get();
		android.widget.GridView filters = screen.findViewById(ViewIds.gridview);
		// Builds grid item 1 straight from the adapter and clicks its ImageView; the low byte of
		// MainActivity.invert is then expected to be 1, before and after a reload.
		TextReaderHost.find(filters.getAdapter().getView(1, null, filters), android.widget.ImageView.class).performClick();
		Images.idle();
		assertEquals(1, MainActivity.invert & 0xff);
		MainActivity.loadPreferences(app.getSharedPreferences("guelga-pref", 0));
		assertEquals(1, MainActivity.invert & 0xff);
	}

	/** The paging choices offered after picking an image viewer type are the image viewers' (paging3), not the text reader's. */
	@Test
	public void imagePagingChosenAfterTheViewerTypeIsSavedForImages() {
		Application app = AppHost.prepare();
		// paging2 is seeded as 17 so the test can show it stays unchanged while only paging3 moves
		// from 1 to 3.
		Screens.returningUser(app).putInt("paging3", 1).putInt("paging2", 17).commit();
		org.robolectric.android.controller.ActivityController<PrefActivity> c = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup();
		c.get().onPreferenceChange(c.get().findPreference("dorvitra_ani2"), "2");
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog paging = ShadowAlertDialog.getLatestAlertDialog();
		Shadows.shadowOf(paging).clickOnItem(0); // tap turns pages
		paging.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The screen is paused, stopped and destroyed before the saved values are read, so
		// anything it writes during those steps is in storage.
		c.pause().stop().destroy();
		assertEquals(3, app.getSharedPreferences("guelga-pref", 0).getInt("paging3", 0));
		assertEquals(17, app.getSharedPreferences("guelga-pref", 0).getInt("paging2", 0));
	}

	@Test
	public void viewSetupSortAndPreviewReachTheListSettingAndAreSaved() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		MainActivity main = Screens.startMain(app);
		// the files page's view setup: sort order "name, descending", for files and folders alike
		main.changeView(null);
		Screens.tapRow(0);
		Screens.tapRow(1);
		Screens.tap(ViewIds.bg3);
		// then preview: the third size (mode 2), folders too
		main.changeView(null);
		Screens.tapRow(2);
		Screens.tapRow(2);
		Screens.tap(ViewIds.bg3);
		// The expected value combines both view-setup passes; the same number must appear in the
		// field and under the "sort" key.
		assertEquals(0x12000007, MainActivity.sortOrder2);
		assertEquals(0x12000007, app.getSharedPreferences("guelga-pref", 0).getInt("sort", 0));
	}
}
