/*
 * Lists the recently opened files, each followed by its bookmarks, plus files that only have
 * stored bookmarks, and lets the user select entries to rewind, exclude, trim or delete. onResume
 * calls onListsChanged, which leads into onSaveState. That method parses MainActivity.lastFiles,
 * drops or rewrites lines, saves when something changed, sorts, inserts bookmark rows from
 * SharedPreferences, and then copies allItems into visibleItems on the UI thread for
 * RecentAdapter. Select mode is shared through MainActivity.selectMode: setBrowseMode enters it,
 * onResume2 leaves it, and selectedPositions holds indexes into visibleItems.
 */
package my.adbanner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.jaltetia.DropboxSession;
import app.jaltetia.BookContent;
import my.remote.OneDriveAuth;
import util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

/**
 * Recent open file list implementation.
 */
public class RecentOpenFragment extends Fragment implements Callback {

	/**
	 * Set in both onAttach and onCreateView; all UI calls go through it, and onSaveState returns
	 * at once while it is null.
	 */
	MainActivity activity;
	LayoutInflater inflater;
	private RecyclerView recyclerView;
	
            
	View showPathRow;
	View showBookmarkRow;
	View showRateRow;
	View checkAllRow;
	View deleteFileRow;
	View rewindAllRow;
	Button excludeAllButton;
	View cancelRow;
	View sortRow;
	TextView currentPathView;
	TextView bottomStatusView;
	View noContentView;
	/**
	 * Integer indexes into visibleItems, not allItems. A reload ends select mode, and the
	 * onResume2 it posts clears this set, so stale indexes are not kept.
	 */
	HashSet selectedPositions = new HashSet();
	/**
	 * Counters filled by onSaveState and shown by updateStatus. fileCount covers type-0 entries
	 * from the recent list plus files found only through bookmark keys.
	 */
	int fileCount;
	int bookmarkCount;
			
	/**
	 * onSaveState builds allItems and may run off the UI thread. The adapter reads only
	 * visibleItems, which is refilled from allItems inside a runOnUiThread block.
	 */
	final ArrayList allItems = new ArrayList();
	final ArrayList visibleItems = new ArrayList();
	
	/**
	 * Orders entries by the display path from PathUtil, or by the absolute path when that returns
	 * null. The sort runs before bookmark rows are inserted, so every element here is a
	 * recent-list ObjectEntry.
	 */
	final Comparator nameAscComparator = new Comparator() {
		public int compareItems(FileEntry a, FileEntry b) {
			String s1 = a.get().getAbsolutePath();
			String s2 = b.get().getAbsolutePath();
			
			String s1b = PathUtil.getDisplayPath(getContext(), s1); 
			if (s1b != null)
				s1 = s1b;
			
			String s2b = PathUtil.getDisplayPath(getContext(), s2);
			if (s2b != null)
				s2 = s2b;
		
			
			return AppUtils.compareNames(s1, s2);
		}
		@Override
		public int compare(Object a, Object b) {
			return compareItems((FileEntry)a,(FileEntry)b);
		}
	};
	
	/**
	 * Uses the same key as nameAscComparator with the sign flipped, which gives descending order.
	 */
	final Comparator nameDescComparator = new Comparator() {
		public int compareItems(FileEntry a, FileEntry b) {
			String s1 = a.get().getAbsolutePath();
			String s2 = b.get().getAbsolutePath();
			
			String s1b = PathUtil.getDisplayPath(getContext(), s1); 
			if (s1b != null)
				s1 = s1b;
			
			String s2b = PathUtil.getDisplayPath(getContext(), s2);
			if (s2b != null)
				s2 = s2b;
		
			
			return AppUtils.compareNames(s1, s2) * -1;
		}		
		@Override
		public int compare(Object a, Object b) {
			return compareItems((FileEntry)a,(FileEntry)b);
		}
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	this.inflater = inflater;
    	this.activity = (MainActivity) this.getActivity();
    	
        View rootView = inflater.inflate(LayoutIds.recentopen_fragment, container, false);
        currentPathView = (TextView)rootView.findViewById(ViewIds.currpath_name2);
        currentPathView.setFocusable(false);
        bottomStatusView = (TextView)rootView.findViewById(ViewIds.bottomstatus);
        // Puts the maximum recent count into {0} of the header text; onResume repeats this so that
        // a changed limit is shown.
        currentPathView.setText(activity.getText(ResourceIds.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.maxRecentCount())));

        recyclerView = (RecyclerView) rootView.findViewById(ViewIds.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(activity));
        
        // The vertical scroll bar follows bit 0x100 of MainActivity.fileFlags2.
        if ((MainActivity.fileFlags2 & 0x100) != 0) {
            recyclerView.setVerticalScrollBarEnabled(true);
        }
        else {
        	recyclerView.setVerticalScrollBarEnabled(false);
        }
        recyclerView.setHorizontalScrollBarEnabled(false);
     
        recyclerView.setLongClickable(true);
        
        
        showPathRow = rootView.findViewById(ViewIds.showpath);
        showBookmarkRow = rootView.findViewById(ViewIds.showbookmark);
        showRateRow = rootView.findViewById(ViewIds.showrate);
        sortRow = rootView.findViewById(ViewIds.sort);
        checkAllRow = rootView.findViewById(ViewIds.checkall);
        deleteFileRow = rootView.findViewById(ViewIds.deletefile);
        rewindAllRow = rootView.findViewById(ViewIds.rewindall);
        excludeAllButton = (Button)rootView.findViewById(ViewIds.excludeall);
        cancelRow = rootView.findViewById(ViewIds.cnl);
                
