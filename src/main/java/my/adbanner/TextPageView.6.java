package my.adbanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import app.resources.DrawableIds;
import app.resources.ResourceIds;

abstract public class TextPageView extends View
{
	static Typeface boldTypeface;
	static Typeface customTypeface;
	static Typeface serifTypeface;
	static TextToSpeech tts;
	static Resources resources;
	static AudioManager audioManager;
	static int borderWidth = 8;
	static int defaultPadding = 70;
	static HashMap cache = new HashMap<>();
	static Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	Document book;
	int charOffset;
	boolean speaking;
	int speechIndex;
	float pageProgress;
	private boolean canZoom;
	int first;
	private boolean showHeaderImage;
	private boolean speechFlag;
	boolean autoScroll;
	boolean twoColumn;
	long animEndTime;
	boolean pendingRedraw;
	boolean hasTimer;
	protected boolean isPaused;
	boolean loadedCache;
	int dragDistance;
	TextViewActivity activity;
	Bitmap arrowIcon;
	private boolean drawShadow;
	private boolean hasFocusFlag;
	boolean enableFontCache;
	int lineHeight;
	/** 사용자 지정 글꼴 파일 경로 */
	String bookTitle;
	int linesPerPage;
	Window window;
	int columnLine;
	private float touchStartY;
	long lastTouchTime;
	int pageCount;
	private float dragStartY;
	private int bitmapCount;
	int flingVelocity;
	private int viewHeight;
	private int viewWidth;
	int pageIndex;
	boolean busy2;
	int firstLine;
	boolean movePlay;
	int highlightLine;
	int endOffset;
	int swipeState;
	int pageSegment;
	boolean busy3;
	int readingX;
	boolean loaded;
	final Paint textPaint = new Paint();
	final Paint statusPaint = new Paint();
	private final Paint backPaint = new Paint();
	float[] colorValues = new float[3];
	int highlightStart = -1;
	int highlightEnd = -1;
	int markStart = -1;
	int markEnd = -1;
	PageLayout pageLayout = new PageLayout();
	int pageTurnState;
	/** 사용 가능한 TTS 언어 이름 목록 */
	ArrayList bookmarks;
	/** TTS 요청 파라미터 */
	HashMap fontCache;
	Runnable onDoneTask;
	int flipCount;
	final ArrayList pageParts;
	private BitmapFactory.Options decodeOptions;
	int[] lineOffsets;
	String[] lineTexts;
	private final Rect contentRect;
	private PointF touchPoint;
	long swipeStartTime;
	TextLines lines;
	private Path clipPath;

