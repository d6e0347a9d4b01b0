/*
 * Keeps drawables as decoded bitmaps in static fields, so repeated requests reuse the first decode
 * instead of reading the resource again. Most getters check their field for null, decode through
 * the given context's Resources on the first call and return the stored bitmap afterwards; the
 * Context itself is never stored. The load methods take Resources directly and decode on every
 * call without caching. Two getters derive gray bitmaps from the fast-skip icon supplied by
 * IconCache by redrawing it through a zero-saturation color filter, one of them also flipped
 * horizontally.
 */
package my.adbanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import app.resources.DrawableIds;

/**
 * Declared abstract yet holds only static members, so callers reach everything through the class
 * name without an instance.
 */
public abstract class IconCache2 {

    /**
     * Cache slots, one per drawable, each filled by its matching getter; null means not decoded
     * yet. Being static, a filled slot lasts as long as the class stays loaded, and being
     * package-private it can be read or reset by other classes in the package.
     */
    static Bitmap iconImageBlackC;

    static Bitmap iconTextBlackC;

    static Bitmap iconPdfBlackC;

    static Bitmap iconEpubBlackC;

    static Bitmap iconUnknownBlackC;

    /**
     * The D and R variants, like the C ones, each use their own resource and slot, so loading one
     * variant leaves the others null.
     */
    static Bitmap iconUnknownBlackD;

    static Bitmap iconUnknownBlackR;

    /**
     * Slots for the new-file and checkmark drawables, filled by getNewFile and getCheckmark.
     */
    static Bitmap newFile;

    static Bitmap checkmark;

    /**
     * Unlike the other slots, this one holds a bitmap drawn in code by getGrayFastSkip rather than
     * one decoded from a resource.
     */
    static Bitmap grayFastSkip;

    /**
     * Filled by getGrayFastSkipMirrored with its own bitmap, separate from the one in
     * grayFastSkip.
     */
    static Bitmap grayFastSkipMirrored;

    static Bitmap blackFolderZip;

    static Bitmap blackFolderImage;

    static Bitmap blackFolderTxt;

    static Bitmap blackFolderPdf;

    static Bitmap blackFolderEpub;

    /**
     * Slot for the combined folders drawable, separate from the per-type folder slots around it.
     */
    static Bitmap blackFolders;

    static Bitmap iconFolderBlack;

    static Bitmap iconFolderBlackD;

    static Bitmap iconFolderBlackR;

    static Bitmap iconFolderBlackC;

    static Bitmap iconZipBlack;

    static Bitmap iconImageBlack;

    static Bitmap iconTextBlack;

    static Bitmap iconPdfBlack;

    static Bitmap iconEpubBlack;

    static Bitmap iconUnknownBlack;

    static Bitmap iconZipBlackR;

    static Bitmap iconImageBlackR;

    static Bitmap iconTextBlackR;

    static Bitmap iconPdfBlackR;

    static Bitmap iconEpubBlackR;

    static Bitmap iconZipBlackD;

    static Bitmap iconTextBlackD;

    static Bitmap iconPdfBlackD;

    static Bitmap iconEpubBlackD;

    static Bitmap iconZipBlackC;

    /**
     * Unlike the getters below, decodes a new bitmap on every call and stores nothing, so repeated
     * calls repeat the decode and return separate bitmaps; the parameter is simply the Resources
     * to decode from, whatever its name.
     */
    static Bitmap loadHelp(Resources help) {
        return BitmapFactory.decodeResource(help, DrawableIds.help_black);
    }

    static Bitmap loadSetup(Resources setup_black) {
        return BitmapFactory.decodeResource(setup_black, DrawableIds.setup_black);
    }

    static Bitmap loadMenu(Resources menu2) {
        return BitmapFactory.decodeResource(menu2, DrawableIds.menu2_press);
    }

