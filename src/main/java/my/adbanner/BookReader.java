/*
 * Reads an EPUB-style book from a zip archive through BookParser and serves one spine chapter at a
 * time, either as normalized text lines or as an image entry. init, step, gotoChapterIndex and
 * gotoChapterByTitle choose a chapter and call loadEntry, which parses XHTML with Jsoup, prunes
 * styled elements and extracts text, then sets mode, lineReader, entry and state. Callers then
 * pull text with readLine or a bitmap with render, and both set state to 2. Chapter 0 falls back
 * to the cover image, and render draws a title page with the authors when no image decodes. The
 * static loadCover decodes just the cover, for thumbnails.
 */
package my.adbanner;

import epubparser.BookParser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import app.jaltetia.DocumentEntry;
import app.jaltetia.DocumentStream;
import app.jaltetia.BookContent;
import app.resources.ResourceIds;

import mediatype.MimeTypes;

import org.apache.commons.compress.utils.IOUtils;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.zip.ZipFile;

import text.TextExtractor;

import epubmodel.Author;
import epubmodel.Book;
import epubmodel.BookEntry;
import epubmodel.ChapterList;
import epubmodel.TocNode;

public class BookReader implements ReadableSource {
    /**
     * Object replacement character U+FFFC; in extracted text it is followed by decimal digits that
     * name an image whose href is stored in imageRefs under that number.
     */
    static char REPLACEMENT_CHAR = "\ufffc".charAt(0);
    public static String REPLACEMENT_TEXT = "\ufffc";
    /**
     * Position in the spine, 0 being the first entry; chapter 0 gets the cover and title-page
     * fallbacks.
     */
    int chapterIndex;
    Context context;
    String title;
    /**
     * Set on a colour change and at construction, cleared when a text bitmap is drawn.
     */
    boolean dirty;
    final int defaultMode;
    String charset;
    BookEntry entry;
    /**
     * Integer image number to href, filled by TextExtractor.extract for the current XHTML chapter
     * and cleared before each parse.
     */
    final HashMap imageRefs;
    /**
     * Id to href pairs gathered from the chapter head by HtmlStyleUtils.collectStyles; loadFonts
     * turns each one into a Typeface.
     */
    final HashMap linkTargets;
    LineNumberReader lineReader;
    /**
     * Lines handed out by readLine since the last loadEntry.
     */
    int lineCount;
    /**
     * Shorter screen side minus 20 dp; lines wider than this are wrapped when drawn or scaled by
     * fitTextSize.
     */
    int maxLineWidth;
    final int modeA;
    final int modeB;
    /**
     * 0 nothing loaded, 1 image held in entry, 2 text held in lineReader; these match defaultMode,
     * modeA and modeB.
     */
    int mode;
    /**
     * Localized text written in place of image markers unless bit 32768 of textOptions keeps the
     * markers.
     */
    String placeholder;
    Reader reader;
    int screenHeight;
    int screenWidth;
    /**
     * 0 chapter must be loaded, 1 loaded and unread, 2 being read through readLine or render; init
     * skips reloading only in state 1.
     */
    int state;
    int strokeWidth;
    int subtitleSize;
    int titleSize;
    File file;
    ZipFile zipFile;
    Book book;
    Paint paint;
    BookParser parser;
    int textColor;
    String subtitle;



    /**
     * Moves chapterIndex one spine entry forward or back and zeroes state so that the next init
     * loads it. At either end it returns false and changes nothing, e.g. forward from index 9 of a
     * 10-entry spine.
     */
    private boolean step(boolean isForwardNavigation) {
        int chapID = chapterIndex;  
        if (isForwardNavigation && chapID + 1 < this.book.getSpine().size())  {
            chapID++;
        } else if (!isForwardNavigation && chapID > 0) {
            chapID--;
        } else {
            return false;
        }
        chapterIndex = chapID;
        state = 0;
        return true;
    }

