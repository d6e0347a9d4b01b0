// A stand-in for the platform PDF renderer (android.graphics.pdf.PdfRenderer) on the host: PDFBox reads and draws the pages.
package my.adbanner;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The renderer reads the whole file behind the descriptor it is given; a file that needs a password throws SecurityException,
 * one that is no PDF IOException, as on a device. A page's size is its crop box in points (turned by the page's rotation), and
 * render() draws the page over the bitmap's pixels through the transform (page points to bitmap pixels; none: the page
 * stretched over the clip), inside the clip (none: the whole bitmap). Registered in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	@RealObject private PdfRenderer real;
	private ParcelFileDescriptor input;
	private PDDocument document;
	private PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		// not closed: the descriptor stays open until close(), as the platform's renderer owns it
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		in.getChannel().position(0);
		try {
			document = Loader.loadPDF(in.readAllBytes());
		} catch (InvalidPasswordException e) {
			throw new SecurityException(e.getMessage());
		}
		renderer = new PDFRenderer(document);
		this.input = input;
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
		try {
			document.close();
			input.close();
		} catch (IOException e) {
			// closed already
		}
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer owner;
		private int index;
		private PDPage page;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			this.owner = Shadow.extract(renderer);
			this.index = index;
			this.page = owner.document.getPage(index);
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		private boolean turned() {
			return page.getRotation() % 180 != 0;
		}

		@Implementation
		protected int getWidth() {
			return (int) (turned() ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
		}

		@Implementation
		protected int getHeight() {
			return (int) (turned() ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			int w = destination.getWidth(), h = destination.getHeight();
			Rect clip = destClip != null ? destClip : new Rect(0, 0, w, h);
			if (transform == null) {
				transform = new Matrix();
				transform.setScale(clip.width() / (float) getWidth(), clip.height() / (float) getHeight());
				transform.postTranslate(clip.left, clip.top);
			}
			float[] m = new float[9];
			transform.getValues(m);
			BufferedImage drawn = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = drawn.createGraphics();
			g.setClip(clip.left, clip.top, clip.width(), clip.height());
			g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
			g.setBackground(new Color(0, 0, 0, 0));
			try {
				owner.renderer.renderPageToGraphics(index, g);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			} finally {
				g.dispose();
			}
			int[] pixels = new int[w * h];
			destination.getPixels(pixels, 0, w, 0, 0, w, h);
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			out.setRGB(0, 0, w, h, pixels, 0, w);
			Graphics2D over = out.createGraphics();
			over.setComposite(AlphaComposite.SrcOver);
			over.drawImage(drawn, 0, 0, null);
			over.dispose();
			out.getRGB(0, 0, w, h, pixels, 0, w);
			destination.setPixels(pixels, 0, w, 0, 0, w, h);
		}

		@Implementation
		protected void close() {
		}
	}
}
