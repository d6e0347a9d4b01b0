package my.adbanner;

import android.app.Activity;

public class TextRecycleViewActivity extends Activity {
	static TextRecycleViewActivity instance;
}
