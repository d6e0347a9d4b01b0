/*
 * RecyclerView row holder that keeps the row's icon, title and subtitle views and passes the row
 * itself to the base holder.
 */
package my.adbanner;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder
{
	public ImageView icon;
	public TextView title;
	public TextView subtitle;
	
	public ItemViewHolder(RelativeLayout row, ImageView icon, TextView title, TextView subtitle)
	{
		super(row);
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
	}
}
