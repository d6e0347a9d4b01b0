package wheeladapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

/**
 * Wheel items that are text: each item is the item layout (setItemResource) whose text view
 * (setItemTextResource) shows getItemText, in the size set by setTextSize.
 */
public abstract class WheelAdapterBase implements WheelViewAdapter {
	protected final Context context;
	private int itemResource;
	private int itemTextResource;
	private int textSize = 24;

	protected WheelAdapterBase(Context context) {
		this.context = context;
	}

	public abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource) {
		this.itemTextResource = itemTextResource;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) return null;
		View view = convertView;
		if (view == null) {
			view = itemResource != 0 ? LayoutInflater.from(context).inflate(itemResource, parent, false)
					: new TextView(context);
		}
		TextView text = itemTextResource != 0 ? (TextView) view.findViewById(itemTextResource)
				: (TextView) view;
		text.setText(getItemText(index));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return view;
	}
}
