/*
 * Builds a dark-themed alert dialog that asks either for a new name for a given file or folder or,
 * when no file is given, for a plain name such as a bookmark name. The outcome is reported through
 * the overridable onFileConfirmed, onNameConfirmed and onCancel hooks. The inner RenameAlertDialog
 * inflates the layout and fills the outer class's view fields. The OK panel validates the input,
 * stores resultFile or resultName and dismisses, and the dismiss listener picks the hook from
 * those fields. In ad mode 1 a banner is started each time the window gains focus and is released
 * on dismiss, and a static helper moves stored recent-file and bookmark entries after a rename.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.jaltetia.DavConstants;
import app.jaltetia.DocumentEntry;
import app.jaltetia.BookContent;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import java.io.File;
import java.util.StringTokenizer;

public abstract class RenameDialog {
	Dialog dialog;
	AdBanner adController;
	private View nameBox;
	private Activity activity;	
	private CheckBox setNameCheck;
	private TextView yesLabel;
	private TextView warnText;
	private EditText nameInput;
	private TextView description, nameLabel;
	private Display display;
	protected boolean cancelled;
	private File originalFile, resultFile;
	private String resultName;
	private View okPanel, cancelPanel;
	private String extension;
	private TextView detailText;
	protected boolean keepExtension;
	private int fileType;
	private ViewGroup adContainer;
	
	/**
	 * Keeps the extension only when the file is a regular file, uses DavConstants.ONE as the file
	 * type and passes no name key or old name.
	 */
	public RenameDialog(Activity activity, String title, CharSequence desc, File file){
		this(activity, title, desc, file, file != null ? file.isFile() : false, DavConstants.ONE, null, null);
	}
	
	/**
	 * With no file, nameKey chooses between a visible name box prefilled with oldName and a
	 * checkbox that shows or hides the name box and the warning text.
	 */
	public RenameDialog(Activity activity, String title, CharSequence desc, File file, 
			boolean keepExtension, int fileType, String nameKey, String oldName){
		this.activity = activity;
		originalFile = file;
		this.keepExtension = keepExtension;
		this.fileType = fileType;
		// This must come first, because the RenameAlertDialog constructor assigns nameLabel,
		// nameBox, nameInput, setNameCheck and warnText, which the lines below use.
		dialog = new RenameAlertDialog(title, desc);
		if(file == null){	
			if(nameKey != null){
				nameLabel.setText(nameKey);
				nameBox.setVisibility(View.VISIBLE);
				nameInput.setText(oldName);
				try{
					nameInput.setSelection(oldName.length());
				}catch(IndexOutOfBoundsException e){}
			} else {
				setNameCheck.setVisibility(View.VISIBLE);
				setNameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						int visibility = isChecked ? View.VISIBLE : View.GONE;
						nameBox.setVisibility(visibility);						
						warnText.setVisibility(visibility);
						if(isChecked)
							warnText.setText("");
					}				
				});
				// The warning starts hidden, and the checkbox listener shows it together with the
				// name box.
				warnText.setVisibility(View.GONE);
			}
		}
		// Any edit clears the previous validation message.
		nameInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				warnText.setText("");}			
		});
	}
	
	private void dismiss(){
		AppUtils.dismissQuietly(dialog);
	}
	
	/**
	 * Runs only when the stored lastfiles preference is non-empty, but the newline-separated lines
	 * are taken from MainActivity.lastFiles. Each line whose path equals old, or lies under old/
	 * when isdir is true, gets the new path, its bookmark key is moved and the read cache is
	 * renamed.
	 */
	static void updateBookmarkPaths(SharedPreferences preferences, File old, File newFile, boolean isdir){
		String lastFiles = preferences.getString("lastfiles", null);
		if(lastFiles != null && lastFiles.length() > 0){
			StringBuilder sb = new StringBuilder();
			final SharedPreferences.Editor edit = preferences.edit();
			final String newS = newFile.getAbsolutePath();
			final String oldS = old.getAbsolutePath();
			final String dirstart = oldS + '/';
			final StringTokenizer st = new StringTokenizer(MainActivity.lastFiles, "\n");
			while(st.hasMoreTokens()){
				String line = st.nextToken();
				String[] tok;
		        // A v2: or v3: prefix is dropped before the line is split on tabs, and the first
		        // field is the path.
		        if(line.startsWith("v2:") || line.startsWith("v3:")) {
		        	tok = line.substring(3).split("\t");			            		
		        } else {		        	
		        	tok = line.split("\t");		
		        }	
		        // Lines that neither name the old file nor, for a folder, lie beneath it are
		        // copied unchanged.
		        if(!(new File(tok[0])).equals(old) 
		        		&& !(isdir && tok[0].startsWith(dirstart))){
		        	sb.append('\n').append(line);
		        	continue;
		        }
		        sb.append('\n');
		        // For a folder the old prefix is replaced inside the path, so renaming /a/b to
		        // /a/c turns /a/b/x.txt into /a/c/x.txt; for a file the whole path becomes the new
		        // one.
		        String newPath = isdir ? tok[0].replace(oldS, newS) : newS;
		        sb.append(line.replace(tok[0], newPath));
		        // An image bookmark key takes precedence, and the text key is moved only when
		        // there is no image key.
		        String bm = "bm-img-" + tok[0];
		        String s = preferences.getString(bm, null);
		        if(s != null){
		        	edit.remove(bm);
		        	edit.putString("bm-img-" + newPath, s);
		        } else {
		        	bm = "bm-txt-" + tok[0];
		        	s = preferences.getString(bm, null);
		        	if(s != null){
		        		edit.remove(bm);
		        		edit.putString("bm-txt-" + newPath, s);
		        	}
		        }
		        if(isdir){
		        	ReadCache.renameFolder(oldS, newS);
		        } else {
		        	ReadCache.renameFile(old.getParentFile().getAbsolutePath(), 
			              old.getName(), newFile.getName());
		        }
			}
			// Every line was written with a leading newline, so the first character is dropped.
			if(sb.length() > 0)
				MainActivity.lastFiles = sb.substring(1);
			else
				MainActivity.lastFiles = null;
			// The settings go into the same editor, so a single apply commits them together with
			// the moved bookmark keys.
			MainActivity.saveSettings(edit);
			edit.apply();
		}		
	}
	
	/**
	 * The dismiss listener calls these hooks; they are empty by default, so a subclass overrides
	 * only the outcomes it needs.
	 */
	public void onCancel(){}
	
	public void onFileConfirmed(File newFile){}
	
	public void onNameConfirmed(String name){}
	
	/**
	 * Checks and hides the checkbox, so the OK panel takes the validateName path, and places the
	 * cursor after any prefilled name.
	 */
	public void showNameBox(String name){
		setNameCheck.setChecked(true);
		setNameCheck.setVisibility(View.GONE);
		nameBox.setVisibility(View.VISIBLE);
		if(name != null){
			nameInput.setText(name);
			nameInput.setSelection(name.length());
		}
		warnText.setVisibility(View.VISIBLE);
		warnText.setText("");
	}
	
	public void setDetail(String text){
		detailText.setText(text);
		cancelPanel.setBackgroundResource(AppUtils.getAccentDrawable());
	}
	
	public void setConfirmText(String text){
		yesLabel.setText(text);
	}
	
	/**
	 * Its constructor inflates the views and wires the OK, cancel and dismiss handlers. It also
	 * sets the cursor position and the description's line limit.
	 */
	class RenameAlertDialog extends AlertDialog{
		View view;

		RenameAlertDialog(String title, CharSequence desc) {
			super(RenameDialog.this.activity, AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);
			// The generic dialog frame is inflated first, and the rename layout is then placed
			// inside its customPanel.
			view = View.inflate(activity, LayoutIds.mydialog_layout, null);
			setView(view);
			int color = AppUtils.getThemeBackgroundColor();
			view.findViewById(ViewIds.titleDivider).setBackgroundColor(color);
			TextView alertTitle = (TextView)view.findViewById(ViewIds.alertTitle);
			alertTitle.setTextColor(color);
			final ViewGroup box = (ViewGroup)view.findViewById(ViewIds.customPanel);
			View v = View.inflate(activity, LayoutIds.renamedialog, null);
			box.addView(v);
			display = activity.getWindowManager().getDefaultDisplay();
			description = (TextView)v.findViewById(ViewIds.desc);
			description.setFocusable(false);
			nameInput = (EditText)v.findViewById(ViewIds.newname);
			warnText = (TextView)v.findViewById(ViewIds.warntext);
			setNameCheck = (CheckBox)v.findViewById(ViewIds.setname);
			nameBox = v.findViewById(ViewIds.txtbox);
			nameLabel = (TextView)v.findViewById(ViewIds.txtname);
			if(title != null)
				alertTitle.setText(title);
			else
				alertTitle.setVisibility(View.GONE);
			description.setText(desc);
			if(originalFile != null){
				String oname = originalFile.getName();
				nameBox.setVisibility(View.VISIBLE);
				String n = null;
				// With keepExtension set, only the part before the last dot can be edited:
				// report.pdf shows report and stores pdf. Names that have no dot, or whose only
				// dot comes first, are shown whole.
				int n1 = oname.lastIndexOf('.');
				if(keepExtension && n1 > 0){
					extension = oname.substring(n1 + 1);
					n = oname.substring(0, n1);
					nameInput.setText(n);
					try{
						nameInput.setSelection(n1);
					}catch(IndexOutOfBoundsException e){
					}	
				}
				if(n == null){
					nameInput.setText(oname);
					try{
						nameInput.setSelection(oname.length());
					}catch(IndexOutOfBoundsException e){
					}
				}
			} else {
				// With no file, input is capped at 20 characters and the label reads as a bookmark
				// name.
				nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				TextView txtname = (TextView) v.findViewById(ViewIds.txtname);				
				txtname.setText(activity.getString(ResourceIds.bookmarkn) + " : ");
			}
			// Line limit: 80% of the display height, minus 116 dp of chrome and a 50 dp banner
			// when ads show, divided by an 18 dp line. For example, 1000 px at density 1 with no
			// banner gives (800 - 116) / 18 = 38, which is capped at 20.
			int bannerHeight = MainActivity.adMode == 1 ? AppUtils.dpToPx(activity, 50) : 0;
			float f = (display.getHeight() * 0.80f);
			int h = (int) (f - AppUtils.dpToPx(activity, 116) - bannerHeight) 
					/ AppUtils.dpToPx(activity, 18);
			description.setMaxLines(Math.min(20, h));
			description.setMovementMethod(LinkMovementMethod.getInstance());
			okPanel = v.findViewById(ViewIds.bg3);
			cancelPanel = v.findViewById(ViewIds.bg5);
			yesLabel = (TextView)okPanel.findViewById(ViewIds.yes);
			detailText = (TextView)cancelPanel.findViewById(ViewIds.detail5);
			okPanel.setBackgroundResource(AppUtils.getMainButtonResource());
			yesLabel.setTextColor(AppUtils.getSecondaryTextColor());
			// With a file, validateFile must succeed. Without one, a name is validated only when
			// the name box is in use, and otherwise an empty name is reported. On a failed check
			// it returns without dismissing, so the warning stays visible.
			okPanel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					resultFile = null;
					resultName = null;
					if(originalFile != null){
						resultFile = validateFile();
						if(resultFile == null)
							return;
					} else if(setNameCheck.isChecked() || nameBox.getVisibility() == View.VISIBLE){
						resultName = validateName();
						if(resultName == null)
							return;
					} else {
						resultName = "";
					}					
					RenameDialog.this.dismiss();
				}
			});
			// Clearing both results makes the dismiss listener choose onCancel.
			cancelPanel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					cancelled = true;
					resultFile = null;
					resultName = null;
					RenameDialog.this.dismiss();
				}
			});
			if(MainActivity.adMode == 1){
				adContainer = (ViewGroup)v.findViewById(ViewIds.adbox);
				adContainer.setVisibility(View.VISIBLE);
			}
			// Every dismissal ends here, including the back key, and the hook is chosen only from
			// the results the OK panel stored.
			setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(originalFile != null && resultFile != null)
						onFileConfirmed(resultFile);
					else if(originalFile == null && resultName != null)
						onNameConfirmed(resultName);
					else
						onCancel();	
					// The controller is released so that no pending banner work outlives the
					// dialog.
					if(adController != null){
						adController.cancelPending();
						adController = null;
					}
				}			
			});
			// In multi-window mode the title shrinks to 50 dp and both button panels to 40 dp.
			if(activity.isInMultiWindowMode()){
				int h2 = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams lp = alertTitle.getLayoutParams();
				lp.height = AppUtils.dpToPx(activity, 50);
				alertTitle.setLayoutParams(lp);
				lp = okPanel.getLayoutParams();
				lp.height = h2;
				okPanel.setLayoutParams(lp);
				lp = cancelPanel.getLayoutParams();
				lp.height = h2;
				cancelPanel.setLayoutParams(lp);				
			}
		}
		
		@Override
		public void onCreate(Bundle bundle){			
			super.onCreate(bundle);
			// In fullscreen mode 2 the window is made non-focusable and takes the activity's
			// system UI visibility flags.
			if(MainActivity.fullscreenMode == 2){
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(
						activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back dismisses directly, so with no stored result the listener reports onCancel.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				AppUtils.dismissQuietly(this);
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus){
			// Each focus gain drops any existing controller and starts a fresh banner.
			if(hasFocus){
				okPanel.requestFocus();
				if(adController != null){
					adController.cancelPending();
					adController = null;
				}
				startAd();
			}			
		}
	}
	
	/**
	 * Does nothing unless ad mode 1 is on and the ad box was found, and it reuses an existing
	 * controller.
	 */
	public void startAd(){
		if(MainActivity.adMode == 1 && adContainer != null){
			if(adController == null)
				adController = AdBanner.getInstance(activity, adContainer, true);
			adController.refreshAndRun();
		}
	}
	
	public void setValidator(NameValidator validator){
		this.validator = validator;
	}

	/**
	 * In landscape, or when MainActivity.orientation is 0 or 8, the width is 700 dp when
	 * screenSize is above 7. Otherwise it is 560 dp, or content width in multi-window mode. All
	 * other cases wrap the content.
	 */
	public void resizeDialog() {
		int w = ViewGroup.LayoutParams.WRAP_CONTENT;
		if(activity.getResources().getConfiguration()
				.orientation == Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation == 0 || MainActivity.orientation == 8){
			w = MainActivity.screenSize > 7 ? AppUtils.dpToPx(activity, 700) 
					: activity.isInMultiWindowMode() ?
							ViewGroup.LayoutParams.WRAP_CONTENT : AppUtils.dpToPx(activity, 560);
		}
		BackupUtils.showDialogWithWidth(dialog, activity, w);		
	}
	
	/**
	 * validateFile rejects file names that contain any of these characters.
	 */
	final char[] invalidChars = {'|','\\','?','*','<','\"',':','>', '/'};
	NameValidator validator;
	
	/**
	 * An extra check run after validateName's own rules; returning false rejects the name, and the
	 * validator can write its own message into warnText.
	 */
	interface NameValidator {
		boolean validate(TextView warnText, String s);
	}

	/**
	 * Rejects blank names and reserved characters, then adds the kept extension back, so notes.
	 * with extension txt becomes notes.txt. The sibling file is accepted only if it differs from
	 * the original and is free. For FLAG_BIT32_B that is checked by document lookup, and otherwise
	 * by exists().
	 */
	File validateFile(){
		String text = nameInput.getText().toString();		
		if(text.trim().length() == 0){
			warnText.setText(ResourceIds.invalidfile);
			return null;
		}
		for(char c : invalidChars){
			if(text.indexOf(c) >= 0){
				warnText.setText(ResourceIds.invalidfile);
				return null;
			}
		}						
		if(extension != null){
			if(text.endsWith(".")){
				text += extension;
			} else {
				text += "." + extension;
			}
		}
		File file = new File(originalFile.getParentFile(), text);
		// An unchanged name falls through to the invalidfile3 warning, just as a taken name does.
		if(!file.equals(originalFile)){
			if(fileType == DavConstants.FLAG_BIT32_B){
				DocumentEntry entry = BookContent.findDocument(file, keepExtension);
                if(entry == null || !entry.hasPermission()) {
                	return file;
                }
			} else if (!file.exists())
				return file;
		}
		warnText.setText(ResourceIds.invalidfile3);
		return null;
	}
	
	/**
	 * Rejects blank names and any containing a comma or backslash before the optional validator
	 * runs, and returns the untrimmed text.
	 */
	String validateName(){		
		String text = nameInput.getText().toString();
		if(text.trim().length() == 0 || text.indexOf(',') >= 0 || text.indexOf('\\') >= 0){
			warnText.setText(ResourceIds.invalidname);
			return null;
		}
		if(validator != null && !validator.validate(warnText, text))
			return null;
		return text;
	}
}
