/*
 * Builds PDFs with PDFBox, each page filled with one solid colour, and checks under Robolectric
 * that the image viewer opens at page one and pages forward, and that the file list's row shows
 * page one and the page count. Because middle() samples a bitmap's centre, a page's colour tells
 * which page is shown. setUp clears the app's static state and tearDown closes whatever Images and
 * PdfDocument still hold, so one test does not leak into the next.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.resources.ViewIds;
import java.io.File;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
	@After
	public void tearDown() {
		Images.closeAll();
		PdfDocument.closeAll();
	}

	@Before
	public void setUp() {
		AppHost.prepare();
		// Statics on MainActivity outlive a test in the same process, so the USB path, its prefix
		// and the crop state are cleared before each test.
		MainActivity.usbPath = MainActivity.usbPathPrefix = null;
		MainActivity.cropState = 0;
	}

	/** A PDF of pages 200x300 points, each filled with one of the colours. */
	static File pdf(String name, java.awt.Color... fills) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			for (java.awt.Color fill : fills) {
				// 200 by 300 points gives every page a 2:3 width-to-height ratio, which the first
				// test checks on the rendered bitmap.
				PDPage page = new PDPage(new PDRectangle(200, 300));
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.setNonStrokingColor(fill);
					s.addRect(0, 0, 200, 300);
					s.fill();
				}
			}
			doc.save(file);
		}
		return file;
	}

	static int middle(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void pdfOpensAtPageOneAndPagesToTwo() throws Exception {
		File file = pdf("docs/three.pdf", java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE);
		ImageViewActivity a = Images.start(ImageViewActivity.class, file);
		assertEquals(3, a.viewer.content.size());
		assertEquals("1 " + a.getString(app.resources.ResourceIds.page), a.viewer.content.getPageName(a.viewer.pageIndex));
		Bitmap shown = a.viewer.result.bitmap;
		// A 2:3 page gives 3 × width = 2 × height, for example 200×300 gives 600 = 600; the delta
		// of 3 allows for rounding in the rendered size.
		assertEquals(3 * shown.getWidth(), 2 * shown.getHeight(), 3);
		assertEquals(Color.RED, middle(shown));
		a.nextButton.performClick();
		// Runs the work the click posted, so that the second page is showing before it is read.
		Images.idle();
		assertEquals("2 " + a.getString(app.resources.ResourceIds.page), a.viewer.content.getPageName(a.viewer.pageIndex));
		assertEquals(Color.GREEN, middle(a.viewer.result.bitmap));
	}

	/** The files page in the preview size with details (3): a PDF's row shows its first page and its page count. */
	@Test
	public void fileListShowsPageOneOfAPdf() throws Exception {
		File file = pdf("pdfs/three.pdf", java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE);
		android.app.Application c = AppHost.prepare();
		Screens.returningUser(c).putString("mydir", file.getParent()).putInt("sort", 0x03000006).commit();
		Screens.startMain(c);
		Screens.waitFor(() -> FileOpsTest.rows().contains("three.pdf"));
		View row = FileOpsTest.row("three.pdf");
		TextView label = row.findViewById(ViewIds.label2);
		Screens.waitFor(() -> label.getText().toString().endsWith("\n" + c.getString(app.resources.ResourceIds.pagecount) + ":3"));
		// A red centre in the row's icon shows that its thumbnail is page one, not a later page.
		assertEquals(Color.RED, middle(((BitmapDrawable) ((ImageView) row.findViewById(ViewIds.icon)).getDrawable()).getBitmap()));
	}
}
