/*
 * Like MyImageView but always driven by MainActivity.thumbAlign, with three cases: 4 stretches, 3
 * fits and centers, and any other value also fits, except that a landscape bitmap in a view no
 * wider than tall is scaled to the view height and centered, so its sides spill past the view.
 */
package my.adbanner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.resources.DimenIds;

@TargetApi(21)
public class MyImageView2 extends ImageView {
	Bitmap bitmap;
    Matrix matrix;
	int tinyTextSize;
	public MyImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		tinyTextSize=context.getResources().getDimensionPixelSize(DimenIds.maru_tiny_text_size);
	}
    private void fitBitmap() {
        ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp.width>0 && lp.height>0) {
			matrix.reset();
			final int width=bitmap.getWidth(), height=bitmap.getHeight();
        	final float sx, sy;// scaleX / scaleY : to match view
			final int dx, dy;// transX / transY : to center in view
			if (MainActivity.thumbAlign==4) {// stretch to fill view
				sx = 1.0f * lp.width / width;
				sy = 1.0f * lp.height / height;
				dx=dy=0;
			}
			else if (MainActivity.thumbAlign==3) {// aligned to center as fitCenter
				// E.g. a 100x200 bitmap in a 150x150 view: scale 0.75, drawn 75x150, dx 37 after
				// integer division, dy 0.
				final float scale = Math.min(1.0f * lp.width / width, 1.0f * lp.height / height);
				sx = sy = scale;
				dx = (lp.width - (int)(width * scale)) / 2;
				dy = (lp.height - (int)(height * scale)) / 2;
			}
			else {// landscape bitmap in a non-landscape view : fit height, otherwise fitCenter
				final float scale;
				// E.g. a 200x100 bitmap in a 100x150 view: scale 1.5, drawn 300x150, dx -100, dy
				// 0, so 100 pixels fall outside each side.
				if (lp.width<=lp.height && width>height) scale=1.0f * lp.height / height;
				else scale=Math.min(1.0f * lp.height / height, 1.0f * lp.width / width);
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
