/*
 * Shows the permission guide naming the target's file name, unless one is already showing. It
 * stores the dialog in MainActivity.infoDialog, and PermissionGuideDialog clears it when answered.
 */
package my.adbanner;

import android.net.Uri;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

import java.io.File;

class PermissionGuideRunner implements Runnable {

	final MainActivity mainActivity;
	final File target;
	final Uri treeUri;

	public void run() {
		PermissionDialog shown = MainActivity.infoDialog;
		// Returns early while the stored dialog is showing, so repeated calls do not stack guides.
		if (shown != null && shown.dialog.isShowing()) return;
		(MainActivity.infoDialog = new PermissionGuideDialog(this, mainActivity,
				mainActivity.getString(ResourceIds.guide_needperm2).replace("{0}", target.getName()), DrawableIds.perm_guide2, ResourceIds.cnl)).resizeDialog();
	}

	PermissionGuideRunner(MainActivity ma, File t, Uri tu) {
		mainActivity = ma;
		target = t;
		treeUri = tu;
	}
}
