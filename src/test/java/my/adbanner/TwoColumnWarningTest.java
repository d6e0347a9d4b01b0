package my.adbanner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import app.resources.ResourceIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The text options screen warns about two columns after the scroll animation's page number was set to "No line". */
@RunWith(RobolectricTestRunner.class)
public class TwoColumnWarningTest {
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
