package my.adbanner;

import app.jaltetia.BookContent;
import app.jaltetia.CloudFile;
import app.jaltetia.DocumentEntry;
import app.jaltetia.EntryFilter;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the image files that sit beside an image, in the order the file list shows them, so a
 * window of read pages can be marked around it.
 */
public abstract class ArchiveUtils {

	/**
	 * Fills list with the images of file's folder (hidden ones left out when skipHidden) in the
	 * file list's sort order and returns file's index in it; when file is not among them, the
	 * saved index is returned, kept within the list.
	 */
	static int collectSiblings(File file, List list, boolean skipHidden, int savedIndex, Context context) {
		File dir = file.getParentFile();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			ArrayList<File> images = new ArrayList<File>();
			for (File f : files) {
				if (f.isDirectory() || (skipHidden && f.isHidden())) continue;
				if (AppUtils.isImageFileName(f.getName())) images.add(f);
			}
			Collections.sort(images, FileSortFilter.fileComparator());
			list.addAll(images);
		}
		int index = list.indexOf(file);
		if (index >= 0) return index;
		return Math.max(0, Math.min(savedIndex, list.size() - 1));
	}

	/** The same for a file on USB storage, listed through the storage's documents. */
	static int collectUsbSiblings(File file, List list) {
		final File dir = file.getParentFile();
		DocumentEntry folder = dir == null ? null : BookContent.findDocument(dir, true);
		if (folder != null) {
			List entries = folder.listFiltered(new EntryFilter() {
				@Override
				public boolean accept(String name, boolean readable, boolean isFile) {
					return isFile && AppUtils.isImageFileName(name);
				}
			});
			ArrayList<File> images = new ArrayList<File>();
			for (Object o : entries) {
				String path = ((CloudFile) o).getAbsolutePath();
				images.add(new File(dir, path.substring(path.lastIndexOf('/') + 1)));
			}
			Collections.sort(images, FileSortFilter.fileComparator());
			list.addAll(images);
			folder.close();
		}
		return Math.max(0, list.indexOf(file));
	}
}
