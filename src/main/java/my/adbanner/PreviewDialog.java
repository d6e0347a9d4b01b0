/*
 * Writes the chosen preview mode (0 simple, 1 tile, 2, 3, 9 detail) into bits 24 to 27 of
 * MainActivity.sortOrder2, clearing the top byte and keeping the low 24 bits. Away from a remote
 * location, the non-simple modes then apply rotation or, for tile, ask through
 * PreviewToggleDialog. On a remote location they only show a no-preview message.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.DavConstants;
import app.resources.ResourceIds;

class PreviewDialog extends ListMenuDialog {
	final OptionsDialog options;
	final int rawMode, modeFlags, index;

	@Override
	public void onItemSelected() {
		// Remote when the current location's type exceeds DavConstants.FLAG_BIT16_B; a null
		// location counts as local.
		boolean remotePos=(MainActivity.currentLocation!=null && ((MainActivity.currentLocation).type()>DavConstants.FLAG_BIT16_B));
		if (selectedIndex==4) {// detail
			MainActivity.sortOrder2=(MainActivity.sortOrder2 & 0xffffff)|(9<<24);
			if (!remotePos) {
				// Passes the mode and flags read before this change, not the new mode.
				options.activity.applyRotation(rawMode, modeFlags);
			}
		}
		else if (selectedIndex==3) {// tile3
			MainActivity.sortOrder2=(MainActivity.sortOrder2 & 0xffffff)|(3<<24);
			if (!remotePos) {
				options.activity.applyRotation(rawMode, modeFlags);
			}
		}
		else if (selectedIndex==2) {// tile2
			MainActivity.sortOrder2=(MainActivity.sortOrder2 & 0xffffff)|(2<<24);
			if (!remotePos) {
				options.activity.applyRotation(rawMode, modeFlags);
			}
		}
		else if (selectedIndex==1) {// tile
			MainActivity.sortOrder2=(MainActivity.sortOrder2 & 0xffffff)|(1<<24);
			if (!remotePos) {
				PreviewToggleDialog dialog=new PreviewToggleDialog(this, options.activity, options.activity.getString(ResourceIds.preview_simple_tile),
				options.activity.getString(ResourceIds.previewguide), options.activity.getString(ResourceIds.basic), options.activity.getString(ResourceIds.shownarrow));
				dialog.onReady();
				dialog.resizeDialog();
			}
		}
		else {// simple
			MainActivity.sortOrder2=MainActivity.sortOrder2&0xffffff;
			MainActivity.savePreferences(options.activity);
			// sortOrder2's mode is now 0, so this enables multi-select only when the dialog opened
			// on a non-simple item.
			if (index!=((MainActivity.sortOrder2>>24)&0xf)) MainActivity.fileListFragment.setMultiSelect(true);
		}
		if (selectedIndex>0 && remotePos) {
			new MessageDialog(options.activity, options.activity.getString(ResourceIds.preview), options.activity.getString(ResourceIds.nopreviewinremote), false, false).resizeDialog();
		}
	}
	PreviewDialog(OptionsDialog options, Activity hostActivity, String title, String[] items, int initialSelection, int rawMode, int modeFlags, int index) {
		super(hostActivity, title, items, initialSelection);
		this.options=options;
		this.rawMode=rawMode;
		this.modeFlags=modeFlags;
		this.index=index;
	}
}// class end
