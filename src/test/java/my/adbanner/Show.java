package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start with Robolectric as the host: builds the launcher activity from the launcher intent (or from a VIEW
 * intent for -Dfile=PATH or URI, with the type Android gives its name, as another app sends it), runs it through its
 * lifecycle, follows the activities it starts, and prints the text of every visible view by position, then the dialogs
 * and popups over it (with their sizes) and the last step's toast.
 * As a device does, it draws the top screen's frames (scrolls and page slides end), gives the top screen window focus
 * after each start and resume, pauses, stops and destroys a screen that finishes, and reports a new speech engine ready.
 * -Dqualifiers=... sets the device; -Dpng=out.png saves the screen. -Druns=N starts as a returning user who has run the
 * app N times. -Dsteps="A;B;..." then works the screens as a user: a step taps the view showing that text, description
 * or id name in a popup or dialog over the top screen or in it (the view's own click handler, else its list row),
 * waiting for it up to 15 s; "long=A" presses it long; "Hint=text" types text into the field with that hint;
 * "Spinner=Item" chooses the item of the spinner with that id name or shown item; "back" presses the Back key on the
 * topmost window; "tap=X,Y" taps as a finger at X,Y as printed, in the topmost window holding it ("long=X,Y" holds a
 * second); "wait=N" lets the app run N seconds; "resume" sends the top screen behind another app's and back (as a
 * browser sign-in does).
 * -Dmaru.dropbox.url, -Dmaru.drive.url, -Dmaru.graph.url point the app at the cloud replacements.
 * Run: mvn -B -q test-compile exec:exec@show [-Dfile=PATH] [-Druns=N] [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // -Dpng saves what is drawn; the tests keep the legacy mode
public class Show {
	public static void main(String[] args) {
		new FileSystemProviders().testRunStarted(null);
		Result r = JUnitCore.runClasses(Show.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		String q = System.getProperty("qualifiers", "");
		if (!q.isEmpty()) RuntimeEnvironment.setQualifiers(q);
		for (String p : new String[] {"maru.dropbox.url", "maru.drive.url", "maru.graph.url"})
			if ("".equals(System.getProperty(p))) System.clearProperty(p); // not given: the services themselves
		Context c = AppHost.prepare();
		Intent intent = c.getPackageManager().getLaunchIntentForPackage("neo.maru");
		String file = System.getProperty("file", "");
		if (!file.isEmpty()) {
			Uri uri = file.matches("^[a-z]+:.*") ? Uri.parse(file) : Uri.fromFile(new File(file).getAbsoluteFile());
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.substring(file.lastIndexOf('.') + 1)));
			intent.setClassName(c, c.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		}
		String runs = System.getProperty("runs", "");
		if (!runs.isEmpty()) // a returning user: setup done, started this many times before
			c.getSharedPreferences("guelga-pref", 0).edit().putInt("runcount", Integer.parseInt(runs)).putInt("guide", 256 | 3 << 24).apply();
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		open(intent, -1);
		settle();
		String steps = System.getProperty("steps", "");
		int toasts = 0;
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			toasts = ShadowToast.shownToastCount();
			if (top().get().isFinishing()) // the last screen finished: the app has closed, as on a device nothing is left to work
				throw new AssertionError("the app has closed (" + top().get().getClass().getSimpleName() + " finished) before " + step);
			if (step.equals("resume")) top().windowFocusChanged(false).pause().resume().windowFocusChanged(true);
			else if (step.equals("back")) {
				List<View> over = over();
				View w = over.isEmpty() ? top().get().getWindow().getDecorView() : over.get(0);
				w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (step.matches("(tap|long)=[0-9.]+,[0-9.]+")) tap(step.substring(step.indexOf('=') + 1).split(","), step.startsWith("long") ? 100 : 1);
			else if (step.startsWith("wait=")) for (int i = Integer.parseInt(step.substring(5)) * 100; i > 0; i--) frame();
			else if (step.startsWith("long=")) press(find(step.substring(5), false));
			else if (step.contains("=")) set(find(step.substring(0, step.indexOf('=')), true), step.substring(step.indexOf('=') + 1));
			else click(find(step, false));
			settle();
		}
		Activity a = top().get();
		View root = a.getWindow().getDecorView();
		System.out.println("=== " + a.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight() + (file.isEmpty() ? "" : " file=" + file));
		if (a.isFinishing()) System.out.println("=== it has finished: the app has closed");
		print(root);
		List<View> over = over();
		for (int i = over.size() - 1; i >= 0; i--) {
			System.out.println("=== " + (over.get(i).getClass().getSimpleName().equals("DecorView") ? "dialog" : "popup") + " over it " + over.get(i).getWidth() + "x" + over.get(i).getHeight());
			print(over.get(i));
		}
		if (ShadowToast.shownToastCount() > toasts) System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
		String png = System.getProperty("png", "");
		if (!png.isEmpty()) {
			frame();
			try (FileOutputStream out = new FileOutputStream(png)) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Integer> requests = new ArrayList<>();
	private Bitmap frame;
	private TextToSpeech tts;

	private ActivityController<? extends Activity> top() {
		return screens.get(screens.size() - 1);
	}

	/** Builds the screen intent names over the top one, which loses focus and pauses, as the system does. */
	private void open(Intent intent, int request) throws Exception {
		if (!screens.isEmpty()) top().windowFocusChanged(false).pause();
		screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().windowFocusChanged(true));
		requests.add(request);
	}

	/** 10 ms of a device: the main loop runs, the top screen draws its frame, a speech engine just built reports ready. */
	private void frame() throws InterruptedException {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
		View root = top().get().getWindow().getDecorView();
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		if (frame == null || frame.getWidth() != w || frame.getHeight() != h) frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		if (ShadowTextToSpeech.getLastTextToSpeechInstance() != tts && (tts = ShadowTextToSpeech.getLastTextToSpeechInstance()) != null)
			Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** The shown windows (dialogs, popups) of the top screen and of those windows, the topmost first. */
	private List<View> over() {
		View root = top().get().getWindow().getDecorView();
		List<IBinder> owners = new ArrayList<>(Arrays.asList(top().get().getWindow().getAttributes().token, root.getWindowToken()));
		List<View> out = new ArrayList<>();
		for (View w : WindowManagerGlobal.getInstance().getWindowViews())
			if (w != root && owners.contains(((WindowManager.LayoutParams) w.getLayoutParams()).token) && owners.add(w.getWindowToken())
				&& w.getVisibility() == View.VISIBLE) out.add(0, w);
		return out;
	}

	/**
	 * About 2 s: background loads finish, started screens are followed, a finished one hands its result to the one below
	 * and is paused, stopped and destroyed.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 100; i++) {
			frame();
			Activity a = top().get();
			ShadowActivity.IntentForResult next = Shadows.shadowOf(a).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null && a.getPackageName().equals(next.intent.getComponent().getPackageName()))
				open(next.intent, next.requestCode);
			else if (next != null && next.requestCode >= 0) // another app's screen answers at once: the sign-in stand-in's with OK
				Shadows.shadowOf(a).callOnActivityResult(next.requestCode, "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.intent.getAction())
					? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
			else if (a.isFinishing() && screens.size() > 1) {
				ActivityController<? extends Activity> done = screens.remove(screens.size() - 1).windowFocusChanged(false).pause();
				int request = requests.remove(requests.size() - 1);
				if (request >= 0) Shadows.shadowOf(top().get()).callOnActivityResult(request,
					Shadows.shadowOf(a).getResultCode(), Shadows.shadowOf(a).getResultIntent());
				top().resume().windowFocusChanged(true);
				done.stop().destroy();
			}
		}
	}

	/** The visible view in a window over the top screen, or in that screen, that shows s (or a field with hint s, or a spinner). */
	private View find(String s, boolean field) throws Exception {
		for (int i = 0; i < 1500; i++) {
			List<View> found = new ArrayList<>();
			for (View w : over()) match(w, s, field, found);
			match(top().get().getWindow().getDecorView(), s, field, found);
			if (!found.isEmpty()) return found.get(0);
			frame();
		}
		throw new AssertionError("nothing shows " + s);
	}

	private static void match(View v, String s, boolean field, List<View> out) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
		String name = null;
		try {
			if (v.getId() > 0) name = v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {} // an id the code made
		if (field ? v instanceof EditText && s.equals(String.valueOf(((EditText) v).getHint()))
				|| v instanceof Spinner && (s.equals(name) || s.equals(String.valueOf(((Spinner) v).getSelectedItem())))
			: v instanceof TextView && s.equals(String.valueOf(((TextView) v).getText())) || s.equals(String.valueOf(v.getContentDescription())) || s.equals(name))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) match(((ViewGroup) v).getChildAt(i), s, field, out);
	}

	/** Types text into a field, or chooses the spinner's item that shows it. */
	private static void set(View v, String text) {
		if (!(v instanceof Spinner)) ((TextView) v).setText(text);
		else for (int i = 0; ; i++)
			if (text.equals(String.valueOf(((Spinner) v).getAdapter().getItem(i)))) {
				((Spinner) v).setSelection(i);
				return;
			}
	}

	/** Taps v: the nearest view holding it with its own click handler, its list row, or the nearest clickable view. */
	private static void click(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView && !p.hasOnClickListeners()) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int position = list.getPositionForView(p);
				list.performItemClick(p, position, list.getItemIdAtPosition(position));
				return;
			}
			if (p.isClickable()) {
				p.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to tap at " + v);
	}

	/** A finger's tap at x,y (as printed) of the topmost window that holds it: a press there and, frames later, the release. */
	private void tap(String[] xy, int frames) throws InterruptedException {
		float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
		View w = top().get().getWindow().getDecorView();
		List<View> over = over();
		for (int i = over.size() - 1; i >= 0; i--) if (x < over.get(i).getWidth() && y < over.get(i).getHeight()) w = over.get(i);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			w.dispatchTouchEvent(e);
			for (int i = action == MotionEvent.ACTION_DOWN ? frames : 1; i > 0; i--) frame();
		}
	}

	/** Presses v long: the nearest long-clickable view holding it, or its list row. */
	private static void press(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
			if (p.isLongClickable() || p.getParent() instanceof AdapterView) {
				p.performLongClick();
				return;
			}
		throw new AssertionError("nothing to press at " + v);
	}

	private static void print(View root) {
		List<String> lines = new ArrayList<>();
		collect(root, lines);
		lines.sort(null);
		for (String l : lines) System.out.println(l.substring(12));
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		Rect r = new Rect();
		if (!v.getGlobalVisibleRect(r)) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0)
				out.add(String.format("%06d%06d[%4d,%4d] %-12s %s", r.top, r.left, r.left, r.top, v.getClass().getSimpleName(), t.toString().replace('\n', ' ')));
		}
		if (v instanceof ImageView && v.isClickable() && v.getId() > 0) // a tappable picture (a help page, an icon): its id name
			out.add(String.format("%06d%06d[%4d,%4d] %-12s %s", r.top, r.left, r.left, r.top, "ImageView", v.getResources().getResourceEntryName(v.getId())));
		if (v instanceof TextPageView && ((TextPageView) v).contentOk) // the reader draws its page itself
			for (int i = ((TextPageView) v).firstLine; i <= ((TextPageView) v).getLastLine(); i++)
				out.add(String.format("%06d%06d[%4d,%4d] %-12s %s", r.top, i, r.left, r.top, "page", ((TextPageView) v).book2.getPage(i)));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
