/*
 * Holds the counters shared by the deletion task, its per-file callbacks and the result reporter,
 * and once the waiting dialog is shown passes the task and reporter to AppUtils.runAsyncTask.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.util.ArrayList;

class DeleteDialogShowListener implements DialogInterface.OnShowListener
{
	final DeleteConfirmDialog dialog;
	final int[] deleted;
	final ArrayList notDeleted;
	final int total;
	
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		AppUtils.runAsyncTask(new DeleteFilesTask(this, dialogInterface),
			new DeleteResultReporter(this), dialog.mainActivity);
	}
	
	DeleteDialogShowListener(DeleteConfirmDialog dialog, int[] deleted, ArrayList notDeleted, int total)
	{
		this.dialog = dialog;
		this.deleted = deleted;
		this.notDeleted = notDeleted;
		this.total = total;
	}
}
