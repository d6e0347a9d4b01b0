/*
 * Defines the callbacks a file browser view exposes: setting the current directory, item list,
 * selection and view mode, navigating and reloading, reading the cache, file and selection lists,
 * and passing results, shares and option or menu events back to the host.
 */
package my.adbanner;

import android.net.Uri;
import android.view.View;

import app.jaltetia.CloudFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface FileBrowserCallback {
	void setCurrentDir(File dir);

	void setItems(List items);

	void setMultiSelect(boolean enabled);

	void navigateTo(File dir, boolean fromUser, int mode);

	void dismiss();

	void reload();

	HashMap getCache();

	void setViewMode(int mode);

	void refresh();

	String getCurrentPath();

	ArrayList getFiles();

	ArrayList getSelectedItems();

	ArrayList getCheckedFiles();

	void clearSelection();

	void handleResult(Object result);

	void shareUri(Uri public_uri, String path);

	void showOptions(CloudFile f, boolean sel, boolean multi, boolean deb);

	void onItemMenu(int menuId, View view, int clickedId);
}
