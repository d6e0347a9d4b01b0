/*
 * Manages one banner ad slot for normal screens and one for dialogs. Each slot is a lazily created
 * singleton that getInstance rebinds to the current activity and container. A sequence of network
 * types with per-step delays drives runSequenceStep; it comes from the built-in arrays or from a
 * remote config line parsed by parseConfig. Type 2 loads an ad into a Google Mobile Ads AdView,
 * type 9 shows a bundled image, and any other type waits and then advances. Timers go through one
 * Handler and one cancellable pendingTask, so each new step cancels the one before it. Sizing
 * helpers turn screen width, density and layout flags into container params, ad size and scale,
 * and a cached dotted placeholder fills the container until an ad is attached.
 */
package my.adbanner;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ResourceIds;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;

import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;

public class AdBanner {
	
    public static final void noop(Activity activity) { }
	
	/**
	 * Singleton for non-dialog slots, replaced by getInstance when the application changes or its
	 * sequence has moved past step 0, and cleared by releaseAll.
	 */
	private static AdBanner bannerInstance;
	/**
	 * Singleton for dialog slots (isDialog true), always marked fixedSize; loadInstance creates it
	 * with a null container when none exists.
	 */
	private static AdBanner stickyInstance;
	
	/**
	 * Posted through runOnUiThread after a successful load or step, so view changes happen on the
	 * UI thread; any exception from attaching is swallowed so the UI thread is not brought down.
	 */
	final Runnable attachRunnable = new Runnable() {
		public void run() {
			try {
				attachAdView();
			} catch (Exception e) {}
		}
	};

	private int adWidth;
	private int adHeight;
	private ViewGroup container;
	private Activity activity;
	private AdView adView;
	private AdSize adSize;
	private String adUnitId;
	private Application application;
	/**
	 * Optional action posted to the handler once, either after refreshAndRun or after a freshly
	 * fetched config has been parsed; it is cleared before posting so it runs at most once per
	 * set.
	 */
	Runnable pendingAction;
	
	/**
	 * Current position in sequence and delays; code that reads it first resets it to 0 when it is
	 * out of range.
	 */
	private int sequenceIndex;
	private int[] sequence = defaultSequence;
	private int[] delays = defaultDelays;
	/**
	 * True for dialog slots, where width and height come from fixed dimension resources rather
	 * than from the container.
	 */
	private boolean fixedSize;
	private boolean adLoaded;
	/**
	 * Uptime of the last loadAd call that did not throw; a type-2 step reloads only when the ad is
	 * not loaded or this is older than the step's delay.
	 */
	private long lastLoadTime;
	/**
	 * Uptime when the current AdView was created; after 24 hours (86400000 ms) runSequenceStep
	 * destroys and recreates the view.
	 */
	private long lastRequestTime;
	private CancelableTask pendingTask;
	/**
	 * Ensures showFallbackImage decodes the image once per AdView lifetime; destroyAdView clears
	 * it.
	 */
	private boolean fallbackStarted;
	private boolean finishOnClick;
	private ImageView fallbackImage;
	/**
	 * Scale chosen in createAdView for small screens, reapplied on every attach.
	 */
	private float adScale = 1f;

	/**
	 * Display density shared by all instances, filled on first use by whichever sizing method runs
	 * first; pixel-to-dp conversions divide by it.
	 */
	private static float density;

