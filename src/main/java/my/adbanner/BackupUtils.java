/*
 * Helpers for backing up and restoring the app's reading state, and for clearing its caches. They
 * find and prune auto-backup files on external storage, write and later re-read per-storage
 * bookmark text files, rename or drop cached folders of remote entries, and clear the cache while
 * keeping recently used entries. Much of the code reads and changes static state on MainActivity
 * (lastFiles, remoteInfo, lastPath and several flag words) and then persists it into the
 * "guelga-pref" preferences through MainActivity.saveSettings. Because of that, the statics must
 * be updated before the editor is applied. Remote paths go through encodePath and decodePath, a
 * prefix tag plus URL-safe Base64, and StringCipher wraps strings in AES with a leading key digit.
 * The rest are dialog, layout and text helpers.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import app.jaltetia.DavConstants;

import org.bouncycastle.crypto.BufferedBlockCipher;

import util.StringUtils;

import org.bouncycastle.crypto.params.KeyParameter;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class BackupUtils {
	/**
	 * Filled on the first expandAbbreviation call and only read after that; it maps each exact
	 * token, period included, to its spoken form.
	 */
	static HashMap abbreviations;
	/**
	 * Set lazily by toUtf8Bytes so the charset lookup happens once.
	 */
	static Charset utf8;

	/**
	 * Used by encodeBase64, writeBackupFiles and StringCipher so that their bytes are UTF-8
	 * whatever the platform default charset is.
	 */
	public static byte[] toUtf8Bytes(String str) {
		if(utf8==null)utf8 = Charset.forName("UTF-8");
		return str.getBytes(utf8);
	}

	/**
	 * Skips the 12-byte RIFF/WEBP header and reads the next chunk tag. Only for a VP8X chunk does
	 * it skip that chunk's 4-byte size and test the bit with value 2 of the first flags byte. A
	 * short read or end of stream throws inside the try and yields false. The stream is closed on
	 * every path, so the caller must not read it again.
	 */
	static boolean isAnimatedWebp(InputStream webpsStream) {
		boolean result = false;
		try {
			webpsStream.skip(12);
			byte data[] = new byte[4];
			int cc = webpsStream.read(data);
			String str=new String(data,0,cc);
			if("VP8X".equals(str)) {
				webpsStream.skip(4);
				cc = webpsStream.read(data);
				result = (cc==4 && (data[0]&2)!=0);
			}
		}catch(Exception ex) {
		}finally {
			try {webpsStream.close();}catch(Exception e) {}
		}
		return result;
	}
public static String encodePath(String str) {
	if(str.equals("/")) return str;
	String head,result;
	int start;
	if(str.startsWith("https://drive.google.com/")) {
		head="1/";start=25;
	}else if(str.startsWith("https://www.dropbox.com/")) {
		head="2/";start=24;
	}else if(str.startsWith("https://1drv.ms/")) {
		result=encodeBase64(str);
		return result;
	}else if(str.startsWith("https://")) {
		head="s/";start=8;
	}else if(str.startsWith("http://")) {
		head="h/";start=7;
	}else {
		result=encodeBase64(str);
		return result;
	}
	result=head+str.substring(start);
	result=encodeBase64(result); 
	return result;
}
/**
 * Returns null, not an empty list, when external storage cannot be listed or nothing matches.
 * Otherwise the list is sorted by the suffix after the 13-character prefix using
 * AppUtils.compareVersions. pruneBackups deletes from the front of this order.
 */
public static List listBackupFiles(){
	File externalStorage=Environment.getExternalStorageDirectory();
	File[] files=externalStorage.listFiles(new FileFilter(){
		public boolean accept(File f){
			return f.isFile() && f.getName().startsWith(".maruautobak_") 
				&& f.getName().length()>13;
			//".maruautobak_".length()==13
		}
	});
	if(files==null || files.length==0)return null;
	List list=Arrays.asList(files);
	// Arrays.asList gives a fixed-size list backed by the array; it can be sorted in place but not
	// grown or shrunk.
	Collections.sort(list,new Comparator(){
		public int compare(Object o1,Object o2){
			return compareFiles((File)o1,(File)o2);
		}
		private int compareFiles(File f1,File f2){
			String v1=f1.getName().substring(13);
			String v2=f2.getName().substring(13);
			return AppUtils.compareVersions(v1,v2);
		}
	});
	return list;
}
	/**
	 * Accepts MainActivity.lastPath only when it is exactly four characters that Character.isDigit
	 * accepts. Any other non-null value is cleared as a side effect, so "12a4" becomes null and
	 * later calls return false at once.
	 */
	static boolean isFourDigitCode() {
		if(MainActivity.lastPath==null)return false;
		if(MainActivity.lastPath.length()!=4) {
			MainActivity.lastPath = null;
			return false;
		}
		for(char c: MainActivity.lastPath.toCharArray())
			if(!Character.isDigit(c)) {
				MainActivity.lastPath = null;
				return false;
			}
		return true;
	}

	/**
	 * Below Android O the first activity gets the orientation; from O on only activity2 does, and
	 * only when it is non-null. An orientation value of 4 is never passed through: it locks to the
	 * current rotation via AppUtils instead.
	 */
	public static void applyOrientation(Activity activity, Activity activity2) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if(MainActivity.orientation!=4)
				activity.setRequestedOrientation(MainActivity.orientation);
			else
				AppUtils.lockOrientationByRotation(activity);
			return;
		}
		if(activity2!=null) 
		if(MainActivity.orientation!=4)
			activity2.setRequestedOrientation(MainActivity.orientation);
		else	
			AppUtils.lockOrientationByRotation(activity2);
	}
	/**
	 * In ad mode 1 each builder carries a banner container as its view and raises
	 * prefActivity.adRetryCount when built. Every dialog it shows lowers the count again on
	 * dismiss, and the ad restarts when the count reaches zero. The count therefore returns to
	 * zero only if every builder obtained here is shown and dismissed.
	 */
	public static AlertDialog.Builder newDialogBuilder(final PrefActivity prefActivity) {
		if(MainActivity.adMode == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(prefActivity) {
				@Override
				public AlertDialog show() {
					AlertDialog dlg = super.show();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							--prefActivity.adRetryCount;
							if(prefActivity.adRetryCount==0)
								prefActivity.startAd();
								}
					});
					return dlg;
						
				}
			};
			builder.setView(createAdContainer(prefActivity));
			prefActivity.adRetryCount++;
			return builder;
		}else
			return new AlertDialog.Builder(prefActivity);
	}

	/**
	 * Keeps the first three SEPARATOR_RS fields, then takes PathUtil.folderNameOf of them. An
	 * entry with fewer than three fields throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeSmbPath(String str){
		String arr[]=str.split(DavConstants.SEPARATOR_RS);
		String result=(arr[0]+DavConstants.SEPARATOR_RS+arr[1]+DavConstants.SEPARATOR_RS+arr[2]);
		result=PathUtil.folderNameOf(result);
		return result;
	}
	/**
	 * Drops the last SEPARATOR_RS field before taking the folder name. A string without the
	 * separator makes substring throw.
	 */
	private static String decodeHostPath(String str){
		int index = str.lastIndexOf(DavConstants.SEPARATOR_RS);
		return PathUtil.folderNameOf(str.substring(0,index));
	}
