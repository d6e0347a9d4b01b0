/*
 * Tests the page rules the image viewers rely on by using BitmapDocument directly: which zip
 * entries become pages and in what order, how a ContentSource.PageListener pairs pages into
 * spreads as it steps, and which sample size a region decode picks. Each test starts with
 * MainActivity's three static option fields cleared, because fileFlags2 at least changes the page
 * order.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the viewers rest on: page order, spread pairing, sample size. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
	Activity activity;

	@Before
	public void setUp() {
		AppHost.prepare();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MainActivity.fileFlags2 = 0;
		MainActivity.optionFlags = 0;
		MainActivity.imageOptions = 0;
	}

	static List<String> pages(ContentSource doc) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < doc.size(); i++) out.add(doc.getPageName(doc.get(i)));
		return out;
	}

	@Test
	public void archivePagesFollowTheFileListNameOrder() throws Exception {
		// There are five entries but only four expected pages, because notes.txt is not a picture.
		// Capitals sort first and the numbers compare by value, so Page1 comes before Page10.
		File zip = Images.zip("order.zip", "Page10.png", "page2.png", "page 3.png", "Page1.png", "notes.txt");
		assertEquals(List.of("Page1.png", "Page10.png", "page2.png", "page 3.png"), pages(new BitmapDocument(zip, activity)));
		// the file list's "ignore case" sort option (AppUtils.compareNames), which the structure screen counts by too
		MainActivity.fileFlags2 = 0x2000;
		// With case ignored, the four names order by their number alone: 1, 2, 3, 10.
		assertEquals(List.of("Page1.png", "page2.png", "page 3.png", "Page10.png"), pages(new BitmapDocument(zip, activity)));
	}

	/**
	 * Direction 0 lays out the current page again, starting from page 0 when nothing is shown yet.
	 * drawRegion on a 100 by 100 area then fills firstPage, secondPage and paired for the given
	 * order.
	 */
	static String step(BitmapDocument doc, ContentSource.PageListener pl, int order, int direction) {
		pl.move(direction, pl.firstPage == null ? doc.get(0) : pl.firstPage);
		doc.drawRegion(pl, 100, 100, order);
		return pl.paired ? doc.getPageName(pl.firstPage) + "+" + doc.getPageName(pl.secondPage) : doc.getPageName(pl.firstPage);
	}

	@Test
	public void spreadsPairPagesByTheChosenOrderAndStopAtBothEnds() throws Exception {
		BitmapDocument doc = new BitmapDocument(Images.zip("pairs.zip", "1.png", "2.png", "3.png", "4.png"), activity);
		ContentSource.PageListener pl = new ContentSource.PageListener();
		List<String> shown = new ArrayList<>();
		// With order -1, page 1 stands alone, then 2+3, then 4 alone. Stepping forward from 4, or
		// back from 1, keeps the same page.
		for (int d : new int[] {0, 1, 1, 1, -1, -1, -1}) shown.add(step(doc, pl, -1, d));
		assertEquals(List.of("1.png", "2.png+3.png", "4.png", "4.png", "2.png+3.png", "1.png", "1.png"), shown);
		pl = new ContentSource.PageListener();
		shown.clear();
		// Order -4 pairs 1 with 2 and 3 with 4, and names the higher page first.
		for (int d : new int[] {0, 1, 1, -1, -1}) shown.add(step(doc, pl, -4, d));
		assertEquals(List.of("2.png+1.png", "4.png+3.png", "4.png+3.png", "2.png+1.png", "2.png+1.png"), shown);
	}

	@Test
	public void decodingHalvesThePageWhileItStillCoversTheView() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "big");
		BitmapDocument doc = new BitmapDocument(Images.png(dir, "big.png", 400, 300), activity);
		// Each case is view width, view height, expected bitmap width and expected sample size for
		// the 400 by 300 page. For 90x70, a quarter (100x75) still covers the view and an eighth
		// would not, so the size is 4. For 201x150, a half (200) is one pixel short, so the size
		// is 1.
		int[][] cases = {{0, 0, 400, 1}, {100, 100, 200, 2}, {200, 150, 200, 2}, {201, 150, 400, 1}, {100, 200, 400, 1}, {90, 70, 100, 4}};
		for (int[] c : cases) {
			ContentSource.ImageItem item = doc.loadRegion(doc.get(0), c[0], c[1], 0);
			assertEquals(c[0] + "x" + c[1], c[2], item.bitmap.getWidth());
			assertEquals(c[3], item.sampleSize);
		}
	}
}
