package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start with Robolectric as the host: builds the launcher activity from the launcher intent (or from a VIEW
 * intent for -Dfile=PATH or URI, as another app sends it), runs it through its lifecycle, follows the activities it starts,
 * and prints the text of every visible view by position. -Dqualifiers=... sets the device; -Dpng=out.png saves the screen.
 * -Druns=N starts as a returning user who has run the app N times.
 * Run: mvn -B -q test-compile exec:exec@show [-Dfile=PATH] [-Druns=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Show {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Show.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		String q = System.getProperty("qualifiers", "");
		if (!q.isEmpty()) RuntimeEnvironment.setQualifiers(q);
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
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		for (int i = 0; i < 100; i++) { // about 2 s: background loads finish, started activities are followed
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			Intent next = Shadows.shadowOf(a).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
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
