/*
 * Shows a text, archive or e-book document one page at a time and manages everything around the
 * page view: arrow buttons, menus, read-aloud, a slideshow timer, guide dialogs and ads. onCreate
 * calls initViews, which loads preferences, turns the intent into a ReadableSource through
 * resolveIntent and openDocument, and hands it with the stored look to the TextViewView. onResume
 * calls restoreState, and the first focus gain shows at most one guide dialog before resuming
 * speech or the slideshow. A background thread posts tickRunnable every 200 ms until finished is
 * set. onPause and onDestroy save the position and preferences, and much shared state lives in
 * static MainActivity fields.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.resources.SettingIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.jaltetia.BookContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The NewApi lint check is suppressed for the whole class; the only API level checks in this code
 * are the explicit Build.VERSION.SDK_INT comparisons.
 */
@SuppressLint("NewApi")
public class TextViewActivity extends Activity {
    /**
     * onCreate points this at the newest activity; this class does not clear it.
     */
    static TextViewActivity instance;
    /**
     * Display density, set first in initViews because the pixel defaults there are multiples of
     * it, for example a 12 * density line gap.
     */
    static float density;
    /**
     * Set by onActivityResult for request 15 with RESULT_OK; the next focus gain clears it and
     * reloads the page in the background. initViews also resets it.
     */
    static boolean fileChanged;
    /**
     * Boxed so that null means checkSilentMode has not run yet; afterwards it holds the
     * interruption filter that was read before switching to alarms only.
     */
    static Integer silentModeState;

    /**
     * Uptime in ms of the last user input; tickRunnable passes it to
     * ImageViewActivity.isTimerExpired, and onPause sets it to 0.
     */
    long lastTouchTime;
    /**
     * When set, restoreState shows the help buttons and hides the page and both button bars,
     * isMenuHidden returns true, and the focus handler counts it as a dialog already shown.
     */
    boolean helpMode;
    /**
     * Set whenever the navigation bar has been hidden with immersive sticky mode; onPause then
     * calls pageView.resetPlayCount.
     */
    boolean uiHidden;
    /**
     * Forces the next tick to call updateClock even when the clock text has not changed; the tick
     * clears it only after a successful update.
     */
    boolean pendingRefresh;
    /**
     * Read by loadEmbeddedFonts: 3 means apply the remembered embedded font or ask for one, after
     * which it becomes 1; values below 2 are reset to 0.
     */
    int embedFontState;
    /**
     * Started by startCurlOverlay; its two callbacks call navigateAction(16) and navigateAuto(32).
     * It is stopped and released before a restart and in onDestroy.
     */
    SoundPlayer curlHelper;
    TtsControl ttsControl;
    TtsSettingsDialog touchAction;
    boolean ttsMode, keepPlaying;
    int currentPage, charsetMode;
    /**
     * Once true, onWindowFocusChanged skips the whole guide dialog chain; the focus handler sets
     * it at the end of every pass, and loadEmbeddedFonts can clear it again.
     */
    boolean dialogShown;
    /**
     * Mirrors the window focus; startTimerWhenFocused polls it from a background thread, and
     * onConfigurationChanged restarts the ad only while it is true.
     */
    boolean hasFocus;
    ViewGroup adContainer;
    AdBanner adManager;
    boolean finished;
    /**
     * Wall clock time of the last showControls(true); tickRunnable fades the arrows once more than
     * 1200 ms have passed since then.
     */
    long lastInteractionTime;

    /**
     * alpha of the arrow buttons
     */
    int brightness;
    /**
     * True while the arrows are drawn at full alpha; showControls and updateControlsVisibility
     * keep it in step with brightness and the bar visibility.
     */
    boolean controlsVisible;
    /**
     * Arrow style id loaded from "tarrow"; savePreferences writes it under both "tarrow" and
     * "iarrow".
     */
    int arrowId;
    int playBottom;
    /**
     * Uptime of the last page turn handled through a debounced volume key, or -1 while such a turn
     * is being handled so that events arriving meanwhile are ignored.
     */
    long lastVolumeKeyTime;

    /**
     * Found lazily by startTimer; tickTimer and resetTimer do nothing while it is still null.
     */
    ProgressBar timerBar;
    /**
     * Wall clock time at which the current slide ends; while the slideshow is paused it holds the
     * remaining milliseconds instead (see toggleTimerPause).
     */
    long timerEnd;
    /**
     * Characters per minute used by resetTimer, set in startTimer to bits 8-15 of
     * MainActivity.applyTheme times 20; a setting of 10 gives 200 characters per minute.
     */
    int timerFactor;
    /**
     * Page index that startTimer jumps to; resuming from a pause recomputes it from the first
     * visible line.
     */
    int timerStart;
    boolean timerRunning;
    boolean timerPaused;
    /**
     * Set by the first tickTimer call while the timer runs; stopSlideshow shows its stop toast
     * only if set, and neither the focus handler nor startTimerWhenFocused starts the timer again
     * once it is set.
     */
    boolean timerDone;
    /**
     * Turned on when the "autonext" extra is 6; the tick then drives tickTimer, and back, pause
     * and a shown guide dialog turn it off.
     */
    boolean slideshowMode;

    TextViewView pageView;
    ImageButton nextButton;
    ImageButton prevButton;
    ImageButton menuButton;
    ImageButton menuButton2;
    ImageButton playButton;
    ImageButton ttsButton;
    ImageView imageView;
    View imagePanel;
    View dummyView;
    View decorView;
    View buttonsBar;
    View buttonsBar2;

    /**
     * Set by the "fromMain" extra; such launches skip the lock screen check and keep the existing
     * MainActivity.startTime.
     */
    boolean fromMain;
    boolean ttsPlaying;
    boolean ttsPaused;
    /**
     * True when the start position came from the recent file list; it suppresses the first-open
     * orientation and charset guides.
     */
    boolean restoredFile;
    /**
     * Set by the "next" extra; the document then starts at the top, and the first-open orientation
     * and charset guides are skipped.
     */
    boolean nextFlag;
    /**
     * Passed to resolveIntent as forceText, which makes a file open as an EpubSource.
     */
    boolean archiveFlag;
    /**
     * True for a BookReader document when neither tipFlags bit 0x100000 nor textOptions bit 0x8000
     * is set; it triggers the embedded font guide once in the focus handler.
     */
    boolean embeddedFonts;
    boolean fromLauncher;
    /**
     * When false and not launched from the main screen, onResume starts the lock screen and the
     * focus handler returns early; request 100 in onActivityResult sets it.
     */
    boolean unlocked;
    /**
     * True when the activity is recreated from a saved state; initViews then keeps the start
     * position instead of resetting it for "next" or autostarted speech.
     */
    boolean destroyTemp;
    /**
     * Set when playback is stopped by navigateAction or navigateAuto; while set, the read-aloud
     * button shows the stop icon, and pressing it, back or onPause clear it through stopTts.
     */
    boolean ttsSetup;
    boolean isBook;
    /**
     * True when the start page is negative; the guide chain then shows showRewindGuide once and
     * clears it.
     */
    boolean startupFlag;

    int savedPage = -1, savedLine = -1;

    /**
     * Copies level, scale and status from the sticky battery broadcast into MainActivity and sets
     * batteryUpdated, which makes the next tick redraw the clock. Missing extras read as 0. It is
     * registered at the end of initViews and unregistered in onDestroy.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int batteryLevel = intent.getIntExtra("level", 0);
            MainActivity.batteryScale = intent.getIntExtra("scale", 0);
            int status = intent.getIntExtra("status", 0);
            MainActivity.batteryUpdated = true;
            MainActivity.batteryLevel = batteryLevel;
            MainActivity.batteryStatus = status;
        }
    };

    /**
     * Applies brightness to both arrow backgrounds: 0xff when shown, 64 when faded. Buttons
     * without a background are left alone.
     */
    private void updateButtonAlpha() {
        Drawable background = prevButton.getBackground();
        if (background != null) {
            background.setAlpha(brightness);
            prevButton.setBackgroundDrawable(background);
        }
        background = nextButton.getBackground();
        if (background != null) {
            background.setAlpha(brightness);
            nextButton.setBackgroundDrawable(background);
        }
    }