    /**
     * Same uncached decode as loadHelp; two callers get two independent bitmaps, so recycling one
     * leaves the other usable.
     */
    static Bitmap loadEdit(Resources edit) {
        return BitmapFactory.decodeResource(edit, DrawableIds.edit_press);
    }

    static Bitmap loadArrows(Resources arrows) {
        return BitmapFactory.decodeResource(arrows, DrawableIds.arrows_press);
    }

    static Bitmap loadColor(Resources color) {
        return BitmapFactory.decodeResource(color, DrawableIds.color_black);
    }

    /**
     * Uncached like the other load methods; a null result from decodeResource reaches the caller
     * unchanged.
     */
    static Bitmap loadEncoding(Resources encoding) {
        return BitmapFactory.decodeResource(encoding, DrawableIds.encoding_black);
    }

    static Bitmap loadTts(Resources tts) {
        return BitmapFactory.decodeResource(tts, DrawableIds.tts_press);
    }

    static Bitmap loadTextSearch(Resources textsearch) {
        return BitmapFactory.decodeResource(textsearch, DrawableIds.textsearch_press);
    }

    static Bitmap loadSlideshow(Resources slideshow) {
        return BitmapFactory.decodeResource(slideshow, DrawableIds.slideshow_press);
    }

    /**
     * Last of the uncached loaders; nothing in this class keeps its result.
     */
    static Bitmap loadBookmarkMenu(Resources bookmark) {
        return BitmapFactory.decodeResource(bookmark, DrawableIds.bookmark_menu_black);
    }

