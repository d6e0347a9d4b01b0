/*
 * A position picker opened from ArrowOptionDialog; it stores the chosen index and has
 * ImageViewView re-arrange the owner's arrow button, icon and frame.
 */
package my.adbanner;

import android.app.Activity;

class ArrowPositionDialog extends ListMenuDialog {
    private final ArrowOptionDialog owner;

    ArrowPositionDialog(ArrowOptionDialog owner, Activity activity,
            String title, String[] items, int selectedIndex) {
        super(activity, title, items, selectedIndex);
        this.owner = owner;
    }

    @Override
    public void onItemSelected() {
        // Clears bits 16-23 and writes the index there; for example, picking index 2 on 0x000003
        // gives 0x020003.
        MainActivity.arrowType = MainActivity.arrowType & ~0xff0000 | selectedIndex << 16;
        ImageViewView.arrangeButtons(selectedIndex, owner.arrowButton, owner.icon, owner.frame, owner.host);
    }
}
