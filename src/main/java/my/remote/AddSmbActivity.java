package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.jaltetia.DavConstants;
import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import my.adbanner.AdBanner;
import my.adbanner.AppUtils;
import my.adbanner.AutoHideText;
import my.adbanner.BackupUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;

public class AddSmbActivity extends Activity 
{	
    /**
     * The form inputs; the TextWatcher built in onCreate clears logView whenever any watched field
     * changes.
     */
    private EditText nameField, hostField, usernameField, passwordField;
    private TextView logView;
    AutoHideText statusView;
    private CheckBox anonymCheck, showPasswordCheck;
    Button saveButton, testButton, okButton;
    /**
     * originalName is the "name" intent extra and is null when adding a new entry; originalUrl is
     * the stored URL for that name in edit mode and null otherwise.
     */
    private String originalName, originalUrl;
    /**
     * True when launched with a name; the buttons pass !editMode to validateInput, so the name
     * checks run only when adding.
     */
    boolean editMode;
    /**
     * adContainer is only set when MainActivity.adMode is 1; adHelper holds the current banner and
     * is dropped when the window loses focus.
     */
    ViewGroup adContainer;
    AdBanner adHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyEdgeToEdgeTheme(this, true);
        originalName = getIntent().getStringExtra("name");

        // Clearing the log on every edit keeps an old error or test result from sitting next to
        // input that no longer matches it.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                logView.setText("");
            }
        };

        // Screens whose reported diagonal exceeds 10 get the layout wrapped by
        // BackupUtils.inflateWithFrame and use the adbox2 container; smaller screens use the plain
        // layout and adbox.
        if (AppUtils.getScreenDiagonalFloat(getWindowManager().getDefaultDisplay()) > 10)
        {
            setContentView(BackupUtils.inflateWithFrame(LayoutIds.smb_settings, this));
            if (MainActivity.adMode == 1)
        	    adContainer = findViewById(ViewIds.adbox2);
        }
        else
        {
            setContentView(LayoutIds.smb_settings);
            if (MainActivity.adMode == 1)
        	    adContainer = findViewById(ViewIds.adbox);
        }

        nameField = findViewById(ViewIds.name);
        hostField = findViewById(ViewIds.host);
        usernameField = findViewById(ViewIds.username);
        anonymCheck = findViewById(ViewIds.anonym);
        passwordField = findViewById(ViewIds.passwd);
    	logView = findViewById(ViewIds.log);
    	logView.setMovementMethod(new ScrollingMovementMethod());
    	// All showError and showMessage output goes through this wrapper around logView.
    	statusView = new AutoHideText(logView, 2000);
        showPasswordCheck = findViewById(ViewIds.showpw);
        // Switches the password field between the visible-password and password input types, then
        // puts the cursor back at the end of the text after the type change.
        showPasswordCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            passwordField.setInputType(isChecked 
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
            passwordField.setSelection(passwordField.getText().length());
        });

        // In edit mode the stored URL is parsed back into the fields; an anonymous entry leaves
        // user and password empty and disabled.
        editMode = (originalName != null);
        if (editMode) {
            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.editsmb);
            nameField.setText(originalName);
            originalUrl = PathUtil.getStorageUrl(originalName);
            ServerUrl info = ServerUrl.parse(originalUrl);
            hostField.setText(info.fullUrl);
            if (info.anonymous) {
                anonymCheck.setChecked(true);
                usernameField.setEnabled(false);
                passwordField.setEnabled(false);
            } else {
                usernameField.setText(info.user);
                passwordField.setText(info.password);
            }
            // The name cannot be changed while editing, so it is disabled and then recoloured
            // according to the theme flag check.
            disableField(nameField);
            if ((MainActivity.themeFlags & 0x0000ff00) == 256)
                nameField.setTextColor(getResources().getColor(ColorIds.mylightgrey2));
            else
                nameField.setTextColor(getResources().getColor(ColorIds.mylightgrey3));
            hostField.requestFocus();
        } else {
            // The name field is only watched when adding, since in edit mode it stays disabled.
            nameField.addTextChangedListener(textWatcher);
            nameField.requestFocus();
        }

        hostField.addTextChangedListener(textWatcher);
        usernameField.addTextChangedListener(textWatcher);
        // Ticking anonymous greys out both credential fields; unticking restores them with the
        // theme text colour.
        anonymCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                disableField(usernameField);
                disableField(passwordField);
            } else {
                enableField(usernameField);
                enableField(passwordField);
            }
        });

        passwordField.addTextChangedListener(textWatcher);

        if (adContainer != null) adContainer.setVisibility(View.VISIBLE);

        saveButton = findViewById(ViewIds.bg3);
        saveButton.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                	String url = validateInput(!editMode);
                	if (url == null) return;
                    if (editMode) {
                        String[] oldParts = originalUrl.split(DavConstants.SEPARATOR_RS);
                        String[] newParts = url.split(DavConstants.SEPARATOR_RS);
                        if (!oldParts[0].equals(newParts[0])) {
                        	// Nothing is stored unless onConfirmed runs; the return after showing
                        	// the dialog keeps the code from falling through to the direct save
                        	// below.
                        	new MessageDialog(AddSmbActivity.this, getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", originalName))
                            { @Override
                              public void onConfirmed() {
                                  PathUtil.updateStorage(originalName, url);
                                  BackupUtils.applyBackupChange(AddSmbActivity.this, originalUrl, url, false);
                                  MainActivity.savePreferences(AddSmbActivity.this);
                                  Intent intent = new Intent();
                                  intent.putExtra("url", url);
                                  intent.putExtra("replaced", originalUrl);
                                  AddSmbActivity.this.setResult(RESULT_OK, intent);
                                  AddSmbActivity.this.finish();
                            }}.resizeDialog();
                            return;
                        }
                        else 
                        {
                            // Same host and share: only the credentials differ, so the entry is
                            // updated without asking.
                            PathUtil.updateStorage(originalName, url);
                            BackupUtils.applyBackupChange(AddSmbActivity.this, originalUrl, url, true);
                        }
                    } else {
                        // In add mode the entry is stored under the typed name, which
                        // validateInput has already checked for length and duplicates.
                        PathUtil.addStorage(nameField.getText().toString(), url);
                    }
                	MainActivity.savePreferences(AddSmbActivity.this);
                    // The result carries the new URL, plus "replaced", which holds the previous
                    // URL when editing and is null when adding.
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    intent.putExtra("replaced", originalUrl);
                    AddSmbActivity.this.setResult(RESULT_OK, intent);
                    AddSmbActivity.this.finish();            	
                }
        });
        
        // The test uses validateInput(false), so it skips the name checks and works before a name
        // has been entered.
        testButton = findViewById(ViewIds.bg4);
        testButton.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                	testConnection();
                }
        });

        okButton = findViewById(ViewIds.bg5);
        okButton.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                	// Same save rules as the save button, but BackupUtils.applyBackupChange is not
                	// called and no result is set, so the caller gets the default cancelled result
                	// with no "url".
                	String url = validateInput(!editMode);
                	if (url == null)   return;
                    if (editMode) {
                        String[] oldParts = originalUrl.split(DavConstants.SEPARATOR_RS);
                        String[] newParts = url.split(DavConstants.SEPARATOR_RS);
                        if (!oldParts[0].equals(newParts[0])) {
                        	new MessageDialog(AddSmbActivity.this, getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", originalName))
                            { @Override
                              public void onConfirmed() {
                                  // The confirmed path here also skips applyBackupChange, matching
                                  // the direct path below.
                                  PathUtil.updateStorage(originalName, url);
                                  MainActivity.savePreferences(AddSmbActivity.this);
                                  AddSmbActivity.this.finish();
                            }}. resizeDialog();
                            return;
                        } else {
                            PathUtil.updateStorage(originalName, url);
                        }
                    } else {
                        PathUtil.addStorage(nameField.getText().toString(), url);
                    }

                	MainActivity.savePreferences(AddSmbActivity.this);
                	AddSmbActivity.this.finish();            	
                }
        });

        // Button styling comes from AppUtils and is applied after the listeners are set.
        saveButton.setBackgroundResource(AppUtils.getMainButtonResource());
        testButton.setBackgroundResource(AppUtils.getAccentDrawable());
        saveButton.setTextColor(AppUtils.getSecondaryTextColor());
        testButton.setTextColor(AppUtils.getSecondaryTextColor());
    }

    private void testConnection() {
        // Name checks are skipped here; only the host, the credentials and the URL parse are
        // validated.
        String url = validateInput(false);
        if (url == null)   return;

        logView.requestFocus();
        if ((MainActivity.themeFlags & 0x0000ff00) == 256) 
            logView.setTextColor(getResources().getColor(ColorIds.mycharcol));
        else
            logView.setTextColor(getResources().getColor(ColorIds.mylightgrey2));

        // Buttons and inputs are locked while the background task runs, so the URL being tested
        // cannot change underneath it. The name field is only touched when adding, because in edit
        // mode it stays disabled.
        showError(getString(ResourceIds.connecting));
        saveButton.setEnabled(false);
        testButton.setEnabled(false);
        okButton.setEnabled(false);
        if (originalName == null) disableField(nameField);
        disableField(hostField);
        disableField(usernameField);
        disableField(passwordField);
        disableCheckBox(anonymCheck);
        disableCheckBox(showPasswordCheck);

        (new AsyncTask<String, Integer, Integer>() { 
        	// One-slot array that checkConnection fills with a connection description on the
        	// worker thread; onPostExecute reads it on the UI thread once doInBackground has
        	// returned.
        	String[] values = new String[1];
            @Override
            protected Integer doInBackground(String... params) {
                // Runs off the UI thread and returns a string resource id, not a status code.
                return checkConnection(params[0], values);
            }
            @Override 
            protected void onProgressUpdate(Integer... values) { 
            }
            @Override 
            protected void onPostExecute(Integer result) { 
                // Unlocks the form in the reverse order of the lock; the credential fields are
                // re-enabled only when anonymous is not ticked, as the anonym listener does.
                try {
                    testButton.setEnabled(true);
                    saveButton.setEnabled(true);
                    okButton.setEnabled(true);
                	if (originalName == null) enableField(nameField);
                    enableField(hostField);
                    if (!anonymCheck.isChecked()) {
                    	enableField(usernameField);
                    	enableField(passwordField);
                    }
                    enableCheckBox(anonymCheck);
                    enableCheckBox(showPasswordCheck);
                    // result is a string resource id, so getString turns it directly into the
                    // message to show.
                    String resultStr = getString(result);
                    // Only a successful listing uses the normal colour, with the description
                    // appended on a new line and styled as a subtitle in the current text colour.
                    // Every other result is shown in the warning colour.
                    if (result == ResourceIds.connect_read) {
                        if ((MainActivity.themeFlags & 0x0000ff00) == 256) 
                            logView.setTextColor(getResources().getColor(ColorIds.mycharcol));
                        else
                            logView.setTextColor(getResources().getColor(ColorIds.mylightgrey2));

                        int contcol = logView.getCurrentTextColor();
                        if (resultStr != null) {
                            if (values[0] != null) {
                                resultStr += "\n" + values[0];
                                showMessage(AppUtils.styleNewlineSubtitle(resultStr, contcol), true);
                            }
                            else
                                showMessage(resultStr, true);
                        }
                        else
                            showError("");
                    } else {
                        logView.setTextColor(getResources().getColor(ColorIds.warn_text));
                        if (resultStr != null)
                            showMessage(resultStr, true);
                        else
                            showError("");
                    }
        		} catch (Exception e) { }
            }
    	}).execute(url);
	}

    /**
     * Returns the SMB URL, or null after showing a warning-coloured message; the checks run in
     * order and the first one that fails decides the message.
     */
    private String validateInput(boolean checkName) {
    	String url = null;
        String name = nameField.getText().toString();
        if (checkName) {
        	// The name must be non-blank and at most 8 characters. "nas" passes, while "", "   "
        	// and the 9-character "mystorage" fail with the empty-name message.
        	if (name.trim().length() == 0 || name.length() > 8) {
                logView.setTextColor(getResources().getColor(ColorIds.warn_text));
        		showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_name)));
        		return null;
        	}
        	// Rejects a name that already maps to a stored URL.
        	if (originalName == null && PathUtil.getStorageUrl(name) != null) {
                logView.setTextColor(getResources().getColor(ColorIds.warn_text));
        		showError(getString(ResourceIds.samestorage));
        		return null;
        	}
        	// The name "usb" is rejected in any letter case; this message is written with
        	// logView.setText directly rather than through statusView.
        	if (name.equalsIgnoreCase("usb")) {
        		logView.setTextColor(getResources().getColor(ColorIds.warn_text));
        		logView.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
        		return null;
        	}
        }
        String host = hostField.getText().toString();
        if (host.trim().length() == 0) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
            return null;
        }

        // The host must not start with '/' and must contain a share after a '/'. "/share" fails
        // here; "nas" (no '/', index -1) and "nas/" (the '/' is the last character) fail at the
        // next check; "nas/share" passes.
        int index = host.indexOf('/');
        if (index == 0) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
            return null;
        }

        // the host must be followed by a share path after '/'
        if (index < 0 || index == host.length() - 1) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
        	showError(getString(ResourceIds.isempty3));
        	return null;
        }
        
        // Unless anonymous is ticked, both user and password must be non-blank; they go into the
        // URL untrimmed.
        if (!anonymCheck.isChecked()) {
            String user = usernameField.getText().toString();
            if (user.trim().length() == 0) {
            	logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            	showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_user)));
            	return null;
            }
            String password = passwordField.getText().toString();
            if (password.trim().length() == 0) {
            	logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            	showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_pass)));
            	return null;
            }
            url = "smb://" + host + DavConstants.SEPARATOR_RS + user + DavConstants.SEPARATOR_RS + password;
        } else {
            // Anonymous entries store "-" in both credential slots.
            url = "smb://" + host + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + "-";
        }
        // The parsed value is discarded; this only checks that ServerUrl can parse the URL without
        // throwing.
        try {
        	ServerUrl.parse(url);
        } catch(Exception ex) {
        	logView.setTextColor(getResources().getColor(ColorIds.warn_text));
        	showError(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
        	return null;
        }

        // When adding, a URL that is already stored under another name is rejected and that name
        // is shown. Edit mode skips this, so an entry does not clash with itself.
        String name2 = PathUtil.findStorageName(url);
        if (checkName && name2 != null) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
    		showError(getString(ResourceIds.samestorage2).replace("{0}", name2));
    		return null;
    	}

    	return url;
    }

    /**
     * Runs on the AsyncTask worker thread and returns the string resource id of the outcome; on a
     * non-empty listing it also writes a description into values[0].
     */
    int checkConnection(String url, String[] values) {
        RemoteFile entry = new RemoteFile(url, true);
        try {
            entry.close();
            boolean ret = entry.connectWithProgress(logView, this, true);
            if (!ret) {
                // When connectWithProgress returns false, the low 16 bits of getKind choose the
                // message: FLAG_BIT8 gives the SMB1 message, STATUS_UNAUTHORIZED gives the
                // anonymous-access message, and anything else gives the generic failure.
                if ((entry.getKind() & 0x0000ffff) == DavConstants.FLAG_BIT8)
                    return ResourceIds.cannotconnect_smb1;
                else if ((entry.getKind() & 0x0000ffff) == DavConstants.STATUS_UNAUTHORIZED)
                    return ResourceIds.cannotconnect_anonym2;
                else
                    return ResourceIds.notconnect;
            }
        }
        catch (Exception ex) {
            // String.valueOf turns a null message into "null", so the indexOf checks cannot throw.
            // Known message texts map to the failed-to-connect, bad-credentials and
            // share-not-found ids.
            String amsg = String.valueOf(ex.getMessage());
            if (amsg.indexOf("Failed to connect") >= 0)
                return ResourceIds.cannotconnect3;
            else if (amsg.indexOf("unknown user name or bad password") >= 0) 
                return ResourceIds.invaliduser;
            else if (amsg.indexOf("The network name cannot be found") >= 0) 
                return ResourceIds.sharednotfound;
            else
                return ResourceIds.notconnect;
        }

        try {
            // A listing with at least one child counts as success. A null or empty listing, or an
            // exception while listing, is reported as cannotconnect5 when the URL starts or ends
            // with a space. Otherwise an empty listing gives connect_nofile and an exception gives
            // the anonymous-access message.
            List<?> children = entry.listRaw();
            if (children != null && children.size() != 0) {
                values[0] = entry.describeConnection();
                return ResourceIds.connect_read;
            }
            else if (url.charAt(0) == ' ' || url.charAt(url.length()-1) == ' ')
                return ResourceIds.cannotconnect5;
            else
                return ResourceIds.connect_nofile; 
        }
        catch (Exception exx) {
            if (url.charAt(0) == ' ' || url.charAt(url.length()-1) == ' ')
                return ResourceIds.cannotconnect5;
            else 
                return ResourceIds.cannotconnect_anonym2;
        }
        finally {
            // Runs after the listing attempt whether it returned or threw.
            entry.close();
        }	
    }

    /**
     * Hides the cursor, disables the field and greys its text; enableField undoes all three with
     * the myBaseText2 theme colour.
     */
    void disableField(EditText field) {
        field.setCursorVisible(false);
        field.setEnabled(false);
        field.setTextColor(field.getContext().getResources().getColor(ColorIds.mydarkgrey4));
    }

    void enableField(EditText field) {
        field.setCursorVisible(true);
        field.setEnabled(true);
        field.setTextColor(AppUtils.resolveThemeAttribute(field.getContext(), AttributeIds.myBaseText2));
    }

    /**
     * The checkbox variants only toggle the enabled state and colour, and enabling uses the
     * myBaseText theme colour.
     */
    void disableCheckBox(CheckBox field) {
        field.setEnabled(false);
        field.setTextColor(field.getContext().getResources().getColor(ColorIds.mydarkgrey4));
    }

    void enableCheckBox(CheckBox field) {
        field.setEnabled(true);
        field.setTextColor(AppUtils.resolveThemeAttribute(field.getContext(), AttributeIds.myBaseText));
    }

    /**
     * Errors pass false as the success flag; showMessage lets the caller choose it.
     */
    void showError(CharSequence msg) {
        statusView.setMessage(msg, false);
    }

    void showMessage(CharSequence msg, boolean success) {
        statusView.setMessage(msg, success);
    }

    /**
     * On gaining focus, the ad is refreshed only when the screen is more than 400 dp tall,
     * otherwise its container is hidden. On losing focus, the pending banner work is cancelled and
     * the helper dropped, so the next focus creates a fresh one.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            int h = AppUtils.getScreenHeightDp(getWindowManager().getDefaultDisplay());
            if (h > 400) {
                refreshAd(); 
            } else if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        } else if (adHelper != null) {
            adHelper.cancelPending();
            adHelper = null;
        }
    }

    /**
     * Does nothing without a container; any previous helper is cancelled before it is replaced.
     */
    public void refreshAd() {
        if (adContainer == null) return;
        if (adHelper != null) adHelper.cancelPending();
        if (MainActivity.adMode == 1) {
            adHelper = AdBanner.getInstanceForHeight(adContainer, this);
            adHelper.refreshAndRun();
        }
    }

    /**
     * Opens the SMB help page in a viewing app through ACTION_VIEW; the View parameter is not
     * used.
     */
    public void goHelp(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/smb-help"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                       |Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

}