/**
 * Each line of remoteInfo is tab-separated, with the entry in the second field, so a line without
 * a tab throws. Only ftp, ssh and smb entries are handled. For each, the folder name derived by
 * the decode helpers is renamed to PathUtil.entryFolderName of the same entry; other schemes are
 * skipped.
 */
static void relocateRemoteFolders(Activity activity) {
	String value=MainActivity.remoteInfo;
	if(value!=null){
		String arr[]=value.split("\n");
		for(String str:arr){
			String arr2[]=str.split("\t");
			String oldFolder;	
			String oldEntry=arr2[1];
			if(oldEntry.startsWith("ftp://") || oldEntry.startsWith("ssh://")){
				oldFolder=decodeHostPath(arr2[1]);
			}else if(oldEntry.startsWith("smb://")){
				oldFolder=decodeSmbPath(arr2[1]);
			}else{
				continue;
			}
			renameRemoteFolder(activity, oldFolder, PathUtil.entryFolderName(oldEntry));
		}
	}
}
/**
 * Reads every "marusdcard_<name>.txt" file that writeBackupFiles left in the external storage root
 * and treats "/storage/<name>" as the old root of its paths. Each listed file that now exists
 * under rfroot and is not yet recent is appended to MainActivity.lastFiles. Its bm-txt- or bm-img-
 * preference key is moved from the old path to the new one. result[0] receives the message with
 * the counts restored and skipped. The counters and the seen set run across all files.
 */
static void restoreSdcardBookmarks(String rfroot,String result[],Context context){
	// Preset with zero counts so the caller gets a message even when no backup file exists.
	result[0]=context.getString(ResourceIds.restoresdcard1).replace("{0}","0").replace("{1}","0");
	String fileUri2;
	File externalStorage=Environment.getExternalStorageDirectory();
	FileFilter ff=new FileFilter(){
		public boolean accept(File f){
			return f.isFile() && f.getName().startsWith("marusdcard_");
		}
	};
	File[] files=externalStorage.listFiles(ff);
	if(files!=null){
		HashSet hashset=new HashSet();
		String oldList=MainActivity.lastFiles;
		// Room left for new entries is the recent-list maximum minus the entries already present;
		// entries past it are only counted in sizeexceed.
		int nadd=ImageViewActivity.maxRecentCount();
		if(oldList!=null) {
			List rlist=StringUtils.split(oldList,'\n',100);
			nadd-=rlist.size();
		for(Object  str:rlist) {
				String fileUri3=((String)str).split("\t")[0];
				// Strips the "v2:" or "v3:" tag so the set holds bare paths, comparable with the
				// re-rooted paths built below.
				if(fileUri3.startsWith("v2:") ||fileUri3.startsWith("v3:") ) {
					fileUri3=fileUri3.substring(3); 
				}
				fileUri2=fileUri3;
				hashset.add(fileUri2);
			}
		}
		SharedPreferences pref=context.getSharedPreferences("guelga-pref",0);
		SharedPreferences.Editor editor=pref.edit();
		int numrestored=0,sizeexceed=0;
		String prevdirname="",sdcardpath=null;
		for(File file:files){
			long age=System.currentTimeMillis()-file.lastModified();
			//30days * 24hrs * 60min * 60sec * 1000ms
			if(age>2592000000l){
				file.delete();
				continue;
			}
			String filename=file.getName();
			// 11 is the length of "marusdcard_", so "marusdcard_ABCD-1234.txt" gives "ABCD-1234"
			// and an old root of "/storage/ABCD-1234". The root is rebuilt only when the name
			// changes.
			String curdirname=filename.substring(11,filename.lastIndexOf('.'));
			if(!curdirname.equals(prevdirname)){
				prevdirname=curdirname;
				sdcardpath="/storage/"+curdirname;
			}
			BufferedReader bfr;
			StringBuilder sb;
			try{
				// Charset names are matched case-insensitively, so "UtF-8" selects UTF-8. A file
				// that cannot be opened is skipped.
				bfr=new BufferedReader(new InputStreamReader(new FileInputStream(file),"UtF-8"));
				sb=new StringBuilder();
			}catch(Exception ex){
				continue;
			}
			L1: while(true){
				try{
					String str=bfr.readLine();
					// At end of file the lines gathered for this file, each starting with '\n',
					// are added to lastFiles. When lastFiles was null the leading newline is
					// dropped. The message and preferences are saved after every file, not once at
					// the end.
					if(str==null){
						bfr.close();
						int arrlen=sb.length();
						if(arrlen>0){
							String oldList2=MainActivity.lastFiles;
							if(oldList2==null){
								fileUri2=sb.substring(1);
							}else{
								sb.insert(0,oldList2);
								fileUri2=sb.toString();
							}
							MainActivity.lastFiles = fileUri2;
						}
						result[0]=context.getString(ResourceIds.restoresdcard1)
							.replace("{0}",String.valueOf(numrestored))
							.replace("{1}",String.valueOf(sizeexceed));
						MainActivity.saveSettings(editor);
						editor.apply();
						break L1;
					}
			int str_len=str.length();
			// Lines of three characters or fewer are ignored. The first three characters are a
			// marker, with "(i)" marking an image entry, and the rest is tab-separated with the
			// storage-relative path first.
			if(str_len>3){
				boolean imgprefix=str.startsWith("(i)");
				String substr=str.substring(3);
				String arr[]=substr.split("\t");
				// With rfroot "/storage/emulated/0" and a path field "/books/a.txt", the candidate
				// is "/storage/emulated/0/books/a.txt". The entry is restored only if that file
				// exists and is not already listed.
				String tmp=rfroot+arr[0];
				if( (new File(tmp)).exists() && !hashset.contains(tmp)){
					if(numrestored<nadd){
						if(!imgprefix) {
							sb.append('\n');
							fileUri2="bm-txt-"+sdcardpath+arr[0];
							String fileUri = pref.getString(fileUri2,null);
							if(fileUri!=null){
								fileUri2= "bm-txt-"+sdcardpath+arr[0];
								editor.remove(fileUri2);
								fileUri2="bm-txt-"+tmp;
								editor.putString(fileUri2, fileUri);
							}
						}else {
							// Image entries go into the recent list with the "v3:" tag; text
							// entries get no tag.
							sb.append("\nv3:");
							fileUri2="bm-img-"+sdcardpath+arr[0];
							String fileUri = pref.getString(fileUri2,null);
							if(fileUri!=null){
								fileUri2 = "bm-img-"+sdcardpath+arr[0];
								editor.remove(fileUri2);
								fileUri2="bm-img-"+tmp;
								editor.putString(fileUri2, fileUri);
							}
						}
						sb.append(rfroot);
						// The whole remainder after the marker is appended, so the tab fields
						// after the path are carried over unchanged.
						sb.append(substr);
						numrestored++;
						hashset.add(tmp);
					}else{ sizeexceed++;
						}
				}
			}
				}catch(Exception ex){
					break L1;
				}
			}//while
		}
	}
}
/**
 * Each map key names one output file, "marusdcard_<key>.txt" in the external storage root, and its
 * ArrayList of strings is written one UTF-8 line each, replacing any old file.
 * restoreSdcardBookmarks reads the key back as a /storage/ directory name. An IOException skips
 * the rest of that key quietly.
 */
