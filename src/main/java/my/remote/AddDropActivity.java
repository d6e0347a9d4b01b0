/*
 * Screen for adding, editing or re-authorising a Dropbox storage entry, chosen by the "name" and
 * "replace" intent extras. An entry is a name mapped to a URL that buildStorageUrl assembles from
 * a scheme picked by three radio buttons, a folder id, an account key and the account email. In
 * add mode onCreate starts AccountLoader in the background, and UiUpdater later installs the save
 * handlers. Text and radio changes re-run the conflict check, and saveDrop validates and persists
 * the entry through PathUtil.
 */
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

import com.dropbox.core.android.Auth;
import app.jaltetia.DavConstants;
import app.jaltetia.DropboxSession;
import com.dropbox.core.oauth.DbxCredential;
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

public class AddDropActivity extends Activity {
    private EditText nameField;
    EditText pubAddrField;
    Button confirmButton;
    Button cancelButton;
    /**
     * True whenever the intent carries a name, which includes replace mode.
     */
    boolean isEditMode;
    /**
     * Set in add mode while AccountLoader runs; saveDrop refuses to save while it is true.
     */
    boolean authPending;
    /**
     * From the "replace" extra: re-authorises an existing entry with its name locked and its
     * storage type fixed.
     */
    boolean replaceMode;
    TextView logView;
    /**
     * Account email used as the last URL part; from the intent in add mode until AccountLoader
     * overwrites it, or from the stored URL when editing.
     */
    String userEmail;
    /**
     * Decoded public folder of the entry being edited, or "/" otherwise; typed text is compared
     * against it to choose the confirm label.
     */
    String folderPath;
    /**
     * Stored URL of the entry being edited, empty in add mode; a URL equal to it is not reported
     * as a conflict.
     */
    String originalUrl;
    /**
     * Credential key stored as the account part of the URL, prefixed "v2:"; null until onCreate
     * sets it.
     */
    String accountKey;
    RadioButton privateRadio;
    RadioButton sharedRadio;
    RadioButton publicRadio;
    ViewGroup adContainer;
    AdBanner adManager;

    private void updateEditButtonLabel(String name) {
        if (isEditMode) {
            String scheme = getStorageScheme();
            String existing = PathUtil.getStorageUrl(name);
            confirmButton.setText((existing != null && existing.startsWith(scheme))
                    ? ResourceIds.listup : ResourceIds.saveclose);
        }
    }

    /**
     * Called from the shared text watcher with the text of whichever field changed; retyping the
     * original public folder so it equals folderPath restores the listup label.
     */
    private void updateSaveButtonLabel(String name) {
        if (isEditMode && confirmButton != null) {
            String accountName = name.toString();
            confirmButton.setText(accountName.equals(folderPath)
                    ? ResourceIds.listup : ResourceIds.saveclose);
        }
    }

