package my.remote;

import android.widget.EditText;

import client.DropboxUserClient;
import app.jaltetia.DropboxSession;
import credential.DropboxCredential;
import app.resources.ColorIds;
import app.resources.ResourceIds;

/**
 * Background task that resolves the account email for a new entry, then hands off to the UI
 * thread.
 */
class AccountLoader implements Runnable {
    final AddDropActivity activity;
    final DropboxCredential credential;
    final EditText emailField;

    AccountLoader(AddDropActivity activity, DropboxCredential credential, EditText emailField) {
        this.activity = activity;
        this.credential = credential;
        this.emailField = emailField;
    }

    public void run() {
        try {
            // The cached client is cleared so the client built next uses this credential.
            DropboxSession.clearClient();
            DropboxUserClient client = DropboxSession.createClient(credential);
            activity.userEmail = client.users().getCurrentAccount().getEmail();
            activity.runOnUiThread(new UiUpdater(this));
        }
        catch (Exception e) {
            activity.logView.setTextColor(activity.getResources().getColor(ColorIds.warn_text));
            activity.logView.setText(ResourceIds.addnotdrop);
        }
        finally {
            // Cleared on success and failure alike, so saving is never blocked for good.
            activity.authPending = false;
        }
    }
}
