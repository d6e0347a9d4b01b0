package my.adbanner;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import app.resources.ViewIds;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image viewer's page-direction prompt sets the paging settings it names, and they are kept. */
@RunWith(RobolectricTestRunner.class)
public class PageDirectionPromptTest {
	@After
	public void tearDown() {
		Images.closeAll();
	}

	@Test
	public void leftHandReversesTapDragAndArrowsAfterARestart() throws Exception {
		Application app = AppHost.prepare();
		Screens.returningUser(app).commit();
		File dir = Images.folder("hand", "h1.png", "h2.png", "h3.png");
		ImageViewActivity a = Images.start(ImageViewActivity.class, new File(dir, "h2.png"));
		ImageViewerTest.menuAction(a, 4);
		// the page order dialog's second choice (ask about the paging direction), then right to left
		Screens.lastDialog().findViewById(ViewIds.option2).performClick();
		ImageViewerTest.pickOption(3);
		// the prompt's left-hand button
		Screens.tap(ViewIds.bg3);
		Images.closeAll();

		AppHost.freshProcess();
		Screens.startMain(app);
		ImageViewActivity b = Images.start(ImageViewActivity.class, new File(dir, "h2.png"));
		long t = SystemClock.uptimeMillis();
		int y = b.viewer.getHeight() / 2;
		b.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		b.viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		Images.idle();
		// the left half turns forward, the drag runs right to left, the arrows are reversed
		assertEquals("h3.png", b.viewer.content.getPageName(b.viewer.pageIndex));
		assertEquals(4, MainActivity.leftRight3);
		assertEquals(1, MainActivity.arrowType >> 8 & 0xff);
	}
}
