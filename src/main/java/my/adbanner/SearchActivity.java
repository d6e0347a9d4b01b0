/*
 * Runs a text search as an overlay above one of two reader screens, picked by the "class" extra.
 * It calls into the static instance of TextRecycleViewActivity or TextViewActivity, and every
 * later step assumes that instance stays alive. The search bar is moved by resizing a spacer view
 * above it. computeHeights derives a top slot and a lower slot. The bar takes the lower slot when
 * it would cover the match line, unless bits in MainActivity.optionFlags pin it. The keyboard's
 * search action and the next and previous buttons all end in runSearch. The position it gets back
 * from the reader drives the spacer and the seek bar. On a miss, runSearch offers to continue from
 * the start or from an earlier point.
 */
package my.adbanner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ColorIds;
import app.resources.DimenIds;
import app.resources.AttributeIds;

public class SearchActivity extends Activity {
    /**
     * Static, so it outlives this activity; it is set to the trimmed query after every non-empty
     * search, whether or not that search matched.
     */
    static String lastQuery;
    static String savedQuery;
    EditText searchInput;
    InputMethodManager inputMethod;
    View decorView;
    AdBanner adBanner;
    ViewGroup adBox;
    View spaceView;
    View searchBar;
    /**
     * Pixel height of the spacer above the search bar; writing it through new LayoutParams is what
     * actually moves the bar.
     */
    int spaceHeight;
    int barHeight;
    SeekBar seekBar;
    View sbgView;
    /**
     * Line the reader starts searching from; it comes from the "line" extra and becomes -1 after a
     * seek-bar move, 0 on a forward wrap, or whatever the reader returns on a backward retry.
     */
    int matchLine;
    int lineHeight;
    int windowHeight;
    /**
     * Compared against "TextRecycleViewActivity" everywhere; any other value, including null,
     * routes calls to TextViewActivity.
     */
    String targetClass;
    CheckBox ignoreCaseBox;
    CheckBox fixBox;
    /**
     * Shows short status messages in the log view; runSearch clears it on every run before
     * anything new is shown.
     */
    AutoHideText logView;
    TextView descView;

    /**
     * All three positions start at -1 until computeHeights and a search fill them in.
     */
    public SearchActivity() {
        this.topPos = -1;
        this.bottomPos = -1;
        this.matchPos = -1; // -1 = not searched yet, 0+ = found
    }

    int topPos;
    int bottomPos;
    int matchPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyEdgeToEdgeTheme(this, true);
        Intent intent = getIntent();
        String className = intent.getStringExtra("class");
        this.targetClass = className;
        this.windowHeight = intent.getIntExtra("height", 0);
        // The activity closes at once with a short toast if the chosen reader, or its page view,
        // is missing, because nearly every later step dereferences it; lineHeight is copied here
        // for the overlap tests.
        if (!"TextRecycleViewActivity".equals(className)) {
            if (TextViewActivity.instance == null || TextViewActivity.instance.pageView == null) {
                Toast.makeText(this, ResourceIds.notextactivity, 0).show();
                finish();
                return;
            }
            this.lineHeight = TextViewActivity.instance.pageView.lineHeight;
        } else {
            if (TextRecycleViewActivity.instance == null) {
                Toast.makeText(this, ResourceIds.notextactivity, 0).show();
                finish();
                return;
            }
            this.lineHeight = TextRecycleViewActivity.instance.lineHeight;
        }

