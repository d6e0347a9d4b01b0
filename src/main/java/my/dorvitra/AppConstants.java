package my.dorvitra;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.resources.ResourceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import my.adbanner.AppUtils;
import my.adbanner.BackupUtils;

public abstract class AppConstants extends View {
    static Typeface fontDefaultJp;
    static Typeface serifTypeface;
    static Typeface monoTypeface;
    static TextToSpeech tts;
    static AudioManager audioManager;
    static boolean useFontMetrics;
    static int lastLargeHeight;
    private static SoundPool soundPool;
    private static int soundId;
    static HashMap bitmapCache = new HashMap();
    static Typeface sansTypeface =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    static Typeface defaultTypeface =
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    Document book;
    int topOffset;
    boolean speaking;
    int endOffset;
    float pageProgress;
    private boolean pendingRedraw;
    int flingVelocity;
    private boolean dragging;
    boolean twoColumn;
    long downTime;
    protected boolean closed;
    boolean animating;
    int flags;
    boolean flipForward;
    TextViewActivity activity;
    Bitmap arrowIcon;
    private boolean drawShadow;
    BitmapPool forePage;
    BitmapPool backBuffer;
    private boolean turning;
    boolean dirty;
    private boolean scrollEnded;
    boolean containsText;
    private int iconSize;
    boolean busy;
    int lineHeight;
    int linesPerPage;
    int columnIndex;
    private float touchStartY;
    int errorState;
    private float bottomMargin;
    long eventTime;
    private float dragStartY;
    int columns;
    boolean hasImage;
    private int viewHeight;
    private int viewWidth;
    int pageIndex;
    Runnable pendingAction;
    boolean busy2;
    boolean autoScrolling;
    int firstLine;
    int charOffset;
    ImageView coverImage;
    int columnLine;
    int charIndex;
    int columnEnd;
    boolean busy3;
    int marginTop;
    String spokenText;
    final Paint textPaint = new Paint();
    final Paint statusPaint = new Paint();
    private final Paint backPaint = new Paint();
    protected float lineSpacing = 1.6F;
    float[] drawOffsets = new float[3];
    int highlightStart = -1;
    int highlightEnd = -1;
    int markStart = -1;
    int markEnd = -1;
    TouchState pagePoint = new TouchState();
    TouchState curveTopLeft = new TouchState();
    TouchState backPoint = new TouchState();
    int pageTurnState;
    ArrayList bookmarks;
    final Handler uiHandler;
    int flipCount;
    final ArrayList pageParts;
    int flingThreshold;
    int[] lineOffsets;
    String[] lineTexts;
    private final Rect centerRect;
    private final Rect backRect;
    private final Rect contentRect;
    int lastCheckedRow;
    int highlightLine;
    private Date clockDate;
    private PointF touchPoint;
    private PointF movePoint;
    long animStartTime;
    long animEndTime;
    TextLines book2;
    FontSource fontHelper;
    private Path clipPath;

    void showSearchDialog() {
        if (this.book2.getCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(ResourceIds.notext), 0).show();
            return;
        }
        this.stopTts();
        if (!this.activity.checkSilentMode()) {
            return;
        }

        if (this.activity.uiHidden) {
            // This polls for up to 50 × 100 ms = 5 s until the layout height matches, blocking the
            // calling thread.
            for (int i = 0; i < 50 && !this.isReady(); ++i) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        }

