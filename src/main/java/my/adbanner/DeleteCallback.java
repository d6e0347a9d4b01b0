package my.adbanner;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class DeleteCallback extends FileActionDialog {
	final ImageRecycleViewActivity activity;
	final Uri uri;
	final File file;
	final boolean blockKeys;
	DeleteCallback(ImageRecycleViewActivity activity, Activity actualActivity, File optionFile, boolean forceShowPrivate, Uri uri, File file, boolean blockKeys) {
		super(actualActivity, optionFile, forceShowPrivate);
		this.activity = activity;
		this.uri = uri;
		this.file = file;
		this.blockKeys = blockKeys;
	}

	@Override
	public void onDelete() {
		activity.reloadUri(uri, true);
	}

	@Override
	public void onCancel() {
		// The bookmark check runs under a waiting dialog. dialogOpen is cleared straight away, not
		// when the check ends.
		AppUtils.runWithWaitingDialog(activity, new DeleteCheckRunnable(this));
		activity.dialogOpen = false;
	}

	@Override
	public void onSettingsClosed(boolean notSearchFile) {
		// The options dialog reopens only when notSearchFile is true. dialogOpen is cleared in
		// both cases.
		if(notSearchFile) {
			showOptionsDialog(activity, blockKeys);
		}
		activity.dialogOpen = false;
	}

	@Override
	public void onRewind() {
		// Reloads with false, whereas onDelete and the delete check reload with true.
		activity.reloadUri(uri, false);
		activity.dialogOpen = false;
	}
}
