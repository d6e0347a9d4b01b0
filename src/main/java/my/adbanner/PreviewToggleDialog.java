/*
 * Follow-up for the tile preview: both the confirm and dismiss callbacks save preferences and turn
 * on multi-select in the file list.
 */
package my.adbanner;

import android.app.Activity;

class PreviewToggleDialog extends MessageDialog {
	final PreviewDialog previewDialog;
	@Override
	public void onConfirmed() {
		MainActivity.savePreferences(previewDialog.options.activity);
		MainActivity.fileListFragment.setMultiSelect(true);
	}
	@Override
	public void onDismissed() {
		// Neutral switches the mode to 4, which OptionsDialog still shows as tile; this mask also
		// clears the top flag bits.
		if (neutralClicked) MainActivity.sortOrder2=(MainActivity.sortOrder2 & 0xffffff)|(4<<24);
		MainActivity.savePreferences(previewDialog.options.activity);
		MainActivity.fileListFragment.setMultiSelect(true);
	}
	PreviewToggleDialog(PreviewDialog previewDialog, Activity hostActivity, CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
		super(hostActivity, title, message, okButton, cancelButton);
		this.previewDialog=previewDialog;
	}
}// class end
