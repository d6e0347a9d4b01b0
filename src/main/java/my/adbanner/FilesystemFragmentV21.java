package my.adbanner;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.EntryFilter;
import app.jaltetia.Item;
import app.jaltetia.StorageFile;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Page 0 of the main pager: the file browser. It lists MainActivity.currentLocation (a local
 * folder, a USB/SAF folder or any remote CloudFile) with FileSortFilter's filter and order, and
 * keeps MainActivity.selectMode, fileListActive and the clipboard state in step with its rows.
 * Remote folders are listed off the UI thread, so showOptions may be called from any thread.
 */
public class FilesystemFragmentV21 extends Fragment implements FileBrowserCallback {
	/** Names of the row to bring into view after the next listing; each is used once. */
	static String pendingSelectName;
	static String lastName;
	static String namedBookmark;

	MainActivity mainActivity;
	Resources resources;
	LayoutInflater inflater;
	RecyclerView recyclerView;
	TextView pathView;
	View noContentView;
	FileListAdapter adapter;
	int thumbWidth;
	int thumbHeight;
	int pictureMode;

	/** The rows: entries of the current location, folders first. */
	final ArrayList<CloudFile> items = new ArrayList<>();
	/** Checked rows by position, for copy, cut and delete. */
	final TreeMap<Integer, File> checked = new TreeMap<>();
	/** Locations left by opening another one; the back key pops them (MainActivity.onKeyDown). */
	final ArrayList history = new ArrayList();
	private final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
	private int lastKey;

	/**
	 * A LinearLayoutManager that does not animate predictively, because the lists are replaced
	 * wholesale while a layout can be pending.
	 */
	static class MyLinearLayoutManager extends LinearLayoutManager {
		MyLinearLayoutManager(Context context) {
			super(context);
		}

		@Override
		public boolean supportsPredictiveItemAnimations() {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		mainActivity = (MainActivity) getActivity();
		resources = mainActivity.getResources();
		View rootView = inflater.inflate(LayoutIds.filesystem_fragment, container, false);
		pathView = (TextView) rootView.findViewById(ViewIds.currpath_name);
		noContentView = rootView.findViewById(ViewIds.nocontent);
		recyclerView = (RecyclerView) rootView.findViewById(ViewIds.list);
		recyclerView.setVerticalScrollBarEnabled((MainActivity.fileFlags2 & 0x100) != 0);
		barViews = new View[] {rootView.findViewById(ViewIds.goparent), rootView.findViewById(ViewIds.gosdcard),
				rootView.findViewById(ViewIds.refresh), rootView.findViewById(ViewIds.createf), rootView.findViewById(ViewIds.sort),
				rootView.findViewById(ViewIds.checkall), rootView.findViewById(ViewIds.copyall), rootView.findViewById(ViewIds.cutall),
				rootView.findViewById(ViewIds.deleteall), rootView.findViewById(ViewIds.pasteall), rootView.findViewById(ViewIds.cnl)};
		adapter = new FileListAdapter();
		setLayout();
		MainActivity.fileListActive = true;
		// A new list has no checked rows.
		MainActivity.selectMode = false;
		setCurrentDir(null);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		MainActivity.fileListActive = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		thumbnailExecutor.shutdownNow();
		super.onDestroy();
	}

	/** The row layout and the column count follow the preview mode, bits 24 to 27 of sortOrder2. */
	private int previewMode() {
		return (MainActivity.sortOrder2 >> 24) & 0xf;
	}

	private void setLayout() {
		int mode = previewMode();
		float density = resources.getDisplayMetrics().density;
		int columns = mode == 1 || mode == 4 ? 3 : mode == 2 ? 4 : mode == 3 ? 2 : 1;
		thumbWidth = columns > 1 ? resources.getDisplayMetrics().widthPixels / columns : (int) (64 * density);
		thumbHeight = columns > 1 ? thumbWidth * 4 / 3 : thumbWidth;
		recyclerView.setLayoutManager(columns > 1 ? new GridLayoutManager(mainActivity, columns) : new MyLinearLayoutManager(mainActivity));
		recyclerView.setAdapter(adapter);
	}

