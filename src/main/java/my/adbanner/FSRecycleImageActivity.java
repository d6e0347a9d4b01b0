/*
 * Shows a fast-seek and bookmark overlay on top of a paged image viewer, which it takes from the
 * static instance of one of two viewer activities chosen by the "class" intent extra. onCreate
 * wires the views and loads the bookmarks stored for the "file" path. Each onResume runs
 * setupViews, which builds a keypad, wheel or seek bar according to MainActivity.seekMode and
 * starts one background polling loop. Seek input goes through setCurrentIndex, which stamps
 * touchTime; the loop posts refreshTask, and showPage then moves the viewer. touchTime also
 * controls the loop: 0 pauses refreshes and -1 ends it. Menu buttons finish with a result intent
 * that carries an "action" code.
 */
package my.adbanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.DimenIds;

@SuppressLint("NewApi")
public class FSRecycleImageActivity extends ListActivity {
	/**
	 * Viewer obtained in onCreate; every page count, title and position query goes through it.
	 */
	PagedContent viewer;
	FSImageView preview;
	/**
	 * Position in bookmarks of the highlighted row; the adapter styles this row as active, and a
	 * second tap on it calls goTo.
	 */
	int bookmarkIndex;
	/**
	 * Zero-based page of the selected bookmark, or -1 when there is none; goTo does nothing while
	 * it is negative.
	 */
	int selectedPage = -1;
	int currentIndex = -1;
	/**
	 * Last index passed to the viewer by showPage, so repeated refreshes of the same index are
	 * skipped; onPause writes it back to the viewer.
	 */
	int shownIndex = -1;
	/**
	 * Taken from viewer.getPageOffset(); used as the seek range and as the base of the percentage
	 * label.
	 */
	int pageCount;

	Handler handler;
	View decorView;
	AdBanner ad;

	TextView detailName;
	TextView seekTitle;
	TextView seekPageCount;
	TextView numberInput;
	TextView infoPage;
	String filePath;
	Button collapseButton;

	Button addBookButton;
	Button sortButton;
	View bookmarkHead;
	View bookmarkFoot;
	View menuView;
	View slidePanel;
	View bookmarkPanel;
	ExpandAnimation panelAnimation;
	/**
	 * Millisecond time of the last seek input; 0 means no pending input and -1 makes the polling
	 * loop exit.
	 */
	long touchTime;
	boolean menuMode;
	SeekBar seekBar;
	ViewGroup adContainer;
	/**
	 * Key entered in a rename dialog; the next loadBookmarks selects the entry whose key starts
	 * with it plus a comma, then clears it.
	 */
	String pendingPrefix;
	int subIndex;
	wheeladapter.WheelAdapterBase wheelAdapter;
	AbstractWheel pageWheel;
	/**
	 * Backing list of BookmarkListAdapter, so clearing and refilling it followed by
	 * notifyDataSetChanged refreshes the rows.
	 */
	ArrayList bookmarks = new ArrayList();
	String launchClass;
	/**
	 * Keeps the polling thread to a single start, although setupViews runs on every resume.
	 */
	boolean pollingStarted;

