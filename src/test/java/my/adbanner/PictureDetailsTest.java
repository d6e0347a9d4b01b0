/*
 * Creates a 400×600 PNG and opens the files page on its folder in the preview size with details,
 * then checks that the row's detail line ends with the picture's real pixel size.
 */
package my.adbanner;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The files page's details under a picture's preview give the picture's own size, not the preview's. */
@RunWith(RobolectricTestRunner.class)
public class PictureDetailsTest {
	@Test
	public void previewDetailsShowThePicturesOwnSize() throws Exception {
		Application c = AppHost.prepare();
		File png = Images.png(Images.folder("sizes"), "big.png", 400, 600);
		// the preview size with details (3)
		Screens.returningUser(c).putString("mydir", png.getParent()).putInt("sort", 0x03000006).commit();
		Screens.startMain(c);
		Screens.waitFor(() -> FileOpsTest.rows().contains("big.png"));
		TextView label = FileOpsTest.row("big.png").findViewById(ViewIds.label2);
		// The detail reads the lowercased reslvl string, a colon, then width x height, for example
		// ending in a newline then that prefix and 400x600.
		String size = c.getString(ResourceIds.reslvl).toLowerCase() + ":";
		Screens.waitFor(() -> label.getText().toString().contains(size));
		assertTrue(label.getText().toString(), label.getText().toString().endsWith("\n" + size + "400x600"));
	}
}
