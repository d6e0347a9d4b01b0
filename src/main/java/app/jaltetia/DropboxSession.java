/*
 * Keeps one shared Dropbox client, and the credential it was built from, in static fields. The
 * client is either created from a credential or restored from a saved account record.
 * restoreClient reuses the cached client while its token matches and is not about to expire.
 * Otherwise it rebuilds the client, refreshing the token when needed and writing the refreshed
 * credential back to storage and backup. Re-authorization runs through requestReauth, which sets
 * pendingTarget and pendingName before startAuth launches PKCE sign-in. openAddDialog later reads
 * those two fields to decide between adding a new account and replacing the pending one.
 */
package app.jaltetia;

import static app.jaltetia.DavConstants.SEPARATOR_RS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.resources.ResourceIds;
import my.adbanner.BackupUtils;
import my.adbanner.AppUtils;
import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import my.remote.AddDropActivity;

public abstract class DropboxSession {

  private static DbxClientV2 client;
  private static DbxCredential credential;
  /**
   * OAuth scopes passed to startAuth, filled once by the static initializer.
   */
  public static ArrayList scopes;
  static MessageDialog authDialog;
  /**
   * Both are set by requestReauth when its dialog is confirmed and are cleared there before each
   * new dialog; openAddDialog treats both being non-null as a pending replacement.
   */
  public static String pendingName, pendingTarget;


  static {
      scopes = new ArrayList<>();
      scopes.add("account_info.read");
      scopes.add("files.metadata.read");
      scopes.add("files.metadata.write");
      scopes.add("files.content.read");
      scopes.add("files.content.write");
      scopes.add("sharing.read");
      scopes.add("sharing.write");
  }

  public static void clearClient() {
    client = null;
  }

  /**
   * Scans MainActivity.remoteInfo, one account per line with tab-separated keys, and returns the
   * keys of the first line whose second key, split on SEPARATOR_RS, matches parts0 in its first
   * and third pieces; null when there is no info or no match.
   */
  public static String[] findSavedRecord(String[] parts0) {
    String accountRecords = MainActivity.remoteInfo;
    if (accountRecords == null) return null;
    String[] accounts = accountRecords.split("\n");
    for (String account: accounts) {
      String[] keys = account.split("\t");
      String[] name = keys[1].split(SEPARATOR_RS);
      if (name[0].equals(parts0[0]) &&
        name[2].equals(parts0[2])) return keys;
    }
    return null;
  }

  private static DbxRequestConfig requestConfig;

