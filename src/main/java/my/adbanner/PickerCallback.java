/*
 * Receives the outcome of resolving a storage path for one file-list item and dispatches on
 * action: 1 renames, 6 opens with a type, 2 and 3 move, and 0 deletes after confirmation. When
 * optionFlags bit 4 is set or no tree URI came back, actions other than 1 and 6 fall back to the
 * item menu instead. An unresolved path shows a RequestTask dialog, kept in
 * MainActivity.infoDialog, that asks for tree access.
 */
package my.adbanner;

import android.net.Uri;
import android.view.View;

import app.jaltetia.StorageFile;

import java.io.File;
import java.util.Collections;

import app.resources.ResourceIds;
import androidx.documentfile.provider.DocumentFile;

class PickerCallback implements UsbStorageHelper.PathResultCallback {
		final FilesystemFragmentV21 owner;
		final int action;
		final File file;
		final int position;
		private final View anchor;

		PickerCallback(FilesystemFragmentV21 owner, int action, File file, int position, View anchor) {
			this.owner = owner;
			this.action = action;
			this.file = file;
			this.position = position;
			this.anchor = anchor;
		}

		@Override public void onPathResolved(Uri treeUri, String result) {
			if (action == 1) {
				// With both a tree URI and a document path, the rename works on a
				// DocumentFile-backed StorageFile; otherwise it works on a plain file wrapper.
				if (treeUri != null && result != null) {
					DocumentFile basePath = DocumentFile.fromTreeUri(owner.mainActivity, treeUri);
					FileActions.showRenameDialog(owner.mainActivity, new StorageFile(file.getAbsolutePath(), basePath, result, owner.mainActivity), file);
				} else {
					FileActions.showRenameDialog(owner.mainActivity, new StorageFile(file), file);
				}
			} else if (action == 6) {
				owner.mainActivity.openWithType(file, null, false, false, 2, 4, false);
			} else if ((MainActivity.optionFlags & 4) != 0 || treeUri == null) {
				// Also without a tree URI (API 30+ asks none for these actions): the item menu's plain file actions, as in UriPickCallback.
				// busy is set before the menu opens, so a second resolve while it is set does
				// nothing.
				if (!MainActivity.selectMode) {
					MainActivity.selectMode = true;
					owner.onItemMenu(position, anchor, action);
				}
			} else if (action == 2 || action == 3) {
				DocumentFile basePath = DocumentFile.fromTreeUri(owner.mainActivity, treeUri);
				StorageFile sf = new StorageFile(file.getAbsolutePath(), basePath, result, owner.mainActivity);
				FileActions.showMoveDialog(Collections.singletonList(position), Collections.singletonList(sf), action, owner.mainActivity);
			} else if (action == 0) {
				// Deletion is confirmed with the tree URI. CacheAndRefresh then saves the list
				// path and clears the current directory.
				UsbStorageHelper.confirmDelete(owner.mainActivity, file, false, treeUri, result,
						new CacheAndRefresh(this));
			}
		}

		@Override public void onPathUnresolved(String storageLabel) {
			MainActivity.infoDialog = new RequestTask(this, owner.mainActivity, ResourceIds.info, storageLabel);
			MainActivity.infoDialog.resizeDialog();
		}
	}
