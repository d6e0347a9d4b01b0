/*
 * Supplies the bitmaps used for file-type icons, toolbar and menu buttons, and a composed battery
 * indicator. Most icon getters decode a drawable on their first call and keep it in a static
 * field, so every later caller shares that one Bitmap for the life of the process. The toolbar
 * getters instead decode afresh on each call, and hand off to IconCache2 when the second byte of
 * MainActivity.themeFlags equals 1. composeBatteryIcon builds a new image from stacked layers
 * using the overlay and tint helpers and reads MainActivity's battery fields. It is synchronized
 * because it changes the shared decodeOptions and fills the cached border and background.
 */
package my.adbanner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import app.resources.DrawableIds;

/**
 * Abstract with only static members, so callers use it through the class name and never hold an
 * instance.
 */
public abstract class IconCache {

    /**
     * Lazy caches for the getters below, each null until its getter first decodes successfully.
     * They are static and unsynchronized, so two threads racing on a first call may both decode,
     * and the last write is kept.
     */
    static Bitmap iconTextR;
    static Bitmap iconText;
    static Bitmap iconPdfR;
    static Bitmap iconTextC;
    static Bitmap iconEpubR;
    static Bitmap iconTextD;
    static Bitmap iconPdfC;
    static Bitmap iconEpubC;
    static Bitmap iconPdf;
    static Bitmap iconZipD;
    static Bitmap iconPdfD;
    static Bitmap iconEpubD;
    static Bitmap iconZip;
    static Bitmap iconZipR;
    static Bitmap iconZipC;
    static Bitmap iconImageC;
    static Bitmap iconEpub;
    static Bitmap iconImageR;
    static Bitmap iconImage;
    static Bitmap iconUkn;
    static Bitmap iconUknC;
    static Bitmap iconUknD;
    static Bitmap checkmark40;
    static Bitmap iconUknR;
    static Bitmap newFileIcon;
    static Bitmap folderTiny;
    static Bitmap folderSmall;
    static Bitmap fastSkip;
    static Bitmap fastSkipFlipped;
    static Bitmap iconFolderImage;
    static Bitmap iconFolderPdf;
    static Bitmap iconFolderTxt;
    static Bitmap iconFolders;
    static Bitmap iconFolderZip;

    static Bitmap iconFolderD;
    static Bitmap iconFolderR;
    static Bitmap iconFolderC;
    static Bitmap iconFolder;
    static Bitmap bigTransPdf;
    static Bitmap bigTransTxt;
    static Bitmap bigTransUkn;
    static Bitmap bigTransComp;
    static Bitmap bigTransImg;
    static Bitmap bigTransFolder;
    static Bitmap bigTransNew;
    static Bitmap bigTransEpub;
    /**
     * Drawable ids for the tens glyph, indexed by the tens digit, so tensDigits[7] is the glyph
     * for 70.
     */
    static final int[] tensDigits = { DrawableIds.battery_n00, DrawableIds.battery_n10, DrawableIds.battery_n20, DrawableIds.battery_n30, DrawableIds.battery_n40, DrawableIds.battery_n50, DrawableIds.battery_n60, DrawableIds.battery_n70, DrawableIds.battery_n80, DrawableIds.battery_n90};
    /**
     * Drawable ids for the units glyph, indexed by the last digit; a level of 74 draws
     * tensDigits[7] and unitDigits[4].
     */
    static final int[] unitDigits = { DrawableIds.battery_n0, DrawableIds.battery_n1, DrawableIds.battery_n2, DrawableIds.battery_n3, DrawableIds.battery_n4, DrawableIds.battery_n5, DrawableIds.battery_n6, DrawableIds.battery_n7, DrawableIds.battery_n8, DrawableIds.battery_n9};
    static Bitmap batteryBorder;
    /**
     * Shared decode options; composeBatteryIcon sets inMutable so that decoded layers can be drawn
     * on with a Canvas. Any use outside that synchronized method is unguarded.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * Cached background layer, drawn under the charge glyph while charging.
     */
    static Bitmap batteryBackground; 
    
