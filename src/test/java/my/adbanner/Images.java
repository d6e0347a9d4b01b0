/*
 * Builds test fixtures under Android's external storage directory: folders of solid-red PNG or
 * JPEG pages, and zip, 7z and RAR archives whose entries are such pages, text, or a nested zip,
 * all encoded through write(). It also drives viewer activities under Robolectric. intent()
 * mirrors the launch intent. build() records each controller in a static list that closeAll()
 * pauses, stops, destroys and empties, so closeAll() must run between tests. start() builds a
 * viewer, idles and checks for an error report. idleUntil() is the shared wait loop that idle(),
 * rowShowsImage() and pinch() rest on.
 */
package my.adbanner;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

/** Test images, folders and archives under external storage, and the viewers started as MainActivity.openViewer starts them. */
final class Images {
	/**
	 * Image widths grow by 10 per file (40, 50, 60 ...) at height 60, so pages differ in size. The
	 * mkdirs result is ignored, so an existing folder is reused and same-named files are
	 * overwritten.
	 */
	static File folder(String name, String... files) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		int i = 0;
		for (String f : files) {
			try (OutputStream out = new FileOutputStream(new File(dir, f))) {
				write(out, f, 40 + 10 * i++, 60);
			}
		}
		return dir;
	}

	/**
	 * Every entry, whatever its name, is a 30x30 red image, kept in memory. zip() and rar() use it
	 * as the nested archive, with entries i2.png then i1.png in that order.
	 */
	static byte[] zipBytes(String... entries) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
			for (String e : entries) {
				out.putNextEntry(new java.util.zip.ZipEntry(e));
				write(out, e, 30, 30);
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Unlike write(), the bitmap is not painted before it is saved at the requested size.
	 */
	static File png(File dir, String name, int w, int h) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * The parent may be nested, so it is created first. Widths grow only across image entries: for
	 * a.png, b.txt, c.png the pages are 40 and 50 wide, and b.txt holds the bytes "text".
	 */
	static File zip(String name, String... entries) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(file))) {
			int i = 0;
			for (String e : entries) {
				out.putNextEntry(new java.util.zip.ZipEntry(e));
				if (e.endsWith(".zip")) out.write(zipBytes("i2.png", "i1.png"));
				else if (!AppUtils.isImageExtension(AppUtils.getFileExtension(e))) out.write("text".getBytes());
				else write(out, e, 40 + 10 * i++, 60);
				out.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Each entry's content is assembled in a buffer, then written as one archive entry. There is
	 * no nested-archive case, and the parent folder is not created, so name must sit in an
	 * existing directory.
	 */
	static File sevenZ(String name, String... entries) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (org.apache.commons.compress.archivers.sevenz.SevenZOutputFile out = new org.apache.commons.compress.archivers.sevenz.SevenZOutputFile(file)) {
			int i = 0;
			for (String e : entries) {
				java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				if (AppUtils.isImageExtension(AppUtils.getFileExtension(e))) write(bytes, e, 40 + 10 * i++, 60);
				else bytes.write("text".getBytes());
				org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry entry = new org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry();
				entry.setName(e);
				out.putArchiveEntry(entry);
				out.write(bytes.toByteArray());
				out.closeArchiveEntry();
			}
		}
		return file;
	}

	/** A RAR 4.x archive of STORED entries (images and an inner zip as in zip(), other names the line "Text of NAME."), built after RARLAB's format description. */
	static File rar(String name, String... entries) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Fixed seven-byte signature that opens the archive.
			out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
			// Main archive header, type 0x73, no flags, with six zero bytes as its body.
			out.write(rarBlock(0x73, 0, new byte[6], 0));
			int i = 0;
			for (String e : entries) {
				java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
				if (e.endsWith(".zip")) data.write(zipBytes("i2.png", "i1.png"));
				else if (AppUtils.isImageExtension(AppUtils.getFileExtension(e))) write(data, e, 40 + 10 * i++, 60);
				else data.write(("Text of " + e + ".\n").getBytes());
				// RAR paths use backslashes, so entry folders are converted before the name is
				// encoded.
				byte[] fname = e.replace('/', '\\').getBytes("US-ASCII");
				// The method is store, so packed and unpacked sizes are both data.size() and the
				// CRC is taken over the raw bytes.
				java.util.zip.CRC32 crc = new java.util.zip.CRC32();
				crc.update(data.toByteArray());
				// Fixed part is 4+1+4+4+1+1+2+4 = 21 bytes, followed by the name.
				java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(21 + fname.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				// UNP_SIZE, HOST_OS (2 = Win32), FILE_CRC, FTIME (DOS 2024-05-17 12:30:00), UNP_VER 29, METHOD 0x30 (store), NAME_SIZE, ATTR (archive)
				h.putInt(data.size()).put((byte) 2).putInt((int) crc.getValue()).putInt((44 << 25) | (5 << 21) | (17 << 16) | (12 << 11) | (30 << 5))
						.put((byte) 29).put((byte) 0x30).putShort((short) fname.length).putInt(0x20).put(fname);
				// Flag 0x8000 makes rarBlock insert the packed size before the header body. The
				// entry's raw bytes follow directly after the block.
				out.write(rarBlock(0x74, 0x8000, h.array(), data.size()));
				data.writeTo(out);
			}
			// End-of-archive block, type 0x7b, with an empty body, so it is 7 bytes long.
			out.write(rarBlock(0x7b, 0x4000, new byte[0], 0));
		}
		return file;
	}

	/** One block: HEAD_CRC (low 16 bits of the CRC32 from HEAD_TYPE on), HEAD_TYPE, HEAD_FLAGS, HEAD_SIZE, then with flag 0x8000 the ADD_SIZE (PACK_SIZE) and the rest. */
	private static byte[] rarBlock(int type, int flags, byte[] rest, int addSize) {
		boolean add = (flags & 0x8000) != 0;
		// Size is 7 base bytes, plus 4 when a packed size is carried, plus the body. For example,
		// a file header for a.png holds 21 + 5 body bytes, giving 37.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(7 + (add ? 4 : 0) + rest.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The first two bytes are left for HEAD_CRC, which can only be filled once everything
		// after it is written.
		b.position(2);
		// HEAD_SIZE is the whole capacity, so it counts the CRC bytes, ADD_SIZE and the body too.
		b.put((byte) type).putShort((short) flags).putShort((short) b.capacity());
		if (add) b.putInt(addSize);
		b.put(rest);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		// The short cast keeps only the low 16 bits of the CRC.
		crc.update(b.array(), 2, b.capacity() - 2);
		b.putShort(0, (short) crc.getValue());
		return b.array();
	}

	/** A two-finger pinch on v from a finger gap of 2*from px to 2*to px. */
	static void pinch(android.view.View v, float from, float to) {
		// All events share down time t. Each step's event time is 20 ms later, and the final
		// ACTION_UP comes 10 ms after the pointer-up.
		long t = android.os.SystemClock.uptimeMillis();
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new android.view.MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
		}
		for (int step = 0; step <= 12; step++) {
			// Step 0 uses from, steps 1 to 10 move linearly to to, and steps 11 and 12 hold there.
			// For example, from 50 to 150 gives 60 at step 1 and 150 from step 10 on.
			float d = step == 0 ? from : from + (to - from) * Math.min(step, 10) / 10f;
			android.view.MotionEvent.PointerCoords[] c = new android.view.MotionEvent.PointerCoords[2];
			for (int i = 0; i < 2; i++) {
				c[i] = new android.view.MotionEvent.PointerCoords();
				c[i].x = cx + (i == 0 ? -d : d);
				c[i].y = cy;
				c[i].pressure = 1;
				c[i].size = 1;
			}
			// Step 0 puts the second pointer (index 1) down and step 12 lifts it. Every step
			// between is a move carrying both pointers.
			int action = step == 0 ? android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: step == 12 ? android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: android.view.MotionEvent.ACTION_MOVE;
			// The first finger goes down alone, with a pointer count of 1, before the second
			// joins.
			if (step == 0) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * step, action, 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
			// After the second finger lifts, the first one's ACTION_UP closes the gesture.
			if (step == 12) v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * step + 10, android.view.MotionEvent.ACTION_UP, 1, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
	}

	/** Whether the row at position of a continuous viewer shows a decoded page, within a few seconds. */
	static boolean rowShowsImage(androidx.recyclerview.widget.RecyclerView rv, int position) {
		// The holder is null until the row is laid out, so this polls. It succeeds only when the
		// image view holds a BitmapDrawable with a non-null bitmap.
		return idleUntil(() -> {
			androidx.recyclerview.widget.RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
			android.widget.ImageView img = h == null ? null : h.itemView.findViewById(app.resources.ViewIds.img);
			return img != null && img.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
					&& ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap() != null;
		});
	}

	/**
	 * Names ending .png become PNG and any other name becomes JPEG at quality 90, so "a.jpg" and
	 * "a.gif" both get JPEG bytes.
	 */
	static void write(OutputStream out, String name, int w, int h) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.RED);
		b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
	}

	/** Runs the main looper while background threads work, until done() holds or about 10 s pass. */
	static boolean idleUntil(java.util.function.BooleanSupplier done) {
		// 500 rounds of idle plus a 20 ms sleep give roughly 10 s. done is checked after each
		// idle, so a condition that already holds returns without sleeping.
		for (int i = 0; i < 500; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, reported as not done.
				return false;
			}
		}
		return false;
	}

	static void idle() {
		// A one-element array serves as the lambda's counter. done first holds on the sixth check,
		// giving six idle passes with five 20 ms sleeps.
		int[] n = {0};
		idleUntil(() -> ++n[0] > 5);
	}

	/** The intent MainActivity.openViewer builds for a file opened from the file list. */
	static Intent intent(Class<? extends Activity> viewer, File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", file);
		// The cast picks the String overload, so the extra is present with a null value.
		intent.putExtra("start", (String) null);
		intent.putExtra("fromMain", true);
		intent.putExtra("width", 480);
		intent.putExtra("dcim", false);
		intent.putExtra("next", false);
		intent.putExtra("autonext", 0);
		return intent;
	}

	/**
	 * Shared by every test; entries stay until closeAll() empties the list.
	 */
	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> built = new java.util.ArrayList<>();

	/** Robolectric.buildActivity, remembered so that closeAll() ends the activity and the threads it runs. */
	static <T extends Activity> org.robolectric.android.controller.ActivityController<T> build(Class<T> type, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
		built.add(c);
		return c;
	}

	static void closeAll() {
		for (org.robolectric.android.controller.ActivityController<?> c : built) {
			try {
				// A controller the test already ended throws here. That is ignored so the
				// remaining controllers still close.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already destroyed by the test
			}
		}
		built.clear();
	}

	static <T extends Activity> T start(Class<T> viewer, File file) {
		// setup() runs create, start and resume. idle() then lets posted work run before any error
		// dialog is looked for.
		T a = build(viewer, intent(viewer, file)).setup().get();
		idle();
		noErrorReport();
		return a;
	}

	/** Fails with the stack trace when the app has put up its error-report dialog (AppUtils.sendErrorReport). */
	static void noErrorReport() {
		String send = RuntimeEnvironment.getApplication().getString(app.resources.ResourceIds.send);
		for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (!(shown instanceof android.app.AlertDialog) || !shown.isShowing()) continue;
			android.widget.Button b = ((android.app.AlertDialog) shown).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
			// The report dialog is recognised by its positive button's text matching the send
			// string.
			if (b == null || !send.equals(b.getText().toString())) continue;
			// Clicking send starts a chooser whose wrapped intent carries the report text, which
			// becomes the failure message. Without it the message is just "error report".
			b.performClick();
			Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent mail = chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			fail(mail == null ? "error report" : mail.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
