/*
 * Asks the user to confirm deleting a list of files, then shows a waiting dialog whose show
 * listener runs the deletion with the counters created here.
 */
package my.adbanner;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

class DeleteConfirmDialog extends MessageDialog
{
	final SearchFragment fragment;
	final List files;
	final MainActivity mainActivity;
	
	@Override
	public void onConfirmed()
	{
		// A one-element array lets every object that shares it increment the count.
		final int[] deleted = new int[] { 0 };
		final ArrayList notDeleted = new ArrayList();
		final int total = files.size();
		AppUtils.showWaitingDialog(mainActivity, new DeleteDialogShowListener(this, deleted, notDeleted, total));
	}
	
	DeleteConfirmDialog(SearchFragment fragment, Activity activity, CharSequence title, CharSequence message,
		List files, MainActivity mainActivity)
	{
		super(activity, title, message);
		this.fragment = fragment;
		this.files = files;
		this.mainActivity = mainActivity;
	}
}
