/*
 * Shows a dark-themed dialog listing apps by icon and name; tapping one closes the dialog and
 * hands that app to the activity to add a shortcut. The inner dialog builds its view in its
 * constructor and fills the outer object's titleView, listView and adContainer fields, which
 * resizeList and startAd read later. Each time the dialog window gains focus, it caps the list
 * height and restarts the ad banner. Both dismiss and cancel stop any pending banner work before
 * closing the dialog.
 */
package my.adbanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import my.dorvitra.ext.AppInfo;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class AppChooser  {
	private TextView titleView;
	private ListView listView;
	private Dialog dialog;
	private MainActivity activity;
	/**
	 * Raw list of AppInfo; the adapter and the click handler both index it by row position, so its
	 * order is the display order.
	 */
	List apps;
	/**
	 * Set only when adMode is 1 and null otherwise, which is why resizeList and startAd test
	 * adMode before using it.
	 */
	ViewGroup adContainer;
	AdBanner adLoader;

	// keep the list within 80% of the screen height
	private void resizeList(boolean initial) {
		if (initial) {
			// Example: a 1000 px display gives 800, minus a 60 px title gives 740, and in ad mode
			// minus a 100 px ad box gives 640; the list is only ever shrunk, never grown.
			int maxDialogHeight = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8f) - titleView.getHeight();
			if (MainActivity.adMode == 1)
				maxDialogHeight -= adContainer.getHeight();			
			
			if (listView.getHeight() > maxDialogHeight) {
				// Keeps the list's current width and fixes only its height.
				LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(listView.getWidth(), maxDialogHeight);
				listView.setLayoutParams(lparam);
			}
		}		
	}

	/**
	 * Cached in each row's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView label;
		ImageView icon;
		
		public ViewHolder(TextView label, ImageView icon) {
			this.label = label;
			this.icon = icon;
		}
	}
	
	public void dismiss() {
		// Clearing the banner here means the next startAd call builds a fresh one instead of
		// reusing a cancelled one.
		if (adLoader != null) {
			adLoader.cancelPending();
			adLoader = null;
		}
		AppUtils.dismissQuietly(dialog);
		
	}
	public void show() {
		BackupUtils.showDialog(dialog, activity);
	}	
	
	public AppChooser(MainActivity parentActivity, List apps) {
		activity = parentActivity;
		this.apps = apps;
		this.dialog = new AppChooserDialog();
	}
	
	public void startAd() {
		if (MainActivity.adMode == 1) {
			if (adLoader == null) {
				// Created lazily and reused across calls until dismiss or a focus gain clears it;
				// each call refreshes it.
				adLoader = AdBanner.getInstance(activity, adContainer, true);
			}
			adLoader.refreshAndRun();
		}
	}
	
	class AppChooserDialog extends AlertDialog {
		View contentView;
		public AppChooserDialog() {
			super(activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			// Routes back-press and outside-touch cancels through the outer dismiss so the banner
			// is cancelled too.
			setOnCancelListener(d -> AppChooser.this.dismiss());
			contentView = View.inflate(activity, LayoutIds.mydialog_layout, null);

			setView(contentView);

			int color = AppUtils.getThemeBackgroundColor();
			contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(color);

			// The title's measured height is later subtracted by resizeList.
			titleView = (TextView) contentView.findViewById(ViewIds.alertTitle);
			titleView.setTextColor(color);		
			
			ViewGroup dlistWrapper = (ViewGroup) contentView.findViewById(ViewIds.customPanel);

			View dlist = View.inflate(activity, LayoutIds.drives, null);
			dlistWrapper.addView(dlist);

			titleView.setText(ResourceIds.addotherapp);
			
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup)dlist.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}			
			
			listView = (ListView) dlist.findViewById(ViewIds.dlist);
			listView.setAdapter(new AppListAdapter(activity));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int pos, long id) {
					// The dialog closes before the shortcut is added, so the banner is cancelled
					// first.
					AppChooser.this.dismiss();
					activity.addAppShortcut((AppInfo) apps.get(pos));
				}
			});		
			
			 // In multi-window mode the title is fixed at 50 dp.
			 if (activity.isInMultiWindowMode()) {
				 ViewGroup.LayoutParams tlparams = titleView.getLayoutParams();
				 tlparams.height = AppUtils.dpToPx(activity, 50.0f);
				 titleView.setLayoutParams(tlparams);
			 }
		}

		public void onWindowFocusChanged (boolean hasFocus) {
			if (hasFocus) {
				// Runs on focus gain because the views have measured heights by then; the banner
				// is torn down and restarted so each regain of focus starts a fresh load.
				resizeList(true);
				if (adLoader != null) {
					adLoader.cancelPending();
					adLoader = null;
				}
				startAd();
			}
		}
	}

	private class AppListAdapter extends ArrayAdapter {
		private final Context context;

		public AppListAdapter(MainActivity activity) {
			super(activity, LayoutIds.drive_row, apps);
			this.context = activity;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView label;
			ImageView icon;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(LayoutIds.drive_row, parent, false);
				label = (TextView) convertView.findViewById(ViewIds.label);
				icon = (ImageView) convertView.findViewById(ViewIds.icon);
				convertView.setTag(new ViewHolder(label,icon));
			}
			else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				label = holder.label;
				icon = holder.icon;
			}
			
			AppInfo app = (AppInfo) apps.get(position);
			icon.setImageDrawable(app.icon);			
			label.setText(app.name);
			return convertView;
		}
	}	
}
