package my.adbanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for cropping, rotating and reading EXIF orientation. Reused destination bitmaps
 * are reconfigured in place, so they must already hold enough bytes for the new size.
 */
public abstract class ImageUtils
{
	/*** paint for shading the page border */
	static final Paint shadePaint;
	static
	{
		shadePaint = new Paint();
		// Translucent black, drawn over the copied pixels, so the shaded strip lies inside the
		// page instead of adding width.
		shadePaint.setColor(0x60000000);
	}

	/*** border width is 3% of the smaller dimension when the border option is on, else 0 */
	static int borderWidth(int maxWidth, int maxHeight)
	{
		int value = Math.min(maxWidth, maxHeight);
		// Multiplies before dividing so the 3% survives integer math: min(1080, 1920) with the
		// option on gives 3*1080/100 = 32.
		return ((MainActivity.imageOptions & 2)!=0 ? 3 : 0)*value/100;
	}

	/*** whether exif orientation should be read for an image of this extension */
	static boolean isExifFormat(String ext)
	{
		// Bit 0x40 of imageOptions turns EXIF reading on; HEIC counts only above API 27.
		if ((MainActivity.imageOptions & 0x40)==0) return false;
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jpe") ||
		ext.equals("webp") || Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.O_MR1 &&
		ext.equals("heic");
	}

	/*** crop a part of bitmap. if required, also draw in-page border.*/
	static Bitmap cropBitmap(Bitmap os, int left, int top, int width, int height, int border, int borderSide)
	{
		// Returns null for an empty or negative size, so callers must expect a null bitmap.
		if (width <= 0 || height <= 0) return null;
		Rect srcRect = new Rect(left, top, left + width, top + height);
		RectF desRect = new RectF(0.f, 0.f, width, height);
		// check not support config
		Bitmap.Config cfg = toSupportedConfig(os.getConfig());
		Bitmap ds = Bitmap.createBitmap(width, height, cfg);
		Canvas canvas = new Canvas(ds);
		canvas.drawBitmap(os, srcRect, desRect, null);
		// in page border fill: 2 is the right side, any other the left side
		if (border > 0 && borderSide > 0) {
			if (borderSide == 2)
				canvas.drawRect(width - border, 0, width, height, shadePaint);
			else
				canvas.drawRect(0, 0, border, height, shadePaint);
		}
		return ds;
	}

	/*** crop a part of bitmap into ds. if required, also draw in-page border.*/
	static void cropIntoBitmap(Bitmap os, int left, int top, int width, int height, Bitmap ds, int border, int borderSide)
	{
		Rect srcRect = new Rect(left, top, left + width, top + height);
		RectF desRect = new RectF(0.f, 0.f, width, height);
		// Reuses ds's memory; Android throws if the new size needs more bytes than ds was
		// allocated with.
		ds.reconfigure(width, height, ds.getConfig());
		// A reused bitmap keeps its old pixels, which would show through a source with alpha;
		// opaque sources skip the clear.
		if (os.hasAlpha()) ds.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(ds);
		canvas.drawBitmap(os, srcRect, desRect, null);
		if (border > 0 && borderSide > 0) {
			if (borderSide == 2)
				canvas.drawRect(width - border, 0, width, height, shadePaint);
			else canvas.drawRect(0, 0, border, height, shadePaint);
		}
	}

	/*** Reads exif orientation from input stream. If error, return 0 */
	static int readExifOrientation(InputStream in)
	{
		// Any failure, including an unreadable stream, yields 0, which orientationToDegrees treats
		// as no rotation.
		try
		{ return (new ExifInterface(in)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0); }
		catch (Exception e) { return 0; }
	}

	/*** Reads exif orientation from file. If error, return 0 */
	static int readExifOrientation(String fileName)
	{
		try
		{ return (new ExifInterface(fileName)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0); }
		catch (Exception e) { return 0; }
	}

