package my.adbanner;

import android.app.Activity;
import android.widget.Toast;

import app.jaltetia.CloudFile;
import app.jaltetia.StorageFile;
import app.resources.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FileActions {
	/** White space that separates words. */
	static final Set<Character> emptySet = new HashSet<>();
	/** Punctuation that ends a word or a sentence. */
	static final Set<Character> sentenceEnders = new HashSet<>();

	static {
		for (char c : " \t\r\n\u00a0\u3000".toCharArray()) emptySet.add(c);
		for (char c : ".,!?;:()[]{}<>\"'\u2026\u3001\u3002\uff0c\uff01\uff1f\uff1b\uff1a\u201c\u201d\u2018\u2019\u300c\u300d\u300e\u300f".toCharArray()) sentenceEnders.add(c);
	}

	/**
	 * Deletes files (List of File) with their bookmarks behind a waiting dialog. Unless confirmed
	 * is set, a confirm dialog comes first. A toast names the failure if any file stays; done runs
	 * afterwards on the UI thread, else the file list leaves select mode and is read again.
	 */
	static void showDeleteFilesDialog(final List files, final Activity activity, boolean confirmed, final Runnable done) {
		if (confirmed) {
			deleteFiles(files, activity, done);
			return;
		}
		File first = (File) files.get(0);
		StringBuilder names = new StringBuilder();
		for (File f : (List<File>) files) {
			names.append('\n').append(f.getName());
		}
		String msg = activity.getString(files.size() > 1 ? ResourceIds.deletefile2 : first.isDirectory() ? ResourceIds.delete3 : ResourceIds.delete);
		new MessageDialog(activity, activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(msg + "\n" + names), false, true) {
			@Override
			public void onConfirmed() {
				deleteFiles(files, activity, done);
			}
		}.resizeDialog();
	}

	private static void deleteFiles(final List files, final Activity activity, final Runnable done) {
		AppUtils.runWithWaitingDialog(activity, new Runnable() {
			@Override
			public void run() {
				boolean allDeleted = true;
				for (File f : (List<File>) files) {
					allDeleted &= AppUtils.removeBookmarksFor(f, activity);
				}
				MainActivity.listChanged = true;
				final boolean failed = !allDeleted;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failed) {
							Toast.makeText(activity, activity.getString(ResourceIds.notdeleted), Toast.LENGTH_LONG).show();
						}
						if (done != null) {
							done.run();
						} else if (MainActivity.fileListFragment != null) {
							MainActivity.fileListFragment.dismiss();
						}
					}
				});
			}
		});
	}

	/**
	 * Deletes remote entries (CloudFile) after a confirm dialog that says they go on the server
	 * too. The delete itself runs as in showDeleteFilesDialog.
	 */
	static void showDeleteConfirm(final List items, final Activity activity, final Runnable done) {
		new MessageDialog(activity, activity.getString(ResourceIds.deletefile3), activity.getString(ResourceIds.willdeleteinserver), false, true) {
			@Override
			public void onConfirmed() {
				List files = new ArrayList();
				// the delete finds each entry again from its local copy's path; a folder's copy is made a folder to be read as one
				for (CloudFile item : (List<CloudFile>) items) {
					File local = item.getLocalFile(activity);
					if (item.isFolder()) local.mkdirs();
					files.add(local);
				}
				deleteFiles(files, activity, done);
			}
		}.resizeDialog();
	}

	/**
	 * Puts files (StorageFile or remote CloudFile entries) on the clipboard for pasteAll: mode 3
	 * moves them, 2 copies them. positions are the list rows they came from.
	 */
	static void showMoveDialog(List<Integer> positions, List files, int mode, Activity activity) {
		MainActivity.clipboard = new MainActivity.Clipboard(new ArrayList(files), mode);
		// The file list leaves select mode, so its bar offers paste.
		if (MainActivity.fileListFragment != null) MainActivity.fileListFragment.clearSelection();
		Toast.makeText(activity, activity.getString(mode == 3 ? ResourceIds.movefile6 : ResourceIds.movefile4), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks for a new name for file and renames it through target, so document-tree files work
	 * too. Recent-list entries and bookmarks follow the new name.
	 */
	static void showRenameDialog(final MainActivity activity, final StorageFile target, final File file) {
		new RenameDialog(activity, activity.getString(ResourceIds.renamefile), activity.getString(ResourceIds.renamefile_desc), file) {
			@Override
			public void onFileConfirmed(File newFile) {
				if (target.renameFile(newFile.getName())) {
					RenameDialog.updateBookmarkPaths(activity.getSharedPreferences("guelga-pref", 0), file, newFile, file.isDirectory());
					MainActivity.listChanged = true;
					MainActivity.fileListFragment.reload();
				} else {
					Toast.makeText(activity, activity.getString(ResourceIds.renameerror), Toast.LENGTH_LONG).show();
				}
			}
		}.resizeDialog();
	}
}