  public static DbxRequestConfig getRequestConfig() {
    // Built on first use and then shared by every client, refresh and auth call in this class.
    if (requestConfig == null) {
      DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("MaruArar");
      // The setting maru.dropbox.url sends every Dropbox call to that address instead.
      final String base = System.getProperty("maru.dropbox.url");
      if (base != null) builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
          return super.prepRequest(url.replaceFirst("^https://[^/]+", base), headers, streaming);
        }
      });
      requestConfig = builder.build();
    }
    return requestConfig;
  }

  public static boolean isSupported(String ex) {
    return true;
  }

  public static DbxClientV2 createClient(DbxCredential c) {
    // Replacing the cached credential here makes a later restoreClient compare against this one.
    credential = c;
    return client = new DbxClientV2(getRequestConfig(), c);
  }

  /**
   * parts0[1] is an RS-separated record whose second piece has a three-character prefix before the
   * serialized credential. Any exception is logged, the cached client and credential are dropped,
   * and null is returned.
   */
  public static DbxClientV2 restoreClient(final String[] parts0) {
    try {
      String[] keys = parts0[1].split(SEPARATOR_RS);
      DbxCredential c =
        DbxCredential.Reader.readFully(keys[1].substring(3));
      // reuse the cached client only while it holds the same, still valid token
      if (client == null || credential == null ||
        !credential.getAccessToken().equals(c.getAccessToken()) ||
        credential.aboutToExpire()) {
        client = null;
        // A credential close to expiry is refreshed first, and the new access token is combined
        // with the old expiry, refresh token and app key.
        if (c.aboutToExpire()) {
          DbxRefreshResult d = c.refresh(getRequestConfig());
          c = new DbxCredential(d.getAccessToken(),
            c.getExpiresAt(), c.getRefreshToken(), c.getAppKey());
          client = new DbxClientV2(
            getRequestConfig(), c);
          credential = c;
          // Rebuilds the record as keys[0], then "v2:" plus the flattened credential, then
          // keys[2]; "v2:" is the three-character prefix that the read above strips.
          String s = keys[0] + SEPARATOR_RS + "v2:" + serializeCredential(c) + SEPARATOR_RS + keys[2];
          // Persists the new record under the storage name and, when the main activity exists,
          // replaces the old record in the backup as well.
          PathUtil.updateStorage(parts0[0], s);
          if (MainActivity.instance != null) {
            BackupUtils.applyBackupChange(MainActivity.instance, parts0[1], s, true);
          }
        } else {
          client = new DbxClientV2(
            getRequestConfig(), c);
          credential = c;
        }
      }
    } catch (Exception e2) {
      Log.w("DropboxSession", "restoreClient failed", e2);
      client = null;
      credential = null;
    }
    // Null after a failure, otherwise the cached client or the one just built.
    return client;
  }

  /**
   * Does nothing when Auth.getDbxCredential() returns null. With no pending re-authorization it opens
   * AddDropActivity for a new account. Otherwise it first checks, off the UI thread, that the
   * authorized account matches the third field of pendingTarget before replacing that record.
   */
  public static void openAddDialog(final Activity activity) {
    final DbxCredential saved = Auth.getDbxCredential();
    if (saved != null) {
      if (pendingName == null || pendingTarget == null) {
        Intent i = new Intent(activity, AddDropActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(i, 22);
      } else {
        // The account lookup is a network call, so it runs off the UI thread and any dialog is
        // posted back to it.
        AppUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
              try {
                // Dropping the cached client makes createClient build one from the newly
                // authorized credential.
                clearClient();
                DbxClientV2 cl = DropboxSession.createClient(saved);
                // The record is replaced only when the authorized account's e-mail equals the
                // third field of pendingTarget.
                if (pendingTarget.split(SEPARATOR_RS)[2].equals(cl.users().getCurrentAccount().getEmail())) {
                  Intent i = new Intent(activity, AddDropActivity.class);
                  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                  i.putExtra("name", pendingName);
                  i.putExtra("replace", true);
                  activity.startActivityForResult(i, 22);
                } else {
                   // A different account was authorized, so the user is offered a new sign-in
                   // instead of a replacement.
                   activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      new MessageDialog(activity,
                        activity.getString(ResourceIds.warning),
                        activity.getString(ResourceIds.reauth_desc2),
                        activity.getString(ResourceIds.reauth)) {

                        @Override
                        public void onConfirmed() {
                          startAuth(activity);
                          MainActivity.dropRequested = true;
                        }
                      }.resizeDialog();
                    }
                  });
                }
              } catch (Exception ex) {
                // Any failure, including the account lookup itself, ends in the same offer to
                // authorize again.
                activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    new MessageDialog(activity,
                      activity.getString(ResourceIds.warning),
                      activity.getString(ResourceIds.dropbox_error),
                      activity.getString(ResourceIds.reauth)) {

                      @Override
                      public void onConfirmed() {
                        startAuth(activity);
                        MainActivity.dropRequested = true;
                      }
                    }.resizeDialog();
                  }
                });
              }
            }
          }, activity);
      }
    }
  }


  public static void requestReauth(final Activity activity, final String target,
    final Runnable onDone) {
    // Only one re-auth dialog at a time; onDismissed and onConfirmed both reset authDialog.
    if (authDialog != null) return;
    // Clearing the pending state first means that a dismissed dialog leaves no replacement
    // pending, so a later openAddDialog adds a new account.
    pendingTarget = null;
    pendingName = null;
    authDialog = new MessageDialog(activity,
      activity.getString(ResourceIds.guide),
      activity.getString(ResourceIds.reauth_desc).replace("{0}", "Dropbox"),
      activity.getString(ResourceIds.reauth)) {

      @Override
      public void onDismissed() {
        authDialog = null;
      }

      @Override
      public void onConfirmed() {
        authDialog = null;
        pendingTarget = target;
        pendingName = PathUtil.findStorageName(target);
        // onDone runs before authorization starts.
        Runnable r = onDone;
        if (r != null) r.run();
        startAuth(activity);
        MainActivity.dropRequested = true;
      }
    };
    authDialog.resizeDialog();
  }

  public static void startAuth(Context ac) {
    Auth.startOAuth2PKCE(ac, "YOUR_DROPBOX_APP_KEY", DropboxSession.getRequestConfig(), DropboxSession.scopes);
  }

  /**
   * Flattens the credential text so it fits inside tab-, newline- and RS-delimited records:
   * newlines are dropped and tabs or U+001E characters become spaces, so "a\tb\nc" becomes "a bc".
   */
  public static String serializeCredential(DbxCredential c) {
    String cr2 = c.toString();
    StringBuilder sb = new StringBuilder(); 
    for (char c3: cr2.toCharArray()) {
      if (c3 == '\n') continue;
      if (c3 == '\t' || c3 == '\u001E') c3 = ' ';
      sb.append(c3);
    }
    return sb.toString();
  }
}
