/*
 * Models the rows of a file list as entries that each expose a title, a key, a backing File and an
 * integer type. The five implementations differ in which fields take part in equality:
 * DefaultEntry compares key and file, PlainFileEntry and FolderEntry compare file and title,
 * ObjectEntry compares file only, and HeaderEntry compares key only. Each hashCode hashes a subset
 * of the fields its equals compares, so equal entries always hash alike and entries can serve as
 * set or map keys.
 */
package my.adbanner;

import app.jaltetia.CloudFile;

import java.io.File;

public interface FileEntry {

	CharSequence getTitle();

	String getKey();

	File get();

	int getType();

	/**
	 * General-purpose entry whose type is chosen by the caller; the three-argument constructor
	 * leaves type at 1 and extra null.
	 */
	public class DefaultEntry implements FileEntry {
		File file;
		String title;
		String key;
		String extra;
		int type = 1;

		public DefaultEntry(File file, String title, String key) {
			this.file = file;
			this.title = title;
			this.key = key;
		}

		public DefaultEntry(File file, String title, String key, int type,
				String extra) {
			this.file = file;
			this.title = title;
			this.key = key;
			this.type = type;
			this.extra = extra;
		}

		public CharSequence getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			DefaultEntry other = (DefaultEntry) obj;
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			if (file == null) {
				if (other.file != null) {
					return false;
				}
			} else if (!file.equals(other.file)) {
				return false;
			}

			return true;
		}

		public File get() {
			return file;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Entry for a plain file; its type is fixed at 101 whatever file it holds.
	 */
	public class PlainFileEntry implements FileEntry {
		File file;
		String key;
		CharSequence title;

		public PlainFileEntry(File file, CharSequence title, String key) {
			this.file = file;
			this.title = title;
			this.key = key;
		}

		public CharSequence getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Hashes the file alone while equals also checks the title, so two entries for the same
		 * file with different titles share a hash but stay unequal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			PlainFileEntry other = (PlainFileEntry) obj;
			if (file == null) {
				if (other.file != null) {
					return false;
				}
			} else if (!file.equals(other.file)) {
				return false;
			}
			if (title == null) {
				if (other.title != null) {
					return false;
				}
			} else if (!title.equals(other.title)) {
				return false;
			}

			return true;
		}

		public File get() {
			return file;
		}

		public int getType() {
			return 101;
		}
	}

	/**
	 * Entry for a folder; its type is fixed at 100, with the same file-and-title equality as
	 * PlainFileEntry.
	 */
	public class FolderEntry implements FileEntry {
		File file;
		CharSequence title;
		String key;

		public FolderEntry(File file, CharSequence title, String key) {
			this.file = file;
			this.title = title;
			this.key = key;
		}

		public CharSequence getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			FolderEntry other = (FolderEntry) obj;
			if (file == null) {
				if (other.file != null) {
					return false;
				}
			} else if (!file.equals(other.file)) {
				return false;
			}
			if (title == null) {
				if (other.title != null) {
					return false;
				}
			} else if (!title.equals(other.title)) {
				return false;
			}

			return true;
		}

		public File get() {
			return file;
		}

		@Override
		public int getType() {
			return 100;
		}
	}

	/**
	 * Entry wrapping a cloud or local object; each constructor keeps the "-%" default title when
	 * it is given a null title.
	 */
	public class ObjectEntry implements FileEntry {
		File file;
		CharSequence title = "-%";
		Object source;
		int type;
		int state = 0;
		boolean remote;

		/**
		 * Cloud entry: the CloudFile is kept as source and type is 100, the same value FolderEntry
		 * reports.
		 */
		public ObjectEntry(CloudFile source, File file, CharSequence title) {
			this.file = file;
			this.source = source;
			type = 100;
			if (title != null)
				this.title = title;
		}

		/**
		 * Local entry: the file itself becomes the source and type is 0.
		 */
		public ObjectEntry(File file, CharSequence title) {
			type = 0;
			this.file = file;
			this.source = file;
			if (title != null)
				this.title = title;
		}

		/**
		 * Local entry with a remote flag; source is left null here, so getSource returns null, and
		 * the flag only changes the key.
		 */
		public ObjectEntry(File file, CharSequence title, boolean remote) {
			type = 0;
			this.file = file;
			if (title != null)
				this.title = title;
			this.remote = remote;
		}

		public Object getSource() {
			return source;
		}

		public CharSequence getTitle() {
			return title;
		}

		/**
		 * Key is "I" for remote entries and "T" otherwise; entries built by the first two
		 * constructors always have remote false.
		 */
		public String getKey() {
			return remote ? "I" : "T";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}

		/**
		 * Only the file is compared, so entries with different titles, sources or types but the
		 * same file are equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			ObjectEntry other = (ObjectEntry) obj;
			if (file == null) {
				if (other.file != null) {
					return false;
				}
			} else if (!file.equals(other.file)) {
				return false;
			}

			return true;
		}

		public File get() {
			return file;
		}

		public int getType() {
			return type;
		}
	}

	/**
	 * Section header with no file: get returns null, the flags argument becomes the type, and
	 * identity rests on the key alone.
	 */
	public class HeaderEntry implements FileEntry {
		private String key;
		private String title;
		private int type;

		public HeaderEntry(String key, String title, int flags) {
			this.key = key;
			this.title = title;
			type = flags;
		}

		public CharSequence getTitle() {
			return title;
		}

		public String getKey() {
			return key;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			HeaderEntry other = (HeaderEntry) obj;
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			return true;
		}

		public File get() {
			return null;
		}

		public int getType() {
			return type;
		}
	}
}
