/*
 * Declares callbacks with no bodies or shared state here: parameterless notices, a generic result
 * object, lists with preferences for saving state, a list pair on change, and a selected file with
 * its entry, flags and number.
 */
package my.adbanner;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

public interface Callback {

    public void updateStatus();

    public void onResume2();

    public void onResult(Object things);

    public void onSaveState(List tagged, List opened, SharedPreferences p);

    public void onListsChanged(List opened, List bookmarked);

    public void onRefresh();

    public void onClose();

    void onFileSelected(File f, int flags, FileEntry item, int number);

    public void onReset();

    public void onCancel();
}
