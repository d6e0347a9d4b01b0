package my.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.jaltetia.DavConstants;
import my.adbanner.AdBanner;
import my.adbanner.AutoHideText;
import my.adbanner.BackupUtils;
import my.adbanner.AppUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import app.resources.AttributeIds;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class AddSftpActivity extends Activity
{
	private EditText nameField, hostField, usernameField, passwordField;
	private TextView logView;
	/**
	 * editedName comes from the "name" intent extra and is null when adding. originalUrl is the
	 * stored URL of the edited entry and stays null in add mode.
	 */
	private String originalUrl, editedName;
	private CheckBox showPasswordBox;

	/**
	 * Created in onCreate with a 2000 delay. showMessage passes false as its second argument and
	 * showLog passes a caller-chosen flag.
	 */
	AutoHideText logWriter;
	boolean editMode;
	Button testButton, confirmButton, applyButton;

	void disableCheckBox(CheckBox checkBox)
	{
		checkBox.setEnabled(false);
		checkBox.setTextColor(checkBox.getContext().getResources().getColor(ColorIds.mydarkgrey4));
	}

	/**
	 * Disabling hides the cursor and greys the text. enableEditText reverses all three steps,
	 * taking its colour from the theme.
	 */
	void disableEditText(EditText editText)
	{
		editText.setCursorVisible(false);
		editText.setEnabled(false);
		editText.setTextColor(editText.getContext().getResources().getColor(ColorIds.mydarkgrey4));
	}

	void enableCheckBox(CheckBox checkBox)
	{
		checkBox.setEnabled(true);
		checkBox.setTextColor(AppUtils.resolveThemeAttribute(checkBox.getContext(), AttributeIds.myBaseText));
	}

	void enableEditText(EditText editText)
	{
		editText.setCursorVisible(true);
		editText.setEnabled(true);
		editText.setTextColor(AppUtils.resolveThemeAttribute(editText.getContext(), AttributeIds.myBaseText2));
	}

	/**
	 * Returns before touching the UI if validation fails. Name and duplicate checks are skipped
	 * because checkForExist is false. All inputs and buttons are locked while the task runs and
	 * unlocked in handleResult, so a second test cannot start mid-connection.
	 */
	private void testConnection()
	{
		String url = validateInput(false);
		if (url == null)
			return;

		logView.requestFocus();
		// Picks the charcoal colour when the masked second byte of themeFlags equals 1 (0x0100 &
		// 0xff00 == 256). Otherwise it uses light grey.
		logView.setTextColor((MainActivity.themeFlags & 0xff00) == 256 ? getResources().getColor(ColorIds.mycharcol) : getResources().getColor(ColorIds.mylightgrey2));
		showMessage(getString(ResourceIds.connecting));

		confirmButton.setEnabled(false);
		testButton.setEnabled(false);
		applyButton.setEnabled(false);

		// In edit mode the name field is already disabled by onCreate, so it is left alone here
		// and in handleResult.
		if (editedName == null)
			disableEditText(nameField);

		disableEditText(hostField);
		disableEditText(usernameField);
		disableEditText(passwordField);
		disableCheckBox(showPasswordBox);

		new AsyncTask() {
			// One-slot array the background call fills with server info, read back on the UI
			// thread in handleResult.
			String[] results = new String[1];

			protected Integer doConnect(String... params)
			{
				return connectAndList(params[0], results);
			}

			// The result is a string resource id chosen by connectAndList. On success the message
			// is shown with the server info on a second line when connectAndList stored one. Any
			// other id is shown in the warning colour. Exceptions here are swallowed after the
			// controls have been re-enabled.
			protected void handleResult(Integer result)
			{
				try
				{
					testButton.setEnabled(true);
					confirmButton.setEnabled(true);
					applyButton.setEnabled(true);

					if (editedName == null)
						enableEditText(nameField);

					enableEditText(hostField);
					enableEditText(usernameField);
					enableEditText(passwordField);
					enableCheckBox(showPasswordBox);

					String message = getString(result.intValue());
					if (result.intValue() == ResourceIds.connect_read)
					{
						int color;
						if ((MainActivity.themeFlags & 0xff00) == 256)
							color = getResources().getColor(ColorIds.mycharcol);
						else
							color = getResources().getColor(ColorIds.mylightgrey2);

						logView.setTextColor(color);
						if (message != null)
						{
							if (results[0] != null)
								showLog(AppUtils.styleNewlineSubtitle(message + "\n" + results[0], color), true);
							else
								showLog(message, true);
							return;
						}
					}
					else
					{
						logView.setTextColor(getResources().getColor(ColorIds.warn_text));
						if(message!=null)
						{
							showLog(message, true);
							return;
						}
					}

					// Reached only when getString returned null, which clears the log instead.
					showMessage("");
				}
				catch (Exception e)
				{
				}
			}

			protected void updateProgress(Integer... progress)
			{
			}

			@Override
			protected Object doInBackground(Object[] params)
			{
				return doConnect((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Integer) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				updateProgress((Integer[]) values);
			}
		}.execute(new String[] { url });
	}

	/**
	 * Returns the packed URL, or null after showing a warning in logView. With checkForExist true
	 * (adding), it also rejects a bad or taken name and a URL that already belongs to another
	 * storage. Edits pass false so the entry can match its own stored URL.
	 */
	private String validateInput(boolean checkForExist)
	{
		String name = nameField.getText().toString();
		if (checkForExist)
		{
			// name =====================================================
			if (name.trim().length() == 0 || name.length() > 8)
			{
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_name)));
				return null;
			}

			// A taken name is only checked when adding, since an edited entry keeps its own name.
			if (editedName == null)
			{
				String url = PathUtil.getStorageUrl(name);
				if (url != null)
				{
					logView.setTextColor(getResources().getColor(ColorIds.warn_text));
					showMessage(getString(ResourceIds.samestorage));
					return null;
				}
			}

			// "usb" in any case is refused. Unlike the other checks this writes logView directly
			// rather than through logWriter.
			if (name.equalsIgnoreCase("usb"))
			{
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				logView.setText(getString(ResourceIds.samestorage4).replace("{0}", name));
				return null;
			}
		}

		// protocol & server =====================================================
		String protocol = "ssh";
		String urlServer = hostField.getText().toString();

		if (urlServer.trim().length() == 0)
		{
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// The whole host must use URL characters and end with a character from the narrower last
		// class. For example, "host.example" matches but "host.example." or "host?" does not.
		String urlPattern = "^[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|:]";
		Matcher p = Pattern.compile(urlPattern).matcher(urlServer);
		if (!p.matches())
		{
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// Text from the first '/' becomes the remote path, and the server part keeps it. For
		// example, "h/dir" gives path "/dir". Without a slash, or with one at index 0, a '/' is
		// appended and the path is "/": "host" becomes "host/".
		int kf = urlServer.indexOf('/');
		String urlPath;
		if (kf > 0)
		{
			urlPath = urlServer.substring(kf);
		}
		else
		{
			urlServer = urlServer + "/";
			urlPath = "/";
		}

		// user =====================================================
		String urlUser = usernameField.getText().toString();
		if (urlUser.trim().length() == 0)
		{
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_user)));
			return null;
		}

		// password =====================================================
		String urlPass = passwordField.getText().toString();
		if (urlPass.trim().length() == 0)
		{
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.storage_pass)));
			return null;
		}

		String urlRemain = protocol + "://" + urlServer + DavConstants.SEPARATOR_RS + urlUser + DavConstants.SEPARATOR_RS + urlPass + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + "-" + DavConstants.SEPARATOR_RS + urlPath;

		// ServerUrl.parse is used only as a check here. Any exception makes the URL count as an
		// invalid server.
		String brokenUrl="";
		try
		{
			ServerUrl.parse(urlRemain);
		}
		catch (Exception e)
		{
			brokenUrl = getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server));
		}

		if (brokenUrl.length() > 0)
		{
			logView.setTextColor(getResources().getColor(ColorIds.warn_text));
			showMessage(getString(ResourceIds.isempty2).replace("{0}", getString(ResourceIds.ftp_server)));
			return null;
		}

		// url =====================================================
		String sameUrl = PathUtil.findStorageName(urlRemain); // same server, username,
												// password
		if (checkForExist)
		{
			if (sameUrl != null)
			{
				logView.setTextColor(getResources().getColor(ColorIds.warn_text));
				showMessage(getString(ResourceIds.samestorage2).replace("{0}", sameUrl));
				return null;
			}
		}

		return urlRemain;
	}

	void showMessage(CharSequence text)
	{
		logWriter.setMessage(text, false);
	}

	void showLog(CharSequence text, boolean cyclic)
	{
		logWriter.setMessage(text, cyclic);
	}

	/**
	 * Layout and ad slot depend on screen size. Edit mode is fixed by whether a "name" extra
	 * exists, and in that mode the fields are pre-filled from the stored URL before the watchers
	 * are attached.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme((Activity)this, true);

		editedName = getIntent().getStringExtra("name");

		// change listener
		final TextWatcher watcher = new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				showMessage("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};

		float scale = AppUtils.getScreenDiagonalFloat(getWindowManager().getDefaultDisplay());
		// When AppUtils.getScreenDiagonalFloat returns more than 10, the layout is wrapped by
		// BackupUtils.inflateWithFrame and ads go to adbox2 instead of adbox.
		if (scale > 10)
		{
			View base_frame = BackupUtils.inflateWithFrame(LayoutIds.sftp_settings, this);
			setContentView(base_frame);

			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(ViewIds.adbox2);
		}
		else
		{
			setContentView(LayoutIds.sftp_settings);
			if (MainActivity.adMode == 1)
				adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		}

		nameField = (EditText) findViewById(ViewIds.name);
		hostField = (EditText) findViewById(ViewIds.host);
		usernameField = (EditText) findViewById(ViewIds.username);
		passwordField = (EditText) findViewById(ViewIds.passwd);

		logView = (TextView) findViewById(ViewIds.log);
		logView.setMovementMethod(new ScrollingMovementMethod());
		logWriter = new AutoHideText(logView, 2000);

		showPasswordBox = (CheckBox) findViewById(ViewIds.showpw);
		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(android.widget.CompoundButton checkbox, boolean checked)
			{
				// 145: visible password text, 129: hidden password text
				passwordField.setInputType(!checked ? 129 : 145);
				// Changing the input type can move the cursor, so it is put back at the end of the
				// password.
				passwordField.setSelection(passwordField.getText().length());
			}
		});

		editMode = editedName == null ? false : true;

		EditText focusView;
		if (editMode)
		{
			((TextView) findViewById(ViewIds.title)).setText(ResourceIds.editsftp);
			nameField.setText(editedName);

			// Filling the fields before addTextChangedListener means the pre-fill does not trigger
			// the clearing watcher.
			ServerUrl serverUrl = ServerUrl.parse(originalUrl = PathUtil.getStorageUrl(editedName));
			hostField.setText(serverUrl.fullUrl);
			usernameField.setText(serverUrl.user);
			passwordField.setText(serverUrl.password);

			disableEditText(nameField);
			focusView = hostField;
		}
		else
		{
			// The name watcher is only needed when adding, because in edit mode the name field is
			// disabled.
			nameField.addTextChangedListener(watcher);
			focusView = nameField;
		}

		focusView.requestFocus();

		hostField.addTextChangedListener(watcher);
		usernameField.addTextChangedListener(watcher);
		passwordField.addTextChangedListener(watcher);

		if (adContainer != null)
			adContainer.setVisibility(View.VISIBLE);

		// Confirm saves and returns RESULT_OK with the new URL and the replaced one, which is null
		// when adding. After an address change the save waits for the dialog's onConfirmed.
		confirmButton = (Button) findViewById(ViewIds.bg3);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String url = validateInput(editMode ? false : true);
				if (url == null)
					return;

				if (!editMode)
				{
					final String name = nameField.getText().toString();
					PathUtil.addStorage(name, url);
				}
				else
				{
					String[] oldUrl = originalUrl.split(DavConstants.SEPARATOR_RS);
					String[] newUrl = url.split(DavConstants.SEPARATOR_RS);
					if (!oldUrl[0].equals(newUrl[0])) // change in address
					{
						MessageDialog dlg = new MessageDialog(AddSftpActivity.this,
								getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", editedName))
						{
							@Override
							public void onConfirmed()
							{
								PathUtil.updateStorage(editedName, url);
								BackupUtils.applyBackupChange(AddSftpActivity.this, originalUrl, url, false);

								MainActivity.savePreferences(AddSftpActivity.this);
								Intent intent = new Intent();
								intent.putExtra("url", url);
								intent.putExtra("replaced", originalUrl);
								AddSftpActivity.this.setResult(Activity.RESULT_OK, intent);
								AddSftpActivity.this.finish();
							}
						};
						dlg.resizeDialog();
						return;
					}
					else
					{
						PathUtil.updateStorage(editedName, url);
						// The address is unchanged here, so applyBackupChange gets true. The
						// dialog path passes false.
						BackupUtils.applyBackupChange(AddSftpActivity.this, originalUrl, url, true);
					}
				}

				MainActivity.savePreferences(AddSftpActivity.this);
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("replaced", originalUrl);
				setResult(Activity.RESULT_OK, intent);
				finish();

				return;
			}
		});

		testButton = (Button) findViewById(ViewIds.bg4);
		testButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				testConnection();
			}
		});

		// Apply saves like confirm but sets no result and does not call
		// BackupUtils.applyBackupChange before finishing.
		applyButton = (Button) findViewById(ViewIds.bg5);
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String url = validateInput(editMode ? false : true);
				if (url == null)
					return;

				if (!editMode)
				{
					final String name = nameField.getText().toString();
					PathUtil.addStorage(name, url);
				}
				else
				{
					if (originalUrl==null)
					{
					}
					else
					{
						String[] oldUrl = originalUrl.split(DavConstants.SEPARATOR_RS);
						String[] newUrl = url.split(DavConstants.SEPARATOR_RS);
						if (!oldUrl[0].equals(newUrl[0])) // change in address
						{
							MessageDialog dlg = new MessageDialog(AddSftpActivity.this,
									getString(ResourceIds.warning), getString(ResourceIds.urlchanged).replace("{0}", editedName))
							{
								@Override
								public void onConfirmed()
								{
									PathUtil.updateStorage(editedName, url);

									MainActivity.savePreferences(AddSftpActivity.this);
									AddSftpActivity.this.finish();
								}
							};
							dlg.resizeDialog();
							return;
						}
						else
						{
							PathUtil.updateStorage(editedName, url);
						}
					}
				}

				MainActivity.savePreferences(AddSftpActivity.this);
				AddSftpActivity.this.finish();

				return;
			}
		});

		confirmButton.setBackgroundResource(AppUtils.getMainButtonResource());
		testButton.setBackgroundResource(AppUtils.getAccentDrawable());

		confirmButton.setTextColor(AppUtils.getSecondaryTextColor());
		testButton.setTextColor(AppUtils.getSecondaryTextColor());
	}

	/**
	 * Losing focus cancels any pending ad work and drops the helper. refreshAd builds a new one
	 * when focus returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
			refreshAd();
		else if (adHelper != null)
		{
			adHelper.cancelPending();
			adHelper = null;
		}
	}

	/**
	 * Runs on the background thread and returns a string resource id. Connection failures map by
	 * the low 16 bits of getKind(): STATUS_ERROR, STATUS_UNAUTHORIZED or a generic failure. After
	 * connecting, an empty or null root listing or a listing exception yields an error id.
	 * Otherwise server info is stored in outputs[0].
	 */
	int connectAndList(String url, String[] outputs)
	{
		RemoteFile2 remoteFile = new RemoteFile2(url, true);
		try
		{
			// The remote file is closed before connecting and again in the finally block, so the
			// listing path releases the connection whether it succeeds or throws.
			remoteFile.close();
			if (!remoteFile.connectWithProgress(logView, this))
			{
				if ((remoteFile.getKind() & 0xffff) == DavConstants.STATUS_ERROR)
				{
					return ResourceIds.cannotconnect3;
				}
				else if ((remoteFile.getKind() & 0xffff) == DavConstants.STATUS_UNAUTHORIZED)
				{
					return ResourceIds.cannotconnect_anonym2;
				}
				else
				{
					return ResourceIds.notconnect;
				}
			}
		}
		catch (Exception e)
		{
			return ResourceIds.notconnect;
		}

		try
		{
			List<?> remoteFiles = remoteFile.listRoot();

			if (remoteFiles == null || remoteFiles.size() == 0)
			{
				if (!(url.charAt(0) == ' ' || url.charAt(url.length() - 1) == ' '))
					return ResourceIds.connect_nofile;
				else
					return ResourceIds.cannotconnect5;
			}

			outputs[0] = remoteFile.getServerInfo();
		}
		catch (Exception e)
		{
			if (url.charAt(0) == ' ' || url.charAt(url.length() - 1) == ' ')
				return ResourceIds.cannotconnect5;
			else
				return ResourceIds.cannotconnect_anonym3;
		}
		finally
		{
			remoteFile.close();
		}

		return ResourceIds.connect_read;
	}

	public void goHelp(View v)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/sftp"));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(myIntent);
	}

	ViewGroup adContainer;
	AdBanner adHelper;

	/**
	 * Any pending request from the previous helper is cancelled before a new banner is requested.
	 * Nothing happens when onCreate found no ad container.
	 */
	public void refreshAd()
	{
		if (adContainer==null)
			return;

		if (adHelper != null)
			adHelper.cancelPending();

		if (MainActivity.adMode == 1)
		{
			adHelper = AdBanner.getInstanceForHeight(adContainer, this);
			adHelper.refreshAndRun();
		}
	}
}
