/*
 * Saves the app's shared preferences to a line-based text backup and restores them, and moves
 * backup files to and from a remote drive account. writeBackup writes a device header and then
 * key/value line pairs, where each value carries a one-letter type tag. readBackup either reads
 * just the header for a summary or replays the pairs into the preferences through putTypedValue,
 * merging the recent-files list with mergeAppend or mergeNewer. uploadBackup and openRemoteStream
 * share MainActivity.backupAccount, a tab-separated record whose remote file ids are filled in on
 * first use and saved back through MainActivity.savePreferences.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import my.remote.DriveFile;
import my.remote.OneDriveAuth;
import app.resources.ResourceIds;

public abstract class BackupUtil {
    static String host = "app.example";
    /**
     * openRemoteStream treats syncFileName as slot 2 of the account record and any other name as
     * slot 1; uploadBackup always uses slot 1 with backupFileName.
     */
    static String syncFileName = "marusyn.txt";
    static String backupFileName = "marubak.txt";
    static String mimeType="text/plain";

    /**
     * Both writers are static synchronized, so they lock the class and one backup cannot
     * interleave with another; this wrapper always asks for the success dialog.
     */
    static synchronized boolean backup(Activity ctx, boolean manual, boolean remote) {
        return writeBackup(ctx,manual,remote,true);
    }

    // Header: manufacturer, model, timestamp, SDK level, then "backup-meta";
    // after that each preference is a key line followed by a type-prefixed value line.
    static synchronized boolean writeBackup(Activity ctx, boolean manual, boolean remote, boolean showdlg) {
        FileWriter writer = null;
        // Automatic backups run only when bit 0x80 of fileFlags2 is set, autoBackupMode is nonzero
        // and a version string exists; manual backups skip these checks.
        if (!manual) {
            if ((MainActivity.fileFlags2 & 0x80) == 0) return false;
            if (MainActivity.autoBackupMode==0) return false;
            if (MainActivity.currVersion==null) return false;
        }
        try {
            SharedPreferences pref = ctx.getSharedPreferences("guelga-pref", 0);
            Map<String, ?> prefMap = pref.getAll();
            File file;
            if (manual) {
                // Remote backups go to a throwaway cache file named by the uptime clock, which
                // uploadBackup deletes; local manual backups overwrite one fixed file, while
                // automatic ones get one file per version.
                if (remote) file = new File(ctx.getCacheDir(), String.valueOf(SystemClock.uptimeMillis()));
                else file = new File(Environment.getExternalStorageDirectory(), backupFileName);
            } else file = new File(Environment.getExternalStorageDirectory(), ".maruautobak_" + MainActivity.currVersion);
            PrintWriter ps = new PrintWriter(writer = new FileWriter(file));
            ps.println(Build.MANUFACTURER);
            ps.println(Build.MODEL);
            ps.println(System.currentTimeMillis());
            ps.println(Build.VERSION.SDK_INT);

            // The meta value is written as a key/value pair so readBackup's pair loop can skip it;
            // it holds minBackupVersion, a 0 and the app name separated by spaces, which
            // readBackup splits into at most three parts.
            ps.println("backup-meta");
            ps.print('S');
            ps.println(Base64.encodeToString(BackupUtils.toUtf8Bytes(MainActivity.minBackupVersion+" 0 "+ctx.getString(ResourceIds.app_name)), Base64.NO_WRAP));
            BackupUtils.StringCipher cipher = new BackupUtils.StringCipher();
            for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("transient-")) continue;
                ps.println(key);
                Object value = entry.getValue();
                String val;
                // Numeric, boolean and null values carry their tag inside val, so an Integer 42
                // becomes "I42"; string values instead print their tag directly before val below.
                if (value == null) val="N";
                else if (value instanceof Integer) val="I"+((Integer) value).toString();
                else if (value instanceof Long) val="L"+((Long) value).toString();
                else if (value instanceof Float) val="F"+((Float) value).toString();
                else if (value instanceof Boolean) val="B"+value.toString();
                else {
                    val=value.toString();
                    // "remoteinfo" is passed through sanitizeAccountList and encrypted with tag E,
                    // keys beginning "cert-" are written unencoded with tag C, and other strings
                    // are URL-safe Base64 without wrapping under tag S, which keeps a newline
                    // inside a value from splitting it over two lines.
                    if (key.equals("remoteinfo")) { ps.print('E'); val=cipher.encrypt(OneDriveAuth.sanitizeAccountList(val)); }
                    else if (key.startsWith("cert-")) { ps.print('C'); }
                    else { ps.print('S'); val=Base64.encodeToString(BackupUtils.toUtf8Bytes(val), Base64.URL_SAFE|Base64.NO_WRAP); }
                }
                ps.println(val);
            }
            // The account credential cache goes only into manual backups, under its own key with
            // tag E; readBackup hands it back to OneDriveAuth.restoreCache.
            if (manual) {
                String dumpStr = OneDriveAuth.dumpCache(ctx);
                if (dumpStr!=null) {
                    ps.println("com.microsoft.identity.client.account_credential_cache");
                    ps.print('E'); ps.println(cipher.encrypt(dumpStr));
                }
            }
            ps.flush(); ps.close();
            if (manual) {
                // For remote backups the cache file is handed to an UploadShowListener shown with
                // the waiting dialog, whose file BackupShowRunnable later passes to uploadBackup.
                if (remote) AppUtils.showWaitingDialog(ctx, new UploadShowListener(ctx,file));
                else if (showdlg) new MessageDialog(ctx,ctx.getString(ResourceIds.backup),
                        ctx.getString(ResourceIds.backup_suc)+file.getAbsolutePath(),
                        ctx.getString(ResourceIds.ook),false,false).resizeDialog();
            }
        } catch (Exception exc) {
            // Ordinary exceptions, such as failing to open the external storage file, close the
            // writer and report false; any other Throwable is rethrown after the same close.
            if (writer != null) try {
                writer.close();
            } catch (Exception e2) {
            }
            return false;
        } catch (Throwable t) {
            if (writer != null) try {
                writer.close();
            } catch (Exception e2) {
            }
            throw t;
        }
        try {
            writer.close();
        } catch (Exception e2) {
        }
        return true;
    }

    /**
     * Finds the first non-null entry whose key, the first tab field after an optional "v3:"
     * prefix, equals key; the match is returned unchanged and its slot set to null so later scans
     * and the merge methods' final append loops skip it.
     */
    static String takeMatchingEntry(String[] strs, String key) {
        for (int i=0;i<strs.length;i++) if (strs[i]!=null) {
            String str=(strs[i].startsWith("v3:")?strs[i].substring(3):strs[i]);
            String[] as= str.split("\t");
            if (as[0].equals(key)){
                String ret=strs[i]; strs[i]=null;
                return ret;
            }
        }
        return null;
    }
    /**
     * Returns 0 for any parse failure, including null or non-numeric text.
     */
    static int parseIntSafe(String s) {
        try {return Integer.parseInt(s);} catch (Exception ex) {return 0;}
    }
    /**
     * Keeps every line of str1 in order, then adds the lines of str2 whose key is not in str1; for
     * example str1 "a\t1" and str2 "b\t2\na\t3" give "a\t1\nb\t2". When one side is null the other
     * is returned unchanged.
     */
    static String mergeAppend(String str1, String str2) {
        if (str1==null&&str2==null) return null;
        if (str1==null) return str2; else if (str2==null)  return str1;
        StringBuilder builder=new StringBuilder();
        String[] l1=str1.split("\n");
        String[] l2=str2.split("\n");
        for (String la:l1) {
            String[] r1=(la.startsWith("v3:")?la.substring(3) : la).split("\t");
            builder.append('\n'); builder.append(la);
            // The returned entry is discarded; the call only removes the str2 line with the same
            // key so it is not appended later.
            takeMatchingEntry(l2,r1[0]);
        }
        for (String lb: l2) if (lb!=null) {
            builder.append('\n'); builder.append(lb);
        }
        return builder.substring(1);
    }
    // For entries present in both lists, keeps the one with the larger count field.
    static String mergeNewer(String str1, String str2) {
        if (str1==null&&str2==null) return null;
        if (str1==null) return str2; else if (str2==null) return str1;
        StringBuilder builder=new StringBuilder();
        String[] l1=str1.split("\n");
        String[] l2=str2.split("\n");
        for (String la:l1) {
            String[] r1;
            // The "v3:" prefix of the str1 line decides how field 3 of both lines is read as a
            // count: as a plain integer for v3, through parseCountField otherwise.
            boolean v3=la.startsWith("v3:");
            if (v3) r1=la.substring(3).split("\t");
            else { r1=la.split("\t"); v3=false; }
            String lb=takeMatchingEntry(l2,r1[0]);
            if (lb!=null) {
                if (v3) {
                    String[] r2 = lb.substring(3).split("\t");
                    // Only a strictly larger str1 count keeps la, so on a tie such as 5 and 5 the
                    // str2 line is used.
                    if (parseIntSafe(r1[3]) > parseIntSafe(r2[3])) { builder.append('\n');
                        builder.append(la); } else {
                        builder.append('\n'); builder.append(lb); }
                } else {
                    String[] r2 = lb.split("\t");
                    if (parseCountField(r1[3]) > parseCountField(r2[3])) {
                        builder.append('\n'); builder.append(la);
                    } else { builder.append('\n'); builder.append(lb); }
                }
            } else {
                // Unmatched str1 lines, and then the leftover str2 lines, keep their original
                // order.
                builder.append('\n'); builder.append(la);
            }
        }
        for (String lb: l2) if (lb!=null) {
            builder.append('\n'); builder.append(lb);
        }
        return builder.substring(1);

    }

    /**
     * The first character of typedValue selects the editor call and the rest is the value. "N"
     * stores a null string, "C" stores the text as it is, and any other tag, S included, is read
     * as URL-safe Base64 of UTF-8 text. An empty typedValue throws, and readBackup turns that into
     * its returned error message.
     */
    private static void putTypedValue(SharedPreferences.Editor editor, String key, String typedValue) throws
            UnsupportedEncodingException {
        char cx = typedValue.charAt(0);
        String sv = typedValue.substring(1);
        if (cx == 'B') editor.putBoolean(key, Boolean.parseBoolean(sv));
        else if (cx == 'F') editor.putFloat(key, Float.parseFloat(sv));
        else if (cx == 'I') editor.putInt(key, Integer.parseInt(sv));
        else if (cx == 'L') editor.putLong(key, Long.parseLong(sv));
        else if (cx == 'N') { editor.putString(key, null); }
        else if (cx == 'C') { editor.putString(key, sv); }
        else { editor.putString(key, new String(Base64.decode(sv,Base64.URL_SAFE|Base64.NO_WRAP),"UTF-8")); }

    }

    private static final String[] packageNames = { "noad.dorvitra","my.dorvitra","neo.maru", "neo.maruglobal" };
    /**
     * Decodes an S-tagged value and rewrites each "/cache/maru_remote" path under another listed
     * package name to the "neo.maru" one; values without the S tag give null.
     */
    private static String fixRemotePath(String str) throws UnsupportedEncodingException {
        if (str.startsWith("S")) {
            String curr=new String(Base64.decode(str.substring(1),Base64.URL_SAFE|Base64.NO_WRAP),"UTF-8");
            for (int i=0;i<packageNames.length;i++) {
                if (packageNames[i].equals("neo.maru")) continue;
                curr=curr.replace(packageNames[i]+"/cache/maru_remote","neo.maru/cache/maru_remote");
            }
            return curr;
        } else return null;
    }

    /**
     * Uploads file to the backup slot of MainActivity.backupAccount and reports the outcome in a
     * dialog posted with runOnUiThread, which first dismisses dlg. With no account it returns at
     * once and leaves both file and dlg alone.
     */
    static void uploadBackup(Activity ctx, File file, DialogInterface dlg) {
        if (MainActivity.backupAccount==null) return ;
        int result;
        try {
            String[] ids= MainActivity.backupAccount.split("\t");
            DriveFile mfile = new DriveFile(ids[0],true,ctx);
            int index=1;
            // "-" in slot 1 means no remote file id has been recorded yet; the id from
            // findOrCreateFile is written into the account record and saved so later uploads reuse
            // it.
            if (ids[index].equals("-")) {
                String fid= mfile.findOrCreateFile(backupFileName, mimeType, ids[3]);
                if (fid==null) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.dismissQuietly(dlg);
                            new MessageDialog(ctx,ctx.getString(ResourceIds.remotebackup),
                                    ctx.getString(ResourceIds.backup_fail),
                                    ctx.getString(ResourceIds.ook),false,false).resizeDialog();
                        }
                    });
                    // This early return still runs the finally block, so the cache file is deleted
                    // here too.
                    return;
                }
                ids[index]=fid;
                MainActivity.backupAccount=ids[0]+"\t"+fid+"\t"+ids[2]+"\t"+ids[3];
                MainActivity.savePreferences(ctx);
            }
            long stamp=System.currentTimeMillis();
            result = mfile.updateFile(file,mimeType,ids[index],stamp);
            // On a 404 from updateFile a new empty file is created, its id replaces slot 1 and is
            // saved, and the upload is retried once with the same stamp.
            if (result==404) {
                String fid= mfile.createEmptyFile(backupFileName, mimeType, ids[3]);
                if (fid != null) {
                    MainActivity.backupAccount = ids[0] + "\t" + fid + "\t" + ids[2] + "\t" + ids[3];
                    MainActivity.savePreferences(ctx);
                    result = mfile.updateFile(file, mimeType, fid, stamp);
                }
            }
        } catch (Exception ex) {
            // Any exception counts as status 500, so only an updateFile result of 200 shows the
            // success message.
            result=500;
        } finally {file.delete();}
        final int code = result;
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.dismissQuietly(dlg);
                new MessageDialog(ctx,ctx.getString(ResourceIds.remotebackup),
                        code!=200?ctx.getString(ResourceIds.backup_fail):
                                ctx.getString(ResourceIds.backup_suc2),
                        ctx.getString(ResourceIds.ook),false,false).resizeDialog();
            }
        });

    }

    /**
     * Opens the remote sync file when fileName equals syncFileName and the backup file otherwise,
     * creating the remote file and recording its id on first use; returns null with no account or
     * when creation fails.
     */
    static InputStream openRemoteStream(Context ctx, String fileName) {
        if (MainActivity.backupAccount==null) return null;
        String[] ids= MainActivity.backupAccount.split("\t");
        DriveFile mfile = new DriveFile(ids[0],true,ctx);
        int index=(fileName.equals(syncFileName)?2:1);
        String lid=ids[index];
        if (lid.equals("-")) {
            String fid= mfile.findOrCreateFile(fileName, mimeType, ids[3]);
            if (fid==null) return null;
            if (index==2) MainActivity.backupAccount=ids[0]+"\t"+ids[1]+"\t"+fid+"\t"+ids[3];
            else MainActivity.backupAccount=ids[0]+"\t"+fid+"\t"+ids[2]+"\t"+ids[3];
            MainActivity.savePreferences(ctx);
            lid=fid;
        }
        return mfile.openMedia(lid);
    }

    /**
     * Reads a count from text such as "a/b(12x)": a '(' found after the first '/' narrows the text
     * to "12x", the last character is dropped, and "12" parses to 12. Without '(' a value like
     * "15x" gives 15, and anything unparseable gives 0.
     */
    static int parseCountField(String str) {
        int xp=str.indexOf('/');
        if ((xp=str.indexOf('(',xp))>0)  str=str.substring(xp+1,str.length()-1);
        try {return Integer.parseInt(str.substring(0,str.length()-1));} catch (Exception e2) {}
        return 0;
    }
    /**
     * With importFull true only the header is read: backinfo receives the SDK level and the meta
     * version (1 when there is no meta line), plus the second meta number when that line exists,
     * and a readable summary is returned, or null for a short header. Otherwise the pairs are
     * applied to the preferences, and the result is null on success or the exception message on
     * failure.
     */
    static String readBackup(Activity ctx, File file, boolean importFull, int [] backinfo, int restype) {
        LineNumberReader reader=null;
        if (importFull && !file.canRead()) return null;
        try {
            reader = new LineNumberReader(new FileReader(file));
            String device,model,date,sdk;
            if ((device=reader.readLine())==null) return null;
            if ((model=reader.readLine())==null) return null;
            if ((date=reader.readLine())==null) return null;
            if ((sdk=reader.readLine())==null) return null;

            String info=null;
            if (importFull) {
                backinfo[0] = Integer.parseInt(sdk);
                backinfo[1] = 1;
                info = ctx.getString(ResourceIds.backupdate) + ": " + new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(date))) + "\n"
                        + ctx.getString(ResourceIds.backudevice) + ": " + device + " " + model;

                if ("backup-meta".equals(reader.readLine())) {
                    String[] parts=new String(Base64.decode(reader.readLine().substring(1),Base64.NO_WRAP),"UTF-8").split(" ",3);
                    reader.close(); reader=null;
                    backinfo[1] = Integer.parseInt(parts[0]);
                    backinfo[2] = Integer.parseInt(parts[1]);
                    return info+"\n"+ctx.getString(ResourceIds.backuapp)+": "+parts[2];
                }
                reader.close(); reader=null;
                return info;
            }

            SharedPreferences perf = ctx.getSharedPreferences("guelga-pref",0);
            String lastfiles=perf.getString("lastfiles",null);
            String backupacc=perf.getString("backupacc",null);
            SharedPreferences.Editor editor = perf.edit();
            // When the file is named backupFileName, the clear drops the current "backupacc" and
            // the backed-up value is applied; for any other file the current value is kept and the
            // backed-up one is skipped.
            boolean isbackup=file.getName().equals(backupFileName);
            // restype 0 and 5 replace all preferences, and 0 also keeps the current "lastfiles"
            // and ignores the backed-up one; other restype values leave existing preferences alone
            // and only change "lastfiles".
            if (restype==0) {
                editor.clear();
                editor.putString("lastfiles",lastfiles);
                if (!isbackup) editor.putString("backupacc",backupacc);
            } else if (restype==5) {
                editor.clear();
                if (!isbackup) editor.putString("backupacc",backupacc);
            }
            BackupUtils.StringCipher cipher =new BackupUtils.StringCipher();
            String line,line2;
            while (true) {
                if ((line=reader.readLine())==null) break;
                if ((line2=reader.readLine())==null) break;

                // For "lastfiles", restype 2 appends backed-up entries after the current ones, 3
                // puts the backed-up ones first, 4 keeps the higher count per entry, and any other
                // restype except 0 replaces the list with the backed-up value.
                if ("lastfiles".equals(line)) {
                    if (restype==0) continue;
                    if (restype==2) editor.putString("lastfiles",
                            BackupUtil.mergeAppend(lastfiles,fixRemotePath(line2)));
                    else if (restype==3) editor.putString("lastfiles",
                            BackupUtil.mergeAppend(fixRemotePath(line2),lastfiles));
                    else if (restype==4) editor.putString("lastfiles",
                            BackupUtil.mergeNewer(lastfiles,fixRemotePath(line2)));
                    else editor.putString(line, fixRemotePath(line2)); continue;
                } else if (restype==0  || restype==5) {
                    if (!isbackup && "backupacc".equals(line)) continue;
                } else {
                    // For restype values other than 0 and 5, every key except "lastfiles" is
                    // skipped.
                    continue;
                }

                if ("remoteinfo".equals(line)) {
                    // "remoteinfo" accepts either an encrypted E value or an S value; a value with
                    // any other tag leaves it unset.
                    if (line2.startsWith("E")) editor.putString(line, cipher.decrypt(line2,1));
                    else if (line2.startsWith("S")) editor.putString(line,
                            new String(Base64.decode(line2.substring(1),Base64.URL_SAFE|Base64.NO_WRAP),"UTF-8"));
                    continue;
                } else if ("favorites".equals(line))  { editor.putString(line, fixRemotePath(line2)); continue; }
                else if ("com.microsoft.identity.client.account_credential_cache".equals(line)) {
                    if (line2.startsWith("E")) OneDriveAuth.restoreCache(ctx, line, cipher.decrypt(line2,1));
                    continue;
                } else if ("license".equals(line) || "licensedate".equals(line) || "latestver".equals(line) || "currver".equals(line))
                    continue;
                else if ("backup-meta".equals(line)) continue;

                // License and version keys and the meta pair were skipped above, so "currver"
                // comes only from the running app, set after the loop.
                putTypedValue(editor, line, line2);
            }
            reader.close(); reader=null;
            editor.putString("currver",AppUtils.getAppVersionName(ctx));
            editor.apply();
            // apply updates the in-memory preferences at once, so loadPreferences sees the
            // restored values even before they reach disk.
            MainActivity.loadPreferences(perf);
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            if (reader!=null) try { reader.close(); } catch (Exception e2) {}
        }
        return null;
    }
}
