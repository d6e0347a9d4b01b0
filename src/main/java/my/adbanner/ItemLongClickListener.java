/*
 * Builds the long-press action menu for the storage shortcut at position index out of count. Items
 * of type DavConstants.ZERO get only a delete entry with the delotherapp text; all other items
 * also get modstorage3. Move entries depend on position. When only the delete entry remains, the
 * delete confirmation opens directly; otherwise a SelectActionDialog lists the entries.
 */
package my.adbanner;

import android.content.Context;
import android.view.View;

import app.jaltetia.DavConstants;
import app.jaltetia.Item;
import app.resources.ResourceIds;

import java.util.ArrayList;

// 아이템 롱클릭 - 액션 선택 다이얼로그
class ItemLongClickListener implements View.OnLongClickListener {

    final MainActivity activity;
    final Item item;
    final int count;
    final int index;
    final String path;

    @Override
    public boolean onLongClick(View view) {
        boolean usb = (item.type() == DavConstants.ZERO);
        AppUtils.vibrateShort(activity);
        ArrayList<String> selections = new ArrayList<>();
        if (!usb) selections.add(activity.getString(ResourceIds.modstorage3));
        String delMessage = activity.getString(usb ? ResourceIds.delotherapp : ResourceIds.delstorage3);
        selections.add(delMessage);
        // With count 3, index 0 gets moveright, index 1 gets both moveright and moveleft, and
        // index 2 gets only moveleft. A single shortcut gets no move entry.
        if (count > 1) {
            if (index == 0)
                selections.add(activity.getString(ResourceIds.moveright));
            else {
                if (index != count - 1)
                    selections.add(activity.getString(ResourceIds.moveright));
                selections.add(activity.getString(ResourceIds.moveleft));
            }
        }
        if (selections.size() == 1) activity.confirmDeleteStorage(path, usb);
        else {
            String[] array = selections.toArray(new String[selections.size()]);
            new SelectActionDialog(this, activity, activity.getString(ResourceIds.selectact), array, -1, array, delMessage, usb).show();
        }
        return true;
    }

    ItemLongClickListener(MainActivity activity, Item item, int count, int index, String path) {
        this.activity = activity;
        this.item = item;
        this.count = count;
        this.index = index;
        this.path = path;
    }
}
