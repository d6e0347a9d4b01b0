/*
 * Handles OneDrive sign-in through an MSAL multiple-account client: it creates the client, gets
 * tokens silently or interactively, and dumps, filters or restores the MSAL credential cache kept
 * in shared preferences. Re-authentication begins in showReauthDialog, whose confirmation stores
 * accountKey and accountName and then calls acquireTokenInBackground. That starts an interactive
 * request whose callback checks the returned account id against accountKey before passing user, id
 * and token to AddMSOnedriveActivity. The static fields msalApp, accountKey, accountName and
 * activeDialog are state shared by all these calls.
 */
package my.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalDeclinedScopeException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUserCancelException;
import com.microsoft.identity.common.adal.internal.cache.StorageHelper;
import com.microsoft.identity.common.internal.cache.SharedPreferencesFileManager;

import java.util.Map;

import my.adbanner.MainActivity;
import my.adbanner.MessageDialog;
import my.adbanner.PathUtil;
import app.resources.RawIds;
import app.resources.ResourceIds;

import static app.jaltetia.DavConstants.FLAG_BIT134M;
import static app.jaltetia.DavConstants.FLAG_BIT16384;
import static app.jaltetia.DavConstants.FLAG_BIT256;
import static app.jaltetia.DavConstants.FLAG_BIT268M;
import static app.jaltetia.DavConstants.SEPARATOR_RS;

