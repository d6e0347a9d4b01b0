/*
 * Shows a list of text entries taken from a reading screen that is already open, and turns a
 * tapped entry into a bookmark. The intent extra "class2" picks the source, either the
 * TextRecycleViewActivity instance or the TextViewActivity page view. The "class" extra picks
 * which activity receives the bookmark through TextPageView.addBookmark. Fullscreen mode,
 * orientation and brightness come from static fields of MainActivity, and a banner ad runs only
 * while the window has focus and adMode is 1.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class AddBookActivity extends Activity {
	View decorView;
	ArrayList<SearchActivity2.SearchResult> items;
	/**
	 * Simple class names from the "class" and "class2" extras, compared with getSimpleName(); a
	 * missing extra is null and matches nothing.
	 */
	String launchClass, launchClass2;
	ListView listView;
	/**
	 * Non-null only between startAd and the next focus loss or onDestroy.
	 */
	AdBanner adController;
	ViewGroup adContainer;

	public void goHelp(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://blog.example/help/addbook"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		launchClass = i.getStringExtra("class");
		launchClass2 = i.getStringExtra("class2");

		// The source screen must still be alive, otherwise the activity closes before any layout
		// is set, because building items further down would dereference its instance.
		if (TextRecycleViewActivity.class.getSimpleName().equals(launchClass2)) {
			if (TextRecycleViewActivity.instance == null) {
				Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else if (TextViewActivity.instance == null || TextViewActivity.instance.pageView == null) {
			Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		decorView = getWindow().getDecorView();
		
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Mode 2 also hides the navigation bar in sticky immersive mode, and the listener
			// hides it again whenever the system shows it.
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int vis) {
						if ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});

			}
		}

		AppUtils.applyEdgeToEdgeTheme(this, false);

		setContentView(LayoutIds.addbookactivity);

		listView = (ListView) findViewById(ViewIds.list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int pos, long id) {
				SearchRowHolder holder = (SearchRowHolder) v.getTag();
				// Title rows have text set to null, so tapping them does nothing.
				if (holder != null && holder.text != null) {
					// finish only schedules closing, so the bookmark code below still runs.
					finish();
					
					// When launched from FSTextActivity the bookmark goes there and the callback
					// makes it reload its bookmarks; launchClass2 decides whether the text comes
					// from the recycle-view document or the page view.
					if (FSTextActivity.class.getSimpleName().equals(launchClass) && FSTextActivity.instance != null) {
						if (TextRecycleViewActivity.class.getSimpleName().equals(launchClass2)
								&& TextRecycleViewActivity.instance != null) {
							
							TextPageView.addBookmark(FSTextActivity.instance,
								TextRecycleViewActivity.instance.document,
								holder.text, holder.chapter, holder.verse,
								TextRecycleViewActivity.instance.isEmbedTypeface(),
								new Runnable() { public void run() { FSTextActivity.instance.reloadBookmarks(); } });
							
						} else {
							TextPageView.addBookmark(FSTextActivity.instance,
									TextViewActivity.instance.pageView.getTextInterface(),
									holder.text, holder.chapter, holder.verse,
									TextViewActivity.instance.isEmbeddedFontActive(),
									new Runnable() { public void run() { FSTextActivity.instance.reloadBookmarks(); } });
							
						}
					} else {

						// Otherwise the launching reading screen gets the bookmark with no
						// callback, and any other launchClass only closes this activity.
						if (TextViewActivity.class.getSimpleName().equals(launchClass)
								&& TextViewActivity.instance != null) {
							TextPageView.addBookmark(TextViewActivity.instance,
									TextViewActivity.instance.pageView.getTextInterface(),
									holder.text, holder.chapter, holder.verse,
									TextViewActivity.instance.isEmbeddedFontActive(),
									null);

						} else if (TextRecycleViewActivity.class.getSimpleName().equals(launchClass)) {
							if (TextRecycleViewActivity.instance == null)
								return;
							
							TextPageView.addBookmark(TextRecycleViewActivity.instance,
									TextRecycleViewActivity.instance.document,
									holder.text, holder.chapter, holder.verse,
									TextRecycleViewActivity.instance.isEmbedTypeface(),
									null);
						}
					}
				}
			}
		});

		if (TextRecycleViewActivity.class.getSimpleName().equals(launchClass2)) {
			// Reached only after the matching instance passed the null checks at the top of
			// onCreate.
			items = TextRecycleViewActivity.instance.buildSearchList();
		} else {
			items = TextViewActivity.instance.pageView.getTextsInPage();

		}
		listView.setAdapter(new BookListAdapter());

		adContainer = (ViewGroup) findViewById(ViewIds.adbox);

		// Only the container is made visible here; the ad itself starts in onWindowFocusChanged.
		if (MainActivity.adMode == 1) {
			adContainer.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adController != null) {
			adController.cancelPending();
			adController = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Any value other than 4 is passed straight to setRequestedOrientation, while 4 hands
			// over to AppUtils.lockOrientationByRotation.
			if (MainActivity.orientation != 4)
				setRequestedOrientation(MainActivity.orientation);
			else
				AppUtils.lockOrientationByRotation(this);

			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

			if (MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} catch (Exception e) {
			// Failures while applying display settings are reported through
			// AppUtils.sendErrorReport instead of crashing the resume.
			AppUtils.sendErrorReport(this,
					AppUtils.stackTraceToString(e),
					ResourceIds.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus gain starts the ad; focus loss cancels it and drops the controller, so the next
		// focus gain builds a new one.
		if (hasFocus) {
			startAd();
		} else {
			if (adController != null) {
				adController.cancelPending();
				adController = null;
			}
		}
	}

	public void startAd() {
		// The previous controller is cancelled first so it does not keep running beside the new
		// one.
		if (adController != null)
			adController.cancelPending();

		if (MainActivity.adMode == 1) {
			adController = AdBanner.getInstanceForHeight(adContainer, this);
			adController.refreshAndRun();
		}
	}

	/**
	 * Cached in each row view's tag; besides the views it carries the bookmark target read by the
	 * click listener.
	 */
	class SearchRowHolder {
		TextView labelView, label2View, titleView;
		int book, chapter, verse;
		String text;

		SearchRowHolder(TextView v1, TextView v2, TextView v3) {
			labelView = v1;
			label2View = v2;
			titleView = v3;
		}
	}

	public class BookListAdapter extends ArrayAdapter<SearchActivity2.SearchResult> {
		LayoutInflater inflater;

		public BookListAdapter() {
			super(AddBookActivity.this, LayoutIds.search_row, items);

			inflater = LayoutInflater.from(AddBookActivity.this);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TextView label, label2, title;
			SearchRowHolder holder;

			// Rows are recycled, so a view is inflated and tagged only when none is passed in.
			if (view == null) {
				view = inflater.inflate(LayoutIds.search_row, null);

				label = (TextView) view.findViewById(ViewIds.label);
				label2 = (TextView) view.findViewById(ViewIds.label2);
				title = (TextView) view.findViewById(ViewIds.title);

				holder = new SearchRowHolder(label, label2, title);
				view.setTag(holder);
			} else {
				holder = (SearchRowHolder) view.getTag();
				label = holder.labelView;
				label2 = holder.label2View;
				title = holder.titleView;

			}

			SearchActivity2.SearchResult item = items.get(position);
			// A non-null key marks a section title row, and the holder fields are cleared because
			// the holder may come from a recycled entry row.
			if (item.key != null) {
				title.setText(item.key);
				title.setVisibility(View.VISIBLE);

				label.setVisibility(View.GONE);
				label2.setVisibility(View.GONE);
				// title rows carry no bookmark target
				holder.book = -1;
				holder.chapter = -1;
				holder.verse = -1;
				holder.text = null;
			} else {
				title.setVisibility(View.GONE);

				label.setVisibility(View.VISIBLE);
				label2.setVisibility(View.VISIBLE);

				label.setText(item.location);
				label2.setText(item.snippet);
				// matchOffset, blockIndex and charIndex are copied into book, chapter and verse;
				// the click handler passes only chapter, verse and text to addBookmark.
				holder.book = item.matchOffset;
				holder.chapter = item.blockIndex;
				holder.verse = item.charIndex;
				holder.text = item.snippet.toString();
			}

			return view;
		}
	}
}
