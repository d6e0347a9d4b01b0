/*
 * Second step of the drag-guide chain: it dismisses the guide and opens the volume-way dialog only
 * when the owning listener's showVolumeWay flag is set.
 */
package my.adbanner;

import android.content.DialogInterface;

class DragGuideOkListener implements DialogInterface.OnClickListener {
        final DragGuideClickListener owner;

        DragGuideOkListener(DragGuideClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppUtils.dismissQuietly(dialog);
            if (owner.showVolumeWay)
                owner.activity.showVolumeWayDialog();
        }
    }
