/*
 * Holds one bookmark: its id, title, page, text, note and color as an int.
 */
package book.model;

public class Bookmark {
    public int markId;
    public String markTitle;
    public int markPage;
    public String markText;
    public String markNote;
    public int markColor;
}
