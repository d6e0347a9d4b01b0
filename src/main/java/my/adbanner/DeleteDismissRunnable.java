package my.adbanner;

/**
 * Closes the waiting dialog of a DeleteRunnable; posted to the UI thread.
 */
class DeleteDismissRunnable implements Runnable {
  final DeleteRunnable runnable;

  DeleteDismissRunnable(DeleteRunnable aDeleteRunnable) {
    runnable = aDeleteRunnable;
  }

  @Override
  public void run() {
    AppUtils.dismissQuietly(runnable.dialog);
  }
}
