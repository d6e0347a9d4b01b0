/*
 * Presents one image behind a content Uri as a single-page source. The constructor wraps the Uri
 * in a PageItem that loads its bytes lazily, decodes it once through BitmapDocument.decode and
 * keeps the result in info; later loads and draws return info or a value derived from it. If
 * decoding throws, info stays null and getStatus reports 3.
 */
package my.adbanner;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.utils.IOUtils;

public class UriPageSource implements ContentSource {

	Uri uri;
	String path;
	ImageItem info;
	/**
	 * Stays 0 and is what getPageCount returns, while size and getTotalPageCount report 1.
	 */
	int index;

	@Override
	public int getPageCount() {
		return index;
	}

	@Override
	public PageIndex get(int page) {
		return new PageIndex();
	}

	@Override
	public String getRangeText() {
		return "0/0";
	}

	@Override
	public int indexOf(PageIndex index) {
		return 0;
	}

	/**
	 * Fills the listener with an image derived from the decoded info and marks it loaded.
	 */
	@Override
	public void drawRegion(PageListener info, int thumbHeight, int retry, int request) {
		info.image = BitmapDocument.deriveInfo(this.info, 1, request);
		info.loaded = true;
	}

	@Override
	public void setVisibleRange(int pageHeight, int request) {
	}

	@Override
	public String getPageName(PageIndex index) {
		return getName();
	}

	@Override
	public void close() {

	}

	@Override
	public int getContentType() {
		return 1;
	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public ImageItem loadRegion(PageIndex index, int thumbHeight, int retry, int request) {
		return BitmapDocument.deriveInfo(info, 1, request);
	}

	@Override
	public ContentSource getParentSource() {
		return null;
	}

	@Override
	public ImageItem loadThumbnail(PageIndex index) {
		return new ImageItem();
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public PageIndex getPageAt(int index) {
		return null;
	}

	/**
	 * 3 when decoding failed and info is null, otherwise the decoded item's own state.
	 */
	@Override
	public int getStatus() {
		return info == null ? 3 : info.state;
	}

	@Override
	public int getTotalPageCount() {
		return size();
	}

	@Override
	public int getDefaultPage() {
		return 0;
	}

	@Override
	public ImageItem loadImage(PageIndex index) {
		return info;
	}

	public UriPageSource(final String path, final Uri uri, final Context context) {
		this.path = path;
		this.uri = uri;
		final String ext = AppUtils.getFileExtension(path);

		final ContentResolver resolver = context.getContentResolver();
		BitmapDocument.PageItem item = new BitmapDocument.PageItem() {

			File cacheFile;

			@Override
			public String getExtension() {
				return ext;
			}
			byte[] data;
			@Override
			public Object getArchive() {
				return null;
			}
			@Override
			public String getName() {
				return path;
			}
			@Override
			public int getType() {
				// Exact lowercase match on the extension: "tif" or "tiff" gives 3, anything else
				// gives 1.
				return "tif".equals(ext) || "tiff".equals(ext) ? 3: 1;
			}
			@Override
			public Object get() {
				try {
					// TIFF content is copied to a cache file; other images are kept in memory
					if (getType() == 3) {
						// An existing non-empty cache file is reused; otherwise it is rebuilt
						// under the cache directory with a name built from the Uri and path, path
						// separators replaced by '$'.
						if (cacheFile == null || !cacheFile.isFile() || cacheFile.length() <= 0)
							cacheFile = new File(context.getCacheDir(), ("." + uri.toString() + "$" + path).replace(File.separatorChar, '$'));
						else return cacheFile;
						FileOutputStream fos = new FileOutputStream(cacheFile);
						InputStream fis = null;
						try {
							fis = resolver.openInputStream(uri);
							IOUtils.copy(fis, fos, 32768);
						} finally {
							IOUtils.closeQuietly(fos);
							IOUtils.closeQuietly(fis);
						}
						return cacheFile;
					} else {
						// The bytes are read once and kept for later calls.
						if (data == null) {
							InputStream fis = resolver.openInputStream(uri);
							try {
								data = IOUtils.toByteArray(fis);
							} finally {
								fis.close();
							}
						}
						return data;
					}
				} catch (Exception e) {
				}
				// Any failure while opening or copying falls through to null.
				return null;
			}
			@Override
			public int size() {
				// Reports 0 until get has loaded the content.
				if (getType() == 3)
					return cacheFile == null ? 0: Math.max(0, (int)cacheFile.length());
				else
					return data == null ? 0: data.length;
			}

		};

		index = 0;
		// Resets shared static decode state before this decode.
		BitmapDocument.decodeState = 0;
		try {
			info = BitmapDocument.decode(item, -1, -1, MainActivity.decodeOption, false);
		} catch (IOException e) {

		}
	}
}
