package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A setting changed in its screen reaches the field the rest of the app reads and the saved preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJoinTest {
	@Test
	public void imageViewerTypeChosenInSettingsPicksTheViewerAndIsSaved() {
		Application app = AppHost.prepare();
		PrefActivity screen = Robolectric.buildActivity(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		Preference viewerType = screen.findPreference("dorvitra_ani2");
		screen.onPreferenceChange(viewerType, "2");
		ShadowLooper.idleMainLooper();
		// MainActivity.openViewer and ImageViewLauncher open the horizontal list for a low byte of 2.
		assertEquals(2, MainActivity.ani2 & 0xff);
		MainActivity.loadPreferences(app.getSharedPreferences("guelga-pref", 0));
		assertEquals(2, MainActivity.ani2 & 0xff);
	}
}
