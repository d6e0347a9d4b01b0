package my.adbanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import app.resources.ResourceIds;
import app.resources.ColorIds;

public abstract class TextPageView extends View {
    static Typeface fontDefaultJp;
    static Typeface boldTypeface;
    static Resources resources;
    // Separates the chapter from the rest of a bookmark entry.
    static final String recordSeparator = String.valueOf('\u001e');
    static float defaultTextSize = 24f;
    static int defaultPadding = 70;
    static HashMap bitmapCache = new HashMap<>();
    static StringBuilder formatBuffer = new StringBuilder();
    ReadableSource book;
    int charOffset;
    int charIndex;
    private boolean pendingRedraw;
    private boolean animating2;
    boolean busy;
    boolean twoColumn;
    boolean needsRedraw;
    boolean autoScroll;
    boolean animating;
    TextViewActivity activity;
    private String lastText;
    boolean pageLoaded;
    private boolean dirty3;
    boolean contentOk;
    private boolean hasTimer;
    boolean dirty2;
    int lineHeight;
    int linesPerPage;
    int columnLine;
    private float touchStartY;
    int errorState;
    String chapterName;
    long lastTouchTime;
    int batteryLevel;
    private float dragStartY;
    int pageCount;
    private int lastLineIndex;
    int columns;
    private int viewHeight;
    private int viewWidth;
    int pageIndex;
    Runnable pendingAction;
    boolean busy2;
    int firstLine;
    boolean busy3;
    int highlightLine;
    int highlightEnd;
    int pageSegment;
    int lastHeight;
    boolean animating3;
    int highlightStart;
    boolean autoScroll2;
    String pageText;
    String clockText;
    final Paint paintLine = new Paint();
    final Paint paintString = new Paint();
    private final Paint backPaint = new Paint();
    private final Paint bgPaint = new Paint();
    float[] drawOffsets = new float[3];
    int highlightWidth = -1;
    int highlightLine3 = -1;
    int highlightEnd2 = -1;
    int highlightLine2 = -1;
    FloatPoint pointA = new FloatPoint();
    FloatPoint anchor = new FloatPoint();
    FloatPoint point2 = new FloatPoint();
    int pageTurnState;
    Runnable onDoneTask;
    Matrix matrix;
    int flipCount;
    private PointF touchPoint;
    private PointF movePoint;
    long animStartTime;
    TextLines book2;
    TextPageHelper pageHelper;

