/*
 * Shows a themed dialog asking for a file or folder name, checks it, and reports the result to a
 * subclass. The constructor builds a ContentDialog, which fills in the view fields before the
 * constructor goes on to use them. The yes button validates the name and dismisses only on
 * success, storing the File in finalFile. The dismiss listener then calls onFileConfirmed or
 * onCancel. An ad banner is created when the window gains focus and released on dismiss, but only
 * when MainActivity.adMode is 1.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class FileTransferDialog {
	
	 public FileTransferDialog(Activity act, String title, String desc, File folder, String defaultfile, String extension, boolean folderonly) {
		this.act = act;
		this.folder = folder;
		isFolder = folderonly;
		this.extension = extension;
		// Must run before any use of nameinput, since ContentDialog's constructor assigns it.
		dialog = new ContentDialog(title, desc);
		if(defaultfile != null) {
			nameinput.setText(defaultfile);
			nameinput.setSelection(defaultfile.length());
		}
		nameinput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {}
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			// Clears any earlier validation warning as soon as the user edits the name.
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				warntext.setText("");
			}
		});
	}
	
	private void dismissDialog() {
		AppUtils.dismissQuietly(dialog);
	}
	
	public void startAd() {
		// adbox is only looked up when adMode is 1, so this check also keeps getInstance from
		// receiving a null container.
		if(MainActivity.adMode == 1) {
			if(ads == null)
				ads = AdBanner.getInstance(act, adbox, true);
			ads.refreshAndRun();
		}
	}
	
	/**
	 * Returns null and shows a warning if the name is blank or contains any of invalidChars, or if
	 * folder/name+extension already exists. Example: "a:b" fails on ':', and "notes" with ".txt"
	 * succeeds only if notes.txt is absent.
	 */
	File validateFile() {
		String name = nameinput.getText().toString();
		if(name.trim().length() == 0 ) {
			warntext.setText(isFolder ? ResourceIds.invalidfolder : ResourceIds.invalidfile);
			return null;
		}
		for (char c : invalidChars) {
            if(name.indexOf(c) >= 0) {
            	warntext.setText(isFolder ? ResourceIds.invalidfolder : ResourceIds.invalidfile);
            	return null;
            }
        }
		File file = new File(folder, name + extension);
		// Existing files get their own message, distinct from the invalid-name one.
		if(file.exists()) {
			warntext.setText(isFolder ? ResourceIds.invalidfolder3 : ResourceIds.invalidfile3);
			return null;
		}
		return file;
	}
	
	public abstract void onFileConfirmed(File file, boolean continueEditing);
	
	public void onCancel() {}
	
	public void hideContinueCheck() {
		continue_edit.setVisibility(View.GONE);
	}
	
	public void setYesText(String text) {
		yestext.setText(text);
	}
	
	public void showDialog() {
    	// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, kept unless the landscape or orientation
    	// checks below pick a fixed dp size.
    	int h = -2;
    	// Configuration orientation 2 is landscape. Screens with screenSize up to 7 get 560dp and
    	// larger ones get 700dp.
    	if(act.getResources().getConfiguration().orientation == 2 || MainActivity.orientation==0 || MainActivity.orientation==8)
    		h = MainActivity.screenSize<=7 ? AppUtils.dpToPx(act,560) : AppUtils.dpToPx(act,700);
    	BackupUtils.showDialogWithWidth(dialog, act, h);
	}
	
	class ContentDialog extends AlertDialog {

		View v;
		
		ContentDialog(String title, String text) {
            super(act,2);
            setCancelable(true);
            setView(v = View.inflate(act, LayoutIds.mydialog_layout, null));
            int c = AppUtils.getThemeBackgroundColor();
            v.findViewById(ViewIds.titleDivider).setBackgroundColor(c);
            TextView t = (TextView)v.findViewById(ViewIds.alertTitle);
            t.setTextColor(c);
            ViewGroup customPanel = (ViewGroup)v.findViewById(ViewIds.customPanel);
            View v2 = View.inflate(act, LayoutIds.newnamedialog, null);
            customPanel.addView(v2);
            display = act.getWindowManager().getDefaultDisplay();
            descview = (TextView)v2.findViewById(ViewIds.desc);
            nameinput = (EditText)v2.findViewById(ViewIds.newname);
            warntext = (TextView)v2.findViewById(ViewIds.warntext);
            t.setText(title);
            descview.setText(text);
            // The ad strip's 50dp is reserved out of the space left for the description.
            int offset = MainActivity.adMode == 1 ? AppUtils.dpToPx(act, 50) : 0;
            int availableheight = (int) (display.getHeight()*0.8f 
            		- AppUtils.dpToPx(act, 116) - offset);
            // Example: a 2000px display at density 2 gives 1600-232-100=1268, and 1268/36=35
            // lines, which is then capped at 20.
            int maxlines = availableheight/AppUtils.dpToPx(act, 18);
            descview.setMaxLines(Math.min(20, maxlines));
            descview.setMovementMethod(LinkMovementMethod.getInstance());
            
            bg3 = v2.findViewById(ViewIds.bg3);
            View bg5 = v2.findViewById(ViewIds.bg5);
            
            yestext = (TextView)v2.findViewById(ViewIds.yes);
            
            bg3.setBackgroundResource(AppUtils.getMainButtonResource());
            yestext.setTextColor(AppUtils.getSecondaryTextColor());
            // finalFile is set only when validation passes, so the dismiss listener sees a file
            // only after a confirmed name.
            bg3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					finalFile = null;
					finalFile = validateFile();
            		if(finalFile != null)
            			dismissDialog();
				}
			});
            
            // Cancel clears finalFile so that dismissal routes to onCancel.
            bg5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					cancelled = true;
					finalFile = null;
            		dismissDialog();
				}
			});
            
            if(MainActivity.adMode == 1) {
            	adbox = (ViewGroup)v2.findViewById(ViewIds.adbox);
            	adbox.setVisibility(View.VISIBLE);
            }
            
            continue_edit = (CheckBox)v2.findViewById(ViewIds.continue_edit);
            
        	this.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					// A null folder also counts as cancellation, whatever name was entered.
					if(folder == null || finalFile == null)
						onCancel();
					else 
						onFileConfirmed(finalFile, continue_edit.isChecked());
					// The banner is released on every dismissal so that no pending ad work
					// outlives the dialog.
					if(ads != null) {
						ads.cancelPending();
                		ads = null;
                	}
				}
			});
        	// Multi-window mode shrinks the title to 50dp and both buttons to 40dp to save
        	// vertical space.
        	if(act.isInMultiWindowMode()) {
        		int h = AppUtils.dpToPx(act, 40);
     		
        		ViewGroup.LayoutParams params = t.getLayoutParams();
            	params.height = AppUtils.dpToPx(act, 50);
            	t.setLayoutParams(params);
            	
            	params = bg3.getLayoutParams();
            	params.height = h;
            	bg3.setLayoutParams(params);
            	
            	params = bg5.getLayoutParams();
            	params.height = h;
            	bg5.setLayoutParams(params);
            }
            
	    }
		
		@Override
		public void onCreate(Bundle s) {
			super.onCreate(s);
			// In fullscreen mode 2 the window is made non-focusable and copies the activity's
			// system UI visibility onto the dialog's decor view.
			if(MainActivity.fullscreenMode == 2) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		 		dialog.getWindow().getDecorView().setSystemUiVisibility(act.getWindow().getDecorView().getSystemUiVisibility());
	    	}
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// Each focus gain discards any existing banner and starts a fresh one through startAd.
			if(hasFocus) {
				bg3.requestFocus();
				if(ads != null) {
        			ads.cancelPending();
            		ads = null;
            	}
        		startAd();
			}
		}
		
		@Override
		public boolean onKeyDown(int code, KeyEvent event) {
	    	// Back dismisses through the same quiet path as the buttons, and the dismiss listener
	    	// still runs.
	    	if(code == KeyEvent.KEYCODE_BACK) {
				AppUtils.dismissQuietly(this);
	    		return true;
	    	}
	    	else
	    		return super.onKeyDown(code, event);
		}
	}

	/**
	 * Characters that validateFile rejects anywhere in the entered name.
	 */
	final char[] invalidChars = {'|','\\','?','*','<','\"',':','>', '/'};
	private Display display;
	private TextView warntext;
	private EditText nameinput;
	private TextView descview;
	
	Dialog dialog;
	AdBanner ads;
	
	/**
	 * Written by the yes and cancel buttons and read by the dismiss listener.
	 */
	private File finalFile;
	private Activity act;
	private File folder;
	String extension;
	protected boolean isFolder;
	
	private TextView yestext;
	
	/**
	 * Set only by the cancel button, and never reset here.
	 */
	protected boolean cancelled;
	private ViewGroup adbox;
	
	private View bg3;
	
	private CheckBox continue_edit;
	
}
