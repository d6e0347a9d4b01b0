/*
 * When the waiting dialog appears, posts ApplyFontRunnable to the setup activity's handler, so the
 * font work runs in a later message.
 */
package my.adbanner;

import android.content.DialogInterface;

class FontPickerShowListener implements android.content.DialogInterface.OnShowListener {

	final FontPickerDialog picker;

	FontPickerShowListener(FontPickerDialog picker) {
		this.picker = picker;
	}

	@Override
	public void onShow(final DialogInterface di) {
		picker.owner.handler.post(new ApplyFontRunnable(this, di));
	}

}