	// Offers to bookmark the line under the last touch.
	private void addBookmarkAtTouch() {
		if (book2.getCount() == 0) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Rows count from touchStartY, rounding up: with touchStartY 70 and lineHeight 30, y 130
		// gives row 2 and y 131 gives row 3. A lineHeight of 0 yields infinity or NaN, and the
		// clamp below still keeps the row inside the page.
		int lineOffset = (int) Math.ceil((touchPoint.y - touchStartY) / lineHeight);
		int clampedLine = Math.max(0, Math.min(linesPerPage - 1, lineOffset));
		
		// Rejects a touch that maps before the first piece or past the piece count.
		if (firstLine + clampedLine < 0 || (firstLine + clampedLine) > book2.getCount()) {
			Toast.makeText(activity, activity.getString(ResourceIds.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// On the right column of a two-column page the lines follow after columnLine.
		int targetLine = twoColumn && touchPoint.x > viewWidth / 2 ?
		    firstLine + clampedLine + columnLine : firstLine + clampedLine;
		
		String selectedText = book2.getPage(targetLine);
		if (selectedText == null || selectedText.trim().length() == 0 || pageText.equals(selectedText)) {
			Toast.makeText(activity, activity.getString(ResourceIds.notext), Toast.LENGTH_SHORT).show();
			return;
		}
		
		int lineNumber = book2.getLineNumber(targetLine);
		int charPos = countCharsBefore(book2, lineNumber, targetLine);
		
		addBookmark(activity, getTextInterface(), selectedText, lineNumber, charPos,
		    activity.isEmbeddedFontActive(), null);
	}

	// Counts the characters of the earlier pieces that belong to the same line number.
    static int countCharsBefore(TextLines lines, int lineNumber, int targetLine) {
        int count = 0;
        for (int i = targetLine - 1; i >= 0; i--) {
            if (lineNumber != lines.getLineNumber(i)) {
                break;
            }
            String text = lines.getPage(i);
            // Replacing a char with a char keeps the length, so this is the raw piece length.
            count += text.replace('\t', ' ').length();
        }
        return count;
    }

    private int clampPage(int value) {
        return Math.max(highlightLine / linesPerPage, value);
    }

    static void addBookmark(final Activity activity, final ReadableSource bookInterface,
                            final String lineText, final int lineNumber,
                            final int charPosition, final boolean useEmbedded, final Runnable callback) {
        // Stored entries are joined by tabs and a chapter is split off by recordSeparator, so
        // neither character may stay in the line text.
        final String sanitized = lineText.replace('\t', ' ').replace(recordSeparator.charAt(0), ' ');
        final String message = activity.getString(ResourceIds.addbookmark) + "\n\n" +
                activity.getString(ResourceIds.lineno) + " " + lineNumber + "," + charPosition + "\n" +
                activity.getString(ResourceIds.content) + " " + sanitized;
        // Length of the message before the optional note, passed along to formatParagraphs
        // together with the warning color.
        final int headerLength = message.length();
        final String bookmarkText = useEmbedded ?
                message + "\n\n" + activity.getString(ResourceIds.notsearch3) : message;
        final String bookPath = AppUtils.uriToPath(bookInterface.getUri());
		final String bookmarkKey = "bm-txt-" + bookPath;
        final SharedPreferences prefs = activity.getSharedPreferences("guelga-pref", 0);
        final int color = activity.getResources().getColor(ColorIds.warn_text);
        final String existingBookmarks = prefs.getString(bookmarkKey, null);
        final String currentChapter = bookInterface.getCurrentChapter();
		
		final RenameDialog renameDialog = new RenameDialog(activity, activity.getString(ResourceIds.bookmark),
                AppUtils.formatParagraphs(bookmarkText, headerLength, color), null) {
            @Override
            public void onNameConfirmed(String name) {
                String newEntry;
                if (name != null && name.length() != 0) {
                    // Entry layout is [chapter + recordSeparator] name,line,char text. An empty
                    // name still leaves the leading comma, which the validator relies on.
                    newEntry = name + "," + lineNumber + "," + charPosition + " " + sanitized;
                } else {
                    newEntry = "," + lineNumber + "," + charPosition + " " + sanitized;
                }
                if (currentChapter != null) {
                    newEntry = currentChapter + recordSeparator + newEntry;
                }
                String merged = (existingBookmarks != null) ?
                        AppUtils.updateRecentList(existingBookmarks.split("\t"), newEntry, true) :
                        newEntry;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(bookmarkKey, merged);
                editor.apply();
                if (callback != null) {
                    callback.run();
                } else {
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, ResourceIds.bookmarkadded, 0).show();
                }
            }
        };
        // Names may hold no space or comma and must not repeat an existing bookmark.
        renameDialog.setValidator(new RenameDialog.NameValidator() {
            @Override
            public boolean validate(TextView inputTextView, String name) {
                // With no saved bookmarks there is nothing to clash with, so any name passes.
                if (existingBookmarks == null || name == null) {
                    return true;
                }
                if (name.indexOf(' ') >= 0) {
                    inputTextView.setText(ResourceIds.invalidname5);
                    return false;
                }
                if (name.indexOf(',') >= 0) {
                    inputTextView.setText(ResourceIds.invalidname6);
                    return false;
                }
                String[] records = existingBookmarks.split("\t");
                for (String record : records) {
                    // Each stored record holds a comma, since every entry written below has one
                    // after its name. The name is the text before that comma, minus any chapter
                    // prefix that ends in recordSeparator.
                    String bmName = record.substring(0, record.indexOf(','));
                    int separatorIdx = bmName.indexOf(TextPageView.recordSeparator.charAt(0));
                    if (separatorIdx > 0) {
                        bmName = bmName.substring(separatorIdx + 1);
                    }
                    if (name.equals(bmName)) {
                        inputTextView.setText(ResourceIds.invalidname2);
                        return false;
                    }
                }
                return true;
            }
        });
        renameDialog.resizeDialog();
    }

    private void onContentLoaded() {
        // Without usable content no lines are laid out; the redraw happens only when errorState is
        // positive.
        if (!contentOk) {
            if (errorState > 0) {
                invalidate();
			}
			
			// Posted so the margin and tap-zone updates run after the current message, not during
			// it.
			new Handler().post(new Runnable() {
					@Override
					public void run() {
						updateBottomMargin2(false);
						handleTapZone();
						updateBottomMargin(false);
					}});
			
            return;
        }
        layoutLines();
        if (chapterName == null) {
            // batteryLevel carries the character offset from computeCharOffset; a negative value
            // means none, so the start page is used.
            if (batteryLevel < 0) {
                updateStartPage();
            } else {
                seekToCharOffset(batteryLevel);
            }
        } else {
            // A chapter name takes priority over the saved offset.
            findMatch(batteryLevel, chapterName);
        }
        // Lets computeCharOffset recompute from now on.
        dirty2 = true;
    }

    private String formatProgress(int page) {
        // Mode 4 shows the progress as a percentage with one decimal.
        if ((MainActivity.displayFlags & 0xff) == 4) {
            if (pageCount == 0) {
                return "0%";
            }
            ++page;
            if (page == pageCount) {
                return "100%";
            }
            StringBuilder sb = new StringBuilder();
            // Integer math truncates before the decimal: page 3 of 7 gives 3000 / 7 = 428, shown
            // as "42.8%". Only the last page reads "100%".
            sb.append(1000 * page / pageCount / 10.0f);
            String ret = sb.append("%").toString();
            return ret;
        }
        StringBuilder sb = new StringBuilder();
        // Other modes show the 1-based page over the total, as "3/7".
        sb.append(page + 1);
        sb.append("/");
        String ret = sb.append(pageCount).toString();
        return ret;
    }

    private void refreshAfterLayout() {
		new Handler().post(new Runnable() {
				@Override
				public void run() {
					updateBottomMargin2(false);
					handleTapZone();
					updateBottomMargin(false);
					// The touch action's dialog is shown again for the page now current.
					if (activity.touchAction != null) {
						activity.touchAction.reshowDialog(pageIndex);
					}
			}});

		invalidate();
	}

	// Returns the word around tapPos, cut to maxLen characters, or "" on a delimiter.
	private String extractWord(String text, int tapPos, int maxLen) {
		int textLen = text.length();
		int max = 0;
		char c = text.charAt(tapPos);
		if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
			return "";
		}

		for (int i = tapPos + 1; i < textLen; i++) {
			c = text.charAt(i);
			if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
				max = i;
				break;
			}
		}
		// The forward scan starts at tapPos + 1, so a delimiter is never found at 0, and 0 means
		// the word runs to the end.
		if (max == 0) {
			max = textLen;
		}

		int min = 0;
		for (int i = tapPos - 1; i >= 0; i--) {
			c = text.charAt(i);
			if (FileActions.emptySet.contains(c) || FileActions.sentenceEnders.contains(c)) {
				min = i + 1;
				break;
			}
		}

		// Over maxLen the word keeps its start and loses its end. tapPos must lie inside text, or
		// charAt throws.
		if (max - min > maxLen) {
			max = min + maxLen;
		}

		String word = text.substring(min, max);
		return word;
	}

