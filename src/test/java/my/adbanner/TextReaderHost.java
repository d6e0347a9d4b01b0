/*
 * Helpers for the text-reader tests. They write files to external storage, build EPUB and zip
 * bytes, make the intent that opens the reader, and start activities through Robolectric
 * controllers. They also pump the main looper while the app's background threads run in real time,
 * draw frames until a page turn ends, and read the laid-out lines of the page shown. idle, waitFor
 * and frames all end in noErrorReport, which turns the app's error-report dialog into a test
 * failure that carries the report text. open() keeps its controller in a static field that tests
 * use later for focus and lifecycle calls.
 */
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
	/**
	 * The controller of the reader opened last by open(). Each open replaces it, and tests call
	 * windowFocusChanged, pause and destroy on it.
	 */
	static ActivityController<TextViewActivity> controller;

	static File write(String name, byte[] data) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// Creates missing folders so names with a path work; an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/** A minimal EPUB 2: container.xml, an OPF whose spine lists the chapters in order, an NCX, one XHTML file a chapter (name, body pairs). */
	static byte[] epub(String title, String... chapters) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bytes)) {
			// The mimetype entry is written first, ahead of the container and package files.
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			// Arguments are taken in pairs, so an odd count throws ArrayIndexOutOfBoundsException
			// on the last body. For ("One", "<p>a</p>", "Two", "<p>b</p>"), ids are c0 and c1, in
			// text/c0.xhtml and text/c1.xhtml.
			for (int i = 0; i < chapters.length; i += 2) {
				String id = "c" + i / 2;
				items.append("<item id=\"").append(id).append("\" href=\"text/").append(id).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"").append(id).append("\"/>");
				nav.append("<navPoint id=\"n").append(id).append("\"><navLabel><text>").append(chapters[i]).append("</text></navLabel><content src=\"text/").append(id).append(".xhtml\"/></navPoint>");
				// Title and body go in unescaped, so a body can carry XHTML markup and a title
				// must not contain '<' or '&'.
				put(z, "OEBPS/text/" + id + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + chapters[i] + "</title></head><body><h1>"
						+ chapters[i] + "</h1>" + chapters[i + 1] + "</body></html>");
			}
			// Written after the loop because the manifest and spine need every chapter's item.
			put(z, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">x1</dc:identifier></metadata>"
					+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		}
		// Read only after try-with-resources has closed the stream, which writes the zip's central
		// directory; bytes taken earlier would not be a complete archive.
		return bytes.toByteArray();
	}

	/** A zip archive of text files (name, text pairs). */
	static byte[] zip(String... entries) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) put(z, entries[i], entries[i + 1]);
		}
		return bytes.toByteArray();
	}

	/**
	 * Line i reads "Line number i of the story.", counting from 0, so a shown line tells which
	 * line of the book it is.
	 */
	static String story(int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) sb.append("Line number ").append(i).append(" of the story.\n");
		return sb.toString();
	}

	/** Starts the activity the intent names, as the system does for the caller. */
	static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> start(Intent next, Class<T> cls) {
		assertNotNull(next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before the looper is pumped.
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		idle();
		return c;
	}

	/**
	 * Removes the intent it returns from the activity's queue, and returns null when nothing was
	 * started.
	 */
	static Intent next(android.app.Activity a) {
		return Shadows.shadowOf(a).getNextStartedActivity();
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

	/**
	 * Ten rounds advance the looper clock by 20 ms and sleep 20 ms of real time. Background
	 * threads get about 200 ms to post results, and looper delays keep pace with them.
	 */
	static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		ShadowLooper.idleMainLooper();
		noErrorReport();
	}

	/** Pumps the main looper (its clock keeping pace) until the condition holds (background work runs on real threads), at most 10 s. */
	static void waitFor(java.util.function.BooleanSupplier done) {
		// 500 rounds of 20 ms make the 10 s limit. The condition is checked before each round, so
		// a condition already true costs nothing.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		// A reported fault fails here with its text rather than as a bare false condition.
		noErrorReport();
		assertTrue(done.getAsBoolean());
	}

	/** Draws frames as the screen would until the page turn has finished. */
	static void frames(TextPageView v) {
		// Bitmap.createBitmap rejects a zero size, so a view not yet laid out still gets a 1 by 1
		// canvas.
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		// At most 200 frames of 100 ms looper time each. The loop stops after the first drawn
		// frame that leaves animating false.
		for (int i = 0; i < 200; i++) {
			v.draw(c);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (!v.animating) break;
		}
		noErrorReport();
	}

	/** The laid-out lines of the page shown. */
	static java.util.List<String> pageText(TextPageView v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		// Stops at the book's line count, so a last page can be short: firstLine 48, 10 lines a
		// page and 50 lines give two strings.
		for (int i = v.firstLine; i < Math.min(v.firstLine + v.linesPerPage, v.book2.getCount()); i++) out.add(v.book2.getPage(i));
		return out;
	}

	/** The first view of the class under root. */
	static <T extends android.view.View> T find(android.view.View root, Class<T> cls) {
		// Depth first, root before its children, so the first match in tree order wins.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) root).getChildAt(i), cls);
				if (t != null) return t;
			}
		return null;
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
					// The message keeps what follows the first blank line after "App Version".
					// With no chooser the text is "?", which has no blank line: indexOf gives -1,
					// plus 2 makes 1, and "?".substring(1) is empty.
					fail("error report: " + text.substring(text.indexOf("\n\n", text.indexOf("App Version")) + 2));
				}
			}
		}
	}
}
