/*
 * Writes the bitmap and appended description only when the view's tag still identifies the same
 * row and file.
 */
package my.adbanner;

import android.widget.TextView;

/**
 * Runs on the UI thread after a SearchThumbnailTask finishes and writes its result into the row
 * views.
 */
class SearchThumbnailApplier implements Runnable
{
	final SearchThumbnailTask task;
	
	SearchThumbnailApplier(SearchThumbnailTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		String tag = (String)task.imageView.getTag();
		if (task.result != null && task.result.bitmap != null)
		{
			// For position 5 and file a.jpg the tag must be 5\ta.jpg; any other tag means the view
			// was reused.
			if (tag == null || !tag.equals(task.position + "\t" + task.file.getName()))
				return;
			
			task.imageView.setImageBitmap(task.result.bitmap);
			
			if (task.label != null && task.result.description != null)
				task.label.setText(task.label.getText() + "\n" + task.result.description);
			task.imageView.clearColorFilter();
		}
		else
		{
			// Without a bitmap, only the description, if any, is appended to the label.
			if (tag == null || !tag.equals(task.position + "\t" + task.file.getName()))
				return;
			if (task.label != null)
			if (task.label != null && task.result != null && task.result.description != null)
				task.label.setText(task.label.getText() + "\n" + task.result.description);
			
		}
	}
}
