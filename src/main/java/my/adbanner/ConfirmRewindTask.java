/*
 * Confirmation dialog for resetting the saved position of the chosen recent files; on confirm it
 * shows a waiting dialog whose RewindShowListener carries out the rewind through outer.
 */
package my.adbanner;

import android.app.Activity;

import java.util.List;

class ConfirmRewindTask extends MessageDialog {
	
	final RecentOpenFragment outer;
	final List files;
	
	@Override
	public void onConfirmed() {
		AppUtils.showWaitingDialog(outer.activity, new RewindShowListener(this));
	}
	
	ConfirmRewindTask(RecentOpenFragment outer, Activity act, CharSequence name, CharSequence desc, List files) {
		super(act, name, desc);
		
		this.outer = outer;
		this.files = files;
	}
}
