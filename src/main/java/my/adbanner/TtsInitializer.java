/*
 * Holds the context and callbacks for one TTS start-up. run creates the TextToSpeech engine with
 * an InitListener bound to this object, and that listener reads tts, listener, onComplete and both
 * activities from here.
 */
package my.adbanner;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

class TtsInitializer implements Runnable {

    final TextRecycleViewActivity activity;
    final Activity hostActivity;
    final TtsSettingsDialog.ListLoadListener listener;
    final Runnable onComplete;
    TextToSpeech tts;

    TtsInitializer(TextRecycleViewActivity act, Activity act1, TtsSettingsDialog.ListLoadListener list, Runnable onDismiss) {
        activity = act;
        hostActivity = act1;
        listener = list;
        onComplete = onDismiss;
    }

    public void run() {
        tts = new TextToSpeech(activity.getApplicationContext(), new InitListener(this));
    }
}
