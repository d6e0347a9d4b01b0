/*
 * Supplies a comparator and a filter for directory listings, both reading static settings from
 * MainActivity on each call: the low byte of sortOrder2 picks the sort order, and bits of
 * fileFilter2 pick which entries pass. The comparator first separates files from directories, then
 * hands off to compareFiles or to an extension comparison. The filter checks directories first,
 * then each enabled file-type bit in turn.
 */
package my.adbanner;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;

public abstract class FileSortFilter
{
	/**
	 * Orders 1 and 7 sort by name descending. Orders 2 and 3 sort by modification time ascending
	 * and descending, and 4 and 5 by size ascending and descending, with ties falling back to name
	 * in the same direction. Every other value sorts by name ascending.
	 */
	private static int compareFiles(int order, File f1, File f2)
	{
		if (order == 1 || order == 7)
			return AppUtils.compareNames(f2.getName(), f1.getName());
		else if (order == 2)
			return AppUtils.compareLongThenString(f1.lastModified(), f2.lastModified(), f1.getName(), f2.getName());
		else if (order == 3)
			return AppUtils.compareLongThenString(f2.lastModified(), f1.lastModified(), f2.getName(), f1.getName());
		else if (order == 4)
			return AppUtils.compareLongThenString(f1.length(), f2.length(), f1.getName(), f2.getName());
		else if (order == 5)
			return AppUtils.compareLongThenString(f2.length(), f1.length(), f2.getName(), f1.getName());
		else return  AppUtils.compareNames(f1.getName(), f2.getName());
	}

	/*** comparator for sorting files in a directory by the current sort order */
	static Comparator fileComparator()
	{
		return new Comparator<File> ()
		{
			public int compareEntries(File f1, File f2)
			{
				// Only the low byte of sortOrder2 selects the order, e.g. 0x10A gives 10.
				int infoNavOrder = MainActivity.sortOrder2&0xff;
				boolean d1 = f1.isDirectory(), d2 = f2.isDirectory();
				// directories go after files, except for orders 6, 7 and above 9
				if (d1 && !d2) return infoNavOrder == 6 ||
					infoNavOrder == 7 ||
					infoNavOrder > 9 ?
				-1 : 1;
				if (d2 && !d1)
					return infoNavOrder == 6 ||
					infoNavOrder == 7 ||
					infoNavOrder > 9 ?
				1 : -1;
				// Two directories never use extension order: the order is reduced mod 8, so 8
				// becomes 0 (name ascending) and 10 becomes 2 (oldest first).
				if (d1 && d2) return compareFiles(infoNavOrder%8, f1, f2);
				// type extension compare for 8 and 14, and decrease for 9 and 15
				if (infoNavOrder==8 ||
					infoNavOrder==14)
				{
					String ext1 = AppUtils.getFileExtension(f1.getName());
					String ext2 = AppUtils.getFileExtension(f2.getName());
					int ds = ext1.compareTo(ext2);
					if (ds == 0)
						return AppUtils.compareNames(f1.getName(), f2.getName());
					else return ds;
				}
				else if (infoNavOrder==9 ||
					infoNavOrder==15)
				{
					String ext1 = AppUtils.getFileExtension(f1.getName());
					String ext2 = AppUtils.getFileExtension(f2.getName());
					int ds = ext2.compareTo(ext1);
					if (ds == 0)
						return AppUtils.compareNames(f2.getName(), f1.getName());
					else return ds;
				}
				else return compareFiles(infoNavOrder%8, f1, f2);
			}

			@Override
			public int compare(File o1, File o2)
			{
				return compareEntries(o1, o2);
			}
		};
	}

	/***  filter for the file list: accepts directories and the enabled file types */
	static FileFilter fileFilter()
	{
		return new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory())
				{
					// Bit 0x200000 also admits directories whose names start with a dot.
					if ((MainActivity.fileFilter2&0x200000)!=0)
						return true;
					// filtering hidden directory
					return ! f.getName().startsWith(".");
				}
				String ext = AppUtils.getFileExtension(f.getName());
				if ((MainActivity.fileFilter2&1)!=0 && AppUtils.isTextExtension(ext))
					return true;
				if ((MainActivity.fileFilter2&2)!=0 && AppUtils.isImageExtension(ext))
					return true;
				if ((MainActivity.fileFilter2&4)!=0 && AppUtils.isArchiveExtension(ext))
					return true;
				if ((MainActivity.fileFilter2&8)!=0 && "pdf".equals(ext))
					return true;
				if ((MainActivity.fileFilter2&0x20)!=0 && "epub".equals(ext))
					return true;
				if ((MainActivity.fileFilter2&0x10)!=0 && AppUtils.isAudioExtension(ext))
					return true;
				// other files: accept those not supported as document or audio
				if ((MainActivity.fileFilter2&0x100000)!=0)
					return !AppUtils.isSupportedDocument(ext)
						&& !AppUtils.isAudioExtension(ext);
				// Reached only when bit 0x100000 is clear and no enabled type matched.
				return false;
			}
		};
	}
}