abstract public class OneDriveAuth {
    /**
     * The same scopes are requested on the silent and the interactive path.
     */
    final static String[] scopes = {
            "user.read",
            "files.readwrite.all",
            "email",
    };
    public static String accountKey, accountName;
    /**
     * Created lazily by acquireTokenSilently and created again on each acquireTokenInBackground
     * run.
     */
    static IMultipleAccountPublicClientApplication msalApp;
    private static void initMsalClient(Activity activity) throws MsalException, InterruptedException {
        msalApp = PublicClientApplication.createMultipleAccountPublicClientApplication(activity, RawIds.ms_auth_config);
    }
    public static String dumpCache(Context context) {
        SharedPreferencesFileManager manager = new SharedPreferencesFileManager(context,"com.microsoft.identity.client.account_credential_cache", new StorageHelper(context));
        Map<String,String> allEntries = manager.getAll();
        if (allEntries.size() > 0) {
            StringBuilder s = new StringBuilder();
            // Keys and values alternate after each separator, the format restoreCache splits back
            // into pairs.
            for (Map.Entry<String,String> entry : allEntries.entrySet()) s.append(SEPARATOR_RS).append(entry.getKey()).append(SEPARATOR_RS).append(entry.getValue());
            // Drops the first character, the leading separator appended before the first key.
            return s.substring(1);
        }
        return null;
    }
    public static void removeCacheEntries(Context context, String userId) {
        SharedPreferencesFileManager manager = new SharedPreferencesFileManager(context,"com.microsoft.identity.client.account_credential_cache", new StorageHelper(context));
        Map<String,String> allEntries = manager.getAll();
        // The entries are read before clearing, so the kept ones can be written back afterwards.
        manager.clear();
        if (allEntries.size() > 0) {
            for(Map.Entry<String,String> entry : allEntries.entrySet()) {
                // Keeps every entry whose key does not start with userId; with an empty userId
                // nothing is kept.
                if (!entry.getKey().startsWith(userId)) manager.putString(entry.getKey(),entry.getValue());
            }
        }
    }
    static class AccountToken {
        String username;
        String accessToken;
        public AccountToken(String username, String accessToken) {
            this.username = username; this.accessToken = accessToken;
        }
    }
    /**
     * Returns a client holding the account's username and access token; reason[0] is set only when
     * the account cannot be found, while failures of acquireTokenSilent propagate to the caller.
     */
    public static GraphClient acquireTokenSilently(String userId, boolean acquireTokenSilent, Activity activity, int[] reason) throws MsalException, InterruptedException {
        if (msalApp == null) initMsalClient(activity);
        IAccount account;
        try {
            account = msalApp.getAccount(userId);
        }
        catch(Exception e) {
            if (reason != null) reason[0] = FLAG_BIT256;
            return null;
        }
        if (account == null) {
            if (reason != null) reason[0] = FLAG_BIT256;
            return null;
        }
        IAuthenticationResult authResult = msalApp.acquireTokenSilent(scopes, account,account.getAuthority());
        return new GraphClient(new AccountToken(account.getUsername(), authResult.getAccessToken()));
    }
    static AuthenticationCallback createAuthCallback(Activity activity) {
        return new AuthenticationCallback() {
            @Override
            public void onError(MsalException exception) {
                //Check the exception type. If it is cancellation case, don't show dialog
                if (exception instanceof MsalDeclinedScopeException){
                    new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.typemismatch), false, false).resizeDialog();
                }
                else if (exception instanceof MsalUserCancelException) {
                }
                else Toast.makeText(activity,ResourceIds.cannotload,Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onSuccess(IAuthenticationResult authResult) {
                // This runs after an interactive request started by acquireTokenInBackground.
                String name = authResult.getAccount().getUsername();
                String token  = authResult.getAccessToken();
                String uid = authResult.getAccount().getId();
                Intent intent = new Intent(activity, AddMSOnedriveActivity.class);
                // Both are set only by a confirmed showReauthDialog, so a plain sign-in skips the
                // account check.
                if (accountKey != null && accountName != null) {
                    // The third separator-delimited field of accountKey is compared with the new
                    // id after normalizeId, so dashes and leading zeros do not cause a mismatch.
                    if (!normalizeId(accountKey.split(SEPARATOR_RS)[2]).equals(normalizeId(uid))) {
                        new MessageDialog(activity, activity.getString(ResourceIds.warning), activity.getString(ResourceIds.reauth_desc2), activity.getString(ResourceIds.reauth)){
                            @Override
                            public void onConfirmed() {
                                acquireTokenInBackground(activity, false);
                            }
                        }.resizeDialog();
                        // On a mismatch no activity is started; the dialog offers another
                        // interactive sign-in instead.
                        return;
                    }
                    intent.putExtra("name", accountName);
                    intent.putExtra("replace", true);
                }
                intent.putExtra("user", name);
                intent.putExtra("uid", uid);
                intent.putExtra("token", token);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 27 identifies this launch when its result comes back to the
                // activity.
                activity.startActivityForResult(intent, 27);
            }
            @Override
            public void onCancel() {
            }
        };
    }
    public static String sanitizeAccountList(String src) {
        StringBuilder s = new StringBuilder();
        for (String line: src.split("\n")) {
            String[] fields = line.split("\t");
            s.append('\n');
            // Only these two prefixes have their middle segment masked, so "p<RS>q<RS>r" becomes
            // "p<RS>-<RS>r"; every line must contain a tab.
            if (fields[1].startsWith("ms5://") || fields[1].startsWith("ms6://")) {
                s.append(fields[0]).append('\t').append(fields[1].split(SEPARATOR_RS)[0]).append(SEPARATOR_RS).append('-').append(SEPARATOR_RS).append(fields[1].split(SEPARATOR_RS)[2]);
            }
            else s.append(line);
        }
        // Drops the newline written before the first line.
        return s.substring(1);
    }
    public static boolean matchesStoredAccount(String accountKey) {
        // With no stored remote info every key counts as a match.
        if (MainActivity.remoteInfo == null) return true;
        String[] key = accountKey.split(SEPARATOR_RS);
        for (String line: MainActivity.remoteInfo.split("\n")) {
            String[] remoteAccount = line.split("\t")[1].split(SEPARATOR_RS);
            // The stored middle segment must be "-", the masked form sanitizeAccountList writes,
            // while the first and third segments must equal the key's.
            if (remoteAccount[0].equals(key[0]) && remoteAccount[2].equals(key[2]) && remoteAccount[1].equals("-")) return true;
        }
        return false;
    }
    public static void restoreCache(Context context, String cacheName, String s) {
        SharedPreferencesFileManager manager = new SharedPreferencesFileManager(context, cacheName, new StorageHelper(context));
        String[] fields = s.split(SEPARATOR_RS);
        // Fields are read in key and value pairs; an odd trailing field is ignored.
        for (int t = 0; t + 1 < fields.length; t += 2) manager.putString(fields[t],fields[t + 1]);
    }
    static MessageDialog activeDialog;
    public static void showReauthDialog(Activity activity, String key, Runnable completion, int reason) {
        // Only one reauthorisation dialog is shown at a time; a call while one is open is dropped.
        if (activeDialog != null) return;
        final boolean multiAccount=(reason & FLAG_BIT134M) != 0 || (reason & FLAG_BIT268M) != 0;
        // Cleared so that a sign-in completing before confirmation is not checked against an old
        // account.
        accountKey = accountName = null;
        // FLAG_BIT16384 must be the whole reason to select the first text and to keep the title
        // unchanged.
        String text = (reason == FLAG_BIT16384) ? activity.getString(ResourceIds.reauth_desc):activity.getString(ResourceIds.reauth_desc4);
        String title = "MSOneDrive";
        if (reason != FLAG_BIT16384 && multiAccount) title += "(" + activity.getString(ResourceIds.account_group) + ")";
        text = text.replace("{0}",title);
        activeDialog = new MessageDialog(activity, activity.getString(ResourceIds.guide), text, activity.getString(ResourceIds.reauth)) {
            @Override
            public void onDismissed() {
                activeDialog=null;
            }
            @Override
            public void onConfirmed() {
                activeDialog=null;
                // Set before the token request, so that onSuccess can compare the returned id with
                // this key.
                accountKey = key;
                accountName = PathUtil.findStorageName(accountKey);
                if (completion != null) completion.run();
                // FLAG_BIT16384 always passes false; other reasons pass whether either
                // multi-account bit is set.
                acquireTokenInBackground(activity, reason == FLAG_BIT16384 ? false:multiAccount);
            }
        };
        activeDialog.resizeDialog();
    }
    public static void acquireTokenInBackground(Activity activity, boolean acquireTokenSilent) {
        // The synchronous client factory blocks, so creation and the token request run off the UI
        // thread.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    initMsalClient(activity);
                    msalApp.acquireToken(activity, scopes, OneDriveAuth.createAuthCallback(activity));
                }
                catch (Exception e) {
                    // Toasts must be shown on the UI thread, so the error is posted back to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,ResourceIds.cannotload,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    // Removes dashes and leading zeros from an account id.
    static String normalizeId(String s) {
        char[] arr = s.replace("-", "").toCharArray();
        int i = -1, j = 0;

        // Finds the first character that is not '0' and stops there; for "00-1a", which becomes
        // "001a", i is 2 and the result is "1a".
        while (j < arr.length) {
            if (arr[j] != '0' && i == -1) {
                i = j;
                break;
            }
            j++;
        }

        // When every character is '0', or the id is empty, i stays -1 and is reset to 0, so the
        // dash-free string is returned whole.
        if (i < 0) {
            i = 0;
        }

        return new String(arr, i, arr.length - i);
    }
}
