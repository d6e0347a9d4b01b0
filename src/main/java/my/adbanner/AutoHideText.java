/*
 * Wraps a TextView so that messages can be shown and, if the view started out GONE, hidden again
 * after a delay. setMessage replaces the text, cancels any hide task still pending, and then
 * toggles visibility for non-empty or empty text. The hide runs on the handler's thread, which is
 * the thread that built this object.
 */
package my.adbanner;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class AutoHideText {

    TextView textView;
    Runnable hideTask;
    Handler handler = new Handler();
    /**
     * Captured once in the constructor; only a view that was GONE at that moment is ever shown or
     * hidden by this class.
     */
    int visibility;
    int delayMs;

    public void clear() {
        textView.setText("");
        if (visibility == View.GONE) {
            textView.setVisibility(View.GONE);
        }
    }

    public void setMessage(CharSequence msg, boolean autoDismiss) {
        textView.setText(msg);
        if (hideTask != null) {
            handler.removeCallbacks(hideTask);
            hideTask = null;
        }
        // msg must not be null, since its length is read here; empty text hides the view at once.
        if (visibility == View.GONE) {
            if (msg.length() > 0) {
                textView.setVisibility(View.VISIBLE);
                if (autoDismiss) {
                    hideTask =
                        new Runnable() {
                            @Override
                            public void run() {
                                textView.setVisibility(View.GONE);
                            }
                        };
                    // Example: with delayMs 3000 and two messages sent 1 s apart, the view hides 3
                    // s after the second, because the first task was removed above.
                    handler.postDelayed(hideTask, delayMs);
                }
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public AutoHideText(TextView textView, int delayMs) {
        this.textView = textView;
        this.visibility = textView.getVisibility();
        this.delayMs = delayMs;
    }

}
