/*
 * Runs on the UI thread with FileLoader's count. A positive count starts PathUtil.openFile with a
 * result slot that RetryCallback reads later; zero calls the loader's done.
 */
package my.adbanner;

class LoadCallback implements Runnable {
		final FileLoader loader;
		private final int count;

		LoadCallback(FileLoader loader, int count) {
			this.loader = loader;
			this.count = count;
		}

		@Override public void run() {
			if (count > 0) {
				final int[] result = new int[1];
				// checkFirst presets the slot to MODE_SILENT before opening.
				if (loader.checkFirst) {
					result[0] = PathUtil.MODE_SILENT;
				}
				PathUtil.openFile(loader.activity, loader.cloudFile, loader.file, result,
						new RetryCallback(this, result), false);
			} else {
				loader.done.run();
			}
		}
	}
