/*
 * Shows a dialog of storage shortcuts and routes each choice to local storage or one of four
 * cloud-storage apps. The static files list, filled from UsbStorageHelper.listStorageRoots in the
 * constructor, decides the layout: when it has entries a storage row comes first and the four app
 * rows follow, otherwise only the four app rows appear, and DriveAdapter and the click listener
 * share that position mapping. Each app is opened through an explicit component intent only after
 * isInstalled confirms it resolves, optionally behind a confirmation governed by the shared
 * MainActivity.showDriveWarn flag. When adMode is 1 the dialog also hosts an AdBanner that
 * restarts whenever the window regains focus.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import app.jaltetia.BookContent;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;

public class DriveChooser{
    private MainActivity activity;
    private TextView titleView;
    private ListView listView;
    private Dialog dialog;
    /**
     * Cached on the recycled row as its tag, so getView skips findViewById after the first
     * inflation.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;

        public ViewHolder(TextView label, ImageView icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    private class DriveAdapter extends ArrayAdapter {
        private final Context context;
        public DriveAdapter(MainActivity context) {
            // The backing array holds only nulls; it gives the adapter a count of 5 rows when
            // storage roots were found and 4 otherwise, and getView draws each row from its
            // position alone. files must therefore be set before this adapter is built.
            super(context, LayoutIds.drive_row, new String[files.size()>0 ? 5 : 4]);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iconView;
            TextView labelView;
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(LayoutIds.drive_row, parent, false);
                labelView = (TextView) convertView.findViewById(ViewIds.label);
                iconView = (ImageView) convertView.findViewById(ViewIds.icon);
                convertView.setTag(new ViewHolder(labelView, iconView));
            }else{
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                labelView = viewHolder.label;
                iconView = viewHolder.icon;
            }
            // Positions shift by one when a storage row is present: with two roots, position 1
            // shows the ndrive entry, while with none position 0 does. A position outside the
            // table returns the row without setting its label.
            int resId;
            if(files.size()>0){
                if(position==0){
                    iconView.setImageResource(DrawableIds.sdcard);
                    resId=ResourceIds.gosdcard;
                } else if(position==1){
                    iconView.setImageResource(DrawableIds.ndrive);
                    resId=ResourceIds.ndrive;
                } else if(position==2){
                    iconView.setImageResource(DrawableIds.gdrive);
                    resId=ResourceIds.gdrive;
                } else if(position==3){
                    iconView.setImageResource(DrawableIds.dropbox);
                    resId=ResourceIds.dropbox;
                } else if(position==4){
                    iconView.setImageResource(DrawableIds.onedrive);
                    resId=ResourceIds.onedrive;
                } else return convertView;
            } else{
                if(position==0){
                    iconView.setImageResource(DrawableIds.ndrive);
                    resId=ResourceIds.ndrive;
                } else if(position==1){
                    iconView.setImageResource(DrawableIds.gdrive);
                    resId=ResourceIds.gdrive;
                } else if(position==2){
                    iconView.setImageResource(DrawableIds.dropbox);
                    resId=ResourceIds.dropbox;
                } else if(position==3){
                    iconView.setImageResource(DrawableIds.onedrive);
                    resId=ResourceIds.onedrive;
                } else return convertView;
            }
            labelView.setText(resId);
            return convertView;
        }

    }
    /**
     * Starts the target by explicit component, so only that activity can receive the intent;
     * startActivity throws if it is absent, which is why callers go through the isInstalled check
     * first.
     */
    static void openDropbox(MainActivity activity){
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setComponent(new ComponentName("com.dropbox.android", "com.dropbox.android.activity.DropboxBrowser"));
        activity.startActivity(i);
    }

    /**
     * Besides the component, the intent carries a VIEW action, a BROWSABLE category and a web URL
     * as data; the explicit component still decides which activity receives it.
     */
    static void openGoogleDrive(Activity activity){
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setAction("android.intent.action.VIEW");
        i.addCategory("android.intent.category.BROWSABLE");
        i.setData(Uri.parse("http://drive.google.com/"));
        i.setComponent(new ComponentName("com.google.android.apps.docs", "com.google.android.apps.docs.app.NewMainProxyActivity"));
        activity.startActivity(i);
    }

    /**
     * The class name comes from openNdriveWithWarning, which picks whichever of two known activity
     * classes resolves.
     */
    private static void openNdrive(Activity activity, String className) {
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setComponent(new ComponentName("com.nhn.android.ndrive", className));
        activity.startActivity(i);
    }

    static void openOneDrive(MainActivity activity){
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.setComponent(new ComponentName("com.microsoft.skydrive", "com.microsoft.skydrive.MainActivity"));
        activity.startActivity(i);
    }

    /**
     * Queries activities for an intent naming one exact component, so a non-empty result means
     * that component resolves on this device; a null or empty list counts as not installed.
     */
    static boolean isInstalled(Context context, String pkg, String cls){
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));

        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list != null && list.size() > 0;
    }
    /**
     * Each of the four WithWarning methods follows the same sequence: show an info dialog and stop
     * if the app's component is missing, otherwise open it directly or, while
     * MainActivity.showDriveWarn is set, only after the user confirms.
     */
    static void openDropboxWithWarning(final MainActivity activity){
        if(!isInstalled(activity, "com.dropbox.android", "com.dropbox.android.activity.DropboxBrowser")){
            new MessageDialog(activity, activity.getString(ResourceIds.info), activity.getString(ResourceIds.dropbox_error),false, false).resizeDialog();
            return;
        }
        if(MainActivity.showDriveWarn){
            new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.ndrive_warn),
                    null,false,false,true,
                    null,false){
                @Override
                public void onConfirmed() {
                    // Stores the dialog's isShowAgainUnchecked result in the shared flag, so the
                    // answer given here decides whether any of the four launchers asks again.
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openDropbox(activity);
                }
            }.resizeDialog();
        }else{
            openDropbox(activity);
        }
    }
    static void openGoogleDriveWithWarning(final Activity activity){
        if(!isInstalled(activity, "com.google.android.apps.docs", "com.google.android.apps.docs.app.NewMainProxyActivity")){
            new MessageDialog(activity, activity.getString(ResourceIds.info), activity.getString(ResourceIds.gdrive_error),false, false).resizeDialog();
            return;
        }
        if(MainActivity.showDriveWarn){
            new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.ndrive_warn),
                    null,false,false,true,
                    null,false){
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openGoogleDrive(activity);
                }
            }.resizeDialog();
        }else{
            openGoogleDrive(activity);
        }
    }
    static void openNdriveWithWarning(final Activity activity){
        // Tries the first activity class and falls back to the second; only when neither resolves
        // does the error dialog appear. A device with only the second class therefore opens that
        // one.
        String selectedClass = "com.nhn.android.ndrive.ui.SplashActivity";
        if(!isInstalled(activity, "com.nhn.android.ndrive", selectedClass)){
            selectedClass = "com.nhn.android.naver.ndrive.ui.explore.NaverFileExploreActivity";
            if(!isInstalled(activity, "com.nhn.android.ndrive", selectedClass)){
                new MessageDialog(activity, activity.getString(ResourceIds.info), activity.getString(ResourceIds.ndrive_error),false, false).resizeDialog();
                return;
            }
        }
        // Copied into a final local so the anonymous dialog's onConfirmed can capture it.
        final String clazz = selectedClass;
        if(MainActivity.showDriveWarn){
            new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.ndrive_warn),
                    null,false,false,true,
                    null,false){
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                   openNdrive(activity, clazz);
                }
            }.resizeDialog();
        }else{
            openNdrive(activity, clazz);
        }
    }

    static void openOneDriveWithWarning(final MainActivity activity){
        if(!isInstalled(activity, "com.microsoft.skydrive", "com.microsoft.skydrive.MainActivity")){
            new MessageDialog(activity, activity.getString(ResourceIds.info), activity.getString(ResourceIds.oned_error),false, false).resizeDialog();
            return;
        }
        if(MainActivity.showDriveWarn){
            new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.ndrive_warn),
                    null,false,false,true,
                    null,false){
                @Override
                public void onConfirmed() {
                    MainActivity.showDriveWarn = isShowAgainUnchecked();
                    openOneDrive(activity);
                }
            }.resizeDialog();
        }else{
            openOneDrive(activity);
        }
    }

    /**
     * Cancels and drops the banner before dismissing, so a later startAd builds a fresh AdBanner;
     * this runs both on a cancel and at the start of every row click.
     */
    public void close(){
        if(adBanner!=null){
            adBanner.cancelPending();
            adBanner = null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    /**
     * dialog is created in the constructor, so this can be called right after construction.
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        BackupUtils.showDialog(dialog, activity);
    }
    /**
     * Static, so every DriveChooser and the static openSelected read whichever list the most
     * recent constructor stored.
     */
    public static List files;
    /**
     * With no roots a toast reports it; with one root the pager jumps to page 0 and that root
     * opens at once; with several a list dialog names each root first. A root under the USB path
     * goes through UsbStorageHelper.requestPermissionFor instead of becoming the current
     * directory. Any exception inside is caught and ignored.
     */
    static void openSelected(final MainActivity activity){
        try {
            if(files==null || files.size()==0){
                Toast.makeText(activity, activity.getText(ResourceIds.nosdcard), Toast.LENGTH_LONG).show();
            }else{
                if(files.size()==1){
                    final MainActivity mainActivity = activity;
                    mainActivity.pager.setCurrentItem(0);
                    File f = (File) files.get(0);
                    if (BookContent.isInUsbRoot(f.getAbsolutePath())) {
                        UsbStorageHelper.requestPermissionFor(f, activity);
                    } else {
                        MainActivity.fileListFragment.setCurrentDir(activity.resolveFolder(f));
                    }
                }else{
                    String[] nms = UsbStorageHelper.getVolumeNames(activity, files);
                    // isUsb keeps the per-row choice so onItemSelected need not test the path
                    // again.
                    final boolean[] isUsb = new boolean[nms.length];
                    // The loop indexes files by the position in nms, so the two are taken to line
                    // up one to one.
                    for(int i = 0; i<nms.length; i++){
                        File f = (File) files.get(i);
                        if (BookContent.isInUsbRoot(f.getAbsolutePath())){
                            isUsb[i]=true;
                            nms[i] += "\tUSB OTG";
                            // The label comes from BookContent.getRootPath(), so every USB row
                            // shows the same label.
                            String label = UsbStorageHelper.findMountLabel(BookContent.getRootPath());
                            if(label!=null)
                                nms[i]+=": "+label.toUpperCase();
                        }else{
                            // A non-USB row becomes the absolute path, a tab, then the volume
                            // name.
                            nms[i] = f.getAbsolutePath() +"\t"+nms[i];
                            isUsb[i]=false;
                        }
                    }
                    new ListMenuDialog(activity, activity.getString(ResourceIds.selectpath), nms,-1,null,false,true){
                        @Override
                        public void onItemSelected() {
                            activity.pager.setCurrentItem(0);
                            // Returns without action for a selection index past the end of files.
                            if(selectedIndex>=files.size())
                                return;
                            File f = (File)files.get(selectedIndex);
                            if(isUsb[selectedIndex]){
                                UsbStorageHelper.requestPermissionFor(f, activity);
                            }else {
                                MainActivity.fileListFragment.setCurrentDir(activity.resolveFolder(f));
                            }
                        }
                    }.show();
                }
            }
        } catch(Exception e){

        }
    }

    class DriveDialog extends AlertDialog {
        View content;

        public DriveDialog() {
            super(activity,THEME_HOLO_DARK);

            this.setCancelable(true);
            // Cancelling runs close(), so the banner is cancelled the same way as on a row click.
            this.setOnCancelListener(d -> close());
            content = View.inflate(activity, LayoutIds.mydialog_layout, null);
            this.setView(content);
            int theme = AppUtils.getThemeBackgroundColor();
            content.findViewById(ViewIds.titleDivider).setBackgroundColor(theme);
            // Written to the outer titleView field, which the multi-window step below resizes.
            titleView = (TextView)content.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(theme);
            ViewGroup customPanel = (ViewGroup) content.findViewById(ViewIds.customPanel);
            View drivesView = View.inflate(activity, LayoutIds.drives, null);
            customPanel.addView(drivesView);
            titleView.setText(ResourceIds.shortcut2);
            // adBox is looked up only in ad mode 1; startAd returns early for other modes, so a
            // null adBox is never used there.
            if(MainActivity.adMode==1){
                adBox = (ViewGroup) drivesView.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }
            listView = (ListView)drivesView.findViewById(ViewIds.dlist);
            listView.setAdapter(new DriveAdapter(activity));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView a, View v, int position, long id){
                    // The chooser closes before any launcher runs, so their dialogs and activities
                    // open without it still showing.
                    close();
                    // Same shifted mapping as getView: with roots present row 0 is local storage
                    // and rows 1 to 4 are the apps; without them rows 0 to 3 are the apps.
                    if(files.size()>0){
                        if(position==0){
                            openSelected(activity);
                        }else if(position==1){
                            openNdriveWithWarning(activity);
                        }else if(position==2){
                            openGoogleDriveWithWarning(activity);
                        }else if(position==3){
                            openDropboxWithWarning(activity);
                        }else if(position==4){
                            openOneDriveWithWarning(activity);
                        }
                    }else{
                        if(position==0){
                            openNdriveWithWarning(activity);
                        }else if(position==1){
                            openGoogleDriveWithWarning(activity);
                        }else if(position==2){
                            openDropboxWithWarning(activity);
                        }else if(position==3){
                            openOneDriveWithWarning(activity);
                        }

                    }
                }
            });
            // In multi-window mode the title height is fixed at 50 dp.
            if(activity.isInMultiWindowMode()){
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(lp);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Each gain of focus cancels any existing banner and starts a new one through startAd.
            if(hasFocus){
                if(adBanner!=null){
                    adBanner.cancelPending();
                    adBanner = null;
                }
                startAd();
            }
        }
    }

    public DriveChooser(MainActivity activity) {
        this.activity = activity;
        files = UsbStorageHelper.listStorageRoots(activity);
        // activity and files are set first because the DriveDialog constructor and its
        // DriveAdapter read both.
        dialog = new DriveDialog();
    }

    ViewGroup adBox;
    AdBanner adBanner;

    /**
     * Builds the banner into adBox only when none exists, then refreshes and runs it.
     */
    public void startAd() {
        if(MainActivity.adMode!=1)
            return;
        if(adBanner==null) {
            adBanner = AdBanner.getInstance(activity, adBox, true);
        }
        adBanner.refreshAndRun();
    }
}
