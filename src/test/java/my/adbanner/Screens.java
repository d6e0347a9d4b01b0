package my.adbanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import app.resources.ViewIds;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers for the screens: a returning user's start, pumping the loopers, waiting for the app's background work. */
final class Screens {
	/** The settings of a user who has run the app before: past the setup screen and the storage guide. */
	static SharedPreferences.Editor returningUser(Context c) {
		File home = new File(Environment.getExternalStorageDirectory(), "home");
		home.mkdirs();
		return c.getSharedPreferences("guelga-pref", 0).edit().putInt("runcount", 5).putInt("guide", 256 | 3 << 24)
			.putString("homedir", home.getAbsolutePath());
	}

	/** Starts the main screen from the launcher intent, as the system does. */
	static MainActivity startMain(Context c) {
		Intent intent = c.getPackageManager().getLaunchIntentForPackage("neo.maru");
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Builds the activity the given one started last (the way the system would start it). */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null || !cls.getName().equals(next.getComponent().getClassName())) throw new AssertionError("started: " + next);
		T a = Robolectric.buildActivity(cls, next).setup().get();
		idle();
		return a;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps the main looper until cond holds (at most 10 s, for the app's own worker threads). */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		if (!cond.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Advances the main looper's clock, for the app's delayed posts. */
	static void later(long ms) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the row of the preference key in a settings screen, as a user does. */
	static void tapPreference(PreferenceActivity a, String key) {
		ListAdapter rows = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				a.getListView().performItemClick(null, i + a.getListView().getHeaderViewsCount(), i);
				idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	/** Taps the keys of the lock screen's keypad. */
	static void typePin(Activity lock, String digits) {
		GridView pad = lock.findViewById(ViewIds.gridview);
		for (char d : digits.toCharArray()) {
			Button key = null;
			for (int i = 0; i < pad.getChildCount(); i++)
				if (pad.getChildAt(i) instanceof Button && ((Button) pad.getChildAt(i)).getText().toString().equals(String.valueOf(d))) key = (Button) pad.getChildAt(i);
			key.performClick();
		}
		later(200);
	}

	static Dialog lastDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a view of the dialog on top (for the app's dialogs: ViewIds.bg3 is yes, bg5 the other button). */
	static void tap(int viewId) {
		lastDialog().findViewById(viewId).performClick();
		idle();
	}

	/** Taps row i of the list dialog on top (ListMenuDialog). */
	static void tapRow(int i) {
		ListView rows = lastDialog().findViewById(ViewIds.mylist);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		idle();
	}

	/** Taps the view of activity a whose text is that of string res (the menu's buttons). */
	static void tapText(Activity a, int res) {
		String text = a.getString(res);
		List<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
	}

	/** Hands the result the child activity set back to the activity that started it for a result. */
	static void returnResult(Activity parent, Activity child) {
		Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
		idle();
	}
}
