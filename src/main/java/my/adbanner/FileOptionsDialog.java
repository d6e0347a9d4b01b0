/*
 * Single-choice list for the close-button action. Choosing an item or cancelling both hand control
 * back to the owner activity according to its type, unless the choice is action 1 while volume
 * keys are blocked.
 */
package my.adbanner;

import android.app.Activity;

import app.resources.ResourceIds;

class FileOptionsDialog extends ListMenuDialog {

    final boolean blockVolumeKeys;
    final Activity owner;

    @Override
    public void onCancelled() {
        // An owner of any other activity type gets no call.
        if (owner instanceof ImageViewActivity) {
            ((ImageViewActivity) owner).viewer.handleFileEnd(false, null);
        } else if (owner instanceof TextViewActivity) {
            ((TextViewActivity) owner).pageView.nextPage(false);
        } else if (owner instanceof ImageRecycleViewActivity) {
            ((ImageRecycleViewActivity) owner).confirmClose(false, null);
        }
    }

    @Override
    public void onItemSelected() {
        // Inverse of the + 2 in FileActionDialog.showOptionsDialog: selected index 3 stores action
        // 1, and index 4 stores 2.
        MainActivity.closeButtonAction = selectedIndex - 2;

        // Action 1 with volume keys blocked shows a notice instead, and InfoDialog returns control
        // to the owner when it closes.
        if (MainActivity.closeButtonAction == 1 && blockVolumeKeys) {
            new InfoDialog(this, owner, owner.getString(ResourceIds.info), owner.getString(ResourceIds.nodeletebutton), false, false).resizeDialog();
        } else {
            if (owner instanceof ImageViewActivity) {
                ((ImageViewActivity) owner).viewer.handleFileEnd(false, null);
            } else if (owner instanceof TextViewActivity) {
                ((TextViewActivity) owner).pageView.nextPage(false);
            } else if (owner instanceof ImageRecycleViewActivity) {
                ((ImageRecycleViewActivity) owner).confirmClose(false, null);
            }
        }
    }

    FileOptionsDialog(Activity activity, String title, String[] options, int checked, boolean blockVolumeKeys, Activity owner) {
        super(activity, title, options, checked);
        this.blockVolumeKeys = blockVolumeKeys;
        this.owner = owner;
    }
}
