/*
 * Receives the TextToSpeech init status for one TtsInitializer. On success it waits for the engine
 * field, loads its languages, posts ReadyCallback only when a load listener exists, and publishes
 * the engine in TextRecycleViewActivity.tts. A thrown exception posts ErrorToast and returns
 * before anything is published; any other status posts CompleteTask.
 */
package my.adbanner;

import android.speech.tts.TextToSpeech;

class InitListener implements TextToSpeech.OnInitListener {

    final TtsInitializer initializer;

    InitListener(TtsInitializer init) {
        initializer = init;
    }

    public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) {
            try {
                // onInit may arrive before the constructor result is assigned; wait up to 2 seconds
                if(initializer.tts == null) {
                    // Twenty tries of 100 ms each make up the two seconds; if tts is still null
                    // after that, loadLanguages is called with null.
                    for (int index = 0; index < 20; index++) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception unused) {
                        }
                        if (initializer.tts != null) break;
                    }
                }
                initializer.activity.loadLanguages(initializer.tts);
            } catch (Exception e) {
                initializer.hostActivity.runOnUiThread(new ErrorToast(this, e));
                return;
            }
            if(initializer.listener != null) initializer.activity.runOnUiThread(new ReadyCallback(this));
            TextRecycleViewActivity.tts = initializer.tts;
        } else {
            // Failure skips language loading and publishing entirely.
            initializer.activity.runOnUiThread(new CompleteTask(this));
        }
    }
}
