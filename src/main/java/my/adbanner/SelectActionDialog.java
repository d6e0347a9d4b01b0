/*
 * Handles the choice from the long-press menu built by ItemLongClickListener by matching the
 * chosen label text against resource strings. The delete label opens the delete confirmation.
 * moveright and moveleft move the shortcut with PathUtil.reorderStorage and refresh the shortcuts.
 * modstorage3 opens the edit screen that fits the item's type.
 */
package my.adbanner;

import android.app.Activity;

import app.jaltetia.CloudFile;
import app.jaltetia.DavConstants;
import app.resources.ResourceIds;

class SelectActionDialog extends ListMenuDialog {

    final ItemLongClickListener owner;
    final String deleteLabel;
    final boolean inOtherApp;
    final String[] labels;

    @Override
    public void onItemSelected() {
        if (labels[selectedIndex].equals(deleteLabel)) {
            owner.activity.confirmDeleteStorage(owner.path, inOtherApp);
        } else {
            int src;
            int dst;
            // Index 2 with moveright gives reorderStorage(2, 3), and moveleft gives (2, 1).
            // ItemLongClickListener offers these only where the target stays inside 0 to count-1.
            if (labels[selectedIndex].equals(owner.activity.getString(ResourceIds.moveright))) {
                src = owner.index;
                dst = src + 1;
            } else if (labels[selectedIndex].equals(owner.activity.getString(ResourceIds.moveleft))) {
                src = owner.index;
                dst = src - 1;
            } else {
                // Types are checked in order, the first three by equality and the rest by bit
                // tests, so an item whose type has several of these bits opens the first match. An
                // unmatched type or label returns with no change.
                if (labels[selectedIndex].equals(owner.activity.getString(ResourceIds.modstorage3))) {
                    if (owner.item.type() == DavConstants.FLAG_BIT512_B) {
                        owner.activity.openWebDav(owner.path);
                        return;
                    } else if (owner.item.type() == DavConstants.FLAG_BIT8192) {
                        owner.activity.openAddSftp(owner.path);
                        return;
                    } else if (owner.item.type() == DavConstants.FLAG_BIT256_B) {
                        owner.activity.openAddSmb(owner.path);
                        return;
                    } else if ((owner.item.type() & DavConstants.FLAG_BIT1024_B) != 0) {
                        owner.activity.openAddDrop(owner.path);
                        return;
                    } else if ((owner.item.type() & DavConstants.FLAG_BIT2048_B) != 0) {
                        owner.activity.openAddGDrive(owner.path);
                        return;
                    } else if ((owner.item.type() & DavConstants.FLAG_FOLDER) != 0) {
                        owner.activity.openAddOneDrive(owner.path, (CloudFile)owner.item);
                        return;
                    } else if ((owner.item.type() & DavConstants.FLAG_BIT16384) != 0) {
                        owner.activity.openCloudFolder(owner.path);
                        return;
                    } else if ((owner.item.type() & DavConstants.TYPE_FILE) != 0) {
                        owner.activity.openAddFtp(owner.path);
                        return;
                    }
                }
                // Returning here skips the reorder and shortcut refresh below.
                return;
            }
            PathUtil.reorderStorage(src, dst);
            owner.activity.refreshShortcuts();
        }
    }

    SelectActionDialog(ItemLongClickListener owner, Activity activity, String title, String[] items,
                       int selected, String[] labels, String deleteLabel, boolean inOtherApp) {
        super(activity, title, items, selected);
        this.owner = owner;
        this.labels = labels;
        this.deleteLabel = deleteLabel;
        this.inOtherApp = inOtherApp;
    }
}
