/*
 * Handles the destination chosen in the file-transfer dialog for one source. It records the
 * destination as the current path and closes the file list. It then builds one source list and one
 * target list, each with a single entry. A TransferWorker then checks conflicts and space in the
 * background before the transfer starts.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;
import app.jaltetia.StorageFile;

import java.io.File;
import java.util.ArrayList;

class TransferCallback extends FileTransferDialog {
	@Override
	public void onFileConfirmed(File targetDir, boolean downloadSubs) {
		String destinationPath = target.getAbsolutePath();
		boolean isExternalDest = UsbStorageHelper.isExternalPath(destinationPath);
		// External paths are wrapped through StorageFile.fromFile with the activity, while other
		// paths use the plain path constructor.
		final StorageFile targetDirFile = isExternalDest ? StorageFile.fromFile(target, mainActivity) : new StorageFile(destinationPath);
		MainActivity.currentPath = destinationPath;
		MainActivity.savePreferences(mainActivity);
		MainActivity.pendingTask = null;
		MainActivity.fileListFragment.dismiss();
		// The target entry is named after targetDir, the directory picked in the dialog, and
		// placed inside the destination folder.
		final StorageFile targetFile = targetDirFile.child(targetDir.getName());
		final ArrayList sources = new ArrayList();
		final ArrayList targets = new ArrayList();
		sources.add(sourceFile);
		targets.add(targetFile);
		// sources and targets stay index-aligned: the source file is at 0 and its target is at 0.
		// TransferWorker may add more pairs when collectTree walks the tree.
		AppUtils.runInBackground(new TransferWorker(this, sources, targetFile, targets, targetDirFile), mainActivity);
	}
	final File target;
	final MainActivity mainActivity;
	final CloudFile sourceFile;
	final boolean checkConflicts;
	final Runnable onDone;
	final MainActivity.Clipboard request;
	TransferCallback(Activity activity, String prompt, String message, File dir, String prevText, String noText, boolean visible, File t, MainActivity m, CloudFile sf, boolean cc, Runnable onDone, MainActivity.Clipboard request) {
		super(activity, prompt, message, dir, prevText, noText, visible);
		target = t;
		mainActivity = m;
		sourceFile = sf;
		checkConflicts = cc;
		this.onDone = onDone;
		this.request = request;
	}
}
