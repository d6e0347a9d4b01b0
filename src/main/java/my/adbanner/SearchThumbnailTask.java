/*
 * Loads a thumbnail and short description for one search result row, then posts
 * SearchThumbnailApplier to the UI thread. The type code picks the loader, and the adapter's cell
 * width and height bound the size. The result field carries the data to the applier.
 */
package my.adbanner;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import app.resources.ResourceIds;

class SearchThumbnailTask implements Runnable
{
	final SearchFragment.FileRowAdapter adapter;
	final ImageView imageView;
	final int position;
	final File file;
	final int type;
	final int extra;
	final TextView label;
	ContentSource.ImageItem result;
	
	SearchThumbnailTask(SearchFragment.FileRowAdapter adapter,
		ImageView imageView, int position, File file,
		int type, int extra, TextView label)
	{
		this.adapter = adapter;
		this.imageView = imageView;
		this.position = position;
		this.file = file;
		this.type = type;
		this.extra = extra;
		this.label = label;
	}
	
	@Override
	public void run()
	{
		String tag = (String)imageView.getTag();
		// skip work when the view has been recycled for another row
		if (tag == null || tag.equals(position + "\t" + file.getName()))
		{
			try
			{
				// Type 8 goes to PdfDocument, 16 to BookReader, 512 and 4 to VideoThumbnailer, and
				// anything else to BitmapDocument.
				if (type == 8)
					result = PdfDocument.loadThumbnail(file, adapter.cellWidth, adapter.cellHeight, adapter.fragment.activity);
				else if (type == 16)
					result = BookReader.loadCover(file, adapter.cellWidth, adapter.cellHeight, adapter.fragment.activity);
				else if (type == 512)
				{
					VideoThumbnailer t = new VideoThumbnailer(file, extra, adapter.fragment.activity);
					try
					{
						result = t.createScaled(adapter.cellWidth, adapter.cellHeight);
					}
					finally
					{
						// Release runs even when scaling throws; describe is called after release.
						t.release();
					}
					result.description = t.describe(adapter.fragment.activity);
				}
				else if (type == 4)
				{
					VideoThumbnailer t = new VideoThumbnailer(file, extra, adapter.fragment.activity);
					try
					{
						result = t.createFrame(adapter.cellWidth, adapter.cellHeight);
					}
					finally
					{
						t.release();
					}
					// A 1920x1080 frame ends the description with :1920x1080 after the lowercased
					// reslvl string.
					result.description = adapter.fragment.activity.getString(ResourceIds.reslvl).toLowerCase() + ":" + result.width + "x" + result.height;
				}
				else
				{
					result = BitmapDocument.decodeBitmap(file, adapter.cellWidth, adapter.cellHeight,
						MainActivity.isFileMarked(file.getParentFile()) ? 1 : 0);
					result.description = adapter.fragment.activity.getString(ResourceIds.reslvl).toLowerCase() + ":" + result.width + "x" + result.height;
				}
			}
			catch (Throwable e)
			{
				// Any Throwable, including a NullPointerException from a null loader result,
				// leaves an item with no bitmap so the applier still runs.
				result = new ContentSource.ImageItem();
				result.bitmap = null;
			}
			adapter.fragment.activity.runOnUiThread(new SearchThumbnailApplier(this));
		}
	}
}
