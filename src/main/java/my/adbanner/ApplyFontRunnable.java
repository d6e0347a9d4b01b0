/*
 * Applies the font chosen in a FontPickerDialog to the shared page view, then refreshes the setup
 * screen's radios and its size and line-space labels. It runs from the activity's handler after
 * the waiting dialog shows, and the finally block dismisses that dialog even if applying throws.
 */
package my.adbanner;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

class ApplyFontRunnable implements Runnable {

	final FontPickerShowListener listener;
	final DialogInterface dialog;

	ApplyFontRunnable(FontPickerShowListener listener, DialogInterface dialog) {
		super();
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			FontPickerDialog innermost = listener.picker;
			int selected = innermost.selectedIndex;
			// Entry 0 is the basic font; the rest map to the font file list.
			if (selected > 0) {
				TextViewActivity instance = TextViewActivity.instance;
				List installedFonts = innermost.fontFiles;
				// Items are shifted by one against the file list, so selection 3 reads file index
				// 2.
				int fileIndex = selected - 1;
				instance.pageView.setFontFile(((File) installedFonts.get(fileIndex)).getAbsolutePath());
			} else {
				TextViewActivity.instance.pageView.setFontFile("");
			}
			listener.picker.owner.initRadioButtons();
			listener.picker.owner.updateFontSizeLabel();
			listener.picker.owner.updateLineSpaceLabel();
		} finally {
			AppUtils.dismissQuietly(dialog);
		}
	}

}
