/*
 * Unchecked exception for a file that can't be opened; getFileName returns the bare name, without
 * the message prefix.
 */
package my.dorvitra.tiff;

public 	class CantOpenFileException extends RuntimeException {
	
	private String fileName;
	
	public CantOpenFileException(String what) {
		super("Can't open file "+what);
		fileName = what;
	}

	public String getFileName() {
		return fileName;
	}
	
}
