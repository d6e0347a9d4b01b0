/*
 * Processes each file chosen for deletion, updating the shared deleted count, and dismisses the
 * waiting dialog in the finally block even if an exception escapes.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.io.File;
import java.util.Iterator;

class DeleteFilesTask implements Runnable
{
	final DeleteDialogShowListener listener;
	final DialogInterface waitDialog;
	
	@Override
	public void run()
	{
		try
		{
			for (Iterator<File> i = listener.dialog.files.iterator(); i.hasNext();)
			{
				File file = i.next();
				// Storage-list files go to a permission check whose DeleteFileCallback deletes and
				// counts them.
				if (UsbStorageHelper.isInStorageList(file))
					UsbStorageHelper.checkWritePermission(file, listener.dialog.mainActivity, 0,
						new DeleteFileCallback(this, file));
				else
				{
					boolean b = AppUtils.removeBookmarksFor(file, listener.dialog.mainActivity);
					if (b)
					{
						AppUtils.removeFileFromList(MainActivity.fileListFragment.getFiles(), file);
						// Removing through the iterator avoids a ConcurrentModificationException
						// during the loop.
						i.remove();
						listener.deleted[0]++;
					}
				}
			}
		}
		finally
		{
			AppUtils.dismissQuietly(waitDialog);
		}
	}
	
	DeleteFilesTask(DeleteDialogShowListener listener, DialogInterface waitDialog)
	{
		this.listener = listener;
		this.waitDialog = waitDialog;
	}
}
