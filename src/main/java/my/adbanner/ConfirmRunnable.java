/*
 * Applies the font chosen in the custom font list once the waiting dialog is showing. It sets the
 * chosen file's absolute path, or an empty path for the basic font, on the reader activity, then
 * refreshes the setup screen's buttons and labels.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.io.File;

class ConfirmRunnable implements Runnable {
	final ShowListener listener;
	final DialogInterface dialog;

	ConfirmRunnable(ShowListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			CustomFontDialog c = listener.customDialog;
			// Index 0 is the basic font, so file entries are shifted by one.
			if (c.selectedIndex > 0)
				TextRecycleViewActivity.instance
						.setCustomFont(((File) c.files.get(c.selectedIndex - 1)).getAbsolutePath());
			else
				TextRecycleViewActivity.instance.setCustomFont("");
			listener.customDialog.owner.initFontButtons();
			listener.customDialog.owner.updateFontSizeText();
			listener.customDialog.owner.updateLineSpaceText();
		} finally {
			// Dismissing in finally removes the waiting dialog even when applying the font throws.
			AppUtils.dismissQuietly(dialog);
		}
	}
}
