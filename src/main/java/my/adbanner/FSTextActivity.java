/*
 * Hosts a fast-seek screen on top of a text reader. The reader is either TextRecycleViewActivity
 * or TextViewActivity, as named by the "class" intent extra, and every page move, chapter jump and
 * document query goes to that reader's static instance. Pages are chosen with a seek bar, a wheel
 * or a numeric keypad depending on MainActivity.seekMode, and wheel moves are applied by a
 * background poller only after they settle. A collapsible panel lists bookmarks or chapters,
 * chosen by bits 8-15 of the shared MainActivity.panelState (0 closed, 1 bookmarks, 2 chapters),
 * while bits 16-23 select the inner chapter list. onCreate loads the chapter lists, onResume
 * builds the seek controls, and the first window focus builds the header and panel once views have
 * sizes.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import wheeladapter.PageWheelAdapter;
import wheeladapter.WheelAdapterBase;

/**
 * Each operation tests sourceClass on every call instead of holding a reader reference, so the
 * reader's static instance must stay alive while this screen runs; onCreate finishes at once when
 * it is missing.
 */
@SuppressLint("NewApi")
public class FSTextActivity extends ListActivity {
	/**
	 * Assigned in onCreate only after the reader check passes, so an early finish leaves any
	 * previous value in place.
	 */
	static FSTextActivity instance;
	/**
	 * Parcelable "file" extra; its path forms the preference key under which this file's bookmarks
	 * are stored.
	 */
	Uri fileUri;

	TextView titleText;
	TextView pageCountText;
	TextView numberText;
	TextView pageInfoText;
	Button bookmarkButton;
	Button chaptersButton;
	Button addBookButton;
	Button sortButton;
	View spaceView;
	View bookmarkHead;
	View bookmarkFoot;
	View menusView;
	RadioButton basicChapterRadio;
	RadioButton innerChapterRadio;
	ExpandAnimation expandAnimation;
	ListView listView;
	/**
	 * Basic table of contents from the document's getContents; null hides the chapters button.
	 * Each entry is a tab-separated string holding a level or "-", a title, and a jump target in
	 * the third field.
	 */
	List chapters;
	/**
	 * Built only for a BookReader document; a non-null list enables the basic/inner radio pair.
	 */
	List innerChapters;

	LayoutInflater inflater;
	View noBookmarkView;
	View bookmarkView;
	/**
	 * Both adapters are built over these lists themselves, so clearing, refilling and calling
	 * notifyDataSetChanged updates the rows without a new adapter.
	 */
	ArrayList chapterItems = new ArrayList();
	ArrayList bookmarkItems = new ArrayList();
	/**
	 * Row of chapterItems drawn in the highlight color and scrolled to on focus; -1 means none,
	 * and listing bookmarks resets it to -1.
	 */
	int selectedIndex;
	SeekBar fastSeekBar;
	AbstractWheel fastSeekWheel;
	View rootView;
	ViewGroup adBox;
	AdBanner adLoader;
	/**
	 * Read once in onCreate; zero makes every progress display fall back to "-/-" and 0%.
	 */
	int pageCount;
	/**
	 * From the "menu" extra; true shows the menu grid in place of the bookmark header and keeps
	 * the footer hidden when a panel opens.
	 */
	boolean showMenu;
	String sourceClass;

