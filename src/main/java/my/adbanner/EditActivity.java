/*
 * Opens a window of laid-out text rows taken from the viewer that started it, lets the user edit
 * them as one string, and writes the whole file back with that window replaced by the edited text.
 * onCreate takes the row table, the charset source and the current position from the static
 * instance of the calling viewer activity, builds the editor text from rows fromLine to toLine,
 * and then starts setting modified on every change. saveClose and onBackPressed both lead to
 * confirmAndSave, which runs writeText off the UI thread behind a waiting dialog and reports the
 * result on the UI thread. writeText relies on fromLine, toLine and lineTable being the same as
 * when onCreate built the text.
 */
package my.adbanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import app.jaltetia.StorageFile;
import encoding.CharsetNames;
import encoding.HeaderSniffer;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

public class EditActivity extends Activity {

	/**
	 * Row table shared with the viewer; getLineNumber gives the source line a row belongs to, so
	 * neighbouring rows with the same number are joined without a newline both when building the
	 * editor text and when saving.
	 */
	TextLines lineTable;
	EditText editText;
	
	ViewGroup adBox;
	
	/**
	 * First and last row, both inclusive, of the window shown in the editor; both are only set
	 * when the table has rows.
	 */
	int fromLine;
	int toLine;
	  
	/**
	 * Row the viewer was showing, used as the anchor of the edit window.
	 */
	int centerLine;
	int linesPerPage;
	
	String sourceClass;
	/**
	 * Supplies the charset and the header bytes written before the text when saving.
	 */
	ReadableSource encoding;
	File file;
	/**
	 * Set by the text watcher; while true, back asks before discarding.
	 */
	boolean modified;
	AdBanner adHelper;
	
	View decorView;
	