	/**
	 * Set on the bookmark header while the panel shows its full height, so a tap on the header
	 * closes the activity.
	 */
	final View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			cls(null);
		}
	};

	/**
	 * Posted to the UI thread by the polling loop; it is cheap to repeat because showPage returns
	 * early for an index already shown.
	 */
	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			showPage(currentIndex);
		}
	};

	/**
	 * The Handler binds to the thread that constructs the activity, so runnables posted through it
	 * in onListItemClick run there.
	 */
	public FSRecycleImageActivity() {
		handler = new Handler();
	}

	/**
	 * Synchronized on the activity, like setCurrentIndex and the wheel listener, so the index it
	 * reads is not changed halfway through.
	 */
	private synchronized void showPage(int index) {
		if (shownIndex == index)
			return;
		viewer.setZoom(index);
		updateLabels(index);
		// The seek index is converted with the viewer's page count into the page position whose
		// title is shown.
		int pageIdx = ImageRecycleViewActivity.toPagePosition(viewer
				.getPageCount(), index);
		detailName.setText(viewer.getPageTitle(pageIdx));
		shownIndex = index;
	}

	/**
	 * Key is "page" or "page:sub"; for example "12:1" gives page 12 and sub 1, and "12" gives sub
	 * 0. When the source maps the page to a PageIndex, the page number and title come from the
	 * parent source instead. returnTask reloads the bookmark list once the bookmark has been
	 * added.
	 */
	private void openSelection(String key) {
		final ContentSource contentSource = viewer.getContent();
		final String[] selected = key.split(":");
		int pageNum = Integer.parseInt(selected[0]);
		int subIdx = selected.length > 1 ? Integer.parseInt(selected[1]) : 0;
		final Runnable returnTask = new Runnable() {
			@Override
			public void run() {
				final SharedPreferences pref = FSRecycleImageActivity.this
						.getSharedPreferences("guelga-pref", 0);
				loadBookmarks(pref);
			}
		};
		PageIndex pageIndex = contentSource.getPageAt(pageNum);
		String title;

		if (pageIndex != null) {
			ContentSource outerSource = contentSource.getParentSource();
			pageNum = outerSource.indexOf(pageIndex);
			title = outerSource.getPageName(pageIndex);
		} else {
			title = contentSource.getPageName(contentSource.get(pageNum));
		}

		ImageViewView.addBookmark(FSRecycleImageActivity.this, contentSource
				.getUri(), title, pageNum,
				subIdx, returnTask);
	}

	/**
	 * Runs on every resume. seekMode 2 builds a digit keypad, 1 builds a wheel, 3 builds a wheel
	 * and a seek bar, and any other value builds only a seek bar.
	 */
	private void setupViews() {
		pageCount = viewer.getPageOffset();
		currentIndex = viewer.getCurrentPosition();
		updateLabels(currentIndex);

		int pageIdx = ImageRecycleViewActivity.toPagePosition(
				viewer.getPageCount(), currentIndex);
		detailName.setText(viewer.getPageTitle(pageIdx));

		if (MainActivity.seekMode == 2) {
			GridView gv = (GridView) this.findViewById(ViewIds.gridview2);
			gv.setAdapter(new FSImageActivity.KeypadAdapter(this) {
				@Override
				public void onKeyClick(Button button) {
					handleKeypad(button);
				}
			});
			numberInput = (TextView) this.findViewById(ViewIds.number);
			numberInput.setTypeface(null, Typeface.BOLD);
		} else if (MainActivity.seekMode == 1) {
			setupWheel();
		} else {
			if (MainActivity.seekMode == 3) {
				setupWheel();
			}
			setupSeekBar();
		}
		// The keypad calls showPage directly, so only the wheel and seek-bar modes need the
		// polling loop.
		if (MainActivity.seekMode != 2 && !pollingStarted) {
			pollingStarted = true;
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					// Checks every 100 ms and refreshes only after input (touchTime > 0) that is
					// over 100 ms old, so dragging does not reload pages on every step.
					while (touchTime >= 0) {
						if (currentIndex >= 0 && touchTime > 0) {
							final long time = System.currentTimeMillis();
							if (time - touchTime > 100) {
								runOnUiThread(refreshTask);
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
	}

	/**
	 * Reads the stored string under "bm-img-" plus the file path, parses and sorts it, and then
	 * picks the page and sub index of the entry at bookmarkIndex. When nothing is stored, the list
	 * stays empty and selectedPage stays -1.
	 */
	private void loadBookmarks(SharedPreferences pref) {
		bookmarks.clear();

		if (filePath != null) {
			String bmk = pref.getString("bm-img-" + filePath, null);
			selectedPage = -1;
			if (bmk != null) {
				File fileObj = new File(filePath);
				List array = BookmarkManager.parseBookmarks(this,
						fileObj, bmk, true);
				BookmarkManager.sortItems(array);
				if (this.pendingPrefix != null) {
					String prefix = pendingPrefix + ",";
					pendingPrefix = null;
					// Scans from the end, so the last matching entry in sorted order becomes the
					// selection.
					for (int index = array.size() - 1; index >= 0; index--) {
						FileEntry.DefaultEntry target = (FileEntry.DefaultEntry) array
								.get(index);
						if (target.getKey().startsWith(prefix)) {
							bookmarkIndex = index;
							break;
						}
					}
				}
				FileEntry.DefaultEntry item = (FileEntry.DefaultEntry) array.get(bookmarkIndex);
				String key = item.getKey();
				// Drops the name before the first comma; for "Chapter,12:1" this leaves "12:1",
				// giving selectedPage 11 and subIndex 1. A key without a comma is kept whole,
				// because indexOf returns -1 and the substring starts at 0.
				key = key.substring(key.indexOf(',') + 1);
				String temp[] = key.split(":");
				selectedPage = Integer.parseInt(temp[0]) - 1;
				if (temp.length > 1)
					subIndex = Integer.parseInt(temp[1]);
				else
					subIndex = 0;
				bookmarks.addAll(array);
			}
		}
		bookmarkPanel.setVisibility(View.VISIBLE);
		if (getListAdapter() == null)
			setListAdapter(new BookmarkListAdapter(this));
		else
			((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
		// The preview is drawn only once it has a laid-out size; before that, the list adapter
		// still updates.
		if (preview.getWidth() > 0 && preview.getHeight() > 0) {
			if (bookmarks.size() == 0) {
				preview.resetState();
			} else {
				preview.showImage(selectedPage, subIndex);
			}
		}
	}

	/**
	 * Writes the percentage and the page-position text, and copies the page text to infoPage when
	 * the file-info header exists.
	 */
	private void updateLabels(int currentIndex) {
		if (pageCount == 0) {
			seekTitle.setText(getString(ResourceIds.fastseek) + " 0%");
		} else {
			int pos = currentIndex + 1;
			if (pos == pageCount) {
				seekTitle.setText(getString(ResourceIds.fastseek) + " 100%");
			} else {
				// Integer math yields tenths of a percent; pos 1 of 3 gives 1000/3 = 333, shown as
				// 33.3. The last page is handled separately so it reads exactly 100%.
				float ratio = pos * 1000 / pageCount / 10.0F;
				seekTitle.setText(getString(ResourceIds.fastseek) + " " + ratio
						+ "%");
			}
		}

		// Above two viewer pages, the label uses index/2+1 plus an L or R side from the index
		// parity, and the parity-to-side mapping is reversed when the count is not 3. With count
		// 3, index 5 and pageCount 10, the result is "3R/5" outside keypad mode.
		if (viewer.getPageCount() > 2) {
			boolean odd = (currentIndex % 2 > 0);
			if (MainActivity.seekMode == 2) {
				if (viewer.getPageCount() == 3) {
					seekPageCount.setText((currentIndex + 1) + "("
							+ (currentIndex / 2 + 1) + (odd ? "R)/" : "L)/")
							+ pageCount);
				} else {
					seekPageCount.setText((currentIndex + 1) + "("
							+ (currentIndex / 2 + 1) + (!odd ? "R)/" : "L)/")
							+ pageCount);
				}
			} else {
				if (viewer.getPageCount() == 3) {
					seekPageCount.setText((currentIndex / 2 + 1)
							+ (odd ? "R/" : "L/") + pageCount / 2);
				} else {
					seekPageCount.setText((currentIndex / 2 + 1)
							+ (!odd ? "R/" : "L/") + pageCount / 2);
				}
			}
		} else {
			seekPageCount.setText((currentIndex + 1) + "/" + pageCount);
		}
		if (infoPage != null)
			infoPage.setText(seekPageCount.getText());
	}

	/**
	 * Stamping the time makes the polling loop wait for 100 ms without input before it moves the
	 * viewer.
	 */
	private synchronized void setCurrentIndex(int index) {
		currentIndex = index;
		touchTime = System.currentTimeMillis();
	}

	/**
	 * Only visible children exist in the ListView, so only they are restyled; rows scrolled in
	 * later get their style from the adapter's getView.
	 */
	private void resetRowStyles(ListView parent, View checked) {
		for (int idx = 0; idx < parent.getChildCount(); idx++) {
			View currentView = parent.getChildAt(idx);
			if (currentView == checked)
				continue;

			RowHolder rowData = (RowHolder) currentView
					.getTag();
			if ((MainActivity.themeFlags & 0xFF00) == 256) {
				rowData.icon
						.setImageResource(DrawableIds.bookmark2white);
				rowData.label.setTextColor(Color.BLACK);
			} else {
				rowData.icon.setImageResource(DrawableIds.bookmark2);
				rowData.label.setTextColor(Color.WHITE);
			}
			rowData.label.setTypeface(MainActivity.normalTypeface);
		}
		return;
	}

	/**
	 * Page numbers are typed 1-based: entering 5 and Go calls showPage(4). A number above
	 * pageCount shows a toast, and the field is cleared in both cases.
	 */
	void handleKeypad(Button keypress) {
		if (numberInput != null) {
			String btnText = keypress.getText().toString();
			String current = numberInput.getText().toString();
			if (btnText.equals("C")) {
				if (current.length() > 0) {
					// The text size goes back to 16dip once the shortened text is under 8
					// characters, undoing the 13dip used for long input.
					if (current.length() - 1 < 8)
						numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					numberInput.setText(current.subSequence(0, current.length() - 1));
				}
			} else if (btnText.equals("Go") || btnText.equals("G")) {
				if (current.length() > 0) {
					int selectedPage = Integer.parseInt(current);
					if(selectedPage > 0){
						if(selectedPage > pageCount){
							Toast.makeText(this, ResourceIds.outofrange,Toast.LENGTH_SHORT).show();
						}else{
							showPage(selectedPage - 1);
						}
						numberInput.setText("");
					}
				}
			} else {
				String input = current.toString() + btnText;
				// A digit is appended only while the result stays under 10 characters, which keeps
				// parseInt within int range, and is positive, so a leading zero is never accepted.
				if (input.length() < 10
						&& Integer.parseInt(input) > 0) {
					if (input.length() > 7)
						numberInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					numberInput.setText(input);
				}
			}
		}
	}

	/**
	 * Builds the panel animation once, between the preview height (plus the handle when the
	 * status-bar flag is set) and the handle height. The handle is 1 pixel when the low byte of
	 * statusBar is 0. The starting height and button state follow the low byte of panelFlags.
	 */
	void setupSlidePanel() {
		if (panelAnimation == null) {
			int space = preview.getHeight();
			int handleSize = (int) getResources().getDimension(
					DimenIds.maru_status_height);
			if ((MainActivity.statusBar & 255) == 0) {
				handleSize = 1;
			} else {
				space += handleSize;
			}
			ViewGroup.LayoutParams params = slidePanel.getLayoutParams();
			if ((MainActivity.panelFlags & 255) == 0) {
				params.height = space;
				addBookButton.setVisibility(View.INVISIBLE);
				sortButton.setVisibility(View.INVISIBLE);
				collapseButton.setText(getString(ResourceIds.bookmark2) + " \u25b2");
				collapseButton.setBackgroundResource(AppUtils.getTriangleBackground());
				bookmarkHead.setBackgroundColor(0);
				bookmarkHead.setOnClickListener(closeListener);
			} else {
				params.height = handleSize;
				collapseButton.setText(getString(ResourceIds.bookmark2) + " \u25BC");
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
				bookmarkHead.setOnClickListener(null);
				if (menuMode) {
					bookmarkFoot.setVisibility(View.GONE);
				}
			}
			slidePanel.setLayoutParams(params);
			panelAnimation = new ExpandAnimation(slidePanel, 300, space, handleSize) {
				@Override
				public void onAnimationFinished() {
					// expand has already toggled panelFlags by the time the animation ends, so the
					// final header state follows the new value.
					if ((MainActivity.panelFlags & 255) > 0) {
						collapseButton.setText(getString(ResourceIds.bookmark2) + " \u25BC");
						addBookButton.setVisibility(View.VISIBLE);
						sortButton.setVisibility(View.VISIBLE);
						bookmarkHead.setOnClickListener(null);
					} else {
						collapseButton.setText(getString(ResourceIds.bookmark2) + " \u25b2");
						collapseButton.setBackgroundResource(AppUtils.getTriangleBackground());
						bookmarkHead.setBackgroundColor(0);
						addBookButton.setVisibility(View.INVISIBLE);
						sortButton.setVisibility(View.INVISIBLE);
						bookmarkHead.setOnClickListener(closeListener);
					}
					bookmarkHead.invalidate();
					return;
				}
			};
			return;
		}
	}

	/**
	 * A max of pageCount-1 makes the progress equal to the zero-based page index.
	 */
	void setupSeekBar() {
		seekBar = (SeekBar) findViewById(ViewIds.fastseek);
		seekBar.setVisibility(View.VISIBLE);
		seekBar.setMax(pageCount - 1);
		seekBar.setProgress(currentIndex);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean touched) {
				// Only user drags act here; the wheel listener's setProgress arrives with touched
				// false, so the two widgets do not update each other in a loop.
				if (touched) {
					setCurrentIndex(progress);
					if (pageWheel != null) {
						pageWheel.setCurrentItem(progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
		});
	}

	/**
	 * A viewer page count of 3 or 4 gets a two-sided adapter over pageCount/2 items, with the side
	 * labels in opposite orders; any other count gets items 1 to pageCount.
	 */
	void setupWheel() {
		pageWheel = (AbstractWheel) findViewById(ViewIds.fastseek2);
		pageWheel.setVisibility(View.VISIBLE);
		if (viewer.getPageCount() == 3) {
			wheelAdapter = new wheeladapter.TwoSideWheelAdapter(this, 1, this.pageCount / 2, new String[]{"L", "R"});
		} else if (viewer.getPageCount() == 4) {
			wheelAdapter = new wheeladapter.TwoSideWheelAdapter(this, 1, this.pageCount / 2, new String[]{"R", "L"});
		} else {
			wheelAdapter = new wheeladapter.PageWheelAdapter(this, 1, this.pageCount);
		}
		wheelAdapter.setItemResource(LayoutIds.wheel_text);
		wheelAdapter.setItemTextResource(ViewIds.text);
		wheelAdapter.setTextSize(18);
		pageWheel.setViewAdapter(wheelAdapter);
		pageWheel.setCurrentItem(currentIndex);

		pageWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
						  int newValue) {
				// Locks the same monitor as showPage, so index updates and page display do not
				// interleave.
				synchronized (FSRecycleImageActivity.this) {
					setCurrentIndex(newValue);
					ProgressBar pb = seekBar;
					if (pb != null)
						pb.setProgress(newValue);
				}
			}
		});
	}

	/**
	 * Shows a toast when there are no bookmarks; otherwise opens the action menu for the
	 * highlighted entry if its index is in range.
	 */
	void openCurrentBookmark() {
		if (bookmarks.size() == 0) {
			Toast.makeText(this, ResourceIds.nobookmark, Toast.LENGTH_SHORT).show();
			return;
		}
		if (bookmarkIndex < bookmarks.size()) {//open current bookmark
			showBookmarkMenu(((FileEntry.DefaultEntry) this.bookmarks.get(this.bookmarkIndex)));
		}
	}


	/**
	 * Option 0 adds a name when the entry type is 1 and renames it otherwise; option 1 deletes it.
	 */
	void showBookmarkMenu(final FileEntry.DefaultEntry bookmark) {
		AppUtils.vibrateShort(this);
		final int type = bookmark.getType();
		String options[] = new String[2];
		if(type == 1){
			options[0] =  getString(ResourceIds.addname2bm);
		}else{
			options[0] =  getString(ResourceIds.rename2bm);
		}
		options[1] = getString(ResourceIds.deletebm);
		ListMenuDialog menu = new ListMenuDialog(this, getString(ResourceIds.selectact), options, -1) {
			@Override
			public void onItemSelected() {
				File target = new File(filePath);
				if(selectedIndex == 1){
					BookmarkManager.confirmRemoveBookmark(FSRecycleImageActivity.this,bookmark,target,type,
							new Runnable(){
								@Override
								public void run() {
									// After a delete the first entry is selected, because the old
									// index may now be past the end.
									bookmarkIndex = 0;
									loadBookmarks(getSharedPreferences("guelga-pref", 0));
								}
							});
				}else{
					BookmarkManager.NameInputCallback callback = new BookmarkManager.NameInputCallback(){
						@Override
						public void onNameEntered(String key) {
							// Setting pendingPrefix before reloading reselects the renamed entry
							// by its new key.
							pendingPrefix = key;
							loadBookmarks(getSharedPreferences("guelga-pref", 0));
						}
					};
					if(type == 1){
						BookmarkManager.showNameDialog(FSRecycleImageActivity.this,bookmark,target,type,getString(ResourceIds.addname2bm),
								callback);
					}else {
						BookmarkManager.showNameDialog(FSRecycleImageActivity.this,bookmark,target,type,getString(ResourceIds.rename2bm),
								callback);
					}
				}
			}
		};
		menu.show();
	}

	/**
	 * Only runs when the low byte of statusBar is 0. It fills the header with the time, file name,
	 * battery icon and page label, and sets infoPage so updateLabels keeps it current.
	 */
	void showFileInfo() {
		if ((MainActivity.statusBar & 255) == 0) {
			// show file info
			View head = findViewById(ViewIds.ihead);
			TextView time = (TextView) head.findViewById(ViewIds.itime);
			infoPage = (TextView) head.findViewById(ViewIds.ipage);
			infoPage.setText(viewer.getPageLabel(8));

			TextView name = (TextView) head.findViewById(ViewIds.ifile);
			SimpleDateFormat fm = AppUtils.createTimeFormat();
			time.setText(fm.format(new Date()));
			name.setText(viewer.getContent().getName());
			((ImageView) head.findViewById(ViewIds.ibattery)).setImageBitmap(
					IconCache.composeBatteryIcon(this, ImageViewActivity.backgroundColor(), MainActivity.batteryStyle));
			head.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Bookmarks are only offered for archive or PDF content. One candidate key is bookmarked
	 * directly; several keys that all map to the same item use the first key; keys from different
	 * items open a picker. An empty candidate list returns without action.
	 */
	public void addbook(View view) {
		String ext = AppUtils.getFileExtension(viewer.getContent().getName());
		if (!AppUtils.isArchiveOrPdf(ext)) {
			MessageDialog messageDlg = new MessageDialog(this, this.getString(ResourceIds.info)
					, this.getString(ResourceIds.notzip), false, false);
			messageDlg.resizeDialog();
			return;
		}
		final String[] pageNames = viewer.getPageNames();
		String key;
		if (pageNames.length == 1) {
			key = pageNames[0];
		} else {
			if (pageNames.length <= 1)
				return;
			String[] labels = new String[pageNames.length];
			HashSet items = new HashSet();
			ContentSource contentSource = viewer.getContent();
			for (int idx = 0; idx < pageNames.length; idx++) {
				labels[idx] = FSImageActivity.formatBookmarkLabel(this, pageNames[idx], 1);
				// The HashSet counts distinct results of getPageAt for each key's page number,
				// which decides whether a picker is needed.
				items.add(contentSource.getPageAt(Integer.parseInt(pageNames[idx].split(":")[0])));
			}
			// pages from different items: let the user pick one
			if (items.size() != 1) {
				ListMenuDialog menu = new ListMenuDialog(this, getString(ResourceIds.addbookmark3), labels, 0) {
					@Override
					public void onItemSelected() {
						openSelection(pageNames[selectedIndex]);
					}
				};
				menu.show();
				return;
			}
			key = pageNames[0];
		}
		openSelection(key);
	}

	/**
	 * Setting touchTime to -1 stops the polling loop before the activity finishes.
	 */
	public void cls(View view) {
		touchTime = -1;
		finish();
	}

	/**
	 * Depends on panelAnimation having been built by setupSlidePanel. It toggles the low byte of
	 * panelFlags between 0 and 1 and runs the animation in the matching mode.
	 */
	public void expand(View view) {
		if ((MainActivity.panelFlags & 255) > 0) {
			panelAnimation.setMode(1);
			slidePanel.startAnimation(panelAnimation);
			MainActivity.panelFlags &= 0xFFFFFF00;
		} else {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) collapseButton
					.getLayoutParams();
			// Pins the button to its current width before removing its background, so the header
			// layout does not shift.
			lp.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(lp);
			collapseButton.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
			panelAnimation.setMode(0);
			slidePanel.startAnimation(panelAnimation);
			MainActivity.panelFlags = (MainActivity.panelFlags & 0xFFFFFF00) | 1;
		}
	}

	/**
	 * Opens the help page in an external viewer through ACTION_VIEW.
	 */
	public void goHelp(View view) {
		Intent t = new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://help.example/viewer-guide"));
		t.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(t);
	}

	/**
	 * Polling is stopped first so a pending refresh cannot move the viewer after the selection.
	 * For content type 2, the page is mapped through buildSlices before setSelection.
	 */
	public void goTo(View view) {
		if (selectedPage >= 0) {
			touchTime = -1;
			ContentSource imgSource = viewer.getContent();
			int target = selectedPage;
			if (imgSource.getContentType() == 2)
				target = ((ReorderedContentSource) imgSource).buildSlices(selectedPage, false);
			viewer.setSelection(target, subIndex);
			finish();
		}
	}

	/**
	 * Finishes at once if the viewer instance is missing, because every later step uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initScreenWidth(this);
		MainActivity.loadPreferences(getSharedPreferences("guelga-pref", 0));
		launchClass = getIntent().getStringExtra("class");
		if ("ImageRecycleViewHorizontal".equals(launchClass)) {
			viewer = ImageRecycleViewHorizontal.instance;
			if (viewer == null) {
				finish();
				return;
			}
		} else {
			viewer = ImageRecycleViewActivity.instance;
			if (viewer == null) {
				finish();
				return;
			}
		}
		AppUtils.applyEdgeToEdgeTheme(this,true);
		if (MainActivity.seekMode != 2)
			setContentView(LayoutIds.fastseekactivity2);
		else
			setContentView(LayoutIds.fastseekactivity2_no);

		preview = (FSImageView) findViewById(ViewIds.preview);

		seekTitle = (TextView) findViewById(ViewIds.fastseektitle);
		seekPageCount = (TextView) findViewById(ViewIds.fastseektitle2);
		detailName = (TextView) findViewById(ViewIds.detailname);

		/////////top menu
		bookmarkHead = findViewById(ViewIds.bookmark_head);
		bookmarkFoot = findViewById(ViewIds.bookmark_foot);
		collapseButton = (Button) bookmarkHead.findViewById(ViewIds.collaps);
		addBookButton = (Button) bookmarkHead.findViewById(ViewIds.addbook);
		sortButton = (Button) bookmarkHead.findViewById(ViewIds.sortbook);

		bookmarkPanel = findViewById(ViewIds.bookmark);
		/////////slide panel
		slidePanel = findViewById(ViewIds.space);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentAccentColor(getResources()));
		menuView = findViewById(ViewIds.menus);

		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menuView.setVisibility(View.VISIBLE);
			if((MainActivity.menuButton >> 8 & 255) == 3){
				findViewById(ViewIds.invertId).setVisibility(View.GONE);
				findViewById(ViewIds.slideId).setVisibility(View.VISIBLE);
			}

			// Today's date as yyyyMMdd is compared with a static field, so the dialog appears once
			// per date for as long as the process keeps that value.
			String str = new SimpleDateFormat("yyyyMMdd").format(new Date(BackupUtils.now()));
			if (!str.equals(MainActivity.currentPath)) {
				MainActivity.currentPath = str;
				BackupUtils.showBackupMoveDialog(this, getString(ResourceIds.maruviewerend2),
						AppUtils.formatDoubleNewline(getString(ResourceIds.installmaru5)),
						false,false);
			}
		}

		decorView = getWindow().getDecorView();
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if (MainActivity.fullscreenMode == 2) {
				// In fullscreen mode 2, hidden navigation is restored whenever the system shows it
				// again.
				decorView
						.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
									decorView
											.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
													| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
							}
						});
			}
		}
		adContainer = (ViewGroup) this.findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1)
			adContainer.setVisibility(View.VISIBLE);

		filePath = getIntent().getStringExtra("file");
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView a,
										   View v, int pos, long id) {
				FileEntry.DefaultEntry currentItem = (FileEntry.DefaultEntry) a
						.getItemAtPosition(pos);
				showBookmarkMenu(currentItem);
				return true;
			}
		});
		final SharedPreferences pref = getSharedPreferences("guelga-pref", 0);
		// Runs last because it needs the preview, the bookmark panel and the list view set up
		// above.
		loadBookmarks(pref);
	}

	/**
	 * Ends the polling loop and cancels any pending ad.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		touchTime = -1;
		if (ad != null) {
			ad.cancelPending();
			ad = null;
		}
	}

	/**
	 * Tapping the highlighted row opens it. Any other row becomes the selection, and its active
	 * style and preview are applied in a posted runnable after the other rows are reset.
	 */
	@Override
	protected void onListItemClick(ListView arg0, final View view, int arg2,
								   long currentId) {
		if (bookmarkIndex == arg2) {
			goTo(null);
			return;
		}
		resetRowStyles(arg0, view);

		FileEntry.DefaultEntry currentItem = (FileEntry.DefaultEntry) arg0
				.getItemAtPosition(arg2);
		String key = currentItem.getKey();
		// Uses the same key format as loadBookmarks: the name is dropped up to the first comma,
		// and the page is converted to zero-based.
		key = key.substring(key.indexOf(',') + 1);
		bookmarkIndex = arg2;
		String page[] = key.split(":");
		selectedPage = Integer.parseInt(page[0]) - 1;
		if (page.length > 1)
			subIndex = Integer.parseInt(page[1]);
		else
			subIndex = 0;

		handler.post(new Runnable() {
			@Override
			public void run() {
				RowHolder rowData = (RowHolder) view.getTag();
				if ((MainActivity.themeFlags & 0xFF00) == 256) {
					rowData.icon.setImageResource(DrawableIds.bookmark_act_black);
					rowData.label.setTextColor(Color.BLACK);
				} else {
					rowData.icon.setImageResource(DrawableIds.bookmark_act);
					rowData.label.setTextColor(0xFFFFD387);
				}
				rowData.label.setTypeface(MainActivity.boldTypeface);
				preview.showImage(selectedPage, subIndex);
			}
		});
		return;
	}

	/**
	 * touchTime 0 stops refreshes while paused without ending the loop, and the last shown index
	 * is pushed back to the viewer.
	 */
	@Override
	public void onPause() {
		super.onPause();
		touchTime = 0;

		viewer.setPageIndex(shownIndex);
		return;
	}

	/**
	 * Any exception during setup is sent as an error report rather than propagated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			BackupUtils.applyOrientation(this, (Activity) viewer);
			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			setupViews();
		} catch (Exception ae) {
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(ae),
					ResourceIds.errormail_title);
		}
		return;
	}

	/**
	 * An ad runs only while the window has focus; losing focus cancels it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else if (ad != null) {
			ad.cancelPending();
			ad = null;
		}
	}

	/**
	 * Each action button returns RESULT_OK with its own "action" code for the caller to handle;
	 * here the code is 2.
	 */
	public void showCropImage(View view) {
		Intent t = new Intent();
		t.putExtra("action", 2);
		setResult(RESULT_OK, t);
		finish();
	}

	/**
	 * Switches from the menu to the bookmark header and footer without finishing.
	 */
	public void showImageSearch2(View view) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menuView.setVisibility(View.GONE);
	}

	public void showInvert(View view) {
		Intent t = new Intent();
		t.putExtra("action", 3);
		setResult(RESULT_OK, t);
		finish();
	}

	public void showMore(View view) {
		Intent t = new Intent();
		t.putExtra("action", 10);
		setResult(RESULT_OK, t);
		finish();
	}

	public void showOrient(View view) {
		Intent t = new Intent();
		t.putExtra("action", 5);
		setResult(RESULT_OK, t);
		finish();
	}

	public void showPageOrder(View view) {
		Intent t = new Intent();
		t.putExtra("action", 4);
		setResult(RESULT_OK, t);
		finish();
	}

	/**
	 * Falls back to "ImageRecycleViewActivity" when no class extra was passed.
	 */
	public void showSettings(View view) {
		finish();
		String cls = this.launchClass;
		if(cls == null){
			cls = "ImageRecycleViewActivity";
		}
		MainActivity.openPrefActivity(this, cls);
	}

	public void showSlide(View view) {
		Intent t = new Intent();
		t.putExtra("action", 12);
		setResult(RESULT_OK, t);
		finish();
	}

	public void sortbook(View view) {
		String items[] = new String[3];
		items[0] = getString(ResourceIds.sort_add);
		items[1] = getString(ResourceIds.bm_pos_up2);
		items[2] = getString(ResourceIds.bm_name_up2);
		// The current sort choice is held in bits 16 to 23 of showProgress.
		final int currentValue = MainActivity.showProgress >> 16 & 255;
		ListMenuDialog menu = new ListMenuDialog(this, getString(ResourceIds.bmsort), items, currentValue) {
			@Override
			public void onItemSelected() {
				if (selectedIndex != currentValue) {
					// Clears those bits, then stores the new choice; choosing 2 with 0x00010005
					// gives 0x00000005 and then 0x00020005.
					MainActivity.showProgress &= 0xFF00FFFF;
					MainActivity.showProgress |= selectedIndex << 16;
					loadBookmarks(getSharedPreferences("guelga-pref", 0));
					MainActivity.savePreferences(FSRecycleImageActivity.this);
					if (selectedIndex == 2 && !MainActivity.nameSortUsed)
						MainActivity.nameSortUsed = true;
				}
			}
		};
		menu.show();
	}

	/**
	 * Cancels any running ad before requesting a new one, and shows ads only when adMode is 1.
	 */
	public void startAd() {
		if (ad != null)
			ad.cancelPending();
		if (MainActivity.adMode == 1) {
			ad = AdBanner.getInstance(this, adContainer, true);
			ad.refreshAndRun();
		}
	}

	/**
	 * Built on the activity's bookmarks list, so a reload followed by notifyDataSetChanged redraws
	 * the rows.
	 */
	public class BookmarkListAdapter extends ArrayAdapter {
		private final Context context;

		public BookmarkListAdapter(Context context) {
			super(context, LayoutIds.file_row4, bookmarks);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			TextView textView;

			// New rows cache their icon and label in a RowHolder tag, and recycled rows reuse
			// them.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(LayoutIds.file_row4, parent, false);
				imageView = (ImageView) convertView.findViewById(ViewIds.icon);
				textView = (TextView) convertView.findViewById(ViewIds.fileno);
				textView.setTextScaleX(0.8f);
				convertView.setTag(new RowHolder(imageView, textView));
			} else {
				RowHolder holder = (RowHolder) convertView
						.getTag();
				imageView = holder.icon;
				textView = holder.label;
			}

			if (position == bookmarkIndex) {
				if ((MainActivity.themeFlags & 0xFF00) == 256) {
					imageView.setImageResource(DrawableIds.bookmark_act_black);
					textView.setTextColor(Color.BLACK);
				} else {
					imageView.setImageResource(DrawableIds.bookmark_act);
					textView.setTextColor(0xFFFFD387);
				}
				textView.setTypeface(MainActivity.boldTypeface);
			} else {
				if ((MainActivity.themeFlags & 0xFF00) == 256) {
					imageView.setImageResource(DrawableIds.bookmark2white);
					textView.setTextColor(Color.BLACK);
				} else {
					imageView.setImageResource(DrawableIds.bookmark2);
					textView.setTextColor(Color.WHITE);
				}
				textView.setTypeface(MainActivity.normalTypeface);
			}
			String key = ((FileEntry.DefaultEntry) bookmarks.get(position)).getKey();
			int sep_i = key.indexOf(',');
			// A key with a name before its comma shows just that name; a leading comma is stripped
			// before the page fields are parsed.
			if (sep_i > 0) {
				textView.setText(key.substring(0, sep_i));
				return convertView;
			} else {
				if (sep_i == 0) {
					key = key.substring(1);
				}

				String page[] = key.split(":");
				String pageName = AppUtils.getOrdinalLabel(FSRecycleImageActivity.this,Integer.parseInt(page[0]));
				// With three or more fields, a third field other than "-" or "-1" is shown 1-based
				// in parentheses, so "7:0:2" appends "(3)". With two fields, the second field
				// supplies a side label.
				if (page.length > 2) {
					if (!page[2].equals("-") && !page[2].equals("-1"))
						pageName = pageName + "("
								+ (Integer.parseInt(page[2]) + 1) + ")";
				} else {
					pageName = AppUtils.getOrdinalLabel(FSRecycleImageActivity.this,Integer.parseInt(page[0])) ;
					if(page.length > 1)//side
						pageName += ImageViewView.sideLabel(Integer.parseInt(page[1]));
				}
				textView.setText(pageName); 
				return convertView;
			}
		}
	}

	/**
	 * Cached in each row's tag so getView, resetRowStyles and onListItemClick restyle rows without
	 * looking views up again.
	 */
	static class RowHolder {
		ImageView icon;
		TextView label;

		public RowHolder(ImageView icon, TextView label) {
			this.icon = icon;
			this.label = label;
		}
	}
}