	/***  Reads exif orientation from page item. If not read, return 0 */
	static int readOrientation(BitmapDocument.PageItem item)
	{
		// Type 3 holds a File, type 1 a byte array whose valid length is item.size(), and anything
		// else an InputStream.
		int lazyType = item.getType();
		if (lazyType == 3) {
			// file
			String fileName = ((File)item.get()).getAbsolutePath();
			return readExifOrientation(fileName);
		}
		else if (lazyType == 1) {
			// byte array
			byte[] data = (byte[]) item.get();
			InputStream in = new ByteArrayInputStream(data, 0, item.size());
			return readExifOrientation(in);
		}
		else {
			InputStream in = (InputStream) item.get();
			if (in==null) return 0;
			// if lock object exist then synchronize with other user
			// because other user may used this stream.
			final Object lock = item.getArchive();
			// Reading and closing happen under the item's lock so other users of the same stream
			// cannot read it meanwhile. Closing the wrapper closes the shared stream too.
			if (lock != null) {
				synchronized (lock) {
					in = new CountingInputStream(in, item.size());
					int ds = readExifOrientation(in);
					try { in.close();} catch (Exception e) {}
					return ds;
				}
			}
			else {
				in = new CountingInputStream(in, item.size());
				int ds = readExifOrientation(in);
				try { in.close();} catch (Exception e) {}
				return ds;
			}
		}
	}

	/*** other config (include not support config) convert to ARGB_8888*/
	static Bitmap.Config toSupportedConfig(Bitmap.Config cfg)
	{
		Bitmap.Config cfg2;
		if (null == cfg) cfg2 = Bitmap.Config.ARGB_8888;
		else {
			switch (cfg) {
				case RGB_565:
					cfg2 = Bitmap.Config.RGB_565;
					break;
				case ALPHA_8:
					cfg2 = Bitmap.Config.ALPHA_8;
					break;
				default:
					cfg2 = Bitmap.Config.ARGB_8888;
				}
		}
		return cfg2;
	}

