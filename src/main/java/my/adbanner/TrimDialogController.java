/*
 * Drives a dialog around a TrimTask whose single action button changes role by its text.
 * onYesClick compares that text with string resources: the pause label asks to stop the task, the
 * open-file label dismisses and opens resultFile, the close-file label dismisses, and any other
 * text starts the task on a new thread with the progress bar, the button text view and both check
 * boxes. setTask must be called before the button is used, since every branch but close reaches
 * task. After a run or a stop the visible pager page, 0 or 2, is refreshed.
 */
package my.adbanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class TrimDialogController {
    MainActivity activity;
    View actionBg;
    TextView yesView;
    TrimTask task;
    File resultFile;

    CheckBox deleteBox;
    CheckBox addSpaceBox;
    NumberProgressBar progressBar;
    Dialog dialog;
    public void setTask(TrimTask task){
        this.task = task;
    }
    public interface TrimTask {
         File execute(NumberProgressBar progress, TextView yesView, CheckBox addSpaceBox, CheckBox deleteBox);
         String getOutputName();
        public void stop();
    }
    public void dismiss(){
        if(adBanner!=null) {
            adBanner.cancelPending();
            adBanner=null;
        }
        AppUtils.dismissQuietly(dialog);
    }

    /**
     * Which branch runs depends only on yesView's current text, and the task receives yesView, so
     * the label shown is what moves the dialog between states.
     */
    public void onYesClick() {
        String label = yesView.getText().toString();
        if(label.equals(activity.getString(ResourceIds.pause))){
            new MessageDialog(activity, activity.getString(ResourceIds.confirmexecute), activity.getString(ResourceIds.dostop)){
                @Override
                public void onDismissed(){
                }

                @Override
                public void onConfirmed(){
                    // After stopping, page 0 saves the file list's current path under
                    // MainActivity.currentPath in pageStates before resetting its directory, and
                    // page 2 gets onFinished(false, null); other pages are left alone.
                    task.stop();
                    if(activity.pager.getCurrentItem()==0){
                        MainActivity.pageStates.put(MainActivity.currentPath, MainActivity.fileListFragment.getCurrentPath());
                        MainActivity.fileListFragment.setCurrentDir(null);
                    }else if(activity.pager.getCurrentItem()==2){
                        MainActivity.bookmarkFragment.onFinished(false, null);
                    }
                }
            }.resizeDialog();
        }else if(label.equals(activity.getString(ResourceIds.openfile))){
            dismiss();
            if(resultFile!=null){
                openResult(resultFile, task.getOutputName());
            }
        }else if(label.equals(activity.getString(ResourceIds.closefile))){
            dismiss();
        }else {

            // execute runs off the UI thread, and resultFile written here is what a later tap on
            // the open-file label reads; the page refresh is posted back to the UI thread because
            // it touches views.
            new Thread() {
                public void run() {
                    resultFile = task.execute(progressBar, yesView, addSpaceBox, deleteBox);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(activity.pager.getCurrentItem()==0){
                                MainActivity.fileListFragment.setCurrentDir(null);
                            }else if(activity.pager.getCurrentItem()==2){
                                MainActivity.bookmarkFragment.onFinished(false, null);
                            }
                        }
                    });
                }
            }.start();
        }
    }


    /**
     * openingFile is set on the calling thread first; runOnUiThread then calls openFile at once
     * when already on the UI thread, or queues it otherwise.
     */
    private void openResult(final File targetFile, final String filename){
        activity.openingFile = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.openFile(targetFile, null, false, false);
            }
        });
    }

    public void resizeDialog() {
        int orientation = activity.getResources().getConfiguration().orientation;	// 0=undefined,1=portrait,2=landscape
        // Landscape, or MainActivity.orientation equal to 0 or 8, gets a fixed width: 700 dp when
        // screenSize is above 7 and 560 dp otherwise, so a screenSize of 8 gives 700 dp. Every
        // other case wraps the content.
        if(orientation==Configuration.ORIENTATION_LANDSCAPE || MainActivity.orientation==0 || MainActivity.orientation==8) {

            int width = MainActivity.screenSize > 7 ? AppUtils.dpToPx(activity, 700) : AppUtils.dpToPx(activity, 560);
            BackupUtils.showDialogWithWidth(dialog, activity, width);
        }
        else {
            BackupUtils.showDialogWithWidth(dialog,activity, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }


    class TrimDialog extends AlertDialog{
        View content;
        public TrimDialog(String title, CharSequence desc) {
            super(activity,THEME_HOLO_DARK);
            this.setCancelable(true);
            content = View.inflate(activity, LayoutIds.mydialog_layout, null);
            this.setView(content);
            int theme = AppUtils.getThemeBackgroundColor();
            content.findViewById(ViewIds.titleDivider).setBackgroundColor(theme);
            TextView titleView = (TextView)content.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(theme);
            ViewGroup customPanel = (ViewGroup) content.findViewById(ViewIds.customPanel);
            View trimSentenceView = View.inflate(activity, LayoutIds.mytrimsentence, null);
            customPanel.addView(trimSentenceView);
            progressBar = (NumberProgressBar) trimSentenceView.findViewById(ViewIds.pro);
            titleView.setText(title);
            TextView messageView = (TextView) trimSentenceView.findViewById(ViewIds.desc);
            messageView.setText(desc);
            deleteBox = (CheckBox) trimSentenceView.findViewById(ViewIds.delete);
            addSpaceBox = (CheckBox) trimSentenceView.findViewById(ViewIds.addspace);
            actionBg = trimSentenceView.findViewById(ViewIds.bg3);
            yesView = (TextView) trimSentenceView.findViewById(ViewIds.yes);
            actionBg.setBackgroundResource(AppUtils.getListSelectorDrawable());
            yesView.setTextColor(AppUtils.getSecondaryTextColor());
            actionBg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onYesClick();
                }
            });
            View cancelBg = trimSentenceView.findViewById(ViewIds.bg5);
            // While the label reads pause, cancel goes through onYesClick and its stop
            // confirmation instead of closing; otherwise it dismisses.
            cancelBg.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String label = yesView.getText().toString();
                    if(label.equals(getContext().getString(ResourceIds.pause))){
                        onYesClick();
                    }else {
                        TrimDialogController.this.dismiss();
                    }
                }
            });
            // In multi-window mode the title is set to 50 dp high and both action areas to 40 dp.
            if(activity.isInMultiWindowMode()){
                int minimumHeight = AppUtils.dpToPx(activity,40);
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                lp.height = AppUtils.dpToPx(activity, 50);
                titleView.setLayoutParams(lp);
                lp = actionBg.getLayoutParams();
                lp.height = minimumHeight;
                actionBg.setLayoutParams(lp);
                lp = cancelBg.getLayoutParams();
                lp.height = minimumHeight;
                cancelBg.setLayoutParams(lp);
            }
            if(MainActivity.adMode==1){
                adBox = (ViewGroup) trimSentenceView.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if(hasFocus){
                // Each gain of focus moves focus to the action area and cancels and restarts the
                // banner.
                actionBg.requestFocus();
                if(adBanner!=null) {
                    adBanner.cancelPending();
                    adBanner=null;
                }
                startAd();
            }
        }
    }


    public TrimDialogController(MainActivity activity, String title, CharSequence desc) {
        this.activity = activity;
        dialog = new TrimDialog(title, desc);

    }

    AdBanner adBanner;
    ViewGroup adBox;
    public void startAd() {
        if(MainActivity.adMode!=1)
            return;
        // adBox is set only when adMode was 1 as the dialog was built, so this check stops a
        // banner from being built without a container.
        if(adBox==null)
            return;
        if(adBanner==null) {
            adBanner=AdBanner.getInstance(activity, adBox, true);
        }
        adBanner.refreshAndRun();

    }
}