    /**
     * Lazy getter: the first call, while the field is null, decodes through the context's
     * Resources and stores the result; later calls return that same bitmap and ignore the context.
     * If decoding yields null, the field stays null and the next call decodes again.
     */
    static Bitmap getBlackFolders(Context context) {
        if (blackFolders == null) {
            blackFolders = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolders);
        }
        return blackFolders;
    }

    /**
     * Same lazy pattern; the context is needed only until the first decode succeeds, and it is
     * never kept in the field.
     */
    static Bitmap getIconFolderBlack(Context context) {
        if (iconFolderBlack == null) {
            iconFolderBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconfolder_black);
        }
        return iconFolderBlack;
    }

    static Bitmap getIconFolderBlackC(Context context) {
        if (iconFolderBlackC == null) {
            iconFolderBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconfolder_black_c);
        }
        return iconFolderBlackC;
    }

    static Bitmap getIconFolderBlackD(Context context) {
        if (iconFolderBlackD == null) {
            iconFolderBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconfolder_black_d);
        }
        return iconFolderBlackD;
    }

    static Bitmap getIconFolderBlackR(Context context) {
        if (iconFolderBlackR == null) {
            iconFolderBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconfolder_black_r);
        }
        return iconFolderBlackR;
    }

    /**
     * Every getter hands the one shared bitmap to all callers, so recycling it would give every
     * later caller a recycled bitmap, because the field is not cleared.
     */
    static Bitmap getIconUnknownBlackC(Context context) {
        if (iconUnknownBlackC == null) {
            iconUnknownBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconukn_black_c);
        }
        return iconUnknownBlackC;
    }

    static Bitmap getIconZipBlackR(Context context) {
        if (iconZipBlackR == null) {
            iconZipBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconzip_black_r);
        }
        return iconZipBlackR;
    }

    static Bitmap getIconUnknownBlack(Context context) {
        if (iconUnknownBlack == null) {
            iconUnknownBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconukn_black);
        }
        return iconUnknownBlack;
    }

    static Bitmap getIconEpubBlackD(Context context) {
        if (iconEpubBlackD == null) {
            iconEpubBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconepub_black_d);
        }
        return iconEpubBlackD;
    }

    static Bitmap getIconPdfBlackR(Context context) {
        if (iconPdfBlackR == null) {
            iconPdfBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconpdf_black_r);
        }
        return iconPdfBlackR;
    }

    static Bitmap getIconZipBlack(Context context) {
        if (iconZipBlack == null) {
            iconZipBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconzip_black);
        }
        return iconZipBlack;
    }

    static Bitmap getIconEpubBlack(Context context) {
        if (iconEpubBlack == null) {
            iconEpubBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconepub_black);
        }
        return iconEpubBlack;
    }

    static Bitmap getIconUnknownBlackR(Context context) {
        if (iconUnknownBlackR == null) {
            iconUnknownBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconukn_black_r);
        }
        return iconUnknownBlackR;
    }

    static Bitmap getIconPdfBlackD(Context context) {
        if (iconPdfBlackD == null) {
            iconPdfBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconpdf_black_d);
        }
        return iconPdfBlackD;
    }

    /**
     * The checkmark is cached like the icons; nothing here scales it, so callers get it at the
     * size the resource decodes to.
     */
    static Bitmap getCheckmark(Context context) {
        if (checkmark == null) {
            checkmark = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.checkmark_40_black);
        }
        return checkmark;
    }

    static Bitmap getNewFile(Context context) {
        if (newFile == null) {
            newFile = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.newfile_black);
        }
        return newFile;
    }

    static Bitmap getIconZipBlackD(Context context) {
        if (iconZipBlackD == null) {
            iconZipBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconzip_black_d);
        }
        return iconZipBlackD;
    }

    /**
     * Same lazy pattern written on one line; the order of getters in this class carries no
     * meaning, and any of them may be called first.
     */
    static Bitmap getIconTextBlack(Context context) {
        if (iconTextBlack == null) {
            iconTextBlack = BitmapFactory.decodeResource(context.getResources(), DrawableIds.icontext_black);
        }
        return iconTextBlack;
    }

    static Bitmap getIconTextBlackC(Context context) {
        if (iconTextBlackC == null) {
            iconTextBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.icontext_black_c);
        }
        return iconTextBlackC;
    }

    static Bitmap getIconTextBlackD(Context context) {
        if (iconTextBlackD == null) {
            iconTextBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.icontext_black_d);
        }
        return iconTextBlackD;
    }

    static Bitmap getIconTextBlackR(Context context) {
        if (iconTextBlackR == null) {
            iconTextBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.icontext_black_r);
        }
        return iconTextBlackR;
    }

    static Bitmap getIconUnknownBlackD(Context context) {
        if (iconUnknownBlackD == null) {
            iconUnknownBlackD = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconukn_black_d);
        }
        return iconUnknownBlackD;
    }

    static Bitmap getIconImageBlackC(Context context) {
        if (iconImageBlackC == null) {
            iconImageBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconimage_black_c);
        }
        return iconImageBlackC;
    }

    static Bitmap getIconEpubBlackC(Context context) {
        if (iconEpubBlackC == null) {
            iconEpubBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconepub_black_c);
        }
        return iconEpubBlackC;
    }

    // Desaturated copy of the fast-skip icon.
    static Bitmap getGrayFastSkip(Context context) {
        // Built only while the field is null; afterwards the cached gray copy is returned without
        // asking IconCache again.
        if (grayFastSkip == null) {
            final Bitmap tmp = IconCache.getFastSkip(context);
            // The target takes the source's width, height and pixel config, so the copy maps pixel
            // for pixel onto the original.
            grayFastSkip = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(),
                    tmp.getConfig());
            Canvas c = new Canvas(grayFastSkip);
            ColorMatrix m = new ColorMatrix();
            // Saturation 0 makes the matrix a grayscale transform: each color channel becomes the
            // same weighted sum of red, green and blue, while alpha passes through unchanged.
            m.setSaturation(0f);
            Paint p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(m));
            // An identity Matrix draws the source at the origin without scaling, so only the
            // paint's color filter changes the pixels.
            c.drawBitmap(tmp, new Matrix(), p);
        }
        return grayFastSkip;
    }

    // Horizontally mirrored, desaturated copy of the fast-skip icon.
    static Bitmap getGrayFastSkipMirrored(Context context) {
        if (grayFastSkipMirrored == null) {
            Matrix mx = new Matrix();
            final Bitmap tmp = IconCache.getFastSkip(context);
            // preScale(-1, 1, px, py) flips left and right around the vertical center line while
            // rows stay in place: for a 64-pixel-wide icon the pivot x is 32 and each x maps to 64
            // - x, so the left edge lands at 64 and the right edge at 0, inside the same bounds.
            // The pivots come from integer division of width and height.
            mx.preScale(-1, 1, tmp.getWidth() / 2, tmp.getHeight() / 2);
            grayFastSkipMirrored = Bitmap.createBitmap(tmp.getWidth(),
                    tmp.getHeight(),
                    tmp.getConfig());
            Canvas c = new Canvas(grayFastSkipMirrored);
            ColorMatrix m = new ColorMatrix();
            m.setSaturation(0f);
            Paint p = new Paint();
            p.setColorFilter(new ColorMatrixColorFilter(m));
            // mx applies the flip while the paint applies the same grayscale filter as in
            // getGrayFastSkip, so the two cached bitmaps differ only in direction.
            c.drawBitmap(tmp, mx, p);
        }
        return grayFastSkipMirrored;
    }

    /**
     * Back to plain lazy decoding; only the two fast-skip bitmaps above take more than one step to
     * build.
     */
    static Bitmap getIconZipBlackC(Context context) {
        if (iconZipBlackC == null) {
            iconZipBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconzip_black_c);
        }
        return iconZipBlackC;
    }

    static Bitmap getBlackFolderTxt(Context context) {
        if (blackFolderTxt == null) {
            blackFolderTxt = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolder_txt);
        }
        return blackFolderTxt;
    }

    static Bitmap getBlackFolderZip(Context context) {
        if (blackFolderZip == null) {
            blackFolderZip = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolder_zip);
        }
        return blackFolderZip;
    }

    static Bitmap getBlackFolderImage(Context context) {
        if (blackFolderImage == null) {
            blackFolderImage = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolder_image);
        }
        return blackFolderImage;
    }

    static Bitmap getBlackFolderEpub(Context context) {
        if (blackFolderEpub == null) {
            blackFolderEpub = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolder_epub);
        }
        return blackFolderEpub;
    }

    /**
     * Folder-type variants follow the same pattern; each keeps its own slot, so loading the PDF
     * folder leaves the other folder types undecoded.
     */
    static Bitmap getBlackFolderPdf(Context context) {
        if (blackFolderPdf == null) {
            blackFolderPdf = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.blackiconfolder_pdf);
        }
        return blackFolderPdf;
    }

    static Bitmap getIconImageBlackR(Context context) {
        if (iconImageBlackR == null) {
            iconImageBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconimage_black_r);
        }
        return iconImageBlackR;
    }

    static Bitmap getIconPdfBlack(Context context) {
        if (iconPdfBlack == null) {
            iconPdfBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconpdf_black);
        }
        return iconPdfBlack;
    }

    static Bitmap getIconPdfBlackC(Context context) {
        if (iconPdfBlackC == null) {
            iconPdfBlackC = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconpdf_black_c);
        }
        return iconPdfBlackC;
    }

    static Bitmap getIconEpubBlackR(Context context) {
        if (iconEpubBlackR == null) {
            iconEpubBlackR = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconepub_black_r);
        }
        return iconEpubBlackR;
    }

    /**
     * Last lazy getter; like the rest it never releases its bitmap, which stays referenced from
     * the static field.
     */
    static Bitmap getIconImageBlack(Context context) {
        if (iconImageBlack == null) {
            iconImageBlack = BitmapFactory.decodeResource(context.getResources(),
                    DrawableIds.iconimage_black);
        }
        return iconImageBlack;
    }

}
