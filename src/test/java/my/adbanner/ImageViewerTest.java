package my.adbanner;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void singlePageViewerOpensImageAndPagesToNext() throws Exception {
		File dir = Images.folder("pics", "p2.png", "p10.jpg", "p1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "p1.png"));
		assertEquals("p1.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertNotNull(a.viewer.result.bitmap);
		assertEquals(60, a.viewer.result.bitmap.getWidth());
		a.nextButton.performClick();
		Images.idle();
		assertEquals("p2.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(40, a.viewer.result.bitmap.getWidth());
	}

	@Test
	public void zipArchivePagesInNaturalOrder() throws Exception {
		File cbz = Images.zip("book.cbz", "img/10.png", "img/2.jpg", "img/1.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, cbz);
		assertEquals(3, a.viewer.content.size());
		assertEquals("img/1.png", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertNotNull(a.viewer.result.bitmap);
		a.nextButton.performClick();
		Images.idle();
		assertEquals("img/2.jpg", a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(50, a.viewer.result.bitmap.getWidth());
	}

	@Test
	public void verticalViewerOpensFolderAndScrolls() throws Exception {
		File dir = Images.folder("vert", "a1.png", "a2.png", "a3.png", "a4.png");
		ImageRecycleViewActivity a = Images.start(ImageRecycleViewActivity.class, new File(dir, "a1.png"));
		assertEquals(4, a.recyclerView.getAdapter().getItemCount());
		assertTrue(Images.rowShowsImage(a.recyclerView, 0));
		a.setSelection(2, 0);
		Images.idle();
		assertEquals(2, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 2));
	}

	@Test
	public void horizontalViewerOpensFolderAndPages() throws Exception {
		File dir = Images.folder("horiz", "b1.png", "b2.png", "b3.png");
		ImageRecycleViewHorizontal a = Images.start(ImageRecycleViewHorizontal.class, new File(dir, "b2.png"));
		assertEquals(3, a.recyclerView.getAdapter().getItemCount());
		assertEquals(1, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 1));
		a.setSelection(2, 0);
		Images.idle();
		assertEquals(2, a.getCurrentPosition());
		assertTrue(Images.rowShowsImage(a.recyclerView, 2));
	}
}
