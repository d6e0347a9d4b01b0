/*
 * Reads a video's size and length metadata and its first frame through a MediaMetadataRetriever
 * opened on the file at construction. The result is an ImageItem tagged with the caller's request
 * number. Either create method must run before describe, because readInfo fills the width, height
 * and duration fields that describe prints.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;

import app.resources.ResourceIds;

/**
 * A frame of a video file for the file lists, read through MediaMetadataRetriever.
 */
public class VideoThumbnailer {
	private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private final File file;
	/** caller's request number, kept with the frame */
	private final int request;
	private int width, height;
	private long duration;

	public VideoThumbnailer(File file, int request, Context context) {
		this.file = file;
		this.request = request;
		retriever.setDataSource(file.getAbsolutePath());
	}

	/** The first frame, cut to the w x h aspect and scaled down into it. */
	public ContentSource.ImageItem createFrame(int w, int h) {
		ContentSource.ImageItem item = readInfo();
		Bitmap frame = retriever.getFrameAtTime();
		if (frame == null) return item;
		item.bitmap = frame;
		ImageUtils.cropToAspect(item, w, h);
		// Only shrinks: a frame no wider than w, or a w of zero or less, is left alone, and the
		// height keeps the ratio, so 1280x720 with w 320 becomes 320x180.
		if (item.bitmap.getWidth() > w && w > 0) {
			Bitmap scaled = Bitmap.createScaledBitmap(item.bitmap, w, item.bitmap.getHeight() * w / item.bitmap.getWidth(), true);
			// createScaledBitmap can hand back its source, so the old bitmap is recycled only when
			// a new one was made.
			if (scaled != item.bitmap) item.bitmap.recycle();
			item.bitmap = scaled;
		}
		return item;
	}

	/** The first frame, whole, scaled to fit in w x h. */
	public ContentSource.ImageItem createScaled(int w, int h) {
		ContentSource.ImageItem item = readInfo();
		if (width <= 0 || height <= 0) return item;
		// Capped at 1 so small videos are never enlarged; 1920x1080 into 480x480 gives min(0.25,
		// 0.444) = 0.25, so 480x270.
		float scale = Math.min(1f, Math.min(w * 1f / width, h * 1f / height));
		int sw = Math.max(1, (int)(width * scale)), sh = Math.max(1, (int)(height * scale));
		Bitmap frame;
		// getScaledFrameAtTime exists only from API 27; older systems decode the full frame and
		// scale it here.
		if (Build.VERSION.SDK_INT >= 27)
			frame = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, sw, sh);
		else {
			Bitmap full = retriever.getFrameAtTime();
			frame = full == null ? null : Bitmap.createScaledBitmap(full, sw, sh, true);
			if (full != null && full != frame) full.recycle();
		}
		item.bitmap = frame;
		return item;
	}

	private ContentSource.ImageItem readInfo() {
		width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		ContentSource.ImageItem item = new ContentSource.ImageItem(width, height, file.getAbsolutePath());
		item.index = request;
		item.duration = (int)duration;
		return item;
	}

	private static int parse(String value) {
		try {
			// Missing or non-numeric metadata counts as 0.
			return value == null ? 0 : Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "resolution:WxH m:ss" for the row label. */
	public String describe(Context context) {
		// Duration is in milliseconds, so 125000 prints as 2:05.
		long seconds = duration / 1000;
		return context.getString(ResourceIds.reslvl).toLowerCase() + ":" + width + "x" + height + " " + seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	public void release() {
		try {
			retriever.release();
		}
		catch (Exception e) {
		}
	}
}
