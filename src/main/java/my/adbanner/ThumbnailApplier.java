/*
 * Applies a ThumbnailLoader's result on the UI thread, but only while the image view's tag still
 * equals the loader's position, so a recycled row keeps its own content. Without a bitmap, it
 * wraps the current drawable in a ripple when there is no label. With a bitmap, it shows the plain
 * bitmap when a label exists, or a ripple-wrapped BitmapDrawable otherwise, then clears the color
 * filter. Any description is appended to the label on a new line.
 */
package my.adbanner;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;

class ThumbnailApplier implements Runnable {
		private final ThumbnailLoader loader;

		ThumbnailApplier(ThumbnailLoader loader) {
			this.loader = loader;
		}

		@Override public void run() {
			Integer currentTag2 = (Integer) loader.view.getTag();
			if (loader.item == null || loader.item.bitmap == null) {
				if (currentTag2 != null && currentTag2.intValue() == loader.position) {
					if (loader.label == null) {
						loader.view.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ReadCache.getRead90Color(loader.owner.resources, loader.colorValue)), loader.view.getDrawable(), null));
					}
					if (loader.label != null && loader.label != null && loader.item != null && loader.item.description != null) {
						loader.label.setText(loader.label.getText() + "\n" + loader.item.description);
					}
				}
			} else if (currentTag2 != null && currentTag2.intValue() == loader.position) {
				if (loader.label != null) {
					loader.view.setImageBitmap(loader.item.bitmap);
				} else {
					loader.view.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ReadCache.getRead90Color(loader.owner.resources, loader.colorValue)), new BitmapDrawable(loader.owner.resources, loader.item.bitmap), null));
				}
				if (loader.label != null && loader.item.description != null) {
					loader.label.setText(loader.label.getText() + "\n" + loader.item.description);
				}
				loader.view.clearColorFilter();
			}
		}
	}
