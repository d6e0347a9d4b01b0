package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The pages of a folder of images (in natural name order, with subfolders when asked) or of the
 * image entries of a zip/cbz, rar/cbr or 7z/cb7 archive. The statics hold the decoder, the bitmap
 * pool the viewers share, and the slot filling for the spread modes.
 */
public class BitmapDocument implements ContentSource {

	/**
	 * One page to decode. get() gives an InputStream (type 0), a byte[] of size() valid bytes
	 * (type 1) or a File (type 3). getArchive() is the object to lock while a stream is read.
	 */
	public static abstract class PageItem {
		public abstract int size();
		public abstract Object get();
		public abstract String getName();
		public abstract String getExtension();
		public abstract int getType();
		public abstract Object getArchive();
	}

	/** Buffers handed back by readers, reused to read streamed entries. */
	static final List<SoftReference<byte[]>> streamCache = Collections.synchronizedList(new ArrayList<SoftReference<byte[]>>());
	/** 0 after a normal decode, 5 after one that ran out of memory. */
	static int decodeState;

	private static final int POOL_MAX = 6;
	private static final List<Bitmap> pool = new ArrayList<Bitmap>();

	private final File file;
	private final Activity activity;
	private final Dialog progress;
	/** 3 folder, 4 zip, 5 rar, 6 7z */
	private int contentType;
	private final List<Object> entries = new ArrayList<Object>();
	private final List<String> names = new ArrayList<String>();
	/** Page i as {entry, page within the entry}: an archive inside an archive is one entry of several pages. */
	private final List<int[]> pages = new ArrayList<int[]>();
	/** Set for an archive opened from inside another, whose own inner archives are left out. */
	private final boolean nested;
	private ZipFile zipFile;
	private Archive rarFile;
	private SevenZFile sevenZFile;
	private int currentIndex, status, targetWidth, targetHeight, firstVisible, lastVisible;
	private boolean complete;

	public BitmapDocument(File file, Activity activity) throws IOException {
		this(file, activity, null, false);
	}

	public BitmapDocument(File file, Activity activity, Dialog progress, boolean includeSubfolders) throws IOException {
		this(file, activity, progress, includeSubfolders, false);
	}

