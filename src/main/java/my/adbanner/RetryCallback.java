/*
 * Runs after PathUtil.openFile and reads the shared result slot. STATE_DONE runs the loader's
 * done; otherwise, for a CloudFile whose kind equals STATUS_OK combined with FLAG_IIS_NOT_FOUND,
 * it opens by the file's extension.
 */
package my.adbanner;

import app.jaltetia.DavConstants;

class RetryCallback implements Runnable {
			private final LoadCallback callback;
			private final int[] result;

			RetryCallback(LoadCallback callback, int[] result) {
				this.callback = callback;
				this.result = result;
			}

			@Override public void run() {
				if (result[0] == PathUtil.STATE_DONE) {
					callback.loader.done.run();
				} else if (callback.loader.cloudFile.getKind() == (DavConstants.STATUS_OK | DavConstants.FLAG_IIS_NOT_FOUND)) {
					PathUtil.openFile(callback.loader.activity, AppUtils.getFileExtension(callback.loader.cloudFile.getValue2()));
				}
			}
		}
