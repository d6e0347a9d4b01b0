/*
 * Runs the text reader under Robolectric to check that settings changed through PrefActivity,
 * TextOptActivity or the static option fields of MainActivity reach the page. A first reader gives
 * a baseline, a setting is changed, and a second reader opened afterwards is compared with it or
 * with what the setting asks for. Dialogs that a setting raises are answered through Screens
 * before the check, and page state is read from TextPageView fields. drawnTexts records the
 * strings a page draws, so the status line can be looked for.
 */
package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.resources.ResourceIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Settings that shape the text reader's page: two columns (and their warning), the menu button, the status line, the tap side. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderSettingsTest {
	@Before
	public void setUp() {
		AppHost.prepare();
		MainActivity.panelState = 0;
	}

	@Test
	public void twoColumnsHoldTwiceTheLines() throws Exception {
		// The first reader has one column, so its linesPerPage is the number of lines a single
		// column holds; the second reader is measured against it.
		TextViewActivity one = open(write("one.txt", story(400).getBytes("UTF-8")), null);
		frames(one.pageView);
		int lines = one.pageView.linesPerPage;
		MainActivity.textOptions |= 0x20; // Text options > Two columns, saved as its screen does
		// The flag is saved before the second reader opens, and the two-column checks are made
		// only on that second reader; the first reader was laid out before the flag changed.
		MainActivity.savePreferences(one);
		TextViewActivity two = open(write("two.txt", story(400).getBytes("UTF-8")), null);
		frames(two.pageView);
		assertEquals(lines, two.pageView.columnLine);
		assertEquals(2 * lines, two.pageView.linesPerPage);
		// The second column starts at index lines of the page text. With 30 lines per column,
		// entry 30 must read "Line number 30 of the story.", so the right column goes on from
		// where the left one ends.
		assertEquals("Line number " + lines + " of the story.", pageText(two.pageView).get(lines));
	}

	@Test
	public void noButtonsHidesTheMenuButton() throws Exception {
		TextViewActivity open = open(write("menu.txt", story(100).getBytes("UTF-8")), null);
		frames(open.pageView);
		assertEquals(View.VISIBLE, open.menuButton.getVisibility());
		// The settings screen is started for the reader that is already open, with the class extra
		// naming that reader.
		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class,
				new Intent(open, PrefActivity.class).putExtra("class", "TextViewActivity")).setup().get();
		settings.onPreferenceChange(settings.findPreference("dorvitra_menu"), "2"); // Menu button > No buttons
		// Runs the posted work so the change reaches the reader already on screen; that reader is
		// checked before a new one is opened.
		idle();
		assertEquals(View.GONE, open.menuButton.getVisibility());
		assertEquals(View.GONE, open.menuButton2.getVisibility());
		TextViewActivity next = open(write("menu2.txt", story(100).getBytes("UTF-8")), null);
		frames(next.pageView);
		assertEquals(View.GONE, next.menuButton.getVisibility());
		assertEquals(View.GONE, next.menuButton2.getVisibility());
	}

	@Test
	public void twoColumnsWarnAfterScrollPagesWithNoLine() {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		// Settings: page animation Scroll, OK on its paging dialog, then "No line" for the page number
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		pref.onPreferenceChange(pref.findPreference("dorvitra_ani"), "scroll");
		// Each idle lets the next dialog show before lastDialog is read; without it the click
		// would go to the dialog before.
		Screens.idle();
		((AlertDialog) Screens.lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		((AlertDialog) Screens.lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// the text options: two columns on
		Intent intent = new Intent(app, TextOptActivity.class).putExtra("class", "TextViewActivity");
		TextOptActivity opt = Robolectric.buildActivity(TextOptActivity.class, intent).setup().get();
		opt.onPreferenceChange(opt.findPreference("dorvitra_textopt_2column"), true);
		Screens.idle();
		// The warning is checked by the message text of the last dialog, which must equal the
		// widewarn4 string.
		assertEquals(app.getString(ResourceIds.widewarn4), Shadows.shadowOf((AlertDialog) Screens.lastDialog()).getMessage().toString());
	}

	@Test
	public void statusLineShowsUntilHidden() throws Exception {
		TextViewActivity shown = open(write("status.txt", story(400).getBytes("UTF-8")), null);
		frames(shown.pageView);
		assertTrue(drawnTexts(shown.pageView).contains("1/" + shown.pageView.pageCount)); // the default: time, file name and page
		ActivityController<PrefActivity> settings = Robolectric.buildActivity(PrefActivity.class,
				new Intent(shown, PrefActivity.class).putExtra("class", "TextViewActivity")).setup();
		settings.get().onPreferenceChange(settings.get().findPreference("dorvitra_statusbar"), "0"); // Status line > Hide
		idle();
		((AlertDialog) Screens.lastDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the battery style asked next
		settings.pause().stop().destroy(); // the screen closed saves the settings
		TextViewActivity hidden = open(write("status2.txt", story(400).getBytes("UTF-8")), null);
		frames(hidden.pageView);
		// The page string is built from the second reader's own page count, so this checks only
		// that the hidden status line no longer draws it.
		assertFalse(drawnTexts(hidden.pageView).contains("1/" + hidden.pageView.pageCount));
	}

	@Test
	public void leftSideTapTurnsForward() throws Exception {
		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class)).setup().get();
		settings.onPreferenceChange(settings.findPreference("dorvitra_paging2"), "tap"); // Page turning: Tap
		idle();
		((AlertDialog) Screens.lastDialog()).getListView().performItemClick(null, 1, 1); // Tap areas: the left half goes forward
		TextViewActivity a = open(write("tap.txt", story(400).getBytes("UTF-8")), null);
		frames(a.pageView);
		long t = SystemClock.uptimeMillis();
		// Half the view height with x = 5 puts the touch at the far left edge, well inside the
		// left half.
		int y = a.pageView.getHeight() / 2;
		a.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		// An up at the same point 50 ms after the down makes a tap, not a drag.
		a.pageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		frames(a.pageView);
		// The reader starts on page 0, so index 1 means the left-side tap went forward one page.
		assertEquals(1, a.pageView.pageIndex);
	}

	@Test
	public void volumeSensitivityAnswerKeepsCurlTapPaging() {
		Application app = AppHost.prepare();
		Screens.returningUser(app).putInt("paging2", 17).commit(); // page animation: curl
		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		settings.onPreferenceChange(settings.findPreference("dorvitra_paging2"), "volume|tap"); // Page turning: Volume and Tap
		idle();
		((AlertDialog) Screens.lastDialog()).getListView().performItemClick(null, 0, 0); // Tap areas: the first row
		idle();
		((AlertDialog) Screens.lastDialog()).getListView().performItemClick(null, 0, 0); // Volume keys: the first row
		idle();
		((AlertDialog) Screens.lastDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Sensitivity
		idle();
		// The answers in the three dialogs must leave the paging choice as set: reading textPaging
		// and leftRight back gives the same "volume|tap" string.
		assertEquals("volume|tap", PrefActivity.pagingPrefValue(MainActivity.textPaging, MainActivity.leftRight));
		// The mask keeps only those two bits, so the result is 0x2000 only when the first is set
		// and the second clear.
		assertEquals(0x2000, MainActivity.textPaging & (0x2000 | 0x2000000)); // curl tap on, no key throttling
	}

	/** The texts the page draws on a canvas. */
	static java.util.List<String> drawnTexts(TextPageView v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		// The Canvas subclass records every String passed to drawText(String, float, float, Paint)
		// and draws nothing. Text drawn through the other drawText overloads or drawTextRun is not
		// collected.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}
		});
		return out;
	}
}