static void writeBackupFiles(HashMap map){
	if(map.size()>0){
		Iterator iter=map.keySet().iterator();
		while(iter.hasNext()){
			String ext=(String)iter.next();
			ArrayList list=(ArrayList)map.get(ext);
			try{
				File bakfile=new File(Environment.getExternalStorageDirectory(), "marusdcard_"+ext+".txt");
				FileOutputStream fout=new FileOutputStream(bakfile);
				for(Object  str:list) {
					fout.write(toUtf8Bytes((String)str));
					fout.write('\n');
				}
				fout.flush();
				fout.close();
			}catch(IOException ex){}
		}//while
	}
}
/**
 * Flag bits are tested in a fixed order, 0x1000 then 0x800 then 0x2000, and the first one set
 * picks middle, start or end ellipsis on a single line; flags 0x1800, for example, give middle.
 * With none of these set, start ellipsis is used only when 0x20000 is set and lowerPriority is
 * true. lowerPriority rows stay on one line, and the others wrap to at most two.
 */
static void applyEllipsize(TextView tv, boolean lowerPriority) {
	if((MainActivity.recentFileFlags & 0x1000)!=0) {
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		tv.setSingleLine(true);
		return;
	}
	if((MainActivity.recentFileFlags&0x800)!=0) {
		tv.setEllipsize(TextUtils.TruncateAt.START);
		tv.setSingleLine(true);
		return;
	}
	if((MainActivity.recentFileFlags&0x2000)!=0) {
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine(true);
		return;
	}
	tv.setEllipsize( (MainActivity.recentFileFlags &0x20000)!=0 && lowerPriority ?
			TextUtils.TruncateAt.START : null);
	if(lowerPriority){
		tv.setSingleLine(true);
		return;
	}
	tv.setSingleLine(false);
	tv.setMaxLines(2);
}
public static void showDialog(Dialog dlg,Activity activity) {
	showDialogWithWidth(dlg,activity,0);
}
/**
 * A positive width is used as pixels. -3 caps 610dp at the display width. Any other non-positive
 * value caps it at the shorter display side, so the width stays the same in both orientations. At
 * density 2 on a 1080x2340 display, 610dp is 1220px, so 1080 is used.
 */
