/*
 * Wires the callbacks of a file action dialog to one image view. Each callback finishes the view,
 * rewinds it or reopens the options dialog, and then clears the view's dialogShowing flag. The
 * onCancel callback, not onDelete, hands bookmark removal to DeleteRunnable.
 */
package my.adbanner;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class ImageDeleteTask extends FileActionDialog {
    final ImageViewView imageView;
    final File bookmarkFile;
    final Uri uri;
    /**
     * Passed back to showOptionsDialog when a settings change reopens the options.
     */
    private final boolean showOptions;

    ImageDeleteTask(ImageViewView imageView, Activity activity,
            File targetFile, boolean preventOrientationChange,
            Uri uri, File bookmarkFile, boolean showOptions) {
        super(activity, targetFile, preventOrientationChange);
        this.imageView = imageView;
        this.uri = uri;
        this.bookmarkFile = bookmarkFile;
        this.showOptions = showOptions;
    }

    @Override
    public void onDelete() {
        // Finishes with true without touching any bookmarks.
        imageView.finishWithResult(uri, true);
        imageView.dialogShowing = false;
    }

    @Override
    public void onCancel() {
        // Bookmark removal, the refresh flags and the final finishWithResult all happen inside
        // DeleteRunnable.
        AppUtils.runWithWaitingDialog(imageView.activity, new DeleteRunnable(this));
        imageView.dialogShowing = false;
    }

    @Override
    public void onRewind() {
        // Stores the source's start page with offset 0, so the reload resumes at that page.
        imageView.pageIndex.major = imageView.content.getDefaultPage();
        imageView.pageIndex.minor = 0;
        // Passes false, unlike the two delete paths, which pass true.
        imageView.finishWithResult(uri, false);
        imageView.dialogShowing = false;
    }

    @Override
    public void onSettingsClosed(boolean changed) {
        if (changed) {
            // The options dialog is reopened only when the settings actually changed.
            FileActionDialog.showOptionsDialog(imageView.activity, showOptions);
        }
        imageView.dialogShowing = false;
    }
}
