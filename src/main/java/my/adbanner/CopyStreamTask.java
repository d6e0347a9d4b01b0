/*
 * Copies the remote backup named BackupUtil.backupFileName into target, then reads that file with
 * BackupUtil.readBackup and stores the result in the listener's label.
 */
package my.adbanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.utils.IOUtils;

class CopyStreamTask implements Runnable {

    @Override
    public void run() {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // Any exception while opening, copying or reading ends the task and leaves label
        // unchanged; finally closes both streams again.
        try {
            // InputStream 확보
            inputStream = BackupUtil.openRemoteStream(listener.picker.activity, BackupUtil.backupFileName);
            fileOutputStream = new FileOutputStream(target);
            IOUtils.copy(inputStream, fileOutputStream, 131072);
            IOUtils.closeQuietly(inputStream);
            // Flushing and closing before readBackup means the whole download is on disk when
            // target is read.
            fileOutputStream.flush();
            IOUtils.closeQuietly(fileOutputStream);
            listener.label = BackupUtil.readBackup(listener.picker.activity, target, true, listener.flags, listener.picker.selectedIndex);
        } catch (Exception e2) {
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    CopyStreamTask(DownloadShowListener downloadShowListener, File file) {
        listener = downloadShowListener;
        target = file;
    }

    final DownloadShowListener listener;
    final File target;
}
