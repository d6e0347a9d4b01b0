/*
 * Reuses bitmaps by exact size. recycle keeps soft references in one shared synchronized list, and
 * the constructor takes a matching bitmap or creates a new RGB_565 one, then wraps it in a Canvas.
 */
package my.adbanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BitmapPool
	{
	private static List pool = Collections.synchronizedList(new ArrayList());
	int sampleSize;
	Bitmap bitmap;
	Canvas canvas;
	boolean inUse;
	int line;
	
	/**
	 * Holds the list's lock while iterating so concurrent recycle calls cannot disturb the
	 * iterator. It removes and returns the first live bitmap of exactly width by height and skips
	 * entries the collector has cleared.
	 */
	private static Bitmap takeFromPool(int width,int height)
		{
		synchronized(pool)
			{
			for(Iterator iter = pool.iterator();iter.hasNext();)
				{
				Bitmap bmp = ((SoftReference<Bitmap>)iter.next()).get();
				if(bmp != null && bmp.getWidth() == width && bmp.getHeight() == height)
					{
					iter.remove();
					return bmp;
					}
				}
			}
		return null;
		}
	
	static void recycle(Bitmap bitmap)
		{
		if(bitmap != null)
			pool.add(new SoftReference<Bitmap>(bitmap));
		}
	
	void markAvailable()
		{
		inUse = false;
		}
	
	BitmapPool(int width,int height,int sampleSize)
		{
		this.sampleSize = sampleSize;
		bitmap = takeFromPool(width,height);
		if(bitmap == null)
			bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
		canvas = new Canvas(bitmap);
		}
	}