    /**
     * For a BookReader it only shows a message with the current charset and returns null.
     * Otherwise the list is an automatic entry at index 0 followed by TextViewView.fontCharsets,
     * and the dialog is shown before being returned.
     */
    static ListMenuDialog showCharsetDialog(final Activity activity, final ReadableSource src) {
        if (src instanceof BookReader) {
            new MessageDialog(activity, activity.getString(ResourceIds.charset2),
                    AppUtils.formatDoubleNewline(activity.getString(ResourceIds.charsetwarn)
                            + "\n\n- " + src.getCharset()), false, false).resizeDialog();
            return null;
        }

        int selectIdx = 0;
        final List<String> charsets = new ArrayList<String>();
        charsets.addAll(TextViewView.fontCharsets);
        // With a progress total of 1, the current charset is preselected by its index in the list,
        // the automatic entry included: for [auto, A, B] and charset B the index is 2. An unknown
        // or null charset selects 0. Otherwise the automatic label carries the detected charset in
        // parentheses and selection 0 stays.
        if (src.getProgressTotal() == 1) {
            charsets.add(0, activity.getString(ResourceIds.auto2));
            selectIdx = charsets.indexOf(src.getCharset());
            if (selectIdx < 0) selectIdx = 0;
        } else {
            charsets.add(0, src.getCharset() == null ? activity.getString(ResourceIds.auto2)
                    : activity.getString(ResourceIds.auto2) + "(" + src.getCharset() + ")");
        }

        final ListMenuDialog d = new ListMenuDialog(activity,
                activity.getString(ResourceIds.charset2),
                charsets.toArray(new String[charsets.size()]), selectIdx) {
            @Override
            public void onItemSelected() {
                String oldCharset = src.getCharset();
                try {
                    // Index 0 passes null, the automatic choice; any other index passes the
                    // charset name. Only an IOException is caught and reported, and the dialog
                    // then returns without reloading.
                    if (selectedIndex == 0)
                        src.setLinkTarget(null);
                    else
                        src.setLinkTarget(charsets.get(selectedIndex));
                } catch (Exception e1) {
                    // only a failed charset switch (IOException) is reported to the user
                    if (!(e1 instanceof IOException))
                        throw e1;
                    Toast.makeText(activity, activity.getString(ResourceIds.charseterr),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A reload happens only when a previous charset was known and has changed; it
                // reopens from offset 0 on a background thread behind a waiting dialog, on
                // whichever of the two viewer activities is hosting the dialog.
                if (oldCharset != null && !oldCharset.equals(src.getCharset())) {
                    AppUtils.showWaitingDialog(activity, new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity instanceof TextViewActivity) {
                                        ((TextViewActivity) activity).pageView.loadContent(0,
                                                null);
                                    } else if (activity instanceof TextRecycleViewActivity) {
                                        ((TextRecycleViewActivity) activity).loadAtOffset(0, null);
                                    }
                                    AppUtils.dismissQuietly(dialog);
                                }
                            }, activity);
                        }
                    });
                }
            }
        };
        d.show();
        return d;
    }

    /**
     * Opens the fixed author page in whatever app handles a view intent.
     */
    static void openBlog(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(
                        "http://blog.example/author/221807475435"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Preselects the entry whose value string equals MainActivity.orientation; when none match,
     * the loop ends with i equal to vals.length and that index is passed on. Cancelling and
     * choosing both continue the same chain: rewind guide when startupFlag, else charset options
     * when guide bit 8 applies, else the evaluation prompt.
     */
    private void showOrientationDialog() {
        String[] items = getResources().getStringArray(SettingIds.orient);
        final String[] vals = getResources().getStringArray(
                SettingIds.orientValues);
        int i;
        for (i = 0; i < vals.length; i++) {
            if (vals[i].equals(String.valueOf(MainActivity.orientation)))
                break;
        }
        // Kept to tell whether the choice changed, so the orientation is applied only on an actual
        // change.
        final int idx = i;

        ListMenuDialog d = new ListMenuDialog(this, getString(ResourceIds.orientation), items,
                i) {
            @Override
            public void onCancelled() {
                if (startupFlag) {
                    startupFlag = false;
                    showRewindGuide();
                } else if (!restoredFile && !nextFlag && (MainActivity.guide & 8) > 0)
                    openCharsetOptions();
                else if (!MainActivity.evaluationShown)
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(TextViewActivity.this);
            }

            @Override
            public void onItemSelected() {
                if (idx != selectedIndex) {
                    MainActivity.orientation = Integer.parseInt(vals[selectedIndex]);
                    applyOrientation();
                }

                if (startupFlag) {
                    startupFlag = false;
                    showRewindGuide();
                } else if (!restoredFile && !nextFlag && (MainActivity.guide & 8) > 0)
                    openCharsetOptions();
                else if (!MainActivity.evaluationShown)
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(TextViewActivity.this);
            }
        };
        d.setHelpUrl("https://blog.example/author/221056570936");
        d.show();
    }

    /**
     * Bits 8-15 of MainActivity.menuButton equal to 1 or 3 (256 or 768) open FSTextActivity in
     * menu mode; any other value opens V14MenuActivity with the top or bottom layout. The result
     * comes back as request 11, whose "action" extra onActivityResult acts on.
     */
    private void openMenu(boolean bottom) {
        Intent intent;
        if ((MainActivity.menuButton & 0xff00) == 256
                || (MainActivity.menuButton & 0xff00) == 768) {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", true);
            intent.putExtra("file", pageView.book.getUri());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", bottom ? LayoutIds.textmenu_bottom
                    : LayoutIds.textmenu);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("class", "TextViewActivity");
        intent.putExtra("width", decorView.getWidth());

        startActivityForResult(intent, 11);
    }

    /**
     * Carries the outcome of resolveIntent into initViews: the source, start page and offset,
     * chapter fragment, bookmark text, and the restored and loadFailed flags.
     */
    public static class OpenResult {
        ReadableSource document;
        int startPage, startOffset;
        String fragment;
        String bookmark;
        boolean loadFailed;
        boolean restored;
    }

    /**
     * For file URIs, an unreadable file gives null without loadFailed; textMode or an archive MIME
     * gives an EpubSource, an epub extension or MIME a BookReader, anything else a FileTextSource.
     * Content URIs are first queried for a display name and a data path.
     */
    static ReadableSource openDocument(OpenResult result, final Activity activity, Uri uri,
            String type, int bgColor, boolean textMode) throws IOException {
        if (uri.getScheme().equals("file")) {
            File f = new File(uri.getSchemeSpecificPart());
            if (!f.canRead())
                return null;
            if (textMode || AppUtils.isArchiveMime(type))
                return new EpubSource(f, activity);
            else if ("epub".equals(AppUtils.getFileExtension(f.getName()))
                    || AppUtils.isEpubMime(type))
                return new BookReader(f, activity, bgColor);
            else
                return new FileTextSource(f);
        }
        try {
            String[] projection = { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

            // With no row, the URI path itself is tried as a file path, and an unreadable file
            // sets loadFailed.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                // try to use path in the URI directly
                String uriPath = uri.getPath();
                File f;
                // For this one provider host the real path follows a "/file" prefix, so
                // substring(5) strips those five characters: "/file/sdcard/a.txt" becomes
                // "/sdcard/a.txt".
                if ("com.metago.astro.filecontent".equals(uri.getHost())
                        && uriPath.startsWith("/file"))
                    f = new File(uriPath.substring(5));
                else
                    f = new File(uriPath);
                if (!f.canRead()) {
                    result.loadFailed = true;
                    return null;
                }
                // Unlike the file scheme branch, archives are recognized here by file extension as
                // well as MIME type, and textMode is not consulted.
                if (AppUtils.isArchiveExtension(AppUtils.getFileExtension(f.getName()))
                        || AppUtils.isArchiveMime(type))
                    return new EpubSource(f, activity);
                else if ("epub".equals(AppUtils.getFileExtension(f.getName()))
                        || AppUtils.isEpubMime(type))
                    return new BookReader(f, activity, bgColor);
                else
                    return new FileTextSource(f);
            }

            String path = null;
            String fileName = null;
            {
                int column_index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column_index >= 0) fileName = cursor.getString(column_index);
            }

            {
                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column_index >= 0) path = cursor.getString(column_index);
            }
            cursor.close();

            // A readable data path is preferred to reading through the stream, using the same
            // archive, epub and text choice.
            if (path != null) {
                File f = new File(path);
                if (f.canRead()) {
                    if (AppUtils.isArchiveExtension(AppUtils.getFileExtension(f.getName()))
                            || AppUtils.isArchiveMime(type))
                        return new EpubSource(f, activity);
                    else if ("epub".equals(AppUtils.getFileExtension(f.getName()))
                            || AppUtils.isEpubMime(type))
                        return new BookReader(f, activity, bgColor);
                    else
                        return new FileTextSource(f);
                }
            }

            // With only a display name the content is read through the stream into a TextDocument,
            // but a stream reporting more than 1024 available bytes is closed and refused with
            // loadFailed set.
            if (fileName != null) {
                fileName = AppUtils.decodeMimeWord(fileName);
                InputStream in = activity.getContentResolver().openInputStream(uri);
                if (in.available() > 1024) {
                    in.close();
                    result.loadFailed = true;
                    return null;
                }
                return new TextDocument(fileName, uri, in);
            }
        } catch (Exception e) {
        }
        // Any exception while querying or opening lands in the empty catch and also ends here with
        // null.
        return null;
    }

    /**
     * Order matters: density and preferences come first because the defaults below derive from
     * them, and setContentView must precede every findViewById. The whole body is wrapped so any
     * Throwable sends an error report instead of crashing, and fields after the failing step
     * remain unset, which onResume allows for by retrying.
     */
    private void initViews() {
        try {
            density = getResources().getDisplayMetrics().density;
            SharedPreferences p = getSharedPreferences("guelga-pref", MODE_PRIVATE);
            MainActivity.initScreenWidth(this);
            MainActivity.loadPreferences(p);

            int tcolor, bgcolor;
            Intent intent = getIntent();
            fromMain = intent.getBooleanExtra("fromMain", false);
            fromLauncher = intent.getBooleanExtra("fromlauncher", false);
            boolean unlocked2 = intent.getBooleanExtra("unlocked", false);
            // The activity counts as unlocked when the intent says so or when
            // BackupUtils.isFourDigitCode() is false.
            this.unlocked = unlocked2 || !BackupUtils.isFourDigitCode();

            AppUtils.applyEdgeToEdgeTheme(this, false);
            setContentView(LayoutIds.textactivity);

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // TextPageView.dirty is false only for a Korean or English UI language; it also picks
            // the default font, "serif" when dirty and "hui" otherwise.
            String language = AppUtils.getAppLocale().getLanguage();
            if (Locale.KOREAN.getLanguage().equals(language)
                    || Locale.ENGLISH.getLanguage().equals(language))
                TextPageView.dirty = false;
            else
                TextPageView.dirty = true;

            nextFlag = intent.getBooleanExtra("next", false);
            archiveFlag = intent.getBooleanExtra("archive", false);
            // Reset per open so that the evaluation prompt can appear again for this document.
            MainActivity.evaluationShown = false;

            // Bookmarks are migrated only when the viewer was not started from the main screen or
            // the launcher.
            if (!fromMain && !fromLauncher) {
                MainActivity.migrateBookmarks(p, false, this);
            }
            decorView = getWindow().getDecorView();

            // Any fullscreen mode above 0 hides the status bar; mode 2 also keeps the navigation
            // bar hidden by re-hiding it with immersive sticky whenever the system shows it.
            if (MainActivity.fullscreenMode > 0) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (MainActivity.fullscreenMode == 2) {
                    decorView.setOnSystemUiVisibilityChangeListener(
                            new OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                                        decorView.setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                                    uiHidden = true;
                                }
                            });
                }
            }

            tcolor = p.getInt("tcolor", 0xffDDDDDD);
            String bgcolorStr = p.getString("bgcolor", "#ff323232");

            // Density scaled statics; at density 2 this gives lineGap 24, borderWidth 16, dpi 80,
            // columnCount 4 and fontStyle 2.
            TextPageView.lineGap = (int) (12 * density);
            TextPageView.borderWidth = (int) (8 * density);
            TextPageView.dpi = (int) (40 * density);
            TextPageView.columnCount = (int) (2 * density);
            TextPageView.fontStyle = (int) density;
            // default padding: the same value for the horizontal (low 16 bits) and vertical part
            bgcolor = (int) (10 * density);
            // At density 2 the value is 20, packed as 20 << 16 | 20 = 1310740, which is the
            // default read back for "padding".
            bgcolor = bgcolor << 16 | bgcolor;
            TextPageView.bgColorDefault = bgcolor;
            int defaultFontSize = (int) getResources().getDimension(
                    DimenIds.maru_textview_fontsize);

            // Screens with screenSize of 5 or more default to a font 2 dp larger than the
            // dimension resource.
            int fontSize = p.getInt("tsize", MainActivity.screenSize >= 5 ? (int)(defaultFontSize + 2 * density) : defaultFontSize);
            float tscale = p.getFloat("twidth", 1f);
            // A stored width scale outside 0.5 to 1.5 falls back to 1.
            if (tscale < 0.5f || tscale > 1.5f) tscale = 1;
            int space = p.getInt("space", 60);
            String typeFace = p.getString("font", TextPageView.dirty ? "serif" : "hui");
            // The stored value is extra line spacing in percent: the default 60 becomes a 1.6
            // multiplier, and savePreferences turns 1.6 back into 60.
            float space10 = (space + 100) / 100f;
            boolean shadow = p.getBoolean("shadow", true);
            boolean bold = p.getBoolean("bold", false);
            boolean italic = p.getBoolean("italic", false);
            boolean underline = p.getBoolean("underline", false);
            int padding = p.getInt("padding", TextPageView.bgColorDefault);

            // Low 16 bits are the horizontal padding and high 16 bits the vertical one; a vertical
            // part of 0 becomes two thirds of the horizontal, so hp 30 gives vp 20.
            final int hp = padding & 0xffff; // 16bit
            int vp = (padding >> 16) & 0xffff;
            if (vp == 0)
                vp = hp * 2 / 3;

            arrowId = p.getInt("tarrow", -1);
            playBottom = p.getInt("playbottom", -1);

            OpenResult result;
            // A launcher start takes the result prepared by TextViewLauncher once and clears it;
            // without one the activity just finishes.
            if (fromLauncher) {
                result = TextViewLauncher.loadResult;
                TextViewLauncher.loadResult = null;
                if (result == null) {
                    finish();
                    return;
                }
            } else {
                // When resolveIntent returns null it has already queued its own message and called
                // finish, so only the short toast is added here.
                result = resolveIntent(this, intent, tcolor, archiveFlag);
                if (result == null) {
                    Toast.makeText(this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
                    return;
                }

            }

            restoredFile = result.restored;
            ReadableSource document = result.document;
            isBook = document instanceof BookReader;
            // Only BookReader documents can offer embedded fonts, and only until the guide flag or
            // the disabling text option is set.
            embeddedFonts = isBook
                    && (MainActivity.tipFlags & 0x100000) == 0 &&
                            (MainActivity.textOptions & 0x8000) == 0;
            MainActivity.currentUri = document.getUri();

            buttonsBar = findViewById(ViewIds.buttons);
            prevButton = (ImageButton) buttonsBar
                    .findViewById(ViewIds.prevb);
            // Taps are ignored while speech auto-scrolls; otherwise the arrows are brought to full
            // alpha before turning one page back. lastTouchTime is updated either way.
            prevButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastTouchTime = SystemClock.uptimeMillis();
                    if (ttsPlaying && pageView.autoScroll)
                        return;
                    if (v == prevButton) {
                        showControls(true);
                        pageView.turnPage(false);
                    }
                }
            });
            nextButton = (ImageButton) buttonsBar
                    .findViewById(ViewIds.nextb);
            // Same rule as the previous button, turning one page forward.
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastTouchTime = SystemClock.uptimeMillis();
                    if (ttsPlaying && pageView.autoScroll)
                        return;
                    if (v == nextButton) {
                        showControls(true);
                        pageView.turnPage(true);
                    }
                }
            });

            buttonsBar2 = findViewById(ViewIds.buttons2);
            playButton = (ImageButton) buttonsBar2
                    .findViewById(ViewIds.play);
            // Starts the optional sound overlay first, so its callbacks are live, then sends code
            // 4 through navigateAction.
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControls(true);
                    startCurlOverlay();
                    navigateAction(4);
                }
            });

            ttsButton = (ImageButton) buttonsBar2
                    .findViewById(ViewIds.tts);
            ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
            // While ttsSetup is set, the button marks playback as running and clears the setup
            // state before stopTts; otherwise it opens the book dialog.
            ttsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showControls(true);
                    if (ttsSetup) {
                        ttsPlaying = true;
                        ttsSetup = false;
                        pageView.stopTts();
                    } else
                        pageView.openBookDialog(true);
                }
            });
            menuButton = (ImageButton) findViewById(ViewIds.menub);
            menuButton2 = (ImageButton) findViewById(ViewIds.menub2);
            dummyView = findViewById(ViewIds.dummy4keyboard);

            // Only launches from outside the main screen restart the session time.
            if (!fromMain) {
                MainActivity.startTime = System.currentTimeMillis();
            }

            // The "autonext" extra is kept in TextViewView.spacingUnit: 2 autostarts read-aloud
            // and 6 starts the slideshow.
            TextViewView.spacingUnit = intent.getIntExtra("autonext", 0);
            // A "next" file or autostarted read-aloud starts at the top with no bookmark, unless
            // the activity was recreated or bits 8-23 of MainActivity.openFlags are set.
            if (!destroyTemp && (MainActivity.openFlags & 0xffff00) == 0
                    && (nextFlag || TextViewView.spacingUnit == 2)) {
                result.startPage = 0;
                result.startOffset = 0;
                result.bookmark = null;
            }
            if (TextViewView.spacingUnit == 2) {
                ttsPlaying = true;
                ttsSetup = false;
                ttsPaused = false;
            } else if (TextViewView.spacingUnit == 6) {
                slideshowMode = true;
            }

            pageView = (TextViewView) findViewById(ViewIds.textview);
            // The page view gets the document and the whole stored look in one call; the bookmark
            // offset is applied afterwards.
            pageView.restoreSettings(result.document, result.startPage, tcolor, bgcolorStr,
                    fontSize, tscale, space10, typeFace, hp, vp, bold, italic, shadow, underline,
                    getWindow());
            pageView.setBookmark(result.startOffset, result.bookmark);
            startupFlag = result.startPage < 0;

            // Ticker thread: posts tickRunnable to the UI thread every 200 ms; the do-while posts
            // at least once, and the loop ends only after finished is set by onDestroy or timer
            // expiry.
            new Thread() {
                @Override
                public void run() {
                    do {
                        runOnUiThread(tickRunnable);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    } while (!finished);
                }
            }.start();

            adContainer = (ViewGroup) findViewById(ViewIds.adbox);
            // The ad box is made visible only for premiumLevel 0 or below.
            if (MainActivity.premiumLevel <= 0)
                adContainer.setVisibility(View.VISIBLE);

            fileChanged = false;
            // From API 34 a runtime receiver must state its export flag, so the battery receiver
            // is registered as not exported there.
            if (Build.VERSION.SDK_INT > 33)
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                        Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Throwable t) {
            AppUtils.sendErrorReport(TextViewActivity.this,
                    AppUtils.stackTraceToString(t),
                    ResourceIds.errormail_title);
        }
    }

    /**
     * Takes the document from the "file" extra, else the data URI, else EXTRA_STREAM. A shared
     * http text opens in a browser instead and the activity finishes. A pending
     * MainActivity.archiveReader with the same URI is reused and the static is cleared so only
     * this activity keeps it.
     */
    static OpenResult resolveIntent(final Activity activity, Intent intent, int bkcolorValue,
            boolean forceText) {
        ReadableSource document;
        Bundle bundle = intent.getExtras();
        String type = intent.getType();
        OpenResult result = new OpenResult();
        String charset = null;
        String path;
        Uri uri;

        File f = null;
        String query = null;
        if (bundle != null) {
            f = (File) bundle.get("file");
            query = bundle.getString("start");
        }

        if (f == null) {
            uri = intent.getData();
            if (uri == null && bundle != null) {
                uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                if (uri == null) {
                    // String.valueOf turns a missing text into "null", so it only fails the http
                    // test.
                    String sharedText = String.valueOf(bundle.get(Intent.EXTRA_TEXT));
                    if (sharedText.startsWith("http")) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(sharedText));
                        intent2.setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        activity.startActivity(intent2);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(ResourceIds.nofile),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    activity.finish();
                    return null;
                }
            }
            document = null;
            try {
                if (MainActivity.archiveReader != null && uri.equals(MainActivity.archiveReader.getUri())) {
                    document = MainActivity.archiveReader;
                    MainActivity.archiveReader = null;
                } else
                    document = openDocument(result, activity, uri, type, bkcolorValue, forceText);

                // The path is the key used in the recent file list: a plain path for file URIs and
                // the full URI string otherwise.
                if (document != null) {
                    Uri uri_resolved = document.getUri();
                    path = "file".equals(uri_resolved.getScheme()) ? uri_resolved.getPath()
                            : uri_resolved.toString();
                } else
                    path = uri.toString();
            } catch (Exception e) {
                path = null;
            }
        } else if (!f.exists() && !BookContent.isInUsbRoot(f.getAbsolutePath())) {
            document = null;
            path = null;
            uri = null;
        } else {
            path = f.getAbsolutePath();
            uri = null;
            if (MainActivity.archiveReader != null && Uri.fromFile(f).equals(MainActivity.archiveReader.getUri())) {
                document = MainActivity.archiveReader;
                MainActivity.archiveReader = null;
            } else if (!intent.getBooleanExtra("edit", false)) {
                if (forceText || AppUtils.isArchiveMime(type)) {
                    try {
                        document = new EpubSource(f, activity);
                    } catch (Exception e) {
                        document = null;
                    }
                } else if ("epub".equals(AppUtils.getFileExtension(f.getName()))
                        || AppUtils.isEpubMime(type)) {
                    try {
                        document = new BookReader(f, activity, bkcolorValue);
                    } catch (Exception e) {
                        document = null;
                    }
                } else
                    document = new FileTextSource(f);
            } else {
                document = new FileTextSource(f);
            }
        }

        if (document != null) {
            int startPage = 0;
            int startOffset = -1;
            String fragment = null;
            String bookmark = null;

            // start: [fragment<separator>]x,page[,offset bookmark]
            if (query != null) {
                // Trace: "ch3" + recordSeparator + "x,12,345 note" gives fragment "ch3"; dropping
                // up to the first comma leaves "12,345 note", so startPage 12, and the space at 6
                // after the comma at 2 gives offset 345 and bookmark "note". "x,12" gives just
                // startPage 12. A separator at index 0 is not treated as a fragment.
                int pos = query.indexOf(TextPageView.recordSeparator);
                if (pos > 0) {
                    fragment = query.substring(0, pos);
                    query = query.substring(pos + 1);
                }

                query = query.substring(query.indexOf(',') + 1);
                int split = query.indexOf(',');
                if (split > 0) {
                    startPage = Integer.parseInt(query.substring(0, split));
                    int split2 = query.indexOf(' ');
                    if (split2 > 0 && split2 > split) {
                        bookmark = query.substring(split2 + 1);
                        startOffset = Integer.parseInt(query.substring(split + 1, split2));
                    }
                } else
                    startPage = Integer.parseInt(query);
            }

            // lastFiles holds one record per line with tab separated fields: path, "page" or
            // "page:offset", charset, and at index 4 a fragment. "12:345" gives page 12 and offset
            // 345. The stored position is used only without a start query, but a stored charset
            // always applies; an empty or "-" charset is ignored.
            if (MainActivity.lastFiles != null) {
                StringTokenizer t = new StringTokenizer(MainActivity.lastFiles, "\n");
                while (t.hasMoreTokens()) {
                    String b = t.nextToken();
                    String[] d = b.split("\t");
                    if (path.equals(d[0])) {
                        if (query == null) {
                            int idx = d[1].indexOf(':');
                            if (idx < 0)
                                startPage = Integer.parseInt(d[1]);
                            else {
                                startPage = Integer.parseInt(d[1].substring(0, idx));
                                startOffset = Integer.parseInt(d[1].substring(idx + 1));
                            }
                            if (d.length > 4)
                                fragment = d[4];
                        }
                        if (d.length > 2 && d[2].length() > 0 && !d[2].equals("-"))
                            charset = d[2];

                        result.restored = true;
                        break;
                    }
                }
            }

            // An unknown chapter fragment shows its name in a toast and restarts at the top.
            if (fragment != null && !document.gotoChapterIndex(fragment)) {
                final String fm = fragment;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                activity.getString(ResourceIds.fragmentfail).replace("{0}", fm),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                startPage = 0;
                startOffset = 0;
            }

            // A null charset here is the same value the charset dialog passes for its automatic
            // entry.
            document.setLinkTarget(charset);
            result.document = document;
            result.startPage = startPage;
            result.startOffset = startOffset;
            result.fragment = fragment;
            result.bookmark = bookmark;
            return result;
        } else if (result.loadFailed && uri != null)
            return result;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(ResourceIds.nofile),
                        Toast.LENGTH_LONG).show();
            }
        });
        activity.finish();
        return null;
    }

    /**
     * Reapplies orientation, screen-on and brightness, re-hides the navigation bar in fullscreen
     * mode 2, and shows either the help buttons or the normal controls.
     */
    private void restoreState() {
        applyOrientation();
        if (ttsPlaying && ttsPaused) {
            // Paused speech passes fromTapZone: without a page timer the screen stays on at normal
            // brightness, with one the brightness is limited; everything else uses the plain
            // settings.
            applyFullscreen(!pageView.hasTimer, true);
        } else {
            applyFullscreen(true, false);
        }

        lastTouchTime = SystemClock.uptimeMillis();
        if (MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            uiHidden = true;
        }

        if (helpMode) {
            findViewById(ViewIds.helpbtns).setVisibility(View.VISIBLE);
            pageView.setVisibility(View.GONE);
            buttonsBar.setVisibility(View.GONE);
            buttonsBar2.setVisibility(View.GONE);
        } else {
            // Paused speech zeroes the page view's touch time; in multi-window mode the view is
            // also invalidated so it redraws.
            if (pageView != null && ttsPaused) {
                pageView.lastTouchTime = 0;
                if (isInMultiWindowMode())
                    pageView.invalidate();
            }
            updateControlsVisibility();
        }
    }

    /**
     * Runs on the UI thread every 200ms: refreshes the clock, fades the controls and drives the
     * slideshow timer.
     */
    final Runnable tickRunnable = new Runnable() {
        // old is the last clock text drawn; firstRun starts false and becomes true after the first
        // successful updateClock, so the first tick always tries to draw.
        String old;
        boolean firstRun;

        @Override
        public void run() {
            try {
                if (pageView != null) {
                    // The clock is left alone while the page view is speaking.
                    if (!pageView.speaking) {
                        String progress = pageView.getClock();
                        // Redraw when the battery changed, nothing was drawn yet, a refresh is
                        // pending or the text differs; the state advances only if updateClock
                        // returns true, so a refused update is tried again next tick.
                        if ((MainActivity.batteryUpdated
                                || !firstRun
                                || pendingRefresh
                                || progress != null
                                        && !progress.equals(old))
                                && pageView.updateClock(progress)) {
                            old = progress;
                            pendingRefresh = false;
                            firstRun = true;
                        }
                    }

                    long now = System.currentTimeMillis();
                    // 1200 ms after the last showControls(true) the arrows fade unless the view is
                    // busy, and the play bar is hidden while speech auto-scrolls.
                    if (now - lastInteractionTime > 1200) {
                        if (!pageView.busy2 && controlsVisible)
                            showControls(false);
                        if (ttsPlaying && pageView.autoScroll)
                            buttonsBar2.setVisibility(View.GONE);
                    }

                    if (slideshowMode) {
                        tickTimer();
                    }
                }
                // When the shared reading timer has expired the activity finishes, and finished
                // also stops the ticker thread.
                if (ImageViewActivity.isTimerExpired(lastTouchTime)) {
                    Toast.makeText(TextViewActivity.this, ResourceIds.timerfinish,
                            Toast.LENGTH_SHORT)
                            .show();
                    finish();
                    finished = true;
                }
            } catch (Exception ignore) {
            }
        }
    };

    /**
     * Once the remaining time reaches 0 it advances one page, with the animated turn when bits
     * 8-15 of showStartEnd are set, or ends the slideshow on the last page and saves it as
     * finished. timerRunning stays false until resetTimer runs again.
     */
    void tickTimer() {
        if (timerBar == null)
            return;
        if (!timerRunning)
            return;

        timerDone = true;
        int diff = (int) (timerEnd - System.currentTimeMillis());
        if (diff <= 0) {
            timerRunning = false;
            int idx = pageView.pageIndex;
            if (idx + 1 < pageView.pageCount) {
                if ((MainActivity.showStartEnd & 0xff00) != 0)
                    pageView.turnPage(true);
                else
                    pageView.setView(idx + 1);
            } else {
                stopSlideshow();
                saveProgress(true);
            }
        } else {
            // Progress counts tenths of a second: 4350 ms left shows 43 of a maximum of duration *
            // 10.
            timerBar.setProgress(diff / 100);
        }
    }

    /**
     * Does nothing when the arrow bar is not shown. A busy view keeps the arrows at full alpha
     * even when hiding was asked for, and refreshes lastInteractionTime.
     */
    public void showControls(boolean show) {
        if (!isControlsShown())
            return;

        if (show || pageView.busy2) {
            lastInteractionTime = System.currentTimeMillis();
            controlsVisible = true;
            brightness = 0xff;
        } else {
            controlsVisible = false;
            brightness = 64;
        }
        updateButtonAlpha();
    }

    /**
     * Duration in seconds is the visible character count times 60 over timerFactor, at least 2;
     * sources in mode 1 always get 2. For 300 characters at 200 per minute that is 90 s, a bar
     * maximum of 900 and an end 90000 ms from now.
     */
    void resetTimer() {
        if (timerBar == null)
            return;
        timerBar.setVisibility(View.VISIBLE);
        timerRunning = true;
        timerPaused = false;
        int duration = 2;
        if (pageView.book.getMode() != 1)
            duration = Math.max(2, countCharacters() * 60 / timerFactor);
        timerEnd = System.currentTimeMillis() + duration * 1000L;
        timerBar.setMax(duration * 10);
        timerBar.setProgress(duration * 10);
    }

    /**
     * Setting 4 maps to 10, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR; other values are passed
     * on as requested orientation constants.
     */
    void applyOrientation() {
        setRequestedOrientation(MainActivity.orientation == 4 ? 10 : MainActivity.orientation);
    }

    /**
     * Both dismissing and choosing store the dialog's show again state in guide bit 0x10 and save
     * it, then continue the chain: orientation dialog (guide bit 2) for a fresh open, else rewind
     * guide, else charset options (guide bit 8), else the evaluation prompt.
     */
    void showFirstRunPrompts() {
        new SensorAction(TextViewActivity.this) {
            @Override
            public void onDismissed() {
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 0x10
                        : MainActivity.guide & ~0x10;
                MainActivity.savePreferences(TextViewActivity.this);
                if (!restoredFile && !nextFlag && (MainActivity.guide & 2) > 0)
                    showOrientationDialog();
                else if (startupFlag) {
                    startupFlag = false;
                    showRewindGuide();
                } else if (!restoredFile && !nextFlag
                        && (MainActivity.guide & 8) > 0)
                    openCharsetOptions();
                else if (!MainActivity.evaluationShown)
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(TextViewActivity.this);
            }

            @Override
            public void selectOption(int initialVolume) {
                super.selectOption(initialVolume);
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 0x10
                        : MainActivity.guide & ~0x10;
                MainActivity.savePreferences(TextViewActivity.this);
                if (!restoredFile && !nextFlag && (MainActivity.guide & 2) > 0)
                    showOrientationDialog();
                else if (startupFlag) {
                    startupFlag = false;
                    showRewindGuide();
                } else if (!restoredFile && !nextFlag
                        && (MainActivity.guide & 8) > 0)
                    openCharsetOptions();
                else if (!MainActivity.evaluationShown)
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(TextViewActivity.this);
            }
        }.showDialog();
    }

    void openCharsetOptions() {
        showCharsetDialog(this, pageView.getTextInterface());
    }

    /**
     * Passes the window width so the setup screen can size itself; no history is kept for it.
     */
    void openColorSetup() {
        Intent intent = new Intent(this, ColorSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        startActivity(intent);
    }

    void openFontSetup() {
        Intent intent = new Intent(this, FontSetupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        startActivity(intent);
    }

    /**
     * Help opens only in portrait, sized to the decor view.
     */
    void showHelp() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("w", decorView.getWidth());
            intent.putExtra("h", decorView.getHeight());
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("src", DrawableIds.help_text);
            intent.putExtra("width", decorView.getWidth());
            startActivity(intent);
        }
    }

    /**
     * Shown only while guide bit 0x100 is set and the document has at least two pages, or no page
     * view exists yet.
     */
    void showRewindGuide() {
        if ((MainActivity.guide & 0x100) == 0)
            return;
        if (pageView == null || pageView.pageCount >= 2) {
            dialogShown = true;
            new MessageDialog(this, getString(ResourceIds.guide),
                    getString(ResourceIds.rewindclosed),
                    getString(ResourceIds.rewindall), false, true, true, null, false) {

                @Override
                public void onConfirmed() {
                    // Confirming jumps to the start: the third tab separated field of the first
                    // contents entry goes to tryPassword, or page 0 is shown when there are no
                    // contents. The guide bit is cleared unless isShowAgainUnchecked() holds.
                    if (!isShowAgainUnchecked()) {
                        MainActivity.guide &= ~0x100;
                        MainActivity.savePreferences(TextViewActivity.this);
                    }

                    List<String> contents = pageView.book.getContents();
                    if (contents != null && contents.size() > 0) {
                        pageView.tryPassword(contents.get(0).split("\t")[2]);
                    } else
                        pageView.setView(0);
                }

                @Override
                public void onDismissed() {
                    // Only a neutral dismissal clears the guide bit, and again not when
                    // isShowAgainUnchecked() holds.
                    if (!neutralClicked || isShowAgainUnchecked())
                        return;
                    MainActivity.guide &= ~0x100;
                    MainActivity.savePreferences(TextViewActivity.this);
                }
            }.resizeDialog();
        }
    }

    /**
     * Opens FSTextActivity for the current document only when both the view and its source exist.
     */
    void openFileInfo() {
        if (pageView != null && pageView.book != null) {
            Intent intent = new Intent(this, FSTextActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("file", pageView.book.getUri());
            intent.putExtra("width", decorView.getWidth());
            startActivity(intent);
        }
    }

    /**
     * Hides the bar and shows the stop toast only when the timer actually ticked and the low byte
     * of showStartEnd is set; both run flags are reset.
     */
    void stopSlideshow() {
        if (timerBar != null)
            timerBar.setVisibility(View.GONE);
        if (timerDone && (MainActivity.showStartEnd & 0xff) > 0)
            Toast.makeText(this, ResourceIds.slide_stop, Toast.LENGTH_SHORT)
                    .show();
        timerDone = false;
        timerRunning = false;
    }

    /**
     * Switches the play button to the pause icon and hides the read-aloud button, optionally all
     * bars and menu buttons too, then locks the current orientation.
     */
    void showTtsPaused(boolean hideControls) {
        playButton.setBackgroundResource(DrawableIds.tts_pausex);
        ttsButton.setVisibility(View.GONE);
        if (hideControls) {
            buttonsBar2.setVisibility(View.GONE);
            buttonsBar.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            menuButton2.setVisibility(View.GONE);
        }
        AppUtils.lockOrientationByRotation(this);
    }

    /**
     * Restores the controls for normal reading; the arrow bar comes back when any of paging bits
     * 4, 0x20, 0x100 or 0x800 is set, the same set updateControlsVisibility uses.
     */
    void showTtsPlaying(boolean updateIcons) {
        if (updateIcons) {
            playButton.setBackgroundResource(DrawableIds.tts_playx);
            ttsButton
                    .setBackgroundResource(ttsSetup ? DrawableIds.tts_stopx
                            : DrawableIds.tts_setupx);
        }
        if (!isMenuHidden()) {
            buttonsBar2.setVisibility(View.VISIBLE);
            ttsButton.setVisibility(View.VISIBLE);
            pageView.updateBottomMargin2(false);
        }
        if ((MainActivity.textPaging & 4) != 0
                || (MainActivity.textPaging & 0x20) != 0
                || (MainActivity.textPaging & 0x100) != 0
                || (MainActivity.textPaging & 0x800) != 0)
            buttonsBar.setVisibility(View.VISIBLE);
        pageView.autoScroll = false;
        if (updateIcons) {
            pageView.handleTapZone();
            showControls(true);
        }
        try {
            // Reapplying the requested orientation releases the lock taken in showTtsPaused; an
            // IllegalArgumentException from it is ignored.
            applyOrientation();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Saves only when the page view is ready, or when the source is in mode 1. The argument is
     * stored in book2.available (the lines may be reused once finished) before the recent list is saved.
     */
    void saveProgress(boolean finished) {
        if (pageView != null && (pageView.isReady() || pageView.book.getMode() == 1)) {
            pageView.book2.available = finished;
            ImageViewActivity.saveRecentFiles(pageView.getLastInfo(), this);
        }
    }

    /**
     * Writes back every key initViews reads, so a change of a key or its packing must be made in
     * both places. Padding is packed as left | top << 16, the font value is the typeface name
     * followed by bookTitle, and apply() writes asynchronously. Returns false only without a page
     * view.
     */
    boolean savePreferences() {
        if (pageView == null)
            return false;
        SharedPreferences.Editor e = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
        e.putInt("tcolor", pageView.getColor());
        e.putString("bgcolor", pageView.colorSpec);
        e.putInt("tsize", (int) pageView.getTextSize());
        e.putInt("space", (int) (pageView.getLineSpace() * 100) - 100);
        e.putString("font", pageView.getTypeFace() + pageView.bookTitle);
        e.putBoolean("bold", pageView.isBold());
        e.putBoolean("shadow", pageView.isShadow());
        e.putBoolean("italic", pageView.isItalic());
        e.putInt("paging2", MainActivity.textPaging);
        e.putFloat("twidth", pageView.textPaint.getTextScaleX());
        e.putInt("padding", pageView.getPaddingLeft() | pageView.getPaddingTop() << 16);
        e.putInt("tarrow", arrowId);
        e.putInt("iarrow", arrowId); // sync
        e.putInt("playbottom", playBottom);
        e.putString("lastfiles", MainActivity.lastFiles);
        e.putBoolean("underline", pageView.isUnderline());
        MainActivity.saveSettings(e);
        e.apply();
        return true;
    }

    /**
     * A single embedded font is applied directly; otherwise the names are listed in the map's key
     * order without a preselected item.
     */
    void chooseEmbeddedFont() {
        if (TextPageView.fontMap.size() == 1) {
            pageView.setFontByName(TextPageView.fontMap.keySet().iterator().next());
        } else {
            final String[] fonts = new String[TextPageView.fontMap.size()];
            int idx = 0;
            for (String name : TextPageView.fontMap.keySet())
                fonts[idx++] = name;
            new ListMenuDialog(this, getString(ResourceIds.embedfont2), fonts, -1) {
                @Override
                public void onItemSelected() {
                    pageView.setFontByName(fonts[selectedIndex]);
                }
            }.show();
        }
    }

    /**
     * The low byte of MainActivity.arrowType picks the icon, values 1 to 4 a shaped one and any
     * other value the default; both arrows use the same drawable.
     */
    void updateArrowIcons() {
        if (pageView == null)
            return;
        int arrowType = MainActivity.arrowType & 0x000000ff;
        int resId = DrawableIds.prevx;
        if (arrowType == 1) {
            resId = DrawableIds.leafx;
        } else if (arrowType == 2) {
            resId = DrawableIds.cloverx;
        } else if (arrowType == 3) {
            resId = DrawableIds.circlex;
        } else if (arrowType == 4) {
            resId = DrawableIds.squarex;
        }
        prevButton.setBackgroundResource(resId);
        nextButton.setBackgroundResource(resId);
    }

    /**
     * The screen stays on when the global setting asks for it, or when called for a tap zone with
     * normal brightness; brightness is either the stored value or the limited variant.
     */
    void applyFullscreen(boolean normalBrightness, boolean fromTapZone) {
        if (MainActivity.keepScreenOn || fromTapZone && normalBrightness)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (normalBrightness)
            AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
        else
            AppUtils.setLimitedBrightness(getWindow(), MainActivity.brightness);
    }

    /**
     * Clears the shared font map on every call and refills it only for a BookReader. On a first
     * load, state 3 applies the remembered embedded font when present or asks for one; states 0
     * and 1 become 0 and reopen the guide chain. A reload without fonts can restore the default
     * typeface.
     */
    void loadEmbeddedFonts(boolean reload, boolean restoreDefault) {
        TextPageView.fontMap.clear();
        if (isBook) {
            TextPageView.fontMap.putAll(((BookReader) pageView.book).loadFonts());
            if (TextPageView.fontMap.size() > 0) {
                if (!reload) {
                    if (embedFontState == 3) {
                        embedFontState = 1;
                        if (TextPageView.embedName != null
                                && TextPageView.fontMap.containsKey(TextPageView.embedName)) {
                            pageView.textPaint.setTypeface(TextPageView.fontMap
                                    .get(TextPageView.embedName));
                        } else
                            chooseEmbeddedFont();
                    } else if (embedFontState < 2) {
                        embedFontState = 0;
                        dialogShown = false;
                    }
                }
            } else if (reload && restoreDefault) {
                pageView.textPaint.setTypeface(pageView.getDefaultFont());
            }
        }
    }

    /**
     * Closes whatever archive the source holds open; plain text sources need nothing.
     */
    void releaseDocument() {
        if (pageView.book instanceof EpubSource)
            ((EpubSource) pageView.book).closeArchive();
        else if (pageView.book instanceof BookReader)
            ((BookReader) pageView.book).closeZip();
    }

    /**
     * Stores a nonzero timestamp that onCreate only checks for being above 0, then runs the
     * backup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        BackupUtil.backup(this, false, false);
    }

    /**
     * A recreated activity sets destroyTemp and initializes ads once before initViews runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyTemp = false;
        instance = this;
        MainActivity.initAppState(this);
        if (savedInstanceState != null) {
            destroyTemp = savedInstanceState.getLong("destroy-temp", 0) > 0;
            AdBanner.initializeOnce(this, true);
        }
        initViews();
    }

    /**
     * Until unlocked, and unless started from the main screen, the lock screen is started instead.
     * A NullPointerException from restoreState means initViews did not finish, so it runs again
     * before retrying.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!fromMain && !unlocked)
            AppUtils.startLockScreen(this);
        else
            try {
                restoreState();
            } catch (NullPointerException ex) {
                initViews();
                restoreState();
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a fixed cut-off time reported by BackupUtils.now(), every start shows the backup
        // move dialog.
        if (BackupUtils.now() > 1685545200000L)
            BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2),
                    AppUtils
                            .formatDoubleNewline(getString(ResourceIds.installmaru4)), false, false);
    }

    /**
     * The receiver may not be registered if initViews failed, hence the ignored exception.
     * Progress is saved as finished before the page view and document are released so the record
     * can still be read from them; finished also stops the ticker thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception ignore) {
        }

        if (curlHelper != null) {
            curlHelper.stop();
            curlHelper.release();
            curlHelper = null;
        }
        try {
            saveProgress(true);
            savePreferences();
        } catch (Exception t) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(t),
                    ResourceIds.errormail_title);
        }
        BackupUtil.backup(this, false, false);
        finished = true;

        if (pageView != null) {
            pageView.releaseResources();
            releaseDocument();
        }
        System.gc();
    }

    /**
     * Speech is stopped, with an interrupted setup marked as playing first, and a running
     * slideshow ends. Progress is saved as not finished, and keep-screen-on is cleared until
     * restoreState sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pageView != null) {
            pageView.resetHighlight();
            if (ttsSetup) {
                ttsPlaying = true;
                ttsSetup = false;
            }
            pageView.stopTts();
            if (pageView.busy2)
                pageView.clearMapCaches();
            if (pageView.movePlay)
                pageView.resetPlayButtons();
            if (uiHidden)
                pageView.resetPlayCount();
            if (slideshowMode) {
                slideshowMode = false;
                stopSlideshow();
            }
            try {
                saveProgress(false);
                savePreferences();
            } catch (Exception t) {
                AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(t),
                        ResourceIds.errormail_title);
            }
        }
        lastTouchTime = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Request codes: 11 menu actions, 100 lock screen, 44 delete, 42 folder access grant, 15
     * changed file. Any Throwable here is swallowed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 11:
                    if (data == null)
                        return;
                    int action = data.getIntExtra("action", 0);
                    // Menu actions: 9 opens the blog, 5 orientation, 10 the more menu, 13 search,
                    // 11 read-aloud, 12 the slideshow controller at the current page. Search and
                    // read-aloud are refused for sources in mode 1.
                    if (action == 9) {
                        openBlog(this);
                    } else if (action == 5) {
                        V14MenuActivity.showOrientationDialog(TextViewActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                applyOrientation();
                            }
                        });
                    } else if (action == 10) {
                        showMore(null);
                    } else if (action == 13) {
                        if (pageView.book.getMode() == 1)
                            new MessageDialog(this, getString(ResourceIds.searchtxt),
                                    getString(ResourceIds.notsupportimage2), false, false)
                                            .resizeDialog();
                        else
                            pageView.showSearchOptions(true);
                    } else if (action == 11) {
                        if (pageView.book.getMode() == 1)
                            new MessageDialog(this, getString(ResourceIds.tts),
                                    getString(ResourceIds.notsupportimage), false, false)
                                            .resizeDialog();
                        else
                            pageView.openBookDialog(true);
                    } else if (action == 12) {
                        SlideshowController dialog = new SlideshowController(TextViewActivity.this,
                                        pageView.pageIndex, ResourceIds.slideshow_desc2);
                        dialog.resizeDialog();
                    }
                    break;

                case 100:
                    // Any return from the lock screen marks the activity unlocked, whatever the
                    // result code.
                    unlocked = true;
                    break;

                case 44:
                    if (pageView != null) {
                        final Uri uri = pageView.book.getUri();
                        // Without result data, the file is deleted through FileActions. Otherwise it
                        // is deleted through the chosen document tree.
                        if (data == null) {
                            List<File> files = Collections.singletonList(new File(uri.getPath()));
                            FileActions.showDeleteFilesDialog(files, TextViewActivity.this, true,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            pageView.finishWithResult(uri, true);
                                        }
                                    });
                        } else {
                            UsbStorageHelper.deleteWithGrant(data.getData(), this, uri, new Runnable() {
                                @Override
                                public void run() {
                                    pageView.finishWithResult(uri, true);
                                }
                            });
                        }
                    }
                    break;

                case 42:
                    // From API 30 any chosen tree is accepted; below that the tree must match the
                    // volume of the open file. The permission is then kept and the edit dialog
                    // opens.
                    if (data == null || resultCode != RESULT_OK)
                        return;
                    int version = Build.VERSION.SDK_INT;
                    Uri uri2 = data.getData();
                    if (uri2 != null
                            && (version > 29 || UsbStorageHelper.validateVolume(this, uri2, pageView.book
                                    .getUri().getPath()))) {
                        UsbStorageHelper.updateUriPermission(this, uri2, true);
                        pageView.showEditDialog(false);
                    }
                    break;

                case 15:
                    // An edited file is reloaded on the next focus gain; sources whose progress
                    // total is not 1 go back to the automatic charset.
                    if (resultCode == RESULT_OK) {
                        fileChanged = true;
                        if (pageView.book.getProgressTotal() != 1)
                            pageView.book.setLinkTarget(null);
                    }
                    break;

            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Locale is reapplied and cached bitmaps dropped. While focused, after the next layout,
        // screens with screenSize below 10 release all banners and the ad restarts for the new
        // size.
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocaleToActivity(this);
        if (pageView != null)
            pageView.recycleBitmaps();

        if (hasFocus)
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.screenSize < 10)
                        AdBanner.releaseAll();
                    startAd();
                }
            });
    }

    /**
     * Clears the shown bitmap and hides the image panel; the view argument lets layouts call it
     * directly.
     */
    public void closeImage(View v) {
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imagePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Blocks with sleeps, so it must not run on the UI thread. After the delay it polls focus up
     * to 30 times at 100 ms, about 3 s, stops early when the timer is done, the activity finished
     * or the slideshow off, and posts startTimer once focused.
     */
    void startTimerWhenFocused(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception t) {
        }
        int attempts = 0;
        while (attempts < 30) {
            if (timerDone || finished || !slideshowMode)
                break;
            if (!hasFocus) {
                try {
                    Thread.sleep(100);
                } catch (Exception t) {
                }
                attempts++;
                continue;
            }
            synchronized (pageView) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startTimer();
                    }
                });
            }
            break;
        }
    }

    /**
     * Counts the visible characters; four blanks or empty lines count as one character.
     */
    int countCharacters() {
        int last = pageView.getLastLine();
        int i, charCount = 0;
        int spaceCount = 0;
        // Characters above '/' count, digits included; anything at or below '/' counts as blank,
        // and a line starting with the replacement character is skipped. "Hi, you" gives 5
        // characters and 2 blanks; with two empty lines that is 4 blanks, so 5 + 1 = 6.
        for (i = pageView.firstLine; i <= last; i++) {
            String line = pageView.book2.getPage(i);
            if (line == null)
                continue;
            if (line.trim().length() == 0) {
                spaceCount++;
                continue;
            }

            int charIdx = 0;
            for (char c : line.toCharArray()) {
                if (charIdx == 0 && c == BookReader.REPLACEMENT_CHAR)
                    break;
                if (c > '/')
                    charCount++;
                else
                    spaceCount++;
                charIdx++;
            }
        }
        return charCount + spaceCount / 4;
    }

    /**
     * On focus gain it stops while locked, handles a one-time "edit" extra or the first-run help,
     * arranges the arrows, starts the ad, and reloads a changed file in the background. Otherwise
     * the guide chain shows at most one dialog, and afterwards pending speech or the slideshow
     * starts. Losing focus cancels a pending ad load.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            if (!fromMain && !unlocked)
                return;
            if (MainActivity.keyboard > 0)
                dummyView.requestFocus();

            // The extra is removed so the edit dialog opens only on the first focus gain.
            if (getIntent().getBooleanExtra("edit", false)) {
                getIntent().removeExtra("edit");
                pageView.showEditDialog(true);
                return;
            } else if ((MainActivity.tipFlags & 2) == 0) {
                // tipFlags bit 2 marks that the help was shown once; it is saved before the help
                // opens.
                MainActivity.tipFlags |= 2;
                MainActivity.savePreferences(TextViewActivity.this);
                showHelp();
                return;
            }
            ImageViewView.arrangeButtons((MainActivity.arrowType >> 16) & 0xff, prevButton, nextButton,
                    buttonsBar, this);
            startAd();
            if (fileChanged) {
                fileChanged = false;
                if (pageView == null)
                    return;
                pageView.handleTapZone();
                AppUtils.showWaitingDialog(TextViewActivity.this, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface d) {
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                pageView.reloadPage();
                                AppUtils.dismissQuietly(d);
                            }
                        }, TextViewActivity.this);
                    }
                });
                return;
            }

            if (pageView == null)
                return;
            dialogShown = dialogShown || helpMode;
            if (!dialogShown) {
                TextLines lines = pageView.book2;
                // An image-only archive with no text lines offers the image viewer: confirming
                // returns the path with "force-imageviewer" and a neutral choice closes the file.
                if ((lines == null || lines.getCount() == 0)
                        && pageView.book instanceof EpubSource
                        && ((EpubSource) pageView.book).isImageArchive()) {
                    dialogShown = true;
                    new MessageDialog(TextViewActivity.this,
                            getString(ResourceIds.guide), getString(ResourceIds.launchasimage),
                            getString(ResourceIds.imageviewer),
                            getString(ResourceIds.closefile)) {

                        @Override
                        public void onDismissed() {
                            if (!neutralClicked)
                                return;
                            TextViewActivity.this.finish();
                        }

                        @Override
                        public void onConfirmed() {
                            Intent ret = new Intent();
                            ret.putExtra("file", pageView.book.getUri().getPath());
                            ret.putExtra("force-imageviewer", true);
                            TextViewActivity.this.setResult(Activity.RESULT_OK, ret);
                            TextViewActivity.this.finish();
                        }
                    }.resizeDialog();
                }

                else if ((MainActivity.guide & 1) > 0
                        && (MainActivity.guide & 0x10) == 0
                        || (MainActivity.guide & 0x10) > 0
                                && SensorAction.isRecheckDue()) {
                    dialogShown = true;
                    showFirstRunPrompts();
                }

                else if (!restoredFile && !nextFlag
                        && (MainActivity.guide & 2) > 0) {
                    dialogShown = true;
                    showOrientationDialog();
                }

                else if (startupFlag) {
                    startupFlag = false;
                    showRewindGuide();
                }

                else if (!restoredFile && !nextFlag
                        && (MainActivity.guide & 8) > 0) {
                    dialogShown = true;
                    openCharsetOptions();
                }

                else if ((MainActivity.tipFlags & 0x4000) == 0
                        && ((MainActivity.textPaging & 4) != 0
                                || (MainActivity.textPaging & 0x20) != 0
                                || (MainActivity.textPaging & 0x800) != 0 || (MainActivity.textPaging & 0x100) != 0)) {
                    dialogShown = true;
                    MainActivity.tipFlags |= 0x4000;
                    MainActivity.savePreferences(TextViewActivity.this);
                    new MessageDialog(TextViewActivity.this,
                            getString(ResourceIds.selectact2),
                            getString(ResourceIds.guide_arrow),
                            getString(ResourceIds.showsetting),
                            getString(ResourceIds.info)) {

                        @Override
                        public void onDismissed() {
                            if (!neutralClicked)
                                return;
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "https://blog.example/author/221053971554"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            TextViewActivity.this.startActivity(intent);
                        }

                        @Override
                        public void onConfirmed() {
                            ImageViewView.showArrowOptions(TextViewActivity.this,
                                    pageView, prevButton, nextButton, buttonsBar);
                        }
                    }.resizeDialog();
                } else if ((MainActivity.guide & 8) == 0
                        && (MainActivity.guide & 1) == 0
                        && pageView.book.getProgressTotal() == -1) {
                    dialogShown = true;
                    MainActivity.guide |= 1;
                    MainActivity.savePreferences(TextViewActivity.this);
                    new MessageDialog(TextViewActivity.this, getString(ResourceIds.charset),
                            getString(ResourceIds.charsetfail)
                                    .replace("{0}", AppUtils.getDefaultCharset()),
                            getString(ResourceIds.showsetting)) {
                        @Override
                        public void onConfirmed() {
                            openCharsetOptions();
                        }
                    }.resizeDialog();
                } else if (embeddedFonts) {
                    dialogShown = true;
                    embeddedFonts = false;
                    MainActivity.tipFlags |= 0x100000;
                    MainActivity.savePreferences(TextViewActivity.this);
                    new MessageDialog(TextViewActivity.this,
                            getString(ResourceIds.guide),
                            AppUtils.highlightTwoMarks(getString(ResourceIds.epubguide2)),
                            getString(ResourceIds.showsetting)) {
                        @Override
                        public void onConfirmed() {
                            Intent intent = new Intent(TextViewActivity.this,
                                    PrefActivity.class);
                            intent.putExtra("popup", "dorvitra_textopt");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            TextViewActivity.this.startActivity(intent);
                        }
                    }.resizeDialog();
                } else if (Build.VERSION.SDK_INT > 28 && MainActivity.runCount > 10
                        && (MainActivity.guide & 2) == 0
                        && ((MainActivity.textPaging & 0x10) != 0
                                || (MainActivity.textPaging & 0x20) != 0
                                || (MainActivity.textPaging & 0x40) != 0
                                || (MainActivity.textPaging & 0x2000) != 0)) {
                    dialogShown = true;
                    MainActivity.guide |= 2;
                    MainActivity.savePreferences(TextViewActivity.this);
                    new MessageDialog(TextViewActivity.this, getString(ResourceIds.ani),
                            getString(ResourceIds.curl2guide),
                            getString(ResourceIds.showsetting)) {
                        @Override
                        public void onConfirmed() {
                            Intent intent = new Intent(TextViewActivity.this,
                                    PrefActivity.class);
                            intent.putExtra("popup", "dorvitra_ani");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            TextViewActivity.this.startActivity(intent);
                        }
                    }.resizeDialog();
                } else if (MainActivity.isActive
                        && MainActivity.runCount > 49
                                && !Locale.KOREA.getCountry().equals(
                                        AppUtils.getAppLocale().getCountry())) {
                    dialogShown = true;
                    AppUtils.showPurchaseDialog(TextViewActivity.this);
                } else if (!MainActivity.evaluationShown)
                    dialogShown = MainActivity.evaluationShown = AppUtils
                            .showEvaluationIfDue(TextViewActivity.this);

                // a guide dialog cancels automatic reading and slideshow
                if (ttsPlaying && dialogShown) {
                    ttsPlaying = false;
                    TextViewView.spacingUnit = 0;
                    TextPageView.cancelAutoStart();
                }
                if (slideshowMode && dialogShown) {
                    slideshowMode = false;
                    TextViewView.spacingUnit = 0;
                    stopSlideshow();
                }
            }
            // From here on the guide chain is skipped for this activity, unless loadEmbeddedFonts
            // clears the flag.
            dialogShown = true;

            if (ttsPlaying) {
                // Autostarted speech begins only when a start is pending, the page has lines,
                // speech is not paused and an engine exists; otherwise, unless paused, autostart
                // is cancelled.
                if (pageView.speakPending && pageView.linesPerPage > 0 && !ttsPaused) {
                    TextToSpeech speech = TextPageView.tts;
                    if (speech != null) {
                        pageView.collectLanguages(speech);
                        pageView.startSpeech(pageView.loaded, null);
                        return;
                    }
                }
                if (!ttsPaused) {
                    ttsPlaying = false;
                    TextViewView.spacingUnit = 0;
                    TextPageView.cancelAutoStart();
                }
            } else if (slideshowMode) {
                // Synchronized on the page view, the same lock startTimerWhenFocused takes before
                // posting startTimer.
                synchronized (pageView) {
                    if (!timerDone)
                        startTimer();
                }
            }

        } else if (adManager != null)
            adManager.cancelPending();
    }

    /**
     * The factor and toast are set before jumping to timerStart. timerRunning is set only by
     * resetTimer and toggleTimerPause.
     */
    void startTimer() {
        if (timerBar == null)
            timerBar = (ProgressBar) findViewById(ViewIds.timer);
        timerBar.setVisibility(View.VISIBLE);

        timerFactor = (MainActivity.applyTheme >> 8 & 0xff) * 20;
        if ((MainActivity.showStartEnd & 0xff) > 0)
            Toast.makeText(this, ResourceIds.slide_start, Toast.LENGTH_SHORT)
                    .show();
        pageView.jumpToPage(timerStart, false, true, false);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Every pointer scroll is consumed. With a wheel flag low byte of 0 it turns a page,
        // downward (negative vertical axis) forward; otherwise it flings by twice the view's fling
        // limit.
        if (pageView != null
                && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
                if ((MainActivity.wheelFlags & 0xff) <= 0) {
                    pageView.turnPage(true);
                    return true;
                } else
                    pageView.flingBy(-pageView.flingLimit * 2);
            } else {
                if ((MainActivity.wheelFlags & 0xff) <= 0) {
                    pageView.turnPage(false);
                    return true;
                } else
                    pageView.flingBy(pageView.flingLimit * 2);
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastTouchTime = SystemClock.uptimeMillis();
        // Volume keys turn pages only when one of paging bits 0x40, 0x200, 0x1000 or 8 is set;
        // while speech is paused they keep their normal role.
        if ((MainActivity.textPaging & 0x40) != 0
                || (MainActivity.textPaging & 0x200) != 0
                || (MainActivity.textPaging & 0x1000) != 0
                || (MainActivity.textPaging & 8) != 0) {
            boolean turnNext;
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (ttsPaused)
                        return super.onKeyDown(keyCode, event);
                    else if ((MainActivity.textPaging & 0x2000000) != 0) {
                        // presses within 400ms of the last handled one are ignored
                        if (lastVolumeKeyTime >= 0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
                            lastVolumeKeyTime = -1;
                            // Volume down turns forward and volume up back by default; bit
                            // 0x1000000 swaps them and bit 0x40000000 makes both turn forward.
                            // With bit 0x2000000 a press within 400 ms of the last handled turn is
                            // ignored.
                            turnNext = (MainActivity.textPaging & 0x40000000) != 0
                                    || (MainActivity.textPaging & 0x1000000) == 0;
                            pageView.turnPage(turnNext);
                            lastVolumeKeyTime = SystemClock.uptimeMillis();
                        }
                    } else {
                        turnNext = (MainActivity.textPaging & 0x40000000) != 0
                                || (MainActivity.textPaging & 0x1000000) == 0;
                        pageView.turnPage(turnNext);
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (ttsPaused)
                        return super.onKeyDown(keyCode, event);
                    else if ((MainActivity.textPaging & 0x2000000) != 0) {
                        if (lastVolumeKeyTime >= 0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
                            lastVolumeKeyTime = -1;
                            turnNext = (MainActivity.textPaging & 0x40000000) != 0
                                    || (MainActivity.textPaging & 0x1000000) != 0;
                            pageView.turnPage(turnNext);
                            lastVolumeKeyTime = SystemClock.uptimeMillis();
                        }
                    } else {
                        turnNext = (MainActivity.textPaging & 0x40000000) != 0
                                || (MainActivity.textPaging & 0x1000000) != 0;
                        pageView.turnPage(turnNext);
                    }
                    return true;
            }
        }

        // Back first stops speech, then a slideshow, then an open image; only otherwise does it
        // finish with a "closed" extra and result -1, which is RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ttsPlaying || ttsSetup) {
                TextViewView.spacingUnit = 0;
                ttsPlaying = true;
                ttsSetup = false;
                pageView.stopTts();
                applyFullscreen(true, false);
            } else {
                if (slideshowMode) {
                    slideshowMode = false;
                    TextViewView.spacingUnit = 0;
                    stopSlideshow();
                    return true;
                }
                if (imagePanel != null && imagePanel.getVisibility() == View.VISIBLE) {
                    closeImage(null);
                    return true;
                }
                Intent intent = new Intent();
                intent.putExtra("closed", true);
                setResult(-1, intent);
                finish();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (ttsPlaying || ttsSetup) {
                navigateAction(2);
                return true;
            }
            if (slideshowMode) {
                toggleTimerPause();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } else if (AppUtils.handleKeyboardNotice(this, event,
                ResourceIds.keyboarddesc_viewer)) {
            return true;
        } else if (MainActivity.keyboard > 0 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP)) {
            pageView.turnPage(false);
            return true;
        } else if (MainActivity.keyboard > 0 && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN)) {
            pageView.turnPage(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            if (event.isCtrlPressed())
                showOpt(null);
            return true;
        } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
            if (PathUtil.consumeShortcut(this))
                return true;
            else if (ttsPlaying || ttsSetup)
                navigateAction(8);
            else if (slideshowMode)
                toggleTimerPause();
            else
                pageView.turnPage(true);
            return true;
        } else if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
            if (PathUtil.consumeShortcut(this))
                return true;
            else if (ttsPlaying || ttsSetup)
                navigateAction(8);
            else if (slideshowMode)
                toggleTimerPause();
            else
                pageView.turnPage(false);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the move-play tip when the play bar is visible, else the read-aloud tip.
     */
    void showMenuPopup() {
        if (isButtonsShown())
            TextPageView.showMovePlayTip(this, pageView, playButton, ttsButton);
        else
            TextPageView.showTtsTip(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu key reach onPrepareOptionsMenu.
        return true;
    }

    /**
     * The menu key launches the same menu screen as openMenu with the bottom layout; returning
     * false keeps the system menu from opening.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastTouchTime = SystemClock.uptimeMillis();
        Intent intent;
        if ((MainActivity.menuButton & 0xff00) == 256
                || (MainActivity.menuButton & 0xff00) == 768) {
            intent = new Intent(this, FSTextActivity.class);
            intent.putExtra("menu", true);
            intent.putExtra("file", pageView.book.getUri());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.textmenu_bottom);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("class", "TextViewActivity");
        intent.putExtra("width", decorView.getWidth());

        startActivityForResult(intent, 11);
        return false;
    }

    public void showOpt(View v) {
        lastTouchTime = SystemClock.uptimeMillis();
        // Ignored while speech auto-scrolls, like the arrow buttons.
        if (ttsPlaying && pageView.autoScroll)
            return;
        openMenu(false);
    }

    public void showOpt2(View v) {
        lastTouchTime = SystemClock.uptimeMillis();
        openMenu(true);
    }

    public void showMore(View v) {
        if (pageView != null) {
            // Bits 8-15 of MainActivity.menuButton equal to 2 or 3 open the action menu, any other
            // value the select menu.
            if ((MainActivity.menuButton >> 8 & 0xff) == 2 || (MainActivity.menuButton >> 8 & 0xff) == 3)
                pageView.showActionMenu(false);
            else
                pageView.showSelectMenu(false);
        }
    }

    /**
     * Returns the document path with RESULT_OK so the caller can open it again.
     */
    public void reopenMe(View v) {
        Intent ret = new Intent();
        ret.putExtra("file", pageView.book.getUri().getPath());
        setResult(Activity.RESULT_OK, ret);
        finish();
    }

    /**
     * ttsPrefs is colon separated and its fourth field holds flags; the play bar is hidden in help
     * mode, with fewer than four fields or when bit 0x100 is clear. "x:y:z:256" shows it.
     */
    boolean isMenuHidden() {
        String[] vals = MainActivity.ttsPrefs.split(":");
        return helpMode || vals.length < 4 || (Integer.parseInt(vals[3]) & 0x100) == 0;
    }

    /**
     * Any previous player is stopped and released first, so at most one runs; a new one starts
     * only when textOptions bit 0x20000 is set.
     */
    void startCurlOverlay() {
        if (curlHelper != null) {
            curlHelper.stop();
            curlHelper.release();
            curlHelper = null;
        }
        if ((MainActivity.textOptions & 0x20000) != 0) {
            curlHelper = new SoundPlayer();
            curlHelper.start(TextViewActivity.this, new Runnable() {
                @Override
                public void run() {
                    navigateAction(16);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    navigateAuto(32);
                }
            });
        }
    }

    /**
     * Cancels the previous pending load, then shows a banner for premiumLevel 0 or below; paying
     * users get AdBanner.noop.
     */
    public void startAd() {
        if (adManager != null)
            adManager.cancelPending();
        if (MainActivity.premiumLevel <= 0) {
            adManager = AdBanner.getInstance(this, adContainer, true);
            adManager.refreshAndRun();
        } else
            AdBanner.noop(this);
    }

    boolean isControlsShown() {
        return buttonsBar != null && buttonsBar.isShown();
    }

    boolean isEmbeddedFontActive() {
        // True when the paint's current typeface is one of the loaded embedded fonts.
        return TextPageView.fontMap.containsValue(pageView.textPaint.getTypeface());
    }

    /**
     * Runs its checks only while silentModeState is null, so once per process after a value is
     * stored. With option bit 0x200 and no policy access it explains the permission and returns
     * false; with access it saves the current filter and switches to alarms only when another
     * filter was active.
     */
    boolean checkSilentMode() {
        if (silentModeState == null) {
            String[] vals = MainActivity.ttsPrefs.split(":");
            if (vals.length > 3 && (Integer.parseInt(vals[3]) & 0x200) != 0) {
                final NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // The assignment stores a granted policy access in MainActivity.silentModeOn, so
                // later calls skip the permission query.
                if (!MainActivity.silentModeOn && !(MainActivity.silentModeOn = notificationManager.isNotificationPolicyAccessGranted())) {
                    new MessageDialog(this, getString(ResourceIds.silentmode),
                            getString(ResourceIds.silentmodeperm_desc).replace("{0}",
                                    getString(ResourceIds.app_name))) {
                        @Override
                        public void onConfirmed() {
                            TextViewActivity.this.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                        }
                    }.resizeDialog();
                    return false;
                } else if ((silentModeState = notificationManager.getCurrentInterruptionFilter()) != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    Toast.makeText(this, ResourceIds.toslient,
                            Toast.LENGTH_SHORT).show();
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                }
            }
        }
        return true;
    }

    /**
     * The arrow bar follows paging bits 4, 0x20, 0x100 and 0x800; pages are refreshed for bits
     * 0x20, 0x2000, 0x10 and 0x40. The play bar is shown unless the menu is hidden or speech
     * auto-scrolls.
     */
    void updateControlsVisibility() {
        if (buttonsBar == null || pageView == null)
            return;
        if ((MainActivity.textPaging & 4) == 0
                && (MainActivity.textPaging & 0x20) == 0
                && (MainActivity.textPaging & 0x100) == 0
                && (MainActivity.textPaging & 0x800) == 0) {
            controlsVisible = false;
            buttonsBar.setVisibility(View.GONE);
        } else {
            controlsVisible = true;
            buttonsBar.setVisibility(View.VISIBLE);
        }
        if ((MainActivity.textPaging & 0x20) != 0 || (MainActivity.textPaging & 0x2000) != 0
                || (MainActivity.textPaging & 0x10) != 0
                || (MainActivity.textPaging & 0x40) != 0)
            pageView.refreshPage();
        pageView.updateAntiAlias();

        if (isMenuHidden()) {
            buttonsBar2.setVisibility(View.GONE);
        } else if (!ttsPlaying || !pageView.autoScroll) {
            ttsButton.setVisibility(View.VISIBLE);
            buttonsBar2.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
    }

    boolean isButtonsShown() {
        return buttonsBar2 != null && buttonsBar2.isShown();
    }

    /**
     * Pausing keeps the remaining time in timerEnd and resuming adds the current time back: end
     * 10000 at 7000 stores 3000, and resuming at 20000 gives 23000. Resuming also records the
     * current page in timerStart.
     */
    void toggleTimerPause() {
        if (!timerPaused) {
            timerRunning = false;
            timerPaused = true;
            if ((MainActivity.showStartEnd & 0xff) > 0)
                Toast.makeText(this, ResourceIds.slide_pause, Toast.LENGTH_SHORT)
                        .show();
            // keep the remaining time while paused
            timerEnd -= System.currentTimeMillis();
        } else {
            timerEnd += System.currentTimeMillis();
            timerStart = pageView.firstLine / pageView.linesPerPage;
            timerRunning = true;
            timerPaused = false;
        }
    }

    /**
     * During speech, code 1 is refused while auto-scrolling; any other code is recorded as the
     * stop code and playback stops. When stopped, a scrolling view refuses, and speech resumes
     * only for the same code or when both codes have a zero top byte: stop code 4 resumes with 2,
     * but 0x1000000 only with itself.
     */
    void navigateAction(int code) {
        if (ttsPlaying) {
            if (pageView.autoScroll && code == 1) {
                Toast.makeText(this, ResourceIds.needstop,
                        Toast.LENGTH_SHORT).show();
            } else {
                ttsSetup = true;
                TtsControl.stopCode = code;
                TextViewView.spacingUnit = 0;
                pageView.stopTts();
                applyFullscreen(true, false);
            }
        } else if (pageView.isScrolling()) {
            Toast.makeText(this, ResourceIds.needstop2,
                    Toast.LENGTH_SHORT).show();
        } else if (TtsControl.stopCode == code || (TtsControl.stopCode & 0xff000000) == 0
                && (code & 0xff000000) == 0) {
            if (curlHelper != null)
                curlHelper.restart();
            pageView.resumeTts();
            TtsControl.stopCode = 0;
        }
    }

    /**
     * Stops running speech with the given code and saves progress, saving preferences too when a
     * sync is pending. A stop made with code 32 is upgraded to 16777216 (0x1000000), which
     * navigateAction resumes only for that exact code.
     */
    void navigateAuto(int code) {
        if (ttsPlaying && !ttsSetup) {
            ttsSetup = true;
            TtsControl.stopCode = code;
            TextViewView.spacingUnit = 0;
            pageView.stopTts();
            applyFullscreen(true, false);
            saveProgress(false);
            if (MainActivity.pendingSync != null)
                savePreferences();
        } else if (ttsSetup && TtsControl.stopCode == 32
                && code == 16777216) {
            TtsControl.stopCode = code;
        }
    }


    /**
     * Read-aloud can start only with an engine; without one the init error is shown.
     */
    boolean prepareTts() {
        if (TextPageView.tts == null) {
            BackupUtils.showTtsInitError(this);
            return false;
        }
        // with the silent option, reading aloud asks for policy access first, then turns to alarms only
        if (!checkSilentMode())
            return false;
        // Clearing the setup state here marks playback as no longer held by a stop code.
        ttsSetup = false;
        return true;
    }

    /**
     * Starts speaking from the saved position when the settings dialog did not already start it
     * (startSpeech returns at once while a start is under way), and shows the playing controls.
     */
    void startTts() {
        pageView.startSpeech(true, null);
        showTtsPlaying(true);
    }
}
