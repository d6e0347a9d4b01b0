/*
 * Shows options for the tapped folder's CloudFile through the owner fragment, called from
 * ItemClickListener in the background.
 */
package my.adbanner;

class RefreshRunner implements Runnable {
		private final ItemClickListener listener;

		RefreshRunner(ItemClickListener listener) {
			this.listener = listener;
		}

		@Override public void run() {
			listener.adapter.owner.showOptions(listener.cloudFile, true, false, true);
		}
	}