	void applyFontSettings(Document document, int pageIdx, Window win, String fontName)
	{
		bookTitle = "";
		// These static faces are shared by every page view and are recreated here only when
		// absent.
		if(sansTypeface == null)
			sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		if(defaultTypeface == null)
			defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

		loadFonts(activity);

		if(fontName.startsWith("custom"))
		{
			// Strips the six-character "custom" prefix, so the rest is taken as a font file path.
			bookTitle = fontName.substring(6);
			if(bookTitle != null && bookTitle.length() > 0)
				try
				{
					customTypeface = null;
					customTypeface = Typeface.createFromFile(bookTitle);
				}
				catch(Exception exception)
				{
					Toast.makeText(activity, activity.getString(ResourceIds.nocustom2), Toast.LENGTH_LONG).show();
					bookTitle = "";
					customTypeface = defaultTypeface;	
				}
			else
				customTypeface = defaultTypeface;
		}
		book = document;
		charOffset = pageIdx;
		window = win;

		statusPaint.setAntiAlias(true);
		statusPaint.setTypeface(sansTypeface);
		// Depends on screenMode and density, so it is re-run each time fonts are applied.
		updateAntiAlias();
		loadSoundEffect(activity);
	}
	void showActionMenu(final boolean showMenu)
	{
		// A running slideshow is stopped before the menu opens.
		if(activity.slideshowMode)
		{
			activity.slideshowMode = false;
			activity.stopSlideshow();
		}
		
		Resources localResources = activity.getResources();
		String str1 = AppUtils.getFileExtension(book.getName());
		boolean isImageMode = book.getMode() == 1;
		// "met" files count as non-text here, so they get no edit entry.
		boolean isTextFile = AppUtils.isTextExtension(str1) && !"met".equals(str1);

		final boolean showOverlay = isImageMode;
		final boolean showAction = isTextFile;

		String[] menuItems;
		Bitmap[] icons;
		if(isImageMode)
		{
			menuItems = new String[2];
			String str3 = activity.getString(ResourceIds.selectact2);
			if(showMenu)
			{
				menuItems[0] = str3;
				menuItems[1] = activity.getString(ResourceIds.showmenu);
				Bitmap[] bArray = new Bitmap[2];
				bArray[0] = IconCache.getArrowsBitmap(localResources);
				bArray[1] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
			else
			{
				menuItems[0] = str3;
				menuItems[1] = activity.getString(ResourceIds.info);
				Bitmap[] bArray = new Bitmap[2];
				bArray[0] = IconCache.getArrowsBitmap(localResources);
				bArray[1] = IconCache.getHelpBitmap(localResources);
				icons = bArray;
			}
		}
		else if(showMenu)
		{
			if(isTextFile)
			{
				String[] sArray = new String[7];
				sArray[0] = activity.getString(ResourceIds.selectact1);
				sArray[1] = activity.getString(ResourceIds.selectact2);
				sArray[2] = activity.getString(ResourceIds.font_effect);
				sArray[3] = activity.getString(ResourceIds.colorsettings);
				sArray[4] = activity.getString(ResourceIds.charset);
				sArray[5] = activity.getString(ResourceIds.edittext);
				sArray[6] = activity.getString(ResourceIds.showmenu);
				menuItems = sArray;
				Bitmap[] bArray = new Bitmap[7];
				bArray[0] = IconCache.getSlideshowBitmap(localResources);
				bArray[1] = IconCache.getArrowsBitmap(localResources);
				bArray[2] = IconCache.getSetupBitmap(localResources);
				bArray[3] = IconCache.getColorBitmap(localResources);
				bArray[4] = IconCache.getEncodingBitmap(localResources);
				bArray[5] = IconCache.getEditBitmap(localResources);
				bArray[6] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
			else
			{
				String[] sArray = new String[6];
				sArray[0] = activity.getString(ResourceIds.selectact1);
				sArray[1] = activity.getString(ResourceIds.selectact2);
				sArray[2] = activity.getString(ResourceIds.font_effect);
				sArray[3] = activity.getString(ResourceIds.colorsettings);
				sArray[4] = activity.getString(ResourceIds.charset);
				sArray[5] = activity.getString(ResourceIds.showmenu);
				menuItems = sArray;
				Bitmap[] bArray = new Bitmap[6];
				bArray[0] = IconCache.getSlideshowBitmap(localResources);
				bArray[1] = IconCache.getArrowsBitmap(localResources);
				bArray[2] = IconCache.getSetupBitmap(localResources);
				bArray[3] = IconCache.getColorBitmap(localResources);
				bArray[4] = IconCache.getEncodingBitmap(localResources);
				bArray[5] = IconCache.getMenuBitmap(localResources);
				icons = bArray;
			}
		}
		else if(isTextFile)
		{
			String[] sArray = new String[7];
			sArray[0] = activity.getString(ResourceIds.selectact1);
			sArray[1] = activity.getString(ResourceIds.selectact2);
			sArray[2] = activity.getString(ResourceIds.font_effect);
			sArray[3] = activity.getString(ResourceIds.colorsettings);
			sArray[4] = activity.getString(ResourceIds.charset);
			sArray[5] = activity.getString(ResourceIds.edittext);
			sArray[6] = activity.getString(ResourceIds.info);
			menuItems = sArray;
			Bitmap[] bArray = new Bitmap[7];
			bArray[0] = IconCache.getSlideshowBitmap(localResources);
			bArray[1] = IconCache.getArrowsBitmap(localResources);
			bArray[2] = IconCache.getSetupBitmap(localResources);
			bArray[3] = IconCache.getColorBitmap(localResources);
			bArray[4] = IconCache.getEncodingBitmap(localResources);
			bArray[5] = IconCache.getEditBitmap(localResources);
			bArray[6] = IconCache.getHelpBitmap(localResources);
			icons = bArray;
		}
		else
		{
			String[] sArray = new String[6];
			sArray[0] = activity.getString(ResourceIds.selectact1);
			sArray[1] = activity.getString(ResourceIds.selectact2);
			sArray[2] = activity.getString(ResourceIds.font_effect);
			sArray[3] = activity.getString(ResourceIds.colorsettings);
			sArray[4] = activity.getString(ResourceIds.charset);
			sArray[5] = activity.getString(ResourceIds.info);
			menuItems = sArray;
			Bitmap[] bArray = new Bitmap[6];
			bArray[0] = IconCache.getSlideshowBitmap(localResources);
			bArray[1] = IconCache.getArrowsBitmap(localResources);
			bArray[2] = IconCache.getSetupBitmap(localResources);
			bArray[3] = IconCache.getColorBitmap(localResources);
			bArray[4] = IconCache.getEncodingBitmap(localResources);
			bArray[5] = IconCache.getHelpBitmap(localResources);
			icons = bArray;
		}

		new my.adbanner.ListMenuDialog(activity, activity.getString(ResourceIds.selectact), menuItems, icons)
		{
			@Override
			public void onItemSelected()
			{
				// Indices follow the array order built above. In image mode there are only items 0
				// and 1. Item 5 is the edit entry only for text files, so case 6 exists only for
				// them.
				switch(selectedIndex)
				{
					case 0:
					{
						if(showOverlay)
						{
							if(activity.isControlsShown())
							{
								if(!busy2)
									ImageViewView.showArrows(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.buttonsBar);
								else clearPendingSpeech();
							}
							else
								showArrowTip();
						}
						else
						{
							if(showMenu)
								addBookmarkAtTouch();
							else 
							{
								Intent intent = new Intent(activity, AddBookActivity.class);
								intent.putExtra("class", "TextViewActivity");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
								activity.startActivityForResult(intent, 10);
							}
						}
						break;
					}
					case 1:
					{
						if(showOverlay)
						{
							if(showMenu)
								activity.showOpt(null);
							else TextViewActivity.openBlog(activity);
						}
						else
						{
							if(activity.isControlsShown())
							{
								if(!busy2)
									ImageViewView.showArrows(activity, TextPageView.this, activity.prevButton, activity.nextButton, activity.buttonsBar);
								else clearPendingSpeech();
							}
							else
								showArrowTip();
						}
						break;
					}
					case 2:
					{
						activity.openFontSetup();
						break;
					}
					case 3:
					{
						activity.openColorSetup();
						break;
					}
					case 4:
					{
						activity.openCharset();
						break;
					}
					case 5:
					{
						if(showAction)
							showEditDialog(!showMenu);
						else if(showMenu)
							activity.showOpt(null);
						else TextViewActivity.openBlog(activity);
						break;
					}
					case 6:
					{
						if(showMenu)
							activity.showOpt(null);
						else TextViewActivity.openBlog(activity);
						break;
					}
				}
			}
		}
		.open();
	}
	void updateTopBarMargin()
	{
		activity.topBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.topBar.getLayoutParams();
		// The top bar sits 5dp below the status bar position, rounded up to whole pixels.
		layout.topMargin = ((int)Math.ceil(getStatusBarPos())) + AppUtils.dpToPx(activity, 5.0f);
		activity.topBar.setLayoutParams(layout);
	}
	void recalcLineSpacing()
	{
		// The density is doubled only when none of the 0x2000, 0x10, 0x20 or 0x40 mode bits is set
		// and density exceeds 3.
		float mult = ((MainActivity.screenMode & 0x2000) != 0 || (MainActivity.screenMode & 0x10) != 0
		|| (MainActivity.screenMode & 0x20) != 0 || (MainActivity.screenMode & 0x40) != 0
		|| TextViewActivity.density <= 3) ? TextViewActivity.density : TextViewActivity.density*2;
		dragDistance = (int)(25 * mult);
		// The integer math multiplies before dividing. Size level 8 doubles the distance, and
		// landscape scales it by width over height: 150 on a 1920x1080 view becomes 266.
		if(MainActivity.sizeLevel >= 7)
			dragDistance = dragDistance * MainActivity.sizeLevel / 4;
		if(viewWidth > viewHeight)
			dragDistance = dragDistance * viewWidth / viewHeight;
		defaultPadding = 70;
	}
	void updateAntiAlias()
	{
		// This path compares whole screenMode values, so a mode combining these bits falls through
		// to the density test below.
		if(Build.VERSION.SDK_INT > 29 && (MainActivity.optionFlags & 0x100) != 0)//antiAlias
		{
			if(MainActivity.screenMode == 0x10 || MainActivity.screenMode == 0x2000 || MainActivity.screenMode == 0x40 || MainActivity.screenMode == 0x20)
			{
				textPaint.setAntiAlias(true);
				return;
			}
		}
		// Anti-aliasing stays on for low density or any mode below 0x10.
		if(TextViewActivity.density <= 3 || MainActivity.screenMode < 0x10)
			textPaint.setAntiAlias(true);
		else textPaint.setAntiAlias(false);
	}
    void recalcLineSpacingSmall()
	{
		// 0x400 takes precedence over 0x200. The 12 base applies when neither is set.
		int wid = (MainActivity.optionFlags & 0x400) != 0 ? 18 : ((MainActivity.optionFlags & 0x200) != 0 ? 16 : 12);
		dragDistance = (int)(wid * TextViewActivity.density);
		if(MainActivity.sizeLevel >= 7)
			dragDistance = dragDistance * MainActivity.sizeLevel / 6;
		if(viewWidth > viewHeight)
			dragDistance = dragDistance * viewWidth / viewHeight;

		defaultPadding = 24;
	}
    
	void openBookDialog(final boolean playFirstPage)
	{
		if(lines.getCount() == 0)
		{
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}

		// Spacing and any saved resume point are reset so the dialog starts from the page on
		// screen.
		TextViewView.spacingUnit = 0;
		stopTts();
		activity.savedPage = -1;
		activity.savedLine = -1;
		// The current page index is passed only when the visible first line matches firstLine.
		// Otherwise the dialog gets an empty array.
		if(getVisibleFirst() == firstLine)
		{
			activity.touchAction = new my.adbanner.TtsSettingsDialog(activity, lines.source.getName(), playFirstPage, new int[]{pageIndex}, activity.uiHidden);
		}
		else
		{
			activity.touchAction = new my.adbanner.TtsSettingsDialog(activity, lines.source.getName(), playFirstPage, new int[0], activity.uiHidden);
		}
		activity.touchAction.showDialogSized();
	}
	void clearPendingSpeech()
	{
		// busy2 is cleared before the arrow icons are refreshed, so they reflect the idle state.
		busy2 = false;
		activity.updateArrowIcons();
		activity.showControls(true);
	}

	void loadPageBitmap(int n)
	{
		arrowIcon = makeHeaderBitmap(n);
	}

	void collectLanguages(TextToSpeech instance)
	{
		// The list is shared with speakText on the worker thread, so reads and writes lock on it.
		// It is cleared first, so repeated calls never add duplicates.
		synchronized(bookmarks)
		{
			bookmarks.clear();
			// Only an exact LANG_AVAILABLE result adds a name. The list position is what
			// MainActivity.ttsLanguage indexes.
			if(instance.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.korean));

			if(instance.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.english));

			if(instance.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.japanese));

			if(instance.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE)
				bookmarks.add(activity.getString(ResourceIds.chinese));
		}
	}

	void updateBottomMargin(final boolean forceShow)
	{
		if(activity.isButtonsShown() || forceShow)
		{
			final int playBottom;
			// playBottom is stored in ten-thousandths of view height. A negative value means unset
			// and defaults to half height, stored as 5000. With viewHeight 1600, a stored 2500
			// gives 400px.
			if(activity.playBottom < 0)
			{
				playBottom = viewHeight/2;
				activity.playBottom = playBottom * 10000 / viewHeight;
			}
			else playBottom = activity.playBottom * viewHeight / 10000;
			RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar2.getLayoutParams();
			layout.bottomMargin = playBottom;
			activity.buttonsBar2.setLayoutParams(layout);
		}
	}

	void resetPlayButtons()
	{
		movePlay = false;
		activity.playButton.setBackgroundResource(DrawableIds.tts_playx);
		activity.ttsButton.setBackgroundResource(DrawableIds.tts_setupx);
	}

	void startSpeech(final boolean keepDialogOpen, final DialogInterface dialog)
	{
		if(busy3|| activity.ttsMode)
		{
			AppUtils.dismissQuietly(dialog);
			return;
		}

		// busy3 is set before the worker thread starts, so a second call returns at once until
		// speakText clears it.
		busy3 = true;
		loaded = keepDialogOpen;
		final int pos;
		final int charIndex;
		if(activity.savedPage >= 0 && activity.savedLine >= 0)
		{
			// A saved position resumes only when it lies on the current page before its last
			// visible line, since the upper bound is exclusive. It is cleared once used. Otherwise
			// reading starts at firstLine and the saved values are kept.
			if(activity.savedPage >= firstLine && activity.savedPage < Math.min(lines.getCount(), firstLine + linesPerPage) - 1)
			{
				pos = activity.savedPage;
				charIndex = activity.savedLine;
				activity.savedPage = -1;
				activity.savedLine = -1;
			}
			else
			{
				pos = firstLine;
				charIndex = 0;
			}
		}
		else
		{
			if(!keepDialogOpen)
			{
				// Picks the touched row, rounding up and clamping to 0 to linesPerPage-1. With
				// lineHeight 40 and a touch 85px below touchStartY, ceil(2.125) gives row 3.
				int sel = Math.max(0, Math.min(linesPerPage - 1, (int)Math.ceil(((touchPoint.y - touchStartY)/lineHeight))));
				if(firstLine + sel < 0 || firstLine + sel > lines.getCount())
				{
					AppUtils.dismissQuietly(dialog);
					Toast.makeText(activity, activity.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
					activity.ttsPlaying = false;
					return;
				}
				// 두 단 보기에서 오른쪽 단을 누르면 그 단의 줄부터 읽음
				if(twoColumn && touchPoint.x > viewWidth/2)
					pos = firstLine + sel + columnLine;
				else pos = firstLine + sel;
			}
			else
				pos = firstLine;
			charIndex = 0;
		}

		// Volume below 20 percent of the music stream maximum gets a low-volume notice instead of
		// the start notice.
		if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*100/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) < 20)
			Toast.makeText(activity, ResourceIds.lowvolume, Toast.LENGTH_SHORT).show();
		else Toast.makeText(activity, ResourceIds.ttsstart, Toast.LENGTH_SHORT).show();
		
		// Speech setup runs off the UI thread. Any NullPointerException inside ends the worker
		// without a message.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					speakText(pos, charIndex, dialog);
				}
				catch(NullPointerException e)
				{
				}
			}
		}).start();
	}
	/**
	 * startSpeech에서 별도 스레드로 호출됨
	 */
	void speakText(int pos, int charIndex, final DialogInterface dialog)
	{
		if(tts == null)
		{
			AppUtils.dismissQuietly(dialog);
			return;
		}
		pageSegment = 0;
		// fontCache serves as the TTS parameter map. Because the utterance id is the concrete
		// class name, all utterances from one view type share an id.
		fontCache.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		fontCache.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getClass().getCanonicalName());

		if(MainActivity.ttsLanguage < 0)
		{
			MainActivity.ttsLanguage = TtsSettingsDialog.findLanguageIndex(bookmarks, activity);
			if(MainActivity.ttsLanguage < 0)
			{
				AppUtils.dismissQuietly(dialog);
				return;
			}
		}
		
		String lang;
		synchronized(bookmarks)
		{
			// An index past the end of the language list yields an empty name, which falls through
			// to the app locale branch below.
			lang = MainActivity.ttsLanguage < bookmarks.size() ?(String)bookmarks.get(MainActivity.ttsLanguage) : "";
		}

		try
		{
			if(lang.equals(activity.getString(ResourceIds.korean)))
			{
				tts.setLanguage(Locale.KOREAN);
				// The resource index 0 to 3 follows the same order in which collectLanguages adds
				// Korean, English, Japanese and Chinese.
				resources = BackupUtils.localizedResources(activity, 0);
			}
			else if(lang.equals(activity.getString(ResourceIds.english)))
			{
				tts.setLanguage(Locale.ENGLISH);
				resources = BackupUtils.localizedResources(activity, 1);
			}
			else if(lang.equals(activity.getString(ResourceIds.japanese)))
			{
				tts.setLanguage(Locale.JAPANESE);
				resources = BackupUtils.localizedResources(activity, 2);
			}
			else if(lang.equals(activity.getString(ResourceIds.chinese)))
			{
				tts.setLanguage(Locale.CHINESE);
				resources = BackupUtils.localizedResources(activity, 3);
			}
			else 
			{
				Locale sysLocale = AppUtils.getAppLocale();
				tts.setLanguage(sysLocale);
				resources = BackupUtils.localizedResources(activity, BackupUtils.languageIndex(sysLocale));
			}
		}
		catch(IllegalArgumentException error)
		{
			AppUtils.dismissQuietly(dialog);
			// On an unsupported locale, busy3 is released so speech can be started again.
			busy3 = false;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					BackupUtils.showTtsInitError(activity);
				}
			});
			return;
		}
		String[] values = MainActivity.ttsSettings.split(":");
		// Speech rate is the first colon-separated setting plus 2, divided by 5: a stored 3 gives
		// 1.0, 0 gives 0.4 and 8 gives 2.0.
		final float rate = (Integer.parseInt(values[0])+2) / 5.0f;
		tts.setSpeechRate(rate);

		// The start line and char offset must be set before advanceSpeech runs on the UI thread
		// below.
		highlightLine = pos;
		endOffset = charIndex;
		// The fourth setting holds flags. Bit 1 sets hasTimer, and autoScroll is on when hasTimer
		// is on or bit 0x400 is set. With fewer than four fields, both are off.
		if(values.length > 3)
		{
			int mode = Integer.parseInt(values[3]);
			hasTimer = (mode & 1) != 0;
			autoScroll = hasTimer || (mode & 0x400) != 0;
		}
		else autoScroll = hasTimer = false;

		// speechFlag is cleared only when a third field exists and is zero or negative. A shorter
		// settings string leaves it on.
		speechFlag = values.length >= 3 && Integer.parseInt(values[2]) <= 0 ? false : true;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.applyFullscreen(!hasTimer, true);
			}
		});
		
		speechIndex = 0;
		lastTouchTime = 0;
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override
			public void onDone(String utteranceId) 
			{
				// Each finished utterance posts onDoneTask to the UI thread, which keeps reading
				// going from one utterance to the next.
				speaking = false;
				activity.runOnUiThread(onDoneTask);
			}

			@Override
			public void onStart(String utteranceId) 
			{
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted)
			{
				speaking = false;
			}

			@Override
			public void onError(String utteranceId)
			{
				speaking = false;
			}

			@Override
			public void onError(String utteranceId, final int errorCode) 
			{
				// Only the error callback with a code stops TTS and leaves fullscreen. The other
				// callbacks just clear speaking.
				speaking = false;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						stopTts();
						activity.applyFullscreen(true, false);
						new GuideTip(activity, activity.getString(ResourceIds.err)+"("+activity.getString(ResourceIds.errcode)+":"+errorCode+")", activity.getString(ResourceIds.ttserror), activity.getString(ResourceIds.info))
						{
							@Override
							public void onConfirmed()
							{
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/tts-help"));
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								activity.startActivity(intent);
							}
						}
						.resizeDialog();
					}
				});
			}
		});
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AppUtils.dismissQuietly(dialog);
				activity.showTtsPaused(autoScroll);
				advanceSpeech();
			}
		});
	}
	void placeControlBar(int y)
	{
		int height = activity.buttonsBar.getHeight();//getMeasuredHeight() is 0...
		final RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar.getLayoutParams();
		// The bar is centred on y but kept at least 10px from the top and bottom, then lifted by
		// the ad container height. With viewHeight 2000, bar height 100 and y 500, the margin is
		// 1450 plus the ad height.
		layout.bottomMargin = Math.max(10, Math.min(viewHeight - (height+10), viewHeight - (y + height/2))) + (activity.adManager != null ? activity.adManager.getContainerHeight() : 0);
		activity.buttonsBar.setLayoutParams(layout);
		// Saved as ten-thousandths of view height, including the ad offset, so the position scales
		// to other view sizes. The margin of 1450 over 2000 is stored as 7250.
		activity.arrowId = layout.bottomMargin * 10000 / viewHeight;
		activity.saveBarPositions();
	}
	void runAfterCheck(final Activity context, final TtsSettingsDialog.ListLoadListener listener, final Runnable runnable)
	{
		AppUtils.runInBackground(new TtsSetup(this, context, listener, runnable), context);
	}
	void jumpToLine(int n)
	{
		// State 2 marks a jump for the duration of scrollBy and is reset to 0 afterwards.
		pageTurnState = 2;//jump
		flipCount = 0;
		if(activity.ttsPlaying)
		{
			// keepPlaying is cleared before stopping, so speech does not resume after the jump.
			activity.keepPlaying = false;
			stopTts();
		}
		if(activity.slideshowMode)
			activity.stopSlideshow();
		scrollBy(n, true);
		pageTurnState = 0;
	}
	
	void placeSeekBar(int y)
	{
		int height = activity.buttonsBar2.getHeight();//getMeasuredHeight() is 0...
		final RelativeLayout.LayoutParams layout = (android.widget.RelativeLayout.LayoutParams)activity.buttonsBar2.getLayoutParams();
		layout.bottomMargin = Math.max(10, Math.min(viewHeight - (height+10), viewHeight - (y + height/2))) + (activity.adManager != null ? activity.adManager.getContainerHeight() : 0);
		activity.buttonsBar2.setLayoutParams(layout);
		// Same ten-thousandths encoding as arrowId, read back by updateBottomMargin.
		activity.playBottom = layout.bottomMargin * 10000 / viewHeight;
		activity.saveBarPositions();
	}
}