        // The low byte of MainActivity.showProgress picks the per-row value: 1 shows size, 2 shows
        // modification date, anything else keeps the layout's default label. bindRow reads the
        // same byte.
        if ((MainActivity.showProgress & 0xff) == 1) {
        	((Button)showRateRow).setText(ResourceIds.showsize);
        }
        else if ((MainActivity.showProgress & 0xff) == 2) {
        	((Button)showRateRow).setText(ResourceIds.moddate);
        }
        
        noContentView = rootView.findViewById(ViewIds.nocontent);
        
   	    return rootView;
    }
 
    /**
     * Switches the toolbar to select mode. It hides the normal rows and shows one action chosen by
     * type: 3 for delete, 1 or 2 for the exclude button (labelled trimlist for 2), and anything
     * else for rewind. onReset later tells trim from exclude by this label. The given position
     * becomes the only selected row.
     */
    void setBrowseMode(int position, int type) {
    	showPathRow.setVisibility(View.GONE);
    	showBookmarkRow.setVisibility(View.GONE);
    	showRateRow.setVisibility(View.GONE);
    	sortRow.setVisibility(View.GONE);
    	
    	checkAllRow.setVisibility(View.VISIBLE);
    	
    	if (type == 3) {
    		deleteFileRow.setVisibility(View.VISIBLE);
    		excludeAllButton.setVisibility(View.GONE);
    		rewindAllRow.setVisibility(View.GONE);
    	}
    	else if (type != 1 && type != 2) {
    		deleteFileRow.setVisibility(View.GONE);
    		excludeAllButton.setVisibility(View.GONE);
    		rewindAllRow.setVisibility(View.VISIBLE);
    	}
    	else {
    		deleteFileRow.setVisibility(View.GONE);
    		excludeAllButton.setVisibility(View.VISIBLE);
    		excludeAllButton.setText(type == 2 ? ResourceIds.trimlist : ResourceIds.excludeall);
    		rewindAllRow.setVisibility(View.GONE);
    	}
    	
    	activity.fabMenu.setVisibility(View.GONE);
    	cancelRow.setVisibility(View.VISIBLE);
    	
    	updateSelection(position);
    }
    
    /**
     * Resets the selection to the single row at position, or to nothing when position is negative,
     * then redraws every row so the checkboxes match. Does nothing until onCreateView has set
     * recyclerView.
     */
    void updateSelection(int position) {
    	if (recyclerView != null) {
	    	selectedPositions.clear();
	    	if (position >= 0)
	    		selectedPositions.add(position);
	    	recyclerView.getAdapter().notifyDataSetChanged();
    	}
    }
    
	@Override
	public void onResult(Object result) {
		// A View result is focused directly. Any other result is matched against the row tags,
		// which bindRow sets to the Integer position.
		if (result != null && result instanceof View) {
			((View) result).requestFocus();
			return;
		}
		
		if (recyclerView == null) {
			return;
		}
		
		// Only the attached children are searched, so a position that has scrolled out of view
		// falls back to focusing the first visible row.
		int childCount = recyclerView.getChildCount(); // current page
		if (childCount > 0) {
			if (result != null) {
				for (int i = 0;i < childCount;i++) {
					if (result.equals(recyclerView.getChildAt(i).getTag())) {
						recyclerView.getChildAt(i).requestFocus();
						return;
					}
				}
			}
			recyclerView.getChildAt(0).requestFocus();
		}
	}		

	/**
	 * Toggles select-all over type-0 rows only. Example: with 4 type-0 rows and 2 selected, 2 < 4,
	 * so all 4 indexes are added; pressing again finds 4 >= 4 and clears the set. Rows of other
	 * types are never added here.
	 */
	@Override
	public void onCancel() {
		int folderCount = 0;
		for (int i=visibleItems.size() - 1;i >= 0;i--) {
			if (((FileEntry)visibleItems.get(i)).getType() == 0)
				folderCount++;
		}
		if (selectedPositions.size() >= folderCount) {
			selectedPositions.clear();
		}
		else {		
    		for (int i=0;i < visibleItems.size();i++) {
    			if (((FileEntry)visibleItems.get(i)).getType() == 0) 
    				selectedPositions.add(i);
    		}
		}
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	public void updateStatus() {
		// The status line shows only when the list is non-empty and bit 0x10000000 of
		// MainActivity.optionFlags is set; {0} gets fileCount and {1} gets bookmarkCount.
		if (visibleItems.size() > 0 && (MainActivity.optionFlags & 0x10000000) != 0) {
			bottomStatusView.setVisibility(View.VISIBLE);
			bottomStatusView.setText(activity.getString(ResourceIds.statusf2).replace("{0}", String.valueOf(fileCount)).replace("{1}", String.valueOf(bookmarkCount)));
		}		
		else {
			bottomStatusView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Leaves the select-mode toolbar, reversing setBrowseMode, and clears the selection. The
	 * floating menu returns only when bit 8 of MainActivity.fileFlags2 is clear and
	 * MainActivity.expand is 1.
	 */
	@Override
	public void onResume2() {
    	showPathRow.setVisibility(View.VISIBLE);
    	showBookmarkRow.setVisibility(View.VISIBLE);
    	showRateRow.setVisibility(View.VISIBLE);
    	sortRow.setVisibility(View.VISIBLE);
    	
    	checkAllRow.setVisibility(View.GONE);
    	deleteFileRow.setVisibility(View.GONE);
    	rewindAllRow.setVisibility(View.GONE);
    	excludeAllButton.setVisibility(View.GONE);
    	cancelRow.setVisibility(View.GONE);

    	updateSelection(-1);

    	if ((MainActivity.fileFlags2 & 8) == 0 
    			&& MainActivity.expand == 1) {
    		activity.fabMenu.setVisibility(View.VISIBLE);
    	}
	}
	
	/**
	 * Hands the selected entries to BookmarkManager.deleteItems; an empty selection only shows a
	 * toast.
	 */
	@Override
	public void onClose() {
		List selectedItems = getSelectedItems();
		if (selectedItems.size() == 0) {
			Toast.makeText(activity, ResourceIds.selectfile3, Toast.LENGTH_SHORT).show();
			return;
		}

		BookmarkManager.deleteItems(this,activity, selectedItems);
	}

	@Override
	public void onRefresh() {
		List selectedItems = getSelectedItems();
		if (selectedItems.size() == 0) {
			Toast.makeText(activity, ResourceIds.selectfile3, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Bookmark-only entries are built with an empty title, so they are skipped here. If no
		// file remains, a different toast is shown instead of the dialog.
		List files = new ArrayList();
		Iterator iter = selectedItems.iterator();
		while (iter.hasNext()) {
			FileEntry entry = (FileEntry) iter.next();
			if (entry.getTitle().length() != 0)
				files.add(entry.get());
		}
		if (files.size() == 0) {
			Toast.makeText(activity, ResourceIds.notreadfile, Toast.LENGTH_SHORT).show();
			return;
		}
				
		// With one file, the message names that file; with several, it shows only the count in {0}
		// of rewindall2.
		String str = files.size() == 1 ? activity.getString(ResourceIds.returnfirst_desc) + "\n\n" + ((File)files.get(0)).getName() 
				: activity.getString(ResourceIds.rewindall2).replace("{0}", String.valueOf(files.size()));
		
		// ConfirmRewindTask keeps the files. On confirm they pass through RewindShowListener and
		// RefreshRunnable and come back to onListsChanged as the rewound list.
		new ConfirmRewindTask(this, 
				activity, 
				activity.getString(ResourceIds.rewindall), 
				AppUtils.formatDoubleNewline(str), 
				files).resizeDialog();
	}

	/**
	 * Passes null data, so the reload reads the activity's default preferences.
	 */
	@Override
	public void onListsChanged(List removedFiles, List rewindedFiles) {
		onSaveState(removedFiles, rewindedFiles, null);
	}
	
	/**
	 * Rebuilds the whole list. removedList and rewindedList hold File objects tested with
	 * contains, and either may be null; a non-null data replaces the default SharedPreferences.
	 * All UI work is posted with runOnUiThread, so callers off the UI thread can use this method.
	 */
	@Override
	public void onSaveState(List removedList, List rewindedList, SharedPreferences data) {
		if (activity == null) {
			return;
		}
		
		// Any reload ends select mode, because the rebuilt rows no longer line up with the old
		// selectedPositions.
		if (MainActivity.selectMode) {
			MainActivity.selectMode = false;
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					onResume2();
				}
			});
		}
		
		// Cleared before the try, so a failed parse still publishes an empty or partial list at
		// the end.
		allItems.clear();

		try {		
			
			String recentOpenInfo = MainActivity.lastFiles;
			StringBuilder strBuf = new StringBuilder();
			
			SharedPreferences pref = data;
			if (pref == null)
				pref = activity.getSharedPreferences("guelga-pref", 0);
			
			// bookmark keys already listed under a recent file
			ArrayList recentBookmarkKeys = new ArrayList(); 
			
			// Each line of lastFiles is one recent file with tab-separated fields: the path in
			// field 0, a slash-separated position in field 1 and the progress in field 3, while
			// fields 2 and 4 are copied through unchanged. A v3: or v2: prefix marks the extended
			// format, and v2 fields first go through MainActivity.resolveRemotePath.
			if (recentOpenInfo != null && recentOpenInfo.length() > 0) { 
				String[] tokens = recentOpenInfo.split("\n");
				int invalidFileCount = 0;
				
				for (String line : tokens) {	 
					String fields[] = null;
					boolean extInfo = false;

					// version 3 format
					if (line.startsWith("v3:")) {
						fields = line.substring(3).split("\t");
						extInfo = true;
					}
					else if (line.startsWith("v2:")) {
						fields = line.substring(3).split("\t");
						MainActivity.resolveRemotePath(fields);
						extInfo = true;
					}
					else {
						fields = line.split("\t");
					}
					
			    	// A line whose path neither exists locally nor is a server path is dropped,
			    	// and ReadCache.unmark is called for it. The count forces the rebuilt list to
			    	// be saved.
			    	File file = new File(fields[0]); 
					if (!file.exists() && !PathUtil.isServerPath(activity, fields[0])) {
						invalidFileCount++;
						ReadCache.unmark(fields[0], true);
						continue;
					}
							
					// check the file is in rewinded or removed list 
					if (removedList != null && removedList.contains(file)) {
						// Removed files get AppUtils.deleteCacheFor and ReadCache.unmark and are
						// left out of the rebuilt text.
						AppUtils.deleteCacheFor(file, activity);
						ReadCache.unmark(fields[0], true);
						continue;
					}
					// Rewound files are rewritten with the position reset. Extended lines are
					// always written back as v3:, even when they were read as v2:.
					if (rewindedList != null && rewindedList.contains(file)) {
						strBuf.append('\n');
						if (extInfo) {
							strBuf.append("v3:");
							strBuf.append(fields[0]);
							strBuf.append('\t');
						
							// For images, BitmapDocument.getRewindInfo supplies the new position
							// in ret[0] and the progress text in ret[1].
							if (AppUtils.isImageExtension(AppUtils.getFileExtension(fields[0]))) {
								String[] ret = BitmapDocument.getRewindInfo(file, activity);
								
								strBuf.append(ret[0]);
								strBuf.append("/0/0/-\t");
								strBuf.append(fields[2]);
								strBuf.append('\t');
								strBuf.append(ret[1]);
								strBuf.append('\t');
								strBuf.append(fields[4]);
														
								recentOpenInfo = "0%";
								recentOpenInfo = ret[1];
							}
							else {
								// For other files, only the first slash part of field 1 is kept,
								// converted by PageIndex.toTag, and the progress is written as 0%.
								String[] posfields = fields[1].split("/");
								
								strBuf.append(PageIndex.toTag(posfields[0]));
								strBuf.append("/0/0/-\t");
								strBuf.append(fields[2]);
								strBuf.append("\t0%\t");
								strBuf.append(fields[4]);
								
								recentOpenInfo = "0%";
							}
						}
						else {
							// Unprefixed lines keep only the path and field 2, with position and
							// progress both set to 0.
							strBuf.append(fields[0]);
							strBuf.append("\t0\t");
							strBuf.append(fields[2]);
							strBuf.append("\t0");
							
							recentOpenInfo = "0%";
						}
					}
					else {
							
						// Lines that are not affected are copied verbatim, prefix included.
						// recentOpenInfo is reused as the row label, which does not disturb the
						// loop because the original text was already split. Field 3 gets a % added
						// unless it ends in % or %), so 42 becomes 42%; lines with fewer than four
						// fields show -%.
						strBuf.append('\n');
						strBuf.append(line);
						
						recentOpenInfo = "-%";
						if (fields.length > 3) {
							if (fields[3].endsWith("%") || fields[3].endsWith("%)"))
								recentOpenInfo = fields[3];
							else
								recentOpenInfo = fields[3] + "%";
						}
					}
					allItems.add(new FileEntry.ObjectEntry(file, recentOpenInfo, extInfo));
				}
				
				// Saving happens only when lists were given or invalid lines were found. Every
				// appended line starts with a newline, so substring(1) drops the leading one, and
				// an empty buffer sets lastFiles to null. MainActivity.saveSettings writes into
				// the editor before apply.
				if (removedList != null || rewindedList != null || invalidFileCount > 0) {					
					if (strBuf.length() > 0) {
						String recentInfoData = strBuf.substring(1);
						
						MainActivity.lastFiles = recentInfoData;	
					}
					else {
						MainActivity.lastFiles = null;					
					}
					
					SharedPreferences.Editor editor = pref.edit();
					MainActivity.saveSettings(editor);
					editor.apply(); 					
				}
			}
			
			// Bits 0xff00 of MainActivity.showProgress choose the order: 0x100 ascending, 0x200
			// descending by name, and anything else keeps the recent-list order. Sorting comes
			// before bookmark insertion so that bookmarks stay under their file.
			switch(MainActivity.showProgress & 0xff00) {
				case 0x100: Collections.sort(allItems, nameAscComparator); break;
				case 0x200: Collections.sort(allItems, nameDescComparator); break;
			}
			
			
			bookmarkCount = 0;
			fileCount = 0;
				
			// Inserts each file's bookmarks right after it and moves i past them. Example: a file
			// at index 2 with 3 bookmarks puts them at 3 to 5, i becomes 5, and the increment
			// moves on to 6. The list grows during the loop, so size() is read on every pass.
			for (int i=0;i < allItems.size();i++) {
				FileEntry entry = (FileEntry)allItems.get(i);

				if (entry.getType() == 0) {
					fileCount++;

					FileEntry.ObjectEntry objEntry = (FileEntry.ObjectEntry)entry;  
					File file = objEntry.get();
					
					// The entry's remote flag picks the bm-img- key, otherwise bm-txt- is used.
					// Each key found is recorded so that the later scan of all keys skips it.
					if (objEntry.remote) {
						String bm = pref.getString("bm-img-"+file.getAbsolutePath(), null);
						if (bm != null) {
							if (MainActivity.showBookmark) {
								
								List bookmarkList = BookmarkManager.parseBookmarks(activity, file, bm, true);
								BookmarkManager.sortItems(bookmarkList);
								
								allItems.addAll(i+1, bookmarkList);
							
								i += bookmarkList.size();
							
								bookmarkCount += bookmarkList.size();
							}
							else {
								// With bookmarks hidden, only a count is kept, taken as the number
								// of tab characters in the stored string.
								bookmarkCount += StringUtils.countChar(bm, '\t');
							}
							recentBookmarkKeys.add("bm-img-"+file.getAbsolutePath());
						}
					}
					else {
						String bm = pref.getString("bm-txt-"+file.getAbsolutePath(), null);
						if (bm != null) {
							if (MainActivity.showBookmark) {
								
								List bookmarkList = BookmarkManager.parseBookmarks(activity, file, bm, false);
								BookmarkManager.sortItems(bookmarkList);
								
								allItems.addAll(i+1, bookmarkList);
							
								i += bookmarkList.size();
							
								bookmarkCount += bookmarkList.size();
							}
							else {
								bookmarkCount += StringUtils.countChar(bm, '\t');
							}
							recentBookmarkKeys.add("bm-txt-"+file.getAbsolutePath());
						}
					}					
				}				
			}
			
			// Bookmark keys with no recent entry are collected in a TreeMap ordered by key. As a
			// result, all bm-img- keys come before bm-txt- keys, and each group is sorted by path.
			Map preferences = pref.getAll();
			
			TreeMap treeMap = new TreeMap();

			Iterator i2 = preferences.keySet().iterator();
			while (i2.hasNext()) {
				String key = (String)i2.next();
				if (key.startsWith("bm-img-")
					|| key.startsWith("bm-txt-")) {
					if (!recentBookmarkKeys.contains(key)) {
						treeMap.put(key, pref.getString(key, null));
					}
				}
			}
			
			i2 = treeMap.keySet().iterator();
			
		    while (i2.hasNext()) {
		
		    	String bookmark = (String)i2.next();
		    	
		    	// Both prefixes are seven characters long, so substring(7) leaves the path. Only
		    	// files that still exist are listed.
		    	File file = new File(bookmark.substring(7));
		    	
		    	if (file.exists()) {
		    		fileCount++;
		    		// The empty title marks a bookmark-only entry, which onRefresh skips and
		    		// onFileSelected offers to delete. Its bookmarks are appended at the end,
		    		// right after the entry just added.
		    		allItems.add(new FileEntry.ObjectEntry(file, ""));		    		
		    		if (MainActivity.showBookmark) {
			    		List bookmarkList = BookmarkManager.parseBookmarks(activity, file, (String)treeMap.get(bookmark), bookmark.startsWith("bm-img-"));
			    		BookmarkManager.sortItems(bookmarkList);
						allItems.addAll(bookmarkList);
						bookmarkCount += bookmarkList.size();		    		
		    		}
		    		else {
		    			bookmarkCount += StringUtils.countChar((String)treeMap.get(bookmark), '\t');
		    		}
		    	}
		    }
		}
		catch(Exception e) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AppUtils.sendErrorReport(activity, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
					}				
				});
			}
		}
		
		// visibleItems is replaced on the UI thread, so the adapter never sees a half-built list.
		// The adapter is created on the first load and only notified after that.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				visibleItems.clear();
				visibleItems.addAll(allItems);
				
				if (recyclerView.getAdapter() == null) {
					recyclerView.setAdapter(new RecentAdapter());
				}
				else {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
				
				if (visibleItems.size() > 0) {
					noContentView.setVisibility(View.GONE);
					updateStatus();
				}
				else {
					noContentView.setVisibility(View.VISIBLE);
					bottomStatusView.setVisibility(View.GONE);
				}
			}
		}); 
	}

	/**
	 * Maps the selected positions to entries in visibleItems. HashSet order is unspecified, so the
	 * result is not in list order, and every position must still be a valid index.
	 */
	ArrayList getSelectedItems() {
		ArrayList selectedItems = new ArrayList();
		Iterator iter = selectedPositions.iterator();
		int current;
		while (iter.hasNext()) {
			current = (Integer)iter.next();
			selectedItems.add(visibleItems.get(current));
		}
		return selectedItems;
	}

	/**
	 * The exclude button's label, set in setBrowseMode, decides the action. Trimlist runs
	 * BookmarkManager.trimList through AppUtils.runInBackground behind a waiting dialog, which is
	 * dismissed afterwards; any other label excludes the selection directly.
	 */
	@Override
	public void onReset() {
		
		if (excludeAllButton.getText().toString().equals(activity.getString(ResourceIds.trimlist))) {
			AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
				public void onShow(final DialogInterface di) {

					AppUtils.runInBackground(new Runnable() {
						public void run() {
							BookmarkManager.trimList(RecentOpenFragment.this, getSelectedItems(), activity);
							AppUtils.dismissQuietly(di);
						}
					}, activity);
				}
			});
		}
		else {
			BookmarkManager.excludeItems(this,activity, getSelectedItems());
		}
	}

	/**
	 * When bit 4 of MainActivity.optionFlags is set, a tap selects: the first one enters select
	 * mode through setBrowseMode with listType, and later ones add their position. Otherwise a
	 * bookmark-only entry with an empty title offers to delete its stored bookmarks, and any other
	 * entry opens BookmarkManager.showReturnDialog.
	 */
	@Override
	public void onFileSelected(final File file, final int position, final FileEntry entry, final int listType) {

		if ((MainActivity.optionFlags & 4) != 0) {
			if (MainActivity.selectMode) {
				selectedPositions.add(position);
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			else {
				MainActivity.selectMode = true;				
    			setBrowseMode(position, listType);			
			}
		}
		else {
			if (((FileEntry.ObjectEntry)entry).getTitle().length() == 0) {
				new MessageDialog(activity, activity.getString(ResourceIds.bookmark), 
						AppUtils.formatDoubleNewline(activity.getString(ResourceIds.delbookmark3) + "\n\n" + file.getName())) {
					@Override
					public void onConfirmed() {
						String path = file.getAbsolutePath();
					      
						SharedPreferences pref = activity.getSharedPreferences("guelga-pref", 0);							  
						SharedPreferences.Editor editor = pref.edit();
						// Both keys are removed, whichever one exists. The same pref is then
						// passed to onSaveState, so the reload reads this instance.
						editor.remove("bm-img-" + path);
						editor.remove("bm-txt-" + path);						
						editor.apply();
							
						onSaveState(null, null, pref);
					}
				}.resizeDialog();				
			}
			else {
				BookmarkManager.showReturnDialog(this, activity, file, entry, listType);
			}
		}
	}
	
    @Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Also assigned in onCreateView; the cast requires the host to be a MainActivity.
		this.activity = (MainActivity) context;
	}
        
	@Override
	public void onResume() {
		super.onResume();

        currentPathView.setText(activity.getText(ResourceIds.recent_desc).toString().replace("{0}", String.valueOf(ImageViewActivity.maxRecentCount())));
        
		// Every resume reloads the list from MainActivity.lastFiles and the preferences, with
		// nothing removed or rewound.
		onListsChanged(null, null);
	}
	
	/**
	 * File rows and bookmark rows share one row layout, so bindRow sets every view's visibility on
	 * each bind, and a recycled holder shows no leftovers.
	 */
	public class RecentAdapter extends RecyclerView.Adapter {		    
		 
		public class RowHolder extends RecyclerView.ViewHolder {
			
			View rowView;
			TextView label1;
			TextView label2;
			TextView label3;
			TextView sizeView;
			TextView parentView;
			ImageView checkIcon;
			ImageView typeIcon;
			CheckBox checkBox;
			
		    public RowHolder(View view, View rowView, TextView label1, TextView label2, TextView label3, TextView sizeView, TextView parentView, ImageView checkIcon, ImageView typeIcon, CheckBox checkBox) {
		        super(view);
		        
		        this.rowView = rowView;
		        this.label1 = label1;
		        this.label2 = label2;
		        this.label3 = label3;
		        this.sizeView = sizeView;
		        this.parentView = parentView;
		        this.checkIcon = checkIcon;
		        this.typeIcon = typeIcon;
		        this.checkBox = checkBox;
		    }
		}
		
	    /**
	     * Two-digit-year date used when the low byte of showProgress is 2.
	     */
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");

	    /**
	     * Pixel size of 10sp for formatLabel. It reads activity when the adapter is built, which
	     * onSaveState does only after activity is set.
	     */
	    int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, activity.getResources().getDisplayMetrics());
	         	    
	    /**
	     * Splits a label at its first slash onto two lines and shrinks the second line to
	     * textSize. Example: 12%/3 has index 3 and becomes 12%, newline, 3, with the span covering
	     * 4 to 5. The newline replaces the slash one for one, so index stays valid. A leading
	     * slash or no slash returns the text unchanged.
	     */
	    private CharSequence formatLabel(String value) {     	

	    	int index = value.indexOf('/');
	    	if (index > 0) {
	    		value = value.substring(0, index) + "\n" + value.substring(index+1); 
	    		
    			// show the part after the slash on a second line in a smaller size
    			SpannableString ss = new SpannableString(value);
    			ss.setSpan(new AbsoluteSizeSpan(textSize), index+1, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			return ss;
	    	}
	    	else {
	    		return value;
	    	}
	    }
	    
	    /**
	     * A USB-type CloudFile opens the bookmark at once. Otherwise the open is wrapped in a
	     * runnable and handed to the next step. For images with bit 0x400 of
	     * MainActivity.fileFlags2 set, that step is PathUtil.downloadAndOpen with the saved
	     * position. In every other case it is FilesystemFragmentV21.handleFileAction, whose fifth
	     * argument is true only for images.
	     */
	    private void openFile(final CloudFile f, final FileEntry entry, final File file) {
			
			if (BookContent.isUsbType(f)) {
				
				BookmarkManager.openBookmark(activity, entry, file);
			}
			else {
		    	Runnable runnable = new Runnable() { public void run() { BookmarkManager.openBookmark(activity, entry, file); } };
		    	
		    	if (AppUtils.isImageExtension(AppUtils.getFileExtension(file.getName()))) {
			    	if ((MainActivity.fileFlags2 & 0x400) != 0) {
			    			
						Integer bookmarkType = BackupUtils.findSavedPosition(file.getAbsolutePath(), true);
						
						int bookmarkInfo[] = new int[1];
			    	
			    		PathUtil.downloadAndOpen(activity, f, bookmarkType, file.getParentFile(), bookmarkInfo, runnable);
			    	}
			    	else {
			    		FilesystemFragmentV21.handleFileAction(activity, f, file, false, true, false, runnable);
			    	}
			    }
		    	else {
		    		FilesystemFragmentV21.handleFileAction(activity, f, file, false, false, false, runnable);
		    	}
			}
		}
	    
    	@Override
    	public int getItemCount() {
    	    return visibleItems.size();
    	}

    	@Override
    	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) { 
    		bindRow((RowHolder)holder, position);
    	}
    
    	/**
    	 * Returns early for a position past the end of the list. The row tag is the Integer
    	 * position, which onResult matches when it restores focus.
    	 */
    	public void bindRow(final RowHolder viewHolder, final int position) {
    		if (position >= visibleItems.size())
    			return;
    		
    		final FileEntry entry = ((FileEntry)visibleItems.get(position));
    		final File file = entry.get();

    		// The ReadCache state drives the background, text colours and icons of every row.
    		int status = ReadCache.getReadState(file.getAbsolutePath(), true);
    		ReadCache.setRowBackground(viewHolder.itemView, status);
    		    		
    		viewHolder.itemView.setTag(position);
    		
    		// onSaveState counts type-0 entries as files; every other type is drawn as a bookmark
    		// row in the else branch.
    		if (entry.getType() == 0) {
    			BackupUtils.applyEllipsize(viewHolder.label2, MainActivity.showPath);
    			BackupUtils.applyEllipsize(viewHolder.label3, MainActivity.showPath);
    			BackupUtils.applyEllipsize(viewHolder.parentView, MainActivity.showPath);
    			    			
    			// In select mode the checkbox replaces the file icon and mirrors
    			// selectedPositions; its listener keeps the set in step when the box itself is
    			// tapped.
    			if (MainActivity.selectMode) {
	    			viewHolder.checkIcon.setVisibility(View.GONE);
	    			viewHolder.checkBox.setVisibility(View.VISIBLE);
	    			
	    			if (selectedPositions.contains(position)) {
	    				viewHolder.checkBox.setChecked(true);
	    			}
	    			else {
	    				viewHolder.checkBox.setChecked(false);
	    			}
	    			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View view) {
	    					if (((CheckBox)view).isChecked()) {
	    						selectedPositions.add(position);
	    					}
	    					else {
	    						selectedPositions.remove(position);
	    					}
	    				}
	    			});
    			}
    			else {
    				viewHolder.checkIcon.setVisibility(View.VISIBLE);
    				viewHolder.checkBox.setVisibility(View.GONE);
    			}

	    		viewHolder.sizeView.setVisibility(View.VISIBLE);
	    		     
		    	// The value column follows the low byte of showProgress: 2 shows the date, 1 the
		    	// file size, and anything else the progress label through formatLabel, with -%
		    	// when the title is empty.
		    	if ((MainActivity.showProgress & 0xff) == 2) {
		    		viewHolder.sizeView.setText(dateFormat.format(new Date(file.lastModified())));
		    	}		    				
		    	else if ((MainActivity.showProgress & 0xff) == 1) {
		    		viewHolder.sizeView.setText(AppUtils.formatFileSize(file.length()));
		    	}
		    	else {
					String title = entry.getTitle().toString();
						
					if (title.length() == 0)
						title = "-%";
						
					viewHolder.sizeView.setText(formatLabel(title));
		    	}
	    		ReadCache.setTextColorFor(viewHolder.sizeView, status);
	    		
	    		viewHolder.label1.setVisibility(View.GONE);
    			
    			// With showPath on, the name and parent path go in the group row, using PathUtil's
    			// display path or the raw parent when that is null. Otherwise only the name is
    			// shown, in label2.
    			if (MainActivity.showPath) {
    				viewHolder.label2.setVisibility(View.GONE);
        				
    				viewHolder.rowView.setVisibility(View.VISIBLE);
    				viewHolder.label3.setText(file.getName());
   					String parent = PathUtil.getDisplayPath(activity, file.getParent());    				    					
   					if (parent != null) {
   						viewHolder.parentView.setText(parent);
   					}
   					else {
   						viewHolder.parentView.setText(file.getParent());
   					}
    				ReadCache.setTextColorFor(viewHolder.label3, status);
   					ReadCache.setTextColorFor(viewHolder.parentView, status);
    			}
    			else {
    				viewHolder.label2.setVisibility(View.VISIBLE);
    				viewHolder.rowView.setVisibility(View.GONE);

					viewHolder.label2.setText(file.getName());
	    			ReadCache.setTextColorFor(viewHolder.label2, status);
    			}
    			
    			viewHolder.typeIcon.setVisibility(View.GONE);
    			   
    			ReadCache.setFileIcon(activity, viewHolder.checkIcon, file.getName(), status);
    			
    			// The skew is reset because a recycled holder may last have drawn a slanted
    			// bookmark row.
    			viewHolder.label2.getPaint().setTextSkewX(0);
    		}
    		else {

    			viewHolder.checkIcon.setVisibility(View.GONE);
    			viewHolder.typeIcon.setVisibility(View.VISIBLE);
        		viewHolder.typeIcon.setImageResource(AppUtils.getBookmarkIcon(status));
        		
        		viewHolder.label1.setVisibility(View.VISIBLE);
        		viewHolder.label2.setVisibility(View.VISIBLE);
        		
        		viewHolder.label2.setEllipsize(null);
        		viewHolder.label2.setSingleLine(false);
        		viewHolder.label2.setMaxLines(2);

				// The bookmark text is split at its first space: the part before goes to label1
				// and the rest to label2. With no space, or a leading one, all of it goes to
				// label1.
				String bmtxt = entry.getTitle().toString();

				int idx = bmtxt.indexOf(' ');
			
				if (idx > 0) {
					viewHolder.label1.setText(bmtxt.substring(0, idx));				
					viewHolder.label2.setText(bmtxt.substring(idx+1));
				}
				else {
					viewHolder.label1.setText(bmtxt);
					viewHolder.label2.setText("");
				}
    			ReadCache.setTextColorFor(viewHolder.label1, status);
        				
        		// Types 1 and 3 draw label2 slanted and not bold, using a -0.25 skew and
        		// ReadCache.applyTextColor with -1.
        		if (entry.getType() == 1 || entry.getType() == 3) {
    				Paint paint = viewHolder.label2.getPaint();
    				paint.setTextSkewX(-0.25f);//italic
    				paint.setFakeBoldText(false);
        			ReadCache.applyTextColor(viewHolder.label2, status, -1);                			
    			}
        		else {
        			viewHolder.label2.getPaint().setTextSkewX(0);
        			ReadCache.setTextColorFor(viewHolder.label2, status);
        		}
   				
    			viewHolder.sizeView.setVisibility(View.GONE);
    			viewHolder.rowView.setVisibility(View.GONE);
    			viewHolder.checkBox.setVisibility(View.GONE);
    		}
    		
    		// Outside select mode, a tap opens the row. If toCloudFile returns null, only a toast
    		// is shown. Types above DavConstants.FLAG_BIT16_B go through the account checks, and
    		// the rest must be readable locally before BookmarkManager.openBookmark is called.
    		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				if (!MainActivity.selectMode) {
	    				CloudFile cf = PathUtil.toCloudFile(activity, file.getAbsolutePath(), false);
	    				if (cf == null) {
	    					Toast.makeText(activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
	    					return;
	    				}
	    				
						// An exact FLAG_BIT16384 always calls OneDriveAuth.showReauthDialog.
						// FLAG_BIT1024_B paths are split on SEPARATOR_RS to look up a
						// DropboxSession record, and open only when there is none or its second
						// field is supported. Folder types with FLAG_BIT134M or FLAG_BIT268M that
						// match the stored account ask for reauthorisation; anything else opens.
						if (cf.type() > DavConstants.FLAG_BIT16_B) {
							if (cf.type() == DavConstants.FLAG_BIT16384) {
								OneDriveAuth.showReauthDialog(activity, cf.getAbsolutePath(), null, DavConstants.FLAG_BIT16384);
								return;
							}
							else if ((cf.type() & DavConstants.FLAG_BIT1024_B) != 0) {
								String[] tokens = cf.getAbsolutePath().split(DavConstants.SEPARATOR_RS);
								String info[] = DropboxSession.findSavedRecord(tokens);
								if (info == null || DropboxSession.isSupported(info[1])) {
									openFile(cf, entry, file);
								}
								else {
									DropboxSession.requestReauth(activity, cf.getAbsolutePath(), null);
									return;
								}
							}
							else if ((cf.type() & DavConstants.FLAG_FOLDER) != 0 
									&& ((cf.type() & DavConstants.FLAG_BIT134M) != 0 
										|| (cf.type() & DavConstants.FLAG_BIT268M) != 0)
										&& OneDriveAuth.matchesStoredAccount(cf.getAbsolutePath())) {
								OneDriveAuth.showReauthDialog(activity, cf.getAbsolutePath(), null, cf.type());
								return;
							}
							else {
								openFile(cf, entry, file);
							}
						}
						else {
		    				if (!file.canRead()) {
		    					Toast.makeText(activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
		    					return;
		    				} 								    											
		    				BookmarkManager.openBookmark(activity, entry, file);
						}
    				}
    				else if (entry.getType() == 0) {
						viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());							

						if (viewHolder.checkBox.isChecked()) {
							selectedPositions.add(position);
						}
						else {
							selectedPositions.remove(position);
						}
    				}
    			}
    		});
    		
    		// A long press runs the same account checks as a tap but ends in
    		// BookmarkManager.showItemMenu. An unresolvable path is excluded from the list at
    		// once. For the folder case, the stored-account match is tested inside the branch, so
    		// a folder that does not match shows the menu.
    		viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
    				CloudFile cf = PathUtil.toCloudFile(activity, file.getAbsolutePath(), false);
					if (cf == null) {
	    				BookmarkManager.excludeItems(RecentOpenFragment.this, activity, Collections.singletonList(entry));
	    				return true;
					}
					else if (cf.type() == DavConstants.FLAG_BIT16384) {
						OneDriveAuth.showReauthDialog(activity, cf.getAbsolutePath(), null, DavConstants.FLAG_BIT16384);
						return true;
					}
					else if ((cf.type() & DavConstants.FLAG_BIT1024_B) != 0) {

						String[] tokens = cf.getAbsolutePath().split(DavConstants.SEPARATOR_RS);
						String info[] = DropboxSession.findSavedRecord(tokens);
						if (info == null || DropboxSession.isSupported(info[1])) {
							BookmarkManager.showItemMenu(RecentOpenFragment.this, activity, entry, file, position);
						}
						else {
							DropboxSession.requestReauth(activity, cf.getAbsolutePath(), null);
						}
						return true;
					}
					else if ((cf.type() & DavConstants.FLAG_FOLDER) != 0 
							&& ((cf.type() & DavConstants.FLAG_BIT134M) != 0 
								|| (cf.type() & DavConstants.FLAG_BIT268M) != 0)
									) {
						if (OneDriveAuth.matchesStoredAccount(cf.getAbsolutePath())) {
							OneDriveAuth.showReauthDialog(activity, cf.getAbsolutePath(), null, cf.type());
						}
						else {
							BookmarkManager.showItemMenu(RecentOpenFragment.this, activity, entry, file, position);
						}
						return true;
					}

					return BookmarkManager.showItemMenu(RecentOpenFragment.this, activity, entry, file, position);
                }
    		});
    	}
    	
    	@Override
    	public RowHolder onCreateViewHolder(ViewGroup parent, int type) {

    		View itemView = inflater.inflate(LayoutIds.file_row_ro, parent, false); 

        	TextView label1View = (TextView)itemView.findViewById(ViewIds.label);
        	TextView label3View = (TextView)itemView.findViewById(ViewIds.label3);
        	TextView label2View = (TextView)itemView.findViewById(ViewIds.label2);
        	TextView sizeView = (TextView)itemView.findViewById(ViewIds.size);
        	CheckBox checkBox = (CheckBox)itemView.findViewById(ViewIds.chk);
        	ImageView iconView = (ImageView)itemView.findViewById(ViewIds.icon);
        	View rowView = itemView.findViewById(ViewIds.grp);
        	
        	TextView parentView = (TextView)itemView.findViewById(ViewIds.fullpath);
        	parentView.setSelected(true);
        	
        	// Rows must be focusable for onResult's requestFocus to land on them.
        	itemView.setFocusable(true);	
        	ImageView bmView = (ImageView)itemView.findViewById(ViewIds.bm);

    	    return new RowHolder(itemView, rowView, label1View, label3View, label2View, sizeView, parentView, iconView, bmView, checkBox);
    	}
    	
	}
}
