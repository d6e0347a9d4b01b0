/*
 * Handles a sort pick: while the activity is not finishing it asks for the final code through
 * PreviewSizeDialog; otherwise it sets the code directly.
 */
package my.adbanner;

import android.app.Activity;

import app.resources.ResourceIds;

class SortDialog extends ListMenuDialog {
	final OptionsDialog options;
	SortDialog(OptionsDialog options, Activity hostActivity, String title, String[] items, int initialSelection) {
		super(hostActivity, title, items, initialSelection);
		this.options=options;
	}
	@Override
	public void onItemSelected() {
		if (!options.activity.isFinishing()) {
			PreviewSizeDialog dialog=new PreviewSizeDialog(this, options.activity, options.activity.getString(ResourceIds.selectsort3),
			options.activity.getString(ResourceIds.selectsort3_desc),
			options.activity.getString(ResourceIds.selectsort3_dir), options.activity.getString(ResourceIds.selectsort3_file));
			dialog.onReady();
			dialog.resizeDialog();
		}
		else {
			// Same mapping as PreviewSizeDialog's confirm: items 0 and 1 give 6 and 7, and items 2
			// to 7 give 10 to 15.
			options.activity.setSortOrder((selectedIndex<2)?(selectedIndex+6):(selectedIndex+8));
		}
	}
}// class end
