/*
 * Opens an image, PDF or image-archive document from a file, a content Uri or a launcher hand-off,
 * and displays it in an ImageViewView. onCreate calls openIntent, which uses openUri, openFile and
 * detectFileType to build a ContentSource. openIntent also restores the last position from
 * MainActivity.lastFiles. startViewing then picks the start page and starts a loop that posts
 * updateRunnable to the UI thread roughly every 200 ms until closing is set. The first focus gain
 * runs a chain of one-time guide dialogs whose choices become bits in MainActivity.guide and other
 * static settings. Keys, arrow buttons, wheel scrolls and menu results are routed to the viewer,
 * and onPause and onDestroy write the position back into the history and preferences.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.ZipException;

import app.jaltetia.BookContent;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.SettingIds;
import app.resources.ResourceIds;
import util.StringUtils;

/**
 * Per-screen state lives in instance fields, while user settings live in static MainActivity
 * fields. Changes made here are therefore read by other screens and persisted through
 * MainActivity.savePreferences or saveSettings.
 */
@SuppressLint("NewApi")
public class ImageViewActivity extends Activity {
    /**
     * Static handle to the most recently created instance, assigned first thing in onCreate.
     */
    public static ImageViewActivity instance;
    /**
     * Static one-shot flag. On the next focus gain the current page is redrawn with NO_DIRECTION
     * and the flag is cleared. While it is set, the rating prompt at the end of the guide chain is
     * skipped.
     */
    static boolean reloadPending;

    /**
     * Main page view; nearly every action goes through it. viewer2 is an overlay that only
     * showAnimation makes visible, and onPause hides it again for animated GIFs.
     */
    ImageViewView viewer;
    ImageViewView2 viewer2;
    View decorView;
    
    /**
     * dummyKeyboard is given focus on each focus gain when MainActivity.keyboard > 0. buttonsBar
     * holds the prev/next arrows, and its visibility follows imagePaging bit 4 in updateViews.
     */
    View headerBar, dummyKeyboard, buttonsBar, errorPanel;
    TextView timeText, pageText, fileText;
    ImageButton prevButton, nextButton, topBar, bottomBar;
    Button errorButton, errorButton2;
    ViewGroup adBox;
    ImageView batteryIcon;
    
    AdBanner adHelper;
    boolean positionUnknown;
    
    /**
     * loadDone blocks the slideshow start. nextFlag and reopen suppress the orientation and
     * page-order guides. directionPending and reopenPending are one-shot requests consumed by
     * updateViews. rewindPending triggers showRewindDialog once. dialogShown turns true once the
     * guide chain has run.
     */
    boolean loadDone, nextFlag, reopen, reopenPending, directionPending, slideshow, 
    rewindPending, dialogShown;
    /**
     * fromMain and unlocked gate focus handling and the lock screen in onResume. fromLauncher
     * means the document arrived through ImageViewLauncher.info rather than the intent.
     */
    boolean fromMain, fromLauncher, unlocked;
    /**
     * closing ends the background tick loop and is set by sleep-timer expiry and onDestroy.
     * controlsVisible records whether the arrows are at full or faint opacity.
     */
    boolean closing, controlsVisible, hasWindowFocus;
    /**
     * pendingIndex is the page the last-file prompt will offer, or -1 when there is none.
     * lastIndex is the split part remembered with it. lastArrow is read from "iarrow" and written
     * back under two keys in saveState.
     */
    int pendingIndex = -1, lastIndex, lastArrow;
    /**
     * lastKeyTime is the time of the last accepted throttled volume press. lastAutoTime is when
     * the arrows last went to full opacity. lastInteraction is the uptime of the last user input;
     * it is zero while paused, so the sleep timer cannot fire.
     */
    long lastKeyTime, lastAutoTime, lastInteraction;
    
    /**
     * Copies battery extras into MainActivity statics, with a missing extra read as 0.
     * startViewing registers this receiver and onDestroy unregisters it.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int level = intent.getIntExtra("level", 0);
            MainActivity.batteryScale = intent.getIntExtra("scale", 0);
            int status = intent.getIntExtra("status", 0);
            MainActivity.batteryKnown = true;
            MainActivity.batteryLevel = level;
            MainActivity.batteryStatus = status;
        }
    };
    
    /**
     * Losing focus only cancels pending ad work. Gaining focus, once unlocked, may show first-run
     * help. It then rearranges the arrows, restarts the ad, runs the guide chain, performs a
     * pending reload and starts a requested slideshow.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
        if (!hasFocus) {
            if (adHelper != null) adHelper.cancelPending();
            return;
        }
        // A locked session does nothing here; onResume sends it to the lock screen, and request
        // 100 in onActivityResult sets unlocked.
        if (!fromMain && !unlocked) return;
        if (MainActivity.keyboard > 0) dummyKeyboard.requestFocus();
        // The first-run help uses up the whole focus gain. Guide bit 1 is saved even when showHelp
        // returns early in landscape, so help is offered at most once.
        if ((MainActivity.guide & 1) == 0) {
            showHelp();
            MainActivity.guide |= 1;
            MainActivity.savePreferences(this);
            return;
        }
        // Bits 16-23 of arrowType carry the arrow layout passed to arrangeButtons.
        ImageViewView.arrangeButtons(
                (MainActivity.arrowType >> 16) & 0xFF, prevButton, nextButton, buttonsBar, this);
        
        startAd();
        // Without loaded content there is nothing for the guides to inspect, so only the ad work
        // above has run.
        if (viewer == null || viewer.content == null) return;
        
        // only one guide dialog is shown per focus gain
        if (!(dialogShown = viewer.layoutChanged | dialogShown)) {
            // The chain runs only while dialogShown is false; the assignment above ORs
            // layoutChanged into it, so a pending layout change skips the chain for good. Each
            // case shows one dialog and breaks out of the do/while(false) to the slideshow check.
            // dialogShown is forced true afterwards, so the chain runs at most once per activity
            // instance.
            do {
                // An empty, fully scanned document not from the launcher offers to reopen as text.
                // Confirming returns the file path with "force-textviewer" as the result; the
                // neutral button just closes the viewer.
                if (viewer.content.size() == 0 && viewer.content.isComplete() && !fromLauncher) {
                    dialogShown = true;
                    new MessageDialog(ImageViewActivity.this,
                            getString(ResourceIds.guide), 
                            getString(ResourceIds.launchastext),
                            getString(ResourceIds.textviewer),
                            getString(ResourceIds.closefile)) {
                        
                        @Override
                        public void onDismissed() {
                            if (neutralClicked) ImageViewActivity.this.finish();
                        }
                        
                        @Override
                        public void onConfirmed() {
                            Intent data = new Intent();
                            data.putExtra("file", viewer.content.getUri().getPath());
                            data.putExtra("force-textviewer", true);
                            ImageViewActivity.this.setResult(RESULT_OK, data);
                            ImageViewActivity.this.finish();
                        }
                    }.resizeDialog();
                    break;
                }
                // The sensor guide is shown when help has been seen (bit 1) and bit 16 is clear,
                // or when bit 16 is set and SensorAction reports that a recheck is due. Its own
                // callbacks continue the chain.
                if (((MainActivity.guide & 1) > 0 && (MainActivity.guide & 16) == 0) 
                        || ((MainActivity.guide & 16) > 0 && SensorAction.isRecheckDue())) {
                    dialogShown = true;
                    showOrientDialog();
                    break;
                }
                // On a fresh open (neither a reopen nor a "next" launch), guide bits 2 and 4 ask
                // for orientation and page order; their dialogs chain to each other in the same
                // order.
                if (!reopen && !nextFlag && (MainActivity.guide & 2) > 0) { 
                    dialogShown = true;
                    showOrientationDialog();
                    break;
                }
                // This branch does not set dialogShown itself; showRewindDialog sets it only when
                // it actually shows a dialog.
                if (rewindPending) {
                    rewindPending = false;
                    showRewindDialog();
                    break;
                }
                // When the document has no pages, this branch still ends the chain without showing
                // anything.
                if (!reopen && !nextFlag && (MainActivity.guide & 4) > 0) { 
                    dialogShown = true;
                    if (viewer.content.size() > 0) showPageOrderDialog();
                    break;
                }
                // startViewing sets pendingIndex when the remembered page differs from the page it
                // opened at.
                if (pendingIndex >= 0) {
                    dialogShown = true;
                    showLastFileDialog();
                    break;
                }
                if ((MainActivity.guide & 0x80) == 0) {
                    // A page with one side more than three times the other triggers a one-time
                    // hint. For example, 1000 x 3500 gives 3000 < 3500, so the hint appears; bit
                    // 0x80 is saved first so it does not repeat.
                    ContentSource.ImageItem il = viewer.result;
                    // very tall or very wide image
                    if (il.width * 3 < il.height || il.height * 3 < il.width) { 
                        dialogShown = true;
                        MainActivity.guide |= 0x80;
                        MainActivity.savePreferences(this);
                        new MessageDialog(this,
                                getString(ResourceIds.setminsize_title),
                                getString(ResourceIds.longimage5),
                                getString(ResourceIds.showsetting),
                                false, true, false, null, false) {
                            
                            @Override
                            public void onConfirmed() {
                                // Opens the minimum-size preference directly as a popup in
                                // PrefActivity, passing the current decor width.
                                Intent intent = new Intent(ImageViewActivity.this, PrefActivity.class);
                                intent.putExtra("class", "ImageViewActivity");
                                intent.putExtra("popup", "dorvitra_setminsize");
                                intent.putExtra("width", ImageViewActivity.this.decorView.getWidth());
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ImageViewActivity.this.startActivity(intent);
                            }
                        }.resizeDialog();
                        break;
                    }
                }
                
                if (MainActivity.debugMode) {
                    int al = MainActivity.lastAction;
                }
                // Once the arrow guide has been shown (bit 0x4000), or the arrow bar is off
                // (imagePaging bit 4 clear), the last step is a purchase or rating prompt.
                // Otherwise the arrow guide itself is shown once.
                if ((MainActivity.guide & 0x4000) != 0 
                        || (MainActivity.imagePaging & 4) == 0) {
                    // The purchase prompt needs isActive, more than 49 runs and an app-locale
                    // country different from Locale.KOREA's. Otherwise the rating prompt may run,
                    // unless a reload is pending or it has already run since onCreate reset
                    // evaluationShown.
                    if (MainActivity.isActive && MainActivity.runCount > 49 && !Locale.KOREA.getCountry().equals(
                            AppUtils.getAppLocale().getCountry())) {
                        dialogShown = true;
                        AppUtils.showPurchaseDialog(this); 
                    } else if (!reloadPending && !MainActivity.evaluationShown) {
                        // The result of showEvaluationIfDue marks both this chain and the static
                        // flag that the other dialogs check.
                        dialogShown = MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(this); 
                    }
                    break;
                }
                // Arrow guide: bit 0x4000 is saved before showing so the guide appears once.
                // Confirming opens the arrow options for the current buttons; the neutral button
                // opens an external help page.
                dialogShown = true;
                MainActivity.guide |= 0x4000;
                MainActivity.savePreferences(this);
                new MessageDialog(ImageViewActivity.this,
                        getString(ResourceIds.selectact2),
                        getString(ResourceIds.guide_arrow),
                        getString(ResourceIds.showsetting),
                        getString(ResourceIds.info)) {
                    
                    @Override
                    public void onDismissed() {
                        if (neutralClicked) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://blog.example/221053971554"));
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            ImageViewActivity.this.startActivity(intent);
                        }
                    }
                    
                    @Override
                    public void onConfirmed() {
                        ImageViewActivity activity = ImageViewActivity.this;
                        ImageViewView.showArrowOptions(activity, 
                                activity.viewer, activity.prevButton, activity.nextButton, activity.buttonsBar);
                    }
                }.resizeDialog();
            } while (false);
            
            // Any guide dialog stops a running slideshow and resets autoNextMode, so pages do not
            // advance behind the dialog.
            if (slideshow && dialogShown) { 
                slideshow = false;
                ImageViewView.autoNextMode = 0;
                viewer.stopSlideshow();
            }
            dialogShown = true;
        }
        if (reloadPending) {
            reloadPending = false;
            viewer.showPage(ImageViewView.NO_DIRECTION);
        }
        if (!slideshow) return;
        // The slide start is synchronized on the viewer, the same lock waitForUi holds while
        // posting startSlide. The start is skipped once loadDone is set.
        synchronized (viewer) {
            if (!loadDone) viewer.startSlide();
        }
    }
    
    /**
     * Posted to the UI thread about every 200 ms by the loop in startViewing. It fades the arrows,
     * refreshes the header texts and slideshow progress, and finishes the activity when the sleep
     * timer expires. Exceptions are swallowed, so a failing tick does not crash the activity.
     */
    final Runnable updateRunnable = new Runnable() { 
        @Override
        public void run() {
            try {
                if (viewer == null) return;
                // Arrows fade 1.2 s after the last highlight, but never on animated GIFs. For
                // example, if highlighted at 10000 ms, the first tick after 11200 ms drops them to
                // faint alpha.
                if (!viewer.isAnimatedGif() && controlsVisible 
                        && System.currentTimeMillis() - lastAutoTime > 1200L) setControlsAlpha(false);
                viewer.updateInfoTexts();
                if (slideshow && viewer.result.state != 7) viewer.updateSlideProgress();
                // Setting closing also ends the background loop, so no further ticks are posted.
                if (isTimerExpired(lastInteraction)) {
                    Toast.makeText(ImageViewActivity.this, ResourceIds.timerfinish, Toast.LENGTH_SHORT).show();
                    finish();
                    closing = true;
                }
            } catch (Exception e) { }
        }
    };
    
