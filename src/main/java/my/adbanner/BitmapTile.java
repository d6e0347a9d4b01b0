/*
 * Pairs a bitmap with the float rectangle it covers, a row, column and index, and a scale that
 * starts at 1; matchesBounds needs all four edges exactly equal.
 */
package my.adbanner;

import android.graphics.Bitmap;

public class BitmapTile {
	Bitmap bitmap;
	float left,right,top,bottom;
	int row,col,index;
	float scaleX=1f,scaleY=1f;

	public boolean matchesBounds(float left,float top,float right,float bottom) {
		return this.left==left&&this.top==top&&this.right==right&&this.bottom==bottom;
	}
	public BitmapTile(Bitmap bitmap,float left,float top,float right,float bottom) {
		this.bitmap=bitmap;
		this.left=left;
		this.top=top;
		this.right=right;
		this.bottom=bottom;
	}
}
