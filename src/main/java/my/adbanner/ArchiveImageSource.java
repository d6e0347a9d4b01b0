/*
 * Serves page images to a viewer from one of two kinds of source: the image entries of a zip
 * archive read through an ArchiveWriter-backed channel (sourceType 4), or a list of CloudFile
 * images in the folder of the opened file, which are copied into local cache files in the
 * background. Callers ask for pages by PageIndex, and loadImage decodes a page only when its bytes
 * are local; otherwise it returns an item in state 7 and, for files, starts a download. A callback
 * passed to schedule runs once the page is available. A prefetch thread feeds an executor with
 * page indices and can be restarted from another page. The download tasks and the UI thread share
 * cachedFiles, pendingFiles and pendingCallbacks, so these are synchronized collections.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DocumentEntry;
import app.jaltetia.EntryFilter;
import app.jaltetia.BookContent;
import app.jaltetia.ArchiveWriter;
import app.resources.ResourceIds;

public class ArchiveImageSource implements ContentSource {
	
	// 4: a zip archive read through zipSource; otherwise single files cached locally
	private int sourceType;
	private Activity activity;
	/**
	 * 0 for archives and 1 for file lists; getKind returns it and it is passed to
	 * BitmapDocument.fitToMode as the kind.
	 */
	private int loadMode;
	/**
	 * Stays 0 when the archive scan stops at a text entry, because the constructor returns before
	 * this is set.
	 */
	private int pageCount;
	
	/**
	 * Only created for file lists; restartPrefetch swaps in a new one.
	 */
	ThreadPoolExecutor executor;
	/**
	 * restartRequested keeps the prefetch run being replaced from closing its last source;
	 * finished is set once the last index has been handed out, and restartPrefetch does nothing
	 * after that.
	 */
	private boolean restartRequested, finished;
	/**
	 * Maps page index (Integer) to the Runnable that a successful cache task for that index runs
	 * on the UI thread; a second schedule for the same index replaces the first callback.
	 */
	private Map pendingCallbacks = Collections.synchronizedMap(new HashMap());
	/**
	 * Local files whose copy is known to be complete.
	 */
	private Set cachedFiles = Collections.synchronizedSet(new HashSet());
	/**
	 * Files a cache task is currently writing, so a second task for the same file returns at once.
	 */
	private Set pendingFiles = Collections.synchronizedSet(new HashSet());
	
	/**
	 * status holds the last result code: 0 reset, 5 out of memory, 7 not yet available, 8 name too
	 * long. targetWidth and targetHeight are set before each load and read by loadImage.
	 */
	private int targetWidth, targetHeight, status, loadState;
	
	private boolean complete, hasCover;
		
	ZipFile zipFile;
	ArchiveWriter zipSource;
	/**
	 * Image entries in name order; for archives a PageIndex.major indexes this list.
	 */
	ArrayList entries = new ArrayList();
	private List sources;
	
	private File file;
	
	/**
	 * Position of the opened file in sources, or 0 if no name matches and for archives.
	 */
	private int currentIndex;
	
	/**
	 * Offsets relative to currentIndex, widened by each successful loadImage.
	 */
	int firstVisible, lastVisible;
	
	public ArchiveImageSource(File file, CloudFile document, Activity activity, int sourceType, 
			boolean pageMode) throws IOException {		
		this.sourceType = sourceType;
		this.file = file;
		this.activity = activity;
		// Archive mode: only entries that are not directories and have image or text extensions
		// are kept.
		if (sourceType == 4) {
			sources = Collections.singletonList(document);
			zipSource = new ArchiveWriter(document, file, activity);
			zipFile = new ZipFile(new ByteSourceChannel(zipSource), file.getAbsolutePath(), AppUtils.getDefaultCharset(), true);
			Enumeration e = zipFile.getEntries();
			while (e.hasMoreElements()) {
				ZipArchiveEntry entry = (ZipArchiveEntry)e.nextElement();
				String ext = AppUtils.getFileExtension(entry.getName());
				if (!entry.isDirectory()) {
					if (AppUtils.isImageExtension(ext)) entries.add(entry);
					else if (AppUtils.isTextExtension(ext)) {
						// The first text entry ends the scan: complete is set, the zip is closed
						// and entries is left unsorted with pageCount 0.
						entries.add(entry);
						this.complete = true;
						zipFile.close();
						return;
					}
				}
			}
			// Sorting by AppUtils.compareNames keeps page order independent of the order of
			// entries in the archive.
			Collections.sort(entries, new Comparator<ZipArchiveEntry>() {
				@Override
				public int compare(ZipArchiveEntry a, ZipArchiveEntry b) {
					return AppUtils.compareNames(a.getName(), b.getName());
				}				
			});
			pageCount = entries.size();
			loadMode = 0;
		}
		else {
			sources = pageMode ? listSiblingSources(file) : 
				PathUtil.listSources(file.getParentFile(), activity);
			pageCount = sources.size();
			loadMode = 1;
			// Finds the opened file by name so the viewer and the prefetch start at it.
			for (int i = 0, length = pageCount; i < length; i++) {
				CloudFile source = (CloudFile)sources.get(i);
				if (source.getValue2().equals(file.getName())) {
					this.currentIndex = i;
					break;
				}
			}
			executor = PathUtil.createExecutor(5, pageCount);
			// Prefetch runs on its own thread because processIndices blocks in awaitTermination
			// for up to 30 minutes.
			Thread thread = new Thread(createPrefetchTask(currentIndex, executor));
			thread.start();
		}		
	}
	
	/**
	 * Drops queued but unstarted downloads, lets running ones finish on the old executor, and
	 * starts a new prefetch from currentIndex; restartRequested tells the old run not to close its
	 * last source.
	 */
	public void restartPrefetch(int currentIndex) {
		if (sourceType != 4) {
			if (finished) return;
			restartRequested = true;
			ThreadPoolExecutor exec = executor;
			exec.getQueue().clear();			
			exec.shutdown();		
			executor = PathUtil.createExecutor(5, pageCount);
			Thread thread = new Thread(createPrefetchTask(currentIndex, executor));
			thread.start();
		}		
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	@Override
	public PageIndex get(int index) {
		PageIndex region = new PageIndex();
		region.major = index;
		// index carries the total page count, major the requested page.
		region.index = sourceType == 4 ? 
			entries.size() : sources.size();
		return region;
	}
	
	@Override
	public String getRangeText() {
		return new StringBuilder().append(firstVisible).append('/').append(lastVisible)
			.toString();
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public int indexOf(PageIndex region) {
		return region == null ? 0 : region.major;
	}
	
	@Override
	public ContentSource getParentSource() {
		return null;
	}
	
	@Override
	public int size() {
		return pageCount;
	}

	@Override
	public PageIndex getPageAt(int count) {
		return null;
	}
	
	@Override
	public int getContentType() {
		return 100;
	}	
	
	@Override
	public int getKind() { return loadMode; }
	
	@Override
	public int getDefaultPage() { return currentIndex; }

	@Override
	public int getPageCount() { return pageCount; }

	@Override
	public int getTotalPageCount() { return pageCount; }
	
	@Override
	public String getName() { return file.getName(); }

	@Override
	public Context getContext() { return activity; }

	@Override
	public String getPageName(PageIndex region) {
		if (sourceType == 4) {
			if (region != null && region.major >= 0 && region.major < entries.size()) {
				return ((ZipArchiveEntry)entries.get(region.major)).getName();
			}
		}
		else {
			if (region != null && region.major >= 0 && region.major < sources.size())
				return ((CloudFile)sources.get(region.major)).getValue2();
		}
		return null;
	}
	
	/**
	 * Bytes of an entry are present once the ArchiveWriter has written past the end of its
	 * compressed data, e.g. data offset 1000 with compressed size 500 needs a written length of at
	 * least 1500. Any RuntimeException from these getters counts as not loaded.
	 */
	private boolean isEntryLoaded(ZipArchiveEntry entry) {
		try {
			long cachedSize = zipSource.getWrittenLength();
			long offset = entry.getDataOffset() + entry.getCompressedSize();
			return cachedSize >= offset;
		}
		catch (RuntimeException e) {}
		return false;
	}
	
	/**
	 * Checks the in-memory set first, then accepts a file on disk whose size and modification time
	 * equal the remote ones; a match found on disk is not added to the set.
	 */
	private boolean isCached(CloudFile source, File file) {		
		boolean isCached = cachedFiles.contains(file);
		if (!isCached && file.exists() && file.length() == source.size() 
				&& file.lastModified() == source.getLastModified()) {
			return true;
		}
		return isCached;
	}

	@Override
	public boolean isComplete() { return complete; }
	
	@Override
	public Uri getUri() { return Uri.fromFile(file); }
	
	private void scheduleZipCallback(final int index, Runnable callback) {
		ZipArchiveEntry entry = (ZipArchiveEntry)entries.get(index);
		if (isEntryLoaded(entry)) {
			// new Handler() binds to the calling thread's Looper, so the callback later runs on
			// that thread.
			new Handler().postDelayed(callback, 10);
			return;
		}
		// Not yet written; zipSource keeps the callback with the entry.
		zipSource.addPending(entry, callback);
	}
	
	private void scheduleCallback(final int index, Runnable callback) {
		CloudFile source = (CloudFile)sources.get(index);
		File file = source.getLocalFile(activity);
		if (isCached(source, file)) {
			new Handler().postDelayed(callback, 10);
			return;
		}
		// The cache task for this index takes and runs this callback when it succeeds.
		pendingCallbacks.put(new Integer(index), callback);
	}
	
	/**
	 * Goes through indices in order and submits a cache task for each file whose local copy does
	 * not match size and modification time. Submitting stops on a cancelled or failed loadState or
	 * a shut-down executor. After the last index the executor is shut down, and the method waits
	 * for the submitted downloads.
	 */
	private void processIndices(int[] indices, ThreadPoolExecutor exec) {
		CloudFile source = null;
		for (int i = 0, length = indices.length; i < length; i++) {
			int index = indices[i];
			source = (CloudFile)sources.get(index);
			File file = source.getLocalFile(activity);
			// The cache task returns without writing if the parent directory is missing, so it is
			// created here.
			file.getParentFile().mkdirs();
			if (!(file.exists() && file.length() == source.size() 
					&& file.lastModified() == source.getLastModified())) {
				if (loadState == PathUtil.STATE_CANCELLED || loadState == PathUtil.STATE_FAILED || exec.isShutdown())
					break;
				exec.execute(createCacheTask(index, source, file));
			}
			else cachedFiles.add(file);
			// Indices are distinct, so this matches only on the final element.
			if (index == indices[indices.length - 1]) {
				exec.shutdown();
				finished = true;
			}
		}
		try {
			exec.awaitTermination(30, TimeUnit.MINUTES);
		}
		catch (Exception e) {}
		// Only the last source visited is closed, and not when a restart replaced this run.
		if (source != null && !restartRequested)
			source.close();
		if (restartRequested)
			restartRequested = false;
	}
	
	public void schedule(final int index, Runnable callback) {
		if (sourceType == 4) {
			scheduleZipCallback(index, callback);
		}
		else scheduleCallback(index, callback);
	}
		
	/**
	 * Resets status so getStatus reflects this load, then rotates by the EXIF orientation. At 90
	 * or 270 degrees the size swaps, e.g. 4000x3000 becomes 3000x4000.
	 */
	public ContentSource.ImageItem decodeRegion(PageIndex region, final int width, final int height) {
		status = 0;
		targetWidth = width;
		targetHeight = height;
		ContentSource.ImageItem item = loadImage(region);
		final int degrees = ImageUtils.orientationToDegrees(item.orientation);
		if (degrees > 0) {			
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
	public ContentSource.ImageItem loadRegion(PageIndex region, int width, int height, 
			int hint) {
		status = 0;
		targetWidth = width;
		targetHeight = height;
		return BitmapDocument.fitToMode(loadImage(region), getKind(), hint);
	}

	@Override
	public void drawRegion(ContentSource.PageListener page, int width, int height, int direction) {
		// For width 1080 and height 1920, display modes other than 0 and 3 target 1080x3840, and
		// modes 0 and 3 target 540x1920.
		int mode = MainActivity.displayMode;
		if (mode != 0 && mode != 3) {
			targetWidth = width;
			targetHeight = height * 2;
		}
		else {
			targetWidth = width / 2;
			targetHeight = height;
		}
		try {
			// In page mode an unpaired page is fitted alone and a paired one loads both pages for
			// drawSpread. Otherwise direction -1 to -4 picks scroll or flip forward or back, and
			// other values draw nothing.
			if (page.mode == ImageViewView.PAGE_MODE) {
				if (!page.paired) { // single page
					page.setImage(BitmapDocument.fitToMode(loadImage(page.firstPage), getKind(), 
							direction), page.position, page.firstPage, page.hint);
				}
				else BitmapDocument.drawSpread(this, page, loadImage(page.firstPage),
						loadImage(page.secondPage), page.position, page.firstPage, page.secondPage);
			}
			else {
				switch (direction) {
				case -1:
					BitmapDocument.scrollToPage(this, page, true);
					break;
				case -2:
					BitmapDocument.scrollToPage(this, page, false);
					break;
				case -3:
					BitmapDocument.flipToPage(this, page, true);
					break;
				case -4:
					BitmapDocument.flipToPage(this, page, false);
					break;
				}
			}
		}
		catch (OutOfMemoryError err) {
			// An out-of-memory error becomes state 5 on the page and in status instead of ending
			// the draw; an image item is created if the page had none.
			if (page.image == null) page.image = new ImageItem();
			page.image.state = 5;
			status = 5;
		}
	}
	
	@Override
	public ContentSource.ImageItem loadImage(PageIndex region) {
		if (region == null) return new ContentSource.ImageItem();
		if (sourceType == 4) {
			if (region.major < 0 || region.major >= entries.size()) return new ContentSource.ImageItem();
			ZipArchiveEntry entry = (ZipArchiveEntry)entries.get(region.major);
			if (isEntryLoaded(entry)) {
				// e.g. with currentIndex 10, loading page 13 raises lastVisible to at least 3.
				firstVisible = Math.min(firstVisible, region.major - currentIndex);
				lastVisible = Math.max(lastVisible, region.major - currentIndex);
				return loadEntryImage(entry, targetWidth, targetHeight,
						MainActivity.displayMode, false);
			}
			else {
				ContentSource.ImageItem item = new ContentSource.ImageItem();
				// State 7 means the bytes are not local yet; schedule can register a callback for
				// when they are.
				item.state = 7;
				status = 7;
				return item;
			}			
		}
		else {
			if (region.major < 0 || region.major >= sources.size()) return new ContentSource.ImageItem();
			CloudFile source = (CloudFile)sources.get(region.major);
			File file = source.getLocalFile(activity);
			if (isCached(source, file)) {
				firstVisible = Math.min(firstVisible, region.major - currentIndex);
				lastVisible = Math.max(lastVisible, region.major - currentIndex);
				return loadFileImage(file, targetWidth, targetHeight, 
						MainActivity.displayMode, false);
			}
			else {
				// Starts a download for this page if none is running and returns a state 7 item.
				return loadInBackground(region.major, source, file);
			}
		}
	}
	
	@Override
	public ContentSource.ImageItem loadThumbnail(PageIndex region) {
		if (region == null) return new ContentSource.ImageItem();
		if (sourceType == 4) {
			if (region.major < 0 || region.major >= entries.size()) return new ContentSource.ImageItem();
			ZipArchiveEntry entry = (ZipArchiveEntry)entries.get(region.major);
			// Thumbnails pass zeros for size and mode with priority true and leave the visible
			// range unchanged.
			if (isEntryLoaded(entry)) return loadEntryImage(entry, 0, 0, 0, true);
			else {
				ContentSource.ImageItem item = new ContentSource.ImageItem();
				item.state = 7;
				status = 7;
				return item;
			}			
		}
		else {
			if (region.major < 0 || region.major >= sources.size()) return new ContentSource.ImageItem();
			CloudFile source = (CloudFile)sources.get(region.major);
			File file = source.getLocalFile(activity);
			if (isCached(source, file)) 
				return loadFileImage(file, 0, 0, 0, true);			
			else 
				return loadInBackground(region.major, source, file);
		}
	}
	
	@Override
	public void setVisibleRange(int start, int end) {
		// loadImage widens these bounds afterwards.
		this.firstVisible = start;
		this.lastVisible = end;
	}
	
	@Override
	public void close() {	
		// A cancelled loadState stops processIndices from submitting more downloads.
		loadState = PathUtil.STATE_CANCELLED;
		// sourceType 1 shuts down the executor and closes every source; any other type takes the
		// zip branch.
		if (sourceType == 1) {
			if (executor != null) executor.shutdown();
			if (sources != null) {
				for (CloudFile source : (List<CloudFile>)sources) 
					source.close();
			}
		}
		else {
			if (zipFile != null) {
				try {
					zipFile.close();
				}
				catch (IOException e) {}
			}
		}		
	}
	
	/**
	 * Wraps the entry in a PageItem for BitmapDocument.decode: type 0 gives the decoder a buffered
	 * stream plus the ZipFile, and type 3 gives it a File extracted into the cache. Any Throwable
	 * is sent as an error report on the UI thread and yields an empty ImageItem.
	 */
	private ImageItem loadEntryImage(final ZipArchiveEntry entry, final int request, 
			final int hint, final int extra, final boolean priority) {
		try {
			final String ext = AppUtils.getFileExtension(entry.getName());
			BitmapDocument.PageItem item = new BitmapDocument.PageItem() {
				File cacheFile;
				
				@Override
				public int size() { return Math.max(0, (int)entry.getSize()); }
				
				@Override
				public Object get() {
					try {
						if (getType() != 3) {
							// Opening entry streams is serialized on the single shared ZipFile.
							synchronized (zipFile) {
								return new java.io.BufferedInputStream(zipFile.getInputStream(entry), 32768);
							}
						}
						else {
							// Extracts again when there is no cache file yet, it is gone, or its
							// length differs from the entry size.
							if (cacheFile == null || !cacheFile.isFile() ||
									cacheFile.length() != entry.getSize()) {
								cacheFile = AppUtils.getCacheFile(file, 
										entry.getName(), activity);
								FileOutputStream out = new FileOutputStream(cacheFile);
								InputStream in = null;
								try {
									synchronized (zipFile) {
										in = zipFile.getInputStream(entry);
										IOUtils.copy(in, out, 
											32768);
									}
								}
								finally {
									IOUtils.closeQuietly(in);
									IOUtils.closeQuietly(out);
								}
							}
							return cacheFile;
						}
					}
					catch (Exception e) {
						String msg = e.getMessage();
						// A message containing ENAMETOOLONG sets status 8; any failure returns
						// null.
						if (msg != null && msg.indexOf("ENAMETOOLONG") > 0) {
							status = 8;
						}
						return null;
					}
				}
				
				@Override
				public String getName() { return ArchiveImageSource.this.getName() + '#' + entry.getName(); }
				
				@Override
				public String getExtension() { return ext; }
				
				@Override
				public int getType() {					
					// TIFF is always type 3; GIF and WebP are type 3 above SDK 27 when option bit
					// 0x100 is set.
					if ("tif".equals(ext) || "tiff".equals(ext)) return 3;
					if (Build.VERSION.SDK_INT > 27 && (MainActivity.optionFlags & 
							0x100) != 0 && ("gif".equals(ext) 
							|| "webp".equals(ext))) {
						return 3;
					}
					return 0;
				}

				@Override
				public Object getArchive() { 
					return getType() == 0 ? zipFile : null;
				}
			};
			ImageItem imageItem = BitmapDocument.decode(item, request, hint, extra, priority);
			if (ImageUtils.isExifFormat(ext)) {
				imageItem.orientation = ImageUtils.readOrientation(item);
			}			
			return imageItem;
		}
		catch (final Throwable e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
				}
			});
			return new ImageItem();
		}
	}
	
	/**
	 * Always type 3, since the page is already a local file.
	 */
	private ContentSource.ImageItem loadFileImage(final File file, final int request, final int hint, 
			final int extra, final boolean priority) {
		try {
			final String ext = AppUtils.getFileExtension(file.getName());
			BitmapDocument.PageItem pageItem = new BitmapDocument.PageItem() {
				@Override
				public Object get() {
					return file;
				}

				@Override
				public Object getArchive() { return null; }
				@Override
				public String getExtension() { return ext; }
				@Override
				public String getName() { return file.getName(); }
				@Override
				public int getType() { return 3; }
				@Override
				public int size() { return Math.max(0, (int)file.length()); }
				
			};
			ImageItem item = BitmapDocument.decode(pageItem, request, hint, extra, priority);
			if (ImageUtils.isExifFormat(ext)) {
				item.orientation = ImageUtils.readOrientation(pageItem);
			}
			return item;
		}
		catch (final Throwable e) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
				}
			});
			return new ImageItem();
		}
	}	
	
	/**
	 * Orders indices from currentIndex to the end, then backwards to 0, e.g. pageCount 5 and
	 * currentIndex 2 gives 2, 3, 4, 1, 0.
	 */
	private Runnable createPrefetchTask(final int currentIndex, final ThreadPoolExecutor exec) {
		return new Runnable() {
			@Override
			public void run() {
				final int[] indices = new int[pageCount];
				int count = 0;
				for (int i = currentIndex; i < pageCount; i++) {
					if (count >= pageCount) break;
					indices[count++] = i;
				}
				int i = currentIndex;
				if (i > 0) {
					for (--i; i >= 0; i--) {
						if (count >= pageCount) break;
						indices[count++] = i;
					}
				}
				processIndices(indices, exec);
			}
		};
	}
	
	/**
	 * Copies one source into file. A zero-length source only creates an empty file. Otherwise the
	 * pendingFiles check makes a second task for the same file return.
	 */
	private Runnable createCacheTask(final int index, final CloudFile source, final File file) {
		return new Runnable() {
			@Override
			public void run() {
				int cloudState = PathUtil.STATE_NONE;
				long length = source.size();
				if (length == 0) {
					try {
						new FileOutputStream(file).close();
					}
					catch (Exception e) {}
				}
				else {
					InputStream in;
					FileOutputStream out;
					synchronized (pendingFiles) {
						if (pendingFiles.contains(file)) return;
						pendingFiles.add(file);
						in = null;
						out = null;
					}
					try {
						in = source.openInputStream2(0, -1);
						if (in != null) {
							if (!file.getParentFile().exists()) return;
							out = new FileOutputStream(file);
							final byte[] buffer = new byte[131072];
							int total = 0;
							// Reads at most the bytes still expected, so a 300000-byte source
							// reads 131072, 131072 and 37856, stopping early at end of stream.
							int n = (int)Math.min(buffer.length, length - total);							
							while (cloudState != PathUtil.STATE_CANCELLED && (cloudState != PathUtil.STATE_FAILED &&
									n > 0)) {
								n = in.read(buffer, 0, n);
								if (n <= 0) break;
								total += n;
								out.write(buffer, 0, n);
								n = (int)Math.min(buffer.length, length - total);
							}
							out.close();
						}
						else {
							// With no stream, a source whose kind has the STATUS_OK bit counts as
							// skipped, otherwise as failed.
							cloudState = (source.getKind() 
								& DavConstants.STATUS_OK) != 0 ? PathUtil.STATE_SKIPPED : 
										 PathUtil.STATE_FAILED;
						}
					}
					catch (Exception e) {
						// A failed copy closes the output and deletes the partial file so it is
						// never taken as cached.
						if (out != null) {
							try {
								out.close();
							}
							catch (Exception e2) {}
						}
						file.delete();
						if (cloudState != PathUtil.STATE_CANCELLED) cloudState = PathUtil.STATE_FAILED;
					}
					finally {
						if (in != null) {
							try {
								in.close();
								if (cloudState == PathUtil.STATE_CANCELLED) {
									file.delete();
									return;
								}
								// A false result from writeFrom discards the file and marks the
								// task failed.
								if (!source.writeFrom(in)) {
									file.delete();
									if (cloudState != PathUtil.STATE_CANCELLED) cloudState = PathUtil.STATE_FAILED;
								}
							}
							catch (Exception e) {}
						}
						// Sources of type FLAG_BIT32_B stay open; pendingFiles is always cleared
						// so the page can be fetched again.
						if (source.type() != DavConstants.FLAG_BIT32_B)
							source.close();
						pendingFiles.remove(file);
					}
				}
				// Every state but cancelled or failed counts as success. The remote modification
				// time is copied so the disk check in isCached matches later, and the callback for
				// this index runs on the UI thread.
				if (cloudState != PathUtil.STATE_CANCELLED 
						&& cloudState != PathUtil.STATE_FAILED) {
					file.setLastModified(source.getLastModified());
					cachedFiles.add(file);
					Runnable callback = (Runnable)pendingCallbacks.remove(
						new Integer(index));
					if (callback != null) activity.runOnUiThread(callback);
					return;
				}
				// Storing the failure in loadState stops processIndices from submitting further
				// downloads.
				loadState = cloudState;
				file.delete();
			}
		};
	}
	
	private ContentSource.ImageItem loadInBackground(final int index, final CloudFile source, 
			File file) {
		ContentSource.ImageItem item = new ContentSource.ImageItem();
		// Two callers can pass this check together; the synchronized pendingFiles check in the
		// task lets only one of them copy.
		if (!pendingFiles.contains(file)) {
			Thread thread = new Thread(createCacheTask(index, source, file));
			thread.start();
		}
		item.state = 7;
		status = 7;
		return item;
	}
	
	/**
	 * Lists visible entries with image names in the parent folder, sorted by name with nulls
	 * first. If listFiltered returns null, the list holds only the folder entry itself.
	 */
	private List listSiblingSources(File file) {
		DocumentEntry documentEntry = BookContent.findDocument(file.getParentFile(), false);
		List list = documentEntry.listFiltered(new EntryFilter() {
			@Override
			public boolean accept(String name, boolean hidden, boolean visible) {
				return visible ? AppUtils.isImageFileName(name) : false;
			}
		});
		if (list != null) {
			Collections.sort(list, new Comparator<CloudFile>() {
				@Override
				public int compare(CloudFile a, CloudFile b) { 
					return a == null ? -1 : (b == null ? 1 : AppUtils.compareNames(a.getValue2(), b.getValue2()));
				}
			});
		}
		else {
			list = new ArrayList();
			list.add(documentEntry);
		}
		return list;		
	}
}
