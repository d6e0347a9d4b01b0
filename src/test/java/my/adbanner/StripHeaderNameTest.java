package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The horizontal image strip's header names the archive, or its page once the image options' page-name switch is on. */
@RunWith(RobolectricTestRunner.class)
public class StripHeaderNameTest {
	@After
	public void tearDown() {
		Images.closeAll();
	}

	@Test
	public void pageNameSwitchPutsThePageInTheHeader() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).putInt("guide", 256 | 0x400000 | 3 << 24).commit(); // the strip's tutorial was seen
		File cbz = Images.zip("strip.cbz", "p1.png", "p2.png");
		assertEquals("strip.cbz", header(cbz));
		ImageOptActivity opt = Robolectric.buildActivity(ImageOptActivity.class, new Intent(app, ImageOptActivity.class)).setup().get();
		opt.onPreferenceChange(opt.findPreference("dorvitra_imageopt_showinner"), true);
		assertEquals("p1.png", header(cbz));
	}

	/** The header's name once the strip has opened the archive and got the window focus. */
	private static String header(File cbz) {
		ImageRecycleViewHorizontal a = Images.build(ImageRecycleViewHorizontal.class, Images.intent(ImageRecycleViewHorizontal.class, cbz)).setup().windowFocusChanged(true).get();
		Images.idle();
		String name = a.fileView.getText().toString();
		Images.closeAll();
		return name;
	}
}
