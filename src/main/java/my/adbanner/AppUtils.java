/*
 * Static helpers for a reader app on Android, built around a few shared inputs. Most theme, color,
 * locale and charset lookups read the static flag fields of MainActivity on every call, so a
 * change to those fields shows up on the next call. The inset background, vibrator, executor and
 * density are exceptions: each is created lazily once and then kept in a static field. File-type
 * checks take lowercase extensions without the dot, which getFileExtension produces from a name.
 * Bookmark cleanup removes "bm-" keys from the "guelga-pref" preferences, deletes per-document
 * cache folders under the context cache directory and then calls MainActivity.migrateBookmarks,
 * while the dialog and task helpers move work between the UI thread and worker threads.
 */
package my.adbanner;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import encoding.CharsetNames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import my.remote.StringMapCache;

import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StyleIds;

/**
 * Static helpers. Theme lookups read MainActivity.themeFlags. Its low byte is a color index: 1
 * to 6 have their own resources and every other value takes the default branch. Bits 8-15 equal to
 * 0x100 select the white theme, which overrides the color index. Bits 16-23 pick the language.
 */
public abstract class AppUtils {
    /**
     * Cached two-layer window background used by the API 35+ inset listener in
     * applyEdgeToEdgeTheme. It is shared by every activity that installs that listener and is
     * rebuilt only when the status bar's top inset changes.
     */
    private static LayerDrawable insetBackground;

    /**
     * True only while MainActivity.estimated is still false and runCount is a multiple of 40, for
     * example 0, 40 or 80. The confirm and decline handlers of showEvaluationDialog set estimated,
     * which stops this for good.
     */
    public static boolean shouldShowEvaluation() {
        if (MainActivity.estimated || MainActivity.runCount % 40 != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The white theme wins over any color index, so themeFlags 0x0103 gives mainbutton. Without
     * it, indices 1 to 6 pick their drawable, and every other value, including 0, falls to
     * q_light.
     */
    public static int getAccentDrawable() {
        // 0x100 in bits 8-15 of the theme settings selects the white theme
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.mainbutton;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.q_pink;
                case 2 :
                    return DrawableIds.q_blue;
                case 3 :
                    return DrawableIds.q_orange;
                case 4 :
                    return DrawableIds.q_candy;
                case 5 :
                    return DrawableIds.q_espr;
                case 6 :
                    return DrawableIds.q_mint;
                default :
                    return DrawableIds.q_light;
            }
        }
    }

