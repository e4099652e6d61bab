/*
 * Holds one page's id, texts, image and URL, with an integer page number and type.
 */
package book.model;

public class PageRecord {
    public String pageId;
    public String pageTitle;
    public String pageNote;
    public String pageUrl;
    public String pageText;
    public String pageImage;
    public int pageNumber;
    public String pageLabel;
    public int pageType;
}
