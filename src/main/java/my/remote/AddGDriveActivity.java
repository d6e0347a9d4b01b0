/*
 * Screen for adding, editing or re-authenticating a Google Drive storage entry. onCreate reads the
 * "name" and "replace" extras to pick one of three modes. Add and replace fetch an OAuth token on
 * a background thread through AuthTask or ReauthTask, whose UI-thread callbacks then point the
 * buttons at listeners that call saveStorage; edit takes the token from the stored URL and handles
 * its own button. Storage URLs are built by buildStoragePath from the radio-selected scheme, a
 * base path, the token and the account e-mail, and the text watcher and radio listeners check that
 * URL against existing entries as the user types. authInProgress, authToken and email are shared
 * with the task and listener classes, and saveStorage saves nothing until the task has cleared
 * authInProgress.
 */
package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.jaltetia.DavConstants;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import my.adbanner.AdBanner;
import my.adbanner.BackupUtils;
import my.adbanner.AppUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;

public class AddGDriveActivity extends Activity {
	private EditText nameField;
	EditText pubAddressField;

	TextView logView;
	Button actionButton;
	Button closeButton;

	RadioButton privateRadio;
	RadioButton sharedRadio;
	RadioButton publicRadio;

	/**
	 * Set true just before an auth task is started and cleared by that task when it ends; while it
	 * is true saveStorage only shows a waiting message.
	 */
	boolean authInProgress;

	/**
	 * True when the intent carries a "name" extra, meaning an existing entry is looked up by that
	 * name.
	 */
	boolean isEditMode;
	boolean isReplacing;
	/**
	 * Stored URL of the opened entry, or empty in add mode, so conflict checks can tell the
	 * entry's own URL from another entry's.
	 */
	String originalUrl;
	/**
	 * Decoded public folder address of an entry opened in public mode, otherwise "/"; compared
	 * with the current input to see whether the user changed it.
	 */
	String basePath;

	/**
	 * In add and replace mode the e-mail comes from the intent and the token from the auth task;
	 * in edit mode both come from the stored URL.
	 */
	String email;
	String authToken;
	ViewGroup adContainer;
	AdBanner adBanner;

	/**
	 * Makes a field display-only by hiding its cursor and disabling it.
	 */
	static void lockEditText(EditText editText) {
		editText.setCursorVisible(false);
		editText.setEnabled(false);
	}

	/**
	 * Called from the shared text watcher, so currentName is the text of whichever field changed.
	 * Replace mode always shows the save label; edit mode shows the list label while the text
	 * equals the original base path, such as an unchanged public folder address, and the save
	 * label otherwise; add mode leaves the button alone.
	 */
	private void updateButtonForName(String currentName) {
		int resId;
		if (isReplacing) {
			resId = ResourceIds.saveclose;
		} else if (isEditMode && actionButton != null) {
			resId = currentName.equals(basePath) ? ResourceIds.listup : ResourceIds.saveclose;
		} else {
			return;
		}
		actionButton.setText(resId);
	}

	private void updateButtonForStorage(String storageName) {
		String newScheme = getSelectedScheme();
		int resId;
		if (isReplacing) {
			resId = ResourceIds.saveclose;
		} else if (isEditMode) {
			String existingUrl = PathUtil.getStorageUrl(storageName);
			resId = (existingUrl != null && existingUrl.startsWith(newScheme)) ? ResourceIds.listup : ResourceIds.saveclose;
		} else {
			return;
		}
		actionButton.setText(resId);
	}

