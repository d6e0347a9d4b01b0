package my.adbanner;

import android.app.Activity;
import android.widget.TextView;

import java.util.List;

import com.daimajia.numberprogressbar.NumberProgressBar;

/**
 * The copy/move task behind the single progress dialog: CopyProgressTask's work on an executor of
 * one thread, so the items are copied one after another in list order.
 */
class CopyBarTask extends CopyProgressTask {
	CopyBarTask(List s, List t, int[] r, int m, boolean f, boolean id, TextView sv, TextView dv, long tb, boolean sk, NumberProgressBar pb, Runnable c, Activity a) {
		super(s, t, PathUtil.createExecutor(1, 1), r, m, f, id, sv, dv, tb, sk, pb, c, a);
	}
}
