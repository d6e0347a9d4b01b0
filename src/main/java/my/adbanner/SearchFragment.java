/*
 * Runs a file search screen. A query field, a three-way condition spinner and a button start a
 * background walk over the chosen search folder, or, when none is chosen, over external storage,
 * the remote root and each listed storage root. The walk sorts hits into six per-category file
 * lists and four result maps keyed by FileEntry.ObjectEntry. setVisible then flattens them into
 * displayList as header rows, file rows and match rows. The list adapter or the grid adapter,
 * picked by bit 0x200000 of MainActivity.optionFlags, renders displayList, and taps toggle
 * expansion or open files. Background threads fill the lists and post UI work through
 * runOnUiThread, while the searching and searchCancelled flags coordinate the two sides.
 */
package my.adbanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.jaltetia.DavConstants;
import app.jaltetia.CloudFile;
import app.jaltetia.DocumentEntry;
import app.jaltetia.DropboxSession;
import app.jaltetia.StorageFile;
import app.jaltetia.BookContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.z7.Zip7Entry;
import my.remote.OneDriveAuth;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.DimenIds;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SearchFragment extends Fragment implements DialogCallback {
    // Host activity. It is set in onCreateView and set again in onResume if still null. Background
    // code reaches the UI through its runOnUiThread.
    MainActivity activity;
    // True while a search runs. setRunning sets it; the cancel branch of setRunning and the
    // finally blocks of every background search clear it. isReady reports it.
    boolean searching;
    EditText queryField;
    Spinner conditionSpinner;
    // Status line. Between searches it shows the search folder; during a search it shows live
    // paths, progress dots and end messages.
    TextView rebuildList;
    // The result RecyclerView. refreshAdapter attaches adapters to it and add() moves focus among
    // its laid-out children.
    private RecyclerView requestFocusOn;
    // Built in start(). clear() sorts every category list with it once a walk ends.
    private Comparator fileComparator;
    // Set by the cancel branch of setRunning. The walkers and line scanners poll it per file or
    // per line and return early with what they have; each new search resets it.
    private boolean searchCancelled;
    // Non-null only for a non-blank query started through setRunning. setVisible uses it to
    // highlight names, and countMatchesInDir checks it before scanning epub and archive contents.
    private String query;
    Button searchButton;
    Button sortButton;
    // Number of match rows stored by countMatchesInDir across all files. Once it reaches 2000 no
    // more rows are stored, but matches still add to the returned total.
    int resultCount;
    // Time of the last progress post. The walkers post only while it is non-zero, and it is zeroed
    // when a walk ends so that no late posts follow.
    long lastUpdateTime;
    // Created on demand by refreshAdapter; only the one for the current mode is attached.
    IconRowAdapter listAdapter;
    FileRowAdapter gridAdapter;
    // Per-category hit lists of File objects, filled by the walkers and read by setVisible. In
    // searchDirectory, contains() checks keep each file in a list only once.
    ArrayList compressedFiles = new ArrayList<>();
    ArrayList imageFiles = new ArrayList<>();
    ArrayList textFiles = new ArrayList<>();
    ArrayList epubFiles = new ArrayList<>();
    ArrayList pdfFiles = new ArrayList<>();
    ArrayList folderFiles = new ArrayList<>();
    // Match rows per file, keyed by that file's ObjectEntry, in insertion order. countMatchesInDir
    // stores archive content hits in imageResults, and searchDirectory stores archive member hits
    // in compressedResults.
    LinkedHashMap textResults = new LinkedHashMap<>();
    LinkedHashMap imageResults = new LinkedHashMap<>();
    LinkedHashMap compressedResults = new LinkedHashMap<>();
    LinkedHashMap epubResults = new LinkedHashMap<>();
    // Flat list of rows that both adapters display. setVisible rebuilds it and stop() empties it.
    List displayList = new ArrayList<>();
    // Maps an absolute path to its DocumentEntry for USB folders and entries listed from the
    // document tree. Lookups here decide folder status and size, and how a file without a local
    // copy is opened.
    HashMap archiveCache = new HashMap<>();
    // Folders already walked in the current search, so a folder reached twice as an equal File is
    // scanned once. It is cleared at the start and at the end of each walk.
    final ArrayList visitedDirs = new ArrayList<>();
	private LayoutInflater inflater;
	// Runs the grid thumbnail tasks; created in onCreateView.
	ThreadPoolExecutor executor;
    // Whether each category is expanded in displayList. Header taps in processData toggle them,
    // and runSearch sets all of them true before a query search.
    boolean expandCompressed, expandTexts, expandImages, expandEpubs, expandPdfs, expandOthers;
	// Static, so the USB notice after the first-run guide appears at most once per process.
	private static boolean usbPrompted;
	// Maximum snippet width for the line scanners. runSearch sets it to 40 or 50 before a content
	// count, and every instance shares it.
	static int snippetLength = 50;

	// Inflates the layout and wires the query field, condition spinner and result list. It also
	// builds the comparator and the thumbnail executor. No adapter is attached here;
	// refreshAdapter attaches one later.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
		this.inflater = inflater;
		View v = inflater.inflate(LayoutIds.search_fragment, container, false);
        this.sortButton = (Button) v.findViewById(ViewIds.sort);
        this.searchButton = (Button) v.findViewById(ViewIds.research);
		View grp = v.findViewById(ViewIds.conbox);
		this.conditionSpinner = (Spinner) grp.findViewById(ViewIds.condition);
        this.queryField = (EditText) grp.findViewById(ViewIds.searchtext);
        this.queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action acts like a press of the button. setRunning chooses
                // between start and cancel from the button text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    SearchFragment.this.setRunning(true);
                    return true;
                }
                return false;
            }
        });
        // When the theme bits equal 0x0100, the query field and the spinner dropdown use their
        // alternate drawables.
        if (0x0100 == (0xff00 & MainActivity.themeFlags)) {
			this.queryField.setBackgroundResource(DrawableIds.underlinebox4);
		}
        this.rebuildList = (TextView) v.findViewById(ViewIds.desc);
        this.queryField.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit resets the status line to the search folder text, which replaces any
				// end message.
				SearchFragment.this.refresh();
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	    // These labels are spinner positions 0, 1 and 2. Position 1 makes runSearch count content
	    // matches. Position 2 sets the bit that setVisible calls imageMode and that makes
	    // refreshAdapter use the grid.
	    String[] boxes = new String[] {activity.getString(ResourceIds.filename), activity.getString(ResourceIds.includecontent), activity.getString(ResourceIds.searchimage)};
	    ArrayAdapter adapter;
	    if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
	    	adapter = new ArrayAdapter<String>(activity, LayoutIds.simple_spinner2, ViewIds.text1, boxes);
	    	adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown2_w);
	    } else {
	    	adapter = new ArrayAdapter<String>(activity, LayoutIds.simple_spinner2, ViewIds.text1, boxes);
	    	adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown2);
	    }
		this.conditionSpinner.setAdapter(adapter);
		// The saved choice comes from two exclusive bits: 0x200000 selects position 2, else
		// 0x20000 selects position 1, else position 0.
		if ((MainActivity.optionFlags & 0x200000) != 0) {
	    	this.conditionSpinner.setSelection(2);
		} else if ((MainActivity.optionFlags & 0x20000) != 0) {
			this.conditionSpinner.setSelection(1);
	    } else {
	    	this.conditionSpinner.setSelection(0);
	    }
	    this.conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView parent, View view, int pos, long id) {
	        	// Writes the choice back as at most one of the two bits, clearing both (0x220000)
	        	// for position 0. It then drops all results through stop() and saves preferences.
	        	if (pos == 2) {
	            	MainActivity.optionFlags = (MainActivity.optionFlags & ~0x20000) | 0x200000;
	    	    } else if (pos == 1) {
	    	    	MainActivity.optionFlags = (MainActivity.optionFlags & ~0x200000) | 0x20000;
	    	    } else {
	    	    	MainActivity.optionFlags &= ~0x220000;
	    	    }
	    	    SearchFragment.this.stop();
	    	    MainActivity.savePreferences(SearchFragment.this.activity);
	        }
	        @Override
	        public void onNothingSelected(AdapterView parent) {
	        }
	    });
	    // start() has to run before any walk finishes, because clear() sorts with the comparator
	    // it builds.
	    this.start();
	    RecyclerView rv = (RecyclerView) v.findViewById(ViewIds.list);
        requestFocusOn = rv;
        rv.setHasFixedSize(true);

        // Bit 0x100 of fileFlags2 controls the vertical scrollbar.
        if ((MainActivity.fileFlags2 & 0x100) != 0) {
        	rv.setVerticalScrollBarEnabled(true);
        } else {
        	rv.setVerticalScrollBarEnabled(false);
        }
        rv.setHorizontalScrollBarEnabled(false);
        rv.setLongClickable(true);
        rv.setLayoutManager(new FilesystemFragmentV21.MyLinearLayoutManager(activity));
        // The arguments 2, 4 and 100 are passed through as given; in this class only loadThumbnail
        // submits tasks to this executor.
        executor = PathUtil.createExecutor(2, 2 * 2, 100);
		return v;
	}

	// Refreshes the status line, then notifies the adapter that matches the mode. The grid adapter
	// is used if it exists and bit 0x200000 is set, else the list adapter, else nothing.
	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
        	activity = (MainActivity) getActivity();
        }
		refresh();
		RecyclerView.Adapter adapter = this.gridAdapter;
        if (null == adapter || 0 == (MainActivity.optionFlags & 0x200000)) {
        	adapter = this.listAdapter;
        	if (null == adapter) {
        		return;
        	}
        }
        adapter.notifyDataSetChanged();
    }

    // Rebuilds the status line from MainActivity.searchFolder. Does nothing while the fragment is
    // not attached.
    @Override
    public void refresh() {
    	if (!isAdded()) return;
		String dir = MainActivity.searchFolder;
	    if (dir != null) {
	    	// Folders under the USB root are shown through BookContent.toUsbPath instead of the
	    	// raw path.
	    	if (BookContent.isInUsbRoot(dir)) {
	    		rebuildList.setText(activity.getString(ResourceIds.searchfolder) + ": " + BookContent.toUsbPath(new File(MainActivity.searchFolder)));
			} else {
				rebuildList.setText(activity.getString(ResourceIds.searchfolder) + ": " + MainActivity.searchFolder);
			}
		} else {
			// With no folder chosen, the line reads all folders. When a USB root exists it adds
			// the excludeit text with {0} replaced by USB.
			if (BookContent.getRoot() != null) {
				String excludeit = activity.getString(ResourceIds.excludeit);
				excludeit = excludeit.replace("{0}", "USB");
				rebuildList.setText(activity.getString(ResourceIds.searchfolder) + ": (" + activity.getString(ResourceIds.allfolder) + "), " + excludeit);
			} else {
				rebuildList.setText(activity.getString(ResourceIds.searchfolder) + ": (" + activity.getString(ResourceIds.allfolder) + ")");
			}
		}
	}

    // Removes deleted files from the six category lists only. The result maps and displayList keep
    // their entries until the next setVisible or stop.
    @Override
    public void setItems(List deleted) {
		compressedFiles.removeAll(deleted);
		imageFiles.removeAll(deleted);
		textFiles.removeAll(deleted);
		epubFiles.removeAll(deleted);
		pdfFiles.removeAll(deleted);
		folderFiles.removeAll(deleted);
	}

	// Shows the adapter for the current mode, bit 0x200000 choosing grid over list. The first call
	// for an adapter creates and attaches it. With scrollToTop the existing adapter is attached
	// again instead of notified; otherwise notifyDataSetChanged redraws in place. stop() passes
	// true and pause() passes false.
	public void refreshAdapter(boolean scrollToTop) {
    	RecyclerView.Adapter adapter;
    	if ((MainActivity.optionFlags & 0x200000) != 0) {
			if (null == this.gridAdapter) {
				this.gridAdapter = new FileRowAdapter();
			    this.requestFocusOn.setAdapter(this.gridAdapter);
				return;
			}
			if (scrollToTop) {
				this.requestFocusOn.setAdapter(this.gridAdapter);
				return;
			}
			adapter = this.gridAdapter;
		} else {
			if (null == this.listAdapter) {
				this.listAdapter = new IconRowAdapter();
				this.requestFocusOn.setAdapter(this.listAdapter);
				return;
			}
			if (scrollToTop) {
				this.requestFocusOn.setAdapter(this.listAdapter);
				return;
			}
			adapter = this.listAdapter;
		}
		adapter.notifyDataSetChanged();
	}

	// Moves focus. A View argument is focused directly. Otherwise the laid-out row whose tag
	// equals item gets focus, where tags are the Integer positions set by the bind methods, and
	// the first row is the fallback. Nothing happens when no rows are laid out.
	@Override
	public void add(Object item) {
	    if (item != null && item instanceof View) {
	    	((View) item).requestFocus();
	    	return;
	    }
	    RecyclerView rv = this.requestFocusOn;
        int itemCount = rv.getChildCount();
	    if (itemCount > 0) {
	    	if (item != null) {
		        for (int i = 0; i < itemCount; i++) {
		        	View child = rv.getChildAt(i);
		        	if (item.equals(child.getTag())) {
		        		child.requestFocus();
		        		return;
		        	}
		        }
	    	}
	        rv.getChildAt(0).requestFocus();
	    }
	}

	// Returns the live displayList field itself.
	@Override
	public List getItems() {
	    return this.displayList;
	}

	@Override
	public boolean isReady() {
	    return this.searching;
	}

	// Redraws the current adapter without attaching it again; the end handlers call it right after
	// setVisible.
	@Override
	public void pause() {
        refreshAdapter(false);
    }

    // Starts a query search on a background thread. Spinner position 1 counts content matches
    // through countMatchesAll and reports how many rows were kept; any other position walks names
    // through searchRootsInner. Both paths clear old results with stop(), sort with clear(), reset
    // searching in a finally block and hand the end display to the UI thread.
    void runSearch(String s) {
        searchCancelled = false;
        this.visitedDirs.clear();
        this.searchButton.setText(ResourceIds.pause);
        rebuildList.setText(ResourceIds.searching);
        final String query = s;
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // A query search starts with every category expanded. searchRootsInner is then
                // called with reset false, so these values survive the walk.
                SearchFragment.this.expandCompressed = true;
                SearchFragment.this.expandTexts = true;
                SearchFragment.this.expandImages = true;
                SearchFragment.this.expandEpubs = true;
                SearchFragment.this.expandPdfs = true;
                SearchFragment.this.expandOthers = true;
                // stop() runs here on the background thread; it posts its own UI part.
                SearchFragment.this.stop();
                int pos = SearchFragment.this.conditionSpinner.getSelectedItemPosition();
                if (pos != 1) {
	    	        try {
	    	        	SearchFragment.this.searchRootsInner(false, query, SearchFragment.this.rebuildList);
	    	        	SearchFragment.this.clear();
	    	        } finally {
	    	        	SearchFragment.this.searching = false;
	    	        }
	    	        // This branch reports searchend, restores the button label, rebuilds rows with
	    	        // setVisible and pause, and restores the folder text 2 seconds later.
	    	        SearchFragment.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	if (SearchFragment.this.activity.isFinishing()) return;
                        	SearchFragment.this.rebuildList.setText(ResourceIds.searchend);
                        	SearchFragment.this.searchButton.setText(ResourceIds.dosearch);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                	if (SearchFragment.this.activity.isFinishing()) return;
                        	        SearchFragment.this.refresh();
                                }
                            }, 2000L);
                            SearchFragment.this.setVisible(false);
                            SearchFragment.this.pause();
                        	SearchFragment.this.searchCancelled = false;
                        }
                    });
	    		} else {
	    			final int total;
	    			// shorter snippets on narrow portrait screens
	    			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
	    	    			&& activity.getWindowManager().getDefaultDisplay().getWidth() <= 720) {
	        			snippetLength = 40;
	        		} else {
	        			snippetLength = 50;
	        		}
		    		// total counts every match, including those past the 2000-row cap, so it can
		    		// exceed the number of rows held in the result maps.
		    		try {
		    			total = SearchFragment.this.countMatchesAll(query, SearchFragment.this.rebuildList);
		    	    	SearchFragment.this.clear();
		    		} finally {
		    			SearchFragment.this.searching = false;
		    		}
		    		SearchFragment.this.activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if (SearchFragment.this.activity.isFinishing()) return;
	                    	// Compares total with the rows actually stored. Example: 2500 matches
	                    	// with the cap reached leaves 2000 rows. The status line then gets
	                    	// searchend2 and a dialog gets searchend4, each with {0}=2000 and
	                    	// {1}=2500. Equal counts show plain searchend.
	                    	if (total != 0) {
	                    		int shown = 0;
	                    		for (List s : (Collection<List>) SearchFragment.this.textResults.values()) {
	                    			shown += s.size();
	                    		}
	                    		for (List s : (Collection<List>) SearchFragment.this.imageResults.values()) {
	                    			shown += s.size();
	                    		}
	                    		for (List s : (Collection<List>) SearchFragment.this.epubResults.values()) {
	                    			shown += s.size();
	                    		}
		                    	// A cancelled count shows searchpause instead of either end
		                    	// message.
		                    	if (SearchFragment.this.searchCancelled) {
		                    		SearchFragment.this.rebuildList.setText(ResourceIds.searchpause);
		                    	} else {
		                    		if (total != shown) {
		                    			String searchend2 = SearchFragment.this.activity.getString(ResourceIds.searchend2);
		                    			searchend2 = searchend2.replace("{0}", String.valueOf(shown));
		                    			searchend2 = searchend2.replace("{1}", String.valueOf(total));
		                    			SearchFragment.this.rebuildList.setText(searchend2);
		                    			searchend2 = SearchFragment.this.activity.getString(ResourceIds.searchend4);
		                    			searchend2 = searchend2.replace("{0}", String.valueOf(shown));
		                    			searchend2 = searchend2.replace("{1}", String.valueOf(total));
		                    			new MessageDialog(SearchFragment.this.activity, SearchFragment.this.activity.getString(ResourceIds.guide), searchend2, false, false).resizeDialog();
		                    		} else {
		                    			SearchFragment.this.rebuildList.setText(ResourceIds.searchend);
		                    		}
		                    	}
		                    } else {
		                    	SearchFragment.this.rebuildList.setText(ResourceIds.searchend);
		                    }
	                    	SearchFragment.this.searchButton.setText(ResourceIds.dosearch);
	                        new Handler().postDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                            	if (SearchFragment.this.activity.isFinishing()) return;
		                         	SearchFragment.this.refresh();
	                            }
	                        }, 2000L);
	                        SearchFragment.this.setVisible(false);
	                        SearchFragment.this.pause();
	                    	SearchFragment.this.searchCancelled = false;
	                    }
	                });
				}
	        }
        }, this.activity);
    }

    @Override
    public void stop() {
        this.compressedFiles.clear();
        this.imageFiles.clear();
	    this.textFiles.clear();
        this.epubFiles.clear();
        this.pdfFiles.clear();
        this.folderFiles.clear();
        this.textResults.clear();
        this.imageResults.clear();
        this.compressedResults.clear();
        this.epubResults.clear();
        // Clears the lists and maps, then clears displayList and resets the adapter on the UI
        // thread, because stop() runs from background threads too.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        	    SearchFragment.this.displayList.clear();
        	    SearchFragment.this.refreshAdapter(true);
            }
        });
    }

    // Drops a search folder that cannot be used. A USB folder is always dropped, together with all
    // archiveCache entries. A local folder is dropped only when it no longer exists; if it still
    // exists, nothing changes. After a drop the status line is rebuilt and the results are
    // cleared.
    @Override
    public void close() {
        if (MainActivity.searchFolder != null) {
        	if (BookContent.isInUsbRoot(MainActivity.searchFolder)) {
        		MainActivity.searchFolder = null;
				this.archiveCache.clear();
			} else {
				File file = new File(MainActivity.searchFolder);
	            if (file.exists()) {
	                return;
	            }
				MainActivity.searchFolder = null;
			}
            refresh();
            stop();
		}
    }

    // Sorts each category list after a walk. Each sort has its own try, so a failing comparison
    // leaves only that list in its earlier order.
    @Override
    public void clear() {
    	try {
        	Collections.sort(this.compressedFiles, this.fileComparator);
        } catch (Exception ex) {
        }
        try {
        	Collections.sort(this.imageFiles, this.fileComparator);
        } catch (Exception ex) {
        }
        try {
        	Collections.sort(this.textFiles, this.fileComparator);
        } catch (Exception ex) {
        }
        try {
        	Collections.sort(this.epubFiles, this.fileComparator);
        } catch (Exception ex) {
        }
        try {
        	Collections.sort(this.pdfFiles, this.fileComparator);
        } catch (Exception ex) {
        }
        try {
        	Collections.sort(this.folderFiles, this.fileComparator);
        } catch (Exception ex) {
        }
    }

    // Decides by the button text. The dosearch label starts a search and any other label cancels.
    // Starting clears query, hides the keyboard and sets searching. Blank input lists all files
    // through searchRoots with no query, a single character is refused with tooshort, and longer
    // input is stored and passed to runSearch. Cancelling only sets flags and labels; the running
    // walkers notice searchCancelled and return.
    @Override
    public void setRunning(boolean arg) {
    	if (this.searchButton.getText().toString().equals(activity.getString(ResourceIds.dosearch))) {
        	this.query = null;
        	String s = this.queryField.getText().toString();
        	InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		if (imm != null) {
    			imm.hideSoftInputFromWindow(this.queryField.getWindowToken(), 0);
    		}
	    	this.queryField.clearFocus();
        	this.searching = true;
    	    // Whitespace-only input counts as blank, but the length test below uses the untrimmed
    	    // text. For example, " a" has length 2 and is searched.
    	    if (s.trim().length() == 0) {
    	    	searchRoots(arg, null, this.rebuildList);
    	    } else {
    	    	if (s.length() == 1) {
    	    		this.rebuildList.setText(ResourceIds.tooshort);
    	    		this.searching = false;
    	    		return;
    	    	}
    	    	this.query = s;
    	    	this.runSearch(s);
    	    }
        } else {
	    	this.searchButton.setText(ResourceIds.dosearch);
	    	this.rebuildList.setText(ResourceIds.cnling);
	    	this.searchCancelled = true;
	        this.searching = false;
        }
    }

    // Builds the comparator that clear() uses. Folders sort after files. MainActivity.sortOrder
    // then picks the key: 1 is name descending, 2 path ascending, 3 path descending, 4 modified
    // time ascending with names passed as the second key, 5 the same descending, and any other
    // value name ascending.
    @Override
    public void start() {
    	this.fileComparator = new Comparator() {
    		public int compareFiles(File file, File file1) {
    			boolean directory = file.isDirectory();
    			boolean directory1 = file1.isDirectory();
    			// Example: a folder compared with a file returns 1, so the folder comes later in
    			// every sort order.
    			if (directory && !directory1) {
    				return 1;
    			}
    			if (directory1 && !directory) {
    				return -1;
    			}
    			int order = MainActivity.sortOrder;
    			if (order == 1) {
    				return AppUtils.compareNames(file1.getName(), file.getName());
    			}
    			if (order == 2) {
    				return AppUtils.compareNames(file.getAbsolutePath(), file1.getAbsolutePath());
    			}
    			if (order == 3) {
    				return AppUtils.compareNames(file1.getAbsolutePath(), file.getAbsolutePath());
    			}
    			if (order == 4) {
    				return AppUtils.compareLongThenString(file.lastModified(), file1.lastModified(), file.getName(), file1.getName());
    			}
    			if (order == 5) {
    				return AppUtils.compareLongThenString(file1.lastModified(), file.lastModified(), file1.getName(), file.getName());
    			}
    			return AppUtils.compareNames(file.getName(), file1.getName());
    		}

    		@Override
    		public int compare(Object o1, Object o2) {
    			return compareFiles((File) o1, (File) o2);
    		}
    	};
    }

	// Content-count walk for spinner position 1. It covers the chosen folder, or external storage,
	// the remote root and each storage root, and returns the summed match count; the first 2000
	// match rows go into the result maps. Here cancellation is checked only between storage roots,
	// while countMatchesInDir checks it per file. lastUpdateTime is zeroed on return so progress
	// posts stop.
	int countMatchesAll(String query, TextView rebuildList) {
        this.lastUpdateTime = System.currentTimeMillis();
        int count;
        File extStorage = Environment.getExternalStorageDirectory();
        this.resultCount = 0;
        if (MainActivity.searchFolder != null) {
        	// Guide bit 0x8000 marks the first run as done. With no folder chosen, that first run
        	// also shows the searchguide dialog on the UI thread.
        	if ((MainActivity.guide & 0x8000) == 0) {
        		MainActivity.guide |= 0x8000;
        		MainActivity.savePreferences(activity);
        	}
        	count = this.countMatchesInDir(new File(MainActivity.searchFolder), query, rebuildList);
        } else {
        	if ((MainActivity.guide & 0x8000) == 0) {
        		MainActivity.guide |= 0x8000;
        		MainActivity.savePreferences(activity);
        		activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	new MessageDialog(SearchFragment.this.activity, SearchFragment.this.activity.getString(ResourceIds.searchfolder), SearchFragment.this.activity.getString(ResourceIds.searchguide), false, false).resizeDialog();
                    }
                });
        	}
        	// Counts are summed root by root; PathUtil.getRemoteRoot supplies the remote root.
        	count = this.countMatchesInDir(extStorage, query, rebuildList)
            + this.countMatchesInDir(PathUtil.getRemoteRoot(activity), query, rebuildList);
            // This assignment also stores the listed storage roots in DriveChooser.files.
            for (Iterator iterator = (DriveChooser.files = UsbStorageHelper.listStorageRoots(activity)).iterator(); iterator.hasNext();) {
            	File root = (File) iterator.next();
            	count += this.countMatchesInDir(root, query, rebuildList);
                if (this.searchCancelled) {
                    this.lastUpdateTime = 0L;
                    return count;
                }
            }
        }
        this.lastUpdateTime = 0L;
        this.visitedDirs.clear();
        return count;
    }

    // Recursive content walk over one folder; returns the number of matches beneath it. Text files
    // go to searchPlainText and epub files to searchEpubFile. Archives go to searchTextFile, after
    // a USB copy step, only when content search is on and a query is set. Each file with hits gets
    // an ObjectEntry key with its rows while the 2000-row cap allows. Subfolders recurse unless
    // bit 0x40000 is set, and dot-named ones are skipped unless fileFilter2 has 0x200000.
    int countMatchesInDir(File folder, String query, TextView rebuildList) {
		// A folder under the USB root counts as USB only while a search folder is chosen. In that
		// case it passes the guard below even when unreadable or already visited.
		boolean isUsb = BookContent.isInUsbRoot(folder.getAbsolutePath()) && MainActivity.searchFolder != null;
        if (!(folder.canRead() && folder.canExecute() && !this.visitedDirs.contains(folder) || isUsb)) {
        	return 0;
		}
		boolean contentSearch = (MainActivity.optionFlags & 0x100000) != 0;
		this.visitedDirs.add(folder);
        File[] files;
		if (isUsb) {
			// USB folders are listed through the document tree. Each entry is cached by absolute
			// path so the steps below use its size and folder status instead of the local File. An
			// empty listing leaves files null, so the method returns 0.
			DocumentEntry dd = BookContent.findDocument(folder, false);
			if (dd == null) return 0;
			archiveCache.put(folder.getAbsolutePath(), dd);
			files = null;
			List docs = dd.listFiltered(null);
			if (docs.size() > 0) {
				files = new File[docs.size()];
				int ii = 0;
				for (CloudFile doc : (List<CloudFile>) docs) {
					files[ii] = new File(doc.getAbsolutePath());
                    archiveCache.put(doc.getAbsolutePath(), (DocumentEntry) doc);
					ii++;
				}
			}
		} else {
			files = folder.listFiles();
		}

		if (files == null) {
			return 0;
		}
		int fileCount = 0;
		for (File file : files) {
			if (this.searchCancelled) {
				return fileCount;
			}
			String ff = file.getName();
			DocumentEntry docEntry = (DocumentEntry) this.archiveCache.get(file.getAbsolutePath());
			boolean folderMode;
			if (docEntry != null) {
				folderMode = docEntry.isFolder();
			} else {
				folderMode = !file.isFile();
			}
			if (!folderMode) {
				// Empty files are skipped before any reader opens them.
				if ((docEntry != null ? docEntry.size() : file.length()) == 0L) {
					continue;
				}
				String ext = AppUtils.getFileExtension(ff);
				boolean found;
                // Text files are always scanned and always count as found for the progress line,
                // whether or not they contain the query.
                if (AppUtils.isTextExtension(ext)) {
                	ArrayList<FileEntry> arr = this.searchPlainText(file, query);
	                if (arr.size() > 0) {
                        fileCount += arr.size();
	                	// Rows are stored only while resultCount is under 2000, and the inner loop
	                	// stops mid-file at the cap; fileCount already holds the full count.
	                	// Example: with 1998 rows stored and 5 new hits, 2 rows are kept and
	                	// fileCount grows by 5.
	                	if (this.resultCount < 2000) {
	                		this.textFiles.add(file);
	                		FileEntry.ObjectEntry key = new FileEntry.ObjectEntry(file, ff);
	                		List lst = (List) this.textResults.get(key);
	                		if (lst == null) {
	                			lst = new ArrayList<>();
		                		// State 2 marks the key as expanded, so setVisible lists its rows
		                		// beneath it.
		                		key.state = 2;
	                			this.textResults.put(key, lst);
	                		}
	                		for (FileEntry f : arr) {
	                			if (this.resultCount < 2000) {
	                				lst.add(f);
	                				this.resultCount++;
	                			} else {
	                				break;
	                			}
	                		}
	                	}
                	}
                	found = true;
                } else if (!contentSearch || this.query == null || !AppUtils.isArchiveExtension(ext)) {
                	if (this.query != null && "epub".equals(ext)) {
	                	ArrayList<FileEntry> arr = this.searchEpubFile(file, query);
		                if (arr.size() > 0) {
	                        fileCount += arr.size();
		                	if (this.resultCount < 2000) {
		                		this.epubFiles.add(file);
		                		FileEntry.ObjectEntry key = new FileEntry.ObjectEntry(file, ff);
		                		List lst = (List) this.epubResults.get(key);
		                		if (lst == null) {
		                			lst = new ArrayList<>();
			                		key.state = 2;
		                			this.epubResults.put(key, lst);
		                		}
		                		for (FileEntry f : arr) {
		                			if (this.resultCount < 2000) {
		                				lst.add(f);
		                				this.resultCount++;
		                			} else {
		                				break;
		                			}
		                		}
		                	}
	                	}
	                	found = true;
                	} else {
                		found = false;
                	}
                } else {
                	// copy a USB archive to its local path before reading it
                	if (docEntry != null && !ext.equals("zip") && !ext.equals("cbz")) {
                		if (file.isDirectory()) {
                			AppUtils.deleteRecursively(file);
                        }
                		if (!file.exists() || file.length() != docEntry.size()) {
                			InputStream is = null;
                			FileOutputStream os = null;
                			try {
                				is = docEntry.openInputStream2(0L, -1L);
                        		os = new FileOutputStream(file);
                        		IOUtils.copy(is, os, 32768);
                			} catch (IOException ex) {
                				continue;
                			} finally {
                        		IOUtils.closeQuietly(is);
                        		IOUtils.closeQuietly(os);
                			}
                    	}
    				}
                	// Archive content hits are stored in imageResults. setVisible reads that map
                	// for archives when compressedResults is empty.
                	ArrayList<FileEntry> arr = this.searchTextFile(file, query);
	                if (arr.size() > 0) {
                        fileCount += arr.size();
	                	if (this.resultCount < 2000) {
	                		this.compressedFiles.add(file);
	                		FileEntry.ObjectEntry key = new FileEntry.ObjectEntry(file, ff);
	                		List lst = (List) this.imageResults.get(key);
	                		if (lst == null) {
	                			lst = new ArrayList<>();
		                		key.state = 2;
	                			this.imageResults.put(key, lst);
	                		}
	                		for (FileEntry f : arr) {
	                			if (this.resultCount < 2000) {
	                				lst.add(f);
	                				this.resultCount++;
	                			} else {
	                				break;
	                			}
	                		}
	                	}
                	}
                	found = true;
                }
				// Progress is posted at most every 200 ms. A found file shows its path; otherwise
				// a dot is added on each side of the searching text. Example: "Searching" becomes
				// ".Searching.", then "..Searching..", then "...Searching..."; that last one is 6
				// characters longer, so the next post resets it to "Searching".
				long delay = System.currentTimeMillis();
	            if (rebuildList != null && this.lastUpdateTime > 0L && delay - this.lastUpdateTime > 200L) {
					final boolean showPath = found;
	                this.activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	if (SearchFragment.this.activity.isFinishing()) return;
	                        rebuildList.setVisibility(View.VISIBLE);
							if (showPath) {
								rebuildList.setText(file.getAbsolutePath());
							} else {
		                        String searchingText = SearchFragment.this.activity.getString(ResourceIds.searching);
		                        String msg = rebuildList.getText().toString();
		                        if (msg.indexOf(searchingText) < 0 || msg.length() - searchingText.length() >= 6) {
		                        	rebuildList.setText(searchingText);
		                        	return;
		                        }
		                        rebuildList.setText("." + msg + ".");
	                        }
	                    }
	                });
	                this.lastUpdateTime = delay;
	            }
			} else if ((MainActivity.optionFlags & 0x40000) == 0
					&& ((MainActivity.fileFilter2 & 0x200000) != 0 || !ff.startsWith("."))) {
				fileCount += this.countMatchesInDir(file, query, rebuildList);
			}
		}
		return fileCount;
	}

	// No-query name walk, used for blank input and by onFinished. stop() and searchRootsInner run
	// on a background thread. The finally block always resets searching and posts the end display:
	// it dismisses the optional dialog, shows searchpause or searchend, rebuilds rows, and
	// restores the folder text after 2 seconds.
	void searchRoots(final boolean arg, final DialogInterface dialog, final TextView rebuildList) {
		this.searchCancelled = false;
        this.visitedDirs.clear();
        this.searchButton.setText(ResourceIds.pause);
        refresh();
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                	SearchFragment.this.stop();
                    SearchFragment.this.searchRootsInner(arg, null, rebuildList);
                    SearchFragment.this.clear();
                } finally {
                    SearchFragment.this.searching = false;
                    SearchFragment.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	if (dialog != null) AppUtils.dismissQuietly(dialog);
                        	if (SearchFragment.this.activity.isFinishing()) return;
                        	if (SearchFragment.this.searchCancelled) {
                        		SearchFragment.this.rebuildList.setText(ResourceIds.searchpause);
                        	} else {
                        		SearchFragment.this.rebuildList.setText(ResourceIds.searchend);
                        	}
                        	SearchFragment.this.searchButton.setText(ResourceIds.dosearch);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                	if (SearchFragment.this.activity.isFinishing()) return;
                                	SearchFragment.this.refresh();
                                }
                            }, 2000L);
                            SearchFragment.this.setVisible(false);
                            SearchFragment.this.pause();
                        }
                    });
                }
            }
        }, this.activity);
    }

	// Walks the chosen folder, or external storage, the remote root and each storage root, through
	// searchDirectory. With reset true every expand flag becomes false except expandCompressed.
	// That one is true only when content search is on, the spinner is at position 0 and a query is
	// set, so the null query from searchRoots keeps it false.
	void searchRootsInner(boolean reset, String query, TextView rebuildList) {
		if (reset) {
			this.expandCompressed = (MainActivity.optionFlags & 0x100000) != 0 && this.conditionSpinner.getSelectedItemPosition() == 0 && query != null;
			this.expandTexts = false;
			this.expandImages = false;
			this.expandEpubs = false;
			this.expandOthers = false;
			this.expandPdfs = false;
		}
		this.lastUpdateTime = System.currentTimeMillis();
		if (MainActivity.searchFolder != null) {
			// Uses the same first-run bit as countMatchesAll. Here the first run shows the USB
			// notice instead of the guide when a USB root exists. Later runs show the USB notice
			// once per process, tracked by usbPrompted.
			if ((MainActivity.guide & 0x8000) == 0) {
        		MainActivity.guide |= 0x8000;
        		MainActivity.savePreferences(activity);
        	}
			searchDirectory(new File(MainActivity.searchFolder), query, rebuildList);
		} else {
			if ((MainActivity.guide & 0x8000) == 0) {
        		MainActivity.guide |= 0x8000;
        		MainActivity.savePreferences(activity);
        		activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	MessageDialog guide;
                    	if (BookContent.getRoot() != null) {
                    		guide = new MessageDialog(SearchFragment.this.activity, SearchFragment.this.activity.getString(ResourceIds.usbsearch), SearchFragment.this.activity.getString(ResourceIds.usbsearch_desc), SearchFragment.this.activity.getString(ResourceIds.ook), false, false);
                    	} else {
                    		guide = new MessageDialog(SearchFragment.this.activity, SearchFragment.this.activity.getString(ResourceIds.searchfolder), SearchFragment.this.activity.getString(ResourceIds.searchguide), false, false);
                    	}
                    	guide.resizeDialog();
                    }
                });
        	} else if (!usbPrompted && BookContent.getRoot() != null) {
        		usbPrompted = true;
        		activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	new MessageDialog(SearchFragment.this.activity, SearchFragment.this.activity.getString(ResourceIds.usbsearch), SearchFragment.this.activity.getString(ResourceIds.usbsearch_desc), SearchFragment.this.activity.getString(ResourceIds.ook), false, false).resizeDialog();
                    }
                });
        	}
			searchDirectory(Environment.getExternalStorageDirectory(), query, rebuildList);
			searchDirectory(PathUtil.getRemoteRoot(activity), query, rebuildList);
			// Cancellation is also checked after each storage root. searchDirectory returns early
			// on its own per-file check, so a cancel ends the earlier roots too.
			for (Iterator iterator = (DriveChooser.files = UsbStorageHelper.listStorageRoots(activity)).iterator(); iterator.hasNext();) {
				File root = (File) iterator.next();
				searchDirectory(root, query, rebuildList);
				if (this.searchCancelled) {
					this.lastUpdateTime = 0L;
					return;
				}
			}
		}
		this.lastUpdateTime = 0L;
		this.visitedDirs.clear();
	}

    // Colours and bolds query.length() characters starting at queryStartPosition. Example:
    // "report.txt" with query "port" at 2 styles characters 2 to 6, which are "port". The span
    // includes its start and excludes its end.
    static CharSequence highlightMatch(String filename, String query, int queryStartPosition) {
	  	SpannableStringBuilder sb = new SpannableStringBuilder(filename);
		ForegroundColorSpan foreColor = new ForegroundColorSpan(AppUtils.getHighlightColor());
		StyleSpan bold = new StyleSpan(Typeface.BOLD);
		sb.setSpan(foreColor, queryStartPosition, query.length() + queryStartPosition, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		sb.setSpan(bold, queryStartPosition, query.length() + queryStartPosition, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return sb;
	}

	// Dialog callback. Uses the dialog's desc view, if there is one, as the progress line and
	// starts a no-query walk, passing arg on as the reset flag.
	@Override
	public void onFinished(boolean arg, DialogInterface dialog) {
	    TextView rebuildList = null;
	    if (dialog != null) {
	    	rebuildList = (TextView) ((Dialog) dialog).findViewById(ViewIds.desc);
        }
	    searchRoots(arg, dialog, rebuildList);
    }

	// Recursive name walk that fills the category lists. A non-folder enters a list when there is
	// no query, when its name contains the query, or when it is an archive. Archives are also
	// opened for member names when content search is on and a query is set. Matching folders join
	// folderFiles when bit 0x800000 is set, and folders recurse under the same hidden-name and
	// 0x40000 rules as countMatchesInDir.
	void searchDirectory(File folder, String query, final TextView rebuildList) {
		final boolean isUsb = BookContent.isInUsbRoot(folder.getAbsolutePath())
				&& MainActivity.searchFolder != null;
        if (!(folder.canRead() && folder.canExecute() && !this.visitedDirs.contains(folder) || isUsb)) {
        	return;
		}
		this.visitedDirs.add(folder);
        File[] files;
		if (isUsb) {
			DocumentEntry dd = BookContent.findDocument(folder, false);
			if (dd == null) return;
			archiveCache.put(folder.getAbsolutePath(), dd);
			List docs = dd.listFiltered(null);
			if (docs.size() > 0) {
				files = new File[docs.size()];
				int ii = 0;
				for (CloudFile doc : (List<CloudFile>) docs) {
					files[ii] = new File(doc.getAbsolutePath());
                    archiveCache.put(doc.getAbsolutePath(), (DocumentEntry) doc);
					ii++;
				}
			} else {
				files = null;
			}
		} else {
			files = folder.listFiles();
		}

		int flags = MainActivity.optionFlags;
		boolean contentSearch = (flags & 0x100000) != 0;
		// Bit 0x80000 makes name matching case-insensitive by comparing the lower-cased name with
		// the lower-cased query.
		boolean replaceFnToLowerCase = (flags & 0x80000) != 0;
		boolean imageMode = (flags & 0x200000) != 0;
		boolean folderSearch = (flags & 0x800000) != 0;
		if (files == null) {
			return;
		}
		int matchPos;
		String qLowerCase;
		// -2: no query, -1: not matched yet
		if (query == null) {
			qLowerCase = null;
			matchPos = -2;
		} else {
			qLowerCase = query.toLowerCase();
			matchPos = -1;
		}
		for (final File file : files) {
            if (this.searchCancelled) {
                return;
            }
            String name = file.getName();
            String ext = AppUtils.getFileExtension(name);
			DocumentEntry docEntry = (DocumentEntry) this.archiveCache.get(file.getAbsolutePath());
			boolean folderMode;
			if (docEntry != null) {
				folderMode = docEntry.isFolder();
			} else {
				folderMode = !file.isFile();
			}
            // matchPos is recomputed for every file; with no query it stays -2 for the whole
            // folder.
            if (query != null) {
            	if (replaceFnToLowerCase) {
            		matchPos = name.toLowerCase().indexOf(qLowerCase);
            	} else {
            		matchPos = name.indexOf(query);
            	}
			}
            if (!folderMode && (query == null || matchPos >= 0 || AppUtils.isArchiveExtension(ext))) {
                if (AppUtils.isTextExtension(ext)) {
                	if (!this.textFiles.contains(file)) {
                        this.textFiles.add(file);
        	        }
                } else if (AppUtils.isImageFileName(ext)) {
                	if (!this.imageFiles.contains(file)) {
                        this.imageFiles.add(file);
        	        }
                } else if (AppUtils.isArchiveExtension(ext)) {
	                // An archive enters compressedFiles here only if its name matched, or if there
	                // is no query and imageMode is off. A member hit further down can still add
	                // it.
	                if ((matchPos >= 0 || matchPos == -2 && !imageMode) && !this.compressedFiles.contains(file)) {
                        this.compressedFiles.add(file);
	                }
                	if (contentSearch && query != null) {
                		// The archive's key shows its name highlighted when the name matched,
                		// plain otherwise. Each archive has one key and one row list.
                		FileEntry.ObjectEntry dirKey;
                		if (matchPos >= 0) {
	                		CharSequence fnToSb = SearchFragment.highlightMatch(name, query, matchPos);
	                		dirKey = new FileEntry.ObjectEntry(file, fnToSb, false);
	                	} else {
	                		dirKey = new FileEntry.ObjectEntry(file, name, false);
	                	}
	                	List sub = (List) this.compressedResults.get(dirKey);
	                	if (sub == null) {
                			sub = new ArrayList<>();
                			this.compressedResults.put(dirKey, sub);
                		}
	                	try {
	                		// Member entries come from ArchiveEntries as ZipArchiveEntry, RarEntry
	                		// or Zip7Entry. Any other object has no name and is skipped.
	                		ArchiveEntries tracksHolder = new ArchiveEntries(file, docEntry);
	                        int singleEntryCount = 0;
		                	int archiveEntryCount = 0;
		                	Iterator iterator = tracksHolder.getEntries().iterator();
	                		while (iterator.hasNext()) {
	                			Object obj = iterator.next();
	                			String key;
	                			long fileSize;
	                			if (obj instanceof ZipArchiveEntry) {
	                				ZipArchiveEntry entry = (ZipArchiveEntry) obj;
	                				key = entry.getName();
	                				fileSize = entry.getSize();
	                			} else if (obj instanceof RarEntry) {
	                				RarEntry entry = (RarEntry) obj;
	                				key = entry.getName();
	                				fileSize = entry.getSize();
	                			} else if (obj instanceof Zip7Entry) {
	                				Zip7Entry entry = (Zip7Entry) obj;
	                				key = entry.getName();
	                				fileSize = entry.getSize();
	                			} else {
	                				fileSize = 0L;
	                				key = null;
	                			}
	                			if (key == null) continue;
	                			// Two counters index members by category. Categories 1 and 4 share
	                			// singleEntryCount, and their rows carry index, name and size
	                			// joined by tabs. Category 2 uses archiveEntryCount and carries
	                			// index and name. Every member of a category is counted, matched
	                			// or not. Example: the third category-1 member, a/b.jpg of 2048
	                			// bytes, gets 2, tab, a/b.jpg, tab, 2048.
	                			int category = MainActivity.fileType(key);
	                			int matchPos1;
	                			if (replaceFnToLowerCase) {
	                				matchPos1 = key.toLowerCase().indexOf(qLowerCase);
	                			} else {
	                				matchPos1 = key.indexOf(query);
	                			}
	                			if (category == 1 || category == 4) {
	                				if (matchPos1 >= 0) {
	                					CharSequence fnToSb = SearchFragment.highlightMatch(key, query, matchPos1);
	                					sub.add(new FileEntry.PlainFileEntry(file, fnToSb, singleEntryCount + "\t" + key + "\t" + fileSize));
	                				}
	                				singleEntryCount++;
	                			} else if (category == 2) {
	                				if (matchPos1 >= 0) {
	                					CharSequence fnToSb = SearchFragment.highlightMatch(key, query, matchPos1);
	                					sub.add(new FileEntry.PlainFileEntry(file, fnToSb, archiveEntryCount + "\t" + key));
	                				}
	                				archiveEntryCount++;
	                			}
	                		}
	        	            // State after the scan: 2 (shown expanded) when members matched but
	        	            // the name did not and imageMode is off; -1 when members matched in
	        	            // any other case; 0 when no member matched. An exception while reading
	        	            // skips this step and keeps the archive in its lists.
	        	            if (sub.size() > 0) {
	        	            	if (!this.compressedFiles.contains(file)) {
	        	            		this.compressedFiles.add(file);
	        	            	}
	        	            	if (matchPos < 0 && !imageMode) {
	        	            		dirKey.state = 2;
	        	            	} else {
	        	            		dirKey.state = -1;
	        	            	}
	        	            } else {
	                			dirKey.state = 0;
	        	            }
						} catch (Exception ex) {
						}
                	}
                } else {
                	if ("epub".equals(ext)) {
                		if (!this.epubFiles.contains(file)) {
                			this.epubFiles.add(file);
                		}
                	} else if ("pdf".equals(ext) && !this.pdfFiles.contains(file)) {
                        this.pdfFiles.add(file);
                    }
                }
            } else if (folderMode) {
        		// A matching folder whose path is exactly the remote root plus its name, one level
        		// under it, is skipped entirely: no folderFiles entry, no recursion and no
        		// progress post.
        		if (folderSearch && matchPos >= 0) {
        			String prefix = PathUtil.getRemoteRoot(this.activity) + "/";
        			if (file.getAbsolutePath().equals(prefix + name)) continue;
        			if (!this.folderFiles.contains(file)) {
                        this.folderFiles.add(file);
        	        }
        		}
        		if ((MainActivity.optionFlags & 0x40000) == 0 && ((MainActivity.fileFilter2 & 0x200000) != 0 || !name.startsWith("."))) {
            		searchDirectory(file, query, rebuildList);
            	}
            }
			// Progress posts here are throttled to 30 ms. They leave the line alone while it shows
			// the cnling text set by a cancel, and USB paths are shown through toUsbPath.
			long delay = System.currentTimeMillis();
            if (rebuildList != null && this.lastUpdateTime > 0L && delay - this.lastUpdateTime > 30L) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchFragment.this.activity.isFinishing()) return;
                        rebuildList.setVisibility(View.VISIBLE);
                        if (!rebuildList.getText().toString().equals(SearchFragment.this.getString(ResourceIds.cnling))) {
							if (isUsb) {
								rebuildList.setText(BookContent.toUsbPath(file));
							} else {
								rebuildList.setText(file.getAbsolutePath());
							}
                        }
                    }
                });
                this.lastUpdateTime = delay;
            }
        }
	}

	// Cuts a line to about maxLineLength characters around a match and marks each cut end with
	// "...". skipLength raises the start, so text before an earlier match on the line is dropped.
	// Example: a 4-character query at 80 in a 200-character line with limit 50 gives margin
	// (50-4)/2=23. Characters 57 to 107 are kept with "..." on both sides, and the match sits at
	// 26 in the result.
	static String abbreviateSnippet(String inputText, int queryLength, int queryStartPosition, int maxLineLength, int skipLength) {
		final String ellipsis = "...";
		int queryEndPos = queryStartPosition + queryLength;
		// A match ending within the first maxLineLength characters keeps the head. Example: a
		// 4-character match at 30 ends at 34, so characters 0 to 50 plus "..." are returned.
		if (queryEndPos <= maxLineLength) {
			return inputText.substring(Math.max(skipLength, 0), maxLineLength) + ellipsis;
		}
		// A match starting inside the last maxLineLength characters keeps the tail. Example: a
		// 100-character line with a match at 60 and limit 50 gives 60 ≥ 50, so "..." plus
		// characters 50 to 100 is returned.
		if (queryStartPosition >= inputText.length() - maxLineLength) {
			return ellipsis + inputText.substring(Math.max(skipLength, inputText.length() - maxLineLength));
		}
		int margin = (maxLineLength - queryLength) / 2;
		int resultStart = queryStartPosition > margin ? queryStartPosition - margin : 0;
		int resultEnd = queryEndPos + margin < inputText.length() ? queryEndPos + margin : inputText.length();
		int maxResultEndPos = inputText.length();
		// skipLength only raises the start; any start above 0 gets the leading "...".
		resultStart = Math.max(skipLength, resultStart);
		if (resultStart > 0) {
			if (resultEnd < maxResultEndPos) {
				return ellipsis + inputText.substring(resultStart, resultEnd) + ellipsis;
			}
			return ellipsis + inputText.substring(resultStart, resultEnd);
		}
		if (resultEnd < maxResultEndPos) {
			return inputText.substring(resultStart, resultEnd) + ellipsis;
		}
		return inputText.substring(resultStart, resultEnd);
	}

	// Scans a file through EpubSource, chapter by chapter, for every occurrence of query in each
	// line. Matching is case-sensitive first; with bit 0x80000 it falls back to a case-insensitive
	// match when the exact form is absent. Each hit becomes a FolderEntry. An exception ends the
	// scan with the hits found so far, and the source is always closed.
	ArrayList<FileEntry> searchTextFile(File file, String query) {
        EpubSource ep = new EpubSource(file, activity);
	    ArrayList<FileEntry> list = new ArrayList<>();
	    boolean replaceFnToLowerCase = (MainActivity.optionFlags & 0x80000) != 0;
        String qLowerCase = query.toLowerCase();
		try {
			do {
			    ep.setLinkTarget(null);
			    ep.init();
			    String line;
			    while ((line = ep.readLine()) != null) {
					if (this.searchCancelled) {
						return list;
					}
					int offset = 0;
					// Finds every occurrence in the line by moving offset past each hit. Example:
					// for line "abcabc" and query "bc", hits fall at 1 and 4, offset becomes 3 and
					// then 6, the next search finds nothing, and two rows result.
					while (true) {
						int pos = line.indexOf(query, offset);
						boolean foundMask = pos >= 0;
						if (!foundMask) {
						    if (!replaceFnToLowerCase) {
					        	break;
					        }
					        pos = line.toLowerCase().indexOf(qLowerCase, offset);
					        if (pos < 0) break;
					    }
						String snippet;
						int matchPos;
						// Long lines are abbreviated, so the match is located again inside the
						// snippet for highlighting. Short lines keep pos.
						if (line.length() > snippetLength) {
					    	snippet = abbreviateSnippet(line, query.length(), pos, snippetLength, offset);
					    	if (!foundMask) {
					    		matchPos = snippet.toLowerCase().indexOf(qLowerCase);
					    	} else {
					    		matchPos = snippet.indexOf(query);
					    	}
					    } else {
					    	snippet = line;
							matchPos = pos;
					    }
						CharSequence fnToSb = SearchFragment.highlightMatch(snippet, query, matchPos);
						// The key records chapter, recordSeparator, then line and the position
						// within the full line (not the snippet), followed by a space and the
						// query.
						list.add(new FileEntry.FolderEntry(file, fnToSb, ep.getCurrentChapter() + TextPageView.recordSeparator + "," + ep.getLineNumber() + "," + pos + " " + query));
						offset = query.length() + pos;
					}
				}
			} while (ep.next());
        } catch (Exception ex) {
        } finally {
			ep.close();
		}
        return list;
  	}

  	// Same line scan as searchTextFile but over a BookReader, skipping sections whose getMode() is
  	// 1. The reader is closed only if it was created.
  	ArrayList<FileEntry> searchEpubFile(File file, String query) {
  	  	ArrayList<FileEntry> list = new ArrayList<>();
  	    boolean replaceFnToLowerCase = (MainActivity.optionFlags & 0x80000) != 0;
  	    BookReader ep = null;
		try {
		    ep = new BookReader(file, activity, -1);
	        String qLowerCase = query.toLowerCase();
		    do {
				ep.init();
				if (ep.getMode() != 1) {
					String line;
        			while ((line = ep.readLine()) != null) {
						if (this.searchCancelled) {
				    		return list;
				    	}
						int offset = 0;
						while (true) {
							int pos = line.indexOf(query, offset);
							boolean foundMask = pos >= 0;
							if (!foundMask) {
								if (!replaceFnToLowerCase) break;
								pos = line.toLowerCase().indexOf(qLowerCase, offset);
								if (pos < 0) break;
							}
							String snippet;
							int matchPos;
							if (line.length() > snippetLength) {
								snippet = abbreviateSnippet(line, query.length(), pos, snippetLength, offset);
						    	if (!foundMask) {
						    		matchPos = snippet.toLowerCase().indexOf(qLowerCase);
				    			} else {
				        			matchPos = snippet.indexOf(query);
				    			}
					    	} else {
					    		snippet = line;
					    		matchPos = pos;
					    	}
							CharSequence fnToSb = SearchFragment.highlightMatch(snippet, query, matchPos);
							list.add(new FileEntry.FolderEntry(file, fnToSb, ep.getCurrentChapter() + TextPageView.recordSeparator + "," + ep.getLineNumber() + "," + pos + " " + query));
							offset = query.length() + pos;
						}
					}
				}
			} while (ep.next());
        } catch (Exception ex) {
        } finally {
        	if (ep != null) ep.close();
        }
        return list;
  	}

    // Same line scan over a single FileTextSource. Its keys have no chapter part, so they start
    // with the comma: line, position, then the query.
    ArrayList<FileEntry> searchPlainText(File file, String query) {
	    FileTextSource doc = new FileTextSource(file);
	    ArrayList<FileEntry> list = new ArrayList<>();
		try {
		    doc.setLinkTarget(null);
		    doc.init();
		    boolean replaceFnToLowerCase = (MainActivity.optionFlags & 0x80000) != 0;
            String qLowerCase = query.toLowerCase();
            String line;
		    while ((line = doc.readLine()) != null) {
				if (this.searchCancelled) {
				    return list;
				}
				int offset = 0;
				while (true) {
					int pos = line.indexOf(query, offset);
					boolean foundMask = pos >= 0;
					if (!foundMask) {
				        if (!replaceFnToLowerCase) {
				        	break;
				        }
				        pos = line.toLowerCase().indexOf(qLowerCase, offset);
				        if (pos < 0) break;
				    }
					String snippet;
					int matchPos;
					if (line.length() > snippetLength) {
				    	snippet = abbreviateSnippet(line, query.length(), pos, snippetLength, offset);
				    	if (!foundMask) {
				    		matchPos = snippet.toLowerCase().indexOf(qLowerCase);
				    	} else {
				    		matchPos = snippet.indexOf(query);
				    	}
				    } else {
				    	snippet = line;
						matchPos = pos;
				    }
					CharSequence fnToSb = SearchFragment.highlightMatch(snippet, query, matchPos);
					list.add(new FileEntry.FolderEntry(file, fnToSb, "," + doc.getLineNumber() + "," + pos + " " + query));
					offset = query.length() + pos;
				}
			}
        } catch (Exception ex) {
        } finally {
			doc.close();
		}
        return list;
  	}

	// Rebuilds displayList from the lists and result maps in this order: folders, archives, texts,
	// images, PDFs, epubs. Each header carries the file count, the total size for every category
	// but folders, and a type from 11 to 16 that processData toggles on. Rows follow a header only
	// while that category is expanded. With checkExists, missing files are removed first and a
	// header appears only if a file remains. In imageMode only archives and images appear, without
	// headers and always expanded.
	@Override
	public void setVisible(boolean checkExists) {
		try {
			int flags = MainActivity.optionFlags;
			boolean imageMode = (0x200000 & flags) != 0;
			boolean ignoreCase = (flags & 0x80000) != 0;
			String lowerQuery;
			// lowerQuery is set only when ignore-case is on. Names are then highlighted at the
			// lower-cased match position; otherwise the exact query is located.
			if (this.query != null && ignoreCase) {
				lowerQuery = this.query.toLowerCase();
			} else {
				lowerQuery = null;
			}
			displayList.clear();
			if (folderFiles.size() > 0 && !imageMode) {
				Iterator iterator = folderFiles.iterator();
				int count = 0;
				// For folders this loop only counts and removes files. Without checkExists nothing
				// is counted and the header is always added.
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (file.exists()) {
							count++;
							continue;
						}
						iterator.remove();
					}
				}
				if (!checkExists || count > 0) {
					displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.afolder) + "(" + folderFiles.size() + ")", "", 16));
					if (expandOthers) {
						for (File file : (ArrayList<File>) folderFiles) {
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
			long epubTotal = 0L;
			if (compressedFiles.size() > 0) {
				Iterator iterator = compressedFiles.iterator();
				long total = 0L;
				int count = 0;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (!file.exists()) {
							iterator.remove();
							continue;
						}
						count++;
					}
					// Sizes come from the cached DocumentEntry for USB entries and from the local
					// file otherwise.
					DocumentEntry de = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
					total += de != null ? de.size() : file.length();
				}
				if (!checkExists || count > 0) {
					if (!imageMode) {
						displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.compressed) + "(" + compressedFiles.size() + ")", AppUtils.formatFileSize(total), 11));
					}
					if (expandCompressed || imageMode) {
						for (File file : (ArrayList<File>) compressedFiles) {
							// Archive rows come from whichever map has entries. From
							// compressedResults (a name walk), the key row is added outside
							// imageMode, and its members follow when state is 2 or -1, or always
							// in imageMode. Otherwise from imageResults (a content count), members
							// follow when state is 2. Otherwise only the highlighted name is
							// shown. Each file is matched to its keys by scanning the whole map.
							if (compressedResults.size() > 0) {
								for (FileEntry key : (Set<FileEntry>) compressedResults.keySet()) {
									if (file.equals(key.get())) {
										if (!imageMode) {
											displayList.add(key);
										}
										if (((FileEntry.ObjectEntry) key).state != 2 && ((FileEntry.ObjectEntry) key).state != -1 && !imageMode) {
											continue;
										}
										displayList.addAll((Collection) compressedResults.get(key));
									}
								}
								continue;
							}
							if (imageResults.size() > 0) {
								for (FileEntry key : (Set<FileEntry>) imageResults.keySet()) {
									if (file.equals(key.get())) {
										displayList.add(key);
										if (((FileEntry.ObjectEntry) key).state == 2) {
											displayList.addAll((Collection) imageResults.get(key));
										}
									}
								}
								continue;
							}
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
			// When textResults has entries, only files with a key there get rows: the key, plus
			// its match rows when state is 2.
			if (textFiles.size() > 0 && !imageMode) {
				Iterator iterator = textFiles.iterator();
				long total = 0L;
				int count = 0;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (!file.exists()) {
							iterator.remove();
							continue;
						}
						count++;
					}
					DocumentEntry de = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
					total += de != null ? de.size() : file.length();
				}
				if (!checkExists || count > 0) {
					displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.texts) + "(" + textFiles.size() + ")", AppUtils.formatFileSize(total), 12));
					if (expandTexts) {
						for (File file : (ArrayList<File>) textFiles) {
							if (textResults.size() > 0) {
								for (FileEntry key : (Set<FileEntry>) textResults.keySet()) {
									if (file.equals(key.get())) {
										displayList.add(key);
										if (((FileEntry.ObjectEntry) key).state == 2) {
											displayList.addAll((Collection) textResults.get(key));
										}
									}
								}
								continue;
							}
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
			// Images have no result map, so each image shows as one name row.
			if (imageFiles.size() > 0) {
				Iterator iterator = imageFiles.iterator();
				long total = 0L;
				int count = 0;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (!file.exists()) {
							iterator.remove();
							continue;
						}
						count++;
					}
					DocumentEntry de = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
					total += de != null ? de.size() : file.length();
				}
				if (!checkExists || count > 0) {
					if (!imageMode) {
						displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.images) + "(" + imageFiles.size() + ")", AppUtils.formatFileSize(total), 13));
					}
					if (expandImages || imageMode) {
						for (File file : (ArrayList<File>) imageFiles) {
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
			if (pdfFiles.size() > 0 && !imageMode) {
				Iterator iterator = pdfFiles.iterator();
				long total = 0L;
				int count = 0;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (!file.exists()) {
							iterator.remove();
							continue;
						}
						count++;
					}
					DocumentEntry de = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
					total += de != null ? de.size() : file.length();
				}
				if (!checkExists || count > 0) {
					displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.pdfs) + "(" + pdfFiles.size() + ")", AppUtils.formatFileSize(total), 15));
					if (expandPdfs) {
						for (File file : (ArrayList<File>) pdfFiles) {
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
			if (epubFiles.size() > 0 && !imageMode) {
				Iterator iterator = epubFiles.iterator();
				int count = 0;
				while (iterator.hasNext()) {
					File file = (File) iterator.next();
					if (checkExists) {
						if (!file.exists()) {
							iterator.remove();
							continue;
						}
						count++;
					}
					DocumentEntry de = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
					epubTotal += de != null ? de.size() : file.length();
				}
				if (!checkExists || count > 0) {
					displayList.add(new FileEntry.HeaderEntry(activity.getString(ResourceIds.epubs) + "(" + epubFiles.size() + ")", AppUtils.formatFileSize(epubTotal), 14));
					if (expandEpubs) {
						for (File file : (ArrayList<File>) epubFiles) {
							if (epubResults.size() > 0) {
								for (FileEntry key : (Set<FileEntry>) epubResults.keySet()) {
									if (file.equals(key.get())) {
										displayList.add(key);
										if (((FileEntry.ObjectEntry) key).state == 2) {
											displayList.addAll((Collection) epubResults.get(key));
										}
									}
								}
								continue;
							}
							if (lowerQuery != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().toLowerCase().indexOf(lowerQuery))));
							} else if (this.query != null) {
								displayList.add(new FileEntry.ObjectEntry(file, highlightMatch(file.getName(), this.query, file.getName().indexOf(this.query))));
							} else {
								displayList.add(new FileEntry.ObjectEntry(file, file.getName()));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// The error toast is posted through runOnUiThread, which works from any calling
			// thread; displayList keeps the rows built so far.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SearchFragment.this.activity, ResourceIds.error2, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	// Offers to delete a whole category. The live list goes to DeleteConfirmDialog, and {0} in
	// delete5 is replaced by the category label.
	void showDeleteDialog(MainActivity par, List list, String key) {
		MessageDialog form = new DeleteConfirmDialog(this, par, par.getString(ResourceIds.delete4), par.getString(ResourceIds.delete5).replace("{0}", key), list, par);
		form.animateDescription();
		form.resizeDialog();
    }

	// Sets fresh click handlers on every bind, capturing the row's position and entry. A long
	// press goes to onResultLongClick and a tap to processData.
	private void bindResultClicks(SearchViewHolder holder, final int position, final FileEntry entry) {
		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return SearchFragment.this.onResultLongClick(position, entry);
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchFragment.this.processData(entry);
			}
		});
	}

	// Handles a tap. While a search runs, which the pause label shows, it only shows the
	// aftersearch toast. A type-0 row with state 2 or 1 flips between those two states, and a
	// header of type 11 to 16 flips its category flag; then setVisible rebuilds the rows and pause
	// redraws them. Types 1 to 10 do nothing. Rows of type 100 or 101, and type-0 rows with state
	// 0 or below, are opened.
	private void processData(FileEntry item) {
		if (searchButton.getText().toString().equals(activity.getString(ResourceIds.pause))) {
			Toast.makeText(activity, ResourceIds.aftersearch, Toast.LENGTH_SHORT).show();
			return;
		}
		// Example: an archive key with state -1 (name matched and members hit) is opened as a file
		// rather than collapsed.
		if (item.getType() != 100 && item.getType() != 101 && (item.getType() != 0 || ((FileEntry.ObjectEntry) item).state > 0)) {
			if (item.getType() == 0) {
				FileEntry.ObjectEntry objectEntry = (FileEntry.ObjectEntry) item;
				if (objectEntry.state == 2) {
					objectEntry.state = 1;
				} else if (objectEntry.state == 1) {
					objectEntry.state = 2;
				} else {
					return;
				}
			} else {
				if (item.getType() <= 10) {
					return;
				}
				if (item.getType() == 11) {
					expandCompressed = !expandCompressed;
				} else if (item.getType() == 12) {
					expandTexts = !expandTexts;
				} else if (item.getType() == 13) {
					expandImages = !expandImages;
				} else if (item.getType() == 14) {
					expandEpubs = !expandEpubs;
				} else if (item.getType() == 15) {
					expandPdfs = !expandPdfs;
				} else if (item.getType() == 16) {
					expandOthers = !expandOthers;
				}
			}
			AppUtils.runAsyncTask(new Runnable() {
				@Override
				public void run() {
					SearchFragment.this.setVisible(false);
				}
			}, new Runnable() {
				@Override
				public void run() {
					SearchFragment.this.pause();
				}
			}, activity);
			return;
		}
		File file = item.get();
		// USB entries resolve from archiveCache; other paths go through PathUtil.toCloudFile.
		CloudFile cloudFile = (DocumentEntry) archiveCache.get(file.getAbsolutePath());
		if (cloudFile == null) {
			cloudFile = PathUtil.toCloudFile(activity, file.getAbsolutePath(), false);
		}
		// Some cloud types need reauthorisation before opening, and these dialogs end the tap. The
		// first two pass a callback that clears results through stop().
		if (cloudFile.type() == DavConstants.FLAG_BIT16384) {
			OneDriveAuth.showReauthDialog(activity, cloudFile.getAbsolutePath(), new Runnable() {
				@Override
				public void run() {
					SearchFragment.this.stop();
				}
			}, DavConstants.FLAG_BIT16384);
			return;
		}
		if ((cloudFile.type() & DavConstants.FLAG_BIT1024_B) != 0) {
			String[] account = DropboxSession.findSavedRecord(cloudFile.getAbsolutePath().split(DavConstants.SEPARATOR_RS));
			if (account != null && !DropboxSession.isSupported(account[1])) {
				DropboxSession.requestReauth(activity, cloudFile.getAbsolutePath(), new Runnable() {
					@Override
					public void run() {
						SearchFragment.this.stop();
					}
				});
				return;
			}
		} else if ((cloudFile.type() & DavConstants.FLAG_FOLDER) != 0
				&& ((cloudFile.type() & DavConstants.FLAG_BIT134M) != 0 || (cloudFile.type() & DavConstants.FLAG_BIT268M) != 0)
				&& OneDriveAuth.matchesStoredAccount(cloudFile.getAbsolutePath())) {
			OneDriveAuth.showReauthDialog(activity, cloudFile.getAbsolutePath(), null, cloudFile.type());
			return;
		}
		openResult(cloudFile, item, file);
	}

	// Opens a resolved entry. A path with no local file is handled only for cloud types above
	// FLAG_BIT16_B. USB types open directly. Images are downloaded and opened at their saved
	// position when fileFlags2 has 0x400. Other files go through handleFileAction, which runs
	// openAfter. Any other missing path shows nofile2. Local files open through openEntry, and
	// local folders switch the pager to page 0 after 200 ms with pendingFile set.
	private void openResult(CloudFile cloudFile, FileEntry item, final File file) {
		if (!file.exists()) {
			if (cloudFile.type() > DavConstants.FLAG_BIT16_B) {
				if (BookContent.isUsbType(cloudFile)) {
					openEntry(item, file);
					return;
				}
				Runnable openAfter = new Runnable() {
					@Override
					public void run() {
						SearchFragment.this.activity.openFile(file, null, false, false);
					}
				};
				boolean withPosition;
				if (AppUtils.isImageExtension(AppUtils.getFileExtension(file.getName()))) {
					Integer position = BackupUtils.findSavedPosition(file.getAbsolutePath(), false);
					if ((MainActivity.fileFlags2 & 0x400) != 0) {
						int[] result = new int[1];
						PathUtil.downloadAndOpen(activity, cloudFile, position, file.getParentFile(), result, openAfter);
						return;
					}
					withPosition = true;
				} else {
					withPosition = false;
				}
				FilesystemFragmentV21.handleFileAction(activity, cloudFile, file, false, withPosition, false, openAfter);
			} else {
				Toast.makeText(activity, ResourceIds.nofile2, Toast.LENGTH_SHORT).show();
			}
		} else if (file.isFile()) {
			openEntry(item, file);
		} else if (file.isDirectory() && MainActivity.pager != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MainActivity.pendingFile = file;
					MainActivity.pager.setCurrentItem(0);
				}
			}, 200L);
		}
	}

	// Type 100 rows open at the location stored in their key. Type 101 keys are split on tabs into
	// index and name, the form searchDirectory builds for archive members. A category-2 member
	// opens by its name; any other opens by a tab, the index and ":0". Every other row opens as a
	// plain file.
	private void openEntry(FileEntry item, File file) {
		if (item.getType() == 100) {
			activity.openWithType(file, item.getKey(), false, false, MainActivity.fileType(file.getName()), 2, false);
		} else if (item.getType() == 101) {
			String[] parts = item.getKey().split("\t");
			if (2 == MainActivity.fileType(parts[1])) {
				activity.openWithType(file, parts[1] + TextPageView.recordSeparator + ",0,0", false, false, 4, 2, false);
			} else {
				activity.openWithType(file, "\t" + parts[0] + ":0", false, false, 4, 1, false);
			}
		} else {
			activity.openFile(file, null, false, false);
		}
	}

    // Shows where the file lives in the file list on pager page 0. Cloud types above FLAG_BIT16_B
    // call showOptions on a background thread with the folder itself or the file's parent; local
    // paths call setCurrentDir. For a file, namedBookmark is set first, to getValue2() or to the
    // file name.
    private void openFolder(final CloudFile cloudFile, File file, final boolean isDirectory) {
        MainActivity.pager.setCurrentItem(0);
        if (cloudFile.type() > DavConstants.FLAG_BIT16_B) {
            AppUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    FileBrowserCallback browser;
                    CloudFile path;
                    if (isDirectory) {
                        browser = MainActivity.fileListFragment;
                        path = cloudFile;
                    } else {
                   		FilesystemFragmentV21.namedBookmark = cloudFile.getValue2();
                        browser = MainActivity.fileListFragment;
                        path = cloudFile.parent();
                    }
                    browser.showOptions(path, true, false, true);
                }
            }, this.activity);
        } else {
            FileBrowserCallback browser;
            File target;
            if (isDirectory) {
                browser = MainActivity.fileListFragment;
                target = file;
            } else {
           		FilesystemFragmentV21.namedBookmark = file.getName();
                browser = MainActivity.fileListFragment;
                target = file.getParentFile();
            }
            browser.setCurrentDir(target);
        }
    }

	// Handles a long press, refused with aftersearch while a search runs. A type-0 row opens a
	// menu with delete and move-to. Delete goes through sreenToRegex in mode 0, passing the cloud
	// path only for types above FLAG_BIT16_B; move-to calls openFolder. Headers 11 to 15 offer
	// deleting the whole category, and 16 only shows the delete12 guide. Returning false for other
	// rows leaves the long press unconsumed.
	private boolean onResultLongClick(final int position, FileEntry item) {
        if (searchButton.getText().toString().equals(activity.getString(ResourceIds.pause))) {
        	Toast.makeText(activity, ResourceIds.aftersearch, Toast.LENGTH_SHORT).show();
        	return true;
        }
    	if (item.getType() == 0) {
			AppUtils.vibrateShort(activity);
			final File file = item.get();
			final boolean isDirectory = file.isDirectory();
			final CloudFile cloudPath = PathUtil.toCloudFile(activity, file.getAbsolutePath(), isDirectory);
			String deleteLabel = activity.getString(isDirectory ? ResourceIds.delete_folder : ResourceIds.deletefile);
	    	new ListMenuDialog(activity, activity.getString(ResourceIds.selectact), new String[]{deleteLabel, activity.getString(ResourceIds.moveto)}, -1) {
	    		@Override
	    		public void onItemSelected() {
	    			int choice = selectedIndex;
	    			if (choice == 0) {
	    				if (cloudPath.type() > DavConstants.FLAG_BIT16_B) {
	    					SearchFragment.this.sreenToRegex(position, file, cloudPath, 0);
	    				} else {
	    					SearchFragment.this.sreenToRegex(position, file, null, 0);
	    				}
	    			} else if (choice == 1) {
						SearchFragment.this.openFolder(cloudPath, file, isDirectory);
					}
	    		}
	    	}.show();
	    	return true;
		}
    	if (item.getType() > 10 && item.getType() < 100) {
			AppUtils.vibrateShort(activity);
			if (item.getType() == 11) {
				showDeleteDialog(activity, compressedFiles, activity.getString(ResourceIds.compressed));
			} else if (item.getType() == 12) {
				showDeleteDialog(activity, textFiles, activity.getString(ResourceIds.texts));
			} else if (item.getType() == 13) {
				showDeleteDialog(activity, imageFiles, activity.getString(ResourceIds.images));
			} else if (item.getType() == 14) {
				showDeleteDialog(activity, epubFiles, activity.getString(ResourceIds.novels));
			} else if (item.getType() == 15) {
				showDeleteDialog(activity, pdfFiles, activity.getString(ResourceIds.pdfs));
			} else if (item.getType() == 16) {
				new MessageDialog(activity, activity.getString(ResourceIds.guide), activity.getString(ResourceIds.delete12), false, false).resizeDialog();
			}
			return true;
		}
		return false;
	}

    // Routes a file action by mode. Files in the storage list first get a write-permission check,
    // which calls back through UriPickCallback with the same mode, file and position. Otherwise
    // mode 0 shows the delete confirmation for the cloud item or the local file, and modes 2 and 3
    // show the move dialog. Other modes do nothing. Within this class it is called only with mode
    // 0.
    private void sreenToRegex(int position, File file, CloudFile item, int mode) {
        if (UsbStorageHelper.isInStorageList(file)) {
            UsbStorageHelper.checkWritePermission(file, activity, mode, new UriPickCallback(this, mode, file, position));
            return;
        }
        if (mode == 0) {
        	if (item != null) {
        		FileActions.showDeleteConfirm(Collections.singletonList(item), activity, null);
        	} else {
        		FileActions.showDeleteFilesDialog(Collections.singletonList(file), activity, false, null);
        	}
        } else if (mode == 3 || mode == 2) {
        	StorageFile localFile = new StorageFile(file);
        	FileActions.showMoveDialog(Collections.singletonList(position), Collections.singletonList(localFile), mode, activity);
        }
    }

	// View references for one row. The grid adapter leaves space, expandIcon, icon3, group,
	// fullPath and extraIcon null, so only list binding may use them.
	class SearchViewHolder extends RecyclerView.ViewHolder {
		View space;
		ImageView expandIcon;
		TextView fullPath;
		TextView label;
		TextView info;
		View group;
		TextView label2;
		ImageView icon;
		ImageView icon2;
		ImageView icon3;
		ImageView extraIcon;

	  	public SearchViewHolder(View v, View space, ImageView expandIcon, TextView label, TextView info, ImageView icon, ImageView icon2, ImageView icon3, View group, TextView label2, TextView fullPath, ImageView extraIcon) {
	  		super(v);
	  		this.space = space;
	  		this.expandIcon = expandIcon;
	  		this.fullPath = fullPath;
	  		this.label = label;
	  		this.info = info;
	  		this.group = group;
	  		this.label2 = label2;
	  		this.icon = icon;
	  		this.icon2 = icon2;
	  		this.icon3 = icon3;
	  		this.extraIcon = extraIcon;
	  	}
	}

	// Grid-mode renderer over displayList, with square cells sized in the constructor and
	// thumbnails loaded on the fragment's executor.
	public class FileRowAdapter extends RecyclerView.Adapter {
		/**
		 * Formats dates as two-digit year, month and day separated by dots.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
		final SearchFragment fragment = SearchFragment.this;
        float textSize = SearchFragment.this.getResources().getDimension(DimenIds.maru_medium_text_size);
		int cellWidth;
	 	int cellHeight;

		@Override
		public int getItemCount() {
			return SearchFragment.this.displayList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			bindFileRow((SearchViewHolder) holder, pos);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			releaseRow((SearchViewHolder) holder);
		}

	 	/**
	 	 * Queues nothing while either cell side is 0.
	 	 */
	 	void loadThumbnail(ImageView thumbnail, File file, int threadId, int index, int cate, TextView sizeView) {
	 		if (cellWidth != 0 && cellHeight != 0) {
	 			SearchFragment.this.executor.execute(new SearchThumbnailTask(this, thumbnail, index, file, cate, threadId, sizeView));
	 		}
	 	}

		/**
		 * Binds one grid row. It tags the row with its position for add() and shows the parent
		 * path for category 1, the full path otherwise. The second line shows index and size or
		 * date and size. Read-state colours apply to category 1 only. A placeholder thumbnail is
		 * set first, then the real one is queued.
		 */
		public void bindFileRow(SearchViewHolder holder, int pos) {
	 		if (pos >= SearchFragment.this.displayList.size()) return;
			FileEntry en = (FileEntry) SearchFragment.this.displayList.get(pos);
			BackupUtils.applyEllipsize(holder.info, true);
			BackupUtils.applyEllipsize(holder.label, false);
			holder.itemView.setTag(Integer.valueOf(pos));
			File m = en.get();
	 		int cate = MainActivity.fileType(m.getName());
			int readStat = ReadCache.getReadState(m.getAbsolutePath(), m.isFile());
	 		holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
	 		holder.icon.setVisibility(View.VISIBLE);
	 		holder.icon2.setVisibility(View.GONE);
	 		holder.label.setTextColor(0xFFFFFFFF);
	 		holder.info.setVisibility(View.VISIBLE);
	 		MainActivity par = SearchFragment.this.activity;
	 		String storLabel;
			if (cate == 1) {
				storLabel = PathUtil.getDisplayPath(par, m.getParent());
				if (storLabel == null) storLabel = m.getParent();
			} else {
				storLabel = PathUtil.getDisplayPath(par, m.getAbsolutePath());
				if (storLabel == null) storLabel = m.getAbsolutePath();
			}
			holder.info.setText(storLabel);
			holder.label.setText(en.getTitle());
	 		holder.label2.setVisibility(View.VISIBLE);
	 		int sortNo = 0;
	 		// For type 101 in category 4, the key's tab fields give index and size, and the
	 		// ordinal is shown one-based, so index 0 reads as the first. A malformed key leaves
	 		// label2 unchanged.
	 		if (en.getType() == 101 && cate == 4) {
	 			try {
	 				String[] record = en.getKey().split("\t");
					sortNo = Integer.parseInt(record[0]);
					holder.label2.setText(AppUtils.getOrdinalLabel(SearchFragment.this.activity, sortNo + 1) + " " + AppUtils.formatFileSize(Long.parseLong(record[2])));
				} catch (Exception ex) {
				}
	 		} else {
	 			holder.label2.setText(SearchFragment.this.activity.getString(ResourceIds.moddate) + ":" + dateFormat.format(new Date(m.lastModified())) + " " + SearchFragment.this.activity.getString(ResourceIds.showsize) + ":" + AppUtils.formatFileSize(m.length()));
	 		}
			if (cate == 1) {
				ReadCache.setRowBackground(holder.itemView, readStat);
				ReadCache.setTextColorFor(holder.label, readStat);
				ReadCache.applyMutedTextColor(holder.label2, readStat, -1);
				ReadCache.applyMutedTextColor(holder.info, readStat, -1);
				ReadCache.setFileIcon(SearchFragment.this.activity, holder.icon2, m.getName(), readStat);
			} else {
				ReadCache.setRowBackground(holder.itemView, 0);
			    ReadCache.setTextColorFor(holder.label, 0);
			    ReadCache.applyMutedTextColor(holder.label2, 0, -1);
			    ReadCache.applyMutedTextColor(holder.info, 0, -1);
				ReadCache.setFileIcon(SearchFragment.this.activity, holder.icon2, m.getName(), 0);
			}
			ReadCache.setThumbnail(holder.icon, cate, readStat, 255, SearchFragment.this.activity);
	 		// The icon tag records the position and the name, separated by a tab.
	 		holder.icon.setTag(pos + "\t" + m.getName());
			// sortNo is passed as the threadId argument.
			this.loadThumbnail(holder.icon, m, sortNo, pos, cate, holder.label2);
	 		SearchFragment.this.bindResultClicks(holder, pos, en);
	 	}

	 	@Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int arg) {
	 	    // Grid rows use the holder fields differently: the fullpath view serves as info and
	 	    // the chk image as icon2. The icon and chk are sized to the cell, and the row to
	 	    // cellHeight.
	 	    final View v = SearchFragment.this.inflater.inflate(LayoutIds.file_row_se2, parent, false);
	 	    TextView flipView = (TextView) v.findViewById(ViewIds.fullpath);
	 	    TextView label2 = (TextView) v.findViewById(ViewIds.label);
            TextView label3 = (TextView) v.findViewById(ViewIds.label2);
	 	    ImageView fileIcon = (ImageView) v.findViewById(ViewIds.icon);
            ImageView chokbarImage = (ImageView) v.findViewById(ViewIds.chk);
            v.setFocusable(true);
            // Focus that lands on the icon is handed to the row, so key navigation selects whole
            // rows.
            fileIcon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    if (focused) {
                        v.requestFocus();
                    }
                }
            });
	 	    ViewGroup.LayoutParams grp = fileIcon.getLayoutParams();
            ViewGroup.LayoutParams grp2 = chokbarImage.getLayoutParams();
            grp2.width = grp.width = FileRowAdapter.this.cellWidth;
            grp2.height = grp.height = FileRowAdapter.this.cellHeight;
            fileIcon.setLayoutParams(grp);
            chokbarImage.setLayoutParams(grp2);
            ViewGroup.MarginLayoutParams grp3 = (RecyclerView.LayoutParams) v.getLayoutParams();
            grp3.height = FileRowAdapter.this.cellHeight;
            grp3.width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(grp3);
	 	    return new SearchViewHolder(v, null, null, label2, flipView, fileIcon, chokbarImage, null, null, label3, null, null);
	  	}

	 	/**
	 	 * Hands the bitmap of a recycled row's icon to BitmapDocument.releaseBitmap, with 70 for
	 	 * RGB_565, 60 for ARGB_8888 and 99 for any other config.
	 	 */
	 	public void releaseRow(SearchViewHolder v) {
	 		super.onViewRecycled(v);
	 		Drawable d = v.icon.getDrawable();
	 		if (d != null && d instanceof BitmapDrawable) {
	 			BitmapDrawable bd = (BitmapDrawable) d;
	 			Bitmap b = bd.getBitmap();
	 			if (b != null) {
	 				int quality;
	 				Bitmap.Config bcfg = b.getConfig();
	 				if (Bitmap.Config.RGB_565 == bcfg) {
	 					quality = 70;
	 				} else if (Bitmap.Config.ARGB_8888 == bcfg) {
	 					quality = 60;
	 				} else {
	 					quality = 99;
	 				}
	 				BitmapDocument.releaseBitmap(bd.getBitmap(), quality);
	 			}
	 		}
	 	}

		/**
		 * Cells divide the shorter screen side into as many whole columns of at least 90 dp as
		 * fit. Example: a 1080 by 1920 px screen at density 3 has a 360 dp short side, 360/90
		 * gives 4, so each cell is 1080/4 = 270 px.
		 */
		public FileRowAdapter() {
			Display display = SearchFragment.this.activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			float stat = SearchFragment.this.getResources().getDisplayMetrics().density;
			float targetDensity = Math.min(displayMetrics.widthPixels / stat, displayMetrics.heightPixels / stat);
			FileRowAdapter.this.cellHeight = FileRowAdapter.this.cellWidth = (int) (targetDensity * stat / (int) (targetDensity / 90.0F));
	    }
	}

	// List-mode renderer over displayList with three row shapes: category headers, file rows that
	// may expand, and match rows.
	public class IconRowAdapter extends RecyclerView.Adapter {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd");
        /**
         * 10 dp in pixels. Headers use a fifth of it as left padding and plain match rows all of
         * it.
         */
        int paddingPx = AppUtils.dpToPx(SearchFragment.this.activity, 10.0F);
		/**
		 * Arrow bitmaps decoded once per adapter: plain ones for headers and coloured ones per
		 * read state for file rows.
		 */
		Bitmap collapsedBitmap, collapsedBlueBitmap, collapsedRedBitmap, collapsedGreenBitmap, collapsedWhiteBitmap;
		Bitmap expandBitmap, expandBlueBitmap, expandRedBitmap, expandGreenBitmap, expandWhiteBitmap;

		@Override
		public int getItemCount() {
			return SearchFragment.this.displayList.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindRow((SearchViewHolder) holder, position);
		}

		public void bindRow(SearchViewHolder vh, int position) {
			if (position >= SearchFragment.this.displayList.size()) return;
			FileEntry entry = (FileEntry) SearchFragment.this.displayList.get(position);
			vh.itemView.setTag(Integer.valueOf(position));
			// Types 11 to 98 are headers. Each picks its icon by type and its arrow from the
			// matching expand flag; types not listed, such as 12, get the text icon. The key goes
			// into label and the title into info.
			if (entry.getType() > 10 && entry.getType() < 99) {
				if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
					vh.itemView.setBackgroundResource(DrawableIds.list_selector_withborder_white);
				} else {
					vh.itemView.setBackgroundResource(DrawableIds.list_selector_withborder);
				}
				vh.expandIcon.setVisibility(View.VISIBLE);
				vh.space.setVisibility(View.GONE);
				if (entry.getType() == 11) {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolderZip(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolderZip(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandCompressed) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				} else if (entry.getType() == 13) {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolderImage(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolderImage(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandImages) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				} else if (entry.getType() == 15) {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolderPdf(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolderPdf(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandPdfs) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				} else if (entry.getType() == 14) {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolderEpub(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolderPdf(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandEpubs) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				} else if (entry.getType() == 16) {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolders(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolders(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandOthers) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				} else {
					if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
						vh.icon.setImageBitmap(IconCache2.getBlackFolderTxt(SearchFragment.this.activity));
					} else {
						vh.icon.setImageBitmap(IconCache.getIconFolderTxt(SearchFragment.this.activity));
					}
					if (!SearchFragment.this.expandTexts) {
						vh.expandIcon.setImageBitmap(this.collapsedBitmap);
					} else {
						vh.expandIcon.setImageBitmap(this.expandBitmap);
					}
				}
				vh.label.setVisibility(View.VISIBLE);
				if ((MainActivity.themeFlags & 0xff00) == 0x0100) {
					vh.label.setTextColor(0xFF4D4D4D);
					vh.info.setTextColor(0xFF4D4D4D);
				} else {
					vh.label.setTextColor(0xFFC0C0C0);
					vh.info.setTextColor(0xFFC0C0C0);
				}
				vh.label.setText(entry.getKey());
				vh.info.setVisibility(View.VISIBLE);
				vh.label.setPadding(paddingPx / 5, 0, 0, 0);
				vh.info.setText(entry.getTitle());
				vh.group.setVisibility(View.GONE);
				vh.label2.setVisibility(View.GONE);
				vh.fullPath.setVisibility(View.GONE);
				vh.icon.setVisibility(View.VISIBLE);
				vh.icon2.setVisibility(View.GONE);
				vh.icon3.setVisibility(View.GONE);
			} else {
				File file = entry.get();
				DocumentEntry de = (DocumentEntry) SearchFragment.this.archiveCache.get(file.getAbsolutePath());
				boolean folderMode = de != null ? de.isFolder() : !file.isFile();
				int readStat = ReadCache.getReadState(file.getAbsolutePath(), file.isFile());
				BackupUtils.applyEllipsize(vh.fullPath, true);
				BackupUtils.applyEllipsize(vh.label2, true);
				// File rows have type 10 or less. Read state sets the background and the text
				// colours.
				if (entry.getType() <= 10) {
					ReadCache.setRowBackground(vh.itemView, readStat);
					vh.icon.setVisibility(View.GONE);
					vh.icon2.setVisibility(View.VISIBLE);
					vh.icon3.setVisibility(View.GONE);
					vh.info.setVisibility(View.VISIBLE);
					vh.label.setVisibility(View.GONE);
					vh.group.setVisibility(View.VISIBLE);
					vh.label2.setVisibility(View.VISIBLE);
					// Only a type-0 row with non-zero state shows an arrow and, from whichever map
					// holds it, its row count. Example: a key titled a.txt with 3 stored rows
					// reads a.txt(3).
					if (entry.getType() == 0 && ((FileEntry.ObjectEntry) entry).state != 0) {
						vh.expandIcon.setVisibility(View.VISIBLE);
						vh.space.setVisibility(View.INVISIBLE);
						if (((FileEntry.ObjectEntry) entry).state == 2) {
							setExpandedIcon(vh.expandIcon, readStat);
						} else {
							setCollapsedIcon(vh.expandIcon, readStat);
						}
						if (SearchFragment.this.textResults.containsKey(entry)) {
							vh.label2.setText(entry.getTitle() + "(" + ((List) SearchFragment.this.textResults.get(entry)).size() + ")");
						} else if (SearchFragment.this.imageResults.containsKey(entry)) {
							vh.label2.setText(entry.getTitle() + "(" + ((List) SearchFragment.this.imageResults.get(entry)).size() + ")");
						} else if (SearchFragment.this.compressedResults.containsKey(entry)) {
							vh.label2.setText(entry.getTitle() + "(" + ((List) SearchFragment.this.compressedResults.get(entry)).size() + ")");
						} else if (SearchFragment.this.epubResults.containsKey(entry)) {
							vh.label2.setText(entry.getTitle() + "(" + ((List) SearchFragment.this.epubResults.get(entry)).size() + ")");
						} else {
							vh.label2.setText(entry.getTitle());
						}
					} else {
						vh.expandIcon.setVisibility(View.INVISIBLE);
						vh.space.setVisibility(View.INVISIBLE);
						vh.label2.setText(entry.getTitle());
					}
					vh.fullPath.setVisibility(View.VISIBLE);
					String storLabel = PathUtil.getDisplayPath(SearchFragment.this.activity, file.getParent());
					if (storLabel == null) {
						vh.fullPath.setText(file.getParent());
					} else {
						vh.fullPath.setText(storLabel);
					}
					ReadCache.setTextColorFor(vh.label2, readStat);
					ReadCache.setTextColorFor(vh.fullPath, readStat);
					ReadCache.setTextColorFor(vh.info, readStat);

					// A file that is neither cached nor on disk shows "-" and the unknown icon.
					// Otherwise info shows the date when sortOrder is 4 or 5, the date orders in
					// start(), and the size for any other order.
					if (de == null && !file.exists()) {
						vh.info.setText("-");
						vh.icon2.setImageBitmap(IconCache.getIconUkn(SearchFragment.this.activity));
					} else {
						if (MainActivity.sortOrder != 4 && MainActivity.sortOrder != 5) {
							vh.info.setText(AppUtils.formatFileSize(de != null ? de.size() : file.length()));
						} else {
							vh.info.setText(this.dateFormat.format(de != null ? new Date(de.getLastModified()) : new Date(file.lastModified())));
						}
						if (!folderMode) {
							ReadCache.setFileIcon(SearchFragment.this.activity, vh.icon2, file.getName(), readStat);
						} else {
							ReadCache.setStatusIcon(SearchFragment.this.activity, vh.icon2, vh.label, readStat);
						}
					}
				} else {
					// Match rows have type 99 and up. Type 101 rows show a translucent member icon
					// (alpha 191 of 255) and grey text. Others are indented by paddingPx and get
					// white text.
					vh.icon.setVisibility(View.INVISIBLE);
					if (entry.getType() == 101) {
						vh.icon3.setVisibility(View.VISIBLE);
						ReadCache.setFileIcon(SearchFragment.this.activity, vh.icon3, entry.getKey().split("\t")[1], 0);
						vh.icon3.setImageAlpha(191);
						vh.info.setVisibility(View.INVISIBLE);
						vh.label.setTextColor(0xFFC0C0C0);
						vh.label.setPadding(0, 0, 0, 0);
					} else {
						vh.icon3.setVisibility(View.GONE);
						vh.info.setVisibility(View.GONE);
						vh.label.setTextColor(0xFFFFFFFF);
						vh.label.setPadding(paddingPx, 0, 0, 0);
					}
					vh.expandIcon.setVisibility(View.INVISIBLE);
					vh.space.setVisibility(View.GONE);
					vh.icon2.setVisibility(View.GONE);
					vh.label.setVisibility(View.VISIBLE);
					vh.group.setVisibility(View.GONE);
					vh.label.setText(entry.getTitle());
					vh.label2.setVisibility(View.GONE);
					vh.fullPath.setVisibility(View.GONE);
					vh.itemView.setBackgroundResource(DrawableIds.list_selector_withborder);
				}
			}
			SearchFragment.this.bindResultClicks(vh, position, entry);
		}

		@Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int arg) {
	 	    // Views map onto holder fields under other names: space1 becomes expandIcon, space2
	 	    // space, label label, size info, icon3 icon3, grp group, label2 label2 and fullpath
	 	    // fullPath.
	 	    View v = SearchFragment.this.inflater.inflate(LayoutIds.file_row_se, parent, false);
	 	    ImageView icon3 = (ImageView) v.findViewById(ViewIds.space1);
            View spaceImage = v.findViewById(ViewIds.space2);
	 	    TextView label2 = (TextView) v.findViewById(ViewIds.label);
            TextView label3 = (TextView) v.findViewById(ViewIds.label2);
	 	    TextView label = (TextView) v.findViewById(ViewIds.size);
	 	    ImageView icon = (ImageView) v.findViewById(ViewIds.icon);
	 	    ImageView icon2 = (ImageView) v.findViewById(ViewIds.icon2);
	 	    ImageView icon4 = (ImageView) v.findViewById(ViewIds.icon3);
            View bb = v.findViewById(ViewIds.grp);
            TextView flipView = (TextView) v.findViewById(ViewIds.fullpath);
			// A TextView runs a marquee only while selected, so this enables one wherever the
			// layout sets marquee ellipsizing.
			flipView.setSelected(true);
            v.setFocusable(true);
            return new SearchViewHolder(v, spaceImage, icon3, label2, label, icon, icon2, icon4, bb, label3, flipView, null);
	  	}

	 	/**
	 	 * Read state 1 gives red, 3 blue and 2 green; any other state gives white. setExpandedIcon
	 	 * uses the same mapping.
	 	 */
	 	void setCollapsedIcon(ImageView iv, int readStat) {
	 		if (readStat == 1) {
	 			iv.setImageBitmap(this.collapsedRedBitmap);
        	} else if (readStat == 3) {
            	iv.setImageBitmap(this.collapsedBlueBitmap);
	        } else if (readStat == 2) {
	        	iv.setImageBitmap(this.collapsedGreenBitmap);
	 		} else {
		    	iv.setImageBitmap(this.collapsedWhiteBitmap);
		    }
		}

	 	void setExpandedIcon(ImageView iv, int readStat) {
	 		if (readStat == 1) {
	 			iv.setImageBitmap(this.expandRedBitmap);
	        } else if (readStat == 3) {
                iv.setImageBitmap(this.expandBlueBitmap);
            } else if (readStat == 2) {
            	iv.setImageBitmap(this.expandGreenBitmap);
	        } else {
            	iv.setImageBitmap(this.expandWhiteBitmap);
            }
	  	}

		IconRowAdapter() {
			Resources res = SearchFragment.this.getResources();
			this.collapsedBitmap = BitmapFactory.decodeResource(res, DrawableIds.collaps2);
			this.collapsedBlueBitmap = BitmapFactory.decodeResource(res, DrawableIds.collaps2_blue);
			this.collapsedRedBitmap = BitmapFactory.decodeResource(res, DrawableIds.collaps2_red);
			this.collapsedGreenBitmap = BitmapFactory.decodeResource(res, DrawableIds.collaps2_green);
			this.collapsedWhiteBitmap = BitmapFactory.decodeResource(res, DrawableIds.collaps2_wh);
			this.expandBitmap = BitmapFactory.decodeResource(res, DrawableIds.expand2);
			this.expandBlueBitmap = BitmapFactory.decodeResource(res, DrawableIds.expand2_blue);
			this.expandRedBitmap = BitmapFactory.decodeResource(res, DrawableIds.expand2_red);
			this.expandGreenBitmap = BitmapFactory.decodeResource(res, DrawableIds.expand2_green);
			this.expandWhiteBitmap = BitmapFactory.decodeResource(res, DrawableIds.expand2_wh);
	    }
	}
}