    /**
     * Only a real change marks dirty, so repeated calls with the same colour leave it as it is.
     */
    public void setTextColor(int i) {
        if (textColor != i) {
            textColor = i;
            dirty = true;
        }
    }

/**
 * Serves a string as the chapter text. On chapter 0 it refuses and returns false, so callers such
 * as init fall back to the cover image instead.
 */
private   boolean loadText(String wrt) {
    if (chapterIndex == 0) return false;
        mode = modeB;  
        reader = new StringReader(wrt);
        lineReader = new LineNumberReader(reader);
        state = 1;
        return true;
    }
private   int appendImage(Spanned spanned, StringBuilder stringBuilder, int i) {
        StringBuilder digits = new StringBuilder();
        while (true) {
    int next = i + 1;
    // Reading past the end yields a space, which ends the digit run.
    char ch = next < spanned.length() ? spanned.charAt(next) : ' ';
            if (Character.isDigit(ch)) {
                digits.append(ch);
                i = next;
            } else {
                
            if (digits.length() == 0) {
                return i;
            } else {
                // More digits than an int can hold make parseInt throw NumberFormatException to
                // the caller.
                int number = Integer.parseInt(digits.toString());
                if (((String) imageRefs.get(Integer.valueOf(number))) == null) {
                    return i;
                }
                if ((MainActivity.textOptions & 32768) != 0) {
                    stringBuilder.append(REPLACEMENT_CHAR);
                    stringBuilder.append(number);
                } else {
                    stringBuilder.append(this.placeholder);
                }
                return i;
            }
                
            }
        }
    }


    private String normalizeText(Spanned spanned) {
        int i = 0;
        int length = spanned.length();
        StringBuilder append = new StringBuilder();
        boolean z = false;
        while (i < length) {
            char charAt = spanned.charAt(i);
            // Unicode spaces become ' ', line/paragraph separators '\n'; zero-width and format characters are dropped
            if (charAt >= 8192 && charAt < 8203 || charAt == 8239 || charAt == 8287) {
                if (z) {
                    append.append(' ');
                }
            } else if ((charAt <= 8202 || charAt >= 8208) && (charAt <= 8233 || charAt >= 8239)
                    && (charAt <= 8287 || charAt >= 8304) && charAt != 65279) {
                if (charAt != 8232 && charAt != 8233) {
                    if (charAt > ' ') {
                        // appendImage may move i past the marker's digits, and z is set even if
                        // the marker itself is dropped.
                        if (charAt == REPLACEMENT_CHAR) {
                            i = appendImage(spanned, append, i);
                        } else {
                            append.append(charAt);
                        }
                        z = true;
                    } else if (z) {
                        append.append(charAt);
                    }
                } else if (z) {
                    append.append('\n');
                }
            }
            i = i + 1;
        }
        if (!z) {
            return "";
        }
        length = append.length();
        while (true) {
            length--;
            if (append.charAt(length) > ' ') {
                return append.substring(0, length + 1);
            }
        }
    }

