/*
 * Background step for SelectSdCardDialog: it restores bookmarks from the chosen candidate's
 * absolute path with BackupUtils.restoreSdcardBookmarks, passing the shared array that
 * RestoreSuccessTask later reads.
 */
package my.adbanner;

import java.io.File;

class ReadFileTask implements Runnable {

    @Override
    public void run() {
        BackupUtils.restoreSdcardBookmarks(((File) selectDialog.candidates.get(selectDialog.selectedIndex)).getAbsolutePath(),
            result, selectDialog.flow.dialog.activity);
    }

    ReadFileTask(SelectSdCardDialog selectSdCardDialog, String[] stringArray2) {
        selectDialog = selectSdCardDialog;
        result = stringArray2;
    }

    final SelectSdCardDialog selectDialog;
    final String[] result;
}
