/*
 * RecyclerView that reacts to size changes only when hosted by a TextRecycleViewActivity: it
 * records the new height, asks the activity to update side padding, and then applies padding in a
 * background task.
 */
package my.adbanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyRecylerView extends RecyclerView {
	/**
	 * Static, so it is shared by all instances; hasFullHeight is true only when this view's last
	 * accepted height equals this value.
	 */
	static int fullHeight;
	int lastHeight;
	
	boolean hasFullHeight() {
		return fullHeight > 0 && fullHeight == lastHeight;
	}
	
	void clearFullHeight() {
		fullHeight = 0;
	}

	public MyRecylerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	Context c = getContext();
    	if(!(c instanceof TextRecycleViewActivity)) return;
    	final TextRecycleViewActivity a = (TextRecycleViewActivity)c;
    	final boolean multi = a.isInMultiWindowMode();
    	if(a.ttsMode && lastHeight > 0) {
    		if(!multi) return;
    		a.stopTts();
    	}
    	// Outside multi-window, in fullscreen mode, a resize is ignored unless forceResize is set
    	// or navigation is hidden, and only when orientation stays the same; e.g. 1080x2200 to
    	// 1080x2000 keeps portrait and is skipped.
    	if(!multi && MainActivity.fullscreenMode > 0 && oldh > 0 && !a.forceResize && (getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && ((h > w & oldh > oldw) | (h < w & oldh < oldw))) return;//landscape or portrait
		lastHeight = h;
		// Only growth updates fullHeight, so a shrink keeps the larger earlier value.
		if(h > 0 && h > oldh) fullHeight = h;
		a.updateSidePadding(w, h);
    	AppUtils.runInBackground(new Runnable() {
	    	public void run() {
				a.applyPadding(w, h);
	    	}
    	}, null);
    }
}
