/*
 * Holds one item's title, text, code and an integer kind.
 */
package book.model;

public class Item {
    public String itemTitle;
    public String itemText;
    public String itemCode;
    public int itemKind;
}