	/**
	 * The background write only starts once the waiting dialog is shown, and the dialog is
	 * dismissed in finally, so it closes even if writeText throws; success sets RESULT_OK and
	 * finishes, while failure leaves the editor open under a message dialog.
	 */
	private void confirmAndSave() {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface dialog) {
				AppUtils.runInBackground(new Runnable() {
					public void run() {
						final boolean saved;
						try {
							saved = writeText();
						} finally {
							AppUtils.dismissQuietly(dialog);
						}
						EditActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (saved) {
									Toast.makeText(EditActivity.this, ResourceIds.editcomplete3, Toast.LENGTH_SHORT).show();
									setResult(RESULT_OK);
									finish();
								} else {
									new MessageDialog(EditActivity.this, getString(ResourceIds.edittext), getString(ResourceIds.editcomplete4), false, false).resizeDialog();
								}
							}
						});
					}
				}, EditActivity.this);
			}
		});
	}
	
	/**
	 * Writes to a temporary file next to the target, then deletes the original and renames the
	 * temporary file onto it; returns true only when both the write and the rename succeed.
	 */
	private boolean writeText() {
		
		String textToWrite = editText.getText().toString();
		// The temporary name is a dot, the current time in milliseconds, an underscore and the
		// target name, e.g. notes.txt becomes .12345_notes.txt, in the same directory so the
		// rename stays in one directory.
		File checkFile = new File(file.getParentFile(), "." + System.currentTimeMillis() + "_" + file.getName());
		
		Writer w = null;
		StorageFile targetDF = null;
		
		try {
			
			OutputStream out;	
			// Paths that UsbStorageHelper reports as external go through StorageFile; if that
			// wrapper cannot be made, nothing is written and the save fails.
			if (UsbStorageHelper.isExternalPath(file.getAbsolutePath())) {
				targetDF = StorageFile.fromFile(checkFile, this);
				if (targetDF == null) return false;
				out = targetDF.openOutputStream2();
			} else {
				targetDF = null;
				out = new FileOutputStream(checkFile);
			}
			
			// With no rows, the editor text becomes the whole file, written after the default BOM
			// in the default charset.
			if (lineTable.getCount() == 0) //empty file
			{
				byte[] bom = HeaderSniffer.defaultBom();
				out.write(bom);
				out.flush();
				
				w = new OutputStreamWriter(out, CharsetNames.DEFAULT_CHARSET);
				w.write(textToWrite);
			} else {
			
				// When getProgressTotal is 1 no header bytes are written and the source charset is
				// used as is; otherwise the stored raw bytes are written first, and if either they
				// or the charset are missing the default BOM and charset are used instead.
				if (encoding.getProgressTotal() == 1) {
					w = new OutputStreamWriter(out, encoding.getCharset());
				} else {		
					String fileEncoding = encoding.getCharset();
					byte[] bom = encoding.getRawData();
					if (fileEncoding == null || bom == null) {
						bom = HeaderSniffer.defaultBom();
						out.write(bom);
						out.flush();
						
						fileEncoding = CharsetNames.DEFAULT_CHARSET;
					} else {
						out.write(bom);
						out.flush();
					}
					w = new OutputStreamWriter(out, fileEncoding);
				}
				
				int prevLineNo = 0;
				
				// the edited range fromLine..toLine is replaced by the text of the editor
				for (int i = 0, n = lineTable.getCount(); i < n; ) {
					
					// Rows before the window are copied; on reaching fromLine the editor text is
					// written and i jumps to toLine + 1, with prevLineNo set to the source line of
					// toLine; e.g. window 20..40, and row 41 continuing the same source line as
					// row 40 is appended with no newline.
					int lineIndex = lineTable.getLineNumber(i);
					if ((i >= fromLine) && (i <= toLine)) {
						if (i == fromLine) {
							// A newline goes before the edited text only when fromLine begins a
							// different source line than the last row written.
							if (lineIndex != prevLineNo) w.write('\n');
							w.write(textToWrite);
							prevLineNo = lineTable.getLineNumber(toLine);
							i = toLine + 1;
						} else continue;
					} else {
						// Rows of one source line are concatenated; the first row of a new source
						// line gets a newline in front.
						if (lineIndex == prevLineNo) {
							w.write(lineTable.getPage(i));
						} else {
							w.write('\n');
							w.write(lineTable.getPage(i));
							prevLineNo = lineIndex;
						}
						i++;
					}
				}
			}
			
			w.flush();
			w.close();
		} catch(Throwable e) {
			if (w != null) {
				try {
					w.close();
				} catch(Exception e2) {}
			}
			// The temporary file is removed through the same route it was created by, leaving the
			// original untouched.
			if (targetDF != null) targetDF.delete(); else checkFile.delete();
			return false;
		}
		// The original is deleted first so the temporary file can take its name.
		try {
			if (targetDF != null) {
				StorageFile originalFile = StorageFile.fromFile(file, this);
				originalFile.delete();
				if (!targetDF.renameFile(file.getName())) return false;
			} else {
				file.delete();
				if (!checkFile.renameTo(file)) return false;
			}
			return true;
		} catch(Throwable e) {
			return false;
		}
	
	}
	
	public void goHelp(View v)
	{
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/edit-help"));
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(myIntent);
	}
	
	/**
	 * With unsaved changes, confirming saves through saveClose and the neutral button discards and
	 * finishes; closing the dialog any other way keeps the editor open.
	 */
	public void onBackPressed()
	{
		if (modified)
		{
			new MessageDialog(this, getString(ResourceIds.edittext), getString(ResourceIds.editcomplete2), 
			getString(ResourceIds.editcomplete), getString(ResourceIds.igonore))
			{

				@Override
				public void onDismissed() 
				{
					if (neutralClicked) EditActivity.this.finish();
				}
		
				@Override
				public void onConfirmed() 
				{
					EditActivity.this.saveClose(null);
				}
			}.resizeDialog();
		} else super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		AppUtils.applyEdgeToEdgeTheme(this, false);
		
		decorView = getWindow().getDecorView();
		
		if (MainActivity.fullscreenMode > 0) {
			getWindow().setFlags(1024, 1024);
			if (MainActivity.fullscreenMode == 2) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int vis) {
						// Whenever the system shows the navigation bar again, it is hidden again
						// in sticky immersive mode.
						if ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				});
			}
		}
		
		setContentView(LayoutIds.edittext);
		editText = (EditText) findViewById(ViewIds.editid);
		
		Intent resume = getIntent();
		// Extras: class chooses which viewer to read from, line and index place the cursor by row
		// and offset within that row, and file is the save target.
		sourceClass = resume.getStringExtra("class");
		int targetLine = resume.getIntExtra("line", 0);
		int targetIndex = resume.getIntExtra("index", 0);
		
		file = (File) resume.getSerializableExtra("file");
		TextView header = (TextView) findViewById(ViewIds.header1);
		TextView footer = (TextView) findViewById(ViewIds.footer1);
		header.setText(file.getName());
		
		if (TextPageView.sansTypeface != null)
		{
			editText.setTypeface(TextPageView.sansTypeface);
		} else editText.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		
		float textSize;
		int textColor;
		int bgColor;
		
		if ("TextRecycleViewActivity".equals(sourceClass)) {
			TextRecycleViewActivity txtv = TextRecycleViewActivity.instance;
			// Without a live viewer instance there is no row table to edit, so the activity closes
			// at once.
			if (txtv == null) { finish(); return; }
			lineTable = txtv.textPages;
			encoding = txtv.document;
			linesPerPage = txtv.rowsPerPage;
			centerLine = txtv.currentLine;
			textSize = txtv.paint.getTextSize();
			textColor = TextRecycleViewActivity.instance.paint.getColor();
			bgColor = TextRecycleViewActivity.instance.bgColor;
		} else {
			TextViewActivity txtv = TextViewActivity.instance;
			
			if (txtv == null) { finish(); return; }
			TextPageView pageView = txtv.pageView;
			if (pageView == null) { finish(); return; }

			lineTable = pageView.book2;
			encoding = pageView.book;
			linesPerPage = pageView.linesPerPage;
			centerLine = pageView.firstLine;
			textSize = pageView.textPaint.getTextSize();
			textColor = TextViewActivity.instance.pageView.textPaint.getColor();
			// The background colour is the hex text after a leading "#" or "hsv#"; parsing through
			// Long lets an eight-digit ARGB value above Integer.MAX_VALUE wrap into the negative
			// int that colours need.
			bgColor = (int) Long.parseLong(TextViewActivity.instance.pageView.colorSpec.startsWith("hsv#") ? TextViewActivity.instance.pageView.colorSpec.substring(4) : TextViewActivity.instance.pageView.colorSpec.substring(1), 16);
		}
		
		editText.setTextColor(textColor);
		editText.setBackgroundColor(bgColor);
		
		if (lineTable.getCount() > 0) {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(textSize, AppUtils.dpToSp(this, 16.0F)));
			// The window spans ten pages before the anchor and eleven from it, clamped to the
			// table; e.g. 30 rows per page, anchor 100 and 1000 rows give rows 0 to 429 and a
			// footer of pages 1 to 15.
			fromLine = Math.max(0, centerLine - linesPerPage * 10);
			toLine = Math.min(lineTable.getCount() - 1, centerLine + (linesPerPage * 11 - 1));
			
			int fromPage = fromLine / linesPerPage;
			int toPage = toLine / linesPerPage;
			footer.setText(getString(ResourceIds.editfromto).replace("{0}", String.valueOf(fromPage + 1)).replace("{1}", String.valueOf(toPage + 1)));
			
			// Rows are joined by the same newline rule writeText uses, so saving the unchanged
			// text reproduces the window.
			StringBuilder sb = new StringBuilder();
			int prevLineNo = lineTable.getLineNumber(fromLine);
			sb.append(lineTable.getPage(fromLine));
			
			int targetIndex2 = 0;
			
			for (int i = fromLine + 1; i <= toLine; i++) {
				int lineIndex = lineTable.getLineNumber(i);
				// The cursor offset is the text length so far, plus one for the newline added when
				// this row starts a new source line, plus index; the loop starts after fromLine,
				// so a target on fromLine leaves the offset at 0.
				if (i == targetLine) targetIndex2 = sb.length() + (lineIndex != prevLineNo ? 1 : 0) + targetIndex;
				if (lineIndex == prevLineNo) {
					sb.append(lineTable.getPage(i));
				} else {
					sb.append('\n');
					sb.append(lineTable.getPage(i));
					prevLineNo = lineIndex;
				}
			}
			editText.setText(sb, TextView.BufferType.EDITABLE);
			if (sb.length() > 0) {
				// The offset is clamped to the text length, and an offset of 0 becomes 1.
				int selIndex = Math.min(sb.length(), targetIndex2);
				if (selIndex == 0) selIndex++;
				editText.setSelection(selIndex);
			}
		} else {
			// An empty file gets the default size and a different footer; fromLine and toLine stay
			// 0.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.dpToSp(this, 16.0F));
			footer.setText(ResourceIds.editfromto2);
		}
		
		// Added after setText, so filling the editor does not itself mark the text as modified.
		editText.addTextChangedListener(new TextWatcher()
		{

			public void afterTextChanged(Editable s) 
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void onTextChanged(CharSequence s, int start,int before, int count) 
			{
				modified = true;
			}  
		});
		Button btn = (Button) findViewById(ViewIds.close);
		btn.setTextColor(AppUtils.getSecondaryTextColor());
		btn.setBackgroundResource(AppUtils.getMainButtonResource());
		adBox = (ViewGroup) findViewById(ViewIds.adbox);
		if (MainActivity.adMode == 1) adBox.setVisibility(View.VISIBLE);
	}
	
	
	
	public void onDestroy()
	{
		super.onDestroy();
		if (adHelper != null) {
			adHelper.cancelPending();
			adHelper = null;
		}
		
	}
	
	public void onResume()
	{
		super.onResume();
		
		try
		{
			// An orientation value of 4 is not requested directly but handed to
			// lockOrientationByRotation.
			if (MainActivity.orientation != 4) setRequestedOrientation(MainActivity.orientation);
			else AppUtils.lockOrientationByRotation(this);
			AppUtils.applyBrightnessValue(getWindow(), MainActivity.brightness);
			
			if (MainActivity.fullscreenMode == 2)
			{
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		} catch(Exception e)
		{
			// Failures while applying display settings are reported instead of ending the
			// activity.
			AppUtils.sendErrorReport(this, AppUtils.stackTraceToString(e), ResourceIds.errormail_title);
		}
	}
	
	/**
	 * The ad helper runs only while the window has focus; losing focus, e.g. to a dialog, cancels
	 * and drops it.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) { 
			startAd(); 	
		} else { 
			if (adHelper != null) {
				adHelper.cancelPending();
				adHelper = null;
			} 
		}
	}
	
	/**
	 * An empty file with empty editor text closes without writing; if a bookmark is stored under
	 * this file's path, a warning must be confirmed before the save starts.
	 */
	public void saveClose(View v)
	{
		if (lineTable.getCount() == 0 && (editText.getText().toString().length() == 0)) { finish(); return; } // nothing to save into an empty file
		if (getSharedPreferences("guelga-pref", MODE_PRIVATE).getString("bm-txt-" + file.getAbsolutePath(), null) != null)
		{
			new MessageDialog(this, getString(ResourceIds.edittext), getString(ResourceIds.bookmarkwarn),
			getString(ResourceIds.cont))
			{
				@Override
				public void onConfirmed() 
				{
					EditActivity.this.confirmAndSave();
				}
			}.resizeDialog();
		} else {
			confirmAndSave();
		}
	
	}
	
	
	/**
	 * Any previous helper is cancelled before a new one is made, and a new one is made only when
	 * adMode is 1.
	 */
	public void startAd() {
		if (adHelper != null) adHelper.cancelPending();
		if (MainActivity.adMode == 1) {
			adHelper = AdBanner.getInstanceForHeight(adBox, this); 
			adHelper.refreshAndRun();
		}
	}
}
