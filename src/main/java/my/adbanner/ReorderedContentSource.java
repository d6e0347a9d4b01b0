/*
 * Presents a paged source as a longer sequence of slices. Each page whose thumbnail is more than
 * twice as tall as wide is split into height ÷ (2 × width), rounded up, consecutive slices, and
 * every other page becomes one slice. The constructors run buildSlices over every page of the
 * delegate to fill the slices map from slice number to Slice, and most lookups go through that map
 * by PageIndex.major. loadRegion decodes the whole underlying page, keeps it with its Slice in
 * lastBitmap and lastSlice, and crops the slice's band out of it. loadThumbnail reuses that cached
 * bitmap for sizes when the same slice is asked for again, and close releases it.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import app.resources.ResourceIds;

import java.util.HashMap;

// Wraps a content source and splits every tall page into slices at most twice as high as wide.
public class ReorderedContentSource implements ContentSource {
	ContentSource delegate;
	int pageCount;
	/**
	 * Slice number to Slice; filled only by the constructors, so its keys run from 0 to pageCount
	 * − 1.
	 */
	HashMap slices;
	/**
	 * Whole decoded page and the slice it was decoded for; loadRegion replaces both together.
	 */
	ImageItem lastBitmap;
	Slice lastSlice;
	/**
	 * Set only by the archive constructor; when present, buildSlices shows no progress and
	 * loadRegion decodes through decodeRegion.
	 */
	ArchiveImageSource rawDocument;
	/**
	 * -1 until getTotalPageCount has counted the slices.
	 */
	int cachedPageCount;

	public ReorderedContentSource(BitmapDocument source) {
		this.slices = new HashMap();
		this.cachedPageCount = -1;
		this.delegate = source;
		// Counts and stores the slices at once, loading one thumbnail per page and reporting
		// progress through the document's status.
		this.pageCount = this.buildSlices(source.size(), true);
	}

	@Override
	public int getPageCount() {
		return this.delegate.getPageCount();
	}

	@Override
	public PageIndex get(int page) {
		PageIndex index = new PageIndex();
		index.major = page;
		// index carries the total slice count rather than a position; the slice number lives in
		// major.
		index.index = this.pageCount;
		return index;
	}

	@Override
	public String getRangeText() {
		return this.delegate.getRangeText();
	}

	@Override
	public int indexOf(PageIndex index) {
		return index.major;
	}

	@Override
	public void drawRegion(PageListener listener, int x, int y, int direction) {
	}

	@Override
	public void setVisibleRange(int first, int last) {
		this.delegate.setVisibleRange(first, last);
	}

	@Override
	public String getPageName(PageIndex index) {
		// A slice is named after its underlying page, so all slices of one page share a name; null
		// when the number has no slice.
		Slice slice = (Slice)this.slices.get(index.major);
		return slice == null ? null : this.delegate.getPageName(slice.item);
	}

	@Override
	public boolean isComplete() {
		return this.delegate.isComplete();
	}

	@Override
	public Uri getUri() {
		return this.delegate.getUri();
	}

	@Override
	public boolean canRotate() {
		return this.delegate.canRotate();
	}

	@Override
	public ContentSource getParentSource() {
		return this.delegate;
	}

	@Override
	public int getKind() {
		return this.delegate.getKind();
	}

	@Override
	public ImageItem loadThumbnail(PageIndex index) {
		ImageItem bitmap;
		int height;
		int page;
		Slice slice;
		if (this.lastSlice != null &&
				this.lastSlice.itemIndex == index.major &&
				this.lastBitmap != null && this.lastBitmap.bitmap != null) {
			page = this.lastBitmap.bitmap.getWidth();
			// Slice k starts 2k widths down the page: for width 100, height 450 and part 2, the
			// top is 400 and the height is min(200, 50) = 50.
			int heightCacheKey = this.lastSlice.partIndex * page * 2;
			bitmap = this.lastBitmap;
			height = Math.min(page * 2, bitmap.bitmap.getHeight() - heightCacheKey);
			return new ImageItem(page, height, bitmap.path);
		}
		else {
			slice = (Slice)this.slices.get(index.major);
			if (slice == null) {
				return new ImageItem();
			}
			else {
				// Without a matching cached bitmap, the size comes from the delegate's thumbnail
				// of the whole page, cut with the same formula.
				bitmap = this.delegate.loadThumbnail(slice.item);
				int heightCacheKeyx = slice.partIndex * bitmap.width * 2;
				int heightx = Math.min(bitmap.width * 2, bitmap.height - heightCacheKeyx);
				ImageItem newBitmap = new ImageItem(bitmap.width, heightx, bitmap.path);
				newBitmap.orientation = bitmap.orientation;
				return newBitmap;
			}
		}
	}

	@Override
	public PageIndex getPageAt(int major) {
		PageIndex index;
		if (this.lastSlice != null && this.lastSlice.itemIndex == major) {
			index = this.lastSlice.item;
		}
		else {
			Slice slice = (Slice)this.slices.get(major);
			if (slice == null) {
				return null;
			}

			index = slice.item;
		}

		// Every slice of a page holds the same PageIndex object, which is cloned before being
		// returned.
		PageIndex clone = index.clone();
		return clone;
	}

	@Override
	public int getTotalPageCount() {
		if (this.cachedPageCount >= 0) {
			return this.cachedPageCount;
		}
		else {
			int delegatePageCount = this.delegate.getTotalPageCount();
			// A zero total is not cached, so the delegate is asked again on the next call.
			if (delegatePageCount == 0) {
				return 0;
			}
			else {
				// Counts without storing, loading every page's thumbnail again.
				this.cachedPageCount = this.buildSlices(delegatePageCount, false);
				return this.cachedPageCount;
			}
		}
	}

	@Override
	public ImageItem loadImage(PageIndex index) {
		ImageItem newBitmap = new ImageItem();
		return newBitmap;
	}

	public int countPagesFor(PageIndex index) {
		// Counting the pages before this one gives the number of the page's first slice: if pages
		// 0 and 1 split into 3 and 1 slices, page 2 starts at slice 4.
		int pageNumber = this.delegate.indexOf(index);
		return this.buildSlices(pageNumber, false);
	}

	public int buildSlices(int pageCount, boolean storeSlices) {
		int shortLocalizedName = ResourceIds.analyzing;
		String analyzingText = this.delegate.getContext().getString(shortLocalizedName);
		int currentSliceIndex = 0;

		for (int i = 0; i < pageCount; ++i) {
			// Progress is shown only for a BitmapDocument delegate; for pageCount 4 the steps read
			// 25, 50, 75 and 100 percent.
			if (this.rawDocument == null) {
				BitmapDocument document = (BitmapDocument)this.delegate;
				int percent = (i + 1) * 100 / pageCount;
				document.showStatus(analyzingText + percent + "%");
			}

			PageIndex index = this.delegate.get(i);
			ImageItem bitmap = this.delegate.loadThumbnail(index);

			int overflow;
			if (bitmap.height > bitmap.width * 2) {
				// For width 100 and height 450, this gives 2 whole bands; the 50 leftover rows add
				// a third slice.
				int parts = bitmap.height / (bitmap.width * 2);
				overflow = bitmap.height % (bitmap.width * 2);
				if (overflow > 0) {
					++parts;
				}

				// overflow is reused as the part counter, and each pass also advances the global
				// slice number.
				for (overflow = 0; overflow < parts; ++currentSliceIndex) {
					if (storeSlices) {
						Slice slice = new Slice(index, overflow, currentSliceIndex);
						this.slices.put(currentSliceIndex, slice);
					}

					++overflow;
				}
			}
			else {
				if (storeSlices) {
					Slice slice = new Slice(index, 0, currentSliceIndex);
					this.slices.put(currentSliceIndex, slice);
				}

				++currentSliceIndex;
			}
		}

		return currentSliceIndex;
	}

	public ReorderedContentSource(ArchiveImageSource archive) {
		this.slices = new HashMap();
		this.cachedPageCount = -1;
		this.rawDocument = archive;
		this.delegate = archive;
		this.pageCount = this.buildSlices(archive.size(), true);
	}

	@Override
	public void close() {
		if (this.lastBitmap != null && this.lastBitmap.bitmap != null) {
			// The cached page bitmap is released before the delegate it came from is closed.
			BitmapDocument.releaseBitmap(this.lastBitmap.bitmap, this.lastBitmap.rotation);
		}

		this.delegate.close();
	}

	@Override
	public int getContentType() {
		return 2;
	}

	@Override
	public int getStatus() {
		return this.delegate.getStatus();
	}

	/**
	 * The first slice of the delegate's start page.
	 */
	@Override
	public int getDefaultPage() {
		int page = this.delegate.getDefaultPage();
		// Scans from slice 0, so the lowest slice whose page major matches is chosen; 0 if none
		// matches.
		for (int i = 0; i < this.pageCount; i++) {
			Slice slice = (Slice)this.slices.get(i);
			if (slice != null && slice.item.major == page) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Context getContext() {
		return this.delegate.getContext();
	}

	@Override
	public String getName() {
		return this.delegate.getName();
	}

	@Override
	public int size() {
		return this.pageCount;
	}

	@Override
	public ImageItem loadRegion(PageIndex page, int sourceX, int sourceY, int direction) {
		ImageItem newBitmap;
		ImageItem cropped = this.lastBitmap;
		Slice slice = this.lastSlice;
		// The cache hits only when the same slice number is requested again; any other slice, even
		// one of the same page, decodes the page anew.
		if (cropped == null || slice == null || slice.itemIndex != page.major) {
			if (cropped != null) {
				BitmapDocument.releaseBitmap(cropped.bitmap, cropped.rotation);
				this.lastBitmap = null;
			}

			Slice entry = (Slice)this.slices.get(page.major);
			// lastSlice is updated even when no slice exists, so a missing entry leaves the cache
			// empty.
			this.lastSlice = entry;
			if (entry == null) {
				return new ImageItem();
			}
			if (this.rawDocument != null) {
				this.lastBitmap = this.rawDocument.decodeRegion(entry.item, sourceX, sourceY);
			}
			else {
				this.lastBitmap = ((BitmapDocument)this.delegate).loadPageRegion(entry.item, sourceX, sourceY);
			}
		}

		if (this.lastBitmap != null) {
			if (this.lastBitmap.bitmap != null) {
				// Cut the slice of this entry out of the whole page bitmap
				int width = this.lastBitmap.bitmap.getWidth();
				int heightCacheKey = this.lastSlice.partIndex * width * 2;
				int height = Math.min(width * 2, this.lastBitmap.bitmap.getHeight() - heightCacheKey);
				Bitmap.Config config = this.lastBitmap.bitmap.getConfig();
				Bitmap bitmap;
				// RGB_565 and any other non-null config are kept; a null config falls back to
				// ARGB_8888.
				if (Bitmap.Config.RGB_565 == config) {
					bitmap = BitmapDocument.obtainBitmap(width, height, config);
				}
				else {
					if (config == null) {
						config = Bitmap.Config.ARGB_8888;
					}
					bitmap = BitmapDocument.obtainBitmap(width, height, config);
				}

				try {
					// Without a reusable target bitmap, cropBitmap produces the band directly; any
					// failure while cropping yields an empty ImageItem.
					if (bitmap == null) {
						return new ImageItem(ImageUtils.cropBitmap(this.lastBitmap.bitmap, 0, heightCacheKey, width, height, 0, 0), this.lastBitmap.rotation, this.lastBitmap.path);
					}
					else {
						ImageUtils.cropIntoBitmap(this.lastBitmap.bitmap, 0, heightCacheKey, width, height, bitmap, 0, 0);
						newBitmap = new ImageItem(bitmap, this.lastBitmap.rotation, this.lastBitmap.path);
					}
				}
				catch (Throwable err) {
					newBitmap = new ImageItem();
				}

				return newBitmap;
			}
			else {
				// A decoded item without a bitmap is passed through uncropped.
				return this.lastBitmap;
			}
		}
		else {
			newBitmap = new ImageItem();
			return newBitmap;
		}
	}

	/**
	 * Links one slice to its page: item is the page's PageIndex, partIndex counts bands from the
	 * top of the page, and itemIndex holds the slice's own number, which the caches compare to
	 * PageIndex.major.
	 */
	class Slice {
		PageIndex item;
		int partIndex;
		int itemIndex;

		Slice(PageIndex item, int partIndex, int originalIndex) {
			this.item = item;
			this.partIndex = partIndex;
			this.itemIndex = originalIndex;
		}

		@Override
		public String toString() {
			return this.item + "," + this.partIndex;
		}
	}
}
