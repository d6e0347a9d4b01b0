package my.remote;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import app.jaltetia.GoogleDriveSession;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import my.adbanner.BackupUtils;
import my.adbanner.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** A cloud storage whose token the local replacement refuses, through the app's re-authorisation. */
@RunWith(RobolectricTestRunner.class)
public class ReauthTest {
	@After
	public void grant() {
		System.clearProperty("maru.google.withdrawn");
	}

	/**
	 * The Drive session holds a token the replacement answers 401 to and the account's grant is withdrawn: the app asks
	 * to re-authorise, signs in again, re-authorises the storage in its screen, and the listing works.
	 */
	@Test
	public void refusedDriveTokenLeadsToReauthorisation() throws Exception {
		RemoteHost.cloud();
		String url = "gdrv://" + BackupUtils.encodePath("/") + "\u001Elocal-token\u001Euser@localhost";
		GoogleDriveSession.putSession("user@localhost", "withdrawn-token");
		System.setProperty("maru.google.withdrawn", "true");
		MainActivity main = RemoteHost.main("drive\t" + url, url);
		RemoteHost.until("the re-authorisation prompt", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView v = d == null ? null : d.findViewById(ViewIds.desc);
			return v != null && d.isShowing() && v.getText().toString().equals(main.getString(ResourceIds.tokeninvalid));
		});
		ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
		RemoteHost.idle();
		Intent signIn = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
		main.onActivityResult(23, Activity.RESULT_OK, new Intent());
		AddGDriveActivity add = RemoteHost.started(main, AddGDriveActivity.class);
		assertEquals("drive", RemoteHost.text(add, ViewIds.name));
		RemoteHost.until("the new token", () -> "user@localhost".equals(RemoteHost.text(add, ViewIds.username)));
		RemoteHost.click(add, ViewIds.bg3);
		RemoteHost.returnTo(main, add, 24);
		RemoteHost.listed(main, "drive", "sub", "notes.txt");
	}
}
