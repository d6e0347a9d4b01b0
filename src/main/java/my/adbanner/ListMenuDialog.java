package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * Single-choice list. A row tap sets selectedIndex, closes the dialog and calls onItemSelected;
 * any other dismissal calls onCancelled. Rows are plain labels, labels with icons, or
 * "label<TAB>detail" pairs shown on two lines.
 */
public class ListMenuDialog implements AdapterView.OnItemClickListener {

	private Dialog dialog;
	private Activity activity;
	private String[] items;
	private Bitmap[] icons;
	private int checkedPosition;
	private boolean wide;
	private boolean twoLine;
	private String helpUrl;
	private TextView titleView;
	private TextView helpView;
	private ViewGroup adBox;
	protected ListView listView;
	/** The chosen row, -1 until a row is tapped. */
	protected int selectedIndex = -1;
	AdBanner adView;

	public ListMenuDialog(Activity activity, String title, String[] items, int checked) {
		this(activity, title, items, null, checked, null, false, false);
	}

	public ListMenuDialog(Activity activity, String title, String[] items, Bitmap[] icons) {
		this(activity, title, items, icons, -1, null, false, false);
	}

	/**
	 * wide lets the dialog take up to 610dp of the screen width; twoLine splits each item at its
	 * tab into a label and a detail line.
	 */
	public ListMenuDialog(Activity activity, String title, String[] items, int checked, String helpUrl, boolean wide, boolean twoLine) {
		this(activity, title, items, null, checked, helpUrl, wide, twoLine);
	}

	private ListMenuDialog(Activity activity, String title, String[] items, Bitmap[] icons, int checked, String helpUrl, boolean wide, boolean twoLine) {
		this.activity = activity;
		this.items = items;
		this.icons = icons;
		this.checkedPosition = checked;
		this.wide = wide;
		this.twoLine = twoLine;
		dialog = new ListMenuAlertDialog(title);
		setHelpUrl(helpUrl);
		onListCreated();
	}

	/** Called when a row is chosen; selectedIndex holds its position. */
	public void onItemSelected() {
	}

	/** Called when the dialog closes without a chosen row. */
	public void onCancelled() {
	}

	/** Called once the list view exists, before the dialog shows. */
	public void onListCreated() {
	}

	/** Shows a help link under the list that opens url; null hides it. */
	public void setHelpUrl(String url) {
		helpUrl = url;
		helpView.setVisibility(url == null ? View.GONE : View.VISIBLE);
	}

	public void show() {
		BackupUtils.showDialogWithWidth(dialog, activity, wide ? -3 : 0);
	}

	public void close() {
		AppUtils.dismissQuietly(dialog);
	}

	/**
	 * Set before closing, so the dismiss listener does not report a cancel.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		close();
		onItemSelected();
	}

	public void startAd() {
		if (MainActivity.adMode != 1) {
			return;
		}
		if (adView == null) {
			adView = AdBanner.getInstance(activity, adBox, true);
		}
		adView.refreshAndRun();
	}

	class ListMenuAlertDialog extends AlertDialog {

		View dialogView;
		View contentView;

		public ListMenuAlertDialog(String title) {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);

			dialogView = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(dialogView);

			int themeColor = AppUtils.getThemeBackgroundColor();
			dialogView.findViewById(ViewIds.titleDivider).setBackgroundColor(themeColor);
			titleView = (TextView) dialogView.findViewById(ViewIds.alertTitle);
			titleView.setTextColor(themeColor);
			titleView.setText(title);

			ViewGroup customPanel = (ViewGroup) dialogView.findViewById(ViewIds.customPanel);
			contentView = View.inflate(activity, LayoutIds.questionactivity5, null);
			customPanel.addView(contentView);

			helpView = (TextView) contentView.findViewById(ViewIds.faq);
			helpView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					activity.startActivity(browserIntent);
				}
			});

			listView = (ListView) contentView.findViewById(ViewIds.mylist);
			listView.setOnItemClickListener(ListMenuDialog.this);
			listView.setAdapter(new MenuItemAdapter(activity));

			if (MainActivity.adMode == 1) {
				adBox = (ViewGroup) contentView.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}

			if (activity.isInMultiWindowMode()) {
				ViewGroup.LayoutParams params = titleView.getLayoutParams();
				params.height = AppUtils.dpToPx(activity, 50);
				titleView.setLayoutParams(params);
			}

			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					if (adView != null) {
						adView.cancelPending();
						adView = null;
					}
					if (selectedIndex < 0) {
						onCancelled();
					}
				}
			});
		}

		/**
		 * Only shrinks the list, never grows it: it stays within 80% of the screen height.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			if (hasFocus) {
				int listHeight = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8F);
				listHeight -= titleView.getHeight() + helpView.getHeight();
				if (MainActivity.adMode == 1) {
					listHeight -= adBox.getHeight();
				}
				if (listView.getHeight() > listHeight) {
					listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), listHeight));
				}
				if (adView != null) {
					adView.cancelPending();
					adView = null;
				}
				startAd();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
	}

	/**
	 * Plain rows use myrow3 (myrow3_min in multi-window mode), whose root is a TextView. Rows with
	 * an icon or a detail line use myrow4. The checked row keeps the highlight selector.
	 */
	public class MenuItemAdapter extends ArrayAdapter {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public MenuItemAdapter(Context context) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String text = (String) getItem(position);
			View row;
			if (icons == null && !twoLine) {
				if (convertView == null) {
					convertView = inflater.inflate(activity.isInMultiWindowMode() ? LayoutIds.myrow3_min : LayoutIds.myrow3, null);
				}
				((TextView) convertView).setText(text);
				row = convertView;
			} else {
				row = convertView != null ? convertView : inflater.inflate(LayoutIds.myrow4, null);
				ImageView iconView = (ImageView) row.findViewById(ViewIds.icon);
				TextView detailView = (TextView) row.findViewById(ViewIds.lbl2);
				if (icons != null && position < icons.length && icons[position] != null) {
					iconView.setImageBitmap(icons[position]);
					iconView.setVisibility(View.VISIBLE);
				} else {
					iconView.setVisibility(View.GONE);
				}
				int tab = twoLine ? text.indexOf('\t') : -1;
				((TextView) row.findViewById(ViewIds.lbl)).setText(tab < 0 ? text : text.substring(0, tab));
				detailView.setText(tab < 0 ? "" : text.substring(tab + 1));
				detailView.setVisibility(tab < 0 ? View.GONE : View.VISIBLE);
			}
			row.setBackgroundResource(position == checkedPosition ? AppUtils.getListSelectorDrawable() : AppUtils.getDialogListSelector());
			return row;
		}
	}
}
