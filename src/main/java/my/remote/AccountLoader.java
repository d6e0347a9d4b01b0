/*
 * Looks up the Dropbox account email for a credential off the UI thread. It stores the email in
 * the activity's userEmail and posts UiUpdater to the UI thread, or posts a warning message if
 * anything throws. Either way it clears the activity's authPending flag at the end.
 */
package my.remote;

import android.widget.EditText;

import com.dropbox.core.v2.DbxClientV2;
import app.jaltetia.DropboxSession;
import com.dropbox.core.oauth.DbxCredential;
import app.resources.ColorIds;
import app.resources.ResourceIds;

class AccountLoader implements Runnable {
    final AddDropActivity activity;
    final DbxCredential credential;
    final EditText emailField;

    AccountLoader(AddDropActivity activity, DbxCredential credential, EditText emailField) {
        this.activity = activity;
        this.credential = credential;
        this.emailField = emailField;
    }

    public void run() {
        try {
            // Clears the shared session client before building one from this credential.
            DropboxSession.clearClient();
            DbxClientV2 client = DropboxSession.createClient(credential);
            activity.userEmail = client.users().getCurrentAccount().getEmail();
            activity.runOnUiThread(new UiUpdater(this));
        }
        catch (Exception e) {
            // Views are touched on the UI thread only, as on the success path.
            activity.runOnUiThread(new Runnable() {
                public void run() {
            activity.logView.setTextColor(activity.getResources().getColor(ColorIds.warn_text));
            activity.logView.setText(ResourceIds.addnotdrop);
                }
            });
        }
        finally {
            // Cleared on success and on failure, so saveDrop stops refusing with the
            // requesting-auth message.
            activity.authPending = false;
        }
    }
}
