/*
 * Dialog shown when a path lacks tree access. Confirming clears infoDialog, saves the picker's
 * file, position and action as MainActivity.pendingAction, and requests tree access with request
 * code 42. Cancelling clears infoDialog and opens a help link when enabled.
 */
package my.adbanner;

import android.app.Activity;

class RequestTask extends PermissionDialog {
			private final PickerCallback picker;
			private final String path;

			RequestTask(PickerCallback picker, Activity activity, int label, String path) {
				super(activity, label);
				this.picker = picker;
				this.path = path;
			}

			@Override public void onConfirmed() {
				MainActivity.infoDialog = null;
				MainActivity.pendingAction = new MainActivity.PendingAction(picker.file, picker.position, picker.action);
				UsbStorageHelper.requestTreeAccess(picker.owner.mainActivity, UsbStorageHelper.buildTreeUriFromPath(path), 42);
			}

			@Override public void onCancelled() {
				MainActivity.infoDialog = null;
				if (enabled) {
					UsbStorageHelper.openHelpLink(picker.owner.mainActivity);
				}
			}
		}
