/*
 * Shows a long not-deleted toast through the callback's activity; DeleteCheckRunnable posts this
 * to the UI thread when bookmark removal fails.
 */
package my.adbanner;

import android.content.Context;
import android.widget.Toast;
import app.resources.ResourceIds;

class NotDeletedToast implements Runnable
{
	final DeleteCheckRunnable checkRunnable;
	NotDeletedToast(DeleteCheckRunnable checkRunnable) {
		this.checkRunnable = checkRunnable;
	}
	@Override
	public void run() {
		Context context = checkRunnable.callback.activity;
		Toast.makeText(context, context.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
	}
}
