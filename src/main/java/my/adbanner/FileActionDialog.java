/*
 * Base controller for a three-button dialog about the current file; subclasses supply onDelete,
 * onRewind, onCancel and onSettingsClosed. Each button only sets its flag and dismisses, and the
 * single dismiss listener then routes: bg3 to onDelete, bg4 to performFileAction, anything else,
 * including Back, to onSettingsClosed. performFileAction acts on MainActivity.closeButtonAction:
 * value 1 leads to a delete confirmation through one of three storage routes, and value 2 leads to
 * onRewind. The ad banner is created lazily in startAd and dropped on dismiss and on each refocus.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import app.jaltetia.BookContent;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.SettingIds;
import app.resources.ResourceIds;

import java.io.File;

public abstract class FileActionDialog {

	/**
	 * Holds the ActionDialog built in the constructor; its onCreate reads this field, which is
	 * assigned by the time the dialog is shown.
	 */
	private Dialog dialog;
	private boolean blockVolumeKeys;
	/**
	 * Click flags are written only by the button listeners and read once by the dismiss listener
	 * to choose the follow-up callback.
	 */
	private boolean rewindClicked;
	private boolean settingsClicked;
	private boolean deleteClicked;
	/**
	 * The bg3 view; it takes focus whenever the dialog window regains focus.
	 */
	private View firstButton;
	
	Activity activity;
	/**
	 * Null until startAd runs in ad mode 1, and reset to null on dismiss and on every refocus.
	 */
	AdBanner adController;
	ViewGroup adBox;
	File file;

	public FileActionDialog(Activity activity, File file, boolean blockVolumeKeys) {
		this.activity = activity;
		this.blockVolumeKeys = blockVolumeKeys;
		this.file = file;
		// Built with a null title and description, so the default title resource is used and the
		// description view keeps its layout text.
		dialog = new ActionDialog(null, null);
	}

	/**
	 * Passes -2 as the width unless the configuration orientation is 2 or MainActivity.orientation
	 * is 0 or 8; in those cases a MainActivity.screenSize above 7 gives 700 dp and any other gives
	 * 560 dp.
	 */
	public void applyDialogSize() {
		int value;

		// dialog width from orientation and screen size
		if (activity.getResources().getConfiguration().orientation != 2 && MainActivity.orientation != 0 && MainActivity.orientation != 8) {
			value = -2;
		} else if (MainActivity.screenSize > 7) {
			value = AppUtils.dpToPx(activity, 700.0F);
		} else {
			value = AppUtils.dpToPx(activity, 560.0F);
		}

		BackupUtils.showDialogWithWidth(dialog, activity, value);
	}

	/**
	 * Does nothing unless MainActivity.adMode is 1, the only mode in which adBox is set; reuses an
	 * existing controller, otherwise creates one, then refreshes it.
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
	 * closeButtonAction values other than 1 and 2 do nothing.
	 */
	public void performFileAction() {
		int closeAction = MainActivity.closeButtonAction;

		if (closeAction == 1) {
			int resId;
			if (MainActivity.labelStyle > 0) {
				resId = ResourceIds.ook2;
			} else {
				resId = ResourceIds.ook;
			}

			// Files under the USB root are deleted through their document entry instead of
			// java.io.File, and this dialog, unlike showDeleteDialog, performs the deletion on
			// confirm.
			boolean isUsbDocTree = BookContent.isInUsbRoot(file.getAbsolutePath());
			if (isUsbDocTree) {
				MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(activity.getString(ResourceIds.delete) + "\n\n" + file.getName()), activity.getString(resId), false, true, false, null, false) {
					@Override
					public void onDismissed() {
						FileActionDialog.this.onDelete();
					}

					@Override
					public void onConfirmed() {
						if (BookContent.findDocument(FileActionDialog.this.file, true).delete()) {
							AppUtils.deleteFileAndBookmarks(FileActionDialog.this.file, FileActionDialog.this.activity);
						} else {
							Toast.makeText(FileActionDialog.this.activity, ResourceIds.notdeleted, Toast.LENGTH_SHORT).show();
						}
						FileActionDialog.this.onDelete();
					}
				};
				// Every confirmation built here and in FileCallbackHandler calls
				// animateDescription and then resizeDialog.
				dialog.animateDescription();
				dialog.resizeDialog();
				return;
			}

			// For other listed storage, write access is checked first; FileCallbackHandler
			// continues the flow once the path is resolved or not.
			if (UsbStorageHelper.isInStorageList(file)) {
				FileCallbackHandler callback = new FileCallbackHandler(this, resId);
				int action = UsbStorageHelper.checkWritePermission(file, activity, 0, callback);
				// A result above 1 returns here and leaves the rest to callback; 0 or 1 fall
				// through to showDeleteDialog.
				if (action > 1) {
					return;
				}
			}

			showDeleteDialog(resId);
		} else if (closeAction == 2) {
			onRewind();
		}
	}

	/**
	 * Shows the delete confirmation without deleting anything itself: confirming calls onCancel
	 * and dismissing calls onDelete. It is package-visible so SettingsRetryDialog can fall back to
	 * it.
	 */
	final void showDeleteDialog(int resId) {
		MessageDialog dialog = new MessageDialog(activity, activity.getString(ResourceIds.deletefile3), AppUtils.formatDoubleNewline(activity.getString(ResourceIds.delete) + "\n\n" + file.getName()), activity.getString(resId), false, true, false, null, false) {
			@Override
			public void onDismissed() {
				FileActionDialog.this.onDelete();
			}

			@Override
			public void onConfirmed() {
				FileActionDialog.this.onCancel();
			}
		};
		dialog.animateDescription();
		dialog.resizeDialog();
	}

	/**
	 * Passes closeButtonAction + 2 as the checked index; FileOptionsDialog.onItemSelected maps
	 * back by subtracting 2, so action 1 checks index 3.
	 */
	public static void showOptionsDialog(Activity activity, boolean blockVolumeKeys) {
		String[] options = activity.getResources().getStringArray(SettingIds.closebutton);

		FileOptionsDialog dialog =
			new FileOptionsDialog(activity, activity.getString(ResourceIds.showdelete), options, MainActivity.closeButtonAction + 2, blockVolumeKeys, activity);
		dialog.show();
	}

	public abstract void onDelete();

	public abstract void onRewind();

	public abstract void onCancel();

	public abstract void onSettingsClosed(boolean showSettings);

	/**
	 * Builds the three buttons inside the shared dialog layout, colours them from the theme, and
	 * wires the clicks to the dismiss routing.
	 */
	class ActionDialog extends AlertDialog {

		View view;
		TextView detail1;
		TextView detail3;
		TextView detail4;
		TextView detail5;
		View bg4;
		View bg5;

		public ActionDialog(String title, String description) {
			super(activity, 2);
			setCancelable(true);

			view = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(view);

			int bgColor = AppUtils.getThemeBackgroundColor();
			view.findViewById(ViewIds.titleDivider).setBackgroundColor(bgColor);
			TextView titleView = (TextView) view.findViewById(ViewIds.alertTitle);
			titleView.setTextColor(bgColor);

			ViewGroup customPanel = (ViewGroup) view.findViewById(ViewIds.customPanel);
			View contentView = View.inflate(activity, LayoutIds.questionactivity3, null);
			customPanel.addView(contentView);

			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setText(ResourceIds.fileclose);
			}

			detail1 = (TextView) contentView.findViewById(ViewIds.detail1);
			detail1.setFocusable(false);
			detail3 = (TextView) contentView.findViewById(ViewIds.detail3);
			detail4 = (TextView) contentView.findViewById(ViewIds.detail4);
			detail5 = (TextView) contentView.findViewById(ViewIds.detail5);
			firstButton = contentView.findViewById(ViewIds.bg3);
			bg4 = contentView.findViewById(ViewIds.bg4);
			bg5 = contentView.findViewById(ViewIds.bg5);

			if (description != null) {
				detail1.setText(description);
			}
			bg5.setBackgroundResource(AppUtils.getAccentDrawable());

			// With labelStyle above 0, all three buttons get the alternate texts; otherwise only
			// detail4 changes, and only when closeButtonAction is 2.
			if (MainActivity.labelStyle > 0) {
				detail3.setText(ResourceIds.closefile2);

				if (MainActivity.closeButtonAction == 2) {
					detail4.setText(ResourceIds.yes_rewind2);
				} else {
					detail4.setText(ResourceIds.yes_delete2);
				}
				detail5.setText(ResourceIds.setup2);
			} else if (MainActivity.closeButtonAction == 2) {
				detail4.setText(ResourceIds.yes_rewind);
			}

			bg4.setBackgroundResource(AppUtils.getDialogListSelector());
			detail4.setTextColor(AppUtils.getSecondaryTextColor());
			bg4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rewindClicked = true;
					AppUtils.dismissQuietly(ActionDialog.this);
				}
			});
			firstButton.setBackgroundResource(AppUtils.getDialogListSelector());
			detail3.setTextColor(AppUtils.getSecondaryTextColor());
			firstButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteClicked = true;
					AppUtils.dismissQuietly(ActionDialog.this);
				}
			});
			bg5.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					settingsClicked = true;
					AppUtils.dismissQuietly(ActionDialog.this);
				}
			});
			// Runs on every dismissal, so exactly one of onDelete, performFileAction or
			// onSettingsClosed fires; settingsClicked false tells the subclass the bg5 button was
			// not used.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (deleteClicked) {
						onDelete();
					} else if (rewindClicked) {
						performFileAction();
					} else {
						onSettingsClosed(settingsClicked);
					}
	
					if (adController != null) {
						adController.cancelPending();
						adController = null;
					}
				}
			});

			// A display narrower than 500 px gets smaller text.
			if (activity.getWindowManager().getDefaultDisplay().getWidth() < 500) {
				detail1.setTextSize(16f);
				detail3.setTextSize(16f);
				detail4.setTextSize(16f);
				((TextView) contentView.findViewById(ViewIds.detail5)).setTextSize(12f);
			}

			if (MainActivity.adMode == 1) {
				adBox = (ViewGroup) contentView.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}

			// in multi-window mode, shrink the title and the action buttons
			if (activity.isInMultiWindowMode()) {
				int keyHeightPx = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams params = titleView.getLayoutParams();
				params.height = AppUtils.dpToPx(activity, 50);
				titleView.setLayoutParams(params);

				params = firstButton.getLayoutParams();
				params.height = keyHeightPx;
				firstButton.setLayoutParams(params);

				params = bg4.getLayoutParams();
				params.height = keyHeightPx;
				bg4.setLayoutParams(params);

				params = bg5.getLayoutParams();
				params.height = keyHeightPx;
				bg5.setLayoutParams(params);
			}
		}

		/**
		 * On every focus gain the old banner is dropped, so startAd always builds a fresh one in
		 * ad mode 1.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			if (hasFocus) {
				firstButton.requestFocus();

				if (adController != null) {
					adController.cancelPending();
					adController = null;
				}
				startAd();
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// With blockVolumeKeys set, both volume keys are consumed on down and up, so the
			// default key handling never sees them.
			if (blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			}
			// Back dismisses directly; with no click flag set, the dismiss listener calls
			// onSettingsClosed(false).
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (blockVolumeKeys && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
				return true;
			}
			return super.onKeyUp(keyCode, event);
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
}
