/*
 * Comparator for sorting scanned font files; compare casts both arguments to File, so any other
 * element type throws ClassCastException.
 */
package my.adbanner;

import java.io.File;
import java.util.Comparator;

// Orders files newest first, then by name.
class FileDateComparator implements Comparator {

	final FontSetupActivity owner;

	public int compareByModifiedTime(File f1, File f2) {

		// Times are read crosswise, so f1 at 100 and f2 at 200 gives 1 and f1 sorts after the
		// newer f2; equal times fall back to case-sensitive name order.
		long date1 = f2.lastModified();
		long date2 = f1.lastModified();

		if (date1 > date2)
			return 1;
		else if (date2 > date1)
			return -1;
		else
			return f1.getName().compareTo(f2.getName());
	}

	FileDateComparator(FontSetupActivity owner) {
		this.owner = owner;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		File f1 = (File) obj1;
		File f2 = (File) obj2;
		return compareByModifiedTime(f1, f2);
	}
}