    /**
     * Warns when another entry already holds the URL the current selection would produce.
     * Non-public schemes always use the root folder id "/". A blank public address or a null
     * accountKey skips the check.
     */
    private void checkFolderConflict() {
        String folderId = "/";
        if (getStorageScheme().equals("db3://")) {
            folderId = pubAddrField.getText().toString();
            if (folderId.trim().length() == 0) return;
            folderId = BackupUtils.encodePath(folderId);
        }
        if (accountKey == null) return;
        String url = buildStorageUrl(getStorageScheme(), folderId, accountKey);
        String existing = PathUtil.findStorageName(url);
        // The entry's own stored URL is excluded, so an unchanged edit gives no warning.
        if (existing != null && !url.equals(originalUrl)) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            logView.setText(getString(ResourceIds.samestorage3).replace("{0}", existing));
        } else {
            logView.setText("");
        }
    }

    final String buildStorageUrl(String scheme, String folderId, String account) {
        String separator = DavConstants.SEPARATOR_RS;
        return scheme + folderId + separator + account + separator + userEmail;
    }

    /**
     * Makes a field display-only: disabled and with no cursor.
     */
    static void lockField(EditText nameField) {
        nameField.setCursorVisible(false);
        nameField.setEnabled(false);
    }

    /**
     * Validates the entry and writes it to PathUtil, returning the new URL, or null after showing
     * the reason in logView. Checks run in order: auth still pending, name blank or longer than 8
     * characters, name already used (add mode), the reserved name usb in any case, and the same
     * URL already stored under another name (add mode).
     */
    String saveDrop(String scheme, String folderId, String accountKey) {
        if (authPending) {
            // Picks the neutral text colour by whether bits 8 to 15 of themeFlags equal 1;
            // onCreate makes the same choice.
            logView.setTextColor((MainActivity.themeFlags & 0xFF00) == 256
                    ? getResources().getColor(ColorIds.mycharcol)
                    : getResources().getColor(ColorIds.mylightgrey2));
            logView.setText(ResourceIds.requestingauth);
            return null;
        }

        String name = nameField.getText().toString();
        if (name.trim().length() == 0 || name.length() > 8) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            logView.setText(getString(ResourceIds.isempty2)
                    .replace("{0}", getString(ResourceIds.storage_name)));
            return null;
        }

        // When editing, the name is the entry's own, so only add mode checks for a taken name.
        if (!isEditMode	&& PathUtil.getStorageUrl(name) != null) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            logView.setText(getString(ResourceIds.samestorage));
            return null;
        } else if("usb".equalsIgnoreCase(name)) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            logView.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
            return null;
        }

        String url = buildStorageUrl(scheme, folderId, accountKey);
        String existing = PathUtil.findStorageName(url);
        if (!isEditMode && existing != null) {
            logView.setTextColor(getResources().getColor(ColorIds.warn_text));
            logView.setText(getString(ResourceIds.samestorage3).replace("{0}", existing));
            return null;
        }

        if (replaceMode) {
            // A target and name left pending in DropboxSession take priority over the locked name.
            // Both are cleared before use, so they are applied once, and applyBackupChange is
            // given the target and the new URL.
            if (DropboxSession.pendingTarget != null && DropboxSession.pendingName != null) {
                String target = DropboxSession.pendingTarget;
                String pendingName = DropboxSession.pendingName;
                DropboxSession.pendingName = null;
                DropboxSession.pendingTarget = null;
                PathUtil.updateStorage(pendingName, url);
                BackupUtils.applyBackupChange(this, target, url, true);
            } else {
                PathUtil.updateStorage(name, url);
            }
        } else {
            PathUtil.addStorage(name, url);
        }

        // Persists the storage table before the URL is returned.
        MainActivity.savePreferences(this);
        return url;
    }

    /**
     * Shared is tested before public, and private is the fallback when neither is checked.
     */
    String getStorageScheme() {
        return sharedRadio.isChecked() ? "db2://"
                : publicRadio.isChecked() ? "db3://"
                : "dbx://";
    }

    /**
     * Cancels any pending banner work first; a new banner is only fetched when adMode is 1,
     * otherwise the cancelled manager is kept.
     */
    public void refreshAdBanner() {
        if (adContainer == null) return;
        if (adManager != null) {
            adManager.cancelPending();
        }
        if (MainActivity.adMode == 1) {
            adManager = AdBanner.getInstanceForHeight(adContainer, this);
            adManager.refreshAndRun();
        }
    }

    /**
     * Opens the help page in an outside viewer through ACTION_VIEW.
     */
    public void goHelp(View view) {
        Uri uri = Uri.parse("https://help.example/adddrop");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyEdgeToEdgeTheme(this, true);
        Display display = getWindowManager().getDefaultDisplay();
        float diagonal = AppUtils.getScreenDiagonalFloat(display);
        // Screens with a diagonal above 10 get the layout wrapped in a frame and use a different
        // ad container id.
        if (diagonal > 10) {
            View root = BackupUtils.inflateWithFrame(LayoutIds.remote_settings2, this);
            setContentView(root);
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
        confirmButton = (Button) findViewById(ViewIds.bg3);
        cancelButton = (Button) findViewById(ViewIds.bg5);
        // One watcher serves both the name and public address fields: it clears the log, updates
        // the confirm label from the changed text and re-checks for a conflict.
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                logView.setText("");
                updateSaveButtonLabel(s.toString());
                checkFolderConflict();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        nameField.addTextChangedListener(textWatcher);

        privateRadio = (RadioButton) findViewById(ViewIds.prv);
        sharedRadio = (RadioButton) findViewById(ViewIds.shared);
        publicRadio = (RadioButton) findViewById(ViewIds.pub);
        pubAddrField = (EditText) findViewById(ViewIds.pubaddr);
        // Added before the edit branches call setText on this field, so those calls already run
        // the watcher.
        pubAddrField.addTextChangedListener(textWatcher);
        pubAddrField.setHint("https://www.dropbox.com/...");
        logView = (TextView) findViewById(ViewIds.log);

        EditText usernameField = (EditText) findViewById(ViewIds.username);
        Intent intent = getIntent();
        replaceMode = intent.getBooleanExtra("replace", false);
        String name = intent.getStringExtra("name");
        // isEditMode is also true in replace mode, since both pass the name.
        isEditMode = (name != null);
        originalUrl = "";
        folderPath = "/";
        // Restores the account and type from the stored URL and disables the other two types, so
        // only the same kind can be re-authorised.
        if (replaceMode) {
            originalUrl = PathUtil.getStorageUrl(name);
            ServerUrl info = ServerUrl.parse(originalUrl);
            usernameField.setText(info.user);
            userEmail = info.user;
            accountKey = info.password;
            // The type flags choose the radio: shared, public (showing the decoded folder), or
            // private by default.
            if ((info.type & DavConstants.FLAG_BIT536M) != 0) {
                privateRadio.setChecked(false);
                sharedRadio.setChecked(true);
                privateRadio.setEnabled(false);
                publicRadio.setEnabled(false);
            } else if ((info.type & DavConstants.FLAG_BIT1073M) != 0) {
                publicRadio.setChecked(true);
                privateRadio.setChecked(false);
                privateRadio.setEnabled(false);
                sharedRadio.setEnabled(false);
                pubAddrField.setVisibility(View.VISIBLE);
                folderPath = BackupUtils.decodePath(info.fullUrl);
                pubAddrField.setText(folderPath);
            } else {
                sharedRadio.setEnabled(false);
                publicRadio.setEnabled(false);
            }
        } else if (isEditMode) {
            originalUrl = PathUtil.getStorageUrl(name);
            ServerUrl info = ServerUrl.parse(originalUrl);
            usernameField.setText(info.user);
            userEmail = info.user;
            accountKey = info.password;
            if ((info.type & DavConstants.FLAG_BIT536M) != 0) {
                privateRadio.setChecked(false);
                sharedRadio.setChecked(true);
            } else if ((info.type & DavConstants.FLAG_BIT1073M) != 0) {
                publicRadio.setChecked(true);
                privateRadio.setChecked(false);
                pubAddrField.setVisibility(View.VISIBLE);
                String decoded = BackupUtils.decodePath(info.fullUrl);
                folderPath = decoded;
                pubAddrField.setText(decoded);
            }
        } else {
            // Add mode takes the email from the intent until AccountLoader replaces it.
            userEmail = intent.getStringExtra("email");
        }

        // Attached after the initial setChecked calls, so restoring the saved type does not fire
        // these. Each checked radio unchecks the other two to keep a single type selected, then
        // refreshes the label and the conflict check.
        privateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sharedRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    // INVISIBLE rather than GONE keeps the field's space in the layout.
                    pubAddrField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateEditButtonLabel(name);
                    checkFolderConflict();
                }
            }
        });

        sharedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    privateRadio.setChecked(false);
                    publicRadio.setChecked(false);
                    pubAddrField.setVisibility(View.INVISIBLE);
                    logView.setText("");
                    updateEditButtonLabel(name);
                    checkFolderConflict();
                }
            }
        });

        publicRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    privateRadio.setChecked(false);
                    sharedRadio.setChecked(false);
                    pubAddrField.setVisibility(View.VISIBLE);
                    // Clearing the address fires the text watcher, whose conflict check returns
                    // early on the blank address.
                    pubAddrField.setText("");
                    logView.setText("");
                    updateEditButtonLabel(name);
                    checkFolderConflict();
                }
            }
        });

        lockField(usernameField);
        usernameField.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
        // The name is greyed in both edit modes; lockField is applied to it further below.
        if (isEditMode || replaceMode) {
            nameField.setTextColor(getResources().getColor(ColorIds.mylightgrey4));
        }

        if (adContainer != null)
            adContainer.setVisibility(View.VISIBLE);

        confirmButton.setBackgroundResource(AppUtils.getMainButtonResource());
        confirmButton.setTextColor(AppUtils.getSecondaryTextColor());
        logView.setTextColor((MainActivity.themeFlags & 0xFF00) == 256
                ? getResources().getColor(ColorIds.mycharcol)
                : getResources().getColor(ColorIds.mylightgrey2));

        // Replace mode: the name stays locked and confirm saves the entry with a fresh credential
        // from Auth.
        if (replaceMode) {
            TextView title = (TextView) findViewById(ViewIds.title);
            title.setText(getString(ResourceIds.editdrop) + "(" + getString(ResourceIds.reauth) + ")");
            lockField(nameField);
            nameField.setText(name);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    String folderId = "/";
                    if (scheme.equals("db3://")) {
                        folderId = pubAddrField.getText().toString();
                        if (!folderId.startsWith("https://www.dropbox.com/")) {
                            logView.setText(getString(ResourceIds.isempty2)
                                    .replace("{0}", getString(ResourceIds.folderid)));
                            return;
                        }
                    }
                    // Even the root "/" goes through encodePath, as on the other save paths.
                    folderId = BackupUtils.encodePath(folderId);
                    String key = DropboxSession.serializeCredential(Auth.getDbxCredential());
                    // The "v2:" prefix matches the key format set in add mode.
                    key = "v2:" + key;
                    String result = saveDrop(scheme, folderId, key);
                    if (result == null) return;

                    Intent intent = new Intent();
                    intent.putExtra("url", result);
                    // Returns the old URL as "replaced" alongside the new one.
                    intent.putExtra("replaced", originalUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            cancelButton.setText(ResourceIds.cnl);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            logView.setText(ResourceIds.reauth_desc3);
        } else if (isEditMode) {
            TextView title = (TextView) findViewById(ViewIds.title);
            title.setText(ResourceIds.editdrop);
            nameField.setText(name);
            lockField(nameField);
            logView.setText(ResourceIds.editdrop_desc);
            confirmButton.setText(ResourceIds.listup);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String scheme = getStorageScheme();
                    String folderId;
                    if (scheme.equals("db3://")) {
                        folderId = pubAddrField.getText().toString();
                        if (!folderId.startsWith("https://www.dropbox.com/")) {
                            logView.setText(getString(ResourceIds.isempty2)
                                    .replace("{0}", getString(ResourceIds.folderid)));
                            return;
                        }
                    } else {
                        folderId = "/";
                    }
                    // Nothing changed when the scheme matches and the typed folder equals
                    // folderPath, so the original URL is returned as is; any other change is
                    // confirmed in a dialog first.
                    if (originalUrl.startsWith(scheme) && folderPath.equals(folderId)) {
                        Intent intent = new Intent();
                        intent.putExtra("url", originalUrl);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        new MessageDialog(AddDropActivity.this, getString(ResourceIds.info),
                                getString(ResourceIds.modechanged).replace("{0}", name)) {
                            @Override
                            public void onConfirmed() {
                                // With the layout buildStorageUrl writes, element 1 of the split
                                // is the account key, so the existing key is kept.
                                String accountKey = originalUrl.split(DavConstants.SEPARATOR_RS)[1];
                                String url = buildStorageUrl(scheme, BackupUtils.encodePath(folderId), accountKey);
                                PathUtil.updateStorage(name, url);
                                // The backup entry under the old URL is deleted before both URLs
                                // are returned.
                                BackupUtils.deleteBackupEntry(AddDropActivity.this, originalUrl);
                                Intent intent = new Intent();
                                intent.putExtra("url", url);
                                intent.putExtra("replaced", originalUrl);
                                AddDropActivity.this.setResult(RESULT_OK, intent);
                                AddDropActivity.this.finish();
                            }
                        }.resizeDialog();
                    }
                }
            });

            cancelButton.setText(ResourceIds.closefile);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            // Add mode: the confirm and cancel handlers are installed by UiUpdater once the
            // account is loaded.
            TextView title = (TextView) findViewById(ViewIds.title);
            title.setText(ResourceIds.adddrop);
            logView.setText(ResourceIds.please);

            // Dropbox 인증 후 계정 정보 로드 (백그라운드)
            DbxCredential credential = Auth.getDbxCredential();
            // The key is built from the credential now, before the email is known.
            accountKey = "v2:" + DropboxSession.serializeCredential(credential);
            authPending = true;
            AccountLoader loader = new AccountLoader(this, credential, usernameField);
            AppUtils.runInBackground(loader, this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus fetches a fresh banner; losing it cancels and drops the manager so the
        // next refresh starts anew.
        if (hasFocus) {
            refreshAdBanner();
        } else {
            if (adManager != null) {
                adManager.cancelPending();
                adManager = null;
            }
        }
    }
}
