/*
 * Displays the pages of an opened ContentSource as a vertically scrolling RecyclerView of image
 * rows, with a header (clock, battery, page info), an ad strip, menus, bookmarks and a timed
 * slideshow. onCreate reads preferences and the layout, loads the document off the main thread
 * through loadIntentFile, and then setupView attaches ImageAdapter, the touch and scroll listeners
 * and a 200 ms ticker thread. That ticker drives updateClock and tickTimer until finishing is set.
 * In pageMode 3 or 4 each page is shown as two rows, so adapter positions are mapped back and
 * forth with toPagePosition, partFor and pageIndexFor throughout. Row heights come from thumbnails
 * cached in itemCache, and most behaviour switches on bit fields held in MainActivity statics.
 */
package my.adbanner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

/**
 * The activity also implements PagedContent, whose methods (getCurrentPosition, setSelection,
 * getPageNames, renderRegion and the others below) speak in page and part terms and translate to
 * and from adapter rows. Most state sits in plain fields used on the UI thread. itemCache and
 * prefetchedTo are the pieces that background work also reaches.
 */
@TargetApi(21)
public class ImageRecycleViewActivity extends Activity implements PagedContent {
    /**
     * Turns each adapter row into one page, or into one half of a page in pageMode 3 or 4. Rows
     * inside the first screen of accumulated height are decoded inline by bindRow. Later rows get
     * a blank placeholder of the right size and a ThumbnailLoadTask. When RecyclerView recycles a
     * holder, the bitmap it showed is handed back to BitmapDocument.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        final ImageRecycleViewActivity activity = ImageRecycleViewActivity.this;

        /**
         * Runs the base recycling step. Then, if the row still shows a BitmapDrawable, its bitmap
         * goes back to BitmapDocument under the content's kind and the ImageView is cleared, so
         * the released bitmap is no longer drawn. Rows with no image or a non-bitmap drawable are
         * left alone.
         */
        public void recycleRow(ItemViewHolder itemViewHolder) {
            super.onViewRecycled(itemViewHolder);
            Drawable cur = itemViewHolder.icon.getDrawable();
            if (cur instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) cur).getBitmap();
                BitmapDocument.releaseBitmap(b, content.getKind());
                itemViewHolder.icon.setImageBitmap(null);
            }
        }

        @Override
        public int getItemCount() {
            // In pageMode 3 or 4 each page yields two rows, one per half, so 10 pages give 20
            // rows. Every other mode has one row per page. Callers rely on this doubling when they
            // halve positions with toPagePosition.
            return pageMode == 3 || pageMode == 4 ? content.size() * 2 : content.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindRow((ItemViewHolder) holder, pos);
        }

        /**
         * Taken from the activity when the adapter is constructed; onCreateViewHolder uses it for
         * all row layouts.
         */
        LayoutInflater inflater = getLayoutInflater();

        /**
         * Sum of the heights of rows bound inline with a decoded bitmap. Once it passes the
         * RecyclerView height, bindRow stops decoding on the spot and sends rows to loadAsync. As
         * a result, only about the first screen of rows is decoded inline.
         */
        int accumulatedHeight;

        /**
         * Gives a row the full screen height, viewHeight minus headerOffset, without looking at
         * any cached item. Used for rows whose bitmap is too large to display.
         */
        void applyRowHeight(ImageView icon) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.height = viewHeight - headerOffset;
            icon.setLayoutParams(params);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Each time a row comes on screen, detachRow runs the base attach step and refreshes
            // the row's page label and colours.
            detachRow((ItemViewHolder) holder);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            recycleRow((ItemViewHolder) holder);
        }

        /**
         * Sizes a row from the item cached in itemCache under position and returns the height
         * used; the width is set to viewWidth in every case. With no cached item, or one in state
         * 3, the row gets viewHeight minus headerOffset. When MainActivity.ani2's low byte is 255,
         * the height follows the item's aspect ratio: a 1000×2000 item on a 1080-pixel-wide view
         * gives 2000*1080/1000 = 2160. Other modes ask BitmapDocument.computeDisplayHeight, and a
         * zero result from either path also falls back to the full-row height.
         */
        int applyHeight(ImageView icon, int position) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            int height = 0;
            ContentSource.ImageItem item = (ContentSource.ImageItem) itemCache.get(position);
            if (item != null && item.state != 3) {
                if ((MainActivity.ani2 & 0xFF) == 255) {
                    // continuous scroll mode
                    if (item.height != 0)
                        height = item.height * viewWidth / item.width;
                } else {
                    height = BitmapDocument.computeDisplayHeight(item, viewWidth, viewHeight, pageMode, headerOffset);
                }
                if (height == 0) {
                    height = viewHeight - headerOffset;
                }
            } else {
                height = viewHeight - headerOffset;
            }
            params.height = height;
            params.width = viewWidth;
            icon.setLayoutParams(params);
            return height;
        }

        /**
         * Starts a ThumbnailLoadTask with a single 0 argument, passing the adapter, page, part,
         * holder and dimWhenLow. bindRow passes true for rows beyond the first screen; the
         * extraction callback passes false.
         */
        void loadAsync(ItemViewHolder holder, int position, int part, boolean dimWhenLow) {
            new ThumbnailLoadTask(this, position, part, holder, dimWhenLow).execute(new Integer[]{0});
        }

        /**
         * Fills one row, and the order of the checks matters. The view size is captured on first
         * use, and textMode rows get only a label. Rows past the first screen go to loadAsync, and
         * the rest decode here through content.loadRegion. A decoded bitmap within the size limit
         * is shown with the colour filter and its metadata is cached for applyHeight. Without a
         * bitmap, the ImageItem state selects an error message, and state 7 also schedules a
         * reload.
         */
        public void bindRow(final ItemViewHolder holder, int position) {
            // A viewWidth of 0 means the sizes have not been read yet, so they are taken from the
            // RecyclerView on the first bind. If that bind happens before layout, zeros are
            // recorded and the read is retried on the next bind.
            if (viewWidth == 0) {
                viewWidth = recyclerView.getWidth();
                viewHeight = recyclerView.getHeight();
            }

            // With textMode set, every row is sized with position -1. That key is not in
            // itemCache, so the row gets the full-row height and shows the no-image label.
            if (textMode) {
                applyHeight(holder.icon, -1);
                holder.icon.setImageBitmap(null);
                holder.icon.setBackgroundColor(Color.TRANSPARENT);
                showLabelError(holder, ResourceIds.noimage, 0);
                return;
            }

            // offsetPosition is the page index and part is the half (0, 1 or 2). For example, in
            // pageMode 4 row 5 gives page 2, part 1.
            final int offsetPosition = toPagePosition(pageMode, position);
            final int part = partFor(position);
            holder.title.setVisibility(View.GONE);
            // accumulatedHeight only grows in the inline success branch below. After roughly one
            // screen of decoded rows, every later bind takes this path, with dimWhenLow set to
            // true.
            if (accumulatedHeight > recyclerView.getHeight()) {
                // rows beyond the first screen are loaded in the background
                applyHeight(holder.icon, offsetPosition);
                holder.icon.setImageBitmap(null);
                loadAsync(holder, offsetPosition, part, true);
                return;
            }
            // Decodes the requested part of the page scaled for the current view size. A null
            // result is treated like an invalid image.
            ContentSource.ImageItem item = content.loadRegion(content.get(offsetPosition), viewWidth, viewHeight, part);
            if (item == null) {
                holder.icon.setImageBitmap(null);
                applyHeight(holder.icon, offsetPosition);
                showLabelError(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
                return;
            }
            if (item.bitmap != null) {
                // A bitmap whose longer side exceeds ImageViewView.getBitmapMax is not displayed.
                // The row gets the full height and the long-image message instead.
                if (fitsBitmapMax(item.bitmap)) {
                    applyColorFilter(holder.icon, item.bitmap);
                    // The bitmap reference is dropped from the ImageItem before caching, so
                    // itemCache keeps only the size and state that applyHeight and prefetch use,
                    // not the pixels held by the ImageView.
                    item.bitmap = null;
                    itemCache.put(offsetPosition, item);
                    int height = applyHeight(holder.icon, offsetPosition);
                    // Queues background thumbnail loads for earlier pages up to this one. Then
                    // this row's height is counted toward the inline-decode budget.
                    prefetchFrom(offsetPosition);
                    accumulatedHeight += height;
                } else {
                    holder.icon.setImageBitmap(null);
                    applyRowHeight(holder.icon);
                    showLongImageError(holder);
                }
                return;
            }
            holder.icon.setImageBitmap(null);
            applyHeight(holder.icon, offsetPosition);
            // With no bitmap, the state value picks the message. States 2, 3, 5, 6, 8 and 9 each
            // map to their own title and description pair, and 7 also schedules a reload. A PDF
            // with access denied reuses the state-6 pair, and any other state gets a single-line
            // label.
            int err = item.state;
            if (err == 2) {
                showLabelError(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
            } else if (err == 3) {
                showLongImageError(holder);
            } else if (err == 5) {
                showTooLowMemory(holder);
            } else if (err == 6) {
                showLabelError(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
            } else if (err == 8) {
                showLabelError(holder, ResourceIds.filenamelong, ResourceIds.changenameshort);
            } else if (err == 9) {
                showLabelError(holder, ResourceIds.webpani_err, ResourceIds.webpani_err2);
            } else if (err == 7) {
                // the image is still being extracted; reload it once that is done
                ((ArchiveImageSource) content).schedule(offsetPosition, new Runnable() {
                    public void run() {
                        // Rows are recycled, so when extraction finishes the callback recomputes
                        // which page this holder now shows. It reloads only if that is still the
                        // same page and the view is still attached; otherwise the result would
                        // land in an unrelated row.
                        int current = toPagePosition(pageMode, holder.getAdapterPosition());
                        if (offsetPosition == current && holder.icon.isAttachedToWindow()) {
                            holder.title.setVisibility(View.GONE);
                            loadAsync(holder, offsetPosition, part, false);
                        }
                    }
                });
                showLabelError(holder, ResourceIds.downloading2, ResourceIds.showafterdone);
            } else if ("pdf".equals(AppUtils.getFileExtension(content.getName())) && PdfDocument.accessDenied) {
                showLabelError(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
            } else {
                // Fallback label with no highlighted description, since desc is 0.
                showLabelError(holder, ResourceIds.invalidimage6, 0);
            }
        }

        /**
         * Inflates a row layout chosen from preferences. With ani2's low byte 255 it uses
         * imagerecycleview3 holding a MyImageView with align 1. With statusBar's second byte 0x11
         * it uses the same layout with a plain ImageView, and otherwise imagerecycleview. It then
         * attaches the long-press handler and wraps the views in an ItemViewHolder.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RelativeLayout layout;
            final ImageView icon;
            final RelativeLayout _layout;
            if ((MainActivity.ani2 & 0xFF) == 255) {
                layout = (RelativeLayout) inflater.inflate(LayoutIds.imagerecycleview3, parent, false);
                MyImageView image = ((MyImageView) layout.findViewById(ViewIds.img));
                icon = image;
                image.setAlign(1);
            } else if ((MainActivity.statusBar & 0xFF00) == 0x1100) {
                layout = (RelativeLayout) inflater.inflate(LayoutIds.imagerecycleview3, parent, false);
                icon = (ImageView) layout.findViewById(ViewIds.img);
            } else {
                layout = (RelativeLayout) inflater.inflate(LayoutIds.imagerecycleview, parent, false);
                icon = (ImageView) layout.findViewById(ViewIds.img);
            }

            _layout = layout;

            // Looks up the holder from the row layout at press time, because the row may have been
            // rebound to another position since it was created.
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ItemViewHolder item = (ItemViewHolder) recyclerView.getChildViewHolder(_layout);
                    if (item == null)
                        return false;
                    final int position = item.getAdapterPosition();
                    Drawable drawable = icon.getDrawable();
                    // True only when the row currently shows a real bitmap. Action 3 requires
                    // this, so empty or error rows cannot be bookmarked.
                    final boolean _bitmap = drawable != null && drawable instanceof BitmapDrawable &&
                            ((BitmapDrawable) drawable).getBitmap() != null;
                    // Handles MainActivity.longPressAction: 3 adds a bookmark, 32 opens the action
                    // menu, 5 stops any slideshow and opens the slideshow dialog, and 256 shows a
                    // short toast. For 4, 1 and 2, a dialog names the feature, and its confirm
                    // button opens the long-press preference popup. Any other value ignores the
                    // press.
                    if (MainActivity.longPressAction == 3) {
                        if (!_bitmap) return false;
                        AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                        addBookmark(position);
                    } else if (MainActivity.longPressAction == 32) {
                        AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                        showActionMenu(position);
                    } else if (MainActivity.longPressAction == 5) {
                        AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                        if (autoNext) {
                            autoNext = false;
                            stopSlideshow();
                        }
                        showSlideDesc(slideLabelFor(position));
                    } else if (MainActivity.longPressAction == 256) {
                        AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                        Toast.makeText(ImageRecycleViewActivity.this, ResourceIds.fastskip_desc2,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        int label;
                        if (MainActivity.longPressAction == 4) {
                            AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                            label = ResourceIds.arrowsetting;
                        } else if (MainActivity.longPressAction == 1 || MainActivity.longPressAction == 2) {
                            AppUtils.vibrateShort(ImageRecycleViewActivity.this);
                            label = ResourceIds.showmag_title;
                        } else return false;
                        String k = getString(label);
                        new MessageDialog(ImageRecycleViewActivity.this,
                                getString(ResourceIds.longclick),
                                getString(ResourceIds.filterlimit2).replace("{0}", k),
                                getString(ResourceIds.showsetting)) {
                            public void onConfirmed() {
                                // Opens PrefActivity at the long-press popup, passing this class
                                // name and the decor width.
                                Intent intent = new Intent(ImageRecycleViewActivity.this, PrefActivity.class);
                                intent.putExtra("popup", "dorvitra_longclickm");
                                intent.putExtra("class", "ImageRecycleViewActivity");
                                intent.putExtra("width", decorView.getWidth());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                ImageRecycleViewActivity.this.startActivity(intent);
                            }
                        }.resizeDialog();
                    }
                    // Every branch that gets here returns false, leaving the long press
                    // unconsumed.
                    return false;
                }
            });

            // The holder wraps the row layout, the image view and two text views. The message
            // helpers write into title, and detachRow and updateOverlay write the page label into
            // subtitle.
            return new ItemViewHolder(layout, icon, (TextView) layout.findViewById(ViewIds.page),
                    (TextView) layout.findViewById(ViewIds.desc));
        }

        /**
         * Runs the base attach step. Outside ani2 255 mode, it shows a per-row page label when the
         * header is on (statusBar low byte nonzero) and statusBar's second byte is 0, coloured to
         * contrast with the background. In other header layouts the label is hidden.
         */
        public void detachRow(ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if ((MainActivity.ani2 & 0xFF) != 255) {
                if ((MainActivity.statusBar & 0xFF) != 0 && (MainActivity.statusBar & 0xFF00) == 0) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
                    int pageIndex = toPagePosition(pageMode, holder.getAdapterPosition());
                    int part = partFor(holder.getAdapterPosition());
                    showPageInfo(pageIndex, part, holder.subtitle, true);
                    holder.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Watches every gesture before the rows see it. It records the interaction time, pauses a
     * running slideshow once a drag exceeds touchSlop, and turns single taps into menu, pause or
     * paging actions. onTouchEvent stays empty because only taps are intercepted, and they are
     * handled fully in onInterceptTouchEvent.
     */
    class TouchListener implements RecyclerView.OnItemTouchListener {
        GestureDetector gestureDetector;

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {
        }

        public TouchListener(Context context) {
            // The detector returns true only for a single tap up, so drags and flings are not
            // intercepted and keep scrolling the list.
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onSingleTapUp(MotionEvent event) {
                            return true;
                        }

                    });
        }

        /**
         * Position of the last ACTION_DOWN, compared with MOVE events to detect a drag.
         */
        PointF down = new PointF();

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            // Every touch counts as interaction for the inactivity timeout that tickRunnable
            // checks.
            lastInteraction = SystemClock.uptimeMillis();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                down.set(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Example: with touchSlop at 5 dp on a density-3 screen (15 px), a 20 px
                // horizontal move pauses a running, unpaused slideshow; toggleSlideshow then
                // stores the remaining time.
                if (Math.abs(event.getX() - down.x) > touchSlop ||
                        Math.abs(event.getY() - down.y) > touchSlop) {
                    if (autoNext && !slideshowPaused)
                        toggleSlideshow();
                }
            }

            if (gestureDetector.onTouchEvent(event)) {
                int w = recyclerView.getWidth(), h = recyclerView.getHeight();
                int x = (int) event.getX(), y = (int) event.getY();
                // With menuButton's low byte 4, a tap in the central third of both width and
                // height opens the menu; on a 1080×1920 view that is x 360–720 and y 640–1280.
                // Other taps resume or pause a slideshow, or page when imagePaging bit 2 is set.
                if ((MainActivity.menuButton & 0xFF) == 4) {
                    if (y >= h / 3 && y <= h * 2 / 3 &&
                            x >= w / 3 && x <= w * 2 / 3) {
                        openMenu(false);
                    } else if (autoNext) {
                        toggleSlideshow();
                    } else if ((MainActivity.imagePaging & 2) != 0) {
                        // The top half goes back and the bottom half forward. In ani2 255 mode the
                        // move is by screen edge, otherwise by whole rows.
                        if (y < h / 2) {
                            if ((MainActivity.ani2 & 0xFF) == 255) {
                                scrollBackEdge();
                            } else {
                                scrollPrev();
                            }
                        } else if (y >= h / 2) {
                            if ((MainActivity.ani2 & 0xFF) == 255) {
                                scrollForwardEdge();
                            } else {
                                goNextPage();
                            }
                        }
                    }
                    // The tap is consumed here, so the row never receives it.
                    return true;
                } else {
                    // Without the central menu zone, the same tap handling applies across the
                    // whole view.
                    if (autoNext)
                        toggleSlideshow();
                    else if ((MainActivity.imagePaging & 2) != 0) {
                        if (y < h / 2) {
                            if ((MainActivity.ani2 & 0xFF) == 255) {
                                scrollBackEdge();
                            } else {
                                scrollPrev();
                            }
                        } else if (y >= h / 2) {
                            if ((MainActivity.ani2 & 0xFF) == 255) {
                                scrollForwardEdge();
                            } else {
                                goNextPage();
                            }
                        }
                    }
                    return true;
                }
            }
            // Non-tap events are not intercepted and go on to normal scrolling.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        }
    }

    /**
     * Last created instance, set in onCreate; chooseBookmark reads content through it.
     */
    public static ImageRecycleViewActivity instance;
    /**
     * Consumed by checkPendingActions, which then re-lays the buttons and overlay; while it is
     * set, the rating prompt is skipped.
     */
    static boolean relayoutPending;

    ImageAdapter pageAdapter;

    View dummyView;

    LinearLayoutManager layoutManager;
    ImageButton topButton;
    ImageButton bottomButton;
    /**
     * touchSlop starts at 5 px and is replaced by 5 dp in readPreferences. headerOffset is
     * subtracted from full-screen row heights, and adHeight is the banner height passed to
     * AdBanner.
     */
    int touchSlop = 5, headerOffset, adHeight;
    AdBanner adManager;
    RecyclerView recyclerView;
    PageIndex currentRange;
    /**
     * Values 3 and 4 split each page into two rows, with the two parts in opposite row order.
     * Other values show one row per page.
     */
    int pageMode;
    /**
     * pageSide is the part to open at start. pendingPart is the part offered by the reopen dialog.
     */
    int pageSide;
    int pendingPart;
    /**
     * unlocked gates onResume and focus handling behind the lock screen. reopening tells onPause
     * that the finish came from reopenMe.
     */
    boolean unlocked, reopening, everFocused, fromMain;
    View headerView;
    TextView timeText, fileText, pageText;
    ImageView batteryIcon;
    String lastClockText;
    ProgressBar timerBar;
    ViewGroup adContainer;
    /**
     * Slideshow state: autoNext means a slideshow is on, timerStarted means tickTimer has run,
     * timerRunning means the countdown is advancing, and slideshowPaused means toggleSlideshow
     * paused it. closedAtStart and closedByUser record how finishWithResult closed the file;
     * bookmarkKey and onDestroy read them. Setting finishing ends the ticker thread.
     */
    boolean autoNext, nextFromIntent, actionPending, pendingCheck,
            pagingFlag, textMode, closedAtStart, closedByUser, isSubSource,
            fromLauncher, finishing, timerRunning, timerStarted, slideshowPaused, hasFocus,
            fromReopen, isArchive, rewindPending;
    ContentSource content;

    View decorView;

    /**
     * savedPosition is the row most recently targeted by scrolling. lastPosition is the row last
     * reflected in the header, so labels are updated only when it changes.
     */
    int savedPosition, lastPosition = -1;
    String pageInfoText = "";
    int viewWidth, viewHeight;
    /**
     * pendingIndex is the page offered by the reopen dialog, or -1 for none. subIndex is the
     * starting index when the content is a sub source.
     */
    int pendingIndex = -1, subIndex = -1;
    /**
     * Wall-clock time the next slide is due. While the slideshow is paused it holds the remaining
     * milliseconds instead.
     */
    long slideDeadline;
    /**
     * lastInteraction is the uptime of the last touch or key, reset to 0 in onPause.
     * lastVolumeKeyTime drives the volume-key debounce in onKeyDown.
     */
    long lastInteraction, lastVolumeKeyTime;
    private SimpleDateFormat dateFormat;
    private Date clockDate = new Date();
    Bitmap batteryBitmap;
    /**
     * Copies level, scale and status from ACTION_BATTERY_CHANGED into MainActivity statics and
     * raises batteryChanged; missing extras read as 0. updateClock redraws the icon on its next
     * tick and clears the flag.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int i = intent.getIntExtra("level", 0);
                MainActivity.batteryScale = intent.getIntExtra("scale", 0);
                int j = intent.getIntExtra("status", 0);
                MainActivity.batteryChanged = true;
                MainActivity.batteryLevel = i;
                MainActivity.batteryStatus = j;
            }
        }
    };
    /**
     * Guard for confirmClose so only one close flow runs at a time; the dialog callbacks reset it.
     */
    boolean fileOpening;
    /**
     * Maps page index to an ImageItem without its bitmap. bindRow and the background prefetch
     * write it and applyHeight reads it, so it is a synchronized map; keys are boxed ints.
     */
    Map itemCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * High-water mark of the pages already queued for prefetch. prefetchFrom only ever raises it.
     */
    private int prefetchedTo;

    /**
     * Returns the adapter positions that are at least partly on screen, first to last. With no
     * rows the layout manager reports -1 for both ends, so the result is {-1}.
     */
    public int[] visiblePositions() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        int[] ret = new int[last - first + 1];
        for (int i = first; i <= last; i++)
            ret[i - first] = i;

        return ret;
    }

    /**
     * Picks the row that stands for the screen: the first fully visible row if there is one.
     * Otherwise, when more than one row is partly visible, it takes the one after the first. Rows
     * 4 and 5 partly visible with neither complete give 5; a single tall row 4 filling the screen
     * gives 4.
     */
    @Override
    public int getCurrentPosition() {
        int scanCursor = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scanCursor >= 0)
            return scanCursor;

        scanCursor = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        if (last - scanCursor > 0)
            scanCursor++;

        return scanCursor;
    }

    /**
     * Inverse of toPagePosition and partFor: maps page px and part to an adapter row. In mode 3
     * part 1 is the even row and part 2 the odd one; mode 4 swaps them. Page 2, part 2 in mode 3
     * gives row 5, and page 2, part 1 in mode 4 also gives 5. Modes below 3 return px unchanged.
     */
    int pageIndexFor(int px, int part) {
        if (pageMode < 3) return px;
        return pageMode == 4 && part == 1 || pageMode == 3 && part == 2 ? px * 2 + 1 : px * 2;
    }

    /**
     * Mode 3 gives 1 for even rows and 2 for odd ones, mode 4 the reverse, and other modes 0. For
     * example, in mode 3 row 4 is part 1 and row 5 is part 2.
     */
    int partFor(int position) {
        if (pageMode == 3)
            return (position % 2 == 0) ? 1 : 2;
        else if (pageMode == 4)
            return (position % 2 == 0) ? 2 : 1;
        return 0;
    }

    /**
     * Reports pageMode through the PagedContent interface.
     */
    @Override
    public int getPageCount() {
        return pageMode;
    }

    /**
     * Page names are used only when statusBar's low byte is 4 or more; otherwise the title is
     * empty.
     */
    @Override
    public String getPageTitle(int position) {
        return (MainActivity.statusBar & 0xFF) >= 4 ? content.getPageName(content.get(position)) : "";
    }

    /**
     * For a sub source the name comes from the parent source at the same index; otherwise from
     * getPageTitle.
     */
    @Override
    public String getPageText(int position) {
        if (isSubSource) {
            return content.getParentSource().getPageName(content.getParentSource().get(position));
        }
        return getPageTitle(position);
    }

    /**
     * The current row is split into page and part, and positionType selects the format used by
     * formatPageInfo.
     */
    @Override
    public String getPageLabel(int positionType) {
        int position = getCurrentPosition();
        return formatPageInfo(positionType, toPagePosition(pageMode, position), partFor(position), false);
    }

    /**
     * Part 1 gives "L", part 2 gives "R", and anything else an empty string.
     */
    static String sideLabel(int pageSide) {
        return (pageSide == 1) ? "L" : (pageSide == 2) ? "R" : "";
    }

    /**
     * Builds the page indicator. textMode gives fixed placeholders, and positionType 4 gives a
     * percentage. hashOnly puts the page title in front of the count; otherwise the text is just
     * "n/total". In split modes the ImageViewView side label follows the page number, so page
     * index 2 of 10 gives "3" + side + "/10".
     */
    private String formatPageInfo(int positionType, int position, int part, boolean hashOnly) {
        if (textMode) {
            return positionType == 4 ? "-%" : "-/-";
        }

        String side = pageMode > 2 ? ImageViewView.sideLabel(part) : "";
        StringBuilder sb;
        if (hashOnly) {
            sb = new StringBuilder().append(getPageTitle(position)).append("   ");
        } else {
            if (positionType == 4) {
                int shown = position + 1;
                // One decimal comes from integer division followed by float division: page 3 of 8
                // gives 3*1000/8 = 375, then 37.5. The last page shows exactly "100".
                String ratio = shown == content.size() ? "100" : String.valueOf(shown * 1000 / content.size() / 10.0F);
                return new StringBuilder().append(ratio).append(side).append("%").toString();
            }
            sb = new StringBuilder();
        }
        return sb.append(position + 1).append(side).append("/").append(content.size()).toString();
    }

    /**
     * Treats the argument as an adapter row, converts it to a page and prefetches up to that page.
     * Nothing scrolls.
     */
    @Override
    public void setPageIndex(int pageIndex) {
        prefetchFrom(toPagePosition(pageMode, pageIndex));
    }

    /**
     * Also keeps the text in pageInfoText.
     */
    void showPageInfo(int pageIndex, int part, TextView info, boolean hashOnly) {
        info.setText(pageInfoText = formatPageInfo(MainActivity.statusBar & 0xFF, pageIndex, part, hashOnly));
    }

    /**
     * The top menu button sits 5 dp below the header when the header is shown, otherwise 5 dp from
     * the top. The header must already be laid out for its height to be correct.
     */
    private void showTopButton() {
        topButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) topButton.getLayoutParams();
        if ((MainActivity.statusBar & 0xFF) != 0) {
            params2.topMargin = headerView.getHeight() + AppUtils.dpToPx(this, 5.0F);
        } else {
            params2.topMargin = AppUtils.dpToPx(this, 5.0F);
        }
        topButton.setLayoutParams(params2);
    }

    /**
     * Bottom margin is 20 dp when adMode is 1 and 70 dp otherwise.
     */
    private void showBottomButton() {
        bottomButton.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomButton.getLayoutParams();
        params2.bottomMargin = AppUtils.dpToPx(this, MainActivity.adMode == 1 ? 20.0F : 70.0F);
        bottomButton.setLayoutParams(params2);
    }

    /**
     * Applies the background colour and rebinds every row; called after pageMode changes.
     */
    void refreshAdapter() {
        recyclerView.setBackgroundColor(MainActivity.backgroundColor);
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the header page text, then the per-row labels of the visible rows using the same
     * rules as detachRow, and finally rebinds everything. In ani2 255 mode the rows carry no label
     * and are skipped.
     */
    void updateOverlay() {
        int position = getCurrentPosition();
        showPageInfo(toPagePosition(pageMode, position), partFor(position), pageText, false);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        for (int i = first; i <= last; i++) {
            ItemViewHolder item = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (item == null || (MainActivity.ani2 & 0xFF) == 255)
                continue;
            if ((MainActivity.statusBar & 0xFF) != 0 && (MainActivity.statusBar & 0xFF00) == 0) {
                item.subtitle.setVisibility(View.VISIBLE);
                int pageIndex = toPagePosition(pageMode, i);
                int part = partFor(i);
                item.subtitle.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
                showPageInfo(pageIndex, part, item.subtitle, true);
                item.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
            } else {
                item.subtitle.setVisibility(View.GONE);
            }
        }
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Split modes 3 and 4 halve the row (row 5 gives page 2); other modes use the row as the page.
     */
    static int toPagePosition(int pageMode, int position) {
        return pageMode == 3 || pageMode == 4 ? position / 2 : position;
    }

    /**
     * A limit of zero or less disables the check. Otherwise the longer side must fit: a 1200×5000
     * bitmap fails against a 4096 limit.
     */
    static boolean fitsBitmapMax(Bitmap bitmap) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int max = ImageViewView.getBitmapMax();
        return max <= 0 || size <= max;
    }

    /**
     * Pages forward by screen edge, which suits rows taller than the screen. A partly visible last
     * child is repositioned so its first unseen pixel sits at the top. A fully shown last child
     * brings the next row to the top. Past the last row, the slideshow stops, confirmClose runs
     * and false is returned. A missing child returns true without scrolling.
     */
    boolean scrollForwardEdge() {
        View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        if (lastChild == null) return true;
        Rect rect = new Rect(0, 0, lastChild.getWidth(), lastChild.getHeight());
        // getLocalVisibleRect fills rect with the child's visible part in its own coordinates;
        // false means none of it is visible.
        if (lastChild.getLocalVisibleRect(rect)) {
            savedPosition = recyclerView.getChildAdapterPosition(lastChild);

            // Example: a 3000 px child whose visible part ends at 1200 is placed at offset -1200,
            // so pixels from 1200 on fill the screen. When scrollFlags' third byte is set, 20 dp
            // of what was just shown is kept as overlap.
            if (rect.bottom < lastChild.getHeight()) {
                if ((MainActivity.scrollFlags & 0xFF0000) != 0)
                    layoutManager.scrollToPositionWithOffset(savedPosition, -rect.bottom + AppUtils.dpToPx(this, 20.0F));
                else
                    layoutManager.scrollToPositionWithOffset(savedPosition, -rect.bottom);
                if (autoNext) resetTimer();
            } else if (savedPosition + 1 < pageAdapter.getItemCount()) {
                // The last child already ends on screen, so the next row is aligned to the top.
                layoutManager.scrollToPositionWithOffset(++savedPosition, 0);
            } else {
                // tickTimer relies on the false result to stop re-arming the slideshow.
                autoNext = false;
                stopSlideshow();
                confirmClose(true, null);
                return false;
            }
        } else {
            // No part of the last child is visible, so the row after the layout manager's last
            // visible one is used.
            savedPosition = layoutManager.findLastVisibleItemPosition();
            if (savedPosition + 1 < pageAdapter.getItemCount()) {
                layoutManager.scrollToPositionWithOffset(++savedPosition, 0);
                if (autoNext) resetTimer();
            } else {
                autoNext = false;
                stopSlideshow();
                confirmClose(true, null);
                return false;
            }
        }
        return true;
    }

    /**
     * Pages backward by screen edge. If the first child has a hidden part above, the screen is
     * refilled with one screen's worth of earlier content. That is either the upper part of the
     * same child or the bottoms of earlier rows, measured from up to 10 thumbnails. If none of the
     * child is visible, the previous row is aligned to the top.
     */
    void scrollBackEdge() {
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild == null) return;
        Rect rect = new Rect(0, 0, firstChild.getWidth(), firstChild.getHeight());
        if (firstChild.getLocalVisibleRect(rect)) {
            savedPosition = recyclerView.getChildAdapterPosition(firstChild);

            int viewHeight = recyclerView.getHeight();
            // rect.top is how much of the first child lies above the screen. When that is less
            // than a screen, the rest must come from earlier rows, and viewHeight becomes the
            // height still to fill.
            if (rect.top < viewHeight) {
                viewHeight -= rect.top;
                // Walks back at most 10 rows, estimating each row's displayed height from its
                // thumbnail at the current width. A row tall enough to cover what remains is
                // offset so its bottom meets the old top. Otherwise its height is subtracted and
                // the walk continues. Rows whose thumbnail fails are skipped without subtracting
                // anything.
                for (int i = 0; i < 10; i++) {
                    if (savedPosition <= 0) break;

                    savedPosition--;
                    ContentSource.ImageItem item = content.loadThumbnail(content.get(savedPosition));
                    if (item != null) {
                        int itemHeight = item.height * recyclerView.getWidth() / item.width;
                        // Example: with 400 px left to fill and a 1000 px earlier row, the offset
                        // is -(1000-400) = -600, which shows that row's last 400 px.
                        if (itemHeight >= viewHeight) {
                            if ((MainActivity.scrollFlags & 0xFF0000) != 0)
                                layoutManager.scrollToPositionWithOffset(savedPosition, -(itemHeight - viewHeight) - AppUtils.dpToPx(this, 20.0F));
                            else
                                layoutManager.scrollToPositionWithOffset(savedPosition, -(itemHeight - viewHeight));
                            return;
                        } else
                            viewHeight -= itemHeight;
                    }
                }
                // The walk ran out of steps or reached row 0, so the row it reached is aligned to
                // the top.
                layoutManager.scrollToPositionWithOffset(savedPosition, 0);
            } else {
                // The hidden part is at least a screen tall, so the view moves up inside the same
                // child. Hiding 2500 px on a 1000 px view gives offset -1500, exposing pixels 1500
                // to 2500.
                if ((MainActivity.scrollFlags & 0xFF0000) != 0)
                    layoutManager.scrollToPositionWithOffset(savedPosition, -(rect.top - viewHeight) - AppUtils.dpToPx(this, 20.0F));
                else
                    layoutManager.scrollToPositionWithOffset(savedPosition, -(rect.top - viewHeight));
            }
        } else {
            if (savedPosition > 0) {
                layoutManager.scrollToPositionWithOffset(--savedPosition, 0);
            }
        }
    }

    /**
     * Sends the user to the lock screen unless opened from the main screen or already unlocked.
     * Otherwise it reapplies orientation, brightness, immersive mode and keep-screen-on from
     * preferences. Errors are reported rather than thrown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!fromMain && !unlocked) {
            AppUtils.startLockScreen(this);
            return;
        }

        try {
            // A non-negative orientation other than 4 is passed to setRequestedOrientation as is;
            // otherwise AppUtils locks to the current rotation.
            if (MainActivity.orientation >= 0 && MainActivity.orientation != 4)
                setRequestedOrientation(MainActivity.orientation);
            else
                AppUtils.lockOrientationByRotation(this);
            AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

            if (MainActivity.fullscreenMode == 2)
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            // Keeping the screen on also restarts the inactivity clock, so the timeout checked by
            // tickRunnable counts from this resume.
            if (MainActivity.keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                lastInteraction = SystemClock.uptimeMillis();
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // fromReopen hides the list and shows the reopen message in its place.
            if (fromReopen) {
                showNeedReopen();
                recyclerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
        }
    }

    /**
     * The header shows the current page name for kind 1 content, and for kind 0 content only when
     * imageOptions bit 0x10 is set.
     */
    private boolean showsPageLabel() {
        return content.getKind() == 1 ||
                (MainActivity.imageOptions & 0x10) != 0 && content.getKind() == 0;
    }

    /**
     * Pages forward by one row. If the last row is not yet fully visible, the row after the first
     * visible one is brought to the top, smoothly when scrollFlags' second byte is set. Otherwise
     * the slideshow stops, confirmClose is offered and false is returned. Example: rows 3 and 4
     * visible in a 10-row list brings row 4 to the top.
     */
    private boolean goNextPage() {
        if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 != pageAdapter.getItemCount()) {
            final int position = layoutManager.findFirstVisibleItemPosition() + 1;
            if (position < pageAdapter.getItemCount()) {
                if ((MainActivity.scrollFlags & 0xFF00) != 0)
                    layoutManager.smoothScrollToPosition(recyclerView, null, position);
                else
                    layoutManager.scrollToPositionWithOffset(position, 0);

                if (position == pageAdapter.getItemCount() - 1) {
                    // the scroll listener may not fire for the last row, so refresh its page info later
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            int pageIndex = toPagePosition(pageMode, position);
                            if (showsPageLabel())
                                fileText.setText(content.getPageName(content.get(pageIndex)));
                            showPageInfo(pageIndex, partFor(position), pageText, false);
                        }
                    }, 200);
                }
                if (autoNext)
                    resetTimer();
                return true;
            }
        }
        // Reached when the final row is already fully visible or no next row exists.
        autoNext = false;
        stopSlideshow();
        confirmClose(true, null);
        return false;
    }

    /**
     * Switching between split (above 2) and non-split modes changes the row count, so the position
     * is remapped by setPageModeWithScroll. Between the two split modes the count stays the same,
     * so only the mode is saved and the rows rebound. Any other change records the mode in
     * pageModePref's low byte and saves preferences without rebinding.
     */
    private void changePageMode(int prev, int mode) {
        if (prev > 2 ^ mode > 2) {
            setPageModeWithScroll(mode, true);
        } else if (prev > 2 && mode > 2 && mode != prev) {
            SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
            SharedPreferences.Editor ed = prefs.edit();
            applyPageMode(mode, ed);
        } else {
            pageMode = mode;
            MainActivity.pageModePref = MainActivity.pageModePref & ~0xFF | mode & 0xFF;
            MainActivity.savePreferences(this);
        }
    }

    /**
     * Saves the mode and rebinds, then keeps the same page on screen by doubling the current row
     * when entering split mode and halving it when leaving. For example, row 7 in split mode
     * becomes row 3.
     */
    private void setPageModeWithScroll(int pageMode2, boolean clearHeight) {
        SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
        SharedPreferences.Editor ed = prefs.edit();

        applyPageMode(pageMode2, ed);
        if (pageMode2 > 2) {
            layoutManager.scrollToPositionWithOffset(getCurrentPosition() * 2, 0);
        } else {
            layoutManager.scrollToPositionWithOffset(getCurrentPosition() / 2, 0);
        }
    }

    /**
     * The low byte of pageModePref holds the mode and the other bits are preserved. The editor is
     * applied asynchronously, then all rows are rebound.
     */
    private void applyPageMode(int mode, SharedPreferences.Editor ed) {
        pageMode = mode;
        MainActivity.pageModePref = mode & 0xFF | MainActivity.pageModePref & ~0xFF;
        MainActivity.saveSettings(ed);
        ed.apply();

        refreshAdapter();
    }

    /**
     * Only archives and PDFs take bookmarks, and rows past the last page are refused. The page is
     * resolved through the parent source and shown for confirmation in a RenameDialog. On confirm,
     * an entry "name,page:part" with a 1-based page is merged into the tab-separated list stored
     * under "bm-img-" plus the URI path.
     */
    void addBookmark(int position2) {
        String ext = AppUtils.getFileExtension(content.getName());
        if (!AppUtils.isArchiveExtension(ext) && !ext.equals("pdf")) {
            new MessageDialog(this, getString(ResourceIds.info),
                    getString(ResourceIds.notzip), false, false).resizeDialog();
            return;
        } else if (toPagePosition(pageMode, position2) >= content.size()) {
            Toast.makeText(this, getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
            return;
        }
        final int part = partFor(position2);
        final int position = toPagePosition(pageMode, position2);

        // When content.get returns an item, the index and name come from the parent source;
        // otherwise the local position is used.
        PageIndex item = content.get(position);
        int pageIndex;
        String pageName;
        if (item != null) {
            ContentSource parentSrc = content.getParentSource();
            pageIndex = parentSrc.indexOf(item);
            pageName = parentSrc.getPageName(item);
        } else {
            pageIndex = position;
            pageName = content.getPageName(content.get(position));
        }
        String msg = getString(ResourceIds.addbookmark) + "\n\n" +
                getString(ResourceIds.lineno) + " " +
                AppUtils.getOrdinalLabel(this, pageIndex + 1) + ImageViewView.sideLabel(part) + "\n" +
                getString(ResourceIds.file) + " " + pageName;
        // One preference string per file holds all of its image bookmarks; prev is null before the
        // first one is saved.
        final String key = "bm-img-" + content.getUri().getPath();
        final SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
        final String prev = prefs.getString(key, null);

        final int viewerPageIndex = pageIndex;
        RenameDialog dialog = new RenameDialog(ImageRecycleViewActivity.this, getString(ResourceIds.bookmark),
                AppUtils.formatDoubleNewline(msg), null) {
            // Example: name "ch2" on page index 4, part 1 gives "ch2,5:1", and an empty name gives
            // ",5:1". If earlier entries exist, AppUtils.updateRecentList merges the new entry
            // into them.
            public void onNameConfirmed(String val) {
                String added;
                if (val != null && val.length() != 0)
                    added = val + "," + String.valueOf(viewerPageIndex + 1) + ":" + part;
                else
                    added = "," + String.valueOf(viewerPageIndex + 1) + ":" + part;

                if (prev != null)
                    added = AppUtils.updateRecentList(prev.split("\t"), added, true);

                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(key, added);
                ed.apply();
                Toast.makeText(ImageRecycleViewActivity.this, ResourceIds.bookmarkadded, Toast.LENGTH_SHORT).show();
            }
        };
        // Once bookmarks exist, a name containing a space is rejected. So is a name equal to the
        // text before the first comma of an existing entry. The first bookmark skips both checks.
        dialog.setValidator(new RenameDialog.NameValidator() {
            public boolean validate(TextView textView, String s) {
                if (prev != null && s != null) {
                    if (s.indexOf(' ') >= 0) {
                        textView.setText(ResourceIds.invalidname5);
                        return false;
                    }
                    String[] list = prev.split("\t");
                    for (String ss : list) {
                        int idx = ss.indexOf(',');
                        if (s.equals(ss.substring(0, idx))) {
                            textView.setText(ResourceIds.invalidname2);
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        dialog.resizeDialog();
    }

    /**
     * Offers the visible rows as targets: a single visible row is used directly, and several are
     * listed with labels from FSImageActivity.formatBookmarkLabel. Files that are neither archive
     * nor PDF get an info dialog instead.
     */
    void chooseBookmark() {
        String ext = AppUtils.getFileExtension(instance.content.getName());
        if (!AppUtils.isArchiveOrPdf(ext)) {
            new MessageDialog(this, getString(ResourceIds.info),
                    getString(ResourceIds.notzip), false, false).resizeDialog();
            return;
        }

        final String[] choices = getPageNames();
        if (choices.length == 1) {
            openPage(choices[0]);
        } else if (choices.length > 1) {
            String[] labels = new String[choices.length];
            for (int i = 0; i < choices.length; i++)
                labels[i] = FSImageActivity.formatBookmarkLabel(this, choices[i], 1);
            new ListMenuDialog(ImageRecycleViewActivity.this, getString(ResourceIds.addbookmark3), labels, 0) {
                public void onItemSelected() {
                    openPage(choices[selectedIndex]);
                }
            }.show();
        }
    }

    /**
     * Parses "page:part" as written by getPageNames; a value without ":" opens part 0.
     */
    private void openPage(String str) {
        String lastSplit[] = str.split(":");
        int index = Integer.parseInt(lastSplit[0]);
        int part = lastSplit.length > 1 ? Integer.parseInt(lastSplit[1]) : 0;

        // Resolves the page through the parent source when content.get finds it, as addBookmark
        // does. The resulting position, name and part then go to ImageViewView.addBookmark.
        PageIndex item = content.get(index);
        int position = index;
        String pageName;
        if (item != null) {
            ContentSource parentSrc = content.getParentSource();
            position = parentSrc.indexOf(item);
            pageName = parentSrc.getPageName(item);
        } else {
            pageName = content.getPageName(content.get(index));
        }
        ImageViewView.addBookmark(this, content.getUri(), pageName, position, part, null);
    }

    /**
     * Opens a fixed guide page via ACTION_VIEW; showEmptyState calls it from the PDF-library error
     * button.
     */
    static void openPdfGuide(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://blog.example/guide/221306968249"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Starts FSRecycleImageActivity on the same file path, passing the decor width.
     */
    void openFullscreen() {
        Intent msg3 = new Intent(this, FSRecycleImageActivity.class);
        msg3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        msg3.putExtra("file", AppUtils.uriToPath(content.getUri()));
        msg3.putExtra("width", decorView.getWidth());
        startActivity(msg3);
    }

    /**
     * Shows the bitmap and applies the filter chosen by the low byte of MainActivity.invert. Value
     * 1 applies ImageViewView.invertMatrixArray, and 2 applies zero saturation. Values 3 and 4
     * apply a translucent black in OVERLAY and DARKEN mode. Value 7 desaturates and then scales
     * green to 0.95 and blue to 0.82. Other values clear the filter, and each filter object is
     * built once and reused for all rows.
     */
    void applyColorFilter(ImageView image, Bitmap bitmap) {
        int filterType = MainActivity.invert & 0xFF;
        image.setImageBitmap(bitmap);
        if (bitmap != null) {
            if (filterType == 1) {
                if (invertFilter == null)
                    invertFilter = new ColorMatrixColorFilter(ImageViewView.invertMatrixArray);
                image.getDrawable().setColorFilter(invertFilter);
            } else if (filterType == 2) {
                if (grayFilter == null) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0f);
                    grayFilter = new ColorMatrixColorFilter(matrix);
                }
                image.getDrawable().setColorFilter(grayFilter);
            } else if (filterType == 3) {
                if (overlayFilter == null)
                    overlayFilter = new PorterDuffColorFilter(0x6F000000, PorterDuff.Mode.OVERLAY);
                image.getDrawable().setColorFilter(overlayFilter);
            } else if (filterType == 4) {
                if (darkenFilter == null)
                    darkenFilter = new PorterDuffColorFilter(0x6F000000, PorterDuff.Mode.DARKEN);
                image.getDrawable().setColorFilter(darkenFilter);
            } else if (filterType == 7) {
                if (sepiaFilter == null) {
                    ColorMatrix cm1 = new ColorMatrix();
                    cm1.setSaturation(0f);

                    float scale = 0.95f;
                    float scaleBlue = 0.82f;
                    ColorMatrix cm2 = new ColorMatrix();
                    cm2.setScale(1f, scale, scaleBlue, 1f);
                    // setConcat(cm2, cm1) applies cm1 first, so the image is grayed before the
                    // channel scaling tints it.
                    cm1.setConcat(cm2, cm1);
                    sepiaFilter = new ColorMatrixColorFilter(cm1);
                }
                image.getDrawable().setColorFilter(sepiaFilter);
            } else {
                image.getDrawable().setColorFilter(null);
            }
        } else {
            image.getDrawable().setColorFilter(null);
        }
    }

    private ColorFilter darkenFilter;

    /**
     * Offers a jump to pendingIndex, or to the last page when none is set, and clears pendingIndex
     * so the offer is made once. Confirming jumps with pendingPart. When isShowAgainUnchecked() is
     * false, the choice is stored in MainActivity.guide: confirm sets 0x40 and dismiss sets 0x80,
     * and both clear 0x20, which loadIntentFile reads on later opens.
     */
    void showReopenDialog() {
        final int page = pendingIndex < 0 ? content.size() - 1 : pendingIndex;
        pendingIndex = -1;

        String name = content.getPageName(content.get(page));
        // Sub sources show the 1-based index, and split pages show the side letter from sideLabel.
        if (isSubSource)
            name = name + "(#" + (page + 1) + ")";
        else if (pendingPart != 0)
            name = name + "(" + sideLabel(pendingPart) + ")";

        MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.lastfile2),
                getString(ResourceIds.showreopen).replace("{0}", name),
                getString(ResourceIds.movelast), false, true, !fromLauncher, getString(ResourceIds.noo),
                false) {
            public void onConfirmed() {
                if (!isShowAgainUnchecked()) {
                    MainActivity.guide = (MainActivity.guide & ~0x20) | 0x40;
                    MainActivity.savePreferences(ImageRecycleViewActivity.this);
                }
                setSelection(page, pendingPart);
            }

            public void onDismissed() {
                if (!isShowAgainUnchecked()) {
                    MainActivity.guide = (MainActivity.guide & ~0x20) | 0x80;
                    MainActivity.savePreferences(ImageRecycleViewActivity.this);
                }
            }
        };
        dialog.onReady();
        dialog.resizeDialog();
    }

    /**
     * Handles reaching the end or closing. A negative closeButtonAction finishes at once when
     * showDialog is set: -2 records an early close, other values a user close. Local files that
     * may be deleted go to DeleteCallback, a next runnable gets a close-or-continue dialog, and
     * everything else a close-or-options dialog. After any of these dialogs is opened, a running
     * slideshow is stopped.
     */
    void confirmClose(boolean showDialog, final Runnable next) {
        // A second call while the flag is set does nothing.
        if (fileOpening) return;
        fileOpening = true;
        final Uri uri = content.getUri();

        if (MainActivity.closeButtonAction < 0) {
            if (showDialog) {
                if (MainActivity.closeButtonAction == -2)
                    finishWithResult(uri, false);
                else
                    finishWithResult(uri, true);
            }
            return;
        }

        final String path = uri.getPath();
        final File file = new File(path);
        final boolean isMedia = AppUtils.isImageFileName(content.getName());

        // Deletion is offered only for file: URIs with a positive action and no continuation, and
        // only when the file is not an image or the action is 2.
        if ("file".equalsIgnoreCase(uri.getScheme()) && (!isMedia || MainActivity.closeButtonAction == 2) &&
                MainActivity.closeButtonAction > 0 && next == null) {
            DeleteCallback deleteCallback = new DeleteCallback(this, this, file, true, uri, file, isMedia);
            deleteCallback.applyDialogSize();
        } else if (next != null) {
            // The slideshow state is captured now because the code below clears autoNext. Choosing
            // continue runs next and restarts the timer if it was on.
            final boolean autoNext_ = autoNext;

            MessageDialog messageDialog = new MessageDialog(this, getString(ResourceIds.fileclose),
                    getString(ResourceIds.islast3),
                    getString(ResourceIds.closefile), false, true, false, getString(ResourceIds.continue2), true) {
                public void onDismissed() {
                    if (neutralClicked) {
                        next.run();
                        if (autoNext_) {
                            autoNext = true;
                            startTimer();
                        }
                    }
                    fileOpening = false;
                }

                public void onConfirmed() {
                    finishWithResult(uri, false);
                    fileOpening = false;
                }
            };
            messageDialog.onReady();
            messageDialog.resizeDialog();

        } else {
            // When a keyboard is configured, alternative labels are used for the two buttons.
            int id1, id2;
            if (MainActivity.keyboard > 0) {
                id1 = ResourceIds.closefile2;
                id2 = ResourceIds.setup2;
            } else {
                id1 = ResourceIds.closefile;
                id2 = ResourceIds.setup;
            }
            MessageDialog messageDialog = new MessageDialog(this, getString(ResourceIds.fileclose),
                    getString(ResourceIds.islast),
                    getString(id1), false, true, false, getString(id2), true) {
                public void onDismissed() {
                    if (neutralClicked)
                        FileActionDialog.showOptionsDialog(ImageRecycleViewActivity.this, isMedia);
                    fileOpening = false;
                }

                public void onConfirmed() {
                    finishWithResult(uri, true);
                    fileOpening = false;
                }
            };
            messageDialog.resizeDialog();
        }
        if (autoNext) {
            autoNext = false;
            stopSlideshow();
        }
    }

    /**
     * The argument is used directly as the adapter row to put at the top.
     */
    @Override
    public void setZoom(int zoom) {
        layoutManager.scrollToPositionWithOffset(zoom, 0);
    }

    /**
     * Jumps to a page and part. In split modes (outside ani2 255) the row comes from pageIndexFor.
     * Otherwise a request for part 1 or 2 goes through a guide dialog whose confirm opens the page
     * with part 0, and part 0 scrolls directly. Every path prefetches up to the page and updates
     * the header text.
     */
    @Override
    public void setSelection(final int page, int part) {
        if ((MainActivity.ani2 & 0xFF) != 255 && (pageMode == 3 || pageMode == 4)) {
            layoutManager.scrollToPositionWithOffset(pageIndexFor(page, part), 0);
            prefetchFrom(page);
            showPageInfo(page, part, pageText, false);
            return;
        }
        if (part == 1 || part == 2) {
            // split pages are not shown in this mode, so open the whole page instead
            new MessageDialog(this, getString(ResourceIds.guide), getString(ResourceIds.onemode), false, false) {
                public void onConfirmed() {
                    layoutManager.scrollToPositionWithOffset(page, 0);
                    prefetchFrom(page);
                    showPageInfo(page, 0, pageText, false);
                }
            }.resizeDialog();
            return;
        }
        layoutManager.scrollToPositionWithOffset(pageIndexFor(page, part), 0);
        prefetchFrom(page);
        showPageInfo(page, part, pageText, false);
    }

    /**
     * Encodes each visible row as "page:part" in split modes and "page" otherwise; openPage parses
     * the same format. For example, rows 4–5 in mode 3 give {"2:1", "2:2"}.
     */
    @Override
    public String[] getPageNames() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        String[] items = new String[last - first + 1];
        for (int i = first; i <= last; i++) {
            if (partFor(i) > 0)
                items[i - first] = toPagePosition(pageMode, i) + ":" + partFor(i);
            else
                items[i - first] = "" + toPagePosition(pageMode, i);
        }
        return items;
    }

    /**
     * Reports the adapter row count.
     */
    @Override
    public int getPageOffset() {
        return pageAdapter.getItemCount();
    }

    /**
     * Decodes a region of the page at the requested size. For sub sources it reads from the parent
     * source, so page indices refer to the parent's list.
     */
    @Override
    public ContentSource.ImageItem renderRegion(int page, int part, int width, int height) {
        if (isSubSource) {
            ContentSource parentSrc = content.getParentSource();
            return parentSrc.loadRegion(parentSrc.get(page), width, height, part);
        }
        return content.loadRegion(content.get(page), width, height, part);
    }

    /**
     * Builds the resume record that onPause passes to saveRecentFiles. The result is null for
     * files opened with the dcim extra, or before content and layout exist. The position is 0
     * after an early close, the last row after a user close, and the current row otherwise; in
     * split modes it is split into page and part.
     */
    String bookmarkKey() {
        if (content != null && layoutManager != null) {
            Intent intent = getIntent();
            if (intent.getBooleanExtra("dcim", false))
                return null;

            int position = closedAtStart ? 0 : closedByUser ? pageAdapter.getItemCount() - 1
                    : getCurrentPosition();

            int part = 0;
            if (pageMode > 2) {
                part = partFor(position);
                position = toPagePosition(pageMode, position);
            }

            PageIndex range = content.get(position);
            // When content.get finds no PageIndex, -1 is passed as the position.
            if (range != null) {
                return ImageViewView.buildSaveInfo(content, range, part, pageMode, position,
                        closedByUser, pagingFlag);
            } else {
                return ImageViewView.buildSaveInfo(content, content.get(position), part, pageMode, -1,
                        closedByUser, pagingFlag);
            }
        }
        return null;
    }

    /**
     * Also clears ImageViewView.autoNextMode, so finishWithResult no longer adds the autonext
     * extra.
     */
    private void disableAutoNext() {
        autoNext = false;
        ImageViewView.autoNextMode = 0;
        stopSlideshow();
    }

    /**
     * Records the first visible row as the slideshow's starting point.
     */
    void saveScrollPosition() {
        savedPosition = layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * The icon is composed from the current battery values and colours; a null result hides it.
     */
    void updateBatteryIcon() {
        batteryBitmap = IconCache.composeBatteryIcon(this, ImageViewActivity.backgroundColor(), MainActivity.backgroundColor);
        if (batteryBitmap == null) {
            batteryIcon.setVisibility(View.GONE);
        } else {
            batteryIcon.setVisibility(View.VISIBLE);
            batteryIcon.setImageBitmap(batteryBitmap);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Request 11 returns the menu activity's choice in the "action" extra. Errors here are
            // reported.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 11) {
                if (data != null) {
                    int action = data.getIntExtra("action", 0);
                    if (action == 1) {
                        openFullscreen();
                    } else if (action == 2) {
                        openCrop();
                    } else if (action == 3) {
                        openColorSettings();
                    } else if (action == 4) {
                        showPageOrderPicker();
                    } else if (action == 9) {
                        ImageViewActivity.openBlogPostFor(this);
                    } else if (action == 99) {
                        finish();
                    } else if (action == 5) {
                        new MessageDialog(this, getString(ResourceIds.orientation),
                                getString(ResourceIds.filterlimit3), getString(ResourceIds.closefile)) {
                            public void onConfirmed() {
                                ImageRecycleViewActivity.this.finish();
                            }
                        }.resizeDialog();
                    } else if (action == 10) {
                        showMore(null);
                    } else if (action == 12) {
                        if (autoNext) {
                            autoNext = false;
                            stopSlideshow();
                        }
                        showSlideDesc(slideLabelFor(getCurrentPosition()));
                    }
                }
            } else if (requestCode == 100) {
                // Request 100 marks the session unlocked, whatever its resultCode.
                unlocked = true;
            }
        } catch (Throwable th) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(th), ResourceIds.errormail_title);
        }
    }

    /**
     * Label for the slideshow dialog: the 1-based page number in the parent source followed by the
     * ImageViewView side label of the row's part.
     */
    String slideLabelFor(int position2) {
        int part = partFor(position2);
        int position = toPagePosition(pageMode, position2);

        PageIndex item = content.get(position);
        int pageIndex;
        if (item != null) {
            ContentSource parentSrc = content.getParentSource();
            pageIndex = parentSrc.indexOf(item);
        } else {
            pageIndex = position;
        }

        return (pageIndex + 1) + ImageViewView.sideLabel(part);
    }

    /**
     * Recolours the background and the labels of visible rows without rebinding them.
     */
    void applyRowColors() {
        recyclerView.setBackgroundColor(MainActivity.backgroundColor);

        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        for (int i = first; i <= last; i++) {
            ItemViewHolder item = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (item == null) continue;
            item.subtitle.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
            item.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
        }
    }

    /**
     * Runs every 200 ms from tickRunnable. Header mode 1 or 8 shows the time, 2 or 16 the
     * elapsed-use text, and 0 returns early; any other mode writes an empty string. Text views
     * change only when the text or the row differs, so most ticks touch no views. The battery icon
     * is redrawn when the receiver has flagged a change.
     */
    void updateClock() {
        String s = "";
        int headerMode = MainActivity.statusBar & 0xFF;
        if (headerMode == 1 || headerMode == 8) {
            clockDate.setTime(System.currentTimeMillis());
            if (dateFormat == null)
                dateFormat = AppUtils.createTimeFormat();
            s = dateFormat.format(clockDate);
        } else if (headerMode == 2 || headerMode == 16) {
            String name = ImageViewView.getElapsedText(this);
            if (name == null)
                s = getString(ResourceIds.below1m);
            else
                s = name + " " + getString(ResourceIds.using);
        } else if (headerMode == 0) {
            return;
        }
        if (!s.equals(lastClockText)) {
            lastClockText = s;
            timeText.setText(s);
        }

        if (showsPageLabel()) {
            int position = getCurrentPosition();
            // Synchronized on fileText together with the scroll listener and onWindowFocusChanged,
            // which also read and write lastPosition.
            synchronized (fileText) {
                if (lastPosition != position) {
                    lastPosition = position;
                    fileText.setText(content.getPageName(content.get(toPagePosition(pageMode, position))));
                }
            }
        }
        if (MainActivity.batteryChanged) {
            updateBatteryIcon();
            MainActivity.batteryChanged = false;
        }
    }

    /**
     * The header background uses MainActivity.backgroundColor, and all three texts use
     * ImageViewActivity.backgroundColor(). The battery icon is recomposed for the new colours.
     */
    void applyTheme() {
        headerView.setBackgroundColor(MainActivity.backgroundColor);

        int textColor = ImageViewActivity.backgroundColor();
        timeText.setTextColor(textColor);
        fileText.setTextColor(textColor);
        pageText.setTextColor(textColor);

        updateBatteryIcon();
    }

    /**
     * Returns the file path with RESULT_OK, plus force-last for kind 1 content, and finishes.
     * reopening lets onPause close content of type 11.
     */
    public void reopenMe(View v) {
        Intent intent = new Intent();
        intent.putExtra("file", content.getUri().getPath());
        if (content.getKind() == 1) {
            intent.putExtra("force-last", true);
        }
        setResult(RESULT_OK, intent);
        reopening = true;
        finish();
    }

    /**
     * success records a user close and false an early close; bookmarkKey and onDestroy read these
     * flags. The result carries the path, viewer "image", the last page name for kind 1, autonext
     * 4 when that mode is set, and closed.
     */
    void finishWithResult(Uri uri, boolean success) {
        if (success)
            closedByUser = true;
        else
            closedAtStart = true;
        Intent intent = new Intent();
        intent.putExtra("file", uri.getPath());
        intent.putExtra("viewer", "image");
        if (content.getKind() == 1)
            intent.putExtra("lastfile", content.getPageName(content.get(content.size() - 1)));
        if (ImageViewView.autoNextMode == 4)
            intent.putExtra("autonext", 4);
        intent.putExtra("closed", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    void closeContent() {
        if (content != null)
            content.close();
    }

    /**
     * Runs once the content is loaded. It computes headerOffset and attaches the adapter and
     * listeners. It then jumps to the start page or shows the empty state, runs the pending
     * startup checks, and starts the ticker thread.
     */
    private void setupView() {
        if (!fromMain)
            MainActivity.startTime = System.currentTimeMillis();

        // headerOffset is 0 in ani2 255 mode or when statusBar's second byte is 0x11. Otherwise it
        // is 3 dp, plus the row text size when that byte is 0, which is the layout where detachRow
        // shows a per-row label.
        headerOffset = (MainActivity.ani2 & 0xFF) != 255 && (MainActivity.statusBar & 0xFF00) != 0x1100 ?
                ((MainActivity.statusBar & 0xFF00) == 0 ? AppUtils.dpToPx(this, 3.0F) + getResources().getDimensionPixelSize(DimenIds.maru_row_text_size) :
                        AppUtils.dpToPx(this, 3.0F)) : 0;

        pageAdapter = new ImageAdapter();
        recyclerView.setAdapter(pageAdapter);
        recyclerView.addOnItemTouchListener(new TouchListener(this));
        // On each scroll the header is updated only when the representative row changes.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int position = getCurrentPosition();
                synchronized (fileText) {
                    if (lastPosition != position) {
                        lastPosition = position;
                        int pageIndex = toPagePosition(pageMode, position);
                        if (showsPageLabel())
                            fileText.setText(content.getPageName(content.get(pageIndex)));
                        showPageInfo(pageIndex, partFor(position), pageText, false);
                    }
                }
            }
        });

        if (content == null || content.size() == 0) {
            showEmptyState();
        } else {
            findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
            // Sub sources start at subIndex and others at the index of currentRange, with pageSide
            // as the part.
            setSelection(isSubSource ? subIndex : content.indexOf(currentRange), pageSide);

            // pendingCheck means focus arrived before the content existed, so the checks skipped
            // then run now.
            if (pendingCheck) {
                pendingCheck = false;
                checkPendingActions();
            }
        }
        // Posts tickRunnable to the UI thread every 200 ms until finishing is set by onDestroy or
        // the timeout; interrupts are ignored.
        new Thread() {
            public void run() {
                do {
                    runOnUiThread(tickRunnable);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                } while (!finishing);
            }
        }.start();
    }

    /**
     * Offered only when guide bit 0x100 is set and there are at least two pages. Confirming jumps
     * to page 0 with the side taken from pageModePref's low byte. Confirming, or dismissing
     * through the neutral button, clears 0x100 when isShowAgainUnchecked() is false.
     */
    void showRewindDialog() {
        if ((MainActivity.guide & 0x100) != 0 && content.size() >= 2) {
            actionPending = true;
            MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.guide),
                    getString(ResourceIds.rewindclosed), getString(ResourceIds.rewindall), false, true, true, null, false) {
                @Override
                public void onConfirmed() {
                    if (!isShowAgainUnchecked()) {
                        MainActivity.guide &= ~0x100;
                        MainActivity.savePreferences(ImageRecycleViewActivity.this);
                    }
                    setSelection(0, ImageViewView.toSideIndex((byte) MainActivity.pageModePref));
                }

                @Override
                public void onDismissed() {
                    if (neutralClicked && !isShowAgainUnchecked()) {
                        MainActivity.guide &= ~0x100;
                        MainActivity.savePreferences(ImageRecycleViewActivity.this);
                    }
                }
            };
            dialog.resizeDialog();
        }
    }

    /**
     * Runs the startup prompt chain once, and only the first matching branch shows anything. In
     * order, the candidates are the text-viewer offer, the SensorAction dialog, rewind, the
     * page-order picker, reopen, the ani2 reset, the unsupported-split fallback and the rating
     * prompt. actionPending is set at the end so later focus changes skip the chain. Afterwards
     * any pending relayout is applied and the slideshow countdown starts if still on.
     */
    private void checkPendingActions() {
        int reslvl;
        if (!actionPending) {
            if (textMode && content.isComplete() && !fromLauncher) {
                actionPending = true;
                MessageDialog dialog = new MessageDialog(this, getString(ResourceIds.guide),
                        getString(ResourceIds.launchastext), getString(ResourceIds.textviewer),
                        getString(ResourceIds.closefile)) {
                    @Override
                    public void onConfirmed() {
                        Intent data = new Intent();
                        data.putExtra("file", content.getUri().getPath());
                        data.putExtra("force-textviewer", true);
                        ImageRecycleViewActivity.this.setResult(RESULT_OK, data);
                        ImageRecycleViewActivity.this.finish();
                    }

                    @Override
                    public void onDismissed() {
                        if (neutralClicked)
                            ImageRecycleViewActivity.this.finish();
                    }
                };
                dialog.resizeDialog();
            } else if (((MainActivity.guide & 1) > 0 && (MainActivity.guide & 0x10) == 0) ||
                    ((MainActivity.guide & 0x10) > 0 && SensorAction.isRecheckDue())) {
                // Shown when guide bit 1 is set without 0x10, or when 0x10 is set and
                // SensorAction.isRecheckDue() is true.
                actionPending = true;
                showSplitLimitDialog();
            } else if (rewindPending) {
                rewindPending = false;
                showRewindDialog();
            } else if (!isArchive && !nextFromIntent && (MainActivity.guide & 4) > 0) {
                actionPending = true;
                if (!textMode && (MainActivity.ani2 & 0xFF) != 0xFF) {
                    showPageOrderPicker();
                }
            } else if (pendingIndex >= 0) {
                actionPending = true;
                showReopenDialog();
            } else if ((MainActivity.ani2 & 0xFF) == 255) {
                // In ani2 255 mode the page mode is reset to 0 without a prompt.
                changePageMode(pageMode, 0);
            } else if ((reslvl = (byte) MainActivity.pageModePref) != 0 && reslvl < 3) {
                // this split mode is not supported here, so fall back and let the user pick again
                actionPending = true;
                String k = getString((reslvl == 1 || reslvl == 2) ? ResourceIds.left_right : ResourceIds.pagemerge);
                Toast.makeText(this, getString(ResourceIds.filterlimit2).replace("{0}", k), Toast.LENGTH_SHORT).show();
                MainActivity.pageModePref &= ~0xFF;
                showPageOrderPicker();
            } else if (!relayoutPending && !MainActivity.evaluationShown) {
                actionPending = MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(this);
            }

            // Any prompt shown cancels the slideshow, so it does not advance under a dialog.
            if (autoNext && actionPending)
                disableAutoNext();
            actionPending = true;
        }
        if (relayoutPending) {
            relayoutPending = false;
            updateButtonLayout();
            updateOverlay();
        }
        // Starts the countdown unless tickTimer has already marked it started.
        if (autoNext) {
            synchronized (this) {
                if (!timerStarted) {
                    saveScrollPosition();
                    startTimer();
                }
            }
        }
    }

    /**
     * statusBar low byte 0 hides the header, and 4 hides the time. Below 4 the page-name text is
     * made invisible but keeps its space; other values show both.
     */
    void updateHeader() {
        int headerMode = MainActivity.statusBar & 0xFF;
        if (headerMode == 0) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            applyTheme();
            if (headerMode == 4) {
                timeText.setVisibility(View.GONE);
            } else {
                timeText.setVisibility(View.VISIBLE);
                if (headerMode < 4) {
                    fileText.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            fileText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * menuButton low byte 1 shows only the top button, 3 only the bottom one, and 2 or 4 neither;
     * other values leave the buttons as they are.
     */
    void updateButtonLayout() {
        switch (MainActivity.menuButton & 0xFF) {
            case 4:
            case 2:
                hideNavButtons();
                break;
            case 1:
                bottomButton.setVisibility(View.GONE);
                showTopButton();
                break;
            case 3:
                topButton.setVisibility(View.GONE);
                showBottomButton();
                break;
        }
    }

    private void hideNavButtons() {
        topButton.setVisibility(View.GONE);
        bottomButton.setVisibility(View.GONE);
    }

    /**
     * Starts ColorSetupActivity2 without history, passing this class name and the decor width.
     */
    void openColorSettings() {
        Intent msg3 = new Intent(ImageRecycleViewActivity.this, ColorSetupActivity2.class);
        msg3.putExtra("class", "ImageRecycleViewActivity");
        msg3.putExtra("width", decorView.getWidth());
        msg3.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(msg3);
    }

    /**
     * Not available in ani2 255 mode. Otherwise starts CropImageActivity with the page, part and
     * mode of the current row.
     */
    void openCrop() {
        if ((MainActivity.ani2 & 0xFF) == 255) {
            new MessageDialog(this, getString(ResourceIds.warning),
                    getString(ResourceIds.notsupportcrop), false, false).resizeDialog();
            return;
        }

        int offset = getCurrentPosition();
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("way", pageMode);
        intent.putExtra("pos", toPagePosition(pageMode, offset));
        intent.putExtra("part", partFor(offset));
        intent.putExtra("width", decorView.getWidth());
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private ColorFilter overlayFilter;

    /**
     * Cancels pending ad work first. When adMode is 0 or less, it creates and runs a banner sized
     * to adHeight; otherwise it calls AdBanner.noop.
     */
    public void startAd() {
        if (adManager != null)
            adManager.cancelPending();
        if (MainActivity.adMode <= 0) {
            adManager = AdBanner.getInstanceForWidth(adContainer, this, adHeight);
            adManager.refreshAndRun();
        } else {
            AdBanner.noop(this);
        }
    }

    @Override
    public ContentSource getContent() {
        return content;
    }

    /**
     * Reapplies the locale. If the window has focus, the ad is rebuilt after the next layout, and
     * when screenSize is below 10 all banners are released first.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        AppUtils.applyLocaleToActivity(this);

        if (hasFocus) {
            AppUtils.runOnLayout(getWindow().getDecorView(), new Runnable() {
                public void run() {
                    if (MainActivity.screenSize < 10)
                        AdBanner.releaseAll();
                    startAd();
                }
            });
        }
    }

    private ColorFilter sepiaFilter;
    private ColorFilter grayFilter;

    /**
     * smoothScrollToPosition reuses one TopSnapScroller, so smooth paging lands the target row at
     * the top, as the instant scrolls do.
     */
    public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        RecyclerView.SmoothScroller smoothScroller;

        public LinearLayoutManagerWithSmoothScroller(Context context,
                                                     int vertical, boolean not_reverse) {
            super(context, vertical, not_reverse);
            smoothScroller = new TopSnapScroller(context);
        }

        /**
         * An IndexOutOfBoundsException thrown during layout is swallowed, and that layout pass
         * ends early.
         */
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException ee) {
            }
        }

        private class TopSnapScroller extends LinearSmoothScroller {

            /**
             * Asks the enclosing layout manager for the direction toward the target row.
             */
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return LinearLayoutManagerWithSmoothScroller.this
                        .computeScrollVectorForPosition(targetPosition);
            }

            // snap the target row to the top of the list
            @Override
            protected int getVerticalSnapPreference() {
                return -1;
            }

            public TopSnapScroller(Context con) {
                super(con);
            }
        }
    }

    /**
     * Queues background thumbnail loads for pages below position that have not been queued yet; a
     * call at or below prefetchedTo returns at once. For example, with prefetchedTo 0 a call for 5
     * loads pages 4 down to 0, skipping cached ones, and sets prefetchedTo to 5. A later call for
     * 3 then does nothing. synchronized stops two callers from queuing the same range.
     */
    synchronized void prefetchFrom(final int position) {
        if (position <= prefetchedTo) return;
        final int end = prefetchedTo;
        prefetchedTo = position;

        AppUtils.runInBackground(new Runnable() {
            public void run() {
                int p = position;
                while ((p = prefetchPrevious(p)) > end) ;
            }
        }, this);
    }

    /**
     * Steps one page down and caches its thumbnail if missing. A failed load returns -1, which
     * ends the caller's loop because -1 is below any end.
     */
    private int prefetchPrevious(int p) {
        p--;
        if (itemCache.get(p) == null) {
            ContentSource.ImageItem item = content.loadThumbnail(content.get(p));
            if (item != null)
                itemCache.put(p, item);
            else
                p = -1;
        }
        return p;
    }

    private ColorFilter invertFilter;

    /**
     * Unregisters the battery receiver, ignoring the failure when it was never registered. It then
     * clears the cache, backs up, closes the content and deletes the local copy after a user
     * close. Last, it sets finishing so the ticker thread exits.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(batteryReceiver);
        } catch (Exception ee) {
        }

        itemCache.clear();
        BackupUtil.backup(this, false, false);
        try {
            content.close();
            if (closedByUser) {
                BackupUtils.deleteLocalFile(content.getUri(), this);
            }
        } catch (Exception ee) {
        }
        finishing = true;
        System.gc();
    }

    /**
     * Every key counts as interaction. Volume keys page when imagePaging bit 8 is set, and the
     * back key ends a slideshow, offers to close at the last row, or finishes with "closed". The
     * headset key pauses a slideshow. With a keyboard configured, arrows and page keys move;
     * Ctrl+Tab opens the menu, and Ctrl+N and Ctrl+P move forward and back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        lastInteraction = SystemClock.uptimeMillis();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if ((MainActivity.imagePaging & 8) == 0)
                return super.onKeyDown(keyCode, event);

            if ((MainActivity.textPaging & 0x2000000) != 0) {
                // With the 0x2000000 key flag, presses within 400 ms of the last handled one are
                // ignored. The time is set to -1 while handling, so a press arriving during a
                // scroll is skipped too. The initial 0 lets the first press through.
                if (lastVolumeKeyTime >= 0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
                    lastVolumeKeyTime = -1;
                    handleVolumeKey(true);
                    lastVolumeKeyTime = SystemClock.uptimeMillis();
                }
            } else
                handleVolumeKey(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if ((MainActivity.imagePaging & 8) == 0)
                return super.onKeyDown(keyCode, event);

            if ((MainActivity.textPaging & 0x2000000) != 0) {
                if (lastVolumeKeyTime >= 0 && SystemClock.uptimeMillis() - lastVolumeKeyTime > 400) {
                    lastVolumeKeyTime = -1;
                    handleVolumeKey(false);
                    lastVolumeKeyTime = SystemClock.uptimeMillis();
                }
            } else
                handleVolumeKey(false);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (content == null)
                return super.onKeyDown(keyCode, event);
            if (autoNext) {
                disableAutoNext();
                return true;
            }
            // The last row is found through pageIndexFor with the last page and
            // ImageViewView.toSplitIndex of the mode.
            if (!textMode && layoutManager != null && layoutManager.findLastVisibleItemPosition() ==
                    pageIndexFor(content.size() - 1, ImageViewView.toSplitIndex(pageMode))) {
                confirmClose(true, null);
                return true;
            }
            Intent intent = new Intent();
            intent.putExtra("closed", true);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // Without a slideshow the headset key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (autoNext) {
                toggleSlideshow();
                return true;
            }
        } else {
            // AppUtils.handleKeyboardNotice may consume any other key first.
            if (AppUtils.handleKeyboardNotice(this, event, ResourceIds.keyboarddesc_viewer))
                return true;
            if (MainActivity.keyboard > 0) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                    if ((MainActivity.ani2 & 0xFF) == 255) {
                        scrollBackEdge();
                    } else {
                        scrollPrev();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                    if ((MainActivity.ani2 & 0xFF) == 255) {
                        scrollForwardEdge();
                    } else {
                        goNextPage();
                    }
                    return true;
                }
            }
            // Tab is consumed whether or not Ctrl is held.
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                if (event.isCtrlPressed())
                    showOpt(null);
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
                // PathUtil.consumeShortcut gets the first chance to claim Ctrl+N.
                if (PathUtil.consumeShortcut(this))
                    return true;
                if (autoNext) {
                    toggleSlideshow();
                    return true;
                }
                if ((MainActivity.ani2 & 0xFF) == 255) {
                    scrollForwardEdge();
                } else {
                    goNextPage();
                }
                return true;
            }
            if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_P) {
                if (PathUtil.consumeShortcut(this))
                    return true;
                if (autoNext) {
                    toggleSlideshow();
                    return true;
                }
                if ((MainActivity.ani2 & 0xFF) == 255) {
                    scrollBackEdge();
                } else {
                    scrollPrev();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With textPaging bit 0x40000000 set, both volume keys go forward. Otherwise bit 0x1000000
     * decides which key goes back.
     */
    private void handleVolumeKey(boolean volumeDown) {
        if ((MainActivity.textPaging & 0x40000000) == 0) {
            // without the swap flag volume down moves forward
            boolean back = (MainActivity.textPaging & 0x1000000) == 0 ? !volumeDown : volumeDown;
            if (back) {
                if ((MainActivity.ani2 & 0xFF) == 255) {
                    scrollBackEdge();
                } else {
                    scrollPrev();
                }
                return;
            }
        }
        if ((MainActivity.ani2 & 0xFF) == 255) {
            scrollForwardEdge();
        } else {
            goNextPage();
        }
    }

    /**
     * Pages back by one row. If the first child's top is hidden, that row is brought to the top;
     * otherwise the previous row is. The move is smooth when scrollFlags' second byte is set. At
     * row 0 with its top showing, nothing happens. The slideshow timer is reset only on a move to
     * an earlier row.
     */
    private void scrollPrev() {
        View firstChild = recyclerView.getChildAt(0);
        if (firstChild == null) return;
        Rect rect = new Rect(0, 0, firstChild.getWidth(), firstChild.getHeight());
        if (firstChild.getLocalVisibleRect(rect)) {
            savedPosition = recyclerView.getChildAdapterPosition(firstChild);
            if (rect.top > 0) {
                if ((MainActivity.scrollFlags & 0xFF00) != 0) {
                    layoutManager.smoothScrollToPosition(recyclerView, null, savedPosition);
                } else {
                    layoutManager.scrollToPositionWithOffset(savedPosition, 0);
                }
            } else if (savedPosition > 0) {
                if ((MainActivity.scrollFlags & 0xFF00) != 0) {
                    layoutManager.smoothScrollToPosition(recyclerView, null, savedPosition - 1);
                } else {
                    layoutManager.scrollToPositionWithOffset(savedPosition - 1, 0);
                }
                if (autoNext) resetTimer();
            }
        } else {
            savedPosition = layoutManager.findFirstVisibleItemPosition();
            if (savedPosition > 0) {
                if ((MainActivity.scrollFlags & 0xFF00) != 0) {
                    layoutManager.smoothScrollToPosition(recyclerView, null, savedPosition - 1);
                } else {
                    layoutManager.scrollToPositionWithOffset(savedPosition - 1, 0);
                }
                if (autoNext) resetTimer();
            }
        }
    }

    /**
     * Runs on the UI thread for each tick of the ticker: it refreshes the header, advances the
     * slideshow countdown and checks the inactivity timeout. On timeout it shows a toast and
     * finishes.
     */
    final Runnable tickRunnable = new Runnable() {
        public void run() {
            updateClock();
            if (autoNext)
                tickTimer();

            // Setting finishing here also stops the ticker thread.
            if (ImageViewActivity.isTimerExpired(lastInteraction)) {
                Toast.makeText(ImageRecycleViewActivity.this, ResourceIds.timerfinish, Toast.LENGTH_SHORT).show();
                finish();
                finishing = true;
            }
        }
    };

    /**
     * Stops a slideshow, then stores the resume record and the last-file list. It closes content
     * of type 11 when leaving through reopenMe, zeroes lastInteraction and drops keep-screen-on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (autoNext) {
            autoNext = false;
            stopSlideshow();
        }
        ImageViewActivity.saveRecentFiles(bookmarkKey(), this);
        saveLastFiles();
        if (reopening) {
            reopening = false;
            if (content.getContentType() == 11)
                content.close();
        }
        lastInteraction = 0;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Writes only a time marker and a backup. onCreate reads the marker to tell that the activity
     * is being recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("destroy-temp", System.currentTimeMillis());
        BackupUtil.backup(this, false, false);
    }

    /**
     * Persists MainActivity.lastFiles and the shared settings; failures are reported, not thrown.
     */
    void saveLastFiles() {
        try {
            SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("lastfiles", MainActivity.lastFiles);
            MainActivity.saveSettings(ed);
            ed.apply();
        } catch (Exception e) {
            String trace = AppUtils.stackTraceToString(e);
            AppUtils.sendErrorReport(this, trace, ResourceIds.errormail_title);
        }
    }

    /**
     * Once BackupUtils.now() passes a fixed threshold, BackupUtils.showBackupMoveDialog is shown
     * on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (BackupUtils.now() > 1685545200000L) {
            BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2),
                    AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru4)),
                    false, false);
        }
    }

    /**
     * The bar counts in tenths of a second: with applyTheme's low byte at 5, the maximum is 49. A
     * start toast appears when scrollFlags' low byte is set. resetTimer then arms the deadline.
     */
    void startTimer() {
        if (timerBar == null)
            timerBar = ((ProgressBar) findViewById(ViewIds.timer));
        timerBar.setVisibility(View.VISIBLE);
        timerBar.setMax((MainActivity.applyTheme & 0xFF) * 10 - 1);
        if ((MainActivity.scrollFlags & 0xFF) > 0)
            Toast.makeText(this, ResourceIds.slide_start, Toast.LENGTH_SHORT).show();
        resetTimer();
    }

    /**
     * Blocks with Thread.sleep, so it must run off the UI thread. After delay ms it polls for
     * focus up to 30 times at 100 ms (about 3 s), then posts saveScrollPosition and startTimer. It
     * gives up when the timer already started, the activity is finishing, or the slideshow was
     * turned off.
     */
    void waitAndStartTimer(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        int tries = 0;
        while (tries < 30 && !timerStarted && !finishing && autoNext) {
            if (!hasFocus) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                tries++;
                continue;
            }
            synchronized (this) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        saveScrollPosition();
                        startTimer();
                    }
                });
            }
            break;
        }
    }

    /**
     * Hides the bar, shows the stop toast only if the countdown had ticked, and clears both timer
     * flags.
     */
    void stopSlideshow() {
        View view = timerBar;
        if (view != null)
            view.setVisibility(View.GONE);
        if (timerStarted)
            Toast.makeText(this, ResourceIds.slide_stop, Toast.LENGTH_SHORT).show();
        timerRunning = false;
        timerStarted = false;
    }

    /**
     * Sets the deadline to now plus applyTheme's low byte in seconds, fills the bar and clears the
     * pause. Does nothing until startTimer has found the bar.
     */
    void resetTimer() {
        if (timerBar == null) return;
        timerRunning = true;
        slideshowPaused = false;
        slideDeadline = System.currentTimeMillis() + (MainActivity.applyTheme & 0xFF) * 1000;
        timerBar.setProgress((MainActivity.applyTheme & 0xFF) * 10 - 1);
    }

    private void toggleSlideshow() {
        if (!slideshowPaused) {
            timerRunning = false;
            slideshowPaused = true;
            if ((MainActivity.scrollFlags & 0xFF) > 0)
                Toast.makeText(this, ResourceIds.slide_pause, Toast.LENGTH_SHORT).show();
            // keep the remaining time while paused
            slideDeadline -= System.currentTimeMillis();
        } else {
            // Example: paused with 3000 ms left and resumed at time U, the deadline becomes
            // U+3000. The first visible row becomes the new reference position.
            slideDeadline += System.currentTimeMillis();
            savedPosition = visiblePositions()[0];
            timerRunning = true;
            slideshowPaused = false;
        }
    }

    /**
     * Runs on each tick; the first call marks the timer started. At or past the deadline it
     * advances one row or screen edge and re-arms. If advancing fails at the end, the timer stays
     * stopped. Otherwise the bar shows the remaining tenths: 3800 ms left gives 38.
     */
    void tickTimer() {
        if (!timerRunning) return;

        timerStarted = true;

        long offset = slideDeadline - System.currentTimeMillis();
        if (offset <= 0) {
            timerRunning = false;
            if ((MainActivity.ani2 & 0xFF) == 255) {
                if (!scrollForwardEdge()) return;
            } else {
                if (!goNextPage()) return;
            }
            resetTimer();
        } else {
            timerBar.setProgress(Math.max(0, (int) (offset / 100)));
        }
    }

    /**
     * Must run before any view access. It loads preferences and bitmap limits and reads the intent
     * extras. It sets the content view and looks up the header, buttons and ad box, configures
     * fullscreen, and shows the getting-ready panel while the file loads.
     */
    private void readPreferences() {
        SharedPreferences pref = getSharedPreferences("guelga-pref", 0);
        MainActivity.initScreenWidth(this);
        MainActivity.loadPreferences(pref);
        ImageViewView.maxBitmapSize = pref.getInt("transient-bitmap-max", 0);
        ImageViewView.maxSoftBitmapSize = pref.getInt("transient-bitmap-soft", 0);

        Intent intent = getIntent();
        fromMain = intent.getBooleanExtra("fromMain", false);
        fromLauncher = intent.getBooleanExtra("fromlauncher", false);

        // Without the unlocked extra, the session counts as unlocked only when
        // BackupUtils.isFourDigitCode() is false.
        if (intent.getBooleanExtra("unlocked", false))
            unlocked = true;
        else
            unlocked = !BackupUtils.isFourDigitCode();

        AppUtils.applyEdgeToEdgeTheme(this, false);

        setContentView(LayoutIds.imagerecycle);
        recyclerView = (RecyclerView) findViewById(ViewIds.recycleview);
        layoutManager = new LinearLayoutManagerWithSmoothScroller(this,
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        headerView = findViewById(ViewIds.ihead);
        if (AppUtils.needsLegacyWorkaround()) {
            headerView.setPadding(AppUtils.dpToPx(this, 12.0F), headerView.getPaddingTop(),
                    AppUtils.dpToPx(this, 12.0F), headerView.getPaddingBottom());
        }
        timeText = (TextView) headerView.findViewById(ViewIds.itime);
        fileText = (TextView) headerView.findViewById(ViewIds.ifile);
        BackupUtils.applyEllipsize(fileText, true);
        pageText = (TextView) headerView.findViewById(ViewIds.ipage);
        batteryIcon = (ImageView) headerView.findViewById(ViewIds.ibattery);

        topButton = (ImageButton) findViewById(ViewIds.menub);
        bottomButton = (ImageButton) findViewById(ViewIds.menub2);

        adContainer = (ViewGroup) findViewById(ViewIds.adbox);
        if (MainActivity.adMode <= 0) {
            adContainer.setVisibility(View.VISIBLE);
            adHeight = AdBanner.applyFixedHeight(adContainer, this);
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        nextFromIntent = intent.getBooleanExtra("next", false);
        MainActivity.evaluationShown = false;
        // An autonext extra of 4 starts the activity in slideshow mode; the value is also stored
        // in ImageViewView.autoNextMode.
        int autoNextMode = intent.getIntExtra("autonext", 0);
        ImageViewView.autoNextMode = autoNextMode;
        autoNext = autoNextMode == 4;

        if (!fromMain && !fromLauncher)
            MainActivity.migrateBookmarks(pref, false, this);

        recyclerView.setBackgroundColor(MainActivity.backgroundColor);
        decorView = getWindow().getDecorView();

        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // In mode 2 the navigation bar is hidden again whenever it reappears.
            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                });
            }
        }
        dummyView = findViewById(ViewIds.dummy4keyboard);
        updateHeader();
        touchSlop = AppUtils.dpToPx(this, 5.0F);

        int mode = MainActivity.invert & 0xFF;
        // applyColorFilter has no branch for modes 5 and 6, so a toast names the filter instead.
        if (mode == 5 || mode == 6) {
            Toast.makeText(this, getString(ResourceIds.filterlimit2).replace("{0}",
                    getString(ColorSetupActivity2.filterNames[mode])), Toast.LENGTH_SHORT).show();
        }
        showGetReady();
    }

    /**
     * Shows the help panel with the loading text and no button; setupView hides the panel once
     * content has pages.
     */
    void showGetReady() {
        View helpButtons = findViewById(ViewIds.helpbtns);
        helpButtons.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpButtons.findViewById(ViewIds.desc);
        desc.setText(ResourceIds.getready);
        helpButtons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
    }

    void showNeedReopen() {
        View helpButtons = findViewById(ViewIds.helpbtns);
        helpButtons.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpButtons.findViewById(ViewIds.desc);
        desc.setVisibility(View.VISIBLE);
        desc.setText(ResourceIds.needreopen);
        helpButtons.findViewById(ViewIds.helpbtn).setVisibility(View.VISIBLE);
    }

    /**
     * Switches to textMode, hides the list and explains why. Status 2 shows the invalid-image
     * text. Status 6 shows the PDF-library message with a button that opens the guide and
     * finishes. Anything else shows the no-image text.
     */
    void showEmptyState() {
        textMode = true;
        recyclerView.setVisibility(View.GONE);
        View helpButtons = findViewById(ViewIds.helpbtns);
        helpButtons.setVisibility(View.VISIBLE);
        TextView desc = (TextView) helpButtons.findViewById(ViewIds.desc);
        if (content != null && content.getStatus() == 2) {
            desc.setText(ResourceIds.invalidimage4);
            helpButtons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
        } else if (content != null && content.getStatus() == 6) {
            desc.setText(AppUtils.highlightHashTextPlain(getString(ResourceIds.pdfliberror) + "\n#" + getString(ResourceIds.pdfliberror2) + "#"));
            Button button = (Button) helpButtons.findViewById(ViewIds.helpbtn);
            button.setText(ResourceIds.guide);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openPdfGuide(ImageRecycleViewActivity.this);
                    finish();
                }
            });
        } else {
            desc.setText(ResourceIds.noimage);
            helpButtons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
        }
        desc.setTypeface(null, Typeface.ITALIC);
        desc.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
    }

    /**
     * Records focus. On the first focused start with guide bit 0x400 clear, the help image is
     * shown once and the remaining steps wait for the next focus. Otherwise the ad, buttons and
     * header label are refreshed and checkPendingActions runs; while content is still loading,
     * pendingCheck defers that to setupView. Losing focus cancels pending ad work.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        everFocused |= hasFocus;

        if (hasFocus) {
            if (!fromMain && !unlocked)
                return;
            if (MainActivity.keyboard > 0)
                dummyView.requestFocus();
            if ((MainActivity.guide & 0x400) == 0) {
                showActionMenuBookmarks();
                MainActivity.guide |= 0x400;
                MainActivity.savePreferences(this);
                return;
            }
            startAd();
            updateButtonLayout();

            if (content == null) {
                pendingCheck = true;
                return;
            }
            if (fileText != null && content != null) {
                if (showsPageLabel()) {
                    int position = getCurrentPosition();
                    synchronized (fileText) {
                        if (lastPosition != position) {
                            lastPosition = position;
                            fileText.setText(content.getPageName(content.get(toPagePosition(pageMode, position))));
                        }
                    }
                } else {
                    fileText.setText(content.getName());
                }
            }
            // fromReopen makes checkPendingActions skip its prompt chain.
            actionPending |= fromReopen;
            checkPendingActions();
        } else if (adManager != null) {
            adManager.cancelPending();
        }
    }

    /**
     * Only in portrait: launches HelpActivity with the scroll help drawable and the window size.
     */
    void showActionMenuBookmarks() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View checkView = getWindow().getDecorView();
            Intent intent = new Intent(this, HelpActivity.class);
            if (checkView != null) {
                intent.putExtra("w", checkView.getWidth());
                intent.putExtra("h", checkView.getHeight());
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("src", DrawableIds.help_imagescroll);
            intent.putExtra("width", decorView.getWidth());
            startActivity(intent);
        }
    }

    /**
     * Opens the PrefActivity popup "dorvitra_reslvl"; goSoft below does the same for
     * "dorvitra_softacc".
     */
    public void goRslv(View view) {
        Intent item = new Intent(this, PrefActivity.class);
        item.putExtra("popup", "dorvitra_reslvl");
        item.putExtra("class", "ImageRecycleViewActivity");
        item.putExtra("width", decorView.getWidth());
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(item);
    }

    public void goSoft(View view) {
        Intent item = new Intent(this, PrefActivity.class);
        item.putExtra("popup", "dorvitra_softacc");
        item.putExtra("class", "ImageRecycleViewActivity");
        item.putExtra("width", decorView.getWidth());
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(item);
    }

    /**
     * Sets instance, initializes shared state, and reads preferences and views, then loads the
     * file off the main thread. The follow-up finishes when no content was loaded and otherwise
     * runs setupView. Errors from either step are reported.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        MainActivity.initAppState(this);
        MainActivity.initScreenWidth(this);
        readPreferences();

        AppUtils.runAsyncTask(new Runnable() {
            public void run() {
                try {
                    boolean destroyed = false;
                    if (savedInstanceState != null) {
                        // A nonzero "destroy-temp" from onSaveInstanceState marks a recreated
                        // activity. loadIntentFile then keeps the saved position instead of
                        // forcing page 0 or running the reopen logic.
                        destroyed = savedInstanceState.getLong("destroy-temp", 0) > 0L;
                        AdBanner.initializeOnce(ImageRecycleViewActivity.this, true);
                    }

                    loadIntentFile(destroyed);
                    // wait briefly for a pending orientation change before the view is set up
                    boolean padl = getIntent().getBooleanExtra("landscape", false);
                    // Waits up to 20 × 100 ms = 2 s while no focus has arrived and the landscape
                    // extra disagrees with the natural orientation, and returns as soon as either
                    // changes.
                    if (!everFocused && padl != AppUtils.isNaturalOrientation(ImageRecycleViewActivity.this)) {
                        for (int i = 0; i < 20; i++) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception ee) {
                            }
                            if (everFocused || padl == AppUtils.isNaturalOrientation(ImageRecycleViewActivity.this))
                                return;
                        }
                    }
                } catch (final Throwable th) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AppUtils.sendErrorReport(ImageRecycleViewActivity.this, AppUtils.stackTraceToString(th), ResourceIds.errormail_title);
                        }
                    });
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (content == null) {
                    finish();
                } else {
                    try {
                        setupView();
                    } catch (Throwable th) {
                        String bugTrace = AppUtils.stackTraceToString(th);
                        AppUtils.sendErrorReport(ImageRecycleViewActivity.this, bugTrace, ResourceIds.errormail_title);
                    }
                }
            }
        }, this);
    }

    /**
     * A pointer scroll, such as a mouse wheel, stops a running slideshow timer; the event still
     * goes to the default handler.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                if (autoNext) {
                    stopSlideshow();
                }
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Resolves the file to open and its starting position. Launcher opens take the one-shot
     * ImageViewLauncher.info; other opens go through ImageViewActivity.openIntent, with a toast on
     * failure. For kind 1 content, the saved and reopen state set currentRange, pageMode, pageSide
     * and an optional pendingIndex. Sub sources get pageMode 0, and the battery receiver is
     * registered last.
     */
    private void loadIntentFile(boolean destroyed) {
        Intent intent = getIntent();
        ImageViewActivity.OpenParams openParams;
        if (fromLauncher) {
            openParams = ImageViewLauncher.info;
            // Cleared so the same launch info is not used twice.
            ImageViewLauncher.info = null;

            if (openParams == null) {
                finish();
                return;
            }
        } else {
            openParams = ImageViewActivity.openIntent(this, intent, false, intent.getBooleanExtra("match-exact", false));

            if (openParams == null || openParams.document == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ImageRecycleViewActivity.this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
        }

        // Opening as the next file or as a slideshow starts at page 0 with the side for the mode.
        // This does not apply after recreation or when openFlags' middle bytes are set. forceFlag
        // then skips the reopen logic below.
        if (!destroyed && (MainActivity.openFlags & 0xFFFF00) == 0 && (nextFromIntent || autoNext)) {
            openParams.forceFlag = true;
            openParams.pageIdx.major = 0;
            openParams.pageIdx.minor = 0;
            openParams.part = ImageViewView.toSideIndex(openParams.way);
        }

        content = openParams.document;
        MainActivity.currentUri = content.getUri();
        isArchive = openParams.reopen;
        isSubSource = content.getContentType() == 2;
        if (isSubSource) subIndex = openParams.sSplit;

        boolean override = getIntent().getBooleanExtra("force-last", false);
        boolean dcim = getIntent().getBooleanExtra("dcim", false);
        // Reopen handling is on when guide bit 0x20 is set or when launched from the launcher.
        boolean defaultUseReopen = (MainActivity.guide & 0x20) != 0 || fromLauncher;
        pendingIndex = -1;

        // Only kind 1 content without force-last, dcim, forceFlag or recreation goes through the
        // reopen logic. Everything else opens at openParams.pageIdx.
        if (content.getKind() == 1 && !override && !dcim && !openParams.forceFlag && !destroyed) {
            if (openParams.reopen && defaultUseReopen) {
                if (openParams.same && openParams.pageIdx.major < content.size()) {
                    if (!isSubSource) {
                        // An offer is made only when the saved position differs from the start
                        // position sIdx and sPart, so the dialog never proposes the page already
                        // shown.
                        if (openParams.pageIdx.major != openParams.sIdx.major || openParams.part != openParams.sPart) {
                            pendingIndex = openParams.pageIdx.major;
                            pendingPart = openParams.part;
                        }
                    } else if (openParams.split >= 0 && openParams.split != openParams.sSplit) {
                        pendingIndex = openParams.split;
                        pendingPart = 0;
                    }
                } else if (!openParams.same && openParams.pIdx < content.size()) {
                    if (!isSubSource) {
                        // When the document is not the same one, pIdx and pSplit supply the offer.
                        if (openParams.pIdx != openParams.sIdx.major || openParams.pSplit != openParams.sPart) {
                            pendingIndex = openParams.pIdx;
                            pendingPart = openParams.pSplit;
                        }
                    } else if (openParams.split >= 0 && openParams.split != openParams.sSplit) {
                        pendingIndex = openParams.split;
                        pendingPart = 0;
                    }
                }

                if (!isSubSource) {
                    pageSide = openParams.sPart;
                    currentRange = openParams.sIdx;
                    pageMode = openParams.way;
                } else {
                    subIndex = openParams.sSplit;
                }
            } else if ((MainActivity.guide & 0x80) == 0) {
                // With guide bit 0x80 clear, the file opens directly at pIdx wrapped in a new
                // PageIndex when pIdx is set, and at pageIdx otherwise.
                if (openParams.pIdx >= 0) {
                    if (isSubSource) {
                        PageIndex i = new PageIndex();
                        i.index = content.size();
                        i.tag = i.major = openParams.pIdx;
                        currentRange = i;
                        subIndex = openParams.split;
                    } else {
                        PageIndex i = new PageIndex();
                        i.index = content.size();
                        i.tag = i.major = openParams.pIdx;
                        currentRange = i;
                        pageMode = openParams.way;
                        pageSide = openParams.pSplit;
                    }
                } else {
                    if (isSubSource) {
                        currentRange = openParams.pageIdx;
                        subIndex = openParams.split;
                    } else {
                        pageMode = openParams.way;
                        pageSide = openParams.part;
                        currentRange = openParams.pageIdx;
                    }
                }
            } else {
                if (!isSubSource) {
                    pageSide = openParams.sPart;
                    currentRange = openParams.sIdx;
                    pageMode = openParams.way;
                } else {
                    subIndex = openParams.sSplit;
                }
            }
        } else {
            if (!isSubSource) {
                pageMode = openParams.way;
                pageSide = openParams.part;
                currentRange = openParams.pageIdx;
            } else {
                currentRange = openParams.pageIdx;
                subIndex = openParams.split;
            }
        }
        // Sub sources open with pageMode 0 and no part.
        if (isSubSource) {
            pageMode = 0;
            pageSide = 0;
            pendingPart = 0;
        }
        // A negative saved major index sets rewindPending, which checkPendingActions turns into
        // showRewindDialog.
        rewindPending = openParams.pageIdx.major < 0;
        ImageViewView.checkPageCount(currentRange, 0, content, this, pageMode);

        // On API levels above 33 the receiver is registered as not exported; the system battery
        // broadcast still reaches it.
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(batteryReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    /**
     * Shows the low-memory title and page name in the row, followed by three highlighted hint
     * lines.
     */
    void showTooLowMemory(ItemViewHolder holder) {
        holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
        holder.title.setVisibility(View.VISIBLE);
        holder.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));

        String msg = getString(ResourceIds.toolowmem) + "\n" + content.getPageName(content.get(toPagePosition(pageMode, holder.getAdapterPosition())));
        String msg2 = getString(ResourceIds.image_error);
        String msg3 = getString(ResourceIds.rslv_path);
        String msg4 = getString(ResourceIds.caching_path);

        SpannableStringBuilder sb = new SpannableStringBuilder(msg + "\n\n" + msg2 + "\n" + msg3 + "\n" + msg4);
        // The highlight starts after msg and the blank line, and covers msg2, msg3, msg4 and the
        // two newlines between them. With msg at 10 chars and hints of 5, 6 and 7 chars, the span
        // runs from 12 to 32.
        sb.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), msg.length() + 2,
                msg.length() + msg2.length() + msg3.length() + msg4.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        holder.title.setText(sb);
    }

    /**
     * Opens the in-app menu for request 11 and returns false, so the system menu is not shown.
     * When menuButton's second byte is 1 or 3 the menu is FSRecycleImageActivity in menu mode;
     * otherwise it is V14MenuActivity with the bottom layout.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        lastInteraction = SystemClock.uptimeMillis();
        int uiOption = MainActivity.menuButton;
        Intent intent;
        if ((uiOption & 0xFF00) != 0x0100 && (uiOption & 0xFF00) != 0x0300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", LayoutIds.imagemenu_bottom);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(this, FSRecycleImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("file", AppUtils.uriToPath(content.getUri()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("class", "ImageRecycleViewActivity");
        intent.putExtra("width", decorView.getWidth());
        startActivityForResult(intent, 11);
        return false;
    }

    /**
     * Returning true lets the menu key reach onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void showMore(View v) {
        showMoreMenu();
    }

    /**
     * Stops a slideshow and lists three entries: bookmarks, then the slideshow, then the info
     * post. When menuButton's second byte is 2 or 3, colour settings replace the slideshow entry.
     */
    void showMoreMenu() {
        if (autoNext) {
            autoNext = false;
            stopSlideshow();
        }
        boolean standardMode = true;
        if (((MainActivity.menuButton >> 8) & 0xFF) == 2 || ((MainActivity.menuButton >> 8) & 0xFF) == 3) {
            standardMode = false;
        }
        Resources res = getResources();
        String[] array;
        Bitmap[] bitmaps;
        if (standardMode) {
            array = new String[] {getString(ResourceIds.selectact1), getString(ResourceIds.slide), getString(ResourceIds.info)};
            bitmaps = new Bitmap[]{IconCache.getBookmarkMenuBitmap(res), IconCache.getSlideshowBitmap(res), IconCache.getHelpBitmap(res)};
        } else {
            array = new String[] {getString(ResourceIds.selectact1), getString(ResourceIds.colorsettings), getString(ResourceIds.info)};
            bitmaps = new Bitmap[]{IconCache.getBookmarkMenuBitmap(res), IconCache.getColorBitmap(res), IconCache.getHelpBitmap(res)};
        }

        final boolean standardMode2 = standardMode;
        new ListMenuDialog(this,
                getString(ResourceIds.selectact), array, bitmaps) {
            public void onItemSelected() {
                if (selectedIndex == 0) {
                    chooseBookmark();
                } else if (selectedIndex == 1) {
                    if (standardMode2)
                        showSlideDesc(slideLabelFor(visiblePositions()[0]));
                    else
                        openColorSettings();
                } else if (selectedIndex == 2) {
                    ImageViewActivity.openBlogPostFor(ImageRecycleViewActivity.this);
                }
            }
        }.show();
    }

    /**
     * Same layout as showMoreMenu, but for the long-pressed row: bookmark it, start a slideshow
     * from it (or colour settings), or open the full menu.
     */
    void showActionMenu(final int position) {
        if (autoNext) {
            autoNext = false;
            stopSlideshow();
        }
        boolean standardMode = true;
        if (((MainActivity.menuButton >> 8) & 0xFF) == 2 || ((MainActivity.menuButton >> 8) & 0xFF) == 3) {
            standardMode = false;
        }

        Resources res = getResources();
        String[] array;
        Bitmap[] bitmaps;
        if (standardMode) {
            array = new String[] {getString(ResourceIds.selectact1), getString(ResourceIds.slide), getString(ResourceIds.showmenu)};
            bitmaps = new Bitmap[]{IconCache.getBookmarkMenuBitmap(res), IconCache.getSlideshowBitmap(res), IconCache.getMenuBitmap(res)};
        } else {
            array = new String[] {getString(ResourceIds.selectact1), getString(ResourceIds.colorsettings), getString(ResourceIds.showmenu)};
            bitmaps = new Bitmap[]{IconCache.getBookmarkMenuBitmap(res), IconCache.getColorBitmap(res), IconCache.getMenuBitmap(res)};
        }

        final boolean standardMode2 = standardMode;
        new ListMenuDialog(this,
                getString(ResourceIds.selectact), array, bitmaps) {
            public void onItemSelected() {
                if (selectedIndex == 0) {
                    addBookmark(position);
                } else if (selectedIndex == 1) {
                    if (standardMode2)
                        showSlideDesc(slideLabelFor(position));
                    else
                        openColorSettings();
                } else if (selectedIndex == 2) {
                    showOpt(null);
                }
            }
        }.show();
    }

    void showSlideDesc(String sub) {
        SlideshowDialog dialog;
        if ((MainActivity.ani2 & 0xFF) == 255) {
            dialog = new SlideshowDialog(this, false, true, ResourceIds.slide_desc4, sub);
        } else
            dialog = new SlideshowDialog(this, true, false, ResourceIds.slide_desc3, sub);

        dialog.sizeDialog();
    }

    /**
     * showOpt opens the top menu layout and showOpt2 the bottom one; both reset the inactivity
     * clock.
     */
    public void showOpt(View v) {
        lastInteraction = SystemClock.uptimeMillis();
        openMenu(false);
    }

    public void showOpt2(View v) {
        lastInteraction = SystemClock.uptimeMillis();
        openMenu(true);
    }

    /**
     * The choice comes back to onActivityResult under request 11.
     */
    private void openMenu(boolean forBottomButton) {
        int uiOption = MainActivity.menuButton;
        Intent intent;
        if ((uiOption & 0xFF00) != 0x0100 && (uiOption & 0xFF00) != 0x0300) {
            intent = new Intent(this, V14MenuActivity.class);
            intent.putExtra("layout", (forBottomButton ? LayoutIds.imagemenu_bottom : LayoutIds.imagemenu));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = new Intent(this, FSRecycleImageActivity.class);
            intent.putExtra("menu", Boolean.TRUE);
            intent.putExtra("file", AppUtils.uriToPath(content.getUri()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.putExtra("width", decorView.getWidth());
        intent.putExtra("class", "ImageRecycleViewActivity");
        startActivityForResult(intent, 11);
    }

    /**
     * After a SensorAction choice or dismissal, the show-again state is saved in guide bit 0x10.
     * The chain then continues with the page-order picker, the reopen dialog or the rating prompt,
     * in the same order as checkPendingActions.
     */
    void showSplitLimitDialog() {
        new SensorAction(this) {
            @Override
            public void selectOption(int i) {
                super.selectOption(i);
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 0x10 : MainActivity.guide & ~0x10;
                MainActivity.savePreferences(ImageRecycleViewActivity.this);

                if (!isArchive && !nextFromIntent && (MainActivity.guide & 4) > 0) {
                    showPageOrderPicker();
                } else if (pendingIndex >= 0) {
                    showReopenDialog();
                } else if (!MainActivity.evaluationShown) {
                    boolean showed = AppUtils.showEvaluationIfDue(ImageRecycleViewActivity.this);
                    MainActivity.evaluationShown = showed;
                }
            }

            @Override
            public void onDismissed() {
                MainActivity.guide = isShowAgain() ? MainActivity.guide | 0x10 : MainActivity.guide & ~0x10;
                MainActivity.savePreferences(ImageRecycleViewActivity.this);

                if (!isArchive && !nextFromIntent && (MainActivity.guide & 4) > 0) {
                    showPageOrderPicker();
                } else if (pendingIndex >= 0) {
                    showReopenDialog();
                } else if (!MainActivity.evaluationShown) {
                    boolean showed = AppUtils.showEvaluationIfDue(ImageRecycleViewActivity.this);
                    MainActivity.evaluationShown = showed;
                }
            }
        }.showDialog();
    }

    /**
     * Writes an error into the row's title: the message, a newline, and the page name if there is
     * one. When desc is nonzero, a blank line and the highlighted description follow. The image
     * area takes the background colour.
     */
    void showLabelError(ItemViewHolder holder, int title, int desc) {
        holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
        holder.title.setVisibility(View.VISIBLE);
        holder.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));

        String msg = getString(title) + "\n";
        String msg4 = content.getPageName(content.get(toPagePosition(pageMode, holder.getAdapterPosition())));
        if (msg4 != null)
            msg += msg4;

        if (desc != 0) {
            String msg3 = getString(desc);
            msg = msg + "\n\n" + msg3;
            SpannableStringBuilder sb = new SpannableStringBuilder(msg);
            // The span covers exactly the description appended at the end of msg.
            sb.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), (msg.length() - msg3.length()),
                    (msg.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.title.setText(sb);
        } else {
            holder.title.setText(msg);
        }
    }

    /**
     * Same layout as showLabelError, using the long-image message pair.
     */
    void showLongImageError(ItemViewHolder holder) {
        holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
        holder.title.setVisibility(View.VISIBLE);
        holder.title.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));

        String msg = getString(ResourceIds.longimage6) + "\n" + content.getPageName(content.get(toPagePosition(pageMode, holder.getAdapterPosition())));
        String msg3 = getString(ResourceIds.longimage8);
        msg = msg + "\n\n" + msg3;
        SpannableStringBuilder sb = new SpannableStringBuilder(msg);
        sb.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), (msg.length() - msg3.length()),
                (msg.length()), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        holder.title.setText(sb);
    }

    /**
     * Not available in ani2 255 mode. The list preselects 1 for mode 3, 2 for mode 4 and 0
     * otherwise. Picking 1 or 2 selects mode 3 or 4 and picking 0 selects mode 0, all through
     * changePageMode.
     */
    void showPageOrderPicker() {
        if ((MainActivity.ani2 & 0xFF) == 255) {
            new MessageDialog(this, getString(ResourceIds.warning),
                    getString(ResourceIds.notsupportsplit), false, false).resizeDialog();
            return;
        }

        int i = 0;
        if (pageMode != 0 && pageMode >= 0)
            i = pageMode == 3 || pageMode == 4 ? pageMode - 2 : 0;

        String[] items = new String[] {getString(ResourceIds.pageorder_none),
                getString(ResourceIds.left_right_crop), getString(ResourceIds.right_left_crop) };
        new ListMenuDialog(ImageRecycleViewActivity.this, getString(ResourceIds.pageorder2), items, i) {
            public void onItemSelected() {
                if (selectedIndex > 0) {
                    changePageMode(pageMode, selectedIndex + 2);
                } else {
                    changePageMode(pageMode, 0);
                }
            }
        }.show();
    }
}
