/*
 * Describes a paged image source and the holder types its callers share. A PageListener is one
 * display slot: it tracks the page index or pair of indices it shows, the ImageItem objects
 * holding their pixels, and the pending and prefetch indices for loads still to come. Its set,
 * setPending and clear methods release the old items before storing or dropping new ones. An
 * ImageItem carries a bitmap or a drawable together with size, sampling, rotation, timing and
 * animation fields, and PageLayout groups six offset, size and crop numbers.
 */
package my.adbanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import pl.droidsonroids.gif.GifDrawable;

public interface ContentSource {
    public interface PageMapper {
        int map(int position, int height);
    }
    class PageListener {
        int position;
        PageIndex firstPage;
        PageIndex secondPage;
        boolean paired;
        int mode;
        int hint;
        PageIndex prefetchIndex;
        PageIndex prefetchNextIndex;
        PageIndex pendingIndex;
        ImageItem image;
        ImageItem nextImage;
        boolean loaded;
        boolean reuse;
        float scale; // 밀림현상 어림지수

        public PageListener() {
        }
        /**
         * Drops the pending and prefetch indices and empties the current image in place, keeping
         * the ImageItem object itself and leaving nextImage untouched. loaded and reuse are
         * cleared only for a position of zero or more, so a negative p leaves them as they were.
         */
        public void reset(int p, PageIndex i) {
            position=p;
            firstPage=i;
            if(image!=null){
                image.release();
            }
            prefetchIndex=null;
            prefetchNextIndex=null;
            pendingIndex=null;
            if(p>=0) {
                loaded = false;
                reuse = false;
            }
        }

        /**
         * The bitmaps go to BitmapDocument.releaseBitmap before release() runs, because release()
         * nulls the bitmap and resets rotation to 99, and releaseBitmap is given both. With
         * recycle false the items are only emptied and their bitmaps are not passed on.
         */
        public void clear(boolean recycle){
            firstPage=null;
            if(image!=null){
                if(recycle){
                    BitmapDocument.releaseBitmap(image.getBitmap(), image.rotation);
                }
                image.release();
                image =null;
            }
            if(nextImage!=null){
                if(recycle){
                    BitmapDocument.releaseBitmap(nextImage.getBitmap(), nextImage.rotation);
                }
                nextImage.release();
                nextImage = null;
            }
            pendingIndex = null;
            prefetchIndex = null;
            prefetchNextIndex = null;
            loaded = false;
            reuse = false;
        }
        /**
         * Releases the old image and nextImage before storing the new ones, then marks the slot
         * loaded with reuse cleared; pi becomes the pending index and pi2 and pi3 the two prefetch
         * indices.
         */
        public void set(ImageItem bmp, ImageItem nextBmp, PageIndex pi, PageIndex pi2, PageIndex pi3){
            if(image!=null) image.release();
            if(nextImage!=null) nextImage.release();
            image=bmp;
            nextImage=nextBmp;
            pendingIndex=pi;
            loaded=true;
            prefetchIndex = pi2;
            prefetchNextIndex = pi3;
            reuse=false;
        }
        /**
         * A null bmp is replaced by a fresh empty ImageItem, so image is never null after this
         * call, while loaded stays false until set runs. nextImage is left as it was.
         */
        public void setPending(ImageItem bmp, PageIndex pi, PageIndex pi2, boolean reuse){
            if(image!=null) image.release();
            image = bmp;
            if(image==null) image = new ImageItem();
            pendingIndex=pi;
            prefetchIndex = pi2;
            loaded=false;
            this.reuse=reuse;
        }

        /**
         * Shows one page in the slot: the item replaces both images and the slot is marked loaded.
         */
        public void setImage(ImageItem bmp, int p, PageIndex pi, int hint){
            set(bmp, null, null, null, null);
            // set has already released both items and cleared the pending and prefetch indices, so
            // only the page identity and hint are written here; mode is not changed.
            position = p;
            firstPage = pi;
            secondPage = null;
            paired = false;
            this.hint = hint;
        }

        /**
         * Shows two pages side by side, the first item left of the second.
         */
        public void setPair(ImageItem bmp, ImageItem nextBmp, int p, PageIndex pi, PageIndex pi2){
            set(bmp, nextBmp, null, null, null);
            // Unlike setImage, hint keeps its previous value and mode is not touched.
            position = p;
            firstPage = pi;
            secondPage = pi2;
            paired = true;
        }

        /**
         * Points the slot at page pi for a spread load, in which the source picks the pair
         * around it. direction is the step that led there.
         */
        public void move(int direction, PageIndex pi){
            firstPage = pi;
            secondPage = null;
            paired = false;
            // setImage and setPair leave mode alone, so the 1 stored here survives those calls.
            mode = 1;
            hint = direction;
        }

