/*
 * Shown when a storage path could not be resolved. Confirming clears MainActivity.infoDialog,
 * saves the callback's file, position and mode as a pending action, and requests tree access for
 * the path with code 42; cancelling opens a help link if enabled.
 */
package my.adbanner;

import android.app.Activity;

class ActionPromptDialog extends PermissionDialog
{
	final UriPickCallback callback;
	final String path;
	
	@Override
	public void onCancelled()
	{
		MainActivity.infoDialog = null;
		if (enabled)
			UsbStorageHelper.openHelpLink(callback.fragment.activity);
	}

	@Override
	public void onConfirmed()
	{
		MainActivity.infoDialog = null;
		MainActivity.pendingAction = new MainActivity.PendingAction(callback.file, callback.position, callback.mode);
		UsbStorageHelper.requestTreeAccess(callback.fragment.activity,
			UsbStorageHelper.buildTreeUriFromPath(path), 42);
	}
	
	ActionPromptDialog(UriPickCallback callback, Activity context, int title, String path)
	{
		super(context, title);
		this.callback = callback;
		this.path = path;
	}
}
