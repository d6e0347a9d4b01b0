/*
 * Reports a deletion run from the shared counters: a not-deleted toast when nothing was removed, a
 * success toast when all were, and a partial count otherwise. In the none and partial cases, any
 * paths needing permission are listed in a guide dialog. After any deletion it refreshes the
 * visible page.
 */
package my.adbanner;

import android.widget.Toast;
import app.resources.ResourceIds;

class DeleteResultReporter implements Runnable
{
	final DeleteDialogShowListener listener;
	
	DeleteResultReporter(DeleteDialogShowListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		if (listener.deleted[0] == 0)
		{
			Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
			if (listener.notDeleted.size() > 0)
			{
				MessageDialog dialog = new MessageDialog(listener.dialog.fragment.activity,
					listener.dialog.fragment.activity.getString(ResourceIds.guide),
					AppUtils.formatDoubleNewline(listener.dialog.fragment.activity.getString(ResourceIds.needperm2) +
						"\n\n" + AppUtils.joinLines(listener.notDeleted)), false, false);
				dialog.resizeDialog();
			}
		}
		else
		{
			if (listener.deleted[0] == listener.total)
				Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(ResourceIds.delete6), Toast.LENGTH_LONG).show();
			else
			{
				// For example, 3 of 5 deleted replaces {0} with 3/5.
				Toast.makeText(listener.dialog.mainActivity, listener.dialog.mainActivity.getString(ResourceIds.delete7).replace("{0}",
					listener.deleted[0] + "/" + listener.total), Toast.LENGTH_LONG).show();
				if (listener.notDeleted.size() > 0)
				{
					MessageDialog dialog = new MessageDialog(listener.dialog.fragment.activity,
						listener.dialog.fragment.activity.getString(ResourceIds.guide),
						AppUtils.formatDoubleNewline(listener.dialog.fragment.activity.getString(ResourceIds.needperm2) +
							"\n\n" + AppUtils.joinLines(listener.notDeleted)), false, false);
					dialog.resizeDialog();
				}
			}
			// Pager item 0 reloads the file list fragment; item 2 shows and refreshes the search
			// fragment; other pages are left alone.
			if (MainActivity.pager.getCurrentItem() == 0)
				MainActivity.fileListFragment.reload();
			else if (MainActivity.pager.getCurrentItem() == 2)
			{
				listener.dialog.fragment.setVisible(true);
				listener.dialog.fragment.refresh();
			}
		}
	}
}
