package my.adbanner;

import static my.adbanner.TextReaderHost.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import app.resources.ResourceIds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Settings that shape the text reader's page: two columns (and their warning), the menu button. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderSettingsTest {
	@Before
	public void setUp() {
		AppHost.prepare();
		MainActivity.panelState = 0;
	}

	@Test
	public void twoColumnsHoldTwiceTheLines() throws Exception {
		TextViewActivity one = open(write("one.txt", story(400).getBytes("UTF-8")), null);
		frames(one.pageView);
		int lines = one.pageView.linesPerPage;
		MainActivity.textOptions |= 0x20; // Text options > Two columns, saved as its screen does
		MainActivity.savePreferences(one);
		TextViewActivity two = open(write("two.txt", story(400).getBytes("UTF-8")), null);
		frames(two.pageView);
		assertEquals(lines, two.pageView.columnLine);
		assertEquals(2 * lines, two.pageView.linesPerPage);
		assertEquals("Line number " + lines + " of the story.", pageText(two.pageView).get(lines));
	}

	@Test
	public void noButtonsHidesTheMenuButton() throws Exception {
		TextViewActivity open = open(write("menu.txt", story(100).getBytes("UTF-8")), null);
		frames(open.pageView);
		assertEquals(View.VISIBLE, open.menuButton.getVisibility());
		PrefActivity settings = Robolectric.buildActivity(PrefActivity.class,
				new Intent(open, PrefActivity.class).putExtra("class", "TextViewActivity")).setup().get();
		settings.onPreferenceChange(settings.findPreference("dorvitra_menu"), "2"); // Menu button > No buttons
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
		assertEquals(app.getString(ResourceIds.widewarn4), Shadows.shadowOf((AlertDialog) Screens.lastDialog()).getMessage().toString());
	}
}
