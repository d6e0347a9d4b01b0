/*
 * Posted by InitListener when TTS init reports a non-success status: it runs the optional
 * onComplete callback first, then shows the TTS init error on the host activity.
 */
package my.adbanner;

class CompleteTask implements Runnable {

    final InitListener listener;

    CompleteTask(InitListener l) {
        listener = l;
    }

    @Override
    public void run() {
        if(listener.initializer.onComplete != null) {
            listener.initializer.onComplete.run();
        }
        BackupUtils.showTtsInitError(listener.initializer.hostActivity);
    }
}
