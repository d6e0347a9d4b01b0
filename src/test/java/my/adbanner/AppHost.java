package my.adbanner;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** What a device gives the app before it starts: mounted shared storage with free space and the storage permissions. */
public final class AppHost {
	private static final Map<Field, Object> START = new HashMap<>();
	private static Application last;

	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != last) freshProcess();
		last = app;
		ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		Shadows.shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		app.getSystemService(AppOpsManager.class).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		return app;
	}

	/**
	 * The tests share one process: at a test's first call the statics of MainActivity (settings, screens, the day's notice) and
	 * AppUtils (the worker pool, which screens left open hold with their loops) go back to the values the first test saw.
	 * A test that starts the app anew within itself calls it too.
	 */
	static void freshProcess() {
		try {
			for (Class<?> c : new Class<?>[] {MainActivity.class, AppUtils.class}) for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				if (!START.containsKey(f)) START.put(f, f.get(null));
				else if (f.get(null) instanceof Collection) ((Collection<?>) f.get(null)).clear();
				else if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
				else f.set(null, START.get(f));
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
