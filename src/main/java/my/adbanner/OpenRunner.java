/*
 * Callback that opens the clicked row's local file through MainActivity.openFile once a preceding
 * step finishes.
 */
package my.adbanner;

class OpenRunner implements Runnable {
		private final ItemClickListener listener;

		OpenRunner(ItemClickListener listener) {
			this.listener = listener;
		}

		@Override public void run() {
			listener.adapter.owner.mainActivity.openFile(listener.file, null, false, false);
		}
	}
