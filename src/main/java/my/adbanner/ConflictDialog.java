/*
 * Builds the answer to the overwrite dialog that ConflictDialogRunner shows when copy targets
 * already exist. Confirming stores the target path and can update option bit 0x40000 from the
 * dialog's check box. It then either hands one large folder to PathUtil.openFile or starts
 * UsbStorageHelper.startTaskAsync with overwrite passed as true. Pressing the neutral button
 * starts the same task with false instead.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.StorageFile;

import java.io.File;

class ConflictDialog extends MessageDialog {
	@Override
	public void onConfirmed() {
		MainActivity.currentPath = outer.targetPath;
		if (outer.rememberChoice) {
			// When isShowAgainUnchecked() returns false, bit 0x40000 is set; otherwise it is
			// cleared. The next ConflictDialogRunner or MoveSummaryRunner reads this bit to
			// pre-set the box.
			MainActivity.optionFlags = !isShowAgainUnchecked() ? (MainActivity.optionFlags | 0x40000) : (MainActivity.optionFlags & (~0x40000));
		}
		MainActivity.savePreferences(outer.mainActivity);
		if (outer.sources.size() == 1) {
			CloudFile src = (CloudFile)outer.sources.get(0);
			// 8388608 is 8 × 1024 × 1024. For example, a folder reporting size 10,000,000 bound
			// for a non-external path goes to openFile, and startTaskAsync is not reached. The
			// target must be both a StorageFile and a File, because it is cast to each type.
			if (DavConstants.isFolderFlags(src.type()) && src.size() > 8388608 && !UsbStorageHelper.isExternalPath(((StorageFile)outer.targets.get(0)).getAbsolutePath())) { // large folder into non-external storage takes its own path
				int[] resultOut = new int[1];
				// resultOut is a one-slot array that openFile receives pre-filled with
				// ERROR_CODE_13.
				resultOut[0] = UsbStorageHelper.ERROR_CODE_13;
				PathUtil.openFile(outer.mainActivity, src, (File)outer.targets.get(0), resultOut, outer.onDone, false);
				return;
			}
		}
		UsbStorageHelper.startTaskAsync(outer.mainActivity, outer.sources, outer.totalSize, outer.targets, outer.request.mode, true, outer.onDone);
	}
	@Override
	public void onDismissed() {
		// The neutral button carries copyThruText, which ConflictDialogRunner leaves null when
		// silent. The silent check keeps that case from starting a task.
		if (neutralClicked && !outer.silent) {
			MainActivity.currentPath = outer.targetPath;
			MainActivity.savePreferences(outer.mainActivity);
			UsbStorageHelper.startTaskAsync(outer.mainActivity, outer.sources, outer.totalSize, outer.targets, outer.request.mode, false, outer.onDone);
		}
	}
	final ConflictDialogRunner outer;
	ConflictDialog(ConflictDialogRunner o, Activity activity, CharSequence title, CharSequence message, CharSequence yes, CharSequence no) {
		super(activity, title, message, yes, no);
		outer = o;
	}
}
