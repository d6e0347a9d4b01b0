/*
 * Shows a text document as a vertical list of fixed-height pages, each drawn by one MyView2 row
 * that the RecyclerView adapter binds. onCreate reads the look from preferences and gets the
 * opened document, then a waiting dialog starts background loading, which ends in loadAtOffset.
 * layoutPages splits the document into laid-out lines in textPages and derives rowsPerPage and
 * pageCount, and showPosition maps a saved source line and character offset to a laid-out line and
 * scrolls there on the UI thread. Search hits and read-aloud share the selection state with every
 * row, and read-aloud and the slideshow advance through Runnables posted on handler. onPause and
 * onDestroy save the recent-file record and the preferences.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * The scrolling text reader: the document laid out in TextLines is shown as a vertical list of
 * pages (rowsPerPage lines each), one MyView2 per row of MyRecylerView. It reads the same intent
 * extras, sources, preferences ("guelga-pref") and recent-file records as TextViewActivity.
 */
public class TextRecycleViewActivity extends Activity {
	/**
	 * Set in onCreate and onResume; onDestroy clears it only while it still points at this
	 * activity, so a closing older reader never clears a newer one.
	 */
	static TextRecycleViewActivity instance;
	/**
	 * Static, so one engine is shared across reader instances; the play button and stopTts check
	 * it for null before use.
	 */
	static TextToSpeech tts;
	/**
	 * Copied into TextViewActivity.density; it scales the default padding (10 × density), the
	 * smallest padding (2 × density) and the dp labels.
	 */
	static float screenDensity;
	/** Set by the settings screen when the status line changed; the list is redrawn on resume. */
	static boolean needsRefresh;

	/**
	 * Set once in onCreate from the open result; when it is null onCreate finishes before any view
	 * is set up.
	 */
	ReadableSource document;
	/**
	 * Laid-out lines: index i is a screen line, getLineNumber(i) its source paragraph. Page p
	 * holds lines p × rowsPerPage up to (p + 1) × rowsPerPage − 1.
	 */
	final TextLines textPages = new TextLines();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The same object is handed to every bound MyView2; its start and end indexes are laid-out
	 * line indexes and its offsets are character positions inside those lines.
	 */
	final MyView2.SelectionState selection = new MyView2.SelectionState();

	int textColor, bgColor;
	String backgroundColorCode;
	float textSize, lineSpacing, textScale;
	String fontName;
	boolean bold, italic, shadow, underline, justify, showLines, twoColumns, epub, embeddedFonts;
	/**
	 * lineHeight is textSize × lineSpacing, firstBaseline is verticalPadding + textSize, and
	 * rowsPerPage is twice rowsPerColumn in two-column mode.
	 */
	int horizontalPadding, verticalPadding, lineHeight, firstBaseline, rowsPerPage, rowsPerColumn;
	/**
	 * pageWidth and pageHeight are pixels of one row; currentPage is the top visible page and
	 * currentLine its first laid-out line (currentPage × rowsPerPage).
	 */
	int pageWidth, pageHeight, pageCount, currentPage, currentLine, currentOffset;
	/** Source line to open at; -1 keeps the position read from the intent or recent files. */
	int startIndex = -1;
	/**
	 * savedLine is a source paragraph number and savedOffset a character offset inside it;
	 * showPosition turns them into a laid-out line.
	 */
	int savedLine, savedOffset;
	String savedBookmark;
	/**
	 * documentReady is set by loadAtOffset and keeps the adapter empty until then; destroyed makes
	 * the posted runnables return early.
	 */
	boolean positionChanged, documentReady, destroyed, longPressed, forceResize, fromMain;
	/**
	 * The needs* flags are read and cleared by onResume; needsReload is set when the editor
	 * (request 15) returns RESULT_OK.
	 */
	boolean needsReload, needsRelayout, needsReformat, fileDialogShown, bookmarksRemoved, movePlay;
	/**
	 * Uptime in ms, reset on resume and when the menu opens; clockRunnable passes it to
	 * ImageViewActivity.isTimerExpired.
	 */
	long lastTouchTime;

	MyRecylerView pageList;
	LinearLayoutManager layoutManager;
	PageAdapter adapter;
	View topBar, bottomBar;
	ImageButton menuButton, menuButtonBottom, playButton, ttsButton;
	TextView fileView, timeView, pageView;
	ImageView batteryView;
	ViewGroup adContainer;
	AdBanner adManager;
	SoundPlayer autoPlayer;
	/**
	 * Created with the activity on the UI thread, so everything posted to it runs on the UI
	 * thread, whichever thread posts.
	 */
	final Handler handler = new Handler();

	// read aloud
	boolean ttsMode, ttsReady, ttsRequested, ttsPaused, ttsContinue, ttsButtonVisible;
	TtsSettingsDialog ttsSettings;
	/**
	 * -1 means reading starts from a page (startTtsReading); startReadAloud sets it back to -1
	 * each time.
	 */
	int ttsStartLine = -1, ttsStartOffset;
	/**
	 * 0 after stopTts, 1 once startSpeaking has prepared pendingSpeech, 2 after startTts, the play
	 * button or speechDoneRunnable ask for the next lines.
	 */
	int speechState;
	String speechText, pendingSpeech;
	boolean speechOptions = true;
	/**
	 * Filled by prepareTts with the audio stream and an utterance id taken from the class name.
	 */
	final HashMap<String, String> speechParams = new HashMap<>();
	/**
	 * Every read and write happens inside synchronized (languageList), as loadLanguages and
	 * prepareTts may run on different threads.
	 */
	final ArrayList<String> languageList = new ArrayList<>();
	/**
	 * Row of the page last touched, -1 for none; startTtsReading adds it to the page's first line
	 * unless reading starts at the page top.
	 */
	int lastTouchedRow = -1;

	// slideshow
	boolean slideMode, slideRunning;
	/**
	 * Page the slideshow shows first when waitAndStartTts fires.
	 */
	int slidePage;

	/** Runs on the UI thread when an utterance ends: the next lines are read, turning pages. */
	final Runnable speechDoneRunnable = new Runnable() {
		@Override
		public void run() {
			if (!ttsMode || destroyed)
				return;
			// The laid-out line after the last one spoken; past the end the reading stops with a
			// toast.
			int next = selection.endIndex + 1;
			if (next >= textPages.getCount()) {
				stopTts();
				Toast.makeText(TextRecycleViewActivity.this, ResourceIds.ttsstop, Toast.LENGTH_SHORT).show();
				return;
			}
			// startIndex is left one before the next line to read (here endIndex), the same
			// convention startTts uses when it scrolls to startIndex + 1.
			selection.startIndex = next - 1;
			speechState = 2;
			// With rowsPerPage 15, next 40 lies on page 2; Math.max keeps the division valid while
			// rowsPerPage is still 0.
			int page = next / Math.max(1, rowsPerPage);
			if (page != firstVisibleItem())
				scrollToPage(page);
			refreshPage(0);
		}
	};