        AppUtils.showWaitingDialog(this.activity, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                runAfterCheck(activity, new TtsSettingsDialog.ListLoadListener() {
                    @Override
                    public void onLoaded(final ArrayList list) {
                        synchronized (list) {
                            // The list size is read under the list's own lock. An empty list means
                            // no TTS engine is available.
                            if (list.size() == 0) {
                                AppUtils.dismissQuietly(dialog);
                                BackupUtils.showTtsInitError(activity);
                                return;
                            }
                        }

                        activity.ttsPlaying = true;
                        activity.ttsSetup = false;
                        // A negative savedPage means there is no resume point, so speech starts at
                        // the first visible line.
                        if (activity.savedPage < 0) {
                            activity.savedPage = AppConstants.this.getVisibleFirst();
                            AppConstants.this.activity.savedLine = 0;
                        }
                        // A value of 2 here makes finishWithResult report autonext 2.
                        TextViewView.spacingUnit = 2;
                        AppConstants.this.startSpeech(false, dialog);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissQuietly(dialog);
                    }
                });
            }
        });
    }

    void stopTts() {
        this.busy3 = false;
        if (activity.ttsPlaying) {
            if (tts != null) {
                tts.stop();
            }
            activity.ttsPlaying = false;
            activity.ttsMode = false;
            speaking = false;
            // The current speech position is copied into the resume fields before those fields are
            // reset to -1. Reversing this order would lose the position.
            activity.savedPage = this.charOffset;
            activity.savedLine = this.columnLine;
            this.charIndex = this.charOffset = this.columnEnd = this.columnLine = -1;
            this.spokenText = null;
            // When ttsSetup is set, the playback helper is only paused and kept. Otherwise it is
            // stopped, released and dropped.
            if (activity.ttsSetup) {
                Toast.makeText(activity, ResourceIds.ttspaused, 0).show();
                AutoPlayHelper ph = this.activity.curlHelper;
                if (ph != null) {
                    ph.pause();
                }
            } else {
                Toast.makeText(activity, ResourceIds.ttsstop, 0).show();
                AutoPlayHelper ph = this.activity.curlHelper;
                if (ph != null) {
                    ph.stop();
                    this.activity.curlHelper.release();
                    activity.curlHelper = null;
                }
            }
            this.invalidate();
            // The saved interruption filter is restored unless it was the alarms filter. It is
            // cleared either way, so it is applied at most once.
            if (TextViewActivity.silentModeState != null) {
                if (TextViewActivity.silentModeState.intValue() !=
                        NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                    NotificationManager nm = (NotificationManager) activity
                            .getSystemService("notification");
                    nm.setInterruptionFilter(
                            TextViewActivity.silentModeState.intValue());
                }
                TextViewActivity.silentModeState = null;
            }
            activity.showTtsPlaying(true);
        } else {
            activity.showTtsPlaying(false);
        }

        // This runs even when nothing was playing, so TTS is shut down on every call outside split
        // mode.
        if (!isSplitMode()) {
            AppConstants.shutdownTts();
        }
    }

    void setupTextStyle(Typeface font, float size, float spacing, int padding,
                        int lineAdj, float kern, boolean flag) {
        // Typefaces are compared by reference. Nothing is reapplied unless at least one value
        // differs.
        if (this.textPaint.getTypeface() != font ||
                this.lineSpacing != spacing ||
                this.textPaint.getTextSize() != size ||
                padding != this.getPaddingLeft() || lineAdj != this.getPaddingTop() ||
                kern != this.textPaint.getTextScaleX()) {

            this.setPadding(padding, lineAdj, padding, lineAdj);
            this.textPaint.setTypeface(font);
            this.textPaint.setTextSize(size);

            this.textPaint.setTextScaleX(kern);
            this.fontHelper.init(this.activity, this.statusPaint);

            this.lineSpacing = spacing;

            // flag relayouts and reloads the content from offset 0.
            if (flag) {
                this.refreshAfterLayout();
                this.loadContent(0, null);
            }
        }
    }

    boolean isPageLocked() {
        return this.pendingRedraw;
    }

    /**
     * The closed argument only sets the closed flag and decides whether the local file is deleted
     * after finish(). The result extras do not depend on it.
     */
    void finishWithResult(Uri uri, boolean closed) {
        if (closed) {
            this.closed = true;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("file", uri.getPath());
        resultIntent.putExtra("viewer", "text");
        resultIntent.putExtra("closed", true);
        int autoNext = TextViewView.spacingUnit;
        // autonext is sent only for the values 2 and 6.
        if (autoNext == 2 || autoNext == 6) {
            resultIntent.putExtra("autonext", autoNext);
        }
        this.activity.setResult(-1, resultIntent);
        this.activity.finish();
        if (closed) {
            BackupUtils.deleteLocalFile(uri, this.activity);
        }
    }

    boolean isReady() {
        int height = lastLargeHeight;
        return height > 0 && height == this.viewHeight;
    }

    void nextPage(boolean last) {
        if (this.busy) {
            return;
        }
        // The charset is read before next() moves the document, and only when the total count is
        // 1.
        String charset = this.book.getProgressTotal() == 1 ?
                this.book.getCharset() : null;
        if (this.book.next()) {
            this.shareText(true, charset);
        } else {
            // busy blocks re-entry at the end of the document. The message dialog callbacks clear
            // it.
            this.busy = true;

            if (this.activity.ttsMode) {
                this.stopTts();
                if (MainActivity.endOfFileAction >= 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppConstants.this.activity.applyFullscreen(true, false);
                        }
                    });
                }
            }
            if (activity.slideshowMode) {
                activity.slideshowMode = false;
                activity.stopSlideshow();
            }
            final Uri uri = this.book.getUri();
            if (MainActivity.endOfFileAction >= 0) {
                // Extra options are offered if any of the flags 0x40, 0x200, 0x1000 or 8 is set.
                boolean showOptions = (MainActivity.optionFlags & 0x40) != 0 ||
                        (MainActivity.optionFlags & 0x200) != 0 ||
                        (MainActivity.optionFlags & 0x1000) != 0 ||
                        (MainActivity.optionFlags & 8) != 0;
                if ("file".equalsIgnoreCase(uri.getScheme()) &&
                        MainActivity.endOfFileAction > 0) {
                    String path = uri.getPath();
                    File file = new File(path);
                    new FileActionDialog(this, activity, file,
                            showOptions, uri, file).show();
                } else {
                    String okText = MainActivity.labelVariant > 0 ?
                            this.activity.getString(ResourceIds.closefile2) :
                            this.activity.getString(ResourceIds.closefile);
                    String neutralText = MainActivity.labelVariant > 0 ?
                            this.activity.getString(ResourceIds.setup2) :
                            this.activity.getString(ResourceIds.setup);
                    new MessageDialog(this.activity,
                            this.activity.getString(ResourceIds.fileclose),
                            this.activity.getString(ResourceIds.islast), okText,
                            false, true, false,
                            neutralText, showOptions) {
                        @Override
                        public void onDismissed() {
                            if (neutralClicked) {
                                SetupDialog.showOptionsDialog(
                                        AppConstants.this.activity, false);
                            }
                            AppConstants.this.busy = false;
                        }

                        @Override
                        public void onConfirmed() {
                            AppConstants.this.finishWithResult(uri, true);
                            AppConstants.this.busy = false;
                        }
                    }.show();
                }
            } else {
                if (last) {
                    if (MainActivity.endOfFileAction == -2) {
                        this.firstLine = this.pageIndex = 0;
                        this.finishWithResult(uri, false);
                    } else this.finishWithResult(uri, true);
                }
            }
        }
    }

    boolean isItalic() {
        return this.textPaint.getTextSkewX() != 0F;
    }

    boolean isScrolling() {
        // State 2 always counts as scrolling. State 5 counts only while fling velocity remains.
        return this.pageTurnState == 2 ||
                this.pageTurnState == 5 && this.flingVelocity != 0;
    }

    boolean isMarked() {
        return dragging;
    }

    void releaseResources() {
        // Pending message 2 is removed so that it cannot fire after release.
        this.uiHandler.removeMessages(2);
        SoundPool pool = soundPool;
        if (pool != null) {
            pool.release();
            // soundPool is static. Nulling it makes later page turns skip the sound.
            soundPool = null;
        }
        if (this.activity.ttsPlaying) {
            this.stopTts();
        }
        BitmapPool page = this.forePage;
        if (page != null) {
            BitmapPool.recycle(page.bitmap);
        }
        BitmapPool buffer = this.backBuffer;
        if (buffer != null) {
            BitmapPool.recycle(buffer.bitmap);
        }
    }

    boolean isDrawShadow() {
        return this.drawShadow;
    }

    void turnPage(boolean forward) {
        Document doc = this.book;
        if (doc == null) {
            return;
        }
        int mode = doc.getPageMode();
        String charset = null;
        // In page mode 1, turning moves between parts directly, without animation or bounds
        // checks.
        if (mode == 1) {
            if (forward) {
                this.nextPage(true);
            } else {
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
            }
            return;
        }
        if (this.animating || this.turning || this.busy2) {
            return;
        }
        this.stopTts();
        this.pageTurnState = 3;
        this.flipForward = forward;
        this.turning = true;
        int target = this.getTurnTarget(forward);
        // With optionFlags of 16 or more the turn is animated. Otherwise the view jumps straight
        // to the target line.
        if (MainActivity.optionFlags >= 16) {
            if (forward) {
                if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                    this.nextPage(true);
                    this.turning = false;
                    return;
                }
            } else if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                this.turning = false;
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
                return;
            }
            int options = MainActivity.optionFlags;
            // If flags 0x2000, 0x10, 0x20 and 0x40 are all clear, animatePage is used. Otherwise
            // the page is prepared and flipped.
            if ((options & 0x2000) == 0 && (options & 0x10) == 0
                    && (options & 0x20) == 0 && (options & 0x40) == 0) {
                SoundPool pool = soundPool;
                // The sound plays only while the pool exists and a sound id is set, since 0 means
                // none.
                if (pool != null) {
                    int id = soundId;
                    if (id != 0) {
                        pool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                }
                this.animatePage(forward);
            } else {
                this.preparePage(forward, target);
                this.animating = true;
                SoundPool pool = soundPool;
                if (pool != null) {
                    int id = soundId;
                    if (id != 0) {
                        pool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                }
                this.startFlip();
            }
        } else {
            if (forward) {
                if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                    this.nextPage(true);
                    return;
                }
            } else if (target < 0 || this.firstLine < 0 || target >= this.book2.getCount()) {
                this.turning = false;
                if (this.book.getProgressTotal() == 1) {
                    charset = this.book.getCharset();
                }
                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
                return;
            }
            this.firstLine = target;
            // linesPerPage must be nonzero.
            this.pageIndex = target / this.linesPerPage;
            this.dragStartY = this.touchStartY;
            this.topOffset = this.book2.getLineNumber(this.firstLine);
            this.invalidate();
        }
        if (this.activity.slideshowMode) {
            this.activity.restartSlideshow();
        }
    }

    void startSearch(final boolean forward) {
        if (this.book2.getCount() == 0) {
            Toast.makeText(this.activity, this.activity.getString(ResourceIds.notext), 0).show();
            return;
        }
        int type = MainActivity.searchType;
        // The whole-book search type only applies to EpubSource and MultiPartSource. For other
        // documents it falls back to type 2 for this call, without saving.
        if (type == 3) {
            Document doc = this.book;
            if (!(doc instanceof EpubSource) && !(doc instanceof MultiPartSource)) {
                type = 2;
            }
        }
        // Type 0 asks the user. The choice is saved unless "ask every time" is checked.
        if (type > 0) {
            this.search(type, forward);
        } else {
            Document doc = this.book;
            if (!(doc instanceof EpubSource) && !(doc instanceof MultiPartSource)) {
                MessageDialog dialog = new MessageDialog(this.activity,
                        this.activity.getString(ResourceIds.selectact3),
                        this.activity.getString(ResourceIds.searchtext_desc),
                        this.activity.getString(ResourceIds.searchtype1), false, true, true,
                        this.activity.getString(ResourceIds.searchtype2), false) {
                    @Override
                    public void onDismissed() {
                        if (neutralClicked) {
                            if (!askEveryTime()) {
                                MainActivity.searchType = 2;
                                MainActivity.saveSettings(AppConstants.this.activity);
                            }
                            AppConstants.this.search(2, forward);
                        }
                    }

                    @Override
                    public void onConfirmed() {
                        if (!askEveryTime()) {
                            MainActivity.searchType = 1;
                            MainActivity.saveSettings(AppConstants.this.activity);
                        }
                        AppConstants.this.search(1, forward);
                    }
                };
                dialog.showAskAgainOption();
                dialog.show();
            } else {
                ChoiceDialog dialog = new ChoiceDialog(this.activity,
                        this.activity.getString(ResourceIds.selectact3),
                        this.activity.getString(ResourceIds.searchtext_desc),
                        this.activity.getString(ResourceIds.searchtype1),
                        this.activity.getString(ResourceIds.searchtype2),
                        this.activity.getString(ResourceIds.wholeepub), true, true) {
                    @Override
                    public void onDismissed() {
                        if (thirdClicked) {
                            if (!askEveryTime()) {
                                MainActivity.searchType = 3;
                                MainActivity.saveSettings(AppConstants.this.activity);
                            }
                            AppConstants.this.search(3, forward);
                        }
                    }

                    @Override
                    public void onFirstChoice() {
                        if (!askEveryTime()) {
                            MainActivity.searchType = 1;
                            MainActivity.saveSettings(AppConstants.this.activity);
                        }
                        AppConstants.this.search(1, forward);
                    }

                    @Override
                    public void onSecondChoice() {
                        if (!askEveryTime()) {
                            MainActivity.searchType = 2;
                            MainActivity.saveSettings(AppConstants.this.activity);
                        }
                        AppConstants.this.search(2, forward);
                    }
                };
                dialog.showAskAgainOption();
                dialog.show();
            }
        }
    }

    Bitmap getIconBitmap(int color) {
        // Color 0 means the default, so a color value of 0 itself cannot be requested.
        if (color == 0) {
            if ((MainActivity.displayFlags & 0x1000000) != 0) {
                color = this.textPaint.getColor();
            } else {
                color = this.getHeaderColor();
            }
        }
        return IconFactory.create(this.activity, color, this.iconSize);
    }

    void updatePanelMargin(boolean force) {
        if (this.activity.isPanelVisible() || force) {
            TextViewActivity viewActivity = this.activity;
            int position = viewActivity.panelPosition;
            int margin;
            if (position < 0) {
                int height = this.viewHeight;
                margin = height / 2;
                // panelPosition is stored in ten-thousandths of the view height, and a negative
                // value means unset. Height 1920 gives margin 960 and position 5000. A later
                // height of 1280 then gives margin 640. viewHeight must be nonzero.
                viewActivity.panelPosition = margin * 10000 / height;
            } else {
                margin = position * this.viewHeight / 10000;
            }
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) viewActivity.panelView.getLayoutParams();
            layoutParams.bottomMargin = margin;
            this.activity.panelView.setLayoutParams(layoutParams);
        }
    }

    void applyControlMode() {
        // Only the low byte of controlMode selects the mode. Modes 1 and 3 hide a panel only when
        // both panels exist.
        int mode = MainActivity.controlMode & 0xff;
        if (mode == 1) {
            if (this.activity.topPanel != null) {
                View bottom = this.activity.bottomPanel;
                if (bottom != null) {
                    bottom.setVisibility(8);
                    this.onBottomPanelHidden();
                }
            }
        } else if (mode == 2 || mode == 4) {
            this.hideBars();
        } else if (mode == 3) {
            View top = this.activity.topPanel;
            if (top != null && this.activity.bottomPanel != null) {
                top.setVisibility(8);
                this.onTopPanelHidden();
            }
        }
    }

    boolean layoutText(TextLines lines) {
        if (this.book == null) {
            return false;
        }
        // This is the text width per column. With width 1080 and padding 40, two columns give
        // (1080 - 160) / 2 = 460, and one column gives 1000.
        int padding = this.twoColumn ? (this.viewWidth - this.getPaddingLeft() * 4) / 2 :
                this.viewWidth - this.getPaddingLeft() * 2;
        Typeface typeFace;
        int layoutMode;
        int textHeight;
        // Typefaces held in bitmapCache use mode 2. The built-in faces use mode 1, with a sample
        // character width scaled by 100. Any other face uses mode 0.
        if (bitmapCache.values().contains(typeFace = this.textPaint.getTypeface())) {
            textHeight = 0;
            layoutMode = 2;
        } else if (typeFace == fontDefaultJp
                || typeFace == sansTypeface
                || typeFace == serifTypeface
                || typeFace == monoTypeface) {
            textHeight = useFontMetrics ? FontSource.measureSampleWidth(this.activity, this.textPaint)
                    : (int) (this.textPaint.measureText("\uac00") * 100.0F);
            layoutMode = 1;
        } else {
            textHeight = layoutMode = 0;
        }

        lines.reset();
        // Bits 8 to 15 of textLayoutFlags hold the image setting. Value 2 marks hasImage, and any
        // nonzero value enables the option in configure.
        this.hasImage = (MainActivity.textLayoutFlags >> 8 & 0xFF) == 2;
        lines.configure(this.book, this.textPaint, layoutMode, textHeight,
                padding, (MainActivity.textLayoutFlags >> 8 & 0xFF) > 0);

        if (this.book instanceof EpubSource && ((EpubSource) this.book).state == 2) {
            this.errorState = 4;
            return false;
        }

        float cachedY = this.textPaint.getTextSize();
        // For example, size 40 with spacing 1.6 gives a line height of 64.
        this.lineHeight = (int) (this.textPaint.getTextSize() * this.lineSpacing);

        if (this.activity.embeddedFonts && (MainActivity.viewerFlags & 0x8000) != 0) {
            int totalHeight = this.viewHeight - (this.getPaddingTop()
                    * 2 + (int) this.getStatusBarPos());
            lines.setPageSize(padding, totalHeight,
                    (int) cachedY, this.lineHeight);
        }

        try {
            lines.paginate();
        } catch (Exception e) {
            lines.reset();
            // A failed layout into lines other than the active book2 returns quietly. Only a
            // failure of the active text shows the message and closes the activity.
            if (this.book2 != lines) {
                return false;
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Context context = AppConstants.this.activity;
                    Toast.makeText(context,
                            context.getString(ResourceIds.cannotexpress), 1).show();
                }
            });
            this.activity.finish();
            return false;
        }

        // Pagination can succeed with no lines. This is reported as errorState 3 rather than as an
        // exception.
        if (lines.getCount() == 0) {
            this.errorState = 3;
            return false;
        }
        return true;
    }

    synchronized void scrollBy(float delta, boolean enable) {
        if (this.pageTurnState != 2 && this.pageTurnState != 5) {
            return;
        }
        this.downTime = SystemClock.uptimeMillis();

        // Dragging down at the very top moves to the previous part only on the first attempt of
        // the gesture. flipCount is then set to -1, so any further attempt ends the scroll instead
        // of flipping again.
        if (this.firstLine == 0 && delta > 0F && this.marginTop == 0) {
            if (this.flipCount == 0) {
                this.flipCount = -1;
                String charset = this.book.getProgressTotal() == 1 ?
                        this.book.getCharset() : null;

                if (this.book.previous()) {
                    this.shareText(false, charset);
                }
            } else {
                this.scrollEnded = true;
                this.pageTurnState = 0;
            }
            return;
        }

        // At the last start line an upward drag ends scrolling. It moves to the next part only
        // when enable is set and no line step has been applied yet.
        if (this.firstLine == this.columns && delta < 0F) {
            if ((int) this.dragStartY <= (int) this.touchStartY && MainActivity.endOfFileAction >= 0) {
                this.scrollEnded = true;
                this.pageTurnState = 0;
                this.stopTts();
                if (enable && this.flipCount == 0) {
                    this.nextPage(true);
                }
            }
            return;
        }

        this.stopTts();
        float total = delta + this.pageProgress;
        int line = (int) (total / this.lineHeight);

        this.pageProgress = total % this.lineHeight;
        if (this.pageProgress > 0F) {
            this.pageProgress -= this.lineHeight;
            line++;
        }
        // A positive delta lowers firstLine. The result is clamped to the range 0 to columns,
        // which this method uses as the last line a page may start at.
        int newFirstLine = Math.max(0, Math.min(this.columns, this.firstLine - line));

        float sum = delta + this.pageProgress;
        if (sum >= 0F && newFirstLine == 0 || sum <= 0F && newFirstLine == this.columns) {
            this.dragStartY = this.touchStartY;
        } else {
            this.dragStartY = this.touchStartY + this.pageProgress;
        }

        int first = this.firstLine;
        // If one step would move more than linesPerPage lines in either direction, only a single
        // line is moved, in the direction of delta.
        if (newFirstLine <= first + this.linesPerPage
                && (first <= this.linesPerPage || newFirstLine >= first - this.linesPerPage)) {
            this.firstLine = newFirstLine;
        } else {
            this.firstLine = first + (delta < 0F ? 1 : -1);
        }

        this.topOffset = this.book2.getLineNumber(this.firstLine);
        this.pageIndex = this.firstLine / this.linesPerPage;
        // Highlight, mark and resume positions refer to the old first line, so they are cleared
        // after every scroll step.
        this.charIndex = this.charOffset = this.highlightEnd =
                this.highlightStart = this.markEnd = this.markStart = -1;
        this.activity.savedPage = this.activity.savedLine = -1;

        // flipCount counts applied steps. The boundary checks above act only while it is still 0.
        this.flipCount++;
        this.invalidate();
    }

    boolean continueFling(boolean enable) {
        if (Math.abs(this.flingVelocity) > this.flingThreshold && this.downTime != 0L) {
            this.pageTurnState = 5;
            // The distance is velocity times elapsed milliseconds divided by 1000, in integer
            // arithmetic. For example, 3000 over 16 ms gives 48. scrollBy resets downTime to now,
            // so each call measures the time since the previous step.
            this.scrollBy(this.flingVelocity *
                    (SystemClock.uptimeMillis() - this.downTime) / 1000L, enable);
            // The velocity moves toward zero by flingThreshold on each call. The fling stops once
            // its magnitude is no longer above the threshold.
            this.flingVelocity = this.flingVelocity > 0 ? this.flingVelocity -
                    this.flingThreshold : this.flingVelocity + this.flingThreshold;
            return true;
        }
        this.flingVelocity = 0;
        this.animEndTime = this.animStartTime = this.downTime = 0L;
        // pageParts is cleared under its own lock, the same object other code can synchronize on.
        synchronized (this.pageParts) {
            this.pageParts.clear();
        }
        this.pageTurnState = 0;
        return false;
    }

    /**
     * Splits on single spaces and keeps empty words. "a  b" gives ["a", "", "b"], and "a " gives
     * ["a", ""]. lineTexts must already be allocated, is reused as scratch, and the caller
     * receives a new array.
     */
    String[] splitWords(String str) {
        // An empty input returns one empty word and leaves the scratch buffer untouched.
        if (str.length() == 0) {
            return new String[]{""};
        }
        // a line of n characters yields at most n + 1 words
        if (str.length() >= this.lineTexts.length) {
            this.lineTexts = new String[str.length() + 1];
        }

        String[] result;
        int prevPos = 0, i = 0;
        while (true) {
            int spacePos = str.indexOf(' ', prevPos);

            if (spacePos == prevPos) {
                this.lineTexts[i] = "";
            } else if (spacePos > prevPos) {
                this.lineTexts[i] = str.substring(prevPos, spacePos);
            } else {
                this.lineTexts[i++] = str.substring(prevPos);
                break;
            }
            prevPos = spacePos + 1;
            i++;
        }
        result = new String[i];
        System.arraycopy(this.lineTexts, 0, result, 0, i);
        return result;
    }

    // get line y-position
    int getLineY(int line) {
        // For example, with paddingTop 20, status bar 30 and bottomMargin 50, firstLine sits at y
        // 70. Each further line adds lineHeight, and lines above firstLine give smaller values.
        return (int) (this.getPaddingTop() + this.getStatusBarPos() +
                this.bottomMargin * 2F / 5F +
                (line - this.firstLine) * this.lineHeight);
    }
}
