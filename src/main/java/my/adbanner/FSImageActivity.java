/*
 * Runs a fast-seek and bookmark screen on top of the image viewer owned by
 * ImageViewActivity.instance, letting the user pick a page with a seek bar, a wheel or a numeric
 * keypad, chosen by MainActivity.seekMode. Seek controls only record the chosen page and a
 * timestamp through markSeek. A background loop started in restoreState posts updatePageTask to
 * the UI thread once input has been idle for more than SCREEN_DELAY ms, and setPage then moves the
 * viewer. Bookmarks for the open file are read from shared preferences under "bm-img-" plus its
 * path and shown in the list. When viewMode is above 2, each content item counts as two seek
 * positions, so position p maps to item p/2.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import wheeladapter.PageWheelAdapter;
import wheeladapter.TwoSideWheelAdapter;
import wheeladapter.WheelAdapterBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.DimenIds;

@SuppressLint("NewApi")
public class FSImageActivity extends ListActivity {
	FSImageView  previewView;  
	ImageViewView viewer;
	TextView seekTitle, seekTitle2, numberInput, detailName;
	
	/**
	 * currentPage is the position last chosen by a seek control, and shownPage is the last
	 * position pushed to the viewer. targetPage is the 0-based page of the selected bookmark, or
	 * -1 when there is none. pageCount is the number of seek positions, which is doubled in
	 * two-side view modes.
	 */
	int currentPage = -1, shownPage=-1, targetPage=-1, pageCount;
	/**
	 * Volatile because the poll thread reads it. A positive value is the time of the last seek. 0
	 * keeps the loop alive but lets no update fire. -1 makes the loop exit.
	 */
	volatile long lastSeekTime;
	/**
	 * Guards restoreState so that each activity instance starts at most one poll thread.
	 */
	private boolean pollStarted;
	private static final int SCREEN_DELAY = 100;

	/**
	 * Raw list of FileEntry.DefaultEntry items backing FileListAdapter; loadBookmarks clears and
	 * refills it.
	 */
	ArrayList bookmarks = new ArrayList();
	Uri fileUri;
	String bookmarkName;
	/**
	 * List position of the highlighted bookmark. loadBookmarks also uses it to choose which entry
	 * sets targetPage and pendingOffset.
	 */
	int bookmarkIndex;

	View decorView, bookmarkHead, bookmarkFoot, bookmarkView, menusView, spaceView;
	/**
	 * shown becomes true once restoreState finds a current item, so onWindowFocusChanged does not
	 * restore again. fromMenu comes from the "menu" intent extra.
	 */
	boolean shown, fromMenu;
	ViewGroup adBox;
	AdBanner adHelper;
	Button collapseButton, addBookButton, sortButton;
	ExpandAnimation expandAnim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences are loaded before any MainActivity static flag below is read, because those
		// flags choose the layout, the fullscreen mode and the ad mode.
		MainActivity.initAppState(this);
		SharedPreferences p = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		MainActivity.loadPreferences(p); // 환경설정 읽기.

		// The viewer is borrowed from the running ImageViewActivity. Without it there is nothing
		// to seek, so the activity closes at once.
		if (ImageViewActivity.instance == null || ImageViewActivity.instance.viewer==null) {
			finish();
			return;
		}
		AppUtils.applyEdgeToEdgeTheme(this, true);
		// Keypad mode (seekMode 2) uses its own layout. Every other mode shares the same one.
		setContentView(MainActivity.seekMode != 2 ? LayoutIds.fastseekactivity2 : LayoutIds.fastseekactivity2_no);
		previewView = (FSImageView) findViewById(ViewIds.preview);
		viewer = ImageViewActivity.instance.viewer;
		seekTitle = (TextView) findViewById(ViewIds.fastseektitle);
		seekTitle2 = (TextView) findViewById(ViewIds.fastseektitle2);
		detailName = (TextView) findViewById(ViewIds.detailname);

		bookmarkHead = findViewById(ViewIds.bookmark_head);
		bookmarkFoot = findViewById(ViewIds.bookmark_foot);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
		collapseButton = (Button)bookmarkHead.findViewById(ViewIds.collaps);
		addBookButton = (Button)bookmarkHead.findViewById(ViewIds.addbook);
		sortButton = (Button)bookmarkHead.findViewById(ViewIds.sortbook);

		bookmarkView = findViewById(ViewIds.bookmark);
		spaceView = findViewById(ViewIds.space);
		menusView = findViewById(ViewIds.menus);
		fromMenu = getIntent().getBooleanExtra("menu", false);
		if (fromMenu) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
			// Bits 8 to 15 of menuButton select the slide variant when equal to 3, which swaps the
			// invert button for the slide button.
			if ((MainActivity.menuButton >> 8 & 0xff/*slide*/) == 3) { // 슬라이드모드
				findViewById(ViewIds.invertId).setVisibility(View.GONE);
				findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);

			}

			// Today's date as yyyyMMdd is compared with the stored MainActivity.currentPath. The
			// dialog shows only when they differ, and the date is then stored, so it appears at
			// most once per calendar day.
			String todayDateStr = new SimpleDateFormat("yyyyMMdd").format(new Date(BackupUtils.now()));
			if (!todayDateStr.equals(MainActivity.currentPath)) {
				MainActivity.currentPath = todayDateStr;
				CharSequence message = AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5));
				BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2),
						message, false, false);
			}
		}

		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			// 전체화면
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// In mode 2 the navigation bar is hidden again whenever the system brings it back.
			if (MainActivity.fullscreenMode == 2)
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Note that system bars will only be "visible" if none of the
						// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
											View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
						}
					}
				});
		}

		adBox = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1)  //광고 표시하기
			adBox.setVisibility(View.VISIBLE);

		// The file URI keys bookmark storage. If it is null, loadBookmarks leaves the list empty.
		fileUri = getIntent().getParcelableExtra("file");
		// A long press opens the rename or delete menu for that row. Returning true consumes the
		// event so no normal click follows.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				showBookmarkMenu((FileEntry.DefaultEntry)parent.getItemAtPosition(position));
				return true;
			}
		});
		loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
	}

	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		// Tapping the row that is already highlighted confirms the jump through goTo. A first tap
		// only selects the row and previews it.
		if (bookmarkIndex == position) {
			goTo(null);
			return;
		}
		highlightBookmarks(l, v);
		String line = ((FileEntry.DefaultEntry)l.getItemAtPosition(position)).getKey();
		bookmarkName=null;

		// Keys have the form "name,page:offset", where the name is optional. For "Intro,12:1", n
		// is 5, the name is "Intro", targetPage is 11 and the offset is 1. For "5", n is -1 and
		// substring(0) keeps the whole string, giving targetPage 4 and offset 0.
		int n = line.indexOf(',');
		if(n>0) bookmarkName=line.substring(0, n);
		line = line.substring(n+1);

		bookmarkIndex = position;
		String[] tokens = line.split(":");
		targetPage=Integer.parseInt(tokens[0])-1;
		if(tokens.length>1) {
			pendingOffset=Integer.parseInt(tokens[1]);
		}
		else pendingOffset=0;
		// The highlight and preview are deferred past the current click. highlightBookmarks only
		// resets the other rows, so this styles the tapped row as active and draws its page.
		handler.post(new Runnable(){
			@Override public void run() {
				runOnUiThread(new Runnable(){
					@Override public void run() {
						BookmarkHolder hold = (BookmarkHolder) v.getTag();
						int currentFontColor;
						if ((MainActivity.themeFlags &0xff00)==0x100) { //Theme: White
							hold.icon.setImageResource(DrawableIds.bookmark_act_black);
							currentFontColor=Color.BLACK;
						}
						else {
							hold.icon.setImageResource(DrawableIds.bookmark_act);
							currentFontColor= 0xffffd387;
						}
						hold.fileNo.setTextColor(currentFontColor);
						hold.fileNo.setTypeface(MainActivity.boldTypeface);
						previewView.showImage(targetPage, pendingOffset);
					}
				});
			}
		});
	}
	/**
	 * Row views cached in each list row's tag, so getView and the highlight code can restyle rows
	 * without findViewById.
	 */
	static class BookmarkHolder {
		public BookmarkHolder(ImageView i, TextView f) {
			icon=i;
			fileNo=f;
		}
		ImageView icon;
		TextView fileNo;
	}

	public void goHelp(View v) {
		String url = "https://help.example/fastseek";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	/**
	 * Only acts when a bookmark target exists. Setting lastSeekTime to -1 stops the poll loop
	 * before the viewer jumps and the screen closes.
	 */
	public void goTo(View v) {
		if (targetPage >= 0) {
			lastSeekTime=-1;
			viewer.selectPage(targetPage, pendingOffset);
			finish();
		}
	}
	
	@Override public void onResume() {
		super.onResume();
		// Any failure while setting up is sent as an error report instead of crashing the screen.
		try {
			BackupUtils.applyOrientation(this, ImageViewActivity.instance);
			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
			if (MainActivity.fullscreenMode == 2) decorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar

			// setupSeekControl must run first, because restoreState uses pageCount and the wheel
			// or seek bar it creates.
			setupSeekControl();
			restoreState();
		} catch (Exception e) {
			String errorMessage = AppUtils.stackTraceToString(e);
			AppUtils.sendErrorReport(this, errorMessage, ResourceIds.errormail_title); // 에러보고
		}
	}

	@Override public void onPause() {
		super.onPause();
		// 0 keeps the poll thread running but blocks updates, since the loop fires only when
		// lastSeekTime is positive.
		lastSeekTime=0;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// -1 makes the poll loop exit on its next check.
		lastSeekTime=-1;
		if (adHelper !=null) {
			adHelper.cancelPending();
			adHelper=null;
		}
	}

	private void restoreState() {
		PageIndex item=currentItem();
		if(item==null) return;
		
		shown=true;
		int p=viewer.content.indexOf(item);
		currentPage = p;
		// In two-side modes, item index p becomes seek position 2p, plus one when the viewer shows
		// the second side (partIndex 2 in mode 3, partIndex 1 in mode 4). For example, an item at
		// index 4 in mode 3 with partIndex 2 gives position 9.
		if(viewer.viewMode>2) {
			currentPage=2*p;
			if((viewer.viewMode==3 && viewer.partIndex==2) || (viewer.viewMode==4 && viewer.partIndex==1))
				currentPage+=1;
			
		}

		viewer.setView(ImageViewView.DIR_RESELECT);
		updatePageLabels(currentPage);
		detailName.setText(viewer.content.getPageName(item));

		// Synchronises the active controls with the current position: the wheel for mode 1, both
		// controls for mode 3, and the bar for mode 0. Keypad mode has nothing to set.
		if(MainActivity.seekMode==1) wheel.setCurrentItem(currentPage);
		else if(MainActivity.seekMode==3) {
			wheel.setCurrentItem(currentPage);
			seekBar.setProgress(currentPage);
		}
		else if(MainActivity.seekMode==0) seekBar.setProgress(currentPage);
		// The loop checks every 100 ms and fires once the last seek is more than SCREEN_DELAY ms
		// old. lastSeekTime is not cleared after firing, so updatePageTask is posted on each later
		// tick. setPage ignores these repeats because shownPage already equals the position.
		if (MainActivity.seekMode !=2 && !pollStarted) {
			pollStarted = true;
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					while (lastSeekTime >= 0) {
						if (currentPage >= 0 && lastSeekTime > 0 && (System.currentTimeMillis() - lastSeekTime) > SCREEN_DELAY) {
							runOnUiThread(updatePageTask);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}, this);
		}
	}

	/**
	 * Synchronised on the activity, the same monitor used by markSeek and the wheel listener. The
	 * viewer is moved only when the position or side actually changes.
	 */
	private synchronized void setPage(int p) {
		int partIndex=0;
		// In mode 3, odd positions give part 2 and even positions give part 1; mode 4 is the
		// reverse. For example, mode 3 with p = 9 calls selectPage(4, 2). Single-page modes always
		// use part 0.
		if(viewer.viewMode>2) partIndex=pagesPerScreen(p);
		if(shownPage!=p || viewer.partIndex!=partIndex) {
			if(viewer.viewMode>2) viewer.selectPage(p/2, partIndex);
			else viewer.selectPage(p, partIndex);
			updatePageLabels(p);
			PageIndex item=currentItem();
			if(item!=null) detailName.setText(viewer.content.getPageName(item));

			shownPage = p;
		}
	}

	/**
	 * In negative view modes, when the page slot holds a pair, the second page of the pair counts
	 * as current.
	 */
	private PageIndex currentItem() {
		PageIndex item;
		if(viewer.viewMode>=0) item=viewer.pageIndex;
		else {
			if(viewer.pageSlot.paired)
				item=viewer.pageSlot.secondPage;
			else item=viewer.pageIndex;
		}
		return item;
	}
	
	private void setupSeekControl() {
		ContentSource v = viewer.content;
		if(v==null) {
			Toast.makeText(this, getString(ResourceIds.nofile), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Two-side modes double the item count so each side gets its own seek position. The seek
		// bar and wheel use this doubled range.
		pageCount = v.size();
		if(viewer.viewMode>2) pageCount*=2;
		
		// seekMode 1 shows the wheel only, 2 the keypad, and 3 the wheel plus the bar. Any other
		// value falls through to the bar alone.
		if(MainActivity.seekMode==1) setupWheel();
		else if(MainActivity.seekMode==2) {
			GridView grid = (GridView) findViewById(ViewIds.gridview2);
			grid.setAdapter(new KeypadAdapter(this) {
				public void onKeyClick(Button bt) {
					onKeypadPress(bt);
				}
			});
			numberInput=(TextView) findViewById(ViewIds.number);
			numberInput.setTypeface(null, Typeface.BOLD);
		}
		else if(MainActivity.seekMode==3) {
			setupWheel();
		}

		if(MainActivity.seekMode!=1 && MainActivity.seekMode!=2) {
			setupFastSeekBar();
		}
	}
	SeekBar seekBar;

	AbstractWheel wheel;
	WheelAdapterBase wheelAdapter;

	/**
	 * Twelve-button grid adapter. Each press goes to the abstract onKeyClick, which the owner
	 * routes to onKeypadPress.
	 */
	abstract static class KeypadAdapter extends BaseAdapter {
		Activity activity;
		KeypadAdapter(Activity a) {
			activity = a;
		}
		@Override
		public int getCount() {
			return 12;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Configuration config= activity.getResources().getConfiguration();
			// Portrait uses the buildCountButton arrangement and landscape the buildKeypadButton
			// one. A screenSize below 7 selects compact 36 dp rows.
			if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				if (MainActivity.screenSize < 7)
					return buildCountButton(position, convertView, true);
				else
					return buildCountButton(position, convertView, false);
			}
			if (MainActivity.screenSize < 7)
				return buildKeypadButton(position, convertView, true);
			else
				return buildKeypadButton(position, convertView, false);
		}

		public View buildKeypadButton(int position, View convertView, boolean compact) {
			Button bt;
			// Background, colour, size and listener are set only when a new button is made. The
			// label is set on every call, including for recycled views.
			if(convertView==null) {
				bt=new Button(activity);
				int color= 0xff101010;
				int currentBgColor = MainActivity.themeFlags & 0xff00;
				if (position == 5) {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_dark_w);
						color= 0xff101010;
					}
					else {
						bt.setBackgroundResource(DrawableIds.q_dark);
						color= 0xffa0a0a0;
					}
				}
				else if (position == 11) {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_go_w);
						color= 0xff332000;
					}
					else bt.setBackgroundResource(DrawableIds.q_go);
				}
				else {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_grey2_w);
						color= 0xff101010;
					}
					else {
						bt.setBackgroundResource(DrawableIds.q_grey2);
						color= 0xffE0E0E0;
					}
				}
				bt.setTextColor(color);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

				if (compact) {
					bt.setPadding(bt.getPaddingLeft(), 0, bt.getPaddingRight(), 0);
					bt.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							AppUtils.dpToPx(activity, 36)));
				}

				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyClick((Button) v);
					}
				});
			}
			else bt=(Button)convertView;
			String text;
			if (position == 5)
				text= "C";
			else if (position == 10)
				text= "0";
			else if (position == 11) {
				// Multi-window mode shows "G" instead of "Go". onKeypadPress accepts both labels.
				if (activity.isInMultiWindowMode()) {
					text = "G";
				}
				else
					text = "Go";
			}
			else
				text= String.valueOf(position < 5 ? position+1 : position);
			bt.setText(text);
			return bt;
		}

		public View buildCountButton(int position, View convertView, boolean compact) {
			Button bt;
			if(convertView==null) {
				bt=new Button(activity);
				int color= 0xff101010;
				int currentBgColor = MainActivity.themeFlags & 0xff00;
				if(position==7) {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_dark_w);
						color= 0xff101010;
					}
					else {
						bt.setBackgroundResource(DrawableIds.q_dark);
						color= 0xffa0a0a0;
					}
				}
				else if(position==11) {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_go_w);
						color= 0xff332000;
					}
					else bt.setBackgroundResource(DrawableIds.q_go);
				}
				else {
					if(currentBgColor==0x100) { //Theme: White
						bt.setBackgroundResource(DrawableIds.q_grey2_w);
						color= 0xff101010;
					}
					else {
						bt.setBackgroundResource(DrawableIds.q_grey2);
						color= 0xffE0E0E0;
					}
				}
				bt.setTextColor(color);
				bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
				if (compact) {
					bt.setPadding(bt.getPaddingLeft(), 0, bt.getPaddingRight(), 0);
					bt.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							AppUtils.dpToPx(activity, 36)));
				}

				bt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onKeyClick((Button) v);
					}
				});
			}
			else bt=(Button)convertView;
			String text;
			if(position==7)
				text= "C";
			else if(position==3)
				text= "0";
			else if(position==11) {
				if (activity.isInMultiWindowMode()) {
					text = "G";
				}
				else
					text = "Go";
			}
			else {
				// Positions 0 to 2 become 1 to 3, positions 4 to 6 stay as 4 to 6, and positions 8
				// to 10 become 7 to 9. With 0 at 3, C at 7 and Go at 11, this fills a twelve-cell
				// grid.
				if (position < 3) position++;
				else if (position >= 7) position--;
				text = String.valueOf(position);
			}
			bt.setText(text);
			return bt;
		}

		public abstract void onKeyClick(Button k);
	}

	/**
	 * Returns the viewer part index for a seek position (1 or 2), using the same parity rule
	 * restoreState inverts.
	 */
	int pagesPerScreen(int p) {
		boolean isOdd = p % 2 > 0;
		return ((isOdd && viewer.viewMode==3) || (!isOdd && viewer.viewMode==4)) ? 2 : 1;
	}
	
	void onKeypadPress(Button k) {
		// numberInput exists only in keypad mode, so presses are ignored otherwise.
		if(numberInput==null) return;
		String nt=k.getText().toString();
		CharSequence t=numberInput.getText();
		if(nt.equals("C")) {
			if(t.length()<=0) return;
			// Deleting a digit restores the 16 dp text size once the remaining text is shorter
			// than 8 characters.
			if(t.length()-1<8) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			numberInput.setText(t.subSequence(0, t.length()-1));
			return;
		}
		else if(nt.equals("Go") || nt.equals("G")) {
			if(t.length()<=0) return;
			// The typed number is 1-based and must fall in 1 to pageCount. For example, "12" with
			// pageCount 30 calls setPage(11). In two-side modes it counts sides, not items. The
			// field is cleared after every Go with text.
			int n=Integer.parseInt(t.toString());
			if(n<=0) return;
			if(n<=pageCount) setPage(n-1);
			else Toast.makeText(this, ResourceIds.outofrange, Toast.LENGTH_SHORT).show();
			numberInput.setText("");
			return;
		}
		String ns=t.toString()+nt;
		// Under 10 digits keeps the value within int range. The check for a value above zero
		// rejects a leading 0, so an empty field cannot start with zero.
		if(ns.length()<10 && Integer.parseInt(ns)>0) {
			if(ns.length()>7) numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
			numberInput.setText(ns);
		}
	}
	
	private void updatePageLabels(int p) {
		// The percentage keeps one decimal through integer division: p = 4 and pageCount = 30 give
		// 5000/30 = 166, then 16.6%. The last position is forced to 100%, and an empty book shows
		// 0%.
		seekTitle.setText(pageCount==0 ? getString(ResourceIds.fastseek)+" 0%" : (p+1!=pageCount ?
				getString(ResourceIds.fastseek)+" "+(p+1)*1000/pageCount/10f+"%" :
					getString(ResourceIds.fastseek)+" 100%"));
		
		// Two-side labels also show the side. In keypad mode, p = 9 in mode 3 reads "10(5R)/" plus
		// pageCount. Other modes show the item and side over the item count, such as "5R/15".
		if(viewer.viewMode>2) {
			boolean is2=p%2>0;
			if(MainActivity.seekMode==2) {
				if(viewer.viewMode==3) seekTitle2.setText((p+1)+"("+(p/2+1)+(is2 ? "R)/" : "L)/")+pageCount);
				else seekTitle2.setText((p+1)+"("+(p/2+1)+(is2 ? "L)/" : "R)/")+pageCount);
			}
			else {
				if(viewer.viewMode==3) seekTitle2.setText((((p)/2)+1)+(is2 ? "R/" : "L/")+pageCount/2);
				else seekTitle2.setText((((p)/2)+1)+(is2 ? "L/" : "R/")+pageCount/2);
			}
		}
		else seekTitle2.setText(p+1+"/"+pageCount);
		// pageInfo is set only by showHeader. When present, it mirrors the same page text.
		if(pageInfo!=null) pageInfo.setText(seekTitle2.getText());
	}
	
	private synchronized void markSeek(int p) {
		// Only records the position and time. The viewer moves later, when the poll loop sees the
		// input has been idle.
		currentPage=p;
		lastSeekTime=System.currentTimeMillis();
	}
	
	void setupFastSeekBar() {
		seekBar = (SeekBar)findViewById(ViewIds.fastseek);
		seekBar.setVisibility(View.VISIBLE);
		// A maximum of pageCount-1 makes progress equal to the 0-based seek position.
		seekBar.setMax(pageCount-1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Programmatic changes from restoreState or the wheel are ignored, so they neither
				// re-mark the seek nor bounce back to the wheel.
				if(!fromUser) return;
				markSeek(progress);
				if(wheel!=null) wheel.setCurrentItem(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
	}

	void setupWheel() {
		wheel = (AbstractWheel)findViewById(ViewIds.fastseek2);
		wheel.setVisibility(View.VISIBLE);
		
		// Two-side adapters get pageCount/2 items and a side-label order matching the mode. Wheel
		// indices are then used as seek positions, the same range as the seek bar.
		if (viewer.viewMode == 3)
			wheelAdapter = new TwoSideWheelAdapter(this,
					1, pageCount / 2, new String[] { "L",
							"R" });
		else if (viewer.viewMode == 4)
			wheelAdapter = new TwoSideWheelAdapter(this,
					1, pageCount / 2, new String[] { "R",
							"L" });
		else wheelAdapter = new PageWheelAdapter(this,
					1, pageCount);
		wheelAdapter.setItemResource(LayoutIds.wheel_text);
		wheelAdapter.setTextSize(18);
		wheelAdapter.setItemTextResource(ViewIds.text);
		wheel.setViewAdapter(wheelAdapter);
		wheel.addChangingListener(new antistatic.spinnerwheel.OnWheelChangedListener() {
	        @Override
	        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
	        	// Holding the activity monitor keeps the mark and the bar update together against
	        	// setPage. The bar's listener ignores this change because it is not from the user.
	        	synchronized(FSImageActivity.this) {
		        	markSeek(newValue);
		        	if(seekBar!=null) seekBar.setProgress(newValue);
	        	}
	        }
		});
	}
	int pendingOffset;
	
	void openBookmark() {
		if(bookmarks.size()==0) {
			Toast.makeText(this, ResourceIds.nobookmark, Toast.LENGTH_SHORT).show();
			return;
		}

		// bookmarkIndex is bounds-checked because deletes or reloads can shrink the list.
		if(bookmarkIndex < bookmarks.size()) {
			showBookmarkMenu((FileEntry.DefaultEntry)bookmarks.get(bookmarkIndex));
		}
	}

	void showBookmarkMenu(final FileEntry.DefaultEntry bookmark) {
		AppUtils.vibrateShort(this);
		final int type=bookmark.getType();
		// Entries of type 1 offer adding a name, others offer renaming. In both, index 1 is
		// delete, which onItemSelected relies on.
		String[] items = (type==1) ? new String [] {
				this.getString(ResourceIds.addname2bm),
				this.getString(ResourceIds.deletebm) } :
					new String [] {
					this.getString(ResourceIds.rename2bm),
					this.getString(ResourceIds.deletebm) };
			new ListMenuDialog(FSImageActivity.this, getString(ResourceIds.selectact), items, -1) {
			@Override
			public void onItemSelected() {
				File f=new File(AppUtils.uriToPath(fileUri));
				if(selectedIndex==1) {
					BookmarkManager.confirmRemoveBookmark(FSImageActivity.this, bookmark, f, type, new Runnable(){
						@Override public void run() {
							// After a delete, the highlight returns to the first row before the
							// list is reloaded.
							bookmarkIndex=0;
							loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
						}
					});
				}
				else {
					BookmarkManager.NameInputCallback callback=new BookmarkManager.NameInputCallback() {
						@Override public void onNameEntered(String name) {
							// The entered name is kept so loadBookmarks can highlight the renamed
							// entry once it reloads.
							pendingBookmark=name;
							loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
						}
					};
					BookmarkManager.showNameDialog(FSImageActivity.this, bookmark, f, type,
							getString(type==1 ? ResourceIds.addname2bm : ResourceIds.rename2bm),
							callback);
				}
			}
		}.show();
	}
	String pendingBookmark;
	
	/**
	 * Shows the shared bookmarks list. The row at bookmarkIndex gets the active icon, colour and
	 * bold font for the current theme.
	 */
	public class FileListAdapter extends ArrayAdapter {
	    private final Context context;

		public FileListAdapter(Context context) {
	      super(context, LayoutIds.file_row4, bookmarks);
	      this.context = context;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	int currentFontColor;
			Typeface currentFont;
	    	View v = convertView;
	    	ImageView icon;
	    	TextView fileNo;
	    	if (v == null) {
		      LayoutInflater inflater =
		          (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		      v = inflater.inflate(LayoutIds.file_row4, parent, false);
		      icon=(ImageView) v.findViewById(ViewIds.icon);
		      fileNo=(TextView) v.findViewById(ViewIds.fileno);
		      fileNo.setTextScaleX(0.8f);
		      v.setTag(new BookmarkHolder(icon,fileNo));
	    	}   
	    	else {
	    		BookmarkHolder hold=(BookmarkHolder) v.getTag();
	    		icon=hold.icon; 
	    		fileNo=hold.fileNo;
	    	}

			if (position == bookmarkIndex) {
				if ((MainActivity.themeFlags & 0xff00)==0x100) { //Theme: White
					icon.setImageResource(DrawableIds.bookmark_act_black);
					currentFontColor=Color.BLACK;
				}
				else {
					icon.setImageResource(DrawableIds.bookmark_act);
					currentFontColor= 0xffffd387;
				}
				currentFont=MainActivity.boldTypeface;
			}
	    	else {
				if ((MainActivity.themeFlags & 0xff00)==0x100) { //Theme: White
					icon.setImageResource(DrawableIds.bookmark2white);
					currentFontColor=Color.BLACK;
				}
				else {
					icon.setImageResource(DrawableIds.bookmark2);
					currentFontColor= Color.WHITE;
				}
				currentFont=MainActivity.normalTypeface;
			}
			fileNo.setTextColor(currentFontColor);
			fileNo.setTypeface(currentFont);

			// A named bookmark shows its name. Otherwise, for a key like "12:1", or ",12:1" with
			// an empty name, the label is the ordinal for 12 plus the side label for 1.
			String line = ((FileEntry.DefaultEntry)bookmarks.get(position)).getKey();
	    	String page="";
			int n = line.indexOf(',');
			if(n>0) page=line.substring(0, n);
			else {
				if(n==0) page=line.substring(1);
				else page=line;
				page=formatBookmarkLabel(FSImageActivity.this, page, 0);
			}

			fileNo.setText(page);

			return v;
	    }
	} 

	/**
	 * fixnum is added to the stored page number before formatting. The adapter passes 0, so stored
	 * numbers are shown as they are.
	 */
	static String formatBookmarkLabel(Context context, String info, int fixnum) {
		String[] tokens=info.split(":");
		int no = Integer.parseInt(tokens[0])+fixnum;
		String s= AppUtils.getOrdinalLabel(context, no);
		if (tokens.length>1) s+=ImageViewView.sideLabel(Integer.parseInt(tokens[1]));
		return s;
	}

	public void cls(View  v) {
		// Stops the poll loop before closing, like goTo.
		lastSeekTime=-1;
		finish();
	}

	public void addbook(View v) {
		ImageViewActivity act2 = ImageViewActivity.instance;
		final ContentSource v2=act2.viewer.content;
		String ext=AppUtils.getFileExtension(v2.getName());
		// Only archive or PDF content can carry bookmarks. Other files get an information dialog.
		if(!AppUtils.isArchiveOrPdf(ext)) {
			MessageDialog dlg=new MessageDialog(this,
					getString(ResourceIds.info), getString(ResourceIds.notzip), false, false);
			dlg.resizeDialog();
			return;
		}
		int index2;
		index2=v2.indexOf(act2.viewer.pageIndex);
		// An index at or past the content size means the current page is not in the content, so
		// nothing is saved.
		if(index2>=v2.size()) {
			Toast.makeText(this, getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}

		// Each save path passes this callback so the list reloads with the new entry.
		final Runnable r=new Runnable() {
			@Override
			public void run() {
				loadBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
			}
		};
		// When two pages are shown, the dialog asks which one to bookmark. Confirming saves the
		// first page and the neutral button saves the second, both with offset 0. An unpaired slot
		// saves the single page directly.
		if (act2.viewer.isPairView()) {
			ContentSource.PageListener pl=act2.viewer.pageSlot;
			if (!pl.paired) {
				ImageViewView.addBookmark(this, v2.getUri(), v2.getPageName(act2.viewer.pageIndex), index2, act2.viewer.partIndex, r);
				return;
			}
			int index1 = v2.indexOf(pl.firstPage);
			index2 = v2.indexOf(act2.viewer.pageSlot.secondPage);

			MessageDialog mdlg;
			final int u1=index1, u2=index2;
			mdlg=new MessageDialog(this, getString(ResourceIds.bookmark),
					getString(ResourceIds.addbookmark4),
					AppUtils.getOrdinalLabel(this, 1+index1),
					AppUtils.getOrdinalLabel(this, 1+index2)) {
				@Override
				public void onConfirmed() {
					ImageViewView.addBookmark(FSImageActivity.this, v2.getUri(), v2.getPageName(ImageViewActivity.instance.viewer.pageSlot.firstPage), u1, 0, r);
				}
				@Override
				public void onDismissed() {
					if(neutralClicked) ImageViewView.addBookmark(FSImageActivity.this, v2.getUri(), v2.getPageName(ImageViewActivity.instance.viewer.pageSlot.secondPage), u2, 0, r);
				}
			};
			mdlg.resizeDialog();
		}
		else ImageViewView.addBookmark(this, v2.getUri(), v2.getPageName(act2.viewer.pageIndex), index2, act2.viewer.partIndex, r);
	}
	
	private void loadBookmarks(SharedPreferences pref) {
		// The list is cleared first, so a missing URI or missing preference leaves it empty.
		bookmarks.clear();
		if (fileUri != null) {
			String path = AppUtils.uriToPath(fileUri);
			String bookmarkData = pref.getString("bm-img-" + path, null);
			// Reset to -1 so goTo does nothing when the file has no bookmarks.
			targetPage = -1;
			if (bookmarkData != null) {
				File source = new File(path);
				List<FileEntry.DefaultEntry> entries=BookmarkManager.parseBookmarks(this, source, bookmarkData, true);
				BookmarkManager.sortItems(entries);

				// Searches from the end for a key beginning with "name,", so the last match wins.
				// The pending name is consumed whether or not it is found.
				if (pendingBookmark != null){
					String nameKey = pendingBookmark + ",";
					pendingBookmark = null;
					for (int i = entries.size() - 1; i >= 0; i--) {
						if (entries.get(i).getKey().startsWith(nameKey)) {
							bookmarkIndex = i;
							break;
						}
					}
				}
				// Parses the selected entry the same way as onListItemClick, so targetPage and
				// pendingOffset match the highlighted row.
				String selectedValue = entries.get(bookmarkIndex).getKey();
				String pagePart = selectedValue.substring(selectedValue.indexOf(',') + 1);
				String[] parts = pagePart.split(":");
				targetPage = Integer.parseInt(parts[0]) - 1;

				pendingOffset=(parts.length > 1) ?
					pendingOffset = Integer.parseInt(parts[1]) : 0;
				bookmarks.addAll(entries);
			}
		}

		// The adapter is created once and wraps the same list, so later reloads only need
		// notifyDataSetChanged.
		if (getListAdapter() == null) 
			setListAdapter(new FileListAdapter(this));
		else ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
		// The preview is drawn only after layout has given it a size. Before that, its width and
		// height are 0.
		if (previewView.getWidth() > 0 && previewView.getHeight() > 0) {
			if (bookmarks.size() == 0) {
				previewView.resetState();
			}
			else previewView.showImage(targetPage, pendingOffset);
		}
	}

	void showHeader() {
		// The header is built only when the low byte of statusBar is 0.
		if((MainActivity.statusBar & 0xff)!=0) return;

		View head=findViewById(ViewIds.ihead);
		TextView itime=(TextView) head.findViewById(ViewIds.itime);
		pageInfo=(TextView) head.findViewById(ViewIds.ipage);
		pageInfo.setText(viewer.buildPageText(8));
		TextView ifile=(TextView) head.findViewById(ViewIds.ifile);
		itime.setText(AppUtils.createTimeFormat().format(new Date()));
		ifile.setText(viewer.content.getName());

		ImageView ibattery=(ImageView) head.findViewById(ViewIds.ibattery);
		ibattery.setImageBitmap(
				IconCache.composeBatteryIcon(this,ImageViewActivity.backgroundColor(), MainActivity.batteryColor));

		head.setVisibility(View.VISIBLE);
	}
	TextView pageInfo;

	public void startAd() {
		// Any pending ad request is cancelled before a new banner is requested, so two requests
		// never run at once.
		if (adHelper !=null) {
			adHelper.cancelPending();
		}
		if (MainActivity.adMode == 1) { // 광고 표시하기
			adHelper = AdBanner.getInstance(this, adBox, true);
			adHelper.refreshAndRun();
		}
	}

	public void showSettings(View v) {
		finish();

		MainActivity.openPrefActivity(this, "ImageViewActivity");
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
			// Retries restoreState when onResume did not finish it, for example when no current
			// item was available then.
			if (!shown) restoreState();
		}
		else {
			// Losing focus cancels and drops the ad helper. The next focus gain builds a new one.
			if (adHelper !=null) {
				adHelper.cancelPending();
				adHelper=null;
			}
		}
	}

	/**
	 * Reads currentPage when it runs on the UI thread, so it always applies the latest seek.
	 */
	Runnable updatePageTask = new Runnable() {
		@Override
		public void run() {
			setPage(currentPage);
		}
	};
	/**
	 * Created during field setup on the main thread, so posts to it run on the UI thread.
	 */
	Handler handler=new Handler();

	public void expand(View v) {
		// A non-zero low byte of bookmarkPanelFlags marks the state with the preview and buttons
		// shown. Each call toggles the flag, keeping its other bits, and animates the space view.
		// onAnimationFinished reads the new flag.
		if ((MainActivity.bookmarkPanelFlags & 0xff)> 0) {
			expandAnim.setMode(1); // 접기
			spaceView.startAnimation(expandAnim);

			MainActivity.bookmarkPanelFlags &= (~0xff);
		} else {
			LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) collapseButton
					.getLayoutParams();
			// Pins the button to its current width before its background is removed.
			parms.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(parms);
			collapseButton.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
			expandAnim.setMode(0); // 펼치기
			spaceView.startAnimation(expandAnim);

			MainActivity.bookmarkPanelFlags |= (MainActivity.bookmarkPanelFlags & ~0xff)| 1;
		}
	}

	/**
	 * Runs only once, guarded by expandAnim. It needs previewView's laid-out height. When the
	 * status bar is hidden (low byte 0), the collapsed height is 1 px; otherwise the status height
	 * is added to the expanded height.
	 */
	void setupBookmarkPanel() {
		if (expandAnim != null)
			return;
		int collapsedHeight = (int) getResources()
				.getDimension(DimenIds.maru_status_height);
		int expandedHeight = previewView.getHeight();
		if ((MainActivity.statusBar & 0xff)== 0) {
			collapsedHeight = 1;
		} else {
			expandedHeight += collapsedHeight;
		}

		ViewGroup.LayoutParams parms = spaceView.getLayoutParams();
		// A flag of 0 starts with the space view covering the preview, the buttons hidden and the
		// header acting as a close button. Otherwise the space view starts collapsed.
		if ((MainActivity.bookmarkPanelFlags & 0xff) == 0) {
			parms.height = expandedHeight;
			addBookButton.setVisibility(View.INVISIBLE);
			sortButton.setVisibility(View.INVISIBLE);
			previewView.setVisibility(View.INVISIBLE);
			collapseButton.setText(getString(ResourceIds.bookmark2)+" ▲");

			collapseButton.setBackgroundResource(AppUtils.getTriangleBackground());
			bookmarkHead.setBackgroundColor(0);
			bookmarkHead.setOnClickListener(closeListener);
		} else {
			parms.height = collapsedHeight;
			collapseButton.setText(getString(ResourceIds.bookmark2)+" ▼");

			bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
			bookmarkHead.setOnClickListener(null);
			if (fromMenu)
				bookmarkFoot.setVisibility(View.GONE);
		}
		spaceView.setLayoutParams(parms);

		// Animates between the two heights over 300 ms. When it ends, visibility and the header
		// click behaviour follow the flag that expand has already toggled.
		expandAnim = new ExpandAnimation(spaceView,
				300 /* duration */, expandedHeight, collapsedHeight) {
			@Override
			public void onAnimationFinished() {
				if ((MainActivity.bookmarkPanelFlags & 0xff) > 0) {
					collapseButton.setText(getString(ResourceIds.bookmark2)+" ▼");
					addBookButton.setVisibility(View.VISIBLE);
					sortButton.setVisibility(View.VISIBLE);
					bookmarkHead.setOnClickListener(null);
					previewView.setVisibility(View.VISIBLE);
				} else {
					collapseButton.setText(getString(ResourceIds.bookmark2)+" ▲");

					collapseButton.setBackgroundResource(AppUtils.getTriangleBackground());
					bookmarkHead.setBackgroundColor(0);
					addBookButton.setVisibility(View.INVISIBLE);
					sortButton.setVisibility(View.INVISIBLE);
					previewView.setVisibility(View.INVISIBLE);
					bookmarkHead.setOnClickListener(closeListener);
				}
				bookmarkHead.invalidate();
			}
		};
	}

	/**
	 * Installed on the header while the panel is folded, so tapping the header closes the screen.
	 */
	final View.OnClickListener closeListener = new View
			.OnClickListener() {

		@Override public void onClick(View v) {
			cls(null);
		}
	};

	// 북마크 정렬 방식 선택
	public void sortbook(View v) {
		String[] items = {
				getString(ResourceIds.sort_add),
				getString(ResourceIds.bm_pos_up2),
				getString(ResourceIds.bm_name_up2) };

		// Bits 16 to 23 of showProgress hold the chosen sort index. Choosing index 2 stores
		// (showProgress & ~0xff0000) | 0x20000.
		final int index = (MainActivity.showProgress >> 16)& 0xFF;
		new ListMenuDialog(this,	getString(ResourceIds.bmsort), items, index) {
			@Override
			public void onItemSelected() {
				// Only a changed choice is stored, reloaded and saved. The reload reapplies
				// sorting, and the save keeps the choice across launches.
				if(selectedIndex!=index) {
					MainActivity.showProgress=(MainActivity.showProgress&~0xff0000)|(selectedIndex<<16);
					loadBookmarks(getSharedPreferences(
							"guelga-pref", Context.MODE_PRIVATE));
					MainActivity.savePreferences(FSImageActivity.this);

					if(selectedIndex==2 && !MainActivity.nameSortUsed) MainActivity.nameSortUsed=true;
				}
			}
		}.show();
	}

	/**
	 * Each menu button returns its own action code in the "action" extra and closes. The calling
	 * activity acts on the code.
	 */
	public void showInvert(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 3);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}
	public void showSlide(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 12);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}

	public void showMore(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 10);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}
	public void showOrient(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 5);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}
	public void showCropImage(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 2);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}

	public void showPageOrder(View v) {
		Intent i2 = new Intent();
		i2.putExtra("action", 4);
		setResult(Activity.RESULT_OK, i2);
		finish();
	}

	public void showImageSearch2(View v) {
		// Switches from the menu layout to the bookmark layout within the same screen.
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);

		menusView.setVisibility(View.GONE);
	}

	/**
	 * 북마크 선택
	 */
	private void highlightBookmarks(ListView listView, View v) {

		// Only visible child rows other than v are reset. Recycled rows are restyled by getView
		// from bookmarkIndex.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View rowView = listView.getChildAt(i); // v 와 다르면
			if (rowView != v) {
				BookmarkHolder hold = (BookmarkHolder) rowView.getTag();
				int currentFontColor;
				if ((MainActivity.themeFlags & 0xff00)==0x100) { //Theme: White
					hold.icon.setImageResource(DrawableIds.bookmark2white);
					currentFontColor=Color.BLACK;
				}
				else {
					hold.icon.setImageResource(DrawableIds.bookmark2);
					currentFontColor=Color.WHITE;
				}
				hold.fileNo.setTextColor(currentFontColor);
				hold.fileNo.setTypeface(MainActivity.normalTypeface);
			}
		}
	}

}
