/*
 * Dialog button handler that closes the current dialog and, when the guide is requested, opens a
 * drag-guide dialog whose OK button passes this listener to DragGuideOkListener, which may then
 * open the volume-way dialog on the same PrefActivity.
 */
package my.adbanner;

import android.content.DialogInterface;

import app.resources.ResourceIds;

class DragGuideClickListener implements DialogInterface.OnClickListener {
        final PrefActivity activity;
        final boolean showGuide;
        final boolean showVolumeWay;

        DragGuideClickListener(PrefActivity activity, boolean showGuide, boolean showVolumeWay) {
            this.activity = activity;
            this.showGuide = showGuide;
            this.showVolumeWay = showVolumeWay;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppUtils.dismissQuietly(dialog);
            // Skipped while the activity is finishing, so no new dialog is attached to an activity
            // that is going away.
            if (showGuide && !activity.isFinishing()) {
                BackupUtils.newDialogBuilder(activity).setTitle(ResourceIds.dragdirect)
                        .setMessage(ResourceIds.ani_paging_drag_guide)
                        .setPositiveButton(ResourceIds.ook,
                                new DragGuideOkListener(this)).show();
            }
        }
    }
