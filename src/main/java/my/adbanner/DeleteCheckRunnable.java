/*
 * Drops the callback file's bookmarks; on success sets the deleted flag and
 * MainActivity.listChanged, otherwise posts a toast; the viewer always finishes.
 */
package my.adbanner;

class DeleteCheckRunnable implements Runnable
{
	final DeleteCallback callback;
	DeleteCheckRunnable(DeleteCallback callback) {
		this.callback = callback;
	}
	@Override
	public void run() {
		if(AppUtils.removeBookmarksFor(callback.file, callback.activity))
		{
			callback.setDeleted();
			MainActivity.listChanged = true;
		}
		else
		{
			callback.activity.runOnUiThread(new NotDeletedToast(this));
		}
		callback.finishViewer(true);
	}
}
