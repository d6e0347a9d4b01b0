/*
 * Entry activity that opens a text file named by an incoming intent. onCreate loads shared app
 * state and preferences, sets up fullscreen handling, stores a copy of the intent and calls
 * openFile. openFile resolves the intent in a background step, then on the UI thread either copies
 * the content with a progress bar, starts one of two reader activities for a result, or shows a
 * no-file toast. When the reader returns OK without a true closed extra, the launcher marks itself
 * unlocked and opens the same intent again; any other result leads to a cache cleanup and finish.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import com.daimajia.numberprogressbar.NumberProgressBar;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;

public class TextViewLauncher extends Activity {

    Intent intent;
    /**
     * Used for system UI flags in fullscreen mode 2 and to pass the window width to the reader.
     */
    View decorView;
    /**
     * Static, so every launcher instance shares it. It is cleared when a resolve throws, so an
     * earlier result is not reused.
     */
    static TextViewActivity.OpenResult loadResult;

    /**
     * Set only by onActivityResult; once true, every later reader intent carries unlocked=true.
     */
    boolean unlocked;

    /**
     * The first runnable writes loadResult and the second reads it, so the second relies on
     * running after the first.
     */
    void openFile(final Intent intent, final SharedPreferences prefs) {

        final TextView view = findViewById(ViewIds.txt);

        AppUtils.runAsyncTask(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadResult = TextViewActivity.resolveIntent(TextViewLauncher.this, intent, prefs.getInt("tcolor", -2236963), intent.getBooleanExtra("archive", false));
                        } catch (Exception ex) {
                            // A resolve failure shows the cannotview toast here, and the second
                            // runnable then finds loadResult null and also shows nofile.
                            loadResult = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TextViewLauncher.this, ResourceIds.cannotview, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // loadFailed leads to copying the content, a document leads to a reader,
                        // and anything else (a null result, or no document without a failure)
                        // shows the nofile toast.
                        if (loadResult != null && (loadResult.loadFailed || loadResult.document != null)) {
                            if (loadResult.loadFailed) {

                                view.setText(ResourceIds.copying);
                                Uri uri = intent.getData();
                                Bundle extras = intent.getExtras();

                                // When the intent has no data URI, the EXTRA_STREAM extra is used
                                // instead; uri may still be null after this.
                                if (uri == null && extras != null) {
                                    uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                                }
                                final NumberProgressBar prog = findViewById(ViewIds.pro);
                                final Button cancel = findViewById(ViewIds.helpbtn);
                                prog.setVisibility(View.VISIBLE);
                                // The help button doubles as a close control: a tap while its
                                // label is not closefile only relabels it, and a tap while it
                                // reads closefile finishes the activity.
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String closestr = getString(ResourceIds.closefile);
                                        if (closestr.equals(cancel.getText().toString()))
                                            finish();
                                        else
                                            cancel.setText(closestr);
                                    }
                                });
                                cancel.setVisibility(View.VISIBLE);
                                try {
                                    ImageViewLauncher.copyFromUri(TextViewLauncher.this, prog, cancel, view, uri);
                                } catch (IOException e) {
                                    // A copy failure hides the progress bar but leaves the close
                                    // button visible, so the user can still leave through it.
                                    prog.setVisibility(View.GONE);
                                    view.setText(ResourceIds.cannotview);
                                }

                            } else {
                                // Bit 0x100000 of textPaging chooses between the two reader
                                // classes.
                                Intent next;
                                // this option bit selects the recycler-based reader
                                if ((MainActivity.textPaging & 0x100000) == 0)
                                    next = new Intent(TextViewLauncher.this, TextViewActivity.class);
                                else
                                    next = new Intent(TextViewLauncher.this, TextRecycleViewActivity.class);
                                // NO_ANIMATION suppresses the transition; the extras tell the
                                // reader it came from this launcher rather than the main screen
                                // and give it the decor view's width.
                                next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                next.putExtra("fromlauncher", true);
                                next.putExtra("width", decorView.getWidth());
                                next.putExtra("fromMain", false);
                                if (unlocked) {
                                    next.putExtra("unlocked", true);
                                }
                                // Request code 0 is the one onActivityResult checks before
                                // relaunching.
                                startActivityForResult(next, 0);
                                finish();
                            }
                        } else {
                            Toast.makeText(TextViewLauncher.this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                this
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.initAppState(this);
        final SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
        MainActivity.initScreenWidth(this);
        MainActivity.loadPreferences(prefs);
        MainActivity.migrateBookmarks(prefs, false, this);
        AppUtils.applyEdgeToEdgeTheme(this, false);
        setContentView(LayoutIds.launcher);
        Resources res = this.getResources();
        BitmapDrawable bd = new BitmapDrawable(res, AppUtils.decodeRawBitmap(res, DrawableIds.pattern));
        bd.setTileModeX(Shader.TileMode.REPEAT);
        bd.setTileModeY(Shader.TileMode.REPEAT);

        decorView = getWindow().getDecorView();
        // Any mode above 0 hides the status bar with FLAG_FULLSCREEN; mode 2 also keeps navigation
        // hidden in sticky immersive mode.
        if (MainActivity.fullscreenMode > 0) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (MainActivity.fullscreenMode == 2) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the navigation bar becomes visible, the immersive flags are set
                        // again so it hides.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
            }
        }

        Intent intent1 = getIntent();
        // The clone is kept in the field and reused for every later open, including the relaunch
        // from onActivityResult.
        intent = (Intent) intent1.clone();

        AdBanner.initializeOnce(this, true);
        launchWithPrefs(prefs);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.lockOrientationByRotation(this);

        // Mode 2 flags are set again on each resume, not only through the visibility listener,
        // which reacts only once navigation shows.
        if (MainActivity.fullscreenMode == 2) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Both onCreate and onActivityResult open the file through here with the stored intent clone.
     */
    void launchWithPrefs(SharedPreferences prefs) {
        openFile(intent, prefs);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(reqCode, resultCode, data);

            // A relaunch needs request code 0, non-null data, RESULT_OK and no true closed extra;
            // it sets unlocked first so the next reader intent carries it, and returns before
            // finish.
            if (reqCode == 0 && data != null
                    && resultCode == RESULT_OK
                    && !data.getBooleanExtra("closed", false)) {
                unlocked = true;
                launchWithPrefs(getSharedPreferences("guelga-pref", 0));
                return;
            }
            // Only the non-relaunch path reaches the cleanup, and an exception anywhere above
            // skips straight to finish.
            BackupUtils.clearUnusedCache(this, null, null);
        } catch (Exception ignored) {
        }
        finish();
    }
}