public static void showDialogWithWidth(Dialog dlg,Activity activity,int width) {
	// A finishing activity gets no dialog, which avoids showing a window for an activity that is
	// going away.
	if(activity.isFinishing())return;
	try{
	WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
	Window w=dlg.getWindow();
	WindowManager wm = activity.getWindowManager();
	Display d = wm.getDefaultDisplay();
	// Attributes are copied before show and applied to the window after show, with a transparent
	// background. Any Throwable is swallowed, so a failure leaves the dialog unshown or unsized
	// without an error.
	lp.copyFrom(w.getAttributes());
	if(width>0) lp.width=width;
	else {
		int target_width;
		if(width==-3) {
			target_width=AppUtils.dpToPx(activity,610f);
			target_width=Math.min(target_width, d.getWidth());
		}else {
			target_width=AppUtils.dpToPx(activity,610f);
			int tmp=Math.min(d.getHeight(), d.getWidth());
			target_width=Math.min(target_width, tmp);
		}
	lp.width=target_width;
	}
	lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
if(MainActivity.fullscreenMode==2) {
	// In fullscreen mode 2 the not-focusable flag is cleared right after show.
	dlg.show(); dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
}else{
	dlg.show();
}
	w.setAttributes(lp);
	w.setBackgroundDrawableResource(android.R.color.transparent);
	}catch(Throwable t){}
}
public static void showTtsInitError(final Activity activity){
	MessageDialog dlg = new MessageDialog(activity,
			activity.getString(ResourceIds.tts_initerror),
			activity.getString(ResourceIds.tts_initerror2),
			activity.getString(ResourceIds.guide)){
				@Override
				public void onConfirmed(){
					// Confirming opens the help page in a browser activity.
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/guide/tts"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			};
	dlg.resizeDialog();
}
/**
 * Runs off the UI thread. For n backups it deletes indices n-6 down to 0, keeping the last five in
 * listBackupFiles order. With eight files, for example, indices 2, 1 and 0 are deleted. Errors are
 * ignored.
 */
public static void pruneBackups() {
	AppUtils.runInBackground( new Runnable() {
		public void run() {
	try{
		List blist=listBackupFiles();
		if(blist==null)return;
		//leave 5 backup files
		for(int i=blist.size()-5; i>0; --i)((File)blist.get(i-1)).delete();
	}catch(Exception ex) {}
		}},null);
}
/**
 * Preference paths are rewritten first, then the folder under the remote root is renamed and
 * ReadCache is told of the new path. Last, every directory in filesDir/maru_remote named
 * oldFolder, or oldFolder followed by "$", is renamed with its suffix kept, so "abc$2" becomes
 * "xyz$2".
 */
private static void renameRemoteFolder(Activity activity, String oldFolder, String newFolder){
	File oldf=new File(PathUtil.getRemoteRoot(activity),oldFolder);
	File newf=new File(PathUtil.getRemoteRoot(activity),newFolder);
	SharedPreferences pref = activity.getSharedPreferences("guelga-pref",0);
	PathUtil.renamePrefPaths(pref,oldf.getAbsolutePath(),newf.getAbsolutePath());
	oldf.renameTo(newf);
	ReadCache.renameFolder(oldf.getAbsolutePath(),newf.getAbsolutePath());
	File dir2=new File(activity.getFilesDir().getAbsolutePath()+"/maru_remote");
	File[] files=dir2.listFiles();
	if(files!=null)
	for(File f: files){
		String fname=f.getName();
		if(!f.isDirectory())continue;
		if(fname.equals(oldFolder)){
			f.renameTo(new File(dir2,newFolder));
		}else if(fname.startsWith(oldFolder+"$")){
			f.renameTo(new File(dir2,newFolder+fname.substring(oldFolder.length())));
		}
	}//for each
}
/**
 * A moved entry keeps its cached data under the new folder name; otherwise all data of the old
 * entry is removed through deleteBackupEntry.
 */
public static void applyBackupChange(Activity activity, String oldEntry, String entry, boolean moved){
	String arr[]=oldEntry.split(DavConstants.SEPARATOR_RS);
	arr[2]="-";
	String oldFolder=PathUtil.entryFolderName(oldEntry);
	arr=entry.split(DavConstants.SEPARATOR_RS);
	arr[2]="-";
	String newFolder=PathUtil.entryFolderName(entry);
	if(moved){
		renameRemoteFolder(activity, oldFolder, newFolder);
	}else{
		deleteBackupEntry(activity, oldEntry);
	}
}
/**
 * Each exit path stores bit 0x40000000 in configFlags when the checkbox is offered and left
 * unchecked. Confirm runs a backup, toasting on success, then opens the store. Decline only opens
 * the store. Another dismiss opens the guide page if the extra button was pressed. After any of
 * these the activity finishes when forceFinish is set or now() has passed a fixed
 * epoch-millisecond cutoff.
 */
static void showBackupMoveDialog(final Activity activity, String path, CharSequence showmsg, 
	boolean showAgain, boolean forceFinish) {
PromptDialog dlg2=new PromptDialog(activity, path, showmsg,
		activity.getString(ResourceIds.backupmove),
		activity.getString(ResourceIds.directgo),
		activity.getString(ResourceIds.info), showAgain,true) {
	@Override
	public void onOtherDismiss() {
		if(showAgain && !isShowAgainChecked()) {
			MainActivity.configFlags |= 0x40000000;	
			MainActivity.savePreferences(activity);
		}
	if(extraPressed) {
	Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide/backup"));
	i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	try {activity.startActivity(i);}catch(android.content.ActivityNotFoundException ex) {}
	}
	if(!forceFinish && now() < 1780239600000l)return;
	activity.finish();
	}
	// If the package was not installed by the Play Store installer, the guide page is opened
	// instead. Otherwise a market: link is tried, then the web store page, and a toast appears
	// when no activity handles either.
	void openStore() {
		String installer=activity.getPackageManager().getInstallerPackageName("neo.maru");
		if(!"com.android.vending".equals(installer)) {
		Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide/backup"));
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try{activity.startActivity(i);
			}catch(android.content.ActivityNotFoundException ex){
				Toast.makeText(activity,ResourceIds.est_error,Toast.LENGTH_SHORT).show();}
				return;
		}
		String storeurl="market://details?id=my.dorvitra";
		Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(storeurl));
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try{activity.startActivity(i);
			}catch(android.content.ActivityNotFoundException ex){
				//구글플레이가 설치되어 있지 않으면
				storeurl="https://play.google.com/store/apps/details?id=my.dorvitra";
				i=new Intent(Intent.ACTION_VIEW, Uri.parse(storeurl));
				i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try{activity.startActivity(i);
				}catch(android.content.ActivityNotFoundException ex2){
					Toast.makeText(activity,ResourceIds.est_error,Toast.LENGTH_SHORT).show();}
		}
	}
@Override
public void onConfirmed() {
	if(showAgain && !isShowAgainChecked()) { 
		MainActivity.configFlags |= 0x40000000;	
		MainActivity.savePreferences(activity);
	}
	if(MainActivity.runBackup(false,activity,false)) Toast.makeText(activity,ResourceIds.backup_suc3,Toast.LENGTH_SHORT).show();
	openStore();
	if(!forceFinish && now() < 1780239600000l)return;
	activity.finish();
}
@Override
public void onDeclined() {
	if(showAgain && !isShowAgainChecked()) { 
		MainActivity.configFlags |= 0x40000000;
		MainActivity.savePreferences(activity);
	}
	openStore();
	if(!forceFinish && now() < 1780239600000l)return;
	activity.finish();
}
};
dlg2.resizeDialog();	
} 
public static void promptInstall(Activity activity, String path){
	// No checkbox and no forced finish; the path replaces {0} in the message.
	showBackupMoveDialog(activity, path,
		AppUtils.formatDoubleNewline(activity.getString(ResourceIds.installmaru).replace("{0}",path)), false, false);
}
/**
 * Wall-clock milliseconds, compared with the cutoff in showBackupMoveDialog.
 */
static long now() {
	return System.currentTimeMillis();
}
/**
 * Builds the keep list on the calling thread, then deletes on a background thread. Recent entries
 * are scanned in list order, and only the first maxcnt2 of them keep their cached images' folder,
 * their own cached file or their archive's cache folder. Every cached image keeps its folder cache
 * file, and every entry sitting directly in the cache root is kept. If a dialog is given, the
 * activity finishes when deletion is done.
 */
static void clearUnusedCache(final Activity activity,final TextView tv, final Dialog dialog){
	final ArrayList exclude = new ArrayList();
	// Flag 0x4000000 keeps one entry and 0x8000000 keeps ten; otherwise the recent-list maximum is
	// used. 0x4000000 wins when both are set.
	int maxcnt=(MainActivity.optionFlags&0x4000000)!=0?1:(
		(MainActivity.optionFlags&0x8000000)!=0?10:ImageViewActivity.maxRecentCount());
	File cachedir=activity.getCacheDir();
	exclude.add(new File(activity.getFilesDir(),".rowcolor").getAbsolutePath());//row colorset
	String oldList=MainActivity.lastFiles;
	if(oldList!=null)
	{
	List rlist=StringUtils.split(oldList,'\n',100);
	int maxcnt2=Math.min(maxcnt,rlist.size());
	for(int i=0;i<rlist.size();++i){
		String entry=(String)rlist.get(i);
			if(entry.startsWith("v3:") ||entry.startsWith("v2:") )
				entry=entry.substring(3);
		String arr[]=entry.split("\t");
		String ext=AppUtils.getFileExtension(arr[0]);
		if( PathUtil.isInCache(activity,arr[0]) ) {
			if(AppUtils.isImageExtension(ext)){
				String parentstr=new File(arr[0]).getParent();
				if(i<maxcnt2 && ! exclude.contains(parentstr))exclude.add(parentstr);
				File clsFile=PathUtil.getDirCacheFile(activity,parentstr,false);
				if(clsFile!=null) {
					parentstr=clsFile.getAbsolutePath();
					if(!exclude.contains(parentstr))exclude.add(parentstr);	
				}
			}else if(i<maxcnt2 && !exclude.contains(arr[0])) {
				exclude.add(arr[0]);				
			}
		}
			if(i<maxcnt2 ) {
				if(AppUtils.isArchiveExtension(ext)){
				File cacheSubDir=AppUtils.getCacheDirFor(new File(arr[0]),activity);
					String parentstr=cacheSubDir.getAbsolutePath();
					if(!exclude.contains(parentstr))exclude.add(parentstr);
				}
			}
			File parentFile=new File(arr[0]).getParentFile();
			if(parentFile.equals(cachedir)) {
				if(!exclude.contains(arr[0])) 
					exclude.add(arr[0]);
			}
	}//for
	}//if
	AppUtils.runInBackground(new Runnable() {
		final ArrayList keeplist=exclude;
		long time,deleted;
		public void run(){
			time=SystemClock.uptimeMillis();
			if(tv!=null)activity.runOnUiThread(new Runnable() {public void run(){
				tv.setText(ResourceIds.please);
			}});
			File[] files=activity.getCacheDir().listFiles();
			if(files!=null){
				// The status text changes to "deleting" only when more than 300ms have passed
				// since the task started, so quick runs skip that message.
				if(tv!=null && SystemClock.uptimeMillis()-time>300)
					{
					time=SystemClock.uptimeMillis();
					activity.runOnUiThread(new Runnable() {public void run(){
						tv.setText(ResourceIds.deleting);
					}});
					}
				for(File f:files){
					if(f.isFile()){
						// Top-level cache files are deleted unless kept, and their sizes are not
						// added to deleted.
						if(!keeplist.contains(f.getAbsolutePath()))
							f.delete();
						continue;
					}
					deleteTree(f);
				}
			}
			files=activity.getFilesDir().listFiles();
			if(files!=null){
			if(tv!=null && SystemClock.uptimeMillis()-time>300)
				{
				time=SystemClock.uptimeMillis();
				activity.runOnUiThread(new Runnable() {public void run(){
					tv.setText(ResourceIds.deleting);
				}});
				}

				// Every entry in filesDir is passed to deleteTree, which honours the same keep
				// list, so kept paths there survive too.
				for(File f:files) deleteTree(f);//내부 파일 지움
			}
			if(dialog!=null){
				if(tv!=null)activity.runOnUiThread(new Runnable() {public void run(){
					tv.setText(activity.getString(ResourceIds.deletedone)+"("+
					AppUtils.formatFileSize(deleted)+")");
				}});
				// The final size text is posted to the UI thread, then the thread waits 100ms
				// before the dialog is dismissed and the activity is finished.
				try{Thread.sleep(100);}catch(Exception ex) {}
				AppUtils.dismissQuietly(dialog);
				activity.finish();	
			}
		}
		// A plain file or empty folder is deleted unless its own path is kept. In a folder,
		// subfolders recurse, and a file survives when its path or its parent's path is kept. The
		// folder itself is removed only if every child went. deleted adds the length of each file
		// removed in the loop.
		private boolean deleteTree(File f){
			File[] files2=f.listFiles();
			if(files2==null || files2.length==0) {
				return keeplist.contains(f.getAbsolutePath())?false: f.delete();
			}
			boolean cleared=true;
			for(File f2:files2){
				if(f2.isDirectory()) 
					cleared &= deleteTree(f2);
				else if(!keeplist.contains(f2.getAbsolutePath()) && !keeplist.contains(f2.getParent())){
					long len=f2.length();
					if(f2.delete())
						deleted+=len;
					else {cleared &= false; continue;}
				}
				else{cleared = false;}
			}//for each
			return cleared && f.delete();
		}
	},activity);
}
/**
 * Only file: URIs are handled. For an archive its extraction cache is deleted first, and empty
 * parents are pruned up to the cache root. The file itself is deleted only when PathUtil.isInCache
 * says it lives in the cache; files outside the cache are left alone.
 */
static void deleteLocalFile(Uri uri,Context context){
	if(uri.getScheme().equals("file")){
		File selfile=new File(uri.getPath());
		Context context2=context;
		if(AppUtils.isArchiveExtension(AppUtils.getFileExtension(selfile.getName()) )){
			if(AppUtils.deleteCacheFor(selfile,context2)) {
				deleteEmptyParents(selfile.getParentFile(),context2.getCacheDir());
			}
		}
		String fullname=selfile.getAbsolutePath();
		File cachepath;
		if(PathUtil.isInCache(context,fullname)){
			if(selfile.delete()){
				cachepath=context2.getCacheDir();
				deleteEmptyParents(selfile.getParentFile(),cachepath);
			}
		}
	}
}
/**
 * The entry is removed from the cache, bookmarks and MainActivity's remote list before
 * saveSettings runs, so the saved preferences no longer contain it.
 */
public static void deleteBackupEntry(Activity activity,String entry){
	PathUtil.removeEntryCache(activity,entry);
	String code=PathUtil.entryFolderName(entry);
	SharedPreferences pref= activity.getSharedPreferences("guelga-pref",0);
	MainActivity.removeBookmarks(pref,
	PathUtil.getEntryCacheDir(activity,code).getAbsolutePath(), true);
	MainActivity.removeRemoteEntry(entry);
	SharedPreferences.Editor editor=pref.edit();
	MainActivity.saveSettings(editor);
	editor.apply();
}
/**
 * Uses the same URL-safe, unpadded flags as encodeBase64 and decodes the bytes as UTF-8, falling
 * back to the platform charset. Input that is not valid Base64 makes both attempts throw, so
 * IllegalArgumentException reaches the caller.
 */
public static String decodeBase64(String str) {
	int flags = Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP;
	try {
	return new String(Base64.decode(str,flags),"UTF-8");
	}catch(Exception ex) {
	return new String(Base64.decode(str,flags));
	}
}
	/**
	 * File.delete succeeds only on empty folders, so the climb stops at the first non-empty parent
	 * or at cacheroot, which is never deleted. For cache/a/b where a holds nothing else, b and a
	 * are removed.
	 */
	static void deleteEmptyParents(File file, File cacheroot){
		if(file==null || file.equals(cacheroot))return;
		if(file.delete()){
			deleteEmptyParents(file.getParentFile(),cacheroot);
		}
	}
static Bitmap drawableToBitmap(Drawable d,int w,int h) {
    Bitmap bitmap = null;
    // A pooled bitmap from BitmapDocument is reused when one is available and cleared to
    // transparent; otherwise a new one is created. The drawable's bounds are changed to w by h as
    // a side effect.
    bitmap = BitmapDocument.obtainBitmap(w, h, Bitmap.Config.ARGB_8888);
    if (bitmap == null) bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    else bitmap.eraseColor(0);
    Canvas canvas = new Canvas(bitmap);
    d.setBounds(0, 0, w, h);
    d.draw(canvas); return bitmap;
}
/**
 * URL-safe, unpadded and unwrapped, so the output contains no '+', '/', '=' or newline.
 * decodeBase64 must use the same flags to read it back.
 */
public static String encodeBase64(String str) {
	int flags = Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP;
	try{
		return Base64.encodeToString(toUtf8Bytes(str),flags);
	}catch(Exception ex){
		return Base64.encodeToString(str.getBytes(),flags);
	}
} 
/**
 * Ciphertext format is one decimal key digit followed by URL-safe Base64 with padding. Each
 * 16-byte AES block is processed on its own with the key picked by that digit.
 */
static class StringCipher{
	//placeholder keys, 10 keys of 16 bytes
	private static final byte keys[][] = new byte[10][16];
	private int addPadding(byte[] block,int pos){
		//fills the rest of the block with random bytes, the last byte holds the padding length
		byte padding =(byte)( block.length-pos);
		Random rand=new Random();
		while(pos<block.length-1)
			block[pos++]=(byte)rand.nextInt();
		block[pos]=padding;
		return padding;
	}
	/**
	 * Returns -1 when the data is not a whole number of blocks. Otherwise it decrypts block by
	 * block into result and returns the final byte as the padding length, or -1 if that byte
	 * exceeds the block size.
	 */
	private int decryptInto(byte []data,int keyid,byte result[]){
		BufferedBlockCipher pcipher=new BufferedBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
		KeyParameter param= new KeyParameter(keys[keyid]);
		pcipher.init(false, param);
		if(data.length % pcipher.getBlockSize() !=0)return -1;
		for(int i=0; i < data.length; i+=pcipher.getBlockSize()){
			pcipher.processBytes(data, i, pcipher.getBlockSize(), result, i);
		}
		int lastbyte = result[result.length-1]&0xFF;
		if(lastbyte <0 || lastbyte >pcipher.getBlockSize())
			return -1;
		return lastbyte;	
	}
private byte[] encryptBytes(byte data[],int keyid){
	BufferedBlockCipher pcipher=new BufferedBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
	KeyParameter param= new KeyParameter(keys[keyid]);
	pcipher.init(true, param);
	// Rounds up to the next multiple of 16 that is strictly larger, so 20 bytes give 32 and 16
	// bytes also give 32. A padding block is always added, and the padding length is always 1 to
	// 16.
	int resultsize = (data.length +pcipher.getBlockSize())/pcipher.getBlockSize()*pcipher.getBlockSize() ;
	byte result[] = new byte[ resultsize];
	int i;
	for(i=0; i < result.length ; i+=pcipher.getBlockSize()){
		if(i+pcipher.getBlockSize() > data.length)break;
		pcipher.processBytes(data, i, pcipher.getBlockSize(), result, i);
	}
	// The tail, possibly empty, is copied into a fresh block and padded; with 16 input bytes the
	// second block is all padding with last byte 16.
	if(i<result.length){
		byte last []= new byte[pcipher.getBlockSize()];
		System.arraycopy(data,i,last,0,data.length-i);
		addPadding(last,data.length-i);
		pcipher.processBytes(last, 0, last.length, result, i);
	}
	return result;	
}
/**
 * keyidpos is the index of the key digit in encText, and the Base64 text starts right after it.
 * With keyidpos 0 and text "3...", key 3 is used. The padding count from decryptInto is cut off
 * the end before UTF-8 decoding.
 */
String decrypt(String encText, int keyidpos) throws UnsupportedEncodingException {
	int keyid=Integer.parseInt(encText.substring(keyidpos, keyidpos+1));
	byte data[]=Base64.decode(encText.substring(keyidpos+1),Base64.URL_SAFE|Base64.NO_WRAP);
	byte	result[] = new byte[data.length];
	int o =decryptInto(data,keyid,result);
	return new String (result,0,result.length-o ,"UTF-8");
}
String encrypt(String str){
	int keyid=randomKeyIndex();
	StringBuilder sb=new StringBuilder();
	sb.append(keyid);
	byte[] bytes;
	bytes=toUtf8Bytes(str);
	bytes=encryptBytes(bytes,keyid);
	sb.append(Base64.encodeToString(bytes,Base64.URL_SAFE|Base64.NO_WRAP));
	return sb.toString();
}
/**
 * Uptime in milliseconds modulo 10, giving 0 to 9; encrypt writes this digit first so decrypt can
 * pick the same key.
 */
int randomKeyIndex(){
	return (int)((SystemClock.uptimeMillis()) % keys.length);
}
}//StringCipher
/**
 * Accepts two- and three-letter language codes. Any other language also returns 0, the same as
 * Korean; localizedResources maps these indices back to locales.
 */
public static int languageIndex(Locale locale) {
	String str=locale.getLanguage();
	if(str.equals("ko") || str.equals("kor")) {
		return 0;
	}else if(str.equals("en") || str.equals("eng")) {
		return 1;
	}else if(str.equals("ja") || str.equals("jpn")) {
		return 2;
	} else if(str.equals("zh") || str.equals("zho") || str.equals("chi")) {
		return 3;
	}else {
		return 0;
	}
}
/**
 * Scans lastFiles in list order and returns the saved position of the first line that matches.
 * Unless exactOnly is set, a same-folder line listed earlier wins over the exact file. The
 * position is the second tab field up to the first '/' and ':', so "12:3/40" gives 12 and
 * unparsable text gives 0. path must contain a separator, and each line needs a tab.
 */
public static Integer findSavedPosition(String path, boolean exactOnly){
	if(MainActivity.lastFiles==null || path==null)return null;
	String dir=path.substring(0,path.lastIndexOf(File.separatorChar));
	StringTokenizer tokenizer=new StringTokenizer(MainActivity.lastFiles,"\n");
	while(tokenizer.hasMoreTokens()){
		String entry=tokenizer.nextToken();
		if(entry.startsWith("v2:") || entry.startsWith("v3:"))
			entry=entry.substring(3);
		String arr[]=entry.split("\t");
		if(!path.equals(arr[0])){
			//other files of the same folder count unless an exact match is asked
			if(exactOnly)continue;
			if(!dir.equals(arr[0].substring(0,arr[0].lastIndexOf(File.separatorChar))))continue;
		}
		return AppUtils.parseInt(arr[1].split("/")[0].split(":")[0],0);
	}
	return null;
}
static Resources localizedResources(Context context,int lang){
	// Works on a copy of the configuration, so the context's own resources stay unchanged. Indices
	// outside 0 to 3 return the current resources.
	Configuration config=new Configuration(context.getResources().getConfiguration());
	Locale locale;
	if(lang==0) {
		locale=Locale.KOREAN;
	}else if(lang==1) {
		locale=Locale.ENGLISH;
	}else if(lang==2) {
		locale=Locale.JAPANESE;
	}else if(lang==3) {
		locale=Locale.CHINESE;
	}else {
		return context.getResources();
	}
	config.setLocale(locale);
	return context.createConfigurationContext(config).getResources();
}
public static Spanned fromHtml(String src){
	// Flag 0 is Html.FROM_HTML_MODE_LEGACY; this overload needs API 24.
	return Html.fromHtml(src,0);
}
/**
 * Reverses encodePath: a decoded tag "1/", "2/", "s/" or "h/" is replaced by its host or scheme
 * prefix, and untagged text is returned as decoded.
 */
public static String decodePath(String str){
	if("/".equals(str))return str;
	String tmp=decodeBase64(str);
	String result;
	if(tmp.startsWith("1/")){
	result="https://drive.google.com/"+tmp.substring(2);}
	else if(tmp.startsWith("2/")){
	result="https://www.dropbox.com/"+tmp.substring(2);}
	else if(tmp.startsWith("s/")){
	result="https://"+tmp.substring(2);}
	else if(tmp.startsWith("h/")){
	result="http://"+tmp.substring(2);}
	else{
		result=tmp;
	}
	return result;
}
/**
 * Inflates the given layout into the frm ViewGroup of the inline720 frame and returns the outer
 * frame view.
 */
public static View inflateWithFrame(int which,Context context){
	View layout=View.inflate(context,LayoutIds.inline720,null);
	ViewGroup frame=(ViewGroup)layout.findViewById(ViewIds.frm);
	View ad=View.inflate(context,which,null);
	frame.addView(ad); return layout;
}
public static LinearLayout createAdContainer(Activity activity) {
	//Row layout to show the banner image
	LinearLayout root = new LinearLayout(activity, null);
	root.setBackgroundColor(0xFF000000);
	root.setOrientation(LinearLayout.VERTICAL);
	View spacer= new View(activity, null);
    spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	    AppUtils.dpToPx(activity, 7f)));
    root.addView(spacer);
	RelativeLayout rootLayout = new RelativeLayout(activity, null);  
 	rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 
	    AppUtils.dpToPx(activity, 50f)) );
	root.addView(rootLayout);
	spacer= new View(activity, null);
    spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
	    AppUtils.dpToPx(activity, 7f)));
    root.addView(spacer);
	// The banner is bound to the 50dp middle layout between two 7dp spacers and starts loading
	// right away.
	AdBanner adView = AdBanner.getInstance(activity, rootLayout, true);
    adView.refreshAndRun();
	return root;
}
/**
 * The list window is sized to tv's current width, so tv must already be laid out; before layout
 * its width is 0. The back button cannot cancel it, but a touch outside can. The window is not
 * focusable and takes the activity's system UI visibility flags. Picking a row writes into tv and
 * dismisses the dialog.
 */
