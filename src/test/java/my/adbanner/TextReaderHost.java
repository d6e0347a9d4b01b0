package my.adbanner;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Opens the text reader as MainActivity.startTextViewer does and surfaces the app's error reports. */
final class TextReaderHost {
	static ActivityController<TextViewActivity> controller;

	static File write(String name, byte[] data) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** A minimal EPUB 2: container.xml, an OPF with one spine item, an NCX and one XHTML chapter. */
	static byte[] epub(String title, String chapter, String body) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bytes)) {
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>A. Writer</dc:creator><dc:identifier id=\"id\">x1</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
					+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>");
			put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle>"
					+ "<navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>" + chapter + "</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint></navMap></ncx>");
			put(z, "OEBPS/text/c1.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapter + "</title></head><body><h1>" + chapter + "</h1>" + body + "</body></html>");
		}
		return bytes.toByteArray();
	}

	private static void put(java.util.zip.ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new java.util.zip.ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/** The intent of MainActivity.startTextViewer. */
	static Intent intent(Class<?> cls, File file, String start) {
		Intent ins = new Intent(RuntimeEnvironment.getApplication(), cls);
		ins.setFlags(67174400);
		ins.putExtra("file", file);
		ins.putExtra("start", start);
		ins.putExtra("fromMain", true);
		ins.putExtra("next", false);
		ins.putExtra("autonext", 0);
		ins.putExtra("archive", file.getName().endsWith(".zip"));
		ins.putExtra("edit", false);
		ins.putExtra("width", 320);
		return ins;
	}

	static TextViewActivity open(File file, String start) {
		controller = Robolectric.buildActivity(TextViewActivity.class, intent(TextViewActivity.class, file, start)).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		ShadowLooper.idleMainLooper();
		noErrorReport();
	}

	/** Pumps the main looper until the condition holds (background work runs on real threads), at most 10 s. */
	static void waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		noErrorReport();
		assertTrue(done.getAsBoolean());
	}

	/** Draws frames as the screen would until the page turn has finished. */
	static void frames(TextPageView v) {
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 200; i++) {
			v.draw(c);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (!v.animating && v.pageTurnState != 3) break;
		}
		noErrorReport();
	}

	/** The laid-out lines of the page shown. */
	static java.util.List<String> pageText(TextPageView v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = v.firstLine; i < Math.min(v.firstLine + v.linesPerPage, v.book2.getCount()); i++) out.add(v.book2.getPage(i));
		return out;
	}

	/** The app reports a caught fault through AppUtils.sendErrorReport: fail with its text. */
	static void noErrorReport() {
		for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				CharSequence t = Shadows.shadowOf((AlertDialog) d).getTitle();
				if (t != null && t.toString().equals(RuntimeEnvironment.getApplication().getString(app.resources.ResourceIds.senderror))) {
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					ShadowLooper.idleMainLooper();
					Intent sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					while (sent != null && !Intent.ACTION_CHOOSER.equals(sent.getAction())) sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					String text = sent == null ? "?" : ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
					fail("error report: " + text.substring(text.indexOf("\n\n", text.indexOf("App Version")) + 2));
				}
			}
		}
	}
}
