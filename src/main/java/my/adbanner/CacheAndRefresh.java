/*
 * Records the file list's current path for the current location in MainActivity.pageStates, then
 * clears the picker owner's current directory.
 */
package my.adbanner;

class CacheAndRefresh implements Runnable {
				private final PickerCallback picker;

				CacheAndRefresh(PickerCallback picker) {
					this.picker = picker;
				}

				@Override public void run() {
					MainActivity.pageStates.put(MainActivity.currentLocation, MainActivity.fileListFragment.getCurrentPath());
					picker.owner.setCurrentDir(null);
				}
			}
