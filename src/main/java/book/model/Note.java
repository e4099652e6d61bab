/*
 * Holds one note's texts, target, key and color, with an integer order and kind; every field
 * starts null or 0.
 */
package book.model;

public class Note {
    public String noteId;
    public String noteTitle;
    public int noteOrder;
    public String noteDate;
    public String noteText;
    public String noteTarget;
    public String noteHint;
    public String noteRemark;
    public String noteKey;
    public int noteKind;
    public String noteBody;
    public String noteColor;
    public String noteTag;
}
