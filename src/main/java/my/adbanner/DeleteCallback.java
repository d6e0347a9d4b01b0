package my.adbanner;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class DeleteCallback extends FileActionDialog {
	final Activity activity;
	final Uri uri;
	final File file;
	final boolean blockKeys;
	DeleteCallback(Activity activity, Activity actualActivity, File optionFile, boolean forceShowPrivate, Uri uri, File file, boolean blockKeys) {
		super(actualActivity, optionFile, forceShowPrivate);
		this.activity = activity;
		this.uri = uri;
		this.file = file;
		this.blockKeys = blockKeys;
	}

	@Override
	public void onDelete() {
		finishViewer(true);
	}

	@Override
	public void onCancel() {
		// The bookmark check runs under a waiting dialog. dialogOpen is cleared straight away, not
		// when the check ends.
		AppUtils.runWithWaitingDialog(activity, new DeleteCheckRunnable(this));
		setDialogClosed();
	}

	@Override
	public void onSettingsClosed(boolean notSearchFile) {
		// The options dialog reopens only when notSearchFile is true. dialogOpen is cleared in
		// both cases.
		if(notSearchFile) {
			showOptionsDialog(activity, blockKeys);
		}
		setDialogClosed();
	}

	@Override
	public void onRewind() {
		// Reloads with false, whereas onDelete and the delete check reload with true.
		finishViewer(false);
		setDialogClosed();
	}

	/**
	 * The vertical and the horizontal strip viewer both use this dialog. They keep the same state
	 * under their own names: the close-dialog flag is fileOpening or closingInProgress, and the
	 * deleted flag (which drops the missing file from the history) pagingFlag or keepRecent.
	 */
	void finishViewer(boolean delete) {
		if (activity instanceof ImageRecycleViewHorizontal) ((ImageRecycleViewHorizontal) activity).finishWithResult(uri, delete);
		else ((ImageRecycleViewActivity) activity).finishWithResult(uri, delete);
	}

	void setDialogClosed() {
		if (activity instanceof ImageRecycleViewHorizontal) ((ImageRecycleViewHorizontal) activity).closingInProgress = false;
		else ((ImageRecycleViewActivity) activity).fileOpening = false;
	}

	void setDeleted() {
		if (activity instanceof ImageRecycleViewHorizontal) ((ImageRecycleViewHorizontal) activity).keepRecent = true;
		else ((ImageRecycleViewActivity) activity).pagingFlag = true;
	}
}
