/*
 * Holds one lesson step: title, body, code, kind and a done flag that starts false.
 */
package book.model;

public class ChapterItem {
    public String title;
    public String body;
    public String code;
    public String kind;
    public boolean done = false;
}
