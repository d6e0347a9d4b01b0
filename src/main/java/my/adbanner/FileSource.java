/*
 * Declares a source that returns a file as a String and can be closed.
 */
package my.adbanner;

public interface FileSource
{
	public String getFile();
	public void close();
}
