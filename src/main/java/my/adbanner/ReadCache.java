/*
 * Keeps an in-memory record of which files, image pages and folders have been read, and turns each
 * record into the text colours, row backgrounds and icons of a file list. applyReadEntry parses
 * history lines from MainActivity.lastFiles into two collections: readStates, a sorted map from
 * absolute path to a state string, and readPaths, the path of one entry plus its ancestors.
 * getReadState folds both into the codes 0 to 3 that the styling methods take. reload and
 * reloadWithProgress rebuild both collections from scratch, while updateRead, unmark and the
 * rename methods patch them in place. save serializes both collections, and restore reads them
 * back and then re-applies the first history line; a save in progress makes restore return early.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.jaltetia.BookContent;
import app.resources.ColorIds;
import app.resources.DrawableIds;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public abstract class ReadCache {
	
	/**
	 * Multiply tints for thumbnails on the light theme, one per read code: recent (1), all read
	 * (3) and partly read (2). State 0 clears the filter instead of using one of these.
	 */
	static final PorterDuffColorFilter recentFilter = new PorterDuffColorFilter(0xffffb2b2, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter allFilter = new PorterDuffColorFilter(0xffb2deff, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter partFilter = new PorterDuffColorFilter(0xffb2ffb2, PorterDuff.Mode.MULTIPLY );
	
	/**
	 * Darker multiply tints used by setStatusIconFull outside the night theme, including one for
	 * the default state; applyMutedTextColor uses the same three state colours for text.
	 */
	static final PorterDuffColorFilter recentDarkFilter = new PorterDuffColorFilter(0xffbf8686, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter allDarkFilter = new PorterDuffColorFilter(0xff86a6bf, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter partDarkFilter = new PorterDuffColorFilter(0xff86bf86, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter otherDarkFilter = new PorterDuffColorFilter(0xffbfbfbf, PorterDuff.Mode.MULTIPLY );
	
	/**
	 * Night tints; the three state colours equal the night text colours chosen in applyTextColor,
	 * so a thumbnail and its label match.
	 */
	static final PorterDuffColorFilter recentNightFilter = new PorterDuffColorFilter(0xff4d0000, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter allNightFilter = new PorterDuffColorFilter(0xff002b4d, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter partNightFilter = new PorterDuffColorFilter(0xff004d00, PorterDuff.Mode.MULTIPLY );
	static final PorterDuffColorFilter otherNightFilter = new PorterDuffColorFilter(0xff4d4d4d, PorterDuff.Mode.MULTIPLY );
	/**
	 * Maps an absolute path to a state string. A value is "100" or "100%" when complete, or "+"
	 * for a folder that only has tracked entries below it. It can also be a state copied from a
	 * history line or, for an image page, the tab-separated names of the files whose page windows
	 * covered it. The rename methods rebuild it through a HashMap, and putAll restores the sorted
	 * order.
	 */
	private static TreeMap readStates = new TreeMap();
	/**
	 * Holds the path of one history entry and every ancestor up to, but not including, the root;
	 * any path in it reads as code 1.
	 */
	private static HashSet readPaths = new HashSet();
	
	/**
	 * True while save runs, so that restore does not load files that are being replaced.
	 */
	private static boolean saving;
	/**
	 * Lists sibling files for the all-read folder check; reload and reloadWithProgress create it
	 * lazily. Until then it is null, and File.listFiles with a null filter accepts every entry.
	 */
	private static FileFilter fileFilter;
	

	/**
	 * Passes -1, whose bits are all set, as the mask, so the state colour is applied unchanged.
	 */
	static void setTextColorFor(TextView v, int readState) {
		applyTextColor(v, readState, -1);
	}

	/**
	 * Chooses an opaque text colour for the read code and ANDs it with addColor, so the mask can
	 * lower alpha or channels. With addColor 0x80ffffff, the night recent colour 0xff4d0000
	 * becomes 0x804d0000.
	 */
	static void applyTextColor(TextView textView, int readState, int addColor) {
		int theme = MainActivity.themeFlags;
		int newColor;
		// Only the 0xff00 byte of themeFlags is compared; the value 256 in that byte selects the
		// night colours.
		if((theme & 0xff00) == 256) {//Night
			newColor = readState == 1 ? 0xff4d0000
					: readState == 3 ? 0xff002b4d
					: readState == 2 ? 0xff004d00
					: 0xff4d4d4d;
		} else if(readState == 1) {//Recent
			// ~0x4d4d is 0xffffb2b2, the same colour as recentFilter; the two negative literals
			// below are 0xffb2deff and 0xffb2ffb2, which match allFilter and partFilter.
			newColor = ~0x4d4d;
		} else if(readState == 3) {//ReadAll
			newColor = -5054721;
		} else if(readState == 2) {//ReadPart
			newColor = -5046350;
		} else {//Default
			// -1 is opaque white.
			newColor = -1;
		}
		textView.setTextColor(newColor & addColor);
	}

	/**
	 * Follows the same scheme as applyTextColor with dimmer colours. Outside night, the state
	 * colours equal the dark filters, while the default grey is 0xffc0c0c0.
	 */
	static void applyMutedTextColor(TextView textView, int state, int addColor) {
		int theme = MainActivity.themeFlags;
		int newColor;
		if((theme & 0xff00) == 256) {//Night
			newColor = state == 1 ? 0xff663d3d : state == 3 ? 0xff3d5466 : state == 2 ? 0xff3d663d : 0xff666666;
		} else {//원래 read 상태에 따라, 색 변환
			newColor = state == 1 ? 0xffbf8686 : state == 3 ? 0xff86a6bf : state == 2 ? 0xff86bf86 : 0xffc0c0c0;
		}
		textView.setTextColor(newColor & addColor);
	}

	/**
	 * Counts every key, including "+" folder markers and per-page image entries, not only history
	 * lines.
	 */
	static int cacheSize() {
		return readStates.size();
	}

	/**
	 * Applies one history line with deep removal and a cleared readPaths. This line alone then
	 * becomes the recent path chain, and any page tags left by an earlier visit of the same image
	 * are dropped before re-marking.
	 */
	static synchronized void updateRead(String readLine, Context context) {
		applyReadEntry(readLine, null, true, context, true);
	}

	/**
	 * Parses one tab-separated history line: field 0 is the path, field 1 holds '/'-separated page
	 * fields for images, and field 3 is the state ("-" when missing). Image paths tag a window of
	 * sibling pages through markPageWindow. Other paths store the state directly and promote the
	 * folder to "100" once every non-image sibling is complete. fileByStates, when given, caches
	 * each folder's sibling list between calls; deep removes this image's earlier tags; clearCache
	 * empties readPaths first.
	 */
	static void applyReadEntry(String readLine, HashMap fileByStates, boolean deep, Context context, boolean clearCache) {
		if(readLine.startsWith("v3:"))
			readLine = readLine.substring("v3:".length());
		// String.split drops trailing empty fields, so a line whose fourth field is empty or
		// absent falls back to the "-" default.
		String[] readInfos = readLine.split("\t");
		File file = new File(readInfos[0]);
		String state = "-";
		if(readInfos.length > 3)
			state = readInfos[3];
		synchronized (readPaths) {
			if(clearCache)
				readPaths.clear();
			// After a clear, only the first line applied refills the set, because addWithParents
			// always adds at least the path. During a reload, later lines leave the set alone, so
			// the recent chain comes from the first line of lastFiles.
			if(readPaths.isEmpty()) {
				addWithParents(readPaths, readInfos[0]);
			}
		}
		synchronized(readStates) {
			File parentDir = file.getParentFile();
			// A path with no parent component has no folder to mark and is ignored.
			if(AppUtils.isImageFileName(readInfos[0])) {
				if(parentDir == null) return;
				// Strips this image's name from the tags in its folder before re-marking, so a
				// shorter window does not leave stale pages tagged.
				if(deep)
					removeChildEntries(parentDir.getAbsolutePath(), file.getName(), true);
				// fields: [0] has the sort key as its third ':' part, [1] offset, [2] chunk size
				String[] readFields = readInfos[1].split("/");
				
				ArrayList pageList = null;
				// Reuses the folder's sibling list from earlier lines of the same reload and
				// stores the returned list, so each folder is listed once per reload.
				if(fileByStates != null) {
					pageList = (ArrayList) fileByStates.get(parentDir);
					// For example, page fields "x:y:2/-1/5" give sort key "2", offset "-1" and
					// chunk size "5".
					pageList = markPageWindow(file, readFields[1], readFields[2], readFields[0].split(":")[2], pageList, context);
					fileByStates.put(parentDir, pageList);
				} else markPageWindow(file, readFields[1], readFields[2], readFields[0].split(":")[2], null, context);
				// Adds "+" to the image's folder and its ancestors, stopping at the first one
				// already tracked, so a folder already set to "100" keeps that value.
				markParents(readStates, file);
				return;
			} else {
				readStates.put(readInfos[0], state);
				markParents(readStates, file);
			
				// Only a complete entry can complete its folder.
				if(!"100".equals(state) && !"100%".equals(state)) return;
				// For example, with a.txt at "100" and b.txt at "40" in the same folder, the loop
				// returns at b.txt and the folder keeps its "+". Images are skipped because their
				// values are page tags, not percentages. A null listing skips the check, and the
				// folder is set to "100".
				File[] fs = parentDir.listFiles(fileFilter);
				if(fs != null) {
					//for each, check already in table
					for(File f : fs) {
						String v = (String) readStates.get(f.getAbsolutePath());
						if(!"100".equals(v) && !"100%".equals(v) && !AppUtils.isImageFileName(f.getName()))
							return;
					}
				}
				readStates.put(parentDir.getAbsolutePath(), "100");
			}
		}
	}

	/**
	 * Undoes the page tags left by the image named fileName. For every key directly inside
	 * parentPath, a value equal to that name is removed, and a tab-separated list loses the name
	 * along with one neighbouring tab. With deep set, a removal also turns a complete folder back
	 * to "+". Replacing the value of an existing key is not a structural change to the TreeMap, so
	 * the iteration continues; removals go through iter.remove.
	 */
	private static void removeChildEntries(String parentPath, String fileName, boolean deep) {
		for(Iterator iter = readStates.keySet().iterator(); iter.hasNext(); ) {
			String path = (String) iter.next();
			int lastSlashPos = path.lastIndexOf('/');
			// Skips keys with no '/' or only a leading one, which have no parent text to compare.
			if(lastSlashPos <= 0) continue;
			if(!parentPath.equals(path.substring(0, lastSlashPos))) continue;
			String readState = (String) readStates.get(path);
			if(readState.equals(fileName)) {
				iter.remove();
				String val = (String) readStates.get(parentPath);
				if(deep) {
					if("100".equals(val) || "100%".equals(val))
						readStates.put(parentPath, "+");
				}
				continue;
			}
			// For example, with fileName "a.jpg", "a.jpg\tb.jpg" becomes "b.jpg" by cutting the
			// name and the tab after it, and "b.jpg\ta.jpg" becomes "b.jpg" by cutting the tab
			// before it and the name.
			int fileNamePos = readState.indexOf(fileName);
			if(fileNamePos == 0) {
				readState = readState.substring(fileName.length() + 1);
				readStates.put(path, readState);
			} else if(fileNamePos > 0) {//tab
				readState = readState.substring(0, fileNamePos - 1)
						+ readState.substring(fileNamePos + fileName.length());
				readStates.put(path, readState);
			}
		}
	}

	/**
	 * Maps the read code to a translucent colour resource, and any code other than 1, 2 or 3 gets
	 * the black variant. getTrans6Color and getRead90Color follow the same mapping; the last falls
	 * back to the list press colour.
	 */
	static int getTrans2Color(Resources resources, int readState) {
		int readColor = 
				readState == 1 ? ColorIds.color_red_trans2
				: readState == 3 ? ColorIds.color_blue_trans2
				: readState == 2 ? ColorIds.color_green_trans2
				: ColorIds.color_black_trans2;
		return resources.getColor(readColor);
	}

	static int getTrans6Color(Resources resources, int readState) {
		int readColor = 
				readState == 1 ? ColorIds.color_red_trans6
				: readState == 3 ? ColorIds.color_blue_trans6
				: readState == 2 ? ColorIds.color_green_trans6
				: ColorIds.color_black_trans6;
		return resources.getColor(readColor);
	}

	static int getRead90Color(Resources resources, int readState) {
		int readColor1 = 
				readState == 1 ? ColorIds.color_readrecent90
				: readState == 3 ? ColorIds.color_readall90
				: readState == 2 ? ColorIds.color_readpart90
				: ColorIds.color_list_press;
		return resources.getColor(readColor1);
	}

	/**
	 * When bit 0 of optionFlags is clear, every path reads as 0 and nothing is looked up;
	 * otherwise a path in readPaths is 1. With isDir false, "100" or "100%" gives 3, any other
	 * value gives 2, and no value gives 2 if some key lies below the path, else 0. With isDir
	 * true, the value alone decides: none is 0, complete (or an image file name) is 3, and
	 * anything else, "+" included, is 2.
	 */
	static int getReadState(String path, boolean isDir) {
		if((MainActivity.optionFlags & 1) == 0) return 0;
		synchronized (readPaths) {
			if(readPaths.contains(path))
				return 1;
		}
		synchronized(readStates) {
			if(!isDir) {
				String readState = (String) readStates.get(path);
				if("100".equals(readState) || "100%".equals(readState))
					return 3;
				if(readState != null) return 2;
				
				// any tracked entry below this path counts as partly read
				String prefix = path + "/";
				// This scans every key, so the cost grows with the table. The trailing "/" in the
				// prefix keeps "/a/bc" from counting as lying under "/a/b".
				for (Iterator iter = readStates.keySet().iterator(); iter.hasNext();) {
					String childPath = (String) iter.next();
					if(childPath.startsWith(prefix))
						return 2;
				}
				
			} else {
				String readState = (String) readStates.get(path);
				if(readState == null) return 0;
				else if(readState.equals("100") || readState.equals("100%") || AppUtils.isImageFileName(path))
					return 3;
				else return 2;
			}
		}
		return 0;
	}

	/**
	 * Rebuilds both collections from MainActivity.lastFiles. Both are cleared first, then every
	 * line is applied without deep removal, since nothing remains to remove. One shared
	 * fileByStates means each folder's siblings are listed once. When lastFiles is null, both stay
	 * empty.
	 */
	public static void reload(Context context) {
		// Created before any line is applied, since applyReadEntry lists folders with it.
		if(fileFilter == null)
			fileFilter = FileSortFilter.fileFilter();
		//reload, and remove flags
		synchronized (readStates) {
			readStates.clear();
		}
		synchronized (readPaths) {
			readPaths.clear();
		}
		if(MainActivity.lastFiles != null) {
			HashMap fileByStates = new HashMap();
			for(StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n"); st.hasMoreTokens(); ) {
				String readLine = st.nextToken();
				applyReadEntry(readLine, fileByStates, false, context, false);
			}
		}
	}

	/**
	 * Performs the same rebuild as reload on the calling thread, posting progress text to textView
	 * about every 20 ms. The posted runnable reads count when it runs, so it shows the latest
	 * progress rather than the count at posting time.
	 */
	public static void reloadWithProgress(final Context context, final TextView textView, final String statusText) {
		if(fileFilter == null)
			fileFilter = FileSortFilter.fileFilter();
		//reload, and remove flags
		synchronized (readStates) {
			readStates.clear();
		}
		synchronized (readPaths) {
			readPaths.clear();
		}
		final HashMap fileByStates = new HashMap();
		if(MainActivity.lastFiles != null) {
			StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
			// countTokens is taken before the loop consumes tokens; for example, 250 lines with 50
			// applied show statusText + " 20%". With no lines, total is 0, and the division throws
			// inside run, where the catch swallows it.
			final int total = st.countTokens();
			final int[] count = new int[1];
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try {
						textView.setText(statusText + " " + count[0]*100/total + "%");
					} catch (Exception e) {
						// the view may be gone; ignore
					}
				}
			};
			textView.post(runnable);
			long lastCheckTime = SystemClock.uptimeMillis();
			
			for(; st.hasMoreTokens(); ) {
				String readLine = st.nextToken();
				applyReadEntry(readLine, fileByStates, false, context, false);
				++count[0];
				long time = SystemClock.uptimeMillis();
				if(time - lastCheckTime  > 20) {
					textView.post(runnable);
					lastCheckTime = time;
				}
			}
		}
	}

	/**
	 * Adds path and each ancestor, stopping before the root separator or at the first ancestor
	 * already present; for example, "/s/d/x.zip" adds "/s/d/x.zip", "/s/d" and "/s".
	 */
	private static void addWithParents(HashSet paths, String path) {
		paths.add(path);
		String parent = new File(path).getParent();
		if(parent != null && !parent.equals(File.separator)) {
			if(!paths.contains(parent))
				addWithParents(paths, parent);
		}
	}

	/**
	 * Tags a window of pages in firstFile's folder with firstFile's name. The sibling list comes
	 * from files when cached; otherwise it comes from ArchiveUtils, whose return value is used as
	 * firstFile's index. The window runs from pageNo + offset (at least 0) to pageNo + chunkSize,
	 * clamped to the last index. If every page outside the window is also tracked, the folder is
	 * set to "100". The list used is returned for the caller to cache.
	 */
	private static ArrayList markPageWindow(File firstFile, String offsetText, String chunkSizeText, String sortKey, ArrayList files, Context context) {
		//read all in the folder
		int chunkSize = Integer.parseInt(chunkSizeText);
		int offset = Integer.parseInt(offsetText);
		//. 1. find pageno base
		ArrayList lfiles = new ArrayList();
		int pageNo;
		if(files == null) {
			if(BookContent.isInUsbRoot(firstFile.getAbsolutePath())) 
				pageNo = ArchiveUtils.collectUsbSiblings(firstFile, lfiles);
			else pageNo = ArchiveUtils.collectSiblings(firstFile, lfiles, true, Integer.parseInt(sortKey), context);
		} else {
			lfiles.addAll(files);
			// If the cached list lacks the file, the index falls back to 0.
			pageNo = lfiles.indexOf(firstFile);
			if(pageNo < 0) pageNo = 0;
		}
		//. 2. mark image alread readed
		if(chunkSize < 0 || chunkSize >= lfiles.size())
			chunkSize = lfiles.size() - 1;
		// For example, with 10 pages, firstFile at 4, offset -2 and chunk size 3: pageStart is 2,
		// lastPage is 7, and pages 2 to 7 are tagged. A negative or oversized chunk size first
		// becomes size - 1, so the window reaches the end. With an empty cached list and an offset
		// of 0 or less, the window is empty yet passes the bounds check below, so the folder is
		// marked "100".
		int pageStart = Math.max(0, offset + pageNo);
		int lastPage = Math.min(pageNo + chunkSize, lfiles.size() - 1);
		String sname = firstFile.getName();
		for(int i = pageStart; i <= lastPage; ++i) {
			String pathName = ((File) lfiles.get(i)).getAbsolutePath();
			String rname = (String) readStates.get(pathName);
			if(rname == null) {
				readStates.put(pathName, sname);
				continue;
			}
			else if(rname.indexOf(sname) < 0) {//tab
				readStates.put(pathName, rname + "\t" + sname);
			}
		}
		// When the window spans the whole list, this check is skipped. Otherwise, the pages before
		// pageStart and those from lastPage on must all have keys, with any value, for the folder
		// to count as complete.
		if(pageStart != 0 || lastPage != lfiles.size() - 1) {//all image must be including
			boolean allReadedL = true;
			for(int i = 0; i < pageStart; ++i) {
				if(!readStates.containsKey(((File) lfiles.get(i)).getAbsolutePath())) {
					allReadedL = false;
					break;
				}
			}
			for(int i = lastPage; i < lfiles.size(); ++i) {
				if(!readStates.containsKey(((File) lfiles.get(i)).getAbsolutePath())) {
					return lfiles;
				}
			}
			if(!allReadedL)
				return lfiles;
		}
			//all image is readable, then all readed
		readStates.put(firstFile.getParent(), "100");
		markParents(readStates, firstFile.getParentFile());
		return lfiles;
	}

	/**
	 * Walks up from parentDir's parent, adding "+" to each path until it reaches the root, a path
	 * with no parent, or one already tracked; ancestors above a tracked path are left as they are.
	 */
	private static void markParents(Map readStates2, File parentDir) {
		String parentPath = parentDir.getParent();
		if(parentPath == null || parentPath.equals(File.separator)) return;
		if(readStates2.containsKey(parentPath)) return;
		if(!readStates2.containsKey(parentPath))
			readStates2.put(parentPath, "+");
		markParents(readStates2, new File(parentPath));
	}

	/**
	 * Loads both collections, preferring filesDir/.rowcolor and falling back to cacheDir/.rowcolor
	 * when either file is absent there. Returns false when the chosen location lacks a file or
	 * reading fails, and true after loading. While save is running, it returns true at once
	 * without loading.
	 */
	static boolean restore(Activity context) {
		if(saving) return true;
		
		try {
			File dir = new File(context.getFilesDir(), ".rowcolor");
			File fileRead, lastReads;
			fileRead = new File(dir, "fileRead");
			lastReads = new File(dir, "lastReads");
			if(!fileRead.exists() || !lastReads.exists()) {
				dir = new File(context.getCacheDir(), ".rowcolor");
				dir.mkdir();
				fileRead = new File(dir, "fileRead");
				lastReads = new File(dir, "lastReads");
			}
			if(!fileRead.exists() || !lastReads.exists()) return false;
			Object readOut;
			{
				FileInputStream fileReadIn = new FileInputStream(fileRead);
				try {
					ObjectInputStream objIn = new ObjectInputStream(fileReadIn);
					readOut = objIn.readObject();
				} finally {
					fileReadIn.close();
				}
			}
			Object readPathOut;
			{
				FileInputStream fileReadIn = new FileInputStream(lastReads);
				try {
					ObjectInputStream objIn = new ObjectInputStream(fileReadIn);
					readPathOut = objIn.readObject();
				} finally {
					fileReadIn.close();
				}
			}
			// The loaded objects replace the static fields rather than being copied in, so later
			// locks are taken on the new objects.
			if(readOut != null && readPathOut != null) {
				readStates = (TreeMap) readOut;
				readPaths = (HashSet) readPathOut;
				// re-apply the most recent read entry
				String tail = MainActivity.lastFiles;
				if(tail != null) {
					// Only the first line of lastFiles is re-applied, with deep removal and a
					// cleared readPaths. A string starting with '\n' gives position 0, and then
					// the whole string is passed.
					int lineEndPos = tail.indexOf('\n');
					updateRead(lineEndPos > 0 ? MainActivity.lastFiles.substring(0, lineEndPos) : MainActivity.lastFiles, context);
				}
				return true;
			}
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * @param path of archive or file
	 * @param deep, reset the parent's completed flag when an entry is removed
	 */
	static void unmark(String path, boolean deep) {
		// Clears the whole recent chain when path is on it, not only this entry.
		synchronized (readPaths){
			if(readPaths.contains(path))
				readPaths.clear();
		}
		File file = new File(path);
		String fileName = file.getName();
		String parentPath = file.getParent();
		synchronized(readStates) {
			// A non-image path loses its own key. An image instead has its name stripped from its
			// folder's page tags, because image pages hold tags rather than their own state.
			if(!AppUtils.isImageFileName(path))
				readStates.remove(path);
			else removeChildEntries(parentPath, fileName, deep);
			// Then drops the folder and each ancestor that no longer has any tracked key below it.
			// For example, with only "/s", "/s/d" and "/s/d/x.zip" tracked, unmarking the zip
			// removes all three.
			removeEmptyParents(parentPath);
		}
	}

	/**
	 * Stops at null or "/" without removing them. A folder with any key below it is kept, and so
	 * are its ancestors, since the recursion ends there; the full key scan runs once per level.
	 */
	private static void removeEmptyParents(String parentPath) {
		if(parentPath == null || parentPath.equals("/")) return;
		// keep the folder while anything below it is still tracked
		String prefix = parentPath + "/";
		for(Iterator iter = readStates.keySet().iterator(); iter.hasNext(); ) {
			String path = (String) iter.next();
			if(path.equals(parentPath)) {
				continue;
			} else if(path.startsWith(prefix))
				return;
		}
		readStates.remove(parentPath);
		removeEmptyParents(new File(parentPath).getParent());
	}

	/**
	 * Moves every readPaths entry and readStates key equal to leftFolder, or under leftFolder +
	 * "/", to rightFolder, keeping the values. The "/" keeps a sibling such as "/a/bc" unchanged
	 * when "/a/b" is renamed. This method locks the class, not the collections.
	 */
	static synchronized void renameFolder(String leftFolder, String rightFolder) {
		HashSet newPaths = new HashSet();
		String prefix = leftFolder + "/";
		for(Iterator iter = readPaths.iterator(); iter.hasNext(); ) {
			String path = (String) iter.next();
			if(path.equals(leftFolder) || path.startsWith(prefix))
				path = path.replace(leftFolder, rightFolder);
			newPaths.add(path);
		}
		readPaths.clear();
		readPaths.addAll(newPaths);
		HashMap newStates = new HashMap();
		for(Iterator iter = readStates.keySet().iterator(); iter.hasNext(); ) {
			String path = (String) iter.next();
			if(path.equals(leftFolder) || path.startsWith(prefix))
				newStates.put(path.replace(leftFolder, rightFolder), readStates.get(path));
			else newStates.put(path, readStates.get(path));
		}
		readStates.clear();
		readStates.putAll(newStates);
	}

	/**
	 * Renames one entry inside dir: its key and its readPaths entry move to the new path with
	 * their values. Image pages store the names of the files that tagged them, so every value
	 * under dir that equals or contains leftFile has it replaced by rightFile.
	 */
	static synchronized void renameFile(String dir, String leftFile, String rightFile) {
		String rpathd = dir + "/";
		String lpath = rpathd + leftFile;
		String rpath = rpathd + rightFile;
		//replace keys (key is fullpath, or filename)
		if(readPaths.remove(lpath))
			readPaths.add(rpath);
		HashMap newMap = new HashMap();
		for(Iterator iter = readStates.keySet().iterator(); iter.hasNext(); ) {
			String path = (String) iter.next();
			String val = (String) readStates.get(path);
			if(path.equals(lpath))
				newMap.put(rpath, val);
			else if(path.startsWith(rpathd)) {
				if(val.equals(leftFile))
					newMap.put(path, rightFile);
				else if(val.indexOf(leftFile) >= 0) {
					val = val.replace(leftFile, rightFile);
					newMap.put(path, val);
				} else newMap.put(path, val);
			} else newMap.put(path, val);
		}
		readStates.clear();
		readStates.putAll(newMap);
	}

	/**
	 * Writes readStates and readPaths to timestamped files in filesDir/.rowcolor, renaming them to
	 * the fixed names that restore reads only after both writes succeed. On a write failure, the
	 * new files are deleted and the exception is rethrown to the outer catch, which swallows it,
	 * leaving the fixed files as they were. saving is reset in finally, including when the folder
	 * cannot be created.
	 */
	static synchronized void save(Activity context) {
		saving = true;
		try {
			File dir = new File(context.getFilesDir(), ".rowcolor");
			if(!dir.exists()) {
				if(!dir.mkdirs()) return;
			}

			long timepoint = System.currentTimeMillis();
			File fileRead = null, lastReads = null;
			{
				fileRead = new File(dir, "fileRead-" + timepoint);
				FileOutputStream fileReadOut = new FileOutputStream(fileRead);
				try {
					ObjectOutputStream objOut = new ObjectOutputStream(fileReadOut);
					// Each collection is locked only while it is serialized, so the two files can
					// reflect slightly different moments.
					synchronized (readStates) {
						objOut.writeObject(readStates);
					}
					fileReadOut.close();
				} catch(Exception e) {
					fileRead.delete();
					fileReadOut.close();
					throw e;
				}
			}
			{
				lastReads = new File(dir, "lastReads-" + timepoint);
				FileOutputStream fileReadOut = new FileOutputStream(lastReads);
				try {
					ObjectOutputStream objOut = new ObjectOutputStream(fileReadOut);
					synchronized (readPaths) {
						objOut.writeObject(readPaths);
					}
					fileReadOut.close();
				} catch(Exception e) {
					lastReads.delete();
					fileRead.delete();
					fileReadOut.close();
					throw e;
				}
			}
			fileRead.renameTo(new File(dir, "fileRead"));
			lastReads.renameTo(new File(dir, "lastReads"));
		}
		catch(Exception e) {
		} finally {
			saving = false;
		}
	}

	/**
	 * Runs save off the calling thread through AppUtils.runInBackground; save's class lock still
	 * orders it against the rename methods and updateRead.
	 */
	static void saveAsync(final Activity context) {
		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				save(context);
			}
		}, context);
	}

	/**
	 * Picks a list selector drawable by read code, using the _white variants at night; codes other
	 * than 1, 2 and 3 get the plain bordered selector.
	 */
	static void setRowBackground(View v, int state) {
		int theme = MainActivity.themeFlags;
		int background;
		if((theme & 0xff00) == 256) {//Night
			background = state == 1 ? DrawableIds.list_selector_readrecent_withborder_white 
					: state == 3 ? DrawableIds.list_selector_readall_withborder_white 
					: state == 2 ? DrawableIds.list_selector_readpart_withborder_white 
					: DrawableIds.list_selector_withborder_white;
		} else { //원래 read 상태에 따라, 색 변환
			background = state == 1 ? DrawableIds.list_selector_readrecent_withborder 
					: state == 3 ? DrawableIds.list_selector_readall_withborder 
					: state == 2 ? DrawableIds.list_selector_readpart_withborder 
					: DrawableIds.list_selector_withborder ;
		}
		v.setBackgroundResource(background);
	}

	/**
	 * Sets the alpha, then shows the big translucent icon for fsiType: 1, 2, 4, 8 and 16 each
	 * choose a specific icon, and any other value the unknown one. The icon is tinted by read code
	 * with the light filters, or with the night filters when the 0xff00 theme byte is 256. On the
	 * light theme, the default state clears the filter, while night uses otherNightFilter.
	 */
	static void setThumbnail(ImageView ivFsiThumb, int fsiType, int state, int alpha, Activity context) {
		ivFsiThumb.setImageAlpha(alpha);
		if((MainActivity.themeFlags & 0xff00) == 256) {//Night
			if(state == 1) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(recentNightFilter);
			}
			else if(state == 3) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(allNightFilter);
			}
			else if(state == 2) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(partNightFilter);
			}
			else {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(otherNightFilter);
			}
		} else {//원래 read 상태에 따라, 색 변환
			if(state == 1) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(recentFilter);
			}
			else if(state == 3) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(allFilter);
			}
			else if(state == 2) {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.setColorFilter(partFilter);
			}
			else {
				ivFsiThumb.setImageBitmap(
						fsiType == 1 ? IconCache.getBigTransImg(context)
						: fsiType == 2 ? IconCache.getBigTransTxt(context)
						: fsiType == 4 ? IconCache.getBigTransComp(context)
						: fsiType == 8 ? IconCache.getBigTransPdf(context)
						: fsiType == 16 ? IconCache.getBigTransEpub(context)
						: IconCache.getBigTransUkn(context));
				ivFsiThumb.clearColorFilter();
			}
		}
	}

	static void setStatusIcon(Activity context, ImageView icon, TextView label, int state) {
		setStatusIconWithText(context, icon, label, state, 0xff);
	}
	/**
	 * Picks a folder bitmap by read code (IconCache2 black variants at night) and colours label
	 * with the muted state colour. color has alpha in the top byte over white, so ANDing replaces
	 * the colour's alpha: alpha 0x80 turns 0xffbf8686 into 0x80bf8686.
	 */
	static void setStatusIconWithText(Activity context, ImageView icon, TextView label, int state, int alpha) {
		icon.setImageAlpha(alpha);
		int color = alpha << 24 | 0xffffff;
		int theme = MainActivity.themeFlags;
		int nstate;
		if((theme & 0xff00) == 256) {//Night
			if(state == 1) {
				icon.setImageBitmap(IconCache2.getIconFolderBlackR(context));
				nstate = 0xff4d0000;
			} else if(state == 3) {
				icon.setImageBitmap(IconCache2.getIconFolderBlackC(context));
				nstate = 0xff002b4d;
			} else if(state == 2) {
				icon.setImageBitmap(IconCache2.getIconFolderBlackD(context));
				nstate = 0xff004d00;
			} else {
				icon.setImageBitmap(IconCache2.getIconFolderBlack(context));
				nstate = 0xff4d4d4d;
			}
		} else { //원래 read 상태에 따라, 색 변환
			if(state == 1) {
				icon.setImageBitmap(IconCache.getIconFolderR(context));
				nstate = 0xffbf8686;
			} else if(state == 3) {
				icon.setImageBitmap(IconCache.getIconFolderC(context));
				nstate = 0xff86a6bf;
			} else if(state == 2) {
				icon.setImageBitmap(IconCache.getIconFolderD(context));
				nstate = 0xff86bf86;
			} else {
				icon.setImageBitmap(IconCache.getIconFolder(context));
				nstate = 0xffc0c0c0;
			}
		}
		label.setTextColor(nstate & color);
	}
	/**
	 * Uses one folder bitmap for every state and tints icon and padlock with the dark or night
	 * filter for the read code, while status and folderCount get matching text colours. padlock,
	 * status and folderCount may each be null and are then skipped. Each colour is ANDed with cl,
	 * alpha over white, so the alpha applies to the text too.
	 */
	static void setStatusIconFull(ImageView icon, ImageView padlock, TextView status, TextView folderCount, int state, int alpha, Activity context) {
		int cl = alpha << 24 | 0xffffff;
		icon.setImageAlpha(alpha);
		int theme = MainActivity.themeFlags;
		int fcl = 0;
		if((theme & 0xff00) == 256) {//Night
			if(state == 1) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(recentNightFilter);
				if(padlock != null) padlock.setColorFilter(recentNightFilter);
				// ~0xb2ffff is 0xff4d0000, the night recent colour; the other complements work the
				// same way, so ~0x407979 is 0xffbf8686.
				if(status != null) status.setTextColor(~0xb2ffff & cl);
				if(folderCount != null) fcl = 0xff660000 & cl;
			} else if(state == 3) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(allNightFilter);
				if(padlock != null) padlock.setColorFilter(allNightFilter);
				if(status != null) status.setTextColor(~0xffd4b2 & cl);
				if(folderCount != null) fcl = 0xff003a66 & cl;
			} else if(state == 2) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(partNightFilter);
				if(padlock != null) padlock.setColorFilter(partNightFilter);
				if(status != null) status.setTextColor(~0xffb2ff & cl);
				if(folderCount != null) fcl = 0xff006600 & cl;
			} else {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(otherNightFilter);
				if(padlock != null) padlock.setColorFilter(otherNightFilter);
				if(status != null) status.setTextColor(~0xb2b2b2 & cl);
				if(folderCount != null) fcl = 0xff666666 & cl;
			}
		} else { //원래 read 상태에 따라, 색 변환
			if(state == 1) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(recentDarkFilter);
				if(padlock != null) padlock.setColorFilter(recentDarkFilter);
				if(status != null) status.setTextColor(~0x407979 & cl);
				if(folderCount != null) fcl = 0xff996b6b & cl;
			} else if(state == 3) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(allDarkFilter);
				if(padlock != null) padlock.setColorFilter(allDarkFilter);
				if(status != null) status.setTextColor(~0x795940 & cl);
				if(folderCount != null) fcl = 0xff6b8599 & cl;
			} else if(state == 2) {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(partDarkFilter);
				if(padlock != null) padlock.setColorFilter(partDarkFilter);
				if(status != null) status.setTextColor(~0x794079 & cl);
				if(folderCount != null) fcl = 0xff6b996b & cl;
			} else {
				icon.setImageBitmap(IconCache.getBigTransFolder(context));
				icon.setColorFilter(otherDarkFilter);
				if(padlock != null) padlock.setColorFilter(otherDarkFilter);
				if(status != null) status.setTextColor(~0x404040 & cl);
				if(folderCount != null) fcl = 0xff999999 & cl;
			}
		}
		// fcl stays 0 when folderCount is null, and it is only applied to a present view.
		if(folderCount != null) folderCount.setTextColor(fcl);
	}

	/** Folder 파일 종류에 따른, 중심 아이콘 */
	static void setFileIcon(Activity context, ImageView icon, String path, int state) {
		setFileIconWithAlpha(context, icon, path, state, 0xff);
	}
	/**
	 * Picks a file icon by extension, checked in the order archive, pdf, epub, text, image, then
	 * unknown, and by read code. When bit 0 of optionFlags is clear, the state is ignored and the
	 * plain icon is used, matching getReadState returning 0. Night takes the IconCache2 black
	 * variants; otherwise IconCache is used.
	 */
	static void setFileIconWithAlpha(Activity context, ImageView icon, String path, int state, int alpha) {
		Bitmap iconRes = null;
		String ext = AppUtils.getFileExtension(path);
		icon.setImageAlpha(alpha);
		int theme = MainActivity.themeFlags;
		if((theme & 0xff00) == 256) {//Night
			if((MainActivity.optionFlags & 1) == 0) {
				if(AppUtils.isArchiveExtension(ext)) {
					iconRes = IconCache2.getIconZipBlack(context);
				} else if("pdf".equals(ext)) {
					iconRes = IconCache2.getIconPdfBlack(context);
				} else if("epub".equals(ext)) {
					iconRes = IconCache2.getIconEpubBlack(context);
				} else if(AppUtils.isTextExtension(ext)) {
					iconRes = IconCache2.getIconTextBlack(context);
				} else if(AppUtils.isImageExtension(ext)) {
					iconRes = IconCache2.getIconImageBlack(context);
				} else iconRes = IconCache2.getIconUnknownBlack(context);
			} else {
				if(AppUtils.isArchiveExtension(ext)) {
					if(state == 1)
						iconRes = IconCache2.getIconZipBlackR(context);
					else if(state == 3)
						iconRes = IconCache2.getIconZipBlackC(context);
					else if(state == 2)
						iconRes = IconCache2.getIconZipBlackD(context);
					else iconRes = IconCache2.getIconZipBlack(context);
				} else if("pdf".equals(ext)) {
					if(state == 1)
						iconRes = IconCache2.getIconPdfBlackR(context);
					else if(state == 3)
						iconRes = IconCache2.getIconPdfBlackC(context);
					else if(state == 2)
						iconRes = IconCache2.getIconPdfBlackD(context);
					else iconRes = IconCache2.getIconPdfBlack(context);
				} else if("epub".equals(ext)) {
					if(state == 1)
						iconRes = IconCache2.getIconEpubBlackR(context);
					else if(state == 3)
						iconRes = IconCache2.getIconEpubBlackC(context);
					else if(state == 2)
						iconRes = IconCache2.getIconEpubBlackD(context);
					else iconRes = IconCache2.getIconEpubBlack(context);
				} else if(AppUtils.isTextExtension(ext)) {
					if(state == 1)
						iconRes = IconCache2.getIconTextBlackR(context);
					else if(state == 3)
						iconRes = IconCache2.getIconTextBlackC(context);
					else if(state == 2)
						iconRes = IconCache2.getIconTextBlackD(context);
					else iconRes = IconCache2.getIconTextBlack(context);
				} else if(AppUtils.isImageExtension(ext)) {
					// Images have no separate partly-read icon: codes 3 and 2 share the C variant,
					// here and on the light theme.
					if(state == 1)
						iconRes = IconCache2.getIconImageBlackR(context);
					else if(state == 3 || state == 2)
						iconRes = IconCache2.getIconImageBlackC(context);
					else iconRes = IconCache2.getIconImageBlack(context);
				} else {
					if(state == 1)
						iconRes = IconCache2.getIconUnknownBlackR(context);
					else if(state == 3)
						iconRes = IconCache2.getIconUnknownBlackC(context);
					else if(state == 2)
						iconRes = IconCache2.getIconUnknownBlackD(context);
					else iconRes = IconCache2.getIconUnknownBlack(context);
				}
			}
		} else if((MainActivity.optionFlags & 1) == 0) {
			if(AppUtils.isArchiveExtension(ext)) {
				iconRes = IconCache.getIconZip(context);
			} else if("pdf".equals(ext)) {
				iconRes = IconCache.getIconPdf(context);
			} else if("epub".equals(ext)) {
				iconRes = IconCache.getIconEpub(context);
			} else if(AppUtils.isTextExtension(ext)) {
				iconRes = IconCache.getIconText(context);
			} else if(AppUtils.isImageExtension(ext)) {
				iconRes = IconCache.getIconImage(context);
			} else iconRes = IconCache.getIconUkn(context);
		} else {
			if(AppUtils.isArchiveExtension(ext)) {
				if(state == 1)
					iconRes = IconCache.getIconZipR(context);
				else if(state == 3)
					iconRes = IconCache.getIconZipC(context);
				else if(state == 2)
					iconRes = IconCache.getIconZipD(context);
				else iconRes = IconCache.getIconZip(context);
			} else if("pdf".equals(ext)) {
				if(state == 1)
					iconRes = IconCache.getIconPdfR(context);
				else if(state == 3)
					iconRes = IconCache.getIconPdfC(context);
				else if(state == 2)
					iconRes = IconCache.getIconPdfD(context);
				else iconRes = IconCache.getIconPdf(context);
			} else if("epub".equals(ext)) {
				if(state == 1)
					iconRes = IconCache.getIconEpubR(context);
				else if(state == 3)
					iconRes = IconCache.getIconEpubC(context);
				else if(state == 2)
					iconRes = IconCache.getIconEpubD(context);
				else iconRes = IconCache.getIconEpub(context);
			} else if(AppUtils.isTextExtension(ext)) {
				if(state == 1)
					iconRes = IconCache.getIconTextR(context);
				else if(state == 3)
					iconRes = IconCache.getIconTextC(context);
				else if(state == 2)
					iconRes = IconCache.getIconTextD(context);
				else iconRes = IconCache.getIconText(context);
			} else if(AppUtils.isImageExtension(ext)) {
				if(state == 1)
					iconRes = IconCache.getIconImageR(context);
				else if(state == 3 || state == 2)
					iconRes = IconCache.getIconImageC(context);
				else iconRes = IconCache.getIconImage(context);
			} else {
				if(state == 1)
					iconRes = IconCache.getIconUknR(context);
				else if(state == 3)
					iconRes = IconCache.getIconUknC(context);
				else if(state == 2)
					iconRes = IconCache.getIconUknD(context);
				else iconRes = IconCache.getIconUkn(context);
			}
		}
		icon.setImageBitmap(iconRes);
	}
}
