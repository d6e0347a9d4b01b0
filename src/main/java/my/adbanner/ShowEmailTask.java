/*
 * Background half of the pair that SignInDialogListener starts: it hands the signed-in account's
 * email to MainActivity.fetchDriveToken.
 */
package my.adbanner;

class ShowEmailTask implements Runnable {

    final SignInDialogListener listener;

    @Override
    public void run() {
        SignInDialogListener reference = listener;
        MainActivity activity = reference.successListener.activity;
        String email = reference.account.getEmail();
        MainActivity.fetchDriveToken(activity, email);
    }

    ShowEmailTask(SignInDialogListener signInDialogListener) {
        listener = signInDialogListener;
    }
}
