/*
 * Posted to the UI thread after TTS languages load; hands the activity's language list to the
 * initializer's load listener.
 */
package my.adbanner;

class ReadyCallback implements Runnable {

    final InitListener listener;

    ReadyCallback(InitListener l) {
        listener = l;
    }

    @Override
    public void run() {
        listener.initializer.listener.onLoaded(listener.initializer.activity.languageList);
    }
}
