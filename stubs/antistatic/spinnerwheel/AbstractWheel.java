// A stand-in for android-spinnerwheel's AbstractWheel (not served by Maven Central): a scrolling list of the adapter's items; a tap, or the list coming to rest, picks the item in view.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public class AbstractWheel extends ListView {
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private WheelViewAdapter viewAdapter;
	private int currentItem;

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setCurrentItem(position);
			}
		});
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				if (state == SCROLL_STATE_IDLE && getChildCount() > 0)
					changeItem(getFirstVisiblePosition() + getChildCount() / 2, false);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return viewAdapter.getItemsCount();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return viewAdapter.getItem(position, convertView, parent);
			}
		});
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Shows the item in the middle of the wheel and tells the listeners when it changed. */
	public void setCurrentItem(int index) {
		changeItem(index, true);
	}

	private void changeItem(int index, boolean scroll) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) return;
		// Out-of-range indexes are clamped to the first or last item in this stub, unlike the
		// library, which ignores them or wraps them on a cyclic wheel.
		index = Math.max(0, Math.min(count - 1, index));
		setItemChecked(index, true);
		if (scroll) setSelectionFromTop(index, getHeight() / 3);
		if (index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener l : changingListeners)
			l.onChanged(this, old, index);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}
}
