/*
 * When the waiting dialog appears, queues a ConfirmRunnable on the setup activity's handler to
 * apply the chosen font.
 */
package my.adbanner;

import android.content.DialogInterface;

class ShowListener implements DialogInterface.OnShowListener {
	final CustomFontDialog customDialog;

	ShowListener(CustomFontDialog customDialog) {
		this.customDialog = customDialog;
	}

	@Override
	public void onShow(final DialogInterface arg0) {
		customDialog.owner.handler.post(new ConfirmRunnable(this, arg0));
	}
}
