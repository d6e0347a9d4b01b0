/*
 * Writes the extension-filter checkboxes into the shared MainActivity.fileFilter2 bit mask, saves
 * preferences, then refreshes the file list so the new filter applies.
 */
package my.adbanner;

import android.app.Activity;

class ExtFilterDialog extends ItemListDialog {
	final OptionsDialog options;
	ExtFilterDialog(OptionsDialog options, Activity hostActivity, String title, String[] items, boolean[] initialSelection) {
		super(hostActivity, title, items, initialSelection);
		this.options=options;
	}

	@Override
	public void onConfirmed(boolean[] selection) {
		// The mask is rebuilt from zero, so any other bit is cleared, and selection needs at least
		// eight entries; items 4 and 5 map to 0x20 and 0x10, the same pairing OptionsDialog uses
		// to preload them.
		MainActivity.fileFilter2=0;
		if (selection[0]) MainActivity.fileFilter2|=1;
		if (selection[1]) MainActivity.fileFilter2|=2;
		if (selection[2]) MainActivity.fileFilter2|=4;
		if (selection[3]) MainActivity.fileFilter2|=8;
		if (selection[4]) MainActivity.fileFilter2|=0x20;
		if (selection[5]) MainActivity.fileFilter2|=0x10;
		if (selection[6]) MainActivity.fileFilter2|=0x100000;
		if (selection[7]) MainActivity.fileFilter2|=0x200000;
		MainActivity.savePreferences(options.activity);
		MainActivity.fileListFragment.refresh();
	}
}// class end