        this.decorView = getWindow().getDecorView();
        if (MainActivity.fullscreenMode > 0) {
            Window window = getWindow();
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, passed as both the value and the
            // mask so only that bit changes.
            window.setFlags(1024, 1024);
            if (MainActivity.fullscreenMode == 2) {
                // In mode 2 navigation is re-hidden with sticky immersive flags whenever the
                // system reports it visible again.
                this.decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                });
            }
        }

        setContentView(LayoutIds.searchactivity);
        this.inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Button prevBtn = (Button) findViewById(ViewIds.prevsearch);
        Button nextBtn = (Button) findViewById(ViewIds.nextsearch);
        this.searchInput = (EditText) findViewById(ViewIds.txt);
        this.descView = (TextView) findViewById(ViewIds.desc2);
        this.logView = new AutoHideText((TextView) findViewById(ViewIds.log), 600);
        prevBtn.setBackgroundResource(AppUtils.getMainButtonResource());
        nextBtn.setBackgroundResource(AppUtils.getMainButtonResource());
        prevBtn.setTextColor(AppUtils.getSecondaryTextColor());
        nextBtn.setTextColor(AppUtils.getSecondaryTextColor());
        this.spaceView = findViewById(ViewIds.space);
        this.searchBar = findViewById(ViewIds.search);
        this.seekBar = (SeekBar) findViewById(ViewIds.searchseek);
        this.sbgView = findViewById(ViewIds.sbg);

        this.fixBox = (CheckBox) findViewById(ViewIds.fixthis);
        // Bit 0x40 mirrors the pin box. It is restored before the listener is attached, so
        // restoring it does not open the placement menu.
        if ((MainActivity.optionFlags & 0x40) != 0) {
            this.fixBox.setChecked(true);
        }
        this.fixBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fixBox.isChecked()) {
                    MainActivity.optionFlags |= 0x40;
                    // Checking the box opens a menu whose entries map to selectedIndex 0 (keep
                    // current position), 1 (top) and 2 (bottom); cancelling only saves the 0x40
                    // bit already set.
                    new ListMenuDialog(SearchActivity.this, getString(ResourceIds.fixthis2), new String[]{getString(ResourceIds.fixcurrentpos), getString(ResourceIds.fixtoppos), getString(ResourceIds.fixdownpos)}, -1) {
                        @Override  // my.adbanner.ListMenuDialog
                        public void onCancelled() {
                            MainActivity.savePreferences(SearchActivity.this);
                        }

                        @Override  // my.adbanner.ListMenuDialog
                        public void onItemSelected() {
                            // The placement bits are cleared before the new one is set, so picking
                            // index 0 leaves neither 0x100000 nor 0x200000 set. In that case the
                            // next onCreate falls back to the overlap test.
                            MainActivity.optionFlags &= ~0x100000;
                            MainActivity.optionFlags &= ~0x300000;
                            // selectedIndex: 1 = fix at top, 2 = fix at bottom
                            if (selectedIndex == 1) {
                                MainActivity.optionFlags |= 0x100000;
                                SearchActivity.this.spaceHeight = 0;
                                SearchActivity.this.spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, SearchActivity.this.spaceHeight));
                            } else if (selectedIndex == 2) {
                                MainActivity.optionFlags |= 0x200000;
                                // Pinning to the bottom makes the spacer fill everything above the
                                // bar, e.g. windowHeight 1800 and barHeight 300 give a spacer of
                                // 1500.
                                SearchActivity.this.spaceHeight = SearchActivity.this.windowHeight - SearchActivity.this.barHeight;
                                SearchActivity.this.spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, SearchActivity.this.spaceHeight));
                            }
                            MainActivity.savePreferences(SearchActivity.this);
                        }
                    }.show();
                } else {
                    MainActivity.optionFlags &= ~0x40;
                    MainActivity.savePreferences(SearchActivity.this);
                    // Unchecking re-places the bar only after a successful search; while matchPos
                    // is still -1 there is no match to avoid.
                    if (SearchActivity.this.matchPos >= 0) {
                        SearchActivity.this.updateSpaceLayout();
                    }
                }
            }
        });

        this.adBox = (ViewGroup) findViewById(ViewIds.adbox);
        // When ads are on, the box is shown and computeHeights later adds its height to barHeight.
        if (MainActivity.adMode == 1) {
            this.adBox.setVisibility(0);
        }
        // spaceHeight is still 0 here, so the bar sits at the top until the placement at the end
        // of onCreate.
        this.spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, this.spaceHeight));

        String queryText = intent.getStringExtra("text");
        if (queryText != null && queryText.length() > 0) {
            this.searchInput.setText(queryText);
            // Puts the cursor after the prefilled text so typing appends to it.
            this.searchInput.setSelection(queryText.length());
        }
        this.searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override // android.widget.TextView.OnEditorActionListener
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is EditorInfo.IME_ACTION_SEARCH. Other actions return false so the editor
                // handles them itself; the search runs forward, and any exception becomes an error
                // report instead of a crash.
                if (actionId != 3) {
                    return false;
                }
                try {
                    SearchActivity.this.runSearch(true);
                } catch (Exception ex) {
                    AppUtils.sendErrorReport(SearchActivity.this, AppUtils.stackTraceToString(ex), ResourceIds.errormail_title);
                }
                return true;
            }
        });

        this.matchLine = intent.getIntExtra("line", 0);
        if ("TextRecycleViewActivity".equals(this.targetClass)) {
            // The seek bar spans page indexes 0 to pageCount - 1. It is set up before its listener
            // exists, so the initial progress neither moves the reader nor resets matchLine.
            this.seekBar.setMax(TextRecycleViewActivity.instance.pageCount - 1);
            this.seekBar.setProgress(TextRecycleViewActivity.instance.firstVisibleItem());
        } else {
            this.seekBar.setMax(TextViewActivity.instance.pageView.getPageCount() - 1);
            this.seekBar.setProgress(TextViewActivity.instance.pageView.getCurrentPage());
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override  // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                // fromUser is not checked, so progress set from code also lands here when it
                // changes the value. That includes the seek-bar sync in runSearch after a search
                // moves to another page.
                if ("TextRecycleViewActivity".equals(SearchActivity.this.targetClass)) {
                    TextRecycleViewActivity.instance.scrollToPage(progress);
                } else {
                    TextViewActivity.instance.pageView.setView(progress);
                }
                // After the user pages by hand, later searches no longer pass the line received in
                // the intent.
                SearchActivity.this.matchLine = -1;
            }

            @Override  // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar2) {
            }

            @Override  // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar2) {
            }
        });

        this.ignoreCaseBox = (CheckBox) this.searchBar.findViewById(ViewIds.ignorecase);
        // A set 0x80000 bit means case-sensitive search, so the box starts checked only when the
        // bit is clear; the listener below keeps the two inverse.
        if ((MainActivity.optionFlags & 0x80000) == 0) {
            this.ignoreCaseBox.setChecked(true);
        }
        this.ignoreCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainActivity.optionFlags = isChecked ? (MainActivity.optionFlags & ~0x80000) : (MainActivity.optionFlags | 0x80000);
                MainActivity.savePreferences(SearchActivity.this);
            }
        });

        final CheckBox transBox = (CheckBox) this.searchBar.findViewById(ViewIds.trans);
        transBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override // android.widget.CompoundButton.OnCheckedChangeListener
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // See-through mode hides every control except the navigation buttons and this box,
                // so the page shows through the bar.
                if (isChecked) {
                    findViewById(ViewIds.search).setBackgroundColor(Color.TRANSPARENT);
                    findViewById(ViewIds.sbg).setVisibility(View.INVISIBLE);
                    findViewById(ViewIds.underline).setVisibility(View.INVISIBLE);
                    SearchActivity.this.fixBox.setVisibility(View.INVISIBLE);
                    SearchActivity.this.ignoreCaseBox.setVisibility(View.INVISIBLE);
                    SearchActivity.this.searchInput.setVisibility(View.INVISIBLE);
                    findViewById(ViewIds.searchttl).setVisibility(View.INVISIBLE);
                    findViewById(ViewIds.faq).setVisibility(View.INVISIBLE);
                    if (MainActivity.adMode == 1) {
                        SearchActivity.this.adBox.setVisibility(View.INVISIBLE);
                    }
                    transBox.setText("");
                    int tintColor;
                    if ("TextRecycleViewActivity".equals(SearchActivity.this.targetClass)) {
                        tintColor = TextRecycleViewActivity.instance.textColor;
                    } else {
                        tintColor = TextViewActivity.instance.pageView.getColor();
                    }
                    // Tinting the box with the reader's text colour keeps it visible against the
                    // page once its own background is gone.
                    CompoundButtonCompat.setButtonTintList(transBox, ColorStateList.valueOf(tintColor));
                    prevBtn.setText("");
                    prevBtn.setAlpha(0.3f);
                    nextBtn.setText("");
                    nextBtn.setAlpha(0.3f);
                } else {
                    // Turning the mode off restores the theme's colours, labels and full opacity.
                    findViewById(ViewIds.search).setBackgroundColor(AppUtils.resolveThemeAttribute(SearchActivity.this, AttributeIds.myTransBase));
                    findViewById(ViewIds.sbg).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.underline).setVisibility(View.VISIBLE);
                    SearchActivity.this.fixBox.setVisibility(View.VISIBLE);
                    SearchActivity.this.ignoreCaseBox.setVisibility(View.VISIBLE);
                    SearchActivity.this.searchInput.setVisibility(View.VISIBLE);
                    findViewById(ViewIds.searchttl).setVisibility(View.VISIBLE);
                    findViewById(ViewIds.faq).setVisibility(View.VISIBLE);
                    if (MainActivity.adMode == 1) {
                        SearchActivity.this.adBox.setVisibility(View.VISIBLE);
                    }
                    transBox.setText(ResourceIds.trans);
                    CompoundButtonCompat.setButtonTintList(transBox, ColorStateList.valueOf(AppUtils.resolveThemeAttribute(SearchActivity.this, AttributeIds.myCursor)));
                    prevBtn.setAlpha(1.0f);
                    nextBtn.setAlpha(1.0f);
                    prevBtn.setText(ResourceIds.searchprev);
                    nextBtn.setText(ResourceIds.searchnext);
                }
            }
        });

        boolean embedded = false;
        final int matchY;
        if ("TextRecycleViewActivity".equals(this.targetClass)) {
            // matchY is the pixel position of the starting line in the reader, used below to keep
            // the bar off it.
            matchY = TextRecycleViewActivity.instance.lineToPixel(this.matchLine);
            embedded = TextRecycleViewActivity.instance.isEmbedTypeface();
        } else {
            matchY = TextViewActivity.instance.pageView.getLineY(this.matchLine);
            embedded = TextViewActivity.instance.isEmbeddedFontActive();
        }
        // With an embedded typeface a warning is shown, but searching is still allowed.
        if (embedded) {
            this.descView.setVisibility(View.VISIBLE);
            this.descView.setText(getString(ResourceIds.notsearch3));
            this.descView.setTextColor(getResources().getColor(ColorIds.warn_text));
        }

        computeHeights();
        // When unpinned, the bar spans topPos to topPos + barHeight and the line spans matchY to
        // matchY + lineHeight. If they overlap, the bar drops to bottomPos: with topPos 100,
        // barHeight 130, lineHeight 40 and matchY 150, 230 >= 150 and 100 <= 190, so the spacer
        // becomes 270.
        if (!this.fixBox.isChecked()) {
            this.spaceHeight = (this.topPos + this.barHeight >= matchY && this.topPos <= matchY + this.lineHeight) ? this.bottomPos : this.topPos;
        } else if ((MainActivity.optionFlags & 0x100000) != 0) {
            this.spaceHeight = 0;
        } else if ((MainActivity.optionFlags & 0x200000) != 0) {
            this.spaceHeight = this.windowHeight - this.barHeight;
        } else if (this.topPos + this.barHeight >= matchY && this.topPos <= matchY + this.lineHeight) {
            this.spaceHeight = this.bottomPos;
        } else {
            this.spaceHeight = this.topPos;
        }
        this.spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, this.spaceHeight));
    }

    /**
     * Any pending banner is cancelled before a new one is fetched, so only the latest one runs;
     * with ads off this only cancels.
     */
    public void startAd() {
        if (this.adBanner != null) {
            this.adBanner.cancelPending();
        }
        if (MainActivity.adMode == 1) {
            this.adBanner = AdBanner.getInstance(this, this.adBox, true);
            this.adBanner.refreshAndRun();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner's pending work is cancelled and dropped so nothing runs after the activity is
        // gone.
        if (this.adBanner != null) {
            this.adBanner.cancelPending();
            this.adBanner = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the search gives the reader its menu buttons and tap zones back, which onResume
        // hid.
        if ("TextRecycleViewActivity".equals(this.targetClass)) {
            TextRecycleViewActivity.instance.updateMenuButtons();
        } else {
            TextViewActivity.instance.pageView.handleTapZone();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if ("TextRecycleViewActivity".equals(this.targetClass)) {
                // The reader's orientation is applied here, and its bars and menu buttons are
                // hidden so they do not show through the overlay.
                BackupUtils.applyOrientation(this, TextRecycleViewActivity.instance);
                TextRecycleViewActivity.instance.bottomBar.setVisibility(View.GONE);
                TextRecycleViewActivity.instance.menuButton.setVisibility(View.GONE);
                TextRecycleViewActivity.instance.menuButtonBottom.setVisibility(View.GONE);
            } else {
                BackupUtils.applyOrientation(this, TextViewActivity.instance);
                TextViewActivity.instance.buttonsBar.setVisibility(View.GONE);
                TextViewActivity.instance.buttonsBar2.setVisibility(View.GONE);
                TextViewActivity.instance.menuButton2.setVisibility(View.GONE);
                TextViewActivity.instance.menuButton.setVisibility(View.GONE);
            }
            AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
            if (MainActivity.fullscreenMode == 2) {
                this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            this.searchInput.requestFocus();
            // The field is focused first so the forced keyboard opens on it; any failure in this
            // block is reported rather than thrown.
            this.inputMethod.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e2) {
            AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e2), ResourceIds.errormail_title);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        // Banners run only while this window has focus; losing focus cancels and drops the current
        // one.
        if (z) {
            this.startAd();
        } else if (adBanner != null) {
            adBanner.cancelPending();
            adBanner = null;
        }
    }

    private void updateSpaceLayout() {
        // Same overlap test as at startup, but against matchPos from the last search. For example,
        // topPos 100, barHeight 130, lineHeight 40 and matchPos 500 give 100 <= 540 but 230 < 500,
        // so the bar stays at topPos.
        int newSpace = (this.topPos <= (this.matchPos + this.lineHeight) && this.topPos + this.barHeight >= this.matchPos) ? this.bottomPos : this.topPos;
        this.spaceHeight = newSpace;
        this.spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, this.spaceHeight));
    }
    private void computeHeights() {
        // windowHeight / 24 is integer division and is treated as dp, e.g. 2400 gives dpToPx(100).
        // Landscape (orientation 2) uses a 95 dp bar; other orientations add 35 dp.
        this.topPos = AppUtils.dpToPx(this, this.windowHeight / 24);
        this.barHeight = getResources().getConfiguration().orientation == 2
                ? AppUtils.dpToPx(this, 95) : AppUtils.dpToPx(this, 95) + AppUtils.dpToPx(this, 35);
        if (MainActivity.adMode == 1) {
            this.barHeight += getResources().getDimensionPixelSize(DimenIds.maru_adbox_height);
        }
        // If two bars plus a line do not fit, the background strip is hidden and the bar shrinks
        // back to 95 dp. bottomPos is computed from the shrunk height.
        if (this.windowHeight < (this.barHeight * 2 + this.lineHeight)) {
            this.sbgView.setVisibility(View.GONE);
            this.barHeight = AppUtils.dpToPx(this, 95);
        }
        this.bottomPos = this.topPos + this.barHeight + this.lineHeight;
    }

    /**
     * jumpToMatch is true from the next button and the keyboard action, and false from the
     * previous button; it is passed straight to the reader's search.
     */
    void runSearch(boolean jumpToMatch) {
        this.descView.setVisibility(View.GONE);
        this.searchInput.clearFocus();
        logView.clear();
        this.inputMethod.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        // An empty trimmed query only clears the highlight, leaving matchPos and lastQuery
        // unchanged.
        String query = this.searchInput.getText().toString().trim();
        if (query.length() == 0) {
            if ("TextRecycleViewActivity".equals(this.targetClass)) {
                TextRecycleViewActivity.instance.clearSelection();
            } else {
                TextViewActivity.instance.pageView.resetHighlight();
            }
        } else {
            if ("TextRecycleViewActivity".equals(this.targetClass)) {
                this.matchPos = TextRecycleViewActivity.instance.findNext(query, jumpToMatch, this.matchLine);
                // The seek bar is synced to the page the reader landed on, whether or not the
                // search matched.
                this.seekBar.setProgress(TextRecycleViewActivity.instance.currentPage);
            } else {
                this.matchPos = TextViewActivity.instance.pageView.searchText(query, jumpToMatch, this.matchLine);
                this.seekBar.setProgress(TextViewActivity.instance.pageView.getCurrentPage());
            }
            lastQuery = query;
            if (this.matchPos >= 0) {
                // A hit repositions the bar when unpinned. When pinned, the bar stays put, and the
                // log only warns when the bar covers the match.
                if (!fixBox.isChecked()) {
                    updateSpaceLayout();
                } else if (this.spaceHeight + this.barHeight >= this.matchPos && this.spaceHeight <= this.matchPos + this.lineHeight) {
                    logView.setMessage(getString(ResourceIds.resulthidden), true);
                }
            } else {
                if ("TextRecycleViewActivity".equals(this.targetClass)) {
                    TextRecycleViewActivity.instance.clearSelection();
                } else {
                    TextViewActivity.instance.pageView.resetHighlight();
                }
                MessageDialog d = jumpToMatch ? new MessageDialog(this, getString(ResourceIds.confirmexecute), getString(ResourceIds.notsearch).replace("{1}", query)) {
                    @Override
                    public void onConfirmed() {
                        SearchActivity.this.matchLine = 0;
                        if ("TextRecycleViewActivity".equals(SearchActivity.this.targetClass)) {
                            TextRecycleViewActivity.instance.scrollToLine(0, new Runnable() {
                                public void run() {
                                    SearchActivity.this.runSearch(true);
                                }
                            });
                        } else {
                            TextViewActivity.instance.pageView.setView(0);
                            SearchActivity.this.runSearch(true);
                        }
                    }
                } : new MessageDialog(this, getString(ResourceIds.confirmexecute), getString(ResourceIds.notsearch2).replace("{1}", query)) {
                    @Override
                    public void onConfirmed() {
                        if ("TextRecycleViewActivity".equals(SearchActivity.this.targetClass)) {
                            // The backward retry takes its start line from the value goToFirstPage
                            // or previousPage returns, then searches backward again.
                            SearchActivity.this.matchLine = TextRecycleViewActivity.instance.goToFirstPage(new Runnable() {
                                @Override
                                public void run() {
                                    SearchActivity.this.runSearch(false);
                                }
                            });
                        } else {
                            SearchActivity.this.matchLine = TextViewActivity.instance.pageView.previousPage();
                            SearchActivity.this.runSearch(false);
                        }
                    }
                };
                // Forward and backward dialogs are both sized through the same call.
                d.resizeDialog();
            }
        }
    }

    /**
     * Closes the overlay; onPause then restores the reader's buttons.
     */
    public void cls(View view) {
        finish();
    }

    public void searchNext(View view) {
        runSearch(true);
    }

    public void searchPrev(View view) {
        runSearch(false);
    }

    /**
     * Opens the search help page with a VIEW intent, which the system hands to whichever app
     * handles web addresses.
     */
    public void goHelp(View v) {
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://help.example/search"));
        i.setFlags(67174400);
        startActivity(i);
    }
}
