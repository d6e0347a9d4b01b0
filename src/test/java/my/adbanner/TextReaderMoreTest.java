package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
		AppHost.prepare();
		MainActivity.panelState = 0;
		// a returning user: the reader's help was shown; the menu with search, TTS and slideshow
		prefs().edit().putInt("textguide", 2).putInt("menubutton", 0x201).commit();
	}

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
	static V14MenuActivity menu(TextViewActivity a, int id) {
		controller.windowFocusChanged(false);
		a.showOpt(null);
		Intent started = next(a);
		V14MenuActivity m = start(started, V14MenuActivity.class).get();
		m.findViewById(id).performClick();
		idle();
		if (Shadows.shadowOf(m).getResultIntent() != null)
			Shadows.shadowOf(a).receiveResult(started, Activity.RESULT_OK, Shadows.shadowOf(m).getResultIntent());
		idle();
		return m;
	}

	@Test
	public void slideshowTurnsPageAfterItsTime() throws Exception {
		TextViewActivity a = reader("slide.txt", story(400));
		menu(a, ViewIds.slideId);
		Dialog d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(ViewIds.sb1)).setProgress(190); // 200 steps of 20: 4000 characters a minute
		d.findViewById(ViewIds.bg3).performClick();
		controller.windowFocusChanged(true); // the dialog has closed
		int seconds = Math.max(2, a.countCharacters() * 60 / 4000);
		assertEquals(seconds * 10, a.timerBar.getMax());
		assertEquals(0, a.pageView.pageIndex);
		long started = System.currentTimeMillis();
		waitFor(() -> { frames(a.pageView); return a.pageView.pageIndex == 1; });
		assertTrue(System.currentTimeMillis() - started >= seconds * 1000 - 300);
		assertEquals(200 << 8, MainActivity.applyTheme & 0xff00); // the speed is kept apart from the flags
		assertEquals(200 << 8, prefs().getInt("slide", 0) & 0xff00);
	}
}
