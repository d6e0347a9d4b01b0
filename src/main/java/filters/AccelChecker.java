package filters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import my.adbanner.BitmapPool2;

/**
 * Runs an ImageFilter over bitmaps for the viewers. stop() makes a filter run in progress give up,
 * and filter() then returns null, as it does when memory runs out.
 */
public class AccelChecker {
	private final Context context;
	private ImageFilter imageFilter;
	private volatile boolean stopped;

	public AccelChecker(Context context) {
		this.context = context;
	}

	public void init(ImageFilter filter) {
		imageFilter = filter;
		stopped = false;
	}

	/**
	 * A filtered copy of bitmap, or null without a filter, after stop() or when memory runs out.
	 * A tile's copy comes from the tile pool when it has one to spare.
	 */
	public Bitmap filter(Bitmap bitmap, boolean tile) {
		if (imageFilter == null || bitmap == null || stopped) return null;
		try {
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] src = new int[width * height];
			int[] dst = new int[width * height];
			bitmap.getPixels(src, 0, width, 0, 0, width, height);
			imageFilter.apply(src, dst, width, height);
			if (stopped) return null;
			Bitmap result = tile ? BitmapPool2.obtain(width, height) : null;
			if (result == null) result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			result.setPixels(dst, 0, width, 0, 0, width, height);
			return result;
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}

	public void stop() {
		stopped = true;
	}

	public void release() {
		imageFilter = null;
	}

	/** Whether the activity's window draws with hardware acceleration. */
	public static boolean isHardwareAccelerated(Context context) {
		return context instanceof Activity && (((Activity)context).getWindow().getAttributes().flags
			& WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
	}
}
