/*
 * Pools mutable bitmaps as soft references: recycle adds one, and obtain removes the first live
 * one whose allocation fits, reshapes it if needed, and returns it or null. Both lock the set
 * itself.
 */
package my.adbanner;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BitmapPool2 {
	
	static Set pool = Collections.synchronizedSet(new HashSet());
	
	public static Bitmap obtain(int width, int height) {
		synchronized (pool) {
			for (Iterator iter=pool.iterator(); iter.hasNext();) {
				Bitmap bm=(Bitmap)((SoftReference)iter.next()).get();
				if (bm==null) {
					iter.remove();
					continue;
				}
				// ARGB_8888 takes four bytes per pixel, so 100x50 needs 20000 bytes; a bitmap with
				// a smaller allocation is skipped.
				int size=width*height*4;
				if (size>bm.getAllocationByteCount())
					continue;
				iter.remove();
				
				try {
					if (bm.getWidth()!=width ||bm.getHeight()!=height)
						bm.reconfigure(width, height, Bitmap.Config.ARGB_8888);
					return bm;					
				} catch (Exception e) {}
				break;
				
			}
		}
		return null;
	}	
	
	static void recycle(Bitmap bitmap) {
	   if (bitmap != null && bitmap.isMutable())
		synchronized (pool) {
			pool.add(new SoftReference(bitmap));
		}
	}
}
