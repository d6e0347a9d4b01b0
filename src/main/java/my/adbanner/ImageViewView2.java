/*
 * An ImageView that shows one image item, scaled to fit the view but never more than 3x, and
 * centered. Above API 27 it gives the item's drawable to ImageView and starts it as an Animatable.
 * On older levels it draws the current frame bitmap itself with its own matrix and paint and steps
 * the GIF frames by hand. On that older path, onDraw reads imageInfo.bitmap directly, so an item
 * has to be set before the first draw.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.droidsonroids.gif.GifDrawable;

@SuppressLint("AppCompatCustomView")
public class ImageViewView2 extends ImageView {
    /**
     * Index of the next frame to show; advanceFrame sets it and frameTicker reads it.
     */
    int frameIndex;
    /**
     * Milliseconds between frames, computed in setImageInfo.
     */
    int frameDelay;
    /**
     * The fit-and-center transform. Newer levels pass it to setImageMatrix; older levels use it
     * only in onDraw.
     */
    Matrix imageMatrix = new Matrix();
    ContentSource.ImageItem imageInfo;
    /**
     * The last size from onSizeChanged; both are zero before the first layout, which makes the
     * scale 0.
     */
    int viewWidth, viewHeight;
    /**
     * Used only on the older draw path, which is also where setColorFilter stores the filter.
     */
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private void setup() {
    }

    /**
     * The scale is the smaller of the width and height ratios, capped at 3, and the image is then
     * shifted to center its scaled size. For example, a 100x50 image in a 400x400 view gives
     * ratios 4 and 8, a scale of 3, and offsets (400-300)/2=50 and (400-150)/2=125.
     */
    private void updateScale() {
        // An item with a non-positive width or height, or with no drawable, leaves the matrix and
        // the view unchanged on both paths.
        if (imageInfo == null || imageInfo.width <= 0 || imageInfo.height <= 0 || imageInfo.drawable == null) {
            // nop
        } else if (Build.VERSION.SDK_INT > 27) {
            float scale = Math.min((float) viewWidth / imageInfo.width, (float) viewHeight / imageInfo.height);
            if (scale > 3.0F) {
                scale = 3.0F;
            }
            imageMatrix.reset();
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate((viewWidth - imageInfo.width * scale) / 2,
                    (viewHeight - imageInfo.height * scale) / 2);
            setImageMatrix(imageMatrix);
            setImageDrawable(imageInfo.drawable);
            ((Animatable) imageInfo.drawable).start();
        } else {
            // The older path measures the current frame bitmap rather than the item's stored width
            // and height.
            float scale = Math.min((float) viewWidth / imageInfo.bitmap.getWidth(),
                    (float) viewHeight / imageInfo.bitmap.getHeight());
            if (scale > 3.0F) {
                scale = 3.0F;
            }
            imageMatrix.reset();
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(
                    (viewWidth - imageInfo.bitmap.getWidth() * scale) / 2,
                    (viewHeight - imageInfo.bitmap.getHeight() * scale) / 2);
            // Only invalidates; onDraw applies the matrix there.
            this.invalidate();
        }
    }

    final Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            seekFrame(frameIndex);
        }
    };

    void seekFrame(int frame) {
        // Returning here issues no invalidate, so onDraw and therefore advanceFrame are not
        // triggered by this call, which halts the frame loop.
        if (imageInfo.drawable == null || imageInfo.stopped) {
            return;
        }
        // Frame 0 starts a loop. loopLimit 0 means no cap; otherwise the count stops at the limit.
        if (frame == 0 && (imageInfo.loopLimit == 0 || imageInfo.loopCount < imageInfo.loopLimit)) {
            imageInfo.loopCount++;
        }
        imageInfo.frame = frame;
        // The new frame is decoded before the old bitmap is released with its recycle option.
        Bitmap bitmap = ((GifDrawable) imageInfo.drawable).seekToFrameAndGet(frame);
        if (imageInfo.bitmap != null) {
            BitmapDocument.releaseBitmap(imageInfo.bitmap, imageInfo.rotation);
        }
        imageInfo.bitmap = bitmap;
        invalidate();
    }

    void advanceFrame() {
        // Wraps to 0 after the last frame; with frameCount 5 and frame 4, the next index is 0,
        // which also records loopStartTime.
        frameIndex = (imageInfo.frame + 1) % imageInfo.frameCount;
        if (frameIndex == 0) {
            imageInfo.loopStartTime = SystemClock.uptimeMillis();
        }
        // Removing the pending tick first keeps at most one tick queued, even when onDraw runs
        // several times between frames.
        removeCallbacks(frameTicker);
        postDelayed(frameTicker, frameDelay);
    }

    public ImageViewView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Newer levels draw through ImageView, using the matrix and drawable set in updateScale.
        if (Build.VERSION.SDK_INT > 27) {
            super.onDraw(canvas);
            return;
        }
        canvas.save();
        canvas.drawColor(MainActivity.backgroundColor);
        canvas.drawBitmap(imageInfo.bitmap, imageMatrix, paint);
        canvas.restore();
        // Each draw schedules the next frame in place of any pending one, so drawing drives the
        // animation: draw, ticker, seekFrame, invalidate, draw.
        advanceFrame();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        // The fit depends on the view size, so every size change recomputes it.
        updateScale();
    }

    @Override
    public void setColorFilter(ColorFilter color) {
        if (Build.VERSION.SDK_INT > 27) {
            super.setColorFilter(color);
        } else {
            paint.setColorFilter(color);
        }
    }

    public void setImageInfo(ContentSource.ImageItem imageInfo2) {
        // Drops the previous item's drawable; on newer levels updateScale sets the new one.
        setImageDrawable(null);
        imageInfo = imageInfo2;
        // For example, a duration of 1000 over 20 frames gives 50 ms, while 100 over 20 gives 5,
        // which is raised to 10. A frameCount of 0 throws an ArithmeticException here.
        frameDelay = Math.max(10, imageInfo2.duration / imageInfo2.frameCount);
        updateScale();
    }
}
