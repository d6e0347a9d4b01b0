/*
 * Declares the chapter-by-chapter reading contract that BookReader implements: init loads the
 * current chapter, next, previous and the goto methods move between chapters, and readLine or
 * render deliver the chapter as text lines or an image, alongside progress, mode and contents
 * queries.
 */
package my.adbanner;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

interface ReadableSource {

    String getName();
    
    void init() throws IOException;
    boolean next();
    boolean previous();
    
    
    boolean gotoChapterIndex(String index);

    void setLinkTarget(String linkTarget);    
    
    String readLine() throws IOException;
    

    void close(); 
    
    
    String getCurrentChapter();
    boolean gotoChapterByTitle(String title);
    List getChapterIndices();
    
    String getCharset();
    

     ContentSource.ImageItem render();
    int getLineNumber();
    int getMode();
    int getProgressTotal(); 
    float getProgress(float pos);
    byte[] getRawData();
    Uri getUri();
    List getContents();
    
    
    /**
     * Nested contract for an entry that exposes its length, an input stream, a file and a path.
     */
    interface EntrySource {
       
        int  length();
         
        InputStream get();
        File  getFile();   
        String getPath();
    } 

}
