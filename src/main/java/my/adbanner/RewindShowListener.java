/*
 * Starts the rewind once the waiting dialog is visible, handing the reload step and the dismiss
 * step to AppUtils.runAsyncTask with the fragment's activity.
 */
package my.adbanner;

class RewindShowListener implements android.content.DialogInterface.OnShowListener {
	final ConfirmRewindTask task;
	
	RewindShowListener(ConfirmRewindTask task) {
		this.task = task;
	}
	
	@Override
	public void onShow(final android.content.DialogInterface di) {
		
		AppUtils.runAsyncTask(new RefreshRunnable(this), 
				new DismissRunnable(this, di),
				task.outer.activity);
	}
}
