/*
 * Second step of a sort pick: turns SortDialog's chosen item into a sort code on confirm or on
 * dismiss.
 */
package my.adbanner;

import android.app.Activity;

class PreviewSizeDialog extends MessageDialog {
	final SortDialog sortDialog;
	PreviewSizeDialog(SortDialog sortDialog, Activity hostActivity, CharSequence title, CharSequence message, CharSequence okButton, CharSequence cancelButton) {
		super(hostActivity, title, message, okButton, cancelButton);
		this.sortDialog=sortDialog;
	}
	@Override
	public void onConfirmed() {
		sortDialog.options.activity.setSortOrder((sortDialog.selectedIndex<2)?(sortDialog.selectedIndex+6):(sortDialog.selectedIndex+8));
	}
	@Override
	public void onDismissed() {
		// Neutral keeps the plain code (the index, or index+2 above 5); otherwise this matches
		// confirm, e.g. item 3 gives 3 or 11.
		sortDialog.options.activity.setSortOrder(neutralClicked?(sortDialog.selectedIndex>5?sortDialog.selectedIndex+2:sortDialog.selectedIndex):((sortDialog.selectedIndex<2)?(sortDialog.selectedIndex+6):(sortDialog.selectedIndex+8)));
	}
}// class end