    /**
     * n is bits 8-15 of themeFlags as passed by getMainButtonResource, so it equals 256 only for
     * the white theme. The color-index mapping differs from getAccentDrawable's: index 1 gives
     * q_blue here but q_pink there, and index 3 gives q_espr here but q_orange there.
     */
    public static int getThemeDrawableRes(int n) {
        if (n == 256) {
            return DrawableIds.mainbutton;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.q_blue;
                case 2 :
                    return DrawableIds.q_pink;
                case 3 :
                    return DrawableIds.q_espr;
                case 4 :
                    return DrawableIds.q_mint;
                case 5 :
                    return DrawableIds.q_orange;
                case 6 :
                    return DrawableIds.q_candy;
                default :
                    return DrawableIds.q_light;
            }
        }
    }

    /**
     * Masks themeFlags to bits 8-15 so getThemeDrawableRes sees exactly 256 for the white theme;
     * the low byte is read again inside that method.
     */
    public static int getMainButtonResource() {
        return getThemeDrawableRes(MainActivity.themeFlags & 0xff00);
    }

    /**
     * The white theme returns a fixed color int without touching resources; otherwise the color
     * index picks a color resource. This uses the same set of colors as getTransparentAccentColor
     * in a different order: index 1 gives mytranspink here and mytransblue there.
     */
    public static int getTransparentSecondaryColor(Resources resources) {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        } else {
            int n;
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    n = ColorIds.mytranspink;
                    break;
                case 2 :
                    n = ColorIds.mytransblue;
                    break;
                case 3 :
                    n = ColorIds.mytranskarki;
                    break;
                case 4 :
                    n = ColorIds.mytranscandy;
                    break;
                case 5 :
                    n = ColorIds.mytransespr;
                    break;
                case 6 :
                    n = ColorIds.mytransmint;
                    break;
                default :
                    n = ColorIds.mytransgrey;
                    break;
            }
            return resources.getColor(n);
        }
    }

    /**
     * Same structure as getTransparentSecondaryColor with the colors assigned to the indices in
     * another order. The white-theme value and the default mytransgrey are the same in both.
     */
    public static int getTransparentAccentColor(Resources resources) {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        } else {
            int n;
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    n = ColorIds.mytransblue;
                    break;
                case 2 :
                    n = ColorIds.mytranspink;
                    break;
                case 3 :
                    n = ColorIds.mytransespr;
                    break;
                case 4 :
                    n = ColorIds.mytransmint;
                    break;
                case 5 :
                    n = ColorIds.mytranskarki;
                    break;
                case 6 :
                    n = ColorIds.mytranscandy;
                    break;
                default :
                    n = ColorIds.mytransgrey;
                    break;
            }
            return resources.getColor(n);
        }
    }

    /**
     * Resolved like the other theme lookups: white theme first, then indices 1 to 6, and the grey
     * variant for every other index.
     */
    public static int getDialogListSelector() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.dialog_list_selector_w;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.dialog_list_selector_blue;
                case 2 :
                    return DrawableIds.dialog_list_selector_pink;
                case 3 :
                    return DrawableIds.dialog_list_selector_espr;
                case 4 :
                    return DrawableIds.dialog_list_selector_mint;
                case 5 :
                    return DrawableIds.dialog_list_selector_karki;
                case 6 :
                    return DrawableIds.dialog_list_selector_candy;
                default :
                    return DrawableIds.dialog_list_selector_grey;
            }
        }
    }

    /**
     * List row selector. The white theme uses list_selector_white2, and an unknown color index
     * falls to the grey selector.
     */
    public static int getListSelectorDrawable() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.list_selector_white2;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.list_selector_blue;
                case 2 :
                    return DrawableIds.list_selector_pink;
                case 3 :
                    return DrawableIds.list_selector_espr;
                case 4 :
                    return DrawableIds.list_selector_mint;
                case 5 :
                    return DrawableIds.list_selector_karky;
                case 6 :
                    return DrawableIds.list_selector_candy;
                default :
                    return DrawableIds.list_selector_grey;
            }
        }
    }

    /**
     * Index order here matches getDialogListSelector and getListSelectorDrawable.
     * getTriangleBackground2 uses another order.
     */
    public static int getTriangleBackground() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.trianglebg_white;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.trianglebg_blue;
                case 2 :
                    return DrawableIds.trianglebg_pink;
                case 3 :
                    return DrawableIds.trianglebg_espr;
                case 4 :
                    return DrawableIds.trianglebg_mint;
                case 5 :
                    return DrawableIds.trianglebg_karki;
                case 6 :
                    return DrawableIds.trianglebg_candy;
                default :
                    return DrawableIds.trianglebg_grey;
            }
        }
    }

    /**
     * Index 1 gives the pink variant here, but the blue variant in getTriangleBackground. The two
     * methods pair different colors with the same index.
     */
    public static int getTriangleBackground2() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return DrawableIds.trianglebg_white2;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return DrawableIds.trianglebg_pink2;
                case 2 :
                    return DrawableIds.trianglebg_blue2;
                case 3 :
                    return DrawableIds.trianglebg_karki2;
                case 4 :
                    return DrawableIds.trianglebg_candy2;
                case 5 :
                    return DrawableIds.trianglebg_espr2;
                case 6 :
                    return DrawableIds.trianglebg_mint2;
                default :
                    return DrawableIds.trianglebg_grey2;
            }
        }
    }

    /**
     * Only two results exist: one for the white theme and one for every other theme. The color
     * index is ignored.
     */
    public static int getBackgroundColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -1052689;
        } else {
            return -15724528;
        }
    }

    /**
     * The white theme returns the value that getBackgroundColor returns for non-white themes. Each
     * color index returns its own fixed color int.
     */
    public static int getThemeBackgroundColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -15724528;
        } else {
            switch (MainActivity.themeFlags & 0xff) {
                case 1 :
                    return -13453595;
                case 2 :
                    return -1745819;
                case 3 :
                    return -1719128;
                case 4 :
                    return -5905179;
                case 5 :
                    return -1711688;
                case 6 :
                    return -1727031;
                default :
                    return -1710619;
            }
        }
    }

    /**
     * Two results only, chosen by the white-theme bits; the color index plays no part.
     */
    public static int getSecondaryTextColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -16711423;
        } else {
            return -1;
        }
    }

    /**
     * Used by showEvaluationDialog and the '#'-marker helpers below. It gives one value for the
     * white theme and one for all others.
     */
    public static int getHighlightColor() {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            return -10075904;
        } else {
            return -11385;
        }
    }

    public static Locale getAppLocale() {
        // bits 16-23 of the theme settings select the language; 0 follows the device
        switch ((MainActivity.themeFlags >> 16) & 0xff) {
            case 1 :
                return Locale.KOREA;
            case 2 :
                return Locale.ENGLISH;
            case 3 :
                return Locale.JAPAN;
            case 4 :
                return Locale.CHINA;
            case 5 :
                return Locale.TAIWAN;
            default :
                // Only the language part of the device locale is tested, and the whole locale,
                // country included, is returned. For example, fr_CA comes back as fr_CA, while any
                // unlisted language falls back to Locale.KOREA.
                Locale locale = Locale.getDefault();
                String language = locale.getLanguage();
                if (Locale.KOREA.getLanguage().equals(language)
                    || Locale.JAPAN.getLanguage().equals(language)
                    || Locale.CHINESE.getLanguage().equals(language)
                    || AppUtils.isSupportedLanguage(language)
                    || "RU".equalsIgnoreCase(language)
                    || "VI".equalsIgnoreCase(language)
                    || "TH".equalsIgnoreCase(language)) {
                    return locale;
                } else {
                    return Locale.KOREA;
                }
        }
    }

    /**
     * Case-insensitive match against a fixed set of twelve two-letter language codes. str must not
     * be null, because equalsIgnoreCase is called on it.
     */
    public static boolean isSupportedLanguage(String str) {
        return str.equalsIgnoreCase(Locale.ENGLISH.getLanguage())
        || str.equalsIgnoreCase("da")
        || str.equalsIgnoreCase("nl")
        || str.equalsIgnoreCase(Locale.FRENCH.getLanguage())
        || str.equalsIgnoreCase(Locale.GERMAN.getLanguage())
        || str.equalsIgnoreCase("fi")
        || str.equalsIgnoreCase("is")
        || str.equalsIgnoreCase("ga")
        || str.equalsIgnoreCase(Locale.ITALIAN.getLanguage())
        || str.equalsIgnoreCase("es")
        || str.equalsIgnoreCase("no")
        || str.equalsIgnoreCase("pt");
    }

    /**
     * Sets the app locale on the activity's Resources configuration and pushes it with
     * updateConfiguration, so strings loaded from these resources afterwards use that locale.
     * applyEdgeToEdgeTheme calls this before choosing a theme.
     */
    public static void applyLocaleToActivity(Activity activity) {
        Locale locale = AppUtils.getAppLocale();
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.setLocale(locale);
        resources.updateConfiguration(config, dm);
    }

    /**
     * The charset name is chosen from the app locale's language. For Chinese the country decides:
     * Locale.CHINA maps to the simplified name, and Locale.TAIWAN or any other zh country to the
     * traditional one. Korean and every unlisted language get CharsetNames.DEFAULT.
     */
    public static String getDefaultCharset() {
        Locale locale = AppUtils.getAppLocale();
        String language = locale.getLanguage();
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            return CharsetNames.JAPANESE;
        } else if ("zh".equals(language)) {
            if (Locale.CHINA.getCountry().equals(locale.getCountry())) {
                return CharsetNames.CHINESE_SIMPLIFIED;
            } else {
                return CharsetNames.CHINESE_TRADITIONAL;
            }
        } else if (AppUtils.isSupportedLanguage(language)) {
            return CharsetNames.WESTERN;
        } else if ("RU".equalsIgnoreCase(language)) {
            return CharsetNames.RUSSIAN;
        } else if ("VI".equalsIgnoreCase(language)) {
            return "WINDOWS-1258";
        } else if ("TH".equalsIgnoreCase(language)) {
            return "WINDOWS-874";
        } else {
            return CharsetNames.DEFAULT;
        }
    }

    /**
     * Exact, case-sensitive comparison; a null argument gives false.
     */
    public static boolean isEpubMime(String str) {
        return "application/epub+zip".equals(str);
    }

    /**
     * Exact, case-sensitive comparison of three archive MIME types; null gives false.
     */
    public static boolean isArchiveMime(String str) {
        return "application/zip".equals(str)
            || "application/x-rar-compressed".equals(str)
            || "application/x-7z-compressed".equals(str);
    }

    /**
     * Expects an extension that is already lowercased and has no dot, as getFileExtension returns
     * it, so "MP3" gives false.
     */
    public static boolean isAudioExtension(String str) {
        return "mp3".equals(str)
            || "ogg".equals(str)
            || "flac".equals(str)
            || "3gp".equals(str);
    }

    /**
     * heic counts only above API level 27. avif is not in this list, although getImageTypeCode
     * recognizes it.
     */
    public static boolean isImageExtension(String str) {
        return "gif".equals(str)
            || "jpg".equals(str)
            || "jpeg".equals(str)
            || "jpe".equals(str)
            || "png".equals(str)
            || "bmp".equals(str)
            || "webp".equals(str)
            || "tif".equals(str)
            || "tiff".equals(str)
            || (Build.VERSION.SDK_INT > 27
                && "heic".equals(str));
    }

    /**
     * Lowercase extensions only; the subtitle formats are grouped with plain text here and in
     * isSameFileKind.
     */
    public static boolean isTextExtension(String str) {
        return "txt".equals(str)
            || "met".equals(str)
            || "csv".equals(str)
            || "smi".equals(str)
            || "srt".equals(str)
            || "sub".equals(str);
    }

    /**
     * Each archive format and its comic-book extension count alike, for example zip and cbz.
     */
    public static boolean isArchiveExtension(String str) {
        return "zip".equals(str)
            || "cbz".equals(str)
            || "rar".equals(str)
            || "cbr".equals(str)
            || "7z".equals(str)
            || "cb7".equals(str);
    }

    /**
     * Takes a file name, not an extension: the extension is extracted and lowercased first, so
     * "Scan.JPEG" gives 10. Codes match getImageMimeCode for the same format, and 99 means unknown
     * or null. tif/tiff (54) has no MIME counterpart, and heic needs API level 28 or above.
     */
    public static int getImageTypeCode(String str) {
        if (str == null) return 99;
        str = AppUtils.getFileExtension(str);
        if ("jpg".equals(str) || "jpeg".equals(str) || "jpe".equals(str)) {
            return 10;
        } else if ("png".equals(str)) {
            return 20;
        } else if ("gif".equals(str)) {
            return 30;
        } else if ("bmp".equals(str)) {
            return 40;
        } else if ("webp".equals(str)) {
            return 50;
        } else if ("tif".equals(str) || "tiff".equals(str)) {
            return 54;
        } else if (Build.VERSION.SDK_INT > 27
                && "heic".equals(str)) {
            return 51;
        } else if ("avif".equals(str)) {
            return 52;
        } else {
            return 99;
        }
    }

    /**
     * The MIME type is lowercased before comparing, so "IMAGE/PNG" gives 20. heic here has no
     * API-level check, unlike getImageTypeCode.
     */
    public static int getImageMimeCode(String str) {
        if (str == null) return 99;
        if ("image/jpeg".equals(str = str.toLowerCase())) {
            return 10;
        } else if ("image/png".equals(str)) {
            return 20;
        } else if ("image/gif".equals(str)) {
            return 30;
        } else if ("image/bmp".equals(str)) {
            return 40;
        } else if ("image/webp".equals(str)) {
            return 50;
        } else if ("image/heic".equals(str)) {
            return 51;
        } else if ("image/avif".equals(str)) {
            return 52;
        } else {
            return 99;
        }
    }

    /**
     * A name without a dot is tested whole, so "png" alone returns true. A name whose only dot is
     * at index 0 keeps that dot, so ".png" returns false.
     */
    public static boolean isImageFileName(String str) {
        return isImageExtension(getFileExtension(str));
    }

    /**
     * Takes an extension, not a file name.
     */
    public static boolean isArchiveOrImage(String str) {
        return isArchiveExtension(str)
            || isImageExtension(str);
    }

    /**
     * Takes an extension; "pdf" must already be lowercase.
     */
    public static boolean isArchiveOrPdf(String str) {
        return isArchiveExtension(str) || "pdf".equals(str);
    }

    /**
     * Takes a lowercase extension. It is true for any of the five groups: text, image, pdf, epub
     * and archive.
     */
    public static boolean isSupportedDocument(String str) {
        return isTextExtension(str)
            || isImageExtension(str)
            || "pdf".equals(str)
            || "epub".equals(str)
            || isArchiveExtension(str);
    }

    /**
     * True only when both extensions fall in the same group, so "jpg" with "png" gives true. Two
     * unknown extensions give false, even when they are equal.
     */
    public static boolean isSameFileKind(String str, String other) {
        return isArchiveExtension(str) && isArchiveExtension(other)
            || isImageExtension(str) && isImageExtension(other)
            || isTextExtension(str) && isTextExtension(other)
            || "pdf".equals(str) && "pdf".equals(other)
            || "epub".equals(str) && "epub".equals(other);
    }

    /**
     * Values 1 to 3 use dedicated strings. Every other value, including 0, negatives and 11 to 13,
     * is the number followed by the th string, for example 4 gives "4" plus that string.
     */
    static String getOrdinalLabel(Context context, int i) {
        if (i == 1) {
            return context.getString(ResourceIds.first);
        } else if (i == 2) {
            return context.getString(ResourceIds.second);
        } else if (i == 3) {
            return context.getString(ResourceIds.third);
        } else {
            return new StringBuilder().append(i).append(context.getString(ResourceIds.th)).toString();
        }
    }

    /**
     * Each "=XY" becomes one byte from its two hex digits, and every other char is written as its
     * low 8 bits. For example, "a=3Db" gives the bytes 0x61, 0x3D and 0x62. An "=" without two
     * following chars runs past the array and yields null, and null input also yields null.
     */
    private static final byte[] decodeQuotedBytes(String str) {
        if (str == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char[] q = str.toCharArray();
        for (int i = 0; i < q.length; i++) {
            char c = q[i];
            if (c == '=') {
                try {
                    out.write((char) ((Character.digit(q[++i], 16) << 4)
                        + Character.digit(q[++i], 16)));
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /**
     * The bytes are turned into a string in the named encoding. An unknown encoding name throws
     * UnsupportedEncodingException, and a truncated escape returns null.
     */
    public static String decodeQuotedPrintable(String quoted, String encoding)
            throws UnsupportedEncodingException {
        byte[] q = AppUtils.decodeQuotedBytes(quoted);
        if (q != null) {
            return new String(q, encoding);
        } else {
            return null;
        }
    }

    /**
     * Handles one MIME encoded word of the form "=?charset?B?payload?=" or the Q form. Splitting
     * on '?' leaves the charset at index 1, the mode letter at 2 and the payload at 3. Text that
     * does not start with "=?" is returned unchanged, and the mode letter is matched
     * case-sensitively, so "b" or "q" gives null.
     */
    public static String decodeMimeWord(String mimeEncoded)
            throws UnsupportedEncodingException {
        if (!mimeEncoded.startsWith("=?")) return mimeEncoded;
        String[] mime = mimeEncoded.split("[?]");
        if (mime[2].equals("B")) {
            return new String(Base64.decode(mime[3], Base64.DEFAULT), mime[1]);
        } else if (mime[2].equals("Q")) {
            return AppUtils.decodeQuotedPrintable(mime[3], mime[1]);
        } else return null;
    }

    /**
     * A pair of '#' in est_desc marks one bold, highlighted run; after the markers are removed,
     * the end index is shifted back by one for the first removed marker. For example, "ab#cd#ef"
     * gives n 2 and n2 4, which spans "cd" in "abcdef". A '#' at index 0 is not treated as a
     * marker, so the text is used as is. With b true, one button closes the activity; with b
     * false, a three-choice prompt leaves the activity running.
     */
    static void showEvaluationDialog(final Activity activity, boolean b) {
        final String txt = activity.getString(ResourceIds.est_desc);
        SpannableString txt2;
        int n = txt.indexOf('#');
        if (n > 0) {
            int n2 = txt.indexOf('#', n + 1) - 1;
            SpannableString sstr = new SpannableString(txt.replace("#", ""));
            sstr.setSpan(new StyleSpan(Typeface.BOLD), n, n2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), n, n2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            txt2 = sstr;
        } else txt2 = new SpannableString(txt);
        if (b) {
            final MessageDialog dlg = new MessageDialog(activity,
                activity.getString(ResourceIds.est),
                txt2,
                activity.getString(ResourceIds.ook),
                false, false) {

                @Override
                public void onDismissed() {
                    BackupUtils.clearUnusedCache(activity, null, null);
                    StringMapCache.clearCache();
                    activity.finish();
                }

                @Override
                public void onConfirmed() {
                    // estimated is set and saved before the store is opened, so
                    // shouldShowEvaluation stays false on later runs even when openStorePage only
                    // shows its toast.
                    MainActivity.estimated = true;
                    MainActivity.savePreferences(activity);
                    AppUtils.openStorePage(activity);
                    BackupUtils.clearUnusedCache(activity, null, null);
                    StringMapCache.clearCache();
                    activity.finish();
                }

            };
            dlg.resizeDialog();
        } else {
            final PromptDialog promptDialog = new PromptDialog(activity,
                activity.getString(ResourceIds.est),
                txt2,
                activity.getString(ResourceIds.est_close),
                activity.getString(ResourceIds.never),
                activity.getString(ResourceIds.later),
                false, false) {
                @Override
                public void onConfirmed() {
                    MainActivity.estimated = true;
                    MainActivity.savePreferences(activity);
                    AppUtils.openStorePage(activity);
                }

                // Only confirm and decline set estimated. Leaving the prompt any other way keeps
                // the dialog due again at the next run count that is a multiple of 40.
                @Override
                public void onDeclined() {
                    MainActivity.estimated = true;
                    MainActivity.savePreferences(activity);
                }
            };
            promptDialog.widenButton();
            promptDialog.resizeDialog();
        }
    }

    /**
     * Checks and shows in one step and returns whether the prompt appeared, so the caller can hold
     * back its own flow.
     */
    public static boolean showEvaluationIfDue(Activity activity) {
        boolean should = AppUtils.shouldShowEvaluation();
        if (should) {
            AppUtils.showEvaluationDialog(activity, false);
        }
        return should;
    }

    /**
     * Builds an untitled, non-cancelable dialog from a layout resource. In fullscreenMode 2 the
     * window is non-focusable during creation and copies the activity's system UI visibility, and
     * focusability is cleared only after show(), so the dialog takes over the activity's system
     * bar state. Nothing is shown while the activity is finishing, and any Throwable from show()
     * is swallowed, in which case the listener never runs.
     */
    public static void showLayoutDialog(final Activity activity,
            DialogInterface.OnShowListener listener, int layoutId) {
        Dialog dialog = new Dialog(activity, 0) {
            @Override
            public void onCreate(Bundle sis) {
                super.onCreate(sis);
                if (MainActivity.fullscreenMode == 2) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    getWindow().getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(false);
        if (listener != null) {
            dialog.setOnShowListener(listener);
        }
        if (activity.isFinishing()) return;
        try {
            if (MainActivity.fullscreenMode == 2) {
                dialog.show();
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                dialog.show();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * The waiting dialog cannot be cancelled with the back key, so the code started from the
     * listener has to dismiss it.
     */
    public static void showWaitingDialog(final Activity activity,
            DialogInterface.OnShowListener dlgListener) {
        AppUtils.showLayoutDialog(activity, dlgListener,
            LayoutIds.waiting);
    }

    /**
     * Both the confirm and the dismiss handler copy the dialog's show-again state into
     * MainActivity.isActive. Confirm also opens the ad-free store page.
     */
    static void showPurchaseDialog(final Activity activity) {
        final MessageDialog dlg = new MessageDialog(activity,
            activity.getString(ResourceIds.ad),
            activity.getString(ResourceIds.buyarar),
            null, false, true, true, null, false) {

            @Override
            public void onDismissed() {
                MainActivity.isActive = this.isShowAgainUnchecked();
            }

            @Override
            public void onConfirmed() {
                MainActivity.isActive = this.isShowAgainUnchecked();
                AppUtils.openAdFreeStorePage(activity);
            }

        };
        dlg.resizeDialog();
    }

    /**
     * Starts LockScreenActivity for result with request code 100, which the caller's
     * onActivityResult receives. The extras are setting 0, the current display rotation as
     * "orient" and the caller's class name.
     */
    static void startLockScreen(Activity activity) {
        Intent intent = new Intent(activity, LockScreenActivity.class);
        intent.putExtra("setting", 0);
        intent.putExtra("orient",
            activity.getWindowManager().getDefaultDisplay().getRotation());
        intent.putExtra("class", activity.getClass().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Both separator kinds become '$', so the result is a single path segment, for example
     * "/books/a.txt" becomes "$books$a.txt".
     */
    public static String sanitizeFileName(String filePath) {
        return filePath.replace('/', '$').replace('\\', '$');
    }

    /**
     * Returns the lowercased text after the last dot; null gives "". A name without a dot, or
     * whose only dot is at index 0, comes back whole but lowercased, for example "Book.TXT" gives
     * "txt", "README" gives "readme" and ".nomedia" stays ".nomedia".
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) return "";
        int n;
        if ((n = fileName.lastIndexOf('.')) > 0) {
            fileName = fileName.substring(n + 1);
        }
        return fileName.toLowerCase();
    }

    /**
     * Resolves attr against the context's current theme, following references, and returns the raw
     * data field of the result.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Tests a single UTF-16 char against fixed ranges, so a supplementary ideograph arrives as
     * surrogate halves, which fall outside every range and give false. nonSupplement only matters
     * inside the hiragana and katakana blocks; everywhere else it changes nothing.
     */
    static final boolean isCjkChar(char c, boolean nonSupplement) {
        // CJK Radicals Supplement to Ideographic Description Characters
        if (c >= '\u2E80' && c <= '\u2FFF') {
            return true;
        }

        // Ideographic space
        if (c == '\u3000') {
            return true;
        }

        // Hiragana; nonSupplement false: without small kana and sound marks
        if (c >= '\u3040' && c <= '\u309F') {
            if (nonSupplement) {
                return true;
            } else {
                switch (c) {
                    case '\u3041' :
                    case '\u3043' :
                    case '\u3045' :
                    case '\u3047' :
                    case '\u3049' :
                    case '\u3063' :
                    case '\u3083' :
                    case '\u3085' :
                    case '\u3087' :
                    case '\u308E' :
                    case '\u3095' :
                    case '\u3096' :

                    case '\u309B' :
                    case '\u309C' :
                    case '\u309D' :
                    case '\u309E' :
                        return false;
                    default :
                        break;
                }
                return true;
            }
        }

        // Katakana; nonSupplement false: without small kana and symbols
        if (c >= '\u30A0' && c <= '\u30FF') {
            if (nonSupplement) {
                return true;
            } else {
                switch (c) {
                    case '\u30A0' :
                    case '\u30A1' :
                    case '\u30A3' :
                    case '\u30A5' :
                    case '\u30A7' :
                    case '\u30A9' :
                    case '\u30C3' :
                    case '\u30E3' :
                    case '\u30E5' :
                    case '\u30E7' :
                    case '\u30EE' :
                    case '\u30F5' :
                    case '\u30F6' :

                    case '\u30FB' :
                    case '\u30FC' :
                    case '\u30FD' :
                    case '\u30FE' :
                        return false;
                    default :
                        break;
                }
                return true;
            }
        }

        // CJK Ext A
        if (c >= '\u3400' && c <= '\u4DB5') {
            return true;
        }
        // CJK Ideogram
        if (c >= '\u4E00' && c <= '\u9FBB') {
            return true;
        }
        // CJK Compatibility Ideogram
        if (c >= '\uF900' && c <= '\uFAD9') {
            return true;
        }
        // Yi
        if (c >= '\uA000' && c <= '\uA48F') {
            return true;
        }
        // Yi Radicals
        if (c >= '\uA490' && c <= '\uA4CF') {
            return true;
        }
        // Small form variants
        if (c >= '\uFE62' && c <= '\uFE66') {
            return true;
        }
        // Fullwidth digits
        return c >= '\uFF10' && c <= '\uFF19';
    }

    /**
     * Creates the per-document cache folder when it is missing. It then returns a child whose name
     * sanitizeFileName has flattened, so separators in fileName do not create subfolders.
     */
    static File getCacheFile(File path, String fileName, Context context) {
        File cacheDir = AppUtils.getCacheDirFor(path, context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, AppUtils.sanitizeFileName(fileName));
    }

    /**
     * Same as getCacheFile, but keyed by the path string as given rather than by an absolute path.
     * The two agree only when path is already absolute.
     */
    public static File getCacheFileForPath(String path, String fileName, Context context) {
        File cacheDir = AppUtils.getCacheDirForPath(path, context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, AppUtils.sanitizeFileName(fileName));
    }

    /**
     * The folder name is "." plus the absolute path with separators turned into '$'. For example,
     * "/books/a.zip" maps to ".$books$a.zip" under the cache directory.
     */
    static File getCacheDirFor(File path, Context context) {
        return new File(context.getCacheDir(),
            "." + path.getAbsolutePath().replace(File.separatorChar, '$'));
    }

    public static File getCacheDirForPath(String path, Context context) {
        return new File(context.getCacheDir(),
            "." + path.replace(File.separatorChar, '$'));
    }

    /**
     * Synchronized on the AppUtils class, so calls through this method never delete folders at the
     * same time. It returns false when the folder does not exist.
     */
    static synchronized boolean deleteCacheFor(File path, Context context) {
        File folder = getCacheDirFor(path, context);
        if (folder.exists()) return deleteRecursively(folder);
        else return false;
    }

    /**
     * Deletes depth-first; the &= does not short-circuit, so every child is attempted even after
     * one fails. A path that does not exist returns false.
     */
    public static boolean deleteRecursively(File folder) {
        boolean result = true;
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File elem : files) {
                    result &= deleteRecursively(elem);
                }
            }
            // The directory itself is deleted only when all its children were
            return result && folder.delete();
        } else {
            return folder.delete();
        }
    }

    /**
     * Option bit 0x10000 turns vibration off. The vibrator service is fetched once, from the
     * context of the first call, and reused; each call vibrates for 50 ms.
     */
    public static void vibrateShort(Context applicationContext) {
        if ((MainActivity.optionFlags & 0x10000) != 0) return;
        if (AppUtils.vibrator == null) {
            AppUtils.vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        AppUtils.vibrator.vibrate(50L);
    }

    /**
     * UsbStorageHelper.deletePath returns a map from File to Boolean. For every entry that is
     * true, both bookmark keys are removed, the cache folder is deleted and the ReadCache mark is
     * cleared. The return value is path's own entry, false when absent, and an empty map skips the
     * preference work entirely.
     */
    static synchronized boolean removeBookmarksFor(File path, Activity activity) {
        HashMap changes = new UsbStorageHelper(activity).deletePath(path);
        if (changes.size() > 0) {
            Boolean wasBm = (Boolean) changes.get(path);
            boolean wasBookmarked = wasBm != null && wasBm;

            SharedPreferences sPrefs = activity.getSharedPreferences(
                "guelga-pref", 0);
            SharedPreferences.Editor prefEdit = sPrefs.edit();
            for (File f : (Set<File>) changes.keySet()) {
                if ((Boolean) changes.get(f)) {
                    String nameStr = f.getAbsolutePath();
                    prefEdit.remove("bm-img-" + nameStr);
                    prefEdit.remove("bm-txt-" + nameStr);
                    AppUtils.deleteCacheFor(f, activity);
                    ReadCache.unmark(f.getAbsolutePath(), true);
                }
            }
            // apply() updates the in-memory preferences at once, so migrateBookmarks on the same
            // SharedPreferences object already sees the removed keys.
            prefEdit.apply();

            MainActivity.migrateBookmarks(sPrefs, false, activity);
            return wasBookmarked;
        } else {
            return false;
        }
    }

    /**
     * Same cleanup as for one true entry in removeBookmarksFor, but done for path without asking
     * UsbStorageHelper. apply() again comes before migrateBookmarks, so the migration reads the
     * updated values.
     */
    static void deleteFileAndBookmarks(File path, Context context) {
        SharedPreferences sPrefs = context.getSharedPreferences("guelga-pref", 0);
        SharedPreferences.Editor prefEdit = sPrefs.edit();
        String nameStr = path.getAbsolutePath();
        prefEdit.remove("bm-img-" + nameStr);
        prefEdit.remove("bm-txt-" + nameStr);
        AppUtils.deleteCacheFor(path, context);
        prefEdit.apply();
        ReadCache.unmark(path.getAbsolutePath(), true);

        MainActivity.migrateBookmarks(sPrefs, false, context);
    }

    /**
     * deletePath results for all files are merged into one map and looked up there. The returned
     * list holds the input files whose merged entry is true, in input order. Cleanup then runs
     * once over all true entries with a single apply().
     */
    static synchronized List filterBookmarkedFiles(List uriList,
            Activity activity) {
        UsbStorageHelper deleter = new UsbStorageHelper(activity);
        HashMap changes = new HashMap();
        List bookmarkedList = new ArrayList();
        for (File f : (List<File>) uriList) {
            changes.putAll(deleter.deletePath(f));
            Boolean isBm = (Boolean) changes.get(f);
            if (isBm != null && isBm.booleanValue()) {
                bookmarkedList.add(f);
            }
        }

        if (changes.size() > 0) {
            SharedPreferences sPrefs = activity.getSharedPreferences("guelga-pref",
                0);
            SharedPreferences.Editor prefEdit = sPrefs.edit();
            for (File f : (Set<File>) changes.keySet()) {
                if ((Boolean) changes.get(f)) {
                    String nameStr = f.getAbsolutePath();
                    prefEdit.remove("bm-img-" + nameStr);
                    prefEdit.remove("bm-txt-" + nameStr);
                    AppUtils.deleteCacheFor(f, activity);
                    ReadCache.unmark(f.getAbsolutePath(), true);
                }
            }
            prefEdit.apply();

            MainActivity.migrateBookmarks(sPrefs, false, activity);
        }
        return bookmarkedList;
    }

    /**
     * The slash key always shows the notice; arrow and page keys show it only while
     * MainActivity.keyboard is 0. Confirming sets keyboard to 1 and saves it, so from then on only
     * the slash key triggers the dialog. A true return means the dialog was shown and the caller
     * can consume the key.
     */
    static synchronized boolean handleKeyboardNotice(final Activity activity,
            KeyEvent keyEvent, int msgId) {
        int kc = keyEvent.getKeyCode();
        if (kc == KeyEvent.KEYCODE_SLASH
            || (MainActivity.keyboard == 0
                && (kc == KeyEvent.KEYCODE_DPAD_LEFT
                    || kc == KeyEvent.KEYCODE_DPAD_UP
                    || kc == KeyEvent.KEYCODE_PAGE_UP
                    || kc == KeyEvent.KEYCODE_DPAD_RIGHT
                    || kc == KeyEvent.KEYCODE_DPAD_DOWN
                    || kc == KeyEvent.KEYCODE_PAGE_DOWN))) {
            MessageDialog dlg = new MessageDialog(activity,
                activity.getString(ResourceIds.keyboardinit),
                activity.getString(msgId),
                activity.getString(ResourceIds.ook),
                false, false, false, null, false) {

                @Override
                public void onConfirmed() {
                    MainActivity.keyboard = 1;
                    MainActivity.savePreferences(activity);
                }

            };
            dlg.resizeDialog();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs action on the next global layout pass, when view sizes are known, then removes the
     * listener, so later layout passes do not run it again.
     */
    public static void runOnLayout(final View view, final Runnable action) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                action.run();
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });
    }

    /**
     * The preference holds a tab-separated list. Every item equal to oldValue is replaced and the
     * list is written back; a missing key leaves the preferences untouched.
     */
    static void updatePreferenceListValues(SharedPreferences prefs,
            String listName,
            String oldValue, String newValue) {
        String[] pref = null;
        SharedPreferences.Editor prefEdit;
        String lastStudied = prefs.getString(listName, null);
        if (lastStudied == null) {
            return;
        } else {
            prefEdit = prefs.edit();
            pref = lastStudied.split("\t");
        }
        String modifiedList = replaceListItem(pref, oldValue, newValue);
        if (modifiedList != null) {
            prefEdit.putString(listName, modifiedList);
            prefEdit.apply();
        }
    }

    /**
     * Tabs inside items become spaces, so each item stays one field when the list is split again.
     * For example, a, b, a with a replaced by c gives c, b and c joined by tabs. Null is returned
     * only for an empty array.
     */
    static String replaceListItem(String[] pref, String oldValue, String newValue) {
        ArrayList modifiedList = new ArrayList();
        for (String elem : pref) {
            if (elem.equals(oldValue)) {
                modifiedList.add(newValue);
            } else {
                modifiedList.add(elem);
            }
        }
        if (modifiedList.size() > 0) {
            StringBuilder sb1 = new StringBuilder();
            for (String elem : (ArrayList<String>) modifiedList) {
                sb1.append('\t');
                sb1.append(elem.replace('\t', ' '));
            }
            return sb1.substring(1);
        } else {
            return null;
        }
    }

    /**
     * When removing value leaves the list empty, the key is removed instead of being stored as an
     * empty string.
     */
    static void removePreferenceListValue(SharedPreferences prefs, String listName, String value) {
        String stored = prefs.getString(listName, null);
        if (stored != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            String modifiedList = updateRecentList(stored.split("\t"), value, false);
            if (modifiedList == null) {
                prefEdit.remove(listName);
            } else {
                prefEdit.putString(listName, modifiedList);
            }
            prefEdit.apply();
        }
    }

    /**
     * Only the first occurrence of item is removed. With addToFront, item goes to index 0, and one
     * element at index maxRecentCount() is dropped if the list became longer. With a maximum of 3,
     * adding d to a, b, c gives d, a, b, and re-adding b to a, b, c gives b, a, c. An empty result
     * gives null.
     */
    static String updateRecentList(String[] items, String item, boolean addToFront) {
        ArrayList<String> list = new ArrayList<>();
        for (String elem : items) {
            list.add(elem);
        }
        list.remove(item);
        if (addToFront) {
            list.add(0, item);
            if (list.size() > ImageViewActivity.maxRecentCount()) {
                list.remove(ImageViewActivity.maxRecentCount());
            }
        }
        if (list.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String elem : list) {
                builder.append('\t');
                builder.append(elem.replace('\t', ' '));
            }
            return builder.substring(1);
        }
        return null;
    }

    /**
     * An interruption is swallowed, so the caller cannot tell that the sleep was cut short.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {}
    }

    /**
     * Maps the system brightness setting from 10..255 onto 0..1 with a floor of 0.004. For
     * example, 128 gives 118/245, about 0.48, and any value at or below 10 gives 0.004. A missing
     * setting also gives 0.004.
     */
    static float getScreenBrightness(Window window) {
        try {
            int current = Settings.System.getInt(window.getContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
            return Math.max(0.004f, (Math.max(10, current) - 10) / 245f);
        } catch (Settings.SettingNotFoundException e) {
            return 0.004f;
        }
    }

    /**
     * Auto sets screenBrightness to -1, which hands control back to the system, and returns the
     * system value in percent, for example 128 gives 48. Manual sets the percent over 100 with a
     * floor of 0.004, so 0 does not blank the screen, and returns the given percent unchanged.
     */
    public static int setWindowBrightness(Window window, int brightness, boolean auto) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (auto) {
            layoutParams.screenBrightness = -1;
            window.setAttributes(layoutParams);
            return (int)(AppUtils.getScreenBrightness(window) * 100f);
        }
        layoutParams.screenBrightness = Math.max(0.004f, brightness / 100f);
        window.setAttributes(layoutParams);
        return brightness;
    }

    /**
     * Takes the low byte as a percent and caps it at 0.2, so 50 gives 0.2 and 10 gives 0.1. No
     * floor applies here, so 0 gives 0.
     */
    public static void setLimitedBrightness(Window window, int brightness) {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = Math.min(
            (brightness & 0xff) / 100f, 0.2f);
        window.setAttributes(layoutParams);
    }

    /**
     * For example, 0x032 sets 50 percent manually, while 0x132 switches to automatic brightness
     * and returns the system level instead.
     */
    public static int applyBrightnessValue(Window window, int brightnessValue) {
        // low byte is the brightness in percent, 0x100 selects automatic brightness
        return AppUtils.setWindowBrightness(window, brightnessValue & 0xff,
            (brightnessValue & 0x100) != 0);
    }

    /**
     * Order: the locale is applied first, then inset handling on API 35 and up, then setTheme.
     * setTheme only affects views inflated afterwards, so this belongs before the content view is
     * set. The white theme returns early and so skips applyNavigationBarColor.
     */
    public static void applyEdgeToEdgeTheme(final Activity activity,
            final boolean transparent) {
        AppUtils.applyLocaleToActivity(activity);
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(),
                new OnApplyWindowInsetsListener() {

                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Only the status-bar insets are read, and they pad all four sides of the
                    // decor view. Returning CONSUMED keeps the insets from reaching child views.
                    Insets statusBars = insets
                        .getInsets(WindowInsetsCompat.Type.statusBars());
                    // Apply the insets as padding
                    if (transparent) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                    } else if ((MainActivity.themeFlags & 0xff00) != 256
                            && (MainActivity.recentFileFlags & 0x80) != 0) {
                        // Dark themes with bit 0x80 of recentFileFlags get opaque black. This
                        // matches the navigation bar color that applyNavigationBarColor sets under
                        // the same bit.
                        v.setBackgroundColor(0xFF000000);
                    } else {
                        // Rebuilt only when missing or when the status-bar height changed. Layer
                        // 1, the fixed color, starts below the top inset, so layer 0 shows only in
                        // the status-bar strip.
                        if (insetBackground == null || insetBackground.getLayerInsetTop(1) != statusBars.top) {
                            ShapeDrawable bgTop = new ShapeDrawable(new RectShape());
                            bgTop.getPaint().setColor(-1052689);
                            Drawable[] layers = new Drawable[] { new ShapeDrawable(new RectShape()), bgTop };
                            insetBackground = new LayerDrawable(layers);
                            insetBackground.setLayerInsetTop(0, 0);
                            insetBackground.setLayerInsetLeft(0, 0);
                            insetBackground.setLayerInsetTop(1, statusBars.top);
                            insetBackground.setLayerInsetLeft(1, 0);
                        }
                        v.setBackground(insetBackground);
                    }

                    v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }
        int theme;
        if (transparent) {
            if ((MainActivity.themeFlags & 0xff00) == 256) {
                activity.setTheme(StyleIds.mygeulga_Transparent_NoTitleBar_White);
                return;
            } else {
                // Same index numbering as the other theme lookups; index 2 selects the Red style.
                switch (MainActivity.themeFlags & 0xff) {
                    case 1:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar;
                        break;
                    case 2:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Transparent_NoTitleBar_Grey;
                        break;
                }
            }
        } else {
            if ((MainActivity.themeFlags & 0xff00) == 256) {
                activity.setTheme(StyleIds.mygeulga_Theme_NoTitleBar_White);
                return;
            } else {
                switch (MainActivity.themeFlags & 0xff) {
                    case 1:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar;
                        break;
                    case 2:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Red;
                        break;
                    case 3:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Espr;
                        break;
                    case 4:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Mint;
                        break;
                    case 5:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Karki;
                        break;
                    case 6:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Candy;
                        break;
                    default:
                        theme = StyleIds.mygeulga_Theme_NoTitleBar_Grey;
                        break;
                }
            }
        }

        activity.setTheme(theme);
        applyNavigationBarColor(activity);
    }

    /**
     * Physical inches per axis are pixels divided by dpi, and the diagonal is rounded. For
     * example, 1080x1920 at 440 dpi gives about 2.45 and 4.36 inches and a diagonal of 5.007, so
     * 5.
     */
    public static int getScreenDiagonalInches(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float xInches = (float) displayMetrics.widthPixels / displayMetrics.xdpi;
        float yInches = (float) displayMetrics.heightPixels / displayMetrics.ydpi;
        int diagonalInches = (int) Math.round(Math.sqrt(xInches * xInches + yInches * yInches));
        return diagonalInches;
    }

    /**
     * Same calculation, but truncated to one decimal through the int cast: 5.007 gives 5.0 and
     * 6.99 gives 6.9.
     */
    public static float getScreenDiagonalFloat(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float xInches = (float) displayMetrics.widthPixels / displayMetrics.xdpi;
        float yInches = (float) displayMetrics.heightPixels / displayMetrics.ydpi;
        float diagonalInches = (int) (Math.sqrt(xInches * xInches + yInches * yInches) * 10) / 10.0f;
        return diagonalInches;
    }

    /**
     * Pixels divided by density and truncated; for example, 1920 px at density 2.75 gives 698 dp.
     */
    public static int getScreenHeightDp(Display display) {
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return (int) (dm.heightPixels / dm.density);
    }

    /**
     * Tries the store app's own URI first, then the web page of the same listing. If neither can
     * be handled, a toast shows est_error instead of an exception reaching the caller.
     */
    static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=neo.maru"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/apps/details?id=neo.maru"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(context, ResourceIds.est_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true for every SDK level above 28. On older levels, only the listed model prefixes
     * of two manufacturers match, checked against the uppercased MODEL and MANUFACTURER.
     */
    public static boolean needsLegacyWorkaround() {
        if (Build.VERSION.SDK_INT > 28) return true;
        String model = Build.MODEL.toUpperCase();
        String vendor = Build.MANUFACTURER.toUpperCase();
        return (vendor.equals("SAMSUNG") && (AppUtils.startsWithDigitAfterPrefix("SM-G95", model)
                || AppUtils.startsWithDigitAfterPrefix("SM-N95", model)
                || AppUtils.startsWithDigitAfterPrefix("SM-G96", model)
                || AppUtils.startsWithDigitAfterPrefix("SM-N96", model)
                || AppUtils.startsWithDigitAfterPrefix("SM-G97", model)
                || model.startsWith("SM-F900")
                || model.startsWith("SM-A805")))
            || (vendor.equals("LGE") && (model.startsWith("LGM-V300")
                || model.startsWith("LM-V409")
                || model.startsWith("LM-V500")
                || model.startsWith("LGM-G600")
                || model.startsWith("LM-G710")
                || model.startsWith("LM-G820"))
            );
    }

    /**
     * Requires a digit right after the prefix: "SM-G95" accepts "SM-G950F" but rejects "SM-G95"
     * alone and "SM-G95X".
     */
    static boolean startsWithDigitAfterPrefix(String prefix, String s) {
        return s.startsWith(prefix)
            && s.length() > prefix.length()
            && s.charAt(prefix.length()) >= '0'
            && s.charAt(prefix.length()) <= '9';
    }

    /**
     * Lazily filled shared instances: vibrator by vibrateShort and executor by runInBackground.
     * density is filled by dpToPx, where 0 means not yet read.
     */
    static Vibrator vibrator;
    static ThreadPoolExecutor executor;
    static float density;

    /**
     * The density read on the first call is reused afterwards, and adding 0.5 rounds positive
     * results half up. For example, 10 dp at density 2.75 is 27.5, which becomes 28.
     */
    public static int dpToPx(Context context, float dp) {
        if (AppUtils.density == 0f) {
            AppUtils.density = context.getResources().getDisplayMetrics().density;
        }
        return (int)(dp * AppUtils.density + 0.5f);
    }

    /**
     * Treats the value as sp, so the user's font scale from the display metrics applies, and
     * truncates the result.
     */
    public static int dpToSp(Context context, float dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            dp,
            context.getResources().getDisplayMetrics());
    }

    /**
     * Null is ignored, and any exception from dismiss() is discarded.
     */
    public static void dismissQuietly(DialogInterface dialog) {
        if (dialog != null)
        try {
            dialog.dismiss();
        } catch (Exception ex) {
        }
    }

    /**
     * The executor is built on first use with PathUtil.createExecutor(5, 10, 10) and then shared
     * by all callers. Because tasks are submitted, an exception from a runnable is held in the
     * returned Future, which is not kept.
     */
    public static void runInBackground(Runnable runnable, Activity activity) {
        if (AppUtils.executor == null) {
            AppUtils.executor = PathUtil.createExecutor(
                5, 10, 10);
        }
        AppUtils.executor.submit(runnable);
    }

    /**
     * The task starts on a new thread only once the waiting dialog is showing, and the dialog is
     * dismissed in finally whether the task returns or throws; exceptions are discarded. If the
     * activity is finishing or show() fails, the listener never fires and the task never runs.
     */
    public static void runWithWaitingDialog(final Activity activity,
            final Runnable task) {
        AppUtils.showLayoutDialog(activity,
            new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Thread bgTask = new Thread() {
                        @Override
                        public void run() {
                            try {
                                task.run();
                            } catch (Exception ex) {
                            } finally {
                                AppUtils.dismissQuietly(dialog);
                            }
                        }
                    };
                    bgTask.start();
                }
            }, LayoutIds.waiting);
    }

    /**
     * Sleeps for delayMillis on a new thread, then runs the task there. An Exception from the task
     * is reported through sendErrorReport on the UI thread when activity is not null; Errors are
     * not caught.
     */
    public static void runWithDelayAndReport(
            final Runnable task, final Activity activity,
            final int delayMillis) {
        Thread bgTask = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception ex) {
                }
                try {
                    task.run();
                } catch (final Exception ex) {
                    if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.sendErrorReport(activity,
                                AppUtils.stackTraceToString(ex),
                                ResourceIds.errormail_title);
                        }
                    });
                }
            }
        };
        bgTask.start();
    }

    /**
     * The whole printed stack trace, including any causes, ends up in one string.
     */
    public static String stackTraceToString(Throwable exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * background runs on an AsyncTask worker thread and proc runs on the UI thread afterwards. An
     * Exception in background is caught and 0 is still returned, so proc runs even after a
     * failure, while the error report is posted on its own.
     */
    public static void runAsyncTask(
            final Runnable background,
            final Runnable proc, final Activity activity) {
            AsyncTask< Integer, Void, Integer > task = new AsyncTask< Integer, Void, Integer >() {
                @Override
                public Integer doInBackground(Integer ...params) {
                    try {
                        background.run();
                    } catch (final Exception ex) {
                        if (activity != null)
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sendErrorReport(activity,
                                    AppUtils.stackTraceToString(ex),
                                    ResourceIds.errormail_title);
                            }
                        });
                    }
                    return 0;
                }
                @Override
                public void onPostExecute(Integer result) {
                    proc.run();
                }
            };

            task.execute(0);
    }

    /**
     * Ids 1 to 3 pick the colored icons, and any other id gives the plain one. The white-theme
     * bits choose between the two icon sets.
     */
    public static int getBookmarkIcon(int imageId) {
        if ((MainActivity.themeFlags & 0xff00) == 256) {
            if (imageId == 1) return DrawableIds.bookmarkwhite_r;
            else if (imageId == 2) return DrawableIds.bookmarkwhite_g;
            else if (imageId == 3) return DrawableIds.bookmarkwhite_b;
            else return DrawableIds.bookmark2white;
        } else {
            if (imageId == 1) return DrawableIds.bookmark_r;
            else if (imageId == 2) return DrawableIds.bookmark_g;
            else if (imageId == 3) return DrawableIds.bookmark_b;
            else return DrawableIds.bookmark2;
        }
    }

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Sizes up to and including 1024 print as bytes, so 1024 gives "1024B". Above that, the unit
     * is the floor of log base 1024: a whole number shorter than four chars gains ".0", and four
     * or more digits before the point drop the fraction. For example, 1500 gives 1.5KB, 2048 gives
     * 2.0KB, and 1048000 is 1023.4375, formatted "1,023.4" and cut to 1,023KB.
     */
    public static String formatFileSize(long length) {
        if (length <= 1024) return String.valueOf(length) + "B";
        String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(length)/Math.log10(1024));
        String formatted =
            new DecimalFormat("#,##0.#").format(length/Math.pow(1024, digitGroups));
        int loc = formatted.indexOf('.');
        if (loc < 0) {
            if (formatted.length() < 4) {
                formatted += ".0" + units[digitGroups];
            } else {
                formatted += units[digitGroups];
            }
        } else if (loc > 3) {
            formatted = formatted.substring(0, loc) + units[digitGroups];
        } else {
            formatted += units[digitGroups];
        }
        return formatted;
    }

    /**
     * Loops until exactly byteCount bytes have been stored from offset on, retrying short reads.
     * End of stream before that throws IOException, and a zero count returns before any null
     * check.
     */
    public static void readFully(InputStream in, byte[] dst, int offset, int byteCount) throws IOException {
        if (byteCount == 0) {
            return;
        } else if (in == null) {
            throw new NullPointerException("in == null");
        }
        if (dst == null) {
            throw new NullPointerException("dst == null");
        }
        while (byteCount > 0) {
            int result = in.read(dst, offset, byteCount);
            if (result < 0) {
                throw new IOException();
            } else {
                offset += result;
                byteCount -= result;
            }
        }
    }

    /**
     * Same two-step open with a toast fallback as openStorePage, for a different store listing.
     */
    static void openAdFreeStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=noad.dorvitra"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=noad.dorvitra"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex2) {
                Toast.makeText(activity, ResourceIds.est_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes from fileList every entry that matches any file in visibleBookmarks.
     */
    static void removeFilesFromList(List fileList, List visibleBookmarks) {
        for (File f : (List<File>)visibleBookmarks) {
            AppUtils.removeFileFromList(fileList, f);
        }
    }

    /**
     * Elements must be FileEntry. Every match is removed through the iterator, which is safe
     * during iteration, and entries whose get() is null are kept.
     */
    static void removeFileFromList(List fileList, File f) {
        Iterator itr = fileList.iterator();
        File file;
        while (itr.hasNext()) {
            file = ((FileEntry) itr.next()).get();
            if (file != null && file.equals(f)) {
                itr.remove();
            }
        }
    }

    /**
     * Items are separated by a newline with none at the end; a null or empty list gives "".
     */
    public static String joinLines(List list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder linesBuf = new StringBuilder();
        for (String line : (List<String>) list) {
            linesBuf.append('\n');
            linesBuf.append(line);
        }
        return linesBuf.substring(1);
    }

    /**
     * Only the low byte counts, padded to two lowercase hex digits: 5 gives "05", and both 255 and
     * -1 give "ff".
     */
    public static String toHexByte(int intValue) {
        if ((intValue & 0xFF) < 0x10) {
            return "0" + Integer.toHexString(intValue & 0xFF);
        } else {
            return Integer.toHexString(intValue & 0xFF);
        }
    }

    /**
     * Decodes with the shared RGB_565 options, two bytes per pixel and no alpha. The raw stream is
     * closed whether decoding succeeds or throws.
     */
    static Bitmap decodeRawBitmap(Resources resources, int id) {
        InputStream inputStream = resources.openRawResource(id);
        try {
            return BitmapFactory.decodeStream(inputStream, null, AppUtils.decodeOptions);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {}
        }
    }

    /**
     * One mutable options object shared by all callers, so any change to it affects every later
     * decodeRawBitmap call.
     */
    static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        AppUtils.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Falls back to "0.0.0" when the package manager or package info is missing or the lookup
     * throws.
     */
    static String getAppVersionName(Context activity) {
        String ver = "0.0.0";
        try {
            PackageManager pkgManager = activity.getPackageManager();
            if (pkgManager != null) {
                PackageInfo pkgInfo = pkgManager.getPackageInfo(
                    activity.getPackageName(), 0);
                if (pkgInfo != null) {
                    ver = pkgInfo.versionName;
                }
            }
        } catch (Exception ex) {
        }
        return ver;
    }

    /**
     * Moves the HSV value 0.4 toward the other end, so 0.9 becomes 0.5 and 0.3 becomes 0.7, while
     * hue and saturation stay. HSVToColor without an alpha argument returns an opaque color.
     */
    static int invertColorBrightness(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[2] > 0.4f) {
            hsv[2] -= 0.4f;
        } else {
            hsv[2] += 0.4f;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Applies only with bit 0x80 of recentFileFlags set; otherwise the navigation bar is left as the
     * theme sets it.
     */
    static void applyNavigationBarColor(Activity activity) {
        if ((MainActivity.recentFileFlags & 0x80) != 0) {
            Window window = activity.getWindow();
            // This flag must be set for setNavigationBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(0xFF000000);
        }
    }

    /**
     * Locks the activity to the orientation it currently shows, derived from the rotation and from
     * BackupUtils.isLandscape, and returns the constant it requested. Rotation 0 with isLandscape
     * false falls through to the final return. That return also covers a null activity, which gets
     * PORTRAIT without any request being made.
     */
    public static int lockOrientationByRotation(Activity activity) {
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            boolean naturalLandscape = BackupUtils.isLandscape(display);
            int rotation = display.getRotation();
            if (naturalLandscape) {
                switch (rotation) {
                    case Surface.ROTATION_0: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    case Surface.ROTATION_90: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    case Surface.ROTATION_180: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    case Surface.ROTATION_270: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_0: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                    case Surface.ROTATION_90: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    case Surface.ROTATION_180: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    case Surface.ROTATION_270: {
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
            }
        }
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    // Lets the sensor turn the screen to any of the four orientations.
    static void setSensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Rotation values 0 to 3 are ROTATION_0 to ROTATION_270. When BackupUtils.isLandscape is true,
     * 0 and 180 give true; otherwise 90 and 270 do.
     */
    public static boolean isNaturalOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean naturalLandscape = BackupUtils.isLandscape(display);
        int rotation = display.getRotation();
        if (naturalLandscape) {
            return rotation == 0 || rotation == 2;
        }
        return rotation == 1 || rotation == 3;
    }

    /**
     * Any parse failure, null input included, returns defaultValue.
     */
    public static int parseInt(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Am/pm marker first, then 12-hour time, in the app locale. A new instance is created per call
     * because SimpleDateFormat is not thread-safe.
     */
    static SimpleDateFormat createTimeFormat() {
        return new SimpleDateFormat("a hh:mm", getAppLocale());
    }

    /**
     * Expects an extension without a leading dot; an unknown extension gives null.
     */
    public static String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * A file URI gives its path, and every other scheme returns the whole URI string.
     */
    static String uriToPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    // Cuts the start of the text until it fits into maxWidth, prefixed with "..."
    public static String ellipsizeStart(String text, int maxWidth, Paint paint) {
        // Drops the first 10%, 20% and so on up to 90% of the characters until the rest fits after
        // the ellipsis. If even the last tenth is too wide, the full text comes back unchanged.
        if (paint.measureText(text) > maxWidth) {
            int available = maxWidth - (int) paint.measureText("...");
            int length = text.length();
            for (int i = 1; i < 10; i++) {
                String tail = text.substring(i * length / 10);
                if (paint.measureText(tail) <= available) {
                    return "..." + tail;
                }
            }
        }
        return text;
    }

    // Shows everything after the first line dimmed, italic and smaller
    public static CharSequence styleNewlineSubtitle(String text, int color) {
        // A newline at index 0 is ignored. The rest keeps the RGB of color with alpha set to 0xb0.
        // Flag 17 equals Spanned.SPAN_INCLUSIVE_EXCLUSIVE, and StyleSpan 2 is italic.
        int newline = text.indexOf("\n");
        if (newline > 0) {
            int start = newline + 1;
            int length = text.length();
            SpannableStringBuilder styled = new SpannableStringBuilder(text);
            styled.setSpan(new ForegroundColorSpan(color & 0xffffff | 0xb0000000), start, length, 17);
            styled.setSpan(new StyleSpan(2), start, length, 17);
            styled.setSpan(new RelativeSizeSpan(0.9F), start, length, 17);
            return styled;
        }
        return text;
    }

    /**
     * Bold variant of colorMarkedText with the theme highlight color.
     */
    static CharSequence highlightMarkedBold(String text) {
        return colorMarkedText(text, getHighlightColor(), true);
    }

    /**
     * Non-bold variant of colorMarkedText with the theme highlight color.
     */
    public static CharSequence highlightHashTextPlain(String text) {
        return colorMarkedText(text, getHighlightColor(), false);
    }

    // Colors the part enclosed in '#' and removes the markers
    public static CharSequence colorMarkedText(String text, int color, boolean bold) {
        // Splitting on '#' drops trailing empty pieces, and only the first three pieces are
        // joined. For example, "a #b# c" gives "a b c" with "b" colored from 2 to 3, and an
        // unmatched "a #b" still colors "b".
        String[] parts = text.split("#");
        if (parts.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(parts[0]);
            builder.append(parts[1]);
            if (parts.length > 2) {
                builder.append(parts[2]);
            }
            int start = parts[0].length();
            int end = start + parts[1].length();
            SpannableStringBuilder styled = new SpannableStringBuilder(builder);
            styled.setSpan(new ForegroundColorSpan(color), start, end, 17);
            if (bold) {
                styled.setSpan(new StyleSpan(1), start, end, 17);
            }
            return styled;
        }
        return text;
    }

    // Colors up to two parts enclosed in '#' and removes the markers
    static CharSequence highlightTwoMarks(String text) {
        // A second colored pair is handled only when the split gives at least five pieces. For
        // example, "a #b# c #d# e" gives "a b c d e" with spans from 2 to 3 and from 6 to 7.
        String[] parts = text.split("#");
        if (parts.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(parts[0]);
            builder.append(parts[1]);
            if (parts.length > 2) {
                builder.append(parts[2]);
            }
            if (parts.length > 4) {
                builder.append(parts[3]);
                builder.append(parts[4]);
            }
            int color = getHighlightColor();
            SpannableStringBuilder styled = new SpannableStringBuilder(builder);
            styled.setSpan(new ForegroundColorSpan(color), parts[0].length(),
                    parts[0].length() + parts[1].length(), 17);
            if (parts.length > 4) {
                int secondStart = parts[0].length() + parts[1].length() + parts[2].length();
                styled.setSpan(new ForegroundColorSpan(color), secondStart,
                        secondStart + parts[3].length(), 17);
            }
            return styled;
        }
        return text;
    }

    static CharSequence highlightColonText(String text, int color) {
        return styleAfterColon(text, color, 0.7F);
    }

    // Removes the first ':' and colors and resizes the part after it up to the next ':'
    static CharSequence styleAfterColon(String text, int color, float size) {
        // For example, "Size:12 MB" becomes "Size12 MB" with "12 MB" styled from 4 to 9. Only the
        // first two pieces are kept, so text after a second ':' is left out.
        String[] parts = text.split(":");
        if (parts.length > 1) {
            StringBuilder builder = new StringBuilder().append(parts[0]).append(parts[1]);
            int start = parts[0].length();
            int end = start + parts[1].length();
            SpannableStringBuilder styled = new SpannableStringBuilder(builder);
            styled.setSpan(new ForegroundColorSpan(color), start, end, 17);
            styled.setSpan(new RelativeSizeSpan(size), start, end, 17);
            return styled;
        }
        return text;
    }

    /**
     * tailStart 0 means there is no tail.
     */
    public static CharSequence formatDoubleNewline(String text) {
        return indentDetailsWithTail(text, 0, 0);
    }

    // Indents and shrinks the text after the first blank line; an optional tail from
    // tailStart on is colored with tailColor
    public static CharSequence indentDetailsWithTail(String text, int tailStart, int tailColor) {
        CharSequence sequence = text;
        // For "Title", a blank line, "line1", a newline and "line2", head is "Title" plus the
        // blank line, body is "line1", a newline and two spaces, then "line2". Two spaces also go
        // before line1, and the 0.9 span starts at head length plus 2, which is 9. tailStart is an
        // index into the original text, must not lie before bodyStart, and the tail is not
        // indented. A blank line at index 0 is ignored.
        int bodyStart = text.indexOf("\n\n");
        if (bodyStart > 0) {
            bodyStart += 2;
            boolean hasTail = false;
            String head = text.substring(0, bodyStart);
            String body;
            String tail;
            if (tailStart > 0) {
                body = text.substring(bodyStart, tailStart).replace("\n", "\n  ");
                tail = text.substring(tailStart);
                hasTail = true;
            } else {
                body = text.substring(bodyStart).replace("\n", "\n  ");
                tail = "";
            }
            int bodyLength = body.length();
            StringBuilder builder = new StringBuilder();
            builder.append(head);
            builder.append("  ");
            builder.append(body);
            if (tail.length() > 0) {
                builder.append(tail);
            }
            SpannableStringBuilder styled = new SpannableStringBuilder(builder);
            sequence = styled;
            styled.setSpan(new RelativeSizeSpan(0.9F), head.length() + 2, builder.length(), 17);
            if (hasTail && tailColor != 0) {
                styled.setSpan(new ForegroundColorSpan(tailColor), head.length() + 2 + bodyLength,
                        builder.length(), 17);
            }
        }
        return sequence;
    }

    /**
     * True on runs 5, 105, 205 and every 100 runs after that.
     */
    public static boolean isPromotionRun() {
        return MainActivity.runCount % 100 == 5;
    }

    /**
     * The larger time sorts after the smaller one, and equal times fall back to compareNames.
     */
    static int compareLongThenString(long time, long otherTime, String name, String otherName) {
        long diff = time - otherTime;
        if (diff > 0L) {
            return 1;
        }
        if (diff < 0L) {
            return -1;
        }
        return compareNames(name, otherName);
    }

    /**
     * Bit 0x2000 of fileFlags2 makes the order ignore case.
     */
    public static int compareNames(String name, String otherName) {
        // The flag is read on every call, so a comparator built on this follows a setting change
        // at once.
        if ((MainActivity.fileFlags2 & 0x2000) != 0) {
            return NaturalStringOrder.compare(name.toLowerCase(), otherName.toLowerCase());
        }
        return NaturalStringOrder.compare(name, otherName);
    }

    // Compares dotted version strings numerically, missing parts count as 0
    static int compareVersions(String version, String otherVersion) {
        // For example, "1.2" against "1.10" gives -1 because 2 < 10, and "1.0" against "1" gives
        // 0. Every part must be a plain integer, or parseInt throws NumberFormatException.
        String[] parts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        int max = Math.max(parts.length, otherParts.length);
        for (int i = 0; i < max; i++) {
            int value;
            if (i < parts.length) {
                value = Integer.parseInt(parts[i]);
            } else {
                value = 0;
            }
            int otherValue;
            if (i < otherParts.length) {
                otherValue = Integer.parseInt(otherParts[i]);
            } else {
                otherValue = 0;
            }
            if (value < otherValue) {
                return -1;
            }
            if (value > otherValue) {
                return 1;
            }
        }
        return 0;
    }

    // Returns 1 if the stream is not a PDF, 2 if the trailer of the PDF declares
    // encryption, 0 otherwise; the stream is closed in all cases
    static int checkPdfEncryption(InputStream stream) {
        // Only the end of the file is inspected. available() estimates what is left after the
        // 4-byte header, all but the last 2048 bytes are skipped, and the rest is read from index
        // 0, overwriting the header bytes. The result is 2 only when /Encrypt, /Root and /ID all
        // follow the last "trailer" keyword, and any Exception gives 0.
        try {
            if (stream.available() >= 4) {
                byte[] buffer = new byte[2048];
                stream.read(buffer, 0, 4);
                // "%PDF" header
                if (buffer[0] == 37 && buffer[1] == 80 && buffer[2] == 68 && buffer[3] == 70) {
                    int available = stream.available();
                    if (available > 2048) {
                        stream.skip(available - 2048);
                    }
                    int length = 0;
                    int read;
                    while ((read = stream.read(buffer, length, 2048 - length)) > 0) {
                        length += read;
                    }
                    stream.close();
                    stream = null;
                    // Decoded only to search for ASCII keywords. Bytes that are not valid UTF-8
                    // become replacement characters and do not affect those searches.
                    String tail = new String(buffer, 0, length, "UTF-8");
                    int trailer = tail.lastIndexOf("trailer");
                    if (trailer < 0) {
                        return 0;
                    }
                    trailer += 7;
                    if (tail.indexOf("/Encrypt ", trailer) < 0) {
                        return 0;
                    }
                    if (tail.indexOf("/Root ", trailer) < 0) {
                        return 0;
                    }
                    if (tail.indexOf("/ID ", trailer) < 0) {
                        return 0;
                    }
                    return 2;
                }
            }
        } catch (Exception ex) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex2) {}
            }
            return 0;
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex2) {}
            }
            throw th;
        }
        try {
            stream.close();
        } catch (Exception ex) {}
        return 1;
    }

    /**
     * Builds a plain-text report from the make, model, Android release, installer package, run
     * count, memory figures in kilobytes, app locale, charset, app version and message.
     * memoryClass is in megabytes, hence the factor of 1024. messageId is the dialog text; Send
     * opens a chooser for an ACTION_SEND intent carrying the report, and Cancel does nothing. The
     * context must be able to show an AlertDialog.
     */
    public static void sendErrorReport(final Context context, String message, int messageId) {
        final String[] recipients = {"developer@mail.example"};
        PackageManager packageManager = context.getPackageManager();
        String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
        String market = installerPackageName == null ? "(unknown)" : installerPackageName;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        int memoryClass = activityManager.getMemoryClass();
        String deviceInfo = "\nBuild.MANUFACTURER: " + Build.MANUFACTURER + "\n\nBuild.MODEL: " + Build.MODEL
                + "\n\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n\nMarket: " + market + "\n\nRun Count: "
                + MainActivity.runCount + "\n\n" + memoryInfo.availMem / 1024L + "k," + memoryInfo.lowMemory + ","
                + memoryInfo.threshold / 1024L + "k," + memoryClass * 1024 + "k\nLocale:" + getAppLocale()
                + "\nCharset:" + getDefaultCharset();
        String body;
        try {
            body = deviceInfo + "\n\nApp Version: "
                    + packageManager.getPackageInfo(context.getPackageName(), 0).versionName + "\n\n" + message;
        } catch (PackageManager.NameNotFoundException ex) {
            body = deviceInfo + "\n\nApp Version:0.0.0\n\n" + message;
        }
        final String report = body;
        new AlertDialog.Builder(context).setTitle(ResourceIds.senderror).setMessage(messageId)
                .setPositiveButton(ResourceIds.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        context.getString(ResourceIds.app_name) + " " + context.getString(ResourceIds.err));
                intent.putExtra(Intent.EXTRA_TEXT, report);
                context.startActivity(Intent.createChooser(intent, context.getText(ResourceIds.errormail_title2)));
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
