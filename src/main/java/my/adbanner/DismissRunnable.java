/*
 * Last step of the rewind chain: it refreshes the activity's shortcuts through the task's
 * fragment, then quietly dismisses the waiting dialog it was given.
 */
package my.adbanner;

class DismissRunnable implements Runnable {
	final RewindShowListener listener;
	final android.content.DialogInterface dialog;
	
	DismissRunnable(RewindShowListener listener, android.content.DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}
	public void run() {
		listener.task.outer.activity.refreshShortcuts();
		AppUtils.dismissQuietly(dialog);
	}
}
