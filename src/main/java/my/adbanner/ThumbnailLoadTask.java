package my.adbanner;

import android.os.AsyncTask;
import app.resources.ResourceIds;

/**
 * Loads one thumbnail for an adapter position in the background and binds the result on the UI
 * thread.
 */
class ThumbnailLoadTask extends AsyncTask
{
	final ImageRecycleViewActivity.ImageAdapter adapter;
	final int position;
	final int flags;
	final ItemViewHolder holder;
	final boolean retryDownload;

	/**
	 * Any exception becomes an empty item, so onPostExecute never receives null. An item without a
	 * bitmap is then handled by its status.
	 */
	public ContentSource.ImageItem decodeImage(Integer... params) {
		try {
			return adapter.activity.contentSource
				.loadRegion(adapter.activity.contentSource.pageAt(position),
				adapter.activity.viewWidth, adapter.activity.viewHeight, flags);
		} catch (Exception e) {
			return new ContentSource.ImageItem();
		}
	}

	public void showLoadResult(ContentSource.ImageItem result) {

		if(result.bitmap != null) {
			// A bitmap that does not fit is neither cached nor marked done. The holder is reset
			// and recycled instead.
			if(ImageRecycleViewActivity.fitsBitmap(result.bitmap)) {
				holder.icon.setBackgroundColor(0);
				adapter.activity.applyColorFilter(holder.icon, result.bitmap);
				// The bitmap reference is cleared first, so the cached item keeps its status but
				// not the bitmap.
				result.bitmap = null;
				adapter.activity.cache.put(position, result);
			} else {
				holder.icon.setImageBitmap(null);
				adapter.resetIcon(holder.icon);
				adapter.activity.recycleHolder(holder);
				return;
			}
		} else {
			holder.icon.setImageBitmap(null);
			// Statuses 2, 3, 5 and 6 reach the markDone at the end. Statuses 7, 8, 9 and any
			// unknown status mark done and return on their own.
			if(result.status == 2) {
				adapter.activity.showLabelError(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
			} else if(result.status == 5) {
				adapter.activity.showMissing(holder);
			} else if (result.status == 3) {
				adapter.resetIcon(holder.icon);
				adapter.activity.recycleHolder(holder);
			} else if(result.status == 8) {
				adapter.activity.showLabelError(holder, ResourceIds.filenamelong, ResourceIds.changenameshort);
				adapter.markDone(holder.icon, position);
				return;
			} else if(result.status == 9) {
				adapter.activity.showLabelError(holder, ResourceIds.webpani_err, ResourceIds.webpani_err2);
				adapter.markDone(holder.icon, position);
				return;
			} else if(result.status == 7) {
				// still downloading: rebind the thumbnail once the page is available
				if(retryDownload) {
					((ArchiveImageSource)adapter.activity.contentSource).schedule(position, new RebindRunnable(this));
				}
				// The downloading label is shown even when no retry was scheduled.
				adapter.activity.showLabelError(holder, ResourceIds.downloading2, ResourceIds.showafterdone);
				adapter.markDone(holder.icon, position);
				return;
			} else if (result.status == 6 || ("pdf".equals(AppUtils.getFileExtension(adapter.activity.contentSource.getName())) && PdfHelper.loadFailed)) {
				adapter.activity.showLabelError(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
			} else {
				adapter.activity.showLabelError(holder, ResourceIds.invalidimage6, 0);
				adapter.markDone(holder.icon, position);
				return;
			}
		}
		adapter.markDone(holder.icon, position);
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
		return decodeImage((Integer[])objs);
	}

	@Override
	public void onPostExecute(Object result) {
		showLoadResult((ContentSource.ImageItem)result);
	}
}
