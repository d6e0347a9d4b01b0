/*
 * Background step started by JumpShowListener: it initialises the document, loads embedded fonts,
 * then loads the listener's index, offset and text before dismissing the progress dialog.
 */
package my.adbanner;

import android.content.DialogInterface;
import android.util.Log;

class JumpInitTask implements Runnable {

    final JumpShowListener listener;
    final DialogInterface dialog;

    JumpInitTask(JumpShowListener l, DialogInterface dia) {
        listener = l;
        dialog = dia;
    }

    @Override
    public void run() {
        try {
            listener.activity.document.init();
        } catch (Exception e) {
            // On init failure the error is logged and the dialog is dismissed.
            Log.e("JumpInitTask", "Document init failed", e);
            AppUtils.dismissQuietly(dialog);
            return;
        }
        listener.activity.loadEmbedFonts(true, listener.activity.isEmbedTypeface());
        listener.activity.positionChanged = true;
        listener.activity.startIndex = listener.index;
        // The jump text goes along with the offset, where InitTask passes null.
        listener.activity.loadAtOffset(listener.offset, listener.text);
        AppUtils.dismissQuietly(dialog);
    }
}