	/** Null re-reads the current location; a folder opens it and remembers the one left. */
	@Override
	public void setCurrentDir(File dir) {
		final CloudFile target = dir == null ? null : dir instanceof CloudFile ? (CloudFile) dir : new StorageFile(dir);
		if (mainActivity == null) {
			if (target != null) MainActivity.currentLocation = target;
			return;
		}
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				showOptions(target, target != null, false, true);
			}
		}, mainActivity);
	}

	@Override
	public void navigateTo(File dir, boolean fromUser, int mode) {
		setCurrentDir(dir);
	}

	/**
	 * Lists f (null: the current location) on the calling thread and shows it on the UI thread.
	 * addHistory keeps the location left for the back key; keepChecks leaves select mode on.
	 */
	@Override
	public void showOptions(CloudFile f, boolean addHistory, boolean keepChecks, boolean restorePosition) {
		Item old = MainActivity.currentLocation;
		CloudFile dir = f;
		if (dir == null) {
			dir = old instanceof CloudFile ? (CloudFile) old : old instanceof File ? new StorageFile((File) old) : new StorageFile(MainActivity.homeDir);
		}
		final List listed = list(dir);
		final CloudFile shown = dir;
		final boolean push = addHistory && old != null && !old.equals(dir);
		final boolean keep = keepChecks;
		final boolean restore = restorePosition;
		if (mainActivity == null) return;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (listed == null) {
					Toast.makeText(mainActivity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
					return;
				}
				if (push) {
					history.add(MainActivity.currentLocation);
					MainActivity.pageStates.put(MainActivity.currentLocation, getCurrentPath());
				}
				MainActivity.currentLocation = shown;
				items.clear();
				items.addAll(listed);
				if (!keep) {
					checked.clear();
					MainActivity.selectMode = false;
				}
				showList(restore ? (String) MainActivity.pageStates.get(shown) : null);
			}
		});
	}

	/** The folder's entries through FileSortFilter, folders first; null when it cannot be read. */
	private List list(CloudFile dir) {
		try {
			final FileFilter filter = FileSortFilter.fileFilter();
			List all = dir.listFiltered(new EntryFilter() {
				public boolean accept(String name, boolean readable, boolean isFile) {
					if (!isFile)
						return (MainActivity.fileFilter2 & 0x200000) != 0 || !name.startsWith(".");
					return filter.accept(new File(name));
				}
			});
			if (all == null) return null;
			ArrayList<CloudFile> result = new ArrayList<>();
			for (Object o : all) result.add((CloudFile) o);
			if (dir.type() <= DavConstants.FLAG_BIT16_B) {
				final Comparator comparator = FileSortFilter.fileComparator();
				Collections.sort(result, new Comparator<CloudFile>() {
					public int compare(CloudFile a, CloudFile b) {
						return comparator.compare(a.getLocalFile(mainActivity), b.getLocalFile(mainActivity));
					}
				});
			} else {
				Collections.sort(result, new Comparator<CloudFile>() {
					public int compare(CloudFile a, CloudFile b) {
						if (a.isFolder() != b.isFolder()) return a.isFolder() ? -1 : 1;
						return AppUtils.compareNames(a.getValue2(), b.getValue2());
					}
				});
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/** Refills the list and scrolls to the named row, or to select, the saved position. */
	private void showList(String select) {
		if (recyclerView == null) return;
		String name = pendingSelectName != null ? pendingSelectName : lastName != null ? lastName : namedBookmark != null ? namedBookmark : select;
		pendingSelectName = lastName = namedBookmark = null;
		Item location = MainActivity.currentLocation;
		// a remote location shows as its storage's name and path: its URL holds the password or token
		boolean remote = location != null && location.type() > DavConstants.FLAG_BIT16_B;
		pathView.setText(remote ? PathUtil.getDisplayPath(mainActivity, ((CloudFile) location).getLocalFile(mainActivity).getAbsolutePath())
				: location instanceof CloudFile ? ((CloudFile) location).getAbsolutePath() : String.valueOf(location));
		noContentView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
		updateBars();
		adapter.notifyDataSetChanged();
		int position = 0;
		if (name != null) {
			for (int i = 0; i < items.size(); i++) {
				if (name.equals(items.get(i).getValue2())) {
					position = i;
					break;
				}
			}
		}
		recyclerView.scrollToPosition(position);
	}

	private View[] barViews;

	/** Browse buttons normally; copy, cut and delete in select mode; paste while the clipboard holds paths. */
	private void updateBars() {
		boolean select = MainActivity.selectMode;
		boolean paste = !select && MainActivity.clipboard != null;
		for (int i = 0; i < barViews.length; i++) {
			if (barViews[i] == null) continue;
			boolean show = i < 5 ? !select : i < 9 ? select : i == 9 ? paste : select || paste;
			barViews[i].setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Checks or unchecks one row; the first check starts select mode, the last one ends it. */
	void toggleCheck(CheckBox box, int position) {
		if (position >= items.size()) return;
		if (checked.containsKey(position)) checked.remove(position);
		else checked.put(position, items.get(position).getLocalFile(mainActivity));
		// a remote folder's local copy is made a folder, so the copy and move read it as one
		if (items.get(position).isFolder()) items.get(position).getLocalFile(mainActivity).mkdirs();
		if (box != null) box.setChecked(checked.containsKey(position));
		boolean select = checked.size() > 0;
		if (select != MainActivity.selectMode) {
			MainActivity.selectMode = select;
			adapter.notifyDataSetChanged();
		}
		updateBars();
	}

	@Override
	public void setItems(List list) {
		items.clear();
		if (list != null) items.addAll(list);
		checked.clear();
		MainActivity.selectMode = false;
		showList(null);
	}

	@Override
	public void setMultiSelect(boolean rebuild) {
		if (recyclerView == null) return;
		if (rebuild) setLayout();
		else adapter.notifyDataSetChanged();
	}

	/** Leaves select mode and re-reads the folder, as after a paste or a transfer. */
	@Override
	public void dismiss() {
		checked.clear();
		MainActivity.selectMode = false;
		setCurrentDir(null);
	}

	@Override
	public void reload() {
		setCurrentDir(null);
	}

	@Override
	public HashMap getCache() {
		return new HashMap(checked);
	}

	@Override
	public void setViewMode(int mode) {
		lastKey = mode;
	}

	/** In select mode: check every row, or clear them when all are checked. Else re-read. */
	@Override
	public void refresh() {
		if (!MainActivity.selectMode) {
			setCurrentDir(null);
			return;
		}
		if (checked.size() == items.size()) {
			checked.clear();
		} else {
			for (int i = 0; i < items.size(); i++) checked.put(i, items.get(i).getLocalFile(mainActivity));
		}
		adapter.notifyDataSetChanged();
	}

	/** The name of the first visible row, kept per location to restore the position. */
	@Override
	public String getCurrentPath() {
		if (recyclerView == null || items.size() == 0) return null;
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		int first = lm instanceof LinearLayoutManager ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition() : 0;
		return first >= 0 && first < items.size() ? items.get(first).getValue2() : null;
	}

	@Override
	public ArrayList getFiles() {
		return new ArrayList(items);
	}

	@Override
	public ArrayList getSelectedItems() {
		return history;
	}

	@Override
	public ArrayList getCheckedFiles() {
		return new ArrayList(checked.values());
	}

	@Override
	public void clearSelection() {
		checked.clear();
		MainActivity.selectMode = false;
		if (recyclerView != null) {
			adapter.notifyDataSetChanged();
			updateBars();
		}
	}

	/** Gives the focus back to the view that had it, else to the first row. */
	@Override
	public void handleResult(Object result) {
		if (result instanceof View) {
			((View) result).requestFocus();
		} else if (recyclerView != null && recyclerView.getChildCount() > 0) {
			recyclerView.getChildAt(0).requestFocus();
		}
	}

	/** Deletes the checked files of a USB/SD folder once its tree access is granted. */
	@Override
	public void shareUri(Uri treeUri, String path) {
		FileActions.showDeleteFilesDialog(getCheckedFiles(), mainActivity, true, new Runnable() {
			public void run() {
				dismiss();
			}
		});
	}

	/** The single-row actions: 0 delete, 1 rename, 2 move, 3 copy, 6 open with. */
	@Override
	public void onItemMenu(int position, View anchor, int action) {
		MainActivity.selectMode = false;
		if (position < 0 || position >= items.size()) return;
		CloudFile item = items.get(position);
		// a remote file acts through its entry, as select mode does: its local copy may not exist yet
		boolean remote = item.type() > DavConstants.FLAG_BIT16_B;
		File file = item.getLocalFile(mainActivity);
		StorageFile sf = UsbStorageHelper.isExternalPath(file.getAbsolutePath()) ? StorageFile.fromFile(file, mainActivity) : new StorageFile(file);
		if (action == 0 && remote) {
			FileActions.showDeleteConfirm(Collections.singletonList(item), mainActivity, null);
		} else if (action == 0) {
			FileActions.showDeleteFilesDialog(Collections.singletonList(file), mainActivity, false, new Runnable() {
				public void run() {
					setCurrentDir(null);
				}
			});
		} else if (action == 1) {
			FileActions.showRenameDialog(mainActivity, sf, file);
		} else if (action == 2 || action == 3) {
			FileActions.showMoveDialog(Collections.singletonList(position), Collections.singletonList(remote ? item : sf), action, mainActivity);
		} else if (action == 6) {
			mainActivity.openWithType(file, null, false, false, 2, 4, false);
		}
	}

	/** The row menu: delete, rename, copy, move, open with; files on a USB/SD volume ask for write access first. */
	void showRowMenu(final int position, final File file, final View anchor) {
		final int[] actions = {0, 1, 2, 3, 6};
		String[] labels = {getString(ResourceIds.deletefile), getString(ResourceIds.renamefile), getString(ResourceIds.movefile4),
				getString(ResourceIds.movefile6), getString(ResourceIds.askviewer)};
		new ListMenuDialog(mainActivity, getString(ResourceIds.selectact), labels, -1) {
			@Override
			public void onItemSelected() {
				int action = actions[selectedIndex];
				if (UsbStorageHelper.isInStorageList(file))
					UsbStorageHelper.checkWritePermission(file, mainActivity, action, new PickerCallback(FilesystemFragmentV21.this, action, file, position, anchor));
				else onItemMenu(position, anchor, action);
			}
		}.show();
	}

	/**
	 * Fetches a remote file into file through FileLoader, then runs done. Local files need no
	 * fetch, so done runs at once (checkCacheState gives 0). A remote image goes through
	 * CloudImageListTask, which lists its siblings and asks whether to fetch them too.
	 */
	static void handleFileAction(MainActivity activity, CloudFile cf, File file, boolean checkFirst, boolean image, boolean newTab, Runnable done) {
		if (image && cf.type() > DavConstants.FLAG_BIT16_B) {
			ProgressDialogs.getPleaseOrExternal(activity);
			AppUtils.runInBackground(new CloudImageListTask(cf, activity, file, new int[1], done, false), activity);
			return;
		}
		AppUtils.runInBackground(new FileLoader(activity, file, cf, checkFirst, done), activity);
	}

	/**
	 * The number of files to fetch before file can be opened: 0 for a local file or a cached copy
	 * of the same size, 1 otherwise, -1 when the remote entry cannot be read.
	 */
	static int checkCacheState(MainActivity activity, File file, CloudFile cf) {
		try {
			if (cf == null || cf.type() <= DavConstants.FLAG_BIT16_B) return 0;
			return file.exists() && file.length() == cf.size() ? 0 : 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Asks for a name and creates an empty text file in dir, then shows it in the list. */
	static void createFileAt(final MainActivity activity, final FileBrowserCallback browser, final StorageFile dir) {
		FileTransferDialog dlg = new FileTransferDialog(activity, activity.getString(ResourceIds.fileopt_newfile),
				activity.getString(ResourceIds.fileopt_newfile_desc), dir, null, ".txt", true) {
			@Override
			public void onFileConfirmed(File value, boolean checked) {
				StorageFile file = dir.child(value.getName());
				try {
					file.writeFrom(new java.io.ByteArrayInputStream(new byte[0]));
					pendingSelectName = value.getName();
					browser.setCurrentDir(null);
				} catch (Exception e) {
					Toast.makeText(activity, ResourceIds.foldererror, Toast.LENGTH_SHORT).show();
				}
			}
		};
		dlg.hideContinueCheck();
		dlg.showDialog();
	}

	/** The rows; holders keep their check box for ItemClickListener. */
	class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ListHolder> {
		final FilesystemFragmentV21 owner = FilesystemFragmentV21.this;

		class ListHolder extends RecyclerView.ViewHolder {
			final ImageView icon;
			final TextView label;
			final TextView label2;
			final CheckBox checkBox;

			ListHolder(View row) {
				super(row);
				icon = (ImageView) row.findViewById(ViewIds.icon);
				label = (TextView) row.findViewById(ViewIds.label);
				label2 = (TextView) row.findViewById(ViewIds.label2);
				checkBox = (CheckBox) row.findViewById(ViewIds.chk);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public ListHolder onCreateViewHolder(ViewGroup parent, int type) {
			int mode = previewMode();
			int layout = mode == 0 ? LayoutIds.file_row_fs : mode == 9 ? LayoutIds.file_row_fs2 : mode == 3 ? LayoutIds.file_row3 : LayoutIds.file_row_tile;
			return new ListHolder(inflater.inflate(layout, parent, false));
		}

		@Override
		public void onBindViewHolder(final ListHolder holder, final int position) {
			if (position >= items.size()) return;
			final CloudFile cf = items.get(position);
			final File file = cf.getLocalFile(mainActivity);
			String name = cf.getValue2();
			boolean folder = cf.isFolder();
			int state = ReadCache.getReadState(file.getAbsolutePath(), folder);
			ReadCache.setRowBackground(holder.itemView, state);
			holder.itemView.setTag(position);
			holder.label.setText(name);
			ReadCache.applyTextColor(holder.label, state, -1);
			if (holder.label2 != null) {
				holder.label2.setText(folder ? "" : AppUtils.formatFileSize(cf.size()));
			}
			holder.icon.setTag(position);
			holder.icon.clearColorFilter();
			int kind = MainActivity.fileType(name);
			if (folder) {
				ReadCache.setStatusIcon(mainActivity, holder.icon, holder.label, state);
			} else {
				ReadCache.setThumbnail(holder.icon, kind, state, 0xff, mainActivity);
				// Pictures, PDFs (page one) and EPUB covers of local files in a preview mode load off the UI thread.
				if (previewMode() != 0 && cf.type() <= DavConstants.FLAG_BIT16_B && (kind == 1 || kind == 8 || kind == 16)) {
					thumbnailExecutor.execute(new ThumbnailLoader(owner, holder.icon, position, kind, file, holder.label2, state));
				}
			}
			if (holder.checkBox != null) {
				holder.checkBox.setVisibility(MainActivity.selectMode ? View.VISIBLE : View.GONE);
				holder.checkBox.setChecked(checked.containsKey(position));
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toggleCheck(holder.checkBox, position);
						((CheckBox) v).setChecked(checked.containsKey(position));
					}
				});
			}
			holder.itemView.setOnClickListener(new ItemClickListener(this, cf, file, name, holder, position));
			// A tap on the icon opens the row menu; in select mode it checks the row as a tap does.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (MainActivity.selectMode) toggleCheck(holder.checkBox, position);
					else showRowMenu(position, file, v);
				}
			});
			// A long press starts select mode with this row checked.
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					toggleCheck(holder.checkBox, position);
					return true;
				}
			});
		}
	}
}
