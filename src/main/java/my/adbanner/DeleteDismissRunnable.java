package my.adbanner;

/**
 * Closes the waiting dialog of a DeleteDialogRunnable; posted to the UI thread.
 */
class DeleteDismissRunnable implements Runnable {
  final DeleteDialogRunnable runnable;

  DeleteDismissRunnable(DeleteDialogRunnable aDeleteRunnable) {
    runnable = aDeleteRunnable;
  }

  @Override
  public void run() {
    AppUtils.dismissQuietly(runnable.dialog);
  }
}
