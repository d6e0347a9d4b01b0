/*
 * Used when RestoreFlowTask finds exactly one candidate: it restores bookmarks from that file's
 * absolute path through BackupUtils.restoreSdcardBookmarks into the shared array that
 * ShowRestoreResultTask displays.
 */
package my.adbanner;

import java.io.File;
import java.util.ArrayList;

class ReadSingleFileTask implements Runnable {
    @Override
    public void run() {
        BackupUtils.restoreSdcardBookmarks(((File) candidates.get(0)).getAbsolutePath(),
            result, flow.dialog.activity);
    }

    ReadSingleFileTask(RestoreFlowTask restoreFlowTask, ArrayList arrayList, String[] stringArray) {
        flow = restoreFlowTask;
        candidates = arrayList;
        result = stringArray;
    }

    final RestoreFlowTask flow;
    final ArrayList candidates;
    final String[] result;
}