	// Appends the spoken name of a currency, percent or degree sign to formatBuffer.
    private static boolean appendCurrency(int pos, char current, char prev) {
		// With a negative pos nothing is appended and false is returned.
		boolean flag = pos >= 0;
		if (!flag) {
			return false;
		}

		if (current == '₩' || current == '￦') {
			formatBuffer.append(resources.getString(ResourceIds.won));
		} else if (current == '¥' || current == '￥') {
			formatBuffer.append(resources.getString(ResourceIds.yen));
		} else if (current == '$' || current == '﹩' || current == '＄') {
			formatBuffer.append(resources.getString(ResourceIds.dollar));
		} else if (current == '%') {
			formatBuffer.append(resources.getString(ResourceIds.percent));
		} else if (current == '£' || current == '￡') {
			formatBuffer.append(resources.getString(ResourceIds.pound));
		} else if (current == '¢' || current == '￠') {
			formatBuffer.append(resources.getString(ResourceIds.cent));
		} else if (current == '€') {
			formatBuffer.append(resources.getString(ResourceIds.euro));
		} else if (current == '°') {
			// With C or F the scale's name goes in at pos.
			if (prev == 'C') {
				formatBuffer.insert(pos, resources.getString(ResourceIds.c2) + " ");
			} else if (prev == 'F') {
				formatBuffer.insert(pos, resources.getString(ResourceIds.f2) + " ");
			}

			formatBuffer.append(resources.getString(ResourceIds.do2));
			return true;
		} else {
			// Any other character is copied as is and reported with false. Recognized signs return
			// true.
			formatBuffer.append(current);
			return false;
		}

		return flag;
    }

