/*
 * Sorts CloudFile entries so deeper paths come first, counting the "/"-separated pieces of
 * getAbsolutePath(). For example, /a/b/c (4 pieces) comes before /a/b (3 pieces). The Object
 * overload casts its arguments, so a non-CloudFile element throws ClassCastException.
 */
package my.adbanner;

import app.jaltetia.CloudFile;

import java.util.Comparator;

class PathDepthComparator implements Comparator {
	public int compare(CloudFile a, CloudFile b) { // deeper i.e. the longer, the earlier
		int alen = a.getAbsolutePath().split("/").length;
		int blen = b.getAbsolutePath().split("/").length;
		return blen - alen;
	}
	@Override
	public int compare(Object a, Object b) {
		CloudFile src1 = (CloudFile)a;
		CloudFile src2 = (CloudFile)b;
		return compare(src1, src2);
	}
	final UsbStorageHelper outer;
	PathDepthComparator(UsbStorageHelper o) {
		outer = o;
	}
}
