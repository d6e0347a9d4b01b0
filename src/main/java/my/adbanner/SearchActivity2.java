/*
 * Searches the text of a document open in one of two reader activities and lists each match with
 * its page, row and a highlighted snippet; tapping a row closes this screen and moves the reader
 * to that match. The intent extra "class" picks the source (TextRecycleViewActivity or
 * TextViewActivity), and "showfrg" switches to walking every chapter instead of the loaded pages.
 * searchAll runs searchChunk on a background task; searchChunk joins buffer entries that share a
 * line and hands them to findInText, which appends to results under a lock on that list. The UI
 * thread copies results into shownResults, the list behind ResultAdapter, and stopRequested lets
 * the pause button end the background loop between entries or chapters.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity2 extends Activity {
	EditText searchEdit;
	InputMethodManager imm;
	Button searchAllButton;
	Button collapseButton;
	AdBanner adManager;
	ViewGroup adBox;
	View searchPanel, headerView;
	TextView descView, headerLabel, descView2;

	/**
	 * Opens the help page in a view intent, clearing activities above it and without animation.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/search-guide"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	ListView resultList;
	String keyword, lastSectionName;
	/**
	 * stopRequested is set by the pause button on the UI thread and polled by the background
	 * search between buffer entries and between chapters; it is cleared again when results are
	 * shown or nothing was found.
	 */
	boolean fromRecycleView, stopRequested;
	ResultAdapter adapter;
	ResizeAnimation expandAnimation;
	CheckBox ignoreCaseBox;
	boolean showFragment, showFileName;
	ReadableSource document;
	/**
	 * Counts every match found, including those past the 2000 that are stored, so it can be larger
	 * than results.size().
	 */
	int matchCount;
	/**
	 * Indices into results where a new chapter's matches begin; the adapter shows the chapter
	 * header only on these rows.
	 */
	ArrayList<Integer> matchPositions = new ArrayList<Integer>();
	/**
	 * Filled by the background search; every access is synchronized on this list.
	 */
	ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	/**
	 * UI-side copy of results behind ResultAdapter, refreshed only by syncShownResults, so the
	 * list view never reads a list being appended to.
	 */
	ArrayList<SearchResult> shownResults = new ArrayList<SearchResult>();

	/**
	 * Row view cache kept as the row's tag; getView also copies the shown result's position into
	 * it so the click listener can jump without looking up the list.
	 */
	class ResultHolder {
		TextView labelView, fragView, subLabelView;
		int matchOffset /*페이지*/, blockIndex/*줄*/, charIndex; String fragHref;
		ResultHolder(TextView t1, TextView t2, TextView t3) { labelView = t1; subLabelView = t2; fragView = t3;}
	}

	/**
	 * One match: matchOffset is the buffer entry index, blockIndex the line number, charIndex the
	 * offset in the joined line text, location the "page/row" label and fragHref the chapter id,
	 * which is null outside chapter mode.
	 */
	static class SearchResult {
		String key;
		CharSequence snippet;
		int matchOffset, // 페이지
			blockIndex,  // 줄번호
			charIndex; // 해당 줄의 글자오프셋
		String location, fragHref /* 전자책의 장 */;

		SearchResult(CharSequence snippet, int index, int blockIndex, int charIndex /* 줄내부 offset */, String location, String fragHref) {
			this.snippet = snippet; this.matchOffset = index; this.blockIndex = blockIndex; this.charIndex = charIndex; this.location = location;
			this.fragHref = fragHref;
		}

		SearchResult(String key) {
			this.key = key;
		}

		/**
		 * Two results are equal when their chapter ids are both null or equal and their entry
		 * index and character offset match; blockIndex, snippet and location are not compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SearchResult that = (SearchResult) o;

			if (fragHref != null && !fragHref.equals(that.fragHref)) return false;
			if (that.fragHref != null && fragHref == null) return false;
			return matchOffset != that.matchOffset ? false : charIndex == that.charIndex;
		}

		/**
		 * Uses only the two ints that equals compares, so equal results always share a hash.
		 */
		@Override
		public int hashCode() {
			return matchOffset * 31 + charIndex;
		}
	}

	/**
	 * Finds every non-overlapping match of keyword in text at or after fromIndex and records each;
	 * returns the index just past the last match, or fromIndex unchanged when none is found, so
	 * searchChunk can resume on a longer joined text without re-reporting matches.
	 */
	private int findInText(final String text, final String keyword, final int pIndex, final int blockIndex, int fromIndex, final int pageLineNum, final String chapterId) {
		final String text4Highlight = text;
		// The case-insensitive fallback below runs only while the box is unchecked; the checked
		// state is stored inverted in bit 0x80000 of MainActivity.optionFlags.
		boolean ignoreCase = !ignoreCaseBox.isChecked();
		final String keyword4compare = keyword.toLowerCase();

		while (true) {
			// An exact-case match is always tried first; flag remembers which kind was found so
			// the snippet offset is searched the same way.
			int matchIndex = text.indexOf(keyword, fromIndex);
			boolean flag = matchIndex >= 0;
			if (!flag) {
				// fall back to a case-insensitive match
				if (!ignoreCase)
					return fromIndex;
				matchIndex = text.toLowerCase().indexOf(keyword4compare, fromIndex);
				if (matchIndex < 0)
					return fromIndex;
			}

			String subStr;
			int index;
			// Long texts are cut to a window of snippetLength around the match, so the keyword's
			// offset has to be found again inside the cut string; short texts keep the original
			// offset.
			if (text.length() > SearchFragment.snippetLength) {
				subStr = SearchFragment.abbreviateSnippet(text, keyword.length(), matchIndex, SearchFragment.snippetLength, fromIndex);
				if (!flag)
					index = subStr.toLowerCase().indexOf(keyword4compare);
				else
					index = subStr.indexOf(keyword);
			} else {
				subStr = text4Highlight;
				index = matchIndex;
			}

			// only the first 2000 matches are listed
			if (matchCount < 2000) {
				synchronized (results) {
				// Records the first result of each chapter: the index is added only when the
				// chapter id differs from the previous match's, and a null id never adds one.
				if (chapterId != null && !chapterId.equals(lastSectionName)) {
					matchPositions.add(results.size());
				}
				lastSectionName = chapterId;

				// The label splits the entry index into page and row; with pageLineNum 30 and
				// pIndex 65 it reads "3p" then "#6".
				results.add(new SearchResult(SearchFragment.highlightMatch(subStr, keyword, index), pIndex, blockIndex, matchIndex
					, ((pIndex / pageLineNum + 1) + "p\n") + "#" + ((pIndex % pageLineNum) + 1), chapterId));
				}
			}
			matchCount++;
			// Restarts after the whole match, so "aaaa" searched for "aa" gives matches at 0 and 2
			// only.
			fromIndex = keyword.length() + matchIndex;
		}
	}

	/**
	 * Takes the lock so the copy sees a consistent results list while the background task may
	 * still be appending.
	 */
	private void syncShownResults() {
		synchronized (results) {
			shownResults.clear();
			shownResults.addAll(results);
		}
	}

	/**
	 * Called after the search finishes with at least one result: refreshes the list, reports the
	 * count and, when more were found than stored, shows both numbers plus a dialog.
	 */
	private void showResults() {
		syncShownResults();
		resultList.setVisibility(View.VISIBLE);
		if (adapter == null) {
			adapter = new ResultAdapter();
			resultList.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
		if (results.size() != matchCount) {
			descView.setText(getString(ResourceIds.searchend2).replace("{0}", String.valueOf(results.size())).replace("{1}", String.valueOf(matchCount)));
			new MessageDialog(SearchActivity2.this, getString(ResourceIds.guide), getString(ResourceIds.searchend4).replace("{0}", String.valueOf(results.size())).replace("{1}", String.valueOf(matchCount)), false, false).resizeDialog();
		} else
			descView.setText(getString(ResourceIds.searchitem).replace("{0}", keyword).replace("{1}", String.valueOf(results.size())));
		// Re-enables the search button and scrolls a little later; scrolling to the reader's
		// position is skipped in chapter mode, where entry offsets restart in each chapter.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				searchAllButton.setText(ResourceIds.search);
				searchAllButton.setEnabled(true);
				stopRequested = false;
				if (!showFragment)
					scrollToCurrent();
			}
		}, 100);
	}

	/**
	 * Scrolls the list to the match on the reader's current page: the first result whose
	 * matchOffset equals that page's first entry, otherwise the one just before the first result
	 * past it; nothing scrolls if every result is before it or the first one is already past it.
	 */
	private void scrollToCurrent() {
		int resultSize = results.size();
		if (fromRecycleView) {
			if (TextRecycleViewActivity.instance == null) return;
			int[] pageRange = TextRecycleViewActivity.instance.visiblePageRange();
			// With a visible range of two pages the second one is used.
			int currentOffset = pageRange[0];
			if (pageRange.length > 1)
				currentOffset = pageRange[1];

			for (int i = 0; i < resultSize; i++) {
				final SearchResult _info = results.get(i);
				// The page's first entry index is rowsPerPage times the page number; with
				// rowsPerPage 30 and page 2 it is 60, so offsets 10, 45, 70 scroll to row 1.
				if (_info.matchOffset == TextRecycleViewActivity.instance.rowsPerPage * currentOffset) {
					resultList.smoothScrollToPosition(i);
					return;
				}
				if (i > 0 && _info.matchOffset > TextRecycleViewActivity.instance.rowsPerPage * currentOffset) {
					resultList.smoothScrollToPosition(i - 1);
					return;
				}
			}
		} else {
			if (TextViewActivity.instance == null || TextViewActivity.instance.pageView == null) return;
			for (int i = 0; i < resultSize; i++) {
				final SearchResult _info = results.get(i);
				if (_info.matchOffset == TextViewActivity.instance.pageView.firstLine) {
					resultList.smoothScrollToPosition(i);
					return;
				}
				if (i > 0 && _info.matchOffset > TextViewActivity.instance.pageView.firstLine) {
					resultList.smoothScrollToPosition(i-1);
					return;
				}
			}
		}
	}

	/**
	 * Backed by shownResults, not results, so changes appear only after syncShownResults and
	 * notifyDataSetChanged.
	 */
	public class ResultAdapter extends ArrayAdapter<SearchResult> {
		public ResultAdapter() {
			super(SearchActivity2.this, LayoutIds.search_row2, shownResults);
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			TextView labelView, subLabelView, fragView;
			ResultHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(LayoutIds.search_row2, null);
				labelView = (TextView) view.findViewById(ViewIds.label);
				subLabelView = (TextView) view.findViewById(ViewIds.label2);
				fragView = (TextView) view.findViewById(ViewIds.frg);
				holder = new ResultHolder(labelView, subLabelView, fragView);
				// Ellipsizing is set only when a row is first inflated; recycled rows keep it.
				if (showFragment)
					BackupUtils.applyEllipsize(fragView, true);
				view.setTag(holder);
			} else {
				holder = (ResultHolder) view.getTag();
				labelView = holder.labelView;
				subLabelView = holder.subLabelView;
				fragView = holder.fragView;
			}
			// The adapter is backed by shownResults, which is refreshed only on the UI thread, so
			// a row index past its end is skipped.
			if (index >= shownResults.size())
				return view;

			final SearchResult tr = shownResults.get(index);

			labelView.setText(tr.location);
			subLabelView.setText(tr.snippet);
			boolean chapterStart;
			// matchPositions is written by the background task, hence the lock.
			synchronized (results) { chapterStart = matchPositions.contains(index); }
			// In chapter mode the header row names the chapter, prefixed by the document name and
			// "#" when showFileName is set.
			if (showFragment && chapterStart) {
			 	fragView.setVisibility(View.VISIBLE);
				fragView.setText(showFileName ? document.getName() + "#" + tr.fragHref:tr.fragHref);
			} else
				fragView.setVisibility(View.GONE);
			holder.matchOffset = tr.matchOffset;
			holder.blockIndex = tr.blockIndex;
			holder.charIndex = tr.charIndex;
			holder.fragHref = tr.fragHref;
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyEdgeToEdgeTheme(this, false);
		Intent intent = getIntent();
		// The reader is reached through its static instance field, so this screen closes with a
		// message when that instance or its page view is missing.
		fromRecycleView = "TextRecycleViewActivity".equals(intent.getStringExtra("class"));
		if (fromRecycleView) {
			if (TextRecycleViewActivity.instance == null) {
				Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			this.document = TextRecycleViewActivity.instance.document;
			this.showFileName = TextRecycleViewActivity.instance.epub;
		} else {
			if (TextViewActivity.instance == null) {
				Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (TextViewActivity.instance.pageView == null) {
				Toast.makeText(this, ResourceIds.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			this.showFileName = TextViewActivity.instance.embeddedFonts;
			this.document = TextViewActivity.instance.pageView.book;
		}

		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.searchactivity2);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		searchAllButton = (Button) findViewById(ViewIds.searchall);
		headerView = findViewById(ViewIds.header);
		headerLabel = (TextView) headerView.findViewById(ViewIds.label2);
		collapseButton = (Button) findViewById(ViewIds.collaps);
		searchPanel = findViewById(ViewIds.search);
		searchEdit = (EditText) searchPanel.findViewById(ViewIds.txt);
		this.showFragment = intent.getBooleanExtra("showfrg", false);
		String val = intent.getStringExtra("text");
		if (val != null && val.length() > 0) {
			searchEdit.setText(val);
			searchEdit.setSelection(val.length());
		}
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAll(null);
					return true;
				}
				return false;
			}
		});

		ignoreCaseBox = (CheckBox) searchPanel.findViewById(ViewIds.ignorecase);
		// Bit 0x80000 clear means the box starts checked.
		if ((MainActivity.optionFlags & 0x80000) == 0)
			ignoreCaseBox.setChecked(true);

		ignoreCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.optionFlags = isChecked ? (MainActivity.optionFlags & ~0x80000)
						: (MainActivity.optionFlags | 0x80000);
				// The next search reads the new case setting from the box.
				MainActivity.savePreferences(SearchActivity2.this);
			}
		});

		// 스냅길이
		int orient = getResources().getConfiguration().orientation;
		// Shared static snippet width: 40 characters in portrait on displays at most 720 pixels
		// wide, 50 otherwise.
		SearchFragment.snippetLength = orient == Configuration.ORIENTATION_PORTRAIT && getWindowManager().getDefaultDisplay().getWidth() <= 720 ? 40 : 50;
		resultList = (ListView) findViewById(ViewIds.list);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MESSAGE: 검색중..
				if (searchAllButton.getText().toString().equals(getString(ResourceIds.pause))) {
					new MessageDialog(SearchActivity2.this, getString(ResourceIds.guide), getString(ResourceIds.stopsearch), false, false).resizeDialog();
					return;
				}

				// The holder carries the tapped row's position; finish runs before the jump so the
				// reader is shown.
				ResultHolder _index = (ResultHolder) view.getTag();
				if (_index != null) {
					finish();
					// Stays in the loaded text when not in chapter mode, when the match has no
					// chapter or it is the current one; otherwise opens the match's chapter at
					// that line and offset.
					if (fromRecycleView) {
						if (!showFragment || _index.fragHref == null || _index.fragHref.equals(TextRecycleViewActivity.instance.document.getCurrentChapter()))
							TextRecycleViewActivity.instance.jumpTo(_index.blockIndex, _index.charIndex, keyword);
						else
							// open next href page
							TextRecycleViewActivity.instance.openFileAt(_index.fragHref, _index.blockIndex, _index.charIndex, keyword);
					} else {
						if (!showFragment || _index.fragHref == null || _index.fragHref.equals(TextViewActivity.instance.pageView.book.getCurrentChapter()))
							TextViewActivity.instance.pageView.jumpTo(_index.blockIndex, _index.charIndex, keyword);
						else
							TextViewActivity.instance.pageView.setCharsetAndReload(_index.fragHref, _index.blockIndex, _index.charIndex, keyword);
					}
				}
			}
		});

		searchAllButton.setBackgroundResource(AppUtils.getMainButtonResource());
		searchAllButton.setTextColor(AppUtils.getSecondaryTextColor());

		descView = (TextView) findViewById(ViewIds.desc);
		descView2 = (TextView) findViewById(ViewIds.desc2);

		int expandSize = (int) getResources().getDimension(DimenIds.maru_search_condition_height);

		// State 1 collapses the panel and state 0 expands it; onEnd swaps the toggle button's icon
		// and text to match.
		expandAnimation = new ResizeAnimation(searchPanel, 200, expandSize, 0, false) {
			@Override
			public void onEnd() {
				if (state == 0) {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.expand2, 0, 0, 0);
					collapseButton.setText(ResourceIds.closesearch);
				} else {
					collapseButton.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.collaps2, 0, 0, 0);
					collapseButton.setText(ResourceIds.searchagain);
				}
				searchPanel.invalidate();
			}};

		adBox = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1)
			adBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adManager != null) {
			adManager.cancelPending();
			adManager = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Orientation value 4 locks to the current rotation; others are passed to
			// setRequestedOrientation.
			if (MainActivity.orientation != 4) {
				this.setRequestedOrientation(MainActivity.orientation);
			} else {
				AppUtils.lockOrientationByRotation(this);
			}
			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);

			// Warns that search may miss text when the reader uses an embedded or custom font; any
			// failure here is sent as an error report instead of crashing.
			boolean hasCustomFont = false;
			if (fromRecycleView)
				hasCustomFont = TextRecycleViewActivity.instance.isEmbedTypeface();
			else
				hasCustomFont = TextViewActivity.instance.isEmbeddedFontActive();

			searchEdit.requestFocus();
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			if (hasCustomFont) {
				descView2.setVisibility(View.VISIBLE);
				descView2.setText(getString(ResourceIds.notsearch3));
				descView2.setTextColor(getResources().getColor(ColorIds.warn_text));
			}
		} catch (Exception e) {
			AppUtils.sendErrorReport(SearchActivity2.this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}

	/**
	 * Runs the ad banner only while the window has focus and cancels it when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			startAd();
		else if (adManager != null) {
			adManager.cancelPending();
			adManager = null;
		}
	}

	/**
	 * Doubles as the pause button: while the button reads "pause" it only requests a stop and
	 * disables itself until the search ends and re-enables it.
	 */
	public void searchAll(View button) {
		descView2.setVisibility(View.GONE);
		if (searchAllButton.getText().toString().equals(getString(ResourceIds.pause))) {
			stopRequested = true;
			searchAllButton.setEnabled(false);
			return;
		}

		searchEdit.clearFocus();
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		String query;
		// Queries shorter than 2 characters are refused before any state is reset.
		if ((query = searchEdit.getText().toString()).length() < 2) {
			descView.setText(ResourceIds.tooshort);
			return;
		}

		keyword = query;
		results.clear();
		matchPositions.clear();
		matchCount = 0;
		lastSectionName = null;
		headerView.setVisibility(View.VISIBLE);
		resultList.setVisibility(View.INVISIBLE);
		// Dropping the adapter makes the next refresh build a new one over the refilled list.
		adapter = null;
		searchAllButton.setText(ResourceIds.pause);

		// The first Runnable does the search off the UI thread; the second reports the outcome and
		// restores the button.
		AppUtils.runAsyncTask(new Runnable() {
			@Override
			public void run() {
				if (showFragment) {
					TextLines buffer = new TextLines();
					String initialChapterId = document.getCurrentChapter();
					try {
						final List<String> chapterList = document.getChapterIndices();
						int chapterNumber = 0;
						// Starts from the first chapter; the finally block returns the document to
						// the chapter that was open.
						if (!initialChapterId.equals(chapterList.get(0)))
							document.gotoChapterIndex(chapterList.get(0));
						long start = 0;
						do {
							chapterNumber++;
							try {
								if (!showFileName)
									document.setLinkTarget(document.getProgressTotal() == 1 ? document.getCharset() : null);
								// Only chapters whose mode is 2 are searched; the continue in this
								// do-while still reaches document.next(), so a skipped chapter
								// does not end the loop.
								document.init();
								// only text content (mode 2) is searched
								if (document.getMode() != 2) continue;
								if (fromRecycleView) {
									if (showFileName)
										TextRecycleViewActivity.instance.loadEmbedFonts(true, TextRecycleViewActivity.instance.isEmbedTypeface());
									// Each chapter is laid out into the reusable buffer and
									// searched with its own chapter id, which marks where its
									// matches begin.
									if (TextRecycleViewActivity.instance.layoutText(buffer))
										searchChunk(buffer, keyword, TextRecycleViewActivity.instance.rowsPerPage, document.getCurrentChapter());
								} else {
									if (showFileName)
										TextViewActivity.instance.loadEmbeddedFonts(true, TextViewActivity.instance.isEmbeddedFontActive());
									if (TextViewActivity.instance.pageView.layoutText(buffer))
										searchChunk(buffer, keyword, TextViewActivity.instance.pageView.linesPerPage, document.getCurrentChapter());
								}
								// free memory
								buffer.reset();
								// Progress goes to the UI at most every 100 ms; start begins at 0,
								// so the first chapter reports at once. The count shown includes
								// skipped chapters.
								if (SystemClock.uptimeMillis() - start > 100) {
									start = SystemClock.uptimeMillis();
									final int progress = chapterNumber;
									runOnUiThread(() -> {
										resultList.setVisibility(View.VISIBLE);
										descView.setText(matchCount + " " + getString(ResourceIds.found) + ", " + progress + "/" + chapterList.size());
										if (matchCount > 0) {
											syncShownResults();
											if (adapter == null) {
												adapter = new ResultAdapter();
												resultList.setAdapter(adapter);
											} else
												adapter.notifyDataSetChanged();
										}
									});
								}
							} catch (Exception e) { }
						} while(!stopRequested && document.next());
					} finally {
						document.gotoChapterIndex(initialChapterId);
					}
				} else {
					// Without chapter mode the already laid out pages are searched once with a
					// null chapter id, so no chapter headers are recorded.
					if (fromRecycleView)
						searchChunk(TextRecycleViewActivity.instance.textPages, keyword, TextRecycleViewActivity.instance.rowsPerPage, null);
					else
						searchChunk(TextViewActivity.instance.pageView.book2, keyword, TextViewActivity.instance.pageView.linesPerPage, null);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (results.size() > 0) {
					showResults();

					// Saves the query and the document's URI on SearchActivity's static fields.
					if (fromRecycleView) {
						SearchActivity.lastQuery = keyword;
						SearchActivity.savedQuery = TextRecycleViewActivity.instance.document.getUri().toString();
					} else {
						if (TextViewActivity.instance == null) return;
						SearchActivity.lastQuery = keyword;
						SearchActivity.savedQuery = TextViewActivity.instance.pageView.book.getUri().toString();
					}
				} else {
					descView.setText(getString(ResourceIds.searchend3).replace("{0}", keyword));
					searchAllButton.setText(ResourceIds.search);
					searchAllButton.setEnabled(true);
					stopRequested = false;
				}
			}
		}, this);
	}

	/**
	 * Hides the keyboard before collapsing a visible panel; a hidden panel is expanded.
	 */
	public void expand(View button) {
		if (searchPanel.getVisibility() == View.VISIBLE) {
			searchEdit.clearFocus();
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			expandAnimation.setState(1);
		} else {
			expandAnimation.setState(0);
		}
		searchPanel.startAnimation(expandAnimation);
	}

	/**
	 * Walks the buffer entries in order. Consecutive entries with the same line number are joined
	 * and searched again from the end of the last match, so a keyword split across entries is
	 * found; such a match is stored with the later entry's index and its offset in the joined
	 * line.
	 */
	private void searchChunk(TextLines book, String kwds, final int pageLineNum, /*포함되면 fragment(페이지) 검색*/String chapterId) {
		try {
			int buffCount = book.getCount();

			StringBuilder bigText = new StringBuilder();
			int blockIndex, _prevIndex;
			int i = 0;
			while (i < buffCount) {
				if (stopRequested) return;

				blockIndex = book.getLineNumber(i);
				bigText.setLength(0);

				bigText.append(book.getPage(i));
				_prevIndex = findInText(bigText.toString(), kwds, i, blockIndex, 0, pageLineNum, chapterId);
				// entries of the same line are joined and searched again from the last match
				for (i++; i < buffCount && book.getLineNumber(i) == blockIndex; i++) {
					if (stopRequested) return;

					bigText.append(book.getPage(i));
					_prevIndex = findInText(bigText.toString(), kwds, i, blockIndex, _prevIndex, pageLineNum, chapterId);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Cancels any running banner before creating a new one, and only when adMode is 1.
	 */
	public void startAd() {
		if (adManager != null)
			adManager.cancelPending();
		if (MainActivity.adMode == 1) {
			adManager = AdBanner.getInstanceForHeight(adBox, this);
			adManager.refreshAndRun();
		}
	}

}
