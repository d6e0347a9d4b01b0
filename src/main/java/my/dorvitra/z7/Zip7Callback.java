/*
 * Extraction events: onStart first, then onProgress for each written entry, then onSucceed or
 * onError.
 */
package my.dorvitra.z7;

public interface Zip7Callback {

	void onStart();
	
	void onProgress(String file, long total);

	void onSucceed();
	void onError(int idx, String file);

}