	/**
	 * Returns the chapterItems index of the reader's current chapter, or -1. It only searches
	 * while the chapter panel is open. In inner-chapter mode it matches only a BookReader, using
	 * the key inside the title; otherwise only an EpubSource is matched, on the whole title field,
	 * so a BookReader in basic mode always gets -1.
	 */
	private int findCurrentIndex() {
		if ((MainActivity.panelState & 0x0000ff00) != 2 << 8) {
			return -1;
		}
		// The same ternary picks the document throughout the screen: the recycle reader's document
		// or the page view's book.
		ReadableSource doc = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.document : TextViewActivity.instance.pageView.book);
		if ((MainActivity.panelState & 0x00ff0000) == 1 << 16 && doc instanceof BookReader) {
			int l = chapterItems.size();
			String chapter = doc.getCurrentChapter();

			for (int k = 0; k < l; k++) {
				String[] p = ((String) chapterItems.get(k)).split("\t");
				// the chapter key sits between '#' and the following ')'
				int l1 = p[1].indexOf('#');
				// Example: a title field "Part (#c5)" puts l1 at the '#', l2 at the ')' after it,
				// and yields the key "c5". Because the test is l1 > 0, a '#' in the first position
				// is not taken as a key start.
				int l2 = p[1].indexOf(')', l1 + 1);
				if (l1 > 0 && l2 > 0 && p[1].substring(l1 + 1, l2).equals(chapter)) {
					return k;
				}
			}
		} else if (doc instanceof EpubSource) {
			int l = chapterItems.size();
			String chapter = doc.getCurrentChapter();
			for (int k = 0; k < l; k++) {
				String[] p = ((String) chapterItems.get(k)).split("\t");
				if (p[1].equals(chapter)) {
					return k;
				}
			}
		}
		return -1;
	}
	/**
	 * Parses a bookmark key and jumps the reader there. The key is an optional charset plus
	 * TextPageView.recordSeparator, then a position token up to the first space, then a memo.
	 * Example: "x,12,3 note" keeps "12,3" after the first comma, giving page 12, offset 3 and memo
	 * "note"; "x,12 note" gives page 12 and offset 0. A number that fails to parse shows a toast
	 * and leaves the screen open.
	 */
	private void openPagedBookmark(ListView listView, int pos) {
		String key = ((FileEntry.DefaultEntry) listView.getItemAtPosition(pos)).getKey();
		String charset = null;
		// A separator at index 0 is not read as a charset prefix, since the test is > 0.
		if (key.indexOf(TextPageView.recordSeparator)>0) {
			charset = key.substring(0, key.indexOf(TextPageView.recordSeparator));
			key = key.substring(key.indexOf(TextPageView.recordSeparator)+1);
		}
		int l = key.indexOf(' ');
		String v = key.substring(0, l);
		int p_inPage = 0;
		int p_offsetPage = 0;
		try {
			v = v.substring(v.indexOf(',')+1);
			int l2 = v.indexOf(',');
			if (l2>0) {
				p_inPage = Integer.parseInt(v.substring(0, l2));
				p_offsetPage = Integer.parseInt(v.substring(l2+1));
			} else {
				p_inPage = Integer.parseInt(v);
			}
		} catch (Exception e) {
			Toast.makeText(this, ResourceIds.bookmark_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// Setting -1 ends the background poller before finishing, so no queued wheel position
		// scrolls the reader after the jump.
		lastActivityTime = -1;
		finish();
		String memo = key.substring(l+1);
		// With a charset the reader reopens the file in that encoding at the position; without one
		// it only jumps.
		if (charset!=null) {
			openBookmarkAt(charset, p_inPage, p_offsetPage, memo);
		} else {
			openAt(p_inPage, p_offsetPage, memo);
		}
	}
	/**
	 * Chapter rows carry their jump target in the third tab field. On success the screen closes;
	 * otherwise it stays open and the toast puts the chapter title from the second field in place
	 * of "{0}".
	 */
	private void openChapterBookmark(ListView listView, int pos) {
		String key = (String) listView.getItemAtPosition(pos);
		String[] p = key.split("\t");
		boolean ok = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.jumpToFile(p[2]) : TextViewActivity.instance.pageView.tryPassword(p[2]));
		if (ok) {
			lastActivityTime = -1;
			finish();
		} else {
			Toast.makeText(this, getString(ResourceIds.notext3).replace("{0}", p[1]), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * The recycle-view reader exposes a pageCount field, while the paged reader asks its page
	 * view.
	 */
	private int getPageCount() {
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			return TextRecycleViewActivity.instance.pageCount;
		}
		return TextViewActivity.instance.pageView.getPageCount();
	}
	/**
	 * Refreshes the progress title and page counter for the reader's current page, builds the seek
	 * control chosen by seekMode, and restarts the background poller. seekMode 2 is the keypad, 1
	 * the wheel, 3 the wheel plus seek bar, and any other value the seek bar alone.
	 */
	private void updateUi() {
		int nx = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.firstVisibleItem() : TextViewActivity.instance.pageView.getCurrentPage());
		if (pageCount==0) {
			titleText.setText(getString(ResourceIds.fastseek)+" 0%");
			pageCountText.setText("-/-");
		} else {
			// Integer division keeps one decimal: page index 4 of 7 gives 5*1000/7 = 714, then
			// 71.4. The last page gives exactly 100.0.
			float fpl = (nx+1)*1000/pageCount/10.0f;
			ReadableSource doc;
			if ("TextRecycleViewActivity".equals(sourceClass)) { doc = TextRecycleViewActivity.instance.document;
			} else { TextViewActivity.instance.pageView.setView(nx); doc=TextViewActivity.instance.pageView.book; }
			// The document may report its own progress for this percentage; when it differs, both
			// appear through buildProgressText.
			float fpl2= doc.getProgress(fpl);
			if (fpl2==fpl) {
				if (fpl==100.0f) titleText.setText(getString(ResourceIds.fastseek)+" 100%");
				else titleText.setText(getString(ResourceIds.fastseek)+" "+fpl+"%");
			} else {
				titleText.setText(buildProgressText(fpl, fpl2));
			}
			pageCountText.setText((nx+1)+"/"+pageCount);
		}
		if (MainActivity.seekMode==2) {
			// seekMode 2 also chose the keypad layout in onCreate.
			GridView gridView = (GridView)findViewById(ViewIds.gridview2);
			gridView.setAdapter(new FSImageActivity.KeypadAdapter(this) {
						@Override
						public void onKeyClick(Button btn) {
							onKeypadButton(btn);
						}
					});
			numberText = (TextView)findViewById(ViewIds.number);
			numberText.setTypeface(null, Typeface.BOLD);
		} else if (MainActivity.seekMode==1) {
			setupWheel(nx);
		} else {
			if (MainActivity.seekMode==3) {
				setupWheel(nx);
			}
			setupSeekBar(nx);
		}

		// polls until the activity is destroyed or a newer poller starts, and applies the last wheel position once it settles
		final int gen = ++pollGeneration;
		// The increment of pollGeneration just above makes any poller from an earlier onResume
		// exit at its next check.
		AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					// lastActivityTime has three meanings here: -1 stops the loop, 0 keeps it
					// alive but idle, and any other value is the time of the last wheel change.
					while (lastActivityTime>=0 && gen==pollGeneration) {
						if (pendingPosition>=0 && lastActivityTime!=0) {
							long now = System.currentTimeMillis();
							// Example: a wheel change at time t checked at t+150 ms posts the
							// scroll, while a check at t+50 ms waits for the next 100 ms cycle.
							if (now-lastActivityTime>100) {
								runOnUiThread(scrollRunnable);
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
		}, this);
	}
	/**
	 * Fills the list for whichever panel bits 8-15 of panelState select and installs a matching
	 * adapter; with the panel closed nothing changes. Bookmarks come from the preference "bm-txt-"
	 * plus the file path, parsed and sorted by BookmarkManager. Chapters come from the inner or
	 * basic list per bits 16-23, and noBookmarkView shows whenever the chosen list is empty.
	 */
	private void populateList(final SharedPreferences pref) {
		selectedIndex = -1;
		if ((MainActivity.panelState & 0x0000ff00) == 1 << 8) {//bookmark
			bookmarkItems.clear();
			if (fileUri!=null) {
				String filepath = AppUtils.uriToPath(fileUri);
				String bookmark = pref.getString("bm-txt-"+filepath, null);
				if (bookmark!=null) {
					List bm = BookmarkManager.parseBookmarks(this, new File(filepath), bookmark, false);
					BookmarkManager.sortItems(bm);
					bookmarkItems.addAll(bm);
				}
			}
			basicChapterRadio.setVisibility(View.GONE);
			innerChapterRadio.setVisibility(View.GONE);
			// The long-click listener is built once and reused across reloads; the chapter branch
			// removes it, so chapter rows have no long-click menu.
			if (longClickListener==null) {
				longClickListener = new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> listView, View row, int pos, long id) {
							final FileEntry.DefaultEntry de = (FileEntry.DefaultEntry) listView.getItemAtPosition(pos);
							final int type = de.getType();
							try {
								AppUtils.vibrateShort(FSTextActivity.this);
								String[] options;
								// Type 3 bookmarks are offered an add-name option, other types a
								// rename option; the second option deletes in both arrays.
								if (type==3) {
									options = new String[]{getString(ResourceIds.addname2bm), getString(ResourceIds.deletebm)};
								} else {
									options = new String[]{getString(ResourceIds.rename2bm), getString(ResourceIds.deletebm)};
								}
								new ListMenuDialog(FSTextActivity.this, getString(ResourceIds.selectact), options, -1) {
									@Override
									public void onItemSelected() {
										File bookfile =  new File(AppUtils.uriToPath(fileUri));
										// Index 1 is the delete option in both option arrays; any
										// other choice opens the name dialog. Both paths reload
										// the list when they complete.
										if (selectedIndex==1) {
											BookmarkManager.confirmRemoveBookmark(FSTextActivity.this, de, bookfile, type, new Runnable() {
													@Override
													public void run() {
														reloadBookmarks();
													}
												});
										} else {
											int title = ResourceIds.rename2bm;
											if (type==3) {
												title = ResourceIds.addname2bm;
											}
											BookmarkManager.showNameDialog(FSTextActivity.this, de, bookfile, type, FSTextActivity.this.getString(title), new BookmarkManager.NameInputCallback() {
													@Override
													public void onNameEntered(String name) {
														reloadBookmarks();
													}
												});
										}
									}
								}.show();
							} catch (Exception e) {
								AppUtils.sendErrorReport(FSTextActivity.this, "bookmark error:"+de.getKey()+"##"+AppUtils.stackTraceToString(e),
										ResourceIds.errormail_title);
							}
							// Returning true consumes the long click, so the row's normal click
							// does not also open the bookmark.
							return true;
						}
					};
			}
			listView.setOnItemLongClickListener(longClickListener);
			setListAdapter(new BookmarkAdapter(this));
			if (bookmarkItems.size()>0) {
				noBookmarkView.setVisibility(View.GONE);
			} else {
				noBookmarkView.setVisibility(View.VISIBLE);
			}
		} else if ((MainActivity.panelState & 0x0000ff00) == 2 << 8) {//chapter
			chapterItems.clear();
			// The radio pair appears only when the inner list has entries; then only the inner
			// list gets a highlighted current row.
			if (innerChapters!=null && innerChapters.size()>0) {
				basicChapterRadio.setVisibility(View.VISIBLE);
				innerChapterRadio.setVisibility(View.VISIBLE);
				if ((MainActivity.panelState&0x00ff0000)==1<<16) {
					chapterItems.addAll(innerChapters);
					selectedIndex = findCurrentIndex();
					basicChapterRadio.setChecked(false);
					innerChapterRadio.setChecked(true);
				} else {
					if (chapters!=null) chapterItems.addAll(chapters);
					basicChapterRadio.setChecked(true);
					innerChapterRadio.setChecked(false);
				}
			} else {
				basicChapterRadio.setVisibility(View.GONE);
				innerChapterRadio.setVisibility(View.GONE);
				// Without inner chapters the basic list is highlighted through findCurrentIndex,
				// which in this mode matches only EpubSource documents.
				if (chapters!=null) {
					chapterItems.addAll(chapters);
					selectedIndex = findCurrentIndex();
				}
			}
			listView.setOnItemLongClickListener(null);
			setListAdapter(new ChapterAdapter(this));
			if (chapterItems.size()>0) {
				noBookmarkView.setVisibility(View.GONE);
			} else {
				noBookmarkView.setVisibility(View.VISIBLE);
			}
		}
	}

	AdapterView.OnItemLongClickListener longClickListener;
	/**
	 * Volatile because the poller thread reads it to learn that a newer poller has replaced it.
	 */
	volatile int pollGeneration;
	/**
	 * Zero-based page last reported by the wheel; -1 until the wheel first moves.
	 */
	int pendingPosition = -1;
	long lastActivityTime;
	/**
	 * Posted to the UI thread by the poller; it locks the activity while applying the pending
	 * page.
	 */
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized(FSTextActivity.this) {
				setPageProgress(pendingPosition);
			}
		}
	};
	/**
	 * Records the target and the time of the change, so the poller waits for 100 ms without
	 * changes before moving the reader.
	 */
	private void setPendingPosition(int val) {
		pendingPosition = val;
		lastActivityTime = System.currentTimeMillis();
	}
	/**
	 * Moves the reader to the zero-based page and refreshes the same title and counter text as
	 * updateUi, also scrolling the recycle-view reader. The counter is copied into the info bar
	 * once updateHeader has built it.
	 */
	private void setPageProgress(int position) {
		if (pageCount==0) {
			titleText.setText(getString(ResourceIds.fastseek)+" 0%");
			pageCountText.setText("-/-");
		} else {
			float fpl = (position+1)*1000/pageCount/10.0f;
			ReadableSource doc;
			if ("TextRecycleViewActivity".equals(sourceClass)) { TextRecycleViewActivity.instance.scrollToPage(position); doc = TextRecycleViewActivity.instance.document;
			} else { TextViewActivity.instance.pageView.setView(position); doc=TextViewActivity.instance.pageView.book; }
			float fpl2= doc.getProgress(fpl);
			if (fpl2==fpl) {
				if (fpl==100.0f) titleText.setText(getString(ResourceIds.fastseek)+" 100%");
				else titleText.setText(getString(ResourceIds.fastseek)+" "+fpl+"%");
			} else {
				titleText.setText(buildProgressText(fpl, fpl2));
			}
			pageCountText.setText((position+1)+"/"+pageCount);
		}
		if (pageInfoText!=null) {
			pageInfoText.setText(pageCountText.getText());
		}
	}
	/**
	 * Handles keypad presses on numberText, which is set only in keypad mode. "C" deletes the last
	 * digit, "Go" or "G" jumps to the typed one-based page, and any other label is appended as a
	 * digit.
	 */
	void onKeypadButton(Button btn) {
		if (numberText==null) return;
    	String btnNo = btn.getText().toString();
    	String numText = numberText.getText().toString();
    	if (btnNo.equals("C")) {
    		if (numText.length()<=0) return;
			
    		// The normal 16 dip size returns once the shortened text has fewer than 8 characters.
    		if (numText.length()-1<8) numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
    		numText = numText.subSequence(0, numText.length()-1).toString();
    		numberText.setText(numText);
        } else if (btnNo.equals("Go") || btnNo.equals("G")) {
    		if (numText.length()<=0) return;
    		int num = Integer.parseInt(numText);
    		if (num<=0) return;
    		int pc = getPageCount();
    		// Numbers beyond the page count only show a toast; valid ones jump to num-1 because
    		// pages are zero-based. The field is cleared in both cases.
    		if (num>pc) {
    			Toast.makeText(this, ResourceIds.outofrange, Toast.LENGTH_SHORT).show();
    		} else {
    			setPageProgress(num-1);
    		}
    		numberText.setText("");
    	} else {
	    	numText = numText.toString()+btnNo;
	    	// At most nine digits are kept, which always fits in an int for the parse below.
	    	if (numText.length()>=10) {
	    		return;
	    	}
	    	// A leading zero is refused: "0" parses to 0 and is not added, so input always starts
	    	// with 1-9.
	    	if (Integer.parseInt(numText)<=0) return;
	    	// Past seven digits the text shrinks to 13 dip.
	    	if (numText.length()>7) numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
	    	numberText.setText(numText);
    	}
    }
	/**
	 * Forwards a plain jump to whichever reader opened this screen; nth is the offset within the
	 * position.
	 */
	void openAt(int postion, int nth, String chapterKey) {
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.jumpTo(postion, nth, chapterKey);
		} else {
			TextViewActivity.instance.pageView.jumpTo(postion, nth, chapterKey);
		}
	}
	/**
	 * Like openAt, but the reader first switches to the given charset and reopens the file.
	 */
	void openBookmarkAt(String charset, int postion, int nth, String chapterKey) {
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.openFileAt(charset, postion, nth, chapterKey);
		} else {
			TextViewActivity.instance.pageView.setCharsetAndReload(charset, postion, nth, chapterKey);
		}
	}
	/**
	 * Draws chapterItems rows with indentation and fading by level and a highlighted current row.
	 * Colors follow MainActivity.themeFlags bits 8-15: value 1 gives black text with the
	 * ColorIds.darkyellow highlight, any other value white text with ColorIds.myyellow.
	 */
	public class ChapterAdapter extends ArrayAdapter {
		Bitmap chapterIcon;
		Bitmap chapterIcon2;
		Bitmap chapterIconTinted;
		Bitmap chapterIcon2Tinted;
		int textColor;
		int highlightColor;

		public ChapterAdapter(Context context) {
            super(context, LayoutIds.file_row6, chapterItems);
			int nightModeMask = MainActivity.themeFlags & 0x0000ff00;
			if (nightModeMask == 1 << 8) {
				textColor = Color.BLACK;
				highlightColor = getResources().getColor(ColorIds.darkyellow);
			} else {
				textColor = Color.WHITE;
				highlightColor = getResources().getColor(ColorIds.myyellow);
			}

			Resources res = context.getResources();
			chapterIcon = BitmapFactory.decodeResource(res, DrawableIds.chapter);
			chapterIcon2 = BitmapFactory.decodeResource(res, DrawableIds.chapter2);
			// copy(config, true) yields mutable copies, so tinting leaves the plain icons intact
			// for unselected rows. Both icons are decoded and tinted again each time populateList
			// builds this adapter.
			chapterIconTinted = IconCache.tintBitmap(highlightColor, chapterIcon.copy(chapterIcon.getConfig(), true));
			chapterIcon2Tinted = IconCache.tintBitmap(highlightColor, chapterIcon2.copy(chapterIcon2.getConfig(), true));
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			TextView head;
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.file_row6, parent, false);
				imageView = (ImageView) convertView.findViewById(ViewIds.icon);
				head = (TextView) convertView.findViewById(ViewIds.head);
				convertView.setTag(new ViewHolder(imageView, head));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				imageView = holder.icon;
				head = holder.head;
			}

            String key = (String) chapterItems.get(position);
			String[] p = key.split("\t");
			
			// Rows whose level field is "-" use the second icon with no indentation or fading.
			if (p[0].equals("-")) {
				convertView.setPadding(0, 0, 0, 0);
				imageView.setColorFilter(null);
				if (position == selectedIndex){
					head.setTextColor(highlightColor);
					imageView.setImageBitmap(chapterIcon2Tinted);
				} else {
					head.setTextColor(textColor);
					imageView.setImageBitmap(chapterIcon2);
				}
			} else {
				int level = Integer.parseInt(p[0]);
				// Each level indents by 15 dp, so level 2 is padded by 30 dp.
				convertView.setPadding(AppUtils.dpToPx(FSTextActivity.this, 15.0f) * level, 0, 0, 0);
				int colorMask = 0;
				int imageAlpha;
				// The mask sets the alpha byte of the text color and a matching image alpha: level
				// 0 is opaque, level 1 is 0xBF (191), and level 2 or deeper is 0x99 (153).
				// Example: white text at level 2 becomes 0x99FFFFFF.
				switch(level) {
					case 0:
						colorMask = 0xFFFFFFFF;
						imageAlpha = 255;
						break;
					case 1:
						colorMask = 0xBFFFFFFF;
						imageAlpha = 191;
						break;
					default:
						colorMask = 0x99FFFFFF;
						imageAlpha = 153;
						break;
				}
				if (position == selectedIndex) {
					head.setTextColor(highlightColor & colorMask);
					imageView.setImageBitmap(chapterIconTinted);
				} else {
					head.setTextColor(textColor & colorMask);
					imageView.setImageBitmap(chapterIcon);
				}
				imageView.setImageAlpha(imageAlpha);
			}
			head.setText(p[1]);
			
			return convertView;
        }
    }
	/**
	 * Shows bookmarkItems; each title is split at its first space into a page label and a memo.
	 */
	public class BookmarkAdapter extends ArrayAdapter {
        public BookmarkAdapter(Context context) {
            super(context, LayoutIds.file_row2, bookmarkItems);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			TextView page;
			TextView head;
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.file_row2, parent, false);
				page = (TextView) convertView.findViewById(ViewIds.page);
				head = (TextView) convertView.findViewById(ViewIds.head);
				imageView = (ImageView) convertView.findViewById(ViewIds.icon);
				convertView.setTag(new ViewHolder(imageView, page, head));
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				imageView = holder.icon;
				page = holder.page;
				head = holder.head;
			}

            FileEntry.DefaultEntry f = (FileEntry.DefaultEntry) bookmarkItems.get(position);
			try {
				String text = f.getTitle().toString();
				int l = text.indexOf(' ');
				String p = text.substring(0, l);
				String memo = text.substring(l+1);
				int type = f.getType();
				// Type 4 memos stay upright in black or white text; every other type is slanted by
				// a -0.25 skew and drawn in a muted grey.
				if (type==4) {
					page.setText(p);
					head.setText(memo);
					head.getPaint().setTextSkewX(0);
					if ((MainActivity.themeFlags & 0x0000ff00) == 1 << 8) {
						imageView.setImageResource(DrawableIds.bookmark2white);
						head.setTextColor(Color.BLACK);
					} else {
						imageView.setImageResource(DrawableIds.bookmark2);
						head.setTextColor(-1);
					}
				} else {
					page.setText(p);
					head.setText(memo);
					head.getPaint().setTextSkewX(-0.25f);
					if ((MainActivity.themeFlags & 0x0000ff00) == 1 << 8) {
						imageView.setImageResource(DrawableIds.bookmark2white);
						head.setTextColor(0xff3f3f3f);
					} else {
						imageView.setImageResource(DrawableIds.bookmark2);
						head.setTextColor(0xffc0c0c0);
					}
				}
			} catch (Exception e) {
				// A malformed title is reported with its key and stack trace, and the row is still
				// returned, partly filled.
				AppUtils.sendErrorReport(FSTextActivity.this, "bookmark error:"+f.getKey()+"##"+AppUtils.stackTraceToString(e),
										ResourceIds.errormail_title);
			}
			
			return convertView;
        }
    }
    /**
     * Caches row views in the row's tag; chapter rows use the two-argument constructor and leave
     * page null.
     */
    static class ViewHolder {
        ImageView icon;
        TextView page;
        TextView head;
        ViewHolder(ImageView icon, TextView head) {
            this.icon = icon;
            this.head = head;
        }
		ViewHolder(ImageView icon, TextView page, TextView head) {
            this.icon = icon;
			this.page = page;
            this.head = head;
        }
    }
	/**
	 * Builds the panel animation once, on the first focus gain, when listView has its laid-out
	 * height. spaceView above the list is given the full height while the panel is closed and the
	 * small height while it is open, and the ExpandAnimation is built with both. Example: an 800
	 * px list with the status bar shown and a 24 px status height gives 824 and 24; with the bar
	 * hidden, 800 and 1.
	 */
	void setupExpandPanel() {
		if (expandAnimation==null) {
			int startHeight = listView.getHeight();
			int mys = (int)getResources().getDimension(DimenIds.maru_status_height);
			int adjustHeight;

			if ((MainActivity.statusBar&0x000000ff)==0) {
				adjustHeight = 1;
			} else {
				startHeight += mys;
				adjustHeight = mys;
			}
			// A saved chapter panel with no chapters falls back to closed and hides its controls.
			if ((MainActivity.panelState&0x0000ff00)==2 << 8 && chapters==null) {
				MainActivity.panelState &= ~(0x0000ff00);
				chaptersButton.setVisibility(View.GONE);
				basicChapterRadio.setVisibility(View.GONE);
				innerChapterRadio.setVisibility(View.GONE);
			}
			final int f_mys = adjustHeight;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) spaceView.getLayoutParams();
			if ((MainActivity.panelState&0x0000ff00)==0) {
				lp.height = startHeight;
				bookmarkButton.setText(getString(ResourceIds.bookmark2)+" \u25B2");
				bookmarkButton.setBackgroundResource(AppUtils.getTriangleBackground());
				if (chapters==null) chaptersButton.setVisibility(View.GONE);
				else {
					chaptersButton.setText("\u25B2 "+getString(ResourceIds.chapters2));
					chaptersButton.setBackgroundResource(AppUtils.getTriangleBackground2());
				}
				addBookButton.setVisibility(View.INVISIBLE);
				sortButton.setVisibility(View.INVISIBLE);
				basicChapterRadio.setVisibility(View.GONE);
				innerChapterRadio.setVisibility(View.GONE);
				bookmarkHead.setBackgroundColor(0);
				bookmarkHead.setOnClickListener(collapseListener);
			} else if ((MainActivity.panelState&0x0000ff00)==1 << 8) {
				lp.height = adjustHeight;
				bookmarkButton.setText(getString(ResourceIds.bookmark2)+" \u25BC");
				chaptersButton.setVisibility(View.GONE);
				basicChapterRadio.setVisibility(View.GONE);
				innerChapterRadio.setVisibility(View.GONE);
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
				bookmarkHead.setOnClickListener(null);
				reloadBookmarks();
				if (showMenu) bookmarkFoot.setVisibility(View.GONE);
			} else if ((MainActivity.panelState&0x0000ff00)==2 << 8) {
				lp.height = adjustHeight;
				bookmarkButton.setVisibility(View.GONE);
				addBookButton.setVisibility(View.INVISIBLE);
				sortButton.setVisibility(View.INVISIBLE);
				if (innerChapters!=null) {
					basicChapterRadio.setVisibility(View.VISIBLE);
					innerChapterRadio.setVisibility(View.VISIBLE);
				} else {
					basicChapterRadio.setVisibility(View.GONE);
					innerChapterRadio.setVisibility(View.GONE);
				}
				chaptersButton.setText("\u25BC "+getString(ResourceIds.chapters2));
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentSecondaryColor(getResources()));
				bookmarkFoot.setBackgroundColor(AppUtils.getTransparentSecondaryColor(getResources()));
				bookmarkHead.setOnClickListener(null);
				reloadBookmarks();
				if (showMenu) bookmarkFoot.setVisibility(View.GONE);
			}
			spaceView.setLayoutParams(lp);
			// The finish callback restores buttons and radios for whatever panel state holds when
			// the animation ends, since expand and expand2 change panelState right after starting
			// it.
			expandAnimation = new ExpandAnimation(spaceView, 300, startHeight, f_mys) {
				@Override
				public void onAnimationFinished() {
					if ((MainActivity.panelState&0x0000ff00)==1 << 8) {
						bookmarkButton.setText(getString(ResourceIds.bookmark2)+" \u25BC");
						addBookButton.setVisibility(View.VISIBLE);
						sortButton.setVisibility(View.VISIBLE);
						bookmarkHead.setOnClickListener(null);
						basicChapterRadio.setVisibility(View.GONE);
						innerChapterRadio.setVisibility(View.GONE);
					} else if ((MainActivity.panelState&0x0000ff00)==2 << 8) {
						chaptersButton.setText("\u25BC "+getString(ResourceIds.chapters2));
						bookmarkHead.setOnClickListener(null);
						if (innerChapters!=null) {
							basicChapterRadio.setVisibility(View.VISIBLE);
							innerChapterRadio.setVisibility(View.VISIBLE);
						} else {
							basicChapterRadio.setVisibility(View.GONE);
							innerChapterRadio.setVisibility(View.GONE);
						}
					} else {
						bookmarkButton.setVisibility(View.VISIBLE);
						bookmarkButton.setText(getString(ResourceIds.bookmark2)+" \u25B2");
						bookmarkButton.setBackgroundResource(AppUtils.getTriangleBackground());
						basicChapterRadio.setVisibility(View.GONE);
						innerChapterRadio.setVisibility(View.GONE);
						if (chapters!=null) {
							chaptersButton.setVisibility(View.VISIBLE);
							chaptersButton.setText("\u25B2 "+getString(ResourceIds.chapters2));
							chaptersButton.setBackgroundResource(AppUtils.getTriangleBackground2());
						}
						addBookButton.setVisibility(View.INVISIBLE);
						sortButton.setVisibility(View.INVISIBLE);
						bookmarkHead.setBackgroundColor(0);
						bookmarkHead.setOnClickListener(collapseListener);
					}
					bookmarkHead.invalidate();
				}
			};
		}
	}
	/**
	 * While the panel is closed, tapping the header closes the whole screen.
	 */
	final View.OnClickListener collapseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cls(null);
		}
	};
	/**
	 * Max pageCount-1 makes the progress a zero-based page. User drags move the reader at once,
	 * with no settling delay, and keep the wheel in step.
	 */
	void setupSeekBar(int nx) {
		fastSeekBar = (SeekBar) findViewById(ViewIds.fastseek);
		fastSeekBar.setVisibility(View.VISIBLE);
		fastSeekBar.setMax(pageCount-1);
		fastSeekBar.setProgress(nx);
		fastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setPageProgress(progress);
					if (fastSeekWheel!=null) fastSeekWheel.setCurrentItem(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	/**
	 * The wheel labels pages 1 to pageCount, but its item index is zero-based, matching the seek
	 * bar's progress.
	 */
	void setupWheel(int nx) {
		fastSeekWheel = (AbstractWheel) findViewById(ViewIds.fastseek2);
		fastSeekWheel.setVisibility(View.VISIBLE);
		WheelAdapterBase adapter = new PageWheelAdapter(this, 1, pageCount, "%d");
		adapter.setItemResource(LayoutIds.wheel_text);
		adapter.setItemTextResource(ViewIds.text);
		adapter.setTextSize(18);
		fastSeekWheel.setViewAdapter(adapter);
		fastSeekWheel.setCurrentItem(nx);
		fastSeekWheel.addChangingListener(new OnWheelChangedListener(){
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				setPendingPosition(newValue);
				// A programmatic setProgress reports fromUser as false, so the seek bar listener
				// does not move the reader a second time.
				if (fastSeekBar!=null) fastSeekBar.setProgress(newValue);
			}
		});
	}
	/**
	 * Row clicks open a bookmark or a chapter depending on which panel is open.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if ((MainActivity.panelState&0x0000ff00)==1 << 8) {
			openPagedBookmark(l, position);
		} else if ((MainActivity.panelState&0x0000ff00)==2 << 8) {
			openChapterBookmark(l, position);
		}
	}
	/**
	 * Toggles the bookmark panel. Any open panel, bookmarks or chapters, is closed with animation
	 * mode 1. Otherwise mode 0 opens the bookmark panel, sets bits 8-15 to 1 and loads the list.
	 * expandAnimation must already exist, which the first focus gain ensures through
	 * setupExpandPanel.
	 */
	public void expand(View v) {
		if ((MainActivity.panelState&0x0000ff00)>=1) {
			expandAnimation.setMode(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.panelState &= ~(0x0000ff00);
		} else {
			// The button's current measured width is written into its layout params before its
			// background is cleared.
			LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) bookmarkButton.getLayoutParams();
			plp.width = bookmarkButton.getWidth();
			bookmarkButton.setLayoutParams(plp);
			bookmarkButton.setBackgroundResource(0);
			chaptersButton.setVisibility(View.GONE);
			basicChapterRadio.setVisibility(View.GONE);
			innerChapterRadio.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
			bookmarkFoot.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
			expandAnimation.setMode(0);
			spaceView.startAnimation(expandAnimation);
			MainActivity.panelState = (MainActivity.panelState & ~(0x0000ff00)) + (1 << 8);
			reloadBookmarks();
		}
	}
	/**
	 * Toggles the chapter panel the same way as expand, setting bits 8-15 to 2 when opening.
	 */
	public void expand2(View v) {
		if ((MainActivity.panelState&0x0000ff00)>=1) {
			expandAnimation.setMode(1);
			spaceView.startAnimation(expandAnimation);
			MainActivity.panelState &= ~(0x0000ff00);
		} else {
			LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) chaptersButton.getLayoutParams();
			plp.width = chaptersButton.getWidth();
			chaptersButton.setLayoutParams(plp);
			chaptersButton.setBackgroundResource(0);
			bookmarkButton.setVisibility(View.GONE);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentSecondaryColor(getResources()));
			bookmarkFoot.setBackgroundColor(AppUtils.getTransparentSecondaryColor(getResources()));
			expandAnimation.setMode(0);
			spaceView.startAnimation(expandAnimation);

			MainActivity.panelState = (MainActivity.panelState & ~(0x0000ff00)) + (2 << 8);
			reloadBookmarks();
		}
	}
	/**
	 * Opens the help page in an external viewer through ACTION_VIEW.
	 */
	public void goHelp(View v) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/viewer-help"));
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);
	}
	/**
	 * Fills the in-screen info bar with the time, page counter, document name and the reader's
	 * icon bitmap, but only when MainActivity.statusBar's low byte is 0. It runs on every focus
	 * gain, so the time shown is refreshed then.
	 */
	void updateHeader() {
		if ((MainActivity.statusBar&0x000000ff)==0) {
			View infoBar = findViewById(ViewIds.ihead);
			TextView tv_time = (TextView) infoBar.findViewById(ViewIds.itime);
			pageInfoText = (TextView) infoBar.findViewById(ViewIds.ipage);
			int pl = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.firstVisibleItem() : TextViewActivity.instance.pageView.getCurrentPage());
			pageInfoText.setText(pageCount==0? "-/-" : (pl+1)+"/"+pageCount);
			TextView tv_title = (TextView) infoBar.findViewById(ViewIds.ifile);
			SimpleDateFormat dateFormat = AppUtils.createTimeFormat();
			tv_time.setText(dateFormat.format(new Date()));
			ReadableSource doc = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.document : TextViewActivity.instance.pageView.book);
			tv_title.setText(doc.getName());
			ImageView bp = (ImageView) infoBar.findViewById(ViewIds.ibattery);
			bp.setImageBitmap(
			"TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.createPageBitmap(0) : TextViewActivity.instance.pageView.getIconBitmap(0));
			infoBar.setVisibility(View.VISIBLE);
		}
	}
	public void cls(View v) {
		finish();
	}
	/**
	 * Request 0 is the add-bookmark screen started by addbook; a successful result with data
	 * reloads the list. Any throwable raised here is swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == 0) {
				if (data!=null && resultCode == RESULT_OK) {
					reloadBookmarks();
				}
			}
		}catch(Throwable e){}
	}
	/**
	 * Repopulates whichever panel is open, chapters included, from the same preference file
	 * onCreate reads (mode 0 equals MODE_PRIVATE).
	 */
	void reloadBookmarks() {
		populateList(getSharedPreferences("guelga-pref", 0));
	}
	/**
	 * Passes the reader class names and the window width to the add-bookmark screen; request code
	 * 0 routes its result to onActivityResult.
	 */
	public void addbook(View v) {
		Intent intent = new Intent(this, AddBookActivity.class);
		if ("TextRecycleViewActivity".equals(sourceClass)) intent.putExtra("class2", "TextRecycleViewActivity");
		intent.putExtra("class", "FSTextActivity");
		intent.putExtra("width", rootView.getWidth());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 0);
	}
	/**
	 * Reads the source reader and preferences and finishes early if that reader is gone. It then
	 * binds views, applies the menu, fullscreen and ad modes, and loads the chapter lists.
	 * pageCount is read only after the reader check, because getPageCount dereferences the reader
	 * instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sourceClass = getIntent().getStringExtra("class");
		MainActivity.initAppState(this);
		SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		MainActivity.loadPreferences(pref);
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			if (TextRecycleViewActivity.instance==null) {
				finish();
				return;
			}
		} else {
			if (TextViewActivity.instance==null || TextViewActivity.instance.pageView==null) {
				finish();
				return;
			}
		}
		instance = this;
		AppUtils.applyEdgeToEdgeTheme(this, true);
		// seekMode 2 uses the keypad layout; every other mode uses fastseekactivity.
		setContentView(MainActivity.seekMode!=2? LayoutIds.fastseekactivity : LayoutIds.fastseekactivity_no);
		titleText = (TextView) findViewById(ViewIds.fastseektitle);
		pageCountText = (TextView) findViewById(ViewIds.fastseektitle2);
		pageCount = getPageCount();
		bookmarkButton = (Button) findViewById(ViewIds.collaps);
		chaptersButton = (Button) findViewById(ViewIds.collaps2);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		noBookmarkView = findViewById(ViewIds.nobookmark);
		bookmarkView = findViewById(ViewIds.bookmark);
		spaceView = findViewById(ViewIds.space);
		bookmarkHead = findViewById(ViewIds.bookmark_head);
		bookmarkFoot = findViewById(ViewIds.bookmark_foot);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
		addBookButton = (Button) bookmarkHead.findViewById(ViewIds.addbook);
		sortButton = (Button) bookmarkHead.findViewById(ViewIds.sortbook);
		basicChapterRadio = (RadioButton) findViewById(ViewIds.basicchapter);
		innerChapterRadio = (RadioButton) findViewById(ViewIds.innerchapter);
		menusView = findViewById(ViewIds.menus);
		showMenu = getIntent().getBooleanExtra("menu", false);
		if (showMenu) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
			// Menu button style 3 (bits 8-15 of menuButton) swaps the font, color and charset
			// entries for the search, speech and slide entries.
			if (((MainActivity.menuButton>>8)&255)==3) {
				findViewById(ViewIds.fontId).setVisibility(View.GONE);
				findViewById(ViewIds.colorsId).setVisibility(View.GONE);
				findViewById(ViewIds.charsetId).setVisibility(View.GONE);
				findViewById(ViewIds.textSearchId).setVisibility(View.VISIBLE);
				findViewById(ViewIds.ttsId).setVisibility(View.VISIBLE);
				findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
			}
			// shown at most once per day
			String today = new SimpleDateFormat("yyyyMMdd").format(new Date(BackupUtils.now()));
			// The day string is kept in MainActivity.currentPath, and the dialog shows only when
			// the stored string differs from today's.
			if (!today.equals(MainActivity.currentPath)) {
				MainActivity.currentPath = today;
				BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2), AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5)), false, false);
			}
		}
		rootView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode>0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Mode 2 hides the navigation bar again each time the system shows it.
			if (MainActivity.fullscreenMode==2) {
				rootView.setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
			}
		}
		fileUri = (Uri) getIntent().getParcelableExtra("file");

		listView = getListView();
		adBox = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode==1) {
			adBox.setVisibility(View.VISIBLE);
		}
		ReadableSource doc = ("TextRecycleViewActivity".equals(sourceClass) ? TextRecycleViewActivity.instance.document : TextViewActivity.instance.pageView.book);
		chapters = doc.getContents();
		// Inner chapters and the radio handlers exist only for BookReader documents.
		if (doc instanceof BookReader) {
			innerChapters = ((BookReader)doc).buildChapterList();
			if (innerChapters!=null) {
				// Switching to the basic list clears bits 16-23 of panelState and drops any
				// highlight. It reuses the adapter that populateList set, since the radios appear
				// only in the chapter panel.
				basicChapterRadio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity.panelState &= ~(0x00ff0000);
							chapterItems.clear();
							if (chapters!=null) chapterItems.addAll(chapters);
							selectedIndex = -1;
							((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
							if (chapterItems.size()>0) {
								noBookmarkView.setVisibility(View.GONE);
							} else {
								noBookmarkView.setVisibility(View.VISIBLE);
							}
							innerChapterRadio.setChecked(false);
						}
					});
				innerChapterRadio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Bits 16-23 are set to 1 before findCurrentIndex, because that method
							// reads them to decide how to match inner-chapter keys.
							MainActivity.panelState = (MainActivity.panelState & ~(0x00ff0000)) + (1 << 16);
							chapterItems.clear();
							if (innerChapters!=null) {
								chapterItems.addAll(innerChapters);
								selectedIndex = findCurrentIndex();
							} else selectedIndex = -1;
							((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
							if (chapterItems.size()>0) {
								noBookmarkView.setVisibility(View.GONE);
							} else {
								noBookmarkView.setVisibility(View.VISIBLE);
							}
							basicChapterRadio.setChecked(false);
							if (selectedIndex>=0) {
								Handler handler = new Handler();
								// The scroll to the current chapter is posted 100 ms later rather
								// than run at once, after the data change has been signalled.
								handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											listView.setSelection(selectedIndex);
										}
									}, 100);
							}
						}
					});
			}
		}
	}
	/**
	 * -1 ends the poller loop, and any pending ad request is cancelled.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		lastActivityTime = -1;
		if (adLoader!=null) {
			adLoader.cancelPending();
			adLoader = null;
		}
	}
	/**
	 * Reapplies orientation, brightness and immersive mode; updateUi then rebuilds the seek
	 * controls and starts a new poller generation.
	 */
	@Override
	public void onResume() {
		super.onResume();
		BackupUtils.applyOrientation(this, TextViewActivity.instance);
		AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
		if (MainActivity.fullscreenMode==2) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
		updateUi();
		
	}
	/**
	 * 0 keeps the poller alive but stops it posting wheel positions until a new wheel change
	 * records a timestamp.
	 */
	@Override
	public void onPause() {
		super.onPause();
		lastActivityTime = 0;
	}
	/**
	 * Hides the menu grid and shows the bookmark header and footer in its place.
	 */
	public void showImageSearch2(View v) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menusView.setVisibility(View.GONE);
	}
	/**
	 * Returns action 10 to the caller; showOrient, showTextSearch, showTts and showSlide do the
	 * same with 5, 13, 11 and 12.
	 */
	public void showMore(View view) {
		Intent i = new Intent();
		i.putExtra("action", 10);
		setResult(RESULT_OK, i);
		finish();
	}
	/**
	 * Finishes first, then asks the reader to open its font settings; showColor and showCharset
	 * follow the same pattern.
	 */
	public void showFonts(View view) {
		finish();
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.openFontSettings(false);
		} else if (TextViewActivity.instance!=null) {
			TextViewActivity.instance.openFontSetup();
		}
	}
	public void showColor(View view) {
		finish();
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.openColorSettings();
		} else if (TextViewActivity.instance!=null) {
			TextViewActivity.instance.openColorSetup();
		}
	}
	public void showCharset(View view) {
		finish();
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity.instance.openBookInfo();
		} else if (TextViewActivity.instance!=null) {
			TextViewActivity.instance.openCharsetOptions();
		}
	}
	public void showOrient(View view) {
		Intent i = new Intent();
		i.putExtra("action", 5);
		setResult(RESULT_OK, i);
		finish();
	}
	public void showTextSearch(View view) {
		Intent i = new Intent();
		i.putExtra("action", 13);
		setResult(RESULT_OK, i);
		finish();
	}
	public void showTts(View view) {
		Intent i = new Intent();
		i.putExtra("action", 11);
		setResult(RESULT_OK, i);
		finish();
	}
	public void showSlide(View view) {
		Intent i = new Intent();
		i.putExtra("action", 12);
		setResult(RESULT_OK, i);
		finish();
	}
	/**
	 * Finishes, then opens the preference screen with sourceClass.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.openPrefActivity(this, sourceClass);
	}
	/**
	 * On losing focus the ad loader is cancelled and dropped; the next focus gain starts a new
	 * one.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)  {
		if (hasFocus) {
			updateHeader(); setupExpandPanel(); // once laid out: the info bar, and the panel from the list's height
			// Brings the highlighted chapter into view each time focus returns.
			if (selectedIndex>=0) listView.setSelection(selectedIndex);
			startAd();
		} else {
			if (adLoader!=null) {
				adLoader.cancelPending();
				adLoader = null;
			}
		}
	}
	/**
	 * The current bookmark sort is stored in bits 16-23 of MainActivity.showProgress: 0 by
	 * insertion, 1 by position, 2 by name. Picking the current choice again does nothing; a new
	 * choice is stored, the list reloaded and the preferences saved.
	 */
	public void sortbook(View view) {
		String[] options = new String[]{getString(ResourceIds.sort_add), getString(ResourceIds.bm_pos_up2), getString(ResourceIds.bm_name_up2)};
		final int sortNo = ((MainActivity.showProgress>>16)&255);
		new ListMenuDialog(this, getString(ResourceIds.bmsort), options, sortNo) {
				@Override
				public void onItemSelected() {
					if (selectedIndex!=sortNo) {
						MainActivity.showProgress = (MainActivity.showProgress&(~(0x00ff0000))) + (selectedIndex<<16);
						reloadBookmarks();
						MainActivity.savePreferences(FSTextActivity.this);
						// Records that name sorting has been chosen at least once.
						if (selectedIndex==2 && MainActivity.nameSortChosen==false) {
							MainActivity.nameSortChosen = true;
						}
					}
				}
			}.show();
	}
	/**
	 * Any earlier loader is cancelled before a new one is fetched, and ads load only when adMode
	 * is 1.
	 */
	public void startAd() {
		if (adLoader!=null) adLoader.cancelPending();
		if (MainActivity.adMode==1) {
			adLoader = AdBanner.getInstance(this, adBox, true);
			adLoader.refreshAndRun();
		}
	}
	/**
	 * Builds "label fpl%(fpl2%)" with everything after the label at 90% size. Example: label
	 * "Seek" with 71.4 and 65.0 gives "Seek 71.4%(65.0%)", and the span covers " 71.4%(65.0%)". A
	 * value of 100 is written as "100" rather than "100.0".
	 */
	CharSequence buildProgressText(float fpl, float fpl2) {
		String str = getString(ResourceIds.fastseek);
		int rtnLength = str.length();
		int end1;
		int end2;
		String result;
		if (fpl==100.0f) result = str + " 100%("+fpl2+"%)";
		else result = str + " "+fpl+"%("+fpl2+"%)";
		end1 = rtnLength;
		end2 = result.length();
		SpannableString readMoreSpannable = new SpannableString(result);
		readMoreSpannable.setSpan(new RelativeSizeSpan(0.9f), end1, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return readMoreSpannable;
	}
}
