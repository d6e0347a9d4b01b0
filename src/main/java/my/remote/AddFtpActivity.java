package my.remote;

import android.app.Activity;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.adbanner.AdBanner;
import my.adbanner.AutoHideText;
import my.adbanner.BackupUtils;
import my.adbanner.AppUtils;
import my.adbanner.ListMenuDialog;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import my.adbanner.TextViewView;

import app.jaltetia.DavConstants;
import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Ftp 장치에 접속하는 화면과 설정 저장 및 수정.
 */
public class AddFtpActivity extends Activity {

	/**
	 * Bound in onCreate; connect() disables all three while a test runs and its task re-enables
	 * them.
	 */
	Button saveButton;
	Button testButton;
	Button applyButton;

	private EditText nameEdit;
	private EditText hostEdit;
	private EditText userEdit;
	private EditText passwordEdit;
	private TextView charsetView;
	private CheckBox passiveCheck;
	private CheckBox anonymCheck;
	private CheckBox showPasswordCheck;

	/**
	 * logView receives the validation and connection messages; logWriter wraps it and is created
	 * in onCreate.
	 */
	private TextView logView;
	AutoHideText logWriter;

	/**
	 * adContainer stays null unless MainActivity.adMode is 1 at creation, so refreshAd and
	 * onCreate check it before use.
	 */
	ViewGroup adContainer;
	AdBanner adView;

	/**
	 * originalName comes from the "name" intent extra and is null when adding; originalUrl is set
	 * only in edit mode, from the storage stored under that name.
	 */
	private String originalName;
	private String originalUrl;
	/**
	 * True exactly when originalName is non-null.
	 */
	boolean editMode;

