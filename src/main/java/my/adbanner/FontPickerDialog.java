/*
 * List dialog for choosing a custom font; item 0 is the basic font, so item i maps to fontFiles
 * entry i-1. Cancelling unchecks the custom radio and re-checks the current one, and choosing
 * shows a waiting dialog that applies the pick.
 */
package my.adbanner;

import android.app.Activity;

import java.util.List;

class FontPickerDialog extends ListMenuDialog {

	final FontSetupActivity owner;
	final List fontFiles;

	@Override
	public void onCancelled() {
		owner.customButton.setChecked(false);
		owner.selectCurrentRadio();
	}

	@Override
	public void onItemSelected() {
		AppUtils.showWaitingDialog(owner, new FontPickerShowListener(this));
	}

	FontPickerDialog(FontSetupActivity owner, Activity parent, String title, String[] items, int selected,
			List fontFiles) {
		super(parent, title, items, selected);
		this.owner = owner;
		this.fontFiles = fontFiles;
	}
}
