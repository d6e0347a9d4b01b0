/*
 * Handles the confirm button of MoveSummaryRunner's summary. It shows a ready dialog and can store
 * the check box in bit 0x40000. A single folder larger than 8388608 going to a non-external path
 * goes to PathUtil.openFile with the current path saved. Anything else goes to SummaryRunner off
 * the UI thread.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.StorageFile;

import java.io.File;

class SummaryDialog extends MessageDialog {
	@Override
	public void onConfirmed() {
		ProgressDialogs.getReadyDialog(outer.mainActivity);
		if (outer.rememberChoice) {
			// Preferences are saved here only when the choice can be remembered. The large-folder
			// branch saves again after updating currentPath.
			MainActivity.optionFlags = !isShowAgainUnchecked() ? (MainActivity.optionFlags | 0x40000) : (MainActivity.optionFlags & (~0x40000));
			MainActivity.savePreferences(outer.mainActivity);
		}
		if (outer.sources.size() == 1) {
			CloudFile src = (CloudFile)outer.sources.get(0);
			if (DavConstants.isFolderFlags(src.type()) && src.size() > 8388608 && !UsbStorageHelper.isExternalPath(((StorageFile)outer.targets.get(0)).getAbsolutePath())) { // large folder into non-external storage takes its own path
				MainActivity.currentPath = outer.targetPath;
				MainActivity.savePreferences(outer.mainActivity);
				int[] resultOut = new int[1];
				resultOut[0] = UsbStorageHelper.ERROR_CODE_13;
				PathUtil.openFile(outer.mainActivity, src, (File)outer.targets.get(0), resultOut, outer.onDone, false);
				return;
			}
		}
		// continueCopy runs in the background through SummaryRunner, which reads every argument
		// from outer.
		AppUtils.runInBackground(new SummaryRunner(this), outer.mainActivity);
	}
	final MoveSummaryRunner outer;
	SummaryDialog(MoveSummaryRunner o, Activity activity, CharSequence title, CharSequence message, CharSequence yes) {
		super(activity, title, message, yes);
		outer = o;
	}
}
