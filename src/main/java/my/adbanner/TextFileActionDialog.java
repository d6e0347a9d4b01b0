/*
 * Binds the file action dialog to a TextRecycleViewActivity; each callback acts on the activity
 * and then clears its fileDialogShown flag. Delete and rewind finish with the file URI directly,
 * while cancel runs CheckTask behind a waiting dialog so the bookmarks are removed before
 * finishing.
 */
package my.adbanner;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class TextFileActionDialog extends FileActionDialog {

    final TextRecycleViewActivity activity;
    final Uri uri;
    final File target;

    @Override
    public void onSettingsClosed(boolean closeActivity) {
        if(closeActivity) {
            // Only a request to close the activity reopens the options dialog.
            FileActionDialog.showOptionsDialog(activity, false);
        }
        activity.fileDialogShown = false;
    }

    @Override
    public void onDelete() {
        activity.finishWithFile(uri, true);
        activity.fileDialogShown = false;
    }

    @Override
    public void onCancel() {
        AppUtils.runWithWaitingDialog(activity, new CheckTask(this));
        activity.fileDialogShown = false;
    }

    @Override
    public void onRewind() {
        // Rewind resets page and line to 0 and finishes with false, where delete passes true.
        activity.currentPage = 0;
        activity.currentLine = 0;
        activity.finishWithFile(uri, false);
        activity.fileDialogShown = false;
    }

    TextFileActionDialog(TextRecycleViewActivity acti, Activity cont, File tobedel, boolean border, Uri destu, File bookmarkf) {
        super(cont, tobedel, border);
        activity = acti;
        uri = destu;
        target = bookmarkf;
    }
}
