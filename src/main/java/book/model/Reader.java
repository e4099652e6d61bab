/*
 * Holds one reader's identity, token and reading position, plus view options for zoom, layout and
 * auto-play. No field has an initializer, so strings start null and numbers 0.
 */
package book.model;

public class Reader {
    public String readerId;
    public String readerName;
    public String readerNote;
    public int readerRank;
    public String readerDate;
    public String readerToken;
    public String readerPath;
    public int readerPage;
    public String readerUrl;
    public String readerKey;
    public String readerMode;
    public int readerZoom;
    public boolean readerAutoPlay;
    public int readerLayout;
}
