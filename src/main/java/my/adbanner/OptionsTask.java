/*
 * When its dialog appears, starts LoadListTask in the background with this listener and the
 * dialog. LoadListTask closes the dialog, and withAccounts is passed on to collectAccounts.
 */
package my.adbanner;

import android.content.DialogInterface;

class OptionsTask implements DialogInterface.OnShowListener {

    @Override
    public void onShow(DialogInterface dialog) {
        AppUtils.runInBackground(new LoadListTask(this, dialog), activity);
    }

    OptionsTask(MainActivity activity, boolean withAccounts) {
        this.activity = activity;
        this.withAccounts = withAccounts;
    }

    final MainActivity activity;
    final boolean withAccounts;
}
