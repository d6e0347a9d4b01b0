package my.adbanner;

import static org.junit.Assert.*;

import android.content.Context;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.resources.SettingIds;
import app.resources.ViewIds;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The files tab's View menu: the preview choice's row layout and the file-type filter's labels. */
@RunWith(RobolectricTestRunner.class)
public class FilesViewSetupTest {
	/** A returning user on the files tab, in a folder with a text, an image and a file of no known type. */
	static MainActivity filesTab() throws Exception {
		Context c = AppHost.prepare();
		for (String n : new String[] {"a.txt", "b.png", "c.xyz"}) FileOpsTest.write(new File(FileOpsTest.dir("view"), n), "x");
		Screens.returningUser(c).putString("mydir", FileOpsTest.dir("view").getPath()).putInt("recentfile2", 0).commit();
		MainActivity a = Screens.startMain(c);
		Screens.waitFor(() -> FileOpsTest.rows().contains("b.png"));
		return a;
	}

	@Test
	public void tilesAndListChangeTheRowsAtOnce() throws Exception {
		MainActivity a = filesTab();
		RecyclerView list = FileOpsTest.files().recyclerView;
		a.changeView(null); // the tiles are the first start's choice
		Screens.tapRow(2); // Preview
		Screens.tapRow(0); // List
		assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
		a.changeView(null);
		Screens.tapRow(2);
		Screens.tapRow(1); // Tiles
		Screens.tap(ViewIds.bg3);
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void fileTypeLabelsFilterTheTypeTheyName() throws Exception {
		MainActivity a = filesTab();
		List<String> labels = Arrays.asList(a.getResources().getStringArray(SettingIds.file_ext));
		a.changeView(null);
		Screens.tapRow(1); // File types
		Screens.tapRow(labels.indexOf("Images (jpg, png, gif, webp)"));
		Screens.tapRow(labels.indexOf("Other files"));
		Screens.tap(ViewIds.bg3);
		Screens.waitFor(() -> FileOpsTest.rows().equals(List.of("a.txt", "c.xyz")));
	}
}
