package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start with Robolectric as the host: builds the launcher activity from the launcher intent (or from a VIEW
 * intent for -Dfile=PATH or URI, as another app sends it), runs it through its lifecycle, follows the activities it starts,
 * and prints the text of every visible view by position. -Dqualifiers=... sets the device; -Dpng=out.png saves the screen.
 * -Druns=N starts as a returning user who has run the app N times. -Dsteps="A;B;..." then works the screens as a user:
 * a step taps the view (or list row) showing that text, description or id name, waiting for it up to 15 s; "Hint=text"
 * types text into the field with that hint; "resume" sends the top screen behind another app's and back (as a browser
 * sign-in does). -Dmaru.dropbox.url, -Dmaru.drive.url, -Dmaru.graph.url point the app at the cloud replacements.
 * Run: mvn -B -q test-compile exec:exec@show [-Dfile=PATH] [-Druns=N] [-Dsteps=...]
 */
@RunWith(RobolectricTestRunner.class)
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
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, URLConnection.guessContentTypeFromName(file));
			intent.setClassName(c, c.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		}
		String runs = System.getProperty("runs", "");
		if (!runs.isEmpty()) // a returning user: setup done, started this many times before
			c.getSharedPreferences("guelga-pref", 0).edit().putInt("runcount", Integer.parseInt(runs)).putInt("guide", 256 | 3 << 24).apply();
		open(intent, -1);
		settle();
		String steps = System.getProperty("steps", "");
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			if (step.equals("resume")) screens.get(screens.size() - 1).pause().resume();
			else if (step.contains("=")) ((TextView) find(step.substring(0, step.indexOf('=')), true)).setText(step.substring(step.indexOf('=') + 1));
			else click(find(step, false));
			settle();
		}
		Activity a = screens.get(screens.size() - 1).get();
		View root = a.getWindow().getDecorView();
		System.out.println("=== " + a.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight() + (file.isEmpty() ? "" : " file=" + file));
		print(root);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("=== dialog over it");
			print(d.getWindow().getDecorView());
		}
		String png = System.getProperty("png", "");
		if (!png.isEmpty()) {
			Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Integer> requests = new ArrayList<>();

	/** Builds the screen intent names over the top one, which pauses, as the system does. */
	private void open(Intent intent, int request) throws Exception {
		if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
		screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		requests.add(request);
	}

	/** About 2 s: background loads finish, started screens are followed, a finished one hands its result to the one below. */
	private void settle() throws Exception {
		for (int i = 0; i < 100; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			Activity a = screens.get(screens.size() - 1).get();
			ShadowActivity.IntentForResult next = Shadows.shadowOf(a).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null && a.getPackageName().equals(next.intent.getComponent().getPackageName()))
				open(next.intent, next.requestCode);
			else if (next != null && next.requestCode >= 0) // another app's screen answers at once: the sign-in stand-in's with OK
				Shadows.shadowOf(a).callOnActivityResult(next.requestCode, "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(next.intent.getAction())
					? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
			else if (a.isFinishing() && screens.size() > 1) {
				screens.remove(screens.size() - 1);
				int request = requests.remove(requests.size() - 1);
				if (request >= 0) Shadows.shadowOf(screens.get(screens.size() - 1).get()).callOnActivityResult(request,
					Shadows.shadowOf(a).getResultCode(), Shadows.shadowOf(a).getResultIntent());
				screens.get(screens.size() - 1).resume();
			}
		}
	}

	/** The visible view in the dialog over the top screen, or in that screen, that shows s (or a field with hint s). */
	private View find(String s, boolean field) throws Exception {
		for (int i = 0; i < 1500; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			List<View> found = new ArrayList<>();
			if (d != null && d.isShowing()) match(d.getWindow().getDecorView(), s, field, found);
			match(screens.get(screens.size() - 1).get().getWindow().getDecorView(), s, field, found);
			if (!found.isEmpty()) return found.get(0);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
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
			: v instanceof TextView && s.equals(String.valueOf(((TextView) v).getText())) || s.equals(String.valueOf(v.getContentDescription())) || s.equals(name))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) match(((ViewGroup) v).getChildAt(i), s, field, out);
	}

	/** Taps v: its list row, or the nearest clickable view holding it. */
	private static void click(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView) {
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
		if (v instanceof TextPageView && ((TextPageView) v).contentOk) // the reader draws its page itself
			for (int i = ((TextPageView) v).firstLine; i <= ((TextPageView) v).getLastLine(); i++)
				out.add(String.format("%06d%06d[%4d,%4d] %-12s %s", r.top, i, r.left, r.top, "page", ((TextPageView) v).book2.getPage(i)));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
