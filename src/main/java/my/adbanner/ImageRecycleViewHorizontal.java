/*
 * Shows the pages of an opened image document as a horizontally scrolling RecyclerView, one page
 * per item, in an activity that also draws a status header, an ad banner, menu buttons and an
 * optional timed slideshow. onCreate builds the views synchronously, then loads the ContentSource
 * on a background task through initContent. Back on the UI thread, setupRecycler attaches
 * PageAdapter and the touch and scroll listeners, and starts a thread that posts timerTick every
 * 200 ms until stopped is set. Startup dialogs come from runStartupActions once the window has
 * focus and the adapter exists, and pendingStartupCheck covers whichever of the two happens
 * second. Key, tap and slideshow paging all go through moveNext and movePrevious, and most
 * settings are bit-packed static fields of MainActivity that are tested by mask throughout.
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
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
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
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.DimenIds;

/**
 * Answers PagedContent queries from layoutManager and content. The static instance field points at
 * the object most recently created by onCreate.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ImageRecycleViewHorizontal extends Activity implements PagedContent {

    /**
     * startupDone turns true once runStartupActions has run its one-time dialog chain.
     * hasBeenFocused only ever turns on, and it lets the background loader in onCreate stop
     * waiting for rotation. windowFocused follows every focus change. stopped ends the timer
     * thread's posting loop.
     */
    boolean keepRecent, hasBeenFocused, windowFocused, stopped, startupDone;

    /**
     * viewportWidth and viewportHeight are copied from the RecyclerView on the first bindPage and
     * then size every page. labelHeight is the room kept for the title row under each image, and
     * it is 0 when the high byte of statusBar is set. startOffset is the part passed to the first
     * setSelection.
     */
    int viewportHeight, viewportWidth, labelHeight, startOffset;

    /**
     * This is the page the list jumps to first. setupRecycler turns it into an adapter position
     * with content.indexOf.
     */
    PageIndex startPosition;

	/**
	 * slidePosition is the position the slideshow compares with the item count before it advances.
	 * scrollStep is 50 dp in pixels, which is one mouse-wheel step. pagingMode is 1 for
	 * left-to-right or 2 for right-to-left once initContent has normalized it.
	 */
	int slidePosition, scrollStep, pagingMode;

	ProgressBar timerBar;

    View header;

	/**
	 * finishWithResult sets deleteOnExit or exitedNormally. These decide which page
	 * buildResumeState saves and whether onDestroy deletes the local file. closingInProgress stops
	 * closeFile from stacking dialogs. continuing and fromNext suppress the page-order prompt.
	 * unlocked and fromMain let onResume skip the lock screen.
	 */
	boolean fromMain, unlocked, closingInProgress, deleteOnExit, needsReopen, continuing, fromNext, exitedNormally;

    /**
     * reopenMe sets this so that onPause closes content of type 11 before the file is opened
     * again.
     */
    boolean reopening;

    /**
     * This turns true once showInvalidFileHelp has replaced the list. pageLabel, bindPage,
     * runStartupActions and the back key then take their error paths.
     */
    boolean errorMode;

    /**
     * These hold the position and part that showLastFileDialog offers, or -1 when initContent
     * found nothing to offer. The dialog resets the index to -1, so the question is asked once.
     */
    int pendingLastIndex, pendingOffset;

    private SimpleDateFormat timeFormat;

    private Date currentDate = new Date();

    /**
     * pendingStartupCheck defers runStartupActions to setupRecycler when focus arrived before
     * content and the adapter were ready. rewindPending is set when the opened index is negative,
     * and runStartupActions consumes it once to try showRewindPrompt.
     */
    boolean pendingStartupCheck, rewindPending;

    String lastStatusText;

    /**
     * This receiver copies battery level, scale and status from each battery broadcast into
     * MainActivity's static fields. It raises batteryChanged, which updateHeaderClock clears after
     * redrawing the icon. Intents without extras give 0 for each value.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			if(data != null) {
				int level = data.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				MainActivity.batteryScale = data.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int status = data.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				MainActivity.batteryChanged = true;
				MainActivity.batteryLevel = level;
				MainActivity.batteryStatus = status;
			}
		}
    };

    ContentSource content;

	int touchSlop;

	/**
	 * applyColorFilter builds these filters on first use and reuses them for every later page.
	 * Inside that method a local variable named customFilter hides this field, so the field is
	 * reached there through this.
	 */
	private ColorFilter customFilter;

	private ColorFilter darkenFilter, overlayFilter, grayWarmFilter, grayFilter;

	/**
	 * This is the highest position prefetchUpTo has been asked for, starting at 0. Requests at or
	 * below it return at once.
	 */
	private int maxPrefetched;

	my.adbanner.AdBanner adBanner;

	ViewGroup adContainer;

	int adHeight;

	/**
	 * autoAdvance means slideshow mode is on and slideshowRunning means the countdown is live.
	 * slideSuspended marks a pause made by toggleSlideshow. slidePaused turns true once
	 * tickSlideshow has run during a countdown, and it blocks the automatic start paths.
	 */
	boolean fromLauncher, slideshowRunning, slidePaused, autoAdvance, slideSuspended;

	RecyclerView recyclerView;

	ImageView batteryView;

	/**
	 * slideDeadline is an absolute System.currentTimeMillis time while running and a remaining
	 * duration in ms while suspended. lastInteractionTime is an uptime stamp for the inactivity
	 * timer, and onPause resets it to 0. lastVolumeKeyTime throttles volume paging and is -1 while
	 * a press is being handled.
	 */
	long slideDeadline, lastInteractionTime, lastVolumeKeyTime;

	LinearLayoutManager layoutManager;

	PageAdapter pageAdapter;

	TextView pageView, timeView;

	ImageButton menuButton, menuButton2;

	Bitmap batteryBitmap;

	View rootView, dummyView;

	TextView fileView;

	float density;

    // event loop
	final Runnable timerTick = new Runnable() {
		// Runs on the UI thread about five times a second, posted by the loop thread that
		// setupRecycler starts. It refreshes the header, advances the slideshow countdown when
		// auto-advance is on, and ends the activity once ImageViewActivity.isTimerExpired reports
		// that the inactivity limit measured from lastInteractionTime has passed.
		@Override
		public void run() {
			updateHeaderClock();

			if(autoAdvance) tickSlideshow();

			if(ImageViewActivity.isTimerExpired(lastInteractionTime)) {
				Toast.makeText(ImageRecycleViewHorizontal.this, ResourceIds.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				// Setting stopped lets the loop thread leave its do-while after its current sleep,
				// so it stops posting ticks to a finishing activity.
				stopped = true;
			}
		}
	};

	// ----- PagedContent implementation -----
	@Override
	public ContentSource getContent() { return content; }

	@Override
	public int getPageCount() { return pagingMode; }

	@Override
	public int getCurrentPosition() {
		// The first fully visible item is preferred. When no item is fully visible, the first
		// partly visible one is used, moved on by one if another item also shows; with items 4 and
		// 5 both partly on screen the result is 5. With no children every finder returns -1, and
		// so does this method.
		int first = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(first >= 0) return first;
		first = layoutManager.findFirstVisibleItemPosition();
		if(layoutManager.findLastVisibleItemPosition() - first > 0) ++first;
		return first;
	}

	@Override
	public int getPageOffset() { return pageAdapter.getItemCount(); }

	@Override
	public String[] getPageNames() {
		// The visible adapter positions come back as decimal strings; items 3 to 5 give "3", "4"
		// and "5". openPosition later parses these strings back. With no children both bounds are
		// -1, giving a single "-1".
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		String[] labels = new String[last - first + 1];
		for(int i = first; i <= last; i++) labels[i - first] = "" + i;
		return labels;
	}

	@Override
	public void setZoom(int index) {
		layoutManager.scrollToPositionWithOffset(index, 0);
	}

	@Override
	public void setSelection(final int index, final int part) {
		// Parts 1 and 2 first show a guide message, and the list scrolls only when the user
		// confirms it. Any other part scrolls at once. In both paths prefetchUpTo then caches
		// thumbnails behind the target and the header label is refreshed.
		if(part == 1 || part == 2) {
			new MessageDialog(this, getString(ResourceIds.guide), getString(ResourceIds.onemode), false, false) {
				@Override
				public void onConfirmed() {
					layoutManager.scrollToPositionWithOffset(index, 0);
					prefetchUpTo(index);
					setPageText(index, 0, pageView, false);
				}
			}.resizeDialog();
			return;
		}
		// mapIndex returns the index unchanged, so the part changes only the label text, not the
		// position.
		layoutManager.scrollToPositionWithOffset(mapIndex(index, part), 0);
		prefetchUpTo(index);
		setPageText(index, part, pageView, false);
	}

	@Override
	public void setPageIndex(int index) { prefetchUpTo(index); }

	@Override
	public String getPageLabel(int mode) {
		return pageLabel(mode, getCurrentPosition(), 0, false);
	}

	@Override
	public String getPageTitle(int displayIndex) {
		// Page names appear only when the low byte of MainActivity.statusBar is 4 or more;
		// otherwise every title is an empty string.
		return (MainActivity.statusBar & 0xFF) >= 4 ?
			content.getPageName(content.get(displayIndex)) : "";
	}

	@Override
	public String getPageText(int position) { return getPageTitle(position); }

	@Override
	public ContentSource.ImageItem renderRegion(int position, int mode, int width, int height) {
		// Renders the page at a position at the requested size and mode straight from content,
		// whatever the adapter is showing now.
		return content.loadRegion(content.get(position), width, height, mode);
	}

	// ----- time & menu buttons -----

	void updateHeaderClock() {
		// This is called on every timer tick. The low byte of statusBar picks the header text: 1
		// or 8 show the clock, and 2 or 0x10 show the text from ImageViewView.getElapsedText, or a
		// below-one-minute text when it returns null. 0 returns before the file name and battery
		// icon are touched, and any other value shows nothing.
		int headerKind = MainActivity.statusBar & 0xFF;
		String text;

		if (headerKind == 0x01 || headerKind == 0x08) {
			currentDate.setTime(System.currentTimeMillis());
			if (timeFormat == null)
				timeFormat = AppUtils.createTimeFormat();
			text = timeFormat.format(currentDate);
		} else if (headerKind == 0x02 || headerKind == 0x10) {
			String netName = ImageViewView.getElapsedText(this);
			if (netName == null) text = getString(ResourceIds.below1m);
			else text = netName + " " + getString(ResourceIds.using);
		} else if (headerKind == 0x00) {
			return;
		} else {
			text = "";
		}

		// Comparing with lastStatusText avoids calling setText five times a second when the text
		// has not changed.
		if (!text.equals(lastStatusText)) {
			lastStatusText = text;
			timeView.setText(text);
		}

        // When isSingleFile holds, the current page's name replaces the document name on every
        // tick.
        if (isSingleFile()) {
            fileView.setText(content.getPageName(content.get(getCurrentPosition())));
        }

		// batteryChanged is raised by batteryReceiver, so the icon is rebuilt only after a battery
		// broadcast and not on every tick.
		if (MainActivity.batteryChanged) {
			updateBatteryIcon();
			MainActivity.batteryChanged = false;
		}
	}

	private boolean isSingleFile() {
		// This is true for content of kind 1, or for kind 0 when bit 0x10 of imageOptions is set.
		// Because && binds tighter than ||, the bit test applies only to kind 0.
		return content.getKind() == 1 ||
			(MainActivity.imageOptions & 0x10) != 0 && content.getKind() == 0;
	}

	private void positionMenuTop() {
		menuButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams p =
			(RelativeLayout.LayoutParams) menuButton.getLayoutParams();
		// With the header shown (low byte of statusBar nonzero), the button sits 5 dp below the
		// header's current height. With no header it sits 5 dp from the top.
		int topMargin = (MainActivity.statusBar & 0xFF) != 0 ?
			header.getHeight() + AppUtils.dpToPx(this, 5.0F) : AppUtils.dpToPx(this, 5.0F);
		p.topMargin = topMargin;
		menuButton.setLayoutParams(p);
	}

	private void positionMenuBottom() {
		menuButton2.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams p =
			(RelativeLayout.LayoutParams) menuButton2.getLayoutParams();
		// adMode 1 leaves 20 dp at the bottom; any other mode leaves 70 dp, which keeps the button
		// above the banner area.
		int bottomMargin = AppUtils.dpToPx(this, MainActivity.adMode == 1 ? 20.0F : 70.0F);
		p.bottomMargin = bottomMargin;
		menuButton2.setLayoutParams(p);
	}

	void applyHeaderColors() {
		header.setBackgroundColor(MainActivity.backgroundColor);
		// Text takes its color from ImageViewActivity.backgroundColor() while the header fill uses
		// MainActivity.backgroundColor. The battery icon is rebuilt with the same pair so that it
		// matches.
		int fg = ImageViewActivity.backgroundColor();
		timeView.setTextColor(fg);
		fileView.setTextColor(fg);
		pageView.setTextColor(fg);
		updateBatteryIcon();
	}

	void updateBatteryIcon() {
		batteryBitmap = IconCache.composeBatteryIcon(this, ImageViewActivity.backgroundColor(), MainActivity.backgroundColor);
		// composeBatteryIcon may return null, and in that case the icon view is removed from the
		// layout with GONE.
		if (batteryBitmap == null) {
			batteryView.setVisibility(View.GONE);
		} else {
			batteryView.setVisibility(View.VISIBLE);
			batteryView.setImageBitmap(batteryBitmap);
		}
	}

	void refreshVisibleItems() {
		// The header label is refreshed first. Then findViewHolderForAdapterPosition returns null
		// for positions without a laid-out holder, and those positions are skipped.
		setPageText(getCurrentPosition(), 0, pageView, false);
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		for(; first <= last; first++) {
			ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(first);
			if (holder != null) {
				int r = MainActivity.statusBar;
				// A title shows under an item only when the low byte of statusBar is nonzero and
				// the high byte is zero. This is the same rule as bindPageLabel, and it matches
				// labelHeight being nonzero.
				if((r & 0xFF) != 0 && (r & 0xFF00) == 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
					setPageText(first, 0, holder.title, true);
					holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
				} else {
					holder.title.setVisibility(View.GONE);
				}
			}
		}
		// The full rebind afterwards covers holders that were not visible during the loop.
		pageAdapter.notifyDataSetChanged();
	}

	void refreshVisibleColors() {
		// Only visible holders are recolored, without rebinding. Holders attached later take their
		// title color from bindPageLabel.
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		for(; first <= last; first++) {
			ItemViewHolder holder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(first);
			if (holder != null) {
				holder.title.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
				holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
			}
		}
	}

	void refreshAdapter() {
		recyclerView.setBackgroundColor(MainActivity.backgroundColor);
		pageAdapter.notifyDataSetChanged();
	}

	void openColorSettings() {
		Intent i = new Intent(this, ColorSetupActivity2.class);
		// Every screen launched from here receives the class name and the current root width as
		// extras. The flags keep it out of history and skip the transition animation.
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", rootView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	// ----- description message -----

	void showInvalidFileHelp() {
		// errorMode also turns page labels into -/- and makes bindPage show a no-image message.
		// The description depends on content.getStatus(). Status 2 shows an invalid-image text
		// with no button. Status 6 shows a library error whose second part is wrapped in #
		// characters for AppUtils.highlightHashTextPlain, plus a guide button that opens the PDF
		// guide and finishes. Anything else shows the no-image text.
		errorMode = true;
		recyclerView.setVisibility(View.GONE);

		View buttons = findViewById(ViewIds.helpbtns);
		buttons.setVisibility(View.VISIBLE);

		TextView desc = (TextView) buttons.findViewById(ViewIds.desc);
		if (content.getStatus() == 2) {
			desc.setText(ResourceIds.invalidimage4);
			buttons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
		} else if (content.getStatus() == 6) {
			desc.setText(AppUtils.highlightHashTextPlain(getString(ResourceIds.pdfliberror) + "\n#" + getString(ResourceIds.pdfliberror2) + "#"));

			Button helpBtn = (Button) buttons.findViewById(ViewIds.helpbtn);
			helpBtn.setText(ResourceIds.guide);
			helpBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageRecycleViewActivity.openPdfGuide(ImageRecycleViewHorizontal.this);
					finish();
				}
			});
		} else {
			desc.setText(ResourceIds.noimage);
			buttons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
		}

		desc.setTypeface(null, Typeface.ITALIC);
		// The italic text is colored with the inverted brightness of the background color so that
		// it stays readable on it.
		desc.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
	}

	void showReopenHelp() {
		// onResume calls this while needsReopen is set. Unlike the other help states, it keeps the
		// help button visible.
		View buttons = findViewById(ViewIds.helpbtns);
		buttons.setVisibility(View.VISIBLE);

		TextView desc = (TextView) buttons.findViewById(ViewIds.desc);
		desc.setVisibility(View.VISIBLE);
		desc.setText(ResourceIds.needreopen);
		buttons.findViewById(ViewIds.helpbtn).setVisibility(View.VISIBLE);
	}

	void showGetReady() {
		// initViews shows this waiting text before content loads. setupRecycler hides the help
		// area again when content has pages.
		View buttons = findViewById(ViewIds.helpbtns);
		buttons.setVisibility(View.VISIBLE);

		((TextView) buttons.findViewById(ViewIds.desc)).setText(ResourceIds.getready);
		buttons.findViewById(ViewIds.helpbtn).setVisibility(View.GONE);
	}

	// ----- activity lifecycle -----

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance is set before anything else. openEntryPicker reads content through it.
		instance = this;

		MainActivity.initAppState(this);

		initViews();

		// runAsyncTask receives a background Runnable that loads content and a second Runnable
		// that sets up the list. The second one finishes the activity when loading left content
		// null and reports any setup failure.
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				try {
					boolean recreated = false;
					if(savedInstanceState != null) {
						// A positive destroy-temp timestamp, written by onSaveInstanceState, marks
						// a recreation. initContent then keeps the saved start position instead of
						// the forced first page.
						recreated = savedInstanceState.getLong("destroy-temp", 0L) > 0L;
						my.adbanner.AdBanner.initializeOnce(ImageRecycleViewHorizontal.this, true);
					}

					initContent(recreated);
					boolean landscape = getIntent().getBooleanExtra("landscape", false);
					// When the intent's landscape flag disagrees with the natural orientation and
					// the window has never had focus, the task waits in 100 ms steps for the
					// rotation or for the first focus. It waits at most 20 steps, about 2 seconds,
					// before the UI step runs.
					if(!hasBeenFocused && landscape != AppUtils.isNaturalOrientation(ImageRecycleViewHorizontal.this)) {
						for(int i = 0; i < 20; i++) {
							try {
								Thread.sleep(100L);
							} catch(Exception e) {
							}
							if(hasBeenFocused || landscape == AppUtils.isNaturalOrientation(ImageRecycleViewHorizontal.this))
								return;
						}
					}
				} catch(final Throwable e) {
					// A failure while loading is reported on the UI thread. If content was still
					// null at that point, the UI step then finishes the activity.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.sendErrorReport(ImageRecycleViewHorizontal.this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
						}
					});
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if(content == null) {
					finish();
					return;
				}
				try {
					setupRecycler();
				} catch(Throwable e) {
					String errorStr = AppUtils.stackTraceToString(e);
					AppUtils.sendErrorReport(ImageRecycleViewHorizontal.this, errorStr, ResourceIds.errormail_title);
				}
			}
		}, this);
	}

	private void initViews() {
		// Preferences are loaded into MainActivity's static fields before any view work, because
		// later steps here test statusBar, adMode, fullscreenMode, invert and keyboard-related
		// values.
		SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);

		MainActivity.initScreenWidth(this);
		MainActivity.loadPreferences(sp);

		// The bitmap size limits are read from preferences with 0 as the default.
		ImageViewView.maxBitmapSize = sp.getInt("transient-bitmap-max", 0);
		ImageViewView.maxSoftBitmapSize = sp.getInt("transient-bitmap-soft", 0);

		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain", false);
		fromLauncher = intent.getBooleanExtra("fromlauncher", false);
		// The viewer counts as unlocked when the intent says so or when
		// BackupUtils.isFourDigitCode() is false. Otherwise onResume sends the user to the lock
		// screen.
		unlocked =
			intent.getBooleanExtra("unlocked", false) ||
			!BackupUtils.isFourDigitCode();

		AppUtils.applyEdgeToEdgeTheme(this, false);
		setContentView(LayoutIds.imagerecycle);
		recyclerView = (RecyclerView) findViewById(ViewIds.recycleview);
        density = getResources().getDisplayMetrics().density;
		// Example: at density 2.0, one wheel step scrolls 100 px.
		scrollStep = (int) (density * 50.0F);

		// The custom manager snaps smooth scrolls to the start of the target page. Reverse layout
		// for right-to-left is applied later by initContent.
		layoutManager = new LinearLayoutManagerWithSmoothScroller(this, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		header = findViewById(ViewIds.ihead);
		if(AppUtils.needsLegacyWorkaround()) {
			// Only the left and right padding change, to 12 dp; top and bottom keep their current
			// values.
			header.setPadding(AppUtils.dpToPx(this, 12.0F), header.getPaddingTop(), AppUtils.dpToPx(this, 12.0F), header.getPaddingBottom());
		}
		timeView = (TextView) header.findViewById(ViewIds.itime);
        fileView = (TextView) header.findViewById(ViewIds.ifile);
		BackupUtils.applyEllipsize(fileView, true);
		pageView = (TextView) header.findViewById(ViewIds.ipage);
		batteryView = (ImageView) header.findViewById(ViewIds.ibattery);
		menuButton = (ImageButton) findViewById(ViewIds.menub);
		menuButton2 = (ImageButton) findViewById(ViewIds.menub2);

		adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		// adMode 0 or below shows the banner box and fixes its height. startAd later asks for a
		// banner of that height.
		if(MainActivity.adMode <= 0) {
			adContainer.setVisibility(View.VISIBLE);
			adHeight = my.adbanner.AdBanner.applyFixedHeight(adContainer, this);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		fromNext = intent.getBooleanExtra("next", false);
		MainActivity.evaluationShown = false;
		// The intent value is also stored in ImageViewView.autoNextMode, and only the value 4
		// turns the slideshow on. disableAutoNext resets both.
		autoAdvance = (ImageViewView.autoNextMode = intent.getIntExtra("autonext", 0)) == 0x04;

        // Bookmarks are migrated only when the viewer was opened from neither the main screen nor
        // the launcher.
        if(!fromMain && !fromLauncher) MainActivity.migrateBookmarks(sp, false, this);

		recyclerView.setBackgroundColor(MainActivity.backgroundColor);

		rootView = getWindow().getDecorView();
		// A fullscreenMode above 0 hides the status bar. Mode 2 also hides navigation, and the
		// listener hides it again whenever the system brings it back.
		if(MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if(MainActivity.fullscreenMode == 2)
			rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
		}
		dummyView = findViewById(ViewIds.dummy4keyboard);

		applyHeaderVisibility();

		touchSlop = AppUtils.dpToPx(this, 5.0F);

		// Invert filters 5 and 6 reach the else branch of applyColorFilter, which clears the
		// filter, so a toast names the chosen filter with the limitation text.
		int f = MainActivity.invert & 0xFF;
		if(f == 5 || f == 6) {
			Toast.makeText(this,
				getString(ResourceIds.filterlimit2).replace("{0}",
					getString(ColorSetupActivity2.filterNames[f])),
				Toast.LENGTH_SHORT).show();
		}

		// The get-ready text stays until setupRecycler decides between the list and the
		// invalid-file help.
		showGetReady();
	}

	private void initContent(boolean recreated) {
		// This runs on the background thread. It takes the open parameters from the launcher
		// handoff or from the intent, then sets pagingMode, startOffset, startPosition and any
		// pendingLastIndex for the last-file prompt.
		Intent i = getIntent();
		ImageViewActivity.OpenParams p;
		if(fromLauncher) {
			// The launcher handoff is a static field that is consumed once. Clearing it means a
			// later open from the launcher without fresh info finishes the activity.
			p = ImageViewLauncher.info;
			ImageViewLauncher.info = null;
			if(p == null) {
				finish();
				return;
			}
		} else {
			p = ImageViewActivity.openIntent(this, i, false, i.getBooleanExtra("match-exact", false));
			// Without a document only a toast is shown. content stays null, and the UI step of
			// onCreate then finishes the activity.
			if(p == null || p.document == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ImageRecycleViewHorizontal.this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
		}

		// A fresh open that comes from the next-file action or from auto-advance, with no bit of
		// 0xffff00 set in openFlags, starts at page 0 and at the side that matches the paging
		// direction.
		if(!recreated && (MainActivity.openFlags & 0xffff00) == 0 &&
			(fromNext || autoAdvance)) {
			p.forceFlag = true;
			p.pageIdx.major = 0;
			p.pageIdx.minor = 0;
			p.part = ImageViewView.toSideIndex(p.way);
		}
		content = p.document;
		MainActivity.currentUri = content.getUri();
		continuing = p.reopen;
		boolean forceLast = getIntent().getBooleanExtra("force-last", false);
		boolean dcim = getIntent().getBooleanExtra("dcim", false);
		boolean rememberPosition = (MainActivity.openFlags & 0x20) != 0 ||
			fromLauncher;

		pendingLastIndex = -1;
		boolean isArchive = content.getKind() == 1;

		// Non-archive content, and any open that forces its start, uses the opened position
		// directly. For archives (kind 1) that are reopened with position memory, the list starts
		// at the stored p.sIdx, and a different last-seen page goes into pendingLastIndex.
		// Example: stored start 0 with a last-seen page 12 and the same part gives
		// pendingLastIndex 12, and showLastFileDialog later offers to jump there.
		if (!isArchive || forceLast || dcim || p.forceFlag || recreated) {
			pagingMode = p.way;
			startOffset = p.part;
			startPosition = p.pageIdx;
		} else if (p.reopen && rememberPosition) {
			if (p.same && p.pageIdx.major < content.size()) {
				if (p.pageIdx.major != p.sIdx.major || p.part != p.sPart) {
					pendingLastIndex = p.pageIdx.major;
					pendingOffset = p.part;
				}
			} else if (!p.same && p.pIdx < content.size()) {
				int p1 = p.pIdx;
				if (p1 != p.sIdx.major || p.pSplit != p.sPart) {
					pendingLastIndex = p1;
					pendingOffset = p.pSplit;
				}
			}
			startOffset = p.sPart;
			startPosition = p.sIdx;
			pagingMode = p.way;
		} else if ((MainActivity.openFlags & 0x80) == 0) {
                if(p.pIdx >= 0) {
					PageIndex pageIdx = new PageIndex();
					pageIdx.index = content.size();
					pageIdx.tag = pageIdx.major = p.pIdx;
					startPosition = pageIdx;
					pagingMode = p.way;
					startOffset = p.pSplit;
				} else {
					pagingMode = p.way;
					startOffset = p.part;
					startPosition = p.pageIdx;
				}
		} else {
			startOffset = p.sPart;
			startPosition = p.sIdx;
			pagingMode = p.way;
		}
		// Any mode other than 1 or 2 becomes 1, so the rest of the class sees only left-to-right
		// or right-to-left.
		if(pagingMode != 1 && pagingMode != 2) pagingMode = 1;

		final boolean rightToLeft = pagingMode == 2;
		// This method runs off the UI thread, so the change of layout direction is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutManager.setReverseLayout(rightToLeft);
			}
		});

		// A negative major index in the opened position makes runStartupActions offer the rewind
		// prompt.
		rewindPending = p.pageIdx.major < 0;

		ImageViewView.checkPageCount(startPosition, 0, content, this, pagingMode);

		// register battery receiver
		if (Build.VERSION.SDK_INT > 33) {
			registerReceiver(
				batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
				RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(
				batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	private void setupRecycler() {
		// The start time is reset here unless the viewer came from the main screen.
		if(!fromMain) MainActivity.startTime = System.currentTimeMillis();
		boolean noTitle = (MainActivity.statusBar & 0xff00) != 0;
		// Example: if 3 dp is 6 px and the row text size is 28 px, labelHeight is 34 px. When the
		// high byte of statusBar hides titles, it is 0 and images get the full height.
		labelHeight = noTitle ? 0 : (AppUtils.dpToPx(this, 3.0F) + getResources().getDimensionPixelSize(DimenIds.maru_row_text_size));

		pageAdapter = new PageAdapter();
		recyclerView.setAdapter(pageAdapter);
		recyclerView.addOnItemTouchListener(new TouchListener(this));
		// Each scroll event recomputes the current position and refreshes the header label, plus
		// the file name in single-file mode.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int pos = getCurrentPosition();
				if(isSingleFile()) {
					fileView.setText(content.getPageName(content.get(pos)));
				}
				setPageText(pos, 0, pageView, false);
			}
		});

		// Empty or missing content shows the invalid-file help and turns errorMode on. Otherwise
		// the help area hides and the list jumps to the start page.
		if(content == null || content.size() == 0) {
			showInvalidFileHelp();
		} else {
			findViewById(ViewIds.helpbtns).setVisibility(View.GONE);
			setSelection(content.indexOf(startPosition), startOffset);
			// Focus arrived before the adapter existed, so the startup dialogs deferred by
			// onWindowFocusChanged run now.
			if(pendingStartupCheck) {
				pendingStartupCheck = false;
				runStartupActions();
			}
		}

		// The loop posts timerTick every 200 ms and ends after stopped is set by timer expiry or
		// by onDestroy. An interrupted sleep is ignored.
		new Thread() { // run event loop
			@Override
			public void run() {
				do {
					runOnUiThread(timerTick);
					try { Thread.sleep(200L); } catch(InterruptedException e) { }
				} while(!stopped);
			}
		}.start();
	}

	void restartTimer() {
		// Nothing happens before startSlideshow has looked up timerBar. The low byte of applyTheme
		// is the interval in seconds, and the bar counts in tenths of a second. Example: 5 sets a
		// deadline 5000 ms ahead and progress 49, which equals the maximum 5 * 10 - 1 set in
		// startSlideshow.
		if(timerBar == null) return;

        slideshowRunning = true;
		slideSuspended = false;
		slideDeadline = System.currentTimeMillis() +
			(MainActivity.applyTheme & 0xFF) * 1000;
        timerBar.setProgress((MainActivity.applyTheme & 0xFF) * 10 - 1);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Mouse-wheel input first stops auto-advance, then scrolls sideways by one scrollStep. A
		// negative vertical axis value moves the content right by scrollStep, and any other value
		// moves it left.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
			&& event.getAction() == MotionEvent.ACTION_SCROLL) {
			if (autoAdvance) stopSlideshow();
			float vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (vscroll < 0.0F) recyclerView.scrollBy(scrollStep, 0);
			else recyclerView.scrollBy(-scrollStep, 0);
			return true;
		}
		return super.onGenericMotionEvent(event);
	}
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
        AppUtils.applyLocaleToActivity(this);
		// The banner is rebuilt only while the window has focus, and only after the decor view has
		// been laid out in the new configuration. Below screenSize 10 all banners are released
		// first.
		if(!windowFocused) return;
		AppUtils.runOnLayout(getWindow().getDecorView(),
			new Runnable() {
				@Override
				public void run() {
					if(MainActivity.screenSize < 10) my.adbanner.AdBanner.releaseAll();
					startAd();
				}
			});
	}
	private int cacheBitmapAt(int index) {
		// This makes sure the thumbnail of the item before index is in bitmapCache. It returns
		// that item's position, or -1 when loading failed. An entry that is already cached also
		// returns its position without loading again. Example: index 6 checks position 5 and
		// returns 5.
		int prev = index - 1;
        if (bitmapCache.get(prev) == null) {
            PageIndex bi = content.get(prev);
            ContentSource.ImageItem result = content.loadThumbnail(bi);
            if (result != null) {
                bitmapCache.put(prev, result);
            } else {
                prev = -1;
            }
        }

        return prev;
    }

    /**
     * Maps adapter positions to ContentSource.ImageItem entries, filled by cacheBitmapAt and
     * bindPage. sizeForPage reads item width and height from it. The synchronized wrapper covers
     * access from both the prefetch thread and the UI thread.
     */
    Map bitmapCache = Collections.synchronizedMap(new HashMap());

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
			// Without an unlock, and when not opened from the main screen, nothing else runs on
			// focus, because onResume has already started the lock screen.
			windowFocused = hasFocus;
			hasBeenFocused |= hasFocus;
			if(hasFocus) {
				if(!fromMain && !unlocked) return;
				// With a keyboard setting above 0, the hidden dummy view takes focus so that key
				// events reach this activity's onKeyDown.
				if(MainActivity.keyboard > 0) dummyView.requestFocus();

				// On the first focus the tutorial bit is set and saved, and the method returns.
				// The ad, menu layout and startup dialogs then wait for a later focus gain.
				if((MainActivity.guide & 0x400000) == 0) {
					showTutorial();
					MainActivity.guide |= 0x400000;
					MainActivity.savePreferences(this);
					return;
				}

				startAd();
				applyMenuLayout();
				// Focus came before loading finished, so setupRecycler runs the startup actions
				// instead.
				if(content == null || pageAdapter == null) {
					pendingStartupCheck = true;
					return;
				}
				if(fileView != null && content != null) {
					if (isSingleFile()) {
						// The file name follows the current page in single-file mode; otherwise it
						// shows the document's own name.
						synchronized (fileView) {
							fileView.setText(content.getPageName(content.get(getCurrentPosition())));
						}
					} else {
						fileView.setText(content.getName());
					}
				}

				// needsReopen counts as startup already done, so no dialogs open over the reopen
				// help.
				startupDone |= needsReopen;
				runStartupActions();
			} else if(adBanner != null) adBanner.cancelPending();
    }
	void applyMenuLayout() {
		// The low byte of menuButton places the buttons: 1 shows only the top button, 3 only the
		// bottom one, and 2 or 4 hide both. Other values leave the visibility as it is.
		switch(MainActivity.menuButton & 0xFF) {
			case 1:
				menuButton2.setVisibility(View.GONE);
				positionMenuTop();
				break;
			case 3:
				menuButton.setVisibility(View.GONE);
				positionMenuBottom();
				break;
			case 2:
			case 4:
				hideNavButtons();
		}
	}
	private void hideNavButtons() {
		menuButton.setVisibility(View.GONE);
		menuButton2.setVisibility(View.GONE);
	}
	private void runStartupActions() {
		// On the first call at most one dialog is chosen, in this order. A loaded document with
		// errorMode offers the text viewer. Then come the rotation prompt, the rewind prompt, the
		// page-order prompt, the last-file prompt, and finally the evaluation prompt or the
		// unsupported page-mode notice.
		if(!startupDone) {
			if(errorMode && content.isComplete() &&
				!fromLauncher) {
				startupDone = true;
				new MessageDialog(this, getString(ResourceIds.guide),
					getString(ResourceIds.launchastext),
					getString(ResourceIds.textviewer),
					getString(ResourceIds.closefile)
				) {
					@Override
					public void onDismissed() {
						if(neutralClicked) finish();
					}
					@Override
					public void onConfirmed() {
						Intent i = new Intent();
						i.putExtra("file", content.getUri().getPath());
						i.putExtra("force-textviewer", true);
						setResult(RESULT_OK, i);
						finish();
					}
				}.resizeDialog();
			} else if((MainActivity.openFlags & 0x01) > 0 &&
				(MainActivity.openFlags & 0x10) == 0 ||
				(MainActivity.openFlags & 0x10) > 0 &&
					SensorAction.isRecheckDue()) {
				startupDone = true;
				showRotationDialog();
			} else if(rewindPending) {
				rewindPending = false;
				showRewindPrompt();
			} else if(!continuing && !fromNext && (MainActivity.openFlags & 0x04) > 0) {
				startupDone = true;
				if(!errorMode) showPageOrderDialog();
			} else if(pendingLastIndex >= 0) {
				startupDone = true;
				showLastFileDialog();
			} else {
				// The low byte of pageModePref is read as a signed byte, so values below 3,
				// negative ones included, go to the evaluation prompt. Values of 3 or more name
				// their mode in a toast (3 or 4 the crop name, others the merge name), are cleared
				// from the low byte and lead to the page-order dialog.
				byte pref = (byte) MainActivity.pageModePref;
				if(pref == 0 || pref < 3) {
					if(!reloadPending && !MainActivity.evaluationShown)
						startupDone = MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(this);
				} else {
					startupDone = true;
					String fname = getString(pref == 3 || pref == 4 ? ResourceIds.left_right_crop : ResourceIds.pagemerge);
					Toast.makeText(this, getString(ResourceIds.filterlimit2).replace("{0}", fname), Toast.LENGTH_SHORT).show();
					MainActivity.pageModePref &= ~0xff;
					showPageOrderDialog();
				}
			}
			// When any dialog above set startupDone, auto-advance is switched off. When nothing
			// was shown, it stays on and the slideshow starts below.
			if(autoAdvance && startupDone) disableAutoNext();
			startupDone = true;
		}
		// reloadPending is a static flag. Here it is consumed once to reapply the menu layout and
		// refresh the visible items.
		if(reloadPending) {
			reloadPending = false;
			applyMenuLayout();
			refreshVisibleItems();
		}
		// Locking on this serializes the start with resumeSlideshowLater. Nothing starts once
		// tickSlideshow has set slidePaused.
		if(autoAdvance) synchronized(this) {
			if(!slidePaused) {
				captureVisiblePosition();
				startSlideshow();
			}
		}
	}
	void startSlideshow() {
        // The bar is looked up once and reused. Its maximum is the interval in tenths of a second
        // minus one, and restartTimer then sets the deadline.
        if(timerBar == null) timerBar = (ProgressBar) findViewById(ViewIds.timer);
		timerBar.setVisibility(View.VISIBLE);
		timerBar.setMax((MainActivity.applyTheme & 0xFF) * 10 - 1);
		// The start toast shows only when the low byte of showStartEnd is nonzero.
		if((MainActivity.showStartEnd & 0xFF) > 0) {
			Toast.makeText(this, ResourceIds.slide_start, Toast.LENGTH_SHORT).show();
		}
		restartTimer();
	}
	void captureVisiblePosition() {
		slidePosition = layoutManager.findFirstVisibleItemPosition();
	}
	// waits until the window has focus, then starts the slideshow
	void resumeSlideshowLater(int delay) {
		// This blocks the calling thread for the delay and then for up to 30 more checks of 100 ms
		// while the window is unfocused. The slideshow start itself is posted to the UI thread.
		try {
			Thread.sleep(delay);
		} catch(Exception e) {
		}
		int tries = 0;
		// The loop gives up after 30 unfocused checks, about 3 seconds, or as soon as the
		// slideshow is paused, stopped or switched off.
		while(tries < 30 && !slidePaused && !stopped && autoAdvance) {
			if(!windowFocused) {
				try {
					Thread.sleep(100L);
				} catch(Exception e) {
				}
				tries++;
				continue;
			}
			synchronized(this) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						captureVisiblePosition();
						startSlideshow();
					}
				});
			}
			break;
		}
	}
	private void disableAutoNext() {
		// autoAdvance and ImageViewView.autoNextMode are both cleared, so finishWithResult no
		// longer passes autonext 4 back.
		autoAdvance = false;
		ImageViewView.autoNextMode = 0;
		stopSlideshow();
	}
	void stopSlideshow() {
		// The stop toast appears only when a tick has run since the start (slidePaused) and the
		// low byte of showStartEnd is nonzero. Both running flags are then cleared.
		if(timerBar != null) timerBar.setVisibility(View.GONE);
		if(slidePaused) {
			if((MainActivity.showStartEnd & 0xFF) > 0) Toast.makeText(this,
				ResourceIds.slide_stop, Toast.LENGTH_SHORT).show();
		}
		slideshowRunning = false;
		slidePaused = false;
	}

	@Override
	public void onPause() {
		// A running slideshow is switched off before the resume state is written. The recents and
		// settings are saved on every pause.
		super.onPause();
		if(autoAdvance) {
			autoAdvance = false;
			stopSlideshow();
		}
		ImageViewActivity.saveRecentFiles(buildResumeState(), this);
		saveRecents();
		if(reopening) {
			reopening = false;
			// A reopen of content type 11 closes the content here, before the file is opened
			// again.
			if(content.getContentType() == 11) {
				content.close();
			}
		}
		lastInteractionTime = 0L;
		// The screen may sleep again while the activity is paused. onResume adds the flag back
		// when keepScreenOn is set.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	String buildResumeState() {
		// Returns null when there is nothing to save or the file came from the dcim path. After a
		// normal exit the saved page is 0, after a deleting exit it is the last item, and
		// otherwise it is the current position.
		if(content == null || layoutManager == null) return null;
		Intent i = getIntent();
		if(i.getBooleanExtra("dcim", false)) return null;
		int newIndex = 0;
		if(!exitedNormally) {
			newIndex = deleteOnExit ? pageAdapter.getItemCount() - 1 :
					getCurrentPosition();
		}
		return ImageViewView.buildSaveInfo(content, content.get(newIndex), 0, pagingMode, -1, deleteOnExit, keepRecent);
	}
	@Override
	public void onResume() {
		super.onResume();
		// A viewer that is still locked hands over to the lock screen and skips the rest,
		// including the reopen help.
		if(!fromMain && !unlocked) {
			AppUtils.startLockScreen(this);
			return;
		}

		try {
			int ornt = MainActivity.orientation;
			// A non-negative orientation other than 4 is applied as requested. Any other value
			// locks the orientation to the current rotation.
			if(ornt >= 0 && ornt != 0x04) setRequestedOrientation(ornt);
			else AppUtils.lockOrientationByRotation(this);
			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

			if(MainActivity.fullscreenMode == 2)
				rootView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			if(MainActivity.keepScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// With keep-screen-on, the inactivity timer restarts from this resume.
				lastInteractionTime = SystemClock.uptimeMillis();
			} else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// A pending reopen hides the list and shows the reopen help instead.
			if(needsReopen) {
				showReopenHelp();
				recyclerView.setVisibility(View.GONE);
				return;
			}
		} catch(Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads this timestamp to tell a recreation from a fresh open.
		outState.putLong("destroy-temp", System.currentTimeMillis());
		BackupUtil.backup(this, false, false);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
			// Instead of showing a system menu, this starts the same bottom menu screen as
			// showMenu(true) and returns false. onActivityResult handles request code 11.
			lastInteractionTime = SystemClock.uptimeMillis();
			Intent i;
			int flags;
			// A high byte of menuButton equal to 1 or 3 opens FSRecycleImageActivity in menu mode;
			// every other value opens V14MenuActivity.
			if((MainActivity.menuButton & 0xFF00) != (1<<8) &&
				(MainActivity.menuButton & 0xFF00) != (3<<8)) {
				i = new Intent(this, V14MenuActivity.class);
				i.putExtra("layout", LayoutIds.imagemenu_bottom);
				flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
			} else {
				i = new Intent(this, FSRecycleImageActivity.class);
				i.putExtra("menu", Boolean.TRUE);
				i.putExtra("file", AppUtils.uriToPath(content.getUri()));
				flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
			}
			i.setFlags(flags);
			i.putExtra("class", "ImageRecycleViewHorizontal");
			i.putExtra("width", rootView.getWidth());
			startActivityForResult(i, 11);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		lastInteractionTime = SystemClock.uptimeMillis();
		// Volume paging runs only when bit 0x08 of imagePaging is set; otherwise the system
		// handles the key. Volume down moves forward unless bit 0x1000000 is set and 0x40000000 is
		// clear.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if((MainActivity.imagePaging & 0x08) == 0)
				return super.onKeyDown(keyCode, event);
			// With bit 0x2000000 set, presses closer than 400 ms to the previous handled press are
			// ignored. Setting -1 first means a press handled in between cannot pass the >= 0
			// check. Without the bit, every press moves.
			int dflow = MainActivity.textPaging;
			if((dflow & 0x2000000) != 0) {
			if(lastVolumeKeyTime >= 0L && (SystemClock.uptimeMillis() - lastVolumeKeyTime) > 400L) {
				lastVolumeKeyTime = -1L;
				int flow = MainActivity.textPaging;
				if((flow & 0x40000000) != 0 || (flow & 0x1000000) == 0) moveNext();
				else movePrevious();
				lastVolumeKeyTime = SystemClock.uptimeMillis();
			}
			} else {
				if((dflow & 0x40000000) != 0 || (dflow & 0x1000000) == 0) moveNext();
				else movePrevious();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume up is the mirror of volume down. It moves forward when bit 0x1000000 is set,
			// and bit 0x40000000 makes both keys move forward.
			if((MainActivity.imagePaging & 0x08) == 0)
				return super.onKeyDown(keyCode, event);
			int dflow = MainActivity.textPaging;
			if((dflow & 0x2000000) != 0) {
			if(lastVolumeKeyTime >= 0L && (SystemClock.uptimeMillis() - lastVolumeKeyTime) > 400L) {
				lastVolumeKeyTime = -1L;
				int flow = MainActivity.textPaging;
				if((flow & 0x40000000) != 0 || (flow & 0x1000000) != 0) moveNext();
				else movePrevious();
				lastVolumeKeyTime = SystemClock.uptimeMillis();
			}
			} else {
				if((dflow & 0x40000000) != 0 || (dflow & 0x1000000) != 0) moveNext();
				else movePrevious();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first turns off auto-advance. When the last page is visible it goes through
			// closeFile. Otherwise it finishes with a closed result.
			if(content == null) return super.onKeyDown(keyCode, event);
			if(autoAdvance) { disableAutoNext(); return true; }
			if(!errorMode && (layoutManager != null &&
				layoutManager.findLastVisibleItemPosition() ==
					mapIndex(content.size() - 1, ImageViewView.toSplitIndex(pagingMode)))) {
				closeFile(true, null);
				return true;
			}
			Intent i = new Intent();
			i.putExtra("closed", true);
			setResult(RESULT_OK, i);
			finish();
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			// The headset button only toggles the slideshow while auto-advance is on; otherwise it
			// falls through to the system.
			if(autoAdvance) {
				toggleSlideshow();
				return true;
			}
		} else {
			// AppUtils.handleKeyboardNotice may consume the key first. With a keyboard setting
			// above 0, arrows and page keys turn pages.
			if(AppUtils.handleKeyboardNotice(this, event, ResourceIds.keyboarddesc_viewer)) return true;
			if(MainActivity.keyboard > 0) {
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP ||
					keyCode == KeyEvent.KEYCODE_PAGE_UP) {
					movePrevious();
					return true;
				} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
					keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
					moveNext();
					return true;
				}
			}

			// Tab is always consumed, and with Ctrl it opens the menu. Ctrl+N and Ctrl+P first
			// give PathUtil.consumeShortcut a chance, then toggle the slideshow or turn a page.
			if(keyCode == KeyEvent.KEYCODE_TAB) {
				if(event.isCtrlPressed()) showOpt(null);
				return true;
			} else if(event.isCtrlPressed()) {
				 if(keyCode == KeyEvent.KEYCODE_N) {
					if(PathUtil.consumeShortcut(this)) return true;
					if(autoAdvance) {
						toggleSlideshow();
						return true;
					}
					moveNext();
					return true;
				} else if(keyCode == KeyEvent.KEYCODE_P) {
                    if(PathUtil.consumeShortcut(this)) return true;
					if(autoAdvance) {
						toggleSlideshow();
						return true;
					}
					movePrevious();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void startAd() {
		// Pending work on the previous banner is cancelled before a new one is requested. With ads
		// disabled, AdBanner.noop is called instead.
		if(adBanner != null) adBanner.cancelPending();
		if(MainActivity.adMode <= 0) {
			adBanner = my.adbanner.AdBanner.getInstanceForWidth(adContainer, this, adHeight);
			adBanner.refreshAndRun();
		} else my.adbanner.AdBanner.noop(this);
	}

	synchronized void prefetchUpTo(final int pos) {
		// This is synchronized, and a position at or below the highest one already requested
		// returns at once. The actual loading runs in the background.
		if(pos <= maxPrefetched) return;

		AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					// lastCached is read before maxPrefetched is raised, so the walk goes down
					// from pos minus one and stops at the old maximum or at the first failed load.
					// Example: old maximum 3 and pos 6 visit positions 5, 4 and 3.
					int lastCached = maxPrefetched;
					maxPrefetched = pos;
					int newPos = pos;
					do {
						newPos = cacheBitmapAt(newPos);
					} while(newPos > lastCached);
				}
			}, this);
	}
	int mapIndex(int original, int part) {
		// This is the identity mapping. With one item per page the part never moves the position.
		return original;
	}
	void finishWithResult(Uri uri, boolean delete) {
		// A deleting close marks deleteOnExit, which makes buildResumeState save the last item and
		// onDestroy delete the local file. Any other close marks exitedNormally, which saves page
		// 0.
		if(delete) deleteOnExit = true;
		else exitedNormally = true;
		Intent i = new Intent();
		i.putExtra("file", uri.getPath());
		i.putExtra("viewer", "image");
		// For archives the result also carries the name of the last page. An autonext mode of 4 is
		// passed back so the caller can continue the slideshow.
		if(content.getKind() == 1) {
			PageIndex bi = content.get(content.size() - 1);
			i.putExtra("lastfile", content.getPageName(bi));
		}
		if(ImageViewView.autoNextMode == 0x04) i.putExtra("autonext", 4);
		i.putExtra("closed", true);
		setResult(RESULT_OK, i);
		finish();
	}
	// ----- public click handlers -----

	public void goRslv(View view) {
		// Opens the preference popup named by the extra, passing the same class and width extras
		// as the other settings screens.
		Intent i = new Intent(this, PrefActivity.class);
		i.putExtra("popup", "dorvitra_reslvl");
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", rootView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	public void reopenMe(View view) {
		// For archives the reopen asks for force-last, which makes initContent use the opened
		// position directly. reopening makes onPause close content of type 11.
		Intent i = new Intent();
		i.putExtra("file", content.getUri().getPath());
		if(content.getKind() == 1) i.putExtra("force-last", true);
		setResult(RESULT_OK, i);
		reopening = true;
		finish();
	}

    public void showOpt(View view) {
		// Opens the full menu layout. showOpt2 below opens the bottom variant.
		lastInteractionTime = SystemClock.uptimeMillis();
        showMenu(false);
    }

    public void showOpt2(View view) {
		lastInteractionTime = SystemClock.uptimeMillis();
        showMenu(true);
    }
	public void showMore(View view) {
		showMoreActions();
	}
	// ----- dialogs -----

	void showRewindPrompt() {
		// The prompt needs bit 0x100 of openFlags and at least two pages. Otherwise startupDone
		// stays as it was.
		if((MainActivity.openFlags & 0x100) == 0) return;
		if(content.size() < 2) return;
		startupDone = true;
		new MessageDialog(this,
			getString(ResourceIds.guide),
			getString(ResourceIds.rewindclosed),
			getString(ResourceIds.rewindall),
			false, true, true, null, false
		) {
			@Override
			public void onDismissed() {
				// Unless isShowAgainUnchecked() is true, either answer clears bit 0x100 and saves,
				// so the prompt is not shown again. Confirming jumps to position 0 on the side
				// that pageModePref implies.
				if(neutralClicked && !isShowAgainUnchecked()) {
					MainActivity.openFlags &= ~0x100;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
			}
			@Override
			public void onConfirmed() {
				if(!isShowAgainUnchecked()) {
					MainActivity.openFlags &= ~0x100;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
				setSelection(0, ImageViewView.toSideIndex((byte) MainActivity.pageModePref));
			}
		}.resizeDialog();
	}
	void showLastFileDialog() {
		// With no pending index the last page is offered. The index is reset before the dialog
		// opens, so the question is asked once.
		final int position = pendingLastIndex < 0 ?
			content.size() - 1 :
			pendingLastIndex;
		pendingLastIndex = -1;
		String title = getString(ResourceIds.lastfile2);
		String closed = content.getPageName(content.get(position));
		String msg = getString(ResourceIds.showreopen).replace("{0}", closed);
		String btn = getString(ResourceIds.movelast);
		String noBtn = getString(ResourceIds.noo);
		MessageDialog d = new MessageDialog(this, title, msg, btn,
                false,  true, !fromLauncher, noBtn, false) {
			@Override
			public void onDismissed() {
				if(!isShowAgainUnchecked()) {
					// Unless isShowAgainUnchecked() is true, dismissing clears 0x20 and sets 0x80,
					// so later opens start at the stored p.sIdx. Confirming clears 0x20 and sets
					// 0x40 instead.
					MainActivity.openFlags = MainActivity.openFlags & ~0x20 | 0x80;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
			}
			@Override
			public void onConfirmed() {
				if(!isShowAgainUnchecked()) {
					MainActivity.openFlags = MainActivity.openFlags & ~0x20 | 0x40;
					MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				}
				setSelection(position, pendingOffset);
			}
		};
		d.onReady();
		d.resizeDialog();
	}

	void showRotationDialog() {
		// Both the option callback and the dismissal save the show-again bit. They then continue
		// the chain runStartupActions would have taken next: page order, then the last-file
		// prompt, then the evaluation prompt.
		new SensorAction(this) {
			@Override
			public void onDismissed() {
				// Bit 0x10 mirrors the show-again box. With 0x10 set, runStartupActions shows this
				// dialog again only when SensorAction.isRecheckDue() is true.
				MainActivity.openFlags = isShowAgain() ? MainActivity.openFlags | 0x10 :
										MainActivity.openFlags & ~0x10;
				MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				if(!continuing && !fromNext && (MainActivity.openFlags & 0x04) > 0) {
						showPageOrderDialog();
				} else if(pendingLastIndex >= 0) {
					showLastFileDialog();
				} else if(!MainActivity.evaluationShown) {
					MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(ImageRecycleViewHorizontal.this);
				}
			}
			@Override
			public void selectOption(int index) {
				super.selectOption(index);
				MainActivity.openFlags = isShowAgain() ? MainActivity.openFlags | 0x10 :
										MainActivity.openFlags & ~0x10;
				MainActivity.savePreferences(ImageRecycleViewHorizontal.this);
				if(!continuing && !fromNext && (MainActivity.openFlags & 0x04) > 0) {
						showPageOrderDialog();
				} else if(pendingLastIndex >= 0) {
					showLastFileDialog();
				} else if(!MainActivity.evaluationShown) {
					MainActivity.evaluationShown = AppUtils.showEvaluationIfDue(ImageRecycleViewHorizontal.this);
				}
			}
		}.showDialog();
	}

	void showPageOrderDialog() {
		// The dialog lists left-to-right first, so choice index = mode - 1 and the selection maps
		// back with + 1.
		int curChoice = 0;
		if(pagingMode == 2 || pagingMode == 1) {
			curChoice = pagingMode - 1;
		}
		new ListMenuDialog(this, getString(ResourceIds.pageorder2), new String[] { getString(ResourceIds.left_right), getString(ResourceIds.right_left) }, curChoice) {
			@Override
			public void onItemSelected() {
				changePagingMode(pagingMode, selectedIndex + 1);
			}
		}.show();
	}

	private void changePagingMode(int lastMode, int newMode) {
		// The XOR is true only when switching into or out of right-to-left. Only then is the
		// layout reversed, the adapter rebuilt so that new holders get the margins for the new
		// direction, and the first child's position restored. Example: from mode 1 to mode 2 at
		// position 7, the list flips and reopens at 7.
		if(lastMode == 2 ^
			newMode == 2) {
			int newIndex = firstVisiblePosition();
			String msg;
			if(newMode == 2) {
				layoutManager.setReverseLayout(true);
				msg = getString(ResourceIds.pagingchanged).replace("{0}", getString(ResourceIds.right_left));
			} else {
				layoutManager.setReverseLayout(false);
				msg = getString(ResourceIds.pagingchanged).replace("{0}", getString(ResourceIds.left_right));
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			pageAdapter = new PageAdapter();
			recyclerView.setAdapter(pageAdapter);
			layoutManager.scrollToPositionWithOffset(newIndex, 0);
		}
		pagingMode = newMode;
		// The mode is stored in the low byte of pageModePref, keeping the other bits.
		MainActivity.pageModePref = (MainActivity.pageModePref & ~0xff) | (newMode & 0xff);
		MainActivity.savePreferences(this);
	}

	void closeFile(final boolean useBack, final Runnable deleteCallback) {
		// The guard stops a second close from stacking dialogs, and the dialog callbacks clear it.
		// A negative closeButtonAction closes without a dialog: -2 finishes normally, and any
		// other negative value finishes with deletion.
		if(closingInProgress) return;
		closingInProgress = true;
		final Uri uri = content.getUri();
		if(MainActivity.closeButtonAction < 0) {
			if(useBack) {
				if(MainActivity.closeButtonAction == -2) finishWithResult(uri, false);
				else finishWithResult(uri, true);
			}
			return;
		}
		final String src = uri.getPath();
		final File f = new File(src);
		final boolean image = AppUtils.isImageFileName(content.getName());
		// A local file that is not an image, or any local file when the action is 2, gets the
		// delete dialog when the action is positive and no callback was given.
		if("file".equalsIgnoreCase(uri.getScheme()) &&
			(!image || MainActivity.closeButtonAction == 2) &&
			MainActivity.closeButtonAction > 0 && deleteCallback == null) {
			new DeleteCallback(this, this, f, true, uri, f, image).applyDialogSize();
		} else if(deleteCallback != null) {
			// shouldPause is captured before the slideshow is stopped at the end of this method,
			// so choosing continue restarts it after the callback runs.
			final boolean shouldPause = autoAdvance;
			MessageDialog d = new MessageDialog(this,
				getString(ResourceIds.fileclose),
				getString(ResourceIds.islast3),
				getString(ResourceIds.closefile),
				false, true, false, getString(ResourceIds.continue2), true) {
				@Override
				public void onConfirmed() {
					finishWithResult(uri, false);
					closingInProgress = false;
				}
				@Override
				public void onDismissed() {
					if(neutralClicked) {
						deleteCallback.run();
						if(shouldPause) {
							autoAdvance = true;
							startSlideshow();
						}
					}
					closingInProgress = false;
				}
			};
			d.onReady();
			d.resizeDialog();
		} else {
			int confirm, neutral;
			if(MainActivity.keyboard > 0) {
				confirm = ResourceIds.closefile2;
				neutral = ResourceIds.setup2;
			} else {
				confirm = ResourceIds.closefile;
				neutral = ResourceIds.setup;
			}
			new MessageDialog(this,
				getString(ResourceIds.fileclose),
				getString(ResourceIds.islast),
				getString(confirm),
				false, true, false, getString(neutral), true) {
				@Override
				public void onConfirmed() {
					finishWithResult(uri, true);
					closingInProgress = false;
				}
				@Override
				public void onDismissed() {
					if(neutralClicked) FileActionDialog.showOptionsDialog(ImageRecycleViewHorizontal.this, image);
					closingInProgress = false;
				}
			}.resizeDialog();
		}
		// Whichever dialog opened, a running slideshow is stopped behind it.
		if(autoAdvance) {
			autoAdvance = false;
			stopSlideshow();
		}
	}

	void openEntryPicker() {
		// Only archive or PDF names can hold positions. Exactly one visible page is bookmarked
		// directly, and several visible pages are offered in a list first.
		if(!AppUtils.isArchiveOrPdf(AppUtils.getFileExtension(instance.content.getName()))) {
			new MessageDialog(this, getString(ResourceIds.info),
				getString(ResourceIds.notzip),
				false, false).resizeDialog();
		} else {
			final String[] entries = getPageNames();
			if(entries.length == 1) {
				openPosition(entries[0]);
			} else if(entries.length > 1) {
				String[] labels = new String[entries.length];
				for(int i = 0; i < entries.length; i++) {
					labels[i] = FSImageActivity.formatBookmarkLabel(this, entries[i], 1);
				}
				new ListMenuDialog(this, getString(ResourceIds.addbookmark3), labels, 0) {
					@Override
					public void onItemSelected() {
						openPosition(entries[selectedIndex]);
					}
				}.show();
			}
		}
	}

	private void openPosition(String entry) {
		// Entry text is a position with an optional :part suffix. For example, 7:1 bookmarks
		// position 7 part 1, and a plain 7 uses part 0.
		String[] entryInfo = entry.split(":");
		int pageNo = Integer.parseInt(entryInfo[0]);
		int part = entryInfo.length > 1 ? Integer.parseInt(entryInfo[1]) : 0;
		Uri name = content.getUri();
		PageIndex innerName = content.get(pageNo);
		String displayName = content.getPageName(innerName);
		ImageViewView.addBookmark(this, name, displayName, pageNo, part, null);
	}

	void showErrorMessage(ItemViewHolder holder, int resId, int highlight) {
		// The highlight covers only the extra text after the blank line. Example: a message of 10
		// characters including its newline and name, followed by a 5-character extra, is colored
		// from 12 to 17.
		holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
		String msg = getString(resId) + "\n";
		String name = content.getPageName(content.get(holder.getAdapterPosition()));
		if(name != null) msg += name;
		if(highlight != 0) {
			String extra = getString(highlight);
			SpannableStringBuilder text = new SpannableStringBuilder(msg + "\n\n" + extra);
			text.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), msg.length() + 2, msg.length() + extra.length() + 2,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.subtitle.setText(text);
		} else {
			holder.subtitle.setText(msg);
		}
	}

	void showLowMemory(ItemViewHolder holder) {
		holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
		String msg = getString(ResourceIds.toolowmem);
		String name = content.getPageName(content.get(holder.getAdapterPosition()));
		msg += "\n" + name;
		String extras = getString(ResourceIds.image_error);
		String support = getString(ResourceIds.rslv_path);
		String support2 = getString(ResourceIds.caching_path);
		SpannableStringBuilder text = new SpannableStringBuilder(msg + "\n\n" + extras + "\n" + support + "\n" + support2);
		// The span starts after the blank line and runs to the end of the text. Its end adds the
		// three extra texts and the two separating newlines to the start.
		text.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()),
			msg.length() + 2, msg.length() + extras.length() + support.length() + support2.length() + 4,
			Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.subtitle.setText(text);
	}

	void showLongImageError(ItemViewHolder holder) {
		holder.icon.setBackgroundColor(AppUtils.getBackgroundColor());
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
		String msg = getString(ResourceIds.longimage6);
		String name = content.getPageName(content.get(holder.getAdapterPosition()));
		msg += "\n" + name;
		String extra = getString(ResourceIds.longimage8);
		SpannableStringBuilder text = new SpannableStringBuilder(msg + "\n\n" + extra);
		text.setSpan(new ForegroundColorSpan(AppUtils.getHighlightColor()), msg.length() + 2, msg.length() + extra.length() + 2,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.subtitle.setText(text);
	}

	private void showMenu(boolean floating) {
		// floating picks the bottom menu layout. Both menu screens return through onActivityResult
		// with request code 11.
		Intent i;
		int flags;
		if((MainActivity.menuButton & 0xFF00) != (1<<8) &&
			(MainActivity.menuButton & 0xFF00) != (3<<8)) {
			i = new Intent(this, V14MenuActivity.class);
			i.putExtra("layout", floating ? LayoutIds.imagemenu_bottom : LayoutIds.imagemenu);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			i = new Intent(this, FSRecycleImageActivity.class);
			i.putExtra("menu", Boolean.TRUE);
			i.putExtra("file", AppUtils.uriToPath(content.getUri()));
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		i.setFlags(flags);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("width", rootView.getWidth());
		startActivityForResult(i, 11);
	}
	void openCropper() {
		// The cropper receives the current position, the paging direction and part 0.
		int current = getCurrentPosition();
		Intent i = new Intent(this, CropImageActivity.class);
		i.putExtra("class", "ImageRecycleViewHorizontal");
		i.putExtra("way", pagingMode);
		i.putExtra("pos", current);
		i.putExtra("part", 0);
		i.putExtra("width", rootView.getWidth());
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}
	void bookmarkPage(final int position) {
		// Only archive or PDF files can hold bookmarks, and a position past the end shows a
		// no-content toast.
		String extension = AppUtils.getFileExtension(content.getName());
		if(!AppUtils.isArchiveExtension(extension) &&
		   !extension.equals("pdf")) {
			new MessageDialog(this,
				getString(ResourceIds.info), getString(ResourceIds.notzip),
				false, false).resizeDialog();
			return;
		} else if(position >= content.size()) {
			Toast.makeText(this, getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		String name = content.getPageName(content.get(position));
		final String msg =
			getString(ResourceIds.addbookmark) +
				"\n\n" + getString(ResourceIds.lineno) + " " +
				AppUtils.getOrdinalLabel(this, position + 1) +
				"\n" + getString(ResourceIds.file) + " " + name;
		final String prefKey = "bm-img-" +
			content.getUri().getPath();
		final SharedPreferences sp = getSharedPreferences(
			"guelga-pref", MODE_PRIVATE);
		final String str = sp.getString(prefKey, null);
		RenameDialog d = new RenameDialog(this, getString(ResourceIds.bookmark), AppUtils.formatDoubleNewline(msg), null) {
			@Override
			public void onNameConfirmed(String newName) {
				String newStr;
				String entryLine;
				// Example: position 4 named cover stores cover,5:0, and an empty name stores ,5:0.
				// Existing tab-separated entries are merged by AppUtils.updateRecentList.
				if(newName == null || newName.length() == 0) entryLine =
					"," + (position + 1) + ":0";
				else entryLine = newName + "," + (position+1) + ":0";

				if(str != null) newStr = AppUtils.updateRecentList(
					str.split("\t"), entryLine, true);
				else newStr = entryLine;

				SharedPreferences.Editor e = sp.edit();
				e.putString(prefKey, newStr);
				e.apply();
				Toast.makeText(ImageRecycleViewHorizontal.this, ResourceIds.bookmarkadded, Toast.LENGTH_SHORT).show();
			}
		};
		d.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView errorView, String newName) {
				// When nothing is stored yet, any name passes. Otherwise names with a space are
				// rejected, and so is a name equal to the text before the first comma of a stored
				// entry.
				if(str == null || newName == null) return true;
				String msg;
				if(newName.indexOf(' ') >= 0) {
					msg = getString(ResourceIds.invalidname5);
				} else {
					String[] entries = str.split("\t");
					for(int i = 0; i < entries.length; i++) {
						String line = entries[i].substring(0, entries[i].indexOf(','));
						if(newName.equals(line)) {
							msg = getString(ResourceIds.invalidname2);
							errorView.setText(msg);
							return false;
						}
					}
					return true;
				}
				errorView.setText(msg);
				return false;
			}
		});
		d.resizeDialog();
	}

	/**
	 * Binds one content page per item and sizes each ImageView to the viewport. The first page's
	 * bitmap loads synchronously and later ones through LoadBitmapTask. Recycled holders hand
	 * their bitmaps back to BitmapDocument.
	 */
	public class PageAdapter extends RecyclerView.Adapter {
		final ImageRecycleViewHorizontal activity = ImageRecycleViewHorizontal.this;
		/**
		 * leftMarginPx is the 3 dp gap used by right-to-left items. cachedWidth stays 0 until a
		 * first page binds successfully, and bindPage then switches to the asynchronous path.
		 */
		int leftMarginPx, cachedWidth;

		LayoutInflater inflate;

		PageAdapter() {
			inflate = getLayoutInflater();
			leftMarginPx = AppUtils.dpToPx(ImageRecycleViewHorizontal.this, 3.0F);
		}

		@Override
		public int getItemCount() {
			// Modes 3 and 4 count two items per page; other modes count one.
			return pagingMode != 3 && pagingMode != 4 ?
				content.size() : content.size() * 2;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
			final RelativeLayout root = (RelativeLayout) inflate.inflate(LayoutIds.imagerecycleview2, parent, false);
			final ImageView thumb = (ImageView) root.findViewById(ViewIds.img);
			// In right-to-left mode the gap moves to the left side of each item.
			if(pagingMode == 2) {
				ViewGroup.MarginLayoutParams p = (RecyclerView.LayoutParams) root.getLayoutParams();
				p.leftMargin = leftMarginPx;
				p.rightMargin = 0;
				root.setLayoutParams(p);
			}
			thumb.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The position is read from the holder when the press happens, because
					// RecyclerView reuses holders for other positions.
					ItemViewHolder holder = (ItemViewHolder) recyclerView.getChildViewHolder(root);
					if(holder == null) return false;
					int i = holder.getLayoutPosition();
					Drawable thumbDrawable = thumb.getDrawable();
					boolean bitmapLoaded = thumbDrawable instanceof BitmapDrawable
						&& ((BitmapDrawable) thumbDrawable).getBitmap() != null;
					// longPressAction selects the result. 3 bookmarks the page, but only once its
					// bitmap is loaded. 0x20 opens the item menu, 0x05 stops auto-advance and
					// opens the slideshow dialog, and 0x100 only shows a hint. 4, 1 and 2 show a
					// limitation notice that links to the long-press setting. Other values do
					// nothing.
					int longClickMode = MainActivity.longPressAction;
					if(longClickMode == 0x03) {
						if(!bitmapLoaded) return false;
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						bookmarkPage(i);
					} else if(longClickMode == 0x20) {
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						showItemActions(i);
					} else if(longClickMode == 0x05) {
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						if(autoAdvance) { autoAdvance = false; stopSlideshow(); }
						new SlideshowDialog(ImageRecycleViewHorizontal.this, false, true, ResourceIds.slide_desc2,
							pageNumberString(i)).sizeDialog();
					} else if(longClickMode == 0x100) {
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						Toast.makeText(ImageRecycleViewHorizontal.this, ResourceIds.fastskip_desc2, Toast.LENGTH_SHORT).show();
					} else if(longClickMode == 0x04) {
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						String modeStr = getString(ResourceIds.arrowsetting);
						new MessageDialog(ImageRecycleViewHorizontal.this,
							getString(ResourceIds.longclick),
							getString(ResourceIds.filterlimit2).replace("{0}", modeStr),
							getString(ResourceIds.showsetting)) {
							@Override
							public void onConfirmed() {
								Intent i = new Intent(ImageRecycleViewHorizontal.this, PrefActivity.class);
								i.putExtra("popup", "dorvitra_longclickm");
								i.putExtra("class", "ImageRecycleViewHorizontal");
								i.putExtra("width", rootView.getWidth());
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(i);
							}
						}.resizeDialog();
					} else if(longClickMode == 0x01 || longClickMode == 0x02) {
						AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
						String modeStr = getString(ResourceIds.showmag_title);
						new MessageDialog(ImageRecycleViewHorizontal.this,
							getString(ResourceIds.longclick),
							getString(ResourceIds.filterlimit2).replace("{0}", modeStr),
							getString(ResourceIds.showsetting)) {
							@Override
							public void onConfirmed() {
								Intent i = new Intent(ImageRecycleViewHorizontal.this, PrefActivity.class);
								i.putExtra("popup", "dorvitra_longclickm");
								i.putExtra("class", "ImageRecycleViewHorizontal");
								i.putExtra("width", rootView.getWidth());
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								startActivity(i);
							}
						}.resizeDialog();
					} else return false;
					return false;
				}
			});
			return new ItemViewHolder(root, thumb, (TextView) root.findViewById(ViewIds.page), (TextView) root.findViewById(ViewIds.desc));
		}

		public void releaseHolder(ItemViewHolder holder) {
				// The bitmap goes back to BitmapDocument along with the content kind, and the view
				// drops its reference so the holder can be reused.
				super.onViewRecycled(holder);
				Drawable d = holder.icon.getDrawable();
				if(d instanceof BitmapDrawable) {
					BitmapDocument.releaseBitmap(((BitmapDrawable) d).getBitmap(), content.getKind());
					holder.icon.setImageBitmap(null);
				}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			releaseHolder((ItemViewHolder) holder);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			bindPageLabel((ItemViewHolder) holder);
		}
		public void bindPageLabel(ItemViewHolder holder) {
			// The title follows the same statusBar rule as refreshVisibleItems, applied each time
			// a holder is attached to the window.
			super.onViewAttachedToWindow(holder);
			int row = MainActivity.statusBar;
			if((row & 0xFF) != 0 && (row & 0xFF00) == 0) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setTextColor(AppUtils.invertColorBrightness(MainActivity.backgroundColor));
				setPageText(holder.getLayoutPosition(), 0, holder.title, true);
				holder.subtitle.setTextColor(AppUtils.invertColorBrightness(AppUtils.getBackgroundColor()));
			} else {
				holder.title.setVisibility(View.GONE);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindPage((ItemViewHolder) holder, position);
		}
		void sizeImage(ImageView img) {
			ViewGroup.LayoutParams p =
				img.getLayoutParams();
			// The image fills the viewport except for the title row.
			p.height = viewportHeight - labelHeight;
			p.width = viewportWidth;
			img.setLayoutParams(p);
		}
		int sizeForPage(ImageView img, int position) {
			ViewGroup.LayoutParams p =
				img.getLayoutParams();
			// The width comes from BitmapDocument.fitWidth using the cached item's size. A result
			// of 0 makes the view as wide as the viewport, and so does having no cached item. The
			// returned value is the fitted width, or viewportWidth when nothing was cached.
			ContentSource.ImageItem item = (ContentSource.ImageItem)
				bitmapCache.get(position);
			int result = viewportWidth;
			p.height = viewportHeight - labelHeight;
			if(item != null &&
				 (result = BitmapDocument.fitWidth(
						item.width, item.height,
						result,
						viewportHeight,
						pagingMode,
						labelHeight)) == 0) p.width = viewportWidth;
				else p.width = result;
			img.setLayoutParams(p);
			return result;
		}

		void loadThumbnailAsync(ItemViewHolder holder, int position, boolean asHalf) {
			new LoadBitmapTask(this, position, holder).execute(new Integer[]{Integer.valueOf(0)});
		}
		public void bindPage(final ItemViewHolder holder, final int position) {
			// The viewport size is taken from the RecyclerView on the first bind, when it has been
			// laid out.
			if(viewportWidth == 0) {
				viewportWidth = recyclerView.getWidth();
				viewportHeight = recyclerView.getHeight();
			}

			// In error mode every item shows the no-image message with no bitmap and no
			// background.
			if(errorMode) {
				sizeForPage(holder.icon, -1);
				holder.icon.setImageBitmap(null);
				holder.icon.setBackgroundColor(0);
				showErrorMessage(holder, ResourceIds.noimage, 0);
				return;
			}

			holder.subtitle.setVisibility(View.GONE);
			holder.icon.setBackgroundColor(0);

			// Until one page has bound successfully, pages load synchronously on this thread. Once
			// cachedWidth is set, pages are sized from the cache and their bitmaps load through
			// LoadBitmapTask.
			if(cachedWidth == 0) {
				ContentSource.ImageItem item =
					content.loadRegion(
						content.get(position),
						viewportWidth,
						viewportHeight,
						0);
				if(item != null && item.bitmap != null) {
					if(isWithinBitmapLimit(item.bitmap)) {
						applyColorFilter(holder.icon, item.bitmap);
						// The bitmap reference is removed from the item after it is handed to the
						// view, so bitmapCache keeps only the sizes that sizeForPage needs.
						item.bitmap = null;
						bitmapCache.put(position, item);
						int width = sizeForPage(holder.icon, position);
						prefetchUpTo(position);
						cachedWidth = width;
					} else {
						holder.icon.setImageBitmap(null);
						sizeImage(holder.icon);
						showLongImageError(holder);
					}
				} else if(item != null) {
					holder.icon.setImageBitmap(null);
					sizeForPage(holder.icon, position);
					// The item state selects the message. 2 means an invalid image, 3 a too-long
					// image, 5 low memory, 6 a library error, 8 a long file name, 9 an animated
					// WebP error, and 7 a page still downloading.
					if(item.state == 2)
						showErrorMessage(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
					else if(item.state == 3)
						showLongImageError(holder);
					else if(item.state == 5)
						showLowMemory(holder);
					else if(item.state == 6)
					    showErrorMessage(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
					else if(item.state == 8)
						showErrorMessage(holder, ResourceIds.filenamelong, ResourceIds.changenameshort);
					else if(item.state == 9)
						showErrorMessage(holder, ResourceIds.webpani_err, ResourceIds.webpani_err2);
					else if(item.state == 7) {
						// State 7 exists for archive content, which is cast here. The page reloads
						// once the scheduled section runs.
						ArchiveImageSource archive =
							(ArchiveImageSource) content;
						Runnable section = new Runnable() {
							@Override
							public void run() {
								// The reload happens only if the holder still shows this position
								// and is attached, because the holder may have been reused while
								// the download ran.
								if(position == holder.getAdapterPosition() && holder.icon.isAttachedToWindow()) {
									holder.subtitle.setVisibility(View.GONE);
									loadThumbnailAsync(holder, position, false);
								}
							}
						};
						archive.schedule(position, section);
						showErrorMessage(holder, ResourceIds.downloading2, ResourceIds.showafterdone);
					} else if(!"pdf".equals(AppUtils.getFileExtension(content.getName())) ||
								   !PdfDocument.accessDenied)
						showErrorMessage(holder, ResourceIds.invalidimage6, 0);
					else
						showErrorMessage(holder, ResourceIds.pdfliberror, ResourceIds.pdfliberror2);
				} else {
					holder.icon.setImageBitmap(null);
					sizeForPage(holder.icon, position);
					showErrorMessage(holder, ResourceIds.invalidimage4, ResourceIds.image_error4);
				}
			} else {
				sizeForPage(holder.icon, position);
				holder.icon.setImageBitmap(null);
				loadThumbnailAsync(holder, position, false);
			}
		}
	}

	static boolean isWithinBitmapLimit(Bitmap bitmap) {
		// A limit of 0 or below means no limit. Example: a 5000 x 300 bitmap with a limit of 4096
		// fails the check, because its larger side is 5000.
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		int bitmapMax = ImageViewView.getBitmapMax();
		return bitmapMax <= 0 || max <= bitmapMax;
	}

	void showTutorial() {
		// The help screen opens only in portrait. It receives the root size and the
		// horizontal-scroll help image.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Intent i = new Intent(this, HelpActivity.class);
			i.putExtra("w", rootView.getWidth());
			i.putExtra("h", rootView.getHeight());
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("width", rootView.getWidth());
			i.putExtra("src", DrawableIds.help_imagescroll_horizontal);
			startActivity(i);
		}
	}

	void applyColorFilter(ImageView icon, Bitmap bitmap) {
		// The low byte of invert selects the filter. 1 uses ImageViewView.invertMatrixArray, 2 is
		// grayscale, 3 overlays a translucent black, and 4 darkens with it. 7 is grayscale
		// followed by a warm scale, and any other value clears the filter.
		int customFilter = MainActivity.invert & 0xFF;
		icon.setImageBitmap(bitmap);
		if(bitmap != null) {
			if(customFilter == 0x01) {
				if(this.customFilter == null) this.customFilter = new ColorMatrixColorFilter(ImageViewView.invertMatrixArray);
				icon.getDrawable().setColorFilter(this.customFilter);
			} else if(customFilter == 0x02) {
				if(this.grayFilter == null) {
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0.0F);
					this.grayFilter = new ColorMatrixColorFilter(cm);
				}
				icon.getDrawable().setColorFilter(this.grayFilter);
			} else if(customFilter == 0x03) {
				if(overlayFilter == null) overlayFilter = new PorterDuffColorFilter(0x6F000000, PorterDuff.Mode.OVERLAY);
				icon.getDrawable().setColorFilter(overlayFilter);
			} else if(customFilter == 0x04) {
				if(darkenFilter == null) darkenFilter = new PorterDuffColorFilter(0x6F000000, PorterDuff.Mode.DARKEN);
				icon.getDrawable().setColorFilter(darkenFilter);
			} else if(customFilter == 0x07) {
				if(grayWarmFilter == null) {
					// first process gray
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0.0F);
					// apply warm
					ColorMatrix cmWarm = new ColorMatrix();
					// The warm step keeps red and scales green by 0.95 and blue by 0.82.
					// setConcat(cmWarm, cm) applies the gray matrix first and the warm scale after
					// it.
					cmWarm.setScale(1.0F, 0.95F, 0.82F, 1.0F);
					cm.setConcat(cmWarm, cm);
					this.grayWarmFilter = new ColorMatrixColorFilter(cm);
				}
				icon.getDrawable().setColorFilter(grayWarmFilter);
			} else {
				icon.getDrawable().setColorFilter(null);
			}
		} else {
			icon.getDrawable().setColorFilter(null);
		}
	}

	// ----- layout manager -----

	public class LinearLayoutManagerWithSmoothScroller extends androidx.recyclerview.widget.LinearLayoutManager {

		/**
		 * One smooth scroller is created per manager and reused for every smoothScrollToPosition
		 * call.
		 */
		public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
			smoothScroller = new SmoothScroller(context);
		}
		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}

		private class SmoothScroller extends androidx.recyclerview.widget.LinearSmoothScroller {

			public SmoothScroller(Context context) {
				super(context);
			}

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
					return LinearLayoutManagerWithSmoothScroller.this
										 .computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected int getVerticalSnapPreference() {
				// Both axes snap to the start, so a smooth scroll ends with the target page's
				// leading edge aligned to the list edge.
				return SNAP_TO_START;
			}
			@Override
			protected int getHorizontalSnapPreference() {
				return SNAP_TO_START;
			}
		}

		RecyclerView.SmoothScroller smoothScroller;
		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			// A layout pass that throws IndexOutOfBoundsException is dropped instead of ending the
			// activity.
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException e) {}
		}


	}
	int firstVisiblePosition() {
		// The first child may be only partly visible. With no children the result is 0, not -1.
		if(layoutManager.getChildCount() == 0) return 0;
		View v = layoutManager.getChildAt(0);
		return layoutManager.getPosition(v);
	}

	public int[] visiblePositions() {
		// With no children both bounds are -1, so the array holds the single value -1.
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		int lastPosition = layoutManager.findLastVisibleItemPosition();
		int[] result = new int[lastPosition - firstPosition + 1];
		for (int i = firstPosition; i <= lastPosition; i++) {
			result[i - firstPosition] = i;
		}
		return result;
	}

	// ----- scroller & pager -----

	private void moveNext() {
		// Works on the last attached child and pages within it before moving to the next item.
		// Left-to-right example: view 3000 px wide, panel 1000 px, visible part 0 to 1000. The
		// first call shows 1000 to 2000, the next shows 2000 to 3000, and then the next item
		// starts. A nonzero pad keeps that many pixels of overlap.
		int count = layoutManager.getChildCount();
		if(count == 0) return;
		int index = count - 1;
		View view = layoutManager.getChildAt(index);
		int pos = layoutManager.getPosition(view);
		Rect r = new Rect();
		view.getLocalVisibleRect(r);
		int viewWidth = view.getWidth();
		int panelWidth = recyclerView.getWidth();
		int pad = (MainActivity.showStartEnd & 0xFF0000) != 0 ?
			AppUtils.dpToPx(this, 20.0F) : 0;
		boolean changed = false;

		// In right-to-left mode the layout is reversed, so a nonzero r.left means part of the view
		// is still hidden on the side that is read next.
		if(pagingMode == 2) {
			if(r.left != 0) {
				if(r.left - panelWidth <= 0)
					layoutManager.scrollToPositionWithOffset(pos, -(viewWidth - panelWidth));
				else {
					layoutManager.scrollToPositionWithOffset(pos, -(viewWidth - r.left) + pad);
				}
			} else if(pos + 1 < pageAdapter.getItemCount()) {
				layoutManager.scrollToPositionWithOffset(pos + 1, 0);
				// On the last item, with its edge already shown, the next step closes the file.
				changed = true;
			} else closeFile(true, null);
		} else {
			if(r.right != viewWidth) {
				if(r.right + panelWidth >= viewWidth)
					layoutManager.scrollToPositionWithOffset(pos, -(viewWidth - panelWidth));
				else if(r.left == 0) layoutManager.scrollToPositionWithOffset(pos, -r.right + pad);
				else {
					layoutManager.scrollToPositionWithOffset(pos, -(r.left + panelWidth) + pad);
				}
			} else if(pos + 1 < pageAdapter.getItemCount()) {
				layoutManager.scrollToPositionWithOffset(pos + 1, 0);
				changed = true;
			} else closeFile(true, null);
		}
		// Only a move to another item restarts the slideshow countdown; a step inside a wide page
		// does not.
		if(changed && autoAdvance) restartTimer();
	}
	private void movePrevious() {
		// Works on the first attached child. If its leading edge is hidden, the list returns to
		// that item's start; otherwise it moves to the start of the previous item, and nothing
		// happens at position 0.
		int count = layoutManager.getChildCount();
		if(count == 0) return;
		View view = layoutManager.getChildAt(0);
		int pos = layoutManager.getPosition(view);
		Rect r = new Rect();
		view.getLocalVisibleRect(r);
		if(pagingMode == 2) {
			if(r.right == view.getWidth()) {
				if(pos > 0) {
					layoutManager.scrollToPositionWithOffset(pos - 1, 0);
					if(autoAdvance) restartTimer();
				}
			} else layoutManager.scrollToPositionWithOffset(pos, 0);
		} else {
			if(r.left == 0) {
				if(pos > 0) {
					layoutManager.scrollToPositionWithOffset(pos - 1, 0);
					if(autoAdvance) restartTimer();
				}
			} else layoutManager.scrollToPositionWithOffset(pos, 0);
		}
	}
	class TouchListener implements RecyclerView.OnItemTouchListener {
		/**
		 * Intercepts taps on the list for paging and menus, and lets drags scroll normally.
		 * lastDown stores the down point so that moves can be measured against touchSlop.
		 */
		PointF lastDown = new PointF();

		GestureDetector gestureDetector;

		public TouchListener(Context context) {
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					return true;
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
			// Every touch counts as activity for the inactivity timer.
			lastInteractionTime = SystemClock.uptimeMillis();

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				lastDown.set(event.getX(), event.getY());
			} else if(event.getAction() == MotionEvent.ACTION_MOVE &&
					(Math.abs(event.getX() - lastDown.x) > touchSlop || Math.abs(event.getY() - lastDown.y) > touchSlop) &&
					autoAdvance && !slideSuspended) {
				toggleSlideshow();
			}
			// The detector reports only single taps. Returning true from here intercepts the rest
			// of the gesture, and onTouchEvent ignores it.
			if (gestureDetector.onTouchEvent(event)) {
				int w = rv.getWidth();
				int h = rv.getHeight();
				int x = (int) event.getX();
				int y = (int) event.getY();
				int menuPos = MainActivity.menuButton & 0xFF;
				if(menuPos == 0x04) {
					// With menu position 4, the middle third in both directions opens the menu.
					// Other taps toggle a running slideshow or page by halves.
					if(y >= h / 3 && y <= h * 2 / 3 && x >= w / 3 && x <= w * 2 / 3) {
						showMenu(false);
						return true;
					} else if(autoAdvance) {
						toggleSlideshow();
						return true;
					}
					// With imagePaging bit 0x02 (tap paging) clear, taps are consumed without turning pages. In
					// right-to-left mode the right half goes back.
					if((MainActivity.imagePaging & 0x02) == 0) return true;
					if(pagingMode == 2) {
						if(x >= w / 2) {
							movePrevious();
							return true;
						} else if(x < w / 2) {
							moveNext();
							return true;
						}
					} else {
						if(x < w / 2) {
							movePrevious();
							return true;
						} else if(x >= w / 2) {
							moveNext();
							return true;
						}
					}
				} else if(autoAdvance) {
					toggleSlideshow();
					return true;
				} else {
					if((MainActivity.imagePaging & 0x02) == 0) return true;
					if(pagingMode == 2) {
						if(x >= w / 2) {
							movePrevious();
							return true;
						} else if(x < w / 2) {
							moveNext();
							return true;
						}
					} else {
						if(x < w / 2) {
							movePrevious();
							return true;
						} else if(x >= w / 2) {
							moveNext();
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent event) {}
	}

	@Override
    public void onDestroy() {
		// The receiver is unregistered, with the failure ignored when it was never registered. The
		// cache is cleared, a backup runs and the content is closed, and the local file is deleted
		// after a deleting close.
		super.onDestroy();
		try {
		 unregisterReceiver(batteryReceiver);
		} catch(Exception ignored) {}
		bitmapCache.clear();
		BackupUtil.backup(this, false, false);
		try {
			content.close();
			if(deleteOnExit) {
				BackupUtils.deleteLocalFile(content.getUri(), this);
			}
		} catch(Exception e) {
		}
		// Setting stopped ends the timer thread's posting loop.
		stopped = true;
        System.gc();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Once BackupUtils.now() passes a fixed threshold, the move dialog appears on every start.
		if(BackupUtils.now() > 1685545200000L) BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2),
			AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru4)),
			false, false);
	}

	private void toggleSlideshow() {
		// When the slideshow is suspended, the deadline becomes the remaining time; on resume it
		// becomes an absolute time again. Example: a deadline 3000 ms ahead is stored as 3000, and
		// resuming at time T sets T + 3000.
		if(!slideSuspended) {
			slideshowRunning = false;
			slideSuspended = true;
			if((MainActivity.showStartEnd & 0xFF) > 0) Toast.makeText(this,
				ResourceIds.slide_pause, Toast.LENGTH_SHORT).show();
			slideDeadline -= System.currentTimeMillis();
		} else {
			slideDeadline += System.currentTimeMillis();
			// On resume, counting restarts from the first visible position, which is -1 when the
			// list has no children.
			slidePosition = visiblePositions()[0];
			slideshowRunning = true;
			slideSuspended = false;
		}
	}

	void tickSlideshow() {
		// Once the deadline passes, the slideshow advances while slidePosition + 1 is inside the
		// item count. At the end it stops and goes through closeFile. Otherwise the bar shows the
		// remaining time in tenths; 3200 ms left shows 32.
		if(!slideshowRunning) return;
		slidePaused = true;
		long leftover = slideDeadline - System.currentTimeMillis();
		if(leftover <= 0L) {
			slideshowRunning = false;
			if(slidePosition + 1 < pageAdapter.getItemCount()) {
				moveNext();
				restartTimer();
			} else {
				autoAdvance = false;
				stopSlideshow();
				closeFile(true, null);
			}
		} else {
			timerBar.setProgress(Math.max(0, (int) (leftover / 100L)));
		}
	}

	void applyHeaderVisibility() {
		// Values 1 to 3 show the time and keep the file name's space without drawing it. 4 shows
		// only the file name, and 5 or more show both.
		int display = MainActivity.statusBar & 0xFF; // header visibility flag
		if(display == 0) header.setVisibility(View.GONE);
		else {
			header.setVisibility(View.VISIBLE);
			applyHeaderColors();
			if(display == 4) timeView.setVisibility(View.GONE);
			else {
				timeView.setVisibility(View.VISIBLE);
				if(display < 4) {
					fileView.setVisibility(View.INVISIBLE);
					return;
				}
			}
			fileView.setVisibility(View.VISIBLE);
		}
	}

	void closeContent() {
		if(content != null) content.close();
	}

	private String pageLabel(int mode, int position, int part, boolean titleMode) {
		// In error mode the label is -% or -/-. Otherwise mode 4 shows a percentage with one
		// decimal and every other mode shows position/count. Example: position 2 of 7 gives 3 *
		// 1000 / 7 = 428, then 42.8%. The last page always shows 100%.
		if(errorMode) {
			return mode == 0x04 ? "-%" : "-/-";
		}
		String suffix = "";
		if(pagingMode > 2) suffix = ImageViewView.sideLabel(part);
		if(titleMode) return getPageTitle(position) + "   " + (position + 1) + suffix + "/" + content.size();
		else if(mode == 0x04) {
			int pos = position + 1;
			if(pos == content.size())
				return "100" + suffix + "%";
			else
				return (pos * 1000 / content.size() / 10.0F) + suffix + "%";
		} else return (position + 1) + suffix + "/" + content.size();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Request 100 marks the viewer unlocked. Request 11 comes from the menu screens, and
			// its action extra picks the follow-up: 1 opens the full-screen viewer, 2 the cropper,
			// 3 color settings, 4 page order, 9 the blog post, 0x63 finishes, 5 an orientation
			// notice, 0x0a the more-actions list, and 0x0c the slideshow dialog.
			if (requestCode != 11) {
				if (requestCode == 100) {
					unlocked = true;
				}
			} else if (data != null) {
				int option = data.getIntExtra("action", 0);
				if (option == 0x01) openFSViewer();
				else if (option == 0x02) openCropper();
				else if (option == 0x03) openColorSettings();
				else if (option == 0x04) showPageOrderDialog();
				else if (option == 0x09) ImageViewActivity.openBlogPostFor(this);
				else if (option == 0x63) finish();
				else if (option == 0x05) new MessageDialog(this, getString(ResourceIds.orientation), getString(ResourceIds.filterlimit3),
                    getString(ResourceIds.closefile)) {
                    @Override
                    public void onConfirmed() {
                        finish();
                    }
                }.resizeDialog();
				else if(option == 0x0a) showMore(null);
				else if(option == 0x0c) {
					if(autoAdvance) { autoAdvance = false; stopSlideshow(); }
					new SlideshowDialog(this, false, true, ResourceIds.slide_desc2,
						pageNumberString(getCurrentPosition())).sizeDialog();
				}

			}
		} catch(Throwable e) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}

	void showMoreActions() {
		if(autoAdvance) { autoAdvance = false; stopSlideshow(); }

		final boolean slideshowColor;
		// A high byte of menuButton equal to 2 or 3 puts color settings in place of the slideshow
		// entry. Opening the list stops auto-advance first.
		int vibrantLayout = MainActivity.menuButton;
		slideshowColor = (vibrantLayout >> 8 & 0xFF) == 0x02 || (vibrantLayout >> 8 & 0xFF) == 0x03;

		Resources r = getResources();
		ListMenuDialog dlg = new ListMenuDialog(this, getString(ResourceIds.selectact),
			slideshowColor ? new String[]{ getString(ResourceIds.selectact1),
				getString(ResourceIds.colorsettings),
				getString(ResourceIds.info) } :
				new String[]{ getString(ResourceIds.selectact1),
					getString(ResourceIds.slide),  getString(ResourceIds.info) },
			slideshowColor ? new Bitmap[] { IconCache.getBookmarkMenuBitmap(r), IconCache.getColorBitmap(r), IconCache.getHelpBitmap(r) } :
				new Bitmap[] { IconCache.getBookmarkMenuBitmap(r), IconCache.getSlideshowBitmap(r), IconCache.getHelpBitmap(r) }
		) {
			@Override
			public void onItemSelected() {
				if(selectedIndex == 0) openEntryPicker();
				else if(selectedIndex == 1) {
					if(slideshowColor) openColorSettings();
					else new SlideshowDialog(ImageRecycleViewHorizontal.this, false, true, ResourceIds.slide_desc2,
							pageNumberString(visiblePositions()[0])).sizeDialog();
				} else if(selectedIndex == 2) ImageViewActivity.openBlogPostFor(ImageRecycleViewHorizontal.this);
			}
		};
		dlg.show();
	}

	void showItemActions(final int position) {
		// Same layout rule as showMoreActions, but the first entry bookmarks the pressed position
		// and the last one opens the menu.
		if(autoAdvance) { autoAdvance = false; stopSlideshow(); }

		final boolean slideshowColor;
		int vibrantLayout = MainActivity.menuButton;
		slideshowColor = (vibrantLayout >> 8 & 0xFF) == 0x02 || (vibrantLayout >> 8 & 0xFF) == 0x03;

		Resources r = getResources();
		ListMenuDialog dlg = new ListMenuDialog(this, getString(ResourceIds.selectact),
			slideshowColor ? new String[]{ getString(ResourceIds.selectact1),
				getString(ResourceIds.colorsettings), getString(ResourceIds.showmenu) } :
				new String[]{ getString(ResourceIds.selectact1),
					getString(ResourceIds.slide),  getString(ResourceIds.showmenu) },
			slideshowColor ? new Bitmap[] { IconCache.getBookmarkMenuBitmap(r), IconCache.getColorBitmap(r), IconCache.getMenuBitmap(r) } :
				new Bitmap[] { IconCache.getBookmarkMenuBitmap(r), IconCache.getSlideshowBitmap(r), IconCache.getMenuBitmap(r) }
		) {
			@Override
			public void onItemSelected() {
				if(selectedIndex == 0) bookmarkPage(position);
				else if(selectedIndex == 1) {
					if(slideshowColor) openColorSettings();
					else new SlideshowDialog(ImageRecycleViewHorizontal.this, false, true, ResourceIds.slide_desc2,
							pageNumberString(position)).sizeDialog();
				} else if(selectedIndex == 2) showOpt(null);
			}
		};
		dlg.show();
	}

	String pageNumberString(int position) {
		// Positions are 0-based, and the slideshow dialog shows 1-based page numbers.
		return String.valueOf(position + 1);
    }

	void setPageText(int position, int part, TextView pageView, boolean titleMode) {
		// The text written to the view is also kept in displayedText.
		pageView.setText(displayedText = pageLabel(MainActivity.statusBar & 0xFF, position, part, titleMode));
	}

	void openFSViewer() {
			Intent i = new Intent(this, FSRecycleImageActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("file", AppUtils.uriToPath(content.getUri()));
			i.putExtra("class", "ImageRecycleViewHorizontal");
			i.putExtra("width", rootView.getWidth());
			startActivity(i);
	}

	String displayedText = "";

	/**
	 * Writes the recent-files list and MainActivity's settings in one apply. A failure is
	 * reported, not thrown.
	 */
	void saveRecents() {
		try {
			SharedPreferences.Editor e = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
			e.putString("lastfiles", MainActivity.lastFiles);
			MainActivity.saveSettings(e);
			e.apply();
		} catch(Exception e) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}

	/**
	 * Static, so it survives this object. runStartupActions consumes it once.
	 */
	static boolean reloadPending;

	/**
	 * onCreate sets this to the most recently created viewer.
	 */
	public static ImageRecycleViewHorizontal instance;
}