    void setCharsetAndReload(final String fragment, final int line, final int charPos, final String chars) {
        if (fragment != null && !fragment.equals(book.getCurrentChapter())) {
            String useCharset = null;
            // The current charset is kept across the switch only when getProgressTotal() is 1;
            // otherwise null is passed.
            if (book.getProgressTotal() == 1) {
                useCharset = book.getCharset();
            }
            book.gotoChapterIndex(fragment);
            try {
                book.setLinkTarget(useCharset);
            } catch (Exception e) {
                // If the link target cannot be set, the jump is dropped and no dialog opens.
                return;
            }
            AppUtils.showWaitingDialog(activity,
                    new InitOnShowListener(this, line, charPos, chars));
        } else {
            // Same chapter, or none given: jump without reloading.
            jumpTo(line, charPos, chars);
        }
    }

    void jumpToPage(int targetPage, boolean playNoteDurat, boolean animated, boolean forceUpdate) {
        // A new page, or a first line that no longer starts a page.
        if (pageIndex != targetPage || (linesPerPage != 0 && animated && firstLine % linesPerPage != 0)) {
			pageIndex = targetPage;
			firstLine = Math.min(targetPage * this.linesPerPage, book2.getCount() - 1);
			charOffset = book2.getLineNumber(firstLine);
			// With playNoteDurat set, highlightLine and highlightEnd survive the page change.
			if (!playNoteDurat) {
				highlightLine = -1;
				highlightEnd = -1;
			}
			highlightLine3 = -1;
			highlightWidth = -1;
			highlightLine2 = -1;
			highlightEnd2 = -1;
			dragStartY = this.touchStartY;
		}

		// updateClock reports whether it already redrew; invalidate only covers the case where it
		// did not.
		boolean redrawn = updateClock(null);
		if (forceUpdate) {
			if (!redrawn) {
				invalidate();
			}
		} else {
			if (!redrawn) {
				invalidate();
			}
			// The slideshow timer restarts only on turns that are not forced.
			if (activity.slideshowMode) {
				activity.resetTimer();
			}
		}
    }