	/*** Convert ORIENTATION_* value to its angle in degree. */
	static int orientationToDegrees(int orientation)
	{
		int degree;
		// Mirrored orientations map to their rotation only, and the flip is not applied. Flip
		// horizontal, 0 and unknown values give 0.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				degree = 270;
				break;
			default:
				degree = 0;
		}
		return degree;
	}

	/*** Draw a part of os rotated by matrix into ds. borderSide 4 shades the top,
	 * 3 the bottom, 2 the right and any other the left strip. */
	private static void drawTransformed(Bitmap os, int left, int top, int width, int height,
		Bitmap ds, Matrix matrix, int border, int borderSide)
	{
		Rect srcRect = new Rect(left, top, left+width, top+height);
		RectF srcRF = new RectF(0.f, 0.f, width, height);
		// Compute the bounds of the moved bitmap
		RectF dsRF = new RectF();
		// Example: rotating a 200x100 rect by 90 maps it to (-100,0)-(0,200), so ds becomes
		// 100x200 and the translate below shifts by +100 to keep it on the canvas.
		matrix.mapRect(dsRF, srcRF);
		ds.reconfigure(Math.round(dsRF.width()), Math.round(dsRF.height()), ds.getConfig());
		if (os.hasAlpha()) ds.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(ds);
		// Shift so the rotated bounds start at the origin
		canvas.translate(-dsRF.left, -dsRF.top);
		canvas.concat(matrix);
		canvas.drawBitmap(os, srcRect, srcRF, null);
		// in page border fill
		if (border > 0 && borderSide > 0) {
			if (borderSide == 4)
				canvas.drawRect(0, 0, width, border, shadePaint);
			else if (borderSide == 3)
				canvas.drawRect(0, height - border, width, height, shadePaint);
			else if (borderSide == 2)
				canvas.drawRect(width - border, 0, width, height, shadePaint);
			else canvas.drawRect(0, 0, border, height, shadePaint);
		}
	}

	/*** Draw whole os rotated by matrix into ds */
	private static void drawTransformedInto(Bitmap os, Bitmap ds, Matrix matrix)
	{
		Rect srcRect = new Rect(0, 0, os.getWidth(), os.getHeight());
		RectF srcRF = new RectF(0.f, 0.f, srcRect.width(), srcRect.height());
		// Compute the bounds of the moved bitmap
		RectF dsRF = new RectF();
		matrix.mapRect(dsRF, srcRF);
		ds.reconfigure(Math.round(dsRF.width()), Math.round(dsRF.height()), ds.getConfig());
		if (os.hasAlpha()) ds.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(ds);
		// Shift so the rotated bounds start at the origin
		canvas.translate(-dsRF.left, -dsRF.top);
		canvas.concat(matrix);
		canvas.drawBitmap(os, srcRect, srcRF, null);
	}

	/*** Rotate bitmap by its orientation and crop it to the content aspect */
	static void rotateAndFit(ContentSource.ImageItem item, int contentWidth, int contentHeight)
	{
		// Crop sizes are measured as the image will appear, so width and height swap for 90 and
		// 270.
		int degrees = ImageUtils.orientationToDegrees(item.rotation);
		int cropWidth, cropHeight;
		if (degrees==90 || degrees==270) {
			cropWidth = item.bitmap.getHeight(); cropHeight = item.bitmap.getWidth();
		}
		else {
			cropWidth = item.bitmap.getWidth(); cropHeight = item.bitmap.getHeight();
		}
		int left, top;
		// Trims the longer side to the content aspect. For example, a 3000x2000 bitmap with
		// 1080x1920 content keeps width 1080*2000/1920 = 1125 and first puts 1875 into left.
		// contentWidth and contentHeight must be nonzero.
		if (cropWidth > cropHeight)
		{
			int bmpWidth = contentWidth*cropHeight/contentHeight;
			left = Math.max(0, cropWidth - bmpWidth);
			top = 0;
			cropWidth = bmpWidth;
		}
		else
		{
			int bmpHeight = contentHeight*cropWidth/contentWidth;
			top = Math.max(0, cropHeight - bmpHeight);
			left = 0;
			cropHeight = bmpHeight;
		}
		// default top-left, only change some case
		switch (degrees)
		{
			case 180: break;
			case 270: left = top; top = 0; break;
			case 90: top = left; left = 0; break;
			default: left = top = 0;
		}
		// The source rectangle is in stored bitmap coordinates, so sizes swap back for 90 and 270.
		ContentSource.PageLayout crop = (degrees==90 || degrees==270)
			? new ContentSource.PageLayout(left, top, cropHeight, cropWidth, 0, 0)
			: new ContentSource.PageLayout(left, top, cropWidth, cropHeight, 0, 0);
		applyCropTransform(item, degrees, crop);
	}

	/*** Rotate item.bitmap by degrees */
	static void rotateBitmap(ContentSource.ImageItem item, int degrees)
	{
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap rotated;
		try {
			// get a bitmap to draw into, if none, create a new rotated one
			Bitmap.Config cfg = item.bitmap.getConfig();
			// RGB_565 goes through obtainBitmap. Other configs request the same config, with null
			// read as ARGB_8888.
			if (Bitmap.Config.RGB_565 == cfg)
				rotated = BitmapDocument.obtainBitmap(item.bitmap.getWidth(),
					item.bitmap.getHeight(), cfg);
			else {
				if (cfg==null) cfg = Bitmap.Config.ARGB_8888;
				rotated = BitmapDocument.obtainBitmap(item.bitmap.getWidth(),
					item.bitmap.getHeight(), cfg);
			}
			// Without a pooled bitmap, createBitmap rotates in one filtered step; a pooled one is
			// resized to the rotated bounds by drawTransformedInto.
			if (rotated == null)
				rotated = Bitmap.createBitmap(item.bitmap, 0, 0, item.bitmap.getWidth(),
					item.bitmap.getHeight(), matrix, true);
			else drawTransformedInto(item.bitmap, rotated, matrix);
		} catch (OutOfMemoryError err) {
			// out of memory
			item.state = 5;
			return;
		}
		// release source bitmap
		BitmapDocument.releaseBitmap(item.bitmap, item.rotation);
		item.bitmap = rotated;

	}

	/*** Crop larger length of source that dimension near the content aspect fitting. */
	static void cropToAspect(ContentSource.ImageItem item, int contentWidth,
		int contentHeight)
	{
		Bitmap dib0 = item.bitmap;
		int width0 = item.bitmap.getWidth();
		int height0 = item.bitmap.getHeight();
		Bitmap dib1;
		int width1, height1, left, top;
		// Ratios beyond 4:1 are cut along the long side to the content aspect. Example: 1000x5000
		// with 1080x1920 content keeps height 1920*1000/1080 = 1777. It is centred at top
		// (5000-1777)/2 = 1611 when bit 0x400000 is set, else taken from the top.
		if (height0 > width0*4)
		{
			width1 = width0;
			height1 = contentHeight*width0/contentWidth;
			left = 0;
			top = (MainActivity.optionFlags & 0x400000) != 0 ? (height0 - height1)/2 : 0;
			dib1 = cropBitmap(dib0, left, top, width1, height1, 0, 0);
		}
		else if (width0 > height0*4)
		{
			height1 = height0;
			width1 = contentWidth*height0/contentHeight;
			top = 0;
			left = (MainActivity.optionFlags & 0x400000) != 0 ? (width0 - width1)/2 : 0;
			dib1 = cropBitmap(dib0, left, top, width1, height1, 0, 0);
		}
		else {
			// With bit 0x400000 set, images up to 4:1 stay whole; otherwise they are cut from the
			// top-left corner to the content aspect.
			if ((MainActivity.optionFlags&0x400000)!=0) return;
			if (width0 > height0)
			{
				height1 = height0;
				width1 = contentWidth*height0/contentHeight;
				top = 0;
				left = 0;
			}
			else
			{
				width1 = width0;
				height1 = contentHeight*width0/contentWidth;
				left = 0;
				top = 0;
			}
			dib1 = cropBitmap(dib0, left, top, width1, height1, 0, 0);
		}
		item.bitmap = dib1;
	}

	/*** Compute crop rect from crop setting, page size and view mode
	 * @param width  page width
	 * @param height  page height
	 * @param viewMode  view mode of main activity; modes 1 and 2 show one half of the page
	 * @param orientation  rotation of the page in degrees
	 * @return crop rect with border size and side for painting page.
	 */
	static ContentSource.PageLayout computeCropRect(int width, int height, int viewMode, int orientation)
	{
		int left, top, bottom, right, middle;
		// Crop percentages refer to the page as viewed, and each rotation remaps them onto the
		// stored bitmap's sides. middle scales with width for 0 and 180 and with height for 90 and
		// 270.
		if (orientation == 270) {
			left = CropImageActivity.cropBottom*width/100;
			top = CropImageActivity.cropLeft*height/100;
			right = CropImageActivity.cropTop*width/100;
			bottom = CropImageActivity.cropRight*height/100;
			middle = CropImageActivity.cropCenter*height/100;
		}
		else if (orientation == 180) {
			left = CropImageActivity.cropRight*width/100;
			top = CropImageActivity.cropBottom*height/100;
			right = CropImageActivity.cropLeft*width/100;
			bottom = CropImageActivity.cropTop*height/100;
			middle = CropImageActivity.cropCenter*width/100;
		}
		else if (orientation == 90) {
			left = CropImageActivity.cropTop*width/100;
			top = CropImageActivity.cropRight*height/100;
			right = CropImageActivity.cropBottom*width/100;
			bottom = CropImageActivity.cropLeft*height/100;
			middle = CropImageActivity.cropCenter*height/100;
		}
		else {
			left = CropImageActivity.cropLeft*width/100;
			top = CropImageActivity.cropTop*height/100;
			right = CropImageActivity.cropRight*width/100;
			bottom = CropImageActivity.cropBottom*height/100;
			middle = CropImageActivity.cropCenter*width/100;
		}
		// Doubled so middle spans the whole centre gap. Example: width 1000, height 1400, cropLeft
		// and cropRight 5, cropCenter 2 give left = right = 50, middle = 40, halfWidth = 430, and
		// borderWidth = 30 with the border option on.
		middle *= 2;
		int borderWidth = borderWidth(width, height),  side;
		int x = left, y = top, w, h;
		int halfWidth = (width - left - right - middle)/2;
		int halfHeight = (height - top - bottom - middle)/2;
		// half page modes: take one half without the center gap, border on the inner side
		if (viewMode == 1) {
			if (orientation == 270) {
				side = ((MainActivity.imageOptions&4)!=0) ? 3 : 0;
				w = width - left - right;
				h = halfHeight + borderWidth;
			}
			else if (orientation == 180) {
				side = ((MainActivity.imageOptions&4)!=0) ? 1 : 0;
				x = left + halfWidth + middle - borderWidth;
				w = halfWidth + borderWidth;
				h = height - top - bottom;
			}
			else if (orientation == 90) {
				side = ((MainActivity.imageOptions&4)!=0) ? 4 : 0;
				y = top + halfHeight + middle - borderWidth;
				w = width - left - right;
				h = halfHeight + borderWidth;
			}
			else {
				side = ((MainActivity.imageOptions&4)!=0) ? 2 : 0;
				w = halfWidth + borderWidth;
				h = height - top - bottom;
			}
		}
		else if (viewMode == 2) {
			if (orientation == 270) {
				side = ((MainActivity.imageOptions&4)!=0) ? 4 : 0;
				y = top + halfHeight + middle - borderWidth;
				w = width - left - right;
				h = halfHeight + borderWidth;
			}
			else if (orientation == 180) {
				side = ((MainActivity.imageOptions&4)!=0) ? 2 : 0;
				w = halfWidth + borderWidth;
				h = height - top - bottom;
			}
			else if (orientation == 90) {
				side = ((MainActivity.imageOptions&4)!=0) ? 3 : 0;
				w = width - left - right;
				h = halfHeight + borderWidth;
			}
			else {
				side = ((MainActivity.imageOptions&4)!=0) ? 1 : 0;
				x = left + halfWidth + middle - borderWidth;
				w = halfWidth + borderWidth;
				h = height - top - bottom;
			}
		}
		else {
			// other view modes: whole cropped page without border
			w = width - left - right;
			h = height - top - bottom;
			borderWidth = 0;
			side = 0;
		}
		return new ContentSource.PageLayout(x, y, w, h, borderWidth, side);
	}

	/*** Apply cropping value in crop to item.bitmap. If fail, item is left unchanged
	 *
	 * @param item          processing lazyData item
	 * @param orientation   rotation angle of bitmap
	 * @param crop reference using for crop
	 */
	static void applyCropTransform(ContentSource.ImageItem item, int orientation, ContentSource.PageLayout crop)
	{
		Bitmap source = item.bitmap;
		try {
			Bitmap rotated;
			Bitmap.Config cfg = source.getConfig();
			// Pooled bitmaps are requested at the crop size, then reconfigured to the output size,
			// which swaps width and height for 90 and 270.
			if (Bitmap.Config.RGB_565 == cfg)
				rotated = BitmapDocument.obtainBitmap(crop.baseWidth, crop.baseHeight, cfg);
			else {
				if (cfg==null) cfg = Bitmap.Config.ARGB_8888;
				rotated = BitmapDocument.obtainBitmap(crop.baseWidth, crop.baseHeight, cfg);
			}
			Bitmap.Config cfg0 = toSupportedConfig(source.getConfig());
			if (rotated == null) {
				int destWidth, destHeight;
				if (orientation == 90 || orientation == 270) {
					destWidth = crop.baseHeight;
					destHeight = crop.baseWidth;
				}
				else {
					destWidth = crop.baseWidth;
					destHeight = crop.baseHeight;
				}
				rotated = Bitmap.createBitmap(destWidth, destHeight, cfg0);
			}
			else {
				int destWidth, destHeight;
				if (orientation == 90 || orientation == 270) {
					destWidth = crop.baseHeight;
					destHeight = crop.baseWidth;
				}
				else {
					destWidth = crop.baseWidth;
					destHeight = crop.baseHeight;
				}
				rotated.reconfigure(destWidth, destHeight, cfg0);
			}
			Matrix matrix = new Matrix();
			matrix.setRotate(orientation);
			drawTransformed(source, crop.offsetX, crop.offsetY, crop.baseWidth, crop.baseHeight, rotated, matrix, crop.cropWidth,
				crop.cropSide);
			// draw rotated to item
			item.bitmap = rotated;
			// recycle rejected  bitmap
			BitmapDocument.releaseBitmap(source, item.rotation);
		} catch (Throwable e) {}
	}

	/*** wrapping stream for count read bytes */
	private static class CountingInputStream extends InputStream
	{
		/**
		 * Counts consumed bytes so available() can report length minus bytesRead. End of stream
		 * (-1) adds nothing.
		 */
		InputStream wrapped;
		long bytesRead;
		long length;
		private CountingInputStream(InputStream os, long length) {
			this.wrapped = os;
			this.length = length;
		}

		@Override
		public int read() throws IOException
		{
			int ds = wrapped.read();
			if (ds >= 0) bytesRead += 1;
			return ds;
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			int ds = wrapped.read(b);
			if (ds > 0) bytesRead += ds;
			return ds;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int ds = wrapped.read(b, off, len);
			if (ds > 0) bytesRead += ds;
			return ds;
		}

		@Override
		public int available() {
			// remain non-read
			long remain = length - bytesRead;
			// Clamped because available() returns an int while length is a long.
			return remain > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)remain;
		}

		@Override
		public void close() throws IOException { wrapped.close(); }

		/*** mark state */
		long markPosition = -1;

		/**
		 * Records the position only when the wrapped stream supports marks, so reset can restore
		 * bytesRead.
		 */
		@Override
		public synchronized void mark(int readlimit)
		{
			// mark input stream only mark state available
			if (wrapped.markSupported()) {
				wrapped.mark(readlimit);
				// mark own stream
				markPosition = bytesRead;
			}
		}

		@Override
		public boolean markSupported() { return wrapped.markSupported(); }

		@Override
		public synchronized void reset() throws IOException
		{
			// Without mark support or an earlier mark, reset returns silently instead of throwing.
			if (wrapped.markSupported() && markPosition >=0) {
				wrapped.reset();
				bytesRead = markPosition;
			}
		}

		@Override
		public long skip(long n) throws IOException
		{
			long ds = wrapped.skip(n);
			if (ds > 0) bytesRead += ds;
			return ds;
		}
	}
}
