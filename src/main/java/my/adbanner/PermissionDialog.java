/*
 * Shows a confirmation dialog for a permission request on a custom layout and reports the outcome
 * through the abstract onConfirmed and onCancelled. The inner PermissionAlert builds its views in
 * its constructor and records which button was pressed in the outer fields. On every dismissal it
 * calls exactly one of the two callbacks. When MainActivity.adMode is 1, a banner container is
 * shown, and a new AdBanner is started each time the dialog gains focus; the banner is cancelled
 * on the next focus gain or on dismissal.
 */
package my.adbanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public abstract class PermissionDialog
{
    /**
     * Created by startAd and set back to null after cancelPending on each focus gain and on
     * dismissal, so one dialog holds at most one helper at a time.
     */
    AdBanner adHelper;
    Dialog dialog;
    /**
     * Set only by the yes button; it decides between onConfirmed and onCancelled when the dialog
     * closes.
     */
    private boolean confirmed;
    View yesButton;
    /**
     * Set by the bg5 button, which still closes the dialog as a cancel. The field is protected, so
     * subclasses can read it in onCancelled.
     */
    protected boolean enabled;
    /**
     * Assigned only when adMode is 1; startAd checks the same condition before passing it to
     * AdBanner.
     */
    private ViewGroup adContainer;
    
    private Activity activity;
    
    public void dismissDialog() {
        AppUtils.dismissQuietly(dialog);
    }
    
    /**
     * Passes the dialog to BackupUtils.showDialogWithWidth with 610 dp when the device is in
     * landscape or MainActivity.orientation is 0 or 8, and with WRAP_CONTENT otherwise.
     */
    public void resizeDialog() {
        BackupUtils.showDialogWithWidth(dialog, activity, (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) || (MainActivity.orientation == 0) || (MainActivity.orientation == 8) ? AppUtils.dpToPx(activity, 610) : ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    public PermissionDialog(Activity activity)
    {
        this.activity = activity;
        
        // Every constructor passes 0 as the first argument, so the title is always
        // ResourceIds.writeperm; an int custommsg given to a constructor becomes the detail text.
        dialog = new PermissionAlert(0,null,0,0);
    }

    public PermissionDialog(Activity activity, int custommsg)
    {
        this.activity = activity;
        
        dialog = new PermissionAlert(0,null,0,custommsg);
    }
    
    /**
     * custommsg is the description text, detail an image resource (0 keeps the layout's image),
     * and custommsg2 the detail text (0 keeps the layout's text).
     */
    public PermissionDialog(Activity activity, String custommsg, int detail, int custommsg2)
    {
        this.activity = activity;
        
        dialog = new PermissionAlert(0,custommsg,detail,custommsg2);
    }
    
    class PermissionAlert extends AlertDialog
    {
        View layout;
        
        PermissionAlert(int custommsg, String s1, int detail, int custommsg2)
        {
            super(activity, 2);
            // Back or a tap outside closes the dialog with confirmed still false, so onCancelled
            // runs.
            setCancelable(true);

            layout = View.inflate(activity, LayoutIds.mydialog_layout, null);
            setView(layout);
            int color = AppUtils.getThemeBackgroundColor();
            layout.findViewById(ViewIds.titleDivider).setBackgroundColor(color);
            TextView tview = layout.findViewById(ViewIds.alertTitle);
            tview.setTextColor(color);
            tview.setText(custommsg==0 ? ResourceIds.writeperm : custommsg);            
            
            ViewGroup viewgroup = layout.findViewById(ViewIds.customPanel);
            
            View v2 = View.inflate(activity, LayoutIds.questionactivity7, null);
            viewgroup.addView(v2);

            TextView desc = v2.findViewById(ViewIds.desc);
            // A given string takes priority. Otherwise, on API levels above 29 a guide text is
            // set, and on lower levels the layout's own text stays.
            if (s1 != null)
                desc.setText(s1);
            else if (Build.VERSION.SDK_INT > 29)
                desc.setText(ResourceIds.guide_needperm3);            
            desc.setFocusable(false);
            
            ImageView img7 = v2.findViewById(ViewIds.img);
            if (detail != 0)
                img7.setImageResource(detail);
            img7.setFocusable(false);
            
            yesButton = v2.findViewById(ViewIds.bg3);
            View bg5 = v2.findViewById(ViewIds.bg5);
            
            yesButton.setBackgroundResource(AppUtils.getMainButtonResource());
            ((TextView)v2.findViewById(ViewIds.yes)).setTextColor(AppUtils.getSecondaryTextColor());
            
            TextView tviewmsg = v2.findViewById(ViewIds.detail5);
            if (custommsg2 != 0) {
                tviewmsg.setText(custommsg2);
            }
            
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    confirmed = true;
                    AppUtils.dismissQuietly(PermissionAlert.this);
                }
            });
            bg5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    enabled = true;
                    AppUtils.dismissQuietly(PermissionAlert.this);
                }
            });
            
            if (MainActivity.adMode == 1)
            {
                adContainer = v2.findViewById(ViewIds.adbox);
                adContainer.setVisibility(View.VISIBLE);
            }
            
            // Runs on every close path: either button, back, a tap outside, or dismissDialog.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (confirmed)
                        onConfirmed();
                    else
                        onCancelled();
                    
                    if (adHelper != null)
                    {
                        adHelper.cancelPending();
                        adHelper = null;
                    }
                }
            });
            
            // In multi-window mode the title is set to 50 dp high and both buttons to 40 dp.
            if (activity.isInMultiWindowMode()) {
                int buttonheight = AppUtils.dpToPx(activity, 40);
                ViewGroup.LayoutParams params = tview.getLayoutParams();
                params.height = AppUtils.dpToPx(activity, 50);
                tview.setLayoutParams(params);
                
                params = yesButton.getLayoutParams();
                params.height = buttonheight;
                yesButton.setLayoutParams(params);
                
                params = bg5.getLayoutParams();
                params.height = buttonheight;
                bg5.setLayoutParams(params);
            }
        }
            
            /**
             * dialog refers to this same PermissionAlert: the outer constructor assigns it as soon
             * as construction returns, and onCreate runs only when the dialog is shown.
             */
            @Override
            public void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                
                if (MainActivity.fullscreenMode == 2)
                {
                    // In fullscreen mode 2, the dialog window takes no input focus and copies the
                    // activity's system UI visibility flags.
                    dialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
                }
            }
            
            @Override
            public void onWindowFocusChanged(boolean hasFocus)
            {
                // Each focus gain cancels any running banner helper and starts a fresh one through
                // startAd.
                if (hasFocus)
                {
                    yesButton.requestFocus();
                    
                    if (adHelper != null) 
                    {
                        adHelper.cancelPending();
                        adHelper = null;
                    }
                
                    startAd();
                }
            }
        }
    
    public void startAd()
    {
        if (MainActivity.adMode == 1) {
            if (adHelper == null)
                adHelper = AdBanner.getInstance(activity, adContainer, true);
            adHelper.refreshAndRun();
        }
    }

    public abstract void onCancelled();
    
    public abstract void onConfirmed();
}