    /**
     * Called from onResume. Syncs the arrow bar with imagePaging bit 4, then applies at most one
     * pending refresh, in this priority: layout change, direction reselect, reopen. Lower-priority
     * requests stay set until a later call.
     */
    void updateViews() {
        if (viewer == null) return;
        if (buttonsBar != null) {
            if ((MainActivity.imagePaging & 4) != 0) {
                buttonsBar.setVisibility(View.VISIBLE);
                controlsVisible = true;
            } else {
                buttonsBar.setVisibility(View.GONE);
                controlsVisible = false;
            }
        }
        if (viewer.layoutChanged) {
            viewer.layoutChanged = false;
            viewer.layoutContent(true);
            viewer.applyFilterAndRefresh(true);
        } else if (directionPending) {
            viewer.setView(ImageViewView.DIR_RESELECT);
            directionPending = false;
        } else if (reopenPending) {
            viewer.setView(ImageViewView.NO_DIRECTION);
            reopenPending = false;
        }
    }
    
    /**
     * The "destroy-temp" stamp lets onCreate tell a recreated instance from a fresh start. A
     * positive value skips the forced first-page reset in onCreate and the history logic in
     * startViewing. A backup also runs here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        BackupUtil.backup(this, false, false);
    }
    
    /**
     * Records the current position unless launched with "dcim" or the viewer has cleanup pending.
     * A null result from getLastInfo means there is nothing to store.
     */
    private void saveLastFile() {
        if (viewer == null) return;
        if (getIntent().getBooleanExtra("dcim", false)) return;
        if (viewer.pendingCleanup) return;
        
        String info = viewer.getLastInfo();
        if (info != null) saveRecentFiles(info, this);
    }

    /**
     * Puts entry at the head of the newline-separated history and drops older lines for the same
     * file. The match key is the first tab field with any "v2:" or "v3:" prefix removed, so both
     * formats compare equal. The entry is also passed to HistoryStore.save.
     */
    static void saveRecentFiles(String entry, Context context) {
        if (entry == null) return;
        String history = MainActivity.lastFiles;
        if (history == null) {
            MainActivity.lastFiles = entry;
        } else {
            List<String> list = StringUtils.split(history, '\n', 100);
            StringBuilder builder = new StringBuilder(entry);
            String key = entry.split("\t")[0];
            if (key.startsWith("v2:") || key.startsWith("v3:")) {
                key = key.substring(3);
            }
            // count starts at 1 for the new entry, so at most maxRecentCount() - 1 older lines are
            // kept.
            int count = 1;
            for (String line : list) {
                String lineKey = line.split("\t")[0];
                if (lineKey.startsWith("v2:") || lineKey.startsWith("v3:")) {
                    lineKey = lineKey.substring(3);
                }
                // the new entry replaces an older one for the same file
                if (!key.equals(lineKey) && count < maxRecentCount()) {
                    // Example: history "a\tx\nb\ty" with entry "v3:b\tz" gives the key "b". The
                    // line "b\ty" is dropped, and the result is "v3:b\tz\na\tx".
                    builder.append('\n');
                    builder.append(line);
                    count++;
                }
            }
            MainActivity.lastFiles = builder.toString();
        }
        HistoryStore.save(entry, context);
    }

    /**
     * Option bit 0x10 raises the history cap from 100 to 200 lines.
     */
    static int maxRecentCount() {
        if ((MainActivity.optionFlags & 0x10) != 0) {
            return 200;
        }
        return 100;
    }

    /**
     * Splits at the last separator into folder and name. For example, "/pics/a/b.jpg" gives
     * "/pics/a" and "b.jpg" and returns true. With no separator, both slots get the whole path and
     * it returns false, which openIntent uses to skip the line.
     */
    static boolean splitPath(String path, String[] pair) {
        int lastSlash = path.lastIndexOf(File.separatorChar);
        if (lastSlash < 0) {
            pair[0] = path;
            pair[1] = path;
            return false;
        }
        pair[0] = path.substring(0, lastSlash);
        pair[1] = path.substring(lastSlash + 1, path.length());
        return true;
    }

    /**
     * Used for unprefixed history lines. A line is accepted unless both its first and last fields
     * have a text extension, so openIntent ignores lines that describe text files.
     */
    static boolean hasValidLine(String[] fields) {
        return !AppUtils.isTextExtension(AppUtils.getFileExtension(fields[0]))
                || !AppUtils.isTextExtension(AppUtils.getFileExtension(fields[fields.length - 1]));
    }

    /**
     * Returns false when no timer is set or no interaction is recorded (0 after onPause). With a
     * 5-minute timer, it expires after 300000 ms of uptime since the last input.
     */
    static boolean isTimerExpired(long since) {
        return MainActivity.timerMinutes > 0 && since > 0L
                && SystemClock.uptimeMillis() - since > MainActivity.timerMinutes * 60000;
    }
    
    /**
     * The menu style comes from bits 8-15 of menuButton. Values 0x100 and 0x300 open the file
     * screen in menu mode; anything else opens the menu activity with the top or bottom layout.
     * Both use request code 11, whose action onActivityResult dispatches.
     */
    private void openMenu(boolean inBottom) {
        Intent intent;
        final int flag;
        if ((MainActivity.menuButton & 0xFF00) != 0x100
                && (MainActivity.menuButton & 0xFF00) != 0x300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", inBottom ? LayoutIds.imagemenu_bottom : LayoutIds.imagemenu);
            flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        } else {
            intent = new Intent(this, FSImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("file", viewer.content.getUri());
            flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }
        intent.setFlags(flag);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 11);
    }
    