    /**
     * Not cached, so each call returns a new Bitmap. The mask keeps bits 8 to 15 of themeFlags,
     * and comparing with 256 picks IconCache2 only when that byte is exactly 1, whatever the low
     * byte holds: 0x0105 passes, 0x0305 does not. The same test guards the other toolbar getters
     * below.
     */
    static Bitmap getArrowsBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadArrows(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.arrows);
    }

    static Bitmap getBookmarkMenuBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadBookmarkMenu(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.bookmark_menu);
    }

    static Bitmap getColorBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadColor(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.color);
    }

    static Bitmap getEditBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadEdit(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.edit);
    }

    /**
     * Unlike the other toolbar getters, this one ignores themeFlags and always decodes the same
     * drawable.
     */
    static Bitmap getFontBitmap(Resources res) {
        return BitmapFactory.decodeResource(res, DrawableIds.fontsetup);
    }

    static Bitmap getEncodingBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadEncoding(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.encoding);
    }

    static Bitmap getHelpBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadHelp(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.help);
    }

    /**
     * Decodes only when the field is null. If decodeResource returns null, the field stays null
     * and the next call tries again. The returned Bitmap is shared, so callers must not recycle it
     * or draw into it. The same pattern holds for each icon getter down to getFastSkip and from
     * getIconFolderZip on.
     */
    static Bitmap getIconEpub(Context ctx) {
        if (iconEpub == null)
            iconEpub = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconepub);
        return iconEpub;
    }

    static Bitmap getIconEpubD(Context ctx) {
        if (iconEpubD == null)
            iconEpubD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconepub_d);
        return iconEpubD;
    }

    static Bitmap getIconEpubR(Context ctx) {
        if (iconEpubR == null)
            iconEpubR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconepub_r);
        return iconEpubR;
    }

    static Bitmap getIconEpubC(Context ctx) {
        if (iconEpubC == null)
            iconEpubC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconepub_c);
        return iconEpubC;
    }

    static Bitmap getIconFolder(Context ctx) {
        if (iconFolder == null)
            iconFolder = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder);
        return iconFolder;
    }

    static Bitmap getIconFolderD(Context ctx) {
        if (iconFolderD == null)
            iconFolderD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_d);
        return iconFolderD;
    }

    static Bitmap getIconFolderR(Context ctx) {
        if (iconFolderR == null)
            iconFolderR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_r);
        return iconFolderR;
    }

    static Bitmap getIconFolderC(Context ctx) {
        if (iconFolderC == null)
            iconFolderC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_c);
        return iconFolderC;
    }
    
    static Bitmap getIconText(Context ctx) {
        if (iconText == null)
            iconText = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.icontext);
        return iconText;
    }

    static Bitmap getIconTextD(Context ctx) {
        if (iconTextD == null)
            iconTextD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.icontext_d);
        return iconTextD;
    }

    static Bitmap getIconTextR(Context ctx) {
        if (iconTextR == null)
            iconTextR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.icontext_r);
        return iconTextR;
    }

    static Bitmap getIconTextC(Context ctx) {
        if (iconTextC == null)
            iconTextC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.icontext_c);
        return iconTextC;
    }

    static Bitmap getIconPdf(Context ctx) {
        if (iconPdf == null)
            iconPdf = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconpdf);
        return iconPdf;
    }

    static Bitmap getIconPdfD(Context ctx) {
        if (iconPdfD == null)
            iconPdfD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconpdf_d);
        return iconPdfD;
    }

    static Bitmap getIconPdfR(Context ctx) {
        if (iconPdfR == null)
            iconPdfR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconpdf_r);
        return iconPdfR;
    }

    static Bitmap getIconPdfC(Context ctx) {
        if (iconPdfC == null)
            iconPdfC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconpdf_c);
        return iconPdfC;
    }
    
    static Bitmap getIconZip(Context ctx) {
        if (iconZip == null)
            iconZip = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconzip);
        return iconZip;
    }

    static Bitmap getIconZipD(Context ctx) {
        if (iconZipD == null)
            iconZipD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconzip_d);
        return iconZipD;
    }

    static Bitmap getIconZipR(Context ctx) {
        if (iconZipR == null)
            iconZipR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconzip_r);
        return iconZipR;
    }

    static Bitmap getIconZipC(Context ctx) {
        if (iconZipC == null)
            iconZipC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconzip_c);
        return iconZipC;
    }

    static Bitmap getIconImage(Context ctx) {
        if (iconImage == null)
            iconImage = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage);
        return iconImage;
    }

    static Bitmap getIconImageR(Context ctx) {
        if (iconImageR == null)
            iconImageR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage_r);
        return iconImageR;
    }

    static Bitmap getIconImageC(Context ctx) {
        if (iconImageC == null)
            iconImageC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage_c);
        return iconImageC;
    }

    static Bitmap getIconUkn(Context ctx) {
        if (iconUkn == null)
            iconUkn = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconukn);
        return iconUkn;
    }

    static Bitmap getIconUknD(Context ctx) {
        if (iconUknD == null)
            iconUknD = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconukn_d);
        return iconUknD;
    }

    static Bitmap getIconUknR(Context ctx) {
        if (iconUknR == null)
            iconUknR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconukn_r);
        return iconUknR;
    }

    static Bitmap getIconUknC(Context ctx) {
        if (iconUknC == null)
            iconUknC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconukn_c);
        return iconUknC;
    }

    static Bitmap getMenuBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadMenu(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.menu2);
    }

    static Bitmap getSetupBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadSetup(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.setup);
    }

    static Bitmap getSlideshowBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadSlideshow(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.slideshow);
    }

    static Bitmap getTextSearchBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadTextSearch(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.textsearch);
    }

    static Bitmap getTtsBitmap(Resources res) {
        if ((MainActivity.themeFlags & 0xFF00) == 256)
            return IconCache2.loadTts(res);
        else
            return BitmapFactory.decodeResource(res, DrawableIds.tts);
    }

    static Bitmap getFolderSmallIcon(Context ctx) {
        if (folderSmall == null)
            folderSmall = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.foldersmall);
        return folderSmall;
    }

    static Bitmap getFolderTinyIcon(Context ctx) {
        if (folderTiny == null)
            folderTiny = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.foldertiny);
        return folderTiny;
    }

    static Bitmap getNewFileIcon(Context ctx) {
        if (newFileIcon == null)
            newFileIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.newfile);
        return newFileIcon;
    }

    /**
     * Builds the mirrored arrow once from the cached getFastSkip bitmap and caches it as well, so
     * both fields have the same dimensions.
     */
    static Bitmap getFlippedFastSkip(Context ctx) {
        if (fastSkipFlipped == null) {
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors the image left to right. createBitmap applies the matrix
            // and shifts the result back into positive coordinates, so the output keeps the source
            // width and height.
            matrix.preScale(-1.0f, 1.0f);
            Bitmap bm = getFastSkip(ctx);
            // Filtering is off because a pure flip needs no resampling.
            fastSkipFlipped = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
        }
        return fastSkipFlipped;
    }

    static Bitmap getFastSkip(Context ctx) {
        if (fastSkip == null)
            fastSkip = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.fastskip);
        return fastSkip;
    }

    /**
     * Draws each later non-null bitmap onto the first at its top-left corner and returns the
     * first. bm[0] is changed in place, so it must be mutable and must not be a shared cached
     * icon. With no arguments, reading bm[0] throws ArrayIndexOutOfBoundsException.
     */
    static Bitmap overlayBitmaps(Bitmap ... bm) {
        Bitmap base = bm[0];
        Canvas canvas = new Canvas(base);

        // Starts at 1 because index 0 is the canvas target. Layers stack in argument order, so
        // later ones cover earlier ones.
        for (int i = 1; i < bm.length; i++) {
            if (bm[i] == null)
                continue;
            canvas.drawBitmap(bm[i], 0f, 0f, null);
        }

        return bm[0];
    }

    /**
     * Draws every non-null overlay onto bitmap in the single colour tintColor and returns bitmap
     * itself. The SRC_IN filter keeps each overlay pixel's alpha and replaces its colour, so the
     * overlays become solid silhouettes, while the target bitmap keeps its own colours.
     */
    static Bitmap tintAndOverlay(Bitmap bitmap, int tintColor, Bitmap ... bm) {

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // The filter acts on each overlay as it is drawn, not on what is already on the canvas.
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

        // Starts at 0, unlike overlayBitmaps, because the target is a separate parameter.
        for (int i = 0; i < bm.length; i++) {
            if (bm[i] == null)
                continue;
            canvas.drawBitmap(bm[i], 0f, 0f, paint);
        }
        return bitmap;
    }

    /**
     * Recolours bitmap in place and returns the same object. bitmap must be mutable, or the Canvas
     * constructor throws.
     */
    static Bitmap tintBitmap(int color, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        // SRC_IN keeps each pixel's alpha and takes the colour from color: a white pixel at alpha
        // 128 becomes color at alpha 128, and fully transparent pixels stay transparent.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        return bitmap;
    }

    /**
     * Returns a fresh icon for the current battery state, or null when MainActivity.batteryStyle
     * is 0 or any value other than 1 or 2. An iconColor of 0 means the layers are drawn untinted,
     * and a non-zero activeColor first recolours the base. Low levels use cini, a red derived from
     * iconColor, as the tint. Each call decodes a new base, so the caller owns the result.
     */
    static synchronized Bitmap composeBatteryIcon(Context ctx, int iconColor, int activeColor) {
        
        int val, max, modo; 
        // Set before any decode below, so the base, the cached border and background, and every
        // glyph come back mutable. The base must be mutable because it becomes the Canvas target.
        decodeOptions.inMutable = true;
        
        int displayMode = MainActivity.batteryStyle;
        if (displayMode == 0)
            return null;
        
        // Decoded anew on each call because layers are painted onto it; a cached base would keep
        // the glyphs from earlier calls.
        Bitmap base = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_base, decodeOptions);

        // This recolours the whole base shape. The later tintAndOverlay calls tint only the
        // overlays and leave this base as it is.
        if (activeColor != 0) {
            base = tintBitmap(activeColor, base);
        }

        // The border and background are only drawn as overlays and never drawn onto, so one cached
        // copy serves every call.
        if (batteryBorder == null)
            batteryBorder = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_border, decodeOptions);
        if (batteryBackground == null)
            batteryBackground = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_bg, decodeOptions);

        Bitmap carga;
        // Status 2 shows the charge glyph instead of a level and returns before batteryScale or
        // batteryLevel is read.
        modo = MainActivity.batteryStatus;
        if (modo == 2) {
            carga = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_charge, decodeOptions);
            
            // With no icon colour, the layers are stacked in their drawable colours.
            if (iconColor == 0)
                return overlayBitmaps(base, batteryBackground, carga);
            
            // For every colour except this one value, the background is tinted in iconColor and
            // the freshly decoded charge glyph is repainted in
            // AppUtils.invertColorBrightness(iconColor). For that one value, the glyph keeps its
            // drawable colours.
            if (iconColor != 0xffffd387)
                return overlayBitmaps(tintAndOverlay(base, iconColor, batteryBackground), tintBitmap(AppUtils.invertColorBrightness(iconColor), carga));
            else
                return overlayBitmaps(tintAndOverlay(base, iconColor, batteryBackground), carga);
        }
        
        // warning color: the brightest channel of the icon color moved into red
        int c = Math.max((iconColor & 0x000000ff), (iconColor & 0x0000ff00) >> 8);
        // Takes the largest of the three colour channels and ignores alpha.
        int cini = Math.max(c, (iconColor & 0x00ff0000) >> 16);
        // For example, iconColor 0xff336699 has channels 0x33, 0x66 and 0x99, so cini becomes
        // 0xff990000. An iconColor of 0 gives opaque black.
        cini = 0xff000000 | (cini << 16);
        
        // A scale of 0 would divide by zero in the percentage below, so only the border is shown,
        // in the warning colour.
        max = MainActivity.batteryScale;
        if (max == 0)
            return tintAndOverlay(base, cini, batteryBorder);
        
        // Integer percentage, truncated: level 37 of scale 50 gives 74, and level 1 of 3 gives 33.
        val = (MainActivity.batteryLevel * 100) / max;

        // Mode 1 shows a bar glyph chosen by range; mode 2 shows the percentage as digit glyphs.
        if (displayMode == 1)
        {
            // Above 25 percent, the glyph is full above 75, good from 51 to 75 and warn from 26 to
            // 50, drawn in iconColor, or untinted when iconColor is 0.
            if (val > 25) {
                if (val > 75)
                    carga = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_full, decodeOptions);
                else if (val > 50)
                    carga = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_good, decodeOptions);
                else
                    carga = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_warn, decodeOptions);
                
                if (iconColor != 0)
                    return tintAndOverlay(base, iconColor, batteryBorder, carga);
                else
                    return overlayBitmaps(base, batteryBorder, carga);
            }
            
            // From 6 to 25 percent the bad glyph is shown. From here down, everything is tinted
            // cini whatever iconColor is.
            if (val > 5) {
                carga = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.battery_bad, decodeOptions);
                return tintAndOverlay(base, cini, batteryBorder, carga);
            }
            
            // At 5 percent or less, only the border is drawn, in the warning colour.
            return tintAndOverlay(base, cini, batteryBorder);
        }
        
        if (displayMode == 2)
        {
            Resources res = ctx.getResources();
            
            // Exactly 100 stacks the hundreds glyph, a zero tens glyph and a zero unit glyph. The
            // branches below cover 26 to 99, 10 to 19 and 0 to 9, and the final return handles 20
            // to 25; the three low ranges are drawn in cini.
            if (val == 100) 
            {
                if (iconColor != 0)
                    return tintAndOverlay(base, iconColor, batteryBorder, 
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions));
                else
                    return overlayBitmaps(base, batteryBorder,
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
                            BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions));
            }
            else if (val > 25) 
            {
                // Covers 26 to 99; for example, 74 picks tensDigits[7] and unitDigits[4].
                if (iconColor != 0)
                    return tintAndOverlay(base, iconColor, batteryBorder, 
                            BitmapFactory.decodeResource(res, tensDigits[val / 10], decodeOptions), 
                            BitmapFactory.decodeResource(res, unitDigits[val % 10], decodeOptions));
                else
                    return overlayBitmaps(base, batteryBorder, 
                            BitmapFactory.decodeResource(res, tensDigits[val / 10], decodeOptions), 
                            BitmapFactory.decodeResource(res, unitDigits[val % 10], decodeOptions));
            }
            else if (val < 20 && val > 9)
            {
                // Covers 10 to 19 with the fixed 10 glyph plus the unit, so 13 gives battery_n10
                // and unitDigits[3].
                return tintAndOverlay(base, cini, batteryBorder, 
                        BitmapFactory.decodeResource(res, DrawableIds.battery_n10, decodeOptions), 
                        BitmapFactory.decodeResource(res, unitDigits[val % 10], decodeOptions));
            } else if (val < 10)
            {
                // Below 10, a single unit glyph is drawn with no tens, so 7 gives unitDigits[7].
                return tintAndOverlay(base, cini, batteryBorder, 
                        BitmapFactory.decodeResource(res, unitDigits[val], decodeOptions));
            }
            
            // Reached only for 20 to 25, which fail both the above-25 test and the below-20 test;
            // 23 gives battery_n20 and unitDigits[3].
            return tintAndOverlay(base, cini, batteryBorder, 
                    BitmapFactory.decodeResource(res, DrawableIds.battery_n20, decodeOptions), 
                    BitmapFactory.decodeResource(res, unitDigits[val % 10], decodeOptions));
        }
        
        return null;
        
        
    }

    /**
     * The big transparent icons go through DorvitraHelper.decodeRawBitmap instead of BitmapFactory,
     * and are cached the same way.
     */
    static Bitmap getBigTransFolder(Context ctx) {
        if (bigTransFolder == null)
            bigTransFolder = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_folder);
        return bigTransFolder;
    }

    static Bitmap getBigTransImg(Context ctx) {
        if (bigTransImg == null)
            bigTransImg = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_img);
        return bigTransImg;
    }

    static Bitmap getBigTransTxt(Context ctx) {
        if (bigTransTxt == null)
            bigTransTxt = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_txt);
        return bigTransTxt;
    }

    static Bitmap getBigTransPdf(Context ctx) {
        if (bigTransPdf == null)
            bigTransPdf = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_pdf);
        return bigTransPdf;
    }

    static Bitmap getBigTransComp(Context ctx) {
        if (bigTransComp == null)
            bigTransComp = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_comp);
        return bigTransComp;
    }

    static Bitmap getBigTransUkn(Context ctx) {
        if (bigTransUkn == null)
            bigTransUkn = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_ukn);
        return bigTransUkn;
    }

    static Bitmap getBigTransEpub(Context ctx) {
        if (bigTransEpub == null)
            bigTransEpub = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_epub);
        return bigTransEpub;
    }

    static Bitmap getBigTransNew(Context ctx) {
        if (bigTransNew == null)
            bigTransNew = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_new);
        return bigTransNew;
    }

    /**
     * The folder variants follow the same decode-once caching as the file icons above.
     */
    static Bitmap getIconFolderZip(Context ctx) {
        if (iconFolderZip == null)
            iconFolderZip = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_zip);
        return iconFolderZip;
    }

    static Bitmap getIconFolderTxt(Context ctx) {
        if (iconFolderTxt == null)
            iconFolderTxt = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_txt);
        return iconFolderTxt;
    }

    static Bitmap getIconFolderPdf(Context ctx) {
        if (iconFolderPdf == null)
            iconFolderPdf = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_pdf);
        return iconFolderPdf;
    }

    static Bitmap getIconFolderImage(Context ctx) {
        if (iconFolderImage == null)
            iconFolderImage = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_image);
        return iconFolderImage;
    }

    static Bitmap getIconFolders(Context ctx) {
        if (iconFolders == null)
            iconFolders = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolders);
        return iconFolders;
    }
    
    /**
     * Last of the lazily cached icons; like the others, its Bitmap is shared with every caller.
     */
    static Bitmap getCheckmark40(Context ctx) {
        if (checkmark40 == null)
            checkmark40 = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.checkmark_40);
        return checkmark40;
    }


}
