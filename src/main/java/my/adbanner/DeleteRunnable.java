/*
 * The delete work that ImageDeleteTask runs under a waiting dialog. If every bookmark for the file
 * is removed, it flags the view and the file list for refresh; otherwise it posts a toast. In both
 * cases it finishes the view with the URI.
 */
package my.adbanner;

class DeleteRunnable implements Runnable {
    final ImageDeleteTask owner;

    DeleteRunnable(ImageDeleteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ImageDeleteTask task = owner;
        boolean allRemoved = AppUtils.removeBookmarksFor(task.bookmarkFile, task.imageView.activity);
        if (allRemoved) {
            owner.imageView.removeIfMissing = true;
            MainActivity.listChanged = true;
        } else {
            // Toasts are shown through runOnUiThread so they appear on the activity's UI thread.
            owner.imageView.activity.runOnUiThread(new ImageNotDeletedToast(this));
        }
        owner.imageView.finishWithResult(owner.uri, true);
    }
}
