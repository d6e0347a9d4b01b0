/*
 * Runs on the UI thread after DeleteWithMapRunnable finishes and closes the waiting dialog that
 * the runnable was given.
 */
package my.adbanner;

class DeleteWithMapDismissRunnable implements Runnable {
  final DeleteWithMapRunnable runnable;

  DeleteWithMapDismissRunnable(DeleteWithMapRunnable aDeleteWithMapRunnable) {
    runnable = aDeleteWithMapRunnable;
  }

  @Override
  public void run() {
    AppUtils.dismissQuietly(runnable.dialog);
  }
}