static Dialog showChoiceDialog(Activity activity, String choices[],final TextView tv) {
final Dialog dialog = new Dialog(activity, app.resources.StyleIds.DialogNoTitle);
		dialog.setCancelable(false);
		dialog.setContentView(LayoutIds.notitlelist);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().
			getDecorView().getSystemUiVisibility());
		ListView lv=(ListView)dialog.findViewById(ViewIds.mylist);
		
		dialog.getWindow().setLayout(tv.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final LayoutInflater inflater=activity.getLayoutInflater();
		BaseAdapter adapter=new ChoiceAdapter(choices, inflater, tv, dialog);
		lv.setAdapter(adapter);
			dialog.show();
		return dialog;
}
	/**
	 * Reads up to six bytes and closes the stream. Bytes not read stay zero, so a short read or an
	 * IOException leads to false.
	 */
	public static boolean is7zStream(InputStream archstream){
		byte header[]=new byte[6];
		try{
			archstream.read(header);
			archstream.close();
		}catch(IOException ex){
		}
		return is7zHeader(header);
	}
	/**
	 * Compares the first six bytes with the fixed 7z signature; arrays shorter than six bytes give
	 * false.
	 */
	public static boolean is7zHeader(byte []header){
		return (header.length>5) && header[0]=='7' && header[1]=='z' && 
			(header[2]&0xFF)==0xBC && (header[3]&0xFF)==0xAF &&
			header[4]=='\'' && header[5]=='\034';

	}
	/**
	 * True when the code point falls in one of the listed Unicode blocks.
	 * Character.UnicodeBlock.of throws IllegalArgumentException for values that are not valid code
	 * points.
	 */
	public static boolean isCjkCodePoint(int codept){
		Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(codept);
		return Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_COMPATIBILITY.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT.equals(unicodeBlock)
			||Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(unicodeBlock)
			||Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS.equals(unicodeBlock)
			||Character.UnicodeBlock.KANGXI_RADICALS.equals(unicodeBlock)
			||Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS.equals(unicodeBlock);
	}
	/**
	 * Looks for a token of 3 to 6 characters at the end of sb that starts at the beginning or
	 * right after a space, trying the shortest first, and replaces it when the table has that
	 * exact token. For "see Dr." the space before "Dr." gives 3 characters, and sb becomes "see
	 * Doctor". Matching is case-sensitive, and the method returns true only when it replaced
	 * something.
	 */
	static boolean expandAbbreviation(StringBuilder sb){
		if(abbreviations==null){
			abbreviations=new HashMap();
			abbreviations.put("Mr.","Mister");
			abbreviations.put("Ms.","Mizz");
			abbreviations.put("Mrs.","Missus");
			abbreviations.put("Dr.","Doctor");
			abbreviations.put("Jr.","Junior");
			abbreviations.put("Sr.","Senior");
			abbreviations.put("Jan.","January");
			abbreviations.put("Feb.","February");
			abbreviations.put("Mar.","March");
			abbreviations.put("Apr.","April");
			abbreviations.put("Aug.","August");
			abbreviations.put("Sept.","September");
			abbreviations.put("Oct.","October");
			abbreviations.put("Nov.","November");
			abbreviations.put("Dec.","December");
			abbreviations.put("Mon.","Monday");
			abbreviations.put("Tu.","Tuesday");
			abbreviations.put("Tue.","TuesDay");
			abbreviations.put("Tues.","TuesDay");
			abbreviations.put("Wed.","Wednesday");
			abbreviations.put("Th.","Thursday");
			abbreviations.put("Thu.","Thursday");
			abbreviations.put("Thur.","Thursday");
			abbreviations.put("Thurs.","Thursday");
			abbreviations.put("Fri.","Friday");
			abbreviations.put("Sat.","Saturday");
			abbreviations.put("St.","Street");
			abbreviations.put("Ave.","Avenue");
		}
	int len=sb.length();
	int nchar;
	if(len<3)return false;
	if(len==3) {
		nchar=3;
	}else if(sb.charAt(len-4)==' ') {
		nchar=3;
	}else if(len==4) {
		nchar=4;
	}else if(sb.charAt(len-5)==' ') {
		nchar=4;
	}else if(len==5) {
		nchar=5;
	}else if(sb.charAt(len-6)==' ') {
		nchar=5;
	}else if(len==6) {
		nchar=6;
	}else if(sb.charAt(len-7)==' ') {
		nchar=6;
	}else {return false;}
	String abbr=(String)abbreviations.get(sb.substring(len-nchar) );
	if(abbr!=null){
		sb.setLength(len-nchar);
		sb.append(abbr);
		return true;
	}
	return false;
}
/**
 * True when the rotation and current size together mean the unrotated display is wider than tall.
 * A 1920x1200 tablet at rotation 0 gives true, while a phone reporting 2340x1080 at rotation 1
 * gives false.
 */
