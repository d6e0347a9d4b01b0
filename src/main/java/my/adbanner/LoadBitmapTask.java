package my.adbanner;

import android.os.AsyncTask;
import android.view.View;

import app.resources.ResourceIds;

/**
 * Loads one page of the horizontal viewer in the background and binds it on the UI thread, the
 * twin of ThumbnailLoadTask for ImageRecycleViewHorizontal.PageAdapter.
 */
class LoadBitmapTask extends AsyncTask<Integer, Void, ContentSource.ImageItem> {
	final ImageRecycleViewHorizontal.PageAdapter adapter;
	final int position;
	final ItemViewHolder holder;

	LoadBitmapTask(ImageRecycleViewHorizontal.PageAdapter adapter, int position, ItemViewHolder holder) {
		this.adapter = adapter;
		this.position = position;
		this.holder = holder;
	}

	/**
	 * Any exception becomes an empty item, so onPostExecute never receives null.
	 */
	@Override
	protected ContentSource.ImageItem doInBackground(Integer... params) {
		ImageRecycleViewHorizontal activity = adapter.activity;
		try {
			return activity.content.loadRegion(activity.content.get(position), activity.viewportWidth, activity.viewportHeight, 0);
		} catch (Exception e) {
			return new ContentSource.ImageItem();
		}
	}

	/**
	 * Binds the result as PageAdapter.bindPage does on the UI thread: a fitting bitmap is shown
	 * and its size cached, anything else shows the message for its state.
	 */
	@Override
	protected void onPostExecute(ContentSource.ImageItem item) {
		final ImageRecycleViewHorizontal activity = adapter.activity;
		if (item.bitmap != null) {
			if (ImageRecycleViewHorizontal.isWithinBitmapLimit(item.bitmap)) {
				activity.applyColorFilter(holder.icon, item.bitmap);
				item.bitmap = null;
				activity.bitmapCache.put(position, item);
				adapter.sizeForPage(holder.icon, position);
			} else {
				holder.icon.setImageBitmap(null);
				adapter.sizeImage(holder.icon);
				activity.showLongImageError(holder);
			}
			return;
		}
		holder.icon.setImageBitmap(null);
		adapter.sizeForPage(holder.icon, position);
		if (item.state == 2)
			activity.showErrorMessage(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
		else if (item.state == 3)
			activity.showLongImageError(holder);
		else if (item.state == 5)
			activity.showLowMemory(holder);
		else if (item.state == 6)
			activity.showErrorMessage(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
		else if (item.state == 8)
			activity.showErrorMessage(holder, ResourceIds.filenamelong, ResourceIds.changenameshort);
		else if (item.state == 9)
			activity.showErrorMessage(holder, ResourceIds.webpani_err, ResourceIds.webpani_err2);
		else if (item.state == 7) {
			// still downloading: load again once the page is there, if the holder still shows it
			((ArchiveImageSource) activity.content).schedule(position, new Runnable() {
				@Override
				public void run() {
					if (position == holder.getAdapterPosition() && holder.icon.isAttachedToWindow()) {
						holder.subtitle.setVisibility(View.GONE);
						adapter.loadThumbnailAsync(holder, position, false);
					}
				}
			});
			activity.showErrorMessage(holder, ResourceIds.downloading2, ResourceIds.showafterdone);
		} else if ("pdf".equals(AppUtils.getFileExtension(activity.content.getName())) && PdfDocument.accessDenied)
			activity.showErrorMessage(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
		else
			activity.showErrorMessage(holder, ResourceIds.invalidimage6, 0);
	}
}
