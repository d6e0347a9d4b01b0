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
		// Starts from zero, so any bit not listed below is cleared. Items 4 and 5 map to 0x20 and
		// 0x10, the same order OptionsDialog reads back.
		MainActivity.extFilter=0;
		if (selection[0]) MainActivity.extFilter|=1;
		if (selection[1]) MainActivity.extFilter|=2;
		if (selection[2]) MainActivity.extFilter|=4;
		if (selection[3]) MainActivity.extFilter|=8;
		if (selection[4]) MainActivity.extFilter|=0x20;
		if (selection[5]) MainActivity.extFilter|=0x10;
		if (selection[6]) MainActivity.extFilter|=0x100000;
		if (selection[7]) MainActivity.extFilter|=0x200000;
		MainActivity.saveSettings(options.activity);
		MainActivity.fileList.refresh(null);
	}
}// class end
