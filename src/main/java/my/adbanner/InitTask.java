/*
 * Background step started by TextLoadShowListener once the loading dialog is shown: it initialises
 * the activity's document, loads embedded fonts, sets the start position, loads the text and then
 * dismisses the dialog.
 */
package my.adbanner;

import android.content.DialogInterface;

class InitTask implements Runnable {

    final TextLoadShowListener listener;
    final DialogInterface dialog;

    InitTask(TextLoadShowListener l, DialogInterface dia) {
        listener = l;
        dialog = dia;
    }

    @Override
    public void run() {
        try {
            listener.activity.document.init();
        } catch (Exception unused) {
            // If init throws, the dialog is dismissed and no position is loaded.
            AppUtils.dismissQuietly(dialog);
            return;
        }
        listener.activity.loadEmbedFonts(true, listener.activity.isEmbedTypeface());
        boolean fromStart = listener.fromStart;
        // From the start: index 0, slide page 0, position marked changed, and TTS continuation
        // stopped only in TTS mode; otherwise startIndex is -1 and loadAtOffset receives offset
        // -1.
        if(fromStart) {
            listener.activity.startIndex = 0;
            listener.activity.positionChanged = true;
            if(listener.activity.ttsMode) listener.activity.ttsContinue = false;
            listener.activity.slidePage = 0;
        } else {
            listener.activity.startIndex = -1;
        }
        listener.activity.loadAtOffset(fromStart ? 0 : -1, null);
        AppUtils.dismissQuietly(dialog);
    }
}
