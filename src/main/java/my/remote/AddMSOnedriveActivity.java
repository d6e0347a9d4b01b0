package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.jaltetia.DavConstants;
import my.adbanner.AdBanner;
import my.adbanner.BackupUtils;
import my.adbanner.AppUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class AddMSOnedriveActivity extends Activity {

	/**
	 * Ad manager for the current window focus; cancelled and dropped on focus loss, and replaced
	 * in showAd.
	 */
	AdBanner mgr;
	/**
	 * uid and token come from intent extras when adding, or from the parsed stored URL when
	 * editing; both are embedded in every URL built here.
	 */
	String uid;
	String token;
	/**
	 * Stored URL of the entry being edited or replaced; empty string when adding, so it matches no
	 * stored URL in updateWarningMessage.
	 */
	String url;
	/**
	 * Decoded folder link of the loaded public entry, otherwise "/"; the edit OK handler compares
	 * the typed link against it to detect an unchanged mode.
	 */
	String path;
	private EditText PubText;
	TextView log;
	ViewGroup adbox;
	RadioButton prv, shared, pub;
	Button okButton, cancelButton;
	/**
	 * replaceMode comes from the "replace" extra and editMode from a non-null "name" extra; both
	 * can be true at once.
	 */
	boolean replaceMode, editMode;
	private EditText nameEdit;
	
	private void updateOkString(String name) {
		if(replaceMode)okButton.setText(ResourceIds.saveclose);
		else if(editMode) {
			String Protocol = currentProtocol();
			String url = PathUtil.getStorageUrl(name);
			if(url == null || !url.startsWith(Protocol))okButton.setText(ResourceIds.saveclose);
			else okButton.setText(ResourceIds.listup);
		}
	}
	/**
	 * Runs from the shared text watcher, so name may be either the storage name or the public link
	 * text; in edit mode the label is "listup" only when that text equals the loaded path.
	 */
	private void updateOkString2(String name) {
		if(replaceMode)okButton.setText(ResourceIds.saveclose);
		else if(editMode) {
			if(okButton == null)return;
			if(name.equals(path))okButton.setText(ResourceIds.listup);
			else okButton.setText(ResourceIds.saveclose);
		}
	}
	/**
	 * Warns when the URL the current inputs would build already belongs to another stored entry. A
	 * blank public link or a missing token skips the check and keeps the current message.
	 */
	private void updateWarningMessage() {
		String protocol = currentProtocol();
		String path = "/";
		if(protocol.equals("ms3://")) {
			path = PubText.getText().toString();
			if(path.trim().length()==0)return;
			path = BackupUtils.encodePath(path);
		}
		if(token == null)return;
		String url = buildUrl(protocol, path);
		String url0 = PathUtil.findStorageName(url);
		// The entry's own URL is excluded, so editing without changes raises no warning.
		if(url0 != null && !url.equals(this.url)) {
			log.setTextColor(getResources().getColor(ColorIds.warn_text));
			log.setText(getString(ResourceIds.samestorage3).replace("{0}", url0));
		} else log.setText("");
	}
	private String buildUrl(String protocol, String path) {
		String recordSeparator = DavConstants.SEPARATOR_RS;
		String url = protocol+path+recordSeparator+token+recordSeparator+uid;
		return url;
	}
	/**
	 * Greys out a field and blocks editing and the cursor without hiding its text.
	 */
	static void lockField(EditText nameView) {
		nameView.setCursorVisible(false);
		nameView.setEnabled(false);
	}
	/**
	 * Validates the name, stores the URL under it and persists preferences. Returns the new URL,
	 * or null after writing a warning to the log view.
	 */
	String saveStorage(String protocol, String path) {
		String name = nameEdit.getText().toString();
		// Names must be 1 to 8 characters and not all blank. "Backup01" (8) passes; "MyOneDrive"
		// (10) is rejected.
		if(name.trim().length()==0 || name.length() > 8) {
			log.setTextColor(getResources().getColor(ColorIds.warn_text));
			log.setText(getString(ResourceIds.isempty2).replace("{0}",getString(ResourceIds.storage_name)));
			return null;
		}
		// Duplicate names and, below, duplicate URLs are only rejected when adding; in edit mode
		// the existing entry is expected to match.
		if(!editMode && PathUtil.getStorageUrl(name) != null) {
			log.setTextColor(getResources().getColor(ColorIds.warn_text));
			log.setText(getString(ResourceIds.samestorage));
			return null;
		}
		// "usb" is refused in any letter case.
		if(name.equalsIgnoreCase("usb")) {
			log.setTextColor(getResources().getColor(ColorIds.warn_text));
			log.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
			return null;
		}
		String newUrl = buildUrl(protocol, path);
		String url = PathUtil.findStorageName(newUrl);
		if(!editMode && url != null) {
			log.setTextColor(getResources().getColor(ColorIds.warn_text));
			log.setText(getString(ResourceIds.samestorage3).replace("{0}", url));
			return null;
		}
		// Replace mode overwrites the entry under the same name; otherwise a new entry is added.
		if(replaceMode)PathUtil.updateStorage(nameEdit.getText().toString(), newUrl);
		else PathUtil.addStorage(nameEdit.getText().toString(), newUrl);
		MainActivity.savePreferences(AddMSOnedriveActivity.this);
		return newUrl;
	}
	/**
	 * Shared wins over public; when neither is checked, including private or nothing checked, the
	 * private scheme is used.
	 */
	String currentProtocol() {
		String Protocol;
		if(shared.isChecked())Protocol = "ms2://";
		else if(pub.isChecked())Protocol = "ms3://";
		else Protocol = "mso://";
		return Protocol;
	}
	public void showAd() {
		if(adbox == null)return;
		// The pending request of the old manager is cancelled before a new one is created, so two
		// never run together.
		if(this.mgr != null)mgr.cancelPending();
        if(MainActivity.adMode == 1) {
    		final ViewGroup ad = adbox;
            mgr = AdBanner.getInstanceForHeight(ad, this);
            mgr.refreshAndRun();
        }
	}
	public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://help.example/onedrive"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme(this, true);
        Display display = getWindowManager().getDefaultDisplay();
        float size = AppUtils.getScreenDiagonalFloat(display);
        // Screens larger than 10 (diagonal) get the framed layout, whose ad container has a
        // different view id.
        if(size > 10) {
        	View content = BackupUtils.inflateWithFrame(LayoutIds.remote_settings2, this);
        	setContentView(content);
            
            if(MainActivity.adMode == 1) {
                adbox = (ViewGroup)findViewById(ViewIds.adbox2);
            }
        }
        else {
        	setContentView(LayoutIds.remote_settings2);
            if(MainActivity.adMode == 1) {
                adbox = (ViewGroup)findViewById(ViewIds.adbox);
            }
        }
		nameEdit = findViewById(ViewIds.name);
		nameEdit.requestFocus();
		
		okButton = findViewById(ViewIds.bg3);
		cancelButton = findViewById(ViewIds.bg5);
		
		// Shared by the name field and the public link field: any edit clears the log, then
		// recomputes the OK label and the duplicate warning.
		TextWatcher mwatch = new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}			
			@Override
			public void afterTextChanged(Editable s) {
				log.setText("");
				updateOkString2(s.toString());
				updateWarningMessage();
			}
		};
		nameEdit.addTextChangedListener(mwatch);
		
		prv = findViewById(ViewIds.prv);
		shared = findViewById(ViewIds.shared);
		pub = findViewById(ViewIds.pub);
		PubText = findViewById(ViewIds.pubaddr);
		PubText.addTextChangedListener(mwatch);
		PubText.setHint("https://1drv.ms/...");
		log = findViewById(ViewIds.log);
		EditText usernameView = findViewById(ViewIds.username);

		final Intent I = getIntent();
		replaceMode = I.getBooleanExtra("replace", false);
		final String stringExtra = I.getStringExtra("name");
		editMode = stringExtra != null;
		url = "";
		path = "/";
		// Plain edit: identity comes from the stored URL. The account name and the stored mode are
		// filled in later by the async callback.
		if(editMode && !replaceMode) {
			url = PathUtil.getStorageUrl(stringExtra);
			ServerUrl parsed = ServerUrl.parse(url);
			uid = parsed.user;
			token = parsed.password;
			// One-element array carries the username between the two Runnables, since locals
			// captured by anonymous classes must be effectively final.
			final String[] name = new String[1];
			final ServerUrl server = parsed;
			
			AppUtils.runAsyncTask(new Runnable() {
				@Override public void run() {
					try {
						// Any failure to get a token silently leaves name[0] null, which the
						// second Runnable reports as a warning.
						GraphClient g = OneDriveAuth.acquireTokenSilently(uid, false, AddMSOnedriveActivity.this, null);
						name[0] = g.tokenProvider.username;
					} catch(Exception e) {
					}
				}
			}, new Runnable() {
				@Override public void run() {
					String user = name[0];
					if(user == null) {
						log.setTextColor(getResources().getColor(ColorIds.warn_text));
						log.setText(ResourceIds.addnotoned);
					} else {
						usernameView.setText(user);
					}
					// mode detection
					int protocolFlags = server.type;
					// The type bits of the stored URL restore the selected option. FLAG_BIT536M
					// selects shared; otherwise FLAG_BIT1073M selects public and shows its decoded
					// link; otherwise private stays checked.
					if((protocolFlags & DavConstants.FLAG_BIT536M) != 0) {
						prv.setChecked(false);
						shared.setChecked(true);
					}
					else if((protocolFlags & DavConstants.FLAG_BIT1073M) != 0) {
						pub.setChecked(true);
						prv.setChecked(false);
						PubText.setVisibility(View.VISIBLE);
						path = BackupUtils.decodePath(server.fullUrl);
						PubText.setText(path);
					}
				}
			}, this);
		}
		else {
			// Add and replace take the freshly obtained token, user and uid from the intent
			// instead of a stored URL.
			token = I.getStringExtra("token");
			String user = I.getStringExtra("user");
			uid = I.getStringExtra("uid");
			usernameView.setText(user);
		}
		
		// Each listener unchecks the other two options, so the three act as one exclusive choice,
		// and then refreshes the label and warning.
		prv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					shared.setChecked(false);
					pub.setChecked(false);
					PubText.setVisibility(View.INVISIBLE);
					log.setText("");
					updateOkString(stringExtra);
					updateWarningMessage();
				}
			}
		});
		shared.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					prv.setChecked(false);
					pub.setChecked(false);
					PubText.setVisibility(View.INVISIBLE);
					log.setText("");
					updateOkString(stringExtra);
					updateWarningMessage();
				}
			}
		});
		pub.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true) {
					prv.setChecked(false);
					shared.setChecked(false);
					PubText.setVisibility(View.VISIBLE);
					// Clearing the link also fires the text watcher, whose warning check returns
					// early on a blank link.
					PubText.setText("");
					log.setText("");
					updateOkString(stringExtra);
					updateWarningMessage();
				}
			}
		});
		lockField(usernameView);
		usernameView.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
		if(editMode || replaceMode)nameEdit.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
		if(adbox != null)adbox.setVisibility(View.VISIBLE);
		okButton.setBackgroundResource(AppUtils.getMainButtonResource());
		okButton.setTextColor(AppUtils.getSecondaryTextColor());
		if((MainActivity.themeFlags & 0xff00) == 0x100)log.setTextColor(getResources().getColor(ColorIds.mycharcol));
		else log.setTextColor(getResources().getColor(ColorIds.mylightgrey2));
		// Replace mode: only the private root can be saved, so the other options are disabled and
		// the name is fixed. The result carries the new URL and the replaced one.
		if(replaceMode) {
			((TextView)findViewById(ViewIds.title)).setText(getString(ResourceIds.account_private) + ": " + getString(ResourceIds.editoned));
			lockField(nameEdit);
			nameEdit.setText(stringExtra);
			// url stays "" when no name extra was given, so "replaced" is then empty.
			if(editMode)url = PathUtil.getStorageUrl(stringExtra);
			shared.setEnabled(false);
			pub.setEnabled(false);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String protocol = currentProtocol();
					String path = "/";
					String newUrl = saveStorage(protocol, path);
					if(newUrl == null)return;
					Intent resultData = new Intent();
					resultData.putExtra("url", newUrl);
					resultData.putExtra("replaced", url);
					setResult(RESULT_OK, resultData);
					finish();
				}
			});
			cancelButton.setText(ResourceIds.cnl);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			log.setText(ResourceIds.reauth_desc3);
			// Returning here skips the add and edit button wiring below.
			return;
		}
		// Add mode. Public links must start with the OneDrive short-link prefix before anything is
		// saved.
		if(!editMode) {
			((TextView)findViewById(ViewIds.title)).setText(getString(ResourceIds.account_private) + ": " + getString(ResourceIds.addoned));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String protocol = currentProtocol();
					String path = "/";
					if(protocol.equals("ms3://")) {
						path = PubText.getText().toString();
						if(!path.startsWith("https://1drv.ms/")) {
							log.setText(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.folderid)));
							return;
						}
					}
					path = BackupUtils.encodePath(path);
					String newUrl = saveStorage(protocol, path);
					if(newUrl == null)return;
					Intent resultData = new Intent();
					resultData.putExtra("url", newUrl);
					setResult(RESULT_OK, resultData);
					finish();
				}
			});
			// Cancel in add mode runs the same validation and save as OK, then finishes without
			// setting a result.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String protocol = currentProtocol();
					String path = "/";
					if(protocol.equals("ms3://")) {
						path = PubText.getText().toString();
						if(!path.startsWith("https://1drv.ms/")) {
							log.setText(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.folderid)));
							return;
						}
					}
					path = BackupUtils.encodePath(path);
					String newUrl = saveStorage(protocol, path);
					if(newUrl == null)return;
					finish();
				}
			});
			// Warns at once if the private root for this token and uid is already stored under
			// another name.
			String url0 = PathUtil.findStorageName(buildUrl("mso://", "/"));
			if(!editMode && url0 != null) {
				log.setTextColor(getResources().getColor(ColorIds.warn_text));
				log.setText(getString(ResourceIds.samestorage3).replace("{0}", url0));
			}
			else log.setText("");
			return;
		}
		((TextView)findViewById(ViewIds.title)).setText(getString(ResourceIds.account_private) + ": " + getString(ResourceIds.editoned));
		nameEdit.setText(stringExtra);
		lockField(nameEdit);
		// Plain edit: the name is fixed and only the mode or public link can change.
		okButton.setText(ResourceIds.listup);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String protocol = currentProtocol();
				String path = "/";
				if(protocol.equals("ms3://")) {
					path = PubText.getText().toString();
					if(!path.startsWith("https://1drv.ms/")) {
						log.setText(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.folderid)));
						return;
					}
				}
				final String folder = path;
				if(url.startsWith(protocol) && AddMSOnedriveActivity.this.path.equals(path)) {
					Intent resultData = new Intent();
					resultData.putExtra("url", url);
					setResult(RESULT_OK, resultData);
					finish();
					return;
				}
				(new MessageDialog(AddMSOnedriveActivity.this, getString(ResourceIds.info), getString(ResourceIds.modechanged).replace("{0}", stringExtra)) {
					@Override
					public void onConfirmed() {
						// After confirmation the entry is rewritten under the same name. The
						// backup entry of the old URL is deleted, and both URLs are returned.
						final String newUrl = buildUrl(protocol, BackupUtils.encodePath(folder));
						PathUtil.updateStorage(stringExtra, newUrl);
						BackupUtils.deleteBackupEntry(AddMSOnedriveActivity.this, url);
						Intent resultData = new Intent();
						resultData.putExtra("url", newUrl);
						resultData.putExtra("replaced", url);
						setResult(RESULT_OK, resultData);
						finish();
					}
				}).resizeDialog();
			}
		});
		cancelButton.setText(ResourceIds.closefile);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		log.setText(ResourceIds.editone_desc);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Ads load only while the window has focus; losing focus cancels the request and releases
		// the manager.
		if(hasFocus)this.showAd();
		else {
			if(this.mgr != null) {
				mgr.cancelPending();
				mgr = null;
			}
		}
	}
}
