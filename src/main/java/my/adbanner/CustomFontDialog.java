/*
 * List dialog of scanned font files. Cancelling restores the setup screen's current font button.
 * Picking an entry shows a waiting dialog whose ShowListener applies the choice.
 */
package my.adbanner;

import android.app.Activity;

import java.util.List;

class CustomFontDialog extends ListMenuDialog {
	final FontSetupActivity3 owner;
	final List files;

	@Override
	public void onCancelled() {
		owner.customButton.setChecked(false);
		owner.selectCurrentFontButton();
	}

	@Override
	public void onItemSelected() {
		AppUtils.showWaitingDialog(owner, new ShowListener(this));
	}

	CustomFontDialog(FontSetupActivity3 owner, Activity activity, String title, String[] choices,
			int selected, List files) {
		super(activity, title, choices, selected);
		this.owner = owner;
		this.files = files;
	}
}
