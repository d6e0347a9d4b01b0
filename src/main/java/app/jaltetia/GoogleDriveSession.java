/*
 * Caches one Drive client per account e-mail in a static map and stamps each with the time its
 * token was fetched. getDrive builds or rebuilds the client when the entry is new or older than 58
 * minutes. It reports failures through a one-slot error array and, for a recoverable auth error,
 * posts a re-auth prompt. Sign-in goes through startSignIn, and onSignedIn checks the chosen
 * account against pendingAccount before opening the add or replace screen.
 */
package app.jaltetia;

import static app.jaltetia.DavConstants.FLAG_BIT256;
import static app.jaltetia.DavConstants.FLAG_BIT64;
import static app.jaltetia.DavConstants.SEPARATOR_RS;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.HashMap;

import app.resources.ResourceIds;
import my.adbanner.AppUtils;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import my.remote.AddGDriveActivity;

public abstract class GoogleDriveSession {

  /**
   * Keyed by account e-mail, with DriveSession values.
   */
  private static HashMap sessions = new HashMap();
  static class DriveSession {
    /**
     * lastRefresh is SystemClock uptime in ms at the last token fetch, with 0 meaning never
     * fetched.
     */
    Drive drive; long lastRefresh;
  }

  public static String pendingAccount;

  public static void removeSession(String key) {
    sessions.remove(key);
  }

  /**
   * error[0] is written only on failure: FLAG_BIT256 for a recoverable auth error and FLAG_BIT64
   * for any other error, with null returned; on success it is left untouched.
   */
  public static Drive getDrive(String path, Context parent, int[] error)
  {
    // the third field of the record is the account e-mail
    String s = path.split(SEPARATOR_RS)[2];
    DriveSession d = (DriveSession) sessions.get(s);
    boolean expired = false;
    if (d == null) {
      d = new DriveSession();
      // The entry is stored before the token fetch, so a failed first fetch leaves lastRefresh at
      // 0 and the next call tries again.
      sessions.put(s, d);
      expired = true;
    } else expired = isExpired(d);
    if (expired) {
      try {
        String token = GoogleAuthUtil.getToken(parent, new Account(s, "com.google"),
          "oauth2:profile email");
        initDrive(token, d);
      } 
      catch (UserRecoverableAuthException e) {
        // Clears any earlier pending re-auth; confirming the posted dialog sets pendingAccount to
        // this path.
        pendingAccount = null;
        error[0] = FLAG_BIT256;
        // A prompt needs an Activity, so any other context gets only the error code.
        if (parent instanceof Activity) {
          final Activity activity = (Activity) parent;
          final String str = path;
          activity.runOnUiThread(new ReauthRunnable(activity, str)); 
        }
        return null;
      } catch (Exception e) {
        error[0] = FLAG_BIT64;
        return null;
      }
    }
    return d.drive;
  }

  public static void onSignedIn(final Activity activity, GoogleSignInAccount account) {
    Intent i = new Intent(activity, AddGDriveActivity.class);
    // A pending re-auth needs the same e-mail; otherwise a warning offers another sign-in and no
    // screen is opened.
    if (pendingAccount != null) {
      String mail = pendingAccount.split(SEPARATOR_RS)[2];
      if (!mail.equals(account.getEmail())) {
        new MessageDialog(activity,
          activity.getString(ResourceIds.warning),
          AppUtils.formatDoubleNewline(
          activity.getString(ResourceIds.reauth_desc2) + "\n\n" + 
          activity.getString(ResourceIds.ftp_user) + ": " + mail),
          activity.getString(ResourceIds.reauth)) {

          @Override
          public void onConfirmed() {
            startSignIn(activity, 23);
          }
        }.resizeDialog();
        return;
      }  
      // Same account: the screen opens in replace mode for the stored name, and the pending state
      // is cleared.
      i.putExtra("name", PathUtil.findStorageName(pendingAccount));
      i.putExtra("replace", true);
      pendingAccount = null;
    }
    i.putExtra("email", account.getEmail());
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    activity.startActivityForResult(i, 24);
  }

  private static void initDrive(String token, DriveSession d) {
    // Stamping the time before building makes isExpired count from this token fetch.
    d.lastRefresh = SystemClock.uptimeMillis();
    GoogleCredential cred = new GoogleCredential();
    cred.setAccessToken(token);
    d.drive = new Drive.Builder(
      AndroidHttp.newCompatibleTransport(),
      // The setting maru.drive.url points the client at another Drive server.
      new GsonFactory(), cred).setApplicationName("MaruArar").setRootUrl(System.getProperty("maru.drive.url", Drive.DEFAULT_ROOT_URL)).build();
  }

  /**
   * Replaces any cached session for s with one built from the given token and stamped now.
   */
  public static void putSession(String s, String token) {
    removeSession(s);
    DriveSession d = new DriveSession();
    initDrive(token, d);
    sessions.put(s, d);
  }

  private static boolean isExpired(DriveSession d) {
    if (d.lastRefresh == 0) return true;
    long ms = SystemClock.uptimeMillis();
    // 58 * 60 * 1000 is 3,480,000 ms; uptimeMillis does not advance in deep sleep, so more real
    // time can pass before a rebuild.
    return ms - d.lastRefresh > 58 * 60 * 1000;
  }

  public static void startSignIn(Activity activity, int request) {
    // Sign-in is refused in multi-window mode, with a short toast instead.
    if (activity.isInMultiWindowMode()) {
      Toast.makeText(activity, 
        ResourceIds.notsupportinmulti, Toast.LENGTH_SHORT).show();
      return;
    }
    // sign out first so the account chooser is shown again
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
      .build();
    GoogleSignInClient signInc = GoogleSignIn.getClient(activity, gso);
    signInc.signOut();
    activity.startActivityForResult(signInc.getSignInIntent(),
      request);
  }
}
