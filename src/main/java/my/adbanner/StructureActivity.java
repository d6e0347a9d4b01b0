/*
 * Shows the members of an archive file (zip, rar, 7z and the comic-book extensions) as a list in
 * which archives stored directly inside it can be expanded in place. onCreate resolves the file
 * and, when the expected size in the intent differs from the current size, downloads it first.
 * startLoading then opens the archive in the background, keeping its handle in archiveHandle and
 * its entries in allEntries. rebuildVisible filters allEntries into visibleEntries, which
 * EntryAdapter displays directly. Expanding a nested archive extracts it to a cache file through
 * extractEntry and lists it into childEntries with cacheChildren, and expandedState decides
 * whether those rows appear. The handle stays open until onDestroy because extraction reads
 * through it.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;
import app.jaltetia.CloudFile;
import app.jaltetia.DocumentEntry;
import app.jaltetia.BookContent;
import app.jaltetia.DocumentStream;

import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import my.adbanner.AppUtils;
import my.adbanner.AdBanner;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

public class StructureActivity extends Activity {
	/**
	 * The archive being shown, passed in the intent extra "file"; its name is also the label of
	 * the level-0 row.
	 */
	File file;
	/**
	 * Size shown on the level-0 row: taken from the located entry for USB-type sources and from
	 * the local file otherwise, and replaced by the entry's size after a download.
	 */
	long fileSize;

	CheckBox allExtCheck;
	/**
	 * Every entry of the top-level archive at level 1, sorted by name and never filtered, so the
	 * click listener can count image positions across the whole archive.
	 */
	final ArrayList<FileEntry> allEntries = new ArrayList<FileEntry>();
	/**
	 * Backing list of EntryAdapter, rebuilt by rebuildVisible: the level-0 row first, then the
	 * entries that pass the filter, with each expanded nested archive followed by its children.
	 */
	final ArrayList<FileEntry> visibleEntries = new ArrayList<FileEntry>();
	/**
	 * Entry objects of the top-level archive whose names have an archive extension, keyed by entry
	 * name; extractEntry uses them to pull nested archives out through archiveHandle.
	 */
	final HashMap<String, Object> entryObjects = new HashMap<String, Object>();
	/**
	 * Sorted level-2 entries of each nested archive, keyed by the nested archive's entry name and
	 * filled by cacheChildren.
	 */
	final HashMap<String, ArrayList<FileEntry>> childEntries = new HashMap<String, ArrayList<FileEntry>>();
	/**
	 * Expanded flag per nested-archive name; a missing key counts as collapsed.
	 */
	final HashMap<String, Boolean> expandedState = new HashMap<String, Boolean>();
	EntryAdapter adapter;
	ListView listView;
	/**
	 * Name of the archive expanded most recently; it lets rebuildVisible show the no-children
	 * toast once for that archive, after which it is cleared.
	 */
	String expandedEntry;
	ViewGroup adBox;
	AdBanner adView;

	/**
	 * Open handle of the top-level archive (ZipFile, RarFile, Zip7Archive or null); extractEntry
	 * casts it to the type that matches the entry, and closeArchive releases it.
	 */
	Object archiveHandle;
	CloudFile source;
	/**
	 * Set by restoreState when this file's history record has a version prefix.
	 */
	boolean newFormat;

	static StructureActivity instance ;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this ;
		if (MainActivity.fullscreenMode > 0) getWindow().setFlags(1024,1024) ;
		AppUtils.applyEdgeToEdgeTheme(this, false) ;
		this.setContentView(LayoutIds.structure) ;
		allExtCheck = (CheckBox)findViewById(ViewIds.allext) ;
		// Bit 0x8000 of optionFlags holds the checkbox state that shows all file types; onPause
		// writes it back.
		if ((MainActivity.optionFlags & 0x8000) != 0) allExtCheck.setChecked(true) ;
		allExtCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The rebuild runs from the dialog's show callback, so the waiting dialog is on
				// screen before the UI thread is busy rebuilding.
				AppUtils.showWaitingDialog(StructureActivity.this, new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						rebuildVisible() ;
						AppUtils.dismissQuietly(dialog) ;
					}
				});
			}
		});
		listView =  (ListView)findViewById(ViewIds.list) ;
		listView.setOnItemClickListener(new StructureItemClickListener(this)) ;
		adBox = (ViewGroup)findViewById(ViewIds.adbox) ;
		if (MainActivity.adMode == 1) adBox.setVisibility(View.VISIBLE) ;
		file = (File)getIntent().getSerializableExtra("file") ;
		// source is null when the path has no matching entry, and the checks below then use the
		// local file.
		source = PathUtil.findEntry(this, file.getAbsolutePath()) ;
		if (source != null && BookContent.isUsbType(source)) fileSize = source.size() ;
		else fileSize = file.length() ;

		restoreState() ;
		adapter = new EntryAdapter();
		listView.setAdapter(adapter);
		// Expected size from the caller, or 0 when the extra is absent.
		final long size = getIntent().getLongExtra("size", 0) ;

		// Loading starts at once when there is nothing to fetch: there is no located entry, the
		// entry is USB-type, no expected size was given, or the local length already equals that
		// size. Otherwise the file is downloaded into its own folder first, e.g. an expected
		// 2000000 bytes against a 1500000-byte local copy.
		if (source == null || BookContent.isUsbType(source) ||
				(!BookContent.isUsbType(source) && (size <= 0 || fileSize == size))) {
			startLoading();
		}
		else {
			final int[] loadFlag = new int[1] ;
			PathUtil.downloadFiles(this, loadFlag, size, Collections.singletonList(source), file.getParentFile(), new Runnable() {
				public void run() {
					ProgressDialogs.dismissAll() ;
					// Loading happens only when the download reports STATE_DONE; any other outcome
					// leaves visibleEntries empty, so the list shows no rows.
					if (loadFlag[0] != PathUtil.STATE_DONE) return ;
					fileSize = source.size() ;
					startLoading() ;
				}
			}, 0) ;
		}
	}

	private void startLoading() {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface dialog) {
				AppUtils.runAsyncTask(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs off the UI thread and keeps the handle open for later
							// extraction. An exception leaves allEntries with whatever was added
							// before it, and the list is still rebuilt.
							archiveHandle = openArchive(allEntries, file, 0, null) ;
							if (allEntries.size() == 0) return ;
							sortEntries(allEntries) ;
						}
						catch(Exception e) {
						}
					}				
				}, new Runnable() {
					@Override
					public void run() {
						try {
							// Back on the UI thread; the finally dismisses the dialog even if the
							// rebuild throws.
							rebuildVisible() ;
						} 
						finally {
							AppUtils.dismissQuietly(dialog) ;
						}
					}				
				}, StructureActivity.this) ;
			}
		});
	}

	/**
	 * Opens file as an archive, appends its entries to result with level+1 and parent entryName,
	 * and returns the open handle. It returns null when the file is missing, its document can't be
	 * found, or its extension matches no format. The caller owns the handle: startLoading keeps
	 * it, while cacheChildren and indexOfImage close it at once. For example, the top-level call
	 * (0, null) yields level-1 entries with no parent, and cacheChildren's call (1, "b.zip")
	 * yields level-2 entries whose parent is "b.zip".
	 */
	private Object openArchive(final ArrayList<FileEntry> result, final File file, final int level, final String entryName) throws IOException {
		// The format is chosen by the lower-cased extension, so "A.CBR" matches ".cbr".
		String s = file.getName().toLowerCase() ;
		DocumentEntry stream = null ;
		// a .cbz that is not a 7z archive is read as zip
		boolean checkZipVolume = false ;
		// Files under the USB root are read through a DocumentEntry stream instead of java.io.
		boolean streamed = BookContent.isInUsbRoot(file.getAbsolutePath()) ;
		if (streamed) {
			stream = BookContent.findDocument(file, true) ;
			if (stream == null) return null ;
			// A .cbz is sniffed: content that is not 7z goes to the zip branch, while 7z content
			// falls through to the 7z branch below, which also accepts ".cbz".
			if (s.endsWith(".cbz") && !BackupUtils.is7zStream(stream.openInputStream2(-1, 0))) checkZipVolume = true ;
		}
		else {
			if (!file.exists()) return null ;
			if (s.endsWith(".cbz") && !BackupUtils.is7zStream(new FileInputStream(file))) checkZipVolume = true ;
		}
		if (s.endsWith(".zip") || checkZipVolume) {
			ZipFile handle ;
			// Entry names are decoded with the charset from AppUtils.getDefaultCharset.
			String encoding = AppUtils.getDefaultCharset() ;
			if (stream != null) handle = new ZipFile(new ByteSourceChannel(new DocumentStream(stream)), file.getAbsolutePath(), encoding, true) ;
			else handle = new ZipFile(file, encoding) ;
			addZipEntries(result, handle, level, entryName) ;
			return handle ;
		}
		else if (s.endsWith(".rar") || s.endsWith(".cbr")) {
			RarFile handle ;
			if (stream != null) handle = new RarFile(file.getAbsolutePath(), stream) ;
			else handle = new RarFile(file.getAbsolutePath(), null) ;
			addRarEntries(result, handle, level, entryName) ;
			return handle ;
		}
		else if (s.endsWith(".7z") || s.endsWith(".cb7") || s.endsWith(".cbz")) {
			Zip7Archive handle ;
			if (stream != null) handle = new Zip7Archive(file, stream) ;
			else handle = new Zip7Archive(file, null) ;
			add7zEntries(result, handle, level, entryName) ;
			return handle ;
		}
		else return null ;
	}

	/**
	 * Must run on the UI thread, since it shows toasts and notifies the adapter. Top-level entries
	 * pass when the checkbox is on or their type is 1, 2, 4 or 16. Children of a type-4 entry pass
	 * when the checkbox is on or their type is 1, 2 or 4.
	 */
	final void rebuildVisible() {
		visibleEntries.clear() ;
		// The level-0 row for the archive itself always comes first; the click listener ignores
		// it.
		visibleEntries.add(new FileEntry(file.getName(), fileSize, 0, null, false)) ;
		for(FileEntry entry : allEntries) {
			int type = MainActivity.fileType(entry.name) ;
			if (allExtCheck.isChecked() || type == 1 || type == 4 || type == 2 || type == 16) {
				visibleEntries.add(entry) ;
				if (type == 4) {
					try {
						ArrayList<FileEntry> visible = childEntries.get(entry.name) ;
						// No cached children (never expanded, extraction failed or the nested
						// archive was empty) means no child rows and no toast.
						if (visible == null) continue ;
						Boolean expanded = expandedState.get(entry.name) ;
						boolean allHidden = true ;
						for (FileEntry childEntry : visible) {
							int type2 = MainActivity.fileType(childEntry.name) ;
							if (!allExtCheck.isChecked() && type2 != 1 && type2 != 4 && type2 != 2) continue ;
							// Children count as passing the filter even while collapsed, so
							// allHidden reflects only the type filter.
							if (expanded != null && expanded.booleanValue()) visibleEntries.add(childEntry) ;
							allHidden = false ;
						}			
						// The toast appears only for the archive just expanded, and only once,
						// because expandedEntry is then cleared. For example, expanding a nested
						// archive that holds only entries of other types, with the checkbox off,
						// shows the message, and the row stays marked expanded.
						if (allHidden && entry.name.equals(expandedEntry) && expanded != null && expanded) {
							expandedEntry = null ;
							Toast.makeText(this, ResourceIds.nochild, Toast.LENGTH_SHORT).show() ;
						}
					}
					catch(Exception e) {
						Toast.makeText(this, ResourceIds.invalidzip, Toast.LENGTH_SHORT).show() ;
					}
				}
			}
		}
		adapter.notifyDataSetChanged() ;
	}

	/**
	 * Skips directories. Only level-0 calls record nested archives in entryObjects, so only
	 * archives directly inside the opened file become expandable.
	 */
	private void addZipEntries(ArrayList<FileEntry> result, ZipFile handle, int level, String entryName) {
		Enumeration<ZipArchiveEntry> enums = handle.getEntries() ;
		while(enums.hasMoreElements()) {
			ZipArchiveEntry entry = enums.nextElement() ;
			if (!entry.isDirectory()) {
				result.add(new FileEntry(entry.getName(), entry.getSize(), level + 1, entryName, entry.getGeneralPurposeBit().usesEncryption())) ;
				if (level == 0 && AppUtils.isArchiveExtension(AppUtils.getFileExtension(entry.getName()))) 
					entryObjects.put(entry.getName(), entry) ;
			}
		}
	}

	/**
	 * Same rules as addZipEntries, with the encrypted flag taken from the RAR entry.
	 */
	private void addRarEntries(ArrayList<FileEntry> result, RarFile handle, int level, String entryName) {
		for(RarEntry entry : handle.getEntries(null)) {
			if (!entry.isDirectory()) {
				result.add(new FileEntry(entry.getName(), entry.getSize(), level + 1, entryName, entry.isEncrypted())) ;
				if (level == 0 && AppUtils.isArchiveExtension(AppUtils.getFileExtension(entry.getName()))) 
					entryObjects.put(entry.getName(), entry) ;
			}
		}
	}

	/**
	 * Unlike the zip and rar variants, every listed item is added without a directory check, and
	 * the encrypted flag is always false.
	 */
	private void add7zEntries(ArrayList<FileEntry> result, Zip7Archive handle, int level, String entryName) {
		for (Zip7Entry entry : handle.getList()) {
			result.add(new FileEntry(entry.getName(), entry.getSize(), level + 1, entryName, false)) ;
			if (level == 0 && AppUtils.isArchiveExtension(AppUtils.getFileExtension(entry.getName()))) 
				entryObjects.put(entry.getName(), entry) ;
		}
	}

	/**
	 * Called from a background thread by the click listener. Lists the extracted nested archive
	 * parentFile at level 1, so its rows become level 2 with parentName as their parent, and
	 * closes the handle at once. An empty listing or any exception stores nothing, which
	 * rebuildVisible treats as no children.
	 */
	final void cacheChildren(String parentName, File parentFile) {
		try {
			ArrayList<FileEntry> target = new ArrayList<FileEntry>() ;
			closeHandle(openArchive(target, parentFile, 1, parentName)) ;
			if (target.size() == 0) return ;
			sortEntries(target) ;
			childEntries.put(parentName, target) ;
		}
		catch(Exception e) {
		}
	}

	/**
	 * Extracts archiveEntry, lists it and returns the position of targetEntry among its
	 * image-extension entries in sorted order. It returns null when extraction or opening fails,
	 * -1 when there are no entries or no images, and the number of images when targetEntry is null
	 * or absent. Example: sorted 01.jpg, notes.txt, 02.png gives 1 for "02.png" and 2 for null.
	 */
	final Integer indexOfImage(Object archiveEntry, String targetEntry) {
		File sourceFile = extractEntry(archiveEntry) ;
		if (sourceFile == null) return null ;
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>() ;
		try {
			closeHandle(openArchive(entries, sourceFile, 1, null)) ;
		}
		catch(Exception e) {
			return null ;
		}
		if (entries.size() == 0) return -1 ;
		sortEntries(entries) ;
		int index = 0 ;
		for(FileEntry entry : entries) {
			if (!AppUtils.isImageExtension(AppUtils.getFileExtension(entry.name))) continue ;
			if (entry.name.equals(targetEntry)) return index ;
			index ++ ;
		}
		return index > 0 ? index : -1 ;
	}

	/**
	 * Orders by AppUtils.compareNames; an exception thrown while sorting is swallowed.
	 */
	void sortEntries(ArrayList<FileEntry> entries) {
		try {
			Collections.sort(entries, new Comparator<FileEntry>() {
				@Override
				public int compare(FileEntry lhs, FileEntry rhs) {
					return AppUtils.compareNames(lhs.name, rhs.name) ;
				}
			});
		}
		catch(Exception e) {			
		}		
	}

	// reads this file's record from the reading history
	void restoreState() {
		// History is made of newline-separated records with tab-separated fields, the first field
		// being a path; a "v2:" or "v3:" prefix is stripped and marks the record as versioned.
		String history = MainActivity.lastFiles ;
		if (history != null && history.length() > 0) {
			String[] sections = history.split("\n") ;
			for(String section : sections) {
				String[] tokens ;
				boolean versioned ;
				if (section.startsWith("v2:") || section.startsWith("v3:")) {
					tokens = section.substring(3).split("\t") ;
					versioned = true ;
				}
				else {
					tokens = section.split("\t") ;
					versioned = false ;
				}
				File current = new File(tokens[0]) ;
				// Only the record for this exact file is used. It needs at least four fields, and
				// its second field must start with a number: "12/40" or "12:3" both parse to 12,
				// and anything else makes parseInt throw.
				if (file.equals(current)) {
					String entry = tokens[3] ;
					newFormat = versioned ;
					if (!versioned && tokens.length > 4) entry = tokens[4] ;
					int index = Integer.parseInt(tokens[1].split("/")[0].split(":")[0]) ;
				}
			}
		}
	}

	/**
	 * Only handles implementing FileSource or Closeable are closed. The field is cleared, so a second
	 * call does nothing.
	 */
	void closeArchive() {
		if (archiveHandle == null) return ;
		closeHandle(archiveHandle) ;
		archiveHandle = null ;
	}

	/**
	 * FileSource is tested before Closeable; null and other objects are ignored, and failures
	 * during close are swallowed.
	 */
	private void closeHandle(Object handle) {
		try {
			if (handle instanceof FileSource) ((FileSource)handle).close() ;
			else if (handle instanceof Closeable) ((Closeable)handle).close() ;
		}
		catch(IOException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy() ;
		// Releases the top-level handle that was kept open for extraction.
		closeArchive() ;
		if (adView != null) {
			adView.cancelPending() ;
			adView = null ;
		}
	}

	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/structure")) ;
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION) ;
		startActivity(intent) ;
	}

	@Override
	public void onPause() {
		super.onPause() ;
		// Clears bit 0x8000 and then sets it from the checkbox before saving, so the next onCreate
		// restores the same filter.
		MainActivity.optionFlags &= ~0x8000 ;
		if (allExtCheck.isChecked()) MainActivity.optionFlags |= 0x8000 ;
		MainActivity.savePreferences(this) ;
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume() ;
		try {
			// Orientation 4 selects sensor-driven orientation through AppUtils; any other value is
			// passed to setRequestedOrientation unchanged.
			if (MainActivity.orientation != 4) setRequestedOrientation(MainActivity.orientation) ;
			else AppUtils.setSensorOrientation(this) ;
			AppUtils.applyBrightnessValue(this.getWindow(), MainActivity.brightness) ;
		}
		catch(Exception e) {
			// Errors here are sent as an error report, and the activity carries on.
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title) ;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The banner runs only while the window has focus; losing focus cancels it.
		if (hasFocus) startAd() ;
		else if (adView != null) { adView.cancelPending() ; adView = null ; }
	}

	public void startAd() {
		// Any running banner is cancelled before it is replaced, so at most one is pending; a
		// banner is shown only when adMode is 1.
		if (adView != null) adView.cancelPending() ;
		if (MainActivity.adMode == 1) {
			adView = AdBanner.getInstanceForHeight(adBox, this) ;
			adView.refreshAndRun() ;
		}
	}

	/**
	 * One list row: level 0 is the archive itself, 1 an entry of it, and 2 an entry inside a
	 * nested archive, in which case parentName is that nested archive's entry name.
	 */
	class FileEntry {
		String name ;
		long size ;
		int level = 1 ;
		String parentName ;
		boolean encrypted ;

		FileEntry(String nm, long sz, int lv, String pn, boolean enc) {
			name = nm ;
			size = sz ;
			level = lv ;
			parentName = pn ;
			encrypted = enc ;
		}

		public String toString() {
			return name ;
		}
	}

	/**
	 * Cached row views; entry is set on each getView call so the click listener can read the row's
	 * FileEntry from the view tag.
	 */
	class ViewHolder {
		ViewHolder(ImageView si, View sv, ImageView ii, TextView it, TextView im) { 
			indentView = si ; 
			spacerView = sv ;
			iconView = ii ;
			nameView = it ; 
			sizeView = im ; 
		}
		FileEntry entry ;
		ImageView indentView ;
		View spacerView ;
		ImageView iconView ;
		TextView nameView ;
		TextView sizeView ;
	}

	/**
	 * Backed directly by visibleEntries, so rebuildVisible needs only notifyDataSetChanged. Both
	 * fold icons are decoded once per adapter.
	 */
	public class EntryAdapter extends ArrayAdapter<FileEntry> {
		LayoutInflater inflater;
		android.graphics.Bitmap collapsedIcon;
		android.graphics.Bitmap expandedIcon;

		public EntryAdapter() {
			super(StructureActivity.this, LayoutIds.structure_row, visibleEntries);
			inflater = LayoutInflater.from(StructureActivity.this) ;
			collapsedIcon = android.graphics.BitmapFactory.decodeResource(StructureActivity.this.getResources(), DrawableIds.collaps2);
			expandedIcon = BitmapFactory.decodeResource(StructureActivity.this.getResources(), DrawableIds.expand2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows reuse the ViewHolder stored as their tag; new rows are inflated
				// and tagged.
				View v = convertView;
				ImageView indentView;
				View spacerView ;
				ImageView iconView ;
				TextView nameView ;
				TextView sizeView ;
				ViewHolder vi ;
				if (v == null) {
					v = inflater.inflate(LayoutIds.structure_row, null);
					indentView = (ImageView)v.findViewById(ViewIds.space1) ;
					spacerView = v.findViewById(ViewIds.space2) ;
					iconView = (ImageView)v.findViewById(ViewIds.icon) ;
					nameView = (TextView)v.findViewById(ViewIds.label) ;
					sizeView = (TextView)v.findViewById(ViewIds.label2) ;
					vi = new ViewHolder(indentView, spacerView, iconView, nameView, sizeView) ;
					v.setTag(vi) ;
				}
				else {
					vi = (ViewHolder)v.getTag() ;
					indentView = vi.indentView ;
					spacerView = vi.spacerView ;
					iconView = vi.iconView ;
					nameView = vi.nameView ;
					sizeView = vi.sizeView ;
				}
				// When bits 8 to 15 of themeFlags equal 1, rows use the alternate selector, black
				// text and the black icon set.
				if ((MainActivity.themeFlags & 0xff00) == 0x100) v.setBackgroundResource(DrawableIds.dialog_list_selector_w) ;
				else v.setBackgroundResource(DrawableIds.dialog_list_selector) ;
				FileEntry item = visibleEntries.get(position) ;
				if (item == null) return v ;
				vi.entry = item ;
				BackupUtils.applyEllipsize(nameView, false) ;
				nameView.setText(item.name) ;
				sizeView.setText(AppUtils.formatFileSize(item.size)) ;
				setIconFor(iconView, item.name) ;
				int color, alpha ;
				// Deeper rows are dimmer: alpha 255 at level 0, 191 at level 1 and 153 at level 2.
				if (item.level == 0) {
					indentView.setVisibility(View.GONE) ;
					spacerView.setVisibility(View.GONE) ;
					color = 0xffffffff ;
					alpha = 255 ;
				}
				else if (item.level == 1) {
					spacerView.setVisibility(View.GONE) ;
					int type = MainActivity.fileType(item.name) ;
					// Only level-1 type-4 rows show the fold icon. Other level-1 rows keep the
					// slot INVISIBLE rather than GONE, so their names stay aligned.
					if (type == 4) {
						indentView.setVisibility(View.VISIBLE) ;
						Boolean expanded = expandedState.get(item.name) ;
						if (expanded == null || !expanded) indentView.setImageBitmap(collapsedIcon) ;
						else indentView.setImageBitmap(expandedIcon) ;
					}
					else indentView.setVisibility(View.INVISIBLE) ;
					color = 0xbfffffff ;
					alpha = 191 ;
				}
				else {
					indentView.setVisibility(View.INVISIBLE) ;
					// Level-2 rows show the spacer as an extra indent.
					spacerView.setVisibility(View.VISIBLE) ;
					color = 0x99ffffff ;
					alpha = 153 ;
				}
				if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
					// Keeps the alpha and turns the colour black, e.g. 0xbfffffff becomes
					// 0xbf000000 at level 1.
					color &= 0xff000000 ;
					nameView.setTextColor(color) ;
					sizeView.setTextColor(color) ;
				}
				else {
					color &= ~0 ;
					nameView.setTextColor(color) ;
					sizeView.setTextColor(color) ;
				}
				iconView.setImageAlpha(alpha) ;
				return v ;
		}
	}

	/**
	 * The first matching test wins, in this order: archive, pdf, text, epub, image, then the
	 * unknown icon.
	 */
	void setIconFor(ImageView iconView, String fileName) {
		String ext = AppUtils.getFileExtension(fileName) ;
		if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
			if (AppUtils.isArchiveExtension(ext)) iconView.setImageBitmap(IconCache2.getIconZipBlack(this)) ;
			else if ("pdf".equals(ext)) iconView.setImageBitmap(IconCache2.getIconPdfBlack(this)) ;
			else if (AppUtils.isTextExtension(ext)) iconView.setImageBitmap(IconCache2.getIconTextBlack(this)) ;
			else if ("epub".equals(ext)) iconView.setImageBitmap(IconCache2.getIconEpubBlack(this)) ;
			else if (AppUtils.isImageExtension(ext)) iconView.setImageBitmap(IconCache2.getIconImageBlack(this)) ;
			else iconView.setImageBitmap(IconCache2.getIconUnknownBlack(this)) ;			
		}
		else {
			if (AppUtils.isArchiveExtension(ext)) iconView.setImageBitmap(IconCache.getIconZip(this)) ;
			else if ("pdf".equals(ext)) iconView.setImageBitmap(IconCache.getIconPdf(this)) ;
			else if (AppUtils.isTextExtension(ext)) iconView.setImageBitmap(IconCache.getIconText(this)) ;
			else if ("epub".equals(ext)) iconView.setImageBitmap(IconCache.getIconEpub(this)) ;
			else if (AppUtils.isImageExtension(ext)) iconView.setImageBitmap(IconCache.getIconImage(this)) ;
			else iconView.setImageBitmap(IconCache.getIconUkn(this)) ;
		}
	}

	/**
	 * Copies a nested-archive entry to a cache file and returns that file. It returns null for a
	 * null or unknown entry and on any failure, deleting a partial file. Reading goes through
	 * archiveHandle cast to the entry's format, so the entry must come from entryObjects of the
	 * archive open in this activity. Zip and rar entries are extracted again only when the cached
	 * file is missing or its size differs; the 7z path extracts every time.
	 */
	File extractEntry(Object entry) {
		File resultFile = null ;
		try {
			if (entry instanceof ZipArchiveEntry) {
				ZipArchiveEntry zipEntry = (ZipArchiveEntry)entry ;
				File file2 = resultFile = AppUtils.getCacheFile(file, zipEntry.getName(), StructureActivity.this) ;
				if (!file2.exists() || file2.length() != zipEntry.getSize()) {
					OutputStream fos = new FileOutputStream(file2) ;
					InputStream is = null ;
					try {
						is = ((ZipFile)archiveHandle).getInputStream(zipEntry) ;
						IOUtils.copy(is, fos, 512 * 1024) ;
						// The streams are closed here after the copy and again in finally, where
						// close errors are ignored.
						fos.flush(); fos.close() ; is.close() ;
					}
					finally {
						closeHandle(fos) ; closeHandle(is) ;
					}
				}
				return resultFile ;
			}
			else if (entry instanceof RarEntry) {
				RarEntry rarEntry = (RarEntry)entry ;
				File file2 = resultFile = AppUtils.getCacheFile(file, rarEntry.getName(), StructureActivity.this) ;
				if (file2.exists()) {
					// A cache path that is not a regular file or has the wrong size is deleted
					// before extracting again.
					if (!file2.isFile() || file2.length() != rarEntry.getSize()) {
						AppUtils.deleteRecursively(file2) ;
						((RarFile)archiveHandle).extract(rarEntry.getName(), file2, null) ;
					}
				}
				else {
					((RarFile)archiveHandle).extract(rarEntry.getName(), file2, null) ;
				}
				return resultFile ;
			}
			else if (entry instanceof Zip7Entry) {
				Zip7Entry zEntry = (Zip7Entry)entry ;
				Zip7Archive handle = (Zip7Archive)archiveHandle ;
				resultFile = handle.getFile(zEntry, this) ;
				handle.extractAll(this, Collections.singletonList(zEntry), null) ;
				return resultFile ;
			}
		}
		catch(Exception e) {
			if (resultFile != null && resultFile.exists()) 
				resultFile.delete() ;
		}
		return null ;
	}
}
