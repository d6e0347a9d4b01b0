/*
 * Prompt activity that shows a file's folder and name, or a current and next file pair, and
 * returns a result to its caller. Back and clsQuestion finish with an empty OK result. goLast
 * returns the path of nextFile if there is one, otherwise file, together with the next flag. A
 * banner starts on each focus gain and is cancelled on focus loss or destroy; when there is no
 * next file, it also gets a pending action that runs another AdBanner instance.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class QuestionActivity extends Activity {
	File file;
	File nextFile;
	boolean hasNext;
	View background;
	ViewGroup adContainer;
	AdBanner adManager;
	/**
	 * Most recently created instance; onDestroy clears it only if it still points here, so a newer
	 * instance's reference is kept.
	 */
	static QuestionActivity current;

	public void clsQuestion(View v) {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
	}

    public void goLast(View v) {
    		Intent data = new Intent();
    		data.putExtra("file", (nextFile == null ? file : nextFile).getAbsolutePath());
    		data.putExtra("next", hasNext);
    		setResult(Activity.RESULT_OK, data);
    		finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme(this, true);
		setContentView(LayoutIds.questionactivity);
		current = this;
		if(MainActivity.fullscreenMode > 0) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TextView protocol = (TextView) findViewById(ViewIds.detail1);
        protocol.getPaint().setTextSkewX(-0.25f);
        TextView d2 = (TextView) findViewById(ViewIds.detail2);
        View d31 = findViewById(ViewIds.detail3);
        View d41 = findViewById(ViewIds.detail4);
		TextView q = (TextView) findViewById(ViewIds.question1);
        q.getPaint().setTextSkewX(-0.25f);
		Intent prev = getIntent();
		// The file extra is required; if it is missing, new File(null) throws here.
		file = new File(prev.getStringExtra("file"));
		final String s = prev.getStringExtra("file2");
		// A second file switches the layout from the single-name line (detail2) to the two-row
		// detail3 and detail4 view.
		if(s != null) {
			d2.setVisibility(View.GONE);
			d31.setVisibility(View.VISIBLE);
			d41.setVisibility(View.VISIBLE);
			nextFile = new File(s);
		}
		final String msg = prev.getStringExtra("msg");
		hasNext = prev.getBooleanExtra("next", false);
		background = findViewById(ViewIds.bg);
		if(msg != null) q.setText(msg);
		background.setBackgroundResource(AppUtils.getMainButtonResource());
		final int fgColor = AppUtils.getSecondaryTextColor();
		q.setTextColor(fgColor);
		protocol.setTextColor(fgColor);
		d2.setTextColor(fgColor);
		File par = file.getParentFile();
		String imageParent = PathUtil.getDisplayPath(this, par.getAbsolutePath());
		// Falls back to the raw absolute path when no display form is available.
		if(imageParent == null) imageParent = par.getAbsolutePath();
		if(nextFile != null) {
			TextView dd31 = (TextView) findViewById(ViewIds.detail3_1);
			TextView dd41 = (TextView) findViewById(ViewIds.detail4_1);
			dd31.setTextColor(AppUtils.getSecondaryTextColor());
			dd41.setTextColor(AppUtils.getSecondaryTextColor());
			((TextView) findViewById(ViewIds.detail3_0)).setTextColor(fgColor);
			((TextView) findViewById(ViewIds.detail4_0)).setTextColor(fgColor);
			// For an image whose folder is not the root, the rows show the current and next folder
			// names, and the top line shows the display path up to its last slash; for example,
			// /sdcard/Pics/A gives " /sdcard/Pics/ " with row A, and /A gives " / ".
			if(par.getParentFile() != null && AppUtils.isImageFileName(file.getName())) {
				int n = imageParent.lastIndexOf('/');
				protocol.setText(n > 0 ? (" " + imageParent.substring(0, n + 1) + " ") : " / ");
				dd31.setText(par.getName());
				dd41.setText(nextFile.getParentFile().getName());
				q.setText(ResourceIds.nextopen3);
			} else {
				// Otherwise the top line is the folder with exactly one trailing slash, padded by
				// spaces, and the rows show the two file names.
				protocol.setText(imageParent.endsWith("/") ? (" " + imageParent + " ") : (" " + imageParent + "/ "));
				dd31.setText(file.getName());
				dd41.setText(nextFile.getName());
			}
		} else {
			protocol.setText(imageParent.endsWith("/") ? (" " + imageParent + " ") : (" " + imageParent + "/ "));
			d2.setText(file.getName());
		}
		adContainer = ViewGroup.class.cast(findViewById(ViewIds.adbox));
		if(MainActivity.adMode == 1) adContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus) {
			// Focus moves to the background view each time the window regains it.
			background.requestFocus();
			startAd();
		} else {
			if(adManager != null) {
				adManager.cancelPending();
				adManager = null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    		// Back returns an OK result with an empty intent, the same result as clsQuestion, so
    		// the caller receives no file path.
    		if(keyCode == KeyEvent.KEYCODE_BACK) {
		      setResult(Activity.RESULT_OK, new Intent());
    			finish();
    			return true;
    		} 
    		return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onResume() {
    		super.onResume();
		BackupUtils.applyOrientation(this, MainActivity.instance);
		AppUtils.applyBrightnessValue(this.getWindow(), MainActivity.brightness);
    }

	@Override
	public void onDestroy() { 
		super.onDestroy();
		if(current == this) current = null;
		if(adManager != null) {
			adManager.cancelPending();
			adManager = null;
		}
	}

	public void startAd() {
		if(adManager != null) adManager.cancelPending();
		if(MainActivity.adMode == 1) {
				// The banner width is 90dp converted to pixels for this display.
				adManager = AdBanner.getInstanceForWidth(adContainer, this, AppUtils.dpToPx(this, 90.0f));
				// Only when there is no next file does the banner get a pending action, which
				// refreshes and runs another AdBanner instance.
				if(!hasNext) adManager.setPendingAction(new Runnable() {
					public void run() {
						AdBanner.getInstance(QuestionActivity.this, null, true).refreshAndRun();
					}
				});
				adManager.refreshAndRun();
		}
	}
}
