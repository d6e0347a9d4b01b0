/*
 * Deletes one file after its write permission check completes. Without a tree URI and path it
 * deletes through java.io.File; otherwise it finds the DocumentFile under the granted tree and
 * deletes that. Each success removes bookmarks and raises the shared deleted count.
 */
package my.adbanner;

import android.net.Uri;

import java.io.File;

import androidx.documentfile.provider.DocumentFile;

class DeleteFileCallback implements UsbStorageHelper.PathResultCallback
{
	final File file;
	final DeleteFilesTask task;
	
	DeleteFileCallback(DeleteFilesTask task, File file)
	{
		this.task = task;
		this.file = file;
	}
	
	@Override
	public void onPathResolved(Uri uri, String path)
	{
		if (uri == null || path == null)
		{
			boolean deleted = file.delete();
			if (deleted)
			{
				AppUtils.deleteFileAndBookmarks(file, task.listener.dialog.mainActivity);
				task.listener.deleted[0]++;
			}
		}
		else
		{
			DocumentFile document = UsbStorageHelper.findDocumentFile(task.listener.dialog.mainActivity,
				uri, path, file.getAbsolutePath());
			if (document != null && document.delete())
			{
				AppUtils.deleteFileAndBookmarks(file, task.listener.dialog.mainActivity);
				task.listener.deleted[0]++;
			}
		}
	}
	
	@Override
	public void onPathUnresolved(String path)
	{
		// Several files may report the same unresolved path; each path is listed once.
		if (!task.listener.notDeleted.contains(path))
			task.listener.notDeleted.add(path);
	}
}
