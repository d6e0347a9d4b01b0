package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.daimajia.numberprogressbar.NumberProgressBar;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * The image twin of TextViewLauncher, for files opened from other apps. It opens the intent's
 * content in the background, then starts the viewer chosen by ani2 with the result in info. Content
 * that cannot be opened in place is first copied from its uri with a progress bar.
 */
public class ImageViewLauncher extends Activity {

	/** The opened content, taken over (and cleared) by the viewer started with "fromlauncher". */
	static ImageViewActivity.OpenParams info;

	void openFile(final Intent intent) {
		final TextView view = findViewById(ViewIds.txt);
		AppUtils.runAsyncTask(
				new Runnable() {
					@Override
					public void run() {
						info = ImageViewActivity.openIntent(ImageViewLauncher.this, intent, false, false);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						if (info != null && info.document != null) {
							startViewer();
							return;
						}
						Uri uri = intent.getData();
						Bundle extras = intent.getExtras();
						if (uri == null && extras != null) uri = (Uri) extras.get(Intent.EXTRA_STREAM);
						if (uri == null || "file".equals(uri.getScheme())) {
							Toast.makeText(ImageViewLauncher.this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
						view.setText(ResourceIds.copying);
						final NumberProgressBar prog = findViewById(ViewIds.pro);
						final Button cancel = findViewById(ViewIds.helpbtn);
						prog.setVisibility(View.VISIBLE);
						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String closestr = getString(ResourceIds.closefile);
								if (closestr.equals(cancel.getText().toString())) finish();
								else cancel.setText(closestr);
							}
						});
						cancel.setVisibility(View.VISIBLE);
						try {
							copyFromUri(ImageViewLauncher.this, prog, cancel, view, uri);
						} catch (IOException e) {
							Toast.makeText(ImageViewLauncher.this, ResourceIds.cannotview, Toast.LENGTH_SHORT).show();
						}
					}
				},
				this);
	}

	/** Starts the viewer that ani2 selects, as MainActivity does. */
	void startViewer() {
		Intent next;
		switch (MainActivity.ani2 & 0xff) {
		case 255:
		case 1:
			next = new Intent(this, ImageRecycleViewActivity.class);
			break;
		case 2:
			next = new Intent(this, ImageRecycleViewHorizontal.class);
			break;
		default:
			next = new Intent(this, ImageViewActivity.class);
		}
		next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		next.putExtra("fromlauncher", true);
		next.putExtra("fromMain", false);
		startActivity(next);
		finish();
	}

	/**
	 * Copies the content of uri into the cache under its display name in the background, showing
	 * the percentage in prog, then opens the copy in a new instance of the calling activity. It
	 * stops once the activity is finishing (a second tap on cancel).
	 */
	static void copyFromUri(final Activity activity, final NumberProgressBar prog, final Button cancel, final TextView view, final Uri uri) throws IOException {
		String name = null;
		long size = -1;
		Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int n = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int s = cursor.getColumnIndex(OpenableColumns.SIZE);
					if (n >= 0) name = cursor.getString(n);
					if (s >= 0 && !cursor.isNull(s)) size = cursor.getLong(s);
				}
			}
			finally {
				cursor.close();
			}
		}
		if (name == null) name = uri.getLastPathSegment();
		final File target = new File(activity.getCacheDir(), AppUtils.sanitizeFileName(name));
		final InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) throw new IOException(uri.toString());
		final long total = size;
		prog.setMax(100);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean done = false;
				try {
					OutputStream out;
					try {
						out = new FileOutputStream(target);
					} catch (IOException e) {
						in.close();
						throw e;
					}
					try {
						byte[] buffer = new byte[65536];
						long copied = 0;
						int n;
						while (!activity.isFinishing() && (n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
							copied += n;
							if (total > 0) {
								final int percent = (int) (copied * 100 / total);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										prog.setProgress(percent);
									}
								});
							}
						}
						done = !activity.isFinishing();
					}
					finally {
						out.close();
						in.close();
					}
				}
				catch (IOException e) {
					done = false;
				}
				final boolean copied = done;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!copied) {
							target.delete();
							if (!activity.isFinishing()) view.setText(ResourceIds.cannotview);
							return;
						}
						Intent next = new Intent(Intent.ACTION_VIEW, Uri.fromFile(target), activity, activity.getClass());
						next.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						activity.startActivity(next);
						activity.finish();
					}
				});
			}
		}).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initAppState(this);
		SharedPreferences prefs = getSharedPreferences("guelga-pref", 0);
		MainActivity.loadPreferences(prefs);
		AppUtils.applyEdgeToEdgeTheme(this, false);
		setContentView(LayoutIds.launcher);
		openFile((Intent) getIntent().clone());
	}
}
