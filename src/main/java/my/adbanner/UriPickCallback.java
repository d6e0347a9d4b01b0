/*
 * Continues a per-file action for a search result once the storage helper resolves, or fails to
 * resolve, write access. Mode 0 deletes: without a tree URI it shows the plain delete dialog,
 * otherwise a tree-based confirmation. Modes 2 and 3 open the move dialog with a StorageFile built
 * from the path and optional tree; other modes do nothing. An unresolved path opens
 * ActionPromptDialog, kept in MainActivity.infoDialog.
 */
package my.adbanner;

import android.net.Uri;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.jaltetia.StorageFile;
import androidx.documentfile.provider.DocumentFile;
import app.resources.ResourceIds;

class UriPickCallback implements UsbStorageHelper.PathResultCallback
{
	final SearchFragment fragment;
	final int mode;
	final File file;
	final int position;
	
	@Override
	public void onPathResolved(Uri uri, String path)
	{
		if (mode == 0)
		{
			final List files = Collections.singletonList(file);
			if (uri == null || path == null)
			{
				FileActions.showDeleteFilesDialog(files, fragment.activity, true, new FileMissingRetry(this, files));
				return;
			}
			UsbStorageHelper.confirmDelete(fragment.activity, file, true, uri, path,
				new FileMissingRefresher(this, files));
		}
		else if (mode == 3 || mode == 2)
		{
			FileActions.showMoveDialog(Collections.singletonList(position),
				Collections.singletonList(new StorageFile(file.getAbsolutePath(),
					uri == null ? null : DocumentFile.fromTreeUri(fragment.activity, uri), path, fragment.activity)),
				mode,
				fragment.activity);
		}
	}
	
	@Override
	public void onPathUnresolved(String path)
	{
		ActionPromptDialog dialog = new ActionPromptDialog(this, fragment.activity, ResourceIds.info, path);
		MainActivity.infoDialog = dialog;
		dialog.resizeDialog();
	}
	
	UriPickCallback(SearchFragment fragment, int mode, File file, int position)
	{
		this.fragment = fragment;
		this.mode = mode;
		this.file = file;
		this.position = position;
	}
}
