/*
 * Renders the pages of a PDF through Android's PdfRenderer for the viewer's ContentSource
 * interface, caching one instance per file path plus a separate one for thumbnails. getOrOpen
 * returns a cached document or calls openDocument, which checks encryption, builds an instance and
 * opens a descriptor and renderer through initSource and openRenderer. renderPageBitmap opens one
 * page, scales it into a pooled or new bitmap through renderPage and closes the page again, while
 * renderTile draws one region of a page into a tile. The synchronized render methods share the
 * single page, matrix and canvas fields, and release closes the renderer and descriptor once.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.jaltetia.DocumentEntry;
import app.jaltetia.BookContent;
import app.resources.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PdfDocument implements ContentSource
	{
	/**
	 * Static, so a SecurityException on any document makes size and renderPageBitmap of every
	 * instance report failure until a later open succeeds.
	 */
	static boolean accessDenied;
	/**
	 * Keyed by absolute path for the viewing instance and by path plus "\tthumb" for the thumbnail
	 * instance, so the two never share a renderer.
	 */
	static Map documentCache = Collections.synchronizedMap(new HashMap<String,PdfDocument>());
	
	private File file;
	private boolean released;
	private Canvas canvas = new Canvas();
	private DocumentEntry source;
	
	Context context;
	ParcelFileDescriptor descriptor;
	PdfRenderer renderer;
	PdfRenderer.Page page;
	Matrix matrix;
	int fileType;
	/**
	 * -1 until a renderer reports its count; size uses it to decide whether to open lazily.
	 */
	int pageCount = -1;
	int viewWidth, viewHeight;
	/**
	 * Stays 0 normally, becomes 2 for a thumbnail instance whose encryption check returned 2, and
	 * becomes 6 when opening hit a SecurityException.
	 */
	int status = 0;
	boolean thumbnail;
	
	private PdfDocument(File file,Context context)
		{
		this.file = file;
		this.context = context.getApplicationContext();
		}
	
	/**
	 * Each close sits in its own try, so a failure closing the renderer still lets the descriptor
	 * close. The released flag turns repeat calls into no-ops.
	 */
	private void release()
		{
		if(released) return;
		try
			{
			if(renderer != null)
				{
				renderer.close();
				renderer = null;
				}
			}
		catch(Throwable e)
			{
			}
		try
			{
			if(descriptor != null) 
				{
				descriptor.close();
				descriptor = null;
				}
			}
		catch(Throwable e)
			{
			}
		released = true;
		}
	
	/**
	 * Expects the page field to be an open page and returns an ImageItem with state 2 holding the
	 * rendered bitmap.
	 */
	private ImageItem renderPage(int width,int height,int kind,int rotation)
		{
		ImageItem image = new ImageItem(page.getWidth(),page.getHeight(),String.valueOf(page.getIndex()));
				
		// && binds tighter than ||, so the crop path runs for any positive rotation, or for
		// rotation 0 when option bit 0x20 is clear and some crop margin is set. Rotation -1, as
		// used for thumbnails and loadImage, always takes the plain path.
		if(rotation > 0 || (MainActivity.imageOptions & 0x20) == 0 
		   && rotation == 0 && (CropImageActivity.cropLeft > 0 
		   		|| CropImageActivity.cropTop > 0 
		   		|| CropImageActivity.cropRight > 0 
		   		|| CropImageActivity.cropBottom > 0))
			{
			PageLayout layout = ImageUtils.computeCropRect(page.getWidth(),page.getHeight(),MainActivity.viewMode,rotation);

			// The larger ratio makes the page cover the whole view. For a 1080x1920 view and a
			// 612x792 page, this gives max(1.76, 2.42) = 2.42, which kinds 0, 2 and 3 reduce by
			// 0.8 to 1.94. That yields a 1186x1536 bitmap.
			float scale = Math.max(width*1f/layout.baseWidth,height*1f/layout.baseHeight);
			if(kind == 0 || kind == 3 || kind == 2)
				scale *= 0.8f;
			else if(kind == -1)
				scale *= 1.2f;
			int pageWidth = (int)(layout.baseWidth*scale);
			int pageHeight = (int)(layout.baseHeight*scale);
			int max = ImageViewView.getBitmapMax();
			// Shrinks the longer side to the limit and keeps the aspect ratio with integer math.
			// With a limit of 1024, 1186x1536 becomes 1186*1024/1536 = 790 by 1024.
			if(pageWidth > max || pageHeight > max)
				{
				if(pageWidth > pageHeight)
					{
					pageHeight = pageHeight*max/pageWidth;
					pageWidth = max;
					}
				else if(pageHeight > pageWidth) 
					{
					pageWidth = pageWidth*max/pageHeight;
					pageHeight = max;
					}
				else pageWidth = pageHeight = max;
				}
			// The scale is recomputed from the clamped width so that the matrix fills the bitmap
			// that was actually allocated.
			scale = pageWidth*1f/layout.baseWidth;
			Bitmap bitmap = BitmapDocument.obtainBitmap(pageWidth,pageHeight);
			if(bitmap == null) bitmap = Bitmap.createBitmap(pageWidth,pageHeight,Bitmap.Config.ARGB_8888);
			// Clears pixels left over in a reused bitmap and gives transparent page areas a white
			// background.
			bitmap.eraseColor(Color.WHITE);
			if(matrix == null) matrix = new Matrix();
			else matrix.reset();
			// The translation comes before postScale, so the offsets are in page units and get
			// scaled along with the page.
			if(layout.offsetX == 0 && layout.offsetY == 0){}
			else matrix.setTranslate(-layout.offsetX,-layout.offsetY);
			matrix.postScale(scale,scale);
			page.render(bitmap,null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// Shades the cropped strip on the right edge when cropSide is 2 and on the left
			// otherwise, with its width scaled the same as the page.
			if(layout.cropWidth > 0 && layout.cropSide > 0)
				{
				canvas.setBitmap(bitmap);
				canvas.save();
				if(layout.cropSide == 2) canvas.drawRect(pageWidth - layout.cropWidth*scale,0,pageWidth,pageHeight,ImageUtils.shadePaint);
				else canvas.drawRect(0,0,layout.cropWidth*scale,pageHeight,ImageUtils.shadePaint);
				canvas.restore();
				}
			image.bitmap = bitmap;
			}
		else
			{
			float scale = Math.max(width*1f/page.getWidth(),height*1f/page.getHeight());
			if(kind == 0 || kind == 3 || kind == 2)
				scale *= 0.8f;
			else if(kind == -1)
				scale *= 1.2f;
			int pageWidth = (int)(page.getWidth()*scale);
			int pageHeight = (int)(page.getHeight()*scale);
			int max = ImageViewView.getBitmapMax();
			if(pageWidth > max || pageHeight > max)
				{
				if(pageWidth > pageHeight)
					{
					pageHeight = pageHeight*max/pageWidth;
					pageWidth = max;
					}
				else if(pageHeight > pageWidth) 
					{
					pageWidth = pageWidth*max/pageHeight;
					pageHeight = max;
					}
				else pageWidth = pageHeight = max;
				}
			Bitmap bitmap = BitmapDocument.obtainBitmap(pageWidth,pageHeight);
			if(bitmap == null) bitmap = Bitmap.createBitmap(pageWidth,pageHeight,Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			// A null transform makes PdfRenderer stretch the page to fill the bitmap, which the
			// computed size keeps proportional.
			page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			image.bitmap = bitmap;
			}
		image.state = 2;
		return image;
		}
		
	/**
	 * Synchronized because every call reuses the shared page, matrix and canvas. A failed open, an
	 * unopenable page or a denied access returns an empty ImageItem rather than null.
	 */
	private synchronized ImageItem renderPageBitmap(int pageIndex,int width,int height,boolean forThumb,int rotation)
		{
		// A missing renderer means the instance was released or never opened, so any stale
		// descriptor is closed before a new one is opened.
		if(renderer == null)
			{
			try 
				{
				if(descriptor != null)
					descriptor.close();
				}
			catch(Exception e)
				{
				}
			if(!openRenderer() || accessDenied) return new ImageItem();
			}
		
		try
			{
			page = renderer.openPage(pageIndex);
			}
		catch(Exception err)
			{
			return new ImageItem();
			}
		if(page == null) return new ImageItem();
		
		// Thumbnail requests only need the page size, so the page is closed at once and the item
		// carries no bitmap.
		if(forThumb)
			{
			ImageItem image = new ImageItem(page.getWidth(),page.getHeight(),String.valueOf(pageIndex));
			page.close();
			return image;
			}
		
		int mode = MainActivity.viewMode;
		int ori = mode; 
		// View mode 2 is treated as kind 0; both get the 0.8 reduction in renderPage.
		if(ori==2)ori=0;
		ImageItem image;
		try
			{
			try
				{
				image = renderPage(width,height,ori,rotation);
				if(image == null)
					{
					// A null result or an OutOfMemoryError gets one retry after a collection hint.
					// A second OutOfMemoryError yields an item with state 5.
					System.gc();
					image = renderPage(width,height,mode==2?3:ori,rotation);
					}
				}
			catch (OutOfMemoryError e)
				{
				try
					{
					System.gc();
					image = renderPage(width,height,mode==2?3:ori,rotation);
					}
				catch (OutOfMemoryError e2)
					{
					image = new ImageItem();
					image.state = 5;
					return image;
					}
				}
			}
		finally
			{
			// PdfRenderer allows only one open page at a time, so the page is closed even on the
			// early state-5 return; otherwise the next openPage would fail.
			page.close();
			}
		return image;
		}
	
	private boolean openRenderer()
		{
		try
			{
			// A DocumentEntry, set only by the forceRecreate path, supplies its own descriptor.
			// Otherwise the file is opened read-only.
			descriptor = source != null ? source.openDescriptor()
					: ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(descriptor);
			pageCount = renderer.getPageCount();
			accessDenied = false;
			}
		catch(IOException err)
			{
			release();
			return false;
			}
		catch(SecurityException err)
			{
			accessDenied = true;
			try
				{
				if(descriptor != null)
					{
					descriptor.close();
					descriptor = null;
					}
				}
			catch (IOException e)
				{
				}
			// Thumbnails and nonzero file types report failure. A regular viewing instance returns
			// true with status 6 and no renderer, and openDocument leaves such an instance out of
			// the cache.
			if(thumbnail || fileType != 0) return false;
			status = 6;
			}
		return true;
		}
	
	public static void closeAll()
		{
		synchronized(documentCache)
			{
			for(Object doc : documentCache.values())
				((PdfDocument)doc).release();
			documentCache.clear();
			}
		}
	
	/**
	 * A cached thumbnail with status 2 yields null. A cached instance bound to a different
	 * application context, or one whose size call throws IllegalStateException, is released and
	 * replaced by a fresh open, which overwrites its cache entry.
	 */
	public static PdfDocument getOrOpen(File file,Context context,boolean forThumb,boolean forceRecreate)
		{
		synchronized(documentCache)
			{
			PdfDocument retval = (PdfDocument)(forThumb ? documentCache.get(file.getAbsolutePath()+"\tthumb") 
					: documentCache.get(file.getAbsolutePath()));
			if(retval != null)
				{
				if(forThumb && retval.status == 2)
					return null;
				else if(retval.getContext() != context.getApplicationContext())
					{
					retval.release();
					return openDocument(file,context,forThumb,forceRecreate);
					}
				else try
					{
					retval.size();
					return retval;
					}
				catch(IllegalStateException err)
					{
					retval.release();
					return openDocument(file,context,forThumb,forceRecreate);
					}
				}
			else
				return openDocument(file,context,forThumb,forceRecreate);
			}
		}
	
	/**
	 * Returns null when the encryption check throws IOException or returns 1, or when the renderer
	 * cannot be opened. A thumbnail with check result 2 is cached without any renderer so that
	 * later lookups return null.
	 */
	private static PdfDocument openDocument(File file,Context context,boolean forThumb,boolean forceRecreate)
		{
		int retval;
		DocumentEntry source = null;
		try
			{
			if(forceRecreate)
				{
				source = BookContent.findDocument(file,true);
				// forceRecreate reads the header through the DocumentEntry, which is then stored
				// on the instance so openRenderer takes its descriptor from it.
				retval = AppUtils.checkPdfEncryption(source.openInputStream2(-1,0));
				source.close();
				}
			else 
				{
				retval = AppUtils.checkPdfEncryption(new FileInputStream(file));
				}
			}
		catch(IOException err)
			{
			return null;
			}
		if(retval == 1) return null;
		PdfDocument pdfSource = new PdfDocument(file,context);
		if(forThumb && retval == 2)
			pdfSource.status = 2;
		else if(!pdfSource.initSource(forThumb,retval,source))
			return null;
		if(pdfSource.status != 6)
			documentCache.put(forThumb ? file.getAbsolutePath()+"\tthumb" 
				: file.getAbsolutePath(),pdfSource);
		return pdfSource;
		}
	
	/**
	 * Renders page 0 at the requested size and labels the item with the page count. Any Throwable,
	 * a status-2 document or an empty document gives null.
	 */
	public static ImageItem loadThumbnail(File file,int width,int height,Context context)
		{
		try
			{
			PdfDocument doc = PdfDocument.getOrOpen(file,context,true,false);
			if(doc != null && doc.status != 2 && doc.size() > 0)
				{
				ImageItem image = doc.renderPageBitmap(0,width,height,false,-1);
				image.description = context.getString(ResourceIds.pagecount)+":"+doc.size();
				if(image.bitmap != null) 
					ImageUtils.cropToAspect(image,width,height);
				return image;
				}
			}
		catch(Throwable e)
			{
			}
		return null;
		}
	
	private boolean initSource(boolean forThumb,int fileType,DocumentEntry source) 
		{
		thumbnail = forThumb;
		this.fileType = fileType;
		this.source = source;
		return openRenderer();
		}
	
	@Override
	public int getStatus()
		{
		return status;
		}
	
	/**
	 * Pages are addressed by major alone, with minor fixed at 0 and index carrying the total page
	 * count; indexOf reads major back.
	 */
	@Override
	public PageIndex get(int viewIndex)
		{
		PageIndex ref = new PageIndex();
		ref.major = viewIndex;
		ref.minor = 0;
		ref.index = size();
		return ref;
		}
	
	@Override
	public String getRangeText()
		{
		return "0/0";
		}
	
	@Override
	public int indexOf(PageIndex ref)
		{
		return ref.major;
		}
	
	@Override
	public void drawRegion(PageListener listener,int width,int height,int ori)
		{
		// Records the size that loadImage later renders at: half the width for modes 0, 2 and 3
		// (two pages side by side), otherwise double the height. In page mode it sets one page or
		// a spread, while ori -1/-2 scroll and -3/-4 flip, with -2 and -4 passing false.
		int mode = MainActivity.viewMode;
		if(mode == 0 || mode == 3 || mode == 2)
			{
			viewWidth = width/2;
			viewHeight = height;
			}	
		else
			{
			viewWidth = width;
			viewHeight = height*2;
			}
		try
			{
			if(listener.mode == ImageViewView.PAGE_MODE)
				{
				if(!listener.paired)
					listener.setImage(BitmapDocument.fitToMode(loadImage(listener.firstPage),2,ori), 
							listener.position,listener.firstPage,listener.hint);
				else
					BitmapDocument.drawSpread(this,listener,loadImage(listener.firstPage),loadImage(listener.secondPage),
							listener.position,listener.firstPage,listener.secondPage);
				}
			else if(ori == -3 || ori == -4)
				BitmapDocument.flipToPage(this,listener,ori != -4);
			else if(ori == -1 || ori == -2)
				BitmapDocument.scrollToPage(this,listener,ori != -2);
			}
		catch(OutOfMemoryError err)
			{
			// An OutOfMemoryError leaves the listener with a state-5 item instead of propagating.
			if(listener.image == null) listener.image = new ImageItem();
			listener.image.state = 5;
			}
		}
	
	@Override
	public void setVisibleRange(int width,int height)
		{
		}
	
	@Override
	public String getPageName(PageIndex pageReference)
		{
		if(status == 2 || size() == 0) 
			return null;
		else
			return (pageReference.major+1)+" "+context.getString(ResourceIds.page);
		}
	
	@Override
	public boolean canRotate()
		{
		return false;
		}
	
	@Override
	public Uri getUri()
		{
		return Uri.fromFile(file);
		}
	
	@Override
	public boolean isComplete()
		{
		return false;
		}

	@Override
	public void close()
		{
		// Only the plain path key is removed from the cache.
		release();
		documentCache.remove(file.getAbsolutePath());
		}

	@Override
	public ImageItem loadRegion(PageIndex pageReference,int width,int height,int ori)
		{
		// Unlike loadImage, this passes ori through as the rotation, so a positive value selects
		// the crop path in renderPage.
		viewWidth = width;
		viewHeight = height;
		return renderPageBitmap(pageReference.major,width,height,false,ori);
		}
	
	@Override
	public ContentSource getParentSource()
		{
		return null;
		}

	@Override
	public ImageItem loadThumbnail(PageIndex pageReference)
		{
		return renderPageBitmap(pageReference.major,viewWidth,viewHeight,true,-1);
		}

	@Override
	public int getContentType()
		{
		return 11;
		}

	@Override
	public int getKind()
		{
		return 2;
		}

	@Override
	public Context getContext()
		{
		return context;
		}

	@Override
	public String getName()
		{
		return file.getName();
		}

	@Override
	public PageIndex getPageAt(int viewIndex)
		{
		return null;
		}

	/**
	 * Lazily reopens the renderer when no count is known yet, and returns -1 if that fails or
	 * access is denied.
	 */
	@Override
	public int size()
		{
		if(pageCount < 0)
			{
			try 
				{ 
				if(descriptor != null)
					descriptor.close();
				}
			catch(Exception e)
				{
				}
			if(!openRenderer() || accessDenied) return -1;
			pageCount = renderer.getPageCount();
			}
		return pageCount;
		}

	@Override
	public int getPageCount()
		{
		return size();
		}

	@Override
	public int getTotalPageCount()
		{
		return size();
		}

	@Override
	public int getDefaultPage()
		{
		return 0;
		}

	@Override
	public ImageItem loadImage(PageIndex pageReference)
		{
		return renderPageBitmap(pageReference.major,viewWidth,viewHeight,false,-1);
		}
	
	/**
	 * Unlike renderPageBitmap, this does not reopen a missing renderer. The page is positioned by
	 * the crop offset, scaled to width by height and shifted to x,y, and null is returned on any
	 * failure.
	 */
	public synchronized BitmapTile renderTile(PageIndex pageReference, float x, float y, float width, float height, int bitmapWidth, int bitmapHeight,int rotation)
		{
		if(renderer == null)
			{
			return null;
			}
		
		try
			{
			page = renderer.openPage(pageReference.major);
			}
		catch(Exception err)
			{
			return null;
			}
		if(page == null) return null;

		try
			{
			PageLayout layout = ImageUtils.computeCropRect(page.getWidth(),page.getHeight(),MainActivity.viewMode,rotation);
			if(matrix == null) matrix = new Matrix();
			else matrix.reset();
			if(layout.offsetX == 0 && layout.offsetY == 0){}
			else matrix.setTranslate(-layout.offsetX,-layout.offsetY);
			// The scales are separate per axis, so the tile may stretch if width and height do not
			// match the page's aspect ratio.
			float xscale = width/layout.baseWidth;
			float yscale = height/layout.baseHeight;
			matrix.postScale(xscale,yscale);
			matrix.postTranslate(x,y);
			Bitmap bitmap;
			int diffWidth = (int)(bitmapWidth-width);
			int diffHeight = (int)(bitmapHeight-height);
			// When the requested bitmap exceeds the scaled page on an axis, the bitmap is cut down
			// to the page and the content is moved back by half the excess. For bitmapWidth 600
			// and width 500, diffWidth is 100, the bitmap is 500 wide and the shift is -50.
			if(diffWidth > 0 || diffHeight > 0) 
				{
				int width2 = (int)Math.min(bitmapWidth,width);
				int height2 = (int)Math.min(bitmapHeight,height);
				bitmap = BitmapPool2.obtain(width2,height2); 
				if(bitmap == null) bitmap = Bitmap.createBitmap(width2,height2,Bitmap.Config.ARGB_8888);

				if(diffWidth > 0 && diffHeight > 0)
					matrix.postTranslate(-diffWidth/2,-diffHeight/2);
				else if(diffWidth > 0)
					matrix.postTranslate(-diffWidth/2,0);
				else if(diffHeight > 0)
					matrix.postTranslate(0,-diffHeight/2);
				}
			else
				{
				bitmap = BitmapPool2.obtain(bitmapWidth,bitmapHeight);
				if(bitmap == null) bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.ARGB_8888);
				}
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null,matrix,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			if(layout.cropWidth > 0 && layout.cropSide > 0)
				{
				float cropWidth = layout.cropWidth*xscale;
				// With the page wider than the bitmap, x and diffWidth cut into the strip. On the
				// right, a 40-pixel strip with diffWidth -200 and x -150 becomes 40 - 200 + 150 =
				// -10, so nothing is shaded.
				if(diffWidth < 0) //잘리는 부분에 대해서 cropWidth 를 보정
					{
					if(layout.cropSide == 2) // 오른쪽으로 잘림
						cropWidth = cropWidth + diffWidth - x;
					else cropWidth += x; // 왼쪽으로 잘림
					}
				int r = (int)cropWidth;
				if(r > 0)
					{
					canvas.setBitmap(bitmap);
					canvas.save();
					if(layout.cropSide == 2) 
						canvas.drawRect(bitmap.getWidth()-r,0,bitmap.getWidth(),bitmap.getHeight(),ImageUtils.shadePaint);
					else 
						canvas.drawRect(0,0,r,bitmap.getHeight(),ImageUtils.shadePaint);
					canvas.restore();
					}
				}
			BitmapTile retval = new BitmapTile(bitmap,x,y,width,height);
			// Records half the excess so callers can place the smaller bitmap: row takes the
			// horizontal excess and col the vertical.
			if(diffWidth > 0) retval.row = diffWidth/2;
			if(diffHeight > 0) retval.col = diffHeight/2;
			return retval;
			}
		catch (OutOfMemoryError e)
			{
			return null;
			}
		finally
			{
			page.close();
			}
		}
	}
