/*
 * Dialog button handler for a paging choice that reads a shared three-slot flag array: slot 0
 * marks excluded, slot 2 marks excluded in all modes, and slot 1 gates whether anything is
 * applied. When slot 1 is false, a guide dialog opens whose reconfigure button returns to the
 * paging dialog. Otherwise the handler writes bits 2 and 8 of MainActivity.imagePaging, syncs the
 * dorvitra_paging3 list, and calls confirmModeChange.
 */
package my.adbanner;

import android.content.DialogInterface;
import android.preference.ListPreference;

import app.resources.ResourceIds;

class PagingClickListener implements DialogInterface.OnClickListener {
        final PrefActivity activity;
        final String title;
        final int index;
        /**
         * The array is read only at click time, so changes made to it after construction are seen.
         */
        final boolean[] flags;

        PagingClickListener(PrefActivity activity, boolean[] flags, String title, int index) {
            this.activity = activity;
            this.flags = flags;
            this.title = title;
            this.index = index;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            AppUtils.dismissQuietly(dialog);
            final boolean[] f = flags;
            final boolean excluded = f[0];
            final boolean excludedInAllMode = f[2];
            // With slot 1 false, imagePaging is left untouched; the guide is shown unless the
            // activity is finishing, and the method returns.
            if (!f[1]) {
                if (!activity.isFinishing())
                    BackupUtils.newDialogBuilder(activity).setTitle(
                                    title + activity.getString(ResourceIds.guide))
                            .setMessage(ResourceIds.notexcludedrag3)
                            .setPositiveButton(ResourceIds.reconf,
                                    new ReconfigureClickListener(this)).show();
                return;
            }
            // bit 2: excluded, bit 8: excluded in all modes
            if (excluded) {
                MainActivity.imagePaging |= 2;
                // Bit 8 follows slot 2 in both branches; for example, excluded with slot 2 false
                // turns 0x01 into 0x03, and with slot 2 true it gives 0x0B.
                MainActivity.imagePaging = excludedInAllMode
                        ? (MainActivity.imagePaging | 8)
                        : (MainActivity.imagePaging & ~8);
            } else {
                MainActivity.imagePaging &= ~2;
                MainActivity.imagePaging = excludedInAllMode
                        ? (MainActivity.imagePaging | 8)
                        : (MainActivity.imagePaging & ~8);
            }
            ((ListPreference) activity.findPreference("dorvitra_paging3"))
                    .setValue(activity.paging3PrefValue(MainActivity.imagePaging,
                            MainActivity.leftRight3));
            activity.confirmModeChange(title, index);
        }
    }
