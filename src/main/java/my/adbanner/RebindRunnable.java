/*
 * Reloads a thumbnail with the task's position and flags, hiding the subtitle, only if its holder
 * still shows that page and its icon is attached.
 */
package my.adbanner;

import android.view.View;

class RebindRunnable implements Runnable
{
	final ThumbnailLoadTask task;
	RebindRunnable(ThumbnailLoadTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		if(task.position == ImageRecycleViewActivity.toPagePosition(task.adapter.activity.pageMode, task.holder.getAdapterPosition()) && task.holder.icon.isAttachedToWindow())
		{
			task.holder.subtitle.setVisibility(View.GONE);
			task.adapter.loadAsync(task.holder, task.position, task.flags, false);
		}
	}
}
