/*
 * A message dialog opened from ArrowOptionDialog's first entry while the target view is flagged
 * busy. Dismissing it resumes the image slide or clears pending speech on that target. Confirming
 * it sets the owner's arrow button and icon backgrounds from the style in the low byte of
 * MainActivity.arrowType, then calls the host activity's control method with true.
 */
package my.adbanner;

import android.app.Activity;
import android.view.View;

class MoveArrowDialog extends MessageDialog {
    private final ArrowOptionDialog owner;

    MoveArrowDialog(ArrowOptionDialog owner, Activity activity,
            CharSequence title, CharSequence message,
            boolean cancelable, boolean canceledOnTouchOutside) {
        super(activity, title, message, cancelable, canceledOnTouchOutside);
        this.owner = owner;
    }

    @Override
    public void onDismissed() {
        // Uses the same type dispatch as ArrowOptionDialog; other view types are left as they are.
        View target = owner.target;
        if (target instanceof ImageViewView) {
            ((ImageViewView) target).resumeSlide();
        } else if (target instanceof TextPageView) {
            ((TextPageView) target).clearPendingSpeech();
        }
    }

    @Override
    public void onConfirmed() {
        // low byte of arrowSettings selects the arrow style
        switch (MainActivity.arrowType & 0xff) {
            // Styles 1 to 4 match the style picker's entries after its first one; style 0 and any
            // other value use the prev2 drawable.
            case 1:
                owner.arrowButton.setBackgroundResource(app.resources.DrawableIds.leaf_m);
                owner.icon.setBackgroundResource(app.resources.DrawableIds.leaf_m);
                break;
            case 2:
                owner.arrowButton.setBackgroundResource(app.resources.DrawableIds.clover_m);
                owner.icon.setBackgroundResource(app.resources.DrawableIds.clover_m);
                break;
            case 3:
                owner.arrowButton.setBackgroundResource(app.resources.DrawableIds.circle2_m);
                owner.icon.setBackgroundResource(app.resources.DrawableIds.circle2_m);
                break;
            case 4:
                owner.arrowButton.setBackgroundResource(app.resources.DrawableIds.square_m);
                owner.icon.setBackgroundResource(app.resources.DrawableIds.square_m);
                break;
            default:
                owner.arrowButton.setBackgroundResource(app.resources.DrawableIds.prev2_m);
                owner.icon.setBackgroundResource(app.resources.DrawableIds.prev2_m);
                break;
        }
        // Only TextViewActivity and ImageViewActivity hosts are updated, each through its own
        // method with true.
        Activity host = owner.host;
        if (host instanceof TextViewActivity) {
            ((TextViewActivity) host).showControls(true);
        } else if (host instanceof ImageViewActivity) {
            ((ImageViewActivity) host).setControlsAlpha(true);
        }
    }
}
