package my.adbanner;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** What a device gives the app before it starts: mounted shared storage with free space and the storage permissions. */
public final class AppHost {
	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		Shadows.shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
		app.getSystemService(AppOpsManager.class).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		return app;
	}
}
