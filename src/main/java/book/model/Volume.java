/*
 * Holds one volume's id, texts, cover and code; number and order are strings and level is an int.
 */
package book.model;

public class Volume {
    public String volumeId;
    public String volumeTitle;
    public String volumeSubtitle;
    public String volumeNumber;
    public String volumeOrder;
    public String volumeCover;
    public String volumeCode;
    public int volumeLevel;
}