	/**
	 * Sizes the container to its parent's current width, so the parent must be a ViewGroup that
	 * has already been laid out, or the width will be 0. On screens with MainActivity.screenSize
	 * of 10 or more, the ad width is the display width capped at 728 dp in pixels.
	 */
	public static final synchronized AdBanner getInstanceForWidth(ViewGroup container, Activity activity, int height) {
		AdBanner instance = getInstance(activity, container, false);
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		lp.width = ((ViewGroup) container.getParent()).getWidth();
		container.setLayoutParams(lp);
		// Example at density 2 on a 1600 px display: 728*2 = 1456, so adWidth is 1456.
		instance.adWidth = (MainActivity.screenSize >= 10) ? Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (728*density)) : lp.width;
		instance.adHeight = height;
		return instance;
	}

	/**
	 * Unlike getInstanceForWidth, the height comes from fitLayoutHeight, and the width is only set
	 * on large screens; otherwise adWidth keeps whatever getInstance set.
	 */
	public static final AdBanner getInstanceForHeight(ViewGroup container, Activity activity) {
    	AdBanner instance = getInstance(activity, container, false);
    	int prefHeight = AdBanner.fitLayoutHeight(container, activity);
        instance.adHeight = prefHeight;
    	if (MainActivity.screenSize >= 10)
    		instance.adWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (728*density));
		return instance;
	}

	/**
	 * Sets the container's width and height and returns the height in pixels. Small screens in
	 * landscape use the fixed adbox dimension at full width. Everything else uses a 320x50 ratio
	 * of the screen width, capped at 91 dp.
	 */
	public static final int fitLayoutHeight(ViewGroup container, Activity activity) {
    	// Density is cached here as well, because this static helper can run before any instance
    	// has set it.
    	if (density == 0) {
    		density = activity.getResources().getDisplayMetrics().density;
    		paddingPx = (int) (5*density);
    	}
    	int height;
    	ViewGroup.LayoutParams params;
    	if (MainActivity.screenSize < 10 && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	params = container.getLayoutParams();
    		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    		height = activity.getResources().getDimensionPixelSize(DimenIds.maru_adbox_height);
    	} else {
    		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        	params = container.getLayoutParams();
        	params.width = screenWidth;
	    	// Example with a 1080 px screen at density 3: 1080*50/320 = 168 in integer math, 168/3
	    	// = 56 dp, below 91, so height = 56*3 = 168 px.
	    	height = Math.round(Math.min(91, Math.round(screenWidth*50/320/density))*density);
    	}
    	params.height = height;
    	container.setLayoutParams(params);
    	return params.height;
	}

	/**
	 * Gives the container full width and the fixed adbox height, returning that height in pixels.
	 */
	public static final int applyFixedHeight(ViewGroup container, Activity activity) {
    	ViewGroup.LayoutParams params = container.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = activity.getResources().getDimensionPixelSize(DimenIds.maru_adbox_height);
    	container.setLayoutParams(params);
    	return params.height;
	}

	/**
	 * Climbs parents while they are Views and returns the topmost one; attachAdView uses it when
	 * the container has not been measured yet.
	 */
	private View getRootView(View view) {
		ViewParent parent = view.getParent();
		return parent instanceof View ? getRootView((View) parent) : view;
	}

	/**
	 * Flexible slots use adHeight once it is set; dialog slots, and flexible slots without a
	 * height, use the dialog dimension minus 2 px.
	 */
	private int computeHeight() {
		if (!fixedSize && adHeight > 0)
			return adHeight;
		return activity.getResources().getDimensionPixelSize(DimenIds.maru_adbox_height_dialog) - 2;
	}

	/**
	 * Width in pixels for the ad and the fallback box, never below the minwidth dimension. Fixed
	 * slots return that minimum directly. Without adWidth, it tries the container's width, then
	 * the decor view's, then the display's. Example: adWidth 0, container 1080 px, minimum 960 px
	 * gives 1080.
	 */
	@SuppressWarnings("deprecation")
	private int computeWidth() {
		if (fixedSize)
			return activity.getResources().getDimensionPixelSize(DimenIds.maru_adbox_minwidth);
		int minWidth = activity.getResources().getDimensionPixelSize(DimenIds.maru_adbox_minwidth);
		int containerWidth = container == null ? 0 : container.getWidth();
		if (adWidth <= 0) {
			if (containerWidth > 0)
				return Math.max(minWidth, containerWidth);
			int decorWidth = activity.getWindow().getDecorView().getWidth();
			if (decorWidth > 0)
				return Math.max(minWidth, decorWidth);
			return Math.max(minWidth, activity.getWindowManager().getDefaultDisplay().getWidth());
		}
		// Only reached by flexible slots, so fixedSize is false here and the larger of container
		// width and adWidth is used.
		if (containerWidth > 0)
			return Math.max(minWidth, fixedSize ? Math.min(containerWidth, adWidth) : Math.max(containerWidth, adWidth));
		return Math.max(minWidth, adWidth);
	}

	/**
	 * The inline adaptive size is given in dp, so both pixel values are divided by density and
	 * truncated.
	 */
	private AdSize getAdSize() {
		return AdSize.getInlineAdaptiveBannerAdSize((int) (computeWidth() / density), (int) (computeHeight() / density));
	}

	private AdBanner() { }
	
	/**
	 * Returns the dialog or banner singleton, recreating it when it belongs to another Application
	 * or is mid-sequence, so each caller starts at step 0. Then it chooses the sequence arrays,
	 * starts or applies the remote config (only for the Korean locale), binds the activity and
	 * container, and applies an optional "width" intent extra.
	 */
	public static final AdBanner getInstance(Activity activity, ViewGroup container, boolean isDialog) {
		AdBanner instance;
		if (isDialog) {
			if (stickyInstance == null) {
				stickyInstance = new AdBanner();
				stickyInstance.reset(activity);
			} else if (stickyInstance.application != activity.getApplication() || stickyInstance.sequenceIndex != 0) {
				stickyInstance.destroyAdView();
				stickyInstance = new AdBanner();
				stickyInstance.reset(activity);
			} else {
				// A reused dialog instance drops its old width, so computeWidth falls back to
				// container or display width.
				stickyInstance.adWidth = 0;
			}
			instance = stickyInstance;
			instance.fixedSize = true;
		} else {
			if (bannerInstance == null) {
				bannerInstance = new AdBanner();
				bannerInstance.reset(activity);
			} else if (bannerInstance.application != activity.getApplication() || bannerInstance.sequenceIndex != 0) {
				bannerInstance.destroyAdView();
				bannerInstance = new AdBanner();
				bannerInstance.reset(activity);
			}
			instance = bannerInstance;
		}
		instance.application = activity.getApplication();
		// Non-Korean locales never fetch the remote config and always use the fallback arrays.
		if (!isKorean) {
			instance.sequence = fallbackSequence;
			instance.delays = fallbackDelays;
		} else {
			if (MainActivity.adVariant == 0) {
				instance.sequence = altSequence;
				instance.delays = altDelays;
			} else {
				instance.sequence = defaultSequence;
				instance.delays = defaultDelays;
			}
			// When a fetch is already running, the last cached config is applied if present. Its
			// part after the first "/" is the config line, and any parse error is ignored.
			if (!loading) {
				instance.fetchConfig(activity);
			}
			else if (MainActivity.latestAd != null) {
				try {
					instance.parseConfig(MainActivity.latestAd.split("/")[1]);
				} catch (Exception e) {}
			}
		}
		// Passing isDialog as fixedSize keeps attach consistent with the fixedSize set just above.
		instance.attach(activity, container, isDialog);
		if (density == 0) {
			density = activity.getResources().getDisplayMetrics().density;
			paddingPx = (int) (5*density);
		}
		// On large screens the extra only triggers the capped display width; its own value is used
		// only on smaller screens.
		int width = activity.getIntent().getIntExtra("width", 0);
		if (width > 0) {
			if (MainActivity.screenSize >= 10)
				instance.adWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (728*density));
			else
				instance.adWidth = width;
		}
		return instance;
	}

	/**
	 * Stores the activity and container that the rest of the instance uses; a null container is
	 * allowed, and every view step checks for it.
	 */
	private void attach(Activity activity, ViewGroup container, boolean fixedSize) {
		this.activity = activity;
		this.container = container;
		if (container != null)
			container.setBackgroundColor(0xFF000000);
		this.fixedSize = fixedSize;
	}

	/**
	 * Stops and unposts the pending timer; stop() matters because a task already dequeued by the
	 * handler checks its stopped flag before acting.
	 */
	public void cancelPending() {
		if (pendingTask != null) {
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
	}

	/**
	 * Replaces any pending timer with one that, after delays[sequenceIndex] ms, resets to step 0
	 * and runs it. With force false it schedules nothing at step 0, when the current type equals
	 * the first type, or when the current type is not networkType; showFallback always passes
	 * true.
	 */
	private void scheduleNext(final int networkType, boolean force) {
		CancelableTask pendingTask = this.pendingTask;
		if (pendingTask != null) {
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			this.pendingTask = null;
		}
		// No timer is posted for a finishing or destroyed activity, which ends the loop for that
		// screen.
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		if (sequenceIndex < 0 || sequenceIndex >= sequence.length )
			sequenceIndex = 0;
		if (!force) {
			if (sequenceIndex == 0)
				return;
			if (sequenceIndex < sequence.length && sequence[sequenceIndex] == sequence[0])
				return;
			if (sequence[sequenceIndex] != networkType)
				return;
		}
		this.pendingTask = new CancelableTask() {
			boolean stopped;
			public void run() {
				if (!stopped) {
					sequenceIndex = 0;
					runSequenceStep();
				}
			}
			public void stop() { stopped = true; }
		};
		handler.postDelayed(this.pendingTask, delays[sequenceIndex]);
	}
	
	/**
	 * The cache in MainActivity.latestAd holds "stamp/line". A new fetch starts only when there is
	 * no cache or isStale says its stamp has expired; otherwise the cached line is applied
	 * directly. The stamp is the current time to the hour, such as a value ending in "09" for 9
	 * o'clock.
	 */
	private void fetchConfig(final Activity activity) {
    	final String stamp = new SimpleDateFormat("yyyyMMddHH").format(new Date());
		if (MainActivity.latestAd == null || isStale(MainActivity.latestAd.split("/")[0], stamp)) {
			loading = true;
			AppUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						// Runs on the background thread; parsing and applying the line is posted
						// back to the handler so sequence fields change on the handler's thread.
						String line = PrefActivity.fetchRemoteConfig(activity, "/2.0.20.txt");
						// A "-" reply is cached as is; parseConfig later treats "-" as a one-field
						// line that sets layoutFlags to 1 and leaves the sequence unchanged.
						if ("-".equals(line)) {
							MainActivity.latestAd = stamp + "/-";
							MainActivity.savePreferences(activity);
							return;
						}
						handler.post(() -> {
							try {
								boolean isSame = parseConfig(line);
								MainActivity.latestAd = stamp + "/" + line;
								MainActivity.savePreferences(activity);
								// This runs on the handler's thread, and pendingAction is posted to
								// run after it.
								if (pendingAction != null) {
									Runnable action = pendingAction;
									pendingAction = null;
									handler.post(action);
								}
								// If the new sequence starts with a different type than the old
								// one, the loop restarts at step 0 so the change takes effect at
								// once.
								if (!isSame) {
									sequenceIndex = 0;
									runSequenceStep();
								}
							} catch (Exception e) {
								// A parse failure is cached as "-" so the same bad line is not
								// fetched again until the stamp goes stale.
								MainActivity.latestAd = stamp + "/-";
								MainActivity.savePreferences(activity);
							}
						});
					} catch (Exception e) {
						// Fetch failures are cached the same way, so retries wait for the next
						// stale stamp.
						MainActivity.latestAd = stamp + "/-";
						MainActivity.savePreferences(activity);
					} finally {
						// Cleared when the background task ends, which can happen before the
						// posted parse has run.
						loading = false;
					}
				}
			}, activity);
		}
		else {
			try {
				parseConfig(MainActivity.latestAd.split("/")[1]);
			} catch (Exception e) {}
		}
    }
	
	/**
	 * Parses "flags#seqA#seqB[#percent[#key...]]". Flags are hex. With two or three fields,
	 * MainActivity.adVariant picks seqA (variant 0) or seqB. With four or more, percent picks
	 * between them, and fields 4 to 6 replace the static ad keys. A line without "#" sets
	 * layoutFlags to 1 and is parsed whole as a sequence. Returns parseSequence's result.
	 */
	private boolean parseConfig(String line) {
		String[] lines = line.split("#");
		if (lines.length > 1) {
			layoutFlags = Integer.parseInt(lines[0], 16);
			if (lines.length < 4) {
				line = MainActivity.adVariant == 0 ? lines[1] : lines[2];
			} else {
				// Seven or more fields give each key its own value; five or six fields give all
				// three keys field 4.
				if (lines.length > 6) {
					adKeyBackup = lines[4];
					adKeyTertiary = lines[5];
					adKeyMain = lines[6];
				} else if (lines.length > 4) {
					adKeyMain = adKeyTertiary = adKeyBackup = lines[4]; 
				}
				// A missing or non-numeric percent defaults to 10, which always picks seqA.
				int percentageToShowKnAdmob;
				try {
					percentageToShowKnAdmob = Integer.parseInt(lines[3], 10);
				} catch (Exception ignored) {
					percentageToShowKnAdmob = 10;
				}
				if (percentageToShowKnAdmob == 0) {
					line = lines[2];
				} else if (percentageToShowKnAdmob == 10) {
					line = lines[1];
				} else if (SystemClock.uptimeMillis() % 10 < percentageToShowKnAdmob) {
					line = lines[1];
				} else {
					line = lines[2];
				}
			}
		} else {
			layoutFlags = 1;
		}
		return parseSequence(line);
	}

	/**
	 * Parses "type:seconds:type:seconds..." into parallel arrays, converting seconds to ms;
	 * "2:30:10:1" gives sequence {2,10} and delays {30000,1000}. An odd number of parts returns
	 * false and changes nothing, and a non-number throws to the caller.
	 */
	private boolean parseSequence(String line) {
		String[] pairs = line.split(":");
		if (pairs.length % 2 != 0)
			return false;
		int[] sequence = new int[pairs.length / 2];
		int[] delays = new int[pairs.length / 2];
		for (int i = 0; i < pairs.length; i += 2) {
			sequence[i/2] = Integer.parseInt(pairs[i]);
			delays[i/2] = Integer.parseInt(pairs[i+1])*1000;
		}
		// True when the first step's type is unchanged; fetchConfig then keeps the running loop
		// instead of restarting it.
		boolean isSame = this.sequence[0] == sequence[0];
		this.sequence = sequence;
		this.delays = delays;
		return isSame;
	}

	/**
	 * Runs 500 ms after a non-ad, non-fallback step. It advances to the next step only if the
	 * current step still has the type it was scheduled for, so a sequence replaced in the meantime
	 * is not skipped.
	 */
	private void onSequenceCheck(final int networkType) {
		if (pendingTask != null) { // cancel a previously posted sequence
			pendingTask.stop();
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		if (sequenceIndex < 0 || sequenceIndex >= sequence.length )
			sequenceIndex = 0;
		if (sequence[sequenceIndex] != networkType)
			return;
		sequenceIndex++;
		runSequenceStep();
	}
	
	/**
	 * Only rewinds the sequence; the activity argument is not read.
	 */
	void reset(Activity activity) {
		sequenceIndex = 0;
	}
	
	/**
	 * Same as refresh(false), then posts any pending action after the step has started.
	 */
	public void refreshAndRun() {
		refresh(false);
		if (pendingAction != null) {
			Runnable action = pendingAction;
			pendingAction = null;
			handler.post(action);
		}
	}
	
	/**
	 * finishOnClick is read later by the fallback image's click handler.
	 */
	public void refresh(boolean finishOnClick) {
		this.finishOnClick = finishOnClick;
		applyBackground();
		runSequenceStep();
	}

	public void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
	}
	
	/**
	 * The ConnectivityManager is looked up once per instance and cached; a missing active network
	 * counts as disconnected.
	 */
	private boolean isNetworkConnected(Context context) {
		if (connectivityManager == null)
			connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null)
			return info.isConnected();
		return false;
	}
	
	/**
	 * Runs one step of the sequence; every branch either shows something or posts the next timer.
	 * Any Throwable, including out-of-range array access, is swallowed so a bad config cannot
	 * crash the caller.
	 */
	private void runSequenceStep() {
		if (sequenceIndex < 0 || sequenceIndex >= sequence.length )
			sequenceIndex = 0;
		if (container != null) container.setPadding(0, 0, 0, 0);
		try {
			int networkType = sequence[sequenceIndex];
			// Types are compared modulo 100, so 102 behaves like 2 and 109 like 9.
			if (networkType % 100 == 2) {
				if (adView == null) {
					adView = createAdView();
					loadAd(adView, 0);
				} else if (!adLoaded || SystemClock.uptimeMillis() - lastLoadTime > delays[sequenceIndex]) {
					// Called only when a reload is due; a view older than 24 hours is replaced
					// before loading.
					if (SystemClock.uptimeMillis() - lastRequestTime > 86400000L) {
						adView.destroy();
						adView = createAdView();
					}
					loadAd(adView, 0);
				}
				// An ad loaded earlier is attached right away, even while a new load is in flight.
				if (adLoaded && container != null) {
					activity.runOnUiThread(attachRunnable);
				}
			} else if (networkType % 100 == 9) {
				// If the image cannot be decoded, fallbackImage stays null and the step restarts
				// at 0.
				if (!fallbackStarted) {
					fallbackStarted = true;
					showFallbackImage();
				}
				if (fallbackImage != null)
					showFallback();
				else {
					sequenceIndex = 0;
					runSequenceStep();
				}
			} else if (isNetworkConnected(activity)) {
				// Other types only wait: after 500 ms onSequenceCheck moves to the next step.
				if (pendingTask != null) { // cancel a previously posted sequence
					pendingTask.stop();
					handler.removeCallbacks(pendingTask);
					pendingTask = null;
				}
				pendingTask = new CancelableTask() {
					boolean stopped;
					public void run() {
						if (!stopped)
							onSequenceCheck(networkType);
					}
					public void stop() { stopped = true; }
				};
				handler.postDelayed(pendingTask, 500);
			} else {
				// With no network the fallback image is shown if available, and the step is
				// retried every 5 s.
				if (!fallbackStarted) {
					fallbackStarted = true;
					showFallbackImage();
				}
				if (fallbackImage != null) {
					showFallback();
				}
				if (pendingTask != null) { // cancel a previously posted sequence
					pendingTask.stop();
					handler.removeCallbacks(pendingTask);
					pendingTask = null;
				}
				pendingTask = new CancelableTask() {
					boolean stopped;
					public void run() {
						if (!stopped) {
							// Once the network is back, the loop restarts from step 0; otherwise
							// the same step is retried.
							if (isNetworkConnected(activity))
								sequenceIndex = 0;
							runSequenceStep();
						}
					}
					public void stop() { stopped = true; }
				};
				handler.postDelayed(pendingTask, 5000);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Shows the image and, via a forced scheduleNext, returns to step 0 after the current step's
	 * delay.
	 */
	private void showFallback() {
		attachFallback();
		scheduleNext(9, true);
	}

	/**
	 * Builds a new AdView and chooses adSize, adScale and adUnitId for the next loadAd. It starts
	 * SDK initialization if that has not happened yet. Flag 0x10 selects inline adaptive size, and
	 * flags 0x20 or 0x40 select fixed sizes. Otherwise the size follows adHeight and screen size.
	 */
	@SuppressWarnings("deprecation")
	private AdView createAdView() {
		initialize(activity);
		AdView adView = new AdView(activity);
		adScale = 1f;
		if ((layoutFlags & 0x10) != 0) {
			adSize = getAdSize();
		} else if ((layoutFlags & 0x20) != 0 || (layoutFlags & 0x40) != 0) {
			if (fixedSize)
				adSize = AdSize.BANNER;
			else
				adSize = new AdSize(468, 60);
		} else if (!fixedSize && adHeight > 0 && density > 0) {
			// adHeight in dp decides between a 60 dp-tall banner and the 50 dp BANNER.
			int heightDp = Math.round(adHeight / density);
			if (MainActivity.screenSize >= 10) {
				adSize = AdSize.LEADERBOARD;
				adWidth = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), (int) (728*density));
			} else if (heightDp >= 60) {
				int width = computeWidth();
				if (width > 0 && width / density < 468) {
					// Example at density 3 with width 900 px: 300 dp is under 468, so BANNER is
					// scaled by 300/320 = 0.9375 to fill the width.
					float scale = width / density / 320f;
					adScale = scale;
					adSize = AdSize.BANNER;
					adView.setScaleX(scale);
					adView.setScaleY(scale);
				} else {
					adSize = AdSize.FULL_BANNER;
				}
			} else {
				adSize = AdSize.BANNER;
			}
		} else {
			adSize = AdSize.BANNER;
		}
		if (fixedSize)
			adUnitId = "YOUR_DIALOG_AD_UNIT_ID";
		else
			adUnitId = "YOUR_BANNER_AD_UNIT_ID";
		// Marks creation time for the 24-hour recreate check in runSequenceStep.
		lastRequestTime = SystemClock.uptimeMillis();
		return adView;
	}

	@SuppressWarnings("deprecation")
	private void showFallbackImage() {
		InputStream src = null;
		try {
			fallbackImage = new ImageView(activity);
			fallbackImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View imageView) {
			    	// Clicking opens a store page, shows a toast if no app can handle it, and
			    	// finishes a MainActivity when refresh was called with finishOnClick true.
			    	Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.promo"));
			        market.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			        try { activity.startActivity(market); }
			        catch (ActivityNotFoundException e) {
				    	Toast.makeText(activity, ResourceIds.est_error, Toast.LENGTH_SHORT).show();
			        }
			        try { if (finishOnClick && activity instanceof MainActivity)
			        		activity.finish(); } catch (Exception ignored) {}
			    }
			});
			BitmapFactory.Options opts = new BitmapFactory.Options();
			Resources res = activity.getResources();
			src = res.openRawResource(DrawableIds.myad5);
			// The bounds pass runs only when the container has a height. Example: a 600 px tall
			// image in a 150 px container gives inSampleSize 4.
			if (container.getHeight() > 0) {
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(src, null, opts);
				// The bounds decode consumed the stream, so it is reset or reopened before the
				// real decode.
				if (!src.markSupported()) {	src.close(); src = res.openRawResource(DrawableIds.myad5); } else src.reset();
				opts.inSampleSize = Math.max(1, opts.outHeight/container.getHeight());
			}
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			fallbackImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			fallbackImage.setBackgroundResource(DrawableIds.selector_myad5);
			fallbackImage.setImageBitmap(BitmapFactory.decodeStream(src, null, opts));
		} catch (Throwable e) {
			fallbackImage = null;
		} finally {
			try { if (src != null) src.close(); } catch (Exception ignored) {}
		}
	}
	
	/**
	 * Starts SDK setup without loading the dialog slot afterwards.
	 */
	static void initialize(Activity activity) {
		initializeOnce(activity, false);
	}

	/**
	 * sdkInitialized is set before the background start, so only the first call initializes. A
	 * later call that asks for loadInstance runs it on the UI thread at once. A first call that
	 * asks for it runs it after the SDK reports initialization.
	 */
	static void initializeOnce(final Activity activity, final boolean loadInstance) {
		if (!sdkInitialized) {
			sdkInitialized = true;
			AppUtils.runInBackground(() -> startSdkInit(activity, loadInstance), null);
		} else if (loadInstance) {
			activity.runOnUiThread(() -> runPendingLoad(activity));
		}
	}

	private static void onSdkReadyUi(final Activity activity) { loadInstance(activity); }

	/**
	 * The initialization status is not inspected; completion alone triggers loadInstance when
	 * requested.
	 */
	private static void onConsentResult(final boolean loadInstance, final Activity activity, final InitializationStatus consent) {
		if (loadInstance) {
			activity.runOnUiThread(() -> onSdkReadyUi(activity));
		}
	}

	private static void startSdkInit(Activity activity, boolean loadInstance) {
		MobileAds.initialize(activity, new InitializationConfig.Builder("YOUR_ADMOB_APP_ID").build(),
				consent -> onConsentResult(loadInstance, activity, consent));
	}

	private static void runPendingLoad(Activity activity) { loadInstance(activity); }

	private static void refreshInstance(AdBanner instance) { instance.refreshAndRun(); }

	private static boolean sdkInitialized;
	
	/**
	 * Requests an ad with the current adUnitId and adSize. A failure callback or an exception on
	 * the first attempt sleeps (100 ms or 1000 ms) and retries once with attemptCount 1, and
	 * further failures stop there. A success marks adLoaded and attaches the view on the UI
	 * thread.
	 */
	private void loadAd(final AdView adView, final int attemptCount) {
		try {
			adView.loadAd(
					new BannerAdRequest.Builder(adUnitId, adSize).build(),
					new AdLoadCallback<BannerAd>() {
						@Override
						public void onAdLoaded(BannerAd it) {
							adLoaded = true;
							if (container != null && AdBanner.this.adView != null) {
								activity.runOnUiThread(attachRunnable);
							}
						}
						@Override
						public void onAdFailedToLoad(LoadAdError it) {
							adLoaded = false;
							if (attemptCount == 0) {
								AppUtils.sleep(100);
								loadAd(adView, 1);
							}
						}
					}
			);
			// Set only when loadAd returns normally, so a throwing request does not count as
			// recent.
			lastLoadTime = SystemClock.uptimeMillis();
		} catch (Exception e) {
			if (attemptCount == 0) {
				AppUtils.sleep(1000);
				loadAd(adView, 1);
			}
		}
	}

	// Compares yyyyMMddHH stamps: stale on a new day or after crossing 8 or 18 o'clock.
	static boolean isStale(String loadedStamp, String currentStamp) {
		// Example with the same first eight digits: loaded hour 07 and current hour 09 is stale;
		// 09 and 17 is not; 17 and 18 is stale. Null or short stamps are always stale.
		if (loadedStamp != null && currentStamp != null && loadedStamp.length() >= 8 && currentStamp.length() >= 8) {
			if (!loadedStamp.substring(0, 8).equals(currentStamp.substring(0, 8)))
				return true;
			// An eight-digit stamp is treated as hour 00.
			if (loadedStamp.length() == 8)
				loadedStamp = loadedStamp + "00";
			if (Integer.parseInt(loadedStamp.substring(8)) < 8 && Integer.parseInt(currentStamp.substring(8)) >= 8)
				return true;
			return Integer.parseInt(loadedStamp.substring(8)) < 18 && Integer.parseInt(currentStamp.substring(8)) >= 18;
		}
		return true;
	}

	/**
	 * Cancels timers and releases the AdView. The fallback image may be decoded again after this,
	 * because fallbackStarted is cleared.
	 */
	private void destroyAdView() {
		cancelPending();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		fallbackStarted = false;
	}
	
	/**
	 * Puts the cached placeholder bitmap sized to adWidth by computeHeight behind the container.
	 * If it cannot be made, one of two solid colours is chosen from MainActivity.themeFlags
	 * instead.
	 */
	@SuppressWarnings("deprecation")
	private void applyBackground() {
		try {
			Resources res = activity.getResources();
			if (density == 0) {
				density = res.getDisplayMetrics().density;
				paddingPx = (int) (5*density);
			}
			Bitmap background = createPlaceholder(activity, adWidth, computeHeight());
			if (background != null && container != null) {
				container.setBackground(new BitmapDrawable(res, background));
				return;
			}
		} catch (Throwable ignored) { }
		if (container != null)
			container.setBackground((MainActivity.themeFlags & 0xFF00) == 0x0100 ? new ColorDrawable(0xFFCFCFCF) : new ColorDrawable(0xFF000000));
	}
	
	/**
	 * Needs a non-null container; an instance made by loadInstance has none until getInstance
	 * binds one.
	 */
	public int getContainerHeight() {
		return container.getHeight();
	}

	/**
	 * Sets the ad view's size (full width or computeWidth, the given height or computeHeight when
	 * height is 0 or less) and centers it. The container must be a RelativeLayout or a
	 * LinearLayout; any other type fails the cast.
	 */
	private void layoutAdView(View view, boolean matchWidth, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			params.width = matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : computeWidth();
			params.height = height <= 0 ? computeHeight() : height;
			view.setLayoutParams(params);
			if (container instanceof RelativeLayout)
				((RelativeLayout) container).setGravity(Gravity.CENTER);
			else
				((LinearLayout) container).setGravity(Gravity.CENTER);
		} else {
			// New params must match the container's type so the centering rule or gravity is
			// understood by that layout.
			ViewGroup.MarginLayoutParams newParams;
			if (container instanceof RelativeLayout) {
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : computeWidth(),
						height <= 0 ? computeHeight() : height);
				newParams = relativeParams;
				relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				((RelativeLayout) container).setGravity(Gravity.CENTER);
			} else {
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
						matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : computeWidth(),
						height <= 0 ? computeHeight() : height);
				newParams = linearParams;
				linearParams.gravity = Gravity.CENTER;
				((LinearLayout) container).setGravity(Gravity.CENTER);
			}
			view.setLayoutParams(newParams);
		}
	}

	// Sizes the fallback image to the largest 320x50 ratio box that fits.
	private void layoutFallback(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		Resources res = activity.getResources();
		int boxWidth;
		int boxHeight;
		if (fixedSize) {
			boxWidth = res.getDimensionPixelSize(DimenIds.maru_adbox_minwidth);
			boxHeight = res.getDimensionPixelSize(DimenIds.maru_adbox_height);
		} else {
			boxWidth = computeWidth();
			boxHeight = computeHeight();
		}
		// Example: a 1080x150 box gives scale min(3.375, 3) = 3, so the image is 960x150.
		float scale = Math.min(boxWidth / 320f, boxHeight / 50f);
		int width = (int) (320f * scale);
		int height = (int) (scale * 50f);
		if (params != null) {
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
			// LinearLayout containers return here; RelativeLayout containers get their gravity set
			// after the if.
			if (!(container instanceof RelativeLayout)) {
				((LinearLayout) container).setGravity(Gravity.CENTER);
				return;
			}
		} else {
			if (!(container instanceof RelativeLayout)) {
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
				linearParams.gravity = Gravity.CENTER;
				((LinearLayout) container).setGravity(Gravity.CENTER);
				view.setLayoutParams(linearParams);
				return;
			}
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height);
			relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			view.setLayoutParams(relativeParams);
		}
		((RelativeLayout) container).setGravity(Gravity.CENTER);
	}

	@SuppressWarnings("deprecation")
	private void attachAdView() {
		if (adView == null)
			return;
		// A view can have only one parent, so it is removed from any earlier container before
		// being added.
		detach(adView);
		layoutAdView(adView, false, 0);
		// Scale is reset to the value chosen at creation on every attach, before the large-screen rules below apply it again.
		adView.setScaleX(adScale);
		adView.setScaleY(adScale);
		if ((layoutFlags & 0x10) == 0 && (layoutFlags & 0x20) == 0 && MainActivity.screenSize >= 10) {
			int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			float scale;
			// Example: adWidth 2000 px on a 1600 px display scales by 0.8.
			if (adWidth > screenWidth) {
				scale = screenWidth * 1f / adWidth;
				adView.setScaleX(scale);
				adView.setScaleY(scale);
			} else if (fixedSize) {
				int width = container.getWidth();
				int height = container.getHeight();
				// An unmeasured container falls back to the size of the topmost view.
				if (width == 0 || height == 0) {
					View root = getRootView(container);
					width = root.getWidth();
					height = root.getHeight();
				}
				scale = Math.min(width * 1f / computeWidth(), height * 1f / computeHeight());
				// Only scales up here; shrinking is handled by the branch above.
				if (scale > 1f) {
					adView.setScaleX(scale);
					adView.setScaleY(scale);
				}
			}
		}
		// If the ad is already the first child, only a new layout pass is needed; any other
		// children are removed first.
		if (container.getChildCount() != 0) {
			if (container.getChildAt(0) == adView) {
				container.requestLayout();
				return;
			}
			container.removeAllViews();
		}
		container.addView(adView);
	}

	/**
	 * Swaps whatever is in the container for the fallback image, sized by layoutFallback.
	 */
	private void attachFallback() {
		detach(fallbackImage);
		layoutFallback(fallbackImage);
		container.removeAllViews();
		container.addView(fallbackImage);
		container.requestLayout();
	}

	/**
	 * Removes the view from its parent, if any; the parent is assumed to be a ViewGroup.
	 */
	static void detach(View view) {
		if (view == null)
			return;
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null)
			parent.removeView(view);
	}

	// Builds a dotted placeholder bitmap of the given size and caches it per size.
	@SuppressWarnings("deprecation")
	static Bitmap createPlaceholder(Activity activity, int adWidth, int adHeight) {
		try {
			if (adHeight == 0)
				adHeight = (int) activity.getResources().getDimension(DimenIds.maru_adbox_height);
			if (adWidth == 0)
				adWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
			@SuppressWarnings("rawtypes")
			Reference ref = (WeakReference) bitmapCache.get(adWidth + "x" + adHeight);
			Bitmap bitmap;
			if (ref != null && (bitmap = (Bitmap) ref.get()) != null)
				return bitmap;
			bitmap = Bitmap.createBitmap(adWidth, adHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			canvas.drawColor(0xff5f5f5f);
			paint.setColor(0xFFa0a0a0);
			float textSize = activity.getResources().getDimension(DimenIds.maru_row_icon_narrow);
			paint.setTextSize(textSize);
			String dots = "●      ●      ●      ●";
			float textWidth = paint.measureText(dots);
			// Baseline at (height + textSize) / 2 puts the text roughly in the vertical middle.
			float yPos = (adHeight + textSize) / 2;
			canvas.drawText(dots, (adWidth - textWidth) / 2, yPos, paint);
			bitmapCache.put(adWidth + "x" + adHeight, new WeakReference<Bitmap>(bitmap));
			return bitmap;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Drops all cached placeholders; the next createPlaceholder call draws them again.
	 */
	static void clearBitmapCache() { bitmapCache.clear(); }

	/**
	 * Creates the dialog slot with no container only when it does not exist yet, and runs its
	 * first step one second later on the main thread.
	 */
	static void loadInstance(Activity activity) {
		if (stickyInstance == null) {
			AdBanner adBanner = getInstance(activity, null, true);
			new Handler(Looper.getMainLooper()).postDelayed(() -> refreshInstance(adBanner), 1000);
		}
	}

	/**
	 * Replaced by parseConfig from config fields 4 to 6.
	 */
	static String adKeyMain = "YOUR_DAUM_AD_KEY_MAIN";
	static String adKeyBackup = "YOUR_DAUM_AD_KEY_BACKUP";
	static String adKeyTertiary = "YOUR_DAUM_AD_KEY_TERTIARY";
	/**
	 * Each pair of arrays lists step types and delays in ms; the sets differ only in the first
	 * delay.
	 */
	final static int[] defaultSequence = { 2, 10 };
	final static int[] defaultDelays = { 30000, 500 };
	final static int[] altSequence = { 2, 10 };
	final static int[] altDelays = { 30000, 500 };
	final static int[] fallbackSequence = { 2, 10 };
	final static int[] fallbackDelays = { 50000, 500 };
	static {
		// Korean means language "ko" or country "kr", case-insensitive; getInstance uses it to
		// decide whether the remote config is fetched.
		Locale locale = AppUtils.getAppLocale();
		isKorean = "ko".equalsIgnoreCase(locale.getLanguage())
				|| "kr".equalsIgnoreCase(locale.getCountry());
	}
	/**
	 * Declared without an initializer, so the value set by the static block above is kept.
	 */
	static boolean isKorean;
	/**
	 * Shared by all instances and replaced whenever a config line is parsed.
	 */
	public static int layoutFlags = 0x10;
	/**
	 * Recomputed as 5 dp in pixels wherever density is first set.
	 */
	public static int paddingPx;
	static boolean loading;
	private ConnectivityManager connectivityManager;
	/**
	 * Raw map of size keys to WeakReference<Bitmap>, shared by all slots.
	 */
	static HashMap bitmapCache = new HashMap();
	/**
	 * Bound to the Looper of the thread that creates the instance, which is where every timer and
	 * posted parse runs.
	 */
	private Handler handler = new Handler();

	/**
	 * Runnable whose stop() sets a flag checked in run(), so a cancelled task does nothing even if
	 * the handler already dequeued it.
	 */
	interface CancelableTask extends Runnable {
		public void stop();
	}

	public static void release() { releaseAll(); }

	/**
	 * Destroys both slots' views and timers and clears the singletons, so the next getInstance
	 * builds fresh instances.
	 */
	public static void releaseAll() {
		if (bannerInstance != null) {
			bannerInstance.destroyAdView();
			bannerInstance = null;
		}
		if (stickyInstance != null) {
			stickyInstance.destroyAdView();
			stickyInstance = null;
		}
	}
}
