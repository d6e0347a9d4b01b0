/*
 * Shows a progress dialog for a file task and drives it from the main button's current label:
 * pause asks to stop, openfile closes the dialog and opens the downloaded file, closefile closes
 * it, and any other label starts the download. The download runs on a new thread through the
 * DownloadJob given to setTask, stores its result in file, and then refreshes the current pager
 * page on the UI thread. The inner ProgressAlert builds the views and fills the outer fields that
 * the other methods use. An ad banner is started on focus gain and released on dismiss.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class FileTaskDialog {
	/**
	 * Created lazily in startAd; released and cleared by dismiss and on each focus gain.
	 */
	AdBanner adHolder;
	NumberProgressBar progressBar;
	TextView actionButton;
	/**
	 * When false the check box is made invisible but still takes its space in the layout.
	 */
	boolean allowDelete;
    CheckBox deleteCheck;
	ViewGroup adBox;
	/**
	 * Must be set through setTask before the button reaches the stop or download branch.
	 */
	DownloadJob task;
	View bgButton;
	 Dialog dialog;
	Activity activity;
	/**
	 * Written by the download thread with the result of task.download and read by the openfile
	 * branch.
	 */
	File file;
	/**
	 * Delegates with allowDelete set to true.
	 */
	public FileTaskDialog(Activity activity, String title, CharSequence inilog) {
		this(activity, title, inilog, true);
	}
	public FileTaskDialog(Activity activity, final String title, final CharSequence inilog, boolean allowDelete) {
		super();
		 this.activity = activity;
		 this.allowDelete = allowDelete;
		 // ProgressAlert reads activity and allowDelete while it is built, so both are assigned
		 // before this line.
		 dialog = new ProgressAlert(title, inilog);
	}
	/**
	 * Acts only when the activity is a MainActivity. The openingFile flag is set at once, and the
	 * open itself is posted to the UI thread.
	 */
	static void openFile(Activity activity, final File file) {
		if (activity instanceof MainActivity) {
			final MainActivity mainActivity = (MainActivity)activity;
			mainActivity.openingFile = true;
			 mainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mainActivity.openFile(file, null, false, false);
					}
				});
		}
	}

	 /**
	  * Cancels the banner before closing, so no pending ad work outlives the dialog.
	  */
	 public void dismiss() {
			if (adHolder != null) {
			 adHolder.cancelPending();
			 adHolder = null;
		}
			AppUtils.dismissQuietly(dialog);
	 }
	 
	 /**
	  * The button label is the only state read here. It is compared against localized strings, so
	  * each branch depends on the label text matching one of those strings exactly.
	  */
	 public void onButtonClick() {
		 String cstr = actionButton.getText().toString();
		 if (cstr.equals(activity.getString(ResourceIds.pause))) {
				new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.dostop)) {
					 @Override
					public void onConfirmed() {
						// After stopping, only pager pages 0 and 2 are refreshed. Page 0 saves the
						// current path under currentLocation and clears the list; page 2 notifies
						// the bookmark fragment. Other pages are left as they are.
						task.stop();
						if (MainActivity.pager.getCurrentItem() == 0) {
						 MainActivity.pageStates.put(MainActivity.currentLocation, MainActivity.fileListFragment.getCurrentPath());

						 MainActivity.fileListFragment.setItems(null);
						} else if (MainActivity.pager.getCurrentItem() == 2) {
							MainActivity.bookmarkFragment.onFinished(false, null);
						}
					}
					@Override
					public void onDismissed() {
					}
				}.resizeDialog();
		 } else if (cstr.equals(activity.getString(ResourceIds.openfile))) {
			 	dismiss();
				if (file != null) {
					openFile(activity, file);
				}
		 } else if (cstr.equals(activity.getString(ResourceIds.closefile))) {
			 	dismiss();
		 } else {
			 // The download blocks, so it runs on its own thread. It receives the progress bar,
			 // button label and check box.
			 new Thread() {
				 @Override
				 public void run() {
					 file = task.download(progressBar, actionButton, deleteCheck);
					 // Fragment views may only be touched on the UI thread, so the page refresh is
					 // posted back to it.
					 activity.runOnUiThread(new Runnable() {



						@Override
						public void run() {
							if (MainActivity.pager.getCurrentItem() == 0) {
							 MainActivity.pageStates.put(MainActivity.currentLocation, MainActivity.fileListFragment.getCurrentPath());

							 MainActivity.fileListFragment.setItems(null);
							} else if (MainActivity.pager.getCurrentItem() == 2) {
								MainActivity.bookmarkFragment.onFinished(false, null);
							}
						}
					 });
				 }
			 }.start();
		 }
	 }
	 
	public void setTask(DownloadJob task) {
		this.task = task;
	}
		/**
		 * A fixed width is used in landscape, or when MainActivity.orientation is 0 or 8. It is
		 * 700dp when screenSize exceeds 7 and 560dp otherwise; for example, screenSize 7 gives
		 * 560dp. Any other case wraps the content.
		 */
		public void resizeDialog() {
			Dialog tempDialog;
			Activity tempHost;
			int scalableWidth;
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
					|| MainActivity.orientation == 0 || MainActivity.orientation == 8) {
				tempHost = activity;
				tempDialog = dialog;
				int width;
				if (MainActivity.screenSize > 7) {
					width = 700;
					
				} else {
					width = 560;
				}
				scalableWidth = AppUtils.dpToPx(tempHost, width);
				
			} else {
				tempHost = activity;
				tempDialog = dialog;
				scalableWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
				
			}
			BackupUtils.showDialogWithWidth(tempDialog, tempHost, scalableWidth);
		}
	 /**
	  * Inflates the dialog layout and assigns the outer progressBar, deleteCheck, bgButton,
	  * actionButton and adBox fields that the rest of FileTaskDialog relies on.
	  */
	 class ProgressAlert extends AlertDialog {
		  View contentView;
		 public ProgressAlert(final String title, final CharSequence inilog) {
			  super(activity, AlertDialog.THEME_HOLO_DARK);
				 setCancelable(true);
				 contentView = View.inflate(activity, LayoutIds.mydialog_layout, null);
				 setView(contentView);
				 int textColor = AppUtils.getThemeBackgroundColor();
				 contentView.findViewById(ViewIds.titleDivider).setBackgroundColor(textColor);
				 TextView titleView = (TextView)contentView.findViewById(ViewIds.alertTitle);
				 titleView.setTextColor(textColor);

				 ViewGroup content = (ViewGroup)contentView.findViewById(ViewIds.customPanel);

					View view = View.inflate(activity, LayoutIds.myprogressdialog, null);
					content.addView(view);
				 progressBar = (NumberProgressBar)view.findViewById(ViewIds.pro);
				 titleView.setText(title);
				 TextView logView = (TextView)view.findViewById(ViewIds.desc);
				 logView.setText(inilog);

				deleteCheck = (CheckBox)view.findViewById(ViewIds.delete);

				if (!allowDelete) {
					deleteCheck.setVisibility(View.INVISIBLE);
				}
				 final View mainButtonLayout = view.findViewById(ViewIds.bg3);
				 bgButton = mainButtonLayout;
				 actionButton = (TextView)view.findViewById(ViewIds.yes);
				 mainButtonLayout.setBackgroundResource(AppUtils.getMainButtonResource());
				 
				 actionButton.setTextColor(AppUtils.getSecondaryTextColor());
				 mainButtonLayout.setOnClickListener(new View.OnClickListener() {

					 @Override
					 public void onClick(View v) {
						 onButtonClick();

					 }
				 });
				 final View layout2 = view.findViewById(ViewIds.bg5);
				 layout2.setOnClickListener(new View.OnClickListener() {

					 @Override
					 public void onClick(View v) {
						 // While the label reads pause, this button also asks to stop; otherwise
						 // it simply closes the dialog.
						 if (actionButton.getText().toString().equals(getContext().getString(ResourceIds.pause))) {
							 onButtonClick();
						 } else {
							 FileTaskDialog.this.dismiss();
						 }

					 }
				 });
		// adBox is assigned only here and only when adMode is 1; startAd uses it under the same
		// condition.
		if (MainActivity.adMode == 1) {
		      adBox = (ViewGroup)view.findViewById(ViewIds.adbox);
		      adBox.setVisibility(View.VISIBLE);
			}
	 // In multi-window mode the title is set to 50dp and both buttons to 40dp tall.
	 if (activity.isInMultiWindowMode()) {
	    int h = AppUtils.dpToPx(activity, 40);
	   ViewGroup.LayoutParams titleParams = titleView.getLayoutParams();
	   titleParams.height = AppUtils.dpToPx(activity, 50);
	   titleView.setLayoutParams(titleParams);
	   ViewGroup.LayoutParams buttonParams = bgButton.getLayoutParams();
	   buttonParams.height = h;
	   bgButton.setLayoutParams(buttonParams);
	   ViewGroup.LayoutParams layout2Params = layout2.getLayoutParams();
	   layout2Params.height = h;
	   layout2.setLayoutParams(layout2Params);
	 }
			 }
		 /**
		  * Clearing adHolder first makes startAd fetch a fresh banner on every focus gain.
		  */
		 @Override
			public void onWindowFocusChanged(boolean hasFocus) {
				if (hasFocus) {
					bgButton.requestFocus();
					 if (adHolder != null) {
						 adHolder.cancelPending();
						 adHolder = null;
					 }

					startAd();
				}
			}
	 }
	 /**
	  * Reuses an existing banner if there is one, otherwise obtains one for adBox, then refreshes
	  * and runs it.
	  */
	 public void startAd() {
			if (MainActivity.adMode == 1) {
				if (adHolder == null) {
				 adHolder = AdBanner.getInstance(activity, adBox, true);
				}
				adHolder.refreshAndRun();
				}
		}
}
