/*
 * Answers the permission guide. Either button clears MainActivity.infoDialog so
 * PermissionGuideRunner can show the guide again, and confirming also asks UsbStorageHelper for
 * tree access to treeUri with request code 44.
 */
package my.adbanner;

import android.app.Activity;

class PermissionGuideDialog extends PermissionDialog {
	@Override
	public void onCancelled() {
		MainActivity.infoDialog = null;
	}
	@Override
	public void onConfirmed() {
		MainActivity.infoDialog = null;
		UsbStorageHelper.requestTreeAccess(outer.mainActivity, outer.treeUri, 44);
	}
	final PermissionGuideRunner outer;
	PermissionGuideDialog(PermissionGuideRunner o, Activity activity, String message, int icon, int btnYes) {
		super(activity, message, icon, btnYes);
		outer = o;
	}
}
