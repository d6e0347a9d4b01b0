/*
 * Callback that takes a progress value and a total number of steps.
 */
package my.dorvitra.tiff;

public interface IProgressListener {
	void reportProgress(long what, long userTotalSteps);
}
