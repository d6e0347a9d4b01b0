/*
 * Same as FileMissingRefresher: if the picked file is gone, shows the given items in the search
 * fragment and refreshes it.
 */
package my.adbanner;

import java.util.List;

class FileMissingRetry implements Runnable
{
	final UriPickCallback callback;
	final List items;
	
	FileMissingRetry(UriPickCallback callback, List items)
	{
		this.callback = callback;
		this.items = items;
	}
	
	@Override
	public void run()
	{
		if (!callback.file.exists())
		{
			callback.fragment.setItems(items);
			callback.fragment.setVisible(true);
			callback.fragment.refresh();
		}
	}
}
