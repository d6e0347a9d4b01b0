/*
 * Runs on the UI thread with FileOpenTask's resolved file. With useViewer it calls
 * openFileWithInfo with a cloud file built from the absolute path; otherwise it calls plain
 * openFile.
 */
package my.adbanner;

import java.io.File;

class OpenFileTask implements Runnable {

    final FileOpenTask owner;
    final File target;

    @Override
    public void run() {
        if (owner.useViewer) {
            File f = target;
            MainActivity a = owner.activity;
            a.openFileWithInfo(f, PathUtil.toCloudFile(a, f.getAbsolutePath(), false), true);
        } else {
            owner.activity.openFile(target, null, false, true);
        }
    }

    OpenFileTask(FileOpenTask owner, File target) {
        this.owner = owner;
        this.target = target;
    }
}
