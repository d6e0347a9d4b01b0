/*
 * Work step of the rewind chain: it reloads the fragment's list and passes the task's files as the
 * rewound list.
 */
package my.adbanner;

class RefreshRunnable implements Runnable {
	final RewindShowListener listener;
	
	RefreshRunnable(RewindShowListener listener) {
		this.listener = listener;
	}
	public void run() {
		listener.task.outer.onListsChanged(null, listener.task.files);
	}
}
