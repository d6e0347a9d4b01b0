/*
 * Animates a view's layout height between minHeight and expandedHeight, and can also set the top
 * margin so that margin plus height stays at expandedHeight. setState must run before the
 * animation starts, because it captures the MarginLayoutParams that applyTransformation mutates on
 * each frame and it picks the direction. Subclasses supply onEnd, which the listener calls once
 * the animation has ended.
 */
package my.adbanner;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ResizeAnimation extends Animation{
    private View view;
    private int expandedHeight;
    private int minHeight;
    protected int state;
    private ViewGroup.MarginLayoutParams layoutParams;
    private boolean adjustMargin;

    //取得動畫目前狀態(伸展/收合)
    public int getState() {
            return state;
    }

    //設定動畫為伸展(0)或收合(其他)
    public void setState(int newState) {
            state=newState;
            layoutParams=(ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
            // Sets the starting height for the chosen direction: expanding starts from minHeight
            // and collapsing from expandedHeight. The view is made visible in case an earlier
            // collapse to 0 left it GONE.
            if (state==0) {
                    layoutParams.height=minHeight;
            } else {
                    layoutParams.height=expandedHeight;
            }
            view.setVisibility(View.VISIBLE);
    }

    /**
     * view - 收缩展开作用的View
     * duration - 动画执行时间
     * distance - 展开时要收缩的距离
     *
     * byMargin: true-同时改变topMargin; false-只改变layout height
     */
    public ResizeAnimation(View view, int duration, int distance, int limited, boolean byMargin) {
        setDuration(duration);
        this.view=view;
        this.expandedHeight=distance;
        this.minHeight=limited;
        this.adjustMargin=byMargin;
        setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                    if (animation.hasEnded()) {
                            onEnd();
                    }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                    	
            }

        });
    }

    public abstract void onEnd();

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // Frames before the end interpolate, clamped at minHeight. With expandedHeight 200 and
        // minHeight 40, expanding gives max(40, 20) = 40 at t = 0.1, and at t = 0.5 it gives 100
        // with topMargin 100.
        if (interpolatedTime<1) {
            int newHeight;
            if (state==0) {
                newHeight=Math.max(minHeight, (int)(expandedHeight*interpolatedTime));
                layoutParams.height=newHeight;
                if (adjustMargin)
                	layoutParams.topMargin=expandedHeight-newHeight;
            } else {
                newHeight=Math.max(minHeight, (int)(expandedHeight*(1f-interpolatedTime)));
                layoutParams.height=newHeight;
                if (adjustMargin)
                	layoutParams.topMargin=expandedHeight-newHeight;
            }
            view.setLayoutParams(layoutParams);
        } else if (state==0) {
            layoutParams.height=expandedHeight;
        	if (adjustMargin)
        		layoutParams.topMargin=0;
            view.setLayoutParams(layoutParams);
        } else if (minHeight==0) {
            view.setVisibility(View.GONE);
        } else {
            layoutParams.height=minHeight;
            if (adjustMargin)
            	layoutParams.topMargin=expandedHeight-minHeight;
            view.setLayoutParams(layoutParams);
        }
    }
}