    /**
     * Switches the page mode from old to way. A change that crosses the split boundary (one value
     * above 2, the other not) or changes a merge mode (negative values) goes through
     * applyRotationAndSave, which also resets the split part. Otherwise only viewMode and the low
     * byte of pageModePref change, and the page is redrawn only if the rotation filter turns on or
     * off.
     */
    private void applyRotation(int old, final int way) {
        boolean hasBack = old > 2, hasBack2 = way > 2;
        if (hasBack != hasBack2) {
            // saveRotation only opens the preference editor and delegates, just like the next
            // branch.
            saveRotation(way);
        } else if (old < 0 && way < 0 && old != way || (old < 0 ^ way < 0)) {
            applyRotationAndSave(way, getSharedPreferences("guelga-pref", 0).edit());
        } else {
            // getFilterFlag > 0 means rotation applies in that mode; comparing the old and new
            // modes decides whether to redraw and which toast to show.
            boolean hasOriginal = viewer.getFilterFlag(old) > 0, hasOriginal2 = viewer.getFilterFlag(way) > 0;
            viewer.viewMode = way;
            if (hasOriginal && !hasOriginal2) {
                viewer.setView(ImageViewView.DIR_RESELECT);
                viewer.showPage(ImageViewView.NO_DIRECTION);
                String msg = getString(ResourceIds.rotate_notapplied);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } else if (!hasOriginal && hasOriginal2) {
                viewer.setView(ImageViewView.DIR_RESELECT);
                viewer.showPage(ImageViewView.NO_DIRECTION);
                // The angle is bits 8-11 of cropState times 90, reduced mod 360. For example, a
                // field value of 5 gives 450 % 360 = 90.
                String msg = getString(ResourceIds.rotate_applied).replace(
                        "{0}", String.valueOf((MainActivity.cropState >> 8 & 0xF) * 90 % 360));
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
            // Keeps the upper bits and stores the low byte of way. Readers cast it back to byte,
            // so -2 is stored as 0xFE and read back as -2.
            MainActivity.pageModePref = MainActivity.pageModePref & ~0xFF | way & 0xFF;
            MainActivity.savePreferences(this);
        }
    }

    /**
     * Full mode switch: stores way in viewMode and pageModePref, saves the settings through the
     * given editor, resets the split part and reselects the view. A toast appears only when
     * rotation applicability changes.
     */
    private void applyRotationAndSave(int way, SharedPreferences.Editor editor) {
        boolean hadRotation = viewer.getFilterFlag(viewer.viewMode) > 0;
        viewer.viewMode = way;
        MainActivity.pageModePref = MainActivity.pageModePref & ~0xFF | way & 0xFF;
        MainActivity.saveSettings(editor);
        editor.apply();
        boolean swap;
        // For split modes (above 2): if a half was shown, return to part 0 and remember whether it
        // was part 2 for the swap below. If the whole page was shown, start at part 2 unless the
        // viewer is left aligned, in which case start at part 1.
        if (viewer.viewMode > 2) {
            int part = viewer.partIndex;
            if (part != 0) {
                swap = part == 2;
                viewer.partIndex = 0;
            } else {
                if (!viewer.isLeftAligned()) {
                    viewer.partIndex = 2;
                } else {
                    viewer.partIndex = 1;
                }
                swap = false;
            }
        } else {
            viewer.partIndex = 0;
            swap = false;
        }
        viewer.setView(ImageViewView.DIR_RESELECT);
        boolean hasRotation = viewer.getFilterFlag(way) > 0;
        String msg;
        if (!hadRotation && hasRotation) {
            viewer.showPage(ImageViewView.NO_DIRECTION);
            msg = getString(ResourceIds.rotate_applied)
                    .replace("{0}", String.valueOf((MainActivity.cropState >> 8 & 0xF) * 90 % 360));
        } else {
            // Reached without a toast when rotation stayed on or stayed off, and only then may the
            // part be swapped. The remaining case, rotation turned off, redraws and reports that
            // rotation is not applied.
            if (!hadRotation || hasRotation) {
                if (swap) {
                    viewer.swapPart(true);
                }
                return;
            }
            viewer.showPage(ImageViewView.NO_DIRECTION);
            msg = getString(ResourceIds.rotate_notapplied);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void saveRotation(int way) {
        applyRotationAndSave(way, getSharedPreferences("guelga-pref", 0).edit());
    }
    
    private void applyDirection(int direction) {
        applyRotation(viewer.viewMode, direction);
    }
    
    /**
     * Asks how arrows and taps should behave for the new page order. Orders 2, 4, -2 and -4 get
     * the reverse variant with left-hand, right-hand and keep buttons; all other orders get a
     * right-hand confirm. Each override ends in applyDirection with the chosen order.
     */
    void showDirectionDialog(final int direction) {
        if (direction != 2 && direction != 4 && direction != -4 && direction != -2) {
            String message1 = getString(ResourceIds.changedirection2) + "\n\n" + getString(ResourceIds.onetap);
            // Each numStart marks where a parenthesised description begins. Each span runs from
            // such a mark to the next newline, or to the end for the last one, so only those
            // descriptions are highlighted.
            int numStart = message1.length();
            String message2 = message1 + "(" + getString(ResourceIds.bothside) + ")\n" + getString(ResourceIds.arrow);
            int numStart2 = message2.length();
            String message3 = message2 + "(" + getString(ResourceIds.arrownormal) + ")\n" + getString(ResourceIds.drag);
            int numStart3 = message3.length();
            String message4 = message3 + "(" + getString(ResourceIds.drageleftright) + ")";
            SpannableStringBuilder full = new SpannableStringBuilder(message4);
            int color = AppUtils.getHighlightColor();
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart, message4.indexOf('\n', numStart + 1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart2, message4.indexOf('\n', numStart2 + 1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart3, message4.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            MessageDialog dialog = new MessageDialog(this,
                    getString(ResourceIds.changedirection), full,
                    getString(ResourceIds.righthand),
                    getString(ResourceIds.keepcurrent)) {
                
                @Override
                public void onDismissed() {
                    ImageViewActivity.this.applyDirection(direction);
                }
                
                @Override
                public void onConfirmed() {
                    // Right-hand settings: leftRight3 is 1, arrow swap bits 8-15 are cleared and
                    // the tap side is 0.
                    MainActivity.leftRight3 = 1;
                    MainActivity.arrowType &= ~0xFF00;
                    MainActivity.imageTapSide = 0;
                    ImageViewActivity.this.applyDirection(direction);
                }
            };
            dialog.onReady();
            dialog.resizeDialog();
        } else {
            // The reverse variant indents each option line, and everything after the first
            // paragraph is shrunk to 90% by the RelativeSizeSpan.
            String message1 = getString(ResourceIds.changedirection1) + "\n\n  ";
            int numStart = message1.length();
            String message2 = message1 + getString(ResourceIds.onetap);
            int numStart2 = message2.length();
            String message3 = message2 + "(" + getString(ResourceIds.bothside3) + ")\n  " + getString(ResourceIds.arrow);
            int numStart3 = message3.length();
            String message4 = message3 + "(" + getString(ResourceIds.arrowreverse) + ")\n  " + getString(ResourceIds.drag);
            int numStart4 = message4.length();
            String message5 = message4 + "(" + getString(ResourceIds.dragerightleft) + ")";
            SpannableStringBuilder full = new SpannableStringBuilder(message5);
            int color = AppUtils.getHighlightColor();
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart2, message5.indexOf('\n', numStart2 + 1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart3, message5.indexOf('\n', numStart3 + 1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            full.setSpan(new ForegroundColorSpan(color), 
                    numStart4, message5.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            full.setSpan(new RelativeSizeSpan(0.9f), 
                    numStart, message5.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            
            PromptDialog dialog = new PromptDialog(this,
                    getString(ResourceIds.changedirection), full,
                    getString(ResourceIds.lefthand), 
                    getString(ResourceIds.righthand), 
                    getString(ResourceIds.keepcurrent), false, true) {
                
                @Override
                public void onOtherDismiss() {
                    ImageViewActivity.this.applyDirection(direction);
                }
                
                @Override
                public void onConfirmed() {
                    // Left-hand settings mirror the right-hand ones: leftRight3 is 4, arrow swap
                    // bit 0x100 is set and the tap side is 3.
                    MainActivity.leftRight3 = 4;
                    MainActivity.arrowType |= 0x100;
                    MainActivity.imageTapSide = 3;
                    ImageViewActivity.this.applyDirection(direction);
                }
                
                @Override
                public void onDeclined() {
                    MainActivity.leftRight3 = 1;
                    MainActivity.arrowType &= ~0xFF00;
                    MainActivity.imageTapSide = 0;
                    ImageViewActivity.this.applyDirection(direction);
                }
            };
            dialog.resizeDialog();
            dialog.resizeDialog();
        }
    }

    /**
     * Like showDirectionDialog, but it picks the settings itself from the order (reverse for 2, 4,
     * -2 and -4). It explains the change only when bit 0x4000000 is clear and the settings would
     * actually change; otherwise it applies them silently.
     */
    private void openColorSetup2(final int way) {
        boolean reverse = way == 2 || way == 4 || way == -4 || way == -2;
        final int flags;
        final int direction;
        final int tap;
        if (reverse) {
            flags = MainActivity.arrowType | 0x100;
            direction = 4;
            tap = 3;
        } else {
            flags = MainActivity.arrowType & ~0xFF00;
            direction = 1;
            tap = 0;
        }
        // Example: with leftRight3 at 1 and order 4, the target direction 4 differs, so the dialog
        // appears unless bit 0x4000000 is set.
        if ((MainActivity.guide & 0x4000000) == 0
                && (direction != MainActivity.leftRight3 || flags != MainActivity.arrowType
                || tap != MainActivity.imageTapSide)) {
            CharSequence intro = AppUtils.highlightMarkedBold(getString(ResourceIds.paging4));
            String message1 = "\n\n  " + getString(ResourceIds.onetap);
            String message;
            if (reverse) {
                String message2 = message1 + "(" + getString(ResourceIds.bothside3) + ")\n  " + getString(ResourceIds.arrow);
                String message3 = message2 + "(" + getString(ResourceIds.arrowreverse) + ")\n  " + getString(ResourceIds.drag);
                message = message3 + "(" + getString(ResourceIds.dragerightleft) + ")";
            } else {
                String message2 = message1 + "(" + getString(ResourceIds.bothside) + ")\n  " + getString(ResourceIds.arrow);
                String message3 = message2 + "(" + getString(ResourceIds.arrownormal) + ")\n  " + getString(ResourceIds.drag);
                message = message3 + "(" + getString(ResourceIds.drageleftright) + ")";
            }
            SpannableStringBuilder full = new SpannableStringBuilder(message);
            full.setSpan(new RelativeSizeSpan(0.9f), 0, message.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.info), full.insert(0, intro),
                    getString(ResourceIds.ook), false, true, true, getString(ResourceIds.keepcurrent), false) {
                
                @Override
                public void onConfirmed() {
                    // Unless isShowAgainUnchecked() is true, bit 0x4000000 is saved, so later
                    // changes apply without this dialog.
                    if (!isShowAgainUnchecked()) {
                        MainActivity.guide |= 0x4000000;
                        MainActivity.savePreferences(ImageViewActivity.this);
                    }
                    MainActivity.leftRight3 = direction;
                    MainActivity.arrowType = flags;
                    MainActivity.imageTapSide = tap;
                    ImageViewActivity.this.applyDirection(way);
                }
                
                @Override
                public void onDismissed() {
                    if (!isShowAgainUnchecked()) {
                        MainActivity.guide |= 0x4000000;
                        MainActivity.savePreferences(ImageViewActivity.this);
                    }
                    if (neutralClicked) {
                        // The keep-current button clears option bits 0x400 and 0x800 and sets
                        // 0x1000. From then on showPageOrderDialog applies orders directly. The
                        // order is applied here without changing the arrow settings.
                        MainActivity.optionFlags = (MainActivity.optionFlags & ~0xC00) | 0x1000;
                        ImageViewActivity.this.applyDirection(way);
                    }
                }
            };
            dialog.onReady();
            dialog.resizeDialog();
        } else {
            MainActivity.leftRight3 = direction;
            MainActivity.arrowType = flags;
            MainActivity.imageTapSide = tap;
            applyDirection(way);
        }
    }
    
    /**
     * Lets the user pick one of four merge orders, stored as viewMode -1 to -4. Coming from a
     * non-merge mode switches to -1 at once (low byte 0xFF, which reads back as -1) and preselects
     * the first row.
     */
    private void showPageOrderDialog2() {
        final int old = viewer.viewMode;
        int selectedIdx;
        if (old < 0) {
            // Example: viewMode -3 preselects row 2.
            selectedIdx = -old - 1;
        } else {
            viewer.viewMode = -1;
            MainActivity.pageModePref = MainActivity.pageModePref & ~0xFF | 0xFF;
            MainActivity.savePreferences(this);
            selectedIdx = 0;
        }
        String[] list = {
                getString(ResourceIds.pagemerge_1_23_45),
                getString(ResourceIds.pagemerge_1_32_54),
                getString(ResourceIds.pagemerge_12_34),
                getString(ResourceIds.pagemerge_21_43),
        };
        OptionDialogBase dialog = new OptionDialogBase(ImageViewActivity.this,
                getString(ResourceIds.pageorder3),
                list, selectedIdx, (MainActivity.optionFlags & 0x200) != 0) {
            
            @Override
            public void onOptionSelected() {
                // Row i maps back to mode -(i+1); for example, row 3 gives -4.
                final int parsed = -(selectedIndex + 1);
                // Bit 0x800 goes through showDirectionDialog. Bit 0x400 sets the arrow and tap
                // values inline, reversed for -2 and -4. Otherwise applyRotation receives the mode
                // from before this dialog opened.
                if ((MainActivity.optionFlags & 0x800) != 0) {
                    ImageViewActivity.this.showDirectionDialog(parsed);
                } else {
                    if ((MainActivity.optionFlags & 0x400) != 0) {
                        int mode;
                        if (parsed != -4 && parsed != -2) {
                            MainActivity.leftRight3 = 1;
                            MainActivity.arrowType &= ~0xFF00;
                            mode = 0;
                        } else {
                            MainActivity.leftRight3 = 4;
                            MainActivity.arrowType |= 0x100;
                            mode = 3;
                        }
                        MainActivity.imageTapSide = mode;
                    }
                    ImageViewActivity.this.applyRotation(old, parsed);
                }
            }
        };
        dialog.showDialog();
    }
    
    /**
     * Top-level page-order chooser. The preselected row is 0 for no order, 1 for any merge mode,
     * and viewMode + 1 for positive modes; for example, mode 3 gives row 4.
     */
    void showPageOrderDialog() {
        int s;
        if (viewer.viewMode == 0) {
            s = 0;
        } else if (viewer.viewMode < 0) {
            s = 1;
        } else {
            s = viewer.viewMode + 1;
        }
        String[] list = {
                getString(ResourceIds.pageorder_none),
                getString(ResourceIds.pagemerge),
                getString(ResourceIds.left_right),
                getString(ResourceIds.right_left),
                getString(ResourceIds.left_right_crop),
                getString(ResourceIds.right_left_crop),
        };
        OptionDialogBase dialog = new OptionDialogBase(ImageViewActivity.this,
                getString(ResourceIds.pageorder2),
                list, s, (MainActivity.optionFlags & 0x200) != 0) {
            
            @Override
            public void onOptionSelected() {
                // Rows from 2 upward map to mode row - 1. Bit 0x800 routes through
                // showDirectionDialog and bit 0x400 through openColorSetup2. Otherwise orders
                // apply directly only when bit 0x1000 is set; with none of the three bits, nothing
                // happens. Row 1 falls through to the merge-order list.
                int flags = MainActivity.optionFlags;
                if ((flags & 0x800) != 0) {
                    if (selectedIndex == 0) {
                        ImageViewActivity.this.showDirectionDialog(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        ImageViewActivity.this.showDirectionDialog(selectedIndex - 1);
                        return;
                    }
                } else if ((flags & 0x400) != 0) {
                    if (selectedIndex == 0) {
                        ImageViewActivity.this.openColorSetup2(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        ImageViewActivity.this.openColorSetup2(selectedIndex - 1);
                        return;
                    }
                } else {
                    if ((flags & 0x1000) == 0) {
                        return;
                    }
                    if (selectedIndex == 0) {
                        ImageViewActivity.this.applyDirection(0);
                        return;
                    }
                    if (selectedIndex != 1) {
                        ImageViewActivity.this.applyDirection(selectedIndex - 1);
                        return;
                    }
                }
                // "merge pages" opens the merge order choice
                ImageViewActivity.this.showPageOrderDialog2();
            }
        };
        dialog.showDialog();
    }

    /**
     * Orientation chooser built from the orient and orientValues arrays. If the stored orientation
     * is not among the values, the index ends at values.length and no row is preselected. Choosing
     * and cancelling both continue the chain: page order, then the last-file prompt, then rating.
     */
    void showOrientationDialog() {
        final String[] list = getResources().getStringArray(SettingIds.orient);
        final String[] values = getResources().getStringArray(SettingIds.orientValues);
        int selectedIdx1;
        for (selectedIdx1 = 0; selectedIdx1 < values.length
                && !values[selectedIdx1].equals(String.valueOf(MainActivity.orientation)); selectedIdx1++) {
        }
        final int current = selectedIdx1;
        ListMenuDialog dialog = new ListMenuDialog(this,
                getString(ResourceIds.orientation),
                list, current) {
            
            @Override
            public void onCancelled() {
                ImageViewActivity activity = ImageViewActivity.this;
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (activity.pendingIndex >= 0) {
                    activity.showLastFileDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
            
            @Override
            public void onItemSelected() {
                if (current != selectedIndex) {
                    int val = Integer.parseInt(values[selectedIndex]);
                    MainActivity.orientation = val;
                    // The stored value 4 is requested as orientation 10; other values pass through
                    // unchanged. onResume and menu action 5 use the same mapping.
                    if (val == 4) {
                        ImageViewActivity.this.setRequestedOrientation(10);
                    } else {
                        ImageViewActivity.this.setRequestedOrientation(val);
                    }
                }
                ImageViewActivity activity = ImageViewActivity.this;
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (activity.pendingIndex >= 0) {
                    activity.showLastFileDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
        };
        dialog.setHelpUrl("https://blog.example/221056570936");
        dialog.show();
    }
    
    /**
     * Sensor guide. Bit 16 mirrors the show-again box and is saved on both exits. The chain then
     * continues with orientation, page order, last file and rating, in that order.
     */
    void showOrientDialog() {
        SensorAction dialog = new SensorAction(this) {
            
            @Override
            public void onDismissed() {
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 16 : MainActivity.guide & ~16;
                MainActivity.savePreferences(ImageViewActivity.this);
                ImageViewActivity activity = ImageViewActivity.this;
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (activity.pendingIndex >= 0) {
                    activity.showLastFileDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
            
            @Override
            public void selectOption(int choice) {
                super.selectOption(choice);
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 16 : MainActivity.guide & ~16;
                MainActivity.savePreferences(ImageViewActivity.this);
                ImageViewActivity activity = ImageViewActivity.this;
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (activity.pendingIndex >= 0) {
                    activity.showLastFileDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
        };
        dialog.showDialog();
    }
    
    /**
     * Offers to jump to the remembered page. pendingIndex is cleared first, so it is offered only
     * once. The page name gets a side label when a split part was remembered. Both buttons
     * continue the chain with orientation, page order and rating.
     */
    void showLastFileDialog() {
        final int index = pendingIndex;
        pendingIndex = -1;
        ContentSource source = viewer.content;
        String name = source.getPageName(source.get(index));
        if (lastIndex != 0) {
            name = name + "(" + ImageViewView.sideLabel(lastIndex) + ")";
        }
        String message = getString(ResourceIds.showreopen).replace("{0}", name);
        MessageDialog dialog = new MessageDialog(this,
                getString(ResourceIds.lastfile2), message,
                getString(ResourceIds.movelast), false, true, !fromLauncher, 
                getString(ResourceIds.noo), false) {
            
            @Override
            public void onDismissed() {
                if (!isShowAgainUnchecked()) {
                    // Declining, unless the box reports unchecked, clears bits 0x20 and 0x40 and
                    // sets 0x80. Without 0x20, startViewing no longer prompts except for launcher
                    // opens. With 0x80, it opens at the default start. Bit 0x80 also gates the
                    // long-image hint.
                    MainActivity.guide = MainActivity.guide & ~0x60 | 0x80;
                    MainActivity.savePreferences(ImageViewActivity.this);
                }
                ImageViewActivity activity = ImageViewActivity.this;
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
            
            @Override
            public void onConfirmed() {
                if (!isShowAgainUnchecked()) {
                    // Accepting clears bits 0x20 and 0x80 and sets 0x40. Later non-launcher opens
                    // then skip the prompt, and startViewing goes straight to the remembered page.
                    MainActivity.guide = MainActivity.guide & ~0xA0 | 0x40;
                    MainActivity.savePreferences(ImageViewActivity.this);
                }
                ImageViewActivity activity = ImageViewActivity.this;
                int type = activity.lastIndex, fix = 0;
                // A remembered part 2 in a non-split mode is shown as part 0 followed by swapPart.
                if (type == 2 && activity.viewer.viewMode <= 2) {
                    type = 0;
                    fix = 1;
                }
                activity.viewer.selectPage(index, type);
                if (fix != 0) activity.viewer.swapPart(true);
                // For content type 100, the source is cast to ArchiveImageSource and prefetching
                // restarts from the chosen page.
                if (activity.viewer.content.getContentType() == 100) {
                    ((ArchiveImageSource) activity.viewer.content).restartPrefetch(index);
                }
                if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 2) > 0) {
                    activity.showOrientationDialog();
                } else if (!activity.reopen && !activity.nextFlag && (MainActivity.guide & 4) > 0) {
                    activity.showPageOrderDialog();
                } else if (!MainActivity.evaluationShown) {
                    MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(activity);
                }
            }
        };
        dialog.onReady();
        dialog.resizeDialog();
    }
    
    /**
     * Offers to start again from page 0, but only when guide bit 0x100 is set and the document has
     * at least two pages. Confirming clears the bit unless the box reports unchecked; the neutral
     * button clears it under the same condition.
     */
    void showRewindDialog() {
        if ((MainActivity.guide & 0x100) == 0) return;
        if (viewer != null && viewer.content.size() < 2) return;
        dialogShown = true;
        new MessageDialog(this,
                getString(ResourceIds.guide), 
                getString(ResourceIds.rewindclosed), 
                getString(ResourceIds.rewindall),
                false, true, true, null, false) {
            
            @Override
            public void onDismissed() {
                if (neutralClicked && !isShowAgainUnchecked()) {
                    MainActivity.guide &= ~0x100;
                    MainActivity.savePreferences(ImageViewActivity.this);
                }
            }
            
            @Override
            public void onConfirmed() {
                if (!isShowAgainUnchecked()) {
                    MainActivity.guide &= ~0x100;
                    MainActivity.savePreferences(ImageViewActivity.this);
                }
                // The side index comes from the low byte of pageModePref, read as a signed byte.
                ImageViewActivity.this.viewer.selectPage(0, ImageViewView.toSideIndex((byte) MainActivity.pageModePref));
            }
        }.resizeDialog();
    }

    /**
     * A non-null item shows the overlay with that item and, once (tip bit 0x800000), a note on
     * animation limits. Null clears and hides the overlay; onPause passes null for animated GIFs.
     */
    void showAnimation(ContentSource.ImageItem item) {
        if (item != null) {
            viewer2.setVisibility(View.VISIBLE);
            viewer2.setBackgroundColor(MainActivity.backgroundColor);
            viewer2.setImageInfo(item);
            int flags = MainActivity.tipFlags;
            if ((flags & 0x800000) == 0) {
                MainActivity.tipFlags = flags | 0x800000;
                MainActivity.savePreferences(this);
                new MessageDialog(this, getString(ResourceIds.guide), getString(ResourceIds.gifani_limit), false, false)
                        .resizeDialog();
            }
        } else {
            viewer2.setImageDrawable(null);
            viewer2.setVisibility(View.GONE);
        }
    }

    static void openBlogPostFor(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://blog.example/221807471784"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Opens one preference popup in PrefActivity by its key, with the decor width;
     * openReslevelPrefs and goSoft follow the same pattern with other keys.
     */
    void openAniPrefs() {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("popup", "dorvitra_ani2");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    void openReslevelPrefs() {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("popup", "dorvitra_reslvl");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    void openBlogPost() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://blog.example/221306968249"));
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the colour screen off the back stack once the user leaves it.
     */
    void openColorSetup() {
        Intent intent = new Intent(this, ColorSetupActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        startActivity(intent);
    }
    
    void openFileManager() {
        Intent intent = new Intent(this, FSImageActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("file", viewer.content.getUri());
        startActivity(intent);
    }
    
    /**
     * The header layout comes from the low byte of statusBar. 0 hides the header. 4 hides the time
     * and shows the file name. 1 to 3 show the time and keep the file name invisible but still
     * taking space. Values above 4 show both.
     */
    void updateBars() {
        int mode = MainActivity.statusBar & 255;
        if (mode == 0) {
            headerBar.setVisibility(View.GONE);
        } else {
            headerBar.setVisibility(View.VISIBLE);
            updateHeader();
            if (mode == 4) {
                timeText.setVisibility(View.GONE);
            } else {
                timeText.setVisibility(View.VISIBLE);
                if (mode < 4) {
                    fileText.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            fileText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The header background follows the page background; the text colour comes from
     * backgroundColor().
     */
    void updateHeader() {
        headerBar.setBackgroundColor(MainActivity.backgroundColor);
        int color = backgroundColor();
        timeText.setTextColor(color);
        fileText.setTextColor(color);
        pageText.setTextColor(color);
        viewer.updateInfoTexts();
    }

    /**
     * Returns the header text colour. One fixed value is used unless the page background equals
     * one of the first two colour presets. For those two presets, statusBar bit 0x1000000 picks
     * between two other fixed values.
     */
    static int backgroundColor() {
        int bg = MainActivity.backgroundColor;
        int[] presets = ColorSetupActivity2.colorValues;
        if (bg != presets[0] && MainActivity.backgroundColor != presets[1]) {
            return -15724528;
        }
        if ((MainActivity.statusBar & 0x1000000) != 0) {
            return -1052689;
        }
        return -11385;
    }
    
    /**
     * The arrow button shape comes from the low byte of arrowType: values 1 to 4 pick alternate
     * shapes, and any other value picks the default.
     */
    void updateLeafBackground() {
        if (viewer == null) return;
        int resId;
        int leaf = MainActivity.arrowType & 255;
        if (leaf == 1) {
            resId = DrawableIds.leafx;
        } else if (leaf == 2) {
            resId = DrawableIds.cloverx;
        } else if (leaf == 3) {
            resId = DrawableIds.circlex;
        } else if (leaf == 4) {
            resId = DrawableIds.squarex;
        } else {
            resId = DrawableIds.prevx;
        }
        prevButton.setBackgroundResource(resId);
        nextButton.setBackgroundResource(resId);
    }
    
    /**
     * Passes the current mode, page position and part to the crop screen. Request 12 makes
     * onActivityResult redraw the page when it returns.
     */
    void openCrop() {
        if (viewer.cropUnsupported()) {
            new MessageDialog(this,
                    getString(ResourceIds.warning), 
                    getString(ResourceIds.notsupportcrop2), false, false).resizeDialog();
            return;
        }
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("way", viewer.viewMode);
        intent.putExtra("pos", viewer.content.indexOf(viewer.pageIndex));
        intent.putExtra("part", viewer.partIndex);
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 12);
    }
    
    /**
     * Help is shown in portrait only, with the decor size passed as the "w" and "h" extras.
     */
    void showHelp() {
        boolean isPortrait = getResources().getConfiguration().orientation == 
                Configuration.ORIENTATION_PORTRAIT;
        if (!isPortrait) return;
        View mainView = getWindow().getDecorView();
        Intent intent = new Intent(this, HelpActivity.class);
        if (mainView != null) {
            int w = mainView.getWidth();
            int h = mainView.getHeight();
            intent.putExtra("w", w);
            intent.putExtra("h", h);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("src", DrawableIds.help_image);
        intent.putExtra("width", decorView.getWidth());
        startActivity(intent);
    }
    
    /**
     * Cancels any pending ad work first. An adMode of 0 or below creates and refreshes a banner in
     * adBox; otherwise AdBanner.noop is called.
     */
    public void startAd() {
        if (adHelper != null) adHelper.cancelPending();
        if (MainActivity.adMode <= 0) {
            adHelper = AdBanner.getInstance(this, adBox, true);
            adHelper.refreshAndRun();
        } else {
            AdBanner.noop(ImageViewActivity.this);
        }
    }

    /**
     * Every key counts as interaction for the sleep timer. Volume keys page only with imagePaging
     * bit 8 and are consumed without effect while the viewer is busy. Keys not handled here fall
     * back to the default handler.
     */
    private boolean handleKey(int keyCode, KeyEvent event) {
        lastInteraction = SystemClock.uptimeMillis();
        if ((MainActivity.imagePaging & 8) != 0) {
            // Volume down goes forward unless textPaging bit 0x1000000 is set without 0x40000000.
            // Volume up is the mirror image. Bit 0x40000000 makes both keys go forward.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (viewer.isBusy()) return true;
                if ((MainActivity.textPaging & 0x2000000) != 0) {
                    // repeated key presses are throttled
                    if (lastKeyTime >= 0
                            && SystemClock.uptimeMillis() - lastKeyTime > 400) {
                        // With textPaging bit 0x2000000, presses less than 400 ms after the last
                        // accepted one are dropped. For example, if a press at 1000 ms was
                        // accepted, one at 1300 ms is ignored and one at 1500 ms pages.
                        lastKeyTime = -1;
                        if ((MainActivity.textPaging & 0x40000000) != 0
                                || (MainActivity.textPaging & 0x1000000) == 0) {
                            viewer.goNext();
                        } else {
                            viewer.goPrevious();
                        }
                        lastKeyTime = SystemClock.uptimeMillis();
                    }
                } else if ((MainActivity.textPaging & 0x40000000) != 0
                        || (MainActivity.textPaging & 0x1000000) == 0) {
                    viewer.goNext();
                } else {
                    viewer.goPrevious();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (viewer.isBusy()) return true;
                if ((MainActivity.textPaging & 0x2000000) != 0) {
                    if (lastKeyTime >= 0
                            && SystemClock.uptimeMillis() - lastKeyTime > 400) {
                        lastKeyTime = -1;
                        if ((MainActivity.textPaging & 0x40000000) != 0
                                || (MainActivity.textPaging & 0x1000000) != 0) {
                            viewer.goNext();
                        } else {
                            viewer.goPrevious();
                        }
                        lastKeyTime = SystemClock.uptimeMillis();
                    }
                } else if ((MainActivity.textPaging & 0x40000000) != 0
                        || (MainActivity.textPaging & 0x1000000) != 0) {
                    viewer.goNext();
                } else {
                    viewer.goPrevious();
                }
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first stops a running slideshow. Otherwise it finishes with RESULT_OK and a
            // "closed" extra.
            if (slideshow) {
                slideshow = false;
                ImageViewView.autoNextMode = 0;
                viewer.stopSlideshow();
            } else {
                Intent data = new Intent();
                data.putExtra("closed", true);
                setResult(RESULT_OK, data);
                finish();
            }
            return true;
        }
        // During a slideshow the headset button only pauses or resumes it; otherwise the key goes
        // to the default handler.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (slideshow) {
                viewer.toggleAutoSlide();
                return true;
            }
        } else {
            if (AppUtils.handleKeyboardNotice(this, event, ResourceIds.keyboarddesc_viewer)) {
                return true;
            }
            // Arrow and page keys page only when a keyboard mode is set.
            if (MainActivity.keyboard > 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    viewer.goPrevious();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    viewer.goNext();
                    return true;
                }
            }
            // Tab is always consumed; with Ctrl held it opens the menu.
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                if (event.isCtrlPressed()) {
                    showOpt(null);
                }
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                // consumeShortcut may claim Ctrl+N and Ctrl+P first. During a slideshow, both
                // toggle auto slide instead of paging.
                if (PathUtil.consumeShortcut(this)) return true;
                if (slideshow) {
                    viewer.toggleAutoSlide();
                } else {
                    viewer.goNext();
                }
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
                if (PathUtil.consumeShortcut(this)) return true;
                if (slideshow) {
                    viewer.toggleAutoSlide();
                } else {
                    viewer.goPrevious();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * A NullPointerException from key handling is sent as an error report, and the key then goes
     * to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            return handleKey(keyCode, event);
        } catch (NullPointerException e) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mouse wheel paging: a negative vertical scroll value pages forward, and zero or positive
     * pages back.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (viewer != null && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && (event.getAction() == MotionEvent.ACTION_SCROLL)) {
            float dir = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (dir < 0.0F) {
                viewer.goNext();
            } else {
                viewer.goPrevious();
            }
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Reapplies the locale. While focused, it restarts the ad after the next layout, releasing all
     * banners first during the first ten runs. It then lays the page out again; turning to
     * portrait also clears the page slot and the saved position.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppUtils.applyLocaleToActivity(this);
        if (hasWindowFocus) {
            AppUtils.runOnLayout(getWindow().getDecorView(), 
                    new Runnable() {
                
                @Override
                public void run() {
                    if (MainActivity.runCount < 10) AdBanner.releaseAll();
                    ImageViewActivity.this.startAd();
                }
            });
            if (viewer != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    viewer.pageSlot.clear(true);
                    viewer.resetSavedPosition();
                }
                viewer.layoutContent(true);
                viewer.applyFilterAndRefresh(true);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches restart the sleep-timer countdown.
        lastInteraction = SystemClock.uptimeMillis();
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A menu request opens the bottom-layout variant of openMenu's screens. Returning false keeps
     * the platform options menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastInteraction = SystemClock.uptimeMillis();
        
        Intent intent;
        final int flag;
        if ((MainActivity.menuButton & 0xFF00) != 0x100
                && (MainActivity.menuButton & 0xFF00) != 0x300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.imagemenu_bottom);
            flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        } else {
            intent = new Intent(this, FSImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("file", viewer.content.getUri());
            flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }
        intent.setFlags(flag);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 11);
        return false;
    }
    
    public void showMore(View view) {
        if (viewer != null) viewer.showMenuDialog(false);
    }
    
    public void showOpt(View view) {
        lastInteraction = SystemClock.uptimeMillis();
        // showOpt and showOpt2 differ only in whether the menu uses the top or the bottom layout.
        openMenu(false);
    }
    
    public void showOpt2(View view) {
        lastInteraction = SystemClock.uptimeMillis();
        openMenu(true);
    }
    
    /**
     * Sleeps on the calling thread, so it blocks whichever thread calls it. After the initial
     * delay, it polls for window focus every 100 ms, up to 30 times, and posts startSlide once
     * focused. It stops early when loading is done, the activity is closing or the slideshow is
     * off; the viewer lock is held only while posting.
     */
    void waitForUi(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) { }
        for (int i = 0; i < 30; i++) {
            if (loadDone || closing || !slideshow) break;
            if (hasWindowFocus) {
                synchronized (viewer) {
                    runOnUiThread(
                            new Runnable() {
                                
                                @Override
                                public void run() {
                                    viewer.startSlide();
                                }
                            });
                }
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) { }
        }
    }
    
    void closeFile() {
        if (viewer != null && viewer.content != null) viewer.content.close();
    }
    
    /**
     * Sets arrow opacity. Full (255) when highlighted or on animated GIFs, recording the time that
     * updateRunnable uses for the fade. Faint (64) otherwise. Nothing changes while the arrow bar
     * is not shown.
     */
    public void setControlsAlpha(final boolean highlight) {
        if (!hasArrows()) return;
        
        final int alpha;
        Drawable drawable;
        if (highlight || viewer.isAnimatedGif()) {
            alpha = 255;
            lastAutoTime = System.currentTimeMillis();
            controlsVisible = true;
            if ((drawable = prevButton.getBackground()) != null) {
                drawable.setAlpha(alpha);
                // The drawable is set back after its alpha changes. A button without a background
                // is skipped, and a missing next background ends the method early.
                prevButton.setBackgroundDrawable(drawable);
            }
            if ((drawable = nextButton.getBackground()) == null) return;
        } else {
            alpha = 64;
            controlsVisible = false;
            if ((drawable = prevButton.getBackground()) != null) {
                drawable.setAlpha(alpha);
                prevButton.setBackgroundDrawable(drawable);
            }
            if ((drawable = nextButton.getBackground()) == null) return;
        }
        drawable.setAlpha(alpha);
        nextButton.setBackgroundDrawable(drawable);
    }

    /**
     * isShown is false when the bar or any ancestor is not visible, so hidden arrows are never
     * faded.
     */
    boolean hasArrows() {
        return buttonsBar != null && buttonsBar.isShown();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any throwable from result handling is swallowed.
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 11:
                    // Menu actions: 1 file manager, 2 crop, 3 colours, 4 page order, 5
                    // orientation, 9 web help, 10 more menu, 12 slideshow settings (stopping a
                    // running slideshow first).
                    if (data == null) break;
                    int action = data.getIntExtra("action", 0);
                    if (action == 1) {
                        openFileManager();
                    } else if (action == 2) {
                        openCrop();
                    } else if (action == 3) {
                        openColorSetup();
                    } else if (action == 4) {
                        showPageOrderDialog();
                    } else if (action == 9) {
                        openBlogPostFor(this);
                    } else if (action == 5) {
                        V14MenuActivity.showOrientationDialog(this, new Runnable() {
                            @Override
                            public void run() {
                                int o = MainActivity.orientation;
                                if (o == 4) {
                                    ImageViewActivity.this.setRequestedOrientation(10);
                                } else {
                                    ImageViewActivity.this.setRequestedOrientation(o);
                                }
                            }
                        });
                    } else if (action == 10) {
                        showMore(null);
                    } else if (action == 12) {
                        if (slideshow) {
                            slideshow = false;
                            viewer.stopSlideshow();
                        }
                        new SlideshowDialog(this, false, false, ResourceIds.slide_desc, viewer.getCurrentLabel()).sizeDialog();
                    }
                    break;
                case 12:
                    viewer.showPage(ImageViewView.NO_DIRECTION);
                    break;
                case 44:
                    // Delete request. Without result data, the file at the Uri path goes through
                    // the normal delete dialog. With data, the returned Uri is handed to
                    // UsbStorageHelper.deleteWithGrant. Both paths call finishWithResult with the
                    // document Uri afterwards.
                    final Uri uri = viewer.content.getUri();
                    if (data == null) {
                        FileActions.showDeleteFilesDialog(Collections.singletonList(new File(uri.getPath())), this, true,
                                new Runnable() {
                            @Override
                            public void run() {
                                viewer.finishWithResult(uri, true);
                            }
                        });
                    } else {
                        UsbStorageHelper.deleteWithGrant(data.getData(), this, uri, new Runnable() {
                            @Override
                            public void run() {
                                viewer.finishWithResult(uri, true);
                            }
                        });
                    }
                    break;
                case 100:
                    // Result of the lock screen: the session counts as unlocked from now on.
                    unlocked = true;
                    break;
                default:
                    break;
            }
        } catch (Throwable t) { }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings load before the layout, because updateBars and the fullscreen flags read them.
        // The document opens only after the views exist, because startViewing hands it to viewer.
        // Any throwable is reported.
        super.onCreate(savedInstanceState);
        try {
            instance = this;
            MainActivity.initAppState(this);
            final SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
            MainActivity.initScreenWidth(this);
            MainActivity.loadPreferences(prefs);
            // Bitmap size limits come from the "transient-bitmap-max" and "transient-bitmap-soft"
            // keys, with 0 when absent.
            ImageViewView.maxBitmapSize = prefs.getInt("transient-bitmap-max", 0);
            ImageViewView.maxSoftBitmapSize = prefs.getInt("transient-bitmap-soft", 0);
            final Intent intent = getIntent();
            fromMain = intent.getBooleanExtra("fromMain", false);
            fromLauncher = intent.getBooleanExtra("fromlauncher", false);
            // The session is unlocked when the intent says so, or when
            // BackupUtils.isFourDigitCode() is false.
            if (intent.getBooleanExtra("unlocked", false)) unlocked = true;
            else unlocked = !BackupUtils.isFourDigitCode();
            AppUtils.applyEdgeToEdgeTheme(this, false);
            setContentView(LayoutIds.imageactivity);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            nextFlag = intent.getBooleanExtra("next", false);
            // Resetting this lets the rating prompt appear at most once in this instance.
            MainActivity.evaluationShown = false;
            // An "autonext" mode of 4 means slideshow; the mode is stored in the static field
            // either way.
            slideshow = (ImageViewView.autoNextMode = intent.getIntExtra("autonext", 0)) == 4;
            if (!fromMain && !fromLauncher) {
                MainActivity.migrateBookmarks(prefs, false, this);
            }
            
            decorView = getWindow().getDecorView();
            // A fullscreenMode above 0 sets FLAG_FULLSCREEN. Mode 2 also hides the navigation bar,
            // and the listener below hides it again whenever it reappears.
            if (MainActivity.fullscreenMode > 0) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (MainActivity.fullscreenMode == 2) {
                    decorView.setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener() {
                                
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    // hide the navigation bar again once it reappears
                                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                        decorView.setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                    }
                                }
                            });
                }
            }

            // The stored arrow value, or -1 when unset.
            lastArrow = prefs.getInt("iarrow", -1);
            headerBar = findViewById(ViewIds.ihead);
            dummyKeyboard = findViewById(ViewIds.dummy4keyboard);

            // Adds 12 dp of horizontal padding to the header when AppUtils asks for the legacy
            // workaround.
            if (AppUtils.needsLegacyWorkaround()) headerBar.setPadding(
                    AppUtils.dpToPx(this, 12.0F), headerBar.getPaddingTop(), 
                    AppUtils.dpToPx(this, 12.0F), headerBar.getPaddingBottom());
            timeText = (TextView) findViewById(ViewIds.itime);
            pageText = (TextView) findViewById(ViewIds.ipage);
            fileText = (TextView) findViewById(ViewIds.ifile);
            BackupUtils.applyEllipsize(fileText, true);
            batteryIcon = (ImageView) findViewById(ViewIds.ibattery);
            
            viewer = (ImageViewView) findViewById(ViewIds.curlview);
            viewer2 = (ImageViewView2) findViewById(ViewIds.webp);
            
            // Runs after viewer is found, because updateHeader calls viewer.updateInfoTexts.
            updateBars();
            buttonsBar = findViewById(ViewIds.buttons);
            prevButton = (ImageButton) buttonsBar.findViewById(ViewIds.prevb2);
            prevButton.setOnClickListener(
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            lastInteraction = SystemClock.uptimeMillis();
                            if (v == prevButton) {
                                setControlsAlpha(true);
                                if (viewer.isBusy()) return;
                                // Bits 8-15 of arrowType swap the buttons: nonzero makes prev go
                                // forward and next go back. A click highlights the arrows and is
                                // ignored while the viewer is busy.
                                if (((MainActivity.arrowType >> 8) & 0xFF) == 0) {
                                    viewer.goPrevious();
                                } else {
                                    viewer.goNext();
                                }
                            }
                        }
                    });
            nextButton = (ImageButton) buttonsBar.findViewById(ViewIds.nextb2);
            nextButton.setOnClickListener(
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            lastInteraction = SystemClock.uptimeMillis();
                            if (v == nextButton) {
                                setControlsAlpha(true);
                                if (viewer.isBusy()) return;
                                if (((MainActivity.arrowType >> 8) & 0xFF) == 0) {
                                    viewer.goNext();
                                } else {
                                    viewer.goPrevious();
                                }
                            }
                        }
                    });
            topBar = (ImageButton) findViewById(ViewIds.menub);
            bottomBar = (ImageButton) findViewById(ViewIds.menub2);
            errorPanel = findViewById(ViewIds.helpbtns);
            errorButton = (Button) errorPanel.findViewById(ViewIds.helpbtns1);
            errorButton2 = (Button) errorPanel.findViewById(ViewIds.helpbtns2);
            
            adBox = (ViewGroup) findViewById(ViewIds.adbox);
            // The ad box is made visible only when ads are on; otherwise it keeps its layout
            // visibility.
            if (MainActivity.adMode <= 0) {
                adBox.setVisibility(View.VISIBLE);
            } 

            boolean isCreating;
            OpenParams info;
            if (fromLauncher) {
                // The launcher hand-off in the static field is cleared immediately, so it is used
                // only once; a missing value finishes the activity.
                info = ImageViewLauncher.info;
                ImageViewLauncher.info = null;
                if (info == null) {
                    finish();
                    return;
                }
            } else {
                // openIntent already toasts and finishes on most failures. This check covers a
                // null result and the unreadable-Uri case, which returns params without a
                // document.
                info = openIntent(this, intent, true, 
                        intent.getBooleanExtra("match-exact", false));
                if (info == null || info.document == null) {
                    Toast.makeText(this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            if (savedInstanceState != null) {
                // The stamp comes from onSaveInstanceState. AdBanner.initializeOnce runs only on
                // restore.
                isCreating = savedInstanceState.getLong("destroy-temp", 0L) > 0L;
                AdBanner.initializeOnce(this, true);
            } else {
                isCreating = false;
            }
            // For "next" launches and slideshows, start at page 0 with the mode's default side and
            // set forceFlag, which skips the history logic in startViewing. This is skipped on
            // recreation or when openFlags bits 8-23 are set.
            if (!isCreating && (MainActivity.openFlags & 0xFFFF00) == 0
                    && (nextFlag || slideshow)) {
                info.forceFlag = true;
                PageIndex idx = info.pageIdx;
                idx.major = 0;
                idx.minor = 0;
                info.part = ImageViewView.toSideIndex(info.way);
            }
            reopen = info.reopen;
            MainActivity.currentUri = info.document.getUri();
            startViewing(info, isCreating);
        } catch (Throwable t) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(t), ResourceIds.errormail_title);
        }
    }

    /**
     * Resolves the intent into a source plus a start position, read from the "file" extra or the
     * data Uri. The "start" extra may give the position; otherwise the first usable line of
     * MainActivity.lastFiles restores page, mode, part and crop margins. On failure with showError
     * set, it shows a message, finishes the activity and returns null.
     */
    static OpenParams openIntent(final Activity activity, 
            Intent intent, final boolean showError, final boolean matchSingle) {
        Bundle extra = intent.getExtras();
        final OpenParams info = new OpenParams();
        String type = intent.getType();
        File file = null;
        String name = null;
        if (extra != null) {
            file = (File) extra.get("file");
            name = extra.getString("start");
        }
        Uri uri = intent.getData();
        String path = null;
        ContentSource doc = null;
        
        try {
            // A file is accepted when it exists and is non-empty, when a pending source is
            // waiting, or when it lies under the USB root.
            if (file != null) {
                boolean isUsb = BookContent.isInUsbRoot(file.getAbsolutePath());
                if (file.exists() && file.length() > 0L 
                        || MainActivity.pendingTask != null || isUsb) {
                    String ext = AppUtils.getFileExtension(file.getName());
                    if ("pdf".equals(ext)) {
                        doc = PdfDocument.getOrOpen(file, activity, false, isUsb);
                        if (doc == null) {
                            if (showError) {
                                Toast.makeText(activity, activity.getString(ResourceIds.pdferror),
                                        Toast.LENGTH_LONG).show();
                                activity.finish();
                            }
                            return null;
                        }
                    } else {
                        if (MainActivity.pendingTask != null
                                && Uri.fromFile(file).equals(MainActivity.pendingTask.getUri())) {
                            // reuse the source that was already opened for this file
                            doc = MainActivity.pendingTask;
                            // The pending source is reused only when its Uri equals this file's
                            // Uri, and it is cleared so it is used once.
                            MainActivity.pendingTask = null;
                        } else if ((MainActivity.ani2 & 0xFF) == 0xFF) {
                            if (isUsb) {
                                doc = new ReorderedContentSource(new ArchiveImageSource(
                                        file, null, activity, 1, true));
                            } else {
                                doc = new ReorderedContentSource(new BitmapDocument(file, activity, null,
                                        MainActivity.isFileMarked(file.getParentFile())));
                            }
                        } else if (!AppUtils.isImageExtension(ext)) {
                            doc = new BitmapDocument(file, activity, null, false);
                        } else if ((MainActivity.fileFlags2 & 0x400) != 0
                                && PathUtil.isServerPath(activity, file.getAbsolutePath())) {
                            doc = new ArchiveImageSource(file, null, activity, 1, isUsb);
                        } else {
                            doc = new BitmapDocument(file, activity, null,
                                    MainActivity.isFileMarked(file.getParentFile()));
                        }
                        // type 10 marks HEIC below API 28 and type 11 marks AVIF; the Uri branch
                        // below repeats the same check.
                        if (Build.VERSION.SDK_INT < 28 && "heic".equals(ext)) {
                            info.type = 10;
                        } else if ("avif".equals(ext)) {
                            info.type = 11;
                        }
                    }
                    path = file.getAbsolutePath();
                }
            } else {
                // Share intents carry the Uri in EXTRA_STREAM instead of the data field.
                if (uri == null && extra != null) {
                    uri = (Uri) extra.get(Intent.EXTRA_STREAM);
                }
                if (uri != null) {
                    doc = openUri(activity, uri, type, info);
                    if (doc != null) {
                        Uri resolved = doc.getUri();
                        // File Uris record the plain path, which is the form compared with history
                        // lines; other Uris use the full Uri string.
                        if ("file".equals(resolved.getScheme())) {
                            path = resolved.getPath();
                        } else {
                            path = resolved.toString();
                        }
                    } else {
                        path = uri.toString();
                    }
                    String ext = AppUtils.getFileExtension(path);
                    if (Build.VERSION.SDK_INT < 28 && "heic".equals(ext)) {
                        info.type = 10;
                    } else if ("avif".equals(ext)) {
                        info.type = 11;
                    }
                }
            }
        } catch (ZipException e) {
            // Zip errors get their own message. Other exceptions leave doc null and end in the
            // generic no-file path below.
            if (showError) {
                Toast.makeText(activity, activity.getString(ResourceIds.ziperror), Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return null;
        } catch (Exception e) {
            doc = null;
            path = null;
        }
        
        if (doc == null) {
            // An unreadable Uri returns params with no document and no toast; onCreate then shows
            // its own no-file message.
            if (info.unreadable && uri != null) return info;
            if (showError) {
                if (!info.errorShown) Toast.makeText(activity, activity.getString(ResourceIds.nofile),
                        Toast.LENGTH_LONG).show();
                activity.finish();
            }
            return null;
        }
        
        // The low byte of pageModePref is sign-extended, so 0xFE reads as -2 and merge modes come
        // back negative.
        int way = (byte) MainActivity.pageModePref;
        int part = ImageViewView.toSideIndex(way);
        int startIdx = doc.getDefaultPage();
        boolean isArchive = doc.getContentType() == 2;
        // Kind 1 documents get a default start index (sIdx) with index = page count and major =
        // tag = the default page. startViewing compares remembered pages against it.
        if (doc.getKind() == 1) {
            info.sIdx = new PageIndex();
            info.sIdx.index = doc.size();
            info.sIdx.major = startIdx;
            info.sIdx.tag = startIdx;
        }
        PageIndex display;
        if (name != null) {
            // Format of "start": a leading tab means a full PageIndex string. Otherwise the part
            // after the first comma is "index:part"; for example, "x,12:2" gives page 12, part 2.
            if (name.charAt(0) == '\t') {
                display = PageIndex.parse(name.substring(1), doc.size());
            } else {
                name = name.substring(name.indexOf(',') + 1);
                String[] info2 = name.split(":");
                int curIndex = AppUtils.parseInt(info2[0], 0);
                if (info2.length > 1) {
                    part = AppUtils.parseInt(info2[1], 0);
                    if (isArchive) {
                        info.split = ((ReorderedContentSource) doc).buildSlices(curIndex, false);
                    }
                }
                display = doc.get(curIndex);
            }
        } else {
            // Without "start", archives ask the source for the page at the default index, and
            // other documents get a fresh index at the default page.
            if (isArchive) {
                info.sSplit = startIdx;
                display = doc.getPageAt(startIdx);
            } else {
                display = new PageIndex();
                display.index = doc.size();
                display.major = startIdx;
            }
            info.sPart = part;
        }
        
        // History fields, split on tabs: 0 is the path; 1 is "major:minor[:index]/a/b[/split]"
        // with two range values; 2 is "way[:part]"; 4 is optional crop
        // "left:top[:right:bottom[:center:fixRate]]". A "v2:" or "v3:" prefix is stripped, and
        // "v2:" lines get the remote path resolved. The first usable line wins.
        if (MainActivity.lastFiles != null && path != null) {
            String[] pair = new String[2];
            String dir = null;
            // Only kind 1 documents get a folder, and a folder is what enables matching sibling
            // images.
            if (doc.getKind() == 1) {
                splitPath(path, pair);
                dir = pair[0];
            }
            
            StringTokenizer tokenizer = new StringTokenizer(MainActivity.lastFiles, "\n");
            while (tokenizer.hasMoreTokens()) {
                String line = tokenizer.nextToken();
                try {
                    boolean flagUsed = line.startsWith("v2:");
                    String[] info2;
                    if (flagUsed || line.startsWith("v3:")) {
                        info2 = line.substring(3).split("\t");
                    } else {
                        info2 = line.split("\t");
                        // Unprefixed lines that describe text files are skipped.
                        if (!hasValidLine(info2)) continue;
                    }
                    if (flagUsed) {
                        MainActivity.resolveRemotePath(info2);
                    }
                    boolean same = path.equals(info2[0]);
                    // A line for another file is used only when exact matching is off, its name
                    // has an image extension and it sits in the same folder. Its values go into
                    // the p* fields instead of the current position.
                    if (!same) {
                        // another image in the same folder
                        if (matchSingle || dir == null) continue;
                        if (!splitPath(info2[0], pair)) continue;
                        if (!AppUtils.isImageExtension(AppUtils.getFileExtension(pair[1]))) continue;
                        if (!pair[0].equals(dir)) continue;
                    }
                    
                    String[] info3 = info2[2].split(":");
                    String[] filename = info2[1].split("/");
                    if (same) {
                        info.same = true;
                        info.forceFlag = matchSingle;
                        // The history position is used only when "start" gave none. A negative
                        // major on a kind 1 document means the last page.
                        if (name == null) {
                            String[] pos = filename[0].split(":");
                            display.major = AppUtils.parseInt(pos[0], 0);
                            display.minor = AppUtils.parseInt(pos[1], 0);
                            if (pos.length > 2) {
                                display.index = AppUtils.parseInt(pos[2], 0);
                            } else {
                                display.index = doc.size();
                            }
                            if (display.major < 0 && doc.getKind() == 1) {
                                display.major = doc.size() - 1;
                            }
                            if (info3.length > 1) {
                                part = AppUtils.parseInt(info3[1], 0);
                            }
                            // The split count is the explicit fourth value unless it is "-" or
                            // absent; archives then count pages for the position.
                            if (isArchive) {
                                if (filename.length > 3 && !filename[3].equals("-")) {
                                    info.split = Integer.parseInt(filename[3]);
                                } else {
                                    info.split = ((ReorderedContentSource) doc).countPagesFor(display);
                                }
                            } else if (filename.length > 3 && !filename[3].equals("-")) {
                                info.split = Integer.parseInt(filename[3]);
                            }
                        }
                        // The two range values are applied to kind 1 documents.
                        if (doc.getKind() == 1) doc.setVisibleRange(
                                Integer.parseInt(filename[1]), Integer.parseInt(filename[2]));
                    } else {
                        String[] pos = filename[0].split(":");
                        info.pIdx = AppUtils.parseInt(pos[0], 0);
                        info.pCount = AppUtils.parseInt(pos[2], 0);
                        if (info.pIdx < 0 && doc.getKind() == 1) {
                            info.pIdx = doc.size() - 1;
                        }
                        if (isArchive) {
                            if (filename.length > 3 && !filename[3].equals("-")) {
                                info.pSplit = Integer.parseInt(filename[3]);
                            } else {
                                info.pSplit = ((ReorderedContentSource) doc).countPagesFor(display);
                            }
                        }
                        if (info3.length > 1) {
                            info.pPart = AppUtils.parseInt(info3[1], 0);
                        }
                    }
                    
                    // The mode field may be an old boolean: "true" gives 2, "false" gives 1, and
                    // anything else is parsed as a number defaulting to 1.
                    if (!info3[0].equals("true") && !info3[0].equals("false")) {
                        way = AppUtils.parseInt(info3[0], 1);
                    } else if (Boolean.parseBoolean(info3[0])) {
                        way = 2;
                    } else {
                        way = 1;
                    }
                    // Split modes with no stored part fall back to the mode's default side.
                    if (way > 2 && part == 0) {
                        part = ImageViewView.toSideIndex(way);
                    }
                    // Crop margins go into CropImageActivity's static fields. With only two
                    // values, right and bottom copy left and top. Without explicit center and
                    // fixRate, the fixed rate is on only when all margins are equal: "5:5" gives
                    // center 5 and fixRate 1, while "5:8" gives 0 and 0.
                    String[] info4 = null;
                    if (info2.length > 4) {
                        info4 = info2[4].split(":");
                        CropImageActivity.cropLeft = AppUtils.parseInt(info4[0], 0);
                        CropImageActivity.cropTop = AppUtils.parseInt(info4[1], 0);
                    }
                    if (info4 != null && info4.length > 3) {
                        CropImageActivity.cropRight = AppUtils.parseInt(info4[2], 0);
                        CropImageActivity.cropBottom = AppUtils.parseInt(info4[3], 0);
                        if (info4.length > 5) {
                            CropImageActivity.cropCenter = AppUtils.parseInt(info4[4], 0);
                            CropImageActivity.fixRateOn = AppUtils.parseInt(info4[5], 0);
                        } else if (CropImageActivity.cropLeft != CropImageActivity.cropTop
                                || (CropImageActivity.cropLeft != CropImageActivity.cropRight
                                || CropImageActivity.cropLeft != CropImageActivity.cropBottom)) {
                            CropImageActivity.fixRateOn = 0;
                            CropImageActivity.cropCenter = 0;
                        } else {
                            CropImageActivity.fixRateOn = 1;
                            CropImageActivity.cropCenter = CropImageActivity.cropLeft;
                        }
                    } else {
                        CropImageActivity.cropRight = CropImageActivity.cropLeft;
                        CropImageActivity.cropBottom = CropImageActivity.cropTop;
                        if (CropImageActivity.cropLeft != CropImageActivity.cropTop) {
                            CropImageActivity.fixRateOn = 0;
                            CropImageActivity.cropCenter = 0;
                        } else {
                            CropImageActivity.fixRateOn = 1;
                            CropImageActivity.cropCenter = CropImageActivity.cropLeft;
                        }
                    }
                    // Any matched line sets reopen and stops the scan.
                    info.reopen = true;
                    break;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A line with too few fields is reported on the UI thread, with its text
                    // Base64 encoded, and the scan continues with the next line.
                    final String desc = activity.getClass().getName() + ":InitResult init(...):"
                            + "ArrayIndexOutOfBoundsException:"
                            + Base64.encodeToString(BackupUtils.toUtf8Bytes(line), Base64.URL_SAFE | Base64.NO_WRAP);
                    activity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            AppUtils.sendErrorReport(activity, desc, ResourceIds.errormail_title);
                        }
                    });
                }
            }
        }
        
        info.document = doc;
        info.part = part;
        info.way = way;
        info.pageIdx = display;
        return info;
    }
    
    /**
     * File Uris open directly; other non-content schemes give null, and the "mms" host reads
     * through UriPageSource. For content Uris, MediaStore columns name the file; if the query
     * returns nothing, the Uri path is treated as a file path. Unreadable files set
     * info.unreadable and return null, and exceptions return null.
     */
    @SuppressWarnings("resource")
    static ContentSource openUri(Activity activity,
            Uri uri, String type, OpenParams info) throws IOException {
        String scheme = uri.getScheme();
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            File file = new File(uri.getSchemeSpecificPart());
            return openFile(activity, file, info);
        }
        if (!scheme.equals(ContentResolver.SCHEME_CONTENT)) return null;
        if (uri.getHost().equals("mms")) {
            return new UriPageSource(uri.getPath(), uri, activity);
        }
        try {
            final String[] projection = {
                    MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            Cursor cursor;
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) cursor.close();
                String path = uri.getPath();
                File file;
                // For one specific provider host, a leading "/file" is removed from the path to
                // get the file location.
                if (("com.metago.astro.filecontent".equals(uri.getHost()) 
                        && path.startsWith("/file"))) {
                    file = new File(path.substring("/file".length()));
                } else {
                    file = new File(path);
                }
                if (!file.canRead()) {
                    info.unreadable = true;
                    return null;
                }
                return openFile(activity, file, info);
            }
            
            String displayName, fullPath;
            try {
                int index1 = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                displayName = (index1 >= 0) ? cursor.getString(index1) : null;
                int index2 = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                fullPath = (index2 >= 0) ? cursor.getString(index2) : null;
            } finally {
                cursor.close();
            }
            // A readable data path opens as a local file; an unreadable one marks the params and
            // returns null.
            if (fullPath != null) {
                File file = new File(fullPath);
                if (file.canRead()) return openFile(activity, file, info);
                info.unreadable = true;
                return null;
            }
            // When only a display name is known, archive or PDF names and archive MIME types are
            // refused as unreadable, and image names open through UriPageSource.
            if (displayName != null) {
                String path = AppUtils.decodeMimeWord(displayName);
                String ext = AppUtils.getFileExtension(path);
                if (AppUtils.isArchiveOrPdf(ext) || AppUtils.isArchiveMime(type)) {
                    info.unreadable = true;
                    return null;
                }
                if (AppUtils.isImageExtension(ext)) {
                    return new UriPageSource(path, uri, activity);
                }
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * PDF and image extensions decide the source directly; anything else is sniffed from up to 16
     * leading bytes. A PDF signature opens PdfDocument, any other recognised type (archives
     * included) opens BitmapDocument, and an unknown type gives null.
     */
    static ContentSource openFile(Activity activity, File file, OpenParams info) throws IOException {
        String ext = AppUtils.getFileExtension(file.getName());
        if ("pdf".equals(ext)) {
            return PdfDocument.getOrOpen(file, activity, false, false);
        }
        if (AppUtils.isImageExtension(ext)) {
            return new BitmapDocument(file, activity);
        }

        // the extension is not known, so look at the file header
        InputStream input = new FileInputStream(file);
        byte[] data = new byte[16];
        // read returns -1 for an empty file; detectFileType treats that like a too-short header
        // and returns null.
        int size = input.read(data);
        input.close();
        String type = detectFileType(data, size);
        if ("pdf".equals(type)) {
            return PdfDocument.getOrOpen(file, activity, false, false);
        } else if (type != null) {
            return new BitmapDocument(file, activity);
        } else {
            return null;
        }
    }

    /**
     * Compares the leading bytes with fixed signatures and returns the name of the first format
     * that matches, or null. Each check first requires length to cover the bytes it reads, so
     * short or negative lengths yield null.
     */
    public static String detectFileType(byte[] bs, int length) {
        // & 0xff turns Java's signed bytes into 0-255 before comparing; for example, byte -1
        // becomes 255.
        if (length > 7 && (bs[0] & 0xff) == 137 && bs[1] == 80 && bs[2] == 78 && bs[3] == 71 && bs[4] == 13
                && bs[5] == 10 && bs[6] == 26 && bs[7] == 10) {
            return "png";
        }
        if (length > 3 && bs[0] == 71 && bs[1] == 73 && bs[2] == 70 && bs[3] == 56) {
            return "gif";
        }
        if (length > 3 && (bs[0] & 0xff) == 255 && (bs[1] & 0xff) == 216 && (bs[2] & 0xff) == 255
                && (bs[3] & 0xff) > 223) {
            return "jpg";
        }
        if (length > 1 && bs[0] == 66 && bs[1] == 77) {
            return "bmp";
        }
        if (length > 11 && bs[0] == 82 && bs[1] == 73 && bs[2] == 70 && bs[3] == 70 && bs[8] == 87
                && bs[9] == 69 && bs[10] == 66 && bs[11] == 80) {
            return "webp";
        }
        // The zip check packs the first four bytes big-endian into one int and compares it with a
        // single constant.
        if (length > 3 && ((bs[0] & 0xff) << 24) + ((bs[1] & 0xff) << 16) + ((bs[2] & 0xff) << 8)
                + (bs[3] & 0xff) == 1347093252) {
            return "zip";
        }
        if (length > 6 && bs[0] == 82 && bs[1] == 97 && bs[2] == 114 && bs[3] == 33 && bs[4] == 26
                && bs[5] == 7 && bs[6] == 0) {
            return "rar";
        }
        if (length > 5 && bs[0] == 55 && bs[1] == 122 && (bs[2] & 0xff) == 188 && (bs[3] & 0xff) == 175
                && bs[4] == 39 && bs[5] == 28) {
            return "7z";
        }
        if (length > 3 && bs[0] == 37 && bs[1] == 80 && bs[2] == 68 && bs[3] == 70) {
            return "pdf";
        }
        // tif accepts either of two four-byte signatures.
        if (length > 3) {
            byte first = bs[0];
            if (first == 73 && bs[1] == 73 && bs[2] == 42 && bs[3] == 0
                    || first == 77 && bs[1] == 77 && bs[2] == 0 && bs[3] == 42) {
                return "tif";
            }
        }
        return null;
    }

    /**
     * Result of openIntent. document, pageIdx, way and part say where to open. same and reopen
     * mark an exact or any history match. The p* fields come from a sibling image's line, -1 when
     * none; the s* fields hold the default start. forceFlag skips history handling in
     * startViewing, and type 10/11 mark HEIC and AVIF.
     */
    static class OpenParams {
        boolean errorShown, unreadable, reopen, same, forceFlag;
        ContentSource document;
        int part, way, pPart, split;
        int pIdx = -1, pSplit = -1, pCount = -1, sSplit = -1;
        int sPart, type;
        PageIndex pageIdx, sIdx;
        
        /**
         * One-line summary of the resolved fields, with the source's class name first.
         */
        @Override
        public String toString() {
            return document.getClass().getSimpleName()
                + ":same=" + same + ",reopen=" + reopen
                + ",idx=" + pageIdx + ",part=" + part + ",split=" + split
                + ",pIdx=" + pIdx + ",pPart=" + pPart + ",pSplit=" + pSplit
                + ",sIdx=" + sIdx + ",sPart=" + sPart + ",sSplit=" + sSplit;
        }
    }

    /**
     * Chooses the opening position for kind 1 documents without force-last, dcim, forceFlag or
     * recreation. With a history match and the prompt on (guide bit 32 or launcher), it opens at
     * the default start and may queue pendingIndex. With guide bit 128 clear, it goes straight to
     * the sibling or remembered page. Otherwise it uses the default start. It then starts the tick
     * loop and battery receiver.
     */
    void startViewing(final OpenParams info, boolean isCreate) {
        Intent intent = getIntent();
        final boolean forceLast = intent.getBooleanExtra("force-last", false);
        final boolean dcim = intent.getBooleanExtra("dcim", false);
        final boolean openLastHistory = (MainActivity.guide & 32) != 0
                || fromLauncher;
        pendingIndex = -1;
        
        final ContentSource doc = info.document;
        if (doc.getKind() == 1 && !forceLast && !dcim && !info.forceFlag && !isCreate) {
            if (info.reopen && openLastHistory) {
                // remember the last viewed page and ask before moving there
                if (info.same && info.pageIdx.major < doc.size()) {
                    // Example: with a default start page of 0 and a remembered page of 7, viewing
                    // begins at 0 and the last-file prompt offers 7 on focus gain. A split mode
                    // also queues the prompt when only the part differs.
                    int pagenum = info.pageIdx.major;
                    if (pagenum != info.sIdx.major 
                            || info.way > 2 && info.part != info.sPart) {
                        pendingIndex = pagenum;
                        lastIndex = info.part;
                    }
                } else if (!info.same && info.pIdx < doc.size()) {
                    int pagenum = info.pIdx;
                    if (pagenum != info.sIdx.major 
                            || info.way > 2 && info.pPart != info.sPart) {
                        pendingIndex = pagenum;
                        lastIndex = info.pPart;
                    }
                }
                applyPage(doc, info.way, info.sIdx, info.sPart);
            } else if ((MainActivity.guide & 128) == 0) {
                // Sibling page: in non-split modes, part 2 becomes the reverse flag, just as in
                // applyPage.
                if (info.pIdx >= 0) {
                    boolean reverse = false;
                    if (info.way <= 2) {
                        reverse = info.pPart == 2;
                        info.pPart = 0;
                    }
                    PageIndex idx = new PageIndex();
                    idx.index = doc.size();
                    idx.tag = idx.major = info.pIdx;
                    viewer.setContent(doc, idx, info.way, info.pPart, reverse);
                } else {
                    applyPage(doc, info.way, info.pageIdx, info.part);
                }
            } else {
                applyPage(doc, info.way, info.sIdx, info.sPart);
            }
        } else {
            applyPage(doc, info.way, info.pageIdx, info.part);
        }
        
        // The start time is recorded only for opens that did not come from MainActivity.
        if (!fromMain) {
            MainActivity.startTime = System.currentTimeMillis();
        }
        // Posts updateRunnable, then sleeps 200 ms, until closing is set; the loop keeps running
        // while the activity is paused.
        new Thread() {
            @Override
            public void run() {
                do {
                    runOnUiThread(updateRunnable);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) { }
                } while (!closing);
            }
        }.start();
        // Above API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(batteryReceiver, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(batteryReceiver, 
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }
    
    /**
     * Non-split modes (2 or less) show whole pages, so part 2 becomes the reverse flag with part
     * 0. For example, way 1 with part 2 gives reverse true; way 3 keeps part 2.
     */
    private void applyPage(ContentSource doc, int way, PageIndex idx, int part) {
        boolean reverse = false;
        if (way <= 2) {
            reverse = part == 2;
            part = 0;
        }
        viewer.setContent(doc, idx, way, part, reverse);
    }

    public void goSoft(View v) {
        Intent intent = new Intent(this, PrefActivity.class);
        intent.putExtra("class", "ImageViewActivity");
        intent.putExtra("popup", "dorvitra_imageopt_softacc2");
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Stops a slideshow, saves the position and settings, hides the GIF overlay and marks the
     * result stopped. Zeroing lastInteraction keeps the sleep timer from firing, and
     * keep-screen-on stays cleared until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (slideshow) {
            slideshow = false;
            viewer.stopSlideshow();
        }
        saveState();
        if (viewer != null) {
            if (viewer.isAnimatedGif()) {
                showAnimation(null);
            }
            viewer.result.stopped = true;
        }
        lastInteraction = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    /**
     * saveLastFile updates MainActivity.lastFiles first, then it is stored with the arrow value
     * (under "iarrow" and "tarrow") and the settings. Exceptions are ignored.
     */
    void saveState() {
        try {
            saveLastFile();
            SharedPreferences.Editor editor = getSharedPreferences("guelga-pref", 0).edit();
            editor.putInt("iarrow", lastArrow);
            editor.putInt("tarrow", lastArrow);
            editor.putString("lastfiles", MainActivity.lastFiles);
            MainActivity.saveSettings(editor);
            editor.apply(); 
        } catch (Exception e) { }
    }
    
    /**
     * Once BackupUtils.now() exceeds a fixed threshold, every start shows the backup move dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (BackupUtils.now() > 1685545200000L) {
            BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2), 
                    AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru4)), false, false);
        }
    }
    
    /**
     * Locked sessions go to the lock screen and skip the rest. Otherwise it reapplies orientation,
     * brightness and immersive mode, sets keep-screen-on for the sleep timer and runs updateViews.
     * Below API 28, it also resumes an animated overlay.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!fromMain && !unlocked) {
            AppUtils.startLockScreen(this);
            return;
        }
        try {
            int o = MainActivity.orientation;
            if (o == 4) setRequestedOrientation(10);
            else setRequestedOrientation(o);
            AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
            if (MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // With a timer set, the screen stays on and the countdown restarts from now; without
            // one, the flag is cleared.
            if (MainActivity.timerMinutes != 0) { 
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lastInteraction = SystemClock.uptimeMillis();
            } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            updateViews();
            if (Build.VERSION.SDK_INT < 28
                    && viewer.result.isAnimated()) {
                viewer2.imageInfo.stopped = false;
                viewer2.invalidate();
            }
        } catch (Exception e) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered, for example when
            // onCreate finished early, so the exception is caught. Saving, backup, stopping the
            // tick loop and closing the content follow.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) { }
        saveState();
        BackupUtil.backup(this, false, false);
        closing = true;
        if (viewer != null) viewer.closeContent();
        System.gc();
    }

}
