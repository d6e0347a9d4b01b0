/*
 * Holds one archive file's name, its archive index, its size and an encryption flag.
 */
package my.dorvitra.z7;

public class Zip7Entry {
	
	private String name;
	/**
	 * Folders are counted too, so this index matches the entry order that extractAll walks.
	 */
	private int index;
	private long size;
	private int enc;
	public Zip7Entry(){}
	public Zip7Entry(String name, int index, long size, int enc) {
		super();
		this.name = name;
		this.index = index;
		this.size = size;
		this.enc = enc;
	}
	public int getIndex() {
		return index;
	}
	public String getName() {
		return name;
	}
	public long getSize() {
		return size;
	}
	/**
	 * list7z passes 0 here.
	 */
	public int isEncrypted() {
		return enc;
	}
	public String toString() {
		return name+"["+size+"]"+enc;
	}
}
