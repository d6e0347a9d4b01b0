/*
 * Holds one jump target (index, offset, text); when its dialog appears it refreshes the menu
 * buttons and starts JumpInitTask in the background, which later dismisses that same dialog.
 */
package my.adbanner;

import android.content.DialogInterface;

class JumpShowListener implements DialogInterface.OnShowListener {

    final TextRecycleViewActivity activity;
    final int index;
    final int offset;
    final String text;

    JumpShowListener(TextRecycleViewActivity acti, int idx, int off, String txt) {
        activity = acti;
        index = idx;
        offset = off;
        text = txt;
    }

    @Override
    public void onShow(DialogInterface dia) {
        activity.updateMenuButtons();
        AppUtils.runInBackground(new JumpInitTask(this, dia), activity);
    }
}