    /**
     * Draws on a transparent square whose side is the shorter screen dimension, with text starting
     * at baseline side/3 (360 for a 1080 side). A subtitle goes under a rule from side/4 to
     * 3·side/4, drawn at the baseline after the text, and begins two text sizes lower. Any
     * exception gives an empty ImageItem.
     */
    private ContentSource.ImageItem renderTextBitmap(String text, String subtitle, boolean isTitle) {
        this.dirty = false;
        try {
            int min = Math.min(this.screenWidth, this.screenHeight);
            Bitmap bitmap = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0);
            this.paint.setColor(this.textColor);
            int textSize;
            if (isTitle) {
                textSize = this.titleSize;
            } else {
                // Body text, such as the image error message, uses a fixed 14 dp.
                textSize = AppUtils.dpToPx(this.context, 14.0F);
            } 
            this.paint.setTextSize(textSize);
            LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(text));
            float f = (float) (min / 3);
            f = drawWrappedText(canvas, lineNumberReader, f, textSize, min);
            if (subtitle != null) {
                canvas.drawLine((float) (min / 4), f, (float) ((min * 3) / 4), f, this.paint);
                f += (float) (textSize * 2);
                this.paint.setTextSize((float) this.subtitleSize);
                drawWrappedText(canvas, new LineNumberReader(new StringReader(subtitle)), f, this.subtitleSize, min);
            }
            return new ContentSource.ImageItem(bitmap, 60, bitmap.getWidth(), bitmap.getHeight(), null);
        } catch (Exception e) {
            return new ContentSource.ImageItem();
        }

        
    }


    /**
     * Flattens the table of contents depth first into "depth\ttitle\thref" strings, each parent
     * before its children. Nodes without an entry or an href are skipped together with their
     * subtrees, and recursion stops after depth 5, so at most six levels appear.
     */
    private void collectChapters(ArrayList arrayList, List list, int depth) {
        if (list != null && list.size() != 0 && depth <= 5) {
            Iterator it = list.iterator();
            
            while (it.hasNext())       { 
                    TocNode node = (TocNode) it.next();
                    BookEntry tocEntry = node.getEntry();
                    if (tocEntry != null) {
                        String href = tocEntry.getHref();
                        if (href != null) {
                            arrayList.add((new StringBuilder()
                                    .append(depth)
                                    .append('\t')
                                    .append(node.getTitle())
                                    .append('\t')
                                    .append(href)).toString());
                            collectChapters(arrayList, node.getChildren(), depth + 1);
                        }
                    }
                }
            
        }
    }


    /**
     * Returns the scale that fits the widest line of txt into maxLineWidth at the paint's current
     * text size, capped at 1 and floored at desired. Example: with maxLineWidth 1000, a line
     * measuring 1200 gives 0.833, while one measuring 1600 gives 0.625, which is under 0.75, so
     * 0.75 is returned at once. A read error returns the ratio reached so far.
     */
    private float fitTextSize(String txt, float desired) {
        float ratio = 1.0F;
        LineNumberReader reader = new LineNumberReader(new StringReader(txt));
        try {
            for (;;) {
                String ln = reader.readLine();
                if (ln != null)  {
                    ratio = Math.min(ratio, this.maxLineWidth / this.paint.measureText(ln));
                    if (ratio <= desired) return desired; } else break;

                }
        } catch (Exception e) {}
        return ratio;
    }


    /**
     * Removes each element matching filter among node and its following siblings, and descends
     * into the first child of each element it keeps. The next sibling is fetched before remove,
     * because a removed Jsoup element has no parent and so no siblings.
     */
    private void pruneNodes(Element node, HtmlStyleUtils.ElementFilter filter) {
        while (true) {
        Element next = node.nextElementSibling();
        if (filter.matches(node)) {
            node.remove();
        } else {
            Element firstChild = node.children().first();
            if (firstChild != null) pruneNodes(firstChild, filter);
        }
        if (next != null)        {node = next;  }else {        return;      }
        }
    }


    /**
     * Decodes the current image entry into a square as large as the shorter screen side. With no
     * entry, an IOException from decode or a null bitmap, it draws the text instead through
     * renderTextBitmap.
     */
    private ContentSource.ImageItem renderPage(String text, String subtitle, boolean isTitle) {
        int min;
        if (this.entry == null) {
            return renderTextBitmap(text, subtitle, isTitle);
        }
        
        min = Math.min(this.screenWidth, this.screenHeight);
        
        // Each get() opens a new stream from the entry and returns null if that fails.
        BitmapDocument.PageItem intdbi = new BitmapDocument.PageItem() {

            @Override
            public Object get() {
                try {
                    return BookReader.this. entry.getInputStream();
                } catch (Exception e) {
                }
                return null  ;      
            }

            @Override
            public String getName() {
                return entry.getId();
            }

            @Override
            public int size() {return (int) BookReader.this.entry.getSize();   }

            @Override
            public int getType() {return 0;}

            @Override
            public String getExtension() {
                return "";
            }

            @Override
            public Object getArchive() {
                return null;
            }

        };
        ContentSource.ImageItem r8;
        try { r8 = BitmapDocument.decode(intdbi, min, min, 0, false); } catch (IOException e) { r8 = null; }




        if (r8 != null && r8.bitmap != null) return r8;
        return renderTextBitmap(text, subtitle, isTitle);
        }


    /**
     * Draws each line centred in width areaWidth from baseline f, advancing 1.5 × text size per line in
     * integer math (14 → 21). Returns the baseline after the last line and stops silently on a
     * read error.
     */
    private   float drawWrappedText(Canvas canvas, LineNumberReader inData, float f, int textSize, int areaWidth) {
        try {
            while (true) {
                String stringData = inData.readLine();
                if (stringData == null) {
                    return f;
                }
                float width = this.paint.measureText(stringData);
                if (width > this.maxLineWidth) {
                    // Wrap at spaces and center each wrapped line
                    StringBuilder line = new StringBuilder();
                    // Each word is stored after a space, so line.substring(1) is the text to draw.
                    for (String word : stringData.split(" ")) {
                        width = this.paint.measureText(line.toString() + " " + word);
                        // On overflow the pending words are drawn centred and f moves down before
                        // this word starts the next line.
                        if (width > this.maxLineWidth) {
                            if (line.length() > 0) {
                                width = this.paint.measureText(line.substring(1));
                                canvas.drawText(line.substring(1), (areaWidth - width) / 2.0f, f, this.paint);
                                line.setLength(0);
                            } else {
                                // A word wider than a line gets a line of its own
                                canvas.drawText(word, 0.0f, f, this.paint);
                                f += (float) ((textSize * 3) / 2);
                                continue;
                            }
                            f += (float) ((textSize * 3) / 2);
                        }
                        line.append(' ');
                        line.append(word);
                    }
                    // An empty buffer here means the last word was drawn on its own line and f has
                    // already advanced, so the shared advance below is skipped.
                    if (line.length() <= 0) {
                        continue;
                    }
                    width = this.paint.measureText(line.substring(1));
                    canvas.drawText(line.substring(1), (areaWidth - width) / 2.0f, f, this.paint);
                    line.setLength(0);
                } else {
                    canvas.drawText(stringData, (areaWidth - width) / 2.0f, f, this.paint);
                }
                f += (float) ((textSize * 3) / 2);
            }
        } catch (Exception e) {
        }
        return f;
    }



    /**
     * Opens the archive, parses the book, derives the title, authors and fitted font sizes from
     * the screen metrics, and then loads chapter 0 through init. For paths where
     * BookContent.isInUsbRoot holds, if no DocumentEntry is found the constructor returns with
     * book still null, and init and getContents then skip their work.
     */
    public BookReader(File book, Context context, int textColor) throws IOException {
        this.defaultMode = 0;
        this.modeA = 1;
        this.modeB = 2;
        this.parser = new BookParser();
        this.charset = "UTF-8";
        this.mode = this.modeA;
        this.chapterIndex = 0;
        this.paint = new Paint();
        this.linkTargets = new HashMap();
        this.imageRefs = new HashMap();
        
        this.file = book;
        this.context = context;
        if (BookContent.isInUsbRoot(book.getAbsolutePath())) {
            DocumentEntry findDocument = BookContent.findDocument(book, true);
            if (findDocument == null) {
                return;
            }
            // The archive is read through ByteSourceChannel over the document stream, with entry
            // names decoded as UTF8.
            zipFile = new ZipFile(new ByteSourceChannel(new DocumentStream(findDocument)), this.file.getAbsolutePath(), "UTF8", true);
        } else {
            zipFile = new ZipFile(this.file);
        }
        this.book = this.parser.readBook(this.zipFile);
        this.strokeWidth = AppUtils.dpToPx(context, 1.0F);
        Paint paint = this.paint;
        paint.setStrokeWidth((float) this.strokeWidth);
        this.placeholder = context.getString(ResourceIds.surpressimage);
        // Raw display size; the shorter side sets both the bitmap sizes and maxLineWidth.
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        this.screenWidth = defaultDisplay.getWidth();
        this.screenHeight = defaultDisplay.getHeight();
        this.maxLineWidth = Math.min(this.screenWidth, this.screenHeight) - AppUtils.dpToPx(context, 20.0F);
        this.title = this.book.getTitle();
        if (this.title == null) {
            // Here book is the File parameter, so the file name becomes the title.
            this.title = book.getName();
        }
        StringBuilder stringbuilder = null;
        List authors = this.book.getMetadata().getAuthors();
        if (authors != null) {
            if (authors.size() > 0) {
                stringbuilder = new StringBuilder();
                Iterator it = authors.iterator();
                while (it.hasNext()) {
                    stringbuilder.append('\n');
                    stringbuilder.append(((Author) it.next()).toString());
                }
            }
        }
        if (stringbuilder != null) {
            // Each author is preceded by a newline and substring(1) drops the first one, so
            // authors A and B give "A\nB".
            this.subtitle = stringbuilder.substring(1);
        }
        // Both sizes are fitted while measuring at the title text size
        paint.setTextSize((float) AppUtils.dpToPx(context, 26.0F));
        // Example: if 26 dp is 78 px and the fit is 0.8, titleSize is (int) 62.4, which is 62 px.
        this.titleSize = (int) (fitTextSize(this.title, 0.75f - 0.0f) * ((float) AppUtils.dpToPx(context, 26.0F)));
        if (this.subtitle != null) {
            this.subtitleSize = (int) (fitTextSize(this.subtitle, 0.75f - 0.0f) * ((float) AppUtils.dpToPx(context, 18.0F)));
        }
        this.textColor = textColor;
        this.dirty = true;
        init();
    }
    
      

    @Override
    public void close() {
    }



    @Override
    public String getCharset() {
        return   charset;
    }



    @Override
    public void init() {
        
        // Already loaded and not read yet
        if (state == 1) return ;
        if (book == null) return ;
        
        // If loading fails on chapter 0, as for an empty first page that loadText refuses, the
        // cover image is loaded in image mode instead.
        if (!loadEntry(book.getSpine().getEntry(chapterIndex), true, 0)) {
            if (chapterIndex == 0) {
                mode = modeA;  BookEntry b = book.getCoverImage(); if (b != null) loadEntry(b, true, 0);
            }
        }
        
        
        
    }
    

    @Override
    public boolean next() {
        return  step(true);          
    }

    @Override
    public String getName() {
        return file.getName();
    
    }

    @Override
    public boolean previous() {
        return  step(false);          
    }

    @Override
    public String readLine() throws IOException {
        // Marks the chapter as being read, so a later init reloads it instead of returning early.
        state  = 2;
        if (lineReader == null) return null;  
        String ln = lineReader.readLine();
        // Only lines actually returned are counted; getLineNumber reports lineCount - 1, the
        // zero-based index of the last line, or -1 before any line.
        if (ln != null) lineCount++;
        return ln;   
    }

    /**
     * close() does nothing, so the archive is closed only here; an IOException is ignored.
     */
    public void closeZip() {
       try {
           this.zipFile.close();
       } catch (IOException e) {
       }
    }

    @Override
    public List  getContents() {

        ArrayList arrayList = new ArrayList();
        if (book != null) {
            // Lines have the form depth\ttitle\thref as built by collectChapters; the list is
            // empty when book is null.
            collectChapters(arrayList, book.getTableOfContents().getReferences(), 0);
        }
        
        return arrayList;
    }

    @Override
    public boolean gotoChapterByTitle(String targetTitle) {
        int currentIdx = this.chapterIndex;
        ChapterList chapters = this.book.getSpine();
        
        // Compares targetTitle with each spine entry's href, not its title. It returns true
        // whenever an href matches, even if loading that entry fails, and false when none matches.
        for (int i = 0; i < chapters.size(); i++) {
            BookEntry entry = chapters.getEntry(i);
            if (entry.getHref().equals(targetTitle)) {
                if (i == currentIdx) {
                    // Mesma página: tenta reposicionar o reader
                    if (this.lineReader != null) {
                        try {
                            // StringReader.reset returns to its mark, which is the start of the
                            // string when no mark was set, so the chapter is read again from its
                            // first line; state 1 lets init keep it.
                            this.reader.reset();
                            this.lineReader = new LineNumberReader(this.reader);
                        } catch (Exception ignored) {}
                    }
                    this.state = 1;
                    return true;
                }
                
                this.chapterIndex = i;
                if (!loadEntry(entry, true, 0)) {
                    if (this.chapterIndex == 0) {
                        loadEntry( this.book.getCoverImage(), true, 0);
                    }
                }
                return true;
            }
        }
                        
        return false;
    }

    @Override
    public float getProgress(float speed) {
        float prog;
        int total = book.getSpine().size();
        if (total == 0) {
            return 0.0f;
        }
        
        // Gives a percentage with one decimal: (chapterIndex·1000 + speed·10)/total, truncated,
        // then divided by 10. Example: chapter 3 of 10 with speed 50 gives 3500/10 = 350, so 35.0.
        prog = (int) ((((float) (chapterIndex * 1000)) + (speed * 10.0f)) / ((float) total));
        return prog / 10.0f;
    }

    @Override
    public void setLinkTarget(String targetUrl) {
    }

    @Override
    public String getCurrentChapter() {
        return String.valueOf(chapterIndex);
    }

    @Override
    public byte[] getRawData() {
       return null;     
    }

    @Override
    public boolean gotoChapterIndex(String targetChapter) {
        int formerChapterID = chapterIndex;
        chapterIndex = 0;
        // A target that is not a number leaves chapterIndex at 0.
        try {
            chapterIndex = Integer.parseInt(targetChapter);
        } catch (Exception e) {
        }
        // A negative index unloads everything, returns to mode 0 and reports failure.
        if (chapterIndex < 0) {
            state = 0;
            mode = this.defaultMode;
            lineReader = null;
            entry = null;
            return false;
        } else if (formerChapterID == chapterIndex) {
            // Mesma página: tenta reposicionar o reader
            if (this.lineReader != null) {
                try {
                    this.reader.reset();
                    this.lineReader = new LineNumberReader(this.reader);
                } catch (Exception ignored) {}
            }
            this.state = 1;
        } else if (!loadEntry(this.book.getSpine().getEntry(chapterIndex), true, 0)) {
            if (chapterIndex == 0) 
                    return     loadEntry(book.getCoverImage(), true, 0);
                      else return false;
            
        }
        return true;
   
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }


    @Override
    public int getProgressTotal() {
        return 0  ;
    }

    @Override
    public ContentSource.ImageItem render() {
        this.state = 2;
        String text;
        // Chapter 0 gets a title page with the authors as subtitle; any other chapter shows the
        // image error text when its image cannot be decoded.
        if (chapterIndex == 0) {
            text = title;
            return renderPage(text, this.subtitle, true);
        } else {
            text = this.context.getString(ResourceIds.image_err);
            return renderPage(text, null, false);
        }
    }


    @Override
    public int getLineNumber() {
        return lineCount - 1;
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public List getChapterIndices() {
        ArrayList indices = new ArrayList();
        
        int size = book.getSpine().size();
        
        // The indices are the strings that gotoChapterIndex parses, "0" to size - 1.
        for (int i = 0; i < size; i++) {
            indices.add(String.valueOf(i));
        }
        
        return indices;
   
    }

    public HashMap loadFonts() {
         
        // Copies each font named in linkTargets out of the archive into the cache and loads it as
        // a Typeface keyed by its id. linkTargets is filled by the last XHTML chapter that
        // loadEntry parsed, so the result depends on that chapter.
        HashMap fontMap = new HashMap();
        
         if (linkTargets.size() > 0 ) {
            Iterator keyIt = this.linkTargets.keySet().iterator();
            while (keyIt.hasNext()) {
                
                String keyIden    = (String) keyIt.next();
                String keyFile = (String) this.linkTargets.get(keyIden); // link path
                BookEntry entry = this.book.getResources().getByHref(keyFile);
    
                if (entry  != null) try {
                    
                    File f;
                    
                    if (BookContent.isInUsbRoot(this.file.getAbsolutePath())) {
                        // The cache name is cacheDir/absolutePath#base64(href) with flags 10,
                        // which is URL_SAFE | NO_WRAP, so the encoded href has no slash or
                        // newline; both branches build the same path.
                        f = new File(this.context.getCacheDir() + "/" + this.file.getAbsolutePath() +"#" + Base64.encodeToString( BackupUtils.toUtf8Bytes(keyFile) ,10));
                    } else {   
                         
       f = new File(this.context.getCacheDir()+ "/" + this.file.getAbsolutePath()+"#" +  Base64.encodeToString(BackupUtils. toUtf8Bytes(keyFile) ,10));
                    }  
      
    OutputStream outputStream;
           
        InputStream inputStream = entry.getInputStream();
        
        try {
        // The copy is made again only when the cached file is unreadable or its length differs
        // from the entry size.
        if (!(f.canRead() && entry.getSize() == f.length()) ) {
            f.getParentFile().mkdirs();
            outputStream =  new FileOutputStream(f);
            IOUtils.copy(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
        } 
        
        } finally {
            inputStream.close();
        }
    // A font is added only when Typeface creation returns non-null; an IOException skips this font
    // and moves on to the next.
    final Typeface typeFace = Typeface.createFromFile(f);
      if (typeFace != null) fontMap.put(keyIden, typeFace);
    
      } catch (IOException e) {  
                } 
            }
        }
        return fontMap;
    }

    public List buildChapterList() {

        ChapterList chapterList = this.book.getSpine();
        ArrayList out = new ArrayList();
       
        String word = this.context.getString(ResourceIds.chapter);
        for (int i = 0; i < chapterList.size(); i++) {
            
            BookEntry k = chapterList.getEntry(i);
             
            if (k == null) continue;
            String p = k.getHref();
             
            if (p == null)    continue;
            

            // Example: for i = 2, a chapter string "Chapter {0}", title "Intro" and href
            // "c3.xhtml" give "-\tChapter 3(#2):Intro\tc3.xhtml"; without a title the ":title"
            // part is left out. The leading '-' fills the depth column used by the getContents
            // lines.
            out.add((k.getTitle() != null) ?
                    ("-\t" + word.replace("{0}", String.valueOf(i + 1)) + "(#" + i + "):" + k.getTitle() + "\t" + p) :
                    ("-" + '\t' + word.replace("{0}", String.valueOf(i + 1)) + "(#" + i + ")" + '\t' + p)
                    ); 
        }
        return out;
    
    }
    
    // Opens the image with the given index, also trying its URL-decoded href
    InputStream openPageStream(int imageIndex) {

         try {

             // imageIndex is autoboxed to the Integer keys that imageRefs uses; any exception
             // gives null.
             String strImage = (String) imageRefs.get(imageIndex);

             if (strImage == null) return null;

             BookEntry bookEntry = book.getResources().getByHref(strImage);

             if (bookEntry  == null) {
                  // The raw href is tried first and then its URL-decoded form, e.g. %20 becoming a
                  // space.
                  strImage = URLDecoder.decode(strImage, "UTF-8");
                 bookEntry = book.getResources().getByHref( strImage );
                 if (bookEntry  == null) return null;
             }

             return bookEntry.getInputStream();

         } catch (Exception ex) { return null; } 

    }

/**
 * Loads eLE as chapter content. i counts the hops from a page to its image and gives up after 5;
 * with isCurrentChapter false, the main text and image branches leave reader, entry and mode
 * untouched.
 */
private   boolean loadEntry(BookEntry eLE, boolean isCurrentChapter, int i) {
        // lineCount and state are reset first, so any early return leaves the chapter unloaded.
        this.lineCount = 0;
        this.state = 0;
        if (i > 5 || eLE == null) {
            return false;
        }
        this.charset = "UTF-8";
        try {
            if (MimeTypes.XHTML.equals(eLE.getMediaType())) {

                this.imageRefs.clear();
                this.charset = eLE.getEncoding();

                // The base URI "." is what Jsoup resolves relative links against.
                Document parse = Jsoup.parse(eLE.getInputStream(), this.charset, ".");

                Element body = parse.body();
                if (body == null) {
                    return loadText(" ");
                }
                TreeSet treeSet = new TreeSet();
                TreeSet treeSet2 = new TreeSet();
                TreeSet treeSet3 = new TreeSet();
                Element head = parse.head();
                this.linkTargets.clear();
                if (head != null) {
                    // The head's styles fill the three sets and linkTargets, and the filter built
                    // from the sets decides which body elements pruneNodes removes.
                    HtmlStyleUtils.collectStyles(head, this.book.getResources(), treeSet, treeSet2, treeSet3, this.linkTargets);
                }
                HtmlStyleUtils.ElementFilter elementFilter = new HtmlStyleUtils.ElementFilter(treeSet, treeSet2, treeSet3);
                Element firstChild = body.children().first();
                if (firstChild != null) {
                    pruneNodes(firstChild, elementFilter);
                }
                // Extraction fills imageRefs with the numbers that follow the markers in the text.
                String normalizeText = normalizeText(new TextExtractor().extract(body, this.imageRefs));
                if (normalizeText.length() == 0) {
                    return loadText(" ");
                }
                // A page holding nothing but its first image is shown as that image
                if (!normalizeText.equals(this.placeholder) && !normalizeText.equals(REPLACEMENT_TEXT + "0")) {
                    if (isCurrentChapter) {
                        this.mode = this.modeB;
                        this.reader = new StringReader(normalizeText);
                        this.lineReader = new LineNumberReader(this.reader);
                        this.state = 1;
                    }
                    return true;
                }
                // Image number 0 is followed as one hop; if its href is not in the resources, the
                // image error text is served, which loadText refuses on chapter 0.
                BookEntry imageEntry = this.book.getResources().getByHref((String) this.imageRefs.get(0));
                if (imageEntry != null) {
                    return loadEntry(imageEntry, isCurrentChapter, i + 1);
                }
                return loadText(this.context.getString(ResourceIds.image_err));
            } else if (MimeTypes.isImage(eLE.getMediaType())) {
                if (isCurrentChapter) {
                    this.lineReader = null;
                    this.entry = eLE;
                    // The literal 1 equals modeA.
                    this.mode = 1;
                    this.state = 1;
                }
                return true;
            } else if (!isCurrentChapter) {
                return false;
            } else {
                // Unsupported media types unload the chapter and set mode 0.
                this.mode = 0;
                this.lineReader = null;
                this.entry = null;
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }


/**
 * Parses the file only to fetch its cover and decode it into a maxW by maxH box, with a
 * description made of the localized title word and the book title. A missing cover, an empty cover
 * stream or any exception gives an empty ImageItem.
 */
public  static ContentSource.ImageItem loadCover(final File eP, int maxW, int maxH, Context ctx) {
        BookParser bookParser = new BookParser();
            

    try {

    FileInputStream inputStream = new FileInputStream(eP);
        
    ZipFile zipData = new ZipFile(eP);
    try {
        
    final Book b = bookParser.readBook(zipData);
    inputStream.close();   
        
    final BookEntry coverEntry = b.getCoverImage();
        
    if (coverEntry == null) return new ContentSource.ImageItem();
    InputStream coverStream = coverEntry.getInputStream();
    try {
        // available() of 0 is taken as an empty cover; this probe stream is closed here, and
        // decode opens its own stream through get().
        if (coverStream.available() == 0) return new ContentSource.ImageItem();
    } finally {
        coverStream.close();
    }

        
        
        BitmapDocument.PageItem pageItem = new BitmapDocument.PageItem() {

         

            @Override
            public Object get(){

                try {
                    return coverEntry.getInputStream();
                } catch (Exception ex) {
                    return null;
                }

            }
            
            
            @Override
            public int getType() { return 0; }

            @Override
public String getName()  {
            return eP.getName() + "#cover";
}

            @Override
            public int size() { return (int) coverEntry.getSize(); }

            @Override
            public String getExtension() {
                return "";
            }

            @Override
            public Object getArchive() {
                return null;
            }
        };


		// Decoding runs inside the try whose finally closes zipData, so the archive is still open
		// while get() opens cover streams.
		final ContentSource.ImageItem imageItem =	BitmapDocument.decode(pageItem , maxW, maxH, 0, false);
      
    imageItem.description = ctx.getString(ResourceIds.title) + ":" + b.getTitle();
        
    // Cropped to the box unless bit 4194304 of optionFlags is set.
    if ((MainActivity.optionFlags & 4194304) == 0) ImageUtils.cropToAspect(imageItem, maxW, maxH );

        return imageItem;  
    } finally {
        zipData.close();
    }


    } catch (Exception ex) {
        return new ContentSource.ImageItem();  
    }
        
}

}
