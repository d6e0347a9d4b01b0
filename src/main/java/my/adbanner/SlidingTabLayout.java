package my.adbanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.resources.DimenIds;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} call {@link #setViewPager(ViewPager)} providing it the ViewPager this
 * layout is being used for.
 * <p>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {
        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);
    }

    private int tabViewResId;
    private int tabViewTextId;
    private int tabViewBackgroundResId;
    private int titleOffset;

    private final SlidingTabStrip tabStrip;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private InternalPageChangeListener internalPageChangeListener;

    private boolean distributeEvenly;

    private SparseArray tabContentDescriptions = new SparseArray();

    /**
     * Marker interface for tab click listeners; this layout does not call it.
     */
    public interface OnTabClickListener {
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 8 dp in pixels; at density 2.0 this is 16 px.
        titleOffset = (int) (8 * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId, int backgroundViewId) {
        this.tabViewResId = layoutResId;
        this.tabViewTextId = textViewId;
        this.tabViewBackgroundResId = backgroundViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Set the {@link TabColorizer} to be used when populating the tabs.
     */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using
     * {@link SlidingTabLayout} you are required to set any
     * {@link ViewPager.OnPageChangeListener} through this method. This is
     * so that the layout can update it's scroll position correctly.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Set the {@link ViewPager} to be used to load pages. When using
     * {@link SlidingTabLayout} you are required to set any {@link PagerAdapter} through this
     * method. This is so that the layout can update it's content.
     *
     * @see ViewPager#setAdapter(PagerAdapter adapter).
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are always dropped, so passing null leaves the strip empty.
        tabStrip.removeAllViews();

        if (this.viewPager != null && internalPageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(internalPageChangeListener);
        }

        this.viewPager = viewPager;
        if (viewPager != null) {
            internalPageChangeListener = new InternalPageChangeListener();
            viewPager.addOnPageChangeListener(internalPageChangeListener);
            populateTabStrip();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            // Brings the current page's tab into view once the layout is attached.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ImageViewView.checkBitmapMax(getLayerType(), canvas);
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabView(int, int, int)}.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(DimenIds.maru_row_text_size));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TypedValue outValue = new TypedValue();
        // Uses the theme's selectable background so the tab shows touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        // 5 dp on every side; at density 3.0 this is 15 px.
        int padding = (int) (5 * getResources().getDisplayMetrics().density);

        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Child i of the strip is always the tab for page i. The click listener, scrollToTab and the
     * selection loop all depend on that index match. A custom layout is used when tabViewResId is
     * nonzero; otherwise the default TextView is used.
     */
    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        final View.OnClickListener tabClickListener = new InternalTabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabViewResId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewResId, tabStrip, false);
                tabView.setBackgroundResource(tabViewBackgroundResId);
                tabTitleView = (TextView) tabView.findViewById(tabViewTextId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }
            tabView.setFocusable(true);

            // When no child matches the custom text id, a tab that is itself a TextView receives
            // the title.
            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            // A width of 0 with a weight of 1 gives every tab an equal share of the strip width.
            // This needs the tab's layout params to be LinearLayout.LayoutParams.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            // Descriptions are keyed by page position; positions without one keep the view's
            // default.
            String desc = (String) tabContentDescriptions.get(i, null);
            if (desc != null) {
                tabView.setContentDescription(desc);
            }

            tabStrip.addView(tabView);
            // Marks the tab of the pager's current page, so the selection is shown from the start.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Indices outside the current tabs are ignored, including any call made before tabs exist.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab whose left edge is at 300 px, dragged by 50 px, with a titleOffset of
            // 16 px, scrolls to 334; tab 0 at rest scrolls to exactly 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalTabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Maps the clicked view back to its page by its position in the strip; a view not in
            // the strip does nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        private int lastScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The extra offset is the dragged fraction of the current tab's width. For example,
            // 0.25 of a 200 px tab gives 50 px, so the strip glides toward the next tab instead of
            // jumping.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            // The client listener is called only after the tab strip has updated.
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Stored so onPageSelected can tell whether scroll callbacks are already moving the
            // strip.
            lastScrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While a drag or settle is running, onPageScrolled already moves the indicator and
            // the strip, so only a selection made while idle is positioned here.
            if (lastScrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Leaves exactly one tab selected, matching the new page.
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

}
