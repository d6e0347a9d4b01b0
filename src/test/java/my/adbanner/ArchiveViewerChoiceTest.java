package my.adbanner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.ResourceIds;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The viewer chosen for archives in the file options is the one a tap on an archive opens, whatever the Colors screen's box says. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerChoiceTest {
	@After
	public void tearDown() {
		Images.closeAll();
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void imageViewerChoiceHoldsAfterTheNavigationBarBoxIsTicked() throws Exception {
		Context c = AppHost.prepare();
		File zip = Images.zip("archives/pics.zip", "1.png", "2.png");
		Screens.returningUser(c).putString("mydir", zip.getParent()).putInt("showlast", 1).commit();
		MainActivity main = Screens.startMain(c);
		ActivityController<FileOptActivity> options = MoreScreensTest.openOptions(main, "dorvitra_fileopt", FileOptActivity.class);
		options.get().onPreferenceChange(options.get().findPreference("dorvitra_fileopt_selectviewer2"), "0"); // the image viewer
		options.pause().stop().destroy();
		// the Colors screen, from the menu: tick the navigation bar box and confirm
		main.showOpt(null);
		V14MenuActivity menu = Screens.follow(main, V14MenuActivity.class);
		Screens.tapText(menu, ResourceIds.colorsettings);
		Screens.returnResult(main, menu);
		InitSettings colors = Screens.follow(main, InitSettings.class);
		colors.naviCheckBox.performClick();
		colors.confirm(null);
		Screens.returnResult(main, colors);

		MainActivity again = Screens.startMain(c);
		Screens.waitFor(() -> MainActivity.fileListFragment != null && MainActivity.fileListFragment.getFiles().size() == 1);
		RecyclerView list = ((FilesystemFragmentV21) MainActivity.fileListFragment).recyclerView;
		for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), "pics.zip")) list.getChildAt(i).performClick();
		Screens.waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
		Intent next = Shadows.shadowOf(again).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
	}
}
