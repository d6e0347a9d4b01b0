package my.adbanner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings changed in their screens are still in force when the app starts again from its saved preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsKeptTest {
	@Test
	public void tapSideAndTextOptionsOutliveARestart() {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		// the text reader's paging: tap, then the tap-side dialog's second row (the left half goes forward)
		ActivityController<PrefActivity> screen = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup();
		PrefActivity pref = screen.get();
		pref.onPreferenceChange(pref.findPreference("dorvitra_paging2"), "tap");
		Screens.idle();
		AlertDialog tapSide = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		tapSide.getListView().performItemClick(null, 1, 1);
		screen.pause().stop().destroy();
		// the text options: no CJK glyphs
		Intent intent = new Intent(app, TextOptActivity.class).putExtra("class", "TextViewActivity");
		TextOptActivity opt = Robolectric.buildActivity(TextOptActivity.class, intent).setup().get();
		opt.onPreferenceChange(opt.findPreference("dorvitra_textopt_nochinese"), true);
		Screens.idle();

		AppHost.freshProcess();
		Screens.startMain(app);
		assertEquals(3, MainActivity.textTapSide);
		assertEquals(0x4000, MainActivity.textOptions & 0x4000);
	}

	@Test
	public void aReturningUsersSettingsAreNotMigratedAgain() {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		MainActivity main = Screens.startMain(app); // saves this version as the last one run
		MainActivity.fileFlags2 &= ~0x80; // auto backup off, as its switch leaves it
		MainActivity.savePreferences(main);
		AppHost.freshProcess();
		Screens.startMain(app);
		assertEquals(0, MainActivity.fileFlags2 & 0x80);
	}
}
