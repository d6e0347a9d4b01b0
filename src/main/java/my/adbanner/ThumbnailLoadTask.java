/*
 * Decodes one page's thumbnail on a background thread through content.loadRegion, sized to the
 * activity's view width and height. Back on the UI thread, it either shows the bitmap and caches
 * its item, or shows an error label chosen by the item's state code. Every path except an
 * oversized bitmap ends by setting the row height with applyHeight.
 */
package my.adbanner;

import android.os.AsyncTask;
import app.resources.ResourceIds;

class ThumbnailLoadTask extends AsyncTask
{
	final ImageRecycleViewActivity.ImageAdapter adapter;
	final int position;
	final int flags;
	final ItemViewHolder holder;
	final boolean retryDownload;

	public ContentSource.ImageItem decodeImage(Integer... params) {
		try {
			return adapter.activity.content
				.loadRegion(adapter.activity.content.get(position),
				adapter.activity.viewWidth, adapter.activity.viewHeight, flags);
		} catch (Exception e) {
			// Any exception yields a fresh ImageItem, so failures still reach showLoadResult
			// rather than failing the task.
			return new ContentSource.ImageItem();
		}
	}

	public void showLoadResult(ContentSource.ImageItem result) {

		if(result.bitmap != null) {
			if(ImageRecycleViewActivity.fitsBitmapMax(result.bitmap)) {
				holder.icon.setBackgroundColor(0);
				adapter.activity.applyColorFilter(holder.icon, result.bitmap);
				// The bitmap reference is cleared before caching, so itemCache keeps the item's
				// other fields without holding the bitmap.
				result.bitmap = null;
				adapter.activity.itemCache.put(position, result);
			} else {
				holder.icon.setImageBitmap(null);
				adapter.applyRowHeight(holder.icon);
				adapter.activity.showLongImageError(holder);
				return;
			}
		} else {
			holder.icon.setImageBitmap(null);
			// States 2, 5 and 3, and state 6 or a denied PDF, fall through to the final
			// applyHeight; states 8, 9, 7 and unknown states call it themselves and return.
			if(result.state == 2) {
				adapter.activity.showLabelError(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
			} else if(result.state == 5) {
				adapter.activity.showTooLowMemory(holder);
			} else if (result.state == 3) {
				adapter.applyRowHeight(holder.icon);
				adapter.activity.showLongImageError(holder);
			} else if(result.state == 8) {
				adapter.activity.showLabelError(holder, ResourceIds.filenamelong, ResourceIds.changenameshort);
				adapter.applyHeight(holder.icon, position);
				return;
			} else if(result.state == 9) {
				adapter.activity.showLabelError(holder, ResourceIds.webpani_err, ResourceIds.webpani_err2);
				adapter.applyHeight(holder.icon, position);
				return;
			} else if(result.state == 7) {
				// still downloading: rebind the thumbnail once the page is available
				if(retryDownload) {
					((ArchiveImageSource)adapter.activity.content).schedule(position, new RebindRunnable(this));
				}
				adapter.activity.showLabelError(holder, ResourceIds.downloading2, ResourceIds.showafterdone);
				adapter.applyHeight(holder.icon, position);
				return;
			} else if (result.state == 6 || ("pdf".equals(AppUtils.getFileExtension(adapter.activity.content.getName())) && PdfDocument.accessDenied)) {
				adapter.activity.showLabelError(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
			} else {
				adapter.activity.showLabelError(holder, ResourceIds.invalidimage6, 0);
				adapter.applyHeight(holder.icon, position);
				return;
			}
		}
		adapter.applyHeight(holder.icon, position);
	}

	ThumbnailLoadTask(ImageRecycleViewActivity.ImageAdapter adapter, int position, int flags, ItemViewHolder holder, boolean retryDownload) {
		super();
		this.adapter = adapter;
		this.position = position;
		this.flags = flags;
		this.holder = holder;
		this.retryDownload = retryDownload;
	}

	@Override
	public Object doInBackground(Object[] objs) {
		// The params are cast, but decodeImage does not read them; position and flags come from
		// the fields.
		return decodeImage((Integer[])objs);
	}

	@Override
	public void onPostExecute(Object result) {
		showLoadResult((ContentSource.ImageItem)result);
	}
}
