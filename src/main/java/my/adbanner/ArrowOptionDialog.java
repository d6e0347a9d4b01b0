/*
 * A three-entry list menu of arrow options for a viewer page. Entry 0 marks the target view and
 * opens a move-arrow message dialog, entry 1 opens a position picker, and entry 2 opens a style
 * picker. The constructor keeps the target, the host activity and three views so the child dialogs
 * can read them back through this owner. Both pickers store their choice in
 * MainActivity.arrowType: the position in bits 16-23 and the style in the low byte.
 */
package my.adbanner;

import android.app.Activity;
import android.view.View;
import app.resources.ResourceIds;

class ArrowOptionDialog extends ListMenuDialog {
    /**
     * The view whose busy flag is set for the move dialog; only ImageViewView and TextPageView
     * targets are acted on, and other view types are ignored.
     */
    final View target;
    final Activity host;
    final View arrowButton;
    final View icon;
    final View frame;

    ArrowOptionDialog(Activity activity, String title, String[] items, int selectedIndex,
            View target, Activity host, View arrowButton, View icon, View frame) {
        super(activity, title, items, selectedIndex);
        this.target = target;
        this.host = host;
        this.arrowButton = arrowButton;
        this.icon = icon;
        this.frame = frame;
    }

    @Override
    public void onItemSelected() {
        ListMenuDialog arrowTypeDialog;
        // selectedIndex is inherited from ListMenuDialog; any index other than 0, 1 or 2 falls to
        // the empty default and does nothing.
        switch (selectedIndex) {
            case 0:
                // The flag set here is undone when the move dialog is dismissed, where
                // MoveArrowDialog calls resumeSlide or clearPendingSpeech on the same target.
                if (target instanceof ImageViewView) {
                    ((ImageViewView) target).adjustingArrows = true;
                } else if (target instanceof TextPageView) {
                    ((TextPageView) target).busy2 = true;
                }
                MoveArrowDialog moveDialog =
                        new MoveArrowDialog(this, host, host.getString(ResourceIds.movearrow),
                                host.getString(ResourceIds.movearrow_desc), false, false);
                moveDialog.resizeDialog();
                break;
            case 1:
                // bits 16-23 of arrowSettings hold the arrow position
                arrowTypeDialog = new ArrowPositionDialog(this, host, host.getString(ResourceIds.arrowpos),
                        new String[] {
                                host.getString(ResourceIds.arrowpos1),
                                host.getString(ResourceIds.arrowpos2),
                                host.getString(ResourceIds.arrowpos3),
                                host.getString(ResourceIds.arrowpos4)},
                        MainActivity.arrowType >> 16 & 0xff);
                arrowTypeDialog.show();
                break;
            case 2:
                // The style picker is an anonymous subclass so its handler can reach target
                // directly.
                arrowTypeDialog = new ListMenuDialog(host, host.getString(ResourceIds.arrowtype),
                        new String[] {
                                host.getString(ResourceIds.arrow1),
                                host.getString(ResourceIds.arrow_leaf),
                                host.getString(ResourceIds.arrow_clover),
                                host.getString(ResourceIds.arrow_circle),
                                host.getString(ResourceIds.arrow_square)},
                        MainActivity.arrowType & 0xff) {
                    @Override
                    public void onItemSelected() {
                        // Keeps bits 8 and up and replaces the low byte with the chosen style; for
                        // example, 0x020003 with style 1 picked becomes 0x020001.
                        MainActivity.arrowType = MainActivity.arrowType & ~0xff | selectedIndex;
                        // After a style change, the target is resumed or cleared the same way as
                        // when the move dialog is dismissed.
                        if (target instanceof ImageViewView) {
                            ((ImageViewView) target).resumeSlide();
                        } else if (target instanceof TextPageView) {
                            ((TextPageView) target).clearPendingSpeech();
                        }
                    }
                };
                arrowTypeDialog.show();
                break;
            default:
        }
    }
}
