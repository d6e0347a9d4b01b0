/*
 * Posted to the UI thread by InitListener when loading TTS languages throws; it shows a short
 * init-error toast.
 */
package my.adbanner;

import android.widget.Toast;
import app.resources.ResourceIds;

class ErrorToast implements Runnable {

    final InitListener listener;
    final Exception error;

    ErrorToast(InitListener listener, Exception e) {
        this.listener = listener;
        error = e;
    }

    @Override
    public void run() {
        Toast.makeText(listener.initializer.hostActivity, ResourceIds.tts_initerror, 0).show();
        // The report body holds the tts field's string form, then a newline and the exception's
        // stack trace.
        AppUtils.sendErrorReport(listener.initializer.hostActivity, "tts=" + listener.initializer.tts + "\n" + AppUtils.stackTraceToString(error), ResourceIds.errormail_title);
    }
}
