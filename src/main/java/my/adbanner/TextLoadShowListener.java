/*
 * When the loading dialog is shown, it refreshes the menu buttons and starts InitTask in the
 * background; fromStart tells InitTask whether to reset the reading position to the beginning.
 */
package my.adbanner;

import android.content.DialogInterface;

class TextLoadShowListener implements DialogInterface.OnShowListener {

    final TextRecycleViewActivity activity;
    final boolean fromStart;

    TextLoadShowListener(TextRecycleViewActivity acti, boolean fromHead) {
        activity = acti;
        fromStart = fromHead;
    }

    @Override
    public void onShow(DialogInterface dia) {
        activity.updateMenuButtons();
        AppUtils.runInBackground(new InitTask(this, dia), activity);
    }
}