    boolean tryPassword(String word) {
        String useCharset = null;
        if (book.getProgressTotal() == 1) {
            useCharset = book.getCharset();
        }

        // False leaves charOffset and the shown text unchanged.
        if (!book.gotoChapterByTitle(word)) {
            return false;
        }
        try {
            book.setLinkTarget(useCharset);
        } catch (Exception e) {
            return false;
        }

        // The new chapter opens at its first character.
        charOffset = 0;
        dragStartY = this.touchStartY;

        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {

					AppUtils.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									book.init();
								} catch (Exception e) {
									return;
								}
								activity.loadEmbeddedFonts(true, activity.isEmbeddedFontActive());
								loadContent(0, null);
								AppUtils.dismissQuietly(dialog);
							}}, activity);
				}
			};
        AppUtils.showWaitingDialog(activity, onShowListener);
        return true;
    }

    /**
     * Shows the last page and returns the index of the last piece; with no pages nothing changes
     * and 0 is returned.
     */
    int previousPage() {
        if (pageCount > 0) {
			int prev = pageCount - 1;
            setView(prev); 
			return book2.getCount() - 1;
        } else {
            return 0;
        }
    }

    void showEditDialog(final boolean remote) {
        Uri uri = getTextInterface().getUri();
        String scheme = uri.getScheme();
        MessageDialog d;

        // Only plain files outside the app's cache, with a text extension, reach the editor; every
        // other case shows a warning.
        if (!"file".equals(scheme)) {
            d = new MessageDialog(activity,
					activity.getString(ResourceIds.warning), activity.getString(ResourceIds.edittext_unsupport1), false, false);
			
        } else {
            String path = uri.getPath();
            final String dir = activity.getCacheDir().getAbsolutePath();
            if (path.startsWith(dir)) {
                d = new MessageDialog(activity, activity.getString(ResourceIds.warning),
										activity.getString(ResourceIds.edittext_unsupport2), false, false);
				
            } else {
                final File file = new File(path);
                String fileExt = AppUtils.getFileExtension(file.getName());
				
                if (!AppUtils.isTextExtension(fileExt)) {
                    d = new MessageDialog(activity, activity.getString(ResourceIds.warning),
											activity.getString(ResourceIds.editwarn2), false, false);
                } else {
                    if (UsbStorageHelper.isInStorageList(file)) {
                        // Writing there needs granted access first.
                        UsbStorageHelper.checkWritePermission(file, activity, 6, new UsbStorageHelper.PathResultCallback2() {

                                @Override
                                public void onPathResolved(Uri uri, String path) {
									openEditor(remote, file);
								}

                                @Override
                                public void onPathUnresolved(final String path) {
									new ConfirmDialog(activity, ResourceIds.info) {
										@Override
										public void onCancel() {
											// A checked box at cancel stops this prompt from being
											// shown again.
											if (checked) {
												UsbStorageHelper.disableAccessPrompt(activity);
											}
										}

										@Override
										public void onConfirm() {
											UsbStorageHelper.requestAccess(activity, UsbStorageHelper.getStorageRoot(path), 42);
										}
									}.show();
								}
							});

                        // These returns skip d.resizeDialog, since d is assigned only on the
                        // warning paths.
                        return;
                    }
					openEditor(remote, file);
					return;
                }
            }
        }

        d.resizeDialog();
    }
		
    void showSelectMenu(final boolean fromLongPress) {
        // Menu actions run with the slideshow stopped.
        if (activity.slideshowMode) {
            activity.slideshowMode = false;
            activity.stopSlideshow();
        }
        final Resources res = activity.getResources();
		
        String fileExt = AppUtils.getFileExtension(book.getName());
		
        final boolean showLineInfo = book.getMode() == 1;
        final boolean isText = AppUtils.isTextExtension(fileExt) && !"met".equals(fileExt);
        String[] items1;
		Bitmap[] icons;

        if (showLineInfo) {
			items1 = new String[3];
			String showmenu = activity.getString(ResourceIds.selectact2);
			if (fromLongPress) {
				items1[0] = showmenu;
				items1[1] = activity.getString(ResourceIds.slide);
				items1[2] = activity.getString(ResourceIds.showmenu);
				icons = new Bitmap[] {
					IconCache.getArrowsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)};
			} else {
				items1[0] = showmenu;
				items1[1] = activity.getString(ResourceIds.slide);
				items1[2] = activity.getString(ResourceIds.info);
				icons = new Bitmap[] {
					IconCache.getArrowsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getHelpBitmap(res)};
			}
        } else if (fromLongPress) {
			if (isText) {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.edittext),
					activity.getString(ResourceIds.showmenu)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getEditBitmap(res),
					IconCache.getMenuBitmap(res)};
			} else {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.showmenu)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),
					IconCache.getMenuBitmap(res)};
			}
        } else {
			if (isText) {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.edittext),
					activity.getString(ResourceIds.info)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),			
					IconCache.getEditBitmap(res),
					IconCache.getHelpBitmap(res)};
			} else {
				items1 = new String[] {
					activity.getString(ResourceIds.selectact1),
					activity.getString(ResourceIds.selectact2),
					activity.getString(ResourceIds.selectact3),
					activity.getString(ResourceIds.tts),
					activity.getString(ResourceIds.slide),
					activity.getString(ResourceIds.info)};
				icons = new Bitmap[] {
					IconCache.getBookmarkMenuBitmap(res),
					IconCache.getArrowsBitmap(res),
					IconCache.getFontBitmap(res),
					IconCache.getTtsBitmap(res),
					IconCache.getSlideshowBitmap(res),			
					IconCache.getHelpBitmap(res)};
			}
        }

        final String[] items2 = items1;
        new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), items2, icons) {

            @Override
            public void onItemSelected() {
                // Cases follow the position in items1, so the arrays' order is the contract. With
                // showLineInfo, 0 is selectact2, 1 the slideshow and 2 the menu or help entry.
                // Otherwise 1 is selectact2, and 5 is edit only when isText; without isText it is
                // the last entry.
                switch (selectedIndex) {
					case 0: {
						if (!showLineInfo) {
							if (fromLongPress) {
								addBookmarkAtTouch();
							} else {
								Intent intent = new Intent(activity, AddBookActivity.class);
								intent.putExtra("class", "TextViewActivity");
								intent.setFlags(67174400);
								intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
								activity.startActivityForResult(intent, 10);
							}
							return;
						}
						break;
					}
					case 1: {
						if (showLineInfo) {
							SlideshowController sd = new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2);
							sd.resizeDialog();
							return;
						}
						break;
					}
					case 2: {
						if (!showLineInfo) {
							showSearchOptions(!fromLongPress);
						} else if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					case 3: {
						openBookDialog(!fromLongPress);
						return;
					}
					case 4: {
						SlideshowController sd;
						if (fromLongPress) {
							int charHeight = (int) Math.ceil((touchPoint.y - touchStartY) / lineHeight);
							int pos = Math.max(0, Math.min(linesPerPage - 1, charHeight));
							if (pos < 0) {
								pos = 0;
							}
							// Page of the touched row: firstLine 40 and row 5 at 20 lines per page
							// give page 2.
							sd = new SlideshowController(activity, (pos + firstLine) / linesPerPage, ResourceIds.slideshow_desc2);
						} else {
							sd = new SlideshowController(activity, pageIndex, ResourceIds.slideshow_desc2);
						}
						sd.resizeDialog();
						return;
					}
					case 5: {
						if (isText) {
							showEditDialog(!fromLongPress);
						} else if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					case 6: {
						if (fromLongPress) {
							activity.showOpt(null);
						} else {
							TextViewActivity.openBlog(activity);
						}
						return;
					}
					default:
						return;
                }
                // Both "selectact2" entries end here.
                if (activity.isControlsShown()) {
                    if (!busy2) {
                        ImageViewView.openSlideshow(activity, TextPageView.this,
                                activity.prevButton, activity.nextButton, activity.buttonsBar);
                        return;
                    }
                    clearPendingSpeech();
                    return;
                }
                showArrowTip();
            }			
        }.show();
    }
	
    // Recomputes the line number and the character offset of the first shown line.
    boolean computeCharOffset() {
        boolean found = false;
        // Works only after content has loaded and set dirty2; otherwise batteryLevel and
        // charOffset stay as they are.
        if (this.book2 != null && dirty2) {

            batteryLevel = 0;
            found = true;
			charOffset = book2.getLineNumber(firstLine);

			// Unlike countCharsBefore, this does not stop at a different line number; it adds
			// every earlier piece of the same line.
			for (int line = firstLine - 1; line > -1; line--) {
				if (book2.getLineNumber(line) == charOffset) {
					String tmp = book2.getPage(line);
					if (tmp != null) {
						batteryLevel += tmp.length();
					}
				}
			}
		}
        return found;
    }

}
