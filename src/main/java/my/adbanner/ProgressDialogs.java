/*
 * Holds process-wide progress dialogs in three static slots guarded by the lock object: a please
 * dialog, a shared slot that three getters restyle in place, and one supplied from outside.
 * createDialog builds and shows a dialog from the downloading layout. It returns null when the
 * activity is finishing, when showing throws, or when a cancelable dialog is asked for while the
 * app is inactive. dismissAll dismisses and empties every slot, so the next getter builds afresh.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class ProgressDialogs {
	private static Dialog pleaseDialog, readyDialog, externalDialog;
	/**
	 * Monitor for all slot access; dismissAll and the two ready getters also hold the class lock.
	 */
	private static ProgressDialogs lock= new ProgressDialogs();
	
	
	
	/**
	 * fills shows the progress, cancel and description views. cancelable only means the dialog
	 * withdraws itself while the app is inactive, since back-key cancelling is always off.
	 */
	private static Dialog createDialog(final Activity activity,
			int txt, boolean fills, final boolean cancelable) {
		final Dialog dialog=new Dialog(activity,0) {
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// In fullscreen mode 2, window flag 8 is set and the activity's system UI
				// visibility is copied to the decor view; the flag is cleared again right after
				// show below.
				if (MainActivity.fullscreenMode==2) {
					getWindow().setFlags(8, 8);
					getWindow().getDecorView().setSystemUiVisibility(
							activity.getWindow().getDecorView()
							.getSystemUiVisibility());
				}
			}
		};
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface di) {
				// The app can become inactive between the check in createDialog and the window
				// showing; a cancelable dialog then dismisses itself and empties all slots.
				if (cancelable && ! MainActivity.appActive) {
					AppUtils.dismissQuietly(di);
					dismissAll();
				}
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutIds.downloading);
		dialog.setCancelable(false);
        ((TextView)dialog.findViewById(ViewIds.txt)).setText(txt);
        if(fills) {
            dialog.findViewById(ViewIds.prog).setVisibility(View.VISIBLE);
            dialog.findViewById(ViewIds.cnl).setVisibility(View.VISIBLE);
            dialog.findViewById(ViewIds.desc).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(ViewIds.prog).setVisibility(View.GONE);
            dialog.findViewById(ViewIds.cnl).setVisibility(View.GONE);
            dialog.findViewById(ViewIds.desc).setVisibility(View.GONE);
        }
        // A null result lands in the caller's slot and leaves it empty, so a later call tries
        // again.
        if (activity.isFinishing() || cancelable && ! MainActivity.appActive) return null;
        try {
            if (MainActivity.fullscreenMode==2) {
	            dialog.show();
	            dialog.getWindow().clearFlags(8);
            } else {
                dialog.show();
            }
            return dialog;
        } catch (Throwable e) {
            AppUtils.dismissQuietly(dialog);
        	return null;
        }
	}
	
	static synchronized void dismissAll() {
		synchronized (lock) {
			if (pleaseDialog!=null) {
	                AppUtils.dismissQuietly(pleaseDialog);
	                pleaseDialog=null;
	            }			
	            if (readyDialog!=null) {
	                AppUtils.dismissQuietly(readyDialog);
	                readyDialog=null;
	            }
	            if (externalDialog!=null) {
	                AppUtils.dismissQuietly(externalDialog);
	                externalDialog=null;
	            }
		}
	}	
	
	/**
	 * getPleaseOrExternal returns this dialog ahead of the shared slot, and dismissAll dismisses
	 * and clears it.
	 */
	static void setExternalDialog(Dialog d) {
		externalDialog=d;
	}
	
	/**
	 * Returns the existing please dialog, or else builds a cancelable one, which comes back null
	 * while the app is inactive.
	 */
	static Dialog getPleaseDialog(Activity activity) {
		synchronized (lock) {
			if (pleaseDialog!=null)
				return pleaseDialog;
			return pleaseDialog=createDialog(activity,ResourceIds.please, false, true);
		}
	}
	
	/**
	 * May return a dialog first built by another getter of the same slot. Gravity, text and view
	 * visibility are reset here.
	 */
	static synchronized Dialog getReadyDialog(Activity activity) {
		synchronized (lock) {
			if (readyDialog == null && (readyDialog = createDialog(
					activity, ResourceIds.getready, true,	false)) == null)
				return null;
			TextView t = (TextView) readyDialog.findViewById(ViewIds.txt);
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			t.setText(ResourceIds.getready);
			readyDialog.findViewById(ViewIds.prog).setVisibility(View.VISIBLE);
			readyDialog.findViewById(ViewIds.cnl).setVisibility(View.VISIBLE);
			readyDialog.findViewById(ViewIds.desc).setVisibility(View.VISIBLE);
			return readyDialog;
		}
	}

    /**
     * Whatever dialog is in the shared slot gets centred reading-next text, with its progress,
     * cancel and description views hidden.
     */
    static synchronized Dialog getReadingNextDialog(Activity activity) {
        synchronized (lock) {
            if (readyDialog == null && (readyDialog = createDialog(
            		activity, ResourceIds.readingnext, false, false)) == null)
        			return null;
           	TextView t=(TextView)readyDialog.findViewById(ViewIds.txt);
           	t.setGravity(Gravity.CENTER);
           	t.setText(ResourceIds.readingnext);
            readyDialog.findViewById(ViewIds.prog).setVisibility(View.GONE);
            readyDialog.findViewById(ViewIds.cnl).setVisibility(View.GONE);
            readyDialog.findViewById(ViewIds.desc).setVisibility(View.GONE);
        	return readyDialog;
        }
    }
    
    /**
     * An external dialog wins. Otherwise the shared slot is reused with centred please text, or
     * built afresh, in which case it keeps the layout's own text gravity; either way the progress
     * views are hidden.
     */
    static Dialog getPleaseOrExternal(Activity activity) {
        synchronized (lock) {
            if (externalDialog != null)
            	return externalDialog;
            if (readyDialog == null) {
            	if ((readyDialog = createDialog(activity, ResourceIds.please, false, false)) == null)
            		return null;
            } else {
               	TextView t=(TextView)readyDialog.findViewById(ViewIds.txt);
               	t.setGravity(Gravity.CENTER);
               	t.setText(ResourceIds.please);
            }
            readyDialog.findViewById(ViewIds.prog).setVisibility(View.GONE);
            readyDialog.findViewById(ViewIds.cnl).setVisibility(View.GONE);
            readyDialog.findViewById(ViewIds.desc).setVisibility(View.GONE);
        	return readyDialog;
        }
    }
}