        void setScale(float scale) {
            this.scale = scale;
        }

        public String toString(){
            return position+",("+firstPage+")";
        }


    }

    public int getContentType();

    PageIndex getPageAt(int mapCode);

    String getName();
    ContentSource getParentSource();

    public abstract int size();

    public void drawRegion(PageListener pl, int pos, int sampleShift, int inSampleShift);

    boolean isComplete();

    Context getContext();

    void close();

    int getDefaultPage();
    int indexOf(PageIndex pi);
    PageIndex get(int location);
    public String getPageName(PageIndex pageIndex);

    boolean canRotate();
    Uri getUri();


    public abstract ImageItem loadRegion(PageIndex index, int s, int rot, int inSampleShift);

    void setVisibleRange(int w, int h);

    ImageItem loadThumbnail(PageIndex pi);
    ImageItem loadImage(PageIndex page);
    int getKind();
    int getStatus();
    String getRangeText();
    int getPageCount();
    int getTotalPageCount();
    public class ImageItem {
        int frame;

        int state;

        long loadTime;

        Bitmap bitmap;

        int width;
        int height;
        String path;
        Drawable drawable;
        int index;
        String name;

        int orientation;
        String description;
        int frameCount;
        int duration;
        int loopCount;
        int loopLimit;
        long loopStartTime;
        boolean stopped;
        boolean needsRedraw;
        int sampleSize=1;
        int rotation=99;
        int quality;
        boolean loading;
        long createdTime;
        long lastUsed;

        public ImageItem(){

        }

        /**
         * True only when bit 0x100 of MainActivity.imageViewFlags is set, a drawable exists, and
         * either rotation equals 30 with sampleSize above 1 or the SDK level is above O_MR1. For
         * example, on O_MR1 itself a drawable at rotation 30 and sampleSize 1 is refused.
         */
        public boolean canUseDrawable(){
            return (MainActivity.imageViewFlags & 0x100)!=0
                    && drawable!=null
                    && ((rotation==30 && sampleSize>1) || Build.VERSION.SDK_INT>Build.VERSION_CODES.O_MR1);
            }

        public ImageItem(String path){
            this.path = path;
        }

        public Bitmap getBitmap(){
            return bitmap;
        }

        /**
         * Hands the bitmap over to the caller; the item keeps no reference to it.
         */
        public Bitmap takeBitmap(){
            Bitmap b = bitmap;
            bitmap = null;
            return b;
        }

        public boolean isAnimated(){
            return frameCount > 1;
        }
        public ImageItem(int width, int height, String path){
            this.width = width;
            this.height = height;
            this.path = path;
        }

        public ImageItem(Bitmap bitmap, int rotation, int width, int height, String path) {
            this.bitmap = bitmap;
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            this.path = path;
        }

        /**
         * Width and height are read from the bitmap, so this constructor needs a non-null bitmap.
         */
        public ImageItem(Bitmap bitmap, int rotation, String path) {
            this.bitmap = bitmap;
            this.rotation = rotation;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.path = path;
        }

        /**
         * Resets the pixel, size, sampling, rotation, quality and timing fields to their starting
         * values, but keeps path, name, index, description and the frame-count and loop fields. A
         * GifDrawable is recycled through its library call before the reference is dropped; other
         * drawables are only dereferenced.
         */
        public void release() {
            bitmap = null;
            state=0;
            frame = 0;
            width = height = 0;
            sampleSize = 1;
            rotation = 99;
            quality = 0;
            lastUsed = createdTime = loadTime = 0;
            if(drawable!=null){
                if(drawable instanceof GifDrawable){
                    GifDrawable d = (GifDrawable) drawable;
                    d.recycle();
                }
                drawable = null;
            }
            loading = false;
        }

        public String toString(){
            return width+"X"+height+":"+index;
        }
    }

    class PageLayout {
        int offsetX;
        int offsetY;
        int baseWidth;
        int baseHeight;
        int cropWidth;
        int cropSide;

        public PageLayout(int offsetX, int offsetY, int baseWidth, int baseHeight, int cropWidth, int cropSide) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.baseWidth = baseWidth;
            this.baseHeight = baseHeight;
            this.cropWidth = cropWidth;
            this.cropSide = cropSide;
        }

        public String toString(){
            return "TrimInfo("+offsetX+","+offsetY+","+baseWidth+","+baseHeight+","+cropWidth+","+cropSide+")";
        }
    }
}
