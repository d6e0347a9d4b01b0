/*
 * Button handler that reopens the paging dialog using the title and index held by the
 * PagingClickListener that created it.
 */
package my.adbanner;

import android.content.DialogInterface;

class ReconfigureClickListener implements DialogInterface.OnClickListener {
        final PagingClickListener owner;

        ReconfigureClickListener(PagingClickListener owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            owner.activity.showPagingDialog(owner.title, owner.index);
        }
    }
