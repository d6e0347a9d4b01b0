/*
 * Background task that builds a thumbnail ImageItem for one list row and posts a ThumbnailApplier
 * to the UI thread. It chooses a decoder from sortOrder2 and mode, and on any throwable it stores
 * an empty item so the applier still runs.
 */
package my.adbanner;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import app.resources.ResourceIds;

class ThumbnailLoader implements Runnable {
		final FilesystemFragmentV21 owner;
		final ImageView view;
		final int position;
		private final int mode;
		private final File file;
		final TextView label;
		final int colorValue;
		/**
		 * Written on the background thread and read by ThumbnailApplier after the post.
		 */
		ContentSource.ImageItem item;

		ThumbnailLoader(FilesystemFragmentV21 owner, ImageView view, int position, int mode, File file, TextView label, int colorValue) {
			this.owner = owner;
			this.view = view;
			this.position = position;
			this.mode = mode;
			this.file = file;
			this.label = label;
			this.colorValue = colorValue;
		}

		@Override public void run() {
			final Integer tag = (Integer) view.getTag();
			// A null tag still proceeds; only a mismatching tag stops the load, and then no
			// applier is posted.
			if (tag != null && tag.intValue() != position) {
				return;
			}

			try {
				// When the field under mask 0xf000000 is below 0x2000000 (field value 0 or 1),
				// every file decodes as a bitmap regardless of mode.
				if ((MainActivity.sortOrder2 & 0xf000000) < 33554432) {
					item = BitmapDocument.decodeBitmap(file, owner.thumbWidth, owner.thumbHeight, owner.pictureMode);
					// The description is the lowercased resource string, a colon, then width x
					// height, for example ":640x480" after the string.
					item.description = owner.mainActivity.getString(ResourceIds.reslvl).toLowerCase() + ":" + item.width + "x" + item.height;
				} else {
					switch (mode) {
						case 8:
							item = PdfDocument.loadThumbnail(file, owner.thumbWidth, owner.thumbHeight, owner.mainActivity);
							break;
						case 4:
							VideoThumbnailer vt = new VideoThumbnailer(file, 0, owner.mainActivity);
							// release sits in finally, so the thumbnailer is released even when
							// frame creation throws.
							try {
								item = vt.createFrame(owner.thumbWidth, owner.thumbHeight);
							} finally {
								vt.release();
							}
							item.description = vt.describe(owner.mainActivity);
							break;
						case 512:
							VideoThumbnailer vt2 = new VideoThumbnailer(file, 0, owner.mainActivity);
							try {
								item = vt2.createScaled(owner.thumbWidth, owner.thumbHeight);
							} finally {
								vt2.release();
							}
							item.description = vt2.describe(owner.mainActivity);
							break;
						case 16:
							item = BookReader.loadCover(file, owner.thumbWidth, owner.thumbHeight, owner.mainActivity);
							break;
						default:
							item = BitmapDocument.decodeBitmap(file, owner.thumbWidth, owner.thumbHeight, owner.pictureMode);
							item.description = owner.mainActivity.getString(ResourceIds.reslvl).toLowerCase() + ":" + item.width + "x" + item.height;
							break;
					}
				}
			} catch (Throwable t) {
				item = new ContentSource.ImageItem();
				item.bitmap = null;
			}

			owner.mainActivity.runOnUiThread(new ThumbnailApplier(this));
		}
	}
