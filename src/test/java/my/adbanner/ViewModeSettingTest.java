package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import app.resources.SettingIds;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings > View mode: each choice opens the viewer it names for a picture tapped in the files page. */
@RunWith(RobolectricTestRunner.class)
public class ViewModeSettingTest {
	@After
	public void tearDown() {
		Images.closeAll();
	}

	@Test
	public void eachViewModeOpensTheViewerItNames() throws Exception {
		Application app = AppHost.prepare();
		File dir = Images.folder("modes", "p.png");
		Screens.returningUser(app).putString("mydir", dir.getPath()).commit();
		MainActivity main = Screens.startMain(app);
		Screens.waitFor(() -> FileOpsTest.rows().contains("p.png"));
		PrefActivity settings = Images.build(PrefActivity.class, new Intent(app, PrefActivity.class)).setup().get();
		String[] labels = app.getResources().getStringArray(SettingIds.ani2);
		// Page by page, Vertical scroll, Horizontal scroll
		Class<?>[] viewers = {ImageViewActivity.class, ImageRecycleViewActivity.class, ImageRecycleViewHorizontal.class};
		for (int i = 0; i < viewers.length; i++) {
			Screens.tapPreference(settings, "dorvitra_ani2");
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
			Screens.idle();
			FileOpsTest.row("p.png").performClick();
			Screens.waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
			assertEquals(labels[i], viewers[i].getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