	/**
	 * Advances one page per tick and schedules itself again with the delay of the page just shown.
	 */
	final Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			if (!slideRunning || destroyed)
				return;
			int page = firstVisibleItem();
			// On the last page (page 9 of pageCount 10) the show stops and progress is saved as
			// finished, which records 100 percent.
			if (page + 1 >= pageCount) {
				stopSlide();
				saveProgress(true);
				return;
			}
			scrollToPage(page + 1);
			handler.postDelayed(this, slideDelay(page + 1));
		}
	};

	/**
	 * Posted by onResume and removed by onPause; once a second it updates the clock and battery
	 * icon and closes the reader when the idle timer has expired.
	 */
	final Runnable clockRunnable = new Runnable() {
		@Override
		public void run() {
			if (destroyed)
				return;
			updateClock();
			if (ImageViewActivity.isTimerExpired(lastTouchTime)) {
				Toast.makeText(TextRecycleViewActivity.this, ResourceIds.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * status is whatever findViewById returns for the page view in the inflated row, so
	 * onBindViewHolder checks it for null.
	 */
	class PageHolder extends RecyclerView.ViewHolder {
		final MyView2 view;
		final TextView status;

		PageHolder(View row) {
			super(row);
			view = (MyView2) row.findViewById(ViewIds.textview);
			status = (TextView) row.findViewById(ViewIds.page);
		}
	}

	/** One row per page. Rows carry their own status line when it is shown on every page. */
	class PageAdapter extends RecyclerView.Adapter<PageHolder> {
		@Override
		public int getItemCount() {
			// No rows before the document is ready; a document in mode 1 is shown as a single row,
			// others as pageCount rows.
			return documentReady ? (document.getMode() == 1 ? 1 : pageCount) : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Every row gets the same type at a given time; when the status setting changes,
			// callers rebuild all rows with notifyDataSetChanged.
			return statusOnEveryPage() ? 1 : 0;
		}

		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(TextRecycleViewActivity.this).inflate(
					viewType == 1 ? LayoutIds.textrecycleview2 : LayoutIds.textrecycleview, parent, false);
			return new PageHolder(row);
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position) {
			// The row height is set to pageHeight on each bind, so one row is always exactly one
			// page of laid-out lines.
			ViewGroup.LayoutParams lp = holder.view.getLayoutParams();
			lp.height = pageHeight;
			holder.view.setLayoutParams(lp);
			holder.view.selection = selection;
			holder.view.setViewSize(pageWidth, pageHeight);
			holder.view.setView(position);
			if (holder.status != null) {
				holder.status.setTextColor(paint.getColor());
				holder.status.setBackgroundColor(bgColor);
				// One-based page counter, e.g. position 2 of 12 pages shows "3/12".
				holder.status.setText((position + 1) + "/" + pageCount);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Shared app state, screen width and preferences are loaded before readSettings, which
		// reads MainActivity.textOptions and statusBar.
		MainActivity.initAppState(this);
		selection.reset();
		screenDensity = getResources().getDisplayMetrics().density;
		TextViewActivity.density = screenDensity;
		SharedPreferences p = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		MainActivity.initScreenWidth(this);
		MainActivity.loadPreferences(p);
		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain", false);
		AppUtils.applyEdgeToEdgeTheme(this, false);
		setContentView(LayoutIds.textrecycle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (MainActivity.fullscreenMode > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String language = AppUtils.getAppLocale().getLanguage();
		// dirty is true for any language other than Korean or English; readSettings and
		// typefaceFor then default to "serif" instead of "hui", so it must be set before
		// readSettings.
		TextPageView.dirty = !(Locale.KOREAN.getLanguage().equals(language) || Locale.ENGLISH.getLanguage().equals(language));
		readSettings(p);

		TextViewActivity.OpenResult result;
		// A launcher-prepared result is taken once and the static is cleared, so a later intent
		// cannot pick up the same result again.
		if (intent.getBooleanExtra("fromlauncher", false)) {
			result = TextViewLauncher.loadResult;
			TextViewLauncher.loadResult = null;
		} else
			result = TextViewActivity.resolveIntent(this, intent, textColor, intent.getBooleanExtra("archive", false));
		// Without a document the reader closes at once with a toast.
		if (result == null || result.document == null) {
			Toast.makeText(this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		document = result.document;
		epub = document instanceof BookReader || document instanceof EpubSource;
		// Embedded book fonts are used only for BookReader documents and only while option bit
		// 0x8000 is clear.
		embeddedFonts = document instanceof BookReader && (MainActivity.textOptions & 0x8000) == 0;
		if (document instanceof BookReader)
			((BookReader) document).setTextColor(textColor);
		MainActivity.currentUri = document.getUri();
		// The "next" extra opens at the start, ignoring the saved line, offset and bookmark;
		// otherwise negative saved values are raised to 0.
		boolean fromStart = intent.getBooleanExtra("next", false);
		savedLine = fromStart ? 0 : Math.max(0, result.startPage);
		savedOffset = fromStart ? 0 : Math.max(0, result.startOffset);
		savedBookmark = fromStart ? null : result.bookmark;

		topBar = findViewById(ViewIds.ihead);
		timeView = (TextView) topBar.findViewById(ViewIds.itime);
		pageView = (TextView) topBar.findViewById(ViewIds.ipage);
		fileView = (TextView) topBar.findViewById(ViewIds.ifile);
		batteryView = (ImageView) topBar.findViewById(ViewIds.ibattery);
		fileView.setText(document.getName());
		bottomBar = findViewById(ViewIds.buttons2);
		playButton = (ImageButton) bottomBar.findViewById(ViewIds.play);
		ttsButton = (ImageButton) bottomBar.findViewById(ViewIds.tts);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing sets ttsPaused first so stopTts keeps the selection; a later tap with a
				// selection resumes there, and without one the settings dialog opens.
				if (ttsMode) {
					ttsPaused = true;
					stopTts();
				} else if (tts != null && selection.startIndex >= 0) {
					ttsPaused = false;
					ttsMode = true;
					speechState = 2;
					refreshPage(0);
				} else
					startReadAloud(true, new int[] { firstVisibleItem() });
				refreshTtsButtons();
			}
		});
		ttsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startReadAloud(true, new int[] { firstVisibleItem() });
			}
		});
		menuButton = (ImageButton) findViewById(ViewIds.menub);
		menuButtonBottom = (ImageButton) findViewById(ViewIds.menub2);
		pageList = (MyRecylerView) findViewById(ViewIds.recycleview);
		layoutManager = new LinearLayoutManager(this);
		pageList.setLayoutManager(layoutManager);
		adapter = new PageAdapter();
		pageList.setAdapter(adapter);
		// Keeps currentPage and currentLine on the top visible page, which saveProgress and
		// relayout rely on.
		pageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int first = firstVisibleItem();
				if (first >= 0 && first != currentPage) {
					currentPage = first;
					currentLine = first * rowsPerPage;
					positionChanged = true;
				}
				updateStatusBar();
			}
		});
		adContainer = (ViewGroup) findViewById(ViewIds.adbox);
		// The ad box is shown only when premiumLevel is 0 or below.
		if (MainActivity.premiumLevel <= 0)
			adContainer.setVisibility(View.VISIBLE);
		applyStatusColors();
		updateStatusBar();
		// Loading starts only once the waiting dialog is showing (TextLoadShowListener).
		AppUtils.showWaitingDialog(this, new TextLoadShowListener(this, false));
	}

	/** Reads the keys TextViewActivity writes, with its defaults. */
	void readSettings(SharedPreferences p) {
		textColor = p.getInt("tcolor", 0xffDDDDDD);
		backgroundColorCode = p.getString("bgcolor", "#ff323232");
		bgColor = parseColorCode(backgroundColorCode);
		int defaultFontSize = (int) getResources().getDimension(DimenIds.maru_textview_fontsize);
		textSize = p.getInt("tsize", defaultFontSize);
		textScale = p.getFloat("twidth", 1f);
		if (textScale < 0.5f || textScale > 1.5f)
			textScale = 1;
		// "space" holds the extra spacing in percent: the default 60 gives lineSpacing 1.6;
		// savePreferences writes the inverse.
		lineSpacing = (p.getInt("space", 60) + 100) / 100f;
		fontName = p.getString("font", TextPageView.dirty ? "serif" : "hui");
		bold = p.getBoolean("bold", false);
		italic = p.getBoolean("italic", false);
		shadow = p.getBoolean("shadow", true);
		underline = p.getBoolean("underline", false);
		int def = (int) (10 * screenDensity);
		// Vertical padding sits in the high 16 bits and horizontal in the low 16; at density 2 the
		// default is (20 << 16) | 20.
		int padding = p.getInt("padding", def << 16 | def);
		horizontalPadding = padding & 0xffff;
		verticalPadding = (padding >> 16) & 0xffff;
		// A zero vertical padding becomes two thirds of the horizontal one, e.g. 30 gives 20.
		if (verticalPadding == 0)
			verticalPadding = horizontalPadding * 2 / 3;
		justify = (MainActivity.textOptions & 0x10) != 0;
		// Status-line mode 0x20000 turns line markers off whatever option bit 0x40 says.
		showLines = (MainActivity.statusBar & 0xff0000) == 0x20000 ? false : (MainActivity.textOptions & 0x40) != 0;
		paint.setColor(textColor);
		applyPaint(false);
	}

	static int parseColorCode(String code) {
		// A code starting "hsv#" loses four characters, any other code loses its first one (the
		// "#").
		int len = code.startsWith("hsv#") ? 4 : 1;
		// Parsed as a long so eight hex digits above Integer.MAX_VALUE fit, then cast: "#ff323232"
		// becomes 0xff323232. A code that is not hex throws NumberFormatException.
		return (int) Long.parseLong(code.substring(len), 16);
	}

	/** Puts the typeface, size, width and styles into the paint; relayout when asked. */
	void applyPaint(boolean relayout) {
		paint.setTypeface(typefaceFor(fontName));
		paint.setTextSize(textSize);
		paint.setTextScaleX(textScale);
		paint.setFakeBoldText(bold);
		paint.setTextSkewX(italic ? -0.25f : 0);
		paint.setUnderlineText(underline);
		if (shadow) {
			// Radius, x and y offsets are all three quarters of the text size divided by
			// shadowDivisor; black text gets a dark grey shadow instead of black.
			float radius = textSize * 3.0F / 4.0F / TextPageView.shadowDivisor;
			paint.setShadowLayer(radius, radius, radius, textColor == Color.BLACK ? 0xff202020 : Color.BLACK);
		} else
			paint.setShadowLayer(0, 0, 0, 0);
		// Recomputed for callers that skip relayout; layoutPages recomputes it again with a floor
		// of 1.
		lineHeight = (int) (textSize * lineSpacing);
		if (relayout)
			relayout();
	}

	Typeface typefaceFor(String name) {
		// "embedX" looks up key X in fontMap, a bare "embed" uses embedName; when the key is
		// missing the default font name is used instead.
		if (name.startsWith("embed")) {
			String key = name.length() > 5 ? name.substring(5) : TextPageView.embedName;
			if (key != null && TextPageView.fontMap.containsKey(key))
				return TextPageView.fontMap.get(key);
			name = TextPageView.dirty ? "serif" : "hui";
		}
		if (name.startsWith("custom") && TextPageView.customTypeface != null)
			return TextPageView.customTypeface;
		// Created faces are cached in TextPageView statics, so later calls return the same objects
		// and layoutText can recognise them by identity.
		if ("serif".equals(name))
			return TextPageView.serifTypeface != null ? TextPageView.serifTypeface
					: (TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, 0));
		if ("mono".equals(name))
			return TextPageView.monoTypeface != null ? TextPageView.monoTypeface
					: (TextPageView.monoTypeface = Typeface.create(Typeface.MONOSPACE, 0));
		if ("pen".equals(name))
			return TextPageView.boldTypeface != null ? TextPageView.boldTypeface
					: (TextPageView.boldTypeface = fontAsset("fonts/NanumBrush.ttf"));
		if ("hui".equals(name))
			return TextPageView.fontDefaultJp != null ? TextPageView.fontDefaultJp
					: (TextPageView.fontDefaultJp = fontAsset("fonts/NanumMyeongjo.ttf"));
		return TextPageView.sansTypeface != null ? TextPageView.sansTypeface
				: (TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF, 0));
	}

	/** A font the app ships as an asset; the default face where it is missing, as TextPageView.loadFonts falls back. */
	Typeface fontAsset(String path) {
		try {
			return Typeface.createFromAsset(getAssets(), path);
		} catch (Throwable th) {
			return Typeface.DEFAULT;
		}
	}

	// ---- layout -------------------------------------------------------------------------------

	/** Called by MyRecylerView on the UI thread when its size changes. */
	void updateSidePadding(int w, int h) {
		// Two columns need option bit 32 and a landscape size (w > h).
		twoColumns = (MainActivity.textOptions & 32) != 0 && w > h;
		pageWidth = w;
	}

	/** Called by MyRecylerView in the background after a resize: page geometry and relayout. */
	void applyPadding(int w, int h) {
		pageWidth = w;
		// Each page loses the status height when rows carry their own status line; pageHeight
		// never drops below 1.
		int statusHeight = statusOnEveryPage() ? (int) getResources().getDimension(DimenIds.maru_status_height) : 0;
		pageHeight = Math.max(1, h - statusHeight);
		forceResize = false;
		relayout();
	}

	boolean statusOnEveryPage() {
		// Status shown (low byte) with position bits 0; updateStatusBar shows the top bar only
		// when those bits are 0x10000, so both never show together.
		return (MainActivity.statusBar & 0xff) != 0 && (MainActivity.statusBar & 0xff0000) == 0;
	}

	/** Lays the text out again, keeping the first visible source line, and redraws the list. */
	void relayout() {
		// Before the document is ready or the list has a height nothing is laid out; applyPadding
		// and loadAtOffset lay it out later.
		if (!documentReady || pageHeight <= 0)
			return;
		if (textPages.getCount() > 0 && currentLine < textPages.getCount()) {
			// Only the source paragraph of the top line is kept with offset 0, so after a relayout
			// the view opens at that paragraph's first line.
			savedLine = textPages.getLineNumber(currentLine);
			savedOffset = 0;
		}
		layoutPages();
		showPosition();
	}

	/** Fills textPages from the document and computes the rows per page. */
	boolean layoutPages() {
		// Layouts run from background threads (applyPadding, onResume) and elsewhere; the lock
		// serialises them on textPages.
		synchronized (textPages) {
			lineHeight = Math.max(1, (int) (textSize * lineSpacing));
			firstBaseline = verticalPadding + (int) textSize;
			// With pageHeight 1000, verticalPadding 20, textSize 40 and spacing 1.6: lineHeight
			// 64, rows 960 / 64 = 15, or 30 per page in two columns.
			int rows = Math.max(1, (pageHeight - verticalPadding * 2) / lineHeight);
			rowsPerColumn = rows;
			rowsPerPage = twoColumns ? rows * 2 : rows;
			boolean ok = layoutText(textPages);
			// Rounds up: 100 lines at 15 per page give 7 pages.
			pageCount = (textPages.getCount() + rowsPerPage - 1) / rowsPerPage;
			return ok;
		}
	}

	/** Lays the document out into lines at the current page width; false when it fails. */
	boolean layoutText(TextLines lines) {
		if (document == null)
			return false;
		// In two columns each column is (pageWidth − 4 × padding) / 2, e.g. 1200 and 20 give 560
		// px.
		int width = twoColumns ? (pageWidth - horizontalPadding * 4) / 2 : pageWidth - horizontalPadding * 2;
		Typeface face = paint.getTypeface();
		int mode, sample;
		// mode 2 for a book's embedded font, 1 with a measured sample width (×100) for the cached
		// built-in faces, 0 for anything else.
		if (TextPageView.fontMap.values().contains(face)) {
			mode = 2;
			sample = 0;
		} else if (face == TextPageView.fontDefaultJp || face == TextPageView.sansTypeface
				|| face == TextPageView.serifTypeface || face == TextPageView.monoTypeface) {
			mode = 1;
			sample = (int) (paint.measureText("\uac00") * 100.0F);
		} else {
			mode = sample = 0;
		}
		lines.reset();
		// The last flag is true when bits 8–15 of textScroll are non-zero.
		lines.configure(document, paint, mode, sample, width, (MainActivity.textScroll >> 8 & 0xFF) > 0);
		// An EpubSource in state 2 is left configured but not paginated, and the layout reports
		// failure.
		if (document instanceof EpubSource && ((EpubSource) document).state == 2)
			return false;
		if (document instanceof BookReader)
			lines.setPageSize(width, pageHeight - verticalPadding * 2, (int) textSize, lineHeight);
		try {
			lines.paginate();
			return true;
		} catch (Exception e) {
			// A failed layout leaves the list empty; only the live textPages shows a toast, posted
			// to the UI thread.
			lines.reset();
			if (lines == textPages) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TextRecycleViewActivity.this, ResourceIds.cannotexpress, Toast.LENGTH_LONG).show();
					}
				});
			}
			return false;
		}
	}

	/**
	 * Runs in the background once the document is initialised (InitTask, JumpInitTask): lays the
	 * text out and shows the line startIndex (or the saved one) at the given character offset,
	 * selecting text when given.
	 */
	void loadAtOffset(int offset, String text) {
		// Set first so the adapter counts pages once showPosition posts its redraw.
		documentReady = true;
		// startIndex overrides the saved line; a negative offset or a null text keeps the saved
		// offset and bookmark.
		if (startIndex >= 0)
			savedLine = startIndex;
		if (offset >= 0)
			savedOffset = offset;
		if (text != null)
			savedBookmark = text;
		if (pageHeight <= 0)
			return; // applyPadding lays it out once the list has a size
		layoutPages();
		showPosition();
	}

	/** Finds the laid-out line of savedLine/savedOffset and scrolls there, on the UI thread. */
	void showPosition() {
		// May run off the UI thread; the lookup is done here and only the adapter and scrolling
		// are posted to the UI thread.
		int target = lineOf(savedLine, savedOffset);
		final String mark = savedBookmark;
		// The bookmark text is used once; later relayouts go by line and offset only.
		savedBookmark = null;
		if (mark != null && target >= 0) {
			// The bookmark is searched forward from the target line and, when found, selected and
			// used instead.
			int found = findText(mark, target, true);
			if (found >= 0)
				target = found;
		}
		final int line = Math.max(0, target);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				scrollToLine(line, null);
				updateStatusBar();
			}
		});
	}

	/** The first laid-out line of source line `source` that holds character `offset`. */
	int lineOf(int source, int offset) {
		// Linear scan of the laid-out lines; textPages must be in source order for the early
		// return on a larger number to hold.
		int count = textPages.getCount();
		for (int i = 0; i < count; i++) {
			if (textPages.getLineNumber(i) == source) {
				int chars = 0;
				for (int j = i; j < count && textPages.getLineNumber(j) == source; j++) {
					// Paragraph 7 laid out as lines of 30, 30 and 10 characters: offset 45 is not
					// below 30 but is below 60, so the second line is returned.
					chars += textPages.getPage(j).length();
					if (chars > offset)
						return j;
				}
				// An offset past the paragraph's end gives its first line.
				return i;
			}
			if (textPages.getLineNumber(i) > source)
				return i;
		}
		// A source line past the end gives the last laid-out line, and 0 when nothing is laid out.
		return count > 0 ? count - 1 : 0;
	}

	/** Searches the laid-out lines for text from line `from`; selects the hit. -1 when none. */
	int findText(String text, int from, boolean forward) {
		int count = textPages.getCount();
		// Both sides are lower-cased, so the match ignores case; each laid-out line is searched on
		// its own.
		String lower = text.toLowerCase();
		for (int i = from; forward ? i < count : i >= 0; i += forward ? 1 : -1) {
			String line = textPages.getPage(i);
			int idx = line == null ? -1 : line.toLowerCase().indexOf(lower);
			if (idx >= 0) {
				selection.reset();
				// The hit becomes a one-line selection from idx to idx + text length.
				selection.startIndex = selection.endIndex = i;
				selection.startOffset = idx;
				selection.endOffset = idx + text.length();
				return i;
			}
		}
		return -1;
	}

	// ---- position -----------------------------------------------------------------------------

	int firstVisibleItem() {
		// findFirstVisibleItemPosition gives -1 while nothing is laid out; currentPage is used
		// then.
		int first = layoutManager == null ? -1 : layoutManager.findFirstVisibleItemPosition();
		return first < 0 ? currentPage : first;
	}

	int[] visiblePageRange() {
		int first = firstVisibleItem();
		int last = layoutManager.findLastVisibleItemPosition();
		// One entry when a single page is visible, otherwise the first and last visible page.
		return last > first ? new int[] { first, last } : new int[] { first };
	}

	/** The first line on screen; the line below when most of the first row is scrolled away. */
	int getVisibleFirst() {
		int page = firstVisibleItem();
		View row = layoutManager.findViewByPosition(page);
		int line = page * rowsPerPage;
		// getTop is negative by the scrolled amount; top −200, padding 20 and lineHeight 64 add
		// (200 − 20) / 64 = 2 rows, capped at rowsPerPage − 1.
		if (row != null && -row.getTop() > firstBaseline)
			line += Math.min(rowsPerPage - 1, (-row.getTop() - verticalPadding) / lineHeight);
		return line;
	}

	void scrollToPage(int page) {
		// Out-of-range pages are ignored; with pageCount 0 only page 0 is allowed.
		if (page < 0 || page >= Math.max(1, pageCount))
			return;
		layoutManager.scrollToPositionWithOffset(page, 0);
		currentPage = page;
		currentLine = page * rowsPerPage;
		positionChanged = true;
		updateStatusBar();
	}

	/** Scrolls so that line is on screen, then runs done (may be null). */
	void scrollToLine(int line, final Runnable done) {
		// Before the first layout rowsPerPage is 0 and nothing scrolls, though done is still
		// posted.
		if (rowsPerPage > 0)
			scrollToPage(Math.min(line / rowsPerPage, Math.max(0, pageCount - 1)));
		if (done != null)
			pageList.post(done);
	}

	/** The backward search's restart, as the paged reader's previousPage: shows the last page and returns its last line. */
	int goToFirstPage(Runnable done) {
		// With no lines this returns −1 and scrolls to page 0, since −1 / rowsPerPage truncates to
		// 0.
		scrollToLine(textPages.getCount() - 1, done);
		return textPages.getCount() - 1;
	}

	/** Pixel y of a laid-out line within the list, for placing the search bar. */
	int lineToPixel(int line) {
		int page = rowsPerPage > 0 ? line / rowsPerPage : 0;
		View row = layoutManager.findViewByPosition(page);
		int top = row != null ? row.getTop() : 0;
		int inPage = line - page * rowsPerPage;
		// In two columns the second column's lines use the same rows as the first, so row 17 of
		// 15-row columns sits at row 2.
		if (twoColumns && inPage >= rowsPerColumn)
			inPage -= rowsPerColumn;
		// Baseline of the line minus one line height, shifted down by the top bar so it matches
		// window coordinates.
		return top + firstBaseline + inPage * lineHeight - lineHeight + topBar.getHeight();
	}

	/** Next match of query from line `from` on (or back), as the paged reader's searchText: past the current match, -1 meaning the page shown; selects it and scrolls to it. */
	int findNext(String query, boolean forward, int from) {
		// A current match makes the search continue one line past it (or before it going back).
		if (selection.startIndex >= 0)
			from = selection.startIndex + (forward ? 1 : -1);
		else if (from < 0)
			from = forward ? firstVisibleItem() * rowsPerPage : Math.min(textPages.getCount(), (firstVisibleItem() + 1) * rowsPerPage) - 1;
		int hit = findText(query, from, forward);
		if (hit >= 0) {
			scrollToLine(hit, null);
			// Set here too so currentPage names the hit's page even before the scroll callback
			// runs.
			currentPage = hit / rowsPerPage;
			refreshPage(0);
		}
		return hit;
	}

	void jumpTo(int sourceLine, int offset, String text) {
		// Only the position is replaced; showPosition finds it in the current layout without
		// laying the text out again.
		savedLine = sourceLine;
		savedOffset = offset;
		savedBookmark = text;
		showPosition();
	}

	/** Switches to chapter `fragment` (when another one) and opens line/offset there. */
	void openFileAt(String fragment, int line, int offset, String text) {
		if (fragment != null && !fragment.equals(document.getCurrentChapter())) {
			// The charset is carried to the new chapter only when getProgressTotal is 1.
			String charset = document.getProgressTotal() == 1 ? document.getCharset() : null;
			document.gotoChapterIndex(fragment);
			try {
				document.setLinkTarget(charset);
			} catch (Exception e) {
				// A failure shows a toast but the chapter is still reloaded through
				// JumpShowListener.
				Toast.makeText(this, ResourceIds.nofile, Toast.LENGTH_SHORT).show();
			}
			AppUtils.showWaitingDialog(this, new JumpShowListener(this, line, offset, text));
		} else
			jumpTo(line, offset, text);
	}

	/** Opens the chapter whose title is given, at its start. */
	boolean jumpToFile(String title) {
		String charset = document.getProgressTotal() == 1 ? document.getCharset() : null;
		if (!document.gotoChapterByTitle(title))
			return false;
		try {
			document.setLinkTarget(charset);
		} catch (Exception e) {
			return false;
		}
		AppUtils.showWaitingDialog(this, new JumpShowListener(this, 0, 0, null));
		return true;
	}

	void clearSelection() {
		selection.reset();
		refreshPage(0);
	}

	/** Redraws the pages on screen; delay in ms. */
	void refreshPage(int delay) {
		// Only rows attached to the list are invalidated; going through handler lets background
		// callers use it too.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < pageList.getChildCount(); i++)
					pageList.getChildAt(i).findViewById(ViewIds.textview).invalidate();
			}
		}, delay);
	}

	/** The lines of the first visible page, as AddBookActivity lists them for a bookmark. */
	ArrayList<SearchActivity2.SearchResult> buildSearchList() {
		ArrayList<SearchActivity2.SearchResult> results = new ArrayList<>();
		int first = firstVisibleItem() * rowsPerPage;
		int last = Math.min(textPages.getCount(), first + rowsPerPage);
		for (int i = first; i < last; i++) {
			String text = textPages.getPage(i);
			// Blank lines and lines starting with BookReader.REPLACEMENT_CHAR are left out.
			if (text != null && text.trim().length() > 0 && text.charAt(0) != BookReader.REPLACEMENT_CHAR) {
				int paragraph = textPages.getLineNumber(i);
				int chars = 0;
				// chars sums the earlier laid-out lines of the same paragraph, which is the line's
				// character offset within its source paragraph.
				for (int j = i - 1; j >= 0 && textPages.getLineNumber(j) == paragraph; j--)
					chars += textPages.getPage(j).length();
				// The label is the one-based row on the page.
				results.add(new SearchActivity2.SearchResult(text, i, paragraph, chars, String.valueOf(i - first + 1), null));
			}
		}
		return results;
	}

	// ---- status line --------------------------------------------------------------------------

	void updateStatusBar() {
		if (topBar == null)
			return;
		boolean atTop = (MainActivity.statusBar & 0xff) != 0 && (MainActivity.statusBar & 0xff0000) == 0x10000;
		topBar.setVisibility(atTop ? View.VISIBLE : View.GONE);
		// "-/-" until the text has been laid out.
		pageView.setText(pageCount == 0 ? "-/-" : (firstVisibleItem() + 1) + "/" + pageCount);
	}

	void updateClock() {
		if (timeView == null)
			return;
		SimpleDateFormat format = AppUtils.createTimeFormat();
		timeView.setText(format.format(new Date()));
		// Passing 0 rebuilds the battery icon in the current status colour each tick.
		batteryView.setImageBitmap(createPageBitmap(0));
	}

	void applyStatusColors() {
		// Status bit 0x1000000 uses the text colour, otherwise the fixed yellow.
		int color = (MainActivity.statusBar & 0x1000000) != 0 ? paint.getColor() : getResources().getColor(ColorIds.myyellow);
		topBar.setBackgroundColor(bgColor);
		timeView.setTextColor(color);
		pageView.setTextColor(color);
		fileView.setTextColor(color);
		batteryView.setImageBitmap(createPageBitmap(color));
		// Rows carrying their own status line take their colours on bind, so all rows are rebound.
		adapter.notifyDataSetChanged();
	}

	/** The battery icon in the given colour; 0 means the status colour. */
	Bitmap createPageBitmap(int color) {
		if (color == 0)
			color = (MainActivity.statusBar & 0x1000000) != 0 ? paint.getColor() : getResources().getColor(ColorIds.myyellow);
		return IconCache.composeBatteryIcon(this, color, (int) (20 * screenDensity));
	}

	/** Selected text colour: yellow on dark backgrounds, dark yellow on light ones. */
	int contrastColor() {
		// Weighted 3:6:1; the default background 0xff323232 gives 50 and yellow, white gives 255
		// and dark yellow.
		int lum = (Color.red(bgColor) * 3 + Color.green(bgColor) * 6 + Color.blue(bgColor)) / 10;
		return getResources().getColor(lum > 128 ? ColorIds.darkyellow : ColorIds.myyellow);
	}

	void updateBottomMargin(boolean show) {
		bottomBar.setVisibility(show || ttsMode ? View.VISIBLE : View.GONE);
	}

	void updateMenuButtons() {
		// Both menu buttons hide when the low byte of MainActivity.menuButton is 2 or 4.
		boolean hidden = (MainActivity.menuButton & 0xff) == 2 || (MainActivity.menuButton & 0xff) == 4;
		menuButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
		menuButtonBottom.setVisibility(hidden ? View.GONE : View.VISIBLE);
		refreshTtsButtons();
	}

	// ---- font settings (FontSetupActivity3) ---------------------------------------------------

	String fontName() {
		return fontName;
	}

	boolean isEmbedTypeface() {
		return fontName.startsWith("embed") && TextPageView.fontMap.size() > 0;
	}

	boolean usesCompactLayout() {
		return getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	void setSerifFont() { setFont("serif"); }
	void setHuiFont() { setFont("hui"); }
	void setMonoFont() { setFont("mono"); }
	void setPenFont() { setFont("pen"); }
	void setSansFont() { setFont("sans-serif"); }

	/** The pen font is drawn 8 larger than the others, as in the paged reader. */
	void setFont(String name) {
		boolean wasPen = "pen".equals(fontName), isPen = "pen".equals(name);
		// Unless dirty is set, switching to pen adds 8 and back subtracts 8, so 40 becomes 48 and
		// then 40 again.
		if (wasPen != isPen && !TextPageView.dirty)
			textSize += isPen ? 8 : -8;
		fontName = name;
		applyPaint(true);
	}

	void setCustomFont(String path) {
		try {
			// An empty path selects the default typeface, and so does a file that fails to load,
			// after a toast; with no face at all sans-serif is used.
			TextPageView.customTypeface = path.length() > 0 ? Typeface.createFromFile(path) : TextPageView.defaultTypeface;
		} catch (Exception e) {
			Toast.makeText(this, ResourceIds.fontloadfail, Toast.LENGTH_SHORT).show();
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}
		setFont(TextPageView.customTypeface != null ? "custom" : "sans-serif");
	}

	void setBold(boolean on, boolean relayout) { bold = on; applyPaint(relayout); }
	void setItalic(boolean on, boolean relayout) { italic = on; applyPaint(relayout); }
	/**
	 * Underline changes only the paint; the text is redrawn when asked but not laid out again.
	 */
	void setUnderline(boolean on, boolean redraw) { underline = on; applyPaint(false); if (redraw) refreshPage(0); }

	void setShadow(boolean on, int size, boolean redraw) {
		shadow = on;
		applyPaint(false);
		if (redraw)
			refreshPage(0);
	}

	/** Text size in steps of the density, between borderWidth and dpi as in the paged reader. */
	void changeTextSize(int steps) {
		// Each step adds TextPageView.fontStyle; the result stays between borderWidth and dpi.
		textSize = Math.max(TextPageView.borderWidth, Math.min(textSize + steps * TextPageView.fontStyle, TextPageView.dpi));
		applyPaint(true);
	}

	void adjustTextWidth(float d) {
		// Works in whole percent: 1.00 plus 0.05 gives 105, i.e. 1.05, kept within 50–150 like the
		// range readSettings accepts.
		textScale = Math.max(50, Math.min(Math.round(100 * textScale) + Math.round(100 * d), 150)) / 100f;
		applyPaint(true);
	}

	void adjustLineSpacing(boolean up) {
		float m = Math.round(100 * lineSpacing);
		// Steps of 10 percent between 1.0 and 3.5, e.g. 1.6 up gives 1.7.
		lineSpacing = Math.max(100, Math.min(m + (up ? 10 : -10), 350)) / 100f;
		applyPaint(true);
	}

	/** Horizontal padding (the "padding" setting) by n pixels. */
	void adjustTextSize(int n) {
		horizontalPadding = clampPadding(horizontalPadding + n);
		relayout();
	}

	/** Vertical padding by n pixels. */
	void adjustPadding(int n) {
		verticalPadding = clampPadding(verticalPadding + n);
		relayout();
	}

	int clampPadding(int p) {
		// Never below 2 × density pixels nor above the padding_max dimension.
		return Math.max((int) (2 * screenDensity), Math.min(p, getResources().getDimensionPixelSize(DimenIds.padding_max)));
	}

	/** Spreads the rows over the page height: the vertical padding takes the leftover pixels. */
	void fitLinesToScreen() {
		// At density 2, pageHeight 1000 and lineHeight 64: rows (1000 − 8) / 64 = 15, padding
		// (1000 − 960) / 2 = 20.
		int rows = Math.max(1, (pageHeight - 2 * (int) (2 * screenDensity)) / lineHeight);
		verticalPadding = clampPadding((pageHeight - rows * lineHeight) / 2);
		relayout();
	}

	String textSizeLabel() { return String.valueOf((int) textSize); }
	String textWidthLabel() { return Math.round(textScale * 100) + "%"; }
	/**
	 * Shows the stored extra spacing: lineSpacing 1.6 gives "60%".
	 */
	String lineSpacingLabel() { return Math.round((1000 * lineSpacing - 1000) / 10f) + "%"; }
	String paddingLabel() { return signedDp(horizontalPadding); }
	String paddingText() { return signedDp(verticalPadding); }

	String signedDp(int px) {
		// Truncates toward zero: 20 px at density 2 gives "+10", and 0 gives "0".
		int dp = (int) (px / screenDensity);
		return dp > 0 ? "+" + dp : String.valueOf(dp);
	}

	/** Loads the fonts a book embeds into TextPageView.fontMap. */
	void loadEmbedFonts(boolean reload, boolean keep) {
		// The map is emptied first and refilled only for a BookReader that uses embedded fonts.
		TextPageView.fontMap.clear();
		if (document instanceof BookReader && embeddedFonts)
			TextPageView.fontMap.putAll(((BookReader) document).loadFonts());
		// When a reload with keep finds no fonts, the name falls back to the default font; the
		// paint is updated without relayout.
		if (reload && keep && TextPageView.fontMap.isEmpty())
			fontName = TextPageView.dirty ? "serif" : "hui";
		paint.setTypeface(typefaceFor(fontName));
	}

	// ---- colour settings (ColorSetupActivity3) -----------------------------------------------

	void applyBackgroundColor(int text, String code) {
		backgroundColorCode = code;
		bgColor = parseColorCode(code);
		applyTextColor(text);
	}

	/** Background from r,g,b (fromRgb) or from hue in degrees and saturation/value in percent. */
	void applyBackgroundHsv(int text, int a, int b, int c, boolean fromRgb) {
		int color = fromRgb ? Color.rgb(a, b, c) : Color.HSVToColor(new float[] { a, b / 100f, c / 100f });
		// Stored with the "hsv#" prefix, which parseColorCode strips; hue 0, 100, 100 gives
		// "hsv#ffff0000".
		backgroundColorCode = "hsv#" + Integer.toHexString(color);
		bgColor = color;
		applyTextColor(text);
	}

	void applyTextRgb(int r, int g, int b) {
		applyTextColor(Color.rgb(r, g, b));
	}

	void applyTextHsv(int h, int s, int v, boolean fromRgb) {
		applyTextColor(fromRgb ? Color.rgb(h, s, v) : Color.HSVToColor(new float[] { h, s / 100f, v / 100f }));
	}

	void applyTextColor(int color) {
		textColor = color;
		paint.setColor(color);
		applyPaint(false);
		if (document instanceof BookReader)
			((BookReader) document).setTextColor(color);
		// Background and status colours follow every text colour change.
		pageList.setBackgroundColor(bgColor);
		applyStatusColors();
	}

	// ---- screens ------------------------------------------------------------------------------

	void openFontSettings(boolean fromMenu) {
		startSetup(FontSetupActivity3.class);
	}

	void openColorSettings() {
		startSetup(ColorSetupActivity3.class);
	}

	void startSetup(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		// NO_HISTORY keeps the settings screen out of the back stack once it is left.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	/** The charset list of the paged reader; a pick reloads through loadAtOffset. */
	void openBookInfo() {
		TextViewActivity.showCharsetDialog(this, document);
	}

	/** Fast seek, contents and bookmarks. */
	void openFullscreenText() {
		Intent intent = new Intent(this, FSTextActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", document.getUri());
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	/** The reader menu, answered in onActivityResult as request 11. */
	public void showOpt(View v) {
		openMenu(false);
	}

	public void showOpt2(View v) {
		openMenu(true);
	}

	void openMenu(boolean bottom) {
		lastTouchTime = SystemClock.uptimeMillis();
		Intent intent;
		// Bits 8–15 of menuButton equal to 1 or 3 open FSTextActivity as the menu; otherwise
		// V14MenuActivity with the top or bottom layout.
		if ((MainActivity.menuButton & 0xff00) == 256 || (MainActivity.menuButton & 0xff00) == 768) {
			intent = new Intent(this, FSTextActivity.class);
			intent.putExtra("menu", true);
			intent.putExtra("file", document.getUri());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		} else {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", bottom ? LayoutIds.textmenu_bottom : LayoutIds.textmenu);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		intent.putExtra("class", "TextRecycleViewActivity");
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivityForResult(intent, 11);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11 && data != null) {
			int action = data.getIntExtra("action", 0);
			// Actions: 9 blog, 5 orientation, 10 fast seek, 13 search, 11 read aloud, 12
			// slideshow; search and read aloud are skipped in mode 1.
			if (action == 9)
				TextViewActivity.openBlog(this);
			else if (action == 5)
				V14MenuActivity.showOrientationDialog(this, new Runnable() {
					@Override
					public void run() {
						BackupUtils.applyOrientation(TextRecycleViewActivity.this, TextRecycleViewActivity.this);
					}
				});
			else if (action == 10)
				openFullscreenText();
			else if (action == 13 && document.getMode() != 1)
				((MyView2) pageList.getChildAt(0).findViewById(ViewIds.textview)).showSearchDialog(true);
			else if (action == 11 && document.getMode() != 1)
				startReadAloud(true, new int[] { firstVisibleItem() });
			else if (action == 12)
				new SlideshowController(this, firstVisibleItem(), ResourceIds.slideshow_desc2).resizeDialog();
		} else if (requestCode == 15 && resultCode == RESULT_OK) {
			// the editor saved the file: read it again at the same place
			needsReload = true;
		}
	}

	// ---- read aloud ---------------------------------------------------------------------------

	/** Opens the read-aloud settings for the given pages (the first is where reading starts). */
	void startReadAloud(boolean fromPageStart, int[] pages) {
		if (textPages.getCount() == 0) {
			Toast.makeText(this, ResourceIds.notext, Toast.LENGTH_SHORT).show();
			return;
		}
		// Any reading in progress stops before the settings dialog opens.
		stopTts();
		ttsStartLine = -1;
		ttsSettings = new TtsSettingsDialog(this, document.getName(), fromPageStart, pages, false);
		ttsSettings.showDialogSized();
	}

	/** Starts the engine in the background; InitListener fills languageList and sets tts. */
	void runAfterCheck(Activity context, TtsSettingsDialog.ListLoadListener listener, Runnable onFail) {
		AppUtils.runInBackground(new TtsInitializer(this, context, listener, onFail), context);
	}

	void loadLanguages(TextToSpeech engine) {
		synchronized (languageList) {
			languageList.clear();
			if (engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE)
				languageList.add(getString(ResourceIds.korean));
			if (engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE)
				languageList.add(getString(ResourceIds.english));
			if (engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE)
				languageList.add(getString(ResourceIds.japanese));
			if (engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE)
				languageList.add(getString(ResourceIds.chinese));
		}
	}

	/** Sets the language and the end-of-utterance callback; false without an engine. */
	boolean prepareTts() {
		if (tts == null) {
			BackupUtils.showTtsInitError(this);
			return false;
		}
		String lang;
		synchronized (languageList) {
			// A negative lastLang is replaced by the index found for the app; an index outside the
			// list gives "" and the app locale.
			if (MainActivity.lastLang < 0)
				MainActivity.lastLang = TtsSettingsDialog.findLanguageIndex(languageList, this);
			lang = MainActivity.lastLang >= 0 && MainActivity.lastLang < languageList.size() ? languageList.get(MainActivity.lastLang) : "";
		}
		if (lang.equals(getString(ResourceIds.korean)))
			tts.setLanguage(Locale.KOREAN);
		else if (lang.equals(getString(ResourceIds.english)))
			tts.setLanguage(Locale.ENGLISH);
		else if (lang.equals(getString(ResourceIds.japanese)))
			tts.setLanguage(Locale.JAPANESE);
		else if (lang.equals(getString(ResourceIds.chinese)))
			tts.setLanguage(Locale.CHINESE);
		else
			tts.setLanguage(AppUtils.getAppLocale());
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getClass().getName());
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
			}

			@Override
			public void onDone(String id) {
				// Engine callbacks are not necessarily on the UI thread, so the next step and
				// error handling are posted there.
				runOnUiThread(speechDoneRunnable);
			}

			@Override
			public void onError(String id) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopTts();
					}
				});
			}
		});
		ttsReady = true;
		return true;
	}

	/**
	 * Chooses the first line to read: ttsStartLine when set, else the first line of page
	 * `page` (plus the touched row unless fromPageStart).
	 */
	void startTtsReading(boolean fromPageStart, int page, DialogInterface dialog) {
		int line;
		// A set ttsStartLine, or a negative page, wins over the page position.
		if (page < 0 || ttsStartLine >= 0)
			line = Math.max(0, ttsStartLine);
		else {
			line = page * rowsPerPage;
			if (!fromPageStart && lastTouchedRow >= 0)
				line += lastTouchedRow;
		}
		selection.reset();
		selection.startIndex = Math.min(line, textPages.getCount() - 1) - 1;
		AppUtils.dismissQuietly(dialog);
	}

	/** Reading begins at the next redraw (MyView2.speakOrAdvance calls startSpeaking). */
	void startTts() {
		if (tts == null)
			return;
		ttsMode = true;
		ttsPaused = false;
		ttsRequested = false;
		speechState = 2;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Shows the first line to be read.
		scrollToLine(Math.max(0, selection.startIndex + 1), null);
		refreshTtsButtons();
		refreshPage(0);
	}

	/** Speaks line `line` with the rest of its paragraph on the same page, and selects it. */
	void startSpeaking(int line) {
		int count = textPages.getCount();
		if (line >= count) {
			stopTts();
			return;
		}
		int pageEnd = Math.min(count, (line / rowsPerPage + 1) * rowsPerPage);
		int paragraph = textPages.getLineNumber(line);
		StringBuilder sb = new StringBuilder();
		int last = line;
		for (int i = line; i < pageEnd && textPages.getLineNumber(i) == paragraph; i++) {
			String text = textPages.getPage(i);
			// A line starting with REPLACEMENT_CHAR ends the run; when it is the first line the
			// text is empty and the selection holds only that line.
			if (text.length() > 0 && text.charAt(0) == BookReader.REPLACEMENT_CHAR)
				break;
			sb.append(text);
			last = i;
		}
		speechState = 1;
		selection.reset();
		selection.startIndex = line;
		selection.endIndex = last;
		pendingSpeech = sb.toString();
		refreshPage(0);
	}

	void stopTts() {
		if (tts != null)
			tts.stop();
		ttsMode = false;
		speechState = 0;
		pendingSpeech = null;
		// A pause keeps the selection so the play button can resume there.
		if (!ttsPaused)
			selection.reset();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		refreshTtsButtons();
		refreshPage(0);
	}

	void refreshTtsButtons() {
		playButton.setBackgroundResource(ttsMode ? DrawableIds.tts_pausex : DrawableIds.tts_playx);
		ttsButton.setBackgroundResource(ttsMode ? DrawableIds.tts_stopx : DrawableIds.tts_setupx);
		// The bottom bar stays visible while reading even when the TTS bar is hidden.
		updateBottomMargin(ttsButtonVisible);
	}

	/** A long press while the TTS bar shows hides it again. */
	void resetTtsButton() {
		ttsButtonVisible = false;
		movePlay = false;
		refreshTtsButtons();
	}

	// ---- slideshow ----------------------------------------------------------------------------

	/** Waits (on a background thread), then starts the slideshow SlideshowController set up. */
	void waitAndStartTts(int delay) {
		try {
			// Blocks the calling thread; an interruption only shortens the wait.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing when the slideshow was cancelled or the activity destroyed during
				// the wait.
				if (!slideMode || destroyed)
					return;
				slideMode = false;
				slideRunning = true;
				if ((MainActivity.showStartEnd & 0xff) > 0)
					Toast.makeText(TextRecycleViewActivity.this, ResourceIds.slide_start, Toast.LENGTH_SHORT).show();
				scrollToPage(slidePage);
				handler.postDelayed(slideRunnable, slideDelay(slidePage));
			}
		});
	}

	/** Page time from its characters at (slideSpeed bits 8-15) * 20 characters a minute. */
	long slideDelay(int page) {
		int chars = 0;
		int end = Math.min(textPages.getCount(), (page + 1) * rowsPerPage);
		for (int i = page * rowsPerPage; i < end; i++)
			chars += textPages.getPage(i).trim().length();
		int perMinute = Math.max(20, (MainActivity.applyTheme >> 8 & 0xff) * 20);
		// 600 trimmed characters at bits value 10 (200 a minute) take 600 × 60000 / 200 = 180000
		// ms; at least 20 a minute and 1 s a page.
		return Math.max(1000L, chars * 60000L / perMinute);
	}

	void stopSlide() {
		slideRunning = false;
		handler.removeCallbacks(slideRunnable);
	}

	// ---- closing ------------------------------------------------------------------------------

	/** Saves the recent-file record: path, line:offset, charset, percent and chapter. */
	void saveProgress(boolean finished) {
		if (document == null || !documentReady || textPages.getCount() == 0)
			return;
		Uri uri = document.getUri();
		// A file URI is stored as its plain path, any other as the full URI string.
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
		int line = Math.min(currentLine, textPages.getCount() - 1);
		int chars = 0;
		// The position is stored as source paragraph and character offset, so it survives a
		// different layout.
		int paragraph = textPages.getLineNumber(line);
		for (int j = line - 1; j >= 0 && textPages.getLineNumber(j) == paragraph; j--)
			chars += textPages.getPage(j).length();
		// Page 3 of 12 (index 2) gives 3 × 100 / 12 = 25 percent; finished always gives 100.
		int percent = finished ? 100 : pageCount == 0 ? 0 : (firstVisibleItem() + 1) * 100 / pageCount;
		// Tab-separated fields: path, paragraph:chars, charset or "-", formatted percent, then the
		// chapter when there is one.
		String record = path + "\t" + paragraph + ":" + chars + "\t"
				+ (document.getProgressTotal() == 1 ? document.getCharset() : "-") + "\t"
				+ TextViewView.formatPercent(document, percent);
		if (document.getCurrentChapter() != null)
			record += "\t" + document.getCurrentChapter();
		ImageViewActivity.saveRecentFiles(record, this);
	}

	void savePreferences() {
		SharedPreferences.Editor e = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit();
		e.putInt("tcolor", textColor);
		e.putString("bgcolor", backgroundColorCode);
		e.putInt("tsize", (int) textSize);
		e.putInt("space", Math.round(lineSpacing * 100) - 100);
		e.putString("font", fontName);
		e.putBoolean("bold", bold);
		e.putBoolean("shadow", shadow);
		e.putBoolean("italic", italic);
		e.putBoolean("underline", underline);
		e.putFloat("twidth", textScale);
		// Packed the same way readSettings unpacks it.
		e.putInt("padding", horizontalPadding | verticalPadding << 16);
		e.putString("lastfiles", MainActivity.lastFiles);
		MainActivity.saveSettings(e);
		e.apply();
	}

	/** Leaves the reader with the result MainActivity reads (file, viewer, closed). */
	void finishWithFile(Uri uri, boolean closed) {
		// Progress is saved unless the file is being closed; after finish a closed file is handed
		// to BackupUtils.deleteLocalFile.
		if (!closed)
			saveProgress(false);
		Intent result = new Intent();
		result.putExtra("file", uri.getPath());
		result.putExtra("viewer", "text");
		result.putExtra("closed", true);
		setResult(RESULT_OK, result);
		finish();
		if (closed)
			BackupUtils.deleteLocalFile(uri, this);
	}

	void closeDocument() {
		if (document instanceof EpubSource)
			((EpubSource) document).closeArchive();
		else if (document instanceof BookReader)
			((BookReader) document).closeZip();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		lastTouchTime = SystemClock.uptimeMillis();
		BackupUtils.applyOrientation(this, this);
		// Priority: a full reload, else a background relayout, else a plain rebind after settings
		// changed.
		if (needsReload && documentReady) {
			needsReload = false;
			AppUtils.showWaitingDialog(this, new TextLoadShowListener(this, false));
		} else if ((needsRelayout || needsReformat) && documentReady) {
			needsRelayout = needsReformat = false;
			AppUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					relayout();
				}
			}, this);
		} else if (needsRefresh) {
			needsRefresh = false;
			adapter.notifyDataSetChanged();
		}
		pageList.setBackgroundColor(bgColor);
		updateMenuButtons();
		// The clock starts again on each resume; onPause removes it.
		handler.post(clockRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(clockRunnable);
		// Reading and the slideshow stop before progress and preferences are written.
		if (ttsMode)
			stopTts();
		stopSlide();
		saveProgress(false);
		savePreferences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Removes every pending callback; ones already running return early because destroyed is
		// set.
		handler.removeCallbacksAndMessages(null);
		if (autoPlayer != null) {
			autoPlayer.stop();
			autoPlayer.release();
			autoPlayer = null;
		}
		// Only the reader still registered as instance saves and closes the document.
		if (instance == this) {
			saveProgress(false);
			closeDocument();
			instance = null;
		}
	}
}