static boolean isLandscape(Display display){
	int orient=display.getRotation();
	Point size = new Point();
	display.getSize(size);
	if(((0==orient||2==orient) && size.x>size.y )||
		((1==orient||3==orient) && size.x<size.y ))
		return true;
	return false;
}
/**
 * For a path under /storage/, returns the volume directory name when that directory does not
 * exist, such as "ABCD-1234" for "/storage/ABCD-1234/a.txt". Otherwise it returns null.
 */
static String findMissingStorage(String filename){
	String externalDirName=null;
	if(filename.startsWith("/storage/")){
		externalDirName=filename.substring(9).split("/")[0];
		File ext=new File("/storage/"+externalDirName);
		if(!ext.exists() ){
			return externalDirName;
		}
	}
	return null;
}
/**
 * Every ASCII value that is not a digit or letter counts as a break, including space and control
 * characters, as do four fixed ranges above ASCII. All other characters, letters of other scripts
 * among them, do not.
 */
public static boolean isBreakChar(int choice){
return
	choice<'0' ||
	( choice>'9' && choice<'A') ||
	( choice>'Z' && choice<'a') ||
	( choice>'z' && choice<=0x007F) ||
	(choice>0x2190 && choice<0x21FF)||// 2193 = down
	(choice>=0x2000 && choice<0x2070)||
	(choice>=0x25A0 && choice<0x26FF)  ||
	(choice>=0x3000 && choice<0x3020);
}
}