	// 주소, 사용자, 암호, 패시브, 인코딩, 폴더를 구분자로 이어 ftp url을 만든다.
	private String buildUrl(boolean test) {
		// Returns null after any failed check, having shown a message in the warning color; every
		// caller stops on null. When test is true the storage name is checked as well: it must be
		// non-blank and at most 8 characters, must not already exist when adding, and may not be
		// "USB" in any letter case.
		String name = nameEdit.getText().toString();

		if(test) {
			if (name.trim().length() == 0 || name.length() > 8) {
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_name)));
				return null;
			}
			
			if (originalName == null && PathUtil.getStorageUrl(name) != null) {
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.samestorage));
				return null;
			}
			// This branch writes straight to logView instead of going through logWriter.
			if (name.equalsIgnoreCase("USB")) {
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				logView.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
				return null;
			}
		}

		String host = hostEdit.getText().toString();
		if (host.trim().length() == 0) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// The whole host text must match: URL-safe characters ending in one that is not ?, !, :,
		// comma, period or semicolon. For example "ftp.host.com/pub" passes, while "host." and
		// anything with a space fail.
		Pattern p = Pattern.compile("^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		Matcher m = p.matcher(host);
		if (!m.matches()) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// The charset label has the form "<label> <charset> >", as written by updateCharsetLabel
		// and the charset dialog, so texts[1] is read as the charset name.
		String[] texts = charsetView.getText().toString().split(" ");
		// Everything from the first slash after position 0 becomes the folder, and the host keeps
		// it too: "h.com/pub" gives folder "/pub" and host "h.com/pub". Without such a slash the
		// folder is "/" and a slash is appended, so "h.com" becomes "h.com/".
		int idx = host.indexOf('/');
		String folder;
		if (idx > 0) {
			folder = host.substring(idx);
		} else {
			folder = "/";
			host += "/";
		}

		boolean isAnonymous = anonymCheck.isChecked();
		String url;
		// Field order is host, user, password, passive flag, charset, folder, joined by
		// DavConstants.SEPARATOR_RS. Anonymous entries put "-" for user and password. The save and
		// apply handlers compare the first field to detect a host change.
		if (!isAnonymous) {
			String user = userEdit.getText().toString();
			if (user.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_user)));
				return null;
			}
			String passwd = passwordEdit.getText().toString();
			if (passwd.trim().length() == 0) {
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_pass)));
				return null;
			}
			url = "ftp://" + host+ DavConstants.SEPARATOR_RS +user+ DavConstants.SEPARATOR_RS +passwd+ DavConstants.SEPARATOR_RS
					+ passiveCheck.isChecked()+ DavConstants.SEPARATOR_RS +texts[1]+ DavConstants.SEPARATOR_RS + folder;
		} else {
			url = "ftp://" + host+ DavConstants.SEPARATOR_RS +"-"+ DavConstants.SEPARATOR_RS +"-"+ DavConstants.SEPARATOR_RS
					+ passiveCheck.isChecked()+ DavConstants.SEPARATOR_RS +texts[1]+ DavConstants.SEPARATOR_RS + folder;
		}

		// ServerUrl.parse serves only as a check here; any exception it throws becomes the
		// server-address warning.
		try {
			ServerUrl.parse(url);
		} catch (Exception e) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// When test is true, a URL already registered under another name is rejected and that
		// storage is named in the message.
		String samedav = PathUtil.findStorageName(url);
		if (test && samedav != null) {
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.samestorage2).replace("{0}", samedav));
			return null;
		}
		return url;
	}

	/**
	 * Passes false so a test can run before a name is entered; the host, user and password checks
	 * still apply. The name field is locked and unlocked only when adding, because in edit mode
	 * onCreate already keeps it disabled.
	 */
	private void connect() {
		String url = buildUrl(false);
		if (url == null)
			return;

		logView.requestFocus();
		// Picks one of two normal text colors depending on MainActivity.themeFlags; enableTextView
		// and onPostExecute make the same choice.
		if ((MainActivity.themeFlags & 0xFF00) == 0x0100)
			logView.setTextColor(getResources().getColor(ColorIds.mycharcol));
		else
			logView.setTextColor(getResources().getColor(ColorIds.mylightgrey2));

		showMessage(getString(ResourceIds.connecting));

		// All inputs are locked so the URL under test cannot be edited until onPostExecute
		// restores them.
		saveButton.setEnabled(false);
		testButton.setEnabled(false);
		applyButton.setEnabled(false);
		if (originalName == null)
			disableEditText(nameEdit);

		disableEditText(hostEdit);
		disableEditText(userEdit);
		disableEditText(passwordEdit);
		disableTextView(charsetView);
		disableCheckBox(anonymCheck);
		disableCheckBox(passiveCheck);
		disableCheckBox(showPasswordCheck);

		// connects with Ftp server in background.
		new AsyncTask<String, Integer, Integer>() {
			// One-element array lets the background thread hand the server system text to
			// onPostExecute.
			String[] systemInfo = new String[1];
			@Override
			protected Integer doInBackground(String... params) {
				int result = AddFtpActivity.this.checkConnection(params[0], systemInfo);
				return result;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
			}
			@Override
			protected void onPostExecute(Integer result) {
				// Controls are re-enabled in the reverse of the order they were locked. User and
				// password stay disabled while anonymous is checked, matching the checkbox
				// listener set in onCreate.
				try {
					testButton.setEnabled(true);
					saveButton.setEnabled(true);
					applyButton.setEnabled(true);

					if (originalName == null)
						enableEditText(nameEdit);
					
					enableEditText(hostEdit);
					if (!anonymCheck.isChecked()) {
						enableEditText(userEdit);
						enableEditText(passwordEdit);
					}
					enableTextView(charsetView);
					enableCheckBox(anonymCheck);
					enableCheckBox(passiveCheck);
					enableCheckBox(showPasswordCheck);

					// result is a string resource id from checkConnection. Only connect_read
					// counts as success and gets the normal color, with the system info appended
					// on a new line when the server returned one.
					String message = getString(result);
					if (result == ResourceIds.connect_read) {
						int color;
						if ((MainActivity.themeFlags & 0xFF00) == 0x0100)
							color = getResources().getColor(ColorIds.mycharcol);
						else
							color = getResources().getColor(ColorIds.mylightgrey2);

						logView.setTextColor(color);
						if (message != null) {
							if (systemInfo[0] != null)
								showMessageWithFlag(AppUtils.styleNewlineSubtitle(message + "\n" + systemInfo[0], color), true);
							else
								showMessageWithFlag(message, true);
						} else {
							showMessage("");
						}
					} else {
						logView.setTextColor(getResources().getColor(ColorIds.warn_text));
						if (message != null) {
							showMessageWithFlag(message, true);
						} else {
							showMessage("");
						}
					}
				} catch (Exception e1) {
				}
			}
		}.execute(url);

	}

	/**
	 * Writes "<label> <charset> >" using the default charset when TextViewView.fontCharsets
	 * contains it, otherwise the list's first entry. buildUrl and showCharsetDialog read the
	 * second space-separated word back.
	 */
	void updateCharsetLabel() {
		String curCharset = AppUtils.getDefaultCharset();
		String text = getString(ResourceIds.charset)+ " ";
		boolean found = false;
		for(Object o : TextViewView.fontCharsets) {
			if (o.equals(curCharset)) {
				found = true;
				text += o;
				break;
			}
		}
		if (!found) {
			text += TextViewView.fontCharsets.get(0);
		}

		text += " >";
		charsetView.setText(text);
	}

	/**
	 * The disable helpers grey the text; the enable helpers below restore colors from theme
	 * attributes or from one of two color lists chosen by themeFlags.
	 */
	void disableCheckBox(CheckBox checkbox) {
		checkbox.setEnabled(false);
		checkbox.setTextColor(checkbox.getContext().getResources().getColor(ColorIds.mydarkgrey4));
	}

	void disableEditText(EditText editText) {
		editText.setCursorVisible(false);
		editText.setEnabled(false);
		editText.setTextColor(editText.getContext().getResources().getColor(ColorIds.mydarkgrey4));
	}
	void disableTextView(TextView filePathView) {
		filePathView.setEnabled(false);
		filePathView.setTextColor(filePathView.getContext().getResources().getColor(ColorIds.mydarkgrey4));
	}
	void enableCheckBox(CheckBox checkbox) {
		checkbox.setEnabled(true);
		checkbox.setTextColor(AppUtils.resolveThemeAttribute(checkbox.getContext(), AttributeIds.myBaseText));
	}
	void enableEditText(EditText editText) {
		editText.setCursorVisible(true);
		editText.setEnabled(true);
		editText.setTextColor(AppUtils.resolveThemeAttribute(editText.getContext(), AttributeIds.myBaseText2));
	}
	void enableTextView(TextView filePathView) {
		filePathView.setEnabled(true);
		if ((MainActivity.themeFlags & 0xFF00) == 0x0100)
			filePathView.setTextColor(getResources().getColorStateList(ColorIds.textcolor_maincolor_r));
		else
			filePathView.setTextColor(getResources().getColorStateList(ColorIds.textcolor_maincolor));
	}


	/**
	 * Passes false to logWriter.setMessage; showMessageWithFlag lets the caller choose, and the
	 * connection results in connect() pass true.
	 */
	void showMessage(CharSequence message) {
		logWriter.setMessage(message, false);
	}
	void showMessageWithFlag(CharSequence message, boolean long_display) {
		logWriter.setMessage(message, long_display);
	}

	// charset 선택 대화상자를 보여주는 메소드.
	void showCharsetDialog() {
		// The current charset is preselected by its index in the list. Selecting an item rewrites
		// the label in the same three-part form, so buildUrl keeps finding the charset at index 1.
		ArrayList<String> charsets = new ArrayList<String>();
		charsets.addAll(TextViewView.fontCharsets);

		String[] texts = charsetView.getText().toString().split(" ");
		new ListMenuDialog(this, getString(ResourceIds.charset), charsets.toArray(new String[charsets.size()]), charsets.indexOf(texts[1])) {
			@Override
			public void onItemSelected() {
				charsetView.setText(AddFtpActivity.this.getString(ResourceIds.charset)+ " " + charsets.get(selectedIndex) + " >");
			}
		}.show();
	}

	/**
	 * The previous banner's pending work is cancelled before a new one is requested, and a banner
	 * is loaded only while adMode is 1.
	 */
	public void refreshAd() {
		if (adContainer == null)
			return;

		if (adView != null) {
			adView.cancelPending();
		}

		if (MainActivity.adMode == 1) {
			adView = AdBanner.getInstanceForHeight(adContainer, this);
			adView.refreshAndRun();
		}
	}

	/**
	 * Ftp 접속 테스트에 사용.
	 */
	int checkConnection(String url, String[] systemInfo) {
		// Runs on the background thread and returns a string resource id. First it connects: a
		// false return is mapped through the low 16 bits of getKind to an error, unauthorized or
		// general message, and exceptions are mapped by their message text. Then it lists files: a
		// non-empty list means success and fills systemInfo[0]. An empty or failed listing is
		// classified by the status flag or by a space at either end of the URL.
		int result = 0;
		FtpFile connector = new FtpFile(url, true);
		try {
			connector.close();

			if (!connector.connectWithUi(this.logView, this)) {
				if ((connector.getKind() & 0xFFFF) == DavConstants.STATUS_ERROR)
					return ResourceIds.cannotconnect3;
				else if ((connector.getKind() & 0xFFFF) == DavConstants.STATUS_UNAUTHORIZED)
					return ResourceIds.cannotconnect_anonym2;
				else {
					return ResourceIds.notconnect;
				}
			}
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", so the indexOf tests below cannot
			// throw.
			String cause = String.valueOf(e.getMessage());

			if (cause.indexOf("Failed to connect") >= 0) {
				return ResourceIds.cannotconnect3;
			} else if (cause.indexOf("unknown user name or bad password") >= 0) {
				return ResourceIds.invaliduser;
			} else if (cause.indexOf("The network name cannot be found") >= 0) {
				return ResourceIds.sharednotfound;
			} else {
				return ResourceIds.notconnect;
			}
		}

		// Reached only after a successful connect; the finally block closes the connector whether
		// or not the listing succeeds.
		try {

			FTPFile[] files = connector.listRaw();
			if (files == null || files.length == 0) {
				if (connector.status == DavConstants.FLAG_BIT4)
					result = ResourceIds.cannotconnect_anonym3;
				else {
					// A URL starting or ending with a space is reported as cannotconnect5 instead
					// of an empty folder.
					if (url.charAt(0) == ' ' || url.charAt(url.length() -1) == ' ')
						result = ResourceIds.cannotconnect5;
					else
						result = ResourceIds.connect_nofile;
				}
			} else {
				result = ResourceIds.connect_read;
				systemInfo[0] = connector.getSystemInfo();
			}

		} catch (Exception e) {
			if (url.charAt(0) == ' ' || url.charAt(url.length() -1) == ' ')
				result = ResourceIds.cannotconnect5;
			else
				result = ResourceIds.cannotconnect_anonym3;
		} finally {
			connector.close();
		}

		return result;
	}

	/**
	 * Opens the help page with ACTION_VIEW; the View parameter fits a click handler named in a
	 * layout.
	 */
	public void goHelp(View view) {
		final String url = "http://blog.example/help/ftp";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme(this, true);

		// The presence of this extra decides edit mode further down.
		originalName = getIntent().getStringExtra("name");
		// One watcher is shared by the text fields and clears the log whenever their text changes,
		// so an old result never sits beside edited input.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				logView.setText("");
			}
		};

		// When getScreenDiagonalFloat exceeds 10, the framed layout and the adbox2 slot are used;
		// otherwise the plain layout and adbox.
		if (AppUtils.getScreenDiagonalFloat(this.getWindowManager().getDefaultDisplay()) > 10) {
			setContentView(BackupUtils.inflateWithFrame(LayoutIds.ftp_settings, this));
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(ViewIds.adbox2);
		} else {
			setContentView(LayoutIds.ftp_settings);
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		}

		nameEdit = (EditText) findViewById(ViewIds.name);
		hostEdit = (EditText) findViewById(ViewIds.host);
		userEdit = (EditText) findViewById(ViewIds.username);
		passiveCheck = (CheckBox) findViewById(ViewIds.passiv);
		anonymCheck = (CheckBox) findViewById(ViewIds.anonym);
		passwordEdit = (EditText) findViewById(ViewIds.passwd);
		charsetView = (TextView) findViewById(ViewIds.charset);

		logView = (TextView) findViewById(ViewIds.log);
		logView.setMovementMethod(new ScrollingMovementMethod());
		logWriter = new AutoHideText(logView, 2000);

		showPasswordCheck = (CheckBox) findViewById(ViewIds.showpw);
		// Switches between visible and masked password input and puts the cursor back at the end
		// of the text after the input type change.
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordEdit.setInputType(isChecked ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				passwordEdit.setSelection(passwordEdit.getText().length());
			}
		});

		if ((MainActivity.themeFlags & 0xFF00) == 0x0100)
			charsetView.setTextColor(getResources().getColorStateList(ColorIds.textcolor_maincolor_r));

		editMode = originalName != null;
		if (editMode) {
			TextView title = (TextView) findViewById(ViewIds.title);
			title.setText(ResourceIds.editftp);

			nameEdit.setText(originalName);

			// Fills the form from the stored URL; originalUrl is assigned in the same expression,
			// so the save and apply handlers can compare hosts later.
			ServerUrl server = ServerUrl.parse(originalUrl = PathUtil.getStorageUrl(originalName));
			hostEdit.setText(server.fullUrl);
			if (server.anonymous) {
				anonymCheck.setChecked(true);
				userEdit.setEnabled(false);
				passwordEdit.setEnabled(false);
			} else {
				userEdit.setText(server.user);
				passwordEdit.setText(server.password);
			}
			passiveCheck.setChecked(server.useSsl);
			charsetView.setText(getString(ResourceIds.charset)+ " " + server.options + " >");

			// The name stays locked in edit mode because it is the key passed to
			// PathUtil.updateStorage.
			disableEditText(nameEdit);
			hostEdit.requestFocus();

		} else {
			// Only a new entry watches the name field and gets the default charset label; edit
			// mode has already set the label from the stored options.
			nameEdit.addTextChangedListener(textWatcher);
			nameEdit.requestFocus();
			updateCharsetLabel();
		}
		hostEdit.addTextChangedListener(textWatcher);
		userEdit.addTextChangedListener(textWatcher);
		// Checking anonymous greys out the user and password fields, and buildUrl then skips their
		// checks and stores "-" for them.
		anonymCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disableEditText(userEdit);
					disableEditText(passwordEdit);
				} else {
					enableEditText(userEdit);
					enableEditText(passwordEdit);
				}
			}
		});
		
		passwordEdit.addTextChangedListener(textWatcher);

		if (adContainer != null) {
			adContainer.setVisibility(View.VISIBLE);
		}

		charsetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCharsetDialog();
			}
		});

		saveButton = (Button) findViewById(ViewIds.bg3);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = buildUrl(!editMode);
				if (url == null)
					return;

				if (editMode) {
					String originHost = originalUrl.split(DavConstants.SEPARATOR_RS)[0];
					String newHost = url.split(DavConstants.SEPARATOR_RS)[0];

					if (!originHost.equals(newHost)) {
						new MessageDialog(AddFtpActivity.this, getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", originalName)) {
							@Override
							public void onConfirmed() {
								PathUtil.updateStorage(originalName, url);
								BackupUtils.applyBackupChange(AddFtpActivity.this, originalUrl, url, false);
								MainActivity.savePreferences(AddFtpActivity.this);

								Intent returnData = new Intent();
								returnData.putExtra("url", url);
								returnData.putExtra("replaced", originalUrl);
								AddFtpActivity.this.setResult(RESULT_OK, returnData);
								AddFtpActivity.this.finish();
							};
						}.resizeDialog();
						return;
					} else {
						PathUtil.updateStorage(originalName, url);
						BackupUtils.applyBackupChange(AddFtpActivity.this, originalUrl, url, true);
					}

				} else {
					PathUtil.addStorage(nameEdit.getText().toString(), url);
				}

				MainActivity.savePreferences(AddFtpActivity.this);

				// The caller receives the new URL, and the replaced URL, which is null when
				// adding.
				Intent returnData = new Intent();
				returnData.putExtra("url", url);
				returnData.putExtra("replaced", originalUrl);
				setResult(RESULT_OK, returnData);

				finish();
			}
		});

		testButton = (Button) findViewById(ViewIds.bg4);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect();
			}
		});

		// Uses the same checks and storage updates as save, but makes no backup changes and sets
		// no result.
		applyButton = (Button) findViewById(ViewIds.bg5);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url = buildUrl(!editMode);
				if (url == null)
					return;

				if (editMode) {
					String originHost = originalUrl.split(DavConstants.SEPARATOR_RS)[0];
					String newHost = url.split(DavConstants.SEPARATOR_RS)[0];

					if (!originHost.equals(newHost)) {
						new MessageDialog(AddFtpActivity.this, getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", originalName)) {
							@Override
							public void onConfirmed() {
								PathUtil.updateStorage(originalName, url);
								MainActivity.savePreferences(AddFtpActivity.this);

								AddFtpActivity.this.finish();
							};
						}.resizeDialog();

						return;
					} else {
						PathUtil.updateStorage(originalName, url);
					}

				} else {
					PathUtil.addStorage(nameEdit.getText().toString(), url);
				}

				MainActivity.savePreferences(AddFtpActivity.this);

				finish();
			}
		});

		// Only save and test get themed backgrounds and text colors; apply keeps its layout
		// styling.
		saveButton.setBackgroundResource(AppUtils.getMainButtonResource());
		testButton.setBackgroundResource(AppUtils.getAccentDrawable());
		saveButton.setTextColor(AppUtils.getSecondaryTextColor());
		testButton.setTextColor(AppUtils.getSecondaryTextColor());
	}

	/**
	 * On gaining focus the ad is refreshed only when the screen height in dp exceeds 400,
	 * otherwise the container is hidden. Losing focus cancels and drops the banner so that
	 * refreshAd makes a new one next time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (AppUtils.getScreenHeightDp(AddFtpActivity.this.getWindowManager().getDefaultDisplay()) > 400)
				refreshAd();
			else if (adContainer != null)
				adContainer.setVisibility(View.GONE);
		} else {
			if (adView != null) {
				adView.cancelPending();
				adView = null;
			}
		}
	}
}
