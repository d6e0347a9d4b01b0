/*
 * Contract for a stoppable download that reports through the given widgets and returns a file.
 */
package my.adbanner;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import com.daimajia.numberprogressbar.NumberProgressBar;

public interface DownloadJob {
	public abstract File download(NumberProgressBar m, TextView txt, CheckBox chk);
	public abstract void stop();
}
