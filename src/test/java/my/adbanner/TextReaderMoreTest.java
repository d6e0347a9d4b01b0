/*
 * Robolectric tests of the text reader's menu and the screens and dialogs it opens. They cover
 * slideshow timing, option screens, the TTS bar, brightness dialogs, arrow placement, the
 * end-of-book dialog, rating prompts, keyboard help, silent mode while reading aloud, deleting a
 * finished file and scroll flings. Each test sets preferences and MainActivity statics before
 * opening, writes a text file through TextReaderHost, then drives views, dialogs and the shared
 * controller directly. menu() shows how a menu round trip runs: the reader loses focus, the menu
 * activity starts from the reader's intent, a button is clicked, and any result is handed back.
 */
package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import app.resources.ViewIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The text reader's menu and its settings screens and dialogs: slideshow, text options, brightness, arrows. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderMoreTest {
	@Before
	public void setUp() {
		// MainActivity statics survive from one test to the next in the same process, so they are
		// reset here.
		AppHost.prepare();
		MainActivity.panelState = 0;
		// a returning user: the reader's help was shown
		prefs().edit().putInt("textguide", 2).commit();
	}

	/**
	 * The preference file the reader reads on opening; tests write to it first so the reader
	 * starts with those settings.
	 */
	static android.content.SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0);
	}

	/** Opens the reader with its window focused, as it is once shown. */
	static TextViewActivity reader(String name, String text) throws Exception {
		TextViewActivity a = open(write(name, text.getBytes("UTF-8")), null);
		controller.windowFocusChanged(true);
		frames(a.pageView);
		return a;
	}

	/** Opens the reader's menu, taps the button with the id and hands the menu's result back to the reader. */
	static void menu(TextViewActivity a, int id) {
		// The menu covers the reader, so the reader loses focus first, as it would on screen.
		controller.windowFocusChanged(false);
		a.showOpt(null);
		Intent started = next(a);
		V14MenuActivity m = start(started, V14MenuActivity.class).get();
		m.findViewById(id).performClick();
		idle();
		// Only a menu that sets a result passes it back; otherwise the reader gets nothing.
		if (Shadows.shadowOf(m).getResultIntent() != null)
			Shadows.shadowOf(a).receiveResult(started, Activity.RESULT_OK, Shadows.shadowOf(m).getResultIntent());
		idle();
	}

	@Test
	public void slideshowTurnsPageAfterItsTime() throws Exception {
		TextViewActivity a = reader("slide.txt", story(400));
		MainActivity.menuButton = 0x201; // the menu with search, TTS and slideshow
		menu(a, ViewIds.slideId);
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(ViewIds.sb1)).setProgress(190); // 200 steps of 20: 4000 characters a minute
		d.findViewById(ViewIds.bg3).performClick();
		controller.windowFocusChanged(true); // the dialog has closed
		// At least 2 seconds a page; for example, 2000 characters at 4000 a minute gives 30
		// seconds.
		int seconds = Math.max(2, a.countCharacters() * 60 / 4000);
		// The bar counts tenths of a second, so 30 seconds makes a maximum of 300.
		assertEquals(seconds * 10, a.timerBar.getMax());
		assertEquals(0, a.pageView.pageIndex);
		long started = System.currentTimeMillis(); // the reader times pages by the wall clock
		waitFor(() -> { frames(a.pageView); return a.pageView.pageIndex == 1; });
		// The page may turn up to 300 ms early.
		assertTrue(System.currentTimeMillis() - started >= seconds * 1000 - 300);
		// 200 << 8 is 51200, the speed held in bits 8 to 15, both in the live theme value and in
		// the saved "slide" setting.
		assertEquals(200 << 8, MainActivity.applyTheme & 0xff00); // the speed is kept apart from the flags
		assertEquals(200 << 8, prefs().getInt("slide", 0) & 0xff00);
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		TextViewActivity a = reader("menu.txt", story(100));
		MainActivity.menuButton = 1; // the menu with font, colours and charset
		menu(a, ViewIds.fontId);
		// Each menu() call opens a fresh menu; next(a) takes the screen the last button started.
		assertEquals(FontSetupActivity.class.getName(), next(a).getComponent().getClassName());
		menu(a, ViewIds.colorsId);
		assertEquals(ColorSetupActivity.class.getName(), next(a).getComponent().getClassName());
		menu(a, ViewIds.charsetId);
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class));
		// The charset list is dismissed so the next menu opens over the reader and not over this
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();
		MainActivity.searchType = 1;
		MainActivity.menuButton = 0x201; // the menu with search, TTS and slideshow
		menu(a, ViewIds.textSearchId);
		assertEquals(SearchActivity.class.getName(), next(a).getComponent().getClassName());
		menu(a, ViewIds.ttsId);
		assertTrue(a.touchAction != null && a.touchAction.mainButton.isShown());
	}

	@Test
	public void textOptionShowsTtsBarInReader() throws Exception {
		TextViewActivity a = reader("opt.txt", story(50));
		assertEquals(android.view.View.GONE, a.buttonsBar2.getVisibility());
		// Paused as if the options screen covered the reader, so the resume below re-reads the
		// settings.
		controller.pause();
		Intent intent = new Intent(a, TextOptActivity.class).putExtra("class", "TextViewActivity"); // as PrefActivity.startTextOptActivity
		TextOptActivity opt = start(intent, TextOptActivity.class).get();
		android.preference.SwitchPreference tts = (android.preference.SwitchPreference) opt.findPreference("dorvitra_textopt_ttsbutton");
		assertFalse(tts.isChecked());
		// The listener is called directly with true. It must accept the change and save the
		// setting before the reader resumes.
		assertTrue(tts.getOnPreferenceChangeListener().onPreferenceChange(tts, true));
		assertEquals("2:0:0:257", prefs().getString("speechinfo", ""));
		controller.resume();
		idle();
		assertEquals(android.view.View.VISIBLE, a.buttonsBar2.getVisibility());
	}

	@Test
	public void brightnessPromptSetsWindowBrightness() throws Exception {
		prefs().edit().putInt("guide", 0x101).commit(); // ask for the brightness on opening
		TextViewActivity a = reader("bright.txt", story(50));
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(ViewIds.auto)).setChecked(false);
		((SeekBar) d.findViewById(ViewIds.sb1)).setProgress(30);
		// Window brightness follows the bar as a fraction: 30 gives 0.30, and 60 gives 0.60 in the
		// day and night dialog.
		assertEquals(0.30f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		d.findViewById(ViewIds.bg5).performClick(); // day and night levels
		idle();
		Dialog dayNight = ShadowDialog.getLatestDialog();
		assertNotSame(d, dayNight);
		((CheckBox) dayNight.findViewById(ViewIds.use)).setChecked(true);
		((SeekBar) dayNight.findViewById(ViewIds.sb1)).setProgress(60);
		assertEquals(0.60f, a.getWindow().getAttributes().screenBrightness, 0.001f);
		dayNight.findViewById(ViewIds.bg3).performClick();
		idle();
		assertEquals(60, MainActivity.brightness);
		// The saved setting begins with 1 when the use box is checked, against the 0 of a setting
		// saved off.
		assertTrue(prefs().getString("brightset", "").startsWith("1,60,"));
	}

	/** Day and night levels saved as off ("0,296,60": day 40 with the off bit 0x100) open with the day bar at 40, not at its maximum. */
	@Test
	public void dayNightLevelsSavedOffKeepTheDayLevel() throws Exception {
		prefs().edit().putInt("guide", 0x101).putString("brightset", "0,296,60").commit();
		reader("dayoff.txt", story(50));
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg5).performClick();
		idle();
		// 296 is 256 + 40, and the bar shows the 40.
		assertEquals(40, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(ViewIds.sb1)).getProgress());
	}

	@Test
	public void longPressArrowOptionsMoveArrows() throws Exception {
		// arrow buttons on, a long press opens the arrow settings, the arrow guide was seen
		prefs().edit().putInt("paging2", 7).putInt("longclickT", 4).putInt("textguide", 2 | 0x4000).commit();
		TextViewActivity a = reader("arrow.txt", story(50));
		assertEquals(android.view.View.VISIBLE, a.buttonsBar.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A press with no release; the looper is then advanced past the long-press time.
		a.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // held past the long-press time
		ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(3, options.getAdapter().getCount()); // move, position, style
		// Row 1 opens the position choices.
		Shadows.shadowOf(options).performItemClick(1);
		idle();
		ListView positions = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		Shadows.shadowOf(positions).performItemClick(1); // both at the left
		idle();
		// Bits 16 to 23 of arrowType hold the chosen position.
		assertEquals(1, MainActivity.arrowType >> 16 & 0xff);
		assertNotEquals(0, ((RelativeLayout.LayoutParams) a.nextButton.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
		assertEquals(0, ((RelativeLayout.LayoutParams) a.nextButton.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
	}

	@Test
	public void endOfBookDialogHoldsVolumeKeysOnlyWithVolumePaging() throws Exception {
		// Each round opens a new file and destroys the reader at its end, so the next round starts
		// fresh.
		for (int paging : new int[] {3, 3 | 8}) {
			prefs().edit().putInt("paging2", paging).commit();
			TextViewActivity a = reader("end" + paging + ".txt", "Just one page.\n");
			a.nextButton.performClick();
			idle();
			// a volume key pressed once more at the end does not reach the system
			assertEquals(paging != 3, ShadowDialog.getLatestDialog().onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void returningUserIsAskedForARatingThenOfferedTheAdFreeVersion() throws Exception {
		for (int runs : new int[] {40, 50}) {
			prefs().edit().putInt("runcount", runs).putInt("paging2", 3).commit();
			TextViewActivity a = reader("run" + runs + ".txt", "\ufeff" + story(50)); // a BOM: no charset notice
			String shown = TextRulesTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			// At 40 runs the dialog shows the rating text; at 50 it shows the ad-free offer.
			assertTrue(shown, shown.contains(a.getString(runs == 40 ? app.resources.ResourceIds.est : app.resources.ResourceIds.buyarar)));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void slashKeyShowsTheKeyboardHelp() throws Exception {
		TextViewActivity a = reader("keys.txt", story(50));
		// The reader must consume the slash key and then show a dialog holding the keyboard help
		// text.
		assertTrue(a.onKeyDown(android.view.KeyEvent.KEYCODE_SLASH, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_SLASH)));
		idle();
		assertTrue(TextRulesTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(app.resources.ResourceIds.keyboardinit)));
	}

	@Test
	public void silentOptionTurnsToAlarmsOnlyWhileReadingAloud() throws Exception {
		prefs().edit().putString("speechinfo", "2:0:0:" + (257 | 0x200)).commit(); // the text option "silent" on
		android.app.NotificationManager nm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
		// Changing the interruption filter needs notification policy access, so it is granted and
		// the filter starts from ALL.
		Shadows.shadowOf(nm).setNotificationPolicyAccessGranted(true);
		nm.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_ALL);
		TextViewActivity a = reader("quiet.txt", story(100));
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.US);
		a.ttsButton.performClick();
		waitFor(() -> org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		// The test calls onInit with SUCCESS itself, so the reader goes on as though the speech
		// engine had started.
		Shadows.shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		idle();
		a.touchAction.mainButton.performClick();
		idle();
		assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.getCurrentInterruptionFilter());
		// Stopping speech puts the filter back to ALL.
		a.pageView.stopTts();
		assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
	}

	@Test
	public void deleteOnTheLastPageRemovesTheFileAndItsBookmarks() throws Exception {
		java.io.File f = write("gone.txt", "Just one page.\n".getBytes("UTF-8"));
		// The bookmark is stored under "bm-txt-" plus the file's absolute path, and deleting must
		// remove it.
		prefs().edit().putInt("showdelete2", 1).putString("bm-txt-" + f.getAbsolutePath(), ",0,0 Just").commit(); // close button: delete
		TextViewActivity a = reader("gone.txt", "Just one page.\n");
		// The file is one page long, so the next button opens the end-of-book dialog.
		a.nextButton.performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg4).performClick(); // delete
		idle();
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // confirm
		// Deletion finishes the reader and leaves "closed" in its result.
		waitFor(a::isFinishing);
		assertFalse(f.exists());
		assertNull(prefs().getString("bm-txt-" + f.getAbsolutePath(), null));
		assertTrue(Shadows.shadowOf(a).getResultIntent().getBooleanExtra("closed", false));
	}

	/** Scroll mode with fling (text option "scroll"): a drag moves the text line by line, a quick release flings it on until it stops. */
	@Test
	public void scrollModeDragMovesByLinesAndAFlingCarriesOn() throws Exception {
		prefs().edit().putInt("tscroll2", 2).commit();
		TextPageView v = reader("scroll.txt", story(400)).pageView;
		long t = SystemClock.uptimeMillis();
		float y = 600;
		// Eight moves of 40 px drag the text up 320 px from y 600.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		for (int i = 0; i < 8; i++) {
			SystemClock.sleep(16);
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y -= 40, 0));
		}
		// With a 30 px line height, for example, 320 / 30 gives 10 lines.
		assertEquals(320 / v.lineHeight, v.firstLine); // dragged up 320 px: that many whole lines
		int dragged = v.firstLine;
		// Released straight after the last move, so the drag's speed carries on as a fling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, y, 0));
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		// State 5 lasts while the fling runs, and 0 means it has stopped.
		for (int i = 0; i < 200 && v.pageTurnState == 5; i++) { // each drawn frame moves the fling on
			SystemClock.sleep(16);
			v.draw(c);
		}
		assertEquals(0, v.pageTurnState);
		assertTrue(v.firstLine > dragged);
		// Only holds if each story line fits on one laid-out line, so the top line shows its own
		// number.
		assertEquals("Line number " + v.firstLine + " of the story.", pageText(v).get(0));
	}
}
