/*
 * Holds one app's package, display name, icon and system flag; only the package is set by the
 * constructor.
 */
package my.dorvitra.ext;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String pkg;
	public String name;
	public Drawable icon;
	public boolean system;
	public AppInfo(String pkg) {
		this.pkg = pkg;
	}
}
