package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.resources.SettingIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The "Opening an image file" choices give the bits the remote picture prompt (OpenListRunnable) reads from fileopt2. */
@RunWith(RobolectricTestRunner.class)
public class ImageFileSettingTest {
	@Test
	public void eachChoiceGivesItsBit() throws Exception {
		Context c = AppHost.prepare();
		Screens.returningUser(c).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<FileOpt2Activity> options = MoreScreensTest.openOptions(main, "dorvitra_fileopt2", FileOpt2Activity.class);
		String[] labels = c.getResources().getStringArray(SettingIds.fileopt2image);
		// folder as a book: all pictures without asking; only this picture; ask each time; fast open
		int[] bits = {4, 2, 0, 0x400};
		for (int i = 0; i < bits.length; i++) {
			Screens.tapPreference(options.get(), "dorvitra_fileopt2_imagefile");
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
			Screens.idle();
			assertEquals(labels[i], bits[i], MoreScreensTest.prefs(c).getInt("fileopt2", 0) & 0x406);
		}
	}
}
