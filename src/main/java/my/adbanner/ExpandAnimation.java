/*
 * Animates a view's layout height linearly between two fixed values and calls the subclass's
 * onAnimationFinished when the animation ends. setMode must be called before the animation runs,
 * because it is what fetches the target's layout params that applyTransformation then rewrites on
 * every frame. Mode 0 shrinks or grows from startHeight to endHeight, and any other mode runs the
 * reverse.
 */
package my.adbanner;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ExpandAnimation extends Animation {

    private View target;
    private int startHeight, endHeight;
    private ViewGroup.LayoutParams lp; 
    protected int mode;
    
    /**
     * Also sets the starting height for the chosen direction on the params object, but does not
     * apply it to the view.
     */
    public void setMode(int mode) {
    	this.mode = mode;
    	lp = target.getLayoutParams();
    	lp.height = mode == 0 ? startHeight : endHeight;
    }
    
    public ExpandAnimation(View target, int duration, int startHeight, int endHeight) {

    	setDuration(duration);
    	this.target = target;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
        setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationRepeat(Animation a) {}
			// Only reports completion when hasEnded() is true.
			public void onAnimationEnd(Animation a) {
				if(a.hasEnded())
					onAnimationFinished();
			}
		});
    }
    
    public abstract void onAnimationFinished();
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
        	// Example: with start 100, end 20 and time 0.5, mode 0 gives 100-40=60 and the other
        	// mode gives 20+40=60.
        	lp.height = mode == 0 ? startHeight - (int)((startHeight-endHeight)*(interpolatedTime)) :
        		endHeight + (int)((startHeight-endHeight)*(interpolatedTime));
        	target.setLayoutParams(lp);
        } else {
        	// The final frame snaps exactly to the target height, so integer truncation cannot
        	// leave the view a pixel short.
        	lp.height = mode == 0 ? endHeight : startHeight;
        	target.setLayoutParams(lp);
        }
    }

}
