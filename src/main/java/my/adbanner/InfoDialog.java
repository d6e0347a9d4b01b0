/*
 * Notice opened by FileOptionsDialog when the chosen close action is 1 while volume keys are
 * blocked; both of its callbacks run the identical owner-type dispatch.
 */
package my.adbanner;

import android.app.Activity;

/**
 * Shows a message and, whichever way it is closed, hands control back to the
 * activity that opened the option dialog.
 */
class InfoDialog extends MessageDialog {

    /**
     * Held only for its owner activity, which may differ from the activity this dialog is shown
     * in.
     */
    final FileOptionsDialog options;

    @Override
    public void onDismissed() {
        Activity owner = options.owner;
        // ImageViewActivity, TextViewActivity and ImageRecycleViewActivity each get their own
        // continuation call; any other owner gets none.
        if (owner instanceof ImageViewActivity) {
            ((ImageViewActivity) owner).viewer.handleFileEnd(false, null);
        } else if (owner instanceof TextViewActivity) {
            ((TextViewActivity) owner).pageView.nextPage(false);
        } else if (owner instanceof ImageRecycleViewActivity) {
            ((ImageRecycleViewActivity) owner).confirmClose(false, null);
        }
    }

    @Override
    public void onConfirmed() {
        Activity owner = options.owner;
        if (owner instanceof ImageViewActivity) {
            ((ImageViewActivity) owner).viewer.handleFileEnd(false, null);
        } else if (owner instanceof TextViewActivity) {
            ((TextViewActivity) owner).pageView.nextPage(false);
        } else if (owner instanceof ImageRecycleViewActivity) {
            ((ImageRecycleViewActivity) owner).confirmClose(false, null);
        }
    }

    /**
     * Uses the five-argument MessageDialog constructor, which takes no button text.
     */
    InfoDialog(FileOptionsDialog options, Activity activity, CharSequence title, CharSequence message, boolean showDoNotShowAgain, boolean countdown) {
        super(activity, title, message, showDoNotShowAgain, countdown);
        this.options = options;
    }
}
