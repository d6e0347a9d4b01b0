/*
 * Image view that computes its own image matrix from the bitmap size and the fixed layout size,
 * redoing it whenever the bitmap or the layout params are set. Mode 4 stretches each axis
 * separately; any other mode scales uniformly to fit and centers.
 */
package my.adbanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

@TargetApi(21)
public class MyImageView extends ImageView {
	int align;
	Bitmap bitmap;
    Matrix matrix;
	Paint paint;
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		// -1 means no per-view setting, so fitBitmap falls back to MainActivity.thumbAlign.
		align=-1;
		paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
	}
	public void setAlign(int value) {
		align=value;
	}
    private void fitBitmap() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        int mode=align>=0 ? align : MainActivity.thumbAlign;// 4 : stretch to fill view, otherwise fitCenter
		// Skipped for MATCH_PARENT or WRAP_CONTENT (negative constants) and for zero sizes,
		// leaving the previous matrix in place.
		if (lp.width>0 && lp.height>0) {
			matrix.reset();
			final int width=bitmap.getWidth(), height=bitmap.getHeight();
			final float sx, sy;
			final int dx, dy;
			if (mode==4) {// stretch to fill view
				sx = 1.0f * lp.width / width;
				sy = 1.0f * lp.height / height;
				dx=dy=0;
			}
			else {
				// E.g. a 200x100 bitmap in a 100x100 view: scale 0.5, drawn 100x50, dx 0, dy 25.
				final float scale = Math.min(1.0f * lp.width / width, 1.0f * lp.height / height);
				sx = sy = scale;
				dx = (lp.width - (int)(width * scale)) / 2;
				dy = (lp.height - (int)(height * scale)) / 2;
			}
			matrix.setScale(sx,sy);
			matrix.postTranslate(dx,dy);
			setImageMatrix(matrix);
        }
    }
	public boolean hasBitmap() {
		return bitmap!=null;
	}
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap=bitmap;
        if (bitmap!=null) fitBitmap();
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (bitmap != null) fitBitmap();
    }
}// class end
