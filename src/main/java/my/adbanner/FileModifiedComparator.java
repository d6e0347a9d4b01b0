/*
 * Sorts scanned font files before they are listed in the custom font picker.
 */
package my.adbanner;

import java.io.File;
import java.util.Comparator;

// Orders files newest first, then by name.
class FileModifiedComparator implements Comparator {
	final FontSetupActivity3 owner;

	FileModifiedComparator(FontSetupActivity3 owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareByModified((File) arg0, (File) arg1);
	}

	public int compareByModified(File file1, File file2) {
		final long v2 = file2.lastModified();
		final long v1 = file1.lastModified();
		// For times file1=100 and file2=200, this returns 1, so file1 sorts after the newer file2.
		// Equal times fall back to ascending names.
		if (v2 > v1)
			return 1;
		else if (v1 > v2)
			return -1;
		return file1.getName().compareTo(file2.getName());
	}
}
