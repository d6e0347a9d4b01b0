/*
 * Declares a paged view over content: the page count, each page's title, text and label, page
 * names, zoom, selection, current position and page index, plus rendering of a rectangular region
 * as an image.
 */
package my.adbanner;

public  interface PagedContent {
    int getPageCount() ;
     String getPageTitle(int pageIndex) ;
    String getPageText(int pageIndex) ;
    String getPageLabel(int pageIndex) ;
    int getPageOffset();
    String[] getPageNames();
    void setZoom(int strength);
    void setSelection(int start, int end);
    void setPageIndex(int pageIndex);
     ContentSource getContent();
    int getCurrentPosition();
    ContentSource.ImageItem renderRegion(int x, int y, int x2, int y2);
}
