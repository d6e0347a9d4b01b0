/*
 * Abstract multi-choice dialog that lists items with a checkbox each and reports the result
 * through onConfirmed. The checked array is shared with the caller and edited in place by both row
 * clicks and direct checkbox clicks, so cancelling leaves those edits in it. The confirm view sets
 * confirmed and dismisses; the dismiss listener then stops the ad banner and calls onConfirmed or
 * onCancelled. On each focus gain the list is capped to fit the screen and the banner is
 * restarted.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class ItemListDialog implements AdapterView.OnItemClickListener {

    private Dialog dialog;
    /**
     * items and checked are parallel: checked must be at least as long as items, or getView throws
     * for the extra rows.
     */
    private String[] items;
    private boolean[] checked;
    private Activity activity;
    /**
     * Holds the confirm view (bg3), used here only for its height when sizing the list.
     */
    private View titleBar;
    private TextView titleView;
    private ListView listView;
    private ViewGroup adBox;
    /**
     * Set only by the confirm view; every other dismissal counts as a cancel.
     */
    private boolean confirmed;
    AdBanner adController;

    /**
     * The default does nothing; subclasses override it to react to any dismissal without
     * confirming.
     */
    public void onCancelled() {
    }

    public void show() {
        BackupUtils.showDialog(dialog, activity);
    }

    public ItemListDialog(Activity activity, String title, String[] items, boolean[] checked) {
        this.activity = activity;
        this.items = items;
        this.checked = checked;
        dialog = new ItemListAlertDialog(title);
    }

    /**
     * Toggles the row's checkbox and its array entry through the holder that getView stored in the
     * row tag; position indexes checked directly.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        ItemHolder vh = (ItemHolder) v.getTag();
        boolean isChecked = vh.checkBox.isChecked();
        CompoundButton checkBox = vh.checkBox;
        if (isChecked) {
            checkBox.setChecked(false);
            checked[position] = false;
        } else {
            checkBox.setChecked(true);
            checked[position] = true;
        }
    }

    public abstract void onConfirmed(boolean[] checked);

    /**
     * Only ad mode 1 uses adBox, which ItemListAlertDialog makes visible in that mode alone.
     */
    public void startAd() {
        if (MainActivity.adMode != 1) {
            return;
        }
        if (adController == null) {
            adController = AdBanner.getInstance(activity, adBox, true);
        }
        adController.refreshAndRun();
    }

    /**
     * Builds the list inside the shared dialog layout and owns the dismiss routing.
     */
    class ItemListAlertDialog extends AlertDialog {

        View dialogView;

        public ItemListAlertDialog(String title) {
            super(activity, 2);
            setCancelable(true);

            dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null);
            setView(dialogView);

            int bgColor = AppUtils.getThemeBackgroundColor();
            dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(bgColor);
            titleView = (TextView) dialogView.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(bgColor);

            ViewGroup customPanel = (ViewGroup) dialogView.findViewById(ViewIds.customPanel);
            View contentView = View.inflate(activity, LayoutIds.questionactivity8, null);
            customPanel.addView(contentView);
            titleView.setText(title);

            View detail3 = contentView.findViewById(ViewIds.bg3);
            titleBar = detail3;
            detail3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the flag before dismissing, because the dismiss listener reads it.
                    confirmed = true;
                    AppUtils.dismissQuietly(dialog);
                }
            });
            detail3.setBackgroundResource(AppUtils.getDialogListSelector());

            listView = (ListView) contentView.findViewById(ViewIds.mylist);
            listView.setOnItemClickListener(ItemListDialog.this);
            listView.setAdapter(new CheckItemAdapter(activity));

            if (MainActivity.adMode == 1) {
                adBox = (ViewGroup) contentView.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }

            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cancels the banner before either callback, so a subclass reacting to the
                    // result never meets the old controller.
                    if (adController != null) {
                        adController.cancelPending();
                        adController = null;
                    }
                    if (confirmed) {
                        onConfirmed(checked);
                    } else {
                        ItemListDialog.this.onCancelled();
                    }
                }
            });

            if (activity.isInMultiWindowMode()) {
                AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                // Only the title shrinks here in multi-window mode; rows shrink through the
                // myrow2_min layout in the adapter.
                params.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(params);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                // keep the list within 80% of the screen height
                int listHeight = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8F);
                // Subtracts the title and confirm-view heights. Example: a 2000 px display gives
                // 1600, minus 150 and 120 leaves 1330, and minus a 200 px ad box leaves 1130.
                int i = titleView.getHeight() + titleBar.getHeight();
                listHeight -= i;
                if (MainActivity.adMode == 1) {
                    listHeight -= adBox.getHeight();
                }
                // The list is only shrunk, never grown, and keeps its current width.
                if (listView.getHeight() > listHeight) {
                    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getWidth(), listHeight);
                    listView.setLayoutParams(layoutParams);
                }

                // As in FileActionDialog, every focus gain discards the banner so startAd creates
                // a new one.
                if (adController != null) {
                    adController.cancelPending();
                    adController = null;
                }
                startAd();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (MainActivity.fullscreenMode == 2) {
                // keep the dialog unfocusable and take over the activity's system UI visibility
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }
    }

    /**
     * Caches a row's label and checkbox, so recycled rows skip findViewById and onItemClick can
     * reach the checkbox.
     */
    static class ItemHolder {
        TextView label;
        CheckBox checkBox;

        ItemHolder(TextView labelView, CheckBox checkBox) {
            this.label = labelView;
            this.checkBox = checkBox;
        }
    }

    public class CheckItemAdapter extends ArrayAdapter {

        /**
         * Initialised after the ArrayAdapter constructor, so getContext already returns the
         * context passed in.
         */
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CheckItemAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own rows.
            super(context, 0, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewGroup row;
            final CheckBox checkBox;
            TextView labelText;

            // A new row picks the compact layout in multi-window mode; a recycled row keeps
            // whichever layout it was built with.
            if (convertView == null) {
                if (activity.isInMultiWindowMode()) {
                    row = (ViewGroup) inflater.inflate(LayoutIds.myrow2_min, null);
                } else {
                    row = (ViewGroup) inflater.inflate(LayoutIds.myrow2, null);
                }
                checkBox = (CheckBox) row.findViewById(ViewIds.chk);
                labelText = (TextView) row.findViewById(ViewIds.lbl);
                row.setTag(new ItemHolder(labelText, checkBox));
            } else {
                row = (LinearLayout) convertView;
                ItemHolder vh = (ItemHolder) row.getTag();
                checkBox = vh.checkBox;
                labelText = vh.label;
            }
            // Bits 8 to 15 of themeFlags equal to 1 select the white selector; for example, 0x0103
            // & 0xff00 gives 0x0100, which is 256.
            boolean isWhiteTheme = (MainActivity.themeFlags & 0xff00) == 256;
            row.setBackgroundResource(isWhiteTheme ? DrawableIds.dialog_list_selector_w : DrawableIds.dialog_list_selector);
            labelText.setText((CharSequence) getItem(position));
            // State comes from checked, not from the recycled view, so a reused row shows the
            // right value.
            checkBox.setChecked(checked[position]);
            // Reattached on every bind so the captured position matches the row's current item;
            // the checkbox toggles itself and this listener copies its new state.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        checked[position] = true;
                    } else {
                        checked[position] = false;
                    }
                }
            });
            return row;
        }
    }
}
