/*
 * Top options menu with three entries, sort, extension filter and preview mode. Each opens a
 * follow-up dialog preloaded from the shared MainActivity.sortOrder2 and fileFilter2 values.
 */
package my.adbanner;

import android.app.Activity;

import app.resources.SettingIds;
import app.resources.ResourceIds;

class OptionsDialog extends ListMenuDialog {
	final MainActivity activity;
	OptionsDialog(MainActivity activity, Activity hostActivity, String title, String[] items, int initialSelection) {
		super(hostActivity, title, items, initialSelection);
		this.activity=activity;
	}
	@Override
	public void onItemSelected() {
		if (selectedIndex==0) {// sort
			// The low byte holds the sort code, and this maps it back to one of the eight menu
			// items, inverting SortDialog and PreviewSizeDialog: 0, 1, 6, 7 give 0, 1, 0, 1; 2 to
			// 5 stay; 8 and 9 give 6 and 7; 10 to 15 give 2 to 7. For example, 11 gives 3.
			int t=MainActivity.sortOrder2 & 0xff;
			int m;
			if (t==8 || t==9) m=t-2;
			else if (t==14 || t==15) m=t-8;
			else if (t==0 || t==1 || t==6 || t==7) m=t%6;
			else m=t%8;
			(new SortDialog(this,
				activity,
				activity.getString(ResourceIds.selectsort2),
				new String[]{activity.getString(ResourceIds.sort_name_up),activity.getString(ResourceIds.sort_name_dw),
				activity.getString(ResourceIds.sort_date_up),activity.getString(ResourceIds.sort_date_dw),
				activity.getString(ResourceIds.sort_size_up),activity.getString(ResourceIds.sort_size_dw),
				activity.getString(ResourceIds.sort_ext_up),activity.getString(ResourceIds.sort_ext_dw)},
				m)).show();
		}
		else if (selectedIndex==1) {// file ext filter
			(new ExtFilterDialog(this,
				activity,
				activity.getString(ResourceIds.extfilter),
				activity.getResources().getStringArray(SettingIds.file_ext),
				new boolean[]{(MainActivity.fileFilter2 & 1)!=0,(MainActivity.fileFilter2 & 2)!=0,
				(MainActivity.fileFilter2 & 4)!=0,(MainActivity.fileFilter2 & 8)!=0,
				(MainActivity.fileFilter2 & 0x20)!=0,(MainActivity.fileFilter2 & 0x10)!=0,
				(MainActivity.fileFilter2 & 0x100000)!=0,(MainActivity.fileFilter2 & 0x200000)!=0 })).show();
		}
		else if (selectedIndex==2) {// preview
			// Bits 24 to 27 hold the preview mode: 9 (detail) shows as item 4, and 4 (the variant
			// set by PreviewToggleDialog) shows as item 1, while rawMode and the top-nibble flags
			// keep the original values for PreviewDialog.
			int mode=(MainActivity.sortOrder2>>24) & 0xf;
			int rawMode=mode;
			int flags=MainActivity.sortOrder2 & 0xf0000000;
			if (mode==9) mode=4;
			else if (mode==4) mode=1;
			(new PreviewDialog(this,
				activity,
				activity.getString(ResourceIds.preview),
				new String[]{activity.getString(ResourceIds.preview_simple),activity.getString(ResourceIds.preview_simple_tile),
				activity.getString(ResourceIds.preview_simple_tile2),activity.getString(ResourceIds.preview_simple_tile3),
				activity.getString(ResourceIds.preview_detail)},
				mode, rawMode, flags, mode)).show();
		}
	}
}// class end
