/*
 * Supplies the rows of the list built by BackupUtils.showChoiceDialog. Each row is a text view as
 * wide as the target TextView, with a click listener that holds the row index and the adapter, so
 * a pick reaches the target view and the dialog through the adapter's fields.
 */
package my.adbanner;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import app.resources.LayoutIds;

	class ChoiceAdapter extends BaseAdapter{
	final String[] items;
	final LayoutInflater inflater;
	final TextView textView;
	final Dialog dialog;
	ChoiceAdapter(String lines[], LayoutInflater inflater, TextView tv, Dialog dialog) {
		items=lines;
		this.inflater=inflater;
		textView=tv;
		this.dialog=dialog;
	}
	public View getView(int pos, View convertView, ViewGroup parent){
		TextView text;
		if(convertView==null){
			text=(TextView)inflater.inflate(LayoutIds.myrow5, null);
			// Width is read from the target view when the row is first inflated; recycled rows
			// keep that width.
			AbsListView.LayoutParams params=new AbsListView.LayoutParams(textView.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
			text.setLayoutParams(params);
		}else{
			text=(TextView)convertView;
		}
		text.setText(items[pos]);
		// A fresh listener is set on every bind because a recycled view may now show a different
		// position.
		text.setOnClickListener(new ChoiceClickListener(this, pos));
		return text;
	}
	public int getCount(){
		return items.length;
	}
	public Object getItem(int pos){
		return items[pos];
	}
	public long getItemId(int pos){
		return 0;
	}
}