	/**
	 * Warns when the URL the current choices would produce is already stored under some name.
	 * Public mode needs a non-blank address, which is encoded first, and nothing is checked until
	 * a token exists. The entry's own URL is excluded by comparing with originalUrl, which is
	 * empty in add mode, so any match warns there.
	 */
	private void updateConflictWarning() {
		String publicAddress = "/";
		String scheme = getSelectedScheme();
		if (scheme.equals("gdr3://")) {
			publicAddress = pubAddressField.getText().toString();
			if (publicAddress.trim().length() == 0) {
				return;
			}
			publicAddress = BackupUtils.encodePath(publicAddress);
		}
		if (authToken == null) {
			return;
		}
		String currentUrl = buildStoragePath(scheme, publicAddress, authToken);
		String conflictName = PathUtil.findStorageName(currentUrl);
		if (conflictName != null && !currentUrl.equals(originalUrl)) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			logView.setText(getString(ResourceIds.samestorage3).replace("{0}", conflictName));
		} else {
			logView.setText("");
		}
	}

	/**
	 * Cancels any pending load on the old banner before building a new one, so only one banner is
	 * live; builds one only when MainActivity.adMode is 1.
	 */
	public void refreshAdBanner() {
		if (adContainer == null) {
			return;
		}
		if (adBanner != null) {
			adBanner.cancelPending();
		}
		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.getInstanceForHeight(adContainer, this);
			adBanner.refreshAndRun();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme(this, true);
		// Screens whose diagonal exceeds 10.0 get the layout inflated inside a frame and use the
		// second ad box.
		if (AppUtils.getScreenDiagonalFloat(getWindowManager().getDefaultDisplay()) > 10.0f) {
			setContentView(BackupUtils.inflateWithFrame(LayoutIds.remote_settings2, this));
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) findViewById(ViewIds.adbox2);
			}
		} else {
			setContentView(LayoutIds.remote_settings2);
			if (MainActivity.adMode == 1) {
				adContainer = (ViewGroup) findViewById(ViewIds.adbox);
			}
		}
		nameField = (EditText) findViewById(ViewIds.name);
		nameField.requestFocus();
		actionButton = (Button) findViewById(ViewIds.bg3);
		closeButton = (Button) findViewById(ViewIds.bg5);
		// One watcher serves both the name and the public address field; each edit clears the log,
		// relabels the button and re-runs the conflict check.
		TextWatcher textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
			public void afterTextChanged(Editable editable) {
				logView.setText("");
				updateButtonForName(editable.toString());
				updateConflictWarning();
			}
		};
		nameField.addTextChangedListener(textWatcher);
		privateRadio = (RadioButton) findViewById(ViewIds.prv);
		sharedRadio = (RadioButton) findViewById(ViewIds.shared);
		publicRadio = (RadioButton) findViewById(ViewIds.pub);
		pubAddressField = (EditText) findViewById(ViewIds.pubaddr);
		pubAddressField.addTextChangedListener(textWatcher);
		pubAddressField.setHint("https://drive.google.com/...");
		logView = (TextView) findViewById(ViewIds.log);
		EditText usernameField = (EditText) findViewById(ViewIds.username);
		Intent intent = getIntent();
		String storageName = intent.getStringExtra("name");
		isEditMode = storageName != null;
		// "replace" on top of a name means the opened entry is being re-authenticated; that branch
		// is tested before plain edit.
		isReplacing = intent.getBooleanExtra("replace", false);
		originalUrl = "";
		basePath = "/";
		if (isReplacing) {
			email = intent.getStringExtra("email");
			originalUrl = PathUtil.getStorageUrl(storageName);
			ServerUrl parsed = ServerUrl.parse(originalUrl);
			// The stored URL's type bits select the mode radio; a public entry keeps its address
			// encoded in fullUrl and shows it decoded.
			int flags = parsed.type;
			// the existing mode is fixed while re-authenticating
			if ((flags & DavConstants.FLAG_BIT536M) != 0) {
				privateRadio.setEnabled(false);
				privateRadio.setChecked(false);
				sharedRadio.setChecked(true);
				publicRadio.setEnabled(false);
			} else if ((flags & DavConstants.FLAG_BIT1073M) != 0) {
				privateRadio.setEnabled(false);
				privateRadio.setChecked(false);
				sharedRadio.setEnabled(false);
				publicRadio.setChecked(true);
				pubAddressField.setVisibility(View.VISIBLE);
				lockEditText(pubAddressField);
				String encodedPath = parsed.fullUrl;
				basePath = BackupUtils.decodePath(encodedPath);
				pubAddressField.setText(basePath);
			} else {
				// Neither flag set means private mode, so only the private radio stays usable.
				sharedRadio.setEnabled(false);
				publicRadio.setEnabled(false);
			}
		} else if (!isEditMode) {
			email = intent.getStringExtra("email");
		} else {
			// Edit mode reuses the stored account and token, so it never starts an auth task.
			originalUrl = PathUtil.getStorageUrl(storageName);
			ServerUrl parsed = ServerUrl.parse(originalUrl);
			usernameField.setText(parsed.user);
			email = parsed.user;
			authToken = parsed.password;
			int flags = parsed.type;
			if ((flags & DavConstants.FLAG_BIT536M) != 0) {
				privateRadio.setChecked(false);
				sharedRadio.setChecked(true);
			} else if ((flags & DavConstants.FLAG_BIT1073M) != 0) {
				publicRadio.setChecked(true);
				privateRadio.setChecked(false);
				pubAddressField.setVisibility(View.VISIBLE);
				String encodedPath = parsed.fullUrl;
				basePath = BackupUtils.decodePath(encodedPath);
				pubAddressField.setText(basePath);
			}
		}

		// The listeners are attached after the prefill above so that setting the initial radio
		// does not fire them, which would otherwise blank a prefilled public address. Each one
		// unchecks the other two radios by hand to keep the three mutually exclusive.
		privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					sharedRadio.setChecked(false);
					publicRadio.setChecked(false);
					pubAddressField.setVisibility(View.INVISIBLE);
					logView.setText("");
					updateButtonForStorage(storageName);
					updateConflictWarning();
				}
			}
		});
		sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					privateRadio.setChecked(false);
					publicRadio.setChecked(false);
					pubAddressField.setVisibility(View.INVISIBLE);
					logView.setText("");
					updateButtonForStorage(storageName);
					updateConflictWarning();
				}
			}
		});
		publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {
					privateRadio.setChecked(false);
					sharedRadio.setChecked(false);
					pubAddressField.setVisibility(View.VISIBLE);
					// Choosing public always starts from an empty address, so
					// updateConflictWarning skips its check until one is typed.
					pubAddressField.setText("");
					logView.setText("");
					updateButtonForStorage(storageName);
					updateConflictWarning();
				}
			}
		});
		lockEditText(usernameField);
		usernameField.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
		if (isEditMode || isReplacing) {
			nameField.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
		}
		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}
		actionButton.setBackgroundResource(AppUtils.getMainButtonResource());
		actionButton.setTextColor(AppUtils.getSecondaryTextColor());
		// Theme bits under mask 0xff00 equal to 256 select the charcoal log color, anything else
		// light grey; saveStorage makes the same choice.
		if ((MainActivity.themeFlags & 0xff00) == 256) {
			logView.setTextColor(getResources().getColor(ColorIds.mycharcol));
		} else {
			logView.setTextColor(getResources().getColor(ColorIds.mylightgrey2));
		}
		Runnable authTask;
		// Replace and add set authInProgress and pick their auth task; edit wires its own buttons
		// and returns before any task is started.
		if (isReplacing) {
			TextView titleView = (TextView) findViewById(ViewIds.title);
			titleView.setText(getString(ResourceIds.editgdr) + "(" + getString(ResourceIds.reauth) + ")");
			lockEditText(nameField);
			nameField.setText(storageName);
			authInProgress = true;
			authTask = new ReauthTask(this, usernameField);
		} else if (isEditMode) {
			TextView titleView = (TextView) findViewById(ViewIds.title);
			titleView.setText(ResourceIds.editgdr);
			nameField.setText(storageName);
			lockEditText(nameField);
			logView.setText(ResourceIds.editgdr_desc);
			actionButton.setText(ResourceIds.listup);
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Public mode needs an address starting with the Drive web address prefix;
					// otherwise the log names the folder id field and nothing changes.
					String base = "/";
					final String scheme = getSelectedScheme();
					if (scheme.equals("gdr3://")) {
						base = pubAddressField.getText().toString();
						if (!base.startsWith("https://drive.google.com/")) {
							logView.setText(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.folderid)));
							return;
						}
					}
					final String basePath = base;
					String currentPathPart = originalUrl;
					// When the scheme and base path match what was stored, the original URL is
					// returned unchanged.
					if (currentPathPart.startsWith(scheme) && AddGDriveActivity.this.basePath.equals(basePath)) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("url", originalUrl);
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					} else {
						// mode changed: keep the stored token and replace the entry after confirmation
						new MessageDialog(AddGDriveActivity.this, getString(ResourceIds.info), getString(ResourceIds.modechanged).replace("{0}", storageName)) {
							@Override
							public void onConfirmed() {
								String encodedBasePath = BackupUtils.encodePath(basePath);
								// The token is the second separator-delimited field, since
								// buildStoragePath puts it right after scheme and path; the old
								// backup entry is deleted and both old and new URLs go back to the
								// caller.
								String[] parts = originalUrl.split(DavConstants.SEPARATOR_RS);
								String accessToken = parts[1];
								String newUrl = buildStoragePath(scheme, encodedBasePath, accessToken);
								PathUtil.updateStorage(storageName, newUrl);
								BackupUtils.deleteBackupEntry(AddGDriveActivity.this, originalUrl);
								Intent resultIntent = new Intent();
								resultIntent.putExtra("url", newUrl);
								resultIntent.putExtra("replaced", originalUrl);
								AddGDriveActivity.this.setResult(Activity.RESULT_OK, resultIntent);
								AddGDriveActivity.this.finish();
							}
						}.resizeDialog();
					}
				}
			});
			closeButton.setText(ResourceIds.closefile);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			// Returning here skips the background auth call that the other two modes reach.
			return;
		} else {
			TextView titleView = (TextView) findViewById(ViewIds.title);
			titleView.setText(ResourceIds.addgdr);
			logView.setText(ResourceIds.please);
			authInProgress = true;
			authTask = new AuthTask(this, usernameField);
		}
		// The task runs off the UI thread and reports back through runOnUiThread.
		AppUtils.runInBackground(authTask, this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			refreshAdBanner();
		} else if (adBanner != null) {
			adBanner.cancelPending();
			adBanner = null;
		}
	}

	public void goHelp(View view) {
		// Opens the help page through an ACTION_VIEW intent.
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://blog.example/help/222005860602"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	// scheme and path, then token and account e-mail, each after a separator
	final String buildStoragePath(String scheme, String basePath, String token) {
		return scheme + basePath + DavConstants.SEPARATOR_RS + token + DavConstants.SEPARATOR_RS + email;
	}

	String getSelectedScheme() {
		if (sharedRadio.isChecked()) {
			return "gdr2://";
		}
		return publicRadio.isChecked() ? "gdr3://" : "gdrv://";
	}

	/**
	 * Returns the stored URL, or null after writing the reason to the log. Checks run in order:
	 * auth still running, name blank or longer than 8 characters, name already used (add mode
	 * only), name equal to "usb" in any letter case, and URL already stored under another name
	 * (add mode only).
	 */
	String saveStorage(String scheme, String basePath, String token) {
		int textColor;
		if (authInProgress) {
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				textColor = getResources().getColor(ColorIds.mycharcol);
			} else {
				textColor = getResources().getColor(ColorIds.mylightgrey2);
			}
			logView.setTextColor(textColor);
			logView.setText(ResourceIds.requestingauth);
			return null;
		}
		String name = nameField.getText().toString();
		if (name.trim().length() == 0 || name.length() > 8) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			logView.setText(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_name)));
			return null;
		}
		if (!isEditMode && PathUtil.getStorageUrl(name) != null) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			logView.setText(getString(ResourceIds.samestorage));
			return null;
		}
		if (name.equalsIgnoreCase("usb")) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			logView.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
			return null;
		}
		String currentUrl = buildStoragePath(scheme, basePath, token);
		String conflictName = PathUtil.findStorageName(currentUrl);
		if (!isEditMode && conflictName != null) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			logView.setText(getString(ResourceIds.samestorage3).replace("{0}", conflictName));
			return null;
		}
		// Replacing overwrites the entry under its existing name, otherwise a new entry is added;
		// preferences are saved in both cases.
		if (isReplacing) {
			PathUtil.updateStorage(nameField.getText().toString(), currentUrl);
		} else {
			PathUtil.addStorage(nameField.getText().toString(), currentUrl);
		}
		MainActivity.savePreferences(this);
		return currentUrl;
	}
}