	private BitmapDocument(File file, Activity activity, Dialog progress, boolean includeSubfolders, boolean nested) throws IOException {
		this.nested = nested;
		this.file = file;
		this.activity = activity;
		this.progress = progress;
		String ext = AppUtils.getFileExtension(file.getName());
		if ("zip".equals(ext) || "cbz".equals(ext)) {
			contentType = 4;
			zipFile = new ZipFile(file, AppUtils.getDefaultCharset());
			Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
			while (e.hasMoreElements()) {
				ZipArchiveEntry entry = e.nextElement();
				if (!entry.isDirectory()) addEntry(entry, entry.getName());
			}
		}
		else if ("rar".equals(ext) || "cbr".equals(ext)) {
			contentType = 5;
			try {
				rarFile = new Archive(file);
			}
			catch (com.github.junrar.exception.RarException e) {
				throw new java.util.zip.ZipException(e.getMessage());
			}
			for (FileHeader header : rarFile.getFileHeaders()) {
				if (!header.isDirectory()) addEntry(header, header.getFileName().replace('\\', '/'));
			}
		}
		else if ("7z".equals(ext) || "cb7".equals(ext)) {
			contentType = 6;
			sevenZFile = new SevenZFile(file);
			for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
				if (!entry.isDirectory() && entry.hasStream()) addEntry(entry, entry.getName());
			}
		}
		else {
			// An image opens the images of its folder, starting at itself.
			contentType = 3;
			File dir = file.isDirectory() ? file : file.getParentFile();
			if (dir != null) listImages(dir, "", includeSubfolders);
		}
		sortEntries();
		openInnerArchives();
		if (contentType == 3) currentIndex = Math.max(0, names.indexOf(relativeName(file)));
	}

	private String relativeName(File f) {
		File dir = file.isDirectory() ? file : file.getParentFile();
		String base = dir == null ? "" : dir.getAbsolutePath() + "/";
		String path = f.getAbsolutePath();
		return path.startsWith(base) ? path.substring(base.length()) : f.getName();
	}

	private void listImages(File dir, String prefix, boolean sub) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isHidden()) continue;
			if (f.isDirectory()) {
				if (sub) listImages(f, prefix + f.getName() + "/", true);
			}
			else addEntry(f, prefix + f.getName());
		}
	}

	/** Image entries become pages; a text entry marks the source as one to open as text. */
	private void addEntry(Object entry, String name) {
		String ext = AppUtils.getFileExtension(name);
		if (AppUtils.isImageExtension(ext) || contentType != 3 && !nested && AppUtils.isArchiveExtension(ext)) {
			entries.add(entry);
			names.add(name);
		}
		else if (contentType != 3 && AppUtils.isTextExtension(ext)) complete = true;
	}

	private void sortEntries() {
		final List<String> keys = new ArrayList<String>(names);
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < keys.size(); i++) order.add(i);
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return AppUtils.compareNames(keys.get(a), keys.get(b));
			}
		});
		List<Object> sorted = new ArrayList<Object>();
		names.clear();
		for (int i : order) {
			sorted.add(entries.get(i));
			names.add(keys.get(i));
		}
		entries.clear();
		entries.addAll(sorted);
	}

	/**
	 * Each archive entry is copied to the cache and opened one level down; one with images stays
	 * as an entry of several pages, others go. Then the page list is built.
	 */
	private void openInnerArchives() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (!AppUtils.isArchiveExtension(AppUtils.getFileExtension(names.get(i)))) continue;
			BitmapDocument inner = null;
			try {
				File cache = AppUtils.getCacheFile(file, names.get(i), activity);
				InputStream in = (InputStream)createItem(i).get();
				if (in != null) {
					try (java.io.OutputStream out = new java.io.FileOutputStream(cache)) {
						byte[] buffer = new byte[65536];
						for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
					}
					finally {
						in.close();
					}
					inner = new BitmapDocument(cache, activity, null, false, true);
				}
			}
			catch (IOException e) {
			}
			if (inner != null && inner.size() > 0) entries.set(i, inner);
			else {
				if (inner != null) inner.close();
				entries.remove(i);
				names.remove(i);
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			int count = entries.get(i) instanceof BitmapDocument ? ((BitmapDocument)entries.get(i)).size() : 1;
			for (int j = 0; j < count; j++) pages.add(new int[] {i, j});
		}
	}

	/** Shows a line of progress in the dialog given at construction, if any. */
	public void showStatus(final String text) {
		if (!(progress instanceof AlertDialog)) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((AlertDialog)progress).setMessage(text);
			}
		});
	}

	private PageItem createItem(final int index) {
		final Object entry = entries.get(index);
		final String name = names.get(index);
		final String ext = AppUtils.getFileExtension(name);
		return new PageItem() {
			@Override
			public int size() {
				if (entry instanceof File) return (int)((File)entry).length();
				if (entry instanceof ZipArchiveEntry) return (int)Math.max(0, ((ZipArchiveEntry)entry).getSize());
				if (entry instanceof FileHeader) return (int)Math.max(0, ((FileHeader)entry).getFullUnpackSize());
				return (int)Math.max(0, ((SevenZArchiveEntry)entry).getSize());
			}

			@Override
			public Object get() {
				if (entry instanceof File) return entry;
				try {
					synchronized (getArchive()) {
						if (entry instanceof ZipArchiveEntry) return zipFile.getInputStream((ZipArchiveEntry)entry);
						if (entry instanceof FileHeader) return rarFile.getInputStream((FileHeader)entry);
						return sevenZFile.getInputStream((SevenZArchiveEntry)entry);
					}
				}
				catch (IOException e) {
					return null;
				}
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getExtension() {
				return ext;
			}

			@Override
			public int getType() {
				return entry instanceof File ? 3 : 0;
			}

			@Override
			public Object getArchive() {
				return zipFile != null ? zipFile : rarFile != null ? rarFile : sevenZFile != null ? sevenZFile : null;
			}
		};
	}

	private ImageItem decodeAt(PageIndex page, int request, int hint, int extra, boolean priority) {
		if (page == null || page.major < 0 || page.major >= entries.size()) return new ImageItem();
		if (entries.get(page.major) instanceof BitmapDocument) {
			BitmapDocument inner = (BitmapDocument)entries.get(page.major);
			return inner.decodeAt(inner.get(page.minor), request, hint, extra, priority);
		}
		PageItem item = createItem(page.major);
		try {
			ImageItem image = decode(item, request, hint, extra, priority);
			if (ImageUtils.isExifFormat(item.getExtension())) image.orientation = ImageUtils.readOrientation(item);
			image.index = page.major;
			return image;
		}
		catch (IOException e) {
			ImageItem image = new ImageItem();
			image.state = 3;
			status = 3;
			return image;
		}
	}

	/** The page decoded for the given target size and turned by its EXIF orientation. */
	public ImageItem loadPageRegion(PageIndex page, int width, int height) {
		status = 0;
		targetWidth = width;
		targetHeight = height;
		ImageItem item = loadImage(page);
		int degrees = ImageUtils.orientationToDegrees(item.orientation);
		if (degrees > 0 && item.bitmap != null) {
			ImageUtils.rotateBitmap(item, degrees);
			if (degrees == 90 || degrees == 270) {
				int temp = item.width;
				item.width = item.height;
				item.height = temp;
			}
		}
		return item;
	}

	@Override
	public int getContentType() {
		return contentType;
	}

	/** 1 for the images of a folder, 0 for an archive. */
	@Override
	public int getKind() {
		return contentType == 3 ? 1 : 0;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public PageIndex getPageAt(int mapCode) {
		return null;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public ContentSource getParentSource() {
		return null;
	}

	@Override
	public int size() {
		return pages.size();
	}

	@Override
	public int getPageCount() {
		return pages.size();
	}

	@Override
	public int getTotalPageCount() {
		return pages.size();
	}

	@Override
	public void drawRegion(PageListener page, int width, int height, int direction) {
		targetWidth = width;
		targetHeight = height;
		try {
			if (page.mode == ImageViewView.PAGE_MODE) {
				if (!page.paired) page.setImage(fitToMode(loadImage(page.firstPage), getKind(), direction), page.position, page.firstPage, page.hint);
				else drawSpread(this, page, loadImage(page.firstPage), loadImage(page.secondPage), page.position, page.firstPage, page.secondPage);
			}
			else if (direction == -1 || direction == -2) scrollToPage(this, page, direction == -1);
			else if (direction == -3 || direction == -4) flipToPage(this, page, direction == -3);
		}
		catch (OutOfMemoryError err) {
			if (page.image == null) page.image = new ImageItem();
			page.image.state = 5;
			status = 5;
		}
	}

	/** An archive that holds a text entry may be opened as text instead. */
	@Override
	public boolean isComplete() {
		return complete;
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public void close() {
		try {
			if (zipFile != null) zipFile.close();
			if (rarFile != null) rarFile.close();
			if (sevenZFile != null) sevenZFile.close();
			for (Object entry : entries) if (entry instanceof BitmapDocument) ((BitmapDocument)entry).close();
		}
		catch (IOException e) {
		}
	}

	@Override
	public int getDefaultPage() {
		return currentIndex;
	}

	@Override
	public int indexOf(PageIndex pi) {
		if (pi == null) return 0;
		for (int i = pages.size() == entries.size() ? pages.size() : 0; i < pages.size(); i++)
			if (pages.get(i)[0] == pi.major && pages.get(i)[1] == pi.minor) return i;
		return pi.major;
	}

	@Override
	public PageIndex get(int location) {
		PageIndex page = new PageIndex();
		page.major = location >= 0 && location < pages.size() ? pages.get(location)[0] : location;
		page.minor = location >= 0 && location < pages.size() ? pages.get(location)[1] : 0;
		page.index = pages.size();
		return page;
	}

	@Override
	public String getPageName(PageIndex pageIndex) {
		if (pageIndex == null || pageIndex.major < 0 || pageIndex.major >= names.size()) return null;
		if (entries.get(pageIndex.major) instanceof BitmapDocument) {
			BitmapDocument inner = (BitmapDocument)entries.get(pageIndex.major);
			return names.get(pageIndex.major) + "/" + inner.getPageName(inner.get(pageIndex.minor));
		}
		return names.get(pageIndex.major);
	}

	@Override
	public boolean canRotate() {
		return true;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public ImageItem loadRegion(PageIndex index, int width, int height, int hint) {
		status = 0;
		targetWidth = width;
		targetHeight = height;
		return fitToMode(loadImage(index), getKind(), hint);
	}

	@Override
	public void setVisibleRange(int first, int last) {
		firstVisible = first;
		lastVisible = last;
	}

	/** Only the size of the page: no bitmap is decoded. */
	@Override
	public ImageItem loadThumbnail(PageIndex pi) {
		return decodeAt(pi, 0, 0, 0, true);
	}

	@Override
	public ImageItem loadImage(PageIndex page) {
		if (page != null) {
			firstVisible = Math.min(firstVisible, page.major - currentIndex);
			lastVisible = Math.max(lastVisible, page.major - currentIndex);
		}
		return decodeAt(page, targetWidth, targetHeight, 0, false);
	}

	@Override
	public String getRangeText() {
		return firstVisible + "/" + lastVisible;
	}

	// ---- decoding

	/**
	 * Decodes item, sampled down by powers of two while the image stays at least request x hint
	 * (no sampling when either is 0 or less). priority reads the size only. extra 2 asks for
	 * RGB_565. An animated GIF also gets its GifDrawable when option 0x100 is on.
	 */
	static ImageItem decode(PageItem item, int request, int hint, int extra, boolean priority) throws IOException {
		byte[] data = null;
		int[] length = {0};
		Object source = item.get();
		if (source == null) throw new IOException(item.getName());
		if (source instanceof InputStream) {
			InputStream in = (InputStream)source;
			try {
				Object lock = item.getArchive();
				if (lock != null) {
					synchronized (lock) {
						data = readFully(in, item.size(), length);
					}
				}
				else data = readFully(in, item.size(), length);
			}
			finally {
				in.close();
			}
		}
		else if (source instanceof byte[]) {
			data = (byte[])source;
			length[0] = item.size();
		}
		File file = source instanceof File ? (File)source : null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeInto(file, data, length[0], options);
		ImageItem image = new ImageItem(options.outWidth, options.outHeight, item.getName());
		image.name = item.getName();
		image.rotation = AppUtils.getImageTypeCode(item.getName());
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			image.state = 3;
			return image;
		}
		if (priority) {
			image.state = 1;
			return image;
		}
		int sample = 1;
		if (request > 0 && hint > 0) {
			while (options.outWidth / (sample * 2) >= request && options.outHeight / (sample * 2) >= hint) sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inMutable = true;
		options.inPreferredConfig = extra == 2 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = null;
		decodeState = 0;
		int state = 0;
		while (bitmap == null && sample <= 64) {
			options.inSampleSize = sample;
			try {
				bitmap = decodeInto(file, data, length[0], options);
				if (bitmap == null) break;
			}
			catch (OutOfMemoryError e) {
				state = 5;
				decodeState = 5;
				sample *= 2;
			}
		}
		if (bitmap == null) {
			image.state = state == 5 ? 5 : 3;
			return image;
		}
		image.bitmap = bitmap;
		image.sampleSize = sample;
		image.state = 2;
		image.loadTime = System.currentTimeMillis();
		if (image.rotation == 30 && (MainActivity.imageViewFlags & 0x100) != 0) {
			GifDrawable gif = file != null ? new GifDrawable(file) : new GifDrawable(java.util.Arrays.copyOf(data, length[0]));
			image.frameCount = gif.getNumberOfFrames();
			image.duration = gif.getDuration();
			image.loopCount = gif.getLoopCount();
			if (image.frameCount > 1) image.drawable = gif;
			else gif.recycle();
		}
		if (data != null && file == null) streamCache.add(new SoftReference<byte[]>(data));
		return image;
	}

	private static Bitmap decodeInto(File file, byte[] data, int length, BitmapFactory.Options options) {
		if (file != null) return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return BitmapFactory.decodeByteArray(data, 0, length, options);
	}

	/** Reads the stream into a buffer from streamCache when one is big enough. */
	private static byte[] readFully(InputStream in, int size, int[] length) throws IOException {
		byte[] buffer = null;
		synchronized (streamCache) {
			for (Iterator<SoftReference<byte[]>> it = streamCache.iterator(); it.hasNext(); ) {
				byte[] b = it.next().get();
				if (b == null) it.remove();
				else if (b.length >= size) {
					it.remove();
					buffer = b;
					break;
				}
			}
		}
		if (buffer == null) buffer = new byte[Math.max(size, 65536)];
		int total = 0, n;
		while ((n = in.read(buffer, total, buffer.length - total)) > 0) {
			total += n;
			if (total == buffer.length) buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
		}
		length[0] = total;
		return buffer;
	}

	/**
	 * A file decoded for a list thumbnail of about w x h, turned by its EXIF orientation; mode 1
	 * also cuts it to the w x h aspect.
	 */
	static ImageItem decodeBitmap(final File file, int w, int h, int mode) throws IOException {
		final String ext = AppUtils.getFileExtension(file.getName());
		PageItem item = new PageItem() {
			@Override
			public int size() { return (int)file.length(); }
			@Override
			public Object get() { return file; }
			@Override
			public String getName() { return file.getName(); }
			@Override
			public String getExtension() { return ext; }
			@Override
			public int getType() { return 3; }
			@Override
			public Object getArchive() { return null; }
		};
		ImageItem image = decode(item, w, h, 0, false);
		if (image.bitmap == null) return image;
		if (ImageUtils.isExifFormat(ext)) {
			int degrees = ImageUtils.orientationToDegrees(ImageUtils.readOrientation(item));
			if (degrees > 0) ImageUtils.rotateBitmap(image, degrees);
			// image keeps the picture's own size from decode; a quarter turn swaps it.
			if (degrees == 90 || degrees == 270) {
				int temp = image.width;
				image.width = image.height;
				image.height = temp;
			}
		}
		if (mode == 1 && w > 0 && h > 0) ImageUtils.cropToAspect(image, w, h);
		return image;
	}

	/**
	 * A display copy of a decoded item that shares its bitmap. Its tag is 99, so releasing it
	 * leaves the bitmap to the original.
	 */
	static ImageItem deriveInfo(ImageItem info, int sampleSize, int request) {
		ImageItem image = new ImageItem();
		if (info == null) return image;
		image.bitmap = info.bitmap;
		image.drawable = info.drawable;
		image.width = info.width;
		image.height = info.height;
		image.path = info.path;
		image.name = info.name;
		image.orientation = info.orientation;
		image.frameCount = info.frameCount;
		image.duration = info.duration;
		image.loopCount = info.loopCount;
		image.state = info.state;
		image.sampleSize = info.sampleSize * sampleSize;
		image.quality = request;
		image.rotation = 99;
		return image;
	}

	// ---- bitmap pool

	/** A pooled ARGB_8888 bitmap reconfigured to w x h, or null when none is big enough. */
	static Bitmap obtainBitmap(int w, int h) {
		return obtainBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	static Bitmap obtainBitmap(int w, int h, Bitmap.Config config) {
		if (w <= 0 || h <= 0) return null;
		int bytes = w * h * (config == Bitmap.Config.RGB_565 ? 2 : 4);
		synchronized (pool) {
			for (int i = 0; i < pool.size(); i++) {
				Bitmap b = pool.get(i);
				if (b.getAllocationByteCount() >= bytes) {
					pool.remove(i);
					b.reconfigure(w, h, config);
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Puts a bitmap back into the pool for reuse. Tag 99 marks a bitmap the pool does not own,
	 * which is left alone; the oldest pooled bitmap is recycled when the pool is full.
	 */
	static void releaseBitmap(Bitmap bitmap, int tag) {
		if (bitmap == null || tag == 99 || bitmap.isRecycled() || !bitmap.isMutable()) return;
		synchronized (pool) {
			if (pool.contains(bitmap)) return;
			pool.add(bitmap);
			if (pool.size() > POOL_MAX) pool.remove(0).recycle();
		}
	}

	// ---- page layout

	/**
	 * Applies the crop setting, and for a non-PDF page its EXIF turn plus the quarter turns in
	 * bits 8-11 of a positive hint (the viewer's rotation setting). Low byte 1 and 2 keep the
	 * first and the second half of a split page.
	 */
	static ImageItem fitToMode(ImageItem item, int kind, int hint) {
		if (item == null || item.bitmap == null || kind == 2) return item;
		int degrees = (ImageUtils.orientationToDegrees(item.orientation) + (hint > 0 ? (hint >> 8 & 0xf) * 90 : 0)) % 360;
		int half = hint & 0xff;
		PageLayout crop = ImageUtils.computeCropRect(item.bitmap.getWidth(), item.bitmap.getHeight(), half == 1 || half == 2 ? half : 0, degrees);
		if (degrees != 0 || crop.offsetX != 0 || crop.offsetY != 0 || crop.baseWidth != item.bitmap.getWidth() || crop.baseHeight != item.bitmap.getHeight() || crop.cropWidth > 0) {
			ImageUtils.applyCropTransform(item, degrees, crop);
			item.width = item.bitmap.getWidth();
			item.height = item.bitmap.getHeight();
		}
		return item;
	}

	/** Row height for a page shown at the view width; halves (modes 3, 4) are half as wide. */
	static int computeDisplayHeight(ImageItem item, int viewWidth, int viewHeight, int mode, int offset) {
		if (item.width <= 0 || item.height <= 0) return 0;
		int width = mode == 3 || mode == 4 ? item.width / 2 : item.width;
		int height = (int)((long)item.height * viewWidth / Math.max(1, width));
		return mode == 1 || mode == 2 ? Math.min(height, viewHeight - offset) : height;
	}

	/** Column width for a page w x h shown at the view height less the label. */
	static int fitWidth(int w, int h, int viewWidth, int viewHeight, int mode, int labelHeight) {
		if (w <= 0 || h <= 0) return 0;
		int width = mode == 3 || mode == 4 ? w / 2 : w;
		int result = (int)((long)width * (viewHeight - labelHeight) / h);
		return mode == 1 || mode == 2 ? Math.min(result, viewWidth) : result;
	}

	// ---- slot filling

	/** Two pages side by side in the slot. */
	static void drawSpread(ContentSource src, PageListener pl, ImageItem first, ImageItem second, int position, PageIndex p1, PageIndex p2) {
		pl.setPair(fitToMode(first, src.getKind(), 0), fitToMode(second, src.getKind(), 0), position, p1, p2);
	}

	/**
	 * The first page alone, then spreads 2+3, 4+5, ... (page orders -1, -2). leftFirst puts the lower
	 * page left. The spread around pl.firstPage is shown, or the one after or before it when the
	 * slot's hint is the step DIR_NEXT or DIR_PREV; the hint is used once.
	 */
	static void scrollToPage(ContentSource src, PageListener pl, boolean leftFirst) {
		int index = src.indexOf(pl.firstPage);
		int start = index <= 0 ? 0 : index % 2 == 1 ? index : index - 1;
		if (pl.hint == ImageViewView.DIR_NEXT && (start == 0 ? 1 : start + 2) < src.size()) start = start == 0 ? 1 : start + 2;
		else if (pl.hint == ImageViewView.DIR_PREV) start = Math.max(0, start - 2);
		pl.hint = 0;
		if (start == 0) {
			PageIndex page = src.get(0);
			pl.setImage(fitToMode(src.loadImage(page), src.getKind(), 0), pl.position, page, pl.hint);
		}
		else fillPair(src, pl, start, leftFirst);
	}

	/** Spreads from the first page on: 1+2, 3+4, ... (page orders -3, -4), stepped as in scrollToPage. */
	static void flipToPage(ContentSource src, PageListener pl, boolean leftFirst) {
		int start = src.indexOf(pl.firstPage);
		start -= start % 2;
		if (pl.hint == ImageViewView.DIR_NEXT && start + 2 < src.size()) start += 2;
		else if (pl.hint == ImageViewView.DIR_PREV) start = Math.max(0, start - 2);
		pl.hint = 0;
		fillPair(src, pl, start, leftFirst);
	}

	private static void fillPair(ContentSource src, PageListener pl, int index, boolean leftFirst) {
		PageIndex a = src.get(index);
		ImageItem first = fitToMode(src.loadImage(a), src.getKind(), 0);
		if (index + 1 >= src.size()) {
			pl.setImage(first, pl.position, a, pl.hint);
			return;
		}
		PageIndex b = src.get(index + 1);
		ImageItem second = fitToMode(src.loadImage(b), src.getKind(), 0);
		if (leftFirst) pl.setPair(first, second, pl.position, a, b);
		else pl.setPair(second, first, pl.position, b, a);
	}

	// ---- history

	/** The position string of page 0 and its percent, for resetting a history line. */
	static String[] getRewindInfo(File file, Activity activity) {
		int size = countPages(file, activity);
		PageIndex page = PageIndex.parse("0", size);
		return new String[] {page.format(false), String.valueOf(size == 0 ? 0 : 100 / size)};
	}

	/** A v2 position ("major[:minor]...") as a v3 one: key/0/0/-. */
	static String toPositionString(File file, String position) {
		String key = position.split("/")[0];
		String[] parts = key.split(":");
		PageIndex page;
		try {
			page = PageIndex.parse(parts.length > 1 ? parts[0] + ":" + parts[1] : parts[0], countPages(file, null));
		}
		catch (NumberFormatException e) {
			page = new PageIndex();
		}
		return page.format(false) + "/0/0/-";
	}

	private static int countPages(File file, Activity activity) {
		try {
			BitmapDocument document = new BitmapDocument(file, activity);
			int size = document.size();
			document.close();
			return size;
		}
		catch (IOException e) {
			return 0;
		}
	}

	/**
	 * The other images of the folder seen with the image file, from rel0 to rel1 pages away
	 * from it, or null for a file that is not an image.
	 */
	static List listRelatedFiles(Activity activity, File file, int rel0, int rel1) throws IOException {
		if (!AppUtils.isImageExtension(AppUtils.getFileExtension(file.getName()))) return null;
		BitmapDocument document = new BitmapDocument(file, activity);
		List<File> related = new ArrayList<File>();
		int start = Math.max(0, document.currentIndex + rel0);
		int end = Math.min(document.size() - 1, document.currentIndex + rel1);
		for (int i = start; i <= end; i++) {
			File f = (File)document.entries.get(i);
			if (!f.equals(file)) related.add(f);
		}
		return related;
	}
}
