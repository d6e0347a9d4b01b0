/*
 * Removes bookmarks for the dialog's target file; on success it flags the activity and the main
 * list as changed, on failure it posts a ToastTask to the UI thread, and either way it then
 * finishes with the dialog's URI.
 */
package my.adbanner;

class CheckTask implements Runnable {

    final TextFileActionDialog callback;

    CheckTask(TextFileActionDialog call) {
        callback = call;
    }

    @Override
    public void run() {
        if(AppUtils.removeBookmarksFor(callback.target, callback.activity)) {
            callback.activity.bookmarksRemoved = true;
            MainActivity.listChanged = true;
        } else {
            callback.activity.runOnUiThread(new ToastTask(this));
        }
        callback.activity.finishWithFile(callback.uri, true);
    }
}
